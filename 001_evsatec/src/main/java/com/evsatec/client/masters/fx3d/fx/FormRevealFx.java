/*
 * Renders a form-change reveal as five time-driven effects (Aura, Burst, Cracks, Rocks, SkyBolts),
 * each built from a start time and derived entirely from its age on each render call. Look.of
 * turns a style byte and flag bits into one shared tuning record, and the effects pass it down
 * into static drawing helpers that build lathed shells, ribbons, bands and boxes through Draw3D
 * and RoutineFx. The charge-driven effects take a burst time, clamped to at least 4 s, and phase
 * their behavior before and after it, so effects spawned with the same start, burst time and seed
 * stay in step. Per-element randomness comes from seeded hashes mixed with an index and often a
 * cycle or time bucket, so a given age always redraws the same picture. The context's detail value
 * trims counts: 0 draws the most elements and 2 or more the fewest.
 */
package com.evsatec.client.masters.fx3d.fx;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;

import java.util.ArrayList;
import java.util.List;

/**
 * FormRevealFx — the 3D effects of a form transformation:
 * <ul>
 *   <li><b>Aura</b> — the wearer's aura through the charge and after the burst,
 *       with crawling bolts, a descending light column and style extras.</li>
 *   <li><b>Burst</b> — the reveal itself: flashes, light pillar, shockwave
 *       shells and ground rings, rising energy rings.</li>
 *   <li><b>Cracks</b> — glowing ground cracks with an optional crater bowl and rubble.</li>
 *   <li><b>Rocks</b> — rubble rising and orbiting during the charge, thrown out at the burst.</li>
 *   <li><b>SkyBolts</b> — lightning striking around the wearer and onto the head.</li>
 * </ul>
 *
 * The style byte and flag bits only select tuning values (see {@link Look}).
 */
public final class FormRevealFx {

    /**
     * Holds only static members and nested effect classes, so it is never instantiated.
     */
    private FormRevealFx() {}

    // ── styles ─────────────────────────────────────────────────────────────

    public static final byte GENERIC     = 0;
    /**
     * Style codes read by Look.of; GENERIC and any value without a case keep the default tuning.
     */
    public static final byte SSJ_FLASH   = 1;
    public static final byte SSJ2_BURST  = 2;
    public static final byte SSJ3_BURST  = 3;
    public static final byte WHITE_LIGHT = 4;
    public static final byte GOD         = 5;
    public static final byte BLUE        = 6;
    public static final byte GOLDEN      = 7;
    public static final byte BLACK       = 8;
    public static final byte ORANGE      = 9;
    public static final byte ROSE        = 10;

    /**
     * Flag bits meant to be combined with bitwise OR; Look.of reads F_BULKY and F_LIGHTNING, and
     * skyAmount also reads F_LIGHTNING and F_UPGRADE.
     */
    public static final int F_UPGRADE = 1;
    public static final int F_STRONGER = 2;
    public static final int F_BULKY = 4;
    public static final int F_TEST = 8;
    public static final int F_LIGHTNING = 16;

    /** Per-style tuning values. */
    static final class Look {
        double bolts = 0.35;   // crawling bolt count scale
        double sky = 0.5;      // sky bolt amount
        boolean calm;   // slower aura, no forced bolts, no sky bolts
        boolean haze;   // heat haze and body-glow beats during the charge
        double crush = 1.0;    // ground-breaking force
        double lean;    // outward lean of the aura toward the top
        double size = 1.0;     // aura power scale
        int tongues = 12;      // flame tongue count
        boolean petals; // drifting petals
        boolean sparkles;
        boolean embers;
        boolean cocoon; // closing shell during the charge, debris at the burst
        boolean dark;   // charge color pulled toward the ink of the new color
        boolean whiteLight; // white body glow

        /**
         * Starts from the field defaults, overwrites only the values a style case lists, then
         * applies flags on top, so flags can raise a style's values but the calm flag comes from
         * the style alone. Example: SSJ3_BURST sets crush 1.5 and size 1.25.
         */
        static Look of(byte style, int flags) {
            Look l = new Look();
            switch (style) {
                case SSJ_FLASH -> {
                    l.bolts = 0.6; l.sky = 0.8;
                }
                case SSJ2_BURST -> {
                    l.bolts = 2.0; l.sky = 1.0; l.size = 1.1;
                }
                case SSJ3_BURST -> {
                    l.bolts = 2.2; l.sky = 1.3; l.size = 1.25; l.crush = 1.5;
                    l.tongues = 14;
                }
                case GOD -> {
                    l.calm = true; l.embers = true;
                    l.bolts = 0; l.sky = 0; l.tongues = 9; l.crush = 0;
                }
                case BLUE -> {
                    l.sparkles = true;
                    l.bolts = 0.5; l.sky = 0.2; l.tongues = 11; l.crush = 0.6;
                }
                case WHITE_LIGHT -> {
                    l.whiteLight = true; l.sky = 0.3;
                }
                case BLACK -> {
                    l.dark = true; l.bolts = 1.2; l.sky = 0.9; l.lean = -0.35;
                }
                case GOLDEN -> {
                    l.cocoon = true; l.sky = 0.3; l.size = 1.1;
                }
                case ROSE -> {
                    l.calm = true; l.petals = true;
                    l.bolts = 0; l.sky = 0; l.tongues = 9; l.crush = 0;
                }
                case ORANGE -> {
                    l.size = 1.2; l.crush = 1.6; l.tongues = 14; l.sky = 0.6;
                }
                default        -> { }
            }
            // Bulky raises crush to at least 1.6 and scales size by 1.12 while tilting the aura
            // inward by 0.1; for SSJ3_BURST that gives crush 1.6, size 1.4 and lean -0.1.
            if ((flags & F_BULKY) != 0) { l.haze = true; l.crush = Math.max(l.crush, 1.6);
                l.size *= 1.12; l.lean -= 0.1; }
            // Lightning only sets a floor of 1.4 on the bolt scale; a calm style such as GOD goes
            // from 0 to 1.4 crawling bolts but keeps calm, so it still gets no sky bolts.
            if ((flags & F_LIGHTNING) != 0) { l.bolts = Math.max(l.bolts, 1.4); }
            return l;
        }
    }

    // ── public helpers ─────────────────────────────────────────────────────

    /** Sky-bolt amount for a style and flags; zero for calm styles. */
    public static double skyAmount(byte style, int flags) {
        // A calm style returns zero before the flag bonuses are added, so flags cannot give GOD or
        // ROSE any sky bolts.
        Look l = Look.of(style, flags);
        if (l.calm) return 0.0;
        // Adds 0.3 for lightning and 0.15 for upgrade to the style's base; SSJ_FLASH with both
        // flags gives 0.8 + 0.3 + 0.15 = 1.25.
        return l.sky + ((flags & F_LIGHTNING) != 0 ? 0.3 : 0)
                + ((flags & F_UPGRADE) != 0 ? 0.15 : 0);
    }

    /** Ground-breaking force of a style. */
    public static double crushOf(byte style, int flags) {
        return Look.of(style, flags).crush;
    }

    /** True when the style's reveal is calm. */
    public static boolean calm(byte style) {
        // Look.of never changes calm from flags, so passing 0 gives the same answer as any flag
        // set would.
        return Look.of(style, 0).calm;
    }

    // ── envelope ───────────────────────────────────────────────────────────

    /** Radial aura profile over normalized height t (0..1), closing to a tip at the top. */
    static double envelope(double t) {
        // The sine term bulges the radius from 0.66 at t = 0 up to 1.14 near t = 0.61, where 0.82
        // * t reaches one half; the second factor then pinches the shape toward the top as t
        // passes 0.5.
        t = Draw3D.clamp01(t);
        return (0.66 + 0.48 * Math.sin(Math.PI * t * 0.82))
                * (1.0 - RoutineFx.smooth(0.5, 1.0, t) * 0.97);
    }

    /** Fade for geometry close to the camera, from the nearest of the given points. */
    static float nearFade(Ctx c, double[][] pts) {
        // Takes the smallest squared camera distance over all given points, so the closest point
        // alone sets the fade.
        double min = Double.MAX_VALUE;
        for (double[] p : pts) min = Math.min(min, c.distSq(p[0], p[1], p[2]));
        // The 0.15 floor keeps geometry faintly visible even when the camera sits on it.
        return (float) (0.15 + 0.85 * RoutineFx.smooth(0.3, 1.25,
                Math.sqrt(min)));
    }

    /** Aura radius for a body width and power. */
    static double auraRadius(double W, double power) {
        // Half the body width plus a margin that grows with power; W = 0.6 and power 1 give 0.3 +
        // 0.32 + 0.16 = 0.78.
        return W * 0.5 + 0.32 + 0.16 * power;
    }

    // ══ AURA ═══════════════════════════════════════════════════════════════

    static void drawAura(Ctx c, double x, double y, double z, double H, double W,
                         double power, int color, float a, double age, long seed,
                         int tongues, double lean, boolean calm) {
        // Convenience form that always draws the full shell and tongues.
        drawAura(c, x, y, z, H, W, power, color, a, age, seed, tongues, lean, calm, true);
    }

