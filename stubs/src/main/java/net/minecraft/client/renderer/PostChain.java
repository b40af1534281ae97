// Stand-in for Minecraft's net.minecraft.client.renderer.PostChain: a list of passes; processing does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.CrossFrameResourcePool;

import java.util.List;

public class PostChain {
    private final List<PostPass> passes;

    public PostChain(List<PostPass> passes) {
        this.passes = passes;
    }

    public void process(RenderTarget target, CrossFrameResourcePool pool) {
    }
}
