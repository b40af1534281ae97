/*
 * Keeps the mod up to date from a per-Minecraft-line JSON manifest fetched over HTTPS. A check
 * reads and validates the manifest with parsuj, then przetworz decides the outcome: nothing newer,
 * wrong Minecraft line, notify only, or download. Downloads go through pobierz, which checks size
 * and SHA-256 before the jar appears under its final name. The shared static state (stan,
 * najnowszy, gotowy) is written by the background check and read by the game thread. On the next
 * start poStarcie rebuilds that state from disk, and a shutdown hook hands the verified jar to a
 * separate Instalator process.
 */
package pl.talmelix.aktualizacje;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;

import pl.talmelix.TalmelixClient;

/**
 * Samodzielna aktualizacja moda. Przy starcie i okresowo sprawdza manifest, a gdy jest
 * nowsza wersja z tej samej linii Minecrafta — pobiera ją i sprawdza rozmiar oraz sumę
 * SHA-256. Instalacja następuje dopiero po zamknięciu gry, w osobnym procesie.
 *
 * Manifest:
 *   {"wersja":"…","url":"https://…","sha256":"…","rozmiar":123456,"mc":"…","zmiany":{"pl":"…","en":"…"}}
 *
 * Dozwolone są tylko adresy HTTPS do jednej domeny, bez przekierowań.
 */
public final class Aktualizator {
    private Aktualizator() {}

    /** Linia MC tej kompilacji. */
    public static final String LINIA_MC = "26.2";
    /** Manifest aktualizacji, osobny per linia MC. */
    public static final String MANIFEST = "https://serwer-gry.example/pliki/mod-" + LINIA_MC + ".json";

    /**
     * States shown to the player: BRAK before any check, GOTOWA once a verified jar waits for
     * exit, ZAINSTALOWANO after a restart onto the newly installed version.
     */
    public enum Stan { BRAK, SPRAWDZAM, NAJNOWSZA, DOSTEPNA, POBIERAM, GOTOWA, ZAINSTALOWANO, BLAD }

    /** Rozpoznane opcje trybu aktualizacji. */
    public static final String[] TRYBY = {"AUTO", "POWIADAMIAJ", "WYLACZONE"};
    /** Odstęp między sprawdzeniami: 30 minut. */
    private static final long CO_ILE_MS = 1800000L;
    /** Największy dopuszczalny rozmiar pliku aktualizacji: 64 MiB. */
    private static final long MAX_ROZMIAR = 67108864L;

    /**
     * Built only by parsuj, so wersja is 1–4 numeric segments, sha256 is 64 lowercase hex digits
     * and rozmiar is in 1..MAX_ROZMIAR; mc may be empty.
     */
    public record Manifest(String wersja, URI url, String sha256, long rozmiar, String mc, Map<String, String> zmiany) {
        /** Opis zmian w języku gracza; zapasowo EN (dla innych niż PL), na końcu PL. */
        public String zmiany(String jezyk) {
            String t = zmiany.get(jezyk);
            // A blank text counts as missing, so "de" falls back to "en" and then to "pl"; a
            // player with "pl" skips "en" entirely.
            if ((t == null || t.isBlank()) && !"pl".equals(jezyk)) t = zmiany.get("en");
            // If no language fits, the result is "" rather than null, so callers can print it
            // directly.
            return t != null && !t.isBlank() ? t : zmiany.getOrDefault("pl", "");
        }
    }

    /** Źródło danych pod podany adres. */
    public interface Zrodlo {
        /**
         * The caller owns the returned stream and must close it; both callers use
         * try-with-resources.
         */
        InputStream otworz(URI url) throws IOException;
    }

