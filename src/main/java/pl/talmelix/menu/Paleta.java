/*
 * A modal HSV colour picker: a saturation/value square, a vertical hue bar and a preview of the
 * new colour over the original. It keeps h, s and v in 0..1, converting in through ustaw and out
 * through Celownik.hsv, and pushes every change straight to the zapis callback; anuluj pushes the
 * original back. rysuj must run before the mouse methods because it records the layout they
 * hit-test; a drag is zacznij, ciagnij per move, then pusc.
 */
package pl.talmelix.menu;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import pl.talmelix.celownik.Celownik;
import pl.talmelix.ping.Rysuj;

/**
 * Okienko wyboru koloru HSV: kwadrat nasycenia i jasności, pasek odcienia oraz
 * podgląd nowego i starego koloru.
 */
final class Paleta {

    static final float SZER = 380, WYS = 300;

    private static final float KW = 168, PASEK = 22;

    final String tytul;
    final int stary;
    private final IntConsumer zapis;
    private float h, s, v;
    private int ciagnie;   // 0 nic, 1 kwadrat, 2 pasek
    float x, y;

    // ustawiane przez {@code rysuj}, czytane przy obsłudze myszy
    float kwX, kwY, paX, paY, poleX, poleY, poleW, przyciskiY;

    Paleta(String tytul, int rgb, IntConsumer zapis) {
        this.tytul = tytul;
        // Only the RGB bytes are kept, so anuluj hands back a value without alpha.
        this.stary = rgb & 0x00FFFFFF;
        this.zapis = zapis;
        ustaw(rgb);
    }

    int rgb() { return Celownik.hsv(h, s, v); }

    /** Ustawia HSV na podstawie koloru RGB. */
    void ustaw(int rgb) {
        // RGB to HSV. For 0xFF0080: max = r = 1, d = 1, hh = −0.502; the double % 1 wraps −0.084
        // to h ≈ 0.916.
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), d = max - min;
        v = max;
        s = max == 0 ? 0 : d / max;
        if (d == 0) return;   // odcień szarości – h zostaje bez zmian
        float hh;
        if (max == r) hh = ((g - b) / d) % 6;
        else if (max == g) hh = (b - r) / d + 2;
        else hh = (r - g) / d + 4;
        h = (((hh / 6f) % 1f) + 1f) % 1f;
    }

    void zapisz() { zapis.accept(rgb()); }

    void anuluj() { zapis.accept(stary); }

    /** Rysuje okno wyśrodkowane w (cx, cy) i zapamiętuje pozycje dla obsługi myszy. */
    void rysuj(GuiGraphicsExtractor g, float cx, float cy, float a) {
        // Centred on (cx, cy) and rounded to whole pixels; every later position is an offset from
        // x and y.
        x = Math.round(cx - SZER / 2);
        y = Math.round(cy - WYS / 2);
        Rysuj.sprite(g, "panel", x, y, SZER, WYS, Rysuj.alfa(0xFA0D1016, a));
        Rysuj.sprite(g, "panel_obrys", x, y, SZER, WYS, Rysuj.alfa(0x40F2C94C, a));

        kwX = x + 20; kwY = y + 54;
        paX = kwX + KW + 12; paY = kwY;
        // kwadrat nasycenia/jasności z kolumn po 2 px
        int k0 = Math.round(kwX), w0 = Math.round(kwY), bok = Math.round(KW);
        for (int i = 0; i < bok; i += 2) {
            // Each 2-pixel column shows full value with the saturation of its centre at the top,
            // fading to black below, so x maps to s and y to 1 − v as the marker uses.
            int gora = 0xFF000000 | Celownik.hsv(h, (i + 1f) / bok, 1f);   // środek kolumny
            g.fillGradient(k0 + i, w0, k0 + i + 2, w0 + bok, Rysuj.alfa(gora, a), Rysuj.alfa(0xFF000000, a));
        }
        Rysuj.ramka(g, k0 - 2, w0 - 2, bok + 4, bok + 4, 2, Rysuj.alfa(0x33FFFFFF, a));
        int sx = Math.round(kwX + s * KW), sy = Math.round(kwY + (1f - v) * KW);
        Rysuj.ramka(g, sx - 6, sy - 6, 12, 12, 2, Rysuj.alfa(0xFF000000, a));
        Rysuj.ramka(g, sx - 4, sy - 4, 8, 8, 2, Rysuj.alfa(0xFFFFFFFF, a));

        int p0 = Math.round(paX), pw = Math.round(PASEK);
        // Hue runs from 0 at the top to just under 1 at the bottom, matching the marker at h·KW.
        for (int i = 0; i < bok; i += 2) {
            g.fill(p0, w0 + i, p0 + pw, w0 + i + 2,
                    Rysuj.alfa(0xFF000000 | Celownik.hsv((float) i / bok, 1f, 1f), a));
        }
        Rysuj.ramka(g, p0 - 2, w0 - 2, pw + 4, bok + 4, 2, Rysuj.alfa(0x33FFFFFF, a));
        int hy = Math.round(paY + h * KW);
        Rysuj.ramka(g, p0 - 4, hy - 4, pw + 8, 8, 2, Rysuj.alfa(0xFFFFFFFF, a));

        // podgląd: nowy nad starym
        float vx = paX + PASEK + 18, vw = x + SZER - 20 - vx;
        // With SZER 380 the preview starts 240 px in and is 120 wide: 46 px of current colour
        // above 24 px of the original.
        int v0 = Math.round(vx), v1 = Math.round(vx + vw);
        g.fill(v0, w0, v1, w0 + 46, Rysuj.alfa(0xFF000000 | rgb(), a));
        g.fill(v0, w0 + 46, v1, w0 + 70, Rysuj.alfa(0xFF000000 | stary, a));
        Rysuj.ramka(g, v0 - 2, w0 - 2, v1 - v0 + 4, 74, 2, Rysuj.alfa(0x33FFFFFF, a));

        // Kept for code placing fields and buttons below; like kwX and paX these stay 0 until the
        // first rysuj.
        poleX = vx; poleY = kwY + 96; poleW = vw;
        przyciskiY = y + WYS - 46;
    }

    /** Zaczyna przeciąganie, jeśli klik trafił w kwadrat albo pasek; inaczej false. */
    boolean zacznij(double mx, double my) {
        // The square is hit exactly, the hue bar with 4 extra pixels each side; a hit applies the
        // position at once, so a plain click also picks a colour.
        if (mx >= kwX && mx <= kwX + KW && my >= kwY && my <= kwY + KW) ciagnie = 1;
        else if (mx >= paX - 4 && mx <= paX + PASEK + 4 && my >= paY && my <= paY + KW) ciagnie = 2;
        else return false;
        ciagnij(mx, my);
        return true;
    }

    boolean ciagnie() { return ciagnie != 0; }

    void ciagnij(double mx, double my) {
        // Both clamped, so dragging past the square pins s or v at its edge.
        if (ciagnie == 1) {
            s = (float) Math.max(0, Math.min(1, (mx - kwX) / KW));
            v = (float) Math.max(0, Math.min(1, 1 - (my - kwY) / KW));
        } else if (ciagnie == 2) {
            // Capped at 0.999 so h stays below 1, the range ustaw produces.
            h = (float) Math.max(0, Math.min(0.999, (my - paY) / KW));
        } else {
            return;
        }
        zapisz();  // zapis na żywo
    }

    void pusc() { ciagnie = 0; }

    boolean wOknie(double mx, double my) {
        // Uses x and y from the last rysuj.
        return mx >= x && mx <= x + SZER && my >= y && my <= y + WYS;
    }
}
