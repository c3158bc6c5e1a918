// Stand-in for net.minecraft.world.level.block.state.BlockBehaviour (the mod's build host): the overridable block behaviour with plain defaults.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties standinProperties;

    protected BlockBehaviour(Properties properties) {
        this.standinProperties = properties;
    }

    public Properties standinProperties() {
        return standinProperties;
    }

    /** getShape: a full cube, or nothing for air and fluids. */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Minecraft's default is always a full cube, and air and fluid blocks override it; here
        // the replaceable flag does that.
        return standinProperties.standinReplaceable ? VoxelShape.standinEmpty() : VoxelShape.standinFullCube();
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** canSurvive. */
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** updateShape: called when the neighbour on side direction changed; the returned state replaces this one. */
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state;
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state;
    }

    /** onRemove: a block entity goes with its block when another block takes the place. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        if (state.standinHasBlockEntity() && !state.m_60713_(newState.m_60734_())) {
            level.standinRemoveBlockEntity(pos);
        }
    }

    public static class Properties {
        public MapColor standinMapColor;
        public float standinStrength;
        public SoundType standinSound;
        public boolean standinNoOcclusion;
        /** Stand-in flags for the few built-in blocks: air, and blocks a placement may replace. */
        public boolean standinAir;
        public boolean standinReplaceable;

        public static Properties m_284310_() {
            return new Properties();
        }

        public Properties m_284180_(MapColor color) {
            this.standinMapColor = color;
            return this;
        }

        public Properties m_60978_(float strength) {
            this.standinStrength = strength;
            return this;
        }

        public Properties m_60918_(SoundType sound) {
            this.standinSound = sound;
            return this;
        }

        public Properties m_60955_() {
            this.standinNoOcclusion = true;
            return this;
        }
    }
}
