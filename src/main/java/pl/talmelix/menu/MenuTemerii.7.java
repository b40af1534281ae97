/*
 * Settings screen drawn in immediate mode: each widget helper paints itself and appends a Klik
 * with its rectangle and action to kliki, so hit areas always match what was last drawn. The
 * module pages for the team HUD and music read and write the shared TalmelixClient.konfig directly.
 * Chip and counter clicks are routed through zmienHud, which applies the change, saves the config
 * and plays a click. The back link in a module header clears ustawienia to leave the module page.
 * Wardrobe fields hold the chosen category, preview rotation and a two-click purchase
 * confirmation.
 */
package pl.talmelix.menu;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.function.UnaryOperator;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.hud.HudUklad;
import pl.talmelix.kosmetyki.Pierniczki;
import pl.talmelix.kosmetyki.Szafa;
import pl.talmelix.moduly.Modul;
import pl.talmelix.muzyka.Motyw;
import pl.talmelix.muzyka.Napis;
import pl.talmelix.muzyka.Odtwarzacz;
import pl.talmelix.ping.Dzwieki;
import pl.talmelix.ping.Rysuj;

public final class MenuTemerii extends Screen {

    /**
     * Clickable rectangle with its action; trafia uses inclusive edges, so for x=10, w=34 a cursor
     * at 44 still hits.
     */
    record Klik(float x, float y, float w, float h, Runnable akcja) {
        boolean trafia(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }

    /**
     * Time of the last view change; the back link in naglowekModulu resets it to the current time.
     */
    private long zmiana = otwarte;
    /**
     * Hit regions appended by every widget as it is drawn; actions are only reachable through
     * entries added here.
     */
    private final List<Klik> kliki = new ArrayList<>();
    private KartaSocjalna karta;
    /**
     * Module whose settings page is open; null means no module page, which the back link restores.
     */
    private Modul ustawienia;

    private void zebatka(GuiGraphicsExtractor g, float x, float y, float a, Runnable akcja) {
        // Hover only brightens the background sprite; the icon colour stays fixed.
        boolean hover = najechane(x, y, 34, 28);
        Rysuj.sprite(g, "maly", x, y, 34, 28, Rysuj.alfa(hover ? 0x38FFFFFF : 0x1FFFFFFF, a));
        Rysuj.sprite(g, "maly_obrys", x, y, 34, 28, Rysuj.alfa(0x33FFFFFF, a));
        // Nine-by-nine pixel pattern of the icon, each '#' drawn as a 2x2 square.
        String[] z = {
                "...#.#...",
                "..#####..",
                ".##...##.",
                "##.....##",
                ".#.....#.",
                "##.....##",
                ".##...##.",
                "..#####..",
                "...#.#..."};
        int kol = Rysuj.alfa(0xFFE8ECF1, a);
        for (int yy = 0; yy < z.length; yy++) {
            for (int xx = 0; xx < 9; xx++) {
                if (z[yy].charAt(xx) == '#') {
                    // Offsets 8 and 5 centre the 18x18 pattern in the 34x28 box: 8+18+8 = 34 and
                    // 5+18+5 = 28.
                    int px = Math.round(x + 8 + xx * 2);
                    int py = Math.round(y + 5 + yy * 2);
                    g.fill(px, py, px + 2, py + 2, kol);
                }
            }
        }
        kliki.add(new Klik(x, y, 34, 28, akcja));
    }

