package com.evsatec.client.masters.fx3d.fx;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;

/**
 * Effects on and around bodies: time dial, freeze, invisible strike and the
 * cage with its shattering.
 */
public final class HitFx {

  private HitFx() {}

  // ---- Time dial — clock face at the caster's feet ----------------------

  /** A clock face opens under the caster and its hands spin up, while white and
   *  coloured shells expand and fade. */
  public static final class TimeDial extends Effect3D {
    private final int caster;
    private final int color;
    public TimeDial(double start, double life, int caster, int color) {
      // Life is at least 30, so the 10-tick spin-up and the 12-tick shells always finish.
      super(start, Math.max(30, life)); this.caster = caster; this.color = color; this.anchor = caster;
    }
    @Override public void render(Ctx c, double age) {
      Body b = c.body(caster); if (b == null) return;
      float a = Draw3D.fade(age, life, 3.0, 10.0) * cutFade(c);
      double open = Draw3D.easeBack(age / 8.0);
      Frame f = Frame.at(b.x, b.y + 0.05, b.z);
      // The hands spin up over the first 10 ticks, then the minute hand steps
      // once every 20 ticks.
      double spinRamp = 10.0;
      double h, m;
      if (age < spinRamp) {
        double k = Draw3D.easeOut(age / spinRamp);
        // The spin-up ends at 6*pi and 0.6*pi, the same values the else branch starts from, so the
        // hands do not jump at tick 10.
        m = k * Math.PI * 6.0;
        h = k * Math.PI * 0.6;
      } else {
        double gameSec = Math.floor((age - spinRamp) / 20.0);
        // pi/30*5 is pi/6, so each step moves the minute hand 30 degrees.
        m = Math.PI * 6.0 + gameSec * Math.PI / 30.0 * 5.0;
        h = Math.PI * 0.6;
      }
      Draw3D.clock(c, c.add, f, 3.2 * open, color, 0.75f * a, h, m);
      // Expanding white and coloured shells that fade out.
      double wu = Draw3D.clamp01(age / 12.0);
      // The shells grow to 10 and 8.3 over 12 ticks and are fully transparent from then on.
      Draw3D.shell(c, c.add, b.x, b.cy(), b.z, 1.0 + wu * 9.0, 0xFFFFFF, 0f, (float) (0.6 * (1 - wu)), 0f);
      Draw3D.shell(c, c.add, b.x, b.cy(), b.z, 0.8 + wu * 7.5, color, 0f, (float) (0.5 * (1 - wu)), 0f);
    }
  }

  // ---- Freeze — crystal shell and stopped clock -------------------------

  /** The target is wrapped in a crystal shell with a clock on its back and ice
   *  crystals scattered around the body. */
  public static final class Frozen extends Effect3D {
    private final int target;
    private final int color;
    public Frozen(double start, double life, int target, int color) {
      super(start, life); this.target = target; this.color = color; this.anchor = target; this.fadeOut = 5.0;
    }
    @Override public void render(Ctx c, double age) {
      Body t = c.body(target); if (t == null) return;
      float a = Draw3D.fade(age, life, 3.0, 4.0) * cutFade(c);
      // For the viewer's own live body in first person, the effect is cut to 20%.
      if (t.alive && c.self == target && c.firstPerson) a *= 0.2f;
      // The radius is at least 0.6. A body 1.8 tall gives 1.08.
      double r = Math.max(0.6, t.height * 0.6);
      // Crystal shell: glowing additive rim plus a pale translucent hull.
      Draw3D.shell(c, c.add, t.x, t.cy(), t.z, r, color, 0.06f * a, 0.55f * a, 0f);
      // At 0.99 of the radius, the hull sits just inside the additive rim.
      Draw3D.shell(c, c.alpha, t.x, t.cy(), t.z, r * 0.99, 0xC8C0E8, 0.12f * a, 0f, 0f);
      // Clock on the target's back; the minute hand steps once every 20 ticks.
      Frame f = Frame.yaw(t.x, t.y + t.height * 0.62, t.z, t.bodyYaw + 180.0).move(0, 0, r * 0.9).rotX(90);
      // `h` is a step count, and each step adds pi/6 to the minute hand.
      double h = Math.floor(age / 20.0);
      Draw3D.clock(c, c.add, f, Math.max(0.45, t.width * 0.9), color,
        0.8f * a, Math.PI * 0.3, h * Math.PI / 30.0 * 5.0);
      // Ice crystals scattered around the body.
      for (int i = 0; i < 8; i++) {
        // Seeding by target keeps the crystals in place from frame to frame and makes them differ
        // per target.
        long s = Noise.mixSeed(target, i);
        double ang = Noise.hash(s) * Math.PI * 2;
        double rr = r * (0.6 + 0.5 * Noise.hash(s + 1));
        double y = t.y + t.height * Noise.hash(s + 2);
        Frame g = Frame.at(t.x + Math.cos(ang) * rr, y, t.z + Math.sin(ang) * rr)
          .rotY(i * 40.0).rotX(i * 25.0);
        Draw3D.prism(c, c.add, g, Draw3D.polygon(4, 0.06, 0.0), -0.012, 0.012, 0xFFFFFF, 0.8f * a, 3);
      }
    }
  }

