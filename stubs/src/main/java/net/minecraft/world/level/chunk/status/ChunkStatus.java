// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus: how far a chunk is generated (only FULL here).
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {}
}
