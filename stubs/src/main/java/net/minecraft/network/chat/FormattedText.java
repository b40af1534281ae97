// Stand-in for Minecraft's net.minecraft.network.chat.FormattedText: text that can be walked piece by piece with its style.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    /** Walks the pieces in order; the first non-empty result stops the walk and is returned. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