    private void ustawieniaHud(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        naglowekModulu(g, Modul.HUD_DRUZYNY, x, y, a);
        Konfig k = TalmelixClient.konfig;
        // Rows start 76 below the header, below the title and back link; srodek is the vertical
        // offset of controls within a row.
        float ky = y + 76;
        float srodek = 14;
        karta(g, x, ky, w, 290, a);
        // ry advances through separator, which returns the y of the next row.
        float ry = ky;

        wiersz(g, x, ry, Jezyk.t("hud.styl"), Jezyk.t("hud.styl_opis"), a);
        chipy(g, x + w - 18, ry + srodek, a, new String[]{Jezyk.t("hud.kompakt"), Jezyk.t("hud.karty")},
                i -> i == ("KARTY".equals(k.hudStyl) ? 1 : 0), i -> k.hudStyl = i == 1 ? "KARTY" : "KOMPAKT");
        ry = separator(g, x, ry, w, a);
        wiersz(g, x, ry, Jezyk.t("hud.pokaz"), Jezyk.t("hud.pokaz_opis"), a);
        chipy(g, x + w - 18, ry + srodek, a,
                new String[]{Jezyk.t("hud.zycie"), Jezyk.t("hud.pancerz"), Jezyk.t("hud.jedzenie"), Jezyk.t("hud.ty")},
                i -> switch (i) {
                    case 0 -> k.hudZycie;
                    case 1 -> k.hudPancerz;
                    case 2 -> k.hudJedzenie;
                    default -> k.hudJa;
                }, i -> {
                    switch (i) {
                        case 0 -> k.hudZycie = !k.hudZycie;
                        case 1 -> k.hudPancerz = !k.hudPancerz;
                        case 2 -> k.hudJedzenie = !k.hudJedzenie;
                        default -> k.hudJa = !k.hudJa;
                    }
                });
        ry = separator(g, x, ry, w, a);
        wiersz(g, x, ry, Jezyk.t("hud.strona"), Jezyk.t("hud.strona_opis"), a);
        // As with the style row, any value other than "PRAWO" counts as left.
        chipy(g, x + w - 18, ry + srodek, a, new String[]{Jezyk.t("hud.lewo"), Jezyk.t("hud.prawo")},
                i -> i == ("PRAWO".equals(k.hudStrona) ? 1 : 0),
                i -> {
                    k.hudStrona = i == 1 ? "PRAWO" : "LEWO";
                    // Switching side resets the team element's saved layout position.
                    HudUklad.resetuj(HudUklad.Element.DRUZYNA);
                });
        ry = separator(g, x, ry, w, a);
        wiersz(g, x, ry, Jezyk.t("hud.rozmiar"), Jezyk.t("hud.rozmiar_opis"), a);
        // Size steps by 50 within 50..200, e.g. 150 -> 200, and a further click stays at 200.
        licznik(g, x + w - 172, ry + srodek, k.hudRozmiar + "%", a,
                () -> zmienHud(() -> k.hudRozmiar = Math.max(50, k.hudRozmiar - 50)),
                () -> zmienHud(() -> k.hudRozmiar = Math.min(200, k.hudRozmiar + 50)));
        ry = separator(g, x, ry, w, a);
        wiersz(g, x, ry, Jezyk.t("hud.max"), Jezyk.t("hud.max_opis"), a);
        // Player limit steps by 1 and is clamped to 1..12.
        licznik(g, x + w - 172, ry + srodek, String.valueOf(k.hudMaxGraczy), a,
                () -> zmienHud(() -> k.hudMaxGraczy = Math.max(1, k.hudMaxGraczy - 1)),
                () -> zmienHud(() -> k.hudMaxGraczy = Math.min(12, k.hudMaxGraczy + 1)));
    }

    private void naglowekModulu(GuiGraphicsExtractor g, Modul m, float x, float y, float a) {
        tb(g, m.nazwa(), x, y, 2f, 0xFFE8ECF1, a);
        String wstecz = Jezyk.t("modul.wstecz");
        // The back link's hit box is the text width plus 8 by 22 pixels, starting 2 above the
        // text.
        boolean hw = najechane(x, y + 40, szer(wstecz) + 8, 22);
        t(g, wstecz, x, y + 42, hw ? 0xFFE8ECF1 : 0xFF8B93A1, a);
        kliki.add(new Klik(x, y + 40, szer(wstecz) + 8, 22, () -> {
            ustawienia = null;
            zmiana = System.currentTimeMillis();
            Dzwieki.klik();
        }));
    }

