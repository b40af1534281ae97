// Stand-in for Minecraft's net.minecraft.client.renderer.feature.ModelFeatureRenderer: only its crumbling-overlay type.
package net.minecraft.client.renderer.feature;

public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {
    }

    /** Block-breaking overlay of a model (progress 0..9). */
    public record CrumblingOverlay(int progress) {
    }
}
