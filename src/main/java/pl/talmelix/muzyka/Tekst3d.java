/*
 * Shows the current song's lyrics as 3D text in the level, a few words at a time. Each frame,
 * rysuj checks that the module, the option and a song are active, and postawNowe splits newly
 * started lines into fragments in the shared FRAGMENTY list. Each fragment is placed once, by
 * ustaw on its first visible frame, which tries a wall, then the sky, then open air. rysujFragment
 * then recomputes per-glyph opacity, pop-in, wave and fade, and queues layered copies of every
 * glyph into the Bufory batch. All state is static, so wyczysc, a song change or a render error
 * resets it for every caller, including the public query methods at the end.
 */
package pl.talmelix.muzyka;

import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3fc;

import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.moduly.Modul;
import pl.talmelix.ping.PingHud;
import pl.talmelix.ping.Rysuj;
import pl.talmelix.render.Bufory;

/**
 * Tekst piosenki jako fragmenty w świecie: w powietrzu ({@link Gdzie#POWIETRZE}), na ścianach
 * ({@link Gdzie#SCIANA}) albo na niebie ({@link Gdzie#NIEBO}). Miejsce wybierane jest raz, przy pojawieniu się
 * fragmentu; krycie, kształt i kolor liczone są co klatkę dla każdego znaku.
 */
public final class Tekst3d {

    /**
     * Cap on live fragments; postawNowe drops the oldest beyond this.
     */
    private static final int MAX_FRAGMENTOW = 4;
    private static final long ZOSTAJE = 900L;
    /**
     * Milliseconds after a line's end before its fragments start fading, and also the length of
     * that fade.
     */
    private static final long GASNIE = 900L;
    /**
     * Fragments are timed against the playback position plus this many ms, so text shows slightly
     * before it is sung.
     */
    private static final long WYPRZEDZENIE = 150L;
    /**
     * Blocks per text pixel for air text placed PRZED blocks away; ustaw gives farther air text a
     * larger factor.
     */
    private static final double KRATEK_POWIETRZE = 0.062;
    /** Bloków na piksel napisu. */
    private static final double KRATEK_NA_PIKSEL = 0.075;
    /**
     * Multiplier applied both to the wall scale and to the half-width used when testing for room
     * on a wall.
     */
    private static final double NA_SCIANIE = 1.15;
    /**
     * Distance in blocks ahead of the eye at which air and wall targets are aimed.
     */
    private static final double PRZED = 7.0;
    /**
     * Upper bound, in blocks, on how far the target is moved ahead to follow the player's motion.
     */
    private static final double MAX_WYPRZEDZENIE = 28.0;
    private static final double MIN_SCIANA = 6.0;
    /** Odległość napisu na niebie i jego powiększenie. */
    private static final double NIEBO_ODL = 52.0;
    private static final double NIEBO_WIEKSZY = 1.05;
    /** Po tylu milisekundach od walki napisy wracają. */
    private static final long WALKA_MS = 4000L;
    /**
     * World up, used as the text's up vector on walls, so wall text always stays upright.
     */
    private static final Vec3 GORA = new Vec3(0, 1, 0);

    /**
     * Time of the last detected combat action; 0 means none yet.
     */
    private static long walkaOd;
    /**
     * Timestamp of the previous walka call, used for the frame delta of the smoothing.
     */
    private static long ostatniaKlatka;
    /**
     * Smoothed visibility factor returned by walka; it starts fully visible.
     */
    private static float ostatniaWalka = 1f;

    /**
     * Air slots taken in rotation as {side sign, height above the eye in blocks}; the alternating
     * signs put consecutive fragments on opposite sides.
     */
    private static final double[][] MIEJSCA = {
            {-1.0, 1.7}, {1.0, 0.6}, {-1.0, -0.5}, {1.0, 2.8}};
    /**
     * Sky slots taken in rotation as {side sign, elevation in degrees added to the camera pitch}.
     */
    private static final double[][] MIEJSCA_NIEBA = {
            {-1.0, 10.0}, {1.0, 4.5}, {-1.0, 20.0}, {1.0, 15.0}};

    private enum Gdzie {
        POWIETRZE,
        SCIANA,
        NIEBO
    }

    /**
     * One lyric chunk: fixed data chosen when its line starts, plus placement fields (poz, the
     * basis vectors, gdzie, skala) that ustaw or its helpers fill in once.
     */
    private static final class Fragment {
        final Teksty.Linia linia;
        final String tekst;
        final int odZnaku;        // indeks znaku w linii, od którego zaczyna się fragment
        final long start;
        final double polowa;      // połowa szerokości napisu w blokach
        final float obrot;        // lekki stały obrót napisu (rad)
        /**
         * Random phase 0..1, so fragments do not sway in step.
         */
        final float ziarno;
        long pojawil;             // 0 = jeszcze nie, wtedy dobiera miejsce
        /**
         * prawo and gora span the text plane and normalna points toward the viewer side; poz stays
         * null until the fragment is placed.
         */
        Vec3 poz, prawo, gora, normalna;
        Gdzie gdzie = Gdzie.POWIETRZE;
        double skala;             // przelicznik przestrzeni napisu: mnożymy przez niego prawo/gora/normalna

        Fragment(Teksty.Linia linia, String tekst, int odZnaku, long start, double polowa, float obrot, float ziarno) {
            this.linia = linia;
            this.tekst = tekst;
            this.odZnaku = odZnaku;
            this.start = start;
            this.polowa = polowa;
            this.obrot = obrot;
            this.ziarno = ziarno;
        }

        /** Od tej chwili fragment zaczyna gasnąć. */
        long gasnieOd() {
            // Example: a line ending at 12000 ms starts fading at 12900 ms, and its fragments are
            // gone at 13800 ms.
            return linia.koniec() + GASNIE;
        }
    }

    /**
     * Active fragments in creation order; the oldest is at index 0 and is removed first when the
     * cap is exceeded.
     */
    private static final List<Fragment> FRAGMENTY = new ArrayList<>();
    /** Linie już rozdzielone na fragmenty. */
    private static final List<Teksty.Linia> POSTAWIONE = new ArrayList<>();
    private static final Random LOS = new Random();

