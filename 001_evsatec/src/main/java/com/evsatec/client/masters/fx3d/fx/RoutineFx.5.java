package com.evsatec.client.masters.fx3d.fx;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;

public final class RoutineFx {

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
}
