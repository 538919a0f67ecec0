package com.evsatec.client.tutorial;

import com.evsatec.EvsaTec;
import com.dragonminez.client.render.DMZRenderHand;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.ChatFormatting;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * First-person intro cutscene of the tutorial: the eyes open, the character's hands
 * rise and release a blast, then a title appears.
 *
 * While active it takes over the camera (forced first person, fixed pitch, dizzy sway,
 * narrowed FOV), hides the vanilla hands and every other HUD overlay, blocks movement
 * and interaction keys, and plays timed sounds and particles from the client tick.
 *
 * Two variants share this machine:
 *   - mode 1: when it ends it sends a tutorial packet to the server.
 *   - mode 0: when it ends it asks for the welcome message.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class TutorialIntro {
    /** Sequence duration in ms. */
    static final long LENGTH = 11600L;

    public static final ResourceLocation OVERLAY_ID = new ResourceLocation("evsatec", "tutorial_intro");
    public static final IGuiOverlay OVERLAY = (gui, g, partialTick, width, height) -> render(g, width, height);

    /** Start time in ms; 0 when the intro is not running. */
    private static long start;
    private static int mode;
    private static boolean welcomeAfter;
    private static float yaw;
    @Nullable
    private static CameraType camera;
    /** Bitmask of audio cues already fired. */
    private static int sounds;

    /** DragonMineZ hand renderer, built lazily. */
    @Nullable
    private static DMZRenderHand dmzHand;
    /** If it fails once, fall back to the vanilla arm (mod without DMZ). */
    private static boolean dmzHandFailed;

    private TutorialIntro() {
    }

    public static boolean active() {
        return start != 0L;
    }

    /** Starts the intro: mode 1 notifies the server when done, mode 0 asks for the welcome afterwards. */
    static void play(int what) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        start = System.currentTimeMillis();
        mode = what;
        welcomeAfter = what == 0;
        yaw = mc.f_91074_.m_146908_();
        sounds = 0;
        // The camera is captured only when none is saved yet, so calling play() again mid-intro
        // keeps the original camera instead of the forced first person.
        if (camera == null) {
            camera = mc.f_91066_.m_92176_();
        }
        // Force first person for the sequence; the previous camera is restored in stop().
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        if (mc.f_91080_ != null) {
            mc.m_91152_(null);
        }
    }

    /** Requests the welcome message once the sequence finishes. */
    static void welcomeAfter() {
        // This has no effect in mode 1, because stop() sends the packet in that branch and never
        // reads this flag.
        welcomeAfter = true;
    }

    /** Ends the intro. {@code finished} distinguishes the end of the sequence from an
     *  abort: only when finished it notifies the server or requests the welcome message. */
    static void stop(boolean finished) {
        // A second call returns here, so the packet or welcome request goes out at most once per
        // play().
        if (start == 0L) {
            return;
        }
        // Clearing start first makes active() false, so every handler stops overriding the view
        // before the camera is restored.
        start = 0L;
        var mc = Minecraft.m_91087_();
        if (camera != null) {
            mc.f_91066_.m_92157_(camera);
            camera = null;
        }
        // Level the camera so it does not remain tilted.
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_146926_(0F);
            mc.f_91074_.f_19860_ = 0F;
        }
        if (!finished) {
            return;
        }
        if (mode == 1) {
            TutorialClient.send((byte) 1, 0);
        } else if (welcomeAfter) {
            TutorialClient.askWelcome();
        }
    }

    private static long elapsed() {
        return System.currentTimeMillis() - start;
    }

    // ------------------------------------------------------------ timeline
    //
    //  ms      phase
    //    0        black
    // 1800        first brief opening of the eyes, closed again by 2650
    // 3100        eyes open again, half close at 3800, fully open by 5500
    // 4300        the hands rise into the charge pose
    // 6700        flash, impact shake and sparks of the blast
    // 7900        the hands lower and the camera levels out until 9600
    // 9500        title and subtitle
    // 11600       end of intro

    private static float span(long t, long a, long b) {
        // Linear progress of t from a to b, clamped to 0..1. For example, span(3450, 3100, 3800)
        // is 0.5. The max(1, ...) avoids dividing by zero when b <= a.
        return Mth.m_14036_((float) (t - a) / (float) Math.max(1L, b - a), 0F, 1F);
    }

    /**
     * Smoothstep 3x² - 2x³: the slope is flat at both ends, so the chained phases meet without
     * jumps. ease(0.25) is about 0.156, and ease(0.5) is 0.5.
     */
    private static float ease(float v) {
        var x = Mth.m_14036_(v, 0F, 1F);
        return x * x * (3F - 2F * x);
    }

    /** Eyelid opening (0 closed - 1 open) with two dramatic seals. */
    private static float openness(long t) {
        if (t < 1800L) {
            return 0F;
        }
        if (t < 2300L) {
            return 0.16F * ease(span(t, 1800L, 2300L));        // first seal
        }
        if (t < 2650L) {
            return 0.16F * (1F - ease(span(t, 2300L, 2650L))); // slams shut
        }
        if (t < 3100L) {
            return 0F;                                          // suspense
        }
        if (t < 3800L) {
            return 0.42F * ease(span(t, 3100L, 3800L));        // breach
        }
        if (t < 4100L) {
            return 0.42F - 0.18F * ease(span(t, 3800L, 4100L)); // half closes
        }
        if (t < 5500L) {
            return 0.24F + 0.76F * ease(span(t, 4100L, 5500L)); // exposes the stance
        }
        return 1F;                                              // fully gives way to the scene
    }

    /** Hands emergence factor (0 = hidden - 1 = full). */
    private static float hands(long t) {
        if (t < 4300L) {
            return 0F;
        }
        if (t < 5700L) {
            return ease(span(t, 4300L, 5700L));
        }
        if (t < 7900L) {
            return 1F;
        }
        if (t < 8900L) {
            return 1F - ease(span(t, 7900L, 8900L));
        }
        return 0F;
    }

    /** Camera pitch: looks down at the hands, then levels out. */
    private static float pitch(long t) {
        final float down = 58F;        // toward the ground
        if (t < 7900L) {
            return down;
        }
        if (t < 9600L) {
            return down * (1F - ease(span(t, 7900L, 9600L))); // settles
        }
        return 0F;
    }

    /** Strength of the dizzy sway (1 at the start, 0 once recovered). */
    private static float dizzy(long t) {
        return 1F - ease(span(t, 4000L, 9600L));
    }

    /** Shake amplitude: handheld vibration of the body and a brutal impact of recoil. */
    private static float shake(long t) {
        // The base jitter is 0.0035 scaled by the hands factor. The impact adds up to 0.022,
        // decaying linearly (not eased) over 900 ms, so the total is 0.0255 at 6700 ms.
        var amp = hands(t) * 0.0035F;
        if (t >= 6700L && t < 7600L) {
            amp += 0.022F * (1F - span(t, 6700L, 7600L));
        }
        return amp;
    }

    // ----------------------------------------------------------- camera / view

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!active()) {
            return;
        }
        var t = elapsed();
        var k = dizzy(t);
        var p = pitch(t);
        // Yaw is re-anchored every frame to the value saved in play(), so mouse input is
        // overridden. The drift is ±2° at full dizziness, with a period of about 5.7 s (2π·900
        // ms).
        var y = yaw + (float) Math.sin(t / 900D) * 2F * k; // slow drift
        event.setPitch(p);
        event.setYaw(y);
        // Slow rolling that passes into the whole camera, including the hands.
        event.setRoll((float) Math.sin(t / 650D) * 3.5F * k);
        // Keep the player's rotation in sync with the camera.
        var player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            player.m_146926_(p);
            player.f_19860_ = p;
            player.m_146922_(y);
            player.f_19859_ = y;
            player.m_5616_(y);
            player.f_20886_ = y;
        }
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        if (!active()) {
            return;
        }
        // The factor is 0.86 until 3000 ms and reaches 1.0 at 9600. For example, a 70° FOV starts
        // at about 60°.
        var f = 0.86 + 0.14 * ease(span(elapsed(), 3000L, 9600L)); // tunnel-like cinematic depth
        event.setFOV(event.getFOV() * f);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderHand(RenderHandEvent event) {
        if (!active()) {
            return;
        }
        // Hide the vanilla hands for the whole intro; our own are drawn on the main-hand pass only.
        event.setCanceled(true);
        // The event fires once per hand. Both arms are drawn in the main-hand pass so they appear
        // only once per frame.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        var t = elapsed();
        var k = hands(t);
        var mc = Minecraft.m_91087_();
        var player = mc.f_91074_;
        if (k <= 0.001F || player == null || player.m_20145_()) {
            return;
        }

        var amp = shake(t);
        var sx = (float) Math.sin(t * 0.083D) * amp;
        var sy = (float) Math.cos(t * 0.071D) * amp;

        var poseStack = event.getPoseStack();
        poseStack.m_85836_();
        // Entry: the hands rise from below into frame; the shake adds a small jitter.
        poseStack.m_252880_(sx, 0.04F + (1F - k) * -1.2F + sy, -0.72F);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(90F));
        arm(poseStack, event.getMultiBufferSource(), event.getPackedLight(), player, true);
        arm(poseStack, event.getMultiBufferSource(), event.getPackedLight(), player, false);
        poseStack.m_85849_();
    }

    /** A mirrored arm (right = true) in the charge pose. */
    private static void arm(PoseStack poseStack, MultiBufferSource buffer, int light,
                            AbstractClientPlayer player, boolean right) {
        poseStack.m_85836_();
        // The sign mirrors the left arm: its roll and sideways offset are negated.
        var f = right ? 1F : -1F;
        // Charge pose.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(92F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(45F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(f * -41F));
        // Offset each arm to its side.
        poseStack.m_252880_(f * 0.3F, -1.1F, 0.45F);
        drawArm(poseStack, buffer, light, player, right);
        poseStack.m_85849_();
    }

    /** Draws the arm with the DragonMineZ hand renderer; if that fails, with the vanilla player renderer. */
    private static void drawArm(PoseStack poseStack, MultiBufferSource buffer, int light,
                                AbstractClientPlayer player, boolean right) {
        var mc = Minecraft.m_91087_();
        // The flag is never reset, so after one failure the vanilla arms are used until the game
        // restarts.
        if (!dmzHandFailed) {
            try {
                if (dmzHand == null) {
                    // Minimal renderer context, only used to build the hand renderer.
                    var ctx = new EntityRendererProvider.Context(
                            mc.m_91290_(), mc.m_91291_(),
                            mc.m_91289_(), mc.m_91290_().m_234586_(),
                            mc.m_91098_(), mc.m_167973_(), mc.f_91062_);
                    dmzHand = new DMZRenderHand(ctx, new PlayerModel<>(
                            ctx.m_174023_(ModelLayers.f_171162_), false));
                }
                if (right) {
                    dmzHand.renderRightHand(poseStack, buffer, light, player);
                } else {
                    dmzHand.renderLeftHand(poseStack, buffer, light, player);
                }
                // The method returns only on success. If the right arm throws part-way, the same
                // call falls through to the vanilla arm.
                return;
            } catch (RuntimeException | LinkageError e) {
                // DragonMineZ missing or incompatible: use the vanilla arms from now on.
                dmzHandFailed = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] Intro del tutorial: sin las manos de "
                        + "DragonMineZ ({}); se usan las de Minecraft", e.toString());
            }
        }
        @SuppressWarnings({"unchecked", "rawtypes"})
        var r = (EntityRenderer) mc.m_91290_().m_114382_(player);
        if (r instanceof PlayerRenderer pr) {
            if (right) {
                pr.m_117770_(poseStack, buffer, light, player);
            } else {
                pr.m_117813_(poseStack, buffer, light, player);
            }
        }
    }

    // ---------------------------------------------------------- blocking the play

    @SubscribeEvent
    public static void onMovement(MovementInputUpdateEvent event) {
        if (!active()) {
            return;
        }
        var in = event.getInput();
        // All input fields are cleared on every update, so held keys are ignored until the intro
        // ends.
        in.f_108567_ = 0F;
        in.f_108566_ = 0F;
        in.f_108568_ = false;
        in.f_108569_ = false;
        in.f_108570_ = false;
        in.f_108571_ = false;
        in.f_108572_ = false;
        in.f_108573_ = false;
    }

    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        if (!active()) {
            return;
        }
        event.setCanceled(true); // do not break or place anything or swing an arm
        event.setSwingHand(false);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onOverlay(RenderGuiOverlayEvent.Pre event) {
        // Every overlay whose id differs from OVERLAY_ID is cancelled, so the intro overlay must
        // be registered under exactly that id to stay visible.
        if (active() && !OVERLAY_ID.equals(event.getOverlay().id())) {
            event.setCanceled(true); // hide every HUD overlay except the intro's own
        }
    }

    // ------------------------------------------------------------- tick: audio/vfx

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !active()) {
            return;
        }
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            // Player or world gone: abort without finishing.
            stop(false);
            return;
        }
        var t = elapsed();

        cue(mc, t, 0, 250L, SoundEvents.f_215762_, 0.8F, 1.0F);
        cue(mc, t, 1, 1150L, SoundEvents.f_215762_, 0.8F, 1.0F);
        cue(mc, t, 2, 2100L, SoundEvents.f_215762_, 0.9F, 0.8F);
        cue(mc, t, 3, 3300L, SoundEvents.f_215762_, 1.0F, 0.6F);
        cue(mc, t, 4, 4400L, SoundEvents.f_11737_, 1.6F, 0.8F);
        cue(mc, t, 5, 6700L, SoundEvents.f_11739_, 0.7F, 1.0F);   // BEAM
        cue(mc, t, 6, 6720L, SoundEvents.f_12521_, 1.5F, 0.35F);  // recoil
        cue(mc, t, 7, 9600L, SoundEvents.f_11736_, 1.2F, 0.9F);   // recovery

        // Four particles per tick over this 1 s window, about 80 at 20 ticks per second.
        if (t >= 6700L && t <= 7700L) {
            sparks(mc, t); // sparks of the blast
        }
        // The end is checked after the cues, so the last tick still plays any cue that came due
        // late.
        if (t >= LENGTH) {
            stop(true);
        }
    }

    /** Plays the cue for {@code bit} when crossing its milestone (exactly once). */
    private static void cue(Minecraft mc, long t, int bit, long at,
                            SoundEvent sound, float pitch, float volume) {
        // A cue fires on the first tick at or after its milestone, so a slow tick can fire several
        // cues together. Each bit must be unique and in 0..30.
        if (t >= at && (sounds & (1 << bit)) == 0) {
            sounds |= 1 << bit;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
        }
    }

    private static void sparks(Minecraft mc, long t) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        var eye = mc.f_91074_.m_146892_();
        var at = eye.m_82549_(Vec3.m_82498_(pitch(t), yaw).m_82490_(0.9D));
        for (int i = 0; i < 4; i++) {
            // Offsets span ±0.4 horizontally and ±0.2 vertically. The horizontal velocity is 20%
            // of the offset, so sparks fly outward from the centre.
            var ox = (mc.f_91073_.f_46441_.m_188500_() - 0.5D) * 0.8D;
            var oy = (mc.f_91073_.f_46441_.m_188500_() - 0.5D) * 0.4D;
            var oz = (mc.f_91073_.f_46441_.m_188500_() - 0.5D) * 0.8D;
            mc.f_91073_.m_7106_(ParticleTypes.f_175830_,
                    at.f_82479_ + ox, at.f_82480_ + oy, at.f_82481_ + oz, ox * 0.2D, 0.05D, oz * 0.2D);
        }
    }

    // ---------------------------------------------------------------- overlay

    private static void render(GuiGraphics g, int w, int h) {
        if (!active()) {
            return;
        }
        var t = elapsed();
        var font = Minecraft.m_91087_().f_91062_;

        // Pale haze that clears as the eyes open.
        var haze = 0.55F * (1F - ease(span(t, 3100L, 7600L)));
        if (haze > 0.01F) {
            g.m_280509_(0, 0, w, h, argb(haze, 0xC8D2E0));
        }

        // Vignette that fades as the view clears.
        vignette(g, w, h, 0.85F - 0.55F * ease(span(t, 4100L, 10500L)));

        // Camera-flash whiteout when throwing the blast.
        if (t >= 6700L && t < 7400L) {
            g.m_280509_(0, 0, w, h, argb(0.55F * (1F - span(t, 6700L, 7400L)), 0xFFF6D8));
        }

        // The lids fade out between 5500 and 6100 ms, once the eyes are fully open.
        lids(g, w, h, openness(t), 1F - ease(span(t, 5500L, 6100L)));

        // Cinematic subtitles.
        subtitle(g, font, w, h, "evsatec.intro.line1", t, 500L, 3000L);
        subtitle(g, font, w, h, "evsatec.intro.line2", t, 4700L, 6600L);
        subtitle(g, font, w, h, "evsatec.intro.line3", t, 7000L, 9200L);

        // Closing title.
        title(g, font, w, h, t);
    }

    /** Eyelids: top and bottom bars with a curved opening (narrower at the sides) and soft edges. */
    private static void lids(GuiGraphics g, int w, int h, float open, float alpha) {
        if (alpha <= 0.01F) {
            return;
        }
        var col = argb(alpha, 0x000000);
        if (open <= 0.001F) {
            g.m_280509_(0, 0, w, h, col); // eyes completely closed
            return;
        }
        float cy = h / 2F;
        // With open=1 the lids already exit the frame (height > h/2) and leave the center free.
        float half = (h / 2F + 24F) * open;
        int step = 4;
        int soft = 14;
        for (int x = 0; x < w; x += step) {
            // The 1.08 widens the ellipse past the screen edge, so shape stays near 0.4 at the
            // borders instead of reaching 0.
            float dx = (x + step / 2F - w / 2F) / (w / 2F * 1.08F);
            float shape = (float) Math.sqrt(Math.max(0D, 1D - dx * dx)); // 0 at the ends
            int gap = (int) (half * (0.25F + 0.75F * shape));
            int top = (int) (cy - gap);
            int bottom = (int) (cy + gap);
            int x2 = Math.min(w, x + step);
            // These guards skip fills with zero or negative height.
            if (top > 0) {
                g.m_280509_(x, 0, x2, top, col);
            }
            if (bottom < h) {
                g.m_280509_(x, bottom, x2, h, col);
            }
            // Soft borders that fade out onto the scene.
            g.m_280024_(x, Math.max(0, top), x2, Math.max(0, top) + soft, col, 0);
            g.m_280024_(x, Math.min(h, bottom) - soft, x2, Math.min(h, bottom), 0, col);
        }
    }

    /** Dark edges that concentrate the cinematic view (top/bottom first, then sides). */
    private static void vignette(GuiGraphics g, int w, int h, float strength) {
        if (strength <= 0.01F) {
            return;
        }
        // The band is a quarter of the smaller side and at least 24 px. A 427x240 screen gets 60.
        var band = Math.max(24, Math.min(w, h) / 4);
        var dark = argb(strength, 0x000000);
        // Top and bottom darkening.
        g.m_280024_(0, 0, w, band, dark, 0);
        g.m_280024_(0, h - band, w, h, 0, dark);
        // Side darkening in successive strips (approximates a horizontal gradient).
        var strips = 12;
        for (int i = 0; i < strips; i++) {
            // Strip alpha falls quadratically: the outermost strip gets full strength, strip 6
            // gets a quarter, and the last gets 1/144.
            var k = 1F - (float) i / strips;
            var c = argb(strength * k * k, 0x000000);
            var x0 = band * i / strips;
            var x1 = band * (i + 1) / strips;
            g.m_280509_(x0, 0, x1, h, c);
            g.m_280509_(w - x1, 0, w - x0, h, c);
        }
    }

    /** Subtitle fading in and out in the lower part of the screen. */
    private static void subtitle(GuiGraphics g, Font font, int w, int h,
                                 String key, long t, long from, long to) {
        if (t < from || t > to) {
            return;
        }
        // The subtitle fades in and out over 450 ms each. A window shorter than 900 ms never
        // reaches full opacity.
        var a = Math.min(span(t, from, from + 450L), 1F - span(t, to - 450L, to));
        if (a <= 0.03F) {
            return;
        }
        // Alpha is kept at 8 or more because the font renderer treats a text colour whose alpha
        // byte is below 4 as fully opaque, which would flash the line at the edges of its fade.
        var color = (Mth.m_14045_((int) (a * 255F), 8, 255) << 24) | 0xF4F0E6;
        var lines = font.m_92923_(Component.m_237115_(key).m_130940_(ChatFormatting.ITALIC),
                Math.max(80, w - 60));
        int y = (int) (h * 0.72F);
        for (var line : lines) {
            g.m_280649_(font, line, (w - font.m_92724_(line)) / 2, y, color, true);
            y += 11;
        }
    }

    /** Closing title: entry, hold and dissolve, with a subtitle below. */
    private static void title(GuiGraphics g, Font font, int w, int h, long t) {
        // This local shadows the static start and is the title's own start on the elapsed
        // timeline, 9500 ms.
        long start = LENGTH - 2100L;
        if (t < start) {
            return;
        }
        // The title fades in over 600 ms and fades out from 10900 ms to the end.
        var a = Math.min(span(t, start, start + 600L), 1F - span(t, LENGTH - 700L, LENGTH));
        if (a <= 0.03F) {
            return;
        }
        var name = Component.m_237115_("evsatec.intro.title").m_130940_(ChatFormatting.BOLD);
        // Slow zoom while visible.
        var scale = 3F + 0.3F * span(t, start, LENGTH);
        var alpha = Mth.m_14045_((int) (a * 255F), 8, 255);

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(w / 2F, h * 0.40F, 0);
        g.m_280168_().m_85841_(scale, scale, 1F);
        g.m_280614_(font, name, -font.m_92852_(name) / 2, -4, (alpha << 24) | 0xFFC640, true);
        g.m_280168_().m_85849_();

        if (t < start + 500L) {
            return;
        }
        // The subtitle fades in from 10000 to 10600 ms and shares the title's fade-out.
        var a2 = Math.min(span(t, start + 500L, start + 1100L), 1F - span(t, LENGTH - 700L, LENGTH));
        if (a2 <= 0.03F) {
            return;
        }
        var sub = Component.m_237115_("evsatec.intro.subtitle");
        g.m_280614_(font, sub, (w - font.m_92852_(sub)) / 2, (int) (h * 0.40F) + 24,
                (Mth.m_14045_((int) (a2 * 255F), 8, 255) << 24) | 0xFFFFFF, true);
    }

    private static int argb(float alpha, int rgb) {
        // Alpha is clamped to 0..255, and any high bits in rgb are masked off.
        return (Mth.m_14045_((int) (alpha * 255F), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }
}
