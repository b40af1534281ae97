/*
 * Detects player deaths on the client from two sources: server messages parsed by Rozpoznawanie,
 * and observation of the world (a death animation, a death event, or a player vanishing right
 * after a hit at low health). Deaths seen in the world are queued in OCZEKUJA and reported by tick
 * only after CZEKAJ_MS, so a server message arriving in the meantime can replace them. Both paths
 * end in zdarzenie, which merges repeated reports of one victim and forwards them to Zabojstwa and
 * Killfeed. obrazenia records the last attacker per entity id, and that attacker is used when a
 * death is registered. All state lives in static collections that wyczysc empties, and recent
 * messages are kept in two bounded deques for the killdebug file.
 */
package pl.talmelix.zabojstwa;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import pl.talmelix.TalmelixClient;
import pl.talmelix.moduly.Modul;
import pl.talmelix.ping.Pingi;

/**
 * Wykrywanie śmierci graczy dla modułów efektów i killfeedu.
 *
 * Źródła wykrycia:
 *   1. wiadomość death-message od serwera → Rozpoznawanie,
 *   2. obserwacja świata (DeathTime, zniknięcie po świeżym ciosie przy małym
 *      zdrowiu, event śmierci) — zgon trafia do kolejki i jest zgłaszany
 *      po CZEKAJ_MS.
 * Powtórki tego samego zgonu w krótkim czasie są łączone w jedno zdarzenie.
 */
public final class Smierci {

    /**
     * A second report of the same victim within this many milliseconds is treated as a repeat.
     */
    private static final long POWTORKA_MS = 2500;
    /** Ile zgon z obserwacji czeka w kolejce przed zgłoszeniem. */
    private static final long CZEKAJ_MS = 500;
    /** Jak długo cios jest ważny przy ustalaniu zabójcy. */
    private static final long CIOS_MS = 6000;
    /** Zniknięcie gracza najpóźniej tyle po ciosie = zgon. */
    private static final long ZNIKNIECIE_MS = 700;
    /**
     * A health fraction (health divided by max health) at or below this, for example 7 of 20 =
     * 0.35, counts as low.
     */
    private static final float MALO_ZDROWIA = 0.35f;
    private static final int MAX_NIEROZPOZNANE = 30;
    private static final int MAX_ROZPOZNANE = 15;

    /**
     * Last reported death per lowercased victim nick; swiat marks a report that came from world
     * observation.
     */
    private record Ostatnia(long t, String zabojca, boolean swiat) {}
    private record Cios(String zabojca, long t) {}
    private record Stan(String nick, Vec3 poz, float yaw, float zdrowie, long t) {}
    private record Oczekuje(String ofiara, String zabojca, Vec3 poz, float yaw, long t) {}
    private record Linia(long t, String zrodlo, String tekst, String json, String wynik) {}

    private static final Map<String, Ostatnia> OSTATNIE = new HashMap<>();
    private static final Map<Integer, Cios> CIOSY = new HashMap<>();
    private static final Map<Integer, Stan> STANY = new HashMap<>();
    /**
     * Entity ids whose death is already queued, so a deathTime that lasts several ticks queues
     * only one death.
     */
    private static final Set<Integer> MARTWI = new HashSet<>();
    private static final List<Oczekuje> OCZEKUJA = new ArrayList<>();
    private static final ArrayDeque<Linia> NIEROZPOZNANE = new ArrayDeque<>();
    private static final ArrayDeque<Linia> ROZPOZNANE = new ArrayDeque<>();
    /**
     * Own dead state from the previous tick, used to catch only the switch from alive to dead.
     */
    private static boolean jaMartwy;

    private Smierci() {}

    private static boolean potrzebne() {
        return Modul.ZABOJSTWA.wlaczony() || Modul.KILLFEED.wlaczony();
    }

