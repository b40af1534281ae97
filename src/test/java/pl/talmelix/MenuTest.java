/* Menu, Konto tab, changelog and update panel, social card, HUD layout editor, crosshair, title screen. */
package pl.talmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import pl.talmelix.aktualizacje.Aktualizator;
import pl.talmelix.celownik.Celownik;
import pl.talmelix.celownik.EdytorCelownika;
import pl.talmelix.druzyna.Oficerowie;
import pl.talmelix.hud.EdytorHud;
import pl.talmelix.hud.HudUklad;
import pl.talmelix.menu.EkranTytulowy;
import pl.talmelix.menu.MenuTemerii;
import pl.talmelix.ping.Obecni;
import pl.talmelix.ping.Rysuj;

class MenuTest {
    private static PrzekaznikTestowy relay;
    private String zapas;

    @BeforeAll
    static void start() throws InterruptedException {
        relay = PrzekaznikTestowy.uruchom();
    }

    @AfterAll
    static void stop() throws InterruptedException {
        relay.zamknij();
    }

    @BeforeEach
    void przed() {
        zapas = Pomoc.zapas();
    }

    @AfterEach
    void po() {
        Gra.wyczysc();
        new MenuTemerii().pokaz("DRUZYNA");
        Oficerowie.testMoge = false;
        Pomoc.przywroc(zapas);
        Jezyk.ustaw(TalmelixClient.konfig.jezyk);
        Rysuj.odswiezSkale();
        TalmelixClient.przekaznik.polaczPonownie();
    }

    private static void polacz() {
        Gra.linia("/talmelix klucz k");
        Gra.linia("/talmelix przekaznik " + relay.adres());
        assertTrue(Gra.czekaj(() -> TalmelixClient.przekaznik.potwierdzony() && Dostep.odblokowany()));
    }

    private static boolean jest(String tekst) {
        return Pomoc.gdzie(tekst) != null;
    }

    /**
     * Right Shift opens and closes the menu, a tab click switches, the next opening keeps
     * that tab; the language list switches and saves the language.
     */
    @Test
    void menu() {
        Gra.odblokuj();
        assertInstanceOf(MenuTemerii.class, Pomoc.menu());
        assertTrue(jest(Jezyk.t("druzyna.opis")));
        Pomoc.klik(Jezyk.t("menu.zakladka.KONTO"));
        assertTrue(jest(Jezyk.t("konto.opis")));
        Gra.linia("press right.shift");
        assertNull(Pomoc.ekran());
        Pomoc.menu();
        assertTrue(jest(Jezyk.t("konto.opis")));
        Pomoc.klik("PL");
        Pomoc.klik("English");
        assertEquals("en", Jezyk.kod());
        assertEquals("en", TalmelixClient.konfig.jezyk);
        assertTrue(jest("Account"));
    }

    /**
     * Locked, the menu keeps only Konto; "/talmelix klucz abc" pasted into the
     * key field is stored as "abc" and reconnects; the relay's greeting then shows status and role;
     * Reconnect opens a new link; a GUI size chip rescales the menu.
     */
    @Test
    void konto() throws Exception {
        Gra.linia("/talmelix przekaznik " + relay.adres());
        Pomoc.menu();
        assertTrue(jest(Jezyk.t("blokada.tytul")));
        Pomoc.klik(Jezyk.t("menu.zakladka.MAPA"));
        assertFalse(jest(Jezyk.t("mapa.opis")));
        Pomoc.klik(Jezyk.t("blokada.podpowiedz"));
        Minecraft.getInstance().keyboardHandler.setClipboard("/talmelix klucz abc");
        Pomoc.ekran().keyPressed(new KeyEvent(GLFW.GLFW_KEY_V, 0, GLFW.GLFW_MOD_CONTROL));
        Pomoc.klik(Jezyk.t("blokada.polacz"));
        assertEquals("abc", TalmelixClient.konfig.klucz);
        assertTrue(Files.readString(Path.of(System.getProperty("talmelix.run"), "config", "talmelix.json"))
                .contains("\"klucz\": \"abc\""));
        assertTrue(Gra.czekaj(() -> relay.klucze.contains("abc") && Dostep.odblokowany()));
        assertTrue(jest(Jezyk.t("konto.polaczono_jako", "Steve")));
        assertTrue(jest(Jezyk.t("konto.czlonek")));
        int ile = relay.klucze.size();
        Pomoc.klik(Jezyk.t("konto.polacz"));
        assertTrue(Gra.czekaj(() -> relay.klucze.size() > ile && TalmelixClient.przekaznik.potwierdzony()));
        float skala = Rysuj.SKALA;
        Pomoc.klik("3");
        assertEquals(3, TalmelixClient.konfig.guiSkala);
        assertEquals(skala * 1.5f, Rysuj.SKALA, 1e-6);
    }

