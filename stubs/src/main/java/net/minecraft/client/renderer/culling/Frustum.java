// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum: plain, everything is visible.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
