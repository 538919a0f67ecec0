// Stand-in for the game (client side): only what the mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting f_276450_ = points -> new int[points.length];
    VertexSorting f_276633_ = points -> new int[points.length];

    int[] m_276997_(Vector3f[] points);
}
