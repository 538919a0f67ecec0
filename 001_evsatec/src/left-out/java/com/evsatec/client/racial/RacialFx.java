/*
 * Spawns client-side particle effects and camera shakes for racial abilities: a burst when one
 * fires, a finish effect when it ends, a white endure flare, and a per-tick aura. Every method is
 * static and stateless, and shares only the UP vector. ParticleFx.minimal() cuts out all
 * particles, and ParticleFx.reduced() lowers their counts. Shakes for the local player run before
 * the minimal check, so they still happen when particles are off. The aura in tick is further
 * gated by a config flag, a 48-block camera distance, and first-person view.
 */
package com.evsatec.client.racial;

import com.evsatec.client.ZenkaiClient;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.racial.RacialAbility;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Procedural, ability-specific client effects.
 */
final class RacialFx {

    /**
     * Passed as the axis argument to every ring call in this class.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * Only static helpers live here, so instantiation is blocked.
     */
    private RacialFx() {
    }

    /**
     * Both the config flag and a non-minimal particle setting are required. Only tick consults
     * this, so burst, finish and endure ignore the flag.
     */
    private static boolean aura() {
        return GalaxyConfig.client().uiAuraParticles && !ParticleFx.minimal();
    }

    /** One discrete burst when an ability fires — rings, pillars, sparks and, for the local player, a shake. */
    static void burst(ClientLevel level, Entity entity, RacialAbility ability, boolean self) {
        // The shake is decided before the minimal check, so the local player feels it even with
        // particles off. Abilities that map to intensity 0, such as MAJIN_NAP, get no shake at
        // all.
        if (self) {
            float intensity = switch (ability) {
                case FULL_POWER -> 1.0F;
                case SHENLONG -> 0.6F;
                case HUMAN_SPIRIT -> 0.7F;
                default -> 0.0F;
            };
            if (intensity > 0.0F) {
                ZenkaiClient.shake(intensity, 10);
            }
        }
        // Nothing below this point runs in minimal mode.
        if (ParticleFx.minimal()) {
            return;
        }
        // When reduced, counts drop: debris goes from 12 to 5 and bolts from 8 to 4.
        boolean reduced = ParticleFx.reduced();
        RandomSource random = level.m_213780_();
        double x = entity.m_20185_();
        double y = entity.m_20186_();
        double z = entity.m_20189_();
        double h = entity.m_20206_();
        switch (ability) {
            case FULL_POWER -> {
                // The ground search starts 0.3 above y. When it returns null, the crack is
                // skipped, but the rings and bolts still fire.
                BlockPos ground = ParticleFx.groundBelow(level, x, y + 0.3, z);
                if (ground != null) {
                    ParticleFx.crack(level, x, ParticleFx.surfaceY(level, ground) + 0.02, z, 2.8F, ability.color, 90);
                }
                ParticleFx.ring(level, x, y + 0.05, z, UP, 4.5, ability.color);
                ParticleFx.ring(level, x, y + h * 0.5, z, UP, 3.0, ability.color2);
                ParticleFx.debrisBurst(level, x, y, z, reduced ? 5 : 12, 0.35);
                ParticleFx.star(level, x, y + h * 0.6, z, 2.0F, ability.color);
                // Even-indexed bolts use the ability color and odd ones use a fixed color, so the
                // two alternate.
                for (int i = 0; i < (reduced ? 4 : 8); i++) {
                    // Scaling the vertical component by 0.6 flattens the bolt spread toward
                    // horizontal.
                    Vec3 dir = new Vec3(random.m_188583_(), random.m_188583_() * 0.6, random.m_188583_());
                    ParticleFx.bolt(level, x, y + h * 0.55, z, dir, 2.2, i % 2 == 0 ? ability.color : 0xFF6A70);
                }
            }
            case SHENLONG -> {
                ParticleFx.pillar(level, x, y, z, 14.0F, 1.4F, ability.color, 50);
                ParticleFx.ring(level, x, y + 0.05, z, UP, 6.0, ability.color);
                ParticleFx.star(level, x, y + h * 0.6, z, 2.2F, ability.color2);
                // Sparks trace a spiral: each step adds 0.55 rad and 0.16 in height at radius 1.3.
                // With 26 sparks the spiral rises 25 × 0.16 = 4.0 and turns 13.75 rad, a little
                // over two revolutions.
                int n = reduced ? 12 : 26;
                for (int i = 0; i < n; i++) {
                    double ang = i * 0.55;
                    double rad = 1.3;
                    // The velocity (-sin, cos) × 0.12 is tangent to the circle, so the sparks
                    // drift around the spiral. Every third spark (i % 3 == 0) takes color2.
                    ParticleFx.spark(level, x + Math.cos(ang) * rad, y + i * 0.16, z + Math.sin(ang) * rad,
                            -Math.sin(ang) * 0.12, 0.05, Math.cos(ang) * 0.12, i % 3 == 0 ? ability.color2 : ability.color);
                }
            }
            case HUMAN_SPIRIT -> {
                ParticleFx.pillar(level, x, y, z, 10.0F, 1.1F, ability.color, 40);
                ParticleFx.ring(level, x, y + 0.05, z, UP, 4.0, ability.color2);
                ParticleFx.star(level, x, y + h * 0.6, z, 1.9F, ability.color);
                // Flames get an upward speed of 0.25 plus up to 0.2 of a random draw, and
                // alternate between the two colors.
                for (int i = 0; i < (reduced ? 8 : 16); i++) {
                    ParticleFx.flame(level, x + random.m_188583_() * 0.35, y + random.m_188500_() * 0.4,
                            z + random.m_188583_() * 0.35, 0.0, 0.25 + random.m_188500_() * 0.2, 0.0,
                            i % 2 == 0 ? ability.color : ability.color2);
                }
            }
            case MAJIN_NAP -> {
                ParticleFx.ring(level, x, y + 0.05, z, UP, 1.6, ability.color);
                for (int i = 0; i < (reduced ? 4 : 8); i++) {
                    ParticleFx.spark(level, x + random.m_188583_() * 0.4, y + 0.3, z + random.m_188583_() * 0.4,
                            random.m_188583_() * 0.05, 0.06, random.m_188583_() * 0.05,
                            i % 2 == 0 ? ability.color : ability.color2);
                }
            }
            default -> {
            }
        }
    }

