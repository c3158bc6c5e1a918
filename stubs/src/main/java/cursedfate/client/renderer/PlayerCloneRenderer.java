// Stand-in for cursedfate.client.renderer.PlayerCloneRenderer (the mod's build host): the player clone's renderer, a humanoid player model with the owner's default skin; draws nothing.
package cursedfate.client.renderer;

import java.util.UUID;

import com.mojang.blaze3d.vertex.PoseStack;

import cursedfate.entity.PlayerCloneEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerCloneRenderer extends LivingEntityRenderer<PlayerCloneEntity, HumanoidModel<PlayerCloneEntity>> {
    public PlayerCloneRenderer(EntityRendererProvider.Context context) {
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171162_)), 0.5F);
    }

    // The clone's render, declared here because the mod's PlayerCloneRendererMixin hooks it (by this name and entity type).
    @Override
    public void render(PlayerCloneEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(PlayerCloneEntity entity) {
        return getTextureLocation(entity);
    }

    // The owner's default skin (the clone's own UUID when it has no owner); the mod's mixin hooks this by name.
    public ResourceLocation getTextureLocation(PlayerCloneEntity entity) {
        UUID owner = entity.m_21805_();
        return DefaultPlayerSkin.m_118627_(owner != null ? owner : entity.m_20148_());
    }
}