    /**
     * Key of the song the fragments belong to; a different key clears everything.
     */
    private static String utwor = "";
    /**
     * The previous frame's t, used to notice a backward jump in playback.
     */
    private static long ostatnieT = -1;
    /**
     * Ever-growing counters that pick the next slot of MIEJSCA and MIEJSCA_NIEBA by modulo.
     */
    private static int numerMiejsca;
    private static int numerNieba;
    /** Ile klatek trwa bieżący utwór; w pierwszych klatkach fragmenty się nie pojawiają. */
    private static int klatkiUtworu;

    private Tekst3d() {}

    /**
     * Drops all fragments and the record of handled lines, so a line still in progress is split
     * again on the next playing frame.
     */
    public static void wyczysc() {
        FRAGMENTY.clear();
        POSTAWIONE.clear();
    }

    /** Punkt wejścia z renderowania świata. */
    public static void rysuj(LevelRenderContext ctx) {
        // Fills the batch and flushes it only after every fragment is queued. Any runtime error
        // clears the state, so the same fragment does not fail again every frame, and is logged
        // rather than thrown into level rendering.
        try {
            Bufory b = Bufory.odRazu();
            rysuj(ctx.poseStack(), b, ctx.levelState().cameraRenderState.pos);
            b.narysujTeraz();
        } catch (RuntimeException e) {
            wyczysc();
            TalmelixClient.LOG.warn("Tekst 3D przerwany: {}", e.toString());
        }
    }

    private static void rysuj(PoseStack ps, Bufory bufory, Vec3 kam) {
        Minecraft mc = Minecraft.getInstance();
        Konfig k = TalmelixClient.konfig;
        // Nothing is drawn, and no state is cleared, when the module or the 3D option is off,
        // there is no player or level, or the HUD is hidden.
        if (!Modul.MUZYKA.wlaczony() || !k.muzTekst3d || mc.player == null || mc.level == null
                || mc.gui.hud.isHidden()) {
            return;
        }
        Odtwarzacz.Utwor u = Odtwarzacz.utwor();
        // With no song, both the frame counter and the fragments are reset.
        if (u == null) {
            klatkiUtworu = 0;
            wyczysc();
            return;
        }
        klatkiUtworu++;

        // t wyprzedza odtwarzanie o WYPRZEDZENIE milisekund.
        long t = u.teraz() + WYPRZEDZENIE;
        // Resets on a new song, or when t falls more than 1500 ms below the previous frame, as
        // after seeking back; smaller backward jitter clears nothing.
        if (!u.klucz().equals(utwor) || t < ostatnieT - 1500) {
            if (!u.klucz().equals(utwor)) klatkiUtworu = 1;
            utwor = u.klucz();
            wyczysc();
        }
        ostatnieT = t;

        List<Teksty.Linia> linie = Teksty.dla(u);
        if (linie == null || linie.isEmpty()) return;

        Camera kamera = mc.gameRenderer.mainCamera();
        long teraz = System.currentTimeMillis();

        // The size setting is in percent, clamped to 50..200 and turned into a factor of 0.5..2.0.
        float rozmiar = Math.max(50, Math.min(200, k.muzRozmiar3d)) / 100f;
        float w = mc.getWindow().getGuiScaledWidth() / Rysuj.SKALA;
        float h = mc.getWindow().getGuiScaledHeight() / Rysuj.SKALA;
        // tanFov is the tangent of half the vertical field of view, and tanPoz the horizontal one
        // via the aspect ratio; 70° at 16:9 gives 0.700 and 1.245.
        double tanFov = Math.tan(Math.toRadians(mc.options.fov().get()) / 2.0);
        double tanPoz = tanFov * w / h;

        Font font = mc.font;
        FontDescription czcionka = Napis.czcionka(k.muzCzcionka);
        boolean klasyczny = "KLASYCZNY".equals(k.muzWyglad);

        // New fragments are created only while playback runs; while paused, existing fragments
        // keep drawing.
        if (u.gra()) {
            postawNowe(linie, t, font, rozmiar, czcionka);
        }

        Motyw m = Motyw.zNazwy(k.muzMotyw);
        float walka = walka(mc, k, teraz);
        // At near-zero combat visibility drawing is skipped, but fragments were already created
        // above, so lines starting meanwhile are not missed.
        if (walka <= 0.01f) return;

        Iterator<Fragment> it = FRAGMENTY.iterator();
        while (it.hasNext()) {
            Fragment f = it.next();
            // A fragment waits until t reaches the start of its first word.
            if (t < f.start) {
                continue;
            }
            if (f.pojawil == 0) {
                // No fragment is placed during the first two frames of a song.
                if (klatkiUtworu < 3) continue;
                f.pojawil = teraz;
                // Placement receives the time left until the line ends, floored at 0, so the
                // motion lead covers only that remaining time.
                ustaw(mc, kamera, f, Math.max(0, f.linia.koniec() - t), rozmiar,
                        Napis.szerokosc(font, f.tekst, czcionka), w, h, tanFov, tanPoz);
            }
            // Entry progress eases over 320 ms of wall-clock time since placement.
            float wejscie = Rysuj.easeOut((teraz - f.pojawil) / 320.0f);
            // Fade progress runs 0..1 over GASNIE ms after gasnieOd; at 1 the fragment is removed.
            float znikanie = Math.max(0, Math.min(1, (t - f.gasnieOd()) / (float) GASNIE));
            if (znikanie >= 1) {
                it.remove();
                continue;
            }

            // Characters of this fragment already sung: the line's sung count minus the fragment's
            // first character index, floored at 0.
            float zasp = Math.max(0, f.linia.zaspiewane(t) - f.odZnaku);
            // The colour phase advances with the fraction of the whole line sung, plus a time
            // drift.
            float faza = f.linia.zaspiewane(t) / Math.max(1, f.linia.tekst().length()) * 0.9f
                    + Motyw.dryf(teraz, 14000);

            rysujFragment(ps, bufory, kam, f, font, czcionka, klasyczny, m, zasp, faza,
                    wejscie, walka, znikanie, teraz, tanFov, tanPoz);
        }
    }

