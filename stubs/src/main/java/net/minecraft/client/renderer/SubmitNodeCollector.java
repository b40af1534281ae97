// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollector: where drawing is submitted for later.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.FormattedCharSequence;

/**
 * Lets callers submit custom geometry, model parts and text for later drawing, grouped by an order
 * number; the short submitModelPart passes white tint, no crumbling and no outline.
 */
public interface SubmitNodeCollector {

    /** The collector for submissions with this order number. */
    SubmitNodeCollector order(int order);

    void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer);

    void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay,
                         TextureAtlasSprite sprite, int tintColor, ModelFeatureRenderer.CrumblingOverlay crumbling,
                         int outlineColor);

    default void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay,
                                 TextureAtlasSprite sprite) {
        submitModelPart(part, pose, type, light, overlay, sprite, -1, null, 0);
    }

    void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean shadow,
                    Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor);

    /** Writes vertices when the submitted node is drawn. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
