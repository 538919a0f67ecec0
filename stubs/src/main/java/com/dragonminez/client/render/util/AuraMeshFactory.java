// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render.util;

import com.mojang.blaze3d.vertex.VertexBuffer;

/** Shared meshes of the aura renderer, made on first use. */
public final class AuraMeshFactory {
    private static VertexBuffer billboardQuad;

    private AuraMeshFactory() {
    }

    public static VertexBuffer getBillboardQuad() {
        if (billboardQuad == null) billboardQuad = new VertexBuffer(VertexBuffer.Usage.STATIC);
        return billboardQuad;
    }
}
