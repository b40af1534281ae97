/*
 * Uploads an image to the GPU as a texture with a mipmap chain built on the CPU, each level
 * halving the previous one by averaging 2×2 pixel blocks. The static z loads a resource once and
 * caches the resulting identifier, while zarejestruj registers an image the caller already holds.
 * The constructor counts levels and creates the texture, view and sampler. It then writes level 0
 * from the source image, repeatedly calls polowa on the last level and writes the result one level
 * down, closing each intermediate image once the next one exists.
 */
package pl.talmelix.kosmetyki;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import pl.talmelix.TalmelixClient;

/**
 * Tekstura z mipmapami liczonymi z obrazu źródłowego (uśrednianie bloków 2×2).
 */
public final class TeksturaHd extends AbstractTexture {
    /**
     * Cap on the total number of levels, level 0 included.
     */
    private static final int MAX_POZIOMOW = 7;
    /**
     * Maps each source identifier to what z returned for it; a failed load stores the source
     * itself, so it is not retried on later calls.
     */
    private static final Map<Identifier, Identifier> WCZYTANE = new HashMap<>();

    /** Tekstura HD dla {@code plik} albo sam {@code plik}, gdy nie udało się jej wczytać. */
    public static Identifier z(Identifier plik) {
        return WCZYTANE.computeIfAbsent(plik, p -> {
            Identifier id = TalmelixClient.id("hd/" + p.getPath());
            Minecraft mc = Minecraft.getInstance();
            // Both the stream and the decoded image are closed when this block ends, after the
            // constructor has run and the texture has been registered.
            try (InputStream in = mc.getResourceManager().open(p); NativeImage obraz = NativeImage.read(in)) {
                mc.getTextureManager().register(id, new TeksturaHd(id.toString(), obraz, false));
                return id;
            } catch (Exception e) {
                TalmelixClient.LOG.warn("Nie udało się wczytać tekstury HD {}: {}", p, e.toString());
                return p;
            }
        });
    }

    /** Rejestruje gotowy obraz jako teksturę HD pod identyfikatorem {@code id}. */
    public static Identifier zarejestruj(Identifier id, NativeImage obraz, boolean ostra) {
        // The image is not closed here, so it stays owned by the caller.
        Minecraft.getInstance().getTextureManager().register(id, new TeksturaHd(id.toString(), obraz, ostra));
        return id;
    }

    private TeksturaHd(String nazwa, NativeImage obraz, boolean ostra) {
        int w = obraz.getWidth(), h = obraz.getHeight();
        // Adds levels while both sides shifted by the level count stay at least 1, stopping at
        // MAX_POZIOMOW; for 64×32 the loop ends at 6 because 32 >> 6 is 0, giving levels from
        // 64×32 down to 2×1.
        int poziomy = 1;
        while (poziomy < MAX_POZIOMOW && (w >> poziomy) >= 1 && (h >> poziomy) >= 1) poziomy++;
        GpuDevice gpu = RenderSystem.getDevice();
        this.texture = gpu.createTexture(() -> nazwa, 5,
                GpuFormat.RGBA8_UNORM, w, h, 1, poziomy);
        this.textureView = gpu.createTextureView(texture);
        // ostra: powiększanie bez wygładzania
        this.sampler = RenderSystem.getSamplerCache().getSampler(
                AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                FilterMode.LINEAR, ostra ? FilterMode.NEAREST : FilterMode.LINEAR, true);
        CommandEncoder koder = gpu.createCommandEncoder();
        koder.writeToTexture(texture, obraz, 0, 0, 0, 0);
        NativeImage poprzedni = obraz;
        for (int i = 1; i < poziomy; i++) {
            NativeImage mniejszy = polowa(poprzedni);
            koder.writeToTexture(texture, mniejszy, i, 0, 0, 0);
            // The source image is never closed here; only images made by polowa are.
            if (poprzedni != obraz) poprzedni.close();
            poprzedni = mniejszy;
        }
        if (poprzedni != obraz) poprzedni.close();
    }

    /** Kolejny poziom: uśrednienie bloków 2×2 (każdy kanał RGBA osobno). */
    private static NativeImage polowa(NativeImage o) {
        // Odd sizes round down and a 1-pixel side stays 1; the min clamps below keep x1 and y1
        // inside the source in that case.
        int w = Math.max(1, o.getWidth() / 2), h = Math.max(1, o.getHeight() / 2);
        NativeImage m = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int x0 = Math.min(o.getWidth() - 1, 2 * x), x1 = Math.min(o.getWidth() - 1, 2 * x + 1);
                int y0 = Math.min(o.getHeight() - 1, 2 * y), y1 = Math.min(o.getHeight() - 1, 2 * y + 1);
                int a = o.getPixel(x0, y0), b = o.getPixel(x1, y0), c = o.getPixel(x0, y1), d = o.getPixel(x1, y1);
                int wynik = 0;
                // Each pass handles one 8-bit channel; the sum is at most 1020, so (suma + 2) / 4
                // is at most 255 and never spills into the next channel. Adding 2 rounds to
                // nearest: 10+11+11+11 = 43 gives 45/4 = 11.
                for (int s = 0; s < 32; s += 8) {
                    int suma = ((a >>> s) & 0xFF) + ((b >>> s) & 0xFF) + ((c >>> s) & 0xFF) + ((d >>> s) & 0xFF);
                    wynik |= ((suma + 2) / 4) << s;
                }
                m.setPixel(x, y, wynik);
            }
        }
        return m;
    }
}
