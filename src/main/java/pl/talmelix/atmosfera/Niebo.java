/*
 * Draws a procedural sky over the Overworld every frame and pulls the game's fog colour and
 * distance toward it. rysuj is the per-frame entry point. It eases two shared levels, sila
 * (overall visibility) and pelne (full sky even by day), toward targets set by the time of day and
 * the config. It then paints the dome, stars, the selected style's features, meteors, a horizon
 * fog band and optional planets into one quad buffer. Star, nebula, ray, trail and cloud layouts
 * are built once from a seeded Random, and only meteors are created at runtime. mglaHoryzontu is
 * set by rysuj and read by the dome gradient, the fog band and the fog hooks, so those hooks
 * always use the colour from the last frame that was drawn.
 */
package pl.talmelix.atmosfera;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.mixin.KameraAccessor;
import pl.talmelix.moduly.Modul;
import pl.talmelix.render.Bufory;

/**
 * Własna kopuła nieba w Overworldzie: kilka stylów (galaktyka, zorza, mgławica,
 * czarna dziura, meteory, smugi gwiazd, zachód, krwawy księżyc, promienie),
 * migoczące gwiazdy, meteory i pas mgły na horyzoncie. Zabarwia też mgłę gry.
 *
 * Niebo gaśnie poza Overworldem i gdy kamera jest w płynie.
 */
public final class Niebo {
    /**
     * AZ is the number of azimuth slices used for both the dome and the fog band. GWIAZDY sizes
     * the star table, and gwiazdy draws either all of it or three quarters of it.
     */
    private static final int AZ = 96, KOLO = 40, GWIAZDY = 620;

    // ── Style nieba ────────────────────────────────────────────────────────

    public enum Styl {
        /**
         * name() of each constant is both the stored config value read by z and part of the
         * translation key, so renaming a constant breaks saved settings and its label.
         */
        GALAKTYKA(), ZORZA(), MGLAWICA(), CZARNA_DZIURA(), METEORY(), SMUGI(), ZACHOD(), KRWAWY(), PROMIENIE();

        /**
         * The label comes from the translation table under the key prefix plus the constant name,
         * for example nb.styl.ZORZA.
         */
        public String nazwa() { return Jezyk.t("nb.styl." + name()); }

        /**
         * Maps a config string back to a style by exact, case-sensitive match on the constant
         * name.
         */
        public static Styl z(String s) {
            // An unknown, misspelled or null string matches nothing (equals(null) is false), so
            // the method falls back to GALAKTYKA and never throws.
            for (Styl x : values()) if (x.name().equals(s)) return x;
            return GALAKTYKA;
        }
    }

    /** Jedna gwiazda: azymut, elewacja, wielkość, faza migotania, odcień/częstość migotania. */
    private static final float[][] GWIAZDA = new float[GWIAZDY][];
    /** Obłoki gazu: azymut, elewacja, wielkość (kąt), numer palety, faza. */
    private static final float[][] MGLAWICA = new float[30][];
    /** Promienie nieba (styl PROMIENIE): azymut, szerokość, wysokość, faza migotania. */
    private static final float[][] PROMIEN = new float[16][];
    /** Smugi gwiazd (styl SMUGI): odległość kątowa od bieguna, kąt, długość smugi, faza. */
    private static final float[][] SMUGA = new float[260][];
    /** Chmury zachodu: azymut, elewacja, wielkość, faza. */
    private static final float[][] CHMURA = new float[18][];

    static {
        // The fixed seed makes the layout identical on every run. Every table below draws from the
        // same stream in sequence, so changing any loop's count or order shifts the values of all
        // later tables.
        Random r = new Random(1410L);
        for (int i = 0; i < GWIAZDY; i++) {
            // 6.2832 approximates 2π, so the azimuth spans a full circle. The same constant is
            // used for full turns throughout.
            float az = r.nextFloat() * 6.2832f;
            // el zagęszczone ku zenitowi, by nad głową było więcej gwiazd
            float el = (float) Math.asin(0.03 + 0.97 * Math.pow(r.nextFloat(), 1.25));
            // kilka gwiazd jaśniejszych, reszta subtelna
            float wielk = r.nextFloat() < 0.06f ? 2.2f + r.nextFloat() * 1.6f : 0.5f + r.nextFloat() * 1.0f;
            // Index 3 is a random phase of 0–100 rad for the twinkle sine. Index 4 (0–1) does two
            // jobs: it sets the twinkle speed and, through its low values, picks the tinted star
            // colours.
            GWIAZDA[i] = new float[]{az, el, wielk, r.nextFloat() * 100f, r.nextFloat()};
        }
        // Nebula clouds sit between 2.2 and 4.4 rad of azimuth and 0.18–0.88 rad of elevation.
        // Index 3 is an integer 0–2 stored as a float and used as an index into the three-colour
        // palette.
        for (int i = 0; i < MGLAWICA.length; i++)
            MGLAWICA[i] = new float[]{2.2f + r.nextFloat() * 2.2f, 0.18f + r.nextFloat() * 0.7f,
                0.12f + r.nextFloat() * 0.32f, r.nextInt(3), r.nextFloat() * 100f};
        // Rays cover the full circle. Their half-width at the base is only 0.004–0.018 rad, so
        // they render as thin beams.
        for (int i = 0; i < PROMIEN.length; i++)
            PROMIEN[i] = new float[]{r.nextFloat() * 6.2832f,
                0.004f + r.nextFloat() * 0.014f, // szerokość u podstawy
                0.45f + r.nextFloat() * 0.7f,    // wysokość nad horyzontem
                r.nextFloat() * 100f};           // faza migotania
        // The power 0.8 slightly thins the trails close to the pole. Distances run from 0.04 up to
        // 1.54 rad from it.
        for (int i = 0; i < SMUGA.length; i++)
            SMUGA[i] = new float[]{0.04f + (float) Math.pow(r.nextFloat(), 0.8) * 1.5f, // odległość od bieguna
                r.nextFloat() * 6.2832f,             // kąt wokół bieguna
                0.25f + r.nextFloat() * 1.1f,        // długość smugi (radiany)
                r.nextFloat()};                      // odcień i grubość
        // Clouds spread over 3.7–5.7 rad of azimuth, around the sunset sun's 4.712, and sit low,
        // at 0.07–0.35 rad.
        for (int i = 0; i < CHMURA.length; i++)
            CHMURA[i] = new float[]{3.7f + r.nextFloat() * 2.0f, 0.07f + r.nextFloat() * 0.28f,
                0.10f + r.nextFloat() * 0.16f, r.nextFloat() * 100f};
    }

    /**
     * Time base for every animation. t in rysuj counts seconds since class load, not since the sky
     * became visible.
     */
    private static final long START = System.nanoTime();
    /**
     * Unseeded, so meteor timing and paths differ between runs, unlike the fixed star layout.
     */
    private static final Random LOS = new Random();

    /** Meteor: kierunek startu, prędkość kątowa, wiek, parametry smugi (rad). */
    private static final class Meteor {
        /**
         * az and el are the current head position in radians. vaz and vel are angular speeds in
         * rad/s. wiek and zycie are the age and lifetime in seconds. dl is the full trail length
         * and jas the peak brightness.
         */
        float az, el, vaz, vel, wiek, zycie, dl, jas;
    }
    /**
     * Holds only live meteors. meteory adds and removes them, and rysuj empties the list whenever
     * the sky fades out.
     */
    private static final List<Meteor> METEORY = new ArrayList<>();

    private static float sila;     // 0–1, płynnie narasta i wygasa
    private static float pelne;    // 0–1, tryb PELNE: pełne niebo także za dnia
    private static long ostatnio;  // czas poprzedniej klatki (animacje i meteory)
    /** Kolor mgły horyzontu w bieżącej klatce (0xRRGGBB). */
    private static int mglaHoryzontu = 0xA060D0;

    private Niebo() {}

    /**
     * Reads the config on every call, so a style change takes effect on the next frame without any
     * cache.
     */
    public static Styl styl() { return Styl.z(TalmelixClient.konfig.nbStyl); }

