// Stand-in for net.minecraft.world.level.block.entity.BlockEntity (the mod's build host): data at a block position, saved to and loaded from a tag.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    public final BlockEntityType<?> standinType;
    public final BlockPos standinPos;
    public Level standinLevel;
    public BlockState standinState;
    public boolean standinRemoved;
    /** Counts setChanged calls, so a test can see the entity was marked for saving. */
    public int standinChangedCount;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.standinType = type;
        this.standinPos = pos;
        this.standinState = state;
    }

    /** saveAdditional. */
    protected void m_183515_(CompoundTag tag) {
    }

    /** load. */
    public void m_142466_(CompoundTag tag) {
    }

    /** setChanged. */
    public void m_6596_() {
        // Only counts; Minecraft's setChanged also marks the chunk unsaved and updates
        // neighbouring comparators.
        standinChangedCount++;
    }

    /** What saveAdditional writes, so a test can save and reload a block entity. */
    public CompoundTag standinSave() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }
}