    /** Wiadomość od serwera (zasila też debug killdebug). */
    public static void wiadomosc(Component wiad, String zrodlo, long teraz) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || wiad == null) {
            return;
        }
        // A null result means the message is not a death; its non-empty text is kept among the
        // unrecognised lines for debugging.
        Rozpoznawanie.Smierc s = Rozpoznawanie.rozpoznaj(wiad, Rozpoznawanie.zGry(mc));
        String tekst = Rozpoznawanie.tekst(wiad);
        if (s == null) {
            if (!tekst.isEmpty()) {
                zapamietaj(NIEROZPOZNANE, MAX_NIEROZPOZNANE,
                        new Linia(teraz, zrodlo, tekst, json(mc, wiad), null));
            }
            return;
        }
        zapamietaj(ROZPOZNANE, MAX_ROZPOZNANE,
                new Linia(teraz, zrodlo, tekst, json(mc, wiad), opis(s)));
        // A server message carries no position, so null and yaw 0 are passed.
        zdarzenie(mc, s, null, 0f, teraz);
    }

    /** Wspólny rdzeń: odrzuca powtórki tego samego zgonu i przekazuje zdarzenie modułom. */
    static void zdarzenie(Minecraft mc, Rozpoznawanie.Smierc s, Vec3 poz, float yaw, long teraz) {
        // The key is lowercased so reports that differ only in nick case still merge.
        String klucz = s.ofiara().toLowerCase(Locale.ROOT);
        boolean swiat = s.zrodlo() == Rozpoznawanie.Zrodlo.SWIAT;
        Ostatnia o = OSTATNIE.get(klucz);
        // A report is a repeat if it comes within 2500 ms and either report came from the world or
        // the killers match; for example, a world report at 1000 with no killer and a server
        // report "Ala" at 1600 merge and keep the old killer. The timestamp is refreshed, so the
        // window slides forward.
        if (o != null && teraz - o.t() < POWTORKA_MS
                && (o.swiat() || swiat || rowne(o.zabojca(), s.zabojca()))) {
            // powtórka tego samego zgonu (obserwacja świata + wiadomość
            // serwera) → jedno zdarzenie
            OSTATNIE.put(klucz, new Ostatnia(teraz, o.zabojca(), o.swiat()));
            return;
        }
        OSTATNIE.put(klucz, new Ostatnia(teraz, s.zabojca(), swiat));
        // Pruning runs only past 200 entries and drops entries older than the repeat window.
        if (OSTATNIE.size() > 200) {
            OSTATNIE.values().removeIf(x -> teraz - x.t() > POWTORKA_MS);
        }
        // If a server report arrives while a world report for the same victim is still queued, the
        // queued one is dropped before it can fire.
        if (!swiat) {
            // zgon zgłoszony przez serwer — oczekujący zgon z obserwacji jest zbędny
            OCZEKUJA.removeIf(x -> x.ofiara().equalsIgnoreCase(s.ofiara()));
        }
        Zabojstwa.zdarzenie(s, poz, yaw, teraz);
        Killfeed.zdarzenie(s, teraz);
    }

    /**
     * Null-safe, case-insensitive comparison; two null killers are equal.
     */
    private static boolean rowne(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Zapamiętuje sprawcę ostatniego ciosu. */
    public static void obrazenia(LivingEntity e, DamageSource zrodlo) {
        // Runs only on the client and only while a module that needs it is enabled.
        if (!e.level().isClientSide() || !potrzebne()) return;
        Entity kto = zrodlo.getEntity();
        // Damage with no attacking entity, or self-inflicted damage, leaves the previous hit in
        // place.
        if (kto == null || kto == e) return;
        CIOSY.put(e.getId(), new Cios(nazwa(kto), System.currentTimeMillis()));
        // Old hits are pruned only once the map exceeds 300 entries, removing hits older than
        // CIOS_MS.
        if (CIOSY.size() > 300) {
            long teraz = System.currentTimeMillis();
            CIOSY.values().removeIf(c -> teraz - c.t() > CIOS_MS);
        }
    }

    /** Zdarzenie śmierci bytu po stronie klienta. */
    public static void smierc(LivingEntity e) {
        if (!e.level().isClientSide() || !potrzebne()) return;
        if (!(e instanceof Player p)) return;
        Minecraft mc = Minecraft.getInstance();
        // własny zgon obsługuje tick
        if (p == mc.player) return;
        zginal(p.getId(), p.getGameProfile().name(), p.position(), p.yBodyRot,
                System.currentTimeMillis());
    }

    private static String nazwa(Entity e) {
        // Players are named by profile name so the nick matches server messages; other entities
        // use their display name.
        return e instanceof Player p ? p.getGameProfile().name()
                : e.getName().getString();
    }

    private static void zginal(int id, String nick, Vec3 poz, float yaw, long teraz) {
        // Set.add returns false when the id is already present, so a death queues once until
        // MARTWI is cleared.
        if (!MARTWI.add(id)) return; // już zarejestrowany zgon
        // The hit is removed, so it is consumed; it names the killer only if it is younger than
        // 6000 ms.
        Cios c = CIOSY.remove(id);
        String zabojca = (c != null && teraz - c.t() < CIOS_MS) ? c.zabojca() : null;
        OCZEKUJA.add(new Oczekuje(nick, zabojca, poz, yaw, teraz));
    }

    public static void tick(Minecraft mc) {
        if (mc.level == null || mc.player == null || !potrzebne()) {
            // Clears state on leaving the world or disabling the modules; checking STANY avoids
            // clearing on every idle tick.
            if (!STANY.isEmpty()) wyczysc();
            return;
        }
        long teraz = System.currentTimeMillis();

        // ── zgony z obserwacji innych graczy ──
        Set<Integer> sa = new HashSet<>();
        // The local player is skipped here and handled separately below.
        for (AbstractClientPlayer p : mc.level.players()) {
            if (p == mc.player) continue;
            int id = p.getId();
            sa.add(id);
            float max = p.getMaxHealth();
            Stan poprzedni = STANY.get(id);
            // With a max health of 0 the fraction is 1, so that player never counts as low on
            // health.
            Stan stan = new Stan(p.getGameProfile().name(), p.position(), p.yBodyRot,
                    max > 0 ? p.getHealth() / max : 1f, teraz);
            // While a player is alive, MARTWI is cleared so a later death counts again.
            if (!p.isDeadOrDying() && p.deathTime <= 0) {
                MARTWI.remove(id);
                // daleki skok pozycji traktujemy jak zniknięcie
                if (poprzedni != null
                        && poprzedni.poz().distanceTo(stan.poz()) > 100.0) {
                    // A jump of more than 100 blocks between ticks uses the previous snapshot, so
                    // it counts as a death only with a fresh hit and low health.
                    zniknal(id, poprzedni, teraz);
                }
            } else {
                // Repeated calls while dying do nothing because of MARTWI.
                zginal(id, stan.nick(), stan.poz(), stan.yaw(), teraz);
            }
            // The snapshot is stored after the comparisons so the next tick compares against this
            // one.
            STANY.put(id, stan);
        }
        // gracze, którzy zniknęli ze świata
        Iterator<Map.Entry<Integer, Stan>> it = STANY.entrySet().iterator();
        // Players that were known last tick but are absent now are checked as disappearances and
        // then forgotten.
        while (it.hasNext()) {
            Map.Entry<Integer, Stan> e = it.next();
            if (sa.contains(e.getKey())) continue;
            zniknal(e.getKey(), e.getValue(), teraz);
            it.remove();
            MARTWI.remove(e.getKey());
        }
        // mój zgon
        boolean martwy = mc.player.isDeadOrDying();
        // Fires once per own death, on the tick where the state turns from alive to dead.
        if (martwy && !jaMartwy) {
            Cios c = CIOSY.remove(mc.player.getId());
            String zabojca = (c != null && teraz - c.t() < CIOS_MS)
                    ? c.zabojca() : null;
            OCZEKUJA.add(new Oczekuje(mc.player.getGameProfile().name(),
                    zabojca, mc.player.position(), mc.player.yBodyRot, teraz));
        }
        jaMartwy = martwy;

        // ── dojrzałe oczekujące zgony → zdarzenie ───────────
        Iterator<Oczekuje> it2 = OCZEKUJA.iterator();
        while (it2.hasNext()) {
            Oczekuje o = it2.next();
            // Example: a death queued at 1000 is skipped at 1400 and reported at a tick at or
            // after 1500.
            if (teraz - o.t() < CZEKAJ_MS) continue;
            it2.remove();
            // Cause is "slain" when a killer is known and "died" otherwise; the source is SWIAT,
            // so server reports merge with it.
            Rozpoznawanie.Smierc s = new Rozpoznawanie.Smierc(o.ofiara(),
                    o.zabojca(), null, o.zabojca() == null ? "died" : "slain",
                    null, Rozpoznawanie.Zrodlo.SWIAT);
            // The text is empty, so zapamietaj never treats these lines as duplicates.
            zapamietaj(ROZPOZNANE, MAX_ROZPOZNANE,
                    new Linia(teraz, "swiat", "", "", opis(s)));
            zdarzenie(mc, s, o.poz(), o.yaw(), teraz);
        }
    }

    /** Zniknięcie gracza ze świata liczy się jako zgon tylko przy świeżym
     *  ciosie (do ZNIKNIECIE_MS) i małym zdrowiu. */
    private static void zniknal(int id, Stan s, long teraz) {
        Cios c = CIOSY.get(id);
        // Uses get rather than remove, so zginal can still consume the hit. The hit must be at
        // most 700 ms old.
        if (c == null || teraz - c.t() > ZNIKNIECIE_MS) return;
        // Example: health fraction 0.30 with a hit 500 ms earlier counts as a death; 0.40 does
        // not.
        if (s.zdrowie() > MALO_ZDROWIA || MARTWI.contains(id)) return;
        zginal(id, s.nick(), s.poz(), s.yaw(), teraz);
    }

    public static void wyczysc() {
        CIOSY.clear();
        STANY.clear();
        MARTWI.clear();
        OCZEKUJA.clear();
        OSTATNIE.clear();
        jaMartwy = false;
    }

    /**
     * Skips a line whose non-empty text and source match the newest entry, then trims the oldest
     * entries down to max.
     */
    private static void zapamietaj(ArrayDeque<Linia> gdzie, int max, Linia l) {
        Linia ostatnia = gdzie.peekLast();
        if (ostatnia != null && ostatnia.tekst().equals(l.tekst())
                && ostatnia.zrodlo().equals(l.zrodlo()) && !l.tekst().isEmpty()) {
            return;
        }
        gdzie.addLast(l);
        while (gdzie.size() > max) gdzie.removeFirst();
    }

    private static String opis(Rozpoznawanie.Smierc s) {
        // A missing killer prints as "null".
        return s.zabojca() + " > " + s.ofiara() + " (" + s.przyczyna()
                + (s.bron() == null ? "" : ", " + s.bron()) + ") ["
                + s.zrodlo() + "]";
    }

    /** Surowy JSON Component — to, po czym widać co to dokładnie jest. */
    private static String json(Minecraft mc, Component c) {
        try {
            // With a level loaded, the registry-aware context is used for encoding; otherwise
            // plain JsonOps is used.
            DynamicOps<JsonElement> ops = mc.level == null
                    ? JsonOps.INSTANCE
                    : mc.level.registryAccess()
                            .createSerializationContext(JsonOps.INSTANCE);
            JsonElement j = ComponentSerialization.CODEC
                    .encodeStart(ops, c).result().orElse(null);
            // An encoding error yields "?", and a thrown exception yields "? " followed by the
            // exception.
            return j == null ? "?" : j.toString();
        } catch (Exception e) {
            return "? " + e;
        }
    }

    public static Path plikDebug() {
        return FabricLoader.getInstance().getConfigDir()
                .resolve("talmelix").resolve("killdebug.txt");
    }

    /** Zapisuje ostatnie wiadomości (nierozpoznane i rozpoznane) do pliku;
     *  zwraca liczbę nierozpoznanych albo -1 przy błędzie zapisu. */
    public static int zapiszDebug() {
        Minecraft mc = Minecraft.getInstance();
        // Times are shown in the system's local time zone.
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
                .withZone(ZoneId.systemDefault());
        StringBuilder b = new StringBuilder();
        b.append("Talmelix killdebug — ").append(f.format(Instant.now())).append('\n');
        b.append("Serwer: ").append(mc.level == null ? "-" : Pingi.serwer(mc))
                .append(", ja: ").append(mc.player == null ? "-" : mc.player.getGameProfile().name())
                .append(", moduły: killfeed=").append(Modul.KILLFEED.wlaczony())
                .append(" efekty=").append(Modul.ZABOJSTWA.wlaczony()).append('\n');
        b.append("Uwaga: to wszystkie ostatnie wiadomości od serwera, których mod nie uznał "
                + "za śmierć (mogą być w nich prywatne wiadomości) — przejrzyj przed wysłaniem.\n\n");
        b.append("=== NIEROZPOZNANE (najnowsze na dole) ===\n");
        for (Linia l : NIEROZPOZNANE) linia(b, f, l);
        b.append("\n=== ROZPOZNANE ===\n");
        for (Linia l : ROZPOZNANE) linia(b, f, l);
        try {
            // Creates the directory if needed; the file is overwritten on each save.
            Files.createDirectories(plikDebug().getParent());
            Files.writeString(plikDebug(), b.toString(),
                    StandardCharsets.UTF_8);
            return NIEROZPOZNANE.size();
        } catch (Exception e) {
            TalmelixClient.LOG.warn("Killdebug: nie zapisano {}: {}", plikDebug(), e.toString());
            return -1;
        }
    }

    private static void linia(StringBuilder b, DateTimeFormatter f, Linia l) {
        b.append('[').append(f.format(Instant.ofEpochMilli(l.t()))).append("] ")
                .append(l.zrodlo()).append(": ").append(l.tekst()).append('\n');
        // Only recognised lines have a result, and world lines have no JSON, so these extra lines
        // are skipped for them.
        if (l.wynik() != null) b.append("   -> ").append(l.wynik()).append('\n');
        if (!l.json().isEmpty()) b.append("   json: ").append(l.json()).append('\n');
    }

    /** Teksty ostatnich nierozpoznanych wiadomości. */
    public static List<String> nierozpoznane() {
        // Returns a new list of texts, oldest first.
        List<String> l = new ArrayList<>();
        for (Linia x : NIEROZPOZNANE) l.add(x.tekst());
        return l;
    }
}
