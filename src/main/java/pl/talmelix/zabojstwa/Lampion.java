/*
 * Client-side timed effect in which a player's figure spins and shrinks into a paper lantern that
 * unfolds, lights, drifts upward shedding sparks, dims and dissolves into smoke. start must run
 * first: it draws all random values from p.los into a Stan stored in p.stan, which every other
 * method casts back. tick plays sound cues as the elapsed time ms passes each stage. rysuj draws a
 * frame from ms and that Stan alone and never changes the Stan, so any moment can be drawn without
 * earlier frames. podstawa and macierz place the lantern, plomien sets its brightness, and
 * promien, papier and kolor build and shade the paper.
 */
package pl.talmelix.zabojstwa;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import pl.talmelix.render.Bufory;

final class Lampion {

    // Czasy efektu w milisekundach.
    static final long ZYCIE = 5600;
    /**
     * The stage windows overlap on purpose: unfolding starts at 420 ms while the figure is still
     * curling until 760, and the paper starts to vanish at 4600 before the light is fully out at
     * 4780.
     */
    private static final long ZWIJA_OD = 120, ZWIJA_DO = 760;     // zwinięcie postaci
    private static final long ROZKLADA_OD = 420, ROZKLADA_DO = 1080; // rozłożenie papieru
    private static final long ZAPALA = 720;                        // zapłon
    private static final long UNOSI_OD = 950;                      // początek lotu w górę
    private static final long GASNIE_OD = 4050, GASNIE_DO = 4780;  // światło gaśnie
    private static final long ZNIKA_OD = 4600, ZNIKA_DO = 5500;    // papier znika

    /**
     * H is the lantern height and R_MAX its widest radius in model units before macierz scales
     * them.
     */
    private static final float H = 1.3f, R_DOL = 0.33f, R_MAX = 0.55f;
    private static final int PANELE = 8;
    /**
     * KOL samples positions across one panel (0 to 1). WIERSZE samples height fractions, packed
     * tighter toward 1 where promien's dome curves fastest.
     */
    private static final float[] KOL = {0.00f, 0.06f, 0.20f, 0.36f, 0.50f, 0.64f, 0.80f, 0.94f, 1.00f};
    private static final float[] WIERSZE = {0.00f, 0.03f, 0.07f, 0.13f, 0.20f, 0.28f, 0.37f, 0.46f,
            0.55f, 0.63f, 0.70f, 0.76f, 0.81f, 0.86f, 0.90f, 0.935f, 0.962f, 0.982f, 0.995f, 1.00f};
    /**
     * Plain RGB colours. Alpha is added later through EfektySwiat.argb.
     */
    private static final int CIEPLY = 0xFFA040, ZLOTY = 0xFFC870, BIALY = 0xFFF0D2;

    /**
     * A spark launched at t0 with velocity in blocks per second, a lifetime in ms and a core
     * radius r.
     */
    private record Iskra(long t0, float vx, float vy, float vz, long zycie, float r) {}
    /**
     * A smoke puff born at t0 with an offset x/z from the lantern axis, a rise speed vy and a
     * growth radius r.
     */
    private record Klab(long t0, float x, float z, float vy, float r) {}

    private static final class Stan {
        /**
         * kierunek is the drift heading in radians, faza a phase offset for all the sway sines,
         * and obrot the starting spin in degrees.
         */
        float kierunek, faza, obrot;
        final List<Iskra> iskry = new ArrayList<>();
        final List<Klab> dym = new ArrayList<>();
    }

    private Lampion() {}

