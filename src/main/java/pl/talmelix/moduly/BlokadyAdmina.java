/*
 * Keeps admin-set per-server module locks in memory and decides, for the server the player is on,
 * whether a module is locked or the whole server is in panic. Rule lists arrive as JSON from a
 * background HTTP fetch in odswiez or from any caller of odebrano. Both paths go through parsuj,
 * which returns an immutable list or null. odebrano then swaps the volatile serwery reference and
 * saves newer versions to the config, which wczytajZKonfigu reads back at startup. Lock expiries
 * are compared in server time, using the roznica offset taken from the same payload. tick, called
 * every frame, schedules refreshes and diffs the locked set against the previous frame to post
 * chat notices.
 */
package pl.talmelix.moduly;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.czat.Czat;
import pl.talmelix.ping.Przekaznik;

/**
 * Blokady modułów zakładane przez admina strony. Działają PER SERWER —
 * reguła pasuje po adresie serwera, na którym gra gracz.
 *
 * <p>Lista przychodzi ze strony (pierwszy raz od razu, potem co 10 minut,
 * gdy nie ma połączenia z przekaźnikiem) albo przez {@link #odebrano}.
 * Do tego przycisk awaryjny (panika): wyłącza wszystkie moduły na
 * pasującym serwerze.
 */
