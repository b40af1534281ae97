/* Team chat screen, chat HUD and popup, GIFs in chat, server invites. */
package pl.talmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pl.talmelix.czat.Czat;
import pl.talmelix.czat.CzatWidok;
import pl.talmelix.czat.GifSzukaj;
import pl.talmelix.czat.GifUlubione;
import pl.talmelix.czat.Gify;

class CzatTest {

    private static PrzekaznikTestowy relay;

    @BeforeAll
    static void start() throws InterruptedException {
        relay = PrzekaznikTestowy.uruchom();
    }

    @AfterAll
    static void koniec() throws InterruptedException {
        relay.zamknij();
    }

    @BeforeEach
    void przed() {
        Gra.wyczysc(); // najpierw gra (serwery zastępcze, certyfikat)
        Czat.testWyczysc();
    }

    @AfterEach
    void po() {
        Gra.wyczysc();
        Czat.testWyczysc();
    }

    /** Za bramką, z przekaźnikiem testowym (łączy, gdy trzeba). */
    private static void polacz() {
        Gra.odblokuj();
        if (TalmelixClient.przekaznik.potwierdzony() && TalmelixClient.konfig.przekaznik.equals(relay.adres())) return;
        Gra.linia("/talmelix przekaznik " + relay.adres());
        assertTrue(Gra.czekaj(() -> TalmelixClient.przekaznik.potwierdzony()));
    }

    /** Za bramką, bez przekaźnika. */
    private static void rozlacz() {
        Gra.odblokuj();
        TalmelixClient.konfig.przekaznik = "";
        TalmelixClient.przekaznik.polaczPonownie();
    }

    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /** Wiadomość czatu od przekaźnika, jak ją rozsyła innym. */
    private static void odAlexa(String id, String tekst, String doKogo) {
        JsonObject o = json("{\"t\":\"czat\",\"autor\":\"Alex\"}");
        o.addProperty("id", id);
        o.addProperty("tekst", tekst);
        o.addProperty("kiedy", System.currentTimeMillis());
        if (doKogo != null) o.addProperty("do", doKogo);
        relay.wyslij(o);
        assertTrue(Gra.czekaj(() -> Czat.ostatnie(200).stream().anyMatch(w -> w.id().equals(id))));
    }

    private static List<String> teksty(String kanal) {
        return Czat.wiadomosci(kanal).stream().map(Czat.Wiadomosc::tekst).toList();
    }

    /** U opens the chat on the channel with news, unread counts clear there, Tab switches channel, "@nick text" goes privately through the relay. */
    @Test
    void ekranCzatu() throws Exception {
        polacz();
        relay.wyslij(json("{\"t\":\"obecni\",\"gracze\":[{\"nick\":\"Alex\",\"serwer\":\"play.example.org\"}]}"));
        odAlexa("m1", "psst", "Steve");
        assertEquals(1, Czat.nieprzeczytane("alex"));
        Gra.linie("key key.talmelix.czat tap", "tick");
        Thread.sleep(200); // panel wjeżdża 140 ms
        String ekran = Gra.linia("screen");
        assertTrue(ekran.contains(CzatWidok.nazwa("Alex")), ekran);
        assertTrue(ekran.contains(Jezyk.t("czat.do_mnie", "Alex") + ": psst"), ekran);
        assertEquals(0, Czat.nieprzeczytane("alex"));
        assertTrue(Gra.linie("press tab", "screen").contains(Jezyk.t("czat.pusto"))); // kanał ogólny
        Gra.linie("type @alex siema", "press enter");
        assertTrue(Gra.czekaj(() -> relay.typu("czat").stream().anyMatch(o -> o.get("tekst").getAsString().equals("siema"))));
        JsonObject w = relay.typu("czat").stream().filter(o -> o.get("tekst").getAsString().equals("siema")).findFirst().get();
        assertEquals("Alex", w.get("do").getAsString());
        assertTrue(Gra.linia("screen").contains("[ekran] brak"));
    }

    /** Without a relay a sent line comes back locally, and the history is saved to czat.json. */
    @Test
    void bezPrzekaznika() throws Exception {
        rozlacz();
        Files.deleteIfExists(Czat.plik());
        Gra.linie("key key.talmelix.czat tap", "tick", "type hej wszystkim", "press enter");
        List<Czat.Wiadomosc> l = Czat.wiadomosci("");
        assertEquals(1, l.size());
        assertEquals("Steve", l.get(0).autor());
        assertEquals("hej wszystkim", l.get(0).tekst());
        Thread.sleep(2100); // zapis po 2 s
        Gra.linia("tick");
        assertTrue(Files.readString(Czat.plik()).contains("hej wszystkim"));
    }

