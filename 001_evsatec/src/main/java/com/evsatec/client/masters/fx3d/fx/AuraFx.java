/*
 * Draws an energy aura around a body that is looked up by entity id on every frame, in one of
 * three families: a layered flame aura for FIRE, DARK and any unlisted style, a hollow plume for
 * DIVINE, and a silver-blue silhouette flame for UI_SIGN and UI_MASTERED. render fades the effect,
 * low-pass filters `power` and `charge` using the time elapsed since its previous call, derives a
 * palette and then hands off to heat, ultraHeat or the flame layers. Particle layers hash the
 * per-instance seed with a salt and a cycle index, so each particle keeps its placement for one
 * cycle and reshuffles when its phase wraps. The public fields may be changed between frames, and
 * callers extend the lifetime with keep. Helpers use fewer elements when `c.detail` is 2 or more.
 */
package com.evsatec.client.masters.fx3d.fx;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;
import com.evsatec.client.masters.fx3d.Sink;

/**
 * Ki aura rising from an anchored, currently-rendered body.
 */
public final class AuraFx extends Effect3D {

    /**
     * Style selectors read by render: the two UI values go to ultraHeat, DIVINE goes to heat, DARK
     * changes colors and the glow sink, and FIRE or any other value takes the plain flame path.
     */
    public static final int FIRE = 0;
    public static final int DIVINE = 1;
    public static final int DARK = 2;
    public static final int UI_SIGN = 3;
    public static final int UI_MASTERED = 4;

    /**
     * Entity id used by render and distSq to fetch the body each frame, and also copied into the
     * base anchor.
     */
    private final int entity;
    /**
     * Its low 8 bits set a per-entity time offset in render, and the full value salts every Noise
     * hash so two auras never move in lockstep.
     */
    private final long seed;

    /** Ki color RGB (base). */
    public int color;
    /** Secondary color; 0 means derive from color. */
    public int color2;
    /** FIRE, DIVINE, DARK, UI_SIGN or UI_MASTERED. */
    public int style;
    /** Target intensity; smoothed before use. */
    public float power = 1f;
    /** 0..1 charge ramp. The smoothed version follows it to avoid pops. */
    public float charge = 0f;
    /**
     * Written only in render, at a rate of 0.24 per time unit, and passed to ultraHeat as the
     * charge level.
     */
    private float smoothCharge = 0f;
    /** Lightning color; 0 disables bolts. */
    public int bolts;
    /** First-person view: skip most layers so the view stays clear. */
    public boolean selfView;
    /** Authored override for the aura size; <=0 falls back to height size. */
    public double sizeOverride;

    /**
     * Starts at 1 to match the default `power`, so an aura left at default power does not ramp up
     * on its first frames.
     */
    private float smoothPower = 1f;
    /**
     * A negative value marks "never rendered", which makes the first render use a zero time step
     * instead of a huge one.
     */
    private double lastTime = -1;

    /**
     * Sets the base start and passes 10.0 to the superclass, masks both colors to 24-bit RGB,
     * anchors the effect to the entity and sets an 8-unit fade-out.
     */
    public AuraFx(double start, int entity, int color, int color2, int style, long seed) {
        super(start, 10.0);
        this.entity = entity;
        this.anchor = entity;
        // Masking drops any alpha byte, so callers may pass ARGB values; for example 0xFF33AAFF is
        // stored as 0x33AAFF.
        this.color = color & 0xFFFFFF;
        this.color2 = color2 & 0xFFFFFF;
        this.style = style;
        this.seed = seed;
        this.fadeOut = 8.0;
    }

    /** Keep-alive: extend the lifetime. */
    public void keep(double now) {
        // Raises the lifetime so the effect runs at least 8 more units past `now`, and never
        // shortens it. Example: start 100, life 10, now 105 gives 105 - 100 + 8 = 13, so life
        // becomes 13; a later call at now 103 leaves it at 13.
        this.life = Math.max(life, now - start + 8.0);
    }

    /**
     * Measures distance to the body's center height instead of its feet, and returns 1e9 when the
     * body is gone so the effect sorts as very far away.
     */
    @Override
    public double distSq(Ctx c) {
        Body b = c.body(entity);
        if (b == null) return 1e9;
        return c.distSq(b.x, b.cy(), b.z);
    }

    /**
     * Bails out early for a missing or dead body or a near-zero fade, and in that case the
     * smoothing state is not advanced. Otherwise it computes size and phase once and passes them,
     * with the palette, to the style-specific drawing routines.
     */
    @Override
    public void render(Ctx c, double age) {
        Body b = c.body(entity);
        if (b == null || !b.alive) return;
        // Combines the age-based fade-in and fade-out (6.0 and 8.0 are passed to Draw3D.fade) with
        // the base class cut fade, and skips all drawing below 0.01 alpha.
        float a = Draw3D.fade(age, life, 6.0, 8.0) * cutFade(c);
        if (a <= 0.01f) return;

        // Low-pass the target power and charge for slower form changes.
        double dt = lastTime < 0 ? 0 : Math.max(0, Math.min(5.0, c.time - lastTime));
        lastTime = c.time;
        // First-order smoothing whose rate grows with dt and is capped at 1. Example: smoothPower
        // 1, power 3, dt 1 gives 1 + 2 * 0.15 = 1.3; with dt 5 the factor is 0.75, giving 2.5.
        smoothPower += (power - smoothPower) * Math.min(1, dt * 0.15);
        smoothCharge += (charge - smoothCharge) * Math.min(1, dt * 0.24);
        // The 0.4 floor keeps every size and speed term that scales with pw from collapsing when
        // power is set near zero.
        float pw = Math.max(0.4f, smoothPower);

        // Size is one unit for a 1.8-tall body and scales with height, with a 0.6 floor: height
        // 0.9 gives 0.5, which is raised to 0.6. A positive override replaces both.
        double size = sizeOverride > 0 ? sizeOverride : Math.max(0.6, b.height / 1.8);
        // Animation time runs at 1/20 of context time, and the seed adds an offset of up to 255 *
        // 0.13 = 33.15 so auras on different entities are out of phase.
        double t = c.time / 20.0 + (seed & 0xFF) * 0.13; // per-entity phase

        // --- UI signature/mastered aura ---
        if (style == UI_SIGN || style == UI_MASTERED) {
            // UI styles take smoothCharge instead of pw as their main driver and return here, so
            // none of the flame layers below are drawn for them.
            ultraHeat(c, b, size, a, pw, smoothCharge, t, style == UI_MASTERED);
            return;
        }

        // Only DIVINE and DARK change the palette; every other non-UI style uses the plain flame
        // colors.
        boolean divineAlt = style == DIVINE;
        boolean darkAlt = style == DARK;

        // Palette: cA is the vivid main color, cB uses color2 or else a lightened base, cTip is a
        // light highlight, and cRim, cMid and cHot pick per-style edge, body and hot colors from
        // these.
        int base = color;
        int cA = Pal.vivid(base);                      // main
        int cB = color2 == 0 ? Pal.light(base, 0.45f) : color2; // secondary
        int cTip = darkAlt ? Pal.light(cA, 0.25f) : Pal.light(base, divineAlt ? 0.85f : 0.7f);
        int cRim = divineAlt ? divineOuter(base, cB) : darkAlt ? Pal.dark(cA, 0.2f) : cA;
        int cMid = divineAlt ? Pal.mix(cRim, 0xFFFFFF, 0.32f) : darkAlt ? cA : Pal.mix(base, cA, 0.5f);
        int cHot = divineAlt ? Pal.light(Pal.mix(base, cRim, 0.12f), 0.86f) : cTip;

        // --- divine aura: heat plume with a transparent center ---
        if (divineAlt) {
            // The divine aura is drawn entirely by heat, which takes the rim, mid and hot colors
            // computed above.
            heat(c, b, size, a, pw, t, cRim, cMid, cHot);
            return;
        }

        // DARK routes its glow through the alpha sink instead of the additive one, so its darker
        // tones are blended over the scene rather than summed onto it.
        Sink glowSink = darkAlt ? c.alpha : c.add;

        // In self view the body layers are skipped entirely; only a reduced set of motes below is
        // drawn, so the camera inside the body is not flooded.
        if (!selfView) {
            // Soft glow blobs over the body's main volumes.
            silhouette(c, glowSink, b, size, divineAlt ? Pal.mix(cRim, 0xFFFFFF, 0.1f) : cHot,
                    a * (divineAlt ? 0.30f : darkAlt ? 0.32f : 0.22f) * Math.min(1.3f, pw));

            // Broad soft glow around the torso.
            Draw3D.soft(c, glowSink, b.x, b.y + b.height * 0.55, b.z,
                    1.05 * size * (0.9 + 0.15 * pw), divineAlt ? cRim : cA,
                    a * (divineAlt ? 0.16f : darkAlt ? 0.2f : 0.1f), 0.35f, seed + 40);

            // Continuous aura sheet forming a readable outer envelope.
            if (!divineAlt) {
                // Shell height grows with power: pw 1 gives 1.08, pw 2 gives 1.28, and the pw
                // floor of 0.4 gives 0.96.
                double shellTall = 1.08 + 0.2 * (pw - 1.0);
                shell(c, glowSink, b, size, 0.74 * size * (0.92 + 0.12 * pw), shellTall,
                        cA, base, a * (darkAlt ? 0.35f : 0.38f), t, 1.15 * pw, 1.35, 0);
            }

            // Rising tongues climbing the body.
            double speed = divineAlt ? 0.85 : 1.15 * pw;
            // First of two strand passes. The trailing salts (11 here, 23 in the next pass) give
            // the two passes independent random streams, so their tongues do not coincide.
            strands(c, glowSink, b, size, divineAlt ? Pal.mix(cHot, cMid, 0.5f) : cHot,
                    divineAlt ? cRim : cMid, divineAlt ? Pal.dark(cRim, 0.15f) : cRim,
                    a * (darkAlt ? 0.75f : 1.0f), t, divineAlt ? 70 : 58, speed,
                    (divineAlt ? 1.4 : 1.25) * (0.85 + 0.25 * pw),
                    divineAlt ? 1.8 : 1.5, divineAlt ? 0.05 : 0.02, 11);

            // Faster, tighter strokes with a white base.
            strands(c, glowSink, b, size, 0xFFFFFF, cHot, cMid, a * (darkAlt ? 0.4f : 0.85f),
                    t + 1.3, divineAlt ? 36 : 30, speed * 1.2, 0.6, 1.1, -0.03, 23);

            // Curling wisps.
            wisps(c, b, size, cRim, cHot, a * (divineAlt ? 0.55f : 0.75f), t,
                    divineAlt ? 8 : 12, divineAlt ? 0.6 : 1.0 * pw);

            // Emissive ground pool.
            ground(c, b, size, divineAlt ? cRim : cA, a, t, pw);
        }

        // Bright flecks rising near the body.
        motes(c, b, size, cHot, divineAlt ? cMid : cA, a * (selfView ? 0.5f : 1f), t,
                selfView ? 6 : divineAlt ? 26 : 22, divineAlt ? 0.75 : 1.0 * pw, divineAlt);
        // The divine-only shafts and twinkles also require a non-self view.
        if (divineAlt && !selfView) {
            shafts(c, b, size, cMid, a * 0.7f, t);
            twinkles(c, b, size, Pal.light(cMid, 0.5f), a, t);
        }

        // A nonzero `bolts` value is both the enable flag and the lightning color.
        if (bolts != 0 && !selfView) bolts(c, b, size, bolts, a, c.time);
    }

