package com.evsatec.client.masters.fx3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All effect geometry, emitted relative to the camera into a {@link Sink}. Every
 * primitive takes the {@link Ctx} as its first argument; lighting is baked per vertex.
 * Where shapes use surface normals, lighting is selected via a mode constant.
 */
public final class Draw3D {

    // ---------------------------------------------------------------- surface modes
    /** Lambert + fake rim — solid body/weapon shading. */
    public static final int SOLID = 0;
    /** Transparent, boosted at grazing angles (silhouette only) — used for wraps/auras. */
    public static final int RIM = 1;
    /** Very soft transparent, strongest where the surface faces the camera. */
    public static final int SOFT = 2;
    /** Vertex colour left untouched — flat/unlit geometry. */
    public static final int FLAT = 3;
    /** Ki shell: maps facing vs. the viewer onto a core→border→outline gradient
     *  (white core head-on, lighter border, saturated outline where it turns away). */
    public static final int KI = 4;

    private Draw3D() {}

    // ---------------------------------------------------------------- lighting core
    private static final double LX, LY, LZ;
    static {
        // The light direction (0.35, 0.9, 0.25) has length about 0.9975. After normalising, LX, LY
        // and LZ come to about 0.351, 0.902 and 0.251.
        double l = Math.sqrt(0.35 * 0.35 + 0.9 * 0.9 + 0.25 * 0.25);
        LX = 0.35 / l; LY = 0.9 / l; LZ = 0.25 / l;
    }

    public static void v(Ctx c, Sink s, double x, double y, double z, float r, float g, float b, float a) {
        // Positions are made camera-relative in double before the cast to float. This keeps large
        // world coordinates precise near the camera.
        s.vertex((float) (x - c.cx), (float) (y - c.cy), (float) (z - c.cz), r, g, b, a);
    }

    public static void v(Ctx c, Sink s, double x, double y, double z, int rgb, float a) {
        s.vertex((float) (x - c.cx), (float) (y - c.cy), (float) (z - c.cz),
                Pal.r(rgb), Pal.g(rgb), Pal.b(rgb), a);
    }

    public static void v(Ctx c, Sink s, double[] p, int rgb, float a) {
        v(c, s, p[0], p[1], p[2], rgb, a);
    }

