// Stand-in for net.minecraft.client.Options (the mod's build host): client options.
package net.minecraft.client;

public class Options {
}
