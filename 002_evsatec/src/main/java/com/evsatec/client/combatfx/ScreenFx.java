package com.evsatec.client.combatfx;

import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Full-screen juice for landed blows: a fading color flash, an edge vignette, radial "speed lines"
 * (one-shot and held), converging focus lines and letterbox bars. A single client overlay draws
 * whatever is active and fades it out over its duration.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ScreenFx {

    private ScreenFx() {}

    public static final IGuiOverlay OVERLAY = (gui, g, partialTick, sw, sh) -> render(g, sw, sh);

    // Center impact flash
    private static int flashRgb = 0xFFFFFF;
    private static float flashAlpha;
    private static long flashStart;
    /**
     * Starting at 1 with flashStart 0 means the elapsed time is already past the duration, so
     * nothing shows before the first flash.
     */
    private static long flashMs = 1;

    // Screen-edge vignette
    private static int vigRgb = 0x000000;
    private static float vigAlpha;
    private static long vigStart;
    private static long vigMs = 1;

    // Radial speed-lines burst (one-shot)
    private static float burstLines;
    private static long burstStart;
    private static long burstMs = 1;
    private static int burstRgb = 0xFFFFFF;

    // Speed lines held at a target intensity, smoothed so they build/fade instead of popping
    private static float heldLines;      // current maintained intensity
    private static float heldTarget;     // intensity requested this window
    private static long heldUntil;       // when to release
    private static int heldRgb = 0xFFFFFF;
    private static double heldCx = 0.5;  // line-origin focus point, as a fraction of the screen
    private static double heldCy = 0.5;  // (0.5,0.5 = screen center)

    // Camera "focus" — sharp dark lines converging toward screen center, then fading
    private static float focus;
    private static long focusStart;
    private static long focusMs = 1;

    // Cinematic letterbox bars — animated open/close
    private static float bars;
    private static float barsTarget;
    private static long barsUntil;

    private static long lastNanos;

    private static boolean on() {
        return GalaxyConfig.client().combatScreenFx;
    }

    /** 0.5 when gentle Impact Frames is active, so every screen punch is softened at its source. */
    private static float gentle() {
        ClientConfig cfg = GalaxyConfig.client();
        return cfg.impactFramesGentle ? 0.5F : 1.0F;
    }

    /** Fullscreen impact flash. {@code rgb} RRGGBB, {@code alpha} 0..1, {@code ms} duration. */
    public static void flash(int rgb, float alpha, int ms) {
        if (!on() || alpha <= 0) return;
        float a = Math.min(1f, alpha * gentle());
        // A weaker flash never replaces a brighter one still fading, but an equal or stronger one
        // restarts the fade.
        if (currentFlash() > a) return;          // don't stomp a brighter flash still fading
        flashRgb = rgb & 0xFFFFFF;
        flashAlpha = a;
        flashStart = System.currentTimeMillis();
        // The 30 ms floor keeps currentFlash from dividing by zero or very small durations.
        flashMs = Math.max(30, ms);
    }

    /** Edge vignette fading out over {@code ms}. */
    public static void vignette(int rgb, float alpha, int ms) {
        if (!on() || alpha <= 0) return;
        vigRgb = rgb & 0xFFFFFF;
        vigAlpha = Math.min(1f, alpha);
        vigStart = System.currentTimeMillis();
        vigMs = Math.max(30, ms);
    }

    /** Radial speed lines from screen center. {@code intensity} scales line count/brightness. */
    public static void speedLines(float intensity, int ms, int rgb) {
        if (!on() || intensity <= 0) return;
        burstLines = Math.min(1f, intensity);
        burstStart = System.currentTimeMillis();
        burstMs = Math.max(50, ms);
        burstRgb = rgb & 0xFFFFFF;
    }

    /**
     * Hold radial speed lines at {@code intensity} (0..1) around the focus point {@code cx,cy}
     * (screen fractions). The client smooths the build-up and lets them fade out once calls stop
     * within ~150 ms, so the caller just keeps invoking this while the effect lasts.
     */
    public static void holdSpeedLines(float intensity, int rgb, double cx, double cy) {
        if (!on()) return;
        // Out-of-range intensity is clamped rather than rejected.
        heldTarget = Mth.m_14036_(intensity, 0f, 1f);
        // If no call arrives within 150 ms, render drops the target to zero and the lines fade
        // out.
        heldUntil = System.currentTimeMillis() + 150;
        heldRgb = rgb & 0xFFFFFF;
        // Keeps the origin at least 10% in from every edge.
        heldCx = Mth.m_14008_(cx, 0.1, 0.9);
        heldCy = Mth.m_14008_(cy, 0.1, 0.9);
    }

    /** Dark lines converging on the screen center ("reticle Focus"); they start at
     * {@code intensity} and fade out over {@code ms}. */
    public static void focusLines(float intensity, int ms) {
        if (!on() || intensity <= 0) return;
        focus = Math.min(1f, intensity * gentle());  // gentle Impact Frames softens reticle Focus too
        focusStart = System.currentTimeMillis();
        focusMs = Math.max(60, ms);
    }

    /** Raise letterbox bars (ease in, persist while re-requested). */
    public static void letterbox(int ms) {
        barsTarget = 1f;
        // A hold is never shortened by a later, shorter request. A negative ms counts as 0.
        barsUntil = Math.max(barsUntil, System.currentTimeMillis() + Math.max(0, ms));
    }

    /** Drop the bars sooner (they still animate closed). */
    public static void letterboxOff() { barsUntil = 0; barsTarget = 0f; }

    private static float currentFlash() {
        long el = System.currentTimeMillis() - flashStart;
        if (el >= flashMs) return 0f;
        float k = 1f - (float) el / (float) flashMs;
        // Cubic fade: halfway through, the flash is at 0.125 of its starting alpha.
        return flashAlpha * k * k * k;            // eased fade, strongest at impact
    }

    private static void render(GuiGraphics g, int sw, int sh) {
        long nowNanos = System.nanoTime();
        // The first frame gets dt 0, and long gaps are capped at 0.1 s so easing never jumps more
        // than one step.
        float dt = lastNanos == 0 ? 0f : Mth.m_14036_((nowNanos - lastNanos) / 1_000_000_000F, 0f, 0.1f);
        lastNanos = nowNanos;
        long now = System.currentTimeMillis();

        // Release the letterbox past its hold, then ease the open/close
        if (now > barsUntil) barsTarget = 0f;
        // At 60 fps (dt about 0.0167), the bars close about 15% of the remaining gap each frame.
        bars += (barsTarget - bars) * Math.min(1f, dt * 9f);
        // Snap to the target, otherwise the exponential approach never quite reaches it.
        if (Math.abs(bars - barsTarget) < 0.002f) bars = barsTarget;

        // Expire a held speed-line window; ease the shown intensity toward its target
        if (now > heldUntil) heldTarget = 0f;
        heldLines += (heldTarget - heldLines) * Math.min(1f, dt * 12f);
        // Only snap to zero while releasing, so a small requested intensity still shows.
        if (heldLines < 0.003f && heldTarget == 0f) heldLines = 0f;

        if (!on()) return;
        Minecraft mc = Minecraft.m_91087_();
        // With this option flag set, only active bars or a live flash keep the overlay drawing.
        if (mc.f_91066_.f_92062_ && bars <= 0f && currentFlash() <= 0f) return;

        float burst = 0f;
        long be = now - burstStart;
        if (be < burstMs) {
            float k = (float) be / (float) burstMs;                  // 0 -> 1
            // Rises linearly over the first 15% of the duration, then falls linearly to zero. With
            // a 400 ms burst, the peak comes at 60 ms.
            float env = k < 0.15f ? (k / 0.15f) : (1f - (k - 0.15f) / 0.85f);
            burst = burstLines * env;
        }
        float foc = 0f;
        long fe = now - focusStart;
        if (fe < focusMs) {
            float k = (float) fe / (float) focusMs;
            // Quadratic fade: at the halfway point, a quarter of the starting intensity is left.
            foc = focus * (1f - k) * (1f - k);      // peaks fast, fades softly
        }
        float vig = 0f;
        long ve = now - vigStart;
        if (ve < vigMs) {
            float k = (float) ve / (float) vigMs;
            vig = vigAlpha * (1f - k);            // linear fade
        }
        float fl = currentFlash();
        // Skip all render-state changes when nothing would be visible.
        if (heldLines <= 0f && burst <= 0f && foc <= 0f && vig <= 0f && fl <= 0f && bars <= 0f) return;

        g.m_280262_();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();

        // The 7919 offset below gives the one-shot burst a different pattern from the held lines
        // on the same frame.
        long frame = now / 50L;                  // re-seed the line patterns ~20×/s
        if (heldLines > 0f) speed(m, sw, sh, heldLines, heldRgb, heldCx, heldCy, frame, 0.42, 34);
        if (burst > 0f) speed(m, sw, sh, burst, burstRgb, 0.5, 0.5, frame + 7919, 0.38, 30);
        if (foc > 0f) focus(m, sw, sh, foc, frame);
        // Draw order puts the flash over the lines and vignette, and the opaque bars over
        // everything.
        if (vig > 0f) vignette(m, sw, sh, vigRgb, vig);
        if (fl > 0f) quad(m, 0, 0, sw, sh, flashRgb, fl);
        if (bars > 0f) {
            // Full bars cover 11.5% of the height at each edge, so about 124 px each on a 1080 px
            // screen.
            float bh = sh * 0.115f * ease(bars);
            quad(m, 0, 0, sw, bh, 0x000000, 1f);
            quad(m, 0, sh - bh, sw, sh, 0x000000, 1f);
        }

        // Restore the state changed above for later overlays.
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
    }

    /**
     * Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
     */
    private static float ease(float t) { return t * t * (3f - 2f * t); }

    private static float hash(long seed) {   // small deterministic 0..1 hash
        seed ^= (seed >>> 33);
        seed *= 0xff51afd7ed558ccdL;
        seed ^= (seed >>> 33);
        seed *= 0xc4ceb9fe1a85ec53L;
        seed ^= (seed >>> 33);
        // The top 24 bits over 2^24 give a value in [0, 1), never exactly 1.
        return (float) ((seed >>> 40) / (double) (1 << 24));
    }

    /**
     * Thin translucent spokes radiating from a focus point ({@code fcx,fcy} as screen fractions),
     * re-seeded every {@code frame} so they flicker. Intensity controls count, width and brightness,
     * and the count has a floor so it never "disappears/reappears". {@code inner} bounds how close
     * to the focus point a spoke may reach; {@code maxLines} caps density.
     */
    private static void speed(Matrix4f m, int sw, int sh, float k, int rgb,
                              double fcx, double fcy, long frame, double inner, int maxLines) {
        double cx = sw * fcx, cy = sh * fcy;
        // Distance to the farthest corner plus 5%, so spokes start off-screen. At the center of
        // 1920×1080 this is about 1157.
        double outer = Math.hypot(Math.max(cx, sw - cx), Math.max(cy, sh - cy)) * 1.05;
        // With maxLines 34, k 0 gives 12 rays and k 1 gives 34. The floor of 6 only applies for
        // smaller maxLines.
        int n = Math.max(6, Math.round(maxLines * (0.35f + 0.65f * k)));   // floor → never vanishes
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder bb = tess.m_85915_();
        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        float r = ((rgb >> 16) & 0xFF) / 255f, gg = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        for (int i = 0; i < n; i++) {
            // Each ray uses seeds s to s+3, and the stride of 7 keeps neighbouring rays' seeds
            // apart.
            long s = frame * 131L + i * 7L;
            // Per-ray angle jitter, re-rolled each frame
            double ang = (2 * Math.PI) * (i + 0.9 * hash(s)) / n;
            // Jittered length: rays of varying reach flicker in/out as intensity builds & fades
            double len = (0.25 + 0.6 * hash(s + 1)) * (0.5 + 0.5 * k);
            // The tip never comes closer to the focus point than inner × outer.
            double rin = outer * Math.max(inner, 1.0 - len);
            // Angular half-width in radians at the outer end.
            double half = (0.004 + 0.012 * hash(s + 2)) * (0.6 + 0.4 * k);
            float a = (0.18f + 0.32f * hash(s + 3)) * k;          // per-ray alpha jitter
            double c0 = Math.cos(ang - half), s0 = Math.sin(ang - half);
            double c1 = Math.cos(ang + half), s1 = Math.sin(ang + half);
            double ct = Math.cos(ang), st = Math.sin(ang);
            bb.m_252986_(m, (float) (cx + c0 * outer), (float) (cy + s0 * outer), 0f).m_85950_(r, gg, b, a).m_5752_();
            bb.m_252986_(m, (float) (cx + c1 * outer), (float) (cy + s1 * outer), 0f).m_85950_(r, gg, b, a).m_5752_();
            // The tip has zero alpha, so each spoke fades toward the focus point.
            bb.m_252986_(m, (float) (cx + ct * rin), (float) (cy + st * rin), 0f).m_85950_(r, gg, b, 0f).m_5752_();
        }
        // Uploads and draws the whole batch in one call.
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /**
     * Camera "focus": sharp dark radial lines converging on the screen center. They reach further
     * inward with intensity.
     */
    private static void focus(Matrix4f m, int sw, int sh, float k, long frame) {
        double cx = sw * 0.5, cy = sh * 0.5;
        double outer = Math.hypot(cx, cy) * 1.05;       // reach past the corners so lines converge
        int n = 44;
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder bb = tess.m_85915_();
        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < n; i++) {
            long s = frame * 977L + i * 13L;
            double ang = (2 * Math.PI) * (i + 0.8 * hash(s)) / n;
            // each spoke starts at a random band off-center and converges toward the center point
            double rin = outer * (0.42 + 0.28 * hash(s + 1)) * (1.15 - 0.15 * k);
            double half = 0.008 + 0.02 * hash(s + 2);
            float a = (0.45f + 0.4f * hash(s + 3)) * k;
            bb.m_252986_(m, (float) (cx + Math.cos(ang - half) * outer), (float) (cy + Math.sin(ang - half) * outer), 0f)
                    .m_85950_(0f, 0f, 0f, a).m_5752_();
            bb.m_252986_(m, (float) (cx + Math.cos(ang + half) * outer), (float) (cy + Math.sin(ang + half) * outer), 0f)
                    .m_85950_(0f, 0f, 0f, a).m_5752_();
            bb.m_252986_(m, (float) (cx + Math.cos(ang) * rin), (float) (cy + Math.sin(ang) * rin), 0f)
                    .m_85950_(0f, 0f, 0f, 0f).m_5752_();
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /** 4-quad gradient vignette: opaque at the edges, transparent toward the center. */
    private static void vignette(Matrix4f m, int sw, int sh, int rgb, float a) {
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        // On 1920×1080 each band is about 346 px deep. Bands overlap at the corners, so the
        // corners come out darker.
        float t = Math.min(sw, sh) * 0.32f;     // how far each edge fades in
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder bb = tess.m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // top band (opaque at y=0 -> transparent at y=t)
        bb.m_252986_(m, 0, 0, 0).m_85950_(r, g, b, a).m_5752_();
        bb.m_252986_(m, 0, t, 0).m_85950_(r, g, b, 0f).m_5752_();
        bb.m_252986_(m, sw, t, 0).m_85950_(r, g, b, 0f).m_5752_();
        bb.m_252986_(m, sw, 0, 0).m_85950_(r, g, b, a).m_5752_();
        // bottom band
        bb.m_252986_(m, 0, sh - t, 0).m_85950_(r, g, b, 0f).m_5752_();
        bb.m_252986_(m, 0, sh, 0).m_85950_(r, g, b, a).m_5752_();
        bb.m_252986_(m, sw, sh, 0).m_85950_(r, g, b, a).m_5752_();
        bb.m_252986_(m, sw, sh - t, 0).m_85950_(r, g, b, 0f).m_5752_();
        // left band
        bb.m_252986_(m, 0, 0, 0).m_85950_(r, g, b, a).m_5752_();
        bb.m_252986_(m, 0, sh, 0).m_85950_(r, g, b, a).m_5752_();
        bb.m_252986_(m, t, sh, 0).m_85950_(r, g, b, 0f).m_5752_();
        bb.m_252986_(m, t, 0, 0).m_85950_(r, g, b, 0f).m_5752_();
        // right band
        bb.m_252986_(m, sw - t, 0, 0).m_85950_(r, g, b, 0f).m_5752_();
        bb.m_252986_(m, sw - t, sh, 0).m_85950_(r, g, b, 0f).m_5752_();
        bb.m_252986_(m, sw, sh, 0).m_85950_(r, g, b, a).m_5752_();
        bb.m_252986_(m, sw, 0, 0).m_85950_(r, g, b, a).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
    }

    private static void quad(Matrix4f m, float x0, float y0, float x1, float y1, int rgb, float a) {
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder bb = tess.m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        bb.m_252986_(m, x0, y0, 0).m_85950_(r, g, b, a).m_5752_();
        bb.m_252986_(m, x0, y1, 0).m_85950_(r, g, b, a).m_5752_();
        bb.m_252986_(m, x1, y1, 0).m_85950_(r, g, b, a).m_5752_();
        bb.m_252986_(m, x1, y0, 0).m_85950_(r, g, b, a).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Zeroing the strengths hides every effect. Old start times are harmless once the alphas
        // are zero.
        flashAlpha = 0f;
        vigAlpha = 0f;
        burstLines = 0f;
        heldTarget = 0f; heldLines = 0f;
        focus = 0f;
        barsTarget = 0f; bars = 0f; barsUntil = 0;
    }
}
