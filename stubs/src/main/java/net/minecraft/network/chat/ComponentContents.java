// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents: the own content of a component (literal or translation).
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
