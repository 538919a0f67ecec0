/*
 * Static drawing helpers that effects call from their render methods. Each takes the Ctx and world
 * coordinates and emits Draw3D primitives, and the class keeps no state. Variation comes from
 * Noise hashes of a caller seed mixed with an index, and no time term enters those hashes. Several
 * helpers take a fade alpha or a progress value and return early when nothing would be visible.
 */
package com.evsatec.client.masters.fx3d.fx;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;

/**
 * Shared building blocks: impact bursts, shockwaves, ground cracks, debris, smoke and motes,
 * the ki-beam, pillars and the after-image. Effect renderers compose these.
 */
final class Bits {
  private Bits() {}

  /**
   * Eight-entry pose with every value zero.
   */
  static final double[] STAND = new double[8]; // all-zero pose

  /** Impact burst at a world point: flash + quills + expanding shell. */
  static void impact(Ctx c, double x, double y, double z, double size, int rgb, double k, long seed) {
    // k is progress from 0 to 1. Alpha falls linearly as 1 - k, and the burst is skipped once k
    // passes 0.99.
    float a = (float) (1 - k);
    if (a <= 0.01f) return;
    double grow = Draw3D.easeOut(k);
    Draw3D.flare(c, c.add, x, y, z, size * (1.2 + grow * 1.5), rgb, a);
    // The white core uses a*a, so it fades faster than the coloured flare: at k 0.5 the colour is
    // at 0.5 and the core at 0.25.
    Draw3D.flare(c, c.add, x, y, z, size * (0.5 + grow * 0.4), 0xFFFFFF, a * a);
    Draw3D.starburst(c, c.add, x, y, z, size * (1.0 + grow * 2.2), 10, rgb, a, seed * 0.37, seed);
    Draw3D.shell(c, c.add, x, y, z, size * (0.3 + grow * 1.8), rgb, 0f, a * 0.8f, 0.4f);
  }

  /** Flat shockwave band + faint ring that fades behind it. */
  static void shockwave(Ctx c, double x, double gy, double z, double radius, double width, int rgb, float a) {
    if (a <= 0.01f || radius <= 0.05) return;
    Frame f = Frame.at(x, gy + 0.04, z);
    Draw3D.band(c, c.add, f, radius, width, rgb, a);
    Draw3D.band(c, c.add, f, radius * 0.97, width * 0.35, 0xFFFFFF, a * 0.8f);
    // A dark ring runs from radius minus twice the width (clamped at zero) out to the rim. With
    // radius 3 and width 0.7 it spans 1.6 to 3.
    Draw3D.ring(c, c.alpha, f, Math.max(0, radius - width * 2), radius, 0x3A2E24, 0f, a * 0.25f);
  }

  /** Radial ground cracks with jitter. */
  static void cracks(Ctx c, double x, double gy, double z, double radius, int n, long seed, int rgb, float a) {
    if (a <= 0.01f) return;
    Frame f = Frame.at(x, gy + 0.03, z);
    for (int i = 0; i < n; i++) {
      // Each crack draws on separate seed streams: index i for the angle, i + 50 for the length
      // (55 to 100 percent of radius), and i * 17 + s for each segment's wobble.
      double ang = Math.PI * 2 * i / n + Noise.signed(Noise.mixSeed(seed, i)) * 0.35;
      double len = radius * (0.55 + 0.45 * Noise.hash(Noise.mixSeed(seed, i + 50)));
      double px = 0, pz = 0;
      int segs = 5;
      // Five chained segments, each starting where the previous one ended and reaching fraction t
      // of the length. Width tapers from about 0.138 on the first segment to 0.048 on the last.
      for (int s = 0; s < segs; s++) {
        double t = (s + 1) / (double) segs;
        double wob = Noise.signed(Noise.mixSeed(seed, i * 17 + s)) * 0.35;
        double nx = Math.cos(ang + wob) * len * t, nz = Math.sin(ang + wob) * len * t;
        double w = 0.16 * (1 - t * 0.7);
        // A wider dark line drawn under the additive coloured line outlines each crack.
        Draw3D.flatLine(c, c.alpha, f, px, pz, nx, nz, w * 1.6, 0x1E1712, a * 0.7f);
        Draw3D.flatLine(c, c.add, f, px, pz, nx, nz, w, rgb, a);
        px = nx;
        pz = nz;
      }
    }
  }

