/*
 * Draws an extra player-shaped model over a PlayerCloneEntity, but only for the clones that
 * ModeledPuppetVisuals tags as modeled dummies. Each frame it picks one of two prebuilt player
 * models, slim or default, from the owner UUID. It copies the parent model's pose and part
 * settings into that model, turns on its five extra parts, and renders it with the entity's
 * texture at full colour.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.mojang.blaze3d.vertex.PoseStack;

import cursedfate.entity.PlayerCloneEntity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class ModeledPuppetSkinOverlayLayer extends RenderLayer<PlayerCloneEntity, HumanoidModel<PlayerCloneEntity>> {

    /**
     * Both models are built once in the constructor and reused every frame, so render passes share
     * their pose fields.
     */
    private final PlayerModel<PlayerCloneEntity> defaultModel;
    private final PlayerModel<PlayerCloneEntity> slimModel;

    public ModeledPuppetSkinOverlayLayer(
            RenderLayerParent<PlayerCloneEntity, HumanoidModel<PlayerCloneEntity>> parent,
            EntityRendererProvider.Context context
    ) {
        super(parent);
        this.defaultModel = new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false);
        this.slimModel = new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);
    }

    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            PlayerCloneEntity entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        // Every other clone returns here untouched, so this layer only affects dummies carrying
        // the tag.
        if (!ModeledPuppetVisuals.isModeledDummy(entity)) {
            return;
        }

        PlayerModel<PlayerCloneEntity> model = isSlim(entity.m_21805_()) ? slimModel : defaultModel;
        // The pose must be copied before rendering, because the cached model still holds whatever
        // pose the last dummy drawn left in it.
        copyParentPose(m_117386_(), model);

        // After m_8009_(false), the five parts below are switched back on individually.
        model.m_8009_(false);
        model.f_103378_.f_104207_ = true;
        model.f_103374_.f_104207_ = true;
        model.f_103375_.f_104207_ = true;
        model.f_103376_.f_104207_ = true;
        model.f_103377_.f_104207_ = true;

        ResourceLocation texture = m_117347_(entity);
        model.m_7695_(
                poseStack,
                buffer.m_6299_(RenderType.m_110473_(texture)),
                packedLight,
                OverlayTexture.f_118083_,
                1.0F,
                1.0F,
                1.0F,
                1.0F
        );
    }

    /**
     * Copies the seven pose fields and seven parts from the parent model. The five extra player
     * parts then copy the same source parts: body, both arms and both legs, so each extra part
     * follows its base part.
     */
    private static void copyParentPose(
            HumanoidModel<PlayerCloneEntity> source,
            PlayerModel<PlayerCloneEntity> target
    ) {
        target.f_102610_ = source.f_102610_;
        target.f_102609_ = source.f_102609_;
        target.f_102608_ = source.f_102608_;
        target.f_102817_ = source.f_102817_;
        target.f_102818_ = source.f_102818_;
        target.f_102815_ = source.f_102815_;
        target.f_102816_ = source.f_102816_;

        target.f_102808_.m_104315_(source.f_102808_);
        target.f_102809_.m_104315_(source.f_102809_);
        target.f_102810_.m_104315_(source.f_102810_);
        target.f_102812_.m_104315_(source.f_102812_);
        target.f_102811_.m_104315_(source.f_102811_);
        target.f_102814_.m_104315_(source.f_102814_);
        target.f_102813_.m_104315_(source.f_102813_);

        target.f_103378_.m_104315_(source.f_102810_);
        target.f_103374_.m_104315_(source.f_102812_);
        target.f_103375_.m_104315_(source.f_102811_);
        target.f_103376_.m_104315_(source.f_102814_);
        target.f_103377_.m_104315_(source.f_102813_);
    }

    /**
     * A null owner UUID selects the default model. Otherwise the connection's player entry for
     * that UUID decides. When there is no connection or no entry, the UUID-derived default from
     * DefaultPlayerSkin decides instead, so an absent owner still gets a consistent model.
     */
    private static boolean isSlim(UUID ownerUuid) {
        if (ownerUuid == null) {
            return false;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientPacketListener connection = minecraft.m_91403_();
        PlayerInfo playerInfo = connection == null ? null : connection.m_104949_(ownerUuid);
        if (playerInfo != null) {
            // The model is slim only when the returned value equals "slim" exactly. Any other
            // value, including null, gives false.
            return "slim".equals(playerInfo.m_105336_());
        }

        return "slim".equals(DefaultPlayerSkin.m_118629_(ownerUuid));
    }
}
