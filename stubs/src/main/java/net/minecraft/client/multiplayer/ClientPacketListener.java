// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (the mod's build host): the client's connection; answers player-list entries for players on the server.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> infos = new HashMap<>();

    // getPlayerInfo(uuid): the entry of a player online on the (integrated) server, or null
    @Nullable
    public PlayerInfo m_104949_(UUID id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // This asks the server's player list, not the entries the connection has received.
        ServerPlayer player = server == null || id == null ? null : server.m_6846_().m_11259_(id);
        if (player == null) {
            infos.remove(id);
            return null;
        }
        return infos.computeIfAbsent(id, key -> new PlayerInfo(player.m_36316_()));
    }
}
