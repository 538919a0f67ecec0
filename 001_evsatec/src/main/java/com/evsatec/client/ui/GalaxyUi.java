package com.evsatec.client.ui;

import com.evsatec.EvsaTec;
import com.evsatec.client.hud.PanelRenderer;
import com.evsatec.util.GalaxyColors;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Shared drawing helpers and the color palette used by the Galaxy screens.
 */
public final class GalaxyUi {

    private GalaxyUi() {
    }

    // ---- Palette ----
    public static final int BG = 0xE60C0C16;
    public static final int CARD = 0xC0181826;
    public static final int CARD_HOVER = 0xD0242438;
    public static final int CARD_SELECTED = 0xD02A2A44;
    public static final int ACCENT = 0xFFFFB84D;   // gold
    public static final int ACCENT2 = 0xFFFF5A3D;  // sunset
    public static final int BLUE = 0xFF7FE0FF;
    public static final int BLUE2 = 0xFF2E9BFF;
    public static final int TEXT = 0xFFF2F2F7;
    public static final int MUTED = 0xFF8A8AA0;
    public static final int DIM = 0xFF5A5A70;
    public static final int GOOD = 0xFF7CFC72;
    public static final int BAD = 0xFFFF5A5A;
    public static final int WARN = 0xFFFFD54A;
    public static final int ZENI = 0xFFFFD54A;
    public static final int PURPLE = 0xFFC68CFF;

    public static final ResourceLocation FONT = EvsaTec.id("poppins");
    public static final ResourceLocation FONT_MEDIUM = EvsaTec.id("poppins_medium");

    /** Applies the Poppins font ({@link #FONT}) to a copy of the component. */
    public static MutableComponent bold(Component text) {
        return text.m_6881_().m_130948_(Style.f_131099_.m_131150_(FONT));
    }

    public static MutableComponent bold(String text) {
        return Component.m_237113_(text).m_130948_(Style.f_131099_.m_131150_(FONT));
    }

    public static MutableComponent medium(Component text) {
        return text.m_6881_().m_130948_(Style.f_131099_.m_131150_(FONT_MEDIUM));
    }

    public static MutableComponent medium(String text) {
        return Component.m_237113_(text).m_130948_(Style.f_131099_.m_131150_(FONT_MEDIUM));
    }

    public static Font font() {
        return Minecraft.m_91087_().f_91062_;
    }

    /** Text centered on {@code cx}, drawn with a shadow. */
    public static void centered(GuiGraphics g, Component text, int cx, int y, int color) {
        Font f = font();
        g.m_280614_(f, text, cx - f.m_92852_(text) / 2, y, color, true);
    }

    /**
     * Cache lookups rely on record equality, so a hit needs an equal Component and the same width.
     */
    private record WrapKey(Component text, int width) {}

    private static final Map<WrapKey, List<FormattedCharSequence>> WRAPS = new HashMap<>();
    @Nullable
    private static Language wrapsLanguage;
    private static boolean wrapsUnicode;

    /**
     * Splits the component into lines of at most {@code maxW} pixels. Results are
     * cached per component and width; the cache is dropped when the language or
     * the unicode-font option changes.
     */
    private static List<FormattedCharSequence> split(Component text, int maxW) {
        Language lang = Language.m_128107_();
        boolean unicode = Minecraft.m_91087_().f_91066_.m_231819_().m_231551_();
        // Line breaks depend on glyph widths, so a new language or unicode setting makes every
        // cached split stale. The language check compares references.
        if (lang != wrapsLanguage || unicode != wrapsUnicode) {
            WRAPS.clear();
            wrapsLanguage = lang;
            wrapsUnicode = unicode;
        }
        List<FormattedCharSequence> lines = WRAPS.get(new WrapKey(text, maxW));
        if (lines != null) {
            return lines;
        }
        lines = font().m_92923_(text, maxW);
        // The cache is bounded by dropping all entries once it passes 256, with no per-entry
        // eviction.
        if (WRAPS.size() > 256) {
            WRAPS.clear();
        }
        WRAPS.put(new WrapKey(text.m_6881_(), maxW), lines);
        return lines;
    }

    /**
     * Draws text that always fits in {@code maxW}: short enough passes through,
     * anything longer is cut off with a trailing {@code ...}.
     */
    public static void clipped(GuiGraphics g, Component text, int x, int y, int maxW, int color) {
        Font f = font();
        if (f.m_92852_(text) <= maxW) {
            g.m_280614_(f, text, x, y, color, true);
            return;
        }
        // The width budget reserves room for the ellipsis. With maxW 40 and a 9-pixel "..." the
        // text is cut to 31 pixels. The floor of 0 covers a maxW narrower than the ellipsis.
        FormattedCharSequence cut = Language.m_128107_()
                .m_5536_(f.m_92854_(text, Math.max(0, maxW - f.m_92895_("..."))));
        g.m_280649_(f, cut, x, y, color, true);
        // The ellipsis starts at the measured width of the cut text, so it follows it with no gap.
        g.m_280056_(f, "...", x + f.m_92724_(cut), y, color, true);
    }

