/*
 * Supplies the "what's new" entries: releases with a date, and per language lists of items grouped
 * by kind. The list comes from the bundled JSON resource on first use, and odswiez may later
 * replace it in the background with a copy from the server. It reuses Aktualizator's HTTPS source
 * and its numeric version comparison. Both sources go through the same parsuj, which skips bad
 * entries and sorts the releases newest first. A failed or empty download keeps whatever list is
 * already loaded.
 */
package pl.talmelix.aktualizacje;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import pl.talmelix.TalmelixClient;

/**
 * Wpisy „Co nowego": wydanie, data, a pod nią rodzaje zmian nowe/poprawki/zmiany
 * per język — nie płaska lista.
 *
 * Dwa źródła: lista wbudowana w .jar (assets/talmelix/changelog.json) oraz plik z sieci,
 * który po udanym pobraniu zastępuje wbudowaną listę. Brak pliku / blokada sieci /
 * uszkodzony plik = zostaje to, co wbudowane.
 */
public final class Changelog {
    private Changelog() {}

    /** Adres changelogu dla linii MC tej kompilacji. */
    public static final String ADRES = "https://serwer-gry.example/pliki/changelog-" + Aktualizator.LINIA_MC + ".json";

    /**
     * Only these keys are read inside a language object; any other key there is ignored.
     */
    public static final String[] RODZAJE = {"nowe", "poprawki", "zmiany"};

    /** Co ile klient najwyżej odświeża changelog z sieci: 10 minut. */
    private static final long CO_ILE_MS = 10 * 60_000L;

    public record Wydanie(String wersja, String data, Map<String, Map<String, List<String>>> teksty) {
        /** Punkty jednego rodzaju w języku gracza, z zapasowymi: EN → PL. */
        public List<String> punkty(String jezyk, String rodzaj) {
            // The fallback chooses a whole language map, not single kinds: if "de" exists but has
            // no "poprawki", the result is an empty list rather than the English items.
            Map<String, List<String>> t = teksty.get(jezyk);
            if (t == null || t.isEmpty()) t = teksty.get("en");
            if (t == null || t.isEmpty()) t = teksty.get("pl");
            return t == null ? List.of() : t.getOrDefault(rodzaj, List.of());
        }
    }

    private static volatile List<Wydanie> lista;
    /** true, gdy lista przyszła z sieci. */
    private static volatile boolean zSieci;

    public static List<Wydanie> wydania() {
        List<Wydanie> l = lista;
        // The bundled list is loaded on the first call; if the server list was already stored, it
        // is returned instead.
        if (l == null) {
            l = wbudowane();
            synchronized (Changelog.class) {
                if (lista == null) lista = l;
                else l = lista;
            }
        }
        return l;
    }

    public static boolean zSieci() {
        return zSieci;
    }

    /** Wpis dla podanej wersji (równej wg segmentów liczbowych); null, gdy go nie ma. */
    public static Wydanie wpis(String wersjaModa) {
        for (Wydanie w : wydania())
            if (!Aktualizator.nowsza(w.wersja(), wersjaModa) && !Aktualizator.nowsza(wersjaModa, w.wersja()))
                return w;
        return null;
    }

    private static volatile boolean pobieram;
    private static volatile long ostatnio;

    /** Odświeża changelog z sieci w tle, nie częściej niż co {@link #CO_ILE_MS}. */
    public static void odswiez() {
        if (TalmelixClient.TEST || pobieram) return;
        // ostatnio starts at 0, so the first call fetches right away; later calls within 10
        // minutes return without doing anything.
        if (System.currentTimeMillis() - ostatnio < CO_ILE_MS) return;
        pobieram = true;
        ostatnio = System.currentTimeMillis();
        CompletableFuture.runAsync(() -> {
            try {
                try (InputStream in = Aktualizator.HTTPS.otworz(URI.create(ADRES + "?t=" + (System.currentTimeMillis() / 60_000)))) {
                    // Reads at most 512 KiB; an empty result leaves the current list in place.
                    List<Wydanie> l = parsuj(new String(in.readNBytes(512 * 1024), StandardCharsets.UTF_8));
                    if (!l.isEmpty()) {
                        synchronized (Changelog.class) {
                            lista = l;
                            zSieci = true;
                        }
                    }
                }
            } catch (Exception e) {
                TalmelixClient.LOG.debug("Changelog niedostępny: {}", e.toString());
            } finally {
                pobieram = false;
            }
        });
    }

    static List<Wydanie> wbudowane() {
        try (InputStream in = Changelog.class.getResourceAsStream("/assets/talmelix/changelog.json")) {
            if (in != null) return parsuj(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            TalmelixClient.LOG.warn("Wbudowany changelog: {}", e.toString());
        }
        // A missing resource or a parse failure leaves an empty list, so the screen shows no
        // entries instead of failing.
        return List.of();
    }

    /** Kontrakt: {@code {"wydania":[{"wersja":"26.2.1","data":"…","<język>":{"nowe":[…],"poprawki":[…],"zmiany":[…]}}, …]}}.
     *  Wpis ze złą wersją lub zepsuty jest pomijany; wynik posortowany od najnowszego. */
    public static List<Wydanie> parsuj(String json) {
        // A document without a "wydania" array makes the loop below throw, and that error reaches
        // the caller instead of being skipped.
        JsonArray arr = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("wydania");
        List<Wydanie> l = new ArrayList<>();
        for (JsonElement e : arr) {
            try {
                JsonObject o = e.getAsJsonObject();
                String w = o.get("wersja").getAsString().trim();
                if (!w.matches("\\d+(\\.\\d+){0,3}")) continue;
                String data = o.has("data") ? o.get("data").getAsString().trim() : "";
                Map<String, Map<String, List<String>>> teksty = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> j : o.entrySet()) {
                    // Every key whose value is a JSON object is treated as a language code.
                    if (!j.getValue().isJsonObject()) continue; // "wersja"/"data" po drodze
                    Map<String, List<String>> r = new LinkedHashMap<>();
                    for (String rodzaj : RODZAJE) {
                        JsonElement p = j.getValue().getAsJsonObject().get(rodzaj);
                        if (p == null || !p.isJsonArray()) continue;
                        List<String> punkty = new ArrayList<>();
                        for (JsonElement s : p.getAsJsonArray())
                            if (s.isJsonPrimitive() && !s.getAsString().isBlank()) punkty.add(s.getAsString().trim());
                        if (!punkty.isEmpty()) r.put(rodzaj, List.copyOf(punkty));
                    }
                    // A language object with none of the three kinds is still stored as an empty
                    // map, and punkty then falls back past it.
                    teksty.put(j.getKey(), r);
                }
                l.add(new Wydanie(w, data, teksty));
            } catch (Exception ex) {
                // zepsuty wpis — reszta dalej idzie
            }
        }
        // The comparator puts newer versions first; numerically equal versions compare as 0 and
        // keep their file order because List.sort is stable.
        l.sort((a, b) -> Aktualizator.nowsza(a.wersja(), b.wersja()) ? -1
                : Aktualizator.nowsza(b.wersja(), a.wersja()) ? 1 : 0);
        return List.copyOf(l);
    }
}
