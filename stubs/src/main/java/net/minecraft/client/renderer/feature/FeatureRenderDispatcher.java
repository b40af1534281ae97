// Stand-in for Minecraft's net.minecraft.client.renderer.feature.FeatureRenderDispatcher: draws submitted nodes into counting buffers.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.sprite.AtlasManager;

public class FeatureRenderDispatcher {
    /** Glyph quads of submitted text go here (the stand-in draws no font atlas). */
    private static final RenderType TEKST = RenderType.create("text",
            RenderSetup.builder(RenderPipelines.TEXT).useLightmap().createRenderSetup());
    private static final RenderType TLO = RenderType.create("text_background",
            RenderSetup.builder(RenderPipelines.TEXT_BACKGROUND).useLightmap().createRenderSetup());

    private final RenderBuffers buffers;

    public FeatureRenderDispatcher(RenderBuffers buffers, ModelManager models, AtlasManager atlases, Font font,
                                   GameRenderState state) {
        this.buffers = buffers;
    }

    /**
     * Draws every node of the storage in order, then empties it: custom geometry and model parts
     * write their vertices into the buffers' consumers; text writes one quad per visible
     * character (6 units wide, 8 high) and one background quad when its colour is not clear.
     */
    public void renderAllFeatures(SubmitNodeStorage storage) {
        for (SubmitNodeStorage.Node n : storage.nodes()) {
            if (n instanceof SubmitNodeStorage.CustomGeometry g) {
                g.renderer().render(g.pose(), buffers.getBuffer(g.type()));
            } else if (n instanceof SubmitNodeStorage.ModelPartNode m) {
                PoseStack ps = new PoseStack();
                ps.last().pose().set(m.pose().pose());
                ps.last().normal().set(m.pose().normal());
                m.part().render(ps, buffers.getBuffer(m.type()), m.light(), m.overlay(), m.tintColor());
            } else if (n instanceof SubmitNodeStorage.Text t) {
                tekst(t);
            }
        }
        storage.clear();
    }

    private void tekst(SubmitNodeStorage.Text t) {
        VertexConsumer vc = buffers.getBuffer(TEKST);
        float[] x = {t.x()};
        t.text().accept((indeks, styl, znak) -> {
            if (!Character.isWhitespace(znak)) czworokat(vc, t, x[0], t.y(), x[0] + 6f, t.y() + 8f, t.color());
            x[0] += 6f;
            return true;
        });
        if ((t.backgroundColor() >>> 24) != 0)
            czworokat(buffers.getBuffer(TLO), t, t.x() - 1f, t.y() - 1f, x[0], t.y() + 9f, t.backgroundColor());
    }

    private static void czworokat(VertexConsumer vc, SubmitNodeStorage.Text t, float x0, float y0, float x1, float y1, int kolor) {
        vc.addVertex(t.pose(), x0, y0, 0f).setColor(kolor).setLight(t.light());
        vc.addVertex(t.pose(), x0, y1, 0f).setColor(kolor).setLight(t.light());
        vc.addVertex(t.pose(), x1, y1, 0f).setColor(kolor).setLight(t.light());
        vc.addVertex(t.pose(), x1, y0, 0f).setColor(kolor).setLight(t.light());
    }
}
