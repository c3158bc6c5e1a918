/*
 * Client-to-server request that tells PuppetTracker to drop a destroyed puppet, named by a uuid
 * string, for the sending player. The string is sent as it is and never parsed into a UUID here,
 * so any format check is left to removeDestroyedPuppet.
 */
package com.evtenor.mechamarurevivalcompat.network;

import com.evtenor.mechamarurevivalcompat.puppet.PuppetTracker;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class RemovePuppetPacket {
    private final String puppetUuid;

    public RemovePuppetPacket(String puppetUuid) {
        // Null becomes an empty string, which is then sent and passed on.
        this.puppetUuid = puppetUuid == null ? "" : puppetUuid;
    }

    public static void encode(RemovePuppetPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.puppetUuid, 64);
    }

    public static RemovePuppetPacket decode(FriendlyByteBuf buf) {
        return new RemovePuppetPacket(buf.m_130136_(64));
    }

    public static void handle(RemovePuppetPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Runs on the server thread; with no sender the request is dropped silently.
            if (player != null) PuppetTracker.removeDestroyedPuppet(player, msg.puppetUuid);
        });
        ctx.get().setPacketHandled(true);
    }
}
