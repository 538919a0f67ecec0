/*
 * Draws a set of short cinematic effects, each an Effect3D subclass that takes a start time and a
 * lifetime and renders itself from a Ctx and its current age. Each render first computes an alpha
 * from Draw3D.fade and cutFade, returns early once it is 0.01 or below, and then builds Frames and
 * calls Draw3D primitives into the additive, alpha or solid layers of the context. Entity-bound
 * effects look up their Body on every call and draw nothing while it is null, so they follow
 * moving bodies frame by frame. Most effects are stateless between frames; Streaks is the
 * exception, keeping the previous position and a smoothed velocity across calls. Randomness comes
 * from Noise seeded by a fixed seed plus an index, so the same seed gives the same layout every
 * frame.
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
 * Cinematic set-piece VFX: expanding waves with a hex lattice, descending
 * gravity rings, a giant fist, palm orbs, clocks, halos, energy claws,
 * reaching arms, tendrils, speed streaks, shards and rock bursts.
 */
public final class CinemaFx {

    private CinemaFx() {}

    // ════════════════════════════════════════════════════════════
    //  WAVE — expanding rim and dome, optionally with a hex lattice.
    // ════════════════════════════════════════════════════════════
    public static final class Wave extends Effect3D {
        private final double x, y, z;
        private final double[] dir;
        private final double size;
        private final int color;
        private final boolean hex;
        private final long seed;

        public Wave(double start, double x, double y, double z, double dirAngleDeg,
                    double size, int color, boolean hex, long seed) {
            super(start, 16);
            this.x = x; this.y = y; this.z = z;
            // The angle is taken in the XZ plane with Y zero, so the wave always travels
            // horizontally; 0 degrees points along +X and 90 degrees along +Z.
            double r = Math.toRadians(dirAngleDeg);
            this.dir = new double[]{Math.cos(r), 0, Math.sin(r)};
            this.size = size;
            // Masking keeps only the low 24 RGB bits, dropping any alpha byte the caller passed
            // in; every effect below does the same.
            this.color = color & 0xFFFFFF;
            this.hex = hex;
            this.seed = seed;
        }

        @Override public double distSq(Ctx c) { return c.distSq(x, y, z); }

        @Override public void render(Ctx c, double age) {
            float a = Draw3D.fade(age, life, 0, 9) * cutFade(c);
            if (a <= 0.01f) return;
            // The growth curve runs over the first 10 age units, so R grows from 0.4 * size at k =
            // 0 to 2.0 * size at k = 1; with size 2 that is 0.8 up to 4.0.
            double k = Draw3D.easeOut(age / 10.0);
            double R = size * (0.4 + 1.6 * k);
            int glow = Pal.light(color, 0.35f);
            Frame f = Frame.up(x, y, z, dir[0], dir[1], dir[2]);
            // The rim is pushed along the frame's up axis by up to 0.6 * size, so the wave visibly
            // advances in its travel direction as it widens.
            Frame fwd = f.copy().move(0, size * 0.6 * k, 0);

            // leading rim + softer inner band
            Draw3D.band(c, c.add, fwd, R, size * 0.35, glow, a * 0.8f);
            Draw3D.band(c, c.add, fwd, R * 0.66, size * 0.18, 0xFFFFFF, a * 0.7f);
            // dome membrane
            Draw3D.dome(c, c.add, fwd, R * 0.8, glow, a * 0.05f, a * 0.55f,
                0, Math.PI / 2.0);

            if (hex) {
                // lattice of hollow hexes
                int rings = 2;
                // Rings 0, 1 and 2 hold 1, 6 and 12 hexes, 19 in total, spaced R * 0.33 apart, so
                // the lattice grows with the rim.
                for (int ring = 0; ring <= rings; ring++) {
                    int count = ring == 0 ? 1 : 6 * ring;
                    for (int i = 0; i < count; i++) {
                        double ang = ring == 0 ? 0 : 2.0 * Math.PI * i / count;
                        double rr = ring * R * 0.33;
                        // The 0.02 lift along the frame's up axis sets the hex outlines just off
                        // the dome plane.
                        Frame h = fwd.copy().move(Math.cos(ang) * rr, 0.02, Math.sin(ang) * rr);
                        // Each hexagon has radius R * 0.17, rotated by 30 degrees; poly holds x,y
                        // pairs, so vertex j is at poly[2j] and poly[2j+1].
                        double[] poly = Draw3D.polygon(6, R * 0.17, Math.PI / 6);
                        for (int j = 0; j < 6; j++) {
                            // Wrapping with % 6 closes the outline by joining vertex 5 back to
                            // vertex 0.
                            int jj = (j + 1) % 6;
                            Draw3D.flatLine(c, c.add, h,
                                poly[j * 2], poly[j * 2 + 1],
                                poly[jj * 2], poly[jj * 2 + 1],
                                size * 0.06, glow, a * 0.85f);
                        }
                    }
                }
            }
            // ground shockline
            Frame ground = Frame.at(x, y - 0.9, z);
            // The shockline sits at a fixed 0.9 below the spawn point, not at a computed ground
            // height, and reaches slightly past the rim at R * 1.1.
            Draw3D.band(c, c.add, ground, R * 1.1, size * 0.5,
                Pal.light(color, 0.6f), a * 0.25f);
        }
    }

