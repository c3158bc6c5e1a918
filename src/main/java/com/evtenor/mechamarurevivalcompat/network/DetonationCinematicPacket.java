/*
 * Carries one wind-up tick count to the client and hands it to the dispatcher under the detonation
 * cinematic action.
 */
package com.evtenor.mechamarurevivalcompat.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class DetonationCinematicPacket {
  private final int windupTicks;

  public DetonationCinematicPacket(int windupTicks) {
    // The count is stored without checks, so zero or negative values reach the client as they are.
    this.windupTicks = windupTicks;
  }

  public static void encode(DetonationCinematicPacket msg, FriendlyByteBuf buf) {
    buf.m_130130_(msg.windupTicks);
  }

  public static DetonationCinematicPacket decode(FriendlyByteBuf buf) {
    return new DetonationCinematicPacket(buf.m_130242_());
  }

  public static void handle(DetonationCinematicPacket msg, Supplier<NetworkEvent.Context> ctx) {
    ctx.get().enqueueWork(() -> ClientPacketDispatch.run(
            ClientPacketDispatch.DETONATION_CINEMATIC,
            msg.windupTicks
    ));
    ctx.get().setPacketHandled(true);
  }
}
