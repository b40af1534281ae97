/*
 * A tabbed Minecraft client screen for the team, map, stats, modules, cosmetics, pings, account,
 * announcements and changelog views. Drawing methods lay out cards in menu units and append Klik
 * hit rectangles and Pasek scrollbars to shared lists. The mouse handlers divide window pixels by
 * Rysuj.SKALA and test those lists. One scroll offset, przewin, is shared by the tabs: the wheel
 * changes it freely and drawing clamps it. Drag state for scrollbars, the colour palette,
 * character rotation and map panning is set on click, used while dragging and cleared on release.
 * Keys go through a fixed priority chain before the menu key closes the screen.
 */
package pl.talmelix.menu;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;
import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.kosmetyki.Szafa;
import pl.talmelix.mapa.MapaEkran;
import pl.talmelix.moduly.Modul;
import pl.talmelix.ogloszenia.Ogloszenia;
import pl.talmelix.ping.Dzwieki;
import pl.talmelix.ping.Pingi;
import pl.talmelix.ping.Przekaznik;
import pl.talmelix.ping.Rysuj;
import pl.talmelix.ustawienia.Przesylki;

public final class MenuTemerii extends Screen {

    /**
     * Tabs of the menu; ikona holds a per-tab name string, and the visible label comes from the
     * translation key "menu.zakladka." plus the constant name, e.g. "menu.zakladka.KONTO".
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

        final String ikona;

        Zakladka(String ikona) {
            this.ikona = ikona;
        }

        String nazwa() {
            return Jezyk.t("menu.zakladka." + name());
        }
    }

    /** Klikalny prostokąt z akcją. */
    record Klik(float x, float y, float w, float h, Runnable akcja) {
        /**
         * Edges are inclusive, so a point exactly on the right or bottom border still counts as a
         * hit.
         */
        boolean trafia(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }

    /** Pasek przewijania: suwak do ciągnięcia myszą. */
    record Pasek(float x, float y, float h, float calosc, float przewin, Consumer<Float> ustaw, Klik klik) {
        // Zapas po bokach paska, w którym klik jeszcze go łapie.
        static final float LAPIE = 5.0F;

        /**
         * Thumb length is proportional to the visible share, h*h/calosc, but never below 20 (or
         * below h when the track is shorter). Example: h=200 and calosc=1000 give 40; calosc=5000
         * would give 8, so 20 is used.
         */
        float suwak() {
            return Math.max(Math.min(20.0F, h), h * h / calosc);
        }

        float suwakY() {
            // Maps a scroll offset in 0..calosc-h onto the free track length h-suwak. Example:
            // y=0, h=200, calosc=1000, przewin=400 gives 160*400/800 = 80.
            return y + (h - suwak()) * przewin / (calosc - h);
        }

        boolean trafia(double mx, double my) {
            // The visible track is 4 units wide, and LAPIE widens the grab zone on both sides so
            // thin bars stay easy to hit.
            return mx >= x - LAPIE && mx <= x + 4.0F + LAPIE && my >= y && my <= y + h;
        }

        float przewinDla(double gora) {
            float zakres = h - suwak();
            // Inverse of suwakY: a desired thumb top is turned into a 0..1 fraction of the free
            // track, clamped, and scaled to the scroll range. Example: y=0, h=200, calosc=1000,
            // gora=80 gives 80/160=0.5, so 400. With no free track it returns 0.
            return zakres <= 0.0F ? 0.0F : (float) Math.max(0.0, Math.min(1.0, (gora - y) / zakres)) * (calosc - h);
        }
    }

    private Zakladka zakladka = ostatnia;
    private final List<Klik> kliki = new ArrayList<>();
    private final List<Pasek> paski = new ArrayList<>();
    /**
     * Scrollbar currently being dragged, or null; set in mouseClicked and cleared in
     * mouseReleased.
     */
    private Pasek ciagniety;
    /**
     * Distance from the thumb top to where the pointer grabbed it, so dragging keeps that offset
     * instead of snapping the thumb's top to the pointer.
     */
    private float chwyt;
    /**
     * Scroll offset of the active tab, in menu units; the wheel and scroll helpers may push it out
     * of range, and each drawing method clamps it to its content.
     */
    private float przewin;
    private EditBox pole, poleKlucza;
    private boolean zablokowane;
    private EditBox poleCzatu;
    private KartaSocjalna karta;
    private boolean listaJezykow;
    // Kamera podglądu mapy; NaN = jeszcze nieustawiona.
    private double podgladX = Double.NaN, podgladZ = Double.NaN;
    /**
     * Static, so the preview zoom survives reopening the screen; zoomPodgladu keeps it a valid
     * index.
     */
    private static int podgladZoom = 2; // indeks MapaEkran.ZOOM
    private float[] podglad; // {x,y,w,h} ostatniego podglądu (do zoomu kółkiem)
    private boolean podgladCiagnie; // przeciąganie podglądu
    private String rozwinieta; // id rozwiniętej sesji (null = zwinięte)
    private Modul ustawienia;
    private Paleta paleta; // otwarty panel koloru
    private EditBox poleKoloru;

