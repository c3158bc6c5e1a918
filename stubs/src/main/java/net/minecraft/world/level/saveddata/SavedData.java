// Stand-in for net.minecraft.world.level.saveddata.SavedData (the mod's build host): world data that is written when marked dirty.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    /** save: writes the data into tag and returns it. */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** setDirty. */
    public void m_77762_() {
        dirty = true;
    }

    public void standinSetDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean standinIsDirty() {
        return dirty;
    }
}
