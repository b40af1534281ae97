/*
 * Syncs the map with other clients through TalmelixClient.przekaznik. tick periodically uploads
 * chunks flagged in Kafelki, asks for the relay's tile index and requests one queued tile at a
 * time. odebrano merges index replies into ZDALNE, writes received chunks through
 * Kafelki.wpiszChunk and records their version in POBRANE; chce queues tiles whose indexed version
 * is newer than the downloaded one. All state is static and tied to the current server|dimension
 * pair, cleared when that pair changes.
 */
package pl.talmelix.mapa;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;

import pl.talmelix.TalmelixClient;

/**
 * Mapa wspólna: wysyła przez przekaźnik zeskanowane u nas chunki i pobiera od niego kafle,
 * które mają nowszą wersję niż nasza.
 */
public final class Wspolna {
    private Wspolna() {}

    private static final int PACZKA = 64;        // maks. chunków w jednej wiadomości
    /**
     * At most 4 messages of 64 chunks, 256 chunks in total, leave per upload; the rest waits for
     * the next one.
     */
    private static final int PACZEK_NA_RAZ = 4;  // najwięcej paczek w jednej wysyłce
    private static final long WYSYLKA_CO_MS = 20_000;
    private static final long INDEKS_OTWARTA_MS = 60_000;
    private static final long INDEKS_TLO_MS = 300_000;
    private static final long POBIERANIE_CO_MS = 250; // odstęp między prośbami o kafel
    /** promień (w kafelkach) pobierania wokół gracza, gdy mapa jest zamknięta */
    private static final int PROMIEN_TLO = 5;

    /** wersja (czas) każdego kafla według indeksu przekaźnika */
    private static final Map<Long, Integer> ZDALNE = new HashMap<>();
    /** najnowsza wersja kafla, którą już pobraliśmy */
    private static final Map<Long, Integer> POBRANE = new HashMap<>();
    /**
     * KOLEJKA holds tile keys in request order; W_KOLEJCE mirrors it for lookups so a tile is
     * never queued twice.
     */
    private static final Deque<Long> KOLEJKA = new ArrayDeque<>();
    private static final Set<Long> W_KOLEJCE = new HashSet<>();

    private static String kontekst = ""; // serwer|wymiar; przy zmianie czyścimy stan
    private static long ostatniaWysylka, ostatniIndeks, ostatniePobranie;
    private static boolean mapaOtwarta;

    private static boolean polaczony() {
        return TalmelixClient.konfig.maPrzekaznik() && TalmelixClient.przekaznik.polaczony();
    }

    // ---- pętla

