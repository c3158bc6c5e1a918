// Stand-in for net.minecraftforge.eventbus.api.EventPriority (the mod's build host): listener order, first to last.
package net.minecraftforge.eventbus.api;

public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
