// Stand-in for Blaze3D's com.mojang.blaze3d.textures.AddressMode: sampler wrapping, plain.
package com.mojang.blaze3d.textures;

public enum AddressMode {
    CLAMP_TO_EDGE
}
