/*
 * Render layer for clone entities drawn with a humanoid model that adds a drill and a shield
 * overlay. Each overlay is gated by a boolean in the entity's persistent data. Both overlay models
 * are baked once in the constructor. Each frame they copy the main-hand arm, and for the shield
 * also the body, from the parent humanoid model before drawing.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.mojang.blaze3d.vertex.PoseStack;

import cursedfate.client.model.ModelMechamarushield;
import cursedfate.client.model.Modeldrill;
import cursedfate.entity.PlayerCloneEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;

public class ModeledPuppetDrillLayer extends RenderLayer<PlayerCloneEntity, HumanoidModel<PlayerCloneEntity>> {
	private static final ResourceLocation DRILL_TEXTURE = new ResourceLocation("craftkaisen", "textures/entities/drill.png");
	private static final ResourceLocation SHIELD_TEXTURE = new ResourceLocation("craftkaisen", "textures/entities/ultimateshield.png");

	private final Modeldrill<PlayerCloneEntity> drillModel;
	private final ModelMechamarushield<PlayerCloneEntity> shieldModel;

	public ModeledPuppetDrillLayer(RenderLayerParent<PlayerCloneEntity, HumanoidModel<PlayerCloneEntity>> parent, EntityRendererProvider.Context context) {
		super(parent);
		this.drillModel = new Modeldrill<>(context.m_174023_(Modeldrill.LAYER_LOCATION));
		this.shieldModel = new ModelMechamarushield<>(context.m_174023_(ModelMechamarushield.LAYER_LOCATION));
	}

	@Override
	public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, PlayerCloneEntity entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
		// Chooses the humanoid model's left or right arm from the entity's main arm. The drill's
		// RightArm is then posed onto it, whichever side that is.
		ModelPart sourceArm = entity.m_5737_() == HumanoidArm.LEFT
				? this.m_117386_().f_102812_
				: this.m_117386_().f_102811_;

		// Without the drill tag nothing is drawn for the drill.
		if (entity.getPersistentData().m_128471_("MechamaruAdditionsDrillVisual")) {
			this.drillModel.RightArm.m_104315_(sourceArm);
			this.drillModel.RightArm.m_104301_(
					poseStack,
					buffer.m_6299_(RenderType.m_110458_(DRILL_TEXTURE)),
					packedLight,
					OverlayTexture.f_118083_
			);
		}

		if (entity.getPersistentData().m_128471_("MechamaruAdditionsShieldVisual")) {
			// The shield body follows the humanoid body. Only Body is rendered directly, along
			// with its child parts.
			this.shieldModel.Body.m_104315_(this.m_117386_().f_102810_);
			this.shieldModel.RightArm.m_104315_(sourceArm);
			this.shieldModel.Body.m_104301_(
					poseStack,
					buffer.m_6299_(RenderType.m_110458_(SHIELD_TEXTURE)),
					packedLight,
					OverlayTexture.f_118083_
			);
		}
	}
}
