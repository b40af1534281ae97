/*
 * A full-screen menu that does not pause the game. It has a tab sidebar, the active tab's content,
 * an optional social card with chat, and a language button. Each frame, extractRenderState clears
 * the click zones and scroll bars, then draws everything in menu scale, which is the screen size
 * divided by Rysuj.SKALA. Every drawing helper appends Klik zones as it draws, so hit areas always
 * match the last frame. Calls to obszar and koniecObszaru must be paired so that zones made inside
 * a scissor region get clipped to it. Blocked access forces the Konto tab and hides the card.
 */
package pl.talmelix.menu;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import pl.talmelix.Dostep;
import pl.talmelix.Jezyk;
import pl.talmelix.aktualizacje.Aktualizator;
import pl.talmelix.czat.Czat;
import pl.talmelix.kosmetyki.Pierniczki;
import pl.talmelix.moduly.Modul;
import pl.talmelix.ogloszenia.Ogloszenia;
import pl.talmelix.ping.Dzwieki;
import pl.talmelix.ping.Rysuj;

/** Menu Temerii: zakladki po lewej, tresc po prawej, obok karta socjalna. */
public final class MenuTemerii extends Screen {
    /**
     * Module whose settings fill the MODULY tab; null shows the module list. It is reset to null
     * when blocked access forces the Konto tab.
     */
    private Modul ustawienia;
    /**
     * Exists only while the CELOWNIK settings are open in the MODULY tab. Every other frame clears
     * it, which also hides poleKoloru.
     */
    private Paleta paleta;
    private EditBox poleKoloru;
    /**
     * True while the code itself writes into poleKoloru, so the responder does not treat the
     * change as user input and save it.
     */
    private boolean ustawiamPole;

    /**
     * Set once in init when Aktualizator.nowe was true, consuming that flag. While it stays true,
     * the update panel is drawn on top every frame.
     */
    private boolean panelAkt;

    /** Rozmiar panelu na mniejszych ekranach. */
    private static final int SZER = 760;
    /**
     * Lower bound for the panel height in uklad, unless the screen minus 40 is smaller still.
     */
    private static final int WYS = 470;
    /** Najwiekszy rozmiar panelu. */
    private static final int SZER_MAX = 1080;
    /**
     * Upper bound for the 84% height rule.
     */
    private static final int WYS_MAX = 860;
    /**
     * Gap between panel and card when they stand side by side; it is also counted in the fit test.
     */
    private static final int ODSTEP = 16;
    /**
     * Kept free at each screen edge when checking whether the card fits beside the panel.
     */
    private static final int MARGINES = 24;
    /**
     * Sidebar width; tab content starts 28 units to its right.
     */
    private static final int PASEK = 190;
    /**
     * Length of the opening slide-in; the card starts 60 ms later.
     */
    private static final int ANIMACJA_MS = 160;
    /**
     * T1 is normal text scale. T2 is used by akapit, which wraps at half the width and then draws
     * at double size.
     */
    private static final float T1 = 1.0f, T2 = 2.0f;
    private static final int LINIA = 18;

    /**
     * ARGB colours; each is passed through Rysuj.alfa with the current fade factor before drawing.
     */
    private static final int TLO_EKRANU = 0x8C05060A;
    private static final int PANEL = 0xF20D1016;
    private static final int PASEK_TLO = 0xFF11141B;
    private static final int KARTA = 0xFF171B24;
    private static final int OBRYS = 0x1AFFFFFF;
    private static final int SEPARATOR = 0x12FFFFFF;
    private static final int NAJECHANE = 0x0FFFFFFF;
    private static final int TEKST = 0xFFE8ECF1;
    private static final int DRUGI = 0xFF8B93A1;
    private static final int ZIELONY = 0xFF5FD38D;
    private static final int CZERWONY = 0xFFFF6B6B;
    private static final int NIEBIESKI = 0xFF7DB4FF;
    private static final int PRZYCISK = 0x1FFFFFFF;
    private static final int PRZYCISK_HOVER = 0x38FFFFFF;
    private static final int PRZYCISK_RAMKA = 0x33FFFFFF;

