// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Consumer;

/**
 * A value made on first use that its owner can invalidate; once invalid it reads as empty and
 * runs its invalidation listeners.
 */
public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final NonNullSupplier<T> supplier;
    private T resolved;
    private boolean valid;
    private final java.util.List<Consumer<LazyOptional<T>>> listeners = new java.util.ArrayList<>();

    private LazyOptional(NonNullSupplier<T> supplier) {
        this.supplier = supplier;
        this.valid = supplier != null;
    }

    public static <T> LazyOptional<T> of(NonNullSupplier<T> supplier) {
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

    private synchronized T value() {
        if (!valid) {
            return null;
        }
        if (resolved == null) {
            resolved = supplier.get();
            if (resolved == null) {
                throw new IllegalStateException("Supplier should not return null value");
            }
        }
        return resolved;
    }

    public boolean isPresent() {
        return valid && supplier != null;
    }

    /**
     * A null consumer throws here only when a value is present; Forge's LazyOptional checks it up
     * front and throws even when empty.
     */
    public void ifPresent(Consumer<? super T> consumer) {
        T v = value();
        if (v != null) {
            consumer.accept(v);
        }
    }

    /** The mapped value, made on first use; empty when this is empty. */
    public <U> LazyOptional<U> map(NonNullFunction<? super T, ? extends U> mapper) {
        // This stub does not check the mapper for null; Forge rejects a null mapper at once, while
        // here it fails only when the mapped value is first read.
        if (!isPresent()) {
            return empty();
        }
        return LazyOptional.of(() -> mapper.apply(value()));
    }

    public Optional<T> resolve() {
        return Optional.ofNullable(value());
    }

    public T orElse(T other) {
        T v = value();
        return v != null ? v : other;
    }

    public synchronized void addListener(Consumer<LazyOptional<T>> listener) {
        if (valid) {
            listeners.add(listener);
        } else {
            listener.accept(this);
        }
    }

    public void invalidate() {
        java.util.List<Consumer<LazyOptional<T>>> run;
        synchronized (this) {
            if (!valid) {
                return;
            }
            valid = false;
            run = new java.util.ArrayList<>(listeners);
            listeners.clear();
        }
        for (Consumer<LazyOptional<T>> l : run) {
            l.accept(this);
        }
    }
}
