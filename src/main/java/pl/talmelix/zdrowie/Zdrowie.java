/*
 * Holds combat and target state shared by the overhead display and the target panel. Hits and
 * crosshair picks set a single target id and time, and tick marks counted entities within 48
 * blocks as in combat when their hurtTime rises. pokazNad and cel compare these times with the
 * current time, so entries expire by age, with tick only pruning the maps. Health is read from a
 * scoreboard objective that looks like health before the entity's own value, then bounded,
 * coloured and formatted here.
 */
package pl.talmelix.zdrowie;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.moduly.Modul;
import pl.talmelix.zabojstwa.Killfeed;

/**
 * Wspólny stan i zasady obu podglądów zdrowia (nad głową i panel celu).
 * Czyta tylko dane, które klient już ma: zdrowie encji i tablicę wyników.
 */
public final class Zdrowie {

    /**
     * Combat window; combat entries are pruned after twice this, 16 s.
     */
    static final long WALKA_MS = 8000;
    private static final double ZASIEG = 48.0;

    /**
     * WALKA maps entity id to last combat time; HURT maps id to the hurtTime seen last tick, to
     * detect new hits.
     */
    private static final Map<Integer, Long> WALKA = new HashMap<>();
    private static final Map<Integer, Integer> HURT = new HashMap<>();
    private static int celId = -1;
    private static long celCzas;

    /** Czy liczyć też moby (poza stojakami na zbroję). */
    public static boolean testMoby;

    private Zdrowie() {
    }

    public static boolean wlaczone() {
        return Modul.ZDROWIE.wlaczony();
    }

    /** Wołane po uderzeniu encji — zaznacza walkę i ustawia cel. */
    public static void uderzono(Entity e) {
        // Only living entities that liczy accepts; the hit becomes the target at once.
        if (!wlaczone() || !(e instanceof LivingEntity l) || !liczy(l)) return;
        long teraz = System.currentTimeMillis();
        WALKA.put(e.getId(), teraz);
        celId = e.getId();
        celCzas = teraz; // cel = ostatnio uderzony
    }