    // Walka przygasza napisy (albo je ukrywa); po walce wracają łagodnie.
    private static float walka(Minecraft mc, Konfig k, long teraz) {
        // Returns a visibility factor 0..1 that is smoothed over time; "NIC" disables the dimming
        // entirely.
        if ("NIC".equals(k.muzWalka)) return 1f;
        LocalPlayer p = mc.player;
        ItemStack reka = p.getMainHandItem();
        // Holding use counts as combat unless the hand is empty or holds a block item or food.
        boolean strzal = mc.options.keyUse.isDown() && !reka.isEmpty()
                && !(reka.getItem() instanceof BlockItem) && !reka.has(DataComponents.FOOD);
        // Hitting a mob counts as combat for 10 ticks after the hit.
        boolean cios = p.getLastHurtMob() != null && p.tickCount - p.getLastHurtMobTimestamp() < 10;
        if (p.hurtTime > 0 || cios || strzal || mc.options.keyAttack.isDown()) walkaOd = teraz;
        // The target is 0 for "UKRYJ", or 0.3 otherwise, within WALKA_MS after the last combat
        // action, and 1 after that.
        float cel = walkaOd != 0 && teraz - walkaOd < WALKA_MS ? ("UKRYJ".equals(k.muzWalka) ? 0f : 0.3f) : 1f;
        // The frame delta is 0 on the first call and capped at 200 ms, so a long pause cannot jump
        // the value.
        float dt = ostatniaKlatka == 0 ? 0 : Math.min(200, teraz - ostatniaKlatka);
        ostatniaKlatka = teraz;
        // Dimming moves at 1/150 per ms and recovery at 1/800 per ms, never past the target: going
        // from 1 to 0.3 takes about 105 ms, and coming back takes about 560 ms.
        float krok = dt / (cel < ostatniaWalka ? 150f : 800f);
        ostatniaWalka = cel < ostatniaWalka ? Math.max(cel, ostatniaWalka - krok) : Math.min(cel, ostatniaWalka + krok);
        return ostatniaWalka;
    }

    /** Progi znikania z ustawienia: {@code [od której odległości pełno widać, poniżej której nic nie widać]}. */
    private static double[] progi() {
        // Unknown setting values fall back to {6.0, 3.5}.
        return switch (TalmelixClient.konfig.muzZnikanie) {
            case "BLISKO" -> new double[]{3.5, 1.8};
            case "DALEKO" -> new double[]{9.0, 6.0};
            case "NIE" -> new double[]{0, 0};
            default -> new double[]{6.0, 3.5};
        };
    }

    /** Jak widoczny jest fragment o tej odległości: 0 = niewidoczny, 1 = pełno. */
    private static float blisko(double odl) {
        double[] p = progi();
        // "NIE" gives zero thresholds, which turns off distance fading.
        if (p[0] <= 0) return 1f;
        // The factor is linear between the two thresholds; with the default {6.0, 3.5}, a distance
        // of 4.75 gives 0.5.
        return (float) Math.max(0, Math.min(1, (odl - p[1]) / (p[0] - p[1])));
    }

    /** Przycina do [0, 1]. */
    private static float doJedynki(double x) {
        return (float) Math.max(0, Math.min(1, x));
    }

