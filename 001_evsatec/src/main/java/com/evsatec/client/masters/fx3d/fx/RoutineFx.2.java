package com.evsatec.client.masters.fx3d.fx;

import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Pal;
import com.evsatec.client.masters.fx3d.Sink;

public final class RoutineFx {
    private static final int[][] FACES;
    private static final double[][] NORMALS;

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
}
