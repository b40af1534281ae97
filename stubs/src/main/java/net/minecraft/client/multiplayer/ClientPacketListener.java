// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the connection to a server and its online player list.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Hak dla startu: {@link #dodajGracza(PlayerInfo)} (lista graczy serwera). */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> gracze = new LinkedHashMap<>();

    public Collection<PlayerInfo> getOnlinePlayers() {
        return gracze.values();
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return gracze.get(id);
    }

    /** Entry whose profile has exactly this name, or null. */
    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo i : gracze.values())
            if (i.getProfile().name().equals(name)) return i;
        return null;
    }

    /** Hak startu: gracz pojawia się na liście serwera. */
    public void dodajGracza(PlayerInfo info) {
        gracze.put(info.getProfile().id(), info);
    }
}
