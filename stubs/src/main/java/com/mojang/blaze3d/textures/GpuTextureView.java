// Stand-in for Blaze3D's com.mojang.blaze3d.textures.GpuTextureView: a plain view of a GpuTexture.
package com.mojang.blaze3d.textures;

public class GpuTextureView {
    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() { return texture; }

    public void close() {
    }
}