    private static Szafa.Miejsce kategoria = Szafa.Miejsce.GLOWA; // persists across openings
    // Prostokąty chipów kategorii, do testów UI.
    private final float[][] kategorieRect = new float[Szafa.Miejsce.values().length][4];
    /**
     * Character preview yaw and pitch; dragging clamps the pitch to -20..40, and obrotRecznie
     * marks that the user or a caller set the angle.
     */
    private float obrot = -25, pochylenie = 10;
    private boolean obrotRecznie, obracam;
    /** {x,y,w,h} ostatnio rysowanego podglądu postaci, do obracania myszą. */
    private float[] podgladPostaci;

    /**
     * Draws the account tab: a status card, a reconnect button, then the GUI-scale and
     * settings-transfer cards stacked below. A locked menu shows only the locked view.
     */
    private void konto(GuiGraphicsExtractor g, float x, float y, float w, float h, float a) {
        if (zablokowane) {
            kontoZablokowane(g, x, y, w, a);
            return;
        }
        float ky = naglowek(g, Zakladka.KONTO.nazwa(), Jezyk.t("konto.opis"), x, y, a);
        Konfig k = TalmelixClient.konfig;
        Przekaznik p = TalmelixClient.przekaznik;

        karta(g, x, ky, w, 160, a);
        String status;
        int kolor;
        // Status has three cases: no relay key (grey), connected with the nick (green), or not
        // connected (red), which shows "connecting" while the error text is empty and the error
        // otherwise.
        if (!k.maPrzekaznik()) {
            status = Jezyk.t("konto.brak_klucza");
            kolor = 0xFF8B93A1;
        } else if (p.polaczony()) {
            status = Jezyk.t("konto.polaczono_jako", p.nick());
            kolor = 0xFF5FD38D;
        } else {
            status = p.blad().isEmpty() ? Jezyk.t("konto.lacze") : Jezyk.t("konto.rozlaczono", p.blad());
            kolor = 0xFFFF6B6B;
        }
        Rysuj.sprite(g, "kolo", x + 18, ky + 22, 10, 10, Rysuj.alfa(kolor, a));
        t(g, przytnij(status, w - 60), x + 38, ky + 16, 0xFFE8ECF1, a);
        g.fill(Math.round(x + 16), Math.round(ky + 46), Math.round(x + w - 16), Math.round(ky + 47), Rysuj.alfa(0x12FFFFFF, a));

        boolean oficer = Pingi.oficer();
        // Without a relay key the role is shown as a dash, and oficer only affects the colour.
        String rola = k.maPrzekaznik() ? Jezyk.t(oficer ? "konto.oficer" : "konto.czlonek") : "—";
        float kol = x + 150;
        t(g, Jezyk.t("konto.rola"), x + 18, ky + 60, 0xFF8B93A1, a);
        // The role chip is sized to the bold text width plus 10 padding on each side.
        float rw = Rysuj.szerokosc(font, Component.literal(rola).withStyle(ChatFormatting.BOLD), 1) + 20;
        Rysuj.sprite(g, "maly", kol, ky + 55, rw, 28, Rysuj.alfa(oficer ? 0x33F2C94C : 0x1FFFFFFF, a));
        tb(g, rola, kol + 10, ky + 60, 1, oficer ? 0xFFF2C94C : 0xFFE8ECF1, a);

        t(g, Jezyk.t("konto.klucz"), x + 18, ky + 96, 0xFF8B93A1, a);
        // Only the first 8 characters of a saved key are shown; shorter keys are shown whole.
        t(g, k.klucz.isBlank() ? Jezyk.t("konto.klucz_brak")
                : Jezyk.t("konto.klucz_zapisany", k.klucz.substring(0, Math.min(8, k.klucz.length()))), kol, ky + 96, 0xFFE8ECF1, a);
        t(g, Jezyk.t("konto.przekaznik"), x + 18, ky + 126, 0xFF8B93A1, a);
        t(g, przytnij(k.przekaznik.replace("wss://", ""), x + w - 18 - kol), kol, ky + 126, 0xFFE8ECF1, a);

        float by = ky + 178;
        String polacz = Jezyk.t("konto.polacz");
        przycisk(g, x, by, Math.max(160, szer(polacz) + 40), polacz, a, () -> {
            p.polaczPonownie();
            Dzwieki.klik();
        });

        // Opis nowego klucza tylko wtedy, gdy pod nim zmieszczą się obie karty.
        float ay = by + 30;
        // The paragraph goes in only if its start (by+46), about 40 for its text, the 14 gap, the
        // 74 taken by the GUI card and the 96 of the transfer card all stay within y+h. Otherwise
        // the cards start 30 below the button.
        if (by + 46 + 40 + 14 + 74 + 96 <= y + h) {
            ay = by + 46 + akapit(g, Jezyk.t("konto.nowy_klucz"), x, by + 46, w, 0xFF8B93A1, a);
        }

        rozmiarGui(g, x, ay + 14, w, a);
        przeniesUstawienia(g, x, ay + 14 + 74, w, a);
    }

