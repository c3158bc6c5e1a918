// Stand-in for net.minecraft.nbt.ByteTag (the mod's build host): one byte value.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte value;

    public ByteTag(byte value) {
        this.value = value;
    }

    @Override
    public Number value() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public ByteTag m_6426_() {
        return this; // immutable
    }
}
