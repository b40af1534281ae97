// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.VertexFormat: a named vertex layout.
package com.mojang.blaze3d.vertex;

public record VertexFormat(String name) {
    @Override
    public String toString() {
        return name;
    }
}
