// Stand-in for net.minecraftforge.client.extensions.common.IClientItemExtensions (the mod's build host): an item's client hooks; no item here has its own.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    // No item in the stand-in registers client extensions, so every stack gets the default ones.
    static IClientItemExtensions of(ItemStack stack) {
        return DEFAULT;
    }

    // null: the holder picks its usual pose
    default HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
        return null;
    }
}
