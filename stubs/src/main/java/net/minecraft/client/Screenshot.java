// Stand-in for net.minecraft.client.Screenshot (the mod's build host): screenshots (nothing is captured).
package net.minecraft.client;

public class Screenshot {
}
