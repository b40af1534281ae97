/*
 * Plays a gift-box transformation on a timeline measured in ms since the effect began. start
 * builds the random confetti and snowflakes once and stores them in p.stan. tick fires the sounds
 * as their moments pass. rysuj reads p.stan back each frame and draws everything in
 * camera-relative coordinates. Timeline: the player body fades out, the box grows and shakes, then
 * hops twice. The bow unties, and at BUCH the walls fold open, the lid flies off and the particles
 * burst out of the box centre.
 */
package pl.talmelix.zabojstwa;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import pl.talmelix.render.Bufory;

/**
 * Przemiana w prezent: gracz kurczy się i znika, w jego miejscu wyrasta pudełko, które drży,
 * podskakuje, rozwiązuje kokardę, a potem wybucha - ścianki się rozkładają, wieko odlatuje,
 * a ze środka sypią się konfetti i płatki śniegu.
 */
final class Prezent {

    static final long ZYCIE = 4400;

    /**
     * Timeline in ms. Growth runs 120–560 and shaking 650–1500, the bow unties 1000–1450, the
     * burst is at 1500, and the box fades 2500–3100; the hops at 880 and 1180 are hard-coded in
     * tick and rysuj.
     */
    private static final long ROSNIE_OD = 120;
    private static final long ROSNIE_DO = 560;
    private static final long DRZY_OD = 650;
    private static final long KOKARDA_OD = 1000;
    private static final long KOKARDA_DO = 1450;
    private static final long BUCH = 1500;
    private static final long ZNIKA_OD = 2500;
    private static final long ZNIKA_DO = 3100;

    /** Połowa szerokości pudła. */
    private static final float S = 0.46f;

    /**
     * Wall height. The lid cubes span 0.67–0.87, so they overlap the wall tops by 0.03 and are
     * slightly wider (0.495 against S=0.46).
     */
    private static final float H = 0.7f;
    private static final float WIEKO = 0.17f;
    private static final float WSTAZKA = 0.085f;

    private static final int PUDLO = 0xC8202A;
    private static final int WSTEGA = Swieta.ZLOTO;

    private static final int[] KONFETTI = {
            0xFF3B3B, 0xFFC93C, 0x3FA9FF, 0x3CDC6A, 0xFF6FD8, 0xFFFFFF,
            Swieta.ZLOTO,
    };

    /**
     * One confetti piece: launch velocity, spin axis (ax, ay, az), spin rate w, colour, and length
     * dl by width sz; all are fixed at start and positions are recomputed from elapsed time.
     */
    private record Kawalek(float vx, float vy, float vz, float ax, float ay, float az,
                           float w, int kolor, float dl, float sz) {
    }

    /** Płatek śniegu wyrzucony z pudła: leci, opada i wiruje. */
    private record Platek(float vx, float vy, float vz, float obrot, float w, float r) {
    }

    /**
     * Per-effect state kept in p.stan between start and rysuj; rysuj casts it back, so start must
     * run first.
     */
    private static final class Stan {
        float obrot;
        final List<Kawalek> konfetti = new ArrayList<>();
        final List<Platek> platki = new ArrayList<>();
    }

    private Prezent() {
    }

    static void start(Minecraft mc, Przemiany.Pojawienie p) {
        Stan s = new Stan();
        Random los = p.los;
        Vec3 d = p.kamera.subtract(p.poz);
        // Base yaw comes from the horizontal direction toward the camera plus 0.55 rad, so the box
        // is seen turned rather than square-on.
        s.obrot = (float) Math.atan2(d.x, d.z) + 0.55f;

        for (int i = 0; i < 150; i++) {
            double k = los.nextFloat() * Math.PI * 2;
            // pion is the vertical part of a unit direction and poz the matching horizontal part,
            // e.g. pion=0.6 gives poz=0.8. Since pion ≥ 0.45, every piece starts upward at no less
            // than about 27° elevation, with speed 4.5–9.
            float pion = 0.45f + 0.55f * los.nextFloat();
            float v = 4.5f + 4.5f * los.nextFloat();
            float poz = (float) Math.sqrt(1 - pion * pion);
            s.konfetti.add(new Kawalek(
                    (float) Math.cos(k) * poz * v, pion * v, (float) Math.sin(k) * poz * v,
                    los.nextFloat() - 0.5f, los.nextFloat() - 0.5f, los.nextFloat() - 0.5f,
                    6f + 10f * los.nextFloat(), KONFETTI[los.nextInt(KONFETTI.length)],
                    0.045f + 0.03f * los.nextFloat(), 0.022f + 0.012f * los.nextFloat()));
        }

        // Płatki lecą wolniej niż konfetti, każdy z własnym kierunkiem, obrotem i rozmiarem.
        for (int i = 0; i < 16; i++) {
            double k = los.nextFloat() * Math.PI * 2;
            // Unlike confetti, horizontal speed (1.8–4) and vertical speed (2.2–4.7) are drawn
            // independently, so the direction is not normalised.
            float v = 1.8f + 2.2f * los.nextFloat();
            s.platki.add(new Platek(
                    (float) Math.cos(k) * v, 2.2f + 2.5f * los.nextFloat(), (float) Math.sin(k) * v,
                    los.nextFloat() * 6f, (los.nextFloat() - 0.5f) * 3f,
                    0.13f + 0.12f * los.nextFloat()));
        }
        // From here on rysuj can find the particles; drawing without this assignment would fail on
        // the cast.
        p.stan = s;
    }

