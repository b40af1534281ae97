// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache: the chunks the client has loaded.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Hak dla startu: {@link #wczytaj(int, int)} (chunk przychodzi z serwera). */
public class ClientChunkCache {
    private final ClientLevel level;
    private final Map<ChunkPos, LevelChunk> chunki = new HashMap<>();
    private final EmptyLevelChunk pusty;

    ClientChunkCache(ClientLevel level) {
        this.level = level;
        this.pusty = new EmptyLevelChunk(level, new ChunkPos(0, 0));
    }

    /** The loaded chunk; when it is not loaded, the empty placeholder if load is true, else null. */
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk c = chunki.get(new ChunkPos(x, z));
        return c != null ? c : load ? pusty : null;
    }

    /** Hak startu: wczytuje chunk (teren jest liczony z x/z); zwraca go, a gdy już był, ten sam. */
    public LevelChunk wczytaj(int x, int z) {
        return chunki.computeIfAbsent(new ChunkPos(x, z), p -> new LevelChunk(level, p));
    }

    LevelChunk wczytany(int x, int z) {
        return chunki.get(new ChunkPos(x, z));
    }
}
