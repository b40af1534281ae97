// Stand-in for Blaze3D's com.mojang.blaze3d.textures.GpuSampler: a plain sampler description.
package com.mojang.blaze3d.textures;

public class GpuSampler {
    private final AddressMode u, v;
    private final FilterMode min, mag;
    private final boolean mipmaps;

    public GpuSampler(AddressMode u, AddressMode v, FilterMode min, FilterMode mag, boolean mipmaps) {
        this.u = u;
        this.v = v;
        this.min = min;
        this.mag = mag;
        this.mipmaps = mipmaps;
    }

    public AddressMode getAddressModeU() { return u; }
    public AddressMode getAddressModeV() { return v; }
    public FilterMode getMinFilter() { return min; }
    public FilterMode getMagFilter() { return mag; }
    public boolean useMipmaps() { return mipmaps; }

    public void close() {
    }
}