    /**
     * Squares a value; used for the ellipse projection in strands.
     */
    private static double sq(double v) { return v * v; }

    /** Outer color for the divine aura: desaturated or bluish sources are blended
     *  toward violet, others use the vivid source color. */
    static int divineOuter(int base, int secondary) {
        // Picks the secondary color when set, otherwise the base color. Saturation is (max - min)
        // / max, with black treated as zero saturation to avoid dividing by zero.
        int src = secondary != 0 ? secondary : base;
        float r = Pal.r(src), g = Pal.g(src), b = Pal.b(src);
        float mx = Math.max(r, Math.max(g, b));
        float mn = Math.min(r, Math.min(g, b));
        float sat = mx <= 0f ? 0f : (mx - mn) / mx;
        // Because && binds tighter than ||, this reads sat < 0.45 OR (blue is the largest
        // channel). Example: mid gray has sat 0 and is mixed 65% toward the fixed violet; pure red
        // has sat 1 and a smaller blue channel, so it returns vivid red unchanged.
        boolean desaturated = sat < 0.45f || b >= r && b >= g;
        return desaturated ? Pal.mix(Pal.vivid(src), 0x6E4BFF, 0.65f) : Pal.vivid(src);
    }

    // --- divine aura ---

    /**
     * Divine aura: big hollow camera-facing sheets with additive inner rays.
     * Additive rays and soft cards give volume, radial alpha gives transparency.
     */
    private void heat(Ctx c, Body b, double size, float a, float pw,
                              double t, int cRim, int cMid, int cHot) {
        // k maps power from 0.55..1.9 onto 0..1 and then drives sizes, counts and alphas. Example:
        // pw 1 gives (1 - 0.55) / 1.35 = 0.333, grow becomes 0.85 + 0.65 * 0.333 = 1.07, and
        // lightTongues draws 3 + 1 = 4 tongues.
        float k = (float) Draw3D.clamp01((pw - 0.55f) / 1.35f);
        double grow = 0.85 + 0.65 * k;
        float life = 0.6f + 0.6f * k;
        // Slow breathing with a faster overtone.
        float pulse = (float) (0.88 + 0.12 * Math.sin(t * 2.3) + 0.05 * Math.sin(t * 5.1 + 1.3));
        // Both plume colors pull the rim color toward fixed blue-violet values, so every divine
        // aura leans blue whatever its source color.
        int plumeRim = Pal.mix(cRim, 0x5A6CFF, 0.55f);
        int plumeShadow = Pal.mix(cRim, 0x4A3CFF, 0.3f);

        // Self-view keeps a few soft streaks only.
        if (selfView) {
            // Self view draws only streaks, 4 at k = 0 and up to 10 at k = 1, at reduced alpha.
            streaks(c, b, size, cHot, plumeRim, a * 0.45f, t,
                    4 + (int) (6 * k), 0.5 + 0.8 * k);
            return;
        }

        double height = b.height;
        // Horizontal direction from the camera to the body.
        double lx = b.x - c.cx, lz = b.z - c.cz;
        double lm = Math.sqrt(lx * lx + lz * lz);
        if (lm < 0.0001) { lx = 0; lz = 1; lm = 1; }
        lx /= lm; lz /= lm;

        // Clearance pushes the plume center away from the camera so the sheets sit behind the body
        // as seen from the viewer. Example: k 0.333 and size 1 give 0.38 units.
        double clearance = (0.34 + 0.12 * k) * size;
        double cx = b.x + lx * clearance, cz = b.z + lz * clearance;
        // Each row: height fraction, radius, alpha weight.
        double[][] sheets = {
                {0.93, 0.72, 0.9}, {0.74, 1.00, 1.0}, {0.54, 0.92, 0.95},
                {0.33, 0.78, 0.85}, {0.12, 0.66, 0.7}
        };

        // The outer plume. Alpha follows a smooth radial curve, so the
        // boundary has no hard edge.
        for (double[] s : sheets) {
            // Alpha-blended pass using curve 1.4, so alpha falls from full at the center of each
            // disc to zero at its edge.
            glowDisc(c, c.alpha, cx, b.y + height * s[0], cz, s[1] * size * grow * 0.85,
                    plumeRim, a * (0.55f + 0.2f * k) * pulse * (float) s[2], 1.4);
        }
        // Inner bands with the same transparent falloff, but a whitened core.
        for (double[] s : sheets) {
            // Additive pass over the same discs with a slightly whitened color and a steeper 1.5
            // curve, brightening the middle of each sheet.
            glowDisc(c, c.add, cx, b.y + height * s[0], cz, s[1] * size * grow * 0.85,
                    Pal.mix(plumeRim, 0xFFFFFF, 0.15f),
                    a * (0.28f + 0.22f * k) * pulse * (float) s[2], 1.5);
        }
        // One large faint additive disc set back 1.6 times the clearance at 58% body height,
        // giving a haze behind the whole plume.
        glowDisc(c, c.add, b.x + lx * clearance * 1.6, b.y + height * 0.58, b.z + lz * clearance * 1.6,
                1.45 * size * grow, plumeShadow, a * (0.14f + 0.14f * k) * pulse, 1.8);

        // Passes the camera-to-body direction as the basis, so lightTongues places tongues on the
        // flanks as seen from the viewer.
        lightTongues(c, b, size, plumeRim, a * (0.75f + 0.35f * k), t, 3 + (int) (6 * k),
                0.75 + 0.75 * k, lx, lz);

        orbs(c, b, size, plumeRim, a, t, 3 + (int) (6 * k), 0.6 + 0.8 * k);

        // Rising streaks.
        streaks(c, b, size, cHot, plumeRim, a * (0.45f + 0.35f * k), t,
                3 + (int) (9 * k), 0.55 + 0.9 * k);

        // Sparks around the plume.
        twinkles(c, b, size, Pal.light(plumeRim, 0.5f), a * (0.55f + 0.45f * k), t,
                4 + (int) (6 * k), 0.3 + 0.1 * k);

        if (bolts != 0) bolts(c, b, size, bolts, a, c.time);

        // A subtle grounded pressure wave; stronger power adds expanding rings.
        Frame f = Frame.at(b.x, b.y + 0.03, b.z);
        Draw3D.disc(c, c.add, f, (0.8 + 0.6 * k) * size, Pal.light(plumeRim, 0.3f),
                a * (0.1f + 0.16f * k), plumeRim, 0f);
        // Expanding rings appear only above k 0.3. Each ring's phase runs 0..1 with a 0.5 offset
        // between the two, its radius grows from 0.4 to 2.0 times size, and its alpha falls to
        // zero as it expands.
        if (k > 0.3f) {
            for (int i = 0; i < 2; i++) {
                double ph = (t * (0.7 + 0.6 * k) + i * 0.5) % 1.0;
                Draw3D.band(c, c.add, f, (0.4 + 1.6 * ph) * size, 0.16 * size,
                        plumeRim, a * 0.3f * k * (float) (1.0 - ph));
            }
        }
    }

    // --- ultra instinct: detailed silver-blue silhouette flame plus dense energy ---

    private void ultraHeat(Ctx c, Body b, double size, float a, float pw,
                                   float charging, double t, boolean mastered) {
        // Charge, not power, drives this style. The pulse only ranges between 0.90 and 1.00, so
        // the breathing is subtle.
        float k = (float) Draw3D.clamp01(charging);
        // A calm breathing phase.
        float pulse = (float) (0.95 + 0.05 * Math.sin(t * (mastered ? 2.5 : 2.0)));
        // Self view draws only three faint streaks, at 10% alpha.
        if (selfView) {
            streaks(c, b, size, 0xF7FAFF, 0xA8BFEF, a * 0.10f, t, 3, 0.45);
            return;
        }

        // Each pair of values is a mastered and an unmastered palette; mastered colors are
        // brighter and lean more toward blue and violet.
        int clear = mastered ? 0xF9FCFF : 0xE0E8F4;
        int silver = mastered ? 0xC7DAFA : 0xA6BDD9;
        int blue = mastered ? 0x73B9FF : 0x8CA8D7;
        int violet = mastered ? 0xA478EF : 0x8B8FC3;
        // Ignition maps power 0.8..3.5 onto 0..1 but only scales strength between 0.94 and 1.0.
        float ignition = (float) Draw3D.clamp01((pw - 0.8f) / 2.7f);
        float strength = a * pulse * (mastered ? 1.09f : 0.97f)
                * (0.94f + ignition * 0.06f);
        // Forward (sin, -cos) and right (cos, sin) are built from the yaw in degrees; their dot
        // product is zero, so they are perpendicular unit vectors in the ground plane.
        double facingAngle = Math.toRadians(b.bodyYaw);
        double fx = Math.sin(facingAngle), fz = -Math.cos(facingAngle);
        double rx = Math.cos(facingAngle), rz = Math.sin(facingAngle);

        // Soft halos at the body volumes.
        double[] hy = {0.16, 0.40, 0.66, 0.92};
        double[] hr = {0.38, 0.49, 0.52, 0.42};
        // Four dim alpha halos at rising heights, shifted 0.22 size along the facing direction,
        // darken and soften the core before the brighter layers draw over it.
        for (int i = 0; i < hy.length; i++) {
            glowDisc(c, c.alpha, b.x + fx * size * 0.22, b.y + b.height * hy[i],
                    b.z + fz * size * 0.22, size * hr[i], mastered ? 0x707BAA : 0x6D789A,
                    strength * (mastered ? 0.17f : 0.13f), 2.5);
        }

        // Draw order is halos, envelope, petal flames, ribbons, filaments, energy traces, then
        // sparkles and the arc.
        ultraEnvelope(c, b, size, strength, k, t, mastered, silver, blue, violet);
        ultraBodyFlames(c, b, size, strength, k, t, mastered, silver, blue, violet);

        // Ribbons on both sides, four layers each.
        for (int side = -1; side <= 1; side += 2) {
            for (int layer = 0; layer < 4; layer++) {
                ultraRibbon(c, b, size, t, strength, k, mastered, rx, rz, fx, fz,
                        side, layer, blue, violet, clear, silver);
            }
        }

        // Filaments. Reduced detail keeps the curve motion but sacrifices count.
        int fibers = c.detail >= 2 ? (mastered ? 5 : 4) : (mastered ? 12 : 9);
        for (int i = 0; i < fibers; i++) {
            ultraFilament(c, b, size, t, strength, k, mastered, rx, rz, fx, fz,
                    i, clear, silver, i % 3 == 0 ? violet : blue);
        }
        ultraEnergyTraces(c, b, size, strength, k, t, mastered, silver, blue, violet);

        // Mastered always adds a sparkle layer and adds an arc when charge exceeds 0.5 and bolts
        // is nonzero; the unmastered form only sparkles above 0.6 charge.
        if (mastered) {
            twinkles(c, b, size, clear, strength * (0.13f + 0.06f * k), t, 6, 0.10);
            if (k > 0.5f && bolts != 0) {
                ultraArc(c, b, size, t, k, strength * 0.65f, rx, rz, fx, fz);
            }
        } else if (k > 0.6f) {
            twinkles(c, b, size, silver, strength * 0.08f, t, 3, 0.07);
        }
    }

