/*
 * Keeps the last known positions of other players received through the relay and sends the local
 * player's own position. odebrano stores entries, tutaj drops those older than 20 seconds and
 * returns the rest that share the local server and dimension, excluding the local player, and tick
 * throttles outgoing updates.
 */
package pl.talmelix.mapa;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Pingi;

/** Pozycje innych graczy odebrane przez przekaźnik, pokazywane na mapie. */
public final class Miejsca {

    /** Pozycja ważna krótko; starsze wpisy są usuwane. */
    private static final long WAZNOSC_MS = 20_000;

    /** Pozycja jednego gracza odebrana przez przekaźnik. */
    public record Miejsce(String nick, boolean oficer,
                          String serwer, String wymiar,
                          double x, double z, float yaw, long kiedy) {}

    /**
     * Keyed by nick, so each player has at most one entry and a newer message replaces the older
     * one.
     */
    private static final Map<String, Miejsce> MIEJSCA =
            new ConcurrentHashMap<>();

    private static long ostatnio;
    /**
     * NaN means nothing has been sent yet, so the first tick counts as movement.
     */
    private static double ostX = Double.NaN, ostZ;

    private Miejsca() { }

    public static void odebrano(Miejsce m) { MIEJSCA.put(m.nick(), m); }

    /** Inni gracze na tym samym wymiarze tego samego serwera. */
    public static List<Miejsce> tutaj(Minecraft mc) {
        long teraz = System.currentTimeMillis();
        // Expired entries are pruned on every read, even when there is no world.
        MIEJSCA.values().removeIf(m -> teraz - m.kiedy() > WAZNOSC_MS);
        List<Miejsce> l = new ArrayList<>();
        if (mc.level == null || mc.player == null) return l;
        String s = Pingi.serwer(mc), w = Pingi.wymiar(mc);
        String ja = mc.player.getGameProfile().name();
        for (Miejsce m : MIEJSCA.values()) {
            if (Pingi.tenSam(m.serwer(), s)
                    && m.wymiar().equals(w)
                    && !m.nick().equals(ja)) l.add(m);
        }
        return l;
    }

    /** Wysyła własną pozycję po ruchu o więcej niż 4 bloki (najczęściej co 3 s), a bez ruchu co 15 s. */
    public static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;
        if (!TalmelixClient.konfig.maPrzekaznik() || !TalmelixClient.konfig.mapaPokazMnie) return;
        long teraz = System.currentTimeMillis();
        double x = mc.player.getX(), z = mc.player.getZ();
        // Distance is |dx| + |dz|: moving 3 blocks in x and 2 in z gives 5, which counts as
        // movement.
        boolean ruch = Double.isNaN(ostX) || Math.abs(x - ostX) + Math.abs(z - ostZ) > 4;
        // A moving player is sent at most every 3 s; a still one every 15 s.
        if ((ruch && teraz - ostatnio > 3_000) || teraz - ostatnio > 15_000) {
            ostatnio = teraz; ostX = x; ostZ = z;
            TalmelixClient.przekaznik.wyslijMiejsce(Pingi.serwer(mc), Pingi.wymiar(mc),
                    x, z, mc.player.getYRot());
        }
    }
}
