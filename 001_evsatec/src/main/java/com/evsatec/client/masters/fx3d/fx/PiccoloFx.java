/*
 * Two timed effects, each rebuilt every frame from its age and c.time plus bodies looked up by id
 * through Ctx; the constructors fix the only stored state. Hellzone gives every orb a fixed
 * direction on a sphere around the target at construction. It launches the orbs one after another
 * from the caster's alternating hands to their slots, then pulls them all into the centre near the
 * end of its life. NamekRegen grows and retracts seven swaying tendrils on the caster, throws ten
 * flecks in short arcs, and layers a shell, pillar, smoke and motes on top.
 */
package com.evsatec.client.masters.fx3d.fx;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;

/**
 * Piccolo effects: Hellzone Grenade and Namekian regeneration.
 */
public final class PiccoloFx {

    /**
     * Only a holder for the nested effect classes, so it is never instantiated.
     */
    private PiccoloFx() { }

    /**
     * Hellzone Grenade: energy balls fly from the caster's hands to hang
     * around the target, then converge on them.
     */
    public static final class Hellzone extends Effect3D {
        private final int caster, target, color;
        private final double[] at;
        /**
         * Fixed at construction so each orb keeps the same slot around the target on every frame.
         */
        private final int orbs;
        private final double[][] dirs;

        public Hellzone(double start, double life, int caster, int target,
                        double[] at, int orbs, int color) {
            // The stored life is one more than the argument, and render works from that stored
            // value.
            super(start, life + 1);
            this.caster = caster;
            this.target = target;
            this.at = at;
            // Clamped to 1..24: a count of 0 or less gives one orb, and 30 gives 24.
            this.orbs = Math.max(1, Math.min(24, orbs));
            this.color = color;
            anchor = target;
            dirs = new double[this.orbs][];
            // The golden angle of about 2.4 rad, which spreads successive orbs around the vertical
            // axis so they do not line up.
            double golden = Math.PI * (3 - Math.sqrt(5.0));
            for (int i = 0; i < this.orbs; i++) {
                // Heights run from the top of the band downward. With 4 orbs, i=0 gives
                // 0.75-1.3*0.5/4=0.5875 and i=3 gives 0.75-1.3*3.5/4=-0.3875, so most orbs sit
                // above the centre.
                double yy = 0.75 - 1.3 * (i + .5) / this.orbs;
                // Radius of the horizontal circle at height yy on a unit sphere, so each direction
                // has length 1.
                double rAxis = Math.sqrt(Math.max(0, 1 - yy * yy));
                // A hashed jitter scaled by 0.4 is added to the golden-angle step; when start is 0
                // the seed is the index alone.
                double th = golden * i + Noise.hash(
                        start == 0 ? i : (long) start + i) * .4;
                dirs[i] = new double[] {Math.cos(th) * rAxis, yy,
                        Math.sin(th) * rAxis};
            }
        }

