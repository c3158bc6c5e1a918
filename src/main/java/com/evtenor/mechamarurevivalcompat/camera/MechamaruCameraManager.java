package com.evtenor.mechamarurevivalcompat.camera;

import com.evtenor.mechamarurevivalcompat.ProxyDeathHandler;
import com.evtenor.mechamarurevivalcompat.PuppetTechniqueAccess;
import com.evtenor.mechamarurevivalcompat.block.TinyMechamaruCameraBlock;
import com.evtenor.mechamarurevivalcompat.block.entity.TinyMechamaruCameraBlockEntity;
import com.evtenor.mechamarurevivalcompat.config.MechamaruServerConfig;
import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsBlocks;
import com.evtenor.mechamarurevivalcompat.network.ControlledPuppetVisualPacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.network.OpenCameraMonitorPacket;
import com.evtenor.mechamarurevivalcompat.network.RemoteSnapshotPacket;
import com.evtenor.mechamarurevivalcompat.network.StartCameraLivePacket;
import com.evtenor.mechamarurevivalcompat.network.StopCameraViewPacket;
import com.evtenor.mechamarurevivalcompat.puppet.BodyStatus;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetTracker;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariantManager;

import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.init.CursedfateModEntities;
import cursedfate.network.CursedfateModVariables;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mechamaru_additions")
public final class MechamaruCameraManager {
	/**
	 * Key of the compound in the player's persistent data that holds the camera list;
	 * onPlayerClone copies this compound to the new player so the list follows the clone.
	 */
	private static final String ROOT = "MechamaruAdditionsCameras";
	private static final String CAMERAS = "Cameras";
	private static final String ID = "Id";
	private static final String NAME = "Name";
	private static final String DIMENSION = "Dimension";
	private static final String X = "X";
	private static final String Y = "Y";
	private static final String Z = "Z";
	private static final String YAW = "Yaw";
	private static final String PITCH = "Pitch";
	private static final String LAST_SEEN = "LastSeen";
	private static final String DESTROYED = "Destroyed";
	private static final String CAMERA_PLACEHOLDER = "MechamaruAdditionsCameraPlaceholder";
	private static final String CAMERA_PLACEHOLDER_OWNER = "MechamaruAdditionsCameraPlaceholderOwner";
	private static final UUID EMPTY_UUID_VALUE = new UUID(0L, 0L);

	public static final int DEFAULT_MAX_CAMERAS = 4;
	/**
	 * Upper clamp applied by maxCameras to the configured camera limit.
	 */
	public static final int MAX_ALLOWED_CAMERAS = 64;
	/**
	 * Radius in chunks of the square scanned by loadVisibleCameraChunks; as range it becomes 16 *
	 * 16 = 256 blocks.
	 */
	private static final int CAMERA_VIEW_DISTANCE_CHUNKS = 16;
	/**
	 * Lifetime of a snapshot session, 20 * 13 = 260 player ticks, measured from startedPlayerTick
	 * in onPlayerTick.
	 */
	private static final int REMOTE_SNAPSHOT_MAX_TICKS = 20 * 13;
	/**
	 * Lens height above the block base used by lensTarget when the state has no FACE property;
	 * each FACE case overrides it.
	 */
	private static final double CAMERA_LENS_Y_OFFSET = 0.62D;
	/**
	 * Full horizontal angle of the chunk-loading cone; loadVisibleCameraChunks halves it to 35
	 * degrees on each side of the forward direction.
	 */
	private static final double CAMERA_HORIZONTAL_FOV_DEGREES = 70.0D;

	/**
	 * Sentinel stored in a session's block coordinates when the view has no camera block, as for
	 * puppet snapshots; hideCameraBlock and restoreCameraBlock test blockY against it and skip.
	 */
	private static final int NO_CAMERA_BLOCK = Integer.MIN_VALUE;

	/**
	 * Active view per viewer UUID. A player holds at most one entry because every start path calls
	 * stopRemoteView before storing a new session.
	 */
	private static final Map<UUID, RemoteCameraSession> REMOTE_CAMERA_SESSIONS = new ConcurrentHashMap<>();
	private static final Map<UUID, UUID> CAMERA_PLACEHOLDER_OWNERS = new ConcurrentHashMap<>();
	private static final Map<UUID, DamageSource> PENDING_CAMERA_BODY_FATALS = new ConcurrentHashMap<>();
	/**
	 * Per-player deadlines in level time for opening the monitor, linking a live view and taking
	 * snapshots; allowCameraAction reads and sets them.
	 */
	private static final Map<UUID, Long> CAMERA_OPEN_LIMITS = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> CAMERA_LINK_LIMITS = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> CAMERA_SNAPSHOT_LIMITS = new ConcurrentHashMap<>();
	/**
	 * Players whose lethal hit is being handled right now; used as a re-entry guard by
	 * handleCameraPlayerFatal.
	 */
	private static final Set<UUID> CAMERA_PLAYER_FATAL_HANDLING = ConcurrentHashMap.newKeySet();
	private static final Set<UUID> CREATING_CAMERA_PLACEHOLDERS = ConcurrentHashMap.newKeySet();
	private static final EquipmentSlot[] MIRRORED_EQUIPMENT = { EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
			EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };

	private MechamaruCameraManager() {
	}

