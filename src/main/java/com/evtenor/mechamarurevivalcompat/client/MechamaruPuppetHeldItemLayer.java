/*
 * Renders the puppet entity's main-hand and off-hand items at the arms of the parent model. For
 * each non-empty stack it moves the pose stack onto the matching arm, applies a fixed rotation and
 * offset, and draws the stack in the third-person hand context for that side.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import cursedfate.client.model.Modelmechamaru;
import cursedfate.entity.UltimateMechamaruEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class MechamaruPuppetHeldItemLayer extends RenderLayer<UltimateMechamaruEntity, Modelmechamaru<UltimateMechamaruEntity>> {
	public MechamaruPuppetHeldItemLayer(RenderLayerParent<UltimateMechamaruEntity, Modelmechamaru<UltimateMechamaruEntity>> parent) {
		super(parent);
	}

	@Override
	public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, UltimateMechamaruEntity entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
		HumanoidArm mainArm = entity.m_5737_();
		renderArmItem(entity, poseStack, buffer, packedLight, mainArm, entity.m_21205_());

		// The off arm is always the opposite side, so a left-handed entity holds its main-hand
		// item on the left arm.
		HumanoidArm offArm = mainArm == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
		renderArmItem(entity, poseStack, buffer, packedLight, offArm, entity.m_21206_());
	}

	private void renderArmItem(UltimateMechamaruEntity entity, PoseStack poseStack, MultiBufferSource buffer, int packedLight, HumanoidArm arm, ItemStack stack) {
		// Returning before the push keeps push and pop paired.
		if (stack.m_41619_()) {
			return;
		}

		boolean leftArm = arm == HumanoidArm.LEFT;
		ModelPart armPart = leftArm
				? this.m_117386_().LeftArm
				: this.m_117386_().RightArm;

		// Push and pop isolate these transforms from later layers drawn on the same stack.
		poseStack.m_85836_();
		armPart.m_104299_(poseStack);
		// After rotations of -90 degrees about X and 180 degrees about Y, the item is shifted by x
		// = -1/16 (-0.0625) on the left or +1/16 (+0.0625) on the right, y = 0.125 and z = -0.625.
		poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
		poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
		poseStack.m_252880_((leftArm ? -1.0F : 1.0F) / 16.0F, 0.125F, -0.625F);
		// The left flag mirrors the item for the left hand, and the entity id is passed as the
		// last argument.
		Minecraft.m_91087_().m_91291_().m_269491_(
				entity,
				stack,
				leftArm ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
				leftArm,
				poseStack,
				buffer,
				entity.m_9236_(),
				packedLight,
				OverlayTexture.f_118083_,
				entity.m_19879_()
		);
		poseStack.m_85849_();
	}
}
