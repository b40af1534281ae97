// Stand-in for Minecraft's net.minecraft.network.chat.PlayerChatMessage: a signed player chat message (passed along only).
package net.minecraft.network.chat;

public final class PlayerChatMessage {
}
