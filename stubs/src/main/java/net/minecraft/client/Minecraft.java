// Stand-in for net.minecraft.client.Minecraft (the mod's build host): the one client: player, level, screen, options, window.
package net.minecraft.client;

public class Minecraft {
}
