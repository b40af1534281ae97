/*
 * Picks an animation state for animated cosmetics from the player's movement and turns it into
 * bone matrices for the current frame. Input is packed into `Wejscie` by one of the `z` overloads.
 * `klatka` then fetches or creates the `Stan` for a drawing key and rebuilds its `Odtwarzacz` when
 * the entry or model changes. It measures the frame time and lets `ruch` fire attack/hurt events,
 * choose the state and handle emotes, then asks the model for matrices. `STANY_MODELI` is a plain
 * static `HashMap` shared by all callers, and `sprzatnij` evicts keys not drawn recently;
 * `stanTestowy` overrides the computed state for every key.
 */
package pl.talmelix.kosmetyki;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;

import pl.talmelix.animacje.Animacja;
import pl.talmelix.animacje.ModelBb;
import pl.talmelix.animacje.Odtwarzacz;

/** Dobór stanu animacji i klatki dla animowanych kosmetyków. */
public final class Animowane {
    /** Stany odtwarzacza. */
    public static final List<String> STANY = List.of(
            "idle", "walk", "run", "sneak", "jump", "fall", "swim", "ride", "attack", "hurt");

    /** Zastępstwa brakujących animacji stanów. */
    private static final Map<String, List<String>> ZAMIENNIKI = Map.of(
            "run", List.of("walk"),
            "sneak", List.of("walk", "idle"),
            "jump", List.of("fall", "idle"),
            "fall", List.of("jump", "idle"),
            "swim", List.of("walk", "idle"),
            "ride", List.of("idle"),
            "walk", List.of("idle"));

    /** Wymuszony stan (null = wyliczany z ruchu gracza). */
    public static volatile String stanTestowy;

    private Animowane() {}

    /**
     * Dane wejściowe animacji jednego rysowania.
     * @param id id rysowanego bytu, ujemny gdy brak (spoczynek)
     * @param zamach postęp ostatniego ciosu (0 = brak), do wykrycia rozpoczęcia
     * @param czerwony nakładka obrażeń jest aktywna
     * @param smierc czas śmierci bytu
     * @param jedzie byt jest pasażerem
     * @param plywa byt pływa lub szybuje
     */
    public record Wejscie(int id, String nick, float zamach, boolean czerwony,
                          float smierc, boolean jedzie, boolean plywa, boolean wWodzie, boolean kuca, float predkosc) {
        /**
         * A negative id makes `ruch` find no player, so the player counts as grounded and every
         * flag is false, which always ends in the "idle" state.
         */
        static final Wejscie SPOCZYNEK = new Wejscie(Integer.MIN_VALUE, null, 0F, false, 0F, false, false, false, false, 0F);
    }

    /** Wejście ze stanu renderu gracza. */
    public static Wejscie z(AvatarRenderState s) {
        Minecraft mc = Minecraft.getInstance();
        String nick = null;
        // The nick is resolved only when the id points at a `Player` in the current level;
        // otherwise it stays null and no emote is considered.
        if (s.id >= 0 && mc.level != null && mc.level.getEntity(s.id) instanceof Player p) nick = p.getGameProfile().name();
        return new Wejscie(s.id, nick, s.attackTime, s.hasRedOverlay, s.deathTime, s.isPassenger,
                s.isVisuallySwimming || s.isFallFlying, s.isInWater, s.isCrouching, s.walkAnimationSpeed);
    }

    /** Wejście wprost z gracza. */
    public static Wejscie z(Player p, float czesc) {
        // Attack progress is sampled at the partial tick, and a positive `hurtTime` stands in for
        // the red damage overlay.
        return new Wejscie(p.getId(), p.getGameProfile().name(), p.getAttackAnim(czesc), p.hurtTime > 0, p.deathTime,
                p.isPassenger(), p.isVisuallySwimming() || p.isFallFlying(), p.isInWater(), p.isCrouching(),
                p.walkAnimation.speed(czesc));
    }

    /** Stan jednego klucza rysowania między klatkami renderu. */
    private static final class Stan {
        Odtwarzacz odtwarzacz;
        String model;         // wpis, model i animacje, do wykrycia zmiany
        /**
         * Set when the state is created, so the first frame of a new key gets a near-zero time
         * step.
         */
        long ostatnio = System.nanoTime();
        /**
         * Time of the last draw; `sprzatnij` compares it against the current time to drop idle
         * keys.
         */
        long widziany;
        float atak;           // poprzednia wartość zamachu (do wykrycia nowego ciosu)
        float wPowietrzu;     // narastający czas w powietrzu
        boolean czerwony;     // poprzednia nakładka obrażeń
        Matrix4f[] macierze;  // bufor macierzy używany ponownie między klatkami
    }

