package com.evsatec.client.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Single entry point for triggering particle effects. Particle sprites are held in {@link Sprites};
 * each effect is skipped while its sprite set is missing.
 */
public final class ParticleFx {
    private ParticleFx() {
    }

    /** True when the player is on the Minimal particle setting. */
    public static boolean minimal() {
        return Minecraft.m_91087_().f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL;
    }

    /** True when reduced-density visuals should be used. */
    public static boolean reduced() {
        // Matches only DECREASED, so this returns false on Minimal. Callers that want fewer
        // particles on both settings must also check minimal().
        return Minecraft.m_91087_().f_91066_.m_231929_().m_231551_() == ParticleStatus.DECREASED;
    }

    private static void add(Particle particle) {
        Minecraft.m_91087_().f_91061_.m_107344_(particle);
    }

    /**
     * Unpacks bits 16 to 23 of a 0xRRGGBB int to 0..1, ignoring any higher bits. For 0xFF8000, r =
     * 1.0, g ≈ 0.502 and b = 0.0.
     */
    private static float r(int rgb) {
        return ((rgb >> 16) & 0xFF) / 255f;
    }

    private static float g(int rgb) {
        return ((rgb >> 8) & 0xFF) / 255f;
    }

    private static float b(int rgb) {
        return (rgb & 0xFF) / 255f;
    }

    // ----- World-space effects -----

    /** Expanding directional shockwave ring. {@code normal} is the ring-plane normal; magnitude = radius. */
    public static void ring(ClientLevel level, double x, double y, double z, Vec3 normal, double radius, int rgb) {
        if (Sprites.shockwave == null) {
            return;
        }
        // A near-zero normal falls back to +Y so the ring still has a plane. The unit normal is
        // scaled by radius because ShockwaveParticle takes the vector's length as its radius.
        Vec3 n = normal.m_82556_() < 1.0E-6 ? new Vec3(0.0, 1.0, 0.0) : normal.m_82541_();
        add(new ShockwaveParticle(level, x, y, z, n.f_82479_ * radius, n.f_82480_ * radius, n.f_82481_ * radius,
                Sprites.shockwave, r(rgb), g(rgb), b(rgb)));
    }

    /** Wind/air streak travelling along {@code dir}, {@code length} blocks long. */
    public static void wind(ClientLevel level, double x, double y, double z, Vec3 dir, double length, int rgb) {
        if (Sprites.windStreak == null) {
            return;
        }
        // A near-zero direction falls back to +X. The streak length travels as the magnitude of
        // the vector passed in.
        Vec3 d = dir.m_82556_() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : dir.m_82541_();
        WindParticle p = new WindParticle(level, x, y, z, d.f_82479_ * length, d.f_82480_ * length,
                d.f_82481_ * length, Sprites.windStreak);
        p.color(r(rgb), g(rgb), b(rgb));
        add(p);
    }

    /** Bright glinting flash for parry/counter visuals. */
    public static void glint(ClientLevel level, double x, double y, double z, float size, int rgb) {
        if (Sprites.parryGlint == null) {
            return;
        }
        GlintParticle p = new GlintParticle(level, x, y, z, size, Sprites.parryGlint);
        p.color(r(rgb), g(rgb), b(rgb));
        add(p);
    }

    /** Aura flame moving with the given velocity. */
    public static void flame(ClientLevel level, double x, double y, double z,
                             double vx, double vy, double vz, int rgb) {
        if (Sprites.uiFlame == null) {
            return;
        }
        UiFlameParticle p = new UiFlameParticle(level, x, y, z, vx, vy, vz, Sprites.uiFlame);
        p.m_107253_(r(rgb), g(rgb), b(rgb));
        add(p);
    }

    /** Tinted charge spark. */
    public static void spark(ClientLevel level, double x, double y, double z,
                             double vx, double vy, double vz, int rgb) {
        if (Sprites.chargeSpark == null) {
            return;
        }
        ChargeSparkParticle p = new ChargeSparkParticle(level, x, y, z, vx, vy, vz, Sprites.chargeSpark);
        p.m_107253_(r(rgb), g(rgb), b(rgb));
        add(p);
    }

