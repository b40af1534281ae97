// Stand-in for Fabric API's net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents: the client tick event.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    /** Fired at the end of every client tick. */
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>(list -> client -> {
        for (EndTick l : list) l.onEndTick(client);
    });

    private ClientTickEvents() {
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
