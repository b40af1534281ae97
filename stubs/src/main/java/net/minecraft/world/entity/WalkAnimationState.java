// Stand-in for Minecraft's net.minecraft.world.entity.WalkAnimationState: the limb-swing speed.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Speed at the partial tick, between the last tick's and this tick's. */
    public float speed(float pt) {
        return speedOld + (speed - speedOld) * pt;
    }

    void tick() {
        speedOld = speed;
    }
}
