// Stand-in for Fabric API's net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource: who runs a client command; feedback goes to the chat.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class FabricClientCommandSource {
    /** Adds the message to the chat as a client system message (the chat stand-in prints it). */
    public void sendFeedback(Component message) {
        Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(message);
    }
}
