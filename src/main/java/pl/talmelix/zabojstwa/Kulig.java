/*
 * Animates a sleigh with four reindeer flying an arc over a spawn point, and plays its sounds.
 * start draws the random per-instance data into a Stan and stores it in p.stan, so it must run
 * before tick and rysuj, which cast that field back. tick plays sounds once each, keyed by p.raz
 * indices, as the elapsed time ms passes set marks. rysuj runs per frame: a fading player figure,
 * then the sleigh, reindeer and effects. Every position comes from gdzie on one path parameter.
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
 * Kulig — sanie z zaprzęgiem reniferów przelatują łukiem nad miejscem pojawienia,
 * gubiąc iskry, złote drobinki i dzwoneczki.
 */
final class Kulig {
    static final long ZYCIE = 4800;

    // Okno czasowe przelotu (ms) i kształt toru.
    private static final long LOT_OD = 450;
    /**
     * The flight lasts LOT_DO - LOT_OD = 3100 ms, and every release time below is measured inside
     * this window.
     */
    private static final long LOT_DO = 3550;
    /**
     * The path runs from w = -13 blocks at u = 0 to w = +13 at u = 1, centred near the spawn
     * point.
     */
    private static final float DLUGOSC = 26f;  // wzdłuż toru
    private static final float NAD = 3.0f;     // wysokość nad punktem startowym
    private static final float LUK = 2.2f;     // wznios krzywej toru

    private static final float SKALA = 1.4f;

    /**
     * These counts size the arrays in Stan and fix how many sparks, bells and gold motes exist for
     * the whole run.
     */
    private static final int ISKRY = 90;
    private static final int DZWONKI = 9;
    private static final int ZLOTE = 26;

    // Kolory sań i reniferów.
    private static final int SANIE = 0xB81C26;
    private static final int RENIFER = 0x7A5132;
    private static final int RENIFER_JASNY = 0xC9A27A;
    private static final int POROZE = 0x4A3020;
    private static final int SKORA = 0xF0C8A8;

    // Dane losowane przy starcie.
    private static final class Stan {
        /**
         * The unit direction the sleigh travels in XZ, set so the path crosses the camera's line
         * of sight.
         */
        float bx, bz; // kierunek toru w osi XZ
        float ox, oz; // przesunięcie toru
        final float[][] iskry = new float[ISKRY][5]; // u, x, y, życie(ms), kolor
        /**
         * Bell release points are ordered by index along the path, because start spaces them
         * evenly before adding jitter.
         */
        final float[][] dzwonki = new float[DZWONKI][3]; // u zrzutu, znos boczny, faza
        final float[][] zlote = new float[ZLOTE][4]; // x, y, z, faza
    }

    private Kulig() {}

    static void start(Minecraft mc, Przemiany.Pojawienie p) {
        Stan s = new Stan();
        Random los = p.los;

        // Tor biegnie w poprzek kierunku patrzenia, w losową stronę.
        Vec3 d = p.poz.subtract(p.kamera).multiply(1, 0, 1);
        // If the camera is almost straight above the spawn point, the horizontal difference is
        // near zero and cannot be normalized, so +Z is used instead.
        if (d.lengthSqr() < 0.0001) d = new Vec3(0, 0, 1);
        d = d.normalize();
        int strona = los.nextBoolean() ? 1 : -1;
        // (bx, bz) is d turned 90° in XZ, flipped by strona. For example d = (0, 0, 1) with strona
        // = 1 gives bx = -1, bz = 0.
        s.bx = (float) -d.z * strona;
        s.bz = (float) d.x * strona;
        // The offset shifts the path 1.2 blocks past the spawn point, on the side away from the
        // camera.
        s.ox = (float) d.x * 1.2f;
        s.oz = (float) d.z * 1.2f;

        for (float[] q : s.iskry) {
            // Release points fall between u = 0.04 and 0.96, so no spark starts right at an end of
            // the path. Lifetimes range from 700 to 1600 ms.
            q[0] = 0.04f + 0.92f * los.nextFloat();
            q[1] = (los.nextFloat() - 0.5f) * 0.6f;
            q[2] = (los.nextFloat() - 0.5f) * 0.4f;
            q[3] = 700 + 900f * los.nextFloat();
            q[4] = los.nextFloat(); // <=0.6 złota, >0.6 biała
        }
        for (int i = 0; i < DZWONKI; i++) {
            // Bells are spaced evenly from u = 0.12 (i = 0) to u = 0.90 (i = 8), then jittered by
            // up to ±0.025.
            s.dzwonki[i][0] = 0.12f + 0.78f * i / (DZWONKI - 1) + (los.nextFloat() - 0.5f) * 0.05f;
            s.dzwonki[i][1] = (los.nextFloat() - 0.5f) * 1.2f;
            s.dzwonki[i][2] = los.nextFloat() * 6.0f;
        }
        for (float[] q : s.zlote) {
            q[0] = (los.nextFloat() - 0.5f) * 0.6f;
            // The phase in q[3] does two jobs: it sets the spiral's angle, and rysuj uses q[3]*60
            // as an extra start delay of up to 360 ms.
            q[1] = 0.2f + 1.6f * los.nextFloat();
            q[2] = (los.nextFloat() - 0.5f) * 0.6f;
            q[3] = los.nextFloat() * 6.0f;
        }
        // This is stored last, and tick and rysuj both cast p.stan to Stan, so they rely on this
        // assignment.
        p.stan = s;
    }

