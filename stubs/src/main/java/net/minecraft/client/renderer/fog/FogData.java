// Stand-in for Minecraft's net.minecraft.client.renderer.fog.FogData: one frame's fog colour and distances
package net.minecraft.client.renderer.fog;

import org.joml.Vector4f;

public class FogData {
    public float environmentalStart;
    public float environmentalEnd;
    public Vector4f color = new Vector4f();
}
