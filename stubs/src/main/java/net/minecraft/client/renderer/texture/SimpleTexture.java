// Stand-in for Minecraft's net.minecraft.client.renderer.texture.SimpleTexture: a texture loaded from a resource file.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import net.minecraft.resources.Identifier;

public class SimpleTexture extends AbstractTexture {
    private final Identifier location;
    private final int width, height;

    /** Width and height of the file, or 0 when it was missing. */
    public SimpleTexture(Identifier location, int width, int height) {
        this.location = location;
        this.width = width;
        this.height = height;
        GpuDevice gpu = RenderSystem.getDevice();
        // An empty texture at least 1×1 gets no pixels; the game's SimpleTexture uploads the image
        // file into it.
        this.texture = gpu.createTexture(location::toString, 5, GpuFormat.RGBA8_UNORM,
                Math.max(1, width), Math.max(1, height), 1, 1);
        this.textureView = gpu.createTextureView(texture);
        this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    @Override
    public String toString() {
        return "SimpleTexture[" + location + " " + width + "x" + height + "]";
    }
}