    /**
     * Sounds play from 0.4 above the effect position. Each cue passes its own slot index (0–4) to
     * p.raz with its time condition, so the indices must stay distinct.
     */
    static void tick(Minecraft mc, Przemiany.Pojawienie p, long ms) {
        Vec3 o = p.poz.add(0, 0.4, 0);
        // Timestamps 880 and 1180 below match the t0 values passed to skok in rysuj, keeping the
        // footsteps in sync with the hops.
        if (p.raz(0, ms >= ROSNIE_OD)) {
            Przemiany.graj(mc, SoundEvents.WOOL_PLACE, o, 1.0f, 1.2f);
        }
        // Stąpnięcia przy dwóch podskokach pudła.
        if (p.raz(1, ms >= 160 + 720)) {
            Przemiany.graj(mc, SoundEvents.WOOL_STEP, o, 0.9f, 1.4f);
        }
        if (p.raz(2, ms >= 160 + 1020)) {
            Przemiany.graj(mc, SoundEvents.WOOL_STEP, o, 0.9f, 1.6f);
        }
        if (p.raz(3, ms >= KOKARDA_OD)) {
            Przemiany.graj(mc, SoundEvents.BUNDLE_REMOVE_ONE, o, 1.0f, 1.3f);
        }
        // Wybuch prezentu: huk fajerwerka z dodatkowym wysokim dźwiękiem.
        if (p.raz(4, ms >= BUCH)) {
            Przemiany.graj(mc, SoundEvents.FIREWORK_ROCKET_BLAST, o, 1.0f, 1.1f);
            Przemiany.graj(mc, SoundEvents.FIREWORK_ROCKET_TWINKLE, o, 0.8f, 1.2f);
            Przemiany.graj(mc, SoundEvents.AMETHYST_BLOCK_CHIME, o, 1.0f, 1.5f);
        }
    }

