// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType: a dimension's build limits and ceiling.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasCeiling, int minY, int height) {
}
