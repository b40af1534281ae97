/*
 * Fetches time-synced song lyrics for a track and keeps them in static in-memory maps keyed by the
 * track's key, so drawing code can poll without blocking. dla starts at most one daemon download
 * per key. pobierz tries LRCLIB with query variants from warianty, then NetEase, and parsuj turns
 * LRC text into lines with estimated end times and per-word timing. Failures are recorded per key
 * in PONOW, NIEUDANE, SERWER_PADL and RACZEJ_BRAK, which set the retry delay and decide when an
 * empty result becomes final; stan reads the same maps to report a numeric status. biezaca and
 * Linia.zaspiewane then answer, for a playback time, which line shows and how much of it is sung.
 */
package pl.talmelix.muzyka;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import pl.talmelix.TalmelixClient;

/** Zsynchronizowane teksty piosenek z LRCLIB (zapasowo z NetEase), trzymane w pamięci. */
public final class Teksty {
    /** Pojedyncze słowo w wierszu — do karaoki słowo-po-słowie. */
    public record Slowo(String tekst, long start, long koniec, int znak) {}

    /** Jedna zaśpiewana linia; start/koniec w ms; slowa = rozkład czasu. */
    public record Linia(long start, long koniec, String tekst, java.util.List<Slowo> slowa) {
        /** Ile wizualnych znaków zostało zaśpiewanych w chwili {@code t}. */
        public float zaspiewane(long t) {
            // Before the line starts nothing counts as sung, and at or after its end the whole
            // text does, so callers can pass any time without range checks.
            if (t <= start) return 0f;
            if (t >= koniec) return tekst.length();
            // Words are walked in order. For example, a word at char 6 of length 4 timed
            // 1000..2000 gives 6 + 4*0.5 = 8 at t=1500. A time in the gap before a word returns
            // that word's start char, so progress holds still between words; Math.max guards
            // against a zero-length word.
            for (var s : slowa) {
                if (t < s.start) return s.znak;
                if (t < s.koniec)
                    return s.znak + s.tekst.length() * (float) (t - s.start)
                            / Math.max(1, s.koniec - s.start);
            }
            // Reached when t falls after the last word but before the line end, or when the word
            // list is empty.
            return tekst.length();
        }
    }

    /**
     * Shared immutable empty list; storing it in CACHE marks a key as finished with no lyrics,
     * which stan reports as 0 lines.
     */
    private static final java.util.List<Linia> BRAK = java.util.List.of();
    /** null = jeszcze ładuje, lista (być może pusta) = gotowe. */
    private static final Map<String, java.util.List<Linia>> CACHE = new ConcurrentHashMap<>();
    /**
     * Present while a background download for the key runs; putIfAbsent on it keeps dla from
     * starting a second thread for the same track.
     */
    private static final Map<String, Boolean> W_TOKU = new ConcurrentHashMap<>();

