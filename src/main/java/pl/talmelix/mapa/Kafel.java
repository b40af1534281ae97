/*
 * Holds one map tile's colour bytes and per-chunk write times, and moves them between memory, a
 * compressed stream and a GUI texture. All changes go through wpisz, which accepts only strictly
 * newer chunks and then raises both doZapisu and doObrazu. tekstura() clears doObrazu after it
 * uploads, and the caller that saves the tile resets doZapisu, because zapisz never touches the
 * flags.
 */
package pl.talmelix.mapa;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.MapColor;

import pl.talmelix.TalmelixClient;

/**
 * Jeden kafel mapy: 256×256 bloków jako mapowe ID koloru (0 = brak danych). Przechowuje też,
 * kiedy (sekundy od {@link #EPOKA}) każdy chunk był ostatnio wpisany; nowszy chunk wygrywa.
 */
public final class Kafel {
    public static final int BOK = 256;
    public static final int CHUNKI = BOK / 16;
    private static final int MAGIA = 0x544D4B31; // "TMK1"
    public final int tx, tz;
    /**
     * Colour bytes are stored row by row at index z * BOK + x, so one chunk takes 16 runs of 16
     * bytes, each run BOK bytes after the last.
     */
    final byte[] piksele = new byte[BOK * BOK];
    /** Kiedy każdy chunk (16×16) był ostatnio wpisany; 0 = nigdy. */
    final int[] czas = new int[CHUNKI * CHUNKI];
    /** Chunki oznaczone do wysłania dalej. */
    final boolean[] doWyslania = new boolean[CHUNKI * CHUNKI];
    /** Brudny względem pliku na dysku. */
    boolean doZapisu;
    /** Brudny względem tekstury na ekranie. */
    boolean doObrazu = true;
    private DynamicTexture tekstura;
    private Identifier id;
    static final long EPOKA = 1735689600L;

    Kafel(int tx, int tz) {
        this.tx = tx;
        this.tz = tz;
    }

    /** Teraz, w sekundach od {@link #EPOKA}. */
    static int teraz() {
        // Whole seconds as an int, on the same scale as the czas entries compared in wpisz.
        return (int) (System.currentTimeMillis() / 1000 - EPOKA);
    }

    /** Najświeższy chunk w kafelku — 0 gdy pusty. */
    int najnowszy() {
        int m = 0;
        for (int c : czas) m = Math.max(m, c);
        return m;
    }

    public boolean pusty() {
        // Emptiness is judged by write times, not by pixels, so a tile whose written chunks are
        // all zero still counts as non-empty.
        for (int c : czas) if (c != 0) return false;
        return true;
    }

    /** Wpisuje chunk; wygrywa, jeśli jest nowszy niż to, co już jest.
     *  @return czy coś się zmieniło. */
    boolean wpisz(int lx, int lz, byte[] chunk, int kiedy, boolean namiar) {
        int i = lz * CHUNKI + lx;
        // A chunk whose time is equal or older is ignored, so replaying the same chunk with the
        // same time changes nothing and returns false.
        if (kiedy <= czas[i]) return false;
        // Czy nowy chunk jest identyczny z obecnym (sprawdzane tylko, gdy coś już jest).
        boolean taSama = czas[i] != 0;
        for (int z = 0; z < CHUNKI && taSama; z++) {
            // Example: lx=3, lz=2 gives i=35, and row z=0 starts at 32*256+48 = 8240 in piksele;
            // each later row starts 256 bytes further on.
            taSama = Arrays.equals(chunk, z * CHUNKI, (z + 1) * CHUNKI, piksele,
                    (lz * CHUNKI + z) * BOK + lx * CHUNKI, (lz * CHUNKI + z) * BOK + lx * CHUNKI + CHUNKI);
        }
        for (int z = 0; z < CHUNKI; z++) {
            System.arraycopy(chunk, z * CHUNKI, piksele, (lz * CHUNKI + z) * BOK + lx * CHUNKI, CHUNKI);
        }
        czas[i] = kiedy;
        // An identical rewrite keeps an existing forward mark, but any write with namiar false
        // clears it.
        doWyslania[i] = namiar && (doWyslania[i] || !taSama);
        doZapisu = true;
        doObrazu = true;
        return true;
    }

    /** Kopia jednego chunka. */
    byte[] chunk(int lx, int lz) {
        byte[] b = new byte[CHUNKI * CHUNKI];
        for (int z = 0; z < CHUNKI; z++) {
            System.arraycopy(piksele, (lz * CHUNKI + z) * BOK + lx * CHUNKI, b, z * CHUNKI, CHUNKI);
        }
        return b;
    }

    public int bajt(int x, int z) {
        return piksele[z * BOK + x] & 0xFF;
    }

    /** Tekstura do GUI, przerysowywana tylko po zmianie (z zachowaniem przezroczystości). */
    public Identifier tekstura() {
        if (tekstura == null) {
            // The texture is created on first use and marked for a full redraw.
            tekstura = new DynamicTexture(() -> "talmelix-mapa-" + tx + "_" + tz, new NativeImage(BOK, BOK, true));
            // Negative coordinates get an m prefix, e.g. tx=-3, tz=5 ends the path in m3_5, under
            // the current server/dimension directory.
            id = TalmelixClient.id("mapa/" + Kafelki.kontekstId() + "/"
                    + (tx < 0 ? "m" + -tx : tx) + "_" + (tz < 0 ? "m" + -tz : tz));
            Minecraft.getInstance().getTextureManager().register(id, tekstura);
            doObrazu = true;
        }
        if (doObrazu) {
            NativeImage img = tekstura.getPixels();
            for (int z = 0; z < BOK; z++) {
                for (int x = 0; x < BOK; x++) {
                    int b = piksele[z * BOK + x] & 0xFF;
                    // 0-3 = brak koloru, piksel przezroczysty.
                    img.setPixel(x, z, b < 4 ? 0 : MapColor.getColorFromPackedId(b) | 0xFF000000);
                }
            }
            // The pixels are rebuilt and uploaded only after a change, not on every frame.
            tekstura.upload();
            doObrazu = false;
        }
        return id;
    }

    /** Zwalnia teksturę. Pikseli nie rusza. */
    void zwolnij() {
        if (tekstura != null) {
            // doObrazu is left as it is; the next tekstura() call recreates the texture and
            // redraws it in full.
            Minecraft.getInstance().getTextureManager().release(id);
            tekstura = null;
        }
    }

    void zapisz(OutputStream out) throws IOException {
        // The layout is MAGIA, then CHUNKI*CHUNKI ints of czas, then BOK*BOK pixel bytes, all
        // deflated. Closing the DataOutputStream finishes the deflate stream and also closes out.
        try (DataOutputStream d = new DataOutputStream(new DeflaterOutputStream(out))) {
            d.writeInt(MAGIA);
            for (int c : czas) d.writeInt(c);
            d.write(piksele);
        }
    }

    /** @throws IOException gdy plik nie należy do mapy. */
    static Kafel wczytaj(int tx, int tz, InputStream in) throws IOException {
        try (DataInputStream d = new DataInputStream(new InflaterInputStream(in))) {
            if (d.readInt() != MAGIA) throw new IOException("zły kafel");
            Kafel k = new Kafel(tx, tz);
            for (int i = 0; i < k.czas.length; i++) k.czas[i] = d.readInt();
            // readFully throws EOFException on short data. doZapisu stays false, because the tile
            // matches its file.
            d.readFully(k.piksele);
            return k;
        }
    }
}
