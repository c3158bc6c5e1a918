package com.evtenor.mechamarurevivalcompat.puppet;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.evtenor.mechamarurevivalcompat.MechamaruHeavenlyRestrictionHandler;
import com.evtenor.mechamarurevivalcompat.PuppetTechniqueAccess;
import com.evtenor.mechamarurevivalcompat.camera.MechamaruCameraManager;
import com.evtenor.mechamarurevivalcompat.config.MechamaruAdminConfig;
import com.evtenor.mechamarurevivalcompat.config.MechamaruServerConfig;
import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsItems;
import com.evtenor.mechamarurevivalcompat.item.PuppetCapsuleItem;
import com.evtenor.mechamarurevivalcompat.item.PuppetUpgradeItem;
import com.evtenor.mechamarurevivalcompat.network.ControlledPuppetStatePacket;
import com.evtenor.mechamarurevivalcompat.network.ControlledPuppetVisualPacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariantManager;

import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.init.CursedfateModEntities;
import cursedfate.init.CursedfateModItems;
import cursedfate.network.CursedfateModVariables;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class PuppetTracker {
    /**
     * The full refresh in onPlayerTick runs only on ticks where the player's tick count is a
     * multiple of this. With 40, tick 80 refreshes and ticks 81 to 119 do not.
     */
    private static final int LIVE_SYNC_INTERVAL_TICKS = 40;
    /**
     * Length of the countdown set by scheduleControlledRepair. While it runs, the dimension-travel
     * repair fires on every tick instead of every fifth tick.
     */
    private static final int CONTROLLED_REPAIR_TICKS = 80;
    /**
     * Cached roster rows recovered per player per tick. Each recovery may force a chunk load, so
     * the queue is drained in small steps.
     */
    private static final int CACHED_RECOVERY_LOADS_PER_TICK = 2;
    /**
     * sanitizeName cuts names to this many characters. A 20-character name keeps its first 16.
     */
    private static final int MAX_PUPPET_NAME_LENGTH = 16;
    /**
     * A placement recorded in RECENT_PLACEMENTS can snap a joining puppet's facing only while its
     * age is between 0 and 8 ticks inclusive.
     */
    private static final int PLACEMENT_FACING_WINDOW_TICKS = 8;
    /**
     * A body remembered in RECENT_CONTROLLED_BEFORE_PLACEMENT counts only while it is between 0
     * and 40 ticks old.
     */
    private static final int PLACEMENT_CONTROL_WINDOW_TICKS = 40;
    /**
     * Key of a string list in the player's persistent data. It holds puppet ids the player removed
     * from the roster, so they are not registered to that player again and are made ownerless when
     * they join a level.
     */
    private static final String FORGOTTEN_PUPPETS = "MechamaruAdditionsForgottenPuppets";
    /**
     * Key of a list of saved roster rows in the player's persistent data. writeRecoveryCache
     * writes it and queueCachedPuppetRecovery reads it on login. onPlayerClone copies it to the
     * new player object.
     */
    private static final String RECOVERY_CACHE = "MechamaruAdditionsPuppetRecoveryCache";
    /**
     * Set on a puppet entity when a sneaking pickup runs. Both interact events fire for one click,
     * and the flag makes the second one skip the pickup so items are not returned twice.
     */
    private static final String PICKUP_HANDLED_TAG = "MechamaruAdditionsPickupHandled";
    /**
     * Set on a puppet entity once its upgrade item has been given back, so a later pickup of the
     * same entity does not hand out a second upgrade.
     */
    private static final String PICKUP_UPGRADE_RETURNED_TAG = "MechamaruAdditionsPickupUpgradeReturned";
    /**
     * Entity flag for the source body of a deployment. capsulePuppet refuses such a body and
     * discardDeploymentSource removes only entities that carry it.
     */
    private static final String DEPARTING_DEPLOYMENT_TAG = "MechamaruAdditionsDepartingDeployment";
    /**
     * Persistent player entry with the id of the body the player was last marked as piloting.
     * resolveControlledUuid checks it before every other source.
     */
    private static final String CONTROLLED_PLAYER_UUID_TAG = "MechamaruAdditionsControlledPuppetUuid";
    /**
     * Game time at which the controlled-id entry was written. controlledWriteIsFresh accepts the
     * entry for up to 10 ticks after this time.
     */
    private static final String CONTROLLED_PLAYER_TICK_TAG = "MechamaruAdditionsControlledPuppetTick";
    /**
     * Generation number stored on each puppet entity. An entity whose number is lower than its
     * roster row's deploymentGeneration() is an older copy: it is cancelled on join and discarded
     * when found during capsule reconciliation.
     */
    public static final String DEPLOYMENT_GENERATION_TAG = "MechamaruAdditionsDeploymentGeneration";
    public static final int DEFAULT_MAX_PUPPETS = 8;
    public static final int DEFAULT_MAX_VARIANT_PUPPETS = 0;
    /**
     * Upper bound on the max health shown for Scout puppets. monitorMaxHealth uses the smaller of
     * this and the owner's max health.
     */
    private static final float SCOUT_DISPLAY_MAX_HEALTH = 20.0F;
    /**
     * Ceiling for every configured puppet limit and for the number of rows kept in the recovery
     * cache and in one recovery queue.
     */
    public static final int MAX_ALLOWED_PUPPETS = 128;
    /**
     * Folder created in the world directory by the recipe export command. It becomes a data pack
     * with the bundled recipe files copied inside.
     */
    private static final String RECIPE_TEMPLATE_FOLDER = "recipe_override_template";
    /**
     * Bundled recipe files copied by the export command. Its length is the command's return value.
     */
    private static final String[] RECIPE_TEMPLATE_FILES = new String[] { "drill_puppet_upgrade.json", "modeled_puppet_upgrade.json", "reinforced_puppet_upgrade.json", "scout_puppet_upgrade.json", "puppet_capsule.json", "deployment_remote.json", "tiny_mechamaru_camera.json" };
    /**
     * pack.mcmeta text written at the root of the exported folder. Without it the folder is not
     * read as a data pack.
     */
    private static final String RECIPE_TEMPLATE_PACK = "{\n  \"pack\": {\n    \"pack_format\": 15,\n    \"description\": \"mechamaru additions recipe overrides\"\n  }\n}\n";
    /**
     * Empty string used as the "none" result for ids, names and other text across the file.
     * Callers test it with isBlank().
     */
    private static final String EMPTY_UUID = "";
    /**
     * An owner id equal to this all-zero UUID is treated the same as no owner by
     * isOwnerlessPuppet.
     */
    private static final UUID ZERO_UUID = new UUID(0L, 0L);
    /**
     * Placer UUID to the facing, position and game time of the most recent puppet-item placement.
     * It is written in onPlacePuppetItem and taken out by snapFreshPlacementFacing.
     */
    private static final Map<UUID, PlacementFacing> RECENT_PLACEMENTS = new ConcurrentHashMap<>();
    /**
     * Placer UUID to the body they were piloting when they placed a new puppet. It lets the
     * passive registration of the new puppet keep the earlier body marked as controlled.
     */
    private static final Map<UUID, PlacementControlled> RECENT_CONTROLLED_BEFORE_PLACEMENT = new ConcurrentHashMap<>();
    /**
     * Player UUID to the remaining ticks of a control-repair countdown. It is decremented in
     * runPendingControlledRepair.
     */
    private static final Map<UUID, Integer> PENDING_CONTROLLED_REPAIRS = new ConcurrentHashMap<>();
    /**
     * Player UUID to the cached rows still waiting for recovery. It is filled on login, drained
     * two per tick, and dropped on logout or once empty.
     */
    private static final Map<UUID, ArrayDeque<PuppetRef>> PENDING_CACHED_RECOVERY = new ConcurrentHashMap<>();
    /**
     * Owner UUID to the ids of puppets that died while the owner was offline.
     * applyOfflineDestroyedPuppets applies these to the roster on the next login.
     */
    private static final Map<UUID, Set<String>> OFFLINE_DESTROYED_PUPPETS = new ConcurrentHashMap<>();

    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.register(MechamaruPuppetData.class);
    }

    @SubscribeEvent
    public void attachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        // Only real players get a roster; FakePlayer instances are left out, so getData on them
        // yields an empty Optional.
        if(event.getObject() instanceof Player && !(event.getObject() instanceof FakePlayer)) {
            event.addCapability(new ResourceLocation("mechamaru_additions", "puppet_data"), new MechamaruPuppetDataProvider());
        }
    }

    @SubscribeEvent
    public void onPlayerClone(PlayerEvent.Clone event) {
        // The old player's capabilities are invalidated before this event, so they are revived
        // to read the roster and invalidated again.
        event.getOriginal().reviveCaps();
        // Copies the roster from the old player object to the new one. Both capabilities must be
        // present, otherwise nothing is copied.
        event.getOriginal().getCapability(MechamaruPuppetDataProvider.CAPABILITY).ifPresent(original -> event.getEntity().getCapability(MechamaruPuppetDataProvider.CAPABILITY).ifPresent(copy -> copy.copyFrom(original)));
        event.getOriginal().invalidateCaps();
        // Tag type 9 is a list and 10 a compound. The old cache list is copied before it is stored
        // on the new player, so the two objects do not share one list.
        if(event.getOriginal().getPersistentData().m_128425_(RECOVERY_CACHE, 9)) {
            event.getEntity().getPersistentData().m_128365_(RECOVERY_CACHE, event.getOriginal().getPersistentData().m_128437_(RECOVERY_CACHE, 10).m_6426_());
        }
        // A clone that is not a death comes from leaving the End. Piloting state has to be
        // re-established on the new player object, so a countdown of repairs is started.
        if(!event.isWasDeath() && event.getEntity() instanceof ServerPlayer player) {
            scheduleControlledRepair(player);
        }
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Roster work at login runs only for players who currently have the technique. Any viewer
        // is still sent the visuals of players who are piloting.
        if(event.getEntity() instanceof ServerPlayer player) {
            CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
            if(isPuppetTechnique(player, cap)) {
                // Offline deaths are applied first, so a puppet that died while the owner was away
                // is marked destroyed. A live entity with that id found by the next step can then
                // bring its row back.
                applyOfflineDestroyedPuppets(player);
                recoverLoadedOwnedPuppets(player);
                queueCachedPuppetRecovery(player);
                reconcileWithBaseSelection(player);
            }
            syncExistingControlledVisualsTo(player);
        }
    }

    /**
     * LOWEST priority, so other respawn handlers have already moved the player before the repair
     * reads the new position.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Only respawns after leaving the End are repaired. Ordinary death respawns are left to
        // the death flow.
        if(event.isEndConquered() && event.getEntity() instanceof ServerPlayer player) {
            scheduleControlledRepair(player);
            repairControlledPuppetDimensionTravel(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if(event.getEntity() instanceof ServerPlayer player) {
            scheduleControlledRepair(player);
            repairControlledPuppetDimensionTravel(player);
        }
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if(event.getEntity() instanceof ServerPlayer sp) {
            // The roster is saved to the cache before the queue is dropped, so the next login can
            // queue the latest rows.
            PuppetTracker.getData(sp).ifPresent(data -> PuppetTracker.writeRecoveryCache(sp, data));
            PENDING_CACHED_RECOVERY.remove(sp.m_20148_());
            // Tells clients with the mod that this player's entity no longer shows a piloted
            // puppet.
            NetworkHandler.sendToInstalledClients(sp, new ControlledPuppetVisualPacket(sp.m_19879_(), EMPTY_UUID, false));
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        RECENT_PLACEMENTS.clear();
        RECENT_CONTROLLED_BEFORE_PLACEMENT.clear();
        PENDING_CONTROLLED_REPAIRS.clear();
        PENDING_CACHED_RECOVERY.clear();
        OFFLINE_DESTROYED_PUPPETS.clear();
    }

    @SubscribeEvent
    public void onStartTracking(PlayerEvent.StartTracking event) {
        // When a viewer starts tracking an entity, it is sent that entity's puppet look: the
        // variant of a puppet entity, or the piloted variant of a player in Mechamaru form.
        if(event.getEntity() instanceof ServerPlayer viewer) {
            Entity target = event.getTarget();
            if(target instanceof UltimateMechamaruEntity puppet) {
                NetworkHandler.sendToPlayer(viewer, new ControlledPuppetVisualPacket(puppet.m_19879_(), PuppetVariantManager.variant(puppet).id(), true));
                return;
            }
            if(target instanceof ServerPlayer player) {
                CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
                if(cap != null && cap.InMechamaruForm && isPuppetTechnique(player, cap)) {
                    NetworkHandler.sendToPlayer(viewer, new ControlledPuppetVisualPacket(player.m_19879_(), controlledPuppetVariant(player), true));
                }
            }
        }
    }

    @SubscribeEvent
    public void onStopTracking(PlayerEvent.StopTracking event) {
        // When a viewer stops tracking an entity, the puppet visual for that entity id is cleared
        // on their client.
        if(event.getEntity() instanceof ServerPlayer viewer) NetworkHandler.sendToPlayer(viewer, new ControlledPuppetVisualPacket(event.getTarget().m_19879_(), EMPTY_UUID, false));
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only once per tick, in the END phase, and only for server players.
        if(event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_() || !(event.player instanceof ServerPlayer player)) return;
        // runPendingControlledRepair is called first and always, so a running countdown is
        // decremented every tick. While it runs the repair happens each tick, otherwise every
        // fifth tick.
        if(runPendingControlledRepair(player) || player.f_19797_ % 5 == 0) {
            repairControlledPuppetDimensionTravel(player);
        }
        runCachedPuppetRecovery(player, CACHED_RECOVERY_LOADS_PER_TICK);
        // The remaining refresh runs once every 40 ticks.
        if(player.f_19797_ % LIVE_SYNC_INTERVAL_TICKS != 0) return;
        PuppetTracker.getData(player).ifPresent(data -> {
            CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
            if(cap == null) return;
            // Nearby owned puppets are rebound first, so the snapshot update below can see them as
            // loaded rather than missing.
            if(isPuppetTechnique(player, cap)) PuppetTracker.recoverNearbyOwnedPuppets(player, data);
            // While piloting, only the controlled row's status is captured. Reconciling and
            // marking missing rows destroyed wait until the player is back in their own body.
            if(cap.InMechamaruForm) PuppetTracker.captureControlledPuppetStatus(player, data);
            else if(isPuppetTechnique(player, cap)) {
                PuppetTracker.reconcileWithBaseSelection(player, data);
                PuppetTracker.updateLoadedSnapshots(player, data);
                PuppetTracker.writeRecoveryCache(player, data);
            }
        });
    }

    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Only server-side puppet entities are handled.
        if(event.getLevel().m_5776_() || !(event.getEntity() instanceof UltimateMechamaruEntity puppet)) return;
        // Camera placeholders get their loot pickup switched off and their visual sent, but they
        // never enter a roster.
        if(MechamaruCameraManager.isCameraPlaceholder(puppet)) {
            disableLootPickup(puppet);
            syncLoadedPuppetVisual(puppet);
            return;
        }
        // A stale copy has already been discarded, and cancelling the join keeps it out of the
        // world entirely.
        if(discardStaleDeployment(puppet)) {
            event.setCanceled(true);
            return;
        }
        disableLootPickup(puppet);
        // The facing is snapped before registration, and the placement sound plays only when the
        // join matched a fresh item placement, not on chunk loads.
        boolean freshPlacement = snapFreshPlacementFacing(puppet);
        registerIfOwned(puppet, false);
        syncLoadedPuppetVisual(puppet);
        if(freshPlacement) playPlacementSound(puppet);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onPuppetDamage(LivingDamageEvent event) {
        // Puppet health is kept on the roster row, not on the entity. Only positive damage to
        // server-side non-placeholder puppets is handled.
        if(!(event.getEntity() instanceof UltimateMechamaruEntity puppet) || puppet.m_9236_().m_5776_() || event.getAmount() <= 0.0F) return;
        if(MechamaruCameraManager.isCameraPlaceholder(puppet)) return;
        UUID ownerId = puppet.m_21805_();
        MinecraftServer server = puppet.m_20194_();
        // If the owner is offline or has no roster row for this puppet, the damage is left to
        // apply to the entity as usual.
        if(ownerId == null || server == null) return;
        ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
        if(owner == null || !PuppetTracker.isPuppetTechnique(owner)) return;
        PuppetTracker.getData(owner).ifPresent(data -> {
            PuppetRef ref = data.get(puppet.m_20149_());
            if(ref == null || ref.destroyed()) return;
            BodyStatus status = PuppetTracker.normalizePuppetStatusForOwner(ref.status(), owner);
            // Stored health is scaled to the health shown on the monitor. For a Scout with an
            // owner max of 40 this is 20; for other variants it is the owner's max health.
            float maxHealth = PuppetTracker.monitorMaxHealth(owner, PuppetVariant.byId(ref.variant()));
            // Example: stored health 14 of 20 and a hit of 6 gives 8, so the row becomes 8, the
            // entity is healed to full and the event is cancelled.
            float nextHealth = status.healthForMax(maxHealth) - event.getAmount();
            if(nextHealth > 0.0F) {
                ref.setStatus(status.withHealth(nextHealth));
                // The entity is kept at full health and its hurt flash is cleared, because the
                // real damage now lives only on the row.
                puppet.m_21153_(puppet.m_21233_());
                PuppetTracker.clearIdleHurtVisual(puppet);
                event.setCanceled(true);
            } else {
                // Lethal case: the row drops to 0 and the damage is raised to at least the
                // entity's health plus 1. Example: entity at 10 and a hit of 4 becomes 11, so the
                // entity dies and onPuppetDeath marks the row destroyed.
                ref.setStatus(status.withHealth(0.0F));
                event.setAmount(Math.max(event.getAmount(), puppet.m_21223_() + 1.0F));
            }
        });
    }

    @SubscribeEvent
    public void onIdlePuppetTick(LivingEvent.LivingTickEvent event) {
        // Clears the hurt flash every server tick on real puppets, so the cancelled damage above
        // never shows a hit on idle bodies.
        if(!(event.getEntity() instanceof UltimateMechamaruEntity puppet) || puppet.m_9236_().m_5776_() || MechamaruCameraManager.isCameraPlaceholder(puppet)) return;
        PuppetTracker.clearIdleHurtVisual(puppet);
    }

    /**
     * HIGHEST priority, so the roster records the death and its cause before other death handlers
     * run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onPuppetDeath(LivingDeathEvent event) {
        if(!(event.getEntity() instanceof UltimateMechamaruEntity puppet)) return;
        if(MechamaruCameraManager.isCameraPlaceholder(puppet)) return;
        removeIfOwned(puppet, event.getSource());
    }

    /**
     * LOWEST priority, so drops added by other handlers are already present when the upgrade item
     * is added.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onPuppetDrops(LivingDropsEvent event) {
        if(!(event.getEntity() instanceof UltimateMechamaruEntity puppet) || puppet.m_9236_().m_5776_()) return;
        if(!(puppet.m_9236_() instanceof ServerLevel level)) return;
        // Camera placeholders drop nothing.
        if(MechamaruCameraManager.isCameraPlaceholder(puppet)) {
            event.getDrops().clear();
            event.setCanceled(true);
            return;
        }
        // A Standard puppet yields an empty stack here, so only upgraded variants return their
        // upgrade item.
        ItemStack upgrade = PuppetVariantManager.upgradeStack(PuppetVariantManager.variant(puppet));
        if(upgrade.m_41619_()) return;
        // The upgrade item spawns a quarter block above the puppet's head, with a pickup delay of
        // 10 ticks.
        ItemEntity item = new ItemEntity(level, puppet.m_20185_(), puppet.m_20186_() + puppet.m_20206_() + 0.25D, puppet.m_20189_(), upgrade);
        item.m_32010_(10);
        event.getDrops().add(item);
    }

    /**
     * Both interact events are handled, including ones cancelled by other mods, because either can
     * be the one that fires for a click on a puppet.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void onPuppetPickup(PlayerInteractEvent.EntityInteractSpecific event) {
        handlePuppetPickup(event.getTarget(), event.getEntity(), event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void onPuppetPickup(PlayerInteractEvent.EntityInteract event) {
        handlePuppetPickup(event.getTarget(), event.getEntity(), event);
    }

    /**
     * Two paths. A plain click by a technique user who is not holding an upgrade or capsule
     * recovers an ownerless, destroyed, capsuled or unregistered own puppet. A sneaking click by
     * the owner picks the puppet up. Each path cancels the event with SUCCESS.
     */
    private static void handlePuppetPickup(Entity target, Player entity, PlayerInteractEvent event) {
        // The upgrade and capsule items are excluded because those items act on the puppet
        // themselves.
        if(target instanceof UltimateMechamaruEntity puppet && entity instanceof ServerPlayer player && canRecoverPuppet(player, puppet)
                && !player.m_6144_() && !(event.getItemStack().m_41720_() instanceof PuppetUpgradeItem)
                && !(event.getItemStack().m_41720_() instanceof PuppetCapsuleItem) && PuppetTracker.isPuppetTechnique(player)) {
            recoverPuppet(player, puppet);
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        if(target instanceof UltimateMechamaruEntity puppet && entity instanceof ServerPlayer player && player.m_6144_() && PuppetTracker.isOwnedBy(puppet, player)
                && PuppetTracker.isPuppetTechnique(player) && !MechamaruCameraManager.isCameraPlaceholder(puppet)
                && !puppet.getPersistentData().m_128471_(PICKUP_HANDLED_TAG)) {
            // The handled flag is set before any item is returned, so the second interact event
            // for the same click fails the check at the end of the condition.
            puppet.getPersistentData().m_128379_(PICKUP_HANDLED_TAG, true);
            player.m_9236_().m_5594_(null, puppet.m_20183_(), SoundEvents.f_12311_, SoundSource.PLAYERS, 0.85F, 0.82F);
            player.m_9236_().m_5594_(null, puppet.m_20183_(), SoundEvents.f_12019_, SoundSource.PLAYERS, 0.55F, 1.4F);
            // The base puppet item and the upgrade are returned before the row is removed and the
            // entity is discarded.
            PuppetTracker.returnPuppetItemOnPickup(player);
            PuppetTracker.returnUpgradeOnPickup(player, puppet);
            PuppetTracker.removePuppet(player, puppet.m_20149_());
            puppet.m_146870_();
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onPlacePuppetItem(PlayerInteractEvent.RightClickBlock event) {
        if(!(event.getEntity() instanceof ServerPlayer player) || event.getLevel().m_5776_()) return;
        if(!event.getItemStack().m_150930_(CursedfateModItems.MECHAMARU_ITEM.get())) return;
        // At the limit, the click fails and is cancelled, so the item is not used and no puppet
        // spawns.
        if(!canPlaceNewPuppet(player)) {
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
            return;
        }
        // The body being piloted is remembered before the new puppet joins. Its passive
        // registration can then put control back on that body instead of the new puppet.
        rememberControlledBeforePlacement(player);
        // The stored facing is derived from the player's yaw so that snapFreshPlacementFacing can
        // turn the joining puppet to it. Dimension, target block and game time are stored with it
        // to match the join.
        Direction facing = Direction.m_122364_(player.m_146908_()).m_122424_();
        RECENT_PLACEMENTS.put(player.m_20148_(), new PlacementFacing(player.m_284548_().m_46472_().m_135782_().toString(), event.getPos().m_7494_(), facing.m_122435_(), player.m_284548_().m_46467_()));
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("mechamaruadditions")
                        .then(Commands.m_82127_("remote")
                                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                                .then(Commands.m_82127_("accept")
                                        .then(Commands.m_82129_("request", StringArgumentType.word())
                                                .executes(context -> PuppetDeploymentManager.acceptPrompt(context.getSource(), StringArgumentType.getString(context, "request")))))
                                .then(Commands.m_82127_("deny")
                                        .then(Commands.m_82129_("request", StringArgumentType.word())
                                                .executes(context -> PuppetDeploymentManager.denyPrompt(context.getSource(), StringArgumentType.getString(context, "request")))))
                                .then(Commands.m_82127_("block")
                                        .then(Commands.m_82129_("request", StringArgumentType.word())
                                                .executes(context -> PuppetDeploymentManager.blockPrompt(context.getSource(), StringArgumentType.getString(context, "request"))))))
                        .then(Commands.m_82127_("config")
                                .requires(source -> source.m_6761_(2))
                                .executes(context -> openConfigCommand(context.getSource())))
                        .then(Commands.m_82127_("recipes")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82127_("export")
                                        .executes(context -> exportRecipeTemplate(context.getSource()))))
                        .then(Commands.m_82127_("puppets")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82127_("list")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(context -> listPuppets(context.getSource(), EntityArgument.m_91474_(context, "player")))))));
    }

    /**
     * Performs the full refresh used by the selection screen, in this order: repair the controlled
     * marker, drop ghost rows at the player, rebind nearby puppets, reconcile the base selection,
     * refresh locations, write the cache, then build the entries. Returns an empty list when the
     * player has no roster.
     */
    public static List<PuppetSelectionEntry> selectionEntries(ServerPlayer player) {
        AtomicReference<List<PuppetSelectionEntry>> ref = new AtomicReference<>(List.of());
        getData(player).ifPresent(data -> {
            repairControlledMarkerFromCursedFate(player, data);
            removeControlledLocationGhosts(player, data);
            CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
            if(isPuppetTechnique(player, cap)) recoverNearbyOwnedPuppets(player, data);
            reconcileWithBaseSelection(player, data);
            updateLoadedSnapshots(player, data);
            writeRecoveryCache(player, data);
            ref.set(toSelectionEntries(player, data));
        });
        return ref.get();
    }

    /**
     * True when any row is destroyed or capsuled, which are the rows a cleanup screen can act on.
     */
    public static boolean hasPuppetCleanupScreens(ServerPlayer player) {
        AtomicReference<Boolean> result = new AtomicReference<>(false);
        getData(player).ifPresent(data -> {
            reconcileWithBaseSelection(player, data);
            result.set(data.puppets().stream().anyMatch(ref -> ref.destroyed() || ref.capsuled()));
        });
        return result.get();
    }

    /**
     * Counts every row, including destroyed and capsuled ones, after the base selection is
     * reconciled.
     */
    public static int knownPuppetCount(ServerPlayer player) {
        AtomicReference<Integer> count = new AtomicReference<>(0);
        getData(player).ifPresent(data -> {
            reconcileWithBaseSelection(player, data);
            count.set(data.size());
        });
        return count.get();
    }

    /**
     * Piloting counts as alive. Otherwise, an active row counts, or, as a last check, a live
     * non-placeholder entity behind the base mod's selected id.
     */
    public static boolean hasAlivePuppet(ServerPlayer player) {
        CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
        if(!isPuppetTechnique(player, cap)) return false;
        if(cap.InMechamaruForm) return true;
        AtomicReference<Boolean> alive = new AtomicReference<>(false);
        getData(player).ifPresent(data -> {
            reconcileWithBaseSelection(player, data);
            updateLoadedSnapshots(player, data);
            alive.set(data.puppets().stream().anyMatch(ref -> !ref.destroyed() && !ref.capsuled()));
        });
        if(alive.get()) return true;
        Entity selected = PuppetTracker.findEntityAcrossDimensions(player.m_20194_(), cap.MechamaruUUID);
        return selected instanceof UltimateMechamaruEntity puppet && !MechamaruCameraManager.isCameraPlaceholder(puppet) && !puppet.m_213877_() && puppet.m_6084_();
    }

    /**
     * Returns the roster's selection after reconciliation, or an empty string when the player has
     * no roster.
     */
    public static String selectedPuppetUuid(ServerPlayer player) {
        AtomicReference<String> selected = new AtomicReference<>(EMPTY_UUID);
        getData(player).ifPresent(data -> {
            reconcileWithBaseSelection(player, data);
            selected.set(data.selectedPuppetUuid());
        });
        return selected.get();
    }

    /**
     * The controlled marker is repaired before it is read, so a player piloting a body the roster
     * missed still gets its id.
     */
    public static String controlledPuppetUuid(ServerPlayer player) {
        AtomicReference<String> controlled = new AtomicReference<>(EMPTY_UUID);
        getData(player).ifPresent(data -> {
            repairControlledMarkerFromCursedFate(player, data);
            controlled.set(data.controlledPuppetUuid());
        });
        return controlled.get();
    }

    /**
     * Falls back to the Standard id when there is no controlled row.
     */
    public static String controlledPuppetVariant(ServerPlayer player) {
        AtomicReference<String> variant = new AtomicReference<>(PuppetVariant.STANDARD.id());
        getData(player).ifPresent(data -> {
            repairControlledMarkerFromCursedFate(player, data);
            PuppetRef controlled = data.get(data.controlledPuppetUuid());
            if(controlled != null) variant.set(controlled.variant());
        });
        return variant.get();
    }

    public static String controlledPuppetName(ServerPlayer player) {
        AtomicReference<String> name = new AtomicReference<>(EMPTY_UUID);
        getData(player).ifPresent(data -> {
            repairControlledMarkerFromCursedFate(player, data);
            PuppetRef controlled = data.get(data.controlledPuppetUuid());
            if(controlled != null) name.set(controlled.name());
        });
        return name.get();
    }

    /**
     * The selection is copied to the base mod's variables only when data.select accepts the id.
     */
    public static boolean selectPuppet(ServerPlayer player, String uuid) {
        if(!isPuppetTechnique(player)) return false;
        AtomicReference<Boolean> selected = new AtomicReference<>(false);
        getData(player).ifPresent(data -> {
            reconcileWithBaseSelection(player, data);
            updateLoadedSnapshots(player, data);
            if(data.select(uuid)) {
                syncSelectedToCursedFate(player, data);
                selected.set(true);
            }
        });
        return selected.get();
    }

    /**
     * A blank name becomes "Puppet N", where N is the roster size plus one. With 3 rows a blank
     * rename gives "Puppet 4", and longer names are cut to 16 characters.
     */
    public static boolean renamePuppet(ServerPlayer player, String uuid, String name) {
        if(!isPuppetTechnique(player)) return false;
        AtomicReference<Boolean> renamed = new AtomicReference<>(false);
        getData(player).ifPresent(data -> {
            PuppetRef puppet = data.get(uuid);
            if(puppet == null) return;
            puppet.setName(sanitizeName(name, data.size() + 1));
            renamed.set(true);
        });
        return renamed.get();
    }

    /**
     * Public registration always shows the limit message on failure.
     */
    public static boolean registerPuppet(ServerPlayer owner, Entity puppet, boolean makeSelected) {
        return registerPuppet(owner, puppet, makeSelected, true);
    }

    /**
     * Adds or refreshes the row for a puppet entity. Returns false for non-puppets, camera
     * placeholders, a missing roster, or a new puppet that would exceed a limit.
     */
    private static boolean registerPuppet(ServerPlayer owner, Entity puppet, boolean makeSelected, boolean notifyLimit) {
        if(!(puppet instanceof UltimateMechamaruEntity) || MechamaruCameraManager.isCameraPlaceholder(puppet)) return false;
        disableLootPickup(puppet);
        AtomicReference<Boolean> registered = new AtomicReference<>(false);
        getData(owner).ifPresent(data -> {
            PuppetRef existing = data.get(puppet.m_20149_());
            // Only new rows are checked against the limits, so refreshing an existing row succeeds
            // even when the roster is full.
            String limitMessage = existing == null ? puppetLimitMessage(owner, data, PuppetVariantManager.variant(puppet), null) : null;
            if(limitMessage != null) {
                if(notifyLimit) owner.m_5661_(Component.m_237113_(limitMessage), true);
                return;
            }
            String name = existing == null ? defaultName(data.size() + 1) : existing.name();
            // For a known puppet, the stored variant is pushed onto the entity, so the roster's
            // variant overrides whatever the entity loaded with.
            if(existing != null) PuppetVariantManager.setVariant(puppet, PuppetVariant.byId(existing.variant()));
            // A new row starts with fresh owner-based stats plus the entity's world state. An
            // existing row keeps its stored stats, normalized against the owner and the loaded
            // entity.
            BodyStatus status = existing == null ? BodyStatus.freshPuppetFor(owner).withWorldStateFrom((LivingEntity)puppet) : normalizePuppetStatusForOwner(existing.status(), owner, (LivingEntity)puppet);
            data.addOrUpdate(snapshot(puppet, name, status), makeSelected);
            // A passive registration while piloting must not move control onto the newly
            // registered puppet, so control is restored to the piloted body.
            if(!makeSelected) restoreControlledSelectionAfterPassiveRegister(owner, data, puppet.m_20149_());
            if(makeSelected) syncSelectedToCursedFate(owner, data);
            writeRecoveryCache(owner, data);
            registered.set(true);
        });
        return registered.get();
    }

    /**
     * Marks the entity as the piloted body. The row is created or refreshed as selected, and the
     * player-side marker is written with the current tick so resolveControlledUuid trusts it for
     * the next 10 ticks.
     */
    public static void markControlled(ServerPlayer player, Entity puppet) {
        getData(player).ifPresent(data -> {
            PuppetRef existing = data.get(puppet.m_20149_());
            String name = existing == null ? defaultName(data.size() + 1) : existing.name();
            if(existing != null) PuppetVariantManager.setVariant(puppet, PuppetVariant.byId(existing.variant()));
            BodyStatus status = existing == null ? BodyStatus.freshPuppetFor(player).withWorldStateFrom((LivingEntity)puppet) : normalizePuppetStatusForOwner(existing.status(), player, (LivingEntity)puppet);
            data.addOrUpdate(snapshot(puppet, name, status), true);
            data.markControlled(puppet.m_20149_());
            PuppetTracker.setControlledPlayerUuid(player, puppet.m_20149_());
            syncSelectedToCursedFate(player, data);
        });
    }

    /**
     * The replacement entity takes over the old controlled row's name, a copy of its stored status
     * and its variant. With no old row, the status is captured from the player instead.
     */
    public static void replaceControlledPuppet(ServerPlayer player, Entity replacement) {
        getData(player).ifPresent(data -> {
            PuppetRef old = data.get(data.controlledPuppetUuid());
            String name = old == null ? defaultName(data.size() + 1) : old.name();
            BodyStatus status = old == null ? BodyStatus.capture(player) : old.status().copy();
            if(old != null) PuppetVariantManager.setVariant(replacement, PuppetVariant.byId(old.variant()));
            applyStatus(replacement, status);
            data.replaceControlledWith(snapshot(replacement, name, status));
            // The player-side marker is cleared because the roster now points at the replacement
            // row.
            PuppetTracker.clearControlledPlayerUuid(player);
            syncSelectedToCursedFate(player, data);
        });
    }

    /**
     * Uses the player's own level and position as the place of destruction.
     */
    public static String removeControlledPuppetAndSelectNext(ServerPlayer player) {
        return removeControlledPuppetAndSelectNext(player, null, player.m_284548_(), player.m_20185_(), player.m_20186_(), player.m_20189_());
    }

    /**
     * Marks the piloted body destroyed, with a location when a level is given, then clears control
     * and returns the selection the roster falls back to. Returns an empty string when there is no
     * roster.
     */
    public static String removeControlledPuppetAndSelectNext(ServerPlayer player, DamageSource source, ServerLevel level, double x, double y, double z) {
        AtomicReference<String> selected = new AtomicReference<>(EMPTY_UUID);
        getData(player).ifPresent(data -> {
            String controlled = data.controlledPuppetUuid();
            if(!controlled.isBlank()) {
                if(level == null) data.markDestroyed(controlled, PuppetTracker.deathCauseText(source));
                else data.markDestroyed(controlled, level.m_46472_().m_135782_().toString(), x, y, z, level.m_46467_(), PuppetTracker.deathCauseText(source));
            }
            data.clearControlled();
            PuppetTracker.clearControlledPlayerUuid(player);
            syncSelectedToCursedFate(player, data);
            selected.set(data.selectedPuppetUuid());
        });
        return selected.get();
    }

    /**
     * Clears both the roster's controlled id and the player-side marker.
     */
    public static void clearControlledMarker(ServerPlayer player) {
        getData(player).ifPresent(MechamaruPuppetData::clearControlled);
        PuppetTracker.clearControlledPlayerUuid(player);
    }

    /**
     * Drops a camera placeholder's row, unless that id is the one being piloted.
     */
    public static void removeCameraPlaceholderRef(ServerPlayer player, UUID placeholderUuid) {
        if(player == null || placeholderUuid == null) return;
        getData(player).ifPresent(data -> {
            String uuid = placeholderUuid.toString();
            if(uuid.equals(data.controlledPuppetUuid())) return;
            if(data.get(uuid) != null) {
                data.remove(uuid);
                writeRecoveryCache(player, data);
            }
        });
    }

    /**
     * Removes a row without adding it to the forgotten list, so the same puppet can be registered
     * again later.
     */
    public static void removePuppet(ServerPlayer player, String uuid) {
        if(!isPuppetTechnique(player)) return;
        getData(player).ifPresent(data -> {
            if(data.get(uuid) == null) return;
            data.remove(uuid);
            syncSelectedToCursedFate(player, data);
        });
    }

    /**
     * Only destroyed or capsuled rows can be forgotten. The id is added to the forgotten list and
     * any live entity still owned by the player is made ownerless, so anyone with the technique
     * can claim it.
     */
    public static void removeDestroyedPuppet(ServerPlayer player, String uuid) {
        if(!isPuppetTechnique(player)) return;
        getData(player).ifPresent(data -> {
            PuppetRef ref = data.get(uuid);
            if(ref == null || !ref.destroyed() && !ref.capsuled()) return;
            rememberForgottenPuppet(player, uuid);
            Entity entity = PuppetTracker.findEntityAcrossDimensions(player.m_20194_(), uuid);
            if(entity instanceof UltimateMechamaruEntity puppet && player.m_20148_().equals(puppet.m_21805_())) makeOwnerless(puppet);
            data.remove(uuid);
            syncSelectedToCursedFate(player, data);
        });
    }

    /**
     * Gives the upgrade item at most once per entity. If the inventory cannot take it, it is
     * dropped at the player instead.
     */
    private static void returnUpgradeOnPickup(ServerPlayer player, UltimateMechamaruEntity puppet) {
        if(puppet.getPersistentData().m_128471_(PICKUP_UPGRADE_RETURNED_TAG)) return;
        ItemStack upgrade = PuppetVariantManager.upgradeStack(PuppetVariantManager.variant(puppet));
        if(upgrade.m_41619_()) return;
        puppet.getPersistentData().m_128379_(PICKUP_UPGRADE_RETURNED_TAG, true);
        if(!player.m_150109_().m_36054_(upgrade)) player.m_36176_(upgrade, false);
    }

    private static void returnPuppetItemOnPickup(ServerPlayer player) {
        ItemStack stack = new ItemStack(CursedfateModItems.MECHAMARU_ITEM.get());
        if(!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
    }

    /**
     * Returns false when the id is not in the roster.
     */
    public static boolean markPuppetDestroyed(ServerPlayer player, String uuid) {
        AtomicReference<Boolean> marked = new AtomicReference<>(false);
        getData(player).ifPresent(data -> {
            if(data.get(uuid) == null) return;
            data.markDestroyed(uuid);
            syncSelectedToCursedFate(player, data);
            marked.set(true);
        });
        return marked.get();
    }

    public static void setPuppetVariant(ServerPlayer player, String uuid, String variant) {
        getData(player).ifPresent(data -> {
            PuppetRef ref = data.get(uuid);
            if(ref != null) ref.setVariant(variant);
        });
    }

    /**
     * Stores a puppet in a capsule item. It refuses when any argument is null, when the player
     * lacks the technique or does not own the puppet, for camera placeholders and departing
     * deployment bodies, and for rows that are destroyed, capsuled or currently piloted.
     */
    public static boolean capsulePuppet(ServerPlayer player, UltimateMechamaruEntity puppet, ItemStack capsule) {
        if(player == null || puppet == null || capsule == null || !PuppetTracker.isPuppetTechnique(player)
                || !PuppetTracker.isOwnedBy(puppet, player) || MechamaruCameraManager.isCameraPlaceholder(puppet)
                || isDepartingDeploymentPuppet(puppet)) return false;
        AtomicReference<Boolean> captured = new AtomicReference<>(false);
        PuppetTracker.getData(player).ifPresent(data -> {
            PuppetRef ref = data.get(puppet.m_20149_());
            if(ref == null || ref.destroyed() || ref.capsuled() || puppet.m_20149_().equals(data.controlledPuppetUuid())) return;
            BodyStatus status = PuppetTracker.normalizePuppetStatusForOwner(ref.status(), player, puppet);
            ref.setStatus(status);
            ref.setVariant(PuppetVariantManager.variant(puppet).id());
            // The row records who holds the capsule and where, and writeCapsuleTag writes a
            // generation that isMatchingCapsule later compares against the row.
            ref.markCapsuled(player.m_36316_().getName());
            PuppetTracker.writeCapsuleTag(capsule, player, ref);
            ref.updateCapsuleLocation(PuppetTracker.dimensionId(player), player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_36316_().getName(), player.m_9236_().m_46467_());
            PuppetTracker.syncSelectedToCursedFate(player, data);
            captured.set(true);
        });
        if(!captured.get()) return false;
        // The entity is discarded only after the roster has been updated successfully.
        puppet.m_146870_();
        return true;
    }

    /**
     * Spawns the puppet stored in a capsule at the given block. Returns false when the capsule has
     * no puppet tag or no valid puppet id, or when the spawn fails.
     */
    public static boolean deployCapsule(ServerPlayer placer, ItemStack capsule, ServerLevel level, BlockPos pos, float yaw) {
        CompoundTag tag = capsule.m_41737_("Puppet");
        if(placer == null || tag == null || level == null) return false;
        UUID capsuleOwnerId = parseUuid(tag.m_128461_("OwnerUuid"));
        UUID capsulePuppetId = parseUuid(tag.m_128461_("Uuid"));
        if(capsulePuppetId == null) return false;
        String name = sanitizeName(tag.m_128461_("Name"), 1);
        String variant = tag.m_128461_("Variant");
        PuppetVariant safeVariant = PuppetVariant.byId(variant);
        BodyStatus status = tag.m_128425_("Status", 10) ? BodyStatus.load(tag.m_128469_("Status")) : BodyStatus.freshPuppetFor(placer);
        // A missing generation reads as 0 and is raised to 1, the same rule isMatchingCapsule
        // applies.
        int generation = Math.max(1, tag.m_128451_("Generation"));
        ServerPlayer owner = capsuleOwnerId == null ? null : level.m_7654_().m_6846_().m_11259_(capsuleOwnerId);
        // A capsule with an owner keeps its puppet id and owner. The roster is updated only when
        // that owner is online and has the technique; otherwise only the visual is sent.
        if(capsuleOwnerId != null) {
            UltimateMechamaruEntity puppet = spawnOwnedPuppet(level, owner, capsuleOwnerId, capsulePuppetId, name, safeVariant, status, pos, yaw, generation);
            if(puppet == null) return false;
            if(owner != null && isPuppetTechnique(owner)) finishDeployment(owner, puppet, new DeploymentPayload(capsulePuppetId.toString(), name, variant, status, generation, yaw, 0.0F));
            else syncLoadedPuppetVisual(puppet);
            return true;
        }
        // A capsule without an owner is claimed by the placer only if they have the technique and
        // are under the limits. The puppet gets a fresh id that no loaded entity uses.
        ServerPlayer newOwner = isPuppetTechnique(placer) && canAcceptCapsulePuppet(placer, safeVariant) ? placer : null;
        UUID newOwnerId = newOwner == null ? null : newOwner.m_20148_();
        UUID newPuppetId = uniquePuppetId(level.m_7654_(), UUID.randomUUID());
        UltimateMechamaruEntity puppet = spawnOwnedPuppet(level, newOwner, newOwnerId, newPuppetId, name, safeVariant, status, pos, yaw, generation);
        if(puppet == null) return false;
        if(newOwner != null) finishDeployment(newOwner, puppet, new DeploymentPayload(newPuppetId.toString(), name, variant, status, generation, yaw, 0.0F));
        else {
            // If no owner can take it, the spawned puppet is left ownerless for anyone to claim
            // later.
            makeOwnerless(puppet);
            syncLoadedPuppetVisual(puppet);
        }
        return true;
    }

    /**
     * Returns true when there is no roster to check. When over a limit, it shows the message to
     * the player and returns false.
     */
    private static boolean canAcceptCapsulePuppet(ServerPlayer owner, PuppetVariant variant) {
        AtomicReference<Boolean> allowed = new AtomicReference<>(true);
        getData(owner).ifPresent(data -> {
            String limitMessage = puppetLimitMessage(owner, data, variant, null);
            if(limitMessage == null) return;
            owner.m_5661_(Component.m_237113_(limitMessage), true);
            allowed.set(false);
        });
        return allowed.get();
    }

    /**
     * Sets the player as owner before registering. If registration fails on a limit, the puppet is
     * made ownerless again so the claim leaves no partial ownership.
     */
    public static boolean claimOwnerlessPuppet(ServerPlayer player, UltimateMechamaruEntity puppet) {
        if(player == null || puppet == null || puppet.m_9236_().m_5776_() || !isOwnerlessPuppet(puppet) || !isPuppetTechnique(player)
                || MechamaruCameraManager.isCameraPlaceholder(puppet)) return false;
        puppet.m_21828_(player);
        puppet.m_6593_(null);
        puppet.m_20340_(false);
        disableLootPickup(puppet);
        if(!registerPuppet(player, puppet, false, true)) {
            makeOwnerless(puppet);
            return false;
        }
        syncLoadedPuppetVisual(puppet);
        player.m_9236_().m_5594_(null, puppet.m_20183_(), SoundEvents.f_12009_, SoundSource.PLAYERS, 0.6F, 1.25F);
        player.m_9236_().m_5594_(null, puppet.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.45F, 1.75F);
        return true;
    }

    /**
     * Ownerless puppets can always be recovered by a technique user. An owned puppet can be
     * recovered only by its owner, only if its id is not forgotten, and only if its row is
     * missing, destroyed or capsuled.
     */
    public static boolean canRecoverPuppet(ServerPlayer player, UltimateMechamaruEntity puppet) {
        if(player == null || puppet == null || puppet.m_9236_().m_5776_() || !isPuppetTechnique(player)
                || MechamaruCameraManager.isCameraPlaceholder(puppet)) return false;
        if(isOwnerlessPuppet(puppet)) return true;
        UUID owner = puppet.m_21805_();
        if(owner == null || !owner.equals(player.m_20148_()) || isForgottenPuppet(player, puppet.m_20149_())) return false;
        AtomicReference<Boolean> recoverable = new AtomicReference<>(false);
        getData(player).ifPresent(data -> {
            PuppetRef ref = data.get(puppet.m_20149_());
            recoverable.set(ref == null || ref.destroyed() || ref.capsuled());
        });
        return recoverable.get();
    }

    /**
     * Same flow as claimOwnerlessPuppet, except that an already-owned puppet keeps its owner on
     * failure and a success message is shown.
     */
    public static boolean recoverPuppet(ServerPlayer player, UltimateMechamaruEntity puppet) {
        if(!canRecoverPuppet(player, puppet)) return false;
        boolean ownerless = isOwnerlessPuppet(puppet);
        if(ownerless) puppet.m_21828_(player);
        puppet.m_6593_(null);
        puppet.m_20340_(false);
        disableLootPickup(puppet);
        if(!registerPuppet(player, puppet, false, true)) {
            if(ownerless) makeOwnerless(puppet);
            return false;
        }
        syncLoadedPuppetVisual(puppet);
        player.m_9236_().m_5594_(null, puppet.m_20183_(), SoundEvents.f_12009_, SoundSource.PLAYERS, 0.6F, 1.25F);
        player.m_9236_().m_5594_(null, puppet.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.45F, 1.75F);
        player.m_5661_(Component.m_237113_("Puppet linked."), true);
        return true;
    }

    /**
     * No owner id, the all-zero id, or a puppet not marked tame all count as ownerless. Camera
     * placeholders are never ownerless.
     */
    public static boolean isOwnerlessPuppet(UltimateMechamaruEntity puppet) {
        if(puppet == null || MechamaruCameraManager.isCameraPlaceholder(puppet)) return false;
        UUID owner = puppet.m_21805_();
        return owner == null || ZERO_UUID.equals(owner) || !puppet.m_21824_();
    }

    /**
     * A capsule is current when its row is capsuled, not destroyed, and at exactly the given
     * generation.
     */
    private static boolean isCurrentCapsule(ServerPlayer owner, String uuid, int generation) {
        AtomicReference<Boolean> valid = new AtomicReference<>(false);
        getData(owner).ifPresent(data -> {
            PuppetRef ref = data.get(uuid);
            valid.set(ref != null && ref.capsuled() && !ref.destroyed() && ref.deploymentGeneration() == generation);
        });
        return valid.get();
    }

    /**
     * Lists the rows that may be deployed: alive, not capsuled, and not the piloted body.
     */
    public static List<PuppetRef> deployablePuppets(ServerPlayer owner) {
        AtomicReference<List<PuppetRef>> result = new AtomicReference<>(List.of());
        getData(owner).ifPresent(data -> {
            List<PuppetRef> refs = new ArrayList<>();
            String controlled = data.controlledPuppetUuid();
            for(PuppetRef ref : data.puppets()) if(!ref.destroyed() && !ref.capsuled() && !ref.uuid().equals(controlled)) refs.add(ref);
            result.set(refs);
        });
        return result.get();
    }

    /**
     * Builds the payload for moving a row elsewhere. If its body is loaded, the row's status and
     * variant are refreshed from it and the body is launched as the departing source. Returns null
     * for unknown, destroyed, capsuled or piloted rows.
     */
    public static DeploymentPayload prepareDeployment(ServerPlayer owner, String uuid) {
        AtomicReference<DeploymentPayload> payload = new AtomicReference<>();
        getData(owner).ifPresent(data -> {
            PuppetRef ref = data.get(uuid);
            if(ref == null || ref.destroyed() || ref.capsuled() || ref.uuid().equals(data.controlledPuppetUuid())) return;
            Entity entity = PuppetTracker.findLivePuppetForRef(owner, ref);
            if(entity instanceof UltimateMechamaruEntity puppet) {
                ref.setStatus(PuppetTracker.normalizePuppetStatusForOwner(ref.status(), owner, puppet));
                ref.setVariant(PuppetVariantManager.variant(puppet).id());
                launchDeploymentSource(puppet);
            }
            // The row's generation is advanced, and the payload carries it, so the spawned copy
            // outranks the source body if that body loads again.
            int generation = ref.nextDeploymentGeneration();
            payload.set(new DeploymentPayload(ref.uuid(), ref.name(), ref.variant(), ref.status().copy(), generation, 0.0F, 0.0F));
        });
        return payload.get();
    }

    /**
     * Only entities flagged as departing are discarded, so an id lookup can never remove an
     * unrelated body.
     */
    public static void discardDeploymentSource(MinecraftServer server, String uuid) {
        Entity entity = PuppetTracker.findEntityAcrossDimensions(server, uuid);
        if(isDepartingDeploymentPuppet(entity)) entity.m_146870_();
    }

    public static boolean isDepartingDeploymentPuppet(Entity entity) {
        return entity instanceof UltimateMechamaruEntity && entity.getPersistentData().m_128471_(DEPARTING_DEPLOYMENT_TAG);
    }

    /**
     * Spawns a payload for an online owner. Returns null if the payload id does not parse or the
     * spawn fails.
     */
    public static UltimateMechamaruEntity spawnDeployment(ServerPlayer owner, ServerLevel level, DeploymentPayload payload, BlockPos pos, float yaw) {
        if(owner == null || level == null || payload == null) return null;
        UUID puppetId = parseUuid(payload.uuid());
        if(puppetId == null) return null;
        return spawnOwnedPuppet(level, owner, owner.m_20148_(), puppetId, payload.name(), PuppetVariant.byId(payload.variant()), payload.status(), pos, yaw, payload.generation());
    }

    /**
     * Same as spawnDeployment, but stores only the owner id, so the puppet is marked tame without
     * a live owner.
     */
    public static UltimateMechamaruEntity spawnDeploymentForOfflineOwner(UUID ownerId, ServerLevel level, DeploymentPayload payload, BlockPos pos, float yaw) {
        if(ownerId == null || level == null || payload == null) return null;
        UUID puppetId = parseUuid(payload.uuid());
        if(puppetId == null) return null;
        return spawnOwnedPuppet(level, null, ownerId, puppetId, payload.name(), PuppetVariant.byId(payload.variant()), payload.status(), pos, yaw, payload.generation());
    }

    /**
     * Moves the row to the centre of the target block, 0.15 above its floor. Null status keeps the
     * stored one, and destroyed rows are left alone.
     */
    public static void markDeploymentDestination(ServerPlayer owner, String uuid, String dimension, BlockPos pos, BodyStatus status) {
        if(owner == null || uuid == null || uuid.isBlank() || dimension == null || dimension.isBlank() || pos == null) return;
        getData(owner).ifPresent(data -> {
            PuppetRef ref = data.get(uuid);
            if(ref == null || ref.destroyed()) return;
            ref.updateLocation(dimension, pos.m_123341_() + 0.5, pos.m_123342_() + 0.15, pos.m_123343_() + 0.5, status == null ? ref.status() : status, owner.m_9236_().m_46467_());
        });
    }

    /**
     * Adds a row if the payload's puppet is unknown (not selected), then sets its variant and its
     * location at the spawned entity.
     */
    public static void finishDeployment(ServerPlayer owner, UltimateMechamaruEntity puppet, DeploymentPayload payload) {
        if(owner == null || puppet == null || payload == null) return;
        getData(owner).ifPresent(data -> {
            PuppetRef ref = data.get(payload.uuid());
            if(ref == null) {
                data.addOrUpdate(snapshot(puppet, payload.name(), payload.status()), false);
                ref = data.get(payload.uuid());
            }
            if(ref != null) {
                ref.setVariant(payload.variant());
                ref.updateLocation(PuppetTracker.dimensionId(puppet), puppet.m_20185_(), puppet.m_20186_(), puppet.m_20189_(), payload.status(), puppet.m_9236_().m_46467_());
            }
            PuppetTracker.syncSelectedToCursedFate(owner, data);
        });
        syncLoadedPuppetVisual(puppet);
    }

    /**
     * Counts existing rows of the variant but leaves out the puppet itself. With a Scout limit of
     * 2 and two Scouts, re-applying Scout to one of them counts 1, so it is allowed.
     */
    public static boolean canApplyVariant(ServerPlayer player, String uuid, PuppetVariant variant) {
        AtomicReference<Boolean> allowed = new AtomicReference<>(true);
        getData(player).ifPresent(data -> {
            String limitMessage = variantLimitMessage(player, data, variant, uuid);
            if(limitMessage == null) return;
            player.m_5661_(Component.m_237113_(limitMessage), true);
            allowed.set(false);
        });
        return allowed.get();
    }

    /**
     * Looks the id up in each loaded level in turn and returns the first match, or null when the
     * id does not parse.
     */
    public static Entity findEntityAcrossDimensions(MinecraftServer server, String uuidText) {
        UUID uuid = parseUuid(uuidText);
        if(server == null || uuid == null) return null;
        for(ServerLevel level : server.m_129785_()) {
            Entity found = level.m_8791_(uuid);
            if(found != null) return found;
        }
        return null;
    }

    /**
     * Looks first in the row's recorded level, then near the recorded coordinates, and finally in
     * every level. The last result is accepted only if it is live and owned by the player.
     */
    public static Entity findTrackedPuppet(ServerPlayer player, String uuidText) {
        AtomicReference<Entity> found = new AtomicReference<>();
        UUID uuid = parseUuid(uuidText);
        if(uuid == null) return null;
        getData(player).ifPresent(data -> {
            PuppetRef ref = data.get(uuidText);
            if(ref == null || ref.destroyed() || ref.capsuled()) return;
            ServerLevel level = levelFromId(player.m_20194_(), ref.dimension());
            if(level != null) {
                Entity entity = level.m_8791_(uuid);
                if(PuppetTracker.isLivePuppetEntity(entity)) found.set(entity);
            }
            if(found.get() == null) found.set(PuppetTracker.findNearbyTrackedPuppet(player, ref));
        });
        Entity direct = found.get();
        if(direct != null) return direct;
        Entity fallback = PuppetTracker.findEntityAcrossDimensions(player.m_20194_(), uuidText);
        return PuppetTracker.isLivePuppetEntity(fallback) && fallback instanceof UltimateMechamaruEntity puppet && isOwnedBy(puppet, player) ? fallback : null;
    }

    /**
     * Location as stored on the row. Returns null for unknown, destroyed or capsuled rows.
     */
    public static TrackedLocation trackedLocation(ServerPlayer player, String uuidText) {
        AtomicReference<TrackedLocation> location = new AtomicReference<>();
        getData(player).ifPresent(data -> {
            PuppetRef ref = data.get(uuidText);
            if(ref == null || ref.destroyed() || ref.capsuled()) return;
            location.set(new TrackedLocation(ref.dimension(), ref.x(), ref.y(), ref.z()));
        });
        return location.get();
    }

    private static int openConfigCommand(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        MechamaruAdminConfig.open(player);
        return 1;
    }

    public static void syncSelectedToCursedFate(ServerPlayer player) {
        getData(player).ifPresent(data -> syncSelectedToCursedFate(player, data));
    }

    /**
     * Saves the player's own body status before they pilot a puppet.
     */
    public static void storeParkedPlayerStatus(ServerPlayer player) {
        getData(player).ifPresent(data -> data.setParkedPlayerStatus(BodyStatus.capture(player)));
    }

    /**
     * Returns false when no parked status was stored.
     */
    public static boolean applyParkedPlayerStatus(ServerPlayer player) {
        AtomicReference<Boolean> applied = new AtomicReference<>(false);
        getData(player).ifPresent(data -> {
            if(!data.hasParkedPlayerStatus()) return;
            data.parkedPlayerStatus().applyTo(player);
            applied.set(true);
        });
        return applied.get();
    }

    public static void captureControlledPuppetStatus(ServerPlayer player) {
        getData(player).ifPresent(data -> {
            repairControlledMarkerFromCursedFate(player, data);
            captureControlledPuppetStatus(player, data);
        });
    }

    /**
     * Normalizes the piloted row's status against the owner and writes it back to the row before
     * applying it to the player.
     */
    public static boolean applyControlledPuppetStatus(ServerPlayer player) {
        AtomicReference<Boolean> applied = new AtomicReference<>(false);
        getData(player).ifPresent(data -> {
            repairControlledMarkerFromCursedFate(player, data);
            PuppetRef controlled = data.get(data.controlledPuppetUuid());
            if(controlled == null) return;
            BodyStatus status = normalizePuppetStatusForOwner(controlled.status(), player);
            controlled.setStatus(status);
            status.applyTo(player);
            applied.set(true);
        });
        return applied.get();
    }

    /**
     * Capsule tag fields read later by deployCapsule and isMatchingCapsule. The generation is
     * taken from ref.nextDeploymentGeneration().
     */
    private static void writeCapsuleTag(ItemStack capsule, ServerPlayer owner, PuppetRef ref) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Uuid", ref.uuid());
        tag.m_128359_("OwnerUuid", owner.m_20148_().toString());
        tag.m_128359_("OwnerName", owner.m_36316_().getName());
        tag.m_128359_("Name", ref.name());
        tag.m_128359_("Variant", ref.variant());
        tag.m_128359_("Dimension", ref.dimension());
        tag.m_128347_("X", ref.x());
        tag.m_128347_("Y", ref.y());
        tag.m_128347_("Z", ref.z());
        tag.m_128365_("Status", ref.status().save());
        tag.m_128405_("Generation", ref.nextDeploymentGeneration());
        capsule.m_41784_().m_128365_("Puppet", tag);
    }

    /**
     * Creates and adds a puppet with a fixed id at the block centre, 0.15 above its floor. Returns
     * null if creation fails or the level refuses the entity.
     */
    private static UltimateMechamaruEntity spawnOwnedPuppet(ServerLevel level, ServerPlayer owner, UUID ownerId, UUID puppetId, String name, PuppetVariant variant, BodyStatus status, BlockPos pos, float yaw, int generation) {
        UltimateMechamaruEntity puppet = CursedfateModEntities.ULTIMATE_MECHAMARU.get().m_20615_(level);
        if(puppet == null) return null;
        puppet.m_20084_(puppetId);
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_() + 0.15;
        double z = pos.m_123343_() + 0.5;
        // Every yaw field, current and previous, body and head, is set to the same value, so the
        // puppet does not visibly turn on its first tick.
        puppet.m_7678_(x, y, z, yaw, 0.0F);
        puppet.m_19890_(x, y, z, yaw, 0.0F);
        puppet.m_5616_(yaw);
        puppet.m_5618_(yaw);
        puppet.f_19859_ = yaw;
        puppet.f_19860_ = 0.0F;
        puppet.f_20885_ = yaw;
        puppet.f_20886_ = yaw;
        puppet.f_20883_ = yaw;
        puppet.f_20884_ = yaw;
        // Starts with a downward velocity of 3.25 so the puppet settles onto the block.
        puppet.m_20256_(new Vec3(0.0, -3.25, 0.0));
        puppet.m_6593_(null);
        puppet.m_20340_(false);
        // A negative generation is stored as 0.
        puppet.getPersistentData().m_128405_(DEPLOYMENT_GENERATION_TAG, Math.max(0, generation));
        PuppetVariantManager.setVariant(puppet, variant);
        // Binds to the live owner only when the ids match. Otherwise the owner uuid is stored and
        // the puppet is marked tame, so it stays owned. With no id at all the puppet is ownerless.
        if(owner != null && owner.m_20148_().equals(ownerId)) puppet.m_21828_(owner);
        else if(ownerId != null) {
            puppet.m_21816_(ownerId);
            puppet.m_7105_(true);
        }
        else makeOwnerless(puppet);
        disableLootPickup(puppet);
        // The level can refuse the entity, for example when the id is already in use, and the
        // method then returns null. Status is applied only after a successful add.
        if(!level.m_7967_(puppet)) return null;
        status.applyTo(puppet);
        return puppet;
    }

    /**
     * With an online owner, an entity whose generation tag is lower than its row's generation is
     * an outdated copy. Example: row at 3, entity tag at 2, so it is discarded and its join is
     * cancelled.
     */
    private static boolean discardStaleDeployment(UltimateMechamaruEntity puppet) {
        UUID ownerId = puppet.m_21805_();
        MinecraftServer server = puppet.m_20194_();
        if(ownerId == null || server == null) return false;
        ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
        if(owner == null) return false;
        AtomicReference<Boolean> stale = new AtomicReference<>(false);
        PuppetTracker.getData(owner).ifPresent(data -> {
            PuppetRef ref = data.get(puppet.m_20149_());
            if(ref == null || ref.deploymentGeneration() <= puppet.getPersistentData().m_128451_(DEPLOYMENT_GENERATION_TAG)) return;
            stale.set(true);
        });
        if(!stale.get()) return false;
        puppet.m_146870_();
        return true;
    }

    /**
     * Passive registration on join, without limit messages. An id the owner forgot makes the
     * puppet ownerless instead.
     */
    private static void registerIfOwned(UltimateMechamaruEntity puppet, boolean makeSelected) {
        UUID ownerId = puppet.m_21805_();
        MinecraftServer server = puppet.m_20194_();
        if(ownerId == null || server == null) return;
        ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
        if(owner == null || !isPuppetTechnique(owner)) return;
        if(isForgottenPuppet(owner, puppet.m_20149_())) {
            makeOwnerless(puppet);
            return;
        }
        registerPuppet(owner, puppet, makeSelected, false);
    }

    private static void recoverNearbyOwnedPuppets(ServerPlayer player, MechamaruPuppetData data) {
        // Searches a box grown by 128 blocks around the player for live puppets they own that are
        // not forgotten.
        AABB bounds = player.m_20191_().m_82400_(128.0D);
        for(UltimateMechamaruEntity puppet : player.m_284548_().m_6443_(UltimateMechamaruEntity.class, bounds, puppet -> PuppetTracker.isLivePuppetEntity(puppet)
                && isOwnedBy(puppet, player) && !isForgottenPuppet(player, puppet.m_20149_()))) {
            PuppetTracker.recoverOwnedPuppetIfNeeded(player, data, puppet);
        }
    }

    /**
     * Scans every loaded entity in every level at login, and writes the cache only if a row was
     * added or revived.
     */
    private static void recoverLoadedOwnedPuppets(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if(server == null) return;
        AtomicReference<Boolean> changed = new AtomicReference<>(false);
        getData(player).ifPresent(data -> {
            for(ServerLevel level : server.m_129785_()) {
                for(Entity entity : level.m_8583_()) {
                    if(entity instanceof UltimateMechamaruEntity puppet) {
                        changed.set(recoverOwnedPuppetIfNeeded(player, data, puppet) || changed.get());
                    }
                }
            }
            if(changed.get()) writeRecoveryCache(player, data);
        });
    }

    /**
     * Registers the puppet only when its row is missing, destroyed or capsuled. Returns false if
     * nothing changed.
     */
    private static boolean recoverOwnedPuppetIfNeeded(ServerPlayer player, MechamaruPuppetData data, UltimateMechamaruEntity puppet) {
        if(!PuppetTracker.isLivePuppetEntity(puppet) || !isOwnedBy(puppet, player) || isForgottenPuppet(player, puppet.m_20149_())) return false;
        PuppetRef ref = data.get(puppet.m_20149_());
        if(ref != null && !ref.destroyed() && !ref.capsuled()) return false;
        return registerPuppet(player, puppet, false, false);
    }

    private static void queueCachedPuppetRecovery(ServerPlayer player) {
        ArrayDeque<PuppetRef> queue = new ArrayDeque<>();
        ListTag list = player.getPersistentData().m_128437_(RECOVERY_CACHE, 10);
        // Keeps at most 128 recoverable rows. Rows that fail to load are skipped.
        for(int i = 0; i < list.size() && queue.size() < MAX_ALLOWED_PUPPETS; i++) PuppetRef.load(list.m_128728_(i)).ifPresent(ref -> {
            if(PuppetTracker.isRecoverableCachedRef(ref)) queue.add(ref);
        });
        if(queue.isEmpty()) PENDING_CACHED_RECOVERY.remove(player.m_20148_());
        else PENDING_CACHED_RECOVERY.put(player.m_20148_(), queue);
    }

    private static void runCachedPuppetRecovery(ServerPlayer player, int limit) {
        // The queue is dropped when the limit is zero or less, when the player lost the technique,
        // or when the server config turns off chunk loading for transfers.
        if(limit <= 0 || !isPuppetTechnique(player) || !MechamaruServerConfig.get(player.m_284548_()).loadTransferChunks()) {
            PENDING_CACHED_RECOVERY.remove(player.m_20148_());
            return;
        }
        ArrayDeque<PuppetRef> queue = PENDING_CACHED_RECOVERY.get(player.m_20148_());
        if(queue == null || queue.isEmpty()) {
            PENDING_CACHED_RECOVERY.remove(player.m_20148_());
            return;
        }
        AtomicReference<Boolean> changed = new AtomicReference<>(false);
        getData(player).ifPresent(data -> {
            // Takes at most `limit` rows from the front. Selection sync and the cache write happen
            // once, after the batch.
            for(int loaded = 0; loaded < limit && !queue.isEmpty(); loaded++) {
                PuppetRef ref = queue.removeFirst();
                if(recoverCachedPuppet(player, data, ref)) changed.set(true);
            }
            if(changed.get()) {
                syncSelectedToCursedFate(player, data);
                writeRecoveryCache(player, data);
            }
        });
        if(queue.isEmpty()) PENDING_CACHED_RECOVERY.remove(player.m_20148_());
    }

    /**
     * Skips rows that are already active. Otherwise it adds a ticket for the row's chunk, keyed by
     * the player's entity id, then loads that chunk so the entity lookup can find the puppet.
     */
    private static boolean recoverCachedPuppet(ServerPlayer player, MechamaruPuppetData data, PuppetRef ref) {
        if(!isRecoverableCachedRef(ref)) return false;
        PuppetRef existing = data.get(ref.uuid());
        if(existing != null && !existing.destroyed() && !existing.capsuled()) return false;
        MinecraftServer server = player.m_20194_();
        ServerLevel level = levelFromId(server, ref.dimension());
        UUID uuid = parseUuid(ref.uuid());
        if(level == null || uuid == null) return false;
        BlockPos pos = BlockPos.m_274561_(ref.x(), ref.y(), ref.z());
        ChunkPos chunk = new ChunkPos(pos);
        level.m_7726_().m_8387_(TicketType.f_9448_, chunk, 1, player.m_19879_());
        level.m_46745_(pos);
        Entity entity = level.m_8791_(uuid);
        // The loaded entity must be a live puppet owned by the player whose id is not forgotten.
        if(!(entity instanceof UltimateMechamaruEntity puppet) || !PuppetTracker.isLivePuppetEntity(puppet)
                || !PuppetTracker.isOwnedBy(puppet, player) || PuppetTracker.isForgottenPuppet(player, ref.uuid())) return false;
        return PuppetTracker.registerCachedPuppet(player, data, puppet, ref);
    }

    /**
     * Registers silently. A new row over the limit returns false, and the cached name and variant
     * are used again.
     */
    private static boolean registerCachedPuppet(ServerPlayer owner, MechamaruPuppetData data, UltimateMechamaruEntity puppet, PuppetRef cached) {
        PuppetRef existing = data.get(puppet.m_20149_());
        PuppetVariant variant = PuppetVariant.byId(cached.variant());
        String limitMessage = existing == null ? puppetLimitMessage(owner, data, variant, null) : null;
        if(limitMessage != null) return false;
        disableLootPickup(puppet);
        PuppetVariantManager.setVariant(puppet, variant);
        String name = sanitizeName(cached.name(), data.size() + 1);
        BodyStatus status = normalizePuppetStatusForOwner(cached.status(), owner, puppet);
        data.addOrUpdate(snapshot(puppet, name, status), false);
        restoreControlledSelectionAfterPassiveRegister(owner, data, puppet.m_20149_());
        syncLoadedPuppetVisual(puppet);
        return true;
    }

    /**
     * A cached row is usable only if alive, not capsuled, with a parseable id, a non-blank
     * dimension and finite coordinates.
     */
    private static boolean isRecoverableCachedRef(PuppetRef ref) {
        return ref != null && !ref.destroyed() && !ref.capsuled() && parseUuid(ref.uuid()) != null
                && ref.dimension() != null && !ref.dimension().isBlank()
                && Double.isFinite(ref.x()) && Double.isFinite(ref.y()) && Double.isFinite(ref.z());
    }

    private static void writeRecoveryCache(ServerPlayer player, MechamaruPuppetData data) {
        ListTag list = new ListTag();
        for(PuppetRef ref : data.puppets()) {
            // Stops at 128 rows.
            if(list.size() >= MAX_ALLOWED_PUPPETS) break;
            if(isRecoverableCachedRef(ref)) list.add(ref.save());
        }
        // An empty list removes the key instead of storing an empty list.
        if(list.isEmpty()) player.getPersistentData().m_128473_(RECOVERY_CACHE);
        else player.getPersistentData().m_128365_(RECOVERY_CACHE, list);
    }

    private static void rememberForgottenPuppet(ServerPlayer player, String uuid) {
        if(uuid == null || uuid.isBlank()) return;
        // Tag type 8 is a string list. Duplicate ids are not added twice.
        ListTag list = player.getPersistentData().m_128437_(FORGOTTEN_PUPPETS, 8);
        for(int i = 0; i < list.size(); i++) if(uuid.equals(list.m_128778_(i))) return;
        list.add(StringTag.m_129297_(uuid));
        player.getPersistentData().m_128365_(FORGOTTEN_PUPPETS, list);
    }

    private static boolean isForgottenPuppet(ServerPlayer player, String uuid) {
        if(uuid == null || uuid.isBlank()) return false;
        ListTag list = player.getPersistentData().m_128437_(FORGOTTEN_PUPPETS, 8);
        for(int i = 0; i < list.size(); i++) if(uuid.equals(list.m_128778_(i))) return true;
        return false;
    }

    /**
     * Clears the owner id, the tame flag and the two other entity settings that spawnOwnedPuppet
     * also resets.
     */
    private static void makeOwnerless(UltimateMechamaruEntity puppet) {
        puppet.m_21816_(null);
        puppet.m_7105_(false);
        puppet.m_6593_(null);
        puppet.m_20340_(false);
    }

    /**
     * Makes up to 16 tries for an id no loaded entity has. After that, the last random candidate
     * is returned without a further check.
     */
    private static UUID uniquePuppetId(MinecraftServer server, UUID fallback) {
        UUID candidate = fallback == null ? UUID.randomUUID() : fallback;
        for(int i = 0; i < 16; i++) {
            if(findEntityAcrossDimensions(server, candidate.toString()) == null) return candidate;
            candidate = UUID.randomUUID();
        }
        return candidate;
    }

    private static void disableLootPickup(Entity entity) {
        if(entity instanceof Mob mob) mob.m_21553_(false);
    }

    private static void clearIdleHurtVisual(LivingEntity entity) {
        entity.f_20916_ = 0;
        entity.f_20917_ = 0;
        entity.f_19864_ = false;
    }

    /**
     * Cause text, in order: the attacker's player name or tamed owner's name, the attacker's
     * display name, the same for the direct entity, then the source id. Example: an id of
     * "in_fire" gives "disassembled by: in fire".
     */
    private static String deathCauseText(DamageSource source) {
        if(source == null) return "disassembled by: unknown";
        Entity attacker = source.m_7639_();
        String attackerName = attackerName(attacker);
        if(!attackerName.isBlank()) return "killed by " + attackerName;
        if(attacker != null) return "killed by " + attacker.m_5446_().getString();
        Entity direct = source.m_7640_();
        String directName = attackerName(direct);
        if(!directName.isBlank()) return "killed by " + directName;
        if(direct != null) return "killed by " + direct.m_5446_().getString();
        String id = source.m_19385_();
        String clean = id == null || id.isBlank() ? "unknown" : id.replace('_', ' ');
        return "disassembled by: " + clean;
    }

    /**
     * Returns an empty string for non-players and for tamed animals whose owner is not online.
     */
    private static String attackerName(Entity entity) {
        if(entity instanceof Player player) return player.m_36316_().getName();
        if(entity instanceof TamableAnimal tameable) {
            UUID ownerId = tameable.m_21805_();
            MinecraftServer server = entity.m_20194_();
            ServerPlayer owner = ownerId == null || server == null ? null : server.m_6846_().m_11259_(ownerId);
            return owner == null ? EMPTY_UUID : owner.m_36316_().getName();
        }
        return EMPTY_UUID;
    }

    /**
     * Owner online with the technique: a missing row is created at 0 health, moved to the death
     * spot and marked destroyed with its cause. Owner offline: the id is queued for the next
     * login. Owner online without the technique: the roster is left untouched.
     */
    private static void removeIfOwned(UltimateMechamaruEntity puppet, DamageSource source) {
        UUID ownerId = puppet.m_21805_();
        MinecraftServer server = puppet.m_20194_();
        if(ownerId == null || server == null) return;
        ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
        if(owner != null && isPuppetTechnique(owner)) {
            getData(owner).ifPresent(data -> {
                PuppetRef ref = data.get(puppet.m_20149_());
                if(ref == null) {
                    data.addOrUpdate(snapshot(puppet, defaultName(data.size() + 1), BodyStatus.of(0.0F, owner.m_21233_()).withWorldStateFrom(puppet)), false);
                }
                PuppetRef tracked = data.get(puppet.m_20149_());
                if(tracked != null) tracked.updateLocation(dimensionId(puppet), puppet.m_20185_(), puppet.m_20186_(), puppet.m_20189_(), tracked.status().withHealth(0.0F), puppet.m_9236_().m_46467_());
                data.markDestroyed(puppet.m_20149_(), dimensionId(puppet), puppet.m_20185_(), puppet.m_20186_(), puppet.m_20189_(), puppet.m_9236_().m_46467_(), deathCauseText(source));
                syncSelectedToCursedFate(owner, data);
            });
        }
        else if(owner == null) OFFLINE_DESTROYED_PUPPETS.computeIfAbsent(ownerId, ignored -> ConcurrentHashMap.newKeySet()).add(puppet.m_20149_());
        if(owner != null) NetworkHandler.sendToInstalledClients(owner, new ControlledPuppetVisualPacket(puppet.m_19879_(), EMPTY_UUID, false));
    }

    /**
     * The set is removed from the map as it is read, so each offline death is applied once.
     */
    private static void applyOfflineDestroyedPuppets(ServerPlayer player) {
        Set<String> destroyed = OFFLINE_DESTROYED_PUPPETS.remove(player.m_20148_());
        if(destroyed == null || destroyed.isEmpty()) return;
        getData(player).ifPresent(data -> {
            boolean changed = false;
            for(String uuid : destroyed) {
                PuppetRef ref = data.get(uuid);
                if(ref != null && !ref.destroyed()) {
                    data.markDestroyed(uuid);
                    changed = true;
                }
            }
            if(changed) syncSelectedToCursedFate(player, data);
        });
    }

    /**
     * Only clients with the mod installed, as chosen by NetworkHandler, get the variant visual,
     * and only when the owner is online.
     */
    private static void syncLoadedPuppetVisual(UltimateMechamaruEntity puppet) {
        UUID ownerId = puppet.m_21805_();
        MinecraftServer server = puppet.m_20194_();
        if(ownerId == null || server == null) return;
        ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
        if(owner != null) NetworkHandler.sendToInstalledClients(owner, new ControlledPuppetVisualPacket(puppet.m_19879_(), PuppetVariantManager.variant(puppet).id(), true));
    }

    /**
     * Matches a joining puppet to the owner's last item placement: same dimension, between 0 and 8
     * ticks old, and at most 2 blocks away by summed axis distance. Example: expected (10,65,10)
     * and actual (11,65,11) gives 2, so it matches.
     */
    private static boolean snapFreshPlacementFacing(UltimateMechamaruEntity puppet) {
        UUID ownerId = puppet.m_21805_();
        MinecraftServer server = puppet.m_20194_();
        if(ownerId == null || server == null || !(puppet.m_9236_() instanceof ServerLevel level)) return false;
        PlacementFacing placement = RECENT_PLACEMENTS.get(ownerId);
        if(placement == null || !placement.dimension().equals(level.m_46472_().m_135782_().toString())) return false;
        long age = level.m_46467_() - placement.gameTime();
        // Expired entries are removed, but an entry that failed only the distance check stays for
        // a later join.
        if(age < 0L || age > PLACEMENT_FACING_WINDOW_TICKS) {
            RECENT_PLACEMENTS.remove(ownerId, placement);
            return false;
        }
        BlockPos current = puppet.m_20183_();
        BlockPos expected = placement.pos();
        int distance = Math.abs(current.m_123341_() - expected.m_123341_()) + Math.abs(current.m_123342_() - expected.m_123342_()) + Math.abs(current.m_123343_() - expected.m_123343_());
        if(distance > 2) return false;
        applyRotation(puppet, placement.yaw(), 0.0F);
        // Removes only this exact entry, so a newer placement stored at the same time survives.
        RECENT_PLACEMENTS.remove(ownerId, placement);
        return true;
    }

    private static void playPlacementSound(UltimateMechamaruEntity puppet) {
        Level level = puppet.m_9236_();
        BlockPos pos = puppet.m_20183_();
        level.m_5594_(null, pos, SoundEvents.f_12009_, SoundSource.PLAYERS, 0.8F, 0.72F);
        level.m_5594_(null, pos, SoundEvents.f_144119_, SoundSource.PLAYERS, 0.85F, 0.62F);
        level.m_5594_(null, pos, SoundEvents.f_11736_, SoundSource.PLAYERS, 0.45F, 1.55F);
    }

    /**
     * Sets current and previous yaw and pitch, plus body and head yaw on living entities, so the
     * new facing shows at once without interpolation.
     */
    private static void applyRotation(Entity entity, float yaw, float pitch) {
        entity.m_146922_(yaw);
        entity.m_146926_(pitch);
        entity.m_5616_(yaw);
        entity.m_5618_(yaw);
        entity.f_19859_ = yaw;
        entity.f_19860_ = pitch;
        entity.m_146867_();
        if(entity instanceof LivingEntity living) {
            living.f_20885_ = yaw;
            living.f_20886_ = yaw;
            living.f_20883_ = yaw;
            living.f_20884_ = yaw;
        }
    }

    private static void reconcileWithBaseSelection(ServerPlayer player) {
        getData(player).ifPresent(data -> reconcileWithBaseSelection(player, data));
    }

    private static void reconcileWithBaseSelection(ServerPlayer player, MechamaruPuppetData data) {
        CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
        // Skipped while piloting, and when the base id is missing, blank or the two-quote text.
        if(cap == null || !isPuppetTechnique(player, cap) || cap.InMechamaruForm || cap.MechamaruUUID == null || cap.MechamaruUUID.isBlank() || "\"\"".equals(cap.MechamaruUUID)) return;
        // If the base mod's selected puppet is missing from the roster and is a live owned entity,
        // it is registered as selected.
        if(data.contains(cap.MechamaruUUID)) return;
        Entity entity = PuppetTracker.findEntityAcrossDimensions(player.m_20194_(), cap.MechamaruUUID);
        if(PuppetTracker.isLivePuppetEntity(entity) && entity instanceof UltimateMechamaruEntity puppet && isOwnedBy(puppet, player)) {
            registerPuppet(player, puppet, true, false);
            return;
        }
        // Do not create a registry row from a stale base id.
    }

    /**
     * Requires the technique and room under the total and Standard limits, and tells the player
     * which check failed.
     */
    private static boolean canPlaceNewPuppet(ServerPlayer player) {
        if(!isPuppetTechnique(player)) {
            player.m_5661_(Component.m_237113_("Puppet Manipulation required."), true);
            return false;
        }
        AtomicReference<Boolean> allowed = new AtomicReference<>(true);
        getData(player).ifPresent(data -> {
            String limitMessage = puppetLimitMessage(player, data, PuppetVariant.STANDARD, null);
            if(limitMessage == null) return;
            player.m_5661_(Component.m_237113_(limitMessage), true);
            allowed.set(false);
        });
        return allowed.get();
    }

    /**
     * Checks the total limit first, then the variant limit. A limit of 0 means no limit. Example:
     * with a limit of 8 and 8 active rows, the message is "Puppet limit reached (8).".
     */
    private static String puppetLimitMessage(ServerPlayer player, MechamaruPuppetData data, PuppetVariant variant, String excludingUuid) {
        int max = PuppetTracker.maxPuppets(player);
        if(max > 0 && PuppetTracker.activePuppetCount(data, excludingUuid) >= max) return "Puppet limit reached (" + max + ").";
        return variantLimitMessage(player, data, variant, excludingUuid);
    }

    /**
     * A null variant is counted as Standard.
     */
    private static String variantLimitMessage(ServerPlayer player, MechamaruPuppetData data, PuppetVariant variant, String excludingUuid) {
        PuppetVariant safeVariant = variant == null ? PuppetVariant.STANDARD : variant;
        int max = PuppetTracker.maxPuppets(player, safeVariant);
        if(max <= 0) return null;
        if(PuppetTracker.activePuppetCount(data, safeVariant, excludingUuid) < max) return null;
        return safeVariant.displayName() + " Puppet limit reached (" + max + ").";
    }

    /**
     * Clamps the config value: 500 becomes 128, and 0 or less becomes 0 (no limit).
     */
    private static int maxPuppets(ServerPlayer player) {
        int configured = MechamaruServerConfig.get(player.m_284548_()).maxPuppets();
        return configured <= 0 ? 0 : Math.min(configured, MAX_ALLOWED_PUPPETS);
    }

    private static int maxPuppets(ServerPlayer player, PuppetVariant variant) {
        MechamaruServerConfig config = MechamaruServerConfig.get(player.m_284548_());
        int configured = switch(variant == null ? PuppetVariant.STANDARD : variant) {
            case MODELED -> config.maxModeledPuppets();
            case DRILL -> config.maxDrillPuppets();
            case SCOUT -> config.maxScoutPuppets();
            case REINFORCED -> config.maxReinforcedPuppets();
            default -> config.maxStandardPuppets();
        };
        return configured <= 0 ? 0 : Math.min(configured, MAX_ALLOWED_PUPPETS);
    }

    /**
     * Counts rows that are neither destroyed nor capsuled, leaving out one id.
     */
    private static int activePuppetCount(MechamaruPuppetData data, String excludingUuid) {
        int count = 0;
        for(PuppetRef ref : data.puppets()) {
            if(ref.destroyed() || ref.capsuled() || ref.uuid().equals(excludingUuid)) continue;
            count++;
        }
        return count;
    }

    private static int activePuppetCount(MechamaruPuppetData data, PuppetVariant variant, String excludingUuid) {
        PuppetVariant safeVariant = variant == null ? PuppetVariant.STANDARD : variant;
        int count = 0;
        for(PuppetRef ref : data.puppets()) {
            if(ref.destroyed() || ref.capsuled() || ref.uuid().equals(excludingUuid)) continue;
            if(PuppetVariant.byId(ref.variant()) == safeVariant) count++;
        }
        return count;
    }

    /**
     * Refreshes the rows. Capsuled rows go through capsule reconciliation, loaded bodies update
     * their rows, and rows whose body should be present but is missing are marked destroyed,
     * except while piloting.
     */
    private static void updateLoadedSnapshots(ServerPlayer player, MechamaruPuppetData data) {
        boolean changed = false;
        boolean piloting = isInMechamaruForm(player);
        for(PuppetRef ref : data.puppets()) {
            if(ref.capsuled()) {
                changed = reconcileCapsuleLocation(player, data, ref) || changed;
                continue;
            }
            Entity entity = PuppetTracker.findLivePuppetForRef(player, ref);
            if(entity instanceof UltimateMechamaruEntity puppet) {
                ref.updateLocation(dimensionId(puppet), puppet.m_20185_(), puppet.m_20186_(), puppet.m_20189_(), normalizePuppetStatusForOwner(ref.status(), player, puppet), puppet.m_9236_().m_46467_());
            } else if(!piloting && shouldMarkMissingPuppetDestroyed(player, data, ref)) {
                data.markDestroyed(ref.uuid());
                changed = true;
            }
        }
        if(changed) syncSelectedToCursedFate(player, data);
    }

    /**
     * A live current deployment of the capsule wins; otherwise the capsule item is searched for.
     * Only when neither is found and the holder is online, blank or "dropped" is the row marked
     * destroyed as "capsule lost".
     */
    private static boolean reconcileCapsuleLocation(ServerPlayer owner, MechamaruPuppetData data, PuppetRef ref) {
        Entity deployed = findFreshCapsuleDeployment(owner, ref);
        if(deployed instanceof UltimateMechamaruEntity puppet) {
            ref.updateLocation(dimensionId(puppet), puppet.m_20185_(), puppet.m_20186_(), puppet.m_20189_(), normalizePuppetStatusForOwner(ref.status(), owner, puppet), puppet.m_9236_().m_46467_());
            return false;
        }
        CapsuleLocation capsule = findCapsuleLocation(owner, ref);
        if(capsule != null) {
            ref.updateCapsuleLocation(capsule.dimension(), capsule.x(), capsule.y(), capsule.z(), capsule.holder(), owner.m_9236_().m_46467_());
            return false;
        }
        if(capsuleHolderIsOnline(owner, ref)) {
            data.markDestroyed(ref.uuid(), ref.dimension(), ref.x(), ref.y(), ref.z(), owner.m_9236_().m_46467_(), "capsule lost");
            return true;
        }
        return false;
    }

    /**
     * Returns the first match with a holder label: a player name, "container", or "dropped".
     * Returns null when nothing is found or the recorded chunk is not loaded.
     */
    private static CapsuleLocation findCapsuleLocation(ServerPlayer owner, PuppetRef ref) {
        MinecraftServer server = owner.m_20194_();
        if(server == null) return null;
        for(ServerPlayer player : server.m_6846_().m_11314_()) {
            // Online inventories and cursors are searched first. Containers and dropped items are
            // searched only in a loaded chunk, within 8 blocks of the last position.
            if(inventoryHasCapsule(player.m_150109_(), ref) || isMatchingCapsule(player.f_36096_.m_142621_(), ref)) {
                return new CapsuleLocation(dimensionId(player), player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_36316_().getName());
            }
        }
        ServerLevel level = levelFromId(server, ref.dimension());
        if(level == null) return null;
        BlockPos pos = BlockPos.m_274561_(ref.x(), ref.y(), ref.z());
        if(!level.m_46805_(pos)) return null;
        // Checks 17 × 17 × 17 = 4913 block positions for containers holding a matching capsule.
        for(BlockPos at : BlockPos.m_121940_(pos.m_7918_(-8, -8, -8), pos.m_7918_(8, 8, 8))) {
            if(level.m_7702_(at) instanceof Container container && inventoryHasCapsule(container, ref)) {
                return new CapsuleLocation(ref.dimension(), at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, "container");
            }
        }
        AABB searchBox = new AABB(ref.x() - 8.0D, ref.y() - 8.0D, ref.z() - 8.0D, ref.x() + 8.0D, ref.y() + 8.0D, ref.z() + 8.0D);
        List<ItemEntity> capsules = level.m_6443_(ItemEntity.class, searchBox, item -> isMatchingCapsule(item.m_32055_(), ref));
        if(capsules.isEmpty()) return null;
        ItemEntity item = capsules.get(0);
        return new CapsuleLocation(dimensionId(item), item.m_20185_(), item.m_20186_(), item.m_20189_(), "dropped");
    }

    private static boolean inventoryHasCapsule(Container inventory, PuppetRef ref) {
        for(int i = 0; i < inventory.m_6643_(); i++) {
            if(isMatchingCapsule(inventory.m_8020_(i), ref)) return true;
        }
        return false;
    }

    /**
     * Requires the capsule item, a matching puppet id and the same generation, with a missing
     * generation read as 1.
     */
    private static boolean isMatchingCapsule(ItemStack stack, PuppetRef ref) {
        if(stack == null || !stack.m_150930_(MechamaruAdditionsItems.PUPPET_CAPSULE.get())) return false;
        CompoundTag tag = stack.m_41737_("Puppet");
        return tag != null && ref.uuid().equals(tag.m_128461_("Uuid")) && Math.max(1, tag.m_128451_("Generation")) == ref.deploymentGeneration();
    }

    /**
     * A blank or "dropped" holder, any online player's name, or the owner's own name count as
     * online. Only a named holder who is offline keeps the row alive.
     */
    private static boolean capsuleHolderIsOnline(ServerPlayer owner, PuppetRef ref) {
        String holder = ref.capsuleHolder();
        if(holder == null || holder.isBlank()) return true;
        if("dropped".equalsIgnoreCase(holder)) return true;
        MinecraftServer server = owner.m_20194_();
        if(server == null) return false;
        for(ServerPlayer player : server.m_6846_().m_11314_()) {
            if(holder.equalsIgnoreCase(player.m_36316_().getName())) return true;
        }
        return holder.equalsIgnoreCase(owner.m_36316_().getName());
    }

    /**
     * A live owned entity behind a capsuled row whose generation is behind the row is discarded as
     * outdated.
     */
    private static Entity findFreshCapsuleDeployment(ServerPlayer player, PuppetRef ref) {
        Entity entity = PuppetTracker.findEntityAcrossDimensions(player.m_20194_(), ref.uuid());
        if(!PuppetTracker.isLivePuppetEntity(entity) || !(entity instanceof UltimateMechamaruEntity puppet) || !PuppetTracker.isTrackedPuppetFor(player, ref, puppet)) {
            return null;
        }
        if(puppet.getPersistentData().m_128451_(DEPLOYMENT_GENERATION_TAG) < ref.deploymentGeneration()) {
            puppet.m_146870_();
            return null;
        }
        return puppet;
    }

    /**
     * Sends a new viewer the piloted variant of every player currently in Mechamaru form.
     */
    private static void syncExistingControlledVisualsTo(ServerPlayer viewer) {
        MinecraftServer server = viewer.m_20194_();
        if(server == null) return;
        for(ServerPlayer player : server.m_6846_().m_11314_()) {
            CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
            if(cap == null || !cap.InMechamaruForm || !isPuppetTechnique(player, cap)) continue;
            NetworkHandler.sendToPlayer(viewer, new ControlledPuppetVisualPacket(player.m_19879_(), controlledPuppetVariant(player), true));
        }
    }

    /**
     * While piloting, moves the controlled row to the player's position and status, writes it into
     * the base mod's variables, and tells the player and clients with the mod which puppet and
     * variant are in use.
     */
    private static void repairControlledPuppetDimensionTravel(ServerPlayer player) {
        CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
        if(!isPuppetTechnique(player, cap) || !cap.InMechamaruForm) return;
        getData(player).ifPresent(data -> {
            repairControlledMarkerFromCursedFate(player, data);
            PuppetRef controlled = data.get(data.controlledPuppetUuid());
            if(controlled == null || controlled.destroyed()) return;
            BodyStatus status = BodyStatus.capture(player);
            controlled.updateLocation(dimensionId(player), player.m_20185_(), player.m_20186_(), player.m_20189_(), status, player.m_9236_().m_46467_());
            cap.MechamaruUUID = controlled.uuid();
            cap.DimensionMechamaruID = controlled.dimension();
            cap.CoordsOfMechX = controlled.x();
            cap.CoordsOfMechY = controlled.y();
            cap.CoordsOfMechZ = controlled.z();
            cap.PlayerHealthPre = player.m_21223_();
            cap.InMechamaruForm = true;
            cap.syncPlayerVariables(player);
            MechamaruHeavenlyRestrictionHandler.clearHostBodyDebuffs(player);
            NetworkHandler.sendToPlayer(player, new ControlledPuppetStatePacket(controlled.uuid(), controlled.name(), controlled.variant(), true, false));
            NetworkHandler.sendToPlayer(player, new ControlledPuppetVisualPacket(player.m_19879_(), controlled.variant(), true));
            NetworkHandler.sendToInstalledClients(player, new ControlledPuppetVisualPacket(player.m_19879_(), controlled.variant(), true));
        });
    }

    /**
     * A countdown is scheduled only if a controlled row exists or the base mod says the player is
     * in Mechamaru form.
     */
    private static void scheduleControlledRepair(ServerPlayer player) {
        getData(player).ifPresent(data -> {
            CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
            if(data.controlledPuppetUuid().isBlank() && (cap == null || !cap.InMechamaruForm)) return;
            PENDING_CONTROLLED_REPAIRS.put(player.m_20148_(), CONTROLLED_REPAIR_TICKS);
        });
    }

    /**
     * Returns true on every tick while a countdown is active. A count of 80 gives 80 ticks; the
     * entry is dropped early once the player entity is removed.
     */
    private static boolean runPendingControlledRepair(ServerPlayer player) {
        Integer ticks = PENDING_CONTROLLED_REPAIRS.get(player.m_20148_());
        if(ticks == null) return false;
        if(ticks > 1 && !player.m_213877_()) PENDING_CONTROLLED_REPAIRS.put(player.m_20148_(), ticks - 1);
        else PENDING_CONTROLLED_REPAIRS.remove(player.m_20148_());
        return true;
    }

    /**
     * While piloting, removes rows of the same variant and dimension that have no live entity and
     * lie within 0.6 blocks of the player (0.36 squared distance). These are leftovers of the
     * piloted body.
     */
    private static void removeControlledLocationGhosts(ServerPlayer player, MechamaruPuppetData data) {
        CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
        if(cap == null || !cap.InMechamaruForm) return;
        String controlledUuid = data.controlledPuppetUuid();
        PuppetRef controlled = data.get(controlledUuid);
        if(controlled == null || controlled.destroyed() || controlled.capsuled()) return;
        String dimension = PuppetTracker.dimensionId(player);
        List<String> removed = new ArrayList<>();
        for(PuppetRef ref : data.puppets()) {
            if(ref.uuid().equals(controlledUuid) || ref.destroyed() || ref.capsuled() || !dimension.equals(ref.dimension())) continue;
            if(!ref.variant().equals(controlled.variant())) continue;
            Entity live = PuppetTracker.findEntityAcrossDimensions(player.m_20194_(), ref.uuid());
            if(PuppetTracker.isLivePuppetEntity(live)) continue;
            double dx = ref.x() - player.m_20185_();
            double dy = ref.y() - player.m_20186_();
            double dz = ref.z() - player.m_20189_();
            if(dx * dx + dy * dy + dz * dz <= 0.36D) removed.add(ref.uuid());
        }
        for(String uuid : removed) data.remove(uuid);
        if(!removed.isEmpty()) PuppetTracker.writeRecoveryCache(player, data);
    }

    /**
     * Builds one screen entry per row. Distance −1 means unknown, and lastSeen −1 means never
     * seen.
     */
    private static List<PuppetSelectionEntry> toSelectionEntries(ServerPlayer player, MechamaruPuppetData data) {
        List<PuppetSelectionEntry> entries = new ArrayList<>();
        String selected = data.selectedPuppetUuid();
        String controlled = data.controlledPuppetUuid();
        long now = player.m_9236_().m_46467_();
        for(PuppetRef ref : data.puppets()) {
            boolean isControlled = ref.uuid().equals(controlled);
            Entity entity = PuppetTracker.findLivePuppetForRef(player, ref);
            boolean loaded = !ref.destroyed() && !ref.capsuled() && (entity instanceof UltimateMechamaruEntity || isControlled);
            double distance = -1.0D;
            String dimension = ref.dimension();
            double x = ref.x(), y = ref.y(), z = ref.z();
            float yaw = 0.0F, pitch = 0.0F;
            BodyStatus status = normalizePuppetStatusForOwner(ref.status(), player);
            PuppetVariant variant = PuppetVariant.byId(ref.variant());
            float maxHealth = monitorMaxHealth(player, variant);
            float health = status.healthForMax(maxHealth);
            // The piloted row shows the player's own position, rotation and status, at distance 0.
            if(isControlled && !ref.destroyed() && !ref.capsuled()) {
                dimension = dimensionId(player);
                x = player.m_20185_();
                y = player.m_20186_();
                z = player.m_20189_();
                yaw = player.m_146908_();
                pitch = player.m_146909_();
                status = BodyStatus.capture(player);
                health = status.healthForMax(maxHealth);
                distance = 0.0D;
            } else if(loaded) {
                dimension = dimensionId(entity);
                x = entity.m_20185_();
                y = entity.m_20186_();
                z = entity.m_20189_();
                yaw = entity.m_146908_();
                pitch = entity.m_146909_();
                if(player.m_9236_().m_46472_().equals(entity.m_9236_().m_46472_())) distance = Math.sqrt(player.m_20280_(entity));
            } else if(player.m_9236_().m_46472_().m_135782_().toString().equals(dimension)) {
                double dx = x - player.m_20185_();
                double dy = y - player.m_20186_();
                double dz = z - player.m_20189_();
                distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
            long lastSeenTicks = ref.lastSeenGameTime() <= 0L ? -1L : Math.max(0L, now - ref.lastSeenGameTime());
            entries.add(new PuppetSelectionEntry(ref.uuid(), ref.name(), dimension, x, y, z, yaw, pitch, distance,
                    health, maxHealth, status.foodLevel(),
                    ref.uuid().equals(selected), loaded, ref.destroyed(), ref.capsuled(), ref.capsuleHolder(), lastSeenTicks, ref.variant(), ref.deathCause()));
        }
        return entries;
    }

    /**
     * Owner max is at least 1. Example: an owner at 40 shows a Scout as 20 and others as 40.
     */
    private static float monitorMaxHealth(ServerPlayer player, PuppetVariant variant) {
        float ownerMax = Math.max(1.0F, player.m_21233_());
        return variant == PuppetVariant.SCOUT ? Math.min(SCOUT_DISPLAY_MAX_HEALTH, ownerMax) : ownerMax;
    }

    /**
     * Tries the exact id across all levels first, then a small search around the stored
     * coordinates.
     */
    private static Entity findLivePuppetForRef(ServerPlayer player, PuppetRef ref) {
        if(ref == null) return null;
        Entity exact = findEntityAcrossDimensions(player.m_20194_(), ref.uuid());
        if(isLivePuppetEntity(exact) && exact instanceof UltimateMechamaruEntity puppet && isTrackedPuppetFor(player, ref, puppet)) return exact;
        return findNearbyTrackedPuppet(player, ref);
    }

    private static Entity findNearbyTrackedPuppet(ServerPlayer player, PuppetRef ref) {
        MinecraftServer server = player.m_20194_();
        if(server == null || ref == null) return null;
        ServerLevel level = levelFromId(server, ref.dimension());
        if(level == null) return null;
        // The box reaches 2.5 blocks sideways and downward and 3.5 upward from the stored
        // position.
        AABB searchBox = new AABB(ref.x() - 2.5D, ref.y() - 2.5D, ref.z() - 2.5D, ref.x() + 2.5D, ref.y() + 3.5D, ref.z() + 2.5D);
        List<UltimateMechamaruEntity> matches = level.m_6443_(UltimateMechamaruEntity.class, searchBox, puppet -> isLivePuppetEntity(puppet) && isTrackedPuppetFor(player, ref, puppet));
        return matches.isEmpty() ? null : matches.get(0);
    }

    private static boolean isTrackedPuppetFor(ServerPlayer player, PuppetRef ref, UltimateMechamaruEntity puppet) {
        return puppet != null && ref != null && ref.uuid().equals(puppet.m_20149_()) && isOwnedBy(puppet, player);
    }

    /**
     * Live means not a camera placeholder, not removed, not dead, and above zero health.
     */
    private static boolean isLivePuppetEntity(Entity entity) {
        return entity instanceof UltimateMechamaruEntity puppet && !MechamaruCameraManager.isCameraPlaceholder(puppet)
                && !puppet.m_213877_() && !puppet.m_21224_() && puppet.m_21223_() > 0.0F;
    }

    private static boolean shouldMarkMissingPuppetDestroyed(ServerPlayer player, MechamaruPuppetData data, PuppetRef ref) {
        if(ref == null || ref.destroyed() || ref.capsuled() || ref.uuid().equals(data.controlledPuppetUuid())) return false;
        // Only refs in the player's dimension, within range and in a loaded chunk count as destroyed.
        if(!player.m_9236_().m_46472_().m_135782_().toString().equals(ref.dimension())) return false;
        // Skip the player's first 100 ticks so recovery can bind loaded puppets first.
        if(player.f_19797_ < 100) return false;
        double dx = ref.x() - player.m_20185_();
        double dy = ref.y() - player.m_20186_();
        double dz = ref.z() - player.m_20189_();
        // Beyond 96 blocks the row is left alone.
        if(dx * dx + dy * dy + dz * dz > 96.0D * 96.0D) return false;
        ServerLevel level = levelFromId(player.m_20194_(), ref.dimension());
        if(level == null) return false;
        return level.m_46805_(BlockPos.m_274561_(ref.x(), ref.y(), ref.z()));
    }

    /**
     * The status is captured against the entity's own max health, or 1 for non-living entities.
     */
    private static PuppetRef snapshot(Entity puppet, String name) {
        float maxHealth = puppet instanceof LivingEntity living ? living.m_21233_() : 1.0F;
        return snapshot(puppet, name, maxHealth);
    }

    private static PuppetRef snapshot(Entity puppet, String name, float effectiveMaxHealth) {
        BodyStatus status = puppet instanceof LivingEntity living ? BodyStatus.capture(living, effectiveMaxHealth) : BodyStatus.empty();
        return snapshot(puppet, name, status);
    }

    /**
     * Builds a fresh row: not destroyed, not capsuled, with an empty holder, and with the entity's
     * variant and position.
     */
    private static PuppetRef snapshot(Entity puppet, String name, BodyStatus status) {
        // The row keeps the entity's deployment generation, so a re-register on join leaves older
        // copies stale.
        return new PuppetRef(puppet.m_20149_(), name, dimensionId(puppet), puppet.m_20185_(), puppet.m_20186_(), puppet.m_20189_(), status, puppet.m_9236_().m_46467_(), false, PuppetVariantManager.variant(puppet).id(), false, "", puppet.getPersistentData().m_128451_(DEPLOYMENT_GENERATION_TAG));
    }

    /**
     * A null status becomes a fresh one for the owner before promoteIdleFullHealth is applied
     * against the owner's max health.
     */
    private static BodyStatus normalizePuppetStatusForOwner(BodyStatus status, ServerPlayer owner) {
        BodyStatus safeStatus = status == null ? BodyStatus.freshPuppetFor(owner) : status;
        return safeStatus.promoteIdleFullHealth(owner.m_21233_());
    }

    /**
     * Adds the promotion below, then copies world state from the loaded entity.
     */
    private static BodyStatus normalizePuppetStatusForOwner(BodyStatus status, ServerPlayer owner, LivingEntity loadedPuppet) {
        BodyStatus normalized = normalizePuppetStatusForOwner(status, owner);
        if(shouldPromoteLegacyIdleHealth(normalized, owner, loadedPuppet)) {
            normalized = normalized.withHealth(owner.m_21233_(), owner.m_21233_());
        }
        return normalized.withWorldStateFrom(loadedPuppet);
    }

    /**
     * Example: owner max 20, loaded max 10 at full health, stored health 10, so the row becomes 20
     * of 20.
     */
    private static boolean shouldPromoteLegacyIdleHealth(BodyStatus status, ServerPlayer owner, LivingEntity loadedPuppet) {
        float ownerMax = owner.m_21233_();
        float loadedMax = loadedPuppet.m_21233_();
        // A fully healed loaded puppet with a small max whose stored health does not exceed that max
        // is promoted to the owner's max health.
        return ownerMax > loadedMax + 0.01F
                && loadedMax <= 10.01F
                && loadedPuppet.m_21223_() >= loadedMax - 0.01F
                && status.health() <= loadedMax + 0.01F;
    }

    /**
     * Skipped while piloting, so the base mod's variables keep pointing at the piloted body. An
     * empty selection clears the id and dimension and zeroes the coordinates.
     */
    private static void syncSelectedToCursedFate(ServerPlayer player, MechamaruPuppetData data) {
        CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
        if(cap == null || !isPuppetTechnique(player, cap) || cap.InMechamaruForm) return;
        String selected = data.selectedPuppetUuid();
        PuppetRef ref = selected.isBlank() ? null : data.get(selected);
        cap.MechamaruUUID = ref == null ? "" : ref.uuid();
        cap.DimensionMechamaruID = ref == null ? "" : ref.dimension();
        cap.CoordsOfMechX = ref == null ? 0.0D : ref.x();
        cap.CoordsOfMechY = ref == null ? 0.0D : ref.y();
        cap.CoordsOfMechZ = ref == null ? 0.0D : ref.z();
        cap.syncPlayerVariables(player);
    }

    /**
     * If, while piloting, the resolved controlled id differs from the id just registered, that row
     * is created or moved to the player, marked controlled, and written back to the base mod's
     * variables.
     */
    private static void restoreControlledSelectionAfterPassiveRegister(ServerPlayer player, MechamaruPuppetData data, String registeredUuid) {
        CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
        if(cap == null || !cap.InMechamaruForm) return;
        String controlledUuid = restoreControlledUuid(player, data, registeredUuid);
        if(controlledUuid.isBlank() || controlledUuid.equals(registeredUuid)) return;
        PuppetRef controlled = data.get(controlledUuid);
        BodyStatus status = BodyStatus.capture(player);
        if(controlled == null) {
            controlled = new PuppetRef(controlledUuid, defaultName(data.size() + 1), dimensionId(player),
                    player.m_20185_(), player.m_20186_(), player.m_20189_(), status, player.m_9236_().m_46467_(), false, PuppetVariantManager.variant(player).id());
            data.addOrUpdate(controlled, false);
        } else {
            controlled.updateLocation(dimensionId(player), player.m_20185_(), player.m_20186_(), player.m_20189_(), status, player.m_9236_().m_46467_());
        }
        data.markControlled(controlledUuid);
        PuppetTracker.setControlledPlayerUuid(player, controlledUuid);
        cap.MechamaruUUID = controlled.uuid();
        cap.DimensionMechamaruID = controlled.dimension();
        cap.CoordsOfMechX = controlled.x();
        cap.CoordsOfMechY = controlled.y();
        cap.CoordsOfMechZ = controlled.z();
        cap.InMechamaruForm = true;
        cap.syncPlayerVariables(player);
        syncControlledVariantRepair(player, controlled);
        RECENT_CONTROLLED_BEFORE_PLACEMENT.remove(player.m_20148_());
    }

    /**
     * Returns an empty string when the resolved id is the puppet just registered.
     */
    private static String restoreControlledUuid(ServerPlayer player, MechamaruPuppetData data, String registeredUuid) {
        CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
        String resolved = resolveControlledUuid(player, data, cap);
        return resolved.equals(registeredUuid) ? EMPTY_UUID : resolved;
    }

    /**
     * Records the piloted body before a placement. If nothing resolves, the base mod's id is used
     * unless it is a live idle owned puppet.
     */
    private static void rememberControlledBeforePlacement(ServerPlayer player) {
        CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
        if(cap == null || !cap.InMechamaruForm) {
            RECENT_CONTROLLED_BEFORE_PLACEMENT.remove(player.m_20148_());
            return;
        }
        AtomicReference<String> controlled = new AtomicReference<>(EMPTY_UUID);
        getData(player).ifPresent(data -> controlled.set(resolveControlledUuid(player, data, cap)));
        String uuid = controlled.get().isBlank() && !isLiveIdleOwnedPuppet(player, cap.MechamaruUUID) ? cap.MechamaruUUID : controlled.get();
        if(isUsableUuid(uuid)) RECENT_CONTROLLED_BEFORE_PLACEMENT.put(player.m_20148_(), new PlacementControlled(uuid, player.m_9236_().m_46467_()));
    }

    /**
     * Entries older than 40 ticks, or from an earlier game time, are removed.
     */
    private static String recentControlledBeforePlacement(ServerPlayer player, String registeredUuid) {
        PlacementControlled recent = RECENT_CONTROLLED_BEFORE_PLACEMENT.get(player.m_20148_());
        if(recent == null) return EMPTY_UUID;
        long age = player.m_9236_().m_46467_() - recent.gameTime();
        if(age < 0L || age > PLACEMENT_CONTROL_WINDOW_TICKS || !isUsableUuid(recent.uuid())) {
            RECENT_CONTROLLED_BEFORE_PLACEMENT.remove(player.m_20148_(), recent);
            return EMPTY_UUID;
        }
        return recent.uuid().equals(registeredUuid) ? EMPTY_UUID : recent.uuid();
    }

    /**
     * Null, blank and the two-quote text are unusable.
     */
    private static boolean isUsableUuid(String uuid) {
        return uuid != null && !uuid.isBlank() && !"\"\"".equals(uuid);
    }

    private static String controlledPlayerUuid(ServerPlayer player) {
        String uuid = player.getPersistentData().m_128461_(CONTROLLED_PLAYER_UUID_TAG);
        return isUsableUuid(uuid) ? uuid : EMPTY_UUID;
    }

    private static void setControlledPlayerUuid(ServerPlayer player, String uuid) {
        if(isUsableUuid(uuid)) {
            player.getPersistentData().m_128359_(CONTROLLED_PLAYER_UUID_TAG, uuid);
            player.getPersistentData().m_128356_(CONTROLLED_PLAYER_TICK_TAG, player.m_284548_().m_46467_());
        } else {
            clearControlledPlayerUuid(player);
        }
    }

    private static void clearControlledPlayerUuid(ServerPlayer player) {
        player.getPersistentData().m_128473_(CONTROLLED_PLAYER_UUID_TAG);
        player.getPersistentData().m_128473_(CONTROLLED_PLAYER_TICK_TAG);
    }

    /**
     * Fresh means the marker matches and was written between 0 and 10 ticks ago. Example: written
     * at 1000, so 1008 is fresh and 1011 is not.
     */
    private static boolean controlledWriteIsFresh(ServerPlayer player, String uuid) {
        if(!isUsableUuid(uuid) || !uuid.equals(controlledPlayerUuid(player))) return false;
        long written = player.getPersistentData().m_128454_(CONTROLLED_PLAYER_TICK_TAG);
        long now = player.m_284548_().m_46467_();
        return written > 0L && now >= written && now - written <= 10L;
    }

    /**
     * Order of trust: the player-side marker, the roster's controlled id, the body remembered
     * before placement, the nearest body-less row at the player, then the base mod's id.
     */
    private static String resolveControlledUuid(ServerPlayer player, MechamaruPuppetData data, CursedfateModVariables.PlayerVariables cap) {
        String playerControlled = controlledPlayerUuid(player);
        if(canBeControlledBody(player, data, playerControlled, true)) return playerControlled;
        String storedControlled = data.controlledPuppetUuid();
        if(canBeControlledBody(player, data, storedControlled, true)) return storedControlled;
        String capUuid = cap == null ? EMPTY_UUID : cap.MechamaruUUID;
        String recent = recentControlledBeforePlacement(player, capUuid);
        if(canBeControlledBody(player, data, recent, false)) return recent;
        String likely = likelyPilotedRefAtPlayer(player, data);
        if(!likely.isBlank()) return likely;
        if(canBeControlledBody(player, data, capUuid, false)) return capUuid;
        return EMPTY_UUID;
    }

    /**
     * A live idle owned puppet is accepted only when the marker allows it and was just written.
     * Any other usable id is accepted when it has a row or is not such a puppet.
     */
    private static boolean canBeControlledBody(ServerPlayer player, MechamaruPuppetData data, String uuid, boolean allowFreshLiveMarker) {
        if(!isUsableUuid(uuid)) return false;
        boolean liveIdle = isLiveIdleOwnedPuppet(player, uuid);
        if(liveIdle && (!allowFreshLiveMarker || !controlledWriteIsFresh(player, uuid))) return false;
        return data.get(uuid) != null || !liveIdle;
    }

    /**
     * Looks at rows that are not capsuled and have no live idle body. The nearest one in the same
     * dimension within 12 blocks wins; otherwise, if exactly one such row exists, it is returned.
     */
    private static String likelyPilotedRefAtPlayer(ServerPlayer player, MechamaruPuppetData data) {
        String sameDimension = dimensionId(player);
        String nearest = EMPTY_UUID;
        double nearestDistance = 12.0D * 12.0D;
        String onlyMissing = EMPTY_UUID;
        int missingCount = 0;
        for(PuppetRef ref : data.puppets()) {
            if(ref.capsuled() || isLiveIdleOwnedPuppet(player, ref.uuid())) continue;
            missingCount++;
            onlyMissing = ref.uuid();
            if(!sameDimension.equals(ref.dimension())) continue;
            double dx = ref.x() - player.m_20185_();
            double dy = ref.y() - player.m_20186_();
            double dz = ref.z() - player.m_20189_();
            double distance = dx * dx + dy * dy + dz * dz;
            if(distance <= nearestDistance) {
                nearestDistance = distance;
                nearest = ref.uuid();
            }
        }
        if(!nearest.isBlank()) return nearest;
        return missingCount == 1 ? onlyMissing : EMPTY_UUID;
    }

    private static boolean isLiveIdleOwnedPuppet(ServerPlayer player, String uuid) {
        if(!isUsableUuid(uuid)) return false;
        Entity entity = PuppetTracker.findEntityAcrossDimensions(player.m_20194_(), uuid);
        return isLivePuppetEntity(entity) && entity instanceof UltimateMechamaruEntity puppet && isOwnedBy(puppet, player);
    }

    private static boolean isOwnedBy(TamableAnimal tameable, ServerPlayer player) {
        UUID owner = tameable.m_21805_();
        return owner != null && owner.equals(player.m_20148_());
    }

    private static String dimensionId(Entity entity) {
        return entity.m_9236_().m_46472_().m_135782_().toString();
    }

    /**
     * Invalid ids make the ResourceLocation constructor throw, and the method then returns null.
     */
    private static ServerLevel levelFromId(MinecraftServer server, String dimensionId) {
        if(server == null || dimensionId == null || dimensionId.isBlank() || "\"\"".equals(dimensionId)) return null;
        try {
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dimensionId));
            return server.m_129880_(key);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static UUID parseUuid(String uuidText) {
        if(uuidText == null || uuidText.isBlank() || "\"\"".equals(uuidText)) return null;
        try {
            return UUID.fromString(uuidText);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String defaultName(int number) {
        return "Puppet " + Math.max(1, number);
    }

    /**
     * Example: "  Alpha  " becomes "Alpha", and a null or blank name becomes "Puppet N".
     */
    private static String sanitizeName(String name, int defaultNumber) {
        String trimmed = name == null ? EMPTY_UUID : name.trim();
        if(trimmed.isBlank()) trimmed = defaultName(defaultNumber);
        return trimmed.length() <= MAX_PUPPET_NAME_LENGTH ? trimmed : trimmed.substring(0, MAX_PUPPET_NAME_LENGTH);
    }

    private static boolean isInMechamaruForm(ServerPlayer player) {
        CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
        return cap != null && cap.InMechamaruForm;
    }

    private static boolean isPuppetTechnique(ServerPlayer player) {
        return PuppetTechniqueAccess.hasPuppetManipulationAccess(player, cursedFateCap(player));
    }

    private static boolean isPuppetTechnique(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
        return PuppetTechniqueAccess.hasPuppetManipulationAccess(player, cap);
    }

    /**
     * While piloting, ensures the resolved body has a row, taken from the live entity or from the
     * player, and repairs control when the roster pointed elsewhere or the row was destroyed or
     * capsuled. Returns true when it changed anything.
     */
    private static boolean repairControlledMarkerFromCursedFate(ServerPlayer player, MechamaruPuppetData data) {
        CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
        if(cap == null || !isPuppetTechnique(player, cap) || !cap.InMechamaruForm) return false;
        String activeUuid = resolveControlledUuid(player, data, cap);
        if(activeUuid.isBlank()) return false;
        PuppetRef controlled = data.get(activeUuid);
        if(controlled == null) {
            Entity entity = PuppetTracker.findEntityAcrossDimensions(player.m_20194_(), activeUuid);
            if(entity instanceof UltimateMechamaruEntity puppet && isLivePuppetEntity(puppet) && isOwnedBy(puppet, player)) {
                String name = defaultName(data.size() + 1);
                BodyStatus status = BodyStatus.freshPuppetFor(player).withWorldStateFrom(puppet);
                data.addOrUpdate(snapshot(puppet, name, status), true);
            } else {
                data.addOrUpdate(new PuppetRef(activeUuid, defaultName(data.size() + 1), dimensionId(player), player.m_20185_(), player.m_20186_(), player.m_20189_(), BodyStatus.capture(player), player.m_9236_().m_46467_(), false, PuppetVariantManager.variant(player).id()), true);
            }
            controlled = data.get(activeUuid);
            if(controlled == null) return false;
        }
        // Nothing is rewritten when the roster already points at an active row for this id.
        boolean repaired = !activeUuid.equals(data.controlledPuppetUuid()) || controlled.destroyed() || controlled.capsuled();
        if(!repaired) return false;
        controlled.updateLocation(dimensionId(player), player.m_20185_(), player.m_20186_(), player.m_20189_(), BodyStatus.capture(player), player.m_9236_().m_46467_());
        data.markControlled(activeUuid);
        PuppetTracker.setControlledPlayerUuid(player, activeUuid);
        cap.MechamaruUUID = controlled.uuid();
        cap.DimensionMechamaruID = controlled.dimension();
        cap.CoordsOfMechX = controlled.x();
        cap.CoordsOfMechY = controlled.y();
        cap.CoordsOfMechZ = controlled.z();
        cap.InMechamaruForm = true;
        cap.syncPlayerVariables(player);
        syncControlledVariantRepair(player, controlled);
        RECENT_CONTROLLED_BEFORE_PLACEMENT.remove(player.m_20148_());
        return true;
    }

    /**
     * A Standard variant removes the stored variant key, and other variants store their id. The
     * player and clients with the mod are then told.
     */
    private static void syncControlledVariantRepair(ServerPlayer player, PuppetRef controlled) {
        String variant = controlled.variant();
        PuppetTracker.setControlledPlayerUuid(player, controlled.uuid());
        if(PuppetVariant.byId(variant) == PuppetVariant.STANDARD) player.getPersistentData().m_128473_("MechamaruAdditionsPuppetVariant");
        else player.getPersistentData().m_128359_("MechamaruAdditionsPuppetVariant", variant);
        NetworkHandler.sendToPlayer(player, new ControlledPuppetStatePacket(controlled.uuid(), controlled.name(), variant, true, false));
        NetworkHandler.sendToPlayer(player, new ControlledPuppetVisualPacket(player.m_19879_(), variant, true));
        NetworkHandler.sendToInstalledClients(player, new ControlledPuppetVisualPacket(player.m_19879_(), variant, true));
    }

    private static void captureControlledPuppetStatus(ServerPlayer player, MechamaruPuppetData data) {
        repairControlledMarkerFromCursedFate(player, data);
        PuppetRef controlled = data.get(data.controlledPuppetUuid());
        if(controlled != null) controlled.setStatus(BodyStatus.capture(player));
    }

    private static void applyStatus(Entity entity, BodyStatus status) {
        if(entity instanceof LivingEntity living) status.applyTo(living);
    }

    /**
     * Flags the body as departing and sends it straight up at 4.8 per tick, with gravity and
     * collision switched off so it clears the area.
     */
    private static void launchDeploymentSource(UltimateMechamaruEntity puppet) {
        puppet.getPersistentData().m_128379_(DEPARTING_DEPLOYMENT_TAG, true);
        puppet.m_20331_(true);
        puppet.m_20242_(true);
        puppet.f_19794_ = true;
        puppet.f_19789_ = 0.0F;
        puppet.m_20334_(0.0D, 4.8D, 0.0D);
        puppet.f_19812_ = true;
        puppet.f_19864_ = true;
    }

    /**
     * Returns null when the base mod's capability is missing. The callers check for null.
     */
    private static CursedfateModVariables.PlayerVariables cursedFateCap(ServerPlayer player) {
        AtomicReference<CursedfateModVariables.PlayerVariables> ref = new AtomicReference<>();
        player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(ref::set);
        return ref.get();
    }

    private static Optional<MechamaruPuppetData> getData(ServerPlayer player) {
        return player.getCapability(MechamaruPuppetDataProvider.CAPABILITY).resolve();
    }

    /**
     * Returns the number of rows listed, or 0 after a failure message.
     */
    private static int listPuppets(CommandSourceStack source, ServerPlayer target) {
        List<PuppetSelectionEntry> entries = selectionEntries(target);
        if(entries.isEmpty()) {
            source.m_81352_(Component.m_237113_("No Puppets are currently tracked for " + target.m_36316_().getName() + "."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Tracked Puppets for " + target.m_36316_().getName() + ":"), false);
        for(int i = 0; i < entries.size(); i++) {
            int slot = i + 1;
            PuppetSelectionEntry entry = entries.get(i);
            source.m_288197_(() -> Component.m_237113_(slot + ". " + describe(entry)), false);
        }
        return entries.size();
    }

    /**
     * Writes pack.mcmeta and copies each bundled recipe into a data pack in the world folder.
     * Returns the file count, or 0 if an IO error occurs.
     */
    private static int exportRecipeTemplate(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        Path target = server.m_129843_(LevelResource.f_78180_).resolve(RECIPE_TEMPLATE_FOLDER);
        try {
            Files.createDirectories(target.resolve("data").resolve("mechamaru_additions").resolve("recipes"));
            Files.writeString(target.resolve("pack.mcmeta"), RECIPE_TEMPLATE_PACK, StandardCharsets.UTF_8);
            for(String file : RECIPE_TEMPLATE_FILES) copyRecipeTemplate(file, target);
        } catch (IOException exception) {
            source.m_81352_(Component.m_237113_("Recipe template export failed: " + exception.getMessage()));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Exported recipe override template to " + target.toAbsolutePath() + ". Edit the JSON files, then run /reload."), true);
        return RECIPE_TEMPLATE_FILES.length;
    }

    private static void copyRecipeTemplate(String file, Path target) throws IOException {
        String resource = "/data/mechamaru_additions/recipes/" + file;
        Path destination = target.resolve("data").resolve("mechamaru_additions").resolve("recipes").resolve(file);
        // A missing bundled resource becomes an IOException, so the command reports it.
        try(InputStream input = PuppetTracker.class.getResourceAsStream(resource)) {
            if(input == null) throw new IOException("missing bundled recipe " + file);
            Files.copy(input, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String describe(PuppetSelectionEntry entry) {
        // Label order: rounded distance if known, then destroyed, capsuled, the dimension when
        // loaded, otherwise "unloaded".
        String distance = entry.distance() >= 0.0D ? Math.round(entry.distance()) + " blocks" : entry.destroyed() ? "destroyed" : entry.capsuled() ? "capsuled" : entry.loaded() ? entry.dimension() : "unloaded";
        String selected = entry.selected() ? " [selected]" : EMPTY_UUID;
        return entry.name() + selected + " - " + distance + " - " + entry.dimension() + " @ " + Math.round(entry.x()) + ", " + Math.round(entry.y()) + ", " + Math.round(entry.z());
    }

    public record TrackedLocation(String dimension, double x, double y, double z) {}
    public record DeploymentPayload(String uuid, String name, String variant, BodyStatus status, int generation, float yaw, float pitch) {}
    private record CapsuleLocation(String dimension, double x, double y, double z, String holder) {}
    private record PlacementFacing(String dimension, BlockPos pos, float yaw, long gameTime) {}
    private record PlacementControlled(String uuid, long gameTime) {}
}
