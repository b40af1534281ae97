/*
 * Full-screen picker that lets the user choose a GIF from two tabs: saved favourites, or search
 * results held in GifSzukaj. Each frame, extractRenderState lays out the
 * panel in Rysuj.SKALA-scaled units. It also fires debounced searches and rebuilds the hit
 * rectangles for tabs, cells and the import button. mouseClicked later tests against those same
 * rectangles, so a click acts on what was last drawn. Picking a cell hands its URL to the wyslij
 * function and opens the screen it returns, while the star or a right-click toggles the favourite.
 */
package pl.talmelix.czat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import pl.talmelix.Jezyk;
import pl.talmelix.ping.Dzwieki;
import pl.talmelix.ping.Rysuj;

/**
 * Wybor GIF-a: zakladka "Ulubione" (grid podgladow) i "Szukaj"
 * (pole + wyniki wyszukiwania). Klik w GIF przekazuje URL do wyslij.
 */
public final class GifEkran extends Screen {

    /**
     * Grid layout: four cells per row, with an 8-unit gap between cells and rows, in scaled layout
     * units.
     */
    private static final int KOLUMNY = 4;
    private static final int ODSTEP = 8;
    /** Pamietamy ostatnia zakladke miedzy otwarciami ekranu. */
    private static boolean naSzukaj;

    private final Screen rodzic;
    /**
     * Maps the chosen GIF URL to the screen that replaces this one after a left-click on a cell.
     */
    private final Function<String, Screen> wyslij;
    private EditBox pole;
    /**
     * Debounce state: wpisane is the last seen field text, and wpisaneOd is when it last changed,
     * with 0 meaning no search is pending.
     */
    private String wpisane = "";
    private long wpisaneOd;
    private float przewin;
    /**
     * Status strip text for clipboard import, shown for 9 seconds from infoOd and coloured red
     * when infoBlad is set.
     */
    private String info = "";
    private long infoOd;
    private boolean infoBlad;
    /**
     * Opening time, used to drive the 140 ms fade and slide-in.
     */
    private final long otwarte = System.currentTimeMillis();

    /**
     * Parallel lists rebuilt every frame, holding only cells that were actually drawn; entry i of
     * komorki is the [x, y, w, h] rectangle for URL i of komorkiUrl.
     */
    private final List<float[]> komorki = new ArrayList<>();
    private final List<String> komorkiUrl = new ArrayList<>();
    /**
     * Hit rectangles as [x, y, w, h] in layout units; they stay null until the first frame, which
     * w() treats as a miss.
     */
    private float[] zakUlubione, zakSzukaj, przyciskImport, siatka;

    public GifEkran(Screen rodzic, Function<String, Screen> wyslij) {
        super(Component.literal("GIF"));
        this.rodzic = rodzic;
        this.wyslij = wyslij;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // Position and width are placeholders, because every frame sets them again from the panel
        // layout.
        pole = new EditBox(font, 0, 0, 200, 12, Component.literal("GIF"));
        pole.setBordered(false);
        pole.setMaxLength(60);
        pole.setTextColor(CzatWidok.TEKST);
        // Restores the last query so reopening the search tab shows the same phrase.
        if (GifSzukaj.fraza() != null) pole.setValue(GifSzukaj.fraza());
        // Syncing wpisane here keeps the debounce from firing a search on the first frame.
        wpisane = pole.getValue();
        addRenderableWidget(pole);
        // The tab flag is static, so the screen reopens on whichever tab was used last.
        ustawZakladke(naSzukaj);
    }

