/*
 * Effects for one character, each rebuilt every frame from its age and c.time and returning early
 * or falling back when a needed body is missing. They fall into three groups: a stance ring with
 * after-images at the feet, a dash or dodge trail, and a jar sequence of tornado, seal and
 * shatter. A last group draws lightning from both hands into a target. Only ZanzokenDodge keeps
 * mutable state, caching the caster's pose during its first six ticks. The scale helper supplies
 * the dimmer alpha arrays for half of the tornado strands.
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
 * Master Roshi effects: Zanzoken, Mafuba and Electroshock.
 */
public final class RoshiFx {

    /**
     * Only a holder for the nested effect classes, so it is never instantiated.
     */
    private RoshiFx() { }

    /**
     * Zanzoken (stance): a spinning ring at the feet with a faint timed
     * flicker echo.
     */
    public static final class ZanzokenArm extends Effect3D {
        private final int caster, color;

        public ZanzokenArm(double start, double life, int caster, int color) {
            super(start, life);
            this.caster = caster;
            this.color = color;
            anchor = caster;
        }

        @Override
        public void render(Ctx c, double age) {
            Body b = c.body(caster);
            if (b == null) return;
            // Combines the timing envelope, the context cut fade and the caster's self-dim into
            // one alpha factor.
            float fade = Draw3D.fade(age, life, 4, 8) * cutFade(c)
                    * Bits.selfDim(c, caster);
            double spin = c.time * .12;
            // The ring frame spins about the vertical axis with time; rotY takes degrees, hence
            // the conversion.
            Frame f = Frame.at(b.x, b.y + .04, b.z).rotY(Math.toDegrees(spin));
            Draw3D.band(c, c.add, f, .95 + .05 * Math.sin(c.time * .3), .22,
                    color, .55f * fade);
            // Three arcs set 120 degrees apart, each 1.1 rad long, sitting just outside the band.
            for (int i = 0; i < 3; i++) {
                double a0 = i * Math.PI * 2 / 3;
                Draw3D.arc(c, c.add, f, 1.12, 1.2, a0, a0 + 1.1, color,
                        .5f * fade, 0, 10);
            }
            // faint timed after-images, a quick flicker off-side
            double phase = (age % 10.0) / 10.0;
            // phase repeats every 10 ticks, and the after-image shows only during its first 40%,
            // which is 4 ticks out of each 10.
            if (phase < .4) {
                double[] r = b.right();
                // A half-sine offset of up to 0.22 whose side alternates by cycle: along b.right()
                // at ages 0..4, against it at 10..14.
                double off = Math.sin(phase / .4 * Math.PI) * .22
                        * ((int) (age / 10) % 2 == 0 ? 1 : -1);
                Bits.afterimage(c, b.x + r[0] * off, b.y, b.z + r[2] * off,
                        b.bodyYaw, b.height, Bits.STAND, color,
                        .35f * fade * (float) Math.sin(phase / .4 * Math.PI));
            }
            Bits.motes(c, b.x, b.y + .2, b.z, .7, 5, c.time, color,
                    .6f * fade, b.height, caster);
        }
    }

    /**
     * Zanzoken dash or dodge: afterimages along the path from the old
     * position when teleporting, otherwise a small sidestep blink.
     */
    public static final class ZanzokenDodge extends Effect3D {
        private final int caster;
        private final double[] from;
        private final int color;
        private final boolean teleport;
        /**
         * These three fields are refreshed from the live body while age < 6 (or until the body is
         * first seen) and then frozen, so the trail keeps ending where the caster landed.
         */
        private float yaw;
        private double height = 1.8;
        private double[] to;

        public ZanzokenDodge(double start, int caster, double[] fromCenter,
                             int color, boolean teleport) {
            super(start, 16);
            this.caster = caster;
            this.from = fromCenter;
            this.color = color;
            this.teleport = teleport;
        }

