/*
 * Sends the client a position, a puppet name, an impact flag and a duration in ticks for the
 * deployment visual, and forwards all six values to the client dispatcher. Every construction
 * path, including decode, passes through the duration clamp in the six-argument constructor.
 */
package com.evtenor.mechamarurevivalcompat.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class DeploymentVisualPacket {
  private final double x;
  private final double y;
  private final double z;
  private final String puppetName;
  private final boolean impact;
  private final int durationTicks;

  public DeploymentVisualPacket(double x, double y, double z, String puppetName, boolean impact) {
    // The default duration is 72 ticks for an impact and 150 ticks otherwise.
    this(x, y, z, puppetName, impact, impact ? 72 : 150);
  }

  public DeploymentVisualPacket(double x, double y, double z, String puppetName, boolean impact, int durationTicks) {
    this.x = x;
    this.y = y;
    this.z = z;
    this.puppetName = puppetName == null ? "" : puppetName;
    this.impact = impact;
    // The duration is at least 20: a requested 5 becomes 20, while 72 stays 72. Because decode
    // goes through this constructor, received values are clamped again.
    this.durationTicks = Math.max(20, durationTicks);
  }

  public static void encode(DeploymentVisualPacket msg, FriendlyByteBuf buf) {
    buf.writeDouble(msg.x);
    buf.writeDouble(msg.y);
    buf.writeDouble(msg.z);
    buf.m_130070_(msg.puppetName);
    buf.writeBoolean(msg.impact);
    buf.m_130130_(msg.durationTicks);
  }

  public static DeploymentVisualPacket decode(FriendlyByteBuf buf) {
    // Reads three doubles, then a string, a boolean and an int, in encode's order.
    return new DeploymentVisualPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.m_130277_(), buf.readBoolean(), buf.m_130242_());
  }

  public static void handle(DeploymentVisualPacket msg, Supplier<NetworkEvent.Context> ctx) {
    ctx.get().enqueueWork(() -> ClientPacketDispatch.run(
            ClientPacketDispatch.DEPLOYMENT_VISUAL,
            msg.x,
            msg.y,
            msg.z,
            msg.puppetName,
            msg.impact,
            msg.durationTicks
    ));
    ctx.get().setPacketHandled(true);
  }
}