    static void start(Minecraft mc, Przemiany.Pojawienie p) {
        Stan s = new Stan();
        Random los = p.los;
        s.kierunek = los.nextFloat() * (float) Math.PI * 2f; // w którą stronę unosi się lampion
        s.faza = los.nextFloat() * 6f;
        s.obrot = los.nextFloat() * 360f;

        for (int i = 0; i < 18; i++) { // iskry spadające podczas lotu
            // Spark start times fall between 870 and 4680 ms, so sparks fall only while the
            // lantern is flying and lit.
            long t0 = UNOSI_OD - 80 + (long) (los.nextFloat() * 3810);
            double k = los.nextFloat() * Math.PI * 2d;
            float v = 0.12f + 0.20f * los.nextFloat();
            s.iskry.add(new Iskra(t0, (float) Math.cos(k) * v,
                    -0.15f - 0.25f * los.nextFloat(), (float) Math.sin(k) * v,
                    700 + (long) (los.nextFloat() * 700), 0.035f + 0.035f * los.nextFloat()));
        }
        for (int i = 0; i < 7; i++) { // dym pod koniec żywota
            // Puffs start between 4660 and 5110 ms, near the end of the flame, and rysuj shows
            // each one for 1600 ms.
            s.dym.add(new Klab(ZYCIE - 940 + (long) (los.nextFloat() * 450),
                    (los.nextFloat() - 0.5f) * 0.4f, (los.nextFloat() - 0.5f) * 0.4f,
                    0.35f + 0.30f * los.nextFloat(), 0.45f + 0.35f * los.nextFloat()));
        }
        p.stan = s;
    }

    static void tick(Minecraft mc, Przemiany.Pojawienie p, long ms) {
        Vec3 piers = p.poz.add(0, 1.1, 0);
        // Each p.raz call carries its own index (0–3) alongside its time condition, so the four
        // cues stay separate.
        if (p.raz(0, true)) { // szelest papieru
            Przemiany.graj(mc, SoundEvents.BOOK_PAGE_TURN, piers, 1.0f, 0.8f);
        }
        if (p.raz(1, ms >= ROZKLADA_OD)) { // rozkładanie
            Przemiany.graj(mc, SoundEvents.BOOK_PAGE_TURN, piers, 1.0f, 1.2f);
            Przemiany.graj(mc, SoundEvents.BOOK_PAGE_TURN, piers, 0.7f, 1.45f);
        }
        if (p.raz(2, ms >= ZAPALA)) { // zapłon
            Przemiany.graj(mc, SoundEvents.FLINTANDSTEEL_USE, piers, 0.9f, 1.15f);
            Przemiany.graj(mc, SoundEvents.FIRE_AMBIENT, piers, 0.7f, 1.3f);
        }
        // Played 60 ms before the flame reaches zero, at the lantern's current raised position
        // rather than at the chest.
        if (p.raz(3, ms >= GASNIE_DO - 60)) { // zgaśnięcie
            Przemiany.graj(mc, SoundEvents.CANDLE_EXTINGUISH,
                    podstawa(p, ms), 1.2f, 0.85f);
        }
    }

    // --- ruch -----------------------------------------------------------------

    private static float wznies(long ms) { // uniesienie podstawy lampionu (bloki)
        // Small 0.12-block lift while the paper unfolds, then a lift that speeds up from UNOSI_OD.
        float unos = 0.12f * EfektySwiat.easeOut(Bestie.cz(ms, ROZKLADA_OD, ROZKLADA_DO));
        float t = Math.max(0, ms - UNOSI_OD) / 1000f;
        // The exponent 1.8 makes the climb speed up. One second after UNOSI_OD (ms 1950) the term
        // is 0.72 blocks, and at ms 2950 it is 0.72·2^1.8 ≈ 2.51.
        return unos + 0.72f * (float) Math.pow(t, 1.8); // przyspieszenie — odlatuje
    }

    private static Vec3 podstawa(Przemiany.Pojawienie p, long ms) {
        Stan s = (Stan) p.stan;
        float w = wznies(ms);
        float t = ms / 1000f;
        // Forward sway along the heading. It fades in between 650 and 1750 ms and grows with
        // height w, so the lantern wanders more the higher it flies.
        float dryf = (0.18f + 0.05f * w) * (float) Math.sin(1.1f * t + s.faza)
                * Bestie.cz(ms, 650, 1750);
        float wBok = (0.08f + 0.02f * w) * (float) Math.sin(1.7f * t + s.faza * 1.3f);
        // (cx, cz) is the unit heading. Adding −cz·wBok and cx·wBok moves the lantern sideways, at
        // right angles to the drift.
        double cx = Math.cos(s.kierunek), cz = Math.sin(s.kierunek);
        return p.poz.add(cx * dryf - cz * wBok, 0.50 + w, cz * dryf + cx * wBok);
    }

