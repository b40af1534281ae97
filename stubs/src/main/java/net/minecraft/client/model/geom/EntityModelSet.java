// Stand-in for Minecraft's net.minecraft.client.model.geom.EntityModelSet: bakes the known model layers into fresh ModelPart trees.
package net.minecraft.client.model.geom;

import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;

public class EntityModelSet {

    /** A new part tree for the layer; only the player layers are known here. */
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        if (ModelLayers.PLAYER.equals(layer) || ModelLayers.PLAYER_SLIM.equals(layer)) {
            boolean slim = ModelLayers.PLAYER_SLIM.equals(layer);
            return LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, slim), 64, 64).bakeRoot();
        }
        throw new IllegalArgumentException("No model for layer " + layer);
    }
}
