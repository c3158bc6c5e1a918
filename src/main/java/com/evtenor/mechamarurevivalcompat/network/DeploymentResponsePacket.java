/*
 * Carries a client's answer to a deployment request to the server: the request UUID, a chosen
 * puppet uuid string and a denied flag. The handler passes these to the deployment manager for the
 * sending player.
 */
package com.evtenor.mechamarurevivalcompat.network;

import com.evtenor.mechamarurevivalcompat.puppet.PuppetDeploymentManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class DeploymentResponsePacket {
  private final UUID requestId;
  private final String puppetUuid;
  private final boolean denied;

  public DeploymentResponsePacket(UUID requestId, String puppetUuid, boolean denied) {
    this.requestId = requestId;
    this.puppetUuid = puppetUuid == null ? "" : puppetUuid;
    this.denied = denied;
  }

  public static void encode(DeploymentResponsePacket msg, FriendlyByteBuf buf) {
    buf.m_130077_(msg.requestId);
    // The same 64 is passed here and to the read in decode, so the two must stay equal.
    buf.m_130072_(msg.puppetUuid, 64);
    buf.writeBoolean(msg.denied);
  }

  public static DeploymentResponsePacket decode(FriendlyByteBuf buf) {
    return new DeploymentResponsePacket(buf.m_130259_(), buf.m_130136_(64), buf.readBoolean());
  }

  public static void handle(DeploymentResponsePacket msg, Supplier<NetworkEvent.Context> ctx) {
    ctx.get().enqueueWork(() -> {
      ServerPlayer sender = ctx.get().getSender();
      // Without a server-player sender, the response is dropped.
      if (sender != null) {
        PuppetDeploymentManager.respond(sender, msg.requestId, msg.puppetUuid, msg.denied);
      }
    });
    ctx.get().setPacketHandled(true);
  }
}
