/*
 * Draws the Halloween main-menu theme entirely from filled rectangles: a darkening overlay, a
 * corner cobweb, a moon, bats, a hanging spider, rising sparks and flickering pumpkins, plus the
 * accent colours MotywMenu uses for buttons and handles. wlaczony decides from the config and the
 * calendar whether the theme applies. scenaEkranu and scena call the individual painters in a
 * fixed back-to-front order. Every painter takes its time from czas() and its per-object variety
 * from the hash los, so nothing is stored between frames and the same time always yields the same
 * picture.
 */
package pl.talmelix.menu;

import java.time.LocalDate;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Rysuj;

/**
 * Motyw halloweenowy ekranu głównego — dynie, nietoperze, księżyc, pająk, pajęczyna i iskry.
 *
 * Całość z kodu: każdy piksel to {@code g.fill} na siatce w przestrzeni skalowanej
 * ({@code Rysuj.SKALA}). Sylwetki nietoperzy i pająka definiowane bitmapowo. Animacja
 * zależy od czasu ({@link #czas()}), procedury są bez stanu.
 *
 * @see Swieta
 * @see MotywMenu
 */
public final class Halloween {

    /** Pomarańcz akcentu (uchwyt). */
    static final int POMARANCZ = 0xFFFF8C1A;
    /** Jaśniejszy pomarańcz (hover). */
    static final int POMARANCZ_JASNY = 0xFFFFA94D;
    static final int FIOLET = 0xFFB98CFF;
    /** Ciemny kolor na pomarańczowym tle. */
    static final int NA_POMARANCZU = 0xFF2A1004;
    /** Tło przycisku. */
    static final int PRZYCISK = 0xE61E0D28;
    /** Tło najechanego przycisku. */
    static final int PRZYCISK_HOVER = 0xF2301744;
    /** Ramka aktywnego przycisku. */
    static final int RAMKA = 0x50FF8C1A;

    /** Paleta dyni od cienia do światła. */
    private static final int[] DYNIA = { 0xFF6E2C07, 0xFFA8480D, 0xFFD96515, 0xFFF2842A, 0xFFFFA64A };
    /**
     * Given to pumpkin cells that have at least one neighbour outside the silhouette, forming a
     * one-cell outline.
     */
    private static final int DYNIA_OBRYS = 0xFF3F1804;

    /** Paleta tarczy księżyca od ciemnego do jasnego. */
    private static final int[] KSIEZYC = { 0xFFB6A67E, 0xFFD3C399, 0xFFEADCB4, 0xFFFFF5D6 };
    /**
     * RGB only, with no alpha byte; alfa supplies the alpha, scaled by each bat's depth.
     */
    private static final int NIETOPERZ = 0x34204A;

    /**
     * Wing-up frame; nietoperze alternates it with NIETOPERZ_DOL. Both are 11 columns by 5 rows.
     */
    private static final String[] NIETOPERZ_GORA = {
            "k.........k",
            "kk.......kk",
            "kkk.k.k.kkk",
            ".kkkekekkk.",
            "....kkk...." };

    private static final String[] NIETOPERZ_DOL = {
            "....k.k....",
            ".kkkkkkkkk.",
            "kkkkekekkkk",
            "kk..kkk..kk",
            "k.........k" };

    /** Pająk. 'e' = oczy. */
    private static final String[] PAJAK = {
            "k.k...k.k",
            ".k.kkk.k.",
            "..kkkkk..",
            "kkkekekkk",
            "..kkkkk..",
            ".k.kkk.k.",
            "k.k...k.k" };

    private Halloween() {}

    /**
     * Czy włączony styl halloweenowy, wg ustawienia.
     *
     * @return "HALLOWEEN" zawsze, "TALMELIX" i "SWIETA" nigdy, pozostałe – wg kalendarza 20.10–3.11
     */
    static boolean wlaczony() {
        String m = TalmelixClient.konfig.menuMotyw;
        if ("HALLOWEEN".equals(m)) return true;
        if ("TALMELIX".equals(m) || "SWIETA".equals(m)) return false;
        // Any other value, null included since equals is called on the literal, uses the
        // system-date window from 20 October to 3 November, both ends inclusive; 3 November gives
        // true, 4 November false.
        LocalDate d = LocalDate.now();
        return (d.getMonthValue() == 10 && d.getDayOfMonth() >= 20)
                || (d.getMonthValue() == 11 && d.getDayOfMonth() <= 3);
    }

