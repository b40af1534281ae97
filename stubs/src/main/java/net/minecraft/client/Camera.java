// Stand-in for Minecraft's net.minecraft.client.Camera: position and JOML rotation of the view, following the player.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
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
    /** Far plane distance in blocks. */
    private float depthFar = 512f;
    private FogType fluidInCamera = FogType.NONE;

    public Camera() {
        setRotation(0f, 0f);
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

    /**
     * Follows the player: its eyes and view; a detached camera (third person) is then pulled back
     * along the view by up to 4 blocks, stopping before a block ({@link #getMaxZoom}).
     */
    public void alignWithEntity(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        Entity e = mc.player;
        setPosition(e.getEyePosition(partialTick));
        setRotation(e.getYRot(), e.getXRot());
        if (!mc.options.getCameraType().isFirstPerson()) {
            float d = getMaxZoom(4f);
            setPosition(position.add(-forwards.x() * d, -forwards.y() * d, -forwards.z() * d));
        }
    }

    /** Distance back along the view, at most {@code max}, before the first block. */
    private float getMaxZoom(float max) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 cel = position.add(-forwards.x() * max, -forwards.y() * max, -forwards.z() * max);
        HitResult hit = mc.level.clip(new ClipContext(position, cel, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE,
                mc.player));
        return hit.getType() == HitResult.Type.MISS ? max : (float) hit.getLocation().distanceTo(position);
    }

    public Vec3 position() { return position; }
    public Quaternionf rotation() { return rotation; }
    public float xRot() { return xRot; }
    public float yRot() { return yRot; }
    public Vector3fc forwardVector() { return forwards; }
    public Vector3fc upVector() { return up; }
    public Vector3fc leftVector() { return left; }

    /** The field of view from the options. */
    public float calculateFov(float partialTick) {
        return Minecraft.getInstance().options.fov().get();
    }

    public float getFov() {
        return calculateFov(1f);
    }

    public FogType getFluidInCamera() {
        return fluidInCamera;
    }
}