    // ════════════════════════════════════════════════════════════
    //  GRAVITY RINGS — rings descending from above onto the ground.
    // ════════════════════════════════════════════════════════════
    public static final class GravityRings extends Effect3D {
        private final int entity;
        private final double gy;
        private final int color;

        public GravityRings(double start, int entity, double groundY, int color, double life) {
            super(start, life);
            this.entity = entity;
            // Setting anchor ties the effect to the entity for whatever the base class does with
            // it.
            this.anchor = entity;
            this.gy = groundY;
            this.color = color & 0xFFFFFF;
        }

        @Override public double distSq(Ctx c) {
            Body b = c.body(entity);
            // A missing body reports 1e9 instead of a real distance.
            return b == null ? 1e9 : c.distSq(b.x, b.cy(), b.z);
        }

        @Override public void render(Ctx c, double age) {
            Body b = c.body(entity);
            if (b == null) return;
            float a = Draw3D.fade(age, life, 3, 8) * cutFade(c);
            if (a <= 0.01f) return;
            int glow = Pal.light(color, 0.3f);
            // staggered descending rings
            for (int i = 0; i < 4; i++) {
                // Each ring cycles every 14 age units, with the four rings offset by a quarter
                // cycle so one enters roughly every 3.5 units.
                double ph = ((age / 14.0) + i * 0.25) % 1.0;
                // The height runs from 3 above the body's top toward gy, by easeIn(ph); at easeIn
                // 0 it is top + 3, at easeIn 1 it is gy.
                double y = (b.top() + 3.0) - ((b.top() + 3.0) - gy) * Draw3D.easeIn(ph);
                // The radius shrinks linearly from 1.6 at ph 0 to 0.9 as ph nears 1.
                double r = 1.6 - 0.7 * ph;
                Frame f = Frame.at(b.x, y, b.z);
                Draw3D.band(c, c.add, f, r, 0.25, glow,
                    a * 0.8f * (float) Math.sin(Math.PI * ph));
                Draw3D.band(c, c.add, f, r, 0.06, 0xFFFFFF,
                    a * (float) Math.sin(Math.PI * ph));
            }
            // ground mark: spinning sigil + disc
            Frame g = Frame.at(b.x, gy + 0.04, b.z).rotY(age * 6.0);
            Draw3D.sigil(c, c.add, g, 2.2, 6, glow, a * 0.75f, age * 0.05);
            Draw3D.disc(c, c.add, g, 2.4, glow, a * 0.18f, glow, 0f);
        }
    }

    // ════════════════════════════════════════════════════════════
    //  GIANT FIST — a growing hand thrown from one entity at another.
    // ════════════════════════════════════════════════════════════
    public static final class GiantFist extends Effect3D {
        private final int from, to;
        private final int color;

        public GiantFist(double start, int from, int to, int color) {
            super(start, 12);
            this.from = from;
            this.to = to;
            this.anchor = from;
            this.color = color & 0xFFFFFF;
        }

        @Override public double distSq(Ctx c) {
            Body b = c.body(to);
            // Subtracting 2 lowers the reported value below the plain distance of the target body.
            return b == null ? 1e9 : c.distSq(b.x, b.cy(), b.z) - 2;
        }

