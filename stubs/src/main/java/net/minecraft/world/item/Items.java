// Stand-in for net.minecraft.world.item.Items (the mod's build host): the built-in items the mod names.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;

public class Items {
    public static final Item f_42522_ = make("compass");
    /** A pickaxe: in the pickaxes tag, speed 8 on pickaxe-mineable blocks. */
    public static final Item f_42390_ = pickaxe("diamond_pickaxe", 8.0F);

    private static Item make(String name) {
        Item item = new Item(new Item.Properties());
        item.standinId = new ResourceLocation("minecraft:" + name);
        return item;
    }

    private static Item pickaxe(String name, float speed) {
        Item item = make(name);
        item.standinTags.add(ItemTags.f_271360_);
        item.standinMineable = BlockTags.f_144282_;
        item.standinToolSpeed = speed;
        return item;
    }

    /** Looks up a built-in item by id (used when loading saved stacks). */
    public static Item standinById(ResourceLocation id) {
        if (id == null) return null;
        for (Item item : new Item[] {f_42522_, f_42390_}) if (id.toString().equals(item.standinId.toString())) return item;
        return null;
    }
}