  // ---- Invisible strike — unseen projectile, then impact burst ----------

  /** A faint translucent box flies into the target, then an impact burst of
   *  rings, a shell and a starburst opens at the hit point; ice shards are added
   *  when the target is frozen. */
  public static final class InvisibleStrike extends Effect3D {
    private final int caster;
    private final int target;
    private final double[] at;
    private final int color;
    private final boolean frozen;
    private double[] dir;
    public InvisibleStrike(double start, int caster, int target, double[] at, int color, boolean frozen) {
      super(start, 16); this.caster = caster; this.target = target; this.at = at; this.color = color; this.frozen = frozen;
    }
    @Override public void render(Ctx c, double age) {
      // The direction is computed once on the first render and then kept. Without a caster, the
      // shot comes from 1 unit toward -x.
      if (dir == null) {
        Body b = c.body(caster);
        double[] from = b != null ? b.eye() : new double[]{at[0] - 1, at[1], at[2]};
        double[] d = Frame.sub(at, from); dir = Frame.norm(d[0], d[1], d[2]);
      }
      Body t = c.body(target);
      // Hit point on the near side of the target, facing the shot.
      double[] hit = t != null ? new double[]{ t.x - dir[0] * t.width * .5, t.y + t.height * .62,
        t.z - dir[2] * t.width * .5 } : at;
      double k = Draw3D.easeOut(age / 3.0);
      // Full alpha until tick 3, then 0 by tick 7.
      float fa = (float) Draw3D.clamp01(1 - (age - 3) / 4.0);
      if (fa > 0) {
        // The projectile: a translucent box reaching the hit point in 3 ticks,
        // with short trailing streaks.
        double[] p = Frame.add(hit, dir, -1.2 * (1 - k));
        Frame f = Frame.facing(p[0], p[1], p[2], dir[0], dir[1], dir[2]).rotX(90);
        double s = 0.22;
        Draw3D.box(c, c.alpha, f, -s, -s * .8, -s * .6, s, s * .8, s * .6, 0xE8E0FF, 0.25f * fa, 1);
        Draw3D.boxEdges(c, c.add, f, -s, -s * .8, -s * .6, s, s * .8, s * .6, 0.03, 0xFFFFFF, 0.6f * fa);
        for (int i = 0; i < 4; i++) {
          // The four streaks sit at offsets -0.18, -0.06, 0.06 and 0.18.
          double ox = (i - 1.5) * 0.12;
          double[] a0 = f.point(ox, -s * .8, 0), a1 = Frame.add(a0, dir, -1.4);
          Draw3D.ribbon(c, c.add, new double[][]{ a0, a1 }, new double[]{ .05, 0 },
            new int[]{ 0xFFFFFF }, new float[]{ .5f * fa, 0 });
        }
      }
      // Impact from tick 2: expanding rings, a shell and a starburst, plus
      // tumbling ice shards when the target is frozen.
      if (age >= 2.0) {
        // The impact runs from tick 2 to tick 12 and is invisible for the last 4 ticks of the
        // 16-tick life.
        double w = Draw3D.clamp01((age - 2.0) / 10.0);
        float wa = (float) (1 - w);
        Frame ring = Frame.facing(hit[0], hit[1], hit[2], dir[0], dir[1], dir[2]).rotX(90);
        Draw3D.band(c, c.add, ring, 0.30 + 2.0 * Draw3D.easeOut(w), 0.35, 0xFFFFFF, 0.8f * wa);
        Frame ring2 = ring.copy().move(0, -0.6 * w, 0);
        Draw3D.band(c, c.add, ring2, 0.20 + 1.4 * Draw3D.easeOut(w), 0.25, color, 0.6f * wa);
        Draw3D.shell(c, c.add, hit[0], hit[1], hit[2], 0.30 + 1.2 * w, 0xFFFFFF, 0, 0.45f * wa, 0);
        Draw3D.starburst(c, c.add, hit[0], hit[1], hit[2], 1.2, 8, color, wa * wa, 0.2, 5L);
        if (frozen) {
          for (int i = 0; i < 10; i++) {
            // The fixed seed gives every frozen strike the same shard pattern.
            long ss = Noise.mixSeed(17, i);
            double[] d = Frame.norm(Noise.signed(ss), Noise.signed(ss + 1), Noise.signed(ss + 2));
            double dist = 0.2 + 2.5 * Draw3D.easeOut(w) * (0.5 + Noise.hash(ss + 3));
            Frame g = Frame.at(hit[0] + d[0] * dist, hit[1] + d[1] * dist, hit[2] + d[2] * dist)
              .rotY(age * 20.0 + i * 30).rotX(age * 15.0);
            Draw3D.prism(c, c.add, g, new double[]{-.1, -.06, .12, -.03, 0, .14}, -0.02, 0.02,
              color, 0.9f * wa, 3);
          }
        }
      }
    }
  }