        @Override public void render(Ctx c, double age) {
            Body A = c.body(from), B = c.body(to);
            if (A == null || B == null) return;
            float a = Draw3D.fade(age, life, 1, 5) * cutFade(c);
            if (a <= 0.01f) return;
            // Growth completes over the first 6 age units of the 12-unit lifetime, after which the
            // fist holds its size while fading.
            double k = Draw3D.easeOut(age / 6.0);
            double[] palm = A.hand(true, 0.4);
            double[] tip = new double[]{B.x, B.cy(), B.z};
            // The fist travels at most 85% of the way from the thrower's palm to the target's
            // centre, so at k = 1 it stops short of the body.
            double[] p = Frame.lerp(palm, tip, 0.85 * k);
            double[] d = Frame.norm(tip[0] - palm[0], tip[1] - palm[1], tip[2] - palm[2]);
            // The fist scales from 0.6 at k = 0 to 1.5 at k = 1.
            double size = 0.6 + 0.9 * k;

            // The frame faces along the throw direction and is turned 90 degrees about X so the
            // hand model's up axis points at the target.
            Frame f = Frame.facing(p[0], p[1], p[2], d[0], d[1], d[2]).rotX(90);
            int glow = Pal.light(color, 0.3f);
            // translucent hand body
            Draw3D.handModel(c, c.alpha, f.copy().move(0, -size * 0.5, 0), size,
                85, glow, a * 0.45f, 1);
            // additive glow shell over the hand
            Draw3D.handModel(c, c.add, f.copy().move(0, -size * 0.5, 0), size * 1.05,
                85, color, a * 0.6f, 1);
            // leading energy
            Draw3D.flare(c, c.add, p[0], p[1], p[2], size * 1.6, glow, a * 0.5f);
            // The trail runs backward from the fist along -d, at 1.6 and 3.0 fist sizes behind it.
            Draw3D.trail(c, c.add, new double[][]{
                p, Frame.add(p, d, -1.6 * size), Frame.add(p, d, -3.0 * size)},
                size * 0.9, glow, a * 0.6f);
        }
    }

    // ════════════════════════════════════════════════════════════
    //  ORB — an energy ball growing at the palms, optionally hakai-styled.
    // ════════════════════════════════════════════════════════════
    public static final class Orb extends Effect3D {
        private final int entity;
        private final int color;
        private final boolean hakai;
        private final long seed;

        public Orb(double start, int entity, int color, boolean hakai,
                   double life, long seed) {
            super(start, life);
            this.entity = entity;
            this.anchor = entity;
            this.color = color & 0xFFFFFF;
            this.hakai = hakai;
            this.seed = seed;
            // This replaces the base class's default fadeOut value.
            this.fadeOut = 3;
        }

        @Override public double distSq(Ctx c) {
            Body b = c.body(entity);
            return b == null ? 1e9 : c.distSq(b.x, b.cy(), b.z) - 1.5;
        }

        @Override public void render(Ctx c, double age) {
            Body b = c.body(entity);
            if (b == null) return;
            float a = Draw3D.fade(age, life, 3, 2) * cutFade(c);
            if (a <= 0.01f) return;
            // Growth spreads over the whole life minus 2 units, floored at 1 so a short life
            // cannot divide by zero or go negative; for life 20 the denominator is 18.
            double k = Draw3D.easeOut(age / Math.max(1.0, life - 2));
            double[] p = b.palms(0.75);
            // The orb radius grows from 0.12 to 0.54.
            double r = 0.12 + 0.42 * k;
            if (hakai) {
                Draw3D.energyBall(c, c.alpha, p[0], p[1], p[2], r,
                    0x120018, 0x5A1A8A, Pal.vivid(color), a, 1.0f, seed);
                Draw3D.shell(c, c.add, p[0], p[1], p[2], r * 1.25,
                    Pal.vivid(color), 0.0f, a * 0.8f, 0.5f);
                Draw3D.flare(c, c.add, p[0], p[1], p[2], r * 3.0, 0x9A40FF, a * 0.35f);
                // crackling lightning around the ball
                for (int i = 0; i < 6; i++) {
                    // Dividing age by 2 and truncating keeps the seed fixed for 2 age units, so
                    // each of the six bolts holds its shape for that long before jumping to a new
                    // end point.
                    long sd = Noise.mixSeed(seed, (long) (age / 2) * 13 + i);
                    // The bolt end points land in a cube extending 2.2 radii from the centre on
                    // each axis, scaled by Noise.signed.
                    double[] q = {p[0] + Noise.signed(sd) * r * 2.2,
                        p[1] + Noise.signed(sd + 1) * r * 2.2,
                        p[2] + Noise.signed(sd + 2) * r * 2.2};
                    Draw3D.lightning(c, c.add, p, q, sd, 0.02, 0xC080FF, a * 0.8f, 0);
                }
            } else {
                Draw3D.kiOrb(c, p[0], p[1], p[2], r, color, a, 1.0f, seed);
                Draw3D.flare(c, c.add, p[0], p[1], p[2], r * 3.4,
                    Pal.light(color, 0.4f), a * 0.4f);
            }
            // charge sparks draw in
            for (int i = 0; i < 8; i++) {
                long sd = Noise.mixSeed(seed, 100 + i);
                // Each spark loops every 10 age units, with its start phase offset by a hash so
                // the eight sparks do not arrive together.
                double ph = ((age / 10.0) + Noise.hash(sd)) % 1.0;
                // The distance shrinks from 1.6 at ph 0 to 0 at ph 1, so sparks move inward toward
                // the palms.
                double dd = (1.0 - ph) * 1.6;
                double ang = Noise.hash(sd + 1) * Math.PI * 2;
                // The elevation comes from Noise.signed times 1.2, giving each spark its own
                // height around the orb.
                double el = Noise.signed(sd + 2) * 1.2;
                double[] q = {p[0] + Math.cos(ang) * Math.cos(el) * dd,
                    p[1] + Math.sin(el) * dd,
                    p[2] + Math.sin(ang) * Math.cos(el) * dd};
                Draw3D.flare(c, c.add, q[0], q[1], q[2], 0.06,
                    hakai ? 0xD0A0FF : 0xFFFFFF, a * (float) ph);
            }
        }
    }

