/*
 * Client-to-server message that stores a new yaw and pitch for one camera of the sending player
 * through MechamaruCameraManager.updateCameraAngle. The id goes first on the wire, then yaw and
 * pitch as floats. The angles are not clamped here, so any range check belongs to the manager.
 */
package com.evtenor.mechamarurevivalcompat.network;

import com.evtenor.mechamarurevivalcompat.camera.MechamaruCameraManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class SaveCameraAnglePacket {
    private final String id;
    private final float yaw;
    private final float pitch;

    public SaveCameraAnglePacket(String id, float yaw, float pitch) {
        // A null id becomes an empty string before it is sent.
        this.id = id == null ? "" : id;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public static void encode(SaveCameraAnglePacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.id, 64);
        buf.writeFloat(msg.yaw);
        buf.writeFloat(msg.pitch);
    }

    public static SaveCameraAnglePacket decode(FriendlyByteBuf buf) {
        return new SaveCameraAnglePacket(buf.m_130136_(64), buf.readFloat(), buf.readFloat());
    }

    public static void handle(SaveCameraAnglePacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        var context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending player there is no owner to update, so the angle is dropped.
            if (player == null) return;
            MechamaruCameraManager.updateCameraAngle(player, msg.id, msg.yaw, msg.pitch);
        });
        context.setPacketHandled(true);
    }
}