	/**
	 * Runs at the end of each server-side player tick. A queued body fatal is finished first and
	 * ends the work for that tick; at that point stopRemoteView has already moved the player back.
	 * For a player in a session, it ends expired snapshots and views whose camera level no longer
	 * resolves, then re-applies spectator mode and the view flags every tick.
	 */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_())
			return;
		if (!(event.player instanceof ServerPlayer player))
			return;

		DamageSource pendingFatal = PENDING_CAMERA_BODY_FATALS.remove(player.m_20148_());
		if (pendingFatal != null) {
			ProxyDeathHandler.finishBodyFatal(player, pendingFatal);
			return;
		}

		RemoteCameraSession session = REMOTE_CAMERA_SESSIONS.get(player.m_20148_());
		if (session == null)
			return;
		if (player.m_20194_() == null) {
			REMOTE_CAMERA_SESSIONS.remove(player.m_20148_());
			return;
		}
		// Example: a snapshot started at player tick 1000 is stopped at tick 1261, the first tick
		// where the difference exceeds 260. Live views have no time limit.
		if (session.snapshot() && player.f_19797_ - session.startedPlayerTick() > REMOTE_SNAPSHOT_MAX_TICKS) {
			stopRemoteView(player);
			return;
		}

		ServerLevel level = player.m_20194_().m_129880_(session.cameraDimension());
		if (level == null) {
			stopRemoteView(player);
			return;
		}

		player.m_143403_(GameType.SPECTATOR);
		player.m_20242_(true);
		player.m_6842_(true);
		player.f_19794_ = true;
		player.m_20334_(0.0D, 0.0D, 0.0D);
		player.f_19789_ = 0.0F;

		// Teleports only when the player has changed level or drifted past the 0.25 threshold, so
		// a player already at the lens is not sent a teleport every tick.
		if (player.m_284548_() != level || player.m_20275_(session.cameraX(), session.cameraY(), session.cameraZ()) > 0.25D)
			player.m_8999_(level, session.cameraX(), session.cameraY(), session.cameraZ(), session.cameraYaw(), session.cameraPitch());
	}

	/**
	 * Highest priority so that damage to a viewer is cancelled before other listeners act on the
	 * event.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onCameraPlayerDamage(LivingDamageEvent event) {
		handleCameraPlayerDamage(event);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onCameraPlayerDeath(LivingDeathEvent event) {
		handleCameraPlayerDeath(event);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPlaceholderDamage(LivingDamageEvent event) {
		LivingEntity entity = event.getEntity();
		if (entity.m_9236_().m_5776_() || !isCameraPlaceholder(entity))
			return;

		if (event.getAmount() < entity.m_21223_())
			return;

		ServerPlayer owner = placeholderOwner(entity);
		if (owner == null) {
			event.setCanceled(true);
			discardPlaceholder(entity);
			return;
		}

		RemoteCameraSession session = REMOTE_CAMERA_SESSIONS.get(owner.m_20148_());
		if (session == null || !entity.m_20149_().equals(session.placeholderUuid().toString())) {
			event.setCanceled(true);
			discardPlaceholder(entity);
			return;
		}

		event.setCanceled(true);
		handlePlaceholderFatal(owner, session, event.getSource());
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onPlaceholderDeath(LivingDeathEvent event) {
		LivingEntity entity = event.getEntity();
		if (entity.m_9236_().m_5776_() || !isCameraPlaceholder(entity))
			return;

		event.setCanceled(true);
		ServerPlayer owner = placeholderOwner(entity);
		if (owner == null) {
			discardPlaceholder(entity);
			return;
		}

		RemoteCameraSession session = REMOTE_CAMERA_SESSIONS.get(owner.m_20148_());
		if (session == null || !entity.m_20149_().equals(session.placeholderUuid().toString())) {
			discardPlaceholder(entity);
			return;
		}

		handlePlaceholderFatal(owner, session, event.getSource());
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPlaceholderDrops(LivingDropsEvent event) {
		if (isCameraPlaceholder(event.getEntity())) {
			event.getDrops().clear();
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onPlaceholderEntityInteract(PlayerInteractEvent.EntityInteract event) {
		if (isCameraPlaceholder(event.getTarget())) {
			event.setCancellationResult(InteractionResult.SUCCESS);
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onPlaceholderEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
		if (isCameraPlaceholder(event.getTarget())) {
			event.setCancellationResult(InteractionResult.SUCCESS);
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPlaceholderJoin(EntityJoinLevelEvent event) {
		if (event.getLevel().m_5776_() || !isCameraPlaceholder(event.getEntity()))
			return;

		if (CREATING_CAMERA_PLACEHOLDERS.contains(event.getEntity().m_20148_()))
			return;

		UUID ownerId = cameraPlaceholderOwnerId(event.getEntity());
		RemoteCameraSession session = ownerId == null ? null : REMOTE_CAMERA_SESSIONS.get(ownerId);
		if (session == null || !session.placeholderUuid().equals(event.getEntity().m_20148_())) {
			CAMERA_PLACEHOLDER_OWNERS.remove(event.getEntity().m_20148_());
			event.getEntity().m_146870_();
			event.setCanceled(true);
		}
	}

	/**
	 * Logout finishes a queued body fatal or ends the view, then drops the player's cooldown
	 * entries.
	 */
	@SubscribeEvent
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			prepareForLogout(player);
			clearCameraLimits(player.m_20148_());
		}
	}

	/**
	 * On clone, the original's queued fatal and session are dropped. The new player gets the
	 * camera block resent and the stored mode, abilities and flags back, but is not teleported.
	 */
	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		PENDING_CAMERA_BODY_FATALS.remove(event.getOriginal().m_20148_());
		RemoteCameraSession session = REMOTE_CAMERA_SESSIONS.remove(event.getOriginal().m_20148_());
		if (session != null) {
			if (event.getEntity() instanceof ServerPlayer player) {
				restoreCameraBlock(player, session);
				restoreCameraPlayerState(player, session);
			}
			if (event.getOriginal().m_20194_() != null)
				discardPlaceholder(event.getOriginal().m_20194_().m_129880_(session.originDimension()), session);
		}

		// The camera compound is copied onto the new player only when it is not empty.
		CompoundTag originalRoot = event.getOriginal().getPersistentData().m_128469_(ROOT);
		if (!originalRoot.m_128456_())
			event.getEntity().getPersistentData().m_128365_(ROOT, originalRoot.m_6426_());
	}

	/**
	 * Returns every online player from their view before the maps are cleared, so no one is left
	 * in spectator at a lens.
	 */
	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		for (ServerPlayer player : event.getServer().m_6846_().m_11314_())
			stopRemoteView(player);
		REMOTE_CAMERA_SESSIONS.clear();
		CAMERA_PLACEHOLDER_OWNERS.clear();
		PENDING_CAMERA_BODY_FATALS.clear();
		CAMERA_OPEN_LIMITS.clear();
		CAMERA_LINK_LIMITS.clear();
		CAMERA_SNAPSHOT_LIMITS.clear();
	}

	/**
	 * Checks access and the active-camera limit before placement; destroyed entries don't count,
	 * so with a limit of 4 and entries live, destroyed, live, live, placement is allowed. When
	 * allowed, the cleaned list, including any newly flagged destroyed entries, is saved.
	 */
	public static boolean canPlaceCamera(ServerPlayer player) {
		if (!isPuppetTechnique(player)) {
			player.m_5661_(Component.m_237113_("Tiny cameras require Puppet Manipulation."), true);
			return false;
		}

		CompoundTag root = root(player);
		ListTag cameras = cleanedCameras(player, root);
		int max = maxCameras(player);
		if (max > 0 && activeCameraCount(cameras) >= max) {
			player.m_5661_(Component.m_237113_("Tiny camera limit reached (" + max + ")."), true);
			return false;
		}

		root.m_128365_(CAMERAS, cameras);
		save(player, root);

		return true;
	}

	/**
	 * Checks the limit again against a freshly cleaned list and returns a blank id when it is
	 * reached; callers must treat that as a refusal. Otherwise it appends an entry with a random
	 * UUID id, a sequential name, the dimension id and block position. It also stores a yaw from
	 * the block's FACING (falling back to the player's yaw), pitch 0, and the current level time
	 * as LAST_SEEN.
	 */
	public static String addPlacedCamera(ServerPlayer player, BlockPos pos) {
		CompoundTag root = root(player);
		ListTag cameras = cleanedCameras(player, root);
		int max = maxCameras(player);
		if (max > 0 && activeCameraCount(cameras) >= max) {
			player.m_5661_(Component.m_237113_("Tiny camera limit reached (" + max + ")."), true);
			return "";
		}

		String id = UUID.randomUUID().toString();
		CompoundTag camera = new CompoundTag();
		camera.m_128359_(ID, id);
		// Destroyed entries count here too: with three stored entries the new camera is named
		// Camera 4.
		camera.m_128359_(NAME, nextCameraName(cameras));
		camera.m_128359_(DIMENSION, dimensionId(player.m_284548_()));
		camera.m_128405_(X, pos.m_123341_());
		camera.m_128405_(Y, pos.m_123342_());
		camera.m_128405_(Z, pos.m_123343_());
		camera.m_128350_(YAW, cameraYaw(player.m_284548_(), pos, player.m_146908_()));
		camera.m_128350_(PITCH, 0.0F);
		camera.m_128356_(LAST_SEEN, player.m_9236_().m_46467_());
		cameras.add(camera);

		root.m_128365_(CAMERAS, cameras);
		save(player, root);
		player.m_5661_(Component.m_237113_("Tiny camera registered."), true);
		return id;
	}

	/**
	 * Sends the list built by entries; only for players with Puppet Manipulation access and at
	 * most once per 5 ticks.
	 */
	public static void open(ServerPlayer player) {
		if (!isPuppetTechnique(player))
			return;
		if (!allowCameraAction(player, CAMERA_OPEN_LIMITS, 5))
			return;
		NetworkHandler.sendToPlayer(player, new OpenCameraMonitorPacket(entries(player)));
	}

	public static void startRemoteView(ServerPlayer player, String id) {
		if (!isPuppetTechnique(player) || id == null || id.isBlank())
			return;
		if (!allowCameraAction(player, CAMERA_LINK_LIMITS, 10))
			return;

		CameraTarget target = cameraTarget(player, id, true);
		if (target == null)
			return;

		stopRemoteView(player);
		discardOwnedPlaceholdersNear(player, player.m_284548_().m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 32.0D);
		CameraPlaceholder placeholder = createPlaceholder(player);
		if (placeholder.kind() == CameraPlaceholderKind.NONE) {
			player.m_5661_(Component.m_237113_("Camera link failed."), true);
			return;
		}
		RemoteCameraSession session = new RemoteCameraSession(player.m_284548_().m_46472_(), player.m_20185_(), player.m_20186_(),
				player.m_20189_(), player.m_146908_(), player.m_146909_(), player.f_8941_.m_9290_(), player.m_20068_(),
				player.m_20145_(), player.f_19794_, id, target.level().m_46472_(), target.viewX(), target.viewY(), target.viewZ(),
				target.yaw(), target.pitch(), false, player.f_19797_, target.blockX(), target.blockY(), target.blockZ(),
				placeholder.uuid(), placeholder.kind(), StoredAbilities.capture(player));
		REMOTE_CAMERA_SESSIONS.put(player.m_20148_(), session);

		// Set once here together with the teleport; onPlayerTick keeps re-applying it for the
		// session's lifetime.
		player.m_143403_(GameType.SPECTATOR);
		player.m_20242_(true);
		player.m_6842_(true);
		player.f_19794_ = true;
		player.m_8999_(target.level(), session.cameraX(), session.cameraY(), session.cameraZ(), target.yaw(), target.pitch());
		// Runs after the teleport because hideCameraBlock only acts when the player is already in
		// the camera's dimension.
		hideCameraBlock(player, session);

			// The client entry reports the camera as loaded, not destroyed and seen zero ticks
			// ago.
			NetworkHandler.sendToPlayer(player, new StartCameraLivePacket(new CameraEntry(id, target.name(),
					dimensionId(target.level()), target.blockX(), target.blockY(), target.blockZ(), target.yaw(),
					target.pitch(), true, false, 0L), true));
	}

	/**
	 * Camera snapshots do not reopen the monitor on failure and share the 12-tick snapshot
	 * cooldown with puppet snapshots; the session key is 'camera:' plus the id.
	 */
	public static void startRemoteCameraSnapshot(ServerPlayer player, String id) {
		if (!isPuppetTechnique(player) || id == null || id.isBlank())
			return;
		if (!allowCameraAction(player, CAMERA_SNAPSHOT_LIMITS, 12))
			return;

		CameraTarget target = cameraTarget(player, id, false);
		if (target == null)
			return;

		startRemoteSnapshot(player, "camera:" + id, target.name(), target.level(), target.viewX(), target.viewY(), target.viewZ(),
				target.yaw(), target.pitch(), target.blockX(), target.blockY(), target.blockZ());
	}

	/**
	 * If the puppet isn't found and config allows chunk loading, the 3x3 chunks around its last
	 * tracked location are loaded and the lookup retried once. The view point is the puppet's eye
	 * height (1.6 above its position for a non-living entity), pushed 0.58 blocks along its
	 * facing. At yaw 90 the forward vector is (-1, 0), so the view sits 0.58 blocks toward
	 * negative X.
	 */
	public static void startRemotePuppetSnapshot(ServerPlayer player, String id) {
		if (!isPuppetTechnique(player) || id == null || id.isBlank())
			return;
		if (!allowCameraAction(player, CAMERA_SNAPSHOT_LIMITS, 12))
			return;

		Entity puppet = PuppetTracker.findTrackedPuppet(player, id);
		if (!(puppet instanceof UltimateMechamaruEntity)) {
			PuppetTracker.TrackedLocation location = PuppetTracker.trackedLocation(player, id);
			if (location != null && shouldLoadCameraChunks(player)) {
				ServerLevel level = levelFromId(player, location.dimension());
				if (level != null) {
					loadSnapshotOrigin(player, level, location.x(), location.y(), location.z());
					puppet = PuppetTracker.findTrackedPuppet(player, id);
				}
			}
		}
		if (!(puppet instanceof UltimateMechamaruEntity) || !(puppet.m_9236_() instanceof ServerLevel level))
			return;

		double viewY = puppet instanceof LivingEntity living ? living.m_20188_() : puppet.m_20186_() + 1.6D;
		float yaw = puppet.m_146908_();
		double yawRadians = Math.toRadians(yaw);
		double forwardX = -Math.sin(yawRadians);
		double forwardZ = Math.cos(yawRadians);
		double push = 0.58D;
		// A null name becomes Puppet; longer names are cut to 16 characters by cleanName.
		String name = puppet.m_7770_() == null ? "Puppet" : cleanName(puppet.m_7770_().getString());
		startRemoteSnapshot(player, id, name, level, puppet.m_20185_() + forwardX * push, viewY,
				puppet.m_20189_() + forwardZ * push, yaw, puppet.m_146909_());
	}

	/**
	 * Views with no camera block pass NO_CAMERA_BLOCK so the hide and restore steps are skipped.
	 */
	private static void startRemoteSnapshot(ServerPlayer player, String key, String name, ServerLevel level, double x, double y, double z,
			float yaw, float pitch) {
		startRemoteSnapshot(player, key, name, level, x, y, z, yaw, pitch, NO_CAMERA_BLOCK, NO_CAMERA_BLOCK, NO_CAMERA_BLOCK);
	}

	private static void startRemoteSnapshot(ServerPlayer player, String key, String name, ServerLevel level, double x, double y, double z,
			float yaw, float pitch, int blockX, int blockY, int blockZ) {
		stopRemoteView(player);
		discardOwnedPlaceholdersNear(player, player.m_284548_().m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 32.0D);
		CameraPlaceholder placeholder = createPlaceholder(player);
		if (placeholder.kind() == CameraPlaceholderKind.NONE)
			return;
		RemoteCameraSession session = new RemoteCameraSession(player.m_284548_().m_46472_(), player.m_20185_(), player.m_20186_(),
				player.m_20189_(), player.m_146908_(), player.m_146909_(), player.f_8941_.m_9290_(), player.m_20068_(),
				player.m_20145_(), player.f_19794_, key, level.m_46472_(), x, y, z, yaw, pitch, true, player.f_19797_,
				blockX, blockY, blockZ, placeholder.uuid(), placeholder.kind(), StoredAbilities.capture(player));
		REMOTE_CAMERA_SESSIONS.put(player.m_20148_(), session);

		player.m_143403_(GameType.SPECTATOR);
		player.m_20242_(true);
		player.m_6842_(true);
		player.f_19794_ = true;
		player.m_8999_(level, x, y, z, yaw, pitch);
		hideCameraBlock(player, session);

		NetworkHandler.sendToPlayer(player, new RemoteSnapshotPacket(key, name, dimensionId(level), x, y, z, yaw, pitch));
	}

	/**
	 * Resolves a stored camera into a view target. A missing or destroyed entry, or an unknown
	 * dimension, returns null with nothing saved. When allowed, view-cone chunks are loaded before
	 * the isLoaded check. A camera whose chunk is still not loaded, or whose block is gone, is
	 * then flagged destroyed and saved. With reopenOnFailure the monitor list is resent.
	 */
	private static CameraTarget cameraTarget(ServerPlayer player, String id, boolean reopenOnFailure) {
		CompoundTag root = root(player);
		ListTag cameras = root.m_128437_(CAMERAS, 10);
		CompoundTag camera = cameraById(cameras, id);
		if (camera == null || camera.m_128471_(DESTROYED))
			return null;

		ServerLevel cameraLevel = levelFromId(player, camera.m_128461_(DIMENSION));
		if (cameraLevel == null)
			return null;
		int x = camera.m_128451_(X);
		int y = camera.m_128451_(Y);
		int z = camera.m_128451_(Z);
		float yaw = cameraYaw(player, camera);
		float pitch = cameraPitch(camera);
		if (shouldLoadCameraChunks(player))
			loadVisibleCameraChunks(player, cameraLevel, x, y, z, yaw, pitch);
		if (!isLoaded(player, camera.m_128461_(DIMENSION), x, z) || !cameraBlockStillExists(player, camera)) {
			camera.m_128379_(DESTROYED, true);
			camera.m_128356_(LAST_SEEN, player.m_9236_().m_46467_());
			root.m_128365_(CAMERAS, cameras);
			save(player, root);
			if (reopenOnFailure)
				open(player);
			return null;
		}

		String name = cleanName(camera.m_128461_(NAME));
		if (name.isBlank())
			name = "Camera";
		// The view point comes from lensTarget; block coordinates are kept as well so the block
		// can be hidden and later restored.
		LensTarget lens = lensTarget(cameraLevel, x, y, z, yaw, pitch);
		return new CameraTarget(id, name, cameraLevel, x, y, z, lens.x(), lens.y(), lens.z(), yaw, pitch);
	}

	public static void stopRemoteView(ServerPlayer player) {
		stopRemoteView(player, true);
	}

	/**
	 * A queued body fatal is finished instead of stopping the view, since that session was already
	 * closed when the fatal was queued.
	 */
	public static void prepareForLogout(ServerPlayer player) {
		DamageSource pendingFatal = PENDING_CAMERA_BODY_FATALS.remove(player.m_20148_());
		if (pendingFatal != null) {
			ProxyDeathHandler.finishBodyFatal(player, pendingFatal);
			return;
		}

		stopRemoteView(player);
	}

	public static boolean handleCameraPlayerDamage(LivingDamageEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().m_5776_())
			return false;

		RemoteCameraSession session = REMOTE_CAMERA_SESSIONS.get(player.m_20148_());
		if (session == null)
			return false;

		event.setCanceled(true);
		if (event.getAmount() >= player.m_21223_())
			handleCameraPlayerFatal(player, session, event.getSource());
		return true;
	}

	public static boolean handleCameraPlayerDeath(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().m_5776_())
			return false;

		if (handleCameraPlayerDeath(player, event.getSource())) {
			event.setCanceled(true);
			return true;
		}

		return false;
	}

	public static boolean handleCameraPlayerDeath(ServerPlayer player, DamageSource source) {
		RemoteCameraSession session = REMOTE_CAMERA_SESSIONS.get(player.m_20148_());
		if (session == null)
			return false;

		handleCameraPlayerFatal(player, session, source);
		return true;
	}

	private static void stopRemoteView(ServerPlayer player, boolean applyPlaceholderStatus) {
		RemoteCameraSession session = REMOTE_CAMERA_SESSIONS.remove(player.m_20148_());
		if (session == null)
			return;

		// False marks a normal stop; the fatal paths send true.
		NetworkHandler.sendToPlayer(player, new StopCameraViewPacket(false));
		LivingEntity placeholder = findPlaceholder(player, session);
		BodyStatus placeholderStatus = null;
		if (applyPlaceholderStatus && placeholder != null && placeholder.m_6084_())
			placeholderStatus = BodyStatus.capture(placeholder, player.m_21233_());
		// Resent before the teleport, while the player is still in the camera dimension, since
		// restoreCameraBlock only acts there.
		restoreCameraBlock(player, session);
		if (player.m_20194_() != null) {
			ServerLevel originLevel = placeholder != null && placeholder.m_9236_() instanceof ServerLevel placeholderLevel
					? placeholderLevel
					: player.m_20194_().m_129880_(session.originDimension());
			if (originLevel != null) {
				double x = placeholder == null ? session.originX() : placeholder.m_20185_();
				double y = placeholder == null ? session.originY() : placeholder.m_20186_();
				double z = placeholder == null ? session.originZ() : placeholder.m_20189_();
				float yaw = placeholder == null ? session.originYaw() : placeholder.m_146908_();
				float pitch = placeholder == null ? session.originPitch() : placeholder.m_146909_();
				player.m_8999_(originLevel, x, y, z, yaw, pitch);
			}
		}
		// Restores the mode, abilities and flags captured at session start, after the teleport.
		player.m_143403_(session.gameMode());
		session.abilities().apply(player);
		player.m_20242_(session.noGravity());
		player.m_6842_(session.invisible());
		player.f_19794_ = session.noPhysics();
		player.f_19789_ = 0.0F;
		if (placeholderStatus != null) {
			placeholderStatus.applyTo(player);
			if (session.placeholderKind() == CameraPlaceholderKind.PUPPET)
				PuppetTracker.captureControlledPuppetStatus(player);
		}
		discardPlaceholder(placeholder);
		discardOwnedPlaceholdersNear(player, session.originDimension(), session.originX(), session.originY(),
				session.originZ(), 64.0D);
	}

	/**
	 * Restores the captured state without moving the player, for paths that position the player in
	 * another way, such as cloning or fatal puppet handling.
	 */
	private static void restoreCameraPlayerState(ServerPlayer player, RemoteCameraSession session) {
		player.m_143403_(session.gameMode());
		session.abilities().apply(player);
		player.m_20242_(session.noGravity());
		player.m_6842_(session.invisible());
		player.f_19794_ = session.noPhysics();
		player.f_19789_ = 0.0F;
	}

	public static boolean isCameraPlaceholder(Entity entity) {
		return entity != null && entity.getPersistentData().m_128471_(CAMERA_PLACEHOLDER);
	}

	public static UUID cameraPlaceholderOwnerId(Entity entity) {
		return isCameraPlaceholder(entity) && entity.getPersistentData().m_128403_(CAMERA_PLACEHOLDER_OWNER)
				? entity.getPersistentData().m_128342_(CAMERA_PLACEHOLDER_OWNER)
				: null;
	}

	public static boolean hasRemoteCameraSession(Entity entity) {
		return entity instanceof ServerPlayer player && REMOTE_CAMERA_SESSIONS.containsKey(player.m_20148_());
	}

	/**
	 * True only for a live, non-snapshot session in the given dimension whose view point lies
	 * within the squared range; with rangeSqr 256 a point 16 blocks away counts and one 16.1
	 * blocks away does not.
	 */
	public static boolean isWatchingNear(ServerPlayer player, ResourceKey<Level> dimension, double x, double y, double z,
			double rangeSqr) {
		if (player == null || dimension == null)
			return false;

		RemoteCameraSession session = REMOTE_CAMERA_SESSIONS.get(player.m_20148_());
		if (session == null || session.snapshot() || !session.cameraDimension().equals(dimension))
			return false;

		double dx = session.cameraX() - x;
		double dy = session.cameraY() - y;
		double dz = session.cameraZ() - z;
		return dx * dx + dy * dy + dz * dz <= rangeSqr;
	}

	private static CameraPlaceholder createPlaceholder(ServerPlayer player) {
		if (!(player.m_9236_() instanceof ServerLevel level))
			return CameraPlaceholder.empty();
		CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
		boolean puppet = cap != null && cap.InMechamaruForm;
		Entity entity = puppet
				? CursedfateModEntities.ULTIMATE_MECHAMARU.get().m_20615_(level)
				: CursedfateModEntities.PLAYER_CLONE.get().m_20615_(level);
		if (!(entity instanceof LivingEntity living))
			return CameraPlaceholder.empty();
		CameraPlaceholderKind kind = puppet ? CameraPlaceholderKind.PUPPET : CameraPlaceholderKind.BODY;

		entity.getPersistentData().m_128379_(CAMERA_PLACEHOLDER, true);
		entity.getPersistentData().m_128362_(CAMERA_PLACEHOLDER_OWNER, player.m_20148_());
		preparePlaceholder(living, player, kind);
		CREATING_CAMERA_PLACEHOLDERS.add(entity.m_20148_());
		try {
			if (!level.m_7967_(entity))
				return CameraPlaceholder.empty();
			CAMERA_PLACEHOLDER_OWNERS.put(entity.m_20148_(), player.m_20148_());
		} finally {
			CREATING_CAMERA_PLACEHOLDERS.remove(entity.m_20148_());
		}
		if (kind == CameraPlaceholderKind.PUPPET) {
			String variant = PuppetTracker.controlledPuppetVariant(player);
			PuppetVariantManager.setVariant(entity, PuppetVariantManager.controlledVariant(player));
			NetworkHandler.sendToInstalledClients(player, new ControlledPuppetVisualPacket(entity.m_19879_(), variant, true));
		}
		return new CameraPlaceholder(entity.m_20148_(), kind);
	}

	private static void preparePlaceholder(LivingEntity entity, ServerPlayer player, CameraPlaceholderKind kind) {
		float yaw = player.m_146908_();
		float pitch = player.m_146909_();
		entity.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), yaw, pitch);
		entity.m_19890_(player.m_20185_(), player.m_20186_(), player.m_20189_(), yaw, pitch);
		entity.m_20343_(player.m_20185_(), player.m_20186_(), player.m_20189_());
		entity.m_146922_(yaw);
		entity.m_146926_(pitch);
		entity.f_20885_ = yaw;
		entity.f_20886_ = yaw;
		entity.f_20883_ = yaw;
		entity.f_20884_ = yaw;
		entity.m_20256_(Vec3.f_82478_);
		entity.m_6593_(Component.m_237113_(player.m_7755_().getString()));
		entity.m_20340_(true);
		if (entity.m_21051_(Attributes.f_22276_) != null)
			entity.m_21051_(Attributes.f_22276_).m_22100_(Math.max(1.0F, player.m_21233_()));
		BodyStatus.capture(player).applyTo(entity);
		if (entity instanceof Mob mob) {
			mob.m_21557_(true);
			mob.m_21553_(false);
			for (EquipmentSlot slot : MIRRORED_EQUIPMENT)
				mob.m_21409_(slot, 0.0F);
		}
		for (EquipmentSlot slot : MIRRORED_EQUIPMENT) {
			ItemStack stack = player.m_6844_(slot);
			entity.m_8061_(slot, stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_());
		}
		if (kind == CameraPlaceholderKind.PUPPET)
			PuppetTracker.captureControlledPuppetStatus(player);
	}

	/**
	 * Prefers the persistent owner tag and falls back to CAMERA_PLACEHOLDER_OWNERS; null when
	 * neither has an entry or the owner isn't online on this server.
	 */
	private static ServerPlayer placeholderOwner(LivingEntity placeholder) {
		UUID ownerId = null;
		if (placeholder.getPersistentData().m_128403_(CAMERA_PLACEHOLDER_OWNER))
			ownerId = placeholder.getPersistentData().m_128342_(CAMERA_PLACEHOLDER_OWNER);
		if (ownerId == null)
			ownerId = CAMERA_PLACEHOLDER_OWNERS.get(placeholder.m_20148_());
		return ownerId == null || placeholder.m_20194_() == null ? null : placeholder.m_20194_().m_6846_().m_11259_(ownerId);
	}

	private static void handlePlaceholderFatal(ServerPlayer owner, RemoteCameraSession session, DamageSource source) {
		NetworkHandler.sendToPlayer(owner, new StopCameraViewPacket(true));

		CameraPlaceholderKind kind = session.placeholderKind();
		if (kind == CameraPlaceholderKind.PUPPET) {
			restoreFromFatalPuppetPlaceholder(owner, session);
			return;
		}

		stopRemoteView(owner, false);
		if (kind == CameraPlaceholderKind.BODY)
			queueBodyFatal(owner, source);
	}

	private static void queueBodyFatal(ServerPlayer owner, DamageSource source) {
		// A null source is replaced by one from the owner's m_269291_, so finishBodyFatal always
		// receives a source.
		DamageSource safeSource = source == null ? owner.m_269291_().m_287172_() : source;
		PENDING_CAMERA_BODY_FATALS.put(owner.m_20148_(), safeSource);
	}

	private static void restoreFromFatalPuppetPlaceholder(ServerPlayer owner, RemoteCameraSession session) {
		LivingEntity placeholder = findPlaceholder(owner, session);
		ServerLevel dropLevel = placeholder != null && placeholder.m_9236_() instanceof ServerLevel level
				? level
				: owner.m_20194_() == null ? null : owner.m_20194_().m_129880_(session.originDimension());
		double x = placeholder == null ? session.originX() : placeholder.m_20185_();
		double y = placeholder == null ? session.originY() : placeholder.m_20186_();
		double z = placeholder == null ? session.originZ() : placeholder.m_20189_();

		closeRemoteViewWithoutMoving(owner, session, placeholder);
		if (dropLevel != null)
			ProxyDeathHandler.restoreMechamaruUser(owner, dropLevel, x, y, z, x, y, z);
		else
			ProxyDeathHandler.restoreMechamaruUser(owner);
	}

	/**
	 * The UUID stays in CAMERA_PLAYER_FATAL_HANDLING only while handling runs, so a nested damage
	 * or death event for the same player in that window returns at once. The finally frees it even
	 * if handling throws.
	 */
	private static void handleCameraPlayerFatal(ServerPlayer player, RemoteCameraSession session, DamageSource source) {
		if (!CAMERA_PLAYER_FATAL_HANDLING.add(player.m_20148_()))
			return;
		try {
			NetworkHandler.sendToPlayer(player, new StopCameraViewPacket(true));
			handlePlaceholderFatal(player, session, source);
		} finally {
			CAMERA_PLAYER_FATAL_HANDLING.remove(player.m_20148_());
		}
	}

	private static void closeRemoteViewWithoutMoving(ServerPlayer player, RemoteCameraSession session, LivingEntity placeholder) {
		REMOTE_CAMERA_SESSIONS.remove(player.m_20148_());
		restoreCameraBlock(player, session);
		restoreCameraPlayerState(player, session);
		discardPlaceholder(placeholder);
	}

	private static LivingEntity findPlaceholder(ServerPlayer player, RemoteCameraSession session) {
		if (session.placeholderKind() == CameraPlaceholderKind.NONE || session.placeholderUuid().equals(EMPTY_UUID_VALUE) || player.m_20194_() == null)
			return null;
		ServerLevel level = player.m_20194_().m_129880_(session.originDimension());
		if (level == null)
			return null;
		Entity entity = level.m_8791_(session.placeholderUuid());
		if (entity instanceof LivingEntity living && isCameraPlaceholder(living))
			return living;
		return findOwnedPlaceholderNear(player, session.originDimension(), session.originX(), session.originY(), session.originZ(), 64.0D);
	}

	private static void discardPlaceholder(ServerLevel level, RemoteCameraSession session) {
		if (level == null || session.placeholderKind() == CameraPlaceholderKind.NONE)
			return;
		Entity entity = level.m_8791_(session.placeholderUuid());
		discardPlaceholder(entity);
	}

	private static void discardPlaceholder(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity living) {
			ServerPlayer owner = placeholderOwner(living);
			if (owner != null)
				PuppetTracker.removeCameraPlaceholderRef(owner, entity.m_20148_());
		}
		CAMERA_PLACEHOLDER_OWNERS.remove(entity.m_20148_());
		if (isCameraPlaceholder(entity))
			entity.m_146870_();
	}

	private static LivingEntity findOwnedPlaceholderNear(ServerPlayer player, ResourceKey<Level> dimension, double x, double y, double z,
			double radius) {
		if (player == null || player.m_20194_() == null)
			return null;
		ServerLevel level = player.m_20194_().m_129880_(dimension);
		if (level == null)
			return null;
		AABB bounds = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
		List<LivingEntity> matches = level.m_6443_(LivingEntity.class, bounds,
				entity -> isCameraPlaceholder(entity) && player.m_20148_().equals(cameraPlaceholderOwnerId(entity)));
		return matches.isEmpty() ? null : matches.get(0);
	}

	private static void discardOwnedPlaceholdersNear(ServerPlayer player, ResourceKey<Level> dimension, double x, double y, double z,
			double radius) {
		if (player == null || player.m_20194_() == null)
			return;
		ServerLevel level = player.m_20194_().m_129880_(dimension);
		if (level == null)
			return;
		AABB bounds = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
		for (LivingEntity entity : level.m_6443_(LivingEntity.class, bounds,
				candidate -> isCameraPlaceholder(candidate) && player.m_20148_().equals(cameraPlaceholderOwnerId(candidate))))
			discardPlaceholder(entity);
	}

	/**
	 * Sends only this player a block update showing air at the camera block; the world is
	 * unchanged. Skipped when there is no block or the player is not in the camera's dimension.
	 */
	private static void hideCameraBlock(ServerPlayer player, RemoteCameraSession session) {
		if (session.blockY() == NO_CAMERA_BLOCK || !player.m_284548_().m_46472_().equals(session.cameraDimension()))
			return;
		player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(new BlockPos(session.blockX(), session.blockY(), session.blockZ()),
				Blocks.f_50016_.m_49966_()));
	}

	/**
	 * Resends the state actually stored in the world at the camera position, undoing
	 * hideCameraBlock for this client.
	 */
	private static void restoreCameraBlock(ServerPlayer player, RemoteCameraSession session) {
		if (session.blockY() == NO_CAMERA_BLOCK || player.m_20194_() == null
				|| !player.m_284548_().m_46472_().equals(session.cameraDimension()))
			return;
		ServerLevel level = player.m_20194_().m_129880_(session.cameraDimension());
		if (level == null)
			return;
		BlockPos pos = new BlockPos(session.blockX(), session.blockY(), session.blockZ());
		player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(pos, level.m_8055_(pos)));
	}

	/**
	 * Flags the camera destroyed only when its owner is online. An offline owner's list is left
	 * alone here; cleanedCameras or entries flag the entry later, once the chunk is loaded and the
	 * block is missing.
	 */
	public static void removeCameraBlock(ServerLevel level, UUID ownerUuid, String id) {
		if (ownerUuid == null || id == null || id.isBlank() || level.m_7654_() == null)
			return;
		ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerUuid);
		if (owner != null)
			markDestroyed(owner, id);
	}

	/**
	 * Keeps the entry and flags it destroyed, with the current level time as LAST_SEEN. Only the
	 * first match changes, and an unknown id still writes the list back unchanged.
	 */
	public static void markDestroyed(ServerPlayer player, String id) {
		CompoundTag root = root(player);
		ListTag cameras = root.m_128437_(CAMERAS, 10);
		for (int i = 0; i < cameras.size(); i++) {
			CompoundTag camera = cameras.m_128728_(i);
			if (camera.m_128461_(ID).equals(id)) {
				camera.m_128379_(DESTROYED, true);
				camera.m_128356_(LAST_SEEN, player.m_9236_().m_46467_());
				break;
			}
		}
		root.m_128365_(CAMERAS, cameras);
		save(player, root);
	}

	/**
	 * Deletes only entries that match the id and are already destroyed; a live camera with that id
	 * stays listed.
	 */
	public static void remove(ServerPlayer player, String id) {
		if (!isPuppetTechnique(player))
			return;

		CompoundTag root = root(player);
		ListTag cameras = root.m_128437_(CAMERAS, 10);
		ListTag kept = new net.minecraft.nbt.ListTag();
		for (int i = 0; i < cameras.size(); i++) {
			CompoundTag camera = cameras.m_128728_(i);
			if (!camera.m_128461_(ID).equals(id) || !camera.m_128471_(DESTROYED))
				kept.add(camera);
		}
		root.m_128365_(CAMERAS, kept);
		save(player, root);
	}

	/**
	 * Updates the first non-destroyed entry with the id. Yaw goes through Mth.m_14177_ and pitch
	 * is limited to -75..75, so a requested pitch of 90 is stored as 75.
	 */
	public static void updateCameraAngle(ServerPlayer player, String id, float yaw, float pitch) {
		if (!isPuppetTechnique(player) || id == null || id.isBlank())
			return;

		CompoundTag root = root(player);
		ListTag cameras = root.m_128437_(CAMERAS, 10);
		for (int i = 0; i < cameras.size(); i++) {
			CompoundTag camera = cameras.m_128728_(i);
			if (camera.m_128461_(ID).equals(id) && !camera.m_128471_(DESTROYED)) {
				camera.m_128350_(YAW, Mth.m_14177_(yaw));
				camera.m_128350_(PITCH, Mth.m_14036_(pitch, -75.0F, 75.0F));
				break;
			}
		}
		root.m_128365_(CAMERAS, cameras);
		save(player, root);
	}

	/**
	 * Names blank after trimming are ignored, and longer ones are cut to 16 characters. Unlike
	 * updateCameraAngle, a destroyed entry can still be renamed.
	 */
	public static void rename(ServerPlayer player, String id, String requestedName) {
		if (!isPuppetTechnique(player) || id == null || id.isBlank())
			return;

		String name = cleanName(requestedName);
		if (name.isBlank())
			return;

		CompoundTag root = root(player);
		ListTag cameras = root.m_128437_(CAMERAS, 10);
		for (int i = 0; i < cameras.size(); i++) {
			CompoundTag camera = cameras.m_128728_(i);
			if (camera.m_128461_(ID).equals(id)) {
				camera.m_128359_(NAME, name);
				break;
			}
		}
		root.m_128365_(CAMERAS, cameras);
		save(player, root);
	}

	/**
	 * Linear search for the first entry with the id, or null.
	 */
	private static CompoundTag cameraById(ListTag cameras, String id) {
		for (int i = 0; i < cameras.size(); i++) {
			CompoundTag camera = cameras.m_128728_(i);
			if (camera.m_128461_(ID).equals(id))
				return camera;
		}
		return null;
	}

	/**
	 * Builds the monitor list and refreshes stored data in one pass, requesting camera chunks
	 * first when allowed. A loaded camera whose block is gone is flagged destroyed. A loaded,
	 * intact one stores its resolved yaw and pitch and LAST_SEEN set to now. Blank or digits-only
	 * names are replaced by Camera plus the 1-based position, so 7 in the third entry becomes
	 * Camera 3.
	 */
	public static List<CameraEntry> entries(ServerPlayer player) {
		CompoundTag root = root(player);
		ListTag cameras = root.m_128437_(CAMERAS, 10);
		requestCameraChunks(player, cameras);
		ListTag kept = new net.minecraft.nbt.ListTag();
		List<CameraEntry> entries = new ArrayList<>(cameras.size());
		long now = player.m_9236_().m_46467_();

		for (int i = 0; i < cameras.size(); i++) {
			CompoundTag camera = cameras.m_128728_(i);
			String dimension = camera.m_128461_(DIMENSION);
			int x = camera.m_128451_(X);
			int y = camera.m_128451_(Y);
			int z = camera.m_128451_(Z);
			float yaw = cameraYaw(player, camera);
			float pitch = cameraPitch(camera);
			boolean destroyed = camera.m_128471_(DESTROYED);
			boolean loaded = !destroyed && isLoaded(player, dimension, x, z);
			if (loaded && !cameraBlockStillExists(player, camera)) {
				destroyed = true;
				loaded = false;
				camera.m_128379_(DESTROYED, true);
				camera.m_128356_(LAST_SEEN, now);
			}
			if (loaded) {
				camera.m_128350_(YAW, yaw);
				camera.m_128350_(PITCH, pitch);
				camera.m_128356_(LAST_SEEN, now);
			}
			// Floored at 0: at time 1200 with LAST_SEEN 1000 the entry reports 200 ticks.
			long lastSeenTicks = Math.max(0L, now - camera.m_128454_(LAST_SEEN));
			String name = cleanName(camera.m_128461_(NAME));
			if (name.isBlank() || isLegacyNumericName(name)) {
				name = cameraName(i + 1);
				camera.m_128359_(NAME, name);
			}
			entries.add(new CameraEntry(camera.m_128461_(ID), name, dimension, x, y, z,
					yaw, pitch, loaded, destroyed, lastSeenTicks));
			kept.add(camera);
		}

		root.m_128365_(CAMERAS, kept);
		save(player, root);
		return entries;
	}

	/**
	 * Requests view-cone chunks for each non-destroyed camera whose dimension resolves, only when
	 * the server config enables camera chunk loading.
	 */
	private static void requestCameraChunks(ServerPlayer player, ListTag cameras) {
		if (!shouldLoadCameraChunks(player))
			return;

		for (int i = 0; i < cameras.size(); i++) {
			CompoundTag camera = cameras.m_128728_(i);
			if (camera.m_128471_(DESTROYED))
				continue;
			ServerLevel level = levelFromId(player, camera.m_128461_(DIMENSION));
			if (level == null)
				continue;
			loadVisibleCameraChunks(player, level, camera.m_128451_(X), camera.m_128451_(Y), camera.m_128451_(Z),
					cameraYaw(player, camera), cameraPitch(camera));
		}
	}

	private static String nextCameraName(ListTag cameras) {
		return cameraName(cameras.size() + 1);
	}

	private static String cameraName(int index) {
		return "Camera " + index;
	}

	/**
	 * True only for a non-blank string made entirely of digits, such as 12; 12a and Camera 1 are
	 * false.
	 */
	private static boolean isLegacyNumericName(String name) {
		if (name == null || name.isBlank())
			return false;
		for (int i = 0; i < name.length(); i++) {
			if (!Character.isDigit(name.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Null becomes empty, then the text is trimmed and cut to 16 characters, so '  Front door
	 * entrance camera ' becomes 'Front door entra'.
	 */
	private static String cleanName(String value) {
		String trimmed = value == null ? "" : value.trim();
		if (trimmed.length() > 16)
			return trimmed.substring(0, 16);
		return trimmed;
	}

	private static boolean shouldLoadCameraChunks(ServerPlayer player) {
		return MechamaruServerConfig.get(player.m_284548_()).loadCameraChunks();
	}

	/**
	 * Cooldown gate keyed by player UUID. A refused call leaves the deadline unchanged, and an
	 * allowed one sets it to now plus the cooldown, with a minimum of 1. Example: allowed at time
	 * 1000 with cooldown 5, a call at 1004 is refused and one at 1005 passes.
	 */
	private static boolean allowCameraAction(ServerPlayer player, Map<UUID, Long> limits, int cooldownTicks) {
		long now = player.m_284548_().m_46467_();
		Long ready = limits.get(player.m_20148_());
		if (ready != null && ready > now)
			return false;
		limits.put(player.m_20148_(), now + Math.max(1, cooldownTicks));
		return true;
	}

	private static void clearCameraLimits(UUID playerId) {
		CAMERA_OPEN_LIMITS.remove(playerId);
		CAMERA_LINK_LIMITS.remove(playerId);
		CAMERA_SNAPSHOT_LIMITS.remove(playerId);
	}

	/**
	 * Configured values of 0 or below give 0, which callers treat as no limit since they only
	 * check positive results. Other values are clamped to 1..64, so 100 becomes 64.
	 */
	private static int maxCameras(ServerPlayer player) {
		int configured = MechamaruServerConfig.get(player.m_284548_()).maxCameras();
		return configured <= 0 ? 0 : Mth.m_14045_(configured, 1, MAX_ALLOWED_CAMERAS);
	}

	/**
	 * Destroyed entries stay in the list but do not count toward the limit.
	 */
	private static int activeCameraCount(ListTag cameras) {
		int count = 0;
		for (int i = 0; i < cameras.size(); i++) {
			if (!cameras.m_128728_(i).m_128471_(DESTROYED))
				count++;
		}
		return count;
	}

	/**
	 * Scans the 33 x 33 chunk square centred on the camera's chunk, loading that chunk plus each
	 * chunk the 2D view cone touches. The cone starts at the block centre and points along (-sin
	 * yaw, cos yaw), so yaw 0 faces positive Z and yaw 90 negative X. Pitch is accepted, but the
	 * test is horizontal only.
	 */
	private static void loadVisibleCameraChunks(ServerPlayer player, ServerLevel level, int x, int y, int z, float yaw, float pitch) {
		BlockPos originPos = new BlockPos(x, y, z);
		ChunkPos originChunk = new ChunkPos(originPos);
		double originX = x + 0.5D;
		double originZ = z + 0.5D;
		double yawRadians = Math.toRadians(yaw);
		double forwardX = -Math.sin(yawRadians);
		double forwardZ = Math.cos(yawRadians);
		double halfFov = Math.toRadians(CAMERA_HORIZONTAL_FOV_DEGREES / 2.0D);
		double rangeBlocks = CAMERA_VIEW_DISTANCE_CHUNKS * 16.0D;

		for (int chunkX = originChunk.f_45578_ - CAMERA_VIEW_DISTANCE_CHUNKS; chunkX <= originChunk.f_45578_ + CAMERA_VIEW_DISTANCE_CHUNKS; chunkX++) {
			for (int chunkZ = originChunk.f_45579_ - CAMERA_VIEW_DISTANCE_CHUNKS; chunkZ <= originChunk.f_45579_
					+ CAMERA_VIEW_DISTANCE_CHUNKS; chunkZ++) {
				// The camera's own chunk is loaded unconditionally.
				if ((chunkX == originChunk.f_45578_ && chunkZ == originChunk.f_45579_)
						|| chunkInCameraFrustum(chunkX, chunkZ, originX, originZ, forwardX, forwardZ, halfFov, rangeBlocks))
					loadCameraChunk(player, level, chunkX, chunkZ, y);
			}
		}
	}

	/**
	 * Registers a ticket of the given type at level 1 for this chunk, tagged with the player's
	 * m_19879_ value. It then passes the level a position in the chunk's centre column at height
	 * y; chunk x 3 gives block x 3 * 16 + 8 = 56.
	 */
	private static void loadCameraChunk(ServerPlayer player, ServerLevel level, int chunkX, int chunkZ, int y) {
		ChunkPos chunkPos = new ChunkPos(chunkX, chunkZ);
		BlockPos pos = new BlockPos((chunkX << 4) + 8, y, (chunkZ << 4) + 8);
		level.m_7726_().m_8387_(TicketType.f_9448_, chunkPos, 1, player.m_19879_());
		level.m_46745_(pos);
	}

	/**
	 * Loads the 3x3 chunks around a tracked puppet location; non-finite coordinates are ignored
	 * before any block position is built.
	 */
	private static void loadSnapshotOrigin(ServerPlayer player, ServerLevel level, double x, double y, double z) {
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
			return;
		BlockPos pos = BlockPos.m_274561_(x, y, z);
		ChunkPos chunk = new ChunkPos(pos);
		for (int chunkX = chunk.f_45578_ - 1; chunkX <= chunk.f_45578_ + 1; chunkX++) {
			for (int chunkZ = chunk.f_45579_ - 1; chunkZ <= chunk.f_45579_ + 1; chunkZ++)
				loadCameraChunk(player, level, chunkX, chunkZ, pos.m_123342_());
		}
	}

	/**
	 * Conservative 2D test of a 16 x 16 chunk against the cone. A chunk containing the origin
	 * passes, and one whose nearest point is beyond rangeBlocks fails. Otherwise it passes if any
	 * corner lies in the cone, or if the centre ray or either edge ray crosses the chunk within
	 * range. The ray tests catch chunks the cone cuts through without containing a corner.
	 */
	private static boolean chunkInCameraFrustum(int chunkX, int chunkZ, double originX, double originZ, double forwardX,
			double forwardZ, double halfFov, double rangeBlocks) {
		double minX = chunkX << 4;
		double minZ = chunkZ << 4;
		double maxX = minX + 16.0D;
		double maxZ = minZ + 16.0D;
		if (originX >= minX && originX <= maxX && originZ >= minZ && originZ <= maxZ)
			return true;
		// With the default constants, chunks whose nearest point is more than 256 blocks away are
		// rejected before any angle test.
		if (distanceSqToAabb2d(originX, originZ, minX, maxX, minZ, maxZ) > rangeBlocks * rangeBlocks)
			return false;

		double cosHalfFov = Math.cos(halfFov);
		if (pointInCameraFrustum(originX, originZ, minX, minZ, forwardX, forwardZ, cosHalfFov, rangeBlocks)
				|| pointInCameraFrustum(originX, originZ, minX, maxZ, forwardX, forwardZ, cosHalfFov, rangeBlocks)
				|| pointInCameraFrustum(originX, originZ, maxX, minZ, forwardX, forwardZ, cosHalfFov, rangeBlocks)
				|| pointInCameraFrustum(originX, originZ, maxX, maxZ, forwardX, forwardZ, cosHalfFov, rangeBlocks))
			return true;

		if (rayIntersectsAabb2d(originX, originZ, forwardX, forwardZ, minX, maxX, minZ, maxZ, rangeBlocks))
			return true;
		// Edge rays are the forward vector rotated by plus and minus the half angle.
		double sin = Math.sin(halfFov);
		double cos = Math.cos(halfFov);
		double leftX = forwardX * cos - forwardZ * sin;
		double leftZ = forwardX * sin + forwardZ * cos;
		double rightX = forwardX * cos + forwardZ * sin;
		double rightZ = -forwardX * sin + forwardZ * cos;
		return rayIntersectsAabb2d(originX, originZ, leftX, leftZ, minX, maxX, minZ, maxZ, rangeBlocks)
				|| rayIntersectsAabb2d(originX, originZ, rightX, rightZ, minX, maxX, minZ, maxZ, rangeBlocks);
	}

	/**
	 * A point passes when it is within range and the cosine of its angle to the forward vector is
	 * at least cos(halfFov). Points within 0.01 blocks of the origin pass outright, avoiding
	 * division by a near-zero length. Example with forward (0, 1): offset (5, 10) gives 10 / 11.18
	 * ≈ 0.894, above cos 35° ≈ 0.819, so it is inside.
	 */
	private static boolean pointInCameraFrustum(double originX, double originZ, double pointX, double pointZ, double forwardX,
			double forwardZ, double cosHalfFov, double rangeBlocks) {
		double dx = pointX - originX;
		double dz = pointZ - originZ;
		double distanceSq = dx * dx + dz * dz;
		if (distanceSq > rangeBlocks * rangeBlocks)
			return false;
		if (distanceSq < 1.0E-4D)
			return true;
		return (dx * forwardX + dz * forwardZ) / Math.sqrt(distanceSq) >= cosHalfFov;
	}

	/**
	 * Squared distance from a point to a 2D box, 0 when inside; point (0.5, 0.5) to box x 16..32,
	 * z 0..16 gives 15.5² = 240.25.
	 */
	private static double distanceSqToAabb2d(double x, double z, double minX, double maxX, double minZ, double maxZ) {
		double dx = x < minX ? minX - x : x > maxX ? x - maxX : 0.0D;
		double dz = z < minZ ? minZ - z : z > maxZ ? z - maxZ : 0.0D;
		return dx * dx + dz * dz;
	}

	/**
	 * Slab test along X, then Z, narrowing a window that starts at [0, maxDistance]. A direction
	 * component below 1e-6 counts as parallel, so the origin must already lie within that slab.
	 * Example: origin (0.5, 0.5), direction (0, 1), box x 0..16, z 32..48. X is parallel and
	 * inside; Z gives 31.5..47.5, inside 0..256, so it hits.
	 */
	private static boolean rayIntersectsAabb2d(double originX, double originZ, double directionX, double directionZ, double minX,
			double maxX, double minZ, double maxZ, double maxDistance) {
		double tMin = 0.0D;
		double tMax = maxDistance;
		if (Math.abs(directionX) < 1.0E-6D) {
			if (originX < minX || originX > maxX)
				return false;
		} else {
			double inverse = 1.0D / directionX;
			double t1 = (minX - originX) * inverse;
			double t2 = (maxX - originX) * inverse;
			if (t1 > t2) {
				double swap = t1;
				t1 = t2;
				t2 = swap;
			}
			tMin = Math.max(tMin, t1);
			tMax = Math.min(tMax, t2);
			if (tMax < tMin)
				return false;
		}

		if (Math.abs(directionZ) < 1.0E-6D)
			return originZ >= minZ && originZ <= maxZ;

		double inverse = 1.0D / directionZ;
		double t1 = (minZ - originZ) * inverse;
		double t2 = (maxZ - originZ) * inverse;
		if (t1 > t2) {
			double swap = t1;
			t1 = t2;
			t2 = swap;
		}
		tMin = Math.max(tMin, t1);
		tMax = Math.min(tMax, t2);
		// The final window must be non-empty, not wholly behind the origin, and start within
		// maxDistance.
		return tMax >= tMin && tMax >= 0.0D && tMin <= maxDistance;
	}

	/**
	 * Uses the stored yaw when the YAW entry has the checked tag type. Otherwise it derives the
	 * yaw from the camera block's FACING when its dimension resolves, and returns 0 if not.
	 */
	private static float cameraYaw(ServerPlayer player, CompoundTag camera) {
		if (camera.m_128425_(YAW, 5))
			return camera.m_128457_(YAW);
		ServerLevel level = levelFromId(player, camera.m_128461_(DIMENSION));
		if (level != null) {
			BlockPos pos = new BlockPos(camera.m_128451_(X), camera.m_128451_(Y), camera.m_128451_(Z));
			return cameraYaw(level, pos, 0.0F);
		}
		return 0.0F;
	}

	/**
	 * Returns the FACING yaw only for a tiny camera state with that property, otherwise the
	 * fallback; addPlacedCamera passes the player's yaw here.
	 */
	private static float cameraYaw(ServerLevel level, BlockPos pos, float fallback) {
		BlockState state = level.m_8055_(pos);
		if (state.m_60713_(MechamaruAdditionsBlocks.TINY_MECHAMARU_CAMERA.get()) && state.m_61138_(TinyMechamaruCameraBlock.FACING))
			return yawFor(state.m_61143_(TinyMechamaruCameraBlock.FACING));
		return fallback;
	}

	private static float cameraPitch(CompoundTag camera) {
		return camera.m_128425_(PITCH, 5) ? camera.m_128457_(PITCH) : 0.0F;
	}

	/**
	 * Matches the forward vector (-sin yaw, cos yaw): SOUTH at 0 gives (0, 1) and WEST at 90 gives
	 * (-1, 0); vertical directions give 0.
	 */
	private static float yawFor(Direction direction) {
		return switch (direction) {
		case SOUTH -> 0.0F;
		case WEST -> 90.0F;
		case NORTH -> 180.0F;
		case EAST -> -90.0F;
		default -> 0.0F;
		};
	}

	/**
	 * The lens is the block centre pushed 0.46 blocks along the yaw, at a height chosen by FACE.
	 * Example: block (10, 64, 20), yaw 0, FLOOR gives (10.5, 64.14, 20.96). Pitch passes through
	 * unchanged.
	 */
	private static LensTarget lensTarget(ServerLevel level, int x, int y, int z, float yaw, float pitch) {
		BlockPos pos = new BlockPos(x, y, z);
		BlockState state = level.m_8055_(pos);
		double yOffset = CAMERA_LENS_Y_OFFSET;
		if (state.m_60713_(MechamaruAdditionsBlocks.TINY_MECHAMARU_CAMERA.get()) && state.m_61138_(TinyMechamaruCameraBlock.FACE)) {
			AttachFace face = state.m_61143_(TinyMechamaruCameraBlock.FACE);
			yOffset = switch (face) {
			case FLOOR -> 0.14D;
			case CEILING -> 0.88D;
			case WALL -> 0.5D;
			};
		}

		double yawRadians = Math.toRadians(yaw);
		double forwardX = -Math.sin(yawRadians);
		double forwardZ = Math.cos(yawRadians);
		double push = 0.46D;
		return new LensTarget(x + 0.5D + forwardX * push, y + yOffset, z + 0.5D + forwardZ * push, pitch);
	}

	/**
	 * Copies entries into a new list, re-checking only those not yet destroyed and only when their
	 * chunk is loaded; entries in unloaded chunks keep their state. Nothing is saved here; callers
	 * store the returned list.
	 */
	private static ListTag cleanedCameras(ServerPlayer player, CompoundTag root) {
		ListTag cameras = root.m_128437_(CAMERAS, 10);
		ListTag kept = new net.minecraft.nbt.ListTag();
		for (int i = 0; i < cameras.size(); i++) {
			CompoundTag camera = cameras.m_128728_(i);
			if (camera.m_128471_(DESTROYED)) {
				kept.add(camera);
				continue;
			}
			String dimension = camera.m_128461_(DIMENSION);
			int x = camera.m_128451_(X);
			int z = camera.m_128451_(Z);
			// Cameras whose block is gone stay listed, only flagged as destroyed
			if (isLoaded(player, dimension, x, z) && !cameraBlockStillExists(player, camera))
				camera.m_128379_(DESTROYED, true);
			kept.add(camera);
		}
		return kept;
	}

	/**
	 * The position must hold a tiny camera block. When its block entity has camera data, the ids
	 * must also match, so another camera placed on the same spot does not count as this one. A
	 * block without data counts as present.
	 */
	private static boolean cameraBlockStillExists(ServerPlayer player, CompoundTag camera) {
		ServerLevel level = levelFromId(player, camera.m_128461_(DIMENSION));
		if (level == null)
			return false;
		BlockPos pos = new BlockPos(camera.m_128451_(X), camera.m_128451_(Y), camera.m_128451_(Z));
		if (!level.m_8055_(pos).m_60713_(MechamaruAdditionsBlocks.TINY_MECHAMARU_CAMERA.get()))
			return false;
		BlockEntity blockEntity = level.m_7702_(pos);
		if (blockEntity instanceof TinyMechamaruCameraBlockEntity cameraBlock && cameraBlock.hasCameraData())
			return camera.m_128461_(ID).equals(cameraBlock.cameraId());
		return true;
	}

	/**
	 * Tests whether the chunk holding (x, z) is loaded; x -1, z 17 falls in chunk (-1, 1). Unknown
	 * dimensions count as not loaded.
	 */
	private static boolean isLoaded(ServerPlayer player, String dimension, int x, int z) {
		ServerLevel level = levelFromId(player, dimension);
		if (level == null)
			return false;
		ChunkPos chunk = new ChunkPos(new BlockPos(x, 0, z));
		return level.m_7232_(chunk.f_45578_, chunk.f_45579_);
	}

	/**
	 * Turns a stored dimension id back into a ServerLevel; blank, unparseable or unknown ids and a
	 * player without a server give null.
	 */
	private static ServerLevel levelFromId(ServerPlayer player, String id) {
		if (player.m_20194_() == null || id == null || id.isBlank())
			return null;
		ResourceLocation location = ResourceLocation.m_135820_(id);
		if (location == null)
			return null;
		ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, location);
		return player.m_20194_().m_129880_(key);
	}

	private static String dimensionId(ServerLevel level) {
		return level.m_46472_().m_135782_().toString();
	}

	/**
	 * Methods that change camera data read the root here and pass the edited root to save.
	 */
	private static CompoundTag root(ServerPlayer player) {
		return player.getPersistentData().m_128469_(ROOT).m_6426_();
	}

	private static void save(ServerPlayer player, CompoundTag root) {
		player.getPersistentData().m_128365_(ROOT, root);
	}

	private static boolean isPuppetTechnique(ServerPlayer player) {
		return PuppetTechniqueAccess.hasPuppetManipulationAccess(player, cursedFateCap(player));
	}

	/**
	 * The AtomicReference only carries the capability value out of the lambda; the result is null
	 * when the capability is absent.
	 */
	private static CursedfateModVariables.PlayerVariables cursedFateCap(ServerPlayer player) {
		AtomicReference<CursedfateModVariables.PlayerVariables> ref = new AtomicReference<>();
		player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(ref::set);
		return ref.get();
	}

	/**
	 * Resolved camera: block coordinates for hiding and restoring the block, view coordinates for
	 * the lens.
	 */
	private record CameraTarget(String id, String name, ServerLevel level, int blockX, int blockY, int blockZ,
			double viewX, double viewY, double viewZ, float yaw, float pitch) {
	}

	private record LensTarget(double x, double y, double z, float pitch) {
	}

	private enum CameraPlaceholderKind {
		NONE,
		BODY,
		PUPPET
	}

	/**
	 * Result of createPlaceholder; empty() is the failure value checked by both start paths.
	 */
	private record CameraPlaceholder(UUID uuid, CameraPlaceholderKind kind) {
		private static CameraPlaceholder empty() {
			return new CameraPlaceholder(EMPTY_UUID_VALUE, CameraPlaceholderKind.NONE);
		}
	}

	private record RemoteCameraSession(ResourceKey<Level> originDimension, double originX, double originY, double originZ,
			float originYaw, float originPitch, GameType gameMode, boolean noGravity, boolean invisible, boolean noPhysics,
			String cameraId, ResourceKey<Level> cameraDimension, double cameraX, double cameraY, double cameraZ,
			float cameraYaw, float cameraPitch, boolean snapshot, int startedPlayerTick, int blockX, int blockY, int blockZ,
			UUID placeholderUuid, CameraPlaceholderKind placeholderKind, StoredAbilities abilities) {
	}

	/**
	 * Copy of the player's ability fields taken at session start and written back when the view
	 * ends, after the game mode is restored.
	 */
	private record StoredAbilities(boolean invulnerable, boolean flying, boolean mayfly, boolean instabuild, boolean mayBuild,
			float flyingSpeed, float walkingSpeed) {
		private static StoredAbilities capture(ServerPlayer player) {
			Abilities abilities = player.m_150110_();
			return new StoredAbilities(abilities.f_35934_, abilities.f_35935_, abilities.f_35936_, abilities.f_35937_,
					abilities.f_35938_, abilities.m_35942_(), abilities.m_35947_());
		}

		private void apply(ServerPlayer player) {
			Abilities abilities = player.m_150110_();
			abilities.f_35934_ = invulnerable;
			abilities.f_35935_ = flying;
			abilities.f_35936_ = mayfly;
			abilities.f_35937_ = instabuild;
			abilities.f_35938_ = mayBuild;
			abilities.m_35943_(flyingSpeed);
			abilities.m_35948_(walkingSpeed);
			player.m_6885_();
		}
	}
}
