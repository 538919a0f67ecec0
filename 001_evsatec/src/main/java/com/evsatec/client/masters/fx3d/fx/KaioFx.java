package com.evsatec.client.masters.fx3d.fx;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;

/**
 * King Kai's set.
 *
 * <ul>
 *   <li>{@link Genki} — the spirit gather: an orb growing over the caster's head while sparks
 *       stream in, then pulling back into his body.</li>
 *   <li>{@link Sense} — channel waves rolling outward, rising rings over the caster and an
 *       alert flare.</li>
 *   <li>{@link Reticle} — a spinning ground ring with cross hairs under a target and a bobbing
 *       marker over its head.</li>
 *   <li>{@link Gravity} — a column over a zone with a ring slamming down each period, followed
 *       by shockwaves, cracks and debris.</li>
 * </ul>
 */
public final class KaioFx {

  private KaioFx() {}

  public static final class Genki extends Effect3D {
    private final int caster, color;
    public Genki(double start, double life, int caster, int color) {
      // The extra 10 ticks are the absorb phase after the gather, and render gets the gather
      // length back as life - 10.
      super(start, life + 10);
      this.caster = caster; this.color = color;
      anchor = caster;
    }
    @Override public void render(Ctx c, double age) {
      Body b = c.body(caster);
      if (b == null) return;
      // For example, a life of 60 is stored as 70, so the orb grows over ages 0 to 60 and is
      // absorbed over ages 60 to 70.
      double gather = life - 10;
      float fade = cutFade(c) * Bits.selfDim(c, caster);
      double k = Draw3D.clamp01(age / gather);
      // This stays 0 for the whole gather and then climbs from 0 to 1 across the 10 extra ticks.
      double absorb = Draw3D.clamp01((age - gather) / 10.0);          // ball flies off: shrink to nothing
      // With k = 1 the radius is 0.8, and at full absorb it drops to 0.8 * 0.15 = 0.12 rather than
      // to zero.
      double r = (0.25 + 0.55 * Draw3D.easeOut(k)) * (1.0 - absorb * 0.85);
      double top = b.top() + 0.9 + 0.4 * k;                           // rides above his head
      // easeIn keeps the orb overhead at first, then drops it fast into the body centre.
      double y = top + (b.cy() - top) * Draw3D.easeIn(absorb);        // then pulls back to his body
      float a = (float) (fade * (1.0 - absorb * 0.6));
      Draw3D.kiOrb(c, b.x, y, b.z, r, color, a, 1f, caster);
      Draw3D.shell(c, c.add, b.x, y, b.z, r * 1.6, Pal.light(color, 0.4f), 0f, 0.35f * a, 1f);

      // spirit sparks being sucked in from the ground ring around him — each one a
      // pixel-stream rising to the orb, with a bright head and a quick trail
      int n = c.seg(18);
      for (int i = 0; i < n; i++) {
        long s = Noise.mixSeed(caster, i);
        // Each spark gets its own 18 to 28 tick cycle, and the hashed phase offset keeps the swarm
        // from arriving in step.
        double period = 18 + 10 * Noise.hash(s);
        double ph = ((age + Noise.hash(s + 1) * period) % period) / period;   // 0 far → 1 in the orb
        // At absorb = 1 every ph is 1, so dist is 0 and ma = sin(PI) is 0, and the whole swarm
        // vanishes together.
        if (absorb > 0) ph = Math.min(1.0, ph + absorb);                      // the whole swarm flies in once it flies off
        double ang = Noise.hash(s + 2) * Math.PI * 2 + ph * 2.2;
        // easeIn makes sparks drift slowly far out and speed up as they near the orb, from 5.5 to
        // 7.5 units away down to 0.
        double dist = (1.0 - Draw3D.easeIn(ph)) * (5.5 + 2.0 * Noise.hash(s + 3));
        double h = (1.0 - ph) * (Noise.signed(s + 4) * 2.0);
        double[] p = {b.x + Math.cos(ang) * dist, y + h - (1.0 - ph) * 1.2, b.z + Math.sin(ang) * dist};
        // sin(PI * ph) is zero at both ends, so a spark never pops in or out at full brightness.
        float ma = (float) (a * Math.sin(Math.PI * ph) * 0.9);               // faint far out, gone by the orb
        // streak: a short trail behind the head so it reads as MOTION, not floating confetti
        double[] tail = {b.x + Math.cos(ang - 0.25) * (dist + 0.8), p[1] - 0.15, b.z + Math.sin(ang - 0.25) * (dist + 0.8)};
        Draw3D.trail(c, c.add, new double[][] {p, Frame.lerp(p, tail, 0.5), tail}, 0.12, color, ma * 0.7f);
        Draw3D.flare(c, c.add, p[0], p[1], p[2], 0.22, Pal.light(color, 0.5f), ma);
      }
      // the ground draw: a wisp climbing into the belly + the charge ring ticking upward round his feet
      Draw3D.ribbon(c, c.add, new double[][] {{b.x, y, b.z}, {b.x, b.y + b.height * 0.8, b.z}}, 0.35, color, 0.4f * a);
      Frame ground = Frame.at(b.x, b.y + 0.04, b.z);
      // The ring restarts every 20 ticks, growing from 0.6 to 2.8 in radius while its alpha falls
      // from 0.5 to 0.
      double pulse = (age % 20) / 20.0;
      Draw3D.band(c, c.add, ground, 0.6 + pulse * 2.2, 0.3, color, (float) (0.5 * (1 - pulse)) * a);
      if (absorb > 0) Bits.impact(c, b.x, b.cy(), b.z, 0.9, color, absorb, 5);
    }
  }