    /** Stany wg klucza rysowania. */
    private static final Map<String, Stan> STANY_MODELI = new HashMap<>();

    /** Macierze kości modelu Blockbencha w bieżącej klatce animacji. */
    public static Matrix4f[] klatka(String klucz, Katalog.Wpis w, ModelBb m, Wejscie we, float[] dodatek) {
        Stan st = STANY_MODELI.computeIfAbsent(klucz, k -> new Stan());
        // Any change in the entry id, model or animation mapping changes this string and forces a
        // new player.
        String model = w.id() + "|" + w.model() + "|" + w.animacje();
        // The player is also rebuilt when the same key gets a different `ModelBb` instance
        // (reference comparison), so a reloaded model never runs with the old skeleton.
        if (st.odtwarzacz == null || !model.equals(st.model) || st.odtwarzacz.model() != m) {
            st.odtwarzacz = new Odtwarzacz(m, animacje(w, m));
            st.model = model;
            // A null buffer makes `m.macierze` allocate a fresh array sized for the new skeleton.
            st.macierze = null; // inny szkielet — przebuduj bufor
        }
        long teraz = System.nanoTime();
        // Seconds since the last draw, capped at 0.1 s: 16 ms gives 0.016, but a key not drawn for
        // 3 s advances by only 0.1.
        float dt = Math.min(0.1f, (teraz - st.ostatnio) / 1e9f);
        st.ostatnio = teraz;
        st.widziany = teraz;

        ruch(st, m, we, dt);
        // The previous buffer is passed back in so it can be reused instead of allocating every
        // frame.
        st.macierze = m.macierze(st.odtwarzacz.poza(), dodatek, st.macierze);
        // Runs after this key's timestamps are updated, so the key being drawn is never evicted.
        sprzatnij(teraz);
        return st.macierze;
    }

    private static void ruch(Stan st, ModelBb m, Wejscie we, float dt) {
        Odtwarzacz o = st.odtwarzacz;
        Minecraft mc = Minecraft.getInstance();
        // Null when the id is negative, there is no level, or the entity is not a player;
        // everything below then treats the player as grounded.
        Player p = we.id() >= 0 && mc.level != null && mc.level.getEntity(we.id()) instanceof Player g ? g : null;

        // Zdarzenia wyzwalane na początku ciosu lub obrażeń.
        boolean zamach = we.zamach() > 0 && (st.atak == 0 || we.zamach() < st.atak);
        // A new swing is detected when progress rises from 0 or drops below the previous value,
        // e.g. previous 0.8 and now 0.1 means the swing restarted.
        if (zamach) o.wyzwol("attack");
        st.atak = we.zamach();
        // Fires only on the rising edge of the damage overlay, and not while the death timer runs.
        if (we.czerwony() && !st.czerwony && we.smierc() <= 0) o.wyzwol("hurt");
        st.czerwony = we.czerwony();

        // With no known player the entity counts as grounded, so airborne time stays 0 and
        // "jump"/"fall" are never chosen.
        boolean naZiemi = p == null || p.onGround() || p.onClimbable() || p.isPassenger();
        // Airborne time accumulates frame by frame and resets on any grounded frame, so short hops
        // under 0.12 s do not switch state.
        st.wPowietrzu = naZiemi ? 0 : st.wPowietrzu + dt;

        float predkosc = we.predkosc();
        String stan;
        // Priority order: test override, riding, swimming (or in water while airborne), airborne
        // over 0.12 s (jump when rising, fall otherwise), sneaking, moving over 0.12 (run when
        // sprinting), else idle.
        if (stanTestowy != null) stan = stanTestowy;
        else if (we.jedzie()) stan = "ride";
        else if (we.plywa() || (we.wWodzie() && !naZiemi)) stan = "swim";
        else if (st.wPowietrzu > 0.12f && p != null) stan = p.getDeltaMovement().y > 0 ? "jump" : "fall";
        else if (we.kuca()) stan = "sneak";
        else if (predkosc > 0.12f) stan = p != null && p.isSprinting() ? "run" : "walk";
        else stan = "idle";

        // Emotka gra tylko w spoczynku; ruch, cios lub koniec jednorazowej animacji ją przerywa.
        String emotka = we.nick() == null ? null : Emotki.aktywna(we.nick());
        // If the model lacks the emote's animation, the emote stays registered but the state is
        // not replaced.
        if (emotka != null) {
            Animacja a = m.animacja(emotka);
            boolean przerwana = !"idle".equals(stan) || zamach;
            // A one-shot emote is ended 0.1 s after its length has elapsed, so its last frame is
            // still shown briefly.
            boolean koniec = a != null && a.petla == Animacja.Petla.ONCE
                    && Emotki.czas(we.nick()) > a.dlugosc + 0.1f;
            if (przerwana || koniec) Emotki.przerwij(we.nick());
            else if (a != null) {
                // The emote is registered in the player under a prefixed name, so it cannot
                // collide with the movement states.
                stan = "emotka:" + a.nazwa;
                o.dodaj(stan, a);
            }
        }

        // Tempo animacji ruchu zależne od prędkości gracza.
        float tempo = switch (stan) {
            // Tempo is speed / 0.75 clamped to 0.6–1.6: speed 0.9 gives 1.2, while speed 0.3 gives
            // 0.4 and is raised to 0.6.
            case "walk", "run", "sneak" -> Math.max(0.6f, Math.min(1.6f, predkosc / 0.75f));
            default -> 1f;
        };
        o.krok(dt, stan, tempo);
    }

