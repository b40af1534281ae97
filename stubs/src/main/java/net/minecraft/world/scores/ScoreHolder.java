// Stand-in for Minecraft's net.minecraft.world.scores.ScoreHolder: something that has scores, by name.
package net.minecraft.world.scores;

public interface ScoreHolder {
    String getScoreboardName();
}
