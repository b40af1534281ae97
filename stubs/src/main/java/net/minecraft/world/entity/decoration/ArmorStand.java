// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ArmorStand: the armour stand.
package net.minecraft.world.entity.decoration;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(Level level, double x, double y, double z) {
        super(level, 0.5f, 1.975f, 1.7775f);
        setPos(x, y, z);
    }

    @Override
    protected Component getTypeName() {
        // A literal name here; the game gives a translatable one.
        return Component.literal("Armor Stand");
    }
}
