// Stand-in for Minecraft's net.minecraft.client.renderer.state.LevelRenderState: what one world frame is drawn from.
package net.minecraft.client.renderer.state;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
