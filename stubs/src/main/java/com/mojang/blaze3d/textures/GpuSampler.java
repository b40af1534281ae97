// Stand-in for Blaze3D's com.mojang.blaze3d.textures.GpuSampler: a plain sampler object.
package com.mojang.blaze3d.textures;

public class GpuSampler {
}
