// Stand-in for net.minecraft.sounds.SoundSource (the mod's build host): the volume category of a sound (nothing plays).
package net.minecraft.sounds;

public enum SoundSource {
    PLAYERS
}
