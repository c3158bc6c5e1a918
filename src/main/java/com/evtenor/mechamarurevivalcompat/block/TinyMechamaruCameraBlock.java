/*
 * Defines a small camera block that sits on a floor, a ceiling or a wall, and carries a block
 * entity that holds its camera data. FACE and FACING together choose one of six thin pads as its
 * shape, and they also choose the neighbour it rests on. Placement first tries the support
 * opposite the clicked face and then the sturdy neighbour nearest the hit point. If the support
 * side fails m_60710_, the block becomes the default state of Blocks.f_50016_. On a server,
 * breaking the block or replacing it with another block passes any stored owner and id to
 * MechamaruCameraManager.removeCameraBlock.
 */
package com.evtenor.mechamarurevivalcompat.block;

import com.evtenor.mechamarurevivalcompat.block.entity.TinyMechamaruCameraBlockEntity;
import com.evtenor.mechamarurevivalcompat.camera.MechamaruCameraManager;
import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TinyMechamaruCameraBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.f_61376_;

    /**
     * Boxes are in sixteenths of a block: each pad is 4 by 4 units, 1.5 thick, centred on the face
     * it touches.
     */
    private static final VoxelShape FLOOR_SHAPE = m_49796_(6.0D, 0.0D, 6.0D, 10.0D, 1.5D, 10.0D);
    private static final VoxelShape CEILING_SHAPE = m_49796_(6.0D, 14.5D, 6.0D, 10.0D, 16.0D, 10.0D);
    /**
     * Wall shapes are named by FACING and sit on the opposite side, so a NORTH-facing camera hugs
     * the south edge (z 14.5 to 16), next to the block it hangs from.
     */
    private static final VoxelShape WALL_NORTH_SHAPE = m_49796_(6.0D, 6.0D, 14.5D, 10.0D, 10.0D, 16.0D);
    private static final VoxelShape WALL_SOUTH_SHAPE = m_49796_(6.0D, 6.0D, 0.0D, 10.0D, 10.0D, 1.5D);
    private static final VoxelShape WALL_EAST_SHAPE = m_49796_(0.0D, 6.0D, 6.0D, 1.5D, 10.0D, 10.0D);
    private static final VoxelShape WALL_WEST_SHAPE = m_49796_(14.5D, 6.0D, 6.0D, 16.0D, 10.0D, 10.0D);

    public TinyMechamaruCameraBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is a north-facing floor camera, built from the two properties that
        // m_7926_ adds.
        this.m_49959_(this.f_49792_.m_61090_()
            .m_61124_(FACING, Direction.NORTH)
            .m_61124_(FACE, AttachFace.FLOOR));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Any FACE other than CEILING or WALL falls through to the floor pad.
        if (state.m_61143_(FACE) == AttachFace.CEILING) return CEILING_SHAPE;
        if (state.m_61143_(FACE) == AttachFace.WALL) {
            return switch (state.m_61143_(FACING)) {
                case SOUTH -> WALL_SOUTH_SHAPE;
                case EAST -> WALL_EAST_SHAPE;
                case WEST -> WALL_WEST_SHAPE;
                // The default branch covers NORTH and any other value not listed.
                default -> WALL_NORTH_SHAPE;
            };
        }
        return FLOOR_SHAPE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The direction from m_8125_ is kept only when its axis is horizontal; otherwise NORTH is
        // used, so FACING never gets a vertical value from here.
        Direction horizontalFacing = context.m_8125_().m_122434_().m_122479_()
            ? context.m_8125_() : Direction.NORTH;

        // The preferred support is the opposite of m_43719_. If that is UP, the support is DOWN
        // and a floor camera results.
        Direction preferredSupport = context.m_43719_().m_122424_();
        BlockState preferredState = stateForSupport(preferredSupport, horizontalFacing);
        if (preferredState.m_60710_(context.m_43725_(), context.m_8083_())) {
            return preferredState;
        }

        // When the preferred state fails its check, all six neighbours are scanned; if none is
        // sturdy, placement returns null.
        Direction fallbackSupport = closestSupportDirection(context);
        return fallbackSupport == null
            ? null
            : stateForSupport(fallbackSupport, horizontalFacing);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // A NORTH-facing wall camera has support SOUTH, so the south neighbour must be sturdy on
        // its NORTH face.
        Direction supportDirection = supportDirection(state);
        BlockPos supportPos = pos.m_121945_(supportDirection);
        return level.m_8055_(supportPos).m_60783_(level, supportPos, supportDirection.m_122424_());
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change on the support side can remove the block; updates from other neighbours go
        // to the parent unchanged.
        return direction == supportDirection(state) && !state.m_60710_(level, pos)
            ? Blocks.f_50016_.m_49966_()
            : super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only FACING turns; FACE stays, so a ceiling camera remains on the ceiling after
        // rotation.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACE, FACING);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TinyMechamaruCameraBlockEntity(pos, state);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // The camera is unlinked before the parent runs, while the block entity is still at this
        // position.
        unlink(level, pos);
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Only a change to a different block unlinks; switching between two states of this block,
        // such as a rotation, keeps the link.
        if (!state.m_60713_(newState.m_60734_())) unlink(level, pos);
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    private static void unlink(Level level, BlockPos pos) {
        // On a client level nothing happens, because the manager is only called with a
        // ServerLevel.
        if (!(level instanceof ServerLevel serverLevel)) return;
        BlockEntity blockEntity = serverLevel.m_7702_(pos);
        // Entities that were never given an owner, or that hold a blank id, are skipped.
        if (blockEntity instanceof TinyMechamaruCameraBlockEntity camera && camera.hasCameraData()) {
            MechamaruCameraManager.removeCameraBlock(serverLevel, camera.ownerUuid(), camera.cameraId());
        }
    }

    private static BlockState stateForSupport(Direction supportDirection, Direction horizontalFacing) {
        if (supportDirection == Direction.DOWN) return defaultCameraState(horizontalFacing, AttachFace.FLOOR);
        if (supportDirection == Direction.UP) return defaultCameraState(horizontalFacing, AttachFace.CEILING);
        // A side support yields a wall camera facing away from it: support EAST gives FACING WEST
        // and the west-side pad.
        return defaultCameraState(supportDirection.m_122424_(), AttachFace.WALL);
    }

    private static BlockState defaultCameraState(Direction facing, AttachFace face) {
        // Any vertical facing is replaced by NORTH, so FACING only ever receives horizontal
        // values.
        Direction safeFacing = facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        // Starts from the registered block's default state, which lets these static helpers work
        // without a block instance.
        return MechamaruAdditionsBlocks.TINY_MECHAMARU_CAMERA.get().m_49966_()
            .m_61124_(FACING, safeFacing)
            .m_61124_(FACE, face);
    }

    private static Direction supportDirection(BlockState state) {
        // This is the inverse of stateForSupport: WALL with FACING WEST gives EAST, and FLOOR
        // gives DOWN.
        return switch (state.m_61143_(FACE)) {
            case CEILING -> Direction.UP;
            case FLOOR -> Direction.DOWN;
            case WALL -> state.m_61143_(FACING).m_122424_();
        };
    }

    // Picks the sturdy neighbouring face nearest to the click position inside the block.
    @Nullable
    private static Direction closestSupportDirection(BlockPlaceContext context) {
        BlockPos pos = context.m_8083_();
        Vec3 hit = context.m_43720_();
        // The hit point is measured from the block's minimum corner, so a click inside the block
        // gives values from 0 to 1.
        double localX = hit.f_82479_ - pos.m_123341_();
        double localY = hit.f_82480_ - pos.m_123342_();
        double localZ = hit.f_82481_ - pos.m_123343_();

        Direction best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Direction direction : Direction.values()) {
            BlockPos supportPos = pos.m_121945_(direction);
            // Neighbours that are not sturdy on the face toward this block are never candidates.
            if (!context.m_43725_().m_8055_(supportPos)
                    .m_60783_(context.m_43725_(), supportPos, direction.m_122424_())) continue;

            // Distance from the hit to that face: a hit at local (0.5, 0.9, 0.2) gives UP 0.1 and
            // NORTH 0.2, so UP wins if its neighbour is sturdy.
            double distance = switch (direction) {
                case DOWN -> localY;
                case UP -> 1.0D - localY;
                case NORTH -> localZ;
                case SOUTH -> 1.0D - localZ;
                case WEST -> localX;
                case EAST -> 1.0D - localX;
            };
            // Strict less-than keeps the earlier direction in Direction.values() order when two
            // distances are equal.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = direction;
            }
        }
        return best;
    }
}
