// Stand-in for Minecraft's net.minecraft.client.renderer.state.GameRenderState: plain.
package net.minecraft.client.renderer.state;

public class GameRenderState {
}
