package com.evsatec.client.space.voxel;

/**
 * Resultado puro de armar una esfera: float[] y int[] crudos, sin tocar OpenGL
 * ni BufferBuilder, por lo que se puede armar en otro hilo; VoxelMesh despues
 * lo sube a la GPU.
 *
 * Cada grupo es un arreglo de 5 floats por vertice (x, y, z, u, v) mas su
 * arreglo de colores.
 */
final class VoxelMeshData {
    static final int GROUPS = 7;
    /**
     * The glow group's index comes after face groups 0 to 5.
     */
    static final int GLOW = 6;
    /**
     * Floats per vertex: x, y, z, u, v. Group g holds counts[g] * STRIDE floats.
     */
    static final int STRIDE = 5;

    final float[][] verts;
    final int[][] colors;
    final int[] counts;
    final float outer;
    final int level;
    final long buildNanos;

    VoxelMeshData(float[][] verts, int[][] colors, int[] counts, float outer, int level, long buildNanos) {
        this.verts = verts;
        this.colors = colors;
        this.counts = counts;
        this.outer = outer;
        this.level = level;
        this.buildNanos = buildNanos;
    }

    int totalVertices() {
        int n = 0;
        for (int c : counts) {
            n += c;
        }
        return n;
    }

    /**
     * Bytes que ocupara en VRAM una vez subida (24 bytes por vertice).
     */
    long gpuBytes() {
        // 10,000 vertices give 240,000 bytes. The long multiply avoids int overflow.
        return totalVertices() * 24L;
    }
}
