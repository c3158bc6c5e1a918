/*
 * Writes LivingEntity's useItem and useItemRemaining fields and invokes setLivingEntityFlag. This
 * lets other code set item-use state directly, without going through the normal item-use path.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface LivingEntityAnimationAccessor {
    @Accessor("useItem")
    void mechamaruAdditions$setUseItem(ItemStack stack);

    @Accessor("useItemRemaining")
    void mechamaruAdditions$setUseItemRemaining(int remaining);

    @Invoker("setLivingEntityFlag")
    void mechamaruAdditions$setLivingEntityFlag(int flag, boolean value);
}