    /** {@code full}: draw the layered shell and flame tongues; otherwise only the
     *  glow, sparkles, motes and ground ring. */
    static void drawAura(Ctx c, double x, double y, double z, double H, double W,
                         double power, int color, float a, double age, long seed,
                         int tongues, double lean, boolean calm, boolean full) {
        // Skips all work when nearly invisible or when power is too low to give the aura any size.
        if (a <= 0.01f || power <= 0.02) return;
        // calm styles run at half tempo
        final double spd = calm ? 0.5 : 1;
        // Radius, height and the three shades are computed once here and reused by every layer
        // below; power 1 stretches the aura to 1.55 times the body height.
        final double rA = auraRadius(W, power);
        final double Ha = H * (1.0 + 0.55 * power);
        final int vivid = RoutineFx.glowOf(color);
        final int bright = Pal.light(color, 0.6f);
        // thin out when the camera is inside or near the aura
        double camD = Math.sqrt(c.distSq(x, y + H * 0.6, z));
        // The fade term is driven by the camera distance beyond the aura surface, so the shell,
        // tongues, sparkles and motes fade down to a floor of 0.2 as the camera enters; the ground
        // ring and disc below use the unthinned a.
        float an = a * (float) (0.2 + 0.8 * RoutineFx.smooth(0.4, 1.8, camD - rA));

        // The body glow is drawn first in both modes and is dimmer in the reduced (not full) mode.
        bodyGlow(c, x, y, z, H, W, Pal.light(color, 0.5f), an * (full ? 0.16f : 0.1f));

        // ── the shell: nested lathed layers, fading out toward the top ──
        if (full) {
        Frame f = Frame.at(x, y, z);
        // Twelve rings per layer give the lathe its vertical resolution; the side count goes
        // through c.seg so the context can scale it.
        final int rings = 12, sides = c.seg(22);
        // Lower detail keeps two nested layers instead of three.
        final int layers = c.detail >= 2 ? 2 : 3;
        for (int L = 0; L < layers; L++) {
            double[] ys = new double[rings], rs = new double[rings];
            float[] al = new float[rings];
            // Each inner layer is 12% shorter and, below, 18% narrower than the one outside it.
            final double hl = Ha * (1.0 - 0.12 * L);
            for (int i = 0; i < rings; i++) {
                double t = i / (double) (rings - 1);
                ys[i] = -0.05 + hl * t;
                // Two sine ripples travel up the shell with age; calm styles use a smaller first
                // ripple, drop the second, and move at half speed through spd.
                double wave = 1.0 + (calm ? 0.04 : 0.09)
                        * Math.sin(t * 10 - age * 0.7 * spd + L * 2.1 + (seed & 15))
                        + (calm ? 0 : 0.05 * Math.sin(t * 23 - age * 1.3 + L));
                // The lean term grows with t squared, so it only shifts the upper rings outward,
                // or inward for a negative lean.
                rs[i] = rA * (1.0 - 0.18 * L) * envelope(t) * wave
                        + lean * 0.25 * t * t;
                // Alpha falls with t cubed to exactly zero at the top ring, and each inner layer
                // starts 0.08 fainter.
                al[i] = an * (float) ((0.34 - 0.08 * L) * (1.0 - t * t * t));
            }
            // Layer 0 uses the vivid glow shade, layer 1 the base color and layer 2 the light
            // shade.
            RoutineFx.lathe(c, c.add, f, ys, rs, sides, 0, L == 0 ? vivid
                    : L == 1 ? color : bright, al, 1, 1);
        }
        }

        // ── flame tongues ──
        int n = full ? tongues + 4 : 0;
        if (full && c.detail >= 2) {
            n = Math.max(4, n / 2);
        } else if (full && c.detail == 1) {
            n = Math.max(5, n * 3 / 4);
        }
        if (n > 0) {
            final int m = 7;
            for (int i = 0; i < n; i++) {
                // Each tongue has its own seed so its speed and starting phase stay stable across
                // frames.
                long s = Noise.mixSeed(seed, i + 900);
                // Per-tongue rate varies by ±30%; at a rate of 0.075 a tongue finishes one lick
                // about every 13 s.
                double rate = (calm ? 0.035 : 0.075) * (0.7 + 0.6 * RoutineFx.hash(s, 0));
                double u = RoutineFx.hash(s, 1) + age * rate;
                double cyc = Math.floor(u);
                double ph = u - cyc;   // phase 0..1 within the tongue's life
                // seeded by the cycle number, so angle and reach stay fixed for one lick
                long sc = Noise.mixSeed(s, (long) cyc);
                // Tongues are spread evenly by index around the circle, jittered within each slot,
                // with the whole set slowly rotating.
                double th = Math.PI * 2 * (i + 0.6 * RoutineFx.hash(sc, 2)) / n
                        + age * 0.015 * spd;
                double len = Ha * (0.5 + 0.5 * RoutineFx.hash(sc, 3)) * (full ? 1.0 : 0.85);
                // The root climbs from just below the feet to 55% of the aura height over one
                // lick, while life goes 0, 1, 0 so a tongue is invisible at the moment its cycle
                // wraps and its angle jumps.
                double h0 = Ha * (-0.05 + 0.55 * ph);   // root rises over the life
                float life = (float) Math.sin(Math.PI * ph);   // grow → return
                double ox = Math.cos(th), oz = Math.sin(th);
                double[][] pts = new double[m][];
                double[] ws = new double[m];
                int[] cs = new int[m];
                float[] as = new float[m];
                double[] wc = new double[m];
                float[] ac = new float[m];
                for (int q = 0; q < m; q++) {
                    double t = q / (double) (m - 1);
                    double hy = h0 + len * t;
                    // The radius follows the envelope sampled at the tongue point's height over
                    // 1.25 times the aura height, so tongues hug the shell and pull in near its
                    // tip.
                    double rr = rA * envelope(Draw3D.clamp01(hy / (Ha * 1.25)))
                            * (full ? 1.0 : 0.92) + lean * 0.3 * t * t;
                    double sway = Math.sin(t * 4 - age * 0.9 * spd + i * 1.3)
                            * (calm ? 0.04 : 0.1) * t;
                    pts[q] = new double[] { x + ox * rr - oz * sway,
                            y + Math.max(-0.02, hy), z + oz * rr + ox * sway };
                    // The body curve makes each ribbon thin at the root, widest low down and
                    // tapering to the 0.01 minimum width at the tip.
                    double body = Math.sin(Math.PI * Math.min(1, t * 1.15 + 0.06));
                    ws[q] = rA * (calm ? 0.5 : 0.42) * body
                            * Math.pow(1 - t, 0.35) + 0.01;
                    cs[q] = Pal.mix(color, bright, (float) ((1 - t) * 0.5));
                    // Alpha ramps up over the first 15% of the length and then falls off with t
                    // squared, so neither end has a hard edge.
                    as[q] = an * 0.62f * life * (float) ((t < 0.15 ? t / 0.15 : 1.0)
                            * (1 - t * t));
                    // The white core reuses the same path at 22% width and 70% alpha.
                    wc[q] = ws[q] * 0.22;
                    ac[q] = as[q] * 0.7f;
                }
                // The colored ribbon is drawn for every tongue; the core pass below only when
                // detail is below 2.
                Draw3D.ribbon(c, c.add, pts, ws, cs, as);
                // white core, skipped at the lowest detail
                if (c.detail < 2)
                    Draw3D.ribbon(c, c.add, pts, wc, new int[] { 0xFFFFFF }, ac);
            }
        }

        // ── sparkles twinkling on the envelope ──
        int ns = c.detail >= 2 ? 6 : c.detail == 1 ? 11 : 18;
        // Sparkle count is 18, 11 or 6 by detail; each sparkle picks a new position every cycle
        // through the cycle-mixed seed sc.
        for (int i = 0; i < ns; i++) {
            long s = Noise.mixSeed(seed, i + 1300);
            double rate = (calm ? 0.05 : 0.09) * (0.7 + 0.6 * RoutineFx.hash(s, 0));
            double u = RoutineFx.hash(s, 1) + age * rate;
            double cyc = Math.floor(u);
            double ph = u - cyc;
            long sc = Noise.mixSeed(s, (long) cyc);
            double th = RoutineFx.hash(sc, 2) * Math.PI * 2;
            // Heights reach up to 1.1 times the aura height, so some sparkles sit just above the
            // tip.
            double hy = Ha * (0.05 + 1.05 * RoutineFx.hash(sc, 3));
            double rr = rA * envelope(Draw3D.clamp01(hy / (Ha * 1.25)))
                    * (0.75 + 0.5 * RoutineFx.hash(sc, 4)) + 0.1;
            double px = x + Math.cos(th) * rr;
            double py = y + hy + ph * 0.25;
            double pz = z + Math.sin(th) * rr;
            // The twinkle rises linearly over the first quarter of the cycle and decays
            // quadratically after it; ph = 0.625 gives (1 - 0.5)^2 = 0.25.
            double tw = ph < 0.25 ? ph / 0.25 : Math.pow(1 - (ph - 0.25) / 0.75, 2);
            float pa = an * (float) tw;
            // Skipping faint sparkles saves the billboard and fan work.
            if (pa <= 0.02f) continue;
            double sz = (0.09 + 0.13 * RoutineFx.hash(sc, 5)) * (0.4 + 0.6 * tw)
                    * (full ? 1.0 : 1.25);
            double[][] bb = Draw3D.billboard(c, px, py, pz);
            RoutineFx.bbFan(c, c.add, px, py, pz, bb, RoutineFx.sparkle(sz), 1, 0xFFFFFF, pa);
            // The inner colored sparkle is an extra layer drawn only below detail 2.
            if (c.detail < 2) RoutineFx.bbFan(c, c.add, px, py, pz, bb,
                    RoutineFx.sparkle(sz * 0.55), 1, bright, pa * 0.8f);
            Draw3D.flare(c, c.add, px, py, pz, sz * 1.8, color, pa * 0.55f);
        }

        // ── motes rising through the aura ──
        int nm = c.detail >= 2 ? 4 : c.detail == 1 ? 7 : 12;
        // Motes rise from the ground to 1.15 times the aura height once per cycle, brightest
        // halfway by the sine fade.
        for (int i = 0; i < nm; i++) {
            long s = Noise.mixSeed(seed, i + 1200);
            double mu = RoutineFx.hash(s, 0)
                    + age * (calm ? 0.025 : 0.045) * (0.7 + 0.6 * RoutineFx.hash(s, 1));
            // The phase wraps with the remainder, while floor(mu) counts completed rises.
            double ph = mu % 1.0;
            // Each completed rise turns the start angle by 2.4 rad, so a mote does not reappear
            // where it started.
            double th = RoutineFx.hash(s, 2) * Math.PI * 2 + Math.floor(mu) * 2.4;
            double rr = rA * (0.45 + 0.75 * RoutineFx.hash(s, 3));
            double px = x + Math.cos(th) * rr;
            double py = y + Ha * 1.15 * ph;
            double pz = z + Math.sin(th) * rr;
            float pa = an * (float) Math.sin(Math.PI * ph);
            // Every third mote is white, the others take the light shade.
            Draw3D.flare(c, c.add, px, py, pz, 0.05 + 0.04 * RoutineFx.hash(s, 4),
                    i % 3 == 0 ? 0xFFFFFF : bright, pa);
        }

        // ── ground: a ring and a soft glow disc ──
        Frame g = Frame.at(x, y + 0.03, z);
        // The ground ring widens with power; both ground pieces use the plain alpha, so the camera
        // thinning does not dim them.
        Draw3D.band(c, c.add, g, rA * 0.95, 0.3 + 0.15 * power, color, a * 0.45f);
        Draw3D.disc(c, c.add, g, rA * 1.1, Pal.light(color, 0.4f), a * 0.22f, color, 0f);
    }

