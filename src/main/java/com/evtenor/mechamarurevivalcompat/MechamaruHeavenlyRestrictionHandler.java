/*
 * Server-side Forge event handler that, when the server config enables it, raises a player's
 * cursed-energy maximum by a mastery-scaled bonus, adds regeneration on top of the base mod's, and
 * applies short host-body effects while a puppet is alive. A CeState entry in CE_STATES records
 * the maximum before and after raising, so restoreCursedEnergyBaseline can undo the change when
 * the restriction stops applying, on logout, or at server stop. Each end-phase player tick either
 * applies or restores. Capability changes are synced only when a value actually moved.
 */
package com.evtenor.mechamarurevivalcompat;

import com.evtenor.mechamarurevivalcompat.config.MechamaruServerConfig;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetTracker;

import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.init.CursedfateModMobEffects;
import cursedfate.network.CursedfateModVariables;
import cursedfate.procedures.ReturnPlayerClashingProcedure;
import cursedfate.procedures.ReturnPlayerInHisOwnDomainProcedure;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class MechamaruHeavenlyRestrictionHandler {
    private static final String WEAKNESS_TAG = "MechamaruAdditionsHeavenlyWeakness";
    private static final String SLOWNESS_TAG = "MechamaruAdditionsHeavenlySlowness";
    /**
     * Bonus reached at mastery 100. Configured values are clamped to
     * 0..MAX_CONFIGURED_CE_MAX_BONUS in configuredCeMaxBonusAtMastery100.
     */
    public static final int DEFAULT_CE_MAX_BONUS_AT_MASTERY_100 = 3400;
    public static final int MAX_CONFIGURED_CE_MAX_BONUS = 100000;
    /**
     * At 1.0, extra regen equals base regen times the fraction by which the raised cap exceeds the
     * unbound base cap.
     */
    private static final double REGEN_EXTRA_MULTIPLIER = 1.0;
    /**
     * Base cap is 100 + 65 per mastery point, so mastery 10 gives 750.
     */
    private static final double BASE_CAP_AT_MASTERY_0 = 100.0;
    private static final double BASE_CAP_PER_MASTERY = 65.0;
    /**
     * An entry exists only while this handler has raised a player's max. Its presence is what
     * restoreCursedEnergyBaseline checks before undoing anything.
     */
    private static final Map<UUID, CeState> CE_STATES = new ConcurrentHashMap<>();

    /**
     * LOWEST priority makes this run after other handlers of the same tick event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick in the END phase, and only for ServerPlayer instances.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
        // Without the capability there is nothing to restore into, so the stale state is just
        // dropped.
        if (cap == null) {
            CE_STATES.remove(player.m_20148_());
            return;
        }

        // With the feature off, any earlier raise and tagged effects are undone, but air is still
        // kept full in form.
        if (!heavenlyRestrictionEnabled(player)) {
            restoreCursedEnergyBaseline(player, cap, true);
            clearHostBodyDebuffs(player);
            if (cap.InMechamaruForm) {
                keepAirSupplyFull(player);
            }
            return;
        }

        if (PuppetTechniqueAccess.shouldApplyHeavenlyRestriction(player, cap)) {
            // A configured bonus of 0 restores the baseline instead of applying, so the max drops
            // back rather than staying at base.
            if (configuredCeMaxBonusAtMastery100(player) > 0) {
                applyCursedEnergyReserve(player, cap);
            } else {
                restoreCursedEnergyBaseline(player, cap, true);
            }
            applyHostBodyDebuffs(player, cap);
        } else {
            restoreCursedEnergyBaseline(player, cap, true);
            clearHostBodyDebuffs(player);
        }

        if (cap.InMechamaruForm) {
            keepAirSupplyFull(player);
        }
    }

    @SubscribeEvent
    public void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Every UltimateMechamaruEntity on the server gets its air refilled each tick.
        if (entity.m_9236_().m_5776_() || !(entity instanceof UltimateMechamaruEntity)) {
            return;
        }

        keepAirSupplyFull(entity);
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
            if (cap != null) {
                // clampEnergy is false here, so energy above the restored max is left as stored.
                restoreCursedEnergyBaseline(player, cap, false);
            }
        } else {
            // Non-ServerPlayer entities only have their state dropped.
            CE_STATES.remove(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        if (event.getServer() == null) {
            CE_STATES.clear();
            return;
        }

        // Each online player's max is restored before the map is wiped, so no raised max is left
        // saved.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            CursedfateModVariables.PlayerVariables cap = cursedFateCap(player);
            if (cap != null) {
                restoreCursedEnergyBaseline(player, cap, false);
            }
        }
        CE_STATES.clear();
    }

    private static void applyCursedEnergyReserve(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
        UUID id = player.m_20148_();
        // The first call seeds baselineMax and appliedMax with the current bound base cap.
        CeState state = CE_STATES.computeIfAbsent(id, ignored -> new CeState(baseCursedFateCap(player, cap)));
        // Example with mastery 50, bonus 3400 and a vow other than 1: baseCap 3350, regenBaseCap
        // 3350, scaledCap 3350+1700 = 5050, regenCap 5050.
        double baseCap = Math.max(1.0, baseCursedFateCap(player, cap));
        double regenBaseCap = Math.max(1.0, baseCursedFateCapWithoutBinding(cap));
        double scaledCap = Math.max(1.0, scaledMechamaruCap(player, cap));
        // regenCap excludes the vow multiplier, so a vow that raises the cap does not also raise
        // extra regen.
        double regenCap = Math.max(1.0, Math.min(scaledCap, scaledMechamaruBaseCap(player, cap)));
        // Refreshed every tick so a later restore uses the current mastery, not the value at first
        // apply.
        state.baselineMax = baseCap;
        state.appliedMax = scaledCap;

        boolean changed = false;
        // The 0.001 tolerance avoids rewriting and resyncing a max that only differs by rounding.
        if (Math.abs(cap.CursedEnegryMax - scaledCap) > 0.001) {
            cap.CursedEnegryMax = scaledCap;
            changed = true;
        }
        if (cap.CursedEnegry > scaledCap) {
            cap.CursedEnegry = scaledCap;
            changed = true;
        }

        if (shouldRegen(player, cap)) {
            // With the example above, 5050 / 3350 - 1 gives about 0.507.
            double extraScale = Math.max(0.0, regenCap / regenBaseCap - 1.0) * Math.max(0.0, REGEN_EXTRA_MULTIPLIER);
            // Standing still gives 12, or 36 with SixEyes, so the example adds about 6.1 per regen
            // tick.
            double extraRegen = baseRegenThisTick(player, state, cap) * extraScale;
            if (extraRegen > 0.0 && cap.CursedEnegry < scaledCap) {
                cap.CursedEnegry = Math.min(cap.CursedEnegry + extraRegen, scaledCap);
                changed = true;
            }
        } else {
            // Keeps lastPosition current while regen is blocked, so the next regen check compares
            // against a recent position.
            state.lastPosition = player.m_20182_();
        }

        if (changed) {
            cap.syncPlayerVariables(player);
        }
    }

    private static void restoreCursedEnergyBaseline(
            ServerPlayer player, CursedfateModVariables.PlayerVariables cap, boolean clampEnergy) {
        // Removing first means a second restore call finds no state and does nothing.
        CeState state = CE_STATES.remove(player.m_20148_());
        if (state == null) {
            return;
        }

        double restoredMax = Math.max(1.0, state.baselineMax);
        boolean changed = false;
        // Only reset the max if it still matches the value this handler applied.
        if (Math.abs(cap.CursedEnegryMax - state.appliedMax) <= 0.001) {
            cap.CursedEnegryMax = restoredMax;
            changed = true;
        }
        // Only clamps when asked, after the max may have just been lowered.
        if (clampEnergy && cap.CursedEnegry > cap.CursedEnegryMax) {
            cap.CursedEnegry = cap.CursedEnegryMax;
            changed = true;
        }
        if (changed) {
            cap.syncPlayerVariables(player);
        }
    }

    private static void applyHostBodyDebuffs(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
        // In form, or with no living puppet, the host effects are cleared instead.
        if (cap.InMechamaruForm || !PuppetTracker.hasAlivePuppet(player)) {
            clearHostBodyDebuffs(player);
            return;
        }

        // Both effects last 60 ticks and are reapplied each tick, so they hold only while this
        // branch runs. The tags mark them as applied here.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0, true, false, true));
        player.getPersistentData().m_128379_(WEAKNESS_TAG, true);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, true, false, true));
        player.getPersistentData().m_128379_(SLOWNESS_TAG, true);

        if (isInSunlight(player)) {
            // Health is capped at half of m_21233_, with a floor of 1.
            float sunCap = Math.max(1.0F, player.m_21233_() * 0.5F);
            if (player.m_21223_() > sunCap) {
                player.m_21153_(sunCap);
            }
        }
    }

    private static boolean shouldRegen(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
        // Regen is skipped when energy is full, when TickFix is not a multiple of 3, or when any
        // listed ability state is active.
        if (cap.CursedEnegry >= cap.CursedEnegryMax || cap.TickFix % 3.0 != 0.0 || cap.holdability
                || cap.MaximumOutput || cap.InfinityToggled || cap.Flow || cap.AbilityToCast > 0.0
                || cap.DivergenFist) {
            return false;
        }
        // Also blocked in the player's own domain, while clashing, or under
        // STOP_CURSED_ENERGY_REGEN.
        return !ReturnPlayerInHisOwnDomainProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(),
                player.m_20189_(), player)
                && !ReturnPlayerClashingProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(),
                        player.m_20189_(), player)
                && !player.m_21023_(CursedfateModMobEffects.STOP_CURSED_ENERGY_REGEN.get());
    }

    private static double baseRegenThisTick(ServerPlayer player, CeState state, CursedfateModVariables.PlayerVariables cap) {
        double baseIncrement = cap.SixEyes ? 3.0 : 1.0;
        return isStandingStill(player, state) ? baseIncrement * 12.0 : baseIncrement;
    }

    private static boolean isStandingStill(ServerPlayer player, CeState state) {
        Vec3 current = player.m_20182_();
        // With no stored position, previous equals current, so the first check counts as standing
        // still.
        Vec3 previous = state.lastPosition == null ? current : state.lastPosition;
        state.lastPosition = current;

        double dx = current.f_82479_ - previous.f_82479_;
        double dy = current.f_82480_ - previous.f_82480_;
        double dz = current.f_82481_ - previous.f_82481_;
        // 0.0009 is 0.03 squared, so moving less than 0.03 blocks since the last check counts as
        // still.
        return dx * dx + dy * dy + dz * dz < 0.0009;
    }

    private static double baseCursedFateCap(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
        // Includes the vow multiplier, so this is the bound base cap.
        return scaleLikeBaseMod(player, cap, BASE_CAP_AT_MASTERY_0 + cap.CEMastery * BASE_CAP_PER_MASTERY);
    }

    private static double baseCursedFateCapWithoutBinding(CursedfateModVariables.PlayerVariables cap) {
        // Same formula without the vow multiplier, used as the divisor for extra regen.
        return Math.round(Math.max(1.0, BASE_CAP_AT_MASTERY_0 + cap.CEMastery * BASE_CAP_PER_MASTERY));
    }

    private static double scaledMechamaruCap(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
        double linearCap = scaledMechamaruBaseCap(player, cap);

        // The multiplier is applied only above mastery 2, matching scaleLikeBaseMod.
        if (cap.CEMastery > 2.0) {
            linearCap *= ceCapMultiplier(player, cap);
        }
        return Math.round(Math.max(1.0, linearCap));
    }

    private static double scaledMechamaruBaseCap(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
        // Mastery is clamped to 0..1 of 100, so mastery 150 still gets exactly the configured
        // bonus.
        double masteryScale = Mth.m_14008_(cap.CEMastery / 100.0, 0.0, 1.0);
        double bonus = configuredCeMaxBonusAtMastery100(player) * masteryScale;
        return Math.round(Math.max(1.0, baseCursedFateCapWithoutBinding(cap) + bonus));
    }

    private static double scaleLikeBaseMod(ServerPlayer player, CursedfateModVariables.PlayerVariables cap, double value) {
        if (cap.CEMastery > 2.0) {
            value *= ceCapMultiplier(player, cap);
        }
        return Math.round(Math.max(1.0, value));
    }

    private static double ceCapMultiplier(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
        // Only vow 1.0 changes the cap: 0.8 when m_46461_ holds and IN_VEIL is absent, otherwise
        // 1.4.
        if (cap.CurrentBindingVow != 1.0) {
            return 1.0;
        }
        boolean inVeil = player.m_21023_(CursedfateModMobEffects.IN_VEIL.get());
        return player.m_9236_().m_46461_() && !inVeil ? 0.8 : 1.4;
    }

    private static boolean isInSunlight(ServerPlayer player) {
        if (!player.m_9236_().m_46461_()) {
            return false;
        }

        BlockPos feet = player.m_20183_();
        BlockPos body = feet.m_7494_();
        // Checks three positions: feet, the block above them, and the eye position.
        BlockPos eyes = BlockPos.m_274446_(player.m_146892_());
        return canSeeClearSky(player, feet) || canSeeClearSky(player, body) || canSeeClearSky(player, eyes);
    }

    private static boolean canSeeClearSky(ServerPlayer player, BlockPos pos) {
        return player.m_9236_().m_45527_(pos) && !player.m_9236_().m_46758_(pos);
    }

    private static boolean heavenlyRestrictionEnabled(ServerPlayer player) {
        return MechamaruServerConfig.get(player.m_284548_()).heavenlyRestriction();
    }

    private static int configuredCeMaxBonusAtMastery100(ServerPlayer player) {
        int configured = MechamaruServerConfig.get(player.m_284548_()).heavenlyCeMaxBonus();
        return Mth.m_14045_(configured, 0, MAX_CONFIGURED_CE_MAX_BONUS);
    }

    public static void clearHostBodyDebuffs(ServerPlayer player) {
        clearEffectIfTagged(player, MobEffects.f_19613_, WEAKNESS_TAG);
        clearEffectIfTagged(player, MobEffects.f_19597_, SLOWNESS_TAG);
    }

    private static void clearEffectIfTagged(ServerPlayer player, MobEffect effect, String tag) {
        // Untagged effects are never touched, so the same effects from other sources survive.
        if (!player.getPersistentData().m_128471_(tag)) {
            return;
        }

        // Only remove effects that still look like the short, low-level ones applied here.
        MobEffectInstance current = player.m_21124_(effect);
        // Applied effects have duration 60 and amplifier 0 or 1, so anything longer or stronger
        // came from elsewhere and is kept. The tag is removed regardless.
        if (current != null && current.m_19564_() <= 1 && current.m_19557_() <= 65) {
            player.m_21195_(effect);
        }
        player.getPersistentData().m_128473_(tag);
    }

    private static void keepAirSupplyFull(LivingEntity entity) {
        entity.m_20301_(entity.m_6062_());
    }

    private static CursedfateModVariables.PlayerVariables cursedFateCap(ServerPlayer player) {
        // The one-slot array lets the lambda hand out the value; it stays null when the capability
        // is absent.
        CursedfateModVariables.PlayerVariables[] holder = new CursedfateModVariables.PlayerVariables[1];
        player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(value -> holder[0] = value);
        return holder[0];
    }

    /**
     * Per-player record of the max before raising, the max this handler wrote, and the last
     * position used for the standing-still check.
     */
    private static final class CeState {
        private double baselineMax;
        private double appliedMax;
        private Vec3 lastPosition;

        /**
         * Both maxima start equal, so a restore before any raise changes nothing.
         */
        private CeState(double baselineMax) {
            this.baselineMax = baselineMax;
            this.appliedMax = baselineMax;
        }
    }
}
