// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture: packed overlay coordinates.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** u = 0, v = 10: no hurt tint, no white flash. */
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
