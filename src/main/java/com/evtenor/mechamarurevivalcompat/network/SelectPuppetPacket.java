/*
 * Client-to-server request to move the sending player into a puppet chosen by its uuid string. On
 * the server thread it first ends any remote camera view, then asks AtomicTransferHandler to
 * perform the transfer.
 */
package com.evtenor.mechamarurevivalcompat.network;

import com.evtenor.mechamarurevivalcompat.AtomicTransferHandler;
import com.evtenor.mechamarurevivalcompat.camera.MechamaruCameraManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class SelectPuppetPacket {
    private final String puppetUuid;

    public SelectPuppetPacket(String puppetUuid) {
        this.puppetUuid = puppetUuid;
    }

    public static void encode(SelectPuppetPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.puppetUuid, 64);
    }

    public static SelectPuppetPacket decode(FriendlyByteBuf buf) {
        return new SelectPuppetPacket(buf.m_130136_(64));
    }

    public static void handle(SelectPuppetPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                // stopRemoteView returns before transferToSelectedPuppet is called, so swapping
                // these calls would change the state the transfer sees.
                MechamaruCameraManager.stopRemoteView(player);
                AtomicTransferHandler.transferToSelectedPuppet(player, msg.puppetUuid);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
