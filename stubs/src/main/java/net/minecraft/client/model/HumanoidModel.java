// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel: head, hat, body, arms and legs of a baked humanoid.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class HumanoidModel<T extends LivingEntityRenderState> {
    protected final ModelPart root;
    public final ModelPart head;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        this.root = root;
        this.head = root.getChild("head");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /** Head 8×8×8 with a hat 0.5 larger, body 8×12×4, arms and legs 4×12×4 (64×64 skin layout). */
    public static MeshDefinition createMesh(CubeDeformation grow, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        PartDefinition glowa = r.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(0, 0).addBox(-4f, -8f, -4f, 8f, 8f, 8f, grow),
                PartPose.offset(0f, yOffset, 0f));
        glowa.addOrReplaceChild("hat",
                CubeListBuilder.create().texOffs(32, 0).addBox(-4f, -8f, -4f, 8f, 8f, 8f, grow.extend(0.5f)),
                PartPose.ZERO);
        r.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(16, 16).addBox(-4f, 0f, -2f, 8f, 12f, 4f, grow),
                PartPose.offset(0f, yOffset, 0f));
        r.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(40, 16).addBox(-3f, -2f, -2f, 4f, 12f, 4f, grow),
                PartPose.offset(-5f, 2f + yOffset, 0f));
        r.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(40, 16).addBox(-1f, -2f, -2f, 4f, 12f, 4f, grow),
                PartPose.offset(5f, 2f + yOffset, 0f));
        r.addOrReplaceChild("right_leg",
                CubeListBuilder.create().texOffs(0, 16).addBox(-2f, 0f, -2f, 4f, 12f, 4f, grow),
                PartPose.offset(-1.9f, 12f + yOffset, 0f));
        r.addOrReplaceChild("left_leg",
                CubeListBuilder.create().texOffs(0, 16).addBox(-2f, 0f, -2f, 4f, 12f, 4f, grow),
                PartPose.offset(1.9f, 12f + yOffset, 0f));
        return mesh;
    }

    public ModelPart root() {
        return root;
    }

    /** Every part of the model, root first. */
    public List<ModelPart> allParts() {
        return root.getAllParts();
    }

    /** Draws the whole model (24 vertices per box) into the consumer. */
    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        root.render(pose, consumer, light, overlay, color);
    }

    public enum ArmPose {
        EMPTY,
        ITEM
    }
}
