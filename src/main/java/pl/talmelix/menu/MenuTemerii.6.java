/*
 * A settings screen for a game client that draws each module's options as cards of rows and
 * records a clickable area for every control as it draws. Each settings method starts a card, then
 * passes the running y coordinate from one row helper to the next, so rows stack without fixed
 * offsets. The click actions change the shared Konfig held by TalmelixClient, and the next frame
 * draws those values. The public pokaz methods set the tab, module and sub-tab fields, so the next
 * draw opens the requested panel.
 */
package pl.talmelix.menu;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.atmosfera.Motywy;
import pl.talmelix.atmosfera.Niebo;
import pl.talmelix.atmosfera.PodgladNieba;
import pl.talmelix.moduly.Modul;
import pl.talmelix.ping.Dzwieki;
import pl.talmelix.ping.Rysuj;

public final class MenuTemerii extends Screen {

    /**
     * Each tab keeps an icon key. Its display name is looked up in Jezyk under "menu.zakladka."
     * plus the constant name, e.g. DRUZYNA reads "menu.zakladka.DRUZYNA", so renaming a constant
     * changes its translation key.
     */
    private enum Zakladka {
        DRUZYNA("menu_druzyna"), MAPA("menu_mapa"), STATY("menu_staty"),
        MODULY("menu_moduly"), KOSMETYKI("menu_kosmetyki"), PINGI("menu_pingi"),
        KONTO("menu_konto"), OGLOSZENIA("menu_ogloszenia"), CHANGELOG("menu_changelog");

        final String ikona;

        Zakladka(String ikona) {
            this.ikona = ikona;
        }

        String nazwa() {
            return Jezyk.t("menu.zakladka." + name());
        }
    }

    /** Obszar klikalny. */
    record Klik(float x, float y, float w, float h, Runnable akcja) {
        /**
         * All four edges count as hits: for Klik(10, 20, 30, 40) the point (40, 60) hits, while
         * (40.1, 60) misses.
         */
        boolean trafia(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }

    private Zakladka zakladka = MenuTemerii.ostatnia;
    /**
     * Millisecond timestamp of the last tab switch. It starts at otwarte and pokazUstawieniaCzatu
     * resets it to the current time.
     */
    private long zmiana = otwarte;
    /**
     * Filled during drawing: every control appends its bounds together with the Runnable to run
     * when a click lands inside.
     */
    private final List<Klik> kliki = new ArrayList<>();
    /**
     * Scroll offset, set back to 0 whenever a new panel or sub-tab opens so its content starts at
     * the top.
     */
    private float przewin;
    private EditBox poleCzatu;
    private KartaSocjalna karta;
    /**
     * Static, so whether the social card is slid out carries over to later instances of this
     * screen; pokazCzat sets it.
     */
    private static boolean kartaWysunieta;
    private boolean listaJezykow;
    /**
     * The module whose settings panel is shown; the pokaz methods set it.
     */
    private Modul ustawienia;

    /**
     * Draws the module header, then one card 76 px below the top that holds the mode chips, the
     * distance counter and the key binding row.
     */
    private void ustawieniaFreelooka(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        naglowekModulu(g, Modul.FREELOOK, x, y, a);
        Konfig k = TalmelixClient.konfig;
        float ky = y + 76;
        float srodek = 14;
        karta(g, x, ky, w, 174, a);
        float ry = ky;
        String[] tryby = {Jezyk.t("fl.przytrzymaj"), Jezyk.t("fl.przelacz")};
        // The label row ends where the chip group begins, because the chips are right-aligned at x
        // + w - 18 and szerChipow gives their total width.
        wiersz(g, x, ry, Jezyk.t("fl.tryb"), Jezyk.t("fl.tryb_opis"), x + w - 18 - szerChipow(tryby), a);
        // Index 1 is selected only when flTryb equals "PRZELACZ", so any other stored value shows
        // as hold mode; a click writes one of the two strings back.
        chipy(g, x + w - 18, ry + srodek, a, tryby, i -> i == ("PRZELACZ".equals(k.flTryb) ? 1 : 0),
                i -> k.flTryb = i == 0 ? "PRZYTRZYMAJ" : "PRZELACZ");
        ry = separator(g, x, ry, w, a);
        // The distance is rounded before each one-metre step and clamped to 2..12: 11.6 rounds to
        // 12, then 13 clamps to 12; 2.4 minus one gives 1, which clamps to 2.
        ry = wierszLicznika(g, x, ry, w, a, "fl.odleglosc", Math.round(k.flOdleglosc) + " m",
                () -> k.flOdleglosc = Math.max(2f, Math.round(k.flOdleglosc) - 1),
                () -> k.flOdleglosc = Math.min(12f, Math.round(k.flOdleglosc) + 1));
        String klawisz = TalmelixClient.klawiszFreelook.getTranslatedKeyMessage().getString();
        // klawisz returns the left edge of the key badge it drew, and the label row stops 8 px
        // before that edge.
        float lewo = klawisz(g, x + w - 18, ry + srodek, klawisz, "", a);
        wiersz(g, x, ry, Jezyk.t("fl.klawisz"), Jezyk.t("fl.klawisz_opis"), lewo - 8, a);
    }