    /**
     * Lathes a closed envelope from the feet up to `top` body heights. The grid is 20 around by 28
     * high at normal detail (12 by 18 at reduced detail), and each cell emits one quad for each of
     * two layers: an outer blue-violet layer and an inner blue-silver one.
     */
    private void ultraEnvelope(Ctx c, Body b, double size, float a, float charge,
                                 double t, boolean mastered, int silver, int blue, int violet) {
        int lat = c.detail >= 2 ? 12 : 20;
        int lon = c.detail >= 2 ? 18 : 28;
        double cap = mastered ? 1.45 : 1.38;
        // Height grows with charge. Example: mastered at charge 1 reaches 1.45 + 1.58 = 3.03 body
        // heights, and at charge 0 it reaches 1.45.
        double top = cap + (mastered ? 1.58 : 1.40) * charge;
        int outer = Pal.mix(blue, violet, mastered ? 0.43f : 0.25f);
        int inner = Pal.mix(blue, silver, 0.52f);
        for (int i = 0; i < lon; i++) {
            double v0 = top * i / lon, v1 = top * (i + 1) / lon;
            for (int j = 0; j < lat; j++) {
                double a0 = Math.PI * 2 * j / lat, a1 = Math.PI * 2 * (j + 1) / lat;
                for (int layer = 0; layer < 2; layer++) {
                    int col = layer == 0 ? outer : inner;
                    // The four vertices walk the cell corners in order (low-left, low-right,
                    // high-right, high-left), which must stay consistent for the quad sink.
                    uiEnvelopeVertex(c, b, size, a, charge, t, mastered, layer, v0, a0, top, col);
                    uiEnvelopeVertex(c, b, size, a, charge, t, mastered, layer, v0, a1, top, col);
                    uiEnvelopeVertex(c, b, size, a, charge, t, mastered, layer, v1, a1, top, col);
                    uiEnvelopeVertex(c, b, size, a, charge, t, mastered, layer, v1, a0, top, col);
                }
            }
        }
    }

    /**
     * Computes one envelope vertex: its radius comes from the body profile plus an offset that
     * keeps it off the body and a flowing wave trough, and its alpha brightens toward the
     * silhouette.
     */
    private void uiEnvelopeVertex(Ctx c, Body b, double size, float a, float charge,
                                  double t, boolean mastered, int layer, double v, double ang,
                                  double top, int col) {
        // sinV is 0 at the feet and at the top and peaks halfway, weighting both wobble and alpha
        // toward the middle height.
        double sinV = Math.max(0, Math.sin(Math.PI * v / top));
        // Taper above the head and toward the feet.
        double stem = v > 1.04 ? Math.pow(Math.max(0, (top - v) / (top - 1.04)), 0.72) : 1;
        // The feet factor ramps 0..1 over the lowest 0.11 body height, closing the envelope at the
        // ground.
        double feet = Math.min(1, v / 0.11);
        double profile = uiUltraProfile(v) * (b.height / 1.8) * stem * Math.sqrt(feet);
        // Root exclusion holds each layer off the body, with the outer layer 0.235 size out and
        // the inner 0.135, so the two layers do not overlap.
        double rootExclusion = (layer == 0 ? 0.235 : 0.135) * size * stem * feet;
        double flow = Math.sin(v * 15.0 - t * (mastered ? 5.1 : 4.1) + ang * 3.0);
        double secondFlow = Math.sin(v * 8.0 + t * 2.0 - ang * 2.0);
        double troughAmp = 0.026 * size * sinV * stem;
        double trough = troughAmp * (0.7 * flow + 0.3 * secondFlow);
        // A floor of 1.4% of size keeps the radius positive even where the taper and the trough
        // would push it to zero or below.
        double root = Math.max(size * 0.014, profile + rootExclusion + trough);
        double x = b.x + Math.cos(ang) * root;
        double z = b.z + Math.sin(ang) * root;
        double y = b.y + b.height * v + size * 0.025 * sinV * Math.sin(t * 3 + ang * 4);
        double rawFacing = Draw3D.facing(c, x, y, z, Math.cos(ang), 0, Math.sin(ang));
        // facing is one minus Draw3D.facing for the outward horizontal normal, so it is larger
        // where the surface turns away from the viewer.
        double facing = 1 - rawFacing;
        // Rim-weighted alpha: surfaces seen edge-on are brighter.
        double silhouette = Math.pow(sinV, 0.53) * Math.max(0.34, feet) * Math.pow(stem, 0.5);
        // Alpha is capped at 0.46 so stacked envelope layers cannot saturate, and higher charge
        // dims it by up to 5%.
        float alpha = (float) Math.min(0.46, a * silhouette
                * (0.32 + 0.68 * facing * facing) * (layer == 0 ? (mastered ? 0.43 : 0.36)
                : (mastered ? 0.22 : 0.18)) * (1 - 0.05 * charge));
        Draw3D.v(c, c.alpha, x, y, z, col, alpha);
    }

    private void ultraBodyFlames(Ctx c, Body b, double size, float a, float charge,
                                 double t, boolean mastered, int silver, int blue, int violet) {
        // Each petal is a 20-point alpha ribbon that starts low on the body and climbs to a
        // varying fraction of `top`.
        int petals = c.detail >= 2 ? 8 : (mastered ? 16 : 12);
        int length = 20;
        double top = (mastered ? 1.48 : 1.40) + charge * (mastered ? 1.48 : 1.32);
        double bodyHeight = b.height;
        double facingAngle = Math.toRadians(b.bodyYaw);
        for (int p = 0; p < petals; p++) {
            // Evenly spaced around the body, starting from the facing direction.
            double ang = facingAngle + Math.PI * 2 * (p + 0.5) / petals;
            // Start heights cycle through four values by petal index: 0.025, 0.09, 0.155 and 0.22
            // body heights.
            double anchor = 0.025 + 0.065 * (p % 4);
            // Reach varies between 79% and 100% of top using sin(p * 2.18), so petal tips end at
            // uneven heights.
            double reach = top * (0.79 + 0.21 * (0.5 + 0.5 * Math.sin(p * 2.18)));
            double phase = p * 1.618;
            double[][] p3 = new double[length][3];
            double[] width = new double[length];
            int[] col = new int[length];
            float[] al = new float[length];
            for (int i = 0; i < length; i++) {
                double u = (double) i / (length - 1);
                double v = anchor + (reach - anchor) * u;
                double taper = Math.pow(Math.max(0, 1 - u), 0.82);
                double sway = Math.sin(v * 10 - t * (mastered ? 6.0 : 4.6) + phase);
                double sway2 = Math.sin(v * 6.5 + t * 2.1 - phase * 0.7);
                double warp = (0.035 * sway + 0.018 * sway2) * Math.sin(Math.PI * u);
                double radius = uiUltraProfile(v) * (bodyHeight / 1.8) + size * (0.18 + 0.015 * sway + 0.012 * sway2);
                // Near the tip the radius blends toward a thin 0.02 size, so each petal closes
                // inward instead of ending out at the hull.
                radius = radius * taper + size * 0.02 * (1 - taper);
                p3[i][0] = b.x + Math.cos(ang + warp) * radius;
                p3[i][1] = b.y + v * bodyHeight;
                p3[i][2] = b.z + Math.sin(ang + warp) * radius;
                // Width follows sin(pi u), which is zero at u = 0 and u = 1, times the taper, so
                // each petal is widest in the lower middle and pinched at both ends.
                width[i] = size * (mastered ? 0.13 : 0.115) * (0.4 + 0.6 * Math.sin(Math.PI * u)) * taper;
                // Every fourth petal starts violet instead of blue, and all petals shift toward
                // silver along their length, mixing 12% to 57%.
                col[i] = Pal.mix(p % 4 == 0 ? violet : blue, silver, (float) (0.12 + 0.45 * u));
                al[i] = a * (mastered ? 0.30f : 0.25f)
                        * (float) ((0.53 + 0.47 * Math.sin(Math.PI * u)) * Math.pow(taper, 0.58));
            }
            Draw3D.ribbon(c, c.alpha, p3, width, col, al);
        }
    }

