// Stand-in for net.minecraft.core.particles.ParticleOptions (the mod's build host): a particle to send (nothing is shown).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
