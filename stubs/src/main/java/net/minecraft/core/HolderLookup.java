// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.core;

/** Looks up registered values. */
public interface HolderLookup<T> {
    /** The lookups of all registries. */
    interface Provider {
    }
}
