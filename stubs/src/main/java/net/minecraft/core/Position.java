// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.core;

/** A point in space (x, y, z as doubles). */
public interface Position {
    /** x */
    double m_7096_();

    /** y */
    double m_7098_();

    /** z */
    double m_7094_();
}
