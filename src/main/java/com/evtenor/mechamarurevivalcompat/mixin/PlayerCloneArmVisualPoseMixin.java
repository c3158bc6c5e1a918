/*
 * Overrides parts of the HumanoidModel pose for PlayerCloneEntity after setupAnim has finished, so
 * its values win over the base animation. A clone that CarriedBodyState.isCarried reports gets one
 * fixed pose. Any other clone has the parts f_102811_ and f_102812_ posed by
 * PuppetArmVisualPose.apply. A clone that ModeledPuppetVisuals reports as a modeled dummy may then
 * also have its using arm raised for eating or drinking.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import com.evtenor.mechamarurevivalcompat.CarriedBodyState;
import com.evtenor.mechamarurevivalcompat.client.ModeledPuppetVisuals;
import com.evtenor.mechamarurevivalcompat.client.PuppetArmVisualPose;

import cursedfate.entity.PlayerCloneEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.UseAnim;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class PlayerCloneArmVisualPoseMixin<T extends LivingEntity> {

	@Inject(
			method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
			at = @At("TAIL")
	)
	private void mechamaruAdditions$applyBaseArmVisualPose(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
		if (!(entity instanceof PlayerCloneEntity clone)) {
			return;
		}
		// The double cast through Object is needed because the mixin class is not a HumanoidModel
		// at compile time; at runtime this is the model being animated.
		HumanoidModel<PlayerCloneEntity> model = (HumanoidModel<PlayerCloneEntity>) (Object) this;
		if (CarriedBodyState.isCarried(clone)) {
			// Returning here skips the arm and eat/drink poses, so a carried clone shows only the
			// fixed pose.
			applyCarriedPose(model);
			return;
		}
		PuppetArmVisualPose.apply(model.f_102811_, model.f_102812_, clone, ageInTicks);
		if (ModeledPuppetVisuals.isModeledDummy(clone)) {
			applyEatDrinkPose(model, clone, ageInTicks);
		}
	}

	/**
	 * The seven parts are reset before any offsets are written; swapping the order would wipe the
	 * offsets. The two arm parts get mirrored f_104205_ values, 0.05 and -0.05.
	 */
	private static void applyCarriedPose(HumanoidModel<PlayerCloneEntity> model) {
		model.f_102817_ = false;
		model.f_102609_ = false;
		model.f_102818_ = 0.0F;
		reset(model.f_102808_);
		reset(model.f_102809_);
		reset(model.f_102810_);
		reset(model.f_102811_);
		reset(model.f_102812_);
		reset(model.f_102813_);
		reset(model.f_102814_);
		model.f_102811_.f_104203_ = 0.06F;
		model.f_102811_.f_104205_ = 0.05F;
		model.f_102812_.f_104203_ = 0.06F;
		model.f_102812_.f_104205_ = -0.05F;
		model.f_102813_.f_104203_ = 0.02F;
		model.f_102814_.f_104203_ = 0.02F;
	}

	/**
	 * Only these three fields are zeroed; any other field of the part keeps its value.
	 */
	private static void reset(ModelPart part) {
		part.f_104203_ = 0.0F;
		part.f_104204_ = 0.0F;
		part.f_104205_ = 0.0F;
	}

	private static void applyEatDrinkPose(HumanoidModel<PlayerCloneEntity> model, PlayerCloneEntity clone, float ageInTicks) {
		// Nothing changes unless m_6117_ is true and m_41619_ is false for the stack; only EAT and
		// DRINK animations go on.
		if (!clone.m_6117_() || clone.m_21211_().m_41619_()) {
			return;
		}
		UseAnim useAnim = clone.m_21211_().m_41780_();
		if (useAnim != UseAnim.EAT && useAnim != UseAnim.DRINK) {
			return;
		}
		// MAIN_HAND uses the side from m_5737_ as is, and any other hand uses m_20828_ of it.
		// RIGHT then selects f_102811_ with side -1, and LEFT selects f_102812_ with side 1.
		HumanoidArm arm = clone.m_7655_() == InteractionHand.MAIN_HAND
				? clone.m_5737_()
				: clone.m_5737_().m_20828_();
		ModelPart part = arm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
		float side = arm == HumanoidArm.RIGHT ? -1.0F : 1.0F;
		float chew = Mth.m_14031_((clone.f_19797_ + ageInTicks) * 1.7F) * 0.075F;
		// The raised angle follows the head's f_104203_ minus 1.22 plus chew, passed to
		// Mth.m_14036_ with -2.2 and -0.45. For the right part side is -1, so f_104204_ is the
		// head value minus 0.35 and f_104205_ is 0.08 plus a quarter of the chew magnitude; chew
		// 0.04 gives 0.09.
		part.f_104203_ = Mth.m_14036_(model.f_102808_.f_104203_ - 1.22F + chew, -2.2F, -0.45F);
		part.f_104204_ = model.f_102808_.f_104204_ + side * 0.35F;
		part.f_104205_ = -side * (0.08F + Math.abs(chew) * 0.25F);
	}
}