  /** KAIO-SENSE: channel waves out, rings rising over the caster, then the alert flare. */
  public static final class Sense extends Effect3D {
    private final int caster, color; private final double radius; private final double[] at;
    public Sense(double start, int caster, double[] at, double radius, int color) {
      // The lifetime is fixed at 40 ticks. Wave w starts at 6w and lasts 26 ticks, so the last
      // wave ends at 38, inside the lifetime.
      super(start, 40);
      this.caster = caster; this.at = at; this.radius = radius; this.color = color;
    }
    @Override public void render(Ctx c, double age) {
      Body b = c.body(caster);
      // Without a body, at is used as the centre and the ground is taken to be 0.9 below it.
      double[] o = b != null ? new double[] {b.x, b.cy(), b.z} : at;
      double groundY = b != null ? b.y : at[1] - 0.9;
      // 1) outgoing channel waves (the "searching" call)
      for (int w = 0; w < 3; w++) {
        double k = (age - w * 6) / 26.0;
        // Each wave is drawn only strictly inside its own 26 tick window.
        if (k <= 0 || k >= 1) continue;
        double r = radius * Draw3D.easeOut(k);
        float a = (float) ((1 - k) * (1 - k)) * (w == 0 ? 1f : 0.6f);
        Draw3D.shell(c, c.add, o[0], o[1], o[2], r, color, 0f, 0.55f * a, 0f);
        Bits.shockwave(c, o[0], groundY, o[2], r, 0.5 + r * 0.03, color, 0.7f * a);
      }
      // 2) rings rising and widening over the caster's head
      if (b != null) {
        float dim = Bits.selfDim(c, caster);
        for (int i = 0; i < 3; i++) {
          // A 5 tick stagger on a 15 tick cycle spaces the three rings a third of a cycle apart.
          double ph = ((age + i * 5.0) % 15.0) / 15.0;
          // After age 30 no rings are drawn, leaving only the flare to fade out.
          if (age > 30) break;
          Frame f = Frame.at(b.x, b.top() + 0.1 + ph * 0.8, b.z);
          Draw3D.band(c, c.add, f, 0.2 + ph * 0.7, 0.08, Pal.light(color, 0.3f), (float) (0.8 * (1 - ph)) * dim);
        }
        // 3) alert pulse over the head
        Draw3D.flare(c, c.add, b.x, b.top() + 0.15, b.z, 0.7, color, Draw3D.fade(age, 30, 2, 12) * dim);
      }
    }
  }

  /** TARGET-LOCK: the reticle that settles over a marked body. */
  public static final class Reticle extends Effect3D {
    private final int target, color;
    public Reticle(double start, double life, int target, int color) {
      super(start, life);
      this.target = target; this.color = color;
      anchor = target;
    }
    @Override public void render(Ctx c, double age) {
      Body t = c.body(target);
      // A dead target loses its reticle at once, without waiting for the fade.
      if (t == null || !t.alive) return;
      float a = Draw3D.fade(age, life, 6, 12) * cutFade(c);
      double pop = Draw3D.easeBack(age / 8.0);
      // The 0.5 floor keeps thin bodies readable, so a width of 0.4 gives 0.5 and not 0.36. The (2
      // - pop) factor shrinks the ring toward its base size as pop rises to 1.
      double r = Math.max(0.5, t.width * 0.9) * (2.0 - pop);
      double y = t.y + 0.05;
      Frame f = Frame.at(t.x, y, t.z).rotY(age * 4.0);
      Draw3D.band(c, c.add, f, r, 0.12, color, 0.8f * a);
      for (int i = 0; i < 4; i++) {                                       // cross hairs across the ring
        double ang = i * Math.PI / 2.0;
        // Each hair runs from 0.75r to 1.25r, straddling the ring.
        Draw3D.flatLine(c, c.add, f, Math.cos(ang) * r * 0.75, Math.sin(ang) * r * 0.75, Math.cos(ang) * r * 1.25, Math.sin(ang) * r * 1.25, 0.1, 0xFFFFFF, a);
      }
      // The bob follows c.time rather than age, so it keeps to the world clock.
      double hy = t.top() + 0.5 + 0.12 * Math.sin(c.time * 0.2);
      Frame d = Frame.at(t.x, hy, t.z).rotY(age * 6.0);
      Draw3D.prism(c, c.add, d, Draw3D.polygon(4, 0.14, 0), -0.02, 0.02, color, 0.9f * a, 1);
      Draw3D.frustum(c, c.add, d, -0.25, 0, 0, 0.14, 4, color, 0.9f * a, 1, false);
      Draw3D.frustum(c, c.add, d, 0, 0.25, 0.14, 0, 4, color, 0.9f * a, 1, false);
    }
  }

