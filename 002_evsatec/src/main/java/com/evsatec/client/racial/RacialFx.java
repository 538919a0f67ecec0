package com.evsatec.client.racial;

import com.evsatec.client.SceneCamera;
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
 * Particle effects for racial abilities: one-shot bursts on cast and end, plus the per-tick
 * aura while an ability is active. Colours come from {@link RacialAbility}; everything is
 * skipped in minimal particle mode, and the aura also follows the "UI & aura particles" option.
 */
final class RacialFx {
    private RacialFx() {}
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** Auras show only with the aura particle option on and particles not minimal. */
    private static boolean aura() { return GalaxyConfig.client().uiAuraParticles && !ParticleFx.minimal(); }

    /**
     * The shake runs before the minimal-particles check, so the owner still feels the cast with
     * particles off.
     */
    static void burst(ClientLevel level, Entity e, RacialAbility a, boolean self) {
        // The owner feels the cast as a camera shake, scaled per ability.
        if (self) {
            float s = switch (a) {
                // MAJIN_NAP and any other ability get strength 0, which means no shake.
                case FULL_POWER -> 1.00f; case SHENLONG -> 0.60f; case HUMAN_SPIRIT -> 0.70f; default -> 0f;
            };
            if (s > 0) ZenkaiClient.shake(s, 10);
        }
        if (ParticleFx.minimal()) return;     // everything below is pure spectacle
        boolean reduced = ParticleFx.reduced();
        RandomSource r = level.m_213780_();
        double x = e.m_20185_(), y = e.m_20186_(), z = e.m_20189_(), h = e.m_20206_();
        switch (a) {
            case FULL_POWER -> { // ground cracks + rings + debris + bolts
                // Cracks sit on the ground surface found below the entity.
                BlockPos ground = ParticleFx.groundBelow(level, x, y + 0.3, z);
                if (ground != null)
                    ParticleFx.crack(level, x, ParticleFx.surfaceY(level, ground) + 0.02, z, 2.8f, a.color, 90);
                ParticleFx.ring(level, x, y + 0.05, z, UP, 4.5, a.color);
                ParticleFx.ring(level, x, y + h * 0.5, z, UP, 3.0, a.color2);
                // Reduced mode roughly halves the counts: 12 down to 5 debris and 8 down to 4
                // bolts.
                ParticleFx.debrisBurst(level, x, y, z, reduced ? 5 : 12, 0.35);
                ParticleFx.star(level, x, y + h * 0.6, z, 2.0f, a.color);
                for (int i = 0; i < (reduced ? 4 : 8); i++)
                    ParticleFx.bolt(level, x, y + h * 0.55, z,
                            new Vec3(r.m_188583_(), r.m_188583_() * 0.6, r.m_188583_()),
                            2.2, i % 2 == 0 ? a.color : 0xFF6A70);
            }
            case SHENLONG -> { // ascending light pillar + helix + release ring
                ParticleFx.pillar(level, x, y, z, 14, 1.4f, a.color, 50);
                ParticleFx.ring(level, x, y + 0.05, z, UP, 6.0, a.color);
                ParticleFx.star(level, x, y + h * 0.6, z, 2.2f, a.color2);
                int n = reduced ? 12 : 26;
                for (int i = 0; i < n; i++) {
                    // This is a helix of radius 1.3. Each spark turns 0.55 rad and rises 0.16, so
                    // 26 sparks cover about 4 blocks and just over two turns. Velocity (-sin, cos)
                    // is tangent to the circle, so the sparks swirl.
                    double ang = i * 0.55, rad = 1.3;
                    ParticleFx.spark(level, x + Math.cos(ang) * rad, y + i * 0.16, z + Math.sin(ang) * rad,
                            -Math.sin(ang) * 0.12, 0.05, Math.cos(ang) * 0.12, i % 3 == 0 ? a.color2 : a.color);
                }
            }
            case HUMAN_SPIRIT -> { // pillar + ring + rising embers
                ParticleFx.pillar(level, x, y, z, 10, 1.1f, a.color, 40);
                ParticleFx.ring(level, x, y + 0.05, z, UP, 4.0, a.color2);
                ParticleFx.star(level, x, y + h * 0.6, z, 1.9f, a.color);
                for (int i = 0; i < (reduced ? 8 : 16); i++)
                    ParticleFx.flame(level, x + r.m_188583_() * 0.35, y + r.m_188500_() * 0.4,
                            z + r.m_188583_() * 0.35, 0, 0.25 + r.m_188500_() * 0.2, 0,
                            i % 2 == 0 ? a.color : a.color2);
            }
            case MAJIN_NAP -> { // a small ring and a few sparks
                ParticleFx.ring(level, x, y + 0.05, z, UP, 1.6, a.color);
                for (int i = 0; i < (reduced ? 4 : 8); i++)
                    ParticleFx.spark(level, x + r.m_188583_() * 0.4, y + 0.3,
                            z + r.m_188583_() * 0.4, r.m_188583_() * 0.05,
                            0.06, r.m_188583_() * 0.05, i % 2 == 0 ? a.color : a.color2);
            }
            default -> {}
        }
    }


