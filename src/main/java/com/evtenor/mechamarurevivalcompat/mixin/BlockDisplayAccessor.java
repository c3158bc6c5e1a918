/*
 * Exposes the block display's setBlockState through an invoker so other code can change which
 * block a block display entity shows.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.BlockDisplay.class)
public interface BlockDisplayAccessor {
    @Invoker("setBlockState")
    void mechamaruAdditions$setBlockState(BlockState state);
}
