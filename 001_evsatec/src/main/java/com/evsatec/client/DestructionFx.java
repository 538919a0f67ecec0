/*
 * Turns server effect packets into client-only visuals: a charging orb over an entity, a sphere
 * that expands when the charge is released, white-out fades, a purple fog and vignette, and
 * ambient effects in realm levels. handle() writes the shared static state (charge, wave and the
 * two fade timestamps), and every other handler reads that state. The tick handler spawns
 * particles and expires stale state by wall-clock time, while the fog, overlay and level-render
 * handlers redraw from the same fields each frame. A release packet normally follows a charge and
 * consumes it, but it also works alone by using the packet's coordinates. hakai() is a separate
 * one-shot particle burst.
 */
package com.evsatec.client;

import com.evsatec.client.particle.DebrisParticle;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.RealmFxS2C;
import com.evsatec.net.UiFxS2C;
import com.evsatec.util.RealmKeys;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client-side presentation of the destruction sequence: the energy charge that
 * hovers over the caster, the expanding destruction sphere, the hakai burst,
 * and the realm's dark fog, sky orb and ambient particles.
 *
 * <p>Animations are driven by wall-clock time rather than ticks.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class DestructionFx {

    /**
     * Packed 0xRRGGBB colours shared by the particles, spheres and rings; alpha is supplied
     * separately wherever they are drawn.
     */
    private static final int PURPLE = 0xA640FF;
    private static final int DEEP = 0x4A0E8C;
    private static final int ORANGE = 0xFF7A2E;

    /**
     * Charge state from a type 0 packet. pos is where the charge began, and the orb follows the
     * entity with this id while that entity can be found.
     */
    private static final class Charge {
        int entityId;
        Vec3 pos;
        float radius;
        long startMs;
        long durationMs;
    }

    /**
     * Release state from a type 1 packet. groundY is the height where the shockwave rings are
     * drawn beneath the sphere.
     */
    private static final class Wave {
        Vec3 center;
        double groundY;
        float radius;
        long startMs;
        long durationMs;
    }

    @Nullable private static Charge charge;
    @Nullable private static Wave wave;
    /**
     * Fade timestamps use -1 for inactive; the overlay only treats values above zero as running.
     */
    private static long fadeOutMs = -1;
    private static long fadeInMs = -1;
    /**
     * Default fade-in length; packet types 3 and 4 overwrite it with 1800 and 1100 ms.
     */
    private static long fadeInLength = 1500;

    private DestructionFx() {}

    // ------------------------------------------------------------------ packets

    /** HUD overlay: the dark vignette and the white-out transitions. */
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) ->
            renderOverlay(graphics, width, height);

    /** Applies a realm effect packet. */
    public static void handle(RealmFxS2C msg) {
        // Timing uses wall-clock milliseconds, so the animations keep advancing while the game is
        // paused.
        Minecraft mc = Minecraft.m_91087_();
        long now = System.currentTimeMillis();
        switch (msg.type) {
            case 0 -> {
                // Charge begins.
                Charge c = new Charge();
                c.entityId = msg.entityId;
                c.pos = new Vec3(msg.x, msg.y, msg.z);
                c.radius = msg.radius;
                c.startMs = now;
                // Packet ticks are converted at 50 ms each, with a 500 ms floor: 40 ticks gives
                // 2000 ms, and 5 ticks gives 250, which is raised to 500.
                c.durationMs = Math.max(500, msg.ticks * 50L);
                charge = c;
            }
            case 1 -> {
                // The charge is released as an expanding sphere.
                Wave w = new Wave();
                Charge c = charge;
                // With a live charge, the sphere centres 3 blocks below the orb's current position
                // (partial tick 0). Without one, it uses the packet's coordinates.
                w.center = c != null ? orbPos(mc, c, 0).m_82492_(0, 3, 0) : new Vec3(msg.x, msg.y, msg.z);
                // The ground scan starts one block above the caster's stored feet, or at the
                // packet's y. If no ground is found, the fallback is 3 below the packet's y.
                w.groundY = groundY(mc.f_91073_, w.center.f_82479_, c != null ? c.pos.f_82480_ + 1 : msg.y,
                        w.center.f_82481_, msg.y - 3);
                w.radius = msg.radius;
                w.startMs = now;
                w.durationMs = Math.max(250, msg.ticks * 50L);
                wave = w;
                // Dropping the charge stops the orb from rendering and makes darkness() switch to
                // the wave branch.
                charge = null;
                // Only players within radius + 32 of the centre get the shake and optional flash;
                // with radius 20, that means within 52 blocks.
                if (mc.f_91074_ != null && mc.f_91074_.m_20182_().m_82554_(w.center) < msg.radius + 32) {
                    ChargeClient.shake(1.2f, 20);
                    if (GalaxyConfig.client().uiScreenFlash) UiFxClient.flash(0.6f, 10);
                }
            }
            case 2 -> {
                // Fade the screen out to white.
                fadeOutMs = now;
                // Clearing fadeInMs is not needed for priority, because the overlay checks
                // fadeOutMs first. It stops a finished fade-out from handing over to an old
                // fade-in.
                fadeInMs = -1;
                ChargeClient.shake(1.5f, 12);
            }
            case 3 -> {
                // Arrival: fade back in from white.
                clearWorldFx();
                fadeOutMs = -1;
                fadeInMs = now;
                fadeInLength = 1800;
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12287_, 0.6f, 0.35f));
            }
            case 4 -> {
                clearWorldFx();
                fadeOutMs = -1;
                fadeInMs = now;
                fadeInLength = 1100;
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11738_, 1f, 0.8f));
            }
            case 5 -> {
                // Clear the world effects without a fade.
                clearWorldFx();
                fadeOutMs = -1;
            }
            // Unknown packet types are ignored.
            default -> { }
        }
    }

    private static void clearWorldFx() {
        charge = null;
        wave = null;
    }

    // ---------------------------------------------------------------- hakai burst

    static void hakai(UiFxS2C msg, boolean self) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        RandomSource random = level.m_213780_();
        // Strength above 1.5 selects the larger variant: bigger glow, star and rings, and four
        // bolts instead of two.
        boolean god = msg.strength > 1.5f;

        // Burst: a purple glow with a white centre, two rings, inward-drawn
        // sparks and a few energy bolts.
        ParticleFx.glow(level, msg.x, msg.y, msg.z, god ? 2.6f : 2.0f, PURPLE);
        ParticleFx.glow(level, msg.x, msg.y, msg.z, 1.0f, 0xFFFFFF);
        ParticleFx.star(level, msg.x, msg.y, msg.z, god ? 2.0f : 1.6f, 0xE9C9FF);
        ParticleFx.ring(level, msg.x, msg.y, msg.z, UiFxClient.forward(msg.yaw),
                god ? 2.8 : 2.2, PURPLE);
        ParticleFx.ring(level, msg.x, msg.y, msg.z, UiFxClient.UP, god ? 2.0 : 1.5, DEEP);
        // Each spark starts on a shell 1.2 to 2.0 blocks from the centre, in a random direction.
        // Its velocity is that direction times -0.18, so it moves toward the centre; every third
        // spark (i = 0, 3, 6...) is white.
        for (int i = 0; i < (ParticleFx.reduced() ? 8 : 18); i++) {
            Vec3 d = new Vec3(random.m_188583_(), random.m_188583_(),
                    random.m_188583_()).m_82541_();
            double r = 1.2 + random.m_188500_() * 0.8;
            ParticleFx.spark(level, msg.x + d.f_82479_ * r, msg.y + d.f_82480_ * r, msg.z + d.f_82481_ * r,
                    -d.f_82479_ * 0.18, -d.f_82480_ * 0.18, -d.f_82481_ * 0.18,
                    (i % 3 == 0) ? 0xFFFFFF : PURPLE);
        }
        // Bolts are skipped entirely in minimal mode, while the glow, rings and sparks above are
        // only thinned in reduced mode.
        if (!ParticleFx.minimal()) {
            for (int i = 0; i < (god ? 4 : 2); i++) {
                Vec3 d = new Vec3(random.m_188583_(), random.m_188583_() * 0.6,
                        random.m_188583_());
                ParticleFx.bolt(level, msg.x, msg.y, msg.z, d, 1.5 + random.m_188500_() * 1.5, 0xD9A6FF);
            }
        }

        // Only the player the packet is about gets the popup and the small shake; everyone else
        // sees just the particles.
        if (self) {
            ClientConfig cfg = GalaxyConfig.client();
            UiFxClient.showPopup(cfg, Component.m_237115_("evsatec.hakai.popup"),
                    0xC77DFF, god ? 1.9f : 1.6f, 20);
            ChargeClient.shake(0.5f, 6);
        }
    }

    // ------------------------------------------------------------- per-tick state

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase, so the work is not doubled.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Without a level or player the charge and wave are dropped, but the fades are kept;
        // logging out resets those as well.
        if (level == null || mc.f_91074_ == null) {
            clearWorldFx();
            return;
        }
        // Nothing spawns while the game is paused.
        if (mc.m_91104_()) return;
        long now = System.currentTimeMillis();
        RandomSource random = level.m_213780_();
        boolean minimal = ParticleFx.minimal();

        Charge c = charge;
        if (c != null) {
            // A charge with no release packet is discarded 4 s after its planned duration ends.
            if (now > c.startMs + c.durationMs + 4000) {
                charge = null;
            } else {
                // p is charge progress from 0 to 1; for example, 1000 ms into a 2000 ms charge
                // gives 0.5.
                float p = Mth.m_14036_((now - c.startMs) / (float) c.durationMs, 0, 1);
                Vec3 orb = orbPos(mc, c, 0);
                // Spiraling energy + lightning converge inward on the ball.
                if (!minimal) {
                    for (int i = 0; i < (ParticleFx.reduced() ? 2 : 5); i++) {
                        Vec3 d = new Vec3(random.m_188583_(), random.m_188583_() * 0.7,
                                random.m_188583_()).m_82541_();
                        // Sparks start 5 to 13 blocks from the orb and move inward at 0.45 per
                        // tick along their direction, which produces the converging spiral.
                        double r = 5 + random.m_188500_() * 8;
                        ParticleFx.spark(level, orb.f_82479_ + d.f_82479_ * r, orb.f_82480_ + d.f_82480_ * r,
                                orb.f_82481_ + d.f_82481_ * r, -d.f_82479_ * 0.45, -d.f_82480_ * 0.45,
                                -d.f_82481_ * 0.45, (i % 2 == 0) ? PURPLE : 0xFFFFFF);
                    }
                    // The bolt chance per tick grows from 35% at the start to 75% at full charge,
                    // and bolt length grows from 2 to 7.
                    if (random.m_188501_() < 0.35f + 0.4f * p) {
                        Vec3 d = new Vec3(random.m_188583_(), random.m_188583_(),
                                random.m_188583_());
                        ParticleFx.bolt(level, orb.f_82479_, orb.f_82480_, orb.f_82481_, d,
                                2.0 + 5.0 * p, random.m_188499_() ? 0xD9A6FF : 0xFFFFFF);
                    }
                    // Dust ring and floating debris at the caster's feet,
                    // growing with the charge.
                    if (mc.f_91073_.m_46467_() % 4 == 0) {
                        Vec3 feet = c.pos;
                        BlockPos ground = ParticleFx.groundBelow(level, feet.f_82479_,
                                feet.f_82480_ + 1, feet.f_82481_);
                        if (ground != null) {
                            double top = ParticleFx.surfaceY(level, ground) + 0.02;
                            UiFxClient.dustRing(level, feet.f_82479_, top, feet.f_82481_, 10, 0.2 + 0.3 * p);
                            ParticleFx.debris(level, ground,
                                    feet.f_82479_ + random.m_188583_() * 4, top,
                                    feet.f_82481_ + random.m_188583_() * 4, 0,
                                    0.05 + random.m_188500_() * 0.08, 0, DebrisParticle.Mode.FLOAT);
                        }
                    }
                }
                // Ground rumble: proximity-scaled shake while you're close.
                double d = mc.f_91074_.m_20182_().m_82554_(orb);
                // The rumble is checked every third tick and still runs in minimal mode. At p = 1
                // and half the radius away, the strength is 0.75 × 0.5 + 0.05 = 0.425.
                if (d < c.radius && mc.f_91073_.m_46467_() % 3 == 0) {
                    ChargeClient.shake((0.15f + 0.6f * p) * (float) (1 - d / c.radius) + 0.05f, 4);
                }
            }
        }

        // The 2500 ms grace after expansion matches the fade window used when the sphere is
        // rendered, so the wave is dropped once it has fully faded.
        if (wave != null && now > wave.startMs + wave.durationMs + 2500) wave = null;
        // A fade-out that never receives an arrival packet is cleared after 5 s, so the screen
        // does not stay white.
        if (fadeOutMs > 0 && now - fadeOutMs > 5000) fadeOutMs = -1;

        // Realm atmosphere: rising sparks around the player, floating debris
        // and distant lightning.
        if (RealmKeys.isRealm(level) && !minimal) {
            Vec3 at = mc.f_91074_.m_20182_();
            // Per tick, 1 or 3 sparks spawn around the player (about ±10 horizontally, -1 to +5
            // vertically). They drift upward, and 60% of them are orange.
            for (int i = 0; i < (ParticleFx.reduced() ? 1 : 3); i++) {
                double x = at.f_82479_ + random.m_188583_() * 10;
                double z = at.f_82481_ + random.m_188583_() * 10;
                double y = at.f_82480_ + random.m_188500_() * 6 - 1;
                ParticleFx.spark(level, x, y, z, random.m_188583_() * 0.01,
                        0.03 + random.m_188500_() * 0.04, random.m_188583_() * 0.01,
                        random.m_188501_() < 0.6f ? ORANGE : PURPLE);
            }
            // Debris drifts up from the ground nearby.
            if (level.m_46467_() % 10 == 0) {
                double x = at.f_82479_ + random.m_188583_() * 12;
                double z = at.f_82481_ + random.m_188583_() * 12;
                BlockPos ground = ParticleFx.groundBelow(level, x, at.f_82480_ + 4, z);
                if (ground != null) {
                    ParticleFx.debris(level, ground, x,
                            ParticleFx.surfaceY(level, ground) + 0.1, z, 0,
                            0.03 + random.m_188500_() * 0.05, 0, DebrisParticle.Mode.FLOAT);
                }
            }
            // With a 2% chance per tick, a 30-block bolt falls from a point 60 blocks away and 40
            // blocks up, in a random direction around the player.
            if (random.m_188501_() < 0.02f) {
                double a = random.m_188500_() * Math.PI * 2;
                double x = at.f_82479_ + Math.cos(a) * 60;
                double z = at.f_82481_ + Math.sin(a) * 60;
                ParticleFx.bolt(level, x, at.f_82480_ + 40, z,
                        new Vec3(random.m_188583_() * 0.3, -1, random.m_188583_() * 0.3),
                        30, 0xD9A6FF);
            }
        }
    }

    /**
     * Walks down one block at a time for at most 24 blocks and returns the surface height of the
     * first block the shape test accepts. It returns fallback when there is no level or nothing is
     * found.
     */
    private static double groundY(@Nullable ClientLevel level, double x, double y, double z, double fallback) {
        if (level == null) return fallback;
        BlockPos.MutableBlockPos pos = BlockPos.m_274561_(x, y, z).m_122032_();
        for (int i = 0; i < 24; i++) {
            if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) {
                return ParticleFx.surfaceY(level, pos.m_7949_());
            }
            pos.m_122184_(0, -1, 0);
        }
        return fallback;
    }

    /**
     * Follows the entity while it can be looked up by id, placing the orb its height plus 1.6
     * above its position. Otherwise the orb stays 5 blocks above the stored start point. Ticks
     * pass 0 as partialTick, and rendering passes the frame's partial tick for smooth motion.
     */
    private static Vec3 orbPos(Minecraft mc, Charge c, float partialTick) {
        Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(c.entityId);
        if (e == null) return c.pos.m_82520_(0, 5, 0);
        Vec3 p = e.m_20318_(partialTick);
        return p.m_82520_(0, e.m_20206_() + 1.6, 0); // hover over the head
    }

    // ------------------------------------------------------------------ fog/world

    /**
     * 0..1 darkness scalar near the effect: it ramps up with the charge, and
     * an active sphere keeps it heavy until shortly after it has expanded.
     */
    private static float darkness(Minecraft mc) {
        // The charge branch takes precedence over the wave branch. Each is cut off beyond its
        // radius + 16 from the player.
        if (mc.f_91074_ == null) return 0;
        long now = System.currentTimeMillis();
        Charge c = charge;
        if (c != null) {
            if (mc.f_91074_.m_20182_().m_82554_(c.pos) > c.radius + 16) return 0;
            // The value ramps to at most 0.85: 1000 ms into a 2000 ms charge gives 0.425.
            return 0.85f * Mth.m_14036_((now - c.startMs) / (float) c.durationMs, 0, 1);
        }
        Wave w = wave;
        if (w != null) {
            if (mc.f_91074_.m_20182_().m_82554_(w.center) > w.radius + 16) return 0;
            float t = (now - w.startMs) / (float) (w.durationMs + 1500);
            // The darkness is a step, not a ramp: it stays at 0.9 until 1500 ms after expansion
            // ends, then drops straight to 0.
            return t < 1f ? 0.9f : 0f;
        }
        return 0;
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        float d = darkness(Minecraft.m_91087_());
        if (d <= 0) return;
        // Each channel moves toward a dark purple (0.22, 0.03, 0.32) in proportion to d; at d = 0
        // the handler has already returned.
        event.setRed(Mth.m_14179_(d, event.getRed(), 0.22f));
        event.setGreen(Mth.m_14179_(d, event.getGreen(), 0.03f));
        event.setBlue(Mth.m_14179_(d, event.getBlue(), 0.32f));
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        float d = darkness(Minecraft.m_91087_());
        if (d <= 0) return;
        float far = event.getFarPlaneDistance();
        // The far plane is pulled toward at most 40 and the near plane toward 0, so heavy darkness
        // closes the fog in. Forge only applies these values when the event is cancelled.
        event.setFarPlaneDistance(Mth.m_14179_(d, far, Math.min(far, 40f)));
        event.setNearPlaneDistance(Mth.m_14179_(d, event.getNearPlaneDistance(), 0f));
        event.setCanceled(true);
    }

    // ----------------------------------------------------------- overlay (2D UI)

    private static void renderOverlay(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        long now = System.currentTimeMillis();

        // Eerie purple vignette pressing in while the area is dark.
        float d = darkness(mc);
        // The vignette is skipped during a fade-out so the white-out is not tinted. Its alpha is d
        // × 110, so 0.85 gives 93.
        if (d > 0.02f && fadeOutMs < 0) {
            int a = (int) (d * 110);
            // Each band is a fifth of the screen height, and at least 8 pixels. The top band fades
            // from the tinted colour at the edge to zero alpha inward, and the bottom band mirrors
            // it.
            int edge = Math.max(8, height / 5);
            g.m_280024_(0, 0, width, edge, (a << 24) | 0x3A0A66, 0x3A0A66);
            g.m_280024_(0, height - edge, width, height, 0x3A0A66, (a << 24) | 0x3A0A66);
        }

        // White-out: ramps up after a collapse, or fades away after an arrival.
        float alpha = 0f;
        if (fadeOutMs > 0) {
            // The fade-out reaches full white 450 ms after it starts and holds there until an
            // arrival packet or the 5 s tick timeout.
            alpha = Mth.m_14036_((now - fadeOutMs) / 450f, 0, 1);
        } else if (fadeInMs > 0) {
            // The fade-in alpha is 1 - t², so the screen stays bright before clearing quickly;
            // halfway through (t = 0.5), alpha is 0.75. This render path also resets fadeInMs once
            // t reaches 1.
            float t = (now - fadeInMs) / (float) fadeInLength;
            if (t >= 1f) fadeInMs = -1;
            else alpha = 1f - t * t;
        }
        // Below 0.004, alpha × 255 truncates to zero, so nothing is drawn.
        if (alpha > 0.004f) {
            int a = (int) (alpha * 255);
            g.m_280509_(0, 0, width, height, (a << 24) | 0xF4E9FF);
        }
    }

    // ------------------------------------------------------------- 3D (sphere)

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // In the realm, a large energy orb is drawn in the sky.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // The sky stage only draws the realm orb and returns; the charge and wave are drawn
            // later, after translucent blocks.
            if (RealmKeys.isRealm(mc.f_91073_)) renderSkyOrb(event, mc);
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Charge c = charge;
        Wave w = wave;
        if (c == null && w == null) return;

        // Positions are made camera-relative by subtracting the camera position, because the pose
        // matrix is used as is.
        Vec3 cam = event.getCamera().m_90583_();
        Matrix4f m = event.getPoseStack().m_85850_().m_252922_();
        long now = System.currentTimeMillis();
        float partial = event.getPartialTick();

        // begin() and end() must bracket the single QUADS buffer; every sphere and ring is added
        // to it and uploaded in one call.
        begin();
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        if (c != null) {
            float p = Mth.m_14036_((now - c.startMs) / (float) c.durationMs, 0, 1);
            // Orb hovers over the caster's head and follows them.
            Vec3 orb = orbPos(mc, c, partial).m_82546_(cam);
            // A ±8% pulse cycles about every 377 ms (2π × 60). The radius grows from 0.4 to 3.8 as
            // p goes from 0 to 1.
            float pulse = 1f + 0.08f * (float) Math.sin(now / 60.0);
            float r = (0.4f + 3.4f * p) * pulse;
            // Outer haze, purple body and a white core.
            sphere(buf, m, orb, r * 1.9f, DEEP, 0.1f, 0.35f, 12, 18);
            sphere(buf, m, orb, r, PURPLE, 0.35f, 0.55f, 14, 20);
            sphere(buf, m, orb, r * 0.45f, 0xFFFFFF, 0.8f, 0.2f, 10, 14);
        }
        if (w != null) {
            float t = Mth.m_14036_((now - w.startMs) / (float) w.durationMs, 0, 1);
            float after = Math.max(0, (now - w.startMs - w.durationMs) / 2500f);
            // Fast at first, then settling.
            float eased = 1f - (1f - t) * (1f - t);
            float r = Math.max(1f, w.radius * eased);
            // Once expansion ends, fade falls linearly from 1 to 0 over 2500 ms, matching when the
            // tick handler drops the wave.
            float fade = Mth.m_14036_(1f - after, 0, 1);
            Vec3 center = w.center.m_82546_(cam);
            // Soft inky sphere + a hot luminous rim.
            sphere(buf, m, center, r, PURPLE, 0.07f * fade, 0.55f * fade, 20, 40);
            sphere(buf, m, center, r * 0.97f, DEEP, 0.1f * fade, 0.2f * fade, 16, 32);
            // Shockwave front on the ground below the sphere.
            Vec3 ground = new Vec3(w.center.f_82479_, w.groundY, w.center.f_82481_).m_82546_(cam);
            // The bright orange band covers 0.93r to 1.01r; the fainter fill covers 0.5 out to
            // 0.93r.
            ring(buf, m, ground, r * 0.93f, r * 1.01f, ORANGE, 0.75f * fade, 64);
            ring(buf, m, ground, 0.5f, r * 0.93f, 0xFF3A10, 0.16f * fade, 64);
        }

        BufferUploader.m_231202_(buf.m_231175_());
        end();
    }

    private static void renderSkyOrb(RenderLevelStageEvent event, Minecraft mc) {
        Matrix4f m = event.getPoseStack().m_85850_().m_252922_();
        // Kept inside the far plane so it isn't clipped.
        float far = Math.max(64f, mc.f_91063_.m_172790_() * 0.7f);
        float distance = Math.min(380f, far);
        // The direction vector is not offset by the camera, so the orb keeps a fixed place in the
        // view like a sky object.
        Vec3 dir = new Vec3(0.35, 0.45, -0.82).m_82541_().m_82490_(distance);
        // Sizes below are for a distance of 380.
        float scale = distance / 380f;
        long now = System.currentTimeMillis();
        float pulse = 1f + 0.03f * (float) Math.sin(now / 400.0);

        begin();
        // Depth testing is off so the orb always draws over the sky. Because begin() also turns
        // off depth writes, world geometry drawn later can still cover it.
        RenderSystem.disableDepthTest();
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        sphere(buf, m, dir, 110f * scale * pulse, DEEP, 0.08f, 0.3f, 12, 24);
        sphere(buf, m, dir, 62f * scale * pulse, PURPLE, 0.45f, 0.6f, 16, 28);
        sphere(buf, m, dir, 30f * scale, 0xFFD2A6, 0.7f, 0.2f, 12, 20);
        BufferUploader.m_231202_(buf.m_231175_());
        RenderSystem.enableDepthTest();
        end();
    }

    private static void begin() {
        RenderSystem.enableBlend();
        // Additive blending: colours add to what is behind them, so overlapping shells brighten
        // instead of hiding each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Culling is disabled so the sphere's inner faces remain visible when the camera is inside
        // it. Depth writes are off so transparent shells do not hide those behind them.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
    }

    /**
     * Restores the state set by begin(), so each call to begin() must be followed by a call to
     * end().
     */
    private static void end() {
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    private static void sphere(BufferBuilder buf, Matrix4f m, Vec3 c, float radius, int rgb,
                               float alpha, float rim, int stacks, int slices) {
        EnergyDraw.sphereRaw(buf, m, c, radius, rgb, alpha, rim, stacks, slices);
    }

    private static void ring(BufferBuilder buf, Matrix4f m, Vec3 c, float inner, float outer,
                             int rgb, float alpha, int segments) {
        // Unpacks 0xRRGGBB into floats: ORANGE 0xFF7A2E gives r = 1.0, g ≈ 0.478 and b ≈ 0.180.
        float r = (rgb >> 16 & 0xFF) / 255f;
        float g = (rgb >> 8 & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        // The ring is lifted 0.05 above the ground height so it does not z-fight with the block
        // surface.
        float y = (float) c.f_82480_ + 0.05f;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2 * i / segments;
            double a1 = Math.PI * 2 * (i + 1) / segments;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // Each segment adds one quad from the inner to the outer radius; the inner edge has
            // 30% of the alpha, so the band fades inward.
            buf.m_252986_(m, (float) c.f_82479_ + c0 * inner, y, (float) c.f_82481_ + s0 * inner)
                    .m_85950_(r, g, b, alpha * 0.3f).m_5752_();
            buf.m_252986_(m, (float) c.f_82479_ + c1 * inner, y, (float) c.f_82481_ + s1 * inner)
                    .m_85950_(r, g, b, alpha * 0.3f).m_5752_();
            buf.m_252986_(m, (float) c.f_82479_ + c1 * outer, y, (float) c.f_82481_ + s1 * outer)
                    .m_85950_(r, g, b, alpha).m_5752_();
            buf.m_252986_(m, (float) c.f_82479_ + c0 * outer, y, (float) c.f_82481_ + s0 * outer)
                    .m_85950_(r, g, b, alpha).m_5752_();
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Unlike the null-level branch of the tick handler, this also resets both fades, so no
        // white-out carries into the next session.
        clearWorldFx();
        fadeOutMs = -1;
        fadeInMs = -1;
    }
}
