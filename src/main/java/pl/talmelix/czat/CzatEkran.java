/*
 * Draws a chat panel with clickable channel chips at the top, a scrollable history of wrapped
 * messages with room left for inline GIFs, and an input bar. It sends the typed text to the open
 * channel, or to a present player named with @nick. Each frame, extractRenderState rebuilds the
 * hit rectangles for the chips, the GIF button and the GIF tiles, in panel units (screen pixels
 * divided by Rysuj.SKALA). mouseClicked then tests clicks against what the last frame stored. The
 * fields kanal, przewin and blad are shared between drawing and input, and while the screen is
 * open it calls Czat.ogladam every frame and Czat.nieOgladam when it is removed.
 */
package pl.talmelix.czat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

import pl.talmelix.Jezyk;
import pl.talmelix.TalmelixClient;
import pl.talmelix.hud.HudUklad;
import pl.talmelix.ping.Dzwieki;
import pl.talmelix.ping.Obecni;
import pl.talmelix.ping.Rysuj;

/** Czat: lista kanałów u góry, historia wiadomości, pole pisania na dole. */
public final class CzatEkran extends Screen {

    /**
     * SZER is the panel width in panel units, and WIADOMOSCI is the most history rows shown at
     * once; each row is 20 units tall.
     */
    private static final int SZER = 540, WIADOMOSCI = 10;
    private EditBox pole;
    private String kanal;                      // "" = czat ogólny
    /**
     * Opening time; render turns the elapsed milliseconds divided by 140 into the slide-in and
     * fade factor wjazd.
     */
    private final long otwarte = System.currentTimeMillis();
    /**
     * A float because mouse-wheel deltas are fractional; render clamps it to 0..rows-visible and
     * rounds it when choosing the first row.
     */
    private float przewin;                     // linie historii w górę
    /**
     * While non-empty, this replaces the shortcut hint in the footer, drawn in red; any key not
     * handled earlier in keyPressed clears it.
     */
    private String blad = "";
    /**
     * Parallel to chipyKanal: chipy.get(i) is the {x, y, w, h} rectangle of channel
     * chipyKanal.get(i), both rebuilt every frame.
     */
    private final List<float[]> chipy = new ArrayList<>();   // kafelki kanałów z ekranu
    private final List<String> chipyKanal = new ArrayList<>();

    /**
     * Null when GIFs are off in the config, so mouseClicked skips the button test.
     */
    private float[] gifPrzycisk;                     // przycisk GIF przy polu
    private final List<Object[]> gify = new ArrayList<>();  // {kafelek, url} z ostatniej klatki — do kliknięcia w gwiazdkę
    private float listaGora, listaDol;                      // widoczny pas listy z ostatniej klatki

    public CzatEkran() { this(null); }

