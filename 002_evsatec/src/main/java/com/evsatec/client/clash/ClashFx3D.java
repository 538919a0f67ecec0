/*
 * Draws the visuals of a fighter clash (the collision core, punches, an impact dome and motion
 * trails) as effects that are rebuilt each frame from a ClashView, the bodies looked up in the
 * Ctx, and the clock. place() works out the horizontal axis between the two fighters and a swaying
 * core point. It writes them into a scratch array and also back onto the view, so distSq in Core
 * and Fists sorts by the core as placed in the latest render. nearFade dims pieces close to a
 * first-person camera. Randomness comes from Noise seeds mixed with counters taken from the clock,
 * so shapes change in steps rather than flickering every frame.
 */
package com.evsatec.client.clash;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;

/**
 * World effects for clash pairs: the energy collision core between two fighters, their punches,
 * the dome left at the collision point and motion trails.
 *
 * <p>Geometry is derived from the clash view, seeds and the clock each frame.</p>
 */
public final class ClashFx3D {

    /**
     * No instances; the class only holds the shared helpers and the nested effect types.
     */
    private ClashFx3D() {}

    // ─── Geometry ────────────────────────────────────────────────────────────────────

    /**
     * Places the core between the two bodies for this frame, swayed along the axis by the view's
     * clock, and stores the result back on the view.
     */
    static void place(ClashView v, Body a, Body b, double time, double[] out) {
        // The axis runs from a to b in the horizontal plane only; height differences do not tilt
        // it.
        double dx = b.x - a.x, dz = b.z - a.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        // When the fighters are 0.001 apart or closer, dividing by len would blow up, so the
        // direction stored from an earlier frame is reused.
        if (len > 0.001) {
            dx /= len;
            dz /= len;
        } else {
            dx = v.dx;
            dz = v.dz;
        }
        // The aim height is 72% up each body: a body at y=0 with height 1.8 aims at 1.296.
        double ay = a.y + a.height * 0.72, by = b.y + b.height * 0.72;
        // k is the fraction of the way from a to b, so 0.5 is the midpoint; if v.m returned 1 the
        // core would sit 0.72 of the way toward b.
        double k = 0.5 + 0.22 * v.m(time);
        out[0] = a.x + (b.x - a.x) * k;
        out[1] = ay + (by - ay) * k;
        out[2] = a.z + (b.z - a.z) * k;
        // Layout read by callers: [0..2] core position, [3..4] unit axis from a to b, [5..6] aim
        // heights of a and b, [7] horizontal distance.
        out[3] = dx;
        out[4] = dz;
        out[5] = ay;
        out[6] = by;
        out[7] = len;
        // Stored on the view so distSq and the near-zero-distance fallback above see this frame's
        // result.
        v.cx = out[0];
        v.cy = out[1];
        v.cz = out[2];
        v.dx = dx;
        v.dz = dz;
    }

    /** In first person, effects close to the camera fade out; otherwise they stay fully visible. */
    static float nearFade(Ctx c, double x, double y, double z) {
        if (!c.firstPerson) return 1f;
        // A linear ramp from 0 at 0.9 units to 1 at 2.3 units: at d=1.6 the factor is 0.5.
        double d = Math.sqrt(c.distSq(x, y, z));
        return (float) Draw3D.clamp01((d - 0.9) / 1.4);
    }

    /**
     * Fractional part in [0,1), also for negative input: -0.25 gives 0.75.
     */
    private static double frac(double x) {
        return x - Math.floor(x);
    }

    /** [x,y,z] normalized in place; a degenerate input collapses to up. */
    private static void normalize(double[] d) {
        double l = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        if (l < 1e-9) {
            d[0] = 0;
            d[1] = 1;
            d[2] = 0;
        } else {
            d[0] /= l;
            d[1] /= l;
            d[2] /= l;
        }
    }

    // ─── Core ────────────────────────────────────────────────────────────────────────

