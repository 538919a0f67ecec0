package com.evsatec.client.hud;

import com.evsatec.config.DisplayConfig;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.JsonIO;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;

import org.jetbrains.annotations.Nullable;

/**
 * Draws legend panels and the translation board with a frame: a border ring (left/right
 * colours blended along the edges), an optional header band, and soft faded rules between
 * sections. The frame style, colours and text layout all come from the
 * {@link DisplayConfig.PanelStyle} attached to the panel. {@link Look} parses those colours
 * once so drawing does no parsing.
 */
public final class PanelRenderer {
    private PanelRenderer() {}

    /** A panel's look, parsed once (colour strings → ints) so rendering does no parsing. */
    public static final class Look {
        public final String frame;          // rounded | square | double | glow | none
        public final int background, border, border2, title, title2, separatorColor;
        public final boolean separator, shadow;
        public final int padding, lineSpacing, minWidth;
        public final String titleAlign;

        Look(DisplayConfig.PanelStyle s) {
            // A null frame means rounded. Lowercasing makes the frame-name comparisons in drawNow
            // case-insensitive.
            frame = s.frame == null ? "rounded" : s.frame.toLowerCase(Locale.ROOT);
            background = GalaxyColors.parseArgb(s.background, 0xC40C0C16);
            // The default border is fully transparent, so a style draws no edge unless it sets a
            // border colour.
            border = GalaxyColors.parseArgb(s.border, 0x00000000);
            // The second colours default to the first, which gives a flat edge or header when only
            // one colour is set.
            border2 = GalaxyColors.parseArgb(s.border2, border);
            title = GalaxyColors.parseArgb(s.titleBackground, 0x00000000);
            title2 = GalaxyColors.parseArgb(s.titleBackground2, title);
            separator = s.separator;
            separatorColor = GalaxyColors.parseArgb(s.separatorColor, 0x40FFFFFF);
            shadow = s.textShadow;
            // Layout numbers are clamped: padding 0–16, line spacing 0–8, minimum width 0–400.
            padding = Math.max(0, Math.min(16, s.padding));
            lineSpacing = Math.max(0, Math.min(8, s.lineSpacing));
            titleAlign = s.titleAlign == null ? "center" : s.titleAlign.toLowerCase(Locale.ROOT);
            minWidth = Math.max(0, Math.min(400, s.minWidth));
        }
    }

    /** A {@link Look} from a style (null falls back to defaults). */
    public static Look look(@Nullable DisplayConfig.PanelStyle style) {
        return new Look(style != null ? style : new DisplayConfig.PanelStyle());
    }

    /**
     * Depth counts open batches on this class, so nested batch calls run inline instead of opening
     * another batch on g.
     */
    private static int batchDepth;

    /**
     * Runs a block of draw calls as one managed batch. Calls nested inside an open batch
     * run directly.
     */
    public static void batch(GuiGraphics g, Runnable draw) {
        if (batchDepth > 0) {
            draw.run();
            return;
        }
        batchDepth++;
        try {
            g.m_286007_(draw);
        } finally {
            // The depth is restored even if a draw throws, so later batches are not stuck running
            // inline.
            batchDepth--;
        }
    }

    /** A {@link Look} from a serialised style. */
    public static Look look(@Nullable String json) {
        DisplayConfig.PanelStyle s = null;
        if (json != null && !json.isBlank()) {
            try {
                s = JsonIO.GSON.fromJson(json, DisplayConfig.PanelStyle.class);
            } catch (RuntimeException ignored) {}
        }
        return look(s);
    }

    /** Draws a panel frame in one batch; panels too small to show one are skipped. */
    public static void draw(GuiGraphics g, int x, int y, int w, int h, Look look, int titleH, float alpha) {
        // The rounded body fills from x + 1 to x + w - 1, so widths or heights of 2 or less would
        // leave nothing to draw.
        if (w <= 2 || h <= 2) return;
        batch(g, () -> drawNow(g, x, y, w, h, look, titleH, alpha));
    }

    /** Paints the frame, the header wash and the edge. */
    private static void drawNow(GuiGraphics g, int x, int y, int w, int h, Look look, int titleH, float alpha) {
        int bg = GalaxyColors.fade(look.background, alpha);
        int c1 = GalaxyColors.fade(look.border, alpha);
        int c2 = GalaxyColors.fade(look.border2, alpha);

        // Every frame except "square", "double" and "none" gets rounded corners.
        boolean rounded = !look.frame.equals("square") && !look.frame.equals("double")
                && !look.frame.equals("none");

        // An edge is drawn only when either border colour still has nonzero alpha after fading.
        boolean bordered = !look.frame.equals("none")
                && ((c1 >>> 24 & 0xff) > 0 || (c2 >>> 24 & 0xff) > 0);

        // Glow: the border ring repeated outside the panel on three expanding fades.
        if (look.frame.equals("glow") && bordered) {
            float[] rings = {0.32f, 0.16f, 0.07f};
            for (int i = 0; i < rings.length; i++) {
                // Ring d sits d pixels outside the panel and is 2d pixels larger, fading through
                // alphas 0.32, 0.16 and 0.07.
                int d = i + 1;
                ring(g, x - d, y - d, w + d * 2, h + d * 2,
                        GalaxyColors.fade(c1, rings[i]), GalaxyColors.fade(c2, rings[i]), true);
            }
        }

        // Body. Rounding leaves the four corner pixels out.
        if (rounded) {
            g.m_280509_(x + 1, y, x + w - 1, y + h, bg);
            g.m_280509_(x, y + 1, x + 1, y + h - 1, bg);
            g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, bg);
        } else {
            g.m_280509_(x, y, x + w, y + h, bg);
        }

