// Stand-in for Minecraft's net.minecraft.world.scores.PlayerTeam: a team and its members' names.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam {
    private final String name;
    final Set<String> players = new LinkedHashSet<>();

    PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Collection<String> getPlayers() {
        return players;
    }
}
