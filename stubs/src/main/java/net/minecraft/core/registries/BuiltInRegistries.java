// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the item registry.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    /**
     * Starts empty, unlike Minecraft's bootstrapped registry.
     */
    public static final Registry<Item> ITEM = new MappedRegistry<>();

    private BuiltInRegistries() {}
}
