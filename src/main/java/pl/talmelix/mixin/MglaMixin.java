/*
 * Rewrites the fog that FogRenderer.setupFog returns each frame, before the game uploads it: the
 * sky style and then the Overworld fog pull its colour toward their own and bring its
 * environmental start and end closer, each only while it is in effect. The resulting colour is
 * handed to Shadery as the sky colour.
 */
package pl.talmelix.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pl.talmelix.atmosfera.Mgla;
import pl.talmelix.atmosfera.Niebo;
import pl.talmelix.atmosfera.Shadery;

/** Mgła gry: barwa i zasięg przez Niebo i Mgla, barwa wynikowa do Shadery jako kolor nieba. */
@Mixin(FogRenderer.class)
public class MglaMixin {

    @ModifyReturnValue(method = "setupFog", at = @At("RETURN"))
    private FogData talmelix$mgla(FogData mgla) {
        // Both range hooks scale the game's distances, so their order does not matter; the colour
        // is pulled toward the sky's horizon first and then toward the fog colour.
        if (Niebo.dziala()) {
            Niebo.barwaMgly(mgla.color);
            mgla.environmentalStart = Niebo.poczatek(mgla.environmentalStart);
            mgla.environmentalEnd = Niebo.koniec(mgla.environmentalEnd);
        }
        if (Mgla.dziala()) {
            Mgla.barwa(mgla.color);
            mgla.environmentalStart = Mgla.poczatek(mgla.environmentalStart);
            mgla.environmentalEnd = Mgla.koniec(mgla.environmentalEnd);
        }
        Shadery.kolorNieba(mgla.color);
        return mgla;
    }
}
