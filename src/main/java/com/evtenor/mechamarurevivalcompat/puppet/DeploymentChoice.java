/*
 * Immutable value bundling one puppet's identity, variant, dimension, health, distance in blocks
 * and delay in seconds.
 */
package com.evtenor.mechamarurevivalcompat.puppet;

public record DeploymentChoice(
        String uuid,
        String name,
        String variant,
        String dimension,
        float health,
        float maxHealth,
        int distanceBlocks,
        int delaySeconds
) {
}
