// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: keeps textures by id, loads the rest from assets on the class path.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> tekstury = new LinkedHashMap<>();

    public synchronized void register(Identifier id, AbstractTexture texture) {
        AbstractTexture stara = tekstury.put(id, texture);
        if (stara != null && stara != texture) stara.close();
    }

    /**
     * The registered texture, or one loaded from {@code assets/<namespace>/<path>} on the class
     * path. A missing file (other than the game's own, which the stand-in never has) is reported
     * once on stderr as {@code [brak zasobu] <path>} and leaves an empty texture in its place.
     */
    public synchronized AbstractTexture getTexture(Identifier id) {
        AbstractTexture t = tekstury.get(id);
        if (t != null) return t;
        String pelna = id.toString();
        int dwukropek = pelna.indexOf(':');
        String sciezka = "assets/" + (dwukropek < 0 ? "minecraft" : pelna.substring(0, dwukropek)) + "/"
                + pelna.substring(dwukropek + 1);
        int w = 0, h = 0;
        try (InputStream in = TextureManager.class.getClassLoader().getResourceAsStream(sciezka)) {
            if (in == null) {
                if (!sciezka.startsWith("assets/minecraft/")) System.err.println("[brak zasobu] " + sciezka);
            } else {
                try (NativeImage obraz = NativeImage.read(in)) {
                    w = obraz.getWidth();
                    h = obraz.getHeight();
                }
            }
        } catch (Exception e) {
            System.err.println("[zły zasób] " + sciezka + ": " + e);
        }
        t = new SimpleTexture(id, w, h);
        tekstury.put(id, t);
        return t;
    }

    public synchronized void release(Identifier id) {
        AbstractTexture t = tekstury.remove(id);
        if (t != null) t.close();
    }

    /** Hook: every texture held now, by id, in order of registration. */
    public synchronized Map<Identifier, AbstractTexture> textures() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(tekstury));
    }
}