    /**
     * nazwa builds the translation key from the constant name, e.g. MAPA looks up
     * "menu.zakladka.MAPA".
     */
    private enum Zakladka {
        DRUZYNA("menu_druzyna"), MAPA("menu_mapa"), STATY("menu_staty"),
        MODULY("menu_moduly"), KOSMETYKI("menu_kosmetyki"), PINGI("menu_pingi"),
        KONTO("menu_konto"), OGLOSZENIA("menu_ogloszenia"), CHANGELOG("menu_changelog");

        final String ikona;
        Zakladka(String ikona) { this.ikona = ikona; }
        String nazwa() { return Jezyk.t("menu.zakladka." + name()); }
    }

    private static final int NA_ZLOCIE = 0xFF1A1405;

    /** Strefa klikalna z akcja. */
    record Klik(float x, float y, float w, float h, Runnable akcja) {
        boolean trafia(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }

    /** Przycina kliki od indeksu od do prostokata (x0, y0, x1, y1); te calkiem poza nim usuwa. */
    static void przytnijKliki(List<Klik> kliki, int od, float x0, float y0, float x1, float y1) {
        // Walks backwards so that removing entry i does not shift entries still to be visited.
        // Only zones from index od onward, those added inside the current area, are touched.
        for (int i = kliki.size() - 1; i >= od; i--) {
            Klik k = kliki.get(i);
            float a0 = Math.max(k.x(), x0);
            float b0 = Math.max(k.y(), y0);
            float a1 = Math.min(k.x() + k.w(), x1);
            float b1 = Math.min(k.y() + k.h(), y1);
            // Keeps the zone only if the overlap has positive width and height. For example, a
            // zone at x=10 with w=50, clipped to x0=30 and x1=100, gives a0=30 and a1=60, so it
            // becomes x=30 with w=30.
            if (!(a1 <= a0) && !(b1 <= b0)) {
                // Replaces the record only when clipping actually changed an edge; zones fully
                // inside stay as they were.
                if (a0 != k.x() || b0 != k.y() || a1 != k.x() + k.w() || b1 != k.y() + k.h()) {
                    kliki.set(i, new Klik(a0, b0, a1 - a0, b1 - b0, k.akcja()));
                }
            } else {
                kliki.remove(i);
            }
        }
    }

    /** Pasek przewijania: pokazuje suwak w pozycji przewiniecia i daje sie przeciagac. */
    record Pasek(float x, float y, float h, float calosc, float przewin,
                 Consumer<Float> ustaw, Klik klik) {
        /** Zapas w pikselach z kazdej strony, w ktorym pasek lapie kursor. */
        static final float LAPIE = 5f;

        /**
         * Thumb length is h squared over calosc, i.e. h times the visible fraction, with a minimum
         * of 20 (or h if the track is shorter). For example, h=200 and calosc=800 give 50.
         */
        float suwak() {
            return Math.max(Math.min(20f, h), h * h / calosc);
        }

        float suwakY() {
            // Maps przewin from the range 0..calosc-h onto the track 0..h-suwak. For example, with
            // h=200, calosc=800 and przewin=300: y + 150*300/600 = y+75.
            return y + (h - suwak()) * przewin / (calosc - h);
        }

        boolean trafia(double mx, double my) {
            // The bar is 4 units wide; the hit range widens it by LAPIE on both sides.
            return mx >= x - LAPIE && mx <= x + 4f + LAPIE && my >= y && my <= y + h;
        }

        /** Przewiniecie dla gornej krawedzi suwaka w danym y: 0 u gory, calosc minus h na dole. */
        float przewinDla(double gora) {
            // Inverse of suwakY, with the fraction clamped to 0..1. Using the same numbers, a top
            // of y+75 gives 75/150=0.5, times 600 = 300.
            float zakres = h - suwak();
            return zakres <= 0 ? 0
                    : (float) Math.max(0.0, Math.min(1.0, (gora - y) / zakres)) * (calosc - h);
        }
    }

