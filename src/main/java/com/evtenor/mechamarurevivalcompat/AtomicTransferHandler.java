package com.evtenor.mechamarurevivalcompat;

import com.evtenor.mechamarurevivalcompat.camera.MechamaruCameraManager;
import com.evtenor.mechamarurevivalcompat.config.MechamaruServerConfig;
import com.evtenor.mechamarurevivalcompat.network.CapturePuppetSnapshotPacket;
import com.evtenor.mechamarurevivalcompat.network.ControlledPuppetStatePacket;
import com.evtenor.mechamarurevivalcompat.network.ControlledPuppetVisualPacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.network.OpenPuppetSelectionPacket;
import com.evtenor.mechamarurevivalcompat.network.TransferVisualsPacket;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetSelectionEntry;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetTracker;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariantAbilityHandler;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariantManager;

import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.init.CursedfateModEntities;
import cursedfate.init.CursedfateModMobEffects;
import cursedfate.network.CursedfateModVariables;
import cursedfate.procedures.AbilityCooldownSetProcedure;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mechamaru_additions")
public final class AtomicTransferHandler {
   /**
    * Persistent-data key holding the game tick of the last transfer that charged a cooldown;
    * wasTransferJustHandled reads it to block a monitor open within 8 ticks of that transfer.
    */
   private static final String LAST_TRANSFER_TICK_TAG = "MechamaruAdditionsLastTransferTick";
   /**
    * AbilityToCast must equal this value exactly for canUseResolvedTransfer to pass, and it is
    * also the low end of the 44 to 49 range that isMechamaruAbility treats as the puppet ability
    * family.
    */
   private static final double TRANSFER_ABILITY = 44.0;
   /**
    * Cursed energy charged per charged transfer into or between puppets; with less energy the
    * transfer stops silently before anything is spawned. Returning to the original body never
    * charges it.
    */
   private static final double TRANSFER_COST = 50.0;
   /**
    * A queued transfer starts at attempt 0 and is given up once a check finds the puppet still
    * missing at attempt 24, so there are 25 checks about 5 ticks apart, roughly 125 ticks in all.
    */
   private static final int PUPPET_LOAD_RETRY_LIMIT = 24;
   private static final int PUPPET_LOAD_RETRY_DELAY = 5;
   /**
    * Window in game ticks after authorizeTransfer during which a selection or look packet may
    * still transfer, even once AbilityToCast no longer holds the transfer ability.
    */
   private static final int TRANSFER_AUTHORIZATION_TICKS = 200;
   /**
    * While the player controls a puppet, a cast at tick 1000 opens the monitor at tick 1002 at the
    * earliest.
    */
   private static final int CONTROLLED_MONITOR_OPEN_DELAY = 2;
   /**
    * Lifetime of a shift intent: one accepted at tick 500 still counts through tick 520 and is
    * dropped at 521.
    */
   private static final int SHIFT_TRANSFER_INTENT_TICKS = 20;
   /**
    * At most one queued transfer per player; a new put replaces the old entry, attempts and slot
    * included.
    */
   private static final Map<UUID, AtomicTransferHandler.PendingPuppetTransfer> PENDING_PUPPET_TRANSFERS = new ConcurrentHashMap<>();
   private static final Map<UUID, AtomicTransferHandler.PendingControlledMonitorOpen> PENDING_CONTROLLED_MONITOR_OPENS = new ConcurrentHashMap<>();
   /**
    * Maps a player UUID to the game tick after which that player's shift intent no longer counts.
    */
   private static final Map<UUID, Long> SHIFT_TRANSFER_INTENTS = new ConcurrentHashMap<>();
   /**
    * Never swept by the tick; expired entries go only when hasTransferAuthorization sees them, on
    * logout or at server stop.
    */
   private static final Map<UUID, AtomicTransferHandler.TransferAuthorization> TRANSFER_AUTHORIZATIONS = new ConcurrentHashMap<>();
   /**
    * Slots copied onto the parked clone so it shows the owner's held items and armour.
    */
   private static final EquipmentSlot[] PARKED_BODY_EQUIPMENT = new EquipmentSlot[]{
      EquipmentSlot.MAINHAND,
      EquipmentSlot.OFFHAND,
      EquipmentSlot.HEAD,
      EquipmentSlot.CHEST,
      EquipmentSlot.LEGS,
      EquipmentSlot.FEET
   };

   private AtomicTransferHandler() {
   }

   /**
    * Works only in the END phase and only while one of the three tick-driven maps has entries, so
    * an idle server does nothing here. Expired intents are cleared first, so a stale intent cannot
    * turn a monitor open into a return in the same tick.
    */
   @SubscribeEvent
   public static void onServerTick(TickEvent.ServerTickEvent event) {
      if (event.phase == TickEvent.Phase.END
         && (!PENDING_PUPPET_TRANSFERS.isEmpty()
            || !PENDING_CONTROLLED_MONITOR_OPENS.isEmpty()
            || !SHIFT_TRANSFER_INTENTS.isEmpty())) {
         MinecraftServer server = event.getServer();
         clearExpiredShiftTransferIntents(server);
         processPendingControlledMonitorOpens(server);
         processPendingPuppetTransfers(server);
      }
   }

