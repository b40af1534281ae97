// Stand-in for Minecraft's net.minecraft.world.scores.Scoreboard: objectives, their display slots, scores and teams.
package net.minecraft.world.scores;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<DisplaySlot, Objective> displayed = new EnumMap<>(DisplaySlot.class);
    private final Map<Objective, Map<String, int[]>> scores = new HashMap<>();
    private final Map<String, PlayerTeam> teamByPlayer = new HashMap<>();

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displayed.get(slot);
    }

    /** The holder's score in the objective, or null when it has none. */
    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        Map<String, int[]> m = scores.get(objective);
        int[] v = m == null ? null : m.get(holder.getScoreboardName());
        return v == null ? null : () -> v[0];
    }

    public PlayerTeam getPlayersTeam(String player) {
        return teamByPlayer.get(player);
    }
}
