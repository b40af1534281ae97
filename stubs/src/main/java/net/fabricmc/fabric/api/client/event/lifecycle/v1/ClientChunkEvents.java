// Stand-in for Fabric API's net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents: the chunk load event.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ClientChunkEvents {
    /** Fired when a chunk is loaded into the client level. */
    public static final Event<Load> CHUNK_LOAD = new Event<>(list -> (level, chunk) -> {
        for (Load l : list) l.onChunkLoad(level, chunk);
    });

    private ClientChunkEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ClientLevel level, LevelChunk chunk);
    }
}
