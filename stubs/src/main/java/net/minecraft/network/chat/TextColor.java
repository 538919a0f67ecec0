// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** A text colour: an RGB value, named when it is one of the legacy colours. */
public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    /** fromRgb */
    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb, null);
    }

    /** fromLegacyFormat */
    public static TextColor m_131270_(ChatFormatting f) {
        return f != null && f.m_126664_() ? new TextColor(f.m_126665_(), f.m_126666_()) : null;
    }

    /** parseColor: "#rrggbb" or a colour name */
    public static TextColor m_131268_(String s) {
        if (s == null) return null;
        if (s.startsWith("#")) {
            try {
                return m_131266_(Integer.parseInt(s.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return m_131270_(ChatFormatting.m_126657_(s));
    }

    /** getValue */
    public int m_131265_() {
        return value;
    }

    /** serialize */
    public String m_131274_() {
        return name != null ? name : String.format("#%06X", value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor t && t.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return m_131274_();
    }
}