    /** A vertical light column from gy up to gy + top, with a glow and a white core. */
    static void lightColumn(Ctx c, double x, double gy, double z, double R, double top, int color,
                            float a, double iw) {
        // Returns early on a faint, thin or very short column.
        if (a <= 0.01f || R <= 0.01 || top <= 0.05) return;
        Frame col = Frame.at(x, gy, z);
        // Five rings flare at the foot to 1.5 times R, narrow to 0.75 R at the top, and the top
        // ring's zero alpha makes the column fade out rather than end flat.
        double[] ys = { 0.0, top * 0.04, top * 0.25, top * 0.6, top };
        double[] rs = { R * 1.5, R * 1.05, R, R * 0.9, R * 0.75 };
        float[] al = { a, a, a * 0.9f, a * 0.55f, 0f };
        float[] ag = new float[al.length];
        double[] rc = new double[rs.length];
        double[] rg = new double[rs.length];
        for (int i = 0; i < al.length; i++) {
            // The outer glow is 1.35 times as wide plus 0.05 at half alpha; the white core is 35%
            // as wide at full alpha.
            ag[i] = al[i] * 0.5f;
            rc[i] = rs[i] * 0.35;
            rg[i] = rs[i] * 1.35 + 0.05;
        }
        int sides = c.seg(18);
        // Base column, wider vivid glow and narrow white core are all added, so the core brightens
        // where they overlap.
        RoutineFx.lathe(c, c.add, col, ys, rs, sides, 0, color, al, 1, 1);
        RoutineFx.lathe(c, c.add, col, ys, rg, sides, 0, Pal.vivid(color), ag, 1, 1);
        RoutineFx.lathe(c, c.add, col, ys, rc, c.seg(10), 0, 0xFFFFFF, al, 2, 1);
    }

