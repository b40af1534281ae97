// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeListBuilder: collects box definitions for a part.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

public class CubeListBuilder {
    private final List<Box> boxes = new ArrayList<>();
    private int texU, texV;

    /** One box: texture offset, corner, size and growth. */
    record Box(int texU, int texV, float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        ModelPart.Cube bake(int texWidth, int texHeight) {
            // Always baked unmirrored, since this stub has no mirror flag, unlike Minecraft's
            // builder, whose mirror() makes the boxes added after it mirrored.
            return new ModelPart.Cube(texU, texV, x, y, z, w, h, d, grow.growX(), grow.growY(), grow.growZ(),
                    false, texWidth, texHeight);
        }
    }

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.texU = u;
        this.texV = v;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) {
        return addBox(x, y, z, w, h, d, CubeDeformation.NONE);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        boxes.add(new Box(texU, texV, x, y, z, w, h, d, grow));
        return this;
    }

    List<Box> boxes() {
        return Collections.unmodifiableList(boxes);
    }
}
