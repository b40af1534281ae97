/*
 * Draws a blocky winter menu theme: a starry sky, a sleigh that crosses on a timer, a layered
 * forest with drifts, falling snow, snow caps on the title and buttons, a bird that hops between
 * title letters, and buttons that ice over. All animation runs off shared static state advanced by
 * krok, which scena calls before drawing anything. Calls closer than 2 ms apart leave the state
 * untouched, and a gap over 1.5 s resets the scene. Callers must pass the cursor through mysz each
 * frame before drawing the title and buttons, because mysz also restarts the button numbering that
 * przycisk uses to choose each button's snow and ice. Positions come from the repeatable hash los,
 * so layouts stay the same between frames and move only with the time value t.
 */
package pl.talmelix.menu;

import java.time.LocalDate;
import java.util.Arrays;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Rysuj;

/**
 * Świąteczny motyw menu: zimowe niebo z gwiazdami, przelatujący Mikołaj z reniferami, las,
 * padający śnieg, śnieżne czapy na tytule i przyciskach, skaczący po literach gil
 * oraz zamarzające przyciski.
 */
public final class Swieta {

    /* ====== paleta ====== */
    static final int LOD = 0xFF7FB4EE;
    /**
     * These package-visible colours carry their own alpha byte, so they can be passed to fill
     * unchanged.
     */
    static final int LOD_JASNY = 0xFFBFD2EC;
    static final int CIEPLY = 0xFFFFD9A0;
    static final int NA_LODZIE = 0xFF06121F;
    static final int PRZYCISK = 0xE6081220;
    static final int PRZYCISK_HOVER = 0xF2132238;
    static final int RAMKA = 0x507FB4EE;
    static final int RAMKA_HOVER = 0x997FB4EE;

    /**
     * The private colours have a zero alpha byte; every use goes through alfa, or through
     * kolorZnaku and duszek, which add the opacity.
     */
    private static final int SNIEG = 0x00F7FBFF;
    private static final int SNIEG_CIEN = 0x00A9C4E6;
    private static final int CIEPLO = 0x00FFC47A;
    private static final int LAMPKA = 0x00FFF0CC;
    private static final int IGLY = 0x000F2F29;
    private static final int IGLY_J = 0x0017463A;
    private static final int CZERWIEN = 0x00CF463D;
    private static final int ZLOTO = 0x00E9C46A;

    /**
     * Static helpers only; the class is never instantiated.
     */
    private Swieta() {
    }

    /**
     * "SWIETA" forces the theme on, and "AUTO" or a null setting follows the calendar; any other
     * value turns it off. The calendar window is all of December plus 1–6 January, so 6 January
     * returns true and 7 January returns false.
     */
    static boolean wlaczony() {
        String m = TalmelixClient.konfig.menuMotyw;
        if ("SWIETA".equals(m)) return true;
        if (!"AUTO".equals(m) && m != null) return false;
        LocalDate d = LocalDate.now();
        return d.getMonthValue() == 12 || (d.getMonthValue() == 1 && d.getDayOfMonth() <= 6);
    }

    static void nakladka(GuiGraphicsExtractor g, int w, int h) {
        // Darkens the whole screen with a mostly opaque fill, then brightens the lower half with a
        // gradient from transparent at mid-height to partly opaque at the bottom.
        g.fill(0, 0, w, h, 0xCC050A14);
        g.fillGradient(0, h / 2, w, h, 0x004A76B8, 0x524A76B8);
    }

    /** Sceneria na cały ekran (w px ekranu) z dwiema choinkami przy tytule. */
    static void scenaEkranu(GuiGraphicsExtractor g, int w, int h, int szerTytulu) {
        // Uses the same lower-half gradient as nakladka but fainter, drawn with screen-pixel w and
        // h before Rysuj.start; everything after it uses w and h divided by Rysuj.SKALA.
        g.fillGradient(0, h / 2, w, h, 0x004A76B8, 0x2E4A76B8);
        Rysuj.start(g);
        float W = w / Rysuj.SKALA;
        float H = h / Rysuj.SKALA;
        // Parks both cursor positions far outside the scene so the snow in this pass is not pushed
        // aside; they stay parked until mysz is called again.
        lokY = -9999;
        lokX = -9999;
        myszY = -9999;
        myszX = -9999;
        scena(g, W, H, 1, false);
        // dwa drzewka oprawiające tytuł
        float t = Halloween.czas();
        // Each tree stands 44 scene units beyond an end of the title. For a title 200 units wide
        // after dividing by Rysuj.SKALA, odstep is 100 + 44 = 144, so the trees stand at W/2 − 144
        // and W/2 + 144 with their base at y 54.
        float odstep = (szerTytulu / Rysuj.SKALA) / 2 + 44;
        choinka(g, W / 2 - odstep, 54, 3, 3, t, 1);
        choinka(g, W / 2 + odstep, 54, 3, 3, t, 1);
        Rysuj.koniec(g);
    }

    /** Rysuje krajobraz nieba: gwiazdy, Mikołaja, las, śnieg, gwiazdkę (skala W x H). */
    static void scena(GuiGraphicsExtractor g, float W, float H, float a) {
        // Shorthand that always draws the forest and the larger star higher up the sky.
        scena(g, W, H, a, true);
    }

    static void scena(GuiGraphicsExtractor g, float W, float H, float a, boolean las) {
        float t = Halloween.czas();
        // Scenes taller than 900 units switch to larger blocks for the sleigh, forest and star.
        boolean duzy = H > 900;
        // Advances the shared clock first, so every element below uses this frame's dt.
        krok();
        gwiazdy(g, W, H, t, a);
        // Mikołaj pod gwiazdką i lasem
        mikolaj(g, W, H, duzy, t, a);
        // Draw order sets the layering: the sleigh is painted before the star and forest so it
        // passes behind them, and snow comes last, on top of everything.
        if (las) {
            gwiazdka(g, W * 0.2f, H * 0.25f, duzy ? 4 : 3, t, a);
            las(g, W, H, duzy, t, a);
        } else {
            // bez lasu - mniejsza gwiazdka blisko lewej krawędzi
            gwiazdka(g, W * 0.10f, duzy ? 60 : 34, duzy ? 3 : 2, t, a);
        }
        snieg(g, W, H, t, a);
    }

    /* ====== czas i proste losowanie ====================================== */

