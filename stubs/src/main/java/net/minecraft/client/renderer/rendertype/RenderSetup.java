// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderSetup: pipeline, textures and lightmap of a render type.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

public final class RenderSetup {
    private final RenderPipeline pipeline;
    private final Map<String, Identifier> textures;
    private final boolean useLightmap;
    private final boolean useOverlay;

    private RenderSetup(RenderSetupBuilder b) {
        this.pipeline = b.pipeline;
        this.textures = Collections.unmodifiableMap(new LinkedHashMap<>(b.textures));
        this.useLightmap = b.useLightmap;
        this.useOverlay = b.useOverlay;
    }

    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder(pipeline);
    }

    /** Sampler name to texture id. */
    public Map<String, Identifier> textures() { return textures; }

    @Override
    public String toString() {
        return pipeline + " " + textures + (useLightmap ? " lightmap" : "") + (useOverlay ? " overlay" : "");
    }

    public static final class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private boolean useLightmap;
        private boolean useOverlay;

        RenderSetupBuilder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public RenderSetupBuilder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, texture);
            return this;
        }

        /**
         * The sampler factory is ignored here, unlike Minecraft, which keeps it for the texture.
         */
        public RenderSetupBuilder withTexture(String sampler, Identifier texture, Supplier<GpuSampler> samplerFactory) {
            textures.put(sampler, texture);
            return this;
        }

        public RenderSetupBuilder useLightmap() {
            this.useLightmap = true;
            return this;
        }

        public RenderSetupBuilder useOverlay() {
            this.useOverlay = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(this);
        }
    }
}
