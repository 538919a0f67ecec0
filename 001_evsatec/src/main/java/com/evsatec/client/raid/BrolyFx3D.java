/*
 * Turns raid effect messages of kinds 41 to 46 into client-side 3D effects, sometimes with
 * particle bursts at the affected entity or point. spawn builds one Effect3D subclass per kind and
 * registers it with Fx3D under the key BASE plus kind; kinds 41 to 43 call Fx3D.cut with that key
 * and the entity id first. Kind 45 adds no 3D effect and sets a ForcedAura instead. Each effect
 * stores its start time and life, reports a squared distance through distSq, and redraws itself
 * from its age on every render call, scaled by cutFade and Draw3D.fade.
 */
package com.evsatec.client.raid;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Fx3D;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;
import com.evsatec.net.BuuRaidFxS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

/**
 * The Broly raid's 3D effects, client side. Returns true if it recognised and spawned a kind;
 * false for any kind it does not handle.
 */
public final class BrolyFx3D {

    /**
     * Offsets a message kind into the Fx3D key space, so kind 41 is registered as key 941.
     */
    private static final int BASE = 900;

    private BrolyFx3D() {}

    /**
     * now becomes each effect's start and t its life. Power is floored per kind (0.6, or 0.8 for
     * kind 44) so weak messages still draw visibly. Returns false only for kinds outside 41 to 46.
     */
    public static boolean spawn(BuuRaidFxS2C msg, double now, int t) {
        int k = BASE + msg.kind;
        // The level may be null. Every particle call below is guarded on it or on an entity found
        // in it, but the 3D effect is still added.
        ClientLevel lvl = Minecraft.m_91087_().f_91073_;
        switch (msg.kind) {
            case 41 -> {
                Fx3D.cut(k, msg.a);
                // Ground burst radius is 2 + 1.5 × power, capped at 8: power 2 gives 5, and power
                // 4 hits the cap.
                Pillar p = new Pillar(now, t, msg.a, msg.color, Math.max(0.6f, msg.power));
                p.anchor = msg.a;
                Fx3D.add(k, p);
                // The entity is looked up by the id in msg.a. If it is not loaded, the pillar is
                // still added but no particles spawn.
                Entity e2 = lvl == null ? null : lvl.m_6815_(msg.a);
                if (e2 != null) {
                    BuuRaidParticles.ground(lvl, e2.m_20185_(), e2.m_20186_(), e2.m_20189_(), Math.min(8f, 2f + msg.power * 1.5f), msg.color);
                    BuuRaidParticles.sparks(lvl, e2.m_20185_(), e2.m_20186_() + 1.0, e2.m_20189_(), 1.4f, msg.color);
                }
                return true;
            }
            case 42 -> {
                Fx3D.cut(k, msg.a);
                // msg.a is the entity the beam starts from, and x, y, z is where it is aimed.
                Roar r = new Roar(now, t, msg.a, msg.x, msg.y, msg.z, msg.color, Math.max(0.6f, msg.power));
                r.anchor = msg.a;
                Fx3D.add(k, r);
                return true;
            }
            case 43 -> {
                Fx3D.cut(k, msg.a);
                Wish w = new Wish(now, t, msg.a, msg.color);
                w.anchor = msg.a;
                Fx3D.add(k, w);
                Entity e2 = lvl == null ? null : lvl.m_6815_(msg.a);
                if (e2 != null) {
                    BuuRaidParticles.sparks(lvl, e2.m_20185_(), e2.m_20186_() + 1.2, e2.m_20189_(), 2f, msg.color);
                }
                return true;
            }
            case 44 -> {
                // Unlike kinds 41 to 43, no cut precedes this add. Spark strength is min(3, power)
                // and the white puff min(2, power / 2).
                Fusion f = new Fusion(now, t, msg.x, msg.y, msg.z, msg.color, Math.max(0.8f, msg.power));
                Fx3D.add(k, f);
                if (lvl != null) {
                    BuuRaidParticles.sparks(lvl, msg.x, msg.y, msg.z, Math.min(3f, msg.power), msg.color);
                    BuuRaidParticles.puff(lvl, msg.x, msg.y, msg.z, Math.min(2f, msg.power * 0.5f), 0xFFFFFF);
                }
                return true;
            }
            case 45 -> {
                // Passes msg.ticks and the raw power unclamped, and creates no Effect3D for this
                // kind.
                ForcedAura.set(msg.a, msg.color, msg.ticks, msg.power);
                return true;
            }
        case 46 -> {
            Fx3D.add(k, new SkyRift(now, t, msg.x, msg.y, msg.z, msg.color, Math.max(0.6f, msg.power)));
            return true;
        }
        default -> { return false; }
        }
    }

