// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemStackRenderState: the layers an item is drawn from.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.cuboid.ItemTransform;

public class ItemStackRenderState {
    private final List<LayerRenderState> layers = new ArrayList<>();

    public LayerRenderState newLayer() {
        LayerRenderState l = new LayerRenderState();
        layers.add(l);
        return l;
    }

    public void clear() {
        layers.clear();
    }

    public boolean isEmpty() {
        return layers.isEmpty();
    }

    /**
     * Ignored here; Minecraft records the element to tell item states apart.
     */
    public void appendModelIdentityElement(Object element) {
    }

    public void setAnimated() {
    }

    /** Hook: the layers in order. */
    public List<LayerRenderState> layers() {
        return Collections.unmodifiableList(layers);
    }

    /** Submits every layer: its transform is applied, then its special renderer draws. */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        for (LayerRenderState l : layers) l.submit(pose, collector, light, overlay, outlineColor);
    }

    public static class LayerRenderState {
        private ItemTransform transform;
        private SpecialModelRenderer<Object> renderer;
        private Object argument;

        public void setItemTransform(ItemTransform transform) {
            this.transform = transform;
        }

        @SuppressWarnings("unchecked")
        public <T> void setupSpecialModel(SpecialModelRenderer<T> renderer, T argument) {
            this.renderer = (SpecialModelRenderer<Object>) renderer;
            this.argument = argument;
        }

        void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
            // A layer without a special renderer draws nothing here; Minecraft draws its baked
            // quads.
            if (renderer == null) return;
            pose.pushPose();
            // The left-hand flag and the foil flag below are always false here.
            if (transform != null) transform.apply(false, pose);
            pose.translate(-0.5f, -0.5f, -0.5f);
            renderer.submit(argument, pose, collector, light, overlay, false, outlineColor);
            pose.popPose();
        }
    }
}
