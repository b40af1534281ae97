// Stand-in for Minecraft's net.minecraft.client.renderer.RenderBuffers: one counting BufferBuilder per render type and frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public class RenderBuffers {
    private final Map<RenderType, BufferBuilder> bufory = new IdentityHashMap<>();

    public RenderBuffers(int sectionBufferCount) {
    }

    /**
     * The consumer for a render type in this frame; vertices written to it are counted under the
     * type's name (see {@link BufferBuilder#counts()}). The first use in a frame also looks up the
     * type's textures, so a missing texture file is reported.
     */
    public VertexConsumer getBuffer(RenderType type) {
        BufferBuilder b = bufory.get(type);
        if (b == null) {
            b = new BufferBuilder(type.name());
            bufory.put(type, b);
            for (Identifier t : type.setup().textures().values())
                Minecraft.getInstance().getTextureManager().getTexture(t);
        }
        return b;
    }

    public void endFrame() {
        bufory.clear();
    }
}
