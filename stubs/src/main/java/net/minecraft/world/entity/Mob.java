// Stand-in for net.minecraft.world.entity.Mob (the mod's build host): loot pickup, AI switch, equipment drop chances, leash.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private boolean canPickUpLoot;
    private boolean noAi;
    private Entity leashHolder;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    // setCanPickUpLoot
    public void m_21559_(boolean leftHanded) {
        this.standinLeftHanded = leftHanded;
    }

    // Stand-in: set by setLeftHanded (m_21559_).
    public boolean standinLeftHanded;

    public void m_21553_(boolean canPickUp) {
        this.canPickUpLoot = canPickUp;
    }

    // canPickUpLoot
    public boolean m_21531_() {
        return canPickUpLoot;
    }

    // setNoAi
    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    // isNoAi
    public boolean m_21525_() {
        return noAi;
    }

    // setDropChance(slot, chance)
    public void m_21409_(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    // isLeashed
    public boolean m_21523_() {
        return leashHolder != null;
    }

    // setLeashedTo(holder, broadcast)
    public void m_21463_(Entity holder, boolean broadcast) {
        this.leashHolder = holder;
    }

    // dropLeash(broadcast, dropItem): the stand-in drops no lead item
    public void m_21455_(boolean broadcast, boolean dropItem) {
        leashHolder = null;
    }

    // A mob drops the equipment of every slot whose drop chance is above 0 (the default; no dice roll
    // in the stand-in), and that equipment leaves the mob.
    @Override
    protected List<ItemStack> standinDeathDrops() {
        List<ItemStack> drops = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            if (!stack.m_41619_() && dropChances.getOrDefault(slot, 0.085F) > 0.0F) {
                drops.add(stack);
                m_8061_(slot, ItemStack.f_41583_);
            }
        }
        return drops;
    }
}