    /**
     * Rysuje pasek przewijania i zapisuje go do przeciagania. Nic nie robi, gdy tresc
     * miesci sie w wysokosci h.
     */
    static void pasek(GuiGraphicsExtractor g, List<Klik> kliki, List<Pasek> paski,
                      float x, float y, float h, float calosc, float przewin, float a,
                      float mx, float my, Consumer<Float> ustaw) {
        // Content that fits, or an empty track, registers nothing, so there is no bar to drag.
        if (calosc <= h || h <= 0) return;
        // A zone with a no-op action covering the 14-unit grab area (4 plus LAPIE on each side).
        // It is clipped along with the other zones of the current area.
        Klik k = new Klik(x - Pasek.LAPIE, y, 14f, h, () -> {});
        // The scroll value is clamped to 0..calosc-h, so the thumb never leaves the track.
        Pasek p = new Pasek(x, y, h, calosc, Math.max(0, Math.min(przewin, calosc - h)), ustaw, k);
        kliki.add(k);
        paski.add(p);
        // On hover the track is drawn as well, and the thumb gets brighter.
        boolean hover = p.trafia(mx, my);
        if (hover) Rysuj.sprite(g, "maly", x, y, 4f, h, Rysuj.alfa(0x14FFFFFF, a));
        Rysuj.sprite(g, "maly", x, p.suwakY(), 4f, p.suwak(),
                Rysuj.alfa(hover ? 0x80FFFFFF : 0x40FFFFFF, a));
    }

    /** Ostatnio otwarta zakladka. */
    private static Zakladka ostatnia = Zakladka.DRUZYNA;


    /**
     * Opening time drives all entry animations. zmiana starts equal to it, so the first tab's
     * content animates in together with the panel.
     */
    private final long otwarte = System.currentTimeMillis();
    private Zakladka zakladka = ostatnia;
    private long zmiana = otwarte;
    /** Strefy klikalne z ostatniej ramki, przeliczane w extractRenderState. */
    private final List<Klik> kliki = new ArrayList<>();
    private final List<Pasek> paski = new ArrayList<>();
    /**
     * Bar currently held by the mouse, taken from paski.
     */
    private Pasek ciagniety;
    /** Przesuniecie kursora wzgledem suwaka przy chwytaniu. */
    private float chwyt;
    /** Biezacy obszar przyciecia (x0, y0, x1, y1) albo null. */
    private float[] obszar;
    /** Indeks w kliki, od ktorego zaczyna sie biezacy obszar. */
    private int obszarOd;
    /** Pozycja kursora przeliczona na skale menu, raz na ramke. */
    private float mx, my;
    /** Przewiniecie tresci, 0 u gory. */
    private float przewin;
    /** Pole ogloszenia; ukryte (visible=false) nie przechwytuje klikniec. */
    private EditBox pole;
    /** Pole klucza w zakladce Konto, widoczne tylko przy zablokowanym dostepie. */
    private EditBox poleKlucza;
    /** Czy dostep jest zablokowany; odswiezane raz na ramke. */
    private boolean zablokowane;

    /** Pole czatu karty socjalnej. */
    private EditBox poleCzatu;
    /** Karta socjalna z czatem. */
    private KartaSocjalna karta;
    /** Czy karta stoi obok panelu, czy nachodzi na niego. */
    private boolean kartaZBoku;
    /** Czy karta jest wysunieta, gdy nie miesci sie obok panelu. */
    private static boolean kartaWysunieta;
    /** Lista jezykow rozwinieta w prawym gornym rogu. */
    private boolean listaJezykow;

    public MenuTemerii() {
        super(Component.literal("Talmelix"));
    }

    /**
     * The game keeps running while the menu is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void removed() {
        // Tells Czat the chat is no longer being viewed before the normal teardown.
        Czat.nieOgladam();
        super.removed();
    }

    /** Wlasne przyciemnione tlo zamiast domyslnego tla ekranu. */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // Filled in raw screen pixels (width, height), not in menu scale.
        g.fill(0, 0, width, height, TLO_EKRANU);
    }

