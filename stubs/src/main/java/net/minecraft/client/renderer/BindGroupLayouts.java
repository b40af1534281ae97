// Stand-in for Minecraft's net.minecraft.client.renderer.BindGroupLayouts: the named bind-group layouts pipelines use.
package net.minecraft.client.renderer;

public final class BindGroupLayouts {
    public static final Layout MATRICES_PROJECTION = new Layout("matrices_projection");
    public static final Layout SAMPLER0 = new Layout("sampler0");
    public static final Layout SAMPLER0_SAMPLER2 = new Layout("sampler0_sampler2");

    private BindGroupLayouts() {
    }

    /** One layout, known by its name. */
    public record Layout(String name) {
    }
}