    private static Matrix4f macierz(Matrix4f baza, Przemiany.Pojawienie p, long ms, Vec3 kamera,
                                    float szer, float wys) {
        Stan s = (Stan) p.stan;
        Vec3 o = podstawa(p, ms);
        float t = ms / 1000f;
        float kolys = Bestie.cz(ms, 880, 1550); // kołysanie narasta po zapłonie
        // The two tilts have separate frequencies and phases so the wobble never repeats. Both
        // scale with kolys, so the lantern hangs straight before ignition.
        float przechyl = (float) Math.toRadians(7.0 * Math.sin(1.6 * t + s.faza)) * kolys;
        float przechyl2 = (float) Math.toRadians(3.5 * Math.sin(2.3 * t + s.faza * 0.7)) * kolys;
        // The lantern spins at a steady 24°/s, plus an extra 120° added while the paper unfolds.
        float obrot = (float) Math.toRadians(s.obrot + 24f * t
                + 120f * EfektySwiat.easeOut(Bestie.cz(ms, ROZKLADA_OD, ROZKLADA_DO)));
        // The tilts are applied inside a rotation by kierunek, so the main tilt follows the drift
        // heading. Rotating back by −kierunek keeps the net spin equal to obrot. szer scales X and
        // Z together so the paper widens evenly.
        return new Matrix4f(baza)
                .translate((float) (o.x - kamera.x), (float) (o.y - kamera.y), (float) (o.z - kamera.z))
                .rotateY(s.kierunek)
                .rotateZ(przechyl).rotateX(przechyl2)
                .rotateY(obrot - s.kierunek)
                .scale(szer, wys, szer);
    }

    private static float plomien(long ms) { // siła ognia: 0 zgaszony, ok. 1 pełny ogień
        // The lantern gives no light before ZAPALA (720) or after GASNIE_DO (4780). Inside that
        // window the value ramps up over 160 ms, flashes near 890 ms and flickers between about
        // 0.80 and 1.00.
        if (ms < ZAPALA || ms > GASNIE_DO) {
            return 0f;
        }
        float zapal = Bestie.cz(ms, ZAPALA, ZAPALA + 160);
        float blysk = 0.35f * Przemiany.garb(ms, ZAPALA + 170, 110);
        float migot = 0.90f + 0.06f * (float) Math.sin(ms * 0.023)
                + 0.04f * (float) Math.sin(ms * 0.041 + 1.3);
        float gasnie = 1f - Przemiany.gladko(ms, GASNIE_DO - 410, GASNIE_DO); // gaśnięcie
        // Two brief dips at 4120 and 4300 ms make the flame sputter before its final fade over the
        // last 410 ms. The final max keeps a deep dip from going negative.
        gasnie *= 1f - 0.55f * Przemiany.garb(ms, GASNIE_OD + 70, 45)
                - 0.65f * Przemiany.garb(ms, GASNIE_OD + 250, 50);
        return Math.max(0f, (zapal + blysk) * migot * gasnie);
    }

    // --- geometria papieru ------------------------------------------------------

    private static float promien(float v) { // profil: dół rozszerza się do R_MAX, górę zamyka łuk
        // The lower 80% is a quadratic flare from 0.33 at v=0 to 0.55 at v=0.8. Above that a
        // quarter-ellipse closes the top: v=0.9 gives 0.55·√0.75 ≈ 0.476 and v=1 gives 0. Both
        // pieces meet at 0.55.
        if (v <= 0.80f) {
            float u = 1f - v / 0.80f;
            return R_DOL + 0.22f * (1f - u * u);
        }
        float u = (v - 0.80f) / 0.20f;
        return R_MAX * (float) Math.sqrt(Math.max(0f, 1f - u * u));
    }

