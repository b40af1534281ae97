// Stand-in for Blaze3D's com.mojang.blaze3d.textures.GpuTexture: a plain texture object that knows its format, no GPU memory.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

public class GpuTexture {
    private final String label;
    private final GpuFormat format;

    public GpuTexture(String label, GpuFormat format) {
        this.label = label;
        this.format = format;
    }

    public GpuFormat getFormat() { return format; }

    public void close() {
    }

    @Override
    public String toString() {
        return "GpuTexture[" + label + "]";
    }
}