    /** Received messages: duplicate ids and muted authors dropped, 150 kept in general, 80 per private channel, 30 conversations; popups per czatPowiadomienia. */
    @Test
    void regulyOdbioru() {
        Gra.odblokuj();
        long t = System.currentTimeMillis();
        for (int i = 0; i < 155; i++) Czat.odebrano(new Czat.Wiadomosc("g" + i, "Alex", false, "g" + i, t + i, null));
        Czat.odebrano(new Czat.Wiadomosc("g154", "Alex", false, "kopia", t, null));
        assertEquals(150, Czat.wiadomosci("").size());
        assertEquals("g5", teksty("").get(0));
        TalmelixClient.konfig.czatWyciszeni.add("troll");
        Czat.odebrano(new Czat.Wiadomosc("x", "Troll", false, "spam", t, null));
        TalmelixClient.konfig.czatWyciszeni.remove("troll");
        assertFalse(teksty("").contains("spam"));
        for (int i = 0; i < 85; i++) Czat.odebrano(new Czat.Wiadomosc("p" + i, "Alex", false, "p" + i, t + i, "Steve"));
        assertEquals(80, Czat.wiadomosci("alex").size());
        for (int i = 0; i < 32; i++) Czat.odebrano(new Czat.Wiadomosc("r" + i, "Gracz" + i, false, "hej", t + 1000 + i, "Steve"));
        assertEquals(30, Czat.rozmowy().size());
        assertFalse(Czat.rozmowy().contains("Alex")); // najdawniejsza rozmowa wypada
        assertEquals(List.of(), Czat.wiadomosci("gracz0"));
        TalmelixClient.konfig.czatPowiadomienia = "PRYWATNE";
        try {
            Czat.schowajPowiadomienie();
            Czat.odebrano(new Czat.Wiadomosc("o1", "Alex", false, "ogólna", t, null));
            assertNull(Czat.powiadomienie());
            Czat.odebrano(new Czat.Wiadomosc("o2", "Alex", false, "prywatna", t, "Steve"));
            assertEquals("o2", Czat.powiadomienie().id());
        } finally {
            TalmelixClient.konfig.czatPowiadomienia = "WSZYSTKIE";
        }
    }

    /** An incoming message shows on the chat overlay and as a popup with the reply key; both hide while the chat screen is open. */
    @Test
    void nakladkaIPowiadomienie() throws Exception {
        polacz();
        Gra.linia("join play.example.org");
        odAlexa("h1", "Kto idzie na smoka?", null);
        Thread.sleep(250); // powiadomienie wjeżdża 220 ms
        String hud = Gra.linia("hud");
        assertTrue(hud.contains("Alex: Kto idzie na smoka?"), hud);
        String klawisz = TalmelixClient.klawiszCzat.getTranslatedKeyMessage().getString();
        assertTrue(hud.contains(Jezyk.t("czat.odpowiedz", klawisz)), hud);
        Gra.linie("key key.talmelix.czat tap", "tick");
        assertFalse(Gra.linia("hud").contains("smoka"));
    }

    /** The chat's GIF picker shows trending GIFs, searches by tag, stars a favourite (saved), and a click sends the GIF, which then loads with its frames. */
    @Test
    void wyszukiwarkaGifow() throws Exception {
        rozlacz();
        String kot = "https://static.klipy.com/gify/kot.gif";
        if (GifUlubione.czy(kot)) GifUlubione.przelacz(kot);
        Gra.linie("key key.talmelix.czat tap", "tick", "click 250 408", "click 400 133"); // przycisk GIF, zakładka Szukaj
        String f = GifSzukaj.fraza() == null ? "" : GifSzukaj.fraza();
        for (int i = 0; i < f.length(); i++) Gra.linia("press backspace");
        Gra.linia("press enter");
        assertTrue(Gra.czekaj(() -> GifSzukaj.stan() == GifSzukaj.Stan.OK && "".equals(GifSzukaj.fraza())));
        assertEquals(4, GifSzukaj.wyniki().size());
        Gra.linie("type kot", "press enter");
        assertTrue(Gra.czekaj(() -> GifSzukaj.stan() == GifSzukaj.Stan.OK && "kot".equals(GifSzukaj.fraza())));
        assertEquals(List.of(kot), GifSzukaj.wyniki().stream().map(GifSzukaj.Wynik::url).toList());
        Gra.linia("click 395 178"); // gwiazdka w rogu kafelka
        assertTrue(GifUlubione.czy(kot));
        assertTrue(Files.readString(GifUlubione.plik()).contains(kot));
        Gra.linia("click 364 200"); // kafelek
        assertEquals(List.of(kot), teksty(""));
        assertTrue(Gra.czekaj(() -> Gify.stan(kot) != Gify.Stan.LADUJE));
        assertEquals(Gify.Stan.GOTOWY, Gify.stan(kot));
        assertEquals(2, Gify.testKlatek(kot));
        GifUlubione.przelacz(kot);
    }

