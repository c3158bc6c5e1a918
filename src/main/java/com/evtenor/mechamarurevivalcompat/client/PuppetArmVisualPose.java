/*
 * Poses a puppet's main arm for drill and shield effects using time-based keyframes.
 * updateStartTicks keeps on/off flags and start ticks in the entity's persistent data. visualState
 * and firstPersonVisualState decide which effect should show. apply turns the seconds elapsed
 * since the stored start into rotations and offsets on the main arm. Shield outranks drill when
 * both are on, and the SCOUT variant never shows either pose.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;

import cursedfate.network.CursedfateModVariables;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public final class PuppetArmVisualPose {
    /**
     * These persistent-data keys are shared by updateStartTicks, apply and secondsSince. The two
     * flags mark which effect is on, and the start ticks mark when its animation began, possibly
     * moved back by a windup.
     */
    public static final String DRILL_VISUAL_TAG = "MechamaruAdditionsDrillVisual";
    public static final String SHIELD_VISUAL_TAG = "MechamaruAdditionsShieldVisual";
    public static final String DRILL_START_TICK_TAG = "MechamaruAdditionsDrillVisualStartTick";
    public static final String SHIELD_START_TICK_TAG = "MechamaruAdditionsShieldVisualStartTick";

    /**
     * Phase boundaries in seconds: the drill intro ends at 0.5 s, its spin phase runs until
     * 32.2083 s, and the shield settles at 0.2917 s.
     */
    private static final float DRILL_INTRO_END = 0.5F;
    private static final float DRILL_SPIN_END = 32.2083F;
    private static final float SHIELD_INTRO_END = 0.2917F;

    private PuppetArmVisualPose() {
    }

    /**
     * A start tick is written only when its flag was off on the previous call, so a running
     * animation keeps its start. Subtracting the windup moves the start back: at tick 200 with a
     * drill windup of 10, the start becomes 190, so the animation opens 0.5 s in. A negative
     * windup is clamped to 0.
     */
    public static void updateStartTicks(LivingEntity puppet, boolean drill, boolean shield, int currentTick,
            double drillWindupTicks, double shieldWindupTicks) {
        CompoundTag tag = puppet.getPersistentData();
        if (drill && !tag.m_128471_(DRILL_VISUAL_TAG)) {
            tag.m_128347_(DRILL_START_TICK_TAG, currentTick - Math.max(0.0D, drillWindupTicks));
        }
        if (shield && !tag.m_128471_(SHIELD_VISUAL_TAG)) {
            tag.m_128347_(SHIELD_START_TICK_TAG, currentTick - Math.max(0.0D, shieldWindupTicks));
        }
        // Both flags are written after the checks above, so the next call compares against this
        // call's values.
        tag.m_128379_(DRILL_VISUAL_TAG, drill);
        tag.m_128379_(SHIELD_VISUAL_TAG, shield);
    }

    /**
     * The capability, when present, decides the pose, and both effects require InMechamaruForm.
     * Without it, the flags stored by updateStartTicks are used.
     */
    public static VisualState visualState(LivingEntity puppet) {
        if (ClientPuppetVariantVisuals.variantFor(puppet) == PuppetVariant.SCOUT) {
            return new VisualState(false, false);
        }
        AtomicReference<CursedfateModVariables.PlayerVariables> ref = new AtomicReference<>();
        puppet.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(ref::set);
        CursedfateModVariables.PlayerVariables capability = ref.get();
        if (capability != null) {
            return new VisualState(capability.InMechamaruForm && capability.MechamaruDrilMoveActive,
                    capability.InMechamaruForm && capability.MechamaruSheild);
        }

        CompoundTag tag = puppet.getPersistentData();
        return new VisualState(tag.m_128471_(DRILL_VISUAL_TAG), tag.m_128471_(SHIELD_VISUAL_TAG));
    }

    /**
     * This works like visualState, but each effect also counts as on when the extra
     * MechDrillBarageBool or MechShieldBool tag is set. In the capability path, InMechamaruForm is
     * still required.
     */
    public static VisualState firstPersonVisualState(LivingEntity puppet) {
        if (ClientPuppetVariantVisuals.variantFor(puppet) == PuppetVariant.SCOUT) {
            return new VisualState(false, false);
        }
        CompoundTag tag = puppet.getPersistentData();
        AtomicReference<CursedfateModVariables.PlayerVariables> ref = new AtomicReference<>();
        puppet.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(ref::set);
        CursedfateModVariables.PlayerVariables capability = ref.get();
        if (capability != null) {
            return new VisualState(
                    capability.InMechamaruForm
                            && (capability.MechamaruDrilMoveActive || tag.m_128471_("MechDrillBarageBool")),
                    capability.InMechamaruForm
                            && (capability.MechamaruSheild || tag.m_128471_("MechShieldBool")));
        }
        return new VisualState(tag.m_128471_(DRILL_VISUAL_TAG) || tag.m_128471_("MechDrillBarageBool"),
                tag.m_128471_(SHIELD_VISUAL_TAG) || tag.m_128471_("MechShieldBool"));
    }

    /**
     * This overload reads the stored flags directly. The overload below takes a precomputed
     * VisualState; both check shield first, so drill is posed only when shield is off.
     */
    public static void apply(ModelPart rightArm, ModelPart leftArm, LivingEntity puppet, float ageInTicks) {
        CompoundTag tag = puppet.getPersistentData();
        if (tag.m_128471_(SHIELD_VISUAL_TAG)) {
            float seconds = secondsSince(tag, SHIELD_START_TICK_TAG, puppet.f_19797_, ageInTicks);
            applyShield(rightArm, leftArm, puppet, seconds);
        } else if (tag.m_128471_(DRILL_VISUAL_TAG)) {
            float seconds = secondsSince(tag, DRILL_START_TICK_TAG, puppet.f_19797_, ageInTicks);
            applyDrill(rightArm, leftArm, puppet, seconds);
        }
    }

    public static void apply(ModelPart rightArm, ModelPart leftArm, LivingEntity puppet, float ageInTicks, VisualState state) {
        CompoundTag tag = puppet.getPersistentData();
        if (state.shield()) {
            float seconds = secondsSince(tag, SHIELD_START_TICK_TAG, puppet.f_19797_, ageInTicks);
            applyShield(rightArm, leftArm, puppet, seconds);
        } else if (state.drill()) {
            float seconds = secondsSince(tag, DRILL_START_TICK_TAG, puppet.f_19797_, ageInTicks);
            applyDrill(rightArm, leftArm, puppet, seconds);
        }
    }

    /**
     * The drill runs in three phases. Before 0.1667 s the arm holds its angles and only dips from
     * offset 2 to -1. It then swings from -9.85 to -89.85 degrees with an overshooting ease by 0.5
     * s. For example, at 0.3335 s the ease input is 0.5, which gives about 1.088, about -96.9
     * degrees.
     */
    private static void applyDrill(ModelPart rightArm, ModelPart leftArm, LivingEntity puppet, float seconds) {
        float x;
        float y;
        float z;
        float yOffset;
        if (seconds < 0.1667F) {
            x = -9.85108F;
            y = 1.72794F;
            z = 9.85108F;
            yOffset = lerp(seconds / 0.1667F, 2.0F, -1.0F);
        } else if (seconds < DRILL_INTRO_END) {
            float t = easeOutBack((seconds - 0.1667F) / (DRILL_INTRO_END - 0.1667F));
            x = lerp(t, -9.85108F, -89.85108F);
            y = 1.72794F;
            z = 9.85108F;
            yOffset = lerp(t, 2.0F, -0.3F);
        } else {
            // In the spin phase, z climbs linearly from about 9.85 to 40000 degrees over roughly
            // 31.7 s, which keeps the arm rotating. After 32.2083 s the clamp freezes every value.
            float t = Mth.m_14036_((seconds - DRILL_INTRO_END) / (DRILL_SPIN_END - DRILL_INTRO_END), 0.0F, 1.0F);
            x = lerp(t, -89.85108F, -89.06987F);
            y = lerp(t, 1.72794F, 1.4639F);
            z = lerp(t, 9.85108F, 40000.0F);
            yOffset = -0.3F;
        }
        applyArm(rightArm, leftArm, puppet.m_5737_(), x, y, z, yOffset, 0.0F);
    }

    /**
     * t reaches 1 at 0.2917 s. During the first 0.125 s a sine bump shifts the starting values. At
     * 0.0625 s the bump is 1, so the z start term is 5 and the offset start term is -2.
     */
    private static void applyShield(ModelPart rightArm, ModelPart leftArm, LivingEntity puppet, float seconds) {
        float t = Mth.m_14036_(seconds / SHIELD_INTRO_END, 0.0F, 1.0F);
        float impact = seconds < 0.125F ? Mth.m_14031_((seconds / 0.125F) * ((float) Math.PI)) : 0.0F;
        float x = lerp(t, 0.0F, -90.0F);
        float y = lerp(t, 0.0F, -82.5F);
        float z = lerp(t, 7.5F - impact * 2.5F, 5.0F);
        float yOffset = lerp(t, 2.0F - impact * 4.0F, -2.0F);
        float forward = lerp(t, 0.0F, -5.0F);
        applyArm(rightArm, leftArm, puppet.m_5737_(), x, y, z, yOffset, forward);
    }

    /**
     * The main-hand arm is chosen by side. Angles arrive in degrees and are converted to radians.
     * For a left main arm, the y and z angles are negated to mirror the pose. The offset is added
     * to a base of 2.
     */
    private static void applyArm(ModelPart rightArm, ModelPart leftArm, HumanoidArm mainArm, float xDegrees, float yDegrees,
            float zDegrees, float yOffset, float zOffset) {
        ModelPart arm = mainArm == HumanoidArm.LEFT ? leftArm : rightArm;
        boolean left = mainArm == HumanoidArm.LEFT;
        arm.f_104203_ = xDegrees * ((float) Math.PI / 180.0F);
        arm.f_104204_ = (left ? -yDegrees : yDegrees) * ((float) Math.PI / 180.0F);
        arm.f_104205_ = (left ? -zDegrees : zDegrees) * ((float) Math.PI / 180.0F);
        arm.f_104201_ = 2.0F + yOffset;
        arm.f_104202_ = zOffset;
    }

    /**
     * A missing key is filled with the current tick, so posing without updateStartTicks starts at
     * zero. Ticks are converted at 20 per second: start 100 with ageInTicks 130 gives 1.5 s.
     * Negative results clamp to 0.
     */
    private static float secondsSince(CompoundTag tag, String key, int currentTick, float ageInTicks) {
        if (!tag.m_128441_(key)) {
            tag.m_128347_(key, currentTick);
        }
        double startTick = tag.m_128459_(key);
        return Math.max(0.0F, (float) ((ageInTicks - startTick) / 20.0D));
    }

    private static float lerp(float amount, float start, float end) {
        return start + (end - start) * amount;
    }

    /**
     * This maps 0 to 0 and 1 to 1 and overshoots in between: an input of 0.5 gives 1 + 2.70158 ×
     * (-0.125) + 1.70158 × 0.25 ≈ 1.088.
     */
    private static float easeOutBack(float amount) {
        float x = Mth.m_14036_(amount, 0.0F, 1.0F) - 1.0F;
        float c1 = 1.70158F;
        float c3 = c1 + 1.0F;
        return 1.0F + c3 * x * x * x + c1 * x * x;
    }

    public record VisualState(boolean drill, boolean shield) {
    }
}
