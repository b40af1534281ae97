/* Auto-update (manifest on the serwer-gry.example stand-in), installer, post-restart state, clean-up. */
package pl.talmelix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pl.talmelix.aktualizacje.Aktualizator;
import pl.talmelix.aktualizacje.Instalator;

/**
 * The tests share one update folder, so each one starts and ends in the same state: the verified
 * jar NOWY waits in it and nothing else does. The setup only waits for the game's own check to
 * finish, and the teardown rebuilds the state afterwards.
 */
class AktualizacjeTest {

    /** Jar, który serwer zastępczy podaje w manifeście. */
    private static final Path JAR_SERWERA = Path.of("stubs/serwery/dane/pliki/talmelix-26.2.9.jar");
    private static final String NOWY = "talmelix-26.2.9.jar";

    /**
     * The update folder from Aktualizator.folder(); the helpers and assertions below all resolve
     * their files against it.
     */
    private Path folder;

    @BeforeEach
    void przed() {
        Gra.linia("tick"); // najpierw gra: serwery zastępcze i ich certyfikat, dopiero potem klienci HTTPS
        folder = Aktualizator.folder();
        // Waits for the check started with the game to finish, so its downloads do not race the
        // files each test writes or deletes.
        assertTrue(Gra.czekaj(() -> !Aktualizator.pracuje())); // sprawdzenie przy starcie gry
    }

    /** Stan jak po starcie gry: jar świeżo pobrany i zweryfikowany czeka, tryb AUTO, nic więcej w folderze. */
    @AfterEach
    void po() throws Exception {
        // Two tests switch updates to WYLACZONE, so the mode goes back to AUTO before the fresh
        // check below.
        TalmelixClient.konfig.aktualizacje = "AUTO";
        usun(FabricLoader.getInstance().getGameDir().resolve("mods"));
        // Removes the backup, log, install marker, manifest and jar, then runs a forced check so
        // the jar is downloaded and verified again.
        for (String n : List.of("zapas", "instalator.log", "zainstalowano.txt", "manifest.json", NOWY)) usun(folder.resolve(n));
        Aktualizator.sprawdz(true);
        assertTrue(Gra.czekaj(() -> !Aktualizator.pracuje()));
        Gra.wyczysc();
    }

    private static void usun(Path p) throws Exception {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Files.walk yields a directory before its contents. Reverse order puts each child
            // before its parent, so every directory is empty by the time it is deleted.
            for (Path x : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(x);
        }
    }

    private List<String> jary() throws Exception {
        try (Stream<Path> s = Files.list(folder)) {
            // Only names starting with "talmelix-" are kept, so leftover .part files count as jars
            // here but manifest.json and the log do not. Sorting makes the list comparable with
            // List.of.
            return s.map(p -> p.getFileName().toString()).filter(n -> n.startsWith("talmelix-")).sorted().toList();
        }
    }

    /**
     * Values are pasted into the JSON without escaping, so they must not contain quotes.
     */
    private static String manifest(String wersja, String url, String sha, long rozmiar, String mc) {
        return "{\"wersja\":\"" + wersja + "\",\"url\":\"" + url + "\",\"sha256\":\"" + sha + "\",\"rozmiar\":" + rozmiar
                + ",\"mc\":\"" + mc + "\"}";
    }

    /** The update check reads the stand-in's manifest, downloads the newer jar and verifies it (size, SHA-256); the manifest is kept for the next start. */
    @Test
    void pobieraISprawdza() throws Exception {
        // Without the jar and the saved manifest, the check has to download and verify everything.
        Files.deleteIfExists(folder.resolve(NOWY));
        Files.deleteIfExists(folder.resolve("manifest.json"));
        Aktualizator.sprawdz(true);
        assertTrue(Gra.czekaj(() -> !Aktualizator.pracuje()));
        // The error text is the assertion message, so a failed download shows its reason.
        assertEquals(Aktualizator.Stan.GOTOWA, Aktualizator.stan(), Aktualizator.blad());
        assertEquals("26.2.9", Aktualizator.najnowszy().wersja());
        assertArrayEquals(Files.readAllBytes(JAR_SERWERA), Files.readAllBytes(folder.resolve(NOWY)));
        assertEquals(List.of(NOWY), jary());
        // The manifest saved to disk must carry the SHA-256 of the jar the server sent.
        Aktualizator.Manifest m = Aktualizator.parsuj(Files.readString(folder.resolve("manifest.json")));
        assertEquals(Instalator.skrot(JAR_SERWERA), m.sha256());
    }

