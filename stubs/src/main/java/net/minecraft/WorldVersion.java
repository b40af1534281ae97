// Stand-in for Minecraft's net.minecraft.WorldVersion: the name of a game version.
package net.minecraft;

public interface WorldVersion {
    String name();
}
