// Stand-in for net.minecraft.world.entity.Pose (the mod's build host): an entity's body pose.
package net.minecraft.world.entity;

/**
 * Minecraft has more poses than these three, such as SLEEPING.
 */
public enum Pose {
    STANDING,
    SWIMMING,
    CROUCHING
}
