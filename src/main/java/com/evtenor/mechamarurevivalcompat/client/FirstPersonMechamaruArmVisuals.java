/*
 * Draws the puppet shield over the player's own arm in first person, but only for the standard,
 * modeled and reinforced puppet variants and only when the first-person visual state reports a
 * shield. A temporary player model is built and posed through PuppetArmVisualPose, using the drill
 * and shield numbers kept in the player's persistent data. The shield model's arms then copy that
 * pose, and only the arm named by the event is drawn. The handler runs at the lowest priority and
 * also receives cancelled events, so it still draws when another listener has cancelled normal arm
 * rendering.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;

import cursedfate.client.model.ModelMechamarushield;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mechamaru_additions", value = Dist.CLIENT)
public final class FirstPersonMechamaruArmVisuals {
	private static final ResourceLocation SHIELD_TEXTURE = new ResourceLocation("craftkaisen", "textures/entities/ultimateshield.png");

	private FirstPersonMechamaruArmVisuals() {
	}

	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void onRenderArm(RenderArmEvent event) {
		AbstractClientPlayer player = event.getPlayer();
		// Any other variant, including a null result, leaves the arm to other renderers.
		if (!usesSharedFirstPersonVisuals(player)) {
			return;
		}

		PuppetArmVisualPose.VisualState state = PuppetArmVisualPose.firstPersonVisualState(player);
		if (!state.shield()) {
			return;
		}

		Minecraft minecraft = Minecraft.m_91087_();
		// The player's whole tick count serves as the animation age, so the pose steps once per
		// tick with no partial-tick smoothing.
		PlayerModel<AbstractClientPlayer> playerModel = playerModel(minecraft, player, state, player.f_19797_);
		renderShield(event, minecraft, playerModel);
	}

	private static boolean usesSharedFirstPersonVisuals(AbstractClientPlayer player) {
		PuppetVariant variant = ClientPuppetVariantVisuals.variantFor(player);
		return variant == PuppetVariant.STANDARD
				|| variant == PuppetVariant.MODELED
				|| variant == PuppetVariant.REINFORCED;
	}

	/**
	 * Builds a player model every call and poses its arms for the shield. Nothing is cached, so
	 * each frame sees the current state and persistent data.
	 */
	private static PlayerModel<AbstractClientPlayer> playerModel(
			Minecraft minecraft,
			AbstractClientPlayer player,
			PuppetArmVisualPose.VisualState state,
			float ageInTicks
	) {
		PlayerModel<AbstractClientPlayer> model = new PlayerModel<>(
				minecraft.m_167973_().m_171103_(ModelLayers.f_171162_),
				false
		);
		// Attack swing, crouching and swim amount are cleared so the setup call starts from a
		// neutral stance rather than the player's live motion.
		model.f_102608_ = 0.0F;
		model.f_102817_ = false;
		model.f_102818_ = 0.0F;
		model.m_6973_(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
		// Both arms' x rotation is reset after setup, so PuppetArmVisualPose.apply starts from a
		// rest pitch, not the idle sway.
		model.f_102812_.f_104203_ = 0.0F;
		model.f_102811_.f_104203_ = 0.0F;
		// Runs before apply on every render. Missing MechDrillNum or MechShieldNum2 keys read as
		// 0.0.
		PuppetArmVisualPose.updateStartTicks(
				player,
				state.drill(),
				state.shield(),
				player.f_19797_,
				player.getPersistentData().m_128459_("MechDrillNum"),
				player.getPersistentData().m_128459_("MechShieldNum2")
		);
		PuppetArmVisualPose.apply(model.f_102811_, model.f_102812_, player, ageInTicks, state);
		return model;
	}

	private static void renderShield(RenderArmEvent event, Minecraft minecraft, PlayerModel<AbstractClientPlayer> playerModel) {
		ModelMechamarushield<AbstractClientPlayer> model = new ModelMechamarushield<>(
				minecraft.m_167973_().m_171103_(ModelMechamarushield.LAYER_LOCATION)
		);
		// Copying both posed arms keeps the shield aligned with whichever arm the event draws.
		model.LeftArm.m_104315_(playerModel.f_102812_);
		model.RightArm.m_104315_(playerModel.f_102811_);
		PoseStack poseStack = event.getPoseStack();
		// Any arm that is not LEFT takes the right-arm branch.
		if (event.getArm() == HumanoidArm.LEFT) {
			model.LeftArm.m_104301_(
					poseStack,
					event.getMultiBufferSource().m_6299_(RenderType.m_110458_(SHIELD_TEXTURE)),
					event.getPackedLight(),
					OverlayTexture.f_118083_
			);
		} else {
			model.RightArm.m_104301_(
					poseStack,
					event.getMultiBufferSource().m_6299_(RenderType.m_110458_(SHIELD_TEXTURE)),
					event.getPackedLight(),
					OverlayTexture.f_118083_
			);
		}
	}
}