        @Override
        public void render(Ctx c, double age) {
            Body t = c.body(target), b = c.body(caster);
            // If the target body is gone, the orbs gather around the fixed point at instead.
            double[] center = t != null ? new double[] {t.x, t.cy(), t.z} : at;
            double R = 1.9 + (t != null ? t.width : 0.6);
            // Launches are spread over [0, life-9), and conv ramps from 0 at age life-6 to 1 at
            // life-1. For a constructor life of 30, life is 31, so launches end at 22 and
            // convergence runs from 25 to 30.
            double appearEnd = life - 9, conv = Draw3D.clamp01((age - (life - 6)) / 5);
            float fade = cutFade(c);

            for (int i = 0; i < orbs; i++) {
                // Orb i's arrival time. With appearEnd 22 and 4 orbs, the orbs arrive at ages 0,
                // 5.5, 11 and 16.5.
                double ti = appearEnd * i / orbs;
                double since = age - ti;
                double[] d = dirs[i];
                double bob = Math.sin(c.time * .25 + i) * .08;
                double[] home = new double[] {center[0] + d[0] * R,
                        center[1] + d[1] * R + bob, center[2] + d[2] * R};
                if (since < 0) {
                    // Before arrival, an orb is only drawn during its last three ticks while it
                    // flies in from a hand. With no caster body it is not drawn until it pops in
                    // at ti.
                    if (b != null && since > -3) {
                        // k goes from 0 at since=-3 to 1 at since=0.
                        double k = 1 + since / 3;
                        // Even orbs leave from one hand and odd orbs from the other, so launches
                        // alternate.
                        double[] h = b.hand(i % 2 == 0, .5);
                        double[] p = Frame.lerp(h, home, Draw3D.easeOut(k));
                        Draw3D.trail(c, c.add, new double[][] {p,
                                Frame.lerp(h, p, .6), h}, .16, color, .8f * fade);
                        Draw3D.flare(c, c.add, p[0], p[1], p[2], .35, color,
                                .9f * fade);
                    }
                } else {
                    double pop = Draw3D.easeBack(since / 4);
                    // As conv rises, each orb slides from its slot toward the centre and shrinks
                    // to 70% of its size.
                    double[] p = Frame.lerp(home, center, Draw3D.easeIn(conv));
                    double r = .34 * pop * (1 - conv * .3);
                    Draw3D.kiOrb(c, p[0], p[1], p[2], r, color, fade, 1f, i);
                    // The trail back toward the slot is drawn only once convergence has begun.
                    if (conv > 0) {
                        Draw3D.trail(c, c.add, new double[][] {p,
                                Frame.lerp(p, home, .5), home}, r * 1.4, color,
                                (float) (.7 * conv) * fade);
                    }
                }
            }
            // The hand glows stay lit until two ticks after the last launch.
            if (b != null && age < appearEnd + 2) {
                for (int hnd = 0; hnd < 2; hnd++) {
                    double[] h = b.hand(hnd == 0, .5);
                    Draw3D.flare(c, c.add, h[0], h[1], h[2],
                            .45 + .1 * Math.sin(c.time * 1.7 + hnd), color,
                            .8f * fade);
                }
            }
        }
    }

    /**
     * Namekian regeneration: tendrils grow out of the body, flecks are
     * tossed off, and motes drift up inside a glowing shell.
     */
    public static final class NamekRegen extends Effect3D {
        private final int caster, color;

        public NamekRegen(double start, int caster, int color) {
            // Fixed 30-tick life, anchored to the caster.
            super(start, 30);
            this.caster = caster;
            this.color = color;
            anchor = caster;
        }