    /**
     * Sub-tab of the visuals panel. Any value other than KLIMAT, TRAFIENIA or KOLORY draws the sky
     * grid through the switch default.
     */
    private String wizZakladka = "NIEBO";
    /**
     * Height of the visuals content from the last draw, measured from the panel top.
     */
    private float wizWysokosc = 600;

    private void ustawieniaWizualiow(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        naglowekModulu(g, Modul.WIZUALIA, x, y, a);
        Konfig k = TalmelixClient.konfig;
        float ky = y + 76;
        float srodek = 14;
        // Pasek podzakładek wizualiów.
        float zx = x;
        // Each sub-tab is its text width plus 28 px of padding and sits 6 px after the previous
        // one, so a 50 px label gives a 78 px tab and the next tab starts 84 px later.
        for (String z : new String[]{"NIEBO", "KLIMAT", "TRAFIENIA", "KOLORY"}) {
            String n = Jezyk.t("wiz." + z);
            float zw = szerB(n) + 28;
            boolean wyb = z.equals(wizZakladka);
            boolean hover = najechane(zx, ky, zw, 32);
            if (wyb) {
                Rysuj.sprite(g, "maly", zx, ky, zw, 32, Rysuj.alfa(-865972, a));
                tb(g, n, zx + 14, ky + 7, 1f, -15068155, a);
            } else {
                Rysuj.sprite(g, "maly", zx, ky, zw, 32, Rysuj.alfa(hover ? 956301311 : 536870911, a));
                Rysuj.sprite(g, "maly_obrys", zx, ky, zw, 32, Rysuj.alfa(872415231, a));
                t(g, n, zx + 14, ky + 7, -1512207, a);
            }
            // Switching sub-tab also returns the scroll to the top and plays the click sound.
            kliki.add(new Klik(zx, ky, zw, 32, () -> {
                wizZakladka = z;
                przewin = 0;
                Dzwieki.klik();
            }));
            zx += zw + 6;
        }
        float cy = ky + 48;
        // Each sub-tab method returns the y just below the last thing it drew.
        float koniec = switch (wizZakladka) {
            case "KLIMAT" -> wizKlimat(g, x, cy, w, a, k, srodek);
            case "TRAFIENIA" -> wizTrafienia(g, x, cy, w, a, k, srodek);
            case "KOLORY" -> wizKolory(g, x, cy, w, a, k, srodek);
            default -> wizNiebo(g, x, cy, w, a, k, srodek);
        };
        // The 16 px added after the content bottom leaves a bottom margin.
        wizWysokosc = koniec - y + 16;
    }

