// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.server.packs.repository;

/** Where a pack comes from. */
public interface PackSource {
    /** BUILT_IN */
    PackSource f_10528_ = new PackSource() {
    };
}