    public CzatEkran(String kanal) {
        super(Component.literal("Czat Temerii"));
        // bez podanego kanału otwórz to, co najpilniejsze: ostatni powiadomiony kanał
        if (kanal == null) {
            Czat.Wiadomosc p = Czat.powiadomienie();
            kanal = p != null ? Czat.kanal(p) : "";
        }
        this.kanal = kanal;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    protected void init() {
        // The position and width given here are placeholders; extractRenderState sets the real
        // ones every frame.
        pole = new EditBox(font, 0, 0, 200, 12, Component.literal("Czat"));
        pole.setBordered(false);     // ramkę rysujemy sami
        pole.setMaxLength(Czat.MAX_DLUGOSC);
        pole.setTextColor(CzatWidok.TEKST);
        addRenderableWidget(pole);
        setInitialFocus(pole);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.fillGradient(0, height / 2, width, height, 0x00000000, 0x66000000);
    }

    /** Kanały do paska: ogólny, rozmowy, obecni gracze; otwarty kanał spoza listy trafia zaraz za ogólny. */
    private List<String> kanaly() {
        // Duplicates are skipped case-insensitively, so a conversation and a present player with
        // the same nick give one chip.
        List<String> l = new ArrayList<>();
        l.add("");
        for (String r : Czat.rozmowy())
            if (l.stream().noneMatch(r::equalsIgnoreCase)) l.add(r);
        // każdy obecny gracz (poza mną) ma czat w jeden klik
        for (Obecni.Gracz g : Obecni.wszyscy()) {
            if (g.nick().equalsIgnoreCase(Czat.ja())) continue;
            if (l.stream().noneMatch(g.nick()::equalsIgnoreCase)) l.add(g.nick());
        }
        // An open channel in neither list, e.g. a player who has left, is inserted at index 1 so
        // it stays visible right after general chat.
        if (l.stream().noneMatch(kanal::equalsIgnoreCase)) l.add(1, kanal);
        return l;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int myszX, int myszY, float delta) {
        extractBackground(g, myszX, myszY, delta);
        // Called every frame, not once, so the screen keeps marking the open channel as watched
        // even after kanal changes.
        Czat.ogladam(kanal);                 // to, co tu czytasz, nie szarpie powiadomieniem
        gify.clear();                        // co wypadnie z ekranu, nie wdepnie pod kliknięcie
        float w = width / Rysuj.SKALA, h = height / Rysuj.SKALA;
        float wjazd = Rysuj.easeOut((System.currentTimeMillis() - otwarte) / 140f);
        float mx = myszX / Rysuj.SKALA, my = myszY / Rysuj.SKALA;
        boolean prywatny = !kanal.isEmpty();
        int akcent = prywatny ? CzatWidok.PRYWATNA : Rysuj.ZLOTO;

        // Historia: ostatnie 40 wiadomości zawinięte w wiersze
        List<Czat.Wiadomosc> lista = Czat.wiadomosci(kanal);
        List<FormattedCharSequence> linie = new ArrayList<>();
        List<String> godziny = new ArrayList<>();  // per wiersz: znacznik czasu na pierwszej linii
        List<String> gifOd = new ArrayList<>();        // gdzie wiadomość ma GIF: od którego wiersza
        // Only the last 40 messages are wrapped, which bounds the per-frame work and how far the
        // history can scroll.
        for (Czat.Wiadomosc m : lista.subList(Math.max(0, lista.size() - 40), lista.size())) {
            List<FormattedCharSequence> l = CzatWidok.zawin(font, CzatWidok.linia(m, false), 430);
            for (int i = 0; i < l.size(); i++) {
                linie.add(l.get(i));
                godziny.add(i == 0 ? CzatWidok.godzina(m.kiedy()) : "");
                gifOd.add(null);
            }
            String gif = Gify.doPokazania(m);
            // A GIF takes GIF_LINII null rows in linie; only the first of them carries the url in
            // gifOd, and it acts as the anchor the drawing starts from.
            if (gif != null) for (int i = 0; i < GIF_LINII; i++) {
                linie.add(null); godziny.add(""); gifOd.add(i == 0 ? gif : null);
            }
        }
        // At least 1, so an empty history still gets a one-row list. For example, 25 rows give
        // widac 10, and przewin is clamped to at most 15.
        int widac = Math.min(WIADOMOSCI, Math.max(1, linie.size()));
        przewin = Math.max(0, Math.min(przewin, linie.size() - widac));

        // Example: widac 10 gives listaH 220 and h0 44+220+52+26 = 342. The panel is kept 16 units
        // inside the screen edges and starts 10 units lower while sliding in.
        float listaH = widac * CzatWidok.LINIA + 20;
        float h0 = 44 + listaH + 52 + 26;          // wysokość panelu: kanały, historia, pasek pisania + podpis
        float[] p = HudUklad.pozycja(HudUklad.Element.CZAT, SZER - 80, listaH, 16, h - 300 - listaH, w, h);
        float x = Math.max(16, Math.min(p[0], w - SZER - 16)), y = Math.max(16, Math.min(p[1] - 44, h - h0 - 16)) + (1 - wjazd) * 10;

        Rysuj.start(g);
        Rysuj.sprite(g, "panel", x - 2, y + 4, SZER + 4, h0, Rysuj.alfa(0x55000000, wjazd));
        Rysuj.sprite(g, "panel", x, y, SZER, h0, Rysuj.alfa(CzatWidok.TLO, wjazd));
        Rysuj.sprite(g, "panel_obrys", x, y, SZER, h0, Rysuj.alfa((akcent & 0xFFFFFF) | 0x66000000, wjazd));

        // chipy kanałów: nieprzeczytane z licznikiem, odhaczony w swoim kolorze
        chipy.clear(); chipyKanal.clear();
        float cx = x + 14;
        for (String k : kanaly()) {
            String n = CzatWidok.nazwa(k);
            int nowe = Czat.nieprzeczytane(k);
            float cw = Rysuj.szerokosc(font, Component.literal(n), 1) + 20 + (nowe > 0 ? 26 : 0);
            // Chips that no longer fit are not drawn and not registered for clicks, but Tab can
            // still reach them because zmienKanal walks the full kanaly() list.
            if (cx + cw > x + SZER - 14) break;
            boolean wybrany = k.equalsIgnoreCase(kanal);
            boolean hover = mx >= cx && mx <= cx + cw && my >= y + 12 && my <= y + 40;
            int kol = k.isEmpty() ? Rysuj.ZLOTO : CzatWidok.PRYWATNA;
            Rysuj.sprite(g, "maly", cx, y + 12, cw, 28,
                    Rysuj.alfa(wybrany ? ((kol & 0xFFFFFF) | 0x33000000) : (hover ? 0x1FFFFFFF : 0x0FFFFFFF), wjazd));
            Rysuj.tekstL(g, font, Component.literal(n), cx + 10, y + 17, 1,
                    Rysuj.alfa(wybrany ? kol : CzatWidok.DRUGI, wjazd));
            if (nowe > 0) {        // kropka z liczbą: co i ile czeka, bez wchodzenia w kanał
                Rysuj.sprite(g, "kolo", cx + cw - 26, y + 17, 18, 18, Rysuj.alfa(kol, wjazd));
                // Counts above 9 are shown as "9+" so the number fits the 18-unit dot.
                String s = nowe > 9 ? "9+" : String.valueOf(nowe);
                Rysuj.tekstL(g, font, Component.literal(s),
                        cx + cw - 17 - Rysuj.szerokosc(font, Component.literal(s), 1) / 2, y + 18, 1,
                        Rysuj.alfa(0xFF1A1405, wjazd));
            }
            chipy.add(new float[]{cx, y + 12, cw, 28});
            chipyKanal.add(k);
            cx += cw + 6;
        }

        // Wiadomości
        float ly = y + 48;
        if (!linie.isEmpty()) {
            // With przewin 0 the newest rows sit at the bottom. Example: 25 rows, widac 10 and
            // przewin 3 give od 12, so rows 12 to 21 are shown.
            int od = Math.max(0, linie.size() - widac - Math.round(przewin));
            float ry = ly + 10;
            // The clip cuts off GIF images that stick out above or below the list.
            g.enableScissor(Math.round(x), Math.round(ly + 4), Math.round(x + SZER), Math.round(ly + listaH - 2));
            listaGora = ly + 4;
            listaDol = ly + listaH - 2;
            // pierwszy widoczny wiersz bywa wnętrzem GIF-a — domalowanie od kotwicy, żeby nie skakał pikselami
            int j = od;
            // Walks back from od over at most GIF_LINII-1 null rows to find the GIF's anchor.
            // Example: od 12 and the anchor at 10 draw the GIF at ry-40, so its top is clipped.
            while (j >= 0 && j > od - GIF_LINII && linie.get(j) == null) {
                if (gifOd.get(j) == null) { j--; continue; }
                if (j < od) gifRysuj(g, gifOd.get(j), x + 82, ry - (od - j) * CzatWidok.LINIA, mx, my, wjazd);
                break;
            }
            for (int i = od; i < od + widac && i < linie.size(); i++) {
                if (linie.get(i) == null) {     // wiersz GIF-a: dziura na obrazek
                    if (gifOd.get(i) != null) gifRysuj(g, gifOd.get(i), x + 82, ry, mx, my, wjazd);
                    ry += CzatWidok.LINIA;
                    continue;
                }
                String godz = godziny.get(i);
                if (!godz.isEmpty()) Rysuj.tekstL(g, font, Component.literal(godz), x + 18, ry, 1, Rysuj.alfa(0xFF5A6170, wjazd));
                CzatWidok.rysujLinie(g, font, linie.get(i), x + 82, ry, Rysuj.alfa(0xFFFFFFFF, wjazd));
                ry += CzatWidok.LINIA;
            }
            g.disableScissor();
        } else {
            Rysuj.tekstL(g, font, Component.literal(Jezyk.t(prywatny ? "czat.pusto_prywatna" : "czat.pusto")),
                    x + 18, ly + 10, 1, Rysuj.alfa(CzatWidok.DRUGI, wjazd));
        }

        // Pasek pisania
        float py = ly + listaH + 4;
        Rysuj.sprite(g, "maly", x + 12, py, SZER - 24, 40, Rysuj.alfa(0x1FFFFFFF, wjazd));
        Rysuj.sprite(g, "maly_obrys", x + 12, py, SZER - 24, 40, Rysuj.alfa((akcent & 0xFFFFFF) | 0x80000000, wjazd));
        // The hint is set every frame because kanal can change through Tab, clicks or @nick.
        pole.setHint(Component.literal(Jezyk.t(prywatny ? "czat.podpowiedz_do" : "czat.podpowiedz", kanal)).withStyle(ChatFormatting.DARK_GRAY));
        String licz = pole.getValue().length() + "/" + Czat.MAX_DLUGOSC;        // ile wpisano z 256 — do układania wiadomości
        float lw = Rysuj.szerokosc(font, Component.literal(licz), 1);
        boolean gifOn = TalmelixClient.konfig.czatGify;
        float gw = gifOn ? 52 : 0;                               // drobna rezerwa na przycisk GIF
        // Panel units are multiplied back by SKALA because the EditBox uses real screen pixels.
        pole.setX(Math.round((x + 26) * Rysuj.SKALA));
        pole.setY(Math.round((py + 14) * Rysuj.SKALA));
        // Leaves room for the counter and, when enabled, the 52-unit GIF button.
        pole.setWidth(Math.round((SZER - 70 - lw - gw) * Rysuj.SKALA));      // kończy się przed licznikiem/przyciskiem
        Rysuj.tekstL(g, font, Component.literal(licz), x + SZER - 26 - lw - gw, py + 11, 1, Rysuj.alfa(CzatWidok.DRUGI, wjazd));
        if (gifOn) {      // przycisk GIF: wejście do wyszukiwarki, wiadomość z samego linku
            float bx = x + SZER - 18 - 46, by = py + 6;
            boolean nad = mx >= bx && mx <= bx + 40 && my >= by && my <= by + 28;
            Rysuj.sprite(g, "maly", bx, by, 40, 28, Rysuj.alfa(nad ? ((akcent & 0xFFFFFF) | 0x55000000) : 0x1FFFFFFF, wjazd));
            Component gc = Component.literal("GIF").withStyle(ChatFormatting.BOLD);
            Rysuj.tekstL(g, font, gc, bx + 20 - Rysuj.szerokosc(font, gc, 1) / 2, by + 5, 1,
                    Rysuj.alfa(nad ? CzatWidok.TEKST : akcent, wjazd));
            // Stored so mouseClicked can hit-test the button drawn in this frame.
            gifPrzycisk = new float[]{bx, by, 40, 28};
        } else {
            gifPrzycisk = null;
        }

        String podpis = blad.isEmpty() ? Jezyk.t("czat.skroty") : blad;
        Rysuj.tekstL(g, font, Component.literal(CzatWidok.przytnij(font, podpis, SZER - 36)),
                x + 18, py + 48, 1, Rysuj.alfa(blad.isEmpty() ? 0xFF5A6170 : 0xFFFF6B6B, wjazd));
        Rysuj.koniec(g);
        // The field is drawn after Rysuj.koniec, in its own screen-pixel coordinates.
        pole.extractRenderState(g, myszX, myszY, delta);
    }

    private static final int GIF_LINII = 5;   // miejsce na GIF-a w przewijanej liście: tyle wierszy pustych

    /** Rysuje GIF w przewijanej liście i pamięta go do kliknięć (gwiazdka faworyta; animuje po najechaniu). */
    private void gifRysuj(GuiGraphicsExtractor g, String url, float gx, float gy, float mx, float my, float a) {
        // The height is 5 rows × 20 − 4 = 96. The width follows the GIF's aspect ratio and is
        // capped at SZER−110 = 430.
        float gh = GIF_LINII * CzatWidok.LINIA - 4;
        float gw = Math.min(SZER - 110, gh * Gify.proporcja(url));
        boolean nad = mx >= gx && mx <= gx + gw && my >= gy && my <= gy + gh;
        Gify.rysuj(g, url, gx, gy, SZER - 110, gh, a, Gify.animuj(nad));
        if (nad) GifEkran.gwiazdka(g, gx + gw - 22, gy + 4, GifUlubione.czy(url), a);
        // Only the part of the tile inside the list is registered, so clicking anywhere on the
        // visible GIF toggles its favourite state; gify is cleared at the start of each frame.
        float gora = Math.max(gy, listaGora), dol = Math.min(gy + gh, listaDol);
        if (dol > gora) gify.add(new Object[]{new float[]{gx, gora, gw, dol - gora}, url});
    }

    /** Skacze do poprzedniego/następnego kanału: Tab / Shift+Tab — bez myszki. */
    private void zmienKanal(int krok) {
        List<String> l = kanaly();
        int i = 0;
        // If the open channel is not in the list, i stays 0 and the step counts from general chat.
        for (int j = 0; j < l.size(); j++) if (l.get(j).equalsIgnoreCase(kanal)) i = j;
        // floorMod wraps in both directions. For example, with 4 channels, Shift+Tab from index 0
        // goes to index 3.
        kanal = l.get(Math.floorMod(i + krok, l.size()));
        przewin = 0;
        Dzwieki.klik();
    }

    /** Wysyła zawartość pola do otwartego kanału albo prywatnie do @gracz. */
    private void wyslij() {
        String t = pole.getValue().trim();
        String doKogo = kanal;
        // Example: "@Ala hej" gives nick "Ala" and text "hej", while "@Ala" alone gives empty
        // text. The nick must match a present player, ignoring case, or the error is shown and
        // nothing is sent.
        if (t.startsWith("@")) {
            int sp = t.indexOf(' ');
            String nick = sp < 0 ? t.substring(1) : t.substring(1, sp);
            Obecni.Gracz g = Obecni.wszyscy().stream().filter(o -> o.nick().equalsIgnoreCase(nick)).findFirst().orElse(null);
            if (g == null) { blad = Jezyk.t("czat.nie_ma", nick); return; }
            // The player's own spelling of the nick is used as the target channel.
            doKogo = g.nick();
            t = sp < 0 ? "" : t.substring(sp + 1);
        }
        // When there is nothing to send, only a change of channel happens, and the field is
        // cleared only in that case.
        if (Czat.oczysc(t) == null) {
            // sam @gracz bez treści = otwarcie kanału
            if (!doKogo.equals(kanal)) { kanal = doKogo; pole.setValue(""); }
            return;
        }
        // A successful send clears the field and closes the screen.
        Czat.wyslij(doKogo, t);
        pole.setValue("");
        onClose();
    }

    @Override
    public void removed() { Czat.nieOgladam(); super.removed(); }

    /** Wstawia tekst do pola pisania. */
    public void wpisz(String tekst) { pole.setValue(tekst); }

    /** Kanał otwarty teraz na ekranie. */
    public String kanal() { return kanal; }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Enter, Tab and Page keys are consumed here, so the EditBox never receives them.
        if (e.key() == GLFW.GLFW_KEY_ENTER || e.key() == GLFW.GLFW_KEY_KP_ENTER) { wyslij(); return true; }
        if (e.key() == GLFW.GLFW_KEY_TAB) { zmienKanal(e.hasShiftDown() ? -1 : 1); return true; }
        // Page Up and Page Down move 9 rows and can overshoot; the next render clamps przewin.
        if (e.key() == GLFW.GLFW_KEY_PAGE_UP) { przewin += 9; return true; }
        if (e.key() == GLFW.GLFW_KEY_PAGE_DOWN) { przewin -= 9; return true; }
        // Any other key, including ordinary typing, clears the error before the EditBox handles
        // it.
        blad = "";
        return super.keyPressed(e);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) { przewin += (float) dy; return true; }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean podwojny) {
        // Converted into the same panel units as the stored rectangles.
        double x = e.x() / Rysuj.SKALA, y = e.y() / Rysuj.SKALA;
        if (gifPrzycisk != null && x >= gifPrzycisk[0] && x <= gifPrzycisk[0] + gifPrzycisk[2]
                && y >= gifPrzycisk[1] && y <= gifPrzycisk[1] + gifPrzycisk[3]) {
            Dzwieki.klik();
            String k = kanal;                                // wynik ląduje od razu w tym kanale
            // The GIF picker gets this screen as its parent and sends the chosen url to channel k.
            minecraft.gui.setScreen(new GifEkran(this, url -> { Czat.wyslij(k, url); return null; }));
            return true;
        }
        // Hit-tests follow a fixed priority: the GIF button first, then the GIF tiles, then the
        // channel chips.
        for (Object[] gf : gify) {                           // gwiazdka faworyta na GIF-ie w czacie
            float[] r = (float[]) gf[0];
            if (x >= r[0] && x <= r[0] + r[2] && y >= r[1] && y <= r[1] + r[3]) {
                GifUlubione.przelacz((String) gf[1]);
                Dzwieki.klik();
                return true;
            }
        }
        for (int i = 0; i < chipy.size(); i++) {
            float[] c = chipy.get(i);
            if (x >= c[0] && x <= c[0] + c[2] && y >= c[1] && y <= c[1] + c[3]) {
                // Choosing a channel resets scrolling, so the new channel opens at its newest
                // messages.
                kanal = chipyKanal.get(i);
                przewin = 0;
                Dzwieki.klik();
                return true;
            }
        }
        // Clicks that miss everything go to the base screen, which lets the EditBox take focus and
        // place the cursor.
        return super.mouseClicked(e, podwojny);
    }
}