  /** ZONE-GRAVITY: a column drops over a cell — sigil, falling ring, slam, panels. */
  public static final class Gravity extends Effect3D {
    private final int caster; private final double[] ground; private final double radius;
    private final int color; private final double period;
    public Gravity(double start, double life, int caster, double[] ground, double radius, int color, double period) {
      super(start, life);
      this.caster = caster; this.ground = ground; this.radius = radius; this.color = color; this.period = period;
      anchor = caster;
    }
    @Override public void render(Ctx c, double age) {
      float fade = Draw3D.fade(age, life, 6, 12) * cutFade(c);
      double gx = ground[0], gy = ground[1], gz = ground[2];
      double open = Draw3D.easeOut(age / 8.0);
      double r = radius * open;
      double h = 7.0;                                                      // the shadow column reaching the sky
      Frame base = Frame.at(gx, gy + 0.03, gz);
      // the column: a translucent prism over the zone
      Draw3D.frustum(c, c.add, base, 0.0, h, r, r * 0.92, c.seg(40), color, 0.22f * fade, 1, false);
      Draw3D.frustum(c, c.alpha, base, 0.0, h * 0.6, r, r * 0.97, c.seg(32), Pal.dark(color, 0.5f), 0.08f * fade, 2, false);
      Draw3D.sigil(c, c.add, base, r * 0.95, 8, color, 0.55f * fade, age * 0.01);
      // the SLAM each period: a ring falls from the top of the column, then the impact lingers
      double ph = (age % period) / period;
      double fall = Draw3D.easeIn(Math.min(1.0, ph / 0.35));
      // When fall reaches 1 at ph = 0.35, the ring sits at gy + 0.1, on the floor.
      double ringY = gy + h * (1.0 - fall) + 0.1;
      if (ph < 0.35) {
        Frame rf = Frame.at(gx, ringY, gz);
        Draw3D.torus(c, c.add, rf, r * 0.9, 0.18 + 0.1 * fall, color, 0.75f * fade, 1);
        Draw3D.torus(c, c.add, rf, r * 0.9, 0.07, 0xFFFFFF, 0.6f * fade, 2);
      } else {
        // This maps ph from 0.35 to 1 onto after from 0 to 1. The squared fade leaves a quarter of
        // the alpha by halfway.
        double after = (ph - 0.35) / 0.65;                                 // impact lingering
        float ia = (float) ((1 - after) * (1 - after)) * fade;
        Bits.shockwave(c, gx, gy, gz, r * (0.9 + after * 0.4), 0.9, color, 0.9f * ia);
        Bits.shockwave(c, gx, gy, gz, r * after * 0.85, 0.6, 0xFFFFFF, 0.6f * ia);
        Frame flat = Frame.at(gx, gy + 0.05, gz);
        Draw3D.disc(c, c.add, flat, r, color, 0.25f * ia, color, 0.0f);
        // floor cracks radiating from the crater + debris kicked up after the slam
        long seed = Noise.mixSeed(caster, (long) (age / period));
        Bits.cracks(c, gx, gy, gz, r * 0.8, 7, seed, color, 0.7f * ia);
        Bits.debris(c, gx, gy, gz, after * period * 0.8, c.seg(8), seed, r * 0.25, 0x7A6A55);
      }
      // crushing panels: short energy ribbons falling inside the cell
      int n = c.seg(26);
      for (int i = 0; i < n; i++) {
        // Using caster * 7 gives the panels a seed stream apart from the cracks and debris.
        long s = Noise.mixSeed(caster * 7L, i);
        double ang = Noise.hash(s) * Math.PI * 2;
        // The sqrt spreads panels evenly over the disc area instead of bunching them at the
        // centre.
        double rr = r * Math.sqrt(Noise.hash(s + 1));
        double sp = 6.0 + 6.0 * Noise.hash(s + 2);
        // Panels fall 0.35 to 0.7 per tick and wrap from the floor back to the top of the column.
        double y = gy + h - ((age * 0.35 * sp / 6.0 + Noise.hash(s + 3) * h) % h);
        double[] p = {gx + Math.cos(ang) * rr, y, gz + Math.sin(ang) * rr};
        Draw3D.ribbon(c, c.add, new double[][] {p, {p[0], p[1] + 0.6, p[2]}}, 0.05, Pal.light(color, 0.4f), 0.5f * fade);
      }
    }
  }
}
