// Stand-in for Minecraft's net.minecraft.world.scores.PlayerTeam: a team and its members' names.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam {
    final Set<String> players = new LinkedHashSet<>();

    public Collection<String> getPlayers() {
        return players;
    }
}
