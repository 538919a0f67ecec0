package com.evsatec.client.masters.fx3d.fx;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;
import com.evsatec.client.masters.fx3d.Sink;

import java.util.ArrayList;

public final class RoutineFx {
    private RoutineFx() {}

    // Fixed light direction (unit vector) used by cel shading: mostly from above, slightly to the side and front.
    private static final double LX = 0.3 / Math.sqrt(0.994), LY = 0.88 / Math.sqrt(0.994),
            LZ = 0.36 / Math.sqrt(0.994);

    /** Perceptual brightness of a color. */
    static float luma(int rgb) {
        // The weights sum to 1.0, so a gray keeps its channel value as its luma.
        return Pal.r(rgb) * 0.30f + Pal.g(rgb) * 0.59f + Pal.b(rgb) * 0.11f;
    }

    /** A glow color for a color: dark colors are lifted slightly, others made vivid. */
    static int glowOf(int rgb) {
        float l = luma(rgb);
        return l < 0.28f ? Pal.light(rgb, 0.12f) : Pal.vivid(rgb);
    }

    // ---- Comic style: ink outlines, paper fills, flat tones ----

    /** Near-black ink to draw an edge with: the shape's own hue pushed dark. */
    static int ink(int color) {
        return Pal.dark(Pal.vivid(color), 0.9f);
    }

    /** Pale paper tint of a color. */
    static int paper(int color) {
        return Pal.light(color, 0.72f);
    }

    /** A flat mid-tone between the vivid hue and its ink. */
    static int tone(int color) {
        return Pal.mix(Pal.vivid(color), ink(color), 0.38f);
    }

    /** Ink width scaled with camera distance (clamped to 0.8x..3x) so far lines stay readable. */
    static double inkW(Ctx c, double x, double y, double z, double base) {
        double d = Math.sqrt(c.distSq(x, y, z));
        // At distance 6 the width equals base. At 30 the factor of 5 clamps to 3, and at 2 the
        // factor of 0.33 clamps to 0.8.
        return base * Math.max(0.8, Math.min(3.0, d / 6.0));
    }

    /**
     * Squared alpha makes ink fade faster than the fill, for example 0.5 becomes 0.25, so outlines
     * vanish before the shapes they outline.
     */
    static float inkA(float a) {
        return a * a;
    }

    /** Fade for the local player's own body, applied only to the local slot and only in first-person. */
    static float selfDim(Ctx c, int id) {
        return (id == c.self && c.firstPerson) ? 0.25f : 1f;
    }

    /** Horizontal heading vector for a yaw in degrees. */
    static double[] flatDir(float rotYaw) {
        double dy = Math.toRadians(rotYaw);
        return new double[] { -Math.sin(dy), 0, Math.cos(dy) };
    }

    /**
     * Inverse of flatDir. Yaw 90 gives (-1, 0, 0), and atan2(1, 0) gives back 90.
     */
    static float yawOf(double fx, double fz) {
        return (float) Math.toDegrees(Math.atan2(-fx, fz));
    }

    // ---- geometry / lighting ----

    /** A stable [0,1) value for a seed and salt: the same inputs always give the same value. */
    static double hash(long s, int salt) {
        return Noise.hash(Noise.mixSeed(s, salt));
    }

    /** A stable signed value for a seed and salt. */
    static double sgn(long s, int salt) {
        return Noise.signed(Noise.mixSeed(s, salt));
    }

    /** Two directions perpendicular to {@code n}, for walking a ring around an axis. */
    static double[][] perp(double[] n) {
        // Crossing n with an axis nearly parallel to it gives a near-zero vector, so fall back to
        // x when n is close to vertical. k is unit only when n is.
        double[] seed = Math.abs(n[1]) < 0.9 ? new double[] { 0, 1, 0 } : new double[] { 1, 0, 0 };
        double[] h = Frame.cross(n, seed);
        h = Frame.norm(h[0], h[1], h[2]);
        double[] k = Frame.cross(n, h);
        return new double[][] { h, k };
    }

