// Stand-in for the game (common side): only what the mod calls.
package net.minecraft;

public interface WorldVersion {
    /** getName */
    String m_132493_();
}
