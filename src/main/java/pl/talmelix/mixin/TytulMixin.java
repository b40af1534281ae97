/*
 * Forwards every title, subtitle and action-bar text the Hud is given to Smierci, tagged with a
 * channel name and the wall-clock time in milliseconds, without changing what is displayed.
 */
package pl.talmelix.mixin;

import net.minecraft.client.gui.Hud;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.talmelix.Dostep;
import pl.talmelix.zabojstwa.Smierci;

/**
 * Wiadomości Hud: tytuł, podtytuł i pasek nad hotbarem trafiają do Smierci z nazwą kanału.
 */
@Mixin(Hud.class)
public class TytulMixin {

    @Inject(method = "setTitle", at = @At("HEAD"))
    private void talmelix$tytul(Component tekst, CallbackInfo ci) {
        // The timestamp is taken at call time, at HEAD, before Hud handles the text; the channel
        // string is what distinguishes the three sources.
        if (Dostep.dziala())
            Smierci.wiadomosc(tekst, "tytul", System.currentTimeMillis());
    }

    @Inject(method = "setOverlayMessage", at = @At("HEAD"))
    private void talmelix$pasek(Component tekst, boolean tecza, CallbackInfo ci) {
        // The tecza flag is not forwarded, so Smierci receives overlay messages without that
        // distinction.
        if (Dostep.dziala())
            Smierci.wiadomosc(tekst, "pasek", System.currentTimeMillis());
    }

    @Inject(method = "setSubtitle", at = @At("HEAD"))
    private void talmelix$podtytul(Component tekst, CallbackInfo ci) {
        // Subtitles go through the same call with their own channel name.
        if (Dostep.dziala())
            Smierci.wiadomosc(tekst, "podtytul", System.currentTimeMillis());
    }
}
