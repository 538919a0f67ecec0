/*
 * Provides immediate-mode widgets and drawing helpers for a menu screen. Each frame the caller
 * runs begin, draws widgets that queue clickable rectangles into a pending list and may set one
 * tooltip, then runs end, which swaps the pending list into the live list and draws the tooltip.
 * Clicks go through click, which tests the live list from the last-registered region backwards. A
 * clip band set by clip and unclip trims registered regions and hover tests, so scrolled-off
 * content cannot react. The nested Scroll class keeps a bounded scroll offset and draws a
 * proportional scrollbar.
 */
package com.evsatec.client.masters;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Immediate-mode UI toolkit for the masters hub (click hits are collected during render and
 * dispatched in mouseClicked; one tooltip is drawn at frame end).
 */
final class MasterUi {

    /**
     * Half-open rectangle: the left and top edges are inside and the right and bottom edges are
     * not, so neighbours sharing an edge never both match; x=10, w=20 covers 10 up to but not
     * including 30.
     */
    record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }

    /**
     * Live regions read by click; replaced wholesale in end, so clicks arriving between begin and
     * end still use the previous frame's regions.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Regions collected during the current frame; they become clickable only after end copies them
     * into hits.
     */
    private final List<Hit> pending = new ArrayList<>();
    /**
     * Only the last tooltip set in a frame is drawn; begin clears it.
     */
    @Nullable private List<Component> tooltip;
    /**
     * The min and max int sentinels make the clip band unbounded while no viewport is active.
     */
    private int clipTop = Integer.MIN_VALUE;
    private int clipBottom = Integer.MAX_VALUE;

    /** Reset per-frame state; the previous frame's hits keep receiving clicks until end(). */
    void begin() {
        pending.clear();
        tooltip = null;
        // Resetting the clip here stops a viewport left active at the end of the previous frame
        // from trimming this frame's regions.
        unclip();
    }

    /** Commit this frame's hits as clickable and draw the queued tooltip (if any). */
    void end(GuiGraphics g, int mouseX, int mouseY) {
        hits.clear();
        hits.addAll(pending);
        if (tooltip != null && !tooltip.isEmpty()) {
            Font f = GalaxyUi.font();
            // Wrap width is half a width read from the graphics context minus 12, held between 110
            // and 240; 500 gives 238, 900 is capped at 240, and 150 is raised to 110.
            int maxW = Math.max(110, Math.min(240, g.m_280182_() / 2 - 12));
            List<FormattedCharSequence> lines = new ArrayList<>();
            // Each component is wrapped separately, so one long entry can become several lines.
            for (Component c : tooltip) lines.addAll(f.m_92923_(c, maxW));
            g.m_280245_(f, lines, mouseX, mouseY);
        }
    }

    /** Dispatch a click to the topmost hit under the pointer. */
    boolean click(double mx, double my) {
        // Walking backwards lets the region registered last, which was drawn on top, take the
        // click; only the first match runs, and true tells the caller the click was consumed.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.contains(mx, my)) {
                playClick();
                h.action().run();
                return true;
            }
        }
        return false;
    }

    /** Master-UI click cue: a UI button tap. */
    static void playClick() {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f));
    }

    // ---- Scroll clipping: clicks and hovers outside the active viewport are ignored. -------

    void clip(int top, int bottom) { clipTop = top; clipBottom = bottom; }

    void unclip() { clipTop = Integer.MIN_VALUE; clipBottom = Integer.MAX_VALUE; }

    /** Whether a screen-space point lies inside the active viewport. */
    boolean visible(double my) { return my >= clipTop && my < clipBottom; }

    /** Register a clickable region, intersected with the active viewport. */
    void hit(int x, int y, int w, int h, Runnable action) {
        // The region is cut to the clip band; y=90, h=20 with a band of 100 to 200 becomes y=100,
        // h=10, and a region wholly outside gives bottom <= top and is dropped.
        int top = Math.max(y, clipTop);
        int bottom = Math.min(y + h, clipBottom);
        if (bottom <= top) return;
        pending.add(new Hit(x, top, w, bottom - top, action));
    }

    /**
     * The list is stored as given; end draws it only if it is non-null and non-empty.
     */
    void tooltip(List<Component> lines) { tooltip = lines; }

    /** Strict bounds test, no viewport clip (for callers doing their own clip math). */
    static boolean over(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /** Bounds test honoring the active viewport: clipped content can't be hovered. */
    boolean hover(int mouseX, int mouseY, int x, int y, int w, int h) {
        // Only the y coordinate is checked against the clip band; horizontal position is never
        // clipped.
        return over(mouseX, mouseY, x, y, w, h) && visible(mouseY);
    }

    /* ---------------------------------------------------------------- widgets */

    void button(GuiGraphics g, int x, int y, int w, int h, Component label, int color,
                boolean enabled, int mouseX, int mouseY, @Nullable Runnable action) {
        // A disabled button never shows hover and never registers a hit, so it ignores clicks.
        boolean hover = enabled && hover(mouseX, mouseY, x, y, w, h);
        int c = enabled ? color : 0xFF5A5A70;
        // The hover background blends 28% toward the label color with its alpha forced to 0xE0,
        // keeping the idle background's translucency.
        int bg = hover ? GalaxyColors.lerpArgb(0xE0141420, (c & 0x00FFFFFF) | 0xE0000000, 0.28f) : 0xE0141420;
        GalaxyUi.card(g, x, y, w, h, bg, GalaxyColors.fade(c, hover ? 1f : 0.70f));
        if (hover) {
            GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2, GalaxyColors.fade(c, 0f), GalaxyColors.fade(c, 0.9f));
        }
        Font f = GalaxyUi.font();
        int textColor = enabled ? (hover ? 0xFFFFFFFF : 0xFFF2F2F7) : 0xFF8A8AA0;
        int tw = f.m_92852_(label);
        // A label wider than the width less 2 px padding per side is clipped from the left padding
        // instead of centered.
        if (tw > w - 4) {
            GalaxyUi.clipped(g, label, x + 2, y + (h - 8) / 2, w - 4, textColor);
        } else {
            g.m_280614_(f, label, x + (w - tw) / 2, y + (h - 8) / 2, textColor, true);
        }
        // A null action leaves the button purely visual.
        if (enabled && action != null) hit(x, y, w, h, action);
    }

    /** Side-nav tab with color accent bar. */
    void sideTab(GuiGraphics g, int x, int y, int w, int h, Component label, @Nullable Component badge,
                       boolean selected, int accent, int mouseX, int mouseY, Runnable action) {
        boolean hover = hover(mouseX, mouseY, x, y, w, h);
        int bg = selected ? 0xE02A2238 : hover ? 0xD0202030 : 0xA0141420;
        int border = selected ? GalaxyColors.fade(accent, 0.9f) : GalaxyColors.fade(0xFF8A8AA0, hover ? 0.6f : 0.25f);
        GalaxyUi.card(g, x, y, w, h, bg, border);
        // A 2 px accent bar along the left edge, at full strength when selected or hovered and
        // faded otherwise.
        g.m_280509_(x + 1, y + 2, x + 3, y + h - 2, (selected || hover) ? accent : GalaxyColors.fade(accent, 0.55f));
        if (selected) {
            GalaxyUi.hGradient(g, x + 3, y + 1, x + w - 1, y + 2, GalaxyColors.fade(accent, 0.8f), GalaxyColors.fade(accent, 0f));
        }
        Font f = GalaxyUi.font();
        int badgeW = 0;
        if (badge != null) {
            // The badge is right-aligned with 4 px to spare, and its width shrinks the label's
            // clip width, which never drops below 8.
            badgeW = f.m_92852_(badge) + 4;
            g.m_280614_(f, badge, x + w - badgeW, y + (h - 8) / 2, selected ? GalaxyColors.fade(accent, 0.9f) : 0xFF5A5A70, false);
        }
        int color = selected ? 0xFFFFFFFF : hover ? 0xFFDADAE6 : 0xFF8A8AA0;
        GalaxyUi.clipped(g, label, x + 7, y + (h - 8) / 2, Math.max(8, w - 10 - badgeW), color);
        // Unlike button, a tab always registers its hit, even when already selected.
        hit(x, y, w, h, action);
    }

    /** Compact sliding toggle with on/off labels. Width grows with the labels. */
    void toggle(GuiGraphics g, int x, int y, boolean on, Component onText, Component offText,
                      int mouseX, int mouseY, Runnable action) {
        // Width depends on both labels, so flipping the state never resizes the toggle.
        int w = toggleWidth(onText, offText);
        int h = 12;
        boolean hover = hover(mouseX, mouseY, x, y, w, h);
        int accent = on ? 0xFF7CFC72 : 0xFF8A8AA0;
        int bg = on ? GalaxyColors.lerpArgb(0xE0141420, 0xE0204A26, hover ? 1f : 0.75f) : (hover ? 0xE0242432 : 0xE0141420);
        GalaxyUi.card(g, x, y, w, h, bg, GalaxyColors.fade(accent, hover ? 1f : 0.75f));
        int knob = 8;
        // The 8 px knob sits at the right edge when on and the left edge when off, and the text
        // takes the other side.
        int kx = on ? x + w - knob - 2 : x + 2;
        g.m_280509_(kx, y + 2, kx + knob, y + h - 2, on ? 0xFF7CFC72 : 0xFF6A6A80);
        Font f = GalaxyUi.font();
        Component text = on ? onText : offText;
        int tx = on ? x + 4 : x + knob + 5;
        g.m_280614_(f, text, tx, y + 2, on ? 0xFFFFFFFF : 0xFF8A8AA0, false);
        hit(x, y, w, h, action);
    }

    static int toggleWidth(Component onText, Component offText) {
        Font f = GalaxyUi.font();
        // The extra 18 px fit the 8 px knob plus padding; labels 20 and 14 px wide give 38.
        return Math.max(f.m_92852_(onText), f.m_92852_(offText)) + 8 + 10;
    }

    /** Keycap button for binding chips: label centered, pulsing while listening, click to capture. */
    void keyCap(GuiGraphics g, int x, int y, int w, int h, Component label, int color,
                      boolean listening, int mouseX, int mouseY, Runnable action) {
        boolean hover = hover(mouseX, mouseY, x, y, w, h);
        int c = listening ? 0xFFFFB84D : color;
        // While listening the pulse is 0.55 plus 0.45 times a value computed from the clock; the
        // milliseconds are reduced modulo 100000 before dividing by 140 so the float argument
        // stays small.
        float pulse = listening ? 0.55f + 0.45f * Mth.m_14031_((System.currentTimeMillis() % 100000L) / 140f) : 0f;
        int bg = listening ? GalaxyColors.lerpArgb(0xE0141420, 0xE04A3A14, pulse) : (hover ? 0xE0242436 : 0xE0101018);
        GalaxyUi.card(g, x, y, w, h, bg, GalaxyColors.fade(c, (hover || listening) ? 1f : 0.6f));
        // A 1 px underline just inside the bottom border at 45% strength.
        g.m_280509_(x + 1, y + h - 2, x + w - 1, y + h - 1, GalaxyColors.fade(c, 0.45f));
        Font f = GalaxyUi.font();
        int tw = f.m_92852_(label);
        int textColor = listening ? 0xFFFFFFFF : (hover ? 0xFFFFFFFF : c);
        if (tw > w - 6) GalaxyUi.clipped(g, label, x + 3, y + (h - 9) / 2, w - 6, textColor);
        else g.m_280614_(f, label, x + (w - tw) / 2, y + (h - 9) / 2, textColor, true);
        hit(x, y, w, h, action);
    }

    /** Master emblem: color-tinted card with the master's icon text, scaled for size. */
    static void emblem(GuiGraphics g, int x, int y, int size, int rgb, String icon, boolean locked) {
        // Full opacity is forced whatever the upper bits of rgb hold.
        int c = 0xFF000000 | (rgb & 0xFFFFFF);
        int dark = GalaxyColors.lerpArgb(0xFF0C0C16, c, 0.35f);
        GalaxyUi.card(g, x, y, size, size, locked ? 0xE0181822 : dark,
                locked ? 0xFF5A5A70 : c);
        GalaxyUi.hGradient(g, x + 1, y + 1, x + size - 1, y + Math.max(2, size / 3),
                GalaxyColors.fade(c, locked ? 0.10f : 0.45f), GalaxyColors.fade(c, 0f));
        Font f = GalaxyUi.font();
        // A null or empty icon falls back to a question mark.
        Component t = GalaxyUi.bold(icon != null && !icon.isEmpty() ? icon : "?");
        // Emblems 28 px and larger draw the icon at double size.
        float scale = size >= 28 ? 2f : 1f;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + size / 2f, y + size / 2f - 4f * scale + 0.5f, 0f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        // Offsetting by minus half the text width centers the glyphs on the translated origin.
        g.m_280614_(f, t, -f.m_92852_(t) / 2, 0, locked ? 0xFF5A5A70 : 0xFFFFFFFF, true);
        g.m_280168_().m_85849_();
    }

    /**
     * Draws max symbols left to right, the first have filled in the given color and the rest
     * hollow in gray, and returns the width advanced including 1 px gaps; a max of zero or less
     * draws nothing and returns 0.
     */
    static int stars(GuiGraphics g, int x, int y, int have, int max, int color) {
        Font f = GalaxyUi.font();
        int cx = x;
        for (int i = 0; i < max; i++) {
            Component s = Component.m_237113_(i < have ? "\u2605" : "\u2606");
            g.m_280614_(f, s, cx, y, i < have ? color : 0xFF5A5A70, true);
            cx += f.m_92852_(s) + 1;
        }
        return cx - x;
    }

    /** Bar with a label centered inside it. */
    static void labeledBar(GuiGraphics g, int x, int y, int w, int h, float progress,
                                 int c1, int c2, Component text) {
        GalaxyUi.bar(g, x, y, w, h, progress, c1, c2);
        Font f = GalaxyUi.font();
        int tw = f.m_92852_(text);
        // Text sits 1 px lower than the button's centering.
        if (tw <= w - 4) g.m_280614_(f, text, x + (w - tw) / 2, y + (h - 8) / 2 + 1, 0xFFFFFFFF, true);
        else GalaxyUi.clipped(g, text, x + 2, y + (h - 8) / 2 + 1, w - 4, 0xFFFFFFFF);
    }

    /** Tiny level pips for compact level displays. */
    static void pips(GuiGraphics g, int x, int y, int level, int max, int color) {
        // Pips are 4 px squares on a 6 px pitch, so max=5 spans 28 px; a level at or above max
        // fills every pip.
        for (int i = 0; i < max; i++) {
            int c = i < level ? color : 0x60FFFFFF;
            g.m_280509_(x + i * 6, y, x + i * 6 + 4, y + 4, c);
        }
    }

    /* ---------------------------------------------------------------- drawing */

    /** Connector line between two points (horizontal or vertical, 2px). */
    static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // When y0 differs from y1 the line is vertical at x0 and x1 is ignored; it runs 2 px past
        // the larger y so it meets a horizontal line's thickness.
        if (y0 == y1) g.m_280509_(Math.min(x0, x1), y0, Math.max(x0, x1), y0 + 2, color);
        else g.m_280509_(x0, Math.min(y0, y1), x0 + 2, Math.max(y0, y1) + 2, color);
    }

    /** Tiny right-pointing chevron ending just left of x. */
    static void arrowRight(GuiGraphics g, int x, int y, int color) {
        for (int i = 0; i < 4; i++) {
            // Column i starts i px lower and ends i px higher, so the four 1 px columns shrink
            // from 8 px to 2 px tall toward x-1, forming the point.
            g.m_280509_(x - 4 + i, y - 3 + i, x - 3 + i, y + 5 - i, color);
        }
    }

    /** Simple wheel-scrolled offset within a measured content height. */
    static final class Scroll {
        /**
         * Kept as a double so fractional wheel deltas accumulate; offset() rounds it for drawing.
         */
        private double offset;
        private int content;
        /**
         * View starts at 1 and setContent keeps it at least 1, so the ratio in drawBar never
         * divides by zero.
         */
        private int view = 1;

        void setContent(int content, int view) {
            this.content = Math.max(0, content);
            this.view = Math.max(1, view);
            // Re-bounding after a content change keeps the offset valid when the content shrinks.
            offset = Mth.m_14008_(offset, 0, max());
        }

        /**
         * Content 300 and view 120 give a maximum offset of 180; content that fits gives 0.
         */
        int max() { return Math.max(0, content - view); }

        void scroll(double delta, int step) { offset = Mth.m_14008_(offset - delta * step, 0, max()); }

        /**
         * A page moves 85% of the view, so a 120 px view moves 102 px per step.
         */
        void page(int dir) { offset = Mth.m_14008_(offset + dir * view * 0.85, 0, max()); }

        int offset() { return (int) Math.round(offset); }

        void reset() { offset = 0; }

        void set(double value) { offset = Mth.m_14008_(value, 0, max()); }

        void drawBar(GuiGraphics g, int x, int y, int h) {
            // No bar is drawn when everything fits.
            if (content <= view) return;
            g.m_280509_(x, y, x + 2, y + h, 0x40FFFFFF);
            // Thumb height is proportional to view over content with a 10 px floor; h=100, view
            // 120, content 300 gives 40, and offset 90 of 180 places it (100-40)*0.5 = 30 px below
            // y.
            int barH = Math.max(10, Math.round(h * ((float) view / content)));
            int barY = y + Math.round((h - barH) * (float) (offset / Math.max(1, max())));
            GalaxyUi.hGradient(g, x, barY, x + 2, barY + barH, 0xFFFFB84D, 0xFFFF5A3D);
        }
    }
}
