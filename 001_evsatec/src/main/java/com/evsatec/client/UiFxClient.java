/*
 * Turns server-sent UI cues into client visuals: `handle` switches on the message type, spawning
 * particle bursts and starting timed screen effects (flash, vignette, FOV pulse, centre popup)
 * whose countdowns live in static fields. `onClientTick` counts those timers down on each unpaused
 * tick, advances the queued awaken shockwaves and spawns the per-player aura and charging
 * particles. `onComputeFov` and the `OVERLAY` render path read the same timers, using the partial
 * tick to shape smooth curves. Several cue types are passed whole to other classes instead of
 * being drawn here, and logging out clears the waves and timers.
 */
package com.evsatec.client;

import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.clash.ClashFx;
import com.evsatec.client.hud.PanelRenderer;
import com.evsatec.client.masters.ComboFx3D;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.UiFxS2C;
import com.evsatec.particle.GalaxyParticles;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side visuals for every {@link UiFxS2C} cue — pure feedback. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class UiFxClient {

    /**
     * Form group name compared against a player's active form (idle aura) and selected form
     * (charging spiral) in tickAura.
     */
    private static final String UI_GROUP = "ultrainstinct";
    /**
     * Dodge popup colour; render masks popup colours to 24 bits before adding its own alpha byte.
     */
    private static final int SILVER_RGB = 0xE8EEFA;

    // ------------------------------------------------------------ screen FX
    private static int flashTicks, flashTotal;
    /**
     * Peak opacity of the flash; render scales it by the remaining fraction flashTicks/flashTotal.
     */
    private static float flashAlpha;
    /**
     * Same countdown pattern as the flash: ticks runs down from total, and total is kept for the
     * fade ratio.
     */
    private static int vignetteTicks, vignetteTotal;
    private static float vignetteAlpha;
    private static int fovTicks, fovTotal;
    /**
     * Applied as FOV × (1 − strength × envelope), so 0.06 gives at most a 6% narrower view at the
     * pulse's midpoint.
     */
    private static float fovStrength;          // signed: + narrows the FOV, − widens it

    /**
     * Stays null until the first popup, and render checks for null before drawing.
     */
    private static Component popup;
    /**
     * popupTicks and popupTotal give render the life ratio that drives the fade, rise and pop.
     */
    private static int popupTicks, popupTotal, popupColor;
    /**
     * Base scale; render multiplies it by a short pop factor while the popup is new.
     */
    private static float popupScale;

    // last dodge events (for streak tracking + the per-dodge popup)
    private static int dodgeStreak;
    /**
     * Starting at −1000 means the first dodge falls outside the 60-tick streak window and the
     * 30-tick heartbeat cooldown.
     */
    private static long lastDodgeTick = -1000;
    private static long lastHeartbeatTick = -1000;

    /**
     * Counts only ticks that have a level and are not paused; drives the streak window, heartbeat
     * cooldown and mastered pulse timing, and is not reset on logout.
     */
    private static long clientTicks;

    // ---------------------------------------- awaken shockwaves (self + watchers)
    private static final class Wave {
        /**
         * Where the awaken happened; tickWaves advances age and drops the wave once age passes 10.
         */
        final double x, y, z;
        final boolean mastered;
        int age;
        Wave(double x, double y, double z, boolean mastered) {
            this.x = x; this.y = y; this.z = z; this.mastered = mastered;
        }
    }
    /**
     * Waves queued by handle and consumed by tickWaves; cleared on logout.
     */
    private static final List<Wave> WAVES = new ArrayList<>();

    /**
     * Static holder only; never instantiated.
     */
    private UiFxClient() {}

    // -------------------------------------------------------------- ingestion

    public static void handle(UiFxS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Cues that arrive with no level loaded are dropped entirely, including the forward to the
        // 3D combo visuals.
        if (level == null) return;
        ClientConfig cfg = GalaxyConfig.client();
        // True only when the cue's entity is the local player; popups and screen effects are
        // limited to this case, while particles are shown for every entity.
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == msg.entityId;

        // Every UI cue is also forwarded to the 3D combo visuals.
        ComboFx3D.ui(msg, self);

        switch (msg.type) {
            case AFTERIMAGE -> {
                afterimage(level, msg.x, msg.y, msg.z);
                CinematicFx.onAfterimage(self, msg.x, msg.y, msg.z);
            }
            case DODGE -> {
                Entity entity = level.m_6815_(msg.entityId);
                if (entity != null) streak(level, entity);
                if (self) {
                    // A dodge within 60 ticks of the previous one extends the streak; otherwise
                    // the streak restarts. For example, dodges at ticks 100, 150 and 220 give 1,
                    // 2, then 1, since 220 − 150 = 70.
                    dodgeStreak = (clientTicks - lastDodgeTick <= 60) ? dodgeStreak + 1 : 1;
                    lastDodgeTick = clientTicks;
                    Component text = Component.m_237115_("evsatec.ui.popup.dodge");
                    if (dodgeStreak > 1) {
                        // Appends " xN" to a mutable copy of the translated text, so a third quick
                        // dodge reads as the dodge text followed by " x3".
                        text = text.m_6881_().m_130946_(" x" + dodgeStreak);
                    }
                    showPopup(cfg, text, SILVER_RGB, 1.25f, 18);
                    if (cfg.uiScreenFlash) vignette(0.35f, 10);
                    if (cfg.uiFovPulse) fov(0.06f, 10);
                    // The cooldown clock advances only when the sound actually plays, so rapid
                    // dodges give at most one heartbeat per 31 ticks.
                    if (cfg.uiHeartbeat && clientTicks - lastHeartbeatTick > 30) {
                        lastHeartbeatTick = clientTicks;
                        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                                SoundEvents.f_215762_, 1.15f, 0.55f));
                    }
                }
            }
            case DEFLECT -> {
                deflectSparks(level, msg.x, msg.y, msg.z, msg.yaw);
                if (self) {
                    showPopup(cfg, Component.m_237115_("evsatec.ui.popup.deflect"),
                            0xBFD4FF, 1.35f, 20);
                    if (cfg.uiScreenFlash) vignette(0.40f, 10);
                }
            }
            case COUNTER -> {
                // Counter contact: star size 1.4, ring radius 1.8, 14 sparks, plus a shockwave
                // ring along the strike direction.
                impact(level, msg.x, msg.y, msg.z, msg.yaw, 1.4f, 1.8f, 14);
                ring(level, GalaxyParticles.SHOCKWAVE.get(), msg.x, msg.y, msg.z,
                        forward(msg.yaw), 1.2);
                if (self) {
                    showPopup(cfg, Component.m_237115_("evsatec.ui.popup.counter"),
                            0xFFFFFF, 1.60f, 24);
                    if (cfg.uiScreenFlash) flash(0.30f, 6);
                    if (cfg.uiFovPulse) fov(-0.08f, 8);
                }
            }
            case AWAKEN -> {
                // Strength 2 or more counts as mastered, which selects a bigger star, a wider
                // ground ring, more flames and an extra vertical ring in tickWaves.
                boolean mastered = msg.strength >= 2f;
                // Nothing is drawn here; the wave's first burst appears on the next client tick,
                // when tickWaves sees age 0.
                WAVES.add(new Wave(msg.x, msg.y, msg.z, mastered));
                if (self) {
                    if (cfg.uiScreenFlash) flash(mastered ? 0.80f : 0.55f, 16);
                    if (cfg.uiFovPulse) fov(0.12f, 22);
                }
            }
            case CLASH_HIT -> {
                // With the cinematic clash on, ClashFx draws the beat itself.
                if (ClashFx.on()) { ClashFx.beat(level, msg); break; }
                // Strong hits use a larger star and ring; the spark count stays at 8 either way.
                boolean big = msg.strength >= 2f;
                impact(level, msg.x, msg.y, msg.z, msg.yaw,
                        big ? 1.8f : 1.1f, big ? 2.4f : 1.5, 8);
                dustRing(level, msg.x, msg.y - 1.2, msg.z, 4, 0.12);
            }
            case CLASH_END -> {
                if (ClashFx.on()) { ClashFx.strike(level, msg); break; }
                impact(level, msg.x, msg.y, msg.z, msg.yaw, 2.6f, 3.5, 24);
                // expanding ground ring
                ring(level, GalaxyParticles.IMPACT_RING.get(), msg.x, msg.y - 1.2, msg.z,
                        UP, 6.0);
                dustRing(level, msg.x, msg.y - 1.2, msg.z, 20, 0.30);
                // The flash is not limited to self: it fires for the local player whenever the
                // clash ends within 6 blocks (squared distance below 36).
                if (mc.f_91074_ != null && mc.f_91074_.m_20275_(msg.x, msg.y, msg.z) < 36.0
                        && cfg.uiScreenFlash) {
                    flash(0.45f, 8);
                }
            }
            case COMBO_LAUNCH -> {
                // the launch: ground ring + rising sparks
                RandomSource random = level.m_213780_();
                ring(level, GalaxyParticles.IMPACT_RING.get(),
                        msg.x, msg.y + 0.05, msg.z, UP, 2.5);
                dustRing(level, msg.x, msg.y + 0.05, msg.z, 12, 0.22);
                // The star's size is passed in the first velocity slot, as impact does with
                // starSize.
                level.m_7106_(GalaxyParticles.IMPACT_STAR.get(),
                        msg.x, msg.y + 1.0, msg.z, 1.0, 0, 0);
                // Ten sparks rise with vertical speed between 0.35 and 0.70 and a small Gaussian
                // sideways spread.
                for (int i = 0; i < 10; i++) {
                    level.m_7106_(GalaxyParticles.HIT_SPARK.get(),
                            msg.x, msg.y + 1.0, msg.z,
                            random.m_188583_() * 0.25, 0.35 + random.m_188500_() * 0.35,
                            random.m_188583_() * 0.25);
                }
            }
            case COMBO_FINISH -> {
                // strength >= 2: the finish came from the air
                boolean fromAir = msg.strength >= 2f;
                impact(level, msg.x, msg.y, msg.z, msg.yaw, 1.8f, 2.5, 16);
                if (fromAir) {
                    // downward spark burst
                    RandomSource random = level.m_213780_();
                    for (int i = 0; i < 10; i++) {
                        // Downward speed between −0.5 and −0.9, making the sparks fall from the
                        // contact point.
                        level.m_7106_(GalaxyParticles.HIT_SPARK.get(),
                                msg.x, msg.y, msg.z,
                                random.m_188583_() * 0.2, -0.5 - random.m_188500_() * 0.4,
                                random.m_188583_() * 0.2);
                    }
                }
                // A negative strength widens the view briefly for the finish.
                if (self && cfg.uiFovPulse) fov(-0.10f, 10);
            }
            case VANISH -> {
                RandomSource random = level.m_213780_();
                ring(level, GalaxyParticles.SHOCKWAVE.get(), msg.x, msg.y + 1.0, msg.z,
                        forward(msg.yaw), 1.3);
                for (int i = 0; i < 6; i++) {
                    level.m_7106_(GalaxyParticles.UI_SPARK.get(),
                            msg.x + random.m_188583_() * 0.3,
                            msg.y + 0.3 + random.m_188500_() * 1.5,
                            msg.z + random.m_188583_() * 0.3,
                            0, 0.03, 0);
                }
                // A small narrowing pulse that lasts 6 ticks.
                if (self && cfg.uiFovPulse) fov(0.05f, 6);
                CinematicFx.onVanish(self, msg.x, msg.y, msg.z);
            }
            case RUSH_HIT -> {
                // strength >= 2 marks the finisher
                boolean last = msg.strength >= 2f;
                // The finisher gets star 1.6, ring 2.2 and 16 sparks against 0.9, 1.2 and 8 for
                // ordinary rush hits.
                impact(level, msg.x, msg.y, msg.z, msg.yaw,
                        last ? 1.6f : 0.9f, last ? 2.2f : 1.2f, last ? 16 : 8);
                if (self && cfg.uiScreenFlash && last) flash(0.25f, 5);
                if (self) CinematicCamera.shake(last ? 0.9f : 0.5f, last ? 7 : 4);
                if (self) ComboEntryFx.rushHit(last);
            }
            // These types are forwarded whole and get no local particles here.
            case PARRY, FINALE_CHARGE, FINALE_BLAST -> CinematicFx.handle(msg, self);
            case Z_VANISH, GRAB, Z_EXCHANGE -> MoveFx.handle(msg, self);
            case HAKAI -> DestructionFx.hakai(msg, self);
            // Any other type gets nothing more here, though it was already forwarded to ComboFx3D
            // above.
            default -> {
            }
        }
    }

    // ------------------------------------------------------------- FX control

    static void showPopup(ClientConfig cfg, Component text, int color, float scale, int ticks) {
        // With popups disabled, any popup already on screen keeps running untouched.
        if (!cfg.uiPopups) return;
        popup = text;
        popupColor = color;
        popupScale = scale;
        // Replaces any running popup and restarts its fade from full life.
        popupTicks = popupTotal = ticks;
    }

    /** Show a large center popup regardless of the popup setting. */
    public static void bigPopup(Component text, int color) {
        popup = text;
        popupColor = color;
        popupScale = 2.6f;
        popupTicks = popupTotal = 30;
    }

    /**
     * Flashes replace rather than stack, so a weaker flash arriving later cuts short a stronger
     * one.
     */
    static void flash(float alpha, int ticks) {
        flashAlpha = alpha;
        flashTicks = flashTotal = ticks;
    }

    static void vignette(float alpha, int ticks) {
        vignetteAlpha = alpha;
        vignetteTicks = vignetteTotal = ticks;
    }

    /**
     * Replaces any pulse in progress; the envelope in onComputeFov restarts from zero.
     */
    static void fov(float strength, int ticks) {
        fovStrength = strength;
        fovTicks = fovTotal = ticks;
    }

    // --------------------------------------------------------------- particles

    static final Vec3 UP = new Vec3(0, 1, 0);

    /** Horizontal forward direction of a yaw (Minecraft convention). */
    static Vec3 forward(float yaw) {
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (−1, 0, 0); the result is always horizontal and
        // of unit length.
        double rad = Math.toRadians(yaw);
        return new Vec3(-Math.sin(rad), 0, Math.cos(rad));
    }

    /** Spawn a ring particle oriented along {@code normal}, sized by {@code radius}. */
    static void ring(ClientLevel level, ParticleOptions type, double x, double y, double z,
                     Vec3 normal, double radius) {
        // A near-zero normal falls back to UP; otherwise it is normalised, so the velocity passed
        // on has length equal to radius and carries both the orientation and the size.
        Vec3 n = normal.m_82556_() < 1.0e-6 ? UP : normal.m_82541_();
        level.m_6485_(type, true, x, y, z,
                n.f_82479_ * radius, n.f_82480_ * radius, n.f_82481_ * radius);
    }

    /** A ground dust ring at {@code y}. */
    static void dustRing(ClientLevel level, double x, double y, double z, int count, double speed) {
        RandomSource random = level.m_213780_();
        for (int i = 0; i < count; i++) {
            // Angles are spaced evenly around the circle plus up to 0.3 rad of jitter; for count 4
            // they fall near 0°, 90°, 180° and 270°, and a count of 0 spawns nothing.
            double a = (Math.PI * 2.0 * i / count) + random.m_188500_() * 0.3;
            level.m_7106_(GalaxyParticles.GROUND_DUST.get(), x, y, z,
                    Math.cos(a) * speed, 0.02, Math.sin(a) * speed);
        }
    }

    private static void afterimage(ClientLevel level, double x, double y, double z) {
        RandomSource random = level.m_213780_();
        // Afterimage with 1.0 in the first velocity slot, then five sparks drifting slowly upward
        // over a 1.5-block column.
        level.m_6485_(GalaxyParticles.AFTERIMAGE.get(), true, x, y, z, 1.0, 0.0, 0.0);
        for (int i = 0; i < 5; i++) {
            level.m_7106_(GalaxyParticles.UI_SPARK.get(),
                    x + random.m_188583_() * 0.25,
                    y + 0.3 + random.m_188500_() * 1.5,
                    z + random.m_188583_() * 0.25,
                    0, 0.02, 0);
        }
    }

    private static void streak(ClientLevel level, Entity entity) {
        RandomSource random = level.m_213780_();
        for (int i = 0; i < 6; i++) {
            level.m_7106_(GalaxyParticles.UI_SPARK.get(),
                    entity.m_20185_() + random.m_188583_() * 0.3,
                    entity.m_20186_() + 0.3 + random.m_188500_() * entity.m_20206_(),
                    entity.m_20189_() + random.m_188583_() * 0.3,
                    random.m_188583_() * 0.02, 0.03, random.m_188583_() * 0.02);
        }
    }

    private static void deflectSparks(ClientLevel level, double x, double y, double z, float yaw) {
        RandomSource random = level.m_213780_();
        // The deflect star is smaller (0.8) than impact stars; ten fast sparks and six slow ones
        // then burst in all directions.
        level.m_6485_(GalaxyParticles.IMPACT_STAR.get(), true, x, y, z, 0.8, 0, 0);
        ring(level, GalaxyParticles.SHOCKWAVE.get(), x, y, z, forward(yaw), 1.0);
        for (int i = 0; i < 10; i++) {
            level.m_7106_(GalaxyParticles.HIT_SPARK.get(), x, y, z,
                    random.m_188583_() * 0.35, random.m_188583_() * 0.35, random.m_188583_() * 0.35);
        }
        for (int i = 0; i < 6; i++) {
            level.m_7106_(GalaxyParticles.UI_SPARK.get(), x, y, z,
                    random.m_188583_() * 0.08, random.m_188583_() * 0.08, random.m_188583_() * 0.08);
        }
    }

    /** The shared contact effect: a star flash, a ring along the strike
     *  direction and a spark burst biased forward. */
    static void impact(ClientLevel level, double x, double y, double z, float yaw,
                       float starSize, double ringRadius, int sparks) {
        RandomSource random = level.m_213780_();
        level.m_6485_(GalaxyParticles.IMPACT_STAR.get(), true, x, y, z, starSize, 0, 0);
        ring(level, GalaxyParticles.IMPACT_RING.get(), x, y, z, forward(yaw), ringRadius);
        // The forward vector pushes each spark 0.25 along the strike direction on top of Gaussian
        // scatter.
        Vec3 f = forward(yaw);
        for (int i = 0; i < sparks; i++) {
            level.m_7106_(GalaxyParticles.HIT_SPARK.get(), x, y, z,
                    f.f_82479_ * 0.25 + random.m_188583_() * 0.35,
                    0.10 + random.m_188583_() * 0.25,
                    f.f_82481_ * 0.25 + random.m_188583_() * 0.35);
        }
    }

    private static void tickWaves(ClientLevel level) {
        RandomSource random = level.m_213780_();
        Iterator<Wave> it = WAVES.iterator();
        while (it.hasNext()) {
            Wave w = it.next();
            // Each wave has three beats: the main burst at age 0, an echo ring at age 4 and, for
            // mastered waves only, a vertical ring with sparks at age 8.
            if (w.age == 0) {
                level.m_6485_(GalaxyParticles.IMPACT_STAR.get(), true,
                        w.x, w.y + 1.1, w.z, w.mastered ? 2.4 : 1.8, 0, 0);
                // expanding ring across the ground
                ring(level, GalaxyParticles.SHOCKWAVE.get(), w.x, w.y + 0.08, w.z,
                        UP, w.mastered ? 8.0 : 6.0);
                dustRing(level, w.x, w.y + 0.05, w.z, 16, 0.32);
                // rising flame columns
                for (int i = 0; i < (w.mastered ? 24 : 14); i++) {
                    level.m_7106_(GalaxyParticles.UI_FLAME.get(),
                            w.x + random.m_188583_() * 0.3,
                            w.y + random.m_188500_() * 0.5,
                            w.z + random.m_188583_() * 0.3,
                            0, 0.15 + random.m_188500_() * 0.2, 0);
                }
            } else if (w.age == 4) {
                // second ring, echoing off the first
                ring(level, GalaxyParticles.SHOCKWAVE.get(), w.x, w.y + 1.0, w.z, UP, 4.0);
            } else if (w.age == 8 && w.mastered) {
                // a vertical ring at a random horizontal angle (mastered only)
                double a = random.m_188500_() * Math.PI;
                ring(level, GalaxyParticles.SHOCKWAVE.get(), w.x, w.y + 1.0, w.z,
                        new Vec3(Math.cos(a), 0, Math.sin(a)), 3.0);
                for (int i = 0; i < 16; i++) {
                    level.m_7106_(GalaxyParticles.UI_SPARK.get(), w.x, w.y + 1.0, w.z,
                            random.m_188583_() * 0.2, random.m_188583_() * 0.2,
                            random.m_188583_() * 0.2);
                }
            }
            // Age is incremented after the checks and the wave is removed once it passes 10, so
            // each wave lives for ages 0 through 10, 11 ticks in all.
            w.age++;
            if (w.age > 10) it.remove();
        }
    }

    private static void tickAura(Minecraft mc, ClientLevel level) {
        ClientConfig cfg = GalaxyConfig.client();
        if (!cfg.uiAuraParticles) return;
        ParticleStatus status = mc.f_91066_.m_231929_().m_231551_();
        // Minimal particle settings turn off aura and spiral entirely; decreased settings halve
        // the aura chance and spawn one spiral spark instead of two.
        if (status == ParticleStatus.MINIMAL) return;
        boolean reduced = status == ParticleStatus.DECREASED;
        RandomSource random = level.m_213780_();
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();

        for (AbstractClientPlayer player : level.m_6907_()) {
            // Skips invisible players and any player more than 48 blocks from the camera (squared
            // distance above 2304).
            if (player.m_20145_() || player.m_20238_(camera) > 48 * 48) continue;

            // Players without stats data are skipped.
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null) continue;
            com.dragonminez.common.stats.character.Character character = data.getCharacter();
            // True only for the local player viewed in first person, so the idle aura does not
            // clutter their own view.
            boolean firstPersonSelf = player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();

            // idle silver aura — unless the reference aura owns the visuals,
            // and never in first person for the local player
            double height = player.m_20206_();
            boolean active = character.hasActiveStackForm()
                    && UI_GROUP.equals(character.getActiveStackFormGroup());
            // The idle aura needs the matching form group to be active and is skipped when
            // ReferenceAura reports it is available.
            if (active && !firstPersonSelf && !ReferenceAura.available()) {
                boolean mastered = "mastered".equals(character.getActiveStackForm());
                boolean galaxyAura = AuraPlusClient.showing(player.m_19879_());
                // Per-tick spawn chance: 0.22 normally, 0.45 when mastered, 0 while AuraPlusClient
                // shows that player, and halved under decreased particles.
                float body = (galaxyAura ? 0f : (mastered ? 0.45f : 0.22f))
                        * (reduced ? 0.5f : 1f);
                // Each pass rolls against the chance and then subtracts 1, so values above 1 would
                // give extra rolls; with the chances set here there is at most one roll.
                for (float chance = body; chance > 0; chance -= 1f) {
                    if (random.m_188501_() < chance) {
                        double a = random.m_188500_() * Math.PI * 2;
                        double r = 0.38 + random.m_188500_() * 0.3;
                        level.m_7106_(MainParticles.AURA.get(),
                                player.m_20185_() + Math.cos(a) * r,
                                player.m_20186_() + 0.2 + random.m_188500_() * height * 0.8,
                                player.m_20189_() + Math.sin(a) * r,
                                0.78, 0.76, 1.0);
                    }
                }
                // loose silver sparks
                if (random.m_188501_() < (mastered ? 0.30f : 0.15f) * (galaxyAura ? 0.4f : 1f)) {
                    level.m_7106_(GalaxyParticles.UI_SPARK.get(),
                            player.m_20185_() + random.m_188583_() * 0.45,
                            player.m_20186_() + random.m_188500_() * height,
                            player.m_20189_() + random.m_188583_() * 0.45,
                            0, 0.015, 0);
                }
                // mastered walking pulse
                if (mastered && (clientTicks + player.m_19879_()) % 24 == 0 && player.m_20096_()) {
                    ring(level, GalaxyParticles.SHOCKWAVE.get(),
                            player.m_20185_(), player.m_20186_() + 0.05, player.m_20189_(), UP, 1.1);
                }
            }

            // charging spiral — also shown in first person
            boolean charging = data.getStatus().isActionCharging()
                    && data.getStatus().getSelectedAction() == ActionMode.STACK
                    && UI_GROUP.equals(character.getSelectedStackFormGroup());
            if (charging) {
                int count = reduced ? 1 : 2;
                for (int i = 0; i < count; i++) {
                    double a = random.m_188500_() * Math.PI * 2;
                    // Sparks start 2.2 to 3.2 blocks out, at a random height up to 2.2 blocks.
                    double r = 2.2 + random.m_188500_() * 1.0;
                    double px = player.m_20185_() + Math.cos(a) * r;
                    double py = player.m_20186_() + random.m_188500_() * 2.2;
                    double pz = player.m_20189_() + Math.sin(a) * r;
                    // The velocity is 10% of the vector to the player's chest (0.55 of their
                    // height), so the sparks drift inward and make a spiral.
                    Vec3 to = new Vec3(
                            player.m_20185_() - px,
                            player.m_20186_() + height * 0.55 - py,
                            player.m_20189_() - pz).m_82490_(0.1);
                    level.m_7106_(GalaxyParticles.UI_SPARK.get(), px, py, pz,
                            to.f_82479_, to.f_82480_, to.f_82481_);
                }
            }
        }
    }

    // ------------------------------------------------------------ client events

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Called before the level and pause checks, so it runs even when no world is loaded.
        UiAnimationInjector.ensureInjected();
        // With no level or the game paused, every timer and wave freezes.
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        clientTicks++;

        // Timers stop at 0; render and onComputeFov treat 0 as inactive.
        if (flashTicks > 0) flashTicks--;
        if (vignetteTicks > 0) vignetteTicks--;
        if (fovTicks > 0) fovTicks--;
        if (popupTicks > 0) popupTicks--;

        tickWaves(mc.f_91073_);
        tickAura(mc, mc.f_91073_);
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (ShipControls.active()) return;  // no pulsing FOV in the flight cam
        // The total check also guards the division below against zero.
        if (fovTicks <= 0 || fovTotal <= 0) return;
        if (!event.usedConfiguredFov()) return; // only when the configured FOV is in use
        // t runs from 0 to 1 over the pulse. For example, with total 10, ticks 5 and partial 0, t
        // = 0.5, the envelope sin(πt) = 1, and a 0.06 pulse scales the FOV by 0.94.
        float t = 1f - ((fovTicks - (float) event.getPartialTick()) / (float) fovTotal);
        float env = Mth.m_14031_(Mth.m_14036_(t, 0f, 1f) * 3.1415927f);
        event.setFOV(event.getFOV() * (1.0 - fovStrength * env));
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops queued waves and stops every running screen effect so nothing carries into the
        // next session; clientTicks is kept.
        WAVES.clear();
        popupTicks = fovTicks = vignetteTicks = flashTicks = 0;
        dodgeStreak = 0;
    }

    // ---------------------------------------------------------------- overlay

    public static final IGuiOverlay OVERLAY = (gui, g, partialTick, width, height) -> render(g,
            partialTick, width, height);

    private static void render(GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn while the GUI is hidden; the timers still run down in onClientTick.
        if (mc.f_91066_.f_92062_) return;

        // edge vignette (drawn first so the flash tints over it)
        if (vignetteTicks > 0 && vignetteTotal > 0) {
            float a = vignetteAlpha * fade(vignetteTicks, vignetteTotal, partialTick);
            drawVignette(g, width, height, a);
        }

        // full-screen silver flash
        if (flashTicks > 0 && flashTotal > 0) {
            float a = flashAlpha * fade(flashTicks, flashTotal, partialTick);
            // The fractional alpha is turned into a clamped byte and placed in the top 8 bits of
            // the colour.
            int alpha = Mth.m_14045_((int) (a * 255), 0, 255);
            if (alpha > 0) {
                g.m_280509_(0, 0, width, height, (alpha << 24) | 0xF4F7FF);
            }
        }

        // center popup: fade in quickly, hold high, drift up and fade out
        if (popup != null && popupTicks > 0 && popupTotal > 0) {
            // Life falls from 1 to 0, so with a total of 20 and 15 ticks left at partial 0 it is
            // 0.75.
            float life = (popupTicks - partialTick) / popupTotal; // 1 → 0
            float alphaF;
            // Over the first quarter the popup fades in (life 0.9 gives 0.4); it holds fully
            // opaque from 0.75 down to 0.5, then fades out (life 0.25 gives 0.5).
            if (life > 0.75f) alphaF = (1f - life) / 0.25f;
            else alphaF = Math.min(1f, life / 0.5f);
            int alpha = Mth.m_14045_((int) (alphaF * 255), 0, 255);
            // Returning here skips only the popup, because the popup is the last thing render
            // draws.
            if (alpha < 8) return;

            Font font = mc.f_91062_;
            // Rises up to 10 units over the popup's life.
            float rise = (1f - life) * 10f;
            // The scale starts at 1.3× and shrinks to 1× by life 0.8.
            float pop = life > 0.8f ? 1f + (life - 0.8f) * 1.5f : 1f; // quick scale-up pop
            g.m_280168_().m_85836_();
            // The popup is anchored 22 units below screen centre, and drawing at 0,0 after this
            // makes the scale grow around that point.
            g.m_280168_().m_252880_(width / 2f, height / 2f + 22 - rise, 0);
            g.m_280168_().m_85841_(popupScale * pop, popupScale * pop, 1f);
            g.m_280653_(font, popup, 0, 0, (alpha << 24) | (popupColor & 0xFFFFFF));
            // Restores the pose so the scaling does not leak into later HUD drawing.
            g.m_280168_().m_85849_();
        }
    }

    /** Linear fade-out with a partial-tick so the curve is smooth. */
    private static float fade(int ticks, int total, float partialTick) {
        // Remaining fraction, for example (6 − 0.5) / 6 ≈ 0.92; clamping keeps it within 0–1 when
        // ticks is small.
        return Mth.m_14036_((ticks - partialTick) / total, 0f, 1f);
    }

    /** A few nested pale frames at the screen edges (UI-batched). */
    private static void drawVignette(GuiGraphics g, int width, int height, float alpha) {
        // Skips near-invisible vignettes, which would only round to transparent bands.
        if (alpha <= 0.01f) return;
        PanelRenderer.batch(g, () -> drawVignetteNow(g, width, height, alpha));
    }

    private static void drawVignetteNow(GuiGraphics g, int width, int height, float alpha) {
        int steps = 10;
        // Band size is a tenth of a seventh of the screen, at least 1 pixel; a width of 854 gives
        // 12-pixel bands, so ten bands cover about 120 pixels of each edge.
        int bandX = Math.max(1, width / 7 / steps);
        int bandY = Math.max(1, height / 7 / steps);
        for (int i = 0; i < steps; i++) {
            float t = 1f - (i / (float) steps);
            // Alpha falls off with the square of t: the outermost band gets full alpha and the
            // tenth gets 1%.
            int a = Mth.m_14045_((int) (alpha * t * t * 255), 0, 255);
            if (a <= 0) continue;
            int color = (a << 24) | 0xDCE6FF;
            int x0 = i * bandX, y0 = i * bandY;
            // Top and bottom bands span the full inset width, while left and right bands fill only
            // the gap between them, so corners are not painted twice.
            g.m_280509_(x0, y0, width - x0, y0 + bandY, color);                 // top
            g.m_280509_(x0, height - y0 - bandY, width - x0, height - y0, color); // bottom
            g.m_280509_(x0, y0 + bandY, x0 + bandX, height - y0 - bandY, color);         // left
            g.m_280509_(width - x0 - bandX, y0 + bandY, width - x0, height - y0 - bandY, color); // right
        }
    }
}