    // Energy pillar rising from under the target, with a crown of lightning
    static final class Pillar extends Effect3D {
        /**
         * who is the entity id the pillar follows; size comes from the clamped power.
         */
        private final int who; private final int color; private final double size;
        Pillar(double start, double life, int who, int color, double size) {
            super(start, life); this.who = who; this.color = color; this.size = size; this.fadeOut = 8;
        }
        /**
         * Returns 0 while the entity's body is unavailable.
         */
        public double distSq(Ctx c) { Body b = c.body(who); return b == null ? 0 : c.distSq(b.x, b.cy(), b.z); }
        public void render(Ctx c, double age) {
            Body b = c.body(who); if (b == null) return;
            // Skips all drawing once the combined fade is 0.01 or less.
            float f = cutFade(c) * Draw3D.fade(age, life, 3, 10); if (f <= 0.01f) return;
            double g = Draw3D.easeOut(Draw3D.clamp01(age / 6.0));
            // Over the first 6 age units the height eases from 6 up to 40.
            double h = 6 + 34 * g;
            // The two sine terms keep the radius multiplier between 0.87 and 1.13.
            double pulse = 1 + 0.08 * Math.sin(c.time * 0.9) + 0.05 * Math.sin(c.time * 2.3);
            // With size 0.6 the base radius is 0.7; with size 2 it is 1.05, before the pulse.
            double r = (0.55 + 0.25 * size) * pulse;
            Frame fr = Frame.at(b.x, b.y - 0.2, b.z);
            int seg = c.seg(24);
            int col2 = Pal.vivid(color);
            // The pillar: core / body / halo
            Draw3D.frustum(c, c.add, fr, 0, h, r * 0.55, r * 0.35, seg, 0xFFFFFF, 0.55f * f, 4, false);
            Draw3D.frustum(c, c.add, fr, 0, h, r, r * 0.7, seg, col2, 0.45f * f, 4, false);
            // The halo is shorter (0.8 of the height) and much wider, and its low alpha makes it
            // read as a diffuse glow.
            Draw3D.frustum(c, c.add, fr, 0, h * 0.8, r * 1.9, r * 1.1, seg, color, 0.16f * f, 1, false);
            // Rings spreading out over the ground from the pillar's base
            for (int i = 0; i < 3; i++) {
                // Three rings offset by a third of a cycle, each looping every 20 age units. They
                // grow outward by up to 3 + 2 × size and fade as the phase nears 1.
                double ph = (age * 0.05 + i / 3.0) % 1.0;
                double rr = r * 1.2 + ph * (3.0 + size * 2);
                Draw3D.ring(c, c.add, Frame.at(b.x, b.y + 0.05, b.z), rr, rr + 0.25 + 0.3 * ph,
                    col2, 0.5f * (float) (1 - ph) * f, 0f);
            }
            // Crown of lightning around the pillar
            long tk = (long) (c.time / 2);
            // Bolts are reseeded only when c.time / 2 changes, so each shape holds for that span.
            // Mixing in start keeps two pillars from flashing the same bolts.
            for (int i = 0; i < 3; i++) {
                long s = Noise.mixSeed(tk, i + (int) start);
                double ang = Noise.hash(s) * Math.PI * 2;
                // Each bolt starts in the lower 60% of the column and ends 2 to 7 higher, 0.8
                // radians further around.
                double y0 = Noise.hash(s + 3) * h * 0.6;
                double y1 = y0 + 2 + Noise.hash(s + 4) * 5;
                double rr = r * (1.1 + 0.5 * Noise.hash(s + 5));
                double[] a = {b.x + Math.cos(ang) * rr, b.y + y0, b.z + Math.sin(ang) * rr};
                double[] e2 = {b.x + Math.cos(ang + 0.8) * rr, b.y + y1, b.z + Math.sin(ang + 0.8) * rr};
                Draw3D.lightning(c, c.add, a, e2, s, 0.04, i == 0 ? 0xFFFFFF : col2, 0.85f * f, 1);
            }
            Draw3D.flare(c, c.add, b.x, b.cy(), b.z, r * 4.0, color, 0.35f * f);
        }
    }

