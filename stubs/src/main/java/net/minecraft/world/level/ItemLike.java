// Stand-in for net.minecraft.world.level.ItemLike (the mod's build host): anything that names an item.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    /** asItem. */
    Item m_5456_();
}
