/*
 * Turns server rift messages into client-side visuals and sound: handle() records wall-clock
 * timestamps, durations and seeds into static fields, and every renderer and the tick handler
 * compares them with System.currentTimeMillis to work out fade progress. onRenderLevel draws the
 * 3D space sphere, either around the duel or as the sky inside the clash, and also draws the tear
 * portals, while the OVERLAY callback draws the 2D cracks, flashes, shards, timer bar and frame.
 * An end message only takes effect after a begin message with the same session id. Tears live in a
 * map keyed by session id and are pruned by the tick handler. Logout, clone and a missing level
 * reset the shared state.
 */
package com.evsatec.client;

import com.evsatec.client.hud.PanelRenderer;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.RiftS2C;
import com.evsatec.util.RealmKeys;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Client FX for the Rift clash: the screen-crack entrance and exit, the space sphere around the
 * duel (nebula field, streaks, stars, drifting crystals), the same space drawn as the sky inside
 * the clash, the screen frame, the fight timer bar, the falling shards on arrival, and the Space
 * Tear portals.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class RiftFx {

    /**
     * Ignores the gui and partialTick arguments and passes only the graphics context and screen
     * size on, because renderOverlay takes all of its timing from the static fields below.
     */
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height)
            -> renderOverlay(graphics, width, height);

    /**
     * Fade lengths used by strength(): the session ramps to full over IN_MS after begin, so 350 ms
     * in gives 0.5. After end it drops from 1 to 0 over OUT_MS, and strength() then clears the
     * session.
     */
    private static final long IN_MS = 700;
    private static final long OUT_MS = 650;

    // ---- state ----

    private static boolean active;
    /**
     * -1 means no session; end messages are applied only when their id equals this value.
     */
    private static int sessionId = -1;
    /**
     * Timestamps are epoch milliseconds. Starting them at -100000 makes now minus the timestamp
     * enormous, so every short window tested against it (title, shatter, flashes, shards) already
     * counts as over.
     */
    private static long startMs = -100000;
    /**
     * Negative while no exit is running; any value of 0 or more marks when the fade-out started
     * and blocks further end messages.
     */
    private static long exitMs = -1;

    /**
     * Ids of the two duelists, looked up in the client level each frame and tick; an id that
     * resolves to no entity is skipped.
     */
    private static int entityA;
    private static int entityB;

    /**
     * Start of the 600 ms crack burst in renderOverlay, set by both begin and end.
     */
    private static long shatterMs = -100000;
    private static long crackMs = -100000;
    /**
     * Starts at 1 and is at least 200 once a crack message arrives, so the progress division in
     * renderOverlay never divides by zero; fightMs and leaveTotalMs follow the same rule.
     */
    private static long crackTotalMs = 1;
    /**
     * True from a crack-begins message until arrive, back, cancel or the tick watchdog clears it.
     */
    private static boolean cracking;

    /**
     * Base time for the arrival flash, the falling shards and the timer bar; back and logout put
     * it back to the sentinel so all three stop.
     */
    private static long arriveMs = -100000;
    /**
     * Length of the fight in ms; the timer bar empties over this span after arriveMs.
     */
    private static long fightMs = 1;
    private static long leaveMs = -100000;
    private static long leaveTotalMs = 1;
    /**
     * Start of the 700 ms return flash.
     */
    private static long backMs = -100000;

    /**
     * Read by flashNow() to brighten the sky; arrive, back and random static snaps in the tick
     * each set a new start and strength.
     */
    private static long flashMs = -100000;
    private static float flashStrength;

    /**
     * Seeds the crack and shard layouts so a phase redraws the same pattern every frame; each
     * message type picks a different seed so entrance, exit, crack and leave patterns differ.
     */
    private static long seed;

    /**
     * Only static members; never instantiated.
     */
    private RiftFx() {}

    /**
     * True from a begin message until the fade-out ends or a reset clears it.
     */
    public static boolean active() {
        return active;
    }

    // ---- network ingress ----

    public static void handle(RiftS2C msg) {
        // Applies one server message to the shared state; all durations arrive as ticks and are
        // turned into milliseconds at 50 ms per tick.
        Minecraft mc = Minecraft.m_91087_();
        long now = System.currentTimeMillis();
        boolean flash = GalaxyConfig.client().uiScreenFlash;
        // Types 0 and 1 drive the session bubble, 2 to 6 the arrival chain, 7 and 8 the tears; any
        // other type is ignored.
        switch (msg.type) {
            // A new begin replaces the current session outright and clears exitMs, so a session
            // that is still fading out becomes fully active again.
            case 0 -> { // begin
                active = true;
                sessionId = msg.sessionId;
                startMs = now;
                exitMs = -1;
                entityA = msg.entityA;
                entityB = msg.entityB;
                shatterMs = now;
                // For example session 3 gives seed 93; the end message uses 100, so the two crack
                // bursts look different.
                seed = msg.sessionId * 31L;
                ChargeClient.shakeAlways(1.6f, 16);
                if (flash) UiFxClient.flash(0.9f, 10);
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11983_, 0.5f, 1.0f));
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11860_, 1.3f, 0.5f));
            }
            case 1 -> { // end
                // Ignores an end for another session, an end with no active session, and a
                // repeated end while already fading, so a duplicate message cannot restart the
                // fade.
                if (msg.sessionId != sessionId || !active || exitMs >= 0) break;
                exitMs = now;
                shatterMs = now;
                // The +7 offset keeps the exit burst from repeating the entrance pattern.
                seed = msg.sessionId * 31L + 7;
                ChargeClient.shakeAlways(1.2f, 12);
                if (flash) UiFxClient.flash(0.8f, 10);
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11983_, 0.8f, 1.0f));
            }
            // arrival chain
            case 2 -> { // crack begins
                cracking = true;
                crackMs = now;
                // For example 10 ticks give 500 ms; 2 ticks give 100 ms, raised to the 200 ms
                // floor.
                crackTotalMs = Math.max(200, msg.ticks * 50L);
                seed = msg.sessionId * 131L;
                ChargeClient.shakeAlways(0.9f, msg.ticks);
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11983_, 0.6f, 0.7f));
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11739_, 0.8f, 0.6f));
            }
            case 3 -> { // arrive
                cracking = false;
                arriveMs = now;
                // For example 600 ticks give 30000 ms; anything under 20 ticks is raised to one
                // second. Resetting leaveMs stops any leave overlay still on screen.
                fightMs = Math.max(1000, msg.ticks * 50L);
                leaveMs = -100000;
                flashMs = now;
                flashStrength = 1.0f;
                ChargeClient.shakeAlways(1.6f, 14);
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11983_, 0.5f, 1.0f));
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11860_, 1.3f, 0.5f));
            }
            // The leave overlay is drawn for leaveTotalMs plus 200 ms, starting from leaveMs.
            case 4 -> { // leave begins
                leaveMs = now;
                // Same conversion and 200 ms floor as the crack.
                leaveTotalMs = Math.max(200, msg.ticks * 50L);
                seed = msg.sessionId * 131L + 11;
                ChargeClient.shakeAlways(1.3f, msg.ticks);
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11983_, 0.7f, 0.8f));
            }
            // Returning ends the arrival chain: clearing arriveMs hides the timer bar and shards,
            // and the new flash brightens the sky for 500 ms.
            case 5 -> { // back
                backMs = now;
                arriveMs = -100000;
                leaveMs = -100000;
                cracking = false;
                flashMs = now;
                flashStrength = 0.9f;
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11983_, 0.9f, 1.2f));
                // The burst at the player's feet needs both a level and a player and is skipped in
                // minimal particle mode.
                if (mc.f_91073_ != null && mc.f_91074_ != null && !ParticleFx.minimal()) {
                    ParticleFx.ring(mc.f_91073_, mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_() + 0.1,
                            mc.f_91074_.m_20189_(), UiFxClient.UP, 3.0, 0xE7B6FF);
                    ParticleFx.glow(mc.f_91073_, mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_() + 1.0,
                            mc.f_91074_.m_20189_(), 2.5f, 0xB45CFF);
                }
            }
            // Stops the crack and leave overlays but leaves the session bubble and the arrival
            // state untouched.
            case 6 -> { // cancelled
                cracking = false;
                leaveMs = -100000;
            }
            case 7 -> { // tear opens
                // Keyed by session id, so a second open with the same id replaces the earlier
                // tear; the duration floor is one second.
                TEARS.put(msg.sessionId, new Tear(new Vec3(msg.x, msg.y, msg.z), now,
                        Math.max(1000, msg.ticks * 50L)));
                if (mc.f_91073_ != null && !ParticleFx.minimal()) {
                    ParticleFx.glow(mc.f_91073_, msg.x, msg.y, msg.z, 3.5f, 0xE7B6FF);
                    ParticleFx.ring(mc.f_91073_, msg.x, msg.y, msg.z, new Vec3(0, 0, 1), 3.0, 0xB45CFF);
                }
            }
            case 8 -> { // tear closes
                Tear tear = TEARS.get(msg.sessionId);
                // Only the first close records endMs, so a repeated close does not restart the 300
                // ms fade; an unknown id still spawns the particles.
                if (tear != null && tear.endMs < 0) tear.endMs = now;
                if (mc.f_91073_ != null && !ParticleFx.minimal()) {
                    ParticleFx.glow(mc.f_91073_, msg.x, msg.y, msg.z, 4.0f, 0xFFFFFF);
                    ParticleFx.ring(mc.f_91073_, msg.x, msg.y - 1.0, msg.z, UiFxClient.UP, 4.0, 0xE7B6FF);
                }
            }
            default -> {
            }
        }
    }

    // ---- the space sphere ----

    /** maximum radius of the space sphere around the duel */
    private static final float RADIUS = 48.0f;

    /** colour stops the nebula field is mapped onto */
    private static final int[] PALETTE = {
            0x12062E, 0x3A137A, 0x7A1A9E, 0xC01F86, 0xFF62B8, 0x3B5BFF
    };
    /**
     * Shared accent for streaks, tear glows, sparks and the start of the timer bar gradient.
     */
    private static final int LIME = 0x7DFF3A;

    /**
     * One open portal: renderTears fades it in over 350 ms from startMs and out over 300 ms after
     * endMs, which stays -1 while the tear is open. The tick removes it 400 ms after closing, or
     * 20 s after durationMs if it never closes.
     */
    private static final class Tear {
        final Vec3 pos;
        final long startMs;
        final long durationMs;
        long endMs = -1;

        Tear(Vec3 pos, long startMs, long durationMs) {
            this.pos = pos;
            this.startMs = startMs;
            this.durationMs = durationMs;
        }
    }

    /**
     * Written by handle(), drawn by renderTears and pruned or cleared by the tick and reset
     * handlers.
     */
    private static final Map<Integer, Tear> TEARS = new HashMap<>();

    // ---- the space sphere's precomputed scatter fields (stable so they can animate by angle) ----

    /** stars: phi, theta, angular size, twinkle phase */
    private static final float[][] STARS = new float[260][4];
    /** streaks: phi, theta, drift speed, length, colour bucket */
    private static final float[][] STREAKS = new float[110][5];
    /** space crystals: phi, theta, distance, size, spin phase, spin speed */
    private static final float[][] SHARDS = new float[30][6];
    static {
        // A fixed seed makes the three fields the same on every run and every frame; all motion
        // then comes from the time value t.
        Random r = new Random(0x6A0B1E5L);
        for (float[] s : STARS) {
            s[0] = (float) (r.nextDouble() * Math.PI * 2);
            // Taking asin of a uniform value in [-1, 1] makes the sine of the latitude uniform,
            // which spreads stars evenly over the sphere's area instead of bunching them at the
            // poles.
            s[1] = (float) Math.asin(r.nextDouble() * 2 - 1);
            s[2] = 0.12f + r.nextFloat() * 0.3f;
            s[3] = r.nextFloat() * 6.28f;
        }
        for (float[] s : STREAKS) {
            s[0] = (float) (r.nextDouble() * Math.PI * 2);
            // Streak latitudes are uniform within ±1.3 radians, so none start exactly at a pole.
            s[1] = (float) ((r.nextDouble() * 2 - 1) * 1.3);
            s[2] = 0.15f + r.nextFloat() * 0.6f;
            s[3] = 0.15f + r.nextFloat() * 0.35f;
            s[4] = r.nextFloat();
        }
        for (float[] s : SHARDS) {
            s[0] = (float) (r.nextDouble() * Math.PI * 2);
            // Crystals stay within ±0.9 radians of latitude.
            s[1] = (float) ((r.nextDouble() * 2 - 1) * 0.9);
            s[2] = 9.0f + r.nextFloat() * 18.0f;      // distance
            s[3] = 0.6f + r.nextFloat() * 1.6f;       // size multiplier
            s[4] = r.nextFloat() * 6.28f;             // spin phase
            s[5] = 0.2f + r.nextFloat() * 0.6f;       // spin speed
        }
    }

    /**
     * Starts empty so the first drawSpace call allocates the grid cache; the arrays are then
     * reused every frame at 27 × 53 = 1431 points.
     */
    private static float[] spaceX = new float[0];
    private static float[] spaceY;
    private static float[] spaceZ;
    private static float[] spaceR;
    private static float[] spaceG;
    private static float[] spaceB;

    /**
     * Handles three stages: the sky replacement, the tears, and the duel bubble. Any other stage
     * returns without drawing.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        RenderLevelStageEvent.Stage stage = event.getStage();
        // Inside the clash the space is drawn right after the sky, so the terrain rendered later
        // covers it.
        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // inside the clash the space replaces the sky
            if (inClash(mc) && GalaxyConfig.client().riftVisuals) {
                renderSky(event, mc);
            }
            return;
        }
        // Tears are drawn whether or not a session is active.
        if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            if (!TEARS.isEmpty()) renderTears(event, mc);
            return;
        }
        // The bubble is drawn only at the cutout stage and only during a session.
        if (stage != RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS || !active) return;
        long now = System.currentTimeMillis();
        float s = strength(now);
        // The bubble is skipped when it has faded out, when visuals are off, when a shader pack is
        // in use (the overlay wash is drawn instead), or inside the clash, where the sky already
        // shows the space.
        if (s <= 0 || !GalaxyConfig.client().riftVisuals || shadersActive() || inClash(mc)) return;
        Matrix4f m = event.getPoseStack().m_85850_().m_252922_();
        // Seconds since begin, so the bubble's animation restarts with each session.
        float t = (now - startMs) / 1000.0f;
        float radius = bubbleRadius(mc, event.getCamera().m_90583_());

        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.setShader(GameRenderer::m_172811_);
        // the bubble always passes the depth test; it only writes depth once mostly faded in
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_ALWAYS);
        RenderSystem.depthMask(s > 0.5f);
        drawSpace(m, radius, t, s, 0);
        // GL state persists between draws, so depth function, depth writes, blending and culling
        // go back to their defaults before the later stages draw.
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
    }

    /** the space as the background sky — the same sphere the bubble shows, sized to the view distance */
    private static void renderSky(RenderLevelStageEvent event, Minecraft mc) {
        // Draws the full-strength sphere as a backdrop, brightened by any running flash.
        Matrix4f m = event.getPoseStack().m_85850_().m_252922_();
        long now = System.currentTimeMillis();
        // Time wraps every hour, so the float seconds stay below 3600 and keep enough precision
        // for smooth animation.
        float t = (now % 3_600_000) / 1000.0f;
        // Half of the value from m_172790_, kept between 40 and 160; for example 256 gives 128,
        // and 400 gives 160.
        float radius = Math.max(40f, Math.min(160f, mc.f_91063_.m_172790_() * 0.5f));
        float flash = flashNow(now);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // With depth testing and depth writes off, the backdrop never hides terrain drawn after
        // it.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        drawSpace(m, radius, t, 1.0f, flash);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
    }

    /**
     * Linear decay over 500 ms: a strength of 1.0 gives 0.5 after 250 ms and 0 from 500 ms on. The
     * sentinel flashMs always yields 0.
     */
    private static float flashNow(long now) {
        long since = now - flashMs;
        return since < 500 ? flashStrength * (1 - since / 500.0f) : 0;
    }

    /**
     * The space sphere around the camera, sampled on the shared polar grid: one alpha-blended
     * buffer for the coloured nebula field, then one additive buffer for the streaks, stars and
     * crystals. {@code boost} > 0 brightens everything toward white (the sky flash).
     */
    private static void drawSpace(Matrix4f m, float radius, float t, float strength, float boost) {
        // k scales streak widths, star sizes and crystal distances with the sphere; a radius of 24
        // gives k = 0.5, so a smaller sphere keeps the same look. hueShift slides the colours
        // along the palette over time.
        float k = radius / RADIUS;
        float hueShift = t * 0.025f;
        RenderSystem.defaultBlendFunc();

        // pass 1 (ALPHA): the nebula field — one QUADS buffer in full colour.
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // The grid's arrays are read at indices 0..stacks and 0..slices, so EnergyDraw.grid must
        // supply stacks+1 and slices+1 entries.
        final int stacks = 26;
        final int slices = 52;
        EnergyDraw.Grid grid = EnergyDraw.grid(stacks, slices);
        int cols = slices + 1;
        // per-point positions and colours, computed once and shared by the neighbouring quads
        int total = (stacks + 1) * cols;
        // Reallocates only when the point count changes; with fixed stacks and slices this happens
        // on the first call.
        if (spaceX.length != total) {
            spaceX = new float[total];
            spaceY = new float[total];
            spaceZ = new float[total];
            spaceR = new float[total];
            spaceG = new float[total];
            spaceB = new float[total];
        }
        // Each point is computed once here and shared by up to four neighbouring quads; inner
        // depends only on the row, so it is hoisted out of the inner loop.
        for (int i = 0; i <= stacks; i++) {
            double theta = grid.theta[i];
            double inner = Math.sin(theta * 5 + t);
            for (int j = 0; j <= slices; j++) {
                spacePoint(grid, i, j, i * cols + j, inner, t, radius, hueShift, boost);
            }
        }
        // Each cell emits its corners p00, p00+1, p10+1 and p10 in order around the cell, which
        // QUADS mode needs; callers disable culling, so the facing direction does not matter.
        for (int i = 0; i < stacks; i++) {
            for (int j = 0; j < slices; j++) {
                int p00 = i * cols + j;
                int p10 = (i + 1) * cols + j;
                spaceVertex(buf, m, p00, strength);
                spaceVertex(buf, m, p00 + 1, strength);
                spaceVertex(buf, m, p10 + 1, strength);
                spaceVertex(buf, m, p10, strength);
            }
        }
        // The nebula must be uploaded before the blend mode changes, because pass 2 adds its light
        // on top of it.
        BufferUploader.m_231202_(buf.m_231175_());

        // pass 2 (ADDITIVE): streaks + stars + crystals — the bright bodies over the wash
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // bright sweeping streaks drifting around the sphere
        for (float[] st : STREAKS) {
            // Longitude advances at each streak's own drift speed, and latitude wobbles by up to
            // ±0.15 radians.
            float phi = st[0] + t * st[2];
            float theta = st[1] + 0.15f * Mth.m_14031_(t * 0.7f + st[4] * 6);
            // The bucket value picks a colour: below 0.45 gives LIME, below 0.8 gives 0xFF7AD0,
            // and the rest are white, roughly a 45/35/20 split.
            int color = st[4] < 0.45f ? LIME : (st[4] < 0.8f ? 0xFF7AD0 : 0xFFFFFF);
            // Without boost this ranges from 0.3 to 1.0 (0.65 ± 0.35). A flash adds up to 0.5, and
            // the min below caps alpha at strength.
            float bright = 0.35f + 0.35f * Mth.m_14031_(t * 2 + st[4] * 9) + 0.3f + boost * 0.5f;
            float a = strength * Math.min(1.0f, bright);
            streak(buf, m, theta, phi, st[3], radius * 0.92f, 0.35f * k, color, a);
        }
        // twinkling stars pinned to the far shell
        for (float[] st : STARS) {
            // Twinkle runs from 0.4 to 1.0, and larger stars twinkle faster because the frequency
            // is 1 + 3 × size.
            float tw = 0.4f + 0.6f * Math.abs(Mth.m_14031_(t * (1 + st[2] * 3) + st[3]));
            // The star fields are passed as latitude then longitude, and the whole shell turns by
            // 0.02 radians per second.
            star(buf, m, st[1], st[0] + t * 0.02f, radius * 0.9f, st[2] * k, 0xFFFFFF, strength * tw);
        }
        // space crystals drifting through the field
        for (float[] sh : SHARDS) shard(buf, m, sh, t, strength, k);
        BufferUploader.m_231202_(buf.m_231175_());
        // Restores the default blend so the callers' cleanup starts from a known state.
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Bounding radius of the whole fight as seen from the camera: the bubble must enclose both
     * duelists, clamped between 8 blocks and the smaller of {@link #RADIUS} and the view depth.
     */
    private static float bubbleRadius(Minecraft mc, Vec3 camera) {
        // Stays 0 if neither duelist is found, which gives the 8-block minimum after the 2.5
        // padding.
        double far = 0;
        if (mc.f_91073_ != null) {
            for (int id : new int[]{entityA, entityB}) {
                Entity e = mc.f_91073_.m_6815_(id);
                if (e == null) continue;
                // For each duelist this adds the camera distance to a point raised by half of
                // m_20206_, then m_20205_ and half of m_20206_. With distance 10, m_20205_ 0.6 and
                // m_20206_ 1.8 that is 11.5, so the radius comes out at 14.
                far = Math.max(far, e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82554_(camera)
                        + e.m_20205_() + e.m_20206_() * 0.5);
            }
        }
        float depthFar = mc.f_91063_.m_172790_();
        return (float) Mth.m_14008_(far + 2.5, 8, Math.min(RADIUS, depthFar * 0.8));
    }

    /**
     * Reads the cache that spacePoint fills, so every point must be computed before any quad is
     * emitted.
     */
    private static void spaceVertex(BufferBuilder buf, Matrix4f m, int p, float a) {
        buf.m_252986_(m, spaceX[p], spaceY[p], spaceZ[p]).m_85950_(spaceR[p], spaceG[p], spaceB[p], a).m_5752_();
    }

    /**
     * Fills slot p with the sphere position and colour of grid point (ti, pj); only drawSpace's
     * cache arrays are written.
     */
    private static void spacePoint(EnergyDraw.Grid grid, int ti, int pj, int p,
            double inner, float t, float radius, float hueShift, float boost) {
        double theta = grid.theta[ti];
        double phi = grid.phi[pj];
        // drifting interference field, mapped onto the palette
        double ct = grid.cosT[ti];
        float x = (float) (ct * grid.cosP[pj]) * radius;
        float y = (float) grid.sinT[ti] * radius;
        float z = (float) (ct * grid.sinP[pj]) * radius;
        double v1 = Math.sin(phi * 4 + theta * 6 + t * 0.9);
        double v2 = Math.sin(phi * 9 - t * 1.7 + inner * 2);
        double v3 = Math.cos(theta * 11 + phi * 2 - t * 1.1);
        // The weighted sum of the three waves lies in [-2, 2], and this maps it onto [0, 1]; a sum
        // of 0 gives 0.5, and 2 gives 1.
        double f = Mth.m_14008_((v1 + v2 * 0.6 + v3 * 0.4) / 2.0 * 0.5 + 0.5, 0, 1);
        double shifted = f + hueShift;
        // tri is a triangle wave of the shifted value, so the colour sweeps forward and back along
        // the palette without jumping; for example 0.3 gives 0.6, and 0.75 gives 0.5.
        double tri = shifted - Math.floor(shifted);
        tri = tri < 0.5 ? tri * 2 : 2 - tri * 2;
        // palette colour, pulled toward lime (0x7DFF3A) inside a moving energy band
        int rgb = palette(Mth.m_14139_(0.55, f, tri));
        double band = Math.sin(phi * 3 + theta * 2 - t * 0.6);
        // The band is narrow: at band 0 the lime weight is 0.55, and at band 0.3 it falls to about
        // 0.044.
        double green = Math.exp(-band * band * 28) * 0.55;
        float r = (float) Mth.m_14139_(green, ((rgb >> 16) & 0xFF) / 255.0, 0x7D / 255.0);
        float g = (float) Mth.m_14139_(green, ((rgb >> 8) & 0xFF) / 255.0, 1.0);
        float b = (float) Mth.m_14139_(green, (rgb & 0xFF) / 255.0, 0x3A / 255.0);
        if (boost > 0) {                 // flash: push every channel toward white
            // A boost of 1 moves each channel 60% of the way to white, so 0.5 becomes 0.8.
            r += (1 - r) * boost * 0.6f;
            g += (1 - g) * boost * 0.6f;
            b += (1 - b) * boost * 0.6f;
        }
        spaceX[p] = x;
        spaceY[p] = y;
        spaceZ[p] = z;
        spaceR[p] = r;
        spaceG[p] = g;
        spaceB[p] = b;
    }

    /**
     * Six stops give five segments. For example f = 0.5 gives p = 2.5, i = 2 and k = 0.5, halfway
     * between stops 2 and 3. The cap on i means f = 1 gives i = 4 and k = 1, exactly the last
     * stop.
     */
    private static int palette(double f) {
        double p = f * (PALETTE.length - 1);
        int i = Mth.m_14045_((int) Math.floor(p), 0, PALETTE.length - 2);
        double k = p - i;
        int a = PALETTE[i], c = PALETTE[i + 1];
        int r = (int) Mth.m_14139_(k, (a >> 16) & 0xFF, (c >> 16) & 0xFF);
        int g = (int) Mth.m_14139_(k, (a >> 8) & 0xFF, (c >> 8) & 0xFF);
        int bl = (int) Mth.m_14139_(k, a & 0xFF, c & 0xFF);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * theta is the latitude from the equator (y = sin θ, with poles at ±π/2) and phi the
     * longitude.
     */
    private static Vec3 onSphere(double theta, double phi, double radius) {
        double ct = Math.cos(theta);
        return new Vec3(ct * Math.cos(phi) * radius, Math.sin(theta) * radius, ct * Math.sin(phi) * radius);
    }

    /** a glowing thread on the sphere, transparent at its start and fading in toward its end */
    private static void streak(BufferBuilder buf, Matrix4f m, float theta, float phi, float length,
            float radius, float width, int rgb, float alpha) {
        Vec3 a = onSphere(theta, phi, radius);
        // The end point lies length radians further in longitude and a fifth of that in latitude,
        // so streaks run mostly sideways.
        Vec3 b = onSphere(theta + length * 0.2f, phi + length, radius);
        Vec3 along = b.m_82546_(a);
        // side is perpendicular to both the streak direction and the radius, so the ribbon lies
        // flat across the shell at the given width.
        Vec3 side = along.m_82537_(a).m_82541_().m_82490_(width);
        float r = ((rgb >> 16) & 0xFF) / 255.0f, g = ((rgb >> 8) & 0xFF) / 255.0f, bl = (rgb & 0xFF) / 255.0f;
        buf.m_252986_(m, (float) (a.f_82479_ - side.f_82479_), (float) (a.f_82480_ - side.f_82480_), (float) (a.f_82481_ - side.f_82481_)).m_85950_(r, g, bl, 0f).m_5752_();
        buf.m_252986_(m, (float) (a.f_82479_ + side.f_82479_), (float) (a.f_82480_ + side.f_82480_), (float) (a.f_82481_ + side.f_82481_)).m_85950_(r, g, bl, 0f).m_5752_();
        buf.m_252986_(m, (float) (b.f_82479_ + side.f_82479_), (float) (b.f_82480_ + side.f_82480_), (float) (b.f_82481_ + side.f_82481_)).m_85950_(r, g, bl, alpha).m_5752_();
        buf.m_252986_(m, (float) (b.f_82479_ - side.f_82479_), (float) (b.f_82480_ - side.f_82480_), (float) (b.f_82481_ - side.f_82481_)).m_85950_(r, g, bl, alpha).m_5752_();
    }

    /** a tiny star quad lying on the sphere, facing its center */
    private static void star(BufferBuilder buf, Matrix4f m, float theta, float phi, float radius,
            float size, int rgb, float a) {
        Vec3 c = onSphere(theta, phi, radius);
        Vec3 n = c.m_82541_();
        // The helper axis switches to X when the normal's y component is 0.9 or more in magnitude,
        // keeping it away from the normal so u and v stay well defined near the poles.
        Vec3 helper = Math.abs(n.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = n.m_82537_(helper).m_82541_().m_82490_(size);
        Vec3 v = n.m_82537_(u).m_82541_().m_82490_(size);
        float r = ((rgb >> 16) & 0xFF) / 255.0f, g = ((rgb >> 8) & 0xFF) / 255.0f, b = (rgb & 0xFF) / 255.0f;
        // The corners -u, -v, +u, +v form a diamond around the star's centre.
        buf.m_252986_(m, (float) (c.f_82479_ - u.f_82479_), (float) (c.f_82480_ - u.f_82480_), (float) (c.f_82481_ - u.f_82481_)).m_85950_(r, g, b, a).m_5752_();
        buf.m_252986_(m, (float) (c.f_82479_ - v.f_82479_), (float) (c.f_82480_ - v.f_82480_), (float) (c.f_82481_ - v.f_82481_)).m_85950_(r, g, b, a).m_5752_();
        buf.m_252986_(m, (float) (c.f_82479_ + u.f_82479_), (float) (c.f_82480_ + u.f_82480_), (float) (c.f_82481_ + u.f_82481_)).m_85950_(r, g, b, a).m_5752_();
        buf.m_252986_(m, (float) (c.f_82479_ + v.f_82479_), (float) (c.f_82480_ + v.f_82480_), (float) (c.f_82481_ + v.f_82481_)).m_85950_(r, g, b, a).m_5752_();
    }

    /** a tumbling space crystal: a small bright diamond drifting inside the sphere */
    private static void shard(BufferBuilder buf, Matrix4f m, float[] sh, float t, float strength, float k) {
        // The sign of the drift depends on whether the spin speed is above or below 0.5, so
        // crystals drift both ways.
        double phi = sh[0] + t * 0.05 * (sh[5] - 0.5);
        double theta = sh[1] + 0.1 * Math.sin(t * 0.4 + sh[4]);
        // With k = 1 the distance is 9 to 27 blocks, well inside the 48-block shell.
        Vec3 c = onSphere(theta, phi, sh[2] * k);
        // tumble: a rotating plane through the position
        double spin = sh[4] + t * sh[5];
        Vec3 n = c.m_82541_();
        Vec3 helper = Math.abs(n.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u0 = n.m_82537_(helper).m_82541_();
        Vec3 v0 = n.m_82537_(u0).m_82541_();
        // u and v are the in-plane axes turned by the spin angle; u is 0.45 × size wide and v is
        // the full size, which makes an elongated diamond.
        Vec3 u = u0.m_82490_(Math.cos(spin)).m_82549_(v0.m_82490_(Math.sin(spin))).m_82490_(sh[3] * 0.45 * k);
        Vec3 v = v0.m_82490_(Math.cos(spin)).m_82546_(u0.m_82490_(Math.sin(spin))).m_82490_(sh[3] * k);
        // Body alpha ranges from 0.06 to 0.30 times strength; the two tips (±v) get 1.8 times
        // that.
        float body = strength * (0.18f + 0.12f * Mth.m_14031_(t * 1.3f + sh[4]));
        float r = 1.0f, g = 0.55f, b = 0.95f; // violet-white shard
        buf.m_252986_(m, (float) (c.f_82479_ + v.f_82479_), (float) (c.f_82480_ + v.f_82480_), (float) (c.f_82481_ + v.f_82481_)).m_85950_(r, g, b, body * 1.8f).m_5752_();
        buf.m_252986_(m, (float) (c.f_82479_ + u.f_82479_), (float) (c.f_82480_ + u.f_82480_), (float) (c.f_82481_ + u.f_82481_)).m_85950_(r, g, b, body).m_5752_();
        buf.m_252986_(m, (float) (c.f_82479_ - v.f_82479_), (float) (c.f_82480_ - v.f_82480_), (float) (c.f_82481_ - v.f_82481_)).m_85950_(r, g, b, body * 1.8f).m_5752_();
        buf.m_252986_(m, (float) (c.f_82479_ - u.f_82479_), (float) (c.f_82480_ - u.f_82480_), (float) (c.f_82481_ - u.f_82481_)).m_85950_(r, g, b, body).m_5752_();
    }

    // ---- Space Tear portals: camera-facing energy rifts with flickering edges ----

    private static void renderTears(RenderLevelStageEvent event, Minecraft mc) {
        // Depth testing with no depth writes lets terrain hide tears, while tears never hide each
        // other or the particles.
        Vec3 cam = event.getCamera().m_90583_();
        Matrix4f m = event.getPoseStack().m_85850_().m_252922_();
        long now = System.currentTimeMillis();
        float t = (now % 3_600_000) / 1000.0f;
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        for (Map.Entry<Integer, Tear> e : TEARS.entrySet()) {
            Tear tear = e.getValue();
            // Opens over 350 ms (175 ms gives 0.5); after closing, the factor scales down to 0
            // over 300 ms.
            float open = Mth.m_14036_((now - tear.startMs) / 350.0f, 0, 1);
            if (tear.endMs >= 0) open *= Mth.m_14036_(1 - (now - tear.endMs) / 300.0f, 0, 1);
            if (open <= 0) continue;
            // Positions are passed relative to the camera, and the world position is passed
            // separately to orient the crack.
            Vec3 rel = tear.pos.m_82546_(cam);
            drawTear(m, rel, cam, tear.pos, open, t, e.getKey());
        }
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
    }

    /**
     * The right axis is horizontal and perpendicular to the line toward the camera, so the crack
     * always faces the viewer; when the camera is straight above or below, a fixed direction is
     * used.
     */
    private static void drawTear(Matrix4f m, Vec3 c, Vec3 cam, Vec3 world, float open, float t, int id) {
        // a zigzag crack: jagged vertical segments along a camera-facing wall plane
        Vec3 toCam = cam.m_82546_(world);
        Vec3 flat = new Vec3(toCam.f_82479_, 0, toCam.f_82481_);
        if (flat.m_82556_() < 1.0e-4) flat = new Vec3(0, 0, 1);
        Vec3 right = new Vec3(0, 1, 0).m_82537_(flat.m_82541_()).m_82541_();
        int n = 14;
        float height = 3.4f;
        // Seeded by tear id, so each tear keeps its jagged shape from frame to frame and only the
        // small sine term moves. Each point draws exactly two random values, and reordering those
        // draws would change every shape.
        Random r = new Random(id * 977L);
        Vec3[] left = new Vec3[n + 1];
        Vec3[] rightPts = new Vec3[n + 1];
        for (int i = 0; i <= n; i++) {
            double k = (double) i / n;
            double y = (k - 0.5) * height;
            double zig = (r.nextDouble() - 0.5) * 0.35 + Math.sin(k * 9 + t * 3) * 0.03;
            // sin(kπ) is 0 at both ends, so the crack pinches shut at top and bottom and is 0.35
            // to 0.6 wide in the middle, scaled by open.
            double w = Math.sin(k * Math.PI) * (0.35 + r.nextDouble() * 0.25) * open;
            // Heights are also scaled by open, so the crack grows outward from its centre.
            Vec3 mid = c.m_82520_(0, y * open, 0).m_82549_(right.m_82490_(zig));
            left[i] = mid.m_82546_(right.m_82490_(w));
            rightPts[i] = mid.m_82549_(right.m_82490_(w));
        }
        // pass 1 (alpha): the body, colour sliding along the palette down the crack — one QUADS buffer
        RenderSystem.defaultBlendFunc();
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < n; i++) {
            // Palette positions run from 0 to 1, and neighbouring rows are 0.7 radians apart in
            // phase, so colour bands slide down the crack.
            int c0 = palette(0.5 + 0.5 * Math.sin(t * 1.3 + i * 0.7));
            int c1 = palette(0.5 + 0.5 * Math.sin(t * 1.3 + (i + 1) * 0.7));
            quadColor(buf, m, left[i], rightPts[i], rightPts[i + 1], left[i + 1], c0, c0, c1, c1, 0.92f * open);
        }
        BufferUploader.m_231202_(buf.m_231175_());
        // pass 2 (additive): bright rims plus coloured glows on both sides, four strips per segment
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Flicker runs from 0.5 to 1.0, and the id offsets its phase so tears don't flicker in
        // step.
        float flicker = 0.75f + 0.25f * Mth.m_14031_(t * 17 + id);
        for (int i = 0; i < n; i++) {
            // Each side gets a narrow white rim (0.09) and a wider glow (0.3); the left glow is
            // LIME and the right is 0xFF62B8.
            edge(buf, m, left[i], left[i + 1], right, 0.09f, 0xFFFFFF, flicker * open);
            edge(buf, m, rightPts[i], rightPts[i + 1], right, 0.09f, 0xFFFFFF, flicker * open);
            edge(buf, m, left[i], left[i + 1], right, 0.3f, LIME, 0.35f * flicker * open);
            edge(buf, m, rightPts[i], rightPts[i + 1], right, 0.3f, 0xFF62B8, 0.35f * flicker * open);
        }
        BufferUploader.m_231202_(buf.m_231175_());
    }

    /** one quad with a colour per corner and a shared alpha */
    private static void quadColor(BufferBuilder buf, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            int ca, int cb, int cc, int cd, float alpha) {
        vertex(buf, m, a, ca, alpha);
        vertex(buf, m, b, cb, alpha);
        vertex(buf, m, c, cc, alpha);
        vertex(buf, m, d, cd, alpha);
    }

    /**
     * Splits the packed RGB into 0–1 channels and uses the alpha given.
     */
    private static void vertex(BufferBuilder buf, Matrix4f m, Vec3 p, int rgb, float alpha) {
        buf.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(((rgb >> 16) & 0xFF) / 255.0f, ((rgb >> 8) & 0xFF) / 255.0f, (rgb & 0xFF) / 255.0f, alpha)
                .m_5752_();
    }

    /** a strip along a crack edge: transparent on its -right rail, full alpha on its +right rail */
    private static void edge(BufferBuilder buf, Matrix4f m, Vec3 a, Vec3 b, Vec3 right, float width,
            int rgb, float alpha) {
        // s is half the strip width, so the strip spans from a - s to a + s across the right axis.
        Vec3 s = right.m_82490_(width * 0.5);
        vertex(buf, m, a.m_82546_(s), rgb, 0);
        vertex(buf, m, a.m_82549_(s), rgb, alpha);
        vertex(buf, m, b.m_82549_(s), rgb, alpha);
        vertex(buf, m, b.m_82546_(s), rgb, 0);
    }

    // ---- shader-pack detection (reflection: Iris must stay optional) ----

    private static boolean shaderLookupDone;
    /**
     * Stays null when the lookup fails, and shadersActive then always reports false.
     */
    private static Object irisApi;
    private static Method shaderInUse;

    /**
     * The class and methods are looked up by name only once. If the class is missing, the
     * Throwable leaves irisApi null and every later call returns false; a failing call also
     * returns false.
     */
    public static boolean shadersActive() {
        if (!shaderLookupDone) {
            shaderLookupDone = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                shaderInUse = api.getMethod("isShaderPackInUse");
            } catch (Throwable ignored) {
                irisApi = null;
            }
        }
        if (irisApi == null || shaderInUse == null) return false;
        try {
            return Boolean.TRUE.equals(shaderInUse.invoke(irisApi));
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ---- overlay ----

    private static float strength(long now) {
        // Besides returning the fade factor, this ends the session once the fade-out completes;
        // whichever of the renderers calls it first after that point clears active.
        if (!active) return 0;
        if (exitMs >= 0) {
            // For example 325 ms after end gives t = 0.5 and a strength of 0.5.
            float t = (now - exitMs) / (float) OUT_MS;
            if (t >= 1) {
                active = false;
                sessionId = -1;
                return 0;
            }
            return 1 - t;
        }
        return Mth.m_14036_((now - startMs) / (float) IN_MS, 0, 1);
    }

    /**
     * True whenever a level is loaded and RealmKeys.isClash accepts it.
     */
    private static boolean inClash(Minecraft mc) {
        return mc.f_91073_ != null && RealmKeys.isClash(mc.f_91073_);
    }

    /**
     * Layers are drawn in order, so later ones cover earlier ones. When the flag read into hide is
     * set, the cracks and flashes still show, but the timer bar, frame and everything after the
     * strength check are skipped.
     */
    private static void renderOverlay(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        long now = System.currentTimeMillis();
        boolean hide = mc.f_91066_.f_92062_;

        // dimension-crack (arrival)
        if (cracking) {
            // Cracks grow to full length over crackTotalMs and brighten from 0.6 to 1.0.
            float p = Mth.m_14036_((float) (now - crackMs) / crackTotalMs, 0, 1);
            cracks(g, width, height, p, 0.6f + 0.4f * p, seed);
            edges(g, width, height, p * 0.8f);
        }
        // dimension-crack (leave)
        long leave = now - leaveMs;
        // The window runs 200 ms past the leave length so the final wash holds; in the last 15%
        // the wash rises to alpha 230, and p = 0.925 gives 115.
        if (leave >= 0 && leave < leaveTotalMs + 200) {
            float p = Mth.m_14036_(leave / (float) leaveTotalMs, 0, 1);
            cracks(g, width, height, p, 0.7f + 0.3f * p, seed);
            if (p >= 0.85f) {
                int a = (int) ((p - 0.85f) / 0.15f * 230);
                g.m_280509_(0, 0, width, height, (Mth.m_14045_(a, 0, 230) << 24) | 0xF4ECFF);
            }
        }
        // arrival: white flash + falling crystals
        long arrive = now - arriveMs;
        // The white flash lasts 450 ms, going from alpha 240 to 0 (225 ms gives 120); the shards
        // fall over the whole 1100 ms.
        if (arrive >= 0 && arrive < 1100) {
            if (arrive < 450) {
                int a = (int) ((1 - arrive / 450.0f) * 240);
                g.m_280509_(0, 0, width, height, (a << 24) | 0xF4ECFF);
            }
            fallingShards(g, width, height, arrive / 1100.0f, seed);
        }
        // return flash
        long back = now - backMs;
        if (back >= 0 && back < 700) {
            // 700 ms from alpha 220 down to 0.
            int a = (int) ((1 - back / 700.0f) * 220);
            g.m_280509_(0, 0, width, height, (a << 24) | 0xF4ECFF);
        }
        // fight timer bar (inside the rift, fight running), blinking when almost empty
        if (inClash(mc) && !hide && arrive >= 0 && arrive < fightMs + 3000) {
            float left = Mth.m_14036_(1 - (float) arrive / fightMs, 0, 1);
            int w = (int) (width * 0.36f);
            int x0 = width / 2 - w / 2;
            int y = 6;
            g.m_280509_(x0 - 1, y - 1, x0 + w + 1, y + 4, 0x90000000);
            int fill = (int) (w * left);
            fillHorizontalGradient(g, x0, y, x0 + fill, y + 3, 0xFF7DFF3A, 0xFFFF62B8);
            // Below 20% the white overlay toggles every 200 ms.
            if (left < 0.2f && now / 200 % 2 == 0) {
                g.m_280509_(x0, y, x0 + fill, y + 3, 0x80FFFFFF);
            }
        }
        // the frame: pulsing space edges while inside
        if (inClash(mc) && !hide) {
            // Frame strength pulses between 0.2 and 0.5, with a period of about 2.5 s.
            edges(g, width, height, 0.35f + 0.15f * (float) Math.sin(now / 400.0));
        }
        // exit shatter
        long since = now - shatterMs;
        // Requires a session, so a burst from an end message shows only while the fade-out is
        // still running. Progress starts at 0.2 and reaches full length at 120 ms.
        if (since < 600 && active) {
            float a = 1 - since / 600.0f;
            cracks(g, width, height, Math.min(1, since / 150.0f + 0.2f), a, seed);
        }

        float s = strength(now);
        // Everything below depends on the session bubble's strength.
        if (s <= 0 || hide) return;

        // shader-pack mode: a purple wash with a pulsing lime band instead of the 3D bubble
        if (GalaxyConfig.client().riftVisuals && shadersActive()) {
            // With shaders on, the 3D bubble is skipped, so this full-screen wash of up to alpha
            // 95 stands in for it.
            int tint = (int) (s * 95);
            g.m_280024_(0, 0, width, height, tint << 24 | 0x3A137A, tint << 24 | 0xC01F86);
            // The band's alpha pulses between 30 and 60 times strength.
            int neon = (int) (s * (30 + 30 * (0.5f + 0.5f * (float) Math.sin(now / 420.0))));
            // Two vertical gradients meet at mid-height to form the band.
            g.m_280024_(0, height / 3, width, height / 2, LIME, neon << 24 | 0x7DFF3A);
            g.m_280024_(0, height / 2, width, height * 2 / 3, neon << 24 | 0x7DFF3A, LIME);
        }
        edges(g, width, height, s);
        // title fade (first ~3s of the entrance)
        long in = now - startMs;
        // Fades in from 400 to 800 ms, holds, then fades out from 2600 to 3200 ms after begin; 600
        // ms in gives alpha 127. It is skipped once an exit starts.
        if (exitMs < 0 && in > 400 && in < 3200) {
            float ta = in < 800 ? (in - 400) / 400.0f : in > 2600 ? 1 - (in - 2600) / 600.0f : 1;
            int alpha = (int) (Mth.m_14036_(ta, 0, 1) * 255);
            if (alpha >= 5) {
                // Only the title is scaled by 2.2 around its anchor; the subtitle is drawn after
                // the pop, unscaled and 24 px lower.
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(width / 2.0f, height * 0.18f, 0);
                g.m_280168_().m_85841_(2.2f, 2.2f, 1);
                g.m_280653_(mc.f_91062_, Component.m_237115_("evsatec.rift.title"),
                        0, 0, (alpha << 24) | 0xE7B6FF);
                g.m_280168_().m_85849_();
                g.m_280653_(mc.f_91062_, Component.m_237115_("evsatec.rift.subtitle"),
                        width / 2, (int) (height * 0.18f) + 24, (alpha << 24) | 0x9CFF7A);
            }
        }
    }

    // ---- drawing primitives ----

    private static void edges(GuiGraphics g, int width, int height, float s) {
        // Alpha is strength × (70 to 130); the colours with no alpha byte are fully transparent,
        // so each band fades from the screen edge toward the centre.
        float pulse = 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 300.0);
        int a = Mth.m_14045_((int) (s * (70 + 60 * pulse)), 0, 255);
        // Side bands are an eighth of the width but never narrower than 8 px; the top and bottom
        // bands are a seventh of the height.
        int edge = Math.max(8, width / 8);
        PanelRenderer.batch(g, () -> {
            g.m_280024_(0, 0, width, height / 7, (a << 24) | 0x3AFF6A, 0x3AFF6A);
            g.m_280024_(0, height - height / 7, width, height, 0x3AFF6A, (a << 24) | 0x3AFF6A);
            fillHorizontalGradient(g, 0, 0, edge, height, (a << 24) | 0x8A2BE2, 0x8A2BE2);
            fillHorizontalGradient(g, width - edge, 0, width, height, 0x8A2BE2, (a << 24) | 0x8A2BE2);
        });
    }

    /**
     * Skips drawing when alpha is 0.02 or less.
     */
    private static void cracks(GuiGraphics g, int width, int height, float progress, float alpha, long seedValue) {
        if (alpha <= 0.02f) return;
        g.m_286007_(() -> drawCracks(g, width, height, progress, alpha, seedValue));
    }

    /**
     * Draws 22 rays from the screen centre. Because the RandomSource is rebuilt from the seed on
     * every call, the same seed gives the same rays every frame and only their length grows with
     * progress. Each ray has 5 jittered segments, with branches at segments 2 and 4.
     */
    private static void drawCracks(GuiGraphics g, int width, int height, float progress, float alpha, long seedValue) {
        int cx = width / 2;
        int cy = height / 2;
        RandomSource random = RandomSource.m_216335_(seedValue);
        int lines = 22;
        int color = (Mth.m_14045_((int) (alpha * 230), 0, 255) << 24) | 0xFFFFFF;
        for (int i = 0; i < lines; i++) {
            double angle = Math.PI * 2 * i / lines + random.m_188500_() * 0.25;
            // Rays reach 35% to 100% of the larger screen side, scaled by progress.
            double len = (0.35 + random.m_188500_() * 0.65) * Math.max(width, height) * progress;
            int segments = 5;
            double px = cx;
            double py = cy;
            for (int k = 1; k <= segments; k++) {
                double d = len * k / segments;
                // Jitter moves each joint up to 9 px sideways from the ray's direction.
                double jitter = (random.m_188500_() - 0.5) * 18.0;
                double nx = cx + Math.cos(angle) * d - Math.sin(angle) * jitter;
                double ny = cy + Math.sin(angle) * d + Math.cos(angle) * jitter;
                line(g, px, py, nx, ny, color);
                if (k == 2 || k == 4) {
                    double ba = angle + (random.m_188499_() ? 0.6 : -0.6);
                    double bl = len * 0.18;
                    line(g, nx, ny, nx + Math.cos(ba) * bl, ny + Math.sin(ba) * bl, color);
                }
                px = nx;
                py = ny;
            }
        }
    }

    private static void fallingShards(GuiGraphics g, int width, int height, float p, long seedValue) {
        g.m_286007_(() -> drawShards(g, width, height, p, seedValue));
    }

    /**
     * XORing the seed keeps the shard layout different from the crack layout. A 6 × 4 grid gives
     * 24 shards, each with a random start delay of up to 0.25.
     */
    private static void drawShards(GuiGraphics g, int width, int height, float p, long seedValue) {
        RandomSource random = RandomSource.m_216335_(seedValue ^ 0x51A7DL);
        int cols = 6;
        int rows = 4;
        float cw = width / (float) cols;
        float ch = height / (float) rows;
        float alpha = (1 - p) * 0.85f;
        if (alpha <= 0.02f) return;
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                float x = (i + 0.5f) * cw + (random.m_188501_() - 0.5f) * cw * 0.4f;
                float y = (j + 0.5f) * ch + (random.m_188501_() - 0.5f) * ch * 0.4f;
                float delay = random.m_188501_() * 0.25f;
                // Each shard's own progress runs from 0 to 1 after its delay. For example p = 0.5
                // with delay 0.1 gives q ≈ 0.44, and because the fall goes with q² it speeds up
                // toward the end.
                float q = Mth.m_14036_((p - delay) / (1 - delay), 0, 1);
                float fall = q * q * height * (0.9f + random.m_188501_() * 0.6f);
                float drift = (random.m_188501_() - 0.5f) * 120.0f * q;
                float spin = (random.m_188501_() - 0.5f) * 540.0f * q;
                float w = cw * (0.55f + random.m_188501_() * 0.35f) * (1 - q * 0.4f);
                float h = ch * (0.45f + random.m_188501_() * 0.35f) * (1 - q * 0.4f);
                // Fades with both the overall progress and the shard's own progress.
                int a = (int) (alpha * (1 - q) * 200);
                // The tint is drawn before a faded shard is skipped, so the shards after it keep
                // their random values.
                int tint = random.m_188499_() ? 0xE8DFFF : 0xFFFFFF;
                if (a < 4) continue;
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x + drift, y + fall, 0);
                g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(spin));
                g.m_280509_((int) (-w / 2), (int) (-h / 2), (int) (w / 2), (int) (h / 2), (a << 24) | tint);
                int edge = Math.min(255, a + 40) << 24 | 0xFFFFFF;
                g.m_280509_((int) (-w / 2), (int) (-h / 2), (int) (w / 2), (int) (-h / 2) + 1, edge);
                g.m_280509_((int) (-w / 2), (int) (h / 2) - 1, (int) (w / 2), (int) (h / 2), edge);
                g.m_280168_().m_85849_();
            }
        }
    }

    private static void fillHorizontalGradient(GuiGraphics g, int x0, int y0, int x1, int y1, int left, int right) {
        // Uses at most 32 vertical bands, with k running from 0 in the first to 1 in the last; a
        // 100 px span gives 32 bands of about 3 px. A zero or negative span still fills one 1 px
        // column.
        int w = Math.max(1, x1 - x0);
        int steps = Math.min(w, 32);
        for (int i = 0; i < steps; i++) {
            float k = i / (float) Math.max(1, steps - 1);
            int ax = x0 + w * i / steps;
            int bx = x0 + w * (i + 1) / steps;
            g.m_280509_(ax, y0, bx, y1, lerpColor(left, right, k));
        }
    }

    /**
     * Alpha is interpolated like the colour channels; the unsigned shift keeps an alpha of 0x80 or
     * more from turning negative.
     */
    private static int lerpColor(int a, int b, float k) {
        int aa = (a >>> 24) & 0xFF, ba = (b >>> 24) & 0xFF;
        int rr = (int) Mth.m_14179_(k, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int gg = (int) Mth.m_14179_(k, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bb = (int) Mth.m_14179_(k, a & 0xFF, b & 0xFF);
        int al = (int) Mth.m_14179_(k, aa, ba);
        return (al << 24) | (rr << 16) | (gg << 8) | bb;
    }

    /**
     * Draws a dotted line of 2 × 2 squares about every 2 px along the longer axis; a 20 px line
     * uses 10 steps and 11 squares.
     */
    private static void line(GuiGraphics g, double x0, double y0, double x1, double y1, int color) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        int steps = (int) Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)) / 2);
        for (int i = 0; i <= steps; i++) {
            int x = (int) (x0 + dx * i / steps);
            int y = (int) (y0 + dy * i / steps);
            g.m_280509_(x, y, x + 2, y + 2, color);
        }
    }

    // ---- tick loop: tear sparks, clash ambience, duelist particles, watchdogs ----

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a level or player, the session, crack and tears are cleared, while the
        // timestamps are left as they are.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            active = false;
            cracking = false;
            TEARS.clear();
            return;
        }
        long now = System.currentTimeMillis();
        // watchdog: fade out a session the server never ended
        if (active && exitMs < 0 && now - startMs > 120_000L) exitMs = now;
        // watchdog: stop cracking if the arrival never came
        if (cracking && now - crackMs > crackTotalMs + 15_000L) cracking = false;
        // expire tears past their window
        TEARS.values().removeIf(tt -> (tt.endMs >= 0 && now - tt.endMs > 400)
                || now - tt.startMs > tt.durationMs + 20_000L);

        // Expiry above still runs while paused or in minimal mode; only particles and sounds stop.
        if (mc.m_91104_() || ParticleFx.minimal()) return;
        RandomSource random = mc.f_91073_.m_213780_();
        for (Tear tear : TEARS.values()) {
            // Only open tears spark, each on about 60% of ticks, with a 1 in 12 chance of an added
            // glint.
            if (tear.endMs >= 0 || random.m_188501_() > 0.6f) continue;
            double y = tear.pos.f_82480_ + (random.m_188500_() - 0.5) * 3.0;
            ParticleFx.spark(mc.f_91073_, tear.pos.f_82479_ + random.m_188583_() * 0.3, y,
                    tear.pos.f_82481_ + random.m_188583_() * 0.3, random.m_188583_() * 0.06,
                    random.m_188583_() * 0.06, random.m_188583_() * 0.06,
                    random.m_188499_() ? LIME : 0xFF62B8);
            if (random.m_188503_(12) == 0) {
                ParticleFx.glint(mc.f_91073_, tear.pos.f_82479_, y, tear.pos.f_82481_, 0.6f, 0xFFFFFF);
            }
        }
        // ambient sparks and static inside the clash
        if (inClash(mc)) {
            // One spark per tick in reduced mode, otherwise three, scattered around the player.
            for (int i = 0; i < (ParticleFx.reduced() ? 1 : 3); i++) {
                Vec3 p = mc.f_91074_.m_20182_().m_82520_(random.m_188583_() * 8.0,
                        random.m_188500_() * 6.0 - 1.0, random.m_188583_() * 8.0);
                ParticleFx.spark(mc.f_91073_, p.f_82479_, p.f_82480_, p.f_82481_, random.m_188583_() * 0.01, 0.015,
                        random.m_188583_() * 0.01, random.m_188499_() ? LIME : 0xFF7AD0);
            }
            // static snap: a faint sky flash + a low sound
            if (random.m_188503_(110) == 0) {
                flashMs = now;
                flashStrength = 0.35f + random.m_188501_() * 0.3f;
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_276532_,
                        0.6f + random.m_188501_() * 0.4f, 0.5f));
            }
            // Plays when m_46467_() is a multiple of 100.
            if (mc.f_91073_.m_46467_() % 100L == 0L) {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11737_, 0.5f, 0.35f));
            }
        }
        // Duelist effects run only during a session.
        if (!active) return;

        // speed lines and sparks around both duelists
        for (int id : new int[]{entityA, entityB}) {
            Entity e = mc.f_91073_.m_6815_(id);
            if (e == null) continue;
            // About half the ticks give each duelist a speed line, and 40% a spark.
            if (random.m_188501_() < 0.5f) {
                Vec3 d = new Vec3(random.m_188583_(), random.m_188583_() * 0.4, random.m_188583_()).m_82541_();
                ParticleFx.speedLine(mc.f_91073_, e.m_20185_() + d.f_82479_ * 3.0, e.m_20186_() + 1.0 + d.f_82480_ * 2.0, e.m_20189_() + d.f_82481_ * 3.0, d, 1.5);
            }
            if (random.m_188501_() < 0.4f) {
                ParticleFx.spark(mc.f_91073_, e.m_20185_() + random.m_188583_() * 0.6,
                        e.m_20186_() + random.m_188500_() * e.m_20206_(),
                        e.m_20189_() + random.m_188583_() * 0.6,
                        random.m_188583_() * 0.05, 0.03, random.m_188583_() * 0.05,
                        random.m_188499_() ? LIME : 0xFF62B8);
            }
        }
        // low energy hum while inside
        if (mc.f_91073_.m_46467_() % 80L == 0L && exitMs < 0) {
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11737_, 0.6f, 0.35f));
        }
    }

    /**
     * Clears the session, crack, arrival, leave and tears so nothing carries over to the next
     * connection.
     */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        active = false;
        sessionId = -1;
        cracking = false;
        arriveMs = -100000;
        leaveMs = -100000;
        TEARS.clear();
    }

    /**
     * Clears the session, crack and tears, but unlike logout leaves arriveMs and leaveMs set, so a
     * running arrival or leave overlay continues.
     */
    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        active = false;
        sessionId = -1;
        cracking = false;
        TEARS.clear();
    }
}