    /** Klatka nieba. */
    public static void rysuj(LevelRenderContext ctx) {
        // Must run once per rendered frame. The easing of sila and pelne and all meteor motion
        // depend on the real time that passes between calls.
        Minecraft mc = Minecraft.getInstance();
        long teraz = System.nanoTime();
        // The first call yields dt = 0, so nothing moves or spawns. Gaps longer than 0.1 s, such
        // as after a pause, are capped so meteors do not jump and the fades do not snap.
        float dt = ostatnio == 0 ? 0 : Math.min(0.1f, (teraz - ostatnio) / 1e9f);
        ostatnio = teraz;
        Konfig k = TalmelixClient.konfig;
        // The sky is active only when the module is on, a level is loaded, it is the Overworld and
        // the camera is not inside fluid. Otherwise every target becomes 0 and the sky fades out.
        boolean wl = Modul.NIEBO.wlaczony() && mc.level != null
            && mc.level.dimension() == Level.OVERWORLD
            && mc.gameRenderer.mainCamera().getFluidInCamera() == FogType.NONE;
        float noc = wl ? noc(mc) : 0;
        // NOC: niebo tylko nocą; pozostałe tryby także za dnia
        float cel = wl ? ("NOC".equals(k.nbDzien) ? noc : 1f) : 0;
        // Exponential easing that does not depend on frame rate. At 60 fps, 1 − e^(−0.0167·1.5) ≈
        // 0.025, so each frame closes about 2.5% of the gap, which gives a time constant of about
        // 0.67 s.
        sila += (cel - sila) * (1 - (float) Math.exp(-dt * 1.5f)); // delikatny zmierzch
        float celPelne = (wl && "PELNE".equals(k.nbDzien)) ? 1f : 0;
        // pelne eases slightly faster (rate 2, about 0.5 s time constant). Because it is updated
        // before the early return, it keeps fading even after the sky stops drawing.
        pelne += (celPelne - pelne) * (1 - (float) Math.exp(-dt * 2f));
        // Below 1% visibility nothing is drawn and mglaHoryzontu keeps its last value. Clearing
        // the list stops meteors from resuming mid-flight when the sky returns.
        if (sila < 0.01f) { METEORY.clear(); return; }
        try {
            double t = (teraz - START) / 1e9;
            Styl st = styl();
            // The dome radius is 0.8 of the camera's far value, clamped to 90–480. For example,
            // 300 gives 240, while 1000 would be clamped to 480.
            float r = Math.max(90f, Math.min(480f, ((KameraAccessor) mc.gameRenderer.mainCamera()).talmelix$daleko() * 0.8f));
            Matrix4f m = ctx.poseStack().last().pose();
            // Every shape below writes into this quad buffer, so each primitive must emit exactly
            // four vertices. That is why fans and wedges add degenerate or doubled vertices.
            VertexConsumer vc = Bufory.z(ctx).getBuffer(RenderTypes.debugQuads());
            float nocne = Math.max(noc, pelne); // sama pełnia nadaje nocny klimat gwiazdom
            // kolor horyzontu: od dziennego do nocnego koloru stylu
            mglaHoryzontu = mieszaj(mglaDzien(st), mglaNoc(st), Math.max(noc, pelne * 0.85f));
            // The dome also reads mglaHoryzontu through stopnie, so the colour must be computed on
            // the line above before it runs.
            kopula(vc, m, r, st, sila); // pierwsze — gwiazdy, gaz i meteory są przed nią
            // zachód: bez gwiazd; krwawy: gwiazdy przygaszone, tylko nocą
            if (st != Styl.ZACHOD && st != Styl.KRWAWY) gwiazdy(vc, m, r * 0.99f, t, sila * (0.25f + 0.75f * nocne), st);
            // In the KRWAWY style stars get 35% strength scaled by nocne, so they vanish
            // completely by day unless pelne is set.
            if (st == Styl.KRWAWY) gwiazdy(vc, m, r * 0.99f, t, sila * 0.35f * nocne, st);
            switch (st) {
                case GALAKTYKA -> {
                    zorza(vc, m, r * 0.97f, t, sila, 0, 1.0f, 0xFF7CF0, 0xB36CFF, 0x5A5CFF, 0.40f);
                    // The second curtain uses a slowed, offset clock and another phase. Its
                    // azimuth centre moves by 1.9·0.3 = 0.57 rad, so it does not duplicate the
                    // first.
                    zorza(vc, m, r * 0.985f, t * 0.8 + 40, sila, 1.9f, 0.6f, 0xFF7CF0, 0xB36CFF, 0x5A5CFF, 0.40f);
                }
                case ZORZA -> {
                    zorza(vc, m, r * 0.96f, t * 1.3, sila, 0, 1.25f, 0x9CFFC8, 0x2EE6A0, 0x3A6CFF, 0.5f);       // zielona czapa
                    zorza(vc, m, r * 0.975f, t * 1.1 + 20, sila, 2.4f, 0.9f, 0x8CFFB0, 0x22D0B0, 0x6A4CFF, 0.42f); // turkus z fioletem
                    zorza(vc, m, r * 0.99f, t * 0.9 + 60, sila, 4.1f, 0.55f, 0xB0FFD0, 0x30C8A0, 0x4040C0, 0.6f);  // wysoki welon
                }
                case MGLAWICA -> mglawica(vc, m, r * 0.98f, t, sila, false);
                // The nebula is drawn before the hole with its violet palette at reduced strength,
                // so the black disc covers the gas behind it.
                case CZARNA_DZIURA -> { mglawica(vc, m, r * 0.985f, t, sila * 0.55f, true); czarnaDziura(vc, m, r * 0.95f, t, sila); }
                case SMUGI -> smugiGwiazd(vc, m, r * 0.98f, t, sila * (0.4f + 0.6f * nocne));
                case ZACHOD -> zachod(vc, m, r * 0.96f, t, sila);
                case KRWAWY -> krwawyKsiezyc(vc, m, r * 0.95f, t, sila);
                case PROMIENIE -> promienie(vc, m, r * 0.97f, t, sila);
            }
            // METEORY: w stylu METEORY często; w innych stylach rzadko
            // (zachód i krwawy bez meteorów)
            float tempo = st == Styl.METEORY ? 2.6f
                : (st == Styl.ZACHOD || st == Styl.KRWAWY) ? 0 : 0.12f;
            // Meteor strength follows night, so they fade out in daylight unless pelne holds them.
            // With tempo 0, as in ZACHOD and KRWAWY, existing meteors still finish their flight,
            // but no new ones spawn.
            meteory(vc, m, r * 0.97f, dt, tempo, sila * nocne);
            // pas mgły na horyzoncie, w 3/4 zasięgu widzenia
            pasMgly(vc, m, mc.options.getEffectiveRenderDistance() * 16 * 0.75f,
                sila * Math.max(0.6f, k.nbKolor));
            // Planets are drawn last so that they cover everything else.
            if (st == Styl.GALAKTYKA && k.nbPlaneta) planety(vc, m, r * 0.95f, t, sila);
        } catch (RuntimeException e) {
            // A failure in any step is logged and the rest of that frame's sky is skipped. The
            // next frame tries again from the start.
            TalmelixClient.LOG.warn("Niebo przerwane: {}", e.toString());
        }
    }

    /** 0 = dzień, 1 = pełna noc, z miękkim zmierzchem i świtem. */
    static float noc(Minecraft mc) {
        // floorMod keeps negative clock values in the range 0–23999 of a single day cycle.
        long t = Math.floorMod(mc.level.getDefaultClockTime(), 24000);
        float n;
        // Dusk ramps from 12000 to 13500, full night lasts until 22500, and dawn ramps from 22500
        // back to 24000. For example, t = 12750 gives n = 0.5.
        if (t < 12000) n = 0;
        else if (t < 13500) n = (t - 12000) / 1500f;
        else if (t < 22500) n = 1;
        else n = 1 - (t - 22500) / 1500f;
        n = Math.max(0, Math.min(1, n));
        // Smoothstep eases the ramp ends. n = 0.5 stays 0.5, while n = 2/3 becomes (4/9)·(5/3) ≈
        // 0.74.
        return n * n * (3 - 2 * n);
    }