  /** Scattered ground debris rocks. */
  static void debris(Ctx c, double x, double gy, double z, double age, int n, long seed, double spread, int rgb) {
    for (int i = 0; i < n; i++) {
      long s = Noise.mixSeed(seed, i);
      double ang = Noise.hash(s) * Math.PI * 2;
      double sp = spread * (0.4 + 0.6 * Noise.hash(s + 1));
      double up = 0.25 + 0.35 * Noise.hash(s + 2);
      double t = age;
      // Height follows a ballistic curve. With up between 0.25 and 0.6, a rock returns to ground
      // at t = up / 0.04, so between 6.25 and 15. It is dropped once it is 0.05 below ground after
      // t 4, and until then its height is clamped to the ground.
      double h = up * t - 0.04 * t * t;
      if (h < -0.05 && t > 4) continue;
      // Horizontal drift grows linearly with age and never stops.
      double px = x + Math.cos(ang) * sp * t * 0.12;
      double pz = z + Math.sin(ang) * sp * t * 0.12;
      double py = gy + Math.max(0, h);
      double size = 0.07 + 0.12 * Noise.hash(s + 3);
      // The box is raised by its half-size so it rests on the surface. Its spin rates differ by
      // index modulo 3.
      Frame f = Frame.at(px, py + size, pz).rotY(t * 23 * (1 + i % 3)).rotX(t * 31);
      int col = Pal.mix(rgb, 0x6B5B4B, Noise.hash(s + 4) * 0.6f);
      Draw3D.box(c, c.solid, f, -size, -size, -size, size, size, size, col, 1, 0);
    }
  }

  /** Rising smoke puffs. */
  static void smoke(Ctx c, double x, double y, double z, double age, double life, int n, long seed, double radius, int rgb, float a) {
    // A life below 1 is treated as 1, and the puffs stop once age reaches life.
    double k = age / Math.max(1, life);
    if (k >= 1) return;
    for (int i = 0; i < n; i++) {
      long s = Noise.mixSeed(seed, i);
      double ang = Noise.hash(s) * Math.PI * 2;
      // Puffs spread outward, rise and swell with k while their alpha falls by 1 - k, so they thin
      // out as they grow.
      double dist = radius * (0.2 + 0.8 * Noise.hash(s + 1)) * (0.4 + 0.6 * Draw3D.easeOut(k));
      double rise = (0.3 + Noise.hash(s + 2)) * radius * 0.5 * k;
      double r = radius * (0.25 + 0.25 * Noise.hash(s + 3)) * (0.5 + k);
      float al = (float) (a * (1 - k) * (0.6 + 0.4 * Noise.hash(s + 4)));
      Draw3D.soft(c, c.alpha, x + Math.cos(ang) * dist, y + rise, z + Math.sin(ang) * dist, r, rgb, al, 0.6f, s);
    }
  }

  /** Drifting motes / sparks around a center. */
  static void motes(Ctx c, double x, double y, double z, double radius, int n, double time, int rgb, float a, double rise, long seed) {
    for (int i = 0; i < n; i++) {
      long s = Noise.mixSeed(seed, i);
      double ang = Noise.hash(s) * Math.PI * 2 + time * (0.04 + 0.04 * Noise.hash(s + 1));
      // With rise at or below zero, motes hover at a fixed offset within plus or minus 0.6 at full
      // alpha. Otherwise each climbs from 0 to rise and wraps. Its alpha follows sin(pi*h/rise),
      // which is zero at the bottom and top and peaks halfway.
      double h = rise <= 0 ? Noise.signed(s + 2) * 0.6
          : (time * 0.03 * (0.6 + Noise.hash(s + 3)) + Noise.hash(s + 4)) % 1.0 * rise;
      double rr = radius * (0.7 + 0.3 * Noise.hash(s + 5));
      float al = rise <= 0 ? a
          : (float) (a * Math.sin(Math.PI * Math.min(1, h / rise)));
      Draw3D.flare(c, c.add, x + Math.cos(ang) * rr, y + h, z + Math.sin(ang) * rr, 0.12 + 0.08 * Noise.hash(s + 6), rgb, al);
    }
  }

  /** Vertical light pillar (fixed-world column). */
  static void pillar(Ctx c, double x, double y, double z, double height, double radius, int rgb, float a) {
    if (a <= 0.01f) return;
    Frame f = Frame.at(x, y, z);
    Draw3D.frustum(c, c.add, f, 0, height, radius, radius * 0.6, c.seg(20), rgb, a, 1, false);
    Draw3D.frustum(c, c.add, f, 0, height * 0.8, radius * 0.35, radius * 0.15, c.seg(14), 0xFFFFFF, a * 0.6f, 1, false);
  }