    private void ultraEnergyTraces(Ctx c, Body b, double size, float a, float charge,
                                   double t, boolean mastered, int silver, int blue, int violet) {
        int count = c.detail >= 2 ? 7 : (mastered ? 17 : 13);
        for (int i = 0; i < count; i++) {
            // Each trace gets a fixed angle, start height and length from the seed, and only its
            // slow wobble and brightness change over time.
            long sd = Noise.mixSeed(seed, 9300L + i);
            double ang = Math.PI * 2 * Noise.hash(sd) + 0.14 * Math.sin(t * 0.9 + i);
            double base = 0.07 + 0.68 * Noise.hash(sd + 1);
            double length = (0.17 + 0.24 * Noise.hash(sd + 2)) * (1 + charge * 0.30);
            double[][] p3 = new double[9][3]; double[] w = new double[9]; int[] c1 = new int[9]; float[] al = new float[9];
            for (int j = 0; j < 9; j++) {
                // Sample heights are clamped at 1.32 body heights, so a trace starting high piles
                // its top points at that height.
                double u = j / 8.0, v = Math.min(1.32, base + length * u);
                double sway = Math.sin(t * 3.3 - v * 17 + i) * Math.sin(Math.PI * u);
                double radius = uiUltraProfile(v) * (b.height / 1.8) + size * (0.205 + 0.02 * Math.sin(t * 2.6 + i));
                p3[j][0] = b.x + Math.cos(ang + (0.06 + 0.07 * charge) * sway) * radius;
                p3[j][1] = b.y + v * b.height;
                p3[j][2] = b.z + Math.sin(ang + (0.06 + 0.07 * charge) * sway) * radius;
                // Width and alpha both follow sin(pi u), so each trace is invisible at both ends
                // and brightest in the middle.
                w[j] = size * (mastered ? 0.046 : 0.034) * Math.sin(Math.PI * u);
                c1[j] = Pal.mix(silver, i % 3 == 0 ? violet : blue, (float) (0.2 + 0.6 * u));
                al[j] = a * (mastered ? 0.25f : 0.20f) * (float) (Math.sin(Math.PI * u) * (0.79 + 0.21 * Math.sin(t * 2.2 + i)));
            }
            Draw3D.ribbon(c, c.add, p3, w, c1, al);
        }
    }

    /** Outer-envelope radius by height fraction: narrow at the feet, widest at
     *  the hips, narrowing over the torso and closing above the head. */
    private static double uiUltraProfile(double y) {
        // Takes the height as a fraction of body height and returns a radius for a 1.8-tall body;
        // callers scale it by height / 1.8.
        if (y < 0.15) return 0.18;       // feet
        if (y < 0.48) return 0.22;      // calves
        if (y < 0.70) return 0.32;      // thighs
        if (y < 0.83) return 0.38;      // hips
        if (y < 1.01) return 0.34;      // torso below the shoulders
        if (y < 1.22) return 0.28;      // crown
        // Above 1.22 the radius shrinks linearly from 0.28 to zero at 1.55 and stays zero beyond.
        // Example: 1.385 gives 0.28 * 0.5 = 0.14.
        return 0.28 * Math.max(0, (1.55 - y) / 0.33);
    }

    private void ultraRibbon(Ctx c, Body b, double size, double t, float a, float charge,
                             boolean mastered, double rx, double rz, double fx, double fz,
                             int side, int layer, int electric, int violet, int white, int silver) {
        // Reduced detail drops the outermost (fourth) layer only.
        if (c.detail >= 2 && layer == 3) return;
        int nodes = 24;
        double[][] p = new double[nodes][];
        double[] outer = new double[nodes], inner = new double[nodes];
        int[] outerColor = new int[nodes], innerColor = new int[nodes];
        float[] outerAlpha = new float[nodes], innerAlpha = new float[nodes];
        // Phase offsets differ by side and layer, so the eight ribbons ripple out of step; the
        // tiny seed term gives each entity its own variation.
        double phase = side * 0.77 + layer * 1.35 + seed * 0.00001;
        double reach = (mastered ? 1.48 : 1.40) + charge * (mastered ? 1.50 : 1.35);
        for (int i = 0; i < nodes; i++) {
            double u = i / (double) (nodes - 1), y = reach * u;
            double fall = Math.sin(Math.PI * u);
            // Above 1.05 body heights the radius tapers to zero at reach, closing each ribbon over
            // the head.
            double taper = y > 1.05 ? Math.pow(Math.max(0, (reach - y) / (reach - 1.05)), 0.68) : 1;
            double wave = Math.sin(y * 13 - t * (mastered ? 5.8 : 4.6) + phase);
            double slowWave = Math.sin(y * 6 - t * 2.2 + phase * 1.4);
            double radius = (uiUltraProfile(y) * (b.height / 1.8) + size * (0.12 + layer * 0.022)
                    + size * 0.021 * (0.7 * wave + 0.3 * slowWave) * fall) * taper;
            // Points sit on the right axis at ±radius and lean 0.08 size forward, scaled by the
            // taper, so the ribbons hug the front flanks.
            p[i] = new double[]{b.x + side * rx * radius + fx * size * 0.08 * taper,
                    b.y + y * b.height,
                    b.z + side * rz * radius + fz * size * 0.08 * taper};
            // Outer width grows slightly with layer and goes to zero at both ends through `fall`;
            // the inner core is narrow.
            outer[i] = size * (0.099 + 0.014 * layer) * fall * taper;
            inner[i] = size * 0.026 * fall * taper;
            // Low-frequency ripple keeps the alpha from forming one flat band.
            float luster = (float) (fall * taper * (0.80 + 0.20 * Math.pow(
                    Math.sin(y * 8 - t * 2.6 + phase), 2.0)));
            outerAlpha[i] = a * (mastered ? 0.32f : 0.26f) * luster * (1f - layer * 0.11f);
            innerAlpha[i] = a * (mastered ? 0.11f : 0.08f) * luster * (1f - layer * 0.16f);
            // The outer color oscillates between 16% and 64% of the way from electric blue to
            // violet as a wave moving with height and time.
            outerColor[i] = Pal.mix(electric, violet,
                    (float) (0.40 + 0.24 * Math.sin(y * 6 - t * 1.7 + phase)));
            innerColor[i] = Pal.mix(white, silver, (float) Math.min(1, 0.32 + u * 0.47));
        }
        // Blended outer band; only the first two layers get an additive core.
        Draw3D.ribbon(c, c.alpha, p, outer, outerColor, outerAlpha);
        if (layer < 2) Draw3D.ribbon(c, c.add, p, inner, innerColor, innerAlpha);
    }

    private void ultraFilament(Ctx c, Body b, double size, double t, float a, float charge,
                               boolean mastered, double rx, double rz, double fx, double fz,
                               int index, int white, int silver, int edgeColor) {
        int length = 9;
        double[][] p = new double[length][]; double[] w = new double[length];
        int[] col = new int[length]; float[] al = new float[length];
        long sd = Noise.mixSeed(seed, 4800L + index);
        // Even indices sit on the right flank and odd ones on the left; start height (0.08..0.88)
        // and run (0.45..0.80) come from the seed.
        double side = (index & 1) == 0 ? 1 : -1;
        double phase = Noise.hash(sd + 2) * Math.PI * 2;
        double base = 0.08 + Noise.hash(sd) * 0.80, run = 0.45 + Noise.hash(sd + 1) * 0.35;
        // lightBand stays between 0.45 and 1.0 because sin squared lies in 0..1, so each filament
        // flickers without fully vanishing.
        double flash = t * (mastered ? 4.1 : 3.0) + phase, lightBand = 0.45 + 0.55 * Math.sin(flash) * Math.sin(flash);
        for (int i = 0; i < length; i++) {
            // Heights are clamped at 1.23, just above where the profile begins to close.
            double u = i / (double) (length - 1), v = Math.min(1.23, base + run * u);
            double wall = uiUltraProfile(v) * (b.height / 1.8) + size * (0.08 + 0.036 * Math.sin(v * 18 - flash));
            p[i] = new double[]{b.x + side * rx * wall + fx * size * 0.16,
                    b.y + v * b.height, b.z + side * rz * wall + fz * size * 0.16};
            double fade = Math.sin(u * Math.PI); w[i] = size * (mastered ? 0.033 : 0.023) * fade;
            // The first five of the nine points fade from white toward silver, and the rest from
            // white toward the edge color.
            col[i] = Pal.mix(white, i < 5 ? silver : edgeColor, (float) u);
            al[i] = a * (mastered ? 0.32f : 0.24f) * (float) (lightBand * fade);
        }
        Draw3D.ribbon(c, c.add, p, w, col, al);
    }

    private void ultraArc(Ctx c, Body b, double size, double t, float charge, float a,
                          double rx, double rz, double fx, double fz) {
        // The fractional part of a scaled clock picks the moment inside each arc cycle; the seed
        // offset staggers arcs between entities.
        double period = 0.9, time = t * period + seed * 0.0001, phase = time - Math.floor(time);
        // Triangular flash that peaks at phase 0.18 and is zero at 0 and 0.36. Example: phase 0.09
        // gives 0.5. With the 0.03 cutoff the arc shows for about 35% of each cycle.
        float flash = (float) Math.max(0, 1 - Math.abs(phase - 0.18) / 0.18);
        if (flash < 0.03f) return;
        // The arc alternates flanks on each whole cycle, and mixing the cycle index into the seed
        // keeps the bolt shape fixed during one flash.
        int side = ((int) Math.floor(time) & 1) == 0 ? 1 : -1;
        double y = 0.35 + 0.30 * Math.sin(time * 0.45);
        double[] p0 = {b.x + side * rx * size * 0.38 + fx * size * 0.18, b.y + y * b.height,
                b.z + side * rz * size * 0.38 + fz * size * 0.18};
        double[] p1 = {p0[0] + rx * side * size * 0.035, p0[1] + b.height * 0.14, p0[2] + rz * side * size * 0.035};
        Draw3D.lightning(c, c.add, p0, p1, Noise.mixSeed(seed, (long) Math.floor(time)),
                0.008 * size, 0xD7E9FF, a * charge * flash * 0.32f, 1);
    }