        @Override
        public void render(Ctx c, double age) {
            Body b = c.body(caster);
            // If the body is never found, to stays null and the path collapses onto the start
            // point.
            if (b != null && (to == null || age < 6)) {
                yaw = b.bodyYaw;
                height = b.height;
                to = new double[] {b.x, b.y, b.z};
            }
            // from is a body centre, so half the height down gives the feet; height stays at 1.8
            // until a body is seen.
            double[] fromFeet = new double[] {from[0], from[1] - height * .5,
                    from[2]};
            double[] toFeet = to != null ? to : fromFeet;
            // This local shadows the life field and falls linearly from 1 to 0 over the 16-tick
            // life.
            float life = (float) (1 - age / this.life);
            // Toggles on each whole tick.
            boolean blink = (int) age % 2 == 0;
            double[] pose = {12, -35, 8, -35, 8, 25, -15, 0};
            if (teleport) {
                int n = 4;
                for (int i = 0; i < n; i++) {
                    // With n=4, k takes the values 0, 1/3, 2/3 and 1.
                    double k = (double) i / (n - 1);
                    // Positions stop at 85% of the path, so the last after-image sits short of the
                    // arrival point.
                    double[] p = Frame.lerp(fromFeet, toFeet, k * .85);
                    // Alpha falls along the path to 40%. The first image flickers between 1 and
                    // 0.55 and the rest use 0.7, so for i=3 the alpha is 0.4*0.7=0.28 of life.
                    float a = life * (float) (1 - k * .6)
                            * (i == 0 ? (blink ? 1f : .55f) : .7f);
                    Bits.afterimage(c, p[0], p[1], p[2], yaw, height,
                            i == 0 ? Bits.STAND : pose, color, a);
                }
                // streaks along the jump
                for (int k = -1; k <= 1; k++) {
                    double[] a0 = new double[] {fromFeet[0],
                            fromFeet[1] + height * (.5 + k * .25), fromFeet[2]};
                    double[] a1 = new double[] {toFeet[0],
                            toFeet[1] + height * (.5 + k * .25), toFeet[2]};
                    // The streak tip advances from halfway to 90% of the way over six ticks.
                    double[] mid = Frame.lerp(a0, a1, .5 + .4 * Draw3D.easeOut(age / 6));
                    Draw3D.ribbon(c, c.add, new double[][] {a0, mid}, .08,
                            color, .6f * life);
                }
                // The flare at the old centre grows 5% per tick and fades with the square of life.
                Draw3D.flare(c, c.add, from[0], from[1], from[2],
                        1.3 * (1 + age * .05), color, .7f * life * life);
            } else {
                // dodge: small sidestep blink
                double[] r = b != null ? b.right() : new double[] {1, 0, 0};
                // The offset widens by 0.03 per tick, so at age 10 the image sits 0.6 to the side.
                double off = .3 + age * .03;
                Bits.afterimage(c, fromFeet[0] + r[0] * off, fromFeet[1],
                        fromFeet[2] + r[2] * off, yaw, height, pose,
                        Pal.light(color, .4f),
                        .6f * life * (blink ? 1f : .6f));
            }
            Frame ring = Frame.at(fromFeet[0], fromFeet[1] + .04,
                    fromFeet[2]);
            Draw3D.band(c, c.add, ring, .5 + age * .12, .25, color,
                    .6f * life);
        }
    }

    /**
     * Mafuba, active: a tornado spins up from the jar's mouth while energy
     * streams from the caster's hands, then collapses back into the jar.
     */
    public static final class MafubaTornado extends Effect3D {
        private final int caster, target, color;
        private final double[] jar;
        private final double suction;

        public MafubaTornado(double start, double suction, int caster,
                             int target, double[] jar, int color) {
            // Life is suction + 10 so that the 10-tick collapse ends exactly when the effect does.
            super(start, suction + 10);
            this.caster = caster;
            this.target = target;
            this.jar = jar;
            this.color = color;
            this.suction = suction;
            anchor = target;
        }

