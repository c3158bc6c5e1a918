// Stand-in for net.minecraft.world.entity.EquipmentSlot (the mod's build host): hand and armour slots.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD;

    // Index into a 4-long armour list (FEET=0 .. HEAD=3), or into a 2-long hand list.
    public int standinIndex() {
        return this == MAINHAND || this == OFFHAND ? ordinal() : ordinal() - 2;
    }

    public boolean standinIsHand() {
        return this == MAINHAND || this == OFFHAND;
    }
}