    private static void rysujFragment(PoseStack ps, Bufory bufory, Vec3 kam, Fragment f, Font font,
            FontDescription czcionka, boolean klasyczny, Motyw m, float zasp, float faza, float wejscie,
            float walka, float znikanie, long teraz, double tanFov, double tanPoz) {
        double s = f.skala;
        Vec3 p = f.poz;
        Vec3 r = f.prawo, g = f.gora, n = f.normalna;
        boolean sciana = f.gdzie == Gdzie.SCIANA;

        // Sway and in-plane rotation apply only off walls; wall text stays fixed to its face.
        if (!sciana) {
            // Lekkie unoszenie i kołysanie; przy wejściu napis podjeżdża z dołu, przy gaśnięciu odlatuje w górę.
            double dryf = Math.sin((teraz + f.ziarno * 7000) / 1100.0) * 0.06 + 0.25 * Rysuj.easeOut(znikanie)
                    - 0.2 * (1 - wejscie);
            // The offset is scaled by s / KRATEK_POWIETRZE, so larger text, such as sky text,
            // moves proportionally further.
            p = p.add(g.scale(dryf * s / KRATEK_POWIETRZE));
            double obrot = f.obrot + Math.sin((teraz + f.ziarno * 5000) / 1700.0) * 0.02;
            double c = Math.cos(obrot), sn = Math.sin(obrot);
            // Rotates the right and up vectors within the text plane by the fixed tilt plus a slow
            // wobble of about ±0.02 rad.
            Vec3 r2 = r.scale(c).subtract(g.scale(sn));
            g = g.scale(c).add(r.scale(sn));
            r = r2;
        }

        Vec3 doOka = kam.subtract(p);
        double odl = doOka.length();
        // The fragment is skipped when the camera is within 0.3 blocks of its anchor.
        if (odl < 0.3) return;
        double cos = doOka.dot(f.normalna) / odl;
        // Widoczny tylko od przodu, z łagodnym przejściem przy patrzeniu z boku.
        float widac = sciana ? doJedynki((cos - 0.1) / 0.2) : doJedynki((cos - 0.15) / 0.25);
        // Sky text ignores distance fading.
        float blisko = f.gdzie == Gdzie.NIEBO ? 1f : blisko(odl);

        // Napis zbyt duży na ekranie gaśnie.
        int szer = Napis.szerokosc(font, f.tekst, czcionka);
        // Approximate fractions of the screen width and height that the text covers at this
        // distance.
        double szerEkr = szer * s / (odl * 2.0 * tanPoz);
        double wysEkr = font.lineHeight * s / (odl * 2.0 * tanFov);
        // The text is fully visible up to 60% of the screen width and about 17% of its height, and
        // gone at 85% of the width or 25% of the height.
        float duzy = doJedynki(Math.min((0.85 - szerEkr) / 0.25, (0.25 - wysEkr) / 0.083));

        // The base alpha multiplies the entry, combat, viewing-angle, distance and size factors;
        // each glyph then scales it further.
        float a = wejscie * walka * widac * blisko * duzy;
        if (a <= 0.01f) return;

        // The columns map text x to prawo, text y to minus gora (font y grows downward) and text z
        // to normalna, all times s, with the position taken relative to kam.
        Matrix4f matrix4f = new Matrix4f(ps.last().pose()).translate((float) (p.x - kam.x), (float) (p.y - kam.y), (float) (p.z - kam.z))
                .mul(new Matrix4f((float) (r.x * s), (float) (r.y * s), (float) (r.z * s), 0f,
                        (float) (-g.x * s), (float) (-g.y * s), (float) (-g.z * s), 0f,
                        (float) (n.x * s), (float) (n.y * s), (float) (n.z * s), 0f,
                        0f, 0f, 0f, 1f));
        // JOML translate changes matrix4f in place, so baza is the same object, now shifted so the
        // text's centre sits on the anchor.
        Matrix4f baza = matrix4f.translate(-szer / 2f, -font.lineHeight / 2f, 0f);

        String tekst = f.tekst;
        int ile = tekst.length();
        Font.PreparedText[] znaki = new Font.PreparedText[ile];
        Matrix4f[] uklad = new Matrix4f[ile];
        float[] krycie = new float[ile];
        float[] biel = new float[ile];
        float ox = 0;
        float polowa = font.lineHeight / 2f;
        // For each glyph, pokaz is its reveal progress and rs its fade progress, while ox tracks
        // its left x in text pixels.
        for (int i = 0, z; i < ile; i += Character.charCount(z)) {
            z = tekst.codePointAt(i);
            String c = Character.toString(z);
            int cw = Napis.szerokosc(font, c, czcionka);
            float d = zasp - i;
            // d is the sung count minus the glyph index; a glyph is fully revealed at d = 0.625,
            // where d times 1.6 reaches 1.
            float pokaz = doJedynki(d * 1.6f);
            // Wygaszanie: od lewej do prawej, każdy kolejny znak startuje nieco później (schody).
            float rs = doJedynki(znikanie * 1.8f - (i / (float) ile) * 0.8f);
            // Alpha falls with the square of the fade progress. With 10 glyphs at fade 0.5, glyph
            // 0 has rs 0.9 and glyph 9 has rs 0.18; glyph 9 reaches 1 at a fade of about 0.956, so
            // every glyph is gone before removal.
            float ai = a * Rysuj.easeOut(pokaz) * (1f - rs * rs);
            // Spaces and invisible glyphs still advance ox but get no matrix, leaving null slots
            // that kolejnosc skips.
            if (c.charAt(0) == ' ' || ai <= 0.01f) {
                ox += cw;
                continue;
            }
            // The pop-in scale grows from 0.55 to 1, with a slight overshoot from sprezyna.
            float skala = 0.55f + 0.45f * sprezyna(pokaz);
            // While the fragment is being sung, glyphs up to 4 characters behind the sung point
            // rise by a sine bump that peaks at 1.6 px at d = 2.
            float fala = (d > 0 && d < 4f && zasp < ile) ? (float) Math.sin(Math.PI * d / 4.0) * 1.6f : 0f;
            // Unrevealed glyphs start 4 px low; fading glyphs rise by up to 9 px and spread
            // sideways away from the centre.
            float dy = (1f - Rysuj.easeOut(pokaz)) * 4f - fala - rs * 9f;
            float dx = rs * (i - ile / 2f) * 0.35f;
            // Moves to the glyph's centre, applies the alternating tilt and the scale there, then
            // moves back, so both act around the glyph's own centre.
            Matrix4f mi = new Matrix4f(baza).translate(ox + cw / 2f + dx, polowa + dy, 0f);
            if (rs > 0f) mi.rotateZ((i % 2 == 0 ? 1 : -1) * rs * 0.5f);
            uklad[i] = mi.scale(skala).translate(-(ox + cw / 2f), -polowa, 0f);
            znaki[i] = NapisSwiat.znak(font, c, czcionka, ox);
            krycie[i] = ai;
            // Glyphs just sung are whitened: d = 1 gives (1 - 0.4) * 0.65 = 0.39.
            biel[i] = d > 0 && d < 2.5f && zasp < ile ? (1f - d / 2.5f) * 0.65f : 0f;
            ox += cw;
        }

        int[] kolejnosc = kolejnosc(znaki);
        NapisSwiat.Farba fa = NapisSwiat.FARBA;
        Matrix4f tmp = new Matrix4f();

        // Three passes over all the glyphs, so every halo layer lies beneath the glyphs
        // themselves.
        if (!klasyczny) {
            // Gradient motywu z obwódką i poświatą; na ścianie poświata słabsza.
            float bocznie = sciana ? 0.5f : 1f;
            float szerLinii = Napis.szerokosc(font, f.linia.tekst(), czcionka);
            // The offset of the fragment's first character within the full line is passed to the
            // gradient together with the whole line's width.
            float odX = Napis.szerokosc(font, f.linia.tekst().substring(0, Math.min(f.linia.tekst().length(),
                    f.odZnaku)), czcionka);
            for (int i : kolejnosc) {
                // First pass: 8 copies in a ring of radius 1.05 (0.75 on walls) shifted 0.7 px
                // down, then 12 copies at radius 2.1, offset by half a step.
                fa.gradient(m, odX, szerLinii, faza).ton(0.82f, 0, 0, 0, krycie[i] * (sciana ? 0.17f : 0.13f));
                pierscien(bufory, znaki[i], uklad[i], tmp, 8, sciana ? 0.75f : 1.05f, 0, 0.7f, 0);
                fa.ton(0.82f, 0, 0, 0, krycie[i] * 0.05f);
                pierscien(bufory, znaki[i], uklad[i], tmp, 12, 2.1f, 0, 0.9f, 0.5f);
            }
            for (int i : kolejnosc) {
                // Second pass: rings of 10 copies at radius 1.3 and 14 at radius 2.6, with alpha
                // halved on walls through bocznie.
                fa.gradient(m, odX, szerLinii, faza).ton(0, 0.1f, 0, biel[i] * 0.5f, krycie[i] * 0.06f * bocznie);
                pierscien(bufory, znaki[i], uklad[i], tmp, 10, 1.3f, 0, 0, 0);
                fa.ton(0, 0, 0, 0, krycie[i] * 0.032f * bocznie);
                pierscien(bufory, znaki[i], uklad[i], tmp, 14, 2.6f, 0, 0, 0.5f);
            }
            for (int i : kolejnosc) {
                fa.gradient(m, odX, szerLinii, faza).ton(0, 0.12f, 0.3f, biel[i], krycie[i]);
                NapisSwiat.rysuj(bufory, znaki[i], uklad[i], false);
            }
        } else {
            // Klasyczny: kolor motywu na znak, z cieniem i ciemną obwódką.
            float o3 = czcionka != null ? 0.5f : 1f;
            int[] kolor = new int[ile];
            for (int i = 0; i < ile; i++) {
                // The colour spreads across the fragment by glyph position 0..1; a single glyph
                // uses position 0.
                kolor[i] = m.kolor((float) i / Math.max(1, ile - 1), faza);
                if (biel[i] > 0) kolor[i] = Motyw.miesz(kolor[i], 0xFFFFFFFF, biel[i]);
            }
            // Off walls: a shadow at (1.2, 1.6), two darkened copies along the same diagonal, then
            // faint tinted copies to the sides and above.
            if (!sciana) {
                for (int i : kolejnosc) {
                    fa.staly(Rysuj.alfa(0x66000000, krycie[i]));
                    kopia(bufory, znaki[i], uklad[i], tmp, 1.2f * o3, 1.6f * o3);
                }
                for (int i : kolejnosc) {
                    fa.staly(Rysuj.alfa(Motyw.miesz(kolor[i], 0xFF000000, 0.62f), krycie[i] * 0.9f));
                    kopia(bufory, znaki[i], uklad[i], tmp, 0.8f * o3, 1.1f * o3);
                    kopia(bufory, znaki[i], uklad[i], tmp, 0.4f * o3, 0.55f * o3);
                }
                for (int i : kolejnosc) {
                    fa.staly(Rysuj.alfa((kolor[i] & 0x00FFFFFF) | 0x33000000, krycie[i]));
                    kopia(bufory, znaki[i], uklad[i], tmp, -o3, 0);
                    kopia(bufory, znaki[i], uklad[i], tmp, o3, -o3);
                    kopia(bufory, znaki[i], uklad[i], tmp, 0, -o3);
                }
            } else {
                // On walls, only a dark outline in four directions is drawn.
                for (int i : kolejnosc) {
                    fa.staly(Rysuj.alfa(0x99000000, krycie[i]));
                    kopia(bufory, znaki[i], uklad[i], tmp, -o3, 0);
                    kopia(bufory, znaki[i], uklad[i], tmp, o3, 0);
                    kopia(bufory, znaki[i], uklad[i], tmp, 0, -o3);
                    kopia(bufory, znaki[i], uklad[i], tmp, 0, o3);
                }
            }
            for (int i : kolejnosc) {
                fa.staly(Rysuj.alfa(kolor[i], krycie[i]));
                NapisSwiat.rysuj(bufory, znaki[i], uklad[i], false);
            }
        }
        // Both styles end with one more draw of each glyph, in white at its alpha and with the
        // last argument true.
        for (int i : kolejnosc) {
            fa.staly(Rysuj.alfa(0xFFFFFFFF, krycie[i]));
            NapisSwiat.rysuj(bufory, znaki[i], uklad[i], true);
        }
    }