        @Override
        public void render(Ctx c, double age) {
            // tornado sprout: scales up, then sucks back in near the end
            double grow = Draw3D.easeOut(age / 5.0);
            // For suction 40: close is 0 until age 40, 0.5 at 45 and 1 at 50, where scale drops to
            // zero.
            double close = Draw3D.clamp01((age - suction) / 10.0);
            double scale = grow * (1 - Draw3D.easeIn(close));
            float fade = (float) (1 - close) * cutFade(c);
            // The early return also skips the hand streams and motes at the very start and after
            // the collapse.
            if (scale <= .01) return;
            double mouthY = jar[1] + .62;
            double height = 3.4 * scale;
            int strands = c.seg(10);
            int pts = 26;
            double spin = c.time * .55;
            for (int s = 0; s < strands; s++) {
                double[][] line = new double[pts][];
                double[] w = new double[pts];
                int[] cols = new int[pts];
                float[] al = new float[pts];
                double th0 = s * Math.PI * 2 / strands;
                for (int i = 0; i < pts; i++) {
                    double k = (double) i / (pts - 1);
                    double h = k * height;
                    // Radius widens from 0.18 at the mouth to 2.08 at the top, times scale, along
                    // a 1.6 power curve.
                    double r = (.18 + 1.9 * Math.pow(k, 1.6)) * scale;
                    // Each strand twists 5.5 rad from bottom to top. The spin weight 1.6-k makes
                    // the base turn faster than the top.
                    double th = th0 + k * 5.5 + spin * (1.6 - k);
                    line[i] = new double[] {jar[0] + Math.cos(th) * r,
                            mouthY + h, jar[2] + Math.sin(th) * r};
                    // Pushes each point in or out from the jar axis by up to 18%, keeping its
                    // height.
                    double turb = 1 + .18 * Math.sin(k * 9 + c.time * .4 + s * 1.7);
                    line[i][0] = jar[0] + (line[i][0] - jar[0]) * turb;
                    line[i][2] = jar[2] + (line[i][2] - jar[2]) * turb;
                    w[i] = .06 + .20 * k;
                    // Colour goes from white at the base to the vivid colour, fully reached at k
                    // of about 0.71.
                    cols[i] = Pal.mix(0xFFFFFF, Pal.vivid(color),
                            (float) Math.min(1, k * 1.4));
                    // A sine bump: alpha is about 0.16 of full at the base, peaks near k=0.39, and
                    // reaches 0 from k of about 0.83 upward because the argument clamps at pi.
                    al[i] = (float) (fade * .75 * Math.sin(
                            Math.PI * Math.min(1, k * 1.15 + .05)));
                }
                // Even strands are drawn additively; odd strands are alpha-blended in a darker
                // colour at 60% alpha.
                if (s % 2 == 0) {
                    Draw3D.ribbon(c, c.add, line, w, cols, al);
                } else {
                    Draw3D.ribbon(c, c.alpha, line, w,
                            new int[] {Pal.dark(Pal.vivid(color), .3f)},
                            RoshiFx.scale(al, .6f));
                }
            }
            // dark outer shell
            Frame funnel = Frame.at(jar[0], mouthY, jar[2]);
            Draw3D.frustum(c, c.alpha, funnel, 0, height * .9, .15 * scale,
                    1.6 * scale, c.seg(16), Pal.dark(Pal.vivid(color), .35f),
                    .10f * fade, 2, false);
            // energy streaming from the caster's hands into the tornado
            Body b = c.body(caster);
            if (b != null) {
                for (int hnd = 0; hnd < 2; hnd++) {
                    double[] h = b.hand(hnd == 0, .45);
                    double[] top = new double[] {jar[0],
                            mouthY + height * .6, jar[2]};
                    // Each hand stream targets a point 60% of the way up the tornado.
                    double[][] line = new double[12][];
                    for (int i = 0; i < 12; i++) {
                        double k = i / 11.0;
                        double[] p = Frame.lerp(h, top, k);
                        // The sway is multiplied by sin(k*pi), so it is zero at both ends and the
                        // stream stays attached to the hand and the tornado.
                        double sw = Math.sin(k * Math.PI * 2 + c.time * .5 + hnd)
                                * .25 * Math.sin(k * Math.PI);
                        line[i] = new double[] {p[0], p[1] + sw,
                                p[2] + sw * .5};
                    }
                    Draw3D.trail(c, c.add, line, .18, color, .55f * fade);
                    Draw3D.flare(c, c.add, h[0], h[1], h[2], .5, color,
                            .7f * fade);
                }
            }
            Bits.motes(c, jar[0], mouthY, jar[2], 1.4 * scale, 8,
                    c.time * 3.0, Pal.light(color, .4f), .7f * fade, height,
                    target);
        }
    }

