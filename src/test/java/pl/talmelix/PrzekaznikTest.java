/* Relay and team; rules for admin locks and settings codes. */
package pl.talmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.zip.Deflater;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.talmelix.czat.Czat;
import pl.talmelix.druzyna.StanDruzyny;
import pl.talmelix.menu.MenuTemerii;
import pl.talmelix.menu.PodgladUstawien;
import pl.talmelix.moduly.BlokadyAdmina;
import pl.talmelix.moduly.Modul;
import pl.talmelix.ogloszenia.Ogloszenia;
import pl.talmelix.ping.Obecni;
import pl.talmelix.staty.Staty;
import pl.talmelix.ustawienia.Paczka;
import pl.talmelix.ustawienia.Przesylki;

class PrzekaznikTest {
    private static final String SERWER = "t2.example.net";
    private static PrzekaznikTestowy relay;

    @BeforeAll
    static void start() throws InterruptedException {
        relay = PrzekaznikTestowy.uruchom();
    }

    @AfterAll
    static void stop() throws InterruptedException {
        relay.stop();
    }

    /** Po każdym teście: bez świata i łącza, bez blokad admina, sesji statystyk, ogłoszeń, czatu drużyny, listy obecnych i wyborów modułów. */
    @AfterEach
    void po() {
        Gra.wyczysc();
        Napisy.bezPrzekaznika(relay);
        BlokadyAdmina.wyczyscTest();
        TalmelixClient.konfig.blokadyAdmina = "";
        Staty.testWyczysc();
        Ogloszenia.historia(List.of());
        Ogloszenia.schowaj();
        PodgladUstawien.zamknij();
        Czat.testWyczysc();
        Obecni.wyczysc();
        TalmelixClient.konfig.moduly.keySet().removeAll(List.of("ZOOM", "NIEBO", "WIZUALIA"));
    }

    private static JsonObject json(String tekst) {
        return JsonParser.parseString(tekst).getAsJsonObject();
    }

    private static MenuTemerii menu(String zakladka) {
        MenuTemerii m = (MenuTemerii) Pomoc.menu();
        m.pokaz(zakladka);
        return m;
    }

    /** The relay link sends the key, the greeting unlocks, close code 4003 refuses, and the link comes back after the backoff delay. */
    @Test
    void lacze() {
        Napisy.polacz(relay, false);
        assertEquals("k", relay.klucze.get(relay.klucze.size() - 1));
        assertTrue(Dostep.odblokowany());
        assertTrue(Gra.linia("/talmelix status").contains(Jezyk.t("cmd.status_polaczono", "Steve")));

        int polaczen = relay.klucze.size();
        relay.getConnections().forEach(c -> c.close(4003, "odmowa"));
        assertTrue(Gra.czekaj(() -> Dostep.stan() == Dostep.Stan.ODRZUCONY));
        long od = System.currentTimeMillis();
        assertTrue(Gra.czekaj(() -> relay.klucze.size() > polaczen));
        assertTrue(System.currentTimeMillis() - od > 1500, "ponowienie po 2 s, nie od razu");
        assertTrue(Gra.czekaj(() -> TalmelixClient.przekaznik.potwierdzony() && Dostep.odblokowany()));
    }

    /**
     * The stand-in relay refuses the key (HTTP 403) and the mod ends
     * refused; Dostep.odrzucono runs on the client thread, so the lock shows only after the queued
     * client tasks run.
     */
    @Test
    void odmowa403() throws InterruptedException {
        Gra.linia("/talmelix przekaznik ws://127.0.0.1:" + Gra.PORT_PRZEKAZNIKA + "/");
        Gra.linia("/talmelix klucz odmowa");
        for (int i = 0; i < 200 && !TalmelixClient.przekaznik.odrzucony(); i++) Thread.sleep(50);
        assertTrue(TalmelixClient.przekaznik.odrzucony());
        Thread.sleep(300);
        assertEquals(Dostep.Stan.SPRAWDZAM, Dostep.stan(), "odrzucono() czeka na wątek klienta");
        Gra.linia("tick");
        assertEquals(Dostep.Stan.ODRZUCONY, Dostep.stan());
    }

