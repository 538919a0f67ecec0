package com.evsatec.client.diplomacy;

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
 * Shared immediate-mode widget vocabulary for the diplomacy screen: hit-testing buttons,
 * tabs, a single clip band for scroll regions, item icons and tooltips.
 */
final class DiplomacyWidgets {
    /** One clickable rectangle (recorded at its drawn position, screen space). */
    record Hit(int x, int y, int w, int h, Runnable action) {
        /**
         * Half-open on the right and bottom, so two touching rects never both contain the same
         * point.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /** Hits of the last finished frame (only these may swallow input). */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Hits of the frame being drawn. They are copied into hits only in end, so a click between
     * frames tests the last fully drawn frame.
     */
    private final List<Hit> pending = new ArrayList<>();
    /** Tooltip requested during this frame; drawn in {@link #end}. */
    @Nullable
    private List<Component> tooltip;
    private ItemStack tooltipStack = ItemStack.f_41583_;
    /**
     * MIN_VALUE/MAX_VALUE mean no clip band. begin and unclip both restore them.
     */
    private int clipTop = Integer.MIN_VALUE;
    private int clipBottom = Integer.MAX_VALUE;

    /** Call at the top of every frame. */
    void begin() {
        pending.clear();
        tooltip = null;
        tooltipStack = ItemStack.f_41583_;
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    /** Call after all drawing: publishes hits and draws the tooltip above everything. */
    void end(GuiGraphics g, int mouseX, int mouseY) {
        // pending is copied, not moved. begin clears it at the start of the next frame.
        hits.clear();
        hits.addAll(pending);
        Font font = GalaxyUi.font();
        // An item tooltip wins over text lines when both were requested in the same frame.
        if (!tooltipStack.m_41619_()) {
            g.m_280153_(font, tooltipStack, mouseX, mouseY);
        } else if (tooltip != null && !tooltip.isEmpty()) {
            g.m_280666_(font, tooltip, mouseX, mouseY);
        }
    }

    /** Delivers a click to the front-most widget under the point; true = consumed. */
    boolean click(double mx, double my) {
        // Later registrations were drawn on top, so the search runs backwards and only the first
        // match runs.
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
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    // --- clipping ---

    /** Sets the clip band in screen-space Y; hits and hover outside it are ignored. */
    void clip(int top, int bottom) {
        clipTop = top;
        clipBottom = bottom;
    }

    void unclip() {
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    /** Registers a hit rect intersected with the active clip. */
    void hit(int x, int y, int w, int h, Runnable action) {
        // Example: with clip 40..100, a rect at y=90, h=20 becomes y=90, h=10. A rect wholly
        // outside the band registers nothing.
        int top = Math.max(y, clipTop);
        int bottom = Math.min(y + h, clipBottom);
        if (bottom <= top) {
            return;
        }
        // Only Y is clipped. x and w pass through unchanged.
        pending.add(new Hit(x, top, w, bottom - top, action));
    }

    boolean visible(double my) {
        // Same half-open rule as Hit: my equal to clipBottom counts as outside.
        return my >= clipTop && my < clipBottom;
    }

    /** Hover test that also respects the active clip band. */
    boolean over(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h && visible(my);
    }

    // --- tooltips ---

    void tooltip(List<Component> lines) {
        tooltip = lines;
    }

    void tooltip(Component line) {
        tooltip = List.of(line);
    }

    void tooltip(ItemStack stack) {
        tooltipStack = stack;
    }

    // --- widgets ---

    /**
     * Card-style button with a tinted body and a top glow on hover; registers a hit only
     * when enabled and given an action. Returns hover state for tooltips.
     */
    boolean button(GuiGraphics g, int x, int y, int w, int h, Component label, int color, boolean enabled,
            int mouseX, int mouseY, @Nullable Runnable action) {
        boolean hover = enabled && over(mouseX, mouseY, x, y, w, h);
        // Disabled buttons draw in a fixed grey whatever colour is passed.
        int c = enabled ? color : 0xFF5A5A70;
        int bg = hover
                ? GalaxyColors.lerpArgb(0xE0141420, (c & 0xFFFFFF) | 0xE0000000, 0.28F)
                : 0xE0141420;
        GalaxyUi.card(g, x, y, w, h, bg, GalaxyColors.fade(c, hover ? 1.0F : 0.7F));
        if (hover) {
            GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2,
                    GalaxyColors.fade(c, 0.0F), GalaxyColors.fade(c, 0.9F));
        }
        Font f = GalaxyUi.font();
        int textColor = enabled ? (hover ? 0xFFFFFFFF : 0xFFF2F2F7) : 0xFF8A8AA0;
        int tw = f.m_92852_(label);
        // A label wider than the button minus 2 px on each side is clipped from the left instead
        // of centred.
        if (tw > w - 4) {
            GalaxyUi.clipped(g, label, x + 2, y + (h - 8) / 2, w - 4, textColor);
        } else {
            g.m_280614_(f, label, x + (w - tw) / 2, y + (h - 8) / 2, textColor, true);
        }
        if (enabled && action != null) {
            hit(x, y, w, h, action);
        }
        // The returned hover ignores enabled, unlike the drawing hover, so disabled buttons still
        // report hover.
        return over(mouseX, mouseY, x, y, w, h);
    }

    /** Tab pill with a gradient underline when selected. */
    void tab(GuiGraphics g, int x, int y, int w, int h, Component label, boolean selected,
            int mouseX, int mouseY, Runnable action) {
        // Unlike button, tab hover ignores the clip band.
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = selected ? 0xE02A2238 : (hover ? 0xD0202030 : 0xC0141420);
        int border = selected ? 0xFFFFB84D : GalaxyColors.fade(0xFF8A8AA0, hover ? 0.9F : 0.5F);
        GalaxyUi.card(g, x, y, w, h, bg, border);
        if (selected) {
            GalaxyUi.hGradient(g, x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFFFFB84D, 0xFFFF5A3D);
        }
        Font f = GalaxyUi.font();
        int tw = f.m_92852_(label);
        int color = selected ? 0xFFF2F2F7 : (hover ? 0xFFDADAE6 : 0xFF8A8AA0);
        if (tw > w - 8) {
            GalaxyUi.clipped(g, label, x + 4, y + (h - 8) / 2, w - 8, color);
        } else {
            g.m_280614_(f, label, x + (w - tw) / 2, y + (h - 8) / 2, color, true);
        }
        if (!selected) {
            // Unlike button, a tab registers its hit through the clip band.
            hit(x, y, w, h, action); // the active tab gets no self-click
        }
    }

    /** Item icon with tooltip-on-hover (hover of the rect registers a tooltip request). */
    void item(GuiGraphics g, ItemStack stack, int x, int y, int mouseX, int mouseY) {
        if (stack.m_41619_()) {
            return;
        }
        g.m_280480_(stack, x, y);
        // The count is overlaid only for stacks of more than one.
        if (stack.m_41613_() > 1) {
            g.m_280370_(GalaxyUi.font(), stack, x, y);
        }
        // The hover area is fixed at 16x16 whatever the icon is drawn as.
        if (over(mouseX, mouseY, x, y, 16, 16)) {
            tooltip(stack);
        }
    }

    // --- scrolling ---

    /** Scroll state for one region; geometry is supplied per frame by the caller. */
    static final class Scroll {
        double offset;
        int content;
        int view;

        void setContent(int content, int view) {
            // Negative content counts as 0, and view is at least 1, so the bar ratio never divides
            // by zero. The offset is re-clamped because content may have shrunk.
            this.content = Math.max(0, content);
            this.view = Math.max(1, view);
            offset = Mth.m_14008_(offset, 0, max());
        }

        int max() {
            // Example: content 300 with view 120 gives max 180. Content that fits gives 0.
            return Math.max(0, content - view);
        }

        /** Wheel input: wheel-up (delta>0) scrolls up. */
        void scroll(double delta, int step) {
            // Example: delta 1 with step 12 moves the offset 12 up, clamped to 0..max.
            offset = Mth.m_14008_(offset - delta * step, 0, max());
        }

        int offset() {
            // The offset stays fractional between wheel steps and is rounded only for callers.
            return (int) Math.round(offset);
        }

        void reset() {
            offset = 0;
        }

        /** Gradient scrollbar on a faint track; hidden when the content fits. */
        void drawBar(GuiGraphics g, int x, int y, int h) {
            if (content <= view) {
                return;
            }
            g.m_280509_(x, y, x + 2, y + h, 0x40FFFFFF);
            // Thumb height follows view/content, with a minimum of 10 px. Example: h 100, view 120
            // and content 300 give 40, and barY then travels the remaining 60 px as the offset
            // goes from 0 to max.
            int barH = Math.max(10, Math.round(h * ((float) view / content)));
            int barY = y + Math.round((h - barH) * (float) (offset / (double) Math.max(1, max())));
            GalaxyUi.hGradient(g, x, barY, x + 2, barY + barH, 0xFFFFB84D, 0xFFFF5A3D);
        }
    }
}