    /**
     * Co tick: encja pod celownikiem staje się celem, a wzrost hurtTime
     * u encji w zasięgu oznacza ją jako będącą w walce.
     */
    public static void tick(Minecraft mc) {
        // Without a level or player, or with the module off, all state is reset so ids from an
        // earlier world cannot match.
        if (mc.level == null || mc.player == null || !wlaczone()) {
            WALKA.clear();
            HURT.clear();
            celId = -1;
            return;
        }
        long teraz = System.currentTimeMillis();
        // The crosshair target is refreshed every tick, so its display time counts from when the
        // crosshair left it.
        if (mc.crosshairPickEntity instanceof LivingEntity l && liczy(l) && l.isAlive()) {
            celId = l.getId();
            celCzas = teraz;
        }
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity l) || !liczy(l)) continue;
            // Entities beyond 48 blocks are skipped and keep their old HURT entry.
            if (l.distanceToSqr(mc.player) > ZASIEG * ZASIEG) continue;
            Integer stary = HURT.put(l.getId(), l.hurtTime);
            // Combat is marked only when hurtTime is positive and higher than last tick, i.e. a
            // new hit; a counter ticking down does not refresh it, and a first sighting with
            // hurtTime above 0 does.
            if (l.hurtTime > 0 && (stary == null || l.hurtTime > stary)) WALKA.put(l.getId(), teraz);
        }
        WALKA.values().removeIf(t -> teraz - t > WALKA_MS * 2);
        // After clearing, every entity is a first sighting again, so those still hurt are marked
        // once more.
        if (HURT.size() > 256) HURT.clear(); // ogranicza rozrost mapy
    }

    /** Dla kogo w ogóle liczymy — graczy zawsze; moby tylko przy testMoby. */
    static boolean liczy(LivingEntity e) {
        Minecraft mc = Minecraft.getInstance();
        // The local player is never counted.
        if (e == mc.player) return false;
        if (e instanceof Player) return true;
        return testMoby && !(e instanceof ArmorStand);
    }

    /** Czy rysować nick+paski nad daną encją w tym ticku. */
    static boolean pokazNad(LivingEntity e, long teraz) {
        Konfig k = TalmelixClient.konfig;
        if (!k.zdNadGlowa || !liczy(e) || e.isInvisible() || !e.isAlive()) return false;
        // swoich pomija, chyba że ustawiono „WSZYSCY"
        if (!"WSZYSCY".equals(k.zdKogo) && e instanceof Player p
                && Killfeed.swoj(Minecraft.getInstance(), p.getGameProfile().name())) return false;
        // ZAWSZE shows every counted entity; otherwise a combat mark or the current target must be
        // under 8 s old.
        if ("ZAWSZE".equals(k.zdKiedy)) return true;
        Long t = WALKA.get(e.getId());
        if (t != null && teraz - t < WALKA_MS) return true;
        return e.getId() == celId && teraz - celCzas < WALKA_MS;
    }

    /** Aktualny cel panelu, o ile nie minął czas jego wyświetlania. */
    static LivingEntity cel(Minecraft mc, long teraz) {
        if (celId < 0 || mc.level == null) return null;
        // zdPanelCzas is in seconds, e.g. 3 ends the target 3000 ms after celCzas.
        if (teraz - celCzas > (long) TalmelixClient.konfig.zdPanelCzas * 1000) return null;
        return mc.level.getEntity(celId) instanceof LivingEntity l ? l : null;
    }

    static long celCzas() {
        return celCzas;
    }

    /** Ustawia encję jako cel podglądu (test bez walki). */
    public static void testCel(Entity e) {
        celId = e.getId();
        celCzas = System.currentTimeMillis();
        // Also marks combat, so the overhead display shows the test target too.
        WALKA.put(e.getId(), celCzas);
    }

    /** Zdrowie z tablicy wyników, potem z encji; null, gdy wartość jest niepewna. */
    public static Float hp(LivingEntity e) {
        Float wynik = zWyniku(e);
        if (wynik != null) return wynik;
        float h = e.getHealth();
        // A health of 0 on a living entity is treated as unreliable and gives null.
        if (Float.isNaN(h) || Float.isInfinite(h) || h < 0f || (h <= 0f && e.isAlive())) return null;
        return h;
    }

    /** Maksymalne zdrowie (domyślnie 20), nie mniejsze niż bieżące. */
    public static float maks(LivingEntity e, Float hp) {
        float m = e.getMaxHealth();
        if (Float.isNaN(m) || m <= 0f) m = 20f;
        // Never below hp, so a score of 30 with max health 20 gives 30 and the bar ratio stays at
        // most 1.
        return hp == null ? m : Math.max(m, hp);
    }

    /** Czy pod nickiem gracza wyświetla się wynik z tablicy. */
    static boolean wynikPodNickiem(LivingEntity e) {
        Objective o = cel(e.level().getScoreboard(), DisplaySlot.BELOW_NAME);
        return o != null && e instanceof Player;
    }

    /** Zdrowie gracza z wyniku pod nickiem, potem z listy graczy. */
    private static Float zWyniku(LivingEntity e) {
        if (!(e instanceof Player p)) return null;
        Scoreboard sb = e.level().getScoreboard();
        // The below-name slot is checked before the list slot; only scores from 0 to 2048 are
        // accepted.
        for (DisplaySlot slot : new DisplaySlot[]{DisplaySlot.BELOW_NAME, DisplaySlot.LIST}) {
            Objective o = cel(sb, slot);
            if (o == null || !toHp(o)) continue;
            ReadOnlyScoreInfo s = sb.getPlayerScoreInfo(p, o);
            if (s != null && s.value() >= 0 && s.value() <= 2048) return (float) s.value();
        }
        return null;
    }

    private static Objective cel(Scoreboard sb, DisplaySlot slot) {
        return sb.getDisplayObjective(slot);
    }

    /** Czy objective to zdrowie — serca albo znane słowa w nazwie. */
    static boolean toHp(Objective o) {
        if (o.getRenderType() == ObjectiveCriteria.RenderType.HEARTS) return true;
        // Name and display name are joined and lowercased with Locale.ROOT, then matched against
        // the listed markers.
        String n = (o.getName() + " " + o.getDisplayName().getString()).toLowerCase(Locale.ROOT);
        return n.contains("\u2764") || n.contains("\u2665")
                || n.contains("hp") || n.contains("health")
                || n.contains("zdrow") || n.contains("serc");
    }

    /** Zielony, żółty albo czerwony według odsetka zdrowia. */
    static int kolor(float proc) {
        // Thresholds are exclusive: exactly 0.6 gives the middle colour, exactly 0.3 the last.
        if (proc > 0.6f) return 0xFF5CE07A;
        if (proc > 0.3f) return 0xFFF2C94C;
        return 0xFFFF5A5A;
    }

    /** Zaokrągla do połówki: 11 albo 10.5. */
    static String liczba(float hp) {
        // Rounds to the nearest half: 10.74 gives 21.48, 21, then "10.5"; 10.8 gives 21.6, 22,
        // then "11".
        float z = Math.round(hp * 2f) / 2f;
        return z == Math.floor(z) ? String.valueOf((int) z) : String.format(Locale.ROOT, "%.1f", z);
    }

    static Component nick(LivingEntity e) {
        // Players are named by their game profile name, other entities by getName.
        return e instanceof Player p ? Component.literal(p.getGameProfile().name()) : e.getName();
    }

    /**
     * Same reset as the disabled branch of tick.
     */
    public static void wyczysc() {
        WALKA.clear();
        HURT.clear();
        celId = -1;
    }
}
