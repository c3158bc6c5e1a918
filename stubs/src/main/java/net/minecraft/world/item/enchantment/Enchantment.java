// Stand-in for net.minecraft.world.item.enchantment.Enchantment (the mod's build host): an enchantment, known by its id.
package net.minecraft.world.item.enchantment;

public class Enchantment {
    public final String standinId;

    public Enchantment(String id) {
        this.standinId = id;
    }
}
