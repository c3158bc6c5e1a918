/*
 * Carries a list of block positions from server to client. encode writes the count and then x, y
 * and z of each position; decode reads them back in that same order into a new list; handle queues
 * that list on the receiving thread for the client-side ore highlight dispatch.
 */
package com.evtenor.mechamarurevivalcompat.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client list of ore positions for the drill's ore ping, written as a count and the
 * positions.
 */
public final class OreHighlightPacket {
    private final List<BlockPos> positions;

    public OreHighlightPacket(List<BlockPos> positions) {
        // A null list becomes an empty one, so encode always has a list to write, and then writes
        // a count of zero.
        this.positions = positions == null ? List.of() : positions;
    }

    public static void encode(OreHighlightPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.positions.size());
        for (BlockPos pos : msg.positions) {
            buf.m_130130_(pos.m_123341_());
            buf.m_130130_(pos.m_123342_());
            buf.m_130130_(pos.m_123343_());
        }
    }

    public static OreHighlightPacket decode(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        List<BlockPos> positions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            positions.add(new BlockPos(buf.m_130242_(), buf.m_130242_(), buf.m_130242_()));
        }
        return new OreHighlightPacket(positions);
    }

    public static void handle(OreHighlightPacket msg, java.util.function.Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> ClientPacketDispatch.run(ClientPacketDispatch.ORE_HIGHLIGHTS, msg.positions));
        ctx.get().setPacketHandled(true);
    }
}
