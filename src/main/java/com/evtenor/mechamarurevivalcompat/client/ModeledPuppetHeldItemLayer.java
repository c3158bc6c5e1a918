/*
 * Renders main-hand and off-hand items for clone entities drawn with a humanoid model. It places
 * each non-empty stack using the model's own hand transform plus a fixed rotation and offset.
 * Entities tagged as modeled dummies always go through both hands. Untagged entities with both
 * hands empty are skipped early.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import cursedfate.entity.PlayerCloneEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ModeledPuppetHeldItemLayer extends RenderLayer<PlayerCloneEntity, HumanoidModel<PlayerCloneEntity>> {
	/**
	 * Persistent-data tag that marks a clone as a modeled dummy.
	 */
	private static final String MODELED_DUMMY_TAG = "MechamaruAdditionsModeledDummy";

	public ModeledPuppetHeldItemLayer(RenderLayerParent<PlayerCloneEntity, HumanoidModel<PlayerCloneEntity>> parent) {
		super(parent);
	}

	@Override
	public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, PlayerCloneEntity entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
		// Skips untagged clones with both hands empty. Every other case still checks each hand's
		// stack on its own below.
		if (!entity.getPersistentData().m_128471_(MODELED_DUMMY_TAG)
				&& entity.m_21205_().m_41619_()
				&& entity.m_21206_().m_41619_()) {
			return;
		}

		HumanoidArm mainArm = entity.m_5737_();
		renderArmItem(entity, poseStack, buffer, packedLight, mainArm, entity.m_21205_());

		HumanoidArm offArm = mainArm == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
		renderArmItem(entity, poseStack, buffer, packedLight, offArm, entity.m_21206_());
	}

	private void renderArmItem(PlayerCloneEntity entity, PoseStack poseStack, MultiBufferSource buffer, int packedLight, HumanoidArm arm, ItemStack stack) {
		// Returning before the push keeps push and pop paired.
		if (stack.m_41619_()) {
			return;
		}

		boolean leftArm = arm == HumanoidArm.LEFT;
		poseStack.m_85836_();
		// The humanoid model's hand transform moves the stack onto the given arm's pivot.
		this.m_117386_().m_6002_(arm, poseStack);
		poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
		poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
		// Same offset as for the puppet entity: x = -0.0625 on the left or +0.0625 on the right, y
		// = 0.125 and z = -0.625.
		poseStack.m_252880_((leftArm ? -1.0F : 1.0F) / 16.0F, 0.125F, -0.625F);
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
