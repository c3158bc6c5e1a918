/*
 * Keeps the server-wide admin settings for puppets, cameras, drills, weapon damage and remote
 * deployment in one SavedData object stored with the world. get finds or creates the single
 * instance. load rebuilds it from a CompoundTag: it fills missing keys with defaults, swaps stored
 * values that equal earlier defaults for the current ones, and bounds every int. m_7176_ writes
 * each field back under the same key. Admin edits travel as a snapshot: values() copies every
 * field into an AdminConfigValues, and apply takes one back, bounds each int the same way load
 * does, then calls m_77762_. Other code reads settings through the plain accessors.
 */
package com.evtenor.mechamarurevivalcompat.config;

import com.evtenor.mechamarurevivalcompat.MechamaruHeavenlyRestrictionHandler;
import com.evtenor.mechamarurevivalcompat.camera.MechamaruCameraManager;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetTracker;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Fields are private and assigned only in load, apply and their initializers. A caller never
 * builds a config by hand; it goes through get.
 */
public final class MechamaruServerConfig extends SavedData {
    /**
     * DATA_NAME is the lookup name get hands to the data storage. The remaining strings are the
     * tag keys used by load and m_7176_. Renaming a key means values saved under the old name are
     * no longer read, so those settings fall back to their defaults.
     */
    private static final String DATA_NAME = "mechamaru_additions_config";
    private static final String LOAD_TRANSFER_CHUNKS = "LoadTransferChunks";
    private static final String MAX_PUPPETS = "MaxPuppets";
    private static final String MAX_STANDARD_PUPPETS = "MaxStandardPuppets";
    private static final String MAX_MODELED_PUPPETS = "MaxModeledPuppets";
    private static final String MAX_DRILL_PUPPETS = "MaxDrillPuppets";
    private static final String MAX_SCOUT_PUPPETS = "MaxScoutPuppets";
    private static final String MAX_REINFORCED_PUPPETS = "MaxReinforcedPuppets";
    private static final String HEAVENLY_RESTRICTION = "HeavenlyRestriction";
    private static final String SELF_DESTRUCT_ENABLED = "SelfDestructEnabled";
    private static final String HEAVENLY_CE_MAX_BONUS = "HeavenlyCeMaxBonus";
    private static final String LOAD_CAMERA_CHUNKS = "LoadCameraChunks";
    private static final String MAX_CAMERAS = "MaxCameras";
    private static final String DRILL_MINING_DESTRUCTION = "DrillMiningDestruction";
    private static final String DRILL_BUILT_IN_PICKAXE_ENABLED = "DrillBuiltInPickaxeEnabled";
    private static final String DRILL_BUILT_IN_PICKAXE_SPEED_PERCENT = "DrillBuiltInPickaxeSpeedPercent";
    private static final String ALLOW_COPIED_PUPPET_MANIPULATION = "AllowCopiedPuppetManipulation";
    private static final String TRACE_COMPASS_DROPS = "TraceCompassDrops";
    private static final String TRACE_COMPASS_LIFETIME_SECONDS = "TraceCompassLifetimeSeconds";
    private static final String DRILL_ORE_LATTICE_RANGE = "DrillOreLatticeRange";
    private static final String BREACH_RUSH_DAMAGE_TENTHS = "BreachRushDamageTenths";
    private static final String HEAVY_ADVANCE_BURST_DAMAGE_TENTHS = "HeavyAdvanceBurstDamageTenths";
    /**
     * Only load reads this key, as a fallback source for flamethrower damage. m_7176_ never writes
     * it, so it disappears from the tag after the next save.
     */
    private static final String OLD_ARM_CANNON_DAMAGE_TENTHS = "ArmCannonDamageTenths";
    private static final String FLAMETHROWER_DAMAGE_TENTHS = "FlamethrowerDamageTenths";
    private static final String FLAMETHROWER_RANGE_BLOCKS = "FlamethrowerRangeBlocks";
    private static final String FLAMETHROWER_SETS_FIRE = "FlamethrowerSetsFire";
    private static final String SIEGE_CANNON_DAMAGE_TENTHS = "SiegeCannonDamageTenths";
    private static final String SIEGE_CANNON_OUTPUT_DIVISOR = "SiegeCannonOutputDivisor";
    private static final String SELF_DESTRUCT_DAMAGE_TENTHS = "SelfDestructDamageTenths";
    private static final String BUNKER_GUARD_RESISTANCE_LEVEL = "BunkerGuardResistanceLevel";
    private static final String SCOUT_ENERGY_DRAIN_PERCENT = "ScoutEnergyDrainPercent";
    private static final String REMOTE_DEPLOYMENT_ENABLED = "RemoteDeploymentEnabled";
    private static final String MAX_DEPLOYMENT_REMOTES = "MaxDeploymentRemotes";
    private static final String DEPLOYMENT_COOLDOWN_SECONDS = "DeploymentCooldownSeconds";
    private static final String DEPLOYMENT_MAX_DELAY_SECONDS = "DeploymentMaxDelaySeconds";
    private static final String DEPLOYMENT_MAX_DISTANCE_BLOCKS = "DeploymentMaxDistanceBlocks";
    private static final String DEPLOYMENT_MIN_DELAY_SECONDS = "DeploymentMinDelaySeconds";
    /**
     * Earlier default values, used only by load's migration. A stored value equal to one of these
     * is treated as never having been customised and is replaced by the current
     * MechamaruDamageRules default. The _2 constants form a second generation, checked after the
     * first.
     */
    private static final int OLD_REINFORCED_BREACH_RUSH_DAMAGE_TENTHS = 45;
    private static final int OLD_REINFORCED_HEAVY_ADVANCE_BURST_DAMAGE_TENTHS = 240;
    private static final int OLD_REINFORCED_ARM_CANNON_DAMAGE_TENTHS = 204;
    private static final int OLD_REINFORCED_SIEGE_CANNON_DAMAGE_TENTHS = 280;
    private static final int OLD_REINFORCED_SIEGE_CANNON_OUTPUT_DIVISOR = 8;
    private static final int OLD_REINFORCED_BREACH_RUSH_DAMAGE_TENTHS_2 = 68;
    private static final int OLD_REINFORCED_HEAVY_ADVANCE_BURST_DAMAGE_TENTHS_2 = 360;
    private static final int OLD_REINFORCED_ARM_CANNON_DAMAGE_TENTHS_2 = 306;
    private static final int OLD_REINFORCED_SIEGE_CANNON_DAMAGE_TENTHS_2 = 420;
    private static final int OLD_REINFORCED_SIEGE_CANNON_OUTPUT_DIVISOR_2 = 5;
    private static final int OLD_REINFORCED_FLAMETHROWER_DAMAGE_TENTHS = 380;
    private static final int OLD_REINFORCED_FLAMETHROWER_RANGE_BLOCKS = 11;
    private static final int OLD_SELF_DESTRUCT_DAMAGE_TENTHS = 6000;
    /**
     * Public defaults and upper bounds, reused by the bounding helpers at the bottom of the class.
     * A new world, a missing key and an out-of-range value all resolve against these numbers.
     */
    public static final int DEFAULT_DRILL_ORE_LATTICE_RANGE = 10;
    public static final int MAX_DRILL_ORE_LATTICE_RANGE = 64;
    public static final int DEFAULT_DRILL_BUILT_IN_PICKAXE_SPEED_PERCENT = 85;
    public static final int MAX_DRILL_BUILT_IN_PICKAXE_SPEED_PERCENT = 500;
    public static final int DEFAULT_SCOUT_ENERGY_DRAIN_PERCENT = 100;
    public static final int MAX_SCOUT_ENERGY_DRAIN_PERCENT = 1000;
    public static final int DEFAULT_MAX_DEPLOYMENT_REMOTES = 4;
    public static final int MAX_DEPLOYMENT_REMOTE_COUNT = 64;
    public static final int DEFAULT_DEPLOYMENT_COOLDOWN_SECONDS = 300;
    public static final int MAX_DEPLOYMENT_COOLDOWN_SECONDS = 7200;
    public static final int DEFAULT_DEPLOYMENT_MIN_DELAY_SECONDS = 5;
    public static final int MAX_DEPLOYMENT_MIN_DELAY_SECONDS = 120;
    public static final int DEFAULT_DEPLOYMENT_MAX_DELAY_SECONDS = 15;
    public static final int MAX_DEPLOYMENT_MAX_DELAY_SECONDS = 120;
    public static final int MAX_DEPLOYMENT_DISTANCE_BLOCKS = 1_000_000;
    public static final int DEFAULT_TRACE_COMPASS_LIFETIME_SECONDS = 15;
    public static final int MAX_TRACE_COMPASS_LIFETIME_SECONDS = 3600;

