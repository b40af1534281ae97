/*
 * Draws drifting particles around the camera every frame in one of four styles: glowing motes (the
 * default), dust, snow or petals. rysuj measures frame time and eases the shared visibility sila
 * toward its target. It then matches the static particle pool to the configured style and density,
 * moves each particle with ruch, and emits geometry. ruch recycles particles in place once they
 * expire or leave the box around the camera. The pool, style, radius R, timestamp and sila are
 * shared static state, so rysuj must run once per frame to keep dt meaningful.
 */
package pl.talmelix.atmosfera;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.moduly.Modul;
import pl.talmelix.render.Bufory;
import pl.talmelix.render.Warstwy;

/**
 * Atmosfera — ruchome drobinki wokół kamery w jednym ze stylów (żarzenia, pył, śnieg, płatki).
 *
 * Płatki rysowane są przez {@code RenderTypes.debugQuads()}, pozostałe style przez
 * {@link Warstwy#poswiata()}.
 */
public final class Atmosfera {

    /** Promień obszaru wokół gracza, w blokach. */
    private static float R = 14f;
    /** Liczba odcinków obwodu dysku. */
    private static final int SEG = 10;
    /**
     * Unit-circle samples at SEG+1 angles. Entry SEG repeats angle 2π, so kula can read index i+1
     * without wrapping.
     */
    private static final float[] COS = new float[SEG + 1], SIN = new float[SEG + 1];
    static {
        for (int i = 0; i <= SEG; i++) {
            double a = Math.PI * 2 * i / SEG;
            COS[i] = (float) Math.cos(a);
            SIN[i] = (float) Math.sin(a);
        }
    }

    /**
     * Mutable particle state with these fields. Position is in world coordinates, and velocity is
     * in blocks per second. faza offsets wobble, pulse and yaw. wiek/zycie drive the fade.
     * obrot/obrotV spin petals. odcien picks a colour variant.
     */
    private static final class Drobinka {
        double x, y, z;
        float vx, vy, vz, faza, wiek, zycie, wielkosc, obrot, obrotV, odcien;
    }

    /**
     * Reused across frames. ruch overwrites expired members instead of allocating, and rysuj only
     * grows or trims the list when density changes.
     */
    private static final List<Drobinka> DROBINKI = new ArrayList<>();
    private static final Random LOS = new Random();
    private static String styl = "";

    /**
     * Nanosecond time of the previous frame. Zero means no frame yet, so the first dt is 0.
     */
    private static long ostatnio;
    /** Widoczność 0-1: płynne gaśnięcie przy wyłączeniu. */
    private static float sila;

    /** Obrys płatka w lokalnym układzie (x w bok, y wzdłuż płatka od nasady 0 do czubka 1),
     * z wcięciem na czubku. */
    private static final float[][] OBRYS_PLATKA = obrys();

    /**
     * Builds a closed outline of 23 points. Ten points run up the right edge at t = 0, 1/9 … 1,
     * three more form the notched tip, and ten mirror back down the left edge. platek joins the
     * last point to the first.
     */
    private static float[][] obrys() {
        List<float[]> o = new ArrayList<>();
        int n = 9;
        for (int i = 0; i <= n; i++) { // prawa połowa płatka, nasada -> czubek
            float t = (float) i / n;
            o.add(new float[]{half(t), t});
        }
        o.add(new float[]{0.10f, 1.00f}); // ząb
        o.add(new float[]{0.00f, 0.86f}); // wcięcie
        o.add(new float[]{-0.10f, 1.00f}); // ząb
        for (int i = n; i >= 0; i--) { // lewa połowa, czubek -> nasada
            float t = (float) i / n;
            o.add(new float[]{-half(t), t});
        }
        return o.toArray(new float[0][]);
    }

    /** Półszerokość obrysu: sinus wygładzony potęgą, zwężany ku czubkowi. */
    private static float half(float t) {
        // The 0.04 offset and 0.97 cap keep the sine away from zero at both ends. At t=0 the
        // half-width is about 0.105, at t=0.5 it is 0.45, and at t=1 it is about 0.084 after the
        // 0.8 taper.
        double st = Math.sin(Math.PI * Math.min(0.97, t * 0.92 + 0.04));
        return 0.5f * (float) Math.pow(st, 0.75) * (1f - 0.2f * t);
    }

