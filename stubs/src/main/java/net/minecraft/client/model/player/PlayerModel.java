// Stand-in for Minecraft's net.minecraft.client.model.player.PlayerModel: the humanoid player model with sleeves, pants and jacket.
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    /**
     * The slim flag and the sleeve, pants and jacket parts are ignored here, unlike Minecraft's
     * model, which keeps the flag and looks those parts up from the root.
     */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
    }

    /** The player mesh on a 64×64 skin: slim arms are 3 pixels wide; each limb has its outer layer as a child. */
    public static MeshDefinition createMesh(CubeDeformation grow, boolean slim) {
        MeshDefinition mesh = HumanoidModel.createMesh(grow, 0f);
        PartDefinition r = mesh.getRoot();
        CubeDeformation zew = grow.extend(0.25f);
        float reka = slim ? 3f : 4f;
        float rekaY = slim ? 2.5f : 2f;
        PartDefinition lewa = r.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(32, 48).addBox(-1f, -2f, -2f, reka, 12f, 4f, grow),
                PartPose.offset(5f, rekaY, 0f));
        lewa.addOrReplaceChild("left_sleeve",
                CubeListBuilder.create().texOffs(48, 48).addBox(-1f, -2f, -2f, reka, 12f, 4f, zew), PartPose.ZERO);
        PartDefinition prawa = r.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(40, 16).addBox(1f - reka, -2f, -2f, reka, 12f, 4f, grow),
                PartPose.offset(-5f, rekaY, 0f));
        prawa.addOrReplaceChild("right_sleeve",
                CubeListBuilder.create().texOffs(40, 32).addBox(1f - reka, -2f, -2f, reka, 12f, 4f, zew), PartPose.ZERO);
        PartDefinition lewaNoga = r.addOrReplaceChild("left_leg",
                CubeListBuilder.create().texOffs(16, 48).addBox(-2f, 0f, -2f, 4f, 12f, 4f, grow),
                PartPose.offset(1.9f, 12f, 0f));
        lewaNoga.addOrReplaceChild("left_pants",
                CubeListBuilder.create().texOffs(0, 48).addBox(-2f, 0f, -2f, 4f, 12f, 4f, zew), PartPose.ZERO);
        r.getChild("right_leg").addOrReplaceChild("right_pants",
                CubeListBuilder.create().texOffs(0, 32).addBox(-2f, 0f, -2f, 4f, 12f, 4f, zew), PartPose.ZERO);
        r.getChild("body").addOrReplaceChild("jacket",
                CubeListBuilder.create().texOffs(16, 32).addBox(-4f, 0f, -2f, 8f, 12f, 4f, zew), PartPose.ZERO);
        return mesh;
    }
}