    /** End-of-ability effect; {@code type} selects the variant. */
    static void finish(ClientLevel level, Entity e, RacialAbility a, byte type) {
        if (ParticleFx.minimal()) return;
        RandomSource r = level.m_213780_();
        double x = e.m_20185_(), y = e.m_20186_(), z = e.m_20189_(), h = e.m_20206_();
        // MAJIN_NAP returns early, so the type 5 variant below never applies to it.
        if (a == RacialAbility.MAJIN_NAP) {
            // A small ring and a spray of sparks near the ground.
            double by = y + (type == 3 ? 0.5 : 0.4);
            ParticleFx.ring(level, x, by, z, UP, 0.9, a.color2);
            for (int i = 0; i < 10; i++) {
                ParticleFx.spark(level, x, by, z, r.m_188583_() * 0.12, 0.05 + r.m_188500_() * 0.1,
                        r.m_188583_() * 0.12, i % 2 == 0 ? a.color : 0xFFFFFF);
            }
            return;
        }
        if (type == 5) {
            for (int i = 0; i < 10; i++)
                level.m_7106_(ParticleTypes.f_123755_, x + r.m_188583_() * 0.3,
                        y + r.m_188500_() * h, z + r.m_188583_() * 0.3, 0, 0.04, 0);
            for (int i = 0; i < 6; i++)
                ParticleFx.spark(level, x + r.m_188583_() * 0.3, y + h * 0.8, z + r.m_188583_() * 0.3,
                        r.m_188583_() * 0.04, -0.05, r.m_188583_() * 0.04, a.color);
            return;
        }
        // A short ring out + a few soft glints.
        ParticleFx.ring(level, x, y + 0.05, z, UP, 1.8, a.color);
        for (int i = 0; i < 6; i++)
            ParticleFx.glint(level, x + r.m_188583_() * 0.4, y + r.m_188500_() * h,
                    z + r.m_188583_() * 0.4, 0.35f, a.color2);
    }

    /** The Human Spirit endures a hit: shake for the owner, a white pillar and a flash. */
    static void endure(ClientLevel level, Entity e, boolean self) {
        // As in burst(), the shake comes before the minimal check.
        if (self) ZenkaiClient.shake(1.0f, 12);
        if (ParticleFx.minimal()) return;
        RandomSource r = level.m_213780_();
        RacialAbility a = RacialAbility.HUMAN_SPIRIT;
        double x = e.m_20185_(), y = e.m_20186_(), z = e.m_20189_(), h = e.m_20206_();
        ParticleFx.pillar(level, x, y, z, 8, 1.0f, 0xFFFFFF, 24);
        ParticleFx.ring(level, x, y + h * 0.5, z, UP, 3.5, a.color2);
        ParticleFx.star(level, x, y + h * 0.6, z, 2.4f, 0xFFFFFF);
        ParticleFx.glint(level, x, y + h * 0.7, z, 1.2f, a.color2);
        for (int i = 0; i < 12; i++)
            ParticleFx.spark(level, x, y + h * 0.5, z, r.m_188583_() * 0.25,
                    0.1 + r.m_188500_() * 0.2, r.m_188583_() * 0.25, a.color2);
    }