    private Atmosfera() {}

    /**
     * Called once per rendered frame. It both advances the simulation and emits vertices, so
     * skipping frames only enlarges the next dt.
     */
    public static void rysuj(LevelRenderContext ctx) {
        Minecraft mc = Minecraft.getInstance();
        long teraz = System.nanoTime();
        // dt is capped at 0.1 s, so after a stall particles move at most one tenth of a second's
        // worth.
        float dt = ostatnio == 0 ? 0f : Math.min(0.1f, (teraz - ostatnio) / 1_000_000_000f);
        ostatnio = teraz;
        Konfig k = TalmelixClient.konfig;

        // w trybie nocnym siła idzie za porą dnia; płynnie gaśnie przy wyłączeniu
        boolean wl = Modul.ATMOSFERA.wlaczony() && mc.level != null;
        float cel = wl ? (k.atNoc ? noc(mc) : 1f) : 0f;
        // Frame-rate-independent easing with a 0.5 s time constant. At dt 0.05 s, 1−e^−0.1 ≈ 0.095
        // of the gap to cel closes per frame.
        sila += (cel - sila) * (1f - (float) Math.exp(-dt * 2f));

        // Near-invisible frames draw nothing. The pool is dropped only when the module is off or
        // there is no level. A night-mode daytime target of 0 keeps particles for when sila rises
        // again.
        if (sila < 0.01f) {
            if (!wl) DROBINKI.clear();
            return;
        }

        // błąd rysowania czyści drobinki zamiast wywracać grę
        try {
            Vec3 kam = ctx.levelState().cameraRenderState.pos;
            Quaternionf or = ctx.levelState().cameraRenderState.orientation;

            // A style change sets the radius and refills from scratch, because sizes, lifetimes
            // and speeds differ per style.
            if (!k.atStyl.equals(styl)) {
                styl = k.atStyl;
                R = switch (styl) { case "SNIEG" -> 18f; case "PYL" -> 16f; default -> 14f; };
                DROBINKI.clear(); // inne życie cząstek — nie mieszamy rozmiarów i prędkości
            }

            // Density is clamped to 10–400. Added particles use wszedzie=true, so heights and ages
            // are scattered rather than appearing as one band.
            int ile = Math.max(10, Math.min(400, k.atGestosc));
            while (DROBINKI.size() < ile) DROBINKI.add(nowa(kam, true));
            while (DROBINKI.size() > ile) DROBINKI.removeLast();

            // czas w sekundach, zawinięty, by float nie tracił dokładności
            float czas = (teraz / 1_000_000L % 1_000_000L) / 1000f;
            for (Drobinka d : DROBINKI) ruch(d, kam, dt, czas);

            // The camera's right and up axes in world space. Disks and crosses are spanned on
            // them, so they always face the viewer.
            Vector3f prawo = or.transform(new Vector3f(1, 0, 0));
            Vector3f gora = or.transform(new Vector3f(0, 1, 0));
            Matrix4f m = ctx.poseStack().last().pose();
            // The brightness setting is clamped to 0.1–1 and multiplied by sila, so fading dims
            // every style uniformly.
            float jasnosc = Math.max(0.1f, Math.min(1f, k.atJasnosc)) * sila;

            if ("PLATKI".equals(styl)) {
                VertexConsumer vc = Bufory.z(ctx).getBuffer(RenderTypes.debugQuads());
                for (Drobinka d : DROBINKI) platek(vc, m, d, kam, jasnosc);
            } else {
                VertexConsumer vc = Bufory.z(ctx).getBuffer(Warstwy.poswiata());
                int[] kolory = kolory(k.atKolor);
                for (Drobinka d : DROBINKI) swiatlo(vc, m, d, kam, prawo, gora, czas, jasnosc, kolory);
            }
        } catch (RuntimeException e) {
            DROBINKI.clear();
            TalmelixClient.LOG.warn("Atmosfera przerwana: {}", e.toString());
        }
    }

    /** 0 = dzień, 1 = głęboka noc; liniowe przejścia o zmierzchu i świcie. */
    private static float noc(Minecraft mc) {
        // floorMod keeps the time in 0–23999 even for negative clocks. For example, t=12750 gives
        // (12750−12000)/1500 = 0.5.
        long t = Math.floorMod(mc.level.getDefaultClockTime(), 24000);
        float n;
        if (t < 12000) n = 0f;
        else if (t < 13500) n = (t - 12000) / 1500f;
        else if (t < 22500) n = 1f;
        else n = 1f - (t - 22500) / 1500f;
        return Math.max(0f, Math.min(1f, n));
    }

