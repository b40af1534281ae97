/*
 * Keeps a catalog of cosmetics that is fetched as JSON over HTTP, checked field by field into
 * immutable records, and mirrored on disk next to asset files named by their SHA-256. start loads
 * the saved catalog at once and then begins a background refresh. tick repeats that refresh once
 * the interval has passed. Each refresh downloads every referenced file before it replaces the
 * whole Stan in one volatile write, and readers take that snapshot through stan, wpis and pod.
 * Models and textures are read lazily from the file store and cached per hash, and przebiegi turns
 * frame animation into drawing passes.
 */
package pl.talmelix.kosmetyki;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import pl.talmelix.TalmelixClient;
import pl.talmelix.animacje.ModelBb;

/**
 * Katalog kosmetyków pobierany z serwera i trzymany na dysku.
 */
public final class Katalog {

    /** Adres katalogu. */
    public static final String ADRES = "https://katalog.example/api/kosmetyki";

    /**
     * 10 * 60 * 1000 = 600000 ms. tick compares this with the moment the last refresh started, not
     * the moment it finished.
     */
    private static final long CO_ILE_MS = 10L * 60 * 1000;

    /** Gdzie można kosmetyk zamontować. */
    private static final Set<String> CZESCI =
            Set.of("glowa", "tulow", "rece", "nogi", "peleryna", "bron", "postac");

    /**
     * Jeden kosmetyk.
     */
    public record Wpis(String id, Map<String, String> nazwa, Map<String, String> opis,
            Szafa.Miejsce kategoria, String czesc, float[] przesun, float skala, boolean strona,
            boolean oficer, String grupa,
            String model, String tekstura, String uklad, int klatki, int tempo,
            String pod, List<String> dla, int poz, boolean ukryta,
            String ruch, List<String> narzedzia, List<Tekstura> tekstury,
            Map<String, String> animacje, String autor,
            Map<String, float[]> ustawienia) {

        /** Czy ten gracz widzi kosmetyk (pusta lista = wszyscy). */
        public boolean dla(String nick) {
            // Nicks match case-insensitively, so "Gracz" matches an entry of "gracz". A null nick
            // sees only entries that are open to everyone.
            return dla.isEmpty()
                    || (nick != null && dla.stream().anyMatch(n -> n.equalsIgnoreCase(nick)));
        }

        /** Czy tekstura ma układ Minecrafta. */
        public boolean ukladMinecraft() {
            // Any other value counts as not Minecraft layout, including the parser default
            // "obrazek". In tekstura this decides whether a cape image is rebuilt by peleryna.
            return "minecraft".equals(uklad);
        }

        /**
         * Tekst wg wybranego języka; gdy go brak — angielski, na końcu polski.
         *
         * @param jezyk kod języka gry
         * @return tekst w danym języku (polski w ostateczności)
         */
        static String w(Map<String, String> m, String jezyk) {
            // Trace for jezyk "de" when only "pl" is filled: "de" and "en" are both missing, so
            // the Polish text is returned. When no language is present, the result is an empty
            // string, never null.
            String t = m.get(jezyk);
            // A blank text counts as missing. Asking for "pl" skips the English step and goes
            // straight to the final Polish lookup.
            if ((t == null || t.isBlank()) && !"pl".equals(jezyk)) {
                t = m.get("en");
            }
            return t != null && !t.isBlank() ? t : m.getOrDefault("pl", "");
        }

        /**
         * parsujRzeczy only admits values of czesc from CZESCI, so these three checks are exact
         * string tests against that set.
         */
        public boolean peleryna() {
            return "peleryna".equals(czesc);
        }

        public boolean bron() {
            return "bron".equals(czesc);
        }

        /**
         * Entries of this part are never read by model; they are drawn only through modelBb.
         */
        public boolean postac() {
            return "postac".equals(czesc);
        }

    }

    /** Tekstura z mapy tekstur modelu: klucz, plik i animacja klatek. */
    public record Tekstura(String klucz, String plik, int klatki, int tempo) {

    }

    /**
     * Jeden przebieg rysowania kosmetyku. Model z jedną teksturą daje dokładnie jeden;
     * z mapą tekstur — po jednym na teksturę. Prymitywy rozdziela predykat po kluczu
     * tekstury; nieznane klucze trafiają do pierwszego przebiegu.
     *
     * @param tekstura tekstura przebiegu
     * @param v0       początek bieżącej klatki w arkuszu (znormalizowane UV)
     * @param vSkala   wysokość klatki w znormalizowanym UV
     * @param sciany   które prymitywy rysuje ten przebieg
     */
    public record Przebieg(Identifier tekstura, float v0, float vSkala,
            Predicate<String> sciany) {

    }