    /** Camera-facing disc whose alpha falls off from the center by the given curve. */
    private static void glowDisc(Ctx c, Sink s, double x, double y, double z,
                                         double radius, int rgb, float a, double curve) {
        // Very small or faint discs are skipped. Each of the rings is built from quads between two
        // radii in billboard space.
        if (radius <= 0.005 || a <= 0.003f) return;
        double[][] bb = Draw3D.billboard(c, x, y, z);
        int sides = c.seg(28), rings = c.detail >= 2 ? 4 : 7;
        int hot = Pal.light(rgb, 0.25f);
        for (int i = 0; i < rings; i++) {
            double r0 = i / (double) rings, r1 = (i + 1) / (double) rings;
            // Alpha at ring radius r is a * (1 - r)^curve, capped at 1, so it is full at the
            // center and zero at the outer edge. Example: curve 1.4 at r 0.5 gives a * 0.38.
            float c0 = Math.min(1f, a * (float) Math.pow(1 - r0, curve));
            float c1a = Math.min(1f, a * (float) Math.pow(1 - r1, curve));
            // Color blends from a 25% lightened center to the base color and reaches the base
            // color by half the radius.
            int ccol = Pal.mix(hot, rgb, (float) Math.min(1, r0 * 2));
            int kcol = Pal.mix(hot, rgb, (float) Math.min(1, r1 * 2));
            for (int j = 0; j < sides; j++) {
                double a0 = Math.PI * 2 * j / sides, a1 = Math.PI * 2 * (j + 1) / sides;
                discV(c, s, x, y, z, bb, Math.cos(a0) * r0 * radius, Math.sin(a0) * r0 * radius, ccol, c0);
                discV(c, s, x, y, z, bb, Math.cos(a1) * r0 * radius, Math.sin(a1) * r0 * radius, ccol, c0);
                discV(c, s, x, y, z, bb, Math.cos(a1) * r1 * radius, Math.sin(a1) * r1 * radius, kcol, c1a);
                discV(c, s, x, y, z, bb, Math.cos(a0) * r1 * radius, Math.sin(a0) * r1 * radius, kcol, c1a);
            }
        }
    }

    /**
     * Offsets the center by u along the first billboard axis and v along the second, so the disc
     * always faces the camera.
     */
    private static void discV(Ctx c, Sink s, double x, double y, double z,
                                      double[][] bb, double u, double v, int rgb, float a) {
        Draw3D.v(c, s, x + bb[0][0] * u + bb[1][0] * v,
                y + bb[0][1] * u + bb[1][1] * v,
                z + bb[0][2] * u + bb[1][2] * v, rgb, a);
    }

    /** Short rising streaks beside the body, each with a fading trail. */
    private void streaks(Ctx c, Body b, double size, int cHot,
                                 int cHotD, float a, double t, int count, double speed) {
        if (a <= 0.01f) return;
        // Reduced detail halves the count but keeps at least two streaks.
        int n = c.detail >= 2 ? Math.max(2, count / 2) : count;
        // Camera-relative basis: view direction and its horizontal side axis.
        double nx0 = b.x - c.cx, nz0 = b.z - c.cz;
        double nm0 = Math.sqrt(nx0 * nx0 + nz0 * nz0);
        if (nm0 < 0.0001) { nx0 = 0; nz0 = 1; nm0 = 1; }
        nx0 /= nm0; nz0 /= nm0;
        // lx, lz is the horizontal axis perpendicular to the view direction, so side offsets
        // always read as left and right on screen.
        double lx = -nz0, lz = nx0;
        for (int i = 0; i < n; i++) {
            long sd = Noise.mixSeed(seed, 1200 + i);
            // Higher speed shortens the cycle; dividing by a floor of 0.3 caps the slowdown at low
            // speed. The hashed start offset desynchronizes the streaks.
            double cycle = (0.55 + 0.6 * Noise.hash(sd)) / Math.max(0.3, speed);
            double life = t / cycle + Noise.hash(sd + 1);
            double ph = life - Math.floor(life);
            // Mixing the whole cycle count into the seed gives each new cycle a fresh side, height
            // and length, while a single cycle stays stable.
            long ph2 = Noise.mixSeed(sd, (long) Math.floor(life));
            double side = Noise.hash(ph2) < 0.5 ? -1 : 1;
            // Side offset depends on the height band.
            double h0 = Noise.hash(ph2 + 1);
            double off = (h0 < 0.42 ? 0.22 : h0 < 0.8 ? 0.38 : 0.3)
                    + 0.05 + 0.16 * Noise.hash(ph2 + 2);
            double offK = off * size * side;
            // Push the streak slightly away from the camera.
            double fwd = (0.05 + 0.15 * Noise.hash(ph2 + 3)) * size;
            double x = b.x + lx * offK + nx0 * fwd;
            double z = b.z + lz * offK + nz0 * fwd;
            // The head rises 0.9 size over one cycle from a hashed starting height between 5% and
            // 90% of the body.
            double y0 = b.y + b.height * (0.05 + 0.85 * h0) + ph * 0.9 * size;
            double len = (0.18 + 0.3 * Noise.hash(ph2 + 4)) * size * (0.7 + 0.5 * speed);
            // sin(pi ph) makes each streak fade in and out, so the jump to a new position at the
            // cycle wrap is invisible.
            float fade = a * (float) Math.sin(Math.PI * ph);
            if (fade <= 0.01f) continue;
            // White head over a fading colored trail.
            double[][] p = {{x, y0, z}, {x, y0 - len * 0.35, z}, {x, y0 - len, z}};
            Draw3D.ribbon(c, c.add, p, new double[]{0.022 * size, 0.016 * size, 0},
                    new int[]{0xFFFFFF, cHot, cHotD}, new float[]{fade, fade * 0.6f, 0f});
        }
    }

    /**
     * Long rising light tongues on the camera-relative flanks of the body,
     * widening toward the top. Each is drawn as two ribbons sharing one curved
     * path: a wide tinted glow and a narrow whitened core within it.
     */
    private void lightTongues(Ctx c, Body b, double size, int cTip, float a,
                                      double t, int count, double speed, double nx0, double nz0) {
        if (a <= 0.01f) return;
        // Called by heat with the camera-to-body direction, so lx, lz below are the screen-side
        // axis.
        int n = c.detail >= 2 ? Math.max(2, count / 2) : count;
        double lx = -nz0, lz = nx0;
        int P = 8;
        int core = Pal.mix(cTip, 0xFFFFFF, 0.75f);
        for (int i = 0; i < n; i++) {
            long sd = Noise.mixSeed(seed, 1700 + i);
            double cycle = (1.0 + 0.8 * Noise.hash(sd)) / Math.max(0.3, speed);
            double life = t / cycle + Noise.hash(sd + 1);
            double ph = life - Math.floor(life);
            long ph2 = Noise.mixSeed(sd, (long) Math.floor(life));
            // Tongues alternate sides by index instead of by hash, keeping the two flanks
            // balanced.
            double side = (i & 1) == 0 ? -1 : 1;
            // Roots sit between 28% and 73% of body height, and roots below 0.42 sit closer to the
            // body.
            double h0 = 0.28 + 0.45 * Noise.hash(ph2);
            double off = (h0 < 0.42 ? 0.24 : 0.36) + 0.02 + 0.1 * Noise.hash(ph2 + 2);
            double offK = off * size * side;
            double fwd = (0.06 + 0.1 * Noise.hash(ph2 + 3)) * size;
            double bx = b.x + lx * offK + nx0 * fwd;
            double bz = b.z + lz * offK + nz0 * fwd;
            double by = b.y + b.height * h0;
            double len = (0.8 + 0.7 * Noise.hash(ph2 + 4)) * size * (0.85 + 0.35 * speed);
            float fade = (float) Math.sin(Math.PI * ph);
            if (fade <= 0.02f) continue;
            // The whole tongue rises by up to 35% of its length over a cycle, while its shape
            // extends `len` above the root.
            double rise = ph * len * 0.35;
            double wob = Noise.signed(ph2 + 5);
            double[][] p = new double[P][];
            double[] wG = new double[P], wC = new double[P];
            int[] cG = new int[P], cC = new int[P];
            float[] aG = new float[P], aC = new float[P];
            for (int k = 0; k < P; k++) {
                double u = k / (double) (P - 1);
                double sway = (0.05 * Math.sin(t * 4 + i * 2.1 + u * 4.5)
                        + 0.07 * wob * u * u) * size;
                double out = 0.06 * size * u * side;   // drift off the hull
                p[k] = new double[]{bx + lx * (sway + out), by + rise + len * u,
                        bz + lz * (sway + out)};
                // Width ramps from 35% to full over the first 30% of the length, then narrows to
                // zero at the tip.
                double prof = u < 0.3 ? 0.35 + 0.65 * (u / 0.3)
                        : Math.pow(1 - (u - 0.3) / 0.7, 0.7);
                wG[k] = 0.30 * size * prof * (0.7 + 0.3 * fade);
                wC[k] = 0.07 * size * prof * (0.7 + 0.3 * fade);
                cG[k] = cTip;
                cC[k] = Pal.mix(core, cTip, (float) u);
                // Alpha is zero at the root, reaches full by 15% of the length, and falls to zero
                // at the tip; the narrow core is twice as bright as the glow and capped at 1.
                double taper = Draw3D.clamp01(u / 0.15) * Math.pow(1 - u, 0.6);
                aG[k] = a * 0.45f * fade * (float) taper;
                aC[k] = Math.min(1f, a * 0.9f * fade * (float) taper);
            }
            Draw3D.ribbon(c, c.add, p, wG, cG, aG);
            Draw3D.ribbon(c, c.add, p, wC, cC, aC);
        }
    }

    /** Glowing orbs drifting upward around the body. */
    private void orbs(Ctx c, Body b, double size, int rgb, float a, double t, int count, double speed) {
        if (a <= 0.01f) return;
        // Reduced detail halves the count with a minimum of one orb.
        int n = c.detail >= 2 ? Math.max(1, count / 2) : count;
        for (int i = 0; i < n; i++) {
            long sd = Noise.mixSeed(seed, 1900 + i);
            double cycle = (1.6 + 1.4 * Noise.hash(sd)) / Math.max(0.3, speed);
            double life = t / cycle + Noise.hash(sd + 1);
            double ph = life - Math.floor(life);
            long ph2 = Noise.mixSeed(sd, (long) Math.floor(life));
            // Each orb gets a new hashed angle per cycle plus a slow shared sway, and sits 0.42 to
            // 0.87 size from the body axis.
            double ang = Noise.hash(ph2) * Math.PI * 2 + 0.6 * Math.sin(t * 0.9 + i);
            double rr = (0.42 + 0.45 * Noise.hash(ph2 + 1)) * size;
            double y = b.y + b.height * (0.15 + 0.7 * Noise.hash(ph2 + 2)) + ph * 0.9 * size;
            double x = b.x + Math.cos(ang) * rr, z = b.z + Math.sin(ang) * rr;
            // Raising the sine to 0.7 widens its peak, so orbs stay near full brightness for
            // longer than a plain sine fade.
            float fade = a * (float) Math.pow(Math.sin(Math.PI * ph), 0.7);
            if (fade <= 0.01f) continue;
            double r = (0.05 + 0.04 * Noise.hash(ph2 + 3)) * size;
            // A soft glow disc 4.5 times the orb radius surrounds a white flare 1.6 times the
            // radius.
            glowDisc(c, c.add, x, y, z, r * 4.5, rgb, fade * 0.55f, 1.8);
            Draw3D.flare(c, c.add, x, y, z, r * 1.6, 0xFFFFFF, fade);
        }
    }

