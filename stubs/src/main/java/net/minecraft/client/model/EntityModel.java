// Stand-in for net.minecraft.client.model.EntityModel (the mod's build host): an entity model's shared pose state; draws nothing.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
    public float f_102608_; // attackTime (0..1 through a swing, 0 when not swinging)
    public boolean f_102609_; // riding
    public boolean f_102610_; // young

    // setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch)
    public abstract void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch);

    // Pose state taken from the entity before setupAnim; nothing for a plain model.
    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {
    }

    // renderToBuffer: draws nothing
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay, float red, float green,
            float blue, float alpha) {
    }
}
