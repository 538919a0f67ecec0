package com.evsatec.client.space.voxel;

import java.util.Arrays;

/**
 * Arma la esfera cubica de un planeta: una grilla de cubos de radio {@code level} (el nivel del
 * mar), con el relieve, el agua y la decoracion que decide su {@link VoxelStyle}. Solo calcula:
 * no toca OpenGL, por lo que corre en el hilo de fondo de {@link VoxelPlanets}.
 *
 * <p>Las caras visibles salen en unidades del radio (el mar queda en 1), 4 vertices por cara,
 * agrupadas por direccion (+x -x +y -y +z -z) y con las de luz propia aparte; ver
 * {@link VoxelMeshData}.</p>
 */
final class VoxelMeshBuilder {

    private VoxelMeshBuilder() {
    }

    /** Bloques de la capa bajo la cima que usan {@code sub}; mas abajo va {@code rock}. */
    private static final int SUB_LAYERS = 3;
    /** Marca de relleno interior: opaco, nunca visible. */
    private static final short FILL = Short.MAX_VALUE;
    /** Direcciones de las caras, en el orden de los grupos. */
    private static final int[][] DIRS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    /** Dos tangentes por cara con a × b = normal (orden antihorario visto de afuera). */
    private static final int[][][] TANGENTS = {
            {{0, 1, 0}, {0, 0, 1}}, {{0, 0, 1}, {0, 1, 0}},
            {{0, 0, 1}, {1, 0, 0}}, {{1, 0, 0}, {0, 0, 1}},
            {{1, 0, 0}, {0, 1, 0}}, {{0, 1, 0}, {1, 0, 0}}};

    /** Lo que se sabe de una columna (un pixel del cubo proyectado sobre la esfera). */
    private static final class Column {
        float lat, t, ground, zone, zone2, blob, detail, cell, cell2;
        boolean street;
    }

