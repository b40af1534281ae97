// Stand-in for Minecraft's net.minecraft.client.renderer.RenderPipelines: built-in pipelines and the register of all pipelines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * Builds a fixed set of built-in pipelines from one shared snippet and collects each one in a
 * static list through register.
 */
public final class RenderPipelines {
    private static final List<RenderPipeline> WSZYSTKIE = new ArrayList<>();

    public static final RenderPipeline.Snippet MATRICES_FOG_SNIPPET = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .buildSnippet();

    public static final RenderPipeline GUI_TEXTURED = register(potok("pipeline/gui_textured",
            DefaultVertexFormat.POSITION_TEX_COLOR, BlendFunction.TRANSLUCENT, false));
    public static final RenderPipeline CROSSHAIR = register(potok("pipeline/crosshair",
            DefaultVertexFormat.POSITION_TEX_COLOR, BlendFunction.TRANSLUCENT, false));
    public static final RenderPipeline ENTITY_CUTOUT = register(potok("pipeline/entity_cutout",
            DefaultVertexFormat.NEW_ENTITY, null, true));
    public static final RenderPipeline ENTITY_TRANSLUCENT = register(potok("pipeline/entity_translucent",
            DefaultVertexFormat.NEW_ENTITY, BlendFunction.TRANSLUCENT, true));
    public static final RenderPipeline EYES = register(potok("pipeline/eyes",
            DefaultVertexFormat.NEW_ENTITY, BlendFunction.ADDITIVE, false));
    public static final RenderPipeline TEXT = register(potok("pipeline/text",
            DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, BlendFunction.TRANSLUCENT, true));
    public static final RenderPipeline TEXT_POLYGON_OFFSET = register(potok("pipeline/text_polygon_offset",
            DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, BlendFunction.TRANSLUCENT, true));
    public static final RenderPipeline TEXT_BACKGROUND = register(potok("pipeline/text_background",
            DefaultVertexFormat.POSITION_COLOR, BlendFunction.TRANSLUCENT, true));
    public static final RenderPipeline DEBUG_QUADS = register(potok("pipeline/debug_quads",
            DefaultVertexFormat.POSITION_COLOR, BlendFunction.TRANSLUCENT, false));

    private RenderPipelines() {
    }

    /**
     * Each pipeline here gets only a location, blend, depth test, vertex format and quad topology,
     * while the game's pipelines also name vertex and fragment shaders.
     */
    private static RenderPipeline potok(String sciezka, VertexFormat format, BlendFunction blend, boolean glebia) {
        return RenderPipeline.builder(MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.withDefaultNamespace(sciezka))
                .withColorTargetState(blend == null ? ColorTargetState.DEFAULT : new ColorTargetState(blend))
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, glebia))
                .withVertexBinding(0, format)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .build();
    }

    /** Keeps the pipeline in the register and returns it. */
    public static synchronized RenderPipeline register(RenderPipeline pipeline) {
        WSZYSTKIE.add(pipeline);
        return pipeline;
    }
}