        // Header band (only when there's a title height), inset one pixel from the edge.
        if (titleH > 0 && ((look.title >>> 24 & 0xff) > 0 || (look.title2 >>> 24 & 0xff) > 0)) {
            // The band's bottom is capped at h - 1 so a tall title never covers the bottom edge
            // row.
            hGradient(g, x + 1, y + 1, x + w - 1, y + Math.min(h - 1, titleH),
                    GalaxyColors.fade(look.title, alpha), GalaxyColors.fade(look.title2, alpha));
        }

        if (!bordered) return;

        // Edge. Rounded frames get corner dots; the others leave the corners open;
        // "double" runs a second, fainter rule inside the first.
        ring(g, x, y, w, h, c1, c2, rounded);

        // The inner ring is 4px smaller than the outer one, so it needs more than 8px in each
        // direction to keep some length.
        if (look.frame.equals("double") && w > 8 && h > 8) {
            ring(g, x + 2, y + 2, w - 4, h - 4,
                    GalaxyColors.fade(c1, 0.55f), GalaxyColors.fade(c2, 0.55f), false);
        }
    }

    /**
     * A faded horizontal rule: transparent at both ends, solid mid-span. Used beneath the
     * title band and between sections.
     */
    public static void separator(GuiGraphics g, int x0, int x1, int y, Look look, float alpha) {
        // Spans under 4px get no rule.
        if (!look.separator || (x1 - x0) < 4) return;
        batch(g, () -> separatorNow(g, x0, x1, y, look, alpha));
    }

    private static void separatorNow(GuiGraphics g, int x0, int x1, int y, Look look, float alpha) {
        int mid = GalaxyColors.fade(look.separatorColor, alpha);
        // The ends use mid at fade 0, so each gradient runs from that into the full rule colour.
        int edge = GalaxyColors.fade(mid, 0.0f);
        int span = x1 - x0;
        // Each fade is a quarter of the span, capped at 16. A 40px rule fades over 10px at each
        // end; spans of 64px and more use 16px.
        int fade = Math.min(16, span / 4);
        hGradient(g, x0, y, x0 + fade, y + 1, edge, mid);
        g.m_280509_(x0 + fade, y, x1 - fade, y + 1, mid);
        hGradient(g, x1 - fade, y, x1, y + 1, mid, edge);
    }

    /** Four strips along a rectangle's edge — a 1px stroke. */
    private static void ring(GuiGraphics g, int x, int y, int w, int h, int c1, int c2, boolean corners) {
        // With corners, all four strips stop 2px short of each corner; the dots then fill the
        // diagonal pixel one in from each corner.
        int inset = corners ? 2 : 0; // leave clean corners for the rounded look
        hGradient(g, x + inset, y, x + w - inset, y + 1, c1, c2);                 // top
        hGradient(g, x + inset, y + h - 1, x + w - inset, y + h, c1, c2);         // bottom
        g.m_280509_(x, y + inset, x + 1, y + h - inset, c1);                      // left
        g.m_280509_(x + w - 1, y + inset, x + w, y + h - inset, c2);              // right
        if (corners) {
            // small inset corner dots
            g.m_280509_(x + 1, y + 1, x + 2, y + 2, c1);
            g.m_280509_(x + 1, y + h - 2, x + 2, y + h - 1, c1);
            g.m_280509_(x + w - 2, y + 1, x + w - 1, y + 2, c2);
            g.m_280509_(x + w - 2, y + h - 2, x + w - 1, y + h - 1, c2);
        }
    }

    /** Horizontal gradient, interpolated manually in 2px-wide fills. */
    public static void hGradient(GuiGraphics g, int x0, int y0, int x1, int y1, int cLeft, int cRight) {
        int w = x1 - x0;
        if (w <= 0 || y1 <= y0) return;
        if (cLeft == cRight) {
            g.m_280509_(x0, y0, x1, y1, cLeft);
            return;
        }
        // Widths of 1–2 get one flat fill in the left colour, which also avoids dividing by w - 1
        // = 0.
        if (w <= 2) { g.m_280509_(x0, y0, x1, y1, cLeft); return; }
        batch(g, () -> {
            int step = 2;
            for (int x = 0; x < w; x += step) {
                // Each 2px strip takes the colour at its left pixel. For w = 10, t runs 0, 0.22,
                // 0.44, 0.67, 0.89, so the right colour is only reached when w is odd.
                float t = (float) x / (w - 1);
                g.m_280509_(x0 + x, y0, Math.min(x1, x0 + x + step), y1, GalaxyColors.lerpArgb(cLeft, cRight, t));
            }
        });
    }

}