    // Beam from the boss's palms toward the target point
    static final class Roar extends Effect3D {
        /**
         * boss is the entity whose palms emit the beam; tx, ty, tz is the fixed aim point.
         */
        private final int boss; private final double tx, ty, tz;
        private final int color; private final double size;
        Roar(double start, double life, int boss, double tx, double ty, double tz, int color, double size) {
            super(start, life); this.boss = boss; this.tx = tx; this.ty = ty; this.tz = tz;
            this.color = color; this.size = size; this.fadeOut = 5;
        }
        /**
         * Measured at the aim point, not at the boss.
         */
        public double distSq(Ctx c) { return c.distSq(tx, ty, tz); }
        public void render(Ctx c, double age) {
            Body b = c.body(boss); if (b == null) return;
            // Returns before drawing if the boss body is unavailable.
            float f = cutFade(c) * Draw3D.fade(age, life, 2, 5); if (f <= 0.01f) return;
            double[] from = b.palms(0.8);
            double g = Draw3D.easeOut(Draw3D.clamp01(age / 4.0));
            // The beam tip eases from the palms to the target over 4 age units, so the beam
            // extends rather than appearing at full length.
            double[] to = Frame.lerp(from, new double[]{tx, ty, tz}, g);
            double len = Frame.len(to[0] - from[0], to[1] - from[1], to[2] - from[2]);
            // Nothing is drawn while the beam is shorter than 0.1.
            if (len < 0.1) return;
            // Two segments per block of length, clamped to 2..40: a 7.3 long beam gets 14, and a
            // 30 long beam gets 40.
            int segs = Math.max(2, Math.min(40, (int) (len * 2.0)));
            double[][] pc = new double[segs + 1][];
            double[] r0 = new double[segs + 1], r1 = new double[segs + 1], r2 = new double[segs + 1];
            double wob = 0.06 * Math.sin(c.time * 1.9);
            for (int i = 0; i <= segs; i++) {
                double u = (double) i / segs;
                pc[i] = Frame.lerp(from, to, u);
                // Width runs from 0.45 × size at the palms to 0.95 × size at the tip, plus a
                // shared wobble and a ripple that travels along the beam.
                double w = size * (0.45 + 0.5 * u + wob + 0.05 * Math.sin(u * 20 - c.time * 1.4));
                // Core, body and halo radii for the three tubes below share one centre line.
                r0[i] = w * 0.45; r1[i] = w; r2[i] = w * 1.7;
            }
            int seg = c.seg(16);
            int col2 = Pal.vivid(color);
            // The white core uses the alpha pass while the two outer layers are additive.
            Draw3D.tube(c, c.alpha, pc, r0, new int[]{0xFFFFFF}, new float[]{0.9f * f}, seg, 4);
            Draw3D.tube(c, c.add, pc, r1, new int[]{col2}, new float[]{0.6f * f}, seg, 4);
            Draw3D.tube(c, c.add, pc, r2, new int[]{color}, new float[]{0.22f * f}, seg, 1);
            // Two orbs: one at the source, one at the impact
            Draw3D.kiOrb(c, from[0], from[1], from[2], 0.55 * size, color, f, 1f, (long) start);
            Draw3D.energyBall(c, c.alpha, to[0], to[1], to[2], 1.1 * size, 0xFFFFFF,
                Pal.light(color, 0.3f), col2, f, 1f, (long) start + 3);
            Draw3D.flare(c, c.add, to[0], to[1], to[2], 3.6 * size, color, 0.55f * f);
            // Bolts following the beam
            long tk = (long) (c.time / 2);
            for (int i = 0; i < 3; i++) {
                // The offset 17 keeps these seeds apart from the pillar's for the same start and
                // tick.
                long s = Noise.mixSeed(tk, i + 17 + (int) start);
                double u = Noise.hash(s);
                double[] a = Frame.lerp(from, to, u);
                // Each bolt runs from a random point on the beam to a spot offset by Noise.signed
                // × 1.6 on each axis.
                double[] e2 = {a[0] + Noise.signed(s + 1) * 1.6, a[1] + Noise.signed(s + 2) * 1.6,
                    a[2] + Noise.signed(s + 3) * 1.6};
                Draw3D.lightning(c, c.add, a, e2, s, 0.035, i == 0 ? 0xFFFFFF : col2, 0.8f * f, 1);
            }
        }
    }

