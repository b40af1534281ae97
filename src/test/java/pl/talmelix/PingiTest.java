/* Pings; rules for anti-spam, ping merge, per-player limit and expiry. */
package pl.talmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pl.talmelix.mapa.MapaEkran;
import pl.talmelix.ping.AntySpam;
import pl.talmelix.ping.Ping;
import pl.talmelix.ping.PingHud;
import pl.talmelix.ping.PingManager;
import pl.talmelix.ping.PingType;
import pl.talmelix.ping.Pingi;
import pl.talmelix.ping.Prowadzacy;
import pl.talmelix.ping.Rysuj;

/**
 * Each test drives the game through Gra command lines and, where a link is needed, a test relay
 * shared by the class; przed and po reset anti-spam, world, relay link, leader and the config
 * fields that tests change, so no state carries from one test to the next.
 */
class PingiTest {
    /**
     * Used both as the joined server and as the serwer field of relay messages, so the two name
     * the same server.
     */
    private static final String SERWER = "t2.example.net";
    /**
     * Started once in start and stopped in stop; Napisy.polacz and Napisy.bezPrzekaznika attach
     * and detach the client per test.
     */
    private static PrzekaznikTestowy relay;
    private final Minecraft mc = Minecraft.getInstance();

    @BeforeAll
    static void start() throws InterruptedException {
        relay = PrzekaznikTestowy.uruchom();
    }

    @AfterAll
    static void stop() throws InterruptedException {
        relay.stop();
    }

    /** Świeży anty-spam: limity z innych testów nie blokują pingów. */
    @BeforeEach
    void przed() {
        TalmelixClient.ANTY_SPAM = new AntySpam(TalmelixClient.konfig);
    }

    @AfterEach
    void po() {
        // Releases the ping key even when a test failed mid-hold, so the wheel is not left open
        // for the next test.
        Gra.linia("key key.talmelix.ping release");
        Gra.wyczysc();
        Napisy.bezPrzekaznika(relay);
        Prowadzacy.wyczysc();
        // tap sets BAIT and kolo turns the officer flag on; both go back here so later tests see
        // WROG and a non-officer.
        TalmelixClient.konfig.pingTap = "WROG";
        TalmelixClient.konfig.oficerTest = false;
    }

    private static JsonObject json(String tekst) {
        return JsonParser.parseString(tekst).getAsJsonObject();
    }

    /**
     * Fails with the full ping list as the message unless exactly one ping exists, then returns
     * it.
     */
    private static Ping jedyny() {
        assertEquals(1, TalmelixClient.PINGI.wszystkie().size(), TalmelixClient.PINGI.wszystkie().toString());
        return TalmelixClient.PINGI.wszystkie().get(0);
    }

    /** Wciśnięty Z otwiera koło; mysz nad punktem (dx, dy) koła w jednostkach panelu. */
    private static void kolo(double dx, double dy) {
        Gra.linie("key key.talmelix.ping hold", "tick");
        mysz(dx, dy);
    }

    private static void mysz(double dx, double dy) {
        // Panel units are scaled by Rysuj.SKALA around the point (480, 270) and rounded; for
        // example dy = -130 clicks 130 * SKALA above that point, the wheel's top slot.
        Gra.linia("click " + Math.round(480 + dx * Rysuj.SKALA) + " " + Math.round(270 + dy * Rysuj.SKALA));
    }

    /** Tap Z places the chosen quick ping where you aim and sends it to the relay; a second tap at once hits the cooldown. */
    @Test
    void tap() {
        Napisy.polacz(relay, false);
        Gra.linia("join " + SERWER);
        // The asserted ping position below comes from where the player aims at this pitch.
        mc.player.setXRot(60);
        TalmelixClient.konfig.pingTap = "BAIT";
        Gra.linie("key key.talmelix.ping tap", "tick");
        Ping p = jedyny();
        assertEquals(PingType.BAIT, p.typ);
        assertEquals(0.5, p.x);
        assertEquals(68.5, p.y);
        assertEquals(1.5, p.z);
        // The second tap comes at once, inside the one-second ping cooldown, so the bar shows "1"
        // and jedyny confirms no second ping was added.
        String pasek = Gra.linie("key key.talmelix.ping tap", "tick");
        assertTrue(pasek.contains("[pasek] " + Jezyk.t("spam.ping", "1")), pasek);
        jedyny();
        // The relay gets the ping on another thread, so the test waits for it.
        assertTrue(Gra.czekaj(() -> !relay.typu("ping").isEmpty()));
        assertEquals(p.id.toString(), relay.typu("ping").get(0).get("id").getAsString());
        assertEquals("BAIT", relay.typu("ping").get(0).get("typ").getAsString());
    }