    /** Bright glowing star for impact hits. */
    public static void star(ClientLevel level, double x, double y, double z, float size, int rgb) {
        if (Sprites.impactStar == null) {
            return;
        }
        ImpactStarParticle p = new ImpactStarParticle(level, x, y, z, size, Sprites.impactStar);
        p.m_107253_(r(rgb), g(rgb), b(rgb));
        add(p);
    }

    /** Energy glow at a point. */
    public static void glow(ClientLevel level, double x, double y, double z, float size, int rgb) {
        if (Sprites.chargeGlow == null) {
            return;
        }
        ChargeGlowParticle p = new ChargeGlowParticle(level, x, y, z, size, 0.0, Sprites.chargeGlow);
        p.m_107253_(r(rgb), g(rgb), b(rgb));
        add(p);
    }

    /** A single bright motion streak travelling along {@code dir}, {@code length} blocks long. */
    public static void speedLine(ClientLevel level, double x, double y, double z, Vec3 dir, double length) {
        if (Sprites.speedLine == null) {
            return;
        }
        // A near-zero direction falls back to +X. SpeedLineParticle reads the vector's length as
        // the streak length.
        Vec3 d = dir.m_82556_() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : dir.m_82541_();
        add(new SpeedLineParticle(level, x, y, z, d.f_82479_ * length, d.f_82480_ * length, d.f_82481_ * length,
                Sprites.speedLine));
    }

    /**
     * A jagged lightning bolt starting at ({@code x},{@code y},{@code z}) and running along
     * {@code dir} for a total {@code length}. Built from a few zig-zag segments that linger briefly.
     */
    public static void bolt(ClientLevel level, double x, double y, double z, Vec3 dir, double length, int rgb) {
        // Bolts are built from speed-line segments, so they need the speedLine sprites, not a set
        // of their own.
        if (Sprites.speedLine == null) {
            return;
        }
        RandomSource random = level.m_213780_();
        // A degenerate bolt points straight up, unlike wind and speedLine, which fall back to +X.
        Vec3 d = dir.m_82556_() < 1.0E-6 ? new Vec3(0.0, 1.0, 0.0) : dir.m_82541_();
        // Picks 3 to 5 segments, each length / segments long. For example, length 6 with 4
        // segments gives 1.5 per segment.
        int segments = 3 + random.m_188503_(3);
        double seg = length / segments;
        Vec3 at = new Vec3(x, y, z);
        for (int i = 0; i < segments; i++) {
            // The Gaussian jitter bends each segment. Renormalising keeps every step exactly seg
            // long, so the total path equals length while the end point drifts off the straight
            // line.
            Vec3 jitter = new Vec3(random.m_188583_(), random.m_188583_(), random.m_188583_()).m_82490_(0.55);
            Vec3 step = d.m_82549_(jitter).m_82541_().m_82490_(seg);
            // The streak is centred on its position, so it goes at the segment midpoint with the
            // full step as its axis. This makes consecutive segments meet end to end.
            Vec3 mid = at.m_82549_(step.m_82490_(0.5));
            SpeedLineParticle p = new SpeedLineParticle(level, mid.f_82479_, mid.f_82480_, mid.f_82481_,
                    step.f_82479_, step.f_82480_, step.f_82481_, Sprites.speedLine).still(2 + random.m_188503_(3));
            p.m_107253_(r(rgb), g(rgb), b(rgb));
            add(p);
            at = at.m_82549_(step);
        }
    }

