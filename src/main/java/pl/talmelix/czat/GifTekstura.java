/*
 * Wraps an already decoded image in a GPU texture of the same size and uploads its pixels once, in
 * the constructor, filling the texture, view and sampler fields inherited from AbstractTexture.
 */
package pl.talmelix.czat;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;

import net.minecraft.client.renderer.texture.AbstractTexture;

/** Tekstura GPU wgrywana jednorazowo z obrazu GIF-a. */
final class GifTekstura extends AbstractTexture {

    GifTekstura(String nazwa, NativeImage obraz) {
        int w = obraz.getWidth(), h = obraz.getHeight();
        GpuDevice gpu = RenderSystem.getDevice();
        // USAGE_TEXTURE_BINDING | USAGE_COPY_DST — GIF-a wgrywamy raz, nie rysujemy na nim
        this.texture = gpu.createTexture(() -> nazwa, 5, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
        this.textureView = gpu.createTextureView(this.texture);
        // Clamp-to-edge stops edge pixels from wrapping, and linear filtering smooths the GIF when
        // it is scaled.
        this.sampler = RenderSystem.getSamplerCache().getSampler(
                AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                FilterMode.LINEAR, FilterMode.LINEAR, false);
        // Copies the whole image to the texture origin; the image is not closed here, so the
        // caller still owns it.
        gpu.createCommandEncoder().writeToTexture(this.texture, obraz, 0, 0, 0, 0);
    }
}