    /**
     * Chip 0 means following the game's own scale, and chips 1..max are fixed scales. The
     * highlighted chip is min(guiSkala, max), so a stored scale larger than the current maximum
     * highlights the last chip.
     */
    private void rozmiarGui(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        karta(g, x, y, w, 64, a);
        Konfig k = TalmelixClient.konfig;
        int max = Rysuj.maxSkala();
        String[] nazwy = new String[max + 1];
        nazwy[0] = Jezyk.t("gui.jak_gra");
        for (int i = 1; i <= max; i++) {
            nazwy[i] = String.valueOf(i);
        }
        float prawo = x + w - 16;
        chipy(g, prawo, y + 17, a, nazwy, v -> v == Math.min(k.guiSkala, max), v -> {
            k.guiSkala = v;
            Rysuj.odswiezSkale();
        });
        // The row text is limited to end where the right-aligned chips begin.
        wiersz(g, x, y + 3, Jezyk.t("gui.tytul"), Jezyk.t("gui.opis"), prawo - szerChipow(nazwy), a);
    }

    private void przeniesUstawienia(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        karta(g, x, y, w, 96, a);
        String kopiuj = Jezyk.t("ust.kopiuj"), wklej = Jezyk.t("ust.wklej");
        float kw = Math.max(130, szer(kopiuj) + 36), ww = Math.max(130, szer(wklej) + 36);
        // Buttons are right-aligned: paste sits at the far right and copy 8 units to its left, and
        // the description wraps before bx.
        float bx = x + w - 16 - ww - 8 - kw;
        wiersz(g, x, y + 4, Jezyk.t("ust.tytul"), Jezyk.t("ust.opis"), bx, a);
        przycisk(g, bx, y + 14, kw, kopiuj, a, () -> {
            Przesylki.eksportuj();
            PodgladUstawien.info = Jezyk.t("ust.skopiowano");
            Dzwieki.klik();
        });
        przycisk(g, bx + kw + 8, y + 14, ww, wklej, a, () -> {
            JsonObject p = Przesylki.zeSchowka();
            // A clipboard that does not parse leaves an error in the shared info line. A valid one
            // clears the line and opens the settings preview with the parsed object.
            if (p == null) PodgladUstawien.info = Jezyk.t("ust.zly_kod");
            else {
                PodgladUstawien.info = "";
                PodgladUstawien.otworz(null, null, p);
            }
            Dzwieki.klik();
        });
        // The static PodgladUstawien.info outlives a single frame; while it is empty a grey hint
        // shows, and any message is yellow.
        String info = PodgladUstawien.info.isEmpty() ? Jezyk.t("ust.podpowiedz") : PodgladUstawien.info;
        t(g, przytnij(info, w - 36), x + 18, y + 62, PodgladUstawien.info.isEmpty() ? 0xFF8B93A1 : 0xFFF2C94C, a);
    }

    // Czasy widoczności ogłoszenia w sekundach.
    private static final int[] CZASY = {8, 15, 30};

