// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a 16x16 column of the stand-in terrain (gentle hills, lakes in the valleys).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    /** Water fills every column whose ground lies below this height, up to it. */
    private static final int POZIOM_WODY = 62;

    protected final Level level;
    private final ChunkPos pos;
    private final int[] grunt = new int[256];

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        for (int lz = 0; lz < 16; lz++)
            for (int lx = 0; lx < 16; lx++)
                grunt[lz * 16 + lx] = wysokoscGruntu(pos.getMinBlockX() + lx, pos.getMinBlockZ() + lz);
    }

    /** Height of the top ground block at (x, z): 64 plus two slow waves, from 58 to 70. */
    private static int wysokoscGruntu(int x, int z) {
        return 64 + (int) Math.round(3 * Math.sin(x / 23.0) + 3 * Math.cos(z / 19.0));
    }

    public ChunkPos getPos() {
        return pos;
    }

    /**
     * Block at a position in this chunk: bedrock at the bottom, stone, three layers of dirt, then
     * grass on dry ground or sand under water, water up to the water line, air above.
     */
    public BlockState getBlockState(BlockPos p) {
        int y = p.getY();
        if (y < level.getMinY() || y > level.getMaxY()) return Blocks.AIR.defaultBlockState();
        int g = grunt[(p.getZ() & 15) * 16 + (p.getX() & 15)];
        if (y == level.getMinY()) return Blocks.BEDROCK.defaultBlockState();
        if (y < g - 3) return Blocks.STONE.defaultBlockState();
        if (y < g) return Blocks.DIRT.defaultBlockState();
        if (y == g) return (g >= POZIOM_WODY ? Blocks.GRASS_BLOCK : Blocks.SAND).defaultBlockState();
        if (y <= POZIOM_WODY) return Blocks.WATER.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    /** One above the column's top non-air block (ground or water surface), as the game's heightmaps give. */
    public int getHeight(Heightmap.Types type, int lx, int lz) {
        return Math.max(grunt[(lz & 15) * 16 + (lx & 15)], POZIOM_WODY) + 1;
    }
}
