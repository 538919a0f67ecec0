/*
 * Plays a short full-screen impact-frame effect on the client, started locally through play or by
 * an ImpactFrameS2C packet through handle. start checks the request, picks palette, inversion,
 * strength and a duration scale, and stores them in static fields; sample then turns elapsed time
 * into the LOOK values for the current frame. After the level renders, those values feed the
 * uniforms of a post-processing chain loaded from POST. If that chain fails, or no level pass has
 * run recently, OVERLAY draws a 2D version with blended quads and a speed-lines texture instead.
 * Camera-angle and FOV events add a decaying shake and zoom for styles 1 and 2.
 */
package com.evsatec.client.fight;

import com.evsatec.EvsaTec;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.fight.ImpactFrameS2C;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.mixin.client.PostChainAccessor;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ImpactFrameFx {

    /**
     * Post-chain definition built by ensure; any load or run failure sets failed and switches
     * rendering to the 2D fallback.
     */
    private static final ResourceLocation POST = EvsaTec.id("shaders/post/impact_frame.json");
    private static final ResourceLocation SPEED_LINES = EvsaTec.id("textures/gui/speed_lines.png");
    /**
     * Class whose currentFrame and IMPACT_FRAMES fields silenceDmz empties through reflection
     * while this effect is sampling.
     */
    private static final String DMZ_HANDLER = "com.dragonminez.client.systems.impactframes.ImpactFramesHandler";

    /**
     * In gentle mode, a start within 0.5 s of the last accepted start is dropped.
     */
    private static final long GENTLE_GAP_NS = 500_000_000L;
    /**
     * If no AFTER_LEVEL pass has run within 0.25 s, the overlay draws the fallback even though the
     * shader has not failed.
     */
    private static final long LEVEL_STALE_NS = 250_000_000L;
    private static final Random RANDOM = new Random();

    private static final int TONE_MONO_PAL = 0;
    private static final int TONE_PURPLE_PAL = 1;
    private static final int TONE_TINT_PAL = 2;

    private static boolean active;
    private static byte style;
    private static int palette;
    private static float tintR = 1F, tintG = 0.65F, tintB = 0.15F;
    private static boolean baseInverted;
    private static float mixStrength;
    private static float hitStrength;
    private static float optionScale = 1F;
    /**
     * Priority of the running effect, style * 2 + strength; for example style 2 at strength 0.5
     * scores 4.5.
     */
    private static float score;
    /**
     * Divides real elapsed time, so 1.5 makes every phase last 1.5 times longer.
     */
    private static float durScale = 1F;
    private static boolean gentle;
    private static long startNs;
    private static long lastStartNs;
    private static boolean started;
    /**
     * Random value in 0..39 that offsets the line pattern seed, the fallback rotation and the
     * camera shake phases.
     */
    private static int baseSeed;
    private static double hitX, hitY, hitZ;
    private static float centerX = 0.5F;
    private static float centerY = 0.5F;

    /**
     * Per-frame output of sample, read by the shader uniforms and by the fallback overlay; it is
     * valid only after a sample call that returned true.
     */
    private static final class Look {
        float strength, invert, lines, zoom, ink, seed;
    }

    private static final Look LOOK = new Look();

    @Nullable
    private static PostChain chain;
    @Nullable
    private static RenderTarget chainTarget;
    private static boolean failed;
    private static int targetSwaps;
    private static int chainW;
    private static int chainH;
    private static long lastLevelNs;
    /**
     * Written by the LOWEST-priority level handler and read by renderFallback to decide whether
     * the shader path is still running.
     */
    private static boolean levelSeen;

    @Nullable
    private static Field dmzCurrent;
    @Nullable
    private static Field dmzQueue;
    /**
     * Once reflection fails, silenceDmz stops trying for the rest of the session.
     */
    private static boolean dmzReflectFailed;

    private ImpactFrameFx() {
    }

    private static ClientConfig cfg() {
        return GalaxyConfig.client();
    }

    public static void play(byte tone, byte style, float strength, int color, double x, double y, double z) {
        start(tone, style, strength, 0, color, x, y, z);
    }

    public static void handle(ImpactFrameS2C msg) {
        start(msg.tone, msg.style, msg.strength, msg.ticks, msg.color, msg.x, msg.y, msg.z);
    }

    /**
     * ticks is 0 for local plays, which leaves durScale at 1; packets may stretch or shorten the
     * timing.
     */
    private static void start(byte tone, byte styleIn, float strengthIn, int ticks,
                              int color, double x, double y, double z) {
        ClientConfig cfg = cfg();
        if (cfg == null || !cfg.comboImpactFrames) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        long now = System.nanoTime();
        // Style is limited to 0..2 and strength to 0..1, with NaN or infinite strength treated as
        // 0, so the score compares only valid values.
        byte st = (byte) Mth.m_14045_(styleIn, 0, 2);
        float strength = Mth.m_14036_(Float.isFinite(strengthIn) ? strengthIn : 0F, 0F, 1F);
        // Any higher style outranks any lower one: style 1 at full strength scores 3, which is
        // below style 2 at zero strength, which scores 4.
        float newScore = st * 2F + strength;

        boolean soft = cfg.impactFramesGentle;
        // lastStartNs is updated only on accepted starts, so rapid requests keep being dropped
        // until 0.5 s after the last effect that actually began.
        if (soft && started && now - lastStartNs < GENTLE_GAP_NS) {
            return;
        }
        // sample also refreshes LOOK and may clear active when the effect has ended; a
        // still-running main phase is replaced only by a strictly higher score, so an equal one is
        // ignored.
        if (active && sample(now) && elapsedMs(now) < mainMs() && newScore <= score) {
            return;
        }

        active = true;
        style = st;
        int rgb = color & 0xFFFFFF;
        // Tone 4 with colour 0 falls through to the mono palette; tones 2 and 3 give purple, and
        // tones 1 and 3 start from the inverted base.
        if (tone == 4 && rgb != 0) {
            palette = TONE_TINT_PAL;
            tintR = ((rgb >> 16) & 0xFF) / 255F;
            tintG = ((rgb >> 8) & 0xFF) / 255F;
            tintB = (rgb & 0xFF) / 255F;
        } else {
            palette = (tone == 2 || tone == 3) ? TONE_PURPLE_PAL : TONE_MONO_PAL;
        }
        baseInverted = tone == 1 || tone == 3;
        hitStrength = strength;
        score = newScore;
        gentle = soft;

        // The configured strength is limited to 0.2..1, and 1 is used when the value is not
        // finite.
        float option = Mth.m_14036_(
                Float.isFinite(cfg.impactFrameStrength) ? cfg.impactFrameStrength : 1F, 0.2F, 1F);
        optionScale = option;
        // For example, strength 0.4 times 1.25 gives 0.5; with option 1 and gentle mode that
        // becomes 0.3. The 0.3 floor keeps weak hits visible.
        mixStrength = Mth.m_14036_(strength * 1.25F, 0.3F, 1F) * option * (soft ? 0.6F : 1F);

        int defTicks = st == 2 ? 14 : st == 1 ? 6 : 3;
        // The ratio to the style's default length is limited to 0.6..2.0; for example, 9 ticks on
        // style 1 gives 9 / 6 = 1.5.
        durScale = ticks > 0 ? Mth.m_14036_((float) ticks / defTicks, 0.6F, 2.0F) : 1F;
        startNs = now;
        lastStartNs = now;
        started = true;
        baseSeed = RANDOM.nextInt(40);
        hitX = x;
        hitY = y;
        hitZ = z;
        // The centre is reset here and recomputed by project on each rendered frame from the
        // stored hit position.
        centerX = 0.5F;
        centerY = 0.5F;
    }

    /**
     * Leaves started set, so the gentle gap still applies after an early stop; onLoggedOut clears
     * started as well.
     */
    static void clear() {
        active = false;
    }

    private static float elapsedMs(long now) {
        // Result is in scaled milliseconds: 300 ms of real time with durScale 1.5 reads as 200.
        return ((now - startNs) / 1_000_000F) / durScale;
    }

    /**
     * Length of the main phase used by start's priority check; the fade that follows does not
     * protect the effect from replacement.
     */
    private static float mainMs() {
        if (gentle) {
            return style == 2 ? 180F : style == 1 ? 120F : 70F;
        }
        return style == 2 ? 320F : style == 1 ? 170F : 45F;
    }

    /**
     * Returns false and clears active when the effect is off in the config or its timeline has
     * finished; otherwise fills LOOK and returns true.
     */
    private static boolean sample(long now) {
        if (!active) {
            return false;
        }
        ClientConfig cfg = cfg();
        if (cfg == null || !cfg.comboImpactFrames) {
            active = false;
            return false;
        }

        float t = elapsedMs(now);
        if (t < 0F) {
            t = 0F;
        }
        Look k = LOOK;
        boolean done = gentle ? sampleGentle(k, t) : sampleFull(k, t);
        if (done) {
            active = false;
            return false;
        }

        // Weaker hits and a lower strength option reduce line density and zoom; at hit strength 0
        // and option 0.2, lines are scaled by 0.55 * 0.68.
        k.lines *= (0.55F + 0.45F * hitStrength) * (0.6F + 0.4F * optionScale);
        k.zoom *= (0.4F + 0.6F * hitStrength) * optionScale;
        return true;
    }

    private static boolean sampleFull(Look k, float t) {
        float b = baseInverted ? 1F : 0F;
        float neg = 1F - b;
        k.strength = mixStrength;
        // The seed advances every 66 scaled ms until the main phase ends and then holds; for
        // example, baseSeed 10 at t = 200 gives (10 + 3) % 61 = 13.
        k.seed = (baseSeed + (int) (Math.min(t, mainMs()) / 66F)) % 61;

        // Each branch returns true once its total length has passed: 720 ms for style 2, 330 for
        // style 1 and 160 for style 0, all in scaled time.
        switch (style) {
            case 2 -> {
                if (t >= 720F) {
                    return true;
                }
                if (t < 240F) {
                    // Four 60 ms phases alternate between the opposite of the base inversion and
                    // the base itself, a flicker while zoom and lines build up.
                    int phase = (int) (t / 60F);
                    float f = t / 240F;
                    k.invert = phase % 2 == 0 ? neg : b;
                    k.zoom = 0.3F + 0.7F * f;
                    k.lines = 0.7F + 0.3F * f;
                    k.ink = 1F;
                } else if (t < 320F) {
                    k.invert = b;
                    k.zoom = 1F;
                    k.lines = 1F;
                    k.ink = 1F;
                } else {
                    float f = (t - 320F) / 400F;
                    k.invert = b;
                    k.zoom = 1F - 0.6F * f;
                    k.lines = 1F - 0.7F * f;
                    k.ink = 1F - f;
                }
            }
            case 1 -> {
                if (t >= 330F) {
                    return true;
                }
                if (t < 60F) {
                    k.invert = neg;
                    k.zoom = 0.15F + 0.15F * (t / 60F);
                    k.lines = 0.55F;
                    k.ink = 1F;
                } else if (t < 170F) {
                    float f = (t - 60F) / 110F;
                    k.invert = b;
                    // Ease-out curve: zoom rises quickly from 0.3 and slows as it nears 0.8 at 170
                    // ms.
                    k.zoom = 0.3F + 0.5F * (1F - (1F - f) * (1F - f));
                    k.lines = 1F;
                    k.ink = 1F;
                } else {
                    float f = (t - 170F) / 160F;
                    k.invert = b;
                    k.zoom = 0.8F - 0.4F * f;
                    k.lines = 1F - 0.5F * f;
                    k.ink = 1F - f;
                }
            }
            default -> {
                if (t >= 160F) {
                    return true;
                }
                k.invert = b;
                if (t < 45F) {
                    k.zoom = 0.25F + 0.15F * (t / 45F);
                    k.lines = 0.85F;
                    k.ink = 1F;
                } else {
                    float f = (t - 45F) / 115F;
                    k.zoom = 0.4F * (1F - f);
                    k.lines = 0.85F * (1F - 0.4F * f);
                    k.ink = 1F - f;
                }
            }
        }
        return false;
    }

    /**
     * Holds a fixed, non-inverting look: strength ramps in, ink holds, then fades. Style 2 lasts
     * 50 + 130 + 240 = 420 ms, and at t = 25 strength is half of mixStrength.
     */
    private static boolean sampleGentle(Look k, float t) {
        float ramp;
        float hold;
        float fade;
        float lines;
        float zoom;
        switch (style) {
            case 2 -> {
                ramp = 50F;
                hold = 130F;
                fade = 240F;
                lines = 0.6F;
                zoom = 0.3F;
            }
            case 1 -> {
                ramp = 40F;
                hold = 80F;
                fade = 120F;
                lines = 0.55F;
                zoom = 0.2F;
            }
            default -> {
                ramp = 30F;
                hold = 40F;
                fade = 80F;
                lines = 0.5F;
                zoom = 0.1F;
            }
        }
        if (t >= ramp + hold + fade) {
            return true;
        }
        k.seed = baseSeed;
        k.invert = 0F;
        k.strength = mixStrength * Mth.m_14036_(t / ramp, 0F, 1F);
        k.ink = t < ramp + hold ? 1F : 1F - (t - ramp - hold) / fade;
        k.lines = lines;
        k.zoom = zoom;
        return false;
    }

    /**
     * Draws the 2D fallback from the GUI overlay; renderFallback itself decides whether the shader
     * path is already covering the frame.
     */
    public static final IGuiOverlay OVERLAY = (gui, g, pt, w, h) -> renderFallback(g, w, h);

    /**
     * HIGH priority, so the other handler's frame is cleared at this stage before lower-priority
     * listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderLevelEarly(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || failed || !active) {
            return;
        }
        if (sample(System.nanoTime())) {
            silenceDmz();
        }
    }

    /**
     * LOWEST priority, so the post chain is applied after other listeners at this stage have
     * drawn.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        long now = System.nanoTime();
        // Recorded before any early return, so the fallback sees level passes even while this
        // effect is idle.
        lastLevelNs = now;
        levelSeen = true;
        if (!active || !sample(now)) {
            return;
        }

        project(event.getCamera(), event.getProjectionMatrix());
        if (failed) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        PostChain post = ensure(mc);
        if (post == null) {
            return;
        }

        Look k = LOOK;
        // Each value is pushed to every pass that declares a uniform with that name.
        uniform(post, "Strength", k.strength);
        uniform(post, "Tone", palette);
        uniform3(post, "TintColor", tintR, tintG, tintB);
        uniform(post, "Invert", k.invert);
        uniform(post, "Lines", k.lines);
        uniform(post, "Zoom", k.zoom);
        uniform(post, "Ink", k.ink);
        uniform(post, "Seed", k.seed);
        uniform2(post, "Center", centerX, centerY);

        boolean iris = irisInUse(mc);
        // Blend, depth test and culling are turned off for the chain; the finally block restores
        // cull and depth and rebinds the main target even when the chain throws.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        try {
            // With a shader pack in use according to IrisCompat, the main target call is also made
            // before the chain runs.
            if (iris) {
                mc.m_91385_().m_83947_(false);
            }
            post.m_110023_(event.getPartialTick());
        } catch (RuntimeException e) {
            failed = true;
            EvsaTec.LOGGER.warn("[DB Galaxy] Fallo el shader del fotograma de impacto (se usa el respaldo 2D): {}",
                    e.toString());
        } finally {
            mc.m_91385_().m_83947_(false);
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Moves the effect centre to the hit's screen position in 0..1 coordinates with y pointing up;
     * hits behind the camera, closer than 0.2 along the view axis, or off screen keep the centre
     * at 0.5, 0.5.
     */
    private static void project(@Nullable Camera camera, @Nullable Matrix4f projection) {
        centerX = 0.5F;
        centerY = 0.5F;
        if (camera == null || !camera.m_90593_()) {
            return;
        }
        Vec3 pos = camera.m_90583_();
        double rx = hitX - pos.f_82479_;
        double ry = hitY - pos.f_82480_;
        double rz = hitZ - pos.f_82481_;

        Vector3f f = camera.m_253058_();
        Vector3f u = camera.m_253028_();
        Vector3f l = camera.m_252775_();
        // Builds camera-space depth, right and up offsets from dot products with the camera axes;
        // x is negated because it is measured along the left vector.
        double z = rx * f.x() + ry * f.y() + rz * f.z();
        if (z < 0.2D) {
            return;
        }
        double x = -(rx * l.x() + ry * l.y() + rz * l.z());
        double y = rx * u.x() + ry * u.y() + rz * u.z();

        double sx;
        double sy;
        // Uses the projection matrix's diagonal scales when they are finite and positive; the GUI
        // fallback passes null and takes the branch below.
        if (projection != null && projection.m11() > 0.01F && projection.m00() > 0.01F
                && Float.isFinite(projection.m11()) && Float.isFinite(projection.m00())) {
            sx = projection.m00();
            sy = projection.m11();
        } else {
            Minecraft mc = Minecraft.m_91087_();
            // The FOV option is limited to 10..170 degrees; at 70 degrees, sy = 1 / tan(35°),
            // about 1.43, and sx divides that by the window aspect.
            double fov = Math.toRadians(Mth.m_14045_(mc.f_91066_.m_231837_().m_231551_(), 10, 170));
            sy = 1.0D / Math.tan(fov * 0.5D);
            double aspect = (double) mc.m_91268_().m_85441_() / Math.max(1, mc.m_91268_().m_85442_());
            sx = sy / aspect;
        }
        double ndcX = (x / z) * sx;
        double ndcY = (y / z) * sy;
        if (Math.abs(ndcX) > 1.0D || Math.abs(ndcY) > 1.0D) {
            return;
        }
        // Maps NDC -1..1 to 0..1; a hit straight ahead gives 0, 0 and so the centre 0.5, 0.5.
        centerX = (float) (ndcX * 0.5D + 0.5D);
        centerY = (float) (ndcY * 0.5D + 0.5D);
    }

    @Nullable
    private static PostChain ensure(Minecraft mc) {
        RenderTarget main = mc.m_91385_();
        int w = main.f_83915_;
        int h = main.f_83916_;
        if (w <= 0 || h <= 0) {
            return null;
        }
        // A new main target object means the chain was built against a stale target, so it is
        // closed and rebuilt; after 8 such swaps the shader is abandoned.
        if (chain != null && chainTarget != main) {
            chain.close();
            chain = null;
            if (++targetSwaps > 8) {
                failed = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] El destino principal cambia todo el tiempo: "
                        + "el fotograma de impacto usa el respaldo 2D");
                return null;
            }
        }
        if (chain == null) {
            try {
                chain = new PostChain(mc.m_91097_(), mc.m_91098_(), main, POST);
                chain.m_110025_(w, h);
                chainTarget = main;
                chainW = w;
                chainH = h;
            } catch (IOException | RuntimeException e) {
                failed = true;
                // The constructor may have succeeded before sizing threw, so a half-built chain is
                // closed.
                if (chain != null) {
                    chain.close();
                }
                chain = null;
                EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo cargar el shader del fotograma de impacto "
                        + "(se usa el respaldo 2D): {}", e.toString());
                return null;
            }
        }
        // Size changes of the same target only resize the existing chain instead of rebuilding it.
        if (w != chainW || h != chainH) {
            chain.m_110025_(w, h);
            chainW = w;
            chainH = h;
        }
        return chain;
    }

    /**
     * Passes without the named uniform are skipped, and any failure is swallowed so that a missing
     * uniform or accessor never interrupts rendering.
     */
    private static void uniform(PostChain post, String name, float value) {
        try {
            List<PostPass> passes = ((PostChainAccessor) post).dragonminez$getPasses();
            for (PostPass pass : passes) {
                EffectInstance effect = pass.m_110074_();
                Uniform u = effect.m_108952_(name);
                if (u != null) {
                    u.m_5985_(value);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private static void uniform3(PostChain post, String name, float x, float y, float z) {
        try {
            List<PostPass> passes = ((PostChainAccessor) post).dragonminez$getPasses();
            for (PostPass pass : passes) {
                EffectInstance effect = pass.m_110074_();
                Uniform u = effect.m_108952_(name);
                if (u != null) {
                    u.m_5889_(x, y, z);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private static void uniform2(PostChain post, String name, float x, float y) {
        try {
            List<PostPass> passes = ((PostChainAccessor) post).dragonminez$getPasses();
            for (PostPass pass : passes) {
                EffectInstance effect = pass.m_110074_();
                Uniform u = effect.m_108952_(name);
                if (u != null) {
                    u.m_7971_(x, y);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Any error from the compatibility check counts as no shader pack.
     */
    private static boolean irisInUse(Minecraft mc) {
        try {
            return mc.f_91073_ != null && IrisCompat.isShaderPackInUse(mc.f_91073_.m_46467_());
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Field handles are looked up once and cached; any reflective or linkage failure sets
     * dmzReflectFailed so later frames skip the attempt.
     */
    private static void silenceDmz() {
        if (dmzReflectFailed) {
            return;
        }
        try {
            if (dmzCurrent == null || dmzQueue == null) {
                Class<?> handler = Class.forName(DMZ_HANDLER);
                Field current = handler.getDeclaredField("currentFrame");
                Field queue = handler.getDeclaredField("IMPACT_FRAMES");
                current.setAccessible(true);
                queue.setAccessible(true);
                dmzCurrent = current;
                dmzQueue = queue;
            }
            if (dmzCurrent.get(null) != null) {
                dmzCurrent.set(null, null);
            }
            if (dmzQueue.get(null) instanceof Collection<?> pending && !pending.isEmpty()) {
                pending.clear();
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            dmzReflectFailed = true;
        }
    }

    /**
     * Closes the chain and clears failed and the swap count, so the next rendered frame retries
     * loading the shader.
     */
    static void reset() {
        if (chain != null) {
            chain.close();
            chain = null;
        }
        chainTarget = null;
        failed = false;
        targetSwaps = 0;
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Camera changes are skipped while ShipControls is active and for style 0, which gets no
        // shake.
        if (ShipControls.active()) {
            return;
        }
        if (!active || style == 0) {
            return;
        }
        ClientConfig cc = cfg();
        if (cc == null || !cc.comboCameraRoll || !cc.comboImpactFrames) {
            return;
        }
        double t = (System.nanoTime() - startNs) / 1_000_000_000.0D;
        boolean finale = style == 2;
        double life = finale ? 0.6D : 0.35D;
        if (t < 0D || t > life) {
            return;
        }
        // Amplitude decays exponentially with a 0.20 s time constant for style 2 and 0.11 s for
        // style 1; style 2 starts at 1.3 degrees before the hit, gentle and option scaling. It
        // runs in real time, ignoring durScale.
        double amp = (finale ? 1.3D : 0.7D) * Math.exp(-t / (finale ? 0.20D : 0.11D))
                * (gentle ? 0.4D : 1.0D) * (0.5D + 0.5D * hitStrength) * optionScale;
        // Mixed sine frequencies, phased by baseSeed, give each hit a different shake path.
        double s = baseSeed * 1.7D;
        event.setPitch(event.getPitch() + (float) (amp * (Math.sin(t * 91.0D + s) * 0.6D
                + Math.sin(t * 157.0D + s * 2.0D) * 0.4D)));
        event.setYaw(event.getYaw() + (float) (amp * (Math.sin(t * 73.0D + s * 3.0D) * 0.6D
                + Math.sin(t * 139.0D) * 0.4D)));
        event.setRoll(event.getRoll() + (float) (amp * 0.8D * Math.sin(t * 61.0D + s)));
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (ShipControls.active()) {
            return;
        }
        if (!active || style == 0 || !event.usedConfiguredFov()) {
            return;
        }
        ClientConfig cc = cfg();
        if (cc == null || !cc.comboCameraRoll || !cc.comboImpactFrames) {
            return;
        }
        double t = (System.nanoTime() - startNs) / 1_000_000_000.0D;
        boolean finale = style == 2;
        if (t < 0D || t > (finale ? 0.7D : 0.4D)) {
            return;
        }
        // The envelope rises linearly to 1 over the first 40 ms, then decays; at its peak style 2
        // narrows the FOV by 10 percent, a brief zoom-in.
        double env = t < 0.04D ? t / 0.04D : Math.exp(-(t - 0.04D) / (finale ? 0.18D : 0.1D));
        double amount = (finale ? 0.10D : 0.06D) * (gentle ? 0.5D : 1.0D)
                * (0.5D + 0.5D * hitStrength) * optionScale;
        event.setFOV(event.getFOV() * (1.0D - amount * env));
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        started = false;
    }

    /**
     * Draws only while active and when the shader has failed or level passes are older than 0.25
     * s; when no level pass is recent, it also re-projects the centre using the current camera.
     */
    private static void renderFallback(GuiGraphics g, int w, int h) {
        if (!active) {
            return;
        }
        long now = System.nanoTime();
        boolean levelFresh = levelSeen && now - lastLevelNs < LEVEL_STALE_NS;
        if (!failed && levelFresh) {
            return;
        }
        if (!sample(now)) {
            return;
        }
        if (!levelFresh) {
            project(Minecraft.m_91087_().f_91063_.m_109153_(), null);
        }

        Look k = LOOK;
        // Overall opacity is strength times ink; frames under 0.01 draw nothing.
        float a = Mth.m_14036_(k.strength * k.ink, 0F, 1F);
        if (a <= 0.01F) {
            return;
        }

        g.m_280262_();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);

        // With a colour of (a, a, a), this blend gives a*(1 - dst) + dst*(1 - a), so the screen is
        // fully inverted at a = 1 and blends toward inversion below that.
        if (k.invert > 0.5F) {
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                    GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
            quad(m, w, h, a, a, a);
        }

        // Multiplies the screen by a colour that goes from white at a = 0 to the palette tone at a
        // = 1, tinting without adding light.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.DST_COLOR, GlStateManager.DestFactor.ZERO,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        float[] tint = palette == TONE_TINT_PAL ? tintMid(tintR, tintG, tintB) : null;
        float tr = tint != null ? 0.35F + 0.65F * tint[0] : (palette == TONE_PURPLE_PAL ? 0.82F : 0.70F);
        float tg = tint != null ? 0.35F + 0.65F * tint[1] : (palette == TONE_PURPLE_PAL ? 0.50F : 0.70F);
        float tb = tint != null ? 0.35F + 0.65F * tint[2] : (palette == TONE_PURPLE_PAL ? 1.00F : 0.72F);
        quad(m, w, h, Mth.m_14179_(a, 1F, tr), Mth.m_14179_(a, 1F, tg), Mth.m_14179_(a, 1F, tb));
        RenderSystem.defaultBlendFunc();

        float la = a * Mth.m_14036_(k.lines, 0F, 1F) * 0.9F;
        if (la > 0.02F) {
            boolean white = k.invert > 0.5F;
            // Made larger than the screen's longer side so that the rotated square texture still
            // covers every corner.
            int size = (int) (Math.max(w, h) * (1.7F + 0.4F * k.zoom));
            float lr = tint != null ? tint[0] * 0.15F : 0.05F;
            float lg = tint != null ? tint[1] * 0.15F : 0.02F;
            float lb = tint != null ? tint[2] * 0.15F : (palette == TONE_PURPLE_PAL ? 0.12F : 0.05F);
            g.m_280246_(white ? 1F : lr, white ? 1F : lg, white ? 1F : lb, la);
            g.m_280168_().m_85836_();
            // GUI y grows downward, so the upward-pointing centreY is flipped before translating.
            g.m_280168_().m_252880_(centerX * w, (1F - centerY) * h, 0F);
            g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(baseSeed * 9F + k.seed * 23F));
            g.m_280411_(SPEED_LINES, -size / 2, -size / 2, size, size, 0F, 0F, 512, 512, 512, 512);
            g.m_280168_().m_85849_();
            g.m_280246_(1F, 1F, 1F, 1F);
        }

        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * Keeps the hue of the tint but raises saturation to at least 0.72 and scales brightness
     * toward a luminance of 0.40..0.62. Pure red stays (1, 0, 0), while grey (0.5, 0.5, 0.5) has
     * no chroma and stays grey at 0.5.
     */
    private static float[] tintMid(float r, float g, float b) {
        float mx = Math.max(r, Math.max(g, b));
        float mn = Math.min(r, Math.min(g, b));
        float chroma = mx - mn;
        float hr = chroma > 0.02F ? (r - mn) / chroma : 1F;
        float hg = chroma > 0.02F ? (g - mn) / chroma : 1F;
        float hb = chroma > 0.02F ? (b - mn) / chroma : 1F;
        float sat = chroma > 0.02F ? Math.max(chroma / Math.max(mx, 0.001F), 0.72F) : 0F;
        float pr = 1F + (hr - 1F) * sat;
        float pg = 1F + (hg - 1F) * sat;
        float pb = 1F + (hb - 1F) * sat;
        float target = Mth.m_14036_(0.299F * r + 0.587F * g + 0.114F * b, 0.40F, 0.62F);
        float v = Mth.m_14036_(target / Math.max(0.299F * pr + 0.587F * pg + 0.114F * pb, 0.001F),
                0.5F, 1.0F);
        return new float[]{pr * v, pg * v, pb * v};
    }

    /**
     * Full-screen quad with one flat colour; the blend function set by the caller decides how it
     * combines with the screen.
     */
    private static void quad(Matrix4f m, int w, int h, float r, float g, float b) {
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        bb.m_252986_(m, 0F, h, 0F).m_85950_(r, g, b, 1F).m_5752_();
        bb.m_252986_(m, w, h, 0F).m_85950_(r, g, b, 1F).m_5752_();
        bb.m_252986_(m, w, 0F, 0F).m_85950_(r, g, b, 1F).m_5752_();
        bb.m_252986_(m, 0F, 0F, 0F).m_85950_(r, g, b, 1F).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
    }
}
