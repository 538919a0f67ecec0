/*
 * Three general effects, each an Effect3D drawn from render(Ctx, age) with age measured against
 * life. Explosion stacks layers timed both by absolute-age windows and by normalized progress k.
 * It hands ground rings, cracks, debris, smoke and the pillar to Bits. Hit turns age into progress
 * for Bits.impact, and Stream draws between two live bodies and draws nothing when either is
 * missing.
 */
package com.evsatec.client.masters.fx3d.fx;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Pal;

/** Rig-independent effects usable by every master: impacts, explosions and charge streams. */
public final class Common {
  private Common() {}

  /** Layered explosion at a world point: flash, fireball, expanding shock shell, ground rings, debris, smoke, and a light pillar for big hits. */
  public static final class Explosion extends Effect3D {
    private final double x, y, z, groundY, radius;
    private final int color, outer;
    private final long seed;
    private final boolean big;

    public Explosion(double start, double life, double x, double y, double z, double groundY, double radius, int color, int outer, long seed, boolean big) {
      super(start, life);
      this.x = x; this.y = y; this.z = z; this.groundY = groundY; this.radius = radius; this.color = color; this.outer = outer; this.seed = seed; this.big = big;
    }

    public double distSq(Ctx c) { return c.distSq(x, y, z); }

    public void render(Ctx c, double age) {
      // k is normalized progress. Several layers use absolute age windows instead, so their timing
      // does not scale with life.
      double k = age / life;
      double r = radius;
      // initial flash
      if (age < 6) {
        float f = (float) (1 - age / 6);
        Draw3D.flare(c, c.add, x, y, z, r * (2.0 + age * 0.4), 0xFFFFFF, f);
        Draw3D.starburst(c, c.add, x, y, z, r * (2.2 + age * 0.5), 14, color, f, seed * 0.1, seed);
      }
      // fireball: swelling energy ball early
      double grow = Draw3D.easeOut(age / 7.0);
      // Fireball alpha is clamped at full until k reaches 0.25 and falls to zero at k 0.8.
      float fa = (float) Draw3D.clamp01(1 - (k - 0.25) / 0.55);
      if (fa > 0) {
        double fr = r * (0.35 + 0.6 * grow) * (1 + 0.15 * k);
        Draw3D.energyBall(c, c.alpha, x, y, z, fr, 0xFFFFFF, Pal.light(color, 0.3f), Pal.vivid(outer), fa, 1, seed);
        Draw3D.flare(c, c.add, x, y, z, fr * 2.2, color, 0.6f * fa);
      }
      // expanding shock shell
      double sk = Draw3D.easeOut(age / 10.0);
      float sa = (float) (1 - Draw3D.clamp01(age / 14.0));
      Draw3D.shell(c, c.add, x, y, z, r * (0.5 + 1.0 * sk), outer, 0.02f * sa, 0.7f * sa, 0.3f);
      // ground shockwave + cracks
      double wave = Draw3D.easeOut(age / 12.0);
      // The ground wave grows from 0.4 to 2.6 times the radius over 12 units of age, while its
      // alpha falls with the same eased value.
      Bits.shockwave(c, x, groundY, z, r * (0.4 + 2.2 * wave), 0.6 + r * 0.15, color, 0.9f * (float) (1 - wave));
      Bits.cracks(c, x, groundY, z, r * 1.2, 9, seed, color, 0.8f * (float) (1 - k));
      // debris shards
      Bits.debris(c, x, groundY, z, age, c.seg(big ? 18 : 10), seed, r * 0.6, 0x7A6A55);
      // smoke cloud lingering
      if (age > 3) Bits.smoke(c, x, y + r * 0.3, z, age - 3, life - 3, c.seg(big ? 10 : 6), seed, r * 1.1, 0x5A5550, 0.55f);
      // big-hit pillar of light
      if (big) {
        // Pillar alpha reaches zero once k passes 1/1.4, about 0.71.
        float pa = (float) Draw3D.clamp01(1 - k * 1.4);
        Bits.pillar(c, x, groundY, z, r * 3.5 * Draw3D.easeOut(age / 6.0), r * 0.55, color, 0.55f * pa);
        // The tilted ring's yaw comes from the seed modulo 90, so different seeds can face
        // different ways.
        Frame tilt = Frame.at(x, y, z).rotX(70).rotY((seed % 90));
        Draw3D.band(c, c.add, tilt, r * (0.6 + 1.6 * sk), 0.4, outer, 0.6f * sa);
      }
    }
  }

  /** Strike impact burst. */
  public static final class Hit extends Effect3D {
    private final double x, y, z, size;
    private final int color;
    private final long seed;

    public Hit(double start, double life, double x, double y, double z, double size, int color, long seed) {
      super(start, life);
      this.x = x; this.y = y; this.z = z; this.size = size; this.color = color; this.seed = seed;
    }

    public void render(Ctx c, double age) {
      // Age over life gives the 0..1 progress that impact expects.
      Bits.impact(c, x, y, z, size, color, age / life, seed);
    }
  }

  /** Continuous energy stream between two bodies. */
  public static final class Stream extends Effect3D {
    private final int from, to, color;

    public Stream(double start, double life, int from, int to, int color) {
      super(start, life);
      this.from = from; this.to = to; this.color = color;
    }

    public void render(Ctx c, double age) {
      Body a = c.body(from), b = c.body(to);
      if (a == null || b == null) return;
      float fade = Draw3D.fade(age, life, 3, 6);
      // wavering ribbon between the two
      double[] p0 = {a.x, a.cy(), a.z}, p1 = {b.x, b.cy(), b.z};
      int n = 16;
      double[][] line = new double[n][];
      for (int i = 0; i < n; i++) {
        double k = i / (double) (n - 1);
        double[] p = Frame.lerp(p0, p1, k);
        // The arc lifts the midpoint by 0.8 and vanishes at both ends. The small travelling wave
        // does not vanish at the ends.
        p[1] += Math.sin(Math.PI * k) * 0.8 + Math.sin(k * 12 - c.time * 0.6) * 0.08;
        line[i] = p;
      }
      Draw3D.ribbon(c, c.add, line, 0.3, color, 0.45f * fade);
      Draw3D.ribbon(c, c.add, line, 0.08, 0xFFFFFF, 0.6f * fade);
      // sparks flowing along it
      for (int i = 0; i < 6; i++) {
        // Six sparks, spaced a sixth apart, move 0.07 of the length per unit of age and wrap. Each
        // snaps to the nearest lower of the 16 ribbon points, with the index clamped to 15.
        double k = ((age * 0.07 + i / 6.0) % 1.0);
        double[] p = line[(int) Math.min(n - 1, Math.floor(k * (n - 1)))];
        Draw3D.flare(c, c.add, p[0], p[1], p[2], 0.3, color, fade);
      }
    }
  }
}
