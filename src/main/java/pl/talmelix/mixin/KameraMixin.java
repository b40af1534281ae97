/*
 * Places the detached camera for Freelook. alignWithEntity sets the player's rotation and then
 * asks getMaxZoom how far back the third-person camera may go; while Freelook.kamera() is true
 * (active or easing back), the rotation is replaced by Freelook.ustawienie's yaw and pitch before
 * that call and its distance is passed instead, so the camera is pulled back along the freelook
 * direction and still stops at walls.
 */
package pl.talmelix.mixin;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

import pl.talmelix.freelook.Freelook;

/** Freelook: obrót i odległość kamery z Freelook.ustawienie. */
@Mixin(Camera.class)
public abstract class KameraMixin {

    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    @Shadow
    public abstract float yRot();

    @Shadow
    public abstract float xRot();

    @ModifyArg(method = "alignWithEntity",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;getMaxZoom(F)F"))
    private float talmelix$freelook(float odleglosc) {
        if (!Freelook.kamera()) return odleglosc;
        // yRot and xRot still hold the player's view here, which the easing back heads for.
        float[] u = Freelook.ustawienie(yRot(), xRot());
        setRotation(u[0], u[1]);
        return u[2];
    }
}
