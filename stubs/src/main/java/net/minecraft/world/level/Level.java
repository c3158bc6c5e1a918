// Stand-in for net.minecraft.world.level.Level (the mod's build host): a dimension holding block states (a plain map, air elsewhere), block entities and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    /** What an explosion may break: NONE breaks no blocks. */
    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT
    }

    /** Shape updates run this many neighbours deep at most. */
    private static final int MAX_UPDATE_DEPTH = 512;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    /** dimension. */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    @Override
    public boolean m_5776_() {
        return clientSide;
    }

    @Override
    public MinecraftServer m_7654_() {
        // Always null here, even server-side; Minecraft's server level returns its server.
        return null;
    }

    // ---- blocks ----

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    @Override
    @Nullable
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * setBlock: stores the state, lets the old block react (onRemove), creates the new block's
     * block entity, then asks the six neighbours to update their shape (unless flag 16 is set);
     * a neighbour whose block answers with another state is set to it in turn.
     */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos.immutable(), state, flags, MAX_UPDATE_DEPTH);
    }

    private boolean setBlock(BlockPos pos, BlockState state, int flags, int depth) {
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        if (state.standinIsAir()) blocks.remove(pos);
        else blocks.put(pos, state);

        // The new block's onPlace is never called in this stub, unlike Minecraft.
        old.m_60734_().m_6810_(old, this, pos, state, (flags & 64) != 0);

        if (state.standinHasBlockEntity()) {
            BlockEntity existing = blockEntities.get(pos);
            if (existing == null) {
                BlockEntity created = state.standinNewBlockEntity(pos);
                if (created != null) {
                    created.standinLevel = this;
                    blockEntities.put(pos, created);
                }
            } else {
                existing.standinState = state;
            }
        }

        // Flags 1 and 2 are ignored: no neighborChanged or client updates, unlike Minecraft.
        if ((flags & 16) == 0 && depth > 0) {
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = pos.m_121945_(direction);
                BlockState neighbor = m_8055_(neighborPos);
                if (neighbor.standinIsAir()) continue;
                BlockState updated = neighbor.m_60734_().m_7417_(neighbor, direction.m_122424_(), state, this, neighborPos, pos);
                if (updated != neighbor) setBlock(neighborPos, updated, flags, depth - 1);
            }
        }
        return true;
    }

    /** removeBlock: sets air. */
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        // Always air here; Minecraft leaves the block's fluid, so a waterlogged block becomes
        // water.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3 | (isMoving ? 64 : 0));
    }

    /** destroyBlock: sets air and, if asked, drops the block's item where it stood. */
    public boolean m_46961_(BlockPos pos, boolean drop) {
        BlockState state = m_8055_(pos);
        if (state.standinIsAir()) return false;
        // One of the block's own item; Minecraft uses its loot table.
        if (drop && !clientSide && state.m_60734_().m_5456_() != null) {
            m_7967_(new ItemEntity(this, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D,
                    new ItemStack(state.m_60734_())));
        }
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** removeBlockEntity. */
    public void standinRemoveBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) removed.standinRemoved = true;
    }

    /** Every non-air block that was set, by position (a copy). */
    public Map<BlockPos, BlockState> standinBlocks() {
        return new HashMap<>(blocks);
    }

    /**
     * clip: the first block shape the ray from..to enters (fluid blocks count as full blocks
     * with Fluid.ANY); a miss reports the end point.
     */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.standinFrom, to = context.standinTo;
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        double best = Double.MAX_VALUE;
        BlockPos bestPos = null;
        Direction bestFace = null;
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockPos pos = entry.getKey();
            BlockState state = entry.getValue();
            // The outline shape serves both Block modes; Minecraft uses the collision shape for
            // COLLIDER.
            VoxelShape shape = state.m_60734_().m_5940_(state, this, pos, null);
            // Fire and other replaceable blocks count too, not only fluids as in Minecraft.
            if (context.standinFluid == ClipContext.Fluid.ANY && state.standinReplaceable() && !state.standinIsAir()) {
                shape = VoxelShape.standinFullCube();
            }
            if (shape.standinIsEmpty()) continue;
            double[] min = {pos.m_123341_() + shape.minX, pos.m_123342_() + shape.minY, pos.m_123343_() + shape.minZ};
            double[] max = {pos.m_123341_() + shape.maxX, pos.m_123342_() + shape.maxY, pos.m_123343_() + shape.maxZ};
            double[] origin = {from.f_82479_, from.f_82480_, from.f_82481_};
            double[] step = {dx, dy, dz};
            // Slab test: the ray enters the box at the latest of the three entry times.
            double enter = 0.0D, exit = 1.0D;
            int enterAxis = -1;
            boolean missed = false;
            for (int axis = 0; axis < 3 && !missed; axis++) {
                if (Math.abs(step[axis]) < 1.0E-12) {
                    if (origin[axis] < min[axis] || origin[axis] > max[axis]) missed = true;
                    continue;
                }
                double t1 = (min[axis] - origin[axis]) / step[axis], t2 = (max[axis] - origin[axis]) / step[axis];
                double near = Math.min(t1, t2), far = Math.max(t1, t2);
                if (near > enter) {
                    enter = near;
                    enterAxis = axis;
                }
                exit = Math.min(exit, far);
                if (enter > exit) missed = true;
            }
            if (missed || enter >= best) continue;
            best = enter;
            bestPos = pos;
            bestFace = switch (enterAxis) {
                case 0 -> dx > 0 ? Direction.WEST : Direction.EAST;
                case 1 -> dy > 0 ? Direction.DOWN : Direction.UP;
                case 2 -> dz > 0 ? Direction.NORTH : Direction.SOUTH;
                // The ray starts inside the box.
                default -> enteredFace(dx, dy, dz);
            };
        }
        if (bestPos == null) {
            return new BlockHitResult(to, enteredFace(dx, dy, dz),
                    BlockPos.m_274561_(to.f_82479_, to.f_82480_, to.f_82481_), true);
        }
        Vec3 hit = new Vec3(from.f_82479_ + dx * best, from.f_82480_ + dy * best, from.f_82481_ + dz * best);
        return new BlockHitResult(hit, bestFace, bestPos, false);
    }

    /** The face a ray along (dx, dy, dz) enters through, by its largest component. */
    private static Direction enteredFace(double dx, double dy, double dz) {
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        if (ay >= ax && ay >= az) return dy > 0 ? Direction.DOWN : Direction.UP;
        if (ax >= az) return dx > 0 ? Direction.WEST : Direction.EAST;
        return dz > 0 ? Direction.NORTH : Direction.SOUTH;
    }

    // ---- sounds (nothing plays) ----

    /** playSound at a block. */
    public void m_5594_(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** playSound at a point. */
    public void m_6263_(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    // ---- chunks: everything is loaded ----

    /** isLoaded(pos). */
    public boolean m_46805_(BlockPos pos) {
        // Always true here; Minecraft gives false for unloaded chunks and outside the build
        // height.
        return true;
    }

    /** hasChunk(chunkX, chunkZ). */
    public boolean m_7232_(int chunkX, int chunkZ) {
        return true;
    }

    /** getChunkAt(pos). */
    public LevelChunk m_46745_(BlockPos pos) {
        return new LevelChunk(this, new ChunkPos(pos));
    }

    // ---- sky and weather ----

    /** isDay: the overworld's first half of each 24000-tick day (other dimensions have none). */
    public boolean m_46461_() {
        // Time only; Minecraft goes by sky darkness, so rain can end the day early.
        return dimension.equals(f_46428_) && Math.floorMod(m_46467_(), 24000L) < 12000L;
    }

    /** canSeeSky: no block above pos in its column. */
    public boolean m_45527_(BlockPos pos) {
        // Any set block above counts, glass included; Minecraft goes by sky light.
        for (BlockPos other : blocks.keySet()) {
            if (other.m_123341_() == pos.m_123341_() && other.m_123343_() == pos.m_123343_() && other.m_123342_() > pos.m_123342_()) {
                return false;
            }
        }
        return true;
    }

    /** isRainingAt: there is no weather here. */
    public boolean m_46758_(BlockPos pos) {
        return false;
    }

    // ---- entities ----

    /**
     * addFreshEntity: posts EntityJoinLevelEvent (canceling keeps the entity out) and adds it.
     * An entity that is removed, or whose UUID is already in the level, is refused.
     */
    public boolean m_7967_(Entity entity) {
        if (entity == null || entity.m_213877_() || standinEntity(entity.m_20148_()) != null) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        standinAddEntity(entity);
        return true;
    }

    /** Puts the entity in this level with no event (players logging in or changing dimension go through this after their event). */
    public void standinAddEntity(Entity entity) {
        entity.standinSetLevel(this);
        if (!entities.contains(entity)) entities.add(entity);
    }

    /**
     * Stand-in: the entity's chunk unloads and loads again. The entity is saved and unloaded, and a
     * copy read from the save is added (EntityJoinLevelEvent); returns the copy.
     */
    public Entity standinReloadEntity(Entity entity) {
        net.minecraft.nbt.CompoundTag saved = entity.saveStandin();
        entity.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        Entity copy = entity.m_6095_().m_20615_(this);
        copy.loadStandin(saved);
        m_7967_(copy);
        return copy;
    }

    /** Takes the entity out of this level (removal, unloading, changing dimension). */
    public void standinDropEntity(Entity entity) {
        entities.remove(entity);
    }

    /** getEntity(id). */
    @Nullable
    public Entity m_6815_(int id) {
        for (Entity entity : entities) if (entity.m_19879_() == id) return entity;
        return null;
    }

    /** The entity with this UUID in this level, or null. */
    @Nullable
    public Entity standinEntity(UUID uuid) {
        // Looked up by scanning, so an entity whose UUID was set after it joined is still found.
        for (Entity entity : entities) if (entity.m_20148_().equals(uuid)) return entity;
        return null;
    }

    /** Every entity in this level, in the order they were added (a copy). */
    public List<Entity> standinEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : standinEntities()) {
            if (!type.isInstance(entity) || entity.m_213877_()) continue;
            T typed = type.cast(entity);
            if (entity.m_20191_().intersects(area) && filter.test(typed)) found.add(typed);
        }
        return found;
    }

    /** players. */
    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof Player player) players.add(player);
        return players;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]";
    }
}