    private static long ostatnio;
    /**
     * Seconds since the previous step, capped at 0.05 and set to 0 by a reset; every timer and
     * motion scales by it.
     */
    private static float dt;
    /** Kursor we współrzędnych skalowanego układu rysowania sceny. */
    private static float myszX = -9999;
    private static float myszY = -9999;
    /** Kursor w układzie tytułu i przycisków. */
    private static float lokX = -9999;
    private static float lokY = -9999;
    /**
     * Counts przycisk calls since the last mysz; its value modulo 6 picks each button's row in
     * czPrzycisk.
     */
    private static int nrPrzycisku;
    /**
     * Running seed for los in one-off chances such as crumb spawns and hop directions, so repeated
     * rolls differ.
     */
    private static int licznik;
    /**
     * Advanced each time a new sleigh or freeze delay is drawn, so successive intervals differ.
     */
    private static int sesja;
    /** Ile śniegu zostało na każdej kolumnie tytułu: 1 = pełna czapa, 0 = zdmuchnięta. */
    private static final float[] czTytul = new float[96];
    /** Śnieg na kolumnach kolejnych przycisków. */
    private static final float[][] czPrzycisk = new float[6][200];
    /**
     * For each title letter, its first index into czTytul and how many columns it owns;
     * czapaTytulu fills these and gil reads them when the bird lands.
     */
    private static final int[] litStart = new int[8];
    private static final int[] litIle = new int[8];
    /** Spadające okruchy śniegu i lodu. */
    private static final float[][] okr = new float[80][6]; // x,y,vx,vy,wiek,rodzaj (0 śnieg, 1 lód)
    /**
     * Number of live entries at the front of okr; entries past it are spare arrays that okruch
     * reuses.
     */
    private static int ileOkr;
    /** Gil skaczący po literach tytułu. */
    private static int gilNa;
    /**
     * gilCel is the letter being jumped to; gilSkok is jump progress 0..1, or −1 while the bird is
     * perched.
     */
    private static int gilCel;
    private static float gilSkok = -1;
    /**
     * gilCzas is the jump duration in seconds, gilLuk its arc height, gilNast the seconds until
     * the next unprovoked hop, and gilPrawo whether the bird faces right.
     */
    private static float gilCzas = 0.4f;
    private static float gilLuk = 24;
    private static float gilNast = 3;
    private static boolean gilPrawo = true;
    /** Zamarznięty przycisk: który, stopień zamarznięcia, za ile następny. */
    private static int zamarza = -1;
    /**
     * lod is the ice level 0..1 on button zamarza; doLodu counts down the seconds before another
     * button starts freezing.
     */
    private static float lod;
    private static float doLodu = 6;
    /** Przelot Mikołaja: za ile następny i postęp bieżącego. */
    private static float mikolajZa = 8;
    /**
     * mikolajZa counts down only while mikolajT is negative.
     */
    private static float mikolajT = -1; // >= 0 = leci: postęp 0..1

    /** Ustawia pozycję kursora w układzie sceny (ex, ey) i w układzie tytułu i przycisków (lx, ly). */
    static void mysz(float ex, float ey, float lx, float ly) {
        myszX = ex;
        myszY = ey;
        lokX = lx;
        lokY = ly;
        // Restarting the numbering means mysz must run once per frame before the buttons, and the
        // buttons must be drawn in the same order every frame.
        nrPrzycisku = 0;
    }

    public static void testEfekty() {
        // Steps once, then forces button 1 fully frozen and the sleigh 40% of the way across; a
        // later step more than 1.5 s away resets this again.
        krok();
        zamarza = 1;
        lod = 1;
        mikolajT = 0.4f;
    }

    private static void krok() {
        long teraz = System.nanoTime();
        float d = (teraz - ostatnio) / 1_000_000_000f;
        // A second call within 2 ms keeps the old dt and changes nothing, so two screens drawn in
        // one frame animate only once.
        if (d >= 0 && d < 0.002f) return; // dwa ekrany w jednej klatce - sceneria rusza się raz
        ostatnio = teraz;
        // A backwards clock or a gap over 1.5 s counts as a break: dt becomes 0, all caps refill,
        // crumbs vanish, the bird perches, the ice clears and both timers restart. Because
        // ostatnio starts at 0, the first call normally lands here as well.
        if (d < 0 || d > 1.5f) { // przerwa
            dt = 0;
            Arrays.fill(czTytul, 1);
            for (float[] c : czPrzycisk) Arrays.fill(c, 1);
            ileOkr = 0;
            gilSkok = -1;
            gilNast = 3;
            zamarza = -1;
            lod = 0;
            // Both first delays are drawn here: a freeze after 5..9 s and, below, a sleigh after
            // 7..13 s.
            doLodu = 5 + los(sesja, 75) * 4;
            mikolajT = -1;
            mikolajZa = 7 + los(sesja++, 71) * 6;
            return;
        }
        // Capping dt at 0.05 stops a slow frame from making animations jump; at low frame rates
        // everything slows down instead.
        dt = Math.min(0.05f, d);
        if (mikolajT >= 0) {
            // Progress gains dt/9 per step, so a flight lasts 9 s of accumulated dt. After it
            // passes 1, the next flight is 40..75 s away.
            mikolajT += dt / 9.0f;
            if (mikolajT > 1) {
                mikolajT = -1;
                mikolajZa = 40 + los(sesja++, 71) * 35;
            }
        } else if ((mikolajZa -= dt) <= 0) {
            mikolajT = 0;
        }
        // odliczanie do zamarznięcia przycisku, potem lód powoli narasta
        if (zamarza < 0) {
            if ((doLodu -= dt) <= 0) {
                // Picks a button from 0..4 as (int)(0..1 × 4.99). lod starts just above 0 so that
                // przycisk treats the button as frozen at once.
                zamarza = (int) (los(sesja++, 74) * 4.99f);
                lod = 0.001f;
            }
        } else {
            // The ice then grows linearly to full over 7 s until przycisk melts it.
            lod = Math.min(1, lod + dt / 7.0f);
        }
    }

