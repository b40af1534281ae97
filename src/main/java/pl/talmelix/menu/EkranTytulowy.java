/*
 * Draws a custom title screen every frame and turns what it draws into click targets. Each render
 * pass clears the click list, divides mouse and screen sizes by Rysuj.SKALA, and draws the logo,
 * menu buttons, footer and theme switcher. Every clickable area is recorded as a Klik in those
 * divided screen coordinates. mouseClicked divides the event position by the same factor and runs
 * the first matching action, so only areas drawn in the latest frame respond. The render pass
 * caches the active theme in hw and sw for the helper methods, and Halloween takes precedence over
 * Swieta.
 */
package pl.talmelix.menu;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import pl.talmelix.Jezyk;
import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Dzwieki;
import pl.talmelix.ping.Rysuj;

/** Ekran tytulowy: logo, przyciski menu, stopka z wersja i przelacznik motywow w rogu.
 *  Wszystko rysujemy w ukladzie podzielonym przez {@link Rysuj#SKALA}. */
public final class EkranTytulowy extends Screen {

    /**
     * Opened both by the third menu button and by the footer link.
     */
    private static final String STRONA = "https://projekt.example";

    private static final int PRZYCISK = 0xE61C2029;
    private static final int PRZYCISK_HOVER = 0xF22A303B;
    private static final int PRZYCISK_RAMKA = 0x40FFFFFF;        // delikatna ramka przyciskow i kafli
    private static final int TEKST = 0xFFE8ECF1;

    private static final int DRUGI = 0xFF8B93A1;          // drugoplanowe napisy

    // tekst na zlotym przycisku
    private static final int NA_ZLOCIE = 0xFF3A2A08;

    /**
     * Layout sizes in the menu's local units before skal is applied; the options/quit pair splits
     * SZER into (480 - 16) / 2 = 232 each.
     */
    private static final int SZER = 480, WYS = 68, ODSTEP = 16, LOGO = 170;

    // klikalne obszary i mysz - skala gui juz poprawiona
    private record Klik(float x, float y, float w, float h, Runnable akcja) {
        /**
         * Edges are inclusive, so a point on the border hits; where two areas touch, the one added
         * earlier wins in mouseClicked.
         */
        boolean trafia(double px, double py) {
            return px >= x && px <= x + w && py >= y && py <= y + h;
        }
    }
    /**
     * Rebuilt from scratch every frame, and the order of adding sets click priority.
     */
    private final List<Klik> kliki = new ArrayList<>();
    /**
     * The fade-in is driven by time since construction: elapsed milliseconds divided by 500 are
     * passed to Rysuj.easeOut.
     */
    private final long otwarte = System.currentTimeMillis();
    /**
     * Mouse position in divided coordinates, written at the start of extractRenderState and read
     * by przycisk and przelacznik in the same frame.
     */
    private float mx, my;
    private boolean hw;                                 // czy aktywny motyw halloweenowy

    /** Postep rozwiniecia przelacznika motywow (0..1). */
    private float rozwin;

