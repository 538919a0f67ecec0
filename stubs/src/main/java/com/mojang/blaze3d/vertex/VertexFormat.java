// Stand-in for the game (client side): only what the mod calls.
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableList;

public class VertexFormat {
    private final String name;
    private final ImmutableList<VertexFormatElement> elements;

    public VertexFormat(String name, ImmutableList<VertexFormatElement> elements) {
        this.name = name;
        this.elements = elements;
    }

    public ImmutableList<VertexFormatElement> m_86023_() {
        return elements;
    }

    @Override
    public String toString() {
        return name + elements;
    }

    /**
     * The constants carry no OpenGL primitive or vertex counts, unlike the game's enum.
     */
    public enum Mode {
        LINES, LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS
    }
}