    /** One-shot effect when an ability ends, varying by ability and end type. */
    static void finish(ClientLevel level, Entity entity, RacialAbility ability, byte type) {
        if (ParticleFx.minimal()) {
            return;
        }
        RandomSource random = level.m_213780_();
        double x = entity.m_20185_();
        double y = entity.m_20186_();
        double z = entity.m_20189_();
        double h = entity.m_20206_();
        // For MAJIN_NAP the end type only shifts the burst height: type 3 sits at y + 0.5, and
        // every other type sits at y + 0.4.
        if (ability == RacialAbility.MAJIN_NAP) {
            double burstY = y + (type == 3 ? 0.5 : 0.4);
            ParticleFx.ring(level, x, burstY, z, UP, 0.9, ability.color2);
            // The ten sparks alternate between the ability color and white.
            for (int i = 0; i < 10; i++) {
                ParticleFx.spark(level, x, burstY, z, random.m_188583_() * 0.12,
                        0.05 + random.m_188500_() * 0.10, random.m_188583_() * 0.12,
                        i % 2 == 0 ? ability.color : 0xFFFFFF);
            }
        } else if (type == 5) {
            for (int i = 0; i < 10; i++) {
                level.m_7106_(ParticleTypes.f_123755_, x + random.m_188583_() * 0.3,
                        y + random.m_188500_() * h, z + random.m_188583_() * 0.3, 0.0, 0.04, 0.0);
            }
            for (int i = 0; i < 6; i++) {
                ParticleFx.spark(level, x + random.m_188583_() * 0.3, y + h * 0.8, z + random.m_188583_() * 0.3,
                        random.m_188583_() * 0.04, -0.05, random.m_188583_() * 0.04, ability.color);
            }
        } else {
            ParticleFx.ring(level, x, y + 0.05, z, UP, 1.8, ability.color);
            for (int i = 0; i < 6; i++) {
                ParticleFx.glint(level, x + random.m_188583_() * 0.4, y + random.m_188500_() * h,
                        z + random.m_188583_() * 0.4, 0.35F, ability.color2);
            }
        }
    }

