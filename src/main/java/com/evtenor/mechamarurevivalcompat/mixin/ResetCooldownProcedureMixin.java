/*
 * After ResetCooldownProcedure.execute returns, this also resets the cooldowns that
 * PuppetDeploymentManager keeps for the player named in the command.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetDeploymentManager;

import cursedfate.procedures.ResetCooldownProcedure;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ResetCooldownProcedure.class, remap = false)
public abstract class ResetCooldownProcedureMixin {

	/**
	 * At RETURN the procedure's own work is done; this only adds to it and cancels nothing.
	 */
	@Inject(method = "execute", at = @At("RETURN"), remap = false)
	private static void mechamaruAdditions$resetRemoteCooldown(CommandContext<CommandSourceStack> arguments, CallbackInfo ci) {
		// If reading the "name" argument throws CommandSyntaxException, the extra reset is skipped
		// without notice; an entity that is not a ServerPlayer is ignored.
		try {
			Entity entity = EntityArgument.m_91452_(arguments, "name");
			if (entity instanceof ServerPlayer player) {
				PuppetDeploymentManager.resetDeploymentCooldowns(player);
			}
		} catch (CommandSyntaxException ignored) {
		}
	}
}