    /** Holding Z opens the wheel and releasing over a slot places that type; an officer's centre click gives the orders wheel; a right click on the map places a ping there. */
    @Test
    void kolo() {
        Gra.odblokuj();
        Gra.linia("join " + SERWER);
        mc.player.setXRot(60);
        // The top slot of the plain wheel is WROG.
        kolo(0, -130);
        Gra.linie("key key.talmelix.ping release", "screen");
        assertEquals(PingType.WROG, jedyny().typ);
        TalmelixClient.PINGI.wyczysc();

        TalmelixClient.konfig.oficerTest = true;
        // For an officer, clicking the centre switches to the orders wheel, whose top slot is
        // PUSH.
        kolo(0, 0);
        mysz(0, -130);
        Gra.linie("key key.talmelix.ping release", "screen");
        assertEquals(PingType.PUSH, jedyny().typ);
        TalmelixClient.PINGI.wyczysc();
        // Resets the cooldowns recorded by the two earlier placements so the map ping is not
        // refused.
        przed();

        Gra.linie("key key.talmelix.mapa tap", "tick");
        MapaEkran mapa = (MapaEkran) mc.gui.screen();
        mapa.testUstaw(0.5, 0.5, 2);
        // testEkran gives the panel-unit position of world x 10.5, z 0.5, scaled by SKALA like
        // mysz but not rounded; the right click there opens the type choice clicked next.
        float[] xy = mapa.testEkran(10.5, 0.5);
        Gra.linia("click " + xy[0] * Rysuj.SKALA + " " + xy[1] * Rysuj.SKALA + " right");
        Pomoc.klik(PingType.BAIT.nazwa());
        Ping p = jedyny();
        assertEquals(PingType.BAIT, p.typ);
        assertEquals(10.5, p.x);
        assertEquals(0.5, p.z);
    }

    /** A ping in view gets a marker with distance and author, one behind gets an edge arrow, one close by is hidden. */
    @Test
    void znaczniki() {
        Gra.odblokuj();
        Gra.linie("join " + SERWER, "world");
        long teraz = System.currentTimeMillis();
        String wymiar = Pingi.wymiar(mc);
        double y = mc.player.getEyePosition().y;
        // Pings at eye height and z 20.5, -19.5 and 3.5: only Alex's gets a label (its distance,
        // 20m) and the author name, the single arrow belongs to one of the others, and Cid's close
        // one draws nothing.
        for (Object[] o : new Object[][] {{"Alex", 20.5}, {"Bob", -19.5}, {"Cid", 3.5}})
            TalmelixClient.PINGI.dodaj(new Ping(UUID.randomUUID(), PingType.WROG, 0.5, y, (double) o[1], wymiar, SERWER,
                    (String) o[0], UUID.randomUUID(), null, teraz, 60_000));
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(960, 540);
        PingHud.rysuj(g, DeltaTracker.ONE);
        List<String> napisy = g.zabierzNapisy().stream().map(GuiGraphicsExtractor.Napis::tekst).toList();
        assertEquals(List.of("20m", "Alex"), napisy);
        // Arrows are counted by their texture path.
        assertEquals(1, g.zabierzObrazy().stream().filter(i -> i.getPath().equals("textures/gui/strzalka.png")).count());
    }