    static void rysuj(PoseStack ps, Bufory bufory, Vec3 kamera,
                      Vector3f prawo, Vector3f gora, Vector3f przod, Przemiany.Pojawienie p, long ms) {
        Minecraft mc = Minecraft.getInstance();
        Stan s = (Stan) p.stan;
        Matrix4f baza = ps.last().pose();
        float jas = Swieta.jasnosc(p.poz.add(0, 0.5, 0));
        float noc = Przemiany.noc(mc);

        // The player body is drawn only until 620 ms; cialo itself also stops once its alpha runs
        // out after 560.
        if (ms < DRZY_OD - 30) {
            cialo(mc, ps, bufory, kamera, p, ms);
        }

        VertexConsumer br = Swieta.bryla(bufory);
        // rosnie is the eased growth scale and znika the fading alpha; the box is skipped entirely
        // before growth starts and after the fade ends.
        float rosnie = Bestie.easeOutBack(Bestie.cz(ms, ROSNIE_OD, ROSNIE_DO));
        float znika = 1f - Przemiany.gladko(ms, ZNIKA_OD, ZNIKA_DO);

        if (rosnie > 0.01f && znika > 0.01f) {
            float drzy = Bestie.cz(ms, DRZY_OD, BUCH);
            float t = ms / 1000f;
            // The shake ramps up as drzy goes from 650 to 1500. The yaw amplitude grows with
            // drzy², e.g. 0.03 rad at drzy=0.5, and both wobbles stop at the burst.
            float katY = ms < BUCH ? drzy * drzy * 0.12f * (float) Math.sin(t * 42) : 0;
            float przechyl = ms < BUCH ? drzy * 0.07f * (float) Math.sin(t * 31 + 1) : 0;

            // Dwa podskoki pudła z przysiadem przed i po każdym oraz przysiad tuż przed wybuchem.
            float skok = 0.22f * skok(ms, 880) + 0.30f * skok(ms, 1180);
            float splaszczenie = 0.14f * (przysiad(ms, 880) + przysiad(ms, 1180))
                    + 0.12f * Przemiany.garb(ms, 1460, 50);

            // Squash keeps rough volume: the height scales by 1−q while width and depth scale by
            // 1+0.6q, e.g. q=0.14 gives 0.86 and 1.084. The hop lifts the whole box before
            // rotation.
            Matrix4f m = Swieta.w(baza, p.poz.add(0, skok, 0), kamera)
                    .rotateY(s.obrot + katY).rotateZ(przechyl)
                    .scale(rosnie * (1 + splaszczenie * 0.6f), rosnie * (1 - splaszczenie), rosnie * (1 + splaszczenie * 0.6f));
            pudlo(br, m, ms, jas, znika);
        }

        // Seconds since the burst; negative before it, so no particles are drawn until BUCH.
        float tb = (ms - BUCH) / 1000f;
        Vec3 srodek = p.poz.add(0, 0.49f, 0); // środek pudła - stąd lecą konfetti i płatki.
        if (tb > 0) {
            for (Kawalek k : s.konfetti) {
                float a = 1f - Przemiany.gladko(ms, ZNIKA_DO, ZNIKA_DO + 1100);
                float x = Swieta.lot(k.vx(), 1.7f, tb);
                float z = Swieta.lot(k.vz(), 1.7f, tb);
                float y = Swieta.lot(k.vy(), 1.7f, tb) - Swieta.spadek(5.5f, 1.7f, tb);
                // The flutter wobbles each piece sideways with a phase taken from its spin rate,
                // and min(1, tb) eases it in over the first second.
                float trzep = 0.08f * (float) Math.sin(tb * 9 + k.w()) * Math.min(1, tb);
                Swieta.konfetti(br, baza,
                        (float) (srodek.x - kamera.x) + x, (float) (srodek.y - kamera.y) + y,
                        (float) (srodek.z - kamera.z) + z - trzep, k.dl(), k.sz(),
                        k.ax(), k.ay(), k.az(), k.w() * tb, k.kolor(), a, Math.max(0.55f, jas));
            }
        }

        // Płatki śniegu: szklana śnieżynka, jej poświata i miękki dysk światła, mocniejsze nocą.
        VertexConsumer sz = Przemiany.szklo(bufory);
        VertexConsumer sw = Przemiany.swiatlo(bufory);
        if (tb > 0) {
            for (Platek pl : s.platki) {
                // Flakes fade in over 120 ms after the burst and out between 3000 and 4000. All
                // three layers of a flake share this alpha.
                float a = Przemiany.gladko(ms, BUCH, BUCH + 120)
                        * (1f - Przemiany.gladko(ms, 3000, 4000));
                float x = Swieta.lot(pl.vx(), 2.2f, tb);
                float z = Swieta.lot(pl.vz(), 2.2f, tb);
                float y = Swieta.lot(pl.vy(), 2.2f, tb) - Swieta.spadek(0.9f, 2.2f, tb);
                Vector3f o = new Vector3f(
                        (float) (srodek.x - kamera.x) + x, (float) (srodek.y - kamera.y) + y,
                        (float) (srodek.z - kamera.z) + z);
                float obrot = pl.obrot() + pl.w() * tb;
                Swieta.sniezynka(sz, baza, o, prawo, gora, pl.r(), obrot, 0xFFFFFF, 0.9f * a);
                Swieta.sniezynka(sw, baza, o, prawo, gora, pl.r(), obrot, Swieta.LOD, (0.3f + 0.5f * noc) * a);
                Przemiany.dysk(sw, baza, o.x, o.y, o.z, prawo, gora, pl.r() * 2.2f, Swieta.LOD, (0.1f + 0.2f * noc) * a);
            }
        }

        float sx = (float) (srodek.x - kamera.x);
        float sy = (float) (srodek.y - kamera.y);
        float szz = (float) (srodek.z - kamera.z);

        // Krótki błysk w chwili wybuchu.
        float blysk = Przemiany.garb(ms, 1540, 110);
        if (blysk > 0.01f) {
            Przemiany.dysk(sw, baza, sx, sy, szz, prawo, gora, 2.6f, 0xFFF0C8, 0.75f * blysk);
            Przemiany.dysk(sw, baza, sx, sy, szz, prawo, gora, 5.5f, WSTEGA, (0.18f + 0.2f * noc) * blysk);
        }

        // Światło ze szpary pod wiekiem tuż przed wybuchem, gasnące zaraz po nim.
        float swiatlo = Bestie.cz(ms, KOKARDA_DO - 100, BUCH) * (1 - Bestie.cz(ms, BUCH, 1900));
        // The light sits just above the wall tops (H + 0.05), where the lid seam is, and peaks at
        // the burst.
        if (swiatlo > 0.01f) {
            Przemiany.dysk(sw, baza,
                    sx, (float) (p.poz.y + H + 0.05 - kamera.y),
                    szz, prawo, gora,
                    0.9f, Swieta.CIEPLY, 0.5f * swiatlo);
        }
    }

