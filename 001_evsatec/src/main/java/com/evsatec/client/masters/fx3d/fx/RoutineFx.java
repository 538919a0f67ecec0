package com.evsatec.client.masters.fx3d.fx;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;
import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Sink;

import java.util.ArrayList;
import java.util.List;

/**
 * Signature special routines.
 */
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

    // =========================================================================
    //  Faceted solids
    // =========================================================================

    /**
     * Box (cuboid) spanning x0..x1, y0..y1, z0..z1, each bound pushed out by {@code grow}.
     * Flat per-face normals. A non-zero {@code cull} skips faces by their facing towards the camera.
     */
    static void box(Ctx c, Sink s, Frame f, double x0, double y0, double z0,
                    double x1, double y1, double z1, double grow,
                    int rgb, float a, int mode, int cull) {
        // Faces this faint are not drawn.
        if (a <= 0.003f) {
            return;
        }
        double[][] k = new double[8][];
        for (int i = 0; i < 8; i++) {
            // Bit 0 of i picks the x bound, bit 1 the y bound and bit 2 the z bound. For example i
            // = 5 (binary 101) gives (x1+grow, y0-grow, z1+grow).
            k[i] = f.point((i & 1) == 0 ? x0 - grow : x1 + grow,
                    (i & 2) == 0 ? y0 - grow : y1 + grow,
                    (i & 4) == 0 ? z0 - grow : z1 + grow);
        }
        double[] n = new double[3];
        for (int q = 0; q < 6; q++) {
            f.dir(NORMALS[q][0], NORMALS[q][1], NORMALS[q][2], n);
            if (cull != 0) {
                // Face centre = midpoint of the main diagonal of the face's corners.
                int[] fc = FACES[q];
                double mx = (k[fc[0]][0] + k[fc[2]][0]) * 0.5;
                double my = (k[fc[0]][1] + k[fc[2]][1]) * 0.5;
                double mz = (k[fc[0]][2] + k[fc[2]][2]) * 0.5;
                double tw = Draw3D.towards(c, mx, my, mz, n[0], n[1], n[2]);
                // A positive cull drops faces whose towards value is below zero and a negative
                // cull drops those above zero. inkedBox uses this to grow the ink box by iw and
                // keep the faces its core pass drops.
                if (cull > 0 ? tw < 0.0 : tw > 0.0) {
                    continue;
                }
            }
            for (int idx : FACES[q]) {
                vtx(c, s, k[idx][0], k[idx][1], k[idx][2], n[0], n[1], n[2], rgb, a, mode);
            }
        }
    }

    /** Ink shell + solid core of {@link #box}. */
    static void inkedBox(Ctx c, Sink s, Frame f, double x0, double y0, double z0,
                         double x1, double y1, double z1,
                         int fill, int inkC, float a, double iw, int mode) {
        box(c, s, f, x0, y0, z0, x1, y1, z1, iw, inkC, inkA(a), 3, -1);
        box(c, s, f, x0, y0, z0, x1, y1, z1, 0.0, fill, a, mode, 1);
    }

    /**
     * Lathe/loft solid of revolution: radius {@code rs[j]} at height {@code ys[j]} around +Y.
     * Segments whose radius is at most 1e-5 at both ends are skipped.
     */
    static void lathe(Ctx c, Sink s, Frame f, double[] ys, double[] rs, int sides, double grow,
                      int rgb, float a, int mode, int cull) {
        lathe(c, s, f, ys, rs, sides, grow, rgb, new float[]{a}, mode, cull);
    }

    /**
     * Solid of revolution with a per-profile-point alpha {@code al}; a shorter array reuses
     * its last entry for the remaining points.
     */
    static void lathe(Ctx c, Sink s, Frame f, double[] ys, double[] rs, int sides, double grow,
                      int rgb, float[] al, int mode, int cull) {
        int m = ys.length;
        // Only the first and last alpha are tested, so a profile that is visible only in the
        // middle is skipped entirely.
        if (m < 2 || (al[0] <= 0.003f && al[al.length - 1] <= 0.003f)) {
            return;
        }
        double[] pr = new double[m];
        double[] py = new double[m];
        double[] nr = new double[m];
        double[] ny = new double[m];
        for (int j = 0; j < m; j++) {
            // End points use a one-sided difference and interior points a central one.
            int j0 = Math.max(0, j - 1);
            int j1 = Math.min(m - 1, j + 1);
            double dy = ys[j1] - ys[j0];
            double dr = rs[j1] - rs[j0];
            double l = Math.hypot(dy, dr);
            // The normal is (dy, -dr)/l, at right angles to the profile in (r, y). A straight
            // cylinder gives (1, 0), and a radius shrinking upward tilts ny positive. Coincident
            // neighbours fall back to a horizontal normal.
            nr[j] = l < 1e-9 ? 1.0 : dy / l;
            ny[j] = l < 1e-9 ? 0.0 : -dr / l;
            // Growing along a tilted normal can push a small radius below zero. The clamp stops
            // the ring from flipping through the axis.
            pr[j] = Math.max(0.0, rs[j] + nr[j] * grow);
            py[j] = ys[j] + ny[j] * grow;
        }
        // This holds sides+1 entries so index k+1 stays valid for the last quad, and the seam
        // closes at angle 2π. A sides value of 0 divides by zero and gives NaN angles.
        double[] cs = new double[sides + 1];
        double[] sn = new double[sides + 1];
        for (int k = 0; k <= sides; k++) {
            double t = 2.0 * Math.PI * k / sides;
            cs[k] = Math.cos(t);
            sn[k] = Math.sin(t);
        }
        double[] p = new double[3];
        double[] n = new double[3];
        // Quad corners (j, k) -> (j', k'): (0,0) (+1,0) (+1,+1) (0,+1)
        int[][] q = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int j = 0; j < m - 1; j++) {
            if (pr[j] <= 1e-5 && pr[j + 1] <= 1e-5) {
                continue;
            }
            for (int k = 0; k < sides; k++) {
                if (cull != 0) {
                    double am = 2.0 * Math.PI * (k + 0.5) / sides;
                    double cm = Math.cos(am);
                    double sm = Math.sin(am);
                    double rm = (pr[j] + pr[j + 1]) * 0.5;
                    f.point(cm * rm, (py[j] + py[j + 1]) * 0.5, sm * rm, p);
                    f.dir(cm * (nr[j] + nr[j + 1]) * 0.5, (ny[j] + ny[j + 1]) * 0.5,
                            sm * (nr[j] + nr[j + 1]) * 0.5, n);
                    double tw = Draw3D.towards(c, p[0], p[1], p[2], n[0], n[1], n[2]);
                    // The ±0.03 margin lets quads near the silhouette pass both the cull -1 ink
                    // pass and the cull 1 core pass, so the outline has no gaps at grazing angles.
                    if (cull > 0 ? tw < -0.03 : tw > 0.03) {
                        continue;
                    }
                }
                for (int[] e : q) {
                    int jj = j + e[0];
                    int kk = k + e[1];
                    f.point(cs[kk] * pr[jj], py[jj], sn[kk] * pr[jj], p);
                    f.dir(cs[kk] * nr[jj], ny[jj], sn[kk] * nr[jj], n);
                    vtx(c, s, p[0], p[1], p[2], n[0], n[1], n[2], rgb, al[Math.min(jj, al.length - 1)], mode);
                }
            }
        }
    }

    /** Ki lathe: ink shell + solid core + optional additive glow. */
    static void kiLathe(Ctx c, Frame f, double[] ys, double[] rs, int sides, int color, int inkC,
                        float a, double iw, float glow) {
        kiLathe(c, f, ys, rs, sides, color, inkC, new float[]{a}, iw, glow);
    }

    /** Ki lathe with a per-profile-point alpha array. */
    static void kiLathe(Ctx c, Frame f, double[] ys, double[] rs, int sides, int color, int inkC,
                        float[] al, double iw, float glow) {
        float[] ia = new float[al.length];
        for (int i = 0; i < al.length; i++) {
            ia[i] = inkA(al[i]);
        }
        lathe(c, c.alpha, f, ys, rs, sides, iw, inkC, ia, 3, -1);
        lathe(c, c.alpha, f, ys, rs, sides, 0.0, color, al, 4, 1);
        if (glow > 0f) {
            double[] r2 = new double[rs.length];
            for (int i = 0; i < rs.length; i++) {
                // The glow shell is widened by 35% plus 0.02, so a radius of 0.2 becomes 0.29. It
                // is drawn uncull'd on the additive sink.
                r2[i] = rs[i] * 1.35 + 0.02;
            }
            float[] ga = new float[al.length];
            for (int i = 0; i < al.length; i++) {
                ga[i] = al[i] * glow;
            }
            lathe(c, c.add, f, ys, r2, sides, 0.0, Pal.vivid(color), ga, 1, 0);
        }
    }

    /** Ki cone: from {@code a} to {@code b}, base radius {@code r}, tapering to 0. Ink + core. */
    static void kiCone(Ctx c, double[] a, double[] b, double r, int sides, int fill, int inkC,
                       float al, double iw, int mode) {
        double[] d = Frame.sub(b, a);
        double len = Frame.len(d[0], d[1], d[2]);
        // A near-zero axis gives no usable direction for the frame.
        if (len < 1e-4) {
            return;
        }
        Frame f = Frame.up(a[0], a[1], a[2], d[0], d[1], d[2]);
        // The profile runs from 0 to len along the frame's +Y. With r = 1 and len = 2 the rings
        // are radius 1 at 0, radius 0.55 at 1 and radius 0 at 2.
        double[] ys = {0.0, len * 0.5, len};
        double[] rs = {r, r * 0.55, 0.0};
        lathe(c, c.alpha, f, ys, rs, sides, iw, inkC, inkA(al), 3, -1);
        lathe(c, c.alpha, f, ys, rs, sides, 0.0, fill, al, mode, 1);
    }

    // =========================================================================
    //  Swept geometry along a polyline
    // =========================================================================

    /** Tube swept along {@code pts} with per-point radius {@code radii}. */
    static final class Tube {
        final int n;
        final double[][] p;
        final double[] r;
        final double[][] nor;   // parallel-transported normals
        final double[][] bin;   // tangent × nor

        Tube(double[][] pts, double[] radii) {
            this.n = pts.length;
            this.p = pts;
            this.r = radii;
            this.nor = new double[n][];
            this.bin = new double[n][];
            // With fewer than two points nor and bin stay null, and draw returns before reading
            // them.
            if (n < 2) {
                return;
            }
            double[][] tan = new double[n][];
            for (int i = 0; i < n; i++) {
                double[] a = pts[Math.max(0, i - 1)];
                double[] b = pts[Math.min(n - 1, i + 1)];
                tan[i] = Frame.norm(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
            }
            // The helper axis switches to X when the first tangent is close to ±Y, so the cross
            // product does not collapse to near zero.
            double[] helper = Math.abs(tan[0][1]) < 0.9 ? new double[]{0, 1, 0} : new double[]{1, 0, 0};
            double[] n0 = Frame.cross(tan[0], helper);
            nor[0] = Frame.norm(n0[0], n0[1], n0[2]);
            bin[0] = Frame.cross(tan[0], nor[0]);
            for (int i = 1; i < n; i++) {
                // Rotation-minimising transport: project previous normal onto the plane ⟂ tan[i].
                double d = Frame.dot(nor[i - 1], tan[i]);
                nor[i] = Frame.norm(nor[i - 1][0] - tan[i][0] * d,
                        nor[i - 1][1] - tan[i][1] * d,
                        nor[i - 1][2] - tan[i][2] * d);
                bin[i] = Frame.cross(tan[i], nor[i]);
            }
        }

        /** Every ring segment. */
        void draw(Ctx c, Sink s, int sides, double grow, int rgb, float a, int mode, int cull) {
            draw(c, s, sides, grow, new int[]{rgb}, new float[]{a}, mode, cull, 0, n - 1);
        }

        /** Ring segments {@code i} in [from, to). */
        void draw(Ctx c, Sink s, int sides, double grow, int[] cols, float[] al,
                  int mode, int cull, int from, int to) {
            if (n < 2) {
                return;
            }
            from = Math.max(0, from);
            // Segment i joins slices i and i+1, so to is capped at n-1. Radius, alpha and colour
            // arrays shorter than the ring count reuse their last entry.
            to = Math.min(n - 1, to);
            double[] cs = new double[sides + 1];
            double[] sn = new double[sides + 1];
            for (int k = 0; k <= sides; k++) {
                double t = 2.0 * Math.PI * k / sides;
                cs[k] = Math.cos(t);
                sn[k] = Math.sin(t);
            }
            for (int i = from; i < to; i++) {
                double r0 = r[Math.min(i, r.length - 1)] + grow;
                double r1 = r[Math.min(i + 1, r.length - 1)] + grow;
                if (r0 <= 1e-4 && r1 <= 1e-4) {
                    continue;
                }
                float a0 = al[Math.min(i, al.length - 1)];
                float a1 = al[Math.min(i + 1, al.length - 1)];
                if (a0 <= 0.003f && a1 <= 0.003f) {
                    continue;
                }
                int c0 = cols[Math.min(i, cols.length - 1)];
                int c1 = cols[Math.min(i + 1, cols.length - 1)];
                for (int k = 0; k < sides; k++) {
                    if (cull != 0) {
                        double am = 2.0 * Math.PI * (k + 0.5) / sides;
                        double mc = Math.cos(am);
                        double ms = Math.sin(am);
                        double nx = (nor[i][0] + nor[i + 1][0]) * mc + (bin[i][0] + bin[i + 1][0]) * ms;
                        double ny = (nor[i][1] + nor[i + 1][1]) * mc + (bin[i][1] + bin[i + 1][1]) * ms;
                        double nz = (nor[i][2] + nor[i + 1][2]) * mc + (bin[i][2] + bin[i + 1][2]) * ms;
                        double nl = Math.max(1e-9, Math.sqrt(nx * nx + ny * ny + nz * nz));
                        // The summed frame vectors are not unit length, so dividing by nl places
                        // the test point at the mean radius and turns the towards value into a
                        // per-unit-normal value.
                        double rm = (r0 + r1) * 0.5 / nl;
                        double px = (p[i][0] + p[i + 1][0]) * 0.5 + nx * rm;
                        double py = (p[i][1] + p[i + 1][1]) * 0.5 + ny * rm;
                        double pz = (p[i][2] + p[i + 1][2]) * 0.5 + nz * rm;
                        double tw = Draw3D.towards(c, px, py, pz, nx, ny, nz) / nl;
                        if (cull > 0 ? tw < -0.03 : tw > 0.03) {
                            continue;
                        }
                    }
                    // The corner order (i,k) (i+1,k) (i+1,k+1) (i,k+1) matches the lathe quad
                    // order.
                    emit(c, s, i, k, r0, cs, sn, c0, a0, mode);
                    emit(c, s, i + 1, k, r1, cs, sn, c1, a1, mode);
                    emit(c, s, i + 1, k + 1, r1, cs, sn, c1, a1, mode);
                    emit(c, s, i, k + 1, r0, cs, sn, c0, a0, mode);
                }
            }
        }

        /** One ring vertex at slice {@code i}, ring position {@code k}, radius {@code rr}. */
        private void emit(Ctx c, Sink s, int i, int k, double rr, double[] cs, double[] sn,
                          int rgb, float a, int mode) {
            double nx = nor[i][0] * cs[k] + bin[i][0] * sn[k];
            double ny = nor[i][1] * cs[k] + bin[i][1] * sn[k];
            double nz = nor[i][2] * cs[k] + bin[i][2] * sn[k];
            vtx(c, s, p[i][0] + nx * rr, p[i][1] + ny * rr, p[i][2] + nz * rr, nx, ny, nz, rgb, a, mode);
        }

        /** Ki tube: ink shell then solid core (+glow). {@code cols}/{@code al} per ring. */
        void ki(Ctx c, int sides, int[] cols, float[] al, int inkC, double iw, float glow,
                int from, int to) {
            float[] ia = new float[al.length];
            for (int i = 0; i < al.length; i++) {
                ia[i] = inkA(al[i]);
            }
            draw(c, c.alpha, sides, iw, new int[]{inkC}, ia, 3, -1, from, to);
            draw(c, c.alpha, sides, 0.0, cols, al, 4, 1, from, to);
            if (glow > 0f) {
                float[] ga = new float[al.length];
                for (int i = 0; i < al.length; i++) {
                    ga[i] = al[i] * glow;
                }
                // The glow uses only the colour of the first ring, at core radius, and is culled
                // like the core.
                draw(c, c.add, sides, 0.0, new int[]{Pal.vivid(cols[0])}, ga,
                        1, 1, from, to);
            }
        }
    }

    // =========================================================================
    //  Composite forms
    // =========================================================================

    /** Boxy humanoid.
     *  pose = {bodyPitch, rArmPitch, rArmRoll, lArmPitch, lArmRoll, rLegPitch, lLegPitch, headPitch}. */
    static void figure(Ctx c, Sink s, Frame base, double height, double[] pose,
                       int fill, int inkC, float a, double iw) {
        if (a <= 0.01f) {
            return;
        }
        // Legs (0.75k), body (0.75k) and head (0.5k) stack to 2k, which is the full height. A
        // height of 2 gives parts of 0.75, 0.75 and 0.5.
        final double k = height / 2.0;
        final double legH = 0.75 * k;
        final double bodyH = 0.75 * k;
        final double headS = 0.50 * k;
        final double bw = 0.25 * k;              // torso half-width
        final double bd = 0.125 * k;             // torso half-depth
        final double limb = 0.125 * k;

        Frame body = base.copy().move(0, legH, 0).rotX(pose[0]);
        Frame head = body.copy().move(0, bodyH, 0).rotX(pose[7]);
        // The arms pivot one limb-width below the shoulder line and hang down bodyH. The roll
        // signs are mirrored, so an equal roll value moves both arms symmetrically.
        Frame ra = body.copy().move(-(bw + limb), bodyH - limb, 0).rotX(-pose[1]).rotZ(-pose[2]);
        Frame la = body.copy().move(bw + limb, bodyH - limb, 0).rotX(-pose[3]).rotZ(pose[4]);
        // The legs hang from hip height down to the base origin.
        Frame rl = base.copy().move(-limb, legH, 0).rotX(-pose[5]);
        Frame ll = base.copy().move(limb, legH, 0).rotX(-pose[6]);

        Frame[] fr = {body, head, ra, la, rl, ll};
        double[][] ex = {
                {-bw, 0, -bd, bw, bodyH, bd},
                {-headS * 0.5, 0, -headS * 0.5, headS * 0.5, headS, headS * 0.5},
                {-limb, -bodyH + limb, -limb, limb, limb, limb},
                {-limb, -bodyH + limb, -limb, limb, limb, limb},
                {-limb, -legH, -limb, limb, 0, limb},
                {-limb, -legH, -limb, limb, 0, limb}
        };
        // Squared distances of the part centres feed farToNear, so the parts are drawn in that
        // order with ink before core. The pose array needs at least 8 entries.
        double[] dist = new double[6];
        for (int i = 0; i < 6; i++) {
            double[] m = fr[i].point((ex[i][0] + ex[i][3]) * 0.5, (ex[i][1] + ex[i][4]) * 0.5,
                    (ex[i][2] + ex[i][5]) * 0.5);
            dist[i] = c.distSq(m[0], m[1], m[2]);
        }
        for (int i : farToNear(dist)) {
            double[] e = ex[i];
            inkedBox(c, s, fr[i], e[0], e[1], e[2], e[3], e[4], e[5], fill, inkC, a, iw, 20);
        }
    }

    /** Speed lines along travel {@code dir}: streaks around {@code at} trailing behind the motion. */
    static void speedLines(Ctx c, double[] at, double[] dir, double radius, double length, int n,
                           double age, double speed, int inkC, float a, double iw, long seed) {
        double[][] pp = perp(dir);
        for (int i = 0; i < n; i++) {
            double ang = hash(seed, i) * Math.PI * 2.0;
            // The ring radius falls in radius*[0.55, 1.45) and the streak length in length*[0.5,
            // 1.3).
            double rr = radius * (0.55 + 0.9 * hash(seed, i + 30));
            // Each property reads hash at an offset that is a multiple of 30, so for n up to 30 no
            // two draws share an input. u stays in [0, 1) only while the hash value and age*speed
            // are non-negative.
            double u = (hash(seed, i + 60) + age * speed * (0.7 + 0.6 * hash(seed, i + 90))) % 1.0;
            double l = length * (0.5 + 0.8 * hash(seed, i + 120));
            // off spans -0.8 to +0.8 times length. Subtracting dir*off moves a streak against dir
            // as u rises, so u = 0 starts 0.8 length ahead of at.
            double off = (u - 0.5) * length * 1.6;
            double ox = (pp[0][0] * Math.cos(ang) + pp[1][0] * Math.sin(ang)) * rr;
            double oy = (pp[0][1] * Math.cos(ang) + pp[1][1] * Math.sin(ang)) * rr;
            double oz = (pp[0][2] * Math.cos(ang) + pp[1][2] * Math.sin(ang)) * rr;
            double[] m = {at[0] + ox - dir[0] * off, at[1] + oy - dir[1] * off, at[2] + oz - dir[2] * off};
            double[] p0 = Frame.add(m, dir, l * 0.5);
            double[] p1 = Frame.add(m, dir, -l * 0.5);
            // Alpha tapers toward both ends of the cycle so lines appear/vanish rather than pop.
            float la = (float) (a * Math.sin(Math.PI * u));
            double w = iw * (1.0 + 0.8 * hash(seed, i + 150));
            // Every third streak is white and additive at 1.6 times the width. Widths of {0, w, 0}
            // taper both ends to points.
            if (i % 3 == 2) {
                strip(c, c.add, new double[][]{p0, m, p1}, new double[]{0, w * 1.6, 0}, 0xFFFFFF, la);
            } else {
                strip(c, c.alpha, new double[][]{p0, m, p1}, new double[]{0, w, 0}, inkC, la);
            }
        }
    }


    /**
     * Ground crater: bowl, cracks, shockwave, rock fragments, flying debris and dust.
     */
    public static final class Crater extends Effect3D {

        private final double x, y, z;
        private final double radius;
        private final int color;
        private final long seed;

        /**
         * The duration passed to the base class is 34, and `life` is measured against it below. A
         * radius under 0.8 is raised to 0.8.
         */
        public Crater(double start, double x, double y, double z, double radius, int color, long seed) {
            super(start, 34);
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = Math.max(0.8, radius);
            this.color = color;
            this.seed = seed;
        }

        @Override
        public double distSq(Ctx c) {
            // Depth is measured half a unit above the impact point rather than at ground level.
            return c.distSq(x, y + 0.5, z);
        }

        @Override
        public void render(Ctx c, double age) {
            final double R = radius;
            // Stays at 1 until 10 units before the end of life, then fades linearly to 0. With
            // life 34 the fade starts at age 24.
            final float out = (float) Draw3D.clamp01((life - age) / 10.0);
            final int inkC = RoutineFx.ink(color);
            final int ton = RoutineFx.tone(color);
            final int rock = Pal.mix(0x8C847A, ton, 0.25f);
            final int dustL = Pal.mix(0xF6F2EC, paper(color), 0.4f);
            final int dustS = Pal.mix(0xB4ABA0, ton, 0.35f);
            final double iw = inkW(c, x, y, z, 0.035);
            // Ground plane, lifted slightly above the surface.
            final Frame g = Frame.at(x, y + 0.02, z);
            // Over the first 3 units the bowl grows from 30% to full size of 0.58 R.
            final double open = Draw3D.easeOut(age / 3.0);
            final double bowl = R * 0.58 * (0.30 + 0.70 * open);

            // The bowl: dark floor and darker center
            Draw3D.disc(c, c.alpha, g, bowl, Pal.mix(inkC, ton, 0.35f), 0.85f * out, ton, 0.6f * out);
            // Each ground layer sits a few thousandths higher than the one before: bowl, center,
            // hatching, then shockwave. This keeps the coplanar discs from fighting for depth, so
            // keep the offsets increasing.
            Draw3D.disc(c, c.alpha, g.copy().move(0, 0.004, 0), bowl * 0.5, inkC, 0.9f * out, inkC, 0.5f * out);
            // Hatching inside: crack texture
            final int hatch = c.detail >= 2 ? 12 : 26;
            Frame gh = g.copy().move(0, 0.008, 0);
            // A higher `c.detail` draws fewer hatch strokes, 12 instead of 26. The same holds for
            // every count in this class.
            for (int i = 0; i < hatch; i++) {
                double ang = 2 * Math.PI * i / hatch + RoutineFx.sgn(seed, i) * 0.07;
                double r0 = bowl * (0.40 + 0.25 * RoutineFx.hash(seed, i + 40));
                double r1 = bowl * 0.98;
                RoutineFx.flatStroke(c, c.alpha, gh,
                        new double[]{Math.cos(ang) * r0, Math.sin(ang) * r0, Math.cos(ang) * r1, Math.sin(ang) * r1},
                        new double[]{0, iw * 1.4}, inkC, 0.9f * out);
            }
            Draw3D.ring(c, c.alpha, gh, bowl, bowl + iw * 2.2, inkC, out, out);

            // The cracks: jagged flat polylines, an ink stroke with a hot additive core.
            final int nc = c.detail >= 2 ? 6 : 10;
            // Cracks grow out over 5 units; `trim2` cuts each polyline to this fraction of its
            // length.
            final double reach = Draw3D.easeOut(age / 5.0);
            // The hot core is full until age 3 and fades to 0 by age 19. It also follows `out`.
            final float hot = (float) (1 - Draw3D.clamp01((age - 3.0) / 16.0)) * out;
            for (int i = 0; i < nc; i++) {
                long s = Noise.mixSeed(seed, i + 100);
                double ang = 2 * Math.PI * i / nc + RoutineFx.sgn(s, 0) * 0.30;
                double len = R * (0.55 + 0.60 * RoutineFx.hash(s, 1));
                int segs = 6;
                double[] pts = new double[(segs + 1) * 2];
                double px = Math.cos(ang) * bowl * 0.9, pz = Math.sin(ang) * bowl * 0.9;
                pts[0] = px;
                pts[1] = pz;
                // Each segment leans up to 0.45 rad off the base angle, so the crack wanders but
                // keeps its general heading.
                for (int k = 1; k <= segs; k++) {
                    double wob = ang + RoutineFx.sgn(s, k + 3) * 0.45;
                    px += Math.cos(wob) * len / segs;
                    pz += Math.sin(wob) * len / segs;
                    pts[k * 2] = px;
                    pts[k * 2 + 1] = pz;
                }
                double[] tr = RoutineFx.trim2(pts, reach);
                double w0 = R * 0.07 + iw;
                RoutineFx.flatStroke(c, c.alpha, gh, tr, RoutineFx.taper(tr.length / 2, w0, iw * 0.5), inkC, out);
                RoutineFx.flatStroke(c, c.add, gh, tr, RoutineFx.taper(tr.length / 2, w0 * 0.4, 0), color, hot);
                if (c.detail < 2 && reach > 0.4) {
                    // A short fork from the middle of the crack
                    double bx = pts[6], bz = pts[7];
                    double ba = ang + (RoutineFx.hash(s, 20) > 0.5 ? 0.7 : -0.7);
                    // The fork length is 0 at reach 0.4 and grows to 35% of the crack length at
                    // reach 1.
                    double bl = len * 0.35 * Draw3D.clamp01((reach - 0.4) / 0.6);
                    double[] br = {bx, bz, bx + Math.cos(ba) * bl * 0.5, bz + Math.sin(ba) * bl * 0.5,
                            bx + Math.cos(ba + 0.25) * bl, bz + Math.sin(ba + 0.25) * bl};
                    // `taper(3, ...)` must match the three points in `br`.
                    RoutineFx.flatStroke(c, c.alpha, gh, br, RoutineFx.taper(3, w0 * 0.6, iw * 0.4), inkC, out);
                    RoutineFx.flatStroke(c, c.add, gh, br, RoutineFx.taper(3, w0 * 0.25, 0), color, hot);
                }
            }

            // Flat shockwave ring spreading over the ground.
            final double wk = Draw3D.clamp01(age / 11.0);
            // The ring stops being drawn once its alpha falls near zero, which happens about age
            // 11.
            final float wa = (float) (1 - wk);
            if (wa > 0.01f) {
                double rs = R * (0.45 + 1.5 * Draw3D.easeOut(wk));
                double bw = 0.22 + 0.14 * R;
                Frame gw = g.copy().move(0, 0.012, 0);
                Draw3D.ring(c, c.alpha, gw, rs + bw * 0.35, rs + bw * 0.35 + iw * 1.8, inkC, wa, wa);
                Draw3D.band(c, c.add, gw, rs, bw, color, wa);
                Draw3D.band(c, c.add, gw, rs * 0.99, bw * 0.30, 0xFFFFFF, wa);
            }

            // The fragments: rock slabs tilted up around the rim.
            int ns = c.detail >= 2 ? 7 : 13;
            // Over the final 9 units, `sink` goes from 0 to 1. That is from age 25 to 34 when life
            // is 34.
            double rise = Draw3D.easeBack(age / 3.0);
            double sink = Draw3D.easeIn(Draw3D.clamp01((age - (life - 9.0)) / 9.0));
            for (int i = 0; i < ns; i++) {
                long s = Noise.mixSeed(seed, i + 200);
                double ang = 2 * Math.PI * i / ns + RoutineFx.sgn(s, 0) * 0.20;
                double rr = R * 0.58 * (0.98 + 0.16 * RoutineFx.hash(s, 1));
                double w = R * (0.14 + 0.12 * RoutineFx.hash(s, 2));
                double h = R * (0.11 + 0.13 * RoutineFx.hash(s, 3)) * rise;
                double th = R * (0.045 + 0.03 * RoutineFx.hash(s, 4));
                double tilt = 30 + 32 * RoutineFx.hash(s, 5);
                // Sinking by `h + 0.1` pushes each slab fully below the ground by the end.
                Frame f = Frame.yaw(x + Math.cos(ang) * rr, y - 0.05 - sink * (h + 0.1), z + Math.sin(ang) * rr,
                        Math.toDegrees(ang) - 90).rotX(-tilt).rotY(RoutineFx.sgn(s, 6) * 18);
                RoutineFx.inkedBox(c, c.solid, f, -w * 0.5, -R * 0.05, -th * 0.5, w * 0.5, h, th * 0.5,
                        Pal.mix(rock, 0x6E665E, (float) RoutineFx.hash(s, 7) * 0.40f), inkC, 1f, iw, 20);
            }

            // Ballistic debris
            int nr = c.detail >= 2 ? 5 : (c.detail == 1 ? 8 : 12);
            double grav = 0.05;
            for (int i = 0; i < nr; i++) {
                long s = Noise.mixSeed(seed, i + 300);
                // Each piece launches after a seeded delay of up to 1.5 units and is skipped until
                // then.
                double t = age - RoutineFx.hash(s, 0) * 1.5;
                if (t < 0) {
                    continue;
                }
                double ang = RoutineFx.hash(s, 1) * Math.PI * 2;
                double vh = (0.07 + 0.10 * RoutineFx.hash(s, 2)) * Math.sqrt(R);
                double vu = 0.30 + 0.22 * RoutineFx.hash(s, 3);
                // Landing time: stop integrating once the piece reaches the ground
                double land = 2 * vu / grav;
                // Height `vu*t - 0.5*grav*t²` is zero again at `t = 2*vu/grav`. With `vu` from
                // 0.30 to 0.52 and `grav` 0.05, that lands between 12 and 20.8 units after launch.
                // Capping `t` also stops the outward drift and the tumbling once the piece has
                // landed.
                double tf = Math.min(t, land);
                double r0 = R * 0.30 * RoutineFx.hash(s, 4);
                double dist = r0 + vh * tf;
                // The `max` keeps rounding from putting a landed piece below the ground.
                double h = Math.max(0, vu * tf - 0.5 * grav * tf * tf);
                double size = R * (0.03 + 0.045 * RoutineFx.hash(s, 5));
                double sinkR = sink * (size * 2.5);
                Frame f = Frame.at(x + Math.cos(ang) * dist, y + h + size * 0.8 - sinkR,
                        z + Math.sin(ang) * dist).rotY(tf * (17 + 20 * RoutineFx.hash(s, 6)) + i * 40).
                        rotX(tf * (23 + 15 * RoutineFx.hash(s, 7)));
                double sx = size * (0.8 + 0.5 * RoutineFx.hash(s, 8));
                double sz = size * (0.7 + 0.5 * RoutineFx.hash(s, 9));
                RoutineFx.inkedBox(c, c.solid, f, -sx, -size * 0.7, -sz, sx, size * 0.7, sz,
                        Pal.mix(rock, 0x5E5650, (float) RoutineFx.hash(s, 10) * 0.5f), inkC, 1f, iw * 0.8, 20);
            }

            // Dust: a low dome, then a ring of puffs with a few later ones rising near the center
            double dk = Draw3D.easeOut(age / 9.0);
            // Dust stays fully opaque until age 3 and is gone by age 25.
            float da = (float) (1 - Draw3D.clamp01((age - 3.0) / 22.0));
            if (da > 0.01f) {
                Draw3D.dome(c, c.alpha, Frame.at(x, y, z), R * (0.45 + 0.60 * dk), dustL,
                        0.05f * da, 0.32f * da, 0, Math.PI / 2);
            }
            int np = c.detail >= 2 ? 6 : (c.detail == 1 ? 8 : 11);
            double[][] puffs = new double[np][];
            for (int i = 0; i < np; i++) {
                long s = Noise.mixSeed(seed, i + 400);
                // Every fourth puff (i = 0, 4, 8, ...) is a late center puff born at 2.0. The rest
                // form the outer ring born at 0.5. Unborn puffs are left null in the array handed
                // to `cloud`.
                boolean front = i % 4 != 0;
                double t0 = front ? 0.5 : 2.0;
                double t = age - t0;
                if (t < 0) {
                    continue;
                }
                // `kk` is the fraction of the puff's own lifespan used. Shrinking starts at 0.4
                // and reaches zero size at `life`.
                double kk = t / (life - t0);
                double gr = Draw3D.easeOut(t / 7.0);
                double shrink = 1 - Draw3D.easeIn(Draw3D.clamp01((kk - 0.4) / 0.6));
                double ang = 2 * Math.PI * i / np + RoutineFx.sgn(s, 0) * 0.25;
                double dist = front
                        ? R * (0.62 + 0.75 * Draw3D.easeOut(t / 12.0)) * (0.88 + 0.24 * RoutineFx.hash(s, 1))
                        : R * 0.30 * RoutineFx.hash(s, 1);
                double pr = R * (front ? 0.095 + 0.06 * RoutineFx.hash(s, 2)
                        : 0.14 + 0.07 * RoutineFx.hash(s, 2)) * (0.3 + 0.7 * gr) * shrink;
                double py = y + pr * 0.8 + (front ? t * 0.008 * R : R * 0.2 + t * 0.02 * R);
                puffs[i] = new double[]{x + Math.cos(ang) * dist, py, z + Math.sin(ang) * dist, pr};
            }
            RoutineFx.cloud(c, puffs, dustL, dustS, inkC, 1f, iw * 1.2);

            // Hot flash during the first 4 time units
            if (age < 4.0) {
                // Brightness falls linearly from 1 at impact to 0 at age 4.
                float f = (float) (1 - age / 4.0);
                Draw3D.flare(c, c.add, x, y + 0.4, z, R * 1.3, 0xFFFFFF, f);
                Draw3D.flare(c, c.add, x, y + 0.4, z, R * 2.3, color, f * 0.7f);
                Draw3D.starburst(c, c.add, x, y + 0.5, z, R * (1.1 + age * 0.35), 16, color, f,
                        seed * 0.3, seed);
                // An upright glow column over the impact.
                Draw3D.frustum(c, c.add, Frame.at(x, y, z), 0, R * 1.8 * (0.5 + 0.5 * f), R * 0.3, R * 0.08,
                        c.seg(16), 0xFFFFFF, f * 0.7f, 1, false);
            }
        }
    }

    public static final class Meteor extends Effect3D {

        private static final double TRAVEL = 4.0;
        private final double[] from, to, dir;
        private final double len;
        private final int color;
        private final long seed;

        /**
         * The endpoints are cloned, so later changes to the caller's arrays do not move the
         * meteor.
         */
        public Meteor(double start, double[] from, double[] to, int color, long seed) {
            super(start, 14);
            this.from = from.clone();
            this.to = to.clone();
            double[] d = Frame.sub(this.to, this.from);
            len = Frame.len(d[0], d[1], d[2]);
            // When the endpoints coincide there is no direction to normalize, so the meteor falls
            // straight down.
            dir = len < 1e-6 ? new double[]{0, -1, 0} : Frame.norm(d[0], d[1], d[2]);
            this.color = color;
            this.seed = seed;
        }

        @Override
        public double distSq(Ctx c) {
            // Depth is taken one unit above the impact point.
            return c.distSq(to[0], to[1] + 1, to[2]);
        }

        /**
         * Travel progress: starts slow and accelerates into impact.
         */
        private double travel(double age) {
            double t = Draw3D.clamp01(age / TRAVEL);
            // Starts at speed 0.12 and ends at 2.76 in normalized units, reaching 1 exactly at `t
            // = 1`. Halfway in time it has covered 0.06 + 0.11 = 0.17 of the path.
            return 0.12 * t + 0.88 * t * t * t;
        }

        @Override
        public void render(Ctx c, double age) {
            double e = travel(age);
            double[] head = Frame.lerp(from, to, e);
            // Zero during travel, rising to 1 at `life`. `TRAVEL` must stay below `life` or this
            // divides by zero or goes negative.
            double gone = Draw3D.clamp01((age - TRAVEL) / (life - TRAVEL));
            // Fades in from 0.15 to full by age 0.51, and fades out after impact.
            float a = (float) ((1 - Draw3D.easeIn(gone)) * Draw3D.clamp01(age / 0.6 + 0.15));
            if (a <= 0.01f) {
                return;
            }
            final int inkC = RoutineFx.ink(color);
            double iw = RoutineFx.inkW(c, head[0], head[1], head[2], 0.04);
            // The head shrinks toward zero as `gone` approaches 1. It also pulses by ±7%.
            double r = 0.72 * (1 + 0.07 * Math.sin(age * 2.3)) * (1.0 - Draw3D.easeOut(gone));
            double[][] pp = RoutineFx.perp(dir);
            // The tail: a world-space tube whose length grows with the distance travelled, capped at 6.5.
            double back = Math.min(6.5, 2.6 + len * e) * (1 - Draw3D.easeOut(gone) * 0.85);
            // `back` example: for a path of length 10 halfway through, 2.6 + 5 = 7.6 is capped at
            // 6.5. After impact it shrinks to 15% of that.
            int n = Math.max(8, c.seg(18));
            // At least 8 rings. The `n - 1` divisor below needs `n` of 2 or more.
            double[][] pts = new double[n][];
            double[] rad = new double[n];
            int[] cols = new int[n];
            float[] al = new float[n];
            // The low byte of the seed gives a wobble phase from 0 to 25.5.
            double ph = (seed & 0xFF) * 0.1;
            for (int i = 0; i < n; i++) {
                double s = i / (double) (n - 1); // 0 head → 1 tail tip
                double[] p = Frame.add(head, dir, -back * s);
                // Wobble: two waves across the perpendicular plane, growing toward the tip.
                double amp = 0.16 * s * (1 + s);
                double o1 = Math.sin(s * 9.0 - age * 1.7 + ph) * amp;
                double o2 = Math.cos(s * 7.0 - age * 1.3 + ph) * amp;
                pts[i] = new double[]{p[0] + pp[0][0] * o1 + pp[1][0] * o2,
                        p[1] + pp[0][1] * o1 + pp[1][1] * o2, p[2] + pp[0][2] * o1 + pp[1][2] * o2};
                // The 0.004 floor keeps the tip ring from collapsing to zero radius.
                rad[i] = Math.max(0, r * 0.95 * Math.pow(1 - s, 0.65)
                        * (1 + 0.14 * Math.sin(s * 13.0 - age * 2.1))) + 0.004;
                cols[i] = i % 2 == 0 ? color : Pal.light(color, 0.25f);
                al[i] = a * (float) (1 - s * s * 0.6);
            }
            Tube tube = new Tube(pts, rad);
            int sides = c.seg(12);
            tube.ki(c, sides, cols, al, inkC, iw, 0.45f, 0, n - 1);
            // Flame tongues: seeded side strokes peeling off the tail.
            int tongues = c.detail >= 2 ? 3 : 7;
            for (int k = 0; k < tongues; k++) {
                long s = Noise.mixSeed(seed, k + 700);
                double s0 = 0.05 + 0.60 * RoutineFx.hash(s, 0);
                double ang = RoutineFx.hash(s, 1) * Math.PI * 2 + age * 0.3;
                double[] out = {pp[0][0] * Math.cos(ang) + pp[1][0] * Math.sin(ang),
                        pp[0][1] * Math.cos(ang) + pp[1][1] * Math.sin(ang),
                        pp[0][2] * Math.cos(ang) + pp[1][2] * Math.sin(ang)};
                // The clamp keeps the tongue anchor inside the tail arrays.
                int i0 = Math.min(n - 1, (int) Math.round(s0 * (n - 1)));
                double fl = 0.6 + 0.4 * Math.sin(age * (2.0 + RoutineFx.hash(s, 2)) + k * 1.9);
                // Dividing by the base radius 0.72 scales tongues with the head, so they shrink
                // with it after impact.
                double l = (0.7 + 0.9 * RoutineFx.hash(s, 3)) * fl * (1 - s0 * 0.6) * (r / 0.72);
                int m = 5;
                double[][] tp = new double[m][];
                for (int i = 0; i < m; i++) {
                    double t = i / (double) (m - 1);
                    double[] q = Frame.add(pts[i0], out, rad[i0] * 0.85 + l * 0.35 * t * (1 - 0.4 * t));
                    tp[i] = Frame.add(q, dir, -l * t);
                }
                RoutineFx.stroke(c, tp, RoutineFx.taper(m, rad[i0] * 0.55, 0), RoutineFx.paper(color), inkC, a, iw * 0.8, 0.6f);
            }
            // The flame crown: cones leaning back from the head, flickering out of phase.
            if (r > 0.02) {
                int crown = c.detail >= 2 ? 4 : 7;
                for (int k = 0; k < crown; k++) {
                    double ang = 2 * Math.PI * k / crown + age * 0.25;
                    double fl = 0.7 + 0.3 * Math.sin(age * 2.6 + k * 2.3);
                    double[] out = {pp[0][0] * Math.cos(ang) + pp[1][0] * Math.sin(ang),
                            pp[0][1] * Math.cos(ang) + pp[1][1] * Math.sin(ang),
                            pp[0][2] * Math.cos(ang) + pp[1][2] * Math.sin(ang)};
                    double[] b0 = Frame.add(Frame.add(head, out, r * 0.7), dir, -r * 0.2);
                    double[] b1 = Frame.add(Frame.add(b0, out, r * 0.55 * fl), dir, -r * 1.5 * fl);
                    // At most 7 cone segments, whatever `c.seg` returns.
                    RoutineFx.kiCone(c, b0, b1, r * 0.34, Math.min(7, c.seg(7)), color, inkC, a, iw * 0.8, 4);
                }
                // Ink outline and glowing ball at the head
                double[][] b = Draw3D.billboard(c, head[0], head[1], head[2]);
                RoutineFx.bbFan(c, c.alpha, head[0], head[1], head[2], b,
                        Draw3D.polygon(c.seg(24), 1.0, 0), r * 1.06 + iw, inkC, RoutineFx.inkA(a));
                Draw3D.energyBall(c, c.alpha, head[0], head[1], head[2], r,
                        0xFFFFFF, Pal.light(color, 0.3f), Pal.vivid(color), a, 1f, seed);
                Draw3D.flare(c, c.add, head[0], head[1], head[2], r * 3.4, color, 0.6f * a);
                // Bow shock cap, only during the approach.
                if (age < 4.0) {
                    // The cap is aligned with the travel direction and drawn only before age 4,
                    // which equals `TRAVEL`.
                    Frame cap = Frame.up(head[0], head[1], head[2], dir[0], dir[1], dir[2]);
                    double[] ys = {-r * 1.1, -r * 0.5, 0, r * 0.5, r * 0.85, r * 1.05};
                    double[] rs = {r * 1.75, r * 1.55, r * 1.33, r * 1.02, r * 0.6, 0};
                    float ca = (float) (0.4 + 0.6 * e) * a;
                    RoutineFx.lathe(c, c.alpha, cap, ys, rs, c.seg(16), 0, paper(color), 0.5f * ca, 1, 1);
                    RoutineFx.lathe(c, c.add, cap, ys, rs, c.seg(16), 0, 0xFFFFFF, 0.8f * ca, 1, 1);
                }
            }
            // Speed lines around the tail.
            RoutineFx.speedLines(c, Frame.add(head, dir, -back * 0.45), dir, r * 2.6 + 0.4,
                    back * 0.55, c.detail >= 2 ? 6 : 14, age, 0.35, inkC, a, iw * 0.9, seed);

            // Embers shed along the path, drifting outward and falling.
            int ne = c.detail >= 2 ? 4 : 10;
            // Embers are born only within the first 6 units. Each lives 6 units and starts where
            // the head was at its birth time.
            for (int i = 0; i < ne; i++) {
                long s = Noise.mixSeed(seed, i + 500);
                double born = RoutineFx.hash(s, 0) * Math.min(age, 6.0);
                double t = age - born;
                if (t < 0 || t > 6.0) {
                    continue;
                }
                double[] p0 = Frame.lerp(from, to, travel(born));
                double ang = RoutineFx.hash(s, 1) * Math.PI * 2;
                double sp = 0.12 + 0.14 * RoutineFx.hash(s, 2);
                double[] out = {pp[0][0] * Math.cos(ang) + pp[1][0] * Math.sin(ang),
                        pp[0][1] * Math.cos(ang) + pp[1][1] * Math.sin(ang),
                        pp[0][2] * Math.cos(ang) + pp[1][2] * Math.sin(ang)};
                // Embers drift outward, lag behind the flight direction, and fall with a quadratic
                // drop of 0.01 t².
                double[] p = {p0[0] + out[0] * sp * t - dir[0] * 0.08 * t,
                        p0[1] + out[1] * sp * t - dir[1] * 0.08 * t - 0.01 * t * t,
                        p0[2] + out[2] * sp * t - dir[2] * 0.08 * t};
                double[] q = {p[0] - out[0] * sp * 1.6 + dir[0] * 0.2,
                        p[1] - out[1] * sp * 1.6 + dir[1] * 0.2, p[2] - out[2] * sp * 1.6 + dir[2] * 0.2};
                float ea = (float) (1 - t / 6.0) * a;
                RoutineFx.stroke(c, new double[][]{p, q}, new double[]{0.07, 0}, RoutineFx.paper(color), inkC, ea, iw * 0.7, 0);
            }

            // Impact flash around the end of travel.
            if (age > 3.4 && age < 7.0) {
                // Brightness is 1 at age 3.4 and 0 at 7.0, matching the window above.
                float f = (float) (1 - Draw3D.clamp01((age - TRAVEL + 0.6) / 3.6));
                Draw3D.flare(c, c.add, to[0], to[1] + 0.3, to[2], 3.2, 0xFFFFFF, f);
                Draw3D.starburst(c, c.add, to[0], to[1] + 0.4, to[2], 3.0, 12, color, f,
                        seed * 0.7, seed + 3);
            }
        }
    }


    /**
     * Fang bite: a pair of ink-and-paper jaws opens at the strike point, facing along {@code yaw},
     * and snaps shut; the snap throws a flash, three claw slashes and ink droplets.
     */
    public static final class FangBite extends Effect3D {
        private final double x, y, z, size;
        private final double[] dir;
        private final int color;
        private final long seed;

        public FangBite(double start, double x, double y, double z, float yaw, double size, int color, long seed) {
            super(start, 14);
            this.x = x; this.y = y; this.z = z;
            // Horizontal direction the bite faces.
            this.dir = flatDir(yaw);
            // The size is clamped to at least 0.3 so the fangs never collapse to nothing.
            this.size = Math.max(0.3, size); this.color = color; this.seed = seed;
        }

        @Override public double distSq(Ctx c) { return c.distSq(x, y, z) - 1; }

        @Override public void render(Ctx c, double a0) {
            float a = Draw3D.fade(a0, life, 0.5, 4);
            if (a <= 0.01f) return;
            int inkC = ink(color), pap = paper(color);
            double s = size;
            double iw = inkW(c, x, y, z, 0.035) * Math.sqrt(s);
            // The jaws snap shut at SNAP ticks; before that they open wide, after it they stay
            // closed and shrink a little as the effect fades.
            final double SNAP = 3.0;
            double open = a0 < SNAP
                ? 0.55 * Draw3D.easeOut(a0 / 1.2) * (1 - Draw3D.easeIn(a0 / SNAP))
                : 0.0;
            double shrink = 1 - 0.3 * Draw3D.easeIn(Draw3D.clamp01((a0 - SNAP) / (life - SNAP)));
            double R = 0.55 * s * shrink;
            // +Z of the jaw frame points along the bite, +Y stays up.
            Frame jaw = Frame.facing(x, y, z, dir[0], dir[1], dir[2]);

            // 1) Two rows of fangs on a U-shaped gum line, the upper row pointing down and the
            // lower row pointing up; the rows are offset by half a fang so they interlock.
            int fangs = c.detail >= 2 ? 4 : 6;
            int sides = Math.min(6, c.seg(6));
            for (int row = 0; row < 2; row++) {
                double side = row == 0 ? 1 : -1;
                double gy = side * (R * 0.18 + open * s);
                double[][] gum = new double[fangs + 2][];
                for (int i = 0; i <= fangs + 1; i++) {
                    // th runs over a half circle from one side of the mouth, round the front, to
                    // the other side.
                    double th = Math.PI * ((double) i / (fangs + 1) - 0.5);
                    gum[i] = jaw.point(Math.sin(th) * R, gy, Math.cos(th) * R * 0.8 - R * 0.3);
                }
                stroke(c, gum, spindle(gum.length, R * 0.16, 0.3), tone(color), inkC, a, iw, 0f);
                for (int i = 0; i < fangs; i++) {
                    double th = Math.PI * ((i + 0.5 + row * 0.5) / (fangs + 0.5) - 0.5);
                    // The front fangs are the longest; the ones at the sides are 60% of them.
                    double len = R * (0.45 + 0.3 * Math.cos(th)) * (0.9 + 0.2 * hash(seed, i + row * 10));
                    double fx = Math.sin(th) * R * 0.96, fz = Math.cos(th) * R * 0.78 - R * 0.3;
                    kiCone(c, jaw.point(fx, gy, fz), jaw.point(fx * 0.9, gy - side * len, fz * 0.9),
                        R * 0.09, sides, pap, inkC, a, iw * 0.6, CEL);
                }
            }

            // 2) The snap: a flash and a starburst at the point, and a paper shockwave ring.
            double since = a0 - SNAP;
            if (since >= 0) {
                double k = Draw3D.clamp01(since / (life - SNAP));
                float sa = (float) (1 - k) * a;
                if (since < 3) {
                    float f3 = (float) (1 - since / 3) * a;
                    Draw3D.flare(c, c.add, x, y, z, s * 2.2, color, f3);
                    Draw3D.starburst(c, c.add, x, y, z, s * (1.2 + since * 0.4), 12, Pal.light(color, 0.4f),
                        f3, seed * 0.1, seed);
                }
                // The ring lies in the plane facing the camera (+Y of its frame points at the camera).
                Frame rf = Frame.up(x, y, z, c.cx - x, c.cy - y, c.cz - z);
                double rr = s * (0.4 + 1.6 * Draw3D.easeOut(k * 1.5));
                Draw3D.ring(c, c.alpha, rf, Math.max(0, rr - iw * 1.5), rr + iw * 1.5, inkC, inkA(sa), inkA(sa));
                Draw3D.ring(c, c.alpha, rf, Math.max(0, rr - iw * 0.6), rr + iw * 0.6, pap, sa, sa);

                // 3) Three claw slashes across the point, raked down along the bite.
                double[] side = Frame.cross(dir, new double[]{0, 1, 0});
                double reach = s * (0.6 + 0.6 * Draw3D.easeOut(since / 2));
                for (int i = 0; i < 3; i++) {
                    double off = (i - 1) * s * 0.32;
                    double[] mid = Frame.add(new double[]{x, y + off * 0.4, z}, side, off);
                    double[] p0 = Frame.add(Frame.add(mid, side, -reach * 0.4), new double[]{0, 1, 0}, reach * 0.5);
                    double[] p1 = Frame.add(Frame.add(mid, side, reach * 0.4), new double[]{0, 1, 0}, -reach * 0.5);
                    double[][] pts = {p0, Frame.lerp(p0, p1, 0.5), p1};
                    stroke(c, pts, spindle(3, s * 0.09, 0.1), Pal.light(color, 0.3f), inkC, sa, iw, 0.6f);
                }

                // 4) Ink droplets thrown forward along the bite.
                int drops = c.detail >= 2 ? 3 : 6;
                for (int i = 0; i < drops; i++) {
                    double t = Draw3D.easeOut(since / 5);
                    double[] d = Frame.norm(dir[0] + sgn(seed, i + 70) * 0.6, 0.5 + 0.6 * hash(seed, i + 80),
                        dir[2] + sgn(seed, i + 90) * 0.6);
                    double dist = s * (0.5 + 1.8 * t * (0.6 + 0.6 * hash(seed, i + 95)));
                    // The droplets fall under gravity as they fly.
                    double[] q = Frame.add(new double[]{x, y - 0.6 * since * since * 0.05, z}, d, dist);
                    double dr = s * (0.04 + 0.04 * hash(seed, i + 99)) * (1 - k * 0.5);
                    double[][] qb = Draw3D.billboard(c, q[0], q[1], q[2]);
                    double[] dot = Draw3D.polygon(c.seg(10), 1, 0);
                    bbFan(c, c.alpha, q[0], q[1], q[2], qb, dot, dr + iw, inkC, inkA(sa));
                    bbFan(c, c.alpha, q[0], q[1], q[2], qb, dot, dr, pap, sa);
                }
            } else {
                // Before the snap, speed lines trail behind the lunging jaws.
                speedLines(c, new double[]{x, y, z}, dir, R * 1.1, s * 1.6, c.detail >= 2 ? 4 : 8,
                    a0, 0.4, inkC, a * 0.8f, iw, seed);
            }
        }
    }

    /**
     * Fang aura: a wolf's mane of ink-outlined fangs around a body, flickering upward, with a
     * flame aura, rush streaks behind the body and a ground ring. Follows the body through the
     * anchor. With {@code dmzAura} set (the body is a player whose DMZ aura is forced on) only the
     * glow and extras are drawn, not the shell and flame tongues.
     */
    public static final class FangAura extends Effect3D {
        private final int who, color;
        private final long seed;
        private double[] last;
        private double lastH = 1.8, lastW = 0.6;
        private double[] fwd = {0, 0, 1};
        public boolean dmzAura;

        public FangAura(double start, int who, double life, int color) {
            super(start, life);
            this.who = who; this.color = color & 0xFFFFFF;
            this.seed = Noise.mixSeed(who, 53L);
            this.anchor = who; this.fadeOut = 4;
        }

        @Override public double distSq(Ctx c) { return last == null ? 0 : c.distSq(last[0], last[1] + lastH * 0.5, last[2]); }

        @Override public void render(Ctx c, double a0) {
            Body b = c.body(who);
            // The last seen position is kept, so the aura stays in place when the body is gone.
            if (b != null) { last = new double[]{b.x, b.y, b.z}; lastH = b.height; lastW = b.width; fwd = b.forward(); }
            if (last == null) return;
            double x = last[0], y = last[1], z = last[2], H = lastH, W = lastW;
            float cut = cutFade(c);
            float a = Draw3D.fade(a0, life, 2, 5) * cut * selfDim(c, who);
            if (a <= 0.01f) return;
            int inkC = ink(color), pap = paper(color);
            double iw = inkW(c, x, y + H * 0.5, z, 0.03);
            // Strength swells over the first 6 ticks and then pulses.
            double str = 0.4 + 0.6 * Draw3D.easeOut(a0 / 6) + 0.08 * Math.sin(a0 * 1.3);

            // 1) The flame aura, in its full form unless the DMZ aura is drawn instead.
            FormRevealFx.drawAura(c, x, y, z, H, W, str, color, a, a0, seed, 11, 0.12, false, !dmzAura);

            // 2) The mane: fangs in a ring around the body, tilted outward, each flickering on its
            // own cycle. Two rings at hip and shoulder height.
            double rA = FormRevealFx.auraRadius(W, str);
            int sides = Math.min(6, c.seg(6));
            for (int ringI = 0; ringI < 2; ringI++) {
                int n = c.detail >= 2 ? 5 : 9;
                double hy = y + H * (ringI == 0 ? 0.35 : 0.72);
                for (int i = 0; i < n; i++) {
                    // The rings turn slowly in opposite directions.
                    double th = Math.PI * 2 * (i + ringI * 0.5) / n + a0 * 0.05 * (ringI == 0 ? 1 : -1);
                    double fl = 0.5 + 0.5 * Math.sin(a0 * (0.9 + 0.5 * hash(seed, i + ringI * 20)) + i * 1.7);
                    double len = H * (0.16 + 0.14 * fl) * str;
                    double cx = Math.cos(th), cz = Math.sin(th);
                    double[] base = {x + cx * rA * 0.85, hy, z + cz * rA * 0.85};
                    // Each fang points up and outward, and curls back like a tuft of the mane.
                    double[] tip = {base[0] + cx * len * 0.45, hy + len, base[2] + cz * len * 0.45};
                    kiCone(c, base, tip, H * 0.035 * (0.8 + 0.4 * fl), sides, pap, inkC, a * (float) (0.6 + 0.4 * fl),
                        iw * 0.6, CEL);
                }
            }

            // 3) Rush streaks trailing behind the body.
            double[] back = {-fwd[0], 0, -fwd[2]};
            double[] mid = {x, y + H * 0.5, z};
            speedLines(c, Frame.add(mid, back, W * 0.8), fwd, rA * 1.1, H * 0.9, c.detail >= 2 ? 4 : 9,
                a0, 0.35, inkC, a * 0.7f, iw, seed);

            // 4) Ground ring and a pale glow at the feet.
            Frame g = Frame.at(x, y + 0.03, z);
            double gr = rA * (1.4 + 0.1 * Math.sin(a0 * 0.8));
            Draw3D.band(c, c.add, g, gr, 0.25, color, a * 0.6f);
            Draw3D.band(c, c.add, g, gr, 0.06, 0xFFFFFF, a * 0.5f);
            Draw3D.disc(c, c.add, g.copy().move(0, 0.01, 0), gr, color, a * 0.18f, color, 0);
        }
    }

    /** A rising column of light: ground circles, a flaring pillar and an eruption of sparkles. */
    public static final class LightPillar extends Effect3D {
        private final double x, y, z, height;
        private final int color;
        private final long seed;

        public LightPillar(double start, double x, double y, double z,
                           double height, int color, long seed) {
            super(start, 26);
            // Heights below 1.5 are raised to 1.5, so R, the rings and the shafts never collapse.
            this.x = x; this.y = y; this.z = z; this.height = Math.max(1.5, height);
            this.color = color; this.seed = seed;
        }

        /**
         * Distance is measured from 40% up the column rather than from its base.
         */
        @Override public double distSq(Ctx c) { return c.distSq(x, y + height * 0.4, z); }

        @Override public void render(Ctx c, double t) {
            final double H = height;
            final float over = Draw3D.fade(t, life, 0.8, 7);
            if (over <= 0.01f) return;

            final int inkC = ink(color);
            final double iw = inkW(c, x, y + H * 0.3, z, 0.040);
            // The column climbs over roughly the first 4 s.
            final double rise = Draw3D.easeOut(t / 4.0);
            final double top = H * rise;
            // Width overshoots for 5 s, then holds. After 7 s it narrows toward 15% of full width
            // by the end of life.
            final double wide = t < 5 ? Draw3D.easeBack(t / 5.0)
                    : 1 - 0.85 * Draw3D.easeIn(Draw3D.clamp01((t - 7) / (life - 7)));
            // Radius scales with height. For example, H = 10 gives 0.32 + 0.55 = 0.87 before the
            // width factor.
            final double R = (0.32 + H * 0.055) * wide;

            // ── the floor: rings of force and a rotating sigil ─────────
            Frame g = Frame.at(x, y + 0.03, z);
            double gr = R * 2.4 * (0.6 + 0.4 * Draw3D.easeOut(t / 6.0)) + 0.30;
            Draw3D.ring(c, c.alpha, g, gr, gr + iw * 2, inkC, over, over);
            Draw3D.band(c, c.add, g, gr - 0.12, 0.28, color, over);
            // inner sigil: spokes + notches
            Draw3D.ring(c, c.alpha, g, gr * 0.72, gr * 0.72 + iw * 1.4, inkC, over * 0.8f, over * 0.8f);
            // Both counts are even, so the long/short notches alternate all the way round.
            int marks = c.detail >= 2 ? 8 : 16;
            Frame gm = g.copy().rotY(t * 2.5);
            for (int i = 0; i < marks; i++) {
                double ang = Math.PI * 2 * i / marks;
                double r0 = gr * 0.76, r1 = gr * (i % 2 == 0 ? 0.95 : 0.88);
                flatStroke(c, c.alpha, gm, new double[]{
                        Math.cos(ang) * r0, Math.sin(ang) * r0,
                        Math.cos(ang) * r1, Math.sin(ang) * r1},
                        new double[]{iw * 2.4}, inkC, over);
            }

            // ── the pillar itself ──────────────────────────────────────
            if (top > 0.05 && R > 0.01) {
                // the column: wide base tapering upward, fading out at the top
                Frame col = Frame.at(x, y, z);
                // ys, rs and al must have the same length. The last alpha of 0 fades the column's
                // top.
                double[] ys = {0, top * 0.04, top * 0.12, top * 0.35, top * 0.6, top * 0.82, top};
                double[] rs = {R * 1.85, R * 1.25, R * 1.02, R * 0.95, R * 0.9, R * 0.84, R * 0.74};
                float[]  al = {over, over, over, over, over * 0.92f, over * 0.55f, 0};
                int sides = c.seg(20);
                kiLathe(c, col, ys, rs, sides, color, inkC, al, iw, 0.60f);
                // an inner white-hot core
                double[] rc = new double[rs.length];
                double[] rh = new double[rs.length];
                float[] ah = new float[al.length];
                for (int i = 0; i < rs.length; i++) {
                    rc[i] = rs[i] * 0.42;
                    rh[i] = rs[i] * 2.4 + 0.15;
                    ah[i] = al[i] * 0.3f;
                }
                // The core uses the full alpha curve and the halo uses 30% of it.
                lathe(c, c.add, col, ys, rc, c.seg(12), 0, 0xFFFFFF, al, 2, 1);
                // a faint wide halo: the pillar's own light
                lathe(c, c.add, col, ys, rh, c.seg(16), 0, color, ah, 2, 1);

                // light motes drifting up the shaft
                int ln = c.detail >= 2 ? 5 : 11;
                for (int i = 0; i < ln; i++) {
                    long s = Noise.mixSeed(seed, i + 30);
                    double ang = hash(s, 0) * Math.PI * 2 + t * 0.05;
                    // The position wraps through [0, 1). Each mote loops up the shaft at 0.09–0.14
                    // of its height per second.
                    double u = (hash(s, 1) + t * (0.09 + 0.05 * hash(s, 2))) % 1.0;
                    double y0 = top * u;
                    double y1 = Math.min(top, y0 + top * (0.12 + 0.12 * hash(s, 3)));
                    double rr = R * 1.0 * (1.0 - 0.3 * u) + 0.03;
                    double[] p0 = {x + Math.cos(ang) * rr, y + y0, z + Math.sin(ang) * rr};
                    double[] p1 = {x + Math.cos(ang) * rr, y + y1, z + Math.sin(ang) * rr};
                    double[] pm = Frame.lerp(p0, p1, 0.5);
                    // sin(π·u) is 0 at both ends of the loop, which hides the jump from top back
                    // to base.
                    float la = (float) (over * Math.sin(Math.PI * u));
                    // One mote in three is a white additive streak. The rest are ink.
                    if (i % 3 == 0)
                        strip(c, c.add, new double[][]{p0, pm, p1},
                                new double[]{0, iw * 2.4, 0}, 0xFFFFFF, la);
                    else
                        strip(c, c.alpha, new double[][]{p0, pm, p1},
                                new double[]{0, iw * 1.6, 0}, inkC, la);
                }
            }

            // ── passing bands of light climbing the column ─────────────
            int rings = c.detail >= 2 ? 3 : 5;
            for (int i = 0; i < rings; i++) {
                // A ring is born every 3 s and lives 10 s.
                double born = i * 3.0;
                double u = (t - born);
                if (u < 0 || u > 10) continue;
                double k = u / 10.0;
                double ry = top * Draw3D.easeOut(k) * 0.95;
                double rr = R * (2.2 - 0.9 * k) + 0.1;
                // Peaks near k ≈ 0.38 and is 0 from k ≈ 0.77 on. For example, u = 7.7 gives sin(π)
                // = 0.
                float ra = (float) Math.sin(Math.PI * Draw3D.clamp01(k * 1.3)) * over;
                Frame rf = Frame.at(x, y + ry, z).rotX(sgn(seed, i) * 6);
                Draw3D.ring(c, c.alpha, rf, rr, rr + iw * 1.8, inkC, ra, ra);
                Draw3D.band(c, c.add, rf, rr - 0.06, 0.22, color, ra);
                Draw3D.band(c, c.add, rf, rr - 0.04, 0.08, 0xFFFFFF, ra * 0.9f);
            }

            // ── radial shafts: light beams fanning off the column ──────
            int rays = c.detail >= 2 ? 5 : 12;
            for (int i = 0; i < rays; i++) {
                long s = Noise.mixSeed(seed, i + 60);
                // Each shaft appears within the first 9 s and lives 7 s. It grows over 1.5 s and
                // fades between u = 2 and u = 7.
                double born = hash(s, 0) * 9.0;
                double u = t - born;
                if (u < 0 || u > 7) continue;
                double grow = Draw3D.easeOut(u / 1.5);
                float ra = (float) (1 - Draw3D.clamp01((u - 2.0) / 5.0)) * over;
                double ang = hash(s, 1) * Math.PI * 2;
                double r0 = R * (1.6 + 1.2 * hash(s, 2)) + 0.2;
                double hh = H * (0.25 + 0.35 * hash(s, 3)) * grow;
                double lean = 0.15 + 0.3 * hash(s, 4);
                double[] p0 = {x + Math.cos(ang) * r0, y, z + Math.sin(ang) * r0};
                double[] p1 = {x + Math.cos(ang) * (r0 + hh * lean), y + hh,
                        z + Math.sin(ang) * (r0 + hh * lean)};
                stroke(c, new double[][]{p0, Frame.lerp(p0, p1, 0.35), p1},
                        new double[]{0.3, 0.2, 0.0}, paper(color), inkC, ra, iw, 0.8f);
            }

            // ── forks of lightning crawling the shaft ──────────────────
            if (c.detail >= 2) { /* spared at low fidelity */ }
            else if (top > 0.5) {
                // The seed changes every 2 s, so the forks hold one shape for 2 s and then jump to
                // another.
                long bs = Noise.mixSeed(seed, (long) (t / 2.0));
                for (int i = 0; i < 2; i++) {
                    double ang = hash(bs, i) * Math.PI * 2;
                    double y0 = top * 0.10 * hash(bs, i + 5);
                    double y1 = top * (0.50 + 0.45 * hash(bs, i + 7));
                    double rr = R * 1.15;
                    double[] p0 = {x + Math.cos(ang) * rr, y + y0, z + Math.sin(ang) * rr};
                    double[] p1 = {x + Math.cos(ang + 1.2) * rr, y + y1,
                            z + Math.sin(ang + 1.2) * rr};
                    Draw3D.lightning(c, c.add, p0, p1, bs + i * 31L, 0.025,
                            Pal.light(color, 0.4f), over * 0.8f, 1);
                }
            }

            // ── embers rising on the heat of the pillar ────────────────
            int nr = c.detail >= 2 ? 3 : 7;
            for (int i = 0; i < nr; i++) {
                long s = Noise.mixSeed(seed, i + 90);
                // Each ember starts within the first 4 s and lives 14 s.
                double u = t - hash(s, 0) * 4.0;
                if (u < 0) continue;
                double k = u / 14.0;
                if (k >= 1) continue;
                double ang = hash(s, 1) * Math.PI * 2 + u * 0.25;
                double rr = R * (1.5 + 0.8 * hash(s, 2)) * (1 - 0.4 * k);
                double sz = (0.05 + 0.07 * hash(s, 3)) * (1 - Draw3D.easeIn(k));
                Frame f = Frame.at(x + Math.cos(ang) * rr,
                        y + H * 0.9 * Draw3D.easeIn(k) + 0.1, z + Math.sin(ang) * rr)
                        .rotY(u * 25 + i * 50).rotX(u * 31);
                inkedBox(c, c.solid, f, -sz, -sz * 0.8, -sz, sz, sz * 0.8, sz,
                        Pal.mix(0x8C847A, tone(color), 0.3f), inkC, 1f, iw * 0.7, 20);
            }

            // ── smoke puffs billowing around the base ──────────────────
            int np = c.detail >= 2 ? 3 : (c.detail == 1 ? 5 : 6);
            double[][] puffs = new double[np][];
            for (int i = 0; i < np; i++) {
                long s = Noise.mixSeed(seed, i + 120);
                // Every puff shares this u. Before 0.5 s all rows of puffs stay null when passed
                // to cloud.
                double u = t - 0.5;
                if (u < 0) continue;
                double k = u / (life - 0.5);
                double ang = Math.PI * 2 * i / np + sgn(s, 0) * 0.35;
                double d = R * 1.6 + (0.6 + 1.4 * Draw3D.easeOut(u / 10.0))
                        * (0.8 + 0.4 * hash(s, 1));
                double pr = (0.3 + 0.2 * hash(s, 2)) * Draw3D.easeOut(u / 5.0)
                        * (1 - Draw3D.easeIn(Draw3D.clamp01((k - 0.35) / 0.65)));
                puffs[i] = new double[]{x + Math.cos(ang) * d,
                        y + pr * 0.6 + 0.1 * u * 0.1, z + Math.sin(ang) * d, pr};
            }
            int light = Pal.mix(0xF6F2EC, paper(color), 0.4f);
            int shade = Pal.mix(0xB4ABA0, tone(color), 0.35f);
            cloud(c, puffs, light, shade, inkC, over, iw * 1.1);

            // a sky-flare as it lights
            if (t < 3.5) {
                // Falls linearly from 1 at t = 0 to 0 at t = 3.5 s.
                float f = (float) (1 - t / 3.5);
                Draw3D.flare(c, c.add, x, y + 0.4, z, 2.4 + R * 2.0, 0xFFFFFF, f);
                Draw3D.starburst(c, c.add, x, y + 0.5, z, 2.0 + R * 2.0, 14, color, f,
                        seed * 0.2, seed);
            }
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  Star Streak
    // ════════════════════════════════════════════════════════════════

    /**
     * A star streaking from one point to another, trailing a forked ink stroke and
     * sparkles scattered along its path, and flaring where it lands.
     */
    public static final class StarStreak extends Effect3D {
        private static final double TRAVEL = 5.0;
        private final double[] from, to, dir;
        private final double len;
        private final int color;
        private final long seed;

        public StarStreak(double start, double[] from, double[] to, int color, long seed) {
            super(start, 12);
            // Copied, so later changes to the caller's arrays do not move the path.
            this.from = from.clone();
            this.to = to.clone();
            double[] d = Frame.sub(this.to, this.from);
            this.len = Frame.len(d[0], d[1], d[2]);
            // A zero-length path would normalize a zero vector. It falls back to straight down, so
            // perp() below still gets a unit direction.
            this.dir = len < 1e-6 ? new double[]{0, -1, 0} : Frame.norm(d[0], d[1], d[2]);
            this.color = color;
            this.seed = seed;
        }

        @Override public double distSq(Ctx c) {
            double[] m = Frame.lerp(from, to, 0.6);
            return c.distSq(m[0], m[1], m[2]);
        }

        /** Travel fraction over the first 5 s of life. */
        private double travel(double t) {
            // The 5.0 here, TRAVEL and the 5.0 in inverse must stay equal, or sparkles appear
            // before or after the head passes them.
            double u = Draw3D.clamp01(t / 5.0);
            return 0.2 * u + 0.8 * u * u;          // starts slow, speeds up toward the target
        }

        @Override public void render(Ctx c, double t) {
            final double e = travel(t);
            final double[] head = Frame.lerp(from, to, e);
            final double gone = Draw3D.clamp01((t - TRAVEL) / (life - TRAVEL));
            // Fade-in starts at 0.15 and is full by t ≈ 0.51 s. Fade-out runs from landing (t = 5)
            // to the end of life (t = 12).
            final float over = (float) ((1 - Draw3D.easeIn(gone)) * Draw3D.clamp01(t / 0.6 + 0.15));
            if (over <= 0.01f) return;

            final int inkC = ink(color);
            final int pap = paper(color);
            final double iw = inkW(c, head[0], head[1], head[2], 0.040);
            final double[][] pp = perp(dir);

            // ── the forked ink trail ──────────────────────────────────────────
            // Trail grows with distance traveled, then shrinks after landing.
            double back = Math.min(7.5, 2.5 + len * e) * (1 - 0.8 * Draw3D.easeOut(gone));
            // At least 8 points, so (n − 1) is never zero and the forks keep their curve at low
            // segment counts.
            int n = Math.max(8, c.seg(16));
            for (int h = 0; h < 3; h++) { // core + two forks
                double[][] pts = new double[n][];
                double side = h == 0 ? 0 : (h == 1 ? 1 : -1);
                for (int i = 0; i < n; i++) {
                    double s = (double) i / (n - 1);
                    double[] p = Frame.add(head, dir, -back * s);
                    // Spread grows with s², so the forks leave the core at the head (s = 0) and
                    // splay to about 0.32 at the tail.
                    double spread = side * 0.32 * s * s + side * 0.05 * Math.sin(s * 10 - t * 1.5) * s;
                    double wav = 0.06 * Math.sin(s * 8 - t * 1.2 + h) * s;
                    pts[i] = new double[]{
                            p[0] + pp[0][0] * spread + pp[1][0] * wav,
                            p[1] + pp[0][1] * spread + pp[1][1] * wav,
                            p[2] + pp[0][2] * spread + pp[1][2] * wav};
                }
                double w = h == 0 ? 0.85 : 0.30;
                double[] ws = new double[n];
                for (int i = 0; i < n; i++) {
                    double s = (double) i / (n - 1);
                    // Every width tapers to 0 at the tail. Forks also ramp in over the first
                    // quarter, so they do not start at full width on the head.
                    ws[i] = w * Math.pow(1 - s, 1.2) * (h == 0 ? 1 : Math.min(1, s * 4));
                }
                stroke(c, pts, ws, h == 0 ? color : pap, inkC, over, iw, h == 0 ? 0.9f : 0.5f);
            }

            // ── sparkles along the whole line ──────────────────────────────────
            int ns = c.detail >= 2 ? 5 : 12;
            for (int i = 0; i < ns; i++) {
                long s = Noise.mixSeed(seed, i + 20);
                // Each sparkle appears once the head has passed its point on the line.
                double u = hash(s, 0) * 0.95;
                double passed = t - inverse(u);
                // Sparkles live 7 s after being passed. The size factor (1 − passed/7) reaches 0
                // at that limit.
                if (passed < 0 || passed > 7) continue;
                double[] p = Frame.lerp(from, to, u);
                // Each mote scatters off the line in its own direction, twinkling.
                double ang = hash(s, 1) * Math.PI * 2;
                double off = 0.25 + 0.7 * hash(s, 2);
                p = new double[]{
                        p[0] + (pp[0][0] * Math.cos(ang) + pp[1][0] * Math.sin(ang)) * off,
                        p[1] + (pp[0][1] * Math.cos(ang) + pp[1][1] * Math.sin(ang)) * off,
                        p[2] + (pp[0][2] * Math.cos(ang) + pp[1][2] * Math.sin(ang)) * off};
                double tw = Math.abs(Math.sin(passed * 1.3 + i));
                double sz = (0.10 + 0.12 * hash(s, 3)) * (1 - passed / 7.0) * (0.6 + 0.4 * tw);
                double[][] b = Draw3D.billboard(c, p[0], p[1], p[2]);
                double[] sp = sparkle(sz);
                // The grown ink outline is drawn first and the fill over it. Swapping the order
                // hides the fill.
                bbFan(c, c.alpha, p[0], p[1], p[2], b, grow(sp, iw * 0.7, 2.5), 1, inkC, inkA(over));
                bbFan(c, c.alpha, p[0], p[1], p[2], b, sp, 1, pap, over);
            }

            // ── the star rotating at the head ─────────────────────────────────
            double[][] b = Draw3D.billboard(c, head[0], head[1], head[2]);
            double sr = 0.85 * (1 + 0.08 * Math.sin(t * 3.0))
                    * (t >= TRAVEL ? (1 + 1.2 * Draw3D.easeOut(gone)) : 1); // swells once it lands
            double spin = t * 0.8;
            double[] star = Draw3D.star(sr, sr * 0.45, spin);
            bbFan(c, c.alpha, head[0], head[1], head[2], b, grow(star, iw * 1.4, 2.2),
                    1, inkC, inkA(over));
            bbFan(c, c.alpha, head[0], head[1], head[2], b, star, 1, pap, over);
            bbFan(c, c.alpha, head[0], head[1], head[2], b,
                    Draw3D.star(sr * 0.58, sr * 0.26, spin), 1, Pal.vivid(color), over);
            bbFan(c, c.add, head[0], head[1], head[2], b,
                    Draw3D.polygon(c.seg(14), sr * 0.20, 0), 1, 0xFFFFFF, over);
            // A bright four-point flash crossing the star.
            double cr = sr * 2.4;
            // Same layout as sparkle(): eight x,y pairs alternating tip and waist, here with a
            // waist of only 0.06·sr.
            double[] cross = {cr, 0, sr * 0.06, sr * 0.06, 0, cr, -sr * 0.06, sr * 0.06,
                    -cr, 0, -sr * 0.06, -sr * 0.06, 0, -cr, sr * 0.06, -sr * 0.06};
            bbFan(c, c.add, head[0], head[1], head[2], b, cross, 1, 0xFFFFFF, over * 0.9f);
            Draw3D.flare(c, c.add, head[0], head[1], head[2], sr * 3.0, color, over * 0.55f);

            // The speed lines right behind the star
            speedLines(c, Frame.add(head, dir, -back * 0.4), dir, 0.9, back * 0.5,
                    c.detail >= 2 ? 5 : 11, t, 0.4, inkC, over * 0.9f, iw * 0.8, seed + 9);

            // A soft light left at the end where it lands
            if (t > TRAVEL - 0.5 && t < TRAVEL + 3.0) {
                // Fades from 1 at t = 4.5 s to 0 at t = 8 s.
                float f = (float) (1 - Draw3D.clamp01((t - TRAVEL + 0.5) / 3.5));
                Draw3D.flare(c, c.add, to[0], to[1], to[2], 2.6, 0xFFFFFF, f);
            }
        }

        /** Inverse of {@link #travel}: the time at which the head sat `u` along the line. */
        private double inverse(double u) {
            // solves 0.2·t + 0.8·t² = u for t in [0,1]
            double t = (-0.2 + Math.sqrt(0.04 + 3.2 * u)) / 1.6; // in [0,1] of the travel span
            return t * 5.0;                                     // back to seconds
        }
    }

    /** Four-point sparkle outline used for the motes scattered along a streak. */
    static double[] sparkle(double r) {
        double i = r * 0.22;
        return new double[]{r, 0, i, i, 0, r, -i, i, -r, 0, -i, -i, 0, -r, i, -i};
    }


    /** Palm charge: ki gathering in the caster's forward hand. Follows the
     *  caster through the anchor and fades out at the end of its life. */
    public static final class PalmCharge extends Effect3D {

        private final int who;
        private final int color;
        private double[] last;

        public PalmCharge(double start, int entityId, double life, int color) {
            super(start, life);
            who = entityId;
            this.color = color;
            anchor = entityId;                 // <- follow that mover
            fadeOut = 3.0;
        }

        @Override public double distSq(Ctx c) {
            // Until a hand position has been seen, the distance is reported as 0.
            return last == null ? 0 : c.distSq(last[0], last[1], last[2]);
        }

        @Override public void render(Ctx c, double age) {
            Body b = c.body(who);
            if (b != null) {
                // last is kept when the body is gone, so the effect stays at the last known palm
                // for the rest of its life.
                last = b.hand(true, 0.45);   // forward-positioned palm
            }
            if (last == null) {
                return;
            }
            double[] p = last;
            float dim = selfDim(c, who);     // see selfDim()
            float a = Draw3D.fade(age, life, 1.5, 2.0) * cutFade(c) * dim;
            if (a <= 0.01f) {
                return;
            }
            int inkC = ink(color);
            double iw = inkW(c, p[0], p[1], p[2], 0.030);
            // Grow-in time is life - 2 but never under 2: with life 10, k reaches 1 at age 8; with
            // life 3, it reaches 1 at age 2. The floor also keeps the divisor positive for short
            // lives.
            double k = Draw3D.easeOut(Draw3D.clamp01(age / Math.max(2.0, life - 2.0)));  // grow-in
            double r = (0.070 + 0.300 * k) * (1 + 0.06 * Math.sin(age * 1.9));
            long seed = Noise.mixSeed(who, 31L);
            // Inward-rushing energy filaments converging on the palm.
            int ln = c.detail >= 2 ? 6 : 14;
            for (int i = 0; i < ln; i++) {
                long s = Noise.mixSeed(seed, i);
                // The phase wraps from 1 back to 0 and the filament jumps from near back to far;
                // la below is sin(pi*ph), which is zero at both ends, so the jump is not visible.
                double ph = (hash(s, 0) + age * (0.09 + 0.04 * hash(s, 1))) % 1.0;  // 0 far -> 1 near
                double th = hash(s, 2) * Math.PI * 2;
                double el = sgn(s, 3) * 1.1;
                double[] d = {Math.cos(th) * Math.cos(el), Math.sin(el), Math.sin(th) * Math.cos(el)};
                double dist = r + 2.2 * (1 - Draw3D.easeIn(ph));
                double l = 0.35 + 0.50 * (1 - ph);
                double[] q0 = Frame.add(p, d, dist);
                double[] q1 = Frame.add(p, d, dist + l);
                float la = (float) Math.sin(Math.PI * ph) * a;   // fade at near/far
                if (i % 2 == 0) {                // even -> ink, bold
                    strip(c, c.alpha, new double[][]{q0, q1}, new double[]{iw * 1.8, 0}, inkC, la);
                } else {                         // odd -> light, additive
                    strip(c, c.add, new double[][]{q0, q1}, new double[]{0.05, 0}, Pal.light(color, 0.5f), la);
                }
            }
            // Flickering spikes radiating from the core.
            int sp = c.detail >= 2 ? 5 : 10;
            for (int i = 0; i < sp; i++) {
                long s = Noise.mixSeed(seed, i + 40);
                double th = hash(s, 0) * Math.PI * 2 + age * 0.1;
                double el = sgn(s, 1) * 1.2;
                double[] d = {Math.cos(th) * Math.cos(el), Math.sin(el), Math.sin(th) * Math.cos(el)};
                double fl = 0.5 + 0.5 * Math.sin(age * (1.4 + hash(s, 2)) + i);
                double l = r * (0.5 + 0.7 * fl) * k;
                // k is 0 at age 0, so every spike is skipped at first and they appear as the core
                // grows.
                if (l < 0.02) {
                    continue;
                }
                kiCone(c, Frame.add(p, d, r * 0.75), Frame.add(p, d, r + l), r * 0.22,
                        Math.min(6, c.seg(6)), Pal.light(color, 0.5f), inkC, a, iw * 0.7, 4);
            }
            // Ink outline behind the core.
            double[][] bb = Draw3D.billboard(c, p[0], p[1], p[2]);
            bbFan(c, c.alpha, p[0], p[1], p[2], bb, Draw3D.polygon(c.seg(24), 1, 0), r * 1.05 + iw, inkC, inkA(a));
            // The ki core + a shell + halo.
            Draw3D.energyBall(c, c.alpha, p[0], p[1], p[2], r, 0xFFFFFF,
                    Pal.light(color, 0.30f), Pal.vivid(color), a, 1f, seed);
            Draw3D.flare(c, c.add, p[0], p[1], p[2], r * 3.2 + 0.3, color, a * 0.7f);
            Draw3D.shell(c, c.add, p[0], p[1], p[2], r * 1.18, Pal.vivid(color), 0f, a * 0.5f, 0.6f);
            // Spinning charge rails (ink + light).
            for (int i = 0; i < 2; i++) {
                Frame f = Frame.at(p[0], p[1], p[2]).rotX(60 + i * 55).rotY(age * (14 + i * 9) + i * 90);
                double rr = r * (1.6 + 0.25 * i) + 0.05;
                Draw3D.ring(c, c.alpha, f, rr - iw, rr + iw, inkC, a * 0.8f, a * 0.8f);   // ink band
                Draw3D.band(c, c.add, f, rr, 0.05 + r * 0.12, i == 0 ? 0xFFFFFF : color, a);  // core band
            }
            // Short arcs crackling out of the core.
            if (k > 0.15) {
                // The seed only changes when age crosses a multiple of 2 (ages 0 to 1.99 use step
                // 0), so arcs keep their shape for 2 time units instead of changing every frame.
                long bs = Noise.mixSeed(seed, (long) (age / 2.0) + 100);
                int bolts = c.detail >= 2 ? 1 : 3;
                for (int i = 0; i < bolts; i++) {
                    double th = hash(bs, i) * Math.PI * 2;
                    double el = sgn(bs, i + 9) * 1.2;
                    double rr = r * (2.2 + 0.8 * hash(bs, i + 3));
                    double[] q = {p[0] + Math.cos(th) * Math.cos(el) * rr,
                        p[1] + Math.sin(el) * rr, p[2] + Math.sin(th) * Math.cos(el) * rr};
                    // The arc starts r/rr of the way toward q, which is on the core surface. rr is
                    // at least 2.2r, so that fraction is at most about 0.45.
                    double[][] path = Draw3D.bolt(Frame.lerp(p, q, r / rr), q, bs + i * 13L,
                            3, 0.30);
                    strip(c, c.alpha, path, new double[]{iw * 2.6}, inkC, a);
                    strip(c, c.add, path, new double[]{0.035}, 0xFFFFFF, a);
                    Draw3D.ribbon(c, c.add, path, 0.14, color, a * 0.5f);
                }
            }
            // Floor glow under the caster.
            if (b != null) {
                Frame g = Frame.at(b.x, b.y + 0.04, b.z);
                Draw3D.band(c, c.add, g, 0.8 + 0.15 * Math.sin(age * 0.7), 0.35, color, 0.4f * a * (float) k);
            }
        }
    }

    /** Point-blank shot: a short tapered beam, a ball of light at the origin
     *  with a shell, rings along the beam, a dust cloud, flying shards and a
     *  brief burst. length = beam length, at least 1.5. */
    public static final class PointBlank extends Effect3D {

        private final double x;
        private final double y;
        private final double z;   // origin (world)
        private final double[] dir;               // unit forward
        private final double length;
        private final int color;
        private final long seed;

        public PointBlank(double start, double x, double y, double z, float yaw, double length,
                int color, long seed) {
            super(start, 18.0);
            this.x = x;
            this.y = y;
            this.z = z;
            dir = flatDir(yaw);
            // Beams shorter than 1.5 are lengthened to 1.5.
            this.length = Math.max(1.5, length);
            this.color = color;
            this.seed = seed;
        }

        @Override public double distSq(Ctx c) {
            // Measured to a point 40% along the beam.
            double tx = x + dir[0] * length * 0.4, tz = z + dir[2] * length * 0.4;
            return c.distSq(tx, y, tz);
        }

        // Radius profile along the beam: s=0 origin -> s=1 head, widening
        // toward the head.
        private static double cone(double s) {
            // Radius scale goes from 0.80 at the origin to 2.25 at the head. The max keeps pow off
            // negative inputs.
            return 0.80 + 1.45 * Math.pow(Math.max(0, s), 0.85);
        }

        @Override public void render(Ctx c, double age) {
            double L = length;   // beam length
            float a = Draw3D.fade(age, life, 0.4, 5.0);
            if (a <= 0.01f) {
                return;
            }
            int inkC = ink(color);
            int pap = paper(color);
            double[] p = {x, y, z};
            double iw = inkW(c, p[0], p[1], p[2], 0.045);    // ink width
            double reach = Draw3D.easeOut(age / 2.2);                // beam extends
            // Zero until age 5, full at age 13. After that rT is 0 and the beam block below is
            // skipped.
            double thin = Draw3D.easeIn(Draw3D.clamp01((age - 5.0) / 8.0)); // then thins out
            // The trunk loads over 1.5, is held, then thins with the term above.
            double rT = 0.60 * Draw3D.easeOut(age / 1.5) * (1 - thin);   // trunk radius (loading -> held -> gone)
            double[] head = Frame.add(p, dir, L * reach);
            double[][] pp = perp(dir);
            // ---- Dust cloud behind the origin that grows, drifts and fades ----
            if (age > 2.0) {
                int np = c.detail >= 2 ? 3 : c.detail == 1 ? 5 : 6;
                double[][] puffs = new double[np][];
                double t = age - 2.0;
                for (int i = 0; i < np; i++) {
                    long s = Noise.mixSeed(seed, i + 300);
                    double ang = hash(s, 0) * Math.PI * 2;
                    double off = 1.0 + 1.1 * Draw3D.easeOut(t / 8.0) * (0.6 + 0.6 * hash(s, 1));
                    // Puffs start 0.7 to 1.3 behind the origin and drift forward by at most 0.3.
                    double[] q = Frame.add(p, dir, -0.7 - 0.6 * hash(s, 2) + 0.3 * Draw3D.easeOut(t / 10.0));
                    // Puffs grow over the first 4 units of t, then shrink to nothing at t = 16.
                    // That is age 18, the end of life.
                    double pr = (0.28 + 0.18 * hash(s, 3)) * Draw3D.easeOut(t / 4.0)
                            * (1 - Draw3D.easeIn(Draw3D.clamp01((t - 4.0) / 12.0)));
                    puffs[i] = new double[]{
                        q[0] + (pp[0][0] * Math.cos(ang) + pp[1][0] * Math.sin(ang)) * off,
                        q[1] + (pp[0][1] * Math.cos(ang) + pp[1][1] * Math.sin(ang)) * off * 0.7 + 0.10 * t * 0.2,
                        q[2] + (pp[0][2] * Math.cos(ang) + pp[1][2] * Math.sin(ang)) * off, pr};
                }
                cloud(c, puffs, Pal.mix(0xF6F2EC, pap, 0.40f), Pal.mix(0xB4ABA0, tone(color), 0.35f),
                        inkC, a, iw);
            }
            // ---- The beam: a tapered tube that holds then thins ----
            if (rT > 0.02 && reach > 0.02) {
                // At least 6 points, so n - 1 below is never zero.
                int n = Math.max(6, c.seg(14));
                double[][] pts = new double[n][];
                double[] rad = new double[n];
                int[] cols = new int[n];
                float[] al = new float[n];
                for (int i = 0; i < n; i++) {
                    double s = (double) i / (n - 1);
                    pts[i] = Frame.add(p, dir, L * reach * s);
                    rad[i] = rT * cone(s) * (1 + 0.10 * Math.sin(s * 15 - age * 2.6)
                            + 0.05 * Math.sin(s * 31 + age * 1.7));
                    cols[i] = i % 2 == 0 ? color : Pal.light(color, 0.20f);
                    // Alpha drops to 55% at the head (s = 1).
                    al[i] = a * (float) (1 - 0.45 * s * s);    // fades toward the head
                }
                Tube tube = new Tube(pts, rad);
                tube.ki(c, c.seg(16), cols, al, inkC, iw, 0.55f, 0, n - 1);   // ink-outlined tube
                // ---- Slivers streaming along the beam surface ----
                int st = c.detail >= 2 ? 4 : 9;
                for (int h = 0; h < st; h++) {
                    long ss = Noise.mixSeed(seed, h + 200);
                    double ang = hash(ss, 0) * Math.PI * 2;
                    // u wraps around 1. sa = sin(pi*u) is zero at both ends, so slivers restart
                    // unseen.
                    double u = (hash(ss, 1) + age * (0.16 + 0.08 * hash(ss, 2))) % 1.0;
                    double s0 = u * reach;
                    // Clamped so a sliver never runs past the current head.
                    double s1 = Math.min(reach, s0 + 0.15 + 0.20 * hash(ss, 3));
                    int m = 4;
                    double[][] sp = new double[m][];
                    for (int i = 0; i < m; i++) {
                        double sk = s0 + (s1 - s0) * i / (m - 1);
                        // sk is divided by reach to map it back to cone's 0..1 range. The max
                        // keeps the divisor positive.
                        double rr = rT * cone(sk / Math.max(0.001, reach)) * 1.04;
                        double[] q = Frame.add(p, dir, L * sk);
                        sp[i] = new double[]{
                            q[0] + (pp[0][0] * Math.cos(ang) + pp[1][0] * Math.sin(ang)) * rr,
                            q[1] + (pp[0][1] * Math.cos(ang) + pp[1][1] * Math.sin(ang)) * rr,
                            q[2] + (pp[0][2] * Math.cos(ang) + pp[1][2] * Math.sin(ang)) * rr};
                    }
                    float sa = (float) Math.sin(Math.PI * u) * a;
                    // Every third sliver is a white additive streak. The rest are ink.
                    if (h % 3 == 0) {
                        strip(c, c.add, sp, spindle(m, rT * 0.18, 0), 0xFFFFFF, sa);
                    } else {
                        strip(c, c.alpha, sp, spindle(m, iw * 1.8, 0), inkC, sa * 0.8f);
                    }
                }
                // ---- Ball at the beam's head ----
                if (age < 9.0) {
                    // Follows the last tube radius, so the ball thins with the beam.
                    double hr = rad[n - 1] * 0.95;
                    double[][] b = Draw3D.billboard(c, head[0], head[1], head[2]);
                    bbFan(c, c.alpha, head[0], head[1], head[2], b, Draw3D.polygon(c.seg(20), 1, 0), hr * 1.05 + iw, inkC, inkA(a));
                    Draw3D.energyBall(c, c.alpha, head[0], head[1], head[2], hr, 0xFFFFFF,
                            Pal.light(color, 0.30f), Pal.vivid(color), a, 1f, seed);
                    Draw3D.flare(c, c.add, head[0], head[1], head[2], hr * 3.0, color, a * 0.6f);
                    Frame cap = Frame.up(head[0], head[1], head[2], dir[0], dir[1], dir[2]);
                    lathe(c, c.add, cap, new double[]{-hr * 0.8, 0, hr * 0.7, hr * 1.1},
                            new double[]{hr * 1.7, hr * 1.5, hr * 0.9, 0}, c.seg(14), 0, 0xFFFFFF, a * 0.6f, 1, 1);
                }
            }
            // ---- Ball of light at the origin ----
            double bk = Draw3D.easeOut(age / 3.5);
            // Full until age 2.5, zero at age 7.5.
            float ba = (float) (1 - Draw3D.clamp01((age - 2.5) / 5.0)) * a;
            if (ba > 0.01f) {
                double br = 0.30 + 0.75 * bk;
                double[][] b = Draw3D.billboard(c, p[0], p[1], p[2]);
                bbFan(c, c.alpha, p[0], p[1], p[2], b, Draw3D.polygon(c.seg(28), 1, 0), br * 1.04 + iw * 1.3, inkC, inkA(ba) * ba);
                Draw3D.energyBall(c, c.alpha, p[0], p[1], p[2], br, 0xFFFFFF,
                        Pal.light(color, 0.30f), Pal.vivid(color), ba, 1f, seed + 1);
                if (c.detail < 2) {
                    Draw3D.shell(c, c.add, p[0], p[1], p[2], br * 1.15, Pal.vivid(color), 0f, ba * 0.6f, 0.5f);
                }
            }
            // ---- Expanding shockwave rings along the beam ----
            int rings = c.detail >= 2 ? 2 : 3;
            for (int j = 0; j < rings; j++) {
                // Ring positions are fractions of the full length, not the current reach. Two
                // rings sit at 0.25 and 0.70; three sit at 0.15, 0.47 and 0.79.
                double u = rings == 2 ? 0.25 + 0.45 * j : 0.15 + 0.32 * j;
                // Rings start in turn at ages 0.3, 1.2 and 2.1.
                double born = 0.3 + j * 0.9;
                double t = age - born;
                if (t < 0) {
                    continue;
                }
                // Each ring expands and fades out over 8 units after it starts.
                double k = Draw3D.clamp01(t / 8.0);   // expand + fade
                float ra = (float) (1 - k) * a;
                if (ra <= 0.01f) {
                    continue;
                }
                double[] q = Frame.add(p, dir, L * u);
                Frame rf = Frame.up(q[0], q[1], q[2], dir[0], dir[1], dir[2]);
                // The base radius uses rT, so rings shrink as the trunk thins, while the expansion
                // term keeps growing. Later rings expand less.
                double rr = rT * cone(u) * 1.15 + 0.10 + (1.10 - .25 * j) * Draw3D.easeOut(k);
                Draw3D.ring(c, c.alpha, rf, rr + 0.10, rr + 0.10 + iw * 1.8, inkC, ra, ra);   // ink outline
                Draw3D.band(c, c.add, rf, rr, 0.32, color, ra);                  // body
                Draw3D.band(c, c.add, rf, rr * 0.98, 0.09, 0xFFFFFF, ra);        // hot core
            }
            // ---- Shards bursting off, arcing + falling ----
            int nch = c.detail >= 2 ? 5 : 12;
            for (int i = 0; i < nch; i++) {
                long s = Noise.mixSeed(seed, i + 100);
                // t is the same for every shard, so no shard is drawn before age 0.5.
                double t = age - 0.5;
                if (t < 0) {
                    continue;
                }
                // Mostly forward; every fourth shard is flung backward.
                double fwd = (i % 4 == 3) ? -0.40 : 0.60 + 0.40 * hash(s, 0);
                double ang = hash(s, 1) * Math.PI * 2;
                double spread = 0.40 + 0.60 * hash(s, 2);
                double[] d = Frame.norm(
                        dir[0] * fwd + (pp[0][0] * Math.cos(ang) + pp[1][0] * Math.sin(ang)) * spread,
                        dir[1] * fwd + (pp[0][1] * Math.cos(ang) + pp[1][1] * Math.sin(ang)) * spread + 0.20,
                        dir[2] * fwd + (pp[0][2] * Math.cos(ang) + pp[1][2] * Math.sin(ang)) * spread);
                double dist = 0.40 + (2.2 + 2.5 * hash(s, 3)) * Draw3D.easeOut(t / 9.0);
                // Size reaches zero at t = 14 and the shard is skipped after that.
                double sz = (0.06 + 0.08 * hash(s, 4)) * (1 - Draw3D.easeIn(Draw3D.clamp01(t / 14.0)));
                if (sz < 0.01) {
                    continue;
                }
                double[] q = Frame.add(p, d, dist);
                // Drop grows with t squared: at t = 10 the shard has fallen 0.6.
                q[1] -= 0.006 * t * t;   // fall
                Frame f = Frame.at(q[0], q[1], q[2]).rotY(t * 30 + i * 37).rotX(t * 22 + i * 11);
                inkedBox(c, c.alpha, f, -sz, -sz * 0.4, -sz * 0.7, sz, sz * 0.4, sz * 0.7, pap, inkC, a, iw * 0.7, 20);
                if (i % 3 == 0) {
                    Draw3D.flare(c, c.add, q[0], q[1], q[2], sz * 4, color, a * 0.6f);
                }
            }
            // ---- Brief flash and starburst at the origin ----
            if (age < 3.0) {
                // The flash fades linearly to zero over the first 3 time units.
                float f = (float) (1 - age / 3.0);
                Draw3D.flare(c, c.add, p[0], p[1], p[2], 3.4, 0xFFFFFF, f);
                Draw3D.starburst(c, c.add, p[0], p[1], p[2], 3.0 + age * 0.6, 14, color, f,
                        seed * 0.5, seed);
            }
        }
    }

    /* Mirage Ring. Figures appear one after another on a ring around the centre, each facing inwards.
     * A floor arc is drawn out over six seconds, and short ink arcs trail behind every figure.
     * Figures randomly flicker dimmer and jitter sideways; lower detail levels show fewer figures.
     */
    public static final class MirageRing extends Effect3D {
        private final double x, y, z;
        private final double radius;
        private final int count;
        private final int color;
        private final long seed;

        public MirageRing(double start, double x, double y, double z,
                          double radius, int count, int color, long seed, double life) {
            super(start, life);
            this.x = x; this.y = y; this.z = z;
            // The radius is at least 0.8 and count is clamped to 1..16, which bounds the per-frame
            // allocations in render.
            this.radius = Math.max(0.8, radius);
            this.count = Math.max(1, Math.min(16, count));
            this.color = color;
            this.seed = seed;
            this.fadeOut = 4.0;
        }

        @Override
        public double distSq(Ctx c) {
            return c.distSq(x, y + 0.9, z);
        }

        @Override
        public void render(Ctx c, double age) {
            int n = count;
            if (c.detail == 1) {
                // Detail 1 keeps about two thirds of the figures, and detail 2 and above keep
                // about half. It never goes below min(count, 4) or min(count, 3). For example,
                // count 9 gives 6 at detail 1 and 5 at detail 2.
                n = Math.max(Math.min(n, 4), (n * 2 + 2) / 3);
            } else if (c.detail >= 2) {
                n = Math.max(Math.min(n, 3), (n + 1) / 2);
            }
            float a = Draw3D.fade(age, life, 1.0, 5.0) * cutFade(c);
            // Nothing is drawn once the effect is almost invisible.
            if (a <= 0.01f) return;
            int inkC = ink(color);
            int pap = paper(color);

            double R = radius;
            double iw = inkW(c, x, y + 0.9, z, 0.035);
            double h = 1.8;
            double rot0 = hash(seed, 0) * Math.PI * 2;

            /* Floor: the outline arc is drawn out gradually, plus an inner ring that fades in with it */
            Frame g = Frame.at(x, y + 0.03, z);
            double draw = Draw3D.easeOut(age / 6.0);
            Draw3D.arc(c, c.alpha, g, R - iw, R + iw, rot0,
                rot0 + Math.PI * 2 * draw, inkC, a, a, c.seg(48));
            Draw3D.arc(c, c.add, g, R - 0.18, R + 0.18, rot0,
                rot0 + Math.PI * 2 * draw, color, 0f, a * 0.7f, c.seg(48));
            Draw3D.ring(c, c.alpha, g, R * 0.55, R * 0.55 + iw * 1.4,
                inkC, a * 0.7f * (float) draw, a * 0.7f * (float) draw);

            /* Figures: positions on the ring, drawn far to near; each one appears at its own time */
            double[] dist = new double[n];
            double[][] pos = new double[n][];
            for (int i = 0; i < n; i++) {
                double ang = rot0 + Math.PI * 2 * i / n;
                pos[i] = new double[]{x + Math.cos(ang) * R, y, z + Math.sin(ang) * R, ang};
                dist[i] = c.distSq(pos[i][0], pos[i][1] + h * 0.5, pos[i][2]);
            }
            // Drawing far to near lets nearer translucent figures cover farther ones.
            int[] order = farToNear(dist);
            for (int i : order) {
                // Figures appear at even steps across the same six seconds as the floor arc. For n
                // = 6, figure i appears at i seconds, in index order, not draw order.
                double appear = i * 6.0 / n;
                double since = age - appear;
                if (since < 0) continue;
                double ang = pos[i][3];
                double px = pos[i][0], pz = pos[i][2];
                // Each figure faces from its own spot towards the ring centre.
                float yaw = yawOf(x - px, z - pz);
                // The tick changes every half second. The per-figure offset of i * 3.7 keeps
                // figures from flickering in step, and each tick has a 28% chance of dimming.
                int tick = (int) Math.floor(age * 2.0 + i * 3.7);
                boolean dimF = Noise.hash(Noise.mixSeed(seed, tick * 31L + i)) < 0.28;
                float fa = a * (float) Draw3D.clamp01(since / 1.2) * (dimF ? 0.35f : 1f);
                double jit = dimF ? sgn(seed, tick + i * 7) * 0.06 : 0;

                // This is the ring tangent at the figure's angle, so the jitter moves it along the
                // ring and not towards the centre.
                double tx = -Math.sin(ang), tz = Math.cos(ang);
                Frame f = Frame.yaw(px + tx * jit, y, pz + tz * jit, yaw);
                double[] pose = (i % 2 == 0) ? GUARD : GUARD_B;
                figure(c, c.alpha, f, h, pose, pap, inkC, fa, iw);
                if (c.detail == 0) {
                    Draw3D.ghost(c, f, h, pose, color, fa * 0.6f);
                } else if (c.detail == 1) {
                    Draw3D.humanoid(c, c.add, f, h * 1.03, pose, color, fa * 0.24f, 1);
                }

                /* Emergence: a vertical streak through the figure and a flare at its middle, fading over three seconds */
                if (since < 3.0) {
                    float sa = (float) (1.0 - since / 3.0) * a;
                    double[][] line = {{px, y - 0.2, pz}, {px, y + h * 0.55, pz},
                        {px, y + h * 1.3, pz}};
                    strip(c, c.alpha, line, new double[]{0, 0.16 + iw * 2.0, 0},
                        inkC, sa);
                    strip(c, c.add, line, new double[]{0, 0.16, 0}, 0xFFFFFF, sa);
                    Draw3D.flare(c, c.add, px, y + h * 0.55, pz, 1.1, color, sa * 0.8f);
                }

                /* Motion arcs behind the figure along the ring; fewer at lower detail, re-rolled every two seconds */
                int ls = c.detail >= 2 ? 1 : (c.detail == 1 ? 2 : 3);
                for (int k = 0; k < ls; k++) {
                    // The whole part of age / 2 only changes every two seconds, so each arc keeps
                    // its shape for two seconds and then jumps to a new one.
                    long s = Noise.mixSeed(seed, i * 17 + k + (long) (age / 2.0) * 101L);
                    double hy = y + h * (0.3 + 0.27 * k + 0.08 * sgn(s, 0));
                    double back = 0.35 + 0.4 * hash(s, 1);
                    double l = 0.5 + 0.7 * hash(s, 2);
                    double rr = R + sgn(s, 3) * 0.15;
                    // Dividing an arc length by R gives an angle. The trail starts 0.35 to 0.75
                    // units behind the figure, runs 0.5 to 1.2 units further, and always trails
                    // towards decreasing angle.
                    double a0 = ang - back / R, a1 = a0 - l / R;
                    double[][] arc = new double[4][];
                    for (int q = 0; q < 4; q++) {
                        double aq = a0 + (a1 - a0) * q / 3.0;
                        arc[q] = new double[]{x + Math.cos(aq) * rr, hy, z + Math.sin(aq) * rr};
                    }
                    strip(c, c.alpha, arc, taper(4, iw * 2.2, 0), inkC, fa);
                }
            }
        }
    }

    /* GhostStrike. A figure lunges forward in the strike pose, trailed by fading afterimages,
     * with speed lines streaming back from it and a flash with an expanding ring in front.
     */
    public static final class GhostStrike extends Effect3D {
        private final double x, y, z;
        private final float yaw;
        private final double[] dir;
        private final int color;
        private final long seed;

        public GhostStrike(double start, double x, double y, double z, float yaw, int color, long seed) {
            super(start, 9.0);
            this.x = x; this.y = y; this.z = z;
            this.yaw = yaw;
            this.dir = flatDir(yaw);
            this.color = color;
            this.seed = seed;
        }

        @Override
        public double distSq(Ctx c) {
            return c.distSq(x + dir[0], y + 0.9, z + dir[2]);
        }

        @Override
        public void render(Ctx c, double age) {
            int inkC = ink(color);
            int pap = paper(color);
            double h = 1.8;
            double iw = inkW(c, x, y + 0.9, z, 0.035);

            double lunge = 1.5 * Draw3D.easeOut(age / 3.0);
            double[] f = dir;
            // This is the horizontal vector at right angles to the lunge direction, used for
            // sideways offsets.
            double[] r = {-f[2], 0, f[0]};
            double fx = x + f[0] * lunge, fz = z + f[2] * lunge;

            float in = (float) Draw3D.clamp01(age / 0.8);
            // The figure fades in over 0.8 s, stays full until 2.5 s and is gone at 6.0 s.
            float body = (float) (1.0 - Draw3D.clamp01((age - 2.5) / 3.5)) * in;

            /* Afterimages: two ghosts behind the lunge, the farther one fainter */
            if (age < 4.0) {
                // The farther ghost is drawn first. At 0.55 and 1.1 units behind the lunge, it
                // starts at alpha 0.175 and the nearer one at 0.35, and both reach zero at 4 s.
                for (int k = 2; k >= 1; k--) {
                    double back = lunge - 0.55 * k;
                    float ga = (float) (0.35 / k) * (float) (1.0 - age / 4.0) * in;
                    Draw3D.ghost(c, Frame.yaw(x + f[0] * back, y, z + f[2] * back, yaw),
                        h, STRIKE, color, ga);
                }
            }
            /* Main figure with a glow overlay, fading out after the lunge */
            if (body > 0.01f) {
                Frame fr = Frame.yaw(fx, y, fz, yaw);
                figure(c, c.alpha, fr, h, STRIKE, pap, inkC, body, iw);
                Draw3D.ghost(c, fr, h, STRIKE, color, body * 0.7f);
            }

            /* Speed lines: thin strokes streaming back from the figure; every third one in the effect colour */
            int m = c.detail >= 2 ? 7 : 15;
            double tk = Draw3D.clamp01((age - 1.0) / 7.0);
            // tk runs from 0 at 1 s to 1 at 8 s. The sine peaks near 3.9 s and returns to zero at
            // tk = 1/1.2 (about 6.8 s), after which no lines are drawn.
            float la = (float) Math.sin(Math.PI * Math.min(1.0, tk * 1.2));
            if (la > 0.01f) {
                for (int j = 0; j < m; j++) {
                    long s = Noise.mixSeed(seed, j);
                    // Line heights spread evenly over 6%..96% of the figure. For m = 15, the
                    // lowest is at 9%.
                    double hy = y + h * (0.06 + 0.9 * (j + 0.5) / m) + sgn(s, 0) * 0.04;
                    double ox = sgn(s, 1) * 0.28;
                    // Lines between 62% and 80% of the height on the negative side of r start 0.6
                    // further forward.
                    double front = 0.15 + 0.25 * hash(s, 2)
                        + (hy - y > h * 0.62 && hy - y < h * 0.8 && ox < 0 ? 0.6 : 0);
                    double l = (0.3 + 2.2 * hash(s, 3) * hash(s, 5))
                        * Draw3D.easeOut(tk * (1.2 + 0.8 * hash(s, 6)));
                    // From 3 s on, all lines slide back 0.25 units per second.
                    double drift = Math.max(0, age - 3.0) * 0.25;
                    double[] p0 = {fx + f[0] * (front - drift) + r[0] * ox, hy,
                        fz + f[2] * (front - drift) + r[2] * ox};
                    double[] p1 = {p0[0] - f[0] * l, hy, p0[2] - f[2] * l};
                    // Widths narrow to 40% by the end of tk.
                    double w = (0.05 + 0.06 * hash(s, 4)) * (1.0 - 0.6 * tk);

                    double[][] ribbon = {p0, Frame.lerp(p0, p1, 0.3), p1};
                    stroke(c, ribbon, new double[]{w, w * 0.8, 0},
                        j % 3 == 0 ? color : pap, inkC, la, iw * 0.8, 0.6f);
                }
            }
            /* Impact: a flash and an expanding ring in front of the figure */
            if (age > 1.8 && age < 5.5) {
                // The flash fades linearly from 1 to 0 over the window from 1.8 s to 5.5 s, while
                // the ring grows from 0.2 to 0.75.
                float ha = (float) (1.0 - (age - 1.8) / 3.7);
                double[] hp = {fx + f[0] * 0.95, y + h * 0.7, fz + f[2] * 0.95};
                Draw3D.flare(c, c.add, hp[0], hp[1], hp[2], 1.1, 0xFFFFFF, ha);
                Frame ring = Frame.up(hp[0], hp[1], hp[2], f[0], f[1], f[2]);
                double rr = 0.2 + 0.55 * Draw3D.easeOut((age - 1.8) / 3.7);
                Draw3D.ring(c, c.alpha, ring, rr, rr + iw * 1.6, inkC, ha, ha);
                Draw3D.band(c, c.add, ring, rr - 0.05, 0.18, color, ha);
            }
        }
    }

    // ================================================================ Dragon Coil

    /* DragonCoil. Follows an attacker and a victim; their positions stop updating once the effect
     * has progressed far enough, or, for the attacker, once it jumps more than two blocks at once.
     */
    /**
     * A dragon that coils up around the attacker, strikes through the victim,
     * spirals up over them and bursts at the top of its path.
     */
    public static final class DragonCoil extends Effect3D {
        private final int attacker;
        private final int victim;
        private final int color;
        private final long seed;
        private double[] aPos;
        private double aH = 1.8;
        private double aW = 0.6;
        private double[] vPos;
        private double vH = 1.8;
        private double vW = 0.6;
        private double[] aFwd = {0.0, 0.0, 1.0};
        private boolean aLock;
        private boolean vLock;

        public DragonCoil(double start, int attackerId, int victimId, double life, int color, long seed) {
            super(start, life);
            this.attacker = attackerId;
            this.victim = victimId;
            this.color = color;
            this.seed = seed;
            this.anchor = attackerId;
            this.fadeOut = 5.0;
        }

        @Override
        public double distSq(Ctx c) {
            // Before the attacker is first seen, the distance is zero. Without a victim, the
            // attacker's position alone is used.
            if (aPos == null) return 0.0;
            double[] v = vPos != null ? vPos : aPos;
            return c.distSq((aPos[0] + v[0]) * 0.5, (aPos[1] + v[1]) * 0.5 + 1.2, (aPos[2] + v[2]) * 0.5);
        }

        /* Updates the tracked bodies; f is the effect's progress */
        private void track(Ctx c, double f) {
            Body a = c.body(attacker);
            if (a != null && !aLock) {
                double[] p = {a.x, a.y, a.z};
                // A jump of more than 2 units locks the attacker at its previous position, size
                // and facing.
                if (aPos != null && Frame.len(p[0] - aPos[0], p[1] - aPos[1], p[2] - aPos[2]) > 2.0) {
                    aLock = true;
                } else {
                    aPos = p;
                    aH = a.height;
                    aW = a.width;
                    aFwd = a.forward();
                }
            }
            // The attacker is locked at 30% progress and the victim at 62%. A lock is only set
            // after a position exists, and nothing here clears it.
            if (f >= 0.3 && aPos != null) {
                aLock = true;
            }
            Body v = c.body(victim);
            // The victim has no jump check. A missing body keeps the last known values, or the 1.8
            // by 0.6 defaults.
            if (v != null && !vLock) {
                vPos = new double[]{v.x, v.y, v.z};
                vH = v.height;
                vW = v.width;
            }
            if (f >= 0.62 && vPos != null) {
                vLock = true;
            }
        }

        @Override
        public void render(Ctx c, double age) {
            double f = Draw3D.clamp01(age / life);
            track(c, f);
            // With neither position known nothing is drawn; a missing attacker is placed 2.5 units
            // along -x from the victim.
            if (aPos == null) {
                if (vPos == null) return;
                aPos = new double[]{vPos[0] - 2.5, vPos[1], vPos[2]};
            }
            // A missing victim is placed 3 units ahead along the horizontal part of the attacker's
            // facing.
            if (vPos == null) vPos = new double[]{aPos[0] + aFwd[0] * 3, aPos[1], aPos[2] + aFwd[2] * 3};
            float a = Draw3D.fade(age, life, 2, 3) * cutFade(c);
            // The local player's own attacker is dimmed to 35% during the coil so it does not fill
            // a first-person view.
            if (attacker == c.self && c.firstPerson && f < 0.45) a *= 0.35F;
            if (a <= 0.01F) return;

            // Attacker height over 1.8, held in [0.8, 2.0]: a 1.8-tall attacker gives 1.0, a
            // 4.5-tall one is capped at 2.0.
            double S = Math.max(0.8, Math.min(2.0, aH / 1.8));          // ki scale
            int inkC = ink(color);
            int pap = paper(color);
            double ax = aPos[0], ay = aPos[1], az = aPos[2];
            double vx = vPos[0], vy = vPos[1], vz = vPos[2];

            double[] toV = Frame.norm(vx - ax, 0, vz - az);
            // Within 0.3 units horizontally the direction to the victim is unreliable, so the
            // facing is used.
            if (Math.hypot(vx - ax, vz - az) < 0.3) toV = aFwd;
            double thV = Math.atan2(toV[2], toV[0]);

            // ---- the path: coil around the attacker, then through the victim ----
            ArrayList<double[]> ctl = new ArrayList<>();
            double Ra = aW * 0.5 + 0.95 * S;
            double turns = 1.45;
            // (int)(12 * 1.45) = 17 segments, so the coil has 18 control points.
            int hs = (int) (12 * turns);
            // the coil winds up to within 0.6 rad of the target, then releases
            double thE = thV - 0.6, thS = thE - turns * Math.PI * 2;
            for (int i = 0; i <= hs; i++) {
                double t = i / (double) hs;
                double th = thS + (thE - thS) * t;
                // Radius eases from 1.2*Ra to Ra over the first 18%, then wobbles by up to 8%.
                double rr = Ra * (t < 0.18 ? 1.2 - 0.2 * (t / 0.18) : 1 + 0.08 * Math.sin(t * 9));
                // Starts 0.9 below the feet and reaches ay + 0.2 at t = 0.18 on both branches, so
                // the height never jumps.
                double yy = t < 0.18 ? ay - 0.9 + 1.1 * (t / 0.18) : ay + 0.2 + aH * 1.12 * ((t - 0.18) / (1 - 0.18));
                ctl.add(new double[]{ax + Math.cos(th) * rr, yy, az + Math.sin(th) * rr});
            }
            int iHelix = ctl.size() - 1;
            // approach the target, pass through it, then loop up over it
            double vcy = vy + vH * 0.55;
            ctl.add(new double[]{vx - toV[0] * 1.4, vcy + 0.15, vz - toV[2] * 1.4}); // approach
            ctl.add(new double[]{vx, vcy, vz}); // contact
            int iV = ctl.size() - 1;
            double[] p2 = {vx + toV[0] * 2.2, vcy + 0.25, vz + toV[2] * 2.2};
            ctl.add(p2);
            int iP2 = ctl.size() - 1;
            int ss = 21; // the loop over the victim, narrowing as it rises
            double y2 = p2[1];
            // Starts at 1 because t = 0 would repeat p2 and give a zero-length segment.
            for (int i = 1; i <= ss; i++) {
                double t = i / (double) ss;
                // 1.75 turns while the radius shrinks from 2.2 to 0.95.
                double th = thV + t * 1.75 * Math.PI * 2;
                double rl = 2.2 + (0.95 - 2.2) * t;
                double yy = y2 + (vH + 2.4) * t; // rises above the victim's head
                ctl.add(new double[]{vx + Math.cos(th) * rl, yy, vz + Math.sin(th) * rl});
            }
            double topY = y2 + vH + 2.4;
            ctl.add(new double[]{vx, topY + 1.6, vz});
            ctl.add(new double[]{vx, topY + 4.2, vz});

            // ---- uniform Catmull-Rom, with arc-length param ----
            int nc = ctl.size();
            int sub = 4;
            // Every control point but the last gives sub samples; 44 control points give 43 * 4 +
            // 1 = 173 samples.
            int nd = (nc - 1) * sub + 1;
            double[][] path = new double[nd][];
            for (int j = 0; j < nc - 1; j++) {
                // Neighbour indices are clamped, so the end segments reuse their end point as the
                // missing neighbour.
                double[] p0 = ctl.get(Math.max(0, j - 1)), p1 = ctl.get(j), p3 = ctl.get(j + 1),
                        p4 = ctl.get(Math.min(nc - 1, j + 2));
                // Sample j*sub starts at control point j, which lets control indices be turned
                // into distances through D1.
                for (int k = 0; k < sub; k++) path[j * sub + k] = catmull(p0, p1, p3, p4, k / (double) sub);
            }
            // The inner loop stops short of k = sub, so the final sample is set here.
            path[nd - 1] = ctl.get(nc - 1);
            // Cumulative arc length, with D1[0] = 0.
            double[] D1 = new double[nd];
            for (int i = 1; i < nd; i++)
                D1[i] = D1[i - 1] + Frame.len(path[i][0] - path[i - 1][0], path[i][1] - path[i - 1][1],
                        path[i][2] - path[i - 1][2]);
            double dHelix = D1[iHelix * sub];
            double dV = D1[iV * sub];
            double dP2 = D1[iP2 * sub];
            double dEnd = D1[nd - 1] - 0.4;          // head stops short of the path end
            double L = 7 * S;

            // ---- head distance along the path: eased through the coil, then the shot ----
            double dh;
            if (f < 0.45) {
                double x = f / 0.45;
                // g runs from 0 at x = 0 to 1 at x = 1; at x = 0.5 it is 0.6125.
                double g = 0.55 * x + 0.45 * (1 - (1 - x) * (1 - x));    // ease-out into the release
                dh = 0.4 + (dHelix - 0.4) * g;
            } else {
                dh = shot(f, dHelix, dP2, dEnd);
            }
            // find the fraction at which the head reaches the victim
            double lo = 0.45, hi = 0.7;
            // 18 halvings narrow the 0.25-wide range to under 1e-6. This relies on shot growing
            // with f; if it stays below dV, fV ends at 0.7.
            for (int it = 0; it < 18; it++) {
                double mid = (lo + hi) * 0.5;
                if (shot(mid, dHelix, dP2, dEnd) < dV) lo = mid; else hi = mid;
            }
            double fV = (lo + hi) * 0.5;
            double ageV = fV * life;

            // ================================================================ the dragon itself
            double burstAt = 0.92 * life;
            // 0 until 92% of life, then rises to 1 at the end.
            double dis = Draw3D.clamp01((age - burstAt) / (life - burstAt));
            // At least 14 rings even at the lowest detail.
            int N = Math.max(14, c.seg(40));
            double sMax = 1 - dis;                    // body shortens after the burst
            ArrayList<double[]> bp = new ArrayList<>();
            ArrayList<Double> br = new ArrayList<>();
            double R0 = 0.38 * S;
            for (int i = 0; i < N; i++) {
                // s is 0 at the head and 1 at the tail.
                double s = i / (double) (N - 1);
                if (s > sMax) break;
                double d = dh - s * L;
                if (d < 0) break;                      // the rest of the body is not out yet
                double[] q = sample(path, D1, d);
                bp.add(q);
                // a neck swells to a chest by the head, then a long taper to a point
                double prof = (0.78 + 0.22 * Math.sin(Math.min(1, s / 0.25) * Math.PI * 0.5))
                        * (1 - 0.93 * smooth(0.30, 1.0, s));
                br.add(R0 * prof * (1 - 0.5 * dis));     // thins when it bursts
            }
            int n = bp.size();
            // Fewer than 3 rings draws nothing; later steps read pts[1] and need at least one
            // chunk.
            if (n < 3) return;
            double[][] pts = bp.toArray(new double[0][]);

            // sinuous sideways and vertical wave along the body
            for (int i = 1; i < n; i++) {
                // Divides by N - 1, as the ring loop does, so the wave keeps its place on the body
                // while it grows.
                double s = i / (double) (N - 1);
                double[] t = Frame.norm(pts[i - 1][0] - pts[i][0], pts[i - 1][1] - pts[i][1],
                        pts[i - 1][2] - pts[i][2]);
                double[] sd = Frame.cross(t, new double[]{0, 1, 0});
                double sl = Frame.len(sd[0], sd[1], sd[2]);
                // A vertical tangent has no sideways direction.
                if (sl < 1e-3) continue;
                // The sideways wave ramps in over the first 20% of the body, so the neck stays
                // still.
                double w = Math.sin(s * 13 - age * 0.8) * 0.13 * S * Math.min(1, s * 5);
                pts[i] = new double[]{pts[i][0] + sd[0] / sl * w, pts[i][1] + Math.cos(s * 9 - age * 0.6) * 0.06 * S,
                        pts[i][2] + sd[2] / sl * w};
            }
            double[] rad = new double[n];
            int[] cs = new int[n];
            for (int i = 0; i < n; i++) {
                rad[i] = br.get(i);
                // alternating colour bands every two rings
                cs[i] = (i / 2) % 2 == 0 ? color : Pal.light(color, 0.45F);
            }
            float[] al = {a};
            Tube tube = new Tube(pts, rad);
            double iw = inkW(c, pts[0][0], pts[0][1], pts[0][2], 0.04);
            int sides = c.seg(10);

            // body drawn in chunks plus the head, sorted far to near
            double[] hp = pts[0];
            double[] hf = Frame.norm(pts[0][0] - pts[1][0], pts[0][1] - pts[1][1], pts[0][2] - pts[1][2]);
            int chunk = 6;
            // With n = 40 this gives 7 chunks; dist has one extra slot, index nch, for the head.
            int nch = (n - 2) / chunk + 1;
            double[] dist = new double[nch + 1];
            for (int j = 0; j < nch; j++) {
                int m = Math.min(n - 1, j * chunk + chunk / 2);
                dist[j] = c.distSq(pts[m][0], pts[m][1], pts[m][2]);
            }
            // The head is sorted by a point 0.3*S ahead of it.
            dist[nch] = c.distSq(hp[0] + hf[0] * 0.3 * S, hp[1] + hf[1] * 0.3 * S, hp[2] + hf[2] * 0.3 * S);
            for (int j : farToNear(dist)) {
                if (j == nch) {
                    head(c, hp, hf, S * 1.3, age, a * (float) (1 - dis), inkC, pap, iw);
                    continue;
                }
                // Each chunk runs one ring into the next so neighbouring chunks leave no gap.
                int i0 = j * chunk, i1 = Math.min(n - 1, i0 + chunk + 1);
                tube.draw(c, c.alpha, sides, iw, new int[]{inkC}, al, 3, -1, i0, i1);
                tube.draw(c, c.alpha, sides, 0, cs, al, 4, 1, i0, i1);
                for (int i = Math.max(2, i0); i < i1; i++) {
                    if (i % 2 == 0 && c.detail < 2)
                        scaleArc(c, tube, i, rad[i] * 1.01, (i / 2) % 2 == 0 ? 0 : Math.PI / 6, inkC, a, iw * 0.7);
                }
                // dorsal fins along the spine every 3rd ring, alternating large and small
                for (int i = Math.max(3, i0); i < i1 && i < n - 4; i++) {
                    if (i % 3 == 0) {
                        boolean big = (i / 3) % 2 == 0;
                        dorsal(c, pts, rad, i, big ? 1.15 : 0.65, pap, inkC, a, iw * 0.8);
                    }
                }
                // two pairs of side fins
                int fA = Math.max(3, (int) (N * 0.10)), fB = (int) (N * 0.48);
                for (int fi : new int[]{fA, fB}) {
                    if (fi >= i0 && fi < i1 && fi < n - 2)
                        sideFins(c, pts, rad, fi, fi == fA ? 1.0 : 0.7, age, pap, inkC, a, iw * 0.8);
                }
            }
            // additive glow around the body
            double[] glow = new double[n];
            for (int i = 0; i < n; i++) glow[i] = rad[i] * 1.5 + 0.03;
            Draw3D.tube(c, c.add, pts, glow, new int[]{Pal.vivid(color)},
                    new float[]{a * 0.35F}, sides, 1);
            // sparks shed from the body
            int sparks = c.detail >= 2 ? 3 : 8;
            for (int i = 0; i < sparks; i++) {
                // The seed changes every 3 age units, so sparks respawn at new rings; ph is the
                // progress within that window.
                long s = Noise.mixSeed(seed, i + (long) (age / 3) * 53);
                int at = (int) (hash(s, 0) * (n - 1));
                double ph = (age / 3) % 1;
                double[] q = pts[at];
                double[] d = Frame.norm(sgn(s, 1), 0.6 + hash(s, 2), sgn(s, 3));
                double[] p0 = Frame.add(q, d, rad[at] + ph * 0.6), p1 = Frame.add(p0, d, -0.25);
                stroke(c, new double[][]{p0, p1}, new double[]{0.06, 0}, pap, inkC, a * (float) (1 - ph), iw * 0.6, 0);
            }

            // ================================================================ coil phase ring on the player
            if (f < 0.6) {
                // Full at f = 0.45 and gone at f = 0.6.
                float ga = a * (float) (1 - Draw3D.clamp01((f - 0.45) / 0.15));
                Frame g = Frame.at(ax, ay + 0.03, az);
                Draw3D.ring(c, c.alpha, g, Ra + 0.25, Ra + 0.25 + iw * 1.8, inkC, ga, ga);
                Draw3D.band(c, c.add, g, Ra + 0.1, 0.35, color, ga * 0.8F);
                Draw3D.sigil(c, c.add, g.copy().rotY(age * 3), Ra * 0.9, 5, color, ga * 0.6F, age * 0.05);
            }

            // ================================================================ impact
            // the hit lands at ageV = fV*life, when the head reaches the victim
            if (age >= ageV - 0.5 && age < ageV + 8) {
                double k = Draw3D.clamp01((age - ageV + 0.5) / 8.5);
                float fa = (float) (1 - k) * a;
                double[] vc = {vx, vcy, vz};
                Frame ring = Frame.up(vc[0], vc[1], vc[2], toV[0], toV[1], toV[2]);
                // impact ring expands as it fades
                double rr = 0.5 + 2.6 * Draw3D.easeOut(k);
                Draw3D.ring(c, c.alpha, ring, rr + 0.15, rr + 0.15 + iw * 2, inkC, fa, fa);
                Draw3D.band(c, c.add, ring, rr, 0.4, color, fa);
                Draw3D.band(c, c.add, ring, rr * 0.97, 0.12, 0xFFFFFF, fa);
                if (age < ageV + 3) {
                    // 1 at ageV - 0.5, falling to 0 at ageV + 3.
                    float fl = (float) (1 - (age - ageV + 0.5) / 3.5);
                    Draw3D.flare(c, c.add, vc[0], vc[1], vc[2], 3.0 * S, 0xFFFFFF, fl);
                    Draw3D.starburst(c, c.add, vc[0], vc[1], vc[2], 2.6 * S, 14, color, fl, seed * 0.1, seed);
                }
                // speed lines along the line of flight
                speedLines(c, Frame.add(vc, toV, 1.0), toV, 0.9 * S, 2.5, c.detail >= 2 ? 5 : 10,
                        age, 0.5, inkC, fa, iw, seed + 5);
            }

            // ================================================================ burst at the top
            if (dis > 0 || age > burstAt - 1) {
                double k = Draw3D.clamp01((age - burstAt + 1) / (life - burstAt + 1));
                float fa = (float) (1 - k);
                // The burst sits where the head stops, 0.4 short of the path end.
                double[] top = sample(path, D1, dEnd);
                Draw3D.flare(c, c.add, top[0], top[1], top[2], 2.0 + 3.0 * Draw3D.easeOut(k), 0xFFFFFF, fa);
                Draw3D.starburst(c, c.add, top[0], top[1], top[2], (2.0 + 3.0 * Draw3D.easeOut(k)) * S, 16, color, fa,
                        seed * 0.3, seed + 1);
                // shockwave
                Draw3D.shell(c, c.add, top[0], top[1], top[2], 0.4 + 2.4 * Draw3D.easeOut(k),
                        Pal.vivid(color), 0, fa * 0.7F, 0.40F);
                // a rising ki column
                Frame up = Frame.at(top[0], top[1] - 0.5, top[2]);
                double[] ys = {0, 1.5, 1.6 + 4.0 * Draw3D.easeOut(k)};
                double[] rs = {0.1 + 0.9 * (1 - k), 0.05 + 0.55 * (1 - k), 0};
                kiLathe(c, up, ys, rs, c.seg(16), color, inkC, fa, iw, 0.5F);
            }
        }

        /**
         * Draws the dragon's head at {@code hp} facing {@code fw}: horns, crest, jaw, skull,
         * cheek spikes and whiskers sorted far to near, then the eyes on top.
         */
        private void head(Ctx c, double[] hp, double[] fw, double S, double age, float a, int inkC, int pap, double iw) {
            // Skipped when nearly transparent.
            if (a <= 0.01F) {
                return;
            }
            Frame h = Frame.facing(hp[0], hp[1], hp[2], fw[0], fw[1], fw[2]).scale(S);
            int sides = c.seg(12);
            int col = color;
            // The jaw opens between 30° and 46° with a slow breathing cycle.
            double open = 30.0 + 16.0 * Math.max(0.0, Math.sin(age * 0.55));
            // Each part is queued with an anchor point so the parts can be painted back to front.
            List<Runnable> parts = new ArrayList<>();
            // This list stays parallel to parts. Every parts.add must be preceded by exactly one
            // at.add, or the sort paints the wrong part.
            List<double[]> at = new ArrayList<>();
            // horns
            for (int sd = -1; sd <= 1; sd += 2) {
                // The loop variable is copied because the lambda needs an effectively final value.
                int k = sd;
                at.add(h.point(k * 0.2, 0.5, -0.7));
                parts.add(() -> {
                    double[][] hpnt = {h.point(k * 0.12, 0.2, -0.18), h.point(k * 0.19, 0.42, -0.4),
                            h.point(k * 0.24, 0.58, -0.7), h.point(k * 0.22, 0.66, -1.0), h.point(k * 0.15, 0.7, -1.28)};
                    Tube horn = new Tube(hpnt, new double[]{0.085 * S, 0.07 * S, 0.05 * S, 0.03 * S, 0.004});
                    horn.draw(c, c.alpha, c.seg(8), iw, inkC, a, 3, -1);
                    horn.draw(c, c.alpha, c.seg(8), 0.0, pap, a, 20, 1);
                    RoutineFx.kiCone(c, h.point(k * 0.21, 0.5, -0.55), h.point(k * 0.3, 0.82, -0.5), 0.045 * S,
                            Math.min(6, c.seg(6)), pap, inkC, a, iw * 0.8, 20);
                });
            }
            // crest spikes behind the head
            at.add(h.point(0.0, 0.0, -0.6));
            parts.add(() -> {
                for (int k1 = 0; k1 < 5; k1++) {
                    // The five spikes fan from 0.15π to 0.85π, over the top and sides of the head.
                    double ang = 3.141592653589793 * (0.15 + 0.7 * k1 / 4.0);
                    double[] b0 = h.point(Math.cos(ang) * 0.2, Math.sin(ang) * 0.2 - 0.02, -0.3);
                    double[] b1 = h.point(Math.cos(ang) * 0.5, Math.sin(ang) * 0.42 - 0.05,
                            -0.95 + 0.1 * Math.sin(age * 0.7 + k1));
                    RoutineFx.kiCone(c, b0, b1, 0.1 * S, Math.min(6, c.seg(6)), Pal.light(col, 0.35F), inkC, a,
                            iw * 0.8, 4);
                }
            });
            // lower jaw, opened by the breathing angle
            Frame jaw = h.copy().move(0.0, -0.15, -0.12).rotX(-open);
            at.add(jaw.point(0.0, -0.05, 0.3));
            parts.add(() -> {
                double oc = Math.cos(Math.toRadians(open));
                double os = Math.sin(Math.toRadians(open));
                Frame mouth = RoutineFx.plane(h.point(0.0, 0.0, 0.0), new double[]{h.w[0], h.w[1], h.w[2]},
                        new double[]{h.v[0], h.v[1], h.v[2]});
                double[] poly = {-0.16 * S, -0.1 * S, (-0.12 + 0.66 * oc) * S, (-0.15 - 0.66 * os) * S, 0.72 * S,
                        -0.06 * S, 0.2 * S, -0.02 * S};
                RoutineFx.planeFan(c, c.alpha, mouth, poly, inkC, a);
                RoutineFx.planeFan(c, c.alpha, mouth,
                        new double[]{0.0, -0.14 * S, 0.38 * S, (-0.15 - 0.33 * os) * S, 0.48 * S, -0.1 * S},
                        RoutineFx.tone(col), a);
                Frame jl = jaw.copy().rotX(-90.0);
                RoutineFx.kiLathe(c, jl, new double[]{-0.02, 0.22, 0.5, 0.7}, new double[]{0.14, 0.13, 0.095, 0.03},
                        sides, col, inkC, a, iw, 0.0F);
                for (int k1 = 0; k1 < 2; k1++) {
                    for (int sd1 = -1; sd1 <= 1; sd1 += 2) {
                        double fz = 0.3 + 0.2 * k1;
                        RoutineFx.kiCone(c, jl.point(sd1 * 0.08, fz, -0.08),
                                jl.point(sd1 * 0.075, fz + 0.03, -0.24 - 0.05 * k1), 0.035 * S, Math.min(6, c.seg(6)),
                                pap, inkC, a, iw * 0.6, 20);
                    }
                }
            });
            // upper fangs and skull
            at.add(h.point(0.0, 0.05, 0.1));
            parts.add(() -> {
                for (int k1 = 0; k1 < 3; k1++) {
                    for (int sd1 = -1; sd1 <= 1; sd1 += 2) {
                        double fz = 0.2 + 0.16 * k1;
                        RoutineFx.kiCone(c, h.point(sd1 * 0.1, -0.04, fz),
                                h.point(sd1 * 0.09, -0.24 - (k1 == 2 ? 0.1 : 0.0), fz + 0.04), 0.04 * S,
                                Math.min(6, c.seg(6)), pap, inkC, a, iw * 0.6, 20);
                    }
                }
                Frame skull = h.copy().move(0.0, 0.05, 0.0).rotX(-90.0);
                RoutineFx.kiLathe(c, skull, new double[]{-0.46, -0.33, -0.1, 0.12, 0.36, 0.6, 0.8},
                        new double[]{0.05, 0.24, 0.29, 0.23, 0.16, 0.12, 0.04}, sides, col, inkC, a, iw, 0.45F);
            });
            // cheek spikes
            for (int sd = -1; sd <= 1; sd += 2) {
                int k = sd;
                at.add(h.point(k * 0.24, 0.3, -0.05));
                parts.add(() -> RoutineFx.kiCone(c, h.point(k * 0.18, 0.25, 0.18),
                        h.point(k * 0.34, 0.44, -0.22), 0.07 * S, Math.min(6, c.seg(6)), pap, inkC, a, iw * 0.8, 20));
            }
            // whiskers
            for (int sd = -1; sd <= 1; sd += 2) {
                int k = sd;
                at.add(h.point(k * 0.4, -0.1, -0.2));
                parts.add(() -> {
                    int m = 9;
                    double[][] wp = new double[m][];
                    for (int i1 = 0; i1 < m; i1++) {
                        // t runs 0..1 over the 9 points. The sine term makes a wave travel along
                        // the whisker as age grows.
                        double t = (double) i1 / (m - 1);
                        wp[i1] = h.point(k * (0.14 + 0.55 * t), -0.02 - 0.1 * t + 0.13 * Math.sin(t * 5.0 - age * 0.6),
                                0.62 - 1.6 * t);
                    }
                    RoutineFx.stroke(c, wp, RoutineFx.taper(m, 0.06 * S, 0.008), pap, inkC, a, iw * 0.7, 0.5F);
                });
            }
            double[] dist = new double[at.size()];
            for (int i = 0; i < dist.length; i++) {
                // Squared distance sorts in the same order as distance.
                dist[i] = c.distSq(at.get(i)[0], at.get(i)[1], at.get(i)[2]);
            }
            // Parts are painted back to front, so nearer parts cover farther ones.
            for (int i : RoutineFx.farToNear(dist)) {
                parts.get(i).run();
            }
            // eyes, only where they face the camera
            double[] n = new double[3];
            for (int sd = -1; sd <= 1; sd += 2) {
                double[] e = h.point(sd * 0.215, 0.16, 0.12);
                h.dir(sd * 0.85, 0.4, 0.35, n);
                double tw = Draw3D.towards(c, e[0], e[1], e[2], n[0], n[1], n[2]);
                // Written as a negated test so that a NaN still draws.
                if (!(tw < 0.0)) {
                    // The eye fades in from 0.25 at tw = 0 and is fully opaque once tw reaches
                    // 0.125.
                    float ea = a * (float) Math.min(1.0, 0.25 + tw * 6.0);
                    double[][] be = Draw3D.billboard(c, e[0], e[1], e[2]);
                    double ex = Frame.dot(new double[]{h.w[0], h.w[1], h.w[2]}, be[0]);
                    double ey = Frame.dot(new double[]{h.w[0], h.w[1], h.w[2]}, be[1]);
                    // The floor avoids dividing by zero when the head's w axis points straight at
                    // the camera.
                    double el = Math.max(0.001, Math.hypot(ex, ey));
                    ex /= el;
                    ey /= el;
                    double ew = 0.11 * S;
                    double[] eye = {ex * ew, ey * ew, -ey * ew * 0.35, ex * ew * 0.35 + ew * 0.12, -ex * ew,
                            -ey * ew + ew * 0.25, ey * ew * 0.3, -ex * ew * 0.3};
                    // The ink outline is drawn first, grown by the ink width, so the white fill
                    // painted next leaves only a rim.
                    RoutineFx.bbFan(c, c.alpha, e[0], e[1], e[2], be, RoutineFx.grow(eye, iw * 1.2, 2.5), 1.0, inkC,
                            RoutineFx.inkA(ea));
                    // 16777215 is white (0xFFFFFF), drawn at 0.62 of the outline's size.
                    RoutineFx.bbFan(c, c.alpha, e[0], e[1], e[2], be, eye, 0.62, 16777215, ea);
                    Draw3D.flare(c, c.add, e[0], e[1], e[2], 0.32 * S, col, ea);
                    double[] tail = h.point(sd * 0.3, 0.16, -0.3);
                    RoutineFx.strip(c, c.add, new double[][]{e, tail}, new double[]{0.07 * S, 0.0}, 16777215, ea * 0.7F);
                }
            }
        }

        /** Inks the visible runs of a ring of radius {@code r} around tube point {@code i}. */
        private static void scaleArc(Ctx c, Tube t, int i, double r, double phase, int inkC, float a, double w) {
            // There are 11 samples, and the last repeats the first angle, so a fully visible ring
            // closes.
            int m = 10;
            ArrayList<double[]> run = new ArrayList<>();
            for (int k = 0; k <= m; k++) {
                double ang = phase + 6.283185307179586 * k / m;
                double nx = t.nor[i][0] * Math.cos(ang) + t.bin[i][0] * Math.sin(ang);
                double ny = t.nor[i][1] * Math.cos(ang) + t.bin[i][1] * Math.sin(ang);
                double nz = t.nor[i][2] * Math.cos(ang) + t.bin[i][2] * Math.sin(ang);
                double[] p = {t.p[i][0] + nx * r, t.p[i][1] + ny * r, t.p[i][2] + nz * r};
                // Only points turned clearly toward the camera join a run. A break flushes the
                // run, and a single leftover point is dropped because a stroke needs two.
                if (Draw3D.towards(c, p[0], p[1], p[2], nx, ny, nz) > 0.25) {
                    run.add(p);
                } else if (run.size() >= 2) {
                    RoutineFx.strip(c, c.alpha, run.toArray(new double[0][]), new double[]{w}, inkC, a);
                    run.clear();
                } else {
                    run.clear();
                }
            }
            if (run.size() >= 2) {
                RoutineFx.strip(c, c.alpha, run.toArray(new double[0][]), new double[]{w}, inkC, a);
            }
        }

        /**
         * World up made perpendicular to the path's tangent at {@code i}; when the path runs
         * nearly vertical, a sideways axis is used instead.
         */
        private static double[] dorsalUp(double[][] pts, int i) {
            // The tangent is a central difference clamped at both ends and points backward, from
            // the previous point to the next. At least two distinct neighbouring points are needed
            // for a direction.
            int n = pts.length;
            double[] t = Frame.norm(pts[Math.max(0, i - 1)][0] - pts[Math.min(n - 1, i + 1)][0],
                    pts[Math.max(0, i - 1)][1] - pts[Math.min(n - 1, i + 1)][1],
                    pts[Math.max(0, i - 1)][2] - pts[Math.min(n - 1, i + 1)][2]);
            double d = t[1];
            // This is world Y minus its component along t, since t·Y = t[1].
            double[] u = {-t[0] * d, 1.0 - t[1] * d, -t[2] * d};
            double l = Frame.len(u[0], u[1], u[2]);
            // The length is sqrt(1 - t[1]²), so this falls back when the path is within about 11°
            // of vertical, where u would be unstable.
            if (l < 0.2) {
                double[] s = Frame.cross(t, new double[]{1.0, 0.0, 0.0});
                return Frame.norm(s[0], s[1], s[2]);
            }
            return new double[]{u[0] / l, u[1] / l, u[2] / l};
        }

        /** A triangular back fin standing on path point {@code i}. */
        private static void dorsal(Ctx c, double[][] pts, double[] rad, int i, double size, int fill, int inkC, float a,
                double iw) {
            double[] up = dorsalUp(pts, i);
            double[] p0 = pts[i];
            // Fin length is the distance to the point two ahead. Near the end of the path the
            // index clamps, and the fin shrinks.
            double[] p1 = pts[Math.min(pts.length - 1, i + 2)];
            double[] t = Frame.norm(p0[0] - p1[0], p0[1] - p1[1], p0[2] - p1[2]);
            double r = rad[i];
            double hgt = r * 1.25 * size;
            double len = Frame.len(p0[0] - p1[0], p0[1] - p1[1], p0[2] - p1[2]);
            // Lifted 0.8 of the radius along up, so the fin's base sits near the tube surface.
            double[] o = Frame.add(p0, up, r * 0.8);
            Frame f = RoutineFx.plane(o, t, up);
            double[] tri = {0.1 * len, 0.0, -len * 0.95, 0.0, -len * 1.25, hgt};
            RoutineFx.inkedPlane(c, f, tri, fill, inkC, a, iw, 1.0F);
        }

        /** A pair of flapping leaf-shaped fins on either side of path point {@code i}. */
        private static void sideFins(Ctx c, double[][] pts, double[] rad, int i, double size, double age, int fill,
                int inkC, float a, double iw) {
            double[] up = dorsalUp(pts, i);
            int n = pts.length;
            double[] t = Frame.norm(pts[Math.max(0, i - 1)][0] - pts[Math.min(n - 1, i + 1)][0],
                    pts[Math.max(0, i - 1)][1] - pts[Math.min(n - 1, i + 1)][1],
                    pts[Math.max(0, i - 1)][2] - pts[Math.min(n - 1, i + 1)][2]);
            double[] sd = Frame.cross(t, up);
            double r = rad[i];
            // The flap swings between 10° and 40°, tilting each fin from straight sideways toward
            // -up.
            double flap = Math.toRadians(25.0 + 15.0 * Math.sin(age * 0.5));
            for (int s = -1; s <= 1; s += 2) {
                double[] out = {sd[0] * s * Math.cos(flap) - up[0] * Math.sin(flap),
                        sd[1] * s * Math.cos(flap) - up[1] * Math.sin(flap),
                        sd[2] * s * Math.cos(flap) - up[2] * Math.sin(flap)};
                double[] o = Frame.add(pts[i], out, r * 0.7);
                Frame f = RoutineFx.plane(o, t, out);
                double L = r * 3.2 * size;
                double[] leaf = {0.15 * L, 0.0, -0.2 * L, 0.55 * L, -0.55 * L, 0.85 * L, -0.6 * L, 0.45 * L, -0.85 * L,
                        0.6 * L, -0.75 * L, 0.15 * L, -0.4 * L, 0.0};
                RoutineFx.inkedPlane(c, f, leaf, fill, inkC, a, iw, 1.0F);
            }
        }

        /**
         * Distance along the path at progress {@code f}: two Hermite pieces from the helix
         * to the second point and on to the end, fast out of the helix and easing in.
         */
        private static double shot(double f, double dHelix, double dP2, double dEnd) {
            // Only progress 0.45 to 0.92 moves along the path; before that u is 0 and after it u
            // is 1, so the result is held at dHelix and dEnd.
            double u = Draw3D.clamp01((f - 0.45) / 0.47);
            // This is 0.25 / 0.47, so the join at the second point falls at f = 0.70.
            double uM = 0.5319148936170213;
            double avgA = (dP2 - dHelix) / uM;
            double avgB = (dEnd - dP2) / (1.0 - uM);
            // The speed at the join is the mean of both pieces' average speeds, capped at twice
            // the first piece's, so the first piece cannot overshoot.
            double vM = Math.min(2.0 * avgA, 0.5 * (avgA + avgB));
            if (u < uM) {
                // Tangents are scaled by the piece's share of u because hermite runs on 0..1. Here
                // m0 = 2.2 * (dP2 - dHelix), a fast start. For example, 0 to 10 gives a starting
                // tangent of 22.
                return hermite(dHelix, dP2, 2.2 * avgA * uM, vM * uM, u / uM);
            }
            // The end tangent is 0.4 times the average, so the motion eases into dEnd.
            return hermite(dP2, dEnd, vM * (1.0 - uM), 0.4 * avgB * (1.0 - uM), (u - uM) / (1.0 - uM));
        }

        /** Cubic Hermite between {@code p0} and {@code p1} with tangents {@code m0} and {@code m1}. */
        private static double hermite(double p0, double p1, double m0, double m1, double t) {
            double t2 = t * t;
            double t3 = t2 * t;
            return (2.0 * t3 - 3.0 * t2 + 1.0) * p0 + (t3 - 2.0 * t2 + t) * m0 + (-2.0 * t3 + 3.0 * t2) * p1
                    + (t3 - t2) * m1;
        }

        /** Point at arc length {@code d} on {@code path}, given its cumulative lengths {@code D1}. */
        private static double[] sample(double[][] path, double[] D1, double d) {
            int n = path.length;
            if (d <= 0.0) {
                // Both ends return copies, so the caller gets its own array rather than a row of
                // path.
                return path[0].clone();
            }
            if (d >= D1[n - 1]) {
                return path[n - 1].clone();
            }
            int lo = 0;
            int hi = n - 1;
            // Loop invariant: D1[lo] <= d < D1[hi]. D1 must be non-decreasing for this to hold.
            while (hi - lo > 1) {
                int mid = (lo + hi) >>> 1;
                if (D1[mid] <= d) {
                    lo = mid;
                    continue;
                }
                hi = mid;
            }
            double seg = D1[hi] - D1[lo];
            // A zero-length segment returns its start instead of dividing by zero.
            double t = seg < 1e-09 ? 0.0 : (d - D1[lo]) / seg;
            return Frame.lerp(path[lo], path[hi], t);
        }

        /** Catmull-Rom point between {@code p1} and {@code p2}. */
        private static double[] catmull(double[] p0, double[] p1, double[] p2, double[] p3, double t) {
            double t2 = t * t;
            double t3 = t2 * t;
            double[] o = new double[3];
            for (int i = 0; i < 3; i++) {
                // This curve passes through p1 at t = 0 and p2 at t = 1, with p0 and p3 only
                // shaping the tangents.
                o[i] = 0.5 * (2.0 * p1[i] + (-p0[i] + p2[i]) * t
                        + (2.0 * p0[i] - 5.0 * p1[i] + 4.0 * p2[i] - p3[i]) * t2
                        + (-p0[i] + 3.0 * p1[i] - 3.0 * p2[i] + p3[i]) * t3);
            }
            return o;
        }
    }


	// --- RUPTURE BREAK -------------------------------------------------------

	/**
	 * A rupture: ink spikes burst around the point, a shell blooms with
	 * cracks, shockwave rings spread out and a shower of shards is thrown
	 * outward and falls under gravity.
	 */
	public static final class RuptureBreak extends Effect3D {
		private final double x, y, z;
		private final int color;
		private final long seed;

		public RuptureBreak(double start, double x, double y, double z,
				int color, long seed) {
			super(start, 16);
			this.x = x; this.y = y; this.z = z;
			this.color = color; this.seed = seed;
		}

		@Override public double distSq(Ctx c) { return c.distSq(x, y, z); }

		@Override public void render(Ctx c, double t) {
			double k = t / life;
			// Fades in from 30% alpha, reaching full at t = 0.28, while easeIn(t / life) fades the
			// whole effect out over its 16 units.
			float a = (float)((1.0 - Draw3D.easeIn(k)) * Draw3D.clamp01(t / 0.40 + 0.3));
			if (a <= 0.01f) return;
			int inkC = ink(color), pap = paper(color);
			double[] p = { x, y, z };
			double iw = inkW(c, p[0], p[1], p[2], 0.035);
			double[] toCam = Frame.norm(c.cx - p[0], c.cy - p[1], c.cz - p[2]);
			double[][] b = Draw3D.billboard(c, p[0], p[1], p[2]);

			// 1) Radial ink spikes around the center.
			if (t < 7.0) {
				float fa = (float)(1.0 - t / 7.0) * a;
				// A detail of 2 or more draws fewer spikes (10 instead of 22); the same inverted
				// scale sets every count below.
				int ln = c.detail >= 2 ? 10 : 22;
				for (int i = 0; i < ln; i++) {
					double arc = Math.PI * 2.0 * i / ln + sgn(seed, i + 700) * 0.12;
					double r0 = 1.8 + 0.9 * hash(seed, i + 710) + t * 0.30;
					double r1 = r0 + 0.8 + 1.2 * hash(seed, i + 720);
					double ca = Math.cos(arc), sa = Math.sin(arc);
					double w = 0.018 + 0.030 * hash(seed, i + 730);
					// Each spike is a thin triangle in the billboard plane: its point sits at r0
					// and its base, 2 * w wide, at r1. The whole spike drifts outward at 0.30 per
					// unit of t.
					bbFan(c, c.alpha, p[0], p[1], p[2], b, new double[] {
						ca * r0,           sa * r0,
						ca * r1 - sa * w,  sa * r1 + ca * w,
						ca * r1 + sa * w,  sa * r1 - ca * w,
					}, 1, inkC, fa);
				}
			}

			// 2) The bloom: a glowing shell with cracks running out of it.
			if (t < 2.5) {
				float ba = (float)(1.0 - t / 2.5) * a;
				// The shell grows from 0.85 to 1.35 by t = 2.5, when it has faded out.
				double br = 0.85 + 0.2 * t;
				Draw3D.shell(c, c.add, p[0], p[1], p[2], br, Pal.vivid(color),
					0.05f * ba, 0.80f * ba, 0);
				int cracks = c.detail >= 2 ? 5 : 9;
				for (int i = 0; i < cracks; i++) {
					double a0 = Math.PI * 2.0 * i / cracks + sgn(seed, i) * 0.3;
					double[][] cr = new double[5][];
					double px = 0, py = 0;
					for (int q = 0; q < 5; q++) {
						double f = q / 4.0;
						double w = a0 + sgn(seed, i * 11 + q) * 0.35;
						// The crack starts at the centre (q = 0) and ends past the shell: q = 4
						// gives br * 1.15.
						double rr = br * f * (0.95 + 0.05 * q);
						px = Math.cos(w) * rr;
						py = Math.sin(w) * rr;
						cr[q] = new double[] {
							p[0] + b[0][0] * px + b[1][0] * py + toCam[0] * 0.3,
							p[1] + b[0][1] * px + b[1][1] * py + toCam[1] * 0.3,
							p[2] + b[0][2] * px + b[1][2] * py + toCam[2] * 0.3,
						};
					}
					// The wide tapered ink is drawn first, then a thinner additive white core over
					// it.
					strip(c, c.alpha, cr, taper(5, iw * 3, iw), inkC, ba);
					strip(c, c.add,   cr, taper(5, iw * 1.2, 0), 0xffffff, ba);
				}
			}

			// 3) The shockwave: a dark ring spreads out with a bright one inside.
			double rk = Draw3D.easeOut(t / 8.0);
			// The ring expands until t = 8 (radius 0.6 to 3.6) and fades out by t = 9.
			float ra = (float)(1.0 - Draw3D.clamp01(t / 9.0)) * a;
			if (ra > 0.01f) {
				Frame face = Frame.up(p[0], p[1], p[2], toCam[0], toCam[1], toCam[2]);
				double rr = 0.6 + 3.0 * rk;
				// The ink ring lies just outside the white one, which straddles rr by 0.18 on each
				// side.
				Draw3D.ring(c, c.alpha, face, rr + 0.18, rr + 0.18 + iw * 2.2,
					inkC, ra, ra);
				Draw3D.ring(c, c.alpha, face, rr - 0.18, rr + 0.18, 0xffffff,
					ra, ra);
				Draw3D.band(c, c.add, face, rr, 0.50, color, ra * 0.8f);
				// A second, nearly flat ring just below the center.
				Frame flat = Frame.at(p[0], p[1] - 0.2, p[2]).rotX(8);
				double r2 = 0.5 + 2.4 * rk;
				Draw3D.ring(c, c.alpha, flat, r2 + 0.10, r2 + 0.10 + iw * 1.6,
					inkC, ra * 0.8f, ra * 0.8f);
				Draw3D.band(c, c.add, flat, r2, 0.25, 0xffffff, ra * 0.8f);
			}

			// 4) The shards: thrown outward, tumbling and falling under gravity.
			int n = c.detail >= 2 ? 10 : (c.detail == 1 ? 18 : 28);
			double[] dist = new double[n];
			Frame[] fr = new Frame[n];
			double[][] tri = new double[n][];
			// Shards hold still for the first 0.8 units, sitting 0.75 out with no drop.
			double tt = Math.max(0, t - 0.8);
			for (int i = 0; i < n; i++) {
				long s = Noise.mixSeed(seed, i + 100);
				// The vertical part is biased upward by 0.15 before normalising, so more shards
				// fly up than down.
				double[] d = Frame.norm(sgn(s, 0), 0.15 + sgn(s, 1) * 0.75,
					sgn(s, 2));
				double sp = 0.28 + 0.32 * hash(s, 3);
				// Speed 0.28 to 0.60 gives a throw of about 3.3 to 6.2 at tt = 10.
				double dd = 0.75 + sp * 9.0 * Draw3D.easeOut(tt / 10.0);
				// The drop is quadratic, like gravity: 0.6 at tt = 10.
				double drop = 0.006 * tt * tt;
				double sz = 0.12 + 0.20 * hash(s, 4);
				// The i * 47 and i * 23 offsets keep shards from sharing an orientation at tt = 0.
				fr[i] = Frame.at(p[0] + d[0] * dd, p[1] + d[1] * dd - drop,
					p[2] + d[2] * dd)
					.rotY(tt * (20 + 25 * hash(s, 5)) + i * 47)
					.rotX(tt * (15 + 30 * hash(s, 6)) + i * 23);
				// A ragged triangle.
				double a0 = hash(s, 7) * Math.PI * 2;
				// Three corners roughly 120 degrees apart (2.1 and 4.2 rad, each jittered by up to
				// 0.4), with the second and third radii shrunk at random.
				tri[i] = new double[] {
					Math.cos(a0) * sz, Math.sin(a0) * sz,
					Math.cos(a0 + 2.1 + sgn(s, 8) * 0.4) * sz * (0.6 + 0.5 * hash(s, 9)),
					Math.sin(a0 + 2.1 + sgn(s, 8) * 0.4) * sz * (0.6 + 0.5 * hash(s, 9)),
					Math.cos(a0 + 4.2 + sgn(s, 10) * 0.4) * sz * (0.5 + 0.5 * hash(s, 11)),
					Math.sin(a0 + 4.2 + sgn(s, 10) * 0.4) * sz * (0.5 + 0.5 * hash(s, 11)),
				};
				dist[i] = c.distSq(fr[i].ox, fr[i].oy, fr[i].oz);
			}
			// Shards are drawn back to front by their own distance so that the alpha layers blend
			// in order.
			for (int i : farToNear(dist)) {
				Frame f = fr[i];
				double fc = Math.abs(Draw3D.towards(c, f.ox, f.oy, f.oz,
					f.v[0], f.v[1], f.v[2]));
				// The power of 6 keeps the glint narrow: facing 0.9 gives 0.53, and 0.7 gives only
				// 0.12. The abs lets either face glint.
				float glint = (float)Math.pow(fc, 6);
				inkedPlane(c, f, tri[i], Pal.mix(pap, 0xffffff, glint), inkC, a,
					iw, 0.80f);
				planeFan(c, c.add, f, tri[i], 0xffffff, a * glint * 0.80f);
				// A bright seam across the face.
				double[] e0 = f.point(tri[i][0] * 0.9, 0, tri[i][1] * 0.9);
				double[] e1 = f.point(tri[i][2] * 0.9, 0, tri[i][3] * 0.9);
				strip(c, c.add, new double[][] { e0, e1 },
					new double[] { iw * 1.5 }, 0xffffff, a * 0.90f);
			}

			// 5) Central flash and starburst.
			if (t < 3.0) {
				float f = (float)(1.0 - t / 3.0);
				Draw3D.flare(c, c.add, p[0], p[1], p[2], 3.2, 0xffffff, f);
				Draw3D.flare(c, c.add, p[0], p[1], p[2], 4.5, color, f * 0.6f);
				Draw3D.starburst(c, c.add, p[0], p[1], p[2], 2.8 + t, 12,
					color, f, seed * 0.2, seed);
			}
		}
	}

	// --- MASTER SEAL: RISE AND FALL -----------------------------------------

	/**
	 * A master planting their seal: a sigil with a rune ring and glyph plates,
	 * cut by two fracture lines, then broken into four quadrants that fall
	 * away with the symbol's dust.
	 */
	public static final class MasterSeal extends Effect3D {
		private final double x, y, z;
		private final double[] dir;
		private final int color;
		private final long seed;

		public MasterSeal(double start, double x, double y, double z,
				float yaw, int color, long seed) {
			super(start, 22);
			this.x = x; this.y = y; this.z = z;
			this.dir = flatDir(yaw);
			this.color = color; this.seed = seed;
		}

		@Override public double distSq(Ctx c) { return c.distSq(x, y, z); }

		// Timeline: first cut at CUT1, second at CUT2, breaks apart at BREAK.
		private static final double CUT1 = 5.5, CUT2 = 8.0, BREAK = 14.0;

		@Override public void render(Ctx c, double t) {
			float a = Draw3D.fade(t, life, 1.0, 4.0);
			if (a <= 0.01f) return;
			int inkC = ink(color), pap = paper(color);
			double R = 1.35;
			double iw = inkW(c, x, y, z, 0.035);
			// easeBack can start at 0. The floor keeps the scale above zero, which the division by
			// sc in the outline width below needs.
			double sc = Math.max(0.04, Draw3D.easeBack(t / 4.0));

			Frame base = Frame.facing(x, y, z, dir[0], dir[1], dir[2]).rotX(90);
			double spin = t * 0.06;

			if (t < BREAK) {
				Frame f = base.copy().scale(sc);

				// Ink ground, outline and the sigil.
				Draw3D.disc(c, c.alpha, f, R * 1.20, inkC, 0.62f * a, inkC, 0.50f * a);
				// The outline width is divided by sc to cancel the frame scale, so the ink rim
				// keeps its width while the sigil grows.
				Draw3D.ring(c, c.alpha, f, R * 1.20, R * 1.20 + iw * 2.5 / sc, inkC, a, a);
				Draw3D.sigil(c, c.add, f, R, 6, color, a, spin);
				// A counter-rotating inner wheel.
				Draw3D.sigil(c, c.add, f, R * 0.45, 3, 0xffffff, a * 0.8f, -spin * 1.6);

				// Outer rune ring, on its own clock, with ticks like a dial.
				Frame mk = f.copy().rotY(Math.toDegrees(-spin * 1.4));
				Draw3D.ring(c, c.add, mk, R * 1.06, R * 1.09, 0xffffff, a * 0.9f, a * 0.9f);
				int marks = c.detail >= 2 ? 24 : 48;
				for (int i = 0; i < marks; i++) {
					double arc = Math.PI * 2.0 * i / marks;
					double r0 = R * 1.10, r1 = R * (i % 4 == 0 ? 1.18 : 1.14);
					Draw3D.flatLine(c, c.add, mk, Math.cos(arc) * r0, Math.sin(arc) * r0,
						Math.cos(arc) * r1, Math.sin(arc) * r1, R * 0.018, pap, a);
				}

				// Glyph plates around the rim, each with a small drawn symbol.
				int posts = c.detail >= 2 ? 6 : 8;
				Frame pf = f.copy().rotY(Math.toDegrees(spin * 0.8));
				for (int i = 0; i < posts; i++) {
					// The half-step offset places the plates between the long ticks rather than on
					// them.
					double arc = Math.PI * 2.0 * (i + 0.5) / posts;
					double px = Math.cos(arc) * R * 1.38;
					double pz = Math.sin(arc) * R * 1.38;
					Frame cell = pf.copy().move(px, 0, pz).rotY(-Math.toDegrees(arc) - 90);
					double s = R * 0.13;
					// An ink-edged dark plate behind each glyph.
					planeFan(c, c.alpha, cell, new double[] {
						-s - iw, -s - iw, s + iw, -s - iw, s + iw, s + iw, -s - iw, s + iw }, inkC, a);
					planeFan(c, c.alpha, cell, new double[] {
						-s, -s, s, -s, s, s, -s, s }, Pal.dark(Pal.vivid(color), 0.6f), a);
					glyph(c, cell, s * 0.75, Noise.mixSeed(seed, i), pap, a);
				}

				// The two fracture lines snap in on separate beats.
				cut(c, base, sc, R, Math.toRadians(45), t - CUT1, inkC, pap, a, iw);
				cut(c, base, sc, R, Math.toRadians(-45), t - CUT2, inkC, pap, a, iw);

				// A flash between the second cut and the break.
				if (t > 9.0 && t < 12.0) {
					// Runs from 1 at t = 9 down to 0 at t = 12.
					float f2 = (float)(1.0 - (t - 8.0 - 1.0) / 3.0);
					Draw3D.flare(c, c.add, x, y, z, 2.0, 0xffffff, f2 * a);
				}
			} else {
				double s = t - BREAK;
				// k runs from 0 at BREAK to 1 at life, 8 units later.
				double k = Draw3D.clamp01(s / (life - BREAK));
				float pa = (float)(1.0 - Draw3D.easeIn(k)) * a;

				// Four pieces: the quadrants between the fracture lines, each
				// twisting about its own axis, then tumbling away under weight.
				for (int q = 0; q < 4; q++) {
					double mid = Math.PI / 2 * q;
					// The 0.04 rad trim on each edge leaves a visible gap between the pieces.
					double a0 = mid - Math.PI / 4 + 0.04;
					double a1 = mid + Math.PI / 4 - 0.04;
					double out = 0.15 + 1.3 * Draw3D.easeOut(s / 6.0);
					// Alternate quadrants rise or sink and twist in opposite directions.
					Frame pf = base.copy()
						.move(Math.cos(mid) * out, -0.4 * Draw3D.easeOut(s / 6.0)
							* (q % 2 == 0 ? 1 : -1), Math.sin(mid) * out)
						.rotY(Math.toDegrees(s * 0.06 * (q % 2 == 0 ? 1 : -1)));
					// Weight pulls it down.
					pf.oy -= 0.02 * s * s;
					int seg = c.seg(12);
					Draw3D.arc(c, c.alpha, pf, 0, R * 1.20, a0, a1, inkC, 0.6f * pa, 0.5f * pa, seg);
					Draw3D.arc(c, c.alpha, pf, R * 1.20, R * 1.20 + iw * 2.5, a0, a1, inkC, pa, pa, seg);
					Draw3D.arc(c, c.add, pf, R * 0.96, R, a0, a1, color, pa, pa, seg);
					Draw3D.arc(c, c.add, pf, R * 0.79, R * 0.83, a0, a1, color, pa * 0.8f, pa * 0.8f, seg);
					Draw3D.arc(c, c.add, pf, R * 1.06, R * 1.09, a0, a1, 0xffffff, pa * 0.9f, pa * 0.9f, seg);
					for (double e : new double[] { a0, a1 }) {
						Draw3D.flatLine(c, c.add, pf, Math.cos(e) * R * 0.10,
							Math.sin(e) * R * 0.10, Math.cos(e) * R * 1.20,
							Math.sin(e) * R * 1.20, R * 0.06, 0xffffff, pa);
					}
				}

				// Grit: the symbol's dust hanging in the disturbance.
				int sh = c.detail >= 2 ? 6 : 14;
				for (int i = 0; i < sh; i++) {
					long sd = Noise.mixSeed(seed, i + 50);
					double ang = hash(sd, 0) * Math.PI * 2;
					double dd = (0.3 + 2.4 * hash(sd, 1)) * Draw3D.easeOut(s / 5.0);
					double sz = 0.08 + 0.10 * hash(sd, 2);
					Frame f = base.copy().move(Math.cos(ang) * dd,
						sgn(sd, 3) * 0.5 * dd, Math.sin(ang) * dd)
						.rotY(s * 40 + i * 30).rotX(s * 25);
					inkedPlane(c, f, new double[] {
						-sz, -sz * 0.5, sz, -sz * 0.3, 0, sz }, pap, inkC, pa, iw, 1);
				}

				// One last flash, and gone.
				if (s < 3.0) {
					float f2 = (float)(1.0 - s / 3.0);
					Draw3D.flare(c, c.add, x, y, z, 3.0, 0xffffff, f2);
					Draw3D.starburst(c, c.add, x, y, z, 3.2, 12, color, f2, seed * 0.4, seed);
				}
			}
		}

		/** One fracture line: a paper stroke with an ink outline. */
		private void cut(Ctx c, Frame base, double sc, double R, double ang,
				double s, int inkC, int pap, float a, double iw) {
			// A negative s means this cut's beat has not come yet.
			if (s < 0) return;
			double draw = Draw3D.easeOut(s / 1.2);
			double ext = R * 1.75 * sc;
			int m = 9;
			double ca = Math.cos(ang), sa = Math.sin(ang);
			double[][] pts = new double[m][];
			for (int i = 0; i < m; i++) {
				// The line grows with draw; the bow bends it sideways.
				double u = -ext + ext * 2 * draw * i / (m - 1);
				// The bow is a parabola: 0 at both ends and R * 0.12 at the middle point, i = 4.
				double bow = R * 0.12 * (1 - Math.pow(2.0 * i / (m - 1) - 1, 2));
				pts[i] = base.point(ca * u - sa * bow, 0, sa * u + ca * bow);
			}
			// After s = 2 the stroke settles to half its width and 75% alpha.
			float ca2 = (float)(s < 2 ? 1.0 : 0.75) * a;
			stroke(c, pts, spindle(m, (s < 2 ? 0.32 : 0.16) * R, 0),
				pap, inkC, ca2, iw * 1.2, 1);
			// The tip is a bright point while the line is still being laid.
			if (s < 2.5) {
				double[] tip = pts[m - 1];
				Draw3D.flare(c, c.add, tip[0], tip[1], tip[2], 0.9, 0xffffff,
					(float)(1.0 - s / 2.5) * a);
			}
		}

		/** One simple rune of a few seeded strokes in the cell's plane. */
		private static void glyph(Ctx c, Frame cell, double s, long seed, int rgb, float a) {
			double[][] k = {
				{ -1, -0.7, 1, -0.7 }, { -0.8, 0, 0.8, 0 }, { -1, 0.75, 1, 0.75 },
				{ 0, -1, 0, 1 }, { -0.6, -1, -0.6, 0.8 }, { 0.6, -0.9, 0.6, 1 },
				{ -0.9, 0.9, 0.7, -0.6 }, { -0.3, -0.4, 0.8, 0.6 },
			};
			// Each rune has 3 or 4 strokes.
			int n = 3 + (Noise.hash(seed) > 0.5f ? 1 : 0);
			for (int i = 0; i < n; i++) {
				// The modulo wraps index 8 back to 0 if the hash returns exactly 1.0.
				double[] g = k[(int)(Noise.hash(Noise.mixSeed(seed, i + 1)) * k.length) % k.length];
				flatStroke(c, c.add, cell, new double[] {
					g[0] * s, g[1] * s, g[2] * s, g[3] * s }, new double[] { s * 0.22 }, rgb, a);
			}
		}
	}


    /** Impact star: a camera-facing burst at the strike point, stretched along {@code yaw}. */
    public static final class ImpactStar extends Effect3D {
        private final double x, y, z, size;
        private final double[] dir;
        private final int color;
        private final long seed;
        public ImpactStar(double start, double x, double y, double z, float yaw, double size, int color, long seed) {
            super(start, 7);
            this.x = x; this.y = y; this.z = z;
            // Horizontal travel direction of the impact.
            this.dir = flatDir(yaw);
            // The size is clamped to at least 0.25, so the rays, the star body and the droplets
            // never collapse to nothing.
            this.size = Math.max(0.25, size); this.color = color; this.seed = seed;
        }
        @Override public double distSq(Ctx c) { return c.distSq(x, y, z) - 1; }

        @Override public void render(Ctx c, double a0) {
            float a = Draw3D.fade(a0, life, 0, 3);
            if (a <= 0.01f) return;

            int inkC = ink(color), pap = paper(color);
            double s = size;
            // Keep the whole star facing the camera, pulled slightly toward it.
            double[] cam = Frame.norm(c.cx - x, c.cy - y, c.cz - z);
            double cd = Math.sqrt(c.distSq(x, y, z));
            // The pull toward the camera is capped at 40% of the camera distance. For example, s=2
            // and cd=3 give min(1, 1.2) = 1.
            double[] ctr = Frame.add(new double[]{x, y, z}, cam, Math.min(s * 0.5, cd * 0.4));
            double iw = inkW(c, ctr[0], ctr[1], ctr[2], 0.05) * Math.sqrt(s);
            double[][] b = Draw3D.billboard(c, ctr[0], ctr[1], ctr[2]);

            // A fast pop that overshoots, then the star shrinks as it fades.
            double grow = Draw3D.easeBack(a0 / 1.4);
            double shrink = 1 - 0.55 * Draw3D.easeIn(Draw3D.clamp01((a0 - 3) / 4));
            double R = 1.1 * s * grow * shrink;

            // Travel direction projected into the billboard plane; the burst is stretched along it.
            double dp = Frame.dot(dir, b[0]), dv = Frame.dot(dir, b[1]);
            double L = Math.hypot(dp, dv);
            // When the travel direction points almost straight along the view axis, its projection
            // is near zero, so the first billboard axis is used instead of dividing by it.
            if (L < 1e-3) { dp = 1; dv = 0; } else { dp /= L; dv /= L; }
            // The stretch runs from 1 to 1.35 and is full once L reaches 2/3. For example, L=0.4
            // gives 1 + 0.35 * 0.6 = 1.21.
            double along = 1 + 0.35 * Math.min(1, L * 1.5);

            // Ink rays, then the broad white star body, then the flat hot centre.
            int rays = c.detail >= 2 ? 8 : 16;
            double ks = Draw3D.easeOut(a0 / 5); // rays reach out as the burst fades
            for (int i = 0; i < rays; i++) {
                double ang = (Math.PI * 2 * i / rays) + sgn(seed, i) * 0.16;
                double d0 = s * (1.0 + 0.35 * hash(seed, i + 20) + ks * 0.55);
                double d1 = d0 + s * (0.45 + 0.65 * hash(seed, i + 30)) * (1 - ks * 0.6);
                double w = s * (0.05 + 0.06 * hash(seed, i + 40));
                double ca = Math.cos(ang), sa = Math.sin(ang);
                // A triangle: a point at the inner radius, widening to the outer edge.
                double[] q = {
                    ca * d0, sa * d0,
                    ca * d1 - sa * w, sa * d1 + ca * w,
                    ca * d1 + sa * w, sa * d1 - ca * w,
                };
                stretchPoly(q, dp, dv, along);
                // Every fourth ray (i = 3, 7, 11, ...) is drawn in the paper colour instead of
                // ink.
                bbFan(c, c.alpha, ctr[0], ctr[1], ctr[2], b, q, 1, i % 4 == 3 ? pap : inkC, a);
            }
            int pts = 9 + (int) (hash(seed, 1) * 4);
            // Holds pts tips and pts notches, stored as interleaved x,y pairs, hence pts * 4
            // doubles.
            double[] star = new double[pts * 4];
            for (int i = 0; i < pts * 2; i++) {
                double ang = Math.PI * 2 * i / (pts * 2) + sgn(seed, i + 50) * 0.09 + (seed % 7) * 0.1;
                // Even vertices are tips at 0.62R or more; odd vertices are notches at no more
                // than 0.40R, which gives the spiky outline.
                double rad = (i % 2 == 0)
                    ? R * (0.62 + 0.55 * hash(seed, i + 60))
                    : R * (0.30 + 0.10 * hash(seed, i + 70));
                star[i * 2] = Math.cos(ang) * rad;
                star[i * 2 + 1] = Math.sin(ang) * rad;
            }
            stretchPoly(star, dp, dv, along);
            // The grown ink outline must be drawn before the paper body so the body covers all of
            // it except the rim.
            bbFan(c, c.alpha, ctr[0], ctr[1], ctr[2], b, grow(star, iw * 2.2, 2.4), 1, inkC, inkA(a));
            bbFan(c, c.alpha, ctr[0], ctr[1], ctr[2], b, star, 1, pap, a);
            double[] core = new double[star.length];
            for (int i = 0; i < core.length; i++) core[i] = star[i] * 0.52;
            bbFan(c, c.alpha, ctr[0], ctr[1], ctr[2], b, grow(core, iw * 0.9, 2.4), 1, inkC, inkA(a));
            bbFan(c, c.alpha, ctr[0], ctr[1], ctr[2], b, core, 1,
                Pal.mix(Pal.vivid(color), 0xFFFFFF, 0.25f), a);

            // The flash: a white disc and a flare on the additive pass.
            bbFan(c, c.add, ctr[0], ctr[1], ctr[2], b,
                Draw3D.polygon(c.seg(14), 1, 0), R * 0.22, 0xFFFFFF, a);
            // The flare shows only for the first 2.5 time units, with its alpha falling linearly
            // from 0.7 to 0.
            if (a0 < 2.5) Draw3D.flare(c, c.add, ctr[0], ctr[1], ctr[2], R * 2.4, color,
                (float) (1 - a0 / 2.5) * 0.7f);

            // Ink droplets flung around the travel direction.
            int drops = c.detail >= 2 ? 3 : 7;
            for (int i = 0; i < drops; i++) {
                double ang = Math.atan2(dv, dp) + sgn(seed, i + 90) * 1.1;
                double d = s * (0.9 + 1.6 * ks * (0.6 + 0.6 * hash(seed, i + 95)));
                double ox = Math.cos(ang) * d, oy = Math.sin(ang) * d;
                double rr = s * (0.05 + 0.05 * hash(seed, i + 99)) * (1 - ks * 0.5);
                double[] dot = Draw3D.polygon(c.seg(10), 1, 0);
                double px = ctr[0] + b[0][0] * ox + b[1][0] * oy;
                double py = ctr[1] + b[0][1] * ox + b[1][1] * oy;
                double pz = ctr[2] + b[0][2] * ox + b[1][2] * oy;
                // The ink disc is wider by the ink width and drawn first, leaving an outline
                // around the paper dot.
                bbFan(c, c.alpha, px, py, pz, b, dot, rr + iw, inkC, inkA(a));
                bbFan(c, c.alpha, px, py, pz, b, dot, rr, pap, a);
            }
        }

        /** Stretches a flat polygon by {@code along} in the direction (dx, dy). */
        private static void stretchPoly(double[] q, double dx, double dy, double along) {
            for (int i = 0; i < q.length / 2; i++) {
                double x = q[i * 2], y = q[i * 2 + 1];
                double a = x * dx + y * dy;
                // Only the component along (dx, dy) is scaled, so (dx, dy) must be a unit vector.
                // For example, along=1.2 and dir (1, 0) turn the point (1, 0.5) into (1.2, 0.5).
                q[i * 2] = x + dx * a * (along - 1);
                q[i * 2 + 1] = y + dy * a * (along - 1);
            }
        }
    }

    /** Master aura: builds up around a body, then releases in a flash, shells and a ground wave. */
    public static final class MasterAura extends Effect3D {
        private final int who, color;
        private final long seed;
        private double[] last;
        private double lastH = 1.8, lastW = 0.6;
        private double[] ground;
        public boolean dmzAura;

        public MasterAura(double start, int who, double life, int color, long seed) {
            super(start, life);
            this.who = who; this.color = color & 0xFFFFFF; this.seed = seed;
            this.anchor = who; this.fadeOut = 4;
        }
        @Override public double distSq(Ctx c) { return last == null ? 0 : c.distSq(last[0], last[1] + lastH * 0.5, last[2]); }

        @Override public void render(Ctx c, double a0) {
            Body b = c.body(who);
            // The last seen position is kept, so the aura keeps rendering in place when the body
            // is not returned.
            if (b != null) { last = new double[]{b.x, b.y, b.z}; lastH = b.height; lastW = b.width; }
            if (last == null) return;
            // The ground point is fixed at the first position seen, so the ground pool and wave
            // stay put even if the body moves.
            if (ground == null) ground = last.clone();
            double x = last[0], y = last[1], z = last[2], H = lastH, W = lastW;
            // The release happens at 70% of the effect's life.
            double rel = life * 0.7;
            float cut = cutFade(c);
            float a = Draw3D.fade(a0, life, 2, 6) * cut * selfDim(c, who);
            if (a <= 0.01f) return;
            ink(color);
            double iw = inkW(c, x, y + H * 0.5, z, 0.03);

            // Power builds until the release, then decays.
            double k = Draw3D.clamp01(a0 / rel);
            double time = a0 - rel;
            double gx = ground[0], gy = ground[1], gz = ground[2];
            // Before the release the strength rises from 0.35 to 1.15, plus a pulse of up to 0.1.
            // At the release it jumps to 2.15 and then decays toward 0.85.
            double str = time < 0
                ? 0.35 + 0.80 * Draw3D.easeIn(k) + 0.10 * Math.max(0, Math.sin(a0 * 1.1))
                : 0.85 + 1.30 * Math.exp(-time * 0.32) + 0.05 * Math.sin(a0 * 1.4);

            // 1) Ground pool at the first seen position.
            Frame g = Frame.at(gx, gy + 0.03, gz);
            // The ring contracts while building, then spreads out after the release.
            double s = time < 0 ? 2.8 - 1.1 * Draw3D.easeOut(k)
                : 1.7 + 1.8 * Draw3D.easeOut(time / 6);
            float ha = time < 0 ? a * (float) (0.3 + 0.7 * k)
                : a * (float) (0.25 + 0.75 * Math.exp(-time * 0.25));
            Draw3D.band(c, c.add, g, s - 0.12, 0.30, color, ha);
            Draw3D.band(c, c.add, g, s - 0.12, 0.08, 0xFFFFFF, ha * 0.8f);
            Draw3D.band(c, c.add, g, s * 0.7, 0.14, color, ha * 0.7f);
            Draw3D.disc(c, c.add, g.copy().move(0, 0.01, 0), s, color, ha * 0.25f * (float) k, color, 0);

            // 2) Ground rings and stress cracks.
            FormRevealFx.drawCracks(c, gx, gy, gz, a0, rel, life, color, 2.2, 0.8, seed, cut, false);

            // 3) The body bands and feather.
            FormRevealFx.drawAura(c, x, y, z, H, W, str, color, a, a0, seed, 13, 0.05, false, !dmzAura);

            // 4) Lightning: more while building, fewer later after the release.
            int nb = time < 0 ? (int) (2 + 4 * k) : time < 8 ? 6 : 3;
            FormRevealFx.crawlBolts(c, x, y, z, H, FormRevealFx.auraRadius(W, str), nb,
                Pal.light(color, 0.35f), a, a0, seed);

            // 5) Release: flash, body glow, expanding shells, ground wave and a fading light column.
            if (time >= -0.5 && time < 16) {
                double fade = Math.max(0, time);
                float e = (float) Math.exp(-fade * 0.35) * cut;
                double cy = y + H * 0.60;
                if (fade < 4) {
                    float f4 = (float) (1 - fade / 4) * cut;
                    Draw3D.flare(c, c.add, x, cy, z, 3.6, 0xFFFFFF, f4);
                    Draw3D.flare(c, c.add, x, cy, z, 6.0, color, f4 * 0.6f);
                    Draw3D.starburst(c, c.add, x, cy, z, 3.0 + fade * 0.8, 16, color, f4, seed * 0.2, seed);
                }
                // Body glow shifts from white to the aura color.
                FormRevealFx.bodyGlow(c, x, y, z, H, W, Pal.mix(0xFFFFFF, color, (float) Draw3D.clamp01(fade / 6)), 0.8f * e * selfDim(c, who));

                // Expanding shells, skipped while the camera is close to the ground point.
                double dk = Draw3D.clamp01(fade / 12);
                float da = (float) (1 - dk) * cut;
                double dr = 0.6 + 5.0 * Draw3D.easeOut(dk);
                Frame.at(gx, gy, gz);
                // The shells are drawn only when the camera is farther from the ground point than
                // about 1.41 times the shell radius.
                if (c.distSq(gx, gy, gz) > dr * dr * 2) {
                    Draw3D.shell(c, c.add, x, cy, z, dr * 1.1, glowOf(color), 0, 0.55f * da, 0.25f);
                    Draw3D.shell(c, c.add, x, cy, z, dr * 0.8, Pal.light(color, 0.5f), 0, 0.30f * da, 0.4f);
                }
                double hr = 0.8 + 8.0 * Draw3D.easeOut(Draw3D.clamp01(fade / 9));
                float ha2 = (float) (1 - Draw3D.clamp01(fade / 9)) * cut;
                Frame gh = Frame.at(gx, gy + 0.05, gz);
                Draw3D.band(c, c.add, gh, hr, 0.6, color, ha2);
                Draw3D.band(c, c.add, gh, hr * 0.99, 0.18, 0xFFFFFF, ha2);

                // Light column that narrows and fades.
                if (fade < 8) {
                    // The column narrows from 0.6 wide to 0.05.
                    double bw = 0.55 * (1 - Draw3D.easeIn(fade / 8)) + 0.05;
                    float bPulse = selfDim(c, who);
                    FormRevealFx.lightColumn(c, gx, gy, gz, bw, 10 * Draw3D.easeOut(fade / 2.5), color,
                        cut * bPulse * bPulse * (float) (1 - fade / 8), iw);
                }
            }
        }
    }
}
