package com.evsatec.client.masters.fx3d.fx;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;

import java.util.ArrayList;

/**
 * Signature special routines.
 */
public final class RoutineFx {

    // ================================================================ Dragon Coil

    /**
     * A dragon that coils up around the attacker, strikes through the victim,
     * spirals up over them and bursts at the top of its path.
     */
    public static final class DragonCoil extends Effect3D {
        private final long seed;
        private final int color;
        private final int attacker;
        private double[] aPos; // null => attacker position unknown
        private double aH = 1.8, aW = 0.6; // attacker box
        private double[] vPos; // victim position; null until known
        private double vH = 1.8;

        private double[] aFwd = {0, 0, 1}; // attacker facing, used as a fallback direction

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
    }

}
