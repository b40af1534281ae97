// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConfirmScreen: a yes/no question
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.network.chat.Component;

/** Pytanie; pod nim przyciski "gui.yes" i "gui.no", które podają odpowiedź gracza. */
public class ConfirmScreen extends Screen {
    private final Consumer<Boolean> callback;
    private final Component message;

    /**
     * Here ESC only closes the screen through Screen and never calls callback; Minecraft's
     * ConfirmScreen answers false instead.
     */
    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        int y = Math.min(height / 6 + 96, height - 24);
        przycisk(width / 2 - 155, y, "gui.yes", true);
        przycisk(width / 2 + 5, y, "gui.no", false);
    }

    private void przycisk(int x, int y, String klucz, boolean odpowiedz) {
        addRenderableWidget(new AbstractButton(x, y, 150, 20, Component.translatable(klucz)) {
            @Override
            public void onPress() { callback.accept(odpowiedz); }
        });
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.text(font, title, (width - font.width(title)) / 2, 70, 0xFFFFFFFF, true);
        // The message is drawn as one centred line; Minecraft wraps it over several lines.
        g.text(font, message, (width - font.width(message)) / 2, 90, 0xFFFFFFFF, true);
        super.extractRenderState(g, mx, my, delta);
    }
}