    /** Czas animacji w sekundach — zapętla się co godzinę. */
    static float czas() {
        // Milliseconds are reduced modulo one hour before dividing, so the result stays in 0..3600
        // with fine float steps; 3 600 500 ms gives 0.5. At the wrap every animation jumps back to
        // its t = 0 pose.
        return (System.currentTimeMillis() % 3_600_000L) / 1000f;
    }

    /* ===================== PRZESTRZEŃ EKRANU ===================== */

    /** Przyciemnienie z pomarańczową poświatą od dołu ekranu. */
    static void nakladka(GuiGraphicsExtractor g, int w, int h) {
        // Dark translucent fill first, then an orange gradient over the lower half, transparent at
        // h/2 and about a quarter opaque at the bottom.
        g.fill(0, 0, w, h, 0xC20C0514);
        g.fillGradient(0, h / 2, w, h, 0x00FF5A00, 0x40FF5A00);
    }

    /** Tło ekranu głównego: poświata od dołu, scena bez dużych dyń i dwie małe dynie przy tytule. */
    static void scenaEkranu(GuiGraphicsExtractor g, int w, int h, int szerTytulu) {
        // Drawn before Rysuj.start in screen pixels; everything after it uses units divided by
        // Rysuj.SKALA.
        g.fillGradient(0, h / 2, w, h, 0x00FF5A00, 0x38FF5A00);
        Rysuj.start(g);
        float W = w / Rysuj.SKALA, H = h / Rysuj.SKALA;
        scena(g, W, H, 1f, false);
        float t = czas();
        // Half the title width in scaled units plus a 24-unit gap. The left pumpkin moves a
        // further 44 units, its full width at p = 2 (22 cells × 2), so both sit equally far from
        // the title; a title 200 units wide gives odstep 124 and spans W/2−168..W/2−124 and
        // W/2+124..W/2+168.
        float odstep = szerTytulu / Rysuj.SKALA / 2f + 24f; // dynie tuż przy literach
        dynia(g, W / 2f - odstep - 44, 12, 2, t, 0, 1f);
        // Phases 0 and 3.1 keep the two faces from flickering in step.
        dynia(g, W / 2f + odstep, 12, 2, t, 3.1f, 1f);
        Rysuj.koniec(g);
    }

    /** Skalowana sceneria: pajęczyna, księżyc, nietoperze, pająk, iskry i dynie. */
    static void scena(GuiGraphicsExtractor g, float W, float H, float a) {
        scena(g, W, H, a, true);
    }

    /**
     * Scena z wyborem dyń.
     *
     * @param dynie false = bez dyń na dole ekranu
     */
    static void scena(GuiGraphicsExtractor g, float W, float H, float a, boolean dynie) {
        float t = czas();
        // Screens taller than 900 scaled units get larger pixel sizes and offsets for the web,
        // moon, spider and pumpkins.
        boolean duzy = H > 900f;

        // Paint order sets layering: web, moon, bats, spider, sparks, then pumpkins on top.
        pajeczyna(g, duzy ? 5 : 3, a);

        ksiezyc(g, W - (duzy ? 300 : 190), duzy ? 260f : 160f, duzy ? 8 : 5, a);

        nietoperze(g, W, H, t, a);

        pajak(g, duzy ? 330f : 200f, duzy ? 6 : 4, H, t, a);

        iskry(g, W, H, t, a);

        if (!dynie) return;

        // dynie przy dolnej krawędzi ekranu: duża i mała z lewej, duża z prawej
        int p = duzy ? 11 : 6;
        int m = duzy ? 7 : 4;
        // dol is the baseline: each pumpkin's top is placed 17 cells above it, so its lowest body
        // row starts at dol. The small one starts 21 cells right of the first, overlapping its
        // last column; the right one ends 40 units from the edge because a pumpkin is 22 cells
        // wide.
        float dol = H - (duzy ? 70 : 44);
        dynia(g, 40, dol - 17 * p, p, t, 0, a);
        dynia(g, 40 + 21 * p, dol - 17 * m, m, t, 1.7f, a);
        dynia(g, W - 40 - 22 * p, dol - 17 * p, p, t, 3.1f, a);
    }

