/*
 * The crosshair drawn in place of the game's while module CELOWNIK is on. A shape is a boolean
 * mask (maska: the pixel shapes of KSZTALTY, the user's 15×15 grid, or an HD shape through Hd)
 * that ksztalt rasterises at an integer scale into three layers of rectangles: glow (blurred
 * dilation), outline and fill. narysuj fills those layers in that order, every part shifted
 * outward by the spread. tick samples movement, attacks, hits, the aimed-at player and the
 * distance; rysuj draws in window pixels with the colour, spread, recoil, hit marker, attack
 * indicator and distance the config asks for. kod and wczytajKod turn the cel* settings into a
 * one-line text code and back.
 */
package pl.talmelix.celownik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.zabojstwa.Killfeed;

/**
 * Celownik Temerii: kształty pikselowe i HD, warstwy poświaty, obrysu i wypełnienia,
 * kolory przy celowaniu w gracza, rozrzut w ruchu, odrzut, znacznik trafienia.
 */
public final class Celownik {

    /** Kształty pikselowe (kafelki w menu); WLASNY to siatka 15x15 z edytora. */
    public static final String[] KSZTALTY = {"KRZYZ", "KROPKA", "OKRAG", "T", "WLASNY"};

    /** Próbki kolorów w menu (RGB); -1 w GRACZ i SWOI = wyłączone. */
    public static final int[] KOLORY = {0xFFFFFF, 0xF2C94C, 0x5CFF6E, 0x4FD8FF, 0xFF4A4A, 0xFF6BD5};
    public static final int[] KOLORY_OBRYSU = {0x000000, 0x3A3F4B, 0xFFFFFF, 0xF2C94C};
    public static final int[] KOLORY_GRACZ = {-1, 0xFF4A4A, 0xFF9A2E, 0xFF6BD5, 0xF2C94C};
    public static final int[] KOLORY_SWOI = {-1, 0x5CFF6E, 0x4FD8FF, 0xB48CFF, 0xFFFFFF};

    /** Wartości pól tekstowych w kolejności, w jakiej trafiają do kodu. */
    private static final String[] ZASIEGI = {"CIOS", "DALEKO"};
    private static final String[] WSKAZNIKI = {"GRA", "PIERSCIEN", "BRAK"};
    private static final String[] CELOWANIA = {"ZOSTAW", "KROPKA", "UKRYJ"};

    private static final String PREFIKS = "CEL1:";

    /** Zasięg promienia przy DALEKO i przy mierzeniu odległości (bloki). */
    private static final double DALEKO = 128;
    private static final long TRAFIENIE_MS = 260, ODRZUT_MS = 220;

    private static final Identifier WSKAZNIK_TLO =
            Identifier.withDefaultNamespace("hud/crosshair_attack_indicator_background");
    private static final Identifier WSKAZNIK_PASEK =
            Identifier.withDefaultNamespace("hud/crosshair_attack_indicator_progress");

    /** Wygląd: kolor, tryby, kolor obrysu, krycie 0..1 i czy rysować poświatę. */
    public record Wyglad(int rgb, boolean odwrocony, boolean tecza, int obrys, float krycie, boolean poswiata) {}

    /**
     * Maska zrasteryzowana w skali: prostokąty (x0, y0, x1, y1, alfa) względem środka,
     * osobno poświata, obrys i wypełnienie; (kx, ky) to kierunek rozrzutu części.
     */
    public static final class Ksztalt {
        final int[] poswiata, obrys, wypelnienie;
        final int kx, ky;
        /** Najdalszy piksel obrysu lub wypełnienia od środka (px). */
        final int zasieg;

        Ksztalt(int[] poswiata, int[] obrys, int[] wypelnienie, int kx, int ky, int zasieg) {
            this.poswiata = poswiata;
            this.obrys = obrys;
            this.wypelnienie = wypelnienie;
            this.kx = kx;
            this.ky = ky;
            this.zasieg = zasieg;
        }
    }

