// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderTypes: the built-in render types, one per texture.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<String, RenderType> PAMIEC = new HashMap<>();
    private static final RenderType DEBUG_QUADS = RenderType.create("debug_quads",
            RenderSetup.builder(RenderPipelines.DEBUG_QUADS).createRenderSetup());
    private static final RenderType TEXT_BACKGROUND = RenderType.create("text_background",
            RenderSetup.builder(RenderPipelines.TEXT_BACKGROUND).useLightmap().createRenderSetup());

    private RenderTypes() {
    }

    private static synchronized RenderType zTekstura(String nazwa, RenderPipeline potok, Identifier tekstura,
                                                      boolean swiatlo, boolean nakladka) {
        return PAMIEC.computeIfAbsent(nazwa + "|" + tekstura, k -> {
            RenderSetup.RenderSetupBuilder b = RenderSetup.builder(potok).withTexture("Sampler0", tekstura);
            if (swiatlo) b.useLightmap();
            if (nakladka) b.useOverlay();
            return RenderType.create(nazwa, b.createRenderSetup());
        });
    }

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    public static RenderType entityCutout(Identifier texture) {
        return zTekstura("entity_cutout", RenderPipelines.ENTITY_CUTOUT, texture, true, true);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return zTekstura("entity_translucent", RenderPipelines.ENTITY_TRANSLUCENT, texture, true, true);
    }

    public static RenderType eyes(Identifier texture) {
        return zTekstura("eyes", RenderPipelines.EYES, texture, false, false);
    }

    public static RenderType text(Identifier texture) {
        return zTekstura("text", RenderPipelines.TEXT, texture, true, false);
    }

    public static RenderType textPolygonOffset(Identifier texture) {
        return zTekstura("text_polygon_offset", RenderPipelines.TEXT_POLYGON_OFFSET, texture, true, false);
    }

    public static RenderType textBackground() {
        return TEXT_BACKGROUND;
    }
}
