// Stand-in for net.minecraft.client.particle.TrackingEmitter (the mod's build host): an emitter that follows an entity.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public class TrackingEmitter extends Particle {
    // read by the mod through its TrackingEmitterAccessor mixin (name must stay "entity")
    private final Entity entity;

    public TrackingEmitter(ClientLevel level, Entity entity) {
        super(level, entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        this.entity = entity;
    }
}