    /**
     * These initial values are what a brand-new world gets when get has nothing stored. load
     * repeats the same values as fallbacks for missing keys, so changing a default here means
     * changing the matching fallback in load too.
     */
    private boolean loadTransferChunks = true;
    private int maxPuppets = PuppetTracker.DEFAULT_MAX_PUPPETS;
    /**
     * The per-type caps start at 0, and load uses 0 as their fallback as well.
     */
    private int maxStandardPuppets = 0;
    private int maxModeledPuppets = 0;
    private int maxDrillPuppets = 0;
    private int maxScoutPuppets = 0;
    private int maxReinforcedPuppets = 0;
    private boolean heavenlyRestriction = true;
    private boolean selfDestructEnabled = true;
    private int heavenlyCeMaxBonus = MechamaruHeavenlyRestrictionHandler.DEFAULT_CE_MAX_BONUS_AT_MASTERY_100;
    private boolean loadCameraChunks = true;
    private int maxCameras = MechamaruCameraManager.DEFAULT_MAX_CAMERAS;
    private boolean drillMiningDestruction = true;
    private boolean drillBuiltInPickaxeEnabled = true;
    private int drillBuiltInPickaxeSpeedPercent = DEFAULT_DRILL_BUILT_IN_PICKAXE_SPEED_PERCENT;
    private boolean allowCopiedPuppetManipulation = true;
    /**
     * No initializer, so this starts false, matching the false fallback in load.
     */
    private boolean traceCompassDrops;
    private int traceCompassLifetimeSeconds = DEFAULT_TRACE_COMPASS_LIFETIME_SECONDS;
    private int drillOreLatticeRange = DEFAULT_DRILL_ORE_LATTICE_RANGE;
    private int breachRushDamageTenths = MechamaruDamageRules.DEFAULT_REINFORCED_BREACH_RUSH_DAMAGE_TENTHS;
    private int heavyAdvanceBurstDamageTenths = MechamaruDamageRules.DEFAULT_REINFORCED_HEAVY_ADVANCE_BURST_DAMAGE_TENTHS;
    private int flamethrowerDamageTenths = MechamaruDamageRules.DEFAULT_REINFORCED_FLAMETHROWER_DAMAGE_TENTHS;
    private int flamethrowerRangeBlocks = MechamaruDamageRules.DEFAULT_REINFORCED_FLAMETHROWER_RANGE_BLOCKS;
    private boolean flamethrowerSetsFire;
    private int siegeCannonDamageTenths = MechamaruDamageRules.DEFAULT_REINFORCED_SIEGE_CANNON_DAMAGE_TENTHS;
    private int siegeCannonOutputDivisor = MechamaruDamageRules.DEFAULT_REINFORCED_SIEGE_CANNON_OUTPUT_DIVISOR;
    private int selfDestructDamageTenths = MechamaruDamageRules.DEFAULT_SELF_DESTRUCT_POINT_BLANK_DAMAGE_TENTHS;
    private int bunkerGuardResistanceLevel = MechamaruDamageRules.DEFAULT_REINFORCED_BUNKER_GUARD_RESISTANCE_LEVEL;
    private int scoutEnergyDrainPercent = DEFAULT_SCOUT_ENERGY_DRAIN_PERCENT;
    private boolean remoteDeploymentEnabled = true;
    private int maxDeploymentRemotes = DEFAULT_MAX_DEPLOYMENT_REMOTES;
    private int deploymentCooldownSeconds = DEFAULT_DEPLOYMENT_COOLDOWN_SECONDS;
    private int deploymentMaxDelaySeconds = DEFAULT_DEPLOYMENT_MAX_DELAY_SECONDS;
    /**
     * No initializer and no named default constant, so this starts at 0; load's fallback for its
     * key is also 0.
     */
    private int deploymentMaxDistanceBlocks;
    private int deploymentMinDelaySeconds = DEFAULT_DEPLOYMENT_MIN_DELAY_SECONDS;

