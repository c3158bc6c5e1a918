// Stand-in for net.minecraft.world.item.enchantment.EnchantmentHelper (the mod's build host): reads and writes a stack's enchantments (kept in its tag under "Enchantments", id to level).
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    // getEnchantments: a new map the caller may change
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        Map<Enchantment, Integer> found = new LinkedHashMap<>();
        CompoundTag tag = stack.m_41737_("Enchantments");
        if (tag != null) {
            for (String id : tag.getAllKeys()) {
                Enchantment enchantment = Enchantments.standinById(id);
                // Other ids than fortune are skipped; Minecraft keeps every registered
                // enchantment.
                if (enchantment != null) found.put(enchantment, tag.m_128451_(id));
            }
        }
        return found;
    }

    // setEnchantments: replaces the stack's enchantments
    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        CompoundTag tag = new CompoundTag();
        enchantments.forEach((enchantment, level) -> tag.m_128405_(enchantment.standinId, level));
        stack.m_41784_().m_128365_("Enchantments", tag);
    }
}
