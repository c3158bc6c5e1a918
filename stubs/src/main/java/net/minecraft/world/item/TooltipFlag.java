// Stand-in for net.minecraft.world.item.TooltipFlag (the mod's build host): whether advanced tooltips are on (the mod never reads it).
package net.minecraft.world.item;

/**
 * No methods here, unlike Minecraft's TooltipFlag, which has isAdvanced.
 */
public interface TooltipFlag {
}
