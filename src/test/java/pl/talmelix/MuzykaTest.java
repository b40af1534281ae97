/* Now playing (lines of the Windows media script), music HUD, synced lyrics. */
package pl.talmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pl.talmelix.muzyka.Odtwarzacz;
import pl.talmelix.muzyka.Teksty;

class MuzykaTest {

    private Boolean muzyka;

    @BeforeEach
    void przed() {
        Gra.odblokuj();
        muzyka = TalmelixClient.konfig.moduly.put("MUZYKA", true); // włączony jak w zakładce Moduły
        Gra.linia("join play.example.org");
    }

    @AfterEach
    void po() {
        if (muzyka == null) TalmelixClient.konfig.moduly.remove("MUZYKA");
        else TalmelixClient.konfig.moduly.put("MUZYKA", muzyka);
        Odtwarzacz.ustawTestowy(null);
        Gra.wyczysc();
    }

    /**
     * Linia JSON ze skryptu media.ps1, podana tak, jak czytająca go pętla (Odtwarzacz.petla) podaje
     * ją dalej; PowerShella tu nie ma. Uwaga: tick bez Windows zatrzymuje odczyt i czyści utwór.
     */
    private static Odtwarzacz.Utwor skrypt(String json) throws Exception {
        Method m = Odtwarzacz.class.getDeclaredMethod("odbierz", String.class);
        m.setAccessible(true);
        m.invoke(null, json);
        return Odtwarzacz.utwor();
    }

    private static String utwor(String wykonawca, String tytul, long dlugosc, boolean gra, long pozycja) {
        return "{\"sesje\":\"Spotify.exe\",\"tytul\":\"" + tytul + "\",\"wykonawca\":\"" + wykonawca
                + "\",\"album\":\"\",\"dlugosc\":" + dlugosc + ",\"gra\":" + gra + ",\"pozycja\":" + pozycja
                + ",\"aplikacja\":\"Spotify.exe\",\"surowa\":" + pozycja + ",\"wiek\":20}";
    }

    /** Napisy jednej klatki HUD (bez cieni: cień jest czarny). */
    private static List<GuiGraphicsExtractor.Napis> hud() {
        var w = Minecraft.getInstance().getWindow();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(w.getGuiScaledWidth(), w.getGuiScaledHeight());
        HudElementRegistry.extractAll(g, DeltaTracker.ONE);
        return g.zabierzNapisy().stream().filter(n -> (n.kolor() & 0xFFFFFF) != 0).toList();
    }

    /** Napis rysowany znak po znaku, sklejony (bez spacji). */
    private static String znaki(List<GuiGraphicsExtractor.Napis> n) {
        StringBuilder sb = new StringBuilder();
        for (var x : n) if (x.tekst().length() == 1) sb.append(x.tekst());
        return sb.toString();
    }

    /** A track from the media script shows on the music card and pill with the line sung now, its synced lyrics looked up on the lyrics service. */
    @Test
    void terazGraZTekstem() throws Exception {
        String linia = utwor("Mira Wrzos", "Zielony kamień", 75_000, true, 9_000);
        Odtwarzacz.Utwor u = skrypt(linia);
        assertEquals("Mira Wrzos\0Zielony kamień", u.klucz());
        hud(); // pierwsza klatka zleca wyszukanie tekstu
        assertTrue(Gra.czekaj(() -> Teksty.stan(u) != -1));
        assertEquals(8, Teksty.stan(u));
        skrypt(linia);
        hud();
        Thread.sleep(500); // karta i pastylka wjeżdżają
        List<GuiGraphicsExtractor.Napis> n = hud();
        assertTrue(n.stream().anyMatch(x -> x.tekst().equals("Mira Wrzos")));
        String z = znaki(n);
        assertTrue(z.contains("Zielonykamień") && z.contains("Ciepłyjakdłońpodługimdniu"), z);
    }

