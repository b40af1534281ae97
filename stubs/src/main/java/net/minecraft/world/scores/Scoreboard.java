// Stand-in for Minecraft's net.minecraft.world.scores.Scoreboard: objectives, their display slots, scores and teams.
package net.minecraft.world.scores;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displayed = new EnumMap<>(DisplaySlot.class);
    private final Map<Objective, Map<String, int[]>> scores = new HashMap<>();
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamByPlayer = new HashMap<>();

    public Objective addObjective(String name, ObjectiveCriteria criteria, Component displayName,
                                  ObjectiveCriteria.RenderType renderType) {
        Objective o = new Objective(name, criteria, displayName, renderType);
        objectives.put(name, o);
        return o;
    }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) displayed.remove(slot); else displayed.put(slot, objective);
    }

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displayed.get(slot);
    }

    /** The holder's score in the objective, or null when it has none. */
    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        Map<String, int[]> m = scores.get(objective);
        int[] v = m == null ? null : m.get(holder.getScoreboardName());
        return v == null ? null : () -> v[0];
    }

    public ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        int[] v = scores.computeIfAbsent(objective, k -> new HashMap<>())
                .computeIfAbsent(holder.getScoreboardName(), k -> new int[1]);
        return new ScoreAccess() {
            @Override
            public int get() {
                return v[0];
            }

            @Override
            public void set(int value) {
                v[0] = value;
            }
        };
    }

    public PlayerTeam addPlayerTeam(String name) {
        return teams.computeIfAbsent(name, PlayerTeam::new);
    }

    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        PlayerTeam stara = teamByPlayer.put(player, team);
        if (stara != null) stara.players.remove(player);
        return team.players.add(player);
    }

    public PlayerTeam getPlayersTeam(String player) {
        return teamByPlayer.get(player);
    }
}
