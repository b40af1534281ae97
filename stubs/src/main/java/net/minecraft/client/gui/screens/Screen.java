// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: size, widgets, focus and input dispatch
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Ekran: {@link #init(int, int)} ustawia rozmiar, czyści widżety i woła init().
 * Klawisze i znaki trafiają do widżetu z fokusem, kliknięcie do widżetu pod kursorem
 * (który dostaje fokus), ESC zamyka ekran. Start rysuje ekran przez
 * {@link #extractRenderStateWithTooltipAndSubtitles}.
 */
public abstract class Screen {
    public int width;
    public int height;
    protected final Minecraft minecraft;
    protected final Font font;
    protected final Component title;
    private final List<AbstractWidget> widgety = new ArrayList<>();
    private final List<AbstractWidget> rysowane = new ArrayList<>();
    private AbstractWidget fokus;
    private boolean ciagnie;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    public Component getTitle() { return title; }

    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        widgety.clear();
        rysowane.clear();
        fokus = null;
        init();
    }

    protected void init() {
    }

    public void removed() {
    }

    public boolean isPauseScreen() { return true; }

    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() { minecraft.gui.setScreen(null); }

    protected <T extends AbstractWidget> T addRenderableWidget(T w) {
        rysowane.add(w);
        widgety.add(w);
        return w;
    }

    protected <T extends AbstractWidget> T addWidget(T w) {
        widgety.add(w);
        return w;
    }

    protected void setInitialFocus(AbstractWidget w) { setFocused(w); }

    public AbstractWidget getFocused() { return fokus; }

    public void setFocused(AbstractWidget w) {
        if (fokus != null && fokus != w) fokus.setFocused(false);
        fokus = w;
        if (w != null) w.setFocused(true);
    }

    /** Tło i ekran, jak w klatce gry. */
    public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Only background and screen are drawn here; Minecraft also draws the pending tooltip and
        // subtitles in this call.
        extractBackground(g, mx, my, delta);
        extractRenderState(g, mx, my, delta);
    }

    /**
     * Draws nothing in this stub, whereas Minecraft's Screen fills a background behind the widgets
     * here.
     */
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
    }

    /** Rysuje widżety dodane przez addRenderableWidget. */
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        for (AbstractWidget w : rysowane) w.extractRenderState(g, mx, my, delta);
    }

    /**
     * Only ESC is handled before the focused widget; Minecraft's Screen also moves focus between
     * widgets with Tab and the arrow keys.
     */
    public boolean keyPressed(KeyEvent e) {
        if (e.key() == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return fokus != null && fokus.keyPressed(e);
    }

    public boolean keyReleased(KeyEvent e) {
        return fokus != null && fokus.keyReleased(e);
    }

    public boolean charTyped(CharacterEvent e) {
        return fokus != null && fokus.charTyped(e);
    }

    public boolean mouseClicked(MouseButtonEvent e, boolean podwojny) {
        for (AbstractWidget w : new ArrayList<>(widgety)) {
            if (w.mouseClicked(e, podwojny)) {
                setFocused(w);
                if (e.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) ciagnie = true;
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent e) {
        ciagnie = false;
        return fokus != null && fokus.mouseReleased(e);
    }

    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        return ciagnie && fokus != null && e.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && fokus.mouseDragged(e, dx, dy);
    }

    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        for (AbstractWidget w : new ArrayList<>(widgety))
            if (w.isMouseOver(x, y) && w.mouseScrolled(x, y, dx, dy)) return true;
        return false;
    }
}