    /**
     * The collision core floating on the axis between the fighters. The long life is only a
     * safety bound; the effect is cut once the clash is over or clash effects are turned off.
     */
    public static final class Core extends Effect3D {
        private final ClashView v;
        /**
         * The seed is fixed per clash, so bolt, spark and starburst patterns are repeatable for
         * one clash and differ between clashes.
         */
        private final long seed;

        // render() scratch
        private final double[] o = new double[8];
        private final double[] dir = new double[3];
        private final double[] head = new double[3];
        private final double[] tail = new double[3];
        /**
         * seg holds references to head and tail, so filling those two arrays updates the segment
         * handed to Draw3D.trail without building a new one.
         */
        private final double[][] seg = {head, tail};

        public Core(double start, ClashView view) {
            super(start, 1800.0);
            this.v = view;
            this.anchor = view.clashId;
            this.fadeOut = 4.0;
            // The clash id is multiplied by a large odd constant and offset by 17, which spreads
            // nearby ids to unrelated seeds.
            this.seed = view.clashId * -7046029254386353131L + 17;
        }

        /**
         * The isCut guard means cut is called only once, with the time of the first frame where
         * the condition held.
         */
        @Override public boolean dead(Ctx c) {
            // Cut once the clash is over or clash effects are disabled.
            if ((v.dead || !ClashFx.on()) && !isCut()) cut(c.time);
            return super.dead(c);
        }

        /**
         * Uses the core position that place last wrote onto the view.
         */
        @Override public double distSq(Ctx c) { return c.distSq(v.cx, v.cy, v.cz); }

