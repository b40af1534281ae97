/*
 * Animates a Christmas tree that springs up at a spawn point, lights up, crowns itself with a star
 * and then collapses into a burst of snow, all driven by milliseconds since the appearance. start
 * must run first: it fills a Stan with light positions, colours, twinkle phases and snowflake
 * launch data drawn from p.los, and stores it in p.stan. tick plays each sound once its time
 * threshold passes, using a separate p.raz slot per sound. rysuj casts p.stan back and redraws the
 * whole tree every frame from ms alone, so skipping frames never desynchronises it.
 */
package pl.talmelix.zabojstwa;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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
 * Choinka wyrastająca w miejscu gracza: pień i piętra rosną, lampki
 * zapalają się od dołu do góry, na czubku rozbłyska gwiazda, a na koniec
 * drzewko chowa się, rozsypując śnieżny puch.
 */
final class Choinka {
    /**
     * Matches the 5300 ms end used by the ground-snow and snowflake fades in rysuj.
     */
    static final long ZYCIE = 5300;

    // Fazy animacji w milisekundach od pojawienia się.
    private static final long ROSNIE_OD = 220, ROSNIE_DO = 1250;
    private static final long LAMPKI_OD = 1350, LAMPKI_DO = 2750;
    private static final long GWIAZDA = 2950;
    private static final long CHOWA_OD = 4250, CHOWA_DO = 4900;

    /**
     * Tier geometry in tree-local units: tier i starts at PIEN + i*KROK with half-width SZER -
     * i*ZWEZA. For example, the top tier (i=4) starts at 2.10 and has half-width 0.98 - 0.68 =
     * 0.30.
     */
    private static final int PIETRA = 5;
    private static final int LAMPKI = 34;
    private static final float PIEN = 0.42f;
    private static final float KROK = 0.42f;
    private static final float SZER = 0.98f;
    private static final float ZWEZA = 0.17f;
    private static final int IGLY = 0x1E6B34;
    private static final int IGLY_JASNE = 0x2F8A46;
    private static final int PIEN_KOLOR = 0x5A3A22;

    /**
     * Per-instance data that start writes once and rysuj only reads. Light coordinates are
     * tree-local, before the growth scaling in rysuj. Each puch row holds horizontal x speed,
     * vertical speed, horizontal z speed and flake size.
     */
    private static final class Stan {
        float obrot;
        final float[] lx = new float[LAMPKI];
        final float[] ly = new float[LAMPKI];
        final float[] lz = new float[LAMPKI];
        final int[] kolor = new int[LAMPKI];
        final float[] faza = new float[LAMPKI];
        final float[][] puch = new float[40][4];
    }

    private Choinka() {
    }

    /** Wierzchołek korony, lokalnie względem stóp drzewka. */
    private static float czubek() {
        return PIEN + PIETRA * KROK + 0.10f;
    }

