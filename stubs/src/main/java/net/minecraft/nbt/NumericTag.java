// Stand-in for net.minecraft.nbt's number tags (the mod's build host): one byte, int, long, float or double value, by type id, so getters convert.
package net.minecraft.nbt;

public final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    public NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    public Number value() {
        return value;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public NumericTag m_6426_() {
        return this; // immutable
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag n && n.id == id && n.value.equals(value);
    }

    @Override
    public int hashCode() {
        return id * 31 + value.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
