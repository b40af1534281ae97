// Stand-in for Minecraft's net.minecraft.world.entity.ItemOwner: something an item is drawn for.
package net.minecraft.world.entity;

public interface ItemOwner {
    default LivingEntity asLivingEntity() {
        return null;
    }
}