    public EkranTytulowy() {
        super(Component.literal("Talmelix Client"));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape never closes this screen.
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
        super.extractBackground(g, mx, my, delta);
        // This local shadows the field and is read independently of the render pass; Halloween is
        // checked first so its overlay wins if both themes report enabled.
        boolean hw = Halloween.wlaczony();
        if (hw) {
            Halloween.nakladka(g, width, height);
        } else if (Swieta.wlaczony()) {
            Swieta.nakladka(g, width, height);
        } else {
            g.fill(0, 0, width, height, 0xB3060810);
        }
        // The pattern is drawn on top of whichever overlay was chosen.
        MotywMenu.wzorLilii(g, width, height, hw);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int myszX, int myszY, float delta) {
        // Clearing first keeps targets from the previous frame, such as collapsed switcher tiles,
        // from staying clickable.
        kliki.clear();
        mx = (float) myszX / Rysuj.SKALA;
        my = (float) myszY / Rysuj.SKALA;
        float w = (float) width / Rysuj.SKALA, h = (float) height / Rysuj.SKALA;
        float a = Rysuj.easeOut((System.currentTimeMillis() - otwarte) / 500f);

        // calosc wysrodkowana pionowo; gdy sie nie miesci, rysujemy w polowie skali
        float calosc = 660f;
        // The content needs 660 units plus a 120 margin; with divided height h = 700 (less than
        // 780) skal becomes 0.5 and cy = (700 - 330) / 2 = 185, plus a slide-in offset that
        // shrinks as a approaches 1.
        float skal = calosc + 120 <= h ? 1f : 0.5f;
        float cx = w / 2f, cy = (h - calosc * skal) / 2f + (1 - a) * 10;

        hw = Halloween.wlaczony();
        // sw can only be true when hw is false, so at most one theme branch runs.
        sw = !hw && Swieta.wlaczony();                   // trzy motywy, jedno menu

        Rysuj.start(g);

        // scena aktywnego motywu pod menu
        if (hw) {
            Halloween.scena(g, w, h, a);
        } else if (sw) {
            // Receives the mouse both in divided screen coordinates and in the menu's local frame,
            // undoing the translate and scale below.
            Swieta.mysz(mx, my, (mx - cx) / skal, (my - cy) / skal);
            Swieta.scena(g, w, h, a);
        }

        // After translate then scale, a local point x lands at cx + x * skal; przycisk repeats
        // this math because Klik bounds must be in screen units.
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(skal);
        float y = 0;

        // Centred on x = 0, since the translate moved the origin to the horizontal centre.
        g.blitSprite(RenderPipelines.GUI_TEXTURED, TalmelixClient.id("logo_menu"),
                Math.round(-LOGO / 2f), 0, LOGO, LOGO, Rysuj.alfa(hw ? Halloween.POMARANCZ : sw ? Swieta.LOD_JASNY : 0xFFFFFFFF, a));
        y += 190;
        Rysuj.tekst(g, font, Component.literal("TALMELIX").withStyle(ChatFormatting.BOLD),
                0, y, 4f, Rysuj.alfa(hw ? Halloween.POMARANCZ : sw ? Swieta.LOD_JASNY : TEKST, a));
        if (sw) {
            Swieta.czapaTytulu(g, font, y, a);
        }
        y += 76;
        Rysuj.tekst(g, font, Component.literal("client"),
                0, y, 2f, Rysuj.alfa(hw ? Halloween.FIOLET : sw ? Swieta.CIEPLY : DRUGI, a));
        y += 58;

        // -240 makes the full-width buttons span -240..240 around the centre.
        float lewo = -SZER / 2f;
        przycisk(g, lewo, y, SZER, Component.translatable("menu.singleplayer"), false, skal, cx, cy, a,
                () -> minecraft.gui.setScreen(new SelectWorldScreen(this)));
        y += WYS + ODSTEP;
        przycisk(g, lewo, y, SZER, Component.translatable("menu.multiplayer"), false, skal, cx, cy, a,
                () -> minecraft.gui.setScreen(new JoinMultiplayerScreen(this)));
        y += WYS + ODSTEP;
        przycisk(g, lewo, y, SZER, Component.literal(Jezyk.t("tytul.strona")), true, skal, cx, cy, a,
                () -> Util.getPlatform().openUri(STRONA));
        y += WYS + ODSTEP;
        // pod spodem para: opcje i wyjscie
        float pol = (SZER - ODSTEP) / 2f;
        // The quit button starts at -240 + 232 + 16 = 8, so both halves plus the gap fill exactly
        // SZER.
        przycisk(g, lewo, y, pol, Component.translatable("menu.options"), false, skal, cx, cy, a,
                () -> minecraft.gui.setScreen(new OptionsScreen(this, minecraft.options, false)));
        przycisk(g, lewo + pol + ODSTEP, y, pol, Component.translatable("menu.quit"), false, skal, cx, cy, a,
                () -> minecraft.stop());
        if (sw) {
            Swieta.okruchy(g, a);
        }

        // Popped before the footer so the footer and switcher use unscaled divided coordinates.
        g.pose().popMatrix();

        // stopka z wersja
        String wersja = "Talmelix Client " + wersjaModa() + " \u2014 Minecraft "
                + SharedConstants.getCurrentVersion().name();
        Rysuj.tekstL(g, font, Component.literal(wersja), 16, h - 30, 1f, Rysuj.alfa(DRUGI, a));
        // link na strone
        Component strona = Component.literal("projekt.example");
        float szerStr = Rysuj.szerokosc(font, strona, 1f);
        boolean hover = mx >= w - 16 - szerStr && my >= h - 34;
        Rysuj.tekstL(g, font, hover ? strona.copy().withStyle(ChatFormatting.UNDERLINE) : strona,
                w - 16 - szerStr, h - 30, 1f, Rysuj.alfa(hover ? (hw ? Halloween.POMARANCZ : sw ? Swieta.LOD : 0xFFF2C94C) : DRUGI, a));
        // The footer link's target covers 26 units starting just above its text line.
        kliki.add(new Klik(w - 16 - szerStr, h - 34, szerStr, 26, () -> Util.getPlatform().openUri(STRONA)));

        // Drawn after the menu, so its tiles overlay everything and their Kliki come last.
        przelacznik(g, w, h, a);
        Rysuj.koniec(g);
    }