    /** A white flare and ring on the entity, with a shake for the local player. */
    static void endure(ClientLevel level, Entity entity, boolean self) {
        // The shake is unconditional for the local player and comes before the minimal check.
        if (self) {
            ZenkaiClient.shake(1.0F, 12);
        }
        if (ParticleFx.minimal()) {
            return;
        }
        RandomSource random = level.m_213780_();
        // No ability is passed in, so HUMAN_SPIRIT supplies color2 for the ring, glint and sparks.
        RacialAbility ability = RacialAbility.HUMAN_SPIRIT;
        double x = entity.m_20185_();
        double y = entity.m_20186_();
        double z = entity.m_20189_();
        double h = entity.m_20206_();
        ParticleFx.pillar(level, x, y, z, 8.0F, 1.0F, 0xFFFFFF, 24);
        ParticleFx.ring(level, x, y + h * 0.5, z, UP, 3.5, ability.color2);
        ParticleFx.star(level, x, y + h * 0.6, z, 2.4F, 0xFFFFFF);
        ParticleFx.glint(level, x, y + h * 0.7, z, 1.2F, ability.color2);
        for (int i = 0; i < 12; i++) {
            ParticleFx.spark(level, x, y + h * 0.5, z, random.m_188583_() * 0.25,
                    0.10 + random.m_188500_() * 0.20, random.m_188583_() * 0.25, ability.color2);
        }
    }

