// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a block kind and its default state.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public class Block {
    private final String nazwa;
    private final BlockState stan;

    Block(String nazwa, MapColor kolor, boolean pelny, FluidState plyn, Set<TagKey<Block>> tagi) {
        this.nazwa = nazwa;
        this.stan = new BlockState(this, kolor, pelny, "air".equals(nazwa), plyn, tagi);
    }

    public BlockState defaultBlockState() {
        return stan;
    }

    @Override
    public String toString() {
        // Only the id here; the game's Block prints it wrapped as Block{id}.
        return "minecraft:" + nazwa;
    }
}
