// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() { }

    public static FeatureFlagSet m_246902_() { return EMPTY; }
}