    /** A frame at {@code o} with u along {@code e1} and w along {@code e2} made orthogonal to it. */
    static Frame plane(double[] o, double[] e1, double[] e2) {
        Frame f = Frame.at(o[0], o[1], o[2]);
        double[] u = Frame.norm(e1[0], e1[1], e1[2]);
        double d = Frame.dot(e2, u);
        // e2 must not be parallel to e1, or nothing remains after removing its u component.
        double[] w = Frame.norm(e2[0] - u[0] * d, e2[1] - u[1] * d, e2[2] - u[2] * d);
        double[] v = Frame.cross(w, u);
        for (int i = 0; i < 3; i++) {
            f.u[i] = u[i];
            f.v[i] = v[i];
            f.w[i] = w[i];
        }
        return f;
    }

    // Indices ordered by descending distance (farthest first), for back-to-front drawing.
    static int[] farToNear(double[] depth) {
        int n = depth.length;
        int[] ord = new int[n];
        for (int i = 0; i < n; i++) {
            ord[i] = i;
        }
        for (int i = 1; i < n; i++) { // stable, tiny n — insertion is plenty
            int k = ord[i];
            int j = i - 1;
            // Strict < leaves equal depths in their original order.
            while (j >= 0 && depth[ord[j]] < depth[k]) {
                ord[j + 1] = ord[j];
                j--;
            }
            ord[j + 1] = k;
        }
        return ord;
    }

    /** Smooth 0..1 ramp over [e0,e1]. */
    static double smooth(double e0, double e1, double x) {
        // e0 must differ from e1, or the ramp divides by zero.
        double t = Draw3D.clamp01((x - e0) / (e1 - e0));
        return t * t * (3 - 2 * t);
    }

    /** Emits one vertex with a normal, shaded by {@code mode}: cel, aura and ink-rim modes are handled here,
        any other mode goes to {@link Draw3D#lit}. */
    static void vtx(Ctx c, Sink s, double x, double y, double z, double nx, double ny, double nz, int rgb, float a,
            int mode) {
        if (mode == CEL) {
            // Cel shading: three flat bands by the fixed light direction.
            double nd = nx * LX + ny * LY + nz * LZ;
            int col = nd > 0.30 ? rgb : (nd > -0.30 ? Pal.dark(rgb, 0.20f) : Pal.dark(rgb, 0.40f));
            Draw3D.v(c, s, x, y, z, col, a);
        } else if (mode == AURA) {
            // Rim glow toward the silhouette as seen from the camera; dark colors glow in their own hue.
            double e = 1 - Draw3D.facing(c, x, y, z, nx, ny, nz);
            float b = (float) smooth(0.15, 0.85, e);
            // Uses the same 0.28 dark cutoff as glowOf, so dark colors glow in their own hue in
            // both.
            boolean dark = luma(rgb) < 0.28f;
            int in = dark ? Pal.light(rgb, 0.30f) : Pal.light(rgb, 0.60f);
            int out = dark ? rgb : Pal.vivid(rgb);
            // The 0.16 alpha floor keeps camera-facing faces faintly visible; alpha is full from e
            // = 0.90 outward.
            Draw3D.v(c, s, x, y, z, Pal.mix(in, out, b), (float) (a * (0.16 + 0.84 * smooth(0.20, 0.90, e))));
        } else if (mode == INKRIM) {
            // Ink only near the silhouette; faces turned to the camera stay clear.
            double e = 1 - Draw3D.facing(c, x, y, z, nx, ny, nz);
            Draw3D.v(c, s, x, y, z, rgb, (float) (a * smooth(0.62, 0.95, e)));
        } else {
            Draw3D.lit(c, s, x, y, z, nx, ny, nz, rgb, a, mode);
        }
    }

    // STROKES — polylines drawn as camera-facing ribbons.

