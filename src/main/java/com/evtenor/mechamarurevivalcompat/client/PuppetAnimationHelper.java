/*
 * Mirrors a client player's swing and item-use animation state onto another living entity. It also
 * derives humanoid arm poses from what an entity holds and is using, then writes them into a
 * HumanoidModel's two arm-pose fields, swapped according to the entity's main arm. The use-state
 * fields are written through LivingEntityAnimationAccessor, so copyAnimationState must run before
 * armPose can see the copied use hand and remaining count.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.evtenor.mechamarurevivalcompat.mixin.LivingEntityAnimationAccessor;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class PuppetAnimationHelper {

    /**
     * These bit masks go to the accessor's flag setter. Bit 0x01 marks an item in use, and bit
     * 0x02 marks that use as off-hand.
     */
    private static final int LIVING_ENTITY_FLAG_IS_USING = 0x01;
    private static final int LIVING_ENTITY_FLAG_OFF_HAND = 0x02;

    private PuppetAnimationHelper() {
    }

    public static void copyAnimationState(AbstractClientPlayer source, LivingEntity target) {
        target.f_20911_ = source.f_20911_;
        target.f_20912_ = source.f_20912_;
        target.f_20913_ = source.f_20913_;
        target.f_20920_ = source.f_20920_;
        target.f_20921_ = source.f_20921_;

        LivingEntityAnimationAccessor accessor = (LivingEntityAnimationAccessor) target;
        // The use state is copied only while m_6117_ holds and the use stack is not empty.
        // Otherwise it is cleared to an empty stack, zero remaining and both flags off.
        if (source.m_6117_() && !source.m_21211_().m_41619_()) {
            accessor.mechamaruAdditions$setUseItem(source.m_21211_().m_41777_());
            accessor.mechamaruAdditions$setUseItemRemaining(source.m_21212_());
            accessor.mechamaruAdditions$setLivingEntityFlag(LIVING_ENTITY_FLAG_IS_USING, true);
            accessor.mechamaruAdditions$setLivingEntityFlag(
                    LIVING_ENTITY_FLAG_OFF_HAND,
                    source.m_7655_() == InteractionHand.OFF_HAND
            );
        } else {
            accessor.mechamaruAdditions$setUseItem(ItemStack.f_41583_);
            accessor.mechamaruAdditions$setUseItemRemaining(0);
            accessor.mechamaruAdditions$setLivingEntityFlag(LIVING_ENTITY_FLAG_IS_USING, false);
            accessor.mechamaruAdditions$setLivingEntityFlag(LIVING_ENTITY_FLAG_OFF_HAND, false);
        }
    }

    public static HumanoidModel.ArmPose armPose(LivingEntity entity, InteractionHand hand) {
        ItemStack stack = entity.m_21120_(hand);
        if (stack.m_41619_()) {
            return HumanoidModel.ArmPose.EMPTY;
        }

        // The UseAnim mapping applies only to the hand currently in use with a positive remaining
        // count. Any UseAnim not listed, for example a stack whose animation is none of these
        // seven, falls through to the Forge hook below.
        if (entity.m_7655_() == hand && entity.m_21212_() > 0) {
            UseAnim useAnim = stack.m_41780_();
            if (useAnim == UseAnim.BLOCK) {
                return HumanoidModel.ArmPose.BLOCK;
            }
            if (useAnim == UseAnim.BOW) {
                return HumanoidModel.ArmPose.BOW_AND_ARROW;
            }
            if (useAnim == UseAnim.SPEAR) {
                return HumanoidModel.ArmPose.THROW_SPEAR;
            }
            if (useAnim == UseAnim.CROSSBOW && hand == entity.m_7655_()) {
                return HumanoidModel.ArmPose.CROSSBOW_CHARGE;
            }
            if (useAnim == UseAnim.SPYGLASS) {
                return HumanoidModel.ArmPose.SPYGLASS;
            }
            if (useAnim == UseAnim.TOOT_HORN) {
                return HumanoidModel.ArmPose.TOOT_HORN;
            }
            if (useAnim == UseAnim.BRUSH) {
                return HumanoidModel.ArmPose.BRUSH;
            }
        } else if (!entity.f_20911_ && stack.m_41720_() instanceof CrossbowItem && CrossbowItem.m_40932_(stack)) {
            return HumanoidModel.ArmPose.CROSSBOW_HOLD;
        }

        // The item's IClientItemExtensions can supply a pose for any case not returned above. A
        // null result becomes ITEM.
        HumanoidModel.ArmPose forgePose = IClientItemExtensions.of(stack).getArmPose(entity, hand, stack);
        return forgePose == null ? HumanoidModel.ArmPose.ITEM : forgePose;
    }

    public static <T extends LivingEntity> void applyHumanoidModelState(HumanoidModel<T> model, T entity) {
        model.f_102817_ = entity.m_6047_() || entity.m_6144_();
        HumanoidModel.ArmPose mainPose = armPose(entity, InteractionHand.MAIN_HAND);
        HumanoidModel.ArmPose offPose = armPose(entity, InteractionHand.OFF_HAND);

        // When m_102897_ is true for the main-hand pose, the off hand is forced to EMPTY or ITEM
        // by whether m_21206_ is empty, discarding its own computed pose.
        if (mainPose.m_102897_()) {
            offPose = entity.m_21206_().m_41619_()
                    ? HumanoidModel.ArmPose.EMPTY
                    : HumanoidModel.ArmPose.ITEM;
        }

        // With m_5737_ equal to RIGHT, the main pose goes to f_102816_ and the off pose to
        // f_102815_; any other arm swaps them.
        if (entity.m_5737_() == HumanoidArm.RIGHT) {
            model.f_102816_ = mainPose;
            model.f_102815_ = offPose;
        } else {
            model.f_102816_ = offPose;
            model.f_102815_ = mainPose;
        }
    }
}
