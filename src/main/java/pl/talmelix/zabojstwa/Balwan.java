/*
 * Draws and sounds a time-driven snowman transformation that lasts `ZYCIE` milliseconds. `start`
 * creates a `Stan` with a yaw turned toward the camera and random velocities for 36 snow crumbs,
 * and stores it in `p.stan`. After that, `tick` and `rysuj` are called with the elapsed time `ms`
 * and read that state back. `tick` only plays sounds at fixed moments. `rysuj` computes every
 * shape directly from `ms`: growing balls, accessories, waving, melting, crumbs and a puddle.
 * Nothing is carried between frames except `Stan`.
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
 * Przemiana w bałwana: ciało gracza znika, pojawiają się kolejno trzy śnieżne kule, potem oczy
 * i uśmiech z węgla, nos z marchewki, guziki, szalik, ręce z patyków i kapelusz. Prawa ręka macha,
 * kapelusz się uchyla, a na koniec bałwan topnieje i zostaje plama śniegu.
 */
final class Balwan {
    private Balwan() {}

    /**
     * Total duration in milliseconds. The puddle fade in `rysuj` ends exactly at this value.
     */
    static final long ZYCIE = 4_600L;

    /**
     * The three balls start at 200, 370 and 540 ms, and each grows over 300 ms.
     */
    private static final long KULE_OD = 200L;       // pierwsza kula; kolejne co 170 ms
    private static final long DODATKI = 900L;       // oczy, nos, szalik, ręce, kapelusz
    private static final long MACHA_OD = 1_500L;
    private static final long MACHA_DO = 2_700L;
    /**
     * The melt runs from 2950 to 3800 ms. The leftover fade `zostaje` begins 100 ms after it ends
     * and lasts until `ZYCIE`.
     */
    private static final long TOPNIEJE_OD = 2_950L;
    private static final long TOPNIEJE_DO = 3_800L;

    private static final float[] KULA_R = {0.50f, 0.37f, 0.27f}; // dolna największa
    /**
     * Index 0 is the bottom ball. These are unscaled heights; accessories multiply them by the
     * squash factor `sy` themselves.
     */
    private static final float[] KULA_Y = {0.44f, 1.12f, 1.60f}; // środki kul

    private static final int SNIEG_CIEN = 0x9FB8DC; // cień śniegu na bryle
    private static final int WEGIEL = 0x1A1A20;
    private static final int MARCHEW = 0xF07A1E;
    private static final int PATYK = 0x5A3A22;
    private static final int SZALIK = 0xC8202A;

    /**
     * Per-effect state, created once in `start` and cast back from `p.stan` in `rysuj`.
     */
    private static final class Stan {
        float obrot;
        /** Okruchy śniegu: [prędkość x, prędkość y, prędkość z, rozmiar]. */
        final float[][] puch = new float[36][4];
    }

    static void start(Minecraft mc, Przemiany.Pojawienie p) {
        Stan s = new Stan();
        Random los = p.los;
        Vec3 d = p.kamera.subtract(p.poz);
        // atan2(dx, dz) of the vector toward the camera. `rotateY` by this angle sends local +Z
        // onto the horizontal direction from the figure to the camera, so the face, built on +Z,
        // looks at the viewer.
        s.obrot = (float) Math.atan2(d.x, d.z);
        for (float[] q : s.puch) {
            double k = los.nextFloat() * Math.PI * 2;
            // The horizontal speed is 1.0 to 2.8 in a random direction, the upward speed is 0.5 to
            // 2.5, and the size is 0.08 to 0.18.
            float v = 1.0f + 1.8f * los.nextFloat();
            q[0] = (float) Math.cos(k) * v;
            q[1] = 0.5f + 2.0f * los.nextFloat();
            q[2] = (float) Math.sin(k) * v;
            q[3] = 0.08f + 0.10f * los.nextFloat();
        }
        p.stan = s;
    }

