// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: the partial tick
package net.minecraft.client;

public interface DeltaTracker {
    /** Stały krok: partial tick 1. */
    DeltaTracker ONE = ignorujZamrozenie -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean ignorujZamrozenie);
}
