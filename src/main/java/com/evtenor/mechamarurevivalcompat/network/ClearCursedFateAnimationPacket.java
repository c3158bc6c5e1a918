/*
 * Carries a single entity id to the client and hands it to the dispatcher under the
 * clear-animation action, so the client-side code decides what to do for that entity.
 */
package com.evtenor.mechamarurevivalcompat.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class ClearCursedFateAnimationPacket {
  private final int entityId;

  public ClearCursedFateAnimationPacket(int entityId) {
    this.entityId = entityId;
  }

  public static void encode(ClearCursedFateAnimationPacket msg, FriendlyByteBuf buf) {
    buf.m_130130_(msg.entityId);
  }

  public static ClearCursedFateAnimationPacket decode(FriendlyByteBuf buf) {
    return new ClearCursedFateAnimationPacket(buf.m_130242_());
  }

  public static void handle(ClearCursedFateAnimationPacket msg, Supplier<NetworkEvent.Context> ctx) {
    // Dispatch happens inside the enqueued work, and on a non-client side the dispatcher returns
    // without doing anything.
    ctx.get().enqueueWork(() -> ClientPacketDispatch.run(
            ClientPacketDispatch.CLEAR_CURSED_FATE_ANIMATION,
            msg.entityId
    ));
    ctx.get().setPacketHandled(true);
  }
}