    /** A relay ping is added with its sound (lifetime capped at 2 min), `usun` removes it, and `odmowa` removes the own ping with a red notice. */
    @Test
    void zPrzekaznika() throws InterruptedException {
        Napisy.polacz(relay, false);
        Gra.linia("join " + SERWER);
        UUID id = UUID.randomUUID();
        // czas is far above the cap; the lifetime assertion below shows it cut to 120 000 ms.
        relay.wyslij(json("{t:'ping',typ:'WROG',id:'" + id + "',x:1,y:70,z:5,wymiar:'" + Pingi.wymiar(mc)
                + "',serwer:'" + SERWER + "',autor:'Alex',czas:999999}"));
        // ticki keeps the tick output, which is where the sound line is printed.
        String dzwiek = Napisy.ticki(() -> !TalmelixClient.PINGI.wszystkie().isEmpty());
        assertTrue(dzwiek.contains("[dzwiek] "), dzwiek);
        Ping p = jedyny();
        assertEquals(id, p.id);
        assertEquals(120_000, p.wygasa - p.postawiony);
        relay.wyslij(json("{t:'usun',id:'" + id + "'}"));
        assertTrue(Gra.czekaj(() -> TalmelixClient.PINGI.wszystkie().isEmpty()));

        mc.player.setXRot(60);
        Gra.linie("key key.talmelix.ping tap", "tick");
        // The refusal names the own ping placed by the tap just before; kod limit with ile 3 fills
        // the limit notice with "3" and removes that ping.
        relay.wyslij(json("{t:'odmowa',id:'" + jedyny().id + "',kod:'limit',ile:3}"));
        String pasek = Napisy.ticki(() -> TalmelixClient.PINGI.wszystkie().isEmpty());
        assertTrue(pasek.contains("[pasek] " + Jezyk.t("odmowa.limit", "3")), pasek);
    }

    /** An officer toggles leading from the orders wheel; the relay's leader gets a banner, a chat line, and orders show in the bar. */
    @Test
    void prowadzenie() throws InterruptedException {
        // The officer flag is needed for the orders wheel used below.
        Napisy.polacz(relay, true);
        Gra.linie("join " + SERWER, "world");
        kolo(0, 0);
        // Hovering the leading slot alone sends the request; it reaches the relay while the key is
        // still held, before the release.
        mysz(270, 0);
        assertTrue(Gra.czekaj(() -> !relay.typu("prowadze").isEmpty()));
        JsonObject prosba = relay.typu("prowadze").get(0);
        assertTrue(prosba.get("wl").getAsBoolean());
        assertEquals(mc.player.getUUID().toString(), prosba.get("gracz").getAsString());
        Gra.linie("key key.talmelix.ping release", "screen");

        String wymiar = Pingi.wymiar(mc);
        relay.wyslij(json("{t:'prowadzacy',nick:'Alex',gracz:'" + UUID.randomUUID() + "',serwer:'" + SERWER
                + "',wymiar:'" + wymiar + "',x:0.5,y:68,z:30.5,poprzedni:'Steve'}"));
        String czat = Napisy.ticki(() -> Prowadzacy.teraz() != null);
        assertTrue(czat.contains(Jezyk.t("prow.przejal", "Alex", "Steve")), czat);
        relay.wyslij(json("{t:'ping',typ:'PUSH',id:'" + UUID.randomUUID() + "',x:0.5,y:68,z:30.5,wymiar:'" + wymiar
                + "',serwer:'" + SERWER + "',autor:'Alex'}"));
        assertTrue(Gra.czekaj(() -> !TalmelixClient.PINGI.wszystkie().isEmpty()));
        // The elapsed seconds are taken before the HUD frame, so the frame may already show one
        // second more, which is why s + 1 is also accepted.
        long s = (System.currentTimeMillis() - jedyny().postawiony) / 1000;
        List<String> hud = Napisy.teksty(Gra.linia("hud"));
        assertTrue(hud.contains("Alex"), hud.toString());
        assertTrue(hud.contains(PingType.PUSH.nazwa().toUpperCase()), hud.toString());
        assertTrue(hud.contains(Jezyk.t("hud.rozkaz", "Alex", s)) || hud.contains(Jezyk.t("hud.rozkaz", "Alex", s + 1)), hud.toString());

        // brak clears the leader, and the end line names the last leader.
        relay.wyslij(json("{t:'prowadzacy',brak:true}"));
        czat = Napisy.ticki(() -> Prowadzacy.teraz() == null);
        assertTrue(czat.contains(Jezyk.t("prow.koniec", "Alex")), czat);
    }

