/*
 * Animates a string of lights that winds up around a victim, blinks, goes out from the top and
 * slides to the ground, all driven by the elapsed milliseconds `ms`. `start` stores a random
 * spiral phase in `p.stan`, and `rysuj` reads it back every frame. `tick` fires each sound through
 * its own `p.raz` slot once its time is reached. `rysuj` draws the body, then the bulbs, the cord
 * and the glows, using `punkt` for positions, `koniec` for how far the cord has wound and
 * `jasnosc` for each bulb's brightness. All of these run on the same timing constants.
 */
package pl.talmelix.zabojstwa;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import pl.talmelix.render.Bufory;

/**
 * Efekt zabójstwa: sznur lampek owija się spiralą wokół ofiary, lampki mrugają
 * falą, potem naprzemiennie, gasną od góry i sznur osuwa się na ziemię.
 */
final class Lampki {
    private Lampki() {}

    /** Liczba żarówek na sznurze. */
    private static final int LAMPKI = 44;
    /** Liczba odcinków, z których rysowany jest sznur. */
    private static final int ODCINKI = LAMPKI * 5;
    /** Promień spirali po zaciśnięciu. */
    private static final float R = 0.62f;
    /** Wysokość początku spirali. */
    private static final float DOL = 0.05f;
    /** Wysokość końca spirali. */
    private static final float GORA = 2.05f;
    /** Liczba zwojów spirali. */
    private static final float ZWOJE = 5.2f;
    /**
     * RGB colour shared by the cord and by the sockets above the bulbs.
     */
    private static final int KABEL = 0x14361E;
    /**
     * Winding window: the cord reaches fraction v at OWIJA_OD + v·1330 ms, so v = 0.5 is reached
     * at 785 ms.
     */
    private static final long OWIJA_OD = 120;
    private static final long OWIJA_DO = 1450;
    /** Początek mrugania falą. */
    private static final long MRUGA_OD = 1500;
    /**
     * Equals 2500 ms, so the wave runs from 1500 to 2500 ms and the alternating blink from 2500 to
     * 3300 ms.
     */
    private static final long NAPRZEMIAN = OWIJA_DO + 1050;
    /**
     * Bulbs go out from the top, with v = 1 at 3300 ms and v = 0 at 4000 ms.
     */
    private static final long GASNA_OD = 3300;
    private static final long GASNA_DO = 4000;
    /**
     * Starts at 3850 ms, before the lowest bulb goes out at 4000 ms, so the fall overlaps the last
     * flashes.
     */
    private static final long OSUWA_OD = 3850;
    private static final long OSUWA_DO = 4400;
    static final long ZYCIE = 4600;

    static void start(Minecraft mc, Przemiany.Pojawienie p) {
        // `stan` is reused as a float angle in [0, 2π) and read back as `faza` in `rysuj`.
        p.stan = (float) (p.los.nextFloat() * Math.PI * 2.0); // losowa faza obrotu spirali
    }

    static void tick(Minecraft mc, Przemiany.Pojawienie p, long ms) {
        Vec3 g = p.poz.add(0.0, 1.0, 0.0);
        // Slots 0–10 each guard a single sound, and the loop below takes slots 3–6.
        if (p.raz(0, ms >= OWIJA_OD)) {
            Przemiany.graj(mc, SoundEvents.CHAIN_PLACE, p.poz, 1.0f, 1.2f);
        }
        if (p.raz(1, ms >= OWIJA_OD + 500)) {
            Przemiany.graj(mc, SoundEvents.CHAIN_STEP, g, 1.0f, 1.3f);
        }
        if (p.raz(2, ms >= OWIJA_DO)) {
            Przemiany.graj(mc, SoundEvents.NOTE_BLOCK_PLING.value(), g, 0.7f, 1.5f);
        }
        for (int k = 0; k < 4; k++) {
            // The chimes sound at 2500, 2720, 2940 and 3160 ms with alternating pitch, matching
            // the 220 ms alternation step in `jasnosc`.
            if (p.raz(3 + k, ms >= NAPRZEMIAN + k * 220L)) {
                Przemiany.graj(mc, SoundEvents.NOTE_BLOCK_CHIME.value(), g, 0.45f, k % 2 == 0 ? 1.4f : 1.7f);
            }
        }
        if (p.raz(8, ms >= GASNA_OD)) {
            Przemiany.graj(mc, SoundEvents.CANDLE_EXTINGUISH, p.poz.add(0.0, 2.0, 0.0), 1.0f, 1.2f);
        }
        // Fires at 3950 ms, near the ground, just before the lowest bulb goes out at 4000 ms.
        if (p.raz(9, ms >= GASNA_DO - 50)) {
            Przemiany.graj(mc, SoundEvents.CANDLE_EXTINGUISH, p.poz, 1.0f, 0.8f);
        }
        if (p.raz(10, ms >= OSUWA_OD)) {
            Przemiany.graj(mc, SoundEvents.CHAIN_FALL, p.poz, 1.0f, 1.1f);
        }
    }

