/*
 * Runs before the Mechamaru abilities procedure and tries two replacements in a fixed order. First
 * an atomic transfer is attempted; if that succeeds, the original procedure and the variant check
 * are both skipped. Otherwise a variant ability handler may claim the call as an instant ability,
 * which also skips the original. If neither claims it, the original procedure runs as usual.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import com.evtenor.mechamarurevivalcompat.AtomicTransferHandler;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariantAbilityHandler;

import cursedfate.procedures.MechaAbiltiesProcedure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MechaAbiltiesProcedure.class, remap = false)
public abstract class MechaAbiltiesProcedureMixin {
    /**
     * Separate from the handler held by AbilityTicks4ProcedureMixin; this one is used only for
     * instant abilities.
     */
    private static final PuppetVariantAbilityHandler MECHAMARU_ADDITIONS_VARIANTS = new PuppetVariantAbilityHandler();

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void mechamaruRevivalCompat$transferWithoutOverlap(LevelAccessor world, double x, double y,
                                                                      double z, Entity entity, CallbackInfo ci) {
        // Transfer is checked first, so it wins over any variant ability for the same call. The
        // return stops the variant handler from running after a completed transfer.
        if (AtomicTransferHandler.tryTransfer(world, x, y, z, entity)) {
            ci.cancel();
            return;
        }
        // Reached only when no transfer happened; a true result means the variant handler fully
        // handled the cast.
        if (MECHAMARU_ADDITIONS_VARIANTS.tryHandleInstantAbility(world, x, y, z, entity)) {
            ci.cancel();
        }
    }
}