    /** The relay's `obecni` list is read, and the own server is reported on join and "" on leave. */
    @Test
    void obecni() {
        Napisy.polacz(relay, false);
        relay.wyslij(json("{t:'obecni',gracze:[{nick:'Alex',oficer:true,serwer:'" + SERWER + "',mc:'AlexMC'}]}"));
        assertTrue(Gra.czekaj(() -> !Obecni.wszyscy().isEmpty()));
        assertEquals("AlexMC", Obecni.gracz("alexmc").mc());

        Gra.linia("join " + SERWER);
        assertTrue(Gra.czekaj(() -> relay.typu("serwer").stream().anyMatch(o -> o.get("serwer").getAsString().equals(SERWER))));
        assertEquals(1, Obecni.naMoimSerwerze(Minecraft.getInstance()));
        relay.odebrane.clear();
        Gra.linia("leave");
        assertTrue(Gra.czekaj(() -> !relay.typu("serwer").isEmpty()));
        assertEquals("", relay.typu("serwer").get(0).get("serwer").getAsString());
    }

    /** The own `stan` goes to the relay, a team-mate's `stan` is drawn in the team HUD. */
    @Test
    void stanDruzyny() {
        Napisy.polacz(relay, false);
        Gra.linia("join " + SERWER);
        assertTrue(Gra.czekaj(() -> !relay.typu("stan").isEmpty()));
        JsonObject moj = relay.typu("stan").get(0);
        assertEquals(SERWER, moj.get("serwer").getAsString());
        assertEquals(Minecraft.getInstance().player.getHealth(), moj.get("hp").getAsFloat());

        relay.wyslij(json("{t:'stan',nick:'Alex',serwer:'" + SERWER + "',hp:7,max:20,abs:2,pancerz:10,jedzenie:15}"));
        assertTrue(Gra.czekaj(() -> !StanDruzyny.naMoimSerwerze(Minecraft.getInstance()).isEmpty()));
        assertTrue(Napisy.teksty(Gra.linia("hud")).containsAll(List.of("Alex", "9", "10", "15")));
    }

    /** An officer sends an announcement from the menu; one from the relay goes to chat, history and the HUD panel. */
    @Test
    void ogloszenia() {
        Napisy.polacz(relay, true);
        Gra.linia("join " + SERWER);
        menu("OGLOSZENIA").wpisz("Zbiorka pod zamkiem");
        Gra.linia("press enter");
        assertTrue(Gra.czekaj(() -> !relay.typu("ogloszenie").isEmpty()));
        assertEquals("Zbiorka pod zamkiem", relay.typu("ogloszenie").get(0).get("tekst").getAsString());
        Gra.linia("esc");

        relay.wyslij(json("{t:'ogloszenie',id:'o1',autor:'Steve',tekst:'Atak o 20',czas:15,kiedy:"
                + System.currentTimeMillis() + "}"));
        assertTrue(Gra.czekaj(() -> Ogloszenia.aktywne() != null));
        assertTrue(Napisy.teksty(Gra.linia("hud")).contains("Atak o 20"));
        relay.wyslij(json("{t:'historia',ogloszenia:[{id:'o1',autor:'Steve',tekst:'Atak o 20',czas:15,kiedy:1},"
                + "{id:'o0',autor:'Alex',tekst:'Stare',czas:8,kiedy:0}]}"));
        assertTrue(Gra.czekaj(() -> Ogloszenia.wszystkie().size() == 2));
    }

    /**
     * Admin locks from the panel stand-in (HTTP poll) lock ZOOM on
     * play.example.org, with a chat notice, and panic on turniej.example.org blocks commands; locks
     * from the relay are announced when they come and go.
     */
    @Test
    void blokadyAdmina() throws InterruptedException {
        Gra.odblokuj();
        BlokadyAdmina.wyczyscTest();
        BlokadyAdmina.odswiez();
        BlokadyAdmina.testHost = "play.example.org";
        assertTrue(Gra.czekaj(() -> BlokadyAdmina.zablokowany(Modul.ZOOM)));
        BlokadyAdmina.testHost = null;
        String czat = Gra.linie("join play.example.org", "tick");
        assertTrue(czat.contains(Jezyk.t("blokada_admin.czat_na_serwerze", Modul.ZOOM.nazwa())), czat);
        assertFalse(Modul.ZOOM.wlaczony());
        assertTrue(Modul.FREELOOK.wlaczony(), "odblokowany czasowo do +30m");
        Gra.linia("join turniej.example.org");
        assertFalse(Dostep.dziala());
        assertTrue(Gra.linia("/talmelix kto").contains(Jezyk.t("blokada_admin.komenda")));

        Napisy.polacz(relay, false);
        Gra.linie("join " + SERWER, "tick");
        long w = System.currentTimeMillis() * 2;
        relay.wyslij(json("{t:'blokady',teraz:" + System.currentTimeMillis() + ",blokady:{wersja:" + w
                + ",serwery:[{id:'t2',adresy:['" + SERWER + "'],moduly:{CZAT:{od:1,kto:'Admin'}}}]}}"));
        String zmiany = Napisy.ticki(() -> !Modul.CZAT.wlaczony());
        assertTrue(zmiany.contains(Jezyk.t("blokada_admin.czat_zablokowane", Modul.CZAT.nazwa())), zmiany);
        relay.wyslij(json("{t:'blokady',blokady:{wersja:" + (w + 1) + ",serwery:[]}}"));
        zmiany = Napisy.ticki(Modul.CZAT::wlaczony);
        assertTrue(zmiany.contains(Jezyk.t("blokada_admin.czat_odblokowane", Modul.CZAT.nazwa())), zmiany);
    }

