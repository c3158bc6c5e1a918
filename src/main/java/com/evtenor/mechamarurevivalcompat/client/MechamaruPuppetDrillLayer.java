/*
 * Render layer for the puppet entity that overlays a drill, a shield or both, each gated by its
 * own boolean in the entity's persistent data. Both overlay models are baked once in the
 * constructor and reused every frame. Before drawing, each overlay copies the current pose of the
 * parent model's main-hand arm, and for the shield also its body, so it follows that frame's
 * animation.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.mojang.blaze3d.vertex.PoseStack;

import cursedfate.client.model.ModelMechamarushield;
import cursedfate.client.model.Modeldrill;
import cursedfate.client.model.Modelmechamaru;
import cursedfate.entity.UltimateMechamaruEntity;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;

public class MechamaruPuppetDrillLayer extends RenderLayer<UltimateMechamaruEntity, Modelmechamaru<UltimateMechamaruEntity>> {
	private static final ResourceLocation DRILL_TEXTURE = new ResourceLocation("craftkaisen", "textures/entities/drill.png");
	private static final ResourceLocation SHIELD_TEXTURE = new ResourceLocation("craftkaisen", "textures/entities/ultimateshield.png");

	private final Modeldrill<UltimateMechamaruEntity> drillModel;
	private final ModelMechamarushield<UltimateMechamaruEntity> shieldModel;

	public MechamaruPuppetDrillLayer(RenderLayerParent<UltimateMechamaruEntity, Modelmechamaru<UltimateMechamaruEntity>> parent, EntityRendererProvider.Context context) {
		super(parent);
		this.drillModel = new Modeldrill<>(context.m_174023_(Modeldrill.LAYER_LOCATION));
		this.shieldModel = new ModelMechamarushield<>(context.m_174023_(ModelMechamarushield.LAYER_LOCATION));
	}

	@Override
	public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, UltimateMechamaruEntity entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
		// The main-hand arm is chosen by handedness. A left-handed entity therefore gets the drill
		// model's RightArm posed onto its left arm.
		ModelPart sourceArm = entity.m_5737_() == HumanoidArm.LEFT
				? this.m_117386_().LeftArm
				: this.m_117386_().RightArm;

		// A missing flag reads as false, so entities without the tag draw no drill.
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
			// Only Body is rendered directly. Rendering a part also draws its child parts, so the
			// RightArm copy matters only where it sits under Body.
			this.shieldModel.Body.m_104315_(this.m_117386_().Body);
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
