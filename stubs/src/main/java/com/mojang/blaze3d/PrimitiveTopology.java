// Stand-in for Blaze3D's com.mojang.blaze3d.PrimitiveTopology: how vertices form primitives, plain.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    QUADS,
    TRIANGLES
}