    private float wizNiebo(GuiGraphicsExtractor g, float x, float y, float w, float a, Konfig k, float srodek) {
        karta(g, x, y, w, 116, a);
        // The toggle writes the inverted current state into k.moduly under the "NIEBO" key.
        float ry = wierszPrzelacznika(g, x, y, w, a, "wiz.niebo_wl", Modul.NIEBO.wlaczony(),
                () -> k.moduly.put("NIEBO", !Modul.NIEBO.wlaczony()));
        String[] dzien = {"PELNE", "LEKKIE", "NOC"};
        String[] nazwy = {Jezyk.t("wiz.pelne"), Jezyk.t("wiz.lekkie"), Jezyk.t("wiz.noc")};
        wiersz(g, x, ry, Jezyk.t("wiz.dzien"), Jezyk.t("wiz.dzien_opis"), x + w - 18 - szerChipow(nazwy), a);
        // The translated names and the internal ids share indexes, so the order of both arrays
        // must match.
        chipy(g, x + w - 18, ry + srodek, a, nazwy, i -> dzien[i].equals(k.nbDzien), i -> k.nbDzien = dzien[i]);
        // Siatka kafelków z podglądem każdego stylu nieba.
        float gy = ry + 58 + 16;
        Niebo.Styl[] style = Niebo.Styl.values();
        Niebo.Styl obecny = Niebo.styl();
        // Four columns when the width is at least 760, else three. At w = 760 each tile is (760 -
        // 30) / 4 = 182.5 wide and round(113.15) + 34 = 147 tall.
        int kol = w >= 760 ? 4 : 3;
        float gap = 10;
        float kw = (w - gap * (kol - 1)) / kol;
        float kh = Math.round(kw * 0.62f) + 34;
        for (int i = 0; i < style.length; i++) {
            Niebo.Styl s = style[i];
            // Tiles fill row by row: the column is i % kol and the row is i / kol.
            float kx = x + i % kol * (kw + gap);
            float kyy = gy + i / kol * (kh + gap);
            // A tile is highlighted only when its style is the current one and the sky module is
            // on.
            boolean wyb = s == obecny && Modul.NIEBO.wlaczony();
            boolean hover = najechane(kx, kyy, kw, kh);
            Rysuj.sprite(g, "panel", kx, kyy, kw, kh, Rysuj.alfa(-15262940, a));
            // The clip is inset 6 px on the sides and top and stops 32 px above the tile bottom to
            // keep the name strip clear. The preview height kh - 38 equals those 6 + 32 px.
            g.enableScissor(Math.round(kx + 6), Math.round(kyy + 6), Math.round(kx + kw - 6),
                    Math.round(kyy + kh - 32));
            PodgladNieba.rysuj(g, s, kx + 6, kyy + 6, kw - 12, kh - 38, a);
            g.disableScissor();
            t(g, przytnij(s.nazwa(), kw - 24), kx + 12, kyy + kh - 26, wyb ? -865972 : -1512207, a);
            Rysuj.sprite(g, "panel_obrys", kx, kyy, kw, kh,
                    Rysuj.alfa(wyb ? -420296372 : hover ? 1442840575 : 452984831, a));
            // Choosing a tile stores the style name and also turns the sky module on, both inside
            // zmienHud.
            kliki.add(new Klik(kx, kyy, kw, kh, () -> zmienHud(() -> {
                k.nbStyl = s.name();
                k.moduly.put("NIEBO", true);
            })));
        }
        // Uses ceiling division for the row count: 7 styles in 3 columns gives (7 + 2) / 3 = 3
        // rows of kh + gap each.
        return gy + (style.length + kol - 1) / kol * (kh + gap);
    }

    private float wizKlimat(GuiGraphicsExtractor g, float x, float y, float w, float a, Konfig k, float srodek) {
        karta(g, x, y, w, 522, a);
        float ry = wierszPrzelacznika(g, x, y, w, a, "wiz.drobinki", Modul.ATMOSFERA.wlaczony(),
                () -> k.moduly.put("ATMOSFERA", !Modul.ATMOSFERA.wlaczony()));
        String[] style = {"ISKRY", "PYL", "PLATKI", "SNIEG"};
        String[] ns = {Jezyk.t("at.iskry"), Jezyk.t("at.pyl"), Jezyk.t("at.platki"), Jezyk.t("at.snieg")};
        wiersz(g, x, ry, Jezyk.t("at.styl"), Jezyk.t("at.styl_opis"), x + w - 18 - szerChipow(ns), a);
        chipy(g, x + w - 18, ry + srodek, a, ns, i -> style[i].equals(k.atStyl), i -> k.atStyl = style[i]);
        ry = separator(g, x, ry, w, a);
        String[] kolory = {"FIOLET", "ZLOTO", "BIEL", "BLEKIT"};
        String[] nk = {Jezyk.t("at.fiolet"), Jezyk.t("at.zloto"), Jezyk.t("at.biel"), Jezyk.t("at.blekit")};
        wiersz(g, x, ry, Jezyk.t("at.kolor"), Jezyk.t("at.kolor_opis"), x + w - 18 - szerChipow(nk), a);
        chipy(g, x + w - 18, ry + srodek, a, nk, i -> kolory[i].equals(k.atKolor), i -> k.atKolor = kolory[i]);
        ry = separator(g, x, ry, w, a);
        // Particle density moves in steps of 20, clamped to 20..300.
        ry = wierszLicznika(g, x, ry, w, a, "at.gestosc", String.valueOf(k.atGestosc),
                () -> k.atGestosc = Math.max(20, k.atGestosc - 20), () -> k.atGestosc = Math.min(300, k.atGestosc + 20));
        ry = wierszPrzelacznika(g, x, ry, w, a, "wiz.mgla", Modul.MGLA.wlaczony(),
                () -> k.moduly.put("MGLA", !Modul.MGLA.wlaczony()));
        // Fog values move in tenths and are rounded after each step so float drift does not build
        // up: 0.3 minus 0.1 gives round(2.0) / 10 = 0.2, shown as 20%.
        ry = wierszLicznika(g, x, ry, w, a, "mg.gestosc", Math.round(k.mgGestosc * 100) + "%",
                () -> k.mgGestosc = Math.max(0f, Math.round((k.mgGestosc - 0.1f) * 10) / 10f),
                () -> k.mgGestosc = Math.min(1f, Math.round((k.mgGestosc + 0.1f) * 10) / 10f));
        ry = wierszLicznika(g, x, ry, w, a, "mg.barwa", Math.round(k.mgBarwa * 100) + "%",
                () -> k.mgBarwa = Math.max(0f, Math.round((k.mgBarwa - 0.1f) * 10) / 10f),
                () -> k.mgBarwa = Math.min(1f, Math.round((k.mgBarwa + 0.1f) * 10) / 10f));
        ry = wierszPrzelacznika(g, x, ry, w, a, "mg.ziemia", k.mgZiemia, () -> k.mgZiemia = !k.mgZiemia);
        return wierszPrzelacznika(g, x, ry, w, a, "wiz.kaluze", k.dzKaluze, () -> k.dzKaluze = !k.dzKaluze);
    }