    /* ===================== PODSTAWY RYSOWANIA ===================== */

    /** Piksel siatki o boku p (zaokrąglone współrzędne). */
    private static void px(GuiGraphicsExtractor g, float x, float y, int p, int kolor) {
        // Rounding the corner with an integer side p keeps neighbouring cells edge to edge even at
        // fractional positions.
        int ix = Math.round(x), iy = Math.round(y);
        g.fill(ix, iy, ix + p, iy + p, kolor);
    }

    private static int alfa(int rgb, float a) {
        // Replaces the alpha byte with a × 255, rounded and clamped to 0..255; a = 0.5 gives 128,
        // a = 1.3 gives 255. Any alpha already in rgb is discarded.
        return (Math.max(0, Math.min(255, Math.round(a * 255f))) << 24) | (rgb & 0xFFFFFF);
    }

    /** Deterministyczna wartość 0..1 – stałe wzory, zero losowań per klatka. */
    private static float los(int i, int k) {
        // The products wrap on int overflow; only the mixed low 16 bits are kept and divided by
        // 65535, so results span 0..1 inclusive. Each k gives an independent value for the same
        // object i.
        int h = i * 374761393 + k * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return (float) ((h ^ (h >>> 16)) & 0xFFFF) / 65535f;
    }

    /** Rysuje wzór bitmapowy: 'k' kolor ciała, 'e' oczy. Lewy górny róg na (x, y). */
    private static void wzor(GuiGraphicsExtractor g, String[] wzor,
            float x, float y, int p, int kolor, int oczy) {
        // Row j lands at y + j·p and column i at x + i·p; '.' and any other character leave the
        // cell unpainted.
        for (int j = 0; j < wzor.length; j++) {
            for (int i = 0; i < wzor[j].length(); i++) {
                char c = wzor[j].charAt(i);
                if (c == 'k') {
                    px(g, x + i * p, y + j * p, p, kolor);
                } else if (c == 'e') {
                    px(g, x + i * p, y + j * p, p, oczy);
                }
            }
        }
    }

    /* ===================== DYNIA ===================== */

    /** Sylwetka dyni: elipsa szersza niż wyższa. */
    private static boolean wDyni(int i, int j) {
        // Tests the centre of cell (i, j) against an ellipse centred at (11, 10) with radii 10.8
        // across and 7 down; (0, 10) gives 0.945 + 0.005 ≤ 1, inside, while every cell of row 2 is
        // outside.
        float u = (i + 0.5f - 11f) / 10.8f;
        float v = (j + 0.5f - 10f) / 7f;
        return u * u + v * v <= 1f;
    }

    /** Wycięta twarz dyni (oczy i usta), symetryczna względem środka. */
    private static boolean twarz(int i, int j) {
        // l folds columns onto the left half, so i and 21 − i share a result; l == 6 in row 6
        // marks columns 6 and 15. Rows 6–8 widen into the eyes, rows 10–13 form the mouth, and the
        // l != 7 and l != 9 gaps leave teeth.
        int l = Math.min(i, 21 - i);
        return switch (j) {
            case 6 -> l == 6;
            case 7 -> l >= 5 && l <= 7;
            case 8 -> l >= 4 && l <= 8;
            case 10 -> l == 10;
            case 11 -> l >= 4 && l != 7;
            case 12 -> l >= 5;
            case 13 -> l >= 7 && l != 9;
            default -> false;
        };
    }

    /**
     * @param x    lewa krawędź
     * @param y    górna krawędź
     * @param p    rozmiar piksela siatki
     * @param faza różne fazy migotu = dynie nie migają w zgodnym takcie
     * @param a    alfa
     */
    static void dynia(GuiGraphicsExtractor g, float x, float y, int p, float t, float faza, float a) {
        dynia(g, x, y, p, t, faza, a, true);
    }

