// Stand-in for Minecraft's net.minecraft.network.chat.Component: chat text made of contents, style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    static MutableComponent empty() {
        return literal("");
    }

    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** Plain text: own contents, then the siblings in order. */
    default String getString() {
        StringBuilder sb = new StringBuilder();
        visit((style, text) -> {
            sb.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        return sb.toString();
    }

    /** Own contents with this style over the parent's, then each sibling with that style as parent. */
    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> r = getContents().visit(consumer, style);
        for (int i = 0; r.isEmpty() && i < getSiblings().size(); i++) {
            r = getSiblings().get(i).visit(consumer, style);
        }
        return r;
    }

    /** A new component with the same contents and style and a copy of the sibling list. */
    default MutableComponent copy() {
        MutableComponent c = new MutableComponent(getContents());
        c.setStyle(getStyle());
        for (Component s : getSiblings()) c.append(s);
        return c;
    }

    /** The styled characters in reading order. */
    default FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        visit((style, text) -> {
            parts.add(FormattedCharSequence.forward(text, style));
            return Optional.empty();
        }, Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }
}
