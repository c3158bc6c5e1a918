/*
 * Turns the level's stored config integers into gameplay values, clamping each one first so
 * out-of-range settings cannot yield negative or runaway damage. Damage is stored in tenths and
 * divided by 10, resistance levels become effect amplifiers, and siege cannon damage adds a share
 * of the shot's output. The public clamp methods give the valid range for each setting.
 */
package com.evtenor.mechamarurevivalcompat.config;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

public final class MechamaruDamageRules {
    /**
     * Highest stored damage value, so damage never exceeds 10000.0.
     */
    public static final int MAX_DAMAGE_TENTHS = 100_000;
    public static final int MAX_OUTPUT_DIVISOR = 10_000;
    public static final int MAX_RESISTANCE_LEVEL = 5;
    public static final int MAX_FLAMETHROWER_RANGE_BLOCKS = 64;

    /**
     * Defaults are in tenths: 300 becomes 30.0 damage and 650 becomes 65.0.
     */
    public static final int DEFAULT_REINFORCED_BREACH_RUSH_DAMAGE_TENTHS = 300;
    public static final int DEFAULT_REINFORCED_HEAVY_ADVANCE_BURST_DAMAGE_TENTHS = 280;
    public static final int DEFAULT_REINFORCED_FLAMETHROWER_DAMAGE_TENTHS = 180;
    public static final int DEFAULT_REINFORCED_FLAMETHROWER_RANGE_BLOCKS = 8;
    public static final int DEFAULT_REINFORCED_SIEGE_CANNON_DAMAGE_TENTHS = 650;
    public static final int DEFAULT_REINFORCED_SIEGE_CANNON_OUTPUT_DIVISOR = 10;
    public static final int DEFAULT_SELF_DESTRUCT_POINT_BLANK_DAMAGE_TENTHS = 15_000;
    public static final int DEFAULT_REINFORCED_BUNKER_GUARD_RESISTANCE_LEVEL = 3;

    private MechamaruDamageRules() {
    }

    public static float reinforcedBreachRushDamage(ServerLevel level) {
        return damage(MechamaruServerConfig.get(level).breachRushDamageTenths());
    }

    public static float reinforcedHeavyAdvanceBurstDamage(ServerLevel level) {
        return damage(MechamaruServerConfig.get(level).heavyAdvanceBurstDamageTenths());
    }

    public static float reinforcedFlamethrowerDamage(ServerLevel level) {
        return damage(MechamaruServerConfig.get(level).flamethrowerDamageTenths());
    }

    public static int reinforcedFlamethrowerRange(ServerLevel level) {
        return clampFlamethrowerRange(MechamaruServerConfig.get(level).flamethrowerRangeBlocks());
    }

    /**
     * Adds output divided by the divisor to the base: 650 tenths, divisor 10 and output 40 give
     * 65.0 + 4.0 = 69.0.
     */
    public static float reinforcedSiegeCannonDamage(ServerPlayer player, double output) {
        MechamaruServerConfig config = MechamaruServerConfig.get(player.m_284548_());
        return damage(config.siegeCannonDamageTenths())
                + (float) (output / divisor(config.siegeCannonOutputDivisor()));
    }

    public static float selfDestructPointBlankDamage(ServerLevel level) {
        return damage(MechamaruServerConfig.get(level).selfDestructDamageTenths());
    }

    public static int reinforcedBunkerGuardResistanceAmplifier(ServerLevel level) {
        int levelValue = clampResistanceLevel(MechamaruServerConfig.get(level).bunkerGuardResistanceLevel());
        // Maps levels 1..5 to amplifiers 0..4 and level 0 to -1; a configured 7 is first pinned to
        // 5, giving 4.
        return levelValue <= 0 ? -1 : levelValue - 1;
    }

    public static int clampDamageTenths(int value) {
        return Mth.m_14045_(value, 0, MAX_DAMAGE_TENTHS);
    }

    public static int clampOutputDivisor(int value) {
        // The floor of 1 keeps the siege cannon output divisor from ever being zero.
        return Mth.m_14045_(value, 1, MAX_OUTPUT_DIVISOR);
    }

    public static int clampResistanceLevel(int value) {
        return Mth.m_14045_(value, 0, MAX_RESISTANCE_LEVEL);
    }

    public static int clampFlamethrowerRange(int value) {
        // A range of at least 1 block keeps the flamethrower from being set to no reach.
        return Mth.m_14045_(value, 1, MAX_FLAMETHROWER_RANGE_BLOCKS);
    }

    private static float damage(int value) {
        // Clamps before dividing, so 185 gives 18.5 and a negative value gives 0.0.
        return clampDamageTenths(value) / 10.0F;
    }

    private static int divisor(int value) {
        return clampOutputDivisor(value);
    }
}
