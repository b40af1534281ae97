/*
 * After any Screen draws its background, overlays MotywMenu's themed background, passing the
 * screen size and the title's pixel width from the font.
 */
package pl.talmelix.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.talmelix.TalmelixClient;
import pl.talmelix.menu.MotywMenu;

@Mixin(Screen.class)
public abstract class TloMenuMixin {

    @Inject(method = "extractBackground", at = @At("TAIL"))
    private void talmelix$motyw(GuiGraphicsExtractor g, int mx, int my, float delta, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        Screen s = (Screen) (Object) this;
        // Only applies when no world is loaded, so in-game screens keep their normal background.
        if (mc.level != null) return;
        if (!TalmelixClient.konfig.wlasneMenuGlowne) return;
        // Screens whose class lives under pl.talmelix are skipped by package-name prefix, so they
        // draw without this overlay.
        if (s.getClass().getName().startsWith("pl.talmelix.")) return;
        MotywMenu.tloEkranu(g, s.width, s.height, mc.font.width(s.getTitle()));
    }
}
