// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: an item that places a block.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    BlockItem(Block block, String nazwa) {
        super(nazwa, Set.of(), Set.of());
    }
}
