// Stand-in for net.minecraft.world.level.material.Fluid (the mod's build host): the type fluid tags are keyed by.
package net.minecraft.world.level.material;

public class Fluid {
}