    /**
     * Stopnie kopuły: element = {elewacja, kolor RGB, krycie 0–1}.
     */
    private static float[][] stopnie(Styl st) {
        // The three lowest stops take the current horizon fog colour, so the dome always meets the
        // fog band without a seam.
        int f = mglaHoryzontu;
        // Each style's stops must start above 0.03 and increase in elevation, because kolorKopuly
        // assumes sorted stops after the three prefix rows.
        float[][] gora = switch (st) {
            case ZORZA -> new float[][]{{0.08f, 0x1E5868, 0.6f}, {0.30f, 0x0E2A44, 0.6f}, {1.58f, 0x050B1C, 0.7f}};
            case MGLAWICA -> new float[][]{{0.08f, 0x4A1C62, 0.6f}, {0.40f, 0x1E0C38, 0.62f}, {1.58f, 0x0A0618, 0.72f}};
            case CZARNA_DZIURA -> new float[][]{{0.08f, 0x4A247A, 0.6f}, {0.40f, 0x1A0C3A, 0.62f}, {1.58f, 0x07041A, 0.72f}};
            case METEORY -> new float[][]{{0.08f, 0x223468, 0.55f}, {0.40f, 0x0C1632, 0.6f}, {1.58f, 0x04081A, 0.72f}};
            case SMUGI -> new float[][]{{0.08f, 0x1E2E5A, 0.55f}, {0.50f, 0x0A1232, 0.6f}, {1.58f, 0x050A1C, 0.72f}};
            // zachód: ciepły horyzont przechodzący w ciemny zenit
            case ZACHOD -> new float[][]{{0.05f, 0xFFB45A, 0.75f}, {0.12f, 0xFF7A5A, 0.70f},
                {0.26f, 0xE0508E, 0.60f}, {0.50f, 0x6A3C9C, 0.55f}, {0.95f, 0x26205A, 0.55f}, {1.58f, 0x121234, 0.60f}};
            // krwawy księżyc: ciemnoczerwone niebo
            case KRWAWY -> new float[][]{{0.06f, 0x6A0E18, 0.65f}, {0.30f, 0x2E050A, 0.66f}, {1.58f, 0x0A0204, 0.76f}};
            case PROMIENIE -> new float[][]{{0.08f, 0x46186E, 0.6f}, {0.40f, 0x1A0A34, 0.62f}, {1.58f, 0x080418, 0.72f}};
            // default applies only to GALAKTYKA, since every other style has its own case above.
            default -> new float[][]{{0.08f, 0xF090F0, 0.62f}, {0.15f, 0xC46CFF, 0.55f}, {0.30f, 0x6A34C0, 0.5f},
                {0.60f, 0x2C1670, 0.5f}, {1.58f, 0x120A2E, 0.55f}};
        };
        // horyzont i dno kopuły w kolorze mgły
        float[][] w = new float[3 + gora.length][];
        // The bottom stop at −0.55 rad is fully transparent, so the dome fades out below the
        // horizon band.
        w[0] = new float[]{-0.55f, f, 0.0f};
        w[1] = new float[]{-0.30f, f, 0.95f};
        w[2] = new float[]{0.03f, f, 0.95f}; // ten sam kolor pod horyzontem: nic nie prześwituje
        System.arraycopy(gora, 0, w, 3, gora.length);
        return w;
    }

    // ── Kolor mgły horyzontu (0xRRGGBB) nocą i za dnia ─────────────────────

    private static int mglaNoc(Styl st) {
        // Night fog colours per style. default applies only to GALAKTYKA.
        return switch (st) {
            case ZORZA -> 0x2C7078;
            case MGLAWICA -> 0x8A3C9A;
            case CZARNA_DZIURA -> 0x7040A8;
            case METEORY -> 0x34488A;
            case SMUGI -> 0x2C4070;
            case ZACHOD -> 0xF29068;
            case KRWAWY -> 0x6A1820;
            case PROMIENIE -> 0x6A2E9A;
            default -> 0xA060D0;
        };
    }

    /**
     * Day fog colours. default covers GALAKTYKA, MGLAWICA, CZARNA_DZIURA and PROMIENIE.
     */
    private static int mglaDzien(Styl st) {
        return switch (st) {
            case ZORZA -> 0xA8E0E0;
            case METEORY, SMUGI -> 0xB8C8F0;
            case ZACHOD -> 0xFFC8A0;
            case KRWAWY -> 0xC88A8A;
            default -> 0xCDB4F2;
        };
    }

    /** Kolor kopuły na danej elewacji: płynne przejście między stopniami, rozjaśniane pełnią. */
    private static int kolorKopuly(float[][] stopnie, float el, float a) {
        // The loop finds the first stop above el and interpolates from the one before it. On the
        // last pair it interpolates even when el lies past the final stop, where u clamps to 1.
        for (int i = 0; i < stopnie.length - 1; i++) {
            float[] s0 = stopnie[i], s1 = stopnie[i + 1];
            // RGB values up to 0xFFFFFF fit exactly in a float's 24-bit mantissa, so the (int)
            // casts below recover the colours unchanged.
            if (el <= s1[0] || i == stopnie.length - 2) {
                // Example on the GALAKTYKA stops: el = 0.2 falls between 0.15 and 0.30, so u =
                // 0.05/0.15 ≈ 0.33. Easing gives about 0.26, and opacity becomes 0.55 − 0.05·0.26
                // ≈ 0.54.
                float u = Math.max(0, Math.min(1, (el - s0[0]) / (s1[0] - s0[0])));
                u = u * u * (3 - 2 * u); // ease
                // w pełni krycie rośnie do 1 od nieco pod horyzontem w górę
                float kr = s0[2] + (s1[2] - s0[2]) * u;
                // pelne pushes opacity toward 1 over a ramp from −0.30 rad, where it adds nothing,
                // to 0 rad and above, where it adds the full amount. This hides the daylight sky
                // behind the dome.
                if (el > -0.30f)
                    kr += (1 - kr) * pelne * Math.min(1, (el + 0.30f) / 0.30f);
                return argb(a * kr, mieszaj((int) s0[1], (int) s1[1], u));
            }
        }
        // Reached only when fewer than two stops are given.
        return 0;
    }

    /** Kopuła jako pierścienie poziome od dna pod horyzontem do zenitu. */
    private static void kopula(VertexConsumer vc, Matrix4f m, float r, Styl st, float a) {
        // Computed once per frame, because stopnie allocates fresh arrays on every call.
        float[][] stopnie = stopnie(st);
        // pelne overrides the colour slider, so the dome becomes opaque in full mode even when the
        // slider is at 0.
        float mnoz = Math.max(pelne, TalmelixClient.konfig.nbKolor); // suwak KOLOR: 0 = kopuła przezroczysta
        int ile = 24, dol = 8; // 8 pierścieni pod horyzontem
        float[] el = new float[ile + 1];
        for (int j = 0; j <= ile; j++) {
            // Both halves use squared spacing, so rings crowd near the horizon, where colours
            // change fastest. Below it, elevations run from −0.55 to 0. Above it, they run from 0
            // up to π/2 at j = 24.
            if (j <= dol) { float u = 1 - (float) j / dol; el[j] = -0.55f * u * u; }
            else { float u = (float) (j - dol) / (ile - dol); el[j] = 1.5708f * u * u; }
        }
        // This gives 96 × 24 quads. Each ring edge is coloured once per slice, and the two edges
        // of a quad differ only in elevation.
        for (int i = 0; i < AZ; i++) {
            float a0 = i * 6.2832f / AZ;
            float a1 = (i + 1) * 6.2832f / AZ;
            for (int j = 0; j < ile; j++) {
                int c0 = kolorKopuly(stopnie, el[j], a * mnoz);
                int c1 = kolorKopuly(stopnie, el[j + 1], a * mnoz);
                punkt(vc, m, r, a0, el[j], c0);
                punkt(vc, m, r, a1, el[j], c0);
                punkt(vc, m, r, a1, el[j + 1], c1);
                punkt(vc, m, r, a0, el[j + 1], c1);
            }
        }
    }