    /** The every-tick ambient aura layer, skipped beyond 48 blocks from the camera. */
    static void tick(Minecraft mc, ClientLevel level, LivingEntity entity, RacialClient.Fx fx, long age, boolean self) {
        // If the aura is disabled, nothing in tick runs, including the ground rings.
        if (!aura()) {
            return;
        }
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        // The call's result is compared with 48 × 48 = 2304, which enforces the 48-block cutoff.
        if (entity.m_20238_(cam) > 48.0 * 48.0) {
            return;
        }
        // For the local player in the camera mode this call checks, most body particles are
        // skipped so they do not cover the view. The periodic ground rings and the SHENLONG dragon
        // trail are kept.
        boolean firstPersonSelf = self && mc.f_91066_.m_92176_().m_90612_();
        boolean reduced = ParticleFx.reduced();
        RandomSource random = level.m_213780_();
        RacialAbility ability = fx.ability;
        double x = entity.m_20185_();
        double y = entity.m_20186_();
        double z = entity.m_20189_();
        double h = entity.m_20206_();
        switch (ability) {
            case FULL_POWER -> {
                // This fires once every 20 ticks of age, at ages 0, 20, 40, and so on.
                if (age % 20 == 0) {
                    ParticleFx.ring(level, x, y + 0.05, z, UP, 1.6, ability.color);
                    if (!firstPersonSelf) {
                        for (int i = 0; i < (reduced ? 1 : 3); i++) {
                            Vec3 dir = new Vec3(random.m_188583_(), random.m_188583_() * 0.8, random.m_188583_());
                            ParticleFx.bolt(level, x, y + h * (0.3 + random.m_188500_() * 0.5), z, dir, 0.9,
                                    i % 2 == 0 ? ability.color : 0x6A0012);
                        }
                    }
                }
                if (firstPersonSelf) {
                    break;
                }
                // f starts at 1.4 and drops by 1 each pass. The loop therefore runs for f = 1.4
                // and f = 0.4, each checked against its own random draw. When reduced, f starts at
                // 0.6 and the loop runs once.
                for (float f = reduced ? 0.6F : 1.4F; f > 0.0F; f -= 1.0F) {
                    if (random.m_188501_() < f) {
                        double ang = random.m_188500_() * Math.PI * 2.0;
                        double rad = 0.3 + random.m_188500_() * 0.25;
                        ParticleFx.flame(level, x + Math.cos(ang) * rad, y + random.m_188500_() * h * 0.85,
                                z + Math.sin(ang) * rad, 0.0, 0.05 + random.m_188500_() * 0.05, 0.0,
                                random.m_188499_() ? ability.color : ability.color2);
                    }
                }
            }
            case SHENLONG -> {
                // The dragon trail shows only while fx.fresh is set and age ≤ 84. Since time = age
                // / 20.0, it covers times 0 to 4.2.
                if (fx.fresh && age <= 84) {
                    double time = age / 20.0;
                    double phase = RacialWorldFx.phase(entity.m_19879_());
                    for (int i = 0; i < (reduced ? 1 : 2); i++) {
                        // Each spark is placed at the head time minus step × 0.05, which scatters
                        // sparks behind the head along the body.
                        int step = random.m_188503_(34);
                        Vec3 point = RacialWorldFx.dragonPoint(time - step * 0.05, phase);
                        // dragonPoint can return null, and those points are skipped.
                        if (point != null) {
                            ParticleFx.spark(level, x + point.f_82479_, y + point.f_82480_, z + point.f_82481_,
                                    random.m_188583_() * 0.02, -0.02, random.m_188583_() * 0.02,
                                    i == 0 ? ability.color : ability.color2);
                        }
                    }
                    Vec3 head = RacialWorldFx.dragonPoint(time, phase);
                    // The head glow is drawn only on even ages.
                    if (head != null && age % 2 == 0) {
                        ParticleFx.glow(level, x + head.f_82479_, y + head.f_82480_, z + head.f_82481_, 1.1F, ability.color);
                    }
                }
                if (firstPersonSelf) {
                    break;
                }
                // This ambient spark has a 0.6 chance per tick, or 0.3 when reduced.
                if (random.m_188501_() < (reduced ? 0.3F : 0.6F)) {
                    double ang = random.m_188500_() * Math.PI * 2.0;
                    double rad = 0.45 + random.m_188500_() * 0.2;
                    ParticleFx.spark(level, x + Math.cos(ang) * rad, y + random.m_188500_() * h, z + Math.sin(ang) * rad,
                            -Math.sin(ang) * 0.03, 0.05, Math.cos(ang) * 0.03, ability.color);
                }
                if (age % 12 == 0) {
                    ParticleFx.glint(level, x + random.m_188583_() * 0.35, y + random.m_188500_() * h,
                            z + random.m_188583_() * 0.35, 0.4F, ability.color2);
                }
            }
            case HUMAN_SPIRIT -> {
                // The ground ring is drawn every 30 ticks and still shows in first person.
                if (age % 30 == 0) {
                    ParticleFx.ring(level, x, y + 0.05, z, UP, 1.5, ability.color);
                }
                if (firstPersonSelf) {
                    break;
                }
                // When not reduced, the threshold is 1.0, so a flame spawns whenever the draw is
                // below 1.
                if (random.m_188501_() < (reduced ? 0.5F : 1.0F)) {
                    double ang = random.m_188500_() * Math.PI * 2.0;
                    double rad = 0.3 + random.m_188500_() * 0.2;
                    ParticleFx.flame(level, x + Math.cos(ang) * rad, y + random.m_188500_() * h * 0.7,
                            z + Math.sin(ang) * rad, 0.0, 0.08 + random.m_188500_() * 0.06, 0.0,
                            random.m_188499_() ? ability.color : ability.color2);
                }
                // A rising spark is added every fourth tick.
                if (age % 4 == 0) {
                    ParticleFx.spark(level, x + random.m_188583_() * 0.4, y + random.m_188500_() * h,
                            z + random.m_188583_() * 0.4, 0.0, 0.06, 0.0, ability.color2);
                }
            }
            case MAJIN_NAP -> {
                // MAJIN_NAP has no first-person-safe layer, so the local first-person player sees
                // nothing from it.
                if (firstPersonSelf) {
                    break;
                }
                // The tick sparks every 8 ticks and the glint at ages 15, 45, 75 and so on never
                // land on the same tick, so the two effects stay staggered.
                if (age % 8 == 0) {
                    ParticleFx.spark(level, x + random.m_188583_() * 0.35, y + 0.25,
                            z + random.m_188583_() * 0.35, 0.0, 0.03, 0.0, ability.color);
                }
                if (age % 30 == 15) {
                    ParticleFx.glint(level, x + random.m_188583_() * 0.2, y + 0.45,
                            z + random.m_188583_() * 0.2, 0.45F, 0x9AFFC0);
                }
            }
            default -> {
            }
        }
    }
}
