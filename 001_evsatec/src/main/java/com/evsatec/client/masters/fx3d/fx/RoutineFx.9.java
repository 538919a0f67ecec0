package com.evsatec.client.masters.fx3d.fx;

import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;

public final class RoutineFx {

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
}
