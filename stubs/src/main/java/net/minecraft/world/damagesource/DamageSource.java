// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: who caused some damage.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity causingEntity;

    /** Damage caused by the given entity; null for damage with no attacker. */
    public DamageSource(Entity causingEntity) {
        this.causingEntity = causingEntity;
    }

    public Entity getEntity() {
        return causingEntity;
    }
}
