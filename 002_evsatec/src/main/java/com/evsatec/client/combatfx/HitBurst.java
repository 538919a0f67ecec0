package com.evsatec.client.combatfx;

import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Fx3D;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;
import com.evsatec.config.GalaxyConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A directional melee hit spark burst.
 *
 * <p>Layers: a **centre flare** (white core + tinted bloom), **starburst spines**, an **expanding
 * shock ring**, **trailing streaks** along the strike direction (heavy and up), **radial spark
 * lines** and **sparks** that <b>drop under gravity</b>, and — big moves — a second ring, a
 * ground ring + darkened disc when the ground is in reach, a charge shell and **lightning forks**.
 *
 * <p>{@link #spawn(double, double, double, double, double, double, int, int, float)} takes a tier
 * (0 light, 1 heavy, 2 smash, 3 guard, 4 finish) and drops the burst at the strike point with an
 * outward direction (used to aim the streaks, sparks and forks).
 *
 * <p>Gated by {@code GalaxyConfig.client().meleeHitFx} and a user scale.
 */
public final class HitBurst extends Effect3D {

    public static final int LIGHT = 0;
    public static final int HEAVY = 1;
    public static final int SMASH = 2;
    public static final int GUARD = 3;
    public static final int FINISH = 4;

    private static final int GUARD_RGB = 0x8FD8FF;

    private final double x, y, z;        // strike point
    private final double[] d;            // unit outward direction (sparks/forks spray this way)
    private final int tier;
    private final int color;             // tracer colour
    private final double s;              // size scale
    private final long seed;
    private final double ground;         // nearest solid surface below the strike (NaN = airborne)

    private HitBurst(double start, double x, double y, double z, double[] d, int tier, int color,
                     double s, long seed, double ground) {
        // Lifetime depends on tier and size. SMASH at s = 1.25 lives 16 + 2.5 = 18.5.
        super(start, lifeOf(tier, s));
        this.x = x; this.y = y; this.z = z;
        this.d = d;
        this.tier = tier;
        // Only the RGB bits are kept.
        this.color = color & 0xFFFFFF;
        this.s = s;
        this.seed = seed;
        this.ground = ground;
        this.fadeOut = 3.0;
    }

    private static double lifeOf(int tier, double s) {
        return switch (tier) {
            case LIGHT -> 7;
            case HEAVY -> 11;
            case SMASH -> 16 + 2 * s;
            case GUARD -> 9;
            // Also covers FINISH. spawn clamps the tier, and it is the only caller, so no other
            // value arrives here.
            default -> 20 + 2 * s;
        };
    }

    private static double baseSize(int tier) {
        return switch (tier) {
            case LIGHT -> 0.45;
            case HEAVY -> 0.80;
            case SMASH -> 1.25;
            case GUARD -> 0.75;
            default -> 1.80;
        };
    }

    /** Whether the melee hit FX is enabled (client toggle, read live). */
    public static boolean meleeEnabled() { return GalaxyConfig.client().meleeHitFx; }

    private static float userScale() {
        float f = GalaxyConfig.client().meleeHitFxScale;
        return Float.isFinite(f) ? Mth.m_14036_(f, 0.3f, 1.5f) : 1f;
    }

    /**
     * Spawn a hit burst at the strike point ({@code x,y,z}), sprayed outward along {@code (dx,dy,dz)}.
     *
     * @param tier  one of {@link #LIGHT}/{@link #HEAVY}/{@link #SMASH}/{@link #GUARD}/{@link #FINISH}
     * @param color the tracer colour (0xRRGGBB)
     * @param scale extra caller scale (multiplies a tier base + the user pref)
     */
    public static void spawn(double x, double y, double z, double dx, double dy, double dz,
                             int tier, int color, float scale) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero direction falls back to +Z instead of dividing by zero.
        double[] dir = len < 1.0e-6 ? new double[]{0, 0, 1} : new double[]{dx / len, dy / len, dz / len};
        // Out-of-range tiers clamp, for example 7 becomes FINISH and −1 becomes LIGHT.
        int t = Mth.m_14045_(tier, LIGHT, FINISH);
        // Caller scale is floored at 0.2. HEAVY (0.80) at scale 1 with user pref 1.5 gives size
        // 1.2.
        double size = baseSize(t) * Math.max(0.2, scale) * userScale();
        // Find a solid surface near the strike so big hits can mark the ground.
        double ground = groundBelow(x, y, z, 2.2 + size);
        // Every random choice below derives from this seed, so a burst keeps the same shape from
        // frame to frame.
        long seed = mc.f_91073_.m_213780_().m_188505_();
        Fx3D.add(new HitBurst(Fx3D.now(), x, y, z, dir, t, color, size, seed, ground));
    }

    /** Vec3 convenience. */
    public static void spawn(net.minecraft.world.phys.Vec3 at, net.minecraft.world.phys.Vec3 dir,
                             int tier, int color, float scale) {
        spawn(at.f_82479_, at.f_82480_, at.f_82481_, dir.f_82479_, dir.f_82480_, dir.f_82481_, tier, color, scale);
    }

    /** Top of the first block with a collision shape within {@code maxDown} below {@code (x,y,z)}, or NaN. */
    private static double groundBelow(double x, double y, double z, double maxDown) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return Double.NaN;
        net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos();
        int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z);
        // Steps one block at a time, both ends included. From y = 65.3 with maxDown 3.4, it checks
        // blocks 65 down to 62.
        for (double yy = y; yy >= y - maxDown; yy -= 1.0) {
            p.m_122178_(bx, Mth.m_14107_(yy), bz);
            // Returns the top face of the hit block, which is the block's y + 1.
            if (!mc.f_91073_.m_8055_(p).m_60812_(mc.f_91073_, p).m_83281_()) return p.m_123342_() + 1.0;
        }
        return Double.NaN;
    }

    @Override public double distSq(Ctx c) { return c.distSq(x, y, z); }

    @Override
    public void render(Ctx c, double age) {
        double k = Draw3D.clamp01(age / life);
        float fade = cutFade(c);
        // Alpha follows (1 − k)^1.4. Below 0.01 nothing is drawn, which skips the invisible tail
        // of the lifetime.
        float a = (float) Math.pow(1 - k, 1.4) * fade;
        if (a <= 0.01f) return;
        // GUARD replaces every other layer.
        if (tier == GUARD) { renderGuard(c, age, k, a); return; }

        double s = this.s;
        double grow = Draw3D.easeOut(k);
        int col = color;
        int hot = Pal.light(col, 0.55f);

        boolean big = tier >= SMASH;
        boolean low = c.detail >= 2;      // reduced detail — fewer pieces

        // -- 0. centre flare: white-hot core blooming into a tinted ring, fading fast.
        double flashT = big ? 3.5 : 2.2;
        if (age < flashT) {
            float f = (float) (1 - age / flashT);
            // Squared so the flare falls off fast: halfway through flashT it is at 0.25.
            f *= f;
            Draw3D.flare(c, c.add, x, y, z, s * (big ? 2.2 : 1.5), 0xFFFFFF, f * fade);
            Draw3D.flare(c, c.add, x, y, z, s * (big ? 4.0 : 2.6), col, f * 0.75f * fade);
        }
        // -- 0b. soft additive core that lingers a beat longer so the streaks have light to ride.
        Draw3D.flare(c, c.add, x, y, z, s * (1.1 + 0.6 * grow), col, a * 0.45f);

        // -- 1. starburst spines.
        int rays = tier == LIGHT ? 6 : tier == HEAVY ? 9 : 13;
        double starR = s * (0.7 + (big ? 2.0 : 1.3) * grow);
        Draw3D.starburst(c, c.add, x, y, z, starR, rays, col, a, seed * 0.37, seed);
        Draw3D.starburst(c, c.add, x, y, z, starR * 0.6, rays - 2, 0xFFFFFF, a * 0.95f, seed * 0.11 + .5, seed + 3);

        // -- 2. expanding shock ring, facing the strike direction.
        Frame ring = Frame.up(x, y, z, d[0], d[1], d[2]);
        // The band thins from 0.32·s to 0.12·s over the lifetime.
        Draw3D.band(c, c.add, ring, s * (0.3 + 1.6 * grow), s * (0.32 - 0.2 * k), col, a * 0.9f);

        // -- 2b. travelling ring — a second front a little ahead along the strike, starting late.
        if (tier >= HEAVY) {
            // Starts at age 1.2 and ends at life. HEAVY and up live at least 9, so the divisor
            // stays positive; the same holds for the 2.5 and 1.0 starts below.
            double k2 = Draw3D.clamp01((age - 1.2) / (life - 1.2));
            if (k2 > 0) {
                Frame ahead = Frame.up(x + d[0] * s * 0.6, y + d[1] * s * 0.6, z + d[2] * s * 0.6,
                        d[0], d[1], d[2]);
                Draw3D.band(c, c.add, ahead, s * (0.2 + 2.2 * Draw3D.easeOut(k2)), s * 0.10, 0xFFFFFF,
                        (float) (1 - k2) * 0.85f * fade);
            }
        }

        // -- 3. big-hit additions: a late wide ring, ground marks and a charge shell.
        if (big) {
            double k3 = Draw3D.clamp01((age - 2.5) / (life - 2.5));
            if (k3 > 0) {
                Draw3D.band(c, c.add, ring, s * (0.4 + 3.4 * Draw3D.easeOut(k3)), s * 0.22, col,
                        (float) (1 - k3) * 0.7f * fade);
            }
            // Ground ring + darkened disc on the surface below, if it is in reach.
            if (!Double.isNaN(ground) && y - ground < 3.0 + s) {
                // Lifted 0.06 so the ring does not coincide with the block face.
                Frame floor = Frame.up(x, ground + 0.06, z, 0, 1, 0);
                double kg = Draw3D.clamp01((age - 1.0) / (life - 1.0));
                Draw3D.band(c, c.add, floor, s * (0.6 + 3.6 * Draw3D.easeOut(kg)), s * 0.45,
                        Pal.light(col, 0.35f), (float) (1 - kg) * 0.75f * fade);
                // blast-darkened ground disc, radius grows while it fades
                Draw3D.band(c, c.alpha, floor, s * (0.4 + 2.8 * Draw3D.easeOut(kg)), s * 0.9,
                        0x9C8D76, (float) (1 - kg) * 0.35f * fade);
            }
            // charge shell — a globe that inflates while fading.
            if (!low) {
                Draw3D.shell(c, c.add, x, y, z, s * (0.3 + 2.2 * grow), Pal.light(col, 0.3f),
                        0f, a * 0.5f, 0f);
            }
        }

        // -- 4. trailing streaks — heavy and up punch out along the strike direction.
        if (tier >= HEAVY) {
            int trails = low ? 3 : big ? 7 : 5;
            for (int i = 0; i < trails; i++) {
                // Seed offsets keep each layer's random streams apart: streaks use 200..206, lines
                // 30..45, sparks 60..81, and forks 400 and up. New pieces need ranges that do not
                // overlap.
                long ls = Noise.mixSeed(seed, i + 200);
                double[] sd = cone(d, 0.55, ls);
                double len = s * (1.2 + 1.6 * Noise.hash(ls + 9)) * (0.4 + 0.6 * grow) * (big ? 1.5 : 1.0);
                double off = s * 0.25 * grow;
                double[] p0 = {x + sd[0] * off, y + sd[1] * off, z + sd[2] * off};
                double[] p1 = {p0[0] + sd[0] * len * 0.5, p0[1] + sd[1] * len * 0.5, p0[2] + sd[2] * len * 0.5};
                double[] p2 = {p0[0] + sd[0] * len, p0[1] + sd[1] * len, p0[2] + sd[2] * len};
                Draw3D.trail(c, c.add, new double[][]{p0, p1, p2}, s * 0.22, hot, a);
            }
        }

        // -- 5. spark lines: thin white radial strips in the ring plane, pushed outward as it grows.
        int lines = low ? 5 : tier == LIGHT ? 7 : big ? 16 : 11;
        for (int i = 0; i < lines; i++) {
            long ls = Noise.mixSeed(seed, i + 30);
            // Evenly spaced around the ring, with each line jittered by up to ±0.3 rad.
            double ang = 2 * Math.PI * i / lines + Noise.signed(ls) * 0.3;
            double r0 = s * (0.35 + 1.5 * grow) * (0.8 + 0.4 * Noise.hash(ls + 1));
            double r1 = r0 + s * (0.45 + 0.7 * Noise.hash(ls + 2)) * (1 - k * 0.7);
            Draw3D.flatLine(c, c.add, ring, Math.cos(ang) * r0, Math.sin(ang) * r0,
                    Math.cos(ang) * r1, Math.sin(ang) * r1, s * 0.06, 0xFFFFFF, a);
        }
        // Scatter sparks. Count by tier; every fourth spark fans out in a wider cone
        // (1.4 instead of 0.75).
        int sparks = low ? 4 : tier == LIGHT ? 7 : big ? 22 : 12;
        for (int i = 0; i < sparks; i++) {
            long ss = Noise.mixSeed(seed, i + 60);
            // With 22 sparks, indices 0, 4, …, 20 give six wide-cone sparks.
            double[] sd = cone(d, i % 4 == 0 ? 1.4 : 0.75, ss);
            double speed = s * (2.2 + 2.8 * Noise.hash(ss + 5)) * (big ? 1.4 : 1.0);
            // Eased so most of the travel happens early; gravity pulls the head down over time.
            double t = Draw3D.easeOut(k) * speed;
            // Drop grows with k², so sparks arc downward late. The tail sits 0.3·drop higher,
            // which tilts the streak along its fall.
            double drop = 0.35 * k * k * s;
            double[] head = {x + sd[0] * t, y + sd[1] * t - drop, z + sd[2] * t};
            double tl = s * (0.25 + 0.35 * (1 - k));
            double[] tail = {head[0] - sd[0] * tl, head[1] - sd[1] * tl + drop * 0.3, head[2] - sd[2] * tl};
            int sc = (i & 1) == 0 ? 0xFFFFFF : hot; // white sparks alternate with tinted ones
            Draw3D.trail(c, c.add, new double[][]{head, tail}, s * 0.07, sc, a);
        }

        // -- 6. crackling lightning forks near the strike (additive, decays, re-randomised).
        if (big && !low && age < life * 0.7) {
            int bolts = tier == FINISH ? 5 : 3;
            // Fork alpha reaches 0 at 0.7·life, matching the cutoff above.
            float ba = (float) (1 - age / (life * 0.7)) * fade;
            for (int i = 0; i < bolts; i++) {
                // The seed changes every 2 age units, so the fork shapes jump instead of sliding.
                long bs = Noise.mixSeed(seed, (i + 400) + (long) (age * 0.5)); // re-jag every 2 age units
                double[] bd = cone(d, 1.6, bs);
                double r = s * (1.2 + 1.4 * Noise.hash(bs + 2));
                double[] from = {x + bd[0] * s * 0.2, y + bd[1] * s * 0.2, z + bd[2] * s * 0.2};
                double[] to = {x + bd[0] * r, y + bd[1] * r, z + bd[2] * r};
                Draw3D.lightning(c, c.add, from, to, bs, s * 0.03, col, ba, 1);
            }
        }
    }

    /** GUARD = a cyan hex shield flaring up in front, with an absorb ripple. */
    private void renderGuard(Ctx c, double age, double k, float a) {
        double s = this.s;
        // The shield faces back along the strike.
        Frame shield = Frame.up(x + d[0] * s * 0.25, y + d[1] * s * 0.25, z + d[2] * s * 0.25,
                -d[0], -d[1], -d[2]);
        // easeBack over the first 2 age units gives the shield a pop in size before it settles at
        // 1.15·s·r-scale.
        double r = s * (0.9 + 0.25 * Draw3D.easeBack(Math.min(1, age / 2)));
        if (age < 2) { // a sharp bright flare as the shield lights up
            float f = (float) (1 - age / 2);
            Draw3D.flare(c, c.add, x, y, z, s * 1.6, 0xFFFFFF, f * f);
        }
        // polygon returns flat (x, y) pairs, read as [i*2] and [i*2+1]. They map onto the frame's
        // first and third axes, with 0 on the normal.
        double[] hex = Draw3D.polygon(6, r, Math.PI / 6);
        double[] p = new double[3], q = new double[3];
        for (int i = 0; i < 6; i++) {
            int j = (i + 1) % 6;
            // faint wedge from the centre (doubled vertex) to this edge, brighter at the rim.
            shield.point(0, 0, 0, p);
            Draw3D.v(c, c.add, p, GUARD_RGB, a * 0.18f);
            Draw3D.v(c, c.add, p, GUARD_RGB, a * 0.18f);
            shield.point(hex[j * 2], 0, hex[j * 2 + 1], q);
            Draw3D.v(c, c.add, q, GUARD_RGB, a * 0.45f);
            shield.point(hex[i * 2], 0, hex[i * 2 + 1], q);
            Draw3D.v(c, c.add, q, GUARD_RGB, a * 0.45f);
            // the hexagon edge as a white line.
            Draw3D.flatLine(c, c.add, shield, hex[i * 2], hex[i * 2 + 1], hex[j * 2], hex[j * 2 + 1],
                    s * 0.06, 0xFFFFFF, a);
        }
        // a few random cracks from the centre, growing out.
        for (int i = 0; i < 5; i++) {
            long ls = Noise.mixSeed(seed, i + 70);
            double ang = 2 * Math.PI * Noise.hash(ls);
            double len = r * (0.4 + 0.5 * Noise.hash(ls + 1)) * Draw3D.easeOut(Math.min(1, age / 2.5));
            Draw3D.flatLine(c, c.add, shield, 0, 0, Math.cos(ang) * len, Math.sin(ang) * len, s * 0.035, 0xFFFFFF, a);
        }
        // -- expanding absorb ripple + a few spark specks driven back.
        Draw3D.band(c, c.add, shield, s * (0.5 + 1.4 * Draw3D.easeOut(k)), s * 0.12, GUARD_RGB, a * 0.8f);
        int sparks = c.detail >= 2 ? 4 : 10;
        for (int i = 0; i < sparks; i++) {
            long ss = Noise.mixSeed(seed, i + 90);
            double[] sd = cone(new double[]{-d[0], -d[1], -d[2]}, 1.25, ss); // flung backward
            double t = Draw3D.easeOut(k) * s * (1.6 + 1.8 * Noise.hash(ss + 3));
            // This drop is not scaled by s, unlike the main sparks, so large guards fall
            // relatively less.
            double[] head = {x + sd[0] * t, y + sd[1] * t - 0.25 * k * k, z + sd[2] * t};
            double tl = s * 0.3 * (1 - k);
            double[] tail = {head[0] - sd[0] * tl, head[1] - sd[1] * tl, head[2] - sd[2] * tl};
            Draw3D.trail(c, c.add, new double[][]{head, tail}, s * 0.06, (i & 1) == 0 ? 0xFFFFFF : GUARD_RGB, a);
        }
    }

    /** A unit vector around {@code front}, jittered by up to {@code spread} per axis (deterministic from seed). */
    private static double[] cone(double[] front, double spread, long seed) {
        double rx = Noise.signed(seed) * spread;
        double ry = Noise.signed(seed + 11) * spread;
        double rz = Noise.signed(seed + 23) * spread;
        // The vertical jitter is scaled by 0.8, so sprays spread less up and down. The result is
        // normalised, so spread is a per-axis offset, not an angle.
        double[] v = Frame.norm(front[0] + rx, front[1] + ry * 0.8, front[2] + rz);
        return v;
    }
}
