/*
 * Server-to-client message describing two entities in a transfer, the player and a body, each with
 * a network id, position and rotation, plus a flash flag. The client handles all thirteen values
 * under the key transfer_visuals. Positions travel as doubles and rotations as floats, so the
 * client gets the server's exact coordinates.
 */
package com.evtenor.mechamarurevivalcompat.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class TransferVisualsPacket {
    /**
     * Network id of the player entity; it is written with the same buffer call as bodyId.
     */
    private final int playerId;
    private final double playerX;
    private final double playerY;
    private final double playerZ;
    private final float playerYaw;
    private final float playerPitch;
    /**
     * The body fields mirror the player fields one for one.
     */
    private final int bodyId;
    private final double bodyX;
    private final double bodyY;
    private final double bodyZ;
    private final float bodyYaw;
    private final float bodyPitch;
    private final boolean flash;

    public TransferVisualsPacket(int playerId, double playerX, double playerY, double playerZ, float playerYaw, float playerPitch,
                                 int bodyId, double bodyX, double bodyY, double bodyZ, float bodyYaw, float bodyPitch, boolean flash) {
        this.playerId = playerId;
        this.playerX = playerX;
        this.playerY = playerY;
        this.playerZ = playerZ;
        this.playerYaw = playerYaw;
        this.playerPitch = playerPitch;
        this.bodyId = bodyId;
        this.bodyX = bodyX;
        this.bodyY = bodyY;
        this.bodyZ = bodyZ;
        this.bodyYaw = bodyYaw;
        this.bodyPitch = bodyPitch;
        this.flash = flash;
    }

    public static void encode(TransferVisualsPacket msg, FriendlyByteBuf buf) {
        // The wire layout is two identical blocks of id, x, y, z, yaw and pitch, followed by
        // flash. A field added to one block must go in the same place in encode, decode and the
        // constructor.
        buf.m_130130_(msg.playerId);
        buf.writeDouble(msg.playerX);
        buf.writeDouble(msg.playerY);
        buf.writeDouble(msg.playerZ);
        buf.writeFloat(msg.playerYaw);
        buf.writeFloat(msg.playerPitch);
        buf.m_130130_(msg.bodyId);
        buf.writeDouble(msg.bodyX);
        buf.writeDouble(msg.bodyY);
        buf.writeDouble(msg.bodyZ);
        buf.writeFloat(msg.bodyYaw);
        buf.writeFloat(msg.bodyPitch);
        buf.writeBoolean(msg.flash);
    }

    public static TransferVisualsPacket decode(FriendlyByteBuf buf) {
        // The argument order equals the write order, and Java evaluates arguments left to right,
        // so each read lands on the field written at that position. Swapping a double and a float
        // would misread everything after it, because a double takes 8 bytes and a float 4.
        return new TransferVisualsPacket(
                buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(),
                buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(),
                buf.readBoolean()
        );
    }

    public static void handle(TransferVisualsPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        // These arguments are positional too, so the client's transfer_visuals handler must take
        // them in this same order.
        ctx.get().enqueueWork(() -> ClientPacketDispatch.run("transfer_visuals", msg.playerId, msg.playerX, msg.playerY, msg.playerZ, msg.playerYaw, msg.playerPitch,
                msg.bodyId, msg.bodyX, msg.bodyY, msg.bodyZ, msg.bodyYaw, msg.bodyPitch, msg.flash));
        ctx.get().setPacketHandled(true);
    }
}
