// Stand-in for net.minecraft.server.MinecraftServer (the mod's build host): the integrated server: three levels, the player list, the world folder, game time, commands; plus the stand-in's own login/logout/tick/stop/runCommand.
package net.minecraft.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import standin.ClientBridge;
import standin.NbtFiles;

public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private long gameTime;
    private boolean stopped;
    /** The single-player host: the first name logged in on this server; it is op (level 4). */
    private String ownerName;

    /** Builds the server and its overworld, nether and end; saved data is read from worldDir when first asked for. */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, worldDir.resolve("data")));
        for (ResourceKey<Level> key : List.of(Level.f_46429_, Level.f_46430_)) {
            ResourceLocation id = key.m_135782_();
            Path data = worldDir.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath()).resolve("data");
            levels.put(key, new ServerLevel(this, key, data));
        }
        CompoundTag level = NbtFiles.read(worldDir.resolve("level.dat"));
        if (level != null) gameTime = level.m_128454_("GameTime");
    }

    /** overworld. */
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    /** getAllLevels. */
    public Iterable<ServerLevel> m_129785_() {
        return new ArrayList<>(levels.values());
    }

    /** getLevel(key): null for a dimension that does not exist. */
    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    /** getPlayerList. */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getWorldPath(resource): the folder inside the world folder. */
    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.standinId());
    }

    /** getCommands. */
    public Commands m_129892_() {
        return commands;
    }

    public long standinGameTime() {
        return gameTime;
    }

    public Path standinWorldDir() {
        return worldDir;
    }

    // ---- the stand-in's own controls ----

    /** The offline-mode UUID a name always gets. */
    public static UUID standinOfflineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private Path playerFile(UUID uuid) {
        return worldDir.resolve("playerdata").resolve(uuid + ".dat");
    }

    /**
     * Logs a player in with a connection (a modded client unless a test says otherwise). The
     * first name logged in since the server started is its owner and gets permission level 4.
     * A new player starts at 0.5, 64, 0.5 in the overworld; a known one is read from the world
     * folder (position, dimension, persistent data, capabilities) after its capabilities are
     * attached (AttachCapabilitiesEvent). Then the player joins the list and its level
     * (EntityJoinLevelEvent) and PlayerLoggedInEvent is posted.
     */
    public ServerPlayer login(String name) {
        UUID uuid = standinOfflineUuid(name);
        if (playerList.m_11259_(uuid) != null) throw new IllegalStateException(name + " is already logged in");
        CompoundTag saved = NbtFiles.read(playerFile(uuid));
        ServerLevel level = m_129783_();
        if (saved != null && saved.m_128441_("Dimension")) {
            ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("Dimension"));
            ServerLevel savedLevel = id == null ? null : m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
            if (savedLevel != null) level = savedLevel;
        }
        ServerPlayer player = new ServerPlayer(this, level, new GameProfile(uuid, name));
        player.f_8906_ = new ServerGamePacketListenerImpl(new Connection(), player);
        if (ownerName == null) ownerName = name;
        if (ownerName.equals(name)) player.standinPermissionLevel = 4;
        // The first player online gets the one client that runs in this JVM.
        if (ClientBridge.standinClientPlayer == null) ClientBridge.standinClientPlayer = player;
        player.gatherCapabilities();
        if (saved != null) {
            player.loadStandin(saved);
        } else {
            player.m_7678_(0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        }
        playerList.standinAdd(player);
        level.standinAddPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Logs a player out: PlayerLoggedOutEvent, the player is saved, then leaves its level and the list. */
    public void logout(ServerPlayer player) {
        if (!playerList.m_11314_().contains(player)) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        savePlayer(player);
        player.m_142687_(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        if (player.m_9236_() != null) player.m_9236_().standinDropEntity(player);
        playerList.standinRemove(player);
        if (ClientBridge.standinClientPlayer == player) ClientBridge.standinClientPlayer = null;
    }

    /**
     * The respawn button after a death: the dead player leaves its level (its capabilities are
     * invalidated, as in Forge), a new player with the same profile and connection is built,
     * PlayerEvent.Clone (wasDeath) lets mods copy what they keep, the new player joins the
     * overworld at spawn, then PlayerRespawnEvent.
     */
    public ServerPlayer standinRespawn(ServerPlayer dead) {
        return standinRebuildPlayer(dead, true);
    }

    /**
     * Leaving the End through its exit portal: as a respawn, but the clone is not after a death
     * (the old body's capabilities stay valid) and PlayerRespawnEvent says the End was conquered.
     */
    public ServerPlayer standinLeaveEnd(ServerPlayer old) {
        return standinRebuildPlayer(old, false);
    }

    private ServerPlayer standinRebuildPlayer(ServerPlayer dead, boolean wasDeath) {
        ServerPlayer player = new ServerPlayer(this, m_129783_(), dead.m_36316_());
        player.f_8906_ = dead.f_8906_;
        player.f_8906_.standinPlayer = player;
        player.standinPermissionLevel = dead.standinPermissionLevel;
        playerList.standinRemove(dead);
        dead.m_142687_(wasDeath ? Entity.RemovalReason.DISCARDED : Entity.RemovalReason.CHANGED_DIMENSION);
        player.gatherCapabilities();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, dead, wasDeath));
        player.m_7678_(0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        playerList.standinAdd(player);
        m_129783_().standinAddPlayer(player);
        if (ClientBridge.standinClientPlayer == dead) ClientBridge.standinClientPlayer = player;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, !wasDeath));
        return player;
    }

    private void savePlayer(ServerPlayer player) {
        CompoundTag tag = player.saveStandin();
        tag.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        NbtFiles.write(tag, playerFile(player.m_20148_()));
    }

    /**
     * One server tick: ServerTickEvent START, each level's tick (LevelTickEvent and entity
     * ticks), ServerTickEvent END, then the game time moves on by one.
     */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : m_129785_()) level.standinTick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        gameTime++;
        // The client in this JVM (if one ever connected) ticks after the server.
        standin.Client.tick();
    }

    /** Runs a command line as the player through the command dispatcher; returns its result (0 on failure). */
    public int runCommand(ServerPlayer player, String command) {
        return Commands.standinRun(CommandSourceStack.standinOf(player), command);
    }

    /**
     * Stops: ServerStoppingEvent, every player logged out (and saved), every level's dirty saved
     * data written, the game time written, and the current server cleared.
     */
    public void stop() {
        if (stopped) return;
        stopped = true;
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : playerList.m_11314_()) logout(player);
        for (ServerLevel level : m_129785_()) level.m_8895_().standinSave();
        CompoundTag level = new CompoundTag();
        level.m_128356_("GameTime", gameTime);
        NbtFiles.write(level, worldDir.resolve("level.dat"));
        if (ServerLifecycleHooks.getCurrentServer() == this) ServerLifecycleHooks.standinSetCurrentServer(null);
    }
}
