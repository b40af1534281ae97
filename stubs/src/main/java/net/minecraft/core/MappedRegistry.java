// Stand-in for Minecraft's net.minecraft.core.MappedRegistry: a registry kept in maps.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class MappedRegistry<T> implements Registry<T> {
    private final Map<T, Identifier> klucze = new IdentityHashMap<>();
    private final Map<String, T> wartosci = new LinkedHashMap<>();

    void register(Identifier id, T value) {
        // Duplicate ids overwrite here; Minecraft throws.
        klucze.put(value, id);
        wartosci.put(id.toString(), value);
    }

    @Override
    public Identifier getKey(T value) {
        return klucze.get(value);
    }
}
