// Stand-in for Minecraft's net.minecraft.client.gui.font.TextRenderable: a drawable glyph
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

public interface TextRenderable {
    void render(Matrix4f pose, VertexConsumer bufor, int swiatlo, boolean plaski);

    interface Styled extends TextRenderable {
        GpuTextureView textureView();
    }
}