    /** Admin-lock rules: expiry is judged in the server's time (`teraz`), older versions are dropped, addresses match subdomains. */
    @Test
    void blokadyWCzasieSerwera() {
        Gra.odblokuj();
        long teraz = System.currentTimeMillis(), godzina = 3_600_000L, doKiedy = teraz + godzina / 2;
        String lista = ",serwery:[{id:'a',adresy:['gra.pl'],moduly:{ZOOM:{od:1,odblokowanyDo:" + doKiedy + "}}}]}}";
        BlokadyAdmina.wyczyscTest();
        BlokadyAdmina.testHost = "eu.gra.pl";
        // Zegar serwera godzinę do przodu: odblokowanie do +30 min (czasu lokalnego) już minęło.
        BlokadyAdmina.odebrano(json("{teraz:" + (teraz + godzina) + ",blokady:{wersja:5" + lista));
        assertTrue(BlokadyAdmina.zablokowany(Modul.ZOOM));
        // Zegar serwera godzinę do tyłu: odblokowanie trwa, zgaśnie o doKiedy czasu serwera.
        BlokadyAdmina.odebrano(json("{teraz:" + (teraz - godzina) + ",blokady:{wersja:5" + lista));
        assertFalse(BlokadyAdmina.zablokowany(Modul.ZOOM));
        assertEquals(doKiedy, BlokadyAdmina.odblokowanyDo(Modul.ZOOM));
        // Starsza wersja nie zmienia listy.
        BlokadyAdmina.odebrano(json("{teraz:" + teraz + ",blokady:{wersja:4,serwery:[]}}"));
        assertEquals(doKiedy, BlokadyAdmina.odblokowanyDo(Modul.ZOOM));
        BlokadyAdmina.testHost = "niegra.pl";
        assertFalse(BlokadyAdmina.zablokowany(Modul.ZOOM));
    }

    /** The Modules tab's toggle switches a module off and on; WIZUALIA off turns off its group. */
    @Test
    void moduly() {
        Gra.odblokuj();
        Gra.linia("join " + SERWER);
        menu("MODULY");
        przelacz(Modul.ZOOM);
        assertFalse(Modul.ZOOM.wlaczony());
        przelacz(Modul.ZOOM);
        assertTrue(Modul.ZOOM.wlaczony());
        TalmelixClient.konfig.moduly.put("NIEBO", true);
        assertTrue(Modul.NIEBO.wlaczony());
        przelacz(Modul.WIZUALIA);
        assertFalse(Modul.NIEBO.wlaczony());
    }

    /** Klik w przełącznik kafelka: prawy dolny róg względem nazwy modułu (kafelek 272×98 w skali 0.5). */
    private static void przelacz(Modul m) {
        int[] xy = Pomoc.gdzie(m.nazwa());
        Gra.linia("click " + (xy[0] + 89) + " " + (xy[1] + 25));
    }