        @Override public void render(Ctx c, double age) {
            ClashView v = this.v;
            Body a = c.body(v.aId), b = c.body(v.bId);
            if (a == null || b == null) return;   // a fighter is not available: draw nothing this frame

            final double[] o = this.o;
            // place also refreshes the view's stored core position and axis.
            place(v, a, b, c.time, o);
            double cx = o[0], cy = o[1], cz = o[2], dx = o[3], dz = o[4];
            // Three factors: the cut fade, a fade-in over the first 3 units of age (age 1.5 gives
            // 0.5), and the near-camera fade.
            float fade = cutFade(c) * (float) Draw3D.clamp01(age / 3.0) * nearFade(c, cx, cy, cz);
            if (fade <= 0.01f) return;
            double clock = v.clock(c.time);
            double inten = v.intensity(c.time);
            float bp = v.beatPulse(c.time);

            // Any winner value other than -2 switches the core into its hold phase.
            final boolean hold = v.winner != -2;
            // holdK ramps from 0 to 1 across holdTicks after holdTick; the max(1.0, …) stops a
            // zero span from dividing by zero, so holdTicks 0 ramps over one unit.
            final double holdK = hold ? Draw3D.clamp01(
                    (c.time - v.holdTick) / Math.max(1.0, v.holdTicks)) : 0.0;
            final int ca = v.colorA, cb = v.colorB, mix = Pal.mix(ca, cb, 0.5f);
            // Higher detail values draw fewer pieces; 2 and above is the cheapest setting.
            final int detail = c.detail;

            // ── Collision burst ──
            double pulse = 0.5 + 0.5 * Math.sin(clock * 1.7);
            // With inten 1, pulse 1 and bp 0 the radius is 0.36 × 1.15 = 0.414.
            double r = 0.36 * inten * (1.0 + 0.15 * pulse + 0.3 * bp);
            // At full hold the radius is 65% of its unheld size.
            if (hold) r *= 1.0 - 0.35 * holdK;   // shrinks while the outcome is held

            // Each flare is shifted 0.14 toward its own fighter's side of the axis and uses that
            // fighter's colour.
            Draw3D.flare(c, c.add, cx - dx * 0.14, cy, cz - dz * 0.14, r * 2.4, ca, 0.6f * fade);
            Draw3D.flare(c, c.add, cx + dx * 0.14, cy, cz + dz * 0.14, r * 2.4, cb, 0.6f * fade);
            // White core bloom on the clash axis.
            Draw3D.flare(c, c.add, cx, cy, cz, r * 1.3, 0xFFFFFF, (0.8f + 0.2f * bp) * fade);
            // The wide halo is drawn only at detail 0 and 1.
            if (detail < 2) Draw3D.flare(c, c.add, cx, cy, cz, r * 5.0, mix, 0.16f * fade);

            if (hold) {   // white flash growing while held
                Draw3D.flare(c, c.add, cx, cy, cz, 0.6 + 2.4 * holdK, 0xFFFFFF,
                    (float) (0.25 + 0.45 * holdK) * fade);
            }

            // Collision shockwave on the clash axis.
            Frame disc = Frame.up(cx, cy, cz, dx, 0, dz);
            Draw3D.disc(c, c.add, disc, r * 1.7, 0xFFFFFF, 0.3f * fade, mix, 0f);
            // Two 2.3 rad arcs, half a turn apart, one in each fighter's colour.
            double spin = clock * 0.42;
            Draw3D.slash(c, c.add, disc, r * 2.4, r * 0.55, spin, spin + 2.3, ca, 0.75f * fade);
            Draw3D.slash(c, c.add, disc, r * 2.4, r * 0.55, spin + Math.PI, spin + Math.PI + 2.3,
                cb, 0.75f * fade);
            // 1 ring at detail 2 and above, otherwise 3.
            int rings = detail >= 2 ? 1 : 3;
            // The period is 10 for intensity up to 0.45 and shrinks to 7 at 1.45 and above; inten
            // 0.95 gives 8.5.
            double period = 10.0 - 3.0 * Math.min(1.0, Math.max(0.0, inten - 0.45));
            for (int i = 0; i < rings; i++) {
                // Adding i/rings staggers the rings evenly in phase: with 3 rings they are a third
                // of a cycle apart.
                double p = frac(clock / period + i / (double) rings);
                double ring = r * 1.2 + (0.4 + 2.6 * inten) * Draw3D.easeOut(p);
                // Alpha falls off quadratically over a ring's life: at p=0.5 it is 0.25 × 0.55
                // before fade.
                float ra = (float) ((1.0 - p) * (1.0 - p)) * 0.55f * fade;
                Draw3D.band(c, c.add, disc, ring, 0.06 + 0.3 * (1.0 - p) * inten,
                    (i & 1) == 0 ? ca : cb, ra);
            }

            // Bolts from each fighter's arm into the core, reshuffled every two clock units.
            long flick = (long) Math.floor(clock * 0.5);
            // Each arm point sits half the body width plus 0.2 out from its fighter toward the
            // other, 0.05 below the aim height.
            double[] armA = {a.x + dx * (a.width * 0.5 + 0.2), o[5] - 0.05,
                             a.z + dz * (a.width * 0.5 + 0.2)};
            double[] armB = {b.x - dx * (b.width * 0.5 + 0.2), o[6] - 0.05,
                             b.z - dz * (b.width * 0.5 + 0.2)};
            // Even bolts start from fighter a and odd ones from b, so at detail 2 only a's bolt is
            // drawn.
            int bolts = detail >= 2 ? 1 : detail == 1 ? 2 : 3;
            for (int i = 0; i < bolts; i++) {
                long s = Noise.mixSeed(seed, flick * 13 + i);
                boolean sideA = (i & 1) == 0;
                double[] end = new double[]{
                    cx + Noise.signed(s + 1) * 0.12,
                    cy + Noise.signed(s + 2) * 0.12,
                    cz + Noise.signed(s + 3) * 0.12};
                Draw3D.lightning(c, c.add, sideA ? armA : armB, end, s, 0.016 * inten,
                    sideA ? ca : cb, 0.8f * fade, i == 0 ? 1 : 0);
            }

            // Forked arcs from the core itself.
            int arcs = detail >= 2 ? 0 : detail == 1 ? 1 : inten > 0.9 ? 3 : 2;
            double[] coreP = {cx, cy, cz};
            for (int i = 0; i < arcs; i++) {
                long s = Noise.mixSeed(seed, flick * 29 + 100 + i);
                // An arc is skipped whenever its hash is above 0.7, so the visible count varies
                // from one flick to the next.
                if (Noise.hash(s + 9) > 0.7f) continue;
                double ang = 2.0 * Math.PI * Noise.hash(s);
                // The local direction can have a vertical part of up to 0.4 on top of a unit
                // circle, so it is normalized before being scaled to len.
                disc.dir(Math.cos(ang), Noise.signed(s + 5) * 0.4, Math.sin(ang), dir);
                normalize(dir);
                double len = (0.7 + 1.1 * Noise.hash(s + 7)) * inten;
                double[] end = {cx + dir[0] * len, cy + dir[1] * len, cz + dir[2] * len};
                Draw3D.lightning(c, c.add, coreP, end, s, 0.012 * inten, (i & 1) == 0 ? ca : cb,
                    0.65f * fade, 0);
            }

            // Sparks: every other one white, the rest tinted with the fighters' colours.
            int sparks = detail >= 2 ? 3 : detail == 1 ? 6 : 10;
            for (int i = 0; i < sparks; i++) {
                long ss = Noise.mixSeed(seed, 500 + i);
                // Each spark has its own period between 4 and 7 and its own phase offset; cyc
                // counts finished cycles and p is the position within the current one.
                double per = 4.0 + 3.0 * Noise.hash(ss);
                // Example: per 5, offset 0.2 and clock 13 give tt 2.8, so cyc is 2 and p is 0.8.
                double tt = clock / per + Noise.hash(ss + 1);
                long cyc = (long) Math.floor(tt);
                double p = tt - cyc;
                // Reseeding with cyc gives the spark a new direction and reach at the start of
                // every cycle.
                long cs = Noise.mixSeed(ss, cyc);
                double ang = 2.0 * Math.PI * Noise.hash(cs);
                disc.dir(Math.cos(ang), Noise.signed(cs + 3) * 0.35, Math.sin(ang), dir);
                normalize(dir);
                double dist = r * 0.5 + (0.6 + 1.6 * Noise.hash(cs + 5)) * inten * Draw3D.easeOut(p);
                // The tail lags the head by a length that shrinks as p approaches 1, and is
                // clamped so it never passes back through the centre.
                double tl = Math.max(0.0, dist - (0.08 + 0.4 * (1.0 - p) * inten));
                head[0] = cx + dir[0] * dist;
                head[1] = cy + dir[1] * dist;
                head[2] = cz + dir[2] * dist;
                tail[0] = cx + dir[0] * tl;
                tail[1] = cy + dir[1] * tl;
                tail[2] = cz + dir[2] * tl;
                // Even sparks are white; odd ones pick a colour by bit 1 of i, so i=1 uses colour
                // A and i=3 uses colour B.
                int sc = (i & 1) == 0 ? 0xFFFFFF : Pal.light((i & 2) == 0 ? ca : cb, 0.4f);
                Draw3D.trail(c, c.add, seg, 0.045 * inten, sc, (float) (1.0 - p) * fade);
            }

            // Expanding sweep rings just below the core and near the ground.
            if (detail < 2) {
                for (int i = 0; i < 2; i++) {
                    double p = frac(clock / 16.0 + i * 0.5);
                    // The second ring sits on the ground, or 1 unit below the core when the ground
                    // height is unknown (NaN).
                    double y = i == 0 ? cy - 0.15 : (Double.isNaN(v.ground) ? cy - 1.0 : v.ground + 0.25);
                    Frame shared = Frame.at(cx, y, cz);
                    double ring = 0.8 + (1.5 + 2.8 * inten) * Draw3D.easeOut(p);
                    Draw3D.band(c, c.add, shared, ring, 0.25 + 0.6 * (1.0 - p),
                        0xEAF2FF, (float) (1.0 - p) * 0.14f * fade);
                }
            }

            // Floor glow, stronger the closer the core is to the ground.
            if (!Double.isNaN(v.ground) && cy - v.ground < 3.5) {
                // gk falls linearly with height: a core 1.75 above the ground gives 0.5.
                float gk = (float) (1.0 - (cy - v.ground) / 3.5) * fade;
                Frame floor = Frame.at(cx, v.ground + 0.04, cz);
                Draw3D.disc(c, c.add, floor, 1.0 + 1.1 * inten, mix, 0.2f * gk, mix, 0f);
                if (bp > 0.05f) {
                    // The band shrinks as the beat pulse grows: at bp=1 its radius is 0.5, at bp
                    // near 0 it is close to 2.9.
                    Draw3D.band(c, c.add, floor, 0.5 + 2.4 * (1.0 - bp), 0.35,
                        Pal.light(mix, 0.3f), bp * 0.5f * gk);
                }
            }

            // Periodic starburst at the core while the clash is undecided.
            if (!hold) {
                // One burst every 1.67 clock units; its alpha falls quadratically within the
                // interval, and the colour alternates with the parity of n.
                double q = clock / 1.67;
                long n = (long) Math.floor(q);
                double p = q - n;
                float fa = (float) ((1.0 - p) * (1.0 - p)) * fade;
                long s8 = Noise.mixSeed(seed, 9000 + n);
                Draw3D.starburst(c, c.add, cx + Noise.signed(s8) * 0.12, cy + Noise.signed(s8 + 1) * 0.1,
                    cz + Noise.signed(s8 + 2) * 0.12, r * (1.0 + 0.9 * Noise.hash(s8 + 3)), 7,
                    (n & 1) == 0 ? ca : cb, fa * 0.9f, Noise.hash(s8 + 4) * 6.0, s8);
            }
        }
    }