    public static MechamaruServerConfig get(ServerLevel level) {
        // Goes through the level's server, so every dimension gets the same instance rather than
        // one per level.
        return get(level.m_7654_());
    }

    public static MechamaruServerConfig get(MinecraftServer server) {
        // load is supplied to rebuild the object from a stored tag, and the no-argument
        // constructor supplies a fresh instance carrying the field-initializer defaults. Both
        // overloads of get resolve to this one store.
        return server.m_129783_().m_8895_().m_164861_(
                MechamaruServerConfig::load,
                MechamaruServerConfig::new,
                DATA_NAME
        );
    }

    /**
     * Starts from a fresh instance and then overwrites every field, so the field initializers
     * matter here only as the starting object. Booleans are copied as read. Each int passes
     * through a bounding helper, and some first go through upgradedDefault. The order of
     * statements is independent except within each damage block, where migration steps must run
     * before the final clamp.
     */
    private static MechamaruServerConfig load(CompoundTag tag) {
        MechamaruServerConfig config = new MechamaruServerConfig();
        config.loadTransferChunks = bool(tag, LOAD_TRANSFER_CHUNKS, true);
        // The total cap and each per-type cap share the same range of 0 to
        // PuppetTracker.MAX_ALLOWED_PUPPETS. For example, a stored -3 becomes 0.
        config.maxPuppets = puppetCap(integer(tag, MAX_PUPPETS, PuppetTracker.DEFAULT_MAX_PUPPETS));
        config.maxStandardPuppets = puppetCap(integer(tag, MAX_STANDARD_PUPPETS, 0));
        config.maxModeledPuppets = puppetCap(integer(tag, MAX_MODELED_PUPPETS, 0));
        config.maxDrillPuppets = puppetCap(integer(tag, MAX_DRILL_PUPPETS, 0));
        config.maxScoutPuppets = puppetCap(integer(tag, MAX_SCOUT_PUPPETS, 0));
        config.maxReinforcedPuppets = puppetCap(integer(tag, MAX_REINFORCED_PUPPETS, 0));
        config.heavenlyRestriction = bool(tag, HEAVENLY_RESTRICTION, true);
        config.selfDestructEnabled = bool(tag, SELF_DESTRUCT_ENABLED, true);
        config.heavenlyCeMaxBonus = ceBonus(integer(tag, HEAVENLY_CE_MAX_BONUS, MechamaruHeavenlyRestrictionHandler.DEFAULT_CE_MAX_BONUS_AT_MASTERY_100));
        config.loadCameraChunks = bool(tag, LOAD_CAMERA_CHUNKS, true);
        config.maxCameras = cameraCap(integer(tag, MAX_CAMERAS, MechamaruCameraManager.DEFAULT_MAX_CAMERAS));
        config.drillMiningDestruction = bool(tag, DRILL_MINING_DESTRUCTION, true);
        config.drillBuiltInPickaxeEnabled = bool(tag, DRILL_BUILT_IN_PICKAXE_ENABLED, true);
        config.drillBuiltInPickaxeSpeedPercent = drillPickaxeSpeedPercent(integer(
                tag,
                DRILL_BUILT_IN_PICKAXE_SPEED_PERCENT,
                DEFAULT_DRILL_BUILT_IN_PICKAXE_SPEED_PERCENT
        ));
        config.allowCopiedPuppetManipulation = bool(tag, ALLOW_COPIED_PUPPET_MANIPULATION, true);
        // Unlike most flags, this one falls back to false when the key is absent.
        config.traceCompassDrops = bool(tag, TRACE_COMPASS_DROPS, false);
        config.traceCompassLifetimeSeconds = traceCompassLifetime(integer(
                tag,
                TRACE_COMPASS_LIFETIME_SECONDS,
                DEFAULT_TRACE_COMPASS_LIFETIME_SECONDS
        ));
        config.drillOreLatticeRange = oreRange(integer(tag, DRILL_ORE_LATTICE_RANGE, DEFAULT_DRILL_ORE_LATTICE_RANGE));

        // Two migration passes run in sequence. A stored 45 matches the first old default and
        // becomes the current default; the second pass then leaves it alone unless that default
        // happens to equal 68. A stored 68 passes the first step unchanged and is swapped in the
        // second. A stored 50 survives both passes.
        int breachRushDamage = upgradedDefault(
                integer(tag, BREACH_RUSH_DAMAGE_TENTHS, MechamaruDamageRules.DEFAULT_REINFORCED_BREACH_RUSH_DAMAGE_TENTHS),
                OLD_REINFORCED_BREACH_RUSH_DAMAGE_TENTHS,
                MechamaruDamageRules.DEFAULT_REINFORCED_BREACH_RUSH_DAMAGE_TENTHS
        );
        breachRushDamage = upgradedDefault(
                breachRushDamage,
                OLD_REINFORCED_BREACH_RUSH_DAMAGE_TENTHS_2,
                MechamaruDamageRules.DEFAULT_REINFORCED_BREACH_RUSH_DAMAGE_TENTHS
        );
        // Clamping comes after migration, so a migrated default also passes through the shared
        // damage bound. A value of 45 entered through apply is kept, but once it is saved and read
        // back it is replaced here like any old default.
        config.breachRushDamageTenths = MechamaruDamageRules.clampDamageTenths(breachRushDamage);

        int heavyAdvanceDamage = integer(
                tag,
                HEAVY_ADVANCE_BURST_DAMAGE_TENTHS,
                MechamaruDamageRules.DEFAULT_REINFORCED_HEAVY_ADVANCE_BURST_DAMAGE_TENTHS
        );
        // A stored 80 is also mapped to the current default before the two named old defaults are
        // checked. This literal has no named constant, unlike the other old values.
        if (heavyAdvanceDamage == 80) {
            heavyAdvanceDamage = MechamaruDamageRules.DEFAULT_REINFORCED_HEAVY_ADVANCE_BURST_DAMAGE_TENTHS;
        }
        heavyAdvanceDamage = upgradedDefault(
                heavyAdvanceDamage,
                OLD_REINFORCED_HEAVY_ADVANCE_BURST_DAMAGE_TENTHS,
                MechamaruDamageRules.DEFAULT_REINFORCED_HEAVY_ADVANCE_BURST_DAMAGE_TENTHS
        );
        heavyAdvanceDamage = upgradedDefault(
                heavyAdvanceDamage,
                OLD_REINFORCED_HEAVY_ADVANCE_BURST_DAMAGE_TENTHS_2,
                MechamaruDamageRules.DEFAULT_REINFORCED_HEAVY_ADVANCE_BURST_DAMAGE_TENTHS
        );
        config.heavyAdvanceBurstDamageTenths = MechamaruDamageRules.clampDamageTenths(heavyAdvanceDamage);

        // Reads the new key first. Only when it is absent does it read the old arm-cannon key, and
        // only when both are absent does it use the default. A world that saved only
        // ArmCannonDamageTenths therefore keeps its custom number under the flamethrower setting.
        int flamethrowerDamage = integer(tag, FLAMETHROWER_DAMAGE_TENTHS, integer(
                tag,
                OLD_ARM_CANNON_DAMAGE_TENTHS,
                MechamaruDamageRules.DEFAULT_REINFORCED_FLAMETHROWER_DAMAGE_TENTHS
        ));
        // Three old values are treated as stale defaults: 204, 306 and 380. 204 and 306 are the
        // arm-cannon defaults, which can arrive through either key; 380 is the earlier
        // flamethrower default. Any of them becomes the current flamethrower default, and any
        // other number passes through.
        flamethrowerDamage = upgradedDefault(
                flamethrowerDamage,
                OLD_REINFORCED_ARM_CANNON_DAMAGE_TENTHS,
                MechamaruDamageRules.DEFAULT_REINFORCED_FLAMETHROWER_DAMAGE_TENTHS
        );
        flamethrowerDamage = upgradedDefault(
                flamethrowerDamage,
                OLD_REINFORCED_ARM_CANNON_DAMAGE_TENTHS_2,
                MechamaruDamageRules.DEFAULT_REINFORCED_FLAMETHROWER_DAMAGE_TENTHS
        );
        flamethrowerDamage = upgradedDefault(
                flamethrowerDamage,
                OLD_REINFORCED_FLAMETHROWER_DAMAGE_TENTHS,
                MechamaruDamageRules.DEFAULT_REINFORCED_FLAMETHROWER_DAMAGE_TENTHS
        );
        config.flamethrowerDamageTenths = MechamaruDamageRules.clampDamageTenths(flamethrowerDamage);

        int flamethrowerRange = integer(
                tag,
                FLAMETHROWER_RANGE_BLOCKS,
                MechamaruDamageRules.DEFAULT_REINFORCED_FLAMETHROWER_RANGE_BLOCKS
        );
        // Only one earlier range default, 11, is migrated. The range then goes through its own
        // clamp in MechamaruDamageRules rather than the damage clamp.
        flamethrowerRange = upgradedDefault(
                flamethrowerRange,
                OLD_REINFORCED_FLAMETHROWER_RANGE_BLOCKS,
                MechamaruDamageRules.DEFAULT_REINFORCED_FLAMETHROWER_RANGE_BLOCKS
        );
        config.flamethrowerRangeBlocks = MechamaruDamageRules.clampFlamethrowerRange(flamethrowerRange);
        // Falls back to false when missing, matching the field's implicit initial value.
        config.flamethrowerSetsFire = bool(tag, FLAMETHROWER_SETS_FIRE, false);

        int siegeCannonDamage = integer(
                tag,
                SIEGE_CANNON_DAMAGE_TENTHS,
                MechamaruDamageRules.DEFAULT_REINFORCED_SIEGE_CANNON_DAMAGE_TENTHS
        );
        // Same two-generation pattern as breach rush, with 280 and 420 as the stale values.
        siegeCannonDamage = upgradedDefault(
                siegeCannonDamage,
                OLD_REINFORCED_SIEGE_CANNON_DAMAGE_TENTHS,
                MechamaruDamageRules.DEFAULT_REINFORCED_SIEGE_CANNON_DAMAGE_TENTHS
        );
        siegeCannonDamage = upgradedDefault(
                siegeCannonDamage,
                OLD_REINFORCED_SIEGE_CANNON_DAMAGE_TENTHS_2,
                MechamaruDamageRules.DEFAULT_REINFORCED_SIEGE_CANNON_DAMAGE_TENTHS
        );
        config.siegeCannonDamageTenths = MechamaruDamageRules.clampDamageTenths(siegeCannonDamage);

        int siegeCannonDivisor = integer(
                tag,
                SIEGE_CANNON_OUTPUT_DIVISOR,
                MechamaruDamageRules.DEFAULT_REINFORCED_SIEGE_CANNON_OUTPUT_DIVISOR
        );
        // The divisor migrates stored 8 and then stored 5 to the current default. Its dedicated
        // clamp keeps its range separate from the damage tenths.
        siegeCannonDivisor = upgradedDefault(
                siegeCannonDivisor,
                OLD_REINFORCED_SIEGE_CANNON_OUTPUT_DIVISOR,
                MechamaruDamageRules.DEFAULT_REINFORCED_SIEGE_CANNON_OUTPUT_DIVISOR
        );
        siegeCannonDivisor = upgradedDefault(
                siegeCannonDivisor,
                OLD_REINFORCED_SIEGE_CANNON_OUTPUT_DIVISOR_2,
                MechamaruDamageRules.DEFAULT_REINFORCED_SIEGE_CANNON_OUTPUT_DIVISOR
        );
        config.siegeCannonOutputDivisor = MechamaruDamageRules.clampOutputDivisor(siegeCannonDivisor);

        int selfDestructDamage = integer(
                tag,
                SELF_DESTRUCT_DAMAGE_TENTHS,
                MechamaruDamageRules.DEFAULT_SELF_DESTRUCT_POINT_BLANK_DAMAGE_TENTHS
        );
        // Only the single old value 6000 is migrated; any other stored number is kept before
        // clamping.
        selfDestructDamage = upgradedDefault(
                selfDestructDamage,
                OLD_SELF_DESTRUCT_DAMAGE_TENTHS,
                MechamaruDamageRules.DEFAULT_SELF_DESTRUCT_POINT_BLANK_DAMAGE_TENTHS
        );
        config.selfDestructDamageTenths = MechamaruDamageRules.clampDamageTenths(selfDestructDamage);
        // No migration step exists for the resistance level; a stored value is only bounded.
        config.bunkerGuardResistanceLevel = MechamaruDamageRules.clampResistanceLevel(integer(
                tag,
                BUNKER_GUARD_RESISTANCE_LEVEL,
                MechamaruDamageRules.DEFAULT_REINFORCED_BUNKER_GUARD_RESISTANCE_LEVEL
        ));
        config.scoutEnergyDrainPercent = scoutDrainPercent(integer(
                tag,
                SCOUT_ENERGY_DRAIN_PERCENT,
                DEFAULT_SCOUT_ENERGY_DRAIN_PERCENT
        ));
        config.remoteDeploymentEnabled = bool(tag, REMOTE_DEPLOYMENT_ENABLED, true);
        config.maxDeploymentRemotes = maxDeploymentRemotes(integer(
                tag,
                MAX_DEPLOYMENT_REMOTES,
                DEFAULT_MAX_DEPLOYMENT_REMOTES
        ));
        config.deploymentCooldownSeconds = deploymentCooldown(integer(
                tag,
                DEPLOYMENT_COOLDOWN_SECONDS,
                DEFAULT_DEPLOYMENT_COOLDOWN_SECONDS
        ));
        // Min and max delay are bounded separately: min may be 0 while max has a floor of 1. No
        // relation between the two is enforced here.
        config.deploymentMinDelaySeconds = deploymentMinDelay(integer(
                tag,
                DEPLOYMENT_MIN_DELAY_SECONDS,
                DEFAULT_DEPLOYMENT_MIN_DELAY_SECONDS
        ));
        config.deploymentMaxDelaySeconds = deploymentDelay(integer(
                tag,
                DEPLOYMENT_MAX_DELAY_SECONDS,
                DEFAULT_DEPLOYMENT_MAX_DELAY_SECONDS
        ));
        // A missing key yields 0, the same as the field's implicit initial value.
        config.deploymentMaxDistanceBlocks = deploymentDistance(integer(
                tag,
                DEPLOYMENT_MAX_DISTANCE_BLOCKS,
                0
        ));
        return config;
    }