    /** Per-point side directions for a strip: perpendicular to the neighbor tangent and the view direction. */
    static double[][] sides(Ctx c, double[][] pts) {
        int n = pts.length;
        double[][] side = new double[n][];
        for (int i = 0; i < n; i++) {
            // Neighbour indices are clamped, so the end points use a one-sided tangent and inner
            // points a central difference.
            double[] a = pts[Math.max(0, i - 1)];
            double[] b = pts[Math.min(n - 1, i + 1)];
            double tx = b[0] - a[0], ty = b[1] - a[1], tz = b[2] - a[2];
            double vx = c.cx - pts[i][0], vy = c.cy - pts[i][1], vz = c.cz - pts[i][2];
            double[] sd = Frame.cross(new double[] { tx, ty, tz }, new double[] { vx, vy, vz });
            double l = Frame.len(sd[0], sd[1], sd[2]);
            // The side is degenerate when the tangent runs along the view direction or points
            // repeat. Reusing the previous side avoids a zero width, and the first point falls
            // back to up.
            side[i] = l < 1e-9 ? (i > 0 ? side[i - 1] : new double[] { 0, 1, 0 })
                    : new double[] { sd[0] / l, sd[1] / l, sd[2] / l };
        }
        return side;
    }

    /** Emit a quad strip. {@code w} = full widths; {@code w}, {@code col} and {@code al} reuse their last
        entry when shorter than the points, so a single value applies to the whole strip. Segments whose ends
        are both nearly transparent are skipped. */
    static void strip(Ctx c, Sink s, double[][] pts, double[] w, int[] col, float[] al) {
        int n = pts.length;
        if (n < 2) {
            return;
        }

        double[][] sd = sides(c, pts);
        for (int i = 0; i < n - 1; i++) {
            // Index min(i, length-1) makes a one-entry width, color or alpha array apply to every
            // point.
            float ai = al[Math.min(i, al.length - 1)], aj = al[Math.min(i + 1, al.length - 1)];
            if (ai <= 0.003f && aj <= 0.003f) {
                continue;
            }

            double hi = w[Math.min(i, w.length - 1)] * 0.5, hj = w[Math.min(i + 1, w.length - 1)] * 0.5;
            int ci = col[Math.min(i, col.length - 1)], cj = col[Math.min(i + 1, col.length - 1)];
            double[] pi = pts[i], pj = pts[i + 1];
            double[] si = sd[i], sj = sd[i + 1];
            // The four vertices go -side, +side at i, then +side, -side at i+1, so the quad winds
            // around its edge without crossing.
            Draw3D.v(c, s, pi[0] - si[0] * hi, pi[1] - si[1] * hi, pi[2] - si[2] * hi, ci, ai);
            Draw3D.v(c, s, pi[0] + si[0] * hi, pi[1] + si[1] * hi, pi[2] + si[2] * hi, ci, ai);
            Draw3D.v(c, s, pj[0] + sj[0] * hj, pj[1] + sj[1] * hj, pj[2] + sj[2] * hj, cj, aj);
            Draw3D.v(c, s, pj[0] - sj[0] * hj, pj[1] - sj[1] * hj, pj[2] - sj[2] * hj, cj, aj);
        }
    }

    /** Single-color strip. */
    static void strip(Ctx c, Sink s, double[][] pts, double[] w, int rgb, float a) {
        strip(c, s, pts, w, new int[] { rgb }, new float[] { a });
    }