   /**
    * Drops every per-player entry, so no queued transfer, delayed monitor or authorization acts on
    * the player's next session.
    */
   @SubscribeEvent
   public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      UUID playerId = event.getEntity().m_20148_();
      PENDING_PUPPET_TRANSFERS.remove(playerId);
      PENDING_CONTROLLED_MONITOR_OPENS.remove(playerId);
      SHIFT_TRANSFER_INTENTS.remove(playerId);
      TRANSFER_AUTHORIZATIONS.remove(playerId);
   }

   @SubscribeEvent
   public static void onServerStopping(ServerStoppingEvent event) {
      PENDING_PUPPET_TRANSFERS.clear();
      PENDING_CONTROLLED_MONITOR_OPENS.clear();
      SHIFT_TRANSFER_INTENTS.clear();
      TRANSFER_AUTHORIZATIONS.clear();
   }

   /**
    * Removing entries while iterating is allowed because ConcurrentHashMap iterators are weakly
    * consistent. An offline player's entry is removed whatever the time, so the fallback level
    * time only avoids a null dereference.
    */
   private static void clearExpiredShiftTransferIntents(MinecraftServer server) {
      for (Map.Entry<UUID, Long> entry : SHIFT_TRANSFER_INTENTS.entrySet()) {
         ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
         long now = player == null ? server.m_129783_().m_46467_() : player.m_284548_().m_46467_();
         if (player == null || now > entry.getValue()) {
            SHIFT_TRANSFER_INTENTS.remove(entry.getKey());
         }
      }
   }

   // Retries transfers to puppets whose chunk was just requested, until the puppet loads or the retry limit is hit.
   private static void processPendingPuppetTransfers(MinecraftServer server) {
      // Each entry is checked once per tick but acted on only once its nextTick is reached;
      // players who went offline or lost the technique are dropped without any further action.
      for (Map.Entry<UUID, AtomicTransferHandler.PendingPuppetTransfer> pendingEntry : PENDING_PUPPET_TRANSFERS.entrySet()) {
         ServerPlayer player = server.m_6846_().m_11259_(pendingEntry.getKey());
         if (player == null) {
            PENDING_PUPPET_TRANSFERS.remove(pendingEntry.getKey());
         } else {
            AtomicTransferHandler.PendingPuppetTransfer pending = pendingEntry.getValue();
            long now = player.m_284548_().m_46467_();
            if (now >= pending.nextTick()) {
               CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
               if (!hasPuppetTechnique(player, cap)) {
                  PENDING_PUPPET_TRANSFERS.remove(pendingEntry.getKey());
               } else {
                  Entity puppet = PuppetTracker.findTrackedPuppet(player, pending.puppetUuid());
                  // The entry is removed before acting, so if the transfer below queues a new
                  // retry, that new entry is not wiped by this pass.
                  if (puppet instanceof UltimateMechamaruEntity) {
                     PENDING_PUPPET_TRANSFERS.remove(pendingEntry.getKey());
                     // Quiet entries come from a resume after logout and go through the uncharged
                     // resume path. The others first write back the remembered slot and then
                     // transfer without re-checking readiness, since the cast was already checked
                     // when it was queued.
                     if (pending.quiet()) {
                        resumePuppetAfterLogout(player, pending.puppetUuid());
                     } else {
                        restoreAuthorizedSlot(player, cap, pending.slot());
                        transferToSelectedPuppet(player, pending.puppetUuid(), false);
                     }
                  } else if (pending.attempts() >= PUPPET_LOAD_RETRY_LIMIT) {
                     PENDING_PUPPET_TRANSFERS.remove(pendingEntry.getKey());
                     if (canMarkMissingRequestedPuppetDestroyed(player, pending.puppetUuid())) {
                        PuppetTracker.markPuppetDestroyed(player, pending.puppetUuid());
                     }

                     NetworkHandler.sendToPlayer(player, new OpenPuppetSelectionPacket(PuppetTracker.selectionEntries(player)));
                  } else {
                     // The chunk is requested again on every retry because the ticket added by
                     // loadChunkForTransfer lasts only a short while; the entry is replaced with
                     // attempts plus one and a nextTick 5 ticks on.
                     requestPuppetChunk(player, cap, pending.puppetUuid());
                     PENDING_PUPPET_TRANSFERS.put(
                        pendingEntry.getKey(),
                        new AtomicTransferHandler.PendingPuppetTransfer(
                           pending.puppetUuid(), pending.attempts() + 1, now + PUPPET_LOAD_RETRY_DELAY, pending.quiet(), pending.slot()
                        )
                     );
                  }
               }
            }
         }
      }
   }

   /**
    * Each due entry is removed first and then every gate is checked again, because the form,
    * technique, self-destruct arming or switch cooldown can change during the delay. Shift input
    * that arrived meanwhile returns the player to their body instead; otherwise the monitor opens
    * only while the authorization is still valid.
    */
   private static void processPendingControlledMonitorOpens(MinecraftServer server) {
      for (Map.Entry<UUID, AtomicTransferHandler.PendingControlledMonitorOpen> pendingEntry : PENDING_CONTROLLED_MONITOR_OPENS.entrySet()) {
         ServerPlayer player = server.m_6846_().m_11259_(pendingEntry.getKey());
         if (player == null) {
            PENDING_CONTROLLED_MONITOR_OPENS.remove(pendingEntry.getKey());
         } else {
            AtomicTransferHandler.PendingControlledMonitorOpen pending = pendingEntry.getValue();
            long now = player.m_284548_().m_46467_();
            if (now >= pending.openTick()) {
               PENDING_CONTROLLED_MONITOR_OPENS.remove(pendingEntry.getKey());
               CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
               if (cap != null && cap.InMechamaruForm && hasPuppetTechnique(player, cap)) {
                  if (!PuppetSelfDestructHandler.isArmed(player)
                     && !player.m_21023_(CursedfateModMobEffects.MECHAMARU_SWITCH_COOLDOWN.get())) {
                     if (hasShiftTransferInput(player)) {
                        returnToOriginalWithEffects(player);
                     } else if (hasTransferAuthorization(player, cap)) {
                        openMonitor(player);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * The line count is the larger of ChantNumber and ChantNum divided by 6, rounded up. For
    * example, ChantNum 13 gives ceil(2.17) = 3 lines, but with Chant false, ChantDamageBoost 1.0
    * and ChantNumber 0 the second test fails, so the result is false. A null capability is never a
    * triple chant.
    */
   private static boolean hasTripleChant(CursedfateModVariables.PlayerVariables cap) {
      if (cap == null) {
         return false;
      } else {
         double lines = Math.max(cap.ChantNumber, cap.ChantNum > 0.0 ? Math.ceil(cap.ChantNum / 6.0) : 0.0);
         return lines >= 3.0 && (cap.Chant || cap.ChantDamageBoost > 1.0 || cap.ChantNumber >= 3.0);
      }
   }

   /**
    * Inclusive range 44 to 49, used only to decide when to show the missing-technique message.
    */
   private static boolean isMechamaruAbility(double ability) {
      return ability >= TRANSFER_ABILITY && ability <= 49.0;
   }

   private static boolean isPuppetTechnique(CursedfateModVariables.PlayerVariables cap) {
      return PuppetTechniqueAccess.isNativePuppetManipulation(cap);
   }

   private static boolean hasPuppetTechnique(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
      return PuppetTechniqueAccess.hasPuppetManipulationAccess(player, cap);
   }

   /**
    * Requires the exact transfer ability, an active puppet-manipulation cast, a slot from 1 to 22
    * and a ready cooldown on that slot. For a native puppet user the slot itself must also hold
    * ability 44, unless a base copy signal is present. Example: slot 3 with abilitycooldown3 at 0
    * and AbilityNum3 at 44 passes.
    */
   private static boolean canUseResolvedTransfer(ServerPlayer player, LevelAccessor world, CursedfateModVariables.PlayerVariables cap) {
      if (cap == null || cap.AbilityToCast != TRANSFER_ABILITY || !PuppetTechniqueAccess.isActivePuppetManipulationCast(player, cap)) {
         return false;
      } else {
         int slot = transferSlot(cap);
         return slot >= 1 && slot <= 22 && cooldownReady(world, cap, slot)
            ? !isPuppetTechnique(cap) || abilityForSlot(cap, slot) == TRANSFER_ABILITY || PuppetTechniqueAccess.hasBaseCopySignal(cap)
            : false;
      }
   }

   /**
    * True either for a live transfer cast or for a stored authorization that is still valid.
    */
   private static boolean canUseTransferSelection(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
      return canUseResolvedTransfer(player, player.m_9236_(), cap) || hasTransferAuthorization(player, cap);
   }

   /**
    * Records the slot with an expiry of now + 200. A slot outside 1 to 22 stores nothing and
    * leaves any older authorization in place.
    */
   private static void authorizeTransfer(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
      int slot = transferSlot(cap);
      if (slot >= 1 && slot <= 22) {
         TRANSFER_AUTHORIZATIONS.put(
            player.m_20148_(), new AtomicTransferHandler.TransferAuthorization(slot, player.m_284548_().m_46467_() + TRANSFER_AUTHORIZATION_TICKS)
         );
      }
   }

   /**
    * An authorization set at tick 500 expires at 700 and still passes at 700; at 701 it is removed
    * and false is returned. Technique access and the stored slot's cooldown are checked again on
    * each call, so a cooldown started elsewhere blocks it.
    */
   private static boolean hasTransferAuthorization(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
      AtomicTransferHandler.TransferAuthorization authorization = TRANSFER_AUTHORIZATIONS.get(player.m_20148_());
      if (authorization == null) {
         return false;
      } else if (player.m_284548_().m_46467_() > authorization.expiresTick()) {
         TRANSFER_AUTHORIZATIONS.remove(player.m_20148_());
         return false;
      } else {
         int slot = authorization.slot();
         return slot >= 1 && slot <= 22 && hasPuppetTechnique(player, cap) && cooldownReady(player.m_9236_(), cap, slot);
      }
   }

   /**
    * A live cast refreshes the authorization. Otherwise a stored valid authorization writes its
    * slot back into the capability, so the later cooldown procedure acts on the transfer slot
    * rather than whatever is held now.
    */
   private static boolean prepareAuthorizedTransfer(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
      if (canUseResolvedTransfer(player, player.m_9236_(), cap)) {
         authorizeTransfer(player, cap);
         return true;
      } else {
         AtomicTransferHandler.TransferAuthorization authorization = TRANSFER_AUTHORIZATIONS.get(player.m_20148_());
         // The authorization is read before the validity check, which can remove it; the null test
         // keeps the slot lookup from failing if another thread removed the entry in between.
         if (hasTransferAuthorization(player, cap) && authorization != null) {
            restoreAuthorizedSlot(player, cap, authorization.slot());
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Slot 0, as stored by quiet queued transfers, falls outside 1 to 22 and leaves the capability
    * untouched.
    */
   private static void restoreAuthorizedSlot(ServerPlayer player, CursedfateModVariables.PlayerVariables cap, int slot) {
      if (slot >= 1 && slot <= 22) {
         cap.AbilityToCast = TRANSFER_ABILITY;
         cap.AbilityNumHeld = slot;
         cap.syncPlayerVariables(player);
      }
   }

   private static void clearTransferAuthorization(ServerPlayer player) {
      TRANSFER_AUTHORIZATIONS.remove(player.m_20148_());
   }

   /**
    * The intent is stored even when no transfer is usable yet, so a delayed monitor open within 20
    * ticks can still take it as a request to return. When a transfer is usable right now, the
    * player returns at once.
    */
   public static void acceptShiftTransferIntent(ServerPlayer player) {
      if (player != null) {
         CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
         if (cap != null && cap.InMechamaruForm && hasPuppetTechnique(player, cap)) {
            SHIFT_TRANSFER_INTENTS.put(player.m_20148_(), player.m_284548_().m_46467_() + SHIFT_TRANSFER_INTENT_TICKS);
            if (canUseTransferSelection(player, cap)) {
               returnToOriginalFromTransferInput(player);
            }
         }
      }
   }

   private static boolean hasShiftTransferInput(ServerPlayer player) {
      // The stored intent is consulted, and so used up, only when neither live input check is
      // true, because of short-circuit evaluation.
      return player.m_6144_() || player.m_6047_() || consumeShiftTransferIntent(player);
   }

   /**
    * One-shot: the intent is removed whether it had expired or is being used, so a single intent
    * triggers at most one return.
    */
   private static boolean consumeShiftTransferIntent(ServerPlayer player) {
      Long expires = SHIFT_TRANSFER_INTENTS.get(player.m_20148_());
      if (expires == null) {
         return false;
      } else if (player.m_284548_().m_46467_() > expires) {
         SHIFT_TRANSFER_INTENTS.remove(player.m_20148_());
         return false;
      } else {
         SHIFT_TRANSFER_INTENTS.remove(player.m_20148_());
         return true;
      }
   }

   /**
    * The world-wide NoCooldown flag skips the slot check entirely.
    */
   private static boolean cooldownReady(LevelAccessor world, CursedfateModVariables.PlayerVariables cap, int slot) {
      return CursedfateModVariables.MapVariables.get(world).NoCooldown || cooldownForSlot(cap, slot) <= 0.0;
   }

   /**
    * A copied-technique slot from 1 to 22 takes priority. Otherwise AbilityNumHeld is cut to an
    * int, for example 4.0 becomes slot 4. A null capability gives 0, which every caller treats as
    * no slot.
    */
   private static int transferSlot(CursedfateModVariables.PlayerVariables cap) {
      int copiedSlot = PuppetTechniqueAccess.activeTransferSlot(cap);
      return copiedSlot >= 1 && copiedSlot <= 22 ? copiedSlot : cap == null ? 0 : (int)cap.AbilityNumHeld;
   }

   /**
    * Slots outside 1 to 22 give 0.0, which never equals the transfer ability, so the per-slot
    * check in canUseResolvedTransfer fails for them.
    */
   private static double abilityForSlot(CursedfateModVariables.PlayerVariables cap, int slot) {
      return switch (slot) {
         case 1 -> cap.AbilityNum1;
         case 2 -> cap.AbilityNum2;
         case 3 -> cap.AbilityNum3;
         case 4 -> cap.AbilityNum4;
         case 5 -> cap.AbilityNum5;
         case 6 -> cap.AbilityNum6;
         case 7 -> cap.AbilityNum7;
         case 8 -> cap.AbilityNum8;
         case 9 -> cap.AbilityNum9;
         case 10 -> cap.AbilityNum10;
         case 11 -> cap.AbilityNum11;
         case 12 -> cap.AbilityNum12;
         case 13 -> cap.AbilityNum13;
         case 14 -> cap.AbilityNum14;
         case 15 -> cap.AbilityNum15;
         case 16 -> cap.AbilityNum16;
         case 17 -> cap.AbilityNum17;
         case 18 -> cap.AbilityNum18;
         case 19 -> cap.AbilityNum19;
         case 20 -> cap.AbilityNum20;
         case 21 -> cap.AbilityNum21;
         case 22 -> cap.AbilityNum22;
         default -> 0.0;
      };
   }

   // Unknown slots count as still cooling down.
   private static double cooldownForSlot(CursedfateModVariables.PlayerVariables cap, int slot) {
      // The default of 1.0 is above 0, so cooldownReady fails for such slots unless NoCooldown is
      // set.
      return switch (slot) {
         case 1 -> cap.abilitycooldown1;
         case 2 -> cap.abilitycooldown2;
         case 3 -> cap.abilitycooldown3;
         case 4 -> cap.abilitycooldown4;
         case 5 -> cap.abilitycooldown5;
         case 6 -> cap.abilitycooldown6;
         case 7 -> cap.abilitycooldown7;
         case 8 -> cap.abilitycooldown8;
         case 9 -> cap.abilitycooldown9;
         case 10 -> cap.abilitycooldown10;
         case 11 -> cap.abilitycooldown11;
         case 12 -> cap.abilitycooldown12;
         case 13 -> cap.abilitycooldown13;
         case 14 -> cap.abilitycooldown14;
         case 15 -> cap.abilitycooldown15;
         case 16 -> cap.abilitycooldown16;
         case 17 -> cap.abilitycooldown17;
         case 18 -> cap.abilitycooldown18;
         case 19 -> cap.abilitycooldown19;
         case 20 -> cap.abilitycooldown20;
         case 21 -> cap.abilitycooldown21;
         case 22 -> cap.abilitycooldown22;
         default -> 1.0;
      };
   }

   /**
    * Resets every chant field to its neutral value, so hasTripleChant is false afterwards and the
    * same chant cannot start self-destruct twice.
    */
   private static void consumeChant(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
      cap.Chant = false;
      cap.ChantNum = 0.0;
      cap.ChantNumber = 0.0;
      cap.ChantTickDown = 0.0;
      cap.ChantDamageBoost = 1.0;
      cap.syncPlayerVariables(player);
   }

   /**
    * The result tells the caller whether the cast was handled here. It is false only on the client
    * side, for a non-server-player entity, or when a resolved transfer cannot be used. The
    * branches are checked in a fixed order: missing technique, self-destruct armed, downed while
    * controlling, switch cooldown, then triple-chant self-destruct, shift return, delayed monitor,
    * or a direct transfer.
    */
   public static boolean tryTransfer(LevelAccessor world, double x, double y, double z, Entity entity) {
      if (entity instanceof ServerPlayer player && !world.m_5776_()) {
         CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
         // A puppet-family ability cast without an active puppet-manipulation cast or a valid
         // authorization shows a message, clears the authorization and intent, and still returns
         // true.
         if (cap != null
            && isMechamaruAbility(cap.AbilityToCast)
            && !PuppetTechniqueAccess.isActivePuppetManipulationCast(player, cap)
            && !hasTransferAuthorization(player, cap)) {
            clearTransferAuthorization(player);
            SHIFT_TRANSFER_INTENTS.remove(player.m_20148_());
            player.m_5661_(Component.m_237113_("Puppet Manipulation required."), true);
            return true;
         } else if (!canUseResolvedTransfer(player, world, cap)) {
            return false;
         } else {
            // Any remote camera view ends before every outcome below, including the early returns.
            MechamaruCameraManager.stopRemoteView(player);
            if (PuppetSelfDestructHandler.isArmed(player)) {
               return true;
            } else if (cap.InMechamaruForm && ReviveCompat.isAnyDowned(player)) {
               ProxyDeathHandler.restoreMechamaruUser(player);
               return true;
            } else if (player.m_21023_(CursedfateModMobEffects.MECHAMARU_SWITCH_COOLDOWN.get())) {
               return true;
            } else {
               // Authorization comes before the branches below, so the monitor or selection
               // packets that follow can finish within the 200-tick window.
               authorizeTransfer(player, cap);
               if (cap.InMechamaruForm && hasTripleChant(cap) && PuppetSelfDestructHandler.isEnabled(player)) {
                  consumeChant(player, cap);
                  PuppetSelfDestructHandler.start(player);
                  // Starting self-destruct cancels the authorization, so the same cast cannot also
                  // transfer afterwards.
                  clearTransferAuthorization(player);
                  return true;
               } else if (cap.InMechamaruForm && hasShiftTransferInput(player)) {
                  returnToOriginalWithEffects(player);
                  return true;
               } else {
                  // While controlling a puppet, the monitor opens a few ticks later so a shift input can still arrive.
                  if (cap.InMechamaruForm) {
                     // The player is not moved here; processPendingControlledMonitorOpens decides
                     // two ticks later between returning and opening the monitor.
                     PENDING_CONTROLLED_MONITOR_OPENS.put(
                        player.m_20148_(), new AtomicTransferHandler.PendingControlledMonitorOpen(player.m_284548_().m_46467_() + CONTROLLED_MONITOR_OPEN_DELAY)
                     );
                  } else {
                     // When not controlling a puppet, the player goes straight into one, or to the
                     // selection screen when there are several.
                     transferToPuppet(player, cap, world);
                  }

                  return true;
               }
            }
         }
      } else {
         return false;
      }
   }

   public static boolean returnToOriginal(ServerPlayer player) {
      return returnToOriginal(player, false);
   }

   public static boolean returnToOriginalWithEffects(ServerPlayer player) {
      return returnToOriginal(player, true);
   }

   /**
    * Refused while self-destruct is armed or when not controlling a puppet. No authorization or
    * cooldown is checked here, so callers of the public wrappers must gate readiness themselves.
    */
   private static boolean returnToOriginal(ServerPlayer player, boolean showEffects) {
      if (PuppetSelfDestructHandler.isArmed(player)) {
         return false;
      } else {
         CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
         if (cap != null && cap.InMechamaruForm) {
            MechamaruCameraManager.stopRemoteView(player);
            return transferToOriginal(player, cap, player.m_9236_(), showEffects);
         } else {
            return false;
         }
      }
   }

   /**
    * With a triple chant ready while controlling, self-destruct starts only if a transfer can be
    * prepared; otherwise, or without the chant, openMonitor runs with its own checks.
    */
   public static void openMonitorFromTransferInput(ServerPlayer player) {
      MechamaruCameraManager.stopRemoteView(player);
      CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
      if (cap != null && cap.InMechamaruForm && hasPuppetTechnique(player, cap) && hasTripleChant(cap) && PuppetSelfDestructHandler.isEnabled(player)) {
         if (!prepareAuthorizedTransfer(player, cap)) {
            openMonitor(player);
         } else {
            consumeChant(player, cap);
            PuppetSelfDestructHandler.start(player);
            clearTransferAuthorization(player);
         }
      } else {
         openMonitor(player);
      }
   }

   public static void returnToOriginalFromTransferInput(ServerPlayer player) {
      CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
      // Returns only when a live cast or a stored authorization allows a transfer, so a stray
      // intent after the window closes does nothing.
      if (cap != null && cap.InMechamaruForm && prepareAuthorizedTransfer(player, cap)) {
         MechamaruCameraManager.stopRemoteView(player);
         returnToOriginalWithEffects(player);
      }
   }

   /**
    * Skips the self-destruct armed check, so it still works while self-destruct is armed, and
    * passes showEffects false, so no sounds, mastery, cooldown or authorization changes happen.
    */
   static boolean returnToOriginalForDetonation(ServerPlayer player) {
      CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
      return cap != null && cap.InMechamaruForm ? transferToOriginal(player, cap, player.m_9236_(), false) : false;
   }

   /**
    * Opens nothing while self-destruct is armed, without technique access, or while a triple chant
    * with self-destruct enabled is pending in puppet form. When the player is not controlling, it
    * also opens nothing within 8 ticks of a transfer that charged a cooldown.
    */
   public static void openMonitor(ServerPlayer player) {
      if (!PuppetSelfDestructHandler.isArmed(player)) {
         CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
         if (hasPuppetTechnique(player, cap)) {
            if (cap == null || !cap.InMechamaruForm || !hasTripleChant(cap) || !PuppetSelfDestructHandler.isEnabled(player)) {
               if (cap == null || cap.InMechamaruForm || !wasTransferJustHandled(player)) {
                  List<PuppetSelectionEntry> puppets = PuppetTracker.selectionEntries(player);
                  // A base puppet counts when MechamaruUUID is not null, blank or a bare pair of
                  // quote characters, the same rule used for every UUID string in this class.
                  boolean hasBasePuppet = cap != null && cap.MechamaruUUID != null && !cap.MechamaruUUID.isBlank() && !"\"\"".equals(cap.MechamaruUUID);
                  boolean hasCleanupScreens = PuppetTracker.hasPuppetCleanupScreens(player);
                  // With no puppets, no cleanup screens, no base puppet and not controlling, the
                  // camera menu opens when it has entries and a message appears otherwise. In
                  // every other case the selection packet is sent, with a chat listing when the
                  // send reports false.
                  if (puppets.isEmpty() && !hasCleanupScreens && !hasBasePuppet && (cap == null || !cap.InMechamaruForm)) {
                     if (!MechamaruCameraManager.entries(player).isEmpty()) {
                        MechamaruCameraManager.open(player);
                     } else {
                        player.m_5661_(Component.m_237113_("You need a Puppet first."), true);
                     }
                  } else if (!NetworkHandler.sendToPlayer(player, new OpenPuppetSelectionPacket(puppets))) {
                     sendPuppetList(player, puppets);
                  }
               }
            }
         }
      }
   }

   /**
    * Used for client selections: the transfer must be prepared and the switch cooldown absent.
    */
   public static void transferToSelectedPuppet(ServerPlayer player, String puppetUuid) {
      transferToSelectedPuppet(player, puppetUuid, true);
   }

   /**
    * Skips readiness and switch-cooldown checks; the queued retry in processPendingPuppetTransfers
    * uses the same path after restoring the slot.
    */
   public static void transferToDeployedPuppet(ServerPlayer player, String puppetUuid) {
      transferToSelectedPuppet(player, puppetUuid, false);
   }

   private static void transferToSelectedPuppet(ServerPlayer player, String puppetUuid, boolean checkTransferReady) {
      if (!PuppetSelfDestructHandler.isArmed(player)) {
         CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
         if (hasPuppetTechnique(player, cap)
            && (
               !checkTransferReady
                  || prepareAuthorizedTransfer(player, cap) && !player.m_21023_(CursedfateModMobEffects.MECHAMARU_SWITCH_COOLDOWN.get())
            )) {
            MechamaruCameraManager.stopRemoteView(player);
            // In puppet form the player swaps to another puppet. Otherwise the puppet must first
            // be selected in the tracker, and on failure the message and a fresh selection list
            // are sent.
            if (cap.InMechamaruForm) {
               transferControlledToPuppet(player, cap, player.m_9236_(), puppetUuid);
            } else if (!PuppetTracker.selectPuppet(player, puppetUuid)) {
               player.m_5661_(Component.m_237113_("That Puppet is no longer controllable."), true);
               NetworkHandler.sendToPlayer(player, new OpenPuppetSelectionPacket(PuppetTracker.selectionEntries(player)));
            } else {
               transferToPuppet(player, cap, player.m_9236_(), puppetUuid);
            }
         }
      }
   }

   /**
    * Puts a player back into a puppet without any charge. It runs only when not armed, not downed,
    * not already controlling and when the UUID is usable.
    */
   public static void resumePuppetAfterLogout(ServerPlayer player, String puppetUuid) {
      if (!PuppetSelfDestructHandler.isArmed(player)) {
         if (puppetUuid != null && !puppetUuid.isBlank() && !"\"\"".equals(puppetUuid)) {
            if (ReviveCompat.isAnyDowned(player)) {
               return;
            }

            CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
            if (hasPuppetTechnique(player, cap) && !cap.InMechamaruForm) {
               MechamaruCameraManager.stopRemoteView(player);
               if (PuppetTracker.selectPuppet(player, puppetUuid)) {
                  // normalTransfer false means no energy check or cost, no sounds, cooldown,
                  // mastery or visuals, and the authorization is left alone.
                  transferToPuppet(player, cap, player.m_9236_(), puppetUuid, false);
               }
            }
         }
      }
   }

   /**
    * Looks up the entity id in the player's current level and proceeds only for a puppet whose
    * owner UUID equals the player's and that the tracker accepts for registration.
    */
   public static void transferToLookedPuppet(ServerPlayer player, int entityId) {
      if (!PuppetSelfDestructHandler.isArmed(player)) {
         CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
         if (hasPuppetTechnique(player, cap) && prepareAuthorizedTransfer(player, cap) && !player.m_21023_(CursedfateModMobEffects.MECHAMARU_SWITCH_COOLDOWN.get())) {
            MechamaruCameraManager.stopRemoteView(player);
            if (player.m_9236_() instanceof ServerLevel level) {
               // A ready triple chant takes precedence over the looked-at target, as in
               // tryTransfer.
               if (cap.InMechamaruForm && hasTripleChant(cap) && PuppetSelfDestructHandler.isEnabled(player)) {
                  consumeChant(player, cap);
                  PuppetSelfDestructHandler.start(player);
               } else {
                  Entity target = level.m_6815_(entityId);
                  if (target instanceof UltimateMechamaruEntity puppet) {
                     UUID owner = puppet.m_21805_();
                     if (owner != null && owner.equals(player.m_20148_())) {
                        if (PuppetTracker.registerPuppet(player, puppet, true)) {
                           if (cap.InMechamaruForm) {
                              transferControlledToPuppet(player, cap, player.m_9236_(), puppet.m_20149_());
                           } else {
                              transferToPuppet(player, cap, player.m_9236_(), puppet.m_20149_());
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Shows the selection screen when there are several entries, or when entries exist but all are
    * destroyed. Otherwise it transfers straight away. Example: three entries with one usable and a
    * failed send transfer to that one; zero entries fall through to MechamaruUUID.
    */
   private static void transferToPuppet(ServerPlayer player, CursedfateModVariables.PlayerVariables cap, LevelAccessor world) {
      List<PuppetSelectionEntry> puppets = PuppetTracker.selectionEntries(player);
      List<PuppetSelectionEntry> usablePuppets = puppets.stream().filter(puppet -> !puppet.destroyed()).toList();
      if (puppets.size() > 1 || usablePuppets.isEmpty() && !puppets.isEmpty()) {
         if (NetworkHandler.sendToPlayer(player, new OpenPuppetSelectionPacket(puppets))) {
            return;
         }

         if (usablePuppets.size() == 1) {
            transferToPuppet(player, cap, world, usablePuppets.get(0).uuid());
         } else {
            player.m_5661_(Component.m_237113_("Choose a Puppet with /mechamaruadditions puppets select <slot>, then use Transfer again."), false);
            sendPuppetList(player, puppets);
         }
      } else {
         // With one usable entry its UUID is used; with none, the capability's base puppet UUID is
         // used, which may be blank and then leads to the missing-puppet message.
         String puppetUuid = usablePuppets.size() == 1 ? usablePuppets.get(0).uuid() : cap.MechamaruUUID;
         transferToPuppet(player, cap, world, puppetUuid);
      }
   }

   private static void transferToPuppet(ServerPlayer player, CursedfateModVariables.PlayerVariables cap, LevelAccessor world, String puppetUuid) {
      transferToPuppet(player, cap, world, puppetUuid, true);
   }

   // Leaves a clone at the player's position and moves the player into the puppet's place.
   private static void transferToPuppet(
      ServerPlayer player, CursedfateModVariables.PlayerVariables cap, LevelAccessor world, String puppetUuid, boolean normalTransfer
   ) {
      // The UUID must not be null, blank or a bare pair of quotes; otherwise a charged transfer
      // shows a message and sets a cooldown of 2.
      if (puppetUuid != null && !puppetUuid.isBlank() && !"\"\"".equals(puppetUuid)) {
         Entity puppet = PuppetTracker.findTrackedPuppet(player, puppetUuid);
         boolean requestedPuppetChunk = false;
         // An untracked puppet gets its chunk requested and is searched for again, because
         // loadChunkForTransfer loads the chunk right away and the puppet may now be found.
         if (puppet == null) {
            requestedPuppetChunk = requestPuppetChunk(player, cap, puppetUuid);
            puppet = PuppetTracker.findTrackedPuppet(player, puppetUuid);
         }

         // Still missing: handleMissingRequestedPuppet queues a retry when a chunk was requested
         // and otherwise reports the puppet as unavailable.
         if (puppet == null) {
            handleMissingRequestedPuppet(player, world, puppetUuid, requestedPuppetChunk, normalTransfer);
         } else {
            // The energy check comes after the lookup but before any world change, so too little
            // energy never leaves a clone behind.
            if (normalTransfer && cap.CursedEnegry < TRANSFER_COST) {
               return;
            }

            if (player.m_9236_() instanceof ServerLevel originalLevel && puppet.m_9236_() instanceof ServerLevel puppetLevel) {
               // Parked status is stored before anything moves; transferToOriginal reapplies it
               // through applyParkedPlayerStatus on return.
               PuppetTracker.storeParkedPlayerStatus(player);
               double originalX = player.m_20185_();
               double originalY = player.m_20186_();
               double originalZ = player.m_20189_();
               float originalYaw = player.m_146908_();
               float originalPitch = player.m_146909_();
               double puppetX = puppet.m_20185_();
               double puppetY = puppet.m_20186_();
               double puppetZ = puppet.m_20189_();
               float puppetYaw = puppet.m_146908_();
               float puppetPitch = puppet.m_146909_();
               Entity originalVehicle = player.m_20202_();
               Entity puppetVehicle = puppet.m_20202_();
               // If the clone cannot be created or spawned, the player stays put and the
               // capability is not changed; only the stored parked status from above remains.
               Entity clone = CursedfateModEntities.PLAYER_CLONE.get().m_20615_(originalLevel);
               if (clone != null) {
                  prepareOwnedBody(clone, player, originalX, originalY, originalZ, originalYaw, originalPitch, true);
                  if (originalLevel.m_7967_(clone)) {
                     keepVehicle(clone, originalVehicle);
                     if (normalTransfer) {
                        // nextInt(20) yields 0 to 19, so each charged transfer adds 1 to 20
                        // mastery XP.
                        cap.InnateMasteryXp = cap.InnateMasteryXp + (1 + player.m_217043_().m_188503_(20));
                        cap.CursedEnegry = cap.CursedEnegry - TRANSFER_COST;
                     }

                     // Clone coordinates and dimension are saved so that resolveReturnTarget and
                     // requestParkedBodyChunk still work when the clone is unloaded later.
                     cap.PlayerHealthPre = player.m_21223_();
                     cap.CoordsOfCloneX = originalX;
                     cap.CoordsOfCloneY = originalY;
                     cap.CoordsOfCloneZ = originalZ;
                     cap.MechamaruPlayeCloneUUID = clone.m_20149_();
                     cap.DimensionMechamaruPlayerID = originalLevel.m_46472_().m_135782_().toString();
                     cap.InMechamaruForm = true;
                     cap.syncPlayerVariables(player);
                     // Runtime state is cleared for the standard variant before markControlled and
                     // for the newly controlled variant after it; the second query depends on
                     // markControlled having run first.
                     PuppetVariantAbilityHandler.clearRuntimeStateForVariant(player, PuppetVariant.STANDARD);
                     PuppetTracker.markControlled(player, puppet);
                     PuppetVariantAbilityHandler.clearRuntimeStateForVariant(player, PuppetVariantManager.controlledVariant(player));
                     // The player takes the puppet's exact place and the puppet entity is removed,
                     // so the player's body now stands in for it until it is swapped back.
                     teleportExact(player, puppetLevel, puppetX, puppetY, puppetZ, puppetYaw, puppetPitch);
                     puppet.m_146870_();
                     // The puppet's vehicle is remounted only after the teleport, since
                     // keepVehicle requires rider and vehicle to be in the same level.
                     keepVehicle(player, puppetVehicle);
                     if (normalTransfer) {
                        playTransferOutSound(originalLevel, originalX, originalY, originalZ, 0.7F);
                        playTransferOutSound(player, puppetLevel, puppetX, puppetY, puppetZ, 1.0F);
                     }

                     PuppetTracker.applyControlledPuppetStatus(player);
                     ProxyDeathHandler.afterAtomicTransfer(player, true, puppetYaw, puppetPitch);
                     ProxyDeathHandler.rememberParkedRotation(player, originalYaw, originalPitch);
                     NetworkHandler.sendToPlayer(
                        player,
                        new ControlledPuppetStatePacket(puppetUuid, PuppetTracker.controlledPuppetName(player), PuppetTracker.controlledPuppetVariant(player), true)
                     );
                     syncControlledVisual(player, true);
                     // Only charged transfers set the 5 cooldown, end the authorization, stamp the
                     // tick that wasTransferJustHandled reads, and broadcast the swap visuals.
                     if (normalTransfer) {
                        AbilityCooldownSetProcedure.execute(world, player, 5.0);
                        clearTransferAuthorization(player);
                        markTransferHandled(player);
                        sendTransferVisuals(
                           player, player.m_19879_(), puppetX, puppetY, puppetZ, puppetYaw, puppetPitch, clone.m_19879_(), originalX, originalY, originalZ, originalYaw, originalPitch
                        );
                     }
                  }
               }
            }
         }
      } else {
         if (normalTransfer) {
            player.m_5661_(Component.m_237113_("You need a Puppet first."), true);
            AbilityCooldownSetProcedure.execute(world, player, 2.0);
         }
      }
   }

   // Swaps from the currently controlled puppet to another one, leaving an idle puppet where the player stood.
   private static void transferControlledToPuppet(ServerPlayer player, CursedfateModVariables.PlayerVariables cap, LevelAccessor world, String puppetUuid) {
      if (puppetUuid != null && !puppetUuid.isBlank() && !"\"\"".equals(puppetUuid)) {
         // A downed player is restored instead of swapped, and no energy is spent.
         if (ReviveCompat.isAnyDowned(player)) {
            ProxyDeathHandler.restoreMechamaruUser(player);
         } else {
            String controlledUuid = PuppetTracker.controlledPuppetUuid(player);
            // Choosing the puppet already controlled does nothing.
            if (!puppetUuid.equals(controlledUuid)) {
               if (!PuppetTracker.selectPuppet(player, puppetUuid)) {
                  NetworkHandler.sendToPlayer(player, new OpenPuppetSelectionPacket(PuppetTracker.selectionEntries(player)));
               } else {
                  Entity target = PuppetTracker.findTrackedPuppet(player, puppetUuid);
                  boolean requestedPuppetChunk = false;
                  if (target == null) {
                     requestedPuppetChunk = requestPuppetChunk(player, cap, puppetUuid);
                     target = PuppetTracker.findTrackedPuppet(player, puppetUuid);
                  }

                  if (target == null) {
                     handleMissingRequestedPuppet(player, world, puppetUuid, requestedPuppetChunk, true);
                  } else if (!(cap.CursedEnegry < TRANSFER_COST)) {
                     if (player.m_9236_() instanceof ServerLevel currentLevel && target.m_9236_() instanceof ServerLevel targetLevel) {
                        double currentX = player.m_20185_();
                        double currentY = player.m_20186_();
                        double currentZ = player.m_20189_();
                        float currentYaw = player.m_146908_();
                        float currentPitch = player.m_146909_();
                        double targetX = target.m_20185_();
                        double targetY = target.m_20186_();
                        double targetZ = target.m_20189_();
                        float targetYaw = target.m_146908_();
                        float targetPitch = target.m_146909_();
                        Entity currentVehicle = player.m_20202_();
                        Entity targetVehicle = target.m_20202_();
                        // A new idle puppet will take the player's current place, so the body the
                        // player leaves stays in the world.
                        Entity idleCurrent = CursedfateModEntities.ULTIMATE_MECHAMARU.get().m_20615_(currentLevel);
                        if (idleCurrent != null) {
                           // The client receives the UUID of the body being left, or the base
                           // puppet UUID when the tracker has none, paired with the new idle
                           // body's UUID.
                           NetworkHandler.sendToPlayer(
                              player,
                              new CapturePuppetSnapshotPacket(
                                 controlledUuid.isBlank() ? cap.MechamaruUUID : controlledUuid, idleCurrent.m_20149_()
                              )
                           );
                           // Status is captured and standard-variant state cleared before the idle
                           // body spawns, so the captured values are those of the body being left.
                           PuppetTracker.captureControlledPuppetStatus(player);
                           PuppetVariantAbilityHandler.clearRuntimeStateForVariant(player, PuppetVariant.STANDARD);
                           prepareOwnedBody(idleCurrent, player, currentX, currentY, currentZ, currentYaw, currentPitch, false);
                           if (currentLevel.m_7967_(idleCurrent)) {
                              keepVehicle(idleCurrent, currentVehicle);
                              // The tracker's controlled entry first points to the idle body and
                              // only then is the target marked controlled, so the old puppet is
                              // not lost from tracking.
                              PuppetTracker.replaceControlledPuppet(player, idleCurrent);
                              syncIdlePuppetVisual(player, idleCurrent);
                              PuppetTracker.markControlled(player, target);
                              PuppetVariantAbilityHandler.clearRuntimeStateForVariant(player, PuppetVariantManager.controlledVariant(player));
                              teleportExact(player, targetLevel, targetX, targetY, targetZ, targetYaw, targetPitch);
                              target.m_146870_();
                              keepVehicle(player, targetVehicle);
                              cap.InnateMasteryXp = cap.InnateMasteryXp + (1 + player.m_217043_().m_188503_(20));
                              cap.CursedEnegry = cap.CursedEnegry - TRANSFER_COST;
                              cap.PlayerHealthPre = player.m_21223_();
                              // Only the puppet coordinates change; the clone coordinates stay as
                              // they are because the parked body has not moved.
                              cap.CoordsOfMechX = targetX;
                              cap.CoordsOfMechY = targetY;
                              cap.CoordsOfMechZ = targetZ;
                              cap.DimensionMechamaruID = targetLevel.m_46472_().m_135782_().toString();
                              cap.InMechamaruForm = true;
                              cap.MechamaruUUID = puppetUuid;
                              cap.syncPlayerVariables(player);
                              playTransferOutSound(currentLevel, currentX, currentY, currentZ, 0.75F);
                              playTransferOutSound(player, targetLevel, targetX, targetY, targetZ, 1.0F);
                              PuppetTracker.applyControlledPuppetStatus(player);
                              ProxyDeathHandler.afterAtomicTransfer(player, true, targetYaw, targetPitch);
                              NetworkHandler.sendToPlayer(
                                 player,
                                 new ControlledPuppetStatePacket(puppetUuid, PuppetTracker.controlledPuppetName(player), PuppetTracker.controlledPuppetVariant(player), true)
                              );
                              syncControlledVisual(player, true);
                              AbilityCooldownSetProcedure.execute(world, player, 5.0);
                              clearTransferAuthorization(player);
                              markTransferHandled(player);
                              sendTransferVisuals(
                                 player,
                                 player.m_19879_(),
                                 targetX,
                                 targetY,
                                 targetZ,
                                 targetYaw,
                                 targetPitch,
                                 idleCurrent.m_19879_(),
                                 currentX,
                                 currentY,
                                 currentZ,
                                 currentYaw,
                                 currentPitch
                              );
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   private static boolean transferToOriginal(ServerPlayer player, CursedfateModVariables.PlayerVariables cap, LevelAccessor world) {
      return transferToOriginal(player, cap, world, true);
   }

   // Puts an idle puppet where the player stands and returns the player to the parked clone.
   private static boolean transferToOriginal(ServerPlayer player, CursedfateModVariables.PlayerVariables cap, LevelAccessor world, boolean showEffects) {
      // The clone is searched for in every level; if it is not found, its chunk is loaded and the
      // search runs once more.
      Entity clone = findEntityAcrossDimensions(player.m_20194_(), cap.MechamaruPlayeCloneUUID);
      if (clone == null) {
         requestParkedBodyChunk(player, cap);
         clone = findEntityAcrossDimensions(player.m_20194_(), cap.MechamaruPlayeCloneUUID);
      }

      if (!(player.m_9236_() instanceof ServerLevel puppetLevel)) {
         return false;
      } else {
         // The result is null only when no level can be found, and then nothing changes.
         AtomicTransferHandler.ReturnTarget returnTarget = resolveReturnTarget(player, cap, clone);
         if (returnTarget == null) {
            return false;
         } else {
            double puppetX = player.m_20185_();
            double puppetY = player.m_20186_();
            double puppetZ = player.m_20189_();
            float puppetYaw = player.m_146908_();
            float puppetPitch = player.m_146909_();
            double cloneX = returnTarget.x();
            double cloneY = returnTarget.y();
            double cloneZ = returnTarget.z();
            float cloneYaw = returnTarget.yaw();
            float clonePitch = returnTarget.pitch();
            String cloneUuid = cap.MechamaruPlayeCloneUUID;
            Entity puppetVehicle = player.m_20202_();
            // No clone loaded means no vehicle to remount after the return.
            Entity cloneVehicle = clone == null ? null : clone.m_20202_();
            ParkedBodyCarryHandler.clear(player);
            Entity puppet = CursedfateModEntities.ULTIMATE_MECHAMARU.get().m_20615_(puppetLevel);
            if (puppet == null) {
               return false;
            } else {
               // The snapshot pairs the body being left with the new idle puppet, falling back to
               // the base puppet UUID when the tracker holds none.
               String snapshotUuid = PuppetTracker.controlledPuppetUuid(player);
               if (snapshotUuid.isBlank()) {
                  snapshotUuid = cap.MechamaruUUID;
               }

               NetworkHandler.sendToPlayer(player, new CapturePuppetSnapshotPacket(snapshotUuid, puppet.m_20149_()));
               PuppetTracker.captureControlledPuppetStatus(player);
               PuppetVariantAbilityHandler.clearRuntimeStateForVariant(player, PuppetVariant.STANDARD);
               prepareOwnedBody(puppet, player, puppetX, puppetY, puppetZ, puppetYaw, puppetPitch, false);
               // When the spawn fails, false is returned before any teleport, though status
               // capture and variant clearing have already run.
               if (!puppetLevel.m_7967_(puppet)) {
                  return false;
               } else {
                  keepVehicle(puppet, puppetVehicle);
                  teleportExact(player, returnTarget.level(), cloneX, cloneY, cloneZ, cloneYaw, clonePitch);
                  // A loaded clone is removed now; an unloaded one is handed to ProxyDeathHandler
                  // for removal once it loads.
                  if (clone != null) {
                     clone.m_146870_();
                  } else {
                     ProxyDeathHandler.discardCloneWhenLoaded(player.m_20194_(), cloneUuid);
                  }

                  keepVehicle(player, cloneVehicle);
                  // The tracker's controlled entry now refers to the idle puppet left behind.
                  PuppetTracker.replaceControlledPuppet(player, puppet);
                  syncIdlePuppetVisual(player, puppet);
                  if (showEffects) {
                     playTransferReturnSound(puppetLevel, puppetX, puppetY, puppetZ, 0.75F);
                     playTransferReturnSound(player, returnTarget.level(), cloneX, cloneY, cloneZ, 1.0F);
                  }

                  // Mastery XP is given only for returns with effects, and energy is never charged
                  // for a return.
                  if (showEffects) {
                     cap.InnateMasteryXp = cap.InnateMasteryXp + (1 + player.m_217043_().m_188503_(20));
                  }

                  // MechamaruUUID now names the new idle puppet and the clone UUID is cleared. The
                  // puppet coordinates are saved so requestPuppetChunk can reload that body later.
                  cap.MechamaruUUID = puppet.m_20149_();
                  cap.MechamaruPlayeCloneUUID = "";
                  cap.CoordsOfMechX = puppetX;
                  cap.CoordsOfMechY = puppetY;
                  cap.CoordsOfMechZ = puppetZ;
                  cap.DimensionMechamaruID = puppetLevel.m_46472_().m_135782_().toString();
                  cap.InMechamaruForm = false;
                  cap.MechamaruSheild = false;
                  cap.syncPlayerVariables(player);
                  PuppetTracker.applyParkedPlayerStatus(player);
                  ProxyDeathHandler.afterAtomicTransfer(player, false, cloneYaw, clonePitch);
                  // An empty UUID with false tells the client that no puppet is controlled.
                  NetworkHandler.sendToPlayer(player, new ControlledPuppetStatePacket("", false));
                  syncControlledVisual(player, false);
                  PuppetVariantAbilityHandler.clearRuntimeStateForVariant(player, PuppetVariant.STANDARD);
                  // Returns without effects leave cooldown, authorization and the last-transfer
                  // tick untouched and send no visuals.
                  if (showEffects) {
                     AbilityCooldownSetProcedure.execute(world, player, 5.0);
                     clearTransferAuthorization(player);
                     markTransferHandled(player);
                     sendTransferVisuals(
                        player, player.m_19879_(), cloneX, cloneY, cloneZ, cloneYaw, clonePitch, puppet.m_19879_(), puppetX, puppetY, puppetZ, puppetYaw, puppetPitch
                     );
                  }

                  return true;
               }
            }
         }
      }
   }

   private static void markTransferHandled(ServerPlayer player) {
      // Stamped only by transfers that set a cooldown, so quiet resumes and returns without
      // effects never block the monitor.
      player.getPersistentData().m_128356_(LAST_TRANSFER_TICK_TAG, player.m_284548_().m_46467_());
   }

   private static boolean wasTransferJustHandled(ServerPlayer player) {
      long lastTransferTick = player.getPersistentData().m_128454_(LAST_TRANSFER_TICK_TAG);
      // A missing tag reads as 0 and counts as no transfer. Example: stamped at 1000, the check is
      // true through tick 1008 and false from 1009.
      return lastTransferTick > 0L && player.m_284548_().m_46467_() - lastTransferTick <= 8L;
   }

   /**
    * The rider is remounted only when both entities exist, neither is removed and both are in the
    * same level.
    */
   private static void keepVehicle(Entity rider, Entity vehicle) {
      if (rider != null && vehicle != null && !rider.m_213877_() && !vehicle.m_213877_()) {
         if (rider.m_9236_() == vehicle.m_9236_()) {
            rider.m_7998_(vehicle, true);
         }
      }
   }

   // Uses the clone's position when it is loaded, otherwise the stored clone coordinates.
   private static AtomicTransferHandler.ReturnTarget resolveReturnTarget(
      ServerPlayer player, CursedfateModVariables.PlayerVariables cap, Entity clone
   ) {
      if (clone != null && clone.m_9236_() instanceof ServerLevel cloneLevel) {
         return new AtomicTransferHandler.ReturnTarget(
            cloneLevel, clone.m_20185_(), clone.m_20186_(), clone.m_20189_(), clone.m_146908_(), clone.m_146909_()
         );
      } else {
         // With no loaded clone, the stored dimension is used, then the player's current level.
         // Each stored coordinate falls back to the player's current one when it is not finite,
         // and the rotation comes from ProxyDeathHandler's remembered parked rotation.
         ServerLevel level = levelFromId(player.m_20194_(), cap.DimensionMechamaruPlayerID);
         if (level == null && player.m_9236_() instanceof ServerLevel currentLevel) {
            level = currentLevel;
         }

         if (level == null) {
            return null;
         } else {
            float[] rotation = ProxyDeathHandler.parkedRotation(player, player.m_146908_(), player.m_146909_());
            return new AtomicTransferHandler.ReturnTarget(
               level,
               finiteOr(player.m_20185_(), cap.CoordsOfCloneX),
               finiteOr(player.m_20186_(), cap.CoordsOfCloneY),
               finiteOr(player.m_20189_(), cap.CoordsOfCloneZ),
               rotation[0],
               rotation[1]
            );
         }
      }
   }

   private static void handleMissingRequestedPuppet(ServerPlayer player, LevelAccessor world, String puppetUuid, boolean requestedPuppetChunk) {
      handleMissingRequestedPuppet(player, world, puppetUuid, requestedPuppetChunk, true);
   }

   /**
    * After a chunk request, a retry is queued at now + 5 with attempts 0. quiet is set for
    * uncharged calls and the held slot is kept only for charged ones, so the retry can restore it.
    * Without a request, only charged calls react.
    */
   private static void handleMissingRequestedPuppet(
      ServerPlayer player, LevelAccessor world, String puppetUuid, boolean requestedPuppetChunk, boolean normalTransfer
   ) {
      if (requestedPuppetChunk) {
         if (normalTransfer) {
            AbilityCooldownSetProcedure.execute(world, player, 2.0);
         }

         CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
         PENDING_PUPPET_TRANSFERS.put(
            player.m_20148_(),
            new AtomicTransferHandler.PendingPuppetTransfer(
               puppetUuid, 0, player.m_284548_().m_46467_() + PUPPET_LOAD_RETRY_DELAY, !normalTransfer, normalTransfer && cap != null ? (int)cap.AbilityNumHeld : 0
            )
         );
      } else if (normalTransfer) {
         AbilityCooldownSetProcedure.execute(world, player, 2.0);
         if (!NetworkHandler.sendToPlayer(player, new OpenPuppetSelectionPacket(PuppetTracker.selectionEntries(player)))) {
            player.m_5661_(Component.m_237113_("That Puppet is not currently loaded or no longer exists"), true);
         }
      }
   }

   /**
    * True only when a chunk load was actually requested. The tracker's stored location comes
    * first; an untracked UUID equal to the base puppet uses the capability's coordinates; anything
    * else, or the config flag being off, gives false.
    */
   private static boolean requestPuppetChunk(ServerPlayer player, CursedfateModVariables.PlayerVariables cap, String puppetUuid) {
      if (!shouldLoadTransferChunks(player)) {
         return false;
      } else {
         PuppetTracker.TrackedLocation location = PuppetTracker.trackedLocation(player, puppetUuid);
         if (location != null) {
            ServerLevel level = levelFromId(player.m_20194_(), location.dimension());
            if (level != null) {
               return loadChunkForTransfer(player, level, location.x(), location.y(), location.z());
            }

            return false;
         } else if (puppetUuid != null && puppetUuid.equals(cap.MechamaruUUID)) {
            ServerLevel level = levelFromId(player.m_20194_(), cap.DimensionMechamaruID);
            return level != null ? loadChunkForTransfer(player, level, cap.CoordsOfMechX, cap.CoordsOfMechY, cap.CoordsOfMechZ) : false;
         } else {
            return false;
         }
      }
   }

   /**
    * The puppet is marked destroyed only when its tracked location is in the dimension the player
    * is currently in.
    */
   private static boolean canMarkMissingRequestedPuppetDestroyed(ServerPlayer player, String puppetUuid) {
      PuppetTracker.TrackedLocation location = PuppetTracker.trackedLocation(player, puppetUuid);
      return location != null
         && player.m_9236_().m_46472_().m_135782_().toString().equals(location.dimension());
   }

   private static void requestParkedBodyChunk(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
      if (shouldLoadTransferChunks(player)) {
         ServerLevel level = levelFromId(player.m_20194_(), cap.DimensionMechamaruPlayerID);
         if (level != null) {
            loadChunkForTransfer(player, level, cap.CoordsOfCloneX, cap.CoordsOfCloneY, cap.CoordsOfCloneZ);
         }
      }
   }

   /**
    * The server config decides whether transfers may load chunks at all; when off, missing puppets
    * and clones are never requested.
    */
   private static boolean shouldLoadTransferChunks(ServerPlayer player) {
      return MechamaruServerConfig.get(player.m_284548_()).loadTransferChunks();
   }

   // Adds a short-lived chunk ticket and loads the chunk at the given position.
   private static boolean loadChunkForTransfer(ServerPlayer player, ServerLevel level, double x, double y, double z) {
      // Non-finite coordinates are rejected before any block position is built from them.
      if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
         return false;
      } else {
         // Coordinates are floored into a block: x -17.3, z 40.9 gives block x -18 and z 40, which
         // is chunk (-2, 2).
         BlockPos pos = BlockPos.m_274561_(x, y, z);
         ChunkPos chunkPos = new ChunkPos(pos);
         level.m_7726_().m_8387_(TicketType.f_9448_, chunkPos, 1, player.m_19879_());
         // Loading the chunk right away lets the second entity lookup in the calling method find
         // the body in the same tick.
         level.m_46745_(pos);
         return true;
      }
   }

   /**
    * Returns null for a missing server, a blank or bare-quote id, an id that fails to parse as a
    * resource location, or a dimension the server does not have.
    */
   private static ServerLevel levelFromId(MinecraftServer server, String dimensionId) {
      if (server != null && dimensionId != null && !dimensionId.isBlank() && !"\"\"".equals(dimensionId)) {
         try {
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dimensionId));
            return server.m_129880_(key);
         } catch (RuntimeException ignored) {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * The fallback comes first: finiteOr(10.0, NaN) gives 10.0 and finiteOr(10.0, 3.5) gives 3.5.
    */
   private static double finiteOr(double fallback, double value) {
      return Double.isFinite(value) ? value : fallback;
   }

   /**
    * Entries are numbered from 1 to match the select command. A distance of 0 or more is rounded,
    * so 12.6 shows as 13 blocks; a negative one shows destroyed, the dimension if loaded, or
    * unloaded.
    */
   private static void sendPuppetList(ServerPlayer player, List<PuppetSelectionEntry> puppets) {
      for (int i = 0; i < puppets.size(); i++) {
         PuppetSelectionEntry puppet = puppets.get(i);
         String distance = puppet.distance() >= 0.0
            ? Math.round(puppet.distance()) + " blocks"
            : (puppet.destroyed() ? "destroyed" : (puppet.loaded() ? puppet.dimension() : "unloaded"));
         player.m_213846_(Component.m_237113_(i + 1 + ". " + puppet.name() + " - " + distance));
      }
   }

   /**
    * Places the body exactly, with no interpolation and zero velocity. A clone (showOwnerName
    * true) shows the owner's name and copies the owner's equipment; an idle puppet has its name
    * cleared.
    */
   private static void prepareOwnedBody(Entity body, ServerPlayer owner, double x, double y, double z, float yaw, float pitch, boolean showOwnerName) {
      body.m_7678_(x, y, z, yaw, pitch);
      snapInterpolation(body, x, y, z, yaw, pitch);
      applyRotation(body, yaw, pitch);
      body.m_20256_(Vec3.f_82478_);
      if (showOwnerName) {
         body.m_6593_(Component.m_237113_(owner.m_7755_().getString()));
         body.m_20340_(true);
      } else {
         body.m_6593_(null);
         body.m_20340_(false);
      }

      if (body instanceof TamableAnimal tameable) {
         tameable.m_21828_(owner);
      }

      if (body instanceof Mob mob) {
         mob.m_21553_(false);
      }

      if (showOwnerName) {
         mirrorParkedBodyEquipment(body, owner);
      }
   }

   private static void mirrorParkedBodyEquipment(Entity body, ServerPlayer owner) {
      if (!(body instanceof LivingEntity living)) {
         return;
      }

      for (EquipmentSlot slot : PARKED_BODY_EQUIPMENT) {
         // Each slot gets a copy of the owner's stack, or the empty stack, so the clone never
         // shares a stack with the owner.
         ItemStack stack = owner.m_6844_(slot);
         living.m_8061_(slot, stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_());
         if (body instanceof Mob mob) {
            mob.m_21409_(slot, 0.0F);
         }
      }
   }

   /**
    * The teleport is followed by snapping the previous-tick values and setting rotation again, so
    * the client does not interpolate from the old spot.
    */
   private static void teleportExact(ServerPlayer player, ServerLevel level, double x, double y, double z, float yaw, float pitch) {
      player.m_8999_(level, x, y, z, yaw, pitch);
      snapInterpolation(player, x, y, z, yaw, pitch);
      applyRotation(player, yaw, pitch);
   }

   // Resets previous-tick position and rotation so the entity does not visibly slide to its new spot.
   private static void snapInterpolation(Entity entity, double x, double y, double z, float yaw, float pitch) {
      entity.m_19890_(x, y, z, yaw, pitch);
      entity.m_20343_(x, y, z);
      entity.f_19854_ = x;
      entity.f_19855_ = y;
      entity.f_19856_ = z;
      entity.f_19790_ = x;
      entity.f_19791_ = y;
      entity.f_19792_ = z;
      entity.f_19859_ = yaw;
      entity.f_19860_ = pitch;
      entity.m_146867_();
      // Head and body yaw and their previous values are set too, so a living entity does not turn
      // its body after the move.
      if (entity instanceof LivingEntity living) {
         living.f_20885_ = yaw;
         living.f_20886_ = yaw;
         living.f_20883_ = yaw;
         living.f_20884_ = yaw;
      }
   }

   private static void applyRotation(Entity entity, float yaw, float pitch) {
      entity.m_146922_(yaw);
      entity.m_146926_(pitch);
      entity.m_5616_(yaw);
      entity.m_5618_(yaw);
      if (entity instanceof LivingEntity living) {
         living.f_20885_ = yaw;
         living.f_20883_ = yaw;
      }
   }

   /**
    * Every online player receives the same swap data; flash is true only for the packet sent to
    * the player who transferred. Without a server reference, only that player is sent one, with
    * flash set.
    */
   private static void sendTransferVisuals(
      ServerPlayer source,
      int playerId,
      double playerX,
      double playerY,
      double playerZ,
      float playerYaw,
      float playerPitch,
      int bodyId,
      double bodyX,
      double bodyY,
      double bodyZ,
      float bodyYaw,
      float bodyPitch
   ) {
      if (source.m_20194_() == null) {
         NetworkHandler.sendToPlayer(
            source,
            new TransferVisualsPacket(
               playerId, playerX, playerY, playerZ, playerYaw, playerPitch, bodyId, bodyX, bodyY, bodyZ, bodyYaw, bodyPitch, true
            )
         );
      } else {
         for (ServerPlayer viewer : source.m_20194_().m_6846_().m_11314_()) {
            boolean flash = viewer.m_20148_().equals(source.m_20148_());
            NetworkHandler.sendToPlayer(
               viewer,
               new TransferVisualsPacket(
                  playerId, playerX, playerY, playerZ, playerYaw, playerPitch, bodyId, bodyX, bodyY, bodyZ, bodyYaw, bodyPitch, flash
               )
            );
         }
      }
   }

   private static void syncControlledVisual(ServerPlayer player, boolean controlling) {
      // The variant id is stored in persistent data only when it is not the standard variant and
      // is removed otherwise; the packet goes to clients that have the mod installed.
      String variant = controlling ? PuppetTracker.controlledPuppetVariant(player) : "";
      if (controlling && PuppetVariant.byId(variant) != PuppetVariant.STANDARD) {
         player.getPersistentData().m_128359_("MechamaruAdditionsPuppetVariant", variant);
      } else {
         player.getPersistentData().m_128473_("MechamaruAdditionsPuppetVariant");
      }

      NetworkHandler.sendToInstalledClients(player, new ControlledPuppetVisualPacket(player.m_19879_(), variant, controlling));
   }

   /**
    * The idle body uses its own variant id and is flagged true so clients render it as a puppet.
    */
   private static void syncIdlePuppetVisual(ServerPlayer player, Entity puppet) {
      if (puppet != null) {
         NetworkHandler.sendToInstalledClients(player, new ControlledPuppetVisualPacket(puppet.m_19879_(), PuppetVariantManager.variant(puppet).id(), true));
      }
   }

   private static void playTransferOutSound(ServerLevel level, double x, double y, double z, float volume) {
      playTransferSound(null, level, x, y, z, SoundEvents.f_12520_, volume);
   }

   private static void playTransferOutSound(ServerPlayer player, ServerLevel level, double x, double y, double z, float volume) {
      playTransferSound(player, level, x, y, z, SoundEvents.f_12520_, volume);
   }

   private static void playTransferReturnSound(ServerLevel level, double x, double y, double z, float volume) {
      playTransferSound(null, level, x, y, z, SoundEvents.f_12516_, volume);
   }

   private static void playTransferReturnSound(ServerPlayer player, ServerLevel level, double x, double y, double z, float volume) {
      playTransferSound(player, level, x, y, z, SoundEvents.f_12516_, volume);
   }

   // Plays for nearby players and, when given, sends the sound straight to that player as well.
   private static void playTransferSound(ServerPlayer player, ServerLevel level, double x, double y, double z, SoundEvent sound, float volume) {
      // Pitch is fixed at 2.0, and the body left behind is played at a lower volume, 0.7 or 0.75
      // against 1.0 at the destination.
      float pitch = 2.0F;
      level.m_5594_(player, BlockPos.m_274561_(x, y, z), sound, SoundSource.PLAYERS, volume, pitch);
      if (player != null) {
         player.f_8906_
            .m_9829_(new ClientboundSoundPacket(Holder.m_205709_(sound), SoundSource.PLAYERS, x, y, z, volume, pitch, player.m_217043_().m_188505_()));
      }
   }

   /**
    * The capability is read through an AtomicReference filled by ifPresent, so the result is null
    * when the player has none; callers differ in whether they check for null.
    */
   private static CursedfateModVariables.PlayerVariables cursedFateCap(ServerPlayer player) {
      AtomicReference<CursedfateModVariables.PlayerVariables> ref = new AtomicReference<>();
      player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(ref::set);
      return ref.get();
   }

   /**
    * An unparsable UUID string returns null. Levels are searched in the server's order and the
    * first match is returned.
    */
   private static Entity findEntityAcrossDimensions(MinecraftServer server, String uuidText) {
      if (server != null && uuidText != null && !uuidText.isBlank() && !"\"\"".equals(uuidText)) {
         UUID uuid;
         try {
            uuid = UUID.fromString(uuidText);
         } catch (IllegalArgumentException ignored) {
            return null;
         }

         for (ServerLevel level : server.m_129785_()) {
            Entity found = level.m_8791_(uuid);
            if (found != null) {
               return found;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Game tick on or after which a delayed monitor open is decided.
    */
   private static record PendingControlledMonitorOpen(long openTick) {
   }

   /**
    * attempts counts retries already made; quiet marks uncharged resumes; slot is the held slot to
    * restore, or 0 when none was kept.
    */
   private static record PendingPuppetTransfer(String puppetUuid, int attempts, long nextTick, boolean quiet, int slot) {
   }

   /**
    * Level, position and rotation the player is teleported to on return.
    */
   private static record ReturnTarget(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
   }

   /**
    * Slot the transfer was cast from and the last game tick at which the authorization still
    * counts.
    */
   private static record TransferAuthorization(int slot, long expiresTick) {
   }
}