    /**
     * The logo opens the update panel; modes are chips; in notify mode Check finds the new
     * version, Install downloads it, and the next opening shows the panel by itself; the changelog
     * tab lists the releases with the new one marked.
     */
    @Test
    void aktualizacjeIChangelog() throws Exception {
        Gra.odblokuj();
        if (Files.isDirectory(Aktualizator.folder())) try (Stream<Path> s = Files.list(Aktualizator.folder())) {
            for (Path p : s.filter(p -> p.getFileName().toString().endsWith(".jar")).toList()) Files.delete(p);
        }
        Pomoc.menu();
        Pomoc.klik("TALMELIX");
        assertTrue(jest(Jezyk.t("akt.tytul")));
        Pomoc.klik(Jezyk.t("akt.tryb.powiadamiaj"));
        assertEquals("POWIADAMIAJ", TalmelixClient.konfig.aktualizacje);
        Pomoc.klik(Jezyk.t("akt.sprawdz"));
        assertTrue(Gra.czekaj(() -> Aktualizator.stan() == Aktualizator.Stan.DOSTEPNA));
        String wersja = Aktualizator.najnowszy().wersja();
        assertTrue(jest(Jezyk.t("akt.stan.dostepna", wersja)));
        Pomoc.klik(Jezyk.t("akt.zainstaluj"));
        assertTrue(Gra.czekaj(() -> Aktualizator.stan() == Aktualizator.Stan.GOTOWA));
        assertTrue(Files.isRegularFile(Aktualizator.folder().resolve("talmelix-" + wersja + ".jar")));
        Gra.linia("press right.shift");
        Gra.linia("key key.talmelix.menu tap");
        Gra.linia("tick");
        assertTrue(jest(Jezyk.t("akt.tytul")));
        Pomoc.klik(Jezyk.t("akt.zamknij"));
        Pomoc.klik(Jezyk.t("menu.zakladka.CHANGELOG"));
        assertTrue(jest("v" + wersja));
        assertTrue(jest(Jezyk.t("zmiany.nowa").toUpperCase()));
        assertTrue(jest("v" + Aktualizator.wersja()));
        assertEquals(Aktualizator.wersja(), TalmelixClient.konfig.changelogWidziany);
    }

