/*
 * Converts world coordinates into a three-level grid address and draws that grid over a map view.
 * opis gives the column letters and row number of the 432-block square, then a keypad digit 1–9
 * for the 144-block field and another for the 48-block cell. rysuj draws finer lines and field
 * digits only when the zoom spaces them far enough apart, then the large lines on top, and brzegi
 * adds top and left label strips for the large squares in view. Screen positions come from
 * MapaRender.ekranX and ekranY with the same centre and zoom as the map.
 */
package pl.talmelix.mapa;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import pl.talmelix.ping.Rysuj;

/** Siatka punktów odniesienia na mapie.
 *
 *  Duże oczka po 432 bloki, w każdym 9 pól po 144 bloki numerowanych jak klawiatura
 *  numeryczna, a w polu 9 małych komórek po 48 bloków. Drobniejsze linie rysowane
 *  są dopiero przy odpowiednim przybliżeniu. */
public final class Siatka {

    /** Przesunięcie numeracji, żeby oczka wokół (0, 0) miały dodatnie adresy. */
    private static final int PRZESUNIECIE = 50;

    /** Bok dużego oczka w blokach. */
    public static final int DUZA = 432;
    /** Bok pola — jedna trzecia boku dużego oczka. */
    public static final int POLE = 144;
    /** Bok komórki najmniejszego oczka. */
    public static final int MALE = 48;

    private static final int LINIA_DUZA       = 0x8C0B0F14;
    private static final int LINIA_DUZA_JASNA = 0x33FFFFFF;
    private static final int LINIA_POLE       = 0x400B0F14;
    private static final int LINIA_CHUNK = 0x1FFFFFFF;
    private static final int ETYKIETA_TLO = 0xD90D1016;

    /** Kolor etykiet na brzegach mapy. */
    private static final int ETYKIETA = 0xFFE8ECF1;
    /** Wysokość paska z etykietami kolumn. */
    public  static final int PASEK = 22;

    private Siatka() { }

    /** Litery kolumny jak w Excelu (0->A, 25->Z, 26->AA), liczone od PRZESUNIECIE. */
    public static String kolumna(int i) { return litery(i + PRZESUNIECIE); }

    /**
     * Bijective base 26, with no zero digit: 27 gives n = 28, then 27 % 26 = 1 → 'B', n = 1, then
     * 0 → 'A', result "AB". A negative value gets a minus, so -1 is "-A".
     */
    private static String litery(int i) {
        if (i < 0) return "-" + litery(-i - 1);
        StringBuilder s = new StringBuilder();
        for (int n = i + 1; n > 0; n /= 26) {
            n--;
            s.insert(0, (char) ('A' + n % 26));
        }
        return s.toString();
    }

    /** Numer wiersza liczony od PRZESUNIECIE, nieujemne od 1. */
    public static String wiersz(int i) {
        int n = i + PRZESUNIECIE;
        // Zero is skipped: wiersz(0) is "51", wiersz(-50) is "1", and wiersz(-51) is "-1".
        return String.valueOf(n >= 0 ? n + 1 : n);
    }

    /** Numer komórki 3x3 jak na klawiaturze numerycznej: górny rząd 7-9, dolny 1-3. */
    static int klawisz(int kol, int rzad) {
        // kol and rzad range 0..2; rzad 0 gives 7–9, rzad 2 gives 1–3.
        return (2 - rzad) * 3 + kol + 1;
    }

    /** Adres punktu: duże oczko, pole w nim i mała komórka w polu. */
    public static String opis(double x, double z) {
        // floorDiv and floorMod keep negative positions in the right square: x = 500, z = -10
        // gives kx = 1, px = 68, kz = -1, pz = 422, field klawisz(0, 2) = 1, cell klawisz(1, 2) =
        // 2, so "AZ50-1-2".
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        int kx = Math.floorDiv(ix, DUZA), kz = Math.floorDiv(iz, DUZA);
        int px = Math.floorMod(ix, DUZA), pz = Math.floorMod(iz, DUZA);
        int pole = klawisz(px / POLE, pz / POLE);
        int male = klawisz((px % POLE) / MALE, (pz % POLE) / MALE);
        return kolumna(kx) + wiersz(kz) + "-" + pole + "-" + male;
    }

    public static void rysuj(GuiGraphicsExtractor g, Font font,
                             float x, float y, float w, float h,
                             double cx, double cz, float zoom, int tryb, boolean etykiety) {
        // Mode 0 or below draws nothing, mode 1 only the large lines, mode 2 and above the finer
        // lines and digits as well.
        if (tryb <= 0) return;

        // Od najdrobniejszego do największego, żeby duże legły na wierzchu. Drobne
        // oczka rysowane są tylko, gdy nie byłyby zbyt gęste.
        if (tryb >= 2 && zoom * 16 >= 24) linie(g, x, y, w, h, cx, cz, zoom, 16, LINIA_CHUNK, 1);
        if (tryb >= 2 && zoom * POLE  >= 40) linie(g, x, y, w, h, cx, cz, zoom, POLE, LINIA_POLE, 1);
        // Large lines are drawn 2 wide, then a second colour covers their first unit.
        linie(g, x, y, w, h, cx, cz, zoom, DUZA, LINIA_DUZA, 2);
        linie(g, x, y, w, h, cx, cz, zoom, DUZA, LINIA_DUZA_JASNA, 1);

        // Numery pól tylko wtedy, gdy pole jest na ekranie dość duże.
        if (tryb >= 2 && zoom * POLE >= 110) numeryPol(g, font, x, y, w, h, cx, cz, zoom);
        if (etykiety) brzegi(g, font, x, y, w, h, cx, cz, zoom);
    }