    /**
     * Draws the announcements tab. Officers get a compose card with duration chips, a counter and
     * a send button, and everyone gets the scrollable list of recent announcements.
     */
    private void ogloszenia(GuiGraphicsExtractor g, float x, float y, float w, float h, float a) {
        boolean oficer = Ogloszenia.moge();
        float ky = naglowek(g, Zakladka.OGLOSZENIA.nazwa(), Jezyk.t(oficer ? "ogl.opis_oficer" : "ogl.opis"), x, y, a);
        pole.setHint(Component.literal(Jezyk.t("ogl.podpowiedz")).withStyle(ChatFormatting.DARK_GRAY));

        if (oficer) {
            karta(g, x, ky, w, 110, a);
            Rysuj.sprite(g, "maly", x + 14, ky + 14, w - 28, 38, Rysuj.alfa(pole.isFocused() ? 0x1FFFFFFF : 0x12FFFFFF, a));
            Rysuj.sprite(g, "maly_obrys", x + 14, ky + 14, w - 28, 38, Rysuj.alfa(pole.isFocused() ? 0x80F2C94C : 0x33FFFFFF, a));
            // The edit box lives in window pixels, so menu-unit coordinates are multiplied by
            // SKALA here, the reverse of the division in the mouse handlers.
            pole.setX(Math.round((x + 26) * Rysuj.SKALA));
            pole.setY(Math.round((ky + 28) * Rysuj.SKALA));
            pole.setWidth(Math.round((w - 52) * Rysuj.SKALA));
            kliki.add(new Klik(x + 14, ky + 14, w - 28, 38, () -> {
                setFocused(pole);
                pole.setFocused(true);
            }));

            float ry = ky + 64;
            String widoczne = Jezyk.t("ogl.widoczne");
            t(g, widoczne, x + 18, ry + 6, 0xFF8B93A1, a);
            float ox = x + 18 + szer(widoczne) + 12;
            for (int s : CZASY) {
                // Each duration in CZASY gets a 52-wide chip on a 56 step; the selected one is
                // filled yellow with dark bold text, and clicking stores it for the next send.
                boolean wybrany = s == czasOgloszenia;
                boolean hover = najechane(ox, ry, 52, 30);
                String n = s + "s";
                if (wybrany) {
                    Rysuj.sprite(g, "maly", ox, ry, 52, 30, Rysuj.alfa(0xFFF2C94C, a));
                    tb(g, n, ox + 26 - Rysuj.szerokosc(font, Component.literal(n).withStyle(ChatFormatting.BOLD), 1) / 2, ry + 6, 1, 0xFF1A1405, a);
                } else {
                    Rysuj.sprite(g, "maly", ox, ry, 52, 30, Rysuj.alfa(hover ? 0x38FFFFFF : 0x1FFFFFFF, a));
                    Rysuj.sprite(g, "maly_obrys", ox, ry, 52, 30, Rysuj.alfa(0x33FFFFFF, a));
                    t(g, n, ox + 26 - szer(n) / 2, ry + 6, 0xFFE8ECF1, a);
                }
                kliki.add(new Klik(ox, ry, 52, 30, () -> {
                    czasOgloszenia = s;
                    Dzwieki.klik();
                }));
                ox += 56;
            }
            t(g, pole.getValue().length() + "/200", ox + 8, ry + 6, 0xFF8B93A1, a);
            // Sending is enabled only while the field holds non-blank text.
            przyciskGlowny(g, x + w - 14 - 110, ry, 110, Jezyk.t("ogl.wyslij"), !pole.getValue().isBlank(), a, this::wyslijOgloszenie);
            ky += 118;

            // The result of the last send takes one extra line when present.
            if (!info.isEmpty()) {
                t(g, info, x + 2, ky, 0xFF8B93A1, a);
                ky += 22;
            }
            ky += 6;
        }

        tb(g, Jezyk.t("ogl.ostatnie"), x, ky, 1, 0xFF8B93A1, a);
        ky += 24;
        List<Ogloszenia.Ogloszenie> lista = Ogloszenia.wszystkie();
        float lh = y + h - ky;
        if (lista.isEmpty()) {
            t(g, Jezyk.t("ogl.brak"), x, ky + 4, 0xFF8B93A1, a);
            return;
        }
        float wiersz = 60;
        // Each entry takes 60 units, so the scroll range is 0..max(0, count*60 - visible height).
        // Example: 5 entries in a 200-high area allow scrolling up to 100.
        przewin = Math.max(0, Math.min(przewin, Math.max(0, lista.size() * wiersz - lh)));
        // The scissor keeps rows scrolled above or below the area from drawing over the header or
        // the tab below.
        g.enableScissor(Math.round(x), Math.round(ky), Math.round(x + w), Math.round(ky + lh));
        float ry = ky - przewin;
        DateTimeFormatter godzina = DateTimeFormatter.ofPattern("HH:mm");
        for (Ogloszenia.Ogloszenie o : lista) {
            Rysuj.sprite(g, "maly", x, ry, w, wiersz - 8, Rysuj.alfa(0x0AFFFFFF, a));
            // Timestamps are epoch milliseconds shown as HH:mm in the system time zone.
            String kiedy = Instant.ofEpochMilli(o.kiedy()).atZone(ZoneId.systemDefault()).format(godzina);
            t(g, o.autor(), x + 14, ry + 6, 0xFFF2C94C, a);
            t(g, kiedy, x + w - 14 - szer(kiedy), ry + 6, 0xFF8B93A1, a);
            t(g, przytnij(o.tekst(), w - 28), x + 14, ry + 28, 0xFFE8ECF1, a);
            ry += wiersz;
        }
        g.disableScissor();
    }