    static void tick(Minecraft mc, Przemiany.Pojawienie p, long ms) {
        Stan s = (Stan) p.stan;
        // Index 0 with a true condition plays the opening chime one block above the spawn point.
        if (p.raz(0, true)) {
            Przemiany.graj(mc, SoundEvents.AMETHYST_BLOCK_CHIME, p.poz.add(0, 1, 0), 1.0f, 1.3f);
        }
        // Dzwonki zaprzęgu — dzwonią co 210 ms tam, gdzie akurat są sanie.
        for (int i = 0; i < 14; i++) {
            // Fourteen bells sound at 570, 780, … up to 3300 ms, using indices 1 to 14. Each is
            // placed where the path was at its scheduled time t, not at ms, so a late tick does
            // not misplace it. The position comes from Bestie.cz directly, without the easing in
            // lot.
            long t = 570 + i * 210L;
            if (p.raz(1 + i, ms >= t)) {
                float u = Bestie.cz(t, LOT_OD, LOT_DO);
                Vec3 o = gdzie(p, s, u);
                // Even and odd bells alternate pitch between 1.9 and 1.6.
                Przemiany.graj(mc, SoundEvents.NOTE_BLOCK_BELL.value(), o, 0.55f, (i % 2 == 0 ? 1.9f : 1.6f));
            }
        }
        // Index 16 plays once at the fixed path point u = 0.45, whatever the sleigh's current
        // position.
        if (p.raz(16, ms >= 1850)) {
            Przemiany.graj(mc, SoundEvents.PLAYER_LEVELUP, gdzie(p, s, 0.45f), 0.5f, 1.6f);
        }
    }

    /** Punkt toru sań dla udziału u∈[0,1] (parabola ze szczytem w u=0.5). */
    private static Vec3 gdzie(Przemiany.Pojawienie p, Stan s, float u) {
        // The height is a parabola in u: u = 0 or 1 gives 3.0, u = 0.25 gives 3 + 2.2*0.75 = 4.65,
        // and u = 0.5 gives the peak 5.2.
        float w = (u - 0.5f) * DLUGOSC;
        float y = NAD + LUK * (1f - (2f * u - 1f) * (2f * u - 1f));
        return p.poz.add(s.ox + s.bx * w, y, s.oz + s.bz * w);
    }

    /** Udział przelotu — z lekkim przyspieszeniem pod koniec. */
    private static float lot(long ms) {
        float u = Bestie.cz(ms, LOT_OD, LOT_DO);
        // The easing keeps the ends fixed, f(0) = 0 and f(1) = 1, but lags in the middle: f(0.5) =
        // 0.46 + 0.01 = 0.47. Its slope rises from 0.92 at the start to 1.16 at the end, which
        // gives the speed-up.
        return u * 0.92f + 0.08f * u * u * u;
    }

