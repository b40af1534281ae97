// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderManager: loads post chains from post_effect JSON on the class path.
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

public class ShaderManager {
    /** Loaded chains; an empty value marks a chain whose file is missing or broken. */
    private final Map<Identifier, Optional<PostChain>> lancuchy = new HashMap<>();

    /**
     * The chain described by {@code assets/<namespace>/post_effect/<path>.json}, or null when
     * that file is missing (reported once as {@code [brak zasobu] <path>} unless it is the game's
     * own) or unreadable. Each pass gets one uniform buffer per block named under its "uniforms",
     * sized by std140 rules.
     */
    public synchronized PostChain getPostChain(Identifier id, Set<Identifier> externalTargets) {
        return lancuchy.computeIfAbsent(id, ShaderManager::wczytaj).orElse(null);
    }

    private static Optional<PostChain> wczytaj(Identifier id) {
        String pelna = id.toString();
        int d = pelna.indexOf(':');
        String sciezka = "assets/" + (d < 0 ? "minecraft" : pelna.substring(0, d)) + "/post_effect/"
                + pelna.substring(d + 1) + ".json";
        try (InputStream in = ShaderManager.class.getClassLoader().getResourceAsStream(sciezka)) {
            if (in == null) {
                if (!sciezka.startsWith("assets/minecraft/")) System.err.println("[brak zasobu] " + sciezka);
                return Optional.empty();
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<PostPass> przejscia = new ArrayList<>();
            JsonArray passes = json.has("passes") ? json.getAsJsonArray("passes") : new JsonArray();
            for (JsonElement e : passes) {
                JsonObject p = e.getAsJsonObject();
                Map<String, GpuBuffer> uniformy = new LinkedHashMap<>();
                if (p.has("uniforms")) {
                    for (Map.Entry<String, JsonElement> blok : p.getAsJsonObject("uniforms").entrySet()) {
                        String nazwa = blok.getKey();
                        uniformy.put(nazwa, RenderSystem.getDevice().createBuffer(() -> nazwa, GpuBuffer.USAGE_UNIFORM,
                                rozmiar(blok.getValue().getAsJsonArray())));
                    }
                }
                String nazwa = p.has("fragment_shader") ? p.get("fragment_shader").getAsString() : "pass" + przejscia.size();
                przejscia.add(new PostPass(nazwa, uniformy));
            }
            return Optional.of(new PostChain(przejscia));
        } catch (Exception ex) {
            System.err.println("[zły zasób] " + sciezka + ": " + ex);
            return Optional.empty();
        }
    }

    /** Size in bytes of a uniform block laid out by std140, rounded up to 16. */
    private static long rozmiar(JsonArray pola) {
        int poz = 0;
        for (JsonElement e : pola) {
            String typ = e.getAsJsonObject().get("type").getAsString();
            int wyr, ile;
            switch (typ) {
                case "vec2", "ivec2" -> { wyr = 8; ile = 8; }
                case "vec3", "ivec3" -> { wyr = 16; ile = 12; }
                case "vec4", "ivec4" -> { wyr = 16; ile = 16; }
                case "matrix4x4", "mat4" -> { wyr = 16; ile = 64; }
                default -> { wyr = 4; ile = 4; }
            }
            poz = (poz + wyr - 1) / wyr * wyr + ile;
        }
        return (poz + 15) / 16 * 16L;
    }
}
