/*
 * Holds every admin-tunable setting as one immutable value, read out of MechamaruServerConfig for
 * the config screen and handed back to it when saved.
 */
package com.evtenor.mechamarurevivalcompat.config;

/**
 * Nothing is validated here; fields ending in Tenths hold tenths of a damage point, so 300 means
 * 30.0 once MechamaruDamageRules clamps and divides them.
 */
public record AdminConfigValues(
        boolean loadTransferChunks,
        int maxPuppets,
        int maxStandardPuppets,
        int maxModeledPuppets,
        int maxDrillPuppets,
        int maxScoutPuppets,
        int maxReinforcedPuppets,
        boolean heavenlyRestriction,
        boolean selfDestructEnabled,
        int heavenlyCeMaxBonus,
        boolean loadCameraChunks,
        int maxCameras,
        boolean drillMiningDestruction,
        boolean drillBuiltInPickaxeEnabled,
        int drillBuiltInPickaxeSpeedPercent,
        boolean allowCopiedPuppetManipulation,
        boolean traceCompassDrops,
        int traceCompassLifetimeSeconds,
        int drillOreLatticeRange,
        int breachRushDamageTenths,
        int heavyAdvanceBurstDamageTenths,
        int flamethrowerDamageTenths,
        int flamethrowerRangeBlocks,
        boolean flamethrowerSetsFire,
        int siegeCannonDamageTenths,
        int siegeCannonOutputDivisor,
        int selfDestructDamageTenths,
        int bunkerGuardResistanceLevel,
        int scoutEnergyDrainPercent,
        boolean remoteDeploymentEnabled,
        int maxDeploymentRemotes,
        int deploymentCooldownSeconds,
        int deploymentMaxDelaySeconds,
        int deploymentMaxDistanceBlocks,
        int deploymentMinDelaySeconds) {
}