    /** Nowa drobinka; {@code wszedzie} = przy starcie (wysokość i wiek rozrzucone po całym zakresie). */
    private static Drobinka nowa(Vec3 kam, boolean wszedzie) {
        Drobinka d = new Drobinka();
        boolean spada = "PLATKI".equals(styl) || "SNIEG".equals(styl);
        d.x = kam.x + (LOS.nextFloat() * 2 - 1) * R;
        d.z = kam.z + (LOS.nextFloat() * 2 - 1) * R;
        d.y = kam.y + (spada
                ? (wszedzie ? LOS.nextFloat() * 22 - 8 : 10 + LOS.nextFloat() * 6)
                : LOS.nextFloat() * 14 - 5);
        d.faza = LOS.nextFloat() * 100;
        d.odcien = LOS.nextFloat();
        d.obrot = LOS.nextFloat() * 6.28f;
        d.obrotV = (LOS.nextFloat() - 0.5f) * 3f;
        switch (styl) {
            case "PYL" -> {
                d.wielkosc = 0.03f + LOS.nextFloat() * 0.035f;
                d.zycie = 3 + LOS.nextFloat() * 4;
                d.vx = (LOS.nextFloat() - 0.5f) * 0.15f;
                d.vy = (LOS.nextFloat() - 0.5f) * 0.1f;
                d.vz = (LOS.nextFloat() - 0.5f) * 0.15f;
            }
            case "PLATKI" -> {
                // płatki: opadają i są znoszone z boku
                d.wielkosc = 0.06f + LOS.nextFloat() * 0.04f;
                d.zycie = 14 + LOS.nextFloat() * 8;
                d.vx = 0.35f + LOS.nextFloat() * 0.25f; // stały znos z boku
                d.vy = -(0.45f + LOS.nextFloat() * 0.3f);
                d.vz = 0.15f + LOS.nextFloat() * 0.2f;
            }
            case "SNIEG" -> {
                // śnieg: opada szybciej, z lekkim znosem jak na wietrze
                d.wielkosc = 0.04f + LOS.nextFloat() * 0.04f;
                d.zycie = 14 + LOS.nextFloat() * 8;
                d.vx = 0.25f + LOS.nextFloat() * 0.2f;
                d.vy = -(0.9f + LOS.nextFloat() * 0.6f);
                d.vz = 0.1f;
            }
            default -> {
                d.wielkosc = 0.06f + LOS.nextFloat() * 0.09f;
                d.zycie = 7 + LOS.nextFloat() * 8;
                d.vx = (LOS.nextFloat() - 0.5f) * 0.3f;
                d.vy = 0.05f + LOS.nextFloat() * 0.12f;
                d.vz = (LOS.nextFloat() - 0.5f) * 0.3f;
            }
        }
        // A random starting age keeps a fresh pool from fading in and expiring in lockstep.
        // Respawns restart at age 0.
        d.wiek = wszedzie ? LOS.nextFloat() * d.zycie : 0;
        return d;
    }

    /**
     * Advances position by velocity plus a sinusoidal wobble of up to ±0.25 blocks/s on x and z.
     * Respawn triggers on age beyond life, more than R away horizontally, or outside −12…+18
     * vertically. Every spawn height lies inside that band, so a new particle is not immediately
     * recycled. Only position, velocity, life and size are replaced, while faza, odcien, obrot and
     * obrotV carry over.
     */
    private static void ruch(Drobinka d, Vec3 kam, float dt, float czas) {
        d.wiek += dt;
        float w = (float) Math.sin(czas * 0.7f + d.faza) * 0.25f; // delikatne wahanie
        float w2 = (float) Math.cos(czas * 0.5f + d.faza * 1.3f) * 0.25f;
        d.x += (d.vx + w) * dt;
        d.y += d.vy * dt;
        d.z += (d.vz + w2) * dt;
        d.obrot += d.obrotV * dt;

        double dx = d.x - kam.x, dy = d.y - kam.y, dz = d.z - kam.z;
        if (d.wiek > d.zycie || Math.abs(dx) > R || Math.abs(dz) > R || dy < -12 || dy > 18) {
            Drobinka n = nowa(kam, false); // odradza się przy graczu
            d.x = n.x;
            d.y = n.y;
            d.z = n.z;
            d.vx = n.vx;
            d.vy = n.vy;
            d.vz = n.vz;
            d.wiek = 0;
            d.zycie = n.zycie;
            d.wielkosc = n.wielkosc;
        }
    }

