package com.evsatec.client;

import com.evsatec.client.combatfx.CamFeel;
import com.evsatec.client.combatfx.HitBurst;
import com.evsatec.client.combatfx.HitCrash;
import com.evsatec.client.combatfx.HitFlightTrail;
import com.evsatec.client.combatfx.HitSkidMark;
import com.evsatec.client.combatfx.MeleeFxClient;
import com.evsatec.client.masters.fx3d.Fx3D;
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
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <b>Client receiver for {@link FlightFxS2C}.</b>
 *
 * <p>Launches start flight trails behind the flyer, crashes and slams spawn
 * impact bursts, debris, dust and camera shake, and mid-air combos spawn a
 * spark burst. The {@link #FLYING}/{@link #SKIDDING} lifecycle maps drive the
 * per-tick trails and ground-skid dust below.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class HitFxClient {

    private HitFxClient() {}

    /** Whether the 3D hit FX render; otherwise the particle fallbacks are used. */
    private static boolean fx3d() {
        return HitBurst.meleeEnabled();
    }

    /** Pale blue wind for aerial launch tracers. */
    private static final int WIND_RGB = 0xE6F4FF;

    /** Default tint for crash and slam impacts. */
    private static final int CRASH_RGB = 0xFFD8A0;

    /** Ground-skid lifetime in ticks after a ground crash. */
    private static final int SKID_TICKS = 12;

    /** Ground-crash camera shake max range. */
    private static final double SHAKE_RANGE = 14.0;

    /**
     * A flying entity's active trail state: launch strength, whether the
     * launch was epic, and ticks since launch (entries expire after a cap).
     */
    private static final class Flying {
        final float strength;
        final boolean epic;
        /**
         * Counts processed ticks since launch; compared against 100, or 260 when epic.
         */
        int age;

        Flying(float strength, boolean epic) {
            this.strength = strength;
            this.epic = epic;
        }
    }

    /**
     * Entity skidding along the ground after a ground crash; age is ticks
     * since impact.
     */
    private static final class Skid {
        /**
         * Compared against SKID_TICKS, so a skid lasts at most 12 processed ticks.
         */
        int age;
    }

    /** Entity id -> active flight trail. */
    private static final Map<Integer, Flying> FLYING = new HashMap<>();

    /** Entity id -> active ground skid. */
    private static final Map<Integer, Skid> SKIDDING = new HashMap<>();

    /**
     * Client handler for a flight FX packet.
     *
     * @param msg packet
     */
    public static void handle(FlightFxS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        ClientConfig cfg = GalaxyConfig.client();
        RandomSource random = level.m_213780_();

        // Flight poses piggyback on this packet.
        FlightPose.onFlightFx(msg);

        // Read once per packet so every branch uses the same mode. FlightPose above runs for every
        // type, including unknown ones, which otherwise do nothing.
        boolean fx3d = fx3d();
        // False when there is no local player.
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == msg.entityId;
        switch (msg.type) {
            case 0 -> {
                FLYING.put(msg.entityId, new Flying(msg.strength, false));
                // A relaunch cancels any pending skid so ground dust does not follow an entity
                // that is flying again. The put above replaces an older entry and resets its age
                // to 0.
                SKIDDING.remove(msg.entityId);
                if (fx3d) {
                    trail(level, msg.entityId, msg.strength, false);
                }
            }
            case 1, 2 -> {
                // Stops the per-tick trail. The Fx3D key and id match the ones trail() registers
                // under.
                FLYING.remove(msg.entityId);
                Fx3D.cut(211301, msg.entityId);
                boolean wall = msg.type == 1;
                // Crash strength is floored at 0.6 so the weakest crash still has visible size.
                // Scale runs from 0.822 at that floor to the 1.3 cap, reached near s = 4.58.
                float s = Math.max(0.6F, msg.strength);
                Vec3 n = new Vec3(msg.nx, msg.ny, msg.nz);
                if (fx3d) {
                    int c = MeleeFxClient.hitColor(msg.entityId, CRASH_RGB);
                    // Strengths of 2.5 and up get 4 burst layers instead of 2.
                    int layers = s >= 2.5F ? 4 : 2;
                    float scale = Mth.m_14036_(0.75F + 0.12F * s, 0.75F, 1.3F);
                    HitBurst.spawn(msg.x + msg.nx * 0.2, msg.y + msg.ny * 0.2 + (wall ? 0 : 0.15),
                            msg.z + msg.nz * 0.2, msg.nx, msg.ny, msg.nz, layers, c, scale);
                    // Ground crashes sit slightly lower to meet the floor; wall crashes use the
                    // impact point as is.
                    HitCrash.spawn(msg.x, msg.y + (wall ? 0 : -0.03), msg.z,
                            msg.nx, msg.ny, msg.nz, s, c, random.m_188505_());
                } else {
                    ParticleFx.ring(level, msg.x, msg.y, msg.z, n, 1.2 + 0.7 * s, 0xFFE0B0);
                    level.m_6485_(GalaxyParticles.IMPACT_STAR.get(), true,
                            msg.x, msg.y + (wall ? 0 : 0.5), msg.z, 0.8 + 0.4 * s, 0, 0);
                }
                if (!wall) {
                    // The dust count grows with strength; s = 0.6 gives 12.
                    UiFxClient.dustRing(level, msg.x, msg.y, msg.z, 10 + (int) (4 * s), 0.12 + 0.06 * s);
                    if (!ParticleFx.minimal()) {
                        ParticleFx.debrisBurst(level, msg.x, msg.y, msg.z,
                                ParticleFx.reduced() ? 4 : 8 + (int) (4 * s), 0.12 + 0.05 * s);
                    }
                    // ground crack at heavy tiers only
                    if (s >= 1.5F) {
                        // The crack starts at s = 1.5 with size 1.95.
                        ParticleFx.crack(level, msg.x, msg.y, msg.z, 1.2F + 0.5F * s, -1, 100);
                    }
                    // Only ground crashes (type 2) start a skid; wall hits take the debris branch
                    // instead.
                    SKIDDING.put(msg.entityId, new Skid());
                } else if (!ParticleFx.minimal()) {
                    // Steps 0.6 against the normal, which points away from the obstacle, so the
                    // block position lies on the struck side.
                    BlockPos hit = BlockPos.m_274561_(msg.x - msg.nx * 0.6, msg.y, msg.z - msg.nz * 0.6);
                    int n2 = ParticleFx.reduced() ? 4 : 10;
                    for (int i = 0; i < n2; i++) {
                        ParticleFx.debris(level, hit, msg.x, msg.y + random.m_188583_() * 0.4, msg.z,
                                msg.nx * (0.1 + random.m_188500_() * 0.2) + random.m_188583_() * 0.08,
                                0.1 + random.m_188500_() * 0.25,
                                msg.nz * (0.1 + random.m_188500_() * 0.2) + random.m_188583_() * 0.08,
                                DebrisParticle.Mode.BURST);
                    }
                }
                // The victim jolt is 0.3 + 0.08 * min(s, 3), from 0.348 at the 0.6 floor up to
                // 0.54. The bystander amplitude stays 0 below s = 1.2, so light crashes only shake
                // the victim; s = 2 gives 0.26.
                crashShake(mc, msg, self, 0.3F + 0.08F * Math.min(s, 3), s >= 1.2F ? 0.12F + 0.07F * Math.min(s, 3) : 0, wall);
            }
            case 3 -> {
                FLYING.remove(msg.entityId);
                Fx3D.cut(211301, msg.entityId);
            }
            case 4 -> {
                // Only the horizontal part of the normal is kept, so the rings and sparks stay
                // level.
                Vec3 d = new Vec3(msg.nx, 0, msg.nz);
                ParticleFx.star(level, msg.x, msg.y, msg.z, 1.6F, 0xFFE070);
                ParticleFx.ring(level, msg.x, msg.y, msg.z, d, 1.8, 0xFFB030);
                ParticleFx.ring(level, msg.x, msg.y, msg.z, d, 1.0, 0xFF4A2A);
                for (int i = 0; i < 12; i++) {
                    ParticleFx.spark(level, msg.x, msg.y, msg.z,
                            d.f_82479_ * 0.08 + random.m_188583_() * 0.25,
                            random.m_188583_() * 0.2,
                            d.f_82481_ * 0.08 + random.m_188583_() * 0.25,
                            i % 2 == 0 ? 0xFFD060 : 0xFF6A3A);
                }
                // The popup, flash and shake are for the local player only; others see just the
                // particles.
                if (self) {
                    UiFxClient.showPopup(cfg, Component.m_237115_("evsatec.hit.crit"), 0xFFB347, 1.4F, 16);
                    if (cfg.uiScreenFlash) {
                        UiFxClient.flash(0.12F, 4);
                    }
                    ChargeClient.shake(0.5F, 4);
                }
            }
            case 5 -> {
                FLYING.put(msg.entityId, new Flying(msg.strength, true));
                SKIDDING.remove(msg.entityId);
                if (fx3d) {
                    trail(level, msg.entityId, msg.strength, true);
                }
                Vec3 d = new Vec3(msg.nx, 0, msg.nz);
                level.m_7785_(msg.x, msg.y, msg.z, SoundEvents.f_12519_, SoundSource.PLAYERS, 1.0F, 0.7F, false);
                level.m_7785_(msg.x, msg.y, msg.z, SoundEvents.f_11893_, SoundSource.PLAYERS, 1.2F, 0.6F, false);
                Entity flyer = level.m_6815_(msg.entityId);
                // Rings are centred at mid-height of the flyer, or 1 block up when the id does not
                // resolve on this client.
                double cy = msg.y + (flyer != null ? flyer.m_20206_() * 0.5 : 1.0);
                ParticleFx.ring(level, msg.x, cy, msg.z, d, 2.4, WIND_RGB);
                ParticleFx.ring(level, msg.x, cy, msg.z, d, 1.4, 0xFFFFFF);
                if (!ParticleFx.minimal()) {
                    int winds = ParticleFx.reduced() ? 3 : 6;
                    for (int i = 0; i < winds; i++) {
                        ParticleFx.wind(level, msg.x - d.f_82479_ * 0.5, cy + random.m_188583_() * 0.3,
                                msg.z - d.f_82481_ * 0.5, d, 2.5 + random.m_188500_() * 1.5, WIND_RGB);
                    }
                }
            }
            case 6 -> {
                // Slams use a lower floor of 0.4, so the fallback ring radius starts at 1.1.
                float s = Math.max(0.4F, msg.strength);
                if (fx3d) {
                    HitBurst.spawn(msg.x, msg.y + 0.2, msg.z, 0, 1, 0, 1,
                            MeleeFxClient.hitColor(msg.entityId, CRASH_RGB),
                            Mth.m_14036_(0.7F + 0.1F * s, 0.7F, 1.1F));
                } else {
                    ParticleFx.ring(level, msg.x, msg.y, msg.z, UiFxClient.UP, 0.9 + 0.5 * s, 0xFFE0B0);
                }
                UiFxClient.dustRing(level, msg.x, msg.y, msg.z, 8 + (int) (3 * s), 0.1 + 0.05 * s);
                if (!ParticleFx.minimal()) {
                    ParticleFx.debrisBurst(level, msg.x, msg.y, msg.z, ParticleFx.reduced() ? 3 : 6, 0.1 + 0.04 * s);
                }
                // Slams give bystanders nothing below s = 1.0. The 0.4 floor still gives the
                // victim 0.24.
                crashShake(mc, msg, self, 0.22F + 0.05F * Math.min(s, 3), s >= 1.0F ? 0.08F + 0.05F * Math.min(s, 3) : 0, false);
            }
            case 7 -> {
                float s = Math.max(0.6F, msg.strength);
                Vec3 n = new Vec3(msg.nx, 0, msg.nz);
                if (fx3d) {
                    // Normal points away from the obstacle.
                    int c = MeleeFxClient.hitColor(msg.entityId, CRASH_RGB);
                    HitBurst.spawn(msg.x + msg.nx * 0.2, msg.y, msg.z + msg.nz * 0.2,
                            msg.nx, 0, msg.nz, 2, c, Mth.m_14036_(0.7F + 0.1F * s, 0.7F, 1.15F));
                    // Obstacle crashes spawn at 0.7 of the strength used for wall and ground
                    // crashes.
                    HitCrash.spawn(msg.x, msg.y, msg.z, msg.nx, 0, msg.nz, s * 0.7F, c, random.m_188505_());
                } else {
                    ParticleFx.ring(level, msg.x, msg.y, msg.z, n, 1.3 + 0.7 * s, 0xFFE0B0);
                    ParticleFx.ring(level, msg.x, msg.y, msg.z, n, 0.8 + 0.4 * s, 0xFFFFFF);
                    level.m_6485_(GalaxyParticles.IMPACT_STAR.get(), true,
                            msg.x, msg.y, msg.z, 1.0 + 0.4 * s, 0, 0);
                }
                if (!ParticleFx.minimal()) {
                    BlockPos hit = BlockPos.m_274561_(msg.x - msg.nx * 0.6, msg.y, msg.z - msg.nz * 0.6);
                    int n2 = ParticleFx.reduced() ? 5 : 12;
                    for (int i = 0; i < n2; i++) {
                        ParticleFx.debris(level, hit, msg.x, msg.y + random.m_188583_() * 0.4, msg.z,
                                msg.nx * (0.1 + random.m_188500_() * 0.25) + random.m_188583_() * 0.08,
                                0.12 + random.m_188500_() * 0.25,
                                msg.nz * (0.1 + random.m_188500_() * 0.25) + random.m_188583_() * 0.08,
                                DebrisParticle.Mode.BURST);
                    }
                }
                // Obstacle impacts always pass a positive bystander amplitude, at least 0.162 at
                // the 0.6 floor, so nearby players always feel them.
                crashShake(mc, msg, self, 0.3F + 0.08F * Math.min(s, 3), 0.12F + 0.07F * Math.min(s, 3), true);
            }
            default -> {
            }
        }
    }

    /**
     * Seed a continuous air-trail emitter.
     *
     * @param level    world
     * @param entityId flyer
     * @param strength launch tier
     * @param epic     whether this was an epic launch
     */
    private static void trail(ClientLevel level, int entityId, float strength, boolean epic) {
        // Cleared first with the same 211301 key and entity id that add uses below. The crash and
        // stop cases clear with the same pair.
        Fx3D.cut(211301, entityId);
        int c = MeleeFxClient.hitColor(entityId, WIND_RGB);
        Fx3D.add(211301, new HitFlightTrail(Fx3D.now(), entityId, c, strength, epic,
                level.m_213780_().m_188505_()));
    }

    /**
     * Crash screen shake: the victim gets the full jolt plus a camera kick,
     * bystanders a small distance-faded thud.
     *
     * @param mc   client
     * @param msg  packet (strength + impact point)
     * @param self whether the local player is the victim
     * @param own  victim jolt amplitude
     * @param near bystander jolt amplitude
     * @param wall whether this was a wall or obstacle impact
     */
    private static void crashShake(Minecraft mc, FlightFxS2C msg, boolean self, float own, float near, boolean wall) {
        // With no local player there is nothing to shake, even when self was requested.
        if (mc.f_91074_ == null) {
            return;
        }
        if (self) {
            CamFeel.shake(own);
            // Flinch kick with a random roll direction: walls roll harder,
            // ground crashes pitch harder.
            if (wall) {
                // The roll sign is a random coin flip so repeated hits do not always tilt the same
                // way.
                CamFeel.kick(-1.0F, 0, (mc.f_91074_.m_217043_().m_188499_() ? 1 : -1) * 2.5F);
            } else {
                CamFeel.kick(-2.2F, 0, (mc.f_91074_.m_217043_().m_188499_() ? 1 : -1) * 1.2F);
            }
            return;
        }
        // A zero amplitude means the impact was too light for bystanders, so the distance lookup
        // is skipped.
        if (near <= 0) {
            return;
        }
        double d = Math.sqrt(mc.f_91074_.m_20275_(msg.x, msg.y, msg.z));
        if (d >= SHAKE_RANGE) {
            return;
        }
        // The shake fades linearly to zero at SHAKE_RANGE; a bystander 7 blocks away gets half of
        // near.
        CamFeel.shake(near * (float) (1.0 - d / SHAKE_RANGE));
    }

    /**
     * Per-tick trail/skid emitter: streaks along real motion vectors; epic
     * launches additionally shed rolling wind and periodic wind rings.
     *
     * @param event client tick
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is used, so emission happens once per client tick; with both maps
        // empty no level lookup is made.
        if (event.phase != TickEvent.Phase.END
                || (FLYING.isEmpty() && SKIDDING.isEmpty())) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Without a level the stored ids cannot be resolved again, so both maps are emptied.
        if (level == null) {
            FLYING.clear();
            SKIDDING.clear();
            return;
        }
        // Returns without touching ages while m_91104_ is true, so flight and skid entries neither
        // emit nor expire during that time.
        if (mc.m_91104_()) {
            return;
        }
        RandomSource random = level.m_213780_();
        boolean minimal = ParticleFx.minimal();
        boolean fx3d = fx3d();
        Iterator<Map.Entry<Integer, Flying>> it = FLYING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Flying> e = it.next();
            Entity entity = level.m_6815_(e.getKey());
            Flying f = e.getValue();
            // Short-circuiting means age only advances on ticks where the id resolves and m_6084_
            // is true. Entries are dropped after 260 ticks for epic launches and 100 otherwise.
            if (entity == null || !entity.m_6084_() || ++f.age > (f.epic ? 260 : 100)) {
                it.remove();
                continue;
            }
            // Under minimal quality, entries still age and expire; only the emission is skipped.
            if (minimal) {
                continue;
            }
            // first-person flyers: their own body filling the view IS the
            // speed trail — keep only the flight pose + camera wobble
            if (entity == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) {
                continue;
            }
            Vec3 motion = entity.m_20182_().m_82492_(entity.f_19854_, entity.f_19855_, entity.f_19856_);
            // A squared length under 0.0025 is under 0.05 blocks per tick. Normalizing a near-zero
            // vector would give an unstable direction.
            if (motion.m_82556_() < 0.0025) {
                continue;
            }
            Vec3 dir = motion.m_82541_();
            double w = entity.m_20205_() * 0.7;
            double h = entity.m_20206_();
            if (!fx3d) {
                // streaks trailing the flyer
                int n = ParticleFx.reduced() ? 1 : 2;
                for (int i = 0; i < n; i++) {
                    double px = entity.m_20185_() + random.m_188583_() * w;
                    double py = entity.m_20186_() + random.m_188500_() * h;
                    double pz = entity.m_20189_() + random.m_188583_() * w;
                    ParticleFx.speedLine(level, px - dir.f_82479_ * 0.6, py - dir.f_82480_ * 0.6, pz - dir.f_82481_ * 0.6,
                            dir, 0.8 + random.m_188500_() * 0.9);
                }
            }
            // occasional dust puff behind strong launches
            if (f.age % 4 == 0 && f.strength >= 1.5F) {
                level.m_7106_(GalaxyParticles.GROUND_DUST.get(),
                        entity.m_20185_(), entity.m_20186_() + h * 0.4, entity.m_20189_(),
                        -dir.f_82479_ * 0.05, 0.01, -dir.f_82481_ * 0.05);
            }
            // In 3D mode the epic flag reaches the trail emitter instead, so the extra wind
            // particles here are fallback only.
            if (f.epic && !fx3d) {
                double cy = entity.m_20186_() + h * 0.5;
                // rolling gust behind + torso wind ring + cross-streak sparkle
                int winds = ParticleFx.reduced() ? 1 : 2;
                for (int i = 0; i < winds; i++) {
                    ParticleFx.wind(level,
                            entity.m_20185_() - dir.f_82479_ * (0.6 + random.m_188500_()),
                            cy + random.m_188583_() * h * 0.2,
                            entity.m_20189_() - dir.f_82481_ * (0.6 + random.m_188500_()),
                            dir, 2.0 + random.m_188500_() * 1.8, WIND_RGB);
                }
                // Adds a trailing ring every 5th tick behind the torso.
                if (f.age % 5 == 0) {
                    ParticleFx.ring(level, entity.m_20185_() - dir.f_82479_ * 0.8, cy, entity.m_20189_() - dir.f_82481_ * 0.8,
                            dir, 1.6 + w, WIND_RGB);
                }
                ParticleFx.speedLine(level, entity.m_20185_() + random.m_188583_() * w * 1.5 - dir.f_82479_,
                        cy + random.m_188583_() * h * 0.4,
                        entity.m_20189_() + random.m_188583_() * w * 1.5 - dir.f_82481_,
                        dir, 1.5 + random.m_188500_() * 1.5);
            }
        }
        if (!SKIDDING.isEmpty()) {
            tickSkids(mc, level, random, minimal, fx3d);
        }
    }

    /**
     * Ground skid trail: dust puffs + skid decals under entities sliding
     * along the ground after a ground crash.
     *
     * @param mc      client
     * @param level   world
     * @param random  randomness
     * @param minimal minimal quality (skip dust particles)
     * @param fx3d    use the 3D skid marks
     */
    private static void tickSkids(Minecraft mc, ClientLevel level, RandomSource random, boolean minimal, boolean fx3d) {
        Iterator<Map.Entry<Integer, Skid>> it = SKIDDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Skid> e = it.next();
            Entity entity = level.m_6815_(e.getKey());
            Skid s = e.getValue();
            // A skid ends when its id is in FLYING again, so a relaunch replaces the skid with a
            // trail. Skid age keeps advancing after the slide stops, so the entry always expires
            // within SKID_TICKS.
            if (entity == null || !entity.m_6084_() || ++s.age > SKID_TICKS || FLYING.containsKey(e.getKey())) {
                it.remove();
                continue;
            }
            double mx = entity.m_20185_() - entity.f_19854_;
            double mz = entity.m_20189_() - entity.f_19856_;
            double speed = Math.sqrt(mx * mx + mz * mz);
            // Below 0.03 horizontal blocks per tick the division into dx and dz is skipped, so the
            // unit direction is only formed from a non-trivial speed.
            if (speed < 0.03) {
                continue; // slide finished; keep until age expires
            }
            BlockPos ground = ParticleFx.groundBelow(level, entity.m_20185_(), entity.m_20186_() + 0.1, entity.m_20189_());
            if (ground == null) {
                continue;
            }
            double top = ParticleFx.surfaceY(level, ground);
            // More than 0.35 above the block surface counts as off the ground, so no dust or marks
            // float in the air.
            if (entity.m_20186_() - top > 0.35) {
                continue; // airborne again
            }
            double dx = mx / speed;
            double dz = mz / speed;
            if (!minimal) {
                int n = ParticleFx.reduced() ? 1 : 2;
                for (int i = 0; i < n; i++) {
                    // The side jitter is applied along (-dz, dx), perpendicular to the slide, so
                    // puffs spread across the skid line rather than along it.
                    double side = random.m_188583_() * 0.06;
                    level.m_7106_(GalaxyParticles.GROUND_DUST.get(),
                            entity.m_20185_() - dx * 0.3, top + 0.05, entity.m_20189_() - dz * 0.3,
                            -dx * 0.04 - dz * side, 0.02 + random.m_188500_() * 0.02, -dz * 0.04 + dx * side);
                }
            }
            if (fx3d) {
                // The mark width is 0.6 of m_20205_, spanning this tick's horizontal movement at
                // the surface height.
                HitSkidMark.spawn(entity.f_19854_, top, entity.f_19856_, entity.m_20185_(), entity.m_20189_(), entity.m_20205_() * 0.6);
            }
        }
    }

    /**
     * Clear all state on disconnect so stale ids can't leak into a new world.
     *
     * @param event logging-out
     */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        FLYING.clear();
        SKIDDING.clear();
    }
}