    /** Ink-outlined strip: an ink ribbon wider by {@code iw} on each side, the fill on top, and, when
        {@code core} is positive, an additive white core at 0.38 of the width. */
    static void stroke(Ctx c, double[][] pts, double[] w, int fill, int inkC, float a, double iw, float core) {
        int n = pts.length;
        if (n < 2 || a <= 0.005f) {
            return;
        }
        // Extend the ink past both ends along the end tangents so the caps are outlined too.

        double[][] ext = pts.clone();
        // Each end tangent points outward, away from its neighbour, so adding it lengthens the
        // line past the cap.
        double[] ti = Frame.norm(pts[0][0] - pts[1][0], pts[0][1] - pts[1][1], pts[0][2] - pts[1][2]),
                tJ = Frame.norm(pts[n - 1][0] - pts[n - 2][0], pts[n - 1][1] - pts[n - 2][1],
                        pts[n - 1][2] - pts[n - 2][2]);
        ext[0] = Frame.add(pts[0], ti, iw * 0.9);
        ext[n - 1] = Frame.add(pts[n - 1], tJ, iw * 0.9);
        double[] wi = new double[n];
        for (int i = 0; i < n; i++) {
            // Ink width is the fill width plus iw on each side, for example 0.2 + 2·0.05 = 0.3.
            wi[i] = w[Math.min(i, w.length - 1)] + iw * 2.0;
        }
        // Ink goes first and fill second, so the fill covers the ink's middle and only the iw
        // margin shows. The ink uses the squared alpha.
        strip(c, c.alpha, ext, wi, inkC, inkA(a));
        strip(c, c.alpha, pts, w, fill, a);
        if (core > 0) {
            double[] wc = new double[n];
            for (int i = 0; i < n; i++) {
                wc[i] = w[Math.min(i, w.length - 1)] * 0.38;
            }
            strip(c, c.add, pts, wc, 0xFFFFFF, a * core);
        }
    }

    static final double[] GUARD = { -8, 72, 4, 40, -16, -24, 22, 4 };
    static final double[] GUARD_B = { -10, 42, 16, 76, -4, 22, -26, 4 };
    static final double[] STRIKE = { -18, 96, 0, -48, 16, -34, 30, -6 };

    /** Widths for an n-point spindle: fattest in the middle, {@code tipK} of the maximum at both ends. */
    static double[] spindle(int n, double max, double tipK) {
        double[] w = new double[n];
        for (int i = 0; i < n; i++) {
            // A single point takes t=0.5 to avoid 0/0 and gets the full max width. With n=5 and
            // tipK=0.2 the ends are 0.2·max and the middle is max.
            double t = n == 1 ? 0.5 : (double) i / (n - 1);
            w[i] = max * (tipK + (1 - tipK) * Math.pow(Math.sin(Math.PI * t), 0.7));
        }
        return w;
    }

    /** A linear w0→w1 taper across n points. */
    static double[] taper(int n, double w0, double w1) {
        double[] w = new double[n];
        for (int i = 0; i < n; i++) {
            // A single point gets w0.
            w[i] = w0 + (w1 - w0) * (n == 1 ? 0 : (double) i / (n - 1));
        }
        return w;
    }

    /** A ribbon lying in the frame's local y=0 plane; {@code pts} holds (x, z) pairs. */
    static void flatStroke(Ctx c, Sink s, Frame f, double[] pts, double[] w, int rgb, float a) {
        // An odd-length array drops its trailing value.
        int n = pts.length / 2;
        if (n < 2 || a <= 0.005f) {
            return;
        }
        // In-plane normals of the neighbor tangents.
        double[] nx = new double[n];
        double[] nz = new double[n];
        for (int i = 0; i < n; i++) {
            int i0 = Math.max(0, i - 1);
            int i1 = Math.min(n - 1, i + 1);
            double tx = pts[i1 * 2] - pts[i0 * 2];
            double tz = pts[i1 * 2 + 1] - pts[i0 * 2 + 1];
            double l = Math.sqrt(tx * tx + tz * tz);
            // The in-plane normal is (-tz, tx)/l. Coincident neighbours fall back to (0, 1).
            nx[i] = l < 1e-9 ? 0 : -tz / l;
            nz[i] = l < 1e-9 ? 1 : tx / l;
        }
        double[] p = new double[3];
        for (int i = 0; i < n - 1; i++) {
            double hi = w[Math.min(i, w.length - 1)] * 0.5, hj = w[Math.min(i + 1, w.length - 1)] * 0.5;
            double ax = pts[i * 2], az = pts[i * 2 + 1];
            double bx = pts[i * 2 + 2], bz = pts[i * 2 + 3];
            f.point(ax - nx[i] * hi, 0, az - nz[i] * hi, p);
            Draw3D.v(c, s, p, rgb, a);
            f.point(ax + nx[i] * hi, 0, az + nz[i] * hi, p);
            Draw3D.v(c, s, p, rgb, a);
            f.point(bx + nx[i + 1] * hj, 0, bz + nz[i + 1] * hj, p);
            Draw3D.v(c, s, p, rgb, a);
            f.point(bx - nx[i + 1] * hj, 0, bz - nz[i + 1] * hj, p);
            Draw3D.v(c, s, p, rgb, a);
        }
    }

