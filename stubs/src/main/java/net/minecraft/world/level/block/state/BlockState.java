// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block as placed, with its map colour, fluid and shape.
package net.minecraft.world.level.block.state;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final MapColor mapColor;
    private final boolean solid;
    private final boolean air;
    private final FluidState fluid;
    private final Set<TagKey<Block>> tags;

    public BlockState(Block block, MapColor mapColor, boolean solid, boolean air, FluidState fluid, Set<TagKey<Block>> tags) {
        this.block = block;
        this.mapColor = mapColor;
        this.solid = solid;
        this.air = air;
        this.fluid = fluid;
        this.tags = tags;
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return mapColor;
    }

    public FluidState getFluidState() {
        return fluid;
    }

    public boolean isAir() {
        return air;
    }

    public boolean is(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    /**
     * Solid gives a full cube, anything else no shape; in the game the skull, anvil and lightning
     * rods have smaller shapes.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return solid ? Shapes.block() : Shapes.empty();
    }

    /** Every solid block here is a full cube, so each of its faces is sturdy. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return solid;
    }

    @Override
    public String toString() {
        return "Block{" + block + "}";
    }
}