    private static void blok(GuiGraphicsExtractor g, float x, float y, float w, float h, int argb) {
        // Both corners are rounded separately, so blocks placed edge to edge at fractional
        // positions share an edge with no gap.
        g.fill(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h), argb);
    }

    /** Kolor RGB z przezroczystością a (0..1). */
    private static int alfa(int rgb, float a) {
        // Clamps a × 255 to 0..255 in the top byte and keeps the low 24 bits of rgb; a = 0.5 gives
        // 128, and a = 1.3 gives 255.
        return Math.max(0, Math.min(255, Math.round(a * 255))) << 24 | rgb & 0xFFFFFF;
    }

    /** Powtarzalna liczba pseudolosowa 0..1 dla pary (i, k). */
    private static float los(int i, int k) {
        // Mixes i and k with multiplications, xor-shifts and int overflow, then divides 16 kept
        // bits by 65535, so the result covers 0..1 inclusive; los(0, 0) is 0. The same pair always
        // gives the same value, and each purpose uses its own k.
        int h = i * 374761393 + k * 668265263;
        h = (h ^ h >>> 13) * 1274126177;
        return ((h ^ h >>> 16) & 0xFFFF) / 65535f;
    }

    /** Kolor RGB znaku wzorca; -1 = brak klocka. */
    private static int kolorZnaku(char c) {
        // Letters map to RGB without alpha; '.', space and any unlisted character return −1, which
        // duszek skips.
        return switch (c) {
            case 'k' -> 0x14171D;
            case 'w' -> 0xF3F6FB;
            case 'r' -> 0xE5573F;
            case 'g' -> 0x8A95A6;
            case 'b' -> 0x3B4049;
            case 'h' -> 0xA0714A;
            case 'a' -> 0xC9B28A;
            case 'n' -> 0x2B2226;
            case 'K' -> 0x7A5230;
            case 'S' -> ZLOTO;
            case 's' -> 0x8E2A2A;
            case 'f' -> 0xF0C8A0;
            case 'B' -> 0x8A5A3A;
            case 'N' -> 0xFF4B3E;
            default -> -1;
        };
    }

    /** Rysuje wzorzec jako klocki; p - rozmiar klocka, bez - znak pomijany. */
    private static void duszek(GuiGraphicsExtractor g, String[] wzor, float x, float y, int p, boolean odbij, char bez, float a) {
        int ix = Math.round(x);
        int iy = Math.round(y);
        // The width is taken from the first row, so every row needs at least that many characters.
        int n = wzor[0].length();
        for (int j = 0; j < wzor.length; j++)
            for (int i = 0; i < n; i++) {
                // Mirroring reads each row right to left while still filling cells left to right.
                char c = wzor[j].charAt(odbij ? n - 1 - i : i);
                // The skip character maps to 0xFFFFFFFF, which is −1 as an int, so the next check
                // drops it just like an unknown character.
                int kol = c == bez ? 0xFFFFFFFF : kolorZnaku(c);
                if (kol < 0) continue;
                g.fill(ix + i * p, iy + j * p, ix + (i + 1) * p, iy + (j + 1) * p, alfa(kol, a));
            }
    }

    private static void okruch(float x, float y, float vx, float vy, int rodzaj) {
        // The pool holds 80 crumbs; when it is full, new crumbs are silently dropped.
        if (ileOkr >= okr.length) return;
        float[] o = okr[ileOkr++];
        o[0] = x;
        o[1] = y;
        o[2] = vx;
        o[3] = vy;
        o[4] = 0;
        o[5] = rodzaj;
    }

    /** Spadające okruchy - śnieg i lód. */
    static void okruchy(GuiGraphicsExtractor g, float a) {
        // Walks backwards because a removal swaps the last live entry into slot i, which a forward
        // walk would skip.
        for (int i = ileOkr - 1; i >= 0; i--) {
            float[] o = okr[i];
            o[4] += dt;
            // Gravity of 620 units/s² pulls every crumb down; the spawn calls give negative vy, so
            // crumbs first pop upward.
            o[3] += 620 * dt;
            o[0] += o[2] * dt;
            o[1] += o[3] * dt;
            if (o[4] > 0.8f) {
                // The expired array is swapped into the spare slot instead of being discarded, so
                // the pool never allocates.
                okr[i] = okr[--ileOkr];
                okr[ileOkr] = o;
                continue;
            }
            int p = o[5] > 0 ? 4 : 3;
            // Ice bits are 4 units and snow 3. Opacity stays full for the first 0.3 s, since (1 −
            // 0.3/0.8) × 1.6 = 1, then fades to 0 at 0.8 s.
            blok(g, o[0], o[1], p, p, alfa(o[5] > 0 ? 0xCFEAFF : SNIEG, Math.min(1, (1 - o[4] / 0.8f) * 1.6f) * a));
        }
    }

    /** Przelot sań Mikołaja z trzema reniferami i iskrzącym ogonem. */
    private static void mikolaj(GuiGraphicsExtractor g, float W, float H, boolean duzy, float t, float a) {
        // Nothing is drawn between flights.
        if (mikolajT < 0) return;
        int p = duzy ? 5 : 3;
        int odstep = 12 * p;
        // dl is the whole team's length, because the lead reindeer starts 39p ahead and is 10
        // blocks wide. x runs from −dl, with the team fully off the left edge, to W + 40 at
        // progress 1; with p 3, dl is 147.
        float dl = 3 * odstep + 13 * p;
        // od lewej krawędzi za ekran po prawej
        float x = -dl + (W + dl + 40) * mikolajT;
        // migoczące iskry ciągnięte za saniami
        for (int j = 1; j <= 16; j++) {
            float ix = x - j * p * 2.6f - los(j, 91) * p * 2.0f;
            // Each spark sits on the flight curve at its own x, hangs lower the further back it
            // is, and reseeds its jitter about nine times a second through (int)(t × 9).
            float iy = torLotu(ix, W, H) + p * 5 + (los(j + (int) (t * 9), 92) - 0.5f) * p * 5 + j * p * 0.5f;
            float mig = 0.5f + 0.5f * (float) Math.sin(t * 11 + j * 2.1f);
            // Every third spark is a full block and the others are one unit smaller; opacity falls
            // with j and flickers with a per-spark phase.
            blok(g, ix, iy, j % 3 == 0 ? p : p - 1, j % 3 == 0 ? p : p - 1,
                    alfa(j % 2 == 0 ? 0xFFE9BD : CIEPLO, (1 - j / 17.0f) * (0.45f + 0.55f * mig) * a));
        }
        // pozycje sań (0) i reniferów (1..3), lekko falujące
        float[] ex = new float[4];
        float[] ey = new float[4];
        for (int k = 0; k < 4; k++) {
            // The sleigh is at x and the reindeer at x + 15p, 27p and 39p; each rides the curve at
            // its own x and bobs with a phase lag, so the team ripples.
            ex[k] = x + (k == 0 ? 0 : 13 * p + (k - 1) * odstep + 2 * p);
            ey[k] = torLotu(ex[k], W, H) + (float) Math.sin(t * 6 - k * 0.9f) * p * 0.8f;
        }
        // uprząż między saniami a reniferami
        for (int k = 0; k < 3; k++) {
            // Each harness line runs from a point inside the element behind it (11 blocks into the
            // sleigh, 7 into a reindeer) to 1 block into the next reindeer, drawn as five dashes 1
            // unit tall.
            float x0 = ex[k] + (k == 0 ? 11 : 7) * p;
            float y0 = ey[k] + 4 * p;
            float x1 = ex[k + 1] + p;
            float y1 = ey[k + 1] + 4 * p;
            for (int i = 0; i <= 4; i++)
                blok(g, x0 + (x1 - x0) * i / 4f, y0 + (y1 - y0) * i / 4f, p, 1, alfa(0x2B2226, a));
        }
        duszek(g, SANIE, ex[0], ey[0], p, false, ' ', a);
        for (int k = 1; k < 4; k++) {
            // Frames switch seven times a second, offset by k so neighbouring reindeer step out of
            // sync; the lead reindeer then gets a red block over column 9, row 3 of its sprite.
            String[] wzor = ((int) (t * 7) + k) % 2 == 0 ? RENIFER_A : RENIFER_B;
            duszek(g, wzor, ex[k], ey[k], p, false, ' ', a);
            // czerwony nos prowadzącego renifera
            if (k == 3)
                g.fill(Math.round(ex[k]) + 9 * p, Math.round(ey[k]) + 3 * p,
                        Math.round(ex[k]) + 10 * p, Math.round(ey[k]) + 4 * p, alfa(0xFF4B3E, a));
        }
    }

    /** Wysokość lotu sań nad punktem x - łuk wznoszący się ku środkowi ekranu. */
    private static float torLotu(float x, float W, float H) {
        // u is x as a fraction of the width, clamped so that sparks beyond either edge keep the
        // edge height.
        float u = Math.max(0, Math.min(1, x / W));
        // y is 0.36H at the edges and 0.14H at mid-screen, which is higher up since y grows
        // downward; with H 500 that is 180 and 70.
        return H * (0.36f - 0.22f * (float) Math.sin(Math.PI * u));
    }

    /**
     * The bird sprite is 10×8 characters; gil draws it with 6-unit blocks, 60 units wide, and
     * hides the 'n' leg row while hopping or pecking.
     */
    private static final String[] GIL = {
            "....kkk...",
            "...kkkwk..",
            "...kkkkkb.",
            "..gggrrr..",
            ".gkkgrrrr.",
            "kkkkwrrrr.",
            "k.kwwrrr..",
            ".....n.n..",
    };

    /* Przesunięcie górnej krawędzi każdej pary kolumn liter tytułu (w jednostkach B). */
    private static final int[][] GORA_LITER = {
            {0, 0, 0, 0, 0, 0},
            {1, 0, 0, 0, 0, 1},
            {0, 0, 6, 6, 6, 6},
            {0, 0, 1, 1, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 6, 6, 6, 6},
            {0, 0, 0, 0},
            {0, 0, 1, 1, 0, 0},
    };
    /** Litery, na których może siadać gil. */
    private static final int[] GRZEDY = {0, 1, 4, 6};

    /** Renifer, dwie klatki biegu. */
    private static final String[] RENIFER_A = {
            "......a.a.",
            ".......aa.",
            "......hhh.",
            "w.....hhhn",
            "BBBBBBBh..",
            "BBBBBBB...",
            "B.B...B.B.",
            "B.......B.",
    };
    /**
     * Second running frame; it differs from RENIFER_A only in the two leg rows.
     */
    private static final String[] RENIFER_B = {
            "......a.a.",
            ".......aa.",
            "......hhh.",
            "w.....hhhn",
            "BBBBBBBh..",
            "BBBBBBB...",
            ".BB..BB...",
            "..B..B....",
    };
    /** Sanie z Mikołajem. */
    private static final String[] SANIE = {
            "....w........",
            "...rrr.......",
            ".KK.ff.......",
            "KKKrwwr....s.",
            "sKKrrrrr...s.",
            "sssssssssssS.",
            ".S.......S...",
            "SSSSSSSSSSS..",
    };

    /* ============================================================ NIEBO */

    static void gwiazdy(GuiGraphicsExtractor g, float W, float H, float t, float a) {
        // One star for every 12000 square units of scene.
        int ile = Math.round(W * H / 12000);
        for (int i = 0; i < ile; i++) {
            float x = los(i, 11) * W;
            // Multiplying two values in 0..1 bunches the stars toward the top, and all of them
            // stay in the upper 70%.
            float y = los(i, 12) * los(i, 15) * H * 0.7f;
            // co piąta mruga, reszta świeci stałym blaskiem
            float mig = i % 5 == 0
                    ? 0.35f + 0.65f * (0.5f + 0.5f * (float) Math.sin(t * (0.8f + los(i, 13) * 1.6f) + i))
                    : 0.4f + los(i, 16) * 0.5f;
            // About 12% of the stars are 3 units wide instead of 2.
            int p = los(i, 14) > 0.88f ? 3 : 2;
            blok(g, x, y, p, p, alfa(0xDFEAFF, mig * a * 0.75f));
        }
    }

    /** Jasna gwiazda z poświatą i pulsującymi promieniami. */
    static void gwiazdka(GuiGraphicsExtractor g, float cx, float cy, int p, float t, float a) {
        // Centres a p-sized block on the rounded point.
        float x = Math.round(cx) - p / 2f;
        float y = Math.round(cy) - p / 2f;
        // poświata
        for (int r = 5; r >= 1; r--) {
            // Each pass r paints a diamond of radius r at 3.5% opacity, so the five stacked
            // diamonds build a glow that is brightest in the middle.
            for (int j = -r; j <= r; j++) {
                int pol = r - Math.abs(j);
                blok(g, x - pol * p, y + j * p, (2 * pol + 1) * p, p, alfa(0xFFD9A0, 0.035f * a));
            }
        }
        // promienie
        int poz = Math.round(9 + 3 * (float) Math.sin(t * 0.9));
        int pion = Math.round(12 + 3 * (float) Math.sin(t * 0.7 + 1));
        for (int i = 1; i <= poz; i++) {
            float f = 1 - (float) i / (poz + 1);
            blok(g, x + i * p, y, p, p, alfa(0xFFEECE, f * f * 0.9f * a));
            blok(g, x - i * p, y, p, p, alfa(0xFFEECE, f * f * 0.9f * a));
        }
        for (int i = 1; i <= pion; i++) {
            float f = 1 - (float) i / (pion + 1);
            blok(g, x, y + i * p, p, p, alfa(0xFFEECE, f * f * 0.9f * a));
            blok(g, x, y - i * p, p, p, alfa(0xFFEECE, f * f * 0.9f * a));
        }
        // Two short diagonal steps go in each direction, the inner one brighter.
        for (int i = 1; i <= 2; i++) {
            int c = alfa(0xFFE2B0, (i == 1 ? 0.55f : 0.22f) * a);
            blok(g, x + i * p, y + i * p, p, p, c);
            blok(g, x - i * p, y + i * p, p, p, c);
            blok(g, x + i * p, y - i * p, p, p, c);
            blok(g, x - i * p, y - i * p, p, p, c);
        }
        // The solid core is drawn last, on top of the glow and rays.
        blok(g, x, y, p, p, alfa(0xFFF8E8, a));
    }

    /** Padający śnieg z wiatrem; płatki uciekają przed kursorem. */
    static void snieg(GuiGraphicsExtractor g, float W, float H, float t, float a) {
        // One flake per 6500 square units, never more than 240.
        int ile = Math.min(240, Math.round(W * H / 6500));
        // Two slow sine waves make a wind that drifts both ways.
        float wiatr = 9 * (float) Math.sin(t * 0.13) + 6 * (float) Math.sin(t * 0.31 + 1.7);
        float R = H > 900 ? 150 : 96;
        for (int i = 0; i < ile; i++) {
            float gl = los(i, 1);
            // gl is the flake's depth: higher means faster, larger and more opaque. The nearest 5%
            // are the exception: they fall at 96..146 units/s and stay faint.
            boolean bliski = gl > 0.95f;
            float v = bliski ? 96 + los(i, 5) * 50 : 16 + gl * 60;
            float x0 = los(i, 2) * W;
            // The fall position wraps over H + 40 and is shifted up by 20, so flakes appear above
            // the top and leave below the bottom.
            float y = (los(i, 3) * (H + 40) + t * v) % (H + 40) - 20;
            float x = x0 + (float) Math.sin(t * (0.5f + los(i, 4)) + i) * (5 + gl * 12)
                    + (t * 5 + wiatr) * (0.35f + gl);
            // The double modulo wraps negative x back into 0..W.
            x = (x % W + W) % W;
            float dx = x - myszX;
            float dy = y - myszY;
            float d2 = dx * dx + dy * dy;
            // Flakes within R of the cursor are pushed directly away from it; the lower bound on
            // d2 avoids dividing by a zero distance.
            if (d2 < R * R && d2 > 0.01f) {
                float d = (float) Math.sqrt(d2);
                float f = 1 - d / R;
                // The push is (1 − d/R)² × R × 0.55, scaled by depth and by 0.7 vertically. With R
                // 96, a flake 48 away at gl 0.5 moves 0.25 × 96 × 0.55 × 1.0 = 13.2 units.
                f = f * f * R * 0.55f * (0.5f + gl);
                x += dx / d * f;
                y += dy / d * f * 0.7f;
            }
            int p = bliski ? 6 : gl > 0.7f ? 4 : gl > 0.35f ? 3 : 2;
            blok(g, x, y, p, p, alfa(0xF6FAFF, (bliski ? 0.28f : 0.3f + gl * 0.65f) * a));
        }
    }

    /* ============================================================ ŚNIEG NA TYTULE */

    /** Wysokość śnieżnej kolumny stojącej na (bx, by); kursor ją zdmuchuje, potem powoli odrasta. */
    private static float kolumna(float[] cz, int i, float bx, float by, float pelna) {
        // cz[i] is the fraction of a full column still standing.
        float f = cz[i];
        float dx = Math.abs(lokX - (bx + 2));
        // The cursor affects a column when it is within 22 units of the column's centre
        // horizontally and between 18 above the full top and 12 below the base.
        if (dx < 22 && lokY > by - pelna - 18 && lokY < by + 12) {
            // kursor blisko - śnieg się osypuje
            float ile = Math.min(f, dt * 8 * (1 - dx / 22));
            f -= ile;
            if (ile > 0 && los(licznik++, 61) < ile * 10)
                okruch(bx, by - pelna * f, (los(licznik, 62) - 0.5f) * 110, -30 - los(licznik, 63) * 70, 0);
        } else {
            // Otherwise the column regrows by 0.09 per second, about 11 s from empty to full.
            f = Math.min(1, f + dt * 0.09f);
        }
        cz[i] = f;
        // The height snaps to even units: pelna 8 at f 0.6 gives round(2.4) × 2 = 4.
        return Math.round(pelna * f / 2) * 2;
    }

    /** Śnieżna czapa na literach tytułu "TALMELIX" i siedzący na nich gil. */
    static void czapaTytulu(GuiGraphicsExtractor g, Font font, float y, float a) {
        // Each GORA_LITER entry covers two 4-unit columns, which is one 8-unit title pixel.
        int B = 8; // skala tekstu tytułu
        int U = 4; // klocki
        String s = "TALMELIX";
        // Starts half the bold title width left of 0, so the title is centred on x 0 in this
        // coordinate system.
        float x = -font.width(Component.literal(s).withStyle(ChatFormatting.BOLD)) * B / 2f;
        float[] siadX = new float[s.length()]; // gdzie usiądzie gil dla każdej litery
        float[] siadY = new float[s.length()];
        int nr = 0;
        for (int l = 0; l < s.length(); l++) {
            // The GORA_LITER rows hold 6 pairs each (4 for the I), 92 columns in all, which fit
            // in czTytul's 96 slots; nr numbers the columns across all letters.
            int[] gora = GORA_LITER[l];
            int kolumn = gora.length * 2;
            int plaskich = 0;
            float wys = 0;
            litStart[l] = nr;
            litIle[l] = kolumn;
            for (int sc = 0; sc < kolumn; sc++, nr++) {
                int c = sc / 2;
                int top = gora[c];
                // brzeg litery lub uskok górnej krawędzi
                boolean brzeg = sc == 0 || sc == kolumn - 1 || top > 0
                        || gora[Math.max(0, (sc - 1) / 2)] != top
                        || gora[Math.min(gora.length - 1, (sc + 1) / 2)] != top;
                // na brzegach cienka warstwa, w środku grubsza
                int h = brzeg ? 1 : 2 + (los(nr / 2, 31) < 0.4f ? 1 : 0);
                float bx = x + sc * U;
                float by = y + top * B;
                // kolumna applies cursor melting or regrowth and returns the rounded height in
                // units.
                float hp = kolumna(czTytul, nr, bx, by, h * U);
                if (hp >= 1) {
                    blok(g, bx, by - hp, U, hp, alfa(SNIEG, a));
                    // Caps 8 units or taller get a shaded block at their base.
                    if (hp >= 8) blok(g, bx, by - U, U, U, alfa(SNIEG_CIEN, a));
                }
                // średnia wysokość płaskiej części - na niej siada gil
                if (top == 0 && !brzeg) {
                    // Only flat inner columns count toward the perch height.
                    wys += hp;
                    plaskich++;
                }
            }
            // nawis śniegu z jednej strony litery
            boolean lewy = los(l, 33) < 0.5f;
            // The overhang on the chosen side appears only while that side's outer column keeps
            // more than 60% of its snow.
            if (czTytul[lewy ? litStart[l] : nr - 1] > 0.6f) {
                if (lewy)
                    blok(g, x - U, y + gora[0] * B - U, U, U * (los(l, 34) < 0.5f ? 2 : 1), alfa(SNIEG, a));
                else
                    blok(g, x + kolumn * U, y + gora[gora.length - 1] * B - U,
                            U, U * (los(l, 34) < 0.5f ? 2 : 1), alfa(SNIEG, a));
            }
            // miejsce dla gila nad środkiem litery
            siadX[l] = x + kolumn * U / 2f;
            // The bird perches at the letter's middle, raised by 0.8 of the average flat cap
            // height, so melting lowers it.
            siadY[l] = y - (plaskich > 0 ? (wys / plaskich) * 0.8f : 0);
            // Advances by the real bold glyph width times B, which need not match the width of the
            // letter's snow columns.
            x += font.width(Component.literal(s.substring(l, l + 1)).withStyle(ChatFormatting.BOLD)) * B;
        }
        // Must come after the loop, because gil reads the perch arrays and the litStart and litIle
        // values filled above.
        gil(g, siadX, siadY, Swieta.czas(), a);
    }

    /**
     * Returns Halloween.czas(), the t used by every animation here.
     */
    private static float czas() {
        return Halloween.czas();
    }

    /** Gil skaczący po literach - ucieka przed kursorem, dziobie, strąca śnieg przy lądowaniu. */
    private static void gil(GuiGraphicsExtractor g, float[] sx, float[] sy, float t, float a) {
        // Sprite blocks are 6 units.
        int p = 6;
        float x = sx[gilNa];
        float y = sy[gilNa];
        boolean skacze = gilSkok >= 0;
        if (!skacze) {
            gilNast -= dt;
            // kursor blisko - gil ucieka; inaczej co jakiś czas przeskakuje sam
            boolean blisko = Math.hypot(lokX - x, lokY - (y - 20)) < 58;
            if (blisko || gilNast <= 0) {
                int cel = gilNa;
                if (blisko) {
                    // ucieczka na grzędę najdalszą od kursora
                    float naj = -1;
                    // Fleeing picks the perch furthest from the cursor horizontally, never the
                    // current one.
                    for (int l : GRZEDY) {
                        float d = Math.abs(sx[l] - lokX);
                        if (l != gilNa && d > naj) {
                            naj = d;
                            cel = l;
                        }
                    }
                } else {
                    // sąsiednia grzęda w losową stronę
                    int i = 0;
                    while (GRZEDY[i] != gilNa && i < GRZEDY.length - 1) i++;
                    // Finds the current perch in GRZEDY, using the last entry if it is absent, and
                    // steps one place either way with wraparound. From letter 4 (index 2) the bird
                    // goes to letter 6, or, adding 3 modulo 4, to letter 1.
                    cel = GRZEDY[(i + (los(licznik++, 72) < 0.5f ? 1 : GRZEDY.length - 1)) % GRZEDY.length];
                }
                float d = Math.abs(sx[cel] - x);
                gilCel = cel;
                gilSkok = 0;
                // dalej = wyższy i dłuższy skok
                gilCzas = (blisko ? 0.22f : 0.3f) + d / (blisko ? 1100f : 800f);
                gilLuk = 22 + d * 0.16f;
                gilPrawo = sx[cel] >= x;
                // Every jump also re-arms the idle timer to 2.6..6.6 s.
                gilNast = 2.6f + los(licznik++, 73) * 4;
                // A scared take-off knocks four crumbs off the perch.
                if (blisko) {
                    for (int i = 0; i < 4; i++)
                        okruch(x + (los(licznik++, 64) - 0.5f) * 24, y,
                                (los(licznik, 65) - 0.5f) * 120, -40 - los(licznik, 66) * 50, 0);
                }
                skacze = true;
            }
        }
        if (skacze) {
            gilSkok += dt / gilCzas;
            if (gilSkok >= 1) {
                // lądowanie - strąca część śniegu z litery
                gilSkok = -1;
                gilNa = gilCel;
                skacze = false;
                x = sx[gilNa];
                y = sy[gilNa];
                // Landing multiplies every column of the new letter's cap by 0.7 and throws two
                // crumbs sideways.
                for (int i = litStart[gilNa]; i < litStart[gilNa] + litIle[gilNa]; i++)
                    czTytul[i] *= 0.7f;
                okruch(x - 8, y, -50, -50, 0);
                okruch(x + 8, y, 50, -50, 0);
            } else {
                float h = gilSkok;
                // Smoothstep easing, e = 3h² − 2h³, starts and ends slowly; at h 0.5, e is 0.5 and
                // the lift reaches the full gilLuk.
                float e = h * h * (3 - 2 * h);
                // Interpolates from the current perch position, so the path follows the perch if
                // the cap melts mid-jump.
                x += (sx[gilCel] - x) * e;
                y += (sy[gilCel] - y) * e - (float) Math.sin(Math.PI * h) * gilLuk;
            }
        }
        // dziobanie w dwóch oknach co 4.2 s
        float f = (t / 4.2f) % 1;
        // Pecking can happen only in two windows of each 4.2 s cycle, switching on and off every
        // seventh of a second, and never during a hop.
        boolean dziobie = !skacze && ((f > 0.28f && f < 0.4f) || (f > 0.6f && f < 0.68f))
                && (int) (t * 7) % 2 == 0;
        // x − 30 centres the 60-unit sprite; pecking nudges it 6 units forward and 6 down.
        float lewo = x - 30 + (dziobie ? (gilPrawo ? 6 : -6) : 0);
        float gora = y - GIL.length * p + (dziobie ? 6 : 0);
        // When the bird is perched and still, the skip character is a space, which GIL does not
        // contain, so the legs show; hopping or pecking skips 'n' and hides them.
        duszek(g, GIL, lewo, gora, p, !gilPrawo, !skacze && !dziobie ? ' ' : 'n', a);
        // machające skrzydło w locie
        if (skacze) {
            // The wing toggles between an upper and a lower position 16 times a second: a dark
            // block with a light patch over it.
            boolean wGorze = (int) (t * 16) % 2 == 0;
            blok(g, Math.round(lewo) + (gilPrawo ? 1 : 5) * p, Math.round(gora) + (wGorze ? 1 : 5) * p,
                    24, 12, alfa(0x14171D, a));
            blok(g, Math.round(lewo) + (gilPrawo ? 2 : 6) * p, Math.round(gora) + (wGorze ? 2 : 5) * p,
                    12, 6, alfa(0xE9EEF5, a));
        }
    }

    /* =========================================================== PRZYCISK */

    /** Mała choinka jako ikona motywu. */
    static void ikona(GuiGraphicsExtractor g, float x, float y, float a) {
        // With p 2 the tree stays below the glow threshold of 4, so the icon has no halo.
        choinka(g, x + 13, y + 33, 2, 4, Halloween.czas(), a);
    }

    /** Śnieg na górnej krawędzi przycisku; wybrany przycisk co jakiś czas zamarza, najechanie go rozmraża. */
    static void przycisk(GuiGraphicsExtractor g, float x, float y, float w, float wys, boolean hover, float a) {
        int U = 4;
        // Buttons are numbered by call order since the last mysz, wrapping after 6; the snow state
        // and hump pattern follow that number, not the button itself.
        int nr = nrPrzycisku++ % czPrzycisk.length;
        // ziarno shifts the hump pattern so that each button looks different.
        int ziarno = nr * 37;
        // Only the button chosen by krok carries ice. While hovered it melts at 3.4 per second, so
        // full ice clears in about 0.3 s.
        if (nr == zamarza && lod > 0) {
            if (hover) {
                lod -= dt * 3.4f;
                // Two chances per step to shed an ice crumb, each with probability dt × 26.
                for (int i = 0; i < 2; i++) // lód osypuje się, gdy go rozmrażasz
                    if (los(licznik++, 67) < dt * 26)
                        okruch(x + los(licznik, 68) * w, y + los(licznik, 69) * wys,
                                (los(licznik, 70) - 0.5f) * 160, -60 - los(licznik, 76) * 80, 1);
                // Once fully melted, the button unfreezes and the next freeze begins 9..18 s
                // later.
                if (lod <= 0) {
                    lod = 0;
                    zamarza = -1;
                    doLodu = 9 + los(sesja++, 77) * 9;
                }
            }
            // The ice is drawn first, so the snow cap lies over it.
            lodNaPrzycisku(g, x, y, w, wys, lod, Halloween.czas(), a);
        }
        // Columns span the width minus 8 units on each side, capped at 200; a 200-unit button gets
        // (200 − 16) / 4 = 46.
        int kolumn = Math.min(czPrzycisk[nr].length, Math.max(0, (int) ((w - 16) / U)));
        for (int i = 0; i < kolumn; i++) {
            // przy skrajach cieńsza warstwa, w środku losowe garby
            boolean brzeg = i < 2 || i >= kolumn - 2;
            int h;
            // The hump value changes only every three columns, so the bumps are three blocks wide.
            float garb = los(ziarno + i / 3, 51);
            // End columns get 1 block and their neighbours 2; middle columns get 3, 2 or 4 blocks
            // at chances of 40%, 40% and 20%.
            if (i == 0 || i == kolumn - 1) h = 1;
            else if (brzeg) h = 2;
            else h = garb < 0.4f ? 3 : (garb < 0.8f ? 2 : 4);
            float bx = x + 8 + i * U;
            // The base sits 2 units below the button's top, so the cap overlaps its edge.
            float hp = kolumna(czPrzycisk[nr], i, bx, y + 2, h * U);
            if (hp < 1) continue;
            blok(g, bx, y + 2 - hp, U, hp, alfa(SNIEG, a));
            // Columns 6 units or taller get a shaded block along the edge.
            if (hp >= 6) blok(g, bx, y - 1, U, U, alfa(SNIEG_CIEN, a));
            // gdzieniegdzie zwis śniegu za krawędź
            if (!brzeg && hp >= h * U && los(ziarno + i, 52) < 0.04f)
                blok(g, bx, y + 3, U, U + 3, alfa(SNIEG, a));
        }
    }

    /**
     * Lód na przycisku narastający od brzegów do środka: półprzezroczysta tafla, jaśniejsza
     * górna krawędź, migoczące drobinki i sople pod dolną krawędzią.
     */
    private static void lodNaPrzycisku(GuiGraphicsExtractor g, float x, float y, float w, float wys, float f, float t, float a) {
        int U = 4;
        // The ice covers the full width in 4-unit columns, unlike the inset snow.
        int kolumn = (int) (w / U);
        for (int i = 0; i < kolumn; i++) {
            // With 10 columns the divisor is 5, so columns 0 and 9 get 0 and column 4 gets 0.8.
            float odBrzegu = Math.min(i, kolumn - 1 - i) / (kolumn / 2f); // 0 na skraju, 1 w środku
            // A column ices over once f × 1.3 exceeds its distance from the edge plus up to 0.2 of
            // jitter. At f 1 every column passes, because odBrzegu stays below 1 and 1.3 − 1 − 0.2
            // > 0.
            float prog = f * 1.3f - odBrzegu - los(i, 81) * 0.2f;
            if (prog <= 0) continue;
            // Opacity ramps up to full over the first 0.25 of prog.
            float sila = Math.min(1, prog * 4);
            float bx = x + i * U;
            // About 30% of columns leave a block gap at the top and 30% at the bottom, which makes
            // a ragged sheet.
            int gora = los(i, 82) < 0.3f ? U : 0;
            int dol = los(i, 83) < 0.3f ? U : 0;
            // tafla lodu
            blok(g, bx, y + gora, U, wys - gora - dol, alfa(0xA9D6FF, 0.4f * sila * a));
            // jaśniejsza górna krawędź
            if (los(i, 84) < 0.55f)
                blok(g, bx, y + gora, U, U, alfa(0xFFFFFF, 0.5f * sila * a));
            // migocząca drobinka w lodzie
            if (los(i, 85) < 0.17f) {
                float mig = 0.4f + 0.35f * (float) Math.sin(t * 2.4f + i * 1.9f);
                // Glints sit at least 2 blocks down, spread over the button height minus 5 blocks,
                // with at least one possible row.
                blok(g, bx, y + U * (2 + (int) (los(i, 86) * Math.max(1, wys / U - 5))), U, U,
                        alfa(0xFFFFFF, mig * sila * a));
            }
            // sople pod dolną krawędzią, rosnące razem z lodem
            if (i % 3 == 1 && los(i, 87) < 0.7f) {
                // Icicles hang on every third column, on 70% of those, 1..3 blocks long, and reach
                // full length once prog reaches about 0.45; a lighter tip continues below each
                // one.
                float dl = Math.round((1 + (int) (los(i, 88) * 3)) * U * Math.min(1, prog * 2.2f));
                blok(g, bx, y + wys - U / 2f, U, dl, alfa(0xCFEAFF, 0.9f * a));
                blok(g, bx + 1, y + wys - U / 2f + dl, U / 2f, Math.min(U, dl), alfa(0xEAF6FF, 0.95f * a));
            }
        }
    }

    /* ============================================================ LAS ==== */

    /** Klockowy świerk o dole w (cx, dol); snieg = 0 - bez śniegu na gałęziach. */
    private static void swierk(GuiGraphicsExtractor g, float cx, float dol, int p, int pietra, int kolor, int snieg,
            float a) {
        // x is the left edge of the one-block trunk column centred on cx.
        int x = Math.round(cx) - p / 2;
        // The height is 3 rows per tier plus the trunk row, so the trunk's bottom lands on dol.
        int y0 = Math.round(dol) - (pietra * 3 + 1) * p;
        int ck = alfa(kolor, a);
        int cs = alfa(snieg, a);
        for (int k = 0; k < pietra; k++) {
            for (int r = 0; r < 3; r++) {
                // Row r of tier k spans 2(k + r) + 1 blocks, so each tier starts one block wider
                // than the previous tier's top, and the tree widens downward in steps.
                int pol = k + r;
                int y = y0 + (k * 3 + r) * p;
                g.fill(x - pol * p, y, x + (pol + 1) * p, y + p, ck);
                // Snow lies on the bottom row of every tier and on the tip row.
                if (snieg != 0 && (r == 2 || (k == 0 && r == 0))) {
                    // One snow block at the tip, otherwise one or two blocks at each end of the
                    // row.
                    int ile = pol == 0 ? 1 : Math.min(2, pol);
                    g.fill(x - pol * p, y, x - (pol - ile) * p, y + p, cs);
                    g.fill(x + (pol + 1 - ile) * p, y, x + (pol + 1) * p, y + p, cs);
                }
            }
        }
        // pień
        g.fill(x, y0 + pietra * 3 * p, x + p, y0 + (pietra * 3 + 1) * p, alfa(0x0A0808, a));
    }

    /** Las w trzech planach, zaspy i świecąca choinka z prawej. */
    private static void las(GuiGraphicsExtractor g, float W, float H, boolean duzy, float t, float a) {
        // Block sizes for the far, middle and near planes.
        int p1 = duzy ? 4 : 2;
        int p2 = duzy ? 6 : 3;
        int p3 = duzy ? 9 : 5;
        // The ground line sits a few units above the bottom.
        float dol = H - (duzy ? 6 : 3);
        // daleki plan
        int i = 0;
        for (float x = -10; x < W + 10; i++) {
            // Far firs have no snow (colour 0), 5..8 tiers, and spacing of 6..11 blocks.
            swierk(g, x, dol - p1, p1, 5 + (int) (los(i, 21) * 4), 0x1D3454, 0, a);
            x += p1 * (6 + los(i, 22) * 5);
        }
        // środkowy plan, rzadszy i niższy pośrodku
        i = 0;
        for (float x1 = -20; x1 < W + 20; i++) {
            // d is 0 at the centre and 1 at the edges.
            float d = Math.abs(x1 - W / 2) / (W / 2);
            // In the middle 30% about half the trees are left out. Heights grow with d², from 3..5
            // tiers at the centre to 9..11 at the edges.
            if (!(d < 0.3f && los(i, 24) < 0.5f)) {
                swierk(g, x1, dol, p2, 3 + Math.round(d * d * 6 + los(i, 23) * 2), 0x0E1C30, 0x2C4A73, a);
            }
            x1 += p2 * (7 + los(i, 25) * 7);
        }
        // zaspy
        for (int x2 = 0; x2 < W; x2 += p2) {
            // Each drift is 0..2 whole blocks high, from the rounded sum of two sines of x.
            int h = Math.round(1.1f + 0.8f * (float) Math.sin(x2 * 0.011) + 0.5f * (float) Math.sin(x2 * 0.027 + 2.0))
                    * p2;
            int y = Math.round(dol) - h;
            // Each drift is a light top block, then a darker block, then a gradient down to the
            // scene's bottom.
            g.fill(x2, y, x2 + p2, y + p2, alfa(0xC9DBF2, a));
            g.fill(x2, y + p2, x2 + p2, y + 2 * p2, alfa(0x6F8CB6, a));
            g.fillGradient(x2, y + 2 * p2, x2 + p2, Math.round(H), alfa(0x3D5884, a), alfa(0x0A1322, a));
        }
        // bliski plan
        swierk(g, p3 * 3, H + p3 * 2, p3, 8, 0x070F1C, 0x7E9BC4, a);
        // The near firs' bases sit 2 blocks below the scene bottom, so their lowest rows are cut
        // off.
        swierk(g, p3 * 14, H + p3 * 2, p3, 5, 0x070F1C, 0x7E9BC4, a);
        swierk(g, W - p3 * 3, H + p3 * 2, p3, 7, 0x070F1C, 0x7E9BC4, a);
        // The lit tree uses blocks one unit larger than the near plane, which keeps it above the
        // glow threshold.
        choinka(g, W - (duzy ? 300 : 176), H - (duzy ? 4 : 2), p3 + 1, 6, t, a);
    }

    /**
     * Klockowa choinka o dole w (cx, dol), klocek = p px, z ośnieżonymi gałęziami,
     * mrugającymi lampkami, bombkami i światłem na czubku. Przy p >= 4 rzuca ciepłą poświatę.
     */
    static void choinka(GuiGraphicsExtractor g, float cx, float dol, int p, int pietra, float t, float a) {
        // Same geometry as swierk: rows of 2(k + r) + 1 blocks, with the trunk's bottom on dol.
        int x = Math.round(cx) - p / 2;
        int y0 = Math.round(dol) - (pietra * 3 + 1) * p;
        int n = 0;
        int wys = pietra * 3 * p;
        int szer = (pietra + 2) * p;
        // ciepła poświata wokół drzewka
        if (p >= 4) {
            // The glow is drawn only when p is 4 or more; it is centred on the middle of the
            // crown.
            int sy = y0 + wys / 2;
            // Rings r = R, R − 3, R − 6 and R − 9 are ellipses narrowed to 0.82 of their height at
            // 2.2% opacity, stacking into a soft halo.
            int R = pietra * 3 + 4;
            for (int r = R; r >= R - 9; r -= 3)
                for (int j = -r; j <= r; j++) {
                    int pol = Math.round((float) Math.sqrt(r * r - j * j) * 0.82f);
                    g.fill(x - pol * p, sy + j * p, x + (pol + 1) * p, sy + (j + 1) * p, alfa(CIEPLO, 0.022f * a));
                }
            // blask u podnóża
            for (int r = 3; r >= 1; r--)
                g.fill(x - szer - r * p, Math.round(dol) - p / 2, x + p + szer + r * p, Math.round(dol) + p,
                        alfa(CIEPLO, 0.085f * a));
        }
        // pień
        g.fill(x, y0 + wys, x + p, y0 + wys + p, alfa(0x1A1210, a));
        // Each tier has three rows that widen by one block per row.
        for (int k = 0; k < pietra; k++)
            for (int r = 0; r < 3; r++) {
                int pol = k + r;
                int y = y0 + (k * 3 + r) * p;
                for (int i = -pol; i <= pol; i++) {
                    int bx = x + i * p;
                    // ziarno depends only on the row and the block offset, so every tree with the
                    // same tier count gets the same decorations whatever its size or position.
                    int ziarno = ((k * 3 + r) * 31 + i);
                    // śnieg na końcach gałęzi w dolnym wierszu piętra i na czubku
                    boolean brzeg = Math.abs(i) > pol - (pol == 0 ? 1 : Math.min(2, pol));
                    // The same end-snow rule as swierk applies: ends of a tier's bottom row, and
                    // the tip.
                    if (brzeg && (r == 2 || (k == 0 && r == 0))) {
                        g.fill(bx, y, bx + p, y + p, alfa(0xDBE8F7, a));
                        continue;
                    }
                    // Every third block along a diagonal uses the lighter needle colour.
                    g.fill(bx, y, bx + p, y + p, alfa((i + k * 3 + r) % 3 == 0 ? IGLY_J : IGLY, a));
                    // Decoration chances: 13% for a light and 6% for a bauble, 35% of the baubles
                    // gold.
                    float u = los(ziarno, 41);
                    // ozdoby tylko wewnątrz gałęzi, nie na skrajnych klockach
                    if (Math.abs(i) != pol) {
                    if (u < 0.13f) { // lampka
                        // n counts lights, so each light gets one of four blink speeds and its own
                        // phase, with brightness 0.35..1.
                        float b = 0.35f + 0.65f * (0.5f + 0.5f * (float) Math.sin(t * (1.3f + n % 4 * 0.45f) + n * 1.7f));
                        // A faint 3×3-block halo is drawn behind each light.
                        g.fill(bx - p, y - p, bx + 2 * p, y + 2 * p, alfa(CIEPLO, 0.16f * b * a)); // blask
                        g.fill(bx, y, bx + p, y + p, alfa(LAMPKA, (0.35f + 0.65f * b) * a));
                        n++;
                    } else if (u < 0.19f) { // bombka
                        g.fill(bx, y, bx + p, y + p, alfa(los(ziarno, 42) < 0.35f ? ZLOTO : CZERWIEN, a));
                    }
                    }
                }
            }
        // światło na czubku
        float b = 0.8f + 0.2f * (float) Math.sin(t * 2.2);
        // Tip light: a 3-block vertical bar crossed by a 3-block horizontal bar, at brightness
        // 0.6..1.
        g.fill(x, y0 - 3 * p, x + p, y0, alfa(0xFFE9BD, b * a));
        g.fill(x - p, y0 - 2 * p, x + 2 * p, y0 - p, alfa(0xFFE9BD, b * a));
    }
}