    /**
     * The social card lists who the relay says is online; a click opens a private chat
     * whose message, invite, settings and (twice) officer buttons all reach the relay.
     */
    @Test
    void kartaSocjalna() {
        polacz();
        Gra.linia("join spolecznosc.example.net");
        Oficerowie.testMoge = true;
        JsonObject o = new JsonObject(), g = new JsonObject();
        JsonArray gracze = new JsonArray();
        g.addProperty("nick", "Alex");
        g.addProperty("serwer", "spolecznosc.example.net");
        gracze.add(g);
        o.addProperty("t", "obecni");
        o.add("gracze", gracze);
        relay.wyslij(o);
        assertTrue(Gra.czekaj(() -> !Obecni.wszyscy().isEmpty()));
        Pomoc.menu();
        Pomoc.klik(Jezyk.t("menu.zakladka.KONTO"));
        Pomoc.klik("# Talmelix"); // kanał karty jest wspólny dla menu: od czatu ogólnego
        Pomoc.klik("Alex");
        Pomoc.klik(Jezyk.t("czat.podpowiedz_do", "Alex"));
        Gra.linia("type hej");
        Gra.linia("press enter");
        Pomoc.klik(Jezyk.t("zapr.przycisk"));
        Pomoc.klik(Jezyk.t("ust.wyslij_przycisk"));
        int[] z = Pomoc.gdzie(Jezyk.t("zapr.przycisk"));
        Gra.linia("click " + (z[0] - 14) + " " + (z[1] + 4));
        Pomoc.klik(Jezyk.t("oficer.potwierdz_nadaj"));
        assertTrue(Gra.czekaj(() -> relay.typu("czat").size() >= 2 && !relay.typu("oficer").isEmpty()
                && !relay.typu("ustawienia").isEmpty()));
        List<JsonObject> czat = relay.typu("czat");
        assertEquals("hej", czat.get(0).get("tekst").getAsString());
        assertEquals("Alex", czat.get(0).get("do").getAsString());
        assertTrue(czat.get(1).get("tekst").getAsString().endsWith("spolecznosc.example.net"));
        assertEquals("Alex", relay.typu("ustawienia").get(0).get("do").getAsString());
        JsonObject of = relay.typu("oficer").get(0);
        assertEquals("Alex", of.get("nick").getAsString());
        assertTrue(of.get("oficer").getAsBoolean());
        Pomoc.klik("# Talmelix");
        o.add("gracze", new JsonArray());
        relay.wyslij(o);
        assertTrue(Gra.czekaj(() -> Obecni.wszyscy().isEmpty()));
    }

    /**
     * The HUD editor (drawn over the HUD) moves an element by dragging, scales it with the
     * wheel, resets it with a right click and resets all; the team HUD is drawn where the layout
     * was saved.
     */
    @Test
    void edytorHud() throws Exception {
        Gra.odblokuj();
        Gra.linia("join hud.example.net");
        TalmelixClient.konfig.hudJa = true;
        int[] przed = napisHud("Steve");
        Pomoc.menu();
        Pomoc.klik(Jezyk.t("menu.zakladka.MODULY"));
        Pomoc.klik(Jezyk.t("edytor.otworz"));
        assertInstanceOf(EdytorHud.class, Pomoc.ekran());
        String ciagnij = "drag " + (przed[0] + 4) + " " + (przed[1] + 2) + " 404 202";
        Gra.linie(ciagnij, "scroll 1");
        assertEquals(1.1f, HudUklad.skala(HudUklad.Element.DRUZYNA), 1e-6);
        Gra.linia("click 404 202 right");
        assertFalse(TalmelixClient.konfig.hudUklad.containsKey("DRUZYNA") || TalmelixClient.konfig.hudSkala.containsKey("DRUZYNA"));
        Gra.linia(ciagnij);
        assertTrue(Files.readString(Path.of(System.getProperty("talmelix.run"), "config", "talmelix.json"))
                .contains("DRUZYNA"));
        Gra.linia("esc");
        assertInstanceOf(MenuTemerii.class, Pomoc.ekran());
        Gra.linia("esc");
        int[] po = napisHud("Steve");
        assertTrue(Math.abs(po[0] - 400) <= 8 && Math.abs(po[1] - 200) <= 8, po[0] + "," + po[1]);
        Pomoc.menu();
        Pomoc.klik(Jezyk.t("edytor.otworz"));
        Pomoc.klik(Jezyk.t("edytor.reset_wszystko"));
        assertTrue(TalmelixClient.konfig.hudUklad.isEmpty() && TalmelixClient.konfig.hudSkala.isEmpty());
    }

