package com.evsatec.client.masters.fx3d.fx;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Pal;

import java.util.ArrayList;
import java.util.List;

final public class RoutineFx
{

    public static final class DragonCoil extends Effect3D {
        private final int color;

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
}
