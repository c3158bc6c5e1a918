// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl (the mod's build host): the server's end of a player's play connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final Connection f_9742_;
    public ServerPlayer standinPlayer;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.f_9742_ = connection;
        this.standinPlayer = player;
    }

    // send(packet): the packet goes to the client (recorded on the connection).
    public void m_9829_(Object packet) {
        f_9742_.standinSent.add(packet);
    }

    // teleport(x, y, z, yaw, pitch): moves the player on the server; the client follows.
    public void m_9774_(double x, double y, double z, float yaw, float pitch) {
        // Moves at once; the real one waits for the client's confirmation.
        standinPlayer.m_7678_(x, y, z, yaw, pitch);
    }
}