    /**
     * The Konto tab exports the settings code to the clipboard and file, pastes it back into
     * the preview and applies it; a code is sent to a player, and a received offer is rejected with
     * an answer to the sender.
     */
    @Test
    void ustawienia() throws Exception {
        Napisy.polacz(relay, false);
        Gra.linia("join " + SERWER);
        Konfig k = TalmelixClient.konfig;
        double zasieg = k.zasieg;
        menu("KONTO");
        Pomoc.klik(Jezyk.t("ust.kopiuj"));
        String kod = Minecraft.getInstance().keyboardHandler.getClipboard();
        assertEquals(kod, Files.readString(Przesylki.plikEksportu()));
        assertFalse(Paczka.odczytaj(kod).has("klucz"));

        k.zasieg = 100;
        Pomoc.klik(Jezyk.t("ust.wklej"));
        assertTrue(PodgladUstawien.otwarty());
        assertEquals(1, PodgladUstawien.ileZmian());
        Pomoc.klik(Jezyk.t("ust.zastosuj"));
        assertEquals(zasieg, k.zasieg);
        Gra.linia("esc");

        assertTrue(Przesylki.wyslij("Alex"));
        assertTrue(Gra.czekaj(() -> !relay.typu("ustawienia").isEmpty()));
        assertEquals(zasieg, Paczka.odczytaj(relay.typu("ustawienia").get(0).get("kod").getAsString()).get("zasieg").getAsDouble());
        relay.wyslij(json("{t:'ustawienia_wyslane',do:'Alex'}"));
        JsonObject inna = Przesylki.moje();
        inna.addProperty("zasieg", 5);
        relay.wyslij(json("{t:'ustawienia',od:'Alex',id:'abcdef12',kod:'" + Paczka.kod(inna) + "'}"));
        assertTrue(Gra.czekaj(() -> Przesylki.oferta("abcdef12") != null));
        Przesylki.zdecyduj("abcdef12", false);
        assertTrue(Gra.czekaj(() -> !relay.typu("ustawienia_odp").isEmpty()));
        assertFalse(relay.typu("ustawienia_odp").get(0).get("przyjete").getAsBoolean());
        assertEquals(zasieg, k.zasieg);
    }

    /** Settings-code rules (Paczka): prefix, length and inflated-size limits, cut or mistyped data, private fields never taken, only `key.*` bindings. */
    @Test
    void paczkaLimity() {
        assertThrows(IllegalArgumentException.class, () -> Paczka.odczytaj("abc"));
        assertThrows(IllegalArgumentException.class, () -> Paczka.odczytaj(Paczka.PREFIKS + "A".repeat(Paczka.MAX_KOD + 1)));
        String bomba = kod(zlib("{\"x\":\"" + "a".repeat(300 * 1024) + "\"}"));
        assertTrue(bomba.length() < Paczka.MAX_KOD);
        assertThrows(IllegalArgumentException.class, () -> Paczka.odczytaj(bomba));
        byte[] dobry = zlib("{\"zasieg\":100,\"klucz\":\"cudzy\",\"klawisze\":{\"a\":\"key.keyboard.g\",\"b\":\"KEY.X\"}}");
        assertThrows(IllegalArgumentException.class, () -> Paczka.odczytaj(kod(java.util.Arrays.copyOf(dobry, 12))));
        assertThrows(RuntimeException.class, () -> Paczka.odczytaj(kod(zlib("{\"zasieg\":\"daleko\"}"))));

        String k = kod(dobry);
        JsonObject p = Paczka.odczytaj("kod: " + k.substring(0, 10) + "\n " + k.substring(10));
        Konfig konfig = new Konfig();
        Paczka.zastosuj(konfig, p);
        assertEquals(100, konfig.zasieg);
        assertEquals("", konfig.klucz);
        assertEquals(java.util.Map.of("a", "key.keyboard.g"), Paczka.klawisze(p));
    }

    private static byte[] zlib(String json) {
        Deflater d = new Deflater();
        d.setInput(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        d.end();
        return out.toByteArray();
    }

    private static String kod(byte[] spakowane) {
        return Paczka.PREFIKS + Base64.getUrlEncoder().withoutPadding().encodeToString(spakowane);
    }

    /** A war from chat lines counts kills, deaths and weapons and is saved; the Stats tab starts and stops a manual session. */
    @Test
    void staty() throws Exception {
        Gra.odblokuj();
        Gra.linia("join " + SERWER);
        Staty.testWyczysc();
        Gra.linie("chat WAR HAS BEGUN! Duration: 1h 30m", "chat Alex was slain by Steve using Miecz",
                "chat Steve drowned", "chat WAR HAS ENDED");
        Staty.Sesja s = Staty.sesje().get(0);
        assertEquals("WOJNA", s.typ);
        assertEquals(5_400_000L, s.planowany);
        assertFalse(s.trwa());
        assertEquals(1, s.mnie().k);
        assertEquals(1, s.mnie().d);
        assertEquals(1, s.mnie().bron.get("Miecz"));
        assertEquals(1, s.gracze.get("alex").d);
        assertTrue(Files.readString(net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir()
                .resolve("talmelix/staty.json")).contains(s.id));

        menu("STATY");
        Pomoc.klik(Jezyk.t("staty.zacznij"));
        assertNotNull(Staty.trwa());
        assertEquals("RECZNA", Staty.trwa().typ);
        Pomoc.klik(Jezyk.t("staty.stop"));
        assertNull(Staty.trwa());
    }
}