    private void ustawieniaMuzyki(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        naglowekModulu(g, Modul.MUZYKA, x, y, a);
        Konfig k = TalmelixClient.konfig;
        float ky = y + 76;
        float srodek = 14;
        karta(g, x, ky, w, 580, a);
        float ry = ky;

        // Żywy stan odtwarzacza
        int poziom = Odtwarzacz.poziom();
        // Level 0 and level 2 each have their own dot colour; any other level uses the neutral
        // grey, which is also the status text colour for every level except 2.
        int kropka = poziom == 0 ? 0xFF5FD38D : poziom == 2 ? 0xFFFF6B6B : 0xFF8B93A1;
        Rysuj.sprite(g, "kolo", x + 18, ry + 12, 12, 12, Rysuj.alfa(kropka, a));
        t(g, Jezyk.t("muz.stan"), x + 38, ry + 8, 0xFFE8ECF1, a);
        // Status text is cut to the card width minus 36 so it cannot overflow.
        t(g, przytnij(Odtwarzacz.stan(), w - 36), x + 18, ry + 30,
                poziom == 2 ? 0xFFFF6B6B : 0xFF8B93A1, a);
        ry = separator(g, x, ry, w, a);

        Motyw wybrany = Motyw.zNazwy(k.muzMotyw);
        wiersz(g, x, ry, Jezyk.t("muz.motyw"), wybrany.nazwa(), a);
        Motyw[] mm = Motyw.values();
        // Swatches are 30 wide at a 36 pitch; starting at right-n*36+6 puts the last swatch's
        // right edge exactly at x+w-18, e.g. with 3 themes they start at right-102, right-66 and
        // right-30.
        float px = x + w - 18 - mm.length * 36 + 6;
        long teraz = System.currentTimeMillis();
        for (Motyw m : mm) {
            float sy = ry + srodek;
            boolean wyb = m == wybrany;
            boolean hover = najechane(px, sy, 30, 30);
            // próbki dryfują w czasie
            for (int i = 0; i < 30; i += 2) {
                // Fifteen 2-pixel strips sample the theme colour across the swatch; the time-based
                // drift makes the gradient move every frame.
                g.fill(Math.round(px + i), Math.round(sy),
                        Math.round(px + i + 2), Math.round(sy + 30),
                        Rysuj.alfa(m.kolor(i / 30f, Motyw.dryf(teraz, 9000L)), a));
            }
            if (wyb) Rysuj.ramka(g, Math.round(px - 4), Math.round(sy - 4), 38, 38, 2, Rysuj.alfa(0xFFF2C94C, a));
            else if (hover) Rysuj.ramka(g, Math.round(px - 4), Math.round(sy - 4), 38, 38, 2, Rysuj.alfa(0x66FFFFFF, a));
            // Stores the enum name, which Motyw.zNazwy reads back above.
            kliki.add(new Klik(px, sy, 30, 30, () -> zmienHud(() -> k.muzMotyw = m.name())));
            px += 36;
        }
        ry = separator(g, x, ry, w, a);

        wiersz(g, x, ry, Jezyk.t("muz.karta"), Jezyk.t("muz.karta_opis"), a);
        String[] tryby = {"ZAWSZE", "ZMIANA", "WYL"};
        chipy(g, x + w - 18, ry + srodek, a,
                new String[]{Jezyk.t("muz.zawsze"), Jezyk.t("muz.zmiana"), Jezyk.t("muz.wyl")},
                i -> tryby[i].equals(k.muzKarta), i -> k.muzKarta = tryby[i]);
        ry = separator(g, x, ry, w, a);
        wiersz(g, x, ry, Jezyk.t("hud.pokaz"), Jezyk.t("muz.pokaz_opis"), a);
        chipy(g, x + w - 18, ry + srodek, a,
                new String[]{Jezyk.t("muz.pastylka"), Jezyk.t("muz.tekst3d")},
                i -> i == 0 ? k.muzPastylka : k.muzTekst3d,
                i -> {
                    if (i == 0) k.muzPastylka = !k.muzPastylka;
                    else k.muzTekst3d = !k.muzTekst3d;
                });
        ry = separator(g, x, ry, w, a);
        String[] nazwyMiejsc = {Jezyk.t("muz.sciany"), Jezyk.t("muz.niebo")};
        wiersz(g, x, ry, Jezyk.t("muz.miejsca"), Jezyk.t("muz.miejsca_opis"),
                x + w - 18 - szerChipow(nazwyMiejsc), a);
        chipy(g, x + w - 18, ry + srodek, a, nazwyMiejsc,
                i -> i == 0 ? k.muzSciany : k.muzNiebo,
                i -> {
                    if (i == 0) k.muzSciany = !k.muzSciany;
                    else k.muzNiebo = !k.muzNiebo;
                });
        ry = separator(g, x, ry, w, a);
        wiersz(g, x, ry, Jezyk.t("muz.korekta"), Jezyk.t("muz.korekta_opis"), a);
        // krok ćwierć sekundy, zakres ±5 s
        licznik(g, x + w - 172, ry + srodek, String.format(Locale.ROOT, "%+.2fs", k.muzKorekta / 1000.0), a,
                () -> zmienHud(() -> k.muzKorekta = Math.max(-5000, k.muzKorekta - 250)),
                () -> zmienHud(() -> k.muzKorekta = Math.min(5000, k.muzKorekta + 250)));

        ry = separator(g, x, ry, w, a);
        String[] wyglady = {"CZYSTY", "KLASYCZNY"};
        String[] nazwyWygladow = {Jezyk.t("muz.czysty"), Jezyk.t("muz.klasyczny")};
        wiersz(g, x, ry, Jezyk.t("muz.tekst3d"), Jezyk.t("muz.czcionka_opis"),
                x + w - 172 - 12 - szerChipow(nazwyWygladow), a);
        // Chips end 12 pixels left of the counter, which starts at x+w-172, so both controls share
        // one row.
        chipy(g, x + w - 172 - 12, ry + srodek, a, nazwyWygladow,
                i -> wyglady[i].equals(k.muzWyglad)
                        || i == 0 && !"KLASYCZNY".equals(k.muzWyglad),
                i -> k.muzWyglad = wyglady[i]);
        licznik(g, x + w - 172, ry + srodek, k.muzRozmiar3d + "%", a,
                () -> zmienHud(() -> k.muzRozmiar3d = Math.max(50, k.muzRozmiar3d - 25)),
                () -> zmienHud(() -> k.muzRozmiar3d = Math.min(200, k.muzRozmiar3d + 25)));

        ry = separator(g, x, ry, w, a);
        // 198 is the width of wyborCzcionki: a 34-wide arrow at 0, another at 164, ending at 198.
        wiersz(g, x, ry, Jezyk.t("muz.czcionka_wiersz"), Jezyk.t("muz.czcionka_wiersz_opis"),
                x + w - 18 - 198, a);
        wyborCzcionki(g, x + w - 18 - 198, ry + srodek, a);
        // zachowanie napisu podczas walki
        ry = separator(g, x, ry, w, a);
        String[] walka = {"PRZYGAS", "UKRYJ", "NIC"};
        String[] nazwyWalki = {Jezyk.t("muz.przygas"), Jezyk.t("muz.ukryj"), Jezyk.t("muz.bez_zmian")};
        wiersz(g, x, ry, Jezyk.t("muz.walka"), Jezyk.t("muz.walka_opis"),
                x + w - 18 - szerChipow(nazwyWalki), a);
        chipy(g, x + w - 18, ry + srodek, a, nazwyWalki,
                i -> walka[i].equals(k.muzWalka), i -> k.muzWalka = walka[i]);
        ry = separator(g, x, ry, w, a);
        String[] znik = {"BLISKO", "NORMALNIE", "DALEKO", "NIE"};
        String[] nazwyZnik = {Jezyk.t("muz.z_blisko"), Jezyk.t("muz.z_srednio"),
                Jezyk.t("muz.z_daleko"), Jezyk.t("muz.z_nigdy")};
        wiersz(g, x, ry, Jezyk.t("muz.znikanie"), Jezyk.t("muz.znikanie_opis"),
                x + w - 18 - szerChipow(nazwyZnik), a);
        // As with the other string-backed rows, an unmatched stored value leaves all chips
        // unselected.
        chipy(g, x + w - 18, ry + srodek, a, nazwyZnik,
                i -> znik[i].equals(k.muzZnikanie), i -> k.muzZnikanie = znik[i]);
    }

