/*
 * Derives one ARGB colour from the top of the head in a player's skin texture and caches it per
 * texture path. z checks the cache first; otherwise it loads the skin through obraz, averages it
 * with wierzchGlowy and stores the result. It falls back to ZAPAS when there is no image or
 * reading throws.
 */
package pl.talmelix.kosmetyki;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

import pl.talmelix.TalmelixClient;

/**
 * Kolor wierzchu głowy odczytany z tekstury skina gracza, zapamiętywany per
 * tekstura.
 */
public final class KolorWlosow {

    /** Domyślny odcień, gdy skina nie udało się odczytać. */
    private static final int ZAPAS = 0xFF5A3E2B;

    /** Odczytany kolor per tekstura skina. */
    private static final Map<Identifier, Integer> CACHE = new HashMap<>();

    private KolorWlosow() {}

    public static int z(PlayerSkin skin) {
        Identifier id = skin.body().texturePath();
        // Failures are cached too. A skin that could not be read keeps ZAPAS and is never read
        // again, since CACHE is only ever added to.
        Integer k = CACHE.get(id);
        if (k != null) return k;
        int kolor = ZAPAS;
        // try-with-resources closes the image after averaging and accepts the null that obraz
        // returns when no image exists.
        try (NativeImage img = obraz(id)) {
            if (img != null) kolor = wierzchGlowy(img);
        } catch (Exception e) {
            TalmelixClient.LOG.debug("Uszy: nie odczytano skina {}: {}", id, e.toString());
        }
        CACHE.put(id, kolor);
        return kolor;
    }

    /**
     * Obraz skina: najpierw z zasobów, a gdy go tam nie ma — kopia pikseli
     * dynamicznej tekstury. {@code null}, gdy nie ma ani jednego, ani drugiego.
     */
    private static NativeImage obraz(Identifier id) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // A texture present as a resource is decoded from its stream into a new image, which the
        // caller closes.
        var zasob = mc.getResourceManager().getResource(id);
        if (zasob.isPresent()) {
            try (var in = zasob.get().open()) {
                return NativeImage.read(in);
            }
        }
        // Otherwise the pixels of a DynamicTexture registered under that id are copied. Any other
        // texture type yields null.
        var t = mc.getTextureManager().getTexture(id);
        if (t instanceof DynamicTexture dt && dt.getPixels() != null) {
            var src = dt.getPixels();
            var kopia = new NativeImage(src.getWidth(), src.getHeight(), true);
            kopia.copyFrom(src); // kopia, bo obraz zostanie zamknięty po odczycie
            return kopia;
        }
        return null;
    }

    /** Wierzch głowy: najpierw warstwa zewnętrzna (40,0), a gdy pusta — bazowa (8,0). */
    static int wierzchGlowy(NativeImage img) {
        int k = srednia(img, 40, 0);     // wierzch warstwy zewnętrznej
        // srednia never returns 0 for a real average because it forces alpha to 0xFF. So 0 means
        // only that the outer layer had too few visible pixels.
        return k != 0 ? k : srednia(img, 8, 0); // wierzch warstwy bazowej
    }

    /** Średni kolor widocznych pikseli (alfa ≥ 128) w kwadracie 8×8 od (x0,y0); 0 gdy jest ich mniej niż 32. */
    private static int srednia(NativeImage img, int x0, int y0) {
        long r = 0, g = 0, b = 0;
        int n = 0;
        // Scans all 64 pixels of the square. Only pixels with alpha of at least 128 count towards
        // n and the channel sums.
        for (int y = y0; y < y0 + 8; y++) {
            for (int x = x0; x < x0 + 8; x++) {
                int p = img.getPixel(x, y);
                if ((p >>> 24) < 128) continue; // przezroczyste — pomijam
                r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF; n++;
            }
        }
        if (n < 32) return 0; // za mało pikseli na rzetelny kolor
        // Example: 40 visible pixels whose top channel sums to 4000 give 100 for that channel.
        // Division truncates, and alpha is always 0xFF.
        return 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }

}