    /** Punkt sznura w ułamku v jego długości: spirala od dołu (v=0) do góry (v=1). */
    private static Vector3f punkt(float faza, float v, long ms) {
        // The angle is the phase plus 5.2 full turns over the cord's length, plus a slow spin of
        // 0.35 rad per second of `ms`. The spin is blended in by `gladko` between 1450 and 2050 ms
        // so that it does not jump in.
        float kat = faza + (float) (Math.PI * 2.0 * ZWOJE * v) + 0.35f * (ms / 1000.0f) * Przemiany.gladko(ms, OWIJA_DO, OWIJA_DO + 600);
        // zwój zaciska się chwilę po tym, jak sznur do niego dotrze
        long kiedy = OWIJA_OD + (long) (v * (OWIJA_DO - OWIJA_OD));
        // A turn that the cord reaches at `kiedy` eases from loose to tight over 260 ms. For v =
        // 0.5 it is tight by 1045 ms.
        float zaciska = EfektySwiat.easeOut(Bestie.cz(ms, kiedy, kiedy + 260));
        // The radius shrinks from 1.17 to 0.62 as `zaciska` goes from 0 to 1.
        float r = R + 0.55f * (1.0f - zaciska);
        float y = DOL + (GORA - DOL) * v;
        // na końcu sznur osuwa się w dół i rozchodzi na boki
        float osuwa = EfektySwiat.easeIn(Bestie.cz(ms, OSUWA_OD, OSUWA_DO));
        // At the end of the fall, height drops to 8% (the top goes from 2.05 to about 0.16) and
        // the radius widens by 1.6×.
        y *= 1.0f - 0.92f * osuwa;
        r *= 1.0f + 0.6f * osuwa;
        return new Vector3f((float) Math.cos(kat) * r, y, (float) Math.sin(kat) * r);
    }

    /** Jaka część sznura jest już owinięta. */
    private static float koniec(long ms) {
        float u = Bestie.cz(ms, OWIJA_OD, OWIJA_DO);
        // Smoothstep 3u² − 2u³ eases the cord front. u = 0.25 gives 0.156, and u = 0.5 gives 0.5.
        return u * u * (3.0f - 2.0f * u);
    }

    /** Jasność k-tej żarówki — zapalenie, fala, naprzemian, wygaśnięcie. [0..1.2] */
    private static float jasnosc(int k, float v, long ms) {
        // Uses the same arrival time as the tightening in `punkt`, so a bulb lights as its turn
        // closes.
        long dojezd = OWIJA_OD + (long) (v * (OWIJA_DO - OWIJA_OD));
        if (ms < dojezd) {
            return 0.0f;
        }
        // Brightness ramps from 0 to 1 over the 80 ms after arrival.
        float on = Bestie.cz(ms, dojezd, dojezd + 80); // zapala się, gdy sznur do niej dotrze

        float t = ms / 1000.0f;
        if (ms >= MRUGA_OD && ms < NAPRZEMIAN) {
            // fala światła biegnie po sznurze
            float fala = (float) Math.sin(Math.PI * 2.0 * (v * 3.5f - t * 1.6f));
            // The wave has 3.5 crests along the cord, moving at 1.6 per second. `miga` spans
            // 0.3..1.0, so with +0.2 the factor is 0.5..1.2, which is where the 1.2 ceiling comes
            // from.
            float miga = 0.3f + 0.7f * Math.max(0.0f, fala) * Math.max(0.0f, fala);
            on *= miga + 0.2f;
        } else if (ms >= NAPRZEMIAN && ms < NAPRZEMIAN + 800) {
            // naprzemiennie: raz świecą parzyste, raz nieparzyste
            boolean swieci = ((ms - NAPRZEMIAN) / 220) % 2 == 0;
            on *= (k % 2 == 0) == swieci ? 1.0f : 0.18f;
        }

        // gasną od góry do dołu, każda z krótkim ostatnim błyskiem
        float odGory = 1.0f - v;
        // The top bulb (v ≈ 0.99) goes out at about 3307 ms, and the bottom bulb (v ≈ 0.01) at
        // about 3992 ms.
        long gasnie = GASNA_OD + (long) (odGory * 700.0f);
        if (ms >= gasnie - 120) {
            // From 120 ms before `gasnie` the bulb is dimmed by a `garb` term, and from `gasnie`
            // onward it is zero apart from the flash added below.
            on *= ms < gasnie ? 1.0f - 0.8f * Przemiany.garb(ms, gasnie - 70, 25) : 0.0f;
            on += 0.9f * Przemiany.garb(ms, gasnie - 10, 18); // ostatnie błyśnięcie
        }
        return Math.min(1.2f, on);
    }