    /** Vertical beams spread around the given direction, scaled in height by grow. */
    private void heatShafts(Ctx c, Body b, double size, double ax, double az, int rgb, float a,
                            double t, double grow) {
        if (a <= 0.01f) return;
        int n = c.detail >= 2 ? 3 : 5;
        double base = Math.atan2(az, ax);
        for (int i = 0; i < n; i++) {
            long sd = Noise.mixSeed(seed, 1500 + i);
            double ang = base + Noise.signed(sd) * 1.25 + 0.12 * Math.sin(t * 0.7 + i);
            double rr = (0.32 + 0.35 * Noise.hash(sd + 1)) * size;
            double flick = 0.6 + 0.4 * Math.sin(t * (2 + 2 * Noise.hash(sd + 2)) + i * 1.9);
            double x = b.x + Math.cos(ang) * rr, z = b.z + Math.sin(ang) * rr;
            double top = b.y + b.height * (1.3 + 0.9 * Noise.hash(sd + 3)) * grow;
            double w = (0.14 + 0.2 * Noise.hash(sd + 4)) * size;
            verticalBeam(c, c.add, x, b.y - 0.05, z, top, w, rgb, a * 0.5f * (float) flick);
        }
    }

    /** Soft blobs over the body's main volumes. */
    private void silhouette(Ctx c, Sink s, Body b, double size, int rgb, float a) {
        if (a <= 0.01f) return;
        double h = b.height;
        // Offsets use only the body's right vector, so the paired blobs spread to either side at
        // shoulder and leg height.
        double[] r = b.right();
        double sh = 0.2 * size, lg = 0.1 * size;
        // Each row: height fraction, sideways offset, radius, alpha weight.
        double[][] parts = {
                {0.88, 0.0, 0.36, 0.8}, {0.73, sh, 0.34, 0.7}, {0.73, -sh, 0.34, 0.7},
                {0.6, 0.0, 0.46, 1.0}, {0.46, 0.0, 0.42, 0.9}, {0.28, lg, 0.32, 0.75},
                {0.28, -lg, 0.32, 0.75}, {0.08, 0.0, 0.36, 0.55}
        };
        int n = c.detail >= 2 ? 4 : parts.length;
        for (int i = 0; i < parts.length; i++) {
            // Reduced detail draws only four of the blobs.
            if (n < parts.length && (i == 1 || i == 5 || i == 7 || i == 4)) continue;
            double[] q = parts[i];
            Draw3D.soft(c, s, b.x + r[0] * q[1], b.y + h * q[0], b.z + r[2] * q[1], q[2] * size, rgb,
                    a * (float) q[3], 0.25f, seed + i);
        }
    }

    /**
     * Flame tongues as thin, opacity-graded ribbons, wide at the base and
     * tapering to a point. Each tongue roots on an elliptical hull around the
     * body and rises with a slow sway while its tip swings outward.
     */
    private void strands(Ctx c, Sink s, Body b, double size, int cBase,
                                 int cMid, int cTip, float a, double t, int count, double speed,
                                 double tall, double widthMul, double baseJut, long salt) {
        if (a <= 0.01f) return;
        // Reduced detail halves the count with integer division, so a count of 1 draws nothing.
        int n = c.detail >= 2 ? count / 2 : count;
        double body = b.height;
        double[] f = b.forward(), r = b.right();
        // Camera-relative basis: view direction and its horizontal side axis.
        double nx0 = b.x - c.cx, nz0 = b.z - c.cz;
        double nm0 = Math.sqrt(nx0 * nx0 + nz0 * nz0);
        // Without a horizontal camera direction the basis falls back to +x, which keeps the
        // normalization below finite.
        if (nm0 < 0.0001) { nx0 = 1; nz0 = 0; nm0 = 1; }
        nx0 /= nm0; nz0 /= nm0;
        double lx = -nz0, lz = nx0;
        int P = 6;
        for (int i = 0; i < n; i++) {
            // The salt times 1000 separates different strand passes, and i * 13 separates tongues
            // within one pass.
            long sd = Noise.mixSeed(seed, salt * 1000 + i * 13);
            double cycle = (0.32 + 0.3 * Noise.hash(sd)) / Math.max(0.3, speed);
            double life = t / cycle + Noise.hash(sd + 1);
            double ph = life - Math.floor(life);
            long ph2 = Noise.mixSeed(sd, (long) Math.floor(life));
            // Origin direction: 72% of tongues point toward either camera-relative
            // side, the rest in a random direction.
            double pick = Noise.hash(ph2);
            double spread;
            if (pick < 0.72) {
                // atan2(lz, lx) is the screen-side direction. Picks below 0.36 aim at one side and
                // picks up to 0.72 at the opposite side, each spread ±0.75 rad.
                double frontBias = Math.atan2(lz, lx) + (pick < 0.36 ? 0 : Math.PI);
                spread = frontBias + Noise.signed(ph2 + 7) * 0.75;
            } else {
                spread = Noise.hash(ph2 + 8) * Math.PI * 2;
            }
            double ox = Math.cos(spread), oz = Math.sin(spread);
            // Origin height, biased toward the lower body.
            double h0 = Math.pow(Noise.hash(ph2 + 1), 0.85);
            // Per-height hull radius.
            double hullK = h0 < 0.42 ? 0.20 + 0.06 * (h0 / 0.42)
                    : h0 < 0.78 ? 0.27 + 0.10 * Math.sin(Math.PI * ((h0 - 0.42) / 0.36))
                    : 0.24 - 0.04 * ((h0 - 0.78) / 0.22);
            // The hull is an ellipse whose forward half-axis is 62% of the side half-axis, so the
            // body reads narrower front to back.
            double rmx = (hullK + baseJut) * size, rmz = (hullK + baseJut) * 0.62 * size;
            // Project the outward unit onto the body's local ellipse so the
            // origin sits on the hull surface along that exact ray.
            double lxp = ox * r[0] + oz * r[2], lzp = ox * f[0] + oz * f[2];
            // kx scales the unit direction until it hits the ellipse boundary. Example: hull 0.2,
            // no jut and size 1 give kx 0.2 for a direction along the body's right axis and 0.124
            // along its forward axis.
            double kx = 1.0 / Math.sqrt(sq(lxp / rmx) + sq(lzp / rmz) + 1e-9);
            double sx0 = ox * kx, sz0 = oz * kx;
            double nx = ox, nz = oz;
            // Tongues pointing along the view axis fade; those at the silhouette stay bright.
            double rim = 1.0 - Math.abs(nx * nx0 + nz * nz0);
            float rootCore = (float) (0.12 + 0.88 * Math.pow(rim, 1.4));
            float fade = (float) Math.sin(Math.PI * ph);
            // Tongues that would be nearly invisible are skipped before their arrays are built.
            if (fade * rootCore <= 0.02f) continue;
            double bx = b.x + sx0;
            double bz = b.z + sz0;
            double by = b.y + body * (0.02 + 0.9 * h0);
            // Lower roots grow longer tongues: the factor is 1.2 at the feet and 0.75 at the top.
            double len = (0.28 + 0.5 * Noise.hash(ph2 + 2)) * size * tall * (0.75 + 0.45 * (1 - h0));
            // Height grows with fade, from 45% to 100% of len, so a tongue stretches as it
            // brightens and shrinks as it dies.
            double growH = len * (0.45 + 0.55 * fade);
            double rise = ph * len * 0.45;
            double wob = Noise.signed(ph2 + 3);
            double w0 = (0.08 + 0.08 * Noise.hash(ph2 + 4)) * size * widthMul;
            double[][] p = new double[P][];
            double[] ws = new double[P];
            int[] cs = new int[P];
            float[] als = new float[P];
            for (int k = 0; k < P; k++) {
                double u = k / (double) (P - 1);
                double sway = (0.05 * Math.sin(t * 7 + i * 1.7 + u * 3.2)
                               + 0.06 * wob * u) * size * u;
                // Tips swing outward along the root direction by up to 0.16 size, with a quadratic
                // profile.
                double out = (0.06 + 0.1 * u) * size * u;   // swing the tips outward
                p[k] = new double[]{bx + nx * out + lx * sway,
                        by + rise + growH * u,
                        bz + nz * out + lz * sway};
                // Fire profile: wide at the root, tapering to a point above.
                double prof = u < 0.22 ? 0.55 + 0.45 * (u / 0.22)
                        : Math.pow(1 - (u - 0.22) / 0.78, 0.85);
                ws[k] = w0 * prof * (0.7 + 0.3 * fade);
                // Color runs from base to mid over the first 40% of the length, then from mid to
                // tip.
                cs[k] = u < 0.4 ? Pal.mix(cBase, cMid, (float) (u / 0.4))
                        : Pal.mix(cMid, cTip, (float) ((u - 0.4) / 0.6));
                // Taper starts at 0.15 at the root and reaches 1 by u 0.102; with (1 - u)^0.5 the
                // alpha is zero at the tip, and it is capped at 1.
                double taper = Draw3D.clamp01(u / 0.12 + 0.15);
                als[k] = Math.min(1f, a * 1.5f * fade * rootCore
                        * (float) (taper * Math.pow(1 - u, 0.5)));
            }
            Draw3D.ribbon(c, s, p, ws, cs, als);
        }
    }

