// Stand-in for net.minecraft.world.level.BlockGetter (the mod's build host): reads blocks and block entities.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter {
    /** getBlockState. */
    BlockState m_8055_(BlockPos pos);

    /** getBlockEntity. */
    @Nullable
    BlockEntity m_7702_(BlockPos pos);
}
