// Stand-in for Minecraft's net.minecraft.client.ClientClockManager: the client's world clock
package net.minecraft.client;

public class ClientClockManager {
    private long totalTicks = 6000;

    /** One tick of the clock. */
    public void tick() { totalTicks++; }

    public long getTotalTicks() { return totalTicks; }
}
