// Stand-in for Minecraft's net.minecraft.SharedConstants: the game version, 26.2.
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion VERSION = () -> "26.2";

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return VERSION;
    }
}