    // Aura swelling around the body plus a glow beam rising from it. The body is sampled every
    // frame while it is visible; the last sample is kept so the effect stays in place if it goes missing
    static final class Wish extends Effect3D {
        /**
         * last holds the most recent body sample and is null until the body is first seen.
         */
        private final int who; private final int color; private Body last;
        Wish(double start, double life, int who, int color) {
            // Life is extended by 30 beyond the value passed in.
            super(start, life + 30); this.who = who; this.color = color; this.fadeOut = 10;
        }
        /**
         * Returns 0 until a body has been sampled.
         */
        public double distSq(Ctx c) { return last == null ? 0 : c.distSq(last.x, last.cy(), last.z); }
        public void render(Ctx c, double age) {
            Body bb = c.body(who);
            if (bb != null) last = bb.copy();
            bb = last;
            if (bb == null) return;
            // Fades in over 4 age units and out over 18.
            float f = cutFade(c) * Draw3D.fade(age, life, 4, 18); if (f <= 0.01f) return;
            double g = Draw3D.easeOut(Draw3D.clamp01(age / 12.0));
            double cy = bb.cy();
            // The shell radius eases from 0.6 to 2.2 over 12 age units, with a 5% breathing sine.
            double r = (0.6 + 1.6 * g) * (1.0 + 0.05 * Math.sin(c.time * 1.3));
            // Shell + inner glow ball
            Draw3D.shell(c, c.add, bb.x, cy, bb.z, r, color, 0.25f * f, 0.8f * f, 0.15f);
            Draw3D.ball(c, c.alpha, bb.x, cy, bb.z, r * 0.85, 0xFFF8E1, (float) (0.15 + 0.7 * g) * f);
            // Glow beam rising from the body
            Frame fr = Frame.at(bb.x, bb.y, bb.z);
            // The beam stays at height 4 until age 10, then grows to 34 by age 30.
            double h = 4 + 30 * Draw3D.clamp01((age - 10) / 20.0);
            Draw3D.frustum(c, c.add, fr, 0, h, r * 0.5, r * 0.25, c.seg(20), 0xFFFFFF, 0.5f * f, 4, false);
            // Three tilted rotating rings
            for (int i = 0; i < 3; i++) {
                // Ring i spins at 4, 6 or 8 times c.time, is phase-offset by 60 per index, and
                // tilts at 55, 80 or 105.
                Frame rf = Frame.at(bb.x, cy, bb.z).rotY(c.time * (4 + i * 2) + i * 60).rotX(55 + i * 25);
                Draw3D.ring(c, c.add, rf, r * (1.2 + 0.25 * i), r * (1.3 + 0.25 * i),
                    Pal.light(color, 0.2f), 0.7f * f, 0.7f * f);
            }
            Draw3D.starburst(c, c.add, bb.x, cy, bb.z, r * 3.0, 14, color, 0.5f * f, c.time * 0.02, (long) start);
            Draw3D.flare(c, c.add, bb.x, cy, bb.z, r * 5.0, color, 0.5f * f);
            // Ascending motes
            for (int i = 0; i < 10; i++) {
                // Seeds depend only on start and the index, so each mote keeps its path. Each one
                // loops every 33 or so age units, rising from below the shell to 6 above its top
                // while fading.
                long s = (long) start * 7 + i;
                double ph = (age * 0.03 + Noise.hash(s)) % 1.0;
                double ang = Noise.hash(s + 1) * Math.PI * 2 + age * 0.05;
                double rr = r * (0.8 + 0.6 * Noise.hash(s + 2));
                Draw3D.flare(c, c.add, bb.x + Math.cos(ang) * rr, cy - r + ph * (r * 2 + 6),
                    bb.z + Math.sin(ang) * rr, 0.18, 0xFFFFFF, (float) (1 - ph) * f);
            }
        }
    }

