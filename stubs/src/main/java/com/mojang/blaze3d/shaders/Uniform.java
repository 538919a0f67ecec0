// Stand-in for the game (client side): only what the mod calls.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class Uniform {
    private final String name;
    /**
     * Values only land here, and no shader program receives them, unlike the game.
     */
    private final float[] values = new float[16];

    public Uniform(String name) {
        this.name = name;
    }

    public void m_5985_(float x) {
        values[0] = x;
    }

    public void m_7971_(float x, float y) {
        values[0] = x;
        values[1] = y;
    }

    public void m_5889_(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    public void m_5805_(float x, float y, float z, float w) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
        values[3] = w;
    }

    public void m_5679_(Matrix4f m) {
        m.get(values);
    }
}