    private int czasOgloszenia = 15; // 8 / 15 / 30 s
    private String info = "";

    /**
     * A trimmed empty text returns without touching the field or the info line. After a send the
     * field is cleared and info says whether it went out through the relay or only locally,
     * depending on a relay key being set.
     */
    private void wyslijOgloszenie() {
        String t = pole.getValue().trim();
        if (t.isEmpty()) return;
        Ogloszenia.wyslij(t, czasOgloszenia);
        pole.setValue("");
        info = Jezyk.t(TalmelixClient.konfig.maPrzekaznik() ? "ogl.wyslano" : "ogl.lokalnie");
        Dzwieki.klik();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent zdarzenie, boolean podwojny) {
        // Only the left button goes through the menu's own hit-testing; other buttons go straight
        // to the base screen.
        if (zdarzenie.button() == 0) {
            double x = zdarzenie.x() / Rysuj.SKALA, y = zdarzenie.y() / Rysuj.SKALA;
            // Otwarty panel koloru dostaje kliki pierwszy.
            if (paleta != null && paleta.zacznij(x, y)) {
                // The palette consumed the click, so its hex field loses focus.
                poleKoloru.setFocused(false);
                return true;
            }
            if (poleCzatu.isFocused()) {
                // Klik zdejmuje fokus z pola czatu.
                poleCzatu.setFocused(false);
                if (getFocused() == poleCzatu) setFocused(null);
            }
            // Ostatnio dodane rysuje się na wierzchu, więc klik łapie je pierwsze.
            List<Klik> odGory = new ArrayList<>(kliki);
            Collections.reverse(odGory);
            for (Klik k : odGory) {
                if (k.trafia(x, y)) {
                    // Klik na pasek nie strzela akcji — łapie suwak do ciągnięcia.
                    Pasek p = paski.stream().filter(pp -> pp.klik() == k).findFirst().orElse(null);
                    if (p != null) {
                        float sy = p.suwakY(), sh = p.suwak();
                        // A click on the thumb keeps the grab offset; a click elsewhere on the
                        // track centres the thumb on the pointer. Example: thumb at 100 with
                        // length 40, click at 150, so chwyt is 20 and the thumb top moves to 130.
                        chwyt = y >= sy && y <= sy + sh ? (float) (y - sy) : sh / 2;
                        ciagniety = p;
                        p.ustaw().accept(p.przewinDla(y - chwyt));
                    } else k.akcja().run();
                    return true;
                }
            }
            // Rotation starts only when no clickable rectangle was hit and the pointer lies in the
            // last drawn character preview.
            if (zakladka == Zakladka.KOSMETYKI && podgladPostaci != null
                    && x >= podgladPostaci[0] && x <= podgladPostaci[0] + podgladPostaci[2]
                    && y >= podgladPostaci[1] && y <= podgladPostaci[1] + podgladPostaci[3]) {
                obracam = true;
                return true;
            }
            // Przeciąganie podglądu mapy.
            if (wPodgladzie(zdarzenie.x(), zdarzenie.y())) {
                podgladCiagnie = true;
                return true;
            }
        }
        return super.mouseClicked(zdarzenie, podwojny);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // Podgląd ustawień stoi nad wszystkim.
        if (PodgladUstawien.przewin(x / Rysuj.SKALA, y / Rysuj.SKALA, dy)) return true;
        // Paleta jest modalna też dla kółka.
        if (paleta != null) return true;
        // Kółko nad czatem drużyny przewija jego, nie stronę.
        if (poleCzatu.visible && karta.przewin(x / Rysuj.SKALA, y / Rysuj.SKALA, dy)) return true;
        // Kółko nad podglądem mapy zmienia zoom.
        if (wPodgladzie(x, y)) {
            // Each wheel notch changes the zoom index by one step, and the wheel never scrolls the
            // page over the map.
            if (dy != 0) zoomPodgladu(dy > 0 ? 1 : -1);
            return true;
        }
        // 30 units per notch; the value is left unclamped here and the next draw clamps it.
        przewin -= (float) dy * 30;
        return true;
    }

