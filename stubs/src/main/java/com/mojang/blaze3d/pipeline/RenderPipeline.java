// Stand-in for Blaze3D's com.mojang.blaze3d.pipeline.RenderPipeline: the description of a draw pipeline, built by a real builder.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;
    private final String vertexShader;
    private final String fragmentShader;
    private final List<BindGroupLayouts.Layout> bindGroupLayouts;
    private final Map<Integer, VertexFormat> vertexBindings;
    private final PrimitiveTopology topology;
    private final ColorTargetState colorTargetState;
    private final DepthStencilState depthStencilState;
    private final boolean cull;
    private final List<String> shaderDefines;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.vertexShader = b.vertexShader;
        this.fragmentShader = b.fragmentShader;
        this.bindGroupLayouts = Collections.unmodifiableList(new ArrayList<>(b.bindGroupLayouts));
        this.vertexBindings = Collections.unmodifiableMap(new TreeMap<>(b.vertexBindings));
        this.topology = b.topology;
        this.colorTargetState = b.colorTargetState;
        this.depthStencilState = b.depthStencilState;
        this.cull = b.cull;
        this.shaderDefines = Collections.unmodifiableList(new ArrayList<>(b.shaderDefines));
    }

    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet s : snippets) s.applyTo(b);
        return b;
    }

    /** Location, shaders, defines, vertex bindings, topology, blend and depth, as built. */
    @Override
    public String toString() {
        return location + "[" + vertexShader + "/" + fragmentShader + " " + shaderDefines + " " + bindGroupLayouts + " "
                + vertexBindings + " " + topology + " " + colorTargetState + " " + depthStencilState + " cull=" + cull + "]";
    }

    /** Settings that several pipelines share; applied first by {@link #builder(Snippet...)}. */
    public static final class Snippet {
        private final Builder ustawienia;

        public Snippet(Builder ustawienia) {
            this.ustawienia = ustawienia;
        }

        void applyTo(Builder b) {
            Builder s = ustawienia;
            if (s.location != null) b.location = s.location;
            if (s.vertexShader != null) b.vertexShader = s.vertexShader;
            if (s.fragmentShader != null) b.fragmentShader = s.fragmentShader;
            b.bindGroupLayouts.addAll(s.bindGroupLayouts);
            b.vertexBindings.putAll(s.vertexBindings);
            if (s.topology != null) b.topology = s.topology;
            if (s.colorTargetState != null) b.colorTargetState = s.colorTargetState;
            if (s.depthStencilState != null) b.depthStencilState = s.depthStencilState;
            b.cull = s.cull;
            b.shaderDefines.addAll(s.shaderDefines);
        }
    }

    public static final class Builder {
        private Identifier location;
        private String vertexShader;
        private String fragmentShader;
        private final List<BindGroupLayouts.Layout> bindGroupLayouts = new ArrayList<>();
        private final Map<Integer, VertexFormat> vertexBindings = new TreeMap<>();
        private PrimitiveTopology topology;
        private ColorTargetState colorTargetState;
        private DepthStencilState depthStencilState;
        private boolean cull = true;
        private final List<String> shaderDefines = new ArrayList<>();

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(String shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = String.valueOf(shader);
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayouts.Layout layout) {
            this.bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            this.vertexBindings.put(slot, format);
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.topology = topology;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withShaderDefine(String name) {
            this.shaderDefines.add(name);
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(this);
        }

        public RenderPipeline build() {
            // Only a missing location fails here; the game's builder also refuses a pipeline
            // without a vertex or fragment shader, while this stub builds one with null shaders.
            if (location == null) throw new IllegalStateException("Pipeline bez położenia (withLocation)");
            if (colorTargetState == null) colorTargetState = ColorTargetState.DEFAULT;
            if (topology == null) topology = PrimitiveTopology.TRIANGLES;
            return new RenderPipeline(this);
        }
    }
}
