/*
 * Start-up, access and the /talmelix commands, resources, the start's lines and the saved language:
 * the mod booted as Main does, driven by the lines a player types, with the test relay where a result goes
 * over it.
 */
package pl.talmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pl.talmelix.druzyna.Oficerowie;
import pl.talmelix.kosmetyki.Szafa;
import pl.talmelix.mapa.MapaEkran;
import pl.talmelix.menu.MenuTemerii;
import pl.talmelix.moduly.BlokadyAdmina;
import pl.talmelix.moduly.Modul;
import pl.talmelix.muzyka.Napis;
import pl.talmelix.ping.AntySpam;
import pl.talmelix.ping.Obecni;
import pl.talmelix.ping.Ping;
import pl.talmelix.ping.PingType;
import pl.talmelix.zabojstwa.PodgladEfektu;
import pl.talmelix.zabojstwa.Smierci;

/**
 * Boots the mod's test client as the game would and drives it through the text lines of Gra.linia,
 * checking start-up wiring, the access states, the /talmelix commands, the saved language and that
 * every named resource is on the class path. A single PrzekaznikTestowy relay serves the whole
 * class on a loopback port; tests that need a connection point TalmelixClient.konfig at its
 * address and then poll with Gra.czekaj until an acknowledged state appears. Each test starts from
 * Gra.wyczysc(), and the after-each hook empties the relay address, reconnects, saves the config
 * and resets relay nick, officer flag, present players and admin locks, because all of these live
 * in shared static state.
 */
class StartTest {

    /**
     * Static, so one server lives for the whole class; its odebrane and klucze lists keep growing
     * across tests, which is why oficer() clears odebrane first and why each test connects under
     * its own distinct key ("komenda-k", "pole-k", "adres-k") before checking klucze.contains.
     */
    private static PrzekaznikTestowy relay;

    @BeforeAll
    static void uruchomPrzekaznik() throws InterruptedException {
        // uruchom() polls up to 100 times at 20 ms for the bound port, so adres() returns a real
        // port rather than 0.
        relay = PrzekaznikTestowy.uruchom();
    }

    @AfterAll
    static void zatrzymajPrzekaznik() throws InterruptedException {
        // Plain stop() rather than zamknij(): the after-each hook has already emptied the mod's
        // address and reconnected.
        relay.stop();
    }

    @BeforeEach
    void przed() {
        Gra.wyczysc(); // bez ekranu tytułowego po starcie
    }

    @AfterEach
    void po() {
        Gra.wyczysc();
        // An empty address followed by polaczPonownie drops the mod's connection to the test
        // relay; zapisz then writes that state out, so later Konfig.wczytaj() calls do not read a
        // stale address.
        TalmelixClient.konfig.przekaznik = "";
        TalmelixClient.przekaznik.polaczPonownie();
        TalmelixClient.konfig.zapisz();
        // The relay puts nick and oficer into the "witaj" greeting on each new connection;
        // status() changes them, so they go back to the defaults here.
        relay.nick = "Steve";
        relay.oficer = false;
        Obecni.wyczysc();
        // zablokowanyMaTylkoMenu and blokadaKomend receive locks for server id "*", which would
        // otherwise still apply to later tests.
        BlokadyAdmina.wyczyscTest();
    }