    /** Czy mysz (w pikselach okna) stoi nad podglądem mapy. */
    private boolean wPodgladzie(double x, double y) {
        // The map preview reacts only on the map tab and only after a preview rectangle has been
        // recorded.
        if (zakladka != Zakladka.MAPA || podglad == null) return false;
        double px = x / Rysuj.SKALA, py = y / Rysuj.SKALA;
        return px >= podglad[0] && px <= podglad[0] + podglad[2]
                && py >= podglad[1] && py <= podglad[1] + podglad[3];
    }

    private void zoomPodgladu(int krok) {
        // Keeps the index within MapaEkran.ZOOM, so extra notches at either end only play the
        // click.
        podgladZoom = Math.max(0, Math.min(MapaEkran.ZOOM.length - 1, podgladZoom + krok));
        Dzwieki.klik();
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent zdarzenie, double dx, double dy) {
        // Drags are served in priority order: palette, scrollbar thumb, character rotation, map
        // pan.
        if (paleta != null && paleta.ciagnie()) {
            paleta.ciagnij(zdarzenie.x() / Rysuj.SKALA, zdarzenie.y() / Rysuj.SKALA);
            return true;
        }
        if (ciagniety != null) {
            ciagniety.ustaw().accept(ciagniety.przewinDla(zdarzenie.y() / Rysuj.SKALA - chwyt));
            return true;
        }
        if (obracam) {
            // Horizontal drag turns the character 0.9 degrees per menu unit without limit, and
            // vertical drag tilts it 0.5 per unit within -20..40.
            obrot += (float) (dx / Rysuj.SKALA) * 0.9f;
            pochylenie = Math.max(-20, Math.min(40, pochylenie + (float) (dy / Rysuj.SKALA) * 0.5f));
            obrotRecznie = true;
            return true;
        }
        // Przeciąganie podglądu mapy przesuwa jego kamerę.
        if (podgladCiagnie && !Double.isNaN(podgladX)) {
            float z = MapaEkran.ZOOM[podgladZoom];
            podgladX -= dx / Rysuj.SKALA / z;
            podgladZ -= dy / Rysuj.SKALA / z;
            return true;
        }
        return super.mouseDragged(zdarzenie, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Every drag mode ends on any release, so no drag can outlive the button being held.
        podgladCiagnie = false;
        obracam = false;
        ciagniety = null;
        if (paleta != null) paleta.pusc();
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent zdarzenie) {
        // ESC zamyka tylko podgląd ustawień.
        if (PodgladUstawien.otwarty() && zdarzenie.key() == GLFW.GLFW_KEY_ESCAPE) {
            PodgladUstawien.zamknij();
            return true;
        }
        // Panel koloru: Enter zatwierdza, ESC anuluje.
        if (paleta != null) {
            if (zdarzenie.key() == GLFW.GLFW_KEY_ENTER || zdarzenie.key() == GLFW.GLFW_KEY_KP_ENTER) {
                zamknijPalete();
                return true;
            }
            if (zdarzenie.key() == GLFW.GLFW_KEY_ESCAPE) {
                anulujPalete();
                return true;
            }
            // With the palette open but its hex field unfocused, other keys fall through to the
            // checks below.
            if (poleKoloru.isFocused()) return super.keyPressed(zdarzenie);
        }
        // Czat: Enter wysyła, ESC zdejmuje fokus, reszta trafia do pola.
        if (poleCzatu.visible && poleCzatu.isFocused()) {
            if (zdarzenie.key() == GLFW.GLFW_KEY_ENTER || zdarzenie.key() == GLFW.GLFW_KEY_KP_ENTER) {
                karta.wyslij();
                return true;
            }
            if (zdarzenie.key() == GLFW.GLFW_KEY_ESCAPE) {
                poleCzatu.setFocused(false);
                setFocused(null);
                return true;
            }
            return super.keyPressed(zdarzenie);
        }
        // Enter w polu ogłoszenia wysyła je.
        if (pole.visible && pole.isFocused()) {
            if (zdarzenie.key() == GLFW.GLFW_KEY_ENTER || zdarzenie.key() == GLFW.GLFW_KEY_KP_ENTER) {
                wyslijOgloszenie();
                return true;
            }
            // ESC in the announcement or key field is not passed to the field but falls through to
            // the later checks.
            if (zdarzenie.key() != GLFW.GLFW_KEY_ESCAPE) return super.keyPressed(zdarzenie);
        }
        // Enter zapisuje klucz.
        if (poleKlucza.visible && poleKlucza.isFocused()) {
            if (zdarzenie.key() == GLFW.GLFW_KEY_ENTER || zdarzenie.key() == GLFW.GLFW_KEY_KP_ENTER) {
                zapiszKlucz();
                return true;
            }
            if (zdarzenie.key() != GLFW.GLFW_KEY_ESCAPE) return super.keyPressed(zdarzenie);
        }
        // Klawisz menu zamyka ekran.
        if (TalmelixClient.klawiszMenu.matches(zdarzenie)) {
            onClose();
            return true;
        }
        return super.keyPressed(zdarzenie);
    }

    /**
     * Unlike pokazUstawieniaMuzyki, this keeps the current scroll offset.
     */
    public void pokazUstawieniaHud() {
        zakladka = Zakladka.MODULY;
        ustawienia = Modul.HUD_DRUZYNY;
    }

    public void pokazUstawieniaMuzyki() {
        zakladka = Zakladka.MODULY;
        ustawienia = Modul.MUZYKA;
        przewin = 0;
    }

    public void przewinNaDol() {
        przewin = 10_000; // rysowanie przycina to do realnego maksimum
    }

    public void pokazStaty(String idSesji) {
        zakladka = Zakladka.STATY;
        rozwinieta = idSesji;
    }

    public void pokazSzafe(Szafa.Miejsce m) {
        zakladka = Zakladka.KOSMETYKI;
        kategoria = m;
        obrotRecznie = false;
        // The back slot faces the character away at 205 degrees; every other slot uses the default
        // -25. Both turn off manual rotation.
        obrot = m == Szafa.Miejsce.PLECY ? 205 : -25;
    }

    public void obrocPostac(float kat) {
        obrot = kat;
        obrotRecznie = true;
    }

    public void obrocPostac(float kat, float pochyl) {
        obrocPostac(kat);
        pochylenie = pochyl;
    }

    public void pokazJezyki() {
        listaJezykow = true;
    }

    public void pokaz(String nazwa) {
        listaJezykow = false;
        // Zakladka.valueOf throws IllegalArgumentException for a name that is not a tab constant;
        // the language list is closed first.
        przelacz(Zakladka.valueOf(nazwa));
    }

    /** Stan do testów wizualnych — przewinięcie i gdzie na co kliknąć. */
    public float[] szafaTest() {
        // Layout: [0] scroll offset, [1] category ordinal, then four floats x, y, w, h per
        // category chip. Example: with N categories the array holds 2+4N values.
        float[] r = new float[2 + kategorieRect.length * 4];
        r[0] = przewin;
        r[1] = kategoria.ordinal();
        for (int i = 0; i < kategorieRect.length; i++) {
            System.arraycopy(kategorieRect[i], 0, r, 2 + i * 4, 4);
        }
        return r;
    }

    public float[] pasekTest() {
        if (paski.isEmpty()) return null;
        // Reports the most recently registered scrollbar as x, y, height, thumb length and thumb
        // top, or null when none was registered.
        Pasek p = paski.get(paski.size() - 1);
        return new float[]{p.x(), p.y(), p.h(), p.suwak(), p.suwakY()};
    }

    /** Wpisuje tekst w pole ogłoszeń i daje mu fokus. */
    public void wpisz(String tekst) {
        // Focus is set on both the screen and the box so typed keys reach the field through
        // keyPressed.
        pole.setValue(tekst);
        setFocused(pole);
        pole.setFocused(true);
    }
}
