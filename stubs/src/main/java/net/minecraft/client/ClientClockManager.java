// Stand-in for Minecraft's net.minecraft.client.ClientClockManager: the world clock (mixin target)
package net.minecraft.client;

public class ClientClockManager {
    /** Czas świata od serwera: tu zawsze 0. */
    public long getTotalTicks() { return 0L; }
}
