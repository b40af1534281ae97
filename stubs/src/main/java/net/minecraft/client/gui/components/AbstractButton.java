// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractButton: a pressable widget (mixin target)
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(MouseButtonEvent e, boolean podwojny) { onPress(); }

    /** Tło, potem napis na środku. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // The background sprite is empty in this stub, unlike the real button, which draws its
        // textured frame.
        extractDefaultSprite(g);
        Font font = Minecraft.getInstance().font;
        g.text(font, getMessage(), getX() + (width - font.width(getMessage())) / 2, getY() + (height - 8) / 2,
                0xFFFFFFFF, true);
    }

    /** Tło przycisku: tu nic się nie rysuje. */
    protected void extractDefaultSprite(GuiGraphicsExtractor g) {
    }
}
