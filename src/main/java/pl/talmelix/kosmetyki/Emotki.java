/*
 * Tracks which emote each player is playing, in one concurrent map keyed by lowercase nick, with
 * the start time. `graj` starts the local player's emote and sends it through the relay, and
 * `odebrano` applies emotes reported for others. `Animowane.ruch` reads `aktywna` and `czas` each
 * frame and calls `przerwij` when movement, a swing or the animation's end stops it. `dostepne`
 * lists emotes the local player can pick from worn models.
 */
package pl.talmelix.kosmetyki;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

import pl.talmelix.TalmelixClient;
import pl.talmelix.animacje.Animacja;
import pl.talmelix.animacje.ModelBb;
import pl.talmelix.ping.Przekaznik;

/** Emotki graczy: animacje modeli odtwarzane na żądanie i rozsyłane przez przekaźnik. */
public final class Emotki {
    /** Emotki dostępne zawsze, niezależnie od noszonych modeli. */
    public static final List<String> OGOLNE = List.of();

    private record Gra(String nazwa, long start) {}

    /** Grające emotki wg nicku (małymi literami); start wg System.nanoTime. */
    private static final Map<String, Gra> GRAJA = new ConcurrentHashMap<>();

    private Emotki() {}

    /**
     * Lowercasing with `Locale.ROOT` makes lookups case-insensitive and independent of the system
     * language.
     */
    private static String klucz(String nick) {
        return nick.toLowerCase(Locale.ROOT);
    }

    /** Nazwa aktywnej emotki gracza albo null. */
    public static String aktywna(String nick) {
        Gra g = GRAJA.get(klucz(nick));
        return g == null ? null : g.nazwa();
    }

    /** Czas trwania aktywnej emotki w sekundach, 0 gdy żadna. */
    public static float czas(String nick) {
        Gra g = GRAJA.get(klucz(nick));
        // Seconds since the emote started, measured on the same `nanoTime` clock used when it was
        // stored.
        return g == null ? 0f : (System.nanoTime() - g.start()) / 1e9f;
    }

    /** Odtwarza emotkę lokalnie i wysyła ją do przekaźnika. */
    public static void graj(String nazwa) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // The local player is keyed by the account user name; if the relay is absent or
        // disconnected, the emote still plays locally.
        String ja = mc.getUser().getName();
        GRAJA.put(klucz(ja), new Gra(nazwa, System.nanoTime()));
        Przekaznik p = TalmelixClient.przekaznik;
        if (p != null && p.polaczony()) p.wyslijEmotke(ja, nazwa);
    }

    /** Przerywa emotkę gracza; przerwanie własnej zgłasza też przekaźnikowi. No-op, gdy nic nie gra. */
    public static void przerwij(String nick) {
        // `remove` both ends the emote and tells whether one was playing, so nothing is sent for
        // an idle player.
        if (GRAJA.remove(klucz(nick)) == null) return; // nic nie gra → no-op
        Minecraft mc = Minecraft.getInstance();
        Przekaznik p = TalmelixClient.przekaznik;
        // An empty name tells others the emote ended, which `odebrano` treats as removal.
        if (nick.equalsIgnoreCase(mc.getUser().getName()) && p != null && p.polaczony()) p.wyslijEmotke(nick, ""); // rozgłaszaj tylko własną
    }

    /** Emotka odebrana od innego gracza; pusta nazwa = koniec emotki. */
    public static void odebrano(String mcNick, String nazwa) {
        if (mcNick == null || mcNick.isBlank()) return;
        // Blank or null names end the emote; any other name restarts it from now, even if the same
        // one was playing.
        if (nazwa == null || nazwa.isBlank()) GRAJA.remove(klucz(mcNick));
        else GRAJA.put(klucz(mcNick), new Gra(nazwa, System.nanoTime()));
    }

    /** Emotki do wyboru: ogólne oraz animacje noszonych modeli nieprzypisane do żadnego stanu. */
    public static List<String> dostepne() {
        // Insertion order is kept and duplicate names across models collapse to the first
        // occurrence.
        Map<String, Boolean> l = new LinkedHashMap<>();
        for (String o : OGOLNE) l.put(o, true);
        // Animacje stanów porównywane po tożsamości obiektu, nie po nazwie.
        for (String id : Szafa.noszone()) {
            Katalog.Wpis w = Katalog.wpis(id);
            ModelBb m = w == null ? null : Katalog.modelBb(w);
            if (m == null) continue;
            Set<Animacja> wStanach =
                    new HashSet<>(Animowane.animacje(w, m).values());
            for (Animacja a : m.animacje)
                if (!wStanach.contains(a)) l.putIfAbsent(a.nazwa, true);
        }
        return new ArrayList<>(l.keySet());
    }

    /** "animation.model.taniec_wolny" → "Taniec wolny". */
    public static String ladna(String nazwa) {
        // Strips an "animation.<segment>." prefix, turns underscores into spaces and capitalises
        // the first letter; if nothing is left, the raw name is returned instead.
        String n = nazwa.replaceFirst("^animation\\.[^.]+\\.", "").replace('_', ' ').trim();
        return n.isEmpty() ? nazwa : Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }
}
