/*
 * Searches a GIF service page by page and keeps the current results in static volatile fields,
 * which the chat UI reads through the getters. szukaj starts a new query and bumps the generation
 * counter, while wiecej fetches the next page under the same generation. Both go through
 * pobierzStrone, which makes the HTTP call on a background thread and applies the outcome on the
 * Minecraft client thread only if the generation still matches. The service key is fetched lazily
 * from the mod's server by klucz and cached until the service refuses it. klipyPlik and
 * discordPodpis are blocking lookups that share the same HTTP client and key checks.
 */
package pl.talmelix.czat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

import pl.talmelix.Jezyk;
import pl.talmelix.TalmelixClient;

public final class GifSzukaj {

    
    /**
     * Endpoint on the mod's own server that klucz() queries, sending the player's configured key,
     * to obtain the service key.
     */
    public static final String KLUCZ_ADRES = "https://czat-gify.example/api/gif-klucz";

    
    private static final String API = "https://api.klipy.com/api/v1/";

    
    /**
     * Sent as per_page, so each successful page appends at most this many results.
     */
    private static final int NA_STRONE = 24;

    
    /**
     * Back-off after a failed key fetch or a 401/403: 5 * 60_000 = 300000 ms, so a failure at time
     * t blocks new key requests until t + 300000.
     */
    private static final long PONOW_MS = 5 * 60_000L;

    /**
     * NIC before any search, SZUKAM while a request is in flight, OK after a parsed 200 reply,
     * BRAK_KLUCZA when no service key is available, and BLAD on any other status or exception.
     */
    public enum Stan { NIC, SZUKAM, OK, BRAK_KLUCZA, BLAD }

    /** Jeden wynik: adres podglądu do siatki + adres do wysyłki. */
    public record Wynik(String podglad, String url) { }

    private static volatile Stan stan = Stan.NIC;
    /**
     * Always replaced with a new list rather than mutated, so a reader never sees a half-built
     * list; starts as an immutable empty list.
     */
    private static volatile List<Wynik> wyniki = List.of();
    private static volatile String fraza = null;   // "" = popularne
    /**
     * Last page number successfully appended; it is 0 after a new search, so the next request asks
     * for page 1.
     */
    private static volatile int strona;
    private static volatile boolean jestDalej;

    /** Identyfikator żądania: zmiana frazy unieważnia wyniki wcześniejszych pobrań. */
    private static volatile int pokolenie;

    /**
     * Server endpoint that discordPodpis posts a GIF address to.
     */
    public static final String DISCORD_ADRES = "https://czat-gify.example/api/gif-discord";

    /** Klucz serwisu pobrany z serwera; {@code null}, gdy jeszcze go nie ma. */
    private static volatile String klucz;

    /** Czas ostatniego nieudanego pobrania klucza — kolejna próba dopiero po {@link #PONOW_MS}. */
    private static volatile long kluczBlad;

    private GifSzukaj() {}

    public static Stan stan() {
        return stan;
    }

    public static List<Wynik> wyniki() {
        return wyniki;
    }

    /** Fraza ostatniego wyszukiwania; {@code null} przed pierwszym. */
    public static String fraza() {
        return fraza;
    }

    /**
     * Only true while stan is OK, so no further page is offered during a fetch or after an error,
     * even if the last page reported more.
     */
    public static boolean jestDalej() {
        return jestDalej && stan == Stan.OK;
    }

    /**
     * Nowe wyszukiwanie. {@code ""} = popularne (trending).
     */
    public static void szukaj(String q) {
        // Null becomes the trending query, and the phrase is trimmed and cut to 60 characters, so
        // "  kot  " and "kot" count as the same search.
        String f = q == null ? "" : q.trim();
        if (f.length() > 60) f = f.substring(0, 60);
        // Repeating the current phrase is ignored while results are loaded or loading, but it is
        // retried after BLAD or BRAK_KLUCZA.
        if (f.equals(fraza) && stan != Stan.BLAD && stan != Stan.BRAK_KLUCZA) return;
        fraza = f;
        wyniki = List.of();
        strona = 0;
        jestDalej = false;
        // The pre-increment gives this search a new generation, so any fetch still running for the
        // old phrase drops its result.
        pobierzStrone(++pokolenie);
    }

