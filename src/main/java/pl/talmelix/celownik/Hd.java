/*
 * Builds and draws high-resolution crosshairs. Each is an RGBA texture computed pixel by pixel
 * with 4×4 supersampling, from a signed distance function or, for LILIA, from a bilinearly sampled
 * alpha mask. wymiary clamps the user settings into a Wymiary record, which both maska (a boolean
 * hit mask at scale 1) and tekstury (fill, outline and glow textures) consume, so the hit area
 * follows the drawn shape. tekstury caches its results in an access-ordered map keyed by every
 * style input, and entries dropped from it release their textures from the game's texture manager.
 * narysuj gets or builds the textures and blits glow, outline and fill in that order, centred on
 * the given point.
 */
package pl.talmelix.celownik;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import pl.talmelix.TalmelixClient;

/**
 * Celowniki HD rysowane jako tekstury RGBA liczone na żywo. Maska trafień
 * liczona jest tym samym równaniem kształtu co rysowanie.
 *
 * LILIA: kształt = maska alfa (lilia.png); obwiednia = ta sama maska
 * poszerzona o grubość obrysu (morfologicznie), więc obrys zawsze
 * dopasowuje się do kształtu lilii.
 */
public final class Hd {

    /**
     * Shape names that jest accepts; any other typ falls into the default branches, so wymiary
     * gives it the (p + d + 0.5) * s radius and odl treats it as a plain disc.
     */
    public static final String[] SZABLONY = {"GWIAZDA", "LILIA", "OKRAG_HD", "KROPKA_HD"};

    /**
     * Samples per axis, so each pixel averages 16 points; pokrycie and tekstury both divide by
     * PROBKI * PROBKI.
     */
    private static final int PROBKI = 4; // ^2 próbek podpikselowych
    /**
     * Number of points on a circle of radius ro at which the lily mask is sampled around each
     * sample, approximating a dilation by the outline width.
     */
    private static final int KIERUNKI = 16; // do obwiedni lilii

    private static final Identifier MASKA_LILII =
            TalmelixClient.id("textures/celownik/lilia.png");

    /** Zestaw tekstur jednego celownika: wypełnienie, obrys i poświata. */
    record Tekstury(Identifier wypelnienie, Identifier obrys, Identifier poswiata, int bok) {}

