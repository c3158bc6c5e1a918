/*
 * Guards three kinds of protected bodies (UltimateMechamaruEntity puppets, PlayerCloneEntity
 * clones and camera placeholders) against player interaction and resets their state on the server.
 * Both interaction listeners share shouldBlockInteraction and, when it says to block, cancel the
 * event at highest priority with a SUCCESS result. The join and living-tick listeners call scrub
 * whenever the level's m_5776_() is false, so its resets are applied again on every tick, not just
 * once. For tamable bodies the owner comes from expectedOwner, which checks the camera placeholder
 * owner before it searches online players for a matching clone UUID.
 */
package com.evtenor.mechamarurevivalcompat;

import com.evtenor.mechamarurevivalcompat.camera.MechamaruCameraManager;
import com.evtenor.mechamarurevivalcompat.item.PuppetCapsuleItem;
import com.evtenor.mechamarurevivalcompat.item.PuppetUpgradeItem;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetTracker;

import cursedfate.entity.PlayerCloneEntity;
import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.network.CursedfateModVariables;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class MechamaruEntitySafetyHandler {
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (shouldBlockInteraction(event.getEntity(), event.getTarget(), event.getItemStack())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (shouldBlockInteraction(event.getEntity(), event.getTarget(), event.getItemStack())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onEntityJoin(EntityJoinLevelEvent event) {
        // This listener and the tick listener both call scrub only when the level's m_5776_()
        // returns false.
        if (!event.getLevel().m_5776_()) {
            scrub(event.getEntity());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!event.getEntity().m_9236_().m_5776_()) {
            scrub(event.getEntity());
        }
    }

    public static boolean isProtectedBody(Entity entity) {
        return entity instanceof UltimateMechamaruEntity
                || entity instanceof PlayerCloneEntity
                || MechamaruCameraManager.isCameraPlaceholder(entity);
    }

    /**
     * Returns at once for anything that is not a protected body, then applies each reset on its
     * own: the mob calls, the tamable owner and two flag calls, and the two riding checks for
     * camera placeholders. Since onLivingTick calls it every tick, these resets are applied again
     * even if other code changes the values in between.
     */
    public static void scrub(Entity entity) {
        if (!isProtectedBody(entity)) {
            return;
        }

        if (entity instanceof Mob mob) {
            mob.m_21553_(false);
            if (mob.m_21523_()) {
                mob.m_21455_(true, false);
            }
        }

        if (entity instanceof TamableAnimal tamable) {
            UUID expectedOwner = expectedOwner(entity);
            // A null expected owner leaves the current owner as it is, and an owner that already
            // matches skips the write, so m_21816_ runs only when the owner differs.
            if (expectedOwner != null && !expectedOwner.equals(tamable.m_21805_())) {
                tamable.m_21816_(expectedOwner);
            }
            tamable.m_21837_(false);
            tamable.m_21839_(false);
        }

        if (MechamaruCameraManager.isCameraPlaceholder(entity) && entity.m_20159_()) {
            entity.m_8127_();
        }

        if (MechamaruCameraManager.isCameraPlaceholder(entity) && entity.m_20160_()) {
            entity.m_20153_();
        }
    }

    private static boolean shouldBlockInteraction(Entity player, Entity target, ItemStack stack) {
        if (!isProtectedBody(target)) {
            return false;
        }

        // Camera placeholders are excluded here, so even an UltimateMechamaruEntity that is a
        // placeholder falls through to the final return and is always blocked.
        if (target instanceof UltimateMechamaruEntity puppet
                && !MechamaruCameraManager.isCameraPlaceholder(puppet)) {
            return !allowedPuppetInteraction(player, puppet, stack);
        }

        // ParkedBodyCarryHandler decides for clones only when the player is a ServerPlayer. For
        // any other player entity the clone reaches the final return and the interaction is
        // blocked.
        if (target instanceof PlayerCloneEntity clone && player instanceof ServerPlayer serverPlayer) {
            return !ParkedBodyCarryHandler.canCarryInteraction(serverPlayer, clone);
        }

        return true;
    }

    /**
     * Checks in order and returns true on the first match. First, a ServerPlayer whose m_6144_()
     * is true, who has puppet technique access and whose UUID equals the puppet's m_21805_().
     * Second, a ServerPlayer allowed to recover the puppet who has technique access. Third, a held
     * PuppetUpgradeItem or PuppetCapsuleItem. The item checks do not need a ServerPlayer.
     */
    private static boolean allowedPuppetInteraction(Entity player, UltimateMechamaruEntity puppet, ItemStack stack) {
        boolean pickup = player instanceof ServerPlayer serverPlayer
                && serverPlayer.m_6144_()
                && isPuppetTechnique(serverPlayer)
                && serverPlayer.m_20148_().equals(puppet.m_21805_());
        if (pickup) {
            return true;
        }

        boolean ownerlessClaim = player instanceof ServerPlayer serverPlayer
                && PuppetTracker.canRecoverPuppet(serverPlayer, puppet)
                && isPuppetTechnique(serverPlayer);
        if (ownerlessClaim) {
            return true;
        }

        if (stack.m_41720_() instanceof PuppetUpgradeItem) {
            return true;
        }
        if (stack.m_41720_() instanceof PuppetCapsuleItem) {
            return true;
        }

        return false;
    }

    private static UUID expectedOwner(Entity entity) {
        UUID cameraOwner = MechamaruCameraManager.cameraPlaceholderOwnerId(entity);
        if (cameraOwner != null) {
            return cameraOwner;
        }

        // The clone branch runs only when m_20194_() is not null, so a clone without it gets no
        // expected owner. The clone's m_20149_() string is compared with each online player's
        // MechamaruPlayeCloneUUID, and the first match returns that player's UUID. Players without
        // the capability are skipped.
        if (entity instanceof PlayerCloneEntity clone && clone.m_20194_() != null) {
            String cloneUuid = clone.m_20149_();
            for (ServerPlayer player : clone.m_20194_().m_6846_().m_11314_()) {
                CursedfateModVariables.PlayerVariables cap = player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
                if (cap != null && cloneUuid.equals(cap.MechamaruPlayeCloneUUID)) {
                    return player.m_20148_();
                }
            }
        }

        return null;
    }

    private static boolean isPuppetTechnique(ServerPlayer player) {
        // The capability is passed on even when orElse returns null, and PuppetTechniqueAccess
        // makes the decision in that case too.
        CursedfateModVariables.PlayerVariables cap = player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        return PuppetTechniqueAccess.hasPuppetManipulationAccess(player, cap);
    }
}
