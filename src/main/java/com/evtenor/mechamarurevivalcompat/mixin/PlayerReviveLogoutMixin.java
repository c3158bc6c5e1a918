/*
 * Runs before the playerLeave handler of ReviveEventServer when a player logs out, and can stop
 * that handler for a ServerPlayer.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import com.evtenor.mechamarurevivalcompat.ProxyDeathHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "team.creative.playerrevive.server.ReviveEventServer", remap = false)
public abstract class PlayerReviveLogoutMixin {

	@Inject(method = "playerLeave", at = @At("HEAD"), cancellable = true, remap = false)
	private void mechamaruAdditions$prepareLogoutBeforePlayerReviveKill(PlayerEvent.PlayerLoggedOutEvent event, CallbackInfo ci) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		// Both calls are made before the test, so the protection is consumed even when preparation
		// already returned true; either true result cancels the original handler.
		boolean prepared = ProxyDeathHandler.prepareControlledPlayerForLogout(player);
		boolean protectedLogout = ProxyDeathHandler.consumePlayerReviveLogoutProtection(player);
		if (prepared || protectedLogout) {
			ci.cancel();
		}
	}
}
