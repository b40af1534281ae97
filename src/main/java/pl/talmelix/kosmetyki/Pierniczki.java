/*
 * Keeps the client's copy of the server currency state in volatile statics: balance, currency
 * name, prices and owned items. It refreshes that state on background threads. tick and
 * odswiezPrzyMenu throttle odswiez, and separate busy flags allow only one refresh and one
 * purchase in flight. Both paths feed replies through wczytaj, which swaps in new immutable
 * collections instead of mutating them, so game-thread readers always see a whole snapshot. A
 * balance rise after the first load posts a chat line and a sound on the game thread.
 */
package pl.talmelix.kosmetyki;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;

import pl.talmelix.Jezyk;
import pl.talmelix.TalmelixClient;

/**
 * Pierniczki – waluta z panelu serwera.
 * <p>
 * Komunikacja z panelem idzie przez {@code GET/POST} na {@link #ADRES}, z
 * kluczem gracza w nagłówku {@code x-klucz}: GET daje saldo, ceny i listę
 * posiadanych rzeczy, POST {@code {"akcja":"kup","rzecz":"peleryna_x"}}
 * kupuje rzecz. Zapytania wykonują się poza wątkiem gry.
 */
public final class Pierniczki {

    public static final String ADRES = "https://panel.example/api/punkty";
    /**
     * 300 000 ms is 5 minutes.
     */
    private static final long CO_ILE_MS = 300_000; // co 5 min
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * −1 also tells wczytaj to skip the notification on the first load.
     */
    private static volatile int saldo = -1; // -1 = jeszcze nie wczytane
    private static volatile String nazwa = "pierniczki"; // nazwa waluty z panelu
    private static volatile Map<String, Integer> ceny = Map.of();
    // rzeczy już kupione
    private static volatile Set<String> posiadane = Set.of();
    private static volatile boolean pobieram, kupuje;
    // numer kolejny zapytania i numer ostatnio wczytanej odpowiedzi
    private static final AtomicLong NUMER = new AtomicLong();
    private static long wczytany;
    private static volatile String blad = "";
    private static volatile long bladOd;
    /**
     * Set when a request starts, not when it finishes, so a failed refresh still waits the full
     * interval.
     */
    private static long ostatnio;

    private Pierniczki() {
    }

    public static int saldo() {
        return saldo;
    }

    public static String nazwa() {
        return nazwa;
    }

    /**
     * Ids with no listed price cost 0, so they count as free.
     */
    public static int cena(String id) {
        Integer c = ceny.get(id);
        return c == null ? 0 : c;
    }

    /** Czy rzecz jest płatna i jeszcze nie kupiona. */
    public static boolean zablokowana(String id) {
        // Price 50 and not owned means locked; a price of 0 is never locked.
        return cena(id) > 0 && !posiadane.contains(id);
    }

    /** Czy trwa zakup. */
    public static boolean kupuje() {
        return kupuje;
    }

    /** Ostatni błąd zakupu, widoczny przez 4 s. */
    public static String blad() {
        // The message is hidden once 4 s have passed since bladOd.
        return System.currentTimeMillis() - bladOd < 4000 ? blad : "";
    }

    /** Wołane co tick klienta; odświeża stan co CO_ILE_MS. */
    public static void tick() {
        // In test mode nothing is fetched; state comes only from the test helpers.
        if (TalmelixClient.TEST) return;
        if (System.currentTimeMillis() - ostatnio > CO_ILE_MS) {
            odswiez();
        }
    }

    /** Przy otwarciu menu: odświeża, jeśli od ostatniego pobrania minęło 30 s. */
    public static void odswiezPrzyMenu() {
        if (TalmelixClient.TEST) return;
        if (System.currentTimeMillis() - ostatnio > 30_000) {
            odswiez();
        }
    }

