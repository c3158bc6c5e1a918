/*
 * Tells the client which puppet the player controls, or that control has ended, using the puppet's
 * uuid, name and variant strings plus two flags, and forwards all five to the client dispatcher.
 * The shorter constructors fill the missing strings with the empty string and set closeMonitor
 * equal to controlling, so only the five-argument form lets the two flags differ. decode treats
 * the trailing flag as optional, so a buffer that ends right after controlling still decodes.
 */
package com.evtenor.mechamarurevivalcompat.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class ControlledPuppetStatePacket {
  private final String puppetUuid;
  private final String puppetName;
  private final String variant;
  private final boolean controlling;
  private final boolean closeMonitor;

  public ControlledPuppetStatePacket(String puppetUuid, boolean controlling) {
    // For example, new ControlledPuppetStatePacket(id, false) yields an empty name and variant,
    // with controlling and closeMonitor both false.
    this(puppetUuid, "", "", controlling, controlling);
  }

  public ControlledPuppetStatePacket(String puppetUuid, String puppetName, boolean controlling) {
    this(puppetUuid, puppetName, "", controlling, controlling);
  }

  public ControlledPuppetStatePacket(String puppetUuid, String puppetName, String variant, boolean controlling) {
    this(puppetUuid, puppetName, variant, controlling, controlling);
  }

  public ControlledPuppetStatePacket(String puppetUuid, String puppetName, String variant, boolean controlling, boolean closeMonitor) {
    // Nulls become empty strings, so encode never has a null to write.
    this.puppetUuid = puppetUuid == null ? "" : puppetUuid;
    this.puppetName = puppetName == null ? "" : puppetName;
    this.variant = variant == null ? "" : variant;
    this.controlling = controlling;
    this.closeMonitor = closeMonitor;
  }

  public static void encode(ControlledPuppetStatePacket msg, FriendlyByteBuf buf) {
    buf.m_130070_(msg.puppetUuid);
    buf.m_130070_(msg.puppetName);
    buf.m_130070_(msg.variant);
    buf.writeBoolean(msg.controlling);
    buf.writeBoolean(msg.closeMonitor);
  }

  public static ControlledPuppetStatePacket decode(FriendlyByteBuf buf) {
    String puppetUuid = buf.m_130277_();
    String puppetName = buf.m_130277_();
    String variant = buf.m_130277_();
    // The reads so far follow encode's order: three strings, then controlling.
    boolean controlling = buf.readBoolean();
    // closeMonitor is optional on the wire; it defaults to controlling when absent.
    boolean closeMonitor = buf.readableBytes() > 0 ? buf.readBoolean() : controlling;
    return new ControlledPuppetStatePacket(puppetUuid, puppetName, variant, controlling, closeMonitor);
  }

  public static void handle(ControlledPuppetStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
    ctx.get().enqueueWork(() -> ClientPacketDispatch.run(
            ClientPacketDispatch.CONTROLLED_PUPPET_STATE,
            msg.puppetUuid,
            msg.puppetName,
            msg.variant,
            msg.controlling,
            msg.closeMonitor
    ));
    ctx.get().setPacketHandled(true);
  }
}
