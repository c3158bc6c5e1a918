// Stand-in for net.minecraft.server.level.ServerLevel (the mod's build host): a server dimension: game time, entity lookups and ticking, saved data, chunk tickets, explosions.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ExplosionEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final DimensionDataStorage dataStorage;
    private final DamageSources damageSources = new DamageSources();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    /** getGameTime: the server's tick count. */
    @Override
    public long m_46467_() {
        return server.standinGameTime();
    }

    /** getChunkSource. */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** getDataStorage. */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** damageSources. */
    public DamageSources m_269111_() {
        return damageSources;
    }

    /** getEntity(uuid). */
    @Nullable
    public Entity m_8791_(UUID uuid) {
        return standinEntity(uuid);
    }

    /** getAllEntities. */
    public Iterable<Entity> m_8583_() {
        return standinEntities();
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : standinEntities()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    /** sendParticles: nothing is shown; answers how many players would have been sent them. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                 double dx, double dy, double dz, double speed) {
        // Counts every player of the level with no distance check; the real method counts only
        // players close enough to be sent the particles.
        return m_6907_().size();
    }

    /** Adds a player that logs in or arrives from another dimension: EntityJoinLevelEvent, then in (unless canceled). */
    public boolean standinAddPlayer(ServerPlayer player) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(player, this))) return false;
        standinAddEntity(player);
        return true;
    }

    /**
     * explode: works out the blocks (none for NONE; otherwise every solid block within radius)
     * and the entities (within twice the radius, not the source), posts
     * ExplosionEvent.Detonate with both lists, then damages what is left in the entity list
     * (falling off linearly to 0 at twice the radius) and breaks what is left in the block list.
     */
    public Explosion m_255391_(@Nullable Entity source, double x, double y, double z, float radius, boolean fire,
                               Level.ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius, fire, interaction);
        if (interaction != Level.ExplosionInteraction.NONE) {
            for (BlockPos pos : standinBlocks().keySet()) {
                double bx = pos.m_123341_() + 0.5D - x, by = pos.m_123342_() + 0.5D - y, bz = pos.m_123343_() + 0.5D - z;
                // Every solid block in the sphere goes; vanilla casts rays and lets blast
                // resistance stop them.
                if (!m_8055_(pos).standinReplaceable() && bx * bx + by * by + bz * bz <= radius * radius) {
                    explosion.m_46078_().add(pos);
                }
            }
        }
        double reach = radius * 2.0D;
        List<Entity> entities = new ArrayList<>();
        for (Entity entity : m_6443_(Entity.class, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach), e -> true)) {
            if (entity != source && entity.m_20275_(x, y, z) <= reach * reach) entities.add(entity);
        }
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion, entities));
        for (Entity entity : entities) {
            double impact = 1.0D - Math.sqrt(entity.m_20275_(x, y, z)) / reach;
            // A linear falloff with no exposure check; vanilla also weighs how much of the entity
            // the blast reaches.
            float damage = (float) (impact * radius * 4.0D);
            if (damage > 0.0F) entity.m_6469_(damageSources.m_269036_(source, source), damage);
        }
        for (BlockPos pos : explosion.m_46078_()) m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        return explosion;
    }

    /**
     * One tick of this level: LevelTickEvent START, every entity's tick (players post their
     * PlayerTickEvent and living entities their LivingTickEvent inside their own tick), END.
     */
    public void standinTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, this));
        for (Entity entity : standinEntities()) {
            if (!entity.m_213877_() && entity.m_9236_() == this) entity.m_8119_();
        }
        standinUpdateTracking();
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, this));
    }

    // The entities each player's client is tracking: those of this level within 128 blocks (the
    // client's mirror range). PlayerEvent.StartTracking / StopTracking are posted as that set changes.
    private static final double TRACKING_RANGE = 128.0D;
    private final Map<ServerPlayer, Set<Entity>> standinTracked = new HashMap<>();

    private void standinUpdateTracking() {
        // One range for every entity; the real server's tracking range depends on the entity type.
        double range = TRACKING_RANGE * TRACKING_RANGE;
        standinTracked.keySet().removeIf(player -> player.m_213877_() || player.m_9236_() != this);
        for (ServerPlayer player : m_6907_()) {
            Set<Entity> tracked = standinTracked.computeIfAbsent(player, p -> new HashSet<>());
            for (Entity entity : standinEntities()) {
                if (entity != player && !entity.m_213877_() && entity.m_20280_(player) <= range && tracked.add(entity)) {
                    MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
                }
            }
            for (Entity entity : new ArrayList<>(tracked)) {
                if (entity.m_213877_() || entity.m_9236_() != this || entity.m_20280_(player) > range) {
                    tracked.remove(entity);
                    MinecraftForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, entity));
                }
            }
        }
    }
}