    /**
     * Rule: a moved element is anchored by the third of the screen its centre lies in —
     * right third by its right edge, middle by its centre, bottom by its bottom edge — and that
     * point keeps its fraction of the screen on a larger screen.
     */
    @Test
    void kotwiceHud() {
        Gra.odblokuj();
        Gra.linia("join hud.example.net");
        TalmelixClient.konfig.hudJa = true;
        EdytorHud e = new EdytorHud(null);
        Minecraft.getInstance().gui.setScreen(e);
        HudUklad.Element d = HudUklad.Element.DRUZYNA;
        Gra.linia("hud");
        float[] r = HudUklad.prostokat(d);
        float w = e.width / Rysuj.SKALA, h = e.height / Rysuj.SKALA, x = w - r[2] - 100, y = h - r[3] - 60;
        e.testPrzesun(d, x, y);
        float[] p = HudUklad.pozycja(d, r[2], r[3], 0, 0, w * 1.5f, h * 1.5f);
        assertEquals((x + r[2]) * 1.5f, p[0] + r[2], 2);
        assertEquals((y + r[3]) * 1.5f, p[1] + r[3], 2);
        Gra.linia("hud");
        x = (w - r[2]) / 2 + 30;
        e.testPrzesun(d, x, 100);
        p = HudUklad.pozycja(d, r[2], r[3], 0, 0, w * 1.5f, h * 1.5f);
        assertEquals((x + r[2] / 2) * 1.5f, p[0] + r[2] / 2, 2);
        assertEquals(150, p[1], 2);
    }

    private static int[] napisHud(String tekst) {
        for (String l : Gra.linia("hud").split("\n")) {
            String[] c = l.split(" ", 3);
            if (c.length == 3 && c[0].equals("[hud]") && c[2].equals(tekst))
                return new int[] {Integer.parseInt(c[1].split(",")[0]), Integer.parseInt(c[1].split(",")[1])};
        }
        throw new AssertionError("HUD nie narysował: " + tekst);
    }

    /**
     * With CELOWNIK on the mod's crosshair replaces the game's (its distance readout
     * shows); the settings page copies and pastes the code; the 15×15 editor paints with 4-way
     * symmetry and saves WLASNY; the palette's hex field sets the colour.
     */
    @Test
    void celownik() {
        Gra.odblokuj();
        Gra.linia("join celownik.example.net");
        Konfig k = TalmelixClient.konfig;
        k.celOdleglosc = true;
        Minecraft.getInstance().player.setXRot(90f);
        Gra.linia("tick");
        String odleglosc = "(?s).*\\[hud\\] \\d+,\\d+ \\d+\\.\\d m\n.*";
        assertFalse(Gra.linia("hud").matches(odleglosc));
        pl.talmelix.moduly.Modul.CELOWNIK.przelacz();
        assertTrue(Gra.linia("hud").matches(odleglosc));

        Pomoc.ustawienia(pl.talmelix.moduly.Modul.CELOWNIK);
        MenuTemerii menu = (MenuTemerii) Pomoc.ekran();
        Pomoc.klik(Jezyk.t("cel.kopiuj"));
        String kod = Minecraft.getInstance().keyboardHandler.getClipboard();
        assertEquals(Celownik.kod(k), kod);
        k.celKsztalt = "OKRAG";
        k.celKolor = 0x123456;
        Pomoc.klik(Jezyk.t("cel.wklej"));
        assertEquals(kod, Celownik.kod(k));

        Pomoc.klik(Jezyk.t("cel.rysuj"));
        assertInstanceOf(EdytorCelownika.class, Pomoc.ekran());
        Pomoc.klik(Jezyk.t("cel.wyczysc"));
        int[] e = Pomoc.gdzie(Jezyk.t("cel.edytor"));
        Gra.linia("click " + (e[0] + 27) + " " + (e[1] + 67));
        Pomoc.klik(Jezyk.t("cel.gotowe"));
        assertEquals("WLASNY", k.celKsztalt);
        boolean[][] m = Celownik.wlasna(k.celWlasny);
        assertTrue(m[3][2] && m[3][12] && m[11][2] && m[11][12]);
        assertEquals(4, k.celWlasny.chars().filter(c -> c == '1').count());
        assertTrue(menu == Pomoc.ekran());

        menu.testPaleta(0xFFFFFF);
        int[] h = Pomoc.gdzie("HEX");
        Gra.linia("click " + (h[0] + 10) + " " + (h[1] + 20));
        for (int i = 0; i < 7; i++) Gra.linia("press backspace");
        Gra.linia("type 00ff00");
        Gra.linia("press enter");
        assertEquals(0x00FF00, k.celKolor);
        assertFalse(k.celOdwrocony || k.celTecza);
    }