    // ─── Fists ───────────────────────────────────────────────────────────────────────

    /**
     * Punches thrown by both fighters toward the core during one beat. Timing and arm choice are
     * derived from the beat and the seed.
     */
    public static final class Fists extends Effect3D {
        private final ClashView v;
        /**
         * The beat number feeds the left/right arm choice below.
         */
        private final int beat;
        private final long seed;

        // render() scratch
        private final double[] o = new double[8];
        private final double[] shoulder = new double[3];
        private final double[] target = new double[3];
        private final double[] head = new double[3];
        private final double[] mid = new double[3];
        private final double[] tail = new double[3];
        /**
         * line holds references to head, mid and tail, so it stays current as those arrays are
         * filled.
         */
        private final double[][] line = {head, mid, tail};

        public Fists(double start, ClashView view, int beat, long seed) {
            super(start, 6.5);
            this.v = view;
            this.beat = beat;
            this.seed = seed;
            this.fadeOut = 1.0;
        }

        @Override public double distSq(Ctx c) { return c.distSq(v.cx, v.cy, v.cz); }

        @Override public void render(Ctx c, double age) {
            ClashView v = this.v;
            // Unlike Core, this effect does not cut itself; it simply draws nothing while the
            // clash isn't fighting or effects are off.
            if (!v.fighting() || !ClashFx.on()) return;
            Body a = c.body(v.aId), b = c.body(v.bId);
            if (a == null || b == null) return;
            double[] o = this.o;
            place(v, a, b, c.time, o);
            // The axis points from a toward b; side 1 flips it below, so each fighter punches
            // toward the other.
            double fx0 = o[3], fz0 = o[4];
            float near = nearFade(c, o[0], o[1], o[2]);
            if (near <= 0.01f) return;

            // Punches per fighter per beat: 3 at detail 0, 2 at detail 1, 1 otherwise.
            int per = c.detail >= 2 ? 1 : c.detail == 1 ? 2 : 3;
            for (int side = 0; side < 2; side++) {
                Body f = side == 0 ? a : b;
                double dxo = side == 0 ? fx0 : -fx0, dzo = side == 0 ? fz0 : -fz0;
                int color = side == 0 ? v.colorA : v.colorB;
                // Sizes scale with the body relative to a 1.8-tall reference.
                double scale = f.height / 1.8;
                for (int k = 0; k < per; k++) {
                    long s = Noise.mixSeed(seed, side * 31L + k);
                    // Punches are spaced 5/per apart (with per=3, k=1 starts near 1.67), jittered
                    // by up to 0.6 times a hash, and fighter b starts 0.8 later; each punch shows
                    // for 2.4 units.
                    double delay = k * (5.0 / (double) per) + Noise.hash(s) * 0.6 + (side == 1 ? 0.8 : 0.0);
                    double lt = age - delay;
                    if (lt < 0 || lt > 2.4) continue;
                    // The arm alternates with each punch, and the two fighters start on opposite
                    // arms for the same beat and k.
                    boolean right = ((beat + k + side) & 1) == 0;
                    double arm = (right ? 0.3 : -0.3) * scale;
                    // The shoulder is offset sideways along the perpendicular to the axis and 0.15
                    // forward, at 80% of body height.
                    shoulder[0] = f.x - dzo * arm + dxo * 0.15;
                    shoulder[1] = f.y + f.height * 0.8;
                    shoulder[2] = f.z + dxo * arm + dzo * 0.15;
                    // The target stops 0.08 short of the core on the puncher's side, with small
                    // jitter per punch.
                    target[0] = o[0] - dxo * 0.08 + Noise.signed(s + 3) * 0.12;
                    target[1] = o[1] + Noise.signed(s + 4) * 0.1;
                    target[2] = o[2] - dzo * 0.08 + Noise.signed(s + 5) * 0.12;
                    double go = Draw3D.easeOut(lt / 0.9);                       // fist flies out
                    // Multiplying by go ties the retraction to how far the fist has travelled.
                    double back = Draw3D.easeIn(Draw3D.clamp01((lt - 0.3) / 1.6)) * go; // arm retracts
                    lerp(shoulder, target, go, head);
                    lerp(shoulder, target, back, tail);
                    // mid is halfway between the retracting tail and the fist, giving the trail a
                    // third point.
                    lerp(tail, head, 0.5, mid);
                    // The alpha ramps in over 0.25, holds, then falls linearly from lt 0.9 to 0 at
                    // 2.4; lt 1.65 gives 0.5.
                    double fade = lt < 0.9 ? Draw3D.clamp01(lt / 0.25) : 1.0 - (lt - 0.9) / 1.5;
                    float al = (float) fade * near;
                    if (al <= 0.01f) continue;
                    Draw3D.trail(c, c.add, line, 0.30 * scale, Pal.light(color, 0.35f), al * 0.7f); // sleeve
                    Draw3D.trail(c, c.add, line, 0.10 * scale, 0xFFFFFF, al * 0.9f);                // forearm
                    // The fist glow is drawn only during the flight, before lt 1.1.
                    if (lt < 1.1) Draw3D.flare(c, c.add, head[0], head[1], head[2], 0.26 * scale, color, al * 0.7f);
                    if (lt >= 0.9 && lt < 1.6) { // impact star at the target spot
                        // The impact star fades from full at lt 0.9 to nothing at 1.6.
                        float fl = (float) (1.0 - (lt - 0.9) / 0.7) * near;
                        Draw3D.starburst(c, c.add, target[0], target[1], target[2], 0.45, 6,
                            color, fl * 0.8f, Noise.hash(s + 6) * 6.0, s);
                    }
                }
            }
        }

