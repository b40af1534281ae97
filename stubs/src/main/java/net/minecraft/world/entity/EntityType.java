// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: a kind of entity (a name only).
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>("player");

    private final String nazwa;

    private EntityType(String nazwa) {
        this.nazwa = nazwa;
    }

    @Override
    public String toString() {
        return "minecraft:" + nazwa;
    }
}
