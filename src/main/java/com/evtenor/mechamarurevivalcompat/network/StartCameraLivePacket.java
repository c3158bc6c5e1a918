/*
 * Server-to-client message telling the client to begin a live view of one camera. It flattens a
 * CameraEntry field by field, adds a remote flag, and on arrival rebuilds the entry and passes
 * both to ClientPacketDispatch under start_camera_live.
 */
package com.evtenor.mechamarurevivalcompat.network;

import com.evtenor.mechamarurevivalcompat.camera.CameraEntry;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class StartCameraLivePacket {
    private final CameraEntry entry;
    private final boolean remote;

    public StartCameraLivePacket(CameraEntry entry, boolean remote) {
        this.entry = entry;
        this.remote = remote;
    }

    public static void encode(StartCameraLivePacket msg, FriendlyByteBuf buf) {
        CameraEntry entry = msg.entry;
        // Wire order is id, name, dimension, x, y, z, yaw, pitch, loaded, destroyed, last-seen
        // ticks, then remote, and decode must mirror it exactly. These string writes take no
        // length argument, unlike the calls that pass 64 in the client-to-server camera packets.
        buf.m_130070_(entry.id());
        buf.m_130070_(entry.name());
        buf.m_130070_(entry.dimension());
        buf.writeInt(entry.x());
        buf.writeInt(entry.y());
        buf.writeInt(entry.z());
        buf.writeFloat(entry.yaw());
        buf.writeFloat(entry.pitch());
        buf.writeBoolean(entry.loaded());
        buf.writeBoolean(entry.destroyed());
        buf.writeLong(entry.lastSeenTicks());
        buf.writeBoolean(msg.remote);
    }

    public static StartCameraLivePacket decode(FriendlyByteBuf buf) {
        // The constructor arguments follow the write order above, and Java evaluates arguments
        // left to right, so the buffer is consumed in sequence.
        CameraEntry entry = new CameraEntry(
                buf.m_130277_(), buf.m_130277_(), buf.m_130277_(),
                buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readFloat(), buf.readFloat(),
                buf.readBoolean(), buf.readBoolean(), buf.readLong()
        );
        // remote is read last because it was written after all the entry fields.
        return new StartCameraLivePacket(entry, buf.readBoolean());
    }

    public static void handle(StartCameraLivePacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> ClientPacketDispatch.run("start_camera_live", msg.entry, msg.remote));
        ctx.get().setPacketHandled(true);
    }
}