    /** Czy kursor jest nad prostokatem i wewnatrz biezacego obszaru. */
    private boolean najechane(float x, float y, float w, float h) {
        // Points outside the active area never count as hovered, which matches przytnijKliki, so
        // hover and clickability agree.
        if (obszar != null && (mx < obszar[0] || mx > obszar[2]
                || my < obszar[1] || my > obszar[3])) return false;
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    /** Przycina rysowanie do obszaru i zapamietuje go, zeby przyciac tez kliki. */
    private void obszar(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1) {
        // Rounded once, and the rounded edges are stored, so the scissor and the click clipping
        // use identical bounds.
        int a = Math.round(x0), b = Math.round(y0), c = Math.round(x1), d = Math.round(y1);
        g.enableScissor(a, b, c, d);
        obszar = new float[]{a, b, c, d};
        // Zones added from here on belong to the area. A second obszar call before koniecObszaru
        // would overwrite this start index.
        obszarOd = kliki.size();
    }

    private void koniecObszaru(GuiGraphicsExtractor g) {
        // Must follow a matching obszar call, because it reads the stored area.
        g.disableScissor();
        przytnijKliki(kliki, obszarOd, obszar[0], obszar[1], obszar[2], obszar[3]);
        obszar = null;
    }

    @Override
    protected void init() {
        // The flag is consumed so the update panel appears once per new update.
        if (Aktualizator.nowe) { Aktualizator.nowe = false; panelAkt = true; }
        Pierniczki.odswiezPrzyMenu();
        // Fields are registered with addWidget for input only. extractRenderState decides their
        // visibility each frame and draws the visible ones itself.
        pole = new EditBox(font, 0, 0, 200, 12, Component.literal("Ogłoszenie"));
        pole.setBordered(false);
        pole.setMaxLength(200);
        pole.setTextColor(TEKST);
        pole.setHint(Component.literal("Napisz ogłoszenie do drużyny…").withStyle(ChatFormatting.DARK_GRAY));
        pole.visible = false;
        this.addWidget(pole);

        poleKlucza = new EditBox(font, 0, 0, 200, 12, Component.literal("Klucz"));
        poleKlucza.setBordered(false);
        poleKlucza.setMaxLength(80);
        poleKlucza.setTextColor(TEKST);
        poleKlucza.visible = false;
        this.addWidget(poleKlucza);

        poleKoloru = new EditBox(font, 0, 0, 80, 12, Component.literal("Kolor"));
        poleKoloru.setBordered(false);
        poleKoloru.setMaxLength(7);
        poleKoloru.setTextColor(TEKST);
        poleKoloru.visible = false;
        poleKoloru.setResponder(t -> {
            // Zmiany wpisywane przez sam program (ustawiamPole) sa pomijane.
            if (ustawiamPole || paleta == null) return;
            // Accepts "RRGGBB" or "#RRGGBB" with surrounding spaces; max length 7 leaves room for
            // the hash. Only exactly six hex digits are applied, e.g. "#ff8800" gives 0xFF8800.
            String h = t.trim().replace("#", "");
            if (h.matches("[0-9a-fA-F]{6}")) {
                paleta.ustaw(Integer.parseInt(h, 16));
                paleta.zapisz();
            }
        });
        this.addWidget(poleKoloru);

        poleCzatu = new EditBox(font, 0, 0, 200, 12, Component.literal("Czat"));
        poleCzatu.setBordered(false);
        poleCzatu.setMaxLength(256);
        poleCzatu.setTextColor(TEKST);
        poleCzatu.visible = false;
        this.addWidget(poleCzatu);
        // The card gets a callback that moves screen focus to the chat field.
        karta = new KartaSocjalna(poleCzatu, () -> {
            this.setFocused(poleCzatu);
            poleCzatu.setFocused(true);
        });
    }

    /**
     * Dwa prostokaty (x, y, w, h): panel menu i karta socjalna, wyrownane do parzystych pikseli.
     */
    private float[][] uklad(float ekranW, float ekranH) {
        // 84% wysokosci ekranu, miedzy WYS a WYS_MAX, ale nie wiecej niz ekran bez 40 px.
        float h = Math.min(ekranH - 40, Math.max(WYS, Math.min(WYS_MAX, ekranH * 0.84f)));
        // Szerokosc karty: 24% ekranu, od 330 do 430.
        float kw = Math.max(330, Math.min(430, ekranW * 0.24f));
        // Example for an 1600x900 menu-scale screen: kw=min(430,384)=384 and wolne=1552, which is
        // at least 760+16+384=1160, so the card goes beside. Then w=min(1080,1152)=1080,
        // x=(1600-1480)/2=60 and kx=1156.
        float wolne = ekranW - 2 * MARGINES;
        kartaZBoku = wolne >= SZER + ODSTEP + kw;

        float w, x, kx;
        if (kartaZBoku) {
            w = Math.min(SZER_MAX, wolne - ODSTEP - kw);
            x = (ekranW - (w + ODSTEP + kw)) / 2;
            kx = x + w + ODSTEP;
        } else {
            // Without room beside it, the panel is capped at SZER with 20 on each side. The card
            // is narrowed so it leaves the sidebar plus 20 uncovered.
            w = Math.min(SZER, ekranW - 2 * 20);
            x = (ekranW - w) / 2;
            kw = Math.min(kw, w - PASEK - 20);
            // Karta przy prawej krawedzi panelu, nachodzi na niego.
            kx = x + w - kw - 8;
        }
        // Both rectangles are centred vertically on the same panel height.
        float y = (ekranH - h) / 2;
        // Halving, rounding and doubling snaps each value to an even number.
        return new float[][] {
                {Math.round(x / 2) * 2, Math.round(y / 2) * 2, Math.round(w / 2) * 2, Math.round(h / 2) * 2},
                // Obok panelu karta ma jego wysokosc, inaczej zaczyna sie nizej i jest krotsza.
                {Math.round(kx / 2) * 2, Math.round((kartaZBoku ? y : y + 64) / 2) * 2,
                 Math.round(kw / 2) * 2,
                 Math.round((kartaZBoku ? h : h - 72) / 2) * 2}
        };
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int myszX, int myszY, float dt) {
        extractBackground(g, myszX, myszY, dt);
        // Zones and bars are rebuilt by this frame's drawing; stale ones from the last frame must
        // not answer clicks.
        kliki.clear();
        paski.clear();
        obszar = null;
        
        // Blocked access pins the Konto tab and drops any open module settings.
        zablokowane = Dostep.zablokowany();
        if (zablokowane && zakladka != Zakladka.KONTO) {
            zakladka = Zakladka.KONTO;
            ustawienia = null;
        }

        
        // Hidden fields also lose focus, so typed keys cannot land in a field that is not shown.
        pole.visible = !zablokowane && zakladka == Zakladka.OGLOSZENIA && Ogloszenia.moge();
        if (!pole.visible) pole.setFocused(false);

        
        poleKlucza.visible = zablokowane && zakladka == Zakladka.KONTO;
        if (!poleKlucza.visible) poleKlucza.setFocused(false);

        
        // Paleta i pole koloru istnieja tylko w ustawieniach celownika.
        if (paleta != null && (zakladka != Zakladka.MODULY || ustawienia != Modul.CELOWNIK)) {
            paleta = null;
        }
        poleKoloru.visible = paleta != null;
        if (!poleKoloru.visible) poleKoloru.setFocused(false);
        // Kursor przeliczony na skale menu (Rysuj.SKALA).
        mx = myszX / Rysuj.SKALA;
        my = myszY / Rysuj.SKALA;

        // Przy otwartym podgladzie ustawien kursor jest odsuwany, zeby menu pod spodem nie reagowalo.
        boolean podgladUst = PodgladUstawien.otwarty();
        float prawdziweMx = mx, prawdziweMy = my;
        // While the settings preview is open, the cursor is moved far off-screen, so nothing in
        // the menu underneath reads as hovered. The text fields are hidden as well.
        if (podgladUst) { mx = my = -100000f; pole.visible = poleKlucza.visible =
                poleKoloru.visible = false; }
        float ekranW = width / Rysuj.SKALA;
        float ekranH = height / Rysuj.SKALA;
        float[][] u = uklad(ekranW, ekranH);
        float w = u[0][2], h = u[0][3];

        // Elapsed time over ANIMACJA_MS, shaped by Rysuj.easeOut; the same value also drives the
        // fade factor a.
        float wjazd = Rysuj.easeOut((System.currentTimeMillis() - otwarte) / (float) ANIMACJA_MS);
        float x = u[0][0];
        // Wjazd z gory, wyrownany do parzystych pikseli.
        float y = parzyste(u[0][1] + (1 - wjazd) * 12);
        float a = wjazd;

        // Karta widoczna obok panelu albo po wysunieciu.
        boolean kartaWidoczna = !zablokowane && (kartaZBoku || kartaWysunieta);
        poleCzatu.visible = kartaWidoczna && !podgladUst;
        if (!poleCzatu.visible) poleCzatu.setFocused(false);

        // Cien, panel i obrys.
        Rysuj.start(g);
        // Shadow is offset 4 units down and widened by 2 on each side.
        Rysuj.sprite(g, "panel", x - 2, y + 4, w + 4, h + 4, Rysuj.alfa(0x66000000, a));
        Rysuj.sprite(g, "panel", x, y, w, h, Rysuj.alfa(PANEL, a));
        Rysuj.sprite(g, "panel_obrys", x, y, w, h, Rysuj.alfa(OBRYS, a));

        // Pasek boczny; prawy brzeg dopelniony prostym fill i oddzielony linia.
        Rysuj.sprite(g, "panel", x, y, PASEK, h, Rysuj.alfa(PASEK_TLO, a));
        int mx1 = Math.round(x + PASEK - 12), my0 = Math.round(y), my1 = Math.round(y + h);
        g.fill(mx1, my0, Math.round(x + PASEK), my1, Rysuj.alfa(PASEK_TLO, a));
        g.fill(Math.round(x + PASEK), Math.round(y + 14), Math.round(x + PASEK + 1),
                Math.round(y + h - 14), Rysuj.alfa(OBRYS, a));
        pasek(g, x, y, h, a);

        // Tresc zakladki wjezdza i pojawia sie po zmianie zakladki.
        float tresc = Rysuj.easeOut((System.currentTimeMillis() - zmiana) / 140f);
        // Content area: 28 units of padding on each side of the right part (56 in total), 26 at
        // the top and 52 taken off the height.
        float tx = x + PASEK + 28, ty = parzyste(y + 26 + (1 - tresc) * 6), tw = w - PASEK - 56, th = h - 52;
        float ta = a * tresc;
        switch (zakladka) {
            case DRUZYNA -> druzyna(g, tx, ty, tw, th, ta);
            case MAPA -> mapa(g, tx, ty, tw, th, ta);
            case STATY -> staty(g, tx, ty, tw, th, ta);
            // Listed modules get their own settings views; any other non-null module falls through
            // to ustawieniaHud.
            case MODULY -> {
                if (ustawienia == null) moduly(g, tx, ty, tw, th, ta);
                else if (ustawienia == Modul.MUZYKA) przewijane(g, tx, ty, tw, th, ta);
                else if (ustawienia == Modul.ZABOJSTWA) przewijane(g, tx, ty, tw, th, ta);
                else if (ustawienia == Modul.CELOWNIK) przewijane(g, tx, ty, tw, th, ta);
                else if (ustawienia == Modul.ZDROWIE) przewijane(g, tx, ty, tw, th, ta);
                else if (ustawienia == Modul.WIZUALIA) przewijane(g, tx, ty, tw, th, ta);
                else if (ustawienia == Modul.KILLFEED) ustawieniaKillfeedu(g, tx, ty, tw, ta);
                else if (ustawienia == Modul.CZAT) ustawieniaCzatu(g, tx, ty, tw, ta);
                else if (ustawienia == Modul.FREELOOK) ustawieniaFreelooka(g, tx, ty, tw, ta);
                else if (ustawienia == Modul.FULLBRIGHT
                        || ustawienia == Modul.ZOOM
                        || ustawienia == Modul.CZAS) ustawieniaUtilsow(g, tx, ty, tw, ta);
                else ustawieniaHud(g, tx, ty, tw, ta);
            }
            case KOSMETYKI -> kosmetyki(g, tx, ty, tw, th, ta);
            case PINGI -> pingi(g, tx, ty, tw, ta);
            case KONTO -> konto(g, tx, ty, tw, th, ta);
            case OGLOSZENIA -> ogloszenia(g, tx, ty, tw, th, ta);
            case CHANGELOG -> changelog(g, tx, ty, tw, th, ta);
        }
        if (kartaWidoczna) {
            // The card trails the panel by 60 ms and slides in from the right by 24 units when
            // beside it, or by 40 when overlapping.
            float kwj = Rysuj.easeOut((System.currentTimeMillis() - otwarte - 60) / (float) ANIMACJA_MS);
            float kx = u[1][0] + (1 - kwj) * (kartaZBoku ? 24 : 40);
            karta.rysuj(g, parzyste(kx), parzyste(u[1][1] + (1 - wjazd) * 12),
                    u[1][2], u[1][3], a * kwj, mx, my, kliki, paski, this::pokazUstawieniaCzatu);
        }
        // Otwarta paleta zastepuje przycisk jezyka.
        if (paleta != null) rysujPalete(g, ekranW, ekranH, a);
        else jezyk(g, x, y, w, a);
        // Drawn after the content and the card, so it sits on top.
        if (panelAkt) panelAktualizacji(g, ekranW, ekranH, a);
        if (podgladUst) {
            // The real cursor is restored so the preview itself reacts to hover.
            mx = prawdziweMx; my = prawdziweMy;
            PodgladUstawien.rysuj(g, ekranW, ekranH, mx, my, kliki);
        }
        Rysuj.koniec(g);

        // The text fields are drawn after Rysuj.koniec, using the unscaled mouse coordinates.
        if (pole.visible) pole.extractRenderState(g, myszX, myszY, dt);
        if (poleKlucza.visible) poleKlucza.extractRenderState(g, myszX, myszY, dt);
        if (poleKoloru.visible) poleKoloru.extractRenderState(g, myszX, myszY, dt);
        if (poleCzatu.visible) poleCzatu.extractRenderState(g, myszX, myszY, dt);
    }

    /**
     * Rounds to the nearest even value, e.g. 13 becomes round(6.5)*2=14 and 11 becomes
     * round(5.5)*2=12.
     */
    private static float parzyste(float v) { return Math.round(v / 2) * 2; }

    private void t(GuiGraphicsExtractor g, String s, float x, float y, int kolor, float a) {
        Rysuj.tekstL(g, font, Component.literal(s), x, y, T1, Rysuj.alfa(kolor, a));
    }

    private void tb(GuiGraphicsExtractor g, String s, float x, float y, float sk, int kolor, float a) {
        Rysuj.tekstL(g, font, Component.literal(s).withStyle(ChatFormatting.BOLD), x, y, sk, Rysuj.alfa(kolor, a));
    }

    /** Szerokosc tekstu w skali menu. */
    private float szer(String s) { return Rysuj.szerokosc(font, Component.literal(s), T1); }
    private float szerB(String s) {
        return Rysuj.szerokosc(font, Component.literal(s).withStyle(ChatFormatting.BOLD), T1);
    }

    private String przytnij(String s, float max) {
        if (szer(s) <= max) return s;
        // Font widths here are in GUI units, half of menu units, so max is halved first. For
        // example, max 200 gives 100 minus the width of the ellipsis.
        int gui = Math.round(max * 0.5f) - font.width("…");
        return font.plainSubstrByWidth(s, Math.max(0, gui)) + "…";
    }

    private float akapit(GuiGraphicsExtractor g, String s, float x, float y, float max, int kolor, float a) {
        // Wraps at half of max in GUI units and draws each line at T2, so a line spans max menu
        // units. Lines are spaced 20 apart, and the return value is the height used, e.g. 3 lines
        // give 60.
        List<FormattedCharSequence> linie = font.split(Component.literal(s), Math.round(max * 0.5f));
        float yy = y;
        for (FormattedCharSequence l : linie) {
            g.pose().pushMatrix();
            g.pose().translate(x, yy);
            g.pose().scale(T2);
            g.text(font, l, 0, 0, Rysuj.alfa(kolor, a), false);
            g.pose().popMatrix();
            yy += 20;
        }
        return yy - y;
    }

    /** Przycisk aktywnego jezyka z rozwijana lista do zmiany. */
    private void jezyk(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        String kod = Jezyk.kod().toUpperCase();
        float pw = szerB(kod) + 46, ph = 30;
        // Przycisk jezyka w prawym gornym rogu panelu.
        float px = x + w - 22 - pw, py = y + 22;
        // Gdy karta nie stoi obok panelu, przycisk karty jest po lewej od przycisku jezyka.
        if (!kartaZBoku && !zablokowane) przyciskKarty(g, px - 8 - 44, py, a);

        boolean hover = najechane(px, py, pw, ph);
        Rysuj.sprite(g, "maly", px, py, pw, ph, Rysuj.alfa(listaJezykow || hover ? PRZYCISK_HOVER : PRZYCISK, a));
        Rysuj.sprite(g, "maly_obrys", px, py, pw, ph, Rysuj.alfa(PRZYCISK_RAMKA, a));
        tb(g, kod, px + 12, py + 6, T1, TEKST, a);
        strzalka(g, px + pw - 17, py + 11, listaJezykow, a);
        kliki.add(new Klik(px, py, pw, ph, () -> {
            listaJezykow = !listaJezykow;
            Dzwieki.klik();
        }));

        if (!listaJezykow) return;

        // A zone covering the whole screen that closes the list; the row zones are added after it.
        kliki.add(new Klik(0, 0, 100_000, 100_000, () -> listaJezykow = false));

        float lw = 170;
        float lx = px + pw - lw, ly = py + ph + 6;
        // Each row is 34 high, plus 6 of padding at the top and bottom; for example, 3 languages
        // give 114.
        float wiersz = 34, lh = Jezyk.KODY.length * wiersz + 12;
        Rysuj.sprite(g, "panel", lx - 2, ly + 4, lw + 4, lh, Rysuj.alfa(0x66000000, a));
        Rysuj.sprite(g, "panel", lx, ly, lw, lh, Rysuj.alfa(0xFF1B1F29, a));
        Rysuj.sprite(g, "panel_obrys", lx, ly, lw, lh, Rysuj.alfa(PRZYCISK_RAMKA, a));

        float ry = ly + 6;
        for (int i = 0; i < Jezyk.KODY.length; i++) {
            String k = Jezyk.KODY[i];
            // The active language is drawn in gold.
            boolean wybrany = k.equals(Jezyk.kod());
            boolean h = najechane(lx + 6, ry, lw - 12, wiersz);
            if (h) Rysuj.sprite(g, "maly", lx + 6, ry, lw - 12, wiersz, Rysuj.alfa(NAJECHANE, a));
            t(g, Jezyk.NAZWY[i], lx + 18, ry + 8, wybrany ? 0xFFF2C94C : TEKST, a);
            t(g, k.toUpperCase(), lx + lw - 18 - szer(k.toUpperCase()), ry + 8, DRUGI, a);
            // Picking a row switches the language and closes the list.
            kliki.add(new Klik(lx + 6, ry, lw - 12, wiersz, () -> {
                Jezyk.wybierz(k);
                listaJezykow = false;
                Dzwieki.klik();
            }));
            ry += wiersz;
        }
    }

}
