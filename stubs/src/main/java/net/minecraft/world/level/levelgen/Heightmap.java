// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: the kinds of per-column top heights.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    private Heightmap() {}

    /** Both kinds count the top non-air block, water included (the terrain has no leaves or plants). */
    public enum Types {
        WORLD_SURFACE, MOTION_BLOCKING
    }
}