    /** Podskok pudła (parabola 0→1→0) trwający 240 ms od chwili t0. */
    private static float skok(long ms, long t0) {
        // Worked values: u=0.5 gives the peak of 1, and u=0.25 gives 0.75. Outside the open
        // interval the hop is exactly zero.
        float u = Bestie.cz(ms, t0, t0 + 240);
        if (u <= 0 || u >= 1) {
            return 0;
        }
        return 4f * u * (1f - u);
    }

    /** Przysiad tuż przed podskokiem i słabszy po wylądowaniu. */
    private static float przysiad(long ms, long t0) {
        // The landing squat is centred 260 ms after t0, just after the 240 ms hop ends, and is
        // weighted 0.7 against the take-off squat.
        return Przemiany.garb(ms, t0 - 40, 45) + 0.7f * Przemiany.garb(ms, t0 + 260, 50);
    }

    // Pudło: dno, cztery ścianki rozkładające się po wybuchu i wieko z kokardą, które odlatuje.

    private static void pudlo(VertexConsumer br, Matrix4f m, long ms, float jas, float a) {
        // tb is clamped at zero so the lid stays put before the burst. The walls open to at most
        // 1.75 rad over 320 ms.
        float tb = Math.max(0, ms - BUCH) / 1000f;
        // Kąt odchylenia ścianek po wybuchu.
        float otw = ms < BUCH ? 0 : EfektySwiat.easeOut(Bestie.cz(ms, BUCH, BUCH + 320)) * 1.75f;
        float g = 0.012f; // odstęp wstążki od powierzchni pudła.
        Swieta.kostka(br, m, -S, 0, -S, S, 0.05f, S, PUDLO, a, jas);
        for (int i = 0; i < 4; i++) {
            // Każda ścianka obraca się wokół swojej dolnej krawędzi.
            Matrix4f sc = new Matrix4f(m).rotateY((float) (Math.PI / 2 * i))
                    .translate(0, 0, S).rotateX(otw).translate(0, 0, -S);
            // Each wall is a thin slab at z from S−0.05 to S; its ribbon band stands out by g so
            // it does not coincide with the wall face.
            Swieta.kostka(br, sc, -S, 0, S - 0.05f, S, H, S, PUDLO, a, jas);
            Swieta.kostka(br, sc, -WSTAZKA, 0, S - 0.04f, WSTAZKA, H, S + g, WSTEGA, a, jas);
        }

        Matrix4f w = new Matrix4f(m);
        if (tb > 0) {
            float vy = 6.5f;
            // The lid follows vy·tb − 7·tb². It peaks at tb≈0.46 s about 1.5 above the box while
            // drifting and tumbling, and it has faded out by 2600 ms.
            w.translate(0.6f * tb, vy * tb - 7f * tb * tb, 0.3f * tb).rotateX(-5.5f * tb).rotateZ(3f * tb);
        }
        float wa = a * (1 - Przemiany.gladko(ms, 2200, 2600));
        float sl = 0.495f;
        Swieta.kostka(br, w, -sl, 0.67f, -sl, sl, 0.87f, sl, PUDLO, wa, jas);
        Swieta.kostka(br, w, -WSTAZKA, 0.67f, -sl - g, WSTAZKA, 0.87f + g, sl + g, WSTEGA, wa, jas);
        Swieta.kostka(br, w, -sl - g, 0.67f, -WSTAZKA, sl + g, 0.87f + g, WSTAZKA, WSTEGA, wa, jas);
        kokarda(br, new Matrix4f(w).translate(0, 0.87f, 0), ms, jas, wa);
    }

