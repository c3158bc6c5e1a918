// Stand-in for net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket (the mod's build host): tells a client an entity's motion (only holds its values).
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket {
    public final int standinEntityId;
    public final Vec3 standinMotion;

    public ClientboundSetEntityMotionPacket(Entity entity) {
        this.standinEntityId = entity.m_19879_();
        this.standinMotion = entity.m_20184_();
    }
}