    static void rysuj(PoseStack ps, Bufory bufory, Vec3 kamera, Vector3f prawo, Vector3f gora, Vector3f przod,
            Przemiany.Pojawienie p, long ms) {
        Minecraft mc = Minecraft.getInstance();
        float faza = (float) p.stan;
        Matrix4f baza = ps.last().pose();
        // Used below as a floor for the bulbs' light value and as the light value for the sockets.
        float jas = Swieta.jasnosc(p.poz.add(0.0, 1.0, 0.0));
        float noc = Przemiany.noc(mc);

        // ciało ofiary, dopóki nie zniknie
        if (ms < 2900) {
            cialo(mc, ps, bufory, kamera, p, ms);
        }

        // `m` places the bulb boxes in coordinates local to the victim. The cord and glows use
        // `baza` with the camera-relative offset `o` added by hand.
        Matrix4f m = Swieta.w(baza, p.poz, kamera);
        Vector3f o = new Vector3f((float) (p.poz.x - kamera.x), (float) (p.poz.y - kamera.y), (float) (p.poz.z - kamera.z));
        // Everything fades from 1 to 0 between 4300 and 4600 ms.
        float znika = 1.0f - Przemiany.gladko(ms, GASNA_DO + 300, GASNA_DO + 600);
        float kon = koniec(ms);

        // żarówki z oprawkami
        VertexConsumer br = Swieta.bryla(bufory);
        float[] on = new float[LAMPKI];
        Vector3f[] gdzie = new Vector3f[LAMPKI];
        for (int i = 0; i < LAMPKI; i++) {
            float v = (i + 0.5f) / LAMPKI;
            // Bulbs past the cord front keep `gdzie[i]` null, which the glow loop relies on to
            // skip them.
            if (v > kon) {
                continue; // sznur jeszcze tu nie dotarł
            }
            Vector3f q = punkt(faza, v, ms);
            // This is the horizontal distance from the axis. The 1e-4 keeps the division below
            // finite if a point lies on the axis.
            float n = (float) Math.sqrt(q.x * q.x + q.z * q.z) + 1e-4f;
            q.add(q.x / n * 0.05f, -0.03f, q.z / n * 0.05f); // żarówka wisi trochę na zewnątrz i pod kablem
            gdzie[i] = q;
            on[i] = jasnosc(i, v, ms);

            int kol = Swieta.LAMPKI[i % Swieta.LAMPKI.length];
            long dojezd = OWIJA_OD + (long) (v * (OWIJA_DO - OWIJA_OD));
            // The bulb grows to full size over 160 ms after the cord reaches it, with an
            // overshoot.
            float pop = Bestie.easeOutBack(Bestie.cz(ms, dojezd, dojezd + 160)); // doskoczenie na miejsce
            float r = 0.058f * pop;
            // The colour blends from a darkened to a whitened version of the bulb colour by
            // brightness, capped at 1.
            int korpus = Przemiany.miesz(Przemiany.ciemniej(kol, 0.30f), Przemiany.miesz(kol, 0xffffff, 0.30f), Math.min(1.0f, on[i]));
            Swieta.kostka(br, m, q.x - r, q.y - r * 1.5f, q.z - r, q.x + r, q.y + r * 1.1f, q.z + r, korpus, znika, Math.max(jas, Math.min(1.0f, on[i])));
            // oprawka nad żarówką w kolorze kabla
            Swieta.kostka(br, m, q.x - r * 0.6f, q.y + r * 1.1f, q.z - r * 0.6f, q.x + r * 0.6f, q.y + r * 1.7f, q.z + r * 0.6f, KABEL, znika, jas);
        }

        // sznur w kolorze kabla
        VertexConsumer sz = Przemiany.szklo(bufory);
        // The segment count follows the wound fraction and is at least 1. `kon` = 0.5 gives 110
        // segments, and a full cord gives 220.
        int ile = Math.max(1, (int) (ODCINKI * kon));
        Vector3f prev = punkt(faza, 0.0f, ms).add(o);
        for (int k = 1; k <= ile; k++) {
            // Samples are spread evenly from the base up to the current front `kon`.
            Vector3f cur = punkt(faza, kon * k / ile, ms).add(o);
            // The vector from the segment's midpoint towards the camera, which sits at the origin
            // of these coordinates.
            Vector3f mid = new Vector3f(prev).add(cur).mul(0.5f).negate().normalize();
            Przemiany.smugaProsto(sz, prev, cur, mid, 0.032f, KABEL, 0.98f * znika);
            prev = cur;
        }
        // świecący koniec rozwijanego sznura
        if (kon < 1.0f) {
            Vector3f q = punkt(faza, kon, ms).add(o);
            Przemiany.dysk(Przemiany.swiatlo(bufory), baza, q.x, q.y, q.z, prawo, gora, 0.35f, 0xffffff, 0.35f);
        }

        // poświata każdej żarówki
        VertexConsumer sw = Przemiany.swiatlo(bufory);
        for (int i = 0; i < LAMPKI; i++) {
            if (gdzie[i] == null || on[i] <= 0.01f) {
                continue;
            }
            Vector3f q = new Vector3f(gdzie[i]).add(o);
            int kol = Swieta.LAMPKI[i % Swieta.LAMPKI.length];
            // Each bulb gets a small white core and a larger coloured halo, and both grow stronger
            // at night through `noc`.
            Przemiany.dysk(sw, baza, q.x, q.y, q.z, prawo, gora, 0.13f, 0xffffff, 0.5f * Math.min(1.0f, on[i]) * znika);
            Przemiany.dysk(sw, baza, q.x, q.y, q.z, prawo, gora, 0.42f + 0.15f * noc, kol, (0.25f + 0.25f * noc) * on[i] * znika);
        }

        // poświata na ziemi i wokół ofiary, póki lampki świecą
        float lun = Przemiany.gladko(ms, OWIJA_OD, OWIJA_DO) * (1.0f - Przemiany.gladko(ms, GASNA_OD, GASNA_OD + 700));
        if (lun > 0.01f) {
            // A flat disc on the ground spanned by the world X and Z axes. The next disc faces the
            // camera at chest height.
            Przemiany.dysk(sw, baza, o.x, o.y + 0.03f, o.z, new Vector3f(1, 0, 0), new Vector3f(0, 0, 1), 1.6f, Swieta.CIEPLY, (0.12f + 0.15f * noc) * lun);
            Przemiany.dysk(sw, baza, o.x, o.y + 1.05f, o.z, prawo, gora, 2.2f + noc, 0xff8fb8, (0.04f + 0.08f * noc) * lun);
        }
    }

