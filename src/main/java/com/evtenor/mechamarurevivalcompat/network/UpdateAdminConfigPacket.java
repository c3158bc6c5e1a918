/*
 * Client-to-server request to apply a set of admin config values for the sending player. It shares
 * its wire format with OpenAdminConfigPacket by calling that class's writeValues and readValues,
 * so any change to that format changes both packets together.
 */
package com.evtenor.mechamarurevivalcompat.network;

import com.evtenor.mechamarurevivalcompat.config.AdminConfigValues;
import com.evtenor.mechamarurevivalcompat.config.MechamaruAdminConfig;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class UpdateAdminConfigPacket {
    private final AdminConfigValues values;

    public UpdateAdminConfigPacket(AdminConfigValues values) { this.values = values; }

    public static void encode(UpdateAdminConfigPacket msg, FriendlyByteBuf buf) {
        OpenAdminConfigPacket.writeValues(buf, msg.values);
    }

    public static UpdateAdminConfigPacket decode(FriendlyByteBuf buf) {
        return new UpdateAdminConfigPacket(OpenAdminConfigPacket.readValues(buf));
    }

    public static void handle(UpdateAdminConfigPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // This handler only checks that a sender exists; everything else is left to
            // MechamaruAdminConfig.apply.
            if (player != null) MechamaruAdminConfig.apply(player, msg.values);
        });
        ctx.get().setPacketHandled(true);
    }
}