    /** Anti-spam rules: ping cooldown (rounded up), the window limit that blocks pings and orders, the separate order cooldown. */
    @Test
    void antySpam() {
        AntySpam a = new AntySpam(new Konfig());
        // A ping at 0 blocks the next for 1000 ms: at 999 ms the 1 ms left rounds up to "1", at
        // 1000 it passes.
        a.zapisz(PingType.WROG, 0);
        assertEquals(Jezyk.t("spam.ping", "1"), a.sprawdz(PingType.BAIT, 999));
        assertNull(a.sprawdz(PingType.BAIT, 1000));
        for (long t = 3000; t <= 15000; t += 3000) a.zapisz(PingType.WROG, t);
        assertNull(a.sprawdz(PingType.WROG, 16000), "co 3 s: w oknie 10 s nigdy 5 pingów");
        a.zapisz(PingType.WROG, 17000);
        a.zapisz(PingType.WROG, 18000);
        // Pings after 8001 are 9000, 12000, 15000, 17000 and 18000, five in the 10 s window, so a
        // 10 s block starts.
        assertEquals(Jezyk.t("spam.blokada", "10"), a.sprawdz(PingType.WROG, 18001));
        // The block ends at 28000, so at 27500 the 500 ms left round up to "1"; it also stops
        // orders.
        assertEquals(Jezyk.t("spam.blokada", "1"), a.sprawdz(PingType.PUSH, 27500));
        assertNull(a.sprawdz(PingType.WROG, 28000));
        a.zapisz(PingType.PUSH, 28000);
        // An order at 28000 blocks the next order for 5 s, shown as "5" for 4999 ms left.
        assertEquals(Jezyk.t("spam.rozkaz", "5"), a.sprawdz(PingType.ZBIORKA, 28001));
        assertNull(a.sprawdz(PingType.WROG, 29000));
    }

    /** Ping list rules: near same-type pings merge (count, later expiry), other types, attached or far pings don't; per-author limit per category; expiry. */
    @Test
    void laczenieIWygasanie() {
        PingManager m = new PingManager();
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        Ping p = ping(PingType.WROG, 0, a, null, 0, 6000);
        // The first ping is stored as given; the WROG two blocks away merges into it, raising
        // licznik and taking the later expiry, 100 + 9000 = 9100.
        assertSame(p, m.dodaj(p));
        assertSame(p, m.dodaj(ping(PingType.WROG, 2, b, null, 100, 9000)));
        assertEquals(2, p.licznik);
        assertEquals(9100, p.wygasa);
        m.dodaj(ping(PingType.BAIT, 1, b, null, 200, 6000));
        // Another type, x 4 (too far) and a ping with a player attached each stay separate,
        // leaving five entries.
        m.dodaj(ping(PingType.WROG, 4, b, null, 300, 6000));
        m.dodaj(ping(PingType.WROG, 1, b, UUID.randomUUID(), 400, 6000));
        m.dodaj(ping(PingType.PUSH, 50, a, null, 500, 6000));
        assertEquals(5, m.wszystkie().size());
        // Author a now has p and three BAITs, one over the limit of 3, so the oldest, p, goes
        // while the PUSH order stays: 5 - 1 + 3 = 7.
        for (int i = 1; i <= 3; i++) m.dodaj(ping(PingType.BAIT, 100 * i, a, null, 500 + 100 * i, 6000));
        assertFalse(m.wszystkie().contains(p), "najstarszy ping autora ponad limit 3 znika, rozkaz zostaje");
        assertEquals(7, m.wszystkie().size());
        // Expiries 6200, 6300 and 6400 go (a ping expiring exactly now counts as expired); PUSH at
        // 6500 and the BAITs at 6600 to 6800 stay, leaving 4.
        m.sprzatnij(6400);
        assertEquals(4, m.wszystkie().size());
    }

    private static Ping ping(PingType typ, double x, UUID autor, UUID gracz, long teraz, long czas) {
        // Fixed y 64, z 0 and dimension leave x as the only distance between test pings; wygasa is
        // teraz + czas, as the 6000 of the first ping shows.
        return new Ping(UUID.randomUUID(), typ, x, 64, 0, "minecraft:overworld", "gra.pl", "A", autor, gracz, teraz, czas);
    }
}
