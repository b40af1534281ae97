// Stand-in for Minecraft's net.minecraft.client.resources.model.cuboid.ItemTransform: rotation (degrees), translation and scale of an item.
package net.minecraft.client.resources.model.cuboid;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;
import org.joml.Vector3fc;

public record ItemTransform(Vector3fc rotation, Vector3fc translation, Vector3fc scale) {

    /** Applies the transform to the pose; a left hand mirrors it across X. */
    public void apply(boolean leftHand, PoseStack pose) {
        float m = leftHand ? -1f : 1f;
        pose.translate(m * translation.x(), translation.y(), translation.z());
        pose.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x()),
                (float) Math.toRadians(m * rotation.y()), (float) Math.toRadians(m * rotation.z())));
        pose.scale(scale.x(), scale.y(), scale.z());
    }
}
