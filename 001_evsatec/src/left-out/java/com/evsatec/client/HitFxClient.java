/*
 * Turns each FlightFxS2C message into client-side particles, sounds and camera shake, and keeps a
 * map of entity ids flagged as flying so that a per-tick handler can draw trails behind them.
 * handle branches on msg.type: types 0 and 5 add an entry, with 5 marked epic, and 1, 2 and 3
 * remove it. Types 1, 2, 4, 5, 6 and 7 spawn effects at the message position. onClientTick walks
 * the map at the end of each client tick, counting each entry's age, dropping expired ones and
 * drawing speed lines, dust, wind and rings, and onLoggedOut empties the map.
 */
package com.evsatec.client;

import com.evsatec.client.particle.DebrisParticle;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.FlightFxS2C;
import com.evsatec.particle.GalaxyParticles;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Plays the client-side effects for {@link FlightFxS2C}: impact, crit and dash
 * effects, plus speed-line trails for entities in flight.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class HitFxClient {

    /**
     * Shared colour for every wind particle and for the outer dash rings in both handle and
     * onClientTick.
     */
    private static final int WIND_RGB = 0xE6F4FF;

    /**
     * Trail state for one flagged entity: strength and epic are fixed when the message arrives,
     * while age is counted up by onClientTick and decides expiry and the periodic dust puffs and
     * rings.
     */
    private static final class Flying {
        final float strength;
        final boolean epic;
        int age;

        Flying(float strength, boolean epic) {
            this.strength = strength;
            this.epic = epic;
        }
    }

    /**
     * Keyed by entity id, so one id holds at most one trail; handle writes it and onClientTick
     * iterates it, removing entries as they expire.
     */
    private static final Map<Integer, Flying> FLYING = new HashMap<>();

    private HitFxClient() {}

    /**
     * Messages arriving while no client level is loaded are dropped before anything else runs.
     * Unknown types fall to the empty default branch but still reach FlightPose.
     */
    public static void handle(FlightFxS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        ClientConfig cfg = GalaxyConfig.client();
        RandomSource random = level.m_213780_();
        // FlightPose sees every message that passed the level check, before any type-specific
        // work.
        FlightPose.onFlightFx(msg);

        switch (msg.type) {
            // Sending type 0 again for an id replaces its entry, so its age restarts from zero.
            case 0 -> FLYING.put(msg.entityId, new Flying(msg.strength, false));
            case 1, 2 -> {
                // Any impact ends the trail for this entity; type 1 takes the wall branch and type
                // 2 the other one.
                FLYING.remove(msg.entityId);
                boolean wall = msg.type == 1;
                // Strength is floored at 0.6 so weak hits still show; e.g. strength 0.2 gives s
                // 0.6 and a ring radius of 1.2 + 0.7 * 0.6 = 1.62.
                float s = Math.max(0.6f, msg.strength);
                Vec3 normal = new Vec3(msg.nx, msg.ny, msg.nz);
                ParticleFx.ring(level, msg.x, msg.y, msg.z, normal, 1.2 + 0.7 * s, 0xFFE0B0);
                // For type 2 the star is raised 0.5 above msg.y, while wall hits place it at msg.y
                // itself.
                level.m_6485_(GalaxyParticles.IMPACT_STAR.get(), true,
                        msg.x, msg.y + (wall ? 0.0 : 0.5), msg.z,
                        0.8 + 0.4 * s, 0.0, 0.0);
                if (!wall) {
                    // With s = 1.5 this spawns 10 + 6 = 16 dust particles with spread 0.12 + 0.09
                    // = 0.21.
                    UiFxClient.dustRing(level, msg.x, msg.y, msg.z, 10 + (int) (4 * s), 0.12 + 0.06 * s);
                    if (!ParticleFx.minimal()) {
                        // Reduced mode gives a flat 4 pieces whatever s is; otherwise the count is
                        // 8 + (int) (4 * s), e.g. 16 for s = 2.
                        ParticleFx.debrisBurst(level, msg.x, msg.y, msg.z,
                                ParticleFx.reduced() ? 4 : 8 + (int) (4 * s), 0.12 + 0.05 * s);
                    }
                    // Only hits with s of at least 1.5 add a crack, sized 1.2 + 0.5 * s, which is
                    // 1.95 at that threshold.
                    if (s >= 1.5f) ParticleFx.crack(level, msg.x, msg.y, msg.z, 1.2f + 0.5f * s, -1, 100);
                } else if (!ParticleFx.minimal()) {
                    // The block position handed to each debris piece lies 0.6 units against the
                    // normal in x and z from the hit point, while the pieces themselves are pushed
                    // out along the normal with random jitter.
                    var hit = net.minecraft.core.BlockPos.m_274561_(
                            msg.x - msg.nx * 0.6, msg.y, msg.z - msg.nz * 0.6);
                    for (int i = 0; i < (ParticleFx.reduced() ? 4 : 10); i++) {
                        ParticleFx.debris(level, hit, msg.x, msg.y + random.m_188583_() * 0.4, msg.z,
                                msg.nx * (0.1 + random.m_188500_() * 0.2) + random.m_188583_() * 0.08,
                                0.1 + random.m_188500_() * 0.25,
                                msg.nz * (0.1 + random.m_188500_() * 0.2) + random.m_188583_() * 0.08,
                                DebrisParticle.Mode.BURST);
                    }
                }
                // Shake needs a local player, an m_20275_ value below 144 from the hit point and s
                // of at least 1.2; intensity 0.4 + 0.2 * s is 0.64 at s = 1.2.
                if (mc.f_91074_ != null && mc.f_91074_.m_20275_(msg.x, msg.y, msg.z) < 144 && s >= 1.2f) {
                    ChargeClient.shake(0.4f + 0.2f * s, 6);
                }
            }
            case 3 -> FLYING.remove(msg.entityId);
            case 4 -> {
                // Critical hit: starburst, rings and sparks; popup, flash and shake for the local player.
                Vec3 dir = new Vec3(msg.nx, 0, msg.nz);
                ParticleFx.star(level, msg.x, msg.y, msg.z, 1.6f, 0xFFE070);
                ParticleFx.ring(level, msg.x, msg.y, msg.z, dir, 1.8, 0xFFB030);
                ParticleFx.ring(level, msg.x, msg.y, msg.z, dir, 1.0, 0xFF4A2A);
                // The flattened direction from nx and nz orients both rings and biases the 12
                // sparks, which alternate between two colours by index parity.
                for (int i = 0; i < 12; i++) {
                    ParticleFx.spark(level, msg.x, msg.y, msg.z,
                            dir.f_82479_ * 0.08 + random.m_188583_() * 0.25,
                            random.m_188583_() * 0.2,
                            dir.f_82481_ * 0.08 + random.m_188583_() * 0.25,
                            i % 2 == 0 ? 0xFFD060 : 0xFF6A3A);
                }
                // The local player is matched by id against msg.entityId, and the flash also
                // depends on cfg.uiScreenFlash.
                boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == msg.entityId;
                if (self) {
                    UiFxClient.showPopup(cfg, net.minecraft.network.chat.Component.m_237115_(
                            "evsatec.hit.crit"), 0xFFB347, 1.4f, 16);
                    if (cfg.uiScreenFlash) UiFxClient.flash(0.12f, 4);
                    ChargeClient.shake(0.5f, 4);
                }
            }
            case 5 -> {
                // Type 5 starts an epic trail, which onClientTick keeps for up to 260 ticks
                // instead of 100 and decorates with extra wind, rings and speed lines.
                FLYING.put(msg.entityId, new Flying(msg.strength, true));
                Vec3 dir = new Vec3(msg.nx, 0, msg.nz);
                level.m_7785_(msg.x, msg.y, msg.z, SoundEvents.f_12519_,
                        SoundSource.PLAYERS, 1.0f, 0.7f, false);
                level.m_7785_(msg.x, msg.y, msg.z, SoundEvents.f_11893_,
                        SoundSource.PLAYERS, 1.2f, 0.6f, false);
                Entity flyer = level.m_6815_(msg.entityId);
                // Rings sit at msg.y plus half the entity's m_20206_ value, or 1.0 above msg.y
                // when the id is not found in the level.
                double cy = msg.y + (flyer != null ? flyer.m_20206_() * 0.5 : 1.0);
                ParticleFx.ring(level, msg.x, cy, msg.z, dir, 2.4, WIND_RGB);
                ParticleFx.ring(level, msg.x, cy, msg.z, dir, 1.4, 0xFFFFFF);
                if (!ParticleFx.minimal()) {
                    for (int i = 0; i < (ParticleFx.reduced() ? 3 : 6); i++) {
                        // Wind puffs start 0.5 behind the message position, against the dash
                        // direction.
                        ParticleFx.wind(level, msg.x - dir.f_82479_ * 0.5, cy + random.m_188583_() * 0.3,
                                msg.z - dir.f_82481_ * 0.5, dir, 2.5 + random.m_188500_() * 1.5, WIND_RGB);
                    }
                }
            }
            case 6 -> {
                // Type 6 floors strength lower, at 0.4, and uses smaller counts; e.g. s = 1 gives
                // a ring of radius 1.4 and 11 dust particles.
                float s = Math.max(0.4f, msg.strength);
                ParticleFx.ring(level, msg.x, msg.y, msg.z, UiFxClient.UP, 0.9 + 0.5 * s, 0xFFE0B0);
                UiFxClient.dustRing(level, msg.x, msg.y, msg.z, 8 + (int) (3 * s), 0.1 + 0.05 * s);
                if (!ParticleFx.minimal()) {
                    ParticleFx.debrisBurst(level, msg.x, msg.y, msg.z,
                            ParticleFx.reduced() ? 3 : 6, 0.1 + 0.04 * s);
                }
                // This shake has a tighter m_20275_ bound of 100 and needs s of at least 1.0.
                if (mc.f_91074_ != null && mc.f_91074_.m_20275_(msg.x, msg.y, msg.z) < 100 && s >= 1.0f) {
                    ChargeClient.shake(0.3f + 0.1f * s, 4);
                }
            }
            case 7 -> {
                // Type 7 leaves any trail entry in place and flattens the normal to the horizontal
                // plane.
                float s = Math.max(0.6f, msg.strength);
                Vec3 normal = new Vec3(msg.nx, 0, msg.nz);
                ParticleFx.ring(level, msg.x, msg.y, msg.z, normal, 1.3 + 0.7 * s, 0xFFE0B0);
                ParticleFx.ring(level, msg.x, msg.y, msg.z, normal, 0.8 + 0.4 * s, 0xFFFFFF);
                level.m_6485_(GalaxyParticles.IMPACT_STAR.get(), true,
                        msg.x, msg.y, msg.z, 1.0 + 0.4 * s, 0.0, 0.0);
                if (!ParticleFx.minimal()) {
                    var hit = net.minecraft.core.BlockPos.m_274561_(
                            msg.x - msg.nx * 0.6, msg.y, msg.z - msg.nz * 0.6);
                    for (int i = 0; i < (ParticleFx.reduced() ? 5 : 12); i++) {
                        ParticleFx.debris(level, hit, msg.x, msg.y + random.m_188583_() * 0.4, msg.z,
                                msg.nx * (0.1 + random.m_188500_() * 0.25) + random.m_188583_() * 0.08,
                                0.12 + random.m_188500_() * 0.25,
                                msg.nz * (0.1 + random.m_188500_() * 0.25) + random.m_188583_() * 0.08,
                                DebrisParticle.Mode.BURST);
                    }
                }
                // Unlike types 1 and 2, this shake has no strength threshold, only the m_20275_
                // bound of 144.
                if (mc.f_91074_ != null && mc.f_91074_.m_20275_(msg.x, msg.y, msg.z) < 144) {
                    ChargeClient.shake(0.5f + 0.2f * s, 6);
                }
            }
            default -> {}
        }
    }

    /** Per-tick speed lines while entities are flagged as flying. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase does work, and an empty map returns at once.
        if (event.phase != TickEvent.Phase.END || FLYING.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // While m_91104_ holds, nothing is drawn and no entry ages or expires.
        if (level == null || mc.m_91104_()) return;
        RandomSource random = level.m_213780_();
        boolean minimal = ParticleFx.minimal();
        Iterator<Map.Entry<Integer, Flying>> it = FLYING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Flying> entry = it.next();
            Entity entity = level.m_6815_(entry.getKey());
            Flying f = entry.getValue();
            // Entries go when the entity is missing, fails m_6084_, or outlives its limit. Age is
            // only incremented once both earlier checks pass, so a normal entry is kept at ages 1
            // to 100 and removed on the 101st counted tick.
            if (entity == null || !entity.m_6084_() || ++f.age > (f.epic ? 260 : 100)) {
                it.remove();
                continue;
            }
            // In minimal particle mode entries still age and expire, but nothing is drawn.
            if (minimal) continue;
            // Drawing is skipped for the m_91288_ entity while the m_92176_ value reports
            // m_90612_.
            if (entity == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) continue;

            // Motion is the change from the stored previous coordinates; when its m_82556_ is
            // below 0.0025 nothing is drawn this tick, though the entry has already aged.
            Vec3 motion = entity.m_20182_().m_82492_(entity.f_19854_, entity.f_19855_, entity.f_19856_);
            if (motion.m_82556_() < 0.0025) continue;
            Vec3 dir = motion.m_82541_();
            // Spread is 0.7 times m_20205_ horizontally and the full m_20206_ vertically, and each
            // line is shifted 0.6 back along dir so it trails behind.
            double w = entity.m_20205_() * 0.7;
            double h = entity.m_20206_();
            int count = ParticleFx.reduced() ? 1 : 2;
            for (int i = 0; i < count; i++) {
                double px = entity.m_20185_() + random.m_188583_() * w;
                double py = entity.m_20186_() + random.m_188500_() * h;
                double pz = entity.m_20189_() + random.m_188583_() * w;
                ParticleFx.speedLine(level, px - dir.f_82479_ * 0.6, py - dir.f_82480_ * 0.6, pz - dir.f_82481_ * 0.6,
                        dir, 0.8 + random.m_188500_() * 0.9);
            }
            // Occasional ground dust behind strong flights.
            if (f.age % 4 == 0 && f.strength >= 1.5f) {
                // Age modulo 4 gives one puff every fourth counted tick, only for strength of at
                // least 1.5, drifting opposite to dir.
                level.m_7106_(GalaxyParticles.GROUND_DUST.get(),
                        entity.m_20185_(), entity.m_20186_() + h * 0.4, entity.m_20189_(),
                        -dir.f_82479_ * 0.05, 0.01, -dir.f_82481_ * 0.05);
            }
            // Epic flights add wind streaks, a ring every five ticks and an extra speed line.
            if (f.epic) {
                double cy = entity.m_20186_() + h * 0.5;
                int winds = ParticleFx.reduced() ? 1 : 2;
                for (int i = 0; i < winds; i++) {
                    ParticleFx.wind(level,
                            entity.m_20185_() - dir.f_82479_ * (0.6 + random.m_188500_()),
                            cy + random.m_188583_() * h * 0.2,
                            entity.m_20189_() - dir.f_82481_ * (0.6 + random.m_188500_()),
                            dir, 2.0 + random.m_188500_() * 1.8, WIND_RGB);
                }
                // The ring sits 0.8 behind the entity and its radius grows with w, e.g. 1.6 + 0.42
                // = 2.02 for w = 0.42.
                if (f.age % 5 == 0) {
                    ParticleFx.ring(level, entity.m_20185_() - dir.f_82479_ * 0.8, cy,
                            entity.m_20189_() - dir.f_82481_ * 0.8, dir, 1.6 + w, WIND_RGB);
                }
                ParticleFx.speedLine(level,
                        entity.m_20185_() + random.m_188583_() * w * 1.5 - dir.f_82479_,
                        cy + random.m_188583_() * h * 0.4,
                        entity.m_20189_() + random.m_188583_() * w * 1.5 - dir.f_82481_,
                        dir, 1.5 + random.m_188500_() * 1.5);
            }
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout keeps ids from the old session from starting trails in the next one.
        FLYING.clear();
    }
}
