// Stand-in for net.minecraft.client.renderer.entity.EntityRenderer (the mod's build host): base renderer with its shadow radius; draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    // read and written by the mod through its EntityRendererAccessor mixin (name must stay "shadowRadius")
    protected float shadowRadius;

    /**
     * The context is ignored; the game keeps its dispatcher and font from it.
     */
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    // render(entity, yaw, partialTick, poseStack, buffer, packedLight)
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
    }

    // getTextureLocation
    public abstract ResourceLocation m_5478_(T entity);
}
