// Stand-in for net.minecraft.core.Holder (the mod's build host): holds a registry value.
package net.minecraft.core;

public interface Holder<T> {
    /** value. */
    T m_203334_();

    /** direct(value). */
    static <T> Holder<T> m_205709_(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T m_203334_) implements Holder<T> {
    }
}