    static void rysuj(PoseStack ps, Bufory bufory, Vec3 kamera, Vector3f prawo, Vector3f gora, Vector3f przod,
                      Przemiany.Pojawienie p, long ms) {
        Minecraft mc = Minecraft.getInstance();
        Stan s = (Stan) p.stan;
        Matrix4f baza = ps.last().pose();
        // noc feeds the glow alphas and sizes below, so effects get stronger when it is larger.
        float noc = Przemiany.noc(mc);
        // t in seconds drives all the periodic motion: the rocking, the running legs and the nose
        // flicker.
        float t = ms / 1000f;

        // Postać gracza unosi ręce i znika, zanim nadlecą sanie.
        if (ms < 800) cialo(mc, ps, bufory, kamera, p, ms);

        float u = lot(ms);
        // u is computed even outside the flight, because the trail, sparks and bells keep drawing
        // after the sleigh is gone. The bounds are strict, so the models are never drawn at the
        // path's ends.
        boolean leci = ms > LOT_OD && ms < LOT_DO;
        VertexConsumer br = Swieta.bryla(bufory);

        // Zaprzęg i sanie.
        if (leci) {
            Vec3 o = gdzie(p, s, u);
            // The heading comes from a 0.01 step further along the path. The min keeps that sample
            // inside [0, 1].
            Vec3 dalej = gdzie(p, s, Math.min(1f, u + 0.01f));
            Vec3 kier = dalej.subtract(o).normalize();
            // The yaw turns local +X onto the travel direction. asin is fed a value clamped to
            // [-1, 1], so rounding cannot make it return NaN.
            float yaw = (float) Math.atan2(-kier.z, kier.x);
            float pitch = (float) Math.asin(Math.max(-1, Math.min(1, kier.y)));
            // Brightness never drops below 0.55, so the sleigh stays visible in darkness.
            float jas = Math.max(0.55f, Swieta.jasnosc(o));
            // Alpha is the product of a gladko rise over [LOT_OD, LOT_OD+250] and one minus a
            // gladko term over the last 250 ms of the flight.
            float a = Przemiany.gladko(ms, LOT_OD, LOT_OD + 250) * (1f - Przemiany.gladko(ms, LOT_DO - 250, LOT_DO));
            float kolys = 0.06f * (float) Math.sin(t * 5f); // łagodne kołysanie

            Matrix4f m = Swieta.w(baza, o, kamera).rotateY(yaw).rotateZ(pitch + kolys).scale(SKALA);
            sanie(br, m, jas, a);

            // Renifery: 4 w zaprzęgu, kopyta stukają z fazą biegu.
            for (int r = 0; r < 4; r++) {
                // Two pairs of reindeer: r = 0 and 1 at x = 2.0, r = 2 and 3 at x = 3.35, with z
                // alternating -0.32 and +0.32. The front pair sits 0.05 higher, and r = 2, the
                // front left one, gets the red nose.
                float x = 2.0f + (r / 2) * 1.35f;
                float z = r % 2 == 0 ? -0.32f : 0.32f;
                float faza = t * 11f + r * 0.9f + (r / 2) * 1.7f;
                // Taking |sin| makes the hop bounce between 0 and 0.07, twice per stride cycle.
                float hop = 0.07f * (float) Math.abs(Math.sin(faza));
                renifer(br, new Matrix4f(m).translate(x, 0.25f + hop + 0.05f * (r / 2), z),
                        faza, r == 2, jas, a);
            }
        }

        // Efekty: iskrząca smuga, złote drobinki, upadające dzwoneczki.
        VertexConsumer sw = Przemiany.swiatlo(bufory);
        // Przygotowuje bufor szkła (sam bufor nie jest tu używany).
        Przemiany.szklo(bufory);
        // The spawn point relative to the camera. The dysk coordinates below are camera-relative
        // and drawn with baza.
        Vector3f pz = new Vector3f((float) (p.poz.x - kamera.x), (float) (p.poz.y - kamera.y),
                (float) (p.poz.z - kamera.z));

        // Złote drobinki unoszące się spiralnie z miejsca pojawienia.
        for (float[] q : s.zlote) {
            // tt counts seconds since the mote's start, which is 150 ms plus its phase delay.
            // Motes are drawn only while tt is in (0, 1.8].
            float tt = (ms - 150 - q[3] * 60) / 1000f;
            if (tt <= 0 || tt > 1.8f) continue;
            // Alpha rises over the first 0.2 s and then falls linearly. At tt = 0.1 it is 0.5 * (1
            // - 0.1/1.8) ≈ 0.47.
            float a = Math.min(1f, tt * 5f) * (1f - tt / 1.8f);
            float y = q[1] + 1.4f * tt + 0.6f * tt * tt;
            // The mote circles with radius 0.25 at 4 rad/s while it rises with a quadratic
            // speed-up.
            float x = q[0] + 0.25f * (float) Math.sin(tt * 4f + q[3]);
            float z = q[2] + 0.25f * (float) Math.cos(tt * 4f + q[3]);
            Przemiany.dysk(sw, baza, pz.x + x, pz.y + y, pz.z + z, prawo, gora, 0.16f,
                    Swieta.ZLOTO, (0.35f + 0.3f * noc) * a);
            Przemiany.dysk(sw, baza, pz.x + x, pz.y + y, pz.z + z, prawo, gora, 0.045f,
                    0xFFFFFF, 0.9f * a);
        }

        // Świecąca smuga za saniami, najjaśniejsza przy saniach.
        if (u > 0) {
            // The trail covers the last 0.16 of path behind u, sampled at 25 points, giving 24
            // segments.
            float od = Math.max(0f, u - 0.16f);
            int n = 24;
            Vector3f prev = null;
            for (int i = 0; i <= n; i++) {
                float uu = od + (u - od) * i / n;
                Vec3 q = gdzie(p, s, uu).add(0, 0.12, 0);
                Vector3f cur = new Vector3f((float) (q.x - kamera.x), (float) (q.y - kamera.y),
                        (float) (q.z - kamera.z));
                float f = (float) i / n;
                // The f² weight makes the sleigh end (f = 1) brightest; the middle sample (f =
                // 0.5) has 0.25. The fade runs over [LOT_DO-300, LOT_DO+400], so the trail
                // outlasts the flight.
                float a = f * f * (1f - Przemiany.gladko(ms, LOT_DO - 300, LOT_DO + 400));
                if (prev != null) {
                    // The camera is at the origin in these coordinates, so the negated point is
                    // the direction toward the camera.
                    Vector3f doK = new Vector3f(cur).negate().normalize();
                    // An identity matrix is passed instead of baza, so these camera-relative
                    // points skip the pose stack transform.
                    Przemiany.smuga(sw, new Matrix4f(), prev, cur, doK, 0.22f, Swieta.ZLOTO,
                            (0.18f + 0.25f * noc) * a, (0.18f + 0.25f * noc) * a);
                    Przemiany.smuga(sw, new Matrix4f(), prev, cur, doK, 0.05f, 0xFFF4D0,
                            0.7f * a, 0.7f * a);
                }
                prev = cur;
            }
        }

        // Iskry opadające i gasnące za saniami.
        for (float[] q : s.iskry) {
            float uq = q[0];
            // A spark appears only once u has passed its release point. t0 is the time for that
            // point under a linear mapping of the flight window: uq = 0.5 gives 450 + 1550 = 2000
            // ms.
            if (u < uq) continue;
            long t0 = LOT_OD + (long) (uq * (LOT_DO - LOT_OD));
            long w = ms - t0;
            // Sparks older than their lifetime q[3] are skipped, so each one is drawn for at most
            // 1.6 s.
            if (w > q[3]) continue;
            float tt = w / 1000f;
            float f = w / q[3];
            Vec3 o = gdzie(p, s, uq);
            // A spark drifts 0.2 blocks/s along the path and falls 0.5*tt + 0.4*tt² from its
            // jittered start.
            float x = (float) (o.x - kamera.x) + q[1] + s.bx * 0.2f * tt;
            float y = (float) (o.y - kamera.y) + q[2] - 0.5f * tt - 0.4f * tt * tt;
            float z = (float) (o.z - kamera.z) + s.bz * 0.2f * tt;
            // Alpha fades linearly with age f and flickers between 0.3 and 1 times that. q[4] both
            // offsets the flicker and picks white above 0.6, gold otherwise.
            float a = (1f - f) * (0.65f + 0.35f * (float) Math.sin(w * 0.03 + q[4] * 9));
            int kol = q[4] > 0.6f ? 0xFFFFFF : Swieta.ZLOTO;
            Przemiany.dysk(sw, baza, x, y, z, prawo, gora, 0.13f, kol, (0.3f + 0.3f * noc) * a);
            Przemiany.dysk(sw, baza, x, y, z, prawo, gora, 0.035f, 0xFFFFFF, 0.9f * a);
        }

        // Dzwoneczki z uprzęży spadające w dół (oszczędnie: jeden bryłowy dzwonek).
        for (float[] q : s.dzwonki) {
            // Spadają dopiero gdy zaprzęg przejdzie nad ich punktem puszczenia.
            if (u < q[0]) continue;
            // Bell timing mirrors the sparks, but the bell lives a fixed 1.6 s and fades out
            // between 1100 and 1600 ms.
            long t0 = LOT_OD + (long) (q[0] * (LOT_DO - LOT_OD));
            float tt = (ms - t0) / 1000f;
            if (tt > 1.6f) continue;
            Vec3 o = gdzie(p, s, q[0]);
            float x = (float) (o.x - kamera.x) + s.bx * (0.8f * tt) + q[1] * 0.3f * tt;
            float z = (float) (o.z - kamera.z) + s.bz * (0.8f * tt);
            // A bell drops 0.2 below the path, then falls faster each moment (1.8*tt²) while
            // drifting along the path and sideways by q[1].
            float y = (float) (o.y - kamera.y) - 0.2f - 0.8f * tt - 1.8f * tt * tt;
            float a = 1f - Przemiany.gladko((long) (tt * 1000), 1100, 1600);
            float bujanie = 0.5f * (float) Math.sin(tt * 12f + q[2]);
            // q[2] sets the bell's fixed heading and the phase of its ±0.5 rad swing.
            Matrix4f m = new Matrix4f(baza).translate(x, y, z).rotateY(q[2]).rotateZ(bujanie);
            dzwonek(br, m, a);
            Przemiany.dysk(sw, baza, x, y, z, prawo, gora, 0.35f, Swieta.ZLOTO, (0.2f + 0.25f * noc) * a);
        }

        // Poświata czerwonego nosa prowadzącego renifera i ciepłe światło nad saniami.
        if (leci) {
            float a = Przemiany.gladko(ms, LOT_OD, LOT_OD + 250) * (1f - Przemiany.gladko(ms, LOT_DO - 250, LOT_DO));
            Vec3 o = gdzie(p, s, u);
            // bok is the travel direction turned to -Z in the sleigh's frame. So 0.32*SKALA
            // sideways lines up with the lead reindeer at z = -0.32, and the 3.97*SKALA forward
            // offset reaches its head. Pitch is ignored here.
            Vec3 kier = gdzie(p, s, Math.min(1f, u + 0.01f)).subtract(o).normalize();
            Vec3 bok = new Vec3(kier.z, 0, -kier.x).normalize();
            Vec3 nos = o.add(kier.scale(SKALA * 3.97f)).add(0, SKALA, 0).add(bok.scale(0.32f * SKALA));
            // The nose glow flickers between 0.7 and 1 of its alpha at 9 rad/s.
            Przemiany.dysk(sw, baza, (float) (nos.x - kamera.x), (float) (nos.y - kamera.y),
                    (float) (nos.z - kamera.z), prawo, gora, 0.45f, 0xFF3030,
                    (0.35f + 0.35f * noc) * a * (0.85f + 0.15f * (float) Math.sin(t * 9)));
            // Szeroka, ciepła poświata nad saniami.
            Vec3 lat = o.add(kier.scale(SKALA * 0.9f)).add(0, 1.19f, 0);
            // The glow radius grows from 1.1 to 1.1 + noc.
            Przemiany.dysk(sw, baza, (float) (lat.x - kamera.x), (float) (lat.y - kamera.y),
                    (float) (lat.z - kamera.z), prawo, gora, 1.1f + noc, Swieta.CIEPLY,
                    (0.12f + 0.25f * noc) * a);
        }
    }

