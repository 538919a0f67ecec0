package com.evsatec.client;

import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.hud.PanelRenderer;
import com.evsatec.client.particle.DebrisParticle;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.client.racial.RacialClient;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.ZenkaiS2C;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Zenkai Boost client presentation: the broadcast {@link ZenkaiS2C} phases drive
 * everything that has to read on this and other players. Nothing here touches
 * gameplay state.
 *
 * <ul>
 *   <li><b>Prompt (1, cancelled by 0):</b> a red screen-edge vignette pulsing on the
 *       heartbeat, an "AWAKEN [key]" call, and a heartbeat sound gated by
 *       {@code uiHeartbeat}; a countdown bar drains as the prompt runs out.</li>
 *   <li><b>Awakening (2):</b> a spark shell around the caster, flame at the feet, a
 *       shockwave ring, lifted ground and a core glow; for the local player a popup,
 *       a screen vignette, a camera shake and an FOV swell.</li>
 *   <li><b>Rage (3, ended by 4):</b> a pulsing screen edge and a popup for the local
 *       player, and flame and sparks rising off the caster's body.</li>
 * </ul>
 *
 * All tracking is timestamped to CLIENT TICKS (advanced in {@link #onClientTick}) and
 * culled lazily, so a lost end-phase packet can never strand a caster in "raging".
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ZenkaiClient {

    /** Rage / awaken fire colors (0xRRGGBB, alpha added at render time): red-orange,
     *  gold. */
    private static final int RAGE_RGB = 0xFF3A1E;
    private static final int GOLD_RGB = 0xFFC040;
    /** Bio-Android Zenkai palette: green and light green. */
    private static final int BIO_RGB = 0x3CFF6E;
    private static final int BIO_LIGHT_RGB = 0xC8FF4A;

    private ZenkaiClient() {}

    /** The AWAKEN key, B by default. */
    public static final KeyMapping KEY = new KeyMapping(
            "key.evsatec.zenkai", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, 66, "key.categories.evsatec");

    // ---- Prompt state ----
    /** When the current prompt opened (heartbeat + bar drain) and when it closes. */
    private static long promptStartMs;
    private static long promptEndMs;

    // ---- Local-player HUD timers, in CLIENT-TICK units (fraction-readable) ----
    private static long rageStartTick;
    private static long rageEndTick;
    private static long awakenStartTick;
    private static long awakenEndTick;

    /** Spacing of the heartbeat sound while the prompt is open. */
    private static long lastBeatMs;

    /** A phase start + end pair on the client tick clock, for awakening and raging. */
    private static final class Timed {
        final long start;
        final long end;

        Timed(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    /** Every currently-awakening / raging entity (self included), for their particles. */
    private static final Map<Integer, Timed> AWAKENING = new HashMap<>();
    private static final Map<Integer, Timed> RAGING = new HashMap<>();

    /** Entities drawn in the Bio-Android palette instead of the default one; set via
     *  {@link #setStyle}. */
    private static final Set<Integer> BIO = new HashSet<>();

    /** Advanced every unpaused client tick in a level; the clock the awaken and rage
     *  timers count against. */
    private static long ticks;

    // ===================== public queries =====================

    /** @return true while the AWAKEN prompt is on screen. */
    public static boolean promptActive() {
        // promptEndMs of 0 always reads as closed.
        return System.currentTimeMillis() < promptEndMs;
    }

    /** Sets an entity's Zenkai palette (bio = Bio-Android green instead of red-gold). */
    public static void setStyle(int entityId, boolean bio) {
        if (bio) BIO.add(entityId);
        else BIO.remove(entityId);
    }

    private static boolean bio(int entityId) {
        // The isEmpty check skips the hash lookup when no entity uses the bio palette.
        return !BIO.isEmpty() && BIO.contains(entityId);
    }

    private static int rageRgb(int entityId) {
        return bio(entityId) ? BIO_RGB : RAGE_RGB;
    }

    private static int goldRgb(int entityId) {
        return bio(entityId) ? BIO_LIGHT_RGB : GOLD_RGB;
    }

    /** The local player's style, for the screen-space draws (rage edge, prompt). */
    private static boolean selfBio() {
        var mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && bio(mc.f_91074_.m_19879_());
    }

    /** Knocks {@code entityId} down for {@code durationMs}, falling toward
     *  ({@code dirX}, {@code dirZ}); see {@link FlightPose}. */
    public static void lieDown(int entityId, long durationMs, float dirX, float dirZ) {
        FlightPose.knockdown(entityId, durationMs, dirX, dirZ);
    }

    /** Ends {@code entityId}'s knockdown early. */
    public static void standUp(int entityId) {
        FlightPose.getUp(entityId);
    }

    /** {@code entity}'s current head offset from {@link FlightPose}, or {@code null}
     *  when there is none. */
    @Nullable
    public static Vec3 headOffset(LivingEntity entity, float partialTick) {
        return FlightPose.headOffset(entity, partialTick);
    }

    /** Screen shake, delegated to the camera path ({@link ChargeClient}). */
    public static void shake(float amplitude, int durationTicks) {
        ChargeClient.shake(amplitude, durationTicks);
    }

    /** @return true while the local player is in their rage window. */
    public static boolean isRaging() {
        // After phase 4 or logout rageEndTick is 0, which the non-negative tick count never falls
        // below.
        return ticks < rageEndTick;
    }

    /** @return rage-window fraction remaining. */
    public static float rageFraction() {
        // The floor of 1 avoids dividing by zero, and a negative span after a reset to 0 is
        // clamped too. Example: start 100, end 300, now 250 gives 50/200 = 0.25.
        long span = Math.max(1, rageEndTick - rageStartTick);
        return Mth.m_14036_((float)(rageEndTick - ticks) / span, 0.0f, 1.0f);
    }

    // ===================== phase events =====================

    static boolean isAwakening(int entityId) {
        Timed t = AWAKENING.get(entityId);
        // && binds tighter than ||, so a napping entity counts as awakening even with no map entry
        // or an expired one.
        return t != null && ticks < t.end || RacialClient.isNapping(entityId);
    }

    private static boolean awakeningSelf() {
        return ticks < awakenEndTick;
    }

    public static void handle(ZenkaiS2C msg) {
        var mc = Minecraft.m_91087_();
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == msg.entityId;
        long now = System.currentTimeMillis();

        switch (msg.phase) {
            case 0 -> { // prompt cancelled
                if (self) promptEndMs = 0L;
            }
            case 1 -> { // prompt opened
                // Prompts are only shown to the player they were sent for.
                if (!self) return;
                promptStartMs = now;
                // Converts server ticks to wall-clock milliseconds at 50 ms per tick, e.g. 60
                // ticks gives a 3000 ms prompt.
                promptEndMs = now + msg.ticks * 50L;
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        SoundEvents.f_215762_, 1.0f, 1.2f));
            }
            case 2 -> { // awakening
                // A new entry replaces any earlier one for the same id, which restarts the timer.
                AWAKENING.put(msg.entityId, new Timed(ticks, ticks + msg.ticks));
                if (self) {
                    // Awakening closes any open prompt.
                    promptEndMs = 0L;
                    awakenStartTick = ticks;
                    awakenEndTick = ticks + msg.ticks;
                    ClientConfig cfg = GalaxyConfig.client();
                    boolean bio = bio(msg.entityId);
                    UiFxClient.showPopup(cfg, Component.m_237115_(
                            bio ? "evsatec.racial.bio_zenkai.awaken" : "evsatec.zenkai.awaken"),
                            bio ? 0x5AFF8A : 0xFF5A3A, 2.2f, 30);
                    if (cfg.uiScreenFlash) UiFxClient.vignette(0.55f, msg.ticks);
                }
            }
            case 3 -> { // raging
                // A caster moves from the awakening map to the raging map, so the two particle
                // sets never run at once.
                AWAKENING.remove(msg.entityId);
                RAGING.put(msg.entityId, new Timed(ticks, ticks + msg.ticks));
                if (self) {
                    // Entering rage ends the local awaken window, which stops the camera shake and
                    // the FOV swell.
                    awakenEndTick = 0L;
                    rageStartTick = ticks;
                    rageEndTick = ticks + msg.ticks;
                    boolean bio = bio(msg.entityId);
                    UiFxClient.showPopup(GalaxyConfig.client(), Component.m_237115_(
                            bio ? "evsatec.racial.bio_zenkai.hud" : "evsatec.zenkai.hud"),
                            bio ? 0xC8FF6A : 0xFFD060, 2.6f, 34);
                }
            }
            case 4 -> { // ended
                AWAKENING.remove(msg.entityId);
                RAGING.remove(msg.entityId);
                // The palette is dropped when the phase ends, so setStyle has to be called again
                // before the next Zenkai for it to show green.
                BIO.remove(msg.entityId);
                if (self) {
                    rageEndTick = 0L;
                    awakenEndTick = 0L;
                }
            }
            // Unknown phases are ignored.
            default -> {
            }
        }
    }

    // ===================== tick: clocks, heartbeat, particles =====================

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        var mc = Minecraft.m_91087_();
        // The tick event fires at both START and END; acting only on END advances the clock once
        // per tick.
        if (event.phase == TickEvent.Phase.START) return;
        ClientLevel level = mc.f_91073_;
        // With no level or while paused, the tick clock stops, so awaken and rage timers freeze
        // too. The prompt runs on wall-clock milliseconds and keeps draining.
        if (level == null || mc.m_91104_()) return;
        ticks++;
        long now = System.currentTimeMillis();

        // Prompt heartbeat: a thump every 900ms while the prompt is open.
        if (promptActive() && now - lastBeatMs > 900L && GalaxyConfig.client().uiHeartbeat) {
            lastBeatMs = now;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_215762_, 1.1f, 0.7f));
        }

        // The winding-up body shakes itself: a tame camera shake while the local
        // player awakens, layered on the particle shell below.
        if (awakeningSelf() && ticks % 2 == 0) shake(0.9f, 3);

        // Returning here also skips the culling in both tick methods, so entries wait in the maps
        // until particles resume, phase 4 arrives, or the player logs out.
        if (ParticleFx.minimal()) return;
        RandomSource random = level.m_213780_();
        tickAwakening(mc, level, random);
        tickRage(mc, level, random);
    }

    /** Awaken: a spark shell around the body, flame at the feet, a shockwave ring,
     *  lifted ground and a core glow -- all client presentation. */
    private static void tickAwakening(Minecraft mc, ClientLevel level, RandomSource random) {
        Iterator<Map.Entry<Integer, Timed>> it = AWAKENING.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Entity entity = level.m_6815_(e.getKey());
            // Culled when the entity is gone or dead, or 40 ticks past its end. This grace is what
            // stops a lost phase 3 or 4 packet from leaving an entry forever.
            if (entity == null || !entity.m_6084_() || ticks > e.getValue().end + 40) {
                it.remove();
                continue;
            }
            double cx = entity.m_20185_();
            double cy = entity.m_20186_() + entity.m_20206_() * 0.5;
            double cz = entity.m_20189_();
            // The shell: glowing motes on a sphere around the body -- radius two
            // blocks, so the gathering reads from a distance. Velocities run
            // tangentially so the motes swirl around the player.
            double radius = 2.0;
            int rage = rageRgb(e.getKey());
            int gold = goldRgb(e.getKey());
            int count = ParticleFx.reduced() ? 3 : 7;
            for (int i = 0; i < count; i++) {
                double theta = random.m_188500_() * Math.PI * 2.0;
                // acos(2u - 1) spreads the motes uniformly over the sphere instead of bunching
                // them at the poles.
                double phi = Math.acos(2.0 * random.m_188500_() - 1.0);
                double sx = Math.sin(phi) * Math.cos(theta);
                double sy = Math.cos(phi);
                double sz = Math.sin(phi) * Math.sin(theta);
                // The velocity (-sz, sx) is perpendicular to the horizontal radius, so each mote
                // swirls around the vertical axis through the body.
                ParticleFx.spark(level, cx + sx * radius, cy + sy * radius, cz + sz * radius,
                        -sz * 0.08, 0.02, sx * 0.08, i % 2 == 0 ? rage : gold);
            }
            // Flame licking up from the feet.
            for (int i = 0; i < (ParticleFx.reduced() ? 1 : 3); i++) {
                double a = random.m_188500_() * Math.PI * 2.0;
                double r = 0.35 + random.m_188500_() * 0.3;
                ParticleFx.flame(level, cx + Math.cos(a) * r,
                        entity.m_20186_() + random.m_188500_() * 0.4,
                        cz + Math.sin(a) * r, 0.0, 0.18 + random.m_188500_() * 0.12, 0.0,
                        i % 2 == 0 ? rage : gold);
            }
            // A shockwave ring at the feet, and the ground peeling up around the
            // charger: a floating (not launched) chunk lifts nearby with each ring.
            if ((ticks + e.getKey()) % 8 == 0) {
                ParticleFx.ring(level, cx, entity.m_20186_() + 0.06, cz, UiFxClient.UP, 2.6, rage);
                BlockPos ground = ParticleFx.groundBelow(level, cx, entity.m_20186_() + 0.3, cz);
                if (ground != null) {
                    double a = random.m_188500_() * Math.PI * 2.0;
                    double d = 1.5 + random.m_188500_() * 2.5;
                    // The second probe starts one block above the first ground hit, 1.5 to 4
                    // blocks out, so the lifted chunk lands on nearby terrain.
                    BlockPos near = ParticleFx.groundBelow(
                            level, cx + Math.cos(a) * d, ground.m_123342_() + 1.0, cz + Math.sin(a) * d);
                    if (near != null) {
                        ParticleFx.debris(level, near,
                                cx + Math.cos(a) * d, ParticleFx.surfaceY(level, near) + 0.05,
                                cz + Math.sin(a) * d, 0.0, 0.05, 0.0,
                                DebrisParticle.Mode.FLOAT);
                    }
                }
            }
            // The body itself whites out: a bright emissive glow pulsing at the core.
            if ((ticks + e.getKey()) % 5 == 0) {
                ParticleFx.glow(level, cx, cy + 0.2, cz, 1.4F, rage);
            }
        }
    }

    /** Rage: flame and sparks rising off the body. */
    private static void tickRage(Minecraft mc, ClientLevel level, RandomSource random) {
        Iterator<Map.Entry<Integer, Timed>> it = RAGING.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Entity entity = level.m_6815_(e.getKey());
            // Same lazy cull as the awakening map, with a shorter 20-tick grace.
            if (entity == null || !entity.m_6084_() || ticks > e.getValue().end + 20) {
                it.remove();
                continue;
            }
            // In first person the local player's own fire is skipped; the screen
            // edge carries their rage.
            boolean firstPersonSelf = entity == mc.f_91074_
                    && mc.f_91066_.m_92176_().m_90612_();
            // The entry is only skipped after the cull check above, so expiry still happens in
            // first person.
            if (firstPersonSelf) continue;
            double h = entity.m_20206_();
            int rage = rageRgb(e.getKey());
            int gold = goldRgb(e.getKey());
            // The trail: flame rising from random points up the body.
            if (random.m_188501_() < (ParticleFx.reduced() ? 0.5f : 1.0f)) {
                double a = random.m_188500_() * Math.PI * 2.0;
                double r = 0.3 + random.m_188500_() * 0.25;
                ParticleFx.flame(level,
                        entity.m_20185_() + Math.cos(a) * r,
                        entity.m_20186_() + random.m_188500_() * h * 0.8,
                        entity.m_20189_() + Math.sin(a) * r,
                        0.0, 0.05 + random.m_188500_() * 0.05, 0.0,
                        random.m_188499_() ? rage : gold);
            }
            // Sparks flung off the fire: fast gold cinders kicked from around the
            // body, so the whole figure reads as violently lit.
            if (random.m_188501_() < 0.25f) {
                ParticleFx.spark(level,
                        entity.m_20185_() + random.m_188583_() * 0.4,
                        entity.m_20186_() + random.m_188500_() * h,
                        entity.m_20189_() + random.m_188583_() * 0.4,
                        random.m_188583_() * 0.06, 0.08, random.m_188583_() * 0.06,
                        gold);
            }
        }
    }

    // ===================== FOV: the Zenkai camera =====================

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (ShipControls.active()) return; // the ship view owns the FOV
        // Only rescales an FOV taken from the configured setting. The multiplier is 1 + 0.12 *
        // sin(pi * t), e.g. at t = 0.5 a 70 degree FOV becomes 78.4; it returns to 1x at both
        // ends.
        if (event.usedConfiguredFov() && awakeningSelf()) {
            // The FOV swells and settles back over the awaken windup.
            float t = Mth.m_14036_(
                    (ticks - awakenStartTick + (float) event.getPartialTick())
                            / Math.max(1.0f, awakenEndTick - awakenStartTick), 0.0f, 1.0f);
            event.setFOV(event.getFOV() * (1.0 + 0.12 * Math.sin(t * Math.PI)));
        }
    }

    // ===================== cleanup =====================

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids from the old session would otherwise carry over. The tick counter is left
        // running, and zeroed end times keep every window closed.
        AWAKENING.clear();
        RAGING.clear();
        BIO.clear();
        promptEndMs = 0L;
        rageEndTick = 0L;
        awakenEndTick = 0L;
    }

    // ===================== HUD: vignette, prompt, rage =====================

    public static final IGuiOverlay OVERLAY =
            (gui, graphics, partialTick, width, height) -> render(graphics, partialTick, width, height);

    /**
     * The rage screen-edge vignette plus the AWAKEN prompt: heartbeat pulse,
     * pulsing key-cap prompt and the draining countdown bar.
     */
    private static void render(GuiGraphics g, float partialTick, int width, int height) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_) return;
        long now = System.currentTimeMillis();
        boolean bio = selfBio();

        // The rage vignette: a red screen-edge frame pulsing gently while the rage
        // lasts. Skipped when the player has switched the screen flash off.
        if (isRaging() && GalaxyConfig.client().uiScreenFlash) {
            // A 0.12 +/- 0.06 alpha with a period of about 1.13 s.
            float pulse = 0.12f + 0.06f * (float) Math.sin(now / 180.0);
            edge(g, width, height, pulse, bio ? 0x22FF5A : 0xFF2A10);
        }

        if (!promptActive()) return;

        Font font = mc.f_91062_;
        // Heartbeat: a sharp pulse every 900ms, easing off between them.
        float beat = (float) Math.pow(Math.max(0.0f,
                Mth.m_14031_((now - promptStartMs) / 900.0f * (float) Math.PI * 2.0f)), 8.0);

        // Red vignette pulsing with the heartbeat.
        edge(g, width, height, 0.25f + 0.25f * beat, bio ? 0x10E048 : 0xFF0000);

        int cx = width / 2;
        int cy = (int) (height * 0.72f);
        // The prompt slams in: scales down from 1.5x plus one beat kick.
        float appear = Mth.m_14036_((now - promptStartMs) / 200.0f, 0.0f, 1.0f);
        // Over the first 200 ms the scale eases from 1.5x down to 1x. The beat multiplies it by up
        // to 1.08.
        float scale = (1.5f - 0.5f * appear) * (1.0f + 0.08f * beat);

        // "[key]  AWAKEN": the bound key on a keycap, then the label, which flares
        // on the beat. Big: this must look like The Thing To Press.
        Component label = Component.m_237115_(
                bio ? "evsatec.racial.bio_zenkai.prompt" : "evsatec.zenkai.prompt");
        var key = KEY.m_90863_();
        // The keycap is at least 22 px wide, and otherwise the key text plus 6 px padding on each
        // side.
        int cap = Math.max(22, font.m_92852_(key) + 12);
        // The label is drawn at 1.8x below, so its measured width is scaled to match.
        int labelW = (int)(font.m_92852_(label) * 1.8f);
        int total = cap + 10 + labelW;

        // This push is matched by the pop at the end of the method. The label uses its own nested
        // push and pop.
        g.m_280168_().m_85836_();
        // Pushed forward in z so the prompt draws over other HUD elements.
        g.m_280168_().m_252880_(cx, cy, 500f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        int left = -total / 2;

        // The backing plate with an accent line under it, then the keycap: shadowed
        // rim, gold face, dark inner.
        g.m_280509_(left - 8, -cap / 2 - 6, left + total + 8, cap / 2 + 12,
                bio ? 0xB0002010 : 0xB0200000);
        g.m_280509_(left - 8, cap / 2 + 10, left + total + 8, cap / 2 + 12,
                bio ? 0xFF3CFF6E : 0xFFFF3A1E);
        g.m_280509_(left - 1, -cap / 2 - 1, left + cap + 1, cap / 2 + 3, 0xFF400A06);
        g.m_280509_(left - 1, -cap / 2 - 1, left + cap + 1, cap / 2 + 1, 0xFFFFD060);
        g.m_280509_(left + 1, -cap / 2 + 1, left + cap - 1, cap / 2 - 1, 0xF0200808);
        g.m_280653_(font, key, left + cap / 2, -4, 0xFFFFFFFF);

        // The call itself — big, in its own voice, flaring on the beat.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left + cap + 10, -7, 0f);
        g.m_280168_().m_85841_(1.8f, 1.8f, 1f);
        int color = bio ? (beat > 0.4f ? 0xFFE6FFB0 : 0xFF5AFF8A)
                        : (beat > 0.4f ? 0xFFFFE0A0 : 0xFFFF5A3A);
        g.m_280614_(font, label, 0, 0, color, true);
        g.m_280168_().m_85849_();

        // The countdown: a thin bar draining across the whole prompt width as the
        // prompt runs out.
        float frac = Mth.m_14036_((float)(promptEndMs - now)
                / Math.max(1L, promptEndMs - promptStartMs), 0.0f, 1.0f);
        g.m_280509_(left, cap / 2 + 5, left + total, cap / 2 + 8, 0xC0000000);
        g.m_280509_(left, cap / 2 + 5, left + (int)(total * frac), cap / 2 + 8,
                bio ? 0xFF3CFF6E : 0xFFFF3A1E);

        g.m_280168_().m_85849_();
    }

    /** The screen-edge vignette: eight nested bands on all four edges, strongest at
     *  the rim, drawn through {@link PanelRenderer}'s batch. */
    private static void edge(GuiGraphics g, int width, int height, float alpha, int rgb) {
        PanelRenderer.batch(g, () -> edgeNow(g, width, height, alpha, rgb));
    }

    private static void edgeNow(GuiGraphics g, int width, int height, float alpha, int rgb) {
        int steps = 8;
        // Each band is one eighth of the outer eighth of the screen, e.g. width 1920 gives 30 px
        // bands. The minimum of 1 keeps tiny windows drawing.
        int bandX = Math.max(1, (width / 8) / steps);
        int bandY = Math.max(1, (height / 8) / steps);
        for (int i = 0; i < steps; i++) {
            float t = 1.0f - (float) i / steps;
            // Alpha falls off with t squared. Band 0 gets the full alpha, and band 7 gets about
            // 1.6% of it.
            int a = Mth.m_14045_((int)(alpha * t * t * 255.0f), 0, 255);
            if (a <= 0) continue;
            int color = (a << 24) | (rgb & 0xFFFFFF);
            int x0 = i * bandX;
            int y0 = i * bandY;
            g.m_280509_(x0, y0, width - x0, y0 + bandY, color);                    // top
            g.m_280509_(x0, height - y0 - bandY, width - x0, height - y0, color);  // bottom
            // Side bands span only between the top and bottom bands, and each ring sits inside the
            // last, so no pixel is filled twice and alpha never stacks.
            g.m_280509_(x0, y0 + bandY, x0 + bandX, height - y0 - bandY, color);  // left
            g.m_280509_(width - x0 - bandX, y0 + bandY,
                    width - x0, height - y0 - bandY, color);                  // right
        }
    }
}