    // --- rysowanie ---------------------------------------------------------------

    static void rysuj(PoseStack ps, Bufory bufory, Vec3 kamera, Vector3f prawo, Vector3f gora,
                      Vector3f przod, Przemiany.Pojawienie p, long ms) {
        Minecraft mc = Minecraft.getInstance();
        Stan s = (Stan) p.stan;
        Matrix4f baza = ps.last().pose();

        // The body is drawn first and only before 800 ms; cialo also returns early once its fade
        // is finished.
        if (ms < 800) { // zwijająca się sylwetka postaci
            cialo(mc, ps, bufory, kamera, p, ms);
        }

        float rozklad = Bestie.cz(ms, ROZKLADA_OD, ROZKLADA_DO);
        float katU = EfektySwiat.easeOut(rozklad);
        // promień odpięty od kąta: przeregulowanie easeOutBack = wylot papieru ponad kształt koła
        float promU = Bestie.easeOutBack(rozklad);
        float widac = Przemiany.gladko(ms, ROZKLADA_OD, 680)
                * (1f - Przemiany.gladko(ms, ZNIKA_OD, ZNIKA_DO));
        float L = plomien(ms);

        // Width follows promU, which can overshoot 1, and is floored at 0.02 so the matrix never
        // collapses. Height grows from 30% to full size.
        Matrix4f m = macierz(baza, p, ms, kamera, Math.max(0.02f, promU), 0.30f + 0.70f * EfektySwiat.easeOut(rozklad));
        VertexConsumer vc = Przemiany.szklo(bufory);

        if (widac > 0.004f) { // papierowe ciało
            papier(vc, m, katU, L, widac, ms);
        }

        for (Klab k : s.dym) { // kłęby dymu pod koniec żywota
            long w = ms - k.t0;
            if (w < 0 || w > 1600) {
                continue;
            }
            float t = w / 1600f;
            // Puffs rise from where the lantern top was at the puff's own start time, so they stay
            // in place instead of following the lantern.
            Vec3 o = podstawa(p, k.t0).add(k.x, H + w / 1000f * k.vy, k.z);
            // Fades in over 200 ms and out with (1−t)², for example 0.22·1·0.25 = 0.055 at t=0.5.
            float a = 0.22f * Math.min(1f, w / 200f) * (1f - t) * (1f - t);
            Przemiany.dysk(vc, baza, (float) (o.x - kamera.x), (float) (o.y - kamera.y),
                    (float) (o.z - kamera.z), prawo, gora, 0.15f + k.r * EfektySwiat.easeOut(t),
                    0x8E8780, a);
        }

        vc = Przemiany.swiatlo(bufory);
        // srodek and ogien are already camera-relative world points after m. That is why the glows
        // and plomyk are drawn with baza, not m.
        Vector3f srodek = m.transformPosition(new Vector3f(0, H * 0.42f, 0));
        Vector3f ogien = m.transformPosition(new Vector3f(0, 0.07f * H, 0));
        // gladko(ms, 0, 260) fades the warm body glow in over the first 260 ms. It then fades out
        // between ignition and 420 ms after it.
        float zar = Przemiany.gladko(ms, ZWIJA_OD - 120, 260)
                * (1f - Przemiany.gladko(ms, ZAPALA, ZAPALA + 420));
        if (zar > 0.004f) { // poświata wokół postaci przed zapłonem
            Vec3 c = p.poz.add(0, 1.0, 0);
            float r = 0.9f + 0.5f * Przemiany.gladko(ms, ZWIJA_OD, ZWIJA_DO);
            Przemiany.dysk(vc, baza, (float) (c.x - kamera.x), (float) (c.y - kamera.y), (float) (c.z - kamera.z),
                    prawo, gora, r, CIEPLY, 0.42f * zar);
            Przemiany.dysk(vc, baza, (float) (c.x - kamera.x), (float) (c.y - kamera.y), (float) (c.z - kamera.z),
                    prawo, gora, r * 0.45f, ZLOTY, 0.35f * zar);
        }

        if (L > 0.004f) {
            float w = widac; // poświata znika razem z papierem
            float n = Przemiany.noc(mc); // w nocy poświata jest większa i jaśniejsza
            Przemiany.dysk(vc, baza, srodek.x, srodek.y, srodek.z, prawo, gora, 0.62f,
                    CIEPLY, 0.32f * L * w); // szeroka ciepła poświata wnętrza
            Przemiany.dysk(vc, baza, ogien.x, ogien.y + 0.04f, ogien.z, prawo, gora, 0.34f,
                    ZLOTY, 0.55f * L * w); // żar przy ogniu
            plomyk(vc, baza, ogien, prawo, gora, L * w, ms); // płomyk
            // Three wide halos of falling strength tint the surroundings, each widened and
            // brightened at night through n.
            Przemiany.dysk(vc, baza, srodek.x, srodek.y, srodek.z, prawo, gora, 1.7f + 0.4f * n,
                    CIEPLY, (0.20f + 0.22f * n) * L * w); // duża barwna kula oświetlająca otoczenie
            Przemiany.dysk(vc, baza, srodek.x, srodek.y, srodek.z, prawo, gora, 3.4f + 1.2f * n,
                    0xFF8A30, (0.085f + 0.13f * n) * L * w);
            Przemiany.dysk(vc, baza, srodek.x, srodek.y, srodek.z, prawo, gora, 6.5f + 2.5f * n,
                    0xFF7A28, (0.035f + 0.06f * n) * L * w);
            // The lift in blocks times 1000 is passed to cz over 0..3500, so the ground glow
            // weakens as the lantern climbs toward 3.5 blocks.
            float nisko = 1f - Bestie.cz((long) (wznies(ms) * 1000), 0, 3500);
            if (nisko > 0f) { // blask płonącego lampionu na ziemi (widać gdy unosi się nisko)
                // Uses fixed world axes X and Z instead of the camera vectors, so this disc lies
                // flat on the ground under the spawn point.
                Przemiany.dysk(vc, baza, (float) (p.poz.x - kamera.x), (float) (p.poz.y + 0.03 - kamera.y),
                        (float) (p.poz.z - kamera.z), new Vector3f(1, 0, 0), new Vector3f(0, 0, 1),
                        2.2f, CIEPLY, 0.30f * L * nisko);
            }
        }

        float blysk = Przemiany.garb(ms, ZAPALA + 60, 120); // wewnętrzny błysk zapłonu
        if (blysk > 0.01f) {
            Przemiany.dysk(vc, baza, srodek.x, srodek.y, srodek.z, prawo, gora, 2.4f,
                    ZLOTY, 0.5f * blysk);
        }

        for (Iskra i : s.iskry) { // spadające iskry
            long w = ms - i.t0;
            if (w < 0 || w > i.zycie) {
                continue;
            }
            float t = w / 1000f;
            float f = (float) w / i.zycie;
            Vec3 o = podstawa(p, i.t0);
            float x = (float) (o.x - kamera.x) + i.vx * t;
            // Simple ballistic path from the lantern base at launch: a small 0.06 start lift, the
            // initial downward vy, and a 0.18·t² fall.
            float y = (float) (o.y - kamera.y) + 0.06f + i.vy * t - 0.18f * t * t;
            float z = (float) (o.z - kamera.z) + i.vz * t;
            // A (1−f)² fade times a flicker, with i.t0 as the phase so sparks don't twinkle in
            // sync.
            float a = (1f - f) * (1f - f) * (0.75f + 0.25f * (float) Math.sin(w * 0.05 + i.t0));
            Przemiany.dysk(vc, baza, x, y, z, prawo, gora, i.r * 4f, CIEPLY, 0.22f * a);
            Przemiany.dysk(vc, baza, x, y, z, prawo, gora, i.r, BIALY, 0.9f * a);
        }
    }

