// Stand-in for net.minecraft.world.item.ItemDisplayContext (the mod's build host): how a held item is shown.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    /**
     * Only two contexts here; Minecraft's enum has more, such as GUI and GROUND.
     */
    THIRD_PERSON_LEFT_HAND,
    THIRD_PERSON_RIGHT_HAND
}