    private void ustawZakladke(boolean szukaj) {
        naSzukaj = szukaj;
        przewin = 0;
        pole.visible = szukaj;
        if (szukaj) {
            setFocused(pole);
            pole.setFocused(true);
            // A new search runs only when there was no earlier query or the last one ended in BLAD
            // or BRAK_KLUCZA; otherwise existing results are kept.
            if (GifSzukaj.fraza() == null || GifSzukaj.stan() == GifSzukaj.Stan.BLAD
                    || GifSzukaj.stan() == GifSzukaj.Stan.BRAK_KLUCZA) {
                GifSzukaj.szukaj(pole.getValue());
            }
        } else {
            pole.setFocused(false);
            setFocused(null);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // The default background is drawn only with no world loaded, but the translucent dimming
        // layer is always applied.
        if (minecraft.level == null) super.extractBackground(g, mx, my, delta);
        g.fill(0, 0, width, height, 0x66000000);
    }

    /** Gwiazdka ulubionych (kolo + znak). */
    public static void gwiazdka(GuiGraphicsExtractor g, float x, float y, boolean ulubiony, float a) {
        Font font = Minecraft.getInstance().font;
        Rysuj.sprite(g, "kolo", x, y, 20, 20, Rysuj.alfa(0xCC0D1016, a));
        Component c = Component.literal(ulubiony ? "★" : "☆");
        Rysuj.tekstL(g, font, c, x + 10 - Rysuj.szerokosc(font, c, 1) / 2,
                y + 3, 1, Rysuj.alfa(ulubiony ? Rysuj.ZLOTO : CzatWidok.TEKST, a));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int myszX, int myszY, float delta) {
        // All layout works in units of pixels divided by Rysuj.SKALA, and the EditBox is later
        // positioned by multiplying back.
        float ekranW = width / Rysuj.SKALA, ekranH = height / Rysuj.SKALA;
        float mx = myszX / Rysuj.SKALA, my = myszY / Rysuj.SKALA;
        // a is the eased 0..1 progress over 140 ms; it scales every colour's alpha and lifts the
        // panel by up to 10 units.
        float a = Rysuj.easeOut((System.currentTimeMillis() - otwarte) / 140f);
        // The panel is capped at 640x600 but always leaves at least 16 units of margin on each
        // side.
        float w = Math.min(640f, ekranW - 32), h = Math.min(600f, ekranH - 32);
        float x = (ekranW - w) / 2, y = (ekranH - h) / 2 + (1 - a) * 10;

        // Debounce: wpisywanie odlicza, Enter strzela od razu
        if (naSzukaj && !pole.getValue().equals(wpisane)) {
            wpisane = pole.getValue();
            wpisaneOd = System.currentTimeMillis();
        }
        if (naSzukaj && wpisaneOd > 0 && System.currentTimeMillis() - wpisaneOd > 450) {
            wpisaneOd = 0;
            przewin = 0;
            GifSzukaj.szukaj(wpisane);
        }

        Rysuj.start(g);
        Rysuj.sprite(g, "panel", x - 2, y + 4, w + 4, h, Rysuj.alfa(0x55000000, a)); // cien
        Rysuj.sprite(g, "panel", x, y, w, h, Rysuj.alfa(CzatWidok.TLO, a));
        Rysuj.sprite(g, "panel_obrys", x, y, w, h, Rysuj.alfa(0x66F2C94C, a));

        // Zakladki
        int ile = GifUlubione.lista().size();
        zakUlubione = zakladka(g, Jezyk.t("gif.ulubione") + (ile > 0 ? " (" + ile + ")" : ""),
                x + 16, y + 14, !naSzukaj, mx, my, a);
        zakSzukaj = zakladka(g, Jezyk.t("gif.szukaj"),
                zakUlubione[0] + zakUlubione[2] + 8, y + 14, naSzukaj, mx, my, a);
        float gy = y + 56;

        // Pole wyszukiwania
        if (naSzukaj) {
            Rysuj.sprite(g, "maly", x + 16, gy, w - 32, 36, Rysuj.alfa(0x1FFFFFFF, a));
            Rysuj.sprite(g, "maly_obrys", x + 16, gy, w - 32, 36, Rysuj.alfa(0x80F2C94C, a));
            pole.setHint(Component.literal(Jezyk.t("gif.szukaj_podpowiedz")).withStyle(ChatFormatting.DARK_GRAY));
            pole.setX(Math.round((x + 28) * Rysuj.SKALA));
            pole.setY(Math.round((gy + 12) * Rysuj.SKALA));
            pole.setWidth(Math.round((w - 56) * Rysuj.SKALA));
            gy += 46;
        }

        float dolH = 44;
        // Siatka GIF-ow (przewijana kolkiem)
        float sx = x + 16, sw = w - 32, sh = (y + h - dolH) - gy;
        siatka = new float[]{sx, gy, sw, sh};
        List<String[]> pozycje = new ArrayList<>(); // [podglad, url]
        if (naSzukaj) {
            for (GifSzukaj.Wynik r : GifSzukaj.wyniki()) pozycje.add(new String[]{r.podglad(), r.url()});
        } else {
            for (String u : GifUlubione.lista()) pozycje.add(new String[]{u, u});
        }
        // Cell width splits the grid width minus three gaps and 10 spare units; with sw=576 this
        // gives (576-24-10)/4 = 135.5 wide and 108.4 high.
        float kw = (sw - (KOLUMNY - 1) * ODSTEP - 10) / KOLUMNY, kh = kw * 0.8f;
        // Ceiling division: 5 items over 4 columns gives 2 rows.
        int wierszy = (pozycje.size() + KOLUMNY - 1) / KOLUMNY;
        float calosc = wierszy * (kh + ODSTEP);
        // Scrolling is clamped here to 0..(content height - viewport height), or to 0 when
        // everything fits, because mouseScrolled changes przewin without limits.
        przewin = Math.max(0, Math.min(przewin, Math.max(0, calosc - sh)));
        komorki.clear();
        komorkiUrl.clear();

        // A non-null message replaces or overlays the grid, depending on the tab and the search
        // state.
        String pusto = pusto(pozycje.isEmpty());
        if (pusto != null) {
            List<FormattedCharSequence> l = CzatWidok.zawin(font, Component.literal(pusto), sw - 60);
            // Centres the wrapped message vertically, at 20 units per line.
            float ty = gy + sh / 2 - l.size() * CzatWidok.LINIA / 2;
            for (FormattedCharSequence linia : l) {
                // The font width is doubled before centring each line horizontally.
                float lw = font.width(linia) / 0.5f;
                CzatWidok.rysujLinie(g, font, linia, sx + sw / 2 - lw / 2, ty, Rysuj.alfa(CzatWidok.DRUGI, a));
                ty += CzatWidok.LINIA;
            }
        }

        if (!pozycje.isEmpty()) {
            // The scissor clips cells that are partly scrolled out of the grid area.
            g.enableScissor(Math.round(sx), Math.round(gy), Math.round(sx + sw), Math.round(gy + sh));
            for (int i = 0; i < pozycje.size(); i++) {
                float cx = sx + (i % KOLUMNY) * (kw + ODSTEP);
                float cy = gy + (i / KOLUMNY) * (kh + ODSTEP) - przewin;
                // Cells entirely outside the viewport are skipped, so they get no hit rectangle
                // either.
                if (cy + kh < gy || cy > gy + sh) continue;
                String[] p = pozycje.get(i);
                // Hover also requires the pointer to be inside the grid, so clipped parts of a
                // cell do not react.
                boolean nad = mx >= cx && mx <= cx + kw && my >= cy && my <= cy + kh && my >= gy && my <= gy + sh;
                Rysuj.sprite(g, "maly", cx, cy, kw, kh, Rysuj.alfa(nad ? 0x26FFFFFF : 0x12FFFFFF, a));
                // Fits the preview inside the cell with 4 units of padding on each side, keeping
                // its aspect ratio. Width is limited either by the cell width or by the height
                // times the ratio, and height follows from it.
                float pw = Math.min(kw - 8, (kh - 8) * Gify.proporcja(p[0]));
                float ph = pw / Gify.proporcja(p[0]);
                Gify.rysuj(g, p[0], cx + kw / 2 - pw / 2,
                        cy + 4 + Math.max(0, (kh - 8 - ph) / 2), kw - 8, kh - 8,
                        a, Gify.animuj(nad));
                // In the favourites tab both entries are the same URL; in search, p[1] is the full
                // URL rather than the preview.
                boolean ul = GifUlubione.czy(p[1]); // ulubione rozpoznajemy po pelnym URL
                if (nad || ul) gwiazdka(g, cx + kw - 26, cy + 6, ul, a);
                if (nad) Rysuj.sprite(g, "maly_obrys", cx, cy, kw, kh, Rysuj.alfa(0xCCF2C94C, a));
                komorki.add(new float[]{cx, cy, kw, kh});
                komorkiUrl.add(p[1]);
            }
            g.disableScissor();
            // Dociagnij nastepna strone, gdy blisko dna siatki
            if (naSzukaj && calosc - przewin - sh < kh && GifSzukaj.jestDalej()) GifSzukaj.wiecej();
        }

        // Dolne paski: import schowka + info o imporcie + podpowiedz
        float dy = y + h - dolH + 8;
        // Cleared each frame, so the import button is clickable only on the favourites tab.
        przyciskImport = null;
        // Right-hand cursor: the footer item is placed leftward from here, and the hint text is
        // trimmed to the space left of it.
        float prawo = x + w - 16;
        if (naSzukaj) {
            Component c = Component.literal(Jezyk.t("gif.klipy")).withStyle(ChatFormatting.BOLD);
            prawo -= Rysuj.szerokosc(font, c, 1);
            Rysuj.tekstL(g, font, c, prawo, dy + 6, 1, Rysuj.alfa(CzatWidok.DRUGI, a));
        } else {
            Component c = Component.literal(Jezyk.t("gif.import"));
            float bw = Rysuj.szerokosc(font, c, 1) + 24;
            prawo -= bw;
            boolean nad = mx >= prawo && mx <= prawo + bw && my >= dy && my <= dy + 28;
            Rysuj.sprite(g, "maly", prawo, dy, bw, 28, Rysuj.alfa(nad ? 0x55F2C94C : 0x1FFFFFFF, a));
            Rysuj.tekstL(g, font, c, prawo + 12, dy + 6, 1, Rysuj.alfa(nad ? CzatWidok.TEKST : Rysuj.ZLOTO, a));
            przyciskImport = new float[]{prawo, dy, bw, 28};
        }

        // The import status stays visible for 9 seconds after its last update.
        boolean infoTeraz = !info.isEmpty() && System.currentTimeMillis() - infoOd < 9000;
        if (infoTeraz) {
            Rysuj.sprite(g, "maly", x + 12, dy - 34, w - 24, 28, Rysuj.alfa(0xE60D1016, a));
            Rysuj.tekstL(g, font, Component.literal(CzatWidok.przytnij(font, info, w - 48)),
                    x + 22, dy - 28, 1, Rysuj.alfa(infoBlad ? 0xFFFF6B6B : CzatWidok.ZIELONY, a));
        }
        Rysuj.tekstL(g, font, Component.literal(
                CzatWidok.przytnij(font, Jezyk.t("gif.podpowiedz"), prawo - x - 32)),
                x + 18, dy + 6, 1, Rysuj.alfa(0xFF5A6170, a));

        Rysuj.koniec(g);
        // The EditBox is drawn after Rysuj.koniec, in real pixel coordinates.
        if (naSzukaj) pole.extractRenderState(g, myszX, myszY, delta);
    }

    /**
     * Returns the message to show, or null to show nothing. BRAK_KLUCZA and BLAD produce a message
     * even when results exist; other states give one only for an empty list.
     */
    private String pusto(boolean pusta) {
        if (!naSzukaj) return pusta ? Jezyk.t("gif.brak_ulubionych") : null;
        return switch (GifSzukaj.stan()) {
            case BRAK_KLUCZA -> Jezyk.t("gif.brak_klucza");
            case BLAD -> Jezyk.t("gif.blad");
            case SZUKAM, NIC -> pusta ? Jezyk.t("gif.szukam") : null;
            case OK -> pusta ? Jezyk.t("gif.nic") : null;
        };
    }

    /**
     * Draws one tab sized to its text plus 24 units of padding and 30 units high, and returns its
     * hit rectangle.
     */
    private float[] zakladka(GuiGraphicsExtractor g, String n, float x, float y, boolean wybrana,
                             float mx, float my, float a) {
        float w = Rysuj.szerokosc(font, Component.literal(n), 1) + 24;
        boolean nad = mx >= x && mx <= x + w && my >= y && my <= y + 30;
        Rysuj.sprite(g, "maly", x, y, w, 30, Rysuj.alfa(wybrana ? 0x33F2C94C : nad ? 0x1FFFFFFF : 0x0FFFFFFF, a));
        Rysuj.tekstL(g, font, Component.literal(n), x + 12, y + 7, 1,
                Rysuj.alfa(wybrana ? Rysuj.ZLOTO : CzatWidok.DRUGI, a));
        return new float[]{x, y, w, 30};
    }

    /**
     * Inclusive point-in-rectangle test; a null rectangle never matches.
     */
    private static boolean w(float[] r, double x, double y) {
        return r != null && x >= r[0] && x <= r[0] + r[2] && y >= r[1] && y <= r[1] + r[3];
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean podwojny) {
        // Converts event pixels to layout units so they match the stored rectangles.
        double x = e.x() / Rysuj.SKALA, y = e.y() / Rysuj.SKALA;
        // Clicking the tab that is already active does nothing here and falls through to the later
        // checks.
        if (w(zakUlubione, x, y) && naSzukaj) {
            Dzwieki.klik();
            ustawZakladke(false);
            return true;
        }
        if (w(zakSzukaj, x, y) && !naSzukaj) {
            Dzwieki.klik();
            ustawZakladke(true);
            return true;
        }
        if (w(przyciskImport, x, y)) {
            Dzwieki.klik();
            importuj();
            return true;
        }
        if (w(siatka, x, y)) {
            for (int i = 0; i < komorki.size(); i++) {
                float[] r = komorki.get(i);
                if (!w(r, x, y)) continue;
                String url = komorkiUrl.get(i);
                // The star zone is the top-right 30x30 of the cell, covering the 20-unit star
                // drawn 26 units from the right and 6 units from the top.
                boolean naGwiazdce = x >= r[0] + r[2] - 30 && y <= r[1] + 30;
                // A right-click or a click on the star toggles the favourite, a left-click sends
                // the GIF, and any other button is consumed with no effect.
                if (e.button() == 1 || naGwiazdce) {
                    GifUlubione.przelacz(url);
                    Dzwieki.klik();
                } else if (e.button() == 0) {
                    Dzwieki.klik();
                    minecraft.gui.setScreen(wyslij.apply(url));
                }
                return true;
            }
        }
        return super.mouseClicked(e, podwojny);
    }

    /** Import ze schowka; wynik pokazuje pasek info. */
    public void importuj() {
        String schowek = minecraft.keyboardHandler.getClipboard();
        infoBlad = false;
        info = Jezyk.t("gif.import_trwa");
        infoOd = System.currentTimeMillis();
        int n = GifUlubione.importuj(schowek, dodane -> {
            infoBlad = dodane == 0;
            info = dodane == 0 ? Jezyk.t("gif.import_nic")
                    : Jezyk.t("gif.zaimportowano", dodane);
            infoOd = System.currentTimeMillis();
        });
        // A return of 0 means nothing usable was found, and this message overrides the in-progress
        // one.
        if (n == 0) {
            // Shows up to 40 characters of the clipboard, trimmed and with runs of spaces
            // collapsed; an empty or null clipboard gets its own message.
            String kawalek = schowek == null ? "" : schowek.strip().replaceAll(" +", " ");
            if (kawalek.length() > 40) kawalek = kawalek.substring(0, 40) + "…";
            infoBlad = true;
            info = kawalek.isEmpty() ? Jezyk.t("gif.import_obraz")
                    : Jezyk.t("gif.import_pusto", kawalek);
            infoOd = System.currentTimeMillis();
        }
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // Each wheel notch moves 60 units, with positive dy scrolling toward the top; the value is
        // clamped on the next frame.
        przewin -= (float) dy * 60;
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // GLFW codes for Enter and keypad Enter; these search immediately, skip the debounce and
        // reset scrolling, and are consumed even on the favourites tab.
        if (e.key() == 257 || e.key() == 335) { // Enter
            if (naSzukaj) {
                wpisaneOd = 0;
                przewin = 0;
                GifSzukaj.szukaj(pole.getValue());
            }
            return true;
        }
        // GLFW Tab key.
        if (e.key() == 258) { // Tab przelacza zakladki
            ustawZakladke(!naSzukaj);
            return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public void onClose() {
        // Closing always returns to the screen this one was opened from.
        minecraft.gui.setScreen(rodzic);
    }

    // --- dostep dla testow
    public boolean naSzukaj() { return naSzukaj; }
    /**
     * Test hooks that switch tabs exactly as a click would and report how many cells were
     * hit-testable in the last frame.
     */
    public void testZakladka(boolean szukaj) { ustawZakladke(szukaj); }
    public int testKomorek() { return komorki.size(); }
}