    /** The loader starts the mod from fabric.mod.json; config, keys, commands, HUD and relay are set up. */
    @Test
    void start() throws Exception {
        // Reads fabric.mod.json from the class path so the test can compare the declared client
        // entrypoint and version with what the loader actually loaded under the mod id "talmelix".
        JsonObject mod;
        try (var r = new InputStreamReader(getClass().getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(r).getAsJsonObject();
        }
        assertEquals(TalmelixClient.class.getName(),
                mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString());
        assertEquals(mod.get("version").getAsString(), FabricLoader.getInstance().getModContainer("talmelix")
                .orElseThrow().getMetadata().getVersion().getFriendlyString());
        assertNotNull(TalmelixClient.konfig);
        assertNotNull(TalmelixClient.przekaznik);
        // Each entry is "<action> <expected key>", split at the first space: "mapa_podglad Caps
        // Lock" gives the binding key.talmelix.mapa_podglad, and the tap output must start with
        // "[klawisz] key.talmelix.mapa_podglad (Caps Lock)".
        String[] klawisze = {"ping Z", "menu Right Shift", "mapa Comma", "mapa_podglad Caps Lock", "emotki B", "czat U",
            "freelook Left Alt", "zoom C"};
        for (String k : klawisze) {
            String nazwa = "key.talmelix." + k.substring(0, k.indexOf(' '));
            String out = Gra.linia("key " + nazwa + " tap");
            assertTrue(out.startsWith("[klawisz] " + nazwa + " (" + k.substring(k.indexOf(' ') + 1) + ")"), out);
        }
        // komendy() builds a fresh dispatcher through the same registration callback the game
        // uses, so finding both roots shows the mod registered them.
        CommandDispatcher<FabricClientCommandSource> d = komendy();
        assertNotNull(d.getRoot().getChild("talmelix"));
        assertNotNull(d.getRoot().getChild("potrzebujepomocy"));
        // The HUD is queried after joining a server; each listed layer must appear as
        // "talmelix:<name>" in the hud output.
        Gra.linia("join play.example.org");
        String hud = Gra.linia("hud");
        for (String e : List.of("muzyka", "druzyna", "sztandar", "zabojstwa", "killfeed", "cel", "pingi", "rozkaz",
                "ogloszenie", "czat", "mapa_wysuwana"))
            assertTrue(hud.contains("talmelix:" + e), e);
        Gra.linia("tick"); // wyrzuca kliknięcia z pętli klawiszy
    }

    /** Locked, only the menu (on the Konto tab) and the admin locks run; unlocked, the map key works. */
    @Test
    void zablokowanyMaTylkoMenu() {
        // No unlock has happened yet, so opening the menu must land on the access lock screen,
        // whose title is checked next.
        Gra.linia("join play.example.org");
        menu();
        assertTrue(Gra.linia("screen").contains(Jezyk.t("blokada.tytul")));
        Gra.linia("esc");
        // An admin lock for every server ("*") on KILLFEED; pressing the map key while still
        // locked must not open MapaEkran, and the tick output must carry a "[Talmelix] " line
        // naming the KILLFEED module.
        BlokadyAdmina.odebrano(JsonParser.parseString(
                "{\"blokady\":{\"serwery\":[{\"id\":\"*\",\"moduly\":{\"KILLFEED\":{}}}]}}").getAsJsonObject());
        Gra.linia("key key.talmelix.mapa tap");
        String tick = Gra.linia("tick");
        assertFalse(tick.contains("MapaEkran"));
        assertTrue(tick.contains("[Talmelix] ") && tick.contains(Modul.KILLFEED.nazwa()), tick);
        // After Gra.odblokuj() the same key press and tick must leave MapaEkran as the current
        // screen.
        Gra.odblokuj();
        Gra.linia("key key.talmelix.mapa tap");
        Gra.linia("tick");
        assertTrue(Minecraft.getInstance().gui.screen() instanceof MapaEkran);
    }

    /**
     * Dostep's states — no key, checking, unlocked, refused; another key locks; the
     * unlock is recorded and a refusal clears the record; a module reads as off until potwierdzono().
     */
    @Test
    void stanyDostepu() {
        Konfig k = TalmelixClient.konfig;
        assertEquals(Dostep.Stan.BRAK_KLUCZA, Dostep.stan());
        // The key is set with surrounding spaces; after potwierdzono() the recorded dostepKlucz is
        // "klucz-a", so the saved record holds the key trimmed.
        k.klucz = " klucz-a ";
        assertEquals(Dostep.Stan.SPRAWDZAM, Dostep.stan());
        assertFalse(Modul.KILLFEED.wlaczony());
        Dostep.potwierdzono();
        assertEquals(Dostep.Stan.ODBLOKOWANY, Dostep.stan());
        assertTrue(Modul.KILLFEED.wlaczony());
        assertEquals("klucz-a", k.dostepKlucz);
        assertTrue(k.dostepDo > System.currentTimeMillis());
        // Switching to another key falls back to SPRAWDZAM and turns modules off, because the
        // recorded unlock belongs to "klucz-a".
        k.klucz = "klucz-b";
        assertEquals(Dostep.Stan.SPRAWDZAM, Dostep.stan());
        assertFalse(Modul.KILLFEED.wlaczony());
        // The key is restored before the refusal; the refused state and the cleared record (empty
        // dostepKlucz, dostepDo of 0) are checked only after one tick.
        k.klucz = "klucz-a";
        Dostep.odrzucono();
        Gra.linia("tick");
        assertEquals(Dostep.Stan.ODRZUCONY, Dostep.stan());
        assertEquals("", k.dostepKlucz);
        assertEquals(0, k.dostepDo);
        k.klucz = "";
        assertEquals(Dostep.Stan.BRAK_KLUCZA, Dostep.stan());
    }

    /** /talmelix klucz and the Konto tab's key field save the key and reconnect the relay with it. */
    @Test
    void klucz() {
        // Only the address is set here, with no reconnect; the relay seeing "komenda-k" shows the
        // klucz command itself reconnected with the new key, which the relay takes from the
        // "klucz=" part of the connection path.
        TalmelixClient.konfig.przekaznik = relay.adres();
        assertTrue(Gra.linia("/talmelix klucz komenda-k").contains(Jezyk.t("cmd.klucz_zapisany")));
        assertEquals("komenda-k", Konfig.wczytaj().klucz);
        assertTrue(Gra.czekaj(() -> Dostep.odblokowany() && relay.klucze.contains("komenda-k")));

        // With an empty key the menu shows the lock screen; clicking its hint and typing the
        // command into the field is expected to save and reconnect just like the chat command.
        TalmelixClient.konfig.klucz = "";
        menu();
        Pomoc.klik(Jezyk.t("blokada.podpowiedz"));
        Gra.linia("type /talmelix klucz pole-k");
        Gra.linia("press enter");
        assertEquals("pole-k", TalmelixClient.konfig.klucz);
        assertEquals("pole-k", Konfig.wczytaj().klucz);
        assertTrue(Gra.czekaj(() -> Dostep.odblokowany() && relay.klucze.contains("pole-k")));
    }

    /** /talmelix przekaznik saves the address and connects to it. */
    @Test
    void przekaznik() {
        // The key is set first so that the relay's klucze list records "adres-k" when the
        // przekaznik command connects.
        TalmelixClient.konfig.klucz = "adres-k";
        assertTrue(Gra.linia("/talmelix przekaznik " + relay.adres()).contains(Jezyk.t("cmd.adres_zapisany")));
        assertEquals(relay.adres(), Konfig.wczytaj().przekaznik);
        assertTrue(Gra.czekaj(() -> TalmelixClient.przekaznik.potwierdzony() && relay.klucze.contains("adres-k")));
    }

    /** /talmelix status — no key, no address, connected as nick (officer), refused. */
    @Test
    void status() {
        // The order of checks matters: with no key the status reports the missing key before it
        // ever looks at the address.
        assertTrue(Gra.linia("/talmelix status").contains(Jezyk.t("cmd.status_brak_klucza")));
        TalmelixClient.konfig.klucz = "status-k";
        assertTrue(Gra.linia("/talmelix status").contains(Jezyk.t("cmd.status_brak_adresu")));
        // The relay greets with this nick and officer flag, and status shows them as the
        // "connected as" text followed by the officer suffix.
        relay.nick = "Kapitan";
        relay.oficer = true;
        Gra.linia("/talmelix przekaznik " + relay.adres());
        assertTrue(Gra.czekaj(() -> TalmelixClient.przekaznik.potwierdzony()));
        assertTrue(Gra.linia("/talmelix status").contains(
                Jezyk.t("cmd.status_polaczono", "Kapitan") + Jezyk.t("cmd.status_oficer")));
        // Switching to the address built from Gra.PORT_PRZEKAZNIKA ends in the refused state,
        // which status reports as disconnected with the konto.odrzucony reason.
        Gra.linia("/talmelix przekaznik ws://127.0.0.1:" + Gra.PORT_PRZEKAZNIKA + "/");
        assertTrue(Gra.czekaj(() -> TalmelixClient.przekaznik.odrzucony()));
        assertTrue(Gra.linia("/talmelix status").contains(
                Jezyk.t("cmd.status_rozlaczono") + ": " + Jezyk.t("konto.odrzucony")));
    }

    /** /talmelix wycisz and odcisz, case-insensitive, round-trip through the saved file. */
    @Test
    void wycisz() {
        // "Ala" is stored as "ala" in the saved list; removal with "ala" succeeds, and the later
        // "ALA" call reports not muted because the entry is already gone.
        assertTrue(Gra.linia("/talmelix wycisz Ala").contains(Jezyk.t("cmd.wyciszony", "Ala", "Ala")));
        assertTrue(Konfig.wczytaj().czatWyciszeni.contains("ala"));
        assertTrue(Gra.linia("/talmelix odcisz ala").contains(Jezyk.t("cmd.odciszony", "ala")));
        assertFalse(Konfig.wczytaj().czatWyciszeni.contains("ala"));
        assertTrue(Gra.linia("/talmelix odcisz ALA").contains(Jezyk.t("cmd.nie_wyciszony", "ALA")));
    }

    /** /talmelix oficer [nadaj|odbierz] sends the request, suggests nicks; oficer_wynik shows in chat. */
    @Test
    void oficer() {
        // The relay is shared, so earlier tests' messages are dropped before counting "oficer"
        // requests.
        relay.odebrane.clear();
        polacz("oficer-k");
        // The "obecni" list fills Obecni; suggestions after "nadaj z" include both Zbyszko and
        // zenon regardless of case and leave out Bartek.
        relay.wyslij(JsonParser.parseString("{\"t\":\"obecni\",\"gracze\":[{\"nick\":\"Zbyszko\"},{\"nick\":\"zenon\"},"
                + "{\"nick\":\"Bartek\"}]}").getAsJsonObject());
        assertTrue(Gra.czekaj(() -> Obecni.wszyscy().size() == 3));
        List<String> podp = podpowiedzi("talmelix oficer nadaj z");
        assertTrue(podp.containsAll(List.of("Zbyszko", "zenon")) && !podp.contains("Bartek"), podp.toString());
        assertTrue(podpowiedzi("talmelix oficer B").contains("Bartek"));

        assertTrue(Gra.linia("/talmelix oficer nadaj Zbyszko").contains(Jezyk.t("oficer.prosba_nadaj", "Zbyszko")));
        assertTrue(Gra.linia("/talmelix oficer odbierz zenon").contains(Jezyk.t("oficer.prosba_odbierz", "zenon")));
        // The bare form with only a nick sends a grant, as the expected "Bartek=true" shows.
        Gra.linia("/talmelix oficer Bartek");
        assertTrue(Gra.czekaj(() -> relay.typu("oficer").size() == 3));
        List<String> prosby = relay.typu("oficer").stream()
                .map(o -> o.get("nick").getAsString() + "=" + o.get("oficer").getAsBoolean()).toList();
        assertEquals(List.of("Zbyszko=true", "zenon=false", "Bartek=true"), prosby);

        // Four results are sent: a grant, a revoke with no oficer field, an admin case and a
        // failure; czekajNa waits for the failure text, and the output it gathers must also hold
        // the three earlier messages.
        for (String w : List.of("\"ok\":true,\"nick\":\"Zbyszko\",\"oficer\":true", "\"ok\":true,\"nick\":\"zenon\"",
                "\"ok\":true,\"nick\":\"Ala\",\"admin\":true", "\"ok\":false,\"kod\":\"inny\",\"blad\":\"brak gracza\""))
            relay.wyslij(JsonParser.parseString("{\"t\":\"oficer_wynik\"," + w + "}").getAsJsonObject());
        String out = czekajNa(Jezyk.t("oficer.blad", "brak gracza"));
        assertTrue(out.contains(Jezyk.t("oficer.nadano", "Zbyszko")), out);
        assertTrue(out.contains(Jezyk.t("oficer.odebrano", "zenon")), out);
        assertTrue(out.contains(Jezyk.t("oficer.admin", "Ala")), out);
        assertEquals(Jezyk.t("oficer.blad", "brak gracza"), Oficerowie.ostatni());
    }

    /** /talmelix kto lists who has the mod, where, the MC name and the outfit. */
    @Test
    void kto() {
        // Three players test the three location cases: Ala on the joined server ("tutaj", MC name
        // and the PLECY outfit item), Bartek with an empty server ("wmenu") and Cezary shown by
        // his server name.
        polacz("kto-k");
        Gra.linia("join play.example.org");
        relay.wyslij(JsonParser.parseString("{\"t\":\"obecni\",\"gracze\":["
                + "{\"nick\":\"Ala\",\"oficer\":true,\"serwer\":\"play.example.org\",\"mc\":\"ala_99\","
                + "\"k\":{\"stroj\":{\"PLECY\":\"peleryna_lilie\"}}},"
                + "{\"nick\":\"Bartek\",\"serwer\":\"\"},{\"nick\":\"Cezary\",\"serwer\":\"inny.pl\",\"mc\":\"cezary\"}]}")
                .getAsJsonObject());
        assertTrue(Gra.czekaj(() -> Obecni.wszyscy().size() == 3));
        String out = Gra.linia("/talmelix kto");
        assertTrue(out.contains(Jezyk.t("cmd.z_modem", 3)), out);
        assertTrue(out.contains(" • Ala (MC: ala_99) · " + Jezyk.t("rzecz.peleryna_lilie") + " — " + Jezyk.t("cmd.tutaj")), out);
        assertTrue(out.contains(" • Bartek — " + Jezyk.t("cmd.wmenu")), out);
        assertTrue(out.contains(" • Cezary — inny.pl"), out);
    }

    /** /talmelix muzyka gives the diagnostics lines (module off; on, but not on Windows). */
    @Test
    void muzyka() {
        // Unlocked but with MUZYKA off by default, the diagnostics header names the module and
        // reports it as off.
        Gra.odblokuj();
        String out = Gra.linia("/talmelix muzyka");
        assertTrue(out.contains("Talmelix · " + Modul.MUZYKA.nazwa()) && out.contains(Jezyk.t("muz.diag.wylaczony")), out);
        // The module is turned on only for this call and removed in finally, so the config used by
        // later tests is unchanged.
        TalmelixClient.konfig.moduly.put("MUZYKA", true);
        try {
            assertTrue(Gra.linia("/talmelix muzyka").contains(Jezyk.t("muz.diag.windows")));
        } finally {
            TalmelixClient.konfig.moduly.remove("MUZYKA");
        }
    }

    /** /talmelix killdebug writes recognised and unrecognised death messages to a file and shows its path. */
    @Test
    void killdebug() throws Exception {
        Gra.odblokuj();
        Gra.linia("join play.example.org");
        // One line the death parser should recognise and one it should not; the debug file lists
        // unrecognised lines before the "=== ROZPOZNANE" header and recognised ones after it.
        Gra.linia("chat Alex was slain by Steve");
        Gra.linia("chat Witaj na serwerze");
        String out = Gra.linia("/talmelix killdebug");
        assertTrue(out.contains(Smierci.plikDebug().toString()), out);
        String plik = Files.readString(Smierci.plikDebug());
        int rozpoznane = plik.indexOf("=== ROZPOZNANE");
        assertTrue(plik.indexOf("czat: Witaj na serwerze") < rozpoznane, plik);
        // Searching from the header's index confirms the death line sits in the recognised
        // section.
        assertTrue(plik.indexOf("czat: Alex was slain by Steve", rozpoznane) > 0, plik);
    }

    /** /potrzebujepomocy puts a help ping above your head; again, it takes it down. */
    @Test
    void pomoc() {
        Gra.odblokuj();
        Gra.linia("join play.example.org");
        var gracz = Minecraft.getInstance().player;
        try {
            Gra.linia("/potrzebujepomocy");
            // The help ping is looked up by the player's UUID; its y must be above the eye
            // position, and a second command removes it.
            Ping p = TalmelixClient.PINGI.pomocGracza(gracz.getUUID());
            assertNotNull(p);
            assertEquals(PingType.POMOC, p.typ);
            assertTrue(p.y > gracz.getEyePosition(1f).y);
            assertTrue(Gra.linia("/potrzebujepomocy").contains(Jezyk.t("ping.pomoc_wylaczona")));
            assertNull(TalmelixClient.PINGI.pomocGracza(gracz.getUUID()));
        } finally {
            // A fresh AntySpam built from the config replaces the one these two calls went
            // through.
            TalmelixClient.ANTY_SPAM = new AntySpam(TalmelixClient.konfig);
        }
    }

    /** Gated commands say why they are blocked — no access, or an admin panic on this server. */
    @Test
    void blokadaKomend() {
        // Without access, each gated command answers with blokada.czat; after unlocking, a panic
        // lock on "*" switches the answer to blokada_admin.komenda.
        List<String> komendy = List.of("/potrzebujepomocy", "/talmelix kto", "/talmelix muzyka", "/talmelix oficer Ala");
        for (String c : komendy) assertTrue(Gra.linia(c).contains(Jezyk.t("blokada.czat")), c);
        Gra.odblokuj();
        BlokadyAdmina.odebrano(JsonParser.parseString(
                "{\"blokady\":{\"serwery\":[{\"id\":\"*\",\"panik\":{\"od\":1}}]}}").getAsJsonObject());
        for (String c : komendy) assertTrue(Gra.linia(c).contains(Jezyk.t("blokada_admin.komenda")), c);
    }

    /** The language chosen in the menu survives a restart (Konfig from the file, Jezyk.ustaw). */
    @Test
    void jezykPoRestarcie() {
        // The Polish text is captured before switching, so the test can show the later output is
        // in a different language.
        String pl = Jezyk.t("cmd.status_brak_klucza");
        try {
            menu();
            // The language button shows the current code in upper case; clicking it and then
            // "English" saves the choice.
            Pomoc.klik(Jezyk.kod().toUpperCase(Locale.ROOT));
            Pomoc.klik("English");
            // Resetting and then applying the language read back from the saved file stands for a
            // restart.
            Jezyk.ustaw("");
            Jezyk.ustaw(Konfig.wczytaj().jezyk);
            assertEquals("en", Jezyk.kod());
            String out = Gra.linia("/talmelix status");
            assertTrue(out.contains(Jezyk.t("cmd.status_brak_klucza")) && !out.contains(pl), out);
        } finally {
            // The saved language is cleared and the default applied again, so later tests run in
            // the starting language.
            TalmelixClient.konfig.jezyk = "";
            TalmelixClient.konfig.zapisz();
            Jezyk.ustaw("");
        }
    }

    /** The start's lines through Gra.linia each give readable output, and nothing passes the access check. */
    @Test
    void linieStartu() {
        // Pairs of an input line and a substring its output must contain; order matters, since the
        // tick opens the menu the key tap queued and "screen" then reads it.
        String[][] linie = {
            {"/talmelix status", Jezyk.t("cmd.status_brak_klucza")},
            {"key key.talmelix.menu tap", "[klawisz] key.talmelix.menu (Right Shift) tap"},
            {"tick", "[ekran] otwarty: MenuTemerii"},
            {"screen", Jezyk.t("menu.stan.zablokowane")},
            {"join play.example.org", "[swiat] play.example.org: Steve"},
            {"chat Alex was slain by Steve", "[czat] Alex was slain by Steve"},
            {"hud", "[hud] (bez tekstu)"},
            {"world", "[swiat] "},
        };
        for (String[] l : linie) {
            if (l[0].equals("screen")) czekajMs(200); // menu wjeżdża przez 160 ms
            String out = Gra.linia(l[0]);
            assertTrue(out.contains(l[1]) && !out.contains("[blad]"), l[0] + " -> " + out);
        }
    }

    /**
     * Every resource path the code names is on the class path (the list below;
     * families named through enums come from the enums), every mixin of the config exists, and the
     * post effect's own shaders are there.
     */
    @Test
    void zasoby() throws Exception {
        // Builds the list of class-path resources that must exist; it is compared against the
        // loader at the end.
        String a = "assets/talmelix/";
        List<String> s = new ArrayList<>(List.of("fabric.mod.json", "talmelix.mixins.json", a + "changelog.json",
                a + "muzyka/media.ps1", a + "post_effect/wyglad.json", a + "shaders/core/napis.fsh"));
        // Each group is a folder prefix, a suffix and space-separated names: the menu row gives
        // assets/talmelix/textures/gui/sprites/menu/panel.png and four more.
        String[][] grupy = {
            {"modele/", "", "primal/trex.bbmodel sahur.bbmodel uszy_teemo.json zakolanowki_lapki.json"},
            {"textures/", ".png", "celownik/lilia zabojstwa/herb_zloty gui/strzalka gui/wiz/poswiata gui/wiz/tarcza "
                + "gui/sprites/logo_menu kosmetyki/uszy kosmetyki/uszy_teemo kosmetyki/zakolanowki_lapki "
                + "kosmetyki/zakolanowki_biale"},
            {"textures/gui/sprites/menu/", ".png", "panel panel_obrys maly maly_obrys kolo"},
            {"textures/gui/ping/", ".png", "pierscien officer_crown leader_banner uszy pierniczek narz_reka narz_pioro "
                + "narz_tekst narz_punkt narz_gumka narz_kosz menu_druzyna menu_mapa menu_staty menu_moduly "
                + "menu_kosmetyki menu_konto menu_ogloszenia menu_changelog"},
            {"textures/kosmetyki/peleryny/", ".png", "lilie lilie_hd lilie_hd_poswiata dowodztwo dowodztwo_hd "
                + "dowodztwo_hd_poswiata"},
        };
        for (String[] g : grupy) for (String n : g[2].split(" ")) s.add(a + g[0] + n + g[1]);
        for (String k : Jezyk.KODY) s.add(a + "jezyk/" + k + ".json");
        for (PingType t : PingType.values()) s.add(a + "textures/gui/ping/" + t.ikona + ".png");
        for (Modul m : Modul.values()) s.add(a + "textures/gui/ping/" + m.ikona + ".png");
        for (Szafa.Miejsce m : Szafa.Miejsce.values()) s.add(a + "textures/gui/ping/" + m.ikona + ".png");
        for (PodgladEfektu p : PodgladEfektu.values())
            s.add(a + "textures/zabojstwa/podglad_" + p.name().toLowerCase(Locale.ROOT) + ".png");
        // PIKSEL is left out of the font list, so it needs no font JSON.
        for (String c : Napis.CZCIONKI) if (!c.equals("PIKSEL")) s.add(a + "font/" + c.toLowerCase(Locale.ROOT) + ".json");

        JsonObject mixiny = json("talmelix.mixins.json");
        // Each client mixin name is turned into a class file path under the mixin package, with
        // dots replaced by slashes.
        for (var m : mixiny.getAsJsonArray("client"))
            s.add(mixiny.get("package").getAsString().replace('.', '/') + "/" + m.getAsString() + ".class");
        // Every "talmelix:<path>" id inside the post effect JSON maps to shaders/<path>.fsh.
        Matcher m = Pattern.compile("\"talmelix:([a-z_/]+)\"").matcher(json("assets/talmelix/post_effect/wyglad.json").toString());
        while (m.find()) s.add(a + "shaders/" + m.group(1) + ".fsh");

        // Comparing with an empty list makes a failure print every missing path at once.
        List<String> brak = s.stream().filter(p -> getClass().getClassLoader().getResource(p) == null).toList();
        assertEquals(List.of(), brak);
    }

    // ---- pomocnicze --------------------------------------------------------------------------

    /** Łączy z przekaźnikiem testowym na danym kluczu i czeka na odblokowanie. */
    private static void polacz(String klucz) {
        // Sets key and address, reconnects, and waits until Dostep reports unlocked; callers rely
        // on this before sending to the relay.
        TalmelixClient.konfig.klucz = klucz;
        TalmelixClient.konfig.przekaznik = relay.adres();
        TalmelixClient.przekaznik.polaczPonownie();
        assertTrue(Gra.czekaj(Dostep::odblokowany));
    }

    /** Otwiera menu klawiszem; panel nowej aktualizacji, gdy wyskoczy, zamyka jak gracz. */
    private static void menu() {
        Gra.linia("key key.talmelix.menu tap");
        assertTrue(Gra.linia("tick").contains("otwarty: MenuTemerii"));
        czekajMs(200); // menu wjeżdża przez 160 ms
        // The update panel's close button is detected in the screen listing by its text between a
        // space and a newline, and clicked only when present.
        if (Gra.linia("screen").contains(" " + Jezyk.t("akt.zamknij") + "\n")) Pomoc.klik(Jezyk.t("akt.zamknij"));
    }

    /** Ticki, aż wypisane zawiera tekst (najwyżej ok. 10 s); zwraca wszystko, co wypisały. */
    private static String czekajNa(String tekst) {
        StringBuilder sb = new StringBuilder();
        // At most 200 ticks 50 ms apart, about 10 s; the output of every tick is kept, so callers
        // can check messages that came before the awaited text.
        for (int i = 0; i < 200 && sb.indexOf(tekst) < 0; i++) {
            sb.append(Gra.linia("tick"));
            czekajMs(50);
        }
        return sb.toString();
    }

    private static void czekajMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Komendy moda w nowym dyspozytorze, zarejestrowane tak jak przy starcie gry. */
    private static CommandDispatcher<FabricClientCommandSource> komendy() {
        CommandDispatcher<FabricClientCommandSource> d = new CommandDispatcher<>();
        // Invoking the event's invoker runs every registered callback against this dispatcher,
        // with an empty anonymous CommandBuildContext.
        ClientCommandRegistrationCallback.EVENT.invoker().register(d, new CommandBuildContext() { });
        return d;
    }

    private static List<String> podpowiedzi(String linia) {
        // Suggestions come from a fresh dispatcher with a new source; join() waits for the
        // completion future.
        return komendy().getCompletionSuggestions(linia, new FabricClientCommandSource()).join().getList().stream()
                .map(Suggestion::getText).toList();
    }

    private JsonObject json(String sciezka) throws Exception {
        // The class loader is given the path with no leading slash, unlike the "/fabric.mod.json"
        // lookup through the class in start().
        try (var r = new InputStreamReader(getClass().getClassLoader().getResourceAsStream(sciezka), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }
}