    /** Atlas po atlasie, żeby znaki z jednego atlasu szły obok siebie. */
    private static int[] kolejnosc(Font.PreparedText[] znaki) {
        // Atlases are kept in order of first use, and glyph indices are emitted atlas by atlas, in
        // order within each; atlases A, B, A give 0, 2, 1.
        List<GpuTextureView> atlasy = new ArrayList<>();
        GpuTextureView[] atlas = new GpuTextureView[znaki.length];
        int ile = 0;
        for (int i = 0; i < znaki.length; i++) {
            if (znaki[i] != null) {
                atlas[i] = NapisSwiat.atlas(znaki[i]);
                if (!atlasy.contains(atlas[i])) atlasy.add(atlas[i]);
                ile++;
            }
        }
        int[] wynik = new int[ile];
        int k = 0;
        for (GpuTextureView a : atlasy) {
            for (int i = 0; i < znaki.length; i++) {
                if (znaki[i] != null && atlas[i] == a) wynik[k++] = i;
            }
        }
        return wynik;
    }

    /** Kopia jednego znaku przesunięta o {@code dx, dy} w przestrzeni napisu. */
    private static void kopia(Bufory bufory, Font.PreparedText znak, Matrix4f m, Matrix4f tmp, float dx, float dy) {
        // tmp is reused for every copy, so the matrix passed in m is never modified.
        NapisSwiat.rysuj(bufory, znak, tmp.set(m).translate(dx, dy, 0f), false);
    }

    /**
     * Draws ile copies evenly spaced on a circle of radius r around (dx, dy); obrot shifts the
     * start by that fraction of a step, so 0.5 with 8 copies starts at 22.5°.
     */
    private static void pierscien(Bufory bufory, Font.PreparedText znak, Matrix4f m, Matrix4f tmp, int ile, float r, float dx, float dy, float obrot) {
        for (int j = 0; j < ile; j++) {
            double k = Math.PI * 2.0 * (j + obrot) / ile;
            kopia(bufory, znak, m, tmp, dx + (float) Math.cos(k) * r, dy + (float) Math.sin(k) * r);
        }
    }

    /** Lekki odskok skali na późnym końcu (t 0..1 → ~1.1 potem 1.0). */
    private static float sprezyna(float t) {
        // With c = 1.9, t = 0 gives 0, t = 0.8 gives about 1.053, and t = 1 gives exactly 1.
        t = Math.max(0f, Math.min(1f, t));
        float c = 1.9f;
        float u = t - 1f;
        return 1f + (c + 1f) * u * u * u + c * u * u;
    }