    // ===================== Sanie =====================

    /** Niskie sanie na złotych płozach z postacią w czerwonym stroju i workiem prezentów. */
    private static void sanie(VertexConsumer br, Matrix4f m, float jas, float a) {
        // Płozy — wygięte ku górze z przodu, złote.
        for (int s = -1; s <= 1; s += 2) {
            // The two runners sit at z = ±0.36, one per pass of s = -1 and s = 1.
            float z = s * 0.36f;
            // Prosta sekcja płozy.
            Swieta.kostka(br, m, -0.75f, 0.0f, z - 0.035f, 0.7f, 0.06f, z + 0.035f, Swieta.ZLOTO, a, jas);
            // Wygięcie z przodu.
            Matrix4f dziob = new Matrix4f(m).translate(0.7f, 0.03f, z).rotateZ(0.9f);
            Swieta.kostka(br, dziob, 0.0f, -0.03f, -0.035f, 0.32f, 0.03f, 0.035f, Swieta.ZLOTO, a, jas);
            Swieta.kostka(br, m, 0.92f, 0.22f, z - 0.035f, 1.04f, 0.27f, z + 0.035f, Swieta.ZLOTO, a, jas);
            // Wsporniki łączące płozy z korpusem.
            Swieta.kostka(br, m, -0.50f, 0.05f, z - 0.03f, -0.42f, 0.22f, z + 0.03f, Swieta.ZLOTO, a, jas);
            Swieta.kostka(br, m, 0.35f, 0.05f, z - 0.03f, 0.43f, 0.22f, z + 0.03f, Swieta.ZLOTO, a, jas);
        }
        // Korpus — niski, szeroki.
        Swieta.kostka(br, m, -0.72f, 0.20f, -0.42f, 0.55f, 0.55f, 0.42f, SANIE, a, jas);
        // The body is built from steps that rise toward the front, giving the bow its curve.
        Swieta.kostka(br, m, 0.55f, 0.25f, -0.40f, 0.72f, 0.62f, 0.40f, SANIE, a, jas);
        // Wyginany dziób (stopniowanie ku przodowi).
        Swieta.kostka(br, m, 0.72f, 0.40f, -0.38f, 0.82f, 0.74f, 0.38f, SANIE, a, jas);
        // Tył — wyższa ściana oparcia.
        Swieta.kostka(br, m, -0.82f, 0.20f, -0.42f, -0.60f, 0.95f, 0.42f, SANIE, a, jas);
        // Złote listwy burt.
        Swieta.kostka(br, m, -0.73f, 0.53f, -0.43f, 0.56f, 0.58f, -0.40f, Swieta.ZLOTO, a, jas);
        Swieta.kostka(br, m, -0.73f, 0.53f,  0.40f, 0.56f, 0.58f,  0.43f, Swieta.ZLOTO, a, jas);
        // Złota listwa na oparciu.
        Swieta.kostka(br, m, -0.83f, 0.92f, -0.43f, -0.59f, 0.98f, 0.43f, Swieta.ZLOTO, a, jas);
        // Złota listwa na dziobie.
        Swieta.kostka(br, m, 0.80f, 0.72f, -0.39f, 0.84f, 0.77f, 0.39f, Swieta.ZLOTO, a, jas);
        // Postać w czerwonym stroju.
        Swieta.kostka(br, m, -0.5f, 0.55f, -0.2f, -0.12f, 1.02f, 0.2f, 0xC81E28, a, jas);
        // The trim, face and beard overlap the coat box slightly, so no gaps show between them.
        Swieta.kostka(br, m, -0.52f, 0.55f, -0.21f, -0.10f, 0.62f, 0.21f, 0xF4F4F4, a, jas); // obszycie
        Swieta.kostka(br, m, -0.46f, 1.02f, -0.13f, -0.20f, 1.28f, 0.13f, SKORA, a, jas);   // twarz
        Swieta.kostka(br, m, -0.20f, 0.96f, -0.14f, -0.15f, 1.16f, 0.14f, 0xF8F8F8, a, jas); // broda
        // Czapka z białym rondem i pomponem.
        Swieta.kostka(br, m, -0.47f, 1.26f, -0.14f, -0.19f, 1.33f, 0.14f, 0xF8F8F8, a, jas);
        Swieta.kostka(br, m, -0.43f, 1.33f, -0.11f, -0.23f, 1.45f, 0.11f, 0xC81E28, a, jas);
        Swieta.kostka(br, m, -0.52f, 1.42f, -0.07f, -0.36f, 1.52f, 0.07f, 0xC81E28, a, jas);
        Swieta.kostka(br, m, -0.60f, 1.42f, -0.05f, -0.50f, 1.52f, 0.05f, 0xF8F8F8, a, jas);
        // Ręce.
        Swieta.kostka(br, m, -0.20f, 0.78f, -0.26f,  0.12f, 0.88f, -0.16f, 0xC81E28, a, jas);
        Swieta.kostka(br, m, -0.20f, 0.78f,  0.16f,  0.12f, 0.88f,  0.26f, 0xC81E28, a, jas);
        // Worek i wystające z niego prezenty.
        Swieta.kula(br, m, -0.56f, 1.0f, 0.06f, 0.30f, 1.10f, 0x2E6B3A, 0x163A20, a, jas);
        // The two presents are boxes that partly sink into the sack sphere, so they appear to
        // stick out of it.
        Swieta.kostka(br, m, -0.66f, 1.22f, -0.05f, -0.46f, 1.40f, 0.15f, Swieta.ZLOTO, a, jas);
        Swieta.kostka(br, m, -0.52f, 1.24f, 0.08f, -0.36f, 1.36f, 0.24f, 0x3FA9FF, a, jas);
    }

