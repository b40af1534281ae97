// Stand-in for Fabric API's net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents: join and disconnect events.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
    /** Fired when the client has joined a server or world and can play. */
    public static final Event<Join> JOIN = new Event<>(list -> (handler, sender, client) -> {
        for (Join l : list) l.onPlayReady(handler, sender, client);
    });
    /** Fired when the client leaves the server or world. */
    public static final Event<Disconnect> DISCONNECT = new Event<>(list -> (handler, client) -> {
        for (Disconnect l : list) l.onPlayDisconnect(handler, client);
    });

    private ClientPlayConnectionEvents() {
    }

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ClientPacketListener handler, PacketSender sender, Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
    }
}
