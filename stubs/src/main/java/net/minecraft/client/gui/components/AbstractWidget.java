// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget: a rectangle with focus and input handlers
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean visible = true;
    public boolean active = true;
    protected int width;
    protected int height;
    protected boolean isHovered;
    protected float alpha = 1.0F;
    private int x;
    private int y;
    private boolean focused;
    private final Component message;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.message = message;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Rysuje widżet, gdy jest widoczny. */
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        if (!visible) return;
        isHovered = isMouseOver(mx, my);
        extractWidgetRenderState(g, mx, my, delta);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta);

    public Component getMessage() { return message; }

    public int getX() { return x; }

    public int getY() { return y; }

    public void setX(int x) { this.x = x; }

    public void setY(int y) { this.y = y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setWidth(int width) { this.width = width; }

    public boolean isActive() { return visible && active; }

    public boolean isHoveredOrFocused() { return isHovered || focused; }

    public float getAlpha() { return alpha; }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isMouseOver(double mx, double my) {
        return visible && active && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /** Kliknięcie w obrębie widżetu wywołuje onClick. */
    public boolean mouseClicked(MouseButtonEvent e, boolean podwojny) {
        // Any mouse button clicks here and no sound plays, while the real widget accepts only its
        // valid click buttons (left by default) and plays the press sound.
        if (!isActive() || !isMouseOver(e.x(), e.y())) return false;
        onClick(e, podwojny);
        return true;
    }

    public void onClick(MouseButtonEvent e, boolean podwojny) {
    }

    public boolean mouseReleased(MouseButtonEvent e) { return false; }

    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) { return false; }

    public boolean mouseScrolled(double x, double y, double dx, double dy) { return false; }

    public boolean keyPressed(KeyEvent e) { return false; }

    public boolean keyReleased(KeyEvent e) { return false; }

    public boolean charTyped(CharacterEvent e) { return false; }
}