    // ════════════════════════════════════════════════════════════
    //  CLOCK — a spinning clock face whose hands stop at a set age.
    // ════════════════════════════════════════════════════════════
    public static final class Clock extends Effect3D {
        private final int entity;
        private final int color;
        private final double stopAt;

        public Clock(double start, int entity, int color, double stopAt, double life) {
            super(start, life);
            this.entity = entity;
            this.anchor = entity;
            this.color = color & 0xFFFFFF;
            this.stopAt = stopAt;
            this.fadeOut = 6;
        }

        @Override public double distSq(Ctx c) {
            Body b = c.body(entity);
            // Adding 3 raises the reported value above the plain distance of the body.
            return b == null ? 1e9 : c.distSq(b.x, b.cy(), b.z) + 3;
        }

        @Override public void render(Ctx c, double age) {
            Body b = c.body(entity);
            if (b == null) return;
            float a = Draw3D.fade(age, life, 4, 8) * cutFade(c);
            if (a <= 0.01f) return;
            // a clock floating just behind the target, facing the camera
            double[] toCam = Frame.norm(c.cx - b.x, 0, c.cz - b.z);
            // The clock centre is 1.4 units from the body on the side away from the camera, which
            // places it behind the body in view.
            double cx = b.x - toCam[0] * 1.4, cz = b.z - toCam[2] * 1.4;
            double cy = b.cy() + 0.2;
            Frame f = Frame.facing(cx, cy, cz, toCam[0], 0, toCam[2]).rotX(90);
            double spin = age < stopAt ? age * 1.4 : stopAt * 1.4;  // hands freeze at stopAt
            // The pop-in runs over the first 5 age units and scales both the face and the backing
            // disc.
            double pop = Draw3D.easeBack(age / 5.0);
            int glow = Pal.light(color, 0.4f);
            // The two hands share one spin value, one turning at 0.08 of the other's rate; both
            // stop together once age passes stopAt.
            Draw3D.clock(c, c.add, f, 1.9 * pop, glow, a * 0.85f, spin * 0.08, spin);
            // dark backing disc
            Draw3D.disc(c, c.alpha, f.copy().move(0, -0.02, 0), 2.0 * pop,
                0x101018, a * 0.25f, 0x101018, a * 0.05f);
            // expanding pulses
            for (int i = 0; i < 2; i++) {
                // Two pulses run 12 age units apart in phase by half a cycle, each growing from
                // radius 2.0 to 5.5 while its alpha falls to 0.
                double ph = ((age / 12.0) + i * 0.5) % 1.0;
                Draw3D.band(c, c.add, f, 2.0 + 3.5 * ph, 0.3, 0xE8E8F0,
                    a * 0.4f * (float) (1 - ph));
            }
        }
    }

    // ════════════════════════════════════════════════════════════
    //  HALO — descending rings and a light column over an entity.
    // ════════════════════════════════════════════════════════════
    public static final class Halo extends Effect3D {
        private final int entity;
        private final int color;

        public Halo(double start, int entity, int color, double life) {
            super(start, life);
            this.entity = entity;
            this.anchor = entity;
            this.color = color & 0xFFFFFF;
        }

        @Override public double distSq(Ctx c) {
            Body b = c.body(entity);
            return b == null ? 1e9 : c.distSq(b.x, b.cy(), b.z) - 1;
        }

