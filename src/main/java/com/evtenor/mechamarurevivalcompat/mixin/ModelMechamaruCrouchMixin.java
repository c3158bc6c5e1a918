/*
 * Reshapes the Modelmechamaru pose by injecting at both ends of its m_6973_ method. At the start,
 * each of the six shadowed parts gets m_233569_() before the original body runs. At the end, a
 * swimming entity gets a humanoid swim pose rebuilt from fixed values. Any other entity gets
 * held-item arm poses, an attack swing, idle arm bobbing and, when crouching, fixed crouch
 * offsets. Every path with a LivingEntity ends with PuppetArmVisualPose.apply on both arms, so
 * that call has the last word on them. All helpers write into the same shared ModelPart fields, so
 * call order decides which value survives.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import com.evtenor.mechamarurevivalcompat.client.PuppetAnimationHelper;
import com.evtenor.mechamarurevivalcompat.client.PuppetArmVisualPose;

import cursedfate.client.model.Modelmechamaru;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Modelmechamaru.class, remap = false)
public abstract class ModelMechamaruCrouchMixin {

    /**
     * Since remap is off, the method is matched by the literal name and descriptor given. This
     * HEAD step runs before any of the target's own code, so the TAIL handler builds on what both
     * leave behind.
     */
    @Inject(method = "m_6973_(Lnet/minecraft/world/entity/Entity;FFFFF)V", at = @At("HEAD"), remap = false)
    private void mechamaruAdditions$resetPose(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        Head.m_233569_();
        Body.m_233569_();
        RightArm.m_233569_();
        LeftArm.m_233569_();
        RightLeg.m_233569_();
        LeftLeg.m_233569_();
    }

    @Inject(method = "m_6973_(Lnet/minecraft/world/entity/Entity;FFFFF)V", at = @At("TAIL"), remap = false)
    private void mechamaruAdditions$crouchPose(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // Non-living entities get null here and every later use is guarded. If not swimming, they
        // still get the crouch offsets and bobbing with EMPTY poses, but no attack swing and no
        // puppet pose.
        LivingEntity living = entity instanceof LivingEntity le ? le : null;

        // Swimming returns early, so the crouch offsets below never combine with the swim pose.
        if (isSwimming(entity)) {
            mechamaruAdditions$vanillaSwimPose(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            if (living != null) {
                PuppetArmVisualPose.apply(RightArm, LeftArm, living, ageInTicks);
            }
            return;
        }

        HumanoidModel.ArmPose rightPose = HumanoidModel.ArmPose.EMPTY;
        HumanoidModel.ArmPose leftPose = HumanoidModel.ArmPose.EMPTY;
        if (living != null) {
            // Index 0 is the right arm and 1 the left, as applyArmPoses builds it. The poses are
            // kept so bobArms can skip an arm holding a SPYGLASS.
            HumanoidModel.ArmPose[] poses = mechamaruAdditions$applyArmPoses(living);
            rightPose = poses[0];
            leftPose = poses[1];
            // Runs after the arm poses because it adds to their rotations rather than replacing
            // them.
            mechamaruAdditions$setupAttackAnimation(living);
        }

        // Either m_6144_() or a CROUCHING pose triggers this. Body, head and leg values are set
        // outright, while both arms get +0.4 added to the rotation the arm poses and attack swing
        // already gave them.
        if (entity.m_6144_() || entity.m_20089_() == Pose.CROUCHING) {
            Body.f_104203_ = 0.5F;
            RightArm.f_104203_ += 0.4F;
            LeftArm.f_104203_ += 0.4F;
            RightLeg.f_104202_ = 4.0F;
            LeftLeg.f_104202_ = 4.0F;
            RightLeg.f_104201_ = 12.2F;
            LeftLeg.f_104201_ = 12.2F;
            Head.f_104201_ = 4.2F;
            Body.f_104201_ = 3.2F;
            LeftArm.f_104201_ = 5.2F;
            RightArm.f_104201_ = 5.2F;

            // Bobbing and the puppet pose run after the offsets, so they act on the crouched arms.
            mechamaruAdditions$bobArms(ageInTicks, rightPose, leftPose);
            if (living != null) {
                PuppetArmVisualPose.apply(RightArm, LeftArm, living, ageInTicks);
            }
        } else {
            // Same tail as the crouch branch, without the offsets.
            mechamaruAdditions$bobArms(ageInTicks, rightPose, leftPose);
            if (living != null) {
                PuppetArmVisualPose.apply(RightArm, LeftArm, living, ageInTicks);
            }
        }
    }

    /**
     * Builds the pose in this order: head, fixed part positions, limb swing, held-item poses and
     * attack, bobbing. Then, when swimAmount is positive, it blends in a 26-unit arm stroke cycle
     * and leg kicks weighted by swimAmount.
     */
    private void mechamaruAdditions$vanillaSwimPose(Entity entity,
                                                    float limbSwing, float limbSwingAmount, float ageInTicks,
                                                    float netHeadYaw, float headPitch) {
        LivingEntity living = entity instanceof LivingEntity le ? le : null;
        // fallFlying needs m_21256_() above 4, so smaller values fall through to the swim or plain
        // head pitch below.
        boolean fallFlying = living != null && living.m_21256_() > 4;
        boolean visuallySwimming = living != null && living.m_6067_();
        float swimAmount = mechamaruAdditions$swimAmount(entity, living, ageInTicks);

        // netHeadYaw and headPitch arrive in degrees and are scaled by π/180 to radians.
        Head.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
        if (fallFlying) {
            Head.f_104203_ = (-(float) Math.PI / 4F);
        } else if (swimAmount > 0.0F) {
            // When m_6067_() holds, the head eases toward -π/4 by swimAmount, otherwise toward the
            // given pitch. At swimAmount 1 it reaches the target angle, up to a whole turn.
            Head.f_104203_ = visuallySwimming
                    ? mechamaruAdditions$rotlerpRad(swimAmount, Head.f_104203_, -(float) Math.PI / 4F)
                    : mechamaruAdditions$rotlerpRad(swimAmount, Head.f_104203_, headPitch * ((float) Math.PI / 180F));
        } else {
            Head.f_104203_ = headPitch * ((float) Math.PI / 180F);
        }

        // These positions are assigned outright, so neither crouch offsets nor earlier values for
        // these fields carry into the swim pose.
        Body.f_104203_ = 0.0F;
        Body.f_104204_ = 0.0F;
        Body.f_104201_ = 0.0F;
        Body.f_104202_ = 0.0F;
        Head.f_104201_ = 0.0F;
        Head.f_104202_ = 0.0F;
        RightArm.f_104200_ = -5.0F;
        RightArm.f_104201_ = 2.0F;
        RightArm.f_104202_ = 0.0F;
        LeftArm.f_104200_ = 5.0F;
        LeftArm.f_104201_ = 2.0F;
        LeftArm.f_104202_ = 0.0F;
        RightLeg.f_104201_ = 12.0F;
        RightLeg.f_104202_ = 0.0F;
        LeftLeg.f_104201_ = 12.0F;
        LeftLeg.f_104202_ = 0.0F;

        // speedScale only changes while fall flying. It is (m_20184_().m_82556_() / 0.2) cubed,
        // floored at 1. For example, 0.4 gives 2, cubed 8, so every swing below shrinks to an
        // eighth; 0.1 gives 0.125, which is raised to 1.
        float speedScale = 1.0F;
        if (fallFlying && living != null) {
            speedScale = (float) living.m_20184_().m_82556_() / 0.2F;
            speedScale = speedScale * speedScale * speedScale;
        }
        if (speedScale < 1.0F) {
            speedScale = 1.0F;
        }

        // The right arm and left leg take limbSwing × 0.6662 + π, and the left arm and right leg
        // take the same without π, so each arm is offset from the leg on its own side.
        RightArm.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + (float) Math.PI)
                * 2.0F * limbSwingAmount * 0.5F / speedScale;
        LeftArm.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * 2.0F * limbSwingAmount * 0.5F / speedScale;
        RightArm.f_104204_ = 0.0F;
        LeftArm.f_104204_ = 0.0F;
        RightArm.f_104205_ = 0.0F;
        LeftArm.f_104205_ = 0.0F;
        RightLeg.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * 1.4F * limbSwingAmount / speedScale;
        LeftLeg.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount / speedScale;
        RightLeg.f_104204_ = 0.005F;
        LeftLeg.f_104204_ = -0.005F;
        RightLeg.f_104205_ = 0.005F;
        LeftLeg.f_104205_ = -0.005F;

        // Held-item poses and the attack swing are layered onto the walking swing before the
        // stroke, so an active stroke can overwrite them.
        HumanoidModel.ArmPose rightPose = HumanoidModel.ArmPose.EMPTY;
        HumanoidModel.ArmPose leftPose = HumanoidModel.ArmPose.EMPTY;
        if (living != null) {
            HumanoidModel.ArmPose[] poses = mechamaruAdditions$applyArmPoses(living);
            rightPose = poses[0];
            leftPose = poses[1];
            mechamaruAdditions$setupAttackAnimation(living);
        }
        mechamaruAdditions$bobArms(ageInTicks, rightPose, leftPose);

        if (swimAmount <= 0.0F) {
            return;
        }

        // The stroke repeats every 26 units of limbSwing, split into segments 0–14, 14–22 and
        // 22–26, each blending toward its own targets. A negative limbSwing gives a negative
        // remainder, which lands in the first segment.
        float phase = limbSwing % 26.0F;
        // Each arm's weight comes from armSwimAmount, which drops to 0 for the m_5737_() arm while
        // f_102608_ is positive.
        float rightSwim = mechamaruAdditions$armSwimAmount(living, HumanoidArm.RIGHT, swimAmount);
        float leftSwim = mechamaruAdditions$armSwimAmount(living, HumanoidArm.LEFT, swimAmount);

        // The stroke is skipped while living.m_6117_() holds, keeping the held-item pose. A
        // non-living entity always gets the stroke.
        if (living == null || !living.m_6117_()) {
            if (phase < 14.0F) {
                LeftArm.f_104203_ = mechamaruAdditions$rotlerpRad(leftSwim, LeftArm.f_104203_, 0.0F);
                RightArm.f_104203_ = Mth.m_14179_(rightSwim, RightArm.f_104203_, 0.0F);
                LeftArm.f_104204_ = mechamaruAdditions$rotlerpRad(leftSwim, LeftArm.f_104204_, (float) Math.PI);
                RightArm.f_104204_ = Mth.m_14179_(rightSwim, RightArm.f_104204_, (float) Math.PI);
                // armCurve divides the quadratic by its value at 14, so it runs from 0 at phase 0
                // to 1 at phase 14. At phase 7 it is -406 / -714 ≈ 0.57, giving roll targets π ±
                // 1.8707964 × 0.57.
                float armCurve = mechamaruAdditions$quadraticArmUpdate(phase)
                        / mechamaruAdditions$quadraticArmUpdate(14.0F);
                LeftArm.f_104205_ = mechamaruAdditions$rotlerpRad(leftSwim, LeftArm.f_104205_,
                        (float) Math.PI + 1.8707964F * armCurve);
                RightArm.f_104205_ = Mth.m_14179_(rightSwim, RightArm.f_104205_,
                        (float) Math.PI - 1.8707964F * armCurve);
            } else if (phase >= 14.0F && phase < 22.0F) {
                // armProgress runs from 0 to 1 across this segment; for example, phase 18 gives
                // 0.5.
                float armProgress = (phase - 14.0F) / 8.0F;
                LeftArm.f_104203_ = mechamaruAdditions$rotlerpRad(leftSwim, LeftArm.f_104203_,
                        ((float) Math.PI / 2F) * armProgress);
                RightArm.f_104203_ = Mth.m_14179_(rightSwim, RightArm.f_104203_,
                        ((float) Math.PI / 2F) * armProgress);
                LeftArm.f_104204_ = mechamaruAdditions$rotlerpRad(leftSwim, LeftArm.f_104204_, (float) Math.PI);
                RightArm.f_104204_ = Mth.m_14179_(rightSwim, RightArm.f_104204_, (float) Math.PI);
                LeftArm.f_104205_ = mechamaruAdditions$rotlerpRad(leftSwim, LeftArm.f_104205_,
                        5.012389F - 1.8707964F * armProgress);
                RightArm.f_104205_ = Mth.m_14179_(rightSwim, RightArm.f_104205_,
                        1.2707963F + 1.8707964F * armProgress);
            } else if (phase >= 22.0F && phase < 26.0F) {
                // Over 22 to 26, the f_104203_ target falls linearly from π/2 to 0, while both
                // other targets stay at π.
                float armProgress = (phase - 22.0F) / 4.0F;
                LeftArm.f_104203_ = mechamaruAdditions$rotlerpRad(leftSwim, LeftArm.f_104203_,
                        ((float) Math.PI / 2F) - ((float) Math.PI / 2F) * armProgress);
                RightArm.f_104203_ = Mth.m_14179_(rightSwim, RightArm.f_104203_,
                        ((float) Math.PI / 2F) - ((float) Math.PI / 2F) * armProgress);
                LeftArm.f_104204_ = mechamaruAdditions$rotlerpRad(leftSwim, LeftArm.f_104204_, (float) Math.PI);
                RightArm.f_104204_ = Mth.m_14179_(rightSwim, RightArm.f_104204_, (float) Math.PI);
                LeftArm.f_104205_ = mechamaruAdditions$rotlerpRad(leftSwim, LeftArm.f_104205_, (float) Math.PI);
                RightArm.f_104205_ = Mth.m_14179_(rightSwim, RightArm.f_104205_, (float) Math.PI);
            }
        }

        // Legs are blended last and by swimAmount alone. They use a third of limbSwing, a slower
        // rate than the 0.6662 walking swing.
        LeftLeg.f_104203_ = Mth.m_14179_(swimAmount, LeftLeg.f_104203_,
                0.3F * Mth.m_14089_(limbSwing * 0.33333334F + (float) Math.PI));
        RightLeg.f_104203_ = Mth.m_14179_(swimAmount, RightLeg.f_104203_,
                0.3F * Mth.m_14089_(limbSwing * 0.33333334F));
    }

    /**
     * Resolves both hand poses through PuppetAnimationHelper and maps them to right and left by
     * m_5737_(). It then poses the arms and returns {right, left}.
     */
    private HumanoidModel.ArmPose[] mechamaruAdditions$applyArmPoses(LivingEntity living) {
        HumanoidModel.ArmPose mainPose = PuppetAnimationHelper.armPose(living, InteractionHand.MAIN_HAND);
        HumanoidModel.ArmPose offPose = PuppetAnimationHelper.armPose(living, InteractionHand.OFF_HAND);

        // When mainPose.m_102897_() is true, the off-hand pose is replaced by EMPTY or ITEM,
        // depending only on m_21206_().m_41619_().
        if (mainPose.m_102897_()) {
            offPose = living.m_21206_().m_41619_()
                    ? HumanoidModel.ArmPose.EMPTY
                    : HumanoidModel.ArmPose.ITEM;
        }

        boolean rightMain = living.m_5737_() == HumanoidArm.RIGHT;
        HumanoidModel.ArmPose rightPose = rightMain ? mainPose : offPose;
        HumanoidModel.ArmPose leftPose = rightMain ? offPose : mainPose;

        // While m_6117_() holds, only the arm on the m_7655_() hand is posed. mainHand ==
        // rightMain means that hand is on the right side.
        if (living.m_6117_()) {
            boolean mainHand = living.m_7655_() == InteractionHand.MAIN_HAND;
            if (mainHand == rightMain) {
                mechamaruAdditions$poseRightArm(living, rightPose);
            } else {
                mechamaruAdditions$poseLeftArm(living, leftPose);
            }
        } else {
            // Order matters because BOW_AND_ARROW and both crossbow cases write both arms, so the
            // arm posed second wins. For example, if rightMain is true and offArmTwoHanded is
            // false, the left arm goes first and the right arm has the last word.
            boolean offArmTwoHanded = rightMain
                    ? leftPose.m_102897_()
                    : rightPose.m_102897_();
            if (rightMain != offArmTwoHanded) {
                mechamaruAdditions$poseLeftArm(living, leftPose);
                mechamaruAdditions$poseRightArm(living, rightPose);
            } else {
                mechamaruAdditions$poseRightArm(living, rightPose);
                mechamaruAdditions$poseLeftArm(living, leftPose);
            }
        }

        return new HumanoidModel.ArmPose[] { rightPose, leftPose };
    }

    /**
     * Most cases halve the existing f_104203_ and subtract a fixed amount, so any swing already
     * there survives at half strength. BOW_AND_ARROW also rewrites the left arm, the crossbow
     * cases pass true to AnimationUtils, and default matches ITEM.
     */
    private void mechamaruAdditions$poseRightArm(LivingEntity living, HumanoidModel.ArmPose pose) {
        switch (pose) {
            case EMPTY:
                RightArm.f_104204_ = 0.0F;
                break;
            case BLOCK:
                RightArm.f_104203_ = RightArm.f_104203_ * 0.5F - 0.9424779F;
                RightArm.f_104204_ = -0.5235988F;
                break;
            case ITEM:
                RightArm.f_104203_ = RightArm.f_104203_ * 0.5F - ((float) Math.PI / 10F);
                RightArm.f_104204_ = 0.0F;
                break;
            case THROW_SPEAR:
                RightArm.f_104203_ = RightArm.f_104203_ * 0.5F - (float) Math.PI;
                RightArm.f_104204_ = 0.0F;
                break;
            case BOW_AND_ARROW:
                RightArm.f_104204_ = -0.1F + Head.f_104204_;
                LeftArm.f_104204_ = 0.1F + Head.f_104204_ + 0.4F;
                RightArm.f_104203_ = -((float) Math.PI / 2F) + Head.f_104203_;
                LeftArm.f_104203_ = -((float) Math.PI / 2F) + Head.f_104203_;
                break;
            case CROSSBOW_CHARGE:
                AnimationUtils.m_102086_(RightArm, LeftArm, living, true);
                break;
            case CROSSBOW_HOLD:
                AnimationUtils.m_102097_(RightArm, LeftArm, Head, true);
                break;
            case BRUSH:
                RightArm.f_104203_ = RightArm.f_104203_ * 0.5F - (float) Math.PI / 5F;
                RightArm.f_104204_ = 0.0F;
                break;
            // Pitch is clamped to [-2.4, 3.3], with an extra 0.2617994 taken off while
            // living.m_6047_() holds.
            case SPYGLASS:
                RightArm.f_104203_ = Mth.m_14036_(
                        Head.f_104203_ - 1.9198622F - (living.m_6047_() ? 0.2617994F : 0.0F),
                        -2.4F, 3.3F);
                RightArm.f_104204_ = Head.f_104204_ - 0.2617994F;
                break;
            case TOOT_HORN:
                RightArm.f_104203_ = Mth.m_14036_(Head.f_104203_, -1.2F, 1.2F) - 1.4835298F;
                RightArm.f_104204_ = Head.f_104204_ - 0.5235988F;
                break;
            default:
                RightArm.f_104203_ = RightArm.f_104203_ * 0.5F - ((float) Math.PI / 10F);
                RightArm.f_104204_ = 0.0F;
                break;
        }
    }

    /**
     * Mirrors poseRightArm: the yaw offsets flip sign, BOW_AND_ARROW subtracts its extra 0.4 from
     * the right arm instead, and the crossbow helpers get false.
     */
    private void mechamaruAdditions$poseLeftArm(LivingEntity living, HumanoidModel.ArmPose pose) {
        switch (pose) {
            case EMPTY:
                LeftArm.f_104204_ = 0.0F;
                break;
            case BLOCK:
                LeftArm.f_104203_ = LeftArm.f_104203_ * 0.5F - 0.9424779F;
                LeftArm.f_104204_ = 0.5235988F;
                break;
            case ITEM:
                LeftArm.f_104203_ = LeftArm.f_104203_ * 0.5F - ((float) Math.PI / 10F);
                LeftArm.f_104204_ = 0.0F;
                break;
            case THROW_SPEAR:
                LeftArm.f_104203_ = LeftArm.f_104203_ * 0.5F - (float) Math.PI;
                LeftArm.f_104204_ = 0.0F;
                break;
            case BOW_AND_ARROW:
                RightArm.f_104204_ = -0.1F + Head.f_104204_ - 0.4F;
                LeftArm.f_104204_ = 0.1F + Head.f_104204_;
                RightArm.f_104203_ = -((float) Math.PI / 2F) + Head.f_104203_;
                LeftArm.f_104203_ = -((float) Math.PI / 2F) + Head.f_104203_;
                break;
            case CROSSBOW_CHARGE:
                AnimationUtils.m_102086_(RightArm, LeftArm, living, false);
                break;
            case CROSSBOW_HOLD:
                AnimationUtils.m_102097_(RightArm, LeftArm, Head, false);
                break;
            case BRUSH:
                LeftArm.f_104203_ = LeftArm.f_104203_ * 0.5F - (float) Math.PI / 5F;
                LeftArm.f_104204_ = 0.0F;
                break;
            case SPYGLASS:
                LeftArm.f_104203_ = Mth.m_14036_(
                        Head.f_104203_ - 1.9198622F - (living.m_6047_() ? 0.2617994F : 0.0F),
                        -2.4F, 3.3F);
                LeftArm.f_104204_ = Head.f_104204_ + 0.2617994F;
                break;
            case TOOT_HORN:
                LeftArm.f_104203_ = Mth.m_14036_(Head.f_104203_, -1.2F, 1.2F) - 1.4835298F;
                LeftArm.f_104204_ = Head.f_104204_ + 0.5235988F;
                break;
            default:
                LeftArm.f_104203_ = LeftArm.f_104203_ * 0.5F - ((float) Math.PI / 10F);
                LeftArm.f_104204_ = 0.0F;
                break;
        }
    }

    private void mechamaruAdditions$setupAttackAnimation(LivingEntity living) {
        // f_102608_ is read through EntityModel because the mixin class is not typed as the model,
        // and the cast via Object satisfies the compiler. Zero or below leaves the pose untouched.
        float attackTime = ((EntityModel)(Object)this).f_102608_;
        if (attackTime <= 0.0F) {
            return;
        }

        // For the main hand, the m_5737_() arm swings; otherwise the m_5737_().m_20828_() arm
        // swings.
        HumanoidArm arm = living.f_20912_ == InteractionHand.MAIN_HAND
                ? living.m_5737_()
                : living.m_5737_().m_20828_();
        ModelPart target = arm == HumanoidArm.LEFT ? LeftArm : RightArm;

        // The body value is computed first and negated for a left swing, because every arm value
        // below derives from it.
        Body.f_104204_ = Mth.m_14031_(Mth.m_14116_(attackTime) * ((float) Math.PI * 2F)) * 0.2F;
        if (arm == HumanoidArm.LEFT) {
            Body.f_104204_ *= -1.0F;
        }

        // Both arms' f_104202_ and f_104200_ are overwritten from the body value scaled by 5,
        // discarding any earlier position in those fields.
        RightArm.f_104202_ = Mth.m_14031_(Body.f_104204_) * 5.0F;
        RightArm.f_104200_ = -Mth.m_14089_(Body.f_104204_) * 5.0F;
        LeftArm.f_104202_ = -Mth.m_14031_(Body.f_104204_) * 5.0F;
        LeftArm.f_104200_ = Mth.m_14089_(Body.f_104204_) * 5.0F;
        RightArm.f_104204_ += Body.f_104204_;
        LeftArm.f_104204_ += Body.f_104204_;
        LeftArm.f_104203_ += Body.f_104204_;

        // curve is 1 − (1 − attackTime)^4; for example, attackTime 0.5 gives 1 − 0.0625 = 0.9375,
        // so it rises fast early on.
        float curve = 1.0F - attackTime;
        curve *= curve;
        curve *= curve;
        curve = 1.0F - curve;
        float swing = Mth.m_14031_(curve * (float) Math.PI);
        // headCorrection grows with -(Head.f_104203_ − 0.7) and with attack progress. It is
        // subtracted, together with 1.2 × swing, from the target arm only.
        float headCorrection = Mth.m_14031_(attackTime * (float) Math.PI)
                * -(Head.f_104203_ - 0.7F) * 0.75F;

        target.f_104203_ -= swing * 1.2F + headCorrection;
        target.f_104204_ += Body.f_104204_ * 2.0F;
        target.f_104205_ += Mth.m_14031_(attackTime * (float) Math.PI) * -0.4F;
    }

    /**
     * An arm holding a SPYGLASS skips bobbing. The right and left arms pass 1 and −1 so they move
     * as mirror images.
     */
    private void mechamaruAdditions$bobArms(float ageInTicks, HumanoidModel.ArmPose rightPose,
            HumanoidModel.ArmPose leftPose) {
        if (rightPose != HumanoidModel.ArmPose.SPYGLASS) {
            AnimationUtils.m_170341_(RightArm, ageInTicks, 1.0F);
        }
        if (leftPose != HumanoidModel.ArmPose.SPYGLASS) {
            AnimationUtils.m_170341_(LeftArm, ageInTicks, -1.0F);
        }
    }

    /**
     * True for a SWIMMING pose, or for any LivingEntity whose m_6067_() holds, whatever its pose.
     */
    private static boolean isSwimming(Entity entity) {
        return entity.m_20089_() == Pose.SWIMMING
                || (entity instanceof LivingEntity living && living.m_6067_());
    }

    /**
     * A non-living entity gets weight 1. The partial tick is ageInTicks − f_19797_ clamped to [0,
     * 1]; for example, 100.4 against 100 gives 0.4. A non-positive m_20998_ result becomes 1 while
     * isSwimming holds.
     */
    private static float mechamaruAdditions$swimAmount(Entity entity, LivingEntity living, float ageInTicks) {
        if (living == null) {
            return 1.0F;
        }
        float partialTick = Mth.m_14036_(ageInTicks - entity.f_19797_, 0.0F, 1.0F);
        float amount = living.m_20998_(partialTick);
        if (amount <= 0.0F && isSwimming(entity)) {
            return 1.0F;
        }
        return amount;
    }

    /**
     * While f_102608_ is above zero, the m_5737_() arm gets weight 0, so the stroke leaves it as
     * posed; otherwise both arms use swimAmount.
     */
    private float mechamaruAdditions$armSwimAmount(LivingEntity living, HumanoidArm arm, float swimAmount) {
        if (living != null && !(((EntityModel)(Object)this).f_102608_ <= 0.0F)) {
            return living.m_5737_() == arm ? 0.0F : swimAmount;
        }
        return swimAmount;
    }

    /**
     * Adds amount times the signed angle from current to target, wrapped into [−π, π). Java's %
     * keeps the dividend's sign with magnitude under 2π, so one correction suffices. For example,
     * current 0 and target 3π/2 give delta −π/2, so amount 0.5 returns −π/4, not 3π/4.
     */
    private static float mechamaruAdditions$rotlerpRad(float amount, float current, float target) {
        float delta = (target - current) % ((float) Math.PI * 2F);
        if (delta < -(float) Math.PI) {
            delta += (float) Math.PI * 2F;
        }
        if (delta >= (float) Math.PI) {
            delta -= (float) Math.PI * 2F;
        }
        return current + amount * delta;
    }

    /**
     * −65·phase + phase² falls steadily over 0..14, so dividing by its value at 14 (−714) yields a
     * 0-to-1 curve.
     */
    private static float mechamaruAdditions$quadraticArmUpdate(float phase) {
        return -65.0F * phase + phase * phase;
    }

    @Shadow
    public ModelPart Head;
    @Shadow
    public ModelPart Body;
    @Shadow
    public ModelPart RightArm;
    @Shadow
    public ModelPart LeftArm;
    @Shadow
    public ModelPart RightLeg;
    @Shadow
    public ModelPart LeftLeg;

}
