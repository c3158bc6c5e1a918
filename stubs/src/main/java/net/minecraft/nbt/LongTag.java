// Stand-in for net.minecraft.nbt.LongTag (the mod's build host): one long value.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long value;

    public LongTag(long value) {
        this.value = value;
    }

    @Override
    public Number value() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public LongTag m_6426_() {
        return this; // immutable
    }
}
