/*
 * Intercepts mouse scroll at the start of MouseHandler.onScroll and hands it to zoom or freelook,
 * cancelling the vanilla handler so the game never sees that scroll.
 */
package pl.talmelix.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.talmelix.TalmelixClient;
import pl.talmelix.freelook.Freelook;
import pl.talmelix.utilsy.Utilsy;

/**
 * Kółko myszy: przy zoomie (zmKolko) i we freelooku przewinięcie trafia do nich
 * i nie dociera do gry.
 */
@Mixin(MouseHandler.class)
public class MyszMixin {

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void talmelix$kolko(long okno, double x, double y, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Zoom is checked first and wins over freelook; both branches need no open screen and a
        // nonzero vertical scroll, and the zoom branch also needs zmKolko enabled in konfig.
        if (Utilsy.zoomuje() && mc.gui.screen() == null && y != 0 && TalmelixClient.konfig.zmKolko) {
            Utilsy.kolkoZoomu(y);
            ci.cancel();
        } else if (Freelook.aktywny() && mc.gui.screen() == null && okno == mc.getWindow().handle() && y != 0) {
            Freelook.kolko(y);
            ci.cancel();
        }
    }
}