    /** Kokarda z dwóch pętli i dwóch końców, które rozwiązują się i zsuwają z wieka przed wybuchem. */
    private static void kokarda(VertexConsumer br, Matrix4f m, long ms, float jas, float a) {
        // The bow's state depends only on ms. roz unties the loops, zsuw slides them outward (up
        // to 0.55) and down (0.30·zsuw²), and ka fades them out between 1390 and 1560.
        float roz = EfektySwiat.easeIn(Bestie.cz(ms, KOKARDA_OD, KOKARDA_DO));
        float zsuw = EfektySwiat.easeIn(Bestie.cz(ms, KOKARDA_OD + 250, KOKARDA_DO + 80));
        float ka = a * (1 - Bestie.cz(ms, KOKARDA_DO - 60, KOKARDA_DO + 110));
        for (int s = -1; s <= 1; s += 2) {
            // The loop for s=−1 mirrors the one for s=1. Its tilt swings from −0.75·s to 1.15·s
            // rad as roz goes from 0 to 1.
            Matrix4f p = new Matrix4f(m)
                    .translate(s * (0.05f + 0.55f * zsuw), -0.30f * zsuw * zsuw, 0)
                    .rotateZ(s * (-0.75f + 1.9f * roz)).rotateY(s * 0.35f * (1 - roz));
            float dl = 0.30f;
            float wy = WSTAZKA * 2;
            float gr = 0.045f;
            // Each loop is drawn as three cubes: bottom strip, top strip at height wy, and the
            // outer upright joining them.
            Swieta.kostka(br, p, 0,  0,        -gr, dl * s, 0.035f, gr, WSTEGA, ka, jas);
            Swieta.kostka(br, p, 0,  wy - 0.035f, -gr, dl * s, wy,    gr, WSTEGA, ka, jas);
            Swieta.kostka(br, p, dl * s - 0.035f * s, 0, -gr, dl * s, wy, gr, WSTEGA, ka, jas);
            // The tails shorten to half their length and fade fully as zsuw reaches 1.
            Matrix4f k = new Matrix4f(m).translate(s * 0.06f, 0.01f, 0).rotateY(s * 0.6f + roz * s * 0.8f);
            Swieta.kostka(br, k, -0.04f, 0, 0, 0.04f, 0.025f, 0.32f * (1f - zsuw * 0.5f), WSTEGA, ka * (1 - zsuw), jas * 0.92f);
        }
        // Węzeł na środku kokardy.
        Swieta.kostkaS(br, m, 0, 0.07f, 0, 0.075f, 0.07f, 0.075f,
                0xE0B23A, a * (1 - Bestie.cz(ms, KOKARDA_OD + 300, KOKARDA_DO)), jas);
    }

    // Ciało gracza: kurczy się, rozkłada ręce i pochyla głowę, złocąc się i zanikając.

    private static void cialo(Minecraft mc, PoseStack ps, Bufory bufory, Vec3 kamera, Przemiany.Pojawienie p, long ms) {
        // e drives both shrinking and posing from 60 to 560 ms, while the alpha falls between 250
        // and 560.
        float e = EfektySwiat.easeIn(Bestie.cz(ms, 60, ROSNIE_DO));
        float a = 1f - Przemiany.gladko(ms, 250, ROSNIE_DO);
        // Returning here also skips the skin and model lookup once the body is invisible.
        if (a <= 0.01f) {
            return;
        }
        PlayerSkin skin = EfektySwiat.skin(mc, p.nick);
        PlayerModel model = Przemiany.model(mc, skin);

        // Arms spread symmetrically and the head tips forward as e grows; the tint blends from
        // white toward 0xFFE0E0 by e.
        model.rightArm.zRot = 0.25f * e;
        model.leftArm.zRot = -0.25f * e;
        model.head.xRot = 0.30f * e;

        int tint = Przemiany.miesz(0xFFFFFF, 0xFFE0E0, e);
        Przemiany.cialo(ps, bufory, kamera, p, skin, model,
                0f, 1f - 0.70f * e, 1f - 0.80f * e, 0f, EfektySwiat.argb(a, tint), 0xF000F0);
    }
}