    /** 0-1-0 w ciągu życia drobinki. */
    private static float zycie(Drobinka d) {
        // Age is clamped to 0–1 of life, so alpha follows half a sine. For example, a quarter of
        // the way through gives sin(π/4) ≈ 0.707. Every style in nowa sets zycie to at least 3.
        float t = d.wiek / d.zycie;
        return (float) Math.sin(Math.PI * Math.max(0f, Math.min(1f, t)));
    }

    /**
     * Index 0 is the palette's base colour and index 1 its light variant. swiatlo mixes them per
     * style.
     */
    private static int[] kolory(String kolor) {
        return switch (kolor) {
            case "ZLOTO" -> new int[]{0xF2B84C, 0xFFF4D0};
            case "BIEL" -> new int[]{0xC8D4FF, 0xFFFFFF};
            case "BLEKIT" -> new int[]{0x5FC8FF, 0xE0F7FF};
            default -> new int[]{0xA070FF, 0xF0E6FF};
        };
    }

    private static void swiatlo(VertexConsumer vc, Matrix4f m, Drobinka d, Vec3 kam,
                                Vector3f prawo, Vector3f gora, float czas, float jasnosc, int[] kolory) {
        // Coordinates are camera-relative, which keeps floats small far from the world origin.
        float x = (float) (d.x - kam.x), y = (float) (d.y - kam.y), z = (float) (d.z - kam.z);
        // zanik przy kamerze (nie blokuje widoku) i na krawędzi obszaru
        float odl = (float) Math.sqrt(x * x + y * y + z * z);
        // Alpha is 0 within 0.8 blocks and full beyond 2.3. daleko fades over the last 6 blocks
        // before R; with R=14, a distance of 11 gives 0.5.
        float blisko = Math.min(1f, Math.max(0f, (odl - 0.8f) / 1.5f));
        float daleko = Math.min(1f, Math.max(0f, (R - odl) / 6f));
        float a = zycie(d) * blisko * daleko * jasnosc;
        if (a < 0.01f) return;

        float r = d.wielkosc;
        switch (styl) {
            case "SNIEG" -> { // śnieg: miękki chłód
                kula(vc, m, x, y, z, prawo, gora, r * 2.2f, 0xEEF4FF, 0.35f * a);
                kula(vc, m, x, y, z, prawo, gora, r, 0xFFFFFF, 0.55f * a);
            }
            case "PYL" -> { // tańczący pył: migotliwe krzyże
                // The cube sharpens the flicker. A sine of 1 gives 1.0, 0 gives about 0.43, and −1
                // gives the floor of 0.35.
                float migot = 0.35f + 0.65f * (float) Math.pow(0.5 + 0.5 * Math.sin(czas * 6f + d.faza * 7f), 3);
                // About 60% of dust crosses take the light colour and the rest the base colour.
                int c = d.odcien < 0.6f ? kolory[1] : kolory[0];
                kula(vc, m, x, y, z, prawo, gora, r * 5f, kolory[0], 0.25f * a * migot);
                krzyz(vc, m, x, y, z, prawo, gora, r * 6f * migot, r * 0.5f, c, 0.9f * a * migot);
                kula(vc, m, x, y, z, prawo, gora, r * 1.3f, 0xFFFFFF, 1f * a * migot);
            }
            default -> { // żarzenia: barwa z palety, jasne rdzenie
                // The pulse swings between 0.4 and 1.0. Four nested disks are drawn from the
                // widest, faint halo down to a white core.
                float puls = 0.7f + 0.3f * (float) Math.sin(czas * 1.8f + d.faza);
                int c = d.odcien < 0.7f ? kolory[0] : kolory[1];
                kula(vc, m, x, y, z, prawo, gora, r * 7f, c, 0.3f * a * puls);
                kula(vc, m, x, y, z, prawo, gora, r * 2.8f, c, 0.7f * a * puls);
                kula(vc, m, x, y, z, prawo, gora, r * 1.2f, kolory[1], 1f * a * puls);
                kula(vc, m, x, y, z, prawo, gora, r * 0.6f, 0xFFFFFF, 1f * a * puls);
            }
        }
    }

