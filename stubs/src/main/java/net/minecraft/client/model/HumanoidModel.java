// Stand-in for net.minecraft.client.model.HumanoidModel (the mod's build host): head, body, arms and legs posed from the entity; draws nothing.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    private static final float PI = (float) Math.PI;
    private static final float DEG = PI / 180.0F;

    public final ModelPart f_102808_; // head
    public final ModelPart f_102809_; // hat
    public final ModelPart f_102810_; // body
    public final ModelPart f_102811_; // right arm
    public final ModelPart f_102812_; // left arm
    public final ModelPart f_102813_; // right leg
    public final ModelPart f_102814_; // left leg
    public ArmPose f_102815_ = ArmPose.EMPTY; // left arm pose
    public ArmPose f_102816_ = ArmPose.EMPTY; // right arm pose
    public boolean f_102817_; // crouching
    public float f_102818_; // swim amount

    public HumanoidModel(ModelPart root) {
        f_102808_ = root.m_171324_("head");
        f_102809_ = root.m_171324_("hat");
        f_102810_ = root.m_171324_("body");
        f_102811_ = root.m_171324_("right_arm");
        f_102812_ = root.m_171324_("left_arm");
        f_102813_ = root.m_171324_("right_leg");
        f_102814_ = root.m_171324_("left_leg");
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }

    // The humanoid pose step the mod's mixins inject into (by this name).
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Unlike the game's HumanoidModel, this stub never reads riding (f_102609_), the swim
        // amount stored by prepareMobModel, or fall flying. So no sitting, swimming or gliding
        // pose is ever applied, and the walk cycle is never scaled down.
        ModelPart head = f_102808_, body = f_102810_, rightArm = f_102811_, leftArm = f_102812_, rightLeg = f_102813_, leftLeg = f_102814_;
        head.f_104204_ = netHeadYaw * DEG;
        head.f_104203_ = headPitch * DEG;
        body.f_104204_ = 0.0F;
        rightArm.f_104200_ = -5.0F;
        rightArm.f_104202_ = 0.0F;
        leftArm.f_104200_ = 5.0F;
        leftArm.f_104202_ = 0.0F;

        // walk cycle: each arm swings with the opposite leg, half a turn apart
        rightArm.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + PI) * limbSwingAmount;
        leftArm.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * limbSwingAmount;
        rightArm.f_104205_ = 0.0F;
        leftArm.f_104205_ = 0.0F;
        rightLeg.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        leftLeg.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + PI) * 1.4F * limbSwingAmount;
        rightLeg.f_104204_ = rightLeg.f_104205_ = 0.0F;
        leftLeg.f_104204_ = leftLeg.f_104205_ = 0.0F;

        rightArm.f_104204_ = 0.0F;
        leftArm.f_104204_ = 0.0F;
        // This stub always poses the right arm before the left. The game picks the order from the
        // hand in use and the main arm, so a two-handed pose runs last. Here, a left EMPTY or ITEM
        // pose that runs after a right BOW_AND_ARROW or crossbow pose resets the left arm's yaw
        // that the two-handed pose had set.
        poseArm(true, f_102816_, entity);
        poseArm(false, f_102815_, entity);
        setupAttack(entity);

        if (f_102817_) {
            body.f_104203_ = 0.5F;
            rightArm.f_104203_ += 0.4F;
            leftArm.f_104203_ += 0.4F;
            rightLeg.f_104202_ = leftLeg.f_104202_ = 4.0F;
            rightLeg.f_104201_ = leftLeg.f_104201_ = 12.2F;
            head.f_104201_ = 4.2F;
            body.f_104201_ = 3.2F;
            rightArm.f_104201_ = leftArm.f_104201_ = 5.2F;
        } else {
            body.f_104203_ = 0.0F;
            rightLeg.f_104202_ = leftLeg.f_104202_ = 0.0F;
            rightLeg.f_104201_ = leftLeg.f_104201_ = 12.0F;
            head.f_104201_ = 0.0F;
            body.f_104201_ = 0.0F;
            rightArm.f_104201_ = leftArm.f_104201_ = 2.0F;
        }
        // The spyglass arm stays still so it lines up with the eye.
        if (f_102816_ != ArmPose.SPYGLASS) {
            AnimationUtils.m_170341_(rightArm, ageInTicks, 1.0F);
        }
        if (f_102815_ != ArmPose.SPYGLASS) {
            AnimationUtils.m_170341_(leftArm, ageInTicks, -1.0F);
        }
        f_102809_.m_104315_(head);
    }

    // Takes the swim amount from the entity; the step the mod's mixins inject into (by this name).
    @Override
    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {
        // The value is stored, but this stub's setupAnim never uses it, unlike the game's model,
        // which blends in the swimming pose from it.
        f_102818_ = entity.m_20998_(partialTick);
    }

    private void poseArm(boolean right, ArmPose pose, T entity) {
        ModelPart arm = right ? f_102811_ : f_102812_;
        ModelPart head = f_102808_;
        float side = right ? -1.0F : 1.0F; // yaw turns the right arm negative, the left positive
        switch (pose) {
            case EMPTY -> arm.f_104204_ = 0.0F;
            case ITEM -> {
                arm.f_104203_ = arm.f_104203_ * 0.5F - PI / 10.0F;
                arm.f_104204_ = 0.0F;
            }
            case BLOCK -> {
                arm.f_104203_ = arm.f_104203_ * 0.5F - 0.9424779F;
                arm.f_104204_ = side * 0.5235988F;
            }
            case THROW_SPEAR -> {
                arm.f_104203_ = arm.f_104203_ * 0.5F - PI;
                arm.f_104204_ = 0.0F;
            }
            case BOW_AND_ARROW -> {
                f_102811_.f_104204_ = -0.1F + head.f_104204_ - (right ? 0.0F : 0.4F);
                f_102812_.f_104204_ = 0.1F + head.f_104204_ + (right ? 0.4F : 0.0F);
                f_102811_.f_104203_ = -PI / 2.0F + head.f_104203_;
                f_102812_.f_104203_ = -PI / 2.0F + head.f_104203_;
            }
            case CROSSBOW_CHARGE -> AnimationUtils.m_102086_(f_102811_, f_102812_, entity, right);
            case CROSSBOW_HOLD -> AnimationUtils.m_102097_(f_102811_, f_102812_, head, right);
            case BRUSH -> {
                arm.f_104203_ = arm.f_104203_ * 0.5F - PI / 5.0F;
                arm.f_104204_ = 0.0F;
            }
            case SPYGLASS -> {
                arm.f_104203_ = Mth.m_14036_(head.f_104203_ - 1.9198622F - (entity.m_6047_() ? 0.2617994F : 0.0F), -2.4F, 3.3F);
                arm.f_104204_ = head.f_104204_ + side * 0.2617994F;
            }
            case TOOT_HORN -> {
                arm.f_104203_ = Mth.m_14036_(head.f_104203_, -1.2F, 1.2F) - 1.4835298F;
                arm.f_104204_ = head.f_104204_ + side * 0.5235988F;
            }
        }
    }

    // The swing of the attacking arm while attackTime runs from 0 to 1; the body twists with it.
    private void setupAttack(T entity) {
        float attackTime = f_102608_;
        if (attackTime <= 0.0F) {
            return;
        }
        HumanoidArm mainArm = entity.m_5737_();
        HumanoidArm arm = entity.f_20912_ == InteractionHand.MAIN_HAND ? mainArm
                : mainArm == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        ModelPart target = arm == HumanoidArm.LEFT ? f_102812_ : f_102811_;
        ModelPart body = f_102810_;
        body.f_104204_ = Mth.m_14031_(Mth.m_14116_(attackTime) * PI * 2.0F) * 0.2F;
        if (arm == HumanoidArm.LEFT) {
            body.f_104204_ *= -1.0F;
        }
        f_102811_.f_104202_ = Mth.m_14031_(body.f_104204_) * 5.0F;
        f_102811_.f_104200_ = -Mth.m_14089_(body.f_104204_) * 5.0F;
        f_102812_.f_104202_ = -Mth.m_14031_(body.f_104204_) * 5.0F;
        f_102812_.f_104200_ = Mth.m_14089_(body.f_104204_) * 5.0F;
        f_102811_.f_104204_ += body.f_104204_;
        f_102812_.f_104204_ += body.f_104204_;
        f_102812_.f_104203_ += body.f_104204_;
        float curve = 1.0F - attackTime;
        curve *= curve;
        curve *= curve;
        float swing = Mth.m_14031_((1.0F - curve) * PI);
        float headCorrection = Mth.m_14031_(attackTime * PI) * -(f_102808_.f_104203_ - 0.7F) * 0.75F;
        target.f_104203_ -= swing * 1.2F + headCorrection;
        target.f_104204_ += body.f_104204_ * 2.0F;
        target.f_104205_ += Mth.m_14031_(attackTime * PI) * -0.4F;
    }

    // setAllVisible
    public void m_8009_(boolean visible) {
        f_102808_.f_104207_ = visible;
        f_102809_.f_104207_ = visible;
        f_102810_.f_104207_ = visible;
        f_102811_.f_104207_ = visible;
        f_102812_.f_104207_ = visible;
        f_102813_.f_104207_ = visible;
        f_102814_.f_104207_ = visible;
    }

    // translateToHand: moves and turns the pose stack to the given arm
    public void m_6002_(HumanoidArm arm, PoseStack poseStack) {
        (arm == HumanoidArm.LEFT ? f_102812_ : f_102811_).m_104299_(poseStack);
    }

    public enum ArmPose {
        EMPTY(false),
        ITEM(false),
        BLOCK(false),
        BOW_AND_ARROW(true),
        THROW_SPEAR(false),
        CROSSBOW_CHARGE(true),
        CROSSBOW_HOLD(true),
        SPYGLASS(false),
        TOOT_HORN(false),
        BRUSH(false);

        private final boolean twoHanded;

        ArmPose(boolean twoHanded) {
            this.twoHanded = twoHanded;
        }

        // isTwoHanded: the bow and crossbow poses use both arms
        public boolean m_102897_() {
            return twoHanded;
        }
    }
}
