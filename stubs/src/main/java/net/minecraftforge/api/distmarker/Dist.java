// Stand-in for net.minecraftforge.api.distmarker.Dist (the mod's build host): which side of the game is running.
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