    /** Świecący dysk zwrócony do kamery: jasny środek, przezroczysty brzeg. */
    private static void kula(VertexConsumer vc, Matrix4f m, float x, float y, float z,
                             Vector3f p, Vector3f g, float r, int rgb, float a) {
        // A fan of SEG triangles around the centre. The centre vertex has alpha a and the rim
        // alpha 0, so colour interpolation yields a radial glow.
        int sr = argb(a, rgb), br = argb(0, rgb);
        for (int i = 0; i < SEG; i++) {
            float c0 = COS[i] * r, s0 = SIN[i] * r, c1 = COS[i + 1] * r, s1 = SIN[i + 1] * r;
            vc.addVertex(m, x, y, z).setColor(sr);
            vc.addVertex(m, x + p.x * c0 + g.x * s0, y + p.y * c0 + g.y * s0, z + p.z * c0 + g.z * s0).setColor(br);
            vc.addVertex(m, x + p.x * c1 + g.x * s1, y + p.y * c1 + g.y * s1, z + p.z * c1 + g.z * s1).setColor(br);
        }
    }

    /** Krzyż świetlny: dwa prostopadłe ostrza, jasny środek, zanik ku końcom. */
    private static void krzyz(VertexConsumer vc, Matrix4f m, float x, float y, float z,
                              Vector3f p, Vector3f g, float dl, float gr, int rgb, float a) {
        int sr = argb(a, rgb), br = argb(0, rgb);
        // Each axis gets four triangles. Each runs from the centre to a tip at ±dl along d and a
        // side point at ±gr along b, forming a thin diamond 2·dl long and 2·gr wide.
        for (int os = 0; os < 2; os++) { // oś w prawo i oś w górę, każda jako cztery trójkąty
            Vector3f d = os == 0 ? p : g;
            Vector3f b = os == 0 ? g : p;
            for (int s = -1; s <= 1; s += 2) for (int t = -1; t <= 1; t += 2) {
                vc.addVertex(m, x, y, z).setColor(sr);
                vc.addVertex(m, x + d.x * dl * s, y + d.y * dl * s, z + d.z * dl * s).setColor(br);
                vc.addVertex(m, x + b.x * gr * t, y + b.y * gr * t, z + b.z * gr * t).setColor(br);
            }
        }
    }

