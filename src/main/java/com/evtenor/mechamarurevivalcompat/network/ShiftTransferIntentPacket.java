/*
 * Sends an empty message from client to server. Its arrival alone is the signal, which is passed
 * on the main thread to the transfer handler for the sending player.
 */
package com.evtenor.mechamarurevivalcompat.network;

import com.evtenor.mechamarurevivalcompat.AtomicTransferHandler;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server signal, with no fields, that the player sneak-cast the transfer to go back to the
 * parked body.
 */
public final class ShiftTransferIntentPacket {
    /**
     * Nothing is written, so decode reads nothing and builds a fresh instance.
     */
    public static void encode(ShiftTransferIntentPacket msg, FriendlyByteBuf buf) {
    }

    public static ShiftTransferIntentPacket decode(FriendlyByteBuf buf) {
        return new ShiftTransferIntentPacket();
    }

    public static void handle(ShiftTransferIntentPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) AtomicTransferHandler.acceptShiftTransferIntent(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
