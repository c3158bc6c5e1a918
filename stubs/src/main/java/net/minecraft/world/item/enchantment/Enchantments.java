// Stand-in for net.minecraft.world.item.enchantment.Enchantments (the mod's build host): the enchantments the mod names.
package net.minecraft.world.item.enchantment;

public class Enchantments {
    public static final Enchantment f_44987_ = new Enchantment("minecraft:fortune");

    public static Enchantment standinById(String id) {
        return f_44987_.standinId.equals(id) ? f_44987_ : null;
    }
}