    /** Płatek: lekko wygięty wachlarz trójkątów wzdłuż obrysu, obracający się w locie. */
    private static void platek(VertexConsumer vc, Matrix4f m, Drobinka d, Vec3 kam, float jasnosc) {
        float x = (float) (d.x - kam.x), y = (float) (d.y - kam.y), z = (float) (d.z - kam.z);
        float odl = (float) Math.sqrt(x * x + y * y + z * z);
        // The near-camera fade is tighter than swiatlo's, going from 0 at 0.6 blocks to full at
        // 1.8. The cutoff below is also higher, at 0.02.
        float blisko = Math.min(1f, Math.max(0f, (odl - 0.6f) / 1.2f)); // zanik przy kamerze
        float daleko = Math.min(1f, Math.max(0f, (R - odl) / 6f));
        float a = zycie(d) * blisko * daleko * jasnosc;
        if (a < 0.02f) return;

        // odcien splits into thirds to choose one of three base tints.
        int baza = d.odcien < 0.33f ? 0xFFB7D5 : d.odcien < 0.66f ? 0xF7A6C8 : 0xFFCCE0;

        // Lokalnie: u = w bok, v = wzdłuż płatka, n = normalna.
        float L = d.wielkosc * 2.4f;
        // With size 0.06–0.10, the petal is 0.144–0.24 long and 0.8 of that wide.
        float W = L * 0.8f;
        // faza gives a fixed yaw per particle, while obrot tumbles it about X and Z. n is the
        // petal normal, used for bending and shading.
        Quaternionf q = new Quaternionf().rotateY(d.faza).rotateX(d.obrot).rotateZ(d.obrot * 0.6f);
        Vector3f u = q.transform(new Vector3f(W, 0, 0));
        Vector3f v = q.transform(new Vector3f(0, 0, L));
        Vector3f n = q.transform(new Vector3f(0, 1, 0));
        // A petal seen edge-on from above gets 0.72 and one lying flat gets 1.05. mnoz clamps
        // channels at 255, so over-brightening saturates.
        float swiatlo = 0.72f + 0.33f * Math.abs(n.y); // jaśniejszy, gdy zwrócony ku górze
        float cx = x - v.x * 0.5f, cy = y - v.y * 0.5f, cz = z - v.z * 0.5f; // nasada, by środek płatka był w drobince

        int srodek = argb(0.95f * a, mnoz(mieszajK(baza, 0xFFFFFF, 0.45f), swiatlo)); // jaśniejszy środek
        int brzeg = argb(0.9f * a, mnoz(baza, swiatlo * 0.92f));

        float sx = cx + v.x * 0.42f, sy = cy + v.y * 0.42f, sz = cz + v.z * 0.42f; // wspólny wierzchołek wachlarza
        for (int i = 0; i < OBRYS_PLATKA.length; i++) {
            // The modulo closes the outline, so the last segment joins the left base point back to
            // the first point.
            float[] p0 = OBRYS_PLATKA[i], p1 = OBRYS_PLATKA[(i + 1) % OBRYS_PLATKA.length];
            // The bend grows with the square of the sideways offset. At the widest point, 0.45, it
            // is 0.18·0.2025·L ≈ 0.036·L along the normal.
            float g0 = 0.18f * p0[0] * p0[0] * L, g1 = 0.18f * p1[0] * p1[0] * L; // wygięcie rośnie ku brzegom
            vc.addVertex(m, sx, sy, sz).setColor(srodek);
            vc.addVertex(m, cx + u.x * p0[0] + v.x * p0[1] + n.x * g0, cy + u.y * p0[0] + v.y * p0[1] + n.y * g0, cz + u.z * p0[0] + v.z * p0[1] + n.z * g0).setColor(brzeg);
            vc.addVertex(m, cx + u.x * p1[0] + v.x * p1[1] + n.x * g1, cy + u.y * p1[0] + v.y * p1[1] + n.y * g1, cz + u.z * p1[0] + v.z * p1[1] + n.z * g1).setColor(brzeg);

            // czwarty wierzchołek powtarza trzeci: czworokąt zdegenerowany do trójkąta
            vc.addVertex(m, cx + u.x * p1[0] + v.x * p1[1] + n.x * g1, cy + u.y * p1[0] + v.y * p1[1] + n.y * g1, cz + u.z * p1[0] + v.z * p1[1] + n.z * g1).setColor(brzeg);
        }
    }

    /**
     * Per-channel linear blend with u=0 giving a and u=1 giving b. For example, 0.45 toward white
     * lifts a channel of 0xB7 to about 0xD8.
     */
    private static int mieszajK(int a, int b, float u) {
        int r = Math.round(((a >> 16 & 0xFF) * (1 - u) + (b >> 16 & 0xFF) * u));
        int g = Math.round(((a >> 8 & 0xFF) * (1 - u) + (b >> 8 & 0xFF) * u));
        int bl = Math.round(((a & 0xFF) * (1 - u) + (b & 0xFF) * u));
        return r << 16 | g << 8 | bl;
    }

    /**
     * Scales each channel by f and clamps above at 255, which lets the shading factor above 1
     * brighten.
     */
    private static int mnoz(int rgb, float f) {
        int r = Math.min(255, Math.round((rgb >> 16 & 0xFF) * f));
        int g = Math.min(255, Math.round((rgb >> 8 & 0xFF) * f));
        int b = Math.min(255, Math.round((rgb & 0xFF) * f));
        return r << 16 | g << 8 | b;
    }

    /**
     * Alpha is clamped to 0–1 and scaled to 0–255. It is then placed above the low 24 bits of rgb.
     */
    private static int argb(float a, int rgb) {
        int al = Math.round(Math.max(0f, Math.min(1f, a)) * 255);
        return al << 24 | (rgb & 0xFFFFFF);
    }

    /** Liczba drobinek (do testów). */
    public static int testIle() { return DROBINKI.size(); }
    /** Natychmiastowa pełna widoczność (do testów). */
    public static void testPelna() { sila = 1f; }
}