public final class BlokadyAdmina {
    public static final String ADRES = "https://panel.example/api/blokady";
    /**
     * Ten minutes: 10 × 60 × 1000 = 600000 ms; tick uses it only while the relay is absent or
     * disconnected.
     */
    private static final long CO_ILE_MS = 10L * 60 * 1000;
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Prints server times as hour:minute in the player's local zone; godzina shifts the instant
     * back by roznica before formatting.
     */
    private static final DateTimeFormatter GODZINA =
        DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)
            .withZone(ZoneId.systemDefault());

    /**
     * Blokada modułu: od kiedy trwa, kto ją założył i do kiedy (ms czasu
     * serwera) moduł jest czasowo odblokowany. Po tej chwili kłódka
     * znów działa — stan liczy sam zegar.
     */
    public record Blokada(long od, String kto, long odblokowanyDo) {}

    /** Reguła jednego serwera, rozpoznawanego po adresach; id „*" pasuje wszędzie. */
    public record Serwer(String id, String nazwa, List<String> adresy,
                         long panikOd, Map<String, Blokada> moduly) {
        /**
         * Matches the exact address or any subdomain of it. For address A, a host ending in ".A"
         * matches, but a host that merely ends in A without the dot does not. A null host matches
         * only the "*" rule.
         */
        boolean pasuje(String host) {
            if ("*".equals(id)) return true; // globalny serwer
            if (host == null) return false;
            for (String a : adresy) {
                if (host.equals(a) || host.endsWith("." + a)) return true;
            }
            return false;
        }
    }

    /**
     * Only ever replaced by a new immutable list, never changed in place. The volatile write in
     * odebrano therefore publishes a complete snapshot, and readers iterate whichever list they
     * picked up.
     */
    private static volatile List<Serwer> serwery = List.of();
    /**
     * Version of the current list. odebrano drops payloads with a lower number; an equal number is
     * accepted but not saved again.
     */
    private static volatile long wersja = 0;
    /** Ile serwerowy zegar wyprzedza nasz (ms) — złapane przy pobraniu.
     *  Blokada „aktualna do 18:00" musi gasnąć o 18:00 WEDŁUG SERWERA,
     *  nie według czasu u gracza, który się spóźnia lub śpieszy. */
    private static volatile long roznica = 0;
    /**
     * Stops fetches from overlapping. It is set on the game thread in odswiez and cleared in the
     * pool task's finally block, hence volatile.
     */
    private static volatile boolean pobieram = false;
    /**
     * Local ms of the last refresh attempt; 0 means none yet, which makes tick fetch on its first
     * call.
     */
    private static long ostatnio = 0;
    /** Podmiana hosta do testów; pusty napis oznacza brak serwera. */
    public static String testHost = null;

    private BlokadyAdmina() {}

    /** „Teraz" w czasie serwera — do porównań z odblokowanyDo. */
    public static long teraz() {
        // Example: if the server reported a time 1000 ms ahead of the local clock, roznica is 1000
        // and expiries are judged as if local time were one second later.
        return System.currentTimeMillis() + roznica;
    }

    /** Host bieżącego serwera (null, gdy brak), sprowadzony do postaci
     *  z listy adresów. */
    public static String host() {
        // A non-null testHost replaces the real server in every lookup.
        if (testHost != null) return testHost.isEmpty() ? null : testHost;
        String a = Czat.mojSerwer();
        // Normalised the same way parsuj normalises rule addresses, so pasuje compares like with
        // like.
        return a == null ? null : oczyscHost(a);
    }

    /**
     * Trims, lower-cases, cuts the port at the first colon and strips trailing dots, so "
     * Gra.Serwer.:25565" becomes "gra.serwer". Bracketed IPv6 literals return right after
     * lower-casing, because cutting at their first colon would break the address; any port stays
     * attached.
     */
    static String oczyscHost(String a) {
        String h = a.trim().toLowerCase(Locale.ROOT);
        if (h.startsWith("[")) return h;
        int c = h.indexOf(':');
        if (c >= 0) h = h.substring(0, c);
        while (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        return h;
    }

    /** Reguły tego serwera (bywa ich kilka naraz). */
    private static List<Serwer> pasujace() {
        // Several rules, including "*", can match the same host at once.
        String host = host();
        List<Serwer> s = new ArrayList<>(2);
        for (Serwer r : serwery) if (r.pasuje(host)) s.add(r);
        return s;
    }

    /** Przycisk awaryjny: czy TEN serwer poszedł w panikę. */
    public static boolean panik() {
        // One matching rule with a positive panikOd is enough; module locks play no part here.
        for (Serwer s : serwery) {
            if (s.panikOd > 0 && s.pasuje(host())) return true;
        }
        return false;
    }

    /** Kiedy panika ruszyła (0 gdy luz) — najwcześniejsza z pasujących reguł. */
    public static long panikOd() {
        // Zero doubles as "unset", so the first positive panikOd always replaces it and later ones
        // replace it only when earlier.
        long od = 0;
        for (Serwer s : pasujace())
            if (s.panikOd > 0 && (od == 0 || s.panikOd < od))
                od = s.panikOd;
        return od;
    }

    /** Klódka tylko na TYM serwerze — panika robi swoje osobno. */
    public static boolean klodka(Modul m) {
        // Locked when a matching rule lists the module and its temporary unlock has lapsed. Both
        // odblokowanyDo 0 and a past time count. Rules are keyed by the enum constant name, so
        // renaming a constant detaches it from its locks.
        long t = teraz();
        for (Serwer s : pasujace()) {
            Blokada b = s.moduly.get(m.name());
            if (b != null && b.odblokowanyDo <= t) return true;
        }
        return false;
    }

    /** Czy moduł jest teraz zablokowany: panika albo kłódka na tym serwerze. */
    public static boolean zablokowany(Modul m) {
        // With no rules loaded, the host lookups in panik and klodka are skipped.
        if (serwery.isEmpty()) return false; // brak reguł
        return panik() || klodka(m);
    }

    /** Do kiedy ten moduł jest czasowo odblokowany na TYM serwerze.
     *  0, gdy zablokowany albo bez blokady. */
    public static long odblokowanyDo(Modul m) {
        // If any matching rule locks the module now, the result is 0, even if another rule still
        // unlocks it.
        if (klodka(m)) return 0; // zablokowany teraz
        long t = teraz();
        long w = 0;
        // Picks the earliest future expiry among matching rules. With unlocks ending at t+5 min
        // and t+20 min, it returns t+5 min, when the first lock resumes.
        for (Serwer s : pasujace()) {
            Blokada b = s.moduly.get(m.name());
            if (b != null && b.odblokowanyDo > t
                && (w == 0 || b.odblokowanyDo < w))
                w = b.odblokowanyDo;
        }
        return w;
    }

    /** Czas serwera → godzina u gracza. */
    public static String godzina(long czasSerwera) {
        // Subtracts the offset, so a lock ending at 18:00 server time prints as the local clock's
        // reading at that moment.
        return GODZINA.format(Instant.ofEpochMilli(czasSerwera - roznica));
    }

    /** Nowe blokady (ze strony lub z przekaźnika); starsza wersja jest
     *  pomijana, zmieniona trafia do configu. */
    public static void odebrano(JsonObject b) {
        // Payloads without a "blokady" object are ignored completely, including their clock value.
        if (b == null || !b.has("blokady") || !b.get("blokady").isJsonObject()) return;
        // wskaz zegara bierzemy tylko z odpowiedzi z listą blokad
        if (b.has("teraz")) {
            // Offset = server now − local now; it applies to all later comparisons until the next
            // payload that carries a list.
            roznica = b.get("teraz").getAsLong() - System.currentTimeMillis();
        }
        JsonObject bl = b.getAsJsonObject("blokady");
        long w = bl.has("wersja") ? bl.get("wersja").getAsLong() : 0;
        // A missing version counts as 0, so once a positive version is stored, unversioned
        // payloads are dropped.
        if (w < wersja) return;
        List<Serwer> st = parsuj(bl);
        if (st == null) return; // zły kształt z sieci nie rusza cache'a
        // Compared before wersja is overwritten: an equal version still replaces the list in
        // memory but skips the disk write.
        boolean zmiana = w != wersja;
        serwery = st;
        wersja = w;
        Konfig k = TalmelixClient.konfig;
        // Without a config the new list lives only in memory until the next start.
        if (k != null && zmiana) {
            k.blokadyAdmina = bl.toString();
            k.zapisz();
        }
    }

    /** Start gry: ostatnia znana lista z configu — blokady działają od
     *  razu, nawet bez sieci. */
    public static void wczytajZKonfigu() {
        Konfig k = TalmelixClient.konfig;
        if (k == null || k.blokadyAdmina == null || k.blokadyAdmina.isBlank())
            return;
        try {
            // Text that is not a JSON object throws here; the catch logs it and the current list
            // stays.
            JsonObject bl = JsonParser.parseString(k.blokadyAdmina).getAsJsonObject();
            List<Serwer> st = parsuj(bl);
            if (st != null) {
                serwery = st;
                // The version comes from the saved object, so later network payloads are compared
                // against it.
                wersja = bl.has("wersja") ? bl.get("wersja").getAsLong() : 0;
            }
        } catch (Exception e) {
            TalmelixClient.LOG.warn("Zły zapis blokad w configu: {}", e.toString());
        }
    }

    /** Kształt {serwery:[{id,nazwa,adresy,panik:{od},moduly:{modul:{od,kto,odblokowanyDo}}}]}.
     *  Zły kształt daje null. */
    static List<Serwer> parsuj(JsonObject b) {
        // A wrong type anywhere throws inside this try and rejects the whole payload, never part
        // of it. Examples are a non-object server, a non-string address or a missing serwery
        // array.
        try {
            List<Serwer> st = new ArrayList<>();
            for (JsonElement sEl : b.getAsJsonArray("serwery")) {
                JsonObject s = sEl.getAsJsonObject();
                List<String> adresy = new ArrayList<>();
                // Addresses are cleaned like hosts, and entries that are blank after cleaning are
                // dropped.
                if (s.has("adresy"))
                    for (JsonElement a : s.getAsJsonArray("adresy"))
                        // puste adresy pomijamy
                        if (!oczyscHost(a.getAsString()).isEmpty())
                            adresy.add(oczyscHost(a.getAsString()));
                // A missing panik object, or one without od, means no panic (0).
                long panik = (s.has("panik") && s.get("panik").isJsonObject()
                    && s.getAsJsonObject("panik").has("od"))
                    ? s.getAsJsonObject("panik").get("od").getAsLong() : 0;
                Map<String, Blokada> m = new HashMap<>();
                if (s.has("moduly") && s.get("moduly").isJsonObject())
                    for (Map.Entry<String, JsonElement> e : s.getAsJsonObject("moduly").entrySet()) {
                        // A module entry that is not an object still locks the module. It becomes
                        // a Blokada with zero fields, and odblokowanyDo 0 is always in the past.
                        JsonObject v = e.getValue().isJsonObject()
                            ? e.getValue().getAsJsonObject() : new JsonObject();
                        m.put(e.getKey(), new Blokada(liczba(v, "od"),
                            v.has("kto") ? v.get("kto").getAsString() : "",
                            liczba(v, "odblokowanyDo")));
                    }
                // A missing id becomes empty and nazwa falls back to the id; only "*" is treated
                // specially in pasuje.
                String id = s.has("id") ? s.get("id").getAsString() : "";
                st.add(new Serwer(id, s.has("nazwa") ? s.get("nazwa").getAsString() : id,
                    List.copyOf(adresy), panik, Map.copyOf(m)));
            }
            // Immutable copies, so the snapshot cannot change after odebrano swaps it in.
            return List.copyOf(st);
        } catch (Exception e) { // zły JSON z sieci nie wywali wątku
            TalmelixClient.LOG.warn("Złe blokady modułów: {}", e.toString());
            return null;
        }
    }

    /** Wartość liczbowa z listy blokad — brak klucza lub nie-prymityw daje 0. */
    private static long liczba(JsonObject o, String klucz) {
        // A primitive that is not numeric still throws in getAsLong, and that lands in parsuj's
        // catch.
        return o.has(klucz) && o.get(klucz).isJsonPrimitive()
            ? o.get(klucz).getAsLong() : 0;
    }

    /** Co klatkę: w razie potrzeby odświeża listę i pisze na czacie
     *  o zmianach kłódek na bieżącym serwerze. */
    public static void tick(Minecraft mc) {
        // pierwsze pobranie od razu, potem co CO_ILE_MS, gdy brak przekaźnika
        if (!TalmelixClient.TEST) {
            // Fetches on the first tick, then every ten minutes only while the relay is missing or
            // disconnected. Otherwise the list changes only through odebrano or an explicit
            // odswiez.
            Przekaznik p = TalmelixClient.przekaznik;
            boolean bezPinga = p == null || !p.polaczony();
            if (ostatnio == 0 || (bezPinga
                    && System.currentTimeMillis() - ostatnio > CO_ILE_MS)) {
                odswiez();
            }
        }
        // Resetting the baseline makes the next tick with a player behave like entering a server
        // and list all locks.
        if (mc.player == null) {
            poprzednie = null;
            return;
        }

        // String.valueOf turns a null host into text, so the equals below needs no null check.
        String host = String.valueOf(host());

        // Iterating Modul.values() into a LinkedHashSet keeps declaration order in chat messages.
        Set<Modul> teraz = new LinkedHashSet<>();
        for (Modul m : Modul.values()) {
            if (klodka(m)) {
                teraz.add(m);
            }
        }

        // On joining or switching servers, all current locks are announced; during panic,
        // individual locks are not announced.
        if (poprzednie == null || !host.equals(poprzedniHost)) {
            // Przy wejściu na serwer: lista wszystkich aktywnych kłódek.
            if (!teraz.isEmpty() && !panik()) {
                powiedz(mc, "blokada_admin.czat_na_serwerze", teraz, ChatFormatting.GOLD);
            }
        } else if (!panik()) {
            // Na tym samym serwerze: tylko zmiany od ostatniej klatki.
            Set<Modul> dodane = new LinkedHashSet<>(teraz);
            // Set differences: with A and B locked before and B and C now, dodane is C and
            // usuniete is A.
            Set<Modul> usuniete = new LinkedHashSet<>(poprzednie);
            dodane.removeAll(poprzednie);
            usuniete.removeAll(teraz);
            if (!dodane.isEmpty()) {
                powiedz(mc, "blokada_admin.czat_zablokowane", dodane, ChatFormatting.RED);
            }
            if (!usuniete.isEmpty()) {
                powiedz(mc, "blokada_admin.czat_odblokowane", usuniete, ChatFormatting.GREEN);
            }
        }

        // Also stored during panic, so once panic ends only the change since the last panic frame
        // is reported.
        poprzednie = teraz;
        poprzedniHost = host;
    }

    /**
     * Builds one chat line of module names, each followed by its unlock end time while a temporary
     * unlock runs. Newly locked modules get 0 from odblokowanyDo and show no time.
     */
    private static void powiedz(Minecraft mc, String klucz, Set<Modul> moduly,
                                ChatFormatting kolorKlodki) {
        StringBuilder nazwy = new StringBuilder();
        for (Modul m : moduly) {
            if (nazwy.length() > 0) nazwy.append(", ");
            nazwy.append(m.nazwa());
            long doKiedy = odblokowanyDo(m);
            if (doKiedy > 0) {
                nazwy.append(" (").append(Jezyk.t("blokada_admin.do", godzina(doKiedy))).append(")");
            }
        }
        mc.gui.hud.getChat().addClientSystemMessage(
            Component.literal("[Talmelix] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(Jezyk.t(klucz, nazwy.toString())).withStyle(kolorKlodki)));
    }

    public static void odswiez() {
        // Stamped before the early return, so a missing key or a running fetch still delays the
        // next periodic attempt by ten minutes.
        ostatnio = System.currentTimeMillis();
        String klucz = TalmelixClient.konfig == null ? null : TalmelixClient.konfig.klucz;
        // Skips when a fetch is in flight or no access key is set; the key goes out as the x-klucz
        // header.
        if (pobieram || klucz == null || klucz.isBlank()) return;
        pobieram = true;
        // Pobranie w tle; wynik trafia do odebrano() na wątku gry.
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest req = HttpRequest.newBuilder(URI.create(ADRES))
                    .timeout(Duration.ofSeconds(15)).header("x-klucz", klucz)
                    .GET().build();
                HttpResponse<String> r = HTTP.send(req,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // Non-200 responses are dropped silently; the finally block still clears pobieram.
                if (r.statusCode() != 200) return;
                // parsujemy poza wątkiem renderu
                JsonObject b = JsonParser.parseString(r.body()).getAsJsonObject();
                // odebrano, including its config write, runs on the game thread rather than the
                // pool thread.
                Minecraft.getInstance().execute(() -> odebrano(b));
            } catch (Exception e) {
                // Network and parse failures are logged only at debug level, and the current list
                // stays.
                TalmelixClient.LOG.debug("Blokady ze strony niedostępne: {}", e.toString());
            } finally {
                pobieram = false;
            }
        });
    }

    /** Sprzątanie po testach. */
    public static void wyczyscTest() {
        // Resets the shared state that tests change; ostatnio and poprzedniHost keep their values.
        serwery = List.of();
        wersja = 0;
        roznica = 0;
        testHost = null;
        poprzednie = null;
    }

    /**
     * Modules locked on the previous tick; null means no baseline yet, so tick lists every lock.
     */
    private static Set<Modul> poprzednie = null;
    /**
     * Host text from the previous tick, as produced by String.valueOf(host()).
     */
    private static String poprzedniHost = "";
}