    /**
     * Draws word-wrapped text and returns the height it used; several lines
     * are drawn together in one batch.
     */
    public static int wrapped(GuiGraphics g, Component text, int x, int y, int maxW, int color) {
        Font f = font();
        // The width is floored at 10 so that zero or negative widths still produce a split.
        List<FormattedCharSequence> lines = split(text, Math.max(10, maxW));
        if (lines.size() == 1) {
            g.m_280649_(f, lines.get(0), x, y, color, true);
        } else if (lines.size() > 1) {
            PanelRenderer.batch(g, () -> {
                for (int i = 0; i < lines.size(); i++) {
                    g.m_280649_(f, lines.get(i), x, y + i * 10, color, true);
                }
            });
        }
        // Lines are a fixed 10 pixels apart, matching wrappedHeight, so a height measured before
        // drawing equals the height used. An empty split returns 0.
        return lines.size() * 10;
    }

    public static int wrappedHeight(Component text, int maxW) {
        return split(text, Math.max(10, maxW)).size() * 10;
    }

    /**
     * A panel frame with a title strip of {@code titleHeight}, drawn through
     * {@link PanelRenderer}.
     */
    public static void panel(GuiGraphics g, int x, int y, int w, int h, int titleHeight) {
        panel(g, x, y, w, h, titleHeight, ACCENT, ACCENT2, 1f);
    }

    public static void panel(GuiGraphics g, int x, int y, int w, int h, int titleHeight,
                             int c1, int c2, float alpha) {
        PanelRenderer.draw(g, x, y, w, h, panelLook(c1, c2), titleHeight, alpha);
    }

    private static final java.util.Map<Long, PanelRenderer.Look> PANEL_LOOKS = new java.util.HashMap<>();

    /**
     * Looks are cached per border color pair.
     */
    private static PanelRenderer.Look panelLook(int c1, int c2) {
        // c1 fills the high 32 bits and c2 the low 32 bits. The mask stops a c2 with alpha of 0x80
        // or more from sign-extending over c1. Without it, 0xFFFF5A3D would widen to
        // 0xFFFFFFFFFFFF5A3D.
        long key = ((long) c1 << 32) | (c2 & 0xFFFFFFFFL);
        PanelRenderer.Look look = PANEL_LOOKS.get(key);
        if (look != null) {
            return look;
        }
        com.evsatec.config.DisplayConfig.PanelStyle s = new com.evsatec.config.DisplayConfig.PanelStyle();
        s.frame = "glow";
        s.background = hex(BG);
        s.border = hex(c1);
        s.border2 = hex(c2);
        s.titleBackground = hex(GalaxyColors.fade(c1, 0.33f));
        s.titleBackground2 = hex(GalaxyColors.fade(c2, 0.06f));
        look = PanelRenderer.look(s);
        // Like the wrap cache, this one is cleared in full once it exceeds 512 entries.
        if (PANEL_LOOKS.size() > 512) {
            PANEL_LOOKS.clear();
        }
        PANEL_LOOKS.put(key, look);
        return look;
    }

    /** Panel plus a centered title in the top strip. */
    public static void titledPanel(GuiGraphics g, int x, int y, int w, int h, Component title) {
        panel(g, x, y, w, h, 18);
        centered(g, bold(title), x + w / 2, y + 5, TEXT);
    }

    /**
     * A small inset card with a one-pixel border, drawn inside a
     * {@link PanelRenderer} batch. Cards of 2 pixels or less are skipped.
     */
    public static void card(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        // At 2 pixels or less the inner rectangles would have zero or negative size.
        if (w <= 2 || h <= 2) {
            return;
        }
        PanelRenderer.batch(g, () -> cardNow(g, x, y, w, h, fill, border));
    }

    /** The card's rectangles, for callers already inside a batch. */
    private static void cardNow(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        // Corners are left clear.
        g.m_280509_(x + 1, y, x + w - 1, y + h, fill);
        g.m_280509_(x, y + 1, x + 1, y + h - 1, fill);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, fill);

