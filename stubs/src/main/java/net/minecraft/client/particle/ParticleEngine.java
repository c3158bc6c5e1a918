// Stand-in for net.minecraft.client.particle.ParticleEngine (the mod's build host): the client's live particle collections.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Queue;

public class ParticleEngine {
    // The three collections keep these names: the mod's ParticleEngineAccessor mixin reads them live.
    private final Map<ParticleRenderType, Queue<Particle>> particles = new IdentityHashMap<>();
    private final Queue<Particle> particlesToAdd = new ArrayDeque<>();
    private final Queue<TrackingEmitter> trackingEmitters = new ArrayDeque<>();

    // add: emitters are tracked apart; other particles wait for the next tick to join their group
    public void m_107344_(Particle particle) {
        // Minecraft queues every added particle; emitters enter its list only through
        // createTrackingEmitter.
        if (particle instanceof TrackingEmitter emitter) {
            trackingEmitters.add(emitter);
        } else {
            particlesToAdd.add(particle);
        }
    }

    // tick: drops removed particles and emitters, then moves the waiting particles into their groups
    public void m_107388_() {
        // Nothing is ticked here, only pruned.
        trackingEmitters.removeIf(emitter -> !emitter.m_107276_());
        for (Queue<Particle> queue : particles.values()) {
            queue.removeIf(particle -> !particle.m_107276_());
        }
        Particle next;
        while ((next = particlesToAdd.poll()) != null) {
            if (next.m_107276_()) {
                particles.computeIfAbsent(next.m_7556_(), type -> new ArrayDeque<>()).add(next);
            }
        }
    }

    // Stand-in only (tests): the live collections, the same the mod's accessor reads.
    public Map<ParticleRenderType, Queue<Particle>> standinParticles() {
        return particles;
    }

    public Queue<Particle> standinParticlesToAdd() {
        return particlesToAdd;
    }

    public Queue<TrackingEmitter> standinTrackingEmitters() {
        return trackingEmitters;
    }
}
