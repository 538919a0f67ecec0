package com.evsatec.client.masters.fx3d;

/** Per-vertex stream target: position and color. */
public interface Sink {
    /**
     * Called once per vertex with position and RGBA color.
     */
    void vertex(
            float x,
            float y,
            float z,
            float r,
            float g,
            float b,
            float a);

    /**
     * Discards every vertex.
     */
    Sink NONE = (x, y, z, r, g, b, a) -> {};
}
