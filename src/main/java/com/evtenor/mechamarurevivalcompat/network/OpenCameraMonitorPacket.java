/*
 * Sends a list of CameraEntry records as an entry count followed by eleven fields per entry, and
 * rebuilds the list on receipt. On the main thread, it then passes the list to
 * ClientPacketDispatch under "open_camera_monitor".
 */
package com.evtenor.mechamarurevivalcompat.network;

import com.evtenor.mechamarurevivalcompat.camera.CameraEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class OpenCameraMonitorPacket {
    private final List<CameraEntry> entries;

    public OpenCameraMonitorPacket(List<CameraEntry> entries) {
        // List.copyOf makes an unmodifiable snapshot, so later changes to the caller's list do not
        // reach the packet. It throws if the list or any element is null.
        this.entries = List.copyOf(entries);
    }

    /**
     * Per entry, the fields are written in a fixed order: id, name and dimension as strings; x, y
     * and z as ints; yaw and pitch as floats; two flags; and a long tick count. decode must read
     * them in exactly this order.
     */
    public static void encode(OpenCameraMonitorPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entries.size());
        for (CameraEntry entry : msg.entries) {
            buf.m_130070_(entry.id());
            buf.m_130070_(entry.name());
            buf.m_130070_(entry.dimension());
            buf.m_130130_(entry.x());
            buf.m_130130_(entry.y());
            buf.m_130130_(entry.z());
            buf.writeFloat(entry.yaw());
            buf.writeFloat(entry.pitch());
            buf.writeBoolean(entry.loaded());
            buf.writeBoolean(entry.destroyed());
            buf.writeLong(entry.lastSeenTicks());
        }
    }

    public static OpenCameraMonitorPacket decode(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        List<CameraEntry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates constructor arguments left to right, so the reads happen in wire
            // order and each lands in the matching CameraEntry position.
            entries.add(new CameraEntry(
                    buf.m_130277_(),
                    buf.m_130277_(),
                    buf.m_130277_(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readLong()
            ));
        }
        return new OpenCameraMonitorPacket(entries);
    }

    public static void handle(OpenCameraMonitorPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> ClientPacketDispatch.run("open_camera_monitor", msg.entries));
        ctx.get().setPacketHandled(true);
    }
}