    /** Tenor, Giphy and Klipy page links are sent as their GIF files; a Discord attachment loads through the signed link. */
    @Test
    void stronyGifowIDiscord() {
        rozlacz();
        Czat.wyslij("", "https://tenor.com/view/serce-bije-gif-123");
        Czat.wyslij("", "https://giphy.com/gifs/pilka-Pilka4Hop");
        Czat.wyslij("", "https://klipy.com/gifs/ogien-plonie");
        assertTrue(Gra.czekaj(() -> Czat.wiadomosci("").size() == 3));
        assertEquals(Set.of("https://media.tenor.com/Serce2BijeAAAAC/serce.gif", "https://i.giphy.com/Pilka4Hop.gif",
                "https://static.klipy.com/gify/ogien.gif"), Set.copyOf(teksty("")));
        String d = "https://cdn.discordapp.com/attachments/123456789/987654321/kot.gif";
        Czat.wyslij("", d + "?ex=1&is=2&hm=3");
        Gra.linie("join play.example.org", "hud");
        assertTrue(Gify.wCache().contains(d));
        assertTrue(Gra.czekaj(() -> Gify.stan(d) != Gify.Stan.LADUJE));
        assertEquals(Gify.Stan.GOTOWY, Gify.stan(d));
    }

    /** The favourites tab imports GIF links (files and pages) from the clipboard and skips other text. */
    @Test
    void importUlubionych() {
        rozlacz();
        String a = "https://media.tenor.com/Kot7MiauAAAAC/kot.gif", b = "https://static.klipy.com/gify/pilka.gif";
        for (String u : List.of(a, b)) if (GifUlubione.czy(u)) GifUlubione.przelacz(u);
        Minecraft.getInstance().keyboardHandler.setClipboard("zobacz: https://tenor.com/view/kot-macha-lapa-gif-7, " + b + " i tyle");
        Gra.linie("key key.talmelix.czat tap", "tick", "click 250 408", "click 340 133", "click 585 412"); // GIF, Ulubione, Importuj
        assertTrue(Gra.czekaj(() -> GifUlubione.czy(a) && GifUlubione.czy(b)));
        assertEquals(List.of(a, b), GifUlubione.lista().subList(0, 2));
        GifUlubione.przelacz(a);
        GifUlubione.przelacz(b);
    }

    /** GIF addresses: only https files (.gif) on the trusted hosts, default port, no user; Discord proxies and attachment queries and other Tenor formats normalised. */
    @Test
    void adresyGifow() {
        assertEquals("https://media.tenor.com/x/y.gif", Gify.media(" <https://media.tenor.com/x/y.gif> "));
        for (String zly : List.of("http://media.tenor.com/x/y.gif", "https://evil.example/y.gif",
                "https://media.tenor.com:8443/x/y.gif", "https://u@media.tenor.com/x/y.gif",
                "https://media.tenor.com/x/y.png", "https://media.tenor.com/x/y z.gif", "tekst"))
            assertNull(Gify.media(zly), zly);
        assertEquals("https://cdn.discordapp.com/attachments/123456/654321/a.gif",
                Gify.media("https://media.discordapp.net/attachments/123456/654321/a.gif?ex=1&hm=2"));
        assertEquals("https://media.tenor.com/x/y.gif",
                Gify.media("https://images-ext-1.discordapp.net/external/abc/https/media.tenor.com/x/y.gif?w=1"));
        assertEquals("https://media.tenor.com/AbCdAAAAC/kot.gif", Gify.media("https://media.tenor.com/AbCdAAPo/kot.mp4"));
        assertTrue(Gify.strona("https://tenor.com/pl/view/kot-gif-1") && Gify.strona("https://klipy.com/gifs/kot"));
        assertFalse(Gify.strona("https://static.klipy.com/gify/kot.gif"));
    }

    /** An invite sends your server privately; a received one, clicked on its card in the menu, asks to confirm, and yes leaves the world and connects. */
    @Test
    void zaproszenia() {
        polacz();
        relay.wyslij(json("{\"t\":\"obecni\",\"gracze\":[{\"nick\":\"Alex\"}]}"));
        assertFalse(Czat.zapros("Alex")); // bez serwera nie ma czego wysłać
        Gra.linia("join play.example.org");
        assertTrue(Czat.zapros("Alex"));
        assertTrue(Gra.czekaj(() -> relay.typu("czat").stream().anyMatch(o ->
                o.get("tekst").getAsString().equals("[serwer] play.example.org") && o.get("do").getAsString().equals("Alex"))));
        odAlexa("z1", "[serwer] mc.example.net:25566", "Steve");
        String adres = Czat.zaproszenie(Czat.wiadomosci("alex").get(0));
        assertEquals("mc.example.net:25566", adres);
        Pomoc.menu();
        Pomoc.klik(Jezyk.t("menu.zakladka.KONTO"));
        Pomoc.klik("Alex");
        Pomoc.klik(Jezyk.t("zapr.kliknij"));
        String ekran = Gra.linia("screen");
        assertTrue(ekran.contains(Jezyk.t("zapr.pytanie", adres)) && ekran.contains(Jezyk.t("zapr.rozlaczy")), ekran);
        assertTrue(Pomoc.klik("gui.yes").contains("[polacz] " + adres));
        assertNull(Minecraft.getInstance().level);
        for (String zle : List.of("[serwer] zły adres", "[serwer] a.b:1:2", "zaproszenie: play.example.org"))
            assertNull(Czat.zaproszenie(new Czat.Wiadomosc("x", "Alex", false, zle, 0, null)), zle);
    }
}
