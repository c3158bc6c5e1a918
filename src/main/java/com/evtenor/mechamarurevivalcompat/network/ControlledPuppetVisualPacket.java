/*
 * Sends the client an entity id, a variant string and a controlling flag, and passes them
 * unchanged to the client dispatcher under the visual action inside the enqueued work.
 */
package com.evtenor.mechamarurevivalcompat.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class ControlledPuppetVisualPacket {
  private final int entityId;
  private final String variant;
  private final boolean controlling;

  public ControlledPuppetVisualPacket(int entityId, String variant, boolean controlling) {
    this.entityId = entityId;
    // A null variant is stored, and later written, as the empty string.
    this.variant = variant == null ? "" : variant;
    this.controlling = controlling;
  }

  public static void encode(ControlledPuppetVisualPacket msg, FriendlyByteBuf buf) {
    buf.m_130130_(msg.entityId);
    buf.m_130070_(msg.variant);
    buf.writeBoolean(msg.controlling);
  }

  public static ControlledPuppetVisualPacket decode(FriendlyByteBuf buf) {
    // Arguments are evaluated left to right, so the reads happen in the order encode wrote them:
    // int, string, boolean.
    return new ControlledPuppetVisualPacket(buf.m_130242_(), buf.m_130277_(), buf.readBoolean());
  }

  public static void handle(ControlledPuppetVisualPacket msg, Supplier<NetworkEvent.Context> ctx) {
    ctx.get().enqueueWork(() -> ClientPacketDispatch.run(
            ClientPacketDispatch.CONTROLLED_PUPPET_VISUAL,
            msg.entityId,
            msg.variant,
            msg.controlling
    ));
    ctx.get().setPacketHandled(true);
  }
}
