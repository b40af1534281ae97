// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.DefaultVertexFormat: the vertex layouts the project names.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /**
     * These formats hold only a name, no vertex elements.
     */
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color");
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("position_color_tex_lightmap");
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");

    private DefaultVertexFormat() {
    }
}
