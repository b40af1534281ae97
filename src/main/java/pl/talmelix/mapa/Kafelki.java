/*
 * Keeps the map tiles of the current server and dimension in memory, loads them from per-context
 * .bin files on first access and writes the changed ones back. kontekst runs every frame and
 * detects a context change through Pingi. On a change, zmien saves every tile, releases its
 * texture and forgets it before switching. Lookups go through kafel, which caches both the loaded
 * tiles and the keys that have no usable file. wpiszChunk and bajt turn chunk or block coordinates
 * into tile and local coordinates with floorDiv and floorMod.
 */
package pl.talmelix.mapa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Pingi;

/**
 * Menedżer kafelków mapy. Klucz bieżącego kontekstu to serwer i wymiar, wykrywane tak samo
 * jak dla pingów. Kafelki są wczytywane leniwie, trzymane w pamięci i zapisywane:
 * <ul>
 *   <li>okresowo, co 30 s,</li>
 *   <li>przed przejściem do innego kontekstu serwer/wymiar.</li>
 * </ul>
 */
public final class Kafelki {
    private static final long ZAPIS_CO_MS = 30_000L;

    private static String serwer = "";
    private static String wymiar = "";
    private static final Map<Long, Kafel> KAFLE = new HashMap<>();
    /**
     * Keys that have no readable file in the current context, so the disk is not checked again on
     * every frame.
     */
    private static final Set<Long> BRAK = new HashSet<>();
    private static long ostatniZapis;

    private Kafelki() {
    }

    static long klucz(int tx, int tz) {
        // tx goes in the high 32 bits and tz in the low 32. The mask stops a negative tz from
        // sign-extending over tx, e.g. tx=1, tz=-1 gives 0x00000001FFFFFFFF.
        return ((long) tx << 32) ^ (tz & 0xFFFF_FFFFL);
    }

    /** Wywoływać co klatkę: obsługuje zmianę kontekstu i okresowy zapis. */
    public static void kontekst(Minecraft mc) {
        // With no world loaded, the code switches once to the empty context, saving and unloading
        // every tile; later frames return early.
        if (mc.level == null) {
            if (!serwer.isEmpty()) zmien("", "");
            return;
        }
        // Serwer i wymiar wykrywane tak samo jak dla pingów.
        String s = Pingi.serwer(mc);
        String w = Pingi.wymiar(mc);
        if (!s.equals(serwer) || !w.equals(wymiar)) zmien(s, w);
        // The 30 s interval counts from the last zapiszWszystko, including the save that zmien
        // triggers.
        if (System.currentTimeMillis() - ostatniZapis > ZAPIS_CO_MS) zapiszWszystko();
    }

    private static void zmien(String s, String w) {
        // Saving must come before the fields change, because katalog() builds its paths from
        // serwer and wymiar.
        zapiszWszystko();
        for (Kafel k : KAFLE.values()) k.zwolnij();
        KAFLE.clear();
        BRAK.clear();
        serwer = s;
        wymiar = w;
    }

    public static String serwer() {
        return serwer;
    }

    public static String wymiar() {
        return wymiar;
    }

    static String bezpieczna(String s) {
        // Example: "Play.Server:25565" becomes "play.server_25565". An empty result becomes "_",
        // so a path segment is never empty.
        String b = s.toLowerCase().replaceAll("[^a-z0-9._-]", "_");
        return b.isEmpty() ? "_" : b;
    }

    /** Unikalny podkatalog bieżącego kontekstu (serwer/wymiar). */
    static String kontekstId() {
        return bezpieczna(serwer) + "/" + bezpieczna(wymiar);
    }

    static Path katalog() {
        return FabricLoader.getInstance().getConfigDir().resolve("talmelix").resolve("mapa")
                .resolve(bezpieczna(serwer)).resolve(bezpieczna(wymiar));
    }

    /** Kafel dla współrzędnych kafla; null, jeśli nie istnieje i {@code utworz=false}. */
    public static Kafel kafel(int tx, int tz, boolean utworz) {
        // An empty serwer means no world, so there are no tiles to return.
        if (serwer.isEmpty()) return null;
        long k = klucz(tx, tz);
        Kafel kafel = KAFLE.get(k);
        if (kafel != null) return kafel;
        if (!BRAK.contains(k)) {
            Path p = katalog().resolve(tx + "_" + tz + ".bin");
            if (Files.exists(p)) {
                try (InputStream in = Files.newInputStream(p)) {
                    kafel = Kafel.wczytaj(tx, tz, in);
                    KAFLE.put(k, kafel);
                    return kafel;
                } catch (IOException e) {
                    // An unreadable file is logged and then treated like a missing one.
                    TalmelixClient.LOG.warn("Mapa: nie wczytano {}: {}", p, e.toString());
                }
            }
            BRAK.add(k);
        }
        if (!utworz) return null;
        // A new tile is blank and reaches the disk only after a write sets doZapisu.
        kafel = new Kafel(tx, tz);
        KAFLE.put(k, kafel);
        BRAK.remove(k);
        return kafel;
    }

    /** Wpisuje chunk; wygrywa, jeśli jest bardziej aktualny niż obecny. */
    public static boolean wpiszChunk(int cx, int cz, byte[] dane, int kiedy, boolean namiar) {
        // Example: cx=-1 falls in tile -1 at local chunk 15, not in tile 0.
        Kafel k = kafel(Math.floorDiv(cx, Kafel.CHUNKI), Math.floorDiv(cz, Kafel.CHUNKI), true);
        return k != null && k.wpisz(Math.floorMod(cx, Kafel.CHUNKI), Math.floorMod(cz, Kafel.CHUNKI), dane, kiedy, namiar);
    }

    /** 0 = brak danych. */
    public static int bajt(int x, int z) {
        // Reading never creates a tile; it only loads one from disk if a file exists.
        Kafel k = kafel(Math.floorDiv(x, Kafel.BOK), Math.floorDiv(z, Kafel.BOK), false);
        return k == null ? 0 : k.bajt(Math.floorMod(x, Kafel.BOK), Math.floorMod(z, Kafel.BOK));
    }

    /** Kopia aktualnie wczytanych kafelków. */
    public static List<Kafel> wPamieci() {
        return new ArrayList<>(KAFLE.values());
    }

    /** Zapisuje brudne kafelki bieżącego kontekstu. */
    public static void zapiszWszystko() {
        // The timer is reset even when there is no context, so the periodic check in kontekst does
        // not fire on every frame.
        ostatniZapis = System.currentTimeMillis();
        if (serwer.isEmpty()) return;
        for (Kafel k : KAFLE.values()) {
            if (!k.doZapisu) continue;
            Path p = katalog().resolve(k.tx + "_" + k.tz + ".bin");
            try {
                Files.createDirectories(p.getParent());
                Path tmp = p.resolveSibling(p.getFileName() + ".tmp"); // zapis przez plik tymczasowy, by nie zostawić pliku w połowie
                try (OutputStream out = Files.newOutputStream(tmp)) {
                    k.zapisz(out);
                }
                // The file is replaced only after a full write, so a failure leaves the old file
                // in place. doZapisu then stays true, and the next save tries again.
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
                k.doZapisu = false;
            } catch (IOException e) {
                TalmelixClient.LOG.warn("Mapa: nie zapisano {}: {}", p, e.toString());
            }
        }
    }
}
