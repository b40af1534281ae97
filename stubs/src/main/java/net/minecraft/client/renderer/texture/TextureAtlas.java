// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas: an atlas that gives each asked sprite a slot.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    /** Sprites sit in a 16×16 grid of equal slots, in the order they are first asked for. */
    private static final int SIATKA = 16;

    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(Identifier location) {
        this.location = location;
    }

    public Identifier location() {
        return location;
    }

    public synchronized TextureAtlasSprite getSprite(Identifier name) {
        return sprites.computeIfAbsent(name, n -> {
            int i = sprites.size() % (SIATKA * SIATKA);
            float u = (i % SIATKA) / (float) SIATKA, v = (i / SIATKA) / (float) SIATKA;
            return new TextureAtlasSprite(location, n, u, u + 1f / SIATKA, v, v + 1f / SIATKA);
        });
    }
}
