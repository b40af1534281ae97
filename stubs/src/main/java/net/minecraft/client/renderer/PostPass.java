// Stand-in for Minecraft's net.minecraft.client.renderer.PostPass: one pass of a post chain with its uniform buffers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.util.Map;

public class PostPass {
    private final Map<String, GpuBuffer> customUniforms;

    /** The map is kept as given (the mod swaps buffers in it). */
    public PostPass(String name, Map<String, GpuBuffer> customUniforms) {
        this.customUniforms = customUniforms;
    }
}
