/*
 * Changes how LivingEntityRenderer draws UltimateMechamaruEntity and PlayerCloneEntity, but only
 * when the renderer is the matching UltimateMechamaruRenderer or PlayerCloneRenderer. For a
 * MODELED variant the whole base render is cancelled. The scale step applies the variant's
 * renderScaleToPlayer, or a fixed scale for clones, and setupRotations gains a swim tilt. A SCOUT
 * with m_20068_ true gets a flight lean in place of the tilt, smoothed across calls through
 * SCOUT_LEAN.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariantManager;

import cursedfate.client.renderer.PlayerCloneRenderer;
import cursedfate.client.renderer.UltimateMechamaruRenderer;
import cursedfate.entity.PlayerCloneEntity;
import cursedfate.entity.UltimateMechamaruEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class UltimateMechamaruRendererMixin {
	/**
	 * This is the clone scale; 0.9375 is 15/16.
	 */
	private static final float VANILLA_PLAYER_RENDER_SCALE = 0.9375F;
	/**
	 * A scout moving forward at or above this horizontal speed takes the steep pitch instead of
	 * the mild lean.
	 */
	private static final double SCOUT_FLAT_FLIGHT_SPEED = 0.62D;
	/**
	 * Holds the smoothed lean for each UUID: index 0 is pitch and index 1 is roll, both in
	 * degrees.
	 */
	private static final Map<UUID, float[]> SCOUT_LEAN = new ConcurrentHashMap<>();

	@Inject(
			method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
			at = @At("HEAD"),
			cancellable = true
	)
	private void mechamaruRevivalCompat$hideBaseModeledPuppet(LivingEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight, CallbackInfo ci) {
		// Any other renderer, entity or variant falls through to the normal render.
		if (!((Object) this instanceof UltimateMechamaruRenderer)
				|| !(entity instanceof UltimateMechamaruEntity)
				|| PuppetVariantManager.variant(entity) != PuppetVariant.MODELED) {
			return;
		}
		ci.cancel();
	}

	@Inject(method = "scale(Lnet/minecraft/world/entity/LivingEntity;Lcom/mojang/blaze3d/vertex/PoseStack;F)V", at = @At("HEAD"))
	private void mechamaruRevivalCompat$scaleIdlePuppet(LivingEntity entity, PoseStack poseStack, float partialTick, CallbackInfo ci) {
		if ((Object) this instanceof UltimateMechamaruRenderer && entity instanceof UltimateMechamaruEntity) {
			PuppetVariant variant = PuppetVariantManager.variant(entity);
			// The scale is pushed before the lean, so the lean's 0.92 pivot offsets are multiplied
			// by the variant scale.
			float scale = variant.renderScaleToPlayer();
			poseStack.m_85841_(scale, scale, scale);
			if (variant == PuppetVariant.SCOUT && entity.m_20068_()) {
				applyScoutFlightLean(entity, poseStack);
			}
			return;
		}
		if ((Object) this instanceof PlayerCloneRenderer && entity instanceof PlayerCloneEntity) {
			poseStack.m_85841_(VANILLA_PLAYER_RENDER_SCALE, VANILLA_PLAYER_RENDER_SCALE, VANILLA_PLAYER_RENDER_SCALE);
		}
	}

	@Inject(method = "setupRotations(Lnet/minecraft/world/entity/LivingEntity;Lcom/mojang/blaze3d/vertex/PoseStack;FFF)V", at = @At("TAIL"))
	private void mechamaruAdditions$swimLikePlayer(LivingEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, CallbackInfo ci) {
		boolean ultimate = (Object) this instanceof UltimateMechamaruRenderer && entity instanceof UltimateMechamaruEntity;
		boolean clone = (Object) this instanceof PlayerCloneRenderer && entity instanceof PlayerCloneEntity;
		if (!ultimate && !clone) {
			return;
		}

		// A flying SCOUT already got its lean during scale, so the swim tilt is not stacked on top
		// of it.
		if (ultimate && entity instanceof UltimateMechamaruEntity
				&& PuppetVariantManager.variant(entity) == PuppetVariant.SCOUT
				&& entity.m_20068_()) {
			return;
		}
		// A zero swim amount still counts as 1.0 while m_6067_ is true, and a true m_21255_ skips
		// the tilt entirely.
		float swimAmount = entity.m_20998_(partialTick);
		if (swimAmount <= 0.0F && entity.m_6067_()) {
			swimAmount = 1.0F;
		}
		if (swimAmount <= 0.0F || entity.m_21255_()) {
			return;
		}

		// In a fluid the target is -90 minus m_146909_, so 20 gives -110; elsewhere it is -90. The
		// rotation angle comes from Mth.m_14179_ of swimAmount, 0 and that target.
		float targetPitch = entity.m_20069_() || entity.isInFluidType() ? -90.0F - entity.m_146909_() : -90.0F;
		poseStack.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14179_(swimAmount, 0.0F, targetPitch)));
		// This translate comes after the rotation, so it moves along the rotated axes.
		if (entity.m_6067_()) {
			poseStack.m_252880_(0.0F, -1.0F, 0.3F);
		}
	}

	/**
	 * Works out target pitch and roll from the motion relative to the yaw. It eases the stored
	 * pair toward those targets and rotates about a point 0.92 up.
	 */
	private static void applyScoutFlightLean(LivingEntity entity, PoseStack poseStack) {
		Vec3 motion = entity.m_20184_();
		double horizontalSpeed = motion.m_165924_();
		double speed = motion.m_82553_();
		float targetPitch = 0.0F;
		float targetRoll = 0.0F;

		float yaw = entity.m_146908_() * ((float)Math.PI / 180.0F);
		// Below a speed of 0.06 both targets stay zero, so the stored lean eases back toward
		// upright.
		if (speed >= 0.06D) {
			Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
			Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
			// Each lean is the dot product with a direction, divided by 1.15 or 1.05 and passed to
			// Mth.m_14008_ with -1 and 1.
			float forwardLean = (float)Mth.m_14008_(motion.m_82526_(forward) / 1.15D, -1.0D, 1.0D);
			float sideLean = (float)Mth.m_14008_(motion.m_82526_(right) / 1.05D, -1.0D, 1.0D);
			// Fast flight with forwardLean above 0.35 uses 82 plus 55 times verticalDive.
			// verticalDive is minus motion.f_82480_ over the speed, with the speed taken as at
			// least 0.001, so a zero vertical component gives 82.
			if (horizontalSpeed >= SCOUT_FLAT_FLIGHT_SPEED && forwardLean > 0.35F) {
				float verticalDive = (float)Mth.m_14008_(-motion.f_82480_ / Math.max(speed, 0.001D), -1.0D, 1.0D);
				targetPitch = 82.0F + verticalDive * 55.0F;
				targetRoll = sideLean * 5.0F;
			} else if (horizontalSpeed < 0.12D && Math.abs(motion.f_82480_) > 0.08D) {
				float verticalDive = (float)Mth.m_14008_(-motion.f_82480_ / Math.max(speed, 0.001D), -1.0D, 1.0D);
				targetPitch = 82.0F + verticalDive * 55.0F;
			} else {
				float verticalDive = (float)Mth.m_14008_(-motion.f_82480_ / Math.max(speed, 0.001D), -1.0D, 1.0D);
				targetPitch = forwardLean * 16.0F + verticalDive * 22.0F;
				targetRoll = sideLean * 9.0F;
			}
		}
		targetPitch = Mth.m_14036_(targetPitch, -45.0F, 88.0F);
		targetRoll = Mth.m_14036_(targetRoll, -18.0F, 18.0F);
		// A zeroed pair is created the first time a UUID is seen, and it is updated on each call.
		float[] state = SCOUT_LEAN.computeIfAbsent(entity.m_20148_(), uuid -> new float[] {0.0F, 0.0F});
		// Each call moves a stored value part of the way to its target: pitch by 0.26 when the
		// target exceeds 45 in magnitude, otherwise 0.18, and roll always by 0.18. From 0 toward
		// 82 the first step gives 21.32.
		float pitchStep = Math.abs(targetPitch) > 45.0F ? 0.26F : 0.18F;
		state[0] += (targetPitch - state[0]) * pitchStep;
		state[1] += (targetRoll - state[1]) * 0.18F;
		// When both stored values are under 0.2 no transform is applied, but the eased values are
		// still kept.
		if (Math.abs(state[0]) < 0.2F && Math.abs(state[1]) < 0.2F) {
			return;
		}
		// Translating up, rotating and translating back makes pitch and roll turn about the raised
		// point instead of the model origin.
		poseStack.m_252880_(0.0F, 0.92F, 0.0F);
		poseStack.m_252781_(Axis.f_252529_.m_252977_(state[0]));
		poseStack.m_252781_(Axis.f_252403_.m_252977_(state[1]));
		poseStack.m_252880_(0.0F, -0.92F, 0.0F);
	}
}
