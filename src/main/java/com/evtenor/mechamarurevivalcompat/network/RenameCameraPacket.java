/*
 * Sends a camera id and a new name from client to server, where handle renames that camera for the
 * sending player on the main thread.
 */
package com.evtenor.mechamarurevivalcompat.network;

import com.evtenor.mechamarurevivalcompat.camera.MechamaruCameraManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server request that renames one of the sender's cameras.
 */
public final class RenameCameraPacket {
    private final String id;
    private final String name;

    public RenameCameraPacket(String id, String name) {
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
    }

    public static void encode(RenameCameraPacket msg, FriendlyByteBuf buf) {
        // Both strings are written with a limit of 64 and read with the same limit, so a change to
        // the limit has to be made in encode and decode together.
        buf.m_130072_(msg.id, 64);
        buf.m_130072_(msg.name, 64);
    }

    public static RenameCameraPacket decode(FriendlyByteBuf buf) {
        return new RenameCameraPacket(buf.m_130136_(64), buf.m_130136_(64));
    }

    public static void handle(RenameCameraPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // getSender is null when the packet did not come from a player, and then nothing is
            // renamed.
            if (player != null) MechamaruCameraManager.rename(player, msg.id, msg.name);
        });
        ctx.get().setPacketHandled(true);
    }
}
