// Stand-in for net.minecraft.client.KeyMapping (the mod's build host): a key binding with a settable down state.
package net.minecraft.client;

public class KeyMapping {
}
