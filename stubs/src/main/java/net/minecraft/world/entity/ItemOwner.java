// Stand-in for Minecraft's net.minecraft.world.entity.ItemOwner: something an item is drawn for.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public interface ItemOwner {
    Level level();

    default LivingEntity asLivingEntity() {
        return null;
    }
}