    static void tick(Minecraft mc, Przemiany.Pojawienie p, long ms) {
        Vec3 o = p.poz.add(0, 1, 0);
        // Each sound uses its own first argument to `p.raz` (0 to 6). The three ball sounds fall
        // at 200, 370 and 540 ms, with pitch rising 0.8, 1.0, 1.2.
        for (int i = 0; i < 3; i++)
            if (p.raz(i, ms >= KULE_OD + i * 170L))
                Przemiany.graj(mc, SoundEvents.SNOW_PLACE, o, 1.0f, 0.8f + 0.2f * i);
        if (p.raz(3, ms >= DODATKI))
            Przemiany.graj(mc, SoundEvents.WOOD_PLACE, o, 0.7f, 1.4f);
        if (p.raz(4, ms >= MACHA_OD))
            Przemiany.graj(mc, SoundEvents.SNOW_GOLEM_AMBIENT, o, 1.0f, 1.1f);
        if (p.raz(5, ms >= TOPNIEJE_OD))
            Przemiany.graj(mc, SoundEvents.SNOW_BREAK, o, 1.2f, 0.7f);
        if (p.raz(6, ms >= 3_400L))
            Przemiany.graj(mc, SoundEvents.POWDER_SNOW_STEP, p.poz, 1.0f, 0.6f);
    }