    /**
     * Constructor arguments are positional and must follow AdminConfigValues' parameter order.
     * Several neighbours are same-typed ints, so swapping two of them would compile and silently
     * exchange settings. Note that max delay and max distance come before min delay here.
     */
    public AdminConfigValues values() {
        return new AdminConfigValues(
                loadTransferChunks,
                maxPuppets,
                maxStandardPuppets,
                maxModeledPuppets,
                maxDrillPuppets,
                maxScoutPuppets,
                maxReinforcedPuppets,
                heavenlyRestriction,
                selfDestructEnabled,
                heavenlyCeMaxBonus,
                loadCameraChunks,
                maxCameras,
                drillMiningDestruction,
                drillBuiltInPickaxeEnabled,
                drillBuiltInPickaxeSpeedPercent,
                allowCopiedPuppetManipulation,
                traceCompassDrops,
                traceCompassLifetimeSeconds,
                drillOreLatticeRange,
                breachRushDamageTenths,
                heavyAdvanceBurstDamageTenths,
                flamethrowerDamageTenths,
                flamethrowerRangeBlocks,
                flamethrowerSetsFire,
                siegeCannonDamageTenths,
                siegeCannonOutputDivisor,
                selfDestructDamageTenths,
                bunkerGuardResistanceLevel,
                scoutEnergyDrainPercent,
                remoteDeploymentEnabled,
                maxDeploymentRemotes,
                deploymentCooldownSeconds,
                deploymentMaxDelaySeconds,
                deploymentMaxDistanceBlocks,
                deploymentMinDelaySeconds
        );
    }

