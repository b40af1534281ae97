// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.LivingEntityRenderState: pose of a living entity for one frame.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1f;
    public float walkAnimationSpeed;
    public float deathTime;
    public boolean hasRedOverlay;
    public boolean isInWater;
}
