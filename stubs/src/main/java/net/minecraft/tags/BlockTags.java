// Stand-in for Minecraft's net.minecraft.tags.BlockTags: the block tags the mod tests.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> DIRT = new TagKey<>(Identifier.withDefaultNamespace("dirt"));

    private BlockTags() {}
}
