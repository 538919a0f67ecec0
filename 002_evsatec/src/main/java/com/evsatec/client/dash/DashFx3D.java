package com.evsatec.client.dash;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;

/**
 * The dash effect: one persistent {@link Effect3D} per dashing entity. Motion
 * samples ({@link #sample}) build a spine for the afterimage trail and ground
 * marks; {@link #dir} sets the eased heading and speed for the sheath, cone and
 * wind around the body; {@link #ring} and {@link #ghost} add shockwave rings and
 * afterimage silhouettes.
 */
public final class DashFx3D extends Effect3D {

   // ── spine capacity ───────────────────────────────────────────────────────
   static final int CAP = 40;

   // ── tune ─────────────────────────────────────────────────────────────────
   private static final double TRAIL_LIFE = 8;
   private static final double DUST_LIFE = 12;
   private static final double RING_LIFE = 7;
   private static final double GHOST_LIFE = 7;
   static final double TAIL = 10;
   private static final int MAX_RINGS = 4;
   private static final int MAX_GHOSTS = 4;
   private static final int DUST_RGB = 0x9C8D76;

   private static final double[] GHOST_POSE = {0, -165, 0, 30, 0, 10, 4, 40};

   /** the sheath taper: positions along the heading (ahead positive, behind
    *  negative) and matching radii, pointed at both ends. */
   private static final double[] SHEATH_A = {1.20, 1.02, 0.72, 0.30, -0.25, -0.80, -1.30, -1.85};
   private static final double[] SHEATH_R = {0.02, 0.34, 0.52, 0.60, 0.60, 0.50, 0.30, 0.04};

   // ── spine: ring buffer of world samples; newest = latest index ───────────
   final int entity;
   final int glow, hot, light;
   final double s;
   final double height;
   final long seed;

   private final double[] hx = new double[CAP], hy = new double[CAP], hz = new double[CAP];
   private final double[] hg = new double[CAP];
   private final double[] ht = new double[CAP];
   private int newest = -1;
   private int count;

   // ── direction / speed (current and previous, eased between) ─────────────
   private double dx, dy, dz = 1, pdx, pdy, pdz = 1;
   private double dirT = -1;
   private float speedK, pSpeedK;

   // ── end-of-dash tail ─────────────────────────────────────────────────────
   private double endT = -1;
   private boolean killed;

   // ── shockwave rings + afterimage ghosts ──────────────────────────────────
   private final double[][] rings = new double[MAX_RINGS][7];
   private int ringNext;
   private final double[][] ghosts = new double[MAX_GHOSTS][6];
   private int ghostNext;

   // ── per-frame scratch, capacity-based ────────────────────────────────────
   private static final int PTS = 160;
   private final double[] px = new double[PTS], py = new double[PTS], pz = new double[PTS];
   private final double[] pAge = new double[PTS], pw = new double[PTS];
   private final float[] pa = new float[PTS];
   private final int[] pc = new int[PTS];
   private final double[] pg = new double[PTS];
   private final double[][] sheathPts = new double[SHEATH_A.length][3];
   private final double[] sheathR = new double[SHEATH_A.length];
   private final int[] sheathC = new int[SHEATH_A.length];
   private final float[] sheathA = new float[SHEATH_A.length];
   private final double[] uw = new double[6];
   /**
    * One slot for the live anchor plus CAP samples.
    */
   private final double[] kx = new double[CAP + 1], ky = new double[CAP + 1], kz = new double[CAP + 1];
   private final double[] kAge = new double[CAP + 1], kg = new double[CAP + 1];