    // Condensing orb at a fixed point: white core, shell, star-burst and an expanding shockwave ring
    static final class Fusion extends Effect3D {
        private final double x, y, z; private final int color; private final double size;
        Fusion(double start, double life, double x, double y, double z, int color, double size) {
            super(start, life); this.x = x; this.y = y; this.z = z;
            this.color = color; this.size = size; this.fadeOut = 6;
        }
        public double distSq(Ctx c) { return c.distSq(x, y, z); }
        public void render(Ctx c, double age) {
            // Fades in over 1 age unit and fades out across the last 60% of life.
            float f = cutFade(c) * Draw3D.fade(age, life, 1, life * 0.6);
            if (f <= 0.01f) return;
            // Growth takes at least 4 age units, otherwise 35% of life: a life of 20 gives 7.
            double g = Draw3D.easeOut(Draw3D.clamp01(age / Math.max(4, life * 0.35)));
            // The radius eases from 0.3 × size to 1.5 × size.
            double r = size * (0.3 + 1.2 * g);
            // White core, colored shell, star-burst, expanding shockwave
            Draw3D.ball(c, c.alpha, x, y, z, r * 0.6, 0xFFFFFF, 0.85f * f);
            Draw3D.shell(c, c.add, x, y, z, r, color, 0.2f * f, 0.9f * f, 0.1f);
            Draw3D.starburst(c, c.add, x, y, z, r * 3.2, 18, color, 0.75f * f, age * 0.03, (long) start);
            Draw3D.flare(c, c.add, x, y, z, r * 4.5, color, 0.6f * f);
            Frame fr = Frame.at(x, y, z);
            // The shockwave's inner edge moves from r out to 3.5 × r as g reaches 1, with a fixed
            // band width of 0.4 × size.
            double inner = r * (1.0 + 2.5 * g);
            Draw3D.ring(c, c.add, fr, inner, inner + 0.4 * size, Pal.vivid(color),
                0.6f * f, 0f);
            // Bolts radiating out from the centre
            long tk = (long) (c.time / 2);
            for (int i = 0; i < 5; i++) {
                // Offset 31 separates these seeds from the beam's and the pillar's.
                long s = Noise.mixSeed(tk, i + 31 + (int) start);
                double ang = Noise.hash(s) * Math.PI * 2, el = Noise.signed(s + 1) * 1.2;
                double len = r * (1.2 + 1.4 * Noise.hash(s + 2));
                double[] p = {x, y, z};
                // The bolt direction is spherical: ang sets the heading and el tilts it up or down
                // before scaling by len.
                double[] q = {x + Math.cos(ang) * Math.cos(el) * len, y + Math.sin(el) * len, z + Math.sin(ang) * Math.cos(el) * len};
                Draw3D.lightning(c, c.add, p, q, s, 0.04, (i % 2 == 0) ? 0xFFFFFF : color, 0.85f * f, 1);
            }
        }
    }

