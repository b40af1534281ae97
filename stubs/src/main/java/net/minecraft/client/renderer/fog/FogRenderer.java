// Stand-in for Minecraft's net.minecraft.client.renderer.fog.FogRenderer: one frame's fog set-up (draws no fog here)
package net.minecraft.client.renderer.fog;

public class FogRenderer {
    /** Daylight fog: sky blue, over the last tenth (4 to 64 blocks) of the render distance. */
    public FogData setupFog(int renderDistance) {
        FogData mgla = new FogData();
        mgla.environmentalEnd = renderDistance * 16f;
        mgla.environmentalStart = mgla.environmentalEnd - Math.max(4f, Math.min(64f, mgla.environmentalEnd / 10f));
        mgla.color.set(0.62f, 0.75f, 1f, 1f);
        return mgla;
    }
}