    /**
     * Builds eight curved panels around the axis, sorts them far to near and emits each as a 9×20
     * vertex grid of quads.
     */
    private static void papier(VertexConsumer vc, Matrix4f m, float katU, float L, float widac, long ms) {
        // kamera w układzie modelu: odległość do środka każdego panelu wyznacza kolejność rysowania
        Vector3f kam = new Matrix4f(m).invert().transformPosition(new Vector3f(0, 0, 0));
        float katKam = (float) Math.atan2(kam.z, kam.x);
        // The panel angle grows with katU: at 1 the eight panels close a full circle. At 0.5, krok
        // is π/8 and start is 0, so the panels cover angles 0 to π. The 0.03 floor keeps panels
        // from collapsing to a single angle.
        float krok = (float) (Math.PI / 4.0) * Math.max(0.03f, katU);
        float start = -(PANELE * krok) / 2f + (float) (Math.PI / 2.0); // rozpięcie centrowane wokół +Z
        Integer[] kolejnosc = new Integer[PANELE];
        float[] odl = new float[PANELE];
        for (int i = 0; i < PANELE; i++) {
            kolejnosc[i] = i;
            float k = start + (i + 0.5f) * krok;
            float dx = kam.x - (float) Math.cos(k) * R_MAX;
            float dz = kam.z - (float) Math.sin(k) * R_MAX;
            float dy = kam.y - H * 0.50f;
            // Squared distance from the camera to each panel's mid-height centre on the R_MAX
            // circle is enough for ordering.
            odl[i] = dx * dx + dy * dy + dz * dz;
        }
        Arrays.sort(kolejnosc, (a, b) -> Float.compare(odl[b], odl[a])); // malarski: od tyłu

        int ileK = KOL.length, ileW = WIERSZE.length;
        // The scratch grid is indexed column-major (c·ileW + r) and overwritten for every panel,
        // so it must be filled before that panel's quads are emitted.
        float[] px = new float[ileK * ileW], py = new float[ileK * ileW], pz = new float[ileK * ileW];
        int[] kol = new int[ileK * ileW];

        for (int panel : kolejnosc) {
            for (int c = 0; c < ileK; c++) {
                float u = KOL[c];
                float k = start + (panel + u) * krok;
                // Each panel bulges by up to 5% at its middle (u=0.5). The edge columns get zebro
                // 0.5 to read as darker ribs.
                float wypuk = 1f + 0.05f * (float) Math.sin(Math.PI * u);
                float zebro = (c == 0 || c == ileK - 1) ? 0.5f : 1f;
                float cos = (float) Math.cos(k), sin = (float) Math.sin(k);
                // 1 where the paper column points toward or away from the camera, 0 where it is
                // seen edge-on. kolor uses it to make edge-on paper more opaque.
                float wBok = Math.abs((float) Math.cos(k - katKam));
                for (int r = 0; r < ileW; r++) {
                    float v = WIERSZE[r];
                    float pr = promien(v) * wypuk;
                    int i = c * ileW + r;
                    px[i] = cos * pr;
                    py[i] = v * H;
                    pz[i] = sin * pr;
                    kol[i] = kolor(pr, v, L, wBok, zebro, widac);
                }
            }
            for (int c = 0; c < ileK - 1; c++) {
                for (int r = 0; r < ileW - 1; r++) {
                    // b is the same row one column over, and +1 is the next row up. Each panel
                    // gives 8×19 = 152 quads.
                    int a = c * ileW + r, b = (c + 1) * ileW + r;
                    Przemiany.quad(vc, m,
                            px[a], py[a], pz[a], kol[a],
                            px[b], py[b], pz[b], kol[b],
                            px[b + 1], py[b + 1], pz[b + 1], kol[b + 1],
                            px[a + 1], py[a + 1], pz[a + 1], kol[a + 1]);
                }
            }
        }
    }