    static void rysuj(PoseStack ps, Bufory bufory, Vec3 kamera, Vector3f prawo, Vector3f gora, Vector3f przod,
                      Przemiany.Pojawienie p, long ms) {
        Minecraft mc = Minecraft.getInstance();
        Stan s = (Stan) p.stan;
        Matrix4f baza = ps.last().pose();
        // The brightness is sampled once, one block above the feet, and applied to every shape of
        // the frame.
        float jas = Swieta.jasnosc(p.poz.add(0, 1, 0));

        // przez pierwsze 600 ms widać jeszcze znikające ciało gracza
        if (ms < 600L)
            cialo(mc, ps, bufory, kamera, p, ms);

        float t = ms / 1000f;
        // `top` runs from 0 to 1 during the melt. `zostaje` runs from 1 to 0 between 3900 ms and
        // `ZYCIE`, and it fades everything, including the puddle.
        float top = EfektySwiat.easeIn(Bestie.cz(ms, TOPNIEJE_OD, TOPNIEJE_DO));
        float zostaje = 1.0f - Przemiany.gladko(ms, TOPNIEJE_DO + 100L, ZYCIE);

        // topnienie: bryła spłaszcza się i rozlewa na boki
        float sy = 1.0f - 0.86f * top;
        // When fully melted, the height is 0.14 of normal and the width is 1.45 times normal.
        float sxz = 1.0f + 0.45f * top;
        // The sway is faded in between 900 and 1200 ms and cancelled by `(1 - top)`, so a melted
        // body no longer rocks.
        float pochyl = 0.05f * (float) Math.sin(t * 3f) * Bestie.cz(ms, 900L, 1_200L) * (1.0f - top);

        Matrix4f m = Swieta.w(baza, p.poz, kamera).rotateY(s.obrot).rotateZ(pochyl);
        // Only the balls use this scaled matrix. Accessories use `m` and apply `sy` and `sxz` to
        // their positions by hand, so the melt moves them without flattening them.
        Matrix4f mKule = new Matrix4f(m).scale(sxz, sy, sxz);
        VertexConsumer br = Swieta.bryla(bufory);

        // trzy kule, kolejno, z lekkim przeskokiem (overshoot)
        for (int i = 0; i < 3; i++) {
            // easeOutBack makes the radius briefly exceed its final size. Example: the middle ball
            // grows from 370 to 670 ms.
            float k = Bestie.easeOutBack(Bestie.cz(ms, KULE_OD + i * 170L, KULE_OD + i * 170L + 300L));
            // This skips balls that have not started yet, so no zero-size geometry is emitted.
            if (k <= 0.01f)
                continue;
            Swieta.kula(br, mKule, 0, KULA_Y[i], 0, KULA_R[i] * k, 0.94f, Swieta.SNIEG, SNIEG_CIEN, zostaje, jas);
        }

        // All accessories scale in together between 900 and 1160 ms through `d`. Before 900 ms the
        // whole block is skipped.
        float d = Bestie.easeOutBack(Bestie.cz(ms, DODATKI, DODATKI + 260L));
        if (d > 0.01f) {
            float spada = EfektySwiat.easeIn(Bestie.cz(ms, 3_100L, 3_600L)); // dopiero przy topnieniu
            float rzA = zostaje;
            // przechył głowy podczas machania
            float glowaKat = 0.12f * Przemiany.gladko(ms, MACHA_OD, 1_800L) * (1.0f - Przemiany.gladko(ms, 2_500L, MACHA_DO));
            // przy topnieniu głowa opada
            float hy = KULA_Y[2] * sy - 0.90f * spada * KULA_Y[2] * sy;
            // `hy` equals `KULA_Y[2]*sy*(1 - 0.9*spada)`. When fully melted it is 1.60*0.14*0.1,
            // about 0.022, so the head ends almost at ground level.
            Matrix4f g = new Matrix4f(m).translate(0, hy, 0).rotateZ(glowaKat).scale(d);
            float r = KULA_R[2];
            // oczy z węgla
            Swieta.kostkaS(br, g, -0.09f, 0.07f, r - 0.02f, 0.035f, 0.035f, 0.030f, WEGIEL, rzA, jas);
            Swieta.kostkaS(br, g, 0.09f, 0.07f, r - 0.02f, 0.035f, 0.035f, 0.030f, WEGIEL, rzA, jas);
            // nos z marchewki, przy topnieniu opada
            Matrix4f nos = new Matrix4f(g).translate(0, 0, r - 0.03f).rotateX(0.25f * spada);
            Swieta.kostka(br, nos, -0.040f, -0.030f, 0.00f, 0.040f, 0.040f, 0.130f, MARCHEW, rzA, jas);
            Swieta.kostka(br, nos, -0.025f, -0.015f, 0.130f, 0.025f, 0.025f, 0.240f, MARCHEW, rzA, jas);
            // uśmiech z węgielków
            for (int i = -2; i <= 2; i++) {
                float x = i * 0.060f;
                // The height follows 0.012*i² above -0.10, giving -0.052 at the ends and -0.10 in
                // the middle, an upward curve.
                float y = -0.10f + 0.012f * i * i;
                Swieta.kostkaS(br, g, x, y, r - 0.035f, 0.020f, 0.020f, 0.020f, WEGIEL, rzA, jas);
            }
            // guziki na środkowej kuli
            for (int i = 0; i < 3; i++) {
                // The buttons sit at unscaled heights 0.95, 1.11 and 1.27 on the middle ball.
                float y = (0.95f + i * 0.16f) * sy;
                // This is the sphere surface at that height, sqrt(R² - dy²) widened by `sxz`. For
                // the first button, dy = 0.95 - 1.12 = -0.17, so z = sqrt(0.1369 - 0.0289), about
                // 0.329. `max(0, …)` keeps the root defined if a height falls outside the ball.
                float z = (float) Math.sqrt(Math.max(0,
                        KULA_R[1] * KULA_R[1] - (y / sy - KULA_Y[1]) * (y / sy - KULA_Y[1]))) * sxz;
                // `m` carries no `d` scale, so the button size is multiplied by `d` here.
                Swieta.kostkaS(br, m, 0, y, z - 0.01f, 0.035f * d, 0.035f * d, 0.030f * d, WEGIEL, rzA, jas);
            }
            // szalik w paski i jego zwisający koniec
            float szy = (KULA_Y[1] + KULA_R[1] * 0.82f) * sy;
            for (int i = 0; i < 12; i++) {
                float k = (float) (Math.PI * 2 * i / 12);
                Matrix4f sc = new Matrix4f(m).translate(0, szy, 0).rotateY(k).translate(0, 0, 0.25f * sxz);
                // There are twelve segments 30° apart on a ring of radius 0.25*sxz; every third
                // segment (i = 0, 3, 6, 9) takes the lighter colour.
                Swieta.kostkaS(br, sc, 0, 0, 0, 0.075f * d, 0.060f * d, 0.040f * d, i % 3 == 0 ? 0xF4F4F4 : SZALIK, rzA, jas);
            }
            Matrix4f kon = new Matrix4f(m).translate(0.14f, szy - 0.02f, 0.22f * sxz)
                    .rotateZ(0.15f + 0.10f * (float) Math.sin(t * 4f)).rotateX(-0.25f);
            // The hanging end reaches 0.34*d*sy downward and swings with sin(4t).
            Swieta.kostka(br, kon, -0.055f * d, -0.34f * d * sy, -0.030f, 0.055f * d, 0, 0.030f, SZALIK, rzA, jas);
            // ręce z patyków z odnogą; macha tylko prawa, przy topnieniu opadają
            for (int b = -1; b <= 1; b += 2) {
                // Only the right arm waves, at ±0.45 rad with 0.012 rad/ms, which is a period of
                // about 524 ms. The wave fades in over 1500–1750 ms and out over 2450–2700 ms.
                float macha = b > 0
                        ? (float) Math.sin((ms - MACHA_OD) * 0.012) * 0.45f
                        * Przemiany.gladko(ms, MACHA_OD, MACHA_OD + 250L) * (1.0f - Przemiany.gladko(ms, MACHA_DO - 250L, MACHA_DO))
                        : 0;
                // podniesienie machającej ręki
                float podnies = b > 0 ? 0.60f
                        * Przemiany.gladko(ms, MACHA_OD, MACHA_OD + 250L)
                        * (1.0f - Przemiany.gladko(ms, MACHA_DO - 250L, MACHA_DO)) : 0;
                // The shoulder sits 0.08 above the middle ball's centre and drops toward the
                // ground as `spada` grows.
                float ry = (KULA_Y[1] + 0.08f) * sy - 0.90f * spada * KULA_Y[1] * sy;
                Matrix4f r2 = new Matrix4f(m).translate(b * KULA_R[1] * 0.85f * sxz, ry, 0)
                        .rotateZ(b * (0.45f + podnies + macha - 1.20f * spada)).scale(d);
                Swieta.kostka(br, r2, b > 0 ? 0 : -0.55f, -0.025f, -0.025f, b > 0 ? 0.55f : 0, 0.025f, 0.025f,
                        PATYK, rzA, jas);
                // The branch sits 0.42 along the stick and is angled a further 0.70 rad outward.
                Matrix4f pal = new Matrix4f(r2).translate(b * 0.42f, 0, 0).rotateZ(b * 0.70f);
                Swieta.kostka(br, pal, b > 0 ? 0 : -0.16f, -0.018f, -0.018f, b > 0 ? 0.16f : 0, 0.018f, 0.018f,
                        PATYK, rzA, jas);
            }
            // kapelusz: raz się uchyla, przy topnieniu zsuwa się z głowy
            float uchyl = 0.22f * Przemiany.garb(ms, 1_850L, 220.0f);
            Matrix4f c = new Matrix4f(g).translate(0, r - 0.04f + uchyl, 0).rotateZ(-0.12f + 0.5f * uchyl);
            if (spada > 0)
                c.translate(0.35f * spada, -0.20f * spada, 0.15f * spada).rotateZ(-1.20f * spada);
            // rondo
            Swieta.kostka(br, c, -0.24f, 0, -0.24f, 0.24f, 0.04f, 0.24f, WEGIEL, rzA, jas);
            // główka i wstążka
            Swieta.kostka(br, c, -0.160f, 0.04f, -0.160f, 0.160f, 0.36f, 0.160f, WEGIEL, rzA, jas);
            // The band is 0.005 wider than the crown, so it shows around it instead of being
            // hidden inside.
            Swieta.kostka(br, c, -0.165f, 0.06f, -0.165f, 0.165f, 0.12f, 0.165f, SZALIK, rzA, jas);

            // A small flat piece sits on the front of the band at z = 0.165.
            Swieta.kostkaS(br, c, 0.10f, 0.13f, 0.165f, 0.04f, 0.04f, 0.01f, 0x2E8B44, rzA, jas);
        }

        // okruchy śniegu: przy składaniu kul i przy topnieniu
        VertexConsumer sz = Przemiany.szklo(bufory);
        Vector3f o = new Vector3f((float) (p.poz.x - kamera.x), (float) (p.poz.y - kamera.y),
                (float) (p.poz.z - kamera.z));
        // There are two bursts: `raz` 0 starts at 150 ms as the balls assemble, and `raz` 1 at the
        // start of the melt. Each burst lasts 1.2 s.
        for (int raz = 0; raz < 2; raz++) {
            long t0 = raz == 0 ? KULE_OD - 50 : TOPNIEJE_OD;
            float tp = (ms - t0) / 1000f;
            if (tp <= 0 || tp > 1.2f)
                continue;
            // The alpha reaches full within 0.125 s, then falls linearly to zero at 1.2 s.
            float a = Math.min(1f, tp * 8f) * (1f - tp / 1.2f);
            // The even-index crumbs belong to the first burst and the odd-index ones to the
            // second, 18 crumbs each.
            for (int i = raz; i < s.puch.length; i += 2) {
                float[] q = s.puch[i];
                float x = Swieta.lot(q[0], 2.6f, tp);
                float z = Swieta.lot(q[2], 2.6f, tp);
                float y = 0.25f + Swieta.lot(q[1], 2.6f, tp) - Swieta.spadek(1.5f, 2.6f, tp);
                Swieta.platek(sz, baza, o.x + x, o.y + y, o.z + z, prawo, gora, q[3] * (1f + tp),
                        Swieta.SNIEG, 0.85f * a);
            }
        }
        // The puddle fades in between 200 and 500 ms, and its radius grows from 0.9 to 1.6 as
        // `top` reaches 1.
        float plama = Przemiany.gladko(ms, 200L, 500L) * zostaje;
        Przemiany.dysk(sz, baza, o.x, o.y + 0.02f, o.z, new Vector3f(1, 0, 0), new Vector3f(0, 0, 1),
                0.9f + 0.7f * top, Swieta.SNIEG, 0.6f * plama); // plama rośnie przy topnieniu
    }

