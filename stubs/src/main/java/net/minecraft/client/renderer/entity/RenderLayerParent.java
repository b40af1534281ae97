// Stand-in for Minecraft's net.minecraft.client.renderer.entity.RenderLayerParent: gives layers their parent model.
package net.minecraft.client.renderer.entity;

public interface RenderLayerParent<S, M> {
    M getModel();
}
