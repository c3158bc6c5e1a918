// Stand-in for net.minecraft.world.entity.LivingEntity (the mod's build host): health and max health, the damage path with Forge's events, death and drops, mob effects, equipment, hands, head/body rotation.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final ItemStack[] handItems = {ItemStack.f_41583_, ItemStack.f_41583_};
    private final ItemStack[] armorItems = {ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};
    private float health;
    private float lastHurt;
    private boolean dead;

    public float f_20883_; // body yaw
    public float f_20884_; // previous-tick body yaw
    public float f_20885_; // head yaw
    public float f_20886_; // previous-tick head yaw
    public int f_20916_; // hurt time (counts down after a hit)
    public int f_20917_; // hurt duration
    public int f_20919_; // death time (counts up while dead)
    public boolean f_20911_; // swinging
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND; // swinging arm
    public int f_20913_; // swing time
    public float f_20920_, f_20921_; // attack animation (previous tick, this tick)
    public final WalkAnimationState f_267362_ = new WalkAnimationState(); // limb swing
    protected ItemStack useItem = ItemStack.f_41583_;
    protected int useItemRemaining;
    protected InteractionHand standinUsedHand = InteractionHand.MAIN_HAND;
    protected int standinFallFlyingTicks;

    // getUsedItemHand
    public InteractionHand m_7655_() {
        return standinUsedHand;
    }

    // isUsingItem
    public boolean m_6117_() {
        return !useItem.m_41619_();
    }

    // getUseItem
    public ItemStack m_21211_() {
        return useItem;
    }

    // getUseItemRemainingTicks
    public int m_21212_() {
        return useItemRemaining;
    }

    // isVisuallySwimming
    public boolean m_6067_() {
        return m_20089_() == Pose.SWIMMING;
    }

    // isFallFlying
    public boolean m_21255_() {
        return standinFallFlyingTicks > 0;
    }

    // getFallFlyingTicks
    public int m_21256_() {
        return standinFallFlyingTicks;
    }

    // lerpHeadTo: the client turns the head there (at once here)
    public void m_6541_(float yaw, int steps) {
        f_20885_ = yaw;
    }

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // Only max health is created here; Minecraft fills in every attribute from the type's
        // defaults.
        attributes.put(Attributes.f_22276_, new AttributeInstance(Attributes.f_22276_, this::standinMaxHealthChanged));
        health = m_21233_();
    }

    private void standinMaxHealthChanged() {
        if (health > m_21233_()) {
            health = m_21233_();
        }
    }

    // ---- attributes ----
    // getAttribute: null when the entity does not have it
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.get(attribute);
    }

    // getAttributeValue
    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance == null ? 0.0D : instance.m_22135_();
    }

    // ---- health ----
    // getHealth
    public float m_21223_() {
        return health;
    }

    // setHealth: kept between 0 and the max health
    public void m_21153_(float value) {
        health = Math.max(0.0F, Math.min(value, m_21233_()));
    }

    // getMaxHealth
    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }


    // isDeadOrDying
    public boolean m_21224_() {
        return health <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    public boolean standinIsDead() {
        return dead;
    }

    // ---- damage ----
    // hurt: LivingAttackEvent (cancel stops), invulnerability and hurt cooldown, then actuallyHurt
    // (LivingHurtEvent, LivingDamageEvent, health), then death when health reached 0.
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) {
            return false;
        }
        if (m_6673_(source) || level != null && level.m_5776_() || m_21224_()) {
            return false;
        }
        if (f_19802_ > 10) {
            // Within the cooldown only the part above the last hit counts.
            if (amount <= lastHurt) {
                return false;
            }
            float extra = amount - lastHurt;
            lastHurt = amount;
            standinActuallyHurt(source, extra);
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            standinActuallyHurt(source, amount);
            f_20917_ = 10;
            f_20916_ = 10;
        }
        if (m_21224_()) {
            m_6667_(source);
        }
        return true;
    }

    // actuallyHurt
    protected void standinActuallyHurt(DamageSource source, float amount) {
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) {
            return;
        }
        // There is no armour, effect or absorption reduction here, unlike Minecraft.
        amount = hurt.getAmount();
        if (amount <= 0.0F) {
            return;
        }
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(damage)) {
            return;
        }
        amount = damage.getAmount();
        if (amount != 0.0F) {
            m_21153_(m_21223_() - amount);
        }
    }

    // die: LivingDeathEvent (cancel keeps it alive), then the drops, then it is marked dead
    public void m_6667_(DamageSource source) {
        if (m_213877_() || dead) {
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            return;
        }
        dead = true;
        if (level != null && !level.m_5776_()) {
            List<ItemEntity> drops = new ArrayList<>();
            // Drops no loot table or experience here, unlike Minecraft.
            for (ItemStack stack : standinDeathDrops()) {
                if (!stack.m_41619_()) {
                    drops.add(new ItemEntity(level, m_20185_(), m_20186_(), m_20189_(), stack));
                }
            }
            if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops))) {
                for (ItemEntity drop : drops) {
                    level.m_7967_(drop);
                }
            }
        }
        standinAfterDeath();
    }

    // The items this entity drops on death (taken out of it). Plain living entities drop nothing.
    protected List<ItemStack> standinDeathDrops() {
        return List.of();
    }

    // A dead non-player is removed at once (no death animation in the stand-in); players stay until respawn.
    protected void standinAfterDeath() {
        m_142687_(RemovalReason.KILLED);
    }

    // kill: a generic kill that ignores invulnerability
    @Override
    public void m_6074_() {
        m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE);
    }

    // ---- mob effects ----
    // addEffect: a new effect is added; an existing one is updated when the new one is stronger or longer
    public boolean m_7292_(MobEffectInstance instance) {
        // There is no immunity check and no Forge effect event here, unlike Minecraft.
        MobEffectInstance current = activeEffects.get(instance.m_19544_());
        if (current == null) {
            activeEffects.put(instance.m_19544_(), instance);
            return true;
        }
        return current.m_19558_(instance);
    }

    // hasEffect
    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    // getEffect
    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    // getActiveEffects
    public Collection<MobEffectInstance> m_21220_() {
        return Collections.unmodifiableCollection(activeEffects.values());
    }

    // removeEffect
    public boolean m_21195_(MobEffect effect) {
        return activeEffects.remove(effect) != null;
    }

    // removeAllEffects
    public boolean m_21219_() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    // ---- equipment and hands ----
    // getItemBySlot
    public ItemStack m_6844_(EquipmentSlot slot) {
        return slot.standinIsHand() ? handItems[slot.standinIndex()] : armorItems[slot.standinIndex()];
    }

    // setItemSlot
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot.standinIsHand()) {
            handItems[slot.standinIndex()] = stack;
        } else {
            armorItems[slot.standinIndex()] = stack;
        }
    }

    // getItemInHand
    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    // setItemInHand
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    // getMainHandItem
    public ItemStack m_21205_() {
        return m_21120_(InteractionHand.MAIN_HAND);
    }

    // getOffhandItem
    public ItemStack m_21206_() {
        return m_21120_(InteractionHand.OFF_HAND);
    }

    // getSwimAmount(partialTick): 1 in the swimming pose, else 0 (the stand-in does not ease it in)
    public float m_20998_(float partialTick) {
        return m_20089_() == Pose.SWIMMING ? 1.0F : 0.0F;
    }

    // getMainArm
    public HumanoidArm m_5737_() {
        // Always RIGHT here; Minecraft's Mob gives LEFT for a left-handed mob.
        return HumanoidArm.RIGHT;
    }

    // swing(hand, updateSelf): starts the arm swing
    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        // This restarts even in mid-swing and starts at 0; Minecraft restarts only past half the
        // swing and starts at -1.
        f_20911_ = true;
        f_20912_ = hand;
        f_20913_ = 0;
    }

    // ---- rotation ----
    @Override
    public float m_6080_() {
        return f_20885_;
    }

    @Override
    public void m_5616_(float yaw) {
        f_20885_ = yaw;
    }

    @Override
    public void m_5618_(float yaw) {
        f_20883_ = yaw;
    }

    // ---- ticking ----
    // tick: posts LivingTickEvent first (cancel skips the tick), then the entity's tick
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) {
            return;
        }
        super.m_8119_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        if (f_20916_ > 0) {
            f_20916_--;
        }
        if (f_20911_ && ++f_20913_ >= 6) {
            f_20911_ = false;
            f_20913_ = 0;
        }
        if (m_21224_()) {
            f_20919_++;
        }
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().standinTick()) {
                it.remove();
            }
        }
    }

    // ---- save / load ----
    @Override
    public CompoundTag saveStandin() {
        CompoundTag tag = super.saveStandin();
        tag.m_128350_("Health", health);
        tag.m_128347_("MaxHealthBase", m_21051_(Attributes.f_22276_).m_22115_());
        tag.m_128350_("BodyYaw", f_20883_);
        tag.m_128350_("HeadYaw", f_20885_);
        ListTag effects = new ListTag();
        for (MobEffectInstance effect : activeEffects.values()) {
            effects.add(effect.m_19555_(new CompoundTag()));
        }
        tag.m_128365_("ActiveEffects", effects);
        return tag;
    }

    @Override
    public void loadStandin(CompoundTag tag) {
        super.loadStandin(tag);
        if (tag.m_128441_("MaxHealthBase")) {
            m_21051_(Attributes.f_22276_).m_22100_(tag.m_128459_("MaxHealthBase"));
        }
        if (tag.m_128441_("Health")) {
            m_21153_(tag.m_128457_("Health"));
        }
        f_20883_ = f_20884_ = tag.m_128457_("BodyYaw");
        f_20885_ = f_20886_ = tag.m_128457_("HeadYaw");
        activeEffects.clear();
        ListTag effects = tag.m_128437_("ActiveEffects", 10);
        for (int i = 0; i < effects.size(); i++) {
            MobEffectInstance effect = MobEffectInstance.m_19560_(effects.m_128728_(i));
            if (effect != null) {
                activeEffects.put(effect.m_19544_(), effect);
            }
        }
    }
}
