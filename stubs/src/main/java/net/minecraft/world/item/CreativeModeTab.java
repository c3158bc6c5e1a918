// Stand-in for net.minecraft.world.item.CreativeModeTab (the mod's build host): only the type creative tab keys are typed by.
package net.minecraft.world.item;

public class CreativeModeTab {
}
