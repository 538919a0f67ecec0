package com.evsatec.client.masters.fx3d.fx;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;

public final class RoutineFx {

    static final double[] GUARD;
    static final double[] GUARD_B;
    static final double[] STRIKE;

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

    /* DragonCoil. Follows an attacker and a victim; their positions stop updating once the effect
     * has progressed far enough, or, for the attacker, once it jumps more than two blocks at once.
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
    }
}
