/*
 * Draws the shared menu background, buttons and handles in the colours of the active seasonal
 * theme. Halloween is checked first, so if both themes report enabled its colours win; otherwise
 * Swieta, otherwise the default palette. Each call divides screen pixels by Rysuj.SKALA and wraps
 * its drawing in Rysuj.start and Rysuj.koniec.
 */
package pl.talmelix.menu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;

import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Rysuj;

/**
 * Wspólny motyw menu: tło z wzorem lilii, przyciski i uchwyty w kolorach aktywnego
 * wariantu ({@link Halloween}, {@link Swieta} albo domyślnego).
 */
public final class MotywMenu {

    private MotywMenu() {}

    /** Tło z powtarzanym logo ułożonym w szachownicę. */
    static void wzorLilii(GuiGraphicsExtractor g, int w, int h, boolean hw) {
        Rysuj.start(g);
        float ekranW = w / Rysuj.SKALA;
        float ekranH = h / Rysuj.SKALA;
        // Rows every 120 scaled units, odd rows starting 60 in, give a checkerboard of 30 × 30
        // logos; both loops run a tile past the edges so partly visible logos still appear.
        for (int y = 0; y < ekranH + 120; y += 120) {
            for (int x = (y / 120) % 2 * 60; x < ekranW + 120; x += 120) {
                // The tint has very low alpha: orange for hw, blue when Swieta is on, white
                // otherwise.
                g.blitSprite(RenderPipelines.GUI_TEXTURED, TalmelixClient.id("logo_menu"),
                        x, y, 30, 30, hw ? 0x0CFF8C1A
                                : Swieta.wlaczony() ? 0x0F7FB4EE : 0x0FFFFFFF);
            }
        }
        Rysuj.koniec(g);
    }

    /** Czy rysować własny styl menu (tylko poza światem i gdy włączony w konfiguracji). */
    public static boolean styl() {
        return Minecraft.getInstance().level == null && TalmelixClient.konfig.wlasneMenuGlowne;
    }

    /**
     * Przycisk z obrysem w kolorach aktywnego motywu.
     *
     * @param aktywny      czy klikalny
     * @param podswietlony czy najechany
     * @param alpha        alfa
     */
    public static void przycisk(GuiGraphicsExtractor g, int x, int y, int w, int h,
            boolean aktywny, boolean podswietlony, float alpha) {
        boolean hw = Halloween.wlaczony();
        // Swieta is consulted only when Halloween is off, so hw and sw are never both true.
        boolean sw = !hw && Swieta.wlaczony();
        int tlo, ramka;
        // Inactive wins over hover; its faint white frame is the same in every theme.
        if (!aktywny) {
            tlo = hw ? 0x991E0D28 : sw ? 0x990A1626 : 0x991C2029;
            ramka = 0x18FFFFFF;
        } else if (podswietlony) {
            tlo = hw ? Halloween.PRZYCISK_HOVER : sw ? Swieta.PRZYCISK_HOVER : 0xF22A303B;
            ramka = hw ? 0xCCFF8C1A : sw ? 0xCC8FD3FF : 0xB3F2C94C;
        } else {
            tlo = hw ? Halloween.PRZYCISK : sw ? Swieta.PRZYCISK : 0xE61C2029;
            ramka = hw ? Halloween.RAMKA : sw ? Swieta.RAMKA : 0x40FFFFFF;
        }
        Rysuj.start(g);
        Rysuj.sprite(g, "maly", x / Rysuj.SKALA, y / Rysuj.SKALA, w / Rysuj.SKALA, h / Rysuj.SKALA, Rysuj.alfa(tlo, alpha));
        Rysuj.sprite(g, "maly_obrys", x / Rysuj.SKALA, y / Rysuj.SKALA, w / Rysuj.SKALA, h / Rysuj.SKALA, Rysuj.alfa(ramka, alpha));
        Rysuj.koniec(g);
    }

    /**
     * Uchwyt (np. suwaka) w kolorze aktywnego motywu.
     *
     * @param aktywny      czy klikalny
     * @param podswietlony czy najechany
     * @param alpha        alfa
     */
    public static void uchwyt(GuiGraphicsExtractor g, int x, int y, int w, int h,
                              boolean aktywny, boolean podswietlony, float alpha) {
        boolean hw = Halloween.wlaczony();
        boolean sw = !hw && Swieta.wlaczony();
        // Inactive handles are grey in every theme; otherwise hover picks the lighter of the
        // theme's two colours.
        int kolor = !aktywny ? 0xFF5A5F6B
                : hw ? (podswietlony ? Halloween.POMARANCZ_JASNY : Halloween.POMARANCZ)
                : sw ? (podswietlony ? Swieta.LOD_JASNY : Swieta.LOD)
                : (podswietlony ? 0xFFFFD970 : 0xFFF2C94C);
        Rysuj.start(g);
        Rysuj.sprite(g, "maly", x / Rysuj.SKALA, y / Rysuj.SKALA, w / Rysuj.SKALA, h / Rysuj.SKALA, Rysuj.alfa(kolor, alpha));
        Rysuj.koniec(g);
    }

    /**
     * Tło ekranu menu: przyciemnienie, wzór lilii i scena aktywnego motywu.
     */
    public static void tloEkranu(GuiGraphicsExtractor g, int w, int h, int szerTytulu) {
        if (Halloween.wlaczony()) {
            // Fill, then logo pattern, then scene, so the scene covers the pattern; the default
            // branch draws no scene.
            g.fill(0, 0, w, h, 0x800C0514);
            wzorLilii(g, w, h, true);
            Halloween.scenaEkranu(g, w, h, szerTytulu);
        } else if (Swieta.wlaczony()) {
            g.fill(0, 0, w, h, 0x80050A14);
            wzorLilii(g, w, h, false);
            Swieta.scenaEkranu(g, w, h, szerTytulu);
        } else {
            g.fill(0, 0, w, h, 0x90060810);
            wzorLilii(g, w, h, false);
        }
    }
}
