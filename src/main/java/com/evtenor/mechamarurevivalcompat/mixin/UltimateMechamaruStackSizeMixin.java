/*
 * Makes Item.getMaxStackSize return 16 for the item in CursedfateModItems.MECHAMARU_ITEM; every
 * other item runs the normal method.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import cursedfate.init.CursedfateModItems;

import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Item.class)
public abstract class UltimateMechamaruStackSizeMixin {

	@Inject(method = "getMaxStackSize", at = @At("HEAD"), cancellable = true)
	private void mechamaruAdditions$stackUltimateMechamaru(CallbackInfoReturnable<Integer> cir) {
		// isPresent is checked first, so get is only called once the registry object holds a
		// value; setReturnValue cancels the original method.
		if (CursedfateModItems.MECHAMARU_ITEM.isPresent() && (Object) this == CursedfateModItems.MECHAMARU_ITEM.get()) {
			cir.setReturnValue(16);
		}
	}
}
