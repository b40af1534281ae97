/*
 * Shadows Camera's rotation setter and getters so an injection at the end of alignWithEntity can
 * read the freshly set yaw and pitch and write them back offset by Bestie.
 */
package pl.talmelix.mixin;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.talmelix.zabojstwa.Bestie;

/** Wstrząs kamery: po ustawieniu kamery dodaje przesunięcie yaw/pitch z Bestie. */
@Mixin(Camera.class)
public abstract class WstrzasMixin {

    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    @Shadow
    public abstract float yRot();

    @Shadow
    public abstract float xRot();

    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void talmelix$wstrzas(float pt, CallbackInfo ci) {
        float[] w = Bestie.wstrzasKamery();
        // Null means no shake; index 0 is added to yaw and index 1 to pitch, e.g. yaw 90 with
        // offset 1.5 becomes 91.5. Injecting at TAIL keeps alignment from overwriting it.
        if (w != null)
            setRotation(yRot() + w[0], xRot() + w[1]);
    }
}
