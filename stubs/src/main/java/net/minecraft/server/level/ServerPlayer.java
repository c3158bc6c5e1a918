// Stand-in for net.minecraft.server.level.ServerPlayer (the mod's build host): a player on the integrated server: its server, connection, game mode and teleport across levels.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_; // server
    public ServerGamePacketListenerImpl f_8906_; // connection (set by the server at login)
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this); // game mode

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    // serverLevel
    public ServerLevel m_284548_() {
        return (ServerLevel) level;
    }

    @Override
    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    @Override
    protected GameType standinGameType() {
        return f_8941_.m_9290_();
    }

    // setGameMode: switches mode and sets the abilities that go with it; false when already in it
    public boolean m_143403_(GameType type) {
        // No PlayerChangeGameModeEvent is posted, unlike Forge's ServerPlayer, where that event
        // can cancel the change.
        if (!f_8941_.m_143473_(type)) {
            return false;
        }
        Abilities abilities = m_150110_();
        abilities.f_35936_ = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.f_35937_ = type == GameType.CREATIVE;
        abilities.f_35934_ = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        // Creative keeps its current flying state, spectator always flies, and other modes stop
        // flying.
        abilities.f_35935_ = type == GameType.SPECTATOR || type == GameType.CREATIVE && abilities.f_35935_;
        abilities.f_35938_ = type != GameType.ADVENTURE && type != GameType.SPECTATOR;
        m_6885_();
        return true;
    }

    // teleportTo(level, x, y, z, yaw, pitch): within the same level a plain move; into another level
    // the player leaves the old one, joins the new one (EntityJoinLevelEvent) and
    // PlayerChangedDimensionEvent is posted.
    public void m_8999_(ServerLevel target, double x, double y, double z, float yaw, float pitch) {
        m_8127_();
        if (target == level) {
            m_7678_(x, y, z, yaw, pitch);
            return;
        }
        ResourceKey<Level> from = level == null ? null : level.m_46472_();
        if (level != null) {
            level.standinDropEntity(this);
        }
        m_7678_(x, y, z, yaw, pitch);
        standinSetLevel(target);
        target.standinAddPlayer(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, target.m_46472_()));
    }

    @Override
    public CompoundTag saveStandin() {
        CompoundTag tag = super.saveStandin();
        tag.m_128405_("playerGameType", f_8941_.m_9290_().ordinal());
        return tag;
    }

    @Override
    public void loadStandin(CompoundTag tag) {
        super.loadStandin(tag);
        if (tag.m_128441_("playerGameType")) {
            f_8941_.m_143473_(GameType.values()[tag.m_128451_("playerGameType")]);
        }
    }
}
