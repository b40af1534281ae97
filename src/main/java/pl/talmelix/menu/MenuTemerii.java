/*
 * A full-screen menu that does not pause the game. It has a tab sidebar, the active tab's content,
 * an optional social card with chat, and a language button. Each frame, extractRenderState clears
 * the click zones and scroll bars, then draws everything in menu scale, which is the screen size
 * divided by Rysuj.SKALA. Every drawing helper appends Klik zones as it draws, so hit areas always
 * match the last frame. Calls to obszar and koniecObszaru must be paired so that zones made inside
 * a scissor region get clipped to it. Blocked access forces the Konto tab and hides the card.
 */
package pl.talmelix.menu;

import com.google.gson.JsonObject;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.function.UnaryOperator;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import pl.talmelix.Dostep;
import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.aktualizacje.Aktualizator;
import pl.talmelix.aktualizacje.Changelog;
import pl.talmelix.atmosfera.Motywy;
import pl.talmelix.atmosfera.Niebo;
import pl.talmelix.atmosfera.PodgladNieba;
import pl.talmelix.celownik.Celownik;
import pl.talmelix.celownik.EdytorCelownika;
import pl.talmelix.celownik.Hd;
import pl.talmelix.czat.Czat;
import pl.talmelix.czat.CzatWidok;
import pl.talmelix.hud.EdytorHud;
import pl.talmelix.hud.HudUklad;
import pl.talmelix.kosmetyki.BronSkin;
import pl.talmelix.kosmetyki.GlowaWarstwa;
import pl.talmelix.kosmetyki.Katalog;
import pl.talmelix.kosmetyki.Kosmetyki;
import pl.talmelix.kosmetyki.NogiWarstwa;
import pl.talmelix.kosmetyki.PelerynaWarstwa;
import pl.talmelix.kosmetyki.Pierniczki;
import pl.talmelix.kosmetyki.PostacWarstwa;
import pl.talmelix.kosmetyki.Szafa;
import pl.talmelix.mapa.MapaEkran;
import pl.talmelix.mapa.MapaRender;
import pl.talmelix.mapa.Siatka;
import pl.talmelix.moduly.BlokadyAdmina;
import pl.talmelix.moduly.Modul;
import pl.talmelix.muzyka.Motyw;
import pl.talmelix.muzyka.Napis;
import pl.talmelix.muzyka.Odtwarzacz;
import pl.talmelix.ogloszenia.Ogloszenia;
import pl.talmelix.ping.Dzwieki;
import pl.talmelix.ping.Obecni;
import pl.talmelix.ping.PingType;
import pl.talmelix.ping.Pingi;
import pl.talmelix.ping.Prowadzacy;
import pl.talmelix.ping.Przekaznik;
import pl.talmelix.ping.Rysuj;
import pl.talmelix.staty.Staty;
import pl.talmelix.ustawienia.Przesylki;
import pl.talmelix.zabojstwa.Bestie;
import pl.talmelix.zabojstwa.PodgladEfektu;
import pl.talmelix.zabojstwa.Przemiany;
import pl.talmelix.zabojstwa.Zabojstwa;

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

    /*
     * Draws a full-screen tabbed menu: a left side bar with the logo, one row per tab, an update badge
     * and a relay status box, plus the content of the chosen tab, such as the team list or a map
     * preview. The drawing methods do not handle input directly. While they draw, they append Klik
     * rectangles with actions to kliki, so the clickable areas always match what was drawn. The static
     * fields ostatnia, kartaWysunieta and podgladZoom keep the chosen tab, the card toggle and the
     * preview zoom across openings of the screen. The zablokowane flag limits the bar to the account
     * tab.
     */


    /**
     * Draws the 44×30 chat toggle button. It is gold-tinted while the card is out and lighter on
     * hover.
     */
    private void przyciskKarty(GuiGraphicsExtractor g, float px, float py, float a) {
        boolean hover = najechane(px, py, 44, 30);
        Rysuj.sprite(g, "maly", px, py, 44, 30, Rysuj.alfa(kartaWysunieta ? 0x33F2C94C : (hover ? PRZYCISK_HOVER : PRZYCISK), a));
        Rysuj.sprite(g, "maly_obrys", px, py, 44, 30, Rysuj.alfa(PRZYCISK_RAMKA, a));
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
        tb(g, "TALMELIX", x + 64, y + 22, 1f, TEKST, a);
        t(g, "client " + Aktualizator.wersja(), x + 64, y + 42, DRUGI, a);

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
                t(g, z.nazwa(), rx + 38, ry + tekstY, DRUGI, a * 0.4f);
                ry += krok;
                continue;
            }
            boolean hover = najechane(rx, ry, rw, rh);
            if (aktywna) {
                Rysuj.sprite(g, "maly", rx, ry, rw, rh, Rysuj.alfa(0x1AFFFFFF, a));
            } else if (hover) {
                Rysuj.sprite(g, "maly", rx, ry, rw, rh, Rysuj.alfa(NAJECHANE, a));
            }
            int kolorIkony = aktywna ? 0xFFF2C94C : hover ? 0xFFE8ECF1 : 0xFF8B93A1;
            Rysuj.ikona(g, z.ikona, rx + 20, ry + rh / 2f, 1f, Rysuj.alfa(kolorIkony, a));
            t(g, z.nazwa(), rx + 38, ry + tekstY, aktywna ? TEKST : hover ? TEKST : DRUGI, a);
            if (z == Zakladka.CHANGELOG && kropka && !aktywna) {
                Rysuj.sprite(g, "kolo", rx + rw - 18, ry + rh / 2f - 4, 8, 8, Rysuj.alfa(0xFFF2C94C, a));
            }
            kliki.add(new Klik(rx, ry, rw, rh, () -> przelacz(z)));
            ry += krok;
        }
        plakietkaAktualizacji(g, x, y + h - 48 - 40, a);

        // When locked, a lock notice replaces the connection status and the method returns before
        // any relay state is read.
        if (zablokowane) {
            float sy = y + h - 48;
            Rysuj.sprite(g, "maly", x + 14, sy, 162, 34, Rysuj.alfa(0x0DFFFFFF, a));
            klodka(g, x + 24, sy + 10, 1, 0xFFF2C94C, a);
            t(g, Jezyk.t("menu.stan.zablokowane"), x + 50, sy + 8, TEKST, a);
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
            kolor = ZIELONY;
        } else {
            stan = Jezyk.t("menu.stan.rozlaczono");
            kolor = CZERWONY;
        }
        float sy = y + h - 48;
        Rysuj.sprite(g, "maly", x + 14, sy, 162, 34, Rysuj.alfa(0x0DFFFFFF, a));
        Rysuj.sprite(g, "kolo", x + 26, sy + 13, 8, 8, Rysuj.alfa(kolor, a));
        t(g, stan, x + 42, sy + 8, TEKST, a);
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
        tb(g, tytul, x, y, 2f, TEKST, a);
        t(g, opis, x, y + 42, DRUGI, a);
        return y + 76;
    }

    /**
     * Background panel plus a faint outline. Both take the same fade factor a.
     */
    private void karta(GuiGraphicsExtractor g, float x, float y, float w, float h, float a) {
        Rysuj.sprite(g, "panel", x, y, w, h, Rysuj.alfa(KARTA, a));
        Rysuj.sprite(g, "panel_obrys", x, y, w, h, Rysuj.alfa(OBRYS, a));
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
            tb(g, staty[i][0], kx + 16, ky + 10, 2f, TEKST, a);
            t(g, staty[i][1], kx + 16, ky + 46, DRUGI, a);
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
                px + 58, ky + 16, 1f, prow == null ? DRUGI : 0xFFF2C94C, a);
        t(g, przytnij(Jezyk.t("druzyna.prowadzi"), pw - 70), px + 58, ky + 40, DRUGI, a);

        // Bez klucza lub połączenia z przekaźnikiem zamiast listy pokazywana jest informacja.
        float ly = ky + kh + 16;
        float lh = y + h - ly;
        // The notice names the cause: a missing key if none is configured, or a lost connection if
        // a key exists but the relay is down.
        if (!TalmelixClient.konfig.maPrzekaznik() || !TalmelixClient.przekaznik.polaczony()) {
            karta(g, x, ly, w, 92, a);
            boolean klucz = TalmelixClient.konfig.maPrzekaznik();
            tb(g, Jezyk.t(klucz ? "druzyna.brak_polaczenia" : "druzyna.brak_klucza"),
                    x + 18, ly + 16, 1f, TEKST, a);
            akapit(g, Jezyk.t(klucz ? "druzyna.lacze" : "druzyna.brak_klucza_opis"),
                    x + 18, ly + 42, w - 36, DRUGI, a);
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
            int kolor = gr.serwer().isEmpty() ? DRUGI
                    : Pingi.tenSam(gr.serwer(), moj) ? ZIELONY : NIEBIESKI;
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
            t(g, nick, nx, ry + 10, gr.oficer() ? 0xFFF2C94C : TEKST, a);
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
        tb(g, litera, x + r / 2f - szer(litera) / 2, y + 4, 1f, TEKST, a);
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
        Rysuj.sprite(g, "panel_obrys", x, ky, w, ph, Rysuj.alfa(OBRYS, a));

        // Ustawienia nakladki — przezroczystosc i przycisk otwierajacy pelna mape.
        Konfig k = TalmelixClient.konfig;
        // The first settings row starts 8 pixels below the preview; the second row sits 42 pixels
        // lower.
        float ry = ky + ph + 8;
        t(g, Jezyk.t("mapa.przezroczystosc"), x, ry + 6, TEKST, a);
        // Opacity moves in steps of 10 and is clamped to 0..80, so 75 + 10 gives 80 and 5 − 10
        // gives 0.
        licznik(g, x + w - 154, ry, k.mapaPrzezroczystosc + "%", a,
                () -> zmienHud(() -> k.mapaPrzezroczystosc = Math.max(0, k.mapaPrzezroczystosc - 10)),
                () -> zmienHud(() -> k.mapaPrzezroczystosc = Math.min(80, k.mapaPrzezroczystosc + 10)));

        String klawisz = Jezyk.t("mapa.klawisz",
                TalmelixClient.klawiszMapa.getTranslatedKeyMessage().getString());
        t(g, klawisz, x, ry + 48, DRUGI, a);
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

    /*
     * Draws three views of the in-game menu screen: the stats tab, the modules tab and the settings of
     * a single module. The stats tab shows a live-session card with a start or stop button, war
     * totals, and a scrolling history whose rows expand into a timeline detail. The modules tab lays
     * tiles in a scrolling grid, with admin locks, toggles and a gear that switches to that module's
     * settings. Clickable rectangles go into kliki and scrollbars into paski while drawing, and mx/my
     * drive the hover tests. A single offset, przewin, is shared by all scrolling views and clamped
     * again every frame.
     */


    /**
     * Content heights of the kill and visuals settings, which przewijane uses for their scroll
     * range.
     */
    private float zabWysokosc = 700;
    private float wizWysokosc = 600;

    private void staty(GuiGraphicsExtractor g, float x, float y, float w, float h, float a) {
        float ky = naglowek(g, Zakladka.STATY.nazwa(), Jezyk.t("staty.opis"), x, y, a);
        long teraz = System.currentTimeMillis();
        Staty.Sesja trwa = Staty.trwa();

        // --- sesja na żywo ---
        karta(g, x, ky, w, 64, a);
        if (trwa != null) {
            // Toggles every 600 ms: 1200 ms gives 2, which is even and picks the first color,
            // while 1800 ms gives 3 and picks the second.
            boolean mig = (teraz / 600) % 2 == 0;
            g.fill(Math.round(x + 18), Math.round(ky + 14), Math.round(x + 28), Math.round(ky + 24),
                    Rysuj.alfa(mig ? CZERWONY : 0xFF7A2A2A, a));
            // For a war, the remaining time is start + planned − now, floored at zero so an
            // overrun shows 0:00 instead of a negative value.
            String opis = "WOJNA".equals(trwa.typ)
                    ? Jezyk.t("staty.wojna_trwa", godzina(trwa.start), czas(Math.max(0, trwa.start + trwa.planowany - teraz)))
                    : Jezyk.t("staty.reczne_trwa", godzina(trwa.start));
            tb(g, Jezyk.t("staty.na_zywo"), x + 36, ky + 10, 1.0F, CZERWONY, a);
            // Manual sessions keep 230 px free on the right for the K/D text and the stop button,
            // while wars keep only 40.
            t(g, przytnij(opis, w - ("RECZNA".equals(trwa.typ) ? 230 : 40)), x + 18, ky + 36, DRUGI, a);
            Staty.Gracz ja = trwa.mnie();
            // Shifted 90 px left for manual sessions so it clears the stop button; shows 0/0 when
            // the player has no entry.
            kdPrawo(g, ja == null ? 0 : ja.k, ja == null ? 0 : ja.d, x + w - 18 - ("RECZNA".equals(trwa.typ) ? 90 : 0), ky + 10, a);
            if ("RECZNA".equals(trwa.typ)) {
                przycisk(g, x + w - 18 - 78, ky + 17, 78, Jezyk.t("staty.stop"), a,
                        () -> { Staty.zatrzymaj(System.currentTimeMillis()); Dzwieki.klik(); });
            }
        } else {
            tb(g, Jezyk.t("staty.nie_licze"), x + 18, ky + 10, 1.0F, TEKST, a);
            t(g, przytnij(Jezyk.t("staty.nie_licze_opis"), w - 230), x + 18, ky + 36, DRUGI, a);
            String start = Jezyk.t("staty.zacznij");
            float bw = szerB(start) + 32;
            // Enabled only when minecraft.level is non-null, so a manual count can't be started
            // outside a world.
            przyciskGlowny(g, x + w - 18 - bw, ky + 17, bw, start, minecraft.level != null, a,
                    () -> { Staty.zacznijRecznie(System.currentTimeMillis()); Dzwieki.klik(); });
        }

        // --- historia: najnowsza na górze ---
        ArrayList<Staty.Sesja> sesje = new ArrayList<>(Staty.sesje());
        // The copy is reversed so the newest session is drawn first.
        Collections.reverse(sesje);
        // Totals count only war sessions; a war without the player's entry still raises the war
        // count but adds no kills or deaths.
        int sk = 0, sd = 0, wojen = 0;
        for (Staty.Sesja s : sesje) {
            if (!"WOJNA".equals(s.typ)) continue;
            wojen++;
            Staty.Gracz ja = s.mnie();
            if (ja != null) {
                sk += ja.k;
                sd += ja.d;
            }
        }
        float sy = ky + 76;
        t(g, Jezyk.t("staty.suma", wojen, sk, sd, kd(sk, sd)), x, sy, DRUGI, a);
        float ly = sy + 28;
        // The list fills the space from below the summary line to the bottom of the panel.
        float lh = y + h - ly;

        if (sesje.isEmpty()) {
            t(g, Jezyk.t("staty.brak"), x, ly + 6, DRUGI, a);
            return;
        }
        float wiersz = 44;
        float szczegoly = 132;
        float calosc = 0;
        // Content height is 44 per row plus 132 for the expanded one; for example, 5 sessions with
        // one expanded give 352, and with lh = 300 the scroll is capped at 52.
        for (Staty.Sesja s : sesje) calosc += wiersz + (s.id.equals(rozwinieta) ? szczegoly : 0);
        przewin = Math.max(0, Math.min(przewin, Math.max(0, calosc - lh)));

        // Clipping hides rows scrolled above or below the list band.
        g.enableScissor(Math.round(x), Math.round(ly), Math.round(x + w), Math.round(ly + lh));
        float ry = ly - przewin;
        for (Staty.Sesja s : sesje) {
            boolean otwarta = s.id.equals(rozwinieta);
            // Hover also requires the mouse inside the list band, so a row hidden by the clip does
            // not light up.
            boolean hover = najechane(x, ry, w, wiersz - 6) && my >= ly && my <= ly + lh;
            Rysuj.sprite(g, "maly", x, ry, w, wiersz - 6 + (otwarta ? szczegoly : 0),
                    Rysuj.alfa(hover || otwarta ? 0x14FFFFFF : 0x0AFFFFFF, a));
            String typ = Jezyk.t("WOJNA".equals(s.typ) ? "staty.typ_wojna" : "staty.typ_reczne");
            int kolorTypu = "WOJNA".equals(s.typ) ? 0xFFF2C94C : NIEBIESKI;
            float tw = szer(typ) + 16;
            // The badge background keeps the type color's RGB and replaces its alpha byte with a
            // fixed low one.
            Rysuj.sprite(g, "maly", x + 10, ry + 6, tw, 26, Rysuj.alfa(kolorTypu & 0x00FFFFFF | 0x24000000, a));
            t(g, typ, x + 18, ry + 10, kolorTypu, a);
            // The date comes from s.start and the hours from s.od and s.koniec; an ongoing session
            // shows an ellipsis instead of an end hour.
            String kiedy = data(s.start) + " · " + godzina(s.od) + "–" + (s.trwa() ? "…" : godzina(s.koniec));
            t(g, przytnij(kiedy + "  " + s.serwer, w - tw - 210), x + 20 + tw, ry + 10, TEKST, a);
            Staty.Gracz ja = s.mnie();
            kdPrawo(g, ja == null ? 0 : ja.k, ja == null ? 0 : ja.d, x + w - 12, ry + 10, a);

            // Rows become clickable only while the mouse is inside the list band; the rectangle
            // is clipped to the band at both edges, and a row wholly outside it registers nothing.
            float gora = Math.max(ly, ry), dol = Math.min(ry + wiersz - 6, ly + lh);
            if (my >= ly && my <= ly + lh && dol > gora) {
                String id = s.id;
                // The id is copied into a local so the lambda toggles this row's session.
                kliki.add(new Klik(x, gora, w, dol - gora,
                        () -> { rozwinieta = id.equals(rozwinieta) ? null : id; Dzwieki.klik(); }));
            }
            // The detail sits directly under the 44 px row, inset 18 px on each side.
            if (otwarta) szczegoly(g, s, x + 18, ry + wiersz, w - 36, a);
            ry += wiersz + (otwarta ? szczegoly : 0);
        }
        g.disableScissor();
    }

    /** Rozwinięta sesja: oś czasu zabójstw i zgonów, bronie, nemezis i najlepsi gracze. */
    private void szczegoly(GuiGraphicsExtractor g, Staty.Sesja s, float x, float y, float w, float a) {
        long od = s.od;
        // For an ongoing session the timeline ends at the current time, so it stretches as time
        // passes.
        long doKiedy = s.trwa() ? System.currentTimeMillis() : s.koniec;

        // oś czasu z zabójstwami (nad osią) i zgonami (pod osią)
        float os = y + 18;
        g.fill(Math.round(x), Math.round(os), Math.round(x + w), Math.round(os + 2), Rysuj.alfa(0x33FFFFFF, a));
        t(g, godzina(od), x, os + 8, DRUGI, a);
        String kon = godzina(doKiedy);
        t(g, kon, x + w - szer(kon), os + 8, DRUGI, a);
        for (Staty.Zdarzenie z : s.moje) {
            // The fraction of the session is clamped to 0..1, and Math.max(1, …) avoids dividing
            // by zero; with od = 0, end = 600000 and t = 150000, px = x + w/4.
            float px = x + w * Math.max(0, Math.min(1, (float) (z.t() - od) / Math.max(1, doKiedy - od)));
            // A kill is an event whose killer matches s.ja, ignoring case; kills rise 10 px above
            // the axis and deaths drop 12 px below it.
            boolean kill = z.zabojca() != null && z.zabojca().equalsIgnoreCase(s.ja);
            int k = kill ? ZIELONY : CZERWONY;
            g.fill(Math.round(px - 2), Math.round(os - (kill ? 10 : 0)), Math.round(px + 2),
                    Math.round(os + (kill ? 0 : 12)), Rysuj.alfa(k, a));
        }

        Staty.Gracz ja = s.mnie();
        float ry = os + 34;
        // Without the player's entry, only the timeline and a notice are shown.
        if (ja == null) {
            t(g, Jezyk.t("staty.bez_mnie"), x, ry, DRUGI, a);
            return;
        }
        t(g, przytnij(Jezyk.t("staty.bronie", najczestsze(ja.bron, 3)), w), x, ry, TEKST, a);
        t(g, przytnij(Jezyk.t("staty.nemezis", najczestsze(ja.zabojcy, 1), najczestsze(ja.ofiary, 1)), w),
                x, ry + 22, TEKST, a);
        ArrayList<Staty.Gracz> top = new ArrayList<>(s.gracze.values());
        // Sorted by kills descending, with ties going to the player with fewer deaths; at most
        // three are listed.
        top.sort((p, q) -> p.k != q.k ? q.k - p.k : p.d - q.d);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(3, top.size()); i++) {
            if (i > 0) sb.append(" · ");
            sb.append(i + 1).append(". ").append(top.get(i).nick).append(" ")
                    .append(top.get(i).k).append("/").append(top.get(i).d);
        }
        t(g, przytnij(Jezyk.t("staty.top", sb.toString()), w), x, ry + 44, DRUGI, a);
    }

    /**
     * The bold width is measured so the text ends exactly at prawa; it is highlighted whenever k
     * >= d, including 0/0.
     */
    private void kdPrawo(GuiGraphicsExtractor g, int k, int d, float prawa, float y, float a) {
        String s = "K " + k + "  D " + d + "  " + kd(k, d);
        float sw = Rysuj.szerokosc(font, Component.literal(s)
                .withStyle(ChatFormatting.BOLD), 1.0F);
        tb(g, s, prawa - sw, y, 1.0F, k >= d ? ZIELONY : TEKST, a);
    }

    private static String kd(int k, int d) {
        // With zero deaths the ratio is the kill count, so 5/0 gives "5.00" and 7/2 gives "3.50";
        // Locale.ROOT keeps a dot as the decimal separator.
        return String.format(Locale.ROOT, "%.2f", d == 0 ? (float) k : (float) k / d);
    }

    /**
     * Sorts entries by count descending, with ties kept in the map's iteration order since the
     * sort is stable, and joins the first ile as "name ×count"; an empty map gives a dash.
     */
    private static String najczestsze(Map<String, Integer> m, int ile) {
        if (m.isEmpty()) return "—";
        ArrayList<Map.Entry<String, Integer>> l = new ArrayList<>(m.entrySet());
        l.sort((p, q) -> q.getValue() - p.getValue());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(ile, l.size()); i++) {
            if (i > 0) sb.append(", ");
            sb.append(l.get(i).getKey()).append(" ×").append(l.get(i).getValue());
        }
        return sb.toString();
    }

    private static String godzina(long ms) {
        // Formatted in the system default time zone, as is data below.
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalTime()
                .format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    private static String data(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
                .format(DateTimeFormatter.ofPattern("dd.MM"));
    }

    private static String czas(long ms) {
        // Whole minutes as h:mm with seconds dropped, for example 3725000 ms gives 62 minutes and
        // "1:02".
        long min = ms / 60_000;
        return min / 60 + ":" + String.format("%02d", min % 60);
    }

    private void moduly(GuiGraphicsExtractor g, float x, float y, float w, float h, float a) {
        String edytuj = Jezyk.t("edytor.otworz");
        float bw = szerB(edytuj) + 28;
        // The description is trimmed to leave room for the editor button plus a 16 px gap.
        float ky = naglowek(g, Zakladka.MODULY.nazwa(), przytnij(Jezyk.t("modul.opis"), w - bw - 16), x, y, a);
        przycisk(g, x + w - bw, y + 36, bw, edytuj, a,
                () -> { Dzwieki.klik(); minecraft.gui.setScreen(new EdytorHud(this)); });

        Modul[] mm = Arrays.stream(Modul.values())
                .filter(m -> !m.wWizualiach()).toArray(Modul[]::new);
        long panikOd = BlokadyAdmina.panikOd();
        // An active panic lock draws a banner and pushes the grid down by 36 px.
        if (panikOd > 0) {
            Rysuj.sprite(g, "maly", x, ky - 8, w, 34, Rysuj.alfa(0x59E5243F, a));
            Rysuj.sprite(g, "maly_obrys", x, ky - 8, w, 34, Rysuj.alfa(0xCCFF6B6B, a));
            klodka(g, x + 12, ky - 1, 1, 0xFFFFD0D5, a);
            t(g, przytnij(Jezyk.t("blokada_admin.panik", BlokadyAdmina.godzina(panikOd)), w - 50),
                    x + 36, ky, 0xFFFFE4E7, a);
            ky += 36;
        }
        // Three columns from 800 px up, otherwise two; at w = 900 each tile is (900 − 20) / 3,
        // about 293 px wide.
        int kol = w >= 800 ? 3 : 2;
        float gap = 10;
        float kw = (w - gap * (kol - 1)) / kol;
        float kh = 98;
        float dolOkna = y + h;
        // Rows are the ceiling of count over columns, each 98 + 8 tall minus the last gap; 7
        // modules in 2 columns give 4 rows and 416 px.
        float wysokosc = ((mm.length + kol - 1) / kol) * (kh + 8) - 8;
        przewin = Math.max(0, Math.min(przewin, Math.max(0, wysokosc - (dolOkna - ky))));
        obszar(g, x - 4, ky - 4, x + w + 4, dolOkna);

        for (int i = 0; i < mm.length; i++) {
            Modul m = mm[i];
            float kx = x + (i % kol) * (kw + gap);
            float kyy = ky + (i / kol) * (kh + 8) - przewin;
            // Tiles lying wholly outside the visible band are skipped.
            if (kyy + kh < ky || kyy > dolOkna) continue;
            // True only when the tile's bottom control row lies fully inside the band, so toggles
            // and gears are never registered while they are clipped.
            boolean widac = kyy + kh - 38 >= ky && kyy + kh - 10 <= dolOkna;
            boolean wl = m.wlaczony();
            boolean admin = BlokadyAdmina.zablokowany(m);
            // The temporary unlock time is only looked up for modules that are not admin-locked.
            long odblokowanyDo = admin ? 0 : BlokadyAdmina.odblokowanyDo(m);
            Rysuj.sprite(g, "panel", kx, kyy, kw, kh, Rysuj.alfa(KARTA, a));
            Rysuj.sprite(g, "panel_obrys", kx, kyy, kw, kh,
                    Rysuj.alfa(admin ? 0x99FF6B6B : wl && !m.wkrotce ? 0x66F2C94C : OBRYS, a));
            Rysuj.ikona(g, m.ikona, kx + 30, kyy + 30, 2.0F,
                    Rysuj.alfa(m.wkrotce || admin ? 0x66FFFFFF : 0xFFFFFFFF, a));
            tb(g, przytnij(m.nazwa(), kw - 70), kx + 56, kyy + 12, 1.0F,
                    m.wkrotce || admin ? DRUGI : TEKST, a);
            if (admin) {
                t(g, przytnij(Jezyk.t("blokada_admin.modul"), kw - 70), kx + 56, kyy + 34, CZERWONY, a);
            } else if (odblokowanyDo > 0) {
                t(g, przytnij(Jezyk.t("blokada_admin.do",
                        BlokadyAdmina.godzina(odblokowanyDo)), kw - 70), kx + 56, kyy + 34, 0xFFF2C94C, a);
            } else {
                t(g, przytnij(m.opis(), kw - 70), kx + 56, kyy + 34, DRUGI, a);
            }

            // dolny wiersz kafelka: pastylka wkrótce, kłódka zablokowania, zebatka, przełącznik
            float dol = kyy + kh - 38;
            if (admin) {
                // czerwona pastylka z kłódką zastępuje przełącznik: nie ma czego włączyć ani wyłączyć
                String n = Jezyk.t("blokada_admin.krotko");
                float pw = szer(n) + 44;
                Rysuj.sprite(g, "maly", kx + kw - 14 - pw, dol, pw, 28, Rysuj.alfa(0x33FF6B6B, a));
                klodka(g, kx + kw - 6 - pw, dol + 4, 1, CZERWONY, a);
                t(g, n, kx + kw - 4 - pw + 22, dol + 5, CZERWONY, a);
            } else if (m.wkrotce || m.zawsze) {
                String n = Jezyk.t(m.wkrotce ? "modul.wkrotce" : "modul.zawsze");
                float pw = szer(n) + 20;
                Rysuj.sprite(g, "maly", kx + kw - 14 - pw, dol, pw, 28, Rysuj.alfa(0x12FFFFFF, a));
                t(g, n, kx + kw - 4 - pw, dol + 5, DRUGI, a);
            } else if (widac) {
                przelacznik(g, kx + kw - 62, dol + 1, wl, a, () -> { m.przelacz(); Dzwieki.klik(); });
            }
            if (m.maUstawienia() && widac) {
                // Switches the view to this module's settings, resetting the scroll so they open
                // at the top.
                zebatka(g, kx + 56, dol, a, () -> {
                    ustawienia = m;
                    przewin = 0;
                    zmiana = System.currentTimeMillis();
                    Dzwieki.klik();
                });
            }
        }
        koniecObszaru(g);
        // The scrollbar sits right of the grid and writes dragged positions back into przewin.
        pasek(g, kliki, paski, x + w + 8, ky, dolOkna - ky, wysokosc, przewin, a, mx, my,
                v -> przewin = v);
    }

    private void przewijane(GuiGraphicsExtractor g, float x, float y, float w, float h, float a) {
        // Content height per module: stored fields for visuals and kills, a constant for the
        // crosshair, otherwise rows × 58 + 76, so music gives 656, health 598 and the rest 540.
        float wys = ustawienia == Modul.WIZUALIA ? wizWysokosc
                : ustawienia == Modul.ZABOJSTWA ? zabWysokosc
                : ustawienia == Modul.CELOWNIK ? wysokoscCelownika()
                : (ustawienia == Modul.MUZYKA ? 10
                : ustawienia == Modul.ZDROWIE ? 9 : 8) * WIERSZ + 76;
        przewin = Math.max(0, Math.min(przewin, Math.max(0, wys - h)));
        // The clip's top edge moves down with the scroll by up to 50 px; at przewin = 30 it is y +
        // 26.
        float gora = y - 4 + Math.min(przewin, 50);
        obszar(g, x - 4, gora, x + w + 4, y + h);
        // Each drawer gets y shifted up by przewin; any module not matched here falls through to
        // the kill settings.
        if (ustawienia == Modul.MUZYKA) ustawieniaMuzyki(g, x, y - przewin, w, a);
        else if (ustawienia == Modul.CELOWNIK) ustawieniaCelownika(g, x, y - przewin, w, a);
        else if (ustawienia == Modul.ZDROWIE) ustawieniaZdrowia(g, x, y - przewin, w, a);
        else if (ustawienia == Modul.WIZUALIA) ustawieniaWizualiow(g, x, y - przewin, w, a);
        else ustawieniaZabojstw(g, x, y - przewin, w, a);
        koniecObszaru(g);
        pasek(g, kliki, paski, x + w + 8, y, h, wys, przewin, a, mx, my, v -> przewin = v);
    }

    private String celKomunikat = "";
    private long celKomunikatOd;

    private static final int SEKCJA = 44; // wysokość podpisu sekcji

    /** Łączna wysokość ustawień celownika dla paska przewijania. */
    private static float wysokoscCelownika() {
        // A fixed total, independent of the settings' current values.
        return 1690.0F;
    }

    /** Podpis sekcji; zwraca y pod podpisem. */
    private float sekcja(GuiGraphicsExtractor g, String tytul, float x, float y, float a) {
        // Uppercased with Locale.ROOT so the case mapping does not depend on the system language;
        // the return value leaves 44 px for the caption.
        tb(g, tytul.toUpperCase(Locale.ROOT), x + 4, y + 16, 1.0F, DRUGI, a);
        return y + SEKCJA;
    }

    /*
     * Draws the crosshair settings page of this menu screen and, when one is open, a modal colour
     * palette over it. It draws a live preview, a zoomed preview, copy and paste buttons, and then
     * four cards: shape, colours, aiming colour and motion. Every widget registers its own Klik
     * rectangle in kliki while it is drawn, so the click map is rebuilt during rendering and always
     * matches what is on screen. Most click actions edit the shared Konfig through zmienHud. The
     * palette overlay empties kliki so that only its own regions react.
     */


	/**
	 * ky advances by each card's fixed height (150, 406, 290, 290, 290), so adding a row to a card
	 * means enlarging the matching constant as well, or rows will overlap the next section.
	 */
	private void ustawieniaCelownika(GuiGraphicsExtractor g, float x, float y, float w, float a) {
		naglowekModulu(g, Modul.CELOWNIK, x, y, a);
		Konfig k = TalmelixClient.konfig;
		float ky = y + 76.0f;

		float srodek = 14.0f;
		// Skala podglądu liczona od skali interfejsu gry.
		int gs = Math.max(1,
				Math.round(minecraft.getWindow().getGuiScale()));
		// A celSkala of 0 means automatic and falls back to the rounded GUI scale; for example, a
		// GUI scale of 2.6 gives gs = 3, and with celSkala 0 that also makes s = 3.
		int s = k.celSkala > 0 ? k.celSkala : gs;
		boolean[][] maska = Celownik.maska(k);
		Celownik.Wyglad wyglad = Celownik.wyglad(k);
		// Podgląd blaknie razem z menu.
		wyglad = new Celownik.Wyglad(wyglad.rgb(), wyglad.odwrocony(), wyglad.tecza(), wyglad.obrys(),
				wyglad.krycie() * a, wyglad.poswiata());
		karta(g, x, ky, w, 100 + 50, a);
		float bx = x + 16;
		float by = ky + 16;
		float bw = 170, bh = 118;
		// Niebo i ziemia, jak w grze — dobrze widać paski krzyżyka i jasność.
		int x0 = Math.round(bx);
		int y0 = Math.round(by);
		int x1 = Math.round(bx + bw);
		int y1 = Math.round(by + bh);
		// The horizon sits at 55% of the box height: with bh = 118 it falls about 65 units below
		// the top, and the 6-unit strip under it is a darker grass edge.
		int ys = Math.round(by + bh * 0.55f);
		g.fillGradient(x0, y0, x1, ys, Rysuj.alfa(0xFF6F9FDB, a), Rysuj.alfa(0xFFB7D2F2, a));
		g.fill(x0, ys, x1, y1, Rysuj.alfa(0xFF4EA734, a));
		g.fill(x0, ys, x1, ys + 6, Rysuj.alfa(0xFF6A9A45, a));
		g.pose().pushMatrix();
		// The pose is scaled by 2/gs and the centre coordinates are multiplied by gs/2, so the two
		// cancel for the centre point; with gs = 3, a menu x of 100 becomes 150 and is drawn back
		// at 100, while the crosshair itself is sized in the scaled space.
		g.pose().scale(2f / gs);
		Celownik.podglad(g, k, Math.round((bx + bw / 2) * gs / 2f), Math.round((by + bh / 2) * gs / 2f), s, k.celObrys,
				Celownik.szerPoswiaty(k, s), wyglad);
		g.pose().popMatrix();

		// Drugi podgląd — ten sam krzyżyk w powiększeniu, widać w nim każdą opcję
		// (przerwa, kropka, grubość).
		float zx = bx + bw + 12;
		g.fill(Math.round(zx), y0, Math.round(zx + bh), y1, Rysuj.alfa(0xFF5A6070, a));
		// The zoom fills about 104 units, clamped to 2..10; a 15-cell mask gives 104 / 15 = 6.
		int z = Math.max(2, Math.min(10, 104 / maska.length));
		// The outline is scaled by the same ratio as the zoom: celObrys 1 with z = 6 and s = 3
		// gives 2, and any nonzero outline stays at least 1.
		int oz = k.celObrys > 0 ? Math.max(1, Math.round(k.celObrys * z / (float) s)) : 0;
		Celownik.podglad(g, k, Math.round(zx + bh / 2), Math.round(by + bh / 2), z, oz,
				k.celPoswiata ? Math.max(1, z / 2) : 0, wyglad);
		float px = zx + bh + 14;
		float pw = x + w - 16 - px;
		przyciskGlowny(g, px, by, pw, Jezyk.t("cel.rysuj"), true, a, () -> {
			Dzwieki.klik();
			// The editor receives this screen, so it can return here.
			minecraft.gui.setScreen(new EdytorCelownika(this));
		});
		przycisk(g, px, by + 38, pw, Jezyk.t("cel.kopiuj"), a, () -> {
			minecraft.keyboardHandler.setClipboard(Celownik.kod(k));
			celKomunikat = Jezyk.t("cel.skopiowano");
			celKomunikatOd = System.currentTimeMillis();
			Dzwieki.klik();
		});
		przycisk(g, px, by + 76, pw, Jezyk.t("cel.wklej"), a, () -> {
			// The config is saved only when the clipboard code parses; on failure nothing is
			// written and only the error message is shown.
			boolean ok = Celownik.wczytajKod(k, minecraft.keyboardHandler.getClipboard());
			if (ok)
				k.zapisz();
			celKomunikat = Jezyk.t(ok ? "cel.wczytano" : "cel.zly_kod");
			celKomunikatOd = System.currentTimeMillis();
			Dzwieki.klik();
		});
		if (System.currentTimeMillis() - celKomunikatOd < 2500) {
			t(g, przytnij(celKomunikat, pw), px, by + 112, DRUGI, a);
		}
		ky += 100 + 50;

		ky = sekcja(g, Jezyk.t("cel.sek_ksztalt"), x, ky, a);
		karta(g, x, ky, w, 406.0f, a);
		float ry = ky;
		String[] kk = Celownik.KSZTALTY;
		// Right-aligns the tiles, which are 36 wide with a 6-unit gap; adding back one gap makes
		// the last tile end exactly at x + w - 18. With 5 shapes the row starts at x + w - 222.
		float kx = x + w - 18 - kk.length * 42 + 6;
		wiersz(g, x, ry, Jezyk.t("cel.ksztalt"), Jezyk.t("cel.ksztalt_opis"), kx, a);
		for (String nazwa : kk) {
			float sy = ry + srodek - 3;
			boolean wyb = nazwa.equals(k.celKsztalt);
			Rysuj.sprite(g, "maly", kx, sy, 36, 36, Rysuj.alfa(najechane(kx, sy, 36, 36) ? PRZYCISK_HOVER : PRZYCISK, a));
			// The small tiles use fixed arguments; only the custom mask comes from the config, so
			// every tile is drawn the same way whatever the current length or thickness.
			boolean[][] mm = Celownik.maska(nazwa, 4, "KROPKA".equals(nazwa) ? 2 : 1, 2, false, k.celWlasny);
			// The integer zoom keeps the tile near 30 units: a 9-cell mask gives 3, and anything
			// wider than 30 cells still gets 1.
			int zz = Math.max(1, 30 / mm.length);
			Celownik.narysuj(g, Celownik.ksztalt(mm, zz, 0), Math.round(kx + 18), Math.round(sy + 18), 0xE8ECF1, false, a);
			if (wyb) {
				Rysuj.ramka(g, Math.round(kx - 4), Math.round(sy - 4), 44, 44, 2, Rysuj.alfa(0xFFF2C94C, a));
			}
			kliki.add(new Klik(kx, sy, 36, 36, () -> {
				zmienHud(() -> k.celKsztalt = nazwa);
				// Własny kształt bez pełnej maski 15×15 od razu otwiera edytor.
				if ("WLASNY".equals(nazwa) && k.celWlasny.length() != 15 * 15)
					minecraft.gui.setScreen(new EdytorCelownika(this));
			}));
			kx += 42;
		}

		ry = separator(g, x, ry, w, a);
		String[] hd = Hd.SZABLONY;
		kx = x + w - 18 - hd.length * 42 + 6;
		wiersz(g, x, ry, Jezyk.t("cel.hd"), Jezyk.t("cel.hd_opis"), kx, a);
		for (String nazwa : hd) {
			float sy = ry + srodek - 3;
			Rysuj.sprite(g, "maly", kx, sy, 36, 36, Rysuj.alfa(najechane(kx, sy, 36, 36) ? PRZYCISK_HOVER : PRZYCISK, a));
			g.pose().pushMatrix();
			g.pose().scale(2f / gs);
			// After the 2/gs scale, a size of 13 * gs / 2 comes out as 13 menu units for any GUI
			// scale.
			Celownik.kafelekHd(g, nazwa, Math.round((kx + 18) * gs / 2f), Math.round((sy + 18) * gs / 2f), 13 * gs / 2f,
					0xE8ECF1, a);
			g.pose().popMatrix();
			if (nazwa.equals(k.celKsztalt)) {
				Rysuj.ramka(g, Math.round(kx - 4), Math.round(sy - 4), 44, 44, 2, Rysuj.alfa(0xFFF2C94C, a));
			}
			kliki.add(new Klik(kx, sy, 36, 36, () -> zmienHud(() -> k.celKsztalt = nazwa)));
			kx += 42;
		}

		ry = separator(g, x, ry, w, a);
		// Each stepper clamps its field: length 1..12, thickness 1..5, gap 0..10, scale 0..8 (0
		// shown as automatic), and opacity 10..100 in steps of 10.
		ry = wierszLicznika(g, x, ry, w, a, "cel.dlugosc", String.valueOf(k.celDlugosc),
				() -> k.celDlugosc = Math.max(1, k.celDlugosc - 1),
				() -> k.celDlugosc = Math.min(12, k.celDlugosc + 1));
		ry = wierszLicznika(g, x, ry, w, a, "cel.grubosc", String.valueOf(k.celGrubosc),
				() -> k.celGrubosc = Math.max(1, k.celGrubosc - 1),
				() -> k.celGrubosc = Math.min(5, k.celGrubosc + 1));
		ry = wierszLicznika(g, x, ry, w, a, "cel.przerwa", String.valueOf(k.celPrzerwa),
				() -> k.celPrzerwa = Math.max(0, k.celPrzerwa - 1), () -> k.celPrzerwa = Math.min(10, k.celPrzerwa + 1));
		// 0 = automatycznie, według skali interfejsu.
		ry = wierszLicznika(g, x, ry, w, a, "cel.skala",
				k.celSkala == 0 ? Jezyk.t("cel.auto") : k.celSkala + " px",
				() -> k.celSkala = Math.max(0, k.celSkala - 1), () -> k.celSkala = Math.min(8, k.celSkala + 1));
		wierszPrzelacznika(g, x, ry, w, a, "cel.kropka", k.celKropka, () -> k.celKropka = !k.celKropka);
		ky += 406.0f;

		// — Kolory —
		ky = sekcja(g, Jezyk.t("cel.sek_kolory"), x, ky, a);
		karta(g, x, ky, w, 290.0f, a);
		ry = ky;
		// Two special codes go before the plain colours: -2 for inverted and -3 for rainbow;
		// probka draws both of them specially.
		int[] glowne = new int[Celownik.KOLORY.length + 2];
		glowne[0] = -2;
		glowne[1] = -3;
		System.arraycopy(Celownik.KOLORY, 0, glowne, 2, Celownik.KOLORY.length);
		wierszKolorow(g, x, ry, w, a, "cel.kolor", glowne,
				k.celOdwrocony ? -2 : k.celTecza ? -3 : k.celKolor, k.celKolor, c -> {
					// Both flags are set on every choice, so the special modes exclude each other.
					// celKolor is written only for real colours, so after picking inverted or
					// rainbow the palette still opens on the last plain colour, passed as obecny.
					k.celOdwrocony = c == -2;
					k.celTecza = c == -3;
					if (c >= 0)
						k.celKolor = c;
				}, "cel.paleta_glowny");
		ry = separator(g, x, ry, w, a);
		// Obrys jako chipy: brak, 1 px, 2 px.
		String[] obrysy = { Jezyk.t("cel.brak"), "1 px", "2 px" };
		wiersz(g, x, ry, Jezyk.t("cel.obrys"), Jezyk.t("cel.obrys_opis"), x + w - 18 - szerChipow(obrysy), a);
		// The chip index doubles as the outline width in pixels: 0, 1 or 2.
		chipy(g, x + w - 18, ry + srodek, a, obrysy, i -> k.celObrys == i, i -> k.celObrys = i);
		ry = separator(g, x, ry, w, a);
		wierszKolorow(g, x, ry, w, a, "cel.kolor_obrysu", Celownik.KOLORY_OBRYSU, k.celKolorObrysu, k.celKolorObrysu,
				c -> k.celKolorObrysu = c, "cel.kolor_obrysu");
		ry = separator(g, x, ry, w, a);
		ry = wierszLicznika(g, x, ry, w, a, "cel.krycie", k.celKrycie + "%",
				() -> k.celKrycie = Math.max(10, k.celKrycie - 10),
				() -> k.celKrycie = Math.min(100, k.celKrycie + 10));
		wierszPrzelacznika(g, x, ry, w, a, "cel.poswiata", k.celPoswiata, () -> k.celPoswiata = !k.celPoswiata);
		ky += 290.0f;

		// — Kolor celowania —
		ky = sekcja(g, Jezyk.t("cel.sek_cel"), x, ky, a);
		karta(g, x, ky, w, 290.0f, a);
		ry = ky;
		// Wartość ujemna: paleta startuje od domyślnego czerwonego.
		wierszKolorow(g, x, ry, w, a, "cel.gracz", Celownik.KOLORY_GRACZ, k.celNaGraczu,
				k.celNaGraczu < 0 ? 0xFF4A4A : k.celNaGraczu, c -> k.celNaGraczu = c, "cel.gracz");
		ry = separator(g, x, ry, w, a);
		String[] zasiegi = { "CIOS", "DALEKO" };
		String[] nazwyZasiegu = { Jezyk.t("cel.cios"), Jezyk.t("cel.daleko") };
		wiersz(g, x, ry, Jezyk.t("cel.zasieg"), Jezyk.t("cel.zasieg_opis"), x + w - 18 - szerChipow(nazwyZasiegu),
				a);
		// The chip index maps to the stored string constant; a stored value that matches none of
		// them leaves every chip unhighlighted.
		chipy(g, x + w - 18, ry + srodek, a, nazwyZasiegu, i -> zasiegi[i].equals(k.celZasieg), i -> k.celZasieg = zasiegi[i]);
		ry = separator(g, x, ry, w, a);
		// As with celNaGraczu, a negative celSwoi opens the palette on a default green, while the
		// stored value stays negative until a colour is confirmed.
		wierszKolorow(g, x, ry, w, a, "cel.swoi", Celownik.KOLORY_SWOI, k.celSwoi, k.celSwoi < 0 ? 0x5CFF6E : k.celSwoi,
				c -> k.celSwoi = c, "cel.swoi");
		ry = separator(g, x, ry, w, a);
		ry = wierszPrzelacznika(g, x, ry, w, a, "cel.trafienie", k.celTrafienie, () -> k.celTrafienie = !k.celTrafienie);
		String[] wsk = { "GRA", "PIERSCIEN", "BRAK" };
		String[] nazwyWsk = { Jezyk.t("cel.pasek"), Jezyk.t("cel.pierscien"), Jezyk.t("cel.brak") };
		wiersz(g, x, ry, Jezyk.t("cel.wskaznik"), Jezyk.t("cel.wskaznik_opis"), x + w - 18 - szerChipow(nazwyWsk), a);
		chipy(g, x + w - 18, ry + srodek, a, nazwyWsk, i -> wsk[i].equals(k.celWskaznik), i -> k.celWskaznik = wsk[i]);
		ky += 290.0f;

		// — Ruch i rozmiar —
		ky = sekcja(g, Jezyk.t("cel.sek_ruch"), x, ky, a);
		karta(g, x, ky, w, 290.0f, a);
		ry = ky;
		ry = wierszPrzelacznika(g, x, ry, w, a, "cel.ruch", k.celRuch, () -> k.celRuch = !k.celRuch);
		ry = wierszPrzelacznika(g, x, ry, w, a, "cel.odrzut", k.celOdrzut, () -> k.celOdrzut = !k.celOdrzut);
		String[] celow = { "ZOSTAW", "KROPKA", "UKRYJ" };
		String[] nazwyCelow = { Jezyk.t("cel.zostaw"), Jezyk.t("cel.tylko_kropka"), Jezyk.t("cel.ukryj") };
		wiersz(g, x, ry, Jezyk.t("cel.celowanie"), Jezyk.t("cel.celowanie_opis"),
				x + w - 18 - szerChipow(nazwyCelow), a);
		chipy(g, x + w - 18, ry + srodek, a, nazwyCelow, i -> celow[i].equals(k.celCelowanie),
				i -> k.celCelowanie = celow[i]);
		ry = separator(g, x, ry, w, a);
		ry = wierszPrzelacznika(g, x, ry, w, a, "cel.odleglosc", k.celOdleglosc, () -> k.celOdleglosc = !k.celOdleglosc);
		wierszPrzelacznika(g, x, ry, w, a, "cel.trzecia", k.celTrzeciaOsoba,
				() -> k.celTrzeciaOsoba = !k.celTrzeciaOsoba);
	}

	// Wiersz ze swoim licznikiem-stepperem po prawej.
	private float wierszLicznika(GuiGraphicsExtractor g, float x, float ry, float w, float a, String klucz,
			String wartosc, Runnable minus, Runnable plus) {
		// The description key is always klucz + "_opis". The stepper sits 172 units from the right
		// edge, and both buttons go through zmienHud. The y after the separator is returned so
		// calls can be chained.
		wiersz(g, x, ry, Jezyk.t(klucz), Jezyk.t(klucz + "_opis"), x + w - 172, a);
		licznik(g, x + w - 172, ry + 14, wartosc, a, () -> zmienHud(minus),
				() -> zmienHud(plus));
		return separator(g, x, ry, w, a);
	}

	private float wierszPrzelacznika(GuiGraphicsExtractor g, float x, float ry, float w, float a, String klucz, boolean wl,
			Runnable zmien) {
		// The toggle sits 66 units from the right edge and is offset 2 units lower than the
		// steppers.
		wiersz(g, x, ry, Jezyk.t(klucz), Jezyk.t(klucz + "_opis"), x + w - 66, a);
		przelacznik(g, x + w - 66, ry + 14 + 2, wl, a, () -> zmienHud(zmien));
		return separator(g, x, ry, w, a);
	}

	// Rząd próbek koloru od lewej do prawej, na końcu przycisk palety.
	private void wierszKolorow(GuiGraphicsExtractor g, float x, float ry, float w, float a, String klucz, int[] probki,
			int wybrany, int obecny, IntConsumer ustaw, String tytulPalety) {
		float srodek = 14.0f;
		// Swatches and the palette button each take a 36-unit step, and the trailing gap is added
		// back; 6 swatches start 246 units left of the right margin.
		float sx = x + w - 18 - (probki.length + 1) * 36 + 6;
		wiersz(g, x, ry, Jezyk.t(klucz), Jezyk.t(klucz + "_opis"), sx, a);
		boolean wsrodProbek = false;
		for (int c : probki) {
			// Records whether the selection is one of the offered swatches, which decides if the
			// palette button shows a custom colour.
			wsrodProbek |= c == wybrany;
			probka(g, sx, ry + srodek, c, c == wybrany, a, () -> ustaw.accept(c));
			sx += 36;
		}
		// Przycisk palety: tęczowa ramka, w środku własny kolor albo plus.
		float py = ry + srodek;
		int x0 = Math.round(sx);
		int y0 = Math.round(py);
		// A custom colour is a non-negative selection that matches no swatch; the palette button
		// is then filled with it and gets the gold selection frame.
		boolean wlasny = !wsrodProbek && wybrany >= 0;
		// The top and bottom edges are 15 strips, each 2 units wide, stepping the hue from 0
		// towards 1; the side edges use two fixed colours.
		for (int i = 0; i < 30; i += 2) {
			int kol = 0xFF000000 | Celownik.hsv(i / 30f, 0.7f, 1f);
			g.fill(x0 + i, y0, x0 + i + 2, y0 + 3, Rysuj.alfa(kol, a));
			g.fill(x0 + i, y0 + 27, x0 + i + 2, y0 + 30, Rysuj.alfa(kol, a));
		}
		g.fill(x0, y0 + 3, x0 + 3, y0 + 27, Rysuj.alfa(0xFFFF6B6B, a));
		g.fill(x0 + 27, y0 + 3, x0 + 30, y0 + 27, Rysuj.alfa(0xFF7DB4FF, a));
		g.fill(x0 + 3, y0 + 3, x0 + 27, y0 + 27, Rysuj.alfa(wlasny ? 0xFF000000 | wybrany : 0xFF2A2F3A, a));
		if (!wlasny) {
			g.fill(x0 + 9, y0 + 14, x0 + 21, y0 + 16, Rysuj.alfa(0xFFE8ECF1, a));
			g.fill(x0 + 14, y0 + 9, x0 + 16, y0 + 21, Rysuj.alfa(0xFFE8ECF1, a));
		}
		if (wlasny) {
			Rysuj.ramka(g, x0 - 4, y0 - 4, 38, 38, 2, Rysuj.alfa(0xFFF2C94C, a));
		} else if (najechane(sx, py, 30, 30)) {
			Rysuj.ramka(g, x0 - 4, y0 - 4, 38, 38, 2, Rysuj.alfa(0x66FFFFFF, a));
		}
		kliki.add(new Klik(sx, py, 30, 30, () -> {
			// The palette receives the setter and the starting colour directly; unlike swatch
			// clicks, this click does not go through zmienHud.
			paleta = new Paleta(Jezyk.t(tytulPalety), obecny, ustaw);
			Dzwieki.klik();
		}));
	}

	// Samo pole koloru, bez tekstu obok — kolor najlepiej widać gołym okiem.
	private void probka(GuiGraphicsExtractor g, float px, float sy, int rgb, boolean wybrana, float a,
			Runnable akcja) {
		int x0 = Math.round(px);
		int y0 = Math.round(sy);
		if (rgb == -2) { // odwrócony: połowa biała, połowa czarna
			g.fill(x0, y0, x0 + 15, y0 + 30, Rysuj.alfa(0xFFFFFFFF, a));
			g.fill(x0 + 15, y0, x0 + 30, y0 + 30, Rysuj.alfa(0xFF000000, a));
		} else if (rgb == -3) { // tęcza — przesuwające się paski
			// The hue cycles once every 4000 ms: at 1000 ms into a cycle the stripes start at hue
			// 0.25 and shift by 1/15 per stripe.
			float barwa = System.currentTimeMillis() % 4000 / 4000f;
			for (int i = 0; i < 30; i += 2) {
				g.fill(x0 + i, y0, x0 + i + 2, y0 + 30,
						Rysuj.alfa(0xFF000000 | Celownik.hsv(barwa + i / 30f, 0.72f, 1f), a));
			}
		} else if (rgb < 0) { // inna wartość ujemna — ciemne pole z kreską
			g.fill(x0, y0, x0 + 30, y0 + 30, Rysuj.alfa(0xFF2A2F3A, a));
			g.fill(x0 + 8, y0 + 14, x0 + 22, y0 + 16, Rysuj.alfa(0xFF8B93A1, a));
		} else {
			g.fill(x0, y0, x0 + 30, y0 + 30, Rysuj.alfa(0xFF000000 | rgb, a));
		}
		if (wybrana) {
			Rysuj.ramka(g, x0 - 4, y0 - 4, 38, 38, 2, Rysuj.alfa(0xFFF2C94C, a));
		} else if (najechane(px, sy, 30, 30)) {
			Rysuj.ramka(g, x0 - 4, y0 - 4, 38, 38, 2, Rysuj.alfa(0x66FFFFFF, a));
		}
		// Every swatch click is wrapped in zmienHud, so callers pass a bare setter.
		kliki.add(new Klik(px, sy, 30, 30, () -> zmienHud(akcja)));
	}

	private void rysujPalete(GuiGraphicsExtractor g, float ekranW, float ekranH, float a) {
		kliki.clear(); // pod zaciemnieniem reaguje tylko paleta
		// The dimming covers the whole screen, and the full-screen Klik below treats any click
		// outside the panel as cancel.
		g.fill(0, 0, Math.round(ekranW), Math.round(ekranH), Rysuj.alfa(0x99000000, a));
		// Kliknięcie w czerń zamyka bez zmiany.
		kliki.add(new Klik(0, 0, ekranW, ekranH, this::anulujPalete));
		// The palette is drawn centred, and paleta.x and paleta.y are read only after this call,
		// for the title, the field and the buttons.
		paleta.rysuj(g, ekranW / 2, ekranH / 2, a);
		// The empty action covers the 380×300 panel body, giving clicks inside the panel a region
		// of their own besides the cancelling backdrop.
		kliki.add(new Klik(paleta.x, paleta.y, Paleta.SZER, Paleta.WYS, () -> {}));
		tb(g, paleta.tytul, paleta.x + 20, paleta.y + 18, 1f, 0xFFF2C94C, a);

		t(g, "HEX", paleta.poleX, paleta.poleY, DRUGI, a);
		float fy = paleta.poleY + 22;
		Rysuj.sprite(g, "maly", paleta.poleX, fy, paleta.poleW, 34,
				Rysuj.alfa(poleKoloru.isFocused() ? 0x1FFFFFFF : 0x12FFFFFF, a));
		Rysuj.sprite(g, "maly_obrys", paleta.poleX, fy, paleta.poleW, 34,
				Rysuj.alfa(poleKoloru.isFocused() ? 0x80F2C94C : 0x33FFFFFF, a));
		// The EditBox works in screen pixels while the menu works in its own units, so its bounds
		// are converted with Rysuj.SKALA and reapplied every frame.
		poleKoloru.setX(Math.round((paleta.poleX + 12) * Rysuj.SKALA));
		poleKoloru.setY(Math.round((fy + 12) * Rysuj.SKALA));
		poleKoloru.setWidth(Math.round((paleta.poleW - 20) * Rysuj.SKALA));
		String hex = String.format(Locale.ROOT, "#%06X", paleta.rgb());
		// The field is refreshed from the palette only when it is not focused, so the player's
		// partial hex input is never overwritten mid-typing.
		if (!poleKoloru.isFocused() && !hex.equals(poleKoloru.getValue())) {
			ustawiamPole = true; // flaga odróżnia zmianę z kodu od wpisu gracza
			poleKoloru.setValue(hex);
			ustawiamPole = false;
		}
		kliki.add(new Klik(paleta.poleX, fy, paleta.poleW, 34, () -> {
			setFocused(poleKoloru);
			poleKoloru.setFocused(true);
		}));

		float bw = 116;
		// Both buttons are 116 wide and right-aligned in the 380-wide panel with a 20-unit margin
		// and a 10-unit gap: cancel starts at x + 118 and done at x + 244.
		przycisk(g, paleta.x + Paleta.SZER - 20 - bw * 2 - 10, paleta.przyciskiY, bw, Jezyk.t("cel.anuluj"), a,
				this::anulujPalete);
		przyciskGlowny(g, paleta.x + Paleta.SZER - 20 - bw, paleta.przyciskiY, bw, Jezyk.t("cel.gotowe"), true, a,
				this::zamknijPalete);
	}

    /*
     * A client-side Minecraft settings screen with tabs. The part shown draws the option panels for
     * the kill-effect, killfeed, chat and health modules, and opens and closes a colour palette. Each
     * panel stacks 58-pixel rows with shared helpers that return the next row's y. Every control also
     * adds a Klik rectangle to kliki, carrying the action to run on a click. All actions write
     * straight into the shared TalmelixClient.konfig. Some actions go through zmienHud, and the
     * palette-closing paths save the config themselves.
     */


    /**
     * Anuluje otwarta palete i zapisuje konfiguracje.
     */
    private void anulujPalete() {
        // Returns at once when no palette is open, so a second call does nothing and never touches
        // poleKoloru.
        if (paleta == null) return;
        // This is the only difference from zamknijPalete, which calls zapisz here; the config is
        // saved on both paths.
        paleta.anuluj();
        paleta = null;
        // Clearing focus here stops the RGB field from holding keyboard focus once the palette is
        // gone.
        poleKoloru.setFocused(false);
        TalmelixClient.konfig.zapisz();
        Dzwieki.klik();
    }

    /**
     * Zamyka palete zostawiajac wybrany kolor i zapisuje konfiguracje.
     */
    private void zamknijPalete() {
        if (paleta == null) return;
        paleta.zapisz();
        paleta = null;
        poleKoloru.setFocused(false);
        TalmelixClient.konfig.zapisz();
        Dzwieki.klik();
    }

    /** Otwiera palete glownego koloru celownika na podanym kolorze. */
    public void testPaleta(int rgb) {
        Konfig k = TalmelixClient.konfig;
        // The callback receives the chosen colour c. It turns off the inverted and rainbow modes
        // before storing c, so a pick leaves only the plain colour mode set. Opening the palette
        // this way neither saves the config nor focuses poleKoloru.
        paleta = new Paleta(Jezyk.t("cel.paleta_glowny"), rgb, c -> {
            k.celOdwrocony = false;
            k.celTecza = false;
            k.celKolor = c;
        });
    }

    /**
     * Przelacza menu na ustawienia modulu celownika.
     */
    public void pokazUstawieniaCelownika() {
        zakladka = Zakladka.MODULY;
        ustawienia = Modul.CELOWNIK;
        // Starts the settings at the top, whatever scroll the previous tab had.
        przewin = 0;
    }
    /** Karta pod kursorem i chwila najechania - od niej liczy sie animacja podgladu. */
    private String zabNajechana = "";
    private long zabNajechanaOd;

    /** Kafel ustawien zabojstw. {@code plakietka} moze byc null. */
    private record KartaEfektu(
        String id, String nazwa, PodgladEfektu podglad, boolean bestia,
        String plakietka,
        BooleanSupplier wlaczony, Runnable klik) {}

    /**
     * Ustawienia zabojstw - siatka kart efektow, ustawienia wlaczonych efektow
     * i ustawienia ogolne.
     */
    private void ustawieniaZabojstw(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        naglowekModulu(g, Modul.ZABOJSTWA, x, y, a);
        Konfig k = TalmelixClient.konfig;
        // Vertical offset of the controls inside a 58-pixel row.
        float srodek = 14F;

        // podstawowe efekty, potem bestie i przemiany
        List<KartaEfektu> karty = new ArrayList<>();
        karty.add(new KartaEfektu("SLUP", Jezyk.t("zab.slup"), PodgladEfektu.SLUP, false, null,
            () -> k.zabSlup, () -> k.zabSlup = !k.zabSlup));
        karty.add(new KartaEfektu("FALA", Jezyk.t("zab.fala"), PodgladEfektu.FALA, false, null,
            () -> k.zabFala, () -> k.zabFala = !k.zabFala));
        // The souls card shows as on only when no beast and no transformation is selected, because
        // the three are exclusive.
        karty.add(new KartaEfektu("DUSZA", Jezyk.t("zab.dusze"), PodgladEfektu.DUSZA, false, null,
            () -> k.zabDusze && Bestie.wariant() == null && Przemiany.wybrana() == null, () -> {
                // dusze, bestia i przemiana - tylko jedno naraz
                boolean wl = !k.zabDusze || Bestie.wariant() != null || Przemiany.wybrana() != null;
                k.zabDusze = wl;
                if (wl) {
                    k.zabPrimal = "BRAK";
                    k.zabPrzemiana = "BRAK";
                }
        }));
        karty.add(new KartaEfektu("NAPIS", Jezyk.t("zab.znacznik"), PodgladEfektu.NAPIS, false, null,
            () -> k.zabZnacznik, () -> k.zabZnacznik = !k.zabZnacznik));
        // One card per beast variant. Clicking the selected beast stores "BRAK"; choosing a new
        // one turns off souls and any transformation.
        for (Bestie.Wariant wr : Bestie.WARIANTY) {
            karty.add(new KartaEfektu(wr.id(), Jezyk.t(wr.tekst()), PodgladEfektu.bestia(wr.id()), true, wr.plakietka(),
                () -> wr.id().equals(k.zabPrimal), () -> {
                    boolean wl = !wr.id().equals(k.zabPrimal);
                    k.zabPrimal = wl ? wr.id() : "BRAK";
                    if (wl) {
                        k.zabDusze = false;
                        k.zabPrzemiana = "BRAK";
                    }
            }));
        }
        // One card per transformation. The badge is translated only when the enum gives one, and
        // selection is compared with Przemiany.wybrana().
        for (Przemiany.Rodzaj pr : Przemiany.Rodzaj.values()) {
            karty.add(new KartaEfektu(pr.name(), Jezyk.t(pr.tekst), PodgladEfektu.bestia(pr.name()), true,
                pr.plakietka == null ? null : Jezyk.t(pr.plakietka),
                () -> pr == Przemiany.wybrana(), () -> {
                    boolean wl = pr != Przemiany.wybrana();
                    k.zabPrzemiana = wl ? pr.name() : "BRAK";
                    if (wl) {
                        k.zabDusze = false;
                        k.zabPrimal = "BRAK";
                    }
            }));
        }

        String tytulSekcji = Jezyk.t("zab.sekcja_efekty");
        // sekcja returns the y below the heading. The hint is placed 28 pixels above that y,
        // beside the heading.
        float ry = sekcja(g, tytulSekcji, x, y + 60, a);
        // podpowiedz obok naglowka, tylko gdy sie miesci
        String podpowiedz = Jezyk.t("zab.karty_opis");
        // The hint is drawn only when its width, the bold upper-case title width and a 40-pixel
        // margin together fit within w.
        if (szer(podpowiedz) + szerB(tytulSekcji.toUpperCase(Locale.ROOT)) + 40F < w) {
            t(g, podpowiedz, x + w - 4F - szer(podpowiedz), ry - SEKCJA + 16F, DRUGI, a);
        }

        // Column count by panel width: w=1000 gives 5, w=600 gives 3, w=300 gives 2.
        int kol = w >= 900F ? 5 : w >= 380F ? 3 : 2;
        float gap = 10F;
        // Worked example for w=600 and kol=3: kw=(600-20)/3≈193.3, ph=round(181.3/1.6)=113,
        // kh=113+12+32=157. That is 6 pixels of padding each side and a 32-pixel name strip.
        float kw = (w - gap * (kol - 1)) / kol;
        float ph = Math.round((kw - 12) / 1.6F); // podglad w proporcji 16:10
        float kh = ph + 12 + 32;
        String najechana = "";
        long teraz = System.currentTimeMillis();
        for (int i = 0; i < karty.size(); i++) {
            KartaEfektu ke = karty.get(i);
            // Cards fill rows left to right: column is i % kol and row is i / kol.
            float kx = x + (i % kol) * (kw + gap);
            float kyy = ry + (i / kol) * (kh + gap);
            boolean wyb = ke.wlaczony().getAsBoolean();
            boolean hover = najechane(kx, kyy, kw, kh);
            if (hover) najechana = ke.id();

            Rysuj.sprite(g, "panel", kx, kyy, kw, kh, Rysuj.alfa(KARTA, a));
            float px = kx + 6, py = kyy + 6, pw = kw - 12;
            if (ke.podglad() != null) {
                // czas animacji od chwili najechania, bez najechania -1
                long ms = hover && ke.id().equals(zabNajechana) ? teraz - zabNajechanaOd : -1;
                // podglad przycinany do swojego pola
                g.enableScissor(Math.round(px), Math.round(py),
                    Math.round(px + pw), Math.round(py + ph));
                ke.podglad().rysuj(g, px, py, pw, ph, ms,
                    wyb || hover ? a : a * 0.55F);
                g.disableScissor();
            } else {
                Rysuj.sprite(g, "maly", px, py, pw, ph, Rysuj.alfa(0xFF10131A, a));
            }

            if (ke.plakietka() != null) {
                String plak = ke.plakietka();
                // The badge is the bold text width plus 14. The text starts 7 pixels inside the
                // badge, at px+13 against px+6.
                float bw = szerB(plak) + 14;
                Rysuj.sprite(g, "maly", px + 6, py + 6, bw, 24,
                    Rysuj.alfa(0xE6F2C94C, a));
                tb(g, plak, px + 13, py + 9, 1,
                    NA_ZLOCIE, a);
            }

            // nazwa efektu i znacznik wlaczenia
            t(g, przytnij(ke.nazwa(), kw - (wyb ? 44 : 24)),
                kx + 12, kyy + kh - 28, wyb ? 0xFFF2C94C : TEKST, a);
            if (wyb) {
                Rysuj.sprite(g, "maly", kx + kw - 24, kyy + kh - 23, 10, 10,
                    Rysuj.alfa(0xFFF2C94C, a));
            }
            // The outline is drawn last so it sits over the preview and badge: gold when on,
            // brighter white when hovered.
            Rysuj.sprite(g, "panel_obrys", kx, kyy, kw, kh,
                Rysuj.alfa(wyb ? 0xE6F2C94C : hover ? 0x55FFFFFF : OBRYS, a));

            // Each lambda captures this iteration's card, and the toggle runs through zmienHud.
            kliki.add(new Klik(kx, kyy, kw, kh,
                () -> zmienHud(ke.klik())));
        }
        // The hover clock resets only when the hovered card changes. Staying on one card keeps the
        // animation running, and leaving sets "".
        if (!najechana.equals(zabNajechana)) {
            zabNajechana = najechana;
            zabNajechanaOd = teraz;
        }
        // Ceiling division gives the row count: 9 cards in 5 columns make 2 rows. The trailing gap
        // after the last row is removed.
        ry += ((karty.size() + kol - 1) / kol) * (kh + gap) - gap;

        // ustawienia wlaczonych efektow
        List<String> zKolorem = new ArrayList<>();
        // Only the four basic effects can be listed here, since beast and transformation cards set
        // bestia.
        for (KartaEfektu ke : karty)
            if (!ke.bestia() && ke.wlaczony().getAsBoolean()) zKolorem.add(ke.nazwa());
        Bestie.Wariant bestia = Bestie.wariant();
        // Zero to two rows: colour if any basic effect is on, and shock if a beast is chosen. The
        // card is 58 pixels per row.
        int wierszy = (zKolorem.isEmpty() ? 0 : 1) + (bestia != null ? 1 : 0);
        if (wierszy > 0) {
            ry = sekcja(g, Jezyk.t("zab.sekcja_ustawienia"), x, ry, a);
            karta(g, x, ry, w, WIERSZ * wierszy, a);
            if (!zKolorem.isEmpty()) {
                // Stored ids and translated labels are parallel arrays; chip index i maps to both.
                String[] kolory = {"LAWENDA", "ZLOTO", "KREW", "LAZUR"};
                String[] nazwyKolorow = {Jezyk.t("zab.lawenda"), Jezyk.t("zab.zloto"), Jezyk.t("zab.krew"), Jezyk.t("zab.lazur")};
                wiersz(g, x, ry, Jezyk.t("zab.kolor"),
                    String.join(", ", zKolorem), x + w - 18 - szerChipow(nazwyKolorow), a);
                chipy(g, x + w - 18, ry + srodek, a, nazwyKolorow,
                    i -> kolory[i].equals(k.zabKolor), i -> k.zabKolor = kolory[i]);
                ry = separator(g, x, ry, w, a);
            }
            // The shock toggle row appears only while a beast variant is chosen.
            if (bestia != null) {
                // wstrzas tylko dla bestii
                wiersz(g, x, ry, Jezyk.t("zab.wstrzas"),
                    Jezyk.t(bestia.tekst()) + " · " + Jezyk.t("zab.wstrzas_opis"), x + w - 66, a);
                przelacznik(g, x + w - 66, ry + srodek + 2, k.zabPrimalWstrzas, a,
                    () -> zmienHud(() -> k.zabPrimalWstrzas = !k.zabPrimalWstrzas));
                ry = separator(g, x, ry, w, a);
            }
        }

        ry = sekcja(g, Jezyk.t("zab.sekcja_ogolne"), x, ry, a);
        // 232 equals four 58-pixel rows: on-screen, sound, volume and own death.
        karta(g, x, ry, w, 232, a);
        String[] naEkranie = {Jezyk.t("zab.hitmarker"), Jezyk.t("zab.okienko")};
        wiersz(g, x, ry, Jezyk.t("zab.na_ekranie"), Jezyk.t("zab.na_ekranie_opis"), x + w - 18 - szerChipow(naEkranie), a);
        // Both chips are independent toggles, so either, both or neither can be on.
        chipy(g, x + w - 18, ry + srodek, a, naEkranie, i -> i == 0 ? k.zabHitmarker : k.zabSeria,
            i -> { if (i == 0) k.zabHitmarker = !k.zabHitmarker; else k.zabSeria = !k.zabSeria; });
        ry = separator(g, x, ry, w, a);

        // dzwiek zabojstwa
        String[] dzwieki = {"DZWONEK", "DING", "KRYSZTAL", "BRAK"};
        String[] nazwyDzwiekow = {Jezyk.t("zab.dzwonek"), Jezyk.t("zab.ding"), Jezyk.t("zab.krysztal"), Jezyk.t("zab.brak")};
        wiersz(g, x, ry, Jezyk.t("zab.dzwiek"), Jezyk.t("zab.dzwiek_opis"),
            x + w - 18 - szerChipow(nazwyDzwiekow), a);
        chipy(g, x + w - 18, ry + srodek, a, nazwyDzwiekow,
            i -> dzwieki[i].equals(k.zabDzwiek), i -> {
                // Choosing a sound plays it right away at the current volume.
                k.zabDzwiek = dzwieki[i];
                // odsluch nowej wartosci
                Zabojstwa.dzwiek(k.zabDzwiek, 1, k.zabGlosnosc);
            });
        ry = separator(g, x, ry, w, a);
        wiersz(g, x, ry, Jezyk.t("zab.glosnosc"), Jezyk.t("zab.glosnosc_opis"), a);
        // The counter shows volume as a percentage, for example 0.7 as "70%".
        licznik(g, x + w - 172, ry + srodek, Math.round(k.zabGlosnosc * 100) + "%", a,
            () -> zmienGlosnoscZab(-0.1F), () -> zmienGlosnoscZab(0.1F));
        ry = separator(g, x, ry, w, a);
        wiersz(g, x, ry, Jezyk.t("zab.moja_smierc"), Jezyk.t("zab.moja_smierc_opis"), a);
        przelacznik(g, x + w - 66, ry + srodek + 2, k.zabMojaSmierc, a,
            () -> zmienHud(() -> k.zabMojaSmierc = !k.zabMojaSmierc));
        // The last row has no separator, so the row height is added here.
        ry += WIERSZ;

        // Total height from y, with a 16-pixel margin.
        zabWysokosc = ry - y + 16F;
    }

    /** Zmienia glosnosc o krok, zaokraglajac do 0.1, zapisuje i odtwarza dzwiek. */
    private void zmienGlosnoscZab(float o) {
        Konfig k = TalmelixClient.konfig;
        // Rounding to tenths keeps float error from building up. 0.7+0.1 gives 0.8000001, which
        // rounds to 0.8. At 1.0 a step up gives 1.1, which the min clamps back to 1.0.
        k.zabGlosnosc = Math.max(0f, Math.min(1f, Math.round((k.zabGlosnosc + o) * 10f) / 10f));
        // Volume is saved on every step and the chosen sound is replayed as a preview.
        k.zapisz();
        Zabojstwa.dzwiek(k.zabDzwiek, 1, k.zabGlosnosc);
    }

    /**
     * Ustawia przewiniecie panelu.
     */
    public void testPrzewin(float ile) {
        // The value is stored as given, with no clamping.
        przewin = ile;
    }

    /**
     * Przelacza menu na ustawienia modulu zabojstw.
     */
    public void pokazUstawieniaZabojstw() {
        zakladka = Zakladka.MODULY;
        // Unlike pokazUstawieniaCelownika, this keeps the current przewin.
        ustawienia = Modul.ZABOJSTWA;
    }

    private void ustawieniaKillfeedu(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        naglowekModulu(g, Modul.KILLFEED, x, y, a);
        Konfig k = TalmelixClient.konfig;
        float ky = y + 76;
        float srodek = 14F;

        // 174 equals three 58-pixel rows.
        karta(g, x, ky, w, 174, a);
        float ry = ky;
        String[] kogo = {Jezyk.t("kf.swoi"), Jezyk.t("kf.wszyscy")};
        wiersz(g, x, ry, Jezyk.t("kf.kogo"), Jezyk.t("kf.kogo_opis"), x + w - 18 - szerChipow(kogo), a);
        chipy(g, x + w - 18, ry + srodek, a, kogo,
            i -> i == (k.kfTylkoSwoi ? 0 : 1), i -> k.kfTylkoSwoi = i == 0);
        ry = separator(g, x, ry, w, a);
        ry = wierszLicznika(g, x, ry, w, a, "kf.linie", String.valueOf(k.kfLinie),
            () -> k.kfLinie = Math.max(3, k.kfLinie - 1), () -> k.kfLinie = Math.min(8, k.kfLinie + 1));
        wiersz(g, x, ry, Jezyk.t("kf.czas"), Jezyk.t("kf.czas_opis"), x + w - 172, a);
        licznik(g, x + w - 172, ry + srodek, k.kfCzas + " s", a,
            () -> zmienHud(() -> k.kfCzas = Math.max(3, k.kfCzas - 1)),
            () -> zmienHud(() -> k.kfCzas = Math.min(15, k.kfCzas + 1)));
    }

    private void ustawieniaCzatu(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        naglowekModulu(g, Modul.CZAT, x, y, a);
        Konfig k = TalmelixClient.konfig;
        float ky = y + 76;
        float srodek = 14F;

        // 290 equals five rows: overlay, time, notifications, sound and key.
        karta(g, x, ky, w, 290, a);
        float ry = wierszPrzelacznika(g, x, ky, w, a, "czat.nakladka", k.czatNakladka,
            () -> k.czatNakladka = !k.czatNakladka);
        ry = wierszLicznika(g, x, ry, w, a, "czat.czas", k.czatCzas + " s",
            () -> k.czatCzas = Math.max(5, k.czatCzas - 5), () -> k.czatCzas = Math.min(60, k.czatCzas + 5));
        String[] pow = {"WSZYSTKIE", "PRYWATNE", "BRAK"};
        String[] nazwy = {Jezyk.t("czat.pow_wszystkie"), Jezyk.t("czat.pow_prywatne"), Jezyk.t("czat.pow_brak")};
        wiersz(g, x, ry, Jezyk.t("czat.powiadomienia"), Jezyk.t("czat.powiadomienia_opis"), x + w - 18 - szerChipow(nazwy), a);
        chipy(g, x + w - 18, ry + srodek, a, nazwy,
            i -> pow[i].equals(k.czatPowiadomienia), i -> k.czatPowiadomienia = pow[i]);
        ry = separator(g, x, ry, w, a);
        ry = wierszPrzelacznika(g, x, ry, w, a, "czat.dzwiek", k.czatDzwiek,
            () -> k.czatDzwiek = !k.czatDzwiek);
        // klawisz czatu po prawej, opis konczy sie przed nim
        String klawisz = TalmelixClient.klawiszCzat.getTranslatedKeyMessage().getString();
        // The key label is drawn first because its returned left edge sets where the description
        // must end, 8 pixels before it.
        float lewo = klawisz(g, x + w - 18, ry + srodek, klawisz, "", a);
        wiersz(g, x, ry, Jezyk.t("czat.klawisz"), Jezyk.t("czat.klawisz_opis"), lewo - 8, a);

        // GIF-y w czacie
        float gy = ky + 290 + 14F;
        karta(g, x, gy, w, WIERSZ * (k.czatGify ? 3 : 1), a);
        ry = wierszPrzelacznika(g, x, gy, w, a, "gif.ustaw", k.czatGify,
            () -> k.czatGify = !k.czatGify);
        if (k.czatGify) {
            ry = wierszPrzelacznika(g, x, ry, w, a, "gif.auto", k.czatGifyAuto,
                () -> k.czatGifyAuto = !k.czatGifyAuto);
            String[] od = {"WSZYSCY", "ROZMOWY"};
            String[] odN = {Jezyk.t("gif.od_wszyscy"), Jezyk.t("gif.od_rozmowy")};
            wiersz(g, x, ry, Jezyk.t("gif.od"), Jezyk.t("gif.od_opis"), x + w - 18 - szerChipow(odN), a);
            chipy(g, x + w - 18, ry + srodek, a, odN,
                i -> od[i].equals(k.czatGifyOd), i -> k.czatGifyOd = od[i]);
        }
    }

    private void ustawieniaZdrowia(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        naglowekModulu(g, Modul.ZDROWIE, x, y, a);
        Konfig k = TalmelixClient.konfig;
        float ky = y + 76;
        float srodek = 14F;

        // 522 equals nine 58-pixel rows.
        karta(g, x, ky, w, 522, a);
        float ry = wierszPrzelacznika(g, x, ky, w, a, "zd.nad", k.zdNadGlowa,
            () -> k.zdNadGlowa = !k.zdNadGlowa);
        String[] style = {"SERCA", "PASEK", "LICZBA", "PROCENT"};
        String[] nazwyStylu = {Jezyk.t("zd.serca"), Jezyk.t("zd.pasek"), Jezyk.t("zd.liczba"), Jezyk.t("zd.procent")};
        wiersz(g, x, ry, Jezyk.t("zd.styl"), Jezyk.t("zd.styl_opis"), x + w - 18 - szerChipow(nazwyStylu), a);
        chipy(g, x + w - 18, ry + srodek, a, nazwyStylu,
            i -> style[i].equals(k.zdStyl), i -> k.zdStyl = style[i]);
        // krok 0.1 zaokraglany, zeby nie narastal blad float
        ry = wierszLicznika(g, x, ry, w, a, "zd.wysokosc",
            String.format(Locale.ROOT, "%+.1f", k.zdWysokosc),
            () -> k.zdWysokosc = Math.max(-1.0F, Math.round((k.zdWysokosc - 0.1F) * 10f) / 10f),
            () -> k.zdWysokosc = Math.min(1.0F, Math.round((k.zdWysokosc + 0.1F) * 10f) / 10f));
        // Scale is kept within 0.5..2.0 and shown as 50%..200%.
        ry = wierszLicznika(g, x, ry, w, a, "zd.skala", Math.round(k.zdSkala * 100) + "%",
            () -> k.zdSkala = Math.max(0.5F, Math.round((k.zdSkala - 0.1F) * 10f) / 10f),
            () -> k.zdSkala = Math.min(2.0F, Math.round((k.zdSkala + 0.1F) * 10f) / 10f));
        // Opacity never drops below 0.2, so the bars cannot become fully invisible from here.
        ry = wierszLicznika(g, x, ry, w, a, "zd.alfa", Math.round(k.zdAlfa * 100) + "%",
            () -> k.zdAlfa = Math.max(0.2F, Math.round((k.zdAlfa - 0.1F) * 10f) / 10f),
            () -> k.zdAlfa = Math.min(1.0F, Math.round((k.zdAlfa + 0.1F) * 10f) / 10f));
        String[] kiedy = {Jezyk.t("zd.walka"), Jezyk.t("zd.zawsze")};
        wiersz(g, x, ry, Jezyk.t("zd.kiedy"), Jezyk.t("zd.kiedy_opis"), x + w - 18 - szerChipow(kiedy), a);
        chipy(g, x + w - 18, ry + srodek, a, kiedy,
            i -> i == ("ZAWSZE".equals(k.zdKiedy) ? 1 : 0), i -> k.zdKiedy = i == 0 ? "WALKA" : "ZAWSZE");
        ry = separator(g, x, ry, w, a);
        String[] kogo = {Jezyk.t("zd.wrogowie"), Jezyk.t("kf.wszyscy")};
        wiersz(g, x, ry, Jezyk.t("zd.kogo"), Jezyk.t("zd.kogo_opis"), x + w - 18 - szerChipow(kogo), a);
        chipy(g, x + w - 18, ry + srodek, a, kogo,
            i -> i == ("WSZYSCY".equals(k.zdKogo) ? 1 : 0), i -> k.zdKogo = i == 0 ? "WROGOWIE" : "WSZYSCY");
        ry = separator(g, x, ry, w, a);
        ry = wierszPrzelacznika(g, x, ry, w, a, "zd.panel", k.zdPanel,
            () -> k.zdPanel = !k.zdPanel);
        // This is the last row, so the returned y is not used.
        wierszLicznika(g, x, ry, w, a, "zd.czas", k.zdPanelCzas + " s",
            () -> k.zdPanelCzas = Math.max(2, k.zdPanelCzas - 1),
            () -> k.zdPanelCzas = Math.min(10, k.zdPanelCzas + 1));
    }

    /*
     * A settings screen for a game client that draws each module's options as cards of rows and
     * records a clickable area for every control as it draws. Each settings method starts a card, then
     * passes the running y coordinate from one row helper to the next, so rows stack without fixed
     * offsets. The click actions change the shared Konfig held by TalmelixClient, and the next frame
     * draws those values. The public pokaz methods set the tab, module and sub-tab fields, so the next
     * draw opens the requested panel.
     */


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
                Rysuj.sprite(g, "maly", zx, ky, zw, 32, Rysuj.alfa(Rysuj.ZLOTO, a));
                tb(g, n, zx + 14, ky + 7, 1f, NA_ZLOCIE, a);
            } else {
                Rysuj.sprite(g, "maly", zx, ky, zw, 32, Rysuj.alfa(hover ? PRZYCISK_HOVER : PRZYCISK, a));
                Rysuj.sprite(g, "maly_obrys", zx, ky, zw, 32, Rysuj.alfa(PRZYCISK_RAMKA, a));
                t(g, n, zx + 14, ky + 7, TEKST, a);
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
        float gy = ry + WIERSZ + 16;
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
            Rysuj.sprite(g, "panel", kx, kyy, kw, kh, Rysuj.alfa(KARTA, a));
            // The clip is inset 6 px on the sides and top and stops 32 px above the tile bottom to
            // keep the name strip clear. The preview height kh - 38 equals those 6 + 32 px.
            g.enableScissor(Math.round(kx + 6), Math.round(kyy + 6), Math.round(kx + kw - 6),
                    Math.round(kyy + kh - 32));
            PodgladNieba.rysuj(g, s, kx + 6, kyy + 6, kw - 12, kh - 38, a);
            g.disableScissor();
            t(g, przytnij(s.nazwa(), kw - 24), kx + 12, kyy + kh - 26, wyb ? Rysuj.ZLOTO : TEKST, a);
            Rysuj.sprite(g, "panel_obrys", kx, kyy, kw, kh,
                    Rysuj.alfa(wyb ? -420296372 : hover ? 1442840575 : OBRYS, a));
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
            karta(g, x, ky, w, WIERSZ, a);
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

    /*
     * Settings screen drawn in immediate mode: each widget helper paints itself and appends a Klik
     * with its rectangle and action to kliki, so hit areas always match what was last drawn. The
     * module pages for the team HUD and music read and write the shared TalmelixClient.konfig directly.
     * Chip and counter clicks are routed through zmienHud, which applies the change, saves the config
     * and plays a click. The back link in a module header clears ustawienia to leave the module page.
     * Wardrobe fields hold the chosen category, preview rotation and a two-click purchase
     * confirmation.
     */


    private void zebatka(GuiGraphicsExtractor g, float x, float y, float a, Runnable akcja) {
        // Hover only brightens the background sprite; the icon colour stays fixed.
        boolean hover = najechane(x, y, 34, 28);
        Rysuj.sprite(g, "maly", x, y, 34, 28, Rysuj.alfa(hover ? PRZYCISK_HOVER : PRZYCISK, a));
        Rysuj.sprite(g, "maly_obrys", x, y, 34, 28, Rysuj.alfa(PRZYCISK_RAMKA, a));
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
        tb(g, m.nazwa(), x, y, 2f, TEKST, a);
        String wstecz = Jezyk.t("modul.wstecz");
        // The back link's hit box is the text width plus 8 by 22 pixels, starting 2 above the
        // text.
        boolean hw = najechane(x, y + 40, szer(wstecz) + 8, 22);
        t(g, wstecz, x, y + 42, hw ? TEKST : DRUGI, a);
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
        int kropka = poziom == 0 ? ZIELONY : poziom == 2 ? CZERWONY : 0xFF8B93A1;
        Rysuj.sprite(g, "kolo", x + 18, ry + 12, 12, 12, Rysuj.alfa(kropka, a));
        t(g, Jezyk.t("muz.stan"), x + 38, ry + 8, TEKST, a);
        // Status text is cut to the card width minus 36 so it cannot overflow.
        t(g, przytnij(Odtwarzacz.stan(), w - 36), x + 18, ry + 30,
                poziom == 2 ? CZERWONY : DRUGI, a);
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
        Rysuj.tekst(g, font, nazwa, x + 99, y + 6, 1f, Rysuj.alfa(TEKST, a));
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
                tb(g, n, ox + ow / 2 - szerB(n) / 2, y + 6, 1f, NA_ZLOCIE, a);
            } else {
                Rysuj.sprite(g, "maly", ox, y, ow, 30, Rysuj.alfa(hover ? PRZYCISK_HOVER : PRZYCISK, a));
                Rysuj.sprite(g, "maly_obrys", ox, y, ow, 30, Rysuj.alfa(PRZYCISK_RAMKA, a));
                t(g, n, ox + ow / 2 - szer(n) / 2, y + 6, TEKST, a);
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
        t(g, s, ax - pw + 22, ay + 3, stac ? 0xFFF2C94C : CZERWONY, a);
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
            -1,        // AUTO
            0x1B1B1F,
            0xF2F2F2,
            0xD9822B,
            0x8A8F99,
            0x6B4226,
            0xFF9EC8,
            0x9B7BFF,
    };
    private static final int WIERSZ = 58;

    /*
     * Draws the cosmetics tab of a tabbed client menu screen. The tab has a strip of categories, a
     * scrolling grid of item tiles with 3D previews of the player, a two-click purchase flow and
     * option panels for ear colour or leg side. Drawing and input are linked through the kliki list.
     * Every draw step that shows something clickable appends a Klik with its rectangle and action, so
     * a click can only reach what was actually drawn. Scroll offset, mouse position and the pending
     * purchase are fields read while drawing. The chosen category is static, so every instance of the
     * screen shares it.
     */



    private void kosmetyki(GuiGraphicsExtractor g, float x, float y, float w, float h, float a) {
        // The header returns the y where content starts. Everything below is laid out from ky,
        // with the character preview on the right and categories, grid and options in the left
        // column of width lw.
        float ky = naglowek(g, Zakladka.KOSMETYKI.nazwa(), przytnij(Jezyk.t("kosm.opis"), w), x, y, a);

        // Postać po prawej.
        float pw = Math.max(180f, Math.min(240f, w * 0.30f));
        // The preview width is 30% of w, clamped to 180–240. For w=1000: 300 is clamped to 240,
        // leaving lw = 1000 − 240 − 16 = 744 for the left column.
        float lw = w - pw - 16f;
        float dolOkna = y + h;
        postac(g, x + w - pw, ky, pw, dolOkna - ky, a);

        // Kategorie — wszystkie, także puste. Szerokość liczy się z tego co zostało po lewej.
        Szafa.Miejsce[] mm = Szafa.Miejsce.values();
        float gap = 6f;
        // Categories share lw evenly after subtracting the gaps between them. With 5 categories
        // and lw=744: (744 − 24) / 5 = 144 per button.
        float cw = (lw - gap * (mm.length - 1)) / mm.length;
        float ch = 46f;
        for (int i = 0; i < mm.length; i++) {
            Szafa.Miejsce m = mm[i];
            float cx = x + i * (cw + gap);
            boolean wybrana = m == kategoria;
            boolean hover = najechane(cx, ky, cw, ch);
            Rysuj.sprite(g, "maly", cx, ky, cw, ch, Rysuj.alfa(wybrana ? 0x1AFFFFFF : hover ? PRZYCISK_HOVER : PRZYCISK, a));
            Rysuj.sprite(g, "maly_obrys", cx, ky, cw, ch, Rysuj.alfa(wybrana ? 0x66F2C94C : PRZYCISK_RAMKA, a));
            Rysuj.ikona(g,
                    m.ikona,
                    cx + cw / 2f, ky + ch / 2f, 2f,
                    Rysuj.alfa(wybrana ? 0xFFF2C94C : hover ? 0xFFE8ECF1 : 0xFF8B93A1, a));
            // Kropka, gdy coś z tej kategorii jest założone.
            if (!Szafa.zalozone(m).isEmpty()) {
                Rysuj.sprite(g, "kolo", cx + cw - 11f, ky + 5f, 6f, 6f, Rysuj.alfa(0xFFF2C94C, a));
            }
            // The rectangle is stored per index so other code can locate a category button after
            // this draw.
            kategorieRect[i] = new float[] { cx, ky, cw, ch };
            kliki.add(new Klik(cx, ky, cw, ch, () -> {
                // Clicking the already selected category does nothing, so the manual rotation and
                // scroll position are kept.
                if (kategoria == m) return;
                kategoria = m;
                obrotRecznie = false;
                przewin = 0f;
                Dzwieki.klik();
            }));
        }

        float ly = ky + ch + 14f;
        tb(g, kategoria.nazwa(), x, ly, 1f, TEKST, a);
        // Przycisk odświeżenia katalogu.
        odswiezKatalog(g, x + lw, ly - 3f, a);
        // The 30 units skip past the category title and refresh button row before the item grid
        // starts.
        ly += 30f;

        List<Szafa.Rzecz> rzeczy = Szafa.w(kategoria);
        // With no items the tab shows a placeholder card and returns early. No grid, scrollbar or
        // option panel is drawn, and no item click areas are registered.
        if (rzeczy.isEmpty()) {
            karta(g, x, ly, lw, 92f, a);
            Rysuj.ikona(g, kategoria.ikona, x + 40f, ly + 46f, 2f, Rysuj.alfa(0x40FFFFFF, a));
            tb(g, Jezyk.t("kosm.wkrotce"), x + 76f, ly + 18f, 1f, DRUGI, a);
            akapit(g, Jezyk.t("kosm.wkrotce_opis"), x + 76f, ly + 42f, lw - 92f, DRUGI, a * 0.8f);
            return;
        }

        // Opcje na dole (uszy albo nogi) liczone przed siatką, bo skracają listę.
        List<String> zalozone = Szafa.zalozone(kategoria);
        boolean opcjeUszu = zalozone.stream().anyMatch(id -> Szafa.wariantUszu(id) != null);
        List<String> naNogach = zalozone.stream().filter(Szafa::zeStrona).toList();
        // The option panel height is fixed at 70 when any worn item has an ear variant. Otherwise
        // it is 18 plus 38 per worn sided item, so two such items take 94. Ears win when both
        // apply.
        float wysOpcji = opcjeUszu ? 70f : (naNogach.isEmpty() ? 0f : (18 + naNogach.size() * 38));
        // The grid ends above the option panel with an 8-unit gap, or at the window bottom when
        // there is no panel.
        float dolListy = dolOkna - (wysOpcji > 0 ? wysOpcji + 8f : 0f);

        // Siatka pogrupowana po podnazwie; pusta podnazwa = bez nagłówka.
        Map<String, List<Szafa.Rzecz>> sekcje = new LinkedHashMap<>();
        for (Szafa.Rzecz r : rzeczy) {
            // LinkedHashMap keeps sections in the order their first item appears in Szafa.w, so
            // headers follow catalogue order.
            sekcje.computeIfAbsent(r.podNazwa(), n -> new ArrayList<>()).add(r);
        }
        int kolumny = 3;
        float odstep = 8f;
        // Three square tiles fill lw with two gaps. For lw=744: (744 − 16) / 3 = 242.67 per side.
        float bok = (lw - (odstep * (kolumny - 1))) / kolumny;
        float naglowekPod = 26f;
        float wysokosc = 0f;
        for (var e : sekcje.entrySet()) {
            // Each section's height adds a header when the name is non-empty, plus a ceiling count
            // of rows times (bok + odstep). For example, 7 items give (7 + 2) / 3 = 3 rows.
            wysokosc += (e.getKey().isEmpty() ? 0f : naglowekPod)
                    + (((e.getValue().size() + kolumny - 1) / kolumny) * (bok + odstep));
        }
        // The loop adds a gap after every row, including the last one. Subtracting one gap gives
        // the real content height.
        wysokosc -= odstep;
        // The offset is clamped to [0, content height − visible height]. For content 900 and a
        // 600-high viewport, offsets range 0..300; if the content fits, the offset is forced to 0.
        przewin = Math.max(0f, Math.min(przewin, Math.max(0f, wysokosc - (dolListy - ly))));
        obszar(g, x - 4f, ly - 2f, x + lw + 4f, dolListy);

        // The drawing cursor starts above ly by the scroll amount, so scrolled-away rows get
        // negative offsets relative to the viewport.
        float yy = ly - przewin;
        for (var e : sekcje.entrySet()) {
            if (!e.getKey().isEmpty()) {
                tb(g, e.getKey().toUpperCase(Locale.ROOT), x + 2f, yy + 2f, 1f, DRUGI, a);
                yy += naglowekPod;
            }
            List<Szafa.Rzecz> sek = e.getValue();
            for (int i = 0; i < sek.size(); i++) {
                Szafa.Rzecz r = sek.get(i);
                float kx = x + (i % kolumny) * (bok + odstep);
                float kyy = yy + (i / kolumny) * (bok + odstep);
                // Tiles fully outside the viewport are skipped before any drawing or Klik
                // registration. Hidden tiles are therefore never clickable through the clipped
                // area.
                if (kyy + bok < ly || kyy > dolListy) continue;
                boolean na = zalozone.contains(r.id());
                boolean wolno = Szafa.dostepna(r);
                // Kosmetyk za pierniczki: na kafelku cena; zakup wymaga drugiego
                // kliknięcia w ciągu 4 s.
                int cena = Pierniczki.zablokowana(r.id()) ? Pierniczki.cena(r.id()) : 0;
                // A priced item is offered for purchase unless it is officer-only and the player
                // is not an officer. Those keep the padlock instead of a price.
                boolean doKupienia = cena > 0 && !(r.oficer() && !Pingi.oficer());
                boolean hover = najechane(kx, kyy, bok, bok);

                Rysuj.sprite(g, "panel", kx, kyy, bok, bok, Rysuj.alfa(hover ? 0xFF1F2430 : KARTA, a));
                kafelek3d(g, r, kx, kyy, bok, wolno ? a : a * 0.45f);
                Rysuj.sprite(g, "panel_obrys", kx, kyy, bok, bok,
                        Rysuj.alfa(na ? 0xDDF2C94C : (hover ? 0x33FFFFFF : OBRYS), a));
                // Stan na rogu kafelka: założony, cena albo kłódka.
                if (na) {
                    znacznik(g, kx + bok - 18f, kyy + 18f, hover, a);
                } else if (doKupienia) {
                    cenaKafelka(g, cena, kx + bok - 6f, kyy + 6f, a);
                } else if (!wolno) {
                    klodka(g, kx + bok - 26f, kyy + 10f, 1, 0xFF8B93A1, a);
                }
                if (hover) {
                    // Hovering shows the name for usable items. For locked items it shows the
                    // purchase text or the officer-only notice, drawn in the highlight colour.
                    String n = wolno ? r.nazwa() : (doKupienia ? zakupNapis(r, cena) : Jezyk.t("kosm.tylko_oficer"));
                    g.fill(Math.round(kx + 2f), Math.round(kyy + bok - 28f),
                            Math.round(kx + bok - 2f), Math.round(kyy + bok - 2f), Rysuj.alfa(0xD80D1016, a));
                    t(g, przytnij(n, bok - 14f), kx + 7f, kyy + bok - 24f,
                            wolno ? TEKST : 0xFFF2C94C, a);
                    // Drugi wiersz: autor, jeśli jest.
                    String autor = r.wpis() != null ? r.wpis().autor() : "";
                    if (wolno && !autor.isBlank()) {
                        g.fill(Math.round(kx + 2f), Math.round(kyy + bok - 50f),
                                Math.round(kx + bok - 2f), Math.round(kyy + bok - 28f), Rysuj.alfa(0xD80D1016, a));
                        t(g, przytnij(autor, bok - 14f), kx + 7f, kyy + bok - 46f, DRUGI, a);
                    }
                }
                if (wolno) {
                    // Usable tiles toggle the item on each click; locked, non-purchasable tiles
                    // register no click area at all.
                    kliki.add(new Klik(kx, kyy, bok, bok, () -> {
                        Szafa.przelacz(r);
                        Dzwieki.klik();
                    }));
                } else if (doKupienia) {
                    kliki.add(new Klik(kx, kyy, bok, bok, () -> {
                        Dzwieki.klik();
                        // With too little balance the click only plays the sound and neither arms
                        // nor completes a purchase.
                        if (Pierniczki.saldo() < cena) return;
                        // The purchase happens only when the same item is clicked again within
                        // 4000 ms of the arming click. Clearing kupujeId afterwards means a third
                        // click starts a new confirmation. Clicking another item re-arms for that
                        // item.
                        if (r.id().equals(kupujeId)
                                && System.currentTimeMillis() - kupujeOd < 4000) {
                            kupujeId = null;
                            Pierniczki.kup(r);
                        } else {
                            kupujeId = r.id();
                            kupujeOd = System.currentTimeMillis();
                        }
                    }));
                }
            }
            yy += (((sek.size() + kolumny - 1) / kolumny) * (bok + odstep));
        }
        koniecObszaru(g);
        // The scrollbar gets the same viewport and content height used for clamping, and its
        // callback writes the new offset straight back into przewin.
        pasek(g, kliki, paski, x + lw + 6f, ly, dolListy - ly, wysokosc, przewin, a, mx, my,
                v -> przewin = v);

        // Kolor uszu.
        if (opcjeUszu) {
            // The ear panel is pinned to the window bottom, inside the 70 units reserved by
            // wysOpcji.
            float oy = dolOkna - 70f;
            karta(g, x, oy, lw, 70f, a);
            tb(g, Jezyk.t("kosm.kolor_uszu"), x + 14f, oy + 8f, 1f, TEKST, a);
            t(g, przytnij(Jezyk.t("kosm.auto"), lw - 28f - szerB(Jezyk.t("kosm.kolor_uszu")) - 16f),
                    x + 30f + szerB(Jezyk.t("kosm.kolor_uszu")), oy + 8f, DRUGI, a * 0.8f);
            String obecny = TalmelixClient.konfig.uszyKolor;
            float px = x + 14f;
            for (int rgb : KOLORY_USZU) {
                // Each swatch's stored value is "AUTO" for the −1 entry, otherwise six uppercase
                // hex digits after "#". For example, 0xF2F2F2 becomes "#F2F2F2". Matching against
                // the config ignores case.
                String wartosc = rgb < 0 ? "AUTO" : String.format("#%06X", rgb);
                // Picking a swatch writes the config and saves it immediately, so the choice
                // persists without a separate confirm step.
                probka(g, px, oy + 32f, rgb, wartosc.equalsIgnoreCase(obecny), a, () -> {
                    TalmelixClient.konfig.uszyKolor = wartosc;
                    TalmelixClient.konfig.zapisz();
                    Dzwieki.klik();
                });
                px += 38f;
            }
        }

        // Wybór nogi dla każdej założonej rzeczy ze stroną.
        if (!opcjeUszu && !naNogach.isEmpty()) {
            // The leg panel starts wysOpcji above the bottom, giving an 18-unit margin plus one
            // 38-unit row per sided item.
            float oy = dolOkna - wysOpcji;
            karta(g, x, oy, lw, wysOpcji, a);
            String[] nogi = NogiWarstwa.NOGI;
            String[] nazwy = new String[nogi.length];
            for (int i = 0; i < nogi.length; i++) nazwy[i] = Jezyk.t("kosm.noga." + nogi[i]);
            for (int j = 0; j < naNogach.size(); j++) {
                String id = naNogach.get(j);
                // Row j sits 38 units below the previous one, matching the 38 per item added to
                // wysOpcji.
                float wy = oy + 12f + j * 38;
                Szafa.Rzecz rz = Szafa.rzecz(id);
                if (rz != null) miniatura(g, rz, x + 12f, wy - 2f, 34f, 34f, a);
                // The chips are right-aligned at the panel's inner edge. A chip is selected when
                // its leg equals the item's current leg, and clicking sets that leg for this item
                // id only.
                chipy(g, x + lw - 14f, wy, a, nazwy,
                        i -> nogi[i].equals(Szafa.noga(id)),
                        i -> Szafa.ustawNoge(id, nogi[i]));
            }
        }
    }


    /** Znacznik założonej rzeczy na rogu kafelka: ptaszek, a pod kursorem krzyżyk (zdejmij). */
    private void znacznik(GuiGraphicsExtractor g, float cx, float cy, boolean zdejmij, float a) {
        // The circle is 24×24 centred on (cx, cy); hovering swaps it for the cross to signal that
        // clicking removes the item.
        Rysuj.sprite(g, "kolo", cx - 12f, cy - 12f, 24f, 24f, Rysuj.alfa(zdejmij ? 0x38FFFFFF : 0xFFF2C94C, a));
        int k = Rysuj.alfa(zdejmij ? 0xFFE8ECF1 : 0xFF1A1405, a);
        int x = Math.round(cx), y = Math.round(cy);
        // Kreski rysowane z kwadratów 3×3.
        int[][] kreski = zdejmij
                ? new int[][] { {-4, -4}, {-2, -2}, {0, 0}, {2, 2}, {4, 4},
                                { 4, -4}, { 2, -2},           {-2, 2}, {-4, 4} }
                : new int[][] { {-6, 0}, {-4, 2}, {-2, 4}, {0, 2}, {2, 0}, {4, -2}, {6, -4} };
        // fill from offset −1 to +2 covers 3 pixels per axis, so each point becomes a 3×3 square
        // centred on it.
        for (int[] q : kreski) g.fill(x + q[0] - 1, y + q[1] - 1, x + q[0] + 2, y + q[1] + 2, k);
    }

    /** Płaska miniatura rzeczy: tekstura albo ikona. */
    private void miniatura(GuiGraphicsExtractor g, Szafa.Rzecz r, float x, float y, float w, float h, float a) {
        // Branches are checked in order: catalogue entry, cape id, leg model, head model, ear id,
        // then a category icon fallback.
        Rysuj.sprite(g, "maly", x, y, w, h, Rysuj.alfa(0xFF10131A, a));
        if (r.wpis() != null) {
            // Wpis z katalogu; peleryna to wycinek 120×192 z kanwy 256×192.
            Identifier t = Katalog.tekstura(r.wpis());
            boolean pel = r.wpis().peleryna();
            // For h=34: th = 26; a cape gets tw = round(26 × 120 / 192) = 16, keeping the 120:192
            // aspect, while other entries are drawn square.
            int th = Math.round(h - 8f), tw = pel ? Math.round(th * 120f / 192f) : th;
            g.blit(RenderPipelines.GUI_TEXTURED, t, Math.round(x + (w - tw) / 2f), Math.round(y + 4f),
                    0f, 0f, tw, th, pel ? 120 : 16, pel ? 192 : 16, pel ? 256 : 16, pel ? 192 : 16, Rysuj.alfa(0xFFFFFFFF, a));
        } else if (r.id().startsWith("peleryna_")) {
            // Wariant "_hd" ma kanwę cztery razy większą.
            int th = Math.round(h - 8f), tw = Math.round(th * 120f / 192f);
            // An "_hd" cape scales both the source region and the canvas by 4: a 480×768 region
            // from a 1024×768 canvas.
            int k = r.id().endsWith("_hd") ? 4 : 1;
            g.blit(RenderPipelines.GUI_TEXTURED, PelerynaWarstwa.tekstura(r.id()), Math.round(x + (w - tw) / 2f), Math.round(y + 4f),
                    0f, 0f, tw, th, 120 * k, 192 * k, 256 * k, 192 * k, Rysuj.alfa(0xFFFFFFFF, a));
        } else if (NogiWarstwa.MODELE.contains(r.id())) {
            // Wycinek z kanwy 1024×1024 wg NogiWarstwa.MINIATURA (x, y, w, h).
            int b = Math.round(Math.min(w, h) - 10f);
            int[] m = NogiWarstwa.MINIATURA.get(r.id());
            // MINIATURA gives the source u, v and region size on the 1024×1024 canvas. The region
            // is drawn into a centred b×b square, 10 units smaller than the shorter side.
            g.blit(RenderPipelines.GUI_TEXTURED, NogiWarstwa.tekstura(r.id()), Math.round(x + (w - b) / 2f), Math.round(y + (h - b) / 2f),
                    m[0], m[1], b, b, m[2], m[3], 1024, 1024, Rysuj.alfa(0xFFFFFFFF, a));
        } else if (GlowaWarstwa.MODELE.contains(r.id())) {
            // Head models use a 16×16 texture from a path built from the item id, stretched to a
            // square 14 units smaller than the shorter side.
            int b = Math.round(Math.min(w, h) - 14f);
            g.blit(RenderPipelines.GUI_TEXTURED, TalmelixClient.id("textures/kosmetyki/" + r.id() + ".png"),
                    Math.round(x + (w - b) / 2f), Math.round(y + (h - b) / 2f),
                    0f, 0f, b, b, 16, 16, 16, 16, Rysuj.alfa(0xFFFFFFFF, a));
        } else if (r.id().startsWith("uszy_")) {
            // Uszy: sama ikona.
            Rysuj.ikona(g, "uszy", x + w / 2f, y + h / 2f, 2f, Rysuj.alfa(0xFFFFFFFF, a));
        } else {
            Rysuj.ikona(g,
                    r.miejsce().ikona,
                    x + w / 2f, y + h / 2f, 2f, Rysuj.alfa(0xFFE8ECF1, a));
        }
    }

    /**
     * Przycisk ręcznego odświeżenia katalogu; przez 4 s po wyniku pokazuje,
     * czy się udało.
     */
    private void odswiezKatalog(GuiGraphicsExtractor g, float prawo, float y, float a) {
        // The label has four states: fetching, idle, success, or failure. Success or failure is
        // shown only for 4000 ms after the last result; after that the label returns to idle.
        boolean trwa = Katalog.pobiera();
        boolean swiezy = System.currentTimeMillis() - Katalog.kiedyWynik() < 4000;
        int wynik = Katalog.wynik();
        String n = Jezyk.t(trwa ? "kosm.odswiez_trwa"
                : !swiezy ? "kosm.odswiez"
                : wynik > 0 ? "kosm.odswiez_ok" : "kosm.odswiez_blad");
        // The width follows the translated label plus 22 units of padding. The button is
        // right-aligned by subtracting it from prawo.
        float w = szer(n) + 22f, h = 24f;
        float bx = prawo - w;
        boolean hover = !trwa && najechane(bx, y, w, h);
        Rysuj.sprite(g, "maly", bx, y, w, h, Rysuj.alfa(hover ? PRZYCISK_HOVER : PRZYCISK, a));
        Rysuj.sprite(g, "maly_obrys", bx, y, w, h, Rysuj.alfa((swiezy && !trwa && wynik > 0) ? 0x66F2C94C : PRZYCISK_RAMKA, a));
        t(g, n, bx + 11f, y + 3f,
                trwa ? DRUGI : (swiezy && wynik > 0) ? 0xFFF2C94C : swiezy ? 0xFFE06C6C : TEKST, a);
        // No click area exists while fetching, so a refresh cannot be started twice at once.
        if (!trwa) kliki.add(new Klik(bx, y, w, h, () -> {
            Katalog.odswiez();
            Dzwieki.klik();
        }));
    }

    /**
     * Podgląd 3D rzeczy na kafelku, rysowany rendererem postaci gracza;
     * bez gracza zwykła miniatura.
     */
    private void kafelek3d(GuiGraphicsExtractor g, Szafa.Rzecz r, float x, float y, float bok, float a) {
        // The preview needs a live player to build a render state, so without one a flat thumbnail
        // inset by 10 units is drawn instead.
        Minecraft mc = minecraft;
        if (mc.player == null) {
            miniatura(g, r, x + 10f, y + 10f, bok - 20f, bok - 20f, a); // bez gracza nie ma czego rysować
            return;
        }

        // Weapons are framed like hands, since they are previewed in the right hand.
        String czesc = "bron".equals(r.czesc()) ? "rece" : r.czesc();
        // Peleryna i rzeczy na plecach — widok od tyłu.
        boolean plecy = "peleryna".equals(czesc)
                || (r.miejsce() == Szafa.Miejsce.PLECY && "tulow".equals(czesc));
        float srodek;
        float zakres;
        switch (czesc) {
            case "glowa" -> { srodek = 1.60f; zakres = 0.85f; }
            case "rece" -> { srodek = 1.00f; zakres = 1.30f; }
            case "nogi" -> { srodek = 0.42f; zakres = 1.00f; }
            case "postac" -> {
                // Kadr z wysokości postaci z wpisu.
                float wys = PostacWarstwa.wysokosc(r.wpis());
                srodek = wys / 2f;
                // Framing follows the character height. For wys=1.8: centre 0.9 and zakres =
                // max(1.35, 2.016) = 2.016.
                zakres = Math.max(1.35f, wys * 1.12f);
            }
            // Pozostałe: tułów.
            default -> { srodek = 1.05f; zakres = 1.35f; }
        }

        // The state is created from the player's own renderer, so the preview uses the player's
        // current appearance; the fields below then override pose, items and lighting.
        EntityRenderState stan =
                mc.getEntityRenderDispatcher().getRenderer(mc.player).createRenderState(mc.player, 1f);
        if (stan instanceof AvatarRenderState av) {
            // The avatar id is replaced with one derived from the previewed item.
            av.id = Kosmetyki.idPodgladu(r.id());
        }
        if (stan instanceof ArmedEntityRenderState rece) {
            // Puste ręce; w prawej tylko podglądana broń.
            rece.leftHandItemState.clear();
            rece.rightHandItemState.clear();
            if (r.wpis() != null && r.wpis().bron()) {
                BronSkin.podglad(rece.rightHandItemState, r.wpis(), mc.player);
                rece.rightArmPose = HumanoidModel.ArmPose.ITEM;
            }
        }
        stan.lightCoords = 0xF000F0;
        stan.shadowPieces.clear();
        stan.outlineColor = 0;
        if (stan instanceof LivingEntityRenderState l) {
            // Obrót przodem albo plecami do kamery, skala zdjęta do 1.
            l.bodyRot = 180 + (plecy ? 200 : -28);
            l.yRot = 0f;
            l.xRot = 0f;
            // The bounding box is divided by the old scale before scale is forced to 1, so the box
            // matches unscaled size.
            l.boundingBoxWidth /= l.scale;
            l.boundingBoxHeight /= l.scale;
            l.scale = 1f;
        }

        // Granice kafelka przeliczone przez Rysuj.SKALA.
        int x0 = Math.round((x + 2f) * Rysuj.SKALA), y0 = Math.round((y + 2f) * Rysuj.SKALA);
        // The tile is inset by 2 units on each side, and the bounds are converted to pixels with
        // Rysuj.SKALA.
        int x1 = Math.round((x + bok - 2f) * Rysuj.SKALA), y1 = Math.round((y + bok - 2f) * Rysuj.SKALA);
        // The camera is tilted −12° for head items and −6° otherwise.
        Quaternionf kamera = new Quaternionf().rotateX((float) Math.toRadians("glowa".equals(czesc) ? -12 : -6));
        // The render scale is the tile's pixel height divided by zakres, so the framed range fills
        // the tile. For example, 130 pixels with zakres 1.30 gives 100 pixels per unit around the
        // centre height srodek. The rotateZ by π turns the model right side up.
        g.entity(stan, (y1 - y0) / zakres,
                new Vector3f(0f, srodek, 0f),
                new Quaternionf().rotateZ(3.14159265f).mul(kamera),
                kamera, x0, y0, x1, y1);
    }

    /*
     * Draws parts of a tabbed settings panel as a Minecraft screen, including a player preview that
     * can be turned, the ping settings tab and an update badge. Every control helper draws its
     * rectangle and, in the same call, adds a Klik holding that rectangle and an action to kliki, so
     * click hit-tests use exactly the geometry drawn. Actions change the shared TalmelixClient.konfig,
     * save it at once with zapisz and play a click sound. The preview keeps its angle and frame time
     * in fields between draws, and the update parts read Aktualizator's current state on every draw.
     */


    /**
     * Draws the card header (nick, role, gingerbread balance) and then the 3D player model, eased
     * toward its target angle and scaled to fit between y+60 and y+h-40.
     */
    private void postac(GuiGraphicsExtractor g, float x, float y, float w, float h, float a) {
        karta(g, x, y, w, h, a);
        podgladPostaci = new float[] { x, y, w, h };
        Minecraft mc = minecraft;
        boolean oficer = Pingi.oficer();

        Rysuj.sprite(g, "maly", x + 8, y + 8, w - 16, 44, Rysuj.alfa(0x0AFFFFFF, a));
        tb(g, przytnij(mc.getUser().getName(), w - 64), x + 16, y + 14, 1f,
           CzatWidok.kolorNicku(oficer), a);
        t(g, Jezyk.t(oficer ? "konto.oficer" : "konto.czlonek"), x + 16, y + 34, DRUGI, a);
        int saldo = Pierniczki.saldo();
        // A negative balance hides the counter completely.
        if (saldo >= 0) {
            String ss = String.valueOf(saldo);
            // The icon sits 28 from the right edge and the bold number is right-aligned 14 to its
            // left.
            float ix = x + w - 16 - 12;
            Rysuj.ikona(g, "pierniczek", ix, y + 30, 1.5f, Rysuj.alfa(0xFFFFFFFF, a));
            tb(g, ss, ix - 14 - szerB(ss), y + 33, 1f, 0xFFF2C94C, a);
        }

        float gora = y + 60, dol = y + h - 40;
        // Returns before obrotCzas is updated; the 0.1 s cap below keeps the first frame with a
        // player from jumping.
        if (mc.player == null) {
            akapit(g, Jezyk.t("kosm.w_grze"), x + 16, y + h / 2 - 10, w - 32, DRUGI, a);
            return;
        }
        long teraz = System.currentTimeMillis();
        // Elapsed seconds, capped so a pause does not snap the model; a 2 s gap counts as 0.1.
        float dt = Math.min(0.1f, (teraz - obrotCzas) / 1000f);
        obrotCzas = teraz;
        if (!obrotRecznie) {
            // 205 is -25 plus 180, so the back slot turns the model round to show its back.
            float cel = kategoria == Szafa.Miejsce.PLECY ? 205f : -25f;
            // Shortest signed turn in [-180, 180); +540 offsets Java's negative remainder. From
            // -25 to 205: (230 % 360 + 540) % 360 - 180 = -130, giving -155, which is 205 modulo
            // 360.
            float roznica = ((cel - obrot) % 360 + 540) % 360 - 180;
            // Exponential easing that doesn't depend on frame rate; at dt 0.1 about half of the
            // remaining angle (1 - e^-0.7 ≈ 0.50) is covered.
            obrot += roznica * (1f - (float) Math.exp(-dt * 7f));
        }
        String obroc = Jezyk.t("kosm.obroc");
        t(g, obroc, x + w / 2 - szer(obroc) / 2, y + h - 28, DRUGI, a * 0.7f);

        EntityRenderState stan = mc.getEntityRenderDispatcher()
            .getRenderer(mc.player).createRenderState(mc.player, 1f);
        // Full brightness, no world shadow and no outline, so the model looks the same anywhere.
        stan.lightCoords = 0xF000F0;
        stan.shadowPieces.clear();
        stan.outlineColor = 0;
        if (stan instanceof LivingEntityRenderState l) {
            // Body yaw follows obrot and the head angles are zeroed, so the head faces where the
            // body does.
            l.bodyRot = 180f + obrot;
            l.yRot = 0f;
            l.xRot = 0f;
            // The box is divided by the current scale before scale is set to 1; scaled players
            // then fit the frame like normal ones, and swapping the order would leave the box
            // unchanged.
            l.boundingBoxWidth /= l.scale;
            l.boundingBoxHeight /= l.scale;
            l.scale = 1f;
        }
        // Frame corners turned from GUI units to pixels with Rysuj.SKALA, as the entity draw call
        // takes them.
        int x0 = Math.round(x * Rysuj.SKALA), y0 = Math.round(gora * Rysuj.SKALA);
        int x1 = Math.round((x + w) * Rysuj.SKALA), y1 = Math.round(dol * Rysuj.SKALA);
        // środek hitboxa w skali 1
        float wys = 1.8f;
        // Vertical pivot: half the box height plus 1/16 block.
        float srodekY = stan.boundingBoxHeight / 2f + 0.0625f;
        if (stan instanceof AvatarRenderState av) {
            Katalog.Wpis cala = PostacWarstwa.postac(av);
            if (cala != null) {
                // A full-body cosmetic can make the model taller, but never less than 1.8 blocks,
                // and raises the pivot to its middle.
                wys = Math.max(1.8f, PostacWarstwa.wysokosc(cala));
                srodekY = Math.max(srodekY, wys / 2f);
            }
        }
        // dopasuj wysokość ramki
        float skala = Math.min((y1 - y0) * 0.80f / wys, (x1 - x0) * 0.85f);
        // Screen y of the feet in GUI units, the frame middle plus the pivot height; the shadow
        // ellipse is centred 7 above it.
        float stopy = ((y0 + y1) / 2f + srodekY * skala) / Rysuj.SKALA;
        float cien = Math.min(92f, skala * 0.8f / Rysuj.SKALA);
        Rysuj.sprite(g, "kolo", x + w / 2 - cien / 2, stopy - 7, cien, 14, Rysuj.alfa(0x55000000, a));
        // The same pitch is used as the camera orientation and after a 180° turn about Z, so
        // tilting the view tilts the model with it.
        Quaternionf kamera = new Quaternionf().rotateX((float) Math.toRadians(-pochylenie));
        g.entity(stan, skala, new Vector3f(0, srodekY, 0),
            new Quaternionf().rotateZ((float) Math.PI).mul(kamera), kamera, x0, y0, x1, y1);
    }

    /**
     * Ping settings card with a fixed 290 height; each row starts where separator returned, 58
     * below the one before.
     */
    private void pingi(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        float ky = naglowek(g, Zakladka.PINGI.nazwa(), Jezyk.t("pingi.opis"), x, y, a);
        Konfig k = TalmelixClient.konfig;
        karta(g, x, ky, w, 290, a);
        float ry = ky;
        float srodek = 14f;

        // DŹWIĘKI
        wiersz(g, x, ry, Jezyk.t("pingi.dzwieki"), Jezyk.t("pingi.dzwieki_opis"), a);
        przelacznik(g, x + w - 66, ry + srodek + 2, k.dzwieki, a, () -> {
            k.dzwieki = !k.dzwieki; k.zapisz(); Dzwieki.klik();
        });
        ry = separator(g, x, ry, w, a);

        // GŁOŚNOŚĆ
        wiersz(g, x, ry, Jezyk.t("pingi.glosnosc"), Jezyk.t("pingi.glosnosc_opis"), a);
        // Placed 172 from the right edge; the counter itself is 154 wide (34 + 86 + 34).
        licznik(g, x + w - 172f, ry + srodek, Math.round(k.glosnosc * 100) + "%", a,
            () -> zmienGlosnosc(-0.1f), () -> zmienGlosnosc(0.1f));
        ry = separator(g, x, ry, w, a);

        // KLIK NA BLOK
        wiersz(g, x, ry, Jezyk.t("pingi.tap"), Jezyk.t("pingi.tap_opis"), a);
        // Pairs of stored code and shown label; the code is what ends up in k.pingTap.
        String[][] opcje = {
            { "WROG",  PingType.WROG.nazwa() },
            { "BAIT",  PingType.BAIT.nazwa() },
            { "POMOC", PingType.POMOC.nazwa() },
            { "BRAK",  Jezyk.t("pingi.nic") },
        };
        // Starting at -4 cancels the gap after the last chip; two 56-wide chips give -4 + 60 + 60
        // = 116, the same result as szerChipow.
        float razem = -4;
        for (String[] o : opcje) razem += Math.max(56, szerB(o[1]) + 16) + 4;
        float ox = x + w - 18 - razem;
        for (String[] o : opcje) {
            float ow = Math.max(56, szerB(o[1]) + 16);
            // Codes match without regard to case; BRAK also counts as chosen whenever k.tap() is
            // null.
            boolean wybrana = o[0].equalsIgnoreCase(k.pingTap)
                || o[0].equals("BRAK") && k.tap() == null;
            boolean hover = najechane(ox, ry + srodek, ow, 30);
            if (wybrana) Rysuj.sprite(g, "maly", ox, ry + srodek, ow, 30, Rysuj.alfa(0xFFF2C94C, a));
            else {
                Rysuj.sprite(g, "maly", ox, ry + srodek, ow, 30,
                    Rysuj.alfa(hover ? PRZYCISK_HOVER : PRZYCISK, a));
                Rysuj.sprite(g, "maly_obrys", ox, ry + srodek, ow, 30, Rysuj.alfa(PRZYCISK_RAMKA, a));
            }
            String n = o[1];
            if (wybrana) tb(g, n, ox + ow / 2 - Rysuj.szerokosc(font,
                Component.literal(n).withStyle(ChatFormatting.BOLD), 1f) / 2, ry + srodek + 6, 1f, NA_ZLOCIE, a);
            else t(g, n, ox + ow / 2 - szer(n) / 2, ry + srodek + 6, TEKST, a);
            kliki.add(new Klik(ox, ry + srodek, ow, 30, () -> {
                k.pingTap = o[0]; k.zapisz(); Dzwieki.klik();
            }));
            ox += ow + 4;
        }
        ry = separator(g, x, ry, w, a);

        // UKRYWANIE Z BLISKA
        wiersz(g, x, ry, Jezyk.t("pingi.bliska"),
            Jezyk.t(k.ukrywajZBliska ? "pingi.bliska_wl" : "pingi.bliska_wyl"), a);
        // The distance counter appears only while hiding is on, and it sits further left so the
        // toggle still fits.
        if (k.ukrywajZBliska) licznik(g, x + w - 252f, ry + srodek,
            k.odlegloscUkrycia + "m", a, () -> zmienOdleglosc(-1), () -> zmienOdleglosc(1));
        przelacznik(g, x + w - 66, ry + srodek + 2, k.ukrywajZBliska, a, () -> {
            k.ukrywajZBliska = !k.ukrywajZBliska; k.zapisz(); Dzwieki.klik();
        });
        ry = separator(g, x, ry, w, a);

        // KLAWISZE — tylko podgląd
        wiersz(g, x, ry, Jezyk.t("pingi.klawisze"), Jezyk.t("pingi.klawisze_opis"), a);
        // Key chips are right-aligned; the second is placed 14 left of the first one's label edge.
        float prawo = klawisz(g, x + w - 18, ry + srodek,
            KeyMappingHelper.getBoundKeyOf(TalmelixClient.klawiszMenu).getDisplayName().getString(),
            Jezyk.t("pingi.klawisz_menu"), a);
        klawisz(g, prawo - 14, ry + srodek,
            KeyMappingHelper.getBoundKeyOf(TalmelixClient.klawiszPing).getDisplayName().getString(),
            Jezyk.t("pingi.klawisz_ping"), a);
    }

    /** Zwraca współrzędną Y kolejnego wiersza. */
    private float separator(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        // A one-pixel line on the bottom row of the 58-high row.
        g.fill(Math.round(x + 16), Math.round(y + WIERSZ - 1), Math.round(x + w - 16), Math.round(y + WIERSZ),
               Rysuj.alfa(SEPARATOR, a));
        return y + WIERSZ;
    }

    /** Nagłówek wiersza ustawienia: nazwa + jednozdaniowy opis. */
    private void wiersz(GuiGraphicsExtractor g, float x, float y, String tytul, String opis, float a) {
        t(g, tytul, x + 18, y + 8, TEKST, a);
        t(g, opis, x + 18, y + 30, DRUGI, a);
    }

    /** Wiersz ustawienia: tekst obcięty tak, by kończył się przed kontrolką po prawej. */
    private void wiersz(GuiGraphicsExtractor g, float x, float y, String tytul, String opis, float prawo, float a) {
        // Space for text runs from the text start to 14 before the control's left edge.
        float max = prawo - (x + 18) - 14;
        t(g, przytnij(tytul, max), x + 18, y + 8, TEKST, a);
        t(g, przytnij(opis, max), x + 18, y + 30, DRUGI, a);
    }

    /** Suma szerokości chipów wyboru (zgodna z ich rysowaniem). */
    private float szerChipow(String[] nazwy) {
        // Same width rule as the chip loop in pingi, so layout done with it matches what is drawn.
        float s = -4;
        for (String n : nazwy) s += Math.max(56f, szerB(n) + 16) + 4;
        return s;
    }

    private void zmienOdleglosc(int o) {
        Konfig k = TalmelixClient.konfig;
        // Kept within 2 to 30 metres whatever the step.
        k.odlegloscUkrycia = Math.max(2, Math.min(30, k.odlegloscUkrycia + o));
        k.zapisz(); Dzwieki.klik();
    }

    /** [ − ] wartość [ + ] */
    private void licznik(GuiGraphicsExtractor g, float x, float y, String wartosc, float a,
                         Runnable minus, Runnable plus) {
        przycisk(g, x, y, 34, "−", a, minus);
        // The value is centred at x + 77, halfway between the minus button's right edge (34) and
        // the plus button's left edge (120).
        tb(g, wartosc, x + 34 + 43 - Rysuj.szerokosc(font,
            Component.literal(wartosc).withStyle(ChatFormatting.BOLD), 1f) / 2, y + 6, 1f,
           TEKST, a);
        przycisk(g, x + 34 + 86, y, 34, "+", a, plus);
    }

    private void zmienGlosnosc(float o) {
        Konfig k = TalmelixClient.konfig;
        // Rounding to tenths stops float drift, e.g. 0.7 + 0.1 = 0.79999 becomes 0.8, and the
        // result stays within 0 to 1; a ping then plays at the new volume.
        k.glosnosc = Math.max(0f, Math.min(1f, Math.round((k.glosnosc + o) * 10f) / 10f));
        k.zapisz();
        Dzwieki.ping(PingType.WROG);
    }

    /** Przełącznik włącz/wyłącz. */
    private void przelacznik(GuiGraphicsExtractor g, float x, float y, boolean wl, float a, Runnable akcja) {
        float w = 48, h = 26;
        boolean hover = najechane(x, y, w, h);
        Rysuj.sprite(g, "maly", x, y, w, h,
                     Rysuj.alfa(wl ? ZIELONY : hover ? 0xFF474D5B : 0xFF3A3F4B, a));
        // The knob is drawn on the right when on and on the left when off.
        Rysuj.sprite(g, "kolo", wl ? x + w - 23 : x + 3, y + 3, 20, 20,
                     Rysuj.alfa(wl ? 0xFF0F2A1A : 0xFFE8ECF1, a));
        kliki.add(new Klik(x, y, w, h, akcja));
    }

    private void przycisk(GuiGraphicsExtractor g, float x, float y, float w, String tekst,
                          float a, Runnable akcja) {
        float h = 30;
        boolean hover = najechane(x, y, w, h);
        Rysuj.sprite(g, "maly", x, y, w, h, Rysuj.alfa(hover ? PRZYCISK_HOVER : PRZYCISK, a));
        Rysuj.sprite(g, "maly_obrys", x, y, w, h, Rysuj.alfa(PRZYCISK_RAMKA, a));
        tb(g, tekst, x + w / 2 - Rysuj.szerokosc(font,
            Component.literal(tekst).withStyle(ChatFormatting.BOLD), 1f) / 2, y + 6, 1f, TEKST, a);
        kliki.add(new Klik(x, y, w, h, akcja));
    }

    private void przyciskGlowny(GuiGraphicsExtractor g, float x, float y, float w, String tekst,
                                boolean aktywny, float a, Runnable akcja) {
        float h = 30;
        // An inactive button gets no hover colour and no Klik, so clicking it does nothing.
        boolean hover = aktywny && najechane(x, y, w, h);
        Rysuj.sprite(g, "maly", x, y, w, h,
                     Rysuj.alfa(!aktywny ? PRZYCISK : hover ? 0xFFFFD970 : 0xFFF2C94C, a));
        tb(g, tekst, x + w / 2 - Rysuj.szerokosc(font,
            Component.literal(tekst).withStyle(ChatFormatting.BOLD), 1f) / 2, y + 6, 1f,
           aktywny ? NA_ZLOCIE : DRUGI, a);
        if (aktywny) kliki.add(new Klik(x, y, w, h, akcja));
    }

    /** Klawisz z podpisem, wyrównany do prawej; zwraca lewą krawędź podpisu. */
    private float klawisz(GuiGraphicsExtractor g, float prawo, float y, String nazwa, String podpis, float a) {
        // Chip width is the label width plus 11 padding on each side; the return value lets the
        // next key chain to its left.
        float w = szer(nazwa) + 22;
        Rysuj.sprite(g, "maly", prawo - w, y, w, 30, Rysuj.alfa(0x1FFFFFFF, a));
        Rysuj.sprite(g, "maly_obrys", prawo - w, y, w, 30, Rysuj.alfa(0x33FFFFFF, a));
        t(g, nazwa, prawo - w + 11, y + 6, TEKST, a);
        float pw = szer(podpis);
        t(g, podpis, prawo - w - pw - 8, y + 6, DRUGI, a);
        return prawo - w - pw - 8;
    }

    public void pokazAktualizacje() {
        panelAkt = true;
    }

    /** Plakietka o aktualizacji; klik otwiera panel aktualizacji. */
    private void plakietkaAktualizacji(GuiGraphicsExtractor g, float x, float sy, float a) {
        Aktualizator.Stan st = Aktualizator.stan();
        Aktualizator.Manifest m = Aktualizator.najnowszy();
        // Shown only with a manifest and in one of these four states; other states draw nothing.
        if (m != null && (st == Aktualizator.Stan.DOSTEPNA || st == Aktualizator.Stan.POBIERAM
                || st == Aktualizator.Stan.GOTOWA || st == Aktualizator.Stan.ZAINSTALOWANO)) {
            // The translation key comes from the lower-cased state name, with the manifest version
            // as its argument.
            String n = Jezyk.t("akt.plakietka." + st.name().toLowerCase(Locale.ROOT), m.wersja());
            float px = x + 14, pw = 162, ph = 32;
            boolean hover = najechane(px, sy, pw, ph);
            Rysuj.sprite(g, "maly", px, sy, pw, ph, Rysuj.alfa(hover ? 0x40F2C94C : 0x26F2C94C, a));
            Rysuj.sprite(g, "maly_obrys", px, sy, pw, ph, Rysuj.alfa(0x80F2C94C, a));
            Rysuj.sprite(g, "kolo", px + 12, sy + 12, 8, 8, Rysuj.alfa(0xFFF2C94C, a));
            t(g, przytnij(n, pw - 40), px + 28, sy + 7, 0xFFF2C94C, a);
            kliki.add(new Klik(px, sy, pw, ph, () -> {
                panelAkt = true; Dzwieki.klik();
            }));
        }
    }

    /** Tekst stanu aktualizacji i jego jednoliterowy kod. */
    private String[] stanAktualizacji() {
        Aktualizator.Manifest m = Aktualizator.najnowszy();
        // Empty when there is no manifest, so the version argument is blank.
        String w = m == null ? "" : m.wersja();
        // A disabled setting wins unless the updater is still working.
        if ("WYLACZONE".equals(TalmelixClient.konfig.aktualizacje) && !Aktualizator.pracuje()) {
            return new String[] { Jezyk.t("akt.stan.wylaczone"), "d" };
        }
        // Every state maps to a text and a one-letter code; the NAJNOWSZA text adds the last error
        // in brackets when there is one.
        return switch (Aktualizator.stan()) {
            case BRAK -> new String[] { Jezyk.t("akt.stan.brak"), "d" };
            case SPRAWDZAM -> new String[] { Jezyk.t("akt.stan.sprawdzam"), "d" };
            case NAJNOWSZA -> new String[] { Jezyk.t("akt.stan.najnowsza", Aktualizator.wersja())
                + (Aktualizator.blad().isEmpty() ? "" : " (" + Aktualizator.blad() + ")"), "z" };
            case DOSTEPNA -> new String[] { Jezyk.t("akt.stan.dostepna", w), "g" };
            case POBIERAM -> new String[] { Jezyk.t("akt.stan.pobieram", w), "g" };
            case GOTOWA -> new String[] {
                Jezyk.t(Aktualizator.mozeInstalowac() ? "akt.stan.gotowa" : "akt.stan.gotowa_dev", w), "g" };
            case ZAINSTALOWANO -> new String[] { Jezyk.t("akt.stan.zainstalowano", w), "z" };
            case BLAD -> new String[] { Jezyk.t("akt.stan.blad", Aktualizator.blad()), "c" };
        };
    }

    /*
     * Draws three parts of a tabbed in-game menu screen: a modal update panel, a changelog tab built
     * from release entries plus any pending update manifest, and a locked account tab with a key
     * field. Every draw pass appends hit rectangles to kliki, so what can be clicked follows whatever
     * the last frame drew. Layout is in GUI units, and text is drawn at double scale, so wrap widths
     * are halved before font.split. The scroll offset przewin is shared by the changelog drawing, its
     * scrollbar callback and pokazChangelog.
     */


    /**
     * The changes section appears only when a manifest exists and the state is none of NAJNOWSZA,
     * BLAD or SPRAWDZAM. The panel height is summed before drawing from the same steps that y
     * advances by later, so both places must change together.
     */
    private void panelAktualizacji(GuiGraphicsExtractor g, float ekranW, float ekranH, float a) {
        Aktualizator.Manifest m = Aktualizator.najnowszy();
        Aktualizator.Stan st = Aktualizator.stan();
        boolean zmiany = m != null && st != Aktualizator.Stan.NAJNOWSZA
                && st != Aktualizator.Stan.BLAD && st != Aktualizator.Stan.SPRAWDZAM;
        float pw = Math.min(600, ekranW - 40);
        float maxTekst = pw - 48;
        List<FormattedCharSequence> linie = new ArrayList<>();
        if (zmiany) {
            for (String l : m.zmiany(Jezyk.kod()).split("\n")) {
                // linia draws at scale 2, so wrapping at half the width keeps lines inside
                // maxTekst; with pw 600, maxTekst is 552 and lines wrap at 276.
                linie.addAll(font.split(Component.literal(l), Math.round(maxTekst * 0.5F)));
            }
            // zmiany cięte do tego, co mieści się na ekranie
            int max = (int) Math.max(3, (ekranH - 320) / 20);
            // The limit is never below 3; for example, ekranH 720 allows (720 - 320) / 20 = 20
            // lines.
            if (linie.size() > max) linie = new ArrayList<>(linie.subList(0, max));
        }
        String[] stan = stanAktualizacji();
        List<FormattedCharSequence> linieStanu = font.split(Component.literal(stan[0]),
                Math.round((pw - 70) * 0.5F));
        // 62 for the title, 20 per status line plus 14, then optionally 30 for the heading, 20 per
        // change line and 10, then 64 for the mode row and 52 for the buttons.
        float ph = 62 + linieStanu.size() * 20 + 14 + (zmiany ? 30 + linie.size() * 20 + 10 : 0) + 64 + 52;
        float px = parzyste((ekranW - pw) / 2);
        float py = parzyste(Math.max(10, (ekranH - ph) / 2));

        g.fill(0, 0, Math.round(ekranW), Math.round(ekranH), Rysuj.alfa(0x88000000, a));
        // The oversized rectangle covers any screen size, so a click outside the panel closes it.
        kliki.add(new Klik(0, 0, 100000, 100000, () -> panelAkt = false));

        Rysuj.sprite(g, "panel", px - 2, py + 4, pw + 4, ph, Rysuj.alfa(0x66000000, a));
        Rysuj.sprite(g, "panel", px, py, pw, ph, Rysuj.alfa(0xFF1B1F29, a));
        Rysuj.sprite(g, "panel_obrys", px, py, pw, ph, Rysuj.alfa(0x33FFFFFF, a));
        kliki.add(new Klik(px, py, pw, ph, () -> {
        })); // klik w panel nie zamyka go

        float x = px + 24;
        float y = py + 22;
        tb(g, Jezyk.t("akt.tytul"), x, y, 1, TEKST, a);
        String v = "v" + Aktualizator.wersja();
        t(g, v, px + pw - 24 - szer(v), y, DRUGI, a);
        y += 40;

        // stan[1] is a one-letter colour code from stanAktualizacji; any code other than "z", "g"
        // or "c" gets the grey default.
        int kolor = switch (stan[1]) {
            case "z" -> ZIELONY;
            case "g" -> 0xFFF2C94C;
            case "c" -> CZERWONY;
            default -> 0xFF8B93A1;
        };
        Rysuj.sprite(g, "kolo", x + 2, y + 5, 10, 10, Rysuj.alfa(kolor, a));
        for (FormattedCharSequence l : linieStanu) {
            linia(g, l, x + 22, y, TEKST, a);
            y += 20;
        }
        y += 14;

        if (zmiany) {
            tb(g, Jezyk.t("akt.co_nowego", m.wersja()), x, y, 1, 0xFFF2C94C, a);
            y += 30;
            for (FormattedCharSequence l : linie) {
                linia(g, l, x, y, TEKST, a);
                y += 20;
            }
            y += 10;
        }

        g.fill(Math.round(px + 16), Math.round(y), Math.round(px + pw - 16), Math.round(y + 1),
                Rysuj.alfa(SEPARATOR, a));

        // tryb sprawdzania aktualizacji
        Konfig k = TalmelixClient.konfig;
        String[] tryby = Aktualizator.TRYBY;
        String[] nazwy = new String[tryby.length];
        for (int j = 0; j < tryby.length; j++) nazwy[j] = Jezyk.t("akt.tryb." + tryby[j].toLowerCase());
        float prawo = px + pw - 24;
        // The chips are right-aligned at prawo, and the highlighted chip is the mode equal to the
        // saved setting.
        chipy(g, prawo, y + 17, a, nazwy,
                indeks -> tryby[indeks].equals(k.aktualizacje),
                indeks -> {
                    // An immediate check runs only when the mode moves away from WYLACZONE;
                    // switching between two enabled modes does not trigger one.
                    boolean bylo = "WYLACZONE".equals(k.aktualizacje);
                    k.aktualizacje = tryby[indeks];
                    if (bylo && !"WYLACZONE".equals(k.aktualizacje)) {
                        // właśnie włączone – sprawdź od razu
                        Aktualizator.sprawdz(false);
                    }
                });
        // The row's label text is limited to the space left of the chips, so the two never
        // overlap.
        wiersz(g, px + 6, y + 3, Jezyk.t("akt.tryb"), Jezyk.t("akt.tryb.opis"), prawo - szerChipow(nazwy), a);
        y += 64;

        String zamknij = Jezyk.t("akt.zamknij");
        float zw = Math.max(110, szerB(zamknij) + 36);
        przycisk(g, px + pw - 24 - zw, y + 4, zw, zamknij, a, () -> {
            panelAkt = false;
            Dzwieki.klik();
        });
        // The install button appears only in state DOSTEPNA and is disabled while
        // Aktualizator.pracuje() is true. Otherwise a check button is shown; it skips the check
        // while work is running but still plays the click sound.
        if (st == Aktualizator.Stan.DOSTEPNA) {
            String inst = Jezyk.t("akt.zainstaluj");
            przyciskGlowny(g, x, y + 4, Math.max(160, szerB(inst) + 36), inst, !Aktualizator.pracuje(), a, () -> {
                Aktualizator.sprawdz(true);
                Dzwieki.klik();
            });
        } else {
            String spr = Jezyk.t("akt.sprawdz");
            przycisk(g, x, y + 4, Math.max(150, szerB(spr) + 36), spr, a, () -> {
                if (!Aktualizator.pracuje()) Aktualizator.sprawdz(false);
                Dzwieki.klik();
            });
        }
    }

    /**
     * Linia tekstu rysowana w podwójnej skali.
     */
    private void linia(GuiGraphicsExtractor g, FormattedCharSequence l, float x, float y, int kolor, float a) {
        // Push and pop keep the translate and scale from leaking into later drawing; each scaled
        // line is 20 units tall, which is why callers step y by 20.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(T2);
        g.text(font, l, 0, 0, Rysuj.alfa(kolor, a), false);
        g.pose().popMatrix();
    }

    private static int kolorRodzaju(String rodzaj) {
        // Any kind other than "nowe" or "poprawki" falls back to the third colour.
        return switch (rodzaj) {
            case "nowe" -> ZIELONY;
            case "poprawki" -> NIEBIESKI;
            default -> 0xFFB98CFF;
        };
    }

    private static boolean nowyChangelog() {
        String teraz = Aktualizator.wersja();
        // True only when the running version differs from the one last seen and the changelog has
        // an entry for it, so a version without an entry never shows the dot.
        return !teraz.equals(TalmelixClient.konfig.changelogWidziany)
                && Changelog.wpis(teraz) != null;
    }

    /**
     * Each card is laid out in advance: the kinds it shows, then for each kind its points, each
     * point already split into wrapped lines, plus its flags and total height h.
     */
    private record KartaZmian(Changelog.Wydanie w, List<String> rodzaje,
            List<List<List<FormattedCharSequence>>> punkty,
            boolean twoja, boolean nowa, boolean akcja, float h) {
    }

    /**
     * Zakładka z listą wydań i ich zmian.
     */
    private void changelog(GuiGraphicsExtractor g, float x, float y, float w, float h, float a) {
        // The changelog is refreshed before it is read. Marking it as seen saves the config only
        // once, because nowyChangelog is false from then on.
        Changelog.odswiez();
        String teraz = Aktualizator.wersja();
        // wejście w changelog = "przeczytane", kropka znika
        if (nowyChangelog()) {
            TalmelixClient.konfig.changelogWidziany = teraz;
            TalmelixClient.konfig.zapisz();
        }

        float ky = naglowek(g, Zakladka.CHANGELOG.nazwa(),
                przytnij(Jezyk.t("zmiany.opis", teraz), w), x, y, a);

        // czekająca aktualizacja bez wpisu w changelogu dostaje wpis z manifestu na górze
        List<Changelog.Wydanie> lista = new ArrayList<>(Changelog.wydania());
        Aktualizator.Manifest m = Aktualizator.najnowszy();
        Aktualizator.Stan st = Aktualizator.stan();
        // An update is waiting when the manifest is newer than the running version and the state
        // is DOSTEPNA, POBIERAM or GOTOWA.
        boolean czeka = m != null && Aktualizator.nowsza(m.wersja(), teraz)
                && (st == Aktualizator.Stan.DOSTEPNA || st == Aktualizator.Stan.POBIERAM
                || st == Aktualizator.Stan.GOTOWA);
        if (czeka && Changelog.wpis(m.wersja()) == null) {
            List<String> p = new ArrayList<>();
            for (String l : m.zmiany(Jezyk.kod()).split("\n"))
                if (!l.isBlank()) p.add(l.trim());
            // The synthetic entry has an empty date and text only for the current language. All
            // non-blank lines go under "nowe", and the entry is put first in the list.
            lista.add(0, new Changelog.Wydanie(m.wersja(), "",
                    Map.of(Jezyk.kod(), Map.of("nowe", p))));
        }

        float pad = 18;
        float tekstW = w - pad * 2 - 18;
        // rozbij punkty już na wiersze, żeby znać wysokość zanim narysuje się choćby jedna karta
        List<KartaZmian> karty = new ArrayList<>();
        float calosc = 0;
        for (Changelog.Wydanie wyd : lista) {
            boolean nowa = Aktualizator.nowsza(wyd.wersja(), teraz);
            // Neither version is newer than the other, so the entry matches the running version.
            boolean twoja = !nowa && !Aktualizator.nowsza(teraz, wyd.wersja());
            // Only the entry whose version equals the manifest version exactly gets the install or
            // status row.
            boolean akcja = czeka && nowa && !Aktualizator.nowsza(m.wersja(), wyd.wersja())
                    && !Aktualizator.nowsza(wyd.wersja(), m.wersja());
            List<String> rodzaje = new ArrayList<>();
            List<List<List<FormattedCharSequence>>> punkty = new ArrayList<>();
            // The card height mirrors kartaZmian: 48 for the header, 30 per kind, 20 per line plus
            // 4 per point, 8 per kind, 42 for the action row and 6 of padding. One kind with a
            // single two-line point gives 48 + 30 + 44 + 8 + 6 = 136.
            float kh = 48;
            for (String r : Changelog.RODZAJE) {
                List<String> pp = wyd.punkty(Jezyk.kod(), r);
                if (pp.isEmpty()) continue;
                rodzaje.add(r);
                List<List<FormattedCharSequence>> zaw = new ArrayList<>();
                kh += 30;
                for (String p : pp) {
                    List<FormattedCharSequence> l = font.split(Component.literal(p),
                            Math.round(tekstW * 0.5F));
                    zaw.add(l);
                    kh += l.size() * 20 + 4;
                }
                punkty.add(zaw);
                kh += 8;
            }
            if (akcja) kh += 42;
            kh = parzyste(kh + 6);
            karty.add(new KartaZmian(wyd, rodzaje, punkty, twoja, nowa, akcja, kh));
            calosc += kh + 10;
        }
        // Each card adds a 10-unit gap after itself; the trailing gap is removed, and an empty
        // list stays at 0.
        calosc = Math.max(0, calosc - 10);
        float dolOkna = y + h;

        if (!Changelog.zSieci() && st == Aktualizator.Stan.BLAD) {
            t(g, przytnij(Jezyk.t("zmiany.offline"), w), x, ky - 8, DRUGI, a);
            ky += 22;
        }
        if (karty.isEmpty()) {
            t(g, Jezyk.t("zmiany.pusto"), x, ky, DRUGI, a);
            return;
        }
        // With content 900 tall and a visible area of 500, the offset is clamped to 0..400, which
        // also corrects a value set by pokazChangelog.
        przewin = Math.max(0, Math.min(przewin, Math.max(0, calosc - (dolOkna - ky))));

        // wszystko, co wystaje poza okno, przycina obszar
        obszar(g, x - 4, ky - 4, x + w + 4, dolOkna);
        float cy = ky - parzyste(przewin);
        for (KartaZmian k : karty) {
            // The loop stops at the first card starting below the window. Cards wholly above the
            // window are skipped, but cy still advances past them.
            if (cy > dolOkna) break;
            if (cy + k.h() >= ky - 4) kartaZmian(g, k, x, cy, w, pad, a, st);
            cy += k.h() + 10;
        }
        koniecObszaru(g);

        // The scrollbar adds its own hit rectangles and writes the dragged value back into
        // przewin.
        pasek(g, kliki, paski, x + w + 8, ky, dolOkna - ky, calosc, przewin, a, mx, my, v -> przewin = v);
    }

    private void kartaZmian(GuiGraphicsExtractor g, KartaZmian k, float x, float y, float w, float pad,
            float a, Aktualizator.Stan st) {
        Rysuj.sprite(g, "panel", x, y, w, k.h(), Rysuj.alfa(KARTA, a));
        if (k.nowa()) Rysuj.sprite(g, "panel", x, y, w, k.h(), Rysuj.alfa(0x14F2C94C, a));
        Rysuj.sprite(g, "panel_obrys", x, y, w, k.h(),
                Rysuj.alfa(k.nowa() ? 0xB3F2C94C : (k.twoja() ? 0x66F2C94C : OBRYS), a));

        float hx = x + pad;
        float hy = y + 16;
        String v = "v" + k.w().wersja();
        tb(g, v, hx, hy, 1, k.nowa() || k.twoja() ? 0xFFF2C94C : TEKST, a);
        float px = hx + szerB(v) + 12;
        if (k.nowa()) {
            String n = Jezyk.t("zmiany.nowa").toUpperCase();
            float pw = szerB(n) + 16;
            Rysuj.sprite(g, "maly", px, hy - 4, pw, 24, Rysuj.alfa(0xFFF2C94C, a));
            tb(g, n, px + 8, hy, 1, NA_ZLOCIE, a);
        } else if (k.twoja()) {
            String n = Jezyk.t("zmiany.twoja");
            float pw = szer(n) + 16;
            Rysuj.sprite(g, "maly", px, hy - 4, pw, 24, Rysuj.alfa(0x26F2C94C, a));
            Rysuj.sprite(g, "maly_obrys", px, hy - 4, pw, 24, Rysuj.alfa(0x66F2C94C, a));
            t(g, n, px + 8, hy, 0xFFF2C94C, a);
        }
        if (!k.w().data().isEmpty()) {
            String d = data(k.w().data());
            t(g, d, x + w - pad - szer(d), hy, DRUGI, a);
        }

        // The vertical steps here must stay equal to those used for kh in changelog, or the cards
        // overlap or leave gaps.
        float yy = y + 48;
        for (int i = 0; i < k.rodzaje().size(); i++) {
            String r = k.rodzaje().get(i);
            int kolor = kolorRodzaju(r);
            String n = Jezyk.t("zmiany." + r).toUpperCase();
            float pw = szerB(n) + 16;
            // The badge keeps the kind colour's RGB and replaces its alpha with 0x2E for a
            // translucent background.
            Rysuj.sprite(g, "maly", hx, yy, pw, 22, Rysuj.alfa(0x2E000000 | (kolor & 0xFFFFFF), a));
            tb(g, n, hx + 8, yy + 2, 1, kolor, a);
            yy += 30;
            for (List<FormattedCharSequence> linie : k.punkty().get(i)) {
                Rysuj.sprite(g, "kolo", hx + 4, yy + 6, 6, 6, Rysuj.alfa(kolor, a));
                for (FormattedCharSequence l : linie) {
                    linia(g, l, hx + 18, yy, TEKST, a);
                    yy += 20;
                }
                yy += 4;
            }
            yy += 8;
        }

        if (k.akcja()) {
            if (st == Aktualizator.Stan.DOSTEPNA) {
                String inst = Jezyk.t("akt.zainstaluj");
                przyciskGlowny(g, hx, yy, Math.max(160, szerB(inst) + 36), inst, !Aktualizator.pracuje(), a,
                        () -> {
                            Aktualizator.sprawdz(true);
                            Dzwieki.klik();
                        });
            } else {
                // In every other waiting state, the status line from stanAktualizacji is shown
                // instead of a button.
                Rysuj.sprite(g, "kolo", hx + 2, yy + 10, 10, 10, Rysuj.alfa(0xFFF2C94C, a));
                t(g, przytnij(stanAktualizacji()[0], w - pad * 2 - 24), hx + 22, yy + 6,
                        0xFFF2C94C, a);
            }
        }
    }

    /**
     * Data ISO (rrrr-mm-dd) zamieniona na dd.mm.rrrr dla języków innych niż angielski.
     */
    private static String data(String iso) {
        String[] p = iso.split("-");
        // Input that does not split into exactly three parts is returned unchanged; otherwise
        // "a-b-c" becomes "c.b.a" for any language but "en".
        return p.length == 3 && !"en".equals(Jezyk.kod()) ? p[2] + "." + p[1] + "." + p[0] : iso;
    }

    /**
     * Przełącza na changelog przewinięty o podaną wartość.
     */
    public void pokazChangelog(float ile) {
        // The language list is closed so the changelog is not covered by it; the offset given is
        // clamped on the next draw.
        listaJezykow = false;
        przelacz(Zakladka.CHANGELOG);
        przewin = ile;
    }

    /**
     * Czy pokazać kropkę nowego changelogu.
     */
    public static boolean kropkaChangelogu() {
        return nowyChangelog();
    }

    /**
     * Wzór kłódki, 8 kolumn na 9 wierszy.
     */
    private static final String[] KLODKA = {
            "..####..",
            ".##..##.",
            ".#....#.",
            ".#....#.",
            "########",
            "###..###",
            "###..###",
            "########",
            "########",
    };

    /**
     * Rysuje kłódkę z wzoru {@link #KLODKA}; s to mnożnik rozmiaru piksela wzoru.
     */
    private static void klodka(GuiGraphicsExtractor g, float x, float y, int s, int kolor, float a) {
        // Each pattern cell is drawn as a square 2 * s pixels wide; with s = 3 the lock is 48 by
        // 54 pixels.
        int p = 2 * s;
        int c = Rysuj.alfa(kolor, a);
        int x0 = Math.round(x);
        int y0 = Math.round(y);
        for (int r = 0; r < KLODKA.length; r++) {
            for (int k = 0; k < 8; k++) {
                if (KLODKA[r].charAt(k) != '#') continue;
                g.fill(x0 + k * p, y0 + r * p, x0 + (k + 1) * p, y0 + (r + 1) * p, c);
            }
        }
    }

    /**
     * Zakładka konta, gdy dostęp jest zablokowany – powód i pole na klucz.
     */
    private void kontoZablokowane(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        float ky = naglowek(g, Zakladka.KONTO.nazwa(), Jezyk.t("blokada.opis"), x, y, a);
        Dostep.Stan stan = Dostep.stan();
        Przekaznik p = TalmelixClient.przekaznik;

        karta(g, x, ky, w, 110, a);
        Rysuj.sprite(g, "maly", x + 18, ky + 18, 74, 74, Rysuj.alfa(0x14F2C94C, a));
        klodka(g, x + 31, ky + 28, 3, 0xFFF2C94C, a);

        tb(g, Jezyk.t("blokada.tytul"), x + 110, ky + 20, 1, TEKST, a);
        // SPRAWDZAM shows the checking text only while the relay reports no error; otherwise it
        // shows the no-connection text. Every state other than ODRZUCONY and SPRAWDZAM falls back
        // to the missing-key text.
        String powod = switch (stan) {
            case ODRZUCONY -> Jezyk.t("blokada.odrzucony");
            case SPRAWDZAM -> p.blad().isEmpty()
                    ? Jezyk.t("blokada.sprawdzam")
                    : Jezyk.t("blokada.brak_polaczenia");
            default -> Jezyk.t("blokada.brak_klucza");
        };
        akapit(g, powod, x + 110, ky + 46, w - 128,
                stan == Dostep.Stan.ODRZUCONY
                        ? CZERWONY : DRUGI, a);
        ky += 122;

        karta(g, x, ky, w, 168, a);
        float ry = ky + 16;
        // Three numbered steps are drawn 34 apart, and each step's text is trimmed to the card
        // width.
        for (int i = 1; i <= 3; i++) {
            Rysuj.sprite(g, "maly", x + 18, ry, 26, 26, Rysuj.alfa(0x26F2C94C, a));
            tb(g, String.valueOf(i), x + 31 - szerB(String.valueOf(i)) / 2, ry + 4, 1, 0xFFF2C94C, a);
            t(g, przytnij(Jezyk.t("blokada.krok" + i), w - 72), x + 56, ry + 4, TEKST, a);
            ry += 34;
        }

        // pole i przycisk stoją obok siebie
        float pw = w - 36 - 150;
        Rysuj.sprite(g, "maly", x + 18, ry + 6, pw, 38,
                Rysuj.alfa(poleKlucza.isFocused() ? 0x1FFFFFFF : 0x12FFFFFF, a));
        Rysuj.sprite(g, "maly_obrys", x + 18, ry + 6, pw, 38,
                Rysuj.alfa(poleKlucza.isFocused() ? 0x80F2C94C : 0x33FFFFFF, a));
        // The hint is set on every frame, so a language change shows up at once.
        poleKlucza.setHint(Component.literal(Jezyk.t("blokada.podpowiedz"))
                .withStyle(ChatFormatting.DARK_GRAY));
        // The EditBox is placed in unscaled screen coordinates, so GUI positions are multiplied by
        // Rysuj.SKALA.
        poleKlucza.setX(Math.round((x + 30) * Rysuj.SKALA));
        poleKlucza.setY(Math.round((ry + 20) * Rysuj.SKALA));
        poleKlucza.setWidth(Math.round((pw - 24) * Rysuj.SKALA));
        // Clicking the field frame gives focus to both the screen and the box, so typing reaches
        // the field.
        kliki.add(new Klik(x + 18, ry + 6, pw, 38, () -> {
            setFocused(poleKlucza);
            poleKlucza.setFocused(true);
        }));
        // The connect button is enabled only while the field holds non-blank text.
        przyciskGlowny(g, x + w - 18 - 140, ry + 6, 140, Jezyk.t("blokada.polacz"),
                !poleKlucza.getValue().isBlank(), a, this::zapiszKlucz);
    }

    /**
     * Zapisuje wpisany klucz (także podany z prefiksem komendy "talmelix klucz") i łączy ponownie.
     */
    private void zapiszKlucz() {
        // An optional leading slash and "talmelix klucz" prefix are stripped, so "/talmelix klucz
        // abc" and "abc" both store "abc". Input that ends up empty changes nothing.
        String k = poleKlucza.getValue().trim().replaceFirst("^/?talmelix\\s+klucz\\s+", "").trim();
        if (k.isEmpty()) return;
        TalmelixClient.konfig.klucz = k;
        TalmelixClient.konfig.zapisz();
        // The key is saved to the config before reconnecting; afterwards the field is cleared and
        // loses focus.
        TalmelixClient.przekaznik.polaczPonownie();
        poleKlucza.setValue("");
        poleKlucza.setFocused(false);
        Dzwieki.klik();
    }

    /*
     * A tabbed Minecraft client screen for the team, map, stats, modules, cosmetics, pings, account,
     * announcements and changelog views. Drawing methods lay out cards in menu units and append Klik
     * hit rectangles and Pasek scrollbars to shared lists. The mouse handlers divide window pixels by
     * Rysuj.SKALA and test those lists. One scroll offset, przewin, is shared by the tabs: the wheel
     * changes it freely and drawing clamps it. Drag state for scrollbars, the colour palette,
     * character rotation and map panning is set on click, used while dragging and cleared on release.
     * Keys go through a fixed priority chain before the menu key closes the screen.
     */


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
            kolor = ZIELONY;
        } else {
            status = p.blad().isEmpty() ? Jezyk.t("konto.lacze") : Jezyk.t("konto.rozlaczono", p.blad());
            kolor = CZERWONY;
        }
        Rysuj.sprite(g, "kolo", x + 18, ky + 22, 10, 10, Rysuj.alfa(kolor, a));
        t(g, przytnij(status, w - 60), x + 38, ky + 16, TEKST, a);
        g.fill(Math.round(x + 16), Math.round(ky + 46), Math.round(x + w - 16), Math.round(ky + 47), Rysuj.alfa(SEPARATOR, a));

        boolean oficer = Pingi.oficer();
        // Without a relay key the role is shown as a dash, and oficer only affects the colour.
        String rola = k.maPrzekaznik() ? Jezyk.t(oficer ? "konto.oficer" : "konto.czlonek") : "—";
        float kol = x + 150;
        t(g, Jezyk.t("konto.rola"), x + 18, ky + 60, DRUGI, a);
        // The role chip is sized to the bold text width plus 10 padding on each side.
        float rw = Rysuj.szerokosc(font, Component.literal(rola).withStyle(ChatFormatting.BOLD), 1) + 20;
        Rysuj.sprite(g, "maly", kol, ky + 55, rw, 28, Rysuj.alfa(oficer ? 0x33F2C94C : 0x1FFFFFFF, a));
        tb(g, rola, kol + 10, ky + 60, 1, oficer ? 0xFFF2C94C : TEKST, a);

        t(g, Jezyk.t("konto.klucz"), x + 18, ky + 96, DRUGI, a);
        // Only the first 8 characters of a saved key are shown; shorter keys are shown whole.
        t(g, k.klucz.isBlank() ? Jezyk.t("konto.klucz_brak")
                : Jezyk.t("konto.klucz_zapisany", k.klucz.substring(0, Math.min(8, k.klucz.length()))), kol, ky + 96, TEKST, a);
        t(g, Jezyk.t("konto.przekaznik"), x + 18, ky + 126, DRUGI, a);
        t(g, przytnij(k.przekaznik.replace("wss://", ""), x + w - 18 - kol), kol, ky + 126, TEKST, a);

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
            ay = by + 46 + akapit(g, Jezyk.t("konto.nowy_klucz"), x, by + 46, w, DRUGI, a);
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
        t(g, przytnij(info, w - 36), x + 18, y + 62, PodgladUstawien.info.isEmpty() ? DRUGI : 0xFFF2C94C, a);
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
            t(g, widoczne, x + 18, ry + 6, DRUGI, a);
            float ox = x + 18 + szer(widoczne) + 12;
            for (int s : CZASY) {
                // Each duration in CZASY gets a 52-wide chip on a 56 step; the selected one is
                // filled yellow with dark bold text, and clicking stores it for the next send.
                boolean wybrany = s == czasOgloszenia;
                boolean hover = najechane(ox, ry, 52, 30);
                String n = s + "s";
                if (wybrany) {
                    Rysuj.sprite(g, "maly", ox, ry, 52, 30, Rysuj.alfa(0xFFF2C94C, a));
                    tb(g, n, ox + 26 - Rysuj.szerokosc(font, Component.literal(n).withStyle(ChatFormatting.BOLD), 1) / 2, ry + 6, 1, NA_ZLOCIE, a);
                } else {
                    Rysuj.sprite(g, "maly", ox, ry, 52, 30, Rysuj.alfa(hover ? PRZYCISK_HOVER : PRZYCISK, a));
                    Rysuj.sprite(g, "maly_obrys", ox, ry, 52, 30, Rysuj.alfa(PRZYCISK_RAMKA, a));
                    t(g, n, ox + 26 - szer(n) / 2, ry + 6, TEKST, a);
                }
                kliki.add(new Klik(ox, ry, 52, 30, () -> {
                    czasOgloszenia = s;
                    Dzwieki.klik();
                }));
                ox += 56;
            }
            t(g, pole.getValue().length() + "/200", ox + 8, ry + 6, DRUGI, a);
            // Sending is enabled only while the field holds non-blank text.
            przyciskGlowny(g, x + w - 14 - 110, ry, 110, Jezyk.t("ogl.wyslij"), !pole.getValue().isBlank(), a, this::wyslijOgloszenie);
            ky += 118;

            // The result of the last send takes one extra line when present.
            if (!info.isEmpty()) {
                t(g, info, x + 2, ky, DRUGI, a);
                ky += 22;
            }
            ky += 6;
        }

        tb(g, Jezyk.t("ogl.ostatnie"), x, ky, 1, DRUGI, a);
        ky += 24;
        List<Ogloszenia.Ogloszenie> lista = Ogloszenia.wszystkie();
        float lh = y + h - ky;
        if (lista.isEmpty()) {
            t(g, Jezyk.t("ogl.brak"), x, ky + 4, DRUGI, a);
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
            t(g, kiedy, x + w - 14 - szer(kiedy), ry + 6, DRUGI, a);
            t(g, przytnij(o.tekst(), w - 28), x + 14, ry + 28, TEKST, a);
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