    public static void tick(Minecraft mc) {
        String k = Kafelki.serwer() + "|" + Kafelki.wymiar();
        // The reset runs before the connection check, so switching server or dimension clears
        // remote state even while disconnected.
        if (!k.equals(kontekst)) {
            kontekst = k;
            ZDALNE.clear();
            POBRANE.clear();
            KOLEJKA.clear();
            W_KOLEJCE.clear();
            ostatniIndeks = 0; // poproś o indeks zaraz
        }
        if (Kafelki.serwer().isEmpty() || !polaczony()) return;
        long teraz = System.currentTimeMillis();

        boolean otwarta = mc.gui.screen() instanceof MapaEkran;
        // Opening the map forces an index request on this same tick.
        if (otwarta && !mapaOtwarta) ostatniIndeks = 0; // weszliśmy na mapę — od razu świeży indeks
        mapaOtwarta = otwarta;

        // wysyłka lokalna
        if (teraz - ostatniaWysylka > WYSYLKA_CO_MS) {
            ostatniaWysylka = teraz;
            wyslijSwoje();
        }
        // prośba o indeks kafli na przekaźniku
        if (teraz - ostatniIndeks > (otwarta ? INDEKS_OTWARTA_MS : INDEKS_TLO_MS)) {
            ostatniIndeks = teraz;
            TalmelixClient.przekaznik.wyslijMapa(miejsce("teren_indeks"));
        }
        // kafle wokół gracza do kolejki
        if (!otwarta && mc.player != null && teraz - ostatniePobranie > 5_000) {
            // Tiles are 256 blocks wide and floorDiv keeps negatives right (block -1 is tile -1);
            // the 11x11 square of tiles centred on the player is checked.
            int tx = Math.floorDiv(mc.player.getBlockX(), Kafel.BOK);
            int tz = Math.floorDiv(mc.player.getBlockZ(), Kafel.BOK);
            chce(tx - PROMIEN_TLO, tz - PROMIEN_TLO, tx + PROMIEN_TLO, tz + PROMIEN_TLO, tx, tz);
        }

        // jedna prośba o kafel z kolejki
        if (teraz - ostatniePobranie > POBIERANIE_CO_MS && !KOLEJKA.isEmpty()) {
            ostatniePobranie = teraz;
            long kafel = KOLEJKA.pollFirst();
            W_KOLEJCE.remove(kafel);
            JsonObject o = miejsce("teren_pobierz");
            // The key holds tx in the high 32 bits and tz in the low 32 bits.
            o.addProperty("tx", (int) (kafel >> 32));
            o.addProperty("tz", (int) kafel);
            // od is the version already held, 0 if the tile was never downloaded.
            o.addProperty("od", POBRANE.getOrDefault(kafel, 0)); // wersja, którą już mamy
            TalmelixClient.przekaznik.wyslijMapa(o);
        }
    }

    /** Dodaje do kolejki kafle z prostokąta, których przekaźnik ma nowszą wersję — najbliższe środka najpierw. */
    public static void chce(int tx0, int tz0, int tx1, int tz1, int srodekX, int srodekZ) {
        // Until the first index arrives ZDALNE is empty and no tile can be judged newer.
        if (ZDALNE.isEmpty()) return; // brak jeszcze indeksu
        List<long[]> nowe = new ArrayList<>();
        for (int tx = tx0; tx <= tx1; tx++)
            for (int tz = tz0; tz <= tz1; tz++) {
                long k = Kafelki.klucz(tx, tz);
                Integer zdalny = ZDALNE.get(k);
                // Skips tiles absent from the index, tiles whose indexed version is not above the
                // downloaded one, and tiles already queued.
                if (zdalny == null || zdalny <= POBRANE.getOrDefault(k, 0) || W_KOLEJCE.contains(k)) continue;
                // Priority is squared distance in tiles, e.g. centre (0,0) and tile (2,-1) give 5;
                // longs keep large ranges from overflowing.
                nowe.add(new long[]{k, (long) (tx - srodekX) * (tx - srodekX) + (long) (tz - srodekZ) * (tz - srodekZ)});
            }
        // Only the new tiles are sorted; they go behind any already queued.
        nowe.sort((a, b) -> Long.compare(a[1], b[1])); // najbliższe najpierw
        for (long[] n : nowe) {
            KOLEJKA.addLast(n[0]);
            W_KOLEJCE.add(n[0]);
        }
    }

    // wysyłka

    private static JsonObject miejsce(String typ) {
        JsonObject o = new JsonObject();
        o.addProperty("t", typ);
        o.addProperty("serwer", Kafelki.serwer());
        o.addProperty("wymiar", Kafelki.wymiar());
        return o;
    }