    /** Continuous flame shell around the body, built as a lathe of stitched rows. */
    private void shell(Ctx c, Sink s, Body b, double size, double radius, double tall,
                                int rim, int cMid, float a, double t, double flick,
                                double tonguesK, long salt) {
        if (a <= 0.01f) return;
        // Builds the rows bottom to top and stitches each new row to the previous one with one
        // quad per side.
        int sides = c.seg(26);
        int rowsN = c.seg(16);
        double bodyH = b.height;
        // The shell starts 0.15 size below the feet, so its bottom edge sinks into the ground
        // instead of floating.
        double butt = b.y - 0.15 * size;
        double reach = (bodyH + 0.75 * size) * tall;
        // Speed scales how fast the noise and the peaks travel up the surface.
        double speed = 1.6 + 1.4 * flick;

        // Previous row for the stitched lathe.
        double[][] prev = new double[sides + 1][];
        float[] prevA = new float[sides + 1];
        int[] prevC = new int[sides + 1];
        for (int j = 0; j <= sides; j++) {
            prev[j] = shellPoint(b, j, sides, 0, rowsN, radius, butt, reach,
                    t, flick, tonguesK, speed, salt, size);
            prevA[j] = shellAlpha(0, rowsN);
            prevC[j] = cMid;
        }
        for (int i = 1; i <= rowsN; i++) {
            double[][] cur = new double[sides + 1][];
            float[] curA = new float[sides + 1];
            int[] curC = new int[sides + 1];
            for (int j = 0; j <= sides; j++) {
                cur[j] = shellPoint(b, j, sides, i, rowsN, radius, butt, reach,
                        t, flick, tonguesK, speed, salt, size);
                curA[j] = shellAlpha(i, rowsN);
                // Row color moves from the mid color at the bottom to the rim color at the top.
                curC[j] = Pal.mix(cMid, rim, i / (float) rowsN);
            }
            for (int j = 0; j < sides; j++) {
                rimV(c, s, b, prev[j], prevC[j], a * prevA[j]);
                rimV(c, s, b, prev[j + 1], prevC[j + 1], a * prevA[j + 1]);
                rimV(c, s, b, cur[j + 1], curC[j + 1], a * curA[j + 1]);
                rimV(c, s, b, cur[j], curC[j], a * curA[j]);
            }
            // The current row becomes the previous row for the next stitch; only two rows are held
            // at a time.
            prev = cur;
            prevA = curA;
            prevC = curC;
        }
    }

    /** Row alpha: faint at the floor, full through the body, thinning toward the crown. */
    private static float shellAlpha(int i, int rowsN) {
        // Example with 16 rows: row 0 gives 0.15, row 2 (u 0.125) gives 1, rows up to u 0.55 stay
        // at 1, then the cap falls to 0 at the top row, so the crown edge is invisible.
        double u = (double) i / rowsN;
        double rise = Draw3D.clamp01(u / 0.12);
        double cap = 1 - Math.pow(Draw3D.clamp01((u - 0.55) / 0.45), 1.6);
        return (float) (0.15 + 0.85 * rise) * (float) cap;
    }

    /** One shell point: position with a flame-noise bulge and rising peaks,
     *  the outward normal (indices 3..5) and a brightness stripe factor (index 6). */
    private double[] shellPoint(Body b, int j, int sides, int i, int rowsN, double radius,
                                double butt, double reach, double t, double flick,
                                double tonguesK, double speed, long salt, double size) {
        double ang = Math.PI * 2 * j / sides;
        double u = i / (double) rowsN;
        // flare runs 0.08..1, so sin(pi flare) gives a bell that is narrow at the bottom and at
        // the top. Example: at u 0 the bell is 0.249^0.7 ≈ 0.378 and rr ≈ 0.60 radius; at u 1 it
        // is 0, giving 0.35 radius.
        double flare = 0.08 + 0.92 * Math.pow(u, 0.85);
        double bulge = Math.sin(Math.PI * Math.min(1, flare));
        double bell = Math.pow(bulge, 0.7);
        double rr = radius * (0.35 + 0.65 * bell);
        double ca = Math.cos(ang), sa = Math.sin(ang);
        // Turbulence flowing upward over the surface.
        double field = Noise.flame(ca * 0.6, u * 1.4 - t * 0.35 * speed, sa * 0.6 + salt * 0.01,
                t * 0.6, 1, 0.9 + 0.4 * flick);
        // The noise field scales the radius by 1 + 0.16 * flick * field, so stronger flicker makes
        // a lumpier shell.
        rr *= 1 + 0.16 * flick * field;
        // mid is 0 below 45% of the height and ramps to 1 at the top, so the peaks and the inward
        // pinch only affect the upper shell.
        double mid = Draw3D.clamp01((u - 0.45) / 0.55);
        double spark = 0;
        if (tonguesK > 0) {
            // Sharp peaks that shoot up, plus slower broad bulges.
            double shootUp = Math.pow(0.5 + 0.5 * Math.sin(ang * 6 + t * 2.1 * speed
                    + (salt & 7) + 0.6 * Math.sin(ang * 2 + t)), 8);
            double slowBulge = Math.pow(0.5 + 0.5 * Math.sin(ang * 3 - t * 1.4 * speed
                    + 1.7 + (salt & 3)), 5);
            spark = (shootUp * 0.75 + slowBulge * 0.55) * tonguesK * mid * mid;
            // Between peaks the upper rows pull inward by up to 55%; where spark is at least 1/1.4
            // there is no pinch.
            rr *= 1 - 0.55 * mid * (1 - Math.min(1, spark * 1.4));
        }
        // Peaks also lift the point by up to half the reach, so spikes shoot above the crown.
        double y = butt + reach * u + reach * 0.5 * spark + 0.06 * size * flick * field * mid;
        // Large bright bands moving up the surface.
        double bandWave = 0.5 + 0.5 * Noise.flame(ca * 1.7, (u - t * 0.55 * speed) * 3.2,
                sa * 1.7 + salt * 0.03, t * 0.8, 1, 1);
        double body = 0.35 + 0.65 * Math.pow(Draw3D.clamp01(bandWave), 1.6);
        if (tonguesK > 0) {
            // Darken the upper part between the peaks.
            body *= 1 - mid * (1 - Math.min(1, spark * 1.8));
        }
        // Normal is (cos, 0.25 - 0.5u, sin): it tilts upward at the bottom and downward at the
        // top; index 6 is the band brightness.
        return new double[]{b.x + ca * rr, y, b.z + sa * rr, ca, 0.25 - 0.5 * u, sa, body};
    }

    /** Emits a shell vertex whose alpha rises toward grazing angles (0 head-on,
     *  1 at the silhouette), scaled by the point's stripe factor. */
    private static void rimV(Ctx c, Sink s, Body b, double[] pt, int rgb, float a) {
        double nl = Math.sqrt(pt[3] * pt[3] + pt[4] * pt[4] + pt[5] * pt[5]);
        // A zero-length normal is left unnormalized instead of dividing by zero.
        if (nl < 1e-6) nl = 1;
        double facing = Draw3D.facing(c, pt[0], pt[1], pt[2], pt[3] / nl, pt[4] / nl, pt[5] / nl);
        double edge = Draw3D.clamp01(1 - facing);
        // Alpha weight runs from 0.10 head-on to 1.0 at the silhouette; points with only 6 entries
        // use a brightness of 1.
        float k = (float) (0.10 + 0.90 * Math.pow(edge, 1.6));
        float body = pt.length > 6 ? (float) pt[6] : 1f;
        Draw3D.v(c, s, pt[0], pt[1], pt[2], rgb, Math.min(1f, a * k * body));
    }

    /** Slow curling wisps rising around the body. */
    private void wisps(Ctx c, Body b, double size, int cBase, int cTip,
                               float a, double t, int count, double speed) {
        if (a <= 0.01f) return;
        int n = c.detail >= 2 ? count / 2 : count;
        for (int i = 0; i < n; i++) {
            // The salt i * 31 + 5 keeps the wisp streams apart from the other particle layers.
            long sd = Noise.mixSeed(seed, i * 31L + 5);
            double cycle = 0.55 + 0.45 * Noise.hash(sd);
            double life = t * (0.9 + 0.6 * speed) / cycle + Noise.hash(sd + 1);
            double ph = life % 1.0;
            // cyc equals the floor of `life`, so it changes exactly when the phase wraps and picks
            // a new angle, radius and height.
            int cyc = (int) Math.floor(t * (0.9 + 0.6 * speed) / cycle + Noise.hash(sd + 1));
            long ph2 = Noise.mixSeed(sd, cyc);
            double ang = Noise.hash(ph2) * Math.PI * 2;
            double r0 = (0.32 + 0.25 * Noise.hash(ph2 + 2)) * size;
            double baseY = b.y + b.height * (0.10 + 0.75 * Noise.hash(ph2 + 3));
            double len = (0.55 + 0.6 * Noise.hash(ph2 + 4)) * size * (0.8 + 0.3 * speed);
            float fade = (float) Math.sin(Math.PI * ph);
            if (fade <= 0.02f) continue;
            int pts = 7;
            double[][] p = new double[pts][];
            double[] w = new double[pts];
            int[] ccol = new int[pts];
            float[] al = new float[pts];
            // Curl bends the path by up to ±0.9 rad, growing quadratically toward the tip.
            double curl = Noise.signed(ph2 + 5) * 0.9;
            for (int k = 0; k < pts; k++) {
                double u = k / (double) (pts - 1);
                double rise = ph * len * 0.6 + u * len;
                double aa = ang + curl * u * u;
                // The radius shrinks 45% toward the tip; the jitter is a fixed 0.04 units and does
                // not scale with size.
                double rr = r0 * (1 - 0.45 * u) + 0.04 * Math.sin(t * 9 + i + u * 4);
                p[k] = new double[]{b.x + Math.cos(aa) * rr, baseY + rise, b.z + Math.sin(aa) * rr};
                // Width and alpha both fall linearly to zero at the tip.
                w[k] = (0.16 * size) * (1 - u) * (0.6 + 0.4 * fade);
                ccol[k] = Pal.mix(cTip, cBase, (float) u);
                al[k] = a * fade * (float) (1 - u) * 0.9f;
            }
            Draw3D.ribbon(c, c.add, p, w, ccol, al);
        }
    }

