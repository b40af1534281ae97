// Stand-in for Minecraft's net.minecraft.network.chat.ChatType: the kind of a chat message (passed along only).
package net.minecraft.network.chat;

public final class ChatType {
    private ChatType() {
    }

    /** A chat type bound to its sender (no details kept). */
    public record Bound() {
    }
}
