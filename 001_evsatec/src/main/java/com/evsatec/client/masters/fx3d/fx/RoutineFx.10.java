package com.evsatec.client.masters.fx3d.fx;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Pal;

public final class RoutineFx {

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