   DashFx3D(double start, int entity, int rgb, double height, long seed) {
      super(start, 1200.0);
      this.entity = entity;
      anchor = entity;
      // Only the RGB bits are kept; the top byte is dropped.
      this.glow = rgb & 0xFFFFFF;
      this.hot = Pal.light(glow, 0.7F);
      this.light = Pal.light(glow, 0.45F);
      this.height = Math.max(0.5, height);
      // Scale factor from the body height, clamped to [0.4, 3]. A 1.8-tall body gives s = 1; a
      // 0.5-tall body gives 0.28, raised to 0.4.
      this.s = Math.max(0.4, Math.min(3, this.height / 1.8));
      this.seed = seed;
      this.fadeOut = 3;
      // Empty slots get a start time far in the past, so their age is already past RING_LIFE and
      // GHOST_LIFE and they are skipped.
      for (double[] r : rings) r[6] = -1000.0;
      for (double[] g : ghosts) g[5] = -1000.0;
   }

   /* ==================== state ==================== */

   /** One world motion sample (ground = ground height below it, NaN if none). */
   void sample(double x, double y, double z, double ground, double t) {
      // newest starts at -1, so the first sample lands at index 0. After CAP samples the oldest is
      // overwritten.
      newest = (newest + 1) % CAP;
      hx[newest] = x;
      hy[newest] = y;
      hz[newest] = z;
      hg[newest] = ground;
      ht[newest] = t;
      count = Math.min(CAP, count + 1);
   }

   /** New heading + speed factor: eases from the previous heading/speed over one
    *  time unit. The first call snaps. */
   void dir(double x, double y, double z, float speed, double t) {
      // dirT < 0 means no heading yet. Previous and current are made equal, so the first heading
      // shows with no ease.
      if (dirT < 0) {
         pdx = x;
         pdy = y;
         pdz = z;
         pSpeedK = speed;
      } else {
         // The ease restarts from the previous target, not from the eased heading currently shown.
         pdx = dx;
         pdy = dy;
         pdz = dz;
         pSpeedK = speedK;
      }
      dx = x;
      dy = y;
      dz = z;
      speedK = speed;
      dirT = t;
   }

   /** Shockwave ring at a point, oriented by the given up vector. */
   void ring(double x, double y, double z, double ux, double uy, double uz, double t) {
      double[] r = rings[ringNext];
      ringNext = (ringNext + 1) % MAX_RINGS;
      r[0] = x;
      r[1] = y;
      r[2] = z;
      r[3] = ux;
      r[4] = uy;
      r[5] = uz;
      r[6] = t;
   }

   /** Afterimage silhouette at a position with yaw and lean. */
   void ghost(double x, double y, double z, float yaw, float pitch, double t) {
      double[] g = ghosts[ghostNext];
      ghostNext = (ghostNext + 1) % MAX_GHOSTS;
      g[0] = x;
      g[1] = y;
      g[2] = z;
      g[3] = yaw;
      g[4] = pitch;
      g[5] = t;
   }

   /** The dash ended: the body effects and trail fade out from here. First call wins. */
   void finish(double t) {
      // Later calls keep the first end time.
      if (endT < 0) endT = t;
   }

   /** Marks the effect dead immediately. */
   void kill() {
      killed = true;
   }

   @Override
   public boolean dead(Ctx c) {
      return killed || super.dead(c);
   }

   /** Has the dash ended? */
   boolean finished() {
      return endT >= 0;
   }

   @Override
   public double distSq(Ctx c) {
      if (newest < 0) return 0;
      return c.distSq(hx[newest], hy[newest], hz[newest]);
   }

   /* ==================== render ==================== */

   @Override
   public void render(Ctx c, double age) {
      // With no samples, newest is -1 and the spine arrays cannot be indexed.
      if (count == 0) return;
      final float fade = cutFade(c);
      if (fade <= 0.01F) return;
      // Trail, ground marks, ghosts and the end tail are all measured against this time, which
      // lags one unit behind c.time. Rings and the heading ease use c.time.
      final double bodyT = c.time - 1.0;
      final double sinceEnd = endT < 0 ? -1 : bodyT - endT;
      // after the end the body effects fade faster than the trail
      final float bodyFade = sinceEnd < 0 ? 1 : (float) Draw3D.clamp01(1 - sinceEnd / 4);
      final float trailFade = sinceEnd < 0 ? 1 : (float) Draw3D.clamp01(1 - sinceEnd / 10);
      final boolean fp = entity == c.self && c.firstPerson;

      // direction: eased heading (dirT<0 = unset)
      final double kd = dirT < 0 ? 1 : Draw3D.clamp01(c.time - dirT);
      double ddx = pdx + (dx - pdx) * kd, ddy = pdy + (dy - pdy) * kd, ddz = pdz + (dz - pdz) * kd;
      double dl = Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
      // Easing between opposite headings passes through zero length at the midpoint, so fall back
      // to the target heading. The max() keeps a zero target from dividing by zero.
      if (dl < 1e-6) {
         ddx = dx;
         ddy = dy;
         ddz = dz;
         dl = Math.max(1e-6, Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz));
      }
      ddx /= dl;
      ddy /= dl;
      ddz /= dl;
      final float sk = (float) (pSpeedK + (speedK - pSpeedK) * kd);

