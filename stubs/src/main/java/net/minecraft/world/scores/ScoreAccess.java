// Stand-in for Minecraft's net.minecraft.world.scores.ScoreAccess: a writable score.
package net.minecraft.world.scores;

public interface ScoreAccess {
    int get();

    void set(int value);
}