    static void start(Minecraft mc, Przemiany.Pojawienie p) {
        Stan s = new Stan();
        Random los = p.los;
        Vec3 d = p.kamera.subtract(p.poz);
        // Yaw from the spawn point towards the camera, via atan2(x, z), plus a fixed 0.3 rad
        // offset.
        s.obrot = (float) Math.atan2(d.x, d.z) + 0.3f;

        for (int i = 0; i < LAMPKI; i++) {
            // Spreads the lights evenly over heights 0.47 to about 2.42. The tier index comes from
            // the height and is clamped to 4, because the top light, at (2.42-0.42)/0.42 ≈ 4.76,
            // would otherwise overflow.
            float f = (i + 0.5f) / LAMPKI;
            float y = 0.47f + f * 1.9499999f;
            int pietro = Math.min(PIETRA - 1, (int) ((y - PIEN) / KROK));
            // Position within the tier, over the 0.5-tall span of its two boxes. The cone profile
            // only starts narrowing above 0.44 of that span.
            float wPietrze = (y - PIEN - pietro * KROK) / 0.5f;
            // Profil stożka plus wyraźne rozstawienie pięter — jak koronka,
            // nie zwykły pionowy walec światełek.
            float pol = (SZER - pietro * ZWEZA)
                    * (1.0f - 0.38f * Math.min(1.0f, Math.max(0.0f, wPietrze - 0.44f) * 1.8f));
            // Złoty kąt rozkłada kolejne lampki równomiernie wokół korony.
            double biegun = i * 2.39996;
            float kx = (float) Math.cos(biegun);
            float kz = (float) Math.sin(biegun);
            // Lampki leżą na obwodzie kwadratu piętra, nie na kole.
            float skala = pol / Math.max(Math.abs(kx), Math.abs(kz));
            float x = kx * skala;
            float z = kz * skala;
            // Odd tiers are drawn turned by 45° in rysuj, so their lights are turned by the same
            // angle to stay on that square.
            if (pietro % 2 == 1) {
                float r = (float) Math.PI / 4f;
                float xr = x * (float) Math.cos(r) - z * (float) Math.sin(r);
                z = x * (float) Math.sin(r) + z * (float) Math.cos(r);
                x = xr;
            }
            // Girlanda siada kilka milimetrów przed igłami, nie w cieniu.
            s.lx[i] = x * 1.04f;
            s.lz[i] = z * 1.04f;
            s.ly[i] = y;
            s.kolor[i] = Swieta.LAMPKI[i % Swieta.LAMPKI.length];
            // A random phase in 0–6 rad, so neighbouring lights twinkle out of step.
            s.faza[i] = los.nextFloat() * 6.0f;
        }
        // Each flake gets a horizontal speed of 1.2–3.2 in a random direction, an upward speed of
        // 0.6–2.8 and a size of 0.08–0.20.
        for (float[] q : s.puch) {
            double k = los.nextFloat() * Math.PI * 2;
            float v = 1.2f + 2.0f * los.nextFloat();
            q[0] = (float) Math.cos(k) * v;
            q[1] = 0.6f + 2.2f * los.nextFloat();
            q[2] = (float) Math.sin(k) * v;
            q[3] = 0.08f + 0.12f * los.nextFloat();
        }
        // rysuj casts this back to Stan, so rysuj must not run before start has.
        p.stan = s;
    }

    static void tick(Minecraft mc, Przemiany.Pojawienie p, long ms) {
        Vec3 o = p.poz.add(0, 1.2, 0);
        // Every sound has its own slot number in p.raz, paired with its time threshold. A new
        // sound needs an index not used here.
        if (p.raz(0, ms >= ROSNIE_OD)) {
            Przemiany.graj(mc, SoundEvents.AZALEA_LEAVES_PLACE, o, 1.0f, 0.8f);
            Przemiany.graj(mc, SoundEvents.ROOTED_DIRT_BREAK, p.poz, 0.8f, 0.9f);
        }
        if (p.raz(1, ms >= 670))
            Przemiany.graj(mc, SoundEvents.AZALEA_LEAVES_PLACE, o, 0.8f, 1.1f);
        for (int i = 0; i < 5; i++) {
            // Integer arithmetic gives chimes at 1350, 1630, 1910, 2190 and 2470 ms, with pitch
            // rising from 0.9 to 1.7.
            long t = LAMPKI_OD + (LAMPKI_DO - LAMPKI_OD) * i / 5;
            if (p.raz(2 + i, ms >= t))
                Przemiany.graj(mc, SoundEvents.NOTE_BLOCK_CHIME.value(), o, 0.6f,
                        0.9f + 0.2f * i);
        }
        if (p.raz(8, ms >= GWIAZDA)) {
            Przemiany.graj(mc, SoundEvents.AMETHYST_BLOCK_RESONATE, o, 1.2f, 1.3f);
            Przemiany.graj(mc, SoundEvents.NOTE_BLOCK_BELL.value(), o, 0.9f, 1.6f);
        }
        if (p.raz(9, ms >= CHOWA_OD))
            Przemiany.graj(mc, SoundEvents.SNOW_BREAK, p.poz, 1.0f, 0.9f);
    }

    /** Lampka zapala się wraz z miejscem na linie — od dołu do góry. */
    private static long zapal(float y) {
        // Height as a fraction of the 2.1-tall crown, mapped onto the light phase. The lowest
        // light (y ≈ 0.50) ignites near 1403 ms and the top one (y ≈ 2.42) near 2683 ms.
        float f = (y - PIEN) / (PIETRA * KROK);
        return LAMPKI_OD + (long) (f * (LAMPKI_DO - LAMPKI_OD));
    }

