/*
 * The mod's own translations, separate from the game's language. Each language is one flat JSON
 * object (key → text) shipped as the resource /assets/talmelix/jezyk/<kod>.json. ustaw loads the
 * table for a code at start-up, wybierz does the same from the menu and also stores the choice in
 * the config. t looks a key up in the current table and fills its arguments with String.format,
 * so tables write a literal percent as %%. A key the current language lacks comes back as the
 * key itself, which callers test for with t(k).equals(k). The table and code are swapped as whole
 * references, so network threads may call t at any time.
 */
package pl.talmelix;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Tłumaczenia moda: pl, en, it. */
public final class Jezyk {

    /** Kody języków — w tej kolejności lista w menu. */
    public static final String[] KODY = {"pl", "en", "it"};
    /** Nazwy języków do listy w menu, równoległe do {@link #KODY}. */
    public static final String[] NAZWY = {"Polski", "English", "Italiano"};

    /** Język, gdy w konfigu nic nie ma albo kod jest nieznany. */
    private static final String DOMYSLNY = "pl";

    private static volatile String kod = DOMYSLNY;
    /** Tabela bieżącego języka; pusta, dopóki ustaw jej nie wczyta. */
    private static volatile Map<String, String> teksty = Map.of();

    private Jezyk() {}

    /** Start gry: język z konfigu; pusty albo nieznany kod daje polski. */
    public static void ustaw(String nowy) {
        String k = nowy == null ? "" : nowy.trim().toLowerCase(Locale.ROOT);
        if (!znany(k)) k = DOMYSLNY;
        // The table is loaded before the code changes, so a reader never sees the new code with
        // the old texts for longer than this call.
        teksty = wczytaj(k);
        kod = k;
    }

    /** Wybór z menu: ustawia język i zapisuje go w konfigu. */
    public static void wybierz(String nowy) {
        ustaw(nowy);
        Konfig k = TalmelixClient.konfig;
        if (k == null) return;
        k.jezyk = kod;
        k.zapisz();
    }

    /** Kod bieżącego języka, małymi literami (np. "pl"). */
    public static String kod() {
        return kod;
    }

    /**
     * Tekst klucza w bieżącym języku z wstawionymi argumentami; brak tłumaczenia zwraca sam
     * klucz.
     */
    public static String t(String klucz, Object... args) {
        String tekst = teksty.get(klucz);
        if (tekst == null) return klucz;
        // Every text goes through format, also without arguments, so "%%" always prints as "%".
        // A text whose placeholders do not fit the arguments is returned as written.
        try {
            return String.format(Locale.ROOT, tekst, args);
        } catch (RuntimeException e) {
            return tekst;
        }
    }

    private static boolean znany(String k) {
        for (String z : KODY) if (z.equals(k)) return true;
        return false;
    }

    /** Tabela języka z zasobów moda; brak pliku albo zły plik daje pustą tabelę. */
    private static Map<String, String> wczytaj(String k) {
        String sciezka = "/assets/talmelix/jezyk/" + k + ".json";
        Map<String, String> m = new HashMap<>();
        try (InputStream in = Jezyk.class.getResourceAsStream(sciezka)) {
            if (in == null) {
                TalmelixClient.LOG.warn("Brak tłumaczeń: {}", sciezka);
                return m;
            }
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                // Only string values count; anything else in the table is skipped.
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    JsonElement v = e.getValue();
                    if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) m.put(e.getKey(), v.getAsString());
                }
            }
        } catch (Exception e) {
            TalmelixClient.LOG.warn("Nie udało się odczytać {}: {}", sciezka, e.toString());
        }
        return m;
    }
}
