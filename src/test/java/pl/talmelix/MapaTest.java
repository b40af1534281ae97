/* Chunk scanner and tiles, full map screen, map previews, shared terrain and plan; pen strokes while drawing; grid addresses. */
package pl.talmelix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.level.material.MapColor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pl.talmelix.mapa.Kafelki;
import pl.talmelix.mapa.MapaEkran;
import pl.talmelix.mapa.Plan;
import pl.talmelix.mapa.Siatka;
import pl.talmelix.mapa.Wspolna;
import pl.talmelix.ping.Ping;
import pl.talmelix.ping.PingType;
import pl.talmelix.ping.Rysuj;

class MapaTest {
    private static final String WYMIAR = "minecraft:overworld";
    private static PrzekaznikTestowy relay;
    private String zapas;

    @BeforeAll
    static void start() throws InterruptedException {
        relay = PrzekaznikTestowy.uruchom();
        relay.oficer = true;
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
        Gra.linia("tick");
        Pomoc.przywroc(zapas);
        TalmelixClient.przekaznik.polaczPonownie();
    }

    private static MapaEkran mapa() {
        Gra.linia("key key.talmelix.mapa tap");
        Gra.linia("tick");
        return assertInstanceOf(MapaEkran.class, Pomoc.ekran());
    }

    /**
     * The scanner colours loaded chunks (grass by slope, water by depth on a checkerboard),
     * the tiles are saved per server and dimension on leaving and load back on the next join.
     */
    @Test
    void skaner() {
        Gra.odblokuj();
        Gra.linie("join skaner.example.net", "tick"); // pierwszy tick w świecie zmienia kontekst kafelków
        // Ground at (0,0) and its northern neighbour is 67; at (-36,60) and (-35,60) it is 58 under 4 blocks of water.
        assertTrue(Gra.czekaj(() -> Kafelki.bajt(0, 0) != 0 && Kafelki.bajt(-35, 60) != 0));
        assertEquals(MapColor.GRASS.getPackedId(MapColor.Brightness.NORMAL) & 0xFF, Kafelki.bajt(0, 0));
        assertEquals(MapColor.WATER.getPackedId(MapColor.Brightness.HIGH) & 0xFF, Kafelki.bajt(-36, 60));
        assertEquals(MapColor.WATER.getPackedId(MapColor.Brightness.NORMAL) & 0xFF, Kafelki.bajt(-35, 60));
        Gra.linia("leave");
        Gra.linia("tick");
        assertTrue(Files.isRegularFile(Path.of(System.getProperty("talmelix.run"), "config", "talmelix", "mapa",
                "skaner.example.net", "minecraft_overworld", "0_0.bin")));
        assertEquals(0, Kafelki.bajt(0, 0));
        Gra.linia("join skaner.example.net");
        Gra.linia("tick");
        assertEquals(MapColor.GRASS.getPackedId(MapColor.Brightness.NORMAL) & 0xFF, Kafelki.bajt(0, 0));
        assertEquals(MapColor.WATER.getPackedId(MapColor.Brightness.HIGH) & 0xFF, Kafelki.bajt(-36, 60));
    }

    /**
     * The map key opens the full map with server and dimension and the grid address under
     * the cursor; a short right-click offers pings and places one on that block; the officer's
     * point tool adds a point whose Copy button puts "x y z" on the clipboard.
     */
    @Test
    void mapaEkran() {
        Gra.odblokuj();
        TalmelixClient.konfig.oficerTest = true;
        Gra.linia("join mapa.example.net");
        MapaEkran m = mapa();
        assertTrue(Pomoc.gdzie(Jezyk.t("mapa.tytul")) != null);
        m.testUstaw(500, -10, 3);
        Gra.linia("click 398 270");
        assertTrue(Pomoc.gdzie("AZ50-1-2   X 500   Z -10") != null);
        Gra.linia("click 398 270 right");
        Pomoc.klik(PingType.WROG.nazwa());
        List<Ping> pingi = TalmelixClient.PINGI.wszystkie();
        assertEquals(1, pingi.size());
        assertEquals(PingType.WROG, pingi.get(0).typ);
        assertEquals(500.5, pingi.get(0).x);
        assertEquals(-9.5, pingi.get(0).z);

        m.testNarzedzie("PUNKT");
        Gra.linia("click 398 270");
        m.init(m.width, m.height); // zmiana rozmiaru okna przy otwartym polu
        Gra.linia("press enter");
        List<Plan.Punkt> punkty = Plan.punkty(WYMIAR);
        assertEquals(1, punkty.size());
        Plan.Punkt p = punkty.get(0);
        assertEquals(500, p.x());
        assertEquals(-10, p.z());
        Pomoc.klik(p.nazwa(), true);
        Pomoc.klik(Jezyk.t("mapa.kopiuj"));
        assertEquals("500 " + p.y() + " -10", Minecraft.getInstance().keyboardHandler.getClipboard());
    }