    private static void wyslijSwoje() {
        Base64.Encoder b64 = Base64.getEncoder();
        JsonArray c = new JsonArray();
        int paczek = 0;
        for (Kafel k : Kafelki.wPamieci()) {
            for (int i = 0; i < k.doWyslania.length; i++) {
                if (!k.doWyslania[i]) continue;
                // i runs row by row, so i=37 is lx=5, lz=2; chunk coordinates are tile*16 plus the
                // local offset.
                int lx = i % Kafel.CHUNKI, lz = i / Kafel.CHUNKI;
                JsonArray ch = new JsonArray();
                ch.add(k.tx * Kafel.CHUNKI + lx);
                ch.add(k.tz * Kafel.CHUNKI + lz);
                ch.add(k.czas[i]);
                ch.add(b64.encodeToString(k.chunk(lx, lz)));
                c.add(ch);
                // The flag is cleared as soon as the chunk is packed, before the message is sent.
                k.doWyslania[i] = false;
                if (c.size() == PACZKA) {
                    wyslijPaczke(c);
                    c = new JsonArray();
                    // On the fourth full message the method returns; unsent chunks keep their
                    // flags and go in the next upload.
                    if (++paczek >= PACZEK_NA_RAZ) return; // reszta poleci w następnej wysyłce
                }
            }
        }
        if (!c.isEmpty()) wyslijPaczke(c);
    }

    private static void wyslijPaczke(JsonArray c) {
        JsonObject o = miejsce("teren_wyslij");
        o.add("c", c);
        TalmelixClient.przekaznik.wyslijMapa(o);
    }

    // odbiór

    public static void odebrano(String typ, JsonObject o) {
        // pomijamy wiadomości o innym serwerze lub wymiarze
        if (!o.get("serwer").getAsString().equals(Kafelki.serwer()) || !o.get("wymiar").getAsString().equals(Kafelki.wymiar())) return;
        switch (typ) {
            case "teren_indeks", "teren_zmiana" -> {
                for (JsonElement e : o.getAsJsonArray("kafle")) {
                    JsonArray a = e.getAsJsonArray();
                    long k = Kafelki.klucz(a.get(0).getAsInt(), a.get(1).getAsInt());
                    // Entries are [tx, tz, version]; merging with max means an older or repeated
                    // report never lowers a known version.
                    ZDALNE.merge(k, a.get(2).getAsInt(), Math::max);
                }
            }
            case "teren" -> {
                long kafel = Kafelki.klucz(o.get("tx").getAsInt(), o.get("tz").getAsInt());
                Base64.Decoder b64 = Base64.getDecoder();
                int najnowszy = POBRANE.getOrDefault(kafel, 0);
                for (JsonElement e : o.getAsJsonArray("c")) {
                    JsonArray a = e.getAsJsonArray();
                    // Entries are [chunk x, chunk z, version, base64 colours]; only 256-byte
                    // payloads are written, passing false where the scanner passes true.
                    int ts = a.get(2).getAsInt();
                    byte[] dane = b64.decode(a.get(3).getAsString());
                    if (dane.length == 256)
                        Kafelki.wpiszChunk(a.get(0).getAsInt(), a.get(1).getAsInt(), dane, ts, false);
                    // A payload of the wrong length still raises the newest version.
                    najnowszy = Math.max(najnowszy, ts);
                }
                // POBRANE takes the larger of the newest received and the indexed version, so chce
                // won't queue the tile again until the index reports something newer. Example:
                // index 500, chunks up to 480, stored 500.
                POBRANE.put(kafel, Math.max(najnowszy, ZDALNE.getOrDefault(kafel, 0)));
            }
            default -> {
            }
        }
    }

    /** Diagnostyka. */
    public static String stan() {
        return "kafle u przeka\u017anika: " + ZDALNE.size() + ", w kolejce: " + KOLEJKA.size() + ", pobrane: " + POBRANE.size();
    }

    /** Testy: wymuś od razu wysyłkę i prośbę o indeks. */
    public static void testTeraz() {
        // Zero timestamps make the next tick's elapsed-time checks pass at once.
        ostatniaWysylka = 0;
        ostatniIndeks = 0;
    }

    /** Testy: liczba kafli znanych z indeksu przekaźnika. */
    public static int testZdalne() { return ZDALNE.size(); }

    /** Testy: liczba pobranych kafli. */
    public static int testPobrane() { return POBRANE.size(); }
}
