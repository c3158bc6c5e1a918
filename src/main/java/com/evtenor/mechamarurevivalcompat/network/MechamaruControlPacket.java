/*
 * Sends a single action code from the client to the server. There the handler maps it to opening
 * the monitor, returning to the host, or opening the camera manager, each for the sending player.
 */
package com.evtenor.mechamarurevivalcompat.network;

import com.evtenor.mechamarurevivalcompat.AtomicTransferHandler;
import com.evtenor.mechamarurevivalcompat.camera.MechamaruCameraManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class MechamaruControlPacket {
  public static final int OPEN_MONITOR = 0;
  public static final int RETURN_TO_HOST = 1;
  public static final int OPEN_CAMERAS = 2;

  private final int action;

  public MechamaruControlPacket(int action) {
    this.action = action;
  }

  public static void encode(MechamaruControlPacket msg, FriendlyByteBuf buf) {
    buf.m_130130_(msg.action);
  }

  public static MechamaruControlPacket decode(FriendlyByteBuf buf) {
    return new MechamaruControlPacket(buf.m_130242_());
  }

  public static void handle(MechamaruControlPacket msg, Supplier<NetworkEvent.Context> ctx) {
    ctx.get().enqueueWork(() -> {
      ServerPlayer sender = ctx.get().getSender();
      // Packets with no server-player sender are ignored.
      if (sender == null) return;
      // The switch has no default, so an unknown code does nothing; the constant values 0 to 2 are
      // the contract with whatever sends this packet.
      switch (msg.action) {
        case OPEN_MONITOR -> AtomicTransferHandler.openMonitorFromTransferInput(sender);
        case RETURN_TO_HOST -> AtomicTransferHandler.returnToOriginalFromTransferInput(sender);
        case OPEN_CAMERAS -> MechamaruCameraManager.open(sender);
      }
    });
    ctx.get().setPacketHandled(true);
  }
}
