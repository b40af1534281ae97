/*
 * Draws a full-screen tabbed menu: a left side bar with the logo, one row per tab, an update badge
 * and a relay status box, plus the content of the chosen tab, such as the team list or a map
 * preview. The drawing methods do not handle input directly. While they draw, they append Klik
 * rectangles with actions to kliki, so the clickable areas always match what was drawn. The static
 * fields ostatnia, kartaWysunieta and podgladZoom keep the chosen tab, the card toggle and the
 * preview zoom across openings of the screen. The zablokowane flag limits the bar to the account
 * tab.
 */
package pl.talmelix.menu;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.aktualizacje.Aktualizator;
import pl.talmelix.czat.Czat;
import pl.talmelix.mapa.MapaEkran;
import pl.talmelix.mapa.MapaRender;
import pl.talmelix.mapa.Siatka;
import pl.talmelix.moduly.Modul;
import pl.talmelix.ping.Dzwieki;
import pl.talmelix.ping.Obecni;
import pl.talmelix.ping.Pingi;
import pl.talmelix.ping.Prowadzacy;
import pl.talmelix.ping.Rysuj;

public final class MenuTemerii extends Screen {

    /**
     * Menu tabs in side bar order. Each constant carries the icon key that the side bar draws next
     * to its label.
     */
    private enum Zakladka {
        DRUZYNA("menu_druzyna"),
        MAPA("menu_mapa"),
        STATY("menu_staty"),
        MODULY("menu_moduly"),
        KOSMETYKI("menu_kosmetyki"),
        PINGI("menu_pingi"),
        KONTO("menu_konto"),
        OGLOSZENIA("menu_ogloszenia"),
        CHANGELOG("menu_changelog");

        /**
         * Passed as the icon key to Rysuj.ikona when the side bar row is drawn.
         */
        final String ikona;

        Zakladka(String ikona) {
            this.ikona = ikona;
        }

        /**
         * Builds the translation key from the constant name, so DRUZYNA looks up
         * "menu.zakladka.DRUZYNA".
         */
        String nazwa() {
            return Jezyk.t("menu.zakladka." + name());
        }
    }

    /** Klikalny prostokąt z akcją wywoływaną po trafieniu. */
    record Klik(float x, float y, float w, float h, Runnable akcja) {
        /**
         * All four edges count as hits, so a point exactly on x + w still triggers the action.
         */
        boolean trafia(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }

    // Zapamiętanie wybranej zakładki między otwarciami menu.
    private static Zakladka ostatnia = Zakladka.DRUZYNA;

    private Zakladka zakladka = ostatnia;
    private long zmiana = otwarte;
    /**
     * Filled by the drawing methods with one entry per clickable area. Each entry's action runs
     * when a click lands inside its rectangle.
     */
    private final List<Klik> kliki = new ArrayList<>();
    private float my;
    /**
     * Scroll offset of the team list. druzyna clamps it to the list height every frame, and
     * przelacz resets it to 0 on a tab change.
     */
    private float przewin;
    // Gdy zablokowane, dostępna jest tylko zakładka konta.
    private boolean zablokowane;
    private KartaSocjalna karta;
    /**
     * Static, so the social card stays open or closed when the menu is opened again.
     */
    private static boolean kartaWysunieta;
    /**
     * Set by clicking the logo area in the side bar.
     */
    private boolean panelAkt;

    /**
     * Draws the 44×30 chat toggle button. It is gold-tinted while the card is out and lighter on
     * hover.
     */
    private void przyciskKarty(GuiGraphicsExtractor g, float px, float py, float a) {
        boolean hover = najechane(px, py, 44, 30);
        Rysuj.sprite(g, "maly", px, py, 44, 30, Rysuj.alfa(kartaWysunieta ? 0x33F2C94C : (hover ? 0x38FFFFFF : 0x1FFFFFFF), a));
        Rysuj.sprite(g, "maly_obrys", px, py, 44, 30, Rysuj.alfa(0x33FFFFFF, a));
        Rysuj.ikona(g, "menu_czat", px + 22, py + 15, 1, Rysuj.alfa(kartaWysunieta ? 0xFFF2C94C : 0xFFE8ECF1, a));
        // A dot at the top-right corner appears only when the unread count across chats is
        // positive. The number itself is not drawn.
        int nowe = Czat.nieprzeczytaneRazem();
        if (nowe > 0) {
            Rysuj.sprite(g, "kolo", px + 32, py - 4, 14, 14, Rysuj.alfa(0xFFB98CFF, a));
        }
        // Registered after drawing, so the toggle's hit area is exactly the drawn 44×30 button.
        kliki.add(new Klik(px, py, 44, 30, () -> {
            kartaWysunieta = !kartaWysunieta;
            Dzwieki.klik();
        }));
    }