    /**
     * Pas mgły na walcu wokół kamery: najgęstszy tuż pod horyzontem,
     * wygasa w dół i w górę.
     */
    private static void pasMgly(VertexConsumer vc, Matrix4f m, float rc, float a) {
        // el poniżej 0 = pod horyzontem
        float[] el = {-0.09f, -0.035f, -0.008f, 0.02f, 0.06f, 0.12f};
        // Opacity is zero at both ends and peaks at 0.85 at −0.008 rad, just under the horizon.
        float[] al = {0f, 0.55f, 0.85f, 0.65f, 0.30f, 0f};
        int barwa = mglaHoryzontu;
        // The band lies on a cylinder, not the dome sphere, so its radius follows render distance
        // instead of the dome radius.
        for (int i = 0; i < AZ; i++) {
            float a0 = i * 6.2832f / AZ;
            float a1 = (i + 1) * 6.2832f / AZ;
            for (int j = 0; j < el.length - 1; j++) {
                int c0 = argb(a * al[j], barwa), c1 = argb(a * al[j + 1], barwa);
                walec(vc, m, rc, a0, el[j], c0);
                walec(vc, m, rc, a1, el[j], c0);
                walec(vc, m, rc, a1, el[j + 1], c1);
                walec(vc, m, rc, a0, el[j + 1], c1);
            }
        }
    }

    // ── Gwiazdy ────────────────────────────────────────────────────────────

    /** Gwiazdy jako migoczące tarcze zwrócone do środka kopuły, wolno dryfujące. */
    private static void gwiazdy(VertexConsumer vc, Matrix4f m, float r, double t, float a, Styl st) {
        // Skips all star geometry when the stars would be nearly invisible, for example by day in
        // the KRWAWY style.
        if (a < 0.01f) return;
        float obrot = (float) (t * 0.004); // subtelny dryf gwiazd
        // poza mgławicą i meteorami rysuje się 3/4 gwiazd
        int ile = st == Styl.MGLAWICA || st == Styl.METEORY ? GWIAZDY : GWIAZDY * 3 / 4;
        Vector3f p = new Vector3f(), q = new Vector3f(), s = new Vector3f();
        for (int i = 0; i < ile; i++) {
            float[] g = GWIAZDA[i];
            // The same 0.004 rad/s rotation of azimuth applies to every star, so the whole field
            // turns as one.
            kierunek(g[0] + obrot, g[1], s).mul(r);
            // Each star needs its own p, q basis so that its disc faces the centre of the dome.
            baza(s, p, q);
            // The twinkle speed runs from 1.3 to 3.9 rad/s depending on g[4], so neighbouring
            // stars fall out of step.
            float migot = 0.5f + 0.5f * (float) Math.sin(t * (1.3 + g[4] * 2.6) + g[3]);
            // Size scales with the dome radius, so stars keep the same angular size whether r is
            // 90 or 480.
            float wielk = g[2] * r / 300f;
            // gwiazdy przygasają ku horyzontowi
            float al = a * migot * Math.min(1f, g[1] / 0.12f);
            // Tint thresholds: g[4] below 0.2 gives about 20% lavender, 0.2 to 0.3 about 10% pink,
            // and the rest white. The KRWAWY style overrides all of them.
            int kol = st == Styl.KRWAWY ? 0xFFB0A0 : (g[4] < 0.2f ? 0xD8C8FF : g[4] < 0.3f ? 0xFFE8F8 : 0xFFFFFF);
            // jasne gwiazdy: miękka poświata wokół
            if (g[2] > 2.0f)
                kolo(vc, m, s, p, q, wielk * 3.5f, argb(0.25f * al, kol), argb(0, kol), 16);
            kolo(vc, m, s, p, q, wielk, argb(al, kol), argb(0, kol), 10);
        }
    }

    /** Meteory: losowe pojawienie się + lecąca smuga z zanikającym ogonem. */
    private static void meteory(VertexConsumer vc, Matrix4f m, float r,
                                float dt, float tempo, float a) {
        // The spawn chance per frame is tempo·dt, so on average there are about 2.6 meteors per
        // second in the METEORY style and about one every 8 s elsewhere. No more than 24 are in
        // flight at once.
        if (tempo > 0 && a > 0.05f && LOS.nextFloat() < tempo * dt && METEORY.size() < 24) {
            Meteor mt = new Meteor();
            mt.az = LOS.nextFloat() * 6.2832f;
            mt.el = 0.35f + LOS.nextFloat() * 0.7f; // nie nisko nad horyzontem
            float kat = -0.3f - LOS.nextFloat() * 0.9f; // 17–69° w dół od poziomu
            float v = 0.5f + LOS.nextFloat() * 0.6f;    // rad/s
            // Each meteor drifts left or right at random. The downward angle sets how its speed
            // splits between azimuth and elevation, and vel is always negative, so meteors only
            // descend.
            mt.vaz = (LOS.nextBoolean() ? 1 : -1) * (float) Math.cos(kat) * v;
            mt.vel = (float) Math.sin(kat) * v;
            mt.zycie = 0.5f + LOS.nextFloat() * 0.7f;
            mt.dl = 0.09f + LOS.nextFloat() * 0.12f;             // długość smugi (rad)
            mt.jas = 0.7f + LOS.nextFloat() * 0.3f;
            METEORY.add(mt);
        }
        Vector3f h = new Vector3f(), o = new Vector3f(), b = new Vector3f();
        // Iterating backwards lets remove(i) delete expired meteors without skipping the next one.
        for (int i = METEORY.size() - 1; i >= 0; i--) {
            Meteor mt = METEORY.get(i);
            mt.wiek += dt;
            mt.az += mt.vaz * dt;
            mt.el += mt.vel * dt;
            // A meteor ends when its lifetime runs out or when its head drops below 0.02 rad
            // elevation, whichever comes first.
            if (mt.wiek > mt.zycie || mt.el < 0.02f) { METEORY.remove(i); continue; }
            float u = mt.wiek / mt.zycie;
            // sin(π·u) rises from 0 to a peak at half life and back to 0. At u = 0.25 alpha is
            // about 0.71 of the peak.
            float al = a * mt.jas * (float) Math.sin(Math.PI * u); // rozbłysk i gasnięcie
            float v = (float) Math.hypot(mt.vaz, mt.vel);
            // The trail grows over the first quarter of the lifetime and then keeps its full
            // length dl.
            float dl = mt.dl * Math.min(1f, u * 4f);               // smuga dorasta na starcie
            // Dividing by the angular speed v gives a unit direction, so the tail points opposite
            // to the motion and is exactly dl long.
            float daz = -mt.vaz / v * dl, del = -mt.vel / v * dl; // ogon za głową
            // smuga jako wstęga z gradientem (głowa biała, ogon przezroczysty)
            int n = 8;
            for (int j = 0; j < n; j++) {
                float k0 = (float) j / n, k1 = (float) (j + 1) / n;
                // The half-width starts at 0.0028 rad at the head and narrows linearly to 0 at the
                // tail tip.
                float w0 = 0.0028f * (1 - k0), w1 = 0.0028f * (1 - k1); // zwężanie ogona
                int c0 = argb(al * (1 - k0) * (1 - k0), j == 0 ? 0xFFFFFF : 0xD8E4FF);
                int c1 = argb(al * (1 - k1) * (1 - k1), 0xC8D4FF);
                float az0 = mt.az + daz * k0, el0 = mt.el + del * k0;
                float az1 = mt.az + daz * k1, el1 = mt.el + del * k1;
                // Because (daz, del) has length dl, (pa, pe) is a unit vector at right angles to
                // the trail, used to offset the two sides of the ribbon.
                float pa = -del / dl, pe = daz / dl;               // prostopadła do smugi
                punkt(vc, m, r, az0 + pa * w0, el0 + pe * w0, c0);
                punkt(vc, m, r, az1 + pa * w1, el1 + pe * w1, c1);
                punkt(vc, m, r, az1 - pa * w1, el1 - pe * w1, c1);
                punkt(vc, m, r, az0 - pa * w0, el0 - pe * w0, c0);
            }
            kierunek(mt.az, mt.el, h).mul(r); // jasna głowa meteoru
            baza(h, o, b);
            kolo(vc, m, h, o, b, r * 0.006f, argb(al * 0.6f, 0xE8F0FF), argb(0, 0xE8F0FF), 12);
        }
    }