    /**
     * The crosshair code read back with wczytajKod gives the same look (custom grid and
     * every flag included); a code that is damaged or out of range changes nothing.
     */
    @Test
    void kodCelownika() {
        Konfig k = new Konfig();
        k.celKsztalt = "WLASNY";
        boolean[][] s = new boolean[15][15];
        s[0][0] = s[7][7] = s[14][14] = s[3][11] = true;
        k.celWlasny = Celownik.zapisz(s);
        k.celDlugosc = 12;
        k.celGrubosc = 5;
        k.celPrzerwa = 0;
        k.celSkala = 8;
        k.celObrys = 2;
        k.celKrycie = 10;
        k.celKolor = 0xA1B2C3;
        k.celNaGraczu = 0xFF0000;
        k.celSwoi = -1;
        k.celTecza = k.celPoswiata = k.celOdleglosc = true;
        k.celTrzeciaOsoba = false;
        k.celZasieg = "DALEKO";
        k.celWskaznik = "BRAK";
        k.celCelowanie = "UKRYJ";
        String kod = Celownik.kod(k);
        Konfig n = new Konfig();
        assertTrue(Celownik.wczytajKod(n, kod));
        assertEquals(kod, Celownik.kod(n));
        assertEquals(Celownik.wyglad(k), Celownik.wyglad(n));
        assertEquals(k.celWlasny, n.celWlasny);
        assertTrue(java.util.Arrays.deepEquals(Celownik.maska(k), Celownik.maska(n)));
        assertEquals(k.celNaGraczu, n.celNaGraczu);
        assertEquals(-1, n.celSwoi);
        assertEquals("UKRYJ", n.celCelowanie);
        for (String zly : new String[] {kod.replace("CEL1:", "CEL2:"), kod + ",", kod.replace(",12,5,", ",13,5,"),
                kod.replace("WLASNY", "ROMB"), kod.substring(0, kod.length() - 1), null}) {
            Konfig d = new Konfig();
            String przed = Celownik.kod(d);
            assertFalse(Celownik.wczytajKod(d, zly), zly);
            assertEquals(przed, Celownik.kod(d));
        }
    }

    /**
     * The game's title screen is swapped for the mod's (MenuGlowneMixin); it switches themes from its
     * corner tiles; each theme colours the title; the winter theme (December, or chosen) draws its
     * title without an exception.
     */
    @Test
    void ekranTytulowy() throws InterruptedException {
        Konfig k = TalmelixClient.konfig;
        assertTrue(k.wlasneMenuGlowne);
        k.menuMotyw = "TALMELIX";
        Minecraft.getInstance().gui.setScreen(new TitleScreen());
        assertTrue(Pomoc.ekran() instanceof EkranTytulowy);
        assertEquals(0xE8ECF1, kolorTytulu());
        assertTrue(jest(Jezyk.t("tytul.strona")));
        Thread.sleep(120);
        Gra.linia("click 915 20");
        Thread.sleep(120);
        Gra.linia("click 915 20");
        assertEquals("HALLOWEEN", k.menuMotyw);
        assertEquals(0xFF8C1A, kolorTytulu());
        for (String m : new String[] {"SWIETA", "AUTO"}) {
            k.menuMotyw = m;
            String e = Gra.linia("screen");
            assertFalse(e.contains("[blad]"), e);
            assertTrue(e.contains(" TALMELIX\n"));
        }
        java.time.LocalDate d = java.time.LocalDate.now();
        int mies = d.getMonthValue(), dz = d.getDayOfMonth();
        assertEquals(mies == 10 && dz >= 20 || mies == 11 && dz <= 3 ? 0xFF8C1A
                : mies == 12 || mies == 1 && dz <= 6 ? 0xBFD2EC : 0xE8ECF1, kolorTytulu());
        k.menuMotyw = "SWIETA";
        assertEquals(0xBFD2EC, kolorTytulu());
    }

    private static int kolorTytulu() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(960, 540);
        Pomoc.ekran().extractRenderStateWithTooltipAndSubtitles(g, -1, -1, 1f);
        return g.zabierzNapisy().stream().filter(n -> n.tekst().equals("TALMELIX")).findFirst().orElseThrow().kolor()
                & 0xFFFFFF;
    }
}
