/*
 * Removes particles and entity-tracking emitters near given points, through mixin accessor
 * interfaces into the particle engine. A queued cleanup runs at once and then on each of the next
 * eight END-phase client ticks. Queuing again for the same entity id replaces the pending cleanup
 * and restarts its count. While ScoutEnergyHud reports the cloak as active, each tick also clears
 * particles around the local f_91074_ and the emitters tied to it. The tick handler is registered
 * on the Forge bus the first time any entry point runs.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.evtenor.mechamarurevivalcompat.mixin.ParticleEngineAccessor;
import com.evtenor.mechamarurevivalcompat.mixin.TrackingEmitterAccessor;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.TrackingEmitter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ClientParticleCleaner {
    /**
     * Example: one immediate pass plus tick passes with 8, 7, ..., 1 remaining gives nine passes
     * in all.
     */
    private static final int CLEANUP_TICKS = 8;
    /**
     * This is a squared distance, so the radius is 3 blocks.
     */
    private static final double CLEANUP_RADIUS_SQR = 9.0;
    /**
     * Keyed by entity id, so put replaces any pending cleanup for that id. The tick loop removes
     * and rewrites entries through the entry-set iterator.
     */
    private static final Map<Integer, PendingCleanup> PENDING_CLEANUPS = new ConcurrentHashMap<>();
    /**
     * Keeps the class from being registered on the event bus more than once.
     */
    private static boolean registered;

    private ClientParticleCleaner() {
    }

    public static void queueEntityCleanup(int entityId, Vec3 location) {
        queueCleanup(new PendingCleanup(entityId, location, null, CLEANUP_TICKS));
    }

    public static void queueTransferCleanup(int entityId, Vec3 activeBodyLocation, Vec3 parkedBodyLocation) {
        queueCleanup(new PendingCleanup(entityId, activeBodyLocation, parkedBodyLocation, CLEANUP_TICKS));
    }

    /**
     * Runs a single pass now; later passes depend on ScoutEnergyHud.isCloakActive in the tick
     * handler.
     */
    public static void keepLocalCloakClean() {
        ensureRegistered();
        runLocalCloakCleanup(Minecraft.m_91087_());
    }

    private static void queueCleanup(PendingCleanup cleanup) {
        ensureRegistered();
        PENDING_CLEANUPS.put(cleanup.entityId(), cleanup);
        // The first pass runs immediately rather than waiting for the next tick.
        runCleanup(Minecraft.m_91087_(), cleanup);
    }

    private static void ensureRegistered() {
        if (!registered) {
            registered = true;
            // Registering the class, not an instance, subscribes only its static @SubscribeEvent
            // methods.
            MinecraftForge.EVENT_BUS.register(ClientParticleCleaner.class);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Without a f_91073_, every pending cleanup is dropped instead of being carried over.
        if (minecraft.f_91073_ == null) {
            PENDING_CLEANUPS.clear();
            return;
        }

        Iterator<Map.Entry<Integer, PendingCleanup>> iterator = PENDING_CLEANUPS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, PendingCleanup> entry = iterator.next();
            PendingCleanup cleanup = entry.getValue();
            runCleanup(minecraft, cleanup);
            // The entry is removed after its pass with one tick left; otherwise it is replaced by
            // a copy holding one fewer tick.
            if (cleanup.ticksRemaining() <= 1) {
                iterator.remove();
            } else {
                entry.setValue(cleanup.withOneFewerTick());
            }
        }

        if (ScoutEnergyHud.isCloakActive()) {
            runLocalCloakCleanup(minecraft);
        }
    }

    private static void runLocalCloakCleanup(Minecraft minecraft) {
        if (minecraft.f_91074_ == null) {
            return;
        }

        // The primary point is m_20182_ raised by half of m_20206_, and the secondary point is
        // m_20182_ itself. ticksRemaining is 1 because this cleanup is never queued.
        Vec3 center = minecraft.f_91074_.m_20182_().m_82520_(0.0D, minecraft.f_91074_.m_20206_() * 0.5D, 0.0D);
        runCleanup(minecraft, new PendingCleanup(minecraft.f_91074_.m_19879_(), center, minecraft.f_91074_.m_20182_(), 1));
    }

    private static void runCleanup(Minecraft minecraft, PendingCleanup cleanup) {
        if (minecraft.f_91073_ == null || minecraft.f_91061_ == null) {
            return;
        }

        try {
            // Emitters are matched by entity id. Particles, both live ones and those waiting to be
            // added, are matched by distance only, whichever entity spawned them.
            ParticleEngineAccessor accessor = (ParticleEngineAccessor) minecraft.f_91061_;
            removeTrackingEmitters(accessor.mechamaruAdditions$trackingEmitters(), cleanup);
            removeParticles(accessor.mechamaruAdditions$particles().values(), cleanup);
            removeParticles(accessor.mechamaruAdditions$particlesToAdd(), cleanup);
        } catch (ClassCastException | LinkageError ignored) {
            // Accessor mixin unavailable; skip the cleanup
        }
    }

    private static void removeTrackingEmitters(Queue<TrackingEmitter> emitters, PendingCleanup cleanup) {
        if (emitters == null) {
            return;
        }

        // Null emitters are dropped as well. Matching ones get m_107274_ called before they leave
        // the queue.
        emitters.removeIf(emitter -> {
            if (emitter == null) {
                return true;
            }

            // A ClassCastException from this cast is caught in runCleanup.
            Entity entity = ((TrackingEmitterAccessor) emitter).mechamaruAdditions$entity();
            boolean remove = entity != null && entity.m_19879_() == cleanup.entityId();
            if (remove) {
                emitter.m_107274_();
            }
            return remove;
        });
    }

    private static void removeParticles(Collection<Queue<Particle>> queues, PendingCleanup cleanup) {
        if (queues == null) {
            return;
        }

        for (Queue<Particle> queue : queues) {
            removeParticles(queue, cleanup);
        }
    }

    private static void removeParticles(Queue<Particle> queue, PendingCleanup cleanup) {
        if (queue == null) {
            return;
        }

        queue.removeIf(particle -> {
            if (particle == null) {
                return true;
            }

            boolean remove = cleanup.isNear(centerOf(particle));
            if (remove) {
                particle.m_107274_();
            }
            return remove;
        });
    }

    /**
     * A particle without a bounding box counts as centred at the origin, so it is removed only if
     * a cleanup point lies within 3 blocks of 0,0,0.
     */
    private static Vec3 centerOf(Particle particle) {
        if (particle == null) {
            return Vec3.f_82478_;
        }

        AABB box = particle.m_107277_();
        return box == null ? Vec3.f_82478_ : box.m_82399_();
    }

    /**
     * secondary may be null, and isNear then checks primary alone.
     */
    private record PendingCleanup(int entityId, Vec3 primary, Vec3 secondary, int ticksRemaining) {
        private PendingCleanup withOneFewerTick() {
            return new PendingCleanup(this.entityId, this.primary, this.secondary, this.ticksRemaining - 1);
        }

        private boolean isNear(Vec3 location) {
            // Example: with primary at (0,64,0), a particle centred at (2,64,2) has squared
            // distance 8, which is within 9, so it is removed.
            return isNear(location, this.primary) || this.secondary != null && isNear(location, this.secondary);
        }

        private static boolean isNear(Vec3 location, Vec3 target) {
            return target != null && location.m_82557_(target) <= CLEANUP_RADIUS_SQR;
        }
    }
}
