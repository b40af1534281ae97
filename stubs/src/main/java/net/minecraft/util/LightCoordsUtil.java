// Stand-in for Minecraft's net.minecraft.util.LightCoordsUtil: packed light for a position (always full light here).
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class LightCoordsUtil {
    /** Block light 15 and sky light 15, packed as the renderer expects. */
    public static final int FULL_BRIGHT = 0xF000F0;

    private LightCoordsUtil() {
    }

    public static int getLightCoords(Level level, BlockPos pos) {
        return FULL_BRIGHT;
    }
}