  /** Fading echo of a body pose (dash after-image). */
  static void afterimage(Ctx c, double x, double y, double z, float yaw, double height, double[] pose, int rgb, float a) {
    if (a <= 0.01f) return;
    Draw3D.ghost(c, Frame.yaw(x, y, z, yaw), height, pose, rgb, a);
  }

  /** First-person dim so our own effects don't cover the screen. */
  static float selfDim(Ctx c, int id) {
    // The viewer's own body in first person gets a quarter strength, and everything else full
    // strength.
    return (id == c.self && c.firstPerson) ? 0.25f : 1f;
  }

  /** A body's center point or a fallback. */
  static double[] center(Ctx c, int id, double[] fallback) {
    Body b = c.body(id);
    // Returns the fallback array itself when the body is absent.
    return b == null ? fallback : new double[] {b.x, b.cy(), b.z};
  }

  /**
   * Ki-beam tube between two world points: wavy core, outer glow, spiraling energy ribbons and
   * orbs at both ends.
   */
  static void beam(Ctx c, double[] a, double[] b, double thick, int rgb, float alpha, long seed) {
    double len = Frame.len(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
    if (len < 0.05 || thick <= 0.005 || alpha <= 0.01f) return;
    // The segment count is twice the length, clamped to 2..40. A length of 7.3 gives 14 segments
    // and 15 points.
    int n = Math.max(2, Math.min(40, (int) (len * 2)));
    double[][] pts = new double[n + 1][];
    double[] radii = new double[n + 1];
    double t = c.time;
    for (int i = 0; i <= n; i++) {
      double k = i / (double) n;
      pts[i] = Frame.lerp(a, b, k);
      // Radius widens from 0.8 to 1.05 of thick along the beam, with a small ripple that travels
      // with time.
      radii[i] = thick * (0.8 + 0.25 * k + 0.06 * Math.sin(k * 18 - t * 1.5));
    }
    int sides = c.seg(16);
    Draw3D.tube(c, c.alpha, pts, radii, new int[] {rgb}, new float[] {alpha}, sides, 4);
    double[] glow = new double[radii.length];
    for (int i = 0; i < glow.length; i++) glow[i] = radii[i] * 1.6;
    Draw3D.tube(c, c.add, pts, glow, new int[] {Pal.vivid(rgb)}, new float[] {alpha * 0.45f}, sides, 1);
    // spiraling ribbons around the beam axis
    double[] d = Frame.norm(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
    // The helper axis is chosen so it is never nearly parallel to the beam, keeping the cross
    // product away from zero. u and v then span the plane across the beam.
    double[] helper = Math.abs(d[1]) < 0.9 ? new double[] {0, 1, 0} : new double[] {1, 0, 0};
    double[] u = Frame.cross(d, helper);
    u = Frame.norm(u[0], u[1], u[2]);
    double[] v = Frame.cross(d, u);
    int m = Math.max(8, n * 3);
    for (int h = 0; h < 2; h++) {
      double[][] sp = new double[m + 1][];
      for (int i = 0; i <= m; i++) {
        double k = i / (double) m;
        // The angle advances 2.6 radians per unit of beam length, so longer beams get more turns.
        // The second ribbon is offset by pi.
        double ang = k * len * 2.6 - t * 0.9 + h * Math.PI;
        double rr = thick * 1.35;
        double[] p = Frame.lerp(a, b, k);
        sp[i] = new double[] {
          p[0] + (u[0] * Math.cos(ang) + v[0] * Math.sin(ang)) * rr,
          p[1] + (u[1] * Math.cos(ang) + v[1] * Math.sin(ang)) * rr,
          p[2] + (u[2] * Math.cos(ang) + v[2] * Math.sin(ang)) * rr
        };
      }
      Draw3D.ribbon(c, c.add, sp, thick * 0.35, Pal.light(rgb, 0.5f), alpha * 0.6f);
    }
    // muzzle + impact orbs
    Draw3D.kiOrb(c, a[0], a[1], a[2], thick * 1.5, rgb, alpha, 1f, seed);
    Draw3D.kiOrb(c, b[0], b[1], b[2], thick * 1.9, rgb, alpha, 1f, seed + 1);
  }
}