    private float wizTrafienia(GuiGraphicsExtractor g, float x, float y, float w, float a, Konfig k, float srodek) {
        karta(g, x, y, w, 348, a);
        float ry = wierszPrzelacznika(g, x, y, w, a, "wiz.trafienia_wl", Modul.TRAFIENIA.wlaczony(),
                () -> k.moduly.put("TRAFIENIA", !Modul.TRAFIENIA.wlaczony()));
        String[] style = {"FARBA", "ISKRY", "KRYSZTAL", "KREGI"};
        String[] ns = new String[style.length];
        for (int i = 0; i < style.length; i++) {
            ns[i] = Jezyk.t("tr.styl." + style[i]);
        }
        wiersz(g, x, ry, Jezyk.t("tr.styl"), Jezyk.t("tr.styl_opis"), x + w - 18 - szerChipow(ns), a);
        chipy(g, x + w - 18, ry + srodek, a, ns, i -> style[i].equals(k.trStyl), i -> k.trStyl = style[i]);
        ry = separator(g, x, ry, w, a);
        String[] kolory = {"BLEKIT", "FIOLET", "ZLOTO", "CZERWIEN"};
        String[] nazwy = {Jezyk.t("at.blekit"), Jezyk.t("at.fiolet"), Jezyk.t("at.zloto"), Jezyk.t("tr.czerwien")};
        wiersz(g, x, ry, Jezyk.t("at.kolor"), Jezyk.t("tr.kolor_opis"), x + w - 18 - szerChipow(nazwy), a);
        chipy(g, x + w - 18, ry + srodek, a, nazwy, i -> kolory[i].equals(k.trKolor), i -> k.trKolor = kolory[i]);
        ry = separator(g, x, ry, w, a);
        // Strength moves in quarters within 0.5..2: 1.0 plus 0.25 gives round(5) / 4 = 1.25, shown
        // as 125%.
        ry = wierszLicznika(g, x, ry, w, a, "tr.sila", Math.round(k.trSila * 100) + "%",
                () -> k.trSila = Math.max(0.5f, Math.round((k.trSila - 0.25f) * 4) / 4f),
                () -> k.trSila = Math.min(2f, Math.round((k.trSila + 0.25f) * 4) / 4f));
        ry = wierszPrzelacznika(g, x, ry, w, a, "tr.plamy", k.trPlamy, () -> k.trPlamy = !k.trPlamy);
        return wierszPrzelacznika(g, x, ry, w, a, "tr.fala", k.trFala, () -> k.trFala = !k.trFala);
    }