    /**
     * The counterpart of values(): booleans are copied as given, and each int goes through the
     * same bounding helper or MechamaruDamageRules clamp that load uses. No old-default migration
     * runs, so an admin can set a value equal to an old default. Example: maxDeploymentRemotes 100
     * is stored as 64, and traceCompassLifetimeSeconds 0 is stored as 1.
     */
    public void apply(AdminConfigValues values) {
        loadTransferChunks = values.loadTransferChunks();
        maxPuppets = puppetCap(values.maxPuppets());
        maxStandardPuppets = puppetCap(values.maxStandardPuppets());
        maxModeledPuppets = puppetCap(values.maxModeledPuppets());
        maxDrillPuppets = puppetCap(values.maxDrillPuppets());
        maxScoutPuppets = puppetCap(values.maxScoutPuppets());
        maxReinforcedPuppets = puppetCap(values.maxReinforcedPuppets());
        heavenlyRestriction = values.heavenlyRestriction();
        selfDestructEnabled = values.selfDestructEnabled();
        heavenlyCeMaxBonus = ceBonus(values.heavenlyCeMaxBonus());
        loadCameraChunks = values.loadCameraChunks();
        maxCameras = cameraCap(values.maxCameras());
        drillMiningDestruction = values.drillMiningDestruction();
        drillBuiltInPickaxeEnabled = values.drillBuiltInPickaxeEnabled();
        drillBuiltInPickaxeSpeedPercent = drillPickaxeSpeedPercent(values.drillBuiltInPickaxeSpeedPercent());
        allowCopiedPuppetManipulation = values.allowCopiedPuppetManipulation();
        traceCompassDrops = values.traceCompassDrops();
        traceCompassLifetimeSeconds = traceCompassLifetime(values.traceCompassLifetimeSeconds());
        drillOreLatticeRange = oreRange(values.drillOreLatticeRange());
        // Damage values from the admin snapshot are only clamped. For example, breach rush 45 is
        // stored as 45 here, even though load would migrate the same number.
        breachRushDamageTenths = MechamaruDamageRules.clampDamageTenths(values.breachRushDamageTenths());
        heavyAdvanceBurstDamageTenths = MechamaruDamageRules.clampDamageTenths(values.heavyAdvanceBurstDamageTenths());
        flamethrowerDamageTenths = MechamaruDamageRules.clampDamageTenths(values.flamethrowerDamageTenths());
        flamethrowerRangeBlocks = MechamaruDamageRules.clampFlamethrowerRange(values.flamethrowerRangeBlocks());
        flamethrowerSetsFire = values.flamethrowerSetsFire();
        siegeCannonDamageTenths = MechamaruDamageRules.clampDamageTenths(values.siegeCannonDamageTenths());
        siegeCannonOutputDivisor = MechamaruDamageRules.clampOutputDivisor(values.siegeCannonOutputDivisor());
        selfDestructDamageTenths = MechamaruDamageRules.clampDamageTenths(values.selfDestructDamageTenths());
        bunkerGuardResistanceLevel = MechamaruDamageRules.clampResistanceLevel(values.bunkerGuardResistanceLevel());
        scoutEnergyDrainPercent = scoutDrainPercent(values.scoutEnergyDrainPercent());
        remoteDeploymentEnabled = values.remoteDeploymentEnabled();
        maxDeploymentRemotes = maxDeploymentRemotes(values.maxDeploymentRemotes());
        deploymentCooldownSeconds = deploymentCooldown(values.deploymentCooldownSeconds());
        // Min delay is assigned before max delay, but neither depends on the other, so the order
        // has no effect.
        deploymentMinDelaySeconds = deploymentMinDelay(values.deploymentMinDelaySeconds());
        deploymentMaxDelaySeconds = deploymentDelay(values.deploymentMaxDelaySeconds());
        deploymentMaxDistanceBlocks = deploymentDistance(values.deploymentMaxDistanceBlocks());
        // Called once, after every field holds its bounded value, so the inherited SavedData step
        // sees the complete new state.
        m_77762_();
    }