    /** Smugi gwiazd (time-lapse): łuki kręcące się wokół wspólnego bieguna. */
    private static void smugiGwiazd(VertexConsumer vc, Matrix4f m, float r, double t, float a) {
        // The pole sits at azimuth π and elevation 0.72 rad, and every trail circles it.
        Vector3f bieg = kierunek(3.1416f, 0.72f, new Vector3f()); // biegun nieba
        Vector3f u = new Vector3f(), w = new Vector3f();
        baza(bieg, u, w);
        // A single shared angle rotates every trail, about 0.035 rad/s, like a long-exposure photo
        // of one sky.
        float obrot = (float) (t * 0.035); // wszystkie smugi jednym obrotem nieba
        Vector3f d0 = new Vector3f(), d1 = new Vector3f(), e0 = new Vector3f(), e1 = new Vector3f();
        for (float[] s : SMUGA) {
            float rho = s[0], th = s[1] + obrot, dl = s[2];
            int kol = s[3] < 0.15f ? 0xFFD8A8 : s[3] < 0.35f ? 0xB8C8FF : 0xE8ECFF; // ciepło..chłód
            int n = 14;
            // The inner and outer edges sit rho ± szer from the pole, which makes each trail
            // 0.0032–0.0056 rad wide.
            float szer = 0.0016f + s[3] * 0.0012f; // grubość (rad): ~0,09°–0,16°
            for (int j = 0; j < n; j++) {
                float k0 = (float) j / n, k1 = (float) (j + 1) / n;
                // Each trail ends at its current angle th and starts dl radians behind it. The
                // head end, at k = 1, is brightest.
                float t0 = th - dl * (1 - k0), t1 = th - dl * (1 - k1); // koniec smugi goni początek
                float a0 = a * 0.75f * k0 * k0, a1 = a * 0.75f * k1 * k1; // ogon wygasa
                naBiegunie(bieg, u, w, rho - szer, t0, d0); naBiegunie(bieg, u, w, rho - szer, t1, d1);
                // A segment is dropped only when both of its inner-edge ends are below the
                // horizon. The outer edge is computed only for segments that are kept.
                if (d0.y < -0.02f && d1.y < -0.02f) continue;
                naBiegunie(bieg, u, w, rho + szer, t0, e0); naBiegunie(bieg, u, w, rho + szer, t1, e1);
                vc.addVertex(m, d0.x * r, d0.y * r, d0.z * r).setColor(argb(a0, kol));
                vc.addVertex(m, d1.x * r, d1.y * r, d1.z * r).setColor(argb(a1, kol));
                vc.addVertex(m, e1.x * r, e1.y * r, e1.z * r).setColor(argb(a1, kol));
                vc.addVertex(m, e0.x * r, e0.y * r, e0.z * r).setColor(argb(a0, kol));
            }
        }
    }

    /** Kierunek po powierzchni sfery: rho od bieguna, th wokół bieguna. */
    private static Vector3f naBiegunie(Vector3f biegun, Vector3f u, Vector3f w,
                                       float rho, float th, Vector3f wynik) {
        // Rotates the pole direction by rho toward the plane spanned by u and w at angle th. The
        // result is a unit vector only if biegun, u and w are orthonormal, as baza provides.
        float c = (float) Math.cos(rho), s = (float) Math.sin(rho);
        float ct = (float) Math.cos(th), st = (float) Math.sin(th);
        return wynik.set(biegun.x * c + (u.x * ct + w.x * st) * s,
            biegun.y * c + (u.y * ct + w.y * st) * s,
            biegun.z * c + (u.z * ct + w.z * st) * s);
    }

    // ── Zorza ──────────────────────────────────────────────────────────────

