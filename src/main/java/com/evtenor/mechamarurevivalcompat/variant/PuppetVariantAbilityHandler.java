package com.evtenor.mechamarurevivalcompat.variant;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Runs the drill, scout and reinforced puppets' own abilities in place of the five innate ones.
 * Three instances exist (the mod's and the two procedure hooks'), so runtime state is static.
 */
public class PuppetVariantAbilityHandler {
    public PuppetVariantAbilityHandler() {
    }

    /**
     * True cancels the base instant ability.
     */
    public boolean tryHandleInstantAbility(LevelAccessor world, double x, double y, double z, Entity entity) {
        return false;
    }

    /**
     * True cancels the base held-ability tick.
     */
    public boolean tryHandleHeldAbility(LevelAccessor world, double x, double y, double z, Entity entity) {
        return false;
    }

    public static void clearRuntimeStateForVariant(ServerPlayer player, PuppetVariant variant) {
    }

    public static void forceClearRuntimeState(ServerPlayer player) {
    }

    public static void acceptScoutFlightInput(ServerPlayer player, boolean forward, boolean back, boolean left, boolean right,
                                              boolean jump, boolean descend, boolean sprint) {
    }
}
