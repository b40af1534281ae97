// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: a translation key with its arguments.
package net.minecraft.network.chat.contents;

import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * No language files here, so the text is the key itself, followed by the arguments in brackets
 * when there are any: "death.attack.player [Ala, Bob]".
 */
public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        Optional<T> r = consumer.accept(style, key);
        if (r.isPresent() || args.length == 0) return r;
        r = consumer.accept(style, " [");
        for (int i = 0; i < args.length && r.isEmpty(); i++) {
            if (i > 0) r = consumer.accept(style, ", ");
            if (r.isPresent()) break;
            r = args[i] instanceof Component c ? c.visit(consumer, style) : consumer.accept(style, String.valueOf(args[i]));
        }
        return r.isPresent() ? r : consumer.accept(style, "]");
    }
}