    /**
     * Zorza: falująca kurtyna nad horyzontem, z pionowymi smugami jasności
     * (iloczyn dwóch sinusów), falą wzdłuż pasa i oknem wygaszającym końce.
     * Kolor przechodzi od k0 u dołu przez k1 do k2 u góry.
     */
    private static void zorza(VertexConsumer vc, Matrix4f m, float r, double t,
                              float a, float faza, float moc,
                              int k0, int k1, int k2, float wys) {
        // 280 columns along the curtain and 10 rows up its height.
        int n = 280, w = 10;
        // Each curtain spans ±2 rad of azimuth around a centre shifted by faza·0.3 from π.
        float srodek = 3.1416f + faza * 0.3f, zakres = 2.0f;
        float[] az = new float[n + 1], dol = new float[n + 1], gora = new float[n + 1], jas = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            float u = (float) i / n, x = srodek - zakres + 2 * zakres * u;
            // Adds a sideways wobble of ±0.08 rad in azimuth, so the columns sway instead of
            // standing in straight vertical lines.
            az[i] = x + 0.08f * (float) Math.sin(x * 3.1 + t * 0.16 + faza); // zwis w kurtynach
            dol[i] = 0.035f + 0.03f * (float) Math.sin(x * 2.3 - t * 0.1 + faza); // drży u podstawy
            gora[i] = dol[i] + wys + 0.16f * (float) Math.sin(x * 4.7 + t * 0.13 + faza)
                + 0.07f * (float) Math.sin(x * 9.3 - t * 0.24);
            // sinus razy sinus o innej fazie = pionowe smugi
            float smugi = 0.5f + 0.5f * (float) (Math.sin(x * 41 + t * 1.3 + faza) * Math.sin(x * 17 - t * 0.5));
            float fala = 0.6f + 0.4f * (float) Math.sin(x * 2.1 + t * 0.3 + faza * 2);
            // The window is zero at both ends of the curtain. Squaring it makes the ends fade
            // smoothly instead of stopping abruptly.
            float okno = (float) Math.sin(Math.PI * u);
            jas[i] = moc * okno * okno * fala * (0.35f + 0.65f * smugi * smugi);
        }
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < w; j++) {
                float f0 = (float) j / w, f1 = (float) (j + 1) / w;
                punkt(vc, m, r, az[i], dol[i] + (gora[i] - dol[i]) * f0, kolorZorzy(f0, jas[i] * a, k0, k1, k2));
                punkt(vc, m, r, az[i + 1], dol[i + 1] + (gora[i + 1] - dol[i + 1]) * f0, kolorZorzy(f0, jas[i + 1] * a, k0, k1, k2));
                punkt(vc, m, r, az[i + 1], dol[i + 1] + (gora[i + 1] - dol[i + 1]) * f1, kolorZorzy(f1, jas[i + 1] * a, k0, k1, k2));
                punkt(vc, m, r, az[i], dol[i] + (gora[i] - dol[i]) * f1, kolorZorzy(f1, jas[i] * a, k0, k1, k2));
            }
        }
    }

    private static int kolorZorzy(float f, float a, int k0, int k1, int k2) {
        // The bottom 30% of the height blends k0 into k1, and the rest blends k1 into k2.
        int k = f < 0.3f ? mieszaj(k0, k1, f / 0.3f) : mieszaj(k1, k2, (f - 0.3f) / 0.7f);
        // Alpha rises linearly over the lowest 8% and then falls as a 1.6 power toward zero at the
        // top. At f = 0.54, for example, (0.5)^1.6 ≈ 0.33.
        float al = f < 0.08f ? f / 0.08f : (float) Math.pow(1 - (f - 0.08f) / 0.92f, 1.6);
        return argb(0.8f * a * al, k);
    }

    /** Mgławica: miękkie, pulsujące obłoki gazu z jaśniejszym trzonem. */
    private static void mglawica(VertexConsumer vc, Matrix4f m, float r, double t, float a, boolean combine) {
        // The combine flag, passed as true by the CZARNA_DZIURA style, swaps to an all-violet
        // palette.
        int[] paleta = combine
            ? new int[]{0x8A4CFF, 0x5A2CC0, 0xC07CFF} // odcienie fioletu
            : new int[]{0xFF5CC8, 0x8A4CFF, 0x4C7CFF}; // róż, fiolet i błękit
        Vector3f s = new Vector3f(), p = new Vector3f(), q = new Vector3f();
        for (float[] o : MGLAWICA) {
            // The clouds drift 0.006 rad/s in azimuth and bob ±0.03 rad in elevation, with a
            // per-cloud phase.
            float az = o[0] + (float) (t * 0.006), el = o[1] + 0.03f * (float) Math.sin(t * 0.05 + o[4]);
            kierunek(az, el, s).mul(r);
            baza(s, p, q);
            int kol = paleta[(int) o[3]];
            // The pulse keeps brightness between 0.5 and 1.0 of its base.
            float puls = 0.75f + 0.25f * (float) Math.sin(t * 0.25 + o[4]); // oddech gazu
            // The cloud radius is the stored angle times r, which is the chord size on the dome.
            kolo(vc, m, s, p, q, r * o[2], argb(0.26f * a * puls, kol), argb(0, kol), 28);
            kolo(vc, m, s, p, q, r * o[2] * 0.45f, argb(0.18f * a * puls, mieszaj(kol, 0xFFFFFF, 0.35f)), argb(0, kol), 20); // jasny trzon
        }
    }

    /** Promienie: zwężające się ku górze snopy światła od horyzontu, pulsujące. */
    private static void promienie(VertexConsumer vc, Matrix4f m, float r, double t, float a) {
        for (float[] pr : PROMIEN) {
            float az = pr[0] + (float) (t * 0.010);
            float zwez = pr[1], wys = pr[2];
            // Squaring the 0–1 sine keeps rays dim most of the time with short bright peaks,
            // within the range 0.45–1.0.
            float mig = 0.45f + 0.55f * (float) Math.pow(0.5 + 0.5 * Math.sin(t * 0.7 + pr[3]), 2);

            // od horyzontu w górę; środek jasny, brzegi przezroczyste
            int n = 8;
            for (int i = 0; i < n; i++) {
                float f0 = (float) i / n, f1 = (float) (i + 1) / n;
                // Rays start 0.04 rad below the horizon, so their base is hidden behind the fog
                // band, and rise to their stored height.
                float e0 = -0.04f + (wys + 0.04f) * f0, e1 = -0.04f + (wys + 0.04f) * f1;
                int c0 = argb(a * 0.7f * mig * (1 - f0) * (1 - f0), mieszaj(0xF0D8FF, 0x9A5CFF, f0));
                int c1 = argb(a * 0.7f * mig * (1 - f1) * (1 - f1), mieszaj(0xF0D8FF, 0x9A5CFF, f1));
                int b0 = c0 & 0xFFFFFF, b1 = c1 & 0xFFFFFF; // ten sam kolor, alpha 0
                // The half-width narrows to 40% of the base at the top.
                float s0 = zwez * (1 - 0.6f * f0), s1 = zwez * (1 - 0.6f * f1);
                // Each segment is two quads that meet at the bright centre line and fade to
                // transparent outer edges, which gives a soft beam.
                punkt(vc, m, r, az - s0, e0, b0); punkt(vc, m, r, az, e0, c0); punkt(vc, m, r, az, e1, c1); punkt(vc, m, r, az - s1, e1, b1);
                punkt(vc, m, r, az, e0, c0); punkt(vc, m, r, az + s0, e0, b0); punkt(vc, m, r, az + s1, e1, b1); punkt(vc, m, r, az, e1, c1);
            }
        }
    }

    // ── Planety ────────────────────────────────────────────────────────────

    /** Planety: duża z poświatą i pierścieniem oraz dwie mniejsze. */
    private static void planety(VertexConsumer vc, Matrix4f m, float r, double t, float a) {
        // This position is fixed in the sky and does not rotate with t.
        Vector3f s = kierunek(2.55f, 0.52f, new Vector3f()).mul(r);
        Vector3f p = new Vector3f(), q = new Vector3f();
        baza(s, p, q);
        float pr = r * 0.085f;
        // A faint full ring just outside the disc serves as atmospheric glow behind everything.
        pierscien(vc, m, s, p, q, pr * 0.97f, pr * 1.45f, argb(0.45f * a, 0xD8B8FF), argb(0, 0xD8B8FF), 0, 6.2832f);
        // tylna połowa pierścienia, kula, przednia połowa
        pierscienPlanety(vc, m, s, p, q, pr, a, 0, 3.1416f);
        kula3d(vc, m, s, p, q, pr, a, 0x2A1846, 0xE2CCFF, true);
        pierscienPlanety(vc, m, s, p, q, pr, a, 3.1416f, 6.2832f);
        Vector3f s2 = kierunek(2.85f, 0.34f, new Vector3f()).mul(r);
        baza(s2, p, q);
        // The two small bodies have no bands, because pasy is false for them.
        kula3d(vc, m, s2, p, q, r * 0.014f, a, 0x26262E, 0xB8B8C8, false);
        Vector3f s3 = kierunek(2.3f, 0.68f, new Vector3f()).mul(r);
        baza(s3, p, q);
        kula3d(vc, m, s3, p, q, r * 0.009f, a, 0x2A2430, 0xC8C0D0, false);
    }

    /** Pochylony pierścień planety z kilku pasów, wycinek od..doK. */
    private static void pierscienPlanety(VertexConsumer vc, Matrix4f m, Vector3f s, Vector3f p, Vector3f q,
                                         float pr, float a, float od, float doK) {
        // The ring plane is tilted −0.35 rad and squashed to 26% height, so it looks like an
        // ellipse seen from an angle.
        Vector3f[] os = osieElipsy(p, q, -0.35f, 0.26f);
        float[] pr0 = {1.32f, 1.45f, 1.6f, 1.72f, 1.9f, 2.15f};
        // The innermost and outermost edges have zero alpha, so the ring fades in and out. The
        // middle bands alternate in density.
        float[] al = {0f, 0.55f, 0.35f, 0.6f, 0.3f, 0f};
        for (int b = 0; b < pr0.length - 1; b++)
            pierscien(vc, m, s, os[0], os[1], pr * pr0[b], pr * pr0[b + 1], argb(al[b] * a, 0xEADCFF),
                argb(al[b + 1] * a, 0xC8B0F0), od, doK);
    }

    /** Czarna dziura: poświata, dwa dżety, dysk akrecyjny wokół czarnej tarczy z jasnym brzegiem. */
    private static void czarnaDziura(VertexConsumer vc, Matrix4f m, float r, double t, float a) {
        Vector3f s = kierunek(2.6f, 0.5f, new Vector3f()).mul(r);
        Vector3f p = new Vector3f(), q = new Vector3f();
        baza(s, p, q);
        // R is the disc radius. Glow, jets and disk are all sized as multiples of it.
        float R = r * 0.055f;
        kolo(vc, m, s, p, q, R * 7f, argb(0.35f * a, 0x7A4CFF), argb(0, 0x7A4CFF), 40);
        // dżety w górę i w dół
        for (int z = -1; z <= 1; z += 2) {
            int n = 10;
            for (int j = 0; j < n; j++) {
                float f0 = (float) j / n, f1 = (float) (j + 1) / n;
                float w0 = R * 0.28f * (1 - f0 * 0.7f), w1 = R * 0.28f * (1 - f1 * 0.7f);
                int c0 = argb(a * 0.55f * (1 - f0), 0xD8C0FF), c1 = argb(a * 0.55f * (1 - f1), 0xA080FF);
                // Each jet runs from the disc edge at R out to 11R.
                float y0 = z * R * (1 + 10f * f0), y1 = z * R * (1 + 10f * f1);
                // As with the rays, each segment is two quads that are bright on the axis and
                // transparent on the outer edges.
                wierzcholek(vc, m, s, p, q, -w0, y0, c0 & 0xFFFFFF); wierzcholek(vc, m, s, p, q, 0, y0, c0);
                wierzcholek(vc, m, s, p, q, 0, y1, c1); wierzcholek(vc, m, s, p, q, -w1, y1, c1 & 0xFFFFFF);
                wierzcholek(vc, m, s, p, q, 0, y0, c0); wierzcholek(vc, m, s, p, q, w0, y0, c0 & 0xFFFFFF);
                wierzcholek(vc, m, s, p, q, w1, y1, c1 & 0xFFFFFF); wierzcholek(vc, m, s, p, q, 0, y1, c1);
            }
        }
        // tylna połowa dysku, czarna tarcza z jasnym brzegiem, przednia połowa
        Vector3f[] os = osieElipsy(p, q, 0.22f, 0.30f);
        // The disk is drawn in halves around the black disc, so the near half covers it and the
        // far half lies under it.
        dysk(vc, m, s, os[0], os[1], R, a, t, 0, 3.1416f);
        // Both colours are opaque black, so the disc fully covers the glow and the back half of
        // the disk.
        kolo(vc, m, s, p, q, R, argb(a, 0x000000), argb(a, 0x000000), 48);
        pierscien(vc, m, s, p, q, R, R * 1.16f, argb(0.95f * a, 0xFFF4E8), argb(0, 0xC8A0FF), 0, 6.2832f);
        dysk(vc, m, s, os[0], os[1], R, a, t, 3.1416f, 6.2832f);
    }

    /** Zachód: nisko zawieszone słońce z poświatą i chmury, cieplejsze bliżej słońca. */
    private static void zachod(VertexConsumer vc, Matrix4f m, float r, double t, float a) {
        // The sun sits just above the horizon at elevation 0.075 rad.
        Vector3f s = kierunek(4.712f, 0.075f, new Vector3f()).mul(r);
        Vector3f p = new Vector3f(), q = new Vector3f();
        baza(s, p, q);
        float R = r * 0.050f;
        kolo(vc, m, s, p, q, R * 11f, argb(0.32f * a, 0xFF8A4C), argb(0, 0xFF8A4C), 40);  // szeroka poświata
        kolo(vc, m, s, p, q, R * 4f, argb(0.55f * a, 0xFFC070), argb(0, 0xFFC070), 40);   // korona
        kolo(vc, m, s, p, q, R, argb(a, 0xFFF4D0), argb(0.9f * a, 0xFFE0A0), 48);        // tarcza słońca
        // chmury: spłaszczone obłoki, wolno dryfujące
        Vector3f c = new Vector3f();
        for (float[] ch : CHMURA) {
            float az = ch[0] + (float) (t * 0.004), el = ch[1];
            kierunek(az, el, c).mul(r * 0.99f);
            baza(c, p, q);
            // Warmth falls linearly from 1 at the sun's azimuth to 0 at 1.2 rad away. A cloud at
            // 5.3 rad gets about 0.51.
            float blisko = Math.max(0, 1 - (float) Math.abs(Math.IEEEremainder(az - 4.712f, 6.2832)) / 1.2f);
            int kol = mieszaj(0xC05A8A, 0xFFB080, blisko); // bliżej słońca cieplejsze
            // Stretching p and shrinking q turns each circle into a flat horizontal ellipse.
            Vector3f pp = new Vector3f(p).mul(2.4f), qq = new Vector3f(q).mul(0.5f);
            kolo(vc, m, c, pp, qq, r * ch[2], argb(0.4f * a, kol), argb(0, kol), 28);
        }
    }

    /** Krwawy księżyc: duża czerwona kula z pulsującą poświatą. */
    private static void krwawyKsiezyc(VertexConsumer vc, Matrix4f m, float r, double t, float a) {
        Vector3f s = kierunek(3.5f, 0.42f, new Vector3f()).mul(r);
        Vector3f p = new Vector3f(), q = new Vector3f();
        baza(s, p, q);
        float R = r * 0.070f;
        // The pulse keeps the glow between 0.7 and 1.0 of its strength.
        float puls = 0.85f + 0.15f * (float) Math.sin(t * 0.6);
        kolo(vc, m, s, p, q, R * 6f, argb(0.32f * a * puls, 0xFF2030), argb(0, 0xFF2030), 40);
        kolo(vc, m, s, p, q, R * 2f, argb(0.5f * a * puls, 0xFF4A3A), argb(0, 0xFF4A3A), 40);
        kula3d(vc, m, s, p, q, R, a, 0x2A0406, 0xE8402E, true);
    }

    /** Kula cieniowana oświetleniem z jednego kierunku i rozjaśnionym brzegiem — globus, nie talerz. */
    private static void kula3d(VertexConsumer vc, Matrix4f m, Vector3f s, Vector3f p, Vector3f q,
                               float pr, float a, int ciemny, int jasny, boolean pasy) {
        int pierscienie = 8;
        float lx = -0.55f, ly = 0.45f, lz = 0.7f; // kierunek światła
        // 80 sectors by 8 rings. The ring radii follow a sine, so rings bunch toward the limb,
        // where the shading changes fastest.
        for (int i = 0; i < 80; i++) {
            float k0 = i * 6.2832f / 80, k1 = (i + 1) * 6.2832f / 80;
            for (int j = 0; j < pierscienie; j++) {
                // u and v are coordinates on the unit disc. n reconstructs the hemisphere's depth
                // toward the viewer, so the lighting acts like a real sphere's normal.
                float r0 = (float) Math.sin((float) j / pierscienie * Math.PI / 2);
                float r1 = (float) Math.sin((float) (j + 1) / pierscienie * Math.PI / 2); // gęściej ku brzegowi
                float[][] pk = {{r0, k0}, {r0, k1}, {r1, k1}, {r1, k0}};
                for (float[] w : pk) {
                    float u = w[0] * (float) Math.cos(w[1]), v = w[0] * (float) Math.sin(w[1]);
                    float n = (float) Math.sqrt(Math.max(0, 1 - u * u - v * v)); // składowa ku kamerze
                    // The light direction has length about 0.998, so the dot product is close to a
                    // true cosine. Clamping to 0 leaves the far side fully dark.
                    float sw = Math.max(0, u * lx + v * ly + n * lz);
                    float jas = (float) Math.pow(sw, 0.8);
                    if (pasy) jas *= 0.92f + 0.08f * (float) Math.sin(v * 14); // lekkie pasy
                    int kol = mieszaj(ciemny, jasny, jas);
                    // The rim term grows sharply near the edge, where n approaches 0, and only on
                    // the side facing the light.
                    float brzeg = (float) Math.pow(1 - n, 3.0) * Math.max(0, u * lx + v * ly) * 1.6f; // jasny brzeg od strony światła
                    kol = mieszaj(kol, mieszaj(jasny, 0xFFFFFF, 0.5f), Math.min(1, brzeg));
                    vc.addVertex(m, s.x + p.x * u * pr + q.x * v * pr,
                        s.y + p.y * u * pr + q.y * v * pr,
                        s.z + p.z * u * pr + q.z * v * pr).setColor(argb(a, kol));
                }
            }
        }
    }

    // ── Mgła gry ───────────────────────────────────────────────────────────

    /** Czy niebo ma teraz wpływ na mgłę. */
    public static boolean dziala() { return sila > 0.005f && Mgla.wPowietrzu(); }

    /** Siła wpływu na mgłę: siła nieba razy suwak koloru (pełnia go zastępuje). */
    private static float silaMgly() {
        // The colour slider is clamped to 0–1, and pelne replaces it when larger. For example,
        // sila 1, slider 0.5 and pelne 0 give 0.5.
        return sila * Math.max(pelne, Math.max(0, Math.min(1, TalmelixClient.konfig.nbKolor)));
    }

    /** Ciągnie kolor mgły gry ku kolorowi horyzontu. */
    public static void barwaMgly(Vector4f c) {
        // Fog colour is pulled at most 85% of the way toward the horizon colour.
        float s = 0.85f * silaMgly();
        int k = mglaHoryzontu;
        // Each channel is moved toward the horizon colour's channel, scaled to 0–1, by the
        // fraction s. At s = 0 the colour is left unchanged.
        c.x += ((k >> 16 & 255) / 255f - c.x) * s;
        c.y += ((k >> 8 & 255) / 255f - c.y) * s;
        c.z += ((k & 255) / 255f - c.z) * s;
    }

    /** Przybliża początek mgły gry. */
    public static float poczatek(float niebaZGry) { return niebaZGry * (1 - 0.6f * silaMgly()); }

    /** Przybliża koniec mgły gry. */
    public static float koniec(float niebaZGry) { return niebaZGry * (1 - 0.3f * silaMgly()); }

    /** Osie elipsy: baza (p, q) obrócona o kąt pochyl, z q spłaszczonym o spl. */
    private static Vector3f[] osieElipsy(Vector3f p, Vector3f q, float pochyl, float spl) {
        // Rotates the basis by the tilt angle, then scales the second axis so circles drawn in it
        // become tilted ellipses.
        float cp = (float) Math.cos(pochyl), sp = (float) Math.sin(pochyl);
        Vector3f p2 = new Vector3f(p).mul(cp).add(new Vector3f(q).mul(sp));
        Vector3f q2 = new Vector3f(q).mul(cp).sub(new Vector3f(p).mul(sp)).mul(spl);
        return new Vector3f[]{p2, q2};
    }

    /** Pierścień w płaszczyźnie (p, q) między promieniami r0 i r1, wycinek od..doK. */
    private static void pierscien(VertexConsumer vc, Matrix4f m, Vector3f s, Vector3f p, Vector3f q,
                                  float r0, float r1, int c0, int c1, float od, float doK) {
        // The number of segments is proportional to the arc: 80 for a full circle and 40 for a
        // half, with at least 8.
        int n = Math.max(8, Math.round(80 * (doK - od) / 6.2832f));
        for (int i = 0; i < n; i++) {
            // Angles are interpolated from od to doK, so a wedge covers exactly that arc and two
            // halves meet without a gap.
            float k0 = od + (doK - od) * i / n, k1 = od + (doK - od) * (i + 1) / n;
            float x0 = (float) Math.cos(k0), y0 = (float) Math.sin(k0), x1 = (float) Math.cos(k1), y1 = (float) Math.sin(k1);
            wierzcholek(vc, m, s, p, q, x0 * r0, y0 * r0, c0); wierzcholek(vc, m, s, p, q, x1 * r0, y1 * r0, c0);
            wierzcholek(vc, m, s, p, q, x1 * r1, y1 * r1, c1); wierzcholek(vc, m, s, p, q, x0 * r1, y0 * r1, c1);
        }
    }

    /** Dysk akrecyjny: koncentryczne pasy z falującą jasnością, wycinek od..doK. */
    private static void dysk(VertexConsumer vc, Matrix4f m, Vector3f s, Vector3f p, Vector3f q,
                             float R, float a, double t, float od, float doK) {
        // Five radii give four bands from 1.2R to 4.4R. The first and last have zero alpha, so the
        // disk fades at both edges.
        float[] pr = {1.20f, 1.45f, 2.00f, 3.00f, 4.40f};
        float[] al = {0f, 1f, 0.8f, 0.45f, 0f};
        int[] kol = {0xFFFFFF, 0xFFE6B8, 0xD090FF, 0x7A4CFF, 0x4A2CA0};
        int n = 96;
        for (int i = 0; i < n; i++) {
            float k0 = od + (doK - od) * i / n, k1 = od + (doK - od) * (i + 1) / n;
            // The brightness wave has three lobes around the disk that rotate with time, between
            // 0.4 and 1.0 of full strength.
            float m0 = 0.7f + 0.3f * (float) Math.sin(3 * k0 - t * 1.6), m1 = 0.7f + 0.3f * (float) Math.sin(3 * k1 - t * 1.6);
            float x0 = (float) Math.cos(k0), y0 = (float) Math.sin(k0), x1 = (float) Math.cos(k1), y1 = (float) Math.sin(k1);
            for (int b = 0; b < pr.length - 1; b++) {
                float ra = R * pr[b], rb = R * pr[b + 1];
                wierzcholek(vc, m, s, p, q, x0 * ra, y0 * ra, argb(al[b] * a * m0, kol[b]));
                wierzcholek(vc, m, s, p, q, x1 * ra, y1 * ra, argb(al[b] * a * m1, kol[b]));
                wierzcholek(vc, m, s, p, q, x1 * rb, y1 * rb, argb(al[b + 1] * a * m1, kol[b + 1]));
                wierzcholek(vc, m, s, p, q, x0 * rb, y0 * rb, argb(al[b + 1] * a * m0, kol[b + 1]));
            }
        }
    }

    /** Koło w płaszczyźnie (p, q): wachlarz trójkątów, środek i brzeg w osobnych kolorach. */
    private static void kolo(VertexConsumer vc, Matrix4f m, Vector3f s, Vector3f p, Vector3f q,
                             float r, int srodek, int brzeg, int seg) {
        // Each slice is sent as a quad whose last vertex repeats the third. The middle vertex
        // keeps the centre colour, which gives a radial gradient from centre to edge.
        for (int i = 0; i < seg; i++) {
            float k0 = i * 6.2832f / seg, k1 = (i + 1) * 6.2832f / seg;
            float x0 = (float) Math.cos(k0) * r, y0 = (float) Math.sin(k0) * r;
            float x1 = (float) Math.cos(k1) * r, y1 = (float) Math.sin(k1) * r;
            vc.addVertex(m, s.x, s.y, s.z).setColor(srodek);
            wierzcholek(vc, m, s, p, q, x0, y0, brzeg);
            wierzcholek(vc, m, s, p, q, x1, y1, brzeg);
            wierzcholek(vc, m, s, p, q, x1, y1, brzeg); // quad zdegenerowany: jeden trójkąt
        }
    }

    /**
     * Places a point at s plus u along p plus v along q. Every flat shape goes through this, so p
     * and q set the orientation and any stretching of the shape.
     */
    private static void wierzcholek(VertexConsumer vc, Matrix4f m, Vector3f s, Vector3f p, Vector3f q,
                                    float u, float v, int kolor) {
        vc.addVertex(m, s.x + p.x * u + q.x * v, s.y + p.y * u + q.y * v, s.z + p.z * u + q.z * v).setColor(kolor);
    }

    // ── Geometria kopuły ───────────────────────────────────────────────────

    /** Punkt na kopule: azymut, elewacja, kolor ARGB. */
    private static void punkt(VertexConsumer vc, Matrix4f m, float r, float az, float el, int kolor) {
        // Converts azimuth and elevation into a point on a sphere of radius r around the camera.
        // Azimuth 0 points to +Z, π/2 to +X, and elevation π/2 to +Y.
        float ce = (float) Math.cos(el);
        vc.addVertex(m, r * ce * (float) Math.sin(az), r * (float) Math.sin(el), r * ce * (float) Math.cos(az))
            .setColor(kolor);
    }

    /** Punkt na pionowym walcu o promieniu r; wysokość z tangensa elewacji. */
    private static void walec(VertexConsumer vc, Matrix4f m, float r, float az, float el, int kolor) {
        // Height grows with tan(el), which stays finite for the small angles the fog band uses, up
        // to 0.12 rad.
        vc.addVertex(m, r * (float) Math.sin(az), r * (float) Math.tan(el), r * (float) Math.cos(az))
            .setColor(kolor);
    }

    // ── Geometria sfer ─────────────────────────────────────────────────────

    private static Vector3f kierunek(float az, float el, Vector3f out) {
        // Same convention as punkt but unit length, so callers multiply by r themselves.
        float ce = (float) Math.cos(el);
        return out.set(ce * (float) Math.sin(az), (float) Math.sin(el), ce * (float) Math.cos(az));
    }

    /** Baza (p, q) prostopadła do kierunku s; q skierowane w górę. */
    private static void baza(Vector3f s, Vector3f p, Vector3f q) {
        // p is s crossed with the vertical axis, so it is horizontal. s must not point straight up
        // or down, or the cross product is zero.
        new Vector3f(s).normalize().cross(0, 1, 0, p).normalize();
        p.cross(new Vector3f(s).normalize(), q).normalize();
        // Flipping q when needed makes the second axis always point upward, so flattened shapes
        // and jets stay upright.
        if (q.y < 0) q.negate();
    }

    /**
     * Blends the RGB channels linearly with u clamped to 0–1. Any alpha in the inputs is dropped,
     * and the result has none.
     */
    static int mieszaj(int a, int b, float u) {
        u = Math.max(0, Math.min(1, u));
        int r = Math.round(((a >> 16) & 0xFF) * (1 - u) + ((b >> 16) & 0xFF) * u);
        int g = Math.round(((a >> 8) & 0xFF) * (1 - u) + ((b >> 8) & 0xFF) * u);
        int bl = Math.round((a & 0xFF) * (1 - u) + (b & 0xFF) * u);
        return (r << 16) | (g << 8) | bl;
    }

    private static int argb(float a, int rgb) {
        // Alpha is clamped to 0–1 and scaled to 0–255. Any alpha already in rgb is masked off
        // first.
        return (Math.round(Math.max(0, Math.min(1, a)) * 255) << 24) | (rgb & 0xFFFFFF);
    }

    /** Podgląd: pełna siła nieba niezależnie od pory dnia. */
    public static void testPelna() {
        // Sets sila at once, so the preview shows the full sky without the fade. pelne is set to
        // match the current mode.
        sila = 1;
        pelne = "PELNE".equals(TalmelixClient.konfig.nbDzien) ? 1 : 0;
    }
}
