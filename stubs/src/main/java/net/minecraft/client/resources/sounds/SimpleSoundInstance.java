// Stand-in for net.minecraft.client.resources.sounds.SimpleSoundInstance (the mod's build host): a sound to play (plays nothing).
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
