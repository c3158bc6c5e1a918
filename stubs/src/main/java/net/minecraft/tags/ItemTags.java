// Stand-in for net.minecraft.tags.ItemTags (the mod's build host): the item tags the mod names.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemTags {
    public static final TagKey<Item> f_271360_ = new TagKey<>(new ResourceLocation("minecraft:pickaxes"));
}