    /** Per-tick aura while an ability is active. */
    static void tick(Minecraft mc, ClientLevel level, LivingEntity e, RacialClient.Fx fx, long age, boolean self) {
        if (!aura()) return;
        // Skip entities more than 48 blocks from the camera.
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        // This is a squared-distance comparison against 48 * 48 = 2304, which avoids a square
        // root.
        if (e.m_20238_(cam) > 48 * 48) return;
        // In first person, the effects that would sit in the owner's own view are skipped.
        boolean firstPersonSelf = self && mc.f_91066_.m_92176_().m_90612_()
                && (mc.m_91288_() == mc.f_91074_ || SceneCamera.povActive());
        boolean reduced = ParticleFx.reduced();
        RandomSource r = level.m_213780_();
        RacialAbility a = fx.ability;
        double x = e.m_20185_(), y = e.m_20186_(), z = e.m_20189_(), h = e.m_20206_();
        switch (a) {
            case FULL_POWER -> { // ground ring + crackle bolts + flame skin
                // The ground ring is still drawn in first person; only the bolts are left out.
                if (age % 20 == 0) {
                    ParticleFx.ring(level, x, y + 0.05, z, UP, 1.6, a.color);
                    // Bolts are left out in first person.
                    if (!firstPersonSelf)
                        for (int i = 0; i < (reduced ? 1 : 3); i++)
                            ParticleFx.bolt(level, x, y + h * (0.3 + r.m_188500_() * 0.5), z,
                                    new Vec3(r.m_188583_(), r.m_188583_() * 0.8, r.m_188583_()),
                                    0.9, i % 2 == 0 ? a.color : 0x6A0012);
                }
                // Everything after this point would sit in the owner's own view.
                if (firstPersonSelf) break;
                // s is an expected count per tick. Starting at 1.4, the first flame always spawns
                // and a second spawns 40% of the time. In reduced mode, 0.6 gives one flame 60% of
                // the time.
                for (float s = reduced ? 0.6f : 1.4f; s > 0; s -= 1f)
                    if (r.m_188501_() < s) {
                        double ang = r.m_188500_() * Math.PI * 2, rad = 0.3 + r.m_188500_() * 0.25;
                        ParticleFx.flame(level, x + Math.cos(ang) * rad, y + r.m_188500_() * h * 0.85,
                                z + Math.sin(ang) * rad, 0, 0.05 + r.m_188500_() * 0.05, 0,
                                r.m_188499_() ? a.color : a.color2);
                    }
            }
            case SHENLONG -> { // the flying dragon: sparks shed from its body, a glowing head
                // The dragon runs only for ticks 0..84 of a fresh cast. u is the elapsed time in
                // seconds, e.g. 40 ticks gives 2.0.
                if (fx.fresh && age <= 84) {
                    double u = age / 20.0;
                    // The phase is derived from the entity's m_19879_(), so each entity's dragon
                    // follows its own path.
                    double phase = RacialWorldFx.phase(e.m_19879_());
                    // Shed sparks from random points further back along the body.
                    for (int i = 0; i < (reduced ? 1 : 2); i++) {
                        // The sample is taken 0..33 steps behind the head, i.e. up to 1.65 units
                        // of u back along the body.
                        int k = r.m_188503_(34);
                        Vec3 p = RacialWorldFx.dragonPoint(u - k * 0.05, phase);
                        if (p != null)
                            ParticleFx.spark(level, x + p.f_82479_, y + p.f_82480_, z + p.f_82481_,
                                    r.m_188583_() * 0.02, -0.02, r.m_188583_() * 0.02,
                                    i == 0 ? a.color : a.color2);
                    }
                    Vec3 head = RacialWorldFx.dragonPoint(u, phase);
                    // The head glows every other tick.
                    if (head != null && age % 2 == 0)
                        ParticleFx.glow(level, x + head.f_82479_, y + head.f_82480_, z + head.f_82481_, 1.1f, a.color);
                }
                // The dragon above is still drawn in first person; only the close-in dusting and
                // glints are skipped.
                if (firstPersonSelf) break;
                // …and a light dusting close to the entity's own silhouette, for depth.
                if (r.m_188501_() < (reduced ? 0.3f : 0.6f)) {
                    double ang = r.m_188500_() * Math.PI * 2, rad = 0.45 + r.m_188500_() * 0.2;
                    ParticleFx.spark(level, x + Math.cos(ang) * rad, y + r.m_188500_() * h, z + Math.sin(ang) * rad,
                            -Math.sin(ang) * 0.03, 0.05, Math.cos(ang) * 0.03, a.color);
                }
                if (age % 12 == 0) // an occasional glint
                    ParticleFx.glint(level, x + r.m_188583_() * 0.35, y + r.m_188500_() * h, z + r.m_188583_() * 0.35, 0.4f, a.color2);
            }
            case HUMAN_SPIRIT -> { // flame corona + rising sparks
                // The ring shows every 30 ticks, even in first person.
                if (age % 30 == 0) ParticleFx.ring(level, x, y + 0.05, z, UP, 1.5, a.color);
                if (firstPersonSelf) break;
                if (r.m_188501_() < (reduced ? 0.5f : 1.0f)) {
                    double ang = r.m_188500_() * Math.PI * 2, rad = 0.3 + r.m_188500_() * 0.2;
                    ParticleFx.flame(level, x + Math.cos(ang) * rad, y + r.m_188500_() * h * 0.7, z + Math.sin(ang) * rad,
                            0, 0.08 + r.m_188500_() * 0.06, 0, r.m_188499_() ? a.color : a.color2);
                }
                if (age % 4 == 0)
                    ParticleFx.spark(level, x + r.m_188583_() * 0.4, y + r.m_188500_() * h, z + r.m_188583_() * 0.4, 0, 0.06, 0, a.color2);
            }
            case MAJIN_NAP -> { // small sparks near the ground + an occasional glint
                if (firstPersonSelf) break;
                if (age % 8 == 0)
                    ParticleFx.spark(level, x + r.m_188583_() * 0.35, y + 0.25, z + r.m_188583_() * 0.35, 0, 0.03, 0, a.color);
                // Glints fire at ticks 15, 45, 75 and so on, half a period offset from tick 0.
                if (age % 30 == 15)
                    ParticleFx.glint(level, x + r.m_188583_() * 0.2, y + 0.45, z + r.m_188583_() * 0.2, 0.45f, 0x9AFFC0);
            }
        }
    }
}
