/*
 * Holds an immutable snapshot of a body's health, maximum health, fire ticks, food values, status
 * effects as NBT tags and revive state, so it can be taken from one living entity and written back
 * onto another. Snapshots come from capture, freshPuppetFor or load. The copy, with... and promote
 * methods return snapshots instead of changing fields. applyTo pushes the values onto an entity,
 * and save and load round-trip them through NBT under the key constants below. Food and revive
 * state are read from and written to players only; other entities get food level 20, saturation 5,
 * exhaustion 0 and an empty revive state.
 */
package com.evtenor.mechamarurevivalcompat.puppet;

import com.evtenor.mechamarurevivalcompat.ReviveCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;

public class BodyStatus {
    private static final String HEALTH = "Health";
    private static final String MAX_HEALTH = "MaxHealth";
    private static final String FIRE_TICKS = "FireTicks";
    private static final String EFFECTS = "Effects";
    private static final String REVIVE_STATE = "ReviveState";
    private static final String FOOD_LEVEL = "FoodLevel";
    private static final String SATURATION_LEVEL = "SaturationLevel";
    private static final String EXHAUSTION_LEVEL = "ExhaustionLevel";
    /**
     * Largest old maximum, within 0.01, that promoteIdleFullHealth still treats as an idle puppet
     * worth raising to a new maximum.
     */
    private static final float IDLE_PUPPET_HEALTH_CAP = 10.0f;

    private final float health;
    private final float maxHealth;
    private final int fireTicks;
    private final int foodLevel;
    private final float saturationLevel;
    private final float exhaustionLevel;
    /**
     * Kept as NBT tags rather than effect instances; applyTo parses them back and skips any that
     * do not parse.
     */
    private final List<CompoundTag> effects;
    private final ReviveCompat.StoredState reviveState;

    /**
     * Uses an empty revive state and the default food values of level 20, saturation 5 and
     * exhaustion 0.
     */
    public BodyStatus(float health, float maxHealth, int fireTicks, List<CompoundTag> effects) {
        this(health, maxHealth, fireTicks, effects, ReviveCompat.StoredState.empty());
    }

    public BodyStatus(float health, float maxHealth, int fireTicks, List<CompoundTag> effects, ReviveCompat.StoredState reviveState) {
        this(health, maxHealth, fireTicks, effects, reviveState, 20, 5.0f, 0.0f);
    }

    /**
     * Normalises every input: maxHealth is floored at 1, and health, saturation and exhaustion are
     * floored at 0. Food level goes through Mth.m_14045_ with bounds 0 and 20, and a null revive
     * state becomes an empty one. Health is not capped at maxHealth here, so a snapshot may hold
     * more health than its maximum; healthForMax and applyTo cap it on the way out.
     */
    public BodyStatus(
            float health,
            float maxHealth,
            int fireTicks,
            List<CompoundTag> effects,
            ReviveCompat.StoredState reviveState,
            int foodLevel,
            float saturationLevel,
            float exhaustionLevel
    ) {
        this.maxHealth = Math.max(1.0f, maxHealth);
        this.health = Math.max(0.0f, health);
        this.fireTicks = fireTicks;
        this.foodLevel = Mth.m_14045_(foodLevel, 0, 20);
        this.saturationLevel = Math.max(0.0f, saturationLevel);
        this.exhaustionLevel = Math.max(0.0f, exhaustionLevel);
        // The caller's list is not kept: each tag passes through m_6426_ into a fresh list.
        this.effects = copyEffects(effects);
        this.reviveState = reviveState == null ? ReviveCompat.StoredState.empty() : reviveState;
    }

    /**
     * Minimal placeholder with 1 health out of 1 and nothing else; load returns it for a null tag
     * and MechamaruPuppetData uses it when no status is parked.
     */
    public static BodyStatus empty() {
        return new BodyStatus(1.0f, 1.0f, 0, List.of());
    }

    public static BodyStatus of(float health, float maxHealth) {
        return new BodyStatus(health, maxHealth, 0, List.of());
    }

    /**
     * Starts a new puppet with health and maximum both set to the owner's m_21233_ value, no
     * effects, no fire and an empty revive state, but with the owner's current food, saturation
     * and exhaustion.
     */
    public static BodyStatus freshPuppetFor(Player owner) {
        FoodData food = owner.m_36324_();
        return new BodyStatus(
                owner.m_21233_(),
                owner.m_21233_(),
                0,
                List.of(),
                ReviveCompat.StoredState.empty(),
                food.m_38702_(),
                food.m_38722_(),
                food.m_150380_()
        );
    }

