/*
 * Immediate-mode widget helper that a mining screen uses to draw widgets and turn mouse clicks
 * into actions. Each frame, begin clears the pending click areas, the tooltip and the clip band.
 * The drawing methods then paint and register clickable rectangles through hit, clipped to the
 * current band. end moves those rectangles into the list that click searches, then draws the
 * tooltip. Scroll is a separate per-viewport state holder that keeps a clamped offset and draws a
 * proportional scrollbar.
 */
package com.evsatec.client.mining;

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
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Custom-drawn widgets for the mining screens: card buttons, tabs, items with tooltips and
 * scrollbars. Screens {@link #begin} a frame, paint, then {@link #end} to swap in the new
 * click areas and draw the hover tooltip on top of everything else.
 */
final class MiningWidgets {

    /**
     * The bounds are half-open, so a point on the right or bottom edge is outside.
     */
    record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * click reads hits, which holds the areas from the last finished frame, while pending collects
     * the current frame's areas. A click made between begin and end therefore acts on the previous
     * frame's layout.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final List<Hit> pending = new ArrayList<>();
    /**
     * When end runs, a non-empty tooltipStack takes precedence over the text lines.
     */
    @Nullable private List<Component> tooltip;
    private ItemStack tooltipStack = ItemStack.f_41583_;
    /**
     * MIN_VALUE and MAX_VALUE mean there is no clipping at all.
     */
    private int clipTop = Integer.MIN_VALUE;
    private int clipBottom = Integer.MAX_VALUE;

    void begin() {
        pending.clear();
        tooltip = null;
        tooltipStack = ItemStack.f_41583_;
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    /**
     * hits is replaced only here, so if a frame skips end, click keeps using stale areas.
     */
    void end(GuiGraphics g, int mouseX, int mouseY) {
        hits.clear();
        hits.addAll(pending);
        Font font = GalaxyUi.font();
        if (!tooltipStack.m_41619_()) g.m_280153_(font, tooltipStack, mouseX, mouseY);
        else if (tooltip != null && !tooltip.isEmpty()) g.m_280666_(font, tooltip, mouseX, mouseY);
    }

    boolean click(double mx, double my) {
        // The search runs from the last registered area back to the first, so a widget drawn later
        // (on top) wins. Only the first match runs its action, and the true result lets the caller
        // consume the click.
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

    static void playClick() {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1f));
    }

    /** Everything registered between clip/unclip (scrollable viewports) is hit-tested clipped to this band. */
    void clip(int top, int bottom) {
        clipTop = top;
        clipBottom = bottom;
    }

    void unclip() {
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    /**
     * Only the vertical extent is clipped. For example, with a band of 40..100, a hit at y 90 with
     * height 20 is stored as y 90, height 10, while a hit at y 110 falls wholly outside and is
     * dropped.
     */
    void hit(int x, int y, int w, int h, Runnable action) {
        int top = Math.max(y, clipTop);
        int bottom = Math.min(y + h, clipBottom);
        if (bottom <= top) return;
        pending.add(new Hit(x, top, w, bottom - top, action));
    }

    boolean visible(double my) {
        return my >= clipTop && my < clipBottom;
    }

    boolean over(int mx, int my, int x, int y, int w, int h) {
        // Hovering a widget that has been scrolled out of the band counts as not over it, so it
        // shows no tooltip or highlight there.
        return mx >= x && mx < x + w && my >= y && my < y + h && visible(my);
    }

    void tooltip(List<Component> lines) {
        tooltip = lines;
    }

    void tooltip(Component line) {
        tooltip = List.of(line);
    }

    void tooltip(ItemStack stack) {
        tooltipStack = stack;
    }

    /** A card button bordered in its colour, with a hover tint and a top highlight; returns whether the mouse is over it. */
    boolean button(GuiGraphics g, int x, int y, int w, int h, Component label, int color, boolean enabled, int mouseX, int mouseY, @Nullable Runnable action) {
        // A disabled button never shows a hover highlight.
        boolean hover = enabled && over(mouseX, mouseY, x, y, w, h);
        int base = enabled ? color : 0xFF5A5A70;
        // On hover, the background blends 28% of the way toward the base colour, given alpha 0xE0.
        int bg = hover ? GalaxyColors.lerpArgb(0xE0141420, (base & 0x00FFFFFF) | 0xE0000000, 0.28f) : 0xE0141420;
        GalaxyUi.card(g, x, y, w, h, bg, GalaxyColors.fade(base, hover ? 1f : 0.7f));
        if (hover) {
            GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2, GalaxyColors.fade(base, 0f), GalaxyColors.fade(base, 0.9f));
        }
        Font f = GalaxyUi.font();
        int textColor = enabled ? (hover ? 0xFFFFFFFF : 0xFFF2F2F7) : 0xFF8A8AA0;
        int tw = f.m_92852_(label);
        // Labels wider than w - 4 are passed to GalaxyUi.clipped instead of being centred; (h -
        // 8)/2 centres an 8 px band vertically.
        if (tw > w - 4) {
            GalaxyUi.clipped(g, label, x + 2, y + (h - 8) / 2, w - 4, textColor);
        } else {
            g.m_280614_(f, label, x + (w - tw) / 2, y + (h - 8) / 2, textColor, true);
        }
        // The returned value checks the rectangle only, not enabled, so a disabled button still
        // reports that the mouse is over it.
        if (enabled && action != null) hit(x, y, w, h, action);
        return over(mouseX, mouseY, x, y, w, h);
    }

    /** A tab with an orange gradient underline when selected; only unselected tabs are clickable. */
    void tab(GuiGraphics g, int x, int y, int w, int h, Component label, boolean selected, int mouseX, int mouseY, Runnable action) {
        // Unlike over, this hover check ignores the clip band.
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = selected ? 0xE02A2238 : hover ? 0xD0202030 : 0xC0141420;
        int border = selected ? 0xFFFFB84D : GalaxyColors.fade(0xFF8A8AA0, hover ? 0.9f : 0.5f);
        GalaxyUi.card(g, x, y, w, h, bg, border);
        if (selected) GalaxyUi.hGradient(g, x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFFFFB84D, 0xFFFF5A3D);
        Font f = GalaxyUi.font();
        int tw = f.m_92852_(label);
        int color = selected ? 0xFFF2F2F7 : hover ? 0xFFDADAE6 : 0xFF8A8AA0;
        if (tw > w - 8) GalaxyUi.clipped(g, label, x + 4, y + (h - 8) / 2, w - 8, color);
        else g.m_280614_(f, label, x + (w - tw) / 2, y + (h - 8) / 2, color, true);
        // A selected tab registers no click area, so clicking it again does nothing.
        if (!selected) hit(x, y, w, h, action);
    }

    /** A 16x16 item with stack chrome (count) and a hover tooltip. */
    void item(GuiGraphics g, ItemStack stack, int x, int y, int mouseX, int mouseY) {
        if (stack.m_41619_()) return;
        g.m_280480_(stack, x, y);
        if (stack.m_41613_() > 1) g.m_280370_(GalaxyUi.font(), stack, x, y);
        if (over(mouseX, mouseY, x, y, 16, 16)) tooltip(stack);
    }

    /** A per-screen vertical scroller: the bar only appears when content overflows the viewport. */
    static final class Scroll {
        /**
         * The offset is kept as a double so fractional scroll deltas add up; offset() rounds it
         * for drawing.
         */
        double offset;
        int content;
        int view;

        /**
         * setContent re-clamps the offset, so shrinking the content cannot leave it past the end.
         * For example, content 300 with view 120 gives a maximum of 180.
         */
        void setContent(int content, int view) {
            this.content = Math.max(0, content);
            this.view = Math.max(1, view);
            this.offset = Mth.m_14008_(offset, 0.0, max());
        }

        int max() {
            return Math.max(0, content - view);
        }

        void scroll(double delta, int step) {
            // A positive delta lowers the offset, which scrolls toward the top: delta 1 with step
            // 12 subtracts 12.
            offset = Mth.m_14008_(offset - delta * step, 0.0, max());
        }

        int offset() {
            return (int) Math.round(offset);
        }

        void reset() {
            offset = 0;
        }

        void drawBar(GuiGraphics g, int x, int y, int h) {
            if (content <= view) return;
            g.m_280509_(x, y, x + 2, y + h, 0x40FFFFFF);
            // The thumb height is proportional to the visible share of the content, with a minimum
            // of 10. For example, h 120, view 120 and content 300 give round(48.0) = 48.
            int barH = Math.max(10, Math.round(h * ((float) view / content)));
            // For example, offset 90 out of a maximum of 180 places the thumb at y + round(72 ×
            // 0.5) = y + 36.
            int barY = y + Math.round((h - barH) * (float) (offset / Math.max(1.0, max())));
            GalaxyUi.hGradient(g, x, barY, x + 2, barY + barH, 0xFFFFB84D, 0xFFFF5A3D);
        }
    }
}
