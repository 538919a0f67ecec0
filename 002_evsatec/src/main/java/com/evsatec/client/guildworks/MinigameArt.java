package com.evsatec.client.guildworks;

import com.evsatec.EvsaTec;
import com.evsatec.client.hud.PanelRenderer;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Shared drawing helpers for the minigames.
 *
 * Everything is drawn from two textures:
 *  - {@code gui/guildworks/minigame.png} (128×128): pixel-art parts,
 *  - {@code gui/guildworks/minigame_soft.png} (256×128): soft quads (glow, puff, ring, ...).
 *
 * All rect lists are {u, v, w, h}; draw helpers center the rect on the given point.
 * Transforms keep the pose stack untouched (push/pop); {@link #batch} groups draws
 * through {@link PanelRenderer#batch}.
 */
final class MinigameArt {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private MinigameArt() {}

    static final ResourceLocation ATLAS = EvsaTec.id("textures/gui/guildworks/minigame.png");
    static final ResourceLocation SOFT = EvsaTec.id("textures/gui/guildworks/minigame_soft.png");
    /**
     * Sheet sizes passed with every draw so texel rects map to UVs; they must match the PNG sizes
     * or every sprite samples the wrong area.
     */
    private static final int AW = 128, AH = 128, SW = 256, SH = 128;

    // --- sprite rects (u, v, w, h) on minigame.png --------------------------------------
    /** 32×32 reel. */
    static final int[] REEL = {0, 0, 32, 32};
    /** 13×13 star, filled/hollow. */
    static final int[] STAR_FULL = {32, 0, 13, 13};
    static final int[] STAR_EMPTY = {45, 0, 13, 13};
    /** 9×9 spark, 7×7 bubble, 7×12 bobber, 9×9 clock. */
    static final int[] SPARK = {58, 0, 9, 9};
    static final int[] BUBBLE = {67, 0, 7, 7};
    static final int[] BOBBER = {74, 0, 7, 12};
    static final int[] CLOCK = {81, 0, 9, 9};
    /** 7×10 hook. */
    static final int[] HOOK = {90, 0, 7, 10};

    /** 16×16 ladle. */
    static final int[] LADLE = {97, 0, 16, 16};

    /** 5×6 drop. */
    static final int[] DROP = {113, 0, 5, 6};
    /** 16×16 pixel puff cloud. */
    static final int[] PUFF_PIXEL = {0, 32, 16, 16};
    /** 10×16 flame frames (3 frames). */
    static final int[][] FLAME = {{16, 32, 10, 16}, {26, 32, 10, 16}, {36, 32, 10, 16}};
    /** 6×10 flame cores (3 frames). */
    static final int[][] CORE = {{46, 32, 6, 10}, {52, 32, 6, 10}, {58, 32, 6, 10}};
    /** 48×14 iron pan. */
    static final int[] PAN_IRON = {64, 32, 48, 14};
    /** 48×14 steel pan. */
    static final int[] PAN_STEEL = {64, 46, 48, 14};
    /** 40×12 logs. */
    static final int[] LOGS = {0, 48, 40, 12};
    /** 40×8 burner. */
    static final int[] BURNER = {40, 60, 40, 8};
    /** 14×14 bulb. */
    static final int[] BULB = {80, 60, 14, 14};
    /** 12×30 knife. */
    static final int[] KNIFE = {114, 16, 12, 30};
    /** 14×10 sponge. */
    static final int[] SPONGE = {32, 16, 14, 10};
    /** 9×9 knife icon. */
    static final int[] KNIFE_ICON = {46, 16, 9, 9};

    /** 7×6 check mark. */
    static final int[] CHECK = {55, 16, 7, 6};

    // --- soft quads (x, y, w, h) on minigame_soft.png ------------------------------------
    static final int[] RAYS = {0, 0, 128, 128};
    /**
     * Each soft quad is 64×64 in one quarter of the right half of the 256-wide sheet; RAYS fills
     * the left half.
     */
    static final int[] GLOW = {128, 0, 64, 64};
    static final int[] PUFF = {192, 0, 64, 64};
    static final int[] RING = {128, 64, 64, 64};
    static final int[] FLARE = {192, 64, 64, 64};

    // --- drawing primitives --------------------------------------------------------------

    /**
     * Draw an atlas sprite centered on a point at a uniform scale with an optional z-rotation.
     *
     * @param cx center X (pixels)
     * @param cy center Y (pixels)
     * @param scale uniform scale (1 = native sprite size)
     * @param rotDeg rotation in degrees
     * @param argb tint + alpha
     */
    static void sprite(GuiGraphics g, int[] r, float cx, float cy, float scale, float rotDeg, int argb) {
        sprite(g, r, cx, cy, scale, scale, rotDeg, argb);
    }

    /** Non-uniform variant — flips and squashes. */
    static void sprite(GuiGraphics g, int[] r, float cx, float cy, float sx, float sy, float rotDeg, int argb) {
        draw(g, ATLAS, AW, AH, r, cx, cy, sx, sy, rotDeg, argb);
    }

    /** A soft-texture quad scaled so its width spans {@code size} pixels. */
    static void soft(GuiGraphics g, int[] r, float cx, float cy, float size, float rotDeg, int argb) {
        // Width decides the scale and height follows it, keeping the aspect; e.g. GLOW (64 wide)
        // at size 32 gives k = 0.5.
        float k = size / r[2];
        draw(g, SOFT, SW, SH, r, cx, cy, k, k, rotDeg, argb);
    }

    /** Stretch a soft quad into a w×h rectangle (no rotation). */
    static void softStretch(GuiGraphics g, int[] r, float cx, float cy, float wPx, float hPx, int argb) {
        // Width and height scale separately, so the aspect is not kept.
        draw(g, SOFT, SW, SH, r, cx, cy, wPx / r[2], hPx / r[3], 0f, argb);
    }

    /** The soft glow quad at {@code size} px. */
    static void glow(GuiGraphics g, float cx, float cy, float size, int argb) {
        soft(g, GLOW, cx, cy, size, 0f, argb);
    }

    private static void draw(GuiGraphics g, ResourceLocation tex, int tw, int th, int[] r,
                             float cx, float cy, float sx, float sy, float rotDeg, int argb) {
        float a = ((argb >>> 24) & 0xFF) / 255f;
        // Alpha bytes 0 and 1 (1/255 ≈ 0.0039) and scales at or below 0.001 draw nothing and leave
        // the pose stack untouched.
        if (a <= 0.004f || sx <= 0.001f || sy <= 0.001f) return;
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        // Order matters: move to the center, rotate, scale, then shift back by half the native
        // size, so scale and rotation pivot on the sprite's middle.
        ps.m_252880_(cx, cy, 0);
        if (rotDeg != 0f) ps.m_252781_(Axis.f_252403_.m_252977_(rotDeg));
        ps.m_85841_(sx, sy, 1f);
        ps.m_252880_(-r[2] / 2f, -r[3] / 2f, 0);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The tint is applied through the shader color: RGB from the low three bytes, alpha from
        // the top byte.
        RenderSystem.setShaderColor(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f, a);
        g.m_280163_(tex, 0, 0, r[0], r[1], r[2], r[3], tw, th);
        // Reset so later draws in the same frame are not tinted by this sprite.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        ps.m_85849_();
    }

    /**
     * Star icon (filled/hollow).
     *
     * @param scale sprite scale
     * @param on filled (true) or hollow (false)
     * @param a alpha multiplier 0–1 for fade-in effects
     */
    static void star(GuiGraphics g, float cx, float cy, float scale, boolean on, float a) {
        sprite(g, on ? STAR_FULL : STAR_EMPTY, cx, cy, scale, 0f, GalaxyColors.fade(0xFFFFFFFF, a));
    }

    // --- small helpers -------------------------------------------------------------------

    /** Run the given draws batched through {@link PanelRenderer#batch}. */
    static void batch(GuiGraphics g, Runnable draw) {
        PanelRenderer.batch(g, draw);
    }

    /** Rounded-corner filled rect of size w×h. */
    static void round(GuiGraphics g, int x, int y, int w, int h, int notch, int argb) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        // The notch radius is capped at half the shorter side; e.g. w=10, h=4, notch=5 gives 2.
        notch = Math.min(notch, Math.min(w, h) / 2);
        if (notch <= 0) { g.m_280509_(x, y, x + w, y + h, argb); return; }
        // Middle band between the top and bottom arcs; the loop adds `notch` rows at each end.
        g.m_280509_(x, y + notch, x + w, y + h - notch, argb);
        for (int i = 0; i < notch; i++) {
            // Each arc row is inset by how far a circle of radius notch falls short at that row's
            // center. For notch 2: row 0 has d=1.5, sqrt(4-2.25)≈1.32 rounds to 1, so inset 1; row
            // 1 has d=0.5, sqrt(3.75)≈1.94 rounds to 2, so inset 0.
            double d = notch - (i + 0.5);
            int inset = notch - (int) Math.round(Math.sqrt(notch * notch - d * d));
            g.m_280509_(x + inset, y + i, x + w - inset, y + i + 1, argb);
            g.m_280509_(x + inset, y + h - 1 - i, x + w - inset, y + h - i, argb);
        }
    }

    /** 1px outline with cut corners around a w×h rect. */
    static void roundOutline(GuiGraphics g, int x, int y, int w, int h, int argb) {
        // At least 3 px per side is needed for the edges not to overlap; edges start one pixel in,
        // so the four corner pixels stay empty.
        if (w <= 2 || h <= 2) return;
        g.m_280509_(x + 1, y, x + w - 1, y + 1, argb);
        g.m_280509_(x + 1, y + h - 1, x + w - 1, y + h, argb);
        g.m_280509_(x, y + 1, x + 1, y + h - 1, argb);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }

    /** Horizontal two-stop gradient (delegates to {@link GalaxyUi#hGradient}). */
    static void hGrad(GuiGraphics g, int x1, int y1, int x2, int y2, int left, int right) {
        if (x2 <= x1 || y2 <= y1) return;
        GalaxyUi.hGradient(g, x1, y1, x2, y2, left, right);
    }

    /** Solid 1px-wide line between two points. */
    static void line(GuiGraphics g, float x0, float y0, float x1, float y1, int argb) {
        float dx = x1 - x0, dy = y1 - y0;
        // Steps equal the longer axis rounded up, at least 1, so no gap opens along it; e.g. (0,0)
        // to (3.2,1) takes 4 steps and plots 5 pixels. A zero-length line still plots one pixel.
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy))));
        for (int i = 0; i <= steps; i++) {
            int px = Math.round(x0 + dx * i / steps);
            int py = Math.round(y0 + dy * i / steps);
            g.m_280509_(px, py, px + 1, py + 1, argb);
        }
    }

    /** Keycap chip with its label; when lit it sits pressed one pixel down in the accent color.
     *  Returns the chip width. */
    static int keycap(GuiGraphics g, Font font, Component label, int x, int y, int accent, boolean lit) {
        // 4 px padding each side of the label, which is drawn at x + 4.
        int w = font.m_92852_(label) + 8, h = 11;
        // Lit chips drop the depth shadow and move into its row, so both states span 12 px in
        // height.
        int s = lit ? 1 : 0;
        if (!lit) round(g, x, y + 1, w, h, 2, 0xFF05060C);                                       // depth
        round(g, x, y + s, w, h, 2, lit ? GalaxyColors.fade(accent, 0.55f) : 0xFF22283A);        // face
        roundOutline(g, x, y + s, w, h, lit ? accent : 0xFF4A5470);                              // bezel
        // One-pixel highlight strip just under the top edge.
        g.m_280509_(x + 2, y + s + 1, x + w - 2, y + s + 2, lit ? 0x60FFFFFF : 0x30FFFFFF);
        g.m_280614_(font, label, x + 4, y + s + 2, lit ? 0xFFFFFFFF : 0xFFD8DEEC, false);
        return w;
    }

    /** Large centered text at a pose scale with a dark one-pixel outline. */
    static void bigText(GuiGraphics g, Font font, Component s, float cx, float cy, float scale, int argb) {
        int alpha = (argb >>> 24) & 0xFF;
        // Alpha below 5 or scale at or below 0.01 draws nothing.
        if (alpha < 5 || scale <= 0.01f) return;
        float a = alpha / 255f;
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        ps.m_252880_(cx, cy, 0);
        ps.m_85841_(scale, scale, 1f);
        // Width is measured before scaling; the pose scale enlarges the text around (cx, cy),
        // which -w/2 centers horizontally.
        int w = font.m_92852_(s);
        // Dark copies in four directions form the outline; the colored copy goes on top.
        int ghost = GalaxyColors.fade(0xFF05060C, a * 0.9f);
        g.m_280614_(font, s, -w / 2 + 1, -4, ghost, false);
        g.m_280614_(font, s, -w / 2 - 1, -4, ghost, false);
        g.m_280614_(font, s, -w / 2, -3, ghost, false); // 1px down
        g.m_280614_(font, s, -w / 2, -5, ghost, false); // 1px up
        g.m_280614_(font, s, -w / 2, -4, argb, false);
        ps.m_85849_();
    }

    /** Alpha multiplier shorthand. */
    static int alpha(int argb, float a) {
        return GalaxyColors.fade(argb, a);
    }

    /** Lerp two ARGB colors by t (0..1). */
    static int lerp(int c0, int c1, float t) {
        return GalaxyColors.lerpArgb(c0, c1, Mth.m_14036_(t, 0f, 1f));
    }

    /** Lighten an ARGB color toward white, keeping its alpha. */
    static int lighten(int argb, float t) {
        // `&` binds tighter than `|`, so the target is white with the original alpha byte.
        return GalaxyColors.lerpArgb(argb, argb & 0xFF000000 | 0xFFFFFF, Mth.m_14036_(t, 0f, 1f));
    }

    // --- easing --------------------------------------------------------------------------

    static float clamp01(float t) {
        // Only clamps the range; this helper does not guard NaN, which passes through unchanged.
        return t < 0 ? 0 : (t > 1 ? 1 : t);
    }

    static float easeOutCubic(float t) {
        t = clamp01(t);
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    static float easeInOutSine(float t) {
        t = clamp01(t);
        return (float) (-(Math.cos(Math.PI * t) - 1) / 2);
    }

    static float easeOutBack(float t) {
        t = clamp01(t);
        // With these constants the curve starts at 0, ends at 1 and overshoots above 1 on the way,
        // so callers may get values over 1.
        float c1 = 1.70158f, c3 = c1 + 1;
        float m = t - 1;
        return 1 + c3 * m * m * m + c1 * m * m;
    }

    static float easeOutElastic(float t) {
        t = clamp01(t);
        // Exact endpoints are returned because at t = 1 the formula leaves a small 2^-10 sine
        // term.
        if (t == 0 || t == 1) return t;
        return (float) (Math.pow(2, -10.0 * t) * Math.sin((t * 10.0 - 0.75) * (2 * Math.PI / 3)) + 1);
    }

    static float smooth(float t) {
        t = clamp01(t);
        // 3t² - 2t³: maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        return t * t * (3 - 2 * t);
    }

    /** 0..1 sine oscillation (frequency in cycles per second). */
    static float pulse(float seconds, float freq) {
        // Starts at 0.5 when seconds = 0; freq 2 gives two full cycles per second.
        return (float) (Math.sin(seconds * freq * Math.PI * 2.0) * 0.5 + 0.5);
    }
}
