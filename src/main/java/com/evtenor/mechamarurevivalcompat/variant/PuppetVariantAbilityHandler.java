/*
 * Replaces casts 45 to 49 while the player is in a drill, scout or reinforced form with puppet
 * access. The two entry methods run once per cast or once per held tick and dispatch on the
 * variant and the ability number, keeping per-player State in a static map keyed by uuid. The
 * player tick then carries on grapple pulls and scout flight from that state. Block-break,
 * break-speed and harvest events add the drill's mining, while attack and interact events end the
 * scout's cloak. clearRuntimeStateForVariant clears the parts that do not belong to a new variant.
 */
package com.evtenor.mechamarurevivalcompat.variant;

import com.evtenor.mechamarurevivalcompat.PuppetTechniqueAccess;
import com.evtenor.mechamarurevivalcompat.config.MechamaruDamageRules;
import com.evtenor.mechamarurevivalcompat.config.MechamaruServerConfig;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.network.OreHighlightPacket;
import com.evtenor.mechamarurevivalcompat.network.ScoutEnergyPacket;
import com.evtenor.mechamarurevivalcompat.network.VariantHudPacket;

import cursedfate.network.CursedfateModVariables;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Runs the drill, scout and reinforced puppets' own abilities in place of the five innate ones.
 * Three instances exist (the mod's and the two procedure hooks'), so runtime state is static.
 */
public class PuppetVariantAbilityHandler {
    /**
     * Scout energy starts at 100 and refills to it; a boost costs 20, and at most three boosts can
     * be used before touching the ground.
     */
    private static final double MAX_ENERGY = 100.0D;
    private static final double BOOST_COST = 20.0D;
    private static final int MAX_BOOSTS = 3;
    /**
     * Bunker Guard resistance is applied only during the first 100 held ticks of a hold.
     */
    private static final int BUNKER_GUARD_TICKS = 100;
    /**
     * Flamethrower burn time is capped at 120 ticks.
     */
    private static final int MAX_FIRE_TICKS = 120;
    /**
     * One veinmine breaks at most 64 blocks.
     */
    private static final int VEIN_LIMIT = 64;
    /**
     * state() creates entries on first use; they are removed only when the variant is cleared to
     * standard or modeled.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    /** One player's running abilities; drill, scout and reinforced parts are cleared apart. */
    private static final class State {
        boolean areaMining;
        boolean veinMining;
        /**
         * Grapple target point, null while no pull is running; anchorTicks is how many more ticks
         * the pull may run.
         */
        Vec3 anchor;
        int anchorTicks;
        double energy = MAX_ENERGY;
        boolean flight;
        boolean cloak;
        /**
         * Set when energy runs out; it blocks boost, cloak and flight until the player touches the
         * ground.
         */
        boolean lockout;
        int boosts;
        boolean forward, back, left, right, jump, descend, sprint;
        /**
         * Game time of the last flight input, used to expire held keys.
         */
        long inputTick;
        int heldAbility;
        /**
         * Long.MIN_VALUE makes the first held tick start a new hold.
         */
        long lastHeldTick = Long.MIN_VALUE;
        int heldTicks;
    }

    public PuppetVariantAbilityHandler() {
    }

    /**
     * True cancels the base instant ability.
     */
    public boolean tryHandleInstantAbility(LevelAccessor world, double x, double y, double z, Entity entity) {
        // Non-null only for a server player in a replacing variant who is casting 45 to 49.
        PuppetVariant variant = castVariant(entity);
        if (variant == null) {
            return false;
        }
        ServerPlayer player = (ServerPlayer) entity;
        // The cast number is kept as a double in the capability and truncated here.
        int ability = (int) PuppetTechniqueAccess.cursedFateCap(player).AbilityToCast;
        State state = state(player);
        if (variant == PuppetVariant.DRILL) {
            drillAbility(player, state, ability);
        } else if (variant == PuppetVariant.SCOUT) {
            scoutAbility(player, state, ability);
        } else if (ability == 47) {
            heavyAdvance(player);
        } else if (ability == 49) {
            siegeCannon(player);
        }
        // Returning true for every replaced cast, even one with no effect, keeps the base ability
        // from running.
        return true;
    }

