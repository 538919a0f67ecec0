/*
 * Turns raid effect packets into client-side particle bursts: spawn reads the packet's kind,
 * floors its power at 0.2 and dispatches to one burst method per kind from 20 to 26, while crumbs
 * is a separate public entry point. Each burst method checks ParticleFx.minimal() on its own, so
 * it also does nothing when called directly under minimal settings. Loop counts pass through
 * scaled so reduced settings emit roughly half as many particles. Every spawn draws its positions
 * and velocities from the level's random source and uses ParticleFx helpers or GalaxyParticles
 * types.
 */
package com.evsatec.client.raid;

import com.evsatec.client.particle.DebrisParticle;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.net.BuuRaidFxS2C;
import com.evsatec.particle.GalaxyParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Routes {@link BuuRaidFxS2C} kinds 20..26 to particle bursts. All methods return
 *  immediately when {@link ParticleFx#minimal()} so the renderer stays untouched on
 *  low particle settings. Pure client: no death, hitbox or mechanic is touched. */
public final class BuuRaidParticles {
    private BuuRaidParticles() {}

    /**
     * Shared upward axis, used as the wind direction in zanzo.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** True when this packet kind is handled here. */
    public static boolean handles(byte kind) {
        // Must cover the same kinds as the switch in spawn; for example, kind 27 returns false and
        // kind 26 returns true.
        return kind >= 20 && kind <= 26;
    }

    /** Spawns the effect for {@code msg} in the current client level. */
    public static void spawn(BuuRaidFxS2C msg) {
        // When no client level exists, as outside a world, nothing is spawned.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || ParticleFx.minimal()) return;
        // A packet power of 0 or below becomes 0.2, so power-scaled counts and speeds never
        // collapse to nothing; for example, puff with 0.2 gets (int)(10 * 0.2) = 2 particles.
        float p = Math.max(0.2f, msg.power);
        switch (msg.kind) {
            case 20 -> impact(level, msg.x, msg.y, msg.z, p, msg.color);
            case 21 -> puff(level, msg.x, msg.y, msg.z, p, msg.color);
            case 22 -> {
                // msg.a is resolved to an entity in this level, and when that yields null the
                // steam effect is skipped.
                Entity e = level.m_6815_(msg.a);
                if (e != null) steam(level, e, p, msg.color);
            }
            case 23 -> zanzo(level, msg.x, msg.y, msg.z, msg.color);
            case 24 -> sparks(level, msg.x, msg.y, msg.z, p, msg.color);
            case 25 -> ground(level, msg.x, msg.y, msg.z, p, msg.color);
            case 26 -> swirl(level, msg.x, msg.y, msg.z, p);
            default -> { }
        }
    }

    /** Density knob: on "reduced" particles we emit half the loop count. */
    private static int scaled(int n) {
        // Examples: 10 becomes 5 and 3 becomes 1 on reduced settings. A requested count of 0 also
        // becomes 1 on reduced settings but stays 0 otherwise.
        return ParticleFx.reduced() ? Math.max(1, n / 2) : n;
    }

    // -------------------------------------------------------------------------
    // Impacts / hits
    // -------------------------------------------------------------------------

    /** Hit-confirm burst: star flash, bright core, spark fan, speed lines, dust ring. */
    public static void impact(ClientLevel level, double x, double y, double z, float power, int color) {
        if (ParticleFx.minimal()) return;
        RandomSource r = level.m_213780_();
        // The coloured flash is drawn at full size and a white one at half size on top of it,
        // giving a bright centre.
        ParticleFx.star(level, x, y, z, 0.9f * power, color);
        ParticleFx.star(level, x, y, z, 0.45f * power, 0xFFFFFF);
        // The extra white glint only appears on strong hits, at power 1.2 or more.
        if (power >= 1.2f) ParticleFx.glint(level, x, y, z, 1.1f * power, 0xFFFFFF);

        int n = scaled(10);
        for (int i = 0; i < n; i++) {
            Vec3 d = new Vec3(
                    r.m_188583_(), r.m_188583_() * 0.7 + 0.2, r.m_188583_()).m_82541_()
                    .m_82490_(0.22 * power + r.m_188500_() * 0.12);
            // Indices 0, 3, 6 and 9 are white, so 4 of the 10 unreduced sparks are white.
            ParticleFx.spark(level, x, y, z, d.f_82479_, d.f_82480_, d.f_82481_, i % 3 == 0 ? 0xFFFFFF : color);
        }
        int k = scaled(4);
        for (int i = 0; i < k; i++) {
            Vec3 d = new Vec3(
                    r.m_188583_(), r.m_188583_() * 0.5, r.m_188583_());
            // Each speed line starts 0.3 along its own random offset from the hit point, so the
            // lines spread out from the centre.
            ParticleFx.speedLine(level, x + d.f_82479_ * 0.3, y + d.f_82480_ * 0.3, z + d.f_82481_ * 0.3, d, 0.9 * power);
        }
        // small dust puffs just below the hit point
        int m = scaled(3);
        for (int i = 0; i < m; i++)
            level.m_7106_(GalaxyParticles.GROUND_DUST.get(),
                    x + r.m_188583_() * 0.2, y - 0.3, z + r.m_188583_() * 0.2,
                    r.m_188583_() * 0.05, 0.02, r.m_188583_() * 0.05);
    }

    /** Warp cloud: expanding ground-dust ring + soft core. */
    public static void puff(ClientLevel level, double x, double y, double z, float power, int color) {
        if (ParticleFx.minimal()) return;
        RandomSource r = level.m_213780_();
        // The count grows with power; for example, power 1.5 gives 15 puffs, or 7 on reduced
        // settings.
        int n = scaled((int) (10 * power));
        for (int i = 0; i < n; i++) {
            // Angles are spread evenly around the circle, with a small random jitter so the ring
            // does not look regular.
            double ang = Math.PI * 2 * i / n + r.m_188500_() * 0.4;
            double spd = (0.06 + r.m_188500_() * 0.06) * power;
            level.m_7106_(GalaxyParticles.GROUND_DUST.get(), x, y, z,
                    Math.cos(ang) * spd, 0.03 + r.m_188500_() * 0.04, Math.sin(ang) * spd);
        }
        int flame = scaled(6);
        for (int i = 0; i < flame; i++)
            ParticleFx.flame(level, x + r.m_188583_() * 0.3 * power, y + r.m_188583_() * 0.25,
                    z + r.m_188583_() * 0.3 * power, 0, 0.05 + r.m_188500_() * 0.04, 0, color);
        int sp = scaled(8);
        for (int i = 0; i < sp; i++) {
            Vec3 d = new Vec3(
                    r.m_188583_(), Math.abs(r.m_188583_()) * 0.8, r.m_188583_()).m_82541_()
                    .m_82490_(0.12 * power);
            ParticleFx.spark(level, x, y, z, d.f_82479_, d.f_82480_, d.f_82481_, color);
        }
        ParticleFx.star(level, x, y, z, 0.6f * power, color);
    }

    /** Steam/energy rising from a body. */
    public static void steam(ClientLevel level, Entity e, float power, int color) {
        if (ParticleFx.minimal()) return;
        RandomSource r = level.m_213780_();
        // bw is the radius of the ring around the body, taken from one of the entity's size values
        // scaled by 0.7 with 0.2 added; bh spreads the flames vertically.
        double bh = e.m_20206_(), bw = e.m_20205_() * 0.7 + 0.2;
        int n = scaled((int) (8 * power));
        for (int i = 0; i < n; i++) {
            double ang = r.m_188500_() * Math.PI * 2;
            double px = e.m_20185_() + Math.cos(ang) * bw;
            double pz = e.m_20189_() + Math.sin(ang) * bw;
            // Flames start between the entity's base and 0.9 of bh above it.
            double py = e.m_20186_() + r.m_188500_() * bh * 0.9;
            ParticleFx.flame(level, px, py, pz, Math.cos(ang) * 0.02, 0.08 + r.m_188500_() * 0.06 * power,
                    Math.sin(ang) * 0.02, i % 3 == 0 ? 0xFFFFFF : color);
        }
        int dn = scaled(3);
        for (int i = 0; i < dn; i++) {
            double ang = r.m_188500_() * Math.PI * 2;
            level.m_7106_(GalaxyParticles.GROUND_DUST.get(),
                    e.m_20185_() + Math.cos(ang) * bw, e.m_20186_() + 0.1, e.m_20189_() + Math.sin(ang) * bw,
                    Math.cos(ang) * 0.06, 0.05, Math.sin(ang) * 0.06);
        }
    }

    /** Dash/teleport trail: afterimage ghost + streaks + small dust ring. */
    public static void zanzo(ClientLevel level, double x, double y, double z, int color) {
        if (ParticleFx.minimal()) return;
        RandomSource r = level.m_213780_();
        level.m_6485_(GalaxyParticles.AFTERIMAGE.get(), true, x, y, z, 1.0, 0, 0);
        int n = scaled(6);
        for (int i = 0; i < n; i++)
            level.m_7106_(GalaxyParticles.UI_SPARK.get(), x + r.m_188583_() * 0.25,
                    y + 0.3 + r.m_188500_() * 1.5, z + r.m_188583_() * 0.25, 0, 0.02, 0);
        // A wind column rising along UP, centred one block above the dash point.
        ParticleFx.wind(level, x, y + 1.0, z, UP, 1.6, color);
        int ring = scaled(4);
        for (int i = 0; i < ring; i++) {
            // Four dust puffs (two on reduced settings) go out at evenly spaced angles and form a
            // flat ring at foot level.
            double ang = Math.PI * 2 * i / ring;
            level.m_7106_(GalaxyParticles.GROUND_DUST.get(), x, y + 0.05, z,
                    Math.cos(ang) * 0.08, 0.01, Math.sin(ang) * 0.08);
        }
    }

    // -------------------------------------------------------------------------
    // Sparks / ground / zone / items
    // -------------------------------------------------------------------------

    /** Spark burst: star, white glint, spark fan; strong bursts add a pillar and rising UI sparks. */
    public static void sparks(ClientLevel level, double x, double y, double z, float power, int color) {
        if (ParticleFx.minimal()) return;
        RandomSource r = level.m_213780_();
        ParticleFx.star(level, x, y, z, 1.0f * power, color);
        ParticleFx.glint(level, x, y, z, 1.2f * power, 0xFFFFFF);
        // For example, power 2 gives 32 sparks, or 16 on reduced settings.
        int n = scaled((int) (16 * power));
        for (int i = 0; i < n; i++) {
            Vec3 d = new Vec3(
                    r.m_188583_(), Math.abs(r.m_188583_()) + 0.3, r.m_188583_()).m_82541_()
                    .m_82490_(0.18 * power + r.m_188500_() * 0.1);
            // Every fourth spark is white.
            ParticleFx.spark(level, x, y, z, d.f_82479_, d.f_82480_, d.f_82481_, i % 4 == 0 ? 0xFFFFFF : color);
        }
        if (power >= 1.2f) {
            // Strong bursts add a pillar that starts one block below the point, with height and
            // width scaled by power.
            ParticleFx.pillar(level, x, y - 1.0, z, 3.5f * power, 0.5f * power, color, 30);
            // rising UI sparks along the pillar
            int u = scaled(8);
            for (int i = 0; i < u; i++)
                level.m_7106_(GalaxyParticles.UI_SPARK.get(), x + r.m_188583_() * 0.4,
                        y - 0.8 + r.m_188500_() * 2.0, z + r.m_188583_() * 0.4, 0, 0.06, 0);
        }
    }

    /** Ground slam: expanding dust ring + dust burst, plus debris and a crack when on solid ground. */
    public static void ground(ClientLevel level, double x, double y, double z, float radius, int color) {
        if (ParticleFx.minimal()) return;
        RandomSource r = level.m_213780_();
        // Surface lookup: when no ground is found, the dust stays at the packet's y, and the
        // debris and crack below are skipped.
        BlockPos under = ParticleFx.groundBelow(level, x, y + 0.5, z);
        double gy = under == null ? y : ParticleFx.surfaceY(level, under) + 0.05;

        // The radius parameter receives the packet's power from spawn. Example: radius 2 gives 20
        // ring puffs at speed 0.25 plus a random term, or 10 puffs on reduced settings.
        int ring = scaled(14 + (int) (radius * 3));
        for (int i = 0; i < ring; i++) {
            double ang = Math.PI * 2 * i / ring + r.m_188500_() * 0.3;
            double spd = 0.18 + radius * 0.035 + r.m_188500_() * 0.08;
            level.m_7106_(GalaxyParticles.GROUND_DUST.get(), x + Math.cos(ang) * 0.5, gy + 0.1,
                    z + Math.sin(ang) * 0.5, Math.cos(ang) * spd, 0.015, Math.sin(ang) * spd);
        }
        int dust = scaled(8);
        for (int i = 0; i < dust; i++) {
            double ang = r.m_188500_() * Math.PI * 2;
            level.m_7106_(GalaxyParticles.GROUND_DUST.get(), x + Math.cos(ang) * 0.8, gy + 0.2,
                    z + Math.sin(ang) * 0.8, Math.cos(ang) * 0.05, 0.08, Math.sin(ang) * 0.05);
        }
        if (under != null) {
            ParticleFx.debrisBurst(level, x, gy, z, scaled(6 + (int) radius), 0.25 + radius * 0.03);
            // The crack size grows by 0.45 per unit of radius and stops at 6 once radius reaches
            // about 10.7; radius 2 gives 2.1.
            ParticleFx.crack(level, x, gy + 0.02, z, Math.min(6.0f, 1.2f + radius * 0.45f), color, 70);
        }
    }

    /** Energy vortex at a zone center: inward swirl dust + rising debris. */
    public static void swirl(ClientLevel level, double x, double y, double z, float radius) {
        if (ParticleFx.minimal()) return;
        RandomSource r = level.m_213780_();
        int n = scaled(10);
        for (int i = 0; i < n; i++) {
            double ang = r.m_188500_() * Math.PI * 2;
            double rad = radius * (0.4 + r.m_188500_() * 0.6);
            double px = x + Math.cos(ang) * rad, pz = z + Math.sin(ang) * rad;
            // tangential + inward velocity to read as a whirl
            double vx = -Math.sin(ang) * 0.12 - Math.cos(ang) * 0.04;
            double vz = Math.cos(ang) * 0.12 - Math.sin(ang) * 0.04;
            level.m_7106_(GalaxyParticles.GROUND_DUST.get(), px, y + 0.1, pz, vx,
                    0.05 + r.m_188500_() * 0.05, vz);
        }
        BlockPos under = ParticleFx.groundBelow(level, x, y + 0.5, z);
        // Debris spawns only when ground exists and the bounded random draw returns 0, so at most
        // one chunk appears per call.
        if (under != null && r.m_188503_(3) == 0) {
            double ang = r.m_188500_() * Math.PI * 2, rad = radius * r.m_188500_();
            // The debris is pushed back toward the centre and upward.
            ParticleFx.debris(level, under, x + Math.cos(ang) * rad, ParticleFx.surfaceY(level, under) + 0.05,
                    z + Math.sin(ang) * rad, -Math.cos(ang) * 0.03, 0.3 + r.m_188500_() * 0.2,
                    -Math.sin(ang) * 0.03, DebrisParticle.Mode.BURST);
        }
    }

    /** Item-break burst of the given stack. */
    public static void crumbs(ClientLevel level, double x, double y, double z,
                              ItemStack stack, int count) {
        if (ParticleFx.minimal()) return;
        RandomSource r = level.m_213780_();
        // One particle option for the given stack is built and reused for every crumb.
        ItemParticleOption opt =
                new ItemParticleOption(
                        ParticleTypes.f_123752_, stack);
        // With a count of 0 on reduced settings, scaled still yields one crumb.
        int n = scaled(count);
        for (int i = 0; i < n; i++) {
            Vec3 d = new Vec3(
                    r.m_188583_(), Math.abs(r.m_188583_()) + 0.5, r.m_188583_()).m_82541_()
                    .m_82490_(0.18 + r.m_188500_() * 0.15);
            level.m_7106_(opt, x + r.m_188583_() * 0.2, y + r.m_188583_() * 0.2,
                    z + r.m_188583_() * 0.2, d.f_82479_, d.f_82480_, d.f_82481_);
        }
    }
}