    static void dynia(GuiGraphicsExtractor g, float x, float y, int p, float t, float faza, float a, boolean poswiata) {
        // Two sines of different frequency give an irregular flicker between 0.44 and 1.00; faza
        // shifts both.
        float plomien = 0.72f + 0.18f * (float) Math.sin(t * 11f + faza)
                + 0.10f * (float) Math.sin(t * 23.7f + faza * 3f);

        // poświata wokół dyni, pulsuje razem z płomieniem
        for (int j = -7; j < 24 && poswiata; j++) {
            for (int i = -9; i < 31; i++) {
                // The glow is a larger ellipse, radii 19 by 14, around the body's centre. Alpha
                // falls with (1 − d)² and follows the flame; cells under 0.01 are skipped.
                // poswiata = false ends the outer loop at once.
                float dx = (i + 0.5f - 11f) / 19f, dy = (j + 0.5f - 10f) / 14f;
                float d = dx * dx + dy * dy;
                if (d < 1f) {
                    float al = (0.16f * (1f - d) * (1f - d)) * plomien * a;
                    if (al > 0.01f) px(g, x + i * p, y + j * p, p, alfa(0xFF6A10, al));
                }
            }
        }

        // twarz migocze płomieniem
        int ogien = miesz(0xFFFF9419, 0xFFFFEC8A, Math.min(1f, Math.max(0f, (plomien - 0.55f) / 0.45f)));

        // Face colour blends orange to pale yellow by (plomien − 0.55) / 0.45 clamped to 0..1, so
        // a flame of 1.0 is full yellow and anything up to 0.55 plain orange. Rows 0–2 hold no
        // body cells, leaving room for the stem.
        for (int j = 2; j < 18; j++) {
            for (int i = 0; i < 22; i++) {
                if (!wDyni(i, j)) continue;
                int kolor;
                // A cell is interior only when all four neighbours are inside too; edge cells take
                // the outline, and the face is cut only from interior cells.
                if (wDyni(i - 1, j) && wDyni(i + 1, j) && wDyni(i, j - 1) && wDyni(i, j + 1)) {
                    if (twarz(i, j)) {
                        kolor = ogien;
                    } else {
                        // cieniowanie bryły + żebra
                        float u = (i + 0.5f - 11f) / 10.8f, v = (j + 0.5f - 10f) / 7f;
                        // The cosine of u makes vertical ribs, the linear terms darken right and
                        // bottom, the squared term darkens the rim. b × 5 clamped to 0..4 indexes
                        // DYNIA; cell (11, 10) gives 0.62 + 0.184 − 0.009 − 0.011 − 0.002 ≈ 0.78,
                        // × 5 = 3.9, index 3.
                        float b = 0.62f + 0.24f * (float) Math.cos(u * Math.PI * 4.8) - 0.20f * u - 0.16f * v
                                - 0.28f * (u * u + v * v);
                        kolor = DYNIA[Math.max(0, Math.min(4, (int) (b * 5f)))];
                        // odblask w lewej górnej części
                        if ((i == 5 && (j == 5 || j == 6)) || (i == 6 && j == 5)) kolor = 0xFFFFC27A;
                    }
                } else {
                    kolor = DYNIA_OBRYS;
                }
                px(g, x + i * p, y + j * p, p, alfa(kolor, a));
            }
        }

        // ogonek: {i, j, jasny}
        int[][] ogonek = { {11, 0, 1}, {12, 0, 0}, {10, 1, 1}, {11, 1, 0}, {10, 2, 1}, {11, 2, 0} };
        // Drawn after the body; the third value picks the lighter or darker green.
        for (int[] o : ogonek) {
            px(g, x + o[0] * p, y + o[1] * p, p, alfa(o[2] == 1 ? 0xFF5E8A2A : 0xFF2F4A14, a));
        }
    }

    /* ===================== KSIĘŻYC ===================== */

    private static final float[][] KRATERY = {
            {-4, -3, 3.0f}, {5, 4, 2.3f}, {2, -7, 1.7f}, {-3, 6, 2.1f}, {8, -2, 1.4f}, {-8, 2, 1.3f} };