    private boolean sw;                                 // czy aktywny motyw swiateczny

    // czas poprzedniej klatki dla animacji przelacznika
    private long ostatniaKlatka = System.nanoTime();

    // wymiary kafli przelacznika motywow
    private static final int KAFEL = 40, ZAKLADKA = 20, ROZSTEP = 8;

    private void przelacznik(GuiGraphicsExtractor g, float w, float h, float a) {
        String[] motywy = {"TALMELIX", "HALLOWEEN", "SWIETA"};
        int n = motywy.length;
        // Index matches the order of motywy.
        int wybrany = hw ? 1 : sw ? 2 : 0;

        // krok czasu ograniczony, zeby po dlugiej przerwie animacja nie skakala
        long teraz = System.nanoTime();
        // Capping dt at 0.1 s limits how far rozwin moves after a stall.
        float dt = Math.min(0.1f, (teraz - ostatniaKlatka) / 1_000_000_000f);
        ostatniaKlatka = teraz;

        // kafle zakotwiczone z prawej; "rozwin" plynnie dazy do stanu najechania
        float krok = ZAKLADKA + (KAFEL + ROZSTEP - ZAKLADKA) * Rysuj.easeOut(rozwin);
        float prawo = w - 20, y = 20;
        float x0 = prawo - (KAFEL + krok * (n - 1));
        // The hover box is padded by ROZSTEP and follows x0, so it widens as the row expands and
        // the mouse stays inside.
        boolean nad = mx >= x0 - ROZSTEP && mx <= prawo + ROZSTEP
                && my >= y - ROZSTEP && my <= y + KAFEL + ROZSTEP;
        // Exponential approach toward 1 or 0; at dt of about 0.0167 s each frame closes 23% of the
        // gap.
        rozwin += ((nad ? 1 : 0) - rozwin) * Math.min(1f, dt * 14f);

        int wskazany = -1;
        // Runs n + 1 times: the selected index is skipped in place and drawn at k = n, so with
        // wybrany = 1 the order is 0, 2, 1.
        for (int k = 0; k <= n; k++) {
            // wybrany kafel pomijamy w kolejce i rysujemy na koncu, zeby byl na wierzchu
            int i = k < n ? k : wybrany;
            if (k < n && i == wybrany) {
                continue;
            }
            float x = x0 + i * krok;
            // Tiles react to the mouse only once the row is more than 60% expanded.
            boolean hover = nad && rozwin > 0.6f && mx >= x && mx <= x + KAFEL && my >= y && my <= y + KAFEL;
            if (hover) {
                wskazany = i;
            }

            boolean ten = i == wybrany;
            int akcent = i == 1 ? Halloween.POMARANCZ : i == 2 ? Swieta.LOD : 0xFFF2C94C;
            Rysuj.sprite(g, "maly", x, y, KAFEL, KAFEL, Rysuj.alfa(
                    i == 1 ? Halloween.PRZYCISK_HOVER : i == 2 ? Swieta.PRZYCISK_HOVER : PRZYCISK_HOVER, a));
            Rysuj.sprite(g, "maly_obrys", x, y, KAFEL, KAFEL,
                    Rysuj.alfa(ten || hover ? akcent : PRZYCISK_RAMKA, a));

            if (i == 1) {
                Halloween.dynia(g, x + 9, y + 11, 1, Halloween.czas(), 0, a, false);
            } else if (i == 2) {
                Swieta.ikona(g, x + 7, y + 3, a);
            } else {
                g.blitSprite(RenderPipelines.GUI_TEXTURED, TalmelixClient.id("logo_menu"),
                        Math.round(x + 8), Math.round(y + 8), 24, 24, Rysuj.alfa(0xFFFFFFFF, a));
            }

            // Tiles become clickable under the same threshold, so overlapping collapsed tiles
            // never take clicks.
            if (rozwin > 0.6f) {
                String motyw = motywy[i];
                kliki.add(new Klik(x, y, KAFEL, KAFEL, () -> {
                    Dzwieki.klik();
                    // Stores the chosen name in the config and saves it immediately.
                    TalmelixClient.konfig.menuMotyw = motyw;
                    TalmelixClient.konfig.zapisz();
                }));
            }
        }

        // podpis wskazanego motywu
        if (wskazany >= 0) {
            Component nazwa = Component.literal(Jezyk.t(wskazany == 1 ? "tytul.motyw.halloween"
                    : wskazany == 2 ? "tytul.motyw.swieta" : "tytul.motyw.talmelix"));
            // zeby podpis nie zjechal za prawa krawedz ekranu
            float srodek = Math.min(x0 + wskazany * krok + KAFEL / 2f,
                    w - 10 - Rysuj.szerokosc(font, nazwa, 1f) / 2f);
            // srodek is the tile centre, limited so the label's right edge stays 10 units inside
            // the screen.
            Rysuj.tekst(g, font, nazwa, srodek, y + KAFEL + ROZSTEP, 1f, Rysuj.alfa(TEKST, a));
        }
    }

