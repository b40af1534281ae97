// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractSliderButton: a slider (mixin target)
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public abstract class AbstractSliderButton extends AbstractWidget {
    private static final Identifier TOR = Identifier.withDefaultNamespace("widget/slider");
    private static final Identifier UCHWYT = Identifier.withDefaultNamespace("widget/slider_handle");

    public AbstractSliderButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** Tor (pierwszy blitSprite), potem uchwyt (drugi). */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, TOR, getX(), getY(), getWidth(), getHeight(), -1);
        // The handle always sits at the left edge in this stub, while the real slider places it
        // according to its value.
        g.blitSprite(RenderPipelines.GUI_TEXTURED, UCHWYT, getX(), getY(), 8, getHeight(), -1);
    }
}