        @Override public void render(Ctx c, double age) {
            Body b = c.body(entity);
            if (b == null) return;
            float a = Draw3D.fade(age, life, 4, 8) * cutFade(c);
            if (a <= 0.01f) return;
            int glow = Pal.light(color, 0.55f);
            // descending rings
            for (int i = 0; i < 3; i++) {
                // Three rings share a 20-unit cycle, offset by a third each, so they descend
                // evenly spaced.
                double ph = ((age / 20.0) + i / 3.0) % 1.0;
                // Over one cycle each ring falls height + 0.6 from 0.6 above the body's top.
                double y = b.top() + 0.6 - ph * (b.height + 0.6);
                // Each ring spins at 5 degrees per age unit, with a 40-degree offset per ring so
                // the three do not line up.
                Frame f = Frame.at(b.x, y, b.z).rotY(age * 5.0 + i * 40);
                // Inner radii step from 0.75 to 0.95 to 1.15, so the three rings nest rather than
                // overlap.
                Draw3D.torus(c, c.add, f, 0.75 + 0.2 * i, 0.04, glow,
                    a * (float) Math.sin(Math.PI * ph), 1);
            }
            // vertical light column
            AuraFx.verticalBeam(c, c.add, b.x, b.y - 0.2, b.z, b.top() + 3.5,
                2.2, glow, a * 0.4f);
            Draw3D.flare(c, c.add, b.x, b.top() + 0.4, b.z, 1.2, 0xFFFFFF, a * 0.35f);
        }
    }

    // ════════════════════════════════════════════════════════════
    //  ENERGY CLAWS — three slashes of raw ki.
    // ════════════════════════════════════════════════════════════
    public static final class Claws extends Effect3D {
        private final int entity;
        private final int color;
        private final double tilt;

        public Claws(double start, int entity, int color, double tiltDeg) {
            super(start, 10);
            this.entity = entity;
            this.anchor = entity;
            this.color = color & 0xFFFFFF;
            this.tilt = tiltDeg;
        }

        /**
         * A fixed -0.5 is reported whatever the camera and body positions are.
         */
        @Override public double distSq(Ctx c) { return -0.5; }

        @Override public void render(Ctx c, double age) {
            Body b = c.body(entity);
            if (b == null) return;
            float a = Draw3D.fade(age, life, 0, 6) * cutFade(c);
            if (a <= 0.01f) return;
            double[] toCam = Frame.norm(c.cx - b.x, 0, c.cz - b.z);
            double k = Draw3D.easeOut(age / 3.0);
            int glow = Pal.light(color, 0.3f);
            for (int i = 0; i < 3; i++) {
                // The three claws are placed 0.5 toward the camera from the body and spaced 0.32
                // apart sideways, at offsets -0.32, 0 and +0.32; tilt turns the whole set about
                // the frame's up axis.
                Frame f = Frame.facing(b.x + toCam[0] * 0.5, b.cy() + 0.15, b.z + toCam[2] * 0.5,
                    toCam[0], 0, toCam[2]).rotX(90).rotY(tilt).move((i - 1) * 0.32, 0, 0);
                // each claw sweeps open as k eases in
                double ang0 = Math.PI * 0.65, ang1 = ang0 + Math.PI * 0.7 * k;
                // The extra 1.2 shift along the frame's X matches the 1.2 slash radius, presumably
                // centring the arc so it passes through the frame origin.
                Draw3D.slash(c, c.add, f.copy().move(1.2, 0, 0), 1.2, 0.35, ang0, ang1,
                    glow, a);
            }
        }
    }

    // ════════════════════════════════════════════════════════════
    //  ARMS — two limbs reach out to a target and coil around it.
    // ════════════════════════════════════════════════════════════
    public static final class Arms extends Effect3D {
        private final int from, to;
        private final int color;
        private final int skin;

        public Arms(double start, int from, int to, int color, int skin, double life) {
            super(start, life);
            this.from = from;
            this.to = to;
            this.anchor = from;
            this.color = color & 0xFFFFFF;
            // The arm colour is masked like the glow colour so both are plain RGB.
            this.skin = skin & 0xFFFFFF;
            this.fadeOut = 4;
        }

        @Override public double distSq(Ctx c) {
            Body b = c.body(to);
            return b == null ? 1e9 : c.distSq(b.x, b.cy(), b.z);
        }

