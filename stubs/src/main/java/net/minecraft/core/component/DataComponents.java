// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: the component kinds the mod asks items about.
package net.minecraft.core.component;

public final class DataComponents {
    public static final DataComponentType<?> FOOD = new DataComponentType<>("food");
    public static final DataComponentType<?> EQUIPPABLE = new DataComponentType<>("equippable");

    private DataComponents() {}
}