    // ===================== Renifer =====================

    private static void renifer(VertexConsumer br, Matrix4f m, float faza, boolean czerwonyNos,
                                float jas, float a) {
        // Tułów.
        Swieta.kostka(br, m, -0.38f, 0.28f, -0.13f, 0.32f, 0.58f, 0.13f, RENIFER, a, jas);
        // Brzuch.
        Swieta.kostka(br, m, -0.30f, 0.26f, -0.10f, 0.22f, 0.30f, 0.10f, RENIFER_JASNY, a, jas);
        // Ogon.
        Swieta.kostka(br, m, -0.44f, 0.48f, -0.05f, -0.36f, 0.60f, 0.05f, 0xF0E6D8, a, jas);
        // Szyja + głowa.
        Matrix4f s = new Matrix4f(m).translate(0.26f, 0.50f, 0.0f).rotateZ(0.75f + 0.08f * (float) Math.sin(faza));
        // The neck nods ±0.08 rad around 0.75 in time with the stride phase.
        Swieta.kostka(br, s, -0.06f, -0.08f, -0.08f, 0.30f, 0.08f, 0.08f, RENIFER, a, jas);
        // The head is turned back by 0.95 rad relative to the neck, leaving it tilted 0.2 rad
        // below level at rest.
        Matrix4f g = new Matrix4f(s).translate(0.30f, 0.0f, 0.0f).rotateZ(-0.95f);
        Swieta.kostka(br, g, -0.04f, -0.10f, -0.09f, 0.22f, 0.08f, 0.09f, RENIFER, a, jas);
        // Pysk + nos (lśniący czerwony u prowadzącego).
        Swieta.kostka(br, g, 0.20f, -0.08f, -0.05f, 0.26f, -0.02f, 0.05f, czerwonyNos ? 0xFF2A2A : 0x2A1A14, a, czerwonyNos ? 1f : jas);
        // Uszy i poroże.
        for (int s2 = -1; s2 <= 1; s2 += 2) {
            Swieta.kostka(br, g, -0.02f, 0.06f, s2 * 0.08f - 0.02f, 0.04f, 0.10f, s2 * 0.13f, RENIFER_JASNY, a, jas);
            // Each antler tilts 0.35 rad outward, to the side given by s2.
            Matrix4f p = new Matrix4f(g).translate(0.02f, 0.08f, s2 * 0.05f).rotateX(s2 * 0.35f);
            Swieta.kostka(br, p, -0.015f, 0.0f, -0.015f, 0.015f, 0.26f, 0.015f, POROZE, a, jas);
            Swieta.kostka(br, p, -0.10f, 0.20f, -0.015f, 0.015f, 0.23f, 0.015f, POROZE, a, jas);
            Swieta.kostka(br, p, 0.0f, 0.12f, -0.015f, 0.09f, 0.15f, 0.015f, POROZE, a, jas);
            Swieta.kostka(br, p, -0.06f, 0.20f, -0.015f, -0.03f, 0.30f, 0.015f, POROZE, a, jas);
        }
        // Nogi — ruch biegu.
        for (int n = 0; n < 4; n++) {
            float x = n < 2 ? 0.22f : -0.28f;
            float z = (n % 2 == 0) ? -0.08f : 0.08f;
            // Front legs (n < 2) and hind legs swing π apart, and right legs lag by 0.4 rad. Each
            // swing spans ±0.6 rad.
            float kat = 0.6f * (float) Math.sin(faza + (n < 2 ? 0f : (float) Math.PI) + (n % 2) * 0.4f);
            Matrix4f l = new Matrix4f(m).translate(x, 0.32f, z).rotateZ(kat);
            Swieta.kostka(br, l, -0.035f, -0.32f, -0.035f, 0.035f, 0.0f, 0.035f, RENIFER, a, jas);
            Swieta.kostka(br, l, -0.04f, -0.34f, -0.04f, 0.04f, -0.28f, 0.04f, 0x2A1A14, a, jas); // kopyto
        }
        // Złota uprząż na piersi.
        Swieta.kostka(br, m, 0.20f, 0.30f, -0.14f, 0.26f, 0.58f, 0.14f, Swieta.ZLOTO, a, jas);
    }