    /** Pamięć tekstur — powyżej 18 wpisów najdawniej używane są zwalniane (LRU). */
    private static final Map<String, Tekstury> PAMIEC =
            new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Tekstury> e) {
                    // Runs after each put; because the map is in access order, the entry dropped
                    // once size exceeds 18 is the one least recently fetched, and its textures are
                    // released before the entry goes.
                    if (size() <= 18) return false;
                    zwolnij(e.getValue());
                    return true;
                }
            };

    /**
     * Lily mask alpha, row-major and null until maskaLilii loads it; liliaBok holds the image
     * width, which is used for both dimensions.
     */
    private static float[] lilia;
    private static int liliaBok;
    /**
     * Numbers each new texture set so registered identifiers never repeat, even after eviction.
     */
    private static int licznik; // unikalne nazwy tekstur

    private Hd() {}

    public static boolean jest(String ksztalt) {
        for (String s : SZABLONY) if (s.equals(ksztalt)) return true;
        return false;
    }

    /** Metryki ksztaltu (w pikselach celownika). */
    record Wymiary(float promien, float kreska, float kropka) {}

    /**
     * Clamps length to 1..12, thickness to 1..5 and gap to 0..10, then scales by s. Example:
     * dlugosc 4, grubosc 2, przerwa 3, s 2 gives kreska = max(1.2, 2*2*0.75) = 3 and promien =
     * (3+4+0.5)*2 = 15; KROPKA_HD would give (1.5+0.25)*2 = 3.5. The centre dot is max(1.2, 2.7) =
     * 2.7, or 0 for KROPKA_HD, which is already a dot.
     */
    static Wymiary wymiary(String typ, int dlugosc, int grubosc, int przerwa, int s, boolean kropka) {
        float d = Math.max(1, Math.min(12, dlugosc));
        float t = Math.max(1, Math.min(5, grubosc));
        float p = Math.max(0, Math.min(10, przerwa));
        float kreska = Math.max(1.2f, t * s * 0.75f);
        float promien = switch (typ) {
            case "KROPKA_HD" -> (t * 0.75f + 0.25f) * s;
            default -> (p + d + 0.5f) * s; // GWIAZDA, LILIA, OKRAG_HD
        };
        return new Wymiary(promien, kreska,
                kropka && !"KROPKA_HD".equals(typ) ? Math.max(1.2f, kreska * 0.9f) : 0f);
    }

    /** Pokrycie kształtu w punkcie (0..1). */
    private static float wKsztalcie(String typ, Wymiary w, float x, float y) {
        // Non-lily shapes are binary at a point (inside when the distance is ≤ 0); antialiasing
        // comes only from averaging samples.
        if (!"LILIA".equals(typ)) {
            return odl(typ, w, x, y) <= 0 ? 1f : 0f;
        }
        // The centre dot is unioned in before the lily mask is sampled.
        if (w.kropka() > 0f && Math.hypot(x, y) <= w.kropka()) return 1f;
        return lilia(x, y, w.promien());
    }

    /** Znakowana odległość od krawędzi kształtu (ujemna = wewnątrz), z kropką w środku. */
    private static float odl(String typ, Wymiary w, float x, float y) {
        // GWIAZDA and OKRAG_HD are strokes of width kreska centred on a path of radius promien -
        // kreska/2, so the outer edge stays at promien; the minimum with r - kropka unions in the
        // centre dot.
        float r = (float) Math.hypot(x, y);
        float d = switch (typ) {
            case "GWIAZDA" -> {
                float pol = w.kreska() / 2f;
                yield gwiazda(x, y, w.promien() - pol) - pol;
            }
            case "OKRAG_HD" -> {
                float pol = w.kreska() / 2f;
                yield Math.abs(r - (w.promien() - pol)) - pol;
            }
            default -> r - w.promien();
        };
        return w.kropka() > 0f ? Math.min(d, r - w.kropka()) : d;
    }

    /** Odległość do gwiazdy 6-ramiennej: dwa trójkąty krzyżujące się pod 60°. */
    private static float gwiazda(float x, float y, float rr) {
        // Two triangles with first vertices at -π/2 and +π/2 on a circle of radius rr; the result
        // is the minimum unsigned distance to their six edges, so only the outline is measured,
        // never the interior.
        float min = Float.MAX_VALUE;
        for (int t = 0; t < 2; t++) {
            double obrot = t == 0 ? -Math.PI / 2 : Math.PI / 2;
            for (int i = 0; i < 3; i++) {
                double k0 = obrot + i * Math.PI * 2 / 3;
                double k1 = obrot + (i + 1) * Math.PI * 2 / 3;
                min = Math.min(min, doOdcinka(x, y,
                        (float) (Math.cos(k0) * rr), (float) (Math.sin(k0) * rr),
                        (float) (Math.cos(k1) * rr), (float) (Math.sin(k1) * rr)));
            }
        }
        return min;
    }

    private static float doOdcinka(float px, float py, float ax, float ay, float bx, float by) {
        float dx = bx - ax;
        float dy = by - ay;
        // Projects the point onto the segment and clamps the parameter to [0, 1] so the nearest
        // point stays between the endpoints.
        float dl = dx * dx + dy * dy;
        float t = dl == 0f ? 0f : Math.max(0f, Math.min(1f, ((px - ax) * dx + (py - ay) * dy) / dl));
        return (float) Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }

    // ════════════════════════════════════════════════════════════ lilia

    /** Dwuliniowe pokrycie maski lilii dla punktu (x, y) — maska rozpięta na 2R. */
    private static float lilia(float x, float y, float R) {
        float[] m = maskaLilii();
        if (m == null) return 0f;
        // Maps [-R, R] onto the mask's pixel range, shifting by 0.5 so pixel centres sit on
        // integers. Example: liliaBok 64 and x = 0 give u = 31.5, half way between pixels 31 and
        // 32; points outside read 0 via probka.
        float u = (x / (2f * R) + 0.5f) * liliaBok - 0.5f;
        float v = (y / (2f * R) + 0.5f) * liliaBok - 0.5f;
        int x0 = (int) Math.floor(u);
        int y0 = (int) Math.floor(v);
        float fx = u - x0;
        float fy = v - y0;
        return mieszaj(probka(m, x0, y0), probka(m, x0 + 1, y0),
                probka(m, x0, y0 + 1), probka(m, x0 + 1, y0 + 1), fx, fy);
    }

    private static float probka(float[] m, int x, int y) {
        return (x < 0 || y < 0 || x >= liliaBok || y >= liliaBok) ? 0f : m[y * liliaBok + x];
    }

    private static float mieszaj(float a, float b, float c, float d, float fx, float fy) {
        // Bilinear blend: first along x in both rows, then between the rows along y.
        return (a * (1 - fx) + b * fx) * (1 - fy) + (c * (1 - fx) + d * fx) * fy;
    }

    /** Alfa maski lilii z zasobu (wczytana raz). */
    private static float[] maskaLilii() {
        // Once a load succeeds the mask is reused; a missing resource or a failed read leaves
        // lilia null, so the shape has zero coverage and the next call tries again.
        if (lilia != null) return lilia;
        try {
            Optional<Resource> zasob =
                    Minecraft.getInstance().getResourceManager().getResource(MASKA_LILII);
            if (zasob.isEmpty()) return null;
            try (InputStream in = zasob.get().open();
                    NativeImage img = NativeImage.read(in)) {
                liliaBok = img.getWidth();
                float[] m = new float[liliaBok * liliaBok];
                for (int y = 0; y < liliaBok; y++) {
                    for (int x = 0; x < liliaBok; x++) {
                        // Kształt jest w kanale alfa, nie w RGB.
                        m[y * liliaBok + x] = (img.getPixel(x, y) >>> 24) / 255f;
                    }
                }
                lilia = m;
            }
        } catch (Exception e) {
            TalmelixClient.LOG.warn("Nie wczytano maski lilii: {}", e.toString());
        }
        return lilia;
    }

    // ════════════════════════════════════ maska trafień

    /**
     * Maska trafień kształtu w skali 1: piksel należy do maski, gdy pokrycie
     * kształtu wynosi co najmniej 0.45.
     */
    public static boolean[][] maska(String typ, int dlugosc, int grubosc, int przerwa, boolean kropka) {
        Wymiary w = wymiary(typ, dlugosc, grubosc, przerwa, 1, kropka);
        // Half-width r is the rounded-up radius plus one pixel; the centre lands at index r and
        // rows are indexed [y][x]. Example: promien 7.5 gives r = 9 and a 19×19 array.
        int r = (int) Math.ceil(w.promien()) + 1;
        int n = 2 * r + 1;
        boolean[][] m = new boolean[n][n];
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                m[y][x] = pokrycie(typ, w, x - r, y - r) >= 0.45f;
            }
        }
        return m;
    }

    private static float pokrycie(String typ, Wymiary w, float cx, float cy) {
        float suma = 0f;
        for (int sy = 0; sy < PROBKI; sy++) {
            for (int sx = 0; sx < PROBKI; sx++) {
                // Sample offsets are -0.375, -0.125, 0.125 and 0.375 around the pixel centre on
                // each axis.
                suma += wKsztalcie(typ, w, cx + (sx + 0.5f) / PROBKI - 0.5f,
                        cy + (sy + 0.5f) / PROBKI - 0.5f);
            }
        }
        return suma / (PROBKI * PROBKI);
    }

    // ═══════════════════════════════════════════════ tekstury + komponowanie

    /** Tekstury celownika w danym stylu (zbudowane i zapisane raz). */
    static Tekstury tekstury(String typ, Wymiary w, int obrys, int poswiata, boolean odwrocony) {
        // The key includes the record string of Wymiary, so any change in a float metric produces
        // a new texture set.
        String klucz = typ + "/" + w + "/" + obrys + "/" + poswiata + "/" + odwrocony;
        Tekstury t = PAMIEC.get(klucz);
        if (t != null) return t;

        // Example: promien 15, kreska 3, obrys 1, poswiata 2 give margines 9, pol = ceil(18) + 9 =
        // 27 and bok = 55, an odd side with one centre pixel.
        int margines = obrys + poswiata * 3 + 2;
        int pol = (int) Math.ceil(w.promien() + Math.max(w.kreska(), 2f)) + margines;
        int bok = 2 * pol + 1;

        float[] wyp = new float[bok * bok];
        float[] dyl = new float[bok * bok];
        boolean zMaski = "LILIA".equals(typ);
        // At least 1 so the dilated mask dyl always extends past the fill; the glow is built from
        // dyl even when no outline is drawn.
        int ro = Math.max(obrys, 1);

        for (int y = 0; y < bok; y++) {
            for (int x = 0; x < bok; x++) {
                float cx = x - pol;
                float cy = y - pol;
                float sw = 0f;
                float sd = 0f;
                int i = y * bok + x;
                if (!zMaski) {
                    // Szybka ścieżka: daleko od krawędzi — pełne/puste.
                    float dc = odl(typ, w, cx, cy);
                    // Samples lie at most about 0.53 px from the centre and these distances change
                    // no faster than position. A pixel farther than ro + 0.75 is therefore empty
                    // in both buffers, and one deeper than 0.75 inside is full.
                    if (dc > ro + 0.75f) continue;
                    if (dc < -0.75f) {
                        wyp[i] = 1f;
                        dyl[i] = 1f;
                        continue;
                    }
                }
                for (int sy = 0; sy < PROBKI; sy++) {
                    for (int sx = 0; sx < PROBKI; sx++) {
                        float px = cx + (sx + 0.5f) / PROBKI - 0.5f;
                        float py = cy + (sy + 0.5f) / PROBKI - 0.5f;
                        if (!zMaski) {
                            float d = odl(typ, w, px, py);
                            if (d <= 0) sw += 1f;
                            if (d <= ro) sd += 1f;
                        } else {
                            float d = wKsztalcie(typ, w, px, py);
                            sw += d;
                            // The lily dilation takes the highest coverage over KIERUNKI points on
                            // a circle of radius ro; the loop stops once a sample reaches full
                            // coverage.
                            for (int k = 0; k < KIERUNKI && d < 1f; k++) {
                                double kat = 2 * Math.PI * k / KIERUNKI;
                                float p2 = wKsztalcie(typ, w, px + (float) Math.cos(kat) * ro,
                                        py + (float) Math.sin(kat) * ro);
                                d = Math.max(d, p2);
                            }
                            sd += d;
                        }
                    }
                }
                wyp[i] = sw / (PROBKI * PROBKI);
                dyl[i] = sd / (PROBKI * PROBKI);
            }
        }

        String nr = Integer.toString(licznik++);
        // With odwrocony the fill is premultiplied (RGB equal to alpha), matching its use through
        // the CROSSHAIR pipeline in narysuj.
        Identifier idW = rejestruj("w" + nr, bok, indeks -> wyp[indeks], odwrocony);
        // The outline is the dilated shape minus the fill, clamped at 0, so it covers only the
        // band around the shape.
        Identifier idO = obrys > 0
                ? rejestruj("o" + nr, bok,
                        indeks -> Math.max(0f, dyl[indeks] - wyp[indeks]), false)
                : null;
        Identifier idP = null;
        if (poswiata > 0) {
            // Poświata = rozmyta obwiednia poza kształtem, lekko wzmocniona.
            float[] roz = rozmyj(rozmyj(dyl, bok, poswiata * 2), bok, poswiata * 2);
            // The blurred dilation is boosted by 1.6 and capped at 1, then multiplied by 1 - dyl,
            // so the glow fades to zero where the dilated shape fully covers.
            idP = rejestruj("p" + nr, bok, indeks -> Math.min(1f, roz[indeks] * 1.6f) * (1f - dyl[indeks]), false);
        }
        t = new Tekstury(idW, idO, idP, bok);
        PAMIEC.put(klucz, t);
        return t;
    }

    /** Dwuprzebiegowy rozmyt pudełkowy (separacyjny). */
    private static float[] rozmyj(float[] a, int bok, int r) {
        // A horizontal pass writes tmp and a vertical pass writes wynik. Out-of-range neighbours
        // add nothing while the divisor stays 2r + 1, so values fall off near the edges; r = 0
        // returns a copy.
        float[] tmp = new float[a.length];
        float[] wynik = new float[a.length];
        for (int y = 0; y < bok; y++) {
            for (int x = 0; x < bok; x++) {
                float s = 0f;
                for (int k = -r; k <= r; k++) {
                    int xx = x + k;
                    if (xx >= 0 && xx < bok) s += a[y * bok + xx];
                }
                tmp[y * bok + x] = s / (2 * r + 1);
            }
        }
        for (int y = 0; y < bok; y++) {
            for (int x = 0; x < bok; x++) {
                float s = 0f;
                for (int k = -r; k <= r; k++) {
                    int yy = y + k;
                    if (yy >= 0 && yy < bok) s += tmp[yy * bok + x];
                }
                wynik[y * bok + x] = s / (2 * r + 1);
            }
        }
        return wynik;
    }

    private static Identifier rejestruj(String nazwa, int bok,
            IntToDoubleFunction alfa, boolean mnozona) {
        NativeImage img = new NativeImage(bok, bok, true);
        for (int y = 0; y < bok; y++) {
            for (int x = 0; x < bok; x++) {
                // Alpha is clamped to [0, 1] and rounded to 0..255; c repeats in all three colour
                // bytes, so the byte order of setPixelABGR does not matter for colour.
                int a = (int) Math.round(Math.max(0, Math.min(1, alfa.applyAsDouble(y * bok + x))) * 255);
                // Biały RGB (kolor nadaje tint przy rysowaniu); tekstura
                // mnożona ma RGB przemnożone przez alfę.
                int c = mnozona ? a : 255;
                img.setPixelABGR(x, y, (a << 24) | (c << 16) | (c << 8) | c);
            }
        }
        Identifier id = TalmelixClient.id("celownik/hd/" + nazwa);
        Minecraft.getInstance().getTextureManager()
                .register(id, new DynamicTexture(() -> "talmelix celownik " + nazwa, img));
        return id;
    }

    /**
     * The fill texture always exists; the outline and glow identifiers are null when obrys or
     * poswiata was 0.
     */
    private static void zwolnij(Tekstury t) {
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        tm.release(t.wypelnienie());
        if (t.obrys() != null) tm.release(t.obrys());
        if (t.poswiata() != null) tm.release(t.poswiata());
    }

    // ═════════════════════════════════════════════════════════════ rysowanie

    /**
     * Celownik HD w punkcie (cx, cy). Kolejność: poświata → obrys → wypełnienie.
     * Zwraca promień kształtu powiększony o obrys (px).
     */
    static int narysuj(GuiGraphicsExtractor g, String typ, Wymiary w, int obrys, int poswiata,
            int cx, int cy, Celownik.Wyglad wyg, int rgb) {
        Tekstury t = tekstury(typ, w, obrys, poswiata, wyg.odwrocony());
        // Because bok is odd, offsetting by bok/2 puts the centre pixel exactly on (cx, cy).
        int x = cx - t.bok() / 2;
        int y = cy - t.bok() / 2;
        int b = t.bok();
        // Opacity is clamped to 0.05..1, so a crosshair never becomes fully invisible.
        float kr = Math.max(0.05f, Math.min(1f, wyg.krycie()));

        if (t.poswiata() != null) {
            // The glow uses 55% of the opacity, and in inverted mode it is tinted white instead of
            // rgb.
            g.blit(RenderPipelines.GUI_TEXTURED, t.poswiata(), x, y, 0f, 0f, b, b, b, b,
                    Math.round(kr * 0.55f * 255f) << 24 | (wyg.odwrocony() ? 0xFFFFFF : rgb & 0xFFFFFF));
        }
        if (t.obrys() != null) {
            // The outline takes its own colour from wyg.obrys() at full opacity kr.
            g.blit(RenderPipelines.GUI_TEXTURED, t.obrys(), x, y, 0f, 0f, b, b, b, b,
                    Math.round(kr * 255f) << 24 | (wyg.obrys() & 0xFFFFFF));
        }
        if (wyg.odwrocony()) {
            // Odwrócone: wypełnienie przez potok CROSSHAIR, bez tintu.
            g.blit(RenderPipelines.CROSSHAIR, t.wypelnienie(), x, y, 0f, 0f, b, b, b, b);
        } else {
            g.blit(RenderPipelines.GUI_TEXTURED, t.wypelnienie(), x, y, 0f, 0f, b, b, b, b,
                    Math.round(kr * 255f) << 24 | (rgb & 0xFFFFFF));
        }
        // Reports the shape's reach: the rounded radius plus the outline width, ignoring the glow.
        return Math.round(w.promien()) + obrys;
    }
}
