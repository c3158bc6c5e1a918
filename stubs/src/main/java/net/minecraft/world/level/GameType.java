// Stand-in for net.minecraft.world.level.GameType (the mod's build host): the four game modes.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
