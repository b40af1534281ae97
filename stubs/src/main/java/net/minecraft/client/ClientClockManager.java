// Stand-in for Minecraft's net.minecraft.client.ClientClockManager: the world clock (mixin target)
package net.minecraft.client;

public class ClientClockManager {
    private long ticki;

    public long getTotalTicks() { return ticki; }
}