    /** Zrasteryzowane kształty (LRU), bo poświata liczy się długo. */
    private static final Map<String, Ksztalt> PAMIEC = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Ksztalt> e) {
            return size() > 48;
        }
    };

    // stan z ticku
    private static float ruch;
    private static boolean atakBylo, celowalBylo, celuje;
    private static int ostatniCios = Integer.MIN_VALUE;
    private static long trafienieOd, odrzutOd;
    private static boolean naGraczu, naSwoim;
    /** Odległość do celu pod celownikiem, -1 gdy nic w zasięgu. */
    private static double odleglosc = -1;

    private Celownik() {}

    // ═════════════════════════════════════════════════════════════ kolory

    /** HSV (0..1, odcień zawija się) na 0xRRGGBB. */
    public static int hsv(float h, float s, float v) {
        h = (float) (h - Math.floor(h)) * 6f;
        int i = (int) h % 6;
        float f = h - (float) Math.floor(h);
        float p = v * (1 - s), q = v * (1 - f * s), t = v * (1 - (1 - f) * s);
        float r, g, b;
        switch (i) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        return Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
    }

    public static Wyglad wyglad(Konfig k) {
        return new Wyglad(k.celKolor, k.celOdwrocony, k.celTecza, k.celKolorObrysu, k.celKrycie / 100f, k.celPoswiata);
    }

    /** Kolor wypełnienia teraz: tęcza obiega odcienie co 3 s. */
    private static int kolor(Wyglad w) {
        return w.tecza() ? hsv(System.currentTimeMillis() % 3000 / 3000f, 0.75f, 1f) : w.rgb() & 0xFFFFFF;
    }

    public static int szerPoswiaty(Konfig k, int skala) {
        return k.celPoswiata ? Math.max(1, skala / 2) : 0;
    }

    // ═════════════════════════════════════════════════════════════ maski

    public static boolean[][] maska(Konfig k) {
        return maska(k.celKsztalt, k.celDlugosc, k.celGrubosc, k.celPrzerwa, k.celKropka, k.celWlasny);
    }

    /**
     * Kwadratowa maska [y][x] o nieparzystym boku, środek w środkowej komórce. Nazwy HD idą do
     * Hd.maska; WLASNY bez pełnej siatki i nieznane nazwy dają KRZYZ.
     */
    public static boolean[][] maska(String ksztalt, int dlugosc, int grubosc, int przerwa, boolean kropka, String wlasny) {
        if (Hd.jest(ksztalt)) return Hd.maska(ksztalt, dlugosc, grubosc, przerwa, kropka);
        int d = Math.max(1, Math.min(12, dlugosc));
        int t = Math.max(1, Math.min(5, grubosc));
        int p = Math.max(0, Math.min(10, przerwa));
        String typ = ksztalt == null ? "KRZYZ" : ksztalt;
        if (typ.equals("WLASNY")) {
            if (wlasny != null && wlasny.length() == 225) return wlasna(wlasny);
            typ = "KRZYZ";
        }
        if (typ.equals("KROPKA")) {
            // Koło o promieniu t - 0.5: 1 px, 3x3, potem coraz okrąglejsze.
            int r = t - 1;
            boolean[][] m = new boolean[2 * r + 1][2 * r + 1];
            for (int y = -r; y <= r; y++)
                for (int x = -r; x <= r; x++)
                    m[y + r][x + r] = x * x + y * y <= (t - 0.5f) * (t - 0.5f);
            return m;
        }
        int r = p + d;
        int n = 2 * r + 1;
        boolean[][] m = new boolean[n][n];
        // Pas grubości t: przy parzystym t o piksel w lewo/w górę (siatka ma jeden środek).
        int od = -(t / 2), doo = od + t - 1;
        if (typ.equals("OKRAG")) {
            for (int y = -r; y <= r; y++)
                for (int x = -r; x <= r; x++) {
                    double o = Math.hypot(x, y);
                    m[y + r][x + r] = o < r + 0.5 && o > r + 0.5 - t;
                }
        } else { // KRZYZ i T (bez górnego ramienia)
            boolean gora = !typ.equals("T");
            for (int a = p + 1; a <= r; a++) {
                for (int b = od; b <= doo; b++) {
                    m[r + b][r + a] = true;
                    m[r + b][r - a] = true;
                    m[r + a][r + b] = true;
                    if (gora) m[r - a][r + b] = true;
                }
            }
            // Bez przerwy ramiona schodzą się w środku.
            if (p == 0) kropka = true;
        }
        if (kropka) {
            for (int y = od; y <= doo; y++)
                for (int x = od; x <= doo; x++) m[r + y][r + x] = true;
        }
        return m;
    }

    /** Dowolna maska wyśrodkowana albo przycięta do 15x15. */
    public static boolean[][] doSiatki(boolean[][] m) {
        boolean[][] s = new boolean[15][15];
        int n = m.length;
        int o = (n - 15) / 2; // obie strony nieparzyste, więc bez reszty
        for (int y = 0; y < 15; y++)
            for (int x = 0; x < 15; x++) {
                int my = y + o, mx = x + o;
                if (my >= 0 && mx >= 0 && my < n && mx < m[my].length) s[y][x] = m[my][mx];
            }
        return s;
    }

    /** 225 znaków ('1' = zamalowane) na siatkę [y][x]; zły napis daje pustą siatkę. */
    public static boolean[][] wlasna(String s) {
        boolean[][] m = new boolean[15][15];
        if (s == null || s.length() != 225) return m;
        for (int i = 0; i < 225; i++) m[i / 15][i % 15] = s.charAt(i) == '1';
        return m;
    }

    /** Odwrotność {@link #wlasna}. */
    public static String zapisz(boolean[][] m) {
        StringBuilder b = new StringBuilder(225);
        for (int y = 0; y < 15; y++)
            for (int x = 0; x < 15; x++) b.append(m[y][x] ? '1' : '0');
        return b.toString();
    }

    // ═════════════════════════════════════════════════════════════ rasteryzacja

    public static Ksztalt ksztalt(boolean[][] m, int skala, int obrys) {
        return ksztalt(m, skala, obrys, 0);
    }

    public static Ksztalt ksztalt(boolean[][] m, int skala, int obrys, int poswiata) {
        return ksztalt(m, skala, obrys, poswiata, 0, 0);
    }

    private static Ksztalt ksztalt(boolean[][] m, int skala, int obrys, int poswiata, int kx, int ky) {
        int n = m.length;
        int s = Math.max(1, skala), o = Math.max(0, obrys), pw = Math.max(0, poswiata);
        StringBuilder klucz = new StringBuilder(n * n + 24);
        for (boolean[] w : m) for (boolean b : w) klucz.append(b ? '1' : '0');
        klucz.append('/').append(n).append('/').append(s).append('/').append(o).append('/').append(pw)
                .append('/').append(kx).append('/').append(ky);
        Ksztalt gotowy = PAMIEC.get(klucz.toString());
        if (gotowy != null) return gotowy;

        // Margines mieści obrys i rozmycie poświaty (dwa rozmycia o promieniu 2*pw).
        int mar = o + 4 * pw + 2;
        int bok = n * s + 2 * mar;
        // Piksel środkowy siatki: środek komórki n/2.
        int srodek = mar + (n / 2) * s + s / 2;
        boolean[] wyp = new boolean[bok * bok];
        int zasieg = 0;
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                if (!m[y][x]) continue;
                for (int py = 0; py < s; py++)
                    for (int px = 0; px < s; px++) {
                        int gx = mar + x * s + px, gy = mar + y * s + py;
                        wyp[gy * bok + gx] = true;
                        zasieg = Math.max(zasieg, Math.max(Math.abs(gx - srodek), Math.abs(gy - srodek)));
                    }
            }
        // Poszerzenie (kwadratowe, jak piksele) o obrys, co najmniej o 1 — z niego rośnie poświata.
        boolean[] dyl = poszerz(wyp, bok, Math.max(o, 1));

        int[] a = new int[bok * bok];
        for (int i = 0; i < a.length; i++) a[i] = wyp[i] ? 255 : 0;
        int[] rWyp = prostokaty(a, bok, srodek);
        int[] rObr = new int[0];
        if (o > 0) {
            for (int i = 0; i < a.length; i++) a[i] = dyl[i] && !wyp[i] ? 255 : 0;
            rObr = prostokaty(a, bok, srodek);
        }
        int[] rPos = new int[0];
        if (pw > 0) {
            float[] f = new float[bok * bok];
            for (int i = 0; i < f.length; i++) f[i] = dyl[i] ? 1f : 0f;
            float[] roz = rozmyj(rozmyj(f, bok, pw * 2), bok, pw * 2);
            // Jak w Hd: wzmocnione 1.6, tylko poza poszerzonym kształtem; 16 poziomów alfy, żeby
            // sąsiednie piksele łączyły się w mniej prostokątów.
            for (int i = 0; i < a.length; i++) {
                float v = dyl[i] ? 0f : Math.min(1f, roz[i] * 1.6f);
                a[i] = Math.round(v * 15) * 17;
            }
            rPos = prostokaty(a, bok, srodek);
        }
        Ksztalt k = new Ksztalt(rPos, rObr, rWyp, kx, ky, zasieg + o);
        PAMIEC.put(klucz.toString(), k);
        return k;
    }

    private static boolean[] poszerz(boolean[] a, int bok, int r) {
        boolean[] tmp = new boolean[a.length], wynik = new boolean[a.length];
        for (int y = 0; y < bok; y++)
            for (int x = 0; x < bok; x++) {
                boolean b = false;
                for (int k = Math.max(0, x - r); k <= Math.min(bok - 1, x + r) && !b; k++) b = a[y * bok + k];
                tmp[y * bok + x] = b;
            }
        for (int y = 0; y < bok; y++)
            for (int x = 0; x < bok; x++) {
                boolean b = false;
                for (int k = Math.max(0, y - r); k <= Math.min(bok - 1, y + r) && !b; k++) b = tmp[k * bok + x];
                wynik[y * bok + x] = b;
            }
        return wynik;
    }

    /** Rozmycie pudełkowe, poziomo potem pionowo (jak Hd.rozmyj). */
    private static float[] rozmyj(float[] a, int bok, int r) {
        float[] tmp = new float[a.length], wynik = new float[a.length];
        for (int y = 0; y < bok; y++)
            for (int x = 0; x < bok; x++) {
                float s = 0f;
                for (int k = Math.max(0, x - r); k <= Math.min(bok - 1, x + r); k++) s += a[y * bok + k];
                tmp[y * bok + x] = s / (2 * r + 1);
            }
        for (int y = 0; y < bok; y++)
            for (int x = 0; x < bok; x++) {
                float s = 0f;
                for (int k = Math.max(0, y - r); k <= Math.min(bok - 1, y + r); k++) s += tmp[k * bok + x];
                wynik[y * bok + x] = s / (2 * r + 1);
            }
        return wynik;
    }

    /**
     * Piksele o tej samej alfie łączone w odcinki wierszy, a odcinki równe w kolejnych wierszach
     * w prostokąty; wynik to piątki (x0, y0, x1, y1, alfa) względem środka.
     */
    private static int[] prostokaty(int[] a, int bok, int srodek) {
        List<int[]> gotowe = new ArrayList<>();
        Map<Long, int[]> otwarte = new HashMap<>();
        for (int y = 0; y <= bok; y++) {
            Map<Long, int[]> nowe = new HashMap<>();
            for (int x = 0; y < bok && x < bok; ) {
                int v = a[y * bok + x];
                int x1 = x + 1;
                while (x1 < bok && a[y * bok + x1] == v) x1++;
                if (v > 0) {
                    long klucz = ((long) x << 40) | ((long) x1 << 16) | v;
                    int[] p = otwarte.remove(klucz);
                    if (p == null) p = new int[]{x, y, x1, y, v};
                    p[3] = y + 1;
                    nowe.put(klucz, p);
                }
                x = x1;
            }
            gotowe.addAll(otwarte.values());
            otwarte = nowe;
        }
        int[] w = new int[gotowe.size() * 5];
        int i = 0;
        for (int[] p : gotowe) {
            w[i++] = p[0] - srodek;
            w[i++] = p[1] - srodek;
            w[i++] = p[2] - srodek;
            w[i++] = p[3] - srodek;
            w[i++] = p[4];
        }
        return w;
    }

    /**
     * Dzieli maskę na środek (kwadrat 2h+1) i cztery ramiona, które rozrzut odsuwa na zewnątrz.
     */
    private static Ksztalt[] czesci(boolean[][] m, int h, int s, int obrys, int poswiata) {
        int n = m.length, c = n / 2;
        boolean[][][] cz = new boolean[5][n][n];
        int[][] kier = {{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                if (!m[y][x]) continue;
                int dx = x - c, dy = y - c;
                int i;
                if (Math.abs(dx) <= h && Math.abs(dy) <= h) i = 0;
                else if (Math.abs(dx) >= Math.abs(dy)) i = dx < 0 ? 1 : 2;
                else i = dy < 0 ? 3 : 4;
                cz[i][y][x] = true;
            }
        List<Ksztalt> l = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            boolean puste = true;
            for (boolean[] w : cz[i]) for (boolean b : w) puste &= !b;
            if (!puste) l.add(ksztalt(cz[i], s, obrys, poswiata, kier[i][0], kier[i][1]));
        }
        return l.toArray(new Ksztalt[0]);
    }

    // ═════════════════════════════════════════════════════════════ rysowanie

    /** Jedna część w stałym kolorze (kafelki menu); odwrocony rysuje przez potok CROSSHAIR. */
    public static void narysuj(GuiGraphicsExtractor g, Ksztalt k, int cx, int cy, int rgb, boolean odwrocony, float alfa) {
        narysuj(g, new Ksztalt[]{k}, cx, cy, 0, new Wyglad(rgb, odwrocony, false, 0, alfa, false));
    }

    /**
     * Części w (cx, cy), każda odsunięta o rozrzut w swoim kierunku. Kolejność warstw:
     * poświata (55% krycia) → obrys → wypełnienie, tak że obrys nigdy nie zakryje wypełnienia.
     */
    public static void narysuj(GuiGraphicsExtractor g, Ksztalt[] czesci, int cx, int cy, int rozrzut, Wyglad w) {
        float kr = Math.max(0.05f, Math.min(1f, w.krycie()));
        int rgb = kolor(w);
        if (w.poswiata()) {
            int kolor = w.odwrocony() ? 0xFFFFFF : rgb;
            for (Ksztalt k : czesci)
                warstwa(g, k.poswiata, cx + k.kx * rozrzut, cy + k.ky * rozrzut, kr * 0.55f, kolor, false);
        }
        for (Ksztalt k : czesci)
            warstwa(g, k.obrys, cx + k.kx * rozrzut, cy + k.ky * rozrzut, kr, w.obrys() & 0xFFFFFF, false);
        for (Ksztalt k : czesci)
            warstwa(g, k.wypelnienie, cx + k.kx * rozrzut, cy + k.ky * rozrzut, kr, rgb, w.odwrocony());
    }

    private static void warstwa(GuiGraphicsExtractor g, int[] r, int x, int y, float kr, int rgb, boolean odwrocony) {
        for (int i = 0; i < r.length; i += 5) {
            if (odwrocony) {
                // Odwrócone jak w grze: biel przez potok CROSSHAIR odwraca tło.
                g.fill(RenderPipelines.CROSSHAIR, x + r[i], y + r[i + 1], x + r[i + 2], y + r[i + 3], 0xFFFFFFFF);
                continue;
            }
            int a = Math.round(r[i + 4] * kr);
            if (a > 0) g.fill(x + r[i], y + r[i + 1], x + r[i + 2], y + r[i + 3], a << 24 | rgb);
        }
    }

    /** Pełny podgląd ustawionego celownika (także HD), bez rozrzutu i stanu z gry. */
    public static void podglad(GuiGraphicsExtractor g, Konfig k, int cx, int cy, int skala, int obrys, int poswiata, Wyglad w) {
        if (Hd.jest(k.celKsztalt)) {
            Hd.narysuj(g, k.celKsztalt, Hd.wymiary(k.celKsztalt, k.celDlugosc, k.celGrubosc, k.celPrzerwa, skala, k.celKropka),
                    obrys, poswiata, cx, cy, w, kolor(w));
            return;
        }
        narysuj(g, new Ksztalt[]{ksztalt(maska(k), skala, obrys, poswiata)}, cx, cy, 0, w);
    }

    /** Ikona szablonu HD o promieniu ok. {@code rozmiar} (kafelki w menu). */
    public static void kafelekHd(GuiGraphicsExtractor g, String nazwa, int cx, int cy, float rozmiar, int rgb, float alfa) {
        Hd.Wymiary w1 = Hd.wymiary(nazwa, 4, "KROPKA_HD".equals(nazwa) ? 2 : 1, 2, 1, false);
        // W skali 1 promień okręgu i gwiazdy to 6.5, więc f sprowadza go do rozmiaru.
        float f = rozmiar / 6.5f;
        Hd.Wymiary w = new Hd.Wymiary(w1.promien() * f, Math.max(1.2f, w1.kreska() * f), 0f);
        Hd.narysuj(g, nazwa, w, 0, 0, cx, cy, new Wyglad(rgb, false, false, 0, alfa, false), rgb);
    }

    /** Element HUD zamiast celownika gry. */
    public static void rysuj(GuiGraphicsExtractor g, DeltaTracker d) {
        Minecraft mc = Minecraft.getInstance();
        Konfig k = TalmelixClient.konfig;
        LocalPlayer p = mc.player;
        if (p == null || k == null) return;
        // Jak w grze: bez celownika w trzeciej osobie (chyba że włączono) i u widza.
        if (!mc.options.getCameraType().isFirstPerson() && !k.celTrzeciaOsoba) return;
        if (p.isSpectator()) return;
        if (celuje && "UKRYJ".equals(k.celCelowanie)) return;
        boolean tylkoKropka = celuje && "KROPKA".equals(k.celCelowanie);

        long teraz = System.currentTimeMillis();
        float gsOkna = (float) mc.getWindow().getGuiScale();
        int gs = Math.max(1, Math.round(gsOkna));
        int s = k.celSkala > 0 ? k.celSkala : gs;
        int pw = szerPoswiaty(k, s);

        Wyglad w = wyglad(k);
        // Kolor celowania zastępuje kolor i tryby (odwrócony / tęcza).
        int zamiast = naSwoim ? k.celSwoi : naGraczu ? k.celNaGraczu : -1;
        if (zamiast >= 0) w = new Wyglad(zamiast, false, false, w.obrys(), w.krycie(), w.poswiata());

        float odrzut = k.celOdrzut ? Math.max(0f, 1f - (teraz - odrzutOd) / (float) ODRZUT_MS) : 0f;
        int rozrzut = Math.round(((k.celRuch ? ruch * 3f : 0f) + odrzut * odrzut * 4f) * s);

        // Rysujemy w pikselach okna: środek okna, skala GUI cofnięta.
        g.pose().pushMatrix();
        g.pose().scale(1f / gsOkna);
        int cx = mc.getWindow().getWidth() / 2, cy = mc.getWindow().getHeight() / 2;
        int zasieg;
        if (!tylkoKropka && Hd.jest(k.celKsztalt)) {
            zasieg = Hd.narysuj(g, k.celKsztalt,
                    Hd.wymiary(k.celKsztalt, k.celDlugosc, k.celGrubosc, k.celPrzerwa, s, k.celKropka),
                    k.celObrys, pw, cx, cy, w, kolor(w));
        } else {
            boolean[][] m = tylkoKropka
                    ? maska("KROPKA", 1, k.celGrubosc, 0, false, "")
                    : maska(k);
            Ksztalt[] cz = !tylkoKropka && (k.celRuch || k.celOdrzut) && !"KROPKA".equals(k.celKsztalt)
                    ? czesci(m, Math.max(1, k.celGrubosc) / 2, s, k.celObrys, pw)
                    : new Ksztalt[]{ksztalt(m, s, k.celObrys, pw)};
            narysuj(g, cz, cx, cy, rozrzut, w);
            zasieg = 0;
            for (Ksztalt c : cz) zasieg = Math.max(zasieg, c.zasieg + (c.kx != 0 || c.ky != 0 ? rozrzut : 0));
        }

        // Trafienie: cztery skośne kreski, gasnące.
        if (k.celTrafienie && teraz - trafienieOd < TRAFIENIE_MS) {
            int a = Math.round(255 * (1f - (teraz - trafienieOd) / (float) TRAFIENIE_MS));
            int t = Math.max(1, s / 2 + 1), r0 = zasieg + s + 1;
            for (int i = 0; i < 3 * s + 2; i++) {
                int o = r0 + i;
                for (int sx = -1; sx <= 1; sx += 2)
                    for (int sy = -1; sy <= 1; sy += 2)
                        g.fill(cx + sx * o - t / 2, cy + sy * o - t / 2, cx + sx * o - t / 2 + t, cy + sy * o - t / 2 + t,
                                a << 24 | 0xFFFFFF);
            }
        }

        float sila = p.getAttackStrengthScale(0f);
        if ("PIERSCIEN".equals(k.celWskaznik) && sila < 1f) {
            // Pierścień wokół kształtu napełnia się od góry zgodnie z ruchem wskazówek.
            int r = zasieg + 2 * s + 1, t = Math.max(1, s / 2);
            int kropek = Math.max(24, (int) Math.round(2 * Math.PI * r / Math.max(1, t)));
            for (int i = 0; i < kropek; i++) {
                double kat = -Math.PI / 2 + 2 * Math.PI * i / kropek;
                int x = cx + (int) Math.round(Math.cos(kat) * r) - t / 2;
                int y = cy + (int) Math.round(Math.sin(kat) * r) - t / 2;
                int kol = i < sila * kropek ? 0xE6000000 | kolor(w) : 0x50000000;
                g.fill(x, y, x + t, y + t, kol);
            }
        }
        g.pose().popMatrix();

        // Reszta w jednostkach GUI, jak w grze.
        int sx = g.guiWidth() / 2, sy = g.guiHeight() / 2;
        if ("GRA".equals(k.celWskaznik) && sila < 1f) {
            int x = sx - 8, y = sy - 7 + 16;
            g.blitSprite(RenderPipelines.GUI_TEXTURED, WSKAZNIK_TLO, x, y, 16, 4);
            int dl = (int) (sila * 17f);
            if (dl > 0) g.blitSprite(RenderPipelines.GUI_TEXTURED, WSKAZNIK_PASEK, x, y, Math.min(16, dl), 4);
        }
        if (k.celOdleglosc && odleglosc >= 0) {
            int o = Math.round(zasieg / gsOkna) + 4;
            int a = Math.round(255 * Math.max(0.05f, Math.min(1f, w.krycie())));
            g.text(mc.font, Component.literal(String.format(Locale.ROOT, "%.1f m", odleglosc)), sx + o, sy + o,
                    a << 24 | 0xFFFFFF, true);
        }
    }

    // ═════════════════════════════════════════════════════════════ tick

    /** Co tick: ruch, atak/strzał (odrzut), trafienie, gracz pod celownikiem i odległość. */
    public static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        Konfig k = TalmelixClient.konfig;
        if (p == null || k == null) {
            ruch = 0;
            atakBylo = celowalBylo = celuje = naGraczu = naSwoim = false;
            ostatniCios = Integer.MIN_VALUE;
            odleglosc = -1;
            return;
        }
        long teraz = System.currentTimeMillis();
        // Rozrzut: prędkość pozioma względem sprintu (~0.28 bloku/tick), w powietrzu więcej.
        Vec3 v = p.getDeltaMovement();
        float cel = Math.min(1f, (float) Math.hypot(v.x, v.z) / 0.28f + (p.onGround() ? 0f : 0.35f));
        ruch += (cel - ruch) * 0.35f;

        // Odrzut: nowe wciśnięcie ataku albo puszczenie łuku / kuszy / trójzęba.
        boolean atak = mc.options.keyAttack.isDown();
        celuje = p.isUsingItem() && celownicze(p.getUseItem());
        if ((atak && !atakBylo) || (celowalBylo && !celuje)) odrzutOd = teraz;
        atakBylo = atak;
        celowalBylo = celuje;

        // Trafienie: gra zapisuje czas ostatniego uderzonego moba przy każdym ciosie.
        int cios = p.getLastHurtMobTimestamp();
        if (p.getLastHurtMob() != null && cios != ostatniCios && ostatniCios != Integer.MIN_VALUE) trafienieOd = teraz;
        ostatniCios = cios;

        // Cel: CIOS to zasięg ręki (wybór gry), DALEKO i odległość to długi promień.
        boolean daleko = "DALEKO".equals(k.celZasieg);
        Player gracz = null;
        odleglosc = -1;
        if (daleko || k.celOdleglosc) {
            Vec3 oko = p.getEyePosition();
            Vec3 kierunek = p.getViewVector(1f);
            HitResult blok = p.pick(DALEKO, 1f, false);
            double doBloku = blok.getType() == HitResult.Type.BLOCK
                    ? blok.getLocation().distanceToSqr(oko) : DALEKO * DALEKO;
            AABB obszar = p.getBoundingBox().expandTowards(kierunek.scale(DALEKO)).inflate(1.0);
            EntityHitResult trafiony = ProjectileUtil.getEntityHitResult(p, oko, oko.add(kierunek.scale(DALEKO)), obszar,
                    e -> e != p && !e.isSpectator(), doBloku);
            if (trafiony != null) {
                odleglosc = trafiony.getLocation().distanceTo(oko);
                if (daleko && trafiony.getEntity() instanceof Player pl) gracz = pl;
            } else if (blok.getType() == HitResult.Type.BLOCK) {
                odleglosc = Math.sqrt(doBloku);
            }
        }
        if (!daleko) {
            Entity e = mc.crosshairPickEntity;
            if (e instanceof Player pl && e != p && !e.isSpectator()) gracz = pl;
        }
        naGraczu = gracz != null;
        naSwoim = gracz != null && Killfeed.swoj(mc, gracz.getGameProfile().name());
    }

    /** Przedmioty, którymi się celuje (łuk, kusza, trójząb, luneta). */
    private static boolean celownicze(ItemStack s) {
        return s.is(Items.BOW) || s.is(Items.CROSSBOW) || s.is(Items.TRIDENT) || s.is(Items.SPYGLASS);
    }

    // ═════════════════════════════════════════════════════════════ kod

    /**
     * Kod celownika, np. {@code CEL1:KRZYZ,4,1,2,0,1,100,FFFFFF,000000,-,-,110,000,}: kształt,
     * długość, grubość, przerwa, skala, obrys, krycie, kolory (hex; "-" = wyłączony), flagi
     * (hex), trzy cyfry (zasięg, wskaźnik, celowanie) i siatka 15x15 (57 cyfr hex) lub nic.
     */
    public static String kod(Konfig k) {
        int flagi = (k.celKropka ? 1 : 0) | (k.celOdwrocony ? 2 : 0) | (k.celTecza ? 4 : 0)
                | (k.celPoswiata ? 8 : 0) | (k.celTrafienie ? 16 : 0) | (k.celRuch ? 32 : 0)
                | (k.celOdrzut ? 64 : 0) | (k.celOdleglosc ? 128 : 0) | (k.celTrzeciaOsoba ? 256 : 0);
        return PREFIKS + String.join(",",
                k.celKsztalt == null ? "KRZYZ" : k.celKsztalt,
                String.valueOf(k.celDlugosc), String.valueOf(k.celGrubosc), String.valueOf(k.celPrzerwa),
                String.valueOf(k.celSkala), String.valueOf(k.celObrys), String.valueOf(k.celKrycie),
                hex(k.celKolor), hex(k.celKolorObrysu),
                k.celNaGraczu < 0 ? "-" : hex(k.celNaGraczu), k.celSwoi < 0 ? "-" : hex(k.celSwoi),
                Integer.toHexString(flagi).toUpperCase(Locale.ROOT),
                "" + indeks(ZASIEGI, k.celZasieg) + indeks(WSKAZNIKI, k.celWskaznik) + indeks(CELOWANIA, k.celCelowanie),
                siatkaHex(k.celWlasny));
    }

    /** Wczytuje kod do konfiguracji; zły kod zwraca false i niczego nie zmienia (zapis robi wołający). */
    public static boolean wczytajKod(Konfig k, String kod) {
        if (kod == null) return false;
        kod = kod.trim();
        if (!kod.startsWith(PREFIKS)) return false;
        String[] c = kod.substring(PREFIKS.length()).split(",", -1);
        if (c.length != 14) return false;
        try {
            String ks = c[0];
            boolean znany = Hd.jest(ks);
            for (String n : KSZTALTY) znany |= n.equals(ks);
            int dl = liczba(c[1], 1, 12), gr = liczba(c[2], 1, 5), prz = liczba(c[3], 0, 10);
            int skala = liczba(c[4], 0, 8), obrys = liczba(c[5], 0, 2), krycie = liczba(c[6], 10, 100);
            int kolor = kolorHex(c[7]), kolorObrysu = kolorHex(c[8]);
            int gracz = c[9].equals("-") ? -1 : kolorHex(c[9]);
            int swoi = c[10].equals("-") ? -1 : kolorHex(c[10]);
            int flagi = Integer.parseInt(c[11], 16);
            String tryby = c[12];
            if (!znany || flagi < 0 || flagi > 511 || tryby.length() != 3) return false;
            int z = tryby.charAt(0) - '0', w = tryby.charAt(1) - '0', ce = tryby.charAt(2) - '0';
            if (z < 0 || z >= ZASIEGI.length || w < 0 || w >= WSKAZNIKI.length || ce < 0 || ce >= CELOWANIA.length)
                return false;
            String siatka = hexSiatka(c[13]);
            if (siatka == null) return false;

            k.celKsztalt = ks;
            k.celDlugosc = dl;
            k.celGrubosc = gr;
            k.celPrzerwa = prz;
            k.celSkala = skala;
            k.celObrys = obrys;
            k.celKrycie = krycie;
            k.celKolor = kolor;
            k.celKolorObrysu = kolorObrysu;
            k.celNaGraczu = gracz;
            k.celSwoi = swoi;
            k.celKropka = (flagi & 1) != 0;
            k.celOdwrocony = (flagi & 2) != 0;
            k.celTecza = (flagi & 4) != 0;
            k.celPoswiata = (flagi & 8) != 0;
            k.celTrafienie = (flagi & 16) != 0;
            k.celRuch = (flagi & 32) != 0;
            k.celOdrzut = (flagi & 64) != 0;
            k.celOdleglosc = (flagi & 128) != 0;
            k.celTrzeciaOsoba = (flagi & 256) != 0;
            k.celZasieg = ZASIEGI[z];
            k.celWskaznik = WSKAZNIKI[w];
            k.celCelowanie = CELOWANIA[ce];
            k.celWlasny = siatka;
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String hex(int rgb) {
        return String.format(Locale.ROOT, "%06X", rgb & 0xFFFFFF);
    }

    private static int indeks(String[] t, String s) {
        for (int i = 0; i < t.length; i++) if (t[i].equals(s)) return i;
        return 0;
    }

    private static int liczba(String s, int min, int max) {
        int v = Integer.parseInt(s);
        if (v < min || v > max) throw new NumberFormatException(s);
        return v;
    }

    private static int kolorHex(String s) {
        if (s.length() != 6) throw new NumberFormatException(s);
        return Integer.parseInt(s, 16);
    }

    /** 225 znaków siatki po 4 bity na cyfrę hex (57 cyfr); bez pełnej siatki pusty napis. */
    private static String siatkaHex(String s) {
        if (s == null || s.length() != 225) return "";
        StringBuilder b = new StringBuilder(57);
        for (int i = 0; i < 228; i += 4) {
            int v = 0;
            for (int j = 0; j < 4; j++) v = v << 1 | (i + j < 225 && s.charAt(i + j) == '1' ? 1 : 0);
            b.append(Character.toUpperCase(Character.forDigit(v, 16)));
        }
        return b.toString();
    }

    /** Odwrotność {@link #siatkaHex}; null, gdy napis nie jest siatką. */
    private static String hexSiatka(String h) {
        if (h.isEmpty()) return "";
        if (h.length() != 57) return null;
        StringBuilder b = new StringBuilder(225);
        for (int i = 0; i < 57; i++) {
            int v = Character.digit(h.charAt(i), 16);
            if (v < 0) return null;
            for (int j = 3; j >= 0; j--) if (b.length() < 225) b.append((v >> j & 1) == 1 ? '1' : '0');
        }
        return b.toString();
    }
}