    /**
     * Computes the passes anew on every call from the tick count, and texture registration is
     * cached in TEKSTURY. The frame is floor(ticki / tempo) mod klatki. Example: klatki 4, tempo
     * 5, ticki 12 gives 12 / 5 = 2.4, then 2 % 4 = 2, so v0 = 0.5 and vSkala = 0.25. With ticki 23
     * the result is 4 % 4 = 0, so v0 = 0.
     */
    public static List<Przebieg> przebiegi(Wpis w, float ticki) {
        // With no texture map there is one pass that draws every primitive with the entry's main
        // texture, which may be the rebuilt cape canvas from tekstura.
        if (w.tekstury().isEmpty()) {
            // Math.max with 1 keeps the divisor and the modulus above zero, even for a record
            // built with klatki or tempo of 0.
            int k = Math.max(1, w.klatki());
            int klatka = k > 1 ? (int) (ticki / Math.max(1, w.tempo())) % k : 0;
            return List.of(new Przebieg(tekstura(w), (float) klatka / k, 1f / k, s -> true));
        }
        // The keys are collected first so that the predicate of the first pass can also claim
        // primitives whose key names no texture in the map.
        List<String> klucze = w.tekstury().stream().map(Tekstura::klucz).toList();
        List<Przebieg> l = new ArrayList<>();
        for (int i = 0; i < w.tekstury().size(); i++) {
            Tekstura t = w.tekstury().get(i);
            int k = Math.max(1, t.klatki());
            int klatka = k > 1 ? (int) (ticki / Math.max(1, t.tempo())) % k : 0;
            // Only index 0 takes unknown keys. When the keys are distinct, each primitive is
            // therefore drawn by exactly one pass.
            boolean pierwsza = i == 0;
            // Map textures use their own hash as the cache key, never the cape variant, and are
            // always registered with ostra set to true.
            l.add(new Przebieg(zarejestruj(t.plik(), t.plik(), false, true, w.id()),
                    (float) klatka / k, 1f / k,
                    s -> s.equals(t.klucz()) || (pierwsza && !klucze.contains(s))));
        }
        return l;
    }

    /**
     * Podkategoria z katalogu.
     *
     * @param id slug, który wpis podaje w {@code pod}
     */
    public record Pod(String id, Szafa.Miejsce kategoria, Map<String, String> nazwa, boolean jedna) {

        /** Nazwa wg wybranego języka. */
        public String nazwa(String jezyk) {
            // Uses the same fallback chain as entry texts: the chosen language, then English, then
            // Polish, and an empty string when none is present.
            return Wpis.w(nazwa, jezyk);
        }

    }

    /** Gdzie trafia wbudowana rzecz: kategoria, podkategoria, kolejność i czy ukryta. */
    public record Miejsce(Szafa.Miejsce kategoria, String pod, int poz, boolean ukryta) {

    }

    /**
     * Stan katalogu: rzeczy, podkategorie i przeniesienia wbudowanych,
     * podmieniany w całości.
     */
    public record Stan(List<Wpis> rzeczy, List<Pod> podkategorie, Map<String, Miejsce> wbudowane) {

        /**
         * The state before any disk or network load. Its collections are empty rather than null,
         * so readers can iterate without checks.
         */
        static final Stan PUSTY = new Stan(List.of(), List.of(), Map.of());

    }

    /**
     * Only pobierz and wczytajZDysku replace this, each with a single volatile write. A reader
     * that takes the Stan once gets lists that belong together.
     */
    private static volatile Stan stan = Stan.PUSTY;
    /**
     * The wall-clock time at which the last refresh started, read by tick.
     */
    private static volatile long ostatnio;
    /**
     * Set on the calling thread in odswiez and cleared in the worker's finally block, so it stays
     * true for the whole download.
     */
    private static volatile boolean pobieram;
    /**
     * wynik and kiedyWynik are written by the worker thread and read by other threads. volatile
     * makes the new values visible to those readers.
     */
    private static volatile int wynik;
    private static volatile long kiedyWynik;

