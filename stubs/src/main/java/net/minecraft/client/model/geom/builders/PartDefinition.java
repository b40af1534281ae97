// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.PartDefinition: a part's boxes, pose and named children.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final CubeListBuilder cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(CubeListBuilder cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition d = new PartDefinition(cubes, pose);
        PartDefinition stara = children.put(name, d);
        if (stara != null) d.children.putAll(stara.children);
        return d;
    }

    public PartDefinition getChild(String name) {
        PartDefinition d = children.get(name);
        if (d == null) throw new IllegalArgumentException("No child with name: " + name);
        return d;
    }

    public ModelPart bake(int texWidth, int texHeight) {
        List<ModelPart.Cube> kostki = new ArrayList<>();
        for (CubeListBuilder.Box b : cubes.boxes()) kostki.add(b.bake(texWidth, texHeight));
        Map<String, ModelPart> dzieci = new LinkedHashMap<>();
        children.forEach((n, d) -> dzieci.put(n, d.bake(texWidth, texHeight)));
        ModelPart p = new ModelPart(kostki, dzieci);
        p.setInitialPose(pose);
        p.loadPose(pose);
        return p;
    }
}