    private float wizKolory(GuiGraphicsExtractor g, float x, float y, float w, float a, Konfig k, float srodek) {
        karta(g, x, y, w, 406, a);
        float ry = wierszPrzelacznika(g, x, y, w, a, "wiz.shadery_wl", Modul.SHADERY.wlaczony(),
                () -> k.moduly.put("SHADERY", !Modul.SHADERY.wlaczony()));
        // Chip labels are the Motywy.NAZWY ids with an "sh." prefix. A click goes through
        // Motywy.zastosuj instead of writing a field, while the selection is still read from
        // k.shMotyw.
        String[] motywy = Motywy.NAZWY;
        String[] nazwy = new String[motywy.length];
        for (int i = 0; i < motywy.length; i++) {
            nazwy[i] = Jezyk.t("sh." + motywy[i]);
        }
        wiersz(g, x, ry, Jezyk.t("sh.motyw"), Jezyk.t("sh.motyw_opis"), x + w - 18 - szerChipow(nazwy), a);
        chipy(g, x + w - 18, ry + srodek, a, nazwy, i -> motywy[i].equals(k.shMotyw),
                i -> Motywy.zastosuj(motywy[i]));
        ry = separator(g, x, ry, w, a);
        ry = wierszLicznika(g, x, ry, w, a, "sh.bloom", Math.round(k.shBloom * 100) + "%",
                () -> k.shBloom = Math.max(0f, Math.round((k.shBloom - 0.1f) * 10) / 10f),
                () -> k.shBloom = Math.min(2f, Math.round((k.shBloom + 0.1f) * 10) / 10f));
        // Saturation moves in steps of 0.05, rounded to twentieths and clamped to 0.5..1.8.
        ry = wierszLicznika(g, x, ry, w, a, "sh.nasycenie", Math.round(k.shNasycenie * 100) + "%",
                () -> k.shNasycenie = Math.max(0.5f, Math.round((k.shNasycenie - 0.05f) * 20) / 20f),
                () -> k.shNasycenie = Math.min(1.8f, Math.round((k.shNasycenie + 0.05f) * 20) / 20f));
        ry = wierszLicznika(g, x, ry, w, a, "sh.kontrast", Math.round(k.shKontrast * 100) + "%",
                () -> k.shKontrast = Math.max(0f, Math.round((k.shKontrast - 0.05f) * 20) / 20f),
                () -> k.shKontrast = Math.min(1f, Math.round((k.shKontrast + 0.05f) * 20) / 20f));
        ry = wierszLicznika(g, x, ry, w, a, "sh.winieta", Math.round(k.shWinieta * 100) + "%",
                () -> k.shWinieta = Math.max(0f, Math.round((k.shWinieta - 0.05f) * 20) / 20f),
                () -> k.shWinieta = Math.min(1f, Math.round((k.shWinieta + 0.05f) * 20) / 20f));
        return wierszLicznika(g, x, ry, w, a, "sh.ton", Math.round(k.shTon * 100) + "%",
                () -> k.shTon = Math.max(0f, Math.round((k.shTon - 0.1f) * 10) / 10f),
                () -> k.shTon = Math.min(1f, Math.round((k.shTon + 0.1f) * 10) / 10f));
    }

    /**
     * Opens the modules tab on the visuals panel at the given sub-tab, scrolled to the top. The
     * string is not checked, and an unknown value draws the sky grid.
     */
    public void pokazWizualia(String zakladkaWiz) {
        zakladka = Zakladka.MODULY;
        ustawienia = Modul.WIZUALIA;
        wizZakladka = zakladkaWiz;
        przewin = 0;
    }