    private static void postawNowe(List<Teksty.Linia> linie, long t, Font font, float rozmiar,
            FontDescription czcionka) {
        for (Teksty.Linia l : linie) {
            // The loop stops at the first line starting after t, so linie must be in start order.
            if (l.start() > t) break;
            // Lines that have ended or were already split are skipped; POSTAWIONE remembers only
            // the newest 32.
            if (t > l.koniec() || POSTAWIONE.contains(l)) continue;
            POSTAWIONE.add(l);
            if (POSTAWIONE.size() > 32) POSTAWIONE.remove(0);
            for (int[] c : podziel(l)) {
                Teksty.Slowo pierwsze = l.slowa().get(c[0]);
                Teksty.Slowo ostatnie = l.slowa().get(c[1] - 1);
                // The fragment text runs from the first word's character to the end of the last
                // word, keeping the line's own spacing.
                String tekst = l.tekst().substring(pierwsze.znak(), ostatnie.znak() + ostatnie.tekst().length());
                // Half-width in blocks from KRATEK_NA_PIKSEL and the size factor, later used for
                // side offsets and for wall room.
                double polowa = (Napis.szerokosc(font, tekst, czcionka) * KRATEK_NA_PIKSEL * rozmiar) / 2.0;
                // Each fragment gets a random tilt within ±0.07 rad and a random phase;
                // afterwards, only the newest MAX_FRAGMENTOW fragments are kept.
                FRAGMENTY.add(new Fragment(l, tekst, pierwsze.znak(), pierwsze.start(), polowa,
                        (LOS.nextFloat() - 0.5f) * 0.14f, LOS.nextFloat()));
            }
            while (FRAGMENTY.size() > MAX_FRAGMENTOW) FRAGMENTY.remove(0);
        }
    }

    /** Dzieli słowa linii na kawałki po co najmniej dwa słowa, zwykle na trzy kawałki. */
    private static List<int[]> podziel(Teksty.Linia l) {
        int n = l.slowa().size();
        var wynik = new ArrayList<int[]>();
        if (n == 0) return wynik;
        // The chunk size is a third of the words rounded up, but at least 2: 7 words give chunks
        // of 3, 3 and 1, 5 words give 2, 2 and 1, and 1 word gives a single chunk.
        int naKawalek = Math.max(2, (n + 2) / 3);
        for (int i = 0; i < n; i += naKawalek) {
            wynik.add(new int[]{i, Math.min(n, i + naKawalek)});
        }
        return wynik;
    }

