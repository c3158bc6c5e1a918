/*
 * Carries a camera id from client to server; on the server thread it removes that camera for the
 * sending player and then calls MechamaruCameraManager.open for the same player.
 */
package com.evtenor.mechamarurevivalcompat.network;

import com.evtenor.mechamarurevivalcompat.camera.MechamaruCameraManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class RemoveCameraPacket {
    private final String id;

    public RemoveCameraPacket(String id) {
        // A null id is stored as an empty string, so encode never receives null.
        this.id = id == null ? "" : id;
    }

    public static void encode(RemoveCameraPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.id, 64);
    }

    public static RemoveCameraPacket decode(FriendlyByteBuf buf) {
        return new RemoveCameraPacket(buf.m_130136_(64));
    }

    public static void handle(RemoveCameraPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        var context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending player, for example when the packet arrives on the client side,
            // there is nothing to remove.
            if (player == null) return;
            MechamaruCameraManager.remove(player, msg.id);
            // open runs after remove, so it works on state where the camera is already gone.
            MechamaruCameraManager.open(player);
        });
        // The packet is marked handled at once; the queued work runs later on the main thread.
        context.setPacketHandled(true);
    }
}
