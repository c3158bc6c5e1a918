/*
 * Runs a timed self-destruct for a player in Mechamaru form. start() snapshots the player's
 * dimension, position and facing into a DetonationState in ACTIVE. Each server tick then advances
 * that state: it pins the player to the snapshot and layers status effects, particles and sounds
 * by phase, then calls detonate() once WINDUP_TICKS is reached. While a player is armed, the
 * attack, hurt and damage handlers cancel all damage to them. detonate() returns the player to
 * their original form and removes the sacrificed puppet. It then fires an explosion tagged in
 * SUPPRESSED_EXPLOSIONS so that onExplosionDetonate strips its hits, and applies its own
 * distance-scaled damage instead; cancel() or a failed precondition ends the windup and clears the
 * effects.
 */
package com.evtenor.mechamarurevivalcompat;

import com.evtenor.mechamarurevivalcompat.config.MechamaruDamageRules;
import com.evtenor.mechamarurevivalcompat.config.MechamaruServerConfig;
import com.evtenor.mechamarurevivalcompat.network.DetonationCinematicPacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetTracker;

import cursedfate.init.CursedfateModMobEffects;
import cursedfate.network.CursedfateModVariables;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class PuppetSelfDestructHandler {
	/**
	 * Number of ticks from start to detonation. It is also sent as the client cinematic length and
	 * is the divisor for the progress used by phaseFor and emitWindup.
	 */
	private static final int WINDUP_TICKS = 240;
	/**
	 * Passed to the explosion call and also converted to the int radius that evaporateWater scans.
	 */
	private static final float EXPLOSION_POWER = 14.0F;
	/**
	 * Bounds both the query box and the spherical cutoff in applyCoreBlastDamage; the damage
	 * falloff reaches zero at this distance.
	 */
	private static final double CORE_DAMAGE_RADIUS = 13.0D;
	/**
	 * Ring radius at progress 0; emitWindup derives the current radius from progress between this
	 * value and 0.26.
	 */
	private static final double RING_START_RADIUS = 3.1D;
	/**
	 * One windup per player UUID. A concurrent map is used because onServerTick removes entries,
	 * directly or through cancel() and detonate(), while it iterates entrySet().
	 */
	private static final Map<UUID, DetonationState> ACTIVE = new ConcurrentHashMap<>();
	/**
	 * Markers exist only while detonate() is inside its explosion call. The random key keeps two
	 * simultaneous detonations from removing each other's marker.
	 */
	private static final Map<UUID, SuppressedExplosion> SUPPRESSED_EXPLOSIONS = new ConcurrentHashMap<>();

	public static void start(ServerPlayer player) {
		CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
		// Same preconditions that tickDetonation re-checks every tick; a missing capability counts
		// as failure.
		if (cap == null || !cap.InMechamaruForm || ReviveCompat.isAnyDowned(player)) {
			return;
		}
		if (!isEnabled(player)) {
			return;
		}
		// A second start while armed is ignored rather than restarting the countdown.
		if (ACTIVE.containsKey(player.m_20148_())) {
			return;
		}

		// The tracker's puppet id wins; otherwise the capability's MechamaruUUID is used, and null
		// becomes "".
		String controlledUuid = PuppetTracker.controlledPuppetUuid(player);
		if (controlledUuid.isBlank()) {
			controlledUuid = cap.MechamaruUUID == null ? "" : cap.MechamaruUUID;
		}

		// The snapshot of dimension, coordinates, yaw and pitch taken here is the fixed target
		// that freezeControlledPuppet holds the player to for the whole windup.
		ACTIVE.put(player.m_20148_(), new DetonationState(
				controlledUuid,
				player.m_284548_().m_46472_(),
				player.m_20185_(),
				player.m_20186_(),
				player.m_20189_(),
				player.m_146908_(),
				player.m_146909_()
		));
		// The client is told the full windup length; cancel() later sends 0 on the same packet.
		NetworkHandler.sendToPlayer(player, new DetonationCinematicPacket(WINDUP_TICKS));
		player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.4F, 0.55F);
	}

	public static boolean isArmed(ServerPlayer player) {
		return player != null && ACTIVE.containsKey(player.m_20148_());
	}

	/**
	 * Returns true only when a windup was actually removed. Only then does it send the zero-length
	 * cinematic and strip every windup effect, so calling it on an unarmed player does nothing.
	 */
	public static boolean cancel(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		boolean removed = ACTIVE.remove(player.m_20148_()) != null;
		if (removed) {
			NetworkHandler.sendToPlayer(player, new DetonationCinematicPacket(0));
			clearWindupEffects(player);
		}
		return removed;
	}

	public static boolean isEnabled(ServerPlayer player) {
		// Read from the per-level server config of the player's current level, so the answer can
		// differ between dimensions.
		return player != null && MechamaruServerConfig.get(player.m_284548_()).selfDestructEnabled();
	}

	@SubscribeEvent
	public void onServerTick(TickEvent.ServerTickEvent event) {
		// Runs once per tick at the END phase and returns at once when nothing is armed.
		if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) {
			return;
		}

		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) {
			return;
		}

		for (Map.Entry<UUID, DetonationState> entry : ACTIVE.entrySet()) {
			ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
			// Players no longer in the server's player list are dropped without a packet or effect
			// cleanup.
			if (player == null) {
				ACTIVE.remove(entry.getKey());
				continue;
			}
			tickDetonation(player, entry.getValue());
		}
	}

	@SubscribeEvent
	public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Removes the state directly, without the packet or effect cleanup that cancel() performs.
		ACTIVE.remove(event.getEntity().m_20148_());
	}

	/**
	 * HIGHEST priority so an armed player takes no damage whichever stage other listeners act on.
	 * Attack is cancelled first, and hurt and damage also zero the amount in case an earlier stage
	 * was bypassed.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public void onLivingAttack(LivingAttackEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && isArmed(player)) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public void onLivingHurt(LivingHurtEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && isArmed(player)) {
			event.setAmount(0.0F);
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public void onLivingDamage(LivingDamageEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && isArmed(player)) {
			event.setAmount(0.0F);
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public void onExplosionDetonate(ExplosionEvent.Detonate event) {
		// Returns early for levels where m_5776_() is true.
		if (event.getLevel().m_5776_()) {
			return;
		}

		// Strips entity hits from the explosion spawned by detonate(), and block removal unless
		// world destruction is enabled
		Vec3 position = event.getExplosion().getPosition();
		// A marker matches when the dimension key string is equal and the squared distance is
		// under 0.25, i.e. the explosion centre is within 0.5 blocks of the recorded point.
		String dimension = event.getLevel().m_46472_().m_135782_().toString();
		for (SuppressedExplosion marker : SUPPRESSED_EXPLOSIONS.values()) {
			if (marker.dimension().equals(dimension) && marker.position().m_82557_(position) < 0.25D) {
				event.getAffectedEntities().clear();
				if (!CursedfateModVariables.MapVariables.get(event.getLevel()).WorldDestruction) {
					event.getExplosion().m_46078_().clear();
				}
				// Only the first matching marker is applied.
				return;
			}
		}
	}

	private static void tickDetonation(ServerPlayer player, DetonationState state) {
		CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
		// Any lost precondition, or the player no longer being in a ServerLevel, cancels with full
		// cleanup.
		if (cap == null || !cap.InMechamaruForm || ReviveCompat.isAnyDowned(player)) {
			cancel(player);
			return;
		}

		if (!(player.m_9236_() instanceof ServerLevel level)) {
			cancel(player);
			return;
		}

		// Incremented before any effect, so the first processed tick is 1, which is the first beat
		// in emitStageBeat.
		state.tick++;
		freezeControlledPuppet(player, state);
		applyWindupEffects(player, state.tick);
		emitWindup(level, player, state.tick);
		emitStageBeat(level, player, state.tick);
		// Plays on ticks 20, 40, …, 220 (below 222). Pitch climbs from 0.55 + 20/240 ≈ 0.63 to
		// 0.55 + 220/240 ≈ 1.47.
		if (state.tick % 20 == 0 && state.tick < WINDUP_TICKS - 18) {
			level.m_5594_(null, player.m_20183_(), SoundEvents.f_12216_.m_203334_(), SoundSource.PLAYERS, 1.0F, 0.55F + (state.tick / (float) WINDUP_TICKS));
		}

		if (state.tick >= WINDUP_TICKS) {
			detonate(player, state);
		}
	}

	private static void detonate(ServerPlayer player, DetonationState state) {
		// Removed first so no further tick re-enters. isArmed turns false here, so the damage
		// cancellation ends before the blast.
		ACTIVE.remove(player.m_20148_());
		if (!(player.m_9236_() instanceof ServerLevel explosionLevel)) {
			return;
		}

		// Coordinates are read before the form change below, so the blast centre is the pinned
		// position raised by 0.6.
		double x = player.m_20185_();
		double y = player.m_20186_() + 0.6D;
		double z = player.m_20189_();

		String oldControlledUuid = state.controlledUuid;
		// If the form return fails, the player gets a message and nothing explodes. The windup
		// state is already gone at this point, and no effects are cleared here.
		boolean returnedNormally = AtomicTransferHandler.returnToOriginalForDetonation(player);
		if (!returnedNormally) {
			player.m_5661_(Component.m_237113_("CORE DETONATION ABORTED"), true);
			return;
		}

		// Looked up after the form return: a non-blank capability id is preferred, otherwise the
		// id captured at start().
		String sacrificedUuid = destroyedPuppetUuid(player, oldControlledUuid);
		if (!sacrificedUuid.isBlank()) {
			// The entity is searched in every dimension and removed if found. The puppet is marked
			// destroyed even when no entity was found.
			Entity sacrificed = PuppetTracker.findEntityAcrossDimensions(player.m_20194_(), sacrificedUuid);
			if (sacrificed != null) {
				sacrificed.m_146870_();
			}
			PuppetTracker.markPuppetDestroyed(player, sacrificedUuid);
		}

		explosionLevel.m_8767_(ParticleTypes.f_123747_, x, y + 0.8D, z, 12, 3.2D, 1.8D, 3.2D, 0.0D);
		explosionLevel.m_8767_(ParticleTypes.f_123812_, x, y, z, 6, 3.8D, 2.1D, 3.8D, 0.0D);
		explosionLevel.m_8767_(ParticleTypes.f_123813_, x, y + 0.4D, z, 36, 5.2D, 2.4D, 5.2D, 0.12D);
		explosionLevel.m_8767_(ParticleTypes.f_123815_, x, y + 0.9D, z, 150, 5.8D, 3.0D, 5.8D, 0.24D);
		explosionLevel.m_8767_(ParticleTypes.f_175830_, x, y + 0.5D, z, 300, 6.0D, 3.0D, 6.0D, 0.46D);
		explosionLevel.m_8767_(ParticleTypes.f_123755_, x, y, z, 120, 5.8D, 2.0D, 5.8D, 0.08D);
		explosionLevel.m_5594_(null, BlockPos.m_274561_(x, y, z), SoundEvents.f_12089_, SoundSource.PLAYERS, 4.0F, 0.58F);
		explosionLevel.m_5594_(null, BlockPos.m_274561_(x, y, z), SoundEvents.f_11913_, SoundSource.PLAYERS, 5.0F, 0.68F);
		explosionLevel.m_5594_(null, BlockPos.m_274561_(x, y, z), SoundEvents.f_12563_, SoundSource.PLAYERS, 1.7F, 1.35F);

		// The WorldDestruction map flag decides both water removal and whether the explosion may
		// break blocks.
		boolean destroyWorld = CursedfateModVariables.MapVariables.get(explosionLevel).WorldDestruction;
		if (destroyWorld) {
			evaporateWater(explosionLevel, BlockPos.m_274561_(x, y, z), Mth.m_14167_(EXPLOSION_POWER));
		}

		UUID explosionId = UUID.randomUUID();
		// Registered immediately before the explosion call. The finally block removes it even if
		// the call throws, so only this synchronous explosion is matched.
		SUPPRESSED_EXPLOSIONS.put(explosionId, new SuppressedExplosion(explosionLevel.m_46472_().m_135782_().toString(), new Vec3(x, y, z)));
		try {
			explosionLevel.m_255391_(null, x, y, z, EXPLOSION_POWER, false,
					destroyWorld ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
		} finally {
			SUPPRESSED_EXPLOSIONS.remove(explosionId);
		}
		// Runs after the explosion call, so motion from the blast is overwritten for the exempt
		// players before the custom damage pass.
		stabilizeCreativePlayers(explosionLevel, x, y, z);
		applyCoreBlastDamage(explosionLevel, x, y, z);
	}

	private static void evaporateWater(ServerLevel level, BlockPos center, int radius) {
		// Scans the cube of side 2r+1 and skips points outside the sphere. With r = 14 that is 29³
		// = 24389 positions checked.
		int radiusSqr = radius * radius;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dy = -radius; dy <= radius; dy++) {
				for (int dz = -radius; dz <= radius; dz++) {
					if ((dx * dx) + (dy * dy) + (dz * dz) > radiusSqr) {
						continue;
					}
					pos.m_122178_(center.m_123341_() + dx, center.m_123342_() + dy, center.m_123343_() + dz);
					BlockState state = level.m_8055_(pos);
					// Matches blocks whose fluid carries the water tag or that are the
					// Blocks.f_49990_ block, and replaces them with the Blocks.f_50016_ default
					// state using flag 3.
					if (state.m_60819_().m_205070_(FluidTags.f_13131_) || state.m_60713_(Blocks.f_49990_)) {
						level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
					}
				}
			}
		}
	}

	private static void stabilizeCreativePlayers(ServerLevel level, double x, double y, double z) {
		Vec3 center = new Vec3(x, y, z);
		// 22 squared gives 484. The check compares squared distances to avoid a square root per
		// player.
		double radiusSqr = Math.pow(22.0D, 2.0D);
		for (ServerPlayer player : level.m_6907_()) {
			// Players for which m_7500_() or m_5833_() is true get zero motion. The flag plus the
			// motion packet push that state to their client.
			if ((player.m_7500_() || player.m_5833_()) && player.m_20238_(center) <= radiusSqr) {
				player.m_20256_(Vec3.f_82478_);
				player.f_19864_ = true;
				player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
			}
		}
	}

	private static void applyCoreBlastDamage(ServerLevel level, double x, double y, double z) {
		AABB bounds = new AABB(x - CORE_DAMAGE_RADIUS, y - CORE_DAMAGE_RADIUS, z - CORE_DAMAGE_RADIUS,
				x + CORE_DAMAGE_RADIUS, y + CORE_DAMAGE_RADIUS, z + CORE_DAMAGE_RADIUS);
		Vec3 center = new Vec3(x, y, z);
		// The box query is only a coarse filter; its corners reach about 22.5 blocks from the
		// centre, so the distance check below trims results to a sphere.
		for (LivingEntity target : level.m_6443_(LivingEntity.class, bounds, LivingEntity::m_6084_)) {
			// Players for which m_7500_() or m_5833_() is true are skipped. The detonating player
			// is not otherwise excluded.
			if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
				continue;
			}

			double distance = Math.sqrt(target.m_20238_(center));
			if (distance > CORE_DAMAGE_RADIUS) {
				continue;
			}

			// falloff = (1 − d/13)^1.35. At d = 0 it is 1, at d = 6.5 it is 0.5^1.35 ≈ 0.39, and
			// at d = 13 it is 0, which the damage > 0 test then skips.
			float falloff = (float) Math.pow(1.0D - (distance / CORE_DAMAGE_RADIUS), 1.35D);
			float damage = MechamaruDamageRules.selfDestructPointBlankDamage(level) * falloff;
			if (damage > 0.0F) {
				target.m_6469_(level.m_269111_().m_269036_(null, null), damage);
			}
		}
	}

	/**
	 * Rejects null, blank, and a value consisting of two quote characters before falling back to
	 * the id recorded at start; the result is never null.
	 */
	private static String destroyedPuppetUuid(ServerPlayer player, String fallbackUuid) {
		CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
		if (cap != null && cap.MechamaruUUID != null && !cap.MechamaruUUID.isBlank() && !"\"\"".equals(cap.MechamaruUUID)) {
			return cap.MechamaruUUID;
		}
		return fallbackUuid == null ? "" : fallbackUuid;
	}

	private static void freezeControlledPuppet(ServerPlayer player, DetonationState state) {
		ServerLevel lockedLevel = null;
		if (player.m_20194_() != null) {
			lockedLevel = player.m_20194_().m_129880_(state.dimension);
		}

		// Teleports only on drift: another dimension, a squared offset above 1e-5, or a yaw or
		// pitch differing by more than 0.01. Yaw is compared after wrapping with Mth.m_14177_. If
		// the recorded level cannot be found, no teleport happens but motion is still zeroed.
		if (lockedLevel != null && (player.m_284548_() != lockedLevel
				|| player.m_20275_(state.x, state.y, state.z) > 0.00001D
				|| Math.abs(Mth.m_14177_(player.m_146908_() - state.yaw)) > 0.01F
				|| Math.abs(player.m_146909_() - state.pitch) > 0.01F)) {
			player.m_8999_(lockedLevel, state.x, state.y, state.z, state.yaw, state.pitch);
		}

		// Zeroing motion and fall distance and resending motion every tick keeps the client from
		// drifting between teleports.
		player.m_20256_(Vec3.f_82478_);
		player.f_19789_ = 0.0F;
		player.f_19864_ = true;
		player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
	}

	private static void applyWindupEffects(ServerPlayer player, int tick) {
		// Durations are 6 to 10 ticks and are refreshed every tick, so they lapse shortly after
		// ticking stops even without cleanup. The stun amplifier grows as 5 + phase.
		int phase = phaseFor(tick);
		player.m_7292_(new MobEffectInstance(CursedfateModMobEffects.MOVEMENT_STUN.get(), 6, 5 + phase, false, false, false));
		player.m_7292_(new MobEffectInstance(CursedfateModMobEffects.ABILITY_DISABLE.get(), 6, 1, false, false, false));
		player.m_7292_(new MobEffectInstance(CursedfateModMobEffects.NO_FALL_DAMAGE.get(), 10, 1, false, false, false));
		applyCursedFateVisionEffects(player, tick, phase);
	}

	/**
	 * Removes every effect that applyWindupEffects and applyCursedFateVisionEffects can apply.
	 */
	private static void clearWindupEffects(ServerPlayer player) {
		player.m_21195_(CursedfateModMobEffects.MOVEMENT_STUN.get());
		player.m_21195_(CursedfateModMobEffects.ABILITY_DISABLE.get());
		player.m_21195_(CursedfateModMobEffects.NO_FALL_DAMAGE.get());
		player.m_21195_(CursedfateModMobEffects.SHAKE_LIGHT.get());
		player.m_21195_(CursedfateModMobEffects.SHAKE_HEAVY.get());
		player.m_21195_(CursedfateModMobEffects.CHROMATIC_ABERRATION.get());
		player.m_21195_(CursedfateModMobEffects.LAPSE_BLUE_FADE.get());
		player.m_21195_(CursedfateModMobEffects.GRAYSCALE.get());
		player.m_21195_(CursedfateModMobEffects.IMPACT_FRAME.get());
		player.m_21195_(CursedfateModMobEffects.RED_DARK_SKY.get());
		player.m_21195_(CursedfateModMobEffects.CUTSCENE.get());
	}

	private static void applyCursedFateVisionEffects(ServerPlayer player, int tick, int phase) {
		// Shake interval shrinks with phase: 9 ticks in phase 0 and 4 in phase 5. Light shake is
		// used below phase 2, heavy shake from phase 2 on.
		int pulseRate = Math.max(2, 9 - phase);
		if (tick % pulseRate == 0) {
			if (phase < 2) {
				player.m_7292_(new MobEffectInstance(CursedfateModMobEffects.SHAKE_LIGHT.get(), 8, phase, false, false, false));
			} else {
				player.m_7292_(new MobEffectInstance(CursedfateModMobEffects.SHAKE_HEAVY.get(), 10, phase, false, false, false));
			}
		}

		switch (phase) {
			case 0 -> {
			}
			case 1 -> {
				if (tick % 7 == 0) {
					player.m_7292_(new MobEffectInstance(CursedfateModMobEffects.CHROMATIC_ABERRATION.get(), 9, 1, false, false, false));
				}
			}
			case 2 -> {
				player.m_7292_(new MobEffectInstance(CursedfateModMobEffects.CHROMATIC_ABERRATION.get(), 8, 2, false, false, false));
				if (tick % 12 == 0) {
					player.m_7292_(new MobEffectInstance(CursedfateModMobEffects.LAPSE_BLUE_FADE.get(), 10, 1, false, false, false));
				}
			}
			// Phase 3 also applies a constant heavy shake at amplifier 4 on top of the pulsed one.
			case 3 -> {
				player.m_7292_(new MobEffectInstance(CursedfateModMobEffects.CHROMATIC_ABERRATION.get(), 12, 3, false, false, false));
				player.m_7292_(new MobEffectInstance(CursedfateModMobEffects.SHAKE_HEAVY.get(), 12, 4, false, false, false));
				player.m_7292_(new MobEffectInstance(CursedfateModMobEffects.GRAYSCALE.get(), 10, 1, false, false, false));
			}
			case 4 -> {
				// Grayscale from phase 3 is removed as soon as phase 4 begins rather than waiting
				// for it to expire.
				player.m_21195_(CursedfateModMobEffects.GRAYSCALE.get());
				player.m_7292_(new MobEffectInstance(CursedfateModMobEffects.CHROMATIC_ABERRATION.get(), 8, 2, false, false, false));
				if (tick % 18 == 0) {
					player.m_7292_(new MobEffectInstance(CursedfateModMobEffects.IMPACT_FRAME.get(), 4, 1, false, false, false));
				}
				player.m_7292_(new MobEffectInstance(CursedfateModMobEffects.RED_DARK_SKY.get(), 18, 1, false, false, false));
			}
			// Phase 5, ticks 232 to 240, drops the colour effects and applies the final impact,
			// sky and cutscene effects.
			default -> {
				player.m_21195_(CursedfateModMobEffects.CHROMATIC_ABERRATION.get());
				player.m_21195_(CursedfateModMobEffects.GRAYSCALE.get());
				player.m_7292_(new MobEffectInstance(CursedfateModMobEffects.IMPACT_FRAME.get(), 8, 1, false, false, false));
				player.m_7292_(new MobEffectInstance(CursedfateModMobEffects.RED_DARK_SKY.get(), 24, 1, false, false, false));
				player.m_7292_(new MobEffectInstance(CursedfateModMobEffects.CUTSCENE.get(), 10, 1, false, false, false));
			}
		}
	}

	private static void emitWindup(ServerLevel level, ServerPlayer player, int tick) {
		double progress = Mth.m_14008_(tick / (double) WINDUP_TICKS, 0.0D, 1.0D);
		int phase = phaseFor(tick);
		double x = player.m_20185_();
		double y = player.m_20186_() + 1.1D;
		double z = player.m_20189_();

		// Ring drawn every other tick with 12 + 5·phase points, e.g. 27 in phase 3. It rotates by
		// 0.31 rad per tick, and each point bobs vertically by up to 0.45.
		if (tick % 2 == 0) {
			int points = 12 + (phase * 5);
			double radius = Mth.m_14139_(progress, RING_START_RADIUS, 0.26D);
			for (int i = 0; i < points; i++) {
				double angle = (tick * 0.31D) + (i * Math.PI * 2.0D / points);
				double px = x + (Math.cos(angle) * radius);
				double py = y + (Math.sin((tick * 0.09D) + i) * 0.45D);
				double pz = z + (Math.sin(angle) * radius);
				level.m_8767_(ParticleTypes.f_123810_, px, py, pz, 1, 0.0D, 0.0D, 0.0D, 0.02D);
				// From phase 3, every third point adds a counter-rotating particle 0.35 farther
				// out.
				if (phase >= 3 && (i % 3 == 0)) {
					double reverseAngle = (-tick * 0.27D) + (i * Math.PI * 2.0D / points);
					level.m_8767_(ParticleTypes.f_123789_,
							x + (Math.cos(reverseAngle) * (radius + 0.35D)),
							py,
							z + (Math.sin(reverseAngle) * (radius + 0.35D)),
							1, 0.0D, 0.0D, 0.0D, 0.03D);
				}
			}
		}

		// 52 sparks per tick once past tick 222, otherwise 10 + 5·phase. The spread and speed grow
		// with progress.
		int sparkCount = tick > WINDUP_TICKS - 18 ? 52 : 10 + (phase * 5);
		level.m_8767_(ParticleTypes.f_175830_, x, y, z, sparkCount,
				0.75D + (progress * 1.6D), 0.65D, 0.75D + (progress * 1.6D), 0.08D + (progress * 0.28D));
		if (phase >= 2) {
			level.m_8767_(ParticleTypes.f_123799_, x, y - 0.15D, z, 5 + (phase * 4),
					0.5D + progress, 0.35D, 0.5D + progress, 0.01D);
		}
		// Final segment: the single burst fires every tick after 232, otherwise only on multiples
		// of 18.
		if (phase >= 4 || tick > WINDUP_TICKS - 18) {
			if (tick > WINDUP_TICKS - 8 || tick % 18 == 0) {
				level.m_8767_(ParticleTypes.f_123747_, x, y + 0.3D, z, 1, 0.25D, 0.25D, 0.25D, 0.0D);
			}
			level.m_8767_(ParticleTypes.f_123762_, x, y - 0.4D, z, 28 + (phase * 4),
					1.2D, 0.55D, 1.2D, 0.03D);
		}
	}

	private static void emitStageBeat(ServerLevel level, ServerPlayer player, int tick) {
		// Fixed one-off cues. Because tick rises by exactly one per call, each case fires once per
		// windup.
		switch (tick) {
			case 1 -> {
				sound(level, player, SoundEvents.f_11736_, 1.5F, 0.5F);
				sound(level, player, SoundEvents.f_12490_.m_203334_(), 1.2F, 0.55F);
			}
			case 36 -> {
				sound(level, player, SoundEvents.f_11739_, 1.4F, 0.7F);
				sound(level, player, SoundEvents.f_12208_.m_203334_(), 1.1F, 0.45F);
				stageBurst(level, player, ParticleTypes.f_123808_, 34, 1.2D, 0.08D);
			}
			case 74 -> {
				sound(level, player, SoundEvents.f_12376_, 2.1F, 0.62F);
				sound(level, player, SoundEvents.f_11767_, 1.4F, 0.7F);
				stageBurst(level, player, ParticleTypes.f_123789_, 42, 1.6D, 0.12D);
			}
			case 112 -> {
				sound(level, player, SoundEvents.f_215772_, 3.0F, 0.76F);
				sound(level, player, SoundEvents.f_276532_, 2.2F, 0.5F);
				sound(level, player, SoundEvents.f_12090_, 2.0F, 1.55F);
				stageBurst(level, player, ParticleTypes.f_235898_, 82, 2.6D, 0.12D);
			}
			case 182 -> {
				sound(level, player, SoundEvents.f_12376_, 2.3F, 1.1F);
				sound(level, player, SoundEvents.f_11860_, 0.9F, 1.45F);
				stageBurst(level, player, ParticleTypes.f_123815_, 64, 2.3D, 0.16D);
			}
			case 222 -> {
				sound(level, player, SoundEvents.f_11738_, 1.8F, 0.45F);
				sound(level, player, SoundEvents.f_12377_.m_203334_(), 2.0F, 0.78F);
			}
			case 236 -> {
				sound(level, player, SoundEvents.f_12090_, 3.0F, 1.7F);
				stageBurst(level, player, ParticleTypes.f_123747_, 6, 1.1D, 0.0D);
			}
			default -> {
			}
		}
	}

	private static int phaseFor(int tick) {
		// Tick ranges per phase: 0 for 1–35, 1 for 36–74, 2 for 75–112, 3 for 113–182, 4 for
		// 183–231, 5 for 232 and later.
		double progress = Mth.m_14008_(tick / (double) WINDUP_TICKS, 0.0D, 1.0D);
		if (progress < 0.15D) {
			return 0;
		}
		if (progress < 0.31D) {
			return 1;
		}
		if (progress < 0.47D) {
			return 2;
		}
		if (progress < 0.76D) {
			return 3;
		}
		if (progress < 0.965D) {
			return 4;
		}
		return 5;
	}

	private static void sound(ServerLevel level, ServerPlayer player, SoundEvent sound, float volume, float pitch) {
		level.m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, volume, pitch);
	}

	private static void stageBurst(ServerLevel level, ServerPlayer player, ParticleOptions particle, int count, double spread, double speed) {
		// Vertical spread is 0.65 of the horizontal spread, centred one block above the player's
		// position.
		level.m_8767_(particle, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), count,
				spread, spread * 0.65D, spread, speed);
	}

	private static CursedfateModVariables.PlayerVariables cursedFateCap(ServerPlayer player) {
		// Returns null when the capability is absent; every caller treats null as a failed
		// precondition.
		AtomicReference<CursedfateModVariables.PlayerVariables> ref = new AtomicReference<>();
		player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(ref::set);
		return ref.get();
	}

	/**
	 * Fixed lock target taken at start plus a tick counter; in this class only tickDetonation
	 * changes the counter.
	 */
	private static final class DetonationState {
		private final String controlledUuid;
		private final ResourceKey<Level> dimension;
		private final double x;
		private final double y;
		private final double z;
		private final float yaw;
		private final float pitch;
		private int tick;

		private DetonationState(String controlledUuid, ResourceKey<Level> dimension, double x, double y, double z, float yaw, float pitch) {
			this.controlledUuid = controlledUuid == null ? "" : controlledUuid;
			this.dimension = dimension;
			this.x = x;
			this.y = y;
			this.z = z;
			this.yaw = yaw;
			this.pitch = pitch;
		}
	}

	/**
	 * Dimension is stored as the level key's location string to match the comparison in
	 * onExplosionDetonate.
	 */
	private record SuppressedExplosion(String dimension, Vec3 position) {
	}
}