        private static void lerp(double[] a, double[] b, double t, double[] out) {
            out[0] = a[0] + (b[0] - a[0]) * t;
            out[1] = a[1] + (b[1] - a[1]) * t;
            out[2] = a[2] + (b[2] - a[2]) * t;
        }
    }

    // ─── Dome ────────────────────────────────────────────────────────────────────────

    /**
     * An expanding dome at the collision point: shells, rings, rays and, near the floor, a ground
     * ring with a darker shadow ring.
     */
    public static final class Dome extends Effect3D {
        private final double x, y, z;
        private final int color, color2;
        /**
         * The ground height may be NaN, which skips the floor rings.
         */
        private final double ground;
        private final long seed;

        public Dome(double start, double x, double y, double z, int color, int color2, double ground, long seed) {
            super(start, 18.0);
            this.x = x;
            this.y = y;
            this.z = z;
            this.color = color;
            this.color2 = color2;
            this.ground = ground;
            this.seed = seed;
            this.fadeOut = 3.0;
        }

        @Override public double distSq(Ctx c) { return c.distSq(x, y, z); }

        @Override public void render(Ctx c, double age) {
            // k is the fraction of life used; alpha follows (1-k)^1.5, so at k=0.75 it is 0.125
            // before the other factors.
            double k = Draw3D.clamp01(age / life);
            float a = (float) Math.pow(1.0 - k, 1.5) * cutFade(c) * nearFade(c, x, y, z);
            if (a <= 0.01f) return;
            double grow = Draw3D.easeOut(k);
            // The main radius grows from 0.6 at the start to 8.1 once grow reaches 1.
            double big = 0.6 + 7.5 * grow;

            // Bright flash fading over the first three ticks.
            if (age < 3.0) {
                float f = (float) (1.0 - age / 3.0);
                Draw3D.flare(c, c.add, x, y, z, 2.6 + 3.0 * k, 0xFFFFFF, f * f * a);
            }

            Draw3D.shell(c, c.add, x, y, z, big, Pal.light(color, 0.4f), 0f, a * 0.75f, 0.15f);
            if (c.detail < 2) {
                // The inner shell is drawn only at detail 0 and 1.
                Draw3D.shell(c, c.add, x, y, z, big * 0.72, color2, 0.03f * a, a * 0.4f, 0.25f);
            }

            // A flat rim and a tilted rib.
            Frame flat = Frame.at(x, y, z);
            Draw3D.band(c, c.add, flat, big * 1.1, 0.2 + 0.9 * (1.0 - k), 0xFFFFFF, a * 0.6f);
            // Tilted 70 degrees about x, then turned by a seed-chosen angle of up to 180 degrees,
            // so each dome's rib leans its own way and keeps it for its whole life.
            Frame tilt = Frame.at(x, y, z).rotX(70.0).rotY(Noise.hash(seed) * 180.0);
            Draw3D.band(c, c.add, tilt, big * 0.8, 0.15 + 0.6 * (1.0 - k), color, a * 0.5f);

            // Rays scattered around the rim.
            int lines = c.detail >= 2 ? 6 : 14;
            for (int i = 0; i < lines; i++) {
                long ls = Noise.mixSeed(seed, i + 40L);
                // The rays are evenly spaced around the circle and each is nudged by 0.25 times a
                // signed hash.
                double ang = 2.0 * Math.PI * i / lines + Noise.signed(ls) * 0.25;
                double r0 = big * (0.45 + 0.25 * Noise.hash(ls + 1));
                // Ray length shrinks to 40% of its starting extra length as k reaches 1.
                double r1 = r0 + (1.0 + 1.6 * Noise.hash(ls + 2)) * (1.0 - k * 0.6);
                Draw3D.flatLine(c, c.add, flat, Math.cos(ang) * r0, Math.sin(ang) * r0,
                    Math.cos(ang) * r1, Math.sin(ang) * r1, 0.09, 0xFFFFFF, a);
            }

            // Ground ring and a darker shadow ring when the dome is near the floor.
            if (!Double.isNaN(ground) && y - ground < 4.0) {
                Frame floor = Frame.at(x, ground + 0.06, z);
                // The ground ring starts growing 0.5 units after birth; the clamp holds it at 0
                // before then.
                double kg = Draw3D.easeOut(Draw3D.clamp01((age - 0.5) / (life - 0.5)));
                Draw3D.band(c, c.add, floor, 0.8 + 8.0 * kg, 1.2 * (1.0 - kg) + 0.2,
                    Pal.light(color, 0.35f), a * 0.8f);
                // This band is drawn with c.alpha instead of c.add, unlike the other pieces.
                Draw3D.band(c, c.alpha, floor, 0.6 + 6.5 * kg, 1.8, 0x8C7B66, a * 0.35f);
            }
        }
    }