    /** Tarcza pełni z kraterami, oświetlenie od lewej góry, wokół poświata. */
    static void ksiezyc(GuiGraphicsExtractor g, float cx, float cy, int p, float a) {
        // Scans 11 cells past the radius on every side; cells beyond radius 13 form the halo,
        // fading as f² to zero at distance 24.
        int R = 13;
        for (int j = -R - 11; j <= R + 11; j++) {
            for (int i = -R - 11; i <= R + 11; i++) {
                float d = (float) Math.sqrt((i + 0.5f) * (i + 0.5f) + (j + 0.5f) * (j + 0.5f));
                float x = cx + i * p, y = cy + j * p;
                if (d > R) {
                    float f = 1f - (d - R) / 11f;
                    if (f > 0f) px(g, x, y, p, alfa(0xD8C8FF, 0.13f * f * f * a));
                    continue;
                }
                // światło z lewej góry
                float cien = Math.max(0f, (i + j) / (R * 1.5f));
                // cien grows toward the lower right as (i + j) / 19.5, and level 3 is brightest; i
                // = j = 8 gives 0.82, level 1, while any cell with i + j ≤ 0 stays 3.
                int poziom = cien > 0.55f ? 1 : cien > 0.25f ? 2 : 3;
                // Each crater {x, y, radius} darkens cells inside it one level and brightens a
                // one-cell rim on its upper-left; overlaps stack, clamped to 0..3.
                for (float[] k : KRATERY) {
                    float kd = (float) Math.hypot(i - k[0], j - k[1]);
                    if (kd <= k[2]) {
                        poziom = Math.max(0, poziom - 1);
                    } else if (kd <= k[2] + 1f && j < k[1] && i < k[0]) {
                        poziom = Math.min(3, poziom + 1);   // jaśniejszy brzeg krateru od lewej góry
                    }
                }
                // The outermost ring of the disc, distance 12 to 13, is darkened one more level.
                if (d > R - 1) poziom = Math.max(0, poziom - 1);
                px(g, x, y, p, alfa(KSIEZYC[poziom], a));
            }
        }
    }

    /* ===================== PAJĘCZYNA ===================== */

    /**
     * Pajęczyna w lewym górnym rogu: promienie + łuki między nimi.
     *
     * @param p rozmiar piksela siatki
     * @param a alfa
     */
    static void pajeczyna(GuiGraphicsExtractor g, int p, float a) {
        int L = 42;                       // zasięg w pikselach siatki
        int[] promienie = { 9, 17, 25, 33, 41 };
        int nici = 6;
        // Covers a quarter disc of radius L cells from the screen's top-left corner, whatever W
        // and H are. The six threads lie at 0°, 18°, …, 90°, π/10 apart.
        for (int j = 0; j <= L; j++) {
            for (int i = 0; i <= L; i++) {
                float r = (float) Math.hypot(i + 0.5f, j + 0.5f);
                if (r > L) continue;
                float kat = (float) Math.atan2(j + 0.5f, i + 0.5f);  // 0..90 stopni = wycinek rogu
                float krok = (float) (Math.PI / 2 / (nici - 1));
                float wNici = kat / krok;
                // odległość od najbliższej nici promienia
                float odNici = Math.abs(wNici - Math.round(wNici)) * krok * r;
                // Angular distance times r approximates arc length in cells, so threads keep the
                // same thickness far from the corner.
                boolean siec = odNici < 0.55f;
                if (!siec) {
                    // łuki między promieniami, wygięte do środka
                    float frac = wNici - (float) Math.floor(wNici);
                    for (int pr : promienie) {
                        // Each ring sags toward the corner between threads, most at the midpoint
                        // where sin(frac·π) = 1; ring 25 drops to 22 there.
                        float rz = pr - pr * 0.12f * (float) Math.sin(frac * Math.PI);
                        if (Math.abs(r - rz) < 0.5f && pr <= L) {
                            siec = true;
                            break;
                        }
                    }
                }
                // Alpha runs from 0.32 at the corner to 0.14 at r = 42.
                if (siec) {
                    // jasność spada z odległością od rogu
                    px(g, i * p, j * p, p, alfa(0xFFFFFF, (0.32f - 0.18f * r / L) * a));
                }
            }
        }
    }

    /* ===================== PAJĄK ===================== */

