// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer: a model with layers for living entities.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(M model) {
        this.model = model;
    }

    @Override
    public M getModel() {
        return model;
    }

    /** Public here so the Fabric layer-registration stand-in can add layers. */
    public final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    /** Hook: the layers in drawing order. */
    public List<RenderLayer<S, M>> layers() {
        return Collections.unmodifiableList(layers);
    }

    /** u from the white flash (0..1 → 0..15), v 3 when hurt and 10 otherwise. */
    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlayProgress) {
        return OverlayTexture.pack((int) (whiteOverlayProgress * 15f), state.hasRedOverlay ? 3 : 10);
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.isInvisible = entity.isInvisible();
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTick : 0f;
        state.hasRedOverlay = entity.hurtTime > 0 || entity.deathTime > 0;
    }

    /** Submits the model (through {@link #submitModel}) and then every layer, in the entity's space. */
    @Override
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        pose.scale(state.scale, state.scale, state.scale);
        pose.mulPose(Axis.YP.rotationDegrees(180f - state.bodyRot));
        pose.scale(-1f, -1f, 1f);
        pose.translate(0f, -1.501f, 0f);
        if (!state.isInvisible) submitModel(state, pose, collector);
        for (RenderLayer<S, M> l : layers)
            l.submit(pose, collector, state.lightCoords, state, state.yRot, state.xRot);
        pose.popPose();
    }

    /** The model itself; nothing by default. */
    protected void submitModel(S state, PoseStack pose, SubmitNodeCollector collector) {
    }
}
