// Stand-in for Minecraft's net.minecraft.world.entity.Entity: a thing in the level with id, position, rotation and box.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.ScoreHolder;

public abstract class Entity implements ScoreHolder {
    private static final AtomicInteger LICZNIK = new AtomicInteger();

    private final int id = LICZNIK.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x, y, z;
    public double xo, yo, zo;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean invisible;
    private boolean removed;
    private Component customName;
    public int tickCount;
    public double fallDistance;
    private final float bbWidth;
    private final float bbHeight;
    private final float eyeHeight;

    protected Entity(Level level, float bbWidth, float bbHeight, float eyeHeight) {
        this.level = level;
        this.bbWidth = bbWidth;
        this.bbHeight = bbHeight;
        this.eyeHeight = eyeHeight;
    }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public Level level() { return level; }

    /** Name shown for the entity: its custom name, else its kind. */
    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return Component.literal("Entity");
    }

    public boolean hasCustomName() { return customName != null; }

    @Override
    public String getScoreboardName() {
        return uuid.toString();
    }

    public PlayerTeam getTeam() {
        return level.getScoreboard().getPlayersTeam(getScoreboardName());
    }

    // ── position ─────────────────────────────────────────────

    /** Moves the entity; before its first tick the previous position moves along. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        if (tickCount == 0) {
            xo = x;
            yo = y;
            zo = z;
        }
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    /** Position between the last tick's and this tick's, at the partial tick. */
    public Vec3 getPosition(float pt) {
        return new Vec3(xo + (x - xo) * pt, yo + (y - yo) * pt, zo + (z - zo) * pt);
    }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public Vec3 getEyePosition() { return new Vec3(x, y + eyeHeight, z); }

    public Vec3 getEyePosition(float pt) { return getPosition(pt).add(0, eyeHeight, 0); }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public void setXRot(float xRot) { this.xRot = Math.max(-90f, Math.min(90f, xRot)); }

    /** Mouse turn: deltas in screen units, 0.15 degree each; pitch kept within ±90. */
    public void turn(double dy, double dx) {
        setYRot(yRot + (float) dy * 0.15f);
        setXRot(xRot + (float) dx * 0.15f);
    }

    /** Unit vector the entity looks along (yaw 0 faces +z, pitch 90 faces down). */
    public Vec3 getViewVector(float pt) {
        double p = Math.toRadians(xRot), w = Math.toRadians(-yRot);
        return new Vec3(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    public Vec3 getLookAngle() { return getViewVector(1f); }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public float getBbWidth() { return bbWidth; }

    public float getBbHeight() { return bbHeight; }

    public AABB getBoundingBox() {
        double r = bbWidth / 2.0;
        return new AABB(x - r, y, z - r, x + r, y + bbHeight, z + r);
    }

    public double distanceToSqr(Entity e) { return position().distanceToSqr(e.position()); }

    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    /** Ray from the eyes along the view, against the level's blocks (and water when asked). */
    public HitResult pick(double distance, float pt, boolean fluids) {
        Vec3 oko = getEyePosition(pt);
        Vec3 koniec = oko.add(getViewVector(pt).scale(distance));
        return level.clip(new ClipContext(oko, koniec, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // ── state ────────────────────────────────────────────────

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    /** In water when the block at the feet holds water. */
    public boolean isInWater() {
        return level.getFluidState(BlockPos.containing(x, y + 0.1, z)).is(FluidTags.WATER);
    }

    public boolean isPassenger() { return false; }

    public boolean isSprinting() { return sprinting; }

    public boolean isCrouching() { return shiftKeyDown; }

    public boolean isVisuallySwimming() { return false; }

    public boolean isSpectator() { return false; }

    public boolean isInvisible() { return invisible; }

    public boolean isAlive() { return !removed; }

    public boolean isRemoved() { return removed; }

    /** Marks the entity removed (the level drops it). */
    public void setRemoved(RemovalReason reason) { this.removed = true; }

    /** One game tick: remembers the previous position and counts the tick. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        tickCount++;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    public enum RemovalReason {
        DISCARDED
    }
}
