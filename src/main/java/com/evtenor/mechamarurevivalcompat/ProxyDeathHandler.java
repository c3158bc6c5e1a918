/*
 * Turns a lethal hit, death or drop event on a player who is piloting a puppet through a parked
 * clone into a return to the clone's body, instead of letting the player die, lose items or break
 * the puppet link. Forge event handlers call into one guarded restore routine that reads the
 * CursedFate capability, teleports the player to the clone, discards the clone, drops the puppet
 * item, advances the puppet selection and re-syncs clients. Several per-player UUID-keyed maps and
 * sets hold state across ticks: cached rotations, a short post-restore scrub countdown, clones
 * waiting to be discarded and logout protection. Login and logout handlers carry a parked-status
 * and resume request across sessions through flags in persistent data.
 */
package com.evtenor.mechamarurevivalcompat;

import com.evtenor.mechamarurevivalcompat.camera.MechamaruCameraManager;
import com.evtenor.mechamarurevivalcompat.network.ClearCursedFateAnimationPacket;
import com.evtenor.mechamarurevivalcompat.network.ControlledPuppetStatePacket;
import com.evtenor.mechamarurevivalcompat.network.ControlledPuppetVisualPacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.network.ResetClientEntityStatePacket;
import com.evtenor.mechamarurevivalcompat.network.TransferVisualsPacket;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetTracker;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariantAbilityHandler;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariantManager;

