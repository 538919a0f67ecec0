package com.evsatec.client.masters.fx3d.fx;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;

/**
 * Old Kai's divine set.
 */
public final class OldKaiFx {

  private OldKaiFx() {}

  /** The Old Kai's power ritual: counter-spinning seals under him, five pulsing pillars
   *  circling him, orbiting motes, and his own body wrapped in a soft aura. */
  public static final class Ritual extends Effect3D {
    private final int caster, color;
    public Ritual(double start, double life, int caster, int color) {
      super(start, life);
      this.caster = caster; this.color = color;
      anchor = caster;
    }
    @Override public void render(Ctx c, double age) {
      Body b = c.body(caster);
      if (b == null) return;
      float a = Draw3D.fade(age, life, 10, 20) * cutFade(c);
      // This stays 1 up to age 80, then falls to 0.35 by age 120. At age 100 it is 0.675.
      float strong = (float) (0.35 + 0.65 * Draw3D.clamp01(1.0 - (age - 80) / 40.0));
      double onset = Draw3D.easeBack(age / 14.0);
      // twin sigils under his feet — one spins, the other counter-spins (the cast foundation)
      Frame g = Frame.at(b.x, b.y + 0.05, b.z);
      Draw3D.sigil(c, c.add, g, 2.6 * onset, 5, color, 0.75f * a * strong, c.time * 0.01);
      Frame inner = Frame.at(b.x, b.y + 0.07, b.z);
      Draw3D.sigil(c, c.add, inner, 1.3 * onset, 6, 0xFFE082, 0.55f * a * strong, -c.time * 0.02);

      // five pillars of light on a rotating ring around him
      if (age < 100) {
        // Pillars fade out over ages 60 to 100, and the age < 100 test skips them once they are
        // invisible.
        float pa = (float) Draw3D.clamp01(1.0 - (age - 60) / 40.0) * a;
        for (int i = 0; i < 5; i++) {
          double ang = c.time * 0.01 + Math.PI * 2 * i / 5.0;
          // The pillar ring grows with onset, so easeBack's overshoot briefly pushes it past 2.08.
          double px = b.x + Math.cos(ang) * 2.08 * onset, pz = b.z + Math.sin(ang) * 2.08 * onset;
          double len = 3.5 * Draw3D.easeOut(age / 10.0);
          double pulse = 0.7 + 0.3 * Math.sin(c.time * 0.2 + i);
          Bits.pillar(c, px, b.y, pz, len * pulse, 0.25, color, 0.6f * pa);
        }
      }
      // motes circling him
      Bits.motes(c, b.x, b.y, b.z, 1.6, c.seg(14), c.time, 0xFFE082, 0.85f * a * strong, 3, caster);
      float dim = Bits.selfDim(c, caster);
      // the soft aura wrapping his body
      Draw3D.shell(c, c.add, b.x, b.cy(), b.z, b.height * 0.62, color, 0.03f * a * dim, 0.35f * a * dim * strong, 1f);
    }
  }