    /**
     * Returns a new array with every entry multiplied by k, leaving the input untouched; an empty
     * input gives an empty result.
     */
    static float[] scale(float[] a, float k) {
        float[] out = new float[a.length];
        for (int i = 0; i < a.length; i++) out[i] = a[i] * k;
        return out;
    }

    /**
     * Mafuba seal: a sigil rises over the jar with an impact flash; when
     * sealed it turns red and a pillar rises from the jar.
     */
    public static final class MafubaSeal extends Effect3D {
        private final double[] jar;
        private final int color;
        private final boolean sealed;

        public MafubaSeal(double start, double[] jar, int color,
                          boolean sealed) {
            // A sealed jar keeps the effect for 40 ticks instead of 24, leaving room for the
            // pillar.
            super(start, sealed ? 40 : 24);
            this.jar = jar;
            this.color = color;
            this.sealed = sealed;
        }

        @Override
        public void render(Ctx c, double age) {
            float a = Draw3D.fade(age, life, 2, 14);
            double top = jar[1] + .95;
            // The sigil rises 0.3 above the jar top over its first 10 ticks.
            Frame f = Frame.at(jar[0], top + .1 + .3 * Draw3D.easeOut(age / 10.0),
                    jar[2]);
            Draw3D.sigil(c, c.add, f, .75 * Draw3D.easeBack(age / 6.0), 4,
                    sealed ? 0xFF5252 : color, .85f * a, age * .08);
            Bits.impact(c, jar[0], top, jar[2], .45, color,
                    Draw3D.clamp01(age / 10.0), 31);
            if (sealed) {
                Bits.pillar(c, jar[0], jar[1], jar[2],
                        3.0 * Draw3D.easeOut(age / 8.0), .5, 0xFF8A80, .5f * a);
            }
        }
    }

    /**
     * Mafuba break: the jar shatters, the energy flashes, stale air rushes
     * out.
     */
    public static final class MafubaBreak extends Effect3D {
        private final double[] jar;
        private final int color;

        public MafubaBreak(double start, double[] jar, int color) {
            super(start, 26);
            this.jar = jar;
            this.color = color;
        }

        @Override
        public void render(Ctx c, double age) {
            for (int i = 0; i < 14; i++) {
                // The fixed seed means every break throws the same shard pattern, whatever the jar
                // or caller.
                long s = Noise.mixSeed(77L, i);
                double ang = Noise.hash(s) * Math.PI * 2;
                double sp = .08 + .1 * Noise.hash(s + 1);
                double up = .18 + .15 * Noise.hash(s + 2);
                // A ballistic arc. For up=0.2 it peaks at age 5.6 with h of about 0.56 and passes
                // -0.6 near age 13.6.
                double h = up * age - .018 * age * age;
                // Shards that have fallen 0.6 below their start are no longer drawn.
                if (h < -.6) continue;
                double px = jar[0] + Math.cos(ang) * sp * age;
                double pz = jar[2] + Math.sin(ang) * sp * age;
                double py = jar[1] + .5 + h;
                Frame f = Frame.at(px, py, pz).rotY(age * 30 + i * 40)
                        .rotX(age * 40);
                double sz = .12 + .10 * Noise.hash(s + 3);
                int col = i % 3 == 0 ? 0xE8C9A0 : i % 3 == 1 ? 0xB5653B
                        : 0x8A4A2B;
                Draw3D.prism(c, c.solid, f, new double[] {
                        -sz, -sz * .6, sz, -sz * .4, 0, sz}, -.025, .025,
                        col, 1f, 0);
            }
            Bits.impact(c, jar[0], jar[1] + .6, jar[2], .8, color,
                    Draw3D.clamp01(age / 12.0), 99);
            Bits.smoke(c, jar[0], jar[1] + .4, jar[2], age, life, 6, 5L, 1.0,
                    0xC8C8C0, .45f);
        }
    }

