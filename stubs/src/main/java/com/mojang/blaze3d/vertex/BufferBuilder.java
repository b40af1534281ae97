// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.BufferBuilder: takes vertices for one render type and counts them.
package com.mojang.blaze3d.vertex;

import java.util.Map;
import java.util.TreeMap;

public class BufferBuilder implements VertexConsumer {
    /** Vertices written per render-type name since the last {@link #resetCounts()}. */
    private static final Map<String, Integer> LICZNIKI = new TreeMap<>();

    private final String nazwa;

    public BufferBuilder(String renderTypeName) {
        this.nazwa = renderTypeName;
    }

    /** Hook for the start: vertices per render-type name (a copy, sorted by name). */
    public static synchronized Map<String, Integer> counts() {
        return new TreeMap<>(LICZNIKI);
    }

    /** Hook for the start: forget all counts. */
    public static synchronized void resetCounts() {
        LICZNIKI.clear();
    }

    private static synchronized void dolicz(String nazwa) {
        LICZNIKI.merge(nazwa, 1, Integer::sum);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        dolicz(nazwa);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) { return this; }

    @Override
    public VertexConsumer setColor(int argb) { return this; }

    @Override
    public VertexConsumer setUv(float u, float v) { return this; }

    @Override
    public VertexConsumer setUv1(int u, int v) { return this; }

    @Override
    public VertexConsumer setUv2(int u, int v) { return this; }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) { return this; }

    @Override
    public VertexConsumer setLineWidth(float width) { return this; }
}
