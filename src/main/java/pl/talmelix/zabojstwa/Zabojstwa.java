/*
 * Turns chat death messages into kill effects: a kill streak counter, a rising-pitch sound,
 * particles and markers at the victim's spot, a HUD hitmarker and a streak panel, plus a marker
 * where the local player died. Chat text flows through wiadomosc into zdarzenie, which splits into
 * zabilem or zginalem. Both update the shared static counters and lists that tick, rysujSwiat and
 * rysuj later read. Positions come from WIDZIANI, which tick refreshes every frame, because a chat
 * line carries no coordinates. Every time check goes through teraz(), so tests can freeze the
 * clock with testZabojstwo and testZegar.
 */
package pl.talmelix.zabojstwa;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.hud.HudUklad;
import pl.talmelix.moduly.Modul;
import pl.talmelix.ping.Pingi;
import pl.talmelix.ping.Rysuj;
import pl.talmelix.render.Bufory;

/**
 * Efekty zabojstw: rozpoznanie smierci z czatu, znaczniki w swiecie,
 * dzwiek, hitmarker i okienko serii na HUD.
 */
public final class Zabojstwa {
    private Zabojstwa() {}

    /**
     * Durations in milliseconds: a kill within OKNO_COMBO of the previous one extends the combo,
     * and a victim seen longer ago than WIDZIANY_MS gets no world marker.
     */
    private static final long OKNO_COMBO = 6000L;
    private static final long WIDZIANY_MS = 3000L;
    private static final long ZYCIE_MIEJSCA = 3000L;
    private static final long HITMARKER_MS = 420L;
    private static final long OKIENKO_MS = 3000L;
    /**
     * A death marker expires after ten minutes, even if the player never walks back to it.
     */
    private static final long SMIERC_MAX_MS = 600_000L;

    /** miejsce zabojstwa, przy ktorym rysowane sa efekty */
    private record Miejsce(String nick, Vec3 poz, float yaw, String serwer, String wymiar,
                           long kiedy, int combo) {}

    /** ostatnio widziana pozycja, czas i obrot kazdego gracza: {x, y, z, kiedy, yaw} */
    private static final Map<String, double[]> WIDZIANI = new HashMap<>();
    /**
     * Kill places, oldest first; zabilem caps the list at 8 and tick removes entries older than
     * ZYCIE_MIEJSCA.
     */
    private static final List<Miejsce> MIEJSCA = new ArrayList<>();
    private static final Random LOS = new Random();

    /**
     * combo counts kills inside the combo window, while seria counts every kill since the player's
     * own last death.
     */
    private static long ostatnieZabojstwo;
    private static int combo, seria;
    private static long hitmarkerOd;
    private static String ofiara = "";
    private static long okienkoOd;

    /**
     * Null when no own death marker is active; it is kept together with the server, dimension and
     * time in which it happened.
     */
    private static Vec3 mojaSmierc;
    private static String smiercSerwer = "", smiercWymiar = "";
    private static long smiercKiedy;

    private static final int ZLOTO = 0xFFF2C94C, CZERWONY = 0xFFFF5A5A;

    /**
     * A negative value means the real clock is in use; any value of zero or more freezes teraz()
     * at that value.
     */
    private static long zegarTestu = -1;

    /** realny czas albo zegar ustawiony w testach */
    public static long teraz() {
        return zegarTestu >= 0 ? zegarTestu : System.currentTimeMillis();
    }

    public static void testZegar(long ms) { zegarTestu = ms; }

    private static boolean wl() {
        return Modul.ZABOJSTWA.wlaczony();
    }