    /** Dociąga kolejną stronę (infinite scroll). Bez efektu przy braku dalszych wyników. */
    public static void wiecej() {
        // Also returns while stan is SZUKAM, so the same next page is not requested twice at once.
        if (stan != Stan.OK || !jestDalej) return;
        pobierzStrone(pokolenie);
    }

    private static void pobierzStrone(int pok) {
        // In test mode no network call is made and the state reads as missing key; testUstaw
        // supplies results instead.
        if (TalmelixClient.TEST) { stan = Stan.BRAK_KLUCZA; return; }
        stan = Stan.SZUKAM;
        // Phrase and page number are captured before going async, because szukaj may change both
        // before the background task runs.
        String f = fraza;
        int nr = strona + 1;
        CompletableFuture.runAsync(() -> {
            List<Wynik> nowe = new ArrayList<>();
            boolean dalej = false;
            Stan s;
            try {
                String k = klucz();
                if (k == null) {
                    s = Stan.BRAK_KLUCZA;
                } else {
                    // The key is a path segment, and an empty phrase selects the trending endpoint
                    // and omits q. The page is strona + 1, e.g. page 3 after two appended pages.
                    String adres = API + URLEncoder.encode(k, StandardCharsets.UTF_8) + "/gifs/"
                            + (f.isEmpty() ? "trending" : "search")
                            + "?page=" + nr + "&per_page=" + NA_STRONE
                            + (f.isEmpty() ? "" : "&q=" + URLEncoder.encode(f, StandardCharsets.UTF_8))
                            + "&customer_id=" + klient()
                            + "&locale=" + lokalizacja()
                            + "&content_filter=medium"
                            + "&format_filter=gif";
                    HttpResponse<InputStream> odp = Gify.HTTP.send(HttpRequest.newBuilder(URI.create(adres))
                            .timeout(Duration.ofSeconds(10))
                            .header("User-Agent", "TalmelixClient").GET().build(),
                            HttpResponse.BodyHandlers.ofInputStream());
                    String body;
                    try (InputStream in = odp.body()) {
                        // Reads at most 2,000,000 bytes; a longer reply is truncated before
                        // parsing.
                        body = new String(in.readNBytes(2_000_000), StandardCharsets.UTF_8);
                    }
                    // 401 and 403 mean the key was refused: it is forgotten and kluczBlad is set,
                    // so klucz() waits PONOW_MS before asking the server again.
                    if (odp.statusCode() == 401 || odp.statusCode() == 403) {
                        klucz = null; // klucz odrzucony — spróbuj pobrać nowy później
                        kluczBlad = System.currentTimeMillis();
                        s = Stan.BLAD;
                    } else if (odp.statusCode() != 200) {
                        s = Stan.BLAD;
                    } else {
                        // Expects the list under data.data; a missing object throws, and the catch
                        // below turns that into BLAD. Entries wynik cannot use are skipped, so a
                        // page may add fewer than NA_STRONE results.
                        JsonObject o = new Gson().fromJson(body, JsonObject.class).getAsJsonObject("data");
                        for (JsonElement e : o.getAsJsonArray("data")) {
                            Wynik w = wynik(e);
                            if (w != null) nowe.add(w);
                        }
                        // An absent has_next is read as no further pages.
                        dalej = o.has("has_next") && o.get("has_next").getAsBoolean();
                        s = Stan.OK;
                    }
                }
            } catch (Exception e) {
                TalmelixClient.LOG.debug("GIF: wyszukiwanie — {}", e.toString());
                s = Stan.BLAD;
            }
            Stan koniec = s;
            boolean d = dalej;
            // The outcome is applied on the client thread. A stale generation leaves every field
            // untouched, including stan, which now belongs to the newer request.
            Minecraft.getInstance().execute(() -> {
                if (pok != pokolenie) return; // zdążyła zajść nowa fraza — to nas już nie dotyczy
                if (koniec == Stan.OK) {
                    // Appends to a copy and swaps the reference, so readers holding the old list
                    // never see it change.
                    List<Wynik> l = new ArrayList<>(wyniki);
                    l.addAll(nowe);
                    wyniki = l;
                    strona = nr;
                    jestDalej = d;
                }
                stan = koniec;
            });
        });
    }

