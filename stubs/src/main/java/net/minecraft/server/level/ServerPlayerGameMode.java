// Stand-in for net.minecraft.server.level.ServerPlayerGameMode (the mod's build host): the game mode a server player is in.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    // getGameModeForPlayer
    public GameType m_9290_() {
        return gameType;
    }

    // changeGameModeForPlayer: false when already in that mode
    public boolean m_143473_(GameType type) {
        if (type == gameType) {
            return false;
        }
        gameType = type;
        return true;
    }
}
