// Stand-in for net.minecraft.nbt.NumericTag (the mod's build host): base of the number tags, so getters convert.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number value();

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).value().equals(value());
    }

    @Override
    public int hashCode() {
        return getId() * 31 + value().hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(value());
    }
}
