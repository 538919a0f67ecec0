package com.evsatec.client.masters.fx3d.fx;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;

/**
 * Goku's skill effects: teleport, Kamehameha charge and Kamehameha beam.
 */
public final class GokuFx {

  private GokuFx() {}

  // ---- Shunkan Idou ----------------------------------------------------

  /** Instant transmission: the caster streaks out of the departure point and
   *  materialises at the arrival point with a white flash. */
  public static final class Teleport extends Effect3D {
    private final int caster;
    private final double[] from;   // {x,y,z} body center at cast
    private final int color;       // palette primary
    private double[] to;           // arrival {x,y,z} (tracked for the first 6 ticks)
    private float yaw;             // body yaw for mesh passes
    private double height = 1.8;   // body height for the silhouettes

    public Teleport(double start, int caster, double[] fromCenter, int color) {
      super(start, 14);
      this.caster = caster;
      this.from = fromCenter;
      this.color = color;
    }

    /** Vertical light streak through the body, bright in the middle and fading
     *  toward both ends. */
    private void streak(Ctx c, double[] feet, double h, double length, float a, double width) {
      if (a <= 0.01f) return;
      // With h=1.8 and length 1, hh=1.62, so the streak spans 3.24 centred on mid-body. Width and
      // alpha are nonzero only at the middle point.
      double ymid = feet[1] + h * 0.5, hh = h * 0.9 * length;
      double[][] path = {{feet[0], ymid - hh, feet[2]}, {feet[0], ymid, feet[2]}, {feet[0], ymid + hh, feet[2]}};
      Draw3D.ribbon(c, c.add, path, new double[]{0, width * 2.0, 0},
        new int[]{color, 0xFFFFFF, color}, new float[]{0, a, 0});
      Draw3D.ribbon(c, c.add, path, new double[]{0, width * 6.0, 0}, new int[]{color},
        new float[]{0, a * 0.4f, 0});
    }

    @Override public void render(Ctx c, double age) {
      Body b = c.body(caster);
      // Track the caster's arrival position during the first 6 ticks.
      if (b != null && (to == null || age < 6.0)) { to = new double[]{b.x, b.y, b.z}; yaw = b.bodyYaw; this.height = b.height; }
      // `from` is a body center. It is dropped half the body height to get the feet
      // point that `streak` and the silhouette expect.
      double[] fromFeet = new double[]{from[0], from[1] - height * 0.5, from[2]};
      // Fixed pose for the afterimage silhouettes.
      double[] pose = new double[]{0, 150, -28, 0, 0, 0, 0, 0};
      // Departure fades out over 6 ticks.
      double out = Draw3D.clamp01(age / 6.0);
      // Fading afterimage at the departure point.
      Bits.afterimage(c, fromFeet[0], fromFeet[1], fromFeet[2], yaw, height, pose, color, (float) (1 - out) * 0.9f);
      // Departure streak, shortening and narrowing as it fades.
      streak(c, fromFeet, height, 1.0 - out * .6, (float) (1 - out), .35 * (1 - out) + .05);
      // Ground ring at the departure point, widening as it fades.
      Frame ring = Frame.at(fromFeet[0], fromFeet[1] + 0.04, fromFeet[2]);
      // Uses age/life, so with life 14 the ring reaches radius 2.4 just as its alpha hits 0.
      Draw3D.band(c, c.add, ring, 0.3 + age * 0.15, 0.25, color, (float) (1 - age / life) * 0.7f);
      // Arrival: streak, brief white afterimage, shrinking ground ring and white flare.
      if (to != null) {
        double in = Draw3D.clamp01(age / 5.0);
        // `to` holds the body position and is passed as the feet point directly, unlike `from`.
        streak(c, to, height, 1.0, (float) (1 - in), 0.05 + 0.4 * in);
        if (age < 4.0) Bits.afterimage(c, to[0], to[1], to[2], yaw, height, pose, 0xFFFFFF, (float) (0.8 * (1 - age / 4.0)));
        Frame r2 = Frame.at(to[0], to[1] + 0.04, to[2]);
        // The arrival ring shrinks from radius 1.4 to 0.4 over 5 ticks while fading.
        Draw3D.band(c, c.add, r2, 1.4 - in, 0.3, color, (float) (1 - in) * 0.8f);
        Draw3D.flare(c, c.add, to[0], to[1] + height * 0.5, to[2], 1.8, 0xFFFFFF, (float) (1 - in) * 0.8f);
      }
    }
  }

  // ---- Kamehameha -------------------------------------------------------