    private static int kolor(float r, float v, float L, float naWprost, float zebro, float widac) {
        float dy = (v - 0.07f) * H;
        // Inverse-square-like falloff from the flame at height 0.07·H. Next to the flame (r=0.33,
        // v=0.07) at L=1, I ≈ 1.75. High up (r=0.55, v=0.8), I ≈ 0.30, so only areas near the
        // flame get the pale blend above 0.60.
        float I = 0.40f / (r * r + dy * dy + 0.12f) * L; // natężenie światła ognia w danym punkcie
        int c = Przemiany.miesz(0x7A2C12, 0xF07E28, Math.min(1f, I * 1.5f));
        c = Przemiany.miesz(c, 0xFFE6B8, (I - 0.60f) * 1.3f);
        c = Przemiany.miesz(0x5A4A3E, c, Math.min(1f, L * 1.4f)); // bez ognia papier jest ciemny
        c = Przemiany.ciemniej(c, zebro);
        // Face-on paper gets alpha 0.58 and edge-on paper 0.85. Ribs get another ×1.15 before the
        // 0.95 cap.
        float a = (0.58f + 0.27f * (1f - naWprost))
                * (zebro < 1f ? 1.15f : 1f); // żebra/krawędzie gęściej
        // Only the first row (v=0) qualifies, darkening and thickening the bottom opening.
        if (v < 0.03f) {
            c = Przemiany.ciemniej(c, 0.45f); // cień przy dolnym otworze
            a = 0.90f;
        }
        if (v > 0.93f) {
            // Darkening grows toward the top: at v=1 the factor is 1 − 0.07·3 = 0.79.
            c = Przemiany.ciemniej(c, 1f - (v - 0.93f) * 3f); // zacienienie góry
        }
        return EfektySwiat.argb(Math.min(0.95f, a) * widac, c);
    }

