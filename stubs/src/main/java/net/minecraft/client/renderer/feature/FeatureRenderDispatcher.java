// Stand-in for Minecraft's net.minecraft.client.renderer.feature.FeatureRenderDispatcher: draws submitted nodes into counting buffers.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.sprite.AtlasManager;

public class FeatureRenderDispatcher {
    private final RenderBuffers buffers;

    public FeatureRenderDispatcher(RenderBuffers buffers, ModelManager models, AtlasManager atlases, Font font,
                                   GameRenderState state) {
        this.buffers = buffers;
    }

    /**
     * Draws every node of the storage in order, then empties it: custom geometry and model parts
     * write their vertices into the buffers' consumers. Text nodes carry no vertices here.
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
            }
        }
        storage.clear();
    }
}
