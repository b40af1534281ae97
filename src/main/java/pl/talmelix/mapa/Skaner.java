/*
 * Turns loaded client chunks into top-down map colours and stores them through Kafelki. Chunk keys
 * collect in an insertion-ordered set, fed by wczytano and by a periodic re-queue of the chunks
 * around the player. tick drains a few keys per call, fetches each chunk if it is still fully
 * loaded and passes it to skanuj. skanuj finds each column's top coloured block with wierzch and
 * shades it either by water depth or by comparing its height with the column to the north,
 * producing 256 packed colour bytes.
 */
package pl.talmelix.mapa;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/** Skanuje wczytane chunki (i co jakiś czas chunki wokół gracza) i wpisuje je do bazy kafelków.
 *  Patrzy z góry, tak jak robi to normalna mapka. */
public final class Skaner {
    // ile chunków z kolejki bierzemy na tick
    private static final int NA_TICK = 6;
    /**
     * Every 60 ticks the 5x5 square of chunks centred on the player (radius 2) is queued again, so
     * those chunks get rescanned.
     */
    private static final int ODSWIEZ_CO_TICKI = 60;
    private static final int ODSWIEZ_PROMIEN = 2;

    /**
     * LinkedHashSet drops duplicate keys and keeps insertion order, so a chunk queued twice is
     * scanned once, at its first position.
     */
    private static final Set<Long> KOLEJKA = new LinkedHashSet<>();
    /**
     * Tick counter shared by every tick call; only its remainder modulo ODSWIEZ_CO_TICKI is used.
     */
    private static int licznik;

    private Skaner() {}

    /** Dodaje do kolejki chunk, który się wczytał. */
    public static void wczytano(int cx, int cz) {
        // tick decodes this key as cx in the high 32 bits and cz in the low 32 bits.
        KOLEJKA.add(Kafelki.klucz(cx, cz));
    }

    public static void wyczysc() { KOLEJKA.clear(); }

    public static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        // Without a level, a player or a non-empty Kafelki.serwer() nothing is dequeued; the queue
        // just waits.
        if (level == null || mc.player == null || Kafelki.serwer().isEmpty()) return;

        if (++licznik % ODSWIEZ_CO_TICKI == 0) {
            // chunki wokół gracza trafiają do kolejki ponownie (odświeżanie mapy)
            int pcx = mc.player.blockPosition().getX() >> 4;
            // >> 4 is floor division by 16, so block -1 lands in chunk -1, not 0.
            int pcz = mc.player.blockPosition().getZ() >> 4;
            for (int dx = -ODSWIEZ_PROMIEN; dx <= ODSWIEZ_PROMIEN; dx++)
                for (int dz = -ODSWIEZ_PROMIEN; dz <= ODSWIEZ_PROMIEN; dz++)
                    KOLEJKA.add(Kafelki.klucz(pcx + dx, pcz + dz));
        }

