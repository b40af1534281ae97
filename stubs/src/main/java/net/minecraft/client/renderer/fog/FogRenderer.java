// Stand-in for Minecraft's net.minecraft.client.renderer.fog.FogRenderer: the fog set-up (mixin target; draws no fog here)
package net.minecraft.client.renderer.fog;

public class FogRenderer {
}