    private static void plomyk(VertexConsumer vc, Matrix4f m, Vector3f o, Vector3f prawo, Vector3f gora,
                               float L, long ms) {
        // płomyk w kształcie kropli, migoczący i lekko falujący na boki
        float wys = 0.17f * (0.85f + 0.15f * (float) Math.sin(ms * 0.031)
                + 0.08f * (float) Math.sin(ms * 0.057 + 2.0)) * Math.min(1.2f, L);
        float szer = 0.060f * Math.min(1.1f, 0.6f + 0.5f * L);
        float lewo = 0.012f * (float) Math.sin(ms * 0.019);
        // Ring scales from centre to edge. The first ring has scale 0 and is a point, so the inner
        // band is a fan of triangles. Colour and alpha fall from white and opaque at the core to
        // orange and transparent at the rim.
        float[] pr = {0f, 0.35f, 0.65f, 1f};
        int[] kol = {0xFFF0D2, 0xFFE0A0, 0xFFA040, 0xFF7020};
        float[] al = {1f, 0.85f, 0.40f, 0f};
        int n = 20;
        for (int j = 0; j < pr.length - 1; j++) {
            int c0 = EfektySwiat.argb(al[j] * L, kol[j]), c1 = EfektySwiat.argb(al[j + 1] * L, kol[j + 1]);
            for (int i = 0; i < n; i++) {
                float[] a0 = punktKropli(2 * Math.PI * i / n, szer * pr[j], wys * pr[j], lewo * pr[j]);
                float[] a1 = punktKropli(2 * Math.PI * (i + 1) / n, szer * pr[j], wys * pr[j], lewo * pr[j]);
                float[] b1 = punktKropli(2 * Math.PI * (i + 1) / n, szer * pr[j + 1], wys * pr[j + 1], lewo * pr[j + 1]);
                float[] b0 = punktKropli(2 * Math.PI * i / n, szer * pr[j + 1], wys * pr[j + 1], lewo * pr[j + 1]);
                // The flame is a billboard: points are spread along prawo and gora from the
                // already-transformed ogien, so it always faces the camera.
                Przemiany.quad(vc, m,
                        o.x + prawo.x * a0[0] + gora.x * a0[1], o.y + prawo.y * a0[0] + gora.y * a0[1],
                        o.z + prawo.z * a0[0] + gora.z * a0[1], c0,
                        o.x + prawo.x * a1[0] + gora.x * a1[1], o.y + prawo.y * a1[0] + gora.y * a1[1],
                        o.z + prawo.z * a1[0] + gora.z * a1[1], c0,
                        o.x + prawo.x * b1[0] + gora.x * b1[1], o.y + prawo.y * b1[0] + gora.y * b1[1],
                        o.z + prawo.z * b1[0] + gora.z * b1[1], c1,
                        o.x + prawo.x * b0[0] + gora.x * b0[1], o.y + prawo.y * b0[0] + gora.y * b0[1],
                        o.z + prawo.z * b0[0] + gora.z * b0[1], c1);
            }
        }
    }