    /** The first fraction {@code k} of a 2D polyline's length ((x, z) pairs); the whole line when k >= 1. */
    static double[] trim2(double[] pts, double k) {
        int n = pts.length / 2;
        // Here the input array itself is returned, not a copy. With k <= 0 the loop below yields
        // the start point twice, which is a zero-length line.
        if (k >= 1.0 || n < 2) {
            return pts;
        }
        double total = 0;
        for (int i = 0; i < n - 1; i++) {
            total += Math.hypot(pts[i * 2 + 2] - pts[i * 2], pts[i * 2 + 3] - pts[i * 2 + 1]);
        }
        double want = total * Math.max(0, k);
        double acc = 0;
        ArrayList<Double> out = new ArrayList<>();
        out.add(pts[0]);
        out.add(pts[1]);
        for (int i = 0; i < n - 1; i++) {
            double l = Math.hypot(pts[i * 2 + 2] - pts[i * 2], pts[i * 2 + 3] - pts[i * 2 + 1]);
            // Stop inside the segment that crosses the wanted length. For (0,0),(2,0),(4,0) with
            // k=0.75: total 4, want 3, giving (0,0),(2,0),(3,0).
            if (acc + l >= want) {
                // A zero-length segment would divide by zero; it takes t=0, its start point.
                double t = l < 1e-9 ? 0 : (want - acc) / l;
                out.add(pts[i * 2] + (pts[i * 2 + 2] - pts[i * 2]) * t);
                out.add(pts[i * 2 + 1] + (pts[i * 2 + 3] - pts[i * 2 + 1]) * t);
                break;
            }
            acc += l;
            out.add(pts[i * 2 + 2]);
            out.add(pts[i * 2 + 3]);
        }
        double[] r = new double[out.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = out.get(i);
        }
        return r;
    }

    /** One vertex at billboard offset (px, py) from (x, y, z), using billboard axes {@code b}. */
    static void bb(Ctx c, Sink s, double x, double y, double z, double[][] b, double px, double py, int rgb, float a) {
        Draw3D.v(c, s, x + b[0][0] * px + b[1][0] * py, y + b[0][1] * px + b[1][1] * py,
                z + b[0][2] * px + b[1][2] * py, rgb, a);
    }

    /** A billboarded polygon ((x, y) pairs scaled by {@code k}) filled as a fan of quads around its center. */
    static void bbFan(Ctx c, Sink s, double x, double y, double z, double[][] b, double[] poly, double k, int rgb,
            float a) {
        if (a <= 0.003f) {
            return;
        }
        int n = poly.length / 2;
        for (int i = 0; i < n; i++) {
            // The index wraps so the last edge closes back to the first vertex.
            int j = (i + 1) % n;
            // Center twice makes each quad a triangle.
            Draw3D.v(c, s, x, y, z, rgb, a);
            Draw3D.v(c, s, x, y, z, rgb, a);
            bb(c, s, x, y, z, b, poly[j * 2] * k, poly[j * 2 + 1] * k, rgb, a);
            bb(c, s, x, y, z, b, poly[i * 2] * k, poly[i * 2 + 1] * k, rgb, a);
        }
    }

