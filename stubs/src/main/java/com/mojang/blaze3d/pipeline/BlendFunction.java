// Stand-in for Blaze3D's com.mojang.blaze3d.pipeline.BlendFunction: named blend modes, plain.
package com.mojang.blaze3d.pipeline;

public record BlendFunction(String name) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
    public static final BlendFunction LIGHTNING = new BlendFunction("lightning");
    public static final BlendFunction ADDITIVE = new BlendFunction("additive");
}
