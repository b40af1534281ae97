// Stand-in for Blaze3D's com.mojang.blaze3d.systems.RenderSystem: hands out the plain device and sampler cache.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();

    private RenderSystem() {
    }

    /**
     * Always returns the one plain device, while the game's RenderSystem throws if asked before
     * its device is initialized.
     */
    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    /** One sampler per combination of settings. */
    public static final class SamplerCache {
        private final Map<List<Object>, GpuSampler> samplery = new HashMap<>();

        public GpuSampler getSampler(AddressMode u, AddressMode v, FilterMode min, FilterMode mag, boolean mipmaps) {
            return samplery.computeIfAbsent(List.of(u, v, min, mag, mipmaps),
                    k -> new GpuSampler());
        }

        public GpuSampler getClampToEdge(FilterMode filter) {
            return getSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, filter, filter, false);
        }
    }
}
