/*
 * Holds three Beerus effects, each an Effect3D that draws through Draw3D in render(Ctx, age) and
 * looks up bodies from the Ctx every frame. Sphere captures its launch point once and holds the
 * ball there while it forms. It then eases the ball along a lifted arc to a fixed target, trailing
 * earlier sampled positions. Pressure follows its caster each frame and falls back to a stored
 * point when the caster is absent. Dread draws only while its target is present.
 */
package com.evsatec.client.masters.fx3d.fx;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;

/** Beerus — God of Destruction. */
public final class BeerusFx {
  static final int VOID = 0x8E24AA;
  static final int SUN = 0xFFA726;

  private BeerusFx() {}

  /** Sphere of Destruction: an energy ball that forms above the caster and arcs to a point. */
  public static final class Sphere extends Effect3D {
    private final int caster;
    private final double[] at;
    private final double travel;
    /**
     * Launch point. It stays null until the first render fills it in, and stays fixed afterwards,
     * so the ball does not follow the caster once captured.
     */
    private double[] origin;

    public Sphere(double start, double travel, int caster, double[] at) {
      super(start, travel + 1.0);
      this.caster = caster;
      this.at = at;
      this.travel = travel;
      anchor = caster;
      fadeOut = 2.0;
    }

    /**
     * Gives the ball position at an age; origin must already be set by render. During the forming
     * window it returns the origin array itself, not a copy, so callers must not write into it.
     * Example with travel 20: form is 4, and at age 12 k is easeIn(8/16). The arc then lifts y by
     * sin(pi*k)*1.5, which peaks at 1.5 when k is 0.5 and is zero at both ends.
     */
    private double[] pos(double age) {
      double form = Math.min(4.0, travel * 0.3); // forming phase near the caster, then launch
      if (age <= form) return origin;
      // The divisor never goes below 1, which avoids dividing by zero when travel is 0.
      double k = Draw3D.easeIn((age - form) / Math.max(1, travel - form));
      double[] p = Frame.lerp(origin, at, k);
      p[1] += Math.sin(Math.PI * k) * 1.5; // arc
      return p;
    }

    public double distSq(Ctx c) {
      // No origin exists before the first render, so the distance is reported as 0.
      return origin == null ? 0 : c.distSq(origin[0], origin[1], origin[2]);
    }

    public void render(Ctx c, double age) {
      Body b = c.body(caster);
      // The origin sits beside the caster's head when the caster is present, and otherwise 3 units
      // above the target.
      if (origin == null)
        origin = b != null
            ? new double[] {b.x + b.right()[0] * 0.3, b.top() + 0.75, b.z + b.right()[2] * 0.3}
            : new double[] {at[0], at[1] + 3.0, at[2]};
      float a = cutFade(c);
      double grow = Draw3D.easeBack(age / 4.0);
      double r = 0.75 * grow;
      double[] p = pos(age);

      // Energy ball with hot glow, plus orbiting rings
      Draw3D.energyBall(c, c.alpha, p[0], p[1], p[2], r, 0xFFFDE7, SUN, VOID, a, 1, 7);
      Draw3D.flare(c, c.add, p[0], p[1], p[2], r * 3.2, SUN, 0.7f * a);
      Draw3D.shell(c, c.add, p[0], p[1], p[2], r * 1.15, VOID, 0f, 0.7f * a, 0.8f);
      for (int i = 0; i < 2; i++) {
        Frame f = Frame.at(p[0], p[1], p[2])
            .rotX(60 + i * 50)
            .rotY(c.time * (6 + i * 3));
        Draw3D.torus(
            c, c.add, f, r * (1.45 + i * 0.2), 0.035, i == 0 ? VOID : SUN, 0.8f * a, 2);
      }
      if (age > 2) { // trail along the flight path
        int n = 8;
        double[][] tr = new double[n][];
        // Samples past positions 0.8 apart, clamped at age 0. At age 3 the sample ages are 3, 2.2,
        // 1.4, 0.6 and then 0 four times. Every sample inside the forming window is the same
        // origin point.
        for (int i = 0; i < n; i++) tr[i] = pos(Math.max(0, age - i * 0.8));
        Draw3D.trail(c, c.add, tr, r * 1.6, SUN, 0.7f * a);
      }
      // charged from a raised hand first
      if (b != null && age < 6) {
        // The hand point uses the origin's side offset but sits lower. Flare and ribbon alpha drop
        // linearly to zero over the first 6 units of age, for example 0.5 at age 3.
        double[] h = {b.x + b.right()[0] * 0.3, b.top() + 0.1, b.z + b.right()[2] * 0.3};
        Draw3D.flare(c, c.add, h[0], h[1], h[2], 0.5, SUN, (float) (1 - age / 6) * a);
        Draw3D.ribbon(c, c.add, new double[][] {h, p}, 0.12, SUN, (float) (0.6 * (1 - age / 6)) * a);
      }
    }
  }