    /** Ustawienia modułów Fullbright, Zoom i (domyślnie) czasu/pogody. */
    private void ustawieniaUtilsow(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        // The header follows whichever module is in ustawienia. Any module other than FULLBRIGHT
        // or ZOOM gets the time and weather card.
        naglowekModulu(g, ustawienia, x, y, a);
        Konfig k = TalmelixClient.konfig;
        float ky = y + 76;
        float srodek = 14;
        if (ustawienia == Modul.FULLBRIGHT) {
            karta(g, x, ky, w, 58, a);
            // Brightness moves in tenths, with 0.1 as the lowest value and 1 as the highest.
            wierszLicznika(g, x, ky, w, a, "fb.jasnosc", Math.round(k.fbJasnosc * 100) + "%",
                    () -> k.fbJasnosc = Math.max(0.1f, Math.round((k.fbJasnosc - 0.1f) * 10) / 10f),
                    () -> k.fbJasnosc = Math.min(1f, Math.round((k.fbJasnosc + 0.1f) * 10) / 10f));
        } else if (ustawienia == Modul.ZOOM) {
            karta(g, x, ky, w, 232, a);
            // Zoom moves in half-steps within 1.5..30, and the label is rounded to one decimal
            // with a multiplication sign: 2.0 shows as "2.0×", and stepping down from 1.5 gives
            // 1.0, which clamps back to 1.5.
            float ry = wierszLicznika(g, x, ky, w, a, "zm.poziom", Math.round(k.zmPoziom * 10) / 10f + "\u00d7",
                    () -> k.zmPoziom = Math.max(1.5f, Math.round((k.zmPoziom - 0.5f) * 2) / 2f),
                    () -> k.zmPoziom = Math.min(30f, Math.round((k.zmPoziom + 0.5f) * 2) / 2f));
            ry = wierszPrzelacznika(g, x, ry, w, a, "zm.plynnie", k.zmPlynnie, () -> k.zmPlynnie = !k.zmPlynnie);
            ry = wierszPrzelacznika(g, x, ry, w, a, "zm.kolko", k.zmKolko, () -> k.zmKolko = !k.zmKolko);
            String klawisz = TalmelixClient.klawiszZoom.getTranslatedKeyMessage().getString();
            float lewo = klawisz(g, x + w - 18, ry + srodek, klawisz, "", a);
            wiersz(g, x, ry, Jezyk.t("fl.klawisz"), Jezyk.t("fl.klawisz_opis"), lewo - 8, a);
        } else {
            karta(g, x, ky, w, 116, a);
            String[] pory = {"BEZ", "RANO", "DZIEN", "ZACHOD", "NOC"};
            String[] np = new String[pory.length];
            for (int i = 0; i < pory.length; i++) {
                np[i] = Jezyk.t("cz." + pory[i]);
            }
            wiersz(g, x, ky, Jezyk.t("cz.pora"), Jezyk.t("cz.pora_opis"), x + w - 18 - szerChipow(np), a);
            chipy(g, x + w - 18, ky + srodek, a, np, i -> pory[i].equals(k.czPora), i -> k.czPora = pory[i]);
            // separator draws a divider under the time row and returns the y where the weather row
            // starts.
            float ry = separator(g, x, ky, w, a);
            String[] pogody = {"BEZ", "CZYSTO", "DESZCZ", "BURZA"};
            String[] nw = new String[pogody.length];
            for (int i = 0; i < pogody.length; i++) {
                nw[i] = Jezyk.t("cz.p." + pogody[i]);
            }
            wiersz(g, x, ry, Jezyk.t("cz.pogoda"), Jezyk.t("cz.pogoda_opis"), x + w - 18 - szerChipow(nw), a);
            chipy(g, x + w - 18, ry + srodek, a, nw, i -> pogody[i].equals(k.czPogoda),
                    i -> k.czPogoda = pogody[i]);
        }
    }

    /**
     * Unlike pokazUstawieniaCzatu, this keeps the current scroll offset and change time.
     */
    public void pokazUstawieniaFreelooka() {
        zakladka = Zakladka.MODULY;
        ustawienia = Modul.FREELOOK;
    }

    public void pokazUstawieniaZdrowia() {
        zakladka = Zakladka.MODULY;
        ustawienia = Modul.ZDROWIE;
    }

    /**
     * ustawienia is assigned after przelacz returns, so the chat module is the one shown whatever
     * przelacz leaves in that field.
     */
    public void pokazUstawieniaCzatu() {
        listaJezykow = false;
        przelacz(Zakladka.MODULY);
        ustawienia = Modul.CZAT;
        przewin = 0;
        zmiana = System.currentTimeMillis();
    }

    /**
     * Sets the channel on KartaSocjalna and slides the card out. The flag is static, so it stays
     * set for later instances of this screen.
     */
    public void pokazCzat(String kanal) {
        KartaSocjalna.ustawKanal(kanal);
        kartaWysunieta = true;
    }

    /**
     * Needs poleCzatu to exist already. Focus is set on both the screen and the box so that typing
     * goes straight into the field.
     */
    public void wpiszCzat(String tekst) {
        poleCzatu.setValue(tekst);
        setFocused(poleCzatu);
        poleCzatu.setFocused(true);
    }

    /**
     * Like the freelook and health variants, this only switches the tab and the module and keeps
     * the scroll offset.
     */
    public void pokazUstawieniaKillfeedu() {
        zakladka = Zakladka.MODULY;
        ustawienia = Modul.KILLFEED;
    }
}