        // A border with zero alpha skips the four outline rectangles entirely.
        if ((border >>> 24 & 0xFF) == 0) {
            return;
        }
        g.m_280509_(x + 1, y, x + w - 1, y + 1, border);
        g.m_280509_(x + 1, y + h - 1, x + w - 1, y + h, border);
        g.m_280509_(x, y + 1, x + 1, y + h - 1, border);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, border);
    }

    /** A horizontal separator line that fades towards both ends. */
    public static void separator(GuiGraphics g, int x0, int x1, int y, int color) {
        int clear = GalaxyColors.fade(color, 0f);
        // Each faded end is a quarter of the length, limited to 1 through 16 pixels. A 40-pixel
        // line gets 10-pixel ends, and a 200-pixel line gets 16.
        int fadeW = Math.max(1, Math.min(16, (x1 - x0) / 4));
        PanelRenderer.batch(g, () -> {
            PanelRenderer.hGradient(g, x0, y, x0 + fadeW, y + 1, clear, color);
            g.m_280509_(x0 + fadeW, y, x1 - fadeW, y + 1, color);
            PanelRenderer.hGradient(g, x1 - fadeW, y, x1, y + 1, color, clear);
        });
    }

    public static void hGradient(GuiGraphics g, int x0, int y0, int x1, int y1, int c1, int c2) {
        PanelRenderer.hGradient(g, x0, y0, x1, y1, c1, c2);
    }

    /** A horizontal fill bar with a gradient and background track. */
    public static void bar(GuiGraphics g, int x, int y, int w, int h, float progress, int c1, int c2) {
        // Clamping keeps the fill inside the 1-pixel track border. For w 50 and progress 0.5, fill
        // is round(48 × 0.5) = 24.
        progress = Mth.m_14036_(progress, 0f, 1f);
        int fill = Math.round((w - 2) * progress);

        // Track, fill and highlight are drawn in one batch.
        PanelRenderer.batch(g, () -> {
            card(g, x, y, w, h, 0xC0000000, 0x40FFFFFF);
            // A fill of zero draws only the track, so no empty gradient or highlight is drawn.
            if (fill > 0) {
                hGradient(g, x + 1, y + 1, x + 1 + fill, y + h - 1, c1, c2);
                // A thin highlight along the top edge gives it depth.
                g.m_280509_(x + 1, y + 1, x + 1 + fill, y + 2, 0x40FFFFFF);
            }
        });
    }

    /** A rounded-looking pill: a tinted card with colored text. */
    public static int pill(GuiGraphics g, Component text, int x, int y, int tint, int textColor) {
        Font f = font();
        // The pill adds 4 pixels of padding on each side of the text, and the text is drawn at x +
        // 4.
        int w = f.m_92852_(text) + 8;
        card(g, x, y, w, 11, tint, GalaxyColors.fade(textColor, 0.6f));
        g.m_280614_(f, text, x + 4, y + 2, textColor, false);
        return w;
    }

    /** Draws a tiny coin icon and the amount, returns the width used. */
    public static int zeni(GuiGraphics g, long amount, int x, int y, int color) {
        coin(g, x, y);
        Component text = Component.m_237113_(com.evsatec.util.Numbers.compact(amount));
        g.m_280614_(font(), text, x + 10, y, color, true);
        // The returned width covers the 10-pixel coin slot plus the text, matching the x + 10 text
        // offset.
        return 10 + font().m_92852_(text);
    }

    /**
     * A small gold coin built from overlapping rectangles.
     */
    public static void coin(GuiGraphics g, int x, int y) {
        PanelRenderer.batch(g, () -> {
            g.m_280509_(x + 2, y, x + 6, y + 8, 0xFFB8860B);
            g.m_280509_(x, y + 2, x + 8, y + 6, 0xFFB8860B);
            g.m_280509_(x + 1, y + 1, x + 7, y + 7, 0xFFB8860B);
            g.m_280509_(x + 2, y + 1, x + 6, y + 7, WARN);
            g.m_280509_(x + 1, y + 2, x + 7, y + 6, WARN);
            g.m_280509_(x + 3, y + 2, x + 5, y + 6, 0xFFB8860B);
            g.m_280509_(x + 2, y + 2, x + 3, y + 3, 0xFFFFF4C2);
        });
    }

    public static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // The rectangle is half-open, so a point on the right or bottom edge is outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Renders the standard dimmed overlay behind a modal panel. */
    public static void dim(GuiGraphics g, int width, int height) {
        g.m_280024_(0, 0, width, height, 0xB0050510, 0xD0050510);
    }

    public static String hex(int argb) {
        // The output always has eight uppercase digits including alpha, so ACCENT becomes
        // "#FFFFB84D".
        return String.format("#%08X", argb);
    }
}
