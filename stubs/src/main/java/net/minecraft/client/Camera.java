// Stand-in for Minecraft's net.minecraft.client.Camera: position and JOML rotation of the view, set by the start.
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import pl.talmelix.mixin.KameraAccessor;

public class Camera implements KameraAccessor {
    private static final Vector3fc PRZOD = new Vector3f(0f, 0f, -1f);
    private static final Vector3fc GORA = new Vector3f(0f, 1f, 0f);
    private static final Vector3fc LEWO = new Vector3f(-1f, 0f, 0f);

    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f();
    private final Vector3f up = new Vector3f();
    private final Vector3f left = new Vector3f();
    /** Far plane distance in blocks (read by the mod through KameraAccessor). */
    private float depthFar = 512f;
    private float fov = 70f;
    private FogType fluidInCamera = FogType.NONE;

    public Camera() {
        setRotation(0f, 0f);
    }

    /** Hook for the start: place the camera and turn it (yaw, pitch in degrees). */
    public void place(Vec3 pos, float yRot, float xRot) {
        setPosition(pos);
        setRotation(yRot, xRot);
    }

    protected void setPosition(Vec3 pos) {
        this.position = pos;
    }

    /** Yaw and pitch in degrees; yaw 0 looks toward +Z, positive pitch looks down. */
    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), -(float) Math.toRadians(xRot), 0f);
        PRZOD.rotate(rotation, forwards);
        GORA.rotate(rotation, up);
        LEWO.rotate(rotation, left);
    }

    /** The stand-in follows no entity; the start places the camera with {@link #place}. */
    public void alignWithEntity(float partialTick) {
    }

    public Vec3 position() { return position; }
    public Quaternionf rotation() { return rotation; }
    public float xRot() { return xRot; }
    public float yRot() { return yRot; }
    public Vector3fc forwardVector() { return forwards; }
    public Vector3fc upVector() { return up; }
    public Vector3fc leftVector() { return left; }

    public float calculateFov(float partialTick) {
        return fov;
    }

    public float getFov() {
        return calculateFov(1f);
    }

    public FogType getFluidInCamera() {
        return fluidInCamera;
    }

    @Override
    public float talmelix$daleko() {
        return depthFar;
    }
}