    /** A polygon ((x, z) pairs) in the frame's y=0 plane, filled as a fan around the frame origin. */
    static void planeFan(Ctx c, Sink s, Frame f, double[] poly, int rgb, float a) {
        if (a <= 0.003f) {
            return;
        }
        int n = poly.length / 2;
        // The origin is transformed once and shared by every fan triangle.
        double[] o = f.point(0, 0, 0);
        double[] p = new double[3];
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            Draw3D.v(c, s, o, rgb, a);
            Draw3D.v(c, s, o, rgb, a);
            f.point(poly[j * 2], 0, poly[j * 2 + 1], p);
            Draw3D.v(c, s, p, rgb, a);
            f.point(poly[i * 2], 0, poly[i * 2 + 1], p);
            Draw3D.v(c, s, p, rgb, a);
        }
    }

    /** Offsets a 2D polygon outward by {@code w}; {@code lim} caps how far sharp corners may extend. */
    static double[] grow(double[] poly, double w, double lim) {
        int n = poly.length / 2;
        // Signed area picks the outward side for either winding.
        double area = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            area += poly[i * 2] * poly[j * 2 + 1] - poly[j * 2] * poly[i * 2 + 1];
        }
        // Positive signed area flips nothing and negative area flips the edge normals, so (ey,
        // -ex)·sg always points outward whichever way the polygon winds.
        double sg = area >= 0 ? 1 : -1;
        double[] out = new double[n * 2];
        for (int i = 0; i < n; i++) {
            int ip = (i + n - 1) % n;
            int in = (i + 1) % n;
            double ex0 = poly[i * 2] - poly[ip * 2], ey0 = poly[i * 2 + 1] - poly[ip * 2 + 1];
            double l0 = Math.max(1e-9, Math.hypot(ex0, ey0));
            double ex1 = poly[in * 2] - poly[i * 2], ey1 = poly[in * 2 + 1] - poly[i * 2 + 1];
            double l1 = Math.max(1e-9, Math.hypot(ex1, ey1));
            double n0x = ey0 / l0 * sg, n0y = -ex0 / l0 * sg;
            double n1x = ey1 / l1 * sg, n1y = -ex1 / l1 * sg;
            double mx = n0x + n1x, my = n0y + n1y;
            double ml = Math.hypot(mx, my);
            // The two edge normals cancel when the outline doubles back on itself, so fall back to
            // the first edge's normal instead of normalizing a zero vector.
            if (ml < 1e-6) {
                mx = n0x;
                my = n0y;
            } else {
                mx /= ml;
                my /= ml;
            }
            double cosh = mx * n0x + my * n0y;
            // Miter offset: dividing by the cosine of the half-angle keeps both adjoining edges
            // exactly w away. A square corner has cosh ≈ 0.707, so d ≈ 1.41w. The 1/lim floor caps
            // sharp spikes at lim·w.
            double d = w / Math.max(1.0 / lim, cosh);
            out[i * 2] = poly[i * 2] + mx * d;
            out[i * 2 + 1] = poly[i * 2 + 1] + my * d;
        }
        return out;
    }

    /** A flat polygon with an ink border of width {@code iw} under its fill. */
    static void inkedPlane(Ctx c, Frame f, double[] poly, int fill, int inkC, float a, double iw, float fillA) {
        // The ink polygon is grown by iw and drawn first, then the fill on top; sharp corners
        // extend at most 3·iw.
        planeFan(c, c.alpha, f, grow(poly, iw, 3.0), inkC, inkA(a));
        planeFan(c, c.alpha, f, poly, fill, a * fillA);
    }

    /**
     * vtx intercepts these values before Draw3D.lit, so a lit mode with the same value would never
     * reach it.
     */
    static final int CEL = 20, AURA = 21, INKRIM = 22;
    private static final double[][] LUMPS = { // cloud lumps: {x, y, radius} relative to the puff size
            { 0, 0, 1.00 }, { -0.88, -0.12, 0.72 }, { 0.86, -0.16, 0.68 }, { -0.42, 0.64, 0.62 },
            { 0.45, 0.58, 0.58 }, { -1.45, -0.30, 0.46 }, { 1.40, -0.34, 0.44 } };

    // Cube faces as corner indices, with their normals.

    private static final int[][] FACES = { { 0, 2, 3, 1 }, { 4, 5, 7, 6 }, { 0, 1, 5, 4 }, { 2, 6, 7, 3 },
            { 0, 4, 6, 2 }, { 1, 3, 7, 5 } };
    private static final double[][] NORMALS = { { 0, 0, -1 }, { 0, 0, 1 }, { 0, -1, 0 }, { 0, 1, 0 }, { -1, 0, 0 },
            { 1, 0, 0 } };

    /**
     * A cartoon cloud of billboarded puffs in three passes: ink outline, shade body, then offset highlight lumps.
     * Fewer lumps are drawn at lower detail. Null puffs are skipped.
     *
     * @param puffs {x, y, z, size} per puff
     */
    static void cloud(Ctx c, double[][] puffs, int light, int shade, int inkC, float a, double iw) {
        if (a <= 0.01f) {
            return;
        }
        int seg = c.seg(11);
        // A higher detail value means a lower level, so fewer lumps: 3, then 5, then all 7.
        int lumps = c.detail >= 2 ? 3 : (c.detail == 1 ? 5 : LUMPS.length);
        double[] circle = Draw3D.polygon(seg, 1.0, 0.0);
        // Billboard axes are computed once per puff and reused by all three passes.
        double[][][] bs = new double[puffs.length][][];
        for (int i = 0; i < puffs.length; i++) {
            if (puffs[i] != null) {
                bs[i] = Draw3D.billboard(c, puffs[i][0], puffs[i][1], puffs[i][2]);
            }
        }
        // Passes run ink, then shade, then light, so each later pass covers the one before.
        for (int pass = 0; pass < 3; pass++) {
            for (int i = 0; i < puffs.length; i++) {
                double[] p = puffs[i];
                // Puffs that are null or no larger than 0.01 are skipped in every pass.
                if (p == null || p[3] <= 0.01) {
                    continue;
                }
                double[][] b = bs[i];
                // Alternate mirroring and a small per-puff rotation so neighbouring puffs differ.
                double rot = i * 1.37;
                double cr = (i % 2 == 0 ? 1 : -1) * (0.85 + 0.15 * Math.cos(rot));
                double sr = Math.sin(rot) * 0.25;
                // The highlight pass stops at 5 lumps, so the two outer side lumps never get a
                // highlight.
                for (int l = 0; l < (pass == 2 ? Math.min(lumps, 5) : lumps); l++) {
                    double[] lp = LUMPS[l];
                    double lx = (lp[0] * cr - lp[1] * sr * 0.4) * p[3];
                    double ly = (lp[1] + lp[0] * sr * 0.3) * p[3];
                    double lr = lp[2] * p[3];
                    double r = pass == 0 ? lr + iw : (pass == 1 ? lr : lr * 0.74);
                    // Highlights shift left by 0.1 and up by 0.22 of their lump radius.
                    double ox = lx + (pass == 2 ? -lr * 0.1 : 0);
                    double oy = ly + (pass == 2 ? lr * 0.22 : 0);
                    int col = pass == 0 ? inkC : (pass == 1 ? shade : light);
                    bbFan(c, c.alpha, p[0] + b[0][0] * ox + b[1][0] * oy, p[1] + b[0][1] * ox + b[1][1] * oy,
                            p[2] + b[0][2] * ox + b[1][2] * oy, b, circle, r, col, pass == 0 ? inkA(a) : a);
                }
            }
        }
    }
}
