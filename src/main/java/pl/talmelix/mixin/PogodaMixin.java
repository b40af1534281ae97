/*
 * Adjusts the rain and thunder strength that Level reports, but only on the client-side world
 * instance; any other Level keeps the original value.
 */
package pl.talmelix.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pl.talmelix.utilsy.Utilsy;

/** Pogoda: deszcz i burza tylko dla ClientLevel przechodzą przez Utilsy.deszcz/.burza. */
@Mixin(Level.class)
public class PogodaMixin {

    @ModifyReturnValue(method = "getRainLevel", at = @At("RETURN"))
    private float talmelix$deszcz(float zSerwera) {
        // The instanceof check is needed because Level is the shared base of client and server
        // worlds.
        return (Object) this instanceof ClientLevel ? Utilsy.deszcz(zSerwera) : zSerwera;
    }

    @ModifyReturnValue(method = "getThunderLevel", at = @At("RETURN"))
    private float talmelix$burza(float zSerwera) {
        return (Object) this instanceof ClientLevel ? Utilsy.burza(zSerwera) : zSerwera;
    }
}
