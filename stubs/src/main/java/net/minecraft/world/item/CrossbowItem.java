// Stand-in for net.minecraft.world.item.CrossbowItem (the mod's build host): a crossbow; a stack is charged when its tag says so.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

public class CrossbowItem extends Item {
    public CrossbowItem(Properties properties) {
        super(properties);
    }

    /** isCharged: the stack's "Charged" flag. */
    public static boolean m_40932_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_("Charged");
    }
}
