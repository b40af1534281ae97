/*
 * Draws a square map panel that slides in from the right edge while the preview key is held and no
 * screen is open, and slides back out once it is released. Each call of rysuj advances a static
 * progress value by the real time elapsed since the previous call, eases it, and sets the panel's
 * horizontal position from it. zawartosc then draws in coordinates local to the panel: background,
 * a header with the title and the player's grid address, and the map layers clipped to the square
 * below the header. The map is centred on the player and uses the zoom last chosen in MapaEkran.
 */
package pl.talmelix.mapa;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import pl.talmelix.Jezyk;
import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Rysuj;

/** Podgląd mapy wysuwany z prawej strony ekranu, gdy trzymany jest klawisz podglądu.
 *  Nie blokuje gry — gracz chodzi i ma ją na oku, jak minimapę. */
public final class MapaWysuwana {

    /** Odstęp mapy od górnej krawędzi ekranu. */
    private static final float PRZYPIECIE_DOL = 30f;

    /** Tło zostaje, ale przezroczyste — przez to widać, co stoi za mapą. */
    private static final int TLO     = 0xF20D1016;
    private static final int TEKST   = 0xFFE8ECF1;
    /**
     * Header height; the map square starts at this y and the whole panel is bok + NAGLOWEK tall.
     */
    private static final int NAGLOWEK = 40;

    /**
     * Slide progress from 0 (hidden) to 1 (fully out), kept between calls; ostatnio is the time of
     * the previous call.
     */
    private static float postep;
    private static long  ostatnio;

    private MapaWysuwana() { }

    public static void rysuj(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        long teraz = System.currentTimeMillis();
        // Capped at 100 ms so a long pause, or the first call when ostatnio is still 0, moves the
        // panel by at most 100/180 of its travel instead of jumping.
        long dt = Math.min(100, teraz - ostatnio); ostatnio = teraz;

        // Resetting to 0 here means the panel slides in from scratch once the HUD returns.
        if (mc.player == null || mc.level == null || mc.gui.hud.isHidden()) { postep = 0f; return; }

        // Wysuwa się, gdy trzymany jest klawisz podglądu i nie jest otwarty żaden ekran.
        boolean chce = TalmelixClient.klawiszPodglad.isDown() && mc.gui.screen() == null;
        // Opening takes 180 ms and closing 140 ms: with dt = 16 a held key adds 16/180 ≈ 0.089 and
        // a released one subtracts 16/140 ≈ 0.114, clamped to 0..1.
        postep = Math.max(0f, Math.min(1f, postep + (chce ? dt / 180f : -dt / 140f)));
        if (postep <= 0f) return;                 // całkiem schowana
        float e = Rysuj.easeOut(postep);

        // Wymiary ekranu w jednostkach Rysuj.SKALA
        float ekranW = g.guiWidth()  / Rysuj.SKALA;
        float ekranH = g.guiHeight() / Rysuj.SKALA;
        // Side of the square, limited by the height left after the top offset, a 50-unit margin
        // and the header, and by 42% of the width: with ekranH 300 and ekranW 500 it is min(180,
        // 210) = 180.
        float bok = Math.min(ekranH - PRZYPIECIE_DOL - 50 - NAGLOWEK, ekranW * 0.42f);
        // At e = 1 the panel stands 16 units from the right edge; at e = 0 its left edge is at
        // ekranW, off screen.
        float x = Math.round(ekranW - (bok + 16) * e), y = PRZYPIECIE_DOL;
        // The setting is clamped to 0..80 percent, so opacity never drops below 0.2; a setting of
        // 30 gives 0.7.
        float krycie = 1f - Math.max(0, Math.min(80, TalmelixClient.konfig.mapaPrzezroczystosc)) / 100f;

        Rysuj.start(g);
        // popMatrix undoes the translate before Rysuj.koniec, so only zawartosc draws relative to
        // the panel corner.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        zawartosc(g, mc, bok, krycie);
        g.pose().popMatrix();
        Rysuj.koniec(g);
    }

    private static void zawartosc(GuiGraphicsExtractor g, Minecraft mc,
                                   float bok, float krycie) {
        Font font = mc.font;
        double cx = mc.player.getX(), cz = mc.player.getZ();
        // The panel reuses the full map's last zoom level from MapaEkran's table.
        float z = MapaEkran.ZOOM[MapaEkran.ostatniZoom()];
        int siatka = TalmelixClient.konfig.mapaSiatka;
        float wys = bok + NAGLOWEK;

        // Cień pod panelem
        Rysuj.sprite(g, "panel", -2, 4, bok + 4, wys, Rysuj.alfa(0x66000000, krycie));
        // The background keeps at least 0.35 opacity even at the most transparent setting, while
        // the shadow follows krycie directly.
        Rysuj.sprite(g, "panel", 0, 0, bok, wys, Rysuj.alfa(TLO, Math.max(0.35f, krycie)));
        Rysuj.tekstL(g, font, Component.literal(Jezyk.t("mapa.tytul")).withStyle(ChatFormatting.BOLD),
                14, 11, 1f, TEKST);
        Component c = Component.literal(Siatka.opis(cx, cz)).withStyle(ChatFormatting.BOLD);
        // Right-aligned by subtracting the text width from bok - 14, mirroring the title's 14-unit
        // left margin.
        Rysuj.tekstL(g, font, c, bok - 14 - Rysuj.szerokosc(font, c, 1f), 11, 1f, Rysuj.ZLOTO);

        // Mapa pod nagłówkiem.
        float my = NAGLOWEK;
        // Everything up to disableScissor is clipped to the map square; layers drawn later lie on
        // top of earlier ones.
        g.enableScissor(0, Math.round(my), Math.round(bok), Math.round(my + bok));

        MapaRender.teren(g, 0, my, bok, bok, cx, cz, z, krycie);
        Siatka.rysuj(g, font, 0, my, bok, bok, cx, cz, z, siatka, false);
        MapaRender.rysunki(g, mc, 0, my, bok, bok, cx, cz, z);
        MapaRender.znaczniki(g, mc, 0, my, bok, bok, cx, cz, z, true);
        // Punkty wspólnego planu są na tej mapie zawsze widoczne.
        MapaRender.punkty(g, mc, 0, my, bok, bok, cx, cz, z, true);
        // Edge labels are drawn separately, after markers and points, because rysuj above is
        // called with etykiety false.
        if (siatka > 0) Siatka.etykiety(g, font, 0, my, bok, bok, cx, cz, z);
        // With the grid on, the compass is shifted down by the label strip's height so the strip
        // does not cover it.
        MapaRender.kompas(g, font, bok - 46, my + (siatka > 0 ? Siatka.PASEK : 0) + 40, 16);

        g.disableScissor();

        // Drawn after the scissor is released so the outline covers the header as well.
        Rysuj.sprite(g, "panel_obrys", 0, 0, bok, wys, 0x40F2C94C);
    }
}
