// Stand-in for com.mojang.blaze3d.vertex.PoseStack (the mod's build host): a real stack of pose (Matrix4f) and normal (Matrix3f) matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    // translate (double)
    public void m_85837_(double x, double y, double z) {
        m_252880_((float) x, (float) y, (float) z);
    }

    // translate (float)
    public void m_252880_(float x, float y, float z) {
        poses.getLast().pose.translate(x, y, z);
    }

    // scale; the normal matrix takes the inverse scale, brought back to unit size, so normals keep their direction
    public void m_85841_(float x, float y, float z) {
        Pose last = poses.getLast();
        last.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) {
                last.normal.scale(-1.0F);
            }
            return;
        }
        // A zero factor leaves the normal matrix unchanged here. The game's scale has no such
        // check and divides by it.
        if (x == 0.0F || y == 0.0F || z == 0.0F) {
            return;
        }
        float ix = 1.0F / x, iy = 1.0F / y, iz = 1.0F / z;
        // Uses an exact cube root where the game uses a fast approximation, so normals can differ
        // slightly in the last bits.
        float norm = (float) (1.0D / Math.cbrt(Math.abs(ix * iy * iz)));
        last.normal.scale(ix * norm, iy * norm, iz * norm);
    }

    // mulPose
    public void m_252781_(Quaternionf rotation) {
        Pose last = poses.getLast();
        last.pose.rotate(rotation);
        last.normal.rotate(rotation);
    }

    // pushPose
    public void m_85836_() {
        Pose last = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    // popPose; popping the base pose is an unbalanced stack, an error
    public void m_85849_() {
        // Throws once only the base pose is left. The game's popPose removes it without a check,
        // and the next m_85850_ then fails instead.
        if (poses.size() <= 1) {
            throw new IllegalStateException("popPose without a matching pushPose");
        }
        poses.removeLast();
    }

    // last
    public Pose m_85850_() {
        return poses.getLast();
    }

    // Stand-in only: how many poses are pushed above the base one (0 when balanced), for tests.
    public int standinDepth() {
        return poses.size() - 1;
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        // pose
        public Matrix4f m_252922_() {
            return pose;
        }

        // normal
        public Matrix3f m_252943_() {
            return normal;
        }
    }
}