    /**
     * Parsed models are keyed by model hash, so entries that share one file share one instance. A
     * null from the loader is not stored by computeIfAbsent, so that file is read again on the
     * next call.
     */
    private static final Map<String, ModelBlockbench> MODELE = new ConcurrentHashMap<>();
    /**
     * Uses the same keying by model hash. ZLE_BB is what stops a file that failed here from being
     * read again.
     */
    private static final Map<String, ModelBb> MODELE_BB = new ConcurrentHashMap<>();
    /** Modele, których nie da się wczytać jako {@link ModelBb} — nie czytamy ich drugi raz. */
    private static final Set<String> ZLE_BB = ConcurrentHashMap.newKeySet();
    /**
     * Maps a cache key to a registered texture id. The key is the hash, or the hash plus "_p" for
     * a cape canvas. The fallback id for a failed load is stored here too, so a broken file is
     * read only once.
     */
    private static final Map<String, Identifier> TEKSTURY = new HashMap<>();

    /**
     * One shared client for the catalog and for file downloads. Per-request timeouts are set where
     * the requests are built, and NORMAL redirects are followed except from HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private Katalog() {
    }

    // --- stan

    /** Stan katalogu. */
    public static Stan stan() {
        return stan;
    }

    /** Rzeczy w katalogu. */
    public static List<Wpis> rzeczy() {
        return stan.rzeczy();
    }

    /**
     * A linear search by id over the current snapshot. It returns null when the id is absent,
     * including for entries that zPlikami filtered out.
     */
    public static Wpis wpis(String id) {
        for (Wpis w : stan.rzeczy()) {
            if (w.id().equals(id)) {
                return w;
            }
        }
        return null;
    }

