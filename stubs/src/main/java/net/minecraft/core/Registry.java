// Stand-in for net.minecraft.core.Registry (the mod's build host): only the type registry keys are typed by.
package net.minecraft.core;

public interface Registry<T> {
}