    // ─── Trail ───────────────────────────────────────────────────────────────────────

    /**
     * Motion trail behind a body, sampled every half tick. During its last ten ticks it stops
     * growing and shrinks back; a missing or dead body draws nothing.
     */
    public static final class Trail extends Effect3D {
        private static final int N = 14;
        private final int target;
        private final int color;
        /**
         * pts[0] is the current head; older samples move to higher indices.
         */
        private final double[][] pts = new double[N][3];
        /**
         * count is the number of valid points, from 0 up to N.
         */
        private int count;
        private double lastSample = -1;

        public Trail(double start, int target, int color) {
            super(start, 30.0);
            this.target = target;
            this.color = color;
            this.anchor = target;
            this.fadeOut = 4.0;
        }

        @Override public double distSq(Ctx c) {
            // Before any sample exists the distance is reported as 0.
            return count > 0 ? c.distSq(pts[0][0], pts[0][1], pts[0][2]) : 0.0;
        }

        @Override public void render(Ctx c, double age) {
            Body b = c.body(target);
            // Nothing is sampled while the body is missing or dead, so the stored points stay
            // where they were.
            if (b == null || !b.alive) return;
            double hx = b.x, hy = b.y + b.height * 0.55, hz = b.z;
            // A new sample is taken every 0.5 time units, and always on the first frame drawn.
            if (count == 0 || c.time - lastSample >= 0.5) {
                // While growing, points shift down one slot, so the oldest is dropped once all 14
                // are filled; in the last 10 units each sample removes one point instead, down to
                // 1, so with life 30 shrinking starts at age 20.
                if (age < life - 10.0) {   // stop shifting while tailing out
                    for (int i = Math.min(count, N - 1); i > 0; i--) {
                        pts[i][0] = pts[i - 1][0];
                        pts[i][1] = pts[i - 1][1];
                        pts[i][2] = pts[i - 1][2];
                    }
                    count = Math.min(N, count + 1);
                } else if (count > 1) count--;
                lastSample = c.time;
            }
            // The head is overwritten every frame, so the newest segment follows the body smoothly
            // between samples.
            pts[0][0] = hx;
            pts[0][1] = hy;
            pts[0][2] = hz;
            if (count < 2) return;
            // Your own trail is hidden in first person.
            if (c.self == target && c.firstPerson) return;
            // Skip trails too short to read.
            double total = 0;
            for (int i = 1; i < count; i++) {
                total += Frame.len(pts[i][0] - pts[i - 1][0], pts[i][1] - pts[i - 1][1],
                    pts[i][2] - pts[i - 1][2]);
            }
            // Trails whose total path length is under 0.6 are not drawn.
            if (total < 0.6) return;

            // The copy shares the point arrays and only trims the list to count entries.
            double[][] line = new double[count][];
            System.arraycopy(pts, 0, line, 0, count);
            // Alpha falls linearly over the whole life and is further reduced by the cut fade.
            float a = (float) Draw3D.clamp01(1.0 - age / life) * cutFade(c);
            double scale = b.height / 1.8;
            Draw3D.trail(c, c.add, line, 0.95 * scale, Pal.light(color, 0.2f), a * 0.5f);
            Draw3D.trail(c, c.add, line, 0.32 * scale, 0xFFFFFF, a * 0.85f);
            // Glow at the body's current position.
            Draw3D.flare(c, c.add, hx, hy, hz, 0.9 * scale, color, a * 0.4f);
        }
    }
}
