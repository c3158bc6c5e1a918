// Stand-in for net.minecraftforge.common.util.INBTSerializable (the mod's build host): saves to and loads from one NBT tag.
package net.minecraftforge.common.util;

import net.minecraft.nbt.Tag;

public interface INBTSerializable<T extends Tag> {
    T serializeNBT();

    void deserializeNBT(T nbt);
}
