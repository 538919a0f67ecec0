// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.common.util;

/** A supplier that never gives null. */
@FunctionalInterface
public interface NonNullSupplier<T> {
    T get();
}
