package com.evsatec.client.masters.fx3d.fx;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;

public final class RoutineFx {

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

}
