/*
 * Lets a player in Mechamaru form pick up and put down their own parked clone body, and keeps that
 * body pinned to them while it is carried. The interaction handlers go through tryToggleCarry,
 * which starts a carry by storing the clone's UUID in the player's persistent data. That tag is
 * the shared state the other handlers read. While a player is carrying, each server player tick
 * finds the clone again by UUID across the server's levels, freezes it and moves it to an anchor
 * point opposite the yaw vector. It also syncs clients and saves the body's location into the
 * cursedfate capability at set intervals. Drop, in-place release and tag clearing each undo the
 * freeze in a different way, while login, logout, dimension change and clone join events rebuild
 * or end a carry.
 */
package com.evtenor.mechamarurevivalcompat;

import com.evtenor.mechamarurevivalcompat.network.CarriedBodyStatePacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;

import cursedfate.entity.PlayerCloneEntity;
import cursedfate.network.CursedfateModVariables;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Holds no instance state; the event methods are instance methods, and everything else is static.
 */
public final class ParkedBodyCarryHandler {
    /**
     * Boolean flag in the clone's persistent data; when it is set, the body counts as carried for
     * isCarriedBody, restoreCarryState, isCarriedCloneFor and onEntityJoin.
     */
    public static final String CARRIED_BODY_TAG = "MechamaruAdditionsCarriedParkedBody";
    /**
     * Player tag that holds the carried clone's UUID as a string; isCarrying only checks whether
     * this key exists.
     */
    private static final String CARRYING_UUID_TAG = "MechamaruAdditionsCarryingParkedBody";
    /**
     * Game time of the last accepted toggle, which isRecentCarryToggle uses as a debounce.
     */
    private static final String LAST_CARRY_TICK_TAG = "MechamaruAdditionsLastParkedCarryTick";
    /**
     * Count of consecutive end-phase ticks in which the carried clone could not be found.
     */
    private static final String MISSING_CARRY_TICKS_TAG = "MechamaruAdditionsMissingCarryTicks";

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Both entity interact events can fire for one click; the debounce in tryToggleCarry turns
        // the second into a no-op that is still cancelled, so the default interaction does not
        // run.
        if (tryToggleCarry(player, event.getTarget())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (tryToggleCarry(player, event.getTarget())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Only fires while player.m_6144_() is true and the player is carrying; the click is
        // cancelled even inside the debounce window, so a click that just picked the body up (e.g.
        // toggle at 500, block click at 501, 1 < 4) does not also drop it.
        if (player.m_6144_() && isCarrying(player)) {
            if (!isRecentCarryToggle(player)) {
                drop(player);
            }
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Same rule as the block case, applied to item use.
        if (player.m_6144_() && isCarrying(player)) {
            if (!isRecentCarryToggle(player)) {
                drop(player);
            }
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick in the END phase, only for a server player who holds the carry tag.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !isCarrying(player)) {
            return;
        }

        PlayerCloneEntity clone = carriedClone(player);
        // The clone may not be found for now; the tag survives while the counter stays at 100 or
        // below, and once it passes 100 the tags are cleared without touching any clone.
        if (clone == null) {
            int missingTicks = player.getPersistentData().m_128451_(MISSING_CARRY_TICKS_TAG) + 1;
            player.getPersistentData().m_128405_(MISSING_CARRY_TICKS_TAG, missingTicks);
            if (missingTicks > 100) {
                clearCarryTags(player, null);
            }
            return;
        }
        // Finding the clone resets the counter, so only consecutive misses count toward the limit.
        player.getPersistentData().m_128473_(MISSING_CARRY_TICKS_TAG);

        CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
        // Leaving Mechamaru form, or having no capability, drops the body in front of the player.
        if (cap == null || !cap.InMechamaruForm) {
            drop(player);
            return;
        }

        // If the clone and the player are in levels with different m_46472_ keys, the body is
        // released where it stands instead of being moved across levels.
        if (!clone.m_9236_().m_46472_().equals(player.m_9236_().m_46472_())) {
            releaseInPlace(player);
            return;
        }

        // Freezing before the move clears velocity and gravity; the second freeze rebuilds the
        // point bounding box at the new position, because the first one was built at the old
        // position.
        freezeCarriedClone(clone);
        moveCloneToAnchor(player, clone);
        freezeCarriedClone(clone);

        // Clients are resynced whenever player.f_19797_ is a multiple of 20 and the capability
        // location is saved at multiples of 10, so at 40 both run and at 50 only the save runs.
        if (player.f_19797_ % 20 == 0) {
            syncCarried(player, clone, true);
        }
        if (player.f_19797_ % 10 == 0) {
            saveCloneLocation(player, clone, cap);
        }
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Reattaches the carry after login, using either the player's tag or the capability's
            // clone UUID.
            restoreCarryState(player);
        }
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Snaps the body to the anchor and saves its location before the player leaves, so the
        // stored coordinates match where it stays; the carry tag is kept for restoreCarryState.
        if (event.getEntity() instanceof ServerPlayer player && isCarrying(player)) {
            PlayerCloneEntity clone = carriedClone(player);
            if (clone != null) {
                freezeCarriedClone(clone);
                moveCloneToAnchor(player, clone);
                freezeCarriedClone(clone);
                syncCarried(player, clone, true);
                saveCloneLocation(player, clone, cursedFateCap(player));
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onEntityJoin(EntityJoinLevelEvent event) {
        // Skips levels where m_5776_() is true and clones that have no server.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof PlayerCloneEntity clone) || clone.m_20194_() == null) {
            return;
        }

        // A clone joining a level reattaches to the first online player that isCarriedCloneFor
        // accepts; that player's UUID tag is restored and the miss counter cleared, so
        // onPlayerTick picks the clone up again.
        for (ServerPlayer player : clone.m_20194_().m_6846_().m_11314_()) {
            if (isCarriedCloneFor(player, clone)) {
                player.getPersistentData().m_128359_(CARRYING_UUID_TAG, clone.m_20149_());
                player.getPersistentData().m_128473_(MISSING_CARRY_TICKS_TAG);
                freezeCarriedClone(clone);
                syncCarried(player, clone, true);
                return;
            }
        }

        // If no matching player is online, a clone flagged as carried is still frozen.
        if (clone.getPersistentData().m_128471_(CARRIED_BODY_TAG)) {
            freezeCarriedClone(clone);
        }
    }

    @SubscribeEvent
    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dimension change releases the body in its old level without moving it.
        if (event.getEntity() instanceof ServerPlayer player && isCarrying(player)) {
            releaseInPlace(player);
        }
    }

    public static boolean isCarriedBody(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(CARRIED_BODY_TAG);
    }

    public static boolean canCarryInteraction(ServerPlayer player, PlayerCloneEntity clone) {
        if (player == null || clone == null || !player.m_6144_()) {
            return false;
        }

        CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
        if (cap == null || !cap.InMechamaruForm || !PuppetTechniqueAccess.hasPuppetManipulationAccess(player, cap)) {
            return false;
        }

        // The clone must be owned by this player and must be the exact clone whose UUID the
        // capability records, compared as strings.
        UUID ownerUUID = clone.m_21805_();
        return ownerUUID != null
            && ownerUUID.equals(player.m_20148_())
            && clone.m_20149_().equals(cap.MechamaruPlayeCloneUUID);
    }

    /**
     * Ends any carry without moving the clone; if no clone is found, only the player's tags are
     * removed.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        PlayerCloneEntity clone = carriedClone(player);
        clearCarryTags(player, clone);
    }

    private static boolean tryToggleCarry(ServerPlayer player, Entity target) {
        if (!(target instanceof PlayerCloneEntity clone) || !canCarryInteraction(player, clone)) {
            return false;
        }

        // Inside the 4-tick window the click is reported as handled without toggling, so a
        // duplicate event from the same click cannot undo the toggle.
        if (isRecentCarryToggle(player)) {
            return true;
        }
        // The toggle time is stored before acting, so any later event inside the window sees this
        // toggle as recent.
        player.getPersistentData().m_128356_(LAST_CARRY_TICK_TAG, player.m_284548_().m_46467_());

        if (isCarrying(player)) {
            drop(player);
        } else {
            carry(player, clone);
        }
        return true;
    }

    private static void carry(ServerPlayer player, PlayerCloneEntity clone) {
        // Setting this tag puts the player into the carrying state; the steps after it place the
        // clone and inform clients and the capability.
        player.getPersistentData().m_128359_(CARRYING_UUID_TAG, clone.m_20149_());

        freezeCarriedClone(clone);
        moveCloneToAnchor(player, clone);
        freezeCarriedClone(clone);
        syncCarried(player, clone, true);
        saveCloneLocation(player, clone, cursedFateCap(player));
        // The pickup sound plays at the player with pitch 1.35, higher than the 0.82 used for
        // dropping.
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11672_, SoundSource.PLAYERS, 0.75F, 1.35F);
    }

    /**
     * Must run after every move, because the point box is built from the clone's current
     * coordinates.
     */
    private static void freezeCarriedClone(PlayerCloneEntity clone) {
        CarriedBodyState.apply(clone, true);
        clone.m_20242_(true);
        clone.f_19794_ = true;
        clone.m_20256_(Vec3.f_82478_);
        clone.f_19789_ = 0.0F;
        // Collapse the bounding box to a point so the carried body cannot collide
        clone.m_20011_(new AABB(
            clone.m_20185_(), clone.m_20186_(), clone.m_20189_(),
            clone.m_20185_(), clone.m_20186_(), clone.m_20189_()
        ));
    }

    /**
     * Places the clone in front of the player, undoes the freeze, restores a full-size box and
     * saves the location; the player's tags are removed even when no clone is found.
     */
    public static void drop(ServerPlayer player) {
        PlayerCloneEntity clone = carriedClone(player);
        if (clone != null) {
            moveCloneToDrop(player, clone);
            CarriedBodyState.apply(clone, false);
            clone.m_20242_(false);
            clone.f_19794_ = false;
            clone.m_20256_(Vec3.f_82478_);
            restoreCloneBounds(clone);
            saveCloneLocation(player, clone, cursedFateCap(player));
            player.m_9236_().m_6263_(null, clone.m_20185_(), clone.m_20186_(), clone.m_20189_(), SoundEvents.f_11672_, SoundSource.PLAYERS, 0.75F, 0.82F);
            syncCarried(player, clone, false);
        }
        player.getPersistentData().m_128473_(CARRYING_UUID_TAG);
        player.getPersistentData().m_128473_(MISSING_CARRY_TICKS_TAG);
    }

    /**
     * Undoes the freeze the same way drop does, but leaves the clone where it is and plays no
     * sound; used when the player and the body are no longer in the same level.
     */
    private static void releaseInPlace(ServerPlayer player) {
        PlayerCloneEntity clone = carriedClone(player);
        if (clone != null) {
            CarriedBodyState.apply(clone, false);
            clone.m_20242_(false);
            clone.f_19794_ = false;
            clone.m_20256_(Vec3.f_82478_);
            restoreCloneBounds(clone);
            saveCloneLocation(player, clone, cursedFateCap(player));
            syncCarried(player, clone, false);
        }
        player.getPersistentData().m_128473_(CARRYING_UUID_TAG);
        player.getPersistentData().m_128473_(MISSING_CARRY_TICKS_TAG);
    }

    private static boolean isCarrying(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128441_(CARRYING_UUID_TAG);
    }

    /**
     * With a toggle at game time 1000, times 1000 through 1003 count as recent and 1004 does not.
     */
    private static boolean isRecentCarryToggle(ServerPlayer player) {
        long gameTime = player.m_284548_().m_46467_();
        long lastCarryTick = player.getPersistentData().m_128454_(LAST_CARRY_TICK_TAG);
        return gameTime - lastCarryTick < 4L;
    }

    /**
     * Returns null when there is no server, when the stored string is not a usable UUID, or when
     * the entity found is not a clone.
     */
    private static PlayerCloneEntity carriedClone(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return null;
        }
        String uuid = player.getPersistentData().m_128461_(CARRYING_UUID_TAG);
        Entity entity = findEntityAcrossDimensions(player.m_20194_(), uuid);
        return entity instanceof PlayerCloneEntity clone ? clone : null;
    }

    /**
     * Does less than releaseInPlace: it neither zeroes velocity nor saves the location to the
     * capability.
     */
    private static void clearCarryTags(ServerPlayer player, PlayerCloneEntity clone) {
        if (clone != null) {
            CarriedBodyState.apply(clone, false);
            clone.m_20242_(false);
            clone.f_19794_ = false;
            restoreCloneBounds(clone);
            syncCarried(player, clone, false);
        }
        player.getPersistentData().m_128473_(CARRYING_UUID_TAG);
        player.getPersistentData().m_128473_(MISSING_CARRY_TICKS_TAG);
    }

    /**
     * Falls back to the capability's clone UUID, but adopts that clone only if it carries the
     * carried flag, so a parked clone that was never picked up is not attached.
     */
    private static void restoreCarryState(ServerPlayer player) {
        PlayerCloneEntity clone = carriedClone(player);
        if (clone == null) {
            clone = carriedCloneFromCursedFate(player);
            if (clone != null && clone.getPersistentData().m_128471_(CARRIED_BODY_TAG)) {
                player.getPersistentData().m_128359_(CARRYING_UUID_TAG, clone.m_20149_());
            }
        }
        // Goes on only when the player has the carry tag or the clone is flagged; the carry is
        // then rebuilt with the same steps as carry, without the sound.
        if (clone == null || !(isCarrying(player) || clone.getPersistentData().m_128471_(CARRIED_BODY_TAG))) {
            return;
        }
        player.getPersistentData().m_128359_(CARRYING_UUID_TAG, clone.m_20149_());
        player.getPersistentData().m_128473_(MISSING_CARRY_TICKS_TAG);
        freezeCarriedClone(clone);
        moveCloneToAnchor(player, clone);
        freezeCarriedClone(clone);
        syncCarried(player, clone, true);
        saveCloneLocation(player, clone, cursedFateCap(player));
    }

    private static void syncCarried(ServerPlayer player, PlayerCloneEntity clone, boolean carried) {
        if (player != null && clone != null) {
            // Sends the clone's network id, UUID and carried flag through
            // NetworkHandler.sendToInstalledClients; does nothing unless both the player and the
            // clone are non-null.
            NetworkHandler.sendToInstalledClients(player, new CarriedBodyStatePacket(clone.m_19879_(), clone.m_20148_(), carried));
        }
    }

    /**
     * Matches first on the player's stored UUID; otherwise the clone must be flagged, must be the
     * capability's recorded clone and must be owned by this player.
     */
    private static boolean isCarriedCloneFor(ServerPlayer player, PlayerCloneEntity clone) {
        if (player == null || clone == null) {
            return false;
        }

        String carriedUuid = player.getPersistentData().m_128461_(CARRYING_UUID_TAG);
        if (clone.m_20149_().equals(carriedUuid)) {
            return true;
        }

        if (!clone.getPersistentData().m_128471_(CARRIED_BODY_TAG)) {
            return false;
        }

        CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
        return cap != null
            && clone.m_20149_().equals(cap.MechamaruPlayeCloneUUID)
            && player.m_20148_().equals(clone.m_21805_());
    }

    private static PlayerCloneEntity carriedCloneFromCursedFate(ServerPlayer player) {
        CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
        if (cap == null) {
            return null;
        }
        Entity entity = findEntityAcrossDimensions(player.m_20194_(), cap.MechamaruPlayeCloneUUID);
        return entity instanceof PlayerCloneEntity clone ? clone : null;
    }

    private static void moveCloneToAnchor(ServerPlayer player, PlayerCloneEntity clone) {
        // Builds a horizontal unit vector from yaw and places the clone 0.58 along its opposite
        // and 0.36 higher; for yaw 0 the vector is (0,0,1), so the anchor is the player position
        // plus (0, 0.36, -0.58).
        float yaw = player.m_146908_();
        double yawRadians = Math.toRadians(yaw);
        Vec3 forward = new Vec3(-Math.sin(yawRadians), 0.0D, Math.cos(yawRadians));
        Vec3 anchor = player.m_20182_().m_82549_(forward.m_82490_(-0.58D)).m_82520_(0.0D, 0.36D, 0.0D);
        moveExact(clone, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, yaw, 0.0F);
    }

    private static void restoreCloneBounds(PlayerCloneEntity clone) {
        // Rebuilds a box 0.6 wide and 1.8 tall, standing on the clone's current position, in place
        // of the point box set by freezeCarriedClone.
        double radius = 0.3D;
        clone.m_20011_(new AABB(
            clone.m_20185_() - radius,
            clone.m_20186_(),
            clone.m_20189_() - radius,
            clone.m_20185_() + radius,
            clone.m_20186_() + 1.8D,
            clone.m_20189_() + radius
        ));
    }

    private static void moveCloneToDrop(ServerPlayer player, PlayerCloneEntity clone) {
        float yaw = player.m_146908_();
        double yawRadians = Math.toRadians(yaw);
        // For yaw 90 the vector is (-1,0,0), so the clone lands 1.05 toward negative x at the
        // player's own height, turned to yaw plus 180.
        Vec3 forward = new Vec3(-Math.sin(yawRadians), 0.0D, Math.cos(yawRadians));
        Vec3 drop = player.m_20182_().m_82549_(forward.m_82490_(1.05D));
        moveExact(clone, drop.f_82479_, player.m_20186_(), drop.f_82481_, yaw + 180.0F, 0.0F);
    }

    private static void moveExact(Entity entity, double x, double y, double z, float yaw, float pitch) {
        // Writes the same coordinates and angles into the current and previous position and
        // rotation fields, and for living entities into four more yaw fields, so no stored value
        // differs from the new one.
        entity.m_7678_(x, y, z, yaw, pitch);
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
        if (entity instanceof LivingEntity livingEntity) {
            livingEntity.f_20885_ = yaw;
            livingEntity.f_20886_ = yaw;
            livingEntity.f_20883_ = yaw;
            livingEntity.f_20884_ = yaw;
        }
    }

    private static void saveCloneLocation(ServerPlayer player, PlayerCloneEntity clone, CursedfateModVariables.PlayerVariables cap) {
        // Does nothing without a capability or a clone; otherwise it stores the coordinates and
        // the level id string, then calls syncPlayerVariables.
        if (cap == null || clone == null) {
            return;
        }
        cap.CoordsOfCloneX = clone.m_20185_();
        cap.CoordsOfCloneY = clone.m_20186_();
        cap.CoordsOfCloneZ = clone.m_20189_();
        cap.DimensionMechamaruPlayerID = clone.m_9236_().m_46472_().m_135782_().toString();
        cap.syncPlayerVariables(player);
    }

    private static Entity findEntityAcrossDimensions(MinecraftServer server, String uuidText) {
        // Rejects null, blank, and a string made of two quote characters; a malformed UUID also
        // yields null instead of throwing.
        if (server == null || uuidText == null || uuidText.isBlank() || "\"\"".equals(uuidText)) {
            return null;
        }

        UUID uuid;
        try {
            uuid = UUID.fromString(uuidText);
        } catch (IllegalArgumentException ignored) {
            return null;
        }

        // Returns the first match, in the order the server lists its levels.
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(uuid);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    private static CursedfateModVariables.PlayerVariables cursedFateCap(Entity entity) {
        // The AtomicReference is a holder the lambda can write to; it stays null when the
        // capability is absent, so callers must handle null.
        AtomicReference<CursedfateModVariables.PlayerVariables> ref = new AtomicReference<>();
        entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(ref::set);
        return ref.get();
    }
}