    /** Wyciąga miniaturę i adres wysyłki; {@code null} gdy wpis nie ma adresu do wysyłki. */
    private static Wynik wynik(JsonElement e) {
        try {
            JsonObject plik = e.getAsJsonObject().getAsJsonObject("file");
            String sm = url(plik, "sm");
            String xs = url(plik, "xs");
            String md = url(plik, "md");
            // The send address prefers the sm size and falls back to md; the preview prefers xs
            // and falls back to the send address. For example, an entry with only md gives
            // Wynik(md, md).
            String wyslij = sm != null ? sm : md;
            if (wyslij == null) return null;
            return new Wynik(xs != null ? xs : wyslij, wyslij);
        } catch (Exception ex) {
            return null;
        }
    }

    /** URL GIF-a wskazanego rozmiaru, przepuszczony przez {@link Gify#media}. */
    private static String url(JsonObject plik, String rozmiar) {
        if (plik == null || !plik.has(rozmiar)) return null;
        JsonObject r = plik.getAsJsonObject(rozmiar);
        if (r == null || !r.has("gif")) return null;
        // Returns whatever Gify.media makes of the address, which callers treat as unusable when
        // null. A gif object without url throws, and wynik absorbs that.
        return Gify.media(r.getAsJsonObject("gif").get("url").getAsString());
    }

    /**
     * Adres do wysyłki GIF-a Klipy o podanym slugu; {@code null}, gdy brak klucza,
     * slug jest niedozwolony albo nic nie znaleziono.
     */
    static String klipyPlik(String slug) throws Exception {
        String k = klucz();
        // The slug is appended to the query unencoded, so it must be 1–120 letters, digits or _ %
        // . - characters; anything else returns null without a request.
        if (k == null || !slug.matches("[A-Za-z0-9_%.-]{1,120}")) return null;
        String adres = API + URLEncoder.encode(k, StandardCharsets.UTF_8) + "/gifs/items?slugs=" + slug;
        HttpResponse<String> odp = Gify.HTTP.send(HttpRequest.newBuilder(URI.create(adres))
                .timeout(Duration.ofSeconds(10)).header("User-Agent", "TalmelixClient").GET().build(),
                HttpResponse.BodyHandlers.ofString());
        if (odp.statusCode() != 200) return null;
        JsonObject j = new Gson().fromJson(odp.body(), JsonObject.class);
        JsonElement d = j.get("data");
        if (d != null && d.isJsonObject() && d.getAsJsonObject().has("data"))
            d = d.getAsJsonObject().get("data"); // obwiednia listy: {"data":{"data":[…]}}
        if (d == null || !d.isJsonArray()) return null;
        // Returns the send address of the first entry wynik can use, which is not necessarily the
        // first entry.
        for (JsonElement e : d.getAsJsonArray()) {
            Wynik w = wynik(e);
            if (w != null) return w.url();
        }
        return null;
    }