    private static void linie(GuiGraphicsExtractor g,
                              float x, float y, float w, float h,
                              double cx, double cz, float zoom, int co, int kolor, int grubosc) {
        // Visible world range: the centre plus or minus half the view size divided by zoom.
        double minX = cx - w / 2 / zoom, maxX = cx + w / 2 / zoom;
        double minZ = cz - h / 2 / zoom, maxZ = cz + h / 2 / zoom;
        // Tylko linie widoczne w kadrze.
        for (long i = (long) Math.floor(minX / co); i * co <= maxX; i++) {
            int lx = Math.round(MapaRender.ekranX(x, w, cx, zoom, i * co));
            g.fill(lx, Math.round(y), lx + grubosc, Math.round(y + h), kolor);
        }
        for (long i = (long) Math.floor(minZ / co); i * co <= maxZ; i++) {
            int ly = Math.round(MapaRender.ekranY(y, h, cz, zoom, i * co));
            g.fill(Math.round(x), ly, Math.round(x + w), ly + grubosc, kolor);
        }
    }

    private static void numeryPol(GuiGraphicsExtractor g, Font font,
                                  float x, float y, float w, float h,
                                  double cx, double cz, float zoom) {
        double minX = cx - w / 2 / zoom, maxX = cx + w / 2 / zoom;
        double minZ = cz - h / 2 / zoom, maxZ = cz + h / 2 / zoom;
        for (long i = (long) Math.floor(minX / POLE); i * POLE <= maxX; i++) {
            for (long j = (long) Math.floor(minZ / POLE); j * POLE <= maxZ; j++) {
                // i and j are absolute field indices; floorMod 3 gives their place in the large
                // square, matching px / POLE in opis, so the digits agree with the address.
                int nr = klawisz(Math.floorMod(i, 3), Math.floorMod(j, 3));
                float px = MapaRender.ekranX(x, w, cx, zoom, i * POLE) + 6;
                float py = MapaRender.ekranY(y, h, cz, zoom, j * POLE) + 5;
                Rysuj.tekstL(g, font, Component.literal(String.valueOf(nr)),
                        px, py, 1f, 0x99FFFFFF);
            }
        }
    }

    /** Same etykiety brzegów, bez linii siatki. */
    public static void etykiety(GuiGraphicsExtractor g, Font font,
                                float x, float y, float w, float h,
                                double cx, double cz, float zoom) {
        brzegi(g, font, x, y, w, h, cx, cz, zoom);
    }

    /** Współrzędne na brzegach, po wzór podziałki map. Tylko te, co w kadrze. */
    private static void brzegi(GuiGraphicsExtractor g, Font font,
                               float x, float y, float w, float h,
                               double cx, double cz, float zoom) {
        // Taśmy z literami/numerami idą po brzegu i nie zasłaniają środka.
        g.fill(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + PASEK), ETYKIETA_TLO);
        // The left strip is PASEK + 14 wide, starting below the top strip.
        g.fill(Math.round(x), Math.round(y + PASEK), Math.round(x + PASEK + 14), Math.round(y + h), ETYKIETA_TLO);

        double minX = cx - w / 2 / zoom, maxX = cx + w / 2 / zoom;
        double minZ = cz - h / 2 / zoom, maxZ = cz + h / 2 / zoom;

        for (long i = (long) Math.floor(minX / DUZA); i * DUZA <= maxX; i++) {
            // The label span is clipped to the visible part right of the left strip and skipped
            // when under 20 units wide, so edge squares get no cramped label.
            float l = Math.max(x + PASEK + 14, MapaRender.ekranX(x, w, cx, zoom, i * DUZA));
            float r = Math.min(x + w, MapaRender.ekranX(x, w, cx, zoom, (i + 1) * DUZA));
            if (r - l < 20) continue;
            Component c = Component.literal(kolumna((int) i)).withStyle(ChatFormatting.BOLD);
            Rysuj.tekst(g, font, c, (l + r) / 2, y + 2, 1f, ETYKIETA);
        }
        for (long j = (long) Math.floor(minZ / DUZA); j * DUZA <= maxZ; j++) {
            float t = Math.max(y + PASEK, MapaRender.ekranY(y, h, cz, zoom, j * DUZA));
            float b = Math.min(y + h, MapaRender.ekranY(y, h, cz, zoom, (j + 1) * DUZA));
            if (b - t < 20) continue;
            Component c = Component.literal(wiersz((int) j)).withStyle(ChatFormatting.BOLD);
            // Row labels sit at a fixed x + 18, centred in the visible span and shifted up by 9.
            Rysuj.tekst(g, font, c, x + 18, (t + b) / 2 - 9, 1f, ETYKIETA);
        }
    }

}
