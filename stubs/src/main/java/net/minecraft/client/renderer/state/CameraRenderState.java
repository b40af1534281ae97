// Stand-in for Minecraft's net.minecraft.client.renderer.state.CameraRenderState: the camera as extracted for one frame.
package net.minecraft.client.renderer.state;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class CameraRenderState {
    public Vec3 pos = new Vec3(0.0, 0.0, 0.0);
    public Quaternionf orientation = new Quaternionf();
}