    /** Strzałka z czterech poziomych pasków, skierowana w górę lub w dół. */
    private void strzalka(GuiGraphicsExtractor g, float x, float y, boolean wGore, float a) {
        // Each bar is 2 pixels tall and 4 pixels narrower than the previous one, starting at 12
        // wide, all centred on x.
        int kolor = Rysuj.alfa(0xFF8B93A1, a);
        for (int i = 0; i < 4; i++) {
            // With wGore the widest bar (i = 0) goes to row 3, the bottom, which makes the shape
            // point upward. Otherwise it goes to row 0 and the shape points down.
            int rzad = wGore ? 3 - i : i;
            g.fill(Math.round(x - 6 + i * 2), Math.round(y + rzad * 2),
                    Math.round(x + 6 - i * 2), Math.round(y + rzad * 2 + 2), kolor);
        }
    }

    /**
     * Lays out the side bar from top to bottom: logo and title, tab rows from y + 88, the update
     * badge at y + h - 88, and the status box at y + h - 48.
     */
    private void pasek(GuiGraphicsExtractor g, float x, float y, float h, float a) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED,
                TalmelixClient.id("logo_menu"),
                Math.round(x + 16), Math.round(y + 20), 40, 40, Rysuj.alfa(0xFFFFFFFF, a));
        tb(g, "TALMELIX", x + 64, y + 22, 1f, 0xFFE8ECF1, a);
        t(g, "client " + Aktualizator.wersja(), x + 64, y + 42, 0xFF8B93A1, a);

        // Kliknięcie logo otwiera panel aktualizacji.
        kliki.add(new Klik(x + 14, y + 16, 162, 48, () -> {
            // Only sets the flag here; the click area covers the 162×48 block with the logo and
            // both title lines.
            panelAkt = true;
            Dzwieki.klik();
        }));

        // Zakładki rozciągają się na wysokość panelu.
        float ry = y + 88;
        // Krok zawsze parzysty, najwyżej 37.
        int ile = Zakladka.values().length;
        // Fits all tabs into h - 180 and rounds down to an even step. For h = 500 that is 320 / 9
        // / 2 ≈ 17.78, floored to 17, giving a step of 34. For h = 600 the result of 46 is capped
        // at 37.
        float krok = Math.min(37f, (float) Math.floor((h - 180) / ile / 2f) * 2f);
        // Leaves a 3 pixel gap between rows at the largest step and 2 otherwise. A step of 37
        // gives rows 34 high, a step of 34 gives rows 32 high.
        float rh = krok >= 36 ? krok - 3 : krok - 2;
        // Vertically centres the 16 pixel text slot in the row. A row 34 high puts the text 9
        // pixels down.
        float tekstY = Math.round((rh - 16) / 2f);
        boolean kropka = nowyChangelog();
        for (Zakladka z : Zakladka.values()) {
            boolean aktywna = z == zakladka;
            float rx = x + 14;
            float rw = 162;

            // Zablokowane zakładki są wyszarzone, z kłódką i bez kliknięcia.
            if (zablokowane && z != Zakladka.KONTO) {
                // No Klik is added for a locked row, so clicking it does nothing. The row still
                // advances ry so the layout matches the unlocked one.
                klodka(g, rx + 12, ry + rh / 2f - 9, 1, 0xFF8B93A1, a * 0.6f);
                t(g, z.nazwa(), rx + 38, ry + tekstY, 0xFF8B93A1, a * 0.4f);
                ry += krok;
                continue;
            }
            boolean hover = najechane(rx, ry, rw, rh);
            if (aktywna) {
                Rysuj.sprite(g, "maly", rx, ry, rw, rh, Rysuj.alfa(0x1AFFFFFF, a));
            } else if (hover) {
                Rysuj.sprite(g, "maly", rx, ry, rw, rh, Rysuj.alfa(0x0FFFFFFF, a));
            }
            int kolorIkony = aktywna ? 0xFFF2C94C : hover ? 0xFFE8ECF1 : 0xFF8B93A1;
            Rysuj.ikona(g, z.ikona, rx + 20, ry + rh / 2f, 1f, Rysuj.alfa(kolorIkony, a));
            t(g, z.nazwa(), rx + 38, ry + tekstY, aktywna ? 0xFFE8ECF1 : hover ? 0xFFE8ECF1 : 0xFF8B93A1, a);
            if (z == Zakladka.CHANGELOG && kropka && !aktywna) {
                Rysuj.sprite(g, "kolo", rx + rw - 18, ry + rh / 2f - 4, 8, 8, Rysuj.alfa(0xFFF2C94C, a));
            }
            // The loop variable is copied to an effectively final local so the click lambda
            // captures this row's tab.
            final Zakladka cel = z;
            kliki.add(new Klik(rx, ry, rw, rh, () -> przelacz(cel)));
            ry += krok;
        }
        plakietkaAktualizacji(g, x, y + h - 48 - 40, a);

