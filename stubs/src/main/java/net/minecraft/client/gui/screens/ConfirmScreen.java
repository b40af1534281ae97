// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConfirmScreen: a yes/no question
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Pytanie i odpowiedź; hak dla startu: {@link #odpowiedz(boolean)} (jak klik "Tak"/"Nie"). */
public class ConfirmScreen extends Screen {
    private final Consumer<Boolean> callback;
    private final Component message;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    /** Hak startu: odpowiedź gracza. */
    public void odpowiedz(boolean tak) { callback.accept(tak); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.text(font, title, (width - font.width(title)) / 2, 70, 0xFFFFFFFF, true);
        g.text(font, message, (width - font.width(message)) / 2, 90, 0xFFFFFFFF, true);
    }
}
