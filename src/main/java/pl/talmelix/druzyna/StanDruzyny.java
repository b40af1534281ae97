/*
 * Keeps the latest state of party members by nick and sends the local player's own state: odebrano
 * stores incoming states, naMoimSerwerze prunes stale ones and returns those on the current
 * server, and tick builds and sends the own state through the relay.
 */
package pl.talmelix.druzyna;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

import pl.talmelix.TalmelixClient;
import pl.talmelix.moduly.Modul;
import pl.talmelix.ping.Pingi;

public final class StanDruzyny {

    private StanDruzyny() {}

    private static final long WAZNOSC_MS = 8000;

    public record Stan(String nick, boolean oficer, UUID gracz, String serwer,
                       float hp, float max, float abs, int pancerz, int jedzenie, long kiedy) {}

    /**
     * One entry per nick; a newer state for the same nick replaces the old one.
     */
    private static final Map<String, Stan> STANY = new ConcurrentHashMap<>();
    private static long ostatnioWyslany;
    private static String ostatni = "";

    public static void odebrano(Stan s) {
        STANY.put(s.nick(), s);
    }

    public static List<Stan> naMoimSerwerze(Minecraft mc) {
        long teraz = System.currentTimeMillis();
        // Pruning happens on read: entries older than 8 s are dropped before filtering.
        STANY.values().removeIf(s -> teraz - s.kiedy() > WAZNOSC_MS);
        // With no world loaded the own server is passed as null to Pingi.tenSam.
        String moj = mc.level == null ? null : Pingi.serwer(mc);
        List<Stan> l = new ArrayList<>();
        for (Stan s : STANY.values()) {
            if (Pingi.tenSam(s.serwer(), moj)) l.add(s);
        }
        // Officers come first, then nicks in case-insensitive order.
        l.sort((a, b) -> a.oficer() != b.oficer() ? (a.oficer() ? -1 : 1)
                : a.nick().compareToIgnoreCase(b.nick()));
        return l;
    }

    public static Stan moj(Minecraft mc) {
        Player p = mc.player;
        // Returns null before a player exists; tick checks mc.player first, so it never gets null
        // here.
        if (p == null) return null;
        return new Stan(p.getGameProfile().name(), false, p.getUUID(), Pingi.serwer(mc),
                p.getHealth(), p.getMaxHealth(), p.getAbsorptionAmount(),
                p.getArmorValue(), p.getFoodData().getFoodLevel(), System.currentTimeMillis());
    }

    public static void tick(Minecraft mc) {
        if (!Modul.HUD_DRUZYNY.wlaczony() || mc.player == null || mc.level == null) return;
        if (!TalmelixClient.konfig.maPrzekaznik()) return;
        Stan s = moj(mc);

        // Health is doubled before rounding so a half-point change alters the fingerprint.
        String odcisk = Math.round(s.hp() * 2) + "/" + Math.round(s.max()) + "/" + Math.round(s.abs())
                + "/" + s.pancerz() + "/" + s.jedzenie() + "/" + s.serwer();
        long teraz = System.currentTimeMillis();
        // The unconditional 3 s resend stays well below the 8 s WAZNOSC_MS used when pruning
        // states.
        boolean zmiana = !odcisk.equals(ostatni);
        // po zmianie najwyżej co 500 ms, bez zmiany co 3 s
        if ((zmiana && teraz - ostatnioWyslany > 500) || teraz - ostatnioWyslany > 3000) {
            // Fingerprint and time are updated only when actually sending, so a change held back
            // by the 500 ms limit is still sent on a later tick.
            ostatni = odcisk;
            ostatnioWyslany = teraz;
            TalmelixClient.przekaznik.wyslijStan(s);
        }
    }

}
