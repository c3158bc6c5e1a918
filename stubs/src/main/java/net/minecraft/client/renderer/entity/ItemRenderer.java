// Stand-in for net.minecraft.client.renderer.entity.ItemRenderer (the mod's build host): draws no items.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Draws nothing, unlike the game, which renders the stack's model.
 */
public class ItemRenderer {
    // renderStatic(entity, stack, context, leftHand, poseStack, buffer, level, light, overlay, seed)
    public void m_269491_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack,
            MultiBufferSource buffer, Level level, int packedLight, int packedOverlay, int seed) {
    }
}