    static void rysuj(PoseStack ps, Bufory bufory, Vec3 kamera, Vector3f prawo,
                      Vector3f gora, Vector3f przod,
                      Przemiany.Pojawienie p, long ms) {
        Minecraft mc = Minecraft.getInstance();
        Stan s = (Stan) p.stan;
        Matrix4f baza = ps.last().pose();
        float jas = Swieta.jasnosc(p.poz.add(0, 1.0, 0));
        float noc = Przemiany.noc(mc);

        // The player's body is only drawn early on, and cialo itself returns once its fade-out is
        // complete.
        if (ms < 720)
            cialo(mc, ps, bufory, kamera, p, ms);

        // Height uses an overshooting ease, so the tree briefly grows taller than full size. Width
        // settles within 830 ms. While hiding, height goes to zero but width only shrinks to 15%.
        float u = Bestie.cz(ms, ROSNIE_OD, ROSNIE_DO);
        float wys = Bestie.easeOutBack(u);
        float szer = EfektySwiat.easeOut(Bestie.cz(ms, ROSNIE_OD, ROSNIE_OD + 830));
        float chowa = EfektySwiat.easeIn(Bestie.cz(ms, CHOWA_OD, CHOWA_DO));
        wys *= 1.0f - chowa;
        szer *= 1.0f - chowa * 0.85f;

        float t = ms / 1000.0f;
        // A 0.05 rad wobble that fades in with growth and fades out between 1050 and 1950 ms.
        float kolys = 0.05f * (float) Math.sin(t * 9.0f)
                * (1.0f - Bestie.cz(ms, 1050, 1950))
                * Bestie.cz(ms, ROSNIE_OD, ROSNIE_DO);
        // Each scale is clamped to 0.001 so the matrix never collapses to a zero scale.
        Matrix4f m = Swieta.w(baza, p.poz, kamera).rotateY(s.obrot).rotateZ(kolys)
                .scale(Math.max(0.001f, szer), Math.max(0.001f, wys),
                        Math.max(0.001f, szer));
        VertexConsumer br = Swieta.bryla(bufory);

        if (wys > 0.01f) {
            Swieta.kostka(br, m, -0.13f, 0, -0.13f, 0.13f, 0.47f,
                    0.13f, PIEN_KOLOR, 1, jas);
            for (int i = 0; i < PIETRA; i++) {
                // JOML's rotateY changes the matrix in place, so odd tiers rotate a copy and leave
                // m untouched for the later parts.
                Matrix4f pm = i % 2 == 1
                        ? new Matrix4f(m).rotateY((float) Math.PI / 4f) : m;
                float y = PIEN + i * KROK;
                float pol = SZER - i * ZWEZA;
                // Each tier is a wide box 0.24 tall, with a box at 62% width above it reaching
                // 0.5.
                Swieta.kostka(br, pm, -pol, y, -pol, pol, y + 0.24f, pol,
                        IGLY, 1, jas);
                Swieta.kostka(br, pm, -pol * 0.62f, y + 0.24f, -pol * 0.62f,
                        pol * 0.62f, y + 0.5f, pol * 0.62f, IGLY_JASNE, 1, jas);
                // Śnieżne obrzeże wokół każdego piętra.
                float sn = 0.045f;
                // Four thin snow strips run along the lower box's top edges. The side strips stop
                // 0.13 from each end so they don't overlap the front and back strips.
                Swieta.kostka(br, pm, -pol+0.02f, y+0.24f, -pol+0.02f, pol-0.02f, y+0.24f+sn, -pol+0.13f, Swieta.SNIEG, 1, jas);
                Swieta.kostka(br, pm, -pol+0.02f, y+0.24f,  pol-0.13f, pol-0.02f, y+0.24f+sn,  pol-0.02f, Swieta.SNIEG, 1, jas);
                Swieta.kostka(br, pm, -pol+0.02f, y+0.24f, -pol+0.13f, -pol+0.13f, y+0.24f+sn, pol-0.13f, Swieta.SNIEG, 1, jas);
                Swieta.kostka(br, pm,  pol-0.13f, y+0.24f, -pol+0.13f, pol-0.02f, y+0.24f+sn,  pol-0.13f, Swieta.SNIEG, 1, jas);
            }
            float yc = PIEN + PIETRA * KROK;
            Swieta.kostka(br, m, -0.09f, yc - 0.06f, -0.09f, 0.09f,
                    yc + 0.12f, 0.09f, IGLY_JASNE, 1, jas);
            for (int i = 0; i < LAMPKI; i++) {
                float on = jasnoscLampki(s, i, ms);
                // A light's colour blends from 35% darker to 25% whitened as it switches on. Its
                // light level is raised to at least its own brightness, so lit bulbs stay bright
                // in the dark.
                int k = Przemiany.miesz(Przemiany.ciemniej(s.kolor[i], 0.35f),
                        Przemiany.miesz(s.kolor[i], 0xffffff, 0.25f), on);
                float r = 0.055f;
                Swieta.kostka(br, m, s.lx[i] - r, s.ly[i] - r * 1.2f, s.lz[i] - r,
                        s.lx[i] + r, s.ly[i] + r * 1.2f, s.lz[i] + r, k, 1,
                        Math.max(jas, on));
            }
        }

        VertexConsumer sw = Przemiany.swiatlo(bufory);
        VertexConsumer sz = Przemiany.szklo(bufory);
        // The ground snow disk fades in with growth and out between 4700 and 5300 ms.
        float snieg = Przemiany.gladko(ms, ROSNIE_OD, ROSNIE_DO)
                * (1.0f - Przemiany.gladko(ms, 4700, ZYCIE));
        Przemiany.dysk(sz, baza, (float) (p.poz.x - kamera.x),
                (float) (p.poz.y + 0.02 - kamera.y),
                (float) (p.poz.z - kamera.z),
                new Vector3f(1, 0, 0), new Vector3f(0, 0, 1), 1.7f, Swieta.SNIEG,
                0.75f * snieg);
        if (wys > 0.01f) {
            for (int i = 0; i < LAMPKI; i++) {
                float on = jasnoscLampki(s, i, ms);
                if (on <= 0.01f) continue;
                // Light positions go through m to become camera-relative, so the glows follow the
                // tree's scale, sway and yaw. They are then drawn with baza and the camera-facing
                // axes.
                Vector3f o = m.transformPosition(new Vector3f(s.lx[i], s.ly[i], s.lz[i]));
                // A short pulse from Przemiany.garb, centred 40 ms after ignition, briefly
                // enlarges both glow disks.
                float pop = Przemiany.garb(ms, zapal(s.ly[i]) + 40, 70);
                Przemiany.dysk(sw, baza, o.x, o.y, o.z, prawo, gora,
                        0.16f + 0.25f * pop, 0xffffff, 0.45f * on);
                Przemiany.dysk(sw, baza, o.x, o.y, o.z, prawo, gora,
                        0.45f + 0.5f * pop, s.kolor[i], (0.22f + 0.25f * noc) * on);
            }
            // An overall warm glow follows the light phase and is stronger at night.
            float wszystkie = Przemiany.gladko(ms, LAMPKI_OD, LAMPKI_DO)
                    * (1.0f - chowa);
            Vector3f c = m.transformPosition(new Vector3f(0, 1.3f, 0));
            Przemiany.dysk(sw, baza, c.x, c.y, c.z, prawo, gora, 2.6f + noc,
                    Swieta.CIEPLY, (0.05f + 0.12f * noc) * wszystkie);
        }

        // The star starts popping 60 ms before GWIAZDA and overshoots before it settles.
        float g = Bestie.easeOutBack(Bestie.cz(ms, GWIAZDA - 60, GWIAZDA + 220))
                * (1.0f - chowa);
        if (g > 0.01f) {
            Vector3f o = m.transformPosition(new Vector3f(0, czubek() + 0.12f, 0));
            float r = 0.32f * g;
            float migot = 0.92f + 0.08f * (float) Math.sin(t * 7.0f);
            Swieta.gwiazda(br, baza, o, prawo, gora, r, 0.45f, 5, 0, 0xFFF6C8,
                    Swieta.ZLOTO, 1);
            Przemiany.dysk(sw, baza, o.x, o.y, o.z, prawo, gora, 0.6f,
                    0xFFF0B0, 0.6f * g * migot);
            Przemiany.dysk(sw, baza, o.x, o.y, o.z, prawo, gora, 1.6f + 0.8f * noc,
                    Swieta.ZLOTO, (0.18f + 0.2f * noc) * g * migot);
            float blysk = Przemiany.garb(ms, GWIAZDA + 60, 160);
            float pr = Bestie.cz(ms, GWIAZDA, GWIAZDA + 1500);
            // The rays fade quadratically over 1.5 s. For example, at pr = 0.5 they are at a
            // quarter of the star's scale.
            float praA = (1.0f - pr) * (1.0f - pr) * g;
            if (blysk > 0.01f)
                Przemiany.dysk(sw, baza, o.x, o.y, o.z, prawo, gora, 3.2f,
                        0xFFF2C8, 0.6f * blysk);
            if (praA > 0.01f) {
                Vector3f doK = new Vector3f(przod).negate();
                for (int i = 0; i < 8; i++) {
                    // Eight rays are spaced 45° apart and rotate at 0.6 rad/s, alternating between
                    // 2.4 and 1.4 long. They grow from 60% to full length.
                    double k = i * Math.PI / 4 + t * 0.6;
                    float dl = (i % 2 == 0 ? 2.4f : 1.4f)
                            * (0.6f + 0.4f * EfektySwiat.easeOut(pr));
                    Vector3f kier = new Vector3f(prawo)
                            .mul((float) Math.cos(k))
                            .add(new Vector3f(gora).mul((float) Math.sin(k)));
                    Przemiany.smuga(sw, baza,
                            new Vector3f(kier).mul(0.15f).add(o),
                            new Vector3f(kier).mul(dl).add(o), doK, 0.06f,
                            0xFFE9A8, 0.7f * praA, 0);
                }
            }
        }

        // Śnieżny puch rozsypuje się, gdy drzewko się chowa.
        float tp = (ms - CHOWA_OD) / 1000.0f;
        if (tp > 0) {
            // Flakes fade in over 100 ms, then fade out from 4550 to 5300 ms.
            float a = Przemiany.gladko(ms, CHOWA_OD, CHOWA_OD + 100)
                    * (1.0f - Bestie.cz(ms, CHOWA_OD + 300, ZYCIE));
            for (float[] q : s.puch) {
                float x = Swieta.lot(q[0], 2.5f, tp);
                float z = Swieta.lot(q[2], 2.5f, tp);
                // Flakes start 0.3 above the feet, and the rising launch is offset by a growing
                // fall.
                float y = 0.3f + Swieta.lot(q[1], 2.5f, tp) - Swieta.spadek(1.2f, 2.5f, tp);
                Swieta.platek(sz, baza, (float) (p.poz.x - kamera.x) + x,
                        (float) (p.poz.y - kamera.y) + y,
                        (float) (p.poz.z - kamera.z) + z, prawo, gora,
                        q[3] * (1 + tp), Swieta.SNIEG, 0.85f * a);
            }
        }
    }