    private static void ustaw(Minecraft mc, Camera kamera, Fragment f, long zostaloMs, float rozmiar, int szerPx,
            float w, float h, double tanFov, double tanPoz) {
        Vec3 oko = kamera.position();
        double yaw = Math.toRadians(kamera.yRot());
        // The horizontal forward and right vectors come from the camera yaw only, so pitch does
        // not tilt placement.
        Vec3 przod = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 prawo = new Vec3(-przod.z, 0, przod.x);

        // Stawia napis tam, dokąd gracz dojdzie w czasie trwania linii.
        Vec3 ruch = mc.player.getDeltaMovement();
        // Delta movement is per tick; times 20 it is blocks per second, then times the remaining
        // seconds (at most 2.5) and 0.9. Example: 0.2 per tick with 3 s left gives 0.2 * 20 * 2.5
        // * 0.9 = 9 blocks.
        Vec3 wyprz = new Vec3(ruch.x, 0, ruch.z).scale(20.0 * Math.min(2.5, zostaloMs / 1000.0) * 0.9);
        if (wyprz.length() > MAX_WYPRZEDZENIE) wyprz = wyprz.normalize().scale(MAX_WYPRZEDZENIE);
        // Leads under half a block are dropped, so slight motion does not move the target.
        if (wyprz.length() < 0.5) wyprz = Vec3.ZERO;

        // Spreads the slot offsets when the lead carries the target further forward: 7 extra
        // blocks ahead give (14 / 7)^0.85 ≈ 1.80.
        double dalej = Math.pow(Math.max(1, (PRZED + Math.max(0, wyprz.dot(przod))) / PRZED), 0.85);

        double[] mm = MIEJSCA[numerMiejsca++ % MIEJSCA.length];
        // The side offset clears the text's half-width plus 0.7 to 1.3 blocks and takes its sign
        // from the slot.
        double bok = mm[0] * (0.7 + f.polowa + LOS.nextDouble() * 0.6) * dalej;
        double gora = (mm[1] + (LOS.nextDouble() - 0.5) * 0.15) * dalej;
        Vec3 cel = oko.add(wyprz).add(przod.scale(PRZED)).add(prawo.scale(bok)).add(0, gora, 0);
        // If the projected text would overlap the player card, it moves to the mirrored side once,
        // with no second check.
        if (naKarcie(kamera, cel, f.polowa, 0.45, w, h, tanFov)) {
            bok = -bok;
            cel = oko.add(wyprz).add(przod.scale(PRZED)).add(prawo.scale(bok)).add(0, gora, 0);
        }
        f.poz = cel;
        // lustro is the opposite side and oczy the same side at 0.3 above the eye; with walls
        // enabled, the three are tried in this order.
        Vec3 lustro = oko.add(wyprz).add(przod.scale(PRZED)).add(prawo.scale(-bok)).add(0, gora, 0);
        Vec3 oczy = oko.add(wyprz).add(przod.scale(PRZED)).add(prawo.scale(bok)).add(0, 0.3, 0);

        if (TalmelixClient.konfig.muzSciany) {
            for (Vec3 c : new Vec3[]{cel, lustro, oczy}) {
                if (naSciane(mc, oko, c, f, rozmiar)) return;
            }
        }
        // Sky placement is tried only after every wall attempt has failed.
        if (TalmelixClient.konfig.muzNiebo && naNiebo(mc, kamera, oko, f, rozmiar, szerPx, w, h, tanFov, tanPoz)) return;

        // W powietrzu: przed przeszkodą na drodze napis cofa się przed nią.
        Vec3 kier = cel.subtract(oko);
        double dl = kier.length();
        // Air text pulls back to 1.2 blocks before a block in its way, but only if that block is
        // at least 3 blocks away; closer obstacles leave the target unchanged.
        if (dl >= 1.0) {
            kier = kier.scale(1.0 / dl);
            BlockHitResult hit = mc.level.clip(new ClipContext(oko, cel,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
            if (hit.getType() == HitResult.Type.BLOCK) {
                double doSciany = hit.getLocation().distanceTo(oko);
                if (doSciany >= 3.0) {
                    f.poz = oko.add(kier.scale(doSciany - 1.2));
                }
            }
        }
        // Dalszy napis jest większy, żeby dało się go przeczytać.
        double d = f.poz.distanceTo(oko);
        // Farther air text is enlarged by (d / 7)^0.85, clamped to 1..2.6; at 14 blocks this is
        // about 1.80.
        f.skala = KRATEK_POWIETRZE * rozmiar * Math.max(1.0, Math.min(2.6, Math.pow(d / PRZED, 0.85)));
        przodemDoKamery(f, kamera);
        f.gdzie = Gdzie.POWIETRZE;
    }

    /** Wektory kamery = płaszczyzna napisu: przód prosto na kamerę, a prawo i góra jak w oczach. */
    private static void przodemDoKamery(Fragment f, Camera kamera) {
        // Right is the negated left vector and the normal the negated forward vector, so the text
        // faces the camera as it was at placement and does not turn later.
        Vector3fc lewo = kamera.leftVector();
        Vector3fc gora = kamera.upVector();
        Vector3fc przod = kamera.forwardVector();
        f.prawo = new Vec3(-lewo.x(), -lewo.y(), -lewo.z());
        f.gora = new Vec3(gora.x(), gora.y(), gora.z());
        f.normalna = new Vec3(-przod.x(), -przod.y(), -przod.z());
    }

    /** Napis na niebie, daleko nad horyzontem, gdy droga do niego jest wolna. */
    private static boolean naNiebo(Minecraft mc, Camera kamera, Vec3 oko, Fragment f, float rozmiar, int szerPx,
            float w, float h, double tanFov, double tanPoz) {
        double[] mm = MIEJSCA_NIEBA[numerNieba++ % MIEJSCA_NIEBA.length];
        // The scale grows by NIEBO_ODL / PRZED, so the text covers about the same angle as air
        // text at PRZED, then is enlarged by NIEBO_WIEKSZY.
        double skala = KRATEK_POWIETRZE * rozmiar * NIEBO_ODL / PRZED * NIEBO_WIEKSZY;
        // Napis musi mieścić się w polu widzenia; za szeroki jest zmniejszany.
        double polKat = Math.atan(szerPx * skala / 2.0 / NIEBO_ODL);
        // The half-angle limit is half of (the horizontal half field of view minus 8°); wider text
        // is shrunk to exactly that limit.
        double maxPol = (Math.atan(tanPoz) - Math.toRadians(8)) / 2.0;
        if (polKat > maxPol) {
            skala *= Math.tan(maxPol) / Math.tan(polKat);
            polKat = maxPol;
        }
        // The text's half-height is taken as 4.5 text pixels.
        double polWys = Math.atan(4.5 * skala / NIEBO_ODL);
        double widok = Math.toRadians(-kamera.xRot());
        double nad = Math.toRadians(mm[1]);
        // Elevation of the text's centre above the horizontal: the camera pitch (positive upward)
        // plus the slot's degrees.
        double wys = widok + nad;
        if (wys - polWys < Math.toRadians(1.5)) return false;          // pod horyzontem
        if (nad + polWys > Math.atan(tanFov) - Math.toRadians(1)) return false; // wyżej niż widać
        double strona = mm[0];
        // Two tries: if the first position overlaps the player card, the side flips, and the
        // second try skips that check.
        for (int proba = 0; proba < 2; proba++) {
            // Yaw moves sideways by 6° plus the half-angle, so the text's inner edge stays about
            // 6° from the centre of view.
            double yaw = Math.toRadians(kamera.yRot()) + strona * (Math.toRadians(6) + polKat);
            Vec3 kier = new Vec3(-Math.sin(yaw) * Math.cos(wys), Math.sin(wys), Math.cos(yaw) * Math.cos(wys));
            Vec3 c = oko.add(kier.scale(NIEBO_ODL));
            double polSzer = szerPx * skala / 2.0;
            if (proba == 0 && naKarcie(kamera, c, polSzer, 4.5 * skala, w, h, tanFov)) {
                strona = -strona;
                continue;
            }
            przodemDoKamery(f, kamera);
            Vec3 prawo = f.prawo, gora = f.gora;
            // Rays to the centre, to both side edges and to the bottom edge must all miss blocks
            // and any fluid, or the sky is rejected.
            for (Vec3 q : new Vec3[]{c, c.add(prawo.scale(polSzer)), c.add(prawo.scale(-polSzer)),
                    c.add(gora.scale(-4.5 * skala))}) {
                if (mc.level.clip(new ClipContext(oko, q, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.ANY, mc.player)).getType() != HitResult.Type.MISS) {
                    return false;
                }
            }
            f.poz = c;
            f.skala = skala;
            f.gdzie = Gdzie.NIEBO;
            return true;
        }
        return false;
    }

    /**
     * Napis na ścianie: promień od oka przez cel trafia pionową ścianę, dość daleko i widzianą z przodu,
     * a w pobliżu trafienia szukane jest miejsce, gdzie ściana jest pełna i nic przed nią nie stoi.
     */
    private static boolean naSciane(Minecraft mc, Vec3 oko, Vec3 cel, Fragment f, float rozmiar) {
        Vec3 kier = cel.subtract(oko);
        double dl = kier.length();
        if (dl < 1.0) return false;
        kier = kier.scale(1.0 / dl);
        Level level = mc.level;
        // The ray runs 12 blocks past the target, so walls behind the target also qualify.
        BlockHitResult hit = level.clip(new ClipContext(oko, oko.add(kier.scale(dl + 12.0)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        if (hit.getType() != HitResult.Type.BLOCK) return false;
        Direction strona = hit.getDirection();
        // Only horizontal faces, that is vertical walls, are used.
        if (!strona.getAxis().isHorizontal()) return false;
        // Walls closer than 6 blocks, or closer than the fade setting's full-visibility distance,
        // are rejected, so wall text never starts partly faded.
        double minOdl = Math.max(MIN_SCIANA, progi()[0]);
        if (hit.getLocation().distanceTo(oko) < minOdl) return false;
        // Ściana musi być widziana raczej z przodu niż pod ostrym kątem.
        Vec3 n = new Vec3(strona.getStepX(), 0, strona.getStepZ());
        // Cosine between the horizontal ray and the wall's inward normal; 0.5 or more means within
        // 60° of head-on.
        double wSciane = -(kier.x * n.x + kier.z * n.z) / Math.max(1e-6, Math.hypot(kier.x, kier.z));
        if (wSciane < 0.5) return false;
        // wzdluz runs horizontally along the wall face; a normal of (0, 0, 1) gives (1, 0, 0).
        Vec3 wzdluz = new Vec3(n.z, 0, -n.x);
        double pol = f.polowa * NA_SCIANIE;

        // Searches 25 spots up to 1 block from the hit, nearest offsets first, and takes the first
        // that fits.
        for (double dy : new double[]{0, -0.5, 0.5, -1.0, 1.0}) {
            Vec3 srodek = hit.getLocation().add(0, dy, 0);
            for (double ds : new double[]{0, -0.5, 0.5, -1.0, 1.0}) {
                Vec3 s = srodek.add(wzdluz.scale(ds));
                if (scianaPasuje(level, s, n, wzdluz, strona, pol + 0.2, 0.45 * rozmiar + 0.05)) {
                    // The anchor sits 0.03 blocks in front of the face, so the glyphs are not
                    // drawn in the face plane itself.
                    f.poz = s.add(n.scale(0.03));
                    f.prawo = wzdluz;
                    f.gora = GORA;
                    f.normalna = n;
                    f.skala = KRATEK_NA_PIKSEL * rozmiar * NA_SCIANIE;
                    f.gdzie = Gdzie.SCIANA;
                    return true;
                }
            }
        }
        return false;
    }

    /** Pasuje, gdy co najmniej 80% próbek ma za sobą pełną ścianę, a przed sobą wolne miejsce bez płynu. */
    private static boolean scianaPasuje(Level level, Vec3 srodek, Vec3 n, Vec3 wzdluz, Direction strona,
            double polSzer, double polWys) {
        int dobre = 0, wszystkie = 0;
        // Columns step by max(0.4, polSzer / 4) across the width, and rows sit at the bottom,
        // middle and top: polSzer 1.2 gives 7 columns and 21 samples, of which 17 must be good.
        for (double s = -polSzer; s <= polSzer + 1e-6; s += Math.max(0.4, polSzer / 4.0)) {
            for (double t = -polWys; t <= polWys + 1e-6; t += polWys) {
                Vec3 q = srodek.add(wzdluz.scale(s)).add(0, t, 0);
                // Each sample checks the block 0.3 behind the face for a sturdy face on that side,
                // and the block 0.3 in front for no collision shape and no fluid.
                BlockPos za = BlockPos.containing(q.subtract(n.scale(0.3)));
                BlockPos przed = BlockPos.containing(q.add(n.scale(0.3)));
                wszystkie++;
                if (level.getBlockState(za).isFaceSturdy(level, za, strona)
                        && level.getBlockState(przed).getCollisionShape(level, przed).isEmpty()
                        && level.getFluidState(przed).isEmpty()) {
                    dobre++;
                }
            }
        }
        return wszystkie > 0 && dobre >= wszystkie * 0.8;
    }

    /** Czy prostokąt napisu po rzucie na ekran zachodzi na kartę odtwarzacza (z marginesem). */
    private static boolean naKarcie(Camera kamera, Vec3 p, double polowa, double polWys,
            float w, float h, double tanFov) {
        float[] k = MuzykaHud.kartaProst;
        // With no card rectangle, there is no overlap.
        if (k == null) return false;
        PingHud.Rzut r = PingHud.rzut(kamera, p.x, p.y, p.z, w, h, tanFov);
        if (r.z() <= 0.1) return false;                               // za kamerą
        // Screen units per block at that depth, used to turn half-sizes in blocks into half-sizes
        // on screen.
        double naKratke = h / 2.0 / (r.z() * tanFov);
        double pol = polowa * naKratke, wys = polWys * naKratke;
        float m = 16;
        // k is read as {left, top, right, bottom} and widened by a margin of 16 units.
        return r.ekX() + pol > k[0] - m && r.ekX() - pol < k[2] + m
                && r.ekY() + wys > k[1] - m && r.ekY() - wys < k[3] + m;
    }

    /** Odległość najdalszego fragmentu od oka. */
    public static double najdalszy(Vec3 oko) {
        // Fragments that are not placed yet are ignored.
        double max = 0;
        for (Fragment f : FRAGMENTY) {
            if (f.poz != null) max = Math.max(max, f.poz.distanceTo(oko));
        }
        return max;
    }

    /** Bieżące przygaszenie w walce: 1 = pełna widoczność, mniej = walka. */
    public static float przygaszenie() {
        return ostatniaWalka;
    }

    /**
     * Returns {fragments on walls, all placed fragments}; unplaced fragments count in neither.
     */
    public static int[] naScianachIWszystkie() {
        int sc = 0, wsz = 0;
        for (Fragment f : FRAGMENTY) {
            if (f.poz == null) continue;
            wsz++;
            if (f.gdzie == Gdzie.SCIANA) sc++;
        }
        return new int[]{sc, wsz};
    }

    /**
     * Counts the placed fragments on the sky.
     */
    public static int naNiebie() {
        int n = 0;
        for (Fragment f : FRAGMENTY) {
            if (f.poz != null && f.gdzie == Gdzie.NIEBO) n++;
        }
        return n;
    }

    /**
     * Anchors of the placed fragments, in list order, in a new list on every call.
     */
    public static List<Vec3> miejsca() {
        List<Vec3> l = new ArrayList<>();
        for (Fragment f : FRAGMENTY) {
            if (f.poz != null) l.add(f.poz);
        }
        return l;
    }
}
