// Stand-in for net.minecraft.world.InteractionHand (the mod's build host): the two hands.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