    public static BodyStatus capture(LivingEntity entity) {
        return capture(entity, entity.m_21233_());
    }

    /**
     * Reads the entity's effects, fire ticks and health as they are, but stores
     * effectiveMaxHealth, floored at 1, as the maximum instead of the entity's own. For example,
     * an entity at 12 health captured with effectiveMaxHealth 30 is stored as 12 of 30, and with
     * 0.5 as 12 of 1.
     */
    public static BodyStatus capture(LivingEntity entity, float effectiveMaxHealth) {
        List<CompoundTag> effects = new ArrayList<>();
        for (MobEffectInstance effect : entity.m_21220_()) {
            effects.add(effect.m_19555_(new CompoundTag()));
        }
        float targetMaxHealth = Math.max(1.0f, effectiveMaxHealth);
        float savedHealth = Math.max(0.0f, entity.m_21223_());
        ReviveCompat.StoredState reviveState = entity instanceof Player player ? ReviveCompat.capture(player) : ReviveCompat.StoredState.empty();
        int foodLevel = 20;
        float saturationLevel = 5.0f;
        float exhaustionLevel = 0.0f;
        if (entity instanceof Player player) {
            FoodData food = player.m_36324_();
            foodLevel = food.m_38702_();
            saturationLevel = food.m_38722_();
            exhaustionLevel = food.m_150380_();
        }
        return new BodyStatus(
                savedHealth,
                targetMaxHealth,
                entity.m_20094_(),
                effects,
                reviveState,
                foodLevel,
                saturationLevel,
                exhaustionLevel
        );
    }

    /**
     * Each copy and with... method passes reviveState through a save and load round trip instead
     * of handing the same object to the new snapshot.
     */
    public BodyStatus copy() {
        return new BodyStatus(health, maxHealth, fireTicks, effects, ReviveCompat.StoredState.load(reviveState.save()),
                foodLevel, saturationLevel, exhaustionLevel);
    }

    /**
     * Replaces health only; the constructor floors the value at 0 but does not cap it at the
     * stored maximum.
     */
    public BodyStatus withHealth(float health) {
        return new BodyStatus(health, maxHealth, fireTicks, effects, ReviveCompat.StoredState.load(reviveState.save()),
                foodLevel, saturationLevel, exhaustionLevel);
    }

    public BodyStatus withHealth(float health, float maxHealth) {
        return new BodyStatus(health, maxHealth, fireTicks, effects, ReviveCompat.StoredState.load(reviveState.save()),
                foodLevel, saturationLevel, exhaustionLevel);
    }

    /**
     * Keeps this snapshot's health, maximum, food and revive state, but takes the current effects
     * and fire ticks from the entity.
     */
    public BodyStatus withWorldStateFrom(LivingEntity entity) {
        List<CompoundTag> capturedEffects = new ArrayList<>();
        for (MobEffectInstance effect : entity.m_21220_()) {
            capturedEffects.add(effect.m_19555_(new CompoundTag()));
        }
        return new BodyStatus(health, maxHealth, entity.m_20094_(), capturedEffects,
                ReviveCompat.StoredState.load(reviveState.save()), foodLevel, saturationLevel, exhaustionLevel);
    }

    // A puppet still at full health under the idle cap is raised to the new, larger maximum.
    public BodyStatus promoteIdleFullHealth(float effectiveMaxHealth) {
        float targetMaxHealth = Math.max(1.0f, effectiveMaxHealth);
        // Three conditions must all hold: the new maximum is larger, the old maximum is at most
        // the idle cap of 10, and health is at the old maximum. The last two each allow a 0.01
        // tolerance. For example, 10 of 10 with an effective maximum of 20 becomes 20 of 20, while
        // 9 of 10 or 14 of 14 is returned unchanged.
        if (targetMaxHealth > maxHealth && maxHealth <= IDLE_PUPPET_HEALTH_CAP + 0.01f && health >= maxHealth - 0.01f) {
            return withHealth(targetMaxHealth, targetMaxHealth);
        }
        return this;
    }

