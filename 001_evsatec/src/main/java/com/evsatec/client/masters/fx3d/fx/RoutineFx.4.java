package com.evsatec.client.masters.fx3d.fx;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;

public final class RoutineFx {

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
}
