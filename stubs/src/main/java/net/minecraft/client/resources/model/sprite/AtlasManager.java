// Stand-in for Minecraft's net.minecraft.client.resources.model.sprite.AtlasManager: one stand-in atlas per id.
package net.minecraft.client.resources.model.sprite;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlasy = new HashMap<>();

    public synchronized TextureAtlas getAtlasOrThrow(Identifier id) {
        // Unknown ids get a new atlas; Minecraft throws.
        return atlasy.computeIfAbsent(id, TextureAtlas::new);
    }
}