import cursedfate.entity.PlayerCloneEntity;
import cursedfate.init.CursedfateModItems;
import cursedfate.network.CursedfateModVariables;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class ProxyDeathHandler {
   /**
    * Persistent-data flag set at logout after a successful restore; the next login reads it,
    * removes it and reapplies the parked player status.
    */
   private static final String RESTORE_PARKED_STATUS_ON_LOGIN = "mechamaru_additions:restore_parked_status_on_login";
   /**
    * Set only when the logout returned the player normally and they were not downed, so the
    * selected puppet can be taken control of again after login.
    */
   private static final String RESUME_PUPPET_ON_LOGIN = "mechamaru_additions:resume_puppet_on_login";
   private static final String RESUME_PUPPET_UUID_ON_LOGIN = "mechamaru_additions:resume_puppet_uuid_on_login";
   /**
    * Re-entrancy guard: holds players whose restore is in progress, so a restore triggered again
    * from inside a restore (for example by the teleport or state resets) returns false instead of
    * running twice.
    */
   private static final Set<UUID> RESTORING = ConcurrentHashMap.newKeySet();
   /**
    * Last form seen by the tick handler; comparing it with the capability each START tick detects
    * when a player enters or leaves puppet form.
    */
   private static final Set<UUID> IN_MECHAMARU_FORM = ConcurrentHashMap.newKeySet();
   /**
    * Puppet and clone rotations cached every tick so the view can be turned to face the same way
    * as the body being switched into.
    */
   private static final Map<UUID, ProxyDeathHandler.Rotation> PUPPET_ROTATIONS = new ConcurrentHashMap<>();
   private static final Map<UUID, ProxyDeathHandler.Rotation> CLONE_ROTATIONS = new ConcurrentHashMap<>();
   /**
    * Remaining END-tick scrub passes per player, counted down by continuePostRestoreScrub.
    */
   private static final Map<UUID, Integer> POST_RESTORE_SCRUBS = new ConcurrentHashMap<>();
   /**
    * Clone UUIDs whose entity was not loaded when a discard was requested; the join handler
    * cancels and discards them when they appear.
    */
   private static final Set<UUID> PENDING_CLONE_DISCARDS = ConcurrentHashMap.newKeySet();
   /**
    * Players who logged out while in puppet form; consumePlayerReviveLogoutProtection removes the
    * entry once, so each logout grants a single use.
    */
   private static final Set<UUID> PLAYER_REVIVE_LOGOUT_PROTECTED = ConcurrentHashMap.newKeySet();
   /**
    * A queued scrub runs on this many consecutive END ticks, so six ticks of motion, hurt-timer
    * and pose resets follow each restore or transfer.
    */
   private static final int POST_RESTORE_SCRUB_TICKS = 6;

   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public void onLivingDamage(LivingDamageEvent event) {
      if (!MechamaruCameraManager.handleCameraPlayerDamage(event)) {
         if (!this.handleParkedCloneLethalDamage(event)) {
            if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().m_5776_()) {
               return;
            }

            // Only lethal damage continues: with 6 health a 5-point hit returns here, while a
            // 6-point hit goes on.
            if (event.getAmount() < player.m_21223_()) {
               return;
            }

            CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
            // With a supported revive mod present, a player in puppet form who is not already
            // downed is knocked down instead of restored; the puppet status is captured first so
            // it can be reapplied later.
            if (cap != null && cap.InMechamaruForm && ReviveCompat.hasSupportedReviveMod() && !ReviveCompat.isAnyDowned(player)) {
               event.setCanceled(true);
               boolean downed = ReviveCompat.downPlayer(player, event.getSource());
               if (downed) {
                  PuppetTracker.captureControlledPuppetStatus(player);
                  clearControlledPuppetActionState(player, cap);
                  // Health is raised to at least 1 so the downed player is not left at zero after
                  // the cancelled hit.
                  resetTransientState(player, Math.max(1.0F, player.m_21223_()));
                  NetworkHandler.sendToInstalledClients(
                     player, new ResetClientEntityStatePacket(player.m_19879_(), Math.max(1.0F, player.m_21223_()), false, true, false)
                  );
                  return;
               }
            }

            // Reached when there is no revive mod, the player is already downed, or downing
            // failed; a successful restore cancels the damage.
            if (restoreMechamaruUser(player, event.getSource())) {
               event.setCanceled(true);
            }
         }
      }
   }

   /**
    * Runs even for cancelled events so the camera and parked-clone checks always see the death.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
   public void onLivingDeath(LivingDeathEvent event) {
      if (!MechamaruCameraManager.handleCameraPlayerDeath(event)) {
         if (!this.handleParkedCloneDeath(event)) {
            if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().m_5776_()) {
               return;
            }

            CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
            // Skips a death that something else already cancelled while the player is in puppet
            // form.
            if (cap == null || !cap.InMechamaruForm || !event.isCanceled()) {
               // Restores only when the revive mod cannot turn this death into a knockdown or the
               // player is already downed; a player not in puppet form reaches
               // restoreMechamaruUser, which returns false for them.
               if (cap == null || !cap.InMechamaruForm || !ReviveCompat.canHandleDeathEventKnockdown() || ReviveCompat.isAnyDowned(player)) {
                  if (restoreMechamaruUser(player, event.getSource())) {
                     event.setCanceled(true);
                  }
               }
            }
         }
      }
   }

   /**
    * A lethal hit on the parked clone is treated as a hit on the real body: the owner is returned
    * to the clone and then killed or downed through finishBodyFatal.
    */
   private static boolean handleParkedCloneLethalDamage(LivingDamageEvent event) {
      if (!(event.getEntity() instanceof PlayerCloneEntity clone) || clone.m_9236_().m_5776_() || event.getAmount() < clone.m_21223_()) {
         return false;
      }

      ServerPlayer owner = controlledOwner(clone);
      if (owner == null) {
         return false;
      }

      // Any pending self-destruct is cancelled before the return so it cannot act on the player
      // after they are back in their body.
      PuppetSelfDestructHandler.cancel(owner);
      if (!AtomicTransferHandler.returnToOriginal(owner)) {
         return false;
      }

      event.setCanceled(true);
      finishBodyFatal(owner, event.getSource());
      return true;
   }

   /**
    * Same flow as the lethal-damage case, without an amount check, because the clone is already
    * dying.
    */
   private static boolean handleParkedCloneDeath(LivingDeathEvent event) {
      if (!(event.getEntity() instanceof PlayerCloneEntity clone) || clone.m_9236_().m_5776_()) {
         return false;
      }

      ServerPlayer owner = controlledOwner(clone);
      if (owner == null) {
         return false;
      }

      PuppetSelfDestructHandler.cancel(owner);
      if (!AtomicTransferHandler.returnToOriginal(owner)) {
         return false;
      }

      event.setCanceled(true);
      finishBodyFatal(owner, event.getSource());
      return true;
   }

   /**
    * Applies a fatal outcome to the returned owner: downed through the revive mod when it accepts,
    * otherwise killed with escalating attempts, each made only if the previous one left the owner
    * alive.
    */
   public static void finishBodyFatal(ServerPlayer owner, DamageSource source) {
      if (ReviveCompat.hasSupportedReviveMod()) {
         if (ReviveCompat.downPlayer(owner, source)) {
            queuePostRestoreScrub(owner);
            return;
         }
      }

      // A null source is replaced with a fallback taken from the owner's own damage sources.
      DamageSource killSource = source == null ? owner.m_269291_().m_287172_() : source;
      // Both invulnerability flags are saved so they can be put back if every kill attempt fails.
      boolean entityInvulnerable = owner.m_20147_();
      boolean abilityInvulnerable = owner.m_150110_().f_35934_;

      owner.m_20331_(false);
      owner.m_150110_().f_35934_ = false;
      owner.m_6885_();

      // The counter is zeroed just before the hit so the Float.MAX_VALUE damage is applied now
      // rather than skipped.
      owner.f_19802_ = 0;
      owner.m_6469_(killSource, Float.MAX_VALUE);

      if (owner.m_6084_()) {
         owner.m_6469_(owner.m_269291_().m_287172_(), Float.MAX_VALUE);
      }

      if (owner.m_6084_()) {
         owner.m_6074_();
      }

      // Still alive after all three attempts: the saved invulnerability is restored so the forced
      // changes do not remain.
      if (owner.m_6084_()) {
         owner.m_20331_(entityInvulnerable);
         owner.m_150110_().f_35934_ = abilityInvulnerable;
         owner.m_6885_();
      }
   }

   /**
    * Returns the online owner only when the owner's capability says they are in puppet form and
    * its stored clone UUID matches this clone's UUID string; any other clone yields null.
    */
   private static ServerPlayer controlledOwner(PlayerCloneEntity clone) {
      if (clone.m_20194_() == null || clone.m_21805_() == null) {
         return null;
      }

      ServerPlayer owner = clone.m_20194_().m_6846_().m_11259_(clone.m_21805_());
      if (owner == null) {
         return null;
      }

      CursedfateModVariables.PlayerVariables cap = cursedFateCap(owner);
      return cap != null && cap.InMechamaruForm && cap.MechamaruPlayeCloneUUID != null && cap.MechamaruPlayeCloneUUID.equals(clone.m_20149_())
         ? owner
         : null;
   }

   /**
    * Runs after all other listeners; a death that ends with the player in puppet form and downed
    * only gets its state captured and reset, and any other case is given one more restore attempt.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public void onLivingDeathFallback(LivingDeathEvent event) {
      if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().m_5776_()) {
         return;
      }

      CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
      if (cap != null && cap.InMechamaruForm && ReviveCompat.isAnyDowned(player)) {
         PuppetTracker.captureControlledPuppetStatus(player);
         resetTransientState(player, Math.max(1.0F, player.m_21223_()));
         NetworkHandler.sendToInstalledClients(
            player, new ResetClientEntityStatePacket(player.m_19879_(), Math.max(1.0F, player.m_21223_()), false, false, false)
         );
      } else {
         if (restoreMechamaruUser(player, event.getSource())) {
            event.setCanceled(true);
         }
      }
   }

   /**
    * A player still in puppet form when drops fire loses nothing: the drop list is emptied, the
    * event cancelled and the player restored.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public void onLivingDrops(LivingDropsEvent event) {
      if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().m_5776_()) {
         return;
      }

      CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
      if (cap == null || !cap.InMechamaruForm) {
         return;
      }

      event.getDrops().clear();
      event.setCanceled(true);
      restoreMechamaruUser(player);
   }

   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public void onEntityJoinLevel(EntityJoinLevelEvent event) {
      if (event.getLevel().m_5776_()) {
         return;
      }

      // Both checks are needed because the call below requires a Mob.
      if (event.getEntity() instanceof PlayerCloneEntity && event.getEntity() instanceof Mob mob) {
         mob.m_21553_(false);
      }

      // remove returns true only for a pending UUID, so each queued clone is cancelled and
      // discarded once, on its first join.
      if (PENDING_CLONE_DISCARDS.remove(event.getEntity().m_20148_())) {
         event.setCanceled(true);
         event.getEntity().m_146870_();
      }
   }

   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public void onPlayerTick(TickEvent.PlayerTickEvent event) {
      if (event.player.m_9236_().m_5776_()) {
         return;
      }

      if (!(event.player instanceof ServerPlayer player)) {
         return;
      }

      if (event.phase == TickEvent.Phase.END) {
         continuePostRestoreScrub(player);
         return;
      }

      if (event.phase != TickEvent.Phase.START) {
         return;
      }

      CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
      if (cap == null) {
         return;
      }

      // Rotations are cached before the transition check so the values used below come from the
      // current tick.
      cacheTransferRotations(player, cap);

      boolean inMechamaru = cap.InMechamaruForm;
      UUID playerId = player.m_20148_();
      // Entering puppet form applies the cached puppet rotation and leaving it applies the clone
      // rotation; add and remove return true only on the change, so this runs once per transition.
      if (inMechamaru && IN_MECHAMARU_FORM.add(playerId)) {
         resetTransferState(player);
         queuePostRestoreScrub(player);
         applyRotation(player, PUPPET_ROTATIONS.remove(playerId));
      } else if (!inMechamaru && IN_MECHAMARU_FORM.remove(player.m_20148_())) {
         resetTransferState(player);
         queuePostRestoreScrub(player);
         applyRotation(player, CLONE_ROTATIONS.remove(playerId));
      }

      if (!inMechamaru) {
         return;
      }

      // When revive bleed-out is about to end in death, the player is restored first; while merely
      // downed, the puppet status keeps being captured.
      if (ReviveCompat.isPlayerReviveBleedOutImminent(player)) {
         restoreMechamaruUser(player);
      } else if (ReviveCompat.isAnyDowned(player)) {
         PuppetTracker.captureControlledPuppetStatus(player);
      }
   }

   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
      if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().m_5776_()) {
         return;
      }

      // Logins without the parked flag are not touched.
      if (!player.getPersistentData().m_128471_(RESTORE_PARKED_STATUS_ON_LOGIN)) {
         return;
      }

      // Each flag is read and then removed, so the login actions run at most once per logout.
      player.getPersistentData().m_128473_(RESTORE_PARKED_STATUS_ON_LOGIN);
      boolean resumePuppet = player.getPersistentData().m_128471_(RESUME_PUPPET_ON_LOGIN);
      String resumePuppetUuid = player.getPersistentData().m_128461_(RESUME_PUPPET_UUID_ON_LOGIN);
      player.getPersistentData().m_128473_(RESUME_PUPPET_ON_LOGIN);
      player.getPersistentData().m_128473_(RESUME_PUPPET_UUID_ON_LOGIN);
      CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
      // A capability still marked as in puppet form is cleared and synced, because the clone link
      // does not survive the logout.
      if (cap != null && cap.InMechamaruForm) {
         cap.InMechamaruForm = false;
         cap.MechamaruPlayeCloneUUID = "";
         cap.MechamaruSheild = false;
         cap.syncPlayerVariables(player);
      }

      PuppetTracker.clearControlledMarker(player);
      if (cap != null && isPuppetTechnique(player, cap)) {
         PuppetTracker.syncSelectedToCursedFate(player);
      }

      boolean appliedParkedStatus = PuppetTracker.applyParkedPlayerStatus(player);
      // When parked status was reapplied, the transfer reset and a scrub run as they do after an
      // in-game restore.
      if (appliedParkedStatus) {
         resetTransferState(player);
         queuePostRestoreScrub(player);
      }
      // Resuming needs the flag, a non-blank UUID, puppet technique access and the player not
      // being downed.
      if (resumePuppet
         && cap != null
         && isPuppetTechnique(player, cap)
         && !resumePuppetUuid.isBlank()
         && !ReviveCompat.isAnyDowned(player)) {
         AtomicTransferHandler.resumePuppetAfterLogout(player, resumePuppetUuid);
      }
   }

   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      // The camera manager is prepared before the controlled-player logout; every per-session
      // entry is then removed for any entity, while the pending discards and logout protection set
      // are kept.
      if (event.getEntity() instanceof ServerPlayer player) {
         MechamaruCameraManager.prepareForLogout(player);
         prepareControlledPlayerForLogout(player);
      }
      IN_MECHAMARU_FORM.remove(event.getEntity().m_20148_());
      RESTORING.remove(event.getEntity().m_20148_());
      PUPPET_ROTATIONS.remove(event.getEntity().m_20148_());
      CLONE_ROTATIONS.remove(event.getEntity().m_20148_());
      POST_RESTORE_SCRUBS.remove(event.getEntity().m_20148_());
   }

   /**
    * Clears every static map and set so no per-player state outlives the server.
    */
   @SubscribeEvent
   public void onServerStopping(ServerStoppingEvent event) {
      RESTORING.clear();
      IN_MECHAMARU_FORM.clear();
      PUPPET_ROTATIONS.clear();
      CLONE_ROTATIONS.clear();
      POST_RESTORE_SCRUBS.clear();
      PENDING_CLONE_DISCARDS.clear();
      PLAYER_REVIVE_LOGOUT_PROTECTED.clear();
   }

   /**
    * Returns false only when the level is client-side or the player is not in puppet form;
    * otherwise it marks logout protection and returns true even if the restore failed.
    */
   public static boolean prepareControlledPlayerForLogout(ServerPlayer player) {
      if (player.m_9236_().m_5776_()) {
         return false;
      }

      CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
      if (cap == null || !cap.InMechamaruForm) {
         return false;
      }

      PLAYER_REVIVE_LOGOUT_PROTECTED.add(player.m_20148_());
      boolean restored = false;
      boolean returnedNormally = false;
      // Read before the return changes anything, so it reflects whether the player was downed at
      // logout.
      boolean resumeAfterLogin = !ReviveCompat.isAnyDowned(player);
      PuppetTracker.captureControlledPuppetStatus(player);
      // A player who is not downed is first returned normally; a downed player, or a failed
      // return, goes through the full restore instead.
      if (!ReviveCompat.isAnyDowned(player) && AtomicTransferHandler.returnToOriginal(player)) {
         restored = true;
         returnedNormally = true;
      } else {
         restored = restoreMechamaruUser(player);
      }
      if (restored) {
         player.getPersistentData().m_128379_(RESTORE_PARKED_STATUS_ON_LOGIN, true);
         // Only a normal return from a non-downed player records the puppet to resume, and only
         // when a puppet UUID is selected.
         if (returnedNormally && resumeAfterLogin) {
            String resumeUuid = PuppetTracker.selectedPuppetUuid(player);
            if (!resumeUuid.isBlank()) {
               player.getPersistentData().m_128379_(RESUME_PUPPET_ON_LOGIN, true);
               player.getPersistentData().m_128359_(RESUME_PUPPET_UUID_ON_LOGIN, resumeUuid);
            }
         }
         ReviveCompat.clear(player);
      }
      return true;
   }

   public static boolean consumePlayerReviveLogoutProtection(ServerPlayer player) {
      return player != null && PLAYER_REVIVE_LOGOUT_PROTECTED.remove(player.m_20148_());
   }

   /**
    * Restore without a damage source or explicit drop location; the item drops at the player's
    * position before the teleport.
    */
   public static boolean restoreMechamaruUser(ServerPlayer player) {
      return restoreMechamaruUser(player, (DamageSource)null);
   }

   public static boolean restoreMechamaruUser(ServerPlayer player, DamageSource source) {
      return restoreMechamaruUser(player, null, source);
   }

   /**
    * Restore with explicit drop level and coordinates for the puppet item, plus the puppet's
    * active position used for removal bookkeeping and visuals.
    */
   public static boolean restoreMechamaruUser(
      ServerPlayer player, ServerLevel dropLevel, double dropX, double dropY, double dropZ, double activeX, double activeY, double activeZ
   ) {
      return restoreMechamaruUser(player, new ProxyDeathHandler.PuppetRestoreContext(dropLevel, dropX, dropY, dropZ, activeX, activeY, activeZ), null);
   }

   /**
    * Returns true only after a full restore; it returns false when a restore is already running,
    * the player is not in puppet form, or no target level can be found.
    */
   private static boolean restoreMechamaruUser(ServerPlayer player, ProxyDeathHandler.PuppetRestoreContext context, DamageSource source) {
      if (!RESTORING.add(player.m_20148_())) {
         return false;
      }

      try {
         CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
         if (cap == null || !cap.InMechamaruForm) {
            return false;
         }

         // Prefers the loaded clone's position and rotation; without it, the stored dimension and
         // clone coordinates are used.
         ProxyDeathHandler.RestoreTarget restoreTarget = resolveRestoreTarget(player, cap);
         if (restoreTarget == null) {
            return false;
         }

         double x = restoreTarget.x();
         double y = restoreTarget.y();
         double z = restoreTarget.z();
         float yaw = restoreTarget.yaw();
         float pitch = restoreTarget.pitch();
         // Computed from the capability before it is cleared below, as the health to use when no
         // parked status can be reapplied.
         float fallbackHealth = restoredHealth(player, cap);
         // Without a context the active position is the player's position before the teleport.
         double activeX = context == null ? player.m_20185_() : context.activeX();
         double activeY = context == null ? player.m_20186_() : context.activeY();
         double activeZ = context == null ? player.m_20189_() : context.activeZ();
         Entity cloneEntity = restoreTarget.cloneEntity();
         // The clone's id and health are captured before it is discarded, so the client reset and
         // removal can still refer to it later; -1 means no clone entity.
         int cloneEntityId = cloneEntity == null ? -1 : cloneEntity.m_19879_();
         float cloneHealth = restoredCloneHealth(cloneEntity);

         player.m_20095_();
         player.m_7311_(0);
         player.m_21219_();
         ReviveCompat.clear(player);

         clearControlledPuppetActionState(player, cap);
         // The drop happens before the teleport, so without a context the item lands where the
         // player was, not at the clone.
         dropControlledPuppetItem(player, context);
         // With no context, the puppet is treated as destroyed where the player stood before the
         // teleport. Callers with a context give the level and coordinates of the puppet's actual body.
         ServerLevel destroyedLevel = context == null ? player.m_284548_() : context.dropLevel();
         player.m_8999_(restoreTarget.level(), x, y, z, yaw, pitch);
         // Called right after the teleport so previous-tick positions and angles match the new
         // ones.
         snapInterpolation(player, x, y, z, yaw, pitch);
         player.m_20256_(Vec3.f_82478_);
         player.f_19789_ = 0.0F;
         resetPoseAndDimensions(player);
         applyRotation(player, new ProxyDeathHandler.Rotation(yaw, pitch));

         // A loaded clone is reset, its client state reset, removed from every client, then
         // discarded on the server; an unloaded one is queued for discard when it loads.
         if (cloneEntity != null) {
            resetCloneTransientState(cloneEntity, cloneHealth);
            NetworkHandler.sendToInstalledClients(
               player, new ResetClientEntityStatePacket(cloneEntityId, cloneHealth, true, true, true)
            );
            removeEntityFromClients(player.m_20194_(), cloneEntityId);
            cloneEntity.m_146870_();
         } else {
            discardCloneWhenLoaded(player.m_20194_(), cap.MechamaruPlayeCloneUUID);
         }

         PUPPET_ROTATIONS.remove(player.m_20148_());
         CLONE_ROTATIONS.remove(player.m_20148_());
         // Access is checked before the puppet is removed, so the next selection only goes into
         // the capability if the player still had the technique.
         boolean stillPuppetTechnique = isPuppetTechnique(player, cap);
         String nextPuppet = PuppetTracker.removeControlledPuppetAndSelectNext(
            player, source, destroyedLevel, activeX, activeY, activeZ
         );
         // Cleared again because removing the puppet and selecting the next one may have set
         // action state.
         clearControlledPuppetActionState(player, cap);

         // The capability leaves puppet form only after the teleport and clone handling, and is
         // synced once with all fields set.
         cap.InMechamaruForm = false;
         cap.MechamaruPlayeCloneUUID = "";
         cap.MechamaruUUID = stillPuppetTechnique ? nextPuppet : "";
         cap.MechamaruSheild = false;
         cap.syncPlayerVariables(player);
         if (stillPuppetTechnique) {
            PuppetTracker.syncSelectedToCursedFate(player);
         }

         player.m_20095_();
         player.m_7311_(0);
         player.m_21219_();
         ReviveCompat.clear(player);
         // Parked status is reapplied when possible; if none applies, fire and effects are cleared
         // again and health is set to the fallback computed earlier.
         if (!PuppetTracker.applyParkedPlayerStatus(player)) {
            player.m_20095_();
            player.m_7311_(0);
            player.m_21219_();
            player.m_21153_(fallbackHealth);
         }
         NetworkHandler.sendToPlayer(player, new ControlledPuppetStatePacket("", false));
         NetworkHandler.sendToInstalledClients(
            player, new ControlledPuppetVisualPacket(player.m_19879_(), "", false)
         );

         // Health sent to clients is at least 1, so a player at 0 health is shown with 1.
         float restoredHealth = Math.max(1.0F, player.m_21223_());
         resetTransientState(player, restoredHealth);
         queuePostRestoreScrub(player);
         NetworkHandler.sendToInstalledClients(
            player,
            new ResetClientEntityStatePacket(player.m_19879_(), restoredHealth, shouldClearFire(player), true, !ReviveCompat.isAnyDowned(player))
         );
         // Clone removal is sent a second time after the player's reset packets.
         if (cloneEntityId >= 0) {
            NetworkHandler.sendToInstalledClients(
               player, new ResetClientEntityStatePacket(cloneEntityId, cloneHealth, true, true, true)
            );
            removeEntityFromClients(player.m_20194_(), cloneEntityId);
         }
         sendRestoreVisuals(player, x, y, z, yaw, pitch, activeX, activeY, activeZ);
         return true;
      } finally {
         RESTORING.remove(player.m_20148_());
      }
   }

   /**
    * Resets everything a controlled puppet may have left active: the variant runtime state, the
    * drill and shield persistent values, every hold flag, the queued ability and the dash, then
    * syncs the capability and clears the client animation.
    */
   private static void clearControlledPuppetActionState(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
      PuppetVariantAbilityHandler.forceClearRuntimeState(player);
      player.getPersistentData().m_128379_("MechDrillBarageBool", false);
      player.getPersistentData().m_128379_("MechShieldBool", false);
      player.getPersistentData().m_128347_("MechDrillNum", 0.0);
      player.getPersistentData().m_128347_("MechDrillNum2", 0.0);
      player.getPersistentData().m_128347_("MechShieldNum2", 0.0);
      if (cap != null) {
         cap.holdability = false;
         cap.holdability1 = false;
         cap.holdability2 = false;
         cap.holdability3 = false;
         cap.holdability4 = false;
         cap.holdability5 = false;
         cap.holdability6 = false;
         cap.holdability7 = false;
         cap.holdability8 = false;
         cap.holdability9 = false;
         cap.holdability10 = false;
         cap.holdability11 = false;
         cap.AbilityToCast = 0.0;
         cap.AbilityNumHeld = 0.0;
         cap.AbilityTickPerformanceFix = false;
         cap.RCT = false;
         cap.MechamaruDrilMoveActive = false;
         cap.MechamaruSheild = false;
         cap.MechDashNum = 0.0;
         cap.syncPlayerVariables(player);
      }
      clearCursedFateAnimation(player);
   }

   private static void clearCursedFateAnimation(ServerPlayer player) {
      NetworkHandler.sendToInstalledClients(
         player, new ClearCursedFateAnimationPacket(player.m_19879_())
      );
   }

   /**
    * Clears motion and the three hurt and death timers, resets pose, and only ever raises health:
    * a player above restoredHealth keeps their health.
    */
   private static void resetTransientState(ServerPlayer player, float restoredHealth) {
      clearMotionCarryover(player);
      player.f_20919_ = 0;
      player.f_20916_ = 0;
      player.f_20917_ = 0;
      resetPoseAndDimensions(player);

      if (player.m_21223_() < restoredHealth) {
         player.m_21153_(restoredHealth);
      }
   }

   /**
    * Same resets as resetTransientState, but health is left alone and clients get a reset packet
    * instead; the flag for standing up is true only when the player is not downed.
    */
   private static void resetTransferState(ServerPlayer player) {
      clearMotionCarryover(player);
      player.f_20919_ = 0;
      player.f_20916_ = 0;
      player.f_20917_ = 0;
      resetPoseAndDimensions(player);
      NetworkHandler.sendToInstalledClients(
         player,
         new ResetClientEntityStatePacket(
            player.m_19879_(),
            Math.max(1.0F, player.m_21223_()),
            shouldClearFire(player),
            false,
            !ReviveCompat.isAnyDowned(player)
         )
      );
   }

   /**
    * Called after an atomic body transfer: records the new form, drops both cached rotations,
    * clears action state only when leaving puppet form, then resets, scrubs and faces the given
    * angles.
    */
   public static void afterAtomicTransfer(ServerPlayer player, boolean inMechamaruForm, float yaw, float pitch) {
      if (inMechamaruForm) {
         IN_MECHAMARU_FORM.add(player.m_20148_());
      } else {
         IN_MECHAMARU_FORM.remove(player.m_20148_());
      }

      PUPPET_ROTATIONS.remove(player.m_20148_());
      CLONE_ROTATIONS.remove(player.m_20148_());
      if (!inMechamaruForm) {
         clearControlledPuppetActionState(player, cursedFateCap(player));
      }
      resetTransferState(player);
      queuePostRestoreScrub(player);
      applyRotation(player, new ProxyDeathHandler.Rotation(yaw, pitch));
   }

   /**
    * Stored under the clone key, so it is used when the player leaves puppet form and by
    * parkedRotation.
    */
   public static void rememberParkedRotation(ServerPlayer player, float yaw, float pitch) {
      CLONE_ROTATIONS.put(player.m_20148_(), new ProxyDeathHandler.Rotation(yaw, pitch));
   }

   /**
    * Returns a two-element array of yaw then pitch, falling back to the given values when no
    * rotation is stored.
    */
   public static float[] parkedRotation(ServerPlayer player, float fallbackYaw, float fallbackPitch) {
      ProxyDeathHandler.Rotation rotation = CLONE_ROTATIONS.get(player.m_20148_());
      if (rotation == null) {
         return new float[]{fallbackYaw, fallbackPitch};
      }

      return new float[]{rotation.yaw(), rotation.pitch()};
   }

   /**
    * An invalid or blank UUID string does nothing; a loaded entity is discarded at once, otherwise
    * the UUID is queued for the join handler.
    */
   public static void discardCloneWhenLoaded(MinecraftServer server, String uuidText) {
      UUID uuid = parseUuid(uuidText);
      if (uuid == null) {
         return;
      }

      Entity loaded = findEntityAcrossDimensions(server, uuidText);
      if (loaded != null) {
         loaded.m_146870_();
         PENDING_CLONE_DISCARDS.remove(uuid);
      } else {
         PENDING_CLONE_DISCARDS.add(uuid);
      }
   }

   /**
    * Zeroes velocity and the fall distance, and sends the zero motion to the player's own client
    * so it does not keep moving.
    */
   private static void clearMotionCarryover(ServerPlayer player) {
      player.m_20256_(Vec3.f_82478_);
      player.f_19789_ = 0.0F;
      player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
   }

   /**
    * Mirrors the player reset for the clone: fire, motion and fall distance cleared, and for
    * living clones timers zeroed, health raised to at least restoredHealth and the pose forced
    * back to standing.
    */
   private static void resetCloneTransientState(Entity entity, float restoredHealth) {
      entity.m_20095_();
      entity.m_7311_(0);
      entity.m_20256_(Vec3.f_82478_);
      entity.f_19789_ = 0.0F;
      if (entity instanceof LivingEntity living) {
         living.f_20919_ = 0;
         living.f_20916_ = 0;
         living.f_20917_ = 0;
         if (living.m_21223_() < restoredHealth) {
            living.m_21153_(restoredHealth);
         }
         if (living instanceof Player clonePlayer) {
            clonePlayer.setForcedPose(null);
         }
         living.m_20124_(Pose.STANDING);
      }
      entity.m_6210_();
   }

   /**
    * At least 1 for living entities; non-living entities report 1.
    */
   private static float restoredCloneHealth(Entity entity) {
      if (entity instanceof LivingEntity living) {
         return Math.max(1.0F, living.m_21223_());
      }
      return 1.0F;
   }

   /**
    * Sends the removal to every player on the server, not only those tracking the entity; a null
    * server or negative id sends nothing.
    */
   private static void removeEntityFromClients(MinecraftServer server, int entityId) {
      if (server == null || entityId < 0) {
         return;
      }
      ClientboundRemoveEntitiesPacket packet = new ClientboundRemoveEntitiesPacket(new int[]{entityId});
      for (ServerPlayer viewer : server.m_6846_().m_11314_()) {
         viewer.f_8906_.m_9829_(packet);
      }
   }

   /**
    * Previous-tick positions, angles and head and body yaw are set to the new values so clients do
    * not interpolate from the old location.
    */
   private static void snapInterpolation(ServerPlayer player, double x, double y, double z, float yaw, float pitch) {
      player.m_19890_(x, y, z, yaw, pitch);
      player.m_20343_(x, y, z);
      player.f_19854_ = x;
      player.f_19855_ = y;
      player.f_19856_ = z;
      player.f_19790_ = x;
      player.f_19791_ = y;
      player.f_19792_ = z;
      player.f_19859_ = yaw;
      player.f_19860_ = pitch;
      player.m_146867_();
      player.f_20885_ = yaw;
      player.f_20886_ = yaw;
      player.f_20883_ = yaw;
      player.f_20884_ = yaw;
   }

   /**
    * A downed player keeps their pose and only has dimensions refreshed; anyone else is forced
    * back to standing.
    */
   private static void resetPoseAndDimensions(ServerPlayer player) {
      if (ReviveCompat.isAnyDowned(player)) {
         player.m_6210_();
         return;
      }

      player.setForcedPose(null);
      player.m_20124_(Pose.STANDING);
      player.m_6210_();
   }

   /**
    * Returns null when the player has no CursedFate capability, which every caller checks.
    */
   private static CursedfateModVariables.PlayerVariables cursedFateCap(ServerPlayer player) {
      AtomicReference<CursedfateModVariables.PlayerVariables> ref = new AtomicReference<>();
      player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(ref::set);
      return ref.get();
   }

   private static boolean isPuppetTechnique(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
      return PuppetTechniqueAccess.hasPuppetManipulationAccess(player, cap);
   }

   /**
    * In puppet form the clone's rotation is cached; otherwise the selected puppet, or the
    * capability's puppet UUID when none is selected, gives the puppet rotation.
    */
   private static void cacheTransferRotations(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
      UUID playerId = player.m_20148_();
      if (cap.InMechamaruForm) {
         Entity clone = findEntityAcrossDimensions(player.m_20194_(), cap.MechamaruPlayeCloneUUID);
         if (clone != null) {
            CLONE_ROTATIONS.put(playerId, ProxyDeathHandler.Rotation.from(clone));
         }
      } else if (isPuppetTechnique(player, cap)) {
         String selectedPuppet = PuppetTracker.selectedPuppetUuid(player);
         Entity puppet = findEntityAcrossDimensions(player.m_20194_(), selectedPuppet.isBlank() ? cap.MechamaruUUID : selectedPuppet);
         if (puppet != null) {
            PUPPET_ROTATIONS.put(playerId, ProxyDeathHandler.Rotation.from(puppet));
         }
      }
   }

   /**
    * Re-queueing resets the countdown to the full six passes rather than adding to it.
    */
   private static void queuePostRestoreScrub(ServerPlayer player) {
      POST_RESTORE_SCRUBS.put(player.m_20148_(), POST_RESTORE_SCRUB_TICKS);
   }

   /**
    * Each END tick repeats the transient reset and client packet, then counts down: a value of 6
    * runs on six ticks, and the entry is removed on the pass that sees 1.
    */
   private static void continuePostRestoreScrub(ServerPlayer player) {
      Integer ticks = POST_RESTORE_SCRUBS.get(player.m_20148_());
      if (ticks == null) {
         return;
      }

      clearMotionCarryover(player);
      player.f_20919_ = 0;
      player.f_20916_ = 0;
      player.f_20917_ = 0;
      resetPoseAndDimensions(player);
      NetworkHandler.sendToInstalledClients(
         player,
         new ResetClientEntityStatePacket(
            player.m_19879_(),
            Math.max(1.0F, player.m_21223_()),
            shouldClearFire(player),
            true,
            !ReviveCompat.isAnyDowned(player)
         )
      );

      if (ticks <= 1) {
         POST_RESTORE_SCRUBS.remove(player.m_20148_());
      } else {
         POST_RESTORE_SCRUBS.put(player.m_20148_(), ticks - 1);
      }
   }

   /**
    * A null rotation does nothing; pitch is clamped to -90..90, so 120 becomes 90, and the angles
    * are applied to the head and body and sent through the player's connection at the current
    * position.
    */
   private static void applyRotation(ServerPlayer player, ProxyDeathHandler.Rotation rotation) {
      if (rotation == null) {
         return;
      }

      float yaw = Mth.m_14177_(rotation.yaw());
      float pitch = Mth.m_14036_(rotation.pitch(), -90.0F, 90.0F);
      player.m_146922_(yaw);
      player.m_146926_(pitch);
      player.m_5616_(yaw);
      player.m_5618_(yaw);
      player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(), yaw, pitch);
   }

   /**
    * Fire is cleared on clients only when no fire ticks remain on the server.
    */
   private static boolean shouldClearFire(ServerPlayer player) {
      return player.m_20094_() <= 0;
   }

   /**
    * Both entity ids are the player, and the puppet end reuses the clone's yaw and pitch, so only
    * the positions differ.
    */
   private static void sendRestoreVisuals(
      ServerPlayer player, double cloneX, double cloneY, double cloneZ, float cloneYaw, float clonePitch, double puppetX, double puppetY, double puppetZ
   ) {
      NetworkHandler.sendToInstalledClients(
         player,
         new TransferVisualsPacket(
            player.m_19879_(),
            cloneX,
            cloneY,
            cloneZ,
            cloneYaw,
            clonePitch,
            player.m_19879_(),
            puppetX,
            puppetY,
            puppetZ,
            cloneYaw,
            clonePitch,
            false
         )
      );
   }

   /**
    * A stored pre-transfer health of zero or less means max health; the result is clamped to
    * 1..max, so 30 with max 20 gives 20 and 0.5 gives 1.
    */
   private static float restoredHealth(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
      float stored = (float)cap.PlayerHealthPre;
      if (stored <= 0.0F) {
         stored = player.m_21233_();
      }

      return Mth.m_14036_(stored, 1.0F, player.m_21233_());
   }

   private static void dropControlledPuppetItem(ServerPlayer player) {
      dropControlledPuppetItem(player, null);
   }

   /**
    * Drops the puppet item, its trace and its variant upgrade at the context location or, without
    * a context, at the player; a null drop level drops nothing.
    */
   private static void dropControlledPuppetItem(ServerPlayer player, ProxyDeathHandler.PuppetRestoreContext context) {
      ServerLevel level = context == null ? player.m_284548_() : context.dropLevel();
      if (level == null) {
         return;
      }

      PuppetVariant variant = PuppetVariantManager.controlledVariant(player);
      double x = context == null ? player.m_20185_() : context.dropX();
      double y = context == null ? player.m_20186_() : context.dropY();
      double z = context == null ? player.m_20189_() : context.dropZ();
      CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
      ItemEntity item = new ItemEntity(level, x, y, z, new ItemStack((ItemLike)CursedfateModItems.MECHAMARU_ITEM.get()));
      // A ten-tick pickup delay before the item can be collected.
      item.m_32010_(10);
      level.m_7967_(item);
      PuppetTraceCompassHandler.dropTrace(player, level, x, y, z, cap);
      // The upgrade is spawned 0.45 blocks above the item.
      PuppetVariantManager.dropUpgradeAt(level, x, y + 0.45, z, variant);
   }

   /**
    * Returns null only when neither the stored dimension nor the player's current level is a
    * server level.
    */
   private static ProxyDeathHandler.RestoreTarget resolveRestoreTarget(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
      Entity clone = findEntityAcrossDimensions(player.m_20194_(), cap.MechamaruPlayeCloneUUID);
      if (clone != null && clone.m_9236_() instanceof ServerLevel cloneLevel) {
         return new ProxyDeathHandler.RestoreTarget(
            cloneLevel, clone.m_20185_(), clone.m_20186_(), clone.m_20189_(), clone.m_146908_(), clone.m_146909_(), clone
         );
      }

      ServerLevel level = levelFromId(player.m_20194_(), cap.DimensionMechamaruPlayerID);
      if (level == null && player.m_9236_() instanceof ServerLevel currentLevel) {
         level = currentLevel;
      }
      if (level == null) {
         return null;
      }

      // Each stored coordinate is used only if finite; a NaN stored X falls back to the player's
      // current X.
      double x = finiteOr(player.m_20185_(), cap.CoordsOfCloneX);
      double y = finiteOr(player.m_20186_(), cap.CoordsOfCloneY);
      double z = finiteOr(player.m_20189_(), cap.CoordsOfCloneZ);
      ProxyDeathHandler.Rotation rotation = CLONE_ROTATIONS.get(player.m_20148_());
      float yaw = rotation == null ? player.m_146908_() : rotation.yaw();
      float pitch = rotation == null ? player.m_146909_() : rotation.pitch();
      return new ProxyDeathHandler.RestoreTarget(level, x, y, z, yaw, pitch, null);
   }

   /**
    * Blank input or a string of two quote characters means no dimension; a malformed id is caught
    * and also gives null.
    */
   private static ServerLevel levelFromId(MinecraftServer server, String dimensionId) {
      if (server == null || dimensionId == null || dimensionId.isBlank() || "\"\"".equals(dimensionId)) {
         return null;
      }

      try {
         ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dimensionId));
         return server.m_129880_(key);
      } catch (RuntimeException ignored) {
         return null;
      }
   }

   /**
    * Arguments are fallback first, then the value to check.
    */
   private static double finiteOr(double fallback, double value) {
      return Double.isFinite(value) ? value : fallback;
   }

   /**
    * Searches each server level in iteration order and returns the first match, or null when none
    * holds the entity.
    */
   private static Entity findEntityAcrossDimensions(MinecraftServer server, String uuidText) {
      if (server == null || uuidText == null || uuidText.isBlank() || "\"\"".equals(uuidText)) {
         return null;
      }

      UUID uuid = parseUuid(uuidText);
      if (uuid == null) {
         return null;
      }

      for (ServerLevel level : server.m_129785_()) {
         Entity found = level.m_8791_(uuid);
         if (found != null) {
            return found;
         }
      }
      return null;
   }

   /**
    * Returns null for null, blank or two-quote input, and for any string that is not a valid UUID
    * instead of throwing.
    */
   private static UUID parseUuid(String uuidText) {
      if (uuidText == null || uuidText.isBlank() || "\"\"".equals(uuidText)) {
         return null;
      }

      try {
         return UUID.fromString(uuidText);
      } catch (IllegalArgumentException ignored) {
         return null;
      }
   }

   /**
    * Where the puppet item drops and where the puppet was active, given by callers that know the
    * puppet's real location.
    */
   private record PuppetRestoreContext(
      ServerLevel dropLevel, double dropX, double dropY, double dropZ, double activeX, double activeY, double activeZ
   ) {
   }

   /**
    * Where and how the player is restored; cloneEntity is null when the target came from stored
    * coordinates.
    */
   private record RestoreTarget(ServerLevel level, double x, double y, double z, float yaw, float pitch, Entity cloneEntity) {
   }

   /**
    * A yaw and pitch pair, captured from an entity's current angles by from.
    */
   private static record Rotation(float yaw, float pitch) {
      private static ProxyDeathHandler.Rotation from(Entity entity) {
         return new ProxyDeathHandler.Rotation(entity.m_146908_(), entity.m_146909_());
      }
   }
}