    /**
     * True cancels the base held-ability tick. Breach Rush, Bunker Guard and Flamethrower run one
     * step per held tick; a gap of a tick starts a new hold.
     */
    public boolean tryHandleHeldAbility(LevelAccessor world, double x, double y, double z, Entity entity) {
        PuppetVariant variant = castVariant(entity);
        if (variant == null) {
            return false;
        }
        ServerPlayer player = (ServerPlayer) entity;
        int ability = (int) PuppetTechniqueAccess.cursedFateCap(player).AbilityToCast;
        // Only the reinforced variant acts here, and only for its held casts; drill and scout
        // holds are cancelled without any effect.
        if (variant == PuppetVariant.REINFORCED && ability != 47 && ability != 49) {
            State state = state(player);
            long now = player.m_9236_().m_46467_();
            // A new hold starts when the ability changes or a tick was missed. Example: last seen
            // at tick 100, a call at 101 continues the hold, while one at 102 restarts the count
            // at 1.
            if (state.heldAbility != ability || state.lastHeldTick < now - 1) {
                state.heldTicks = 0;
            }
            state.heldAbility = ability;
            state.lastHeldTick = now;
            state.heldTicks++;
            if (ability == 45) {
                breachRush(player, state);
            } else if (ability == 46) {
                bunkerGuard(player, state);
            } else {
                // The only held reinforced cast left at this point is 48.
                flamethrower(player, state);
            }
        }
        return true;
    }

    public static void clearRuntimeStateForVariant(ServerPlayer player, PuppetVariant variant) {
        State state = STATES.get(player.m_20148_());
        if (state == null) {
            return;
        }
        // Each part is cleared unless the new variant owns it; switching to scout, for example,
        // keeps the scout energy but ends the drill toggles and any running hold.
        if (variant != PuppetVariant.DRILL) {
            state.areaMining = false;
            state.veinMining = false;
            state.anchor = null;
        }
        if (variant != PuppetVariant.SCOUT) {
            // The client's energy bar is switched off only when flight or cloak was running.
            if (state.flight || state.cloak) {
                NetworkHandler.sendToPlayer(player, new ScoutEnergyPacket(0, false, false, 0, false));
            }
            endFlightAndCloak(player, state);
            // Energy is refilled and lockout lifted so that a later scout form starts fresh.
            state.energy = MAX_ENERGY;
            state.lockout = false;
        }
        if (variant != PuppetVariant.REINFORCED && state.heldTicks > 0) {
            // Of the held abilities only Bunker Guard leaves an effect running, so only that
            // effect is removed.
            if (state.heldAbility == 46) {
                player.m_21195_(MobEffects.f_19606_);
            }
            state.heldTicks = 0;
        }
        // Standard and modeled forms drop the whole entry; the other variants keep it for their
        // own part.
        if (variant == PuppetVariant.STANDARD || variant == PuppetVariant.MODELED) {
            STATES.remove(player.m_20148_());
        }
    }

    public static void forceClearRuntimeState(ServerPlayer player) {
        // STANDARD clears every part and removes the entry, and the packet then goes out whatever
        // was running.
        clearRuntimeStateForVariant(player, PuppetVariant.STANDARD);
        NetworkHandler.sendToPlayer(player, new ScoutEnergyPacket(0, false, false, 0, false));
    }

    public static void acceptScoutFlightInput(ServerPlayer player, boolean forward, boolean back, boolean left, boolean right,
                                              boolean jump, boolean descend, boolean sprint) {
        State state = state(player);
        state.forward = forward;
        state.back = back;
        state.left = left;
        state.right = right;
        state.jump = jump;
        state.descend = descend;
        state.sprint = sprint;
        // The stored tick lets scoutTick treat input older than two ticks as released.
        state.inputTick = player.m_9236_().m_46467_();
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs on the server only, once per player tick at the END phase.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        State state = STATES.get(player.m_20148_());
        if (state == null) {
            return;
        }
        if (state.anchor != null) {
            // The grapple pull continues whatever the current variant, until it reaches the anchor
            // or its ticks run out.
            pullToAnchor(player, state);
        }
        if (formVariant(player) == PuppetVariant.SCOUT) {
            scoutTick(player, state);
        }
    }