    // A vortex of light opening in the sky, with a light column coming down to the ground below it
    static final class SkyRift extends Effect3D {
        private final double x, y, z; private final int color; private final double size;
        SkyRift(double start, double life, double x, double y, double z, int color, double size) {
            super(start, life); this.x = x; this.y = y; this.z = z;
            this.color = color; this.size = size; this.fadeOut = 14;
        }
        /**
         * Measured 10 blocks above the base point, toward the raised vortex.
         */
        public double distSq(Ctx c) { return c.distSq(x, y + 10.0, z); }
        public void render(Ctx c, double age) {
            float f = cutFade(c) * Draw3D.fade(age, life, 4, 14); if (f <= 0.01f) return;
            // The vortex takes 22 age units to open fully, and every size below scales with g.
            double g = Draw3D.easeOut(Draw3D.clamp01(age / 22.0));
            double h = (24 + 4 * size);
            // With size 1 the height is 28 and the fully open radius is 12.
            double r = (5 + 7 * size) * g;
            double top = y + h;
            double spin = c.time * 0.03;
            int col2 = Pal.vivid(color);
            // (1) The vortex opens in the sky: disc + spinning sigils + starburst
            Frame sky = Frame.at(x, top, z);
            Draw3D.disc(c, c.add, sky, r * 0.9, 0xFFFFFF, 0.6f * f, color, 0.05f * f);
            Draw3D.ring(c, c.add, sky, r * 0.86, r, col2, 0.85f * f, 0f);
            Draw3D.ring(c, c.add, sky, r, r * 1.7, color, 0.35f * f, 0f);
            Draw3D.sigil(c, c.add, sky, r * 0.72, 7, 0xF2DCFF, 0.65f * f, spin);
            Draw3D.sigil(c, c.add, Frame.at(x, top - 0.3, z), r * 0.42, 5, col2, 0.55f * f, -spin * 1.6);
            Draw3D.starburst(c, c.add, x, top, z, r * 1.25, 14, color, 0.4f * f, spin * 0.5, (long) start);
            // (2) Lightning fanning out from the vortex centre toward its rim
            long tk = (long) (c.time / 3);
            for (int i = 0; i < 7; i++) {
                long s = Noise.mixSeed(tk, i + (int) start * 13);
                // Seven bolts spread evenly around the rim, each jittered by up to 0.6 radians and
                // turning with the spin.
                double ang = (i / 7.0) * Math.PI * 2 + Noise.hash(s) * 0.6 + spin;
                double len = r * (1.1 + 0.8 * Noise.hash(s + 1));
                double[] p = {x + Math.cos(ang) * r * 0.3, top, z + Math.sin(ang) * r * 0.3};
                double[] q = {x + Math.cos(ang) * len, top + (Noise.hash(s + 2) - 0.5) * 2, z + Math.sin(ang) * len};
                // Bolt thickness grows with size: size 1 gives 0.117.
                Draw3D.lightning(c, c.add, p, q, s, 0.09 * (1 + size * 0.3), (i % 3 == 0) ? 0xFFFFFF : col2, 0.9f * f, 2);
            }
            // (3) Rings descending down the axis
            for (int i = 0; i < 3; i++) {
                // Three rings slide down 90% of the height, shrinking from 0.8 × r to 0.3 × r and
                // fading as they go.
                double ph = (age * 0.04 + i / 3.0) % 1.0;
                double yy = top - ph * h * 0.9;
                double rr = r * (0.8 - 0.5 * ph);
                Draw3D.ring(c, c.add, Frame.at(x, yy, z), rr, rr + 0.35, col2, 0.55f * (float) (1 - ph) * f, 0f);
            }
            // (4) The column itself: white heart, vivid body, wide diffuse halo
            Frame fr = Frame.at(x, y - 0.2, z);
            int seg = c.seg(28);
            // At the base the column width grows with g, while its top radius follows r. With size
            // 1 at full growth the heart is 0.81 wide at the ground and 3 at the top, so the
            // column flares toward the vortex.
            double w = (1.2 + 0.6 * size) * g;
            Draw3D.frustum(c, c.add, fr, 0, h, w * 0.45, r * 0.25, seg, 0xFFFFFF, 0.5f * f, 4, false);
            Draw3D.frustum(c, c.add, fr, 0, h, w, r * 0.55, seg, col2, 0.3f * f, 4, false);
            Draw3D.frustum(c, c.add, fr, 0, h, w * 2.2, r * 0.9, seg, color, 0.1f * f, 1, false);
            // (5) Burst at the top + glow at the base
            Draw3D.flare(c, c.add, x, top, z, r * 1.3, color, 0.45f * f);
            // The base glow sits 1 block above y.
            Draw3D.flare(c, c.add, x, y + 1.0, z, w * 3.0, col2, 0.3f * f);
        }
    }
}
