// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.core;

/** The registries of a running game. */
public interface RegistryAccess extends HolderLookup.Provider {
    /** The game's built-in registries (see BuiltInRegistries). */
    RegistryAccess BUILT_IN = new RegistryAccess() {
    };
}
