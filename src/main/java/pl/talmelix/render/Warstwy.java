/*
 * Shared render types for drawing in the world. poswiata is the additive glow layer that hit
 * effects, atmosphere particles and kill markers write camera-relative position + colour
 * triangles to. Its pipeline is registered and its render type built once, when the class is
 * first used, and the same instance is returned every time, because Bufory keys its recordings by
 * render-type identity.
 */
package pl.talmelix.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import pl.talmelix.TalmelixClient;

/**
 * Wspólne warstwy renderowania świata.
 */
public final class Warstwy {

    private Warstwy() {}

    /**
     * Addytywna poświata na shaderze błyskawicy, w trójkątach, bez zapisu głębi i bez odrzucania
     * tylnych ścian. Ta sama co w Przemiany, ale pod własną nazwą i z trójkątami zamiast
     * czworokątów.
     */
    private static final RenderPipeline POSWIATA_POTOK = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                    .withLocation(TalmelixClient.id("pipeline/poswiata_trojkaty"))
                    .withVertexShader("core/rendertype_lightning")
                    .withFragmentShader("core/rendertype_lightning")
                    .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withCull(false)
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .build());

    /**
     * Overlapping glows add up, are hidden by solid blocks in front of them but hide nothing
     * themselves, and show from both sides.
     */
    private static final RenderType POSWIATA = RenderType.create("talmelix_poswiata_trojkaty",
            RenderSetup.builder(POSWIATA_POTOK).createRenderSetup());

    /**
     * Warstwa poświaty: wierzchołki {@code addVertex(m, x, y, z).setColor(argb)}, po trzy na
     * trójkąt. Zawsze ta sama instancja.
     */
    public static RenderType poswiata() {
        return POSWIATA;
    }
}
