/*
 * Client-to-server request to rename one of the sending player's puppets. It carries the puppet's
 * uuid string and the new name and hands both to PuppetTracker.renamePuppet on the server thread.
 */
package com.evtenor.mechamarurevivalcompat.network;

import com.evtenor.mechamarurevivalcompat.puppet.PuppetTracker;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class RenamePuppetPacket {
    private final String puppetUuid;
    private final String name;

    public RenamePuppetPacket(String puppetUuid, String name) {
        this.puppetUuid = puppetUuid == null ? "" : puppetUuid;
        // Both fields are null-guarded to empty strings, so an empty name, not null, reaches
        // renamePuppet.
        this.name = name == null ? "" : name;
    }

    public static void encode(RenamePuppetPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.puppetUuid, 64);
        // The name is written after the uuid, and decode reads them in the same order; both calls
        // pass 64.
        buf.m_130072_(msg.name, 64);
    }

    public static RenamePuppetPacket decode(FriendlyByteBuf buf) {
        return new RenamePuppetPacket(buf.m_130136_(64), buf.m_130136_(64));
    }

    public static void handle(RenamePuppetPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) PuppetTracker.renamePuppet(player, msg.puppetUuid, msg.name);
        });
        ctx.get().setPacketHandled(true);
    }
}
