// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render.hair;

import com.mojang.blaze3d.vertex.VertexConsumer;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Builds the hair mesh of a posed {@link HairEntityState} into a vertex consumer. */
public class HairMeshBuilder {
    /**
     * Emits the hair (colour blended from {@code rgbFrom} to {@code rgbTo}). A mesh call: the
     * stand-in takes the arguments and draws nothing.
     */
    public void emit(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, HairEntityState state,
                     boolean physics, int rgbFrom, int rgbTo, boolean front, boolean back,
                     int packedLight, int packedOverlay, float alpha, boolean mask,
                     float[] tintFrom, float[] tintTo, Object extra) {
    }
}
