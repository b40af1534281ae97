// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: holds the camera, main target and post effect.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.resources.Identifier;

public class GameRenderer {
    private final Camera camera = new Camera();
    private final RenderTarget mainTarget = new RenderTarget();
    private final GameRenderState state = new GameRenderState();
    private Identifier postEffect;

    public Camera mainCamera() { return camera; }
    public RenderTarget mainRenderTarget() { return mainTarget; }
    public GameRenderState gameRenderState() { return state; }

    /** The post effect set as the game's current one, or null. */
    public Identifier currentPostEffect() { return postEffect; }

    public void clearPostEffect() {
        this.postEffect = null;
    }
}
