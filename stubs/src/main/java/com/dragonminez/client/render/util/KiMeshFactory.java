// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render.util;

import com.mojang.blaze3d.vertex.VertexBuffer;

/** Shared meshes of ki attacks (sphere, cylinder), made on first use. */
public final class KiMeshFactory {
    private static VertexBuffer sphere;
    private static VertexBuffer cylinder;

    private KiMeshFactory() {
    }

    public static VertexBuffer getSphereMesh() {
        if (sphere == null) sphere = new VertexBuffer(VertexBuffer.Usage.STATIC);
        return sphere;
    }

    public static VertexBuffer getCylinderMesh() {
        if (cylinder == null) cylinder = new VertexBuffer(VertexBuffer.Usage.STATIC);
        return cylinder;
    }
}
