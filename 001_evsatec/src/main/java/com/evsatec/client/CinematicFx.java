/*
 * Drives client-side cinematic particle, sound and camera effects. Server messages enter through
 * handle, which draws a parry burst or a blast at once or queues a finale charge; masterAura
 * queues timed auras, and onAfterimage and onVanish pair up to draw trails. The CHARGES and AURAS
 * lists, the background victim id and the tick counter are shared static state, advanced only by
 * onClientTick at the end phase of each unpaused tick. Losing the level or logging out clears
 * every queue and stops background combat, so no effect carries into the next session.
 */
package com.evsatec.client;

import com.evsatec.client.particle.DebrisParticle;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.UiFxS2C;
import com.evsatec.particle.GalaxyParticles;
import com.dragonminez.common.init.MainSounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side cinematic effects: parry pops, the finale charge-up and blast,
 * master auras and flares, trails between vanish endpoints, and background
 * combat (offscreen strikes, flashes and occasional distant impact sounds).
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class CinematicFx {

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private CinematicFx() {
    }

    /**
     * A queued finale charge-up at a fixed position and facing; tickCharges counts age up and
     * drops the charge when age reaches total.
     */
    private static final class Charge {
        final double x;
        final double y;
        final double z;
        final float yaw;
        final int total;
        int age;

        Charge(double x, double y, double z, float yaw, int total) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            // Clamps the duration to at least 4 ticks, so a zero or negative strength still gives
            // a visible charge and age / total never divides by zero; a strength of 2.4 rounds to
            // 2 and becomes 4.
            this.total = Math.max(4, total);
        }
    }

    /**
     * Filled by handle, emptied by tickCharges as charges finish, and cleared when the level is
     * gone or on logout.
     */
    private static final List<Charge> CHARGES = new ArrayList<>();

    /** A timed aura around an entity. */
    private static final class Aura {
        /**
         * Resolved again on every tick; the aura ends early once this id no longer finds an
         * entity.
         */
        final int entity;
        final int total;
        final int rgb;
        int age;

        Aura(int entity, int total, int rgb) {
            this.entity = entity;
            // Same 4-tick floor as Charge, which keeps the progress fraction in tickAuras defined.
            this.total = Math.max(4, total);
            this.rgb = rgb;
        }
    }

    /**
     * Holds at most 16 auras and at most one per entity id, both enforced by masterAura.
     */
    private static final List<Aura> AURAS = new ArrayList<>();

    /** Entity id of the background combat victim, or -1 when inactive. */
    private static int backgroundVictim = -1;
    /**
     * Vanish origin stored by onAfterimage and waiting for onVanish; null when none is pending or
     * after background combat stops.
     */
    @Nullable
    private static Vec3 lastOrigin;
    /**
     * Value of ticks when lastOrigin was stored, used for the two-tick pairing window.
     */
    private static long lastOriginTick;
    /**
     * Counts only ticks with a loaded level and an unpaused game; it paces background combat and
     * times the trail pairing.
     */
    private static long ticks;

    /**
     * Any id of 0 or more switches background combat on, because backgroundActive tests for >= 0;
     * a negative id leaves it off.
     */
    static void startBackground(int victimId) {
        backgroundVictim = victimId;
    }

    /**
     * Also drops any pending origin, so a later onVanish cannot draw a trail from a stale point.
     */
    static void stopBackground() {
        backgroundVictim = -1;
        lastOrigin = null;
    }

    static boolean backgroundActive() {
        return backgroundVictim >= 0;
    }

    /**
     * Dispatches a server effect message. Parry and blast draw at once, while a finale charge is
     * queued with its strength rounded to a tick count, so 12.6 gives 13 ticks. Other types are
     * ignored, and nothing happens without a loaded level.
     */
    static void handle(UiFxS2C msg, boolean self) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        switch (msg.type) {
            case PARRY -> parry(level, msg, self);
            case FINALE_CHARGE -> CHARGES.add(new Charge(msg.x, msg.y, msg.z, msg.yaw, Math.round(msg.strength)));
            case FINALE_BLAST -> blast(level, msg.x, msg.y, msg.z, msg.yaw, msg.strength);
            default -> {
            }
        }
    }

    /** Remembers the vanish origin so a matching {@link #onVanish} within two ticks can draw a trail. */
    static void onAfterimage(boolean self, double x, double y, double z) {
        // Only the local player's vanishes are recorded, and only while background combat is
        // active.
        if (!self || !backgroundActive()) {
            return;
        }
        lastOrigin = new Vec3(x, y, z);
        lastOriginTick = ticks;
    }

    /** The emerge side of the pair above: draws a trail from the remembered origin. */
    static void onVanish(boolean self, double x, double y, double z) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The origin must be at most two ticks old: stored at tick 100, a vanish at tick 102 draws
        // a trail but one at 103 does not. When the check fails the origin stays until the next
        // afterimage overwrites it.
        if (self && backgroundActive() && level != null && lastOrigin != null
                && ticks - lastOriginTick <= 2L && !ParticleFx.minimal()) {
            trail(level, lastOrigin, new Vec3(x, y, z));
            // Consumed here, so one origin yields at most one trail.
            lastOrigin = null;
        }
    }

    /** Starts (or restarts) an aura on an entity for {@code ticks} ticks. */
    public static void masterAura(int entityId, int ticks, int rgb) {
        // Removing the entity's old aura first makes a repeat call restart it instead of stacking.
        // A restart always fits under the cap, so the 16-entry limit only silently drops auras for
        // new entities.
        AURAS.removeIf(a -> a.entity == entityId);
        if (AURAS.size() < 16) {
            // The mask keeps only the low 24 colour bits.
            AURAS.add(new Aura(entityId, ticks, rgb & 0xFFFFFF));
        }
    }

    /** A flare burst over an entity's position. */
    public static void masterFlare(int entityId, double x, double y, double z, int rgb) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        RandomSource random = level.m_213780_();
        Entity e = level.m_6815_(entityId);
        // An unknown entity falls back to a height of 1.8, which puts the burst centre at y +
        // 0.99.
        double h = e != null ? e.m_20206_() : 1.8;
        double cy = y + h * 0.55;
        ParticleFx.star(level, x, cy, z, 3.0f, 0xFFFFFF);
        ParticleFx.glow(level, x, cy, z, 2.6f, rgb);
        ParticleFx.ring(level, x, y + 0.1, z, UiFxClient.UP, 4.5, rgb);
        ParticleFx.ring(level, x, y + 0.1, z, UiFxClient.UP, 3.0, 0xFFFFFF);
        ParticleFx.ring(level, x, cy, z, UiFxClient.UP, 2.4, rgb);

        boolean minimal = ParticleFx.minimal();
        if (!minimal) {
            // Reduced mode cuts sparks from 22 to 10 and bolts from 6 to 3; minimal mode skips
            // sparks, bolts and wind entirely.
            int n = ParticleFx.reduced() ? 10 : 22;
            for (int i = 0; i < n; i++) {
                // The +0.3 vertical bias tilts the normalised direction upward before it is scaled
                // to a speed of 0.45; every third spark is white.
                Vec3 d = new Vec3(random.m_188583_(), random.m_188583_() * 0.6 + 0.3, random.m_188583_()).m_82541_();
                ParticleFx.spark(level, x, cy, z, d.f_82479_ * 0.45, d.f_82480_ * 0.45, d.f_82481_ * 0.45, i % 3 == 0 ? 0xFFFFFF : rgb);
            }
            for (int i = 0; i < (ParticleFx.reduced() ? 3 : 6); i++) {
                double a = random.m_188500_() * Math.PI * 2;
                ParticleFx.bolt(level, x, cy, z, new Vec3(Math.cos(a), 0.2 + random.m_188500_() * 0.8, Math.sin(a)), 2.0 + random.m_188500_() * 1.5, rgb);
            }
            for (int i = 0; i < 6; i++) {
                // Six gusts spaced PI / 3 (60 degrees) apart around the entity, tinted halfway to
                // white.
                double a = i * Math.PI / 3;
                ParticleFx.wind(level, x, y + 0.3, z, new Vec3(Math.cos(a), 0.05, Math.sin(a)), 3.0, Tint.light(rgb));
            }
        }
        // Crack glow + dust on the ground underneath.
        BlockPos ground = ParticleFx.groundBelow(level, x, y + 0.5, z);
        // Ground effects need a surface found below and lying less than 2.5 blocks under y; a null
        // ground skips them.
        if (ground != null && y - ParticleFx.surfaceY(level, ground) < 2.5) {
            double gy = ParticleFx.surfaceY(level, ground) + 0.02;
            ParticleFx.crack(level, x, gy, z, 2.6f, rgb, 80);
            UiFxClient.dustRing(level, x, gy, z, 18, 0.32);
            if (!minimal) {
                ParticleFx.debrisBurst(level, x, gy, z, ParticleFx.reduced() ? 6 : 12, 0.25);
            }
        }
        Minecraft mc = Minecraft.m_91087_();
        // 576 is 24 squared, so the camera shakes only when the local player is within 24 blocks.
        if (mc.f_91074_ != null && mc.f_91074_.m_20275_(x, y, z) < 576.0) {
            CinematicCamera.shake(1.2f, 10);
        }
    }

    /**
     * Advances every aura by one tick and draws it at the entity's current position, so the aura
     * follows it. Progress p runs from 1 / total up to 1 and scales the glow size, the bolt chance
     * and the ring radius.
     */
    private static void tickAuras(ClientLevel level) {
        RandomSource random = level.m_213780_();
        boolean minimal = ParticleFx.minimal();
        boolean reduced = ParticleFx.reduced();
        Iterator<Aura> it = AURAS.iterator();
        while (it.hasNext()) {
            Aura a = it.next();
            Entity e = level.m_6815_(a.entity);
            // Because age is pre-incremented, an aura with total 4 draws at ages 1 to 4 and is
            // removed on the fifth call; a missing entity removes it at once.
            if (e == null || ++a.age > a.total) {
                it.remove();
                continue;
            }
            float p = (float) a.age / a.total;
            double x = e.m_20185_();
            double y = e.m_20186_();
            double z = e.m_20189_();
            double h = e.m_20206_();
            ParticleFx.glow(level, x, y + h * 0.55, z, 0.6f + 1.2f * p, a.rgb);
            // Minimal mode keeps only the central glow.
            if (minimal) {
                continue;
            }
            for (int i = 0; i < (reduced ? 1 : 3); i++) {
                double ang = random.m_188500_() * Math.PI * 2;
                double r = 0.45 + random.m_188500_() * 0.35;
                ParticleFx.flame(level, x + Math.cos(ang) * r, y + random.m_188500_() * h * 0.6,
                        z + Math.sin(ang) * r, 0, 0.05 + random.m_188500_() * 0.06, 0, i == 0 ? 0xFFFFFF : a.rgb);
            }
            // Bolt chance grows with progress as 0.18 + 0.35p, which is about 0.36 halfway through
            // and 0.53 at the end.
            if (random.m_188501_() < 0.18f + 0.35f * p) {
                double ang = random.m_188500_() * Math.PI * 2;
                Vec3 from = new Vec3(x + Math.cos(ang) * 0.5,
                        y + h * (0.3 + random.m_188500_() * 0.6),
                        z + Math.sin(ang) * 0.5);
                Vec3 dir = new Vec3(Math.cos(ang), random.m_188583_() * 0.6, Math.sin(ang));
                ParticleFx.bolt(level, from.f_82479_, from.f_82480_, from.f_82481_, dir,
                        0.8 + random.m_188500_() * 1.0, random.m_188503_(3) == 0 ? 0xFFFFFF : a.rgb);
            }
            // Debris spawns every 2nd tick (every 4th in reduced mode), only within 3 blocks of
            // the ground, scattered 1 to 3.4 blocks out.
            if (a.age % (reduced ? 4 : 2) == 0) {
                BlockPos ground = ParticleFx.groundBelow(level, x, y + 0.5, z);
                if (ground != null && y - ParticleFx.surfaceY(level, ground) < 3.0) {
                    double ang = random.m_188500_() * Math.PI * 2;
                    double r = 1.0 + random.m_188500_() * 2.4;
                    ParticleFx.debris(level, ground, x + Math.cos(ang) * r,
                            ParticleFx.surfaceY(level, ground) + 0.1,
                            z + Math.sin(ang) * r, 0, 0.05 + random.m_188500_() * 0.06, 0,
                            DebrisParticle.Mode.FLOAT);
                }
            }
            // Every sixth tick a ground ring spreads, its radius growing from about 1.2 to 2.8
            // over the aura's life.
            if (a.age % 6 == 0) {
                ParticleFx.ring(level, x, y + 0.08, z, UiFxClient.UP, 1.2 + 1.6 * p, a.rgb);
            }
        }
    }

    /** Blends a colour halfway towards white. */
    private static final class Tint {
        /**
         * Moves each channel half its distance to 255 using integer division. For 0x8FD0FF, red
         * 143 becomes 143 + 56 = 199, green 208 becomes 208 + 23 = 231, and blue 255 stays 255.
         */
        static int light(int rgb) {
            int r = ((rgb >> 16) & 0xFF);
            int g = ((rgb >> 8) & 0xFF);
            int b = (rgb & 0xFF);
            r = r + (255 - r) / 2;
            g = g + (255 - g) / 2;
            b = b + (255 - b) / 2;
            return (r << 16) | (g << 8) | b;
        }
    }

    private static void parry(ClientLevel level, UiFxS2C msg, boolean self) {
        RandomSource random = level.m_213780_();
        // Strength rounds to a parry streak of at least 1. Size grows 0.35 for each extra streak,
        // capped at three extras, so streak 2 gives 1.95 and streak 4 or more gives 2.65.
        int streak = Math.max(1, Math.round(msg.strength));
        float size = 1.6f + 0.35f * Math.min(3, streak - 1);
        ParticleFx.glint(level, msg.x, msg.y, msg.z, size * 1.4f, 0xE6F6FF);
        ParticleFx.star(level, msg.x, msg.y, msg.z, size, 0x9FD8FF);
        Vec3 forward = UiFxClient.forward(msg.yaw);
        // Unlike size, this ring's radius keeps growing with the streak: 2.4 at streak 1 and 4.0
        // at streak 5.
        ParticleFx.ring(level, msg.x, msg.y, msg.z, forward, 2.0 + 0.4 * streak, PARRY_RGB);
        ParticleFx.ring(level, msg.x, msg.y, msg.z, UiFxClient.UP, 1.3, 0xFFFFFF);
        for (int i = 0; i < 16; i++) {
            ParticleFx.spark(level, msg.x, msg.y, msg.z,
                    random.m_188583_() * 0.3, random.m_188583_() * 0.25, random.m_188583_() * 0.3,
                    i % 2 == 0 ? 0xBFE6FF : 0xFFFFFF);
        }
        // The popup, flash, FOV pulse and shake apply only to the local player's own parry; from
        // streak 2 on the popup text gets a suffix such as " x3".
        if (self) {
            ClientConfig cfg = GalaxyConfig.client();
            Component text = Component.m_237115_("evsatec.parry.popup");
            if (streak > 1) {
                text = text.m_6881_().m_130946_(" x" + streak);
            }
            UiFxClient.showPopup(cfg, text, PARRY_RGB, 1.8f, 22);
            if (cfg.uiScreenFlash) {
                UiFxClient.flash(0.3f, 5);
            }
            if (cfg.uiFovPulse) {
                UiFxClient.fov(-0.10f, 10);
            }
            ChargeClient.shake(0.5f, 5);
        }
    }

    /**
     * Shared ki colour for the finale charge and blast.
     */
    private static final int KI_RGB = 0x8FDCFF;
    private static final int PARRY_RGB = 0x8FD0FF;

    /**
     * Strength below 0.3 is raised to 0.3, so even a weak blast has size. At s >= 1 the blast adds
     * the upward ring, wind and ground crack, and at s >= 1.5 a screen flash when that option is
     * on.
     */
    private static void blast(ClientLevel level, double x, double y, double z, float yaw, float strength) {
        Minecraft mc = Minecraft.m_91087_();
        RandomSource random = level.m_213780_();
        float s = Math.max(0.3f, strength);
        Vec3 forward = UiFxClient.forward(yaw);
        // Core detonation + expanding shockwaves, sized by charge.
        ParticleFx.star(level, x, y, z, 1.5f + 1.2f * s, 0xEFFAFF);
        ParticleFx.glow(level, x, y, z, 1.0f + s, KI_RGB);
        ParticleFx.ring(level, x, y, z, forward, 2.0 + 1.5 * s, KI_RGB);
        ParticleFx.ring(level, x, y, z, forward, 1.2 + s, 0xFFFFFF);
        if (s >= 1.0f) {
            ParticleFx.ring(level, x, y, z, UiFxClient.UP, 2.5 + s, 0xCFEFFF);
        }

        boolean minimal = ParticleFx.minimal();
        if (!minimal) {
            // Speed lines shooting outward — the "devastation wave".
            int lines = (int) (8.0f + 10f * s) / (ParticleFx.reduced() ? 2 : 1);
            for (int i = 0; i < lines; i++) {
                Vec3 dir = forward.m_82520_(random.m_188583_() * 0.35, random.m_188583_() * 0.25, random.m_188583_() * 0.35);
                ParticleFx.speedLine(level, x + dir.f_82479_ * 0.8, y + dir.f_82480_ * 0.8, z + dir.f_82481_ * 0.8,
                        dir, 1.5 + random.m_188500_() * 2.0);
            }
            // The spark count truncates 14 * s, giving 4 at the minimum s of 0.3 and 14 at s = 1.
            for (int i = 0; i < (int) (14f * s); i++) {
                ParticleFx.spark(level, x, y, z,
                        forward.f_82479_ * 0.3 + random.m_188583_() * 0.3,
                        random.m_188583_() * 0.25,
                        forward.f_82481_ * 0.3 + random.m_188583_() * 0.3,
                        i % 3 == 0 ? 0xFFFFFF : KI_RGB);
            }
            if (s >= 1.0f) {
                for (int i = 0; i < 5; i++) {
                    ParticleFx.wind(level, x, y + random.m_188583_() * 0.3, z, forward,
                            2.5 + random.m_188500_() * 2.0, 0xE6F4FF);
                }
            }
        }
        // Ground crack and dust, only at full charge.
        BlockPos ground = ParticleFx.groundBelow(level, x, y, z);
        // Cracks, dust and debris need ground less than 3 blocks below and a full charge of s >=
        // 1.
        if (ground != null && y - ParticleFx.surfaceY(level, ground) < 3.0 && s >= 1.0f) {
            double gy = ParticleFx.surfaceY(level, ground) + 0.02;
            UiFxClient.dustRing(level, x, gy, z, 16, 0.3);
            ParticleFx.crack(level, x, gy, z, 1.2f + s, KI_RGB, 90);
            if (!minimal) {
                ParticleFx.debrisBurst(level, x, gy, z, ParticleFx.reduced() ? 5 : 10, 0.2);
            }
        }
        if (mc.f_91074_ != null && mc.f_91074_.m_20275_(x, y, z) < 576.0) {
            // Shake strength is 0.5 + 0.5s and its length 8 + 4s ticks truncated: s = 1 gives 1.0
            // for 12 ticks, s = 2 gives 1.5 for 16.
            CinematicCamera.shake(0.5f + 0.5f * s, 8 + (int) (4 * s));
            if (s >= 1.5f && GalaxyConfig.client().uiScreenFlash) {
                UiFxClient.flash(0.45f, 8);
            }
        }
    }

    /**
     * Draws each charge and then advances it, so p starts at 0 and ends at (total - 1) / total,
     * and a charge draws exactly total times.
     */
    private static void tickCharges(ClientLevel level) {
        RandomSource random = level.m_213780_();
        boolean minimal = ParticleFx.minimal();
        Iterator<Charge> it = CHARGES.iterator();
        while (it.hasNext()) {
            Charge c = it.next();
            float p = (float) c.age / c.total;
            // A growing white-hot point charging in front of the user.
            ParticleFx.glow(level, c.x, c.y, c.z, 0.4f + 1.1f * p, KI_RGB);
            ParticleFx.glow(level, c.x, c.y, c.z, 0.2f + 0.5f * p, 0xFFFFFF);
            if (!minimal) {
                // Energy gathering in from the sides, streaking inward.
                for (int i = 0; i < (ParticleFx.reduced() ? 1 : 3); i++) {
                    // Sparks start 1.5 to 2.5 blocks out in a random direction and move back
                    // toward the centre at -0.14 times their offset.
                    Vec3 from = new Vec3(random.m_188583_(), random.m_188583_() * 0.7, random.m_188583_())
                            .m_82541_().m_82490_(1.5 + random.m_188500_());
                    ParticleFx.spark(level, c.x + from.f_82479_, c.y + from.f_82480_, c.z + from.f_82481_,
                            -from.f_82479_ * 0.14, -from.f_82480_ * 0.14, -from.f_82481_ * 0.14,
                            i % 2 == 0 ? KI_RGB : 0xFFFFFF);
                }
            }
            // A facing ring every fourth tick, starting on the first tick at age 0.
            if (c.age % 4 == 0) {
                ParticleFx.ring(level, c.x, c.y, c.z, UiFxClient.forward(c.yaw), 0.6 + 0.8 * p, KI_RGB);
            }
            // Throttled floating debris lifting off the ground toward the charge.
            if (!minimal && c.age % 3 == 0) {
                // Debris rises only when ground lies within 3 blocks below the charge, scattered 1
                // to 3 blocks around it.
                BlockPos ground = ParticleFx.groundBelow(level, c.x, c.y, c.z);
                if (ground != null && c.y - ParticleFx.surfaceY(level, ground) < 3.0) {
                    double a = random.m_188500_() * Math.PI * 2;
                    double r = 1.0 + random.m_188500_() * 2.0;
                    ParticleFx.debris(level, ground,
                            c.x + Math.cos(a) * r, ParticleFx.surfaceY(level, ground) + 0.1,
                            c.z + Math.sin(a) * r, 0, 0.06 + random.m_188500_() * 0.05, 0,
                            DebrisParticle.Mode.FLOAT);
                }
            }
            // Incrementing after drawing means removal happens on the tick where age reaches
            // total.
            if (++c.age >= c.total) {
                it.remove();
            }
        }
    }

    /** Chained afterimage ghosts + a particle line between two vanish points. */
    private static void trail(ClientLevel level, Vec3 from, Vec3 to) {
        // Paths shorter than 1 or longer than 24 blocks draw nothing. Otherwise n + 1 evenly
        // spaced points, lifted 1 block, get speed lines, with n = min(16, 2 * length); a 5-block
        // path gives n = 10, so 11 lines and sparks at points 0, 3, 6 and 9. Two ghosts follow at
        // 35% and 70% of the way, at unlifted height.
        Vec3 path = to.m_82546_(from);
        double length = path.m_82553_();
        if (length < 1.0 || length > 24.0) {
            return;
        }
        Vec3 dir = path.m_82490_(1.0 / length);
        int n = (int) Math.min(16.0, length * 2.0);
        for (int i = 0; i <= n; i++) {
            // The length floor of 1 keeps n at 2 or more, so this division never divides by zero.
            Vec3 p = from.m_82549_(path.m_82490_(i / (double) n)).m_82520_(0, 1, 0);
            ParticleFx.speedLine(level, p.f_82479_, p.f_82480_, p.f_82481_, dir, 1.2);
            if (i % 3 == 0) {
                level.m_7106_((ParticleOptions) GalaxyParticles.UI_SPARK.get(), p.f_82479_, p.f_82480_, p.f_82481_, 0.0, 0.02, 0.0);
            }
        }
        for (double t : new double[]{0.35, 0.7}) {
            Vec3 p = from.m_82549_(path.m_82490_(t));
            level.m_6485_((ParticleOptions) GalaxyParticles.AFTERIMAGE.get(), true, p.f_82479_, p.f_82480_, p.f_82481_, 0.95, 0.0, 0.0);
        }
    }

    /**
     * Runs every 5th tick (every 10th in reduced mode) unless the option is off, minimal mode is
     * on or there is no local player. It picks a point 4.5 to 8.5 blocks out horizontally and 0.5
     * below to 3 above the midpoint of the player and victim, or around the player alone if the
     * victim is not found.
     */
    private static void tickBackground(Minecraft mc, ClientLevel level) {
        if (!GalaxyConfig.client().cinematicBackgroundFx || ParticleFx.minimal() || mc.f_91074_ == null) {
            return;
        }
        int every = ParticleFx.reduced() ? 10 : 5;
        if (ticks % every != 0) {
            return;
        }
        Entity victim = level.m_6815_(backgroundVictim);
        Vec3 a = mc.f_91074_.m_20182_();
        Vec3 center = victim != null ? a.m_82549_(victim.m_20182_()).m_82490_(0.5) : a;
        RandomSource random = level.m_213780_();
        double ang = random.m_188500_() * Math.PI * 2;
        double radius = 4.5 + random.m_188500_() * 4.0;
        Vec3 q = center.m_82520_(Math.cos(ang) * radius, -0.5 + random.m_188500_() * 3.5, Math.sin(ang) * radius);
        // Skips this tick unless both the chosen block and the one above it are air, so effects do
        // not spawn inside terrain.
        if (!level.m_8055_(BlockPos.m_274446_(q)).m_60795_()
                || !level.m_8055_(BlockPos.m_274446_(q).m_7494_()).m_60795_()) {
            return;
        }
        // A horizontal unit vector perpendicular to the offset direction, used to set the
        // collision pair apart and to orient its ring.
        Vec3 side = new Vec3(-Math.sin(ang), 0.0, Math.cos(ang));
        // Picks one of three scenes: a collision, which plays a sound one time in three, a silent
        // streak, or an energy exchange, which plays a sound half the time.
        switch (random.m_188503_(3)) {
            case 0 -> {
                // Two combatants colliding: a flash, sparks, and an afterimage pair.
                Vec3 l = q.m_82549_(side.m_82490_(0.7));
                Vec3 r = q.m_82546_(side.m_82490_(0.7));
                level.m_6485_((ParticleOptions) GalaxyParticles.AFTERIMAGE.get(), true, l.f_82479_, l.f_82480_, l.f_82481_, 1.0, 0, 0);
                level.m_6485_((ParticleOptions) GalaxyParticles.AFTERIMAGE.get(), true, r.f_82479_, r.f_82480_, r.f_82481_, 1.0, 0, 0);
                ParticleFx.star(level, q.f_82479_, q.f_82480_ + 1.1, q.f_82481_, 0.8f, 0xFFF0C0);
                ParticleFx.ring(level, q.f_82479_, q.f_82480_ + 1.1, q.f_82481_, side, 1.2, 0xFFE0B0);
                for (int i = 0; i < 6; i++) {
                    ParticleFx.spark(level, q.f_82479_, q.f_82480_ + 1.1, q.f_82481_,
                            random.m_188583_() * 0.2, random.m_188583_() * 0.2, random.m_188583_() * 0.2, 0xFFD060);
                }
                if (random.m_188503_(3) == 0) {
                    distantHit(level, q, random);
                }
            }
            case 1 -> {
                // A distant blast line streaking across.
                Vec3 dir = new Vec3(random.m_188583_(), random.m_188583_() * 0.3, random.m_188583_()).m_82541_();
                Vec3 end = q.m_82549_(dir.m_82490_(3.0 + random.m_188500_() * 2.0));
                for (int i = 0; i <= 8; i++) {
                    Vec3 p = q.m_82549_(end.m_82546_(q).m_82490_(i / 8.0)).m_82520_(0, 1, 0);
                    ParticleFx.speedLine(level, p.f_82479_, p.f_82480_, p.f_82481_, dir, 1.0);
                }
                level.m_6485_((ParticleOptions) GalaxyParticles.AFTERIMAGE.get(), true, end.f_82479_, end.f_82480_, end.f_82481_, 1.0, 0, 0);
            }
            default -> {
                // Energy exchange: a small orbiting blast ring with a flare.
                Vec3 normal = new Vec3(random.m_188583_(), random.m_188583_(), random.m_188583_());
                ParticleFx.ring(level, q.f_82479_, q.f_82480_ + 1.0, q.f_82481_, normal, 2.0 + random.m_188500_() * 1.5, 0xFFE8C0);
                ParticleFx.star(level, q.f_82479_, q.f_82480_ + 1.0, q.f_82481_, 0.9f, 0xFFFFFF);
                if (random.m_188503_(2) == 0) {
                    distantHit(level, q, random);
                }
            }
        }
    }

    /**
     * Plays one of three hit sounds at the point, at volume 0.35 and a raised pitch of 1.1 to 1.4,
     * in the players sound category.
     */
    private static void distantHit(ClientLevel level, Vec3 at, RandomSource random) {
        SoundEvent sound = switch (random.m_188503_(3)) {
            case 0 -> (SoundEvent) MainSounds.GOLPE2.get();
            case 1 -> (SoundEvent) MainSounds.GOLPE4.get();
            default -> (SoundEvent) MainSounds.GOLPE6.get();
        };
        level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.PLAYERS,
                0.35f, 1.1f + random.m_188501_() * 0.3f, false);
    }

    /**
     * Acts only in the end phase. Without a level, all effect state is dropped; while paused
     * nothing advances, ticks included, so lifetimes and the trail window count only unpaused
     * ticks.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            CHARGES.clear();
            AURAS.clear();
            stopBackground();
            return;
        }
        if (mc.m_91104_()) {
            return;
        }
        ticks++;
        if (!CHARGES.isEmpty()) {
            tickCharges(level);
        }
        if (!AURAS.isEmpty()) {
            tickAuras(level);
        }
        if (backgroundActive()) {
            tickBackground(mc, level);
        }
    }

    /**
     * Clears the same state as a missing level, so nothing queued survives the logout.
     */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        CHARGES.clear();
        AURAS.clear();
        stopBackground();
    }
}
