/*
 * Restyles slider widgets by redirecting the two blitSprite calls in extractWidgetRenderState:
 * ordinal 0 is the first matching call, drawn as the track, and ordinal 1 the second, drawn as the
 * handle. With MotywMenu.styl() off each redirect performs the original call with identical
 * arguments, so vanilla output is unchanged. If the method's call order changed, the two redirects
 * would swap roles.
 */
package pl.talmelix.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import pl.talmelix.menu.MotywMenu;

@Mixin(AbstractSliderButton.class)
public abstract class SuwakMixin {

    /** tło toru suwaka */
    @Redirect(method = "extractWidgetRenderState",
            at = @At(value = "INVOKE", ordinal = 0,
                    target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blitSprite(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIIII)V"))
    private void talmelix$tor(GuiGraphicsExtractor g, RenderPipeline rp, Identifier sprite,
                             int x, int y, int w, int h, int kolor) {
        if (!MotywMenu.styl()) {
            // A redirect replaces the call entirely, so the original draw must be repeated here or
            // the track would disappear.
            g.blitSprite(rp, sprite, x, y, w, h, kolor);
            return;
        }
        AbstractWidget s = (AbstractWidget) (Object) this;
        // Pipeline, sprite and colour are dropped; the track reuses the themed button look at the
        // vanilla bounds.
        MotywMenu.przycisk(g, x, y, w, h, s.isActive(), s.isHoveredOrFocused(), s.getAlpha());
    }

    /** uchwyt suwaka */
    @Redirect(method = "extractWidgetRenderState",
            at = @At(value = "INVOKE", ordinal = 1,
                    target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blitSprite(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIIII)V"))
    private void talmelix$uchwyt(GuiGraphicsExtractor g, RenderPipeline rp, Identifier sprite,
                                int x, int y, int w, int h, int kolor) {
        if (!MotywMenu.styl()) {
            // Same pass-through as for the track, needed for the handle to be drawn at all.
            g.blitSprite(rp, sprite, x, y, w, h, kolor);
            return;
        }
        AbstractWidget s = (AbstractWidget) (Object) this;
        // The handle is inset 1 px on each side horizontally and 2 px vertically: an 8x20 handle
        // at (100, 50) becomes 6x16 at (101, 52).
        MotywMenu.uchwyt(g, x + 1, y + 2, w - 2, h - 4, s.isActive(), s.isHoveredOrFocused(), s.getAlpha());
    }
}