    private static float[] punktKropli(double k, float szer, float wys, float lewo) {
        float s = (float) Math.sin(k), c = (float) Math.cos(k);
        // The upper half (s>0) stretches to wys and narrows by up to 55% into a tip. The lower
        // half stays round at 0.9·szer.
        float y = s > 0 ? s * wys : s * szer * 0.9f; // zaokrąglony dół, wydłużony wierzch
        // At the top (k = π/2) the cos term is 0, so the tip is offset only by lewo, giving the
        // sideways waver.
        float x = c * szer * (s > 0 ? 1f - s * 0.55f : 1f) + lewo * Math.max(0f, s);
        return new float[]{x, y};
    }

    private static void cialo(Minecraft mc, PoseStack ps, Bufory bufory, Vec3 kamera,
                              Przemiany.Pojawienie p, long ms) {
        float e = Przemiany.gladko(ms, ZWIJA_OD, ZWIJA_DO);
        float a = 1f - Przemiany.gladko(ms, 380, 760); // postać znika, gdy rozkłada się papier
        if (a <= 0.01f) {
            return;
        }
        PlayerSkin skin = EfektySwiat.skin(mc, p.nick);
        PlayerModel model = EfektySwiat.model(mc, skin.model() == PlayerModelType.SLIM);
        // Clears any rotation left on the parts before the tuck angles below are set.
        for (ModelPart c : model.allParts()) {
            c.resetPose();
        }
        // As e goes from 0 to 1, the arms swing from slightly outward to slightly inward and
        // forward, and the head bows, curling the figure.
        model.rightArm.zRot = 0.18f * (1f - e) - 0.12f * e;
        model.leftArm.zRot = -0.18f * (1f - e) + 0.12f * e;
        model.rightArm.xRot = -0.50f * e;
        model.leftArm.xRot = -0.50f * e;
        model.head.xRot = 0.35f * e;

        float cieplo = Przemiany.gladko(ms, 0, 300);
        int tint = Przemiany.miesz(0xFFFFFF, 0xFFD6A0, cieplo);
        // Once the warm tint is past half, the figure is drawn at full brightness (the constant
        // used in light coordinates). Before that it uses the block light at chest height.
        int swiatlo = cieplo > 0.5f ? 0xF000F0
                : LightCoordsUtil.getLightCoords(mc.level,
                BlockPos.containing(p.poz.x, p.poz.y + 1.0, p.poz.z));
        float spin = 540f * EfektySwiat.easeIn(Bestie.cz(ms, ZWIJA_OD, ZWIJA_DO));
        ps.pushPose();
        ps.translate(p.poz.x - kamera.x, p.poz.y + 1.0 - kamera.y, p.poz.z - kamera.z);
        // Spins up to 540° with easeIn, so the turn speeds up while X and Z shrink to 15% and
        // height to 45%.
        ps.mulPose(Axis.YP.rotationDegrees(180f - p.yaw + spin));
        ps.scale(1f - 0.85f * e, 1f - 0.55f * e, 1f - 0.85f * e);
        // Drop by one block, mirror X and Y to match the model's upside-down part space, then
        // shift by 1.501 so the feet sit at the entity position.
        ps.translate(0f, -1f, 0f);
        ps.scale(-1f, -1f, 1f);
        ps.translate(0f, -1.501f, 0f);
        VertexConsumer vc = bufory.getBuffer(RenderTypes.entityTranslucent(skin.body().texturePath()));
        model.renderToBuffer(ps, vc, swiatlo, OverlayTexture.NO_OVERLAY, EfektySwiat.argb(a, tint));
        ps.popPose();
    }

}
