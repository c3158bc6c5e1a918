/*
 * Tells a client whether an entity is being carried, identifying it by both its numeric id and its
 * UUID. The handler forwards those three values unchanged to the client dispatcher inside the
 * enqueued work.
 */
package com.evtenor.mechamarurevivalcompat.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class CarriedBodyStatePacket {
  private final int entityId;
  private final UUID entityUuid;
  private final boolean carried;

  public CarriedBodyStatePacket(int entityId, UUID entityUuid, boolean carried) {
    this.entityId = entityId;
    this.entityUuid = entityUuid;
    this.carried = carried;
  }

  public static void encode(CarriedBodyStatePacket msg, FriendlyByteBuf buf) {
    buf.m_130130_(msg.entityId);
    buf.m_130077_(msg.entityUuid);
    buf.writeBoolean(msg.carried);
  }

  public static CarriedBodyStatePacket decode(FriendlyByteBuf buf) {
    // Reads int, UUID and boolean in the order encode writes them, so a change to one side needs
    // the same change to the other.
    return new CarriedBodyStatePacket(buf.m_130242_(), buf.m_130259_(), buf.readBoolean());
  }

  public static void handle(CarriedBodyStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
    ctx.get().enqueueWork(() -> ClientPacketDispatch.run(
            ClientPacketDispatch.CARRIED_BODY_STATE,
            msg.entityId,
            msg.entityUuid,
            msg.carried
    ));
    ctx.get().setPacketHandled(true);
  }
}
