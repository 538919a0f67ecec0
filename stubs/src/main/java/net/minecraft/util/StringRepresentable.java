// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.util;

/** A value with a lower-case name used in saved data and block state properties. */
public interface StringRepresentable {
    /** getSerializedName */
    String m_7912_();
}
