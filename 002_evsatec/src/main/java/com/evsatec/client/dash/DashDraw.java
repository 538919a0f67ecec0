package com.evsatec.client.dash;

import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Sink;

/**
 * The vertex plumbing for the dash effects: ribbons and tapered beams as camera-facing
 * quad-strips, plus the small vector math none of {@link Draw3D}'s convenience forms fit.
 * Edges are emitted at zero alpha so every strip fades out toward its sides.
 */
final class DashDraw {

    private DashDraw() {}

    /** Scratch side vectors for {@link #strip}; at most this many points are drawn. */
    static final int MAX = 160;
    /**
     * These arrays are shared by all calls, so strip must not run from two threads at once.
     */
    private static final double[] SX = new double[MAX], SY = new double[MAX], SZ = new double[MAX];

    /**
     * Emit a camera-facing strip along a polyline: full width {@code w[i]}, colour and alpha per
     * vertex, fading to zero at the edges. {@code flat} keeps the widening in the horizontal
     * plane instead of facing the camera.
     */
    static void strip(Ctx c, Sink s, int n, double[] x, double[] y, double[] z,
                      double[] w, float[] a, int[] col, boolean flat) {
        // Points beyond MAX are dropped without notice. Fewer than two points draw nothing.
        n = Math.min(n, MAX);
        if (n < 2) return;
        for (int i = 0; i < n; i++) {
            // along-direction: centred, one-sided at the ends
            int i0 = Math.max(0, i - 1), i1 = Math.min(n - 1, i + 1);
            double tx = x[i1] - x[i0], ty = y[i1] - y[i0], tz = z[i1] - z[i0];
            double sx, sy, sz;
            if (flat) {
                // The flat side is the tangent turned 90° about world Y. A vertical tangent leaves
                // it zero and takes the fallback below.
                sx = -tz;
                sy = 0;
                sz = tx;
            } else {
                // side = along × to-camera. Degenerate when the tangent points at the eye; then
                // the previous point's side is reused, or world-up for the first point.
                double vx = c.cx - x[i], vy = c.cy - y[i], vz = c.cz - z[i];
                sx = ty * vz - tz * vy;
                sy = tz * vx - tx * vz;
                sz = tx * vy - ty * vx;
            }
            double l = Math.sqrt(sx * sx + sy * sy + sz * sz);
            // The side is already unit length here, so l is set to 1 to leave it unchanged.
            if (l < 1.0e-9) {
                if (i > 0) {
                    sx = SX[i - 1];
                    sy = SY[i - 1];
                    sz = SZ[i - 1];
                } else {
                    sx = 0;
                    sy = flat ? 0 : 1;
                    sz = flat ? 1 : 0;
                }
                l = 1;
            }
            SX[i] = sx / l;
            SY[i] = sy / l;
            SZ[i] = sz / l;
        }
        for (int i = 0; i < n - 1; i++) {
            float a0 = a[i], a1 = a[i + 1];
            // The threshold matches the one in line.
            if (a0 <= 0.003f && a1 <= 0.003f) continue; // both ends invisible
            double w0 = w[i] * 0.5, w1 = w[i + 1] * 0.5;
            int c0 = col[i], c1 = col[i + 1];
            // There are two passes, one per side. Each quad runs from the zero-alpha edge to the
            // centre line.
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                Draw3D.v(c, s, x[i] + SX[i] * w0 * sgn, y[i] + SY[i] * w0 * sgn, z[i] + SZ[i] * w0 * sgn, c0, 0);
                Draw3D.v(c, s, x[i], y[i], z[i], c0, a0);
                Draw3D.v(c, s, x[i + 1], y[i + 1], z[i + 1], c1, a1);
                Draw3D.v(c, s, x[i + 1] + SX[i + 1] * w1 * sgn, y[i + 1] + SY[i + 1] * w1 * sgn, z[i + 1] + SZ[i + 1] * w1 * sgn, c1, 0);
            }
        }
    }

    /** A single camera-facing tapered beam. */
    static void line(Ctx c, Sink s, double ax, double ay, double az, double bx, double by, double bz,
                     double width, int rgb, float a0, float a1) {
        if (a0 <= 0.003f && a1 <= 0.003f) return;
        double tx = bx - ax, ty = by - ay, tz = bz - az;
        double vx = c.cx - (ax + bx) * 0.5, vy = c.cy - (ay + by) * 0.5, vz = c.cz - (az + bz) * 0.5;
        double sx = ty * vz - tz * vy, sy = tz * vx - tx * vz, sz = tx * vy - ty * vx;
        double l = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // A beam pointing straight at the camera has no side direction and is not drawn.
        if (l < 1.0e-9) return;
        // Scales the side to half the width, so the full beam spans width.
        double k = (width * 0.5) / l;
        sx *= k;
        sy *= k;
        sz *= k;
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            Draw3D.v(c, s, ax + sx * sgn, ay + sy * sgn, az + sz * sgn, rgb, 0);
            Draw3D.v(c, s, ax, ay, az, rgb, a0);
            Draw3D.v(c, s, bx, by, bz, rgb, a1);
            Draw3D.v(c, s, bx + sx * sgn, by + sy * sgn, bz + sz * sgn, rgb, 0);
        }
    }

    // ---- cold math ----

    /**
     * An orthonormal basis around a unit axis, written as {@code out[0..2]=u, out[3..5]=v} with
     * {@code v = dir × u}. Seeded from world Y, or world X when {@code dir} is close to vertical,
     * so any finite direction, including straight up, gets a stable plane without NaN.
     */
    static void basis(double dx, double dy, double dz, double[] out) {
        // The helper axis is world Y, or world X when |dy| is 0.95 or more. This keeps it well
        // away from parallel to the direction.
        double hx = Math.abs(dy) < 0.95 ? 0 : 1;
        double hy = Math.abs(dy) < 0.95 ? 1 : 0;
        // u is helper × dir, written out with the helper's zero Z dropped.
        double ux = hy * dz, uy = -hx * dz, uz = hx * dy - hy * dx;
        double l = Math.sqrt(ux * ux + uy * uy + uz * uz);
        // This only happens for a zero or near-zero direction. World X stands in.
        if (l < 1.0e-9) {
            ux = 1;
            uy = 0;
            uz = 0;
            l = 1;
        }
        ux /= l;
        uy /= l;
        uz /= l;
        out[0] = ux;
        out[1] = uy;
        out[2] = uz;
        // v = dir × u. It is unit length when dir is unit length, since u is at right angles to
        // dir.
        out[3] = dy * uz - dz * uy;
        out[4] = dz * ux - dx * uz;
        out[5] = dx * uy - dy * ux;
    }

    /** Smoothstep remap of {@code x} from {@code [e0,e1]} to {@code [0,1]}, clamped. */
    static double smooth(double e0, double e1, double x) {
        double t = Draw3D.clamp01((x - e0) / (e1 - e0));
        return t * t * (3 - 2 * t);
    }
}
