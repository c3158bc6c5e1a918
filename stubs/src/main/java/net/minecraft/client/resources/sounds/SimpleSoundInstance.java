// Stand-in for net.minecraft.client.resources.sounds.SimpleSoundInstance (the mod's build host): a sound to play; nothing is played.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance {
    private final SoundEvent sound;
    private final float pitch;
    private final float volume;

    public SimpleSoundInstance(SoundEvent sound, float pitch, float volume) {
        this.sound = sound;
        this.pitch = pitch;
        this.volume = volume;
    }

    // forUI(sound, pitch, volume)
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, pitch, volume);
    }

    @Override
    public String toString() {
        return "SimpleSoundInstance[" + sound + " pitch=" + pitch + " volume=" + volume + "]";
    }
}