        // When locked, a lock notice replaces the connection status and the method returns before
        // any relay state is read.
        if (zablokowane) {
            float sy = y + h - 48;
            Rysuj.sprite(g, "maly", x + 14, sy, 162, 34, Rysuj.alfa(0x0DFFFFFF, a));
            klodka(g, x + 24, sy + 10, 1, 0xFFF2C94C, a);
            t(g, Jezyk.t("menu.stan.zablokowane"), x + 50, sy + 8, 0xFFE8ECF1, a);
            return;
        }
        String stan;
        int kolor;
        // Three states: no relay configured shows local in grey, a relay that is connected shows
        // green, and anything else shows red.
        if (!TalmelixClient.konfig.maPrzekaznik()) {
            stan = Jezyk.t("menu.stan.lokalnie");
            kolor = 0xFF8B93A1;
        } else if (TalmelixClient.przekaznik.polaczony()) {
            stan = Jezyk.t("menu.stan.polaczono");
            kolor = 0xFF5FD38D;
        } else {
            stan = Jezyk.t("menu.stan.rozlaczono");
            kolor = 0xFFFF6B6B;
        }
        float sy = y + h - 48;
        Rysuj.sprite(g, "maly", x + 14, sy, 162, 34, Rysuj.alfa(0x0DFFFFFF, a));
        Rysuj.sprite(g, "kolo", x + 26, sy + 13, 8, 8, Rysuj.alfa(kolor, a));
        t(g, stan, x + 42, sy + 8, 0xFFE8ECF1, a);
    }

    // ═══════════════════════════════════════════════════════════════════
    // TREŚĆ
    // ═══════════════════════════════════════════════════════════════════

    private void przelacz(Zakladka z) {
        // Cleared even when the same tab is clicked again, so reselecting a tab closes an open
        // module settings view.
        ustawienia = null;
        if (z == zakladka) {
            return;
        }
        // The choice is also written to the static field, so the next menu opening starts on this
        // tab.
        ostatnia = z;
        zakladka = z;
        // Records the time of the switch and resets the scroll so the new tab starts at its top.
        zmiana = System.currentTimeMillis();
        przewin = 0;
        Dzwieki.klik();
    }


    /**
     * Draws a double-size title with a description below it. It returns y + 76, the y at which the
     * tab's content starts.
     */
    private float naglowek(GuiGraphicsExtractor g, String tytul, String opis, float x, float y, float a) {
        tb(g, tytul, x, y, 2f, 0xFFE8ECF1, a);
        t(g, opis, x, y + 42, 0xFF8B93A1, a);
        return y + 76;
    }

    /**
     * Background panel plus a faint outline. Both take the same fade factor a.
     */
    private void karta(GuiGraphicsExtractor g, float x, float y, float w, float h, float a) {
        Rysuj.sprite(g, "panel", x, y, w, h, Rysuj.alfa(0xFF171B24, a));
        Rysuj.sprite(g, "panel_obrys", x, y, w, h, Rysuj.alfa(0x1AFFFFFF, a));
    }

    // ─── Drużyna ──────────────────────────────────────────────────────

    private void druzyna(GuiGraphicsExtractor g, float x, float y, float w, float h, float a) {
        // Draws two 120-wide count cards, then a leader card in the remaining width, then a
        // scrollable list of players, which is replaced by a notice when there is no relay key or
        // connection.
        float ky = naglowek(g, Zakladka.DRUZYNA.nazwa(), Jezyk.t("druzyna.opis"), x, y, a);

        Minecraft mc = minecraft;
        List<Obecni.Gracz> lista = Obecni.wszyscy();
        Prowadzacy prow = Prowadzacy.teraz();

        // Dwie karty z liczbami: gracze z modem i gracze na moim serwerze.
        float kh = 72, kw = 120;
        // The first pair is the number of entries in Obecni.wszyscy(), the second is the count
        // Obecni reports for the current server.
        String[][] staty = {
                {String.valueOf(lista.size()), Jezyk.t("druzyna.zmodem")},
                {String.valueOf(Obecni.naMoimSerwerze(mc)), Jezyk.t("druzyna.tutaj")}
        };
        for (int i = 0; i < 2; i++) {
            float kx = x + i * (kw + 12);
            karta(g, kx, ky, kw, kh, a);
            tb(g, staty[i][0], kx + 16, ky + 10, 2f, 0xFFE8ECF1, a);
            t(g, staty[i][1], kx + 16, ky + 46, 0xFF8B93A1, a);
        }
        // Karta prowadzącego zajmuje resztę szerokości.
        float px = x + 2 * (kw + 12);
        // The leader card takes whatever width the two count cards and their two 12 pixel gaps
        // leave: w - 264.
        float pw = w - 2 * (kw + 12);
        karta(g, px, ky, pw, kh, a);
        Rysuj.ikona(g, "leader_banner", px + 30, ky + kh / 2f, 2f,
                Rysuj.alfa(prow == null ? 0x55FFFFFF : 0xFFFFFFFF, a));
        // With no leader, a grey placeholder is drawn and the banner above is dimmed to 0x55
        // alpha.
        tb(g, prow == null ? Jezyk.t("druzyna.nikt") : przytnij(prow.nick, pw - 76),
                px + 58, ky + 16, 1f, prow == null ? 0xFF8B93A1 : 0xFFF2C94C, a);
        t(g, przytnij(Jezyk.t("druzyna.prowadzi"), pw - 70), px + 58, ky + 40, 0xFF8B93A1, a);

        // Bez klucza lub połączenia z przekaźnikiem zamiast listy pokazywana jest informacja.
        float ly = ky + kh + 16;
        float lh = y + h - ly;
        // The notice names the cause: a missing key if none is configured, or a lost connection if
        // a key exists but the relay is down.
        if (!TalmelixClient.konfig.maPrzekaznik() || !TalmelixClient.przekaznik.polaczony()) {
            karta(g, x, ly, w, 92, a);
            boolean klucz = TalmelixClient.konfig.maPrzekaznik();
            tb(g, Jezyk.t(klucz ? "druzyna.brak_polaczenia" : "druzyna.brak_klucza"),
                    x + 18, ly + 16, 1f, 0xFFE8ECF1, a);
            akapit(g, Jezyk.t(klucz ? "druzyna.lacze" : "druzyna.brak_klucza_opis"),
                    x + 18, ly + 42, w - 36, 0xFF8B93A1, a);
            return;
        }
        // Stays null when no world is loaded, so the comparison against each player's server has
        // no current server to match.
        String moj = mc.level == null ? null : Pingi.serwer(mc);
        float wiersz = 44;
        // Clamps scrolling to 0..(rows × 44 − visible height). Ten players with lh = 300 allow at
        // most 440 − 300 = 140. A list that fits allows 0.
        przewin = Math.max(0, Math.min(przewin, Math.max(0, lista.size() * wiersz - lh)));

        // Clips the rows to the list area, so scrolled rows do not draw over the cards above.
        g.enableScissor(Math.round(x), Math.round(ly), Math.round(x + w), Math.round(ly + lh));
        float ry = ly - przewin;
        for (Obecni.Gracz gr : lista) {
            // The extra bounds on my stop rows that are scrolled out of view, but still under the
            // pointer, from highlighting.
            boolean hover = najechane(x, ry, w, wiersz - 6) && my >= ly && my <= ly + lh;
            Rysuj.sprite(g, "maly", x, ry, w, wiersz - 6,
                    Rysuj.alfa(hover ? 0x14FFFFFF : 0x0AFFFFFF, a));

            glowa(g, gr.nick(), x + 10, ry + 7, 24, a);

            // An empty server name shows "in menu" in grey, the viewer's own server shows "here"
            // in green, and any other server shows its name in blue.
            String gdzie = gr.serwer().isEmpty() ? Jezyk.t("druzyna.wmenu")
                    : Pingi.tenSam(gr.serwer(), moj) ? Jezyk.t("druzyna.tutaj") : gr.serwer();
            int kolor = gr.serwer().isEmpty() ? 0xFF8B93A1
                    : Pingi.tenSam(gr.serwer(), moj) ? 0xFF5FD38D : 0xFF7DB4FF;
            gdzie = przytnij(gdzie, 190); // długa nazwa serwera nie wypycha plakietki za krawędź
            float plw = szer(gdzie) + 20;
            float plx = x + w - plw - 8;
            // Keeps the RGB of the text colour and replaces its alpha with 0x24, so 0xFF5FD38D
            // becomes a faint 0x245FD38D pill behind the label.
            Rysuj.sprite(g, "maly", plx, ry + 6, plw, 26, Rysuj.alfa(kolor & 0x00FFFFFF | 0x24000000, a));
            t(g, gdzie, plx + 10, ry + 10, kolor, a);

            float nx = x + 44;
            // The nick is cut 50 pixels short of the pill, leaving room after it for the crown and
            // banner icons.
            String nick = przytnij(gr.nick(), plx - nx - 50);
            t(g, nick, nx, ry + 10, gr.oficer() ? 0xFFF2C94C : 0xFFE8ECF1, a);
            // Za nickiem korona oficera i sztandar prowadzącego.
            float za = nx + szer(nick) + 6;
            // The crown shifts the banner 20 pixels to the right, so both icons can appear side by
            // side.
            if (gr.oficer()) {
                Rysuj.ikona(g, "officer_crown", za + 8, ry + 19, 1f, Rysuj.alfa(0xFFFFFFFF, a));
                za += 20;
            }
            if (prow != null && prow.nick.equals(gr.nick())) {
                Rysuj.ikona(g, "leader_banner", za + 8, ry + 19, 1f, Rysuj.alfa(0xFFFFFFFF, a));
            }
            ry += wiersz;
        }
        g.disableScissor();
    }

    /**
     * Uses the player's skin face when the current connection has a player list entry for the
     * nick. Otherwise it draws a dark circle with the nick's first letter in upper case.
     */
    private void glowa(GuiGraphicsExtractor g, String nick, float x, float y, int r, float a) {
        PlayerInfo info = minecraft.getConnection() == null
                ? null : minecraft.getConnection().getPlayerInfo(nick);
        if (info != null) {
            PlayerFaceExtractor.extractRenderState(g,
                    info.getSkin(), Math.round(x), Math.round(y), r, Rysuj.alfa(0xFFFFFFFF, a));
            return;
        }
        // Gracz bez wpisu na liście graczy — kółko z pierwszą literą nicka.
        Rysuj.sprite(g, "kolo", x, y, r, r, Rysuj.alfa(0xFF2A3040, a));
        String litera = nick.substring(0, 1).toUpperCase();
        tb(g, litera, x + r / 2f - szer(litera) / 2, y + 4, 1f, 0xFFE8ECF1, a);
    }

    // ─── Mapa ─────────────────────────────────────────────────────────

    /** Środek podglądu mapy. NaN = jeszcze nie ustawiony na pozycję gracza. */
    private double podgladX = Double.NaN;
    /**
     * Set together with podgladX. Only podgladX is tested for NaN.
     */
    private double podgladZ = Double.NaN;
    /**
     * Index into MapaEkran.ZOOM, not a zoom factor. Being static, it survives reopening the menu.
     */
    private static int podgladZoom = 2;
    /**
     * Preview rectangle {x, y, w, h} from the last frame, rebuilt every time the map tab is drawn.
     */
    private float[] podglad;
    /**
     * Flag kept for dragging the preview.
     */
    private boolean podgladCiagnie;
    private String rozwinieta;
    /**
     * Module whose settings view is open; przelacz always resets it to null.
     */
    private Modul ustawienia;

    /**
     * Draws the map preview with its overlay controls, then two settings rows below it: opacity,
     * and the full-map key hint with an open button.
     */
    private void mapa(GuiGraphicsExtractor g, float x, float y, float w, float h, float a) {
        float ky = naglowek(g, Zakladka.MAPA.nazwa(), Jezyk.t("mapa.opis"), x, y, a);
        // Subtracts 46 and 42 pixels so the two settings rows below the preview fit inside the
        // content height.
        float ph = y + h - ky - 46 - 42; // miejsce na rzędy ustawień na dole

        // Stored before the player check, so the preview bounds exist even when no map is drawn.
        podglad = new float[]{x, ky, w, ph};
        // Skips the preview while the fade factor is still at or below half, or when there is no
        // player to centre on.
        if (minecraft.player != null && a > 0.5f) {
            if (Double.isNaN(podgladX)) {
                podgladX = minecraft.player.getX();
                podgladZ = minecraft.player.getZ();
            }
            // Layers are drawn in this order, each over the previous one: terrain, grid, drawings,
            // markers, points, then grid labels and compass.
            float z = MapaEkran.ZOOM[podgladZoom];
            int siatka = TalmelixClient.konfig.mapaSiatka;
            g.enableScissor(Math.round(x), Math.round(ky), Math.round(x + w), Math.round(ky + ph));
            MapaRender.teren(g, x, ky, w, ph, podgladX, podgladZ, z);
            Siatka.rysuj(g, font, x, ky, w, ph, podgladX, podgladZ, z, siatka, false);
            MapaRender.rysunki(g, minecraft, x, ky, w, ph, podgladX, podgladZ, z);
            MapaRender.znaczniki(g, minecraft, x, ky, w, ph, podgladX, podgladZ, z, false);
            MapaRender.punkty(g, minecraft, x, ky, w, ph, podgladX, podgladZ, z, true);
            if (siatka > 0) {
                Siatka.etykiety(g, font, x, ky, w, ph, podgladX, podgladZ, z);
            }
            // The compass moves 22 pixels down when the grid is on, clearing the grid labels drawn
            // along the top.
            MapaRender.kompas(g, font, x + w - 36, ky + (siatka > 0 ? 22 : 0) + 42, 15f);
            g.disableScissor();
            float bx = x + w - 10 - 34, by = ky + ph - 40;
            // The plus and minus buttons sit at the bottom right, 38 pixels apart, and the "to me"
            // button is placed to their left.
            przycisk(g, bx, by, 34, "+", a, () -> zoomPodgladu(1));
            przycisk(g, bx - 38, by, 34, "\u2212", a, () -> zoomPodgladu(-1));
            // Wyśrodkowanie podglądu z powrotem na graczu.
            String doMnie = Jezyk.t("mapa.do_mnie");
            float dw = Rysuj.szerokosc(font, Component.literal(doMnie)
                    .withStyle(ChatFormatting.BOLD), 1f) + 24;
            // Resetting podgladX to NaN makes the next frame recentre on the player's current
            // position.
            przycisk(g, bx - 38 - 4 - dw, by, dw, doMnie, a, () -> podgladX = Double.NaN);
        }
        Rysuj.sprite(g, "panel_obrys", x, ky, w, ph, Rysuj.alfa(0x1AFFFFFF, a));

        // Ustawienia nakladki — przezroczystosc i przycisk otwierajacy pelna mape.
        Konfig k = TalmelixClient.konfig;
        // The first settings row starts 8 pixels below the preview; the second row sits 42 pixels
        // lower.
        float ry = ky + ph + 8;
        t(g, Jezyk.t("mapa.przezroczystosc"), x, ry + 6, 0xFFE8ECF1, a);
        // Opacity moves in steps of 10 and is clamped to 0..80, so 75 + 10 gives 80 and 5 − 10
        // gives 0.
        licznik(g, x + w - 154, ry, k.mapaPrzezroczystosc + "%", a,
                () -> zmienHud(() -> k.mapaPrzezroczystosc = Math.max(0, k.mapaPrzezroczystosc - 10)),
                () -> zmienHud(() -> k.mapaPrzezroczystosc = Math.min(80, k.mapaPrzezroczystosc + 10)));

        String klawisz = Jezyk.t("mapa.klawisz",
                TalmelixClient.klawiszMapa.getTranslatedKeyMessage().getString());
        t(g, klawisz, x, ry + 48, 0xFF8B93A1, a);
        String otworz = Jezyk.t("mapa.otworz");
        float bw = szerB(otworz) + 32;
        // The button width follows the bold label width plus 32, and the button is right-aligned
        // to the content edge.
        przyciskGlowny(g, x + w - bw, ry + 42, bw, otworz, true, a, () -> {
            Dzwieki.klik();
            MapaEkran m = new MapaEkran(this);
            if (!Double.isNaN(podgladX)) {
                // Carries the preview centre over to the full map, one zoom level above the
                // preview and capped at the last index of ZOOM. This is done only when a centre
                // has been set.
                m.testUstaw(podgladX, podgladZ, Math.min(MapaEkran.ZOOM.length - 1, podgladZoom + 1));
            }
            minecraft.gui.setScreen(m);
        });
    }

}