    /**
     * @param style estilo del planeta
     * @param seed  semilla (ya mezclada)
     * @param level radio en cubos
     * @param uv    tabla de {@link VoxelAtlas}: 8 floats por material (cima y costados)
     */
    static VoxelMeshData build(VoxelStyle style, long seed, int level, float[] uv) {
        long t0 = System.nanoTime();
        int R = Math.max(2, level);
        // Relief in blocks: at least one, growing with the size and the style's amplitude.
        int relief = Math.max(1, Math.round(R * 0.09f * style.amp));
        int decorMax = VoxelStyle.decorMax(R);
        int decorTop = R >= VoxelStyle.DECOR_MIN ? Math.max(1, decorMax) : 0;
        int outerCells = R + relief + decorTop + 2;
        int inner = Math.max(0, R - relief - SUB_LAYERS - 2);
        int n = outerCells * 2;
        int half = outerCells;

        VoxelNoise base = new VoxelNoise(VoxelNoise.mix(seed));
        VoxelNoise ridge = new VoxelNoise(VoxelNoise.mix(seed + 1));
        VoxelNoise zoneN = new VoxelNoise(VoxelNoise.mix(seed + 2));
        VoxelNoise zone2N = new VoxelNoise(VoxelNoise.mix(seed + 3));
        VoxelNoise blobN = new VoxelNoise(VoxelNoise.mix(seed + 4));

        // Columns: a cube map of F x F pixels per face, filled on first use.
        int F = Math.max(4, R * 2);
        Column[] cols = new Column[6 * F * F];
        int streetPeriod = Math.max(4, Math.round(R / 5f));
        int lot = Math.max(2, Math.round(R / 16f));

        short[] grid = new short[n * n * n];
        VoxelStyle.Sample s = new VoxelStyle.Sample();
        s.level = R;
        s.decorMax = decorMax;

        for (int i = 0; i < n; i++) {
            float cx = i + 0.5f - half;
            for (int j = 0; j < n; j++) {
                float cy = j + 0.5f - half;
                for (int k = 0; k < n; k++) {
                    float cz = k + 0.5f - half;
                    float rc = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
                    int at = (i * n + j) * n + k;
                    if (rc < inner) { grid[at] = FILL; continue; }
                    if (rc > outerCells - 0.5f) continue;
                    Column c = column(cols, F, cx / rc, cy / rc, cz / rc, style, R, relief, base, ridge,
                            zoneN, zone2N, blobN, seed, streetPeriod, lot);
                    VoxelMaterial m = material(style, s, c, rc, R, decorTop);
                    if (m != null) grid[at] = (short) m.id;
                }
            }
        }

        // Faces toward air (or from an opaque block toward a see-through one).
        Buf[] bufs = new Buf[VoxelMeshData.GROUPS];
        for (int g = 0; g < bufs.length; g++) bufs[g] = new Buf();
        float inv = 1f / R;
        float maxR2 = 0f;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                for (int k = 0; k < n; k++) {
                    short id = grid[(i * n + j) * n + k];
                    if (id == 0 || id == FILL) continue;
                    VoxelMaterial m = VoxelMaterial.byId(id);
                    float cx = i + 0.5f - half, cy = j + 0.5f - half, cz = k + 0.5f - half;
                    float rc = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
                    float rx = cx / rc, ry = cy / rc, rz = cz / rc;
                    // The face closest to the radial direction is the top, the opposite one the
                    // bottom; the others are sides.
                    int top = 0, bottom = 0;
                    float best = -2f, worst = 2f;
                    for (int d = 0; d < 6; d++) {
                        float dot = DIRS[d][0] * rx + DIRS[d][1] * ry + DIRS[d][2] * rz;
                        if (dot > best) { best = dot; top = d; }
                        if (dot < worst) { worst = dot; bottom = d; }
                    }
                    for (int d = 0; d < 6; d++) {
                        int ni = i + DIRS[d][0], nj = j + DIRS[d][1], nk = k + DIRS[d][2];
                        short nid = ni < 0 || nj < 0 || nk < 0 || ni >= n || nj >= n || nk >= n
                                ? 0 : grid[(ni * n + nj) * n + nk];
                        if (!visible(m, nid)) continue;
                        boolean isTop = d == top || d == bottom;
                        int o = (m.id - 1) * 8 + (isTop ? 0 : 4);
                        int tint = d == top ? m.topTint : m.sideTint;
                        int col = shade(tint, seed, i, j, k, m.glow);
                        Buf b = bufs[m.glow ? VoxelMeshData.GLOW : d];
                        float r2 = face(b, d, i - half, j - half, k - half, inv, uv, o, col, rx, ry, rz, isTop);
                        if (r2 > maxR2) maxR2 = r2;
                    }
                }
            }
        }

        float[][] verts = new float[VoxelMeshData.GROUPS][];
        int[][] colors = new int[VoxelMeshData.GROUPS][];
        int[] counts = new int[VoxelMeshData.GROUPS];
        for (int g = 0; g < bufs.length; g++) {
            counts[g] = bufs[g].count;
            verts[g] = Arrays.copyOf(bufs[g].v, bufs[g].count * VoxelMeshData.STRIDE);
            colors[g] = Arrays.copyOf(bufs[g].c, bufs[g].count);
        }
        float outer = Math.max(1f, (float) Math.sqrt(maxR2));
        return new VoxelMeshData(verts, colors, counts, outer, level, System.nanoTime() - t0);
    }

    /** La columna de una direccion, calculada una vez por pixel del cubo. */
    private static Column column(Column[] cols, int F, float dx, float dy, float dz, VoxelStyle style, int R,
                                 int relief, VoxelNoise base, VoxelNoise ridge, VoxelNoise zoneN, VoxelNoise zone2N,
                                 VoxelNoise blobN, long seed, int streetPeriod, int lot) {
        float ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        int face;
        float a, b;
        if (ax >= ay && ax >= az) { face = dx > 0 ? 0 : 1; a = dy / ax; b = dz / ax; }
        else if (ay >= az) { face = dy > 0 ? 2 : 3; a = dz / ay; b = dx / ay; }
        else { face = dz > 0 ? 4 : 5; a = dx / az; b = dy / az; }
        int pa = Math.min(F - 1, Math.max(0, (int) ((a + 1f) * 0.5f * F)));
        int pb = Math.min(F - 1, Math.max(0, (int) ((b + 1f) * 0.5f * F)));
        int idx = (face * F + pa) * F + pb;
        Column c = cols[idx];
        if (c != null) return c;
        c = new Column();
        // The pixel centre's direction, so every voxel of the column shares the same values.
        float ca = (pa + 0.5f) / F * 2f - 1f, cb = (pb + 0.5f) / F * 2f - 1f;
        float x, y, z;
        switch (face) {
            case 0 -> { x = 1; y = ca; z = cb; }
            case 1 -> { x = -1; y = ca; z = cb; }
            case 2 -> { y = 1; z = ca; x = cb; }
            case 3 -> { y = -1; z = ca; x = cb; }
            case 4 -> { z = 1; x = ca; y = cb; }
            default -> { z = -1; x = ca; y = cb; }
        }
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        x /= l; y /= l; z /= l;
        c.lat = Math.abs(y);
        c.t = style.terrain(base, ridge, x, y, z);
        c.ground = R + c.t * relief;
        c.zone = zoneN.unit(x * 1.3f, y * 1.3f, z * 1.3f, 2);
        c.zone2 = zone2N.unit(x * 1.1f + 3.7f, y * 1.1f, z * 1.1f - 2.3f, 2);
        c.blob = blobN.unit(x * 4.5f, y * 4.5f, z * 4.5f, 3);
        c.detail = hash01(seed, face, pa, pb, 1);
        // Lots: square groups of pixels share cell/cell2, so buildings and tile banks come in blocks.
        c.cell = hash01(seed, face, pa / lot, pb / lot, 2);
        c.cell2 = hash01(seed, face, pa / lot, pb / lot, 3);
        c.street = pa % streetPeriod == 0 || pb % streetPeriod == 0;
        cols[idx] = c;
        return c;
    }

    /** El material de un cubo a la distancia {@code rc} del centro, o null si es aire. */
    private static VoxelMaterial material(VoxelStyle style, VoxelStyle.Sample s, Column c, float rc, int R,
                                          int decorTop) {
        s.lat = c.lat;
        s.t = c.t;
        s.hv = c.ground - R;
        s.seabed = Math.max(0f, R - c.ground);
        s.zone = c.zone;
        s.zone2 = c.zone2;
        s.blob = c.blob;
        s.detail = c.detail;
        s.cell = c.cell;
        s.cell2 = c.cell2;
        s.street = c.street;
        s.band = (int) Math.floor(rc);
        s.above = 0f;
        s.depth = 0f;
        float dist = c.ground - rc;
        if (dist >= 0f) {
            if (dist < 1f) return style.surface(s);
            s.depth = dist - 1f;
            if (dist < 1f + SUB_LAYERS) return style.sub(s);
            return style.rock(s);
        }
        // Above the ground: sea up to radius R, then decor on dry land.
        if (rc <= R) return style.liquid(s);
        if (decorTop <= 0 || c.ground < R) return null;
        float above = (float) Math.floor(rc - c.ground) + 1f;
        if (above > decorTop) return null;
        s.above = above;
        return style.decor(s);
    }

    /** Una cara se ve si del otro lado hay aire, o algo con huecos (hojas) y esta no los tiene. */
    private static boolean visible(VoxelMaterial m, short nid) {
        if (nid == 0) return true;
        if (nid == FILL) return false;
        VoxelMaterial o = VoxelMaterial.byId(nid);
        return o.cutout && !m.cutout;
    }

    /** Color RGBA (rojo arriba, alfa abajo) del tinte, con una variacion leve por cubo. */
    private static int shade(int tint, long seed, int i, int j, int k, boolean glow) {
        float f = glow ? 1f : 0.93f + 0.07f * hash01(seed, i, j, k, 9);
        int r = Math.min(255, Math.round((tint >> 16 & 0xFF) * f));
        int g = Math.min(255, Math.round((tint >> 8 & 0xFF) * f));
        int b = Math.min(255, Math.round((tint & 0xFF) * f));
        return r << 24 | g << 16 | b << 8 | 0xFF;
    }

    /**
     * Emite la cara {@code d} del cubo de esquina (x, y, z) en celdas; devuelve el mayor radio²
     * (en unidades del mar) de sus vertices.
     */
    private static float face(Buf b, int d, int x, int y, int z, float inv, float[] uv, int o, int col,
                              float rx, float ry, float rz, boolean top) {
        int[] n = DIRS[d];
        int[] ta = TANGENTS[d][0], tb = TANGENTS[d][1];
        // The face's corner: the positive side of the cube along the normal.
        float px = x + (n[0] > 0 ? 1 : 0), py = y + (n[1] > 0 ? 1 : 0), pz = z + (n[2] > 0 ? 1 : 0);
        // A table without this material (built before it existed) leaves the face untextured.
        boolean has = o >= 0 && o + 3 < uv.length;
        float u0 = has ? uv[o] : 0f, v0 = has ? uv[o + 1] : 0f, u1 = has ? uv[o + 2] : 0f, v1 = has ? uv[o + 3] : 0f;
        // Side textures stand upright: the tangent closest to the radial direction is "up".
        float da = ta[0] * rx + ta[1] * ry + ta[2] * rz, db = tb[0] * rx + tb[1] * ry + tb[2] * rz;
        boolean upB = Math.abs(db) >= Math.abs(da);
        float max = 0f;
        for (int q = 0; q < 4; q++) {
            int alongA = q == 1 || q == 2 ? 1 : 0, alongB = q >= 2 ? 1 : 0;
            float vx = (px + ta[0] * alongA + tb[0] * alongB) * inv;
            float vy = (py + ta[1] * alongA + tb[1] * alongB) * inv;
            float vz = (pz + ta[2] * alongA + tb[2] * alongB) * inv;
            float u, v;
            if (top) {
                u = alongA == 1 ? u1 : u0;
                v = alongB == 1 ? v1 : v0;
            } else if (upB) {
                u = alongA == 1 ? u1 : u0;
                v = (alongB == 1) == (db > 0) ? v0 : v1;
            } else {
                u = alongB == 1 ? u1 : u0;
                v = (alongA == 1) == (da > 0) ? v0 : v1;
            }
            b.add(vx, vy, vz, u, v, col);
            float r2 = vx * vx + vy * vy + vz * vz;
            if (r2 > max) max = r2;
        }
        return max;
    }

    /** Hash uniforme en [0, 1) de la semilla y cuatro enteros. */
    private static float hash01(long seed, int a, int b, int c, int salt) {
        long h = VoxelNoise.mix(seed ^ (a * 0x9E3779B97F4A7C15L) ^ (b * 0xC2B2AE3D27D4EB4FL)
                ^ (c * 0x165667B19E3779F9L) ^ ((long) salt << 56));
        return (h >>> 40) / 16_777_216f;
    }

    /** Arreglos que crecen: 5 floats y un color por vertice. */
    private static final class Buf {
        float[] v = new float[1024 * VoxelMeshData.STRIDE];
        int[] c = new int[1024];
        int count;

        void add(float x, float y, float z, float u, float w, int col) {
            if (count == c.length) {
                c = Arrays.copyOf(c, c.length * 2);
                v = Arrays.copyOf(v, v.length * 2);
            }
            int o = count * VoxelMeshData.STRIDE;
            v[o] = x;
            v[o + 1] = y;
            v[o + 2] = z;
            v[o + 3] = u;
            v[o + 4] = w;
            c[count++] = col;
        }
    }
}
