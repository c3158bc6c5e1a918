// Stand-in for net.minecraft.nbt.FloatTag (the mod's build host): one float value.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float value;

    public FloatTag(float value) {
        this.value = value;
    }

    @Override
    public Number value() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public FloatTag m_6426_() {
        return this; // immutable
    }
}
