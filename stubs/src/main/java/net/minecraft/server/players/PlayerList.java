// Stand-in for net.minecraft.server.players.PlayerList (the mod's build host): the players online, by UUID and by name.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** getPlayers: every online player, in login order (a copy). */
    public List<ServerPlayer> m_11314_() {
        // A copy; the real method returns its own live list.
        return new ArrayList<>(players);
    }

    /** getPlayer(uuid). */
    @Nullable
    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(uuid)) return player;
        return null;
    }

    /** getPlayerByName (case-insensitive). */
    @Nullable
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public void standinAdd(ServerPlayer player) {
        players.add(player);
    }

    public void standinRemove(ServerPlayer player) {
        players.remove(player);
    }
}
