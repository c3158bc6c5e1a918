// Stand-in for net.minecraft.nbt.DoubleTag (the mod's build host): one double value.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double value;

    public DoubleTag(double value) {
        this.value = value;
    }

    @Override
    public Number value() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public DoubleTag m_6426_() {
        return this; // immutable
    }
}