    /** Ciało ofiary: ściska się pod sznurem, ciemnieje i znika. */
    private static void cialo(Minecraft mc, PoseStack ps, Bufory bufory, Vec3 kamera, Przemiany.Pojawienie p, long ms) {
        // Body alpha falls from 1 to 0 between 1900 and 2800 ms, and the body is skipped once it
        // is almost invisible.
        float a = 1.0f - Przemiany.gladko(ms, 1900, 2800);
        if (a <= 0.01f) {
            return;
        }
        float sciska = Przemiany.gladko(ms, OWIJA_OD, OWIJA_DO);
        PlayerSkin s = EfektySwiat.skin(mc, p.nick);
        PlayerModel m = Przemiany.model(mc, s);
        m.rightArm.zRot = 0.02f;
        m.leftArm.zRot = -0.02f;
        m.head.xRot = 0.2f * sciska; // głowa opada

        // ciało ciemnieje, gdy lampki zaczynają mrugać
        int tint = Przemiany.miesz(0xffffff, 0x2A2A36, Przemiany.gladko(ms, MRUGA_OD, MRUGA_OD + 1200));
        // Light is sampled at the block at chest height above the victim's position.
        int swiatlo = LightCoordsUtil.getLightCoords(mc.level, BlockPos.containing(p.poz.x, p.poz.y + 1.0, p.poz.z));
        // The second scale argument shrinks to 0.94 as the cord tightens.
        Przemiany.cialo(ps, bufory, kamera, p, s, m, 0.0f, 1.0f - 0.06f * sciska, 1.0f, 1.0f, EfektySwiat.argb(a, tint), swiatlo);
    }
}