    /** Znikające ciało gracza: rozkłada ręce, wydłuża się w górę i zwęża, blednie. */
    private static void cialo(Minecraft mc, PoseStack ps, Bufory bufory, Vec3 kamera,
                              Przemiany.Pojawienie p, long ms) {
        // The arms spread over 50–550 ms, while the alpha fades over 250–580 ms.
        float e = EfektySwiat.easeIn(Bestie.cz(ms, 50L, 550L));
        float a = 1.0f - Przemiany.gladko(ms, 250L, 580L);
        // This skips building the model once the body is nearly invisible, from about 580 ms.
        if (a <= 0.01f)
            return;
        PlayerSkin skin = EfektySwiat.skin(mc, p.nick);
        PlayerModel model = Przemiany.model(mc, skin);
        model.rightArm.zRot = 0.6f * e;
        model.leftArm.zRot = -0.6f * e;
        // The tint blends between the two colours over the first 250 ms.
        int tint = Przemiany.miesz(0xFFFFFF, 0xF0F6FF, Przemiany.gladko(ms, 0, 250));
        Przemiany.cialo(ps, bufory, kamera, p, skin, model, 0, 1.0f + 0.2f * e, 1.0f - 0.6f * e, 0,
                EfektySwiat.argb(a, tint), 0xF000F0);
    }
}
