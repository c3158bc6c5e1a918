// Stand-in for net.minecraft.core.particles.SimpleParticleType (the mod's build host): a particle without options (nothing is shown).
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
    private final String id;

    public SimpleParticleType(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
