// Stand-in for Blaze3D's com.mojang.blaze3d.textures.FilterMode: sampler filtering, plain.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