    /** Podkategoria po slugu. */
    public static Pod pod(String id) {
        // A linear search by slug. It returns null for unknown slugs and for subcategories the
        // parser rejected.
        for (Pod p : stan.podkategorie()) {
            if (p.id().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * True from the moment odswiez starts a download until its worker finishes.
     */
    public static boolean pobiera() {
        return pobieram;
    }

    /** 1 udane pobranie, -1 błąd, 0 jeszcze nie pytano. */
    public static int wynik() {
        // Once set, this keeps the last outcome and never goes back to 0.
        return wynik;
    }

    /**
     * 0 until the first refresh finishes. After that it holds the wall-clock time in ms of the
     * latest finish, successful or failed.
     */
    public static long kiedyWynik() {
        return kiedyWynik;
    }

    // --- dysk

    /** Folder kosmetyków w katalogu konfiguracji. */
    static Path folder() {
        // Resolved fresh on every call. katalog.json lives here, and asset files live in the pliki
        // subfolder.
        return FabricLoader.getInstance().getConfigDir().resolve("talmelix").resolve("kosmetyki");
    }

    private static Path plik(String skrot) {
        // The hash becomes the file name directly. The parser only admits 64-character lowercase
        // hex hashes, so names stay inside pliki.
        return folder().resolve("pliki").resolve(skrot);
    }

    /** Na start: z dysku (natychmiast), potem do serwera. */
    public static void start() {
        // Loading from disk first shows saved cosmetics at once, even with no network. A later
        // successful refresh replaces that state.
        wczytajZDysku();
        // When TalmelixClient.TEST is set there is no network traffic at all. Neither start nor
        // tick ever refreshes.
        if (!TalmelixClient.TEST) {
            odswiez();
        }
    }

    /** Co obrót pętli — i samo decyduje, czy czas. */
    public static void tick() {
        // ostatnio starts at 0, so if start did not refresh, the first tick outside test mode
        // starts a refresh.
        if (!TalmelixClient.TEST && System.currentTimeMillis() - ostatnio > CO_ILE_MS) {
            odswiez();
        }
    }

    // --- serwer

    /** Pobiera we wspólnej puli wątków — i nikt na to nie czeka. */
    public static void odswiez() {
        // Returns early while a download is running, so tick calls during a slow download do
        // nothing.
        if (pobieram) {
            return;
        }
        pobieram = true;
        // The time is stamped at the start of a refresh, so a server that keeps failing is tried
        // again every ten minutes, not on every tick.
        ostatnio = System.currentTimeMillis();

        // runAsync without an executor runs on the common fork-join pool. The returned future is
        // dropped, and all results come back only through the static fields.
        CompletableFuture.runAsync(() -> {
            try {
                // A status other than 200 and a thrown exception both give -1. In both cases stan
                // keeps its previous value.
                wynik = pobierz() ? 1 : -1;
            } catch (Exception e) {
                wynik = -1;
                TalmelixClient.LOG.debug("Katalog kosmetyków niedostępny: {}", e.toString());
            } finally {
                // Clearing the flag in finally matters: if an exception left pobieram set, every
                // later odswiez would return early.
                kiedyWynik = System.currentTimeMillis();
                pobieram = false;
            }
        });
    }

    private static boolean pobierz() throws Exception {
        // The t query parameter carries the current time, so each request URL is different and no
        // cache along the way can answer with an older catalog.
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(ADRES + "?t=" + System.currentTimeMillis()))
                        .timeout(Duration.ofSeconds(15))
                        .header("User-Agent", "TalmelixClient (https://katalog.example)")
                        .GET().build(),
                HttpResponse.BodyHandlers.ofString());

        // Only exactly 200 counts as success. Redirects have already been followed by the client
        // at this point.
        if (r.statusCode() != 200) {
            return false;
        }

        // Malformed JSON throws up to odswiez and gives -1. Individual bad entries are only
        // skipped inside parsuj.
        Stan nowy = parsuj(JsonParser.parseString(r.body()).getAsJsonObject());

        /* Najpierw ściągamy pliki rzeczy, potem zapisujemy katalog. */
        for (Wpis w : nowy.rzeczy()) {
            // Files download one after another on this worker thread. pobierzPlik catches its own
            // errors and ignores a null hash, so one failed file does not stop the rest.
            pobierzPlik(w.model());
            pobierzPlik(w.tekstura());
            for (Tekstura t : w.tekstury()) {
                pobierzPlik(t.plik());
            }
        }

        // The raw body is saved, not the filtered state. wczytajZDysku later parses the same text,
        // and entries whose files arrived in the meantime become visible.
        Files.createDirectories(folder());
        Files.writeString(folder().resolve("katalog.json"), r.body(), StandardCharsets.UTF_8);
        // zPlikami drops entries whose files are still missing, so the published state never names
        // a file that is absent from disk.
        stan = zPlikami(nowy);
        return true;
    }

    /** Bez rzeczy, których plików jeszcze nie ma na dysku. */
    private static Stan zPlikami(Stan s) {
        // Subcategories and relocations pass through unchanged. Files.exists is checked at the
        // moment of filtering.
        return new Stan(s.rzeczy().stream().filter(Katalog::maPliki).toList(),
                s.podkategorie(), s.wbudowane());
    }

    /**
     * Ściąga jeden plik i zapisuje go tylko, gdy zgadza się suma SHA-256.
     *
     * @param skrot SHA-256 pliku
     */
    private static void pobierzPlik(String skrot) {
        // A null hash is ignored. A file already stored under its hash is neither downloaded nor
        // hashed again.
        if (skrot == null || Files.exists(plik(skrot))) {
            return;
        }
        try {
            HttpResponse<byte[]> r = HTTP.send(HttpRequest.newBuilder(URI.create(ADRES + "/plik/" + skrot))
                            .timeout(Duration.ofSeconds(20))
                            .header("User-Agent", "TalmelixClient (https://katalog.example)")
                            .GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            // Bodies over 4 * 1024 * 1024 = 4194304 bytes are not stored. The body is already in
            // memory when this check runs.
            if (r.statusCode() != 200 || r.body().length > 4 * 1024 * 1024) {
                return;
            }
            // HexFormat.of() produces lowercase hex, the same form the parser requires, so a plain
            // equals comparison is enough.
            String jest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(r.body()));
            if (!jest.equals(skrot)) {
                return; // suma się nie zgadza — nie zapisujemy
            }
            Files.createDirectories(plik(skrot).getParent());
            Files.write(plik(skrot), r.body());
        } catch (Exception e) {
            // Failures are logged only at debug level. The entry stays hidden, because zPlikami
            // will not find its file.
            TalmelixClient.LOG.debug("Nie udało się pobrać pliku kosmetyku {}: {}", skrot, e.toString());
        }
    }

    /**
     * Czy wszystkie pliki rzeczy (tekstura, model, mapa tekstur) są na dysku.
     */
    private static boolean maPliki(Wpis w) {
        // The main texture is always required. The model is required only when the entry names
        // one, which the parser allows only for capes, and every map texture is required.
        return Files.exists(plik(w.tekstura()))
                && (w.model() == null || Files.exists(plik(w.model())))
                && w.tekstury().stream().allMatch(t -> Files.exists(plik(t.plik())));
    }

    /**
     * Runs on the caller's thread. A missing file leaves stan as it is, and a corrupt file is
     * logged at warn while the current stan is kept.
     */
    public static void wczytajZDysku() {
        Path p = folder().resolve("katalog.json");
        if (!Files.exists(p)) {
            return;
        }
        try {
            stan = zPlikami(parsuj(JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject()));
        } catch (Exception e) {
            TalmelixClient.LOG.warn("Zły katalog kosmetyków na dysku: {}", e.toString());
        }
    }

    /** Rzeczy, podkategorie i wbudowane z jednej odpowiedzi — jeden stan. */
    static Stan parsuj(JsonObject j) {
        // Each section is parsed on its own. A section that is missing or not an array gives an
        // empty collection and does not affect the others.
        return new Stan(parsujRzeczy(j), parsujPody(j), parsujWbudowane(j));
    }

    private static List<Pod> parsujPody(JsonObject j) {
        List<Pod> l = new ArrayList<>();
        if (!j.has("podkategorie") || !j.get("podkategorie").isJsonArray()) {
            return l;
        }
        for (JsonElement e : j.getAsJsonArray("podkategorie")) {
            try {
                JsonObject o = e.getAsJsonObject();
                String id = o.get("id").getAsString();
                // A slug is a lowercase letter followed by up to 23 lowercase letters, digits or
                // underscores, so 1 to 24 characters in all. "Czapki" is rejected because of its
                // capital letter.
                if (!id.matches("[a-z][a-z0-9_]{0,23}")) {
                    continue;
                }
                // An unknown kategoria makes valueOf throw, and the catch below skips that
                // subcategory. jedna is true when the field is absent.
                l.add(new Pod(id, Szafa.Miejsce.valueOf(o.get("kategoria").getAsString()),
                        mapa(o, "nazwa"), !o.has("jedna") || o.get("jedna").getAsBoolean()));
            } catch (Exception ignored) {
                // złe = nie pokazujemy
            }
        }
        return List.copyOf(l);
    }

    private static Map<String, Miejsce> parsujWbudowane(JsonObject j) {
        Map<String, Miejsce> m = new HashMap<>();
        if (!j.has("wbudowane") || !j.get("wbudowane").isJsonArray()) {
            return m;
        }
        for (JsonElement e : j.getAsJsonArray("wbudowane")) {
            try {
                JsonObject o = e.getAsJsonObject();
                // A later relocation with the same id overwrites an earlier one. Defaults are pod
                // "", poz 0 and ukryta false.
                m.put(o.get("id").getAsString(), new Miejsce(
                        Szafa.Miejsce.valueOf(o.get("kategoria").getAsString()),
                        o.has("pod") ? o.get("pod").getAsString() : "",
                        o.has("poz") ? o.get("poz").getAsInt() : 0,
                        o.has("ukryta") && o.get("ukryta").getAsBoolean()));
            } catch (Exception ignored) {
                // złe = nie przenosimy, wbudowana zostaje na swoim miejscu
            }
        }
        return Map.copyOf(m);
    }

    private static List<Wpis> parsujRzeczy(JsonObject j) {
        List<Wpis> l = new ArrayList<>();
        if (!j.has("rzeczy") || !j.get("rzeczy").isJsonArray()) {
            return l;
        }
        for (JsonElement e : j.getAsJsonArray("rzeczy")) {
            try {
                JsonObject o = e.getAsJsonObject();
                String id = o.get("id").getAsString();
                String czesc = o.get("czesc").getAsString();
                String tekstura = o.get("tekstura").getAsString();
                // A model field that is absent or JSON null gives null, which later means the
                // entry has no model.
                String model = o.has("model") && !o.get("model").isJsonNull() ? o.get("model").getAsString() : null;

                // An entry is skipped unless: its id is 2 to 32 lowercase letters, digits or
                // underscores; czesc is in CZESCI; its hashes are 64 lowercase hex characters; and
                // it has a model unless it is a cape. Example: a "glowa" entry without a model is
                // dropped.
                if (!id.matches("[a-z0-9_]{2,32}") || !CZESCI.contains(czesc)
                        || !tekstura.matches("[0-9a-f]{64}")
                        || (model != null && !model.matches("[0-9a-f]{64}"))
                        || (model == null && !"peleryna".equals(czesc))) {
                    continue;
                }

                // Always three floats, each clamped to ±16. Missing values stay 0 and extra values
                // are ignored, so [20, -3] becomes [16, -3, 0].
                float[] przesun = new float[3];
                if (o.has("przesun") && o.get("przesun").isJsonArray()) {
                    JsonArray a = o.getAsJsonArray("przesun");
                    for (int i = 0; i < 3 && i < a.size(); i++) {
                        przesun[i] = Math.max(-16f, Math.min(16f, a.get(i).getAsFloat()));
                    }
                }

                // Clamps and defaults: skala 0.5 to 2 (default 1), klatki 1 to 256 (default 1),
                // tempo 1 to 100 (default 5), uklad "obrazek". Anything thrown while building the
                // entry, including from tekstury or lista, drops only this entry.
                l.add(new Wpis(id, mapa(o, "nazwa"), mapa(o, "opis"),
                        Szafa.Miejsce.valueOf(o.get("kategoria").getAsString()), czesc, przesun,
                        o.has("skala") ? Math.max(0.5f, Math.min(2f, o.get("skala").getAsFloat())) : 1f,
                        o.has("strona") && o.get("strona").getAsBoolean(),
                        o.has("oficer") && o.get("oficer").getAsBoolean(),
                        o.has("grupa") ? o.get("grupa").getAsString() : "",
                        model, tekstura, o.has("uklad") ? o.get("uklad").getAsString() : "obrazek",
                        o.has("klatki") ? Math.max(1, Math.min(256, o.get("klatki").getAsInt())) : 1,
                        o.has("tempo") ? Math.max(1, Math.min(100, o.get("tempo").getAsInt())) : 5,
                        o.has("pod") ? o.get("pod").getAsString().trim() : "", nicki(o),
                        o.has("poz") ? o.get("poz").getAsInt() : 0,
                        o.has("ukryta") && o.get("ukryta").getAsBoolean(),
                        o.has("ruch") ? o.get("ruch").getAsString() : "",
                        lista(o, "narzedzia"), tekstury(o), mapa(o, "animacje"),
                        o.has("autor") ? o.get("autor").getAsString() : "",
                        ustawienia(o)));
            } catch (Exception ignored) {
                // jedna zła rzecz nie ubija katalogu
            }
        }
        return l;
    }

    /** Mapa tekstur z walidacją skrótów — zły skrót odrzuca całą rzecz. */
    private static List<Tekstura> tekstury(JsonObject o) {
        // A missing field gives an empty list, which przebiegi treats as one pass with the main
        // texture.
        List<Tekstura> l = new ArrayList<>();
        if (!o.has("tekstury") || !o.get("tekstury").isJsonArray()) {
            return l;
        }
        for (JsonElement e : o.getAsJsonArray("tekstury")) {
            JsonObject t = e.getAsJsonObject();
            // A missing plik or klucz throws as well. The key itself is not checked against any
            // pattern.
            String plik = t.get("plik").getAsString();
            if (!plik.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("zły plik tekstury");
            }
            // Frames and speed are clamped the same way as at entry level.
            l.add(new Tekstura(t.get("klucz").getAsString(), plik,
                    t.has("klatki") ? Math.max(1, Math.min(256, t.get("klatki").getAsInt())) : 1,
                    t.has("tempo") ? Math.max(1, Math.min(100, t.get("tempo").getAsInt())) : 5));
        }
        return List.copyOf(l);
    }

    /** Konteksty rąk, dla których wpis może mieć ustawienia (także z przedrostkiem {@code blok_}). */
    static final List<String> KONTEKSTY_RECE = List.of(
            "thirdperson_righthand", "thirdperson_lefthand", "firstperson_righthand", "firstperson_lefthand");

    /**
     * Ustawienia dla kontekstów rąk: dziewięć liczb (obrót, przesunięcie, skala, każda
     * trójka przycięta do swojego zakresu) albo {@code "prawa"} dla kontekstu lewej ręki,
     * zapisane jako pusta tablica.
     */
    private static Map<String, float[]> ustawienia(JsonObject o) {
        Map<String, float[]> m = new HashMap<>();
        if (!o.has("ustawienia") || !o.get("ustawienia").isJsonObject()) {
            return Map.of();
        }
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("ustawienia").entrySet()) {
            String k = e.getKey();
            // The "blok_" prefix is removed only for the check. The value is stored under the
            // original key, so "blok_" and plain variants of a context exist side by side.
            String kontekst = k.startsWith("blok_") ? k.substring(5) : k;
            if (!KONTEKSTY_RECE.contains(kontekst)) {
                continue; // cudzy klucz — nie ucinamy całego wpisu
            }
            JsonElement v = e.getValue();
            // "prawa" is accepted only for left-hand contexts. On a right-hand key it falls
            // through, is not an array, and is dropped.
            if (v.isJsonPrimitive() && "prawa".equals(v.getAsString()) && kontekst.contains("left")) {
                m.put(k, new float[0]);
                continue;
            }
            // Arrays of any other length, and other value types, are skipped without rejecting the
            // entry.
            if (v.isJsonArray() && v.getAsJsonArray().size() == 9) {
                float[] t = new float[9];
                for (int i = 0; i < 9; i++) {
                    float x = v.getAsJsonArray().get(i).getAsFloat();
                    // Indexes 0 to 2 are clamped to ±360, 3 to 5 to ±80, and 6 to 8 to ±4.
                    // Example: [400,0,0, 100,0,0, 5,1,1] becomes [360,0,0, 80,0,0, 4,1,1].
                    t[i] = i < 3 ? Math.max(-360f, Math.min(360f, x))
                            : i < 6 ? Math.max(-80f, Math.min(80f, x))
                            : Math.max(-4f, Math.min(4f, x));
                }
                m.put(k, t);
            }
        }
        return Map.copyOf(m);
    }