    /** Electroshock: current arcing from the caster's hands into the
     * struck target while the shock lasts. */
    public static final class Electroshock extends Effect3D {
        private final int caster, target, color;

        public Electroshock(double start, double life, int caster,
                            int target, int color) {
            super(start, life);
            this.caster = caster;
            this.target = target;
            this.color = color;
            anchor = caster;
            fadeOut = 4;
        }

        @Override
        public void render(Ctx c, double age) {
            Body b = c.body(caster), t = c.body(target);
            // Both bodies are required; if either is missing, nothing is drawn that frame.
            if (b == null || t == null) return;
            float fade = Draw3D.fade(age, life, 2, 4) * cutFade(c);
            float dim = Bits.selfDim(c, caster);
            // The seed changes every 2 units of c.time, so bolt shapes hold still and then jump to
            // a new shape.
            long tickSeed = Noise.mixSeed(caster, (long) (c.time / 2.0));
            double[] tc = new double[] {t.x, t.cy(), t.z};
            // arcs from both hands to the target
            for (int hnd = 0; hnd < 2; hnd++) {
                double[] h = b.hand(hnd == 0, .55);
                // Each hand mixes its index into the tick seed, so the two bolts differ.
                Draw3D.lightning(c, c.add, h, tc,
                        Noise.mixSeed(tickSeed, hnd), .035, color,
                        .95f * fade, 2);
                Draw3D.flare(c, c.add, h[0], h[1], h[2],
                        .55 + .15 * Math.sin(c.time * 2.3 + hnd), color,
                        .9f * fade * dim);
                Draw3D.flare(c, c.add, h[0], h[1], h[2], .2, 0xFFFFFF,
                        fade * dim);
            }
            // body shell crackling
            double rr = Math.max(.3, t.width * .65);
            for (int i = 0; i < 4; i++) {
                // The crackle seeds use 40..43 under the same tick seed, keeping them apart from
                // the hand seeds 0 and 1.
                long s = Noise.mixSeed(tickSeed, 40 + i);
                double a0 = Noise.hash(s) * Math.PI * 2;
                double a1 = a0 + 1.2 + Noise.hash(s + 1) * 2.0;
                double[] p0 = new double[] {
                        t.x + Math.cos(a0) * rr,
                        t.y + t.height * Noise.hash(s + 2),
                        t.z + Math.sin(a0) * rr};
                double[] p1 = new double[] {
                        t.x + Math.cos(a1) * rr,
                        t.y + t.height * Noise.hash(s + 3),
                        t.z + Math.sin(a1) * rr};
                Draw3D.lightning(c, c.add, p0, p1, s, .02, color,
                        .8f * fade, 0);
            }
            // stun shell pulses between discharges
            double pulse = (age % 5.0) / 5.0;
            // On a 5-tick cycle, zap falls from 1 to 0 over the first 2 ticks; at age 1, pulse is
            // 0.2 and zap is 0.5.
            float zap = (float) Math.max(0, 1 - pulse * 2.5);
            Draw3D.shell(c, c.add, t.x, t.cy(), t.z,
                    Math.max(.5, t.height * .55), color,
                    .08f * fade + .15f * zap * fade, .6f * fade, .8f);
            // The white flash over the target shows only during the zap part of each cycle.
            if (zap > 0) {
                Draw3D.flare(c, c.add, tc[0], tc[1], tc[2],
                        t.height * 1.3, 0xFFFFFF, .6f * zap * fade);
            }
        }
    }

}