    /**
     * Plain reads with no further checks. Every int assigned in load or apply has already passed
     * its bound, so callers can rely on those ranges.
     */
    public boolean loadTransferChunks() {
        return loadTransferChunks;
    }

    public int maxPuppets() {
        return maxPuppets;
    }

    public int maxStandardPuppets() {
        return maxStandardPuppets;
    }

    public int maxModeledPuppets() {
        return maxModeledPuppets;
    }

    public int maxDrillPuppets() {
        return maxDrillPuppets;
    }

    public int maxScoutPuppets() {
        return maxScoutPuppets;
    }

    public int maxReinforcedPuppets() {
        return maxReinforcedPuppets;
    }

    public boolean heavenlyRestriction() {
        return heavenlyRestriction;
    }

    public boolean selfDestructEnabled() {
        return selfDestructEnabled;
    }

    public int heavenlyCeMaxBonus() {
        return heavenlyCeMaxBonus;
    }

    public boolean loadCameraChunks() {
        return loadCameraChunks;
    }

    public int maxCameras() {
        return maxCameras;
    }

    public boolean drillMiningDestruction() {
        return drillMiningDestruction;
    }

    public boolean drillBuiltInPickaxeEnabled() {
        return drillBuiltInPickaxeEnabled;
    }

    public int drillBuiltInPickaxeSpeedPercent() {
        return drillBuiltInPickaxeSpeedPercent;
    }

