/*
 * Hides the "You need to be in a Ultimate Mechamaru" chat message in two cases, and lets every
 * other message through. The first case is a Mechamaru ability (cast id 44 to 49) cast by an
 * entity that has neither an active puppet manipulation cast nor puppet access. The second is
 * Transfer (id 44) cast outside Mechamaru form by an entity that has either one. Both checks read
 * the CursedFate player capability, and the message is cancelled before the original sendMessage
 * runs.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import com.evtenor.mechamarurevivalcompat.PuppetTechniqueAccess;

import cursedfate.network.CursedfateModVariables;
import cursedfate.procedures.AbilitysProcedure;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbilitysProcedure.class, remap = false)
public abstract class AbilitysProcedureMixin {
    private static final String NEED_ULTIMATE_MECHAMARU = "You need to be in a Ultimate Mechamaru";
    private static final double TRANSFER_ABILITY = 44.0D;
    /**
     * The inclusive range 44 to 49 starts at the Transfer id, so Transfer falls under the first
     * check as well.
     */
    private static final double FIRST_MECHAMARU_ABILITY = 44.0D;
    private static final double LAST_MECHAMARU_ABILITY = 49.0D;

    @Inject(method = "sendMessage", at = @At("HEAD"), cancellable = true, remap = false)
    private static void mechamaruRevivalCompat$suppressTransferEntryWarning(Entity entity, String message,
                                                                            CallbackInfo ci) {
        // Only this exact message text is considered; any other message is sent normally.
        if (entity == null || !NEED_ULTIMATE_MECHAMARU.equals(message)) {
            return;
        }

        AtomicReference<CursedfateModVariables.PlayerVariables> ref = new AtomicReference<>();
        entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(ref::set);
        CursedfateModVariables.PlayerVariables cap = ref.get();

        // Always false for an entity that is not a ServerPlayer, so only puppet access can count
        // as puppet rights there.
        boolean activePuppetCast = entity instanceof ServerPlayer player
                && PuppetTechniqueAccess.isActivePuppetManipulationCast(player, cap);
        boolean puppetAccess = PuppetTechniqueAccess.hasPuppetManipulationAccess(entity, cap);
        // Example: casting 46 with no active cast and no access hides the message entirely.
        if (cap != null && cap.AbilityToCast >= FIRST_MECHAMARU_ABILITY
                && cap.AbilityToCast <= LAST_MECHAMARU_ABILITY
                && !activePuppetCast && !puppetAccess) {
            ci.cancel();
            return;
        }

        // Example: casting 44 out of form with access hides the message. Casting 44 while in form,
        // or casting 45 with access, still sends it.
        if (cap != null && cap.AbilityToCast == TRANSFER_ABILITY
                && !cap.InMechamaruForm && (activePuppetCast || puppetAccess)) {
            ci.cancel();
        }
    }
}
