/*
 * Server-to-client message asking the client to reset one entity, named by its network id, to a
 * given health, with three boolean flags. The reset itself runs in ClientPacketDispatch under the
 * key reset_entity_state; this class only carries and serializes the fields.
 */
package com.evtenor.mechamarurevivalcompat.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class ResetClientEntityStatePacket {
    private final int entityId;
    private final float health;
    private final boolean clearFire;
    private final boolean resetDeath;
    private final boolean refreshDimensions;

    /**
     * Short form that sets all three flags to true.
     */
    public ResetClientEntityStatePacket(int entityId, float health) {
        this(entityId, health, true, true, true);
    }

    public ResetClientEntityStatePacket(int entityId, float health, boolean clearFire, boolean resetDeath, boolean refreshDimensions) {
        this.entityId = entityId;
        this.health = health;
        this.clearFire = clearFire;
        this.resetDeath = resetDeath;
        this.refreshDimensions = refreshDimensions;
    }

    public static void encode(ResetClientEntityStatePacket msg, FriendlyByteBuf buf) {
        // This order is the wire format: entity id, health, then the three flags. decode must read
        // in exactly this order.
        buf.m_130130_(msg.entityId);
        buf.writeFloat(msg.health);
        buf.writeBoolean(msg.clearFire);
        buf.writeBoolean(msg.resetDeath);
        buf.writeBoolean(msg.refreshDimensions);
    }

    public static ResetClientEntityStatePacket decode(FriendlyByteBuf buf) {
        return new ResetClientEntityStatePacket(buf.m_130242_(), buf.readFloat(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(ResetClientEntityStatePacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        // Arguments are positional, so their order must match what the reset_entity_state handler
        // expects.
        ctx.get().enqueueWork(() -> ClientPacketDispatch.run("reset_entity_state", msg.entityId, msg.health, msg.clearFire, msg.resetDeath, msg.refreshDimensions));
        ctx.get().setPacketHandled(true);
    }
}