    // wybór czcionki strzałkami; nazwa rysowana w wybranej czcionce
    private void wyborCzcionki(GuiGraphicsExtractor g, float x, float y, float a) {
        Konfig k = TalmelixClient.konfig;
        String[] cz = Napis.CZCIONKI;
        // indexOf returns -1 for a font not in the list; max maps it to the first font.
        int i = Math.max(0, Arrays.asList(cz).indexOf(k.muzCzcionka));
        przycisk(g, x, y, 34, "‹", a, () -> zmienHud(
                () -> k.muzCzcionka = cz[(i + cz.length - 1) % cz.length]));
        FontDescription czcionka = Napis.czcionka(cz[i]);
        MutableComponent nazwa =
                Component.literal(Jezyk.t("muz." + cz[i].toLowerCase(Locale.ROOT)));
        if (czcionka != null) {
            // The cast selects the withStyle overload that takes a style function; with no font
            // description the label keeps the default font.
            nazwa = nazwa.withStyle((UnaryOperator<Style>) st -> st.withFont(czcionka));
        }
        // Drawn at x+99, the midpoint of the 198-pixel span between the arrows.
        Rysuj.tekst(g, font, nazwa, x + 99, y + 6, 1f, Rysuj.alfa(0xFFE8ECF1, a));
        przycisk(g, x + 164, y, 34, "›", a,
                () -> zmienHud(() -> k.muzCzcionka = cz[(i + 1) % cz.length]));
    }

    // każda zmiana z ustawień zapisywana od razu, z dźwiękiem kliknięcia
    private void zmienHud(Runnable zmiana) {
        // The order matters: the change is applied before saving so the saved config includes it.
        zmiana.run();
        TalmelixClient.konfig.zapisz();
        Dzwieki.klik();
    }

