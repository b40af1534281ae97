// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the blocks of the stand-in terrain and of the mod's items.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/**
 * Each block has one state here; in the game blocks such as water, anvils and lightning rods have
 * property states like level or facing.
 */
public final class Blocks {
    public static final Block AIR = nowy("air", MapColor.NONE, false);
    public static final Block STONE = nowy("stone", MapColor.STONE, true);
    public static final Block DIRT = nowy("dirt", MapColor.DIRT, true, BlockTags.DIRT);
    public static final Block GRASS_BLOCK = nowy("grass_block", MapColor.GRASS, true, BlockTags.DIRT);
    public static final Block SAND = nowy("sand", MapColor.SAND, true);
    public static final Block GRAVEL = nowy("gravel", MapColor.STONE, true);
    public static final Block BEDROCK = nowy("bedrock", MapColor.STONE, true);
    public static final Block WATER = new Block("water", MapColor.WATER, false, Fluids.WATER.defaultFluidState(), Set.of());
    public static final Block BONE_BLOCK = nowy("bone_block", MapColor.SAND, true);
    public static final Block TNT = nowy("tnt", MapColor.FIRE, true);
    public static final Block ANVIL = nowy("anvil", MapColor.METAL, true);
    public static final Block WITHER_ROSE = nowy("wither_rose", MapColor.PLANT, false);
    public static final Block SKELETON_SKULL = nowy("skeleton_skull", MapColor.NONE, true);
    public static final Block LIGHTNING_ROD = nowy("lightning_rod", MapColor.COLOR_ORANGE, true);
    public static final Block EXPOSED_LIGHTNING_ROD = nowy("exposed_lightning_rod", MapColor.TERRACOTTA_LIGHT_GRAY, true);
    public static final Block WEATHERED_LIGHTNING_ROD = nowy("weathered_lightning_rod", MapColor.WARPED_STEM, true);
    public static final Block OXIDIZED_LIGHTNING_ROD = nowy("oxidized_lightning_rod", MapColor.WARPED_NYLIUM, true);

    private Blocks() {}

    @SafeVarargs
    private static Block nowy(String nazwa, MapColor kolor, boolean pelny, TagKey<Block>... tagi) {
        FluidState brak = Fluids.EMPTY.defaultFluidState();
        return new Block(nazwa, kolor, pelny, brak, Set.of(tagi));
    }
}
