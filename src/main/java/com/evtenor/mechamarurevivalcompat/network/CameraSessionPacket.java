/*
 * Carries a camera request from a client to the server as an action code plus an id string, and on
 * the server routes it to one of four camera manager calls for the sending player. encode and
 * decode must write and read the two fields in the same order. The handler does its routing inside
 * the enqueued work, not directly in the network callback.
 */
package com.evtenor.mechamarurevivalcompat.network;

import com.evtenor.mechamarurevivalcompat.camera.MechamaruCameraManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class CameraSessionPacket {
  public static final int START = 0;
  public static final int STOP = 1;
  public static final int SNAPSHOT_CAMERA = 2;
  public static final int SNAPSHOT_PUPPET = 3;

  private final int action;
  private final String id;

  public CameraSessionPacket(int action, String id) {
    this.action = action;
    // A null id becomes the empty string, so encode always has a string to write.
    this.id = id == null ? "" : id;
  }

  public static void encode(CameraSessionPacket msg, FriendlyByteBuf buf) {
    buf.m_130130_(msg.action);
    // The same 64 is passed here and to the read in decode, so the two calls must stay equal.
    buf.m_130072_(msg.id, 64);
  }

  public static CameraSessionPacket decode(FriendlyByteBuf buf) {
    return new CameraSessionPacket(buf.m_130242_(), buf.m_130136_(64));
  }

  public static void handle(CameraSessionPacket msg, Supplier<NetworkEvent.Context> ctx) {
    ctx.get().enqueueWork(() -> {
      ServerPlayer sender = ctx.get().getSender();
      // Only packets that have a server-player sender are acted on; any action code other than the
      // four constants falls through and does nothing.
      if (sender == null) return;
      if (msg.action == START) {
        MechamaruCameraManager.startRemoteView(sender, msg.id);
      } else if (msg.action == STOP) {
        MechamaruCameraManager.stopRemoteView(sender);
      } else if (msg.action == SNAPSHOT_CAMERA) {
        MechamaruCameraManager.startRemoteCameraSnapshot(sender, msg.id);
      } else if (msg.action == SNAPSHOT_PUPPET) {
        MechamaruCameraManager.startRemotePuppetSnapshot(sender, msg.id);
      }
    });
    ctx.get().setPacketHandled(true);
  }
}