      // spine anchor: the body's center; with no body, the last sample
      final Body b = c.body(entity);
      // Once the trail has fully faded, the anchor falls back to the last sample and the body
      // effects stop.
      final boolean hasBody = b != null && trailFade > 0;
      final double cx = hasBody ? b.x : hx[newest];
      final double cy = hasBody ? b.y + b.height * 0.5 : hy[newest];
      final double cz = hasBody ? b.z : hz[newest];

      trail(c, hasBody, cx, cy, cz, bodyT, fade * trailFade, fp);
      ground(c, hasBody, cx, cy, cz, bodyT, fade);
      ghosts(c, bodyT, fade, fp);
      rings(c, fade, fp);
      // In first person, and with no body, only the trail, marks, ghosts and rings are drawn.
      if (fp || !hasBody || bodyFade <= 0.01F) return;
      final float bf = bodyFade * fade;
      sheath(c, cx, cy, cz, ddx, ddy, ddz, sk, bf);
      cone(c, cx, cy, cz, ddx, ddy, ddz, sk, bf);
      wind(c, cx, cy, cz, ddx, ddy, ddz, sk, bf);
   }

   /** Control points newest→oldest up to maxAge, optionally led by the live
    *  anchor. With skipYoung the anchor and samples younger than 1.5 are left out. */
   private int controls(boolean head, double cx, double cy, double cz, double bodyT, double maxAge, boolean skipYoung) {
      int n = 0;
      // skipYoung also drops the live anchor. The trail passes first person here.
      if (head && !skipYoung) {
         kx[0] = cx;
         ky[0] = cy;
         kz[0] = cz;
         kAge[0] = 0;
         kg[0] = hg[newest];
         n = 1;
      }
      for (int i = 0; i < count; i++) {
         int idx = Math.floorMod(newest - i, CAP);
         final double t = ht[idx];
         final double a = bodyT - t;
         // This must be continue, not break: samples newer than bodyT sit at the start of the
         // newest→oldest walk.
         if (a < 0) continue; // sample newer than the body time
         if (skipYoung && a < 1.5) continue;
         // The break relies on sample times never decreasing. Walking from newest to oldest, ages
         // then only grow, so nothing older can qualify.
         if (a > maxAge) break;
         kx[n] = hx[idx];
         ky[n] = hy[idx];
         kz[n] = hz[idx];
         kAge[n] = a;
         kg[n] = hg[idx];
         ++n;
      }
      return n;
   }

   /** Densify strip controls by a uniform Catmull-Rom pass → pts[0,m). */
   private int smooth(int n, int sub) {
      if (n < 2) {
         if (n == 1) {
            px[0] = kx[0];
            py[0] = ky[0];
            pz[0] = kz[0];
            pAge[0] = kAge[0];
            pg[0] = kg[0];
         }
         return n;
      }
      int m = 0;
      // The last slot is kept for the final control point added after the loop. At most 41
      // controls at sub 3 give 121 points.
      for (int i = 0; i < n - 1 && m < PTS - 1; i++) {
         // At the ends the neighbour index is clamped, duplicating the end point.
         final int p0 = Math.max(0, i - 1), p1 = i, p2 = i + 1, p3 = Math.min(n - 1, i + 2);
         for (int j = 0; j < sub && m < PTS - 1; j++, m++) {
            final double t = j / (double) sub;
            px[m] = cr(kx[p0], kx[p1], kx[p2], kx[p3], t);
            py[m] = cr(ky[p0], ky[p1], ky[p2], ky[p3], t);
            pz[m] = cr(kz[p0], kz[p1], kz[p2], kz[p3], t);
            pAge[m] = kAge[p1] + (kAge[p2] - kAge[p1]) * t;
            final double g0 = kg[p1], g1 = kg[p2];
            // If either neighbour has no ground, the point gets none, so ground runs are never
            // bridged.
            pg[m] = Double.isNaN(g0) || Double.isNaN(g1) ? Double.NaN : g0 + (g1 - g0) * t;
         }
      }
      px[m] = kx[n - 1];
      py[m] = ky[n - 1];
      pz[m] = kz[n - 1];
      pAge[m] = kAge[n - 1];
      pg[m] = kg[n - 1];
      return m + 1;
   }

   private static double cr(double p0, double p1, double p2, double p3, double t) {
      final double t2 = t * t, t3 = t2 * t;
      // Uniform Catmull-Rom: t = 0 gives p1 and t = 1 gives p2.
      return 0.5 * (2 * p1 + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
            + (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
   }

   /** Afterimage trail: a wide glow band, a faint alpha band at higher detail,
    *  and a white core that shifts to the light tint with age. */
   private void trail(Ctx c, boolean head, double cx, double cy, double cz, double bodyT, float alpha, boolean fp) {
      if (alpha <= 0.01F) return;
      final int n = controls(head, cx, cy, cz, bodyT, TRAIL_LIFE, fp);
      // Higher detail values are the cheaper tier, so detail 0 subdivides most.
      final int sub = c.detail >= 2 ? 1 : c.detail == 1 ? 2 : 3;
      final int m = smooth(n, sub);
      if (m < 2) return;
      final float k = fp ? 0.55F : 1;
      final double s = this.s;
      // glow band
      for (int i = 0; i < m; i++) {
         final double f = Draw3D.clamp01(pAge[i] / TRAIL_LIFE);
         // Width tapers from 1.15·s at the anchor to 0.20·s at TRAIL_LIFE. At half life it is
         // 0.675·s.
         pw[i] = s * (1.15 * (1 - f) + 0.20 * f);
         pa[i] = (float) Math.pow(1 - f, 1.5) * 0.50F * alpha * k;
         pc[i] = glow;
      }
      DashDraw.strip(c, c.add, m, px, py, pz, pw, pa, pc, false);
      if (c.detail < 2) {
         // alpha-blended band
         for (int i = 0; i < m; i++) {
            final double f = Draw3D.clamp01(pAge[i] / TRAIL_LIFE);
            pw[i] = s * (0.70 * (1 - f) + 0.12 * f);
            pa[i] = (float) Math.pow(1 - f, 1.8) * 0.16F * alpha * k;
         }
         DashDraw.strip(c, c.alpha, m, px, py, pz, pw, pa, pc, false);
      }
      // core: white near the anchor, tinted toward the tail
      for (int i = 0; i < m; i++) {
         final double f = Draw3D.clamp01(pAge[i] / TRAIL_LIFE);
         pw[i] = s * (0.36 * (1 - f) + 0.05 * f);
         pa[i] = (float) Math.pow(1 - f, 1.2) * 0.95F * alpha * k;
         // The core reaches the full light tint at f = 0.625, which is age 5 of 8.
         pc[i] = Pal.mix(0xFFFFFF, light, (float) Math.min(1, f * 1.6));
      }
      DashDraw.strip(c, c.add, m, px, py, pz, pw, pa, pc, false);
   }

   /** Ground marks: for each run of samples with known ground, a dark strip and a
    *  glow strip on the floor, weighted by how close the feet were to the ground;
    *  at lower detail also dust puffs on some ticks. */
   private void ground(Ctx c, boolean head, double cx, double cy, double cz, double bodyT, float fade) {
      final int n = controls(head, cx, cy, cz, bodyT, DUST_LIFE, false);
      if (n < 1) return;
      final double half = height * 0.5;
      final double s = this.s;
      int i = 0;
      while (i < n) {
         while (i < n && Double.isNaN(kg[i])) ++i;
         int j = i;
         while (j < n && !Double.isNaN(kg[j])) ++j;
         final int m0 = j - i;
         if (m0 >= 2) {
            // floor strip; pAge temporarily holds the proximity
            int m = 0;
            for (int q = i; q < j && m < PTS; q++, m++) {
               final double feet = ky[q] - half;
               // Proximity is 1 while the feet are within 0.30 of the ground and 0 at 2.2 above.
               // Feet 1.25 above give 0.5.
               final double prox = 1 - Draw3D.clamp01((feet - kg[q] - 0.30) / 1.9);
               final double f = Draw3D.clamp01(kAge[q] / DUST_LIFE);
               px[m] = kx[q];
               py[m] = kg[q] + 0.035;
               pz[m] = kz[q];
               // The glow strip below reads this stored proximity, so pAge must not be rewritten
               // between the two strips.
               pAge[m] = prox;
               pw[m] = s * (0.50 + 0.70 * prox) * (1 + 0.6 * f);
               pa[m] = (float) (0.32 * prox * Math.pow(1 - f, 1.2)) * fade;
               pc[m] = 0x5E5242;
            }
            DashDraw.strip(c, c.alpha, m, px, py, pz, pw, pa, pc, true);
            // thin additive glow strip just above
            for (int q = 0; q < m; q++) {
               // q counts from 0 within the run, and i + q maps back to the control index.
               final double f = Draw3D.clamp01(kAge[i + q] / 8.0);
               // Added to the dark strip's height, this puts the glow at ground + 0.045.
               py[q] += 0.01;
               pw[q] = s * 0.30;
               pa[q] = (float) (0.50 * pAge[q] * Math.pow(1 - f, 1.6)) * fade;
               pc[q] = glow;
            }
            DashDraw.strip(c, c.add, m, px, py, pz, pw, pa, pc, true);
         }
         if (c.detail < 2) {
            final int every = c.detail == 1 ? 3 : 2;
            for (int q = i; q < j; q++) {
               if (q == 0 && head) continue; // the live anchor gets no dust
               final double at = bodyT - kAge[q];
               // The tick comes from the rounded sample time. Each puff keeps its seed and offset
               // across frames and stays with its sample.
               final long tick = Math.round(at);
               if (Math.floorMod(tick, every) != 0) continue;
               final double feet = ky[q] - half;
               final double prox = 1 - Draw3D.clamp01((feet - kg[q] - 0.30) / 1.9);
               if (prox <= 0.05) continue;
               final double f = Draw3D.clamp01(kAge[q] / DUST_LIFE);
               // Dust fades in over its first 1.2 units of age.
               final float in = (float) Draw3D.clamp01(kAge[q] / 1.2);
               final float a = (float) (0.26 * prox * Math.pow(1 - f, 1.3)) * in * fade;
               if (a <= 0.01F) continue;
               final long sd = Noise.mixSeed(seed, tick);
               final double r = s * (0.35 + 0.95 * Draw3D.easeOut(f)) * (0.6 + 0.4 * prox);
               final double ox = Noise.signed(sd) * 0.35 * s, oz = Noise.signed(sd + 3) * 0.35 * s;
               Draw3D.soft(c, c.alpha, kx[q] + ox, kg[q] + 0.25 * s + 0.5 * f * s, kz[q] + oz, r, DUST_RGB, a, 0.5F, sd);
            }
         }
         i = j;
      }
   }

   /** Afterimage silhouettes: a posed figure at each stored spot, fading in
    *  briefly and then out over GHOST_LIFE. In first person the youngest are
    *  skipped. */
   private void ghosts(Ctx c, double bodyT, float fade, boolean fp) {
      for (double[] g : ghosts) {
         final double since = bodyT - g[5];
         if (since < 0 || since >= GHOST_LIFE) continue;
         // In first person, ghosts younger than 2 would sit at the camera, so they are skipped.
         if (fp && since < 2) continue;
         final double k = since / GHOST_LIFE;
         final float in = (float) Draw3D.clamp01(since / 0.6);
         final float a = (float) (0.42 * Math.pow(1 - k, 1.3)) * in * fade;
         if (a <= 0.01F) continue;
         final double h = height;
         // The frame is rotated about mid-height, then moved down to the feet, so the lean pivots
         // around the body center.
         Frame base = Frame.yaw(g[0], g[1] + h * 0.5, g[2], g[3])
               .rotX(-g[4])
               .move(0, -h * 0.5, 0);
         if (c.detail >= 2)
            // cheap tier: additive humanoid
            Draw3D.humanoid(c, c.add, base, h * 1.03, GHOST_POSE, glow, a * 0.35F, 1);
         else
            Draw3D.ghost(c, base, h, GHOST_POSE, glow, a);
      }
   }

   /** Shockwave rings: an expanding glow band with a thin white edge, fading over
    *  RING_LIFE. Not drawn in first person. */
   private void rings(Ctx c, float fade, boolean fp) {
      if (fp) return;
      for (double[] r : rings) {
         // Rings age against c.time, not the lagged bodyT.
         final double k = (c.time - r[6]) / RING_LIFE;
         if (k < 0 || k >= 1) continue;
         final Frame f = Frame.up(r[0], r[1], r[2], r[3], r[4], r[5]);
         final double e = Draw3D.easeOut(k);
         // The radius grows from 0.45·s to 2.0·s.
         final double radius = (0.45 + 1.55 * e) * s;
         Draw3D.band(c, c.add, f, radius, (0.30 - 0.20 * k) * s, glow, (float) (0.55 * Math.pow(1 - k, 1.3)) * fade);
         Draw3D.band(c, c.add, f, radius * 0.92, 0.07 * s, 0xFFFFFF, (float) (0.70 * Math.pow(1 - k, 1.6)) * fade);
      }
   }

   /** The sheath: a tapered additive tube along the heading with a noise wobble
    *  toward the back, plus two flares at the body. The rear stretches with speed. */
   private void sheath(Ctx c, double cx, double cy, double cz, double dx, double dy, double dz, float sk, float bf) {
      final double s = this.s;
      // Opacity runs from 0.275·bf at speed factor 0 to 0.5·bf at 1.
      final float base = 0.50F * bf * (0.55F + 0.45F * sk);
      if (base <= 0.01F) return;
      final double t = c.time;
      final int n = SHEATH_A.length;
      for (int i = 0; i < n; i++) {
         final double along = SHEATH_A[i] * s;
         // back is 0 for points ahead and reaches 1 at the last point, -1.85.
         final double back = Draw3D.clamp01(-SHEATH_A[i] / 1.85);
         // the rear part stretches with speed
         final double tail = SHEATH_A[i] < 0 ? along * (1 + 0.35 * sk) : along;
         final double wob = 1 + (0.04 + 0.12 * back) * Noise.flame(i * 0.7, seed & 0xFF, 0, t / 20, 1.0, 2.2);
         final double[] p = sheathPts[i];
         p[0] = cx + dx * (tail + 0.05 * s);
         p[1] = cy + dy * (tail + 0.05 * s);
         p[2] = cz + dz * (tail + 0.05 * s);
         sheathR[i] = SHEATH_R[i] * s * wob;
         sheathC[i] = Pal.mix(light, glow, (float) Draw3D.clamp01(0.30 + back));
         sheathA[i] = base * (float) (1 - 0.6 * back);
      }
      Draw3D.tube(c, c.add, sheathPts, sheathR, sheathC, sheathA, c.seg(16), 1);
      // flares at the body and slightly ahead
      Draw3D.flare(c, c.add, cx, cy, cz, 1.35 * s, glow, 0.30F * bf);
      Draw3D.flare(c, c.add, cx + dx * 0.45 * s, cy + dy * 0.45 * s, cz + dz * 0.45 * s, 0.70 * s, hot, 0.22F * bf);
   }

   /** The cone: a pulsing additive frustum ahead of the body, shown as speed
    *  rises, with a white band at its tip. */
   private void cone(Ctx c, double cx, double cy, double cz, double dx, double dy, double dz, float sk, float bf) {
      final float k = (float) DashDraw.smooth(0.35, 0.9, sk) * bf;
      if (k <= 0.01F) return;
      final double s = this.s;
      // pulse stays between 0.56 and 1.0. The seed offsets its phase per entity.
      final float pulse = 0.78F + 0.22F * (float) Math.sin(c.time * 1.3 + (seed & 0xF));
      final Frame f = Frame.up(cx + dx * 0.30 * s, cy + dy * 0.30 * s, cz + dz * 0.30 * s, dx, dy, dz);
      Draw3D.frustum(c, c.add, f, 0, 1.05 * s * (0.95 + 0.10 * pulse), 0.80 * s, 0.05 * s,
            c.seg(18), light, 0.30F * k * pulse, 1, false);
      if (c.detail < 2) // inner white frustum
         Draw3D.frustum(c, c.add, f, 0.15 * s, 0.95 * s, 0.50 * s, 0.03 * s,
               c.seg(14), 0xFFFFFF, 0.18F * k * pulse, 1, false);
      // band at the front tip
      Frame tip = Frame.up(cx + dx * 0.85 * s, cy + dy * 0.85 * s, cz + dz * 0.85 * s, dx, dy, dz);
      Draw3D.band(c, c.add, tip, (0.50 + 0.12 * pulse) * s, 0.16 * s, 0xFFFFFF, 0.35F * k * pulse);
   }

   /** Wind streaks: seeded lines around the heading that sweep from ahead to
    *  behind the body on their own periods, shown as speed rises. */
   private void wind(Ctx c, double cx, double cy, double cz, double dx, double dy, double dz, float sk, float bf) {
      final float k = (float) DashDraw.smooth(0.3, 0.9, sk) * bf;
      if (k <= 0.01F) return;
      final int n = c.detail >= 2 ? 2 : c.detail == 1 ? 4 : 6;
      // uw is read as two vectors, [0..2] and [3..5], that span the circle around the heading.
      DashDraw.basis(dx, dy, dz, uw);
      final double s = this.s;
      final int col = Pal.light(glow, 0.75F);
      for (int i = 0; i < n; i++) {
         final long sd = Noise.mixSeed(seed, i + 500L);
         final double ang = Math.PI * 2 * (i + 0.8 * Noise.hash(sd)) / n;
         final double rad = (0.55 + 0.45 * Noise.hash(sd + 1)) * s;
         final double len = (1 + 1.2 * Noise.hash(sd + 2)) * s;
         final double period = 5 + 4 * Noise.hash(sd + 3);
         final double ph = (c.time / period + Noise.hash(sd + 4)) % 1.0;
         // Each streak moves from 1.1·s ahead at phase 0 to 2.5·s behind at phase 1.
         final double along = (1.1 - 3.6 * ph) * s;
         // The sine is 0 at both ends of the phase, so the wrap from 1 back to 0 does not pop.
         final float a = (float) Math.sin(Math.PI * ph) * 0.45F * k;
         final double ox = (uw[0] * Math.cos(ang) + uw[3] * Math.sin(ang)) * rad;
         final double oy = (uw[1] * Math.cos(ang) + uw[4] * Math.sin(ang)) * rad;
         final double oz = (uw[2] * Math.cos(ang) + uw[5] * Math.sin(ang)) * rad;
         // These locals shadow the spine arrays of the same names.
         final double hx = cx + dx * along + ox, hy = cy + dy * along + oy, hz = cz + dz * along + oz;
         DashDraw.line(c, c.add, hx, hy, hz, hx - dx * len, hy - dy * len, hz - dz * len,
               0.045 * s, col, a, 0);
      }
   }
}
