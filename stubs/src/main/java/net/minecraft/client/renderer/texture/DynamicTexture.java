// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture: a texture made from a NativeImage it keeps.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        GpuDevice gpu = RenderSystem.getDevice();
        // Creates the texture but sends no pixels, unlike the game's DynamicTexture, which uploads
        // the image on construction.
        this.texture = gpu.createTexture(label, 5, GpuFormat.RGBA8_UNORM, pixels.getWidth(), pixels.getHeight(), 1, 1);
        this.textureView = gpu.createTextureView(texture);
        this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /** The GPU side is plain: nothing to upload. */
    public void upload() {
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        super.close();
    }
}