    /** In the first seconds of a pause the unsung part of the lyric line shows dimmed (MuzykaHud fade clamped at 0). */
    @Test
    void pauzaPrzygasza() throws Exception {
        Odtwarzacz.Utwor u = skrypt(utwor("Zespół Próbny", "Pauza", 60_000, false, 2_000));
        Teksty.ustawTestowe(u, "[00:01.00]Jedna linia do zaśpiewania\n[00:20.00]Dalej");
        hud();
        Thread.sleep(450); // po wjeździe, przed końcem PO_PAUZIE
        List<GuiGraphicsExtractor.Napis> n = hud();
        int zaspiewany = n.stream().filter(x -> x.tekst().equals("J")).findFirst().orElseThrow().kolor() >>> 24;
        int dalszy = n.stream().filter(x -> x.tekst().equals("ś")).findFirst().orElseThrow().kolor() >>> 24;
        assertEquals(255, zaspiewany);
        assertTrue(dalszy < 128, "przygaszony: " + dalszy);
    }

    /** The script's lines: an error or a session without title clears the track, broken JSON keeps it, a steady position keeps its anchor, a seek moves it; paused position with offset, clamped to length; app names. */
    @Test
    void linieSkryptu() throws Exception {
        Odtwarzacz.Utwor a = skrypt(utwor("A", "B", 60_000, true, 10_000));
        assertEquals(a, skrypt(utwor("A", "B", 60_000, true, 10_050)));
        assertEquals(50_000, skrypt(utwor("A", "B", 60_000, true, 50_000)).pozycja());
        assertEquals(50_000, skrypt("{\"tytul\":").pozycja());
        assertNull(skrypt("{\"blad\":\"Brak WinRT\"}"));
        skrypt(utwor("A", "B", 60_000, true, 1));
        assertNull(skrypt("{\"sesje\":\"chrome.exe (pauza)\",\"tytul\":\" \"}"));
        TalmelixClient.konfig.muzKorekta = 2_000;
        try {
            assertEquals(61_000, skrypt(utwor("A", "B", 61_000, false, 60_000)).teraz());
            assertEquals(5_000, skrypt(utwor("A", "B", 61_000, false, 3_000)).teraz());
        } finally {
            TalmelixClient.konfig.muzKorekta = 0;
        }
        assertEquals(List.of("Spotify", "Firefox", "Player", "?"), List.of(Odtwarzacz.aplikacja("Spotify.exe"),
                Odtwarzacz.aplikacja("308046B0AF4A39CB"), Odtwarzacz.aplikacja("X.App_1!Player"), Odtwarzacz.aplikacja("")));
    }

    /** Lyrics lookup variants: channel suffixes, notes and guests dropped, an "Artist - Title" video name split; a video title finds its lyrics through the split, an unknown track ends with none. */
    @Test
    void wariantyWyszukiwania() throws Exception {
        assertEquals(List.of(new Teksty.Szukaj("Kapela Testowa", "Latarnia nad portem")),
                Teksty.warianty("Kapela Testowa - Topic", "Latarnia nad portem (Official Audio)"));
        assertEquals(new Teksty.Szukaj("A", "Piosenka"), Teksty.warianty("A feat. B, C", "Piosenka ft. D").get(0));
        assertEquals(List.of(new Teksty.Szukaj("Jakiś Kanał", "Kapela Testowa - Latarnia nad portem"),
                new Teksty.Szukaj("Kapela Testowa", "Latarnia nad portem")),
                Teksty.warianty("Jakiś Kanał", "Kapela Testowa - Latarnia nad portem [Official Video]"));
        Odtwarzacz.Utwor film = skrypt(utwor("Jakiś Kanał", "Kapela Testowa - Latarnia nad portem [Official Video]", 100_000, true, 0));
        Odtwarzacz.Utwor nic = skrypt(utwor("Nikt", "Cisza", 100_000, true, 0));
        Teksty.dla(film);
        Teksty.dla(nic);
        assertTrue(Gra.czekaj(() -> Teksty.stan(film) >= 0 && Teksty.stan(nic) >= 0));
        assertTrue(Teksty.stan(film) > 0);
        assertEquals(0, Teksty.stan(nic));
    }
}