        @Override public void render(Ctx c, double age) {
            Body A = c.body(from), B = c.body(to);
            if (A == null || B == null) return;
            float a = Draw3D.fade(age, life, 0, 4) * cutFade(c);
            if (a <= 0.01f) return;
            // reach over the first 10 ticks, then coil over the next 10
            double reach = Draw3D.easeOut(age / 10.0);
            // Coiling starts at age 10 and completes at age 20; at age 15 wrap is 0.5.
            double wrap = Draw3D.clamp01((age - 10) / 10.0);
            for (int side = 0; side < 2; side++) {
                // Side 0 uses one hand and side 1 the other, so the two arms come from opposite
                // hands.
                double[] hand = A.hand(side == 0, 0.25);
                int n = 18;
                double[][] pts = new double[n][];
                for (int i = 0; i < n; i++) {
                    // u runs from 0 at the hand to 1 at the tip, in 17 steps across 18 points.
                    double u = i / (double) (n - 1);
                    // outbound leg: from hand toward the target's body
                    double reachU = Math.min(u, reach);
                    // Side 0 aims at 35% and side 1 at 65% of the target's height above its base.
                    double[] target = {B.x, B.y + B.height * (0.35 + 0.3 * side), B.z};
                    double[] p = Frame.lerp(hand, target, reachU / Math.max(0.001, 1.0));
                    // once wrapping starts, the far end coils around the target
                    if (u > 0.6 && wrap > 0) {
                        // At u = 1 and wrap = 1, coil is 1 and the angle is 3 pi, one and a half
                        // turns, with the second arm half a turn out of phase.
                        double coil = ((u - 0.6) / 0.4) * wrap;
                        double ang = coil * Math.PI * 3 + side * Math.PI;
                        double rr = 0.45;
                        p = new double[]{
                            B.x + Math.cos(ang) * rr,
                            B.y + B.height * (0.3 + 0.35 * coil + 0.15 * side),
                            B.z + Math.sin(ang) * rr};
                    }
                    // whip arc
                    p[1] += Math.sin(Math.PI * Math.min(1, u / Math.max(0.2, reach))) * 0.4
                        * (1 - wrap);
                    pts[i] = p;
                }
                // The solid tube carries the skin colour, and the wider additive ribbon laid over
                // the same points adds the glow.
                Draw3D.tube(c, c.solid, pts, 0.09, skin, a, 6, 0);
                Draw3D.ribbon(c, c.add, pts, 0.35, Pal.light(color, 0.4f), a * 0.25f);
            }
        }
    }

    // ════════════════════════════════════════════════════════════
    //  TENDRILS — four undulating strands between two entities.
    // ════════════════════════════════════════════════════════════
    public static final class Tendrils extends Effect3D {
        private final int from, to;
        private final int color;
        private final long seed;

        public Tendrils(double start, int from, int to, int color,
                        double life, long seed) {
            super(start, life);
            this.from = from;
            this.to = to;
            // Unlike the other two-entity effects, the anchor here is the receiving entity while
            // the distance is measured to the source.
            this.anchor = to;
            this.color = color & 0xFFFFFF;
            this.seed = seed;
        }

        @Override public double distSq(Ctx c) {
            Body b = c.body(from);
            return b == null ? 1e9 : c.distSq(b.x, b.cy(), b.z);
        }

        @Override public void render(Ctx c, double age) {
            Body A = c.body(from), B = c.body(to);
            if (A == null || B == null) return;
            float a = Draw3D.fade(age, life, 4, 6) * cutFade(c);
            if (a <= 0.01f) return;
            double[] fromPos = {A.x, A.cy(), A.z};
            // The strands end at the target's hand rather than its centre.
            double[] toHand = B.hand(true, 0.45);
            double t = age / 20.0;
            int glow = Pal.light(color, 0.4f);
            for (int k = 0; k < 4; k++) {
                int n = 14;
                double[][] pts = new double[n][];
                for (int i = 0; i < n; i++) {
                    double u = i / (double) (n - 1);
                    double[] p = Frame.lerp(fromPos, toHand, u);
                    // undulating strand, wavering with time
                    double w = Math.sin(Math.PI * u) * 0.45;
                    // The four strands start a quarter turn apart and the wave travels along each
                    // strand with time.
                    double ang = k * Math.PI * 0.5 + t * 4.0 + u * 5.0;
                    pts[i] = new double[]{p[0] + Math.cos(ang) * w * 0.6,
                        p[1] + Math.sin(ang) * w,
                        p[2] + Math.sin(ang) * w * 0.6};
                }
                Draw3D.ribbon(c, c.add, pts, 0.16, glow, a * 0.5f);
                // travelling head flare
                double ph = (t * 1.5 + k * 0.25) % 1.0;
                // ph is below 1, so the index is at most 13; the min guards the last point.
                double[] q = pts[Math.min(n - 1, (int) (ph * (n - 1)))];
                Draw3D.flare(c, c.add, q[0], q[1], q[2], 0.22, 0xFFFFFF, a);
            }
            Draw3D.flare(c, c.add, toHand[0], toHand[1], toHand[2], 0.5, glow, a * 0.6f);
        }
    }

