// Stand-in for net.minecraftforge.common.util.LazyOptional (the mod's build host): a value made on first use that can be invalidated.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final Supplier<? extends T> supplier;
    private T value;
    private boolean isValid = true;

    private LazyOptional(Supplier<? extends T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    private T getValue() {
        if (!isValid || supplier == null) {
            return null;
        }
        if (value == null) {
            // The value is resolved without any lock, unlike Forge, which resolves it under a
            // lock.
            value = supplier.get();
            if (value == null) {
                throw new IllegalStateException("LazyOptional supplier returned null");
            }
        }
        return value;
    }

    public boolean isPresent() {
        return supplier != null && isValid;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T val = getValue();
        if (val != null) {
            consumer.accept(val);
        }
    }

    public T orElse(T other) {
        T val = getValue();
        return val != null ? val : other;
    }

    public Optional<T> resolve() {
        return Optional.ofNullable(getValue());
    }

    // After this the optional is empty for good.
    public void invalidate() {
        // Only the flag is cleared; Forge's invalidate also runs the listeners added through
        // addListener.
        isValid = false;
    }
}