    // ===================== Dzwonek maleńki =====================

    private static void dzwonek(VertexConsumer br, Matrix4f m, float a) {
        // All parts use brightness 1, so the bell shows the same in any light.
        Swieta.kostka(br, m, -0.07f, -0.07f, -0.07f, 0.07f, -0.02f, 0.07f, Swieta.ZLOTO, a, 1f); // brzeg
        Swieta.kostka(br, m, -0.05f, -0.02f, -0.05f, 0.05f, 0.06f, 0.05f, 0xE8B83A, a, 1f); // czasza
        Swieta.kostka(br, m, -0.015f, 0.06f, -0.015f, 0.015f, 0.09f, 0.015f, 0xC89A2A, a, 1f); // uchwyt
        Swieta.kostka(br, m, -0.02f, -0.10f, -0.02f, 0.02f, -0.07f, 0.02f, 0x5A4010, a, 1f); // serce
    }

    // ===================== Postać gracza =====================

    private static void cialo(Minecraft mc, PoseStack ps, Bufory bufory, Vec3 kamera, Przemiany.Pojawienie p, long ms) {
        // The figure fades out between 200 and 750 ms. Below 0.01 alpha nothing is built.
        float a = 1.0f - Przemiany.gladko(ms, 200, 750);
        if (a <= 0.01f) return;
        // e goes from 0 to 1 over the first 600 ms. It raises both arms by up to 0.9 rad and tips
        // the head back by up to 0.4 rad.
        float e = Przemiany.gladko(ms, 0, 600); // zachwyt — ręce w górę
        PlayerSkin skin = EfektySwiat.skin(mc, p.nick);
        PlayerModel model = Przemiany.model(mc, skin);
        model.rightArm.zRot = 0.9f * e;
        model.leftArm.zRot = -0.9f * e;
        model.head.xRot = -0.4f * e;
        // The push/pop pair keeps the lift translation from reaching anything drawn after the
        // figure.
        ps.pushPose();
        // The lift grows as e², reaching 0.35 blocks once e = 1.
        ps.translate(0f, 0.35f * e * e, 0f); // lekkie uniesienie w zachwycie
        // Pełne oświetlenie (0xF000F0).
        Przemiany.cialo(ps, bufory, kamera, p, skin, model, 0, 1f, 1f, 1f,
                EfektySwiat.argb(a, Przemiany.miesz(0xFFFFFF, 0xFFD870, e)), 0xF000F0);
        // The tint is white blended toward gold as e grows, with the fading alpha a.
        ps.popPose();
    }
}