    /**
     * These fields are read on the game thread and written by the CompletableFuture worker, hence
     * volatile; they persist for the whole session.
     */
    private static volatile Stan stan = Stan.BRAK;
    private static volatile Manifest najnowszy;
    private static volatile String blad = "";
    private static volatile long ostatnio;
    /**
     * Set by sprawdz before the worker starts and cleared in its finally block, so only one check
     * runs at a time.
     */
    private static volatile boolean pracuje;
    /**
     * Path of a fully verified jar waiting to be installed; przyWyjsciu also requires stan GOTOWA
     * before it will use it.
     */
    private static volatile Path gotowy;
    private static volatile boolean zaplanowane;
    /** Ustawiane, gdy pojawi się coś nowego do pokazania graczowi. */
    public static volatile boolean nowe;

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER) // przekierowanie mogłoby wyprowadzić poza dozwolone adresy
            .build();

    /** Prawdziwe HTTPS (bez przekierowań i z kontrolą adresu). */
    public static final Zrodlo HTTPS = url -> {
        // The address is checked before any connection is made, so every caller of HTTPS,
        // including the changelog, is limited to the dozwolony hosts.
        if (!dozwolony(url)) throw new IOException("niedozwolony adres " + url);
        try {
            HttpResponse<InputStream> o = HTTP.send(HttpRequest.newBuilder(url)
                    .timeout(Duration.ofMinutes(5))
                    .header("User-Agent", "Talmelix-Client/" + wersja())
                    .GET().build(), HttpResponse.BodyHandlers.ofInputStream());
            // The body of a non-200 response is closed here, because the caller never receives it
            // and could not close it.
            if (o.statusCode() != 200) { o.body().close(); throw new IOException("HTTP " + o.statusCode()); }
            return o.body();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that HttpClient.send cleared, then reports the
            // interruption as an IOException so callers need only one catch.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    };

    public static Stan stan() { return stan; }
    public static Manifest najnowszy() { return najnowszy; }
    public static String blad() { return blad; }

    public static String wersja() {
        return FabricLoader.getInstance().getModContainer("talmelix")
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("0");
    }

    private static String wersjaMc() {
        return FabricLoader.getInstance().getModContainer("minecraft")
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("0");
    }

    /** Folder klienta: config/talmelix/aktualizacja. */
    public static Path folder() {
        return FabricLoader.getInstance().getConfigDir().resolve("talmelix").resolve("aktualizacja");
    }

    private static String tryb() {
        // Missing configuration or a null mode both count as AUTO; any other unknown string
        // behaves like POWIADAMIAJ in przetworz, because only "AUTO" enables downloading.
        String t = TalmelixClient.konfig == null ? "AUTO" : TalmelixClient.konfig.aktualizacje;
        return t == null ? "AUTO" : t;
    }

    // --- cykl życia --------------------------------------------------------

    /** Start klienta: najpierw dokończ instalację, potem (gdy wolno) sprawdź sieć. */
    public static void start() {
        try {
            // A broken saved manifest or folder must not stop the client from starting; the
            // shutdown hook is still registered below.
            poStarcie();
        } catch (Exception e) {
            TalmelixClient.LOG.warn("Aktualizacje: {}", e.toString());
        }
        Runtime.getRuntime().addShutdownHook(new Thread(Aktualizator::przyWyjsciu, "Talmelix-aktualizacja"));
        // sprawdz also stamps ostatnio, so tick waits a full 30 minutes before the next check.
        if (!TalmelixClient.TEST && !"WYLACZONE".equals(tryb())) sprawdz(false);
    }

    /** Wywoływane co tick — odpala sprawdzenie co pół godziny, nigdy nie częściej. */
    public static void tick() {
        if (TalmelixClient.TEST || "WYLACZONE".equals(tryb())) return;
        // ostatnio starts at 0, so if start skipped the check, the first tick after the mode is
        // switched on checks at once.
        if (System.currentTimeMillis() - ostatnio > CO_ILE_MS) sprawdz(false);
    }

    /**
     * Sprawdza manifest w tle. {@code zainstaluj} = użytkownik kazał
     * — wtedy pobiera nawet w trybie POWIADAMIAJ.
     */
    public static void sprawdz(boolean zainstaluj) {
        if (pracuje) return;
        pracuje = true;
        ostatnio = System.currentTimeMillis();
        Stan przed = stan;
        // A ready download or a fresh installation stays visible during a background recheck
        // instead of flickering to SPRAWDZAM.
        if (przed != Stan.GOTOWA && przed != Stan.ZAINSTALOWANO) stan = Stan.SPRAWDZAM;
        CompletableFuture.runAsync(() -> {
            try {
                String json;
                // The t parameter changes once per minute (epoch millis / 60000), so intermediate
                // caches serve a copy that is at most about a minute old.
                try (InputStream in = HTTPS.otworz(URI.create(MANIFEST + "?t=" + (System.currentTimeMillis() / 60_000)))) {
                    // Reads at most 256 KiB; a longer manifest is cut off and then fails to parse.
                    json = new String(in.readNBytes(256 * 1024), StandardCharsets.UTF_8);
                }
                Stan s = przetworz(parsuj(json), HTTPS, zainstaluj);
                // After a restart onto the new version the server reports NAJNOWSZA; ZAINSTALOWANO
                // is kept so the "what's new" state is not lost.
                if (przed == Stan.ZAINSTALOWANO && s == Stan.NAJNOWSZA) stan = Stan.ZAINSTALOWANO;
            } catch (Exception e) {
                blad = e.getMessage() == null ? e.toString() : e.getMessage();
                // Only a state this check set is replaced: from BRAK it becomes BLAD, while a
                // previous NAJNOWSZA or DOSTEPNA survives a network failure.
                if (stan == Stan.SPRAWDZAM) stan = przed == Stan.BRAK || przed == Stan.SPRAWDZAM ? Stan.BLAD : przed;
                TalmelixClient.LOG.debug("Aktualizacje niedostępne: {}", e.toString());
            } finally {
                pracuje = false;
            }
        });
    }

    public static boolean pracuje() { return pracuje; }

    // --- logika ------------------------------------------------------------

    /** Czyta manifest; brak wymaganego pola lub zła wartość = wyjątek. */
    public static Manifest parsuj(String json) {
        // A missing required field makes get return null and the chained call throws, so every
        // failure reaches the caller as an exception.
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        String w = o.get("wersja").getAsString().trim();
        URI url = URI.create(o.get("url").getAsString().trim());
        String sha = o.get("sha256").getAsString().trim().toLowerCase();
        long rozmiar = o.get("rozmiar").getAsLong();
        String mc = o.has("mc") ? o.get("mc").getAsString().trim() : "";
        Map<String, String> zmiany = new LinkedHashMap<>();
        if (o.has("zmiany") && o.get("zmiany").isJsonObject())
            for (Map.Entry<String, com.google.gson.JsonElement> e : o.getAsJsonObject("zmiany").entrySet())
                zmiany.put(e.getKey(), e.getValue().getAsString());
        if (!w.matches("\\d+(\\.\\d+){0,3}")) throw new IllegalArgumentException("zła wersja: " + w);
        if (!sha.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("zły SHA-256");
        // The declared size must be positive and within 64 MiB; pobierz later requires the
        // downloaded byte count to match it exactly.
        if (rozmiar <= 0 || rozmiar > MAX_ROZMIAR) throw new IllegalArgumentException("zły rozmiar: " + rozmiar);
        return new Manifest(w, url, sha, rozmiar, mc, zmiany);
    }

    /** a > b wg segmentów liczbowych ("26.2.1" vs "26.2.0"); brakujący segment liczy się jako 0. */
    public static boolean nowsza(String a, String b) {
        // Splitting on non-digits turns "26.2.1" into [26,2,1]; a leading non-digit yields an
        // empty first segment, which counts as 0.
        String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            // The first differing segment decides: "26.2.1" vs "26.2" reaches i=2 with 1 vs 0 and
            // returns true; equal versions return false.
            if (p != q) return p > q;
        }
        return false;
    }

    /** Dwie wersje MC należą do tej samej linii (major.minor — „26.2.1" i „26.2" to
     *  obie linia 26.2; „26.1" to inna). */
    public static boolean taSamaLinia(String a, String b) {
        if (a == null || b == null || a.isBlank() || b.isBlank()) return false;
        String[] x = a.trim().split("[^0-9]+");
        String[] y = b.trim().split("[^0-9]+");
        // Both values need at least major and minor: "26.2.1" and "26.2" match on 26 and 2, while
        // "26" alone never matches anything.
        return x.length >= 2 && y.length >= 2 && Long.parseLong(x[0]) == Long.parseLong(y[0])
                && Long.parseLong(x[1]) == Long.parseLong(y[1]);
    }

    /** Adres HTTPS do dozwolonej domeny — bez danych użytkownika i innych portów niż 443. */
    public static boolean dozwolony(URI u) {
        if (u == null || !"https".equalsIgnoreCase(u.getScheme()) || u.getUserInfo() != null) return false;
        // getPort returns -1 when no port is written, meaning the HTTPS default.
        if (u.getPort() != -1 && u.getPort() != 443) return false;
        String h = u.getHost();
        return h != null && (h.equalsIgnoreCase("serwer-gry.example") || h.equalsIgnoreCase("www.serwer-gry.example"));
    }

    /** Decyzja + pobranie z podanego źródła. */
    public static Stan przetworz(Manifest m, Zrodlo zrodlo, boolean zainstaluj) {
        blad = "";
        // The download address is checked before the version, so a manifest pointing elsewhere
        // reports BLAD even when it offers nothing new.
        if (!dozwolony(m.url()))
            return blad(Stan.BLAD, "adres spoza serwer-gry.example: " + m.url());
        if (!nowsza(m.wersja(), wersja())) return ustaw(Stan.NAJNOWSZA);
        if (!taSamaLinia(m.mc(), wersjaMc())) {
            // Wersja dla innej linii Minecrafta — nie błąd, tylko nic do pobrania.
            blad = "wymaga Minecrafta " + (m.mc().isEmpty() ? "?" : m.mc());
            return ustaw(Stan.NAJNOWSZA);
        }
        // The previous manifest is kept only to tell whether this version was already announced in
        // notify mode.
        Manifest byl = najnowszy;
        najnowszy = m;
        Path plik = folder().resolve("talmelix-" + m.wersja() + ".jar");
        // A repeated check for a version already downloaded this session skips downloading, as
        // long as the file still exists.
        if (gotowy != null && plik.equals(gotowy) && Files.isRegularFile(plik)) return ustaw(Stan.GOTOWA);
        // A user-requested check (zainstaluj) downloads even outside AUTO; notify mode only marks
        // DOSTEPNA.
        if (!zainstaluj && !"AUTO".equals(tryb())) {
            // POWIADAMIAJ: zgłoś tylko to, czego jeszcze nie zgłaszano.
            if (byl == null || !byl.wersja().equals(m.wersja())) nowe = true;
            return ustaw(Stan.DOSTEPNA);
        }
        stan = Stan.POBIERAM;
        try {
            // pobierz deletes its .part file on every failure, so a failed download leaves no file
            // behind.
            pobierz(m, zrodlo, plik);
        } catch (Exception e) {
            return blad(Stan.BLAD, e.getMessage() == null ? e.toString() : e.getMessage());
        }
        // gotowy is set only after a successful download, which is why przyWyjsciu can rely on the
        // file having been verified.
        gotowy = plik;
        try {
            // The saved manifest is what poStarcie reads on the next launch; if writing fails, the
            // jar is not recognised after a restart.
            Files.writeString(folder().resolve("manifest.json"), zapisz(m), StandardCharsets.UTF_8);
        } catch (IOException e) {
            TalmelixClient.LOG.warn("Aktualizacje: nie zapisano manifestu: {}", e.toString());
        }
        nowe = true;
        TalmelixClient.LOG.info("Pobrano Temerię {} — zainstaluje się przy wyjściu z gry", m.wersja());
        return ustaw(Stan.GOTOWA);
    }

    private static Stan ustaw(Stan s) {
        stan = s;
        return s;
    }

    private static Stan blad(Stan s, String powod) {
        blad = powod;
        TalmelixClient.LOG.warn("Aktualizacja odrzucona: {}", powod);
        return ustaw(s);
    }

    /** Pobiera do .part, doliczając SHA-256 w locie; cel powstaje dopiero po zgodnym skrócie. */
    static void pobierz(Manifest m, Zrodlo zrodlo, Path cel) throws Exception {
        Files.createDirectories(cel.getParent());
        // Data first goes to "<name>.jar.part"; the .jar name appears only through the move at the
        // end.
        Path czesc = cel.resolveSibling(cel.getFileName() + ".part");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        long razem = 0;
        try (InputStream in = zrodlo.otworz(m.url());
             OutputStream out = Files.newOutputStream(czesc)) {
            byte[] b = new byte[65536];
            int n;
            // read returns -1 at end of stream; it cannot return 0 here because the buffer is
            // never empty.
            while ((n = in.read(b)) > 0) {
                razem += n;
                // Stops at the first chunk past the limit: with rozmiar 100 and 150 bytes
                // received, razem becomes 150, the loop stops, and the size check below rejects
                // the file.
                if (razem > m.rozmiar()) break; // dalej liczyć ani czytać nie ma po co
                md.update(b, 0, n);
                out.write(b, 0, n);
            }
        } catch (Exception e) {
            Files.deleteIfExists(czesc);
            throw e;
        }
        // The digest covers exactly the bytes written to disk, so the size and hash checks below
        // both describe the file that gets moved.
        String sha = java.util.HexFormat.of().formatHex(md.digest());
        if (razem != m.rozmiar()) {
            Files.deleteIfExists(czesc);
            throw new IOException("zły rozmiar pliku (" + razem + " zamiast " + m.rozmiar() + ")");
        }
        if (!sha.equalsIgnoreCase(m.sha256())) {
            Files.deleteIfExists(czesc);
            throw new IOException("zły SHA-256 pobranego pliku");
        }
        // Any older file of the same version is overwritten.
        Files.move(czesc, cel, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Writes the same fields parsuj requires, so the saved file passes the same validation when it
     * is read back.
     */
    private static String zapisz(Manifest m) {
        JsonObject o = new JsonObject();
        o.addProperty("wersja", m.wersja());
        o.addProperty("url", m.url().toString());
        o.addProperty("sha256", m.sha256());
        o.addProperty("rozmiar", m.rozmiar());
        o.addProperty("mc", m.mc());
        JsonObject z = new JsonObject();
        m.zmiany().forEach(z::addProperty);
        o.add("zmiany", z);
        return o.toString();
    }

    /** Po starcie: zapamiętaj świeżo zainstalowaną wersję, wyczyść śmieci, gotowy → GOTOWA. */
    private static void poStarcie() throws Exception {
        Path f = folder();
        // No folder means nothing was ever downloaded, so there is nothing to restore or clean up.
        if (!Files.isDirectory(f)) return;
        String teraz = wersja();
        Path zapisany = f.resolve("manifest.json");
        Manifest m = Files.isRegularFile(zapisany)
                ? parsuj(Files.readString(zapisany, StandardCharsets.UTF_8)) : null;
        Path znacznik = f.resolve("zainstalowano.txt");
        // When the saved version is the one now running and the zainstalowano.txt marker exists,
        // an installation has just finished; the marker is deleted so this is reported only once.
        if (m != null && m.wersja().equals(teraz) && Files.isRegularFile(znacznik)) {
            najnowszy = m;
            stan = Stan.ZAINSTALOWANO;
            nowe = true; // nowa wersja po instalacji — niech gracz dowie się, co nowego
            Files.deleteIfExists(znacznik);
        } else if (m != null && nowsza(m.wersja(), teraz)) {
            Path pobrany = f.resolve("talmelix-" + m.wersja() + ".jar");
            // A jar downloaded in an earlier session is trusted again only if its hash still
            // matches the saved manifest.
            if (Files.isRegularFile(pobrany) && m.sha256().equalsIgnoreCase(Instalator.skrot(pobrany))) {
                najnowszy = m;
                gotowy = pobrany;
                stan = Stan.GOTOWA;
            }
        }
        try (Stream<Path> l = Files.list(f)) {
            for (Path p : l.toList()) {
                String n = p.getFileName().toString();
                if (!n.matches("talmelix-[0-9.]+\\.jar(\\.part)?")) continue;
                // The jar just restored as gotowy is never deleted.
                if (p.equals(gotowy)) continue;
                String w = n.replaceAll("^talmelix-|\\.jar(\\.part)?$", "");
                // With 26.2.1 running, talmelix-26.2.0.jar and every .part file are deleted, while
                // talmelix-26.2.3.jar is kept.
                if (!nowsza(w, teraz) || n.endsWith(".part")) Files.deleteIfExists(p); // stare i .part
            }
        }
    }

    // --- wymiana przy wyjściu ----------------------------------------------

    /** Ścieżka .jar aktualnie załadowanej Temerii; null, gdy mod nie pochodzi z pliku .jar. */
    public static Path aktualnyJar() {
        ModContainer m = FabricLoader.getInstance().getModContainer("talmelix").orElse(null);
        // Only a mod loaded from a real path can have its jar replaced; any other origin returns
        // null, and mozeInstalowac reports false.
        if (m == null || m.getOrigin().getKind() != ModOrigin.Kind.PATH) return null;
        for (Path p : m.getOrigin().getPaths())
            if (Files.isRegularFile(p) && p.getFileName().toString().toLowerCase().endsWith(".jar")) return p;
        return null;
    }

    public static boolean mozeInstalowac() {
        return aktualnyJar() != null;
    }

    /** Zaplanuj wymianę na zamknięcie gry. Wywoływane ze shutdown hooka. */
    public static synchronized void przyWyjsciu() {
        // synchronized together with zaplanowane means at most one installer is launched, and only
        // when a verified jar and its manifest are both present.
        if (zaplanowane || stan != Stan.GOTOWA || gotowy == null || najnowszy == null) return;
        if (TalmelixClient.TEST) return;
        zaplanowane = true;
        try {
            Path stary = aktualnyJar();
            if (stary == null) return;
            Path f = folder();
            Path instalator = f.resolve("instalator.jar");
            // The installer runs from its own copy, instalator.jar, rather than from the jar it
            // installs.
            Files.copy(gotowy, instalator, StandardCopyOption.REPLACE_EXISTING);
            boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
            // On Windows, javaw.exe is preferred because it opens no console window; java.exe is
            // the fallback, and other systems use bin/java.
            Path java = Path.of(System.getProperty("java.home"), "bin", windows ? "javaw.exe" : "java");
            if (!Files.isRegularFile(java)) java = Path.of(System.getProperty("java.home"), "bin", windows ? "java.exe" : "java");
            // Instalator receives this process's PID, the old jar, the new jar, the expected
            // SHA-256 and a backup folder; its output is appended to instalator.log.
            new ProcessBuilder(java.toString(), "-cp", instalator.toString(), Instalator.class.getName(),
                    String.valueOf(ProcessHandle.current().pid()), stary.toString(), gotowy.toString(),
                    najnowszy.sha256(), f.resolve("zapas").toString())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(f.resolve("instalator.log").toFile()))
                    .start();
            TalmelixClient.LOG.info("Talmelix {} zainstaluje się po zamknięciu gry", najnowszy.wersja());
        } catch (Exception e) {
            TalmelixClient.LOG.warn("Nie udało się uruchomić instalatora aktualizacji: {}", e.toString());
        }
    }
}
