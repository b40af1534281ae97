// Stand-in for Blaze3D's com.mojang.blaze3d.platform.CompareOp: depth test comparisons, plain.
package com.mojang.blaze3d.platform;

public enum CompareOp {
    GREATER_THAN_OR_EQUAL
}