    /** Cloak breaks when the scout attacks. */
    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        breakCloak(event.getEntity());
    }

    /** Cloak breaks when the scout interacts with a block, an item or an entity. */
    @SubscribeEvent
    public void onInteract(PlayerInteractEvent event) {
        breakCloak(event.getEntity());
    }

    /** Miner's Pickaxe breaks the 3x3 around the block; Fortune Veinminer takes the whole ore vein. */
    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        // Only a drill player's breaks are touched, and only with mining destruction enabled in
        // the config.
        if (!(event.getPlayer() instanceof ServerPlayer player) || formVariant(player) != PuppetVariant.DRILL) {
            return;
        }
        State state = STATES.get(player.m_20148_());
        ServerLevel level = player.m_284548_();
        if (state == null || !MechamaruServerConfig.get(level).drillMiningDestruction()) {
            return;
        }
        BlockPos pos = event.getPos();
        // For ores, vein mining takes precedence over area mining; the original break is cancelled
        // because veinmine breaks the start block itself.
        if (state.veinMining && event.getState().m_204336_(Tags.Blocks.ORES)) {
            event.setCanceled(true);
            veinmine(player, level, pos, event.getState().m_60734_());
        } else if (state.areaMining) {
            // The 3x3 lies across the axis the player looks along.
            Vec3 look = look(player);
            // Example: looking mostly down, ay is the largest and the 3x3 lies in the x-z plane;
            // looking mostly along x it lies in y-z; otherwise it lies in x-y.
            double ax = Math.abs(look.f_82479_), ay = Math.abs(look.f_82480_), az = Math.abs(look.f_82481_);
            for (int a = -1; a <= 1; a++) {
                for (int b = -1; b <= 1; b++) {
                    BlockPos other = ay >= ax && ay >= az ? pos.m_7918_(a, 0, b) : ax >= az ? pos.m_7918_(0, a, b) : pos.m_7918_(a, b, 0);
                    // The centre block is left to the normal break; only neighbours in the
                    // mineable tag are destroyed, with drops.
                    if (!other.equals(pos) && mineable(level.m_8055_(other))) {
                        level.m_46961_(other, true);
                    }
                }
            }
        }
    }

    /** The drill without a pickaxe in hand mines like a diamond pickaxe at the configured speed. */
    @SubscribeEvent
    public void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (builtInDrill(event.getEntity()) && mineable(event.getState())) {
            // The speed is the fixed pickaxe item's speed on the block scaled by the config
            // percent, so a speed of 8 at 50% gives 4; it replaces the original speed only when
            // faster.
            float percent = MechamaruServerConfig.get(((ServerPlayer) event.getEntity()).m_284548_()).drillBuiltInPickaxeSpeedPercent();
            float speed = new ItemStack(Items.f_42390_).m_41691_(event.getState()) * percent / 100.0F;
            if (speed > event.getOriginalSpeed()) {
                event.setNewSpeed(speed);
            }
        }
    }

    @SubscribeEvent
    public void onHarvestCheck(PlayerEvent.HarvestCheck event) {
        if (builtInDrill(event.getEntity()) && mineable(event.getTargetBlock())) {
            // A built-in drill can harvest every block in the mineable tag, whatever the base
            // check decided.
            event.setCanHarvest(true);
        }
    }

    // ---- drill ----

    private static void drillAbility(ServerPlayer player, State state, int ability) {
        ServerLevel level = player.m_284548_();
        if (ability == 45) {
            // 45 and 49 only flip toggles, which onBlockBreak reads later.
            state.areaMining = !state.areaMining;
            hud(player, "drill", "MINER'S PICKAXE", state.areaMining ? "3x3 mining on" : "3x3 mining off", 0x9FB6C8);
        } else if (ability == 46) {
            if (MechamaruServerConfig.get(level).drillMiningDestruction()) {
                // Four blocks deep, three wide and three high from the feet, along the facing.
                Direction facing = Direction.m_122364_(player.m_146908_());
                BlockPos feet = player.m_20183_();
                for (int depth = 1; depth <= 4; depth++) {
                    for (int side = -1; side <= 1; side++) {
                        for (int up = 0; up <= 2; up++) {
                            // Where the facing steps (0, 1) in x and z the offset is (-side, up,
                            // depth), and where it steps (1, 0) it is (depth, up, side), so side
                            // always runs across the facing.
                            BlockPos pos = feet.m_7918_(facing.m_122429_() * depth - facing.m_122431_() * side, up,
                                    facing.m_122431_() * depth + facing.m_122429_() * side);
                            if (mineable(level.m_8055_(pos))) {
                                level.m_46961_(pos, true);
                            }
                        }
                    }
                }
            }
            // The HUD message shows even when the config disables destruction and nothing was cut.
            hud(player, "drill", "TUNNEL ROUTINE", "3x3 tunnel cut", 0x9FB6C8);
        } else if (ability == 47) {
            // The hook needs a block within 32 blocks of the eyes.
            BlockHitResult hit = clip(player, 32.0D);
            if (hit.m_6662_() == HitResult.Type.MISS) {
                hud(player, "grapple", "GRAPPLE ANCHOR", "No anchor point", 0xFFD84A);
                return;
            }
            state.anchor = hit.m_82450_();
            // 40 ticks is the longest the pull can run.
            state.anchorTicks = 40;
            hud(player, "grapple", "GRAPPLE ANCHOR", "Hook set", 0xFFD84A);
        } else if (ability == 48) {
            int range = MechamaruServerConfig.get(level).drillOreLatticeRange();
            BlockPos center = player.m_20183_();
            List<BlockPos> ores = new ArrayList<>();
            // Scans a cube of side 2 * range + 1 around the feet in one tick; a range of 8 checks
            // 17^3 = 4913 blocks.
            for (int dx = -range; dx <= range; dx++) {
                for (int dy = -range; dy <= range; dy++) {
                    for (int dz = -range; dz <= range; dz++) {
                        BlockPos pos = center.m_7918_(dx, dy, dz);
                        if (level.m_8055_(pos).m_204336_(Tags.Blocks.ORES)) {
                            ores.add(pos);
                        }
                    }
                }
            }
            // The list is sent even when empty, so the client receives a count of zero.
            NetworkHandler.sendToPlayer(player, new OreHighlightPacket(ores));
            hud(player, "ore", "ORE PING", ores.size() + " ores found", 0xFFAA33);
        } else if (ability == 49) {
            state.veinMining = !state.veinMining;
            hud(player, "drill", "FORTUNE VEINMINER", state.veinMining ? "Veinmining on" : "Veinmining off", 0xC0392B);
        }
    }

    /** Breaks the connected blocks of the ore, at most 64, with the held pickaxe's Fortune plus one. */
    private static void veinmine(ServerPlayer player, ServerLevel level, BlockPos start, Block ore) {
        ItemStack held = player.m_21205_();
        // A copy of the held pickaxe is enchanted, leaving the held item as it is; without a
        // pickaxe in hand the fixed pickaxe item is used.
        ItemStack tool = held.m_204117_(ItemTags.f_271360_) ? held.m_41777_() : new ItemStack(Items.f_42390_);
        Map<Enchantment, Integer> enchantments = EnchantmentHelper.m_44831_(tool);
        // The enchantment's level is raised by one, or set to 1 when absent, through merge with
        // sum.
        enchantments.merge(Enchantments.f_44987_, 1, Integer::sum);
        EnchantmentHelper.m_44865_(enchantments, tool);
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(List.of(start));
        // Stops once 64 blocks have been broken, and any positions still queued are left.
        while (!queue.isEmpty() && seen.size() < VEIN_LIMIT) {
            BlockPos pos = queue.poll();
            BlockState state = level.m_8055_(pos);
            // Blocks of another type and blocks already broken are skipped, so the fill stays
            // within the one block type.
            if (!state.m_60713_(ore) || !seen.add(pos)) {
                continue;
            }
            // Drops are made first, while the block's state and block entity are still in place,
            // and only then is the block removed.
            Block.m_49881_(state, level, pos, level.m_7702_(pos), player, tool);
            level.m_7471_(pos, false);
            for (Direction direction : Direction.values()) {
                // All six neighbours are queued, seen ones included; the checks above discard
                // them.
                queue.add(pos.m_121945_(direction));
            }
        }
    }

    private static void pullToAnchor(ServerPlayer player, State state) {
        // Vector from the player to the anchor, that is, the anchor minus the player's position.
        Vec3 toAnchor = state.anchor.m_82549_(player.m_20182_().m_82490_(-1.0D));
        double distance = toAnchor.m_82553_();
        // The pull ends within 1.5 blocks of the anchor or when its ticks run out; the tick count
        // drops only on ticks when the player is not yet close.
        if (distance < 1.5D || --state.anchorTicks <= 0) {
            state.anchor = null;
            return;
        }
        // The motion points at the anchor with length min(1.5, distance), so 6 blocks away gives
        // 1.5 and the player moves at most 1.5 per tick.
        push(player, toAnchor.m_82490_(Math.min(1.5D, distance) / distance));
        player.f_19789_ = 0.0F;
    }

    private static boolean builtInDrill(Player player) {
        // Applies only while no pickaxe is held; a held pickaxe mines in the normal way.
        return player instanceof ServerPlayer serverPlayer && formVariant(serverPlayer) == PuppetVariant.DRILL
                && !player.m_21205_().m_204117_(ItemTags.f_271360_)
                && MechamaruServerConfig.get(serverPlayer.m_284548_()).drillBuiltInPickaxeEnabled();
    }

    private static boolean mineable(BlockState state) {
        return state.m_204336_(BlockTags.f_144282_);
    }

    // ---- scout ----

    private static void scoutAbility(ServerPlayer player, State state, int ability) {
        // 45 and 46 are the empty weapon modules.
        if (ability == 47) {
            // Refused during lockout, after three boosts, or with less than 20 energy.
            if (state.lockout || state.boosts >= MAX_BOOSTS || state.energy < BOOST_COST) {
                hud(player, "scout", "BOOST ON", "No boost available", 0xFFAA66);
                return;
            }
            state.boosts++;
            drain(player, state, BOOST_COST);
            // A burst along the look direction at length 1.6, with 0.6 added upward.
            push(player, look(player).m_82490_(1.6D).m_82520_(0.0D, 0.6D, 0.0D));
            hud(player, "scout", "BOOST ON", "Burst " + state.boosts + "/" + MAX_BOOSTS, 0xFFD84A);
        } else if (ability == 48) {
            if (state.cloak) {
                endCloak(player, state);
            } else if (!state.lockout && state.energy > 0.0D) {
                state.cloak = true;
                player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 72000, 0, false, false, true));
            }
            hud(player, "scout", "CLOAK", state.cloak ? "Signature folded" : "Cloak off", 0x9F7AFF);
        } else if (ability == 49) {
            // Flight always toggles off, but toggles on only with energy left and no lockout.
            state.flight = !state.flight && !state.lockout && state.energy > 0.0D;
            hud(player, "scout_flight", "FLIGHT", state.flight ? "Thrusters online" : "Thrusters off", 0x49FFE8);
        }
        // Energy is sent after every scout cast, 45 and 46 included.
        sendEnergy(player, state);
    }

    /**
     * Flight follows the last input: jump rises, descend sinks, otherwise it hovers; sprint flies
     * fast. The client sends input every second tick while a key is held, so older input counts as
     * no key held. Flight and cloak drain energy; at zero both end until the player touches the
     * ground.
     */
    private static void scoutTick(ServerPlayer player, State state) {
        // Input more than two ticks old releases every key.
        if (player.m_9236_().m_46467_() - state.inputTick > 2) {
            state.forward = state.back = state.left = state.right = state.jump = state.descend = state.sprint = false;
        }
        if (state.flight) {
            double yaw = Math.toRadians(player.m_146908_());
            double ahead = (state.forward ? 1 : 0) - (state.back ? 1 : 0);
            double leftward = (state.left ? 1 : 0) - (state.right ? 1 : 0);
            double speed = state.sprint ? 0.9D : 0.35D;
            // Example at yaw 0: with forward held, x = 0 and z = 0.35, so the scout moves along
            // +z; with left held instead, x = 0.35 and z = 0.
            double x = (-Math.sin(yaw) * ahead + Math.cos(yaw) * leftward) * speed;
            double z = (Math.cos(yaw) * ahead + Math.sin(yaw) * leftward) * speed;
            // The vertical motion is set rather than added, so with no key it is zero and the
            // scout hovers.
            push(player, new Vec3(x, state.jump ? 0.45D : state.descend ? -0.45D : 0.0D, z));
            player.f_19789_ = 0.0F;
            // Drain per tick is 0.8 when sprinting and 0.5 otherwise, scaled by the config in
            // drain.
            drain(player, state, state.sprint ? 0.8D : 0.5D);
        }
        if (state.cloak) {
            drain(player, state, 0.25D);
        }
        // Running out of energy ends both flight and cloak and sets lockout, and the client is
        // told at once.
        if (state.energy <= 0.0D && (state.flight || state.cloak)) {
            state.energy = 0.0D;
            endFlightAndCloak(player, state);
            state.lockout = true;
            sendEnergy(player, state);
        }
        // Ground contact lifts lockout and resets the boosts, even on the same tick that energy
        // ran out.
        if (player.m_20096_()) {
            state.lockout = false;
            state.boosts = 0;
        }
        if (!state.flight && !state.cloak && !state.lockout) {
            // Regains 0.5 per tick, so 0 to 100 takes 200 ticks, but only while not flying,
            // cloaked or locked out.
            state.energy = Math.min(MAX_ENERGY, state.energy + 0.5D);
        }
        // Apart from the immediate sends, energy updates go out every fifth tick.
        if (player.f_19797_ % 5 == 0) {
            sendEnergy(player, state);
        }
    }

    private static void drain(ServerPlayer player, State state, double amount) {
        // Example: a drain of 0.5 at a config of 200% removes 1.0 energy; the result never goes
        // below 0.
        state.energy = Math.max(0.0D, state.energy - amount * MechamaruServerConfig.get(player.m_284548_()).scoutEnergyDrainPercent() / 100.0D);
    }

    private static void breakCloak(Player player) {
        State state = STATES.get(player.m_20148_());
        // Only a running cloak is broken, after which the client's energy state is refreshed.
        if (state != null && state.cloak && player instanceof ServerPlayer serverPlayer) {
            endCloak(serverPlayer, state);
            sendEnergy(serverPlayer, state);
        }
    }

    private static void endCloak(ServerPlayer player, State state) {
        if (state.cloak) {
            state.cloak = false;
            player.m_21195_(MobEffects.f_19609_);
        }
    }

    private static void endFlightAndCloak(ServerPlayer player, State state) {
        state.flight = false;
        endCloak(player, state);
    }

    private static void sendEnergy(ServerPlayer player, State state) {
        NetworkHandler.sendToPlayer(player, new ScoutEnergyPacket((int) state.energy, state.flight, state.cloak, state.lockout ? 1 : 0));
    }

    // ---- reinforced ----

    private static void breachRush(ServerPlayer player, State state) {
        Vec3 ahead = horizontalLook(player);
        // Horizontal motion is replaced by 0.6 along the facing, while the current vertical motion
        // is kept.
        push(player, ahead.m_82490_(0.6D).m_82520_(0.0D, player.m_20184_().f_82480_, 0.0D));
        // Every held tick hits everything in the box centred 1.5 blocks ahead.
        hitAround(player, player.m_20182_().m_82549_(ahead.m_82490_(1.5D)), 2.0D,
                MechamaruDamageRules.reinforcedBreachRushDamage(player.m_284548_()));
        // The HUD shows only on the first tick of a hold.
        if (state.heldTicks == 1) {
            hud(player, "reinforced_breach", "BREACH RUSH", "", 0xFF4A33);
        }
    }

    private static void bunkerGuard(ServerPlayer player, State state) {
        int amplifier = MechamaruDamageRules.reinforcedBunkerGuardResistanceAmplifier(player.m_284548_());
        // A negative amplifier from the rules turns the guard off. Each application lasts 10 ticks
        // and is renewed every held tick, so it ends shortly after release or after tick 100.
        if (state.heldTicks <= BUNKER_GUARD_TICKS && amplifier >= 0) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, amplifier, false, false, true));
        }
        if (state.heldTicks == 1) {
            hud(player, "reinforced_bunker", "BUNKER GUARD", "", 0xFF4A33);
        }
    }

    private static void heavyAdvance(ServerPlayer player) {
        Vec3 ahead = horizontalLook(player);
        push(player, ahead.m_82490_(1.8D).m_82520_(0.0D, 0.35D, 0.0D));
        // 40 ticks of resistance at amplifier 1.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 1, false, false, true));
        hitAround(player, player.m_20182_().m_82549_(ahead.m_82490_(2.0D)), 2.5D,
                MechamaruDamageRules.reinforcedHeavyAdvanceBurstDamage(player.m_284548_()));
        hud(player, "reinforced", "HEAVY ADVANCE", "Armored lunge", 0xFF4A33);
    }

    /** Targets in a cone out to the range take the damage and burn longer, up to 6 seconds. */
    private static void flamethrower(ServerPlayer player, State state) {
        ServerLevel level = player.m_284548_();
        int range = MechamaruDamageRules.reinforcedFlamethrowerRange(level);
        float damage = MechamaruDamageRules.reinforcedFlamethrowerDamage(level);
        Vec3 eye = player.m_146892_();
        Vec3 look = look(player);
        // Candidates come from the player's box grown by range, and the cone test below narrows
        // them down.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range), e -> e != player)) {
            // Aims at the target's mid-height, measured from the eyes.
            Vec3 toTarget = target.m_20182_().m_82520_(0.0D, target.m_20206_() / 2.0D, 0.0D).m_82549_(eye.m_82490_(-1.0D));
            double distance = toTarget.m_82553_();
            // The look vector has unit length, so the dot product over distance is the cosine of
            // the angle; above 0.8 keeps targets within about 37 degrees of the look.
            if (distance <= range && toTarget.m_82526_(look) > distance * 0.8D) {
                target.m_6469_(player.m_269291_().m_269075_(player), damage);
                // Burn time grows by 20 ticks per held tick up to 120, so 110 becomes 120 rather
                // than 130.
                target.m_7311_(Math.min(MAX_FIRE_TICKS, target.m_20094_() + 20));
            }
        }
        if (MechamaruServerConfig.get(level).flamethrowerSetsFire()) {
            BlockHitResult hit = clip(player, range);
            // The spot is the block beside the face that was hit.
            BlockPos firePos = hit.m_82425_().m_121945_(hit.m_82434_());
            // The block is placed only when the ray hit a block and only into air.
            if (hit.m_6662_() == HitResult.Type.BLOCK && level.m_8055_(firePos).m_60795_()) {
                level.m_7731_(firePos, Blocks.f_50083_.m_49966_(), 11);
            }
        }
        if (state.heldTicks == 1) {
            hud(player, "reinforced_arm", "FLAMETHROWER", "", 0xFF8A33);
        }
    }

    /** Hits the first living target along the line of sight, up to 48 blocks or the first wall. */
    private static void siegeCannon(ServerPlayer player) {
        CursedfateModVariables.PlayerVariables cap = PuppetTechniqueAccess.cursedFateCap(player);
        float damage = MechamaruDamageRules.reinforcedSiegeCannonDamage(player, cap.CursedEnegry);
        Vec3 eye = player.m_146892_();
        Vec3 look = look(player);
        // Reach is the distance to the first block hit, or 48 when the ray misses.
        double reach = clip(player, 48.0D).m_82450_().m_82554_(eye);
        // The ray is sampled every half block from 1 block out, and the first 0.6-wide box holding
        // any living entity takes the damage and ends the shot.
        for (double d = 1.0D; d <= reach; d += 0.5D) {
            Vec3 point = eye.m_82549_(look.m_82490_(d));
            List<LivingEntity> hit = player.m_284548_().m_6443_(LivingEntity.class, new AABB(point.f_82479_ - 0.3D, point.f_82480_ - 0.3D,
                    point.f_82481_ - 0.3D, point.f_82479_ + 0.3D, point.f_82480_ + 0.3D, point.f_82481_ + 0.3D), e -> e != player);
            if (!hit.isEmpty()) {
                hit.get(0).m_6469_(player.m_269291_().m_269075_(player), damage);
                break;
            }
        }
        hud(player, "reinforced_siege", "SIEGE CANNON", "", 0xC0392B);
    }

    private static void hitAround(ServerPlayer player, Vec3 center, double radius, float damage) {
        // The box reaches radius out sideways, 1 below the centre and 2 above it.
        AABB area = new AABB(center.f_82479_ - radius, center.f_82480_ - 1.0D, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + 2.0D, center.f_82481_ + radius);
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, area, e -> e != player)) {
            target.m_6469_(player.m_269291_().m_269075_(player), damage);
        }
    }

    // ---- shared ----

    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), id -> new State());
    }

    /** The variant of the puppet the player is in, with puppet access; STANDARD otherwise. */
    private static PuppetVariant formVariant(ServerPlayer player) {
        CursedfateModVariables.PlayerVariables cap = PuppetTechniqueAccess.cursedFateCap(player);
        if (cap == null || !cap.InMechamaruForm || !PuppetTechniqueAccess.hasPuppetManipulationAccess(player, cap)) {
            return PuppetVariant.STANDARD;
        }
        return PuppetVariantManager.controlledVariant(player);
    }

    /** The drill, scout or reinforced variant when the cast is one of 45 to 49; null otherwise. */
    private static PuppetVariant castVariant(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return null;
        }
        CursedfateModVariables.PlayerVariables cap = PuppetTechniqueAccess.cursedFateCap(player);
        PuppetVariant variant = formVariant(player);
        boolean replaced = variant == PuppetVariant.DRILL || variant == PuppetVariant.SCOUT || variant == PuppetVariant.REINFORCED;
        // AbilityToCast is a double, so it is compared by range.
        return replaced && cap.AbilityToCast >= 45.0D && cap.AbilityToCast <= 49.0D ? variant : null;
    }

    private static Vec3 look(Entity entity) {
        return Vec3.m_82498_(entity.m_146909_(), entity.m_146908_());
    }

    private static Vec3 horizontalLook(Entity entity) {
        // Pitch 0 gives the facing flattened onto the ground, so rushes and lunges stay level.
        return Vec3.m_82498_(0.0F, entity.m_146908_());
    }

    private static BlockHitResult clip(ServerPlayer player, double range) {
        Vec3 eye = player.m_146892_();
        return player.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(look(player).m_82490_(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
    }

    /** Sets the motion; marked so the client, which moves players, is sent it. */
    private static void push(ServerPlayer player, Vec3 motion) {
        player.m_20256_(motion);
        player.f_19864_ = true;
    }

    private static void hud(ServerPlayer player, String style, String title, String subtitle, int color) {
        NetworkHandler.sendToPlayer(player, new VariantHudPacket(style, title, subtitle, 40, color, false));
    }
}
