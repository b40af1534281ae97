// Stand-in for Blaze3D's com.mojang.blaze3d.textures.GpuTexture: a plain texture description, no GPU memory.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

public class GpuTexture {
    private final String label;
    private final int usage;
    private final GpuFormat format;
    private final int width, height, depthOrLayers, mipLevels;
    private boolean closed;

    public GpuTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.mipLevels = mipLevels;
    }

    public String getLabel() { return label; }
    public int usage() { return usage; }
    public GpuFormat getFormat() { return format; }
    public int getWidth(int mip) { return Math.max(1, width >> mip); }
    public int getHeight(int mip) { return Math.max(1, height >> mip); }
    public int getDepthOrLayers() { return depthOrLayers; }
    public int getMipLevels() { return mipLevels; }
    public boolean isClosed() { return closed; }

    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return "GpuTexture[" + label + " " + width + "x" + height + "]";
    }
}
