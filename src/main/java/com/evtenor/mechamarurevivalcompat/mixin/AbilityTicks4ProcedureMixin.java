/*
 * Runs before the held-ability tick procedure and hands each call to a variant ability handler.
 * When the handler reports that it handled the held ability, the original procedure is skipped for
 * that call; otherwise the original runs unchanged.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import com.evtenor.mechamarurevivalcompat.variant.PuppetVariantAbilityHandler;

import cursedfate.procedures.AbilityTicks4Procedure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbilityTicks4Procedure.class, remap = false)
public abstract class AbilityTicks4ProcedureMixin {
    /**
     * Created once when the class loads. It is a separate instance from the handler held by
     * MechaAbiltiesProcedureMixin.
     */
    private static final PuppetVariantAbilityHandler MECHAMARU_ADDITIONS_VARIANTS = new PuppetVariantAbilityHandler();

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void mechamaruAdditions$replaceHeldPuppetVariantAbilities(LevelAccessor world, double x, double y,
                                                                           double z, Entity entity,
                                                                           CallbackInfo ci) {
        // A true result means the variant handler took over this tick, so the CursedFate logic
        // must not run as well.
        if (MECHAMARU_ADDITIONS_VARIANTS.tryHandleHeldAbility(world, x, y, z, entity)) {
            ci.cancel();
        }
    }
}
