/*
 * Replaces the default sprite of every AbstractButton with MotywMenu's themed drawing while
 * MotywMenu.styl() is on, passing bounds, active, hover/focus and alpha; otherwise vanilla draws
 * it.
 */
package pl.talmelix.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.talmelix.menu.MotywMenu;

@Mixin(AbstractButton.class)
public abstract class PrzyciskMixin {

    @Inject(method = "extractDefaultSprite", at = @At("HEAD"), cancellable = true)
    private void talmelix$styl(GuiGraphicsExtractor g, CallbackInfo ci) {
        if (!MotywMenu.styl()) return;
        // The double cast is needed because the mixin class does not extend AbstractWidget at
        // compile time, though the target does at runtime.
        AbstractWidget w = (AbstractWidget) (Object) this;
        MotywMenu.przycisk(g, w.getX(), w.getY(), w.getWidth(), w.getHeight(),
                w.isActive(), w.isHoveredOrFocused(), w.getAlpha());
        ci.cancel();
    }
}
