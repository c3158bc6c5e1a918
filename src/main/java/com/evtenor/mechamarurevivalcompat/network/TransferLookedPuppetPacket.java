/*
 * Client-to-server request to move the sending player into a puppet picked by entity network id
 * rather than by uuid. Like the select-by-uuid request, it stops the remote camera view before
 * handing off to AtomicTransferHandler.transferToLookedPuppet on the server thread.
 */
package com.evtenor.mechamarurevivalcompat.network;

import com.evtenor.mechamarurevivalcompat.AtomicTransferHandler;
import com.evtenor.mechamarurevivalcompat.camera.MechamaruCameraManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class TransferLookedPuppetPacket {
    private final int entityId;

    public TransferLookedPuppetPacket(int entityId) {
        this.entityId = entityId;
    }

    public static void encode(TransferLookedPuppetPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
    }

    public static TransferLookedPuppetPacket decode(FriendlyByteBuf buf) {
        // The id arrives from the client as it is; this class does no lookup or range check.
        return new TransferLookedPuppetPacket(buf.m_130242_());
    }

    public static void handle(TransferLookedPuppetPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                // Same order as the select-by-uuid request: the remote view is stopped first, then
                // the transfer runs.
                MechamaruCameraManager.stopRemoteView(player);
                AtomicTransferHandler.transferToLookedPuppet(player, msg.entityId);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