  // ---- Cage — spinning box around the target ----------------------------

  /** A translucent box grows around the target and slowly turns, with glowing
   *  edges, flares at the corners and a clock face inside. */
  public static final class Cage extends Effect3D {
    private final int target;
    private final int color;
    public Cage(double start, double life, int target, int color) {
      super(start, life); this.target = target; this.color = color; this.anchor = target; this.fadeOut = 3;
    }
    @Override public void render(Ctx c, double age) {
      Body t = c.body(target); if (t == null) return;
      float a = Draw3D.fade(age, life, 1.0, 3.0) * cutFade(c);
      // For width 0.6 and height 1.8: max(0.6, 0.99) * 0.75 gives 0.7425, above the 0.65 floor.
      double half = Math.max(0.65, Math.max(t.width, t.height * .55) * .75);
      // The cage grows in with a back ease (overshoots, then settles) over 7 ticks.
      double build = Draw3D.easeBack(age / 7.0);
      double s = half * build;
      Frame f = Frame.at(t.x, t.cy(), t.z).rotY(age * 1.2).rotX(Math.sin(age * .05) * 4);
      Draw3D.box(c, c.alpha, f, -s, -s, -s, s, s, s, Pal.light(color, .3f), 0.3f * a, 1);
      // Shrinking the inner box to 0.98 keeps its faces just inside the translucent outer box.
      Draw3D.box(c, c.add, f, -s * 0.98, -s * 0.98, -s * 0.98, s * 0.98, s * 0.98, s * 0.98, color, 0.12f * a, 3);
      Draw3D.boxEdges(c, c.add, f, -s, -s, -s, s, s, s, 0.09, color, 0.95f * a);
      Draw3D.boxEdges(c, c.add, f, -s, -s, -s, s, s, s, 0.03, 0xFFFFFF, 0.9f * a);
      // Bright flares at the 8 corners.
      for (int i = 0; i < 8; i++) {
        // Bits 0, 1 and 2 of i pick the sign on x, y and z, giving all 8 corners.
        double[] p = f.point((i&1) == 0 ? -s : s, (i&2) == 0 ? -s : s, (i&4) == 0 ? -s : s);
        Draw3D.flare(c, c.add, p[0], p[1], p[2], 0.3, color, a);
      }
      // Counter-rotating clock face inside; the minute hand steps every 20 ticks.
      Frame ck = Frame.at(t.x, t.cy(), t.z).rotY(-age * 3).rotX(90);
      Draw3D.clock(c, c.add, ck, s * 0.95, color, 0.45f * a, Math.PI * 0.4,
        Math.floor(age / 20.0) * Math.PI / 6.0);
    }
  }

  /** The cage breaking apart: shards fly outward and fall, with an impact burst
   *  at the center. */
  public static final class CageShatter extends Effect3D {
    private final double[] at;
    private final double half;
    private final int color;
    public CageShatter(double start, double[] at, double half, int color) {
      super(start, 22); this.at = at; this.half = half; this.color = color;
    }
    @Override public void render(Ctx c, double age) {
      // Fades linearly to 0 over the 22-tick life.
      float a = (float) (1 - age / life);
      // Shards fly outward from the cage surface, tumbling and dropping.
      for (int i = 0; i < 26; i++) {
        // The fixed seed makes every shatter use the same shard layout.
        long s = Noise.mixSeed(55, i);
        // The y component is scaled by 0.8 and raised by 0.2 before normalising, so shards lean
        // upward.
        double[] d = Frame.norm(Noise.signed(s), Noise.signed(s + 1) * .8 + .2, Noise.signed(s + 2));
        double sp = 0.12 + 0.1 * Noise.hash(s + 3);
        // Falling is quadratic in age. By tick 22 a shard has dropped 4.84.
        double drop = 0.010 * age * age;
        // Shards start at the cage's half-size and move out 0.12 to 0.22 per tick.
        double dist = half + sp * age;
        Frame g = Frame.at(at[0] + d[0] * dist, at[1] + d[1] * dist - drop, at[2] + d[2] * dist)
          .rotY(age * 25 + i * 30).rotX(age * 18);
        double sz = 0.10 + 0.12 * Noise.hash(s + 4);
        double[] tri = {-sz, -sz * .6, sz, -sz * .4, sz * .1, sz};
        Draw3D.prism(c, c.alpha, g, tri, -0.010, 0.010, Pal.light(color, .6f), 0.45f * a, 1);
        Draw3D.prism(c, c.add, g, tri, -0.012, 0.012, color, 0.4f * a, 1);
      }
      Bits.impact(c, at[0], at[1], at[2], 0.9, color, Draw3D.clamp01(age / 10.0), 8L);
    }
  }
}
