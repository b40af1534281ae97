/*
 * Draws the active announcement as a panel each frame. It reads Ogloszenia.aktywne and its start
 * time and computes the elapsed time. Once czas has passed it hides the announcement; otherwise it
 * slides the panel in from the nearer screen edge. In HUD layout edit mode with nothing active it
 * draws a fixed sample so the position can be set. The position comes from HudUklad. The text is
 * wrapped to at most five lines, and a bar at the bottom shrinks with the remaining time.
 */
package pl.talmelix.ogloszenia;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import pl.talmelix.Jezyk;
import pl.talmelix.hud.HudUklad;
import pl.talmelix.ping.Rysuj;

/**
 * Ogłoszenie na HUD.
 *
 * Wjeżdża z boku, stoi przez czas ogłoszenia i pokazuje paskiem, ile mu jeszcze zostało.
 */
public final class OgloszenieHud {

    private static final int SZER = 420;
    private static final int MARGINES = 16;

    private static final int TLO = 0xF20D1016;
    private static final int TEKST = 0xFFE8ECF1;
    private static final int DRUGI = 0xFF8B93A1;

    /**
     * Length of the slide in milliseconds, used both when the panel enters and when it leaves.
     */
    private static final int WJAZD_MS = 220;

    private OgloszenieHud() { }

    public static void rysuj(GuiGraphicsExtractor g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        var o = Ogloszenia.aktywne();
        boolean edycja = HudUklad.edycja();

        // Czyżby ukryto GUI?
        if (mc.gui.hud.isHidden()) return;

        long calosc;
        long trwa;
        if (o == null) {
            // Próbka do edytora: widać, co się ustawia, choć nic nie przyszło
            if (!edycja) return;
            // The sample uses a fixed 20 s total and 10 s elapsed, so the time bar shows half.
            o = new Ogloszenia.Ogloszenie("", "Rycerz42",
                    Jezyk.t("edytor.przyklad_ogloszenia"), 20, 0L);
            calosc = 20_000;
            trwa = 10_000;
        } else {
            trwa = System.currentTimeMillis() - Ogloszenia.pokazaneOd();
            calosc = o.czas() * 1000L;
            // Expiry is detected here while drawing, not by a timer: once elapsed time reaches
            // czas * 1000 ms, the announcement is cleared and nothing is drawn.
            if (trwa >= calosc) { Ogloszenia.schowaj(); return; }
        }

        // Wjazd i zjazd. W trybie edycji stoi bez ruchu.
        float wjazd = edycja ? 1f : Math.min(Rysuj.easeOut(trwa / (float) WJAZD_MS),
                Rysuj.easeOut((calosc - trwa) / (float) WJAZD_MS));

        var font = mc.font;
        float skala = 1f;

        // Najwyżej pięć linii tekstu.
        var linie = font.split(Component.literal(o.tekst()), Math.round(190f / skala));
        // Text is wrapped at 190 units; lines past the fifth are dropped.
        if (linie.size() > 5) linie = linie.subList(0, 5);

        float wysLinii = Rysuj.wysokosc(font, skala) + 2;

        // Height is 58 for the header, one wysLinii per text line, and 22 for the time bar.
        float h = 58 + linie.size() * wysLinii + 22;

        // Domyślnie w prawym górnym rogu.
        float ekranW = g.guiWidth() / Rysuj.SKALA;
        float ekranH = g.guiHeight() / Rysuj.SKALA;
        // The default is the top right corner, MARGINES in from the top and right edges; HudUklad
        // returns the final position based on this default.
        float[] p = HudUklad.miejsce(HudUklad.Element.OGLOSZENIE, SZER, h,
                ekranW - MARGINES - SZER, MARGINES, ekranW, ekranH);

        // Wjeżdża z tej strony ekranu, do której bliżej
        boolean prawo = p[0] + SZER / 2f > ekranW / 2f;
        // prawo holds when the panel's centre lies right of the screen's centre. With wjazd 0 the
        // panel sits 10 units beyond that edge (on the left side, shifted further by its own
        // width); with wjazd 1 it sits at p[0]. wjazd is the smaller of the eased ratios of
        // elapsed and remaining time to WJAZD_MS, so it grows over the first 220 ms and shrinks
        // over the last 220 ms.
        float x = p[0] + (1f - wjazd) * (prawo ? (ekranW - p[0]) + 10 : -(p[0] + SZER + 10));
        float y = p[1];

        Rysuj.start(g);

        // Cień, tło i obrys
        Rysuj.sprite(g, "panel", x - 2, y + 4, SZER + 4, h, 0x55000000);
        Rysuj.sprite(g, "panel", x, y, SZER, h, TLO);
        Rysuj.sprite(g, "panel_obrys", x, y, SZER, h, 0x99F2C94C);

        Rysuj.ikona(g, "push", x + 28, y + 26, 1.5f, 0xFFFFFFFF);

        Rysuj.tekstL(g, font, Component.literal(Jezyk.t("ogl.naglowek")).withStyle(ChatFormatting.BOLD),
                x + 50, y + 8, 1f, 0xFFF2C94C);
        Rysuj.tekstL(g, font, Component.literal(Jezyk.t("ogl.oficer", o.autor())),
                x + 50, y + 28, 1f, DRUGI);

        float ty = y + 56;
        for (var l : linie) {
            g.pose().pushMatrix();
            g.pose().translate(x + 20, ty);
            // With skala 1 the text is drawn at scale 2.
            g.pose().scale(skala / 0.5f);
            g.text(font, l, 0, 0, TEKST, false);
            g.pose().popMatrix();
            ty += wysLinii;
        }

        // Pasek pozostałego czasu.
        float zostalo = 1f - trwa / (float) calosc;
        // zostalo falls from 1 to 0 as time passes; in the sample it is 0.5, so the gold bar
        // covers half of pw = 380.
        int px = Math.round(x + 20);
        int py = Math.round(y + h - 14);
        int pw = SZER - 40;
        g.fill(px, py, px + pw, py + 4, 0x26FFFFFF);
        g.fill(px, py, px + Math.round(pw * zostalo), py + 4, 0xFFF2C94C);

        Rysuj.koniec(g);
    }
}
