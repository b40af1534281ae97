// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: a kind of item component (name only).
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String nazwa;

    DataComponentType(String nazwa) {
        this.nazwa = nazwa;
    }

    @Override
    public String toString() {
        return "minecraft:" + nazwa;
    }
}
