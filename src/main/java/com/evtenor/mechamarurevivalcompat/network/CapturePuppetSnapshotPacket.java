/*
 * Tells the client to capture a puppet snapshot by passing a source and a target uuid string to
 * the client dispatcher inside the enqueued work.
 */
package com.evtenor.mechamarurevivalcompat.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class CapturePuppetSnapshotPacket {
  private final String sourceUuid;
  private final String targetUuid;

  public CapturePuppetSnapshotPacket(String puppetUuid) {
    // With one id, the source and the target are the same puppet.
    this(puppetUuid, puppetUuid);
  }

  public CapturePuppetSnapshotPacket(String sourceUuid, String targetUuid) {
    // Null ids become empty strings before encode writes them.
    this.sourceUuid = sourceUuid == null ? "" : sourceUuid;
    this.targetUuid = targetUuid == null ? "" : targetUuid;
  }

  public static void encode(CapturePuppetSnapshotPacket msg, FriendlyByteBuf buf) {
    buf.m_130070_(msg.sourceUuid);
    buf.m_130070_(msg.targetUuid);
  }

  public static CapturePuppetSnapshotPacket decode(FriendlyByteBuf buf) {
    // Arguments are evaluated left to right, so source is read before target, matching encode.
    return new CapturePuppetSnapshotPacket(buf.m_130277_(), buf.m_130277_());
  }

  public static void handle(CapturePuppetSnapshotPacket msg, Supplier<NetworkEvent.Context> ctx) {
    ctx.get().enqueueWork(() -> ClientPacketDispatch.run(
            ClientPacketDispatch.CAPTURE_PUPPET_SNAPSHOT,
            msg.sourceUuid,
            msg.targetUuid
    ));
    ctx.get().setPacketHandled(true);
  }
}
