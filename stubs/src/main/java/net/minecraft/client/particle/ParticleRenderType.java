// Stand-in for net.minecraft.client.particle.ParticleRenderType (the mod's build host): the key particles are grouped by in the engine.
package net.minecraft.client.particle;

public interface ParticleRenderType {
    // Stand-in only: the one group every stand-in particle renders in.
    ParticleRenderType STANDIN_DEFAULT = new ParticleRenderType() {
        @Override
        public String toString() {
            return "standin_default";
        }
    };
}