    /**
     * Tube: a polyline swept into a ring of {@code sides} segments. {@code radii[i]}
     * is the radius at polyline point i. Normals point outward.
     */
    public static void tube(Ctx c, Sink s, double[][] pts, double[] radii, int[] colors, float[] alphas,
                            int sides, int mode) {
        int n = pts.length;
        if (n < 2) return;
        // parallel-transport a frame along the curve
        double[][] tan = new double[n][];
        for (int i = 0; i < n; i++) {
            // Tangents use the neighbours on both sides, falling back to one side at the two ends.
            double[] a = pts[Math.max(0, i - 1)], b = pts[Math.min(n - 1, i + 1)];
            tan[i] = Frame.norm(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
        }
        double[][] nor = new double[n][], bin = new double[n][];
        // The start normal is built from world Y, or from X when the tangent is nearly vertical,
        // so the cross product is never close to zero.
        double[] helper = Math.abs(tan[0][1]) < 0.9 ? new double[]{0, 1, 0} : new double[]{1, 0, 0};
        double[] n0 = Frame.cross(tan[0], helper);
        nor[0] = Frame.norm(n0[0], n0[1], n0[2]); bin[0] = Frame.cross(tan[0], nor[0]);
        for (int i = 1; i < n; i++) {
            double d = Frame.dot(nor[i - 1], tan[i]);
            // Each step removes from the previous normal its component along the new tangent and
            // renormalises. This keeps the rings from twisting more than the curve requires.
            double[] m = {nor[i - 1][0] - tan[i][0] * d, nor[i - 1][1] - tan[i][1] * d, nor[i - 1][2] - tan[i][2] * d};
            nor[i] = Frame.norm(m[0], m[1], m[2]); bin[i] = Frame.cross(tan[i], nor[i]);
        }
        for (int i = 0; i < n - 1; i++) {
            for (int k = 0; k < sides; k++) {
                // On the last quad k + 1 reaches sides, whose angle 2π lands on k = 0 and closes
                // the seam.
                int[][] q = {{i, k}, {i + 1, k}, {i + 1, k + 1}, {i, k + 1}};
                for (int[] e : q) {
                    int pi = e[0]; double ang = 2 * Math.PI * e[1] / sides;
                    double cs = Math.cos(ang), sn = Math.sin(ang);
                    double nx = nor[pi][0] * cs + bin[pi][0] * sn;
                    double ny = nor[pi][1] * cs + bin[pi][1] * sn;
                    double nz = nor[pi][2] * cs + bin[pi][2] * sn;
                    // Per-point arrays are read with clamping, so a shorter array repeats its last
                    // value; the single-value overload relies on this. No array may be empty.
                    double r = radii[Math.min(pi, radii.length - 1)];
                    lit(c, s, pts[pi][0] + nx * r, pts[pi][1] + ny * r, pts[pi][2] + nz * r,
                            nx, ny, nz, colors[Math.min(pi, colors.length - 1)],
                            alphas[Math.min(pi, alphas.length - 1)], mode);
                }
            }
        }
    }

    public static void tube(Ctx c, Sink s, double[][] pts, double radius, int rgb, float a, int sides, int mode) {
        tube(c, s, pts, new double[]{radius}, new int[]{rgb}, new float[]{a}, sides, mode);
    }

    /** Cylinder/cone frustum along +Y in frame space, optionally capped; radii at y0 and y1. */
    public static void frustum(Ctx c, Sink s, Frame f, double y0, double y1, double r0, double r1,
                               int sides, int rgb, float a, int mode, boolean caps) {
        double[] p = new double[3], n = new double[3];
        // slope is how fast the radius shrinks per unit of height. With r0 = 1 and r1 = 0 over
        // height 1, slope is 1 and the normal tilts 45° upward: (cos, 1, sin)/√2. Clamping the
        // height to 1e-6 avoids division by zero for a flat frustum.
        double slope = (r0 - r1) / Math.max(1e-6, (y1 - y0));
        double nl = Math.sqrt(1 + slope * slope);
        for (int i = 0; i < sides; i++) {
            for (int[] e : new int[][]{{i, 0}, {i + 1, 0}, {i + 1, 1}, {i, 1}}) {
                double ang = 2 * Math.PI * e[0] / sides, cs = Math.cos(ang), sn = Math.sin(ang);
                double r = e[1] == 0 ? r0 : r1, y = e[1] == 0 ? y0 : y1;
                f.point(cs * r, y, sn * r, p); f.dir(cs / nl, slope / nl, sn / nl, n);
                lit(c, s, p[0], p[1], p[2], n[0], n[1], n[2], rgb, a, mode);
            }
        }
        if (!caps) return;
        for (int end = 0; end < 2; end++) {
            double r = end == 0 ? r0 : r1, y = end == 0 ? y0 : y1;
            // An end with zero radius, such as a cone tip, gets no cap.
            if (r <= 1e-4) continue;
            f.dir(0, end == 0 ? -1 : 1, 0, n);
            for (int i = 0; i < sides; i++) {
                double t0 = 2 * Math.PI * i / sides, t1 = 2 * Math.PI * (i + 1) / sides;
                f.point(0, y, 0, p);
                // Each cap slice is a triangle sent as four vertices. The centre is emitted twice
                // so the triangle fills the same four-vertex slot as the side quads.
                lit(c, s, p[0], p[1], p[2], n[0], n[1], n[2], rgb, a, mode);
                lit(c, s, p[0], p[1], p[2], n[0], n[1], n[2], rgb, a, mode);
                f.point(Math.cos(t1) * r, y, Math.sin(t1) * r, p);
                lit(c, s, p[0], p[1], p[2], n[0], n[1], n[2], rgb, a, mode);
                f.point(Math.cos(t0) * r, y, Math.sin(t0) * r, p);
                lit(c, s, p[0], p[1], p[2], n[0], n[1], n[2], rgb, a, mode);
            }
        }
    }

    /** Axis-aligned (in frame space) solid box. Flat shaded with face normals. */
    public static void box(Ctx c, Sink s, Frame f, double x0, double y0, double z0,
                           double x1, double y1, double z1, int rgb, float a, int mode) {
        double[][] corners = new double[8][];
        // Bit 0 of the corner index picks x, bit 1 picks y and bit 2 picks z. Corner 5 (binary
        // 101) is (x1, y0, z1).
        for (int i = 0; i < 8; i++)
            corners[i] = f.point((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1);
        // 6 faces as (v0,v1,v2,v3) index quads into corners: corner index bits = (x,y,z)
        int[][] faces = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
        double[][] normals = {{0, 0, -1}, {0, 0, 1}, {0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {1, 0, 0}};
        double[] n = new double[3];
        for (int k = 0; k < 6; k++) {
            f.dir(normals[k][0], normals[k][1], normals[k][2], n);
            for (int idx : faces[k]) {
                double[] p = corners[idx];
                lit(c, s, p[0], p[1], p[2], n[0], n[1], n[2], rgb, a, mode);
            }
        }
    }

    /** Wireframe box: 12 edges as thin ribbons. */
    public static void boxEdges(Ctx c, Sink s, Frame f, double x0, double y0, double z0,
                                double x1, double y1, double z1, double w, int rgb, float a) {
        double[][] corners = new double[8][];
        for (int i = 0; i < 8; i++)
            corners[i] = f.point((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1);
        // Each edge joins two corners that differ in a single bit: the first four in x, the next
        // four in y, the last four in z.
        int[][] edges = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        for (int[] e : edges) ribbon(c, s, new double[][]{corners[e[0]], corners[e[1]]}, w, rgb, a);
    }

    /** Prism extruded from a 2D polygon (XZ plane), spanning y0..y1 in frame space. */
    public static void prism(Ctx c, Sink s, Frame f, double[] poly, double y0, double y1,
                             int rgb, float a, int mode) {
        int n = poly.length / 2;
        double[] p = new double[3], nn = new double[3];
        for (int i = 0; i < n; i++) {
            // j wraps to 0 so the last edge closes the polygon.
            int j = (i + 1) % n;
            double ax = poly[i * 2], az = poly[i * 2 + 1], bx = poly[j * 2], bz = poly[j * 2 + 1];
            double ex = bx - ax, ez = bz - az, el = Math.sqrt(ex * ex + ez * ez);
            // Repeated consecutive points give a zero-length edge, which is skipped instead of
            // dividing by zero.
            if (el < 1e-9) continue;
            // (ez, 0, -ex) points outward when the polygon winds by increasing angle, as polygon()
            // and star() do. The opposite winding gives inward normals.
            f.dir(ez / el, 0, -ex / el, nn);
            double[][] q = {{ax, y0, az}, {bx, y0, bz}, {bx, y1, bz}, {ax, y1, az}};
            for (double[] e : q) {
                f.point(e[0], e[1], e[2], p);
                lit(c, s, p[0], p[1], p[2], nn[0], nn[1], nn[2], rgb, a, mode);
            }
        }
        // caps via simple fan from centroid
        double mx = 0, mz = 0;
        // The caps fan from the vertex average. This covers the polygon only when every edge is
        // visible from that point, as with regular polygons and stars.
        for (int i = 0; i < n; i++) { mx += poly[i * 2]; mz += poly[i * 2 + 1]; }
        mx /= n; mz /= n;
        for (int end = 0; end < 2; end++) {
            double y = end == 0 ? y0 : y1;
            f.dir(0, end == 0 ? -1 : 1, 0, nn);
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                // Each fan slice is a triangle padded to four vertices by repeating the centre.
                double[][] q = {{mx, mz}, {mx, mz}, {poly[j * 2], poly[j * 2 + 1]}, {poly[i * 2], poly[i * 2 + 1]}};
                for (double[] e : q) {
                    f.point(e[0], y, e[1], p);
                    lit(c, s, p[0], p[1], p[2], nn[0], nn[1], nn[2], rgb, a, mode);
                }
            }
        }
    }

    // ---------------------------------------------------------------- equations of state
    public static float shade(Ctx c, double px, double py, double pz, double nx, double ny, double nz) {
        double lambert = Math.max(0, nx * LX + ny * LY + nz * LZ);
        double back = Math.max(0, -(nx * LX + ny * LY + nz * LZ));           // secondary fill
        double rim = 1 - facing(c, px, py, pz, nx, ny, nz);
        // Lambert and back fill exclude each other, so one of them is always zero. A normal facing
        // both the light and the camera gives 0.40 + 0.55 = 0.95. A grazing normal turned away
        // from the light gives 0.40 + 0.22 = 0.62 plus its back fill.
        return (float) Math.min(1.25, 0.40 + 0.55 * lambert + 0.08 * back + 0.22 * rim * rim * rim);
    }

    /** |dot(view, normal)| in [0,1]: 1 = facing the camera, 0 = grazing. */
    public static double facing(Ctx c, double px, double py, double pz, double nx, double ny, double nz) {
        double dx = c.cx - px, dy = c.cy - py, dz = c.cz - pz;
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A vertex at the camera position has no view direction. It is treated as head-on (1)
        // instead of dividing by zero.
        if (l < 1e-6) return 1;
        return Math.abs((nx * dx + ny * dy + nz * dz) / l);
    }

    /** Signed normal·view: 1 toward camera, 0 edge-on, -1 away. Used for back-face culling. */
    public static double towards(Ctx c, double px, double py, double pz, double nx, double ny, double nz) {
        double dx = c.cx - px, dy = c.cy - py, dz = c.cz - pz;
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // This uses the same guard as facing, but keeps the sign so culling can tell front from
        // back.
        if (l < 1e-6) return 1;
        return (nx * dx + ny * dy + nz * dz) / l;
    }

    public static void lit(Ctx c, Sink s, double x, double y, double z, double nx, double ny, double nz,
                    int rgb, float a, int mode) {
        switch (mode) {
            case SOLID -> {
                float k = shade(c, x, y, z, nx, ny, nz);
                // shade can exceed 1, so each channel is clamped after scaling.
                v(c, s, x, y, z, Math.min(1f, Pal.r(rgb) * k), Math.min(1f, Pal.g(rgb) * k), Math.min(1f, Pal.b(rgb) * k), a);
            }
            case RIM -> {
                double fo = 1 - facing(c, x, y, z, nx, ny, nz);
                // Head-on the alpha is 0.18a. Edge-on it reaches 1.13a and is capped at 1, so
                // wraps show mainly as an outline.
                v(c, s, x, y, z, rgb, (float) Math.min(1, a * (0.18 + 0.95 * fo * fo)));
            }
            case SOFT -> {
                double fo = facing(c, x, y, z, nx, ny, nz);
                // Edge-on vertices get zero alpha, and at facing 0.5 the alpha is a quarter of a.
                v(c, s, x, y, z, rgb, (float) (a * fo * fo));
            }
            // Arrow cases never fall through, so placing default before KI changes nothing. FLAT
            // and any unrecognised mode land here with colour and alpha untouched.
            default -> v(c, s, x, y, z, rgb, a);
            case KI -> {
                double fo = facing(c, x, y, z, nx, ny, nz);
                // KI_TMP is one static buffer shared by every call. Its four values are consumed
                // by the v call right after kiColor fills them.
                float[] col = KI_TMP;
                // outline → border → white core
                kiColor(fo, 0f, 0xFFFFFF, Pal.light(rgb, 0.30f), Pal.vivid(rgb), a, col);
                v(c, s, x, y, z, col[0], col[1], col[2], col[3]);
            }
        }
    }

    // ============================================================= primitives
    /** Precomputed unit latitude-longitude grid (cached by resolution). */
    private static final class Grid {
        final double[][] n;   // (stacks+1)*(slices+1) unit positions
        final int stacks, slices;
        Grid(int stacks, int slices) {
            this.stacks = stacks; this.slices = slices;
            // Each row and each column gets one extra entry. Column slices repeats longitude 2π,
            // the same point as column 0, so a quad at j = slices - 1 can read j + 1 without
            // wrapping. Rows run from latitude -π/2 (i = 0, y = -1) up to +π/2.
            n = new double[(stacks + 1) * (slices + 1)][];
            for (int i = 0; i <= stacks; i++) {
                double t = Math.PI * i / stacks - Math.PI / 2, ct = Math.cos(t), st = Math.sin(t);
                for (int j = 0; j <= slices; j++) {
                    double p = 2 * Math.PI * j / slices;
                    n[i * (slices + 1) + j] = new double[]{ct * Math.cos(p), st, ct * Math.sin(p)};
                }
            }
        }
        /**
         * This returns the cached array itself, which every sphere of this resolution shares.
         * Callers read it and must not write into it.
         */
        double[] at(int i, int j) { return n[i * (slices + 1) + j]; }
    }

    private static final Map<Long, Grid> GRIDS = new HashMap<>();
    private static final float[] KI_TMP = new float[4];

    private static Grid grid(int stacks, int slices) {
        // Grids are cached for the life of the class and shared by every sphere. The key packs
        // stacks into the high 32 bits and slices into the low 32, so stacks 20 with slices 40
        // gives (20 << 32) | 40. Masking slices stops a negative int from sign-extending over the
        // stacks half.
        long key = ((long) stacks << 32) | (slices & 0xffffffffL);
        return GRIDS.computeIfAbsent(key, k -> new Grid(stacks, slices));
    }

    /** View-facing → shell colour by layering outline → border → core, each driven by how
     *  close the normal faces the camera. {@code fl} adds flame flicker to the rim.
     *  The alpha fades out toward the silhouette. */
    static void kiColor(double f, float fl, int core, int border, int outline, float alpha, float[] out) {
        // g runs from 0 at the silhouette (f = 0) to 1 head-on (f = 1). f = 0.8 gives 1 -
        // sqrt(0.36) = 0.4, and f = 0.5 gives only about 0.13, so g stays small over most of the
        // sphere and rises steeply near the centre.
        double gg = 1.0 - Math.sqrt(Math.max(0, 1 - f * f));   // rim 0 -> centre 1 (smooth)
        float g = (float) gg;
        // The border and core blends use consecutive windows of g, 0.06..0.24 and then 0.24..0.62.
        // At g = 0.4 the colour is beyond the border window and inside the core window.
        float toBorder = Pal.smooth(0.06f, 0.24f, g + fl * 0.07f);
        float toCore   = Pal.smooth(0.24f, 0.62f, g + fl * 0.17f);
        float r = Pal.r(outline) + (Pal.r(border) - Pal.r(outline)) * toBorder;
        float gr = Pal.g(outline) + (Pal.g(border) - Pal.g(outline)) * toBorder;
        float b = Pal.b(outline) + (Pal.b(border) - Pal.b(outline)) * toBorder;
        r += (Pal.r(core) - r) * toCore;
        gr += (Pal.g(core) - gr) * toCore;
        b += (Pal.b(core) - b) * toCore;
        float flick = 1f + fl * 0.18f;            // flame flicker brightens in patches
        out[0] = Math.min(1f, r * flick); out[1] = Math.min(1f, gr * flick);
        out[2] = Math.min(1f, b * flick);
        // Alpha ramps over g from 0 to 0.05, which is f below about 0.31. Only a thin band at the
        // edge fades out.
        out[3] = alpha * Pal.smooth(0f, 0.05f, g + fl * 0.05f);
    }

    /**
     * Ki energy orb: a view-dependent {@code core} → {@code border} → {@code outline} gradient
     * over a sphere whose radius is perturbed by animated flame noise.
     *
     * @param alpha 0..1 overall strength
     * @param flame surface flame-fringe amount (0 = smooth sphere)
     */
    public static void energyBall(Ctx c, Sink s, double cx, double cy, double cz, double r,
                                  int core, int border, int outline, float alpha, float flame, long seed) {
        if (r <= 0.005 || alpha <= 0.003f) return;
        // slices is twice stacks because latitude covers π while longitude covers 2π. Each step
        // then spans the same angle, and quads near the equator come out roughly square.
        int stacks = c.seg(r > 2 ? 28 : 20), slices = stacks * 2;
        Grid g = grid(stacks, slices);
        // Only the low 8 bits of seed shift the flame phase. Seeds that differ by a multiple of
        // 256 therefore animate in step.
        double t = c.time / 20.0 + (seed & 255) * 0.37;
        float[] col = new float[4];
        double[][] p = new double[4][3]; float[][] cs = new float[4][4];
        for (int i = 0; i < stacks; i++) {
            for (int j = 0; j < slices; j++) {
                double[] n0 = g.at(i, j), n2 = g.at(i + 1, j + 1);
                double mx = (n0[0] + n2[0]) * 0.5, my = (n0[1] + n2[1]) * 0.5, mz = (n0[2] + n2[2]) * 0.5;
                // The quad's diagonal midpoint stands in for its normal. It is not renormalised,
                // so its length is a little under 1. Because the threshold is below zero, quads
                // just past edge-on are still drawn, which matters when flame pushes them outward
                // past the silhouette.
                if (towards(c, cx + mx * r, cy + my * r, cz + mz * r, mx, my, mz) < -0.15) continue;  // far-side cull
                int[][] idx = {{i, j}, {i, j + 1}, {i + 1, j + 1}, {i + 1, j}};
                for (int k = 0; k < 4; k++) {
                    double[] n = g.at(idx[k][0], idx[k][1]);
                    float fl = flame > 0 ? Noise.flame(n[0], n[1], n[2], t, 1.3, 1.2) : 0f;
                    double rr = r * (1.0 + 0.07 * flame * fl);
                    p[k][0] = cx + n[0] * rr; p[k][1] = cy + n[1] * rr; p[k][2] = cz + n[2] * rr;
                    double f = facing(c, p[k][0], p[k][1], p[k][2], n[0], n[1], n[2]);
                    kiColor(f, fl * flame, core, border, outline, alpha, col);
                    cs[k][0] = col[0]; cs[k][1] = col[1]; cs[k][2] = col[2]; cs[k][3] = col[3];
                }
                for (int k = 0; k < 4; k++) v(c, s, p[k][0], p[k][1], p[k][2], cs[k][0], cs[k][1], cs[k][2], cs[k][3]);
            }
        }
    }

    /** Convenience: standard ki palette derived from {@code color}. */
    public static void kiOrb(Ctx c, double x, double y, double z, double r, int color,
                             float alpha, float flame, long seed) {
        // The three layers always go to c.alpha and c.add, since no sink is passed in. They are
        // the gradient orb, an additive flare at 2.6r, and a rim-only additive shell (fill 0) at
        // 1.18r.
        int outline = Pal.vivid(color);                    // hot outer ring
        int border  = Pal.light(color, 0.35f);             // brighter mid wreath
        energyBall(c, c.alpha, x, y, z, r, 0xFFFFFF, border, outline, alpha, flame, seed);
        flare(c, c.add, x, y, z, r * 2.6, color, alpha * 0.55f);
        shell(c, c.add, x, y, z, r * 1.18, outline, 0f, alpha * 0.55f, 0f);
    }

    /** UV-sphere. {@code fill} = even body strength; {@code rim} adds extra glow at the
     *  silhouette. {@code wobble} perturbs radius with noise. */
    public static void shell(Ctx c, Sink s, double cx, double cy, double cz, double r,
                             int rgb, float fill, float rim, float wobble) {
        if (r <= 0.01 || (fill <= 0.003f && rim <= 0.003f)) return;
        int stacks = c.seg(r > 3 ? 24 : 16), slices = stacks * 2;
        Grid g = grid(stacks, slices);
        double t = c.time / 20.0;
        // Unlike soft and energyBall, shell culls nothing, so its far side is drawn too.
        for (int i = 0; i < stacks; i++)
            for (int j = 0; j < slices; j++) {
                shellV(c, s, g.at(i, j), cx, cy, cz, r, rgb, fill, rim, wobble, t);
                shellV(c, s, g.at(i, j + 1), cx, cy, cz, r, rgb, fill, rim, wobble, t);
                shellV(c, s, g.at(i + 1, j + 1), cx, cy, cz, r, rgb, fill, rim, wobble, t);
                shellV(c, s, g.at(i + 1, j), cx, cy, cz, r, rgb, fill, rim, wobble, t);
            }
    }

    private static void shellV(Ctx c, Sink s, double[] n, double cx, double cy, double cz, double r,
                               int rgb, float fill, float rim, float wobble, double t) {
        // Wobble moves only the position; alpha still uses the unperturbed unit normal.
        double rr = wobble > 0 ? r * (1 + 0.08 * wobble * Noise.flame(n[0], n[1], n[2], t, 0.8, 0.9)) : r;
        double x = cx + n[0] * rr, y = cy + n[1] * rr, z = cz + n[2] * rr;
        double fo = 1 - facing(c, x, y, z, n[0], n[1], n[2]);
        // Alpha is fill head-on and fill + rim edge-on, capped at 1.
        v(c, s, x, y, z, rgb, (float) Math.min(1, fill + rim * fo * fo));
    }

    /** Facing-weighted soft sphere — strongest face-on, fading toward the silhouette. */
    public static void soft(Ctx c, Sink s, double cx, double cy, double cz, double r,
                            int rgb, float a, float wobble, long seed) {
        if (r <= 0.01 || a <= 0.003f) return;
        int stacks = c.seg(14), slices = stacks * 2;
        Grid g = grid(stacks, slices);
        double t = c.time / 20.0 + (seed & 255) * 0.71;
        for (int i = 0; i < stacks; i++)
            for (int j = 0; j < slices; j++) {
                double[] n0 = g.at(i, j), n2 = g.at(i + 1, j + 1);
                double mx = (n0[0] + n2[0]) * 0.5, my = (n0[1] + n2[1]) * 0.5, mz = (n0[2] + n2[2]) * 0.5;
                // This uses the same diagonal-midpoint cull as energyBall, with a slightly tighter
                // -0.1 threshold.
                if (towards(c, cx + mx * r, cy + my * r, cz + mz * r, mx, my, mz) < -0.1) continue;
                softV(c, s, n0,            cx, cy, cz, r, rgb, a, wobble, t);
                softV(c, s, g.at(i, j + 1), cx, cy, cz, r, rgb, a, wobble, t);
                softV(c, s, n2,            cx, cy, cz, r, rgb, a, wobble, t);
                softV(c, s, g.at(i + 1, j), cx, cy, cz, r, rgb, a, wobble, t);
            }
    }

    private static void softV(Ctx c, Sink s, double[] n, double cx, double cy, double cz, double r,
                              int rgb, float a, float wobble, double t) {
        double rr = wobble > 0 ? r * (1 + 0.15 * wobble * Noise.flame(n[0], n[1], n[2], t, 0.7, 0.6)) : r;
        double x = cx + n[0] * rr, y = cy + n[1] * rr, z = cz + n[2] * rr;
        double f = facing(c, x, y, z, n[0], n[1], n[2]);
        // Alpha falls with facing cubed, so facing 0.5 gives 0.125a.
        v(c, s, x, y, z, rgb, (float) (a * f * f * f));
    }

    /** Solid lit ball (equation of state, mode 0). */
    public static void ball(Ctx c, Sink s, double cx, double cy, double cz, double r, int rgb, float a) {
        if (r <= 0.002) return;
        int stacks = c.seg(r > 0.5 ? 16 : 10), slices = stacks * 2;
        Grid g = grid(stacks, slices);
        for (int i = 0; i < stacks; i++)
            for (int j = 0; j < slices; j++) {
                int[][] idx = {{i, j}, {i, j + 1}, {i + 1, j + 1}, {i + 1, j}};
                for (int[] e : idx) {
                    double[] n = g.at(e[0], e[1]);
                    lit(c, s, cx + n[0] * r, cy + n[1] * r, cz + n[2] * r, n[0], n[1], n[2], rgb, a, SOLID);
                }
            }
    }

    /** Spherical band between latitudes fromLat..toLat (radians) in frame space. */
    public static void dome(Ctx c, Sink s, Frame f, double r, int rgb, float fill, float rim,
                            double fromLat, double toLat) {
        int stacks = c.seg(12), slices = c.seg(40);
        double[] p = new double[3], n = new double[3];
        for (int i = 0; i < stacks; i++) {
            double a0 = fromLat + (toLat - fromLat) * i / stacks;
            double a1 = fromLat + (toLat - fromLat) * (i + 1) / stacks;
            for (int j = 0; j < slices; j++) {
                double b0 = 2 * Math.PI * j / slices, b1 = 2 * Math.PI * (j + 1) / slices;
                double[][] q = {{a0, b0}, {a0, b1}, {a1, b1}, {a1, b0}};
                for (double[] ab : q) {
                    double lx = Math.cos(ab[0]) * Math.cos(ab[1]);
                    double ly = Math.sin(ab[0]);
                    double lz = Math.cos(ab[0]) * Math.sin(ab[1]);
                    f.point(lx * r, ly * r, lz * r, p);
                    f.dir(lx, ly, lz, n);
                    double fo = 1 - facing(c, p[0], p[1], p[2], n[0], n[1], n[2]);
                    // fade the wall near the bottom lip
                    double base = Math.min(1, (ab[0] - fromLat) / Math.max(0.001, (toLat - fromLat) * 0.2) + 0.2);
                    // base starts at 0.2 at fromLat and reaches 1 after 16% of the latitude span,
                    // since x/0.2 + 0.2 = 1 at x = 0.16. The 0.001 floor avoids dividing by zero
                    // for an empty span.
                    v(c, s, p, rgb, (float) Math.min(1, (fill + rim * fo * fo) * base));
                }
            }
        }
    }

    // ============================================================= billboards
    /** Camera-facing basis {right, up} for a point: sprites, flares, halos. */
    public static double[][] billboard(Ctx c, double x, double y, double z) {
        double[] d = Frame.norm(x - c.cx, y - c.cy, z - c.cz);
        // avoid degenerate up when looking straight along world Y
        double[] up = Math.abs(d[1]) < 0.97 ? new double[]{0, 1, 0} : new double[]{1, 0, 0};
        double[] right = Frame.cross(d, up);
        right = Frame.norm(right[0], right[1], right[2]);
        // Crossing again gives an up vector exactly perpendicular to both the view direction and
        // right.
        double[] u2 = Frame.cross(right, d);
        return new double[][]{right, Frame.norm(u2[0], u2[1], u2[2])};
    }

    /** Lens flare: bright core + lighter halo + colored outer bloom, all billboarded. */
    public static void flare(Ctx c, Sink s, double x, double y, double z, double r,
                             int rgb, float a) {
        if (r <= 0.005 || a <= 0.003f) return;
        double[][] b = billboard(c, x, y, z);
        int seg = c.seg(24);
        // rings: lighter toward the center, fading to transparent outside
        double[] radii = {0, 0.18, 0.45, 1.0};
        float[] alphas = {a, a * 0.75f, a * 0.28f, 0f};
        int[] cols = {Pal.light(rgb, 0.6f), Pal.light(rgb, 0.25f), rgb, rgb};
        // Three rings span four radii; with r = 1 they cover 0..0.18, 0.18..0.45 and 0.45..1. The
        // first ring's inner vertices coincide at the centre, so its quads are wedges. Alpha
        // reaches 0 at the outer edge.
        for (int ring = 0; ring < 3; ring++) {
            double r0 = radii[ring] * r, r1 = radii[ring + 1] * r;
            for (int i = 0; i < seg; i++) {
                double t0 = 2 * Math.PI * i / seg, t1 = 2 * Math.PI * (i + 1) / seg;
                bbv(c, s, x, y, z, b, Math.cos(t0) * r0, Math.sin(t0) * r0, cols[ring], alphas[ring]);
                bbv(c, s, x, y, z, b, Math.cos(t1) * r0, Math.sin(t1) * r0, cols[ring], alphas[ring]);
                bbv(c, s, x, y, z, b, Math.cos(t1) * r1, Math.sin(t1) * r1, cols[ring + 1], alphas[ring + 1]);
                bbv(c, s, x, y, z, b, Math.cos(t0) * r1, Math.sin(t0) * r1, cols[ring + 1], alphas[ring + 1]);
            }
        }
    }

    private static void bbv(Ctx c, Sink s, double x, double y, double z, double[][] b,
                            double px, double py, int rgb, float a) {
        v(c, s, x + b[0][0] * px + b[1][0] * py, y + b[0][1] * px + b[1][1] * py,
                z + b[0][2] * px + b[1][2] * py, rgb, a);
    }

    /** Camera-facing starburst: {@code rays} jittered, tapered rays around the point. */
    public static void starburst(Ctx c, Sink s, double x, double y, double z, double r,
                                 int rays, int rgb, float a, double rot, long seed) {
        if (r <= 0.01 || a <= 0.003f) return;
        double[][] b = billboard(c, x, y, z);
        for (int i = 0; i < rays; i++) {
            // Angle jitter and length draw on separate seed streams (i and i + 100), so a ray's
            // length does not follow its angle.
            double ang = rot + 2 * Math.PI * i / rays + Noise.signed(Noise.mixSeed(seed, i)) * 0.18;
            double len = r * (0.55 + 0.45 * Noise.hash(Noise.mixSeed(seed, i + 100)));
            double w = r * 0.06;
            double cx = Math.cos(ang), cy = Math.sin(ang);
            // thin diamond lobe along ang (white center, colored tip)
            bbv(c, s, x, y, z, b, -cy * w, cx * w, 0xFFFFFF, a);
            // Each kite has a side point, a transparent tip at len, the other side point, and a
            // tail twice w behind the centre. With a hash of 0.5 a ray is 0.775r long.
            bbv(c, s, x, y, z, b, cx * len, cy * len, rgb, 0f);
            bbv(c, s, x, y, z, b, cy * w, -cx * w, 0xFFFFFF, a);
            bbv(c, s, x, y, z, b, -cx * w * 2, -cy * w * 2, 0xFFFFFF, a);
        }
    }

    // ============================================================= ribbons & trails
    /**
     * Camera-facing ribbon through points. {@code widths[i]}/{@code colors[i]}/{@code alphas[i]}
     * at point i (the last entry is reused for later points). Edges fade to transparent.
     */
    public static void ribbon(Ctx c, Sink s, double[][] pts, double[] widths, int[] colors, float[] alphas) {
        int n = pts.length;
        if (n < 2) return;
        // Side vectors are computed once per point and shared by adjacent segments, so joins leave
        // no gaps.
        double[][] side = new double[n][];
        for (int i = 0; i < n; i++) {
            double[] a = pts[Math.max(0, i - 1)], b = pts[Math.min(n - 1, i + 1)];
            double tx = b[0] - a[0], ty = b[1] - a[1], tz = b[2] - a[2];
            double[] toCam = {c.cx - pts[i][0], c.cy - pts[i][1], c.cz - pts[i][2]};
            // Crossing the tangent with the direction to the camera gives a side vector that lies
            // across the ribbon as seen from the camera. When the two are parallel, or the segment
            // has zero length, it falls back to world Y.
            double[] sd = Frame.cross(new double[]{tx, ty, tz}, toCam);
            double l = Frame.len(sd[0], sd[1], sd[2]);
            side[i] = l < 1e-9 ? new double[]{0, 1, 0} : new double[]{sd[0] / l, sd[1] / l, sd[2] / l};
        }
        for (int i = 0; i < n - 1; i++) {
            // Widths are full widths, halved for each side.
            double w0 = widths[Math.min(i, widths.length - 1)] * 0.5;
            double w1 = widths[Math.min(i + 1, widths.length - 1)] * 0.5;
            int c0 = colors[Math.min(i, colors.length - 1)], c1 = colors[Math.min(i + 1, colors.length - 1)];
            float a0 = alphas[Math.min(i, alphas.length - 1)], a1 = alphas[Math.min(i + 1, alphas.length - 1)];
            double[] p0 = pts[i], p1 = pts[i + 1];
            // There is one quad per side, and both share the centre line p0-p1, which carries the
            // full alpha.
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                // feathered: edges fade to transparent (soft ribbon, not a hard-edged strip)
                v(c, s, p0[0] + side[i][0] * w0 * sgn, p0[1] + side[i][1] * w0 * sgn, p0[2] + side[i][2] * w0 * sgn, c0, 0f);
                v(c, s, p0, c0, a0);
                v(c, s, p1, c1, a1);
                v(c, s, p1[0] + side[i + 1][0] * w1 * sgn, p1[1] + side[i + 1][1] * w1 * sgn, p1[2] + side[i + 1][2] * w1 * sgn, c1, 0f);
            }
        }
    }

    public static void ribbon(Ctx c, Sink s, double[][] pts, double width, int rgb, float a) {
        ribbon(c, s, pts, new double[]{width}, new int[]{rgb}, new float[]{a});
    }

    /** Motion trail: width and alpha taper from the first point to the last; color goes from light to {@code rgb}. */
    public static void trail(Ctx c, Sink s, double[][] pts, double width, int rgb, float a) {
        int n = pts.length;
        if (n < 2) return;
        double[] w = new double[n]; float[] al = new float[n]; int[] cs = new int[n];
        for (int i = 0; i < n; i++) {
            // k runs from 0 to 1 over the points, and n ≥ 2 keeps n - 1 nonzero. With 5 points the
            // second (k = 0.25) has width 0.7875·width and alpha 0.75a. The last point has
            // 0.15·width and alpha 0.
            double k = (double) i / (n - 1);
            w[i] = width * (1 - k * 0.85);
            al[i] = a * (float) (1 - k);
            // head is a lighter tint, tail fades to the effect hue
            cs[i] = Pal.mix(Pal.light(rgb, 0.6f), rgb, (float) k);
        }
        ribbon(c, s, pts, w, cs, al);
    }

    // ============================================================= lightning
    /** Recursive-midpoint bolt polyline from a to b. jitter is perpendicular offset fraction. */
    public static double[][] bolt(double[] a, double[] b, long seed, int depth, double jitter) {
        List<double[]> pts = new ArrayList<>();
        pts.add(a); pts.add(b);
        double[] d = Frame.sub(b, a);
        double len = Frame.len(d[0], d[1], d[2]);
        double[] dir = Frame.norm(d[0], d[1], d[2]);
        // perpendicular basis
        double[] helper = Math.abs(dir[1]) < 0.9 ? new double[]{0, 1, 0} : new double[]{1, 0, 0};
        // All offsets lie in one plane perpendicular to the whole a→b direction, not to each
        // segment.
        double[] pu = Frame.cross(dir, helper);
        pu = Frame.norm(pu[0], pu[1], pu[2]);
        double[] pv = Frame.cross(dir, pu);
        double amp = len * jitter;
        long sd = seed;
        // Each level puts one displaced midpoint into every segment, so depth d yields 2^d + 1
        // points. The depth 5 used by lightning gives 33 points, and depth 0 gives just a and b.
        for (int level = 0; level < depth; level++) {
            List<double[]> next = new ArrayList<>(pts.size() * 2);
            for (int i = 0; i < pts.size() - 1; i++) {
                double[] p0 = pts.get(i), p1 = pts.get(i + 1);
                next.add(p0);
                // The seed is chained through every segment of every level, so a given seed always
                // yields the same bolt.
                sd = Noise.mixSeed(sd, i + level * 131L);
                double ou = Noise.signed(sd) * amp;
                double ov = Noise.signed(sd + 7L) * amp;
                next.add(new double[]{
                        (p0[0] + p1[0]) * 0.5 + pu[0] * ou + pv[0] * ov,
                        (p0[1] + p1[1]) * 0.5 + pu[1] * ou + pv[1] * ov,
                        (p0[2] + p1[2]) * 0.5 + pu[2] * ou + pv[2] * ov});
            }
            next.add(pts.get(pts.size() - 1));
            pts = next;
            // Amplitude shrinks by 0.55 per level. The fifth level offsets by about 0.0915 of the
            // first level's amplitude (0.55⁴).
            amp *= 0.55;
        }
        return pts.toArray(new double[0][]);
    }

    /** Layered lightning: wide color halo + hot core, with secondary forks. */
    public static void lightning(Ctx c, Sink s, double[] a, double[] b, long seed, double width, int rgb, float alpha, int branches) {
        double[][] path = bolt(a, b, seed, 5, 0.22);
        // Layers go widest and faintest first, then a lighter middle, then a thin white core.
        ribbon(c, s, path, width * 5, rgb, alpha * 0.35f);
        ribbon(c, s, path, width * 2, Pal.light(rgb, 0.4f), alpha * 0.8f);
        ribbon(c, s, path, width * 0.7, 0xFFFFFF, alpha);
        for (int k = 0; k < branches; k++) {
            // On a 33-point path, at is 2 plus the hash times 29. It is clamped to the path so the
            // fork always starts on it.
            int at = 2 + (int) (Noise.hash(Noise.mixSeed(seed, 900 + k)) * (path.length - 4));
            double[] from = path[Math.max(0, Math.min(path.length - 1, at))];
            // fork heads off in a random-ish direction around a→b
            double[] d = Frame.sub(b, a);
            double len = Frame.len(d[0], d[1], d[2]) * (0.2 + 0.25 * Noise.hash(Noise.mixSeed(seed, 950 + k)));
            double[] dir = Frame.norm(d[0] + Noise.signed(seed + k * 3L) * len * 1.4,
                    d[1] + Noise.signed(seed + k * 5L) * len * 1.4,
                    d[2] + Noise.signed(seed + k * 7L) * len * 1.4);
            double[] to = Frame.add(from, dir, len);
            // Forks draw on their own seed streams (900 + k, 950 + k, 77 + k), so adding a branch
            // leaves the main bolt unchanged.
            double[][] br = bolt(from, to, Noise.mixSeed(seed, 77 + k), 3, 0.3);
            ribbon(c, s, br, width * 2.6, rgb, alpha * 0.3f);
            ribbon(c, s, br, width * 0.5, 0xFFFFFF, alpha * 0.7f);
        }
    }

    // ============================================================= HUD (flat/world)
    /** Flat annulus/disc in the frame's XZ plane (y=0). a0/a1 are the inner/outer alphas. */
    public static void ring(Ctx c, Sink s, Frame f, double r0, double r1, int rgb, float a0, float a1) {
        arc(c, s, f, r0, r1, 0, Math.PI * 2, rgb, a0, a1, c.seg(48));
    }

    /** Circular arc band ang0..ang1 between radii r0 and r1; alpha a0 at r0, a1 at r1. */
    public static void arc(Ctx c, Sink s, Frame f, double r0, double r1, double ang0, double ang1,
                           int rgb, float a0, float a1, int seg) {
        double[] p = new double[3];
        for (int i = 0; i < seg; i++) {
            double t0 = ang0 + (ang1 - ang0) * i / seg, t1 = ang0 + (ang1 - ang0) * (i + 1) / seg;
            f.point(Math.cos(t0) * r0, 0, Math.sin(t0) * r0, p); v(c, s, p, rgb, a0);
            f.point(Math.cos(t1) * r0, 0, Math.sin(t1) * r0, p); v(c, s, p, rgb, a0);
            f.point(Math.cos(t1) * r1, 0, Math.sin(t1) * r1, p); v(c, s, p, rgb, a1);
            f.point(Math.cos(t0) * r1, 0, Math.sin(t0) * r1, p); v(c, s, p, rgb, a1);
        }
    }

    /**
     * A round band of the given radius: two rings ({@code radius ± width/2}) with zero alpha at
     * the inner/outer edges and full alpha along the radius line.
     */
    public static void band(Ctx c, Sink s, Frame f, double radius, double width, int rgb, float a) {
        // r0 clamps at 0, so a width over twice the radius fills to the centre. With radius 1 and
        // width 0.4 the two halves span 0.8..1.0 and 1.0..1.2.
        double r0 = Math.max(0, radius - width * 0.5), r1 = radius + width * 0.5;
        ring(c, s, f, r0, radius, rgb, 0f, a);     // inner half: transparent edge → full
        ring(c, s, f, radius, r1, rgb, a, 0f);     // outer half: full → transparent edge
    }

    /** Tapered swept-arc blade in frame XZ: narrow and faint at ang0, widening and brightening toward ang1. */
    public static void slash(Ctx c, Sink s, Frame f, double radius, double width, double ang0, double ang1,
                             int rgb, float a) {
        int seg = c.seg(28);
        double[] p = new double[3];
        for (int i = 0; i < seg; i++) {
            double k0 = (double) i / seg, k1 = (double) (i + 1) / seg;
            double t0 = ang0 + (ang1 - ang0) * k0, t1 = ang0 + (ang1 - ang0) * k1;
            // Alpha grows with k² and width grows from 0.25 to the full width. Halfway along, the
            // blade has alpha 0.25a and width 0.625·width.
            float al0 = (float)(a * k0 * k0), al1 = (float)(a * k1 * k1);
            double w0 = width * (0.25 + 0.75 * k0), w1 = width * (0.25 + 0.75 * k1);
            // white center line, fading to transparent on both sides
            for (int side = -1; side <= 1; side += 2) {
                f.point(Math.cos(t0) * radius, 0, Math.sin(t0) * radius, p); v(c, s, p, 0xFFFFFF, al0);
                f.point(Math.cos(t1) * radius, 0, Math.sin(t1) * radius, p); v(c, s, p, 0xFFFFFF, al1);
                f.point(Math.cos(t1)*(radius + side*w1*0.5), 0, Math.sin(t1)*(radius + side*w1*0.5), p); v(c, s, p, rgb, 0f);
                f.point(Math.cos(t0)*(radius + side*w0*0.5), 0, Math.sin(t0)*(radius + side*w0*0.5), p); v(c, s, p, rgb, 0f);
            }
        }
    }

    /** Flat disc: center colour/alpha blending to the edge colour/alpha. */
    public static void disc(Ctx c, Sink s, Frame f, double r, int cIn, float aIn, int cOut, float aOut) {
        int seg = c.seg(36);
        double[] p = new double[3];
        for (int i = 0; i < seg; i++) {
            double t0 = 2 * Math.PI * i / seg, t1 = 2 * Math.PI * (i + 1) / seg;
            // The centre is emitted twice so each triangular slice fills a four-vertex slot.
            f.point(0, 0, 0, p); v(c, s, p, cIn, aIn);
            v(c, s, p, cIn, aIn);
            f.point(Math.cos(t1) * r, 0, Math.sin(t1) * r, p); v(c, s, p, cOut, aOut);
            f.point(Math.cos(t0) * r, 0, Math.sin(t0) * r, p); v(c, s, p, cOut, aOut);
        }
    }

    /** Rectangle decal in the frame XZ plane. */
    public static void flat(Ctx c, Sink s, Frame f, double x0, double z0, double x1, double z1,
                            int rgb, float a) {
        double[] p = new double[3];
        f.point(x0, 0, z0, p); v(c, s, p, rgb, a);
        f.point(x1, 0, z0, p); v(c, s, p, rgb, a);
        f.point(x1, 0, z1, p); v(c, s, p, rgb, a);
        f.point(x0, 0, z1, p); v(c, s, p, rgb, a);
    }

    /** Line in frame XZ of total width w, full alpha along the center, fading to the sides. */
    public static void flatLine(Ctx c, Sink s, Frame f, double ax, double az, double bx, double bz,
                                double w, int rgb, float a) {
        double dx = bx - ax, dz = bz - az, l = Math.sqrt(dx * dx + dz * dz);
        // A zero-length line has no direction for its side offset, so nothing is drawn.
        if (l < 1e-6) return;
        // (-dz, dx) is perpendicular to the line and scaled to half of w, so the two sides
        // together span w.
        double nx = -dz / l * w * 0.5, nz = dx / l * w * 0.5;
        double[] p = new double[3];
        for (int side = -1; side <= 1; side += 2) {
            f.point(ax, 0, az, p); v(c, s, p, rgb, a);
            f.point(bx, 0, bz, p); v(c, s, p, rgb, a);
            f.point(bx + nx * side, 0, bz + nz * side, p); v(c, s, p, rgb, 0f);
            f.point(ax + nx * side, 0, az + nz * side, p); v(c, s, p, rgb, 0f);
        }
    }

    // ============================================================= composed shapes
    /** Torus lying on the frame XZ plane; R major, r tube. Lit per {@code mode}. */
    public static void torus(Ctx c, Sink s, Frame f, double R, double r, int rgb, float a, int mode) {
        int su = c.seg(40), sv = c.seg(12);
        double[] p = new double[3], n = new double[3];
        for (int i = 0; i < su; i++)
            for (int j = 0; j < sv; j++) {
                int[][] q = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                for (int[] k : q) {
                    double u = 2 * Math.PI * k[0] / su, vv = 2 * Math.PI * k[1] / sv;
                    double cx = Math.cos(u), cz = Math.sin(u), ln = Math.cos(vv), ly = Math.sin(vv);
                    // The tube point offsets the major circle by r·cos outward and r·sin in Y. The
                    // normal is that same offset direction, already unit length.
                    f.point(cx * (R + r * ln), r * ly, cz * (R + r * ln), p);
                    f.dir(cx * ln, ly, cz * ln, n);
                    lit(c, s, p[0], p[1], p[2], n[0], n[1], n[2], rgb, a, mode);
                }
            }
    }

    // ============================================================= cosmetic library
    /** Regular polygon as an XZ-plane polyline. */
    public static double[] polygon(int n, double r, double rot) {
        // Output is flat [x0, z0, x1, z1, ...], the layout prism reads.
        double[] out = new double[n * 2];
        for (int i = 0; i < n; i++) {
            double t = rot + 2 * Math.PI * i / n;
            out[i * 2] = Math.cos(t) * r; out[i * 2 + 1] = Math.sin(t) * r;
        }
        return out;
    }

    /** Star polygon: alternating outer/inner radius, 10 points. */
    public static double[] star(double outer, double inner, double rot) {
        double[] out = new double[20];
        for (int i = 0; i < 10; i++) {
            // The -π/2 start puts the first outer point at -90°. Ten points alternate outer and
            // inner, giving five arms.
            double t = rot + 2 * Math.PI * i / 10 - Math.PI / 2;
            double r = i % 2 == 0 ? outer : inner;
            out[i * 2] = Math.cos(t) * r; out[i * 2 + 1] = Math.sin(t) * r;
        }
        return out;
    }

    /** Clock face in frame XZ: rim rings, 60 ticks weighted every 5, hour &
     *  minute hands at the given angles (radians, 0 = 12 o'clock). */
    public static void clock(Ctx c, Sink s, Frame f, double r, int rgb, float a, double hour, double minute) {
        ring(c, s, f, r * 0.94, r, rgb, a, a * 0.6f);                 // inner rim
        ring(c, s, f, r * 0.88, r * 0.9, rgb, a * 0.4f, a * 0.4f);    // border
        ring(c, s, f, r, r * 1.12, rgb, a * 0.35f, 0f);               // outer bloom
        for (int i = 0; i < 60; i++) {
            boolean hourMark = i % 5 == 0, main = i % 15 == 0;
            double ang = 2 * Math.PI * i / 60 - Math.PI / 2;
            double len = main ? 0.18 : hourMark ? 0.11 : 0.04;
            double w = main ? 0.045 : hourMark ? 0.03 : 0.012;
            double ca = Math.cos(ang), sa = Math.sin(ang);
            // Ticks run inward from 0.88r. Quarter marks are 0.18r long, other hour marks 0.11r
            // and minute ticks 0.04r, and all widths scale with r.
            flatLine(c, s, f, ca * r * (0.88 - len), sa * r * (0.88 - len),
                    ca * r * 0.88, sa * r * 0.88, r * w, 0xFFFFFF, a * (hourMark ? 1f : 0.6f));
        }
        hand(c, s, f, r * 0.5, r * 0.05, hour, rgb, a);
        hand(c, s, f, r * 0.8, r * 0.035, minute, 0xFFFFFF, a);
        disc(c, s, f, r * 0.06, 0xFFFFFF, a, rgb, a);                 // hub
    }

    private static void hand(Ctx c, Sink s, Frame f, double len, double w, double ang, int rgb, float a) {
        double t = ang - Math.PI / 2, ca = Math.cos(t), sa = Math.sin(t);
        // The hand extends 15% of its length behind the centre. A wider coloured pass is drawn
        // first, then a narrower white pass on top.
        flatLine(c, s, f, -ca * len * 0.15, -sa * len * 0.15, ca * len, sa * len, w * 2, rgb, a);
        flatLine(c, s, f, -ca * len * 0.15, -sa * len * 0.15, ca * len, sa * len, w * 0.8, 0xFFFFFF, a);
    }

    /**
     * Layered magic-circle sigil in frame XZ: double circle, inner star polygon,
     * counter-rotating rune ticks, glowing nodes at the star vertices. {@code spin} rotates
     * the inner work.
     */
    public static void sigil(Ctx c, Sink s, Frame f, double r, int points, int rgb, float a, double spin) {
        // double circle: two line-rings
        ring(c, s, f, r * 0.97, r, rgb, a, a);
        ring(c, s, f, r * 0.8, r * 0.83, rgb, a * 0.8f, a * 0.8f);
        // inner core circle
        ring(c, s, f, r * 0.30, r * 0.32, rgb, a * 0.7f, a * 0.7f);
        // outer bloom + center fill
        ring(c, s, f, r, r * 1.15, rgb, a * 0.40f, 0f);
        ring(c, s, f, 0, r * 0.80, rgb, a * 0.12f, a * 0.03f);
        // inner star polygon (rotates with spin)
        int step = Math.max(2, points / 2 - (points % 2 == 0 ? 1 : 0));
        for (int i = 0; i < points; i++) {
            double t0 = spin + 2 * Math.PI * i / points;
            double t1 = spin + 2 * Math.PI * ((i + step) % points) / points;
            flatLine(c, s, f, Math.cos(t0) * r * 0.8, Math.sin(t0) * r * 0.8,
                    Math.cos(t1) * r * 0.8, Math.sin(t1) * r * 0.8, r * 0.03, rgb, a);
        }
        // orbiting rune ticks on the outer ring (counter-rotating)
        int runes = 24;
        for (int i = 0; i < runes; i++) {
            double t = -spin * 0.6 + 2 * Math.PI * i / runes;
            double ca = Math.cos(t), sa = Math.sin(t);
            // Rune lengths come from the index alone, so the same ticks appear every frame.
            double rr = r * 0.89, len = r * (0.03 + 0.05 * Noise.hash((long) i * 97));
            double tx = -sa * len, tz = ca * len;   // tangent quad
            flatLine(c, s, f, ca * rr - tx, sa * rr - tz, ca * rr + tx, sa * rr + tz, r * 0.02, 0xFFFFFF, a * 0.9f);
            if (Noise.hash((long) i * 97 + 3) > 0.5) flatLine(c, s, f, ca * (rr - r * 0.04), sa * (rr - r * 0.04),
                    ca * (rr + r * 0.04), sa * (rr + r * 0.04), r * 0.015, rgb, a);
        }
        // glowing nodes at star vertices
        for (int i = 0; i < points; i++) {
            double t = spin + 2 * Math.PI * i / points;
            // use a Frame copy to position a small disc
            Frame g = f.copy().move(Math.cos(t) * r * 0.8, 0, Math.sin(t) * r * 0.8);
            disc(c, s, g, r * 0.05, 0xFFFFFF, a, rgb, 0f);
        }
    }

    /** Sword cosmetic at frame origin, tip toward +Y, handle down.
     *  Built from solid primitives (faceted blade, box guard, frustum grip with torus wraps,
     *  ball pommel). {@code glow} adds additive seams along the blade edges. */
    public static void sword(Ctx c, Sink s, Frame f, double len, double width, int blade, int guard, int grip,
                             float a, boolean glow) {
        double t = width * 0.16;                                   // blade thickness
        // ---- blade: diamond cross-section (+-width/2 edges, +-t faces) extruded up to the tip
        int segs = 6;
        double[] p = new double[3], n = new double[3];
        // The blade runs in six straight segments up to 0.85·len, then each facet narrows to the
        // tip at len.
        double tipStart = len * 0.85;
        double[][] cross = {{width*0.5, 0}, {0, t}, {-width*0.5, 0}, {0, -t}};
        // one facet per cross-section edge, split into height segments
        for (int k = 0; k < 4; k++) {
            double[] q0 = cross[k], q1 = cross[(k+1)%4];
            double nx = (q0[1]+q1[1])*0.5, nz = -(q0[0]+q1[0])*0.5;
            double ex = q1[0]-q0[0], ez = q1[1]-q0[1];
            double el = Math.sqrt(ex*ex + ez*ez);
            // For this counter-clockwise cross-section order, turning the edge a quarter turn
            // gives the outward facet normal.
            nx = ez/el; nz = -ex/el;
            f.dir(nx, 0, nz, n);
            for (int i = 0; i < segs; i++) {
                double y0 = tipStart * i / segs, y1 = tipStart * (i+1) / segs;
                double[][] q = {{q0[0], y0, q0[1]}, {q1[0], y0, q1[1]}, {q1[0], y1, q1[1]}, {q0[0], y1, q0[1]}};
                for (double[] e : q) { f.point(e[0], e[1], e[2], p); lit(c, s, p[0], p[1], p[2], n[0], n[1], n[2], blade, a, SOLID); }
            }
            // tip triangle (narrow to point)
            double[][] tip = {{q0[0], tipStart, q0[1]}, {q1[0], tipStart, q1[1]}, {0, len, 0}, {0, len, 0}};
            // The apex is listed twice so each tip facet fills a four-vertex slot.
            for (double[] e : tip) { f.point(e[0], e[1], e[2], p); lit(c, s, p[0], p[1], p[2], n[0], n[1], n[2], blade, a, SOLID); }
        }
        // blood groove/fuller
        Frame fuller = f.copy();
        // The fuller box is 1.02 times the blade thickness, so it stands just proud of both flat
        // faces instead of hiding inside the blade.
        box(c, s, fuller, -width*0.06, len*0.05, -t*1.02, width*0.06, len*0.75, t*1.02, Pal.dark(blade, 0.35f), a, SOLID);
        // ---- crossguard
        box(c, s, f, -width*1.1, -width*0.12, -t*2.2, width*1.1, width*0.12, t*2.2, guard, a, SOLID);
        // lighter guard center block
        box(c, s, f, -width*0.25, -width*0.2, -t*2.6, width*0.25, width*0.2, t*2.6, Pal.light(guard, 0.2f), a, SOLID);
        // ---- grip: frustum wrapped with torus wraps
        frustum(c, s, f, -len*0.28, -width*0.12, width*0.13, width*0.15, 10, grip, a, SOLID, false);
        // Five wraps sit 0.05·len apart, from -0.26·len up to -0.06·len, on a grip that spans
        // -0.28·len to -0.12·width.
        for (int i = 0; i < 5; i++) {
            double y = -len*0.26 + i*len*0.05;
            Frame g = f.copy().move(0, y, 0);
            torus(c, s, g, width*0.15, width*0.03, Pal.dark(grip, 0.3f), a, SOLID);
        }
        // ---- pommel ball
        f.point(0, -len*0.30, 0, p);
        ball(c, s, p[0], p[1], p[2], width*0.20, guard, a);
        // ---- glow seams along both blade edges via the additive sink
        if (glow) {
            // Seams run from each base edge to the tip and go to the additive sink whatever s is.
            double[] a0 = f.point( width*0.5, 0, 0);
            double[] a1 = f.point( 0, len, 0);
            double[] b0 = f.point(-width*0.5, 0, 0);
            ribbon(c, c.add, new double[][]{a0, a1}, width*0.35, 0xFFFFFF, a*0.5f);
            ribbon(c, c.add, new double[][]{b0, a1}, width*0.35, 0xFFFFFF, a*0.5f);
        }
    }

    /**
     * Rigged humanoid from boxes, standing on the ground at {@code base}: 0.75 leg,
     * 0.75 torso, 0.5 head, 0.25x0.125 limbs (at height 2.0).
     * {@code pose[0]} = body pitch, {@code pose[1..2]} = right arm pitch/roll,
     * {@code pose[3..4]} = left arm pitch/roll, {@code pose[5..6]} = right/left leg pitch,
     * {@code pose[7]} = head pitch (radians); missing entries default to 0.
     */
    public static void humanoid(Ctx c, Sink s, Frame base, double height, double[] pose, int rgb, float a, int mode) {
        // Proportions are defined for height 2.0 (0.75 legs + 0.75 torso + 0.5 head). Height 1.8
        // gives k = 0.9 and legs of 0.675.
        double k = height / 2.0;                     // heights defined at 2.0
        double legH = 0.75 * k, bodyH = 0.75 * k, headS = 0.5 * k;
        double bw = 0.25 * k, bd = 0.125 * k, limb = 0.125 * k;
        // Absent pose entries read as 0, but a null pose throws.
        Frame body = base.copy().move(0, legH, 0).rotX(pose.length > 0 ? pose[0] : 0);
        box(c, s, body, -bw, 0, -bd, bw, bodyH, bd, rgb, a, mode);
        // head
        Frame head = body.copy().move(0, bodyH, 0).rotX(pose.length > 7 ? pose[7] : 0);
        box(c, s, head, -headS * 0.5, 0, -headS * 0.5, headS * 0.5, headS, headS * 0.5, rgb, a, mode);
        // arms (pivot at shoulders)
        Frame ra = body.copy().move(-(bw + limb), bodyH - limb, 0)
                .rotX(-(pose.length > 1 ? pose[1] : 0)).rotZ(-(pose.length > 2 ? pose[2] : 0));
        // The arm box runs from limb above the shoulder pivot to bodyH - limb below it, a total
        // length of bodyH.
        box(c, s, ra, -limb, -bodyH + limb, -limb, limb, limb, limb, rgb, a, mode);
        // Only the left arm's roll keeps its sign, so equal roll values move the arms as mirror
        // images.
        Frame la = body.copy().move(bw + limb, bodyH - limb, 0)
                .rotX(-(pose.length > 3 ? pose[3] : 0)).rotZ(pose.length > 4 ? pose[4] : 0);
        box(c, s, la, -limb, -bodyH + limb, -limb, limb, limb, limb, rgb, a, mode);
        // legs
        Frame rl = base.copy().move(-limb, legH, 0).rotX(-(pose.length > 5 ? pose[5] : 0));
        box(c, s, rl, -limb, -legH, -limb, limb, 0, limb, rgb, a, mode);
        Frame ll = base.copy().move(limb, legH, 0).rotX(-(pose.length > 6 ? pose[6] : 0));
        box(c, s, ll, -limb, -legH, -limb, limb, 0, limb, rgb, a, mode);
    }

    /** After-image: tinted transparent silhouette + faint emissive layer. */
    public static void ghost(Ctx c, Frame base, double height, double[] pose, int rgb, float a) {
        humanoid(c, c.alpha, base, height, pose, Pal.vivid(rgb), a * 0.45f, RIM);   // faint silhouette edge
        // The emissive pass is 3% taller, so its surfaces sit just off the first pass's. Both
        // passes use RIM and show mostly at the silhouette.
        humanoid(c, c.add, base, height * 1.03, pose, rgb, a * 0.40f, RIM);         // emissive layer
    }

    /**
     * Blocky hand model: palm + fingers as box slabs from a wrist point toward frame +Y.
     * {@code curl} (radians) folds the finger segments; the thumb is angled off the +X edge.
     */
    public static void handModel(Ctx c, Sink s, Frame f, double size, double curl, int rgb, float a, int mode) {
        // palm plate
        double pw = size * 0.9, pt = size * 0.25;
        box(c, s, f, -pw*0.5, 0, -pt*0.5, pw*0.5, size, pt*0.5, rgb, a, mode);
        // four fingers — spaced along X across the palm, two segments each, curled
        double fw = pw / 4.6;
        for (int i = 0; i < 4; i++) {
            // Finger centres run from 0.55·fw inside one palm edge to 0.55·fw inside the other, in
            // three equal steps.
            double x = -pw*0.5 + fw*0.55 + i * (pw - fw*1.1) / 3.0;
            // outer fingers shorter
            double fl = size * (i == 1 || i == 2 ? 0.75 : 0.62);
            Frame fg = f.copy().move(x, size, 0).rotX(curl);
            box(c, s, fg, -fw*0.45, 0, -pt*0.42, fw*0.45, fl*0.5, pt*0.42, rgb, a, mode);
            // curl is applied at the finger base and again at the knuckle, so the tip segment
            // bends by 2·curl relative to the palm.
            Frame tipF = fg.copy().move(0, fl*0.5, 0).rotX(curl);    // knuckle bend
            box(c, s, tipF, -fw*0.42, 0, -pt*0.4, fw*0.42, fl*0.45, pt*0.4, rgb, a, mode);
        }
        // thumb — angled off the +X edge
        Frame th = f.copy().move(pw*0.5, size*0.25, 0).rotZ(-40);
        box(c, s, th, -fw*0.5, 0, -pt*0.45, fw*0.5, size*0.55, pt*0.45, rgb, a, mode);
    }

    // ============================================================= timing helpers
    public static double clamp01(double v) { return v < 0 ? 0 : Math.min(1, v); }
    public static double easeOut(double t) { t = clamp01(t); return 1 - (1 - t) * (1 - t) * (1 - t); }
    public static double easeIn(double t) { t = clamp01(t); return t * t * t; }
    /**
     * Both halves give 0.5 at t = 0.5, so the curve is continuous.
     */
    public static double easeInOut(double t) { t = clamp01(t); return t < 0.5 ? 4 * t * t * t : 1 - Math.pow(-2 * t + 2, 3) / 2; }
    /**
     * The curve starts at 0 and ends at 1 but overshoots in between; t = 0.7 gives about 1.08.
     */
    public static double easeBack(double t) { t = clamp01(t); final double c1 = 1.70158, c3 = c1 + 1; return 1 + c3 * Math.pow(t - 1, 3) + c1 * Math.pow(t - 1, 2); }

    /** Alpha for a given age and total life, with fade-in/fade-out windows. */
    public static float fade(double age, double life, double in, double out) {
        // The lower of the fade-in and fade-out ramps wins, and a window of 0 or less disables its
        // ramp. With life 20, in 4 and out 5, age 2 gives 0.5, age 17 gives 0.6, and ages past
        // life give 0.
        double a = Math.min(in <= 0 ? 1 : age / in, out <= 0 ? 1 : (life - age) / out);
        return (float) clamp01(a);
    }
}
