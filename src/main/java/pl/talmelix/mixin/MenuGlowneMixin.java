/*
 * Swaps the vanilla title screen for the mod's EkranTytulowy whenever Gui.setScreen is asked to
 * show it, by rewriting the screen argument before the method body runs.
 */
package pl.talmelix.mixin;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import pl.talmelix.TalmelixClient;
import pl.talmelix.menu.EkranTytulowy;

@Mixin(Gui.class)
public abstract class MenuGlowneMixin {

    @ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true)
    private Screen talmelix$menuGlowne(Screen ekran) {
        // The class match is exact, so subclasses of TitleScreen pass through unchanged; TEST mode
        // disables the swap, and a null konfig is treated as the custom menu being enabled.
        if (ekran != null && ekran.getClass() == TitleScreen.class && !TalmelixClient.TEST
                && (TalmelixClient.konfig == null || TalmelixClient.konfig.wlasneMenuGlowne))
            return new EkranTytulowy();
        // Null and every other screen are returned as given, so setScreen behaves as in vanilla.
        return ekran;
    }
}