        Iterator<Long> it = KOLEJKA.iterator();
        int n = 0;
        while (n < NA_TICK && it.hasNext()) {
            long k = it.next();
            // The key is removed before the chunk is looked up, so a chunk that is no longer
            // loaded is dropped rather than retried; at most NA_TICK keys are consumed per tick,
            // found or not.
            it.remove();
            n++;
            int cx = (int) (k >> 32);
            int cz = (int) k;

            // With load=false only an already loaded FULL chunk is returned; null or the empty
            // placeholder means skip.
            LevelChunk ch = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
            if (ch == null || ch instanceof EmptyLevelChunk) continue;

            // The player's Y only matters in dimensions with a ceiling (see wierzch); a null
            // result, meaning no coloured column, writes nothing.
            byte[] dane = skanuj(level, ch, mc.player.getBlockY());
            if (dane != null) Kafelki.wpiszChunk(cx, cz, dane, Kafel.teraz(), true);
        }
    }

    /** Liczy kolory mapy 16x16 kolumn chunka. Zwraca null, gdy żadna kolumna nie ma koloru. */
    static byte[] skanuj(ClientLevel level, LevelChunk ch, int graczY) {
        // The result index is z*16+x, so row z=0 is the chunk's northern edge.
        int x0 = ch.getPos().getMinBlockX();
        int z0 = ch.getPos().getMinBlockZ();
        boolean sufit = level.dimensionType().hasCeiling(); // wymiar z sufitem (np. Nether) -> szukamy od wysokości gracza, nie od nieba
        int minY = level.getMinY();

        byte[] wynik = new byte[256];
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        // wysokość północnego sąsiada każdej kolumny (do cieniowania zboczy)
        int[] polnoc = new int[16];
        // Row z=0 is shaded against the last row of the chunk to the north (z0-1); if that chunk
        // isn't loaded the entries stay Integer.MIN_VALUE and those columns get NORMAL brightness.
        LevelChunk sasiad = level.getChunkSource().getChunk(ch.getPos().x(), ch.getPos().z() - 1, ChunkStatus.FULL, false);
        for (int x = 0; x < 16; x++) {
            polnoc[x] = sasiad == null || sasiad instanceof EmptyLevelChunk
                    ? Integer.MIN_VALUE
                    : wierzch(level, sasiad, x0 + x, z0 - 1, sufit, graczY, minY, p);
        }

        boolean cos = false;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int y = wierzch(level, ch, x0 + x, z0 + z, sufit, graczY, minY, p);
                int wysokosc = y;
                byte b = 0;
                // y equal to minY means wierzch found nothing coloured, so the byte stays 0.
                if (y > minY) {
                    p.set(x0 + x, y, z0 + z);
                    BlockState s = ch.getBlockState(p);
                    MapColor kolor = s.getMapColor(level, p);
                    MapColor.Brightness jasnosc;

                    // Applies to any top block whose fluid is water, waterlogged blocks included.
                    if (!s.getFluidState().isEmpty() && s.getFluidState().is(FluidTags.WATER)) {
                        // woda: jasność zależy od głębokości, szachownica wygładza przejścia
                        int glebokosc = 0;
                        // Counts water blocks below the surface, capped at 12. Example: 3 deep on
                        // an even (x+z) column gives d = 0.3, HIGH; on an odd column 0.5, NORMAL;
                        // 10 deep gives at least 1.0, LOW.
                        while (glebokosc < 12 && p.getY() > minY) {
                            p.move(0, -1, 0);
                            if (ch.getBlockState(p).getFluidState().isEmpty()) break; // trafiliśmy dno
                            glebokosc++;
                        }
                        double d = glebokosc * 0.10 + ((x + z) & 1) * 0.20;
                        jasnosc = d < 0.5 ? MapColor.Brightness.HIGH : d > 0.9 ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
                        kolor = MapColor.WATER;
                        wysokosc = y; // do cieniowania liczy się powierzchnia wody, nie dno
                    } else {
                        // cieniowanie: wyżej od północnego sąsiada = jaśniej, niżej = ciemniej
                        int baza = polnoc[x] == Integer.MIN_VALUE ? y : polnoc[x];
                        // Example: y=70 against a northern column at 68 gives HIGH, at 70 NORMAL,
                        // at 72 LOW.
                        jasnosc = y > baza ? MapColor.Brightness.HIGH
                                : y < baza ? MapColor.Brightness.LOW
                                : MapColor.Brightness.NORMAL;
                    }
                    // A block whose map colour is NONE leaves 0 and doesn't count toward a
                    // non-null result.
                    if (kolor != MapColor.NONE) {
                        b = kolor.getPackedId(jasnosc);
                        cos = true;
                    }
                }
                wynik[z * 16 + x] = b;
                // Stores this column's height as the northern reference for the same x in the next
                // row; a column with no colour stores minY.
                polnoc[x] = wysokosc;
            }
        }
        return cos ? wynik : null;
    }

    /** Wysokość najwyższego bloku z kolorem na mapie w kolumnie (x,z); minY, gdy takiego nie ma. */
    private static int wierzch(ClientLevel level, LevelChunk ch, int x, int z, boolean sufit, int graczY, int minY, BlockPos.MutableBlockPos p) {
        int y;
        // In ceiling dimensions the scan starts at min(graczY+2, maxY) and first walks down
        // through non-air blocks to the first air block, skipping the solid mass above the player;
        // with no air it ends at minY.
        if (sufit) {
            // wymiar z sufitem: zaczynamy tuż nad graczem i schodzimy przez bloki do pierwszego powietrza
            y = Math.min(graczY + 2, level.getMaxY());
            p.set(x, y, z);
            while (y > minY && !ch.getBlockState(p).isAir()) p.setY(--y);
        } else {
            // x & 15 gives the chunk-local column, negatives included: -1 & 15 = 15.
            y = ch.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
            p.set(x, y, z);
        }
        // From the start height, descends to the first block whose map colour isn't NONE; minY
        // itself is never tested.
        for (; y > minY; y--) {
            p.setY(y);
            BlockState s = ch.getBlockState(p);
            if (s.getMapColor(level, p) != MapColor.NONE) return y;
        }
        return minY;
    }
}
