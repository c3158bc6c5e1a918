// Stand-in for net.minecraft.client.sounds.SoundManager (the mod's build host): plays nothing.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    // play: nothing is played
    public void m_120367_(SimpleSoundInstance sound) {
    }
}
