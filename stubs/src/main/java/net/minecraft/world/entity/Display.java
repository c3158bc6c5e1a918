// Stand-in for net.minecraft.world.entity.Display (the mod's build host): a display entity's view range, interpolation and transformation (kept, never drawn).
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {
    /**
     * Plain fields here; the game keeps these in synced entity data.
     */
    protected float standinViewRange = 1.0F;
    protected int standinInterpolationDelay;
    protected int standinInterpolationDuration;
    protected Transformation standinTransformation;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    // The mod's accessor mixin names these (the stand-in applies no mixin).
    protected void setViewRange(float viewRange) {
        this.standinViewRange = viewRange;
    }

    protected void setInterpolationDelay(int delay) {
        this.standinInterpolationDelay = delay;
    }

    protected void setInterpolationDuration(int duration) {
        this.standinInterpolationDuration = duration;
    }

    protected void setTransformation(Transformation transformation) {
        this.standinTransformation = transformation;
    }

    public static class BlockDisplay extends Display {
        private BlockState blockState;

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        protected void setBlockState(BlockState state) {
            this.blockState = state;
        }

        public BlockState standinBlockState() {
            return blockState;
        }
    }
}
