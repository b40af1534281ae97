// Stand-in for Minecraft's net.minecraft.core.Registry: values by identifier and back.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface Registry<T> {
    /** The identifier a value was registered under, or null. */
    Identifier getKey(T value);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }
}
