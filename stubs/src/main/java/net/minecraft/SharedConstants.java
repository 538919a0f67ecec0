// Stand-in for the game (common side): only what the mod calls.
package net.minecraft;

public class SharedConstants {
    private static final WorldVersion CURRENT = () -> "1.20.1";

    /** getCurrentVersion */
    public static WorldVersion m_183709_() {
        return CURRENT;
    }
}