        @Override
        public void render(Ctx c, double age) {
            Body b = c.body(caster);
            if (b == null) return;
            float dim = Bits.selfDim(c, caster);
            // Skin is tinted 35% toward a fixed colour for the tendrils and flecks.
            int skin = Pal.mix(b.skin, 0x5DAE3F, .35f);
            // growth envelope
            double grow = Draw3D.easeOut(age / 8.0) * (1 - Draw3D.easeIn((age - 14) / 10.0));
            // grow rises over the first 8 ticks and falls away from age 14; tendrils are skipped
            // entirely while it is at 0.01 or less.
            if (grow > .01) {
                int tentacles = 7;
                for (int t = 0; t < tentacles; t++) {
                    // Seeded from the caster id and tendril index, so a caster gets the same
                    // layout on every frame. Offset 200 keeps these seeds apart from the fleck
                    // seeds 0..9.
                    long s = Noise.mixSeed(caster, t + 200);
                    double th = Math.PI * 2 * t / tentacles
                            + Noise.signed(s) * .3;
                    double[] dir = new double[] {Math.cos(th), 0,
                            Math.sin(th)};
                    // Root height is 0.45 of body height plus a hashed share of 0.3.
                    double up = b.height * (.45 + .3 * Noise.hash(s + 1));
                    double[] root = new double[] {b.x + dir[0] * b.width * .4,
                            b.y + up, b.z + dir[2] * b.width * .4};
                    // sideways axis for the sway
                    double[] side = new double[] {-dir[2], 0, dir[0]};
                    int pts = 16;
                    double[][] line = new double[pts][];
                    double[] radii = new double[pts];
                    int[] cols = new int[pts];
                    float[] al = new float[pts];
                    // Length scales with grow, so tendrils extend and retract with the envelope.
                    double len = (.8 + .6 * Noise.hash(s + 2)) * grow;
                    double wave = 2.5 + 2.0 * Noise.hash(s + 3);
                    for (int i = 0; i < pts; i++) {
                        double k = (double) i / (pts - 1);
                        // outward reach, upward lift and sideways sway
                        double out = k * len;
                        double lift = Math.sin(k * Math.PI * .7) * .5 * len
                                + k * k * .3 * len;
                        double sw = Math.sin(k * wave * Math.PI
                                + c.time * .35 + t) * .18 * k * len;
                        line[i] = new double[] {root[0] + dir[0] * out
                                + side[0] * sw, root[1] + lift,
                                root[2] + dir[2] * out + side[2] * sw};
                        // Radius tapers from 0.11 at the root to 0.025 at the tip, and reaches
                        // full thickness once grow reaches 0.5.
                        radii[i] = (.11 - .085 * k) * Math.min(1, grow * 2);
                        // Indices cycle in fours: 1 is darkened and 3 is lightened, which bands
                        // the tendril.
                        cols[i] = i % 4 == 1 ? Pal.dark(skin, .3f)
                                : i % 4 == 3 ? Pal.light(skin, .15f) : skin;
                        al[i] = dim;
                    }
                    Draw3D.tube(c, c.solid, line, radii, cols, al, 8, 0);
                    // faint glow around each new limb
                    Draw3D.tube(c, c.add, line, new double[] {.15, .05},
                            new int[] {color}, new float[] {.25f * dim}, 8, 1);
                }
            }
            // skin flecks tossed off the upper body
            for (int i = 0; i < 10; i++) {
                long s = Noise.mixSeed(caster, i);
                // Each fleck starts at 2 plus a hashed share of 8 ticks and is drawn for 16 ticks
                // after that.
                double t0 = 2 + 8 * Noise.hash(s);
                double tt = age - t0;
                if (tt < 0 || tt > 16) continue;
                double ang = Noise.hash(s + 1) * Math.PI * 2;
                double sp = .05 + .06 * Noise.hash(s + 2);
                // A vertical arc that peaks at tt=4 with h=0.32, is back at its start height at
                // tt=8, and ends 2.56 below it at tt=16.
                double h = .16 * tt - .02 * tt * tt;
                Draw3D.ball(c, c.solid,
                        b.x + Math.cos(ang) * sp * tt * 2,
                        b.y + b.height * .7 + h,
                        b.z + Math.sin(ang) * sp * tt * 2,
                        .05 + .03 * Noise.hash(s + 3), skin, dim);
            }
            float pulse = Draw3D.fade(age, life, 3, 18);
            // The shell radius grows over 12 ticks while its alpha falls linearly with age/life to
            // zero at the end.
            Draw3D.shell(c, c.add, b.x, b.cy(), b.z,
                    b.height * (.4 + .5 * Draw3D.easeOut(age / 12)), color,
                    0, .35f * (float) (1 - age / life) * dim, 1f);
            Bits.pillar(c, b.x, b.y, b.z, 3.2 * Draw3D.easeOut(age / 6), .55, color,
                    .25f * pulse * dim);
            Bits.smoke(c, b.x, b.y + b.height * .8, b.z, age, life, 6, caster,
                    .8, 0xF2FFF0, .35f * dim);
            Bits.motes(c, b.x, b.y, b.z, .8, 8, c.time, Pal.light(color, .4f),
                    .8f * pulse * dim, b.height * 1.2, caster);
        }
    }
}
