// Stand-in for net.minecraft.network.protocol.game.ClientboundSoundPacket (the mod's build host): tells a client to play a sound (only holds its values).
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Only keeps the sound, source, position, volume, pitch and seed in public fields; unlike the
 * game's packet it has no encoding, and positions stay exact rather than rounded to eighths of a
 * block.
 */
public class ClientboundSoundPacket {
    public final Holder<SoundEvent> standinSound;
    public final SoundSource standinSource;
    public final double standinX, standinY, standinZ;
    public final float standinVolume, standinPitch;
    public final long standinSeed;

    public ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z,
                                  float volume, float pitch, long seed) {
        this.standinSound = sound;
        this.standinSource = source;
        this.standinX = x;
        this.standinY = y;
        this.standinZ = z;
        this.standinVolume = volume;
        this.standinPitch = pitch;
        this.standinSeed = seed;
    }
}