  /** Pressure: a dark field dome opening around the caster, with ground cracks and a sigil overhead. */
  public static final class Pressure extends Effect3D {
    private final int caster;
    private final double[] at;
    private final double groundY, radius;
    private final int color;

    public Pressure(
        double start, int caster, double[] at, double groundY, double radius, int color) {
      super(start, 46);
      this.caster = caster;
      this.at = at;
      this.groundY = groundY;
      this.radius = radius;
      this.color = color;
    }

    public void render(Ctx c, double age) {
      Body b = c.body(caster);
      // The centre falls back to at when the caster is missing. The sigil and body shells further
      // down are drawn only when the caster exists.
      double x = b != null ? b.x : at[0], z = b != null ? b.z : at[2];
      // The field radius eases open over the first 12 units of age.
      double open = Draw3D.easeOut(age / 12.0);
      double r = radius * open;
      float a = Draw3D.fade(age, life, 4, 16);

      // field dome + target disc
      Frame g = Frame.at(x, groundY + 0.03, z);
      Draw3D.disc(c, c.alpha, g, r, 0x12001C, 0.5f * a, 0x12001C, 0f);
      Frame dome = Frame.at(x, groundY, z);
      Draw3D.dome(c, c.add, dome, r, color, 0f, 0.35f * a, 0, Math.PI / 2);
      Bits.cracks(c, x, groundY, z, r, 12, 41, color, 0.9f * a);
      Bits.shockwave(c, x, groundY, z, r, 0.7, color, 0.8f * a);

      // dark haze around the rim
      int n = c.seg(16);
      for (int i = 0; i < n; i++) {
        // Haze puffs are spread evenly around the rim with jitter keyed only on the index, with no
        // time term. They sit between 0.6 and 0.95 of the current radius.
        double ang = Math.PI * 2 * i / n + Noise.signed(i) * 0.2;
        double rr = r * (0.6 + 0.35 * Noise.hash(i + 3L));
        Draw3D.soft(
            c,
            c.alpha,
            x + Math.cos(ang) * rr,
            groundY + 0.5 + 0.3 * Noise.hash(i + 9L),
            z + Math.sin(ang) * rr,
            0.8 + 0.4 * Noise.hash(i + 5L),
            0x0D0010,
            0.55f * a,
            0.8f,
            i);
      }
      if (b != null) {
        float dim = Bits.selfDim(c, caster);
        Frame s = Frame.at(x, b.top() + 1.2, z).rotX(-12);
        Draw3D.sigil(
            c, c.add, s, 1.1 * Draw3D.easeBack(age / 8.0), 3, color, 0.85f * a * dim, -c.time * 0.04);
        Draw3D.shell(c, c.alpha, b.x, b.cy(), b.z, b.height * 0.7, 0x1A0026, 0.18f * a * dim, 0f, 1f);
        Draw3D.shell(c, c.add, b.x, b.cy(), b.z, b.height * 0.72, color, 0f, 0.6f * a * dim, 1f);
      }
    }
  }

  /** Aura of dread around a target — orbiting dark wisps and a glowing shell. */
  public static final class Dread extends Effect3D {
    private final int target, color;

    public Dread(double start, double life, int target, int color) {
      super(start, life);
      this.target = target;
      this.color = color;
      anchor = target;
    }

    public void render(Ctx c, double age) {
      Body t = c.body(target);
      // Nothing is drawn while the target body is absent.
      if (t == null) return;
      // Combines the fade, cutFade and first-person dimming, so on the viewer's own body in first
      // person the aura is at a quarter strength.
      float a = Draw3D.fade(age, life, 6, 12) * cutFade(c) * Bits.selfDim(c, target);
      for (int i = 0; i < 5; i++) {
        // Five wisps sit 72 degrees apart and orbit together. Each bobs between 0.3 and 0.8 of the
        // body height, phase-shifted by its index.
        double ang = c.time * 0.05 + i * Math.PI * 2 / 5;
        double rr = t.width * 0.8 + 0.2;
        double y = t.y + t.height * (0.3 + 0.5 * (0.5 + 0.5 * Math.sin(c.time * 0.07 + i)));
        Draw3D.soft(
            c,
            c.alpha,
            t.x + Math.cos(ang) * rr,
            y,
            t.z + Math.sin(ang) * rr,
            0.35,
            0x0D0010,
            0.6f * a,
            0.8f,
            i);
      }
      Draw3D.shell(c, c.add, t.x, t.cy(), t.z, t.height * 0.6, color, 0f, 0.4f * a, 1f);
    }
  }
}
