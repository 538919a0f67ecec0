package com.evsatec.client.kiweapon;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Static slash-trail effects built on {@link SlashRenderer}.
 *
 * <p>{@code yaw} and {@code pitch} are degrees in Minecraft's rotation convention. Positions are world
 * vectors.
 *
 * <p>{@link #play} composes the named moves from these primitives, all placed relative to a single feet
 * position and body yaw.
 */
public final class SlashFx {
    private SlashFx() {}

    // ---- Primitives ----

    /** An arc slash sweep. */
    public static void arc(Vec3 center, float yaw, float pitch, float roll, float radius,
            float sweepDeg, boolean reverse, boolean alt, int color, int delayTicks) {
        SlashRenderer.slash(center, yaw, pitch, roll, Mth.m_14036_(radius, 0.4f, 12f),
                sweepDeg, reverse, alt, color, delayTicks);
    }

    /** A spin slash around {@code center}. */
    public static void spin(Vec3 center, float yaw, float radius, int color) {
        SlashRenderer.spin(center, yaw, Mth.m_14036_(radius, 0.4f, 12f), color);
    }

    /** A crescent wave that travels forward from {@code from}. */
    public static void wave(Vec3 from, float yaw, float pitch, float roll, float width,
            float blocksPerTick, float maxDistance, int color) {
        SlashRenderer.crescent(from, yaw, pitch, roll, Mth.m_14036_(width, 0.4f, 12f),
                Mth.m_14036_(blocksPerTick, 0.1f, 4f), Mth.m_14036_(maxDistance, 1f, 48f), color);
    }

    /** A thrust from {@code from} to {@code tip}. */
    public static void thrust(Vec3 from, Vec3 tip, float width, int color) {
        SlashRenderer.thrust(from, tip, width, color);
    }

    /** A radial burst at a point. */
    public static void burst(Vec3 at, float radius, int color) {
        SlashRenderer.burst(at, Mth.m_14036_(radius, 0.3f, 12f), color);
    }

    /**
     * Play the named move from {@code feet}, facing {@code bodyYaw} + {@code yawOffDeg}. The move is centred
     * {@code length} ahead and {@code tgtHeight} above the feet; trails are tagged with
     * {@code sourceEntityId}.
     */
    public static void play(String kind, Vec3 feet, float bodyYaw, float yawOffDeg, float pitch,
            float tilt, float param1, float param2, boolean reverse, boolean alt, int color,
            float length, float tgtHeight, int count, int rate, float strikeWidth,
            float rushSpeed, float speed, long seed, int sourceEntityId) {
        float yaw = bodyYaw + yawOffDeg;
        Vec3 f = Vec3.m_82498_(0f, yaw);
        Vec3 source = feet.m_82520_(0, tgtHeight, 0).m_82549_(f.m_82490_(length));

        // Every random choice in build comes from this generator, so the same seed and arguments
        // always reproduce the same scatter.
        Random rnd = new Random(seed);
        // SlashRenderer reads tagSource as static state while build runs. It is reset in the
        // finally block so an exception cannot leave later trails tagged with this entity.
        SlashRenderer.tagSource = sourceEntityId;
        try {
            build(kind, feet, yaw, f, source, pitch, tilt, param1, param2, reverse, alt, color,
                    length, count, rate, strikeWidth, rushSpeed, speed, seed, rnd);
        } finally {
            // -1 means no source entity. The overload and playFollow both pass this same value.
            SlashRenderer.tagSource = -1;
        }
    }

    /**
     * Ground height under a point, found by a ray cast downward. Falls back to {@code feetY} when there is
     * no world or player, or when nothing is hit.
     */
    private static double groundY(Vec3 at, double feetY) {
        Minecraft mc = Minecraft.m_91087_();
        // With no world or player loaded, the fallback is the feet height.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return feetY;
        // The cast starts 1.5 above the point, so surfaces higher than that are ignored. It
        // reaches 24 below.
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(
                at.m_82520_(0, 1.5, 0), at.m_82492_(0, 24, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mc.f_91074_));
        // When nothing is hit within that range, the blade lands at the feet height.
        return hit.m_6662_() == HitResult.Type.MISS ? feetY : hit.m_82450_().f_82480_;
    }

    /**
     * Play a move whose trails follow the entity {@code entityId}, starting from {@code feet}.
     * A "wave" is not tagged to follow anything.
     */
    public static void playFollow(int entityId, String kind, Vec3 feet, float bodyYaw, float yawOffDeg,
            float pitch, float tilt, float param1, float param2, boolean reverse, boolean alt, int color,
            float length, float tgtHeight, int count, int rate, float strikeWidth, float rushSpeed,
            float speed, long seed) {
        // tagFollow and tagFollowFrom stay set for the whole nested play call, which only clears
        // tagSource. They are cleared in this finally block.
        SlashRenderer.tagFollow = kind.equals("wave") ? -1 : entityId;
        SlashRenderer.tagFollowFrom = kind.equals("wave") ? null : feet;
        try {
            play(kind, feet, bodyYaw, yawOffDeg, pitch, tilt, param1, param2, reverse, alt, color,
                    length, tgtHeight, count, rate, strikeWidth, rushSpeed, speed, seed, -1);
        } finally {
            SlashRenderer.tagFollow = -1;
            SlashRenderer.tagFollowFrom = null;
        }
    }

    /** Overload with no source entity. */
    public static void play(String kind, Vec3 feet, float bodyYaw, float yawOffDeg, float pitch,
            float tilt, float param1, float param2, boolean reverse, boolean alt, int color,
            float length, float tgtHeight, int count, int rate, float strikeWidth,
            float rushSpeed, float speed, long seed) {
        play(kind, feet, bodyYaw, yawOffDeg, pitch, tilt, param1, param2, reverse, alt, color,
                length, tgtHeight, count, rate, strikeWidth, rushSpeed, speed, seed, -1);
    }

    /**
     * Kinds not matched below fall through to the arc default, so an unknown name still draws
     * arcs.
     */
    private static void build(String kind, Vec3 feet, float yaw, Vec3 f, Vec3 source, float pitch,
            float tilt, float param1, float param2, boolean reverse, boolean alt, int color,
            float length, int count, int rate, float strikeWidth, float rushSpeed, float speed,
            long seed, Random rnd) {

        // Cuts — count short streaks scattered through a volume around the centre.
        if (kind.equals("cuts")) {
            // A count of zero or less still draws one streak, and anything above 96 draws 96.
            int nc = Math.max(1, Math.min(96, count));
            for (int k = 0; k < nc; k++) {
                // Random direction, somewhat flattened vertically.
                Vec3 dir = new Vec3(rnd.nextGaussian(), rnd.nextGaussian() * 0.8, rnd.nextGaussian());
                // Random offset within the radius.
                Vec3 off = new Vec3(rnd.nextGaussian(), rnd.nextGaussian() * 0.6, rnd.nextGaussian())
                        .m_82541_().m_82490_(param1 * Math.sqrt(rnd.nextDouble()) * 0.8);
                // Length varies per streak and grows with the radius.
                float streak = param1 * (0.35f + rnd.nextFloat() * 0.5f);
                float width = alt ? 0.04f + rnd.nextFloat() * 0.03f : 0.025f + rnd.nextFloat() * 0.015f;

                // Streaks appear staggered by rate; larger counts share delay slots in groups of up to four.
                int seg = Math.max(1, Math.min(4, nc / 12 + 1));
                // Example: rate 3, seg 2, k 5 gives 15 / 2 = 7 ticks. A negative rate makes every
                // streak appear at once.
                int delay = Math.min(60, k * Math.max(0, rate) / seg);
                SlashRenderer.line(source.m_82549_(off), dir, streak, width, color, delay, 5 + rnd.nextInt(4));
            }
            return;
        }

        // Swords — count swords spaced evenly around a ring, each launched rate ticks after the previous one.
        if (kind.equals("swords")) {
            int ns = Math.max(1, Math.min(24, count));
            // A param2 of 70 gives 5 ticks before the first launch. A negative param2 gives 0.
            int asc = Math.max(0, Math.round(param2 / 14f));
            // The 0.1 floor keeps a zero rushSpeed from dividing by zero. Example: speed 8 and
            // rushSpeed 2 give 4 ticks.
            float desc = Math.max(1f, speed / Math.max(0.1f, rushSpeed)); // flight time in ticks
            for (int k = 0; k < ns; k++) {
                // Four swords with tilt 10 sit at 10, 100, 190 and 280 degrees.
                float ang = (360f * k / ns) + tilt;
                SlashRenderer.sword(source, f, param1, ang, 14f, asc + k * Math.max(0, rate), speed, desc, color, 0);
            }
            return;
        }

        Vec3 upv = new Vec3(0, 1, 0);
        Vec3 right = SlashRenderer.right(yaw);

        // Rain — blades that fall from above onto random ground points around a spot ahead of the caster.
        if (kind.equals("rain")) {
            int ns = Math.max(1, Math.min(48, count));
            int gap = Math.max(0, Math.round(param2 / 14f));
            Vec3 ground = feet.m_82549_(f.m_82490_(length)); // spot ahead of the feet
            float h = Math.max(2.0f, Math.min(24.0f, speed)); // fall height
            for (int k = 0; k < ns; k++) {
                // Random ground point scattered around the spot.
                double a = rnd.nextDouble() * Math.PI * 2.0;
                // The square root of a uniform value spreads the points evenly over the disc's
                // area rather than bunching them at the centre.
                double d = param1 * Math.sqrt(rnd.nextDouble());
                Vec3 at = ground.m_82520_(Math.cos(a) * d, 0, Math.sin(a) * d);
                // Snap to the surface below the point.
                at = new Vec3(at.f_82479_, groundY(at, feet.f_82480_) + 0.05, at.f_82481_);
                // Each blade starts between h and h + 1.5 above its landing point, shifted up to
                // 0.6 sideways.
                Vec3 from = at.m_82520_((rnd.nextDouble() - 0.5) * 1.2, h + rnd.nextDouble() * 1.5,
                        (rnd.nextDouble() - 0.5) * 1.2);
                // Fall time proportional to distance, so every blade falls at the same speed.
                float fall = (float) (from.m_82554_(at) / Math.max(0.2f, rushSpeed));
                // Random appear delay; the hold grows by rate for each later blade.
                int fadeIn = rnd.nextInt(9);
                // fadeIn plus falls always equals 10 + gap + the rate term, whatever fadeIn was
                // drawn. Example: fadeIn 3, gap 2, k 0 gives falls 9 and a total of 12.
                int falls = 10 - fadeIn + gap + Math.min(60, k * Math.max(0, rate));
                SlashRenderer.blade(from, at, alt ? 1.4f : 1.0f, color, fadeIn, falls, fall, 24);
            }
            return;
        }

        // Wall — blades fanned across a forward arc (strikeWidth degrees, 140 by default).
        if (kind.equals("wall")) {
            int ns = Math.max(1, Math.min(32, count));
            // A strikeWidth of zero or less uses 140 degrees, so each side spans 70.
            double half = Math.toRadians((strikeWidth > 0 ? strikeWidth : 140f) / 2f);
            // Subtracting the forward offset leaves the feet raised by tgtHeight.
            Vec3 base = source.m_82546_(f.m_82490_(length)); // back above the feet, at the move's height
            for (int k = 0; k < ns; k++) {
                // The ns == 1 case avoids dividing by zero. Three blades over 140 degrees sit at
                // -70, 0 and 70.
                double a = (ns == 1) ? 0 : -half + (2.0 * half * k / (ns - 1)); // sweep across the arc
                Vec3 from = base.m_82546_(f.m_82490_(0.7))
                        .m_82549_(right.m_82490_(Math.sin(a) * param1))
                        .m_82549_(upv.m_82490_(0.5 + Math.cos(a) * param1 * 0.55));
                Vec3 to = base.m_82549_(f.m_82490_(speed))
                        .m_82549_(right.m_82490_(Math.sin(a) * param1 * 0.15))
                        .m_82549_(upv.m_82490_(Math.cos(a) * 0.3));
                // The delay k plus the hold life - k equals life for every blade.
                int life = ns + 4 + Math.min(60, k * Math.max(0, rate));
                SlashRenderer.blade(from, to, alt ? 1.2f : 0.9f, color, k, life - k, speed / Math.max(0.2f, rushSpeed), 8);
            }
            return;
        }

        // Converge — blades flying radially inward onto the centre, spread over a sphere (golden angle,
        // biased above the horizon).
        if (kind.equals("converge")) {
            int ns = Math.max(1, Math.min(32, count));
            int gap = Math.max(0, Math.round(param2 / 14f));
            // No blade's fadeIn exceeds lastAppear, since both use the same rate halving and cap
            // of 40. So lastAppear + gap - fadeIn is never below gap, and fadeIn plus hold is the
            // same for every blade.
            int lastAppear = Math.min(40, (ns - 1) * Math.max(0, rate) / 2);
            for (int k = 0; k < ns; k++) {
                // (k + 0.5) / ns lies strictly between 0 and 1, so z runs from just under 1 down
                // to just above -0.3.
                double z = 1.0 - ((k + 0.5) / ns) * 1.3; // fibonacci sphere, biased above the horizon
                // max(0, ...) guards against a tiny negative value before the square root.
                double rr = Math.sqrt(Math.max(0, 1.0 - z * z));
                double th = k * 2.39996 + rnd.nextDouble() * 0.3;
                Vec3 dir = new Vec3(rr * Math.cos(th), z, rr * Math.sin(th)); // unit
                // Appear staggered by half the rate.
                int fadeIn = Math.min(40, k * Math.max(0, rate) / 2);
                // Each blade travels the radius in radius/speed ticks, so all take the same time.
                SlashRenderer.blade(source.m_82549_(dir.m_82490_(param1)), source.m_82549_(dir.m_82490_(0.15)),
                        alt ? 1.2f : 0.9f, color, fadeIn, lastAppear + gap - fadeIn, param1 / Math.max(0.2f, rushSpeed), 12);
            }
            return;
        }

        // Shards — count shards scattered through a sphere around the centre, kept above the ground.
        if (kind.equals("shards")) {
            int nsh = Math.max(1, Math.min(160, count));
            // Ground under the centre.
            double floor = groundY(source, feet.f_82480_) + 0.05;
            for (int k = 0; k < nsh; k++) {
                Vec3 dir = new Vec3(rnd.nextGaussian(), rnd.nextGaussian() * 0.8, rnd.nextGaussian());
                // A near-zero vector cannot be normalised, so it falls back to straight up.
                dir = (dir.m_82556_() < 1e-4) ? upv : dir.m_82541_();
                // The cube root of a uniform value fills the sphere evenly by volume.
                Vec3 at = source.m_82549_(dir.m_82490_(param1 * Math.cbrt(rnd.nextDouble())));
                // keep shards on solid ground: lift any below the floor line
                if (at.f_82480_ < floor + 0.1) at = new Vec3(at.f_82479_, floor + 0.1 + rnd.nextDouble() * 0.5, at.f_82481_);
                // Outward speed is 8% to 30% of rushSpeed, plus a small random upward push.
                Vec3 vel = dir.m_82490_(rushSpeed * (0.08 + 0.22 * rnd.nextDouble()))
                        .m_82520_(0, 0.06 * rnd.nextDouble(), 0);
                float size = alt ? 0.18f + rnd.nextFloat() * 0.32f : 0.1f + rnd.nextFloat() * 0.2f;
                // Shards appear in groups of eight, rate ticks apart.
                SlashRenderer.shard(at, vel, size, color, Math.min(60, (k / 8) * Math.max(0, rate)),
                        34 + rnd.nextInt(30), seed * 31L + k, floor);
            }
            return;
        }

        // Arcs, spins, waves, thrusts and bursts. Arcs and spins repeat count times, rate ticks apart; each
        // repeat after the first gets its roll jittered by strikeWidth and alternates direction.
        int n = (kind.equals("wave") || kind.equals("thrust") || kind.equals("burst")) ? 1 : Math.max(1, Math.min(32, count));
        for (int k = 0; k < n; k++) {
            // The first repeat keeps the exact tilt. Later ones land anywhere within tilt ±
            // strikeWidth.
            float rk = tilt + ((strikeWidth > 0 && k > 0) ? (rnd.nextFloat() * 2f - 1f) * strikeWidth : 0f);
            // Odd repeats flip the direction only when there is more than one.
            boolean rev = (n > 1) && (k % 2 == 1) ? !reverse : reverse;
            // Unlike the other kinds, the floor here is 1, so repeats are always at least a tick
            // apart. With rate 0, k 3 waits 3 ticks, capped at 40.
            int delay = Math.min(40, k * Math.max(1, rate));
            switch (kind) {
                // A spin is drawn as a full 360-degree arc, so it takes the repeat delay and roll
                // jitter.
                case "spin" -> arc(source, yaw, pitch, rk, param1, 360f, rev, alt, color, delay);
                case "wave" -> wave(source, yaw, pitch, rk, param1, rushSpeed, speed, color);
                case "thrust" -> thrust(source.m_82546_(f.m_82490_(param1 * 0.3f)),
                        source.m_82549_(Vec3.m_82498_(pitch, yaw).m_82490_(param1)), alt ? 0.45f : 0.3f, color);
                case "burst" -> burst(source, param1, color);
                // For plain arcs, param2 is the sweep in degrees.
                default -> arc(source, yaw, pitch, rk, param1, param2, rev, alt, color, delay);
            }
        }
    }
}