    // ════════════════════════════════════════════════════════════
    //  SPEED STREAKS — trailing straight streaks along velocity.
    // ════════════════════════════════════════════════════════════
    public static final class Streaks extends Effect3D {
        private final int entity;
        private final int color;
        private final long seed;
        /**
         * These fields persist between render calls and hold the previous sampled position and the
         * smoothed velocity.
         */
        private double px, py, pz, vx, vy, vz;
        /**
         * A negative value marks that no position has been sampled yet, so the first call only
         * records the position.
         */
        private double lastT = -1;

        public Streaks(double start, int entity, int color, double life, long seed) {
            super(start, life);
            this.entity = entity;
            this.anchor = entity;
            this.color = color & 0xFFFFFF;
            this.seed = seed;
            this.fadeOut = 4;
        }

        @Override public double distSq(Ctx c) {
            Body b = c.body(entity);
            return b == null ? 1e9 : c.distSq(b.x, b.cy(), b.z) - 0.5;
        }

        @Override public void render(Ctx c, double age) {
            Body b = c.body(entity);
            if (b == null) return;
            double cy = b.cy();
            // smoothed velocity estimate from successive positions
            if (lastT >= 0 && c.time > lastT + 1e-3) {
                double dt = c.time - lastT;
                // The smoothing factor grows with elapsed time and is capped at 1; with dt 0.5 the
                // velocity moves 30% toward the new measurement.
                double k = Math.min(1.0, dt * 0.6);
                vx += ((b.x - px) / dt - vx) * k;
                vy += ((cy - py) / dt - vy) * k;
                vz += ((b.z - pz) / dt - vz) * k;
            }
            // The sample is stored on every call, including ones that return early below, so the
            // next dt is always measured from this frame.
            px = b.x; py = cy; pz = b.z; lastT = c.time;
            double sp = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // Below speed 0.12 nothing is drawn, and the ramp above reaches full strength at speed
            // 0.62.
            if (sp < 0.12) return;
            float a = (float) Math.min(1.0, (sp - 0.12) * 2.0) * Draw3D.fade(age, life, 0, 4) * cutFade(c);
            if (a <= 0.01f) return;
            double[] d = {vx / sp, vy / sp, vz / sp};
            // A helper axis not near-parallel to the motion keeps the cross product from
            // collapsing; straight up or down motion switches to the X axis.
            double[] helper = Math.abs(d[1]) < 0.9 ? new double[]{0, 1, 0} : new double[]{1, 0, 0};
            double[] u = Frame.cross(d, helper);
            u = Frame.norm(u[0], u[1], u[2]);
            // d and u are unit length and perpendicular, so w is also unit length, and u and w
            // span the plane around the motion.
            double[] w = Frame.cross(d, u);
            // A detail level of 2 or more draws 6 streaks; lower levels draw 12.
            int n = c.detail >= 2 ? 6 : 12;
            for (int i = 0; i < n; i++) {
                // The seed changes whenever the truncated c.time * 0.5 changes, so the streak
                // layout reshuffles every 2 time units instead of every frame.
                long sd = Noise.mixSeed(seed, i + (long) (c.time * 0.5) * 31);
                double ang = Noise.hash(sd) * Math.PI * 2;
                double rr = 0.5 + 0.9 * Noise.hash(sd + 1);
                // Length scales with speed, capped at 2x once speed reaches about 1.33.
                double len = (1.2 + 2.2 * Noise.hash(sd + 2)) * Math.min(2.0, sp * 1.5);
                double off = Noise.signed(sd + 3) * 0.8;
                double[] p0 = {
                    px + (u[0] * Math.cos(ang) + w[0] * Math.sin(ang)) * rr + d[0] * off,
                    py + (u[1] * Math.cos(ang) + w[1] * Math.sin(ang)) * rr + d[1] * off,
                    pz + (u[2] * Math.cos(ang) + w[2] * Math.sin(ang)) * rr + d[2] * off};
                // Each streak runs backward from its head against the motion, tapering to zero
                // width and zero alpha at the tail.
                double[] p1 = Frame.add(p0, d, -len);
                Draw3D.ribbon(c, c.add, new double[][]{p0, p1}, new double[]{0.05, 0}, new int[]{0xFFFFFF, color},
                    new float[]{a * 0.8f, 0f});
            }
        }
    }

    // ════════════════════════════════════════════════════════════
    //  SHARDS — crystal splinters bursting out from a point.
    // ════════════════════════════════════════════════════════════
    public static final class Shards extends Effect3D {
        private final double x, y, z;
        private final int color;
        private final long seed;