    public static void odswiez() {
        String klucz = TalmelixClient.konfig.klucz;
        // Without a key nothing is sent, and pobieram stops overlapping refreshes.
        if (pobieram || klucz == null || klucz.isBlank())
            return;
        pobieram = true;
        ostatnio = System.currentTimeMillis();
        long nr = NUMER.incrementAndGet();
        CompletableFuture.runAsync(() -> {
            try {
                HttpResponse<String> r = HTTP.send(zapytanie(klucz).GET().build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // Non-200 replies leave the state as it was.
                if (r.statusCode() == 200)
                    wczytajNowsze(JsonParser.parseString(r.body()).getAsJsonObject(), nr);
            } catch (Exception e) {
                TalmelixClient.LOG.debug("Pierniczki niedostępne: {}", e.toString());
            } finally {
                // Cleared in finally, so a thrown error still allows the next refresh.
                pobieram = false;
            }
        });
    }

    /** Kupuje rzecz i po udanym zakupie zakłada ją, jeśli nie jest założona. */
    public static void kup(Szafa.Rzecz rzecz) {
        String klucz = TalmelixClient.konfig.klucz;
        // Only one purchase at a time; the screen can show this through kupuje().
        if (kupuje || klucz == null || klucz.isBlank())
            return;
        kupuje = true;
        JsonObject d = new JsonObject();
        d.addProperty("akcja", "kup");
        d.addProperty("rzecz", rzecz.id());
        long nr = NUMER.incrementAndGet();
        CompletableFuture.runAsync(() -> {
            try {
                HttpResponse<String> r = HTTP.send(zapytanie(klucz).header("content-type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(d.toString())).build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // The body is parsed before the status check. A non-JSON reply throws, and blad
                // then becomes the exception's class name.
                JsonObject j = JsonParser.parseString(r.body()).getAsJsonObject();
                if (r.statusCode() == 200) {
                    wczytajNowsze(j, nr);
                    // Equipping runs on the game thread. The item is toggled only if it is not
                    // already worn, so a worn item stays on.
                    Minecraft.getInstance().execute(() -> {
                        if (!Szafa.zalozone(rzecz.miejsce()).contains(rzecz.id()))
                            Szafa.przelacz(rzecz);
                    });
                } else {
                    // Uses the server's "blad" text if present, otherwise "HTTP <code>".
                    blad = j.has("blad") ? j.get("blad").getAsString() : "HTTP " + r.statusCode();
                    bladOd = System.currentTimeMillis();
                }
            } catch (Exception e) {
                blad = e.getClass().getSimpleName();
                bladOd = System.currentTimeMillis();
            } finally {
                kupuje = false;
            }
        });
    }

    /** Wiadomość na czacie i dźwięk, gdy saldo wzrosło. */
    private static void powiadom(int ile, int razem, String powod) {
        var mc = Minecraft.getInstance();
        // Chat and sound run on the game thread, and are skipped when no player exists.
        mc.execute(() -> {
            if (mc.player == null)
                return;
            MutableComponent t = Component.literal("» ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(Jezyk.t("pk.dostales", ile, nazwa))
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            if (!powod.isBlank())
                t.append(Component.literal(" · " + powod).withStyle(ChatFormatting.YELLOW));
            t.append(Component.literal(" (" + Jezyk.t("pk.razem", razem) + ")").withStyle(ChatFormatting.GRAY));
            mc.gui.hud.getChat().addClientSystemMessage(t);
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.4f, 0.6f));
        });
    }

    /**
     * A 15 s limit per request, on top of the client's 10 s connect timeout; the player key goes
     * in x-klucz.
     */
    private static HttpRequest.Builder zapytanie(String klucz) {
        return HttpRequest.newBuilder(URI.create(ADRES))
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", "TalmelixClient (https://panel.example)")
                .header("x-klucz", klucz);
    }

    /** Wczytuje odpowiedź tylko, jeśli nie wczytano już odpowiedzi na późniejsze zapytanie. */
    private static synchronized void wczytajNowsze(JsonObject j, long nr) {
        if (nr < wczytany)
            return;
        wczytany = nr;
        wczytaj(j);
    }

    private static void wczytaj(JsonObject j) {
        if (j.has("saldo")) {
            int stare = saldo, nowe = j.get("saldo").getAsInt();
            saldo = nowe;
            // Notifies only on an increase after a real earlier balance. Going from 40 to 55
            // announces 15 with a total of 55.
            if (stare >= 0 && nowe > stare) {
                // powód z pierwszej pozycji historii
                String powod = "";
                if (j.has("historia") && j.get("historia").isJsonArray()
                        && !j.getAsJsonArray("historia").isEmpty()) {
                    JsonObject h = j.getAsJsonArray("historia").get(0).getAsJsonObject();
                    // The reason is shown only when the first history entry has a positive ile.
                    if (h.has("powod") && h.has("ile") && h.get("ile").getAsInt() > 0)
                        powod = h.get("powod").getAsString();
                }
                powiadom(nowe - stare, nowe, powod);
            }
        }
        // Fields missing from a reply keep their previous values.
        if (j.has("nazwa"))
            nazwa = j.get("nazwa").getAsString();
        if (j.has("ceny") && j.get("ceny").isJsonObject()) {
            Map<String, Integer> m = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("ceny").entrySet())
                m.put(e.getKey(), e.getValue().getAsInt());
            ceny = Map.copyOf(m);
        }
        if (j.has("posiadane") && j.get("posiadane").isJsonArray()) {
            Set<String> s = new HashSet<>();
            for (JsonElement e : j.getAsJsonArray("posiadane"))
                s.add(e.getAsString());
            posiadane = Set.copyOf(s);
        }
    }

    // --- do testów ---

    /** Wczytuje stan z podanej odpowiedzi JSON, jak z panelu. */
    public static void testWczytaj(String json) {
        wczytaj(JsonParser.parseString(json).getAsJsonObject());
    }

    /** Ustawia stan bez sieci: saldo, ceny i kupione rzeczy. */
    public static void testUstaw(int noweSaldo, Map<String, Integer> noweCeny, Set<String> kupione) {
        // Sets state directly without going through wczytaj, so no notification fires.
        saldo = noweSaldo;
        ceny = Map.copyOf(noweCeny);
        posiadane = Set.copyOf(kupione);
    }
}
