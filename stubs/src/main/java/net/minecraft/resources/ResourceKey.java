// Stand-in for Minecraft's net.minecraft.resources.ResourceKey: an id within one registry (e.g. a dimension).
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

/** Interned, so keys with the same registry and id are the same object (compared with ==). */
public final class ResourceKey<T> {
    /**
     * Interned keys stay in this map for good, unlike Minecraft, whose intern map holds its keys
     * weakly so unused ones can be dropped.
     */
    private static final Map<String, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();

    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier identifier) {
        return intern(registry.identifier, identifier);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier identifier) {
        return intern(Identifier.withDefaultNamespace("root"), identifier);
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(Identifier registryName, Identifier identifier) {
        return (ResourceKey<T>) KEYS.computeIfAbsent(registryName + " / " + identifier,
                k -> new ResourceKey<>(registryName, identifier));
    }

    public Identifier identifier() {
        return identifier;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + identifier + "]";
    }
}