    /** A jagged bolt from a to b with glow, white core and optional side branches. */
    static void inkBolt(Ctx c, double[] a, double[] b, long seed, double width, int color, int inkC,
                        float al, double iw, int branches) {
        // Nothing is built for a bolt below the visibility threshold.
        if (al <= 0.01f) return;
        // The main path is one jagged polyline shared by all three passes below, so glow, body and
        // core line up.
        double[][] path = Draw3D.bolt(a, b, seed, 4, 0.24);
        // Passes go from a faint glow seven times the width, to a body at 2.4 times, to a white
        // strip at 0.7 times.
        Draw3D.ribbon(c, c.add, path, width * 7.0, color, al * 0.3f);
        Draw3D.ribbon(c, c.add, path, width * 2.4, color, al * 0.85f);
        RoutineFx.strip(c, c.add, path, new double[] { width * 0.7 }, 0xFFFFFF, al);
        double len = Frame.len(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
        for (int k = 0; k < branches; k++) {
            // Branches root at a hashed node from index 2 on, clamped to the last node, so they
            // avoid the very start of the bolt.
            int at = 2 + (int) (Noise.hash(Noise.mixSeed(seed, 300 + k)) * Math.max(1, path.length - 4));
            double[] from = path[Math.min(path.length - 1, at)];
            // Branch length is 18% plus a hashed share up to 20% more of the main bolt length.
            double bl = len * (0.18 + 0.2 * Noise.hash(Noise.mixSeed(seed, 310 + k)));
            // The branch direction is the main direction plus seeded sideways jitter scaled by the
            // bolt length, with half the jitter vertically.
            double[] dir = Frame.norm(b[0] - a[0] + Noise.signed(seed + k * 7L) * len,
                    b[1] - a[1] + Noise.signed(seed + k * 11L) * len * 0.5,
                    b[2] - a[2] + Noise.signed(seed + k * 13L) * len);
            double[][] br = Draw3D.bolt(from, Frame.add(from, dir, bl), Noise.mixSeed(seed, 320 + k), 3, 0.3);
            Draw3D.ribbon(c, c.add, br, width * 1.6, color, al * 0.6f);
            RoutineFx.strip(c, c.add, br, new double[] { width * 0.45 }, 0xFFFFFF, al * 0.85f);
        }
    }

    /** Bolts crawling over the aura surface; the pattern changes every two seconds. */
    static void crawlBolts(Ctx c, double x, double y, double z, double H, double rA, int n, int color,
                           float a, double age, long seed) {
        // No bolts are built when the count is zero or the alpha is negligible.
        if (n <= 0 || a <= 0.01f) return;
        int inkC = RoutineFx.ink(color);
        double iw = RoutineFx.inkW(c, x, y + H * 0.5, z, 0.02);
        // The bolt seed changes only when floor(age / 2) does, so the whole pattern holds for two
        // seconds and then jumps.
        long bs = Noise.mixSeed(seed, (long) Math.floor(age / 2.0) + 4000L);
        // At detail 2 or more at most two bolts are drawn whatever n asks for.
        int count = c.detail >= 2 ? Math.min(n, 2) : n;
        for (int i = 0; i < count; i++) {
            double th = RoutineFx.hash(bs, i) * Math.PI * 2;
            double h0 = H * (0.05 + 0.55 * RoutineFx.hash(bs, i + 20));
            // Each bolt climbs 0.35 to 0.75 body heights from its start, capped at 1.35 H.
            double h1 = Math.min(H * 1.35, h0 + H * (0.35 + 0.4 * RoutineFx.hash(bs, i + 40)));
            // The end angle is offset by 0.9 times a seeded sign value, so bolts slant around the
            // aura.
            double th1 = th + RoutineFx.sgn(bs, i + 60) * 0.9;
            // Both ends sit 5% outside the envelope radius plus 0.05, so bolts ride on the aura
            // surface instead of cutting through it.
            double r0 = rA * envelope(h0 / (H * 1.3)) * 1.05 + 0.05;
            double r1 = rA * envelope(h1 / (H * 1.3)) * 1.05 + 0.05;
            double[] p0 = { x + Math.cos(th) * r0, y + h0, z + Math.sin(th) * r0 };
            double[] p1 = { x + Math.cos(th1) * r1, y + h1, z + Math.sin(th1) * r1 };
            // Flicker stays between 0.55 and 1.0, each bolt on its own phase.
            float fl = (float) (0.55 + 0.45 * Math.abs(Math.sin(age * 3.1 + i * 1.7)));
            // Side branches are added only at detail 0.
            inkBolt(c, p0, p1, bs + i * 31L, 0.042, color, inkC, a * fl, iw, c.detail >= 1 ? 0 : 1);
        }
    }

    /** A body-shaped glow around the wearer. */
    static void bodyGlow(Ctx c, double x, double y, double z, double H, double W, int color, float a) {
        // Skips near-invisible glows.
        if (a <= 0.01f) return;
        Frame f = Frame.at(x, y, z);
        // The profile starts at half radius by the feet, bulges to 1.12 r at mid-body and closes
        // to radius 0 at 1.12 H above the head.
        double r = W * 0.5 + 0.12;
        double[] ys = { -0.05, H * 0.12, H * 0.45, H * 0.8, H * 1.02, H * 1.12 };
        double[] rs = { r * 0.5, r * 0.95, r * 1.12, r * 1.0, r * 0.7, 0.0 };
        // An inner pass and a second, slightly offset pass in a lighter shade at 60% alpha give
        // the glow a soft edge.
        RoutineFx.lathe(c, c.add, f, ys, rs, c.seg(14), 0, color, a, 2, 1);
        RoutineFx.lathe(c, c.add, f, ys, rs, c.seg(14), 0.06, Pal.light(color, 0.5f), a * 0.6f, 1, 1);
    }

    /** Wobbling translucent layers around the body; skipped at the lowest detail. */
    static void heatHaze(Ctx c, double x, double y, double z, double H, double W, int color, float a,
                         double age) {
        // Haze is skipped entirely at detail 2 or more.
        if (a <= 0.01f || c.detail >= 2) return;
        // Two layers at detail 1, three at detail 0; each later layer wobbles faster and sits 0.12
        // wider.
        int layers = c.detail == 1 ? 2 : 3;
        for (int l = 0; l < layers; l++) {
            double ph = age * (0.9 + 0.3 * l) + l * 2.1;
            int rings = 6;
            double[] ys = new double[rings];
            double[] rs = new double[rings];
            float[] al = new float[rings];
            for (int i = 0; i < rings; i++) {
                double t = i / (double) (rings - 1);
                // Rings cover 0.05 to 1.2 body heights and bob by 0.08 with the phase.
                ys[i] = H * (0.05 + 1.15 * t) + 0.08 * Math.sin(ph + t * 4.0);
                rs[i] = (W * 0.5 + 0.25 + 0.12 * l) * (1.0 + 0.18 * Math.sin(ph * 1.3 + t * 9.0 + l))
                        * (1.0 - 0.55 * t * t);
                // Alpha follows sin(pi * t), zero at the bottom and top rings, at most 0.13 of a.
                al[i] = a * (float) (0.13 * Math.sin(Math.PI * t));
            }
            // Drawn with the alpha blend rather than the additive one, unlike the other aura
            // layers.
            RoutineFx.lathe(c, c.alpha, Frame.at(x, y, z), ys, rs, c.seg(14), 0, Pal.light(color, 0.8f),
                    al, 1, 1);
        }
    }

    /** The wearer's aura through the charge and after the burst. */
    public static final class Aura extends Effect3D {
        private final int who;
        /**
         * Charge length in seconds; clamped to at least 4 so colorAt always has a positive
         * denominator.
         */
        private final double burstAt;
        private final int oldColor, newColor, boltColor;
        private final byte style;
        private final int flags;
        private final long seed;
        private final Look look;
        /**
         * Last known body position; stays null until the body has been seen once, and render draws
         * nothing until then.
         */
        private double[] last;
        private double lastH = 1.8, lastW = 0.6;
        /**
         * When true the aura is drawn without the layered shell and flame tongues.
         */
        public boolean dmzAura;

        public Aura(double start, int entityId, double burstAt, double life, int oldColor, int newColor,
                    int boltColor, byte style, int flags, long seed) {
            super(start, life);
            this.who = entityId;
            // With burstAt at least 4, B * 0.4 - 1 in colorAt is at least 0.6, so the blend factor
            // never divides by zero or a negative.
            this.burstAt = Math.max(4, burstAt);
            // Colors are masked to their low 24 bits so any alpha byte passed in is dropped.
            this.oldColor = oldColor & 0xFFFFFF;
            this.newColor = newColor & 0xFFFFFF;
            this.boltColor = boltColor & 0xFFFFFF;
            this.style = style; this.flags = flags; this.seed = seed;
            this.look = Look.of(style, flags);
            anchor = entityId;
            fadeOut = 5.0;
        }

        @Override public double distSq(Ctx c) {
            // Before the first position is seen this reports 0; afterwards it measures to
            // mid-height of the last body.
            return last == null ? 0 : c.distSq(last[0], last[1] + lastH * 0.5, last[2]);
        }

        /** Old color until 60% of the charge, then flickering toward the new one. */
        int colorAt(double age) {
            // With B = 10 the old color holds until 6 s, the flicker runs from 6 s to 9 s with k
            // going from 0 to 1, and from 9 s on only the new color is returned.
            double B = burstAt;
            if (age >= B - 1.0) return newColor;
            if (age < B * 0.6) return oldColor;
            double k = (age - B * 0.6) / (B * 0.4 - 1.0);
            // The random draw is reseeded every half second, and the chance of showing the new
            // color climbs from 15% to 100% as k squared grows.
            boolean flash = Noise.hash(Noise.mixSeed(seed, (long) Math.floor(age * 2.0) + 77L))
                    < 0.15 + 0.85 * k * k;
            // Between flashes the color creeps at most a quarter of the way toward the new one.
            return flash ? newColor : Pal.mix(oldColor, newColor, (float) (0.25 * k));
        }

        /** Growing power through the charge, a peak at the burst settling afterwards. */
        double powerAt(double age) {
            // Before the burst power rises with an eased term, a linear term and a small beat;
            // afterwards it jumps to a peak and decays.
            double B = burstAt;
            if (age < B) {
                double k = age / B;
                // Calm styles use a smaller, signed beat; other styles use a positive-only pulse
                // of up to 0.09.
                double beat = look.calm ? 0.04 * Math.sin(age * 0.5) : 0.09 * Math.max(0, Math.sin(age * 0.95));
                return 0.3 + 0.75 * Draw3D.easeIn(k) + 0.25 * k + beat;
            }
            double after = age - B;
            double settle = look.calm ? 0.95 : 1.05;
            // Non-calm styles give 1.05 + 1.25 = 2.3 at the burst, easing to about 1.13 ten
            // seconds later since exp(-2.8) is about 0.06; calm styles settle at 0.95.
            return settle + (look.calm ? 0.6 : 1.25) * Math.exp(-after * 0.28) + 0.05 * Math.sin(age * 1.3);
        }

        @Override public void render(Ctx c, double age) {
            // follow the body; keep the last known position when it is not available
            Body b = c.body(who);
            if (b != null) {
                last = new double[] { b.x, b.y, b.z };
                lastH = b.height;
                lastW = b.width;
            }
            if (last == null) return;
            double x = last[0], y = last[1], z = last[2];
            double H = lastH, W = lastW;
            final double B = burstAt;
            // The overall alpha folds in the age fade, the camera cut fade and the self-dimming
            // for the wearer's own view.
            float a = Draw3D.fade(age, life, 3.0, 9.0) * cutFade(c) * RoutineFx.selfDim(c, who);
            if (a <= 0.01f) return;
            final Look l = look;
            int col = colorAt(age);
            // For dark styles the charge color is pulled 35% toward the new color's ink shade;
            // after the burst the plain color is used.
            if (l.dark && age < B) col = Pal.mix(col, RoutineFx.ink(newColor), 0.35f);
            // The style size scales power, so it also widens the radius and stretches the height
            // inside drawAura.
            double power = powerAt(age) * l.size;
            // Charge progress is clamped to 1 after the burst, while after goes negative before
            // it.
            double k = Draw3D.clamp01(age / B);
            double after = age - B;

            // ── golden style: a shell closing around the body late in the charge ──
            if (l.cocoon && age < B + 1.0) {
                // The shell starts closing at 45% of the charge and is fully closed by 95%; it is
                // drawn until one second past the burst.
                double close = RoutineFx.smooth(0.45, 0.95, k);
                if (close > 0.01) {
                    double r = W * 0.5 + 0.45;
                    double[] ys = { -0.05, H * 0.2, H * 0.55, H * 0.9, H * 1.15, H * 1.28 };
                    double[] rs = { r * 0.8, r * 1.05, r * 1.15, r * 1.0, r * 0.65, 0.0 };
                    float ca = a * (float) close;
                    RoutineFx.kiLathe(c, Frame.at(x, y, z), ys, rs, c.seg(16), newColor,
                        RoutineFx.ink(newColor), ca * 0.8f, RoutineFx.inkW(c, x, y + H * 0.5, z, 0.03), 0.6f);
                }
            }
            // dmzAura switches drawAura to its reduced mode without shell and tongues.
            drawAura(c, x, y, z, H, W, power, col, a, age, seed, l.tongues, l.lean, l.calm, !dmzAura);

            // ── a light column descending onto the wearer before the burst ──
            if (age > B - 14.0 && age < B + 1.0) {
                // hk runs from 0 to 1 over the 13 seconds from B - 14 to B - 1, and the column
                // stays until B + 1.
                double hk = Draw3D.clamp01((age - (B - 14.0)) / 13.0);
                // The column hangs from 70 units above the wearer and its lower end descends as
                // reach grows, so at hk = 1 it reaches the wearer's feet.
                double reach = 70.0 * Draw3D.easeIn(hk);
                double R = 0.12 + 0.22 * hk;
                float ba = a * (float) (0.45 + 0.55 * hk) * RoutineFx.selfDim(c, who);
                lightColumn(c, x, y + 70.0 - reach, z, R, reach, Pal.light(newColor, 0.35f), ba, 0.0);
                Draw3D.flare(c, c.add, x, y + 70.0 - reach, z, 1.2 + 1.5 * hk, 0xFFFFFF, ba);
            }

            // ── crawling bolts, plus bolts to the ground ──
            double boltK = l.calm ? l.bolts : Math.max(l.bolts, 0.9);
            // Non-calm styles use at least 0.9 as the scale. Example: 0.9 halfway through the
            // charge gives round(0.9 * 1.75) = 2 bolts, 4 during the first 10 s after the burst,
            // and round(0.9 * 2.4) = 2 later.
            int nb = (int) Math.round(boltK * (age < B ? 1.0 + 3.0 * k * k : after < 10.0 ? 4.0 : 2.4));
            if (nb > 0) {
                // A bolt color of 0 means derive one: the light charge color before the burst,
                // then the light new color.
                int bc = boltColor != 0 ? boltColor : Pal.light(newColor, 0.35f);
                if (age < B && boltColor == 0) bc = Pal.light(col, 0.35f);
                crawlBolts(c, x, y, z, H, auraRadius(W, power), nb, bc, a, age, seed);
                // Ground bolts need detail below 2, 40% of the charge passed, and a non-calm style
                // or bolts of 1.5 or more; a calm style raised to 1.4 by lightning does not
                // qualify.
                if ((l.bolts >= 1.5 || !l.calm) && c.detail < 2 && age > B * 0.4) {
                    // Ground bolt positions are reseeded every two seconds like the crawling
                    // bolts, using a different offset.
                    long ds = Noise.mixSeed(seed, (long) Math.floor(age / 2.0) + 9000L);
                    // One ground bolt for most of the charge, two once k reaches one half and
                    // after the burst.
                    int nd = after < 0 ? 1 + (int) (2.0 * k) : 2;
                    double rA = auraRadius(W, power);
                    for (int i = 0; i < nd; i++) {
                        double th = RoutineFx.hash(ds, i) * Math.PI * 2;
                        double hy = H * (0.3 + 0.6 * RoutineFx.hash(ds, i + 10));
                        double[] p0 = { x + Math.cos(th) * rA * 0.9, y + hy, z + Math.sin(th) * rA * 0.9 };
                        // Each ground bolt lands 0.8 to 2.4 outside the aura radius, at an angle
                        // turned by up to 0.5 rad from its start.
                        double d = rA + 0.8 + 1.6 * RoutineFx.hash(ds, i + 20);
                        double th2 = th + RoutineFx.sgn(ds, i + 30) * 0.5;
                        double[] p1 = { x + Math.cos(th2) * d, y + 0.02, z + Math.sin(th2) * d };
                        inkBolt(c, p0, p1, ds + i * 17L, 0.05, bc, RoutineFx.ink(bc),
                            a * (float) (0.6 + 0.4 * Math.abs(Math.sin(age * 2.7 + i))),
                            RoutineFx.inkW(c, x, y + H * 0.5, z, 0.022), 1);
                    }
                }
            }

            // ── heat haze with white glow beats during the charge ──
            if (l.haze) {
                // Haze strength grows with charge progress and keeps growing slowly after the
                // burst until capped at full.
                heatHaze(c, x, y, z, H, W, col,
                    a * (float) (0.4 + 0.6 * Math.min(1.0, k + Math.max(0, after) * 0.05)), age);
                // White glow beats fire at 45%, 70% and 88% of the charge.
                double[] beats = { B * 0.45, B * 0.7, B * 0.88 };
                for (double bt : beats) {
                    double d = age - bt;
                    // Each beat shows from half a second early at full 0.55 strength and then
                    // decays with exp(-0.8 d) for four seconds.
                    if (d > -0.5 && d < 4.0)
                        bodyGlow(c, x, y, z, H, W, 0xFFFFFF,
                            a * (float) (0.55 * Math.exp(-Math.max(0, d) * 0.8)));
                }
            }
            if (l.whiteLight) {
                // The white glow ramps to 0.25 through the charge, jumps to 0.6 at the burst and
                // decays toward a floor of 0.1.
                bodyGlow(c, x, y, z, H, W, 0xFFFFFF,
                    a * (float) (age < B ? 0.25 * k : 0.5 * Math.exp(-after * 0.06) + 0.1));
            }

            // ── embers, petals or sparkles drifting up ──
            if (l.embers || l.petals || l.sparkles) {
                // Only one of petals, sparkles or embers is drawn per particle, in that priority,
                // even if a style set more than one.
                int ne = c.detail >= 2 ? 4 : c.detail == 1 ? 7 : 12;
                double rA = auraRadius(W, power);
                for (int i = 0; i < ne; i++) {
                    long s = Noise.mixSeed(seed, i + 1500);
                    // Each particle rises once per cycle at its own slow rate and wraps back to
                    // the ground when the phase wraps.
                    double ph = (RoutineFx.hash(s, 0) + age * (0.025 + 0.02 * RoutineFx.hash(s, 1))) % 1.0;
                    double th = RoutineFx.hash(s, 2) * Math.PI * 2 + age * (l.petals ? 0.08 : 0.02);
                    // Petals also drift outward by up to 40% as they rise and orbit faster than
                    // embers or sparkles.
                    double rr = rA * (0.7 + 0.6 * RoutineFx.hash(s, 3)) * (l.petals ? 1.0 + 0.4 * ph : 1.0);
                    double px = x + Math.cos(th) * rr;
                    // Particles climb to 1.5 body heights, above the aura tip, and fade in and out
                    // with sin(pi * ph).
                    double py = y + H * 1.5 * ph;
                    double pz = z + Math.sin(th) * rr;
                    float pa = a * (float) Math.sin(Math.PI * ph);
                    double[][] bb = Draw3D.billboard(c, px, py, pz);
                    if (l.petals) {
                        double sz = 0.09 + 0.06 * RoutineFx.hash(s, 4);
                        double rot = age * 0.2 + i;
                        // Four 2D points make a thin diamond, long axis sz and short axis 0.45 sz,
                        // rotated by rot.
                        double[] petal = { Math.cos(rot) * sz, Math.sin(rot) * sz,
                            -Math.sin(rot) * sz * 0.45, Math.cos(rot) * sz * 0.45,
                            -Math.cos(rot) * sz, -Math.sin(rot) * sz,
                            Math.sin(rot) * sz * 0.45, -Math.cos(rot) * sz * 0.45 };
                        // The grown outline in the ink shade is drawn before the light fill, so
                        // the fill sits over it.
                        RoutineFx.bbFan(c, c.alpha, px, py, pz, bb, RoutineFx.grow(petal, 0.015, 2.0), 1,
                            RoutineFx.ink(col), RoutineFx.inkA(pa));
                        RoutineFx.bbFan(c, c.alpha, px, py, pz, bb, petal, 1, Pal.light(col, 0.45f), pa);
                    } else if (l.sparkles) {
                        double sz = (0.1 + 0.08 * RoutineFx.hash(s, 4))
                            * (0.6 + 0.4 * Math.abs(Math.sin(age * 0.8 + i)));
                        RoutineFx.bbFan(c, c.add, px, py, pz, bb, RoutineFx.sparkle(sz), 1, 0xFFFFFF, pa);
                        Draw3D.flare(c, c.add, px, py, pz, sz * 2.2, col, pa * 0.6f);
                    } else {
                        Draw3D.flare(c, c.add, px, py, pz, 0.12 + 0.06 * RoutineFx.hash(s, 4),
                            Pal.light(col, 0.3f), pa);
                    }
                }
            }
        }
    }

    // ══ CRACKS: the ground break ═══════════════════════════════════════════

    /** Glowing ground cracks with a crater bowl and rubble. */
    public static final class Cracks extends Effect3D {
        /**
         * Crack centre, ground height and charge time; the cracks do not follow the wearer.
         */
        private final double x, gy, z, burstAt;
        private final int color;
        private final double radius, crush;
        private final long seed;

        public Cracks(double start, double x, double groundY, double z, double burstAt,
                   double life, int color, double radius, double crush, long seed) {
            super(start, life);
            this.x = x; this.gy = groundY; this.z = z;
            // Clamping keeps the stage timing in drawCracks positive, like the other charge
            // effects.
            this.burstAt = Math.max(4, burstAt);
            this.color = color & 0xFFFFFF;
            // Radius is at least 1 and crush at least 0.3, so styles with zero crush still get
            // small cracks.
            this.radius = Math.max(1, radius); this.crush = Math.max(0.3, crush);
            this.seed = seed;
            fadeOut = 5.0;
        }

        /**
         * Distance is measured to the crack centre on the ground.
         */
        @Override public double distSq(Ctx c) { return c.distSq(x, gy, z); }

        @Override public void render(Ctx c, double age) {
            // The class form always draws the crater bowl as well.
            drawCracks(c, x, gy, z, age, burstAt, life, color, radius, crush, seed,
                cutFade(c), true);
        }
    }

    /**
     * Ground cracks spreading in stages through the charge and fully after the
     * burst; with {@code crater} also a dark bowl and, for strong crush, uplifted rubble.
     */
    static void drawCracks(Ctx c, double x, double gy, double z, double age,
                           double burstAt, double life, int color, double radius,
                           double crush, long seed, float cf, boolean crater) {
        final double B = burstAt;
        // Crush widens the area: radius 3 with crush 1.6 gives R = 3 * 1.12 = 3.36.
        final double R = radius * (0.8 + 0.2 * crush);
        // the whole mark fades out over the last 12 s of life
        final float out = (float) Draw3D.clamp01((life - age) / 12.0) * cf;
        // Nothing is drawn once the end-of-life fade or the cut fade hides the mark.
        if (out <= 0.01f) return;
        RoutineFx.ink(color); RoutineFx.tone(color);
        RoutineFx.inkW(c, x, gy, z, 0.035);
        Frame g = Frame.at(x, gy + 0.025, z);

        // Reach: three stages through the charge, full length after the burst.
        final double after = age - B;
        double reach = 0;
        // Each stage lifts the reach cap to (i + 1) / 4 as its easeOut over three seconds of
        // elapsed time grows; with B = 20 the stages start at 5 s, 11 s and 17 s, and the max
        // keeps reach from dropping.
        double[] stages = { 0.25, 0.55, 0.85 };
        for (int i = 0; i < stages.length; i++)
            reach = Math.max(reach, (i + 1) / 4.0
                    * Draw3D.easeOut((age - B * stages[i]) / 3.0));
        // From the burst the reach climbs from 0.75 to full length over three seconds.
        if (after >= 0) reach = Math.max(reach, 0.75 + 0.25 * Draw3D.easeOut(after / 3.0));
        float glow;
        // During the charge the base glow rises from 0.35 to 0.75 and throbs between 75% and 100%
        // of it.
        if (after < 0) glow = (float) ((0.35 + 0.4 * (age / B))
                * (0.75 + 0.25 * Math.sin(age * 0.9)));   // throbbing through the charge
        else glow = (float) (0.4 + 0.9 * Math.exp(-after * 0.18));   // flare at the burst, then settling
        // The burst value of 1.3 is capped to 1, so the peak is held until exp(-0.18 after) drops
        // it below that.
        glow = Math.min(1, glow) * out;

        // ── crater bowl with uplifted rubble ──
        if (crater && after >= 0) {
        // The bowl opens over three seconds from 30% of its size.
        final double open = Draw3D.easeOut(after / 3.0);
        // Bowl radius with R = 3.36 and crush 1.6 comes to about 1.72 once fully open.
        final double bowl = R * 0.32 * crush * (0.3 + 0.7 * open);
        // The dark disc uses color 0 on the alpha pass, unlike the additive glow band around its
        // rim.
        Draw3D.disc(c, c.alpha, g, bowl * 1.25, 0, 0.45f * out, 0, 0f);
        Draw3D.band(c, c.add, g.copy().move(0, 0.006, 0), bowl, 0.16, color, glow * 0.8f);
        // Uplifted rubble only appears for crush of 1 or more.
        if (crush >= 1.0) {
            final int ns = c.detail >= 2 ? 6 : 11;
            final double rise = Draw3D.easeBack(after / 3.0);
            // rubble sinks back into the ground over the last 10 s
            final double sink = Draw3D.easeIn(Draw3D.clamp01((age - (life - 10.0)) / 10.0));
            // Rubble count is 6 at detail 2 or more, otherwise 11, spread evenly around the rim
            // with small angle jitter.
            for (int i = 0; i < ns; i++) {
                long s = Noise.mixSeed(seed, i + 600);
                final double ang = Math.PI * 2 * i / ns + RoutineFx.sgn(s, 0) * 0.2;
                final double rr = bowl * (0.98 + 0.16 * RoutineFx.hash(s, 1));
                final double w = R * (0.1 + 0.08 * RoutineFx.hash(s, 2));
                final double h = R * (0.07 + 0.09 * RoutineFx.hash(s, 3)) * rise;
                final double th = R * (0.035 + 0.02 * RoutineFx.hash(s, 4));
                // Each slab is yawed to face along its angle, tilted up by 30 to 60 degrees and
                // skewed by up to 18 degrees; it also drops below the ground by its height plus
                // 0.1 as sink goes to 1.
                Frame f = Frame.yaw(x + Math.cos(ang) * rr, gy - 0.05 - sink * (h + 0.1),
                    z + Math.sin(ang) * rr, Math.toDegrees(ang) - 90)
                    .rotX(-(30 + 30 * RoutineFx.hash(s, 5)))   // tilted up
                    .rotY(RoutineFx.sgn(s, 6) * 18);
                Draw3D.box(c, c.solid, f, -w * 0.5, -R * 0.04, -th * 0.5, w * 0.5, h,
                    th * 0.5, rockColor(color, s), 1f, 0);
            }
        }
        }

        // ── radial cracks, trimmed to the current reach ──
        int nc = c.detail >= 2 ? 8 : c.detail == 1 ? 12 : 16;
        // Crack strokes are lifted 0.012 above the bowl frame.
        Frame gc = g.copy().move(0, 0.012, 0);
        // wider with distance so far cracks stay visible
        final double wBase = (0.035 + 0.012 * crush) * Math.max(1.0, Math.sqrt(c.distSq(x, gy, z)) / 10.0);
        // Crack count is 16, 12 or 8 by detail; the base width grows in proportion to camera
        // distance beyond 10 units, tripling at 30 units.
        for (int i = 0; i < nc; i++) {
            long s = Noise.mixSeed(seed, i + 100);
            // Each crack starts 6% of R out from the centre and takes 8 steps of len / 8 whose
            // heading wobbles around its angle, with len between 0.7 R and 1.3 R.
            double ang = Math.PI * 2 * i / nc + RoutineFx.sgn(s, 0) * 0.25;
            double len = R * (0.7 + 0.6 * RoutineFx.hash(s, 1));
            int segs = 8;
            double[] pts = new double[(segs + 1) * 2];
            double px = Math.cos(ang) * R * 0.06, pz = Math.sin(ang) * R * 0.06;
            pts[0] = px; pts[1] = pz;
            for (int q = 1; q <= segs; q++) {
                double wob = ang + RoutineFx.sgn(s, q + 3) * 0.5;   // zigzag random walk
                px += Math.cos(wob) * len / segs;
                pz += Math.sin(wob) * len / segs;
                pts[q * 2] = px; pts[q * 2 + 1] = pz;
            }
            // Each crack reaches between 80% and 100% of the shared reach, so the tips do not form
            // a neat circle.
            double rch = reach * (0.8 + 0.2 * RoutineFx.hash(s, 2));
            glowCrack(c, gc, RoutineFx.trim2(pts, rch), wBase * (1.1 + 0.5 * RoutineFx.hash(s, 9)),
                color, glow);
            // Branches off interior nodes.
            if (reach > 0.35) for (int k = 0; k < (c.detail >= 2 ? 1 : 2); k++) {
                // Branches appear only after reach passes 0.35, from node 2 and, below detail 2,
                // also node 5; each runs 0.8 rad off to one side for 30 to 50% of the crack's
                // length.
                int at = 2 + k * 3;
                double bx = pts[at * 2], bz = pts[at * 2 + 1];
                double ba = ang + (RoutineFx.hash(s, 20 + k) > 0.5 ? 0.8 : -0.8);
                double bl = len * (0.3 + 0.2 * RoutineFx.hash(s, 30 + k));
                double[] br = new double[5 * 2];
                double qx = bx, qz = bz; br[0] = qx; br[1] = qz;
                for (int q = 1; q <= 4; q++) {
                    double wob = ba + RoutineFx.sgn(s, 40 + k * 10 + q) * 0.45;
                    qx += Math.cos(wob) * bl / 4; qz += Math.sin(wob) * bl / 4;
                    br[q * 2] = qx; br[q * 2 + 1] = qz;
                }
                // Branch growth goes from 0 at reach 0.35 to full at 0.85.
                double grow = Draw3D.clamp01((reach - 0.35) / 0.5);
                glowCrack(c, gc, RoutineFx.trim2(br, grow), wBase * 0.7, color, glow * 0.9f);
                // At detail 0 a two-segment sub-twig grows from the branch's second node once the
                // branch is half grown, lengthening with the rest of the growth.
                if (c.detail == 0 && grow > 0.5) {   // sub-twig, last to grow
                    double sa = ba + (k == 0 ? 0.9 : -0.9), sl = bl * 0.45
                        * Draw3D.clamp01((grow - 0.5) / 0.5);
                    double[] sb = { br[4], br[5], br[4] + Math.cos(sa) * sl * 0.5,
                        br[5] + Math.sin(sa) * sl * 0.5,
                        br[4] + Math.cos(sa + 0.3) * sl, br[5] + Math.sin(sa + 0.3) * sl };
                    glowCrack(c, gc, sb, wBase * 0.5, color, glow * 0.8f);
                }
            }
        }
        // Two jagged rings arriving late.
        if (reach > 0.5 && c.detail < 2) for (int ringI = 0; ringI < 2; ringI++) {
            // Two rings at 0.42 R and 0.78 R; the point at q = segs reuses the jitter of q = 0, so
            // each ring closes on itself.
            double rr = R * (ringI == 0 ? 0.42 : 0.78);
            int segs = c.detail == 1 ? 14 : 22;
            double[] ring = new double[(segs + 1) * 2];
            for (int q = 0; q <= segs; q++) {
                double an = Math.PI * 2 * q / segs;
                double jr = rr * (1 + 0.12 * RoutineFx.sgn(seed, 500 + ringI * 40 + q % segs));
                ring[q * 2] = Math.cos(an) * jr; ring[q * 2 + 1] = Math.sin(an) * jr;
            }
            // The inner ring draws in as reach goes 0.5 to 0.85, the outer as it goes 0.65 to 1.0.
            double show = Draw3D.clamp01((reach - 0.5 - ringI * 0.15) / 0.35);
            glowCrack(c, gc, RoutineFx.trim2(ring, show), wBase * 0.55, color, glow * 0.75f);
        }
        // Center glow growing with the reach.
        Draw3D.disc(c, c.add, g.copy().move(0, 0.02, 0), R * (0.5 + 0.4 * reach),
            color, glow * 0.3f, color, 0f);
    }

    /** One glowing ground crack: wide glow, body and a white core. */
    static void glowCrack(Ctx c, Frame g, double[] pts, double w, int color, float glow) {
        // A stroke needs at least two points, four numbers; shorter or invisible ones are skipped.
        if (pts.length < 4 || glow <= 0.01f) return;
        int n = pts.length / 2;
        // Three passes taper from root to tip: a faint glow four times as wide, the colored body,
        // then a white core that tapers to zero width.
        RoutineFx.flatStroke(c, c.add, g, pts, RoutineFx.taper(n, w * 4, w * 1.5), color, glow * 0.22f);
        RoutineFx.flatStroke(c, c.add, g, pts, RoutineFx.taper(n, w, w * 0.35), color, glow * 0.95f);
        RoutineFx.flatStroke(c, c.add, g, pts, RoutineFx.taper(n, w * 0.38, 0), 0xFFFFFF, glow * 0.85f);
    }

    // ══ SKY BOLTS ══════════════════════════════════════════════════════════

    /**
     * Lightning striking the ground around the wearer through the charge, and
     * one big bolt onto the head two seconds before the burst.
     */
    public static final class SkyBolts extends Effect3D {
        /**
         * Strike centre and head height are fixed at spawn; the bolts do not follow the wearer.
         */
        private final double x, gy, z, headY, burstAt;
        private final int color;
        private final double amount;   // bolt count scale
        private final long seed;

        public SkyBolts(double start, double x, double groundY, double z, double headY,
                        double burstAt, int color, double amount, long seed) {
            // Life runs to six seconds past the clamped burst, covering the head bolt's five
            // seconds from B - 2.
            super(start, Math.max(4, burstAt) + 6);
            this.x = x; this.gy = groundY; this.z = z; this.headY = headY;
            this.burstAt = Math.max(4, burstAt); this.color = color & 0xFFFFFF;
            this.amount = Math.max(0, amount); this.seed = seed;
            fadeOut = 3.0;
        }

        @Override public double distSq(Ctx c) { return c.distSq(x, gy + 4, z); }

        @Override public void render(Ctx c, double age) {
            final double B = burstAt;
            final int inkC = RoutineFx.ink(color);
            final float cf = cutFade(c);
            // Bolt count is 7 or 3 by detail, times the amount, rounded: amount 1.25 gives 9 at
            // detail below 2.
            int n = (int) Math.round((c.detail >= 2 ? 3 : 7) * amount);
            for (int j = 0; j < n; j++) {
                long s = Noise.mixSeed(seed, j + 3000);
                // strike times spread over the charge, denser toward the burst
                double u = (j + RoutineFx.hash(s, 0) * 0.8) / Math.max(1, n);
                // Slot j places u between j / n and (j + 0.8) / n, and the square root squeezes
                // later slots together; with B = 20 and n = 4 the first strike lands between 3 s
                // and 10.2 s and the last between 16.9 s and 18.6 s.
                double tj = B * (0.15 + 0.8 * Math.sqrt(u));
                double t = age - tj;
                // Each strike is visible for four seconds only.
                if (t < 0 || t > 4) continue;
                // fade over 4 s with a flicker in the middle
                float a = (float) (1 - t / 4.0) * cf;
                // Between 0.8 s and 2.2 s the bolt drops to 35% in alternate quarter-second slots,
                // starting with the slot from 0.75 s.
                if (t > 0.8 && t < 2.2 && (int) (t * 4) % 2 == 1) a *= 0.35f;

                double ang = RoutineFx.hash(s, 1) * Math.PI * 2;
                // Strikes land 2.4 to 6.9 units from the centre.
                double d = 2.4 + 4.5 * RoutineFx.hash(s, 2);
                double[] ground = { x + Math.cos(ang) * d, gy, z + Math.sin(ang) * d };
                // The top sits 13 to 17 units up, offset horizontally by a seeded amount scaled by
                // 2.
                double[] top = { ground[0] + RoutineFx.sgn(s, 3) * 2.0,
                                 gy + 13.0 + 4.0 * RoutineFx.hash(s, 4),
                                 ground[2] + RoutineFx.sgn(s, 5) * 2.0 };
                double iw = RoutineFx.inkW(c, ground[0], ground[1] + 3, ground[2], 0.03);
                inkBolt(c, top, ground, s, 0.07, color, inkC, a, iw, c.detail >= 2 ? 1 : 2);

                // For the first two seconds the impact flashes and its ring widens from 0.3 to
                // 1.5.
                if (t < 2.0) {   // ground impact: flash and ring
                    Draw3D.flare(c, c.add, ground[0], ground[1] + 0.2, ground[2], 1.6, 0xFFFFFF, a);
                    Draw3D.band(c, c.add, Frame.at(ground[0], ground[1] + 0.04, ground[2]),
                        0.3 + t * 0.6, 0.2, color, a);
                }
            }
            // One big bolt onto the wearer's head at B-2.
            double t = age - (B - 2.0);
            // The head strike lasts five seconds, fading linearly, and uses a fixed seed so it
            // looks the same in every frame.
            if (t >= 0 && t < 5) {
                float a = (float) (1 - t / 5.0) * cf;
                long s = Noise.mixSeed(seed, 3999);
                double[] head = { x, headY, z };
                double[] top = { x + RoutineFx.sgn(s, 1) * 1.5, headY + 14,
                                 z + RoutineFx.sgn(s, 2) * 1.5 };
                inkBolt(c, top, head, s, 0.11, color, inkC, a, RoutineFx.inkW(c, x, headY + 3, z, 0.035),
                    c.detail >= 2 ? 1 : 3);
                Draw3D.flare(c, c.add, head[0], head[1], head[2], 2.4, 0xFFFFFF, a);
            }
        }
    }

    // ══ BURST: form reveal ═════════════════════════════════════════════════

    public static final class Burst extends Effect3D {
        private final int who;
        private final double x, y, z, gy, height, width;
        private final int color, oldColor;
        private final byte style;
        private final int flags;
        private final long seed;
        private final Look look;

        public Burst(double start, int entityId, double x, double y, double z, double groundY,
                     double height, double width, int color, int oldColor, byte style,
                     int flags, long seed) {
            // The burst always lives 40 seconds from its start.
            super(start, 40);
            this.who = entityId;
            this.x = x; this.y = y; this.z = z; this.gy = groundY;
            // Height and width are floored at 0.5 and 0.3 so a tiny body still gets a visible
            // burst.
            this.height = Math.max(0.5, height); this.width = Math.max(0.3, width);
            this.color = color & 0xFFFFFF; this.oldColor = oldColor & 0xFFFFFF;
            this.style = style; this.flags = flags; this.seed = seed;
            this.look = Look.of(style, flags);
            this.fadeOut = 4.0;
        }

        @Override public double distSq(Ctx c) { return c.distSq(x, y + height * 0.5, z); }

        @Override public void render(Ctx c, double age) {
            float cf = cutFade(c);
            if (cf <= 0.01f) return;
            // follow the living body when available, else the spawn position
            Body b = c.body(who);
            // Follows the live body when it exists, otherwise the spawn position; the ground
            // height stays the spawn value.
            double bx = b != null ? b.x : x, by = b != null ? b.y : y,
                bz = b != null ? b.z : z;
            final double H = height, W = width;
            final double chest = by + H * 0.6;
            final int inkC = RoutineFx.ink(color);
            final int bright = Pal.light(color, 0.55f);
            final double iw = RoutineFx.inkW(c, bx, chest, bz, 0.035);
            final Look l = look;
            final boolean calm = l.calm;
            // Self-dimming is applied to the body-centred pieces and twice to the pillar alpha.
            float dim = RoutineFx.selfDim(c, who);

            // ── flash at the chest ──
            if (age < 5) {
                // The chest flash fades linearly over five seconds; calm styles skip the
                // starburst.
                float f = (float) (1 - age / 5.0) * cf;
                Draw3D.flare(c, c.add, bx, chest, bz, 4.5, 0xFFFFFF, f);
                Draw3D.flare(c, c.add, bx, chest, bz, 7.5, color, f * 0.7f);
                if (!calm) Draw3D.starburst(c, c.add, bx, chest, bz, 4.0 + age, 18,
                    color, f, seed * 0.1, seed);
            }
            // ── body glow, white turning to the form color ──
            double flash = Math.exp(-age * 0.3);
            // The glow mixes from white to the form color over eight seconds while its strength
            // decays as exp(-0.3 age).
            FormRevealFx.bodyGlow(c, bx, by, bz, H, W,
                Pal.mix(0xFFFFFF, color, (float) Draw3D.clamp01(age / 8.0)),
                (float) (0.9 * flash) * cf * dim);

            // ── head flash ──
            if (age < 8) {
                // The head flash fades over eight seconds at 95% of the body height, with a slowly
                // widening starburst.
                float hf = (float) (1 - age / 8.0) * cf * dim;
                double hy = by + H * 0.95;
                Draw3D.flare(c, c.add, bx, hy, bz, 1.4, 0xFFFFFF, hf);
                Draw3D.starburst(c, c.add, bx, hy, bz, 1.6 + age * 0.25, 10,
                    bright, hf, seed * 0.7, seed + 5);
            }
            // ── light pillar shooting up and narrowing ──
            if (age < 14) {
                // Over 14 seconds the pillar narrows from 0.86 to 0.06, or 0.61 for calm styles,
                // while its alpha falls with 1 - k squared.
                double k = age / 14.0;
                double R = (calm ? 0.55 : 0.8) * (1 - Draw3D.easeIn(k)) + 0.06;
                // The pillar shoots up to 70 units over roughly its first three seconds.
                FormRevealFx.lightColumn(c, bx, gy, bz, R, 70 * Draw3D.easeOut(age / 3.0),
                    color, cf * dim * dim * (float) (1 - k * k), iw);
            }
            // ── shockwave ──
            double dk = Draw3D.clamp01(age / 13.0);
            // The shockwave fades linearly over 13 seconds and everything in this block depends on
            // it being visible.
            float da = (float) (1 - dk) * cf;
            if (da > 0.01f) {
                // Its radius grows from 0.6 to 5.2, or 4.6 for calm styles.
                double dr = (calm ? 4.0 : 4.6) * Draw3D.easeOut(dk) + 0.6;
                Frame.at(bx, gy, bz);
                // shells are skipped while the camera is inside them
                boolean inside = c.distSq(bx, gy, bz) < dr * dr * 2;
                // Calm styles get three stacked ground rings, each 25% smaller and fainter; other
                // styles get two shells plus a ground band.
                if (calm) {
                    // three stacked ground rings
                    for (int i = 0; i < 3; i++) {
                        double ri = dr * (1 - 0.25 * i);
                        Frame base = Frame.at(bx, gy + 0.03 + i * 0.01, bz);
                        Draw3D.band(c, c.add, base, ri, 0.35, i == 0 ? bright : color,
                            da * (1 - 0.25f * i));
                    }
                } else {
                    if (!inside) {
                        // Shell alpha falls with da squared, so the shells fade faster than the
                        // ground band.
                        Draw3D.shell(c, c.add, bx, chest, bz, dr * 1.15,
                            RoutineFx.glowOf(color), 0, 0.4f * da * da, 0.25f);
                        Draw3D.shell(c, c.add, bx, chest, bz, dr * 0.85,
                            bright, 0, 0.22f * da * da, 0.4f);
                    }
                    Frame base = Frame.at(bx, gy + 0.03, bz);
                    Draw3D.band(c, c.add, base, dr - 0.2, 0.5, color, da);
                    Draw3D.band(c, c.add, base, dr - 0.2, 0.14, 0xFFFFFF, da * 0.8f);
                }
                // the former color blown outward as shell and ground ring
                if (oldColor != color && oldColor != 0 && age < 9 && !inside) {
                    // The former color, when set and different, blows out as a shell up to 8.3 and
                    // a ground ring up to 14 over nine seconds, fading quadratically.
                    double ok = Draw3D.clamp01(age / 9.0);
                    float oa = (float) ((1 - ok) * (1 - ok)) * cf;
                    Draw3D.shell(c, c.add, bx, chest, bz,
                        0.8 + 7.5 * Draw3D.easeOut(ok), RoutineFx.glowOf(oldColor),
                        0, 0.7f * oa, 0.35f);
                    Draw3D.band(c, c.add, Frame.at(bx, gy + 0.04, bz),
                        1.0 + 13.0 * Draw3D.easeOut(ok), 0.6, oldColor, oa);
                }
                // ── expanding shell at the chest, skipped while the camera is inside it ──
                double sk = Draw3D.clamp01(age / 6.0);
                // The chest shell grows from 0.6 to 4.0 over six seconds and is drawn only while
                // the camera is outside its radius.
                double br = 0.6 + 3.4 * Draw3D.easeOut(sk);
                if (sk < 1.0 && c.distSq(bx, chest, bz) > br * br) {
                    Draw3D.shell(c, c.add, bx, chest, bz, br,
                        RoutineFx.glowOf(color), 0,
                        (float) (1 - sk) * 0.8f * cf, 0.3f);
                }
            }
            // ── wide ground wave ──
            double wk = Draw3D.clamp01(age / 10.0);
            // A separate ground wave spreads from radius 1 to 12 over ten seconds.
            if (wk < 1) {
                double rs = 1.0 + 11.0 * Draw3D.easeOut(wk);
                float wa = (float) (1 - wk) * cf;
                Frame gw = Frame.at(bx, gy + 0.05, bz);
                Draw3D.band(c, c.add, gw, rs, 0.7, color, wa);
                Draw3D.band(c, c.add, gw, rs * 0.99, 0.2, 0xFFFFFF, wa); // hot core edge
            }
            // ── rising energy rings, staggered ──
            for (int i = 0; i < 3; i++) {
                // Three rings start at 2 s, 5 s and 8 s and each lasts 12 s.
                double t = age - (2 + i * 3);
                if (t < 0 || t > 12) continue;
                double k = t / 12.0;
                double ry = by + H * (0.05 + 1.3 * Draw3D.easeOut(k));
                double rr = (W * 0.5 + 0.5) * (1 + 1.4 * k) + i * 0.1;
                // The sine peaks around k = 0.43 and reaches zero at k of about 0.87, staying zero
                // for the rest of the ring's life.
                float ra = (float) Math.sin(Math.PI * Math.min(1, k * 1.15)) * cf * dim;
                // Each ring is tilted by 7 times a seeded sign value around the x axis.
                Frame rf = Frame.at(bx, ry, bz).rotX(RoutineFx.sgn(seed, i) * 7);
                Draw3D.band(c, c.add, rf, rr, 0.28, color, ra);
                Draw3D.band(c, c.add, rf, rr, 0.08, 0xFFFFFF, ra);
            }
            // ── golden style: cocoon debris flying off ──
            if (l.cocoon) {
                if (age < 20) {
                    float sa = (float) (1 - age / 20.0) * cf;
                    int ns = c.detail >= 2 ? 8 : 20;
                    for (int i = 0; i < ns; i++) {
                        long s = Noise.mixSeed(seed, i + 800);
                        // The directions get a 0.3 upward bias before normalising, so debris
                        // mostly flies up and out.
                        double[] d = Frame.norm(RoutineFx.sgn(s, 0), RoutineFx.sgn(s, 1) * 0.6 + 0.3,
                            RoutineFx.sgn(s, 2));
                        // Pieces start just outside the body and move out at 0.5 to 1 unit per
                        // second.
                        double dist = W * 0.5 + 0.5 + (0.25 + 0.25 * RoutineFx.hash(s, 3)) * age * 2.0;
                        // The -0.01 age squared term pulls the pieces down, by 4 units at 20 s,
                        // while they tumble.
                        Frame f = Frame.at(bx + d[0] * dist,
                            chest + d[1] * dist - 0.01 * age * age, bz + d[2] * dist)
                            .rotY(age * 30 + i * 40).rotX(age * 20 + i * 15);
                        double sz = 0.15 + 0.15 * RoutineFx.hash(s, 4);
                        RoutineFx.inkedPlane(c, f, new double[] { -sz, -sz * 0.6,
                            sz, -sz * 0.4, sz * 0.1, sz }, Pal.light(color, 0.4f),
                            inkC, sa, iw, 0.9f);
                    }
                }
            }
        }
    }

    // ── debris helpers ─────────────────────────────────────────────────────

    /** Rubble tone: grey slightly tinted toward the form color. */
    static int rockColor(int color, long s) {
        // A grey between the two tones picked by the hash, then moved 6% toward a darkened form
        // color so rubble matches the effect.
        return Pal.mix(Pal.mix(0x9A9A9A, 0x6C6C6C, Noise.hash(s) * 0.6f),
            Pal.dark(color, 0.35f), 0.06f);
    }

    // ── rocks ──────────────────────────────────────────────────────────────

    /** Rubble rising and orbiting during the charge, thrown outward at the burst. */
    public static final class Rocks extends Effect3D {
        private final double x, gy, z, burstAt, reach;
        private final int color, count;
        private final long seed;

        public Rocks(double start, double x, double groundY, double z, double burstAt,
                     double life, int color, int count, double reach, long seed) {
            super(start, life);
            this.x = x; this.gy = groundY; this.z = z;
            this.burstAt = Math.max(4, burstAt);
            this.color = color & 0xFFFFFF;
            // Count is clamped to 1..40 before detail reductions in drawRocks.
            this.count = Math.max(1, Math.min(40, count));
            // Reach is at least 1 so rocks never orbit right at the centre.
            this.reach = Math.max(1, reach);
            this.seed = seed;
            fadeOut = 4.0;
        }

        @Override public double distSq(Ctx c) { return c.distSq(x, gy + 1, z); }

        @Override public void render(Ctx c, double age) {
            drawRocks(c, x, gy, z, age, burstAt, life, color, count, reach, seed, cutFade(c));
        }
    }

    /** Draws the rocks: orbiting and rising before the burst, thrown and landing
     *  after it, sinking into the ground over the last 10 s of life. */
    static void drawRocks(Ctx c, double x, double gy, double z, double age,
                           double burstAt, double life, int color, int count,
                           double reach, long seed, float cf) {
        final double B = burstAt;
        // Detail trims the count: 30 rocks become 10 at detail 2 or more, 20 at detail 1; the
        // floors 3 and 4 apply to small counts.
        final int n = c.detail >= 2 ? Math.max(3, count / 3)
            : c.detail == 1 ? Math.max(4, count * 2 / 3) : count;
        RoutineFx.ink(Pal.mix(color, 0x4A4038, 0.5f));
        RoutineFx.inkW(c, x, gy + 1, z, 0.03);
        // Sink goes from 0 to 1 over the last 10 seconds of life and lowers landed rocks by 2.5
        // times their size.
        final double sink = Draw3D.easeIn(Draw3D.clamp01((age - (life - 10.0)) / 10.0));
        // Rocks take 14 seconds to reach their hover height.
        final double tWave = 14.0;   // rise time in seconds
        // Gravity in units per second squared for the throw after the burst.
        final double grav = 0.045;
        // Dust puffs are collected through the loop and drawn in one cloud call at the end.
        List<double[]> puffs = new ArrayList<>();   // {x,y,z,size}
        for (int i = 0; i < n; i++) {
            long s = Noise.mixSeed(seed, i + 2000);
            // Each rock is born at a hashed time in the first 55% of the charge and is skipped
            // until then.
            final double born = RoutineFx.hash(s, 0) * B * 0.55;   // staggered over the first half of the charge
            double t = age - born;
            if (t < 0) continue;
            double px, py, pz, rx, ry;
            double th0 = RoutineFx.hash(s, 1) * Math.PI * 2;
            double r0 = reach * (0.45 + 0.55 * RoutineFx.hash(s, 2));
            final double hover = 0.5 + 2.3 * RoutineFx.hash(s, 3);
            // Multiplying two hashes skews sizes toward the small end of 0.08 to 0.24.
            double size = 0.08 + 0.16 * RoutineFx.hash(s, 4)
                * RoutineFx.hash(s, 5);   // skewed small
            if (age < B) {
                double rise = Draw3D.easeOut(t / tWave);
                double k = age / B;
                // orbit speeding up toward the burst, direction per rock
                final double th = th0 + (0.01 + 0.05 * k * k) * t
                    * (RoutineFx.hash(s, 6) > 0.5 ? 1 : -1);
                // Orbit speed is 0.01 + 0.05 k squared times elapsed time, reaching 0.06 at the
                // burst, with a small vertical bob; in the last quarter of the charge a seeded
                // jitter re-rolls three times a second, growing to 0.04.
                double bob = Math.sin(age * 0.25 + i) * 0.08;
                // shaking in the last quarter of the charge
                double shake = k > 0.75 ? RoutineFx.sgn(s, (int) (age * 3)) * 0.04 * (k - 0.75) * 4 : 0;
                px = x + Math.cos(th) * r0 + shake;
                pz = z + Math.sin(th) * r0 - shake;
                py = gy + size + hover * rise + bob;
                rx = t * (4 + 6 * RoutineFx.hash(s, 7)) + i * 37;
                ry = t * (3 + 5 * RoutineFx.hash(s, 8));
                // dust puff where the rock lifted off
                if (t < 4 && c.detail < 2)
                    puffs.add(new double[] { x + Math.cos(th0) * r0, gy + 0.15,
                        z + Math.sin(th0) * r0, 0.16 * (1 - t / 4) + 0.05 });
                // A glow under each rising rock grows with its rise.
                Draw3D.flare(c, c.add, px, py - size - 0.05, pz,
                    size * 2.5 + 0.12, color, 0.35f * cf * (float) rise);
            } else {
                // At the burst the angle uses the full 0.06 orbit speed and the height the eased
                // hover reached, matching the pre-burst path at age B apart from the bob and
                // shake.
                double tb = age - B;
                // ballistic throw outward from the position held at the burst
                double th = th0 + 0.06 * (B - born)
                    * (RoutineFx.hash(s, 6) > 0.5 ? 1 : -1);
                double h0 = hover * Draw3D.easeOut((B - born) / tWave);
                double vh = 0.35 + 0.4 * RoutineFx.hash(s, 9);
                double vu = 0.18 + 0.3 * RoutineFx.hash(s, 10);
                // tl solves h0 + size + vu t - grav t^2 / 2 = 0; vu 0.18, h0 1 and size 0.1 give
                // (0.18 + 0.3625) / 0.045, about 12.1 s.
                double tl = (vu + Math.sqrt(vu * vu + 2 * grav * (h0 + size))) / grav;   // landing time
                double tf = Math.min(tb, tl);
                // Height is clamped at zero before tl, so for that short span the rock keeps
                // moving outward at ground level.
                double h = Math.max(0, h0 + vu * tf - 0.5 * grav * tf * tf);
                // Horizontal travel and spin stop at tl; with vh 0.35 that rock ends about 4.2
                // units past its orbit radius.
                px = x + Math.cos(th) * (r0 + vh * tf);
                pz = z + Math.sin(th) * (r0 + vh * tf);
                py = gy + size + h
                    - sink * size * 2.5;
                // Spin continues from the angle held at the burst and freezes once the rock lands.
                rx = (B - born) * (4 + 6 * RoutineFx.hash(s, 7)) + i * 37 + tf * 25;
                ry = (B - born) * (3 + 5 * RoutineFx.hash(s, 8)) + tf * 19;
            }
            Frame f = Frame.at(px, py, pz).rotY(ry).rotX(rx);
            double sx = size * (0.8 + 0.5 * RoutineFx.hash(s, 11));
            double sz = size * (0.7 + 0.5 * RoutineFx.hash(s, 12));
            // Rocks fade as the camera comes within about 1.3 units and are skipped when almost
            // fully faded.
            float near = (float) RoutineFx.smooth(0.45, 1.3, Math.sqrt(c.distSq(px, py, pz)));
            if (near <= 0.03f) continue;
            Draw3D.box(c, c.solid, f, -sx, -size * 0.75, -sz, sx, size * 0.75, sz,
                rockColor(color, s),
                near, 0);
        }
        // Puffs exist only for rocks in their first four seconds before the burst at detail below
        // 2.
        if (!puffs.isEmpty())
            RoutineFx.cloud(c, puffs.toArray(new double[0][]), 0xEFE9E1, 0xB0A79C, 0xB0A79C,
                cf, 0.0);
    }

}