        public Shards(double start, double x, double y, double z, int color, long seed) {
            super(start, 14);
            this.x = x; this.y = y; this.z = z;
            this.color = color & 0xFFFFFF;
            this.seed = seed;
        }

        @Override public double distSq(Ctx c) { return c.distSq(x, y, z); }

        @Override public void render(Ctx c, double age) {
            float a = Draw3D.fade(age, life, 0, 8) * cutFade(c);
            if (a <= 0.01f) return;
            int glow = Pal.light(color, 0.5f);
            for (int i = 0; i < 16; i++) {
                long sd = Noise.mixSeed(seed, i);
                // The 0.2 added to Y before normalizing biases the burst upward.
                double[] dir = Frame.norm(Noise.signed(sd), Noise.signed(sd + 1) * 0.8 + 0.2, Noise.signed(sd + 2));
                double sp = 0.25 + 0.35 * Noise.hash(sd + 3);
                // The factor 1 - age / (2 * life) slows the drift so it stops growing at age =
                // life; with life 14, at age 14 it is sp * 14 * 0.5.
                double dd = sp * age * (1.0 - (age / (life * 2))); // decelerating drift
                // Gravity pulls each shard down by 0.004 * age squared, about 0.78 at age 14.
                double[] p = {x + dir[0] * dd, y + dir[1] * dd - 0.004 * age * age, z + dir[2] * dd};
                double s = 0.08 + 0.14 * Noise.hash(sd + 4);
                // small twisted crystal
                Frame f = Frame.at(p[0], p[1], p[2]).rotY(age * 30 + i * 40).rotX(age * 20 + i * 17);
                // The three points form a small triangle scaled by s, which runs from 0.08 to
                // 0.22.
                double[] q0 = f.point(-s, 0, -s * 0.4);
                double[] q1 = f.point(s * 0.2, 0, s);
                double[] q2 = f.point(s, 0, -s * 0.2);
                Draw3D.v(c, c.add, q0, glow, a); Draw3D.v(c, c.add, q1, 0xFFFFFF, a); Draw3D.v(c, c.add, q2, glow, a);
                Draw3D.v(c, c.add, q2, glow, a);
            }
        }
    }

    // ════════════════════════════════════════════════════════════
    //  ROCK BURST — rock chunks thrown up from the ground.
    // ════════════════════════════════════════════════════════════
    public static final class RockBurst extends Effect3D {
        private final double x, gy, z;
        private final long seed;

        public RockBurst(double start, double x, double groundY, double z, long seed) {
            super(start, 30);
            this.x = x; this.gy = groundY; this.z = z; this.seed = seed;
        }

        @Override public double distSq(Ctx c) { return c.distSq(x, gy + 1, z); }

        @Override public void render(Ctx c, double age) {
            float a = Draw3D.fade(age, life, 0, 8) * cutFade(c);
            if (a <= 0.01f) return;
            for (int i = 0; i < 14; i++) {
                long sd = Noise.mixSeed(seed, i);
                double ang = Noise.hash(sd) * Math.PI * 2;
                // Each rock gets its own outward speed, upward speed, size and colour from
                // separate hashes of one seed.
                double vh = 0.12 + 0.18 * Noise.hash(sd + 1);
                double vv = 0.25 + 0.3 * Noise.hash(sd + 2);
                double tt = age;
                // The height follows a parabola; with vv 0.4 it peaks near age 6.7 at about 1.33
                // above the ground and returns to it near age 13.3.
                double y = gy + vv * tt - 0.03 * tt * tt;
                // After landing the rock is clamped to the ground while its outward drift
                // continues.
                if (y < gy) y = gy;  // grounded
                // Rocks start 0.6 out from the centre, so none begins exactly at the burst point.
                double px = x + Math.cos(ang) * (0.6 + vh * tt);
                double pz = z + Math.sin(ang) * (0.6 + vh * tt);
                double s = 0.15 + 0.3 * Noise.hash(sd + 3);
                // Raising the frame by half the size lifts the box so a grounded rock sits on the
                // surface instead of sinking into it.
                Frame f = Frame.at(px, y + s * 0.5, pz).rotY(i * 37 + tt * 14).rotX(i * 23 + tt * 11);
                // The colour is a per-rock mix between two greys, weighted by the hash.
                int col = Pal.mix(0x7A7068, 0x5A5048, Noise.hash(sd + 4));
                Draw3D.box(c, c.solid, f, -s, -s * 0.7, -s * 0.8, s, s * 0.7, s * 0.8,
                    col, a, 0);
            }
        }
    }
}