    /** Mapa stanów → animacje modelu: deklaracja we wpisie, a bez niej auto-wykrycie po nazwie. */
    public static Map<String, Animacja> animacje(Katalog.Wpis w, ModelBb m) {
        Map<String, Animacja> a = new HashMap<>();
        for (String st : STANY) {
            // A declared name is looked up first; an explicit declaration that names a missing
            // animation disables guessing for that state.
            Animacja x = m.animacja(w.animacje().get(st));
            if (x == null && !w.animacje().containsKey(st)) x = zgadnij(m, st);
            if (x != null) a.put(st, x);
        }
        // Braki dziedziczą po zastępstwach (np. run → walk).
        for (String st : STANY) {
            // Missing states copy the first available substitute, filled in `STANY` order. With
            // only "idle" present, "walk" becomes idle and "run" then inherits that through
            // "walk". "jump" checks "fall" before "fall" itself is filled. "attack" and "hurt"
            // have no substitutes.
            if (a.containsKey(st) || !ZAMIENNIKI.containsKey(st)) continue;
            for (String z : ZAMIENNIKI.get(st)) if (a.containsKey(z)) { a.put(st, a.get(z)); break; }
        }
        return a;
    }

    /** Auto-wykrycie: najkrótsza animacja zawierająca pierwsze pasujące słowo stanu. */
    static Animacja zgadnij(ModelBb m, String stan) {
        // Keywords are listed in priority order; a later word is tried only when no animation name
        // contains an earlier one.
        String[] slowa = switch (stan) {
            case "idle" -> new String[]{"idle", "stand", "breath"};
            case "walk" -> new String[]{"walk", "move"};
            case "run" -> new String[]{"run", "sprint"};
            case "sneak" -> new String[]{"sneak", "crouch"};
            case "jump" -> new String[]{"jump"};
            case "fall" -> new String[]{"fall", "air"};
            case "swim" -> new String[]{"swim"};
            case "ride" -> new String[]{"ride", "sit", "mount"};
            case "attack" -> new String[]{"attack", "swing", "slash", "hit", "punch", "spell", "cast", "strike"};
            case "hurt" -> new String[]{"hurt", "damage", "pain"};
            default -> new String[0];
        };
        for (String s : slowa) {
            Animacja najlepsza = null;
            for (Animacja a : m.animacje) {
                String n = a.nazwa.toLowerCase(Locale.ROOT);
                // Among names containing the word, the shortest wins; with equal lengths the first
                // in the model's list stays, since the comparison is strict.
                if (n.contains(s) && (najlepsza == null || n.length() < najlepsza.nazwa.length())) {
                    najlepsza = a;
                }
            }
            if (najlepsza != null) return najlepsza;
        }
        return null;
    }

    private static void sprzatnij(long teraz) {
        // Cleanup runs only once the map holds at least 32 keys, and then removes keys not drawn
        // for over 10 seconds.
        if (STANY_MODELI.size() < 32) return;
        var it = STANY_MODELI.values().iterator();
        while (it.hasNext()) if (teraz - it.next().widziany > 10_000_000_000L) it.remove();
    }
}
