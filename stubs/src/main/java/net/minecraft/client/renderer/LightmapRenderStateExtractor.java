// Stand-in for Minecraft's net.minecraft.client.renderer.LightmapRenderStateExtractor: the lightmap inputs (mixin target; no lightmap here)
package net.minecraft.client.renderer;

public class LightmapRenderStateExtractor {
}
