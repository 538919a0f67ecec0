/*
 * Drives the client side of a ki barrier. Server messages arrive through handle, which stores
 * per-entity shell state in VIS and spawns particles; for the local player it also opens or closes
 * a session. Each client tick drops stale shells, bursts and hits. While the player's own session
 * is active, the tick watches the block key and attack clicks and sends a release to the server;
 * otherwise it keeps asking the server to arm a barrier while the player blocks. The level render
 * pass draws every live shell and burst into one additive quad buffer, and the HUD overlay shows
 * charge-up progress or the shell's health and time left.
 */
package com.evsatec.client;

import com.evsatec.client.hud.PanelRenderer;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.BarrierC2S;
import com.evsatec.net.BarrierS2C;
import com.evsatec.net.GalaxyNetwork;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side ki barrier visuals and input. While the player's own barrier is up, movement
 * input is zeroed, every hit sends a ripple across the shell, and the barrier ends with a
 * burst or a shatter. Barriers on other entities are drawn as well.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class BarrierClient {

    /**
     * Goes to render with only the graphics context and screen size; the partial tick is ignored.
     */
    public static final IGuiOverlay OVERLAY = (gui, g, partial, w, h) -> render(g, w, h);

    /**
     * Lifetimes in wall-clock milliseconds: how long a hit ripple is drawn, how long a burst
     * sphere expands, and how long a shell fades after a soft end (flag 0).
     */
    private static final long HIT_MS = 650;
    private static final long BURST_MS = 520;
    private static final long FADE_MS = 300;

    // ---- state ----

    private static final class Hit {
        /**
         * Unit vector from the shell centre toward the impact, normalized in handle before it is
         * stored.
         */
        final Vec3 dir;
        final long ms;

        Hit(Vec3 dir, long ms) {
            this.dir = dir;
            this.ms = ms;
        }
    }

    /**
     * Per-entity shell state, keyed by entity id in VIS. hp runs from 1 to 0 and drives the red
     * tint, the flicker and the HUD bar.
     */
    private static final class Vis {
        final int color;
        final long startMs;
        float hp = 1f;
        /**
         * Stays -1 while the shell is up. A soft end sets it to the end time, which starts the
         * fade in rendering and the removal countdown in the tick.
         */
        long endMs = -1;
        /**
         * Recent impacts. handle caps the list, and the tick drops entries older than HIT_MS.
         */
        final List<Hit> hits = new ArrayList<>();

        Vis(int color, long startMs) {
            this.color = color;
            this.startMs = startMs;
        }
    }

    /**
     * A one-shot expanding sphere left by a burst end. It keeps the position captured at that
     * moment, so it stays put if the entity moves.
     */
    private static final class Burst {
        final Vec3 center;      // absolute world position
        final float radius;
        final int color;
        final long startMs;

        Burst(Vec3 center, float radius, int color, long startMs) {
            this.center = center;
            this.radius = radius;
            this.color = color;
            this.startMs = startMs;
        }
    }

    /**
     * Shells for every entity the server reports, including the local player.
     */
    private static final Map<Integer, Vis> VIS = new HashMap<>();
    private static final List<Burst> BURSTS = new ArrayList<>();

    // Self-barrier session.
    private static boolean active;
    /**
     * Server-issued id of the own session, or -1 when there is none. An end message with another
     * non-negative id does not close the current session.
     */
    private static int sessionId = -1;
    private static long selfStartMs;
    /**
     * Maximum session length in ms. It starts at 1 rather than 0 because the HUD divides by it.
     */
    private static long selfMaxMs = 1;
    /**
     * Records whether a release was sent this session; releaseSentMs holds when it was last sent,
     * which sets the pace of resends.
     */
    private static boolean released;
    private static long releaseSentMs;

    // Charge-up state (own, using the block key) and time of the last break.
    private static boolean charging;
    private static long chargeStartMs;
    /**
     * Also starts at 1 because the HUD divides elapsed time by it.
     */
    private static long chargeTotalMs = 1;
    /**
     * Counts ticks with the block key held while no session is active. A request goes out on every
     * fifth tick, starting with the first.
     */
    private static int armTicks;
    private static long breakMs = -100_000L;

    private BarrierClient() {
    }

    public static boolean active() {
        return active;
    }

    /**
     * Applies one server message. Type 0 updates charge-up, 1 starts a shell, 2 records a hit, and
     * 3 ends a shell with flag 0 (fade), 1 (burst) or 2 (shatter); other types do nothing. Nothing
     * happens without a level. The entity may be null when it is not loaded on this client; state
     * still changes, but no particles spawn.
     */
    public static void handle(BarrierS2C m) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        long now = System.currentTimeMillis();
        boolean self = mc.f_91074_ != null && m.entityId == mc.f_91074_.m_19879_();
        Entity e = level.m_6815_(m.entityId);

        switch (m.type) {
            case 0 -> {
                // Charge-up is shown only for the local player. A tick count of zero or less stops
                // it. The 50 ms floor keeps the HUD divisor positive: 20 ticks gives 1000 ms, 0
                // ticks gives 50.
                if (!self) return;
                charging = m.ticks > 0;
                chargeStartMs = now;
                chargeTotalMs = Math.max(50L, m.ticks * 50L);
            }
            case 1 -> {
                // Replaces any earlier shell for the same entity, so a restart resets hp to 1 and
                // clears its hits.
                VIS.put(m.entityId, new Vis(m.color, now));
                if (e != null && !ParticleFx.minimal()) {
                    ParticleFx.ring(level, e.m_20185_(), e.m_20186_() + 0.1, e.m_20189_(), UiFxClient.UP, 3.2, m.color);
                    UiFxClient.dustRing(level, e.m_20185_(), e.m_20186_() + 0.05, e.m_20189_(),
                            ParticleFx.reduced() ? 8 : 16, 0.3);
                    ParticleFx.glow(level, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_(), 2.4f, m.color);
                }
                if (self) {
                    active = true;
                    sessionId = m.sessionId;
                    selfStartMs = now;
                    // Server ticks count 50 ms each, with a one-second floor: 100 ticks gives 5000
                    // ms, and 10 ticks gives 1000 rather than 500.
                    selfMaxMs = Math.max(1000, m.ticks * 50L);
                    // A new session clears the release flag, so the tick watches the key again.
                    released = false;
                    charging = false;
                    ChargeClient.shakeAlways(0.5f, 6);
                    if (GalaxyConfig.client().uiScreenFlash) UiFxClient.flash(0.25f, 5);
                }
            }
            case 2 -> {
                Vis v = VIS.get(m.entityId);
                if (v == null) return; // no barrier known for this entity; skip
                v.hp = m.hp;
                Vec3 dir = new Vec3(m.x, m.y, m.z);
                // A near-zero direction (squared length under 1e-4) falls back to +Z, so the
                // normalize below never divides by zero.
                if (dir.m_82556_() < 1.0E-4) dir = new Vec3(0, 0, 1);
                dir = dir.m_82541_();
                // The oldest hit is dropped only when more than eight are stored, so the list
                // holds at most nine after the add.
                if (v.hits.size() > 8) v.hits.remove(0);
                v.hits.add(new Hit(dir, now));
                if (e != null && !ParticleFx.minimal()) {
                    double r = radius(e);
                    // Sparks start on the shell surface: the entity position raised by half its
                    // height, plus the hit direction scaled by the shell radius.
                    Vec3 at = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82549_(dir.m_82490_(r));
                    // Scaled-down shell sparks: white-hot core + a few streaks.
                    RandomSource rng = level.m_213780_();
                    ParticleFx.glint(level, at.f_82479_, at.f_82480_, at.f_82481_, 0.8f, v.color);
                    for (int i = 0; i < (ParticleFx.reduced() ? 3 : 8); i++) {
                        Vec3 s = dir.m_82490_(0.08 + rng.m_188500_() * 0.12)
                                .m_82520_(rng.m_188583_() * 0.08, rng.m_188583_() * 0.08, rng.m_188583_() * 0.08);
                        ParticleFx.spark(level, at.f_82479_, at.f_82480_, at.f_82481_,
                                s.f_82479_, s.f_82480_, s.f_82481_, rng.m_188499_() ? 0xFFFFFF : v.color);
                    }
                }
                // Shake grows as hp falls: hp 0.5 gives 0.55 and hp 0 gives 0.75.
                if (self) ChargeClient.shakeAlways(0.35f + (1f - m.hp) * 0.4f, 5);
            }
            case 3 -> {
                Vis v = VIS.get(m.entityId);
                // Uses the shell's own colour when it is known, so end effects match what was
                // drawn; otherwise it takes the colour from the message.
                int color = v != null ? v.color : m.color;
                // Flag 0 keeps the entry so the shell can fade over FADE_MS. Any other flag
                // removes it at once, and burst or shatter effects take its place.
                if (m.flag == 0) {
                    if (v != null) v.endMs = now;
                } else {
                    VIS.remove(m.entityId);
                }
                if (e != null) {
                    Vec3 c = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0);
                    // For a burst, the message x field carries the sphere radius (floored at 1)
                    // and hp carries the charge, which scales the debris.
                    if (m.flag == 1) burstFx(mc, level, e, c, Math.max(1f, m.x), color, m.hp, self);
                    else if (m.flag == 2) shatterFx(level, e, c, color);
                }
                if (self) {
                    // A negative session id in the message ends whatever own session is open. The
                    // charge flag is cleared in every case.
                    if (m.sessionId == sessionId || m.sessionId < 0) {
                        active = false;
                        sessionId = -1;
                    }
                    charging = false;
                    if (m.flag == 2) {
                        breakMs = now;
                        UiFxClient.bigPopup(Component.m_237115_("evsatec.barrier.broken"), 0xFF7A6A);
                        mc.m_91106_().m_120367_(
                                SimpleSoundInstance.m_119755_(
                                        SoundEvents.f_11983_, 0.7f, 1f));
                    } else if (m.flag == 1) {
                        if (GalaxyConfig.client().uiScreenFlash) UiFxClient.flash(0.55f, 8);
                        ChargeClient.shakeAlways(1.2f + m.hp, 12);
                    }
                }
            }
            default -> { }
        }
    }

    /** Burst: a fast expanding sphere, rings, debris and sparks, with shake for nearby onlookers. */
    private static void burstFx(Minecraft mc, ClientLevel level, Entity e, Vec3 c,
                                float radius, int color, float charge, boolean self) {
        // The burst sphere is queued even when particles are minimal, so the rendered sphere still
        // appears; only the particles are skipped.
        BURSTS.add(new Burst(c, radius, color, System.currentTimeMillis()));
        if (ParticleFx.minimal()) return;
        RandomSource rnd = level.m_213780_();
        ParticleFx.ring(level, c.f_82479_, e.m_20186_() + 0.1, c.f_82481_, UiFxClient.UP, radius * 1.3, color);
        ParticleFx.ring(level, c.f_82479_, c.f_82480_, c.f_82481_, UiFxClient.UP, radius * 0.9, 0xFFFFFF);
        UiFxClient.dustRing(level, c.f_82479_, e.m_20186_() + 0.05, c.f_82481_,
                ParticleFx.reduced() ? 10 : 26, 0.35 + radius * 0.05);
        // Debris at the entity's feet.
        ParticleFx.debrisBurst(level, c.f_82479_, e.m_20186_(), c.f_82481_,
                ParticleFx.reduced() ? 5 : 14, 0.4 + charge * 0.3);
        ParticleFx.glow(level, c.f_82479_, c.f_82480_, c.f_82481_, 3.0f + radius * 0.4f, color);
        int sparks = ParticleFx.reduced() ? 10 : 30;
        for (int i = 0; i < sparks; i++) {
            // A random direction, flattened by halving y, is normalized and given a speed between
            // 0.35 and 0.75.
            Vec3 d = new Vec3(rnd.m_188583_(), rnd.m_188583_() * 0.5, rnd.m_188583_()).m_82541_()
                    .m_82490_(0.35 + rnd.m_188500_() * 0.4);
            ParticleFx.spark(level, c.f_82479_, c.f_82480_, c.f_82481_, d.f_82479_, d.f_82480_, d.f_82481_,
                    rnd.m_188503_(3) == 0 ? 0xFFFFFF : color);
        }
        // Onlookers within radius + 10 blocks get shake that falls off linearly with distance. A
        // radius-4 burst seen from 7 blocks gives s = 0.9 × (1 − 7/14) = 0.45, so the shake is
        // 0.55.
        if (!self && mc.f_91074_ != null) {
            double d = mc.f_91074_.m_20182_().m_82554_(c);
            if (d < radius + 10.0) {
                float s = (float) (0.9 * (1.0 - d / (radius + 10.0)));
                ChargeClient.shake(0.1f + s, 10);
            }
        }
    }

    /** Break: the shell shatters into shards pushed outward through its surface. */
    private static void shatterFx(ClientLevel level, Entity e, Vec3 c, int color) {
        if (ParticleFx.minimal()) return;
        RandomSource rnd = level.m_213780_();
        double r = radius(e);
        // Each shard starts on the shell surface along a random unit normal and moves outward with
        // a small upward bias. Every fifth shard also gets a white glint.
        int count = ParticleFx.reduced() ? 14 : 40;
        for (int i = 0; i < count; i++) {
            Vec3 n = new Vec3(rnd.m_188583_(), rnd.m_188583_(), rnd.m_188583_()).m_82541_();
            Vec3 at = c.m_82549_(n.m_82490_(r));
            Vec3 v = n.m_82490_(0.12 + rnd.m_188500_() * 0.15).m_82520_(0, 0.05, 0);
            ParticleFx.spark(level, at.f_82479_, at.f_82480_, at.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_,
                    rnd.m_188499_() ? 0xFFFFFF : color);
            if (i % 5 == 0) ParticleFx.glint(level, at.f_82479_, at.f_82480_, at.f_82481_, 0.5f, 0xFFFFFF);
        }
        ParticleFx.ring(level, c.f_82479_, c.f_82480_, c.f_82481_, UiFxClient.UP, r * 2.2, 0xFFFFFF);
    }

    /**
     * Shell radius comes from entity size: the larger of 0.72 × height and 1.2 × width, plus 0.15,
     * never below 1.25. A 1.8-high, 0.6-wide entity gets max(1.296, 0.72) + 0.15 = 1.446. A 0.5 by
     * 0.5 entity gets 0.75, which is raised to 1.25.
     */
    private static double radius(Entity e) {
        return Math.max(1.25,
                Math.max(e.m_20206_() * 0.72,
                        e.m_20205_() * 1.2) + 0.15);
    }

    // ---- tick: self lifecycle + expiry ----

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the start phase only.
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // With no player or level, all shared state is dropped, so nothing from a previous world
        // lingers.
        if (player == null || mc.f_91073_ == null) {
            reset();
            return;
        }
        long now = System.currentTimeMillis();

        // A shell is removed when its soft-end fade has run out, when its entity is not loaded and
        // the shell is over two seconds old, or when it is over a minute old in any case. The
        // two-second window gives a new shell time for its entity to be found.
        VIS.entrySet().removeIf(en ->
                (en.getValue().endMs >= 0 && now - en.getValue().endMs > FADE_MS)
                        || (mc.f_91073_.m_6815_(en.getKey()) == null && now - en.getValue().startMs > 2000)
                        || now - en.getValue().startMs > 60_000);
        BURSTS.removeIf(b -> now - b.startMs > BURST_MS);
        for (Vis v : VIS.values()) v.hits.removeIf(h -> now - h.ms > HIT_MS);

        if (active) {
            // Clear the block key's logical state; its physical state is polled directly below.
            KeyBinds.BLOCK_KEY.m_7249_(false);
            // Any attack click also ends the barrier.
            boolean attacked = false;
            while (mc.f_91066_.f_92096_.m_90859_()) attacked = true;
            // Only the physical hold counts as "still held"; the mapping's own state was cleared above.
            boolean held = mc.f_91080_ == null && physicallyDown(mc, KeyBinds.BLOCK_KEY);
            // The 200 ms grace after the session starts means a key that is not held right then
            // does not end the barrier at once. An attack click needs no grace.
            if (!released && ((!held && now - selfStartMs > 200) || attacked)) {
                released = true;
                releaseSentMs = now;
                GalaxyNetwork.CHANNEL.sendToServer(new BarrierC2S((byte) 1, sessionId));
            } else if (released && now - releaseSentMs > 500) {
                // Keep resending the release until the server ends the session.
                releaseSentMs = now;
                GalaxyNetwork.CHANNEL.sendToServer(new BarrierC2S((byte) 1, sessionId));
            }
            // Local timeout: if no end message arrives within the maximum duration plus three
            // seconds, the session is dropped on the client.
            if (now > selfStartMs + selfMaxMs + 3000) {
                active = false;
                sessionId = -1;
            }
            // Ambient sparks still run while active; the return skips the arming logic below.
            ambient(mc);
            return;
        }
        ambient(mc);

        // Not active: while blocking with the key held, ask the server every 5 ticks to arm the barrier.
        LivingEntity foe = EnemyTarget.current(mc);
        // Arming requires the config option, fight preferences that allow the current target (or
        // no target), a living player, no open screen and no active ki stop.
        if (GalaxyConfig.client().kiBarrier && !FightPrefsClient.allOff()
                && (foe == null || FightPrefsClient.allows(foe))
                && player.m_6084_() && mc.f_91080_ == null && !KiStopClient.active()) {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
            boolean blocking = data != null && data.getStatus().isBlocking()
                    && physicallyDown(mc, KeyBinds.BLOCK_KEY);
            if (!blocking) {
                charging = false;
                armTicks = 0;
            } else if (armTicks++ % 5 == 0) {
                GalaxyNetwork.CHANNEL.sendToServer(new BarrierC2S((byte) 0, -1));
            }
        } else {
            charging = false;
            armTicks = 0;
        }
    }

    /** Rising sparks around barriers that are still up. */
    private static void ambient(Minecraft mc) {
        // Skipped while paused, with no shells, with no level, or with minimal particles.
        if (VIS.isEmpty() || mc.f_91073_ == null || mc.m_91104_() || ParticleFx.minimal()) return;
        RandomSource rnd = mc.f_91073_.m_213780_();
        for (var en : VIS.entrySet()) {
            Entity e = mc.f_91073_.m_6815_(en.getKey());
            // Only shells that are still up get sparks; fading ones are skipped.
            if (e == null || en.getValue().endMs >= 0) continue;
            // Each shell gets a spark on about 70% of ticks, or 30% in reduced mode.
            if (rnd.m_188501_() > (ParticleFx.reduced() ? 0.3f : 0.7f)) continue;
            double r = radius(e) * 0.8;
            double a = rnd.m_188500_() * Math.PI * 2;
            // A uniform angle and a uniform distance within 0.8 × the shell radius place more
            // sparks near the centre. They rise gently from just above the entity's base.
            double d = rnd.m_188500_() * r;
            ParticleFx.spark(mc.f_91073_,
                    e.m_20185_() + Math.cos(a) * d, e.m_20186_() + rnd.m_188500_() * 0.3, e.m_20189_() + Math.sin(a) * d,
                    0, 0.05 + rnd.m_188500_() * 0.05, 0, rnd.m_188503_(4) == 0 ? 0xFFFFFF : en.getValue().color);
        }
    }

    /** Reads the key's physical state from GLFW instead of the mapping's own state. */
    private static boolean physicallyDown(Minecraft mc, KeyMapping mapping) {
        // MOUSE keys are read with GLFW's mouse-button query, and KEYSYM keys with a key query
        // that is skipped for negative codes. Any other type falls back to the mapping's own down
        // state.
        InputConstants.Key key = mapping.getKey();
        long window = mc.m_91268_().m_85439_();
        return switch (key.m_84868_()) {
            case MOUSE -> GLFW.glfwGetMouseButton(window, key.m_84873_())
                    == GLFW.GLFW_PRESS;
            case KEYSYM -> key.m_84873_() >= 0
                    && InputConstants.m_84830_(window, key.m_84873_());
            default -> mapping.m_90857_(); // scan-code type — fall back to isDown
        };
    }

    /** The barrier holds the player in place: zero all movement input. */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        // Acts only on the local player's input, and only while the own barrier is active.
        if (!active || event.getEntity() != Minecraft.m_91087_().f_91074_) return;
        Input in = event.getInput();
        in.f_108567_ = 0;
        in.f_108566_ = 0;
        in.f_108568_ = false;
        in.f_108569_ = false;
        in.f_108570_ = false;
        in.f_108571_ = false;
        in.f_108572_ = false;
    }

    // ---- world rendering ----

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws once per frame, in the stage after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (VIS.isEmpty() && BURSTS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Centres are offset by this camera position below, so every vertex is camera-relative.
        Vec3 cam = event.getCamera().m_90583_();
        Matrix4f m = event.getPoseStack().m_85850_().m_252922_();
        float partial = event.getPartialTick();
        long now = System.currentTimeMillis();
        // Animation time in seconds, wrapped every 100 s to keep float precision in the sine
        // arguments.
        float t = (now % 100_000L) / 1000f;

        RenderSystem.enableBlend();
        // Additive blending (source alpha, one) makes overlapping shells brighten. With the depth
        // mask off, they do not hide each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // CULL OFF: the shell is viewed from both sides (inside and out). Depth test stays on so
        // terrain properly occludes it.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        // Every shell and burst goes into this one quad buffer, which is drawn once at the end;
        // the GL state is restored after.
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        for (var en : VIS.entrySet()) {
            Entity e = mc.f_91073_.m_6815_(en.getKey());
            if (e == null) continue;
            Vis v = en.getValue();
            // Interpolated entity position at mid-height, taken relative to the camera.
            Vec3 c = e.m_20318_(partial).m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(cam);
            float age = (now - v.startMs) / 1000f;
            // Quick inflate-and-settle on spawn.
            float grow = age < 0.12f ? 0.3f + (age / 0.12f) * 0.8f
                    : age < 0.30f ? 1.1f - ((age - 0.12f) / 0.18f) * 0.1f : 1f;
            // Linear fade after a soft end: 150 ms in gives 0.5. A shell past FADE_MS is skipped
            // here even before the tick removes it.
            float fade = v.endMs >= 0 ? Mth.m_14036_(1f - (now - v.endMs) / (float) FADE_MS, 0, 1) : 1f;
            if (fade <= 0) continue;
            // Adds a ±1.5% breathing pulse at 9 rad/s on top of the grow factor.
            float r = (float) radius(e) * grow * (1f + 0.015f * Mth.m_14031_(t * 9f));
            shell(buf, m, c, r, v, t, now, fade);
        }

        for (Burst b : BURSTS) {
            // Burst progress runs from 0 to 1 and is eased out: p 0.5 gives 0.75, so a radius-4
            // burst is at 3. Alpha falls linearly, and the radius never drops below 0.5.
            float p = Mth.m_14036_((now - b.startMs) / (float) BURST_MS, 0, 1);
            float eased = 1f - (1f - p) * (1f - p); // fast expansion
            float r = Math.max(0.5f, b.radius * eased);
            float a = 1f - p;
            Vec3 c = b.center.m_82546_(cam);
            sphere(buf, m, c, r, b.color, 0.12f * a, 0.7f * a, 16, 28);
            // The inner white sphere sits at 0.6 of the radius, and its fill alpha falls with the
            // square of a, so it fades faster than the outer one.
            sphere(buf, m, c, r * 0.6f, 0xFFFFFF, 0.25f * a * a, 0.3f * a, 12, 20);
        }

        BufferUploader.m_231202_(buf.m_231175_());
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /** Energy shell; ripples flare where each hit struck, and it turns red and flickers when low. */
    private static void shell(BufferBuilder buf, Matrix4f m, Vec3 c, float radius,
                              Vis v, float t, long now, float fade) {
        // Danger ramps from 0 at hp 0.4 to 1 at hp 0. At hp 0.2 it is 0.5, which gives a flicker
        // of 28 rad/s and shifts the colour 40% toward red.
        float danger = Mth.m_14036_((0.4f - v.hp) / 0.4f, 0f, 1f);
        float flicker = danger > 0 ? 0.75f + 0.25f * Mth.m_14031_(t * (18f + danger * 20f)) : 1f;
        int rgb = lerpColor(v.color, 0xFF3A2A, danger * 0.8f);
        float cr = ((rgb >> 16) & 0xFF) / 255f, cg = ((rgb >> 8) & 0xFF) / 255f, cb = (rgb & 0xFF) / 255f;

        // 18 latitude stacks by 32 slices make 576 quads per shell each frame.
        int stacks = 18, slices = 32;
        EnergyDraw.Grid grid = EnergyDraw.grid(stacks, slices);
        // Caustic field: slowly drifting so the energy never sits frozen.
        double[] waveT = new double[stacks + 1];
        // Wave factors are computed once per row and once per column. Each vertex multiplies its
        // row value by its column value, which gives a drifting grid pattern.
        for (int i = 0; i <= stacks; i++) waveT[i] = Math.sin(grid.theta[i] * 9.0 - t * 4.0);
        double[] waveP = new double[slices + 1];
        for (int j = 0; j <= slices; j++) waveP[j] = Math.sin(grid.phi[j] * 7.0 + t * 2.5);

        // Each quad's corners go in order (i,j), (i,j+1), (i+1,j+1), (i+1,j). Neighbouring quads
        // share edge positions, but shared vertices are recomputed for each quad.
        for (int i = 0; i < stacks; i++) {
            for (int j = 0; j < slices; j++) {
                shellVertex(buf, m, c, radius, grid, i, j, waveT, waveP, v, now, cr, cg, cb, fade * flicker);
                shellVertex(buf, m, c, radius, grid, i, j + 1, waveT, waveP, v, now, cr, cg, cb, fade * flicker);
                shellVertex(buf, m, c, radius, grid, i + 1, j + 1, waveT, waveP, v, now, cr, cg, cb, fade * flicker);
                shellVertex(buf, m, c, radius, grid, i + 1, j, waveT, waveP, v, now, cr, cg, cb, fade * flicker);
            }
        }
    }

    private static void shellVertex(BufferBuilder buf, Matrix4f m, Vec3 c, float radius,
                                    EnergyDraw.Grid grid, int ti, int pj,
                                    double[] waveT, double[] waveP, Vis v, long now,
                                    float r, float g, float b, float fade) {
        // The unit normal comes from latitude theta and longitude phi. The vertex is that normal
        // scaled by the radius around the camera-relative centre.
        double cosT = grid.cosT[ti];
        double nx = cosT * grid.cosP[pj], ny = grid.sinT[ti], nz = cosT * grid.sinP[pj];
        double x = c.f_82479_ + nx * radius, y = c.f_82480_ + ny * radius, z = c.f_82481_ + nz * radius;
        double len = Math.sqrt(x * x + y * y + z * z);
        // Fresnel rim: silhouette reads brighter everywhere (both sides are drawn).
        double facing = len < 1.0E-4 ? 1 : Math.abs((nx * x + ny * y + nz * z) / len);
        double edge = 1.0 - facing;
        double wave = waveT[ti] * waveP[pj];
        // Base alpha 0.07, plus up to 0.50 at the rim, plus up to 0.05 from the positive half of
        // the caustic wave.
        double alpha = 0.07 + 0.50 * edge * edge + 0.05 * Math.max(0, wave);
        double white = 0;

        for (Hit h : v.hits) {
            float age = (now - h.ms) / (float) HIT_MS;
            if (age >= 1f) continue;
            // When/where the ripple passes: expanding arc of angular radius, fading in time.
            // (dot clamped into acos range — float rounding can push it past ±1 and → NaN.)
            double cos = Mth.m_14008_(nx * h.dir.f_82479_ + ny * h.dir.f_82480_ + nz * h.dir.f_82481_, -1, 1);
            // Angular distance, in radians, between this vertex and the impact direction.
            double ang = Math.acos(cos);
            // The arc sweeps 1.6 rad over the hit's lifetime. At age 0.5 the ring sits 0.8 rad
            // from the impact, at half strength.
            double ringAt = age * 1.6; // angle the arc sweeps
            double d = ang - ringAt;
            double ring = Math.exp(-(d * d) / 0.025) * (1.0 - age);
            // The core is a bright spot at the impact itself, gone by a third of the lifetime.
            double core = Math.exp(-(ang * ang) / 0.05) * Math.max(0, 1.0 - age * 3);
            alpha += ring * 0.55 + core * 0.7;
            // Keeps the strongest whitening among all hits rather than summing them, while alpha
            // does sum.
            white = Math.max(white, core + ring * 0.5);
        }

        // fade, which already includes the flicker, scales alpha before the clamp. White pulls
        // each colour channel toward 1, so a full-strength hit core draws pure white.
        float a = (float) Mth.m_14008_(alpha * fade, 0, 1);
        float w = (float) Mth.m_14008_(white, 0, 1);
        buf.m_252986_(m, (float) x, (float) y, (float) z)
                .m_85950_(r + (1 - r) * w, g + (1 - g) * w, b + (1 - b) * w, a).m_5752_();
    }

    private static void sphere(BufferBuilder buf, Matrix4f m, Vec3 c, float radius, int rgb,
                               float alpha, float rim, int stacks, int slices) {
        EnergyDraw.sphereRaw(buf, m, c, radius, rgb, alpha, rim, stacks, slices);
    }

    /**
     * Per-channel linear blend of two 0xRRGGBB colours. k 0 gives a, k 1 gives b, and any alpha
     * byte is dropped.
     */
    private static int lerpColor(int a, int b, float k) {
        int r = (int) Mth.m_14179_(k, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.m_14179_(k, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.m_14179_(k, a & 0xFF, b & 0xFF);
        return (r << 16) | (g << 8) | bl;
    }

    // ---- HUD: own-barrier status bar ----

    private static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn while the checked options flag is set or when there is no local player.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
        long now = System.currentTimeMillis();
        Font font = mc.f_91062_;
        int cx = width / 2;
        int cy = height / 2;

        // The charge ring shows only before the session starts; once the session is active, the
        // health bar takes its place.
        if (charging && !active) {
            // Charge-up: a ring filling around the crosshair + a small label.
            float p = Mth.m_14036_((now - chargeStartMs) / (float) chargeTotalMs, 0, 1);
            int dots = 36, radius = 14;
            PanelRenderer.batch(g, () -> {
                for (int i = 0; i < dots; i++) {
                    // Dots start at the top (−π/2) and run clockwise on screen, since y grows
                    // downward. At p 0.5, dots 0 to 17 are lit.
                    double a = -Math.PI / 2 + (Math.PI * 2 * i / dots);
                    int x = cx + (int) Math.round(Math.cos(a) * radius);
                    int y = cy + (int) Math.round(Math.sin(a) * radius);
                    boolean on = i < p * dots;
                    g.m_280509_(x - 1, y - 1, x + 1, y + 1, on ? 0xFF8FE3FF : 0x60FFFFFF);
                }
            });
            g.m_280653_(font, Component.m_237115_("evsatec.barrier.charging"),
                    cx, cy + radius + 6, p >= 1 ? 0xFFFFFFFF : 0xFF8FE3FF);
            return;
        }
        if (!active) {
            return;
        }

        // hp counts as full when no shell is stored yet for the player.
        Vis v = VIS.get(mc.f_91074_.m_19879_());
        float hp = v != null ? v.hp : 1f;
        int w = 120;
        int x0 = cx - w / 2;
        int y = (int) (height * 0.64f);
        // Bar colour is blue above 0.6 and orange above 0.3; below that it alternates red and
        // white every 120 ms.
        int color = hp > 0.6f ? 0xFF8FE3FF : hp > 0.3f ? 0xFFFFB347
                : (now / 120 % 2 == 0 ? 0xFFFF4D3A : 0xFFFFFFFF);
        g.m_280509_(x0 - 2, y - 2, x0 + w + 2, y + 8, 0xC0101820);
        // The fill is proportional to hp: 0.5 gives 60 of the 120 pixels.
        g.m_280509_(x0, y, x0 + (int) (w * Mth.m_14036_(hp, 0, 1)), y + 6, color);
        // Max-duration countdown underneath.
        float time = Mth.m_14036_(1f - (now - selfStartMs) / (float) selfMaxMs, 0, 1);
        // Shrinks with elapsed time: 2500 ms into a 5000 ms session draws 60 pixels.
        g.m_280509_(x0, y + 9, x0 + (int) (w * time), y + 10, 0xB0FFFFFF);
        // The hint is filled with the display names of the block and action keys.
        Component hint = Component.m_237110_("evsatec.barrier.hint",
                new Object[]{KeyBinds.BLOCK_KEY.m_90863_(), KeyBinds.ACTION_KEY.m_90863_()});
        g.m_280653_(font, hint, cx, y + 14, 0xFFE0F4FF);
    }

    /**
     * Clears the session id, the active and charging flags, and all shells and bursts.
     */
    private static void reset() {
        active = false;
        sessionId = -1;
        charging = false;
        VIS.clear();
        BURSTS.clear();
    }

    /**
     * Logout and respawn clone both drop the state, since stored entity ids may no longer refer to
     * the same entities.
     */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        reset();
    }
}