    public void applyTo(LivingEntity entity) {
        // m_21219_ runs before the stored effects are added back one by one; a tag for which
        // m_19560_ returns null is skipped.
        entity.m_21219_();
        for (CompoundTag tag : effects) {
            MobEffectInstance effect = MobEffectInstance.m_19560_(tag.m_6426_());
            if (effect != null) {
                entity.m_7292_(effect);
            }
        }
        // A positive count is set directly; otherwise m_20095_ runs and the count is set to 0
        // explicitly.
        if (fireTicks > 0) {
            entity.m_7311_(fireTicks);
        } else {
            entity.m_20095_();
            entity.m_7311_(0);
        }
        // Clamps between 1 and the entity's own m_21233_ value, not the stored maximum. A stored 0
        // is applied as 1, and a stored 30 on an entity reporting 20 is applied as 20.
        entity.m_21153_(Mth.m_14036_(health, 1.0f, entity.m_21233_()));
        // Only players receive the food values and revive state; for other entities these fields
        // are ignored.
        if (entity instanceof Player player) {
            FoodData food = player.m_36324_();
            food.m_38705_(foodLevel);
            food.m_38717_(saturationLevel);
            food.m_150378_(exhaustionLevel);
            ReviveCompat.apply(player, reviveState);
        }
    }

    public float health() {
        return health;
    }

    public float maxHealth() {
        return maxHealth;
    }

    /**
     * Caps stored health to a maximum floored at 1 without changing the snapshot. For example, 30
     * health with an effective maximum of 20 gives 20, and with an effective maximum of 0 gives 1.
     */
    public float healthForMax(float effectiveMaxHealth) {
        float targetMaxHealth = Math.max(1.0f, effectiveMaxHealth);
        return Mth.m_14036_(health, 0.0f, targetMaxHealth);
    }

    public int foodLevel() {
        return foodLevel;
    }

    public float saturationLevel() {
        return saturationLevel;
    }

    public float exhaustionLevel() {
        return exhaustionLevel;
    }

    public int fireTicks() {
        return fireTicks;
    }

    public ReviveCompat.StoredState reviveState() {
        return reviveState;
    }

    /**
     * Writes every field under the key constants, with effects as a list of tags and the revive
     * state as a nested tag; load reads the same keys back.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128350_(HEALTH, health);
        tag.m_128350_(MAX_HEALTH, maxHealth);
        tag.m_128405_(FIRE_TICKS, fireTicks);
        tag.m_128405_(FOOD_LEVEL, foodLevel);
        tag.m_128350_(SATURATION_LEVEL, saturationLevel);
        tag.m_128350_(EXHAUSTION_LEVEL, exhaustionLevel);
        ListTag effectList = new ListTag();
        for (CompoundTag effect : effects) {
            effectList.add(effect.m_6426_());
        }
        tag.m_128365_(EFFECTS, effectList);
        tag.m_128365_(REVIVE_STATE, reviveState.save());
        return tag;
    }

    public static BodyStatus load(CompoundTag tag) {
        if (tag == null) {
            return empty();
        }
        List<CompoundTag> effects = new ArrayList<>();
        // Asks for the Effects list with element type 10, the NBT compound type.
        ListTag effectList = tag.m_128437_(EFFECTS, 10);
        for (int i = 0; i < effectList.size(); i++) {
            effects.add(effectList.m_128728_(i).m_6426_());
        }
        float health = tag.m_128457_(HEALTH);
        // A missing or non-positive MaxHealth falls back to the health value floored at 1. A tag
        // with Health 15 and no MaxHealth loads as 15 of 15, and one with Health 0 loads as 0 of
        // 1.
        float maxHealth = tag.m_128441_(MAX_HEALTH) ? tag.m_128457_(MAX_HEALTH) : Math.max(1.0f, health);
        if (maxHealth <= 0.0f) {
            maxHealth = Math.max(1.0f, health);
        }
        ReviveCompat.StoredState reviveState = tag.m_128425_(REVIVE_STATE, 10)
                ? ReviveCompat.StoredState.load(tag.m_128469_(REVIVE_STATE))
                : ReviveCompat.StoredState.empty();
        // Missing food keys fall back to the same defaults the shorter constructors use.
        int foodLevel = tag.m_128441_(FOOD_LEVEL) ? tag.m_128451_(FOOD_LEVEL) : 20;
        float saturationLevel = tag.m_128441_(SATURATION_LEVEL) ? tag.m_128457_(SATURATION_LEVEL) : 5.0f;
        float exhaustionLevel = tag.m_128441_(EXHAUSTION_LEVEL) ? tag.m_128457_(EXHAUSTION_LEVEL) : 0.0f;
        return new BodyStatus(
                health,
                maxHealth,
                tag.m_128451_(FIRE_TICKS),
                effects,
                reviveState,
                foodLevel,
                saturationLevel,
                exhaustionLevel
        );
    }

    /**
     * Calls size on the list, so effects must not be null.
     */
    private static List<CompoundTag> copyEffects(List<CompoundTag> effects) {
        List<CompoundTag> copy = new ArrayList<>(effects.size());
        for (CompoundTag effect : effects) {
            copy.add(effect.m_6426_());
        }
        return copy;
    }
}