    /**
     * Returns 0 before ignition and ramps up over 60 ms. After GWIAZDA + 300 it twinkles between
     * 0.44 and 1.0, with the height term in the phase making the twinkle ripple along the tree. It
     * then fades out over the first 250 ms of hiding.
     */
    private static float jasnoscLampki(Stan s, int i, long ms) {
        long t0 = zapal(s.ly[i]);
        if (ms < t0) return 0;
        float on = Bestie.cz(ms, t0, t0 + 60);
        if (ms > GWIAZDA + 300)
            on *= 0.72f + 0.28f * (float) Math.sin(ms * 0.006 + s.faza[i] - s.ly[i] * 2.5);
        return on * (1.0f - Bestie.cz(ms, CHOWA_OD, CHOWA_OD + 250));
    }

    private static void cialo(Minecraft mc, PoseStack ps, Bufory bufory,
                              Vec3 kamera, Przemiany.Pojawienie p, long ms) {
        // Drives the arm lift and body deformation over 80–670 ms, while alpha fades between 370
        // and 700 ms.
        float e = EfektySwiat.easeIn(Bestie.cz(ms, 80, 670));
        float a = 1 - Przemiany.gladko(ms, 370, 700);
        if (a <= 0.01f) return;
        PlayerSkin skin = EfektySwiat.skin(mc, p.nick);
        PlayerModel model = Przemiany.model(mc, skin);
        model.rightArm.zRot = 0.5f * e;
        model.leftArm.zRot = -0.5f * e;
        // The body tint shifts from white to green over the first 300 ms.
        int tint = Przemiany.miesz(0xffffff, 0x7CE08A,
                Przemiany.gladko(ms, 0, 300));
        Przemiany.cialo(ps, bufory, kamera, p, skin, model, 0,
                1 - 0.3f * e, 1 - 0.95f * e, 0, EfektySwiat.argb(a, tint),
                15728880);
    }
}
