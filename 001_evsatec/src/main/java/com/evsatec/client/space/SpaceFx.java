/*
 * Turns server effect messages into client-side purge visuals: charging spheres above players,
 * shots flying to a planet, cracking and exploding blasts, a doomsday rumble, the hyperspace
 * tunnel and an unstable-planet ambience. handle() writes the static maps and timestamps, and the
 * client tick prunes stale entries and spawns particles from them. The viewport handlers read the
 * same state to add camera shake, FOV stretch and fog tint. All timing uses wall-clock
 * milliseconds, and a timestamp of -1 means the effect is off. Logging out or losing the level
 * clears the state.
 */
package com.evsatec.client.space;

import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.invasion.PurgeCinema;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.client.space.voxel.VoxelPlanets;
import com.evsatec.invasion.PlanetDims;
import com.evsatec.space.GalaxyPlanet;
import com.evsatec.space.PlanetInfo;
import com.evsatec.space.SpaceFxS2C;
import com.dragonminez.common.init.MainSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Purge sphere visuals + everything they trigger (screen flashes, camera shake,
 * slow motion) + the hyperspace tunnel effect.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SpaceFx {

    private SpaceFx() {}

    static final int ORANGE = 0xFF7A2A;
    static final int GOLD = 0xFFD27A;
    /**
     * Final radius a charge sphere grows to; ring sizes in handle() are also multiples of it.
     */
    static final float SPHERE_MAX = 4.6F;
    /**
     * Length of an explosion in ms, as used by Blast.duration(); the slow variant is used when
     * slow motion applies.
     */
    static final long BLAST_MS = 7000L;
    static final long BLAST_MS_SLOW = 12000L;

    // --- state ---------------------------------------------------------------

    static final class ChargeVis {
        /**
         * Key into CHARGES, so a new charge from the same entity replaces the old one.
         */
        final int entityId;
        final String planetId;
        final long startMs;
        final long durationMs;
        boolean ready;
        long readyMs;
        /**
         * Position sent with the charge message, used when the entity is not loaded on this
         * client.
         */
        final Vec3 fallback;

        ChargeVis(int entityId, String planetId, long startMs, long durationMs, Vec3 fallback) {
            this.entityId = entityId;
            this.planetId = planetId;
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.fallback = fallback;
        }
    }

    static final class ShotVis {
        final String planetId;
        final Vec3 from, to;
        final float size;
        final long startMs;
        final long flightMs;

        ShotVis(String planetId, Vec3 from, Vec3 to, float size, long startMs, long flightMs) {
            this.planetId = planetId;
            this.from = from;
            this.to = to;
            this.size = size;
            this.startMs = startMs;
            this.flightMs = flightMs;
        }
    }

    static final class Blast {
        final String planetId;
        Vec3 pos;
        float size;
        final long createdMs;
        /**
         * -1 until the impact message arrives, and crack() returns 0 while it stays -1.
         */
        long impactMs = -1L;
        long impactDur = 2500L;
        long explodeMs = -1L;
        boolean slow;

        Blast(String planetId, Vec3 pos, float size, long now) {
            this.planetId = planetId;
            this.pos = pos;
            this.size = size;
            this.createdMs = now;
        }

        /**
         * Fraction of impactDur elapsed since impact, held to 0..1; for example, 1250 ms into a
         * 2500 ms impact gives 0.5.
         */
        float crack(long now) {
            if (impactMs < 0) return 0;
            return Mth.m_14036_((float) (now - impactMs) / Math.max(1L, impactDur), 0f, 1f);
        }

        /**
         * Returns -1 before the explosion, otherwise its progress in 0..1. In slow mode the power
         * 1.35 holds back the early part: t=0.5 gives about 0.39.
         */
        float exploded(long now) {
            if (explodeMs < 0) return -1;
            float t = Mth.m_14036_((float) (now - explodeMs) / duration(), 0f, 1f);
            return slow ? (float) Math.pow(t, 1.35) : t;
        }

        long duration() {
            return slow ? BLAST_MS_SLOW : BLAST_MS;
        }
    }

    /**
     * Keyed by entity id (one charge per entity) and by planet id (one blast per planet, replaced
     * by a later shot).
     */
    static final Map<Integer, ChargeVis> CHARGES = new HashMap<>();
    static final List<ShotVis> SHOTS = new ArrayList<>();
    static final Map<String, Blast> BLASTS = new HashMap<>();

    // hyperspace
    static long hyperStart = -1L;
    static long hyperDur = 3000L;
    static long hyperEnd = -1L; // >0 → exiting

    // screen fades
    static long fadeStart = -1L;
    static long fadeDur = 1000L;
    static int fadeColor = 0;

    // white flash
    static long flashStart = -1L;
    static long flashDur = 600L;
    static float flashAlpha = 0f;

    // doomsday charge (continuous shake)
    static long doomStart = -1L;
    static long doomUntil = -1L;

    // camera shake
    private static float shakeStrength = 0f;
    private static long shakeStart = -1L;
    private static long shakeDur = 1L;

    private static float lastFov = 70f;

    // unstable-planet zone
    @Nullable
    static String unstableHere;
    /**
     * Copied from the planet info in updateUnstableHere and compared against
     * ClientGalaxy.serverNow(), not the local clock.
     */
    static long unstableUntil;
    /**
     * Wall-clock time of the next rumble in tickUnstable; 0 at start, so the first tick inside a
     * zone rumbles at once.
     */
    private static long nextRumble;

    // --- network entry -------------------------------------------------------

    public static void handle(SpaceFxS2C msg) {
        // Messages that arrive with no level or player are dropped, because every case reads the
        // player or the world.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        long now = System.currentTimeMillis();
        // Marks messages about the local player, which alone drive PurgeCinema and the personal
        // shake and sounds.
        boolean self = msg.entityId == mc.f_91074_.m_19879_();
        SpaceClientConfig cfg = SpaceClientConfig.get();
        switch (msg.type) {
            case 0 -> {
                // Server ticks become ms at 50 ms each, with a 250 ms floor; 40 ticks gives a 2000
                // ms charge.
                CHARGES.put(msg.entityId, new ChargeVis(msg.entityId, msg.planetId, now,
                        Math.max(250L, msg.ticks * 50L), new Vec3(msg.x, msg.y, msg.z)));
                if (self) PurgeCinema.onSelfCharge(msg.planetId);
            }
            // Marks an existing charge as ready, which starts the radius pulse in sphereRadius,
            // and bursts two rings around it; an unknown id only plays the sound.
            case 1 -> {
                ChargeVis c = CHARGES.get(msg.entityId);
                if (c != null) {
                    c.ready = true;
                    c.readyMs = now;
                    Vec3 p = spherePos(mc, c, 0f);
                    ParticleFx.ring(mc.f_91073_, p.f_82479_, p.f_82480_, p.f_82481_, new Vec3(0, 1, 0), SPHERE_MAX * 3.0, GOLD);
                    ParticleFx.ring(mc.f_91073_, p.f_82479_, p.f_82480_, p.f_82481_, new Vec3(1, 0, 0), SPHERE_MAX * 2.4, ORANGE);
                }
                if (self) play(SoundEvents.f_11736_, 0.7f, 0.9f);
            }
            // Removes the charge without firing and scatters sparks at the radius it had reached.
            case 2 -> {
                if (self) PurgeCinema.onSelfChargeEnd();
                ChargeVis c = CHARGES.remove(msg.entityId);
                if (c != null) {
                    Vec3 p = spherePos(mc, c, 0f);
                    ParticleFx.glow(mc.f_91073_, p.f_82479_, p.f_82480_, p.f_82481_, 2.0F, ORANGE);
                    fizzle(mc.f_91073_, p, sphereRadius(c, now));
                }
            }
            // Converts the charge into a flying shot and a pending blast at the target. When the
            // charge is unknown, the shot starts at the position in the message.
            case 3 -> {
                if (self) PurgeCinema.onSelfChargeEnd();
                ChargeVis c = CHARGES.remove(msg.entityId);
                Vec3 from = c != null ? spherePos(mc, c, 0f) : new Vec3(msg.x, msg.y, msg.z);
                Vec3 to = new Vec3(msg.tx, msg.ty, msg.tz);
                SHOTS.add(new ShotVis(msg.planetId, from, to, msg.size, now, Math.max(200L, msg.ticks * 50L)));
                BLASTS.put(msg.planetId, new Blast(msg.planetId, to, msg.size, now));
                ParticleFx.ring(mc.f_91073_, from.f_82479_, from.f_82480_, from.f_82481_, to.m_82546_(from), SPHERE_MAX * 3.5, GOLD);
                if (self) shake(0.6f, 500L);
                // Only players within 96 blocks of the launch point hear it.
                if (mc.f_91074_.m_20182_().m_82554_(from) < 96) play(SoundEvents.f_11931_, 0.5f, 0.8f);
            }
            case 4 -> {
                // computeIfAbsent lets an impact arrive without a prior shot message; position and
                // size are then overwritten by the message either way.
                Blast b = BLASTS.computeIfAbsent(msg.planetId,
                        k -> new Blast(k, new Vec3(msg.tx, msg.ty, msg.tz), msg.size, now));
                b.pos = new Vec3(msg.tx, msg.ty, msg.tz);
                b.size = msg.size;
                b.impactMs = now;
                b.impactDur = Math.max(250L, msg.ticks * 50L);
                // The shot is dropped once impact begins, so no trail continues past the target.
                SHOTS.removeIf(s -> s.planetId.equals(msg.planetId));
                PurgeCinema.onImpact(msg.planetId);
                float near = nearness(mc, b.pos, b.size);
                play(MainSounds.KI_EXPLOSION_CHARGE.get(), 0.5f, 0.4f + 0.6f * near);
                play(SoundEvents.f_11739_, 0.45f, 0.3f + 0.5f * near);
                // Shake lasts as long as the crack phase, and closer players shake harder: 0.15
                // far away up to 0.65 at full nearness.
                shake(0.15f + 0.5f * near, b.impactDur);
            }
            case 5 -> {
                Blast b = BLASTS.computeIfAbsent(msg.planetId,
                        k -> new Blast(k, new Vec3(msg.tx, msg.ty, msg.tz), msg.size, now));
                b.pos = new Vec3(msg.tx, msg.ty, msg.tz);
                b.size = msg.size;
                // An explosion with no recorded impact backdates it by impactDur, so crack()
                // already reads 1 when the explosion starts.
                if (b.impactMs < 0) b.impactMs = now - b.impactDur;
                b.explodeMs = now;
                // Slow motion needs both the client setting and PurgeCinema watching this planet;
                // it stretches the blast to BLAST_MS_SLOW.
                b.slow = cfg.purgeSlowMotion && PurgeCinema.watching(msg.planetId);
                PurgeCinema.onExplode(msg.planetId);
                float near = nearness(mc, b.pos, b.size);
                float facing = facing(mc, b.pos);
                // Flash strength mixes look direction and distance: facing and near at 1 gives
                // 0.95, while looking away from afar gives 0.35 × 0.45 ≈ 0.16.
                if (cfg.screenFlash) flash((0.35f + 0.6f * facing) * (0.45f + 0.55f * near), 900L);
                shake(0.4f + 1.4f * near, 2200L);
                play(MainSounds.KI_EXPLOSION_IMPACT.get(), 0.45f, 1.0f);
                play(SoundEvents.f_11913_, 0.4f, 0.6f + 0.4f * near);
                play(SoundEvents.f_12090_, 0.5f, 0.5f);
            }
            // Starts the doomsday window that onClientTick turns into repeated shakes.
            case 6 -> {
                doomStart = now;
                doomUntil = now + Math.max(500L, msg.ticks * 50L);
                play(SoundEvents.f_215762_, 0.6f, 1.0f);
            }
            // Ends the doom rumble and starts a 2.6 s white fade with a hard shake.
            case 7 -> {
                doomStart = -1L;
                doomUntil = -1L;
                fadeStart = now;
                fadeDur = 2600L;
                fadeColor = 0xFFFFFF;
                shake(1.6f, 1600L);
                play(SoundEvents.f_11913_, 0.5f, 1.0f);
                play(SoundEvents.f_276532_, 0.4f, 1.0f);
            }
            case 8 -> {
                hyperStart = now;
                hyperDur = Math.max(250L, msg.ticks * 50L);
                hyperEnd = -1L;
                play(SoundEvents.f_11736_, 1.4f, 0.8f);
            }
            // Exit is only honoured while hyperspace is running, and it starts the 500 ms FOV
            // snap-back in onComputeFov.
            case 9 -> {
                if (hyperStart > 0) {
                    hyperEnd = now;
                    if (cfg.screenFlash) flash(0.55f, 500L);
                    play(SoundEvents.f_11852_, 0.6f, 0.8f);
                }
            }
            // Turns hyperspace off at once and covers the cut with a 1.1 s black fade.
            case 10 -> {
                hyperStart = -1L;
                hyperEnd = -1L;
                fadeStart = now;
                fadeDur = 1100L;
                fadeColor = 0x000000;
            }
            default -> {
            }
        }
    }

    /**
     * The second float is held to 0..1 before being passed on, so callers can scale it by nearness
     * without checking bounds.
     */
    private static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(sound, pitch, Mth.m_14036_(volume, 0f, 1f)));
    }

    /** 0..1 — how close this blast is to the player relative to its size (pitch/volume scaling). */
    private static float nearness(Minecraft mc, Vec3 pos, float size) {
        if (mc.f_91074_ == null) return 0;
        // Distance is floored at 1 so a player standing on the blast does not divide by zero.
        double d = Math.max(1.0, mc.f_91074_.m_20182_().m_82554_(pos));
        // Ratio of three sizes to distance, capped at 1: a size-4 blast 24 blocks away gives 0.5,
        // and 12 blocks or closer gives 1.
        return (float) Mth.m_14008_(size * 3.0 / d, 0.0, 1.0);
    }

    /** 0..1 — dot of the player's look vector toward the blast. */
    private static float facing(Minecraft mc, Vec3 pos) {
        if (mc.f_91074_ == null) return 0;
        // Unit vector from the player's eye to the blast, dotted with the look vector; looking
        // away gives a negative value that is raised to 0.
        Vec3 to = pos.m_82546_(mc.f_91074_.m_146892_()).m_82541_();
        return (float) Mth.m_14008_(mc.f_91074_.m_20252_(1f).m_82526_(to), 0.0, 1.0);
    }

    /**
     * Starts the tunnel locally without the sound played by message type 8.
     */
    public static void hyperspace(long durationMs) {
        hyperStart = System.currentTimeMillis();
        hyperDur = Math.max(250L, durationMs);
        hyperEnd = -1L;
    }

    public static void hyperspaceEnd() {
        // Ignored unless hyperspace is running and not already exiting, so a repeated call does
        // not restart the snap-back or flash again.
        if (hyperStart > 0 && hyperEnd < 0) {
            hyperEnd = System.currentTimeMillis();
            if (SpaceClientConfig.get().screenFlash) flash(0.55f, 500L);
        }
    }

    /** Screen flash from the purge cinema (gated by the screenFlash client config). */
    public static void cinemaFlash(float alpha, long ms) {
        if (SpaceClientConfig.get().screenFlash) flash(alpha, ms);
    }

    /** Camera shake from the purge cinema (gated by the cameraShake client config). */
    public static void cinemaShake(float strength, long ms) {
        // Not checked here: shake() itself returns early when cameraShake is off.
        shake(strength, ms);
    }

    /** True while the local player is still holding a charge. */
    public static boolean selfCharging() {
        return selfCharge() != null;
    }

    /**
     * Position along the blast flight, shared by the drawn sphere and the cinema
     * camera. Accelerating ease-in that stops one sphere radius short of the target.
     */
    public static Vec3 flightPos(Vec3 from, Vec3 to, float size, float t) {
        // Ease curve t²(1.6 − 0.6t): 0 at t=0, 1 at t=1, and 0.325 at t=0.5, so the sphere speeds
        // up as it nears the target.
        float eased = t * t * (1.6f - 0.6f * t);
        Vec3 dir = to.m_82546_(from);
        double len = dir.m_82553_();
        // For a 100-block flight with size 4, travel is 96 and t=0.5 places the sphere 31.2 blocks
        // along.
        double travel = Math.max(0, len - size); // stop one sphere-radius before the core
        // A near-zero distance uses the zero vector, so the position stays at from instead of
        // dividing by zero.
        Vec3 unit = len > 1e-3 ? dir.m_82490_(1.0 / len) : Vec3.f_82478_;
        return from.m_82549_(unit.m_82490_(travel * eased));
    }

    static void flash(float alpha, long ms) {
        // State only; the fields are read wherever the overlay is drawn, with duration floored at
        // 50 ms.
        flashAlpha = Mth.m_14036_(alpha, 0f, 1f);
        flashStart = System.currentTimeMillis();
        flashDur = Math.max(50L, ms);
    }

    static void shake(float strength, long ms) {
        if (!SpaceClientConfig.get().cameraShake) return;
        long now = System.currentTimeMillis();
        float current = shakeNow(now);
        // A weaker request never cuts short a stronger shake that is still decaying; it only
        // replaces one that has faded below it.
        if (current > strength) return;
        shakeStrength = strength;
        shakeStart = now;
        shakeDur = Math.max(50L, ms);
    }

    private static float shakeNow(long now) {
        if (shakeStart < 0) return 0;
        float t = (float) (now - shakeStart) / shakeDur;
        if (t >= 1f) return 0;
        // Quadratic decay: strength 1 over 1000 ms reads 0.25 after 500 ms and 0 at the end.
        return shakeStrength * (1f - t) * (1f - t);
    }

    // --- shared geometry ------------------------------------------------------

    static float sphereRadius(ChargeVis c, long now) {
        // Growth is an ease-out from 0.35 to SPHERE_MAX: halfway through the charge, eased is 0.75
        // and r is about 3.54.
        float p = Mth.m_14036_((float) (now - c.startMs) / c.durationMs, 0f, 1f);
        float eased = 1f - (1f - p) * (1f - p);
        float r = 0.35f + (SPHERE_MAX - 0.35f) * eased;
        // Once ready, the radius breathes by ±5% on a sine of elapsed ms / 70.
        if (c.ready) r *= 1f + 0.05f * Mth.m_14031_((now - c.readyMs) / 70f);
        return r;
    }

    static Vec3 spherePos(Minecraft mc, ChargeVis c, float partialTick) {
        float r = sphereRadius(c, System.currentTimeMillis());
        Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(c.entityId);
        // Sphere sits above the entity's head, or 1.8 above the fallback point; its bottom floats
        // 0.55 above that, since r is added too.
        Vec3 base = e != null ? e.m_20318_(partialTick).m_82520_(0, e.m_20206_(), 0) : c.fallback.m_82520_(0, 1.8, 0);
        return base.m_82520_(0, 0.55 + r, 0);
    }

    @Nullable
    static Blast blast(String planetId) {
        return BLASTS.get(planetId);
    }

    static float chargeProgress(ChargeVis c, long now) {
        return Mth.m_14036_((float) (now - c.startMs) / c.durationMs, 0f, 1f);
    }

    @Nullable
    static ChargeVis selfCharge() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? null : CHARGES.get(mc.f_91074_.m_19879_());
    }

    private static void fizzle(ClientLevel level, Vec3 p, float r) {
        RandomSource random = level.m_213780_();
        for (int i = 0; i < 18; i++) {
            Vec3 d = new Vec3(random.m_188583_(), random.m_188583_(), random.m_188583_()).m_82541_();
            ParticleFx.spark(level, p.f_82479_ + d.f_82479_ * r, p.f_82480_ + d.f_82480_ * r, p.f_82481_ + d.f_82481_ * r,
                    d.f_82479_ * 0.25, d.f_82480_ * 0.25, d.f_82481_ * 0.25, i % 2 == 0 ? ORANGE : 0xFFFFFF);
        }
    }

    // --- client tick: lifecycle + particles ------------------------------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at the end phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) {
            // No level or player means the world was left, so stale visuals are dropped rather
            // than kept for the next one.
            clear();
            return;
        }
        // While paused nothing is pruned or spawned, although wall-clock timers keep advancing.
        if (mc.m_91104_()) return;

        long now = System.currentTimeMillis();

        // A charge is discarded 60 s after it should have finished, or after 8 s once its entity
        // is no longer loaded.
        CHARGES.values().removeIf(c ->
                now > c.startMs + c.durationMs + 60000L
                        || (level.m_6815_(c.entityId) == null && now > c.startMs + c.durationMs + 8000L));
        SHOTS.removeIf(s -> now > s.startMs + s.flightMs + 400L);
        // A blast is removed 500 ms after its explosion ends, or after 20 s if it never exploded.
        BLASTS.values().removeIf(b -> (b.explodeMs > 0 && now > b.explodeMs + b.duration() + 500L)
                || (b.explodeMs < 0 && now > b.createdMs + 20000L));
        if (doomUntil > 0 && now > doomUntil + 3000L) {
            doomUntil = -1L;
            doomStart = -1L;
        }
        // Hyperspace ends 800 ms after an exit signal, or 6 s past its planned duration if no exit
        // ever arrives.
        if (hyperEnd > 0 && now > hyperEnd + 800L) {
            hyperStart = -1L;
            hyperEnd = -1L;
        } else if (hyperStart > 0 && hyperEnd < 0 && now > hyperStart + hyperDur + 6000L) {
            hyperStart = -1L;
        }

        // doomsday charge: continuous escalating rumble
        if (doomUntil > now && level.m_46467_() % 10 == 0) {
            shake(0.35f + 0.5f * Mth.m_14036_((float) (now - doomStart) / Math.max(1L, doomUntil - doomStart), 0f, 1f), 600L);
        }

        // unstable zone: refresh entry state ~2x/s; particles below skip when Minimal FX
        if (level.m_46467_() % 10 == 0) updateUnstableHere(mc);
        if (unstableHere != null) tickUnstable(mc, level, now);
        // Everything below only spawns particles, so Minimal FX skips it while lifecycle and shake
        // above still run.
        if (ParticleFx.minimal()) return;

        RandomSource random = level.m_213780_();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();

        // --- charging spheres: swirl shell + feed wisps + arcs ---
        for (ChargeVis c : CHARGES.values()) {
            Vec3 p = spherePos(mc, c, 0f);
            // Squared distance compared with 160², avoiding a square root per sphere.
            if (p.m_82557_(cam) > 160.0 * 160.0) continue; // too far from the camera
            float r = sphereRadius(c, now);
            int count = ParticleFx.reduced() ? 2 : 5;
            for (int i = 0; i < count; i++) {
                Vec3 d = new Vec3(random.m_188583_(), random.m_188583_(), random.m_188583_()).m_82541_();
                // Sparks start 3–9 blocks beyond 2.2 radii and move inward along -d, so they look
                // drawn into the sphere.
                double dist = r * 2.2 + 3 + random.m_188500_() * 6;
                ParticleFx.spark(level, p.f_82479_ + d.f_82479_ * dist, p.f_82480_ + d.f_82480_ * dist, p.f_82481_ + d.f_82481_ * dist,
                        -d.f_82479_ * 0.5, -d.f_82480_ * 0.5, -d.f_82481_ * 0.5, i % 3 == 0 ? 0xFFFFFF : (i % 3 == 1 ? GOLD : ORANGE));
            }
            // Ready spheres throw arcs twice as often: 50% per tick against 25%.
            if (random.m_188501_() < (c.ready ? 0.5f : 0.25f)) {
                Vec3 d = new Vec3(random.m_188583_(), random.m_188583_(), random.m_188583_());
                ParticleFx.bolt(level, p.f_82479_, p.f_82480_, p.f_82481_, d, r * 1.6 + 1.5, random.m_188499_() ? GOLD : 0xFFFFFF);
            }
        }

        // --- flight: bright comet trail ---
        for (ShotVis s : SHOTS) {
            // Uses the same flightPos curve as the drawn sphere, so the trail follows it.
            float t = Mth.m_14036_((float) (now - s.startMs) / s.flightMs, 0f, 1f);
            Vec3 p = shotPos(s, t);
            if (p.m_82557_(cam) > 200.0 * 200.0) continue; // too far from the camera
            for (int i = 0; i < 3; i++) {
                ParticleFx.spark(level, p.f_82479_ + random.m_188583_() * 2, p.f_82480_ + random.m_188583_() * 2, p.f_82481_ + random.m_188583_() * 2,
                        0, 0, 0, i == 0 ? 0xFFFFFF : ORANGE);
            }
        }
    }

    static Vec3 shotPos(ShotVis s, float t) {
        return flightPos(s.from, s.to, s.size, t);
    }

    /**
     * Timers such as hyperspace, fades and shake are left as they are; onLoggedOut resets those as
     * well.
     */
    private static void clear() {
        CHARGES.clear();
        SHOTS.clear();
        BLASTS.clear();
        unstableHere = null;
    }

    // --- unstable planets -------------------------------------------------------

    /** Finds the unstable planet the player is currently inside, if any. */
    private static void updateUnstableHere(Minecraft mc) {
        unstableHere = null;
        // Only applies in planet dimensions; the previous result is cleared first, so leaving
        // gives null.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !PlanetDims.isPlanet(mc.f_91073_)) return;
        long serverNow = ClientGalaxy.serverNow();
        ResourceLocation dim = mc.f_91073_.m_46472_().m_135782_();
        for (GalaxyPlanet p : ClientGalaxy.planets()) {
            PlanetInfo i = p.info;
            // Skips fixed planets, planets in other dimensions and planets not unstable at server
            // time.
            if (i.fixed || !i.dimension.equals(dim) || !i.isUnstable(serverNow)) continue;
            double dx = mc.f_91074_.m_20185_() - i.centerX, dz = mc.f_91074_.m_20189_() - i.centerZ;
            // Circle test on X and Z only, so height does not matter; the first planet that
            // matches wins.
            if (dx * dx + dz * dz <= (double) i.radius * i.radius) {
                unstableHere = p.id();
                unstableUntil = i.unstableUntil;
                return;
            }
        }
    }

    /** 0..1, rising as the expiry nears (drives fog tint, rumble and dust density). */
    static float unstableIntensity() {
        if (unstableHere == null) return 0f;
        float left = Math.max(0, unstableUntil - ClientGalaxy.serverNow()) / 1000f;
        // Seconds left over 240, capped at 0.75, so intensity runs from 0.25 up to 1: 120 s left
        // gives 0.5 and 0 s gives 1.
        return 1f - Mth.m_14036_(left / (20f * 12f), 0f, 0.75f);
    }

    private static void tickUnstable(Minecraft mc, ClientLevel level, long now) {
        SpaceClientConfig cfg = SpaceClientConfig.get();
        if (!cfg.unstableAmbience || mc.f_91074_ == null || mc.m_91104_()) return;
        float k = unstableIntensity();

        if (now >= nextRumble) {
            RandomSource r = level.m_213780_();
            // Gap of 5–11 s scaled by 1 − 0.5k, so at full intensity rumbles come every 2.5–5.5 s.
            nextRumble = now + (long) ((5000 + r.m_188503_(6000)) * (1f - 0.5f * k));
            shake(0.2f + 0.5f * k, 1400L);
            play(SoundEvents.f_12090_, 0.4f + 0.1f * r.m_188501_(), 0.25f + 0.2f * k);
            play(SoundEvents.f_11913_, 0.45f, 0.15f + 0.15f * k);
        }

        if (ParticleFx.minimal()) return;
        RandomSource r = level.m_213780_();
        // 2 + (int)(2k) gives 2 until k reaches 1, then 4; reduced mode spawns a single one.
        int count = ParticleFx.reduced() ? 1 : 2 + (int) (2 * k);
        for (int i = 0; i < count; i++) {
            double x = mc.f_91074_.m_20185_() + (r.m_188500_() - 0.5) * 24;
            double z = mc.f_91074_.m_20189_() + (r.m_188500_() - 0.5) * 24;
            double y = mc.f_91074_.m_20186_() + 6 + r.m_188500_() * 8;
            // The first one is a vanilla particle placed 6–14 blocks overhead; the rest are embers
            // rising slowly near the ground in the 24-block square.
            if (i == 0) {
                level.m_7106_(ParticleTypes.f_123801_, x, y, z, 0, 0, 0);
            } else {
                ParticleFx.spark(level, x, mc.f_91074_.m_20186_() + r.m_188500_() * 3, z,
                        (r.m_188500_() - 0.5) * 0.04, 0.05 + r.m_188500_() * 0.06, (r.m_188500_() - 0.5) * 0.04,
                        r.m_188499_() ? 0xFF6A2A : 0xFFB040);
            }
        }
        // About one tick in seven adds an extra vanilla particle close around the player.
        if (r.m_188501_() < 0.15f) {
            level.m_7106_(ParticleTypes.f_123783_,
                    mc.f_91074_.m_20185_() + (r.m_188500_() - 0.5) * 10,
                    mc.f_91074_.m_20186_() + 2 + r.m_188500_() * 4,
                    mc.f_91074_.m_20189_() + (r.m_188500_() - 0.5) * 10, 0, 0, 0);
        }
    }

    /** Doom-amber fog tint while inside an unstable world. */
    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (unstableHere == null || !SpaceClientConfig.get().unstableAmbience) return;
        // Pulse cycles on a sine of ms / 700, a period of about 4.4 s.
        float pulse = 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 700.0);
        // k grows with intensity plus the pulse and is capped at 0.85, so some of the base fog
        // color always remains.
        float k = Mth.m_14036_(0.30f + 0.35f * unstableIntensity() + 0.08f * pulse, 0f, 0.85f);
        event.setRed(Mth.m_14179_(k, event.getRed(), 0.78f));
        event.setGreen(Mth.m_14179_(k, event.getGreen(), 0.16f));
        event.setBlue(Mth.m_14179_(k, event.getBlue(), 0.06f));
    }

    // --- camera + fov effects ---------------------------------------------------

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Skipped while ShipControls.active() is true.
        if (ShipControls.active()) return;
        float s = shakeNow(System.currentTimeMillis());
        if (s <= 0.001f) return;
        double t = System.currentTimeMillis() / 1000.0;
        // Several sines at unrelated frequencies give jitter that does not visibly repeat; yaw
        // peaks at 1.6 × s, pitch at 1.5 × s and roll at 0.8 × s.
        float yaw = (float) (Math.sin(t * 37) + Math.sin(t * 23 + 1.3) * 0.6) * s;
        float pitch = (float) (Math.sin(t * 41 + 0.7) + Math.sin(t * 19 + 2.1) * 0.5) * s;
        float roll = (float) (Math.sin(t * 29 + 0.4)) * s * 0.8f;
        event.setYaw(event.getYaw() + yaw);
        event.setPitch(event.getPitch() + pitch);
        event.setRoll(event.getRoll() + roll);
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (ShipControls.active()) return;
        // Only acts when the event used the configured FOV, and the value is stored before the
        // hyperspace check so fov() stays current.
        if (!event.usedConfiguredFov()) return;
        lastFov = (float) event.getFOV();
        if (hyperStart < 0 || !SpaceClientConfig.get().hyperspace) return;
        long now = System.currentTimeMillis();
        float k;
        if (hyperEnd > 0) {
            // The widening falls from full to none over 500 ms after exit.
            k = 1f - Mth.m_14036_((now - hyperEnd) / 500f, 0f, 1f); // snap back out of warp
        } else {
            k = Mth.m_14036_((float) (now - hyperStart) / hyperDur, 0f, 1f);
            // Squaring the progress makes the stretch start gently; halfway through the duration k
            // is 0.25.
            k = k * k; // accelerate into the tunnel
        }
        // Widens the FOV by up to 35%: 70 becomes 94.5 at k=1.
        double fov = event.getFOV() * (1 + 0.35 * k);
        event.setFOV(fov);
        lastFov = (float) fov;
    }

    /** Last effective FOV. */
    static float fov() {
        return lastFov;
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        hyperStart = -1L;
        hyperEnd = -1L;
        fadeStart = -1L;
        doomStart = -1L;
        doomUntil = -1L;
        flashStart = -1L;
        shakeStart = -1L;
        SpaceMeshes.invalidate();
        VoxelPlanets.invalidate();
    }
}