    private void chipy(GuiGraphicsExtractor g, float prawo, float y, float a, String[] nazwy,
                       IntPredicate wybrana,
                       IntConsumer klik) {
        // Starting at -4 drops the gap after the last chip; widths 56 and 70 give -4+60+74 = 130 =
        // 56+4+70, so the row ends exactly at prawo.
        float razem = -4;
        for (String n : nazwy) razem += Math.max(56, szerB(n) + 16) + 4;
        float ox = prawo - razem;
        for (int i = 0; i < nazwy.length; i++) {
            String n = nazwy[i];
            // Chips are at least 56 wide, otherwise label width plus 16 padding.
            float ow = Math.max(56, szerB(n) + 16);
            boolean wyb = wybrana.test(i);
            boolean hover = najechane(ox, y, ow, 30);
            if (wyb) {
                Rysuj.sprite(g, "maly", ox, y, ow, 30, Rysuj.alfa(0xFFF2C94C, a));
                // The selected label is centred with szerB and the others with szer, matching the
                // text routine used for each.
                tb(g, n, ox + ow / 2 - szerB(n) / 2, y + 6, 1f, 0xFF1A1405, a);
            } else {
                Rysuj.sprite(g, "maly", ox, y, ow, 30, Rysuj.alfa(hover ? 0x38FFFFFF : 0x1FFFFFFF, a));
                Rysuj.sprite(g, "maly_obrys", ox, y, ow, 30, Rysuj.alfa(0x33FFFFFF, a));
                t(g, n, ox + ow / 2 - szer(n) / 2, y + 6, 0xFFE8ECF1, a);
            }
            // Copies the loop index into a variable the lambda can capture.
            int nr = i;
            // Wrapped in zmienHud so every chip click is saved and sounds; callers must not save
            // again.
            kliki.add(new Klik(ox, y, ow, 30, () -> zmienHud(() -> klik.accept(nr))));
            ox += ow + 4;
        }
    }

    // -------------------------------------------------------------- szafa

    private static Szafa.Miejsce kategoria = Szafa.Miejsce.GLOWA;
    /**
     * One rectangle of four floats per wardrobe category.
     */
    private final float[][] kategorieRect = new float[Szafa.Miejsce.values().length][4];
    /**
     * Initial preview rotation and tilt angles.
     */
    private float obrot = -25, pochylenie = 10;
    private boolean obrotRecznie, obracam;
    private long obrotCzas = System.currentTimeMillis();
    private String kupujeId;
    private long kupujeOd;
    private float[] podgladPostaci;

    // cena z ikoną pierniczka; czerwona, gdy saldo nie wystarcza
    private void cenaKafelka(GuiGraphicsExtractor g, int cena, float ax, float ay, float a) {
        String s = String.valueOf(cena);
        boolean stac = Pierniczki.saldo() >= cena;
        // The pill is the price width plus 30 and is right-aligned at ax, leaving room for the
        // icon before the text at +22.
        float pw = szer(s) + 30;
        Rysuj.sprite(g, "maly", ax - pw, ay, pw, 22, Rysuj.alfa(0xE60D1016, a));
        Rysuj.ikona(g, "pierniczek", ax - pw + 12, ay + 11, 1f, Rysuj.alfa(0xFFFFFFFF, a));
        t(g, s, ax - pw + 22, ay + 3, stac ? 0xFFF2C94C : 0xFFFF6B6B, a);
    }

    private String zakupNapis(Szafa.Rzecz r, int cena) {
        // Priority: purchase in progress, then any error text, then insufficient balance, then the
        // confirmation prompt, then the plain buy label.
        if (Pierniczki.kupuje()) return Jezyk.t("pk.kupuje");
        String b = Pierniczki.blad();
        if (!b.isEmpty()) return b;
        // The shortfall treats a negative balance as zero: balance 30 and price 100 give 70,
        // balance -5 gives 100.
        if (Pierniczki.saldo() < cena) return Jezyk.t("pk.za_malo", cena - Math.max(0, Pierniczki.saldo()));
        // The confirmation label shows only for the item stored in kupujeId and only within 4000
        // ms of kupujeOd.
        if (r.id().equals(kupujeId) && System.currentTimeMillis() - kupujeOd < 4000) {
            return Jezyk.t("pk.potwierdz", cena);
        }
        return Jezyk.t("pk.kup", cena);
    }

    // -------- uszy: dostępne kolory

    private static final int[] KOLORY_USZU = {
        0xFFFFFFFF, 0x1B1B1F, 0xF2F2F2, 0xD9822B, 0x8A8F99, 0x6B4226, 0xFF9EC8, 0x9B7BFF};
    private static final int WIERSZ = 58;
    private boolean panelAkt;
}