    /** rozpoznaje wiadomosc o smierci z czatu */
    public static void wiadomosc(String tekst, long teraz) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        Rozpoznawanie.Smierc s = Rozpoznawanie.rozpoznaj(Component.literal(tekst),
                Rozpoznawanie.zGry(mc));
        // No place is passed here, so zabilem must fall back on the victim's last seen position.
        if (s != null) zdarzenie(s, null, 0, teraz);
    }

    static void zdarzenie(Rozpoznawanie.Smierc s, Vec3 miejsce, float obrot, long teraz) {
        if (!wl()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        String ja = mc.player.getGameProfile().name();

        // The killer and victim names are compared case-insensitively with the own name; a death
        // where the player is both is treated only as an own death.
        if (s.zabojca() != null && s.zabojca().equalsIgnoreCase(ja)
                && !s.ofiara().equalsIgnoreCase(ja)) {
            zabilem(mc, s.ofiara(), miejsce, obrot, teraz);
        } else if (s.ofiara().equalsIgnoreCase(ja)) {
            zginalem(mc, teraz);
        }
    }

    private static void zabilem(Minecraft mc, String nick, Vec3 miejsce, float obrot, long teraz) {
        Konfig k = TalmelixClient.konfig;
        // The first kill with the real clock always starts at 1, because ostatnieZabojstwo begins
        // at 0. For example, kills at 0, 4000 and 11000 ms give combo 1, 2 and 1, since 7000 ms is
        // past the 6000 ms window.
        combo = teraz - ostatnieZabojstwo < OKNO_COMBO ? combo + 1 : 1;
        seria++;
        ostatnieZabojstwo = teraz;
        ofiara = nick;
        hitmarkerOd = teraz;
        okienkoOd = teraz;

        // miejsce podane wprost, a bez niego ostatnio widziana pozycja ofiary
        double[] w = WIDZIANI.get(nick.toLowerCase());
        // Without an explicit place and without a sighting from the last 3 s, no marker, burst or
        // beast/transformation effect is created; the counters, HUD and sound still fire.
        if (miejsce != null || (w != null && teraz - (long) w[3] < WIDZIANY_MS)) {
            Vec3 poz = miejsce != null ? miejsce : new Vec3(w[0], w[1], w[2]);
            float yaw = miejsce != null ? obrot : (float) w[4];
            MIEJSCA.add(new Miejsce(nick, poz, yaw, Pingi.serwer(mc), Pingi.wymiar(mc), teraz, combo));
            // Dropping index 0 removes the oldest kill, so at most 8 markers remain.
            if (MIEJSCA.size() > 8) MIEJSCA.remove(0);
            if (k.zabDusze && cialoWolne()) wybuch(mc, poz);

            Bestie.zabojstwo(mc, nick, poz, yaw, Pingi.serwer(mc), Pingi.wymiar(mc), teraz);
            Przemiany.zabojstwo(mc, nick, poz, yaw, Pingi.serwer(mc), Pingi.wymiar(mc), teraz);
        }
        dzwiek(k.zabDzwiek, combo, k.zabGlosnosc);
    }

    private static void zginalem(Minecraft mc, long teraz) {
        // The streak resets on every own death, even when the death marker option is off.
        combo = 0;
        seria = 0;
        if (!TalmelixClient.konfig.zabMojaSmierc) return;
        mojaSmierc = mc.player.position();
        smiercSerwer = Pingi.serwer(mc);
        smiercWymiar = Pingi.wymiar(mc);
        smiercKiedy = teraz;
    }

    /* ========= dzwiek: combo ciagnie wysokość w gore ========= */

    public static void dzwiek(String rodzaj, int combo, float glosnosc) {
        // Any other sound name maps to null, and the method then plays nothing.
        SoundEvent ev = switch (rodzaj) {
            case "DZWONEK" -> SoundEvents.NOTE_BLOCK_BELL.value();
            case "KRYSZTAL" -> SoundEvents.AMETHYST_BLOCK_CHIME;
            case "DING" -> SoundEvents.ARROW_HIT_PLAYER;
            default -> null;
        };
        if (ev == null || glosnosc <= 0) return;
        double baza = "DING".equals(rodzaj) ? 0.9 : 1.0;
        // Each combo step multiplies the pitch by 1.0595², about 1.12. Combo 3 gives 1.0595⁴ ≈
        // 1.26, or ≈ 1.13 with the DING base of 0.9. The cap of 2.0 is reached at combo 7 for the
        // other sounds and at combo 8 for DING.
        float wysokosc = (float) Math.min(2.0, baza * Math.pow(1.0595, Math.max(0, combo - 1) * 2));
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(ev, wysokosc, glosnosc));
    }

    /* ========= swiat: tick ========= */

    public static void tick(Minecraft mc) {
        if (!wl() || mc.level == null || mc.player == null) return;
        long teraz = teraz();

        // The local player is skipped because it can never be its own victim in zabilem. Names are
        // stored lowercase to match the lowercase lookup there. The body yaw is stored as a
        // double.
        for (AbstractClientPlayer p : mc.level.players()) {
            if (p == mc.player) continue;
            WIDZIANI.put(p.getGameProfile().name().toLowerCase(),
                    new double[]{p.getX(), p.getY(), p.getZ(), teraz, p.yBodyRot});
        }
        // Pruning only starts once more than 200 names are stored, and then it drops sightings
        // older than 10 s.
        if (WIDZIANI.size() > 200) WIDZIANI.values().removeIf(w -> teraz - (long) w[3] > 10_000);

        String serwer = Pingi.serwer(mc), wymiar = Pingi.wymiar(mc);

        Bestie.tick(mc, serwer, wymiar);
        Przemiany.tick(mc, serwer, wymiar);

        Iterator<Miejsce> it = MIEJSCA.iterator();
        while (it.hasNext()) {
            Miejsce m = it.next();
            long wiek = teraz - m.kiedy();
            // Expired places are removed here only; rysujSwiat does not filter by age, so it
            // relies on this tick to keep MIEJSCA short.
            if (wiek > ZYCIE_MIEJSCA) { it.remove(); continue; }
            if (!m.serwer().equals(serwer) || !m.wymiar().equals(wymiar)) continue;
            Vec3 p = m.poz();

            // Two end-rod particles per tick for the first 900 ms form a column up to 3 blocks
            // tall with a spread of ±0.9.
            if (TalmelixClient.konfig.zabSlup && wiek < 900)
                for (int i = 0; i < 2; i++)
                    mc.level.addAlwaysVisibleParticle(ParticleTypes.END_ROD, true,
                            p.x + rozrzut(0.9), p.y + LOS.nextDouble() * 3.0, p.z + rozrzut(0.9),
                            rozrzut(0.02), 0.25 + LOS.nextDouble() * 0.2, rozrzut(0.02));

            // The soul particle appears on roughly every other tick and starts higher as the place
            // ages, from 0.5 to 3.0 blocks over 1600 ms.
            if (TalmelixClient.konfig.zabDusze && cialoWolne() && wiek < 1600 && LOS.nextBoolean()) {
                mc.level.addAlwaysVisibleParticle(ParticleTypes.SOUL, true,
                        p.x + rozrzut(0.5), p.y + 0.5 + (wiek / 1600.0) * 2.5, p.z + rozrzut(0.5),
                        rozrzut(0.02), 0.05 + LOS.nextDouble() * 0.04, rozrzut(0.02));
            }
        }

        if (mojaSmierc != null) {
            boolean tu = serwer.equals(smiercSerwer) && wymiar.equals(smiercWymiar);
            // The death marker is cleared after ten minutes, or once the living player is back
            // within 3 blocks in the same server and dimension.
            if (teraz - smiercKiedy > SMIERC_MAX_MS
                    || (tu && mc.player.isAlive() && mc.player.position().distanceTo(mojaSmierc) < 3))
                mojaSmierc = null;
        }
    }

    private static double rozrzut(double r) {
        // Returns a uniform value in the range from -r to r.
        return (LOS.nextDouble() - 0.5) * 2 * r;
    }

    private static void wybuch(Minecraft mc, Vec3 p) {
        for (int i = 0; i < 10; i++)
            mc.level.addAlwaysVisibleParticle(ParticleTypes.SOUL_FIRE_FLAME, true,
                    p.x, p.y + 1, p.z, rozrzut(0.1), 0.03 + LOS.nextDouble() * 0.08, rozrzut(0.1));
    }

    /* ========= rysowanie — swiat ========= */

    public static int kolor(String nazwa) {
        // Returns a plain RGB value without an alpha byte, unlike ZLOTO and CZERWONY; any unknown
        // name falls back to the last colour.
        return switch (nazwa) {
            case "KREW" -> 0xFF3048;
            case "LAZUR" -> 0x52B8FF;
            case "ZLOTO" -> 0xFFC24A;
            default -> 0xD7A2FF;
        };
    }

    /** efekty zabojstw w biezacym serwerze i wymiarze */
    static void rysujSwiat(PoseStack ps, Bufory bufory, Vec3 kamera, Quaternionf orientacja) {
        Minecraft mc = Minecraft.getInstance();
        if (!wl() || mc.player == null || mc.level == null || ps == null || bufory == null) return;
        Konfig k = TalmelixClient.konfig;
        long teraz = teraz();
        String serwer = Pingi.serwer(mc), wymiar = Pingi.wymiar(mc);
        int kolor = kolor(k.zabKolor);
        // Evaluated once per frame, so every marker in this frame agrees on whether the soul
        // effect is drawn.
        boolean dusza = k.zabDusze && cialoWolne();

        Bestie.rysuj(ps, bufory, kamera, orientacja, serwer, wymiar);

        for (Miejsce m : MIEJSCA) {
            if (!m.serwer().equals(serwer) || !m.wymiar().equals(wymiar)) continue;
            long wiek = teraz - m.kiedy();
            if (k.zabFala) EfektySwiat.fala(ps, bufory, kamera, m.poz(), wiek, kolor);
            if (k.zabSlup) EfektySwiat.slup(ps, bufory, kamera, m.poz(), wiek, kolor, m.combo());
            if (dusza) EfektySwiat.dusza(ps, bufory, kamera, m.poz(), m.yaw(), m.nick(), wiek, kolor);
            if (k.zabZnacznik)
                EfektySwiat.napis(ps, bufory, kamera, orientacja, m.poz(), tytul(m.combo()).toUpperCase(), m.nick(), wiek, kolor);
        }

        // The own death marker is drawn only in the server and dimension where the death happened.
        if (mojaSmierc != null && serwer.equals(smiercSerwer) && wymiar.equals(smiercWymiar))
            EfektySwiat.tuZginales(ps, bufory, kamera, orientacja, mojaSmierc, Jezyk.t("zab.tu_zginales"), teraz);
    }

    /** rysuje przemiany w biezacym serwerze i wymiarze */
    static void rysujPrzemiany(PoseStack ps, Bufory bufory, Vec3 kamera, Quaternionf orientacja) {
        Minecraft mc = Minecraft.getInstance();
        if (!wl() || mc.player == null || mc.level == null || ps == null || bufory == null) return;
        Przemiany.rysuj(ps, bufory, kamera, orientacja, Pingi.serwer(mc), Pingi.wymiar(mc));
    }

    /** true, gdy nie wybrano ani bestii, ani przemiany */
    static boolean cialoWolne() {
        return Bestie.wariant() == null && Przemiany.wybrana() == null;
    }

    public static void wyczysc() {
        MIEJSCA.clear();
        mojaSmierc = null;
        Bestie.wyczysc();
        Przemiany.wyczysc();
    }

    private static String tytul(int c) {
        // Combo 1 or lower gives the plain kill title, and anything from 5 upward gives the top
        // title.
        return Jezyk.t(c >= 5 ? "zab.masakra" : c == 4 ? "zab.poczworne"
                : c == 3 ? "zab.potrojne" : c == 2 ? "zab.podwojne" : "zab.zabojstwo");
    }

    /* ========= rysowanie — HUD: hitmarker + okienko ========= */

    public static void rysuj(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!wl() || mc.player == null || mc.level == null || mc.gui.hud.isHidden()) return;
        Konfig k = TalmelixClient.konfig;
        long teraz = teraz();
        float ekranW = g.guiWidth() / Rysuj.SKALA;
        float ekranH = g.guiHeight() / Rysuj.SKALA;
        Font font = mc.font;

        Rysuj.start(g);
        // t runs from 0 to 1 over 420 ms and is passed to the hitmarker as its animation progress.
        if (k.zabHitmarker && teraz - hitmarkerOd < HITMARKER_MS)
            hitmarker(g, (teraz - hitmarkerOd) / (float) HITMARKER_MS, combo, ekranW, ekranH);
        if (k.zabSeria) okienko(g, font, teraz, ekranW, ekranH);
        Rysuj.koniec(g);
    }

    private static void hitmarker(GuiGraphicsExtractor g, float t, int combo, float w, float h) {
        float pop = 1.35f - 0.35f * Rysuj.easeOut(t * 2); // pop-in
        // The marker stays fully opaque for the first half and then fades linearly; at t = 0.75,
        // or 315 ms, alpha is 0.5.
        float a = t < 0.5f ? 1f : 1f - (t - 0.5f) * 2;    // zanik
        int kolor = combo >= 2 ? CZERWONY : 0xFFFFFFFF;
        krzyzyk(g, w / 2, h / 2, Math.round(7 * pop), Math.round(15 * pop), 2, Rysuj.alfa(kolor, a));
    }

    /** ukosny krzyzyk z kwadratow, od promienia r1 do r2 w kazdym z czterech rogow */
    private static void krzyzyk(GuiGraphicsExtractor g, float cx, float cy, int r1, int r2, int grubosc, int kolor) {
        // srodek wyrownany do parzystego piksela
        int x0 = Math.round(cx / 2) * 2, y0 = Math.round(cy / 2) * 2;
        // With r1 = 7, r2 = 15 and thickness 2, d takes the values 7, 9, 11, 13 and 15, so each
        // diagonal arm has five squares. The four fill calls mirror the same square into each
        // quadrant.
        for (int d = r1; d <= r2; d += grubosc) {
            g.fill(x0 + d, y0 + d, x0 + d + grubosc, y0 + d + grubosc, kolor);
            g.fill(x0 - d - grubosc, y0 + d, x0 - d, y0 + d + grubosc, kolor);
            g.fill(x0 + d, y0 - d - grubosc, x0 + d + grubosc, y0 - d, kolor);
            g.fill(x0 - d - grubosc, y0 - d - grubosc, x0 - d, y0 - d, kolor);
        }
    }

    private static void okienko(GuiGraphicsExtractor g, Font font, long teraz, float ekranW, float ekranH) {
        boolean edycja = HudUklad.edycja();
        long wiek = teraz - okienkoOd;
        // okienkoOd == 0 means no kill has happened yet. In HUD edit mode the panel stays visible
        // so it can be positioned.
        if (!edycja && (okienkoOd == 0 || wiek > OKIENKO_MS)) return;
        // Once the last kill is older than 3 s in edit mode, fixed sample values are shown
        // instead: combo 2, streak 5 and a sample nick.
        int c = edycja && wiek > OKIENKO_MS ? 2 : combo;
        int s = edycja && wiek > OKIENKO_MS ? 5 : seria;
        String nick = edycja && wiek > OKIENKO_MS ? "Wrog_123" : ofiara;

        String tytul = tytul(c);
        Component ct = Component.literal(tytul.toUpperCase()).withStyle(ChatFormatting.BOLD);
        Component cn = Component.literal(nick);
        // The streak badge appears only from the second kill onward; an empty string makes sw zero
        // and hides it.
        String ser = s >= 2 ? Jezyk.t("zab.seria", s) : "";
        Component cs = Component.literal(ser).withStyle(ChatFormatting.BOLD);

        float tw = Math.max(Rysuj.szerokosc(font, ct, 1f), Rysuj.szerokosc(font, cn, 1f));
        float sw = ser.isEmpty() ? 0 : Rysuj.szerokosc(font, cs, 1f) + 24;
        // Width is padding plus the wider of the title and nick lines, plus the badge with its
        // gap. For example, tw = 60 with no badge gives 22 + 60 + 18 = 100.
        float pw = 22 + tw + (sw > 0 ? 18 + sw : 0) + 18, ph = 58;

        float[] xy = HudUklad.miejsce(HudUklad.Element.SERIA, pw, ph, (ekranW - pw) / 2f, ekranH * 0.7f, ekranW, ekranH);

        // zoom na wejsciu, zanik na koncu
        float wejscie = edycja ? 1 : Rysuj.easeOut(wiek / 200f);
        // Fade-out starts 400 ms before the end; at an age of 2800 ms alpha is (3000 − 2800) / 400
        // = 0.5, multiplied by the entry progress.
        float a = edycja ? 1 : wejscie * Math.min(1, (OKIENKO_MS - wiek) / 400f);
        // The panel starts 12% larger and shrinks to normal size as the entry eases in.
        float pop = 1 + 0.12f * (1 - wejscie);
        int akcent = c >= 2 ? CZERWONY : ZLOTO;

        g.pose().pushMatrix();
        // Translating to the centre, scaling and translating back makes the zoom grow around the
        // panel's centre instead of its corner.
        g.pose().translate(xy[0] + pw / 2, xy[1] + ph / 2);
        g.pose().scale(pop);
        g.pose().translate(-pw / 2, -ph / 2);

        Rysuj.sprite(g, "panel", 0, 0, pw, ph, Rysuj.alfa(0xE61C2029, a));
        Rysuj.sprite(g, "panel_obrys", 0, 0, pw, ph, Rysuj.alfa(0x40FFFFFF, a));
        // Vertical accent stripe on the left edge, inset 10 px from the top and bottom.
        g.fill(0, 10, 4, Math.round(ph) - 10, Rysuj.alfa(akcent, a));

        Rysuj.tekstL(g, font, ct, 18, 9, 1f, Rysuj.alfa(akcent, a));
        Rysuj.tekstL(g, font, cn, 18, 31, 1f, Rysuj.alfa(0xFFE8ECF1, a));

        if (sw > 0) {
            // The badge is aligned to the right padding of the panel.
            float sx = pw - 18 - sw;
            Rysuj.sprite(g, "maly", sx, 14, sw, 30, Rysuj.alfa(0x33F2C94C, a));
            Rysuj.tekstL(g, font, cs, sx + 12, 20, 1f, Rysuj.alfa(ZLOTO, a));
        }
        g.pose().popMatrix();
    }

    /* ========= diagnostyka i komendy testowe ========= */

    /** symuluje zabojstwo gracza nick w punkcie poz przez wiadomosc na czacie */
    public static void testZabojstwo(String nick, Vec3 poz) {
        Minecraft mc = Minecraft.getInstance();
        // The fake sighting is stamped with the current time so that zabilem, called through
        // wiadomosc, finds it inside the 3 s window. Its yaw is the player's own yaw plus 180.
        WIDZIANI.put(nick.toLowerCase(),
                new double[]{poz.x, poz.y, poz.z, teraz(), mc.player.getYRot() + 180});
        // The message must name the local player as the killer, so that zdarzenie counts it as the
        // player's own kill.
        wiadomosc(nick + " was shot by " + mc.player.getGameProfile().name() + " using Karabiner 98k", teraz());
    }

    /** [miejsca, combo, seria, czyMaMojaSmierc] */
    public static int[] stan() {
        // The order is: place count, combo, streak, and 1 or 0 for an active death marker.
        return new int[]{MIEJSCA.size(), combo, seria, mojaSmierc == null ? 0 : 1};
    }
}