    /**
     * Matches one [mm:ss] or [mm:ss.xx] tag; group 1 holds the minutes, group 2 the seconds with
     * an optional fraction.
     */
    private static final Pattern ZNACZNIK = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)]");

    /**
     * One client is shared by every download, and its 8 s connect timeout applies alongside the
     * per-request timeouts set below.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8)).build();

    private Teksty() {}

    /** Chwila, przed którą po nieudanej próbie nie ponawiamy pobrania. */
    private static final Map<String, Long> PONOW = new ConcurrentHashMap<>();
    /**
     * Delay in ms after a failed attempt before dla will start another one.
     */
    private static final long PONOW_PO = 15_000;
    /** Liczba nieudanych prób; po MAX_PROB błędach utwór dostaje pusty tekst. */
    private static final Map<String, Integer> NIEUDANE = new ConcurrentHashMap<>();
    /**
     * Count of ordinary failures after which the key is marked as a service failure and given an
     * empty list for good.
     */
    private static final int MAX_PROB = 4;
    /** Utwory, dla których serwis zawiódł MAX_PROB razy; stan ostateczny. */
    private static final Map<String, Boolean> SERWER_PADL = new ConcurrentHashMap<>();

    /** Dokładne zapytania odpowiedziały, zawiodło tylko ogólne wyszukiwanie — tekstu raczej nie ma. */
    private static final Map<String, Boolean> RACZEJ_BRAK = new ConcurrentHashMap<>();

    /** Błąd samego ogólnego wyszukiwania, gdy dokładne zapytania odpowiedziały:
     *  to raczej brak tekstu niż awaria serwera. */
    private static final class TylkoOgolne extends Exception {
        /**
         * Keeps the general-search error as the cause, so the log line in dla still shows it.
         */
        TylkoOgolne(Exception przyczyna) { super(przyczyna); }
    }

    /** Stan tekstu: liczba linii albo kod ujemny (-1 ładuje, -2 czeka na ponowienie,
     *  -3 serwer padł, -4 raczej brak tekstu). */
    public static int stan(Odtwarzacz.Utwor u) {
        // Checks run in priority order: a final service failure beats the cached empty list stored
        // with it, so a dead server shows -3 rather than 0.
        String k = u.klucz();
        if (SERWER_PADL.containsKey(k)) return -3;
        var gotowe = CACHE.get(k);
        if (gotowe != null) return gotowe.size();
        if (RACZEJ_BRAK.containsKey(k)) return -4;
        // -2 only while a retry deadline is set and no download runs; before any download and
        // during one this gives -1.
        return PONOW.containsKey(k) && !W_TOKU.containsKey(k) ? -2 : -1;
    }

    /** Zwraca teksty, jeśli już są w cache; inaczej zleca pobranie w tle i zwraca null. */
    public static java.util.List<Linia> dla(Odtwarzacz.Utwor u) {
        String k = u.klucz();
        var gotowe = CACHE.get(k);
        // Cached lists are returned as they are, including the shared empty one, so a non-null
        // result means the work for this key is over.
        if (gotowe != null) return gotowe;

        Long ponow = PONOW.get(k);
        // Inside the retry window no thread starts; once the deadline passes, the old PONOW entry
        // stays until the next attempt ends.
        if (ponow != null && System.currentTimeMillis() < ponow) return null;
        // Only the caller that inserts the key starts a thread; concurrent callers get null and
        // poll again later.
        if (W_TOKU.putIfAbsent(k, true) == null) {
            Thread watek = new Thread(() -> {
                try {
                    // On success the retry deadline is cleared, so stan stops reporting -2.
                    CACHE.put(k, pobierz(u));
                    PONOW.remove(k);
                } catch (Exception e) {
                    TalmelixClient.LOG.info("Muzyka: tekst {} — {}", u.tytul(), e.toString());
                    // merge counts failures per key across attempts, and this class never resets
                    // the count.
                    int ile = NIEUDANE.merge(k, 1, Integer::sum);
                    if (e instanceof TylkoOgolne) {
                        boolean juz = RACZEJ_BRAK.put(k, true) != null;
                        // A failure of the general search alone gets less patience. The first sets
                        // a 15 s retry and status -4; the second caches the empty list, and
                        // RACZEJ_BRAK is dropped because the cache entry now answers stan with 0.
                        if (juz) { CACHE.put(k, BRAK); PONOW.remove(k); RACZEJ_BRAK.remove(k); }
                        else PONOW.put(k, System.currentTimeMillis() + PONOW_PO);
                    } else if (ile >= MAX_PROB) {
                        // With MAX_PROB 4, the fourth ordinary failure marks the key as a service
                        // failure and caches the empty list, which ends the retries.
                        SERWER_PADL.put(k, true); CACHE.put(k, BRAK); PONOW.remove(k);
                    } else {
                        PONOW.put(k, System.currentTimeMillis() + PONOW_PO);
                    }
                }
                // Removed only after the cache or retry maps are updated, so dla cannot start a
                // new thread before this attempt's outcome is recorded.
                W_TOKU.remove(k);
            }, "Talmelix-Teksty");
            // Daemon, so a pending lookup never keeps the JVM alive on exit.
            watek.setDaemon(true);
            watek.start();
        }
        return null;
    }

    /** Podstawia teksty testowe bez ruchu sieci. */
    public static void ustawTestowe(Odtwarzacz.Utwor u, String lrc) {
        // Skips every state map; the track length is still passed so the last line gets an end
        // time.
        CACHE.put(u.klucz(), parsuj(lrc, u.dlugosc()));
    }

    /** Linia śpiewana w chwili {@code t}; po jej końcu przytrzymana jeszcze 5 s. */
    public static Linia biezaca(java.util.List<Linia> linie, long t) {
        // Expects lines sorted by start, as parsuj returns them, and keeps the last line that has
        // started. Example: lines at 1000 (ending 3000) and 4000 with t=3500 give the first, since
        // 3500 < 3000+5000. An empty list or a time before the first start gives null.
        Linia wynik = null;
        for (Linia l : linie) {
            if (l.start > t) break;
            wynik = l;
        }
        return wynik != null && t < wynik.koniec + 5000 ? wynik : null;
    }

    /** Para (wykonawca, tytuł) do wyszukania. */
    public record Szukaj(String wykonawca, String tytul) {}

    private static java.util.List<Linia> pobierz(Odtwarzacz.Utwor u) throws Exception {
        // Keeps the LRCLIB error so it is rethrown only when NetEase finds nothing, which lets dla
        // classify the failure.
        Exception blad = null;
        try {
            var l = zLrclib(u);
            // An empty LRCLIB result does not end the search; NetEase is still tried.
            if (!l.isEmpty()) return l;
        } catch (Exception e) {
            blad = e;
        }
        // Zapasowo NetEase, tylko dla dwóch pierwszych wariantów.
        long sek = Math.round(u.dlugosc() / 1000.0);
        // At most the first two variants are tried, and NetEase errors are swallowed, so they
        // never affect the retry counting in dla.
        for (var s : warianty(u.wykonawca(), u.tytul())
                .subList(0, Math.min(2, warianty(u.wykonawca(), u.tytul()).size()))) {
            try {
                String lrc = netease(s.wykonawca(), s.tytul(), sek);
                if (lrc == null) continue;
                return parsuj(lrc, u.dlugosc());
            } catch (Exception ignored) {
            }
        }
        // NetEase found nothing, so the LRCLIB outcome decides: its error is rethrown, otherwise
        // the empty list means no lyrics in either service.
        if (blad != null) throw blad;
        return BRAK;
    }

    /** Zapasowe teksty zsynchronizowane z NetEase. */
    private static String netease(String wykonawca, String tytul, long sek) throws Exception {
        // A blank title sends no search at all.
        if (tytul.isBlank()) return null;
        JsonElement e = zapytajZ("https://music.163.com/api/search/get?type=1&limit=10&s="
                + enc((wykonawca + " " + tytul).trim()));
        // Missing result or songs fields mean no match rather than an error; non-200 responses
        // have already thrown in zapytajZ.
        if (e == null || !e.isJsonObject() || !e.getAsJsonObject().has("result")) return null;
        JsonObject wynik = e.getAsJsonObject().getAsJsonObject("result");
        if (!wynik.has("songs")) return null;
        // Cudze teksty z fałszywym wykonawcą są gorsze niż czysta nuta.
        String w = wykonawca.toLowerCase(java.util.Locale.ROOT);
        for (JsonElement el : wynik.getAsJsonArray("songs")) {
            JsonObject song = el.getAsJsonObject();
            // Skips songs whose duration differs from the track by more than 4 s. Example: a 200 s
            // track and a song of 205000 ms give 5 > 4, so it is skipped.
            if (sek > 0 && song.has("duration")
                    && Math.abs(song.get("duration").getAsLong() / 1000.0 - sek) > 4)
                continue;
            // With an empty artist any song passes; otherwise some artist name must contain, or be
            // contained in, the requested one, ignoring case.
            boolean artysta = w.isEmpty();
            if (song.has("artists")) for (JsonElement a : song.getAsJsonArray("artists")) {
                String n = a.getAsJsonObject().get("name").getAsString().toLowerCase(java.util.Locale.ROOT);
                if (!n.isEmpty() && (w.contains(n) || n.contains(w))) artysta = true;
            }
            if (!artysta) continue;
            JsonElement l = zapytajZ("https://music.163.com/api/song/lyric?lv=1&id=" + song.get("id").getAsLong());
            if (l == null || !l.isJsonObject() || !l.getAsJsonObject().has("lrc")) continue;
            JsonElement tekst = l.getAsJsonObject().getAsJsonObject("lrc").get("lyric");
            if (tekst == null || tekst.isJsonNull()) continue;
            // Pomija wiersze w rodzaju "中文：wykonawca" — to nie linie śpiewane,
            // choć mają znacznik czasu.
            StringBuilder sb = new StringBuilder();
            // Every other line is kept, tagged or not; parsuj later ignores the untagged ones.
            for (String linia : tekst.getAsString().split("\n"))
                if (!linia.matches("^\\[[^]]*]\\s*[一-鿿]+\\s*[:：].*"))
                    sb.append(linia).append('\n');
            // Accepted only if a "[" is left, meaning a time tag probably survived the filter;
            // otherwise the next song is tried.
            if (sb.indexOf("[") >= 0) return sb.toString();
        }
        return null;
    }

    /** Zwykłe GET z limitem czasu (dla NetEase). */
    private static JsonElement zapytajZ(String url) throws Exception {
        var r = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(8))
                .header("User-Agent", "Mozilla/5.0 (TalmelixClient)")
                .GET().build();
        var odp = HTTP.send(r, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any status other than 200 is thrown at once with no retry, unlike zapytaj.
        if (odp.statusCode() != 200) throw new IOException("NetEase " + odp.statusCode());
        return JsonParser.parseString(odp.body());
    }

    private static java.util.List<Linia> zLrclib(Odtwarzacz.Utwor u) throws Exception {
        // Rounded seconds; a length of zero or less drops the duration parameter and the
        // nearest-duration filter.
        long sek = Math.round(u.dlugosc() / 1000.0);
        // Errors are kept by kind, and only the latest of each kind is thrown once every variant
        // has failed.
        Exception bladDokladne = null, bladOgolne = null;
        // Awarię serwisu trzeba odróżnić od zwykłego braku tekstu. Liczy się tylko
        // dokładne zapytanie, które odpowiedziało (200 albo 404).
        boolean dokladneOdpowiedzialy = false;
        for (var s : warianty(u.wykonawca(), u.tytul())) {
            String q = "artist_name=" + enc(s.wykonawca()) + "&track_name=" + enc(s.tytul());
            java.util.List<String> adresy = new java.util.ArrayList<>();
            // The exact get and the field search need an artist; with an empty artist only the
            // general search is sent.
            if (!s.wykonawca().isEmpty())
                adresy.add("https://lrclib.net/api/get?" + q + (sek > 0 ? "&duration=" + sek : ""));
            if (!s.wykonawca().isEmpty())
                adresy.add("https://lrclib.net/api/search?" + q);
            // Ogólne wyszukiwanie po wykonawcy i tytule naraz.
            adresy.add("https://lrclib.net/api/search?q="
                    + enc((s.wykonawca() + " " + s.tytul()).trim()));
            // Within a variant the order is get, field search, then general search; the first
            // address that yields synced lyrics ends the whole method.
            for (String adres : adresy) {
                boolean ogolne = adres.contains("/api/search?q=");
                try {
                    var e = zapytaj(adres);
                    // Set before any parsing, so a 404 (null) also counts as a reply, while an
                    // exception from zapytaj does not.
                    if (!ogolne) dokladneOdpowiedzialy = true;
                    // A get returns one object and a search returns an array; null from a 404 or
                    // from missing synced text moves on to the next address.
                    String lrc = e == null ? null
                            : e.isJsonObject() ? synced(e.getAsJsonObject())
                            : najblizszy(e, sek); // wyszukiwanie zwraca tablicę
                    if (lrc == null) continue;
                    return parsuj(lrc, u.dlugosc());
                } catch (Exception e) {
                    if (ogolne) bladOgolne = e; else bladDokladne = e;
                }
            }
        }
        // Exact-query errors win. TylkoOgolne is thrown only when no exact query failed and at
        // least one answered; with an empty artist the plain error is thrown.
        if (bladDokladne != null) throw bladDokladne;
        if (bladOgolne != null)
            throw dokladneOdpowiedzialy ? new TylkoOgolne(bladOgolne) : bladOgolne;
        return BRAK;
    }

    /** Z wyników wyszukiwania bierzemy ten o długości najbliższej utworowi (najwyżej 20 s różnicy). */
    private static String najblizszy(JsonElement wyniki, long sek) {
        if (wyniki == null || !wyniki.isJsonArray()) return null;
        String najlepszy = null;
        double roznica = Double.MAX_VALUE;
        for (JsonElement el : wyniki.getAsJsonArray()) {
            JsonObject o = el.getAsJsonObject();
            String lrc = synced(o);
            if (lrc == null) continue;
            // Without a track length, the first result with synced lyrics is taken.
            if (sek <= 0) return lrc;
            // Results without a duration get 999, which can never pass the 20 s limit below.
            double d = o.has("duration") && !o.get("duration").isJsonNull()
                    ? Math.abs(o.get("duration").getAsDouble() - sek) : 999;
            // Strict less-than keeps the earlier result on ties. Example: a 180 s track with
            // results of 186 and 177 gives differences 6 and 3, so the second wins.
            if (d < roznica) { roznica = d; najlepszy = lrc; }
        }
        return roznica <= 20 ? najlepszy : null;
    }

    private static JsonElement zapytaj(String url) throws Exception {
        var r = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(8))
                .header("User-Agent", "TalmelixClient/0.1 (https://klient-muzyki.example)")
                .GET().build();
        // Do trzech prób z rosnącą przerwą; ponawiane są tylko błędy serwera i 429.
        Exception ostatni = null;
        // Sleeps 800 ms before the second try and 1600 ms before the third, which blocks the
        // download thread.
        for (int proba = 0; proba < 3; proba++) {
            if (proba > 0) Thread.sleep(800L * proba);
            try {
                var odp = HTTP.send(r, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // A 404 returns at once without retries.
                if (odp.statusCode() == 404) return null; // brak tekstu, to nie awaria
                if (odp.statusCode() == 200) return JsonParser.parseString(odp.body());
                ostatni = new IOException("LRCLIB " + odp.statusCode());
                // Other 4xx statuses stop the loop and are thrown at once; 5xx and 429 go on to
                // the next try.
                if (odp.statusCode() < 500 && odp.statusCode() != 429) break; // błąd trwały
            } catch (IOException e) { ostatni = e; }
        }
        // After three failed tries the last status or IO error is thrown; every pass either
        // returns or sets ostatni.
        throw ostatni;
    }

    private static String synced(JsonObject o) {
        JsonElement s = o.get("syncedLyrics");
        // A missing field, JSON null or blank text all mean no synced lyrics.
        return s != null && !s.isJsonNull() && !s.getAsString().isBlank() ? s.getAsString() : null;
    }

    private static String enc(String s) {
        // Form encoding, so spaces become "+".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Removes a bracketed or parenthesised note, with its leading spaces, when it contains a
     * marker word such as official, video or feat; matching ignores case, and the note cannot hold
     * a closing bracket.
     */
    private static final Pattern DOPISEK = Pattern.compile(
            "\\s*[(\\[][^)\\]]*(official|video|audio|lyric|tekst|teledysk|clip|visualizer|hd|4k|remaster|feat|ft\\.|with |prod)[^)\\]]*[)\\]]",
            Pattern.CASE_INSENSITIVE);

    /** Wyciąga głównego wykonawcę z zestawu: "A, B feat. C x D" → "A".
     *  Poza przecinkiem separator musi mieć spacje po obu stronach. */
    private static String glowny(String w) {
        // Cuts at the first comma, or the first feat, ft, featuring or x with whitespace on both
        // sides, and drops everything after it.
        return w.replaceAll("(?i)\\s*(,|\\s(feat\\.?|ft\\.?|featuring|x)\\s).*$", "").trim();
    }

    /** Warianty (wykonawca, tytuł) do wyszukania: oczyszczony oraz z tytułu "A - B" rozbitego
     *  na wykonawcę i tytuł, w kolejności od bardziej prawdopodobnego. */
    public static java.util.List<Szukaj> warianty(String wykonawca, String tytul) {
        // Kanał "X - Topic", Vevo lub oficjalny: rozbity tytuł idzie pierwszy.
        boolean kanal = wykonawca.matches("(?i).*(-\\s*topic|vevo|official|oficjalny.*)$");
        // Strips these channel suffixes before the artist is compared or searched.
        String w = wykonawca.replaceAll("(?i)\\s*-\\s*topic$", "")
                .replaceAll("(?i)vevo$", "").replaceAll("(?i)\\s*(official|oficjalny)(\\s+channel)?$", "").trim();
        w = glowny(w);
        String t = DOPISEK.matcher(tytul).replaceAll("").trim();
        // Usuwa dopiski po myślniku (remaster, version, live itp.) i gości.
        t = t.replaceAll("(?i)\\s+[-–]\\s+[^-–]*(remaster|version|edit|mix|live|mono|stereo)[^-–]*$", "")
                .trim().replaceAll("(?i)\\s+(feat\\.?|ft\\.?)\\s.*$", "").trim()
                .replaceAll("\\s+", " ");
        java.util.List<Szukaj> wynik = new java.util.ArrayList<>();
        Szukaj zwykly = new Szukaj(w, t);
        // The split source skips the version-tail cleanup, so the two halves come from the title
        // with only bracketed notes removed.
        String doPodzialu = DOPISEK.matcher(tytul).replaceAll("").trim().replaceAll("\\s+", " ");
        // The lazy first group splits at the first separator that has spaces around it. Example:
        // "Artist - Song - Live" gives left "Artist" and right "Song - Live".
        var m = Pattern.compile("^(.+?)\\s+[-–—|]\\s+(.+)$").matcher(doPodzialu);
        if (m.matches()) {
            String lewa = glowny(m.group(1).trim()); String prawa = m.group(2).trim()
                    .replaceAll("(?i)\\s+(feat\\.?|ft\\.?)\\s.*$", "").trim();
            // Gdy prawa część to wykonawca, tytułem jest lewa.
            Szukaj rozdzielony = glowny(prawa).equalsIgnoreCase(w) ? new Szukaj(glowny(prawa), m.group(1).trim())
                    : new Szukaj(lewa, prawa);
            // The split pair goes first for channel uploads, an empty artist, or when either half
            // equals the cleaned artist. Example: artist "Foo - Topic" and title "Foo - Bar" give
            // ("Foo","Bar") before ("Foo","Foo - Bar").
            boolean najpierw = kanal || w.isEmpty() || lewa.equalsIgnoreCase(w)
                    || prawa.equalsIgnoreCase(w);
            if (najpierw) wynik.add(rozdzielony);
            wynik.add(zwykly);
            if (!najpierw) wynik.add(rozdzielony);
        } else wynik.add(zwykly);
        // Always holds one or two variants.
        return wynik;
    }

    /** Parsuje LRC; tworzy linie ORAZ rozkład czasu słów (na to wchodzi cała karaoka). */
    static java.util.List<Linia> parsuj(String lrc, long dlugosc) {
        java.util.List<long[]> czasy = new java.util.ArrayList<>();
        java.util.List<String> teksty = new java.util.ArrayList<>();
        for (String wiersz : lrc.split("\\r?\\n")) {
            var m = ZNACZNIK.matcher(wiersz);
            // Wiersz może mieć kilka znaczników z rzędu; tekst zaczyna się po ostatnim.
            var tu = new java.util.ArrayList<Long>();
            int koniec = 0;
            // Only tags chained from the start of the line count, so a line with text before its
            // first tag adds no times.
            while (m.find() && m.start() == koniec) {
                // Example: [01:02.50] gives 60000 + 2500 = 62500 ms.
                tu.add(Long.parseLong(m.group(1)) * 60_000L
                        + Math.round(Double.parseDouble(m.group(2)) * 1000));
                koniec = m.end();
            }
            if (tu.isEmpty()) continue;
            String tekst = wiersz.substring(koniec).trim();
            // A line with several tags is repeated once per time, each as its own entry.
            for (long t : tu) { czasy.add(new long[]{t}); teksty.add(tekst); }
        }
        // Linie w kolejności czasu; przerwa linii kończy się startem następnej.
        java.util.List<Integer> kolejnosc = new java.util.ArrayList<>();
        for (int i = 0; i < czasy.size(); i++) kolejnosc.add(i);
        // Sorting indices keeps each time paired with its text; List.sort is stable, so equal
        // times keep their file order.
        kolejnosc.sort((a, b) -> Long.compare(czasy.get(a)[0], czasy.get(b)[0]));
        long[] nastepna = new long[kolejnosc.size()];
        for (int n = 0; n < kolejnosc.size(); n++) {
            long start = czasy.get(kolejnosc.get(n))[0];
            // Each gap ends at the next entry's time, empty entries included, so those act as
            // stops; the last gap ends at the track length, or 5 s after its start if the length
            // is not later.
            nastepna[n] = n + 1 < kolejnosc.size() ? czasy.get(kolejnosc.get(n + 1))[0]
                    : (dlugosc > start ? dlugosc : start + 5 * 1000);
        }
        double tempo = tempo(kolejnosc, czasy, teksty, nastepna);
        java.util.List<Linia> linie = new java.util.ArrayList<>();
        for (int n = 0; n < kolejnosc.size(); n++) {
            int i = kolejnosc.get(n);
            String tekst = teksty.get(i);
            // Empty texts only served as gap boundaries and produce no line.
            if (tekst.isEmpty()) continue;
            long start = czasy.get(i)[0];
            // Śpiew trwa wg tempa, ale kończy się nieco przed następną linią.
            long przerwa = nastepna[n] - start;
            // Sung time is the smaller of the gap minus a margin (10% of it, at most 150 ms) and
            // 250 ms plus tempo per char. Example: a 4000 ms gap with 20 chars at 75 gives
            // min(3850, 1750) = 1750.
            long spiew = Math.min(przerwa - Math.min(150, przerwa / 10),
                    250 + Math.round(tempo * tekst.length()));
            // At least 300 ms even if that overlaps the next line; the words share the same end.
            linie.add(new Linia(start, start + Math.max(300, spiew), tekst, slowa(tekst, start, start + Math.max(300, spiew))));
        }
        return linie;
    }

    /** Ms na znak: dolny kwartyl z linii o co najmniej 12 znakach i przerwie do 12 s,
     *  ograniczony do 45–90; przy mniej niż czterech próbkach 75. */
    static double tempo(java.util.List<Integer> kolejnosc, java.util.List<long[]> czasy,
                        java.util.List<String> teksty, long[] nastepna) {
        java.util.List<Double> wartosci = new java.util.ArrayList<>();
        for (int n = 0; n < kolejnosc.size(); n++) {
            String tekst = teksty.get(kolejnosc.get(n));
            if (tekst.length() < 12) continue;
            long przerwa = nastepna[n] - czasy.get(kolejnosc.get(n))[0];
            // Gaps that are not positive or are longer than 12 s are left out of the sample.
            if (przerwa <= 0 || przerwa > 12_000) continue;
            wartosci.add((double) przerwa / tekst.length());
        }
        if (wartosci.size() < 4) return 75;
        wartosci.sort(null);
        // Index size/4 picks the lower quartile, which is scaled by 0.92 and then clamped.
        // Example: 50, 60, 80, 100 give index 1, so 60*0.92 = 55.2.
        double cwiartka = wartosci.get(wartosci.size() / 4);
        return Math.max(45, Math.min(90, cwiartka * 0.92));
    }

    /** Słowa wiersza obdzielone czasem proporcjonalnie do długości. */
    private static java.util.List<Slowo> slowa(String tekst, long start, long koniec) {
        java.util.List<Slowo> wynik = new java.util.ArrayList<>();
        java.util.List<int[]> zakresy = new java.util.ArrayList<>();
        // Splits on plain spaces only, so tabs and other whitespace stay inside words.
        for (int i = 0; i < tekst.length(); ) {
            while (i < tekst.length() && tekst.charAt(i) == ' ') i++;
            int s = i;
            while (i < tekst.length() && tekst.charAt(i) != ' ') i++;
            if (i > s) zakresy.add(new int[]{s, i});
        }
        int waga = 0;
        for (var z : zakresy) waga += z[1] - z[0] + 1; // +1: stała za przerwę między słowami
        long t = start;
        for (var z : zakresy) {
            // Integer division. Example: a 1000 ms line "ab cde" has weights 3 and 4 of 7, giving
            // 428 and 571, so the last word ends 1 ms before the line does.
            long d = (koniec - start) * (z[1] - z[0] + 1) / Math.max(1, waga);
            // znak is the word's char offset in the line, which zaspiewane uses as the base of its
            // progress.
            wynik.add(new Slowo(tekst.substring(z[0], z[1]), t, t + d, z[0]));
            t += d;
        }
        return wynik;
    }
}