    /** After the game exits the installer (a separate process) swaps the jar in mods/ for the verified one, backs up the old one and leaves a marker; the next start reports the installed version once. */
    @Test
    void instalujePoWyjsciu() throws Exception {
        Path mods = Files.createDirectories(FabricLoader.getInstance().getGameDir().resolve("mods"));
        Path stary = Files.writeString(mods.resolve("talmelix-26.2.1.jar"), "stary");
        // The process exits at once, and its pid tells the installer which game to wait for.
        Process gra = new ProcessBuilder("true").start(); // gra, która już się zamknęła
        gra.waitFor();
        // The installer runs in its own JVM from the same classes location as the test's
        // Instalator.
        Path klasy = Path.of(Instalator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Arguments are the game pid, the old jar, the new jar, the expected SHA-256 and the
        // backup folder. Output goes to instalator.log, which is printed if the exit code is not
        // 0.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                klasy.toString(), Instalator.class.getName(), String.valueOf(gra.pid()), stary.toString(),
                folder.resolve(NOWY).toString(), Instalator.skrot(JAR_SERWERA), folder.resolve("zapas").toString())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(folder.resolve("instalator.log").toFile())).start();
        assertEquals(0, p.waitFor(), Files.readString(folder.resolve("instalator.log")));
        try (Stream<Path> s = Files.list(mods)) {
            // mods/ must hold only the new jar; the old one has been moved out.
            assertEquals(List.of(mods.resolve(NOWY)), s.toList());
        }
        assertArrayEquals(Files.readAllBytes(JAR_SERWERA), Files.readAllBytes(mods.resolve(NOWY)));
        // The old jar keeps its name inside the backup folder.
        assertEquals("stary", Files.readString(folder.resolve("zapas/talmelix-26.2.1.jar")));
        assertEquals(NOWY, Files.readString(folder.resolve("zainstalowano.txt")));
        // Po restarcie działa wersja z zapisanego manifestu (tu: wersja, w której gra chodzi).
        String teraz = Aktualizator.wersja();
        // A manifest naming the running version stands in for the one saved before the restart.
        Files.writeString(folder.resolve("manifest.json"), manifest(teraz, "https://serwer-gry.example/pliki/talmelix-"
                + teraz + ".jar", Instalator.skrot(JAR_SERWERA), 1, "26.2"));
        TalmelixClient.konfig.aktualizacje = "WYLACZONE";
        Aktualizator.start();
        assertEquals(Aktualizator.Stan.ZAINSTALOWANO, Aktualizator.stan());
        assertEquals(teraz, Aktualizator.najnowszy().wersja());
        // The marker is removed on start, so the installed version is reported only once.
        assertFalse(Files.exists(folder.resolve("zainstalowano.txt")));
    }

    /** A cleaned update folder keeps only the current jar: on start older jars and unfinished .part files go, the verified waiting jar stays (GOTOWA). */
    @Test
    void sprzatanieZostawiaBiezacyJar() throws Exception {
        // Relies on the state left by the setup and the teardown: only the verified jar.
        assertEquals(List.of(NOWY), jary());
        // Older jars plus unfinished .part downloads, one of them for the current jar's own name.
        for (String n : List.of("talmelix-26.2.0.jar", "talmelix-26.2.1.jar", "talmelix-26.2.9.jar.part", "talmelix-26.3.0.jar.part"))
            Files.writeString(folder.resolve(n), "stare");
        TalmelixClient.konfig.aktualizacje = "WYLACZONE";
        Aktualizator.start();
        assertEquals(List.of(NOWY), jary());
        assertEquals(Aktualizator.Stan.GOTOWA, Aktualizator.stan());
    }

    /** Update verification: manifest fields, version compare, Minecraft line, allowed addresses, and a download of the wrong size or SHA-256 rejected with nothing left behind. */
    @Test
    void weryfikacja() throws Exception {
        // 64 hex digits is the length of a SHA-256 digest.
        String sha = "a".repeat(64), url = "https://serwer-gry.example/pliki/x.jar";
        assertEquals("26.2.5", Aktualizator.parsuj(manifest("26.2.5", url, sha, 10, "26.2")).wersja());
        // Rejected manifests include ones with missing sha256 and mc fields, a non-numeric version
        // part, a short hash and a zero size. 67108865 is one byte over 64 MiB (67108864).
        for (String zly : List.of("{\"wersja\":\"26.2.5\",\"url\":\"" + url + "\",\"rozmiar\":10}", manifest("26.2.x", url, sha, 10, ""),
                manifest("26.2.5", url, "abc", 10, ""), manifest("26.2.5", url, sha, 0, ""), manifest("26.2.5", url, sha, 67108865, "")))
            assertThrows(RuntimeException.class, () -> Aktualizator.parsuj(zly), zly);
        // Parts compare as numbers: 10 beats 9, and 26.2.0 equals 26.2, so it is not newer.
        assertTrue(Aktualizator.nowsza("26.2.10", "26.2.9") && Aktualizator.nowsza("26.2.1", "26.2"));
        assertFalse(Aktualizator.nowsza("26.2.0", "26.2") || Aktualizator.nowsza("26.2.0", "26.2.1"));
        assertTrue(Aktualizator.taSamaLinia("26.2.1", "26.2"));
        assertFalse(Aktualizator.taSamaLinia("26.1", "26.2") || Aktualizator.taSamaLinia("26", "26"));
        // The allowed host and its www form pass over https on the default port 443. Plain http,
        // another port, user info and a longer host that starts with the allowed name all fail.
        assertTrue(Aktualizator.dozwolony(URI.create(url)) && Aktualizator.dozwolony(URI.create("https://www.serwer-gry.example:443/a")));
        for (String zly : List.of("http://serwer-gry.example/a", "https://serwer-gry.example:8443/a",
                "https://u@serwer-gry.example/a", "https://serwer-gry.example.evil.example/a"))
            assertFalse(Aktualizator.dozwolony(URI.create(zly)), zly);

        byte[] jar = "nowy jar".getBytes(StandardCharsets.UTF_8);
        String dobry = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));
        // "inny jar" has the same 8 bytes as "nowy jar" but different contents, so it fails only
        // the hash. The longer text fails the size first.
        Aktualizator.Zrodlo wiecej = u -> new ByteArrayInputStream("nowy jar i coś jeszcze".getBytes(StandardCharsets.UTF_8));
        Aktualizator.Zrodlo inny = u -> new ByteArrayInputStream("inny jar".getBytes(StandardCharsets.UTF_8));
        Aktualizator.Zrodlo ten = u -> new ByteArrayInputStream(jar);
        assertEquals(Aktualizator.Stan.BLAD, Aktualizator.przetworz(Aktualizator.parsuj(manifest("26.2.5", url, dobry, jar.length, "26.2")), wiecej, true));
        assertEquals(Aktualizator.Stan.BLAD, Aktualizator.przetworz(Aktualizator.parsuj(manifest("26.2.5", url, dobry, jar.length, "26.2")), inny, true));
        // A rejected download leaves no file behind; the folder still holds only the verified jar.
        assertEquals(List.of(NOWY), jary());
        // Correct bytes from an address that is not allowed still end in BLAD.
        assertEquals(Aktualizator.Stan.BLAD, Aktualizator.przetworz(Aktualizator.parsuj(manifest("26.2.5", "https://evil.example/x.jar", dobry, 8, "26.2")), ten, true));
        // A jar for another Minecraft line is not taken, and the error text names that line.
        assertEquals(Aktualizator.Stan.NAJNOWSZA, Aktualizator.przetworz(Aktualizator.parsuj(manifest("26.2.5", url, dobry, 8, "26.1")), ten, true));
        assertTrue(Aktualizator.blad().contains("26.1"));
        // A manifest with the running version means nothing newer is available.
        assertEquals(Aktualizator.Stan.NAJNOWSZA, Aktualizator.przetworz(Aktualizator.parsuj(manifest(Aktualizator.wersja(), url, dobry, 8, "26.2")), ten, true));
    }
}
