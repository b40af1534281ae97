// Stand-in for Blaze3D's com.mojang.blaze3d.GpuFormat: texture formats, plain.
package com.mojang.blaze3d;

public enum GpuFormat {
    RGBA8_UNORM,
    R8_UNORM
}
