// Stand-in for Blaze3D's com.mojang.blaze3d.systems.GpuDevice: makes plain buffers, textures and encoders.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.function.Supplier;

public class GpuDevice {
    private final DeviceInfo info = new DeviceInfo(false);

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label == null ? "?" : label.get(), usage, size);
    }

    /**
     * Usage, size, layers and mip levels are ignored and no GPU memory is taken, unlike the real
     * device, which allocates the texture.
     */
    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format,
                                    int width, int height, int depthOrLayers, int mipLevels) {
        return new GpuTexture(label == null ? "?" : label.get(), format);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    /** What the device reports about itself. */
    public record DeviceInfo(boolean isZZeroToOne) {
    }
}