    /**
     * Holding Caps Lock slides the map in over the HUD with the player's grid address and
     * letting go hides it; the menu's Map tab previews the map with grid labels, zooms with "+",
     * and opens the full map one step closer.
     */
    @Test
    void podglady() throws InterruptedException {
        Gra.odblokuj();
        Gra.linia("join podglad.example.net");
        String adres = " " + Siatka.opis(0.5, 0.5) + "\n";
        assertFalse(Gra.linia("hud").contains(adres));
        Thread.sleep(20);
        Gra.linia("key key.talmelix.mapa_podglad hold");
        assertTrue(Gra.linia("hud").contains(adres));
        Gra.linia("key key.talmelix.mapa_podglad release");
        Thread.sleep(150);
        assertFalse(Gra.linia("hud").contains(adres));

        TalmelixClient.konfig.mapaSiatka = 1;
        Pomoc.menu();
        Pomoc.klik(Jezyk.t("menu.zakladka.MAPA"));
        assertTrue(Pomoc.gdzie(Siatka.kolumna(0)) != null);
        Pomoc.klik("+");
        Pomoc.klik(Jezyk.t("mapa.otworz"));
        MapaEkran m = assertInstanceOf(MapaEkran.class, Pomoc.ekran());
        assertEquals(MapaEkran.ZOOM[4], m.testEkran(1.5, 0)[0] - m.testEkran(0.5, 0)[0], 1e-4);
        Gra.linia("esc");
        Pomoc.klik("\u2212");
        Gra.linia("esc");
    }

    /**
     * Over the relay, scanned terrain is offered and a tile the index says is newer is
     * fetched and written; plan edits go out and apply when echoed; team-mates' positions show in
     * the map's panel and our own position goes out.
     */
    @Test
    void wspolnaPrzezPrzekaznik() {
        Gra.linia("/talmelix klucz k");
        Gra.linia("/talmelix przekaznik " + relay.adres());
        assertTrue(Gra.czekaj(() -> TalmelixClient.przekaznik.potwierdzony() && Dostep.odblokowany()));
        String s = "wspolna.example.net";
        Gra.linia("join " + s);
        Minecraft.getInstance().player.setPos(20.5, 68, 20.5);
        assertTrue(Gra.czekaj(() -> Kafelki.bajt(0, 0) != 0));
        Wspolna.testTeraz();
        assertTrue(Gra.czekaj(() -> !relay.typu("teren_wyslij").isEmpty() && !relay.typu("teren_indeks").isEmpty()
                && !relay.typu("miejsce").isEmpty() && !relay.typu("plan_pobierz").isEmpty()));
        JsonObject w = relay.typu("teren_wyslij").get(0);
        assertEquals(s, w.get("serwer").getAsString());
        JsonArray c = w.getAsJsonArray("c").get(0).getAsJsonArray();
        assertEquals(256, Base64.getDecoder().decode(c.get(3).getAsString()).length);
        assertEquals(20.5, relay.typu("miejsce").get(0).get("x").getAsDouble());

        relay.wyslij(mapa(s, "{\"t\":\"teren_indeks\",\"kafle\":[[3,3,5]]}"));
        assertTrue(Gra.czekaj(() -> !relay.typu("teren_pobierz").isEmpty()));
        assertEquals(3, relay.typu("teren_pobierz").get(0).get("tx").getAsInt());
        byte[] dane = new byte[256];
        java.util.Arrays.fill(dane, (byte) 45);
        relay.wyslij(mapa(s, "{\"t\":\"teren\",\"tx\":3,\"tz\":3,\"c\":[[48,48,5,\""
                + Base64.getEncoder().encodeToString(dane) + "\"]]}"));
        assertTrue(Gra.czekaj(() -> Kafelki.bajt(770, 780) == 45));

        MapaEkran m = mapa();
        m.testNarzedzie("PUNKT");
        Gra.linia("click 398 270");
        m.init(m.width, m.height); // zmiana rozmiaru okna przy otwartym polu
        Gra.linia("press enter");
        assertTrue(Gra.czekaj(() -> !relay.typu("punkt").isEmpty()));
        assertTrue(Plan.punkty(WYMIAR).isEmpty());
        relay.wyslij(relay.typu("punkt").get(0));
        assertTrue(Gra.czekaj(() -> Plan.punkty(WYMIAR).size() == 1));

        relay.wyslij(mapa(s, "{\"t\":\"miejsce\",\"nick\":\"Alex\",\"x\":120.5,\"z\":20.5}"));
        assertTrue(Pomoc.gdzie("Alex") != null);
        assertTrue(Pomoc.gdzie("100 m") != null);
    }

