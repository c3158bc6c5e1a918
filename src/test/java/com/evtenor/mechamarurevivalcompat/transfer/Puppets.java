/*
 * Static helpers for the transfer tests that list the entities of one class in a level and find
 * the parked player clone, if one exists.
 */
package com.evtenor.mechamarurevivalcompat.transfer;

import cursedfate.entity.PlayerCloneEntity;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Test support for the transfer tests: the entities of a level. */
final class Puppets {
    private Puppets() {
    }

    static <T extends Entity> List<T> all(ServerLevel level, Class<T> type) {
        // The box spans 10,000,000 blocks each way horizontally and 10,000 vertically with an
        // accept-all filter, so it stands for the whole level.
        return level.m_6443_(type, new AABB(-1.0E7D, -1.0E4D, -1.0E7D, 1.0E7D, 1.0E4D, 1.0E7D), e -> true);
    }

    static PlayerCloneEntity clone(ServerLevel level) {
        List<PlayerCloneEntity> clones = all(level, PlayerCloneEntity.class);
        // Returns null when no clone exists, which the proxy tests use to check that none was left
        // behind.
        return clones.isEmpty() ? null : clones.get(0);
    }
}