  public static final class ZSword extends Effect3D {
    private final int caster, color; private final double[] end; private final double reach;
    private final double groundY;
    /**
     * These are set on the first frame that finds the caster and are never updated after that.
     */
    private double[] base, dir; private float yaw;
    public ZSword(double start, int caster, double[] end, double groundY, int color, double reach) {
      super(start, 30);
      this.caster = caster; this.end = end; this.groundY = groundY;
      this.color = color; this.reach = reach;
    }
    @Override public void render(Ctx c, double age) {
      Body b = c.body(caster);
      // Nothing is drawn until the caster is found once. After that the cached base stands in if
      // the body disappears.
      if (base == null) {                                                   // cache the cast pose
        if (b == null) return;
        base = new double[] {b.x, b.y, b.z};
        var d = Frame.norm(end[0] - b.x, 0, end[2] - b.z);
        // The direction ignores height, and the yaw is fixed at cast time, so the stroke keeps its
        // heading even if the caster turns.
        dir = d; yaw = (float) Math.toDegrees(Math.atan2(-d[0], d[2]));
      }
      double[] o = b != null ? new double[] {b.x, b.y, b.z} : base;
      double appear = Draw3D.easeOut(age / 6.0);
      // swing: raised back (-30°) down to forward-diagonal (115°)
      double swing = Draw3D.easeIn(Draw3D.clamp01((age - 9) / 4.0));
      double vanish = Draw3D.clamp01((age - 20) / 10.0);
      float a = (float) (1.0 - vanish);
      double pivotY = o[1] + 1.55;
      double ang = -30 + 145 * swing;
      // the blade: hilt at the shoulder, pivoting forward, with a flare at the hilt as it appears
      Frame f = Frame.yaw(o[0], pivotY, o[2], yaw).move(-0.35, 0, 0.15).rotX(-ang);
      f.move(0, 0.2, 0);
      double len = 2.4 * (0.6 + 0.4 * appear);
      Draw3D.sword(c, c.solid, f, len, 0.34, Pal.mix(0xCFD8DC, 0xFFFFFF, (float) vanish), 0xC62828, 0x4E342E, a, true);
      Draw3D.flare(c, c.add, f.ox, f.oy, f.oz, 1.4 * (1 - appear * 0.6) + 0.4, color, (float) (1 - appear * 0.7) * a);
      // the sword ring: the blade sweeps an arc during the stroke
      if (age >= 9 && age < 20) {
        // The arc stays at full strength until age 13, when the swing ends, then fades out by age
        // 20.
        float sa = (float) Draw3D.clamp01(1.0 - (age - 13) / 7.0);
        Frame arcF = Frame.yaw(o[0], pivotY, o[2], yaw).move(-0.35, 0, 0.15).rotZ(90);
        double a0 = Math.PI - Math.toRadians(-30), a1 = Math.PI - Math.toRadians(ang);
        Draw3D.slash(c, c.add, arcF, len * 0.9, 1.3, a0, a1, color, 0.9f * sa);
        Draw3D.slash(c, c.alpha, arcF, len * 0.9, 0.9, a0, a1, Pal.vivid(color), 0.35f * sa);
        Draw3D.slash(c, c.add, arcF, len * 0.9, 0.45, a0, a1, 0xFFFFFF, sa);
      }
      // the slash flies: a line running along the ground from the hit point, with a shockwave there
      if (age >= 12) {
        double k = Draw3D.clamp01((age - 12) / 14.0);
        // The hit point is 2.4 ahead, which matches the full blade length of 2.4 * (0.6 + 0.4).
        double[] hit = {o[0] + dir[0] * 2.4, groundY, o[2] + dir[2] * 2.4};
        Bits.shockwave(c, hit[0], groundY, hit[2], 0.4 + reach * 0.6 * Draw3D.easeOut(k), 0.7, color, (float) (1 - k));
        // the travelling slash line: bright additive line + dark alpha underlay
        Frame line = Frame.at(hit[0], groundY + 0.04, hit[2]);
        float la = (float) (1 - k);
        // reach - 2.4 is the distance left beyond the hit point. The 1.0 floor keeps a short line
        // even when reach is 2.4 or less.
        double far = Math.max(1.0, (reach - 2.4) * Draw3D.easeOut((age - 12) / 4.0));
        Draw3D.flatLine(c, c.add, line, -dir[0] * 1.5, -dir[2] * 1.5, dir[0] * far, dir[2] * far, 0.45, color, 0.9f * la);
        Draw3D.flatLine(c, c.alpha, line, -dir[0] * 1.5, -dir[2] * 1.5, dir[0] * far, dir[2] * far, 0.7, 0x1E1712, 0.6f * la);
        // the leading edge running away along the line
        double run = Draw3D.easeOut((age - 12) / 5.0) * Math.max(1.0, reach - 2.4);
        // The leading edge is shown only while k < 0.6, which is up to about age 20.4.
        if (k < 0.6) Bits.impact(c, hit[0] + dir[0] * run, groundY + 0.3, hit[2] + dir[2] * run, 0.5, color, k / 0.6, 17);
        // gravel kicked up at the hit point, then the landing burst
        Bits.debris(c, hit[0], groundY, hit[2], age - 12, c.seg(12), 61, 1.6, 0x7A6A55);
        // This burst runs from age 12 to 18, with its progress going from 0 to 1.
        if (age < 18) Bits.impact(c, hit[0], groundY + 0.4, hit[2], 0.9, color, (age - 12) / 6.0, 9);
      }
      // the vanish: reality taking the sword back — dissolve into rising motes
      if (vanish > 0) {
        for (int i = 0; i < 14; i++) {
          // The fixed seed places the motes the same way along the blade on every cast.
          long s = Noise.mixSeed(71, i);
          double t = Noise.hash(s);
          double[] p = f.point(Noise.signed(s + 1) * 0.15, len * t, Noise.signed(s + 2) * 0.05);
          double up = vanish * (0.6 + 0.8 * Noise.hash(s + 3));
          // The alpha peaks at vanish 0.5, which is age 25, and is zero at both ends of the
          // dissolve.
          Draw3D.flare(c, c.add, p[0], p[1] + up, p[2], 0.18, color, (float) Math.sin(Math.PI * vanish));
        }
      }
    }
  }
}