    public boolean allowCopiedPuppetManipulation() {
        return allowCopiedPuppetManipulation;
    }

    public boolean traceCompassDrops() {
        return traceCompassDrops;
    }

    public int traceCompassLifetimeSeconds() {
        return traceCompassLifetimeSeconds;
    }

    public int drillOreLatticeRange() {
        return drillOreLatticeRange;
    }

    public int breachRushDamageTenths() {
        return breachRushDamageTenths;
    }

    public int heavyAdvanceBurstDamageTenths() {
        return heavyAdvanceBurstDamageTenths;
    }

    public int flamethrowerDamageTenths() {
        return flamethrowerDamageTenths;
    }

    public int flamethrowerRangeBlocks() {
        return flamethrowerRangeBlocks;
    }

    public boolean flamethrowerSetsFire() {
        return flamethrowerSetsFire;
    }

    public int siegeCannonDamageTenths() {
        return siegeCannonDamageTenths;
    }

    public int siegeCannonOutputDivisor() {
        return siegeCannonOutputDivisor;
    }

    public int selfDestructDamageTenths() {
        return selfDestructDamageTenths;
    }

    public int bunkerGuardResistanceLevel() {
        return bunkerGuardResistanceLevel;
    }

    public int scoutEnergyDrainPercent() {
        return scoutEnergyDrainPercent;
    }

    public boolean remoteDeploymentEnabled() {
        return remoteDeploymentEnabled;
    }

    public int maxDeploymentRemotes() {
        return maxDeploymentRemotes;
    }

    public int deploymentCooldownSeconds() {
        return deploymentCooldownSeconds;
    }

    public int deploymentMaxDelaySeconds() {
        return deploymentMaxDelaySeconds;
    }

    public int deploymentMaxDistanceBlocks() {
        return deploymentMaxDistanceBlocks;
    }

    public int deploymentMinDelaySeconds() {
        return deploymentMinDelaySeconds;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_(LOAD_TRANSFER_CHUNKS, loadTransferChunks);
        tag.m_128405_(MAX_PUPPETS, maxPuppets);
        tag.m_128405_(MAX_STANDARD_PUPPETS, maxStandardPuppets);
        tag.m_128405_(MAX_MODELED_PUPPETS, maxModeledPuppets);
        tag.m_128405_(MAX_DRILL_PUPPETS, maxDrillPuppets);
        tag.m_128405_(MAX_SCOUT_PUPPETS, maxScoutPuppets);
        tag.m_128405_(MAX_REINFORCED_PUPPETS, maxReinforcedPuppets);
        tag.m_128379_(HEAVENLY_RESTRICTION, heavenlyRestriction);
        tag.m_128379_(SELF_DESTRUCT_ENABLED, selfDestructEnabled);
        tag.m_128405_(HEAVENLY_CE_MAX_BONUS, heavenlyCeMaxBonus);
        tag.m_128379_(LOAD_CAMERA_CHUNKS, loadCameraChunks);
        tag.m_128405_(MAX_CAMERAS, maxCameras);
        tag.m_128379_(DRILL_MINING_DESTRUCTION, drillMiningDestruction);
        tag.m_128379_(DRILL_BUILT_IN_PICKAXE_ENABLED, drillBuiltInPickaxeEnabled);
        tag.m_128405_(DRILL_BUILT_IN_PICKAXE_SPEED_PERCENT, drillBuiltInPickaxeSpeedPercent);
        tag.m_128379_(ALLOW_COPIED_PUPPET_MANIPULATION, allowCopiedPuppetManipulation);
        tag.m_128379_(TRACE_COMPASS_DROPS, traceCompassDrops);
        tag.m_128405_(TRACE_COMPASS_LIFETIME_SECONDS, traceCompassLifetimeSeconds);
        tag.m_128405_(DRILL_ORE_LATTICE_RANGE, drillOreLatticeRange);
        tag.m_128405_(BREACH_RUSH_DAMAGE_TENTHS, breachRushDamageTenths);
        tag.m_128405_(HEAVY_ADVANCE_BURST_DAMAGE_TENTHS, heavyAdvanceBurstDamageTenths);
        tag.m_128405_(FLAMETHROWER_DAMAGE_TENTHS, flamethrowerDamageTenths);
        tag.m_128405_(FLAMETHROWER_RANGE_BLOCKS, flamethrowerRangeBlocks);
        tag.m_128379_(FLAMETHROWER_SETS_FIRE, flamethrowerSetsFire);
        tag.m_128405_(SIEGE_CANNON_DAMAGE_TENTHS, siegeCannonDamageTenths);
        tag.m_128405_(SIEGE_CANNON_OUTPUT_DIVISOR, siegeCannonOutputDivisor);
        tag.m_128405_(SELF_DESTRUCT_DAMAGE_TENTHS, selfDestructDamageTenths);
        tag.m_128405_(BUNKER_GUARD_RESISTANCE_LEVEL, bunkerGuardResistanceLevel);
        tag.m_128405_(SCOUT_ENERGY_DRAIN_PERCENT, scoutEnergyDrainPercent);
        tag.m_128379_(REMOTE_DEPLOYMENT_ENABLED, remoteDeploymentEnabled);
        tag.m_128405_(MAX_DEPLOYMENT_REMOTES, maxDeploymentRemotes);
        tag.m_128405_(DEPLOYMENT_COOLDOWN_SECONDS, deploymentCooldownSeconds);
        tag.m_128405_(DEPLOYMENT_MIN_DELAY_SECONDS, deploymentMinDelaySeconds);
        tag.m_128405_(DEPLOYMENT_MAX_DELAY_SECONDS, deploymentMaxDelaySeconds);
        // The distance is written even when it is 0, so a reload reads the stored 0 instead of the
        // fallback, which is the same number.
        tag.m_128405_(DEPLOYMENT_MAX_DISTANCE_BLOCKS, deploymentMaxDistanceBlocks);
        return tag;
    }