    private static JsonObject mapa(String serwer, String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        o.addProperty("serwer", serwer);
        o.addProperty("wymiar", WYMIAR);
        return o;
    }

    /**
     * A pen stroke is drawn on the same blocks while it is being drawn (after each drag
     * step) and after it is saved.
     */
    @Test
    void kreska() {
        Gra.odblokuj();
        TalmelixClient.konfig.oficerTest = true;
        Gra.linia("join kreska.example.net");
        Set<String> wToku = new HashSet<>();
        MapaEkran m = new MapaEkran(null) {
            @Override
            public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
                boolean r = super.mouseDragged(e, dx, dy);
                wToku.addAll(linie(this));
                return r;
            }
        };
        Minecraft.getInstance().gui.setScreen(m);
        m.testUstaw(0, 0, 3);
        m.testNarzedzie("PIORO");
        float[] a = m.testEkran(10.7, 20.7), b = m.testEkran(30.7, 20.2);
        Gra.linia("drag " + a[0] * Rysuj.SKALA + " " + a[1] * Rysuj.SKALA + " " + b[0] * Rysuj.SKALA + " " + b[1] * Rysuj.SKALA);
        assertArrayEquals(new int[] {10, 20, 30, 20}, Plan.rysunki(WYMIAR).get(0).p());
        assertEquals(linie(m), wToku);
    }

    /** Each fill in the first pen colour by the row and turn of the pose it was drawn under. */
    private static Set<String> linie(MapaEkran m) {
        Set<String> l = new HashSet<>();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(960, 540) {
            @Override
            public void fill(int x0, int y0, int x1, int y1, int kolor) {
                if (kolor == MapaEkran.KOLORY[0]) l.add(pose().m21() + "," + pose().m00());
            }
        };
        m.extractRenderState(g, -1, -1, 0f);
        return l;
    }

    /**
     * Rule: grid addresses — Excel-style column letters past Z and below A, rows
     * without a zero, negative coordinates floored into the right square, field and cell numbered
     * like a keypad (7 top left, 1 bottom left).
     */
    @Test
    void siatka() {
        assertEquals("AY51-7-7", Siatka.opis(0, 0));
        assertEquals("AZ50-1-2", Siatka.opis(500, -10));
        assertEquals("AX51-9-9", Siatka.opis(-0.5, 0));
        assertEquals("AY51-1-1", Siatka.opis(0, 431.9));
        assertEquals("AY51-5-5", Siatka.opis(144 + 48, 144 + 48));
        assertEquals("AY52-7-7", Siatka.opis(0, 432));
        assertEquals("A", Siatka.kolumna(-50));
        assertEquals("Z", Siatka.kolumna(-25));
        assertEquals("AA", Siatka.kolumna(-24));
        assertEquals("-A", Siatka.kolumna(-51));
        assertEquals("1", Siatka.wiersz(-50));
        assertEquals("-1", Siatka.wiersz(-51));
    }
}
