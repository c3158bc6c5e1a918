/*
 * Immutable carrier for one puppet's data, with the ref's fields plus values a ref lacks:
 * rotation, distance, food level, and selected and loaded flags.
 */
package com.evtenor.mechamarurevivalcompat.puppet;

public record PuppetSelectionEntry(
        String uuid,
        String name,
        String dimension,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        double distance,
        float health,
        float maxHealth,
        int foodLevel,
        boolean selected,
        boolean loaded,
        boolean destroyed,
        boolean capsuled,
        String capsuleHolder,
        long lastSeenTicks,
        String variant,
        String deathCause) {
}
