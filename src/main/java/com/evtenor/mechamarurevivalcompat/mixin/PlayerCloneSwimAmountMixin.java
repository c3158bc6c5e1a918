/*
 * Sets the swim amount field f_102818_ after HumanoidModel.prepareMobModel, for PlayerCloneEntity
 * only. A carried clone gets zero. A modeled dummy whose pose is SWIMMING, or whose m_6067_ is
 * true, gets at least 1.0.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import com.evtenor.mechamarurevivalcompat.CarriedBodyState;
import com.evtenor.mechamarurevivalcompat.client.ModeledPuppetVisuals;

import cursedfate.entity.PlayerCloneEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class PlayerCloneSwimAmountMixin<T extends LivingEntity> {

	/**
	 * This shadows the model's own field, which this mixin overwrites after the target method has
	 * set it.
	 */
	@Shadow
	public float f_102818_;

	@Inject(
			method = "prepareMobModel(Lnet/minecraft/world/entity/LivingEntity;FFF)V",
			at = @At("TAIL")
	)
	private void mechamaruAdditions$forceModeledSwimAmount(T entity, float limbSwing, float limbSwingAmount, float partialTick, CallbackInfo ci) {
		// The carried check runs first, so a carried clone gets zero even when it also meets the
		// swim conditions below.
		if (entity instanceof PlayerCloneEntity clone && CarriedBodyState.isCarried(clone)) {
			this.f_102818_ = 0.0F;
			return;
		}
		if (!(entity instanceof PlayerCloneEntity clone)
				|| !ModeledPuppetVisuals.isModeledDummy(clone)
				|| (clone.m_20089_() != Pose.SWIMMING && !clone.m_6067_())) {
			return;
		}
		// Math.max keeps any value above 1.0 that is already set, while 0.3 becomes 1.0.
		this.f_102818_ = Math.max(this.f_102818_, 1.0F);
	}
}
