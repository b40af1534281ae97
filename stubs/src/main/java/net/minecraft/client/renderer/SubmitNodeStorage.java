// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeStorage: keeps submitted nodes until a FeatureRenderDispatcher draws them.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.FormattedCharSequence;

/**
 * Records each submission as a node holding a pose copy and the last set order number, and returns
 * the nodes sorted by that number until clear empties them.
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
    private final List<Node> nodes = new ArrayList<>();
    private int order;

    /** One submitted piece of drawing; the pose is a copy taken when it was submitted. */
    public sealed interface Node permits CustomGeometry, ModelPartNode, Text {
        int order();
    }

    public record CustomGeometry(int order, PoseStack.Pose pose, RenderType type,
                                 SubmitNodeCollector.CustomGeometryRenderer renderer) implements Node {
    }

    public record ModelPartNode(int order, ModelPart part, PoseStack.Pose pose, RenderType type, int light,
                                int overlay, int tintColor) implements Node {
    }

    public record Text(int order, PoseStack.Pose pose, float x, float y, FormattedCharSequence text,
                       int light, int color, int backgroundColor) implements Node {
    }

    @Override
    public SubmitNodeCollector order(int order) {
        this.order = order;
        return this;
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        nodes.add(new CustomGeometry(order, pose.last().copy(), type, renderer));
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay,
                                TextureAtlasSprite sprite, int tintColor,
                                ModelFeatureRenderer.CrumblingOverlay crumbling, int outlineColor) {
        nodes.add(new ModelPartNode(order, part, pose.last().copy(), type, light, overlay, tintColor));
    }

    @Override
    public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean shadow,
                           Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {
        nodes.add(new Text(order, pose.last().copy(), x, y, text, light, color, backgroundColor));
    }

    /** Submitted nodes, ordered by their order number (stable within one number). */
    public List<Node> nodes() {
        List<Node> l = new ArrayList<>(nodes);
        l.sort(Comparator.comparingInt(Node::order));
        return Collections.unmodifiableList(l);
    }

    public void clear() {
        nodes.clear();
        order = 0;
    }
}