  /** Kamehameha charge: a growing ki orb held at the caster's side, with short
   *  lightning arcs around it, motes drifting inward and a ring on the ground. */
  public static final class KameCharge extends Effect3D {
    private final int caster;
    private final int color;
    public KameCharge(double start, double life, int caster, int color) {
      // Two ticks are added to life for the fade-out, so the visible charge keeps its requested
      // length.
      super(start, life + 2.0); this.caster = caster; this.color = color;
      this.anchor = caster; this.fadeOut = 2;
    }
    /** World position of the palms held at the caster's side. */
    static double[] palmsAtSide(Body b) {
      double[] f = b.forward(), r = b.right();
      return new double[]{ b.x + r[0] * .42 - f[0] * .1, b.y + b.height * .5,
        b.z + r[2] * .42 - f[2] * .1 };
    }
    @Override public void render(Ctx c, double age) {
      Body b = c.body(caster); if (b == null) return;
      float a = cutFade(c);
      a *= Bits.selfDim(c, caster);
      // life - 2.0 undoes the constructor's extension, so k reaches 1 when the requested charge
      // time ends.
      double k = Draw3D.easeOut(age / (life - 2.0));
      double[] p = palmsAtSide(b);
      // The orb radius goes from 0.06 to 0.36. Arcs end at 2.4 times this and the flare scales
      // with k too.
      double r = 0.06 + 0.30 * k;
      // The orb, then short lightning arcs around it and motes drifting inward.
      Draw3D.kiOrb(c, p[0], p[1], p[2], r, color, a, 1f, caster);
      Draw3D.flare(c, c.add, p[0], p[1], p[2], 1.6 * (0.4 + k), color, 0.7f * a);
      long seed = Noise.mixSeed(caster, (long) (c.time / 2));
      for (int i = 0; i < 3; i++) {     // a fresh forked arc every other tick
        double ang = Noise.hash(seed + i) * Math.PI * 2, el = Noise.signed(seed + i + 9) * 1.2;
        double rr = r * 2.4;
        double[] q = { p[0] + Math.cos(ang) * Math.cos(el) * rr, p[1] + Math.sin(el) * rr,
          p[2] + Math.sin(ang) * Math.cos(el) * rr };
        Draw3D.lightning(c, c.add, p, q, seed + i * 13L, .015, Pal.light(color, .4f), .8f * a, 0);
      }
      for (int i = 0; i < 8; i++) {     // motes drift inward, fading in and out
        long s = Noise.mixSeed(caster, i + 50);
        // Each mote loops every 12.5 ticks (1/0.08), from distance 1.6 in to the palms. Its alpha,
        // sin(pi*ph), is 0 at both ends, so the wrap is never seen.
        double ph = (age * 0.08 + Noise.hash(s)) % 1.0;
        double ang = Noise.hash(s + 1) * Math.PI * 2, el = Noise.signed(s + 2) * 1.0;
        double dist = 1.6 * (1 - ph);
        double[] q = { p[0] + Math.cos(ang) * Math.cos(el) * dist, p[1] + Math.sin(el) * dist,
          p[2] + Math.sin(ang) * Math.cos(el) * dist };
        // A negative factor places the tail beyond q, on the side away from the palms.
        Draw3D.trail(c, c.add, new double[][]{q, Frame.lerp(q, p, -.25)}, .08, color,
          (float) (a * Math.sin(Math.PI * ph)));
      }
      // Pulsing ring on the ground under the caster.
      Frame ground = Frame.at(b.x, b.y + 0.04, b.z);
      // Scaling by k lets the ring appear as the charge builds.
      Draw3D.band(c, c.add, ground, 1.0 + 0.2 * Math.sin(c.time * 0.8), 0.4, color, 0.4f * a * (float) k);
    }
  }

  // ---- Kamehameha beam ---------------------------------------------------

  /** The beam from the caster's palms to the fixed impact point: it reaches the
   *  end quickly, then thins and fades over its last 10 ticks. */
  public static final class KameBeam extends Effect3D {
    private final int caster;
    private final int target;
    private final double[] end;   // impact point (fixed at cast)
    private final int color;
    public KameBeam(double start, double life, int caster, int target, double[] end, int color) {
      super(start, life + 6.0); this.caster = caster; this.target = target; this.end = end; this.color = color;
    }
    /** Distance is measured to the impact point. */
    @Override public double distSq(Ctx c) { return c.distSq(end[0], end[1], end[2]); }
    @Override public void render(Ctx c, double age) {
      Body b = c.body(caster);
      // Without a body, the beam starts at the impact point and has zero length.
      double[] from = b != null ? b.palms(0.75) : end;
      double[] to = end;
      // The head reaches the end in 3 ticks; the beam thins out over the last 10.
      double reached = Draw3D.easeOut(age / 3.0);
      double[] head = Frame.lerp(from, to, reached);
      // life includes the 6 added ticks. For example, with life 40 the pinch runs from tick 30 to
      // tick 40.
      double pinch = Draw3D.clamp01((age - (life - 10.0)) / 10.0);
      // Thickness starts at 0.266 (0.7 * 0.38), reaches 0.38 by tick 2, then falls to 0 with the
      // pinch.
      double thick = 0.38 * (1 - Draw3D.easeIn(pinch)) * (0.7 + 0.3 * Draw3D.easeOut(age / 2.0));
      // At half pinch, alpha is still 0.75.
      float a = (float) (1 - pinch * pinch);   // hangs at full brightness, then fades
      Bits.beam(c, from, head, thick, color, a, caster);
      // The ring at the palms shows only while the caster exists and only for 6 ticks, widening
      // from 0.6 to 2.4.
      if (b != null && age < 6.0) {
        Frame f = Frame.facing(from[0], from[1], from[2], to[0] - from[0], to[1] - from[1], to[2] - from[2]).rotX(90);
        Draw3D.band(c, c.add, f, 0.6 + age * 0.3, 0.3, color, (float) (1 - age / 6.0));
      }
    }
  }
}
