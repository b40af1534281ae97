// Stand-in for Fabric API's net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents: incoming game and chat messages.
package net.fabricmc.fabric.api.client.message.v1;

import com.mojang.authlib.GameProfile;
import java.time.Instant;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;

public final class ClientReceiveMessageEvents {
    /** A system (game) message; overlay is true for the action bar. */
    public static final Event<Game> GAME = new Event<>(list -> (message, overlay) -> {
        for (Game l : list) l.onReceiveGameMessage(message, overlay);
    });
    /** A chat message; signedMessage and sender may be null. */
    public static final Event<Chat> CHAT = new Event<>(list -> (message, signedMessage, sender, params, time) -> {
        for (Chat l : list) l.onReceiveChatMessage(message, signedMessage, sender, params, time);
    });

    private ClientReceiveMessageEvents() {
    }

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }

    @FunctionalInterface
    public interface Chat {
        void onReceiveChatMessage(Component message, PlayerChatMessage signedMessage, GameProfile sender,
                                  ChatType.Bound params, Instant receptionTimestamp);
    }
}
