// Stand-in for Minecraft's net.minecraft.world.level.chunk.EmptyLevelChunk: the placeholder for a chunk that is not loaded (all air).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class EmptyLevelChunk extends LevelChunk {
    public EmptyLevelChunk(Level level, ChunkPos pos) {
        super(level, pos);
    }

    @Override
    public BlockState getBlockState(BlockPos p) {
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public int getHeight(Heightmap.Types type, int lx, int lz) {
        return level.getMinY();
    }
}
