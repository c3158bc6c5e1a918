// Stand-in for net.minecraft.nbt.IntTag (the mod's build host): one int value.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int value;

    public IntTag(int value) {
        this.value = value;
    }

    @Override
    public Number value() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public IntTag m_6426_() {
        return this; // immutable
    }
}
