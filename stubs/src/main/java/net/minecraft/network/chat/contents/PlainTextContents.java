// Stand-in for Minecraft's net.minecraft.network.chat.contents.PlainTextContents: literal text content.
package net.minecraft.network.chat.contents;

import java.util.Optional;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public record PlainTextContents(String text) implements ComponentContents {
    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return text.isEmpty() ? Optional.empty() : consumer.accept(style, text);
    }
}
