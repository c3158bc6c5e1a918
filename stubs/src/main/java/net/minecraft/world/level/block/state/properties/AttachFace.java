// Stand-in for net.minecraft.world.level.block.state.properties.AttachFace (the mod's build host): which surface a block hangs from.
package net.minecraft.world.level.block.state.properties;

public enum AttachFace {
    FLOOR, WALL, CEILING
}
