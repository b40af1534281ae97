// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: the level's registries (serialization context only).
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public interface RegistryAccess {
    /** Ops that may look registry entries up; here the plain ops, as nothing needs a lookup. */
    default <V> DynamicOps<V> createSerializationContext(DynamicOps<V> ops) {
        return ops;
    }
}
