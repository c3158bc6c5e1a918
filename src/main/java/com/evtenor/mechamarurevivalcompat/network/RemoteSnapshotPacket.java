/*
 * Carries a snapshot view request from server to client as three strings, three doubles and two
 * floats. decode passes its reads straight into the constructor, so encode, decode and the
 * constructor must keep the same field order. handle queues all eight values for the client
 * dispatch on the main thread and marks the packet handled.
 */
package com.evtenor.mechamarurevivalcompat.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client request to show a remote snapshot view from a point: its key, name, dimension,
 * position and angles.
 */
public final class RemoteSnapshotPacket {
    private final String key;
    private final String name;
    private final String dimension;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public RemoteSnapshotPacket(String key, String name, String dimension, double x, double y, double z, float yaw, float pitch) {
        // Null strings become empty ones so encode never has a null to write, which means the
        // receiver cannot tell a missing key from an empty one.
        this.key = key == null ? "" : key;
        this.name = name == null ? "" : name;
        this.dimension = dimension == null ? "" : dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public static void encode(RemoteSnapshotPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.key);
        buf.m_130070_(msg.name);
        buf.m_130070_(msg.dimension);
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
        buf.writeFloat(msg.yaw);
        buf.writeFloat(msg.pitch);
    }

    public static RemoteSnapshotPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the reads follow the written order: key,
        // name, dimension, x, y, z, yaw, pitch.
        return new RemoteSnapshotPacket(buf.m_130277_(), buf.m_130277_(), buf.m_130277_(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(RemoteSnapshotPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> ClientPacketDispatch.run(ClientPacketDispatch.REMOTE_SNAPSHOT,
                msg.key, msg.name, msg.dimension, msg.x, msg.y, msg.z, msg.yaw, msg.pitch));
        ctx.get().setPacketHandled(true);
    }
}