    /**
     * Wysyła adres GIF-a do serwera i zwraca otrzymany adres na CDN Discorda.
     * Wymaga klucza TalmelixClient. {@code null} bez klucza, przy błędzie lub
     * gdy odpowiedź nie jest adresem załącznika Discorda.
     */
    static String discordPodpis(String url) throws Exception {
        String mojKlucz = TalmelixClient.konfig.klucz;
        // Without the player's own key no request is sent.
        if (mojKlucz == null || mojKlucz.isBlank()) return null;
        JsonObject body = new JsonObject();
        body.addProperty("url", url);
        HttpResponse<String> odp = Gify.HTTP.send(HttpRequest.newBuilder(URI.create(DISCORD_ADRES))
                .timeout(Duration.ofSeconds(10)).header("User-Agent", "TalmelixClient")
                .header("x-talmelix-klucz", mojKlucz)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
        if (odp.statusCode() != 200) return null;
        JsonObject o = new Gson().fromJson(odp.body(), JsonObject.class);
        String nowy = o != null && o.has("url") ? o.get("url").getAsString() : null;
        // Only an address on Discord's attachment CDN is accepted; any other returned value gives
        // null.
        return nowy != null && nowy.startsWith("https://cdn.discordapp.com/attachments/") ? nowy : null;
    }

    /** Klucz serwisu z serwera (trzymany w pamięci; pole {@code klucz} = null po odrzuceniu 401/403). */
    private static String klucz() throws Exception {
        // Reads the volatile field once, so a concurrent reset after a 401/403 cannot change the
        // value between the check and the return.
        String k = klucz;
        if (k != null) return k;
        if (System.currentTimeMillis() - kluczBlad < PONOW_MS) return null; // niedawna porażka — nie pytaj co chwilę
        String mojKlucz = TalmelixClient.konfig.klucz;
        // A missing player key also starts the back-off, so it is re-checked at most once every
        // PONOW_MS.
        if (mojKlucz == null || mojKlucz.isBlank()) { kluczBlad = System.currentTimeMillis(); return null; }
        HttpResponse<String> odp = Gify.HTTP.send(HttpRequest.newBuilder(URI.create(KLUCZ_ADRES))
                .timeout(Duration.ofSeconds(8)).header("User-Agent", "TalmelixClient")
                .header("x-talmelix-klucz", mojKlucz)
                .GET().build(), HttpResponse.BodyHandlers.ofString());
        if (odp.statusCode() != 200) { kluczBlad = System.currentTimeMillis(); return null; }
        JsonObject o = new Gson().fromJson(odp.body(), JsonObject.class);
        String nowy = o != null && o.has("klucz") ? o.get("klucz").getAsString() : null;
        // The served key must be 8–128 letters, digits, underscores or hyphens; anything else is
        // treated like a failed fetch.
        if (nowy == null || !nowy.matches("[A-Za-z0-9_-]{8,128}")) { kluczBlad = System.currentTimeMillis(); return null; }
        klucz = nowy;
        return nowy;
    }

    /** Zahaszowany identyfikator gracza przekazywany serwisowi zamiast nicku. */
    private static String klient() {
        try {
            // Hashes "talmelix:" plus the lower-cased player name with SHA-256 and keeps the first
            // 12 bytes as 24 hex characters, so a given name always maps to the same id.
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest(("talmelix:" + Czat.ja().toLowerCase()).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(h, 0, 12);
        } catch (Exception e) {
            // If hashing or the name lookup throws, the fixed id "talmelix" is sent instead.
            return "talmelix";
        }
    }

    /** Lokalizacja wyników na podstawie języka klienta. */
    private static String lokalizacja() {
        // Only Polish and Italian get their own locale; every other language code falls back to
        // us.
        return switch (Jezyk.kod()) {
            case "pl" -> "pl";
            case "it" -> "it";
            default -> "us";
        };
    }

    /** TEST: podstaw wyniki bez klucza. */
    public static void testUstaw(List<Wynik> l) {
        // Also sets the phrase, so a later szukaj("test") is ignored while stan stays OK.
        wyniki = l;
        stan = Stan.OK;
        fraza = "test";
    }
}
