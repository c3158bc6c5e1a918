// Stand-in for net.minecraft.client.model.geom.ModelPart (the mod's build host): a model part with its real pose numbers and named children; draws nothing.
package net.minecraft.client.model.geom;

import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Quaternionf;

public final class ModelPart {
    // pivot x, y, z (model pixels, 1/16 block)
    public float f_104200_, f_104201_, f_104202_;
    // xRot, yRot, zRot (radians)
    public float f_104203_, f_104204_, f_104205_;
    // visible
    public boolean f_104207_ = true;

    private final Map<String, ModelPart> children;
    private float initialX, initialY, initialZ, initialXRot, initialYRot, initialZRot;

    public ModelPart(Map<String, ModelPart> children) {
        // No cube list is taken, unlike Minecraft's ModelPart, so a part has nothing to draw.
        this.children = Map.copyOf(children);
    }

    // Stand-in only (layer baking): places the part and makes that its initial pose.
    public ModelPart standinInitialPose(float x, float y, float z) {
        f_104200_ = initialX = x;
        f_104201_ = initialY = y;
        f_104202_ = initialZ = z;
        f_104203_ = f_104204_ = f_104205_ = 0.0F;
        initialXRot = initialYRot = initialZRot = 0.0F;
        return this;
    }

    // getChild
    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    // copyFrom: position and rotation
    public void m_104315_(ModelPart other) {
        f_104200_ = other.f_104200_;
        f_104201_ = other.f_104201_;
        f_104202_ = other.f_104202_;
        f_104203_ = other.f_104203_;
        f_104204_ = other.f_104204_;
        f_104205_ = other.f_104205_;
    }

    // resetPose: back to the initial pose
    public void m_233569_() {
        f_104200_ = initialX;
        f_104201_ = initialY;
        f_104202_ = initialZ;
        f_104203_ = initialXRot;
        f_104204_ = initialYRot;
        f_104205_ = initialZRot;
    }

    // translateAndRotate: moves to the pivot (pixels to blocks) and turns by z, y, x rotation
    public void m_104299_(PoseStack poseStack) {
        poseStack.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
    }

    // render(poseStack, consumer, light, overlay): draws nothing
    public void m_104301_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay) {
    }
}
