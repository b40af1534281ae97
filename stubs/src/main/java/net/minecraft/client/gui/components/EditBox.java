// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field that really edits
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Pole tekstowe: pisanie (charTyped), Backspace/Delete, strzałki, Home/End, Ctrl+V,
 * limit długości i responder wołany po każdej zmianie wartości (także po setValue).
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int kursor;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xFFE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String tekst) {
        value = tekst.length() > maxLength ? tekst.substring(0, maxLength) : tekst;
        kursor = value.length();
        zmiana();
    }

    public void setMaxLength(int max) {
        maxLength = max;
        if (value.length() > max) {
            value = value.substring(0, max);
            kursor = Math.min(kursor, max);
            zmiana();
        }
    }

    public void setHint(Component hint) { this.hint = hint; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setEditable(boolean editable) { this.editable = editable; }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public void setTextColor(int kolor) { this.textColor = kolor; }

    /** Klik w pole daje mu fokus i stawia kursor na końcu. */
    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean podwojny) {
        if (!visible || !isMouseOver(e.x(), e.y())) return false;
        setFocused(true);
        // The cursor always jumps to the end, unlike the real field, which places it at the
        // character under the click.
        kursor = value.length();
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent e) {
        if (!pisze()) return false;
        int znak = e.codepoint();
        if (znak < 32 || znak == 127 || znak == '§') return false;
        wstaw(new String(Character.toChars(znak)));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (!visible || !isFocused()) return false;
        // Only these keys act in this stub, with no selection, copy, cut, select-all or word-wise
        // moves, all of which the real field supports.
        switch (e.key()) {
            case GLFW.GLFW_KEY_BACKSPACE:
                if (editable && kursor > 0) {
                    value = value.substring(0, kursor - 1) + value.substring(kursor);
                    kursor--;
                    zmiana();
                }
                return true;
            case GLFW.GLFW_KEY_DELETE:
                if (editable && kursor < value.length()) {
                    value = value.substring(0, kursor) + value.substring(kursor + 1);
                    zmiana();
                }
                return true;
            case GLFW.GLFW_KEY_LEFT:
                kursor = Math.max(0, kursor - 1);
                return true;
            case GLFW.GLFW_KEY_RIGHT:
                kursor = Math.min(value.length(), kursor + 1);
                return true;
            case GLFW.GLFW_KEY_HOME:
                kursor = 0;
                return true;
            case GLFW.GLFW_KEY_END:
                kursor = value.length();
                return true;
            case GLFW.GLFW_KEY_V:
                if (e.hasControlDown() && pisze()) {
                    wstaw(Minecraft.getInstance().keyboardHandler.getClipboard());
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /** Wartość (albo podpowiedź przy pustym polu bez fokusu) jako tekst w polu. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        int x = bordered ? getX() + 4 : getX();
        int y = bordered ? getY() + (height - 8) / 2 : getY();
        if (!value.isEmpty()) {
            // The value is always shown from its first character, with no border, cursor or
            // highlight, while the real field scrolls so the cursor stays visible.
            g.text(font, font.plainSubstrByWidth(value, bordered ? width - 8 : width), x, y, textColor, true);
        } else if (hint != null && !isFocused()) {
            g.text(font, hint, x, y, textColor, true);
        }
    }

    private boolean pisze() { return visible && isFocused() && editable; }

    private void wstaw(String tekst) {
        StringBuilder sb = new StringBuilder();
        tekst.codePoints().filter(c -> c >= 32 && c != 127 && c != '§').forEach(sb::appendCodePoint);
        int miejsce = maxLength - value.length();
        if (miejsce <= 0 || sb.length() == 0) return;
        String wstawka = sb.length() > miejsce ? sb.substring(0, miejsce) : sb.toString();
        value = value.substring(0, kursor) + wstawka + value.substring(kursor);
        kursor += wstawka.length();
        zmiana();
    }

    private void zmiana() {
        if (responder != null) responder.accept(value);
    }
}
