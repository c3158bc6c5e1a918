/*
 * Exposes three ParticleEngine fields by name through Mixin accessors: the per-ParticleRenderType
 * particle queues, the queue of particles to add, and the tracking emitters. Callers cast a
 * ParticleEngine to this interface to reach them.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import java.util.Map;
import java.util.Queue;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TrackingEmitter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ParticleEngine.class)
public interface ParticleEngineAccessor {

    @Accessor("particles")
    Map<ParticleRenderType, Queue<Particle>> mechamaruAdditions$particles();

    @Accessor("particlesToAdd")
    Queue<Particle> mechamaruAdditions$particlesToAdd();

    @Accessor("trackingEmitters")
    Queue<TrackingEmitter> mechamaruAdditions$trackingEmitters();
}