    /** {@code zloty} = wyrozniony, pelny przycisk bez obwodki. */
    private void przycisk(GuiGraphicsExtractor g, float x, float y, float w, Component tekst, boolean zloty,
            float s, float x0, float y0, float a, Runnable akcja) {
        // hitbox w ekranie (po skali), rysunek w swoim ukladzie
        float ex = x0 + x * s, ey = y0 + y * s, ew = w * s, eh = WYS * s;
        // Hover compares the divided mouse with the scaled rectangle, while drawing below uses
        // local coordinates under the pose matrix.
        boolean hover = mx >= ex && mx <= ex + ew && my >= ey && my <= ey + eh;

        if (zloty) {
            int kolor = hw ? (hover ? Halloween.POMARANCZ_JASNY : Halloween.POMARANCZ)
                    : sw ? (hover ? Swieta.LOD_JASNY : Swieta.LOD)
                    : (hover ? 0xFFFFD970 : 0xFFF2C94C);
            Rysuj.sprite(g, "maly", x, y, w, WYS, Rysuj.alfa(kolor, a));
        } else {
            // zwykly przycisk: tlo i obwodka
            int tlo = hw ? (hover ? Halloween.PRZYCISK_HOVER : Halloween.PRZYCISK)
                    : sw ? (hover ? Swieta.PRZYCISK_HOVER : Swieta.PRZYCISK)
                    : (hover ? PRZYCISK_HOVER : PRZYCISK);
            int ramka = hw ? (hover ? 0x99FF8C1A : Halloween.RAMKA)
                    : sw ? (hover ? Swieta.RAMKA_HOVER : Swieta.RAMKA)
                    : (hover ? 0x66F2C94C : PRZYCISK_RAMKA);
            Rysuj.sprite(g, "maly", x, y, w, WYS, Rysuj.alfa(tlo, a));
            Rysuj.sprite(g, "maly_obrys", x, y, w, WYS, Rysuj.alfa(ramka, a));
        }

        if (zloty) {
            // The highlighted button draws from a computed left edge at scale 2; both branches
            // centre the label on the button.
            Rysuj.tekstL(g, font, tekst, x + w / 2f - Rysuj.szerokosc(font, tekst, 2f) / 2f, y + WYS / 2f - 18,
                    2f, Rysuj.alfa(hw ? Halloween.NA_POMARANCZU : sw ? Swieta.NA_LODZIE : NA_ZLOCIE, a));
        } else {
            Rysuj.tekst(g, font, tekst, x + w / 2f, y + WYS / 2f - 18, 2f, Rysuj.alfa(TEKST, a));
        }
        if (sw) {
            Swieta.przycisk(g, x, y, w, WYS, hover, a);
        }

        // The stored action plays the click sound before running the button's own action.
        kliki.add(new Klik(ex, ey, ew, eh, () -> {
            Dzwieki.klik();
            akcja.run();
        }));
    }

    private static String wersjaModa() {
        // Falls back to "?" when no mod container with id "talmelix" is found.
        return FabricLoader.getInstance().getModContainer("talmelix")
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("?");
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean podwojny) {
        if (e.button() == 0) {
            // Same division as in rendering, so clicks line up with the Klik bounds.
            double x = e.x() / Rysuj.SKALA, y = e.y() / Rysuj.SKALA;
            // Iterates over a copy so that an action changing kliki cannot disturb the loop.
            for (Klik k : new ArrayList<>(kliki)) {
                if (k.trafia(x, y)) {
                    k.akcja().run();
                    // Only the first matching area runs; later overlapping ones are ignored.
                    return true;
                }
            }
        }
        // Other mouse buttons and misses go to the default Screen handling.
        return super.mouseClicked(e, podwojny);
    }
}
