// Stand-in for net.minecraft.client.model.AnimationUtils (the mod's build host): arm poses shared by humanoid models, computed plainly.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public class AnimationUtils {
    private static final float HALF_PI = (float) Math.PI / 2.0F;

    // Crossbow being loaded: the holding arm points forward turned inward, the other arm reaches across to pull
    // the string back. (The stand-in does not track the charge, so the pull is shown fully drawn.)
    public static void m_102086_(ModelPart rightArm, ModelPart leftArm, LivingEntity entity, boolean rightHanded) {
        ModelPart holding = rightHanded ? rightArm : leftArm;
        ModelPart pulling = rightHanded ? leftArm : rightArm;
        float side = rightHanded ? 1.0F : -1.0F;
        holding.f_104204_ = -0.8F * side;
        holding.f_104203_ = -0.97079635F;
        pulling.f_104204_ = 0.85F * side;
        pulling.f_104203_ = -0.97079635F * 0.5F;
    }

    // Loaded crossbow held up to aim along the head: both arms point where the head looks, the support arm angled in.
    public static void m_102097_(ModelPart rightArm, ModelPart leftArm, ModelPart head, boolean rightHanded) {
        ModelPart holding = rightHanded ? rightArm : leftArm;
        ModelPart support = rightHanded ? leftArm : rightArm;
        float side = rightHanded ? 1.0F : -1.0F;
        holding.f_104204_ = head.f_104204_ - 0.3F * side;
        support.f_104204_ = head.f_104204_ + 0.6F * side;
        holding.f_104203_ = head.f_104203_ - HALF_PI - 0.1F;
        support.f_104203_ = head.f_104203_ - HALF_PI + 0.1F;
    }

    // Idle arm sway ("bobbing"); side is 1 for the right arm and -1 for the left so the two mirror each other.
    public static void m_170341_(ModelPart arm, float ageInTicks, float side) {
        arm.f_104205_ += side * (Mth.m_14089_(ageInTicks * 0.09F) * 0.05F + 0.05F);
        arm.f_104203_ += side * Mth.m_14031_(ageInTicks * 0.067F) * 0.05F;
    }
}
