// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent: what clicking a chat text does.
package net.minecraft.network.chat;

import java.nio.file.Path;

public interface ClickEvent {
    /** Opens a local file. */
    record OpenFile(Path path) implements ClickEvent {
    }
}
