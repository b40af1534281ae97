// Stand-in for Minecraft's net.minecraft.client.renderer.LightmapRenderStateExtractor: the lightmap inputs of a frame (no lightmap here)
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;

public class LightmapRenderStateExtractor {
    /** This frame's gamma: the option, read as the lightmap reads it. */
    public float extract(float partialTick) {
        return Minecraft.getInstance().options.gamma().get().floatValue();
    }
}