    /** Bright flecks streaming upward, each with a short trail. */
    private void motes(Ctx c, Body b, double size, int cBase, int cTip,
                               float a, double t, int count, double speed, boolean streaks) {
        if (a <= 0.01f) return;
        int n = c.detail >= 2 ? count / 2 : count;
        for (int i = 0; i < n; i++) {
            // Motes use their own salt, and speed multiplies the rate at which each cycle
            // advances.
            long sd = Noise.mixSeed(seed, 900 + i);
            double cycle = 0.7 + 0.8 * Noise.hash(sd);
            double life = t * speed / cycle + Noise.hash(sd + 1);
            double ph = life % 1.0;
            int cyc = (int) Math.floor(t * speed / cycle + Noise.hash(sd + 1));
            long ph2 = Noise.mixSeed(sd, cyc);
            double ang = Noise.hash(ph2) * Math.PI * 2 + ph * 0.8;
            double rr = (0.35 + 0.5 * Noise.hash(ph2 + 1)) * size;
            // Height starts in the lower 60% of the body and climbs 1.6 body heights over a cycle,
            // so flecks can rise up to 2.2 heights.
            double y = b.y + b.height * ((Noise.hash(ph2 + 2) * 0.6 + ph * 1.6));
            float fade = a * (float) Math.sin(Math.PI * ph);
            double x = b.x + Math.cos(ang) * rr, z = b.z + Math.sin(ang) * rr;
            // Every third mote has a white head; streak mode uses a smaller head with a longer,
            // hashed trail (0.45..0.80) instead of 0.22.
            Draw3D.flare(c, c.add, x, y, z, (streaks ? 0.05 : 0.07) * size,
                    i % 3 == 0 ? 0xFFFFFF : cBase, fade);
            // Streak mode uses a longer, varying trail.
            double trail = streaks ? 0.45 + 0.35 * Noise.hash(ph2 + 3) : 0.22;
            double[][] p = {{x, y, z}, {x, y - trail * size * 0.4, z},
                    {x, y - trail * size, z}};
            Draw3D.ribbon(c, c.add, p,
                    new double[]{0.028 * size, 0.020 * size, 0},
                    new int[]{0xFFFFFF, cBase, cTip},
                    new float[]{fade * 0.9f, fade * 0.5f, 0f});
        }
    }

    /**
     * A faint pool disc 1.1 size wide lies 0.03 above the feet, and one or two rings expand over
     * it.
     */
    private void ground(Ctx c, Body b, double size, int cA, float a, double t, float pw) {
        Frame f = Frame.at(b.x, b.y + 0.03, b.z);
        Draw3D.disc(c, c.add, f, 1.1 * size, Pal.light(cA, 0.4f), a * 0.22f, cA, 0f);
        // A second ring appears only above power 1.15; the two rings are half a cycle apart, grow
        // from 0.4 to 1.8 size and fade as they expand.
        int ringsN = pw > 1.15f ? 2 : 1;
        for (int i = 0; i < ringsN; i++) {
            double ph = (t * (0.8 + 0.5 * pw) + i * 0.5) % 1.0;
            Draw3D.band(c, c.add, f, (0.4 + 1.4 * ph) * size, 0.18 * size,
                    cA, a * 0.35f * (float) (1 - ph));
        }
    }

    /** Vertical light beams rising around the body. */
    private void shafts(Ctx c, Body b, double size, int cA, float a, double t) {
        // Reduced detail draws 3 beams instead of 6; even and odd beams orbit in opposite
        // directions.
        int n = c.detail >= 2 ? 3 : 6;
        for (int i = 0; i < n; i++) {
            long sd = Noise.mixSeed(seed, 300 + i);
            double ang = Noise.hash(sd) * Math.PI * 2 + t * 0.15 * (i % 2 == 0 ? 1 : -1);
            double rr = (0.45 + 0.45 * Noise.hash(sd + 1)) * size;
            double flick = 0.55 + 0.45 * Math.sin(t * (3 + 2 * Noise.hash(sd + 2)) + i * 1.7);
            double x = b.x + Math.cos(ang) * rr, z = b.z + Math.sin(ang) * rr;
            // Beam tops reach 1.6 to 2.5 body heights above the feet, and the bottoms start 0.10
            // below.
            double top = b.y + b.height * (1.6 + 0.9 * Noise.hash(sd + 3));
            double w = (0.08 + 0.14 * Noise.hash(sd + 4)) * size;
            verticalBeam(c, c.add, x, b.y - 0.10, z, top, w, cA, a * 0.55f * (float) flick);
        }
    }

    /** A quad beam between two heights, billboarded about the y axis. */
    static void verticalBeam(Ctx c, Sink s, double x, double y0, double z,
                                             double y1, double w, int rgb, float a) {
        if (a <= 0.01f) return;
        // Side vector perpendicular to view: billboard about the vertical axis.
        double dx = c.cx - x, dz = c.cz - z;
        double dm = Math.sqrt(dx * dx + dz * dz);
        // A camera straight above or below the beam gives no usable side direction, so the beam is
        // skipped.
        if (dm < 0.0001) return;
        double sx = -dz / dm * w * 0.5, sz = dx / dm * w * 0.5;
        int rows = 4;
        int hot = Pal.light(rgb, 0.7f);
        for (int i = 0; i < rows; i++) {
            double u0 = i / (double) rows, u1 = (i + 1) / (double) rows;
            // Alpha follows sin(pi u) along the height, so each beam fades out at both ends.
            float ca0 = (float) (a * Math.sin(Math.PI * u0));
            float ca1 = (float) (a * Math.sin(Math.PI * u1));
            double ya = y0 + (y1 - y0) * u0, yb = y0 + (y1 - y0) * u1;
            // Two half-quads share the bright center line; their outer edges have alpha 0, which
            // gives the beam soft sides.
            for (int side = -1; side <= 1; side += 2) {
                Draw3D.v(c, s, x, ya, z, hot, ca0);
                Draw3D.v(c, s, x, yb, z, hot, ca1);
                Draw3D.v(c, s, x + sx * side, yb, z + sz * side, rgb, 0f);
                Draw3D.v(c, s, x + sx * side, ya, z + sz * side, rgb, 0f);
            }
        }
    }

    /** Tiny 4-point flare stars around the body. */
    private void twinkles(Ctx c, Body b, double size, int rgb, float a, double t) {
        // Default form: 11 stars at full star scale.
        twinkles(c, b, size, rgb, a, t, 11, 1.0);
    }

    private void twinkles(Ctx c, Body b, double size, int rgb,
                                  float a, double t, int count, double starScale) {
        // Reduced detail halves the count with a minimum of two.
        int n = c.detail >= 2 ? Math.max(2, count / 2) : count;
        for (int i = 0; i < n; i++) {
            long sd = Noise.mixSeed(seed, 600 + i);
            double cycle = 0.9 + 1.1 * Noise.hash(sd);
            double life = t / cycle + Noise.hash(sd + 1);
            double ph = life % 1.0;
            // Stars show only during the first 40% of each cycle, so they flash briefly at hashed
            // intervals.
            if (ph > 0.4) continue;                  // bursts are brief
            int cyc = (int) Math.floor(t / cycle + Noise.hash(sd + 1));
            long ph2 = Noise.mixSeed(sd, cyc);
            // Fade peaks at phase 0.2 and drives both the star size and its alpha, so a star grows
            // and shrinks while it blinks.
            float fade = (float) Math.sin(Math.PI * ph / 0.4);
            double ang = Noise.hash(ph2) * Math.PI * 2;
            double rr = (0.4 + 0.8 * Noise.hash(ph2 + 1)) * size;
            double x = b.x + Math.cos(ang) * rr;
            // Stars sit 0.4 to 1.2 size out and from 10% to 125% of body height, some above the
            // head.
            double y = b.y + b.height * (0.1 + 1.15 * Noise.hash(ph2 + 2));
            double z = b.z + Math.sin(ang) * rr;
            star4(c, x, y, z, (0.35 + 0.35 * Noise.hash(ph2 + 3)) * size * starScale * fade, rgb, a * fade);
        }
    }

    /** Four-point star: two crossed camera-facing quads plus a center flare. */
    static void star4(Ctx c, double x, double y, double z, double radius, int rgb, float a) {
        if (radius <= 0.01 || a <= 0.01f) return;
        double[][] bb = Draw3D.billboard(c, x, y, z);
        double thin = radius * 0.07;
        for (int k = 0; k < 2; k++) {
            // The first pass uses the first billboard axis for the arm and the second as its thin
            // cross axis; the second pass swaps them, giving the four points.
            double[] dir = bb[k], cross = bb[1 - k];
            double[] a0 = {x - dir[0] * radius, y - dir[1] * radius, z - dir[2] * radius};
            double[] a1 = {x + dir[0] * radius, y + dir[1] * radius, z + dir[2] * radius};
            // Bright center fading to transparent points.
            Draw3D.v(c, c.add, a0, rgb, 0f);
            Draw3D.v(c, c.add, x + cross[0] * thin, y + cross[1] * thin, z + cross[2] * thin, 0xFFFFFF, a);
            Draw3D.v(c, c.add, a1, rgb, 0f);
            Draw3D.v(c, c.add, x - cross[0] * thin, y - cross[1] * thin, z - cross[2] * thin, 0xFFFFFF, a);
        }
        Draw3D.flare(c, c.add, x, y, z, radius * 0.35, rgb, a * 0.9f);
    }

    /** Occasional jagged micro-lightning near the body. */
    private void bolts(Ctx c, Body b, double size, int rgb, float a, double time) {
        // Uses raw context time, so bolts reshuffle every 3 time units, independent of the
        // per-entity phase.
        int cycle = (int) Math.floor(time / 3.0);
        for (int i = 0; i < 2; i++) {
            long sd = Noise.mixSeed(seed, cycle * 7L + i);
            // Each of the two bolt slots fires only when its hash is at most 0.55, so a cycle can
            // show zero, one or two bolts.
            if (Noise.hash(sd) > 0.55) continue; // only some flickers fire
            double ang = Noise.hash(sd + 1) * Math.PI * 2;
            // The second endpoint lies 0.8 to 2.2 rad around from the first, 1.3 times farther
            // out, and up to ±0.6 size higher or lower.
            double ang2 = ang + 0.8 + Noise.hash(sd + 2) * 1.4;
            double r0 = 0.45 * size;
            double y0 = b.y + b.height * (0.2 + 0.7 * Noise.hash(sd + 3));
            double y1 = y0 + Noise.signed(sd + 4) * 0.6 * size;
            double[] p0 = {b.x + Math.cos(ang) * r0, y0, b.z + Math.sin(ang) * r0};
            double[] p1 = {b.x + Math.cos(ang2) * r0 * 1.3, y1, b.z + Math.sin(ang2) * r0 * 1.3};
            Draw3D.lightning(c, c.add, p0, p1, sd, 0.025 * size, rgb, a * 0.9f, 1);
        }
    }
}
