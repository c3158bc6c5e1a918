/*
 * Appends one gray translatable line to the MechamaruItemItem tooltip after the item's own tooltip
 * method has filled the list.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import cursedfate.item.MechamaruItemItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MechamaruItemItem.class, remap = false)
public class UltimateMechamaruItemTooltipMixin {

	/**
	 * Injecting at TAIL places this line after any lines the original method added; the list is
	 * changed in place.
	 */
	@Inject(method = "m_7373_", at = @At("TAIL"), remap = false)
	private void mechamaruAdditions$ultimateTooltip(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag, CallbackInfo ci) {
		tooltip.add(Component.m_237115_("tooltip.mechamaru_additions.ultimate_mechamaru")
				.m_130940_(ChatFormatting.GRAY));
	}
}