    private static List<String> lista(JsonObject o, String pole) {
        List<String> l = new ArrayList<>();
        if (!o.has(pole) || !o.get(pole).isJsonArray()) {
            return List.of();
        }
        for (JsonElement e : o.getAsJsonArray(pole)) {
            // An element that cannot be read as a string throws, which drops the whole entry in
            // parsujRzeczy.
            l.add(e.getAsString());
        }
        return List.copyOf(l);
    }

    /** {@code dla} = nicki widzące kosmetyk; lista pusta znaczy wszyscy. */
    private static List<String> nicki(JsonObject o) {
        List<String> l = new ArrayList<>();
        if (!o.has("dla") || !o.get("dla").isJsonArray()) {
            return List.of();
        }
        for (JsonElement e : o.getAsJsonArray("dla")) {
            String n = e.getAsString();
            // A valid nick is 1 to 16 letters, digits or underscores. Elements that fail the
            // pattern are dropped one by one without rejecting the entry.
            if (n.matches("[A-Za-z0-9_]{1,16}")) {
                l.add(n); // tylko poprawne nicki
            }
        }
        return List.copyOf(l);
    }

    /**
     * Used for nazwa, opis and animacje. Non-primitive values are skipped, and a missing or
     * non-object field gives an empty map.
     */
    private static Map<String, String> mapa(JsonObject o, String pole) {
        Map<String, String> m = new HashMap<>();
        if (o.has(pole) && o.get(pole).isJsonObject()) {
            for (Map.Entry<String, com.google.gson.JsonElement> e : o.getAsJsonObject(pole).entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    m.put(e.getKey(), e.getValue().getAsString());
                }
            }
        }
        return m;
    }

    /**
     * Model z drzewem {@code outliner}, czytany jako {@link ModelBb}.
     *
     * @return {@code null} dla czegoś nieczytelnego — zły plik zapamiętujemy i nie czytamy znowu
     */
    public static ModelBb modelBb(Wpis w) {
        // The list of bad files is checked before the cache, so a file that has failed once is
        // never opened again.
        if (w.model() == null || ZLE_BB.contains(w.model())) {
            return null;
        }
        // computeIfAbsent does not store a null result, so adding to ZLE_BB is what prevents a
        // second read. Successful models are cached per hash.
        return MODELE_BB.computeIfAbsent(w.model(), s -> {
            try {
                JsonObject j = JsonParser.parseString(Files.readString(plik(s), StandardCharsets.UTF_8)).getAsJsonObject();
                // A missing outliner is not an error and is not logged. model reads such a file as
                // ModelBlockbench once this method has returned null.
                if (!j.has("outliner")) {
                    ZLE_BB.add(s);
                    return null; // bez drzewa to nie jest model dla ModelBb
                }
                return ModelBb.z(j);
            } catch (Exception e) {
                TalmelixClient.LOG.warn("Zły model postaci {}: {}", w.id(), e.toString());
                ZLE_BB.add(s);
                return null;
            }
        });
    }

    /**
     * Model kosmetyku. {@code null}, gdy kosmetyk go nie ma, jest postacią albo
     * czyta go {@link #modelBb}.
     *
     * @return sparsowany model, albo {@code null} dla postaci / modelu ModelBb / złego pliku
     */
    static ModelBlockbench model(Wpis w) {
        // postacie i modele z drzewem jadą przez ModelBb
        return w.model() != null && !w.postac() && modelBb(w) == null ? MODELE.computeIfAbsent(w.model(), s -> {
            try {
                // This is reached only for entries other than postac whose modelBb result is null,
                // so files without an outliner end up here.
                return ModelBlockbench.z(JsonParser.parseString(Files.readString(plik(s), StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (Exception e) {
                TalmelixClient.LOG.warn("Zły model kosmetyku {}: {}", w.id(), e.toString());
                return null;
            }
        }) : null;
    }

    /** Tekstura kosmetyku; peleryna bez układu Minecrafta idzie przez {@link #peleryna}. */
    public static Identifier tekstura(Wpis w) {
        // Capes get "_p" in their key so the rebuilt canvas is cached apart from the raw image
        // with the same hash. A cape not in Minecraft layout gets plotno true and ostra false.
        // Every other entry gets plotno false and ostra true.
        return zarejestruj(w.tekstura(), w.tekstura() + (w.peleryna() ? "_p" : ""),
                w.peleryna() && !w.ukladMinecraft(), !w.peleryna() || w.ukladMinecraft(), w.id());
    }

    /**
     * @param skrot  SHA pliku na dysku
     * @param klucz  pod czym tekstura trafia do mapy tekstur (z przyrostkiem dla wariantu peleryny)
     * @param plotno przepuścić obrazek przez {@link #peleryna}
     * @param ostra  przekazywane do {@link TeksturaHd#zarejestruj} dla tekstur szerszych niż 64 px
     * @param rzecz  id kosmetyku do logów
     */
    private static Identifier zarejestruj(String skrot, String klucz, boolean plotno, boolean ostra, String rzecz) {
        // A cached id is returned before any disk access. The same key always yields the same id,
        // including the fallback.
        Identifier gotowa = TEKSTURY.get(klucz);
        if (gotowa != null) {
            return gotowa;
        }
        // The resource id comes from the key, so the "_p" variant of a cape gets its own id.
        Identifier id = TalmelixClient.id("katalog/" + klucz);
        try (InputStream in = Files.newInputStream(plik(skrot))) {
            NativeImage obraz = NativeImage.read(in);
            // peleryna returns a new image, so the source image is closed right away.
            if (plotno) {
                NativeImage p = peleryna(obraz);
                obraz.close();
                obraz = p;
            }
            // Images wider than 64 px are passed to TeksturaHd along with the ostra flag.
            // Otherwise the image goes into a DynamicTexture registered with the game's texture
            // manager.
            if (obraz.getWidth() > 64) {
                TeksturaHd.zarejestruj(id, obraz, ostra);
                obraz.close();
            } else {
                Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, obraz));
            }
        } catch (Exception e) {
            TalmelixClient.LOG.warn("Zła tekstura kosmetyku {}: {}", rzecz, e.toString());
            // Any failure, such as a missing file or an unreadable image, maps to the fallback
            // texture. That id is cached below, so the broken file is not read again.
            id = TalmelixClient.id("textures/kosmetyki/uszy.png"); // tekstura zapasowa
        }
        TEKSTURY.put(klucz, id);
        return id;
    }

    /**
     * Płótno peleryny z obrazka jednej strony: strona bez przezroczystości, obok
     * podszewka (60% średniego koloru) i dalej brzeg (80% średniego koloru).
     *
     * @param strona obrazek strony peleryny
     * @return płótno o szerokości co najmniej {@code w + 2} i tej samej wysokości
     */
    static NativeImage peleryna(NativeImage strona) {
        int w = strona.getWidth();
        int h = strona.getHeight();
        // Example: w = 64 gives max(66, round(136.53)) = 137. w = 1 gives max(3, 2) = 3.
        int razem = Math.max(w + 2, Math.round(w * 256f / 120f));

        NativeImage out = new NativeImage(razem, h, true);

        // średni kolor strony
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = strona.getPixel(x, y);
                // Alpha is forced to 0xFF, so the side has no transparent pixels. The averages
                // still include every pixel, transparent ones too.
                out.setPixel(x, y, c | 0xFF000000);
                r += c >> 16 & 0xFF;
                g += c >> 8 & 0xFF;
                b += c & 0xFF;
                n++;
            }
        }
        // These are integer averages over n = w * h pixels.
        int sr = (int) (r / n), sg = (int) (g / n), sb = (int) (b / n);
        // Trace for an average of (200, 100, 50): the lining is (120, 60, 30) and the edge is
        // (160, 80, 40).
        int podszewka = 0xFF000000 | (sr * 6 / 10) << 16 | (sg * 6 / 10) << 8 | sb * 6 / 10;
        int brzeg = 0xFF000000 | (sr * 8 / 10) << 16 | (sg * 8 / 10) << 8 | sb * 8 / 10;
        for (int y = 0; y < h; y++) {
            for (int x = w; x < razem; x++) {
                // Columns w to 2w - 1 get the lining and the rest get the edge. For w = 64 and a
                // width of 137, that means columns 64 to 127 and 128 to 136.
                out.setPixel(x, y, x < 2 * w ? podszewka : brzeg);
            }
        }
        return out;
    }
}