    static void pajak(GuiGraphicsExtractor g, float x, int p, float H, float t, float a) {
        // zjeżdża i podjeżdża na nici od górnej krawędzi ekranu
        float y = H * 0.16f + H * 0.07f * (float) Math.sin(t * 0.7f);
        // y swings between 0.09·H and 0.23·H, one cycle every 2π / 0.7 ≈ 9 seconds; the thread
        // runs from the top edge down to y.
        int cx = Math.round(x);
        g.fill(cx, 0, cx + 2, Math.round(y), alfa(0xFFFFFF, 0.35f * a));   // nić
        // Shifting left 4.5 cells and right 1 centres the 9-column bitmap on the 2-unit thread.
        wzor(g, PAJAK, x - 4.5f * p + 1, y, p, alfa(0x0E0812, a), alfa(0xFF3B1F, a));
    }

    /* ===================== NIETOPERZE ===================== */

    /** Nietoperze przelatują przez ekran falistym torem, trzepot na dwóch klatkach, głębia przez alfę. */
    static void nietoperze(GuiGraphicsExtractor g, float W, float H, float t, float a) {
        // Each bat's speed, height and start offset come from fixed los(i, k) values, so they
        // never change between frames.
        for (int i = 0; i < 7; i++) {
            // Size grows with i % 3 (two more on tall screens), as does glebia, so larger bats are
            // also more opaque and read as nearer.
            int p = 3 + (i % 3) + (H > 900f ? 2 : 0);
            float predkosc = 45f + 40f * los(i, 1);
            float droga = W + 400f;
            // s runs from −200 to W + 200 over a path of W + 400, so bats enter and leave fully
            // off-screen; los(i, 2) staggers starts. i = 4 gives p = 4 on a small screen, glebia
            // 0.775, flying left to right.
            float s = (t * predkosc + los(i, 2) * droga) % droga - 200f;
            float x = (i % 2 == 0) ? s : W - s;    // co drugi zza lewego, co drugi zza prawego brzegu
            float y = H * (0.08f + 0.42f * los(i, 3)) + 22f * (float) Math.sin(t * 1.9f + i * 1.3f);
            // The frame toggles whenever t·(7..9) + i crosses a whole number, giving 3.5–4.5 flaps
            // per second.
            boolean gora = ((int) (t * (7 + i % 3) + i)) % 2 == 0;
            float glebia = 0.55f + 0.45f * (i % 3) / 2f;
            wzor(g, gora ? NIETOPERZ_GORA : NIETOPERZ_DOL, x, y, p,
                    alfa(NIETOPERZ, glebia * a), alfa(0xFF6A1A, glebia * a));
        }
    }

    /* ===================== ISKRY ===================== */

    static void iskry(GuiGraphicsExtractor g, float W, float H, float t, float a) {
        for (int i = 0; i < 40; i++) {
            float predkosc = 22f + 45f * los(i, 4);
            float wys = H * 0.75f;
            // droga is height climbed over 75% of H, wrapping to the bottom; H = 600 gives wys
            // 450, and at droga 225 the spark sits at y = 375 with alpha 0.85·0.5·a.
            float droga = (t * predkosc + los(i, 5) * wys) % wys;
            float y = H - droga;
            float x = los(i, 6) * W + 16f * (float) Math.sin(t * 0.9f + i);
            float zycie = 1f - droga / wys;           // gasną po drodze w górę
            // About 40% of sparks are 4 units square and half are pale orange, fixed per spark.
            int p = los(i, 7) > 0.6f ? 4 : 3;
            int kolor = los(i, 8) > 0.5f ? 0xFFB347 : 0xFF6A1A;
            px(g, x, y, p, alfa(kolor, 0.85f * zycie * a));
        }
    }

    /* ===================== POMOCNICZE ===================== */

    static int miesz(int k1, int k2, float t) {
        // Linear blend per RGB channel; input alphas are ignored and the result is opaque.
        // miesz(0xFFFF9419, 0xFFFFEC8A, 0.5): green 148 + 44 = 192, blue 25 + 56.5 rounds to 82,
        // giving 0xFFFFC052.
        int r = Math.round(((k1 >> 16) & 0xFF) + (((k2 >> 16) & 0xFF) - ((k1 >> 16) & 0xFF)) * t);
        int gg = Math.round(((k1 >> 8) & 0xFF) + (((k2 >> 8) & 0xFF) - ((k1 >> 8) & 0xFF)) * t);
        int b = Math.round((k1 & 0xFF) + ((k2 & 0xFF) - (k1 & 0xFF)) * t);
        return 0xFF000000 | (r << 16) | (gg << 8) | b;
    }
}
