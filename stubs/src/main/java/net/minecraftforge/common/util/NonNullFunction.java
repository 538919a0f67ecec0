// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.common.util;

/** A function that takes and gives non-null values. */
@FunctionalInterface
public interface NonNullFunction<T, R> {
    R apply(T t);
}
