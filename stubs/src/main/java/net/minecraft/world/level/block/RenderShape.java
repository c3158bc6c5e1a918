// Stand-in for net.minecraft.world.level.block.RenderShape (the mod's build host): how a block is drawn (nothing is drawn here).
package net.minecraft.world.level.block;

public enum RenderShape {
    /**
     * Minecraft also has ENTITYBLOCK_ANIMATED between these two, so ordinals differ.
     */
    INVISIBLE, MODEL
}