    /** A ground crack plus (unless {@code rgb} is negative) a tinted glowing pass. */
    public static void crack(ClientLevel level, double x, double y, double z, float radius, int rgb, int lifetime) {
        if (Sprites.groundCrack == null) {
            return;
        }
        // One random angle is shared by the crack and its glow so the two passes line up.
        float angle = level.m_213780_().m_188501_() * (float) Math.PI * 2f;
        add(new GroundCrackParticle(level, x, y, z, radius, angle, lifetime, false, Sprites.groundCrack));
        // A negative rgb skips the glow. The glow lives half as long but at least 20 ticks:
        // lifetime 100 gives 50, and lifetime 30 gives 20.
        if (rgb >= 0 && Sprites.groundCrackGlow != null) {
            GroundCrackParticle glow = new GroundCrackParticle(level, x, y, z, radius, angle,
                    Math.max(20, lifetime / 2), true, Sprites.groundCrackGlow);
            glow.m_107253_(r(rgb), g(rgb), b(rgb));
            add(glow);
        }
    }

    /** A tall, bright beam of light. */
    public static void pillar(ClientLevel level, double x, double y, double z, float height, float width, int rgb, int lifetime) {
        if (Sprites.lightPillar == null) {
            return;
        }
        LightPillarParticle p = new LightPillarParticle(level, x, y, z, height, width, lifetime, Sprites.lightPillar);
        p.m_107253_(r(rgb), g(rgb), b(rgb));
        add(p);
    }

    // ----- Shatter / physics -----

    /** Finds the nearest visible, collidable, fluid-free block at or up to three blocks below the given point, or null. */
    @Nullable
    public static BlockPos groundBelow(ClientLevel level, double x, double y, double z) {
        // Starts 0.1 below y so a point lying exactly on a block's top surface selects that block,
        // not the air above it.
        BlockPos pos = BlockPos.m_274561_(x, y - 0.1, z);
        // Tests the starting block and the three below it, then gives up with null.
        for (int i = 0; i < 4; i++) {
            BlockState state = level.m_8055_(pos);
            if (!state.m_60795_() && state.m_60799_() != RenderShape.INVISIBLE && state.m_60819_().m_76178_()
                    && !state.m_60812_(level, pos).m_83281_()) {
                return pos;
            }
            pos = pos.m_7495_();
        }
        return null;
    }

    /** World Y of the top of the block's collision shape (a full block height if the shape is empty). */
    public static double surfaceY(ClientLevel level, BlockPos pos) {
        VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
        return pos.m_123342_() + (shape.m_83281_() ? 1.0 : shape.m_83297_(Direction.Axis.Y));
    }

    /** Spawns one block-model debris voxel. No-op for air or invisible block states. */
    public static void debris(ClientLevel level, BlockPos pos, double x, double y, double z,
                              double vx, double vy, double vz, DebrisParticle.Mode mode) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || state.m_60799_() == RenderShape.INVISIBLE) {
            return;
        }
        add(new DebrisParticle(level, x, y, z, vx, vy, vz, state, pos, mode));
    }

    /** Instant outward ground-shatter burst from the block under ({@code x},{@code y},{@code z}). */
    public static void debrisBurst(ClientLevel level, double x, double y, double z, int count, double speed) {
        // Searching from y + 0.5 (so from y + 0.4) still finds the ground when the point sits
        // slightly inside it.
        BlockPos ground = groundBelow(level, x, y + 0.5, z);
        if (ground == null) {
            return;
        }
        RandomSource random = level.m_213780_();
        // Spawns 0.02 above the collision top so debris does not start inside the block.
        double top = surfaceY(level, ground) + 0.02;
        for (int i = 0; i < count; i++) {
            double a = random.m_188500_() * Math.PI * 2.0;
            // Horizontal speed is 0.5 to 1.2 times speed. The upward speed of 0.25 to 0.6 does not
            // depend on speed.
            double s = speed * (0.5 + random.m_188500_() * 0.7);
            // Each piece starts on a 0.4-block circle at the same angle as its velocity, so every
            // piece flies outward from the centre.
            debris(level, ground, x + Math.cos(a) * 0.4, top, z + Math.sin(a) * 0.4,
                    Math.cos(a) * s, 0.25 + random.m_188500_() * 0.35, Math.sin(a) * s,
                    DebrisParticle.Mode.BURST);
        }
    }
}
