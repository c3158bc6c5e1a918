/*
 * Scales a client player's model before PlayerRenderer draws it, but only when the player counts
 * as a controlled Mechamaru. The scale is the renderScaleToPlayer of the variant that
 * ClientPuppetVariantVisuals gives for that player.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evtenor.mechamarurevivalcompat.client.ClientPuppetVariantVisuals;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;

import cursedfate.network.CursedfateModVariables;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerRenderer.class)
public abstract class VanillaPlayerRenderScaleMixin {

	/**
	 * At HEAD this scale is pushed before the renderer's own scaling, so the two multiply
	 * together.
	 */
	@Inject(method = "scale(Lnet/minecraft/client/player/AbstractClientPlayer;Lcom/mojang/blaze3d/vertex/PoseStack;F)V", at = @At("HEAD"))
	private void mechamaruAdditions$scaleControlledPlayer(AbstractClientPlayer player, PoseStack poseStack, float partialTicks, CallbackInfo ci) {
		if (!isControlledMechamaru(player)) {
			return;
		}
		PuppetVariant variant = ClientPuppetVariantVisuals.variantFor(player);
		float scale = variant.renderScaleToPlayer();
		poseStack.m_85841_(scale, scale, scale);
	}

	private static boolean isControlledMechamaru(AbstractClientPlayer player) {
		// Either source can make the result true: the isControlled check, or InMechamaruForm in
		// the capability. AtomicBoolean lets the lambda change the result, which a plain local
		// could not; without the capability the first value stands.
		AtomicBoolean result = new AtomicBoolean(ClientPuppetVariantVisuals.isControlled(player));
		player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			if (cap.InMechamaruForm) {
				result.set(true);
			}
		});
		return result.get();
	}
}