    /**
     * A key that is absent yields the caller's fallback instead of the tag's own default. This is
     * what lets each setting choose its missing-key value in load.
     */
    private static boolean bool(CompoundTag tag, String key, boolean fallback) {
        return tag.m_128441_(key) ? tag.m_128471_(key) : fallback;
    }

    /**
     * Same presence check as bool, applied to int settings. It is also used in nested form for the
     * flamethrower key chain.
     */
    private static int integer(CompoundTag tag, String key, int fallback) {
        return tag.m_128441_(key) ? tag.m_128451_(key) : fallback;
    }

    /**
     * Replaces only an exact match with the old default. For example, (45, 45, d) returns d and
     * (46, 45, d) returns 46. Chained calls check one old default each, so the order of calls
     * decides which old value is tested first.
     */
    private static int upgradedDefault(int value, int oldDefault, int newDefault) {
        return value == oldDefault ? newDefault : value;
    }

    /**
     * Puppet caps keep a lower bound of 0; the upper bound comes from
     * PuppetTracker.MAX_ALLOWED_PUPPETS.
     */
    private static int puppetCap(int value) {
        return Mth.m_14045_(value, 0, PuppetTracker.MAX_ALLOWED_PUPPETS);
    }

    private static int cameraCap(int value) {
        return Mth.m_14045_(value, 0, MechamaruCameraManager.MAX_ALLOWED_CAMERAS);
    }

    /**
     * The upper limit is owned by MechamaruHeavenlyRestrictionHandler, so changing that constant
     * changes what load and apply accept.
     */
    private static int ceBonus(int value) {
        return Mth.m_14045_(value, 0, MechamaruHeavenlyRestrictionHandler.MAX_CONFIGURED_CE_MAX_BONUS);
    }

    /**
     * Bounds the ore range to between 0 and 64 blocks.
     */
    private static int oreRange(int value) {
        return Mth.m_14045_(value, 0, MAX_DRILL_ORE_LATTICE_RANGE);
    }

    /**
     * The lifetime floor is 1 rather than 0, so a stored or entered 0 becomes 1. The ceiling is
     * 3600.
     */
    private static int traceCompassLifetime(int value) {
        return Mth.m_14045_(value, 1, MAX_TRACE_COMPASS_LIFETIME_SECONDS);
    }

    /**
     * The speed percent also has a floor of 1; values above 500 become 500.
     */
    private static int drillPickaxeSpeedPercent(int value) {
        return Mth.m_14045_(value, 1, MAX_DRILL_BUILT_IN_PICKAXE_SPEED_PERCENT);
    }

    /**
     * A drain of 0 is allowed; the ceiling is 1000 percent.
     */
    private static int scoutDrainPercent(int value) {
        return Mth.m_14045_(value, 0, MAX_SCOUT_ENERGY_DRAIN_PERCENT);
    }

    /**
     * Bounds the count to between 0 and MAX_DEPLOYMENT_REMOTE_COUNT (64); a negative count becomes
     * 0.
     */
    private static int maxDeploymentRemotes(int value) {
        return Mth.m_14045_(value, 0, MAX_DEPLOYMENT_REMOTE_COUNT);
    }

    /**
     * The cooldown may be 0 and is capped at 7200 seconds.
     */
    private static int deploymentCooldown(int value) {
        return Mth.m_14045_(value, 0, MAX_DEPLOYMENT_COOLDOWN_SECONDS);
    }

    private static int deploymentMinDelay(int value) {
        return Mth.m_14045_(value, 0, MAX_DEPLOYMENT_MIN_DELAY_SECONDS);
    }

    /**
     * Bounds the max delay; unlike the min delay helper above, its floor is 1. For example, an
     * entered 0 becomes 1 and 200 becomes 120.
     */
    private static int deploymentDelay(int value) {
        return Mth.m_14045_(value, 1, MAX_DEPLOYMENT_MAX_DELAY_SECONDS);
    }

    /**
     * The upper bound is 1,000,000 blocks; 0 is allowed and is also the fallback used in load.
     */
    private static int deploymentDistance(int value) {
        return Mth.m_14045_(value, 0, MAX_DEPLOYMENT_DISTANCE_BLOCKS);
    }
}
