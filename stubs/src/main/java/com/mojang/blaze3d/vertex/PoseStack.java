// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.PoseStack: a real stack of JOML pose and normal matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;

public class PoseStack {
    private final Deque<Pose> stos = new ArrayDeque<>();

    public PoseStack() {
        stos.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public Pose last() {
        return stos.getLast();
    }

    public void pushPose() {
        stos.addLast(last().copy());
    }

    public void popPose() {
        if (stos.size() == 1) throw new IllegalStateException("PoseStack: popPose bez pushPose");
        stos.removeLast();
    }

    public void translate(float x, float y, float z) {
        last().pose.translate(x, y, z);
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void scale(float x, float y, float z) {
        Pose p = last();
        p.pose.scale(x, y, z);
        // Only exactly equal factors take this path; the game's PoseStack also treats factors of
        // equal size but mixed signs, such as (-2, 2, 2), as uniform and flips just the mirrored
        // axes of the normal matrix.
        if (x == y && y == z) {
            // A uniform scale keeps normals' directions; only a mirror flips them.
            if (x < 0) p.normal.scale(-1f);
            return;
        }
        p.normal.scale(1f / x, 1f / y, 1f / z);
    }

    public void mulPose(Quaternionfc q) {
        Pose p = last();
        p.pose.rotate(q);
        p.normal.rotate(q);
    }

    public void mulPose(Matrix4fc m) {
        Pose p = last();
        p.pose.mul(m);
        p.normal.set(new Matrix4f(p.pose).normal(new Matrix4f()));
    }

    /** One level of the stack: the position matrix and the matrix for normals. */
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }
    }
}
