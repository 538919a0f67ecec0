package com.evsatec.client.machines;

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
 * A tiny immediate-mode widget layer for the machine screens. Every widget
 * draws itself and has its click rectangle registered in one stroke, so a
 * screen's layout code and its hit-testing can never disagree. Clickable
 * regions are clipped to the current vertical clip band, and tooltips set
 * through {@link #tooltip} render last, on top of the content.
 */
final class MachineWidgets {
    /** A registered clickable rectangle; later registrations draw (and hit) on top. */
    record Hit(int x, int y, int w, int h, Runnable action) {
        /**
         * Right and bottom edges are excluded, so two rectangles that touch never both match one
         * point.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private final List<Hit> hits = new ArrayList<>();
    /**
     * Targets registered while drawing wait here and only replace hits in end, so clicks always
     * test the last complete frame's layout, never a half-built list.
     */
    private final List<Hit> pending = new ArrayList<>();

    private @Nullable List<Component> tooltip;
    private ItemStack tooltipStack = ItemStack.f_41583_;

    private int clipTop = Integer.MIN_VALUE;
    private int clipBottom = Integer.MAX_VALUE;

    void begin() {
        pending.clear();
        tooltip = null;
        tooltipStack = ItemStack.f_41583_;
        // The clip is reset every frame so a band left open from the last frame can't cut off this
        // frame's targets.
        unclip();
    }

    /** Commits this frame's click targets and draws the pending tooltip last, on top of everything. */
    void end(GuiGraphics g, int mouseX, int mouseY) {
        hits.clear();
        hits.addAll(pending);
        Font font = GalaxyUi.font();
        // An item tooltip wins over a text tooltip when both were set in the same frame.
        if (!tooltipStack.m_41619_()) {
            g.m_280153_(font, tooltipStack, mouseX, mouseY);
        } else if (tooltip != null && !tooltip.isEmpty()) {
            g.m_280666_(font, tooltip, mouseX, mouseY);
        }
    }

    /** Fires the topmost widget registered under the cursor. */
    boolean click(double mx, double my) {
        // Walking backwards makes the last registered (topmost) target win, and only one action
        // fires per click.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (hit.contains(mx, my)) {
                playClick();
                hit.action().run();
                return true;
            }
        }
        return false;
    }

    static void playClick() {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    /** Restricts click targets to a vertical band (the open scroll panel). */
    void clip(int top, int bottom) {
        clipTop = top;
        clipBottom = bottom;
    }

    void unclip() {
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    /** Registers only the clipped-visible part of a control, so scrolled-away widgets can't be clicked. */
    void hit(int x, int y, int w, int h, Runnable action) {
        // Only the vertical extent is clipped. For example y=90, h=20 inside a 100..200 band
        // registers y=100, h=10, with the width unchanged.
        int top = Math.max(y, clipTop);
        int bottom = Math.min(y + h, clipBottom);
        if (bottom <= top) {
            return;
        }
        pending.add(new Hit(x, top, w, bottom - top, action));
    }

    /** Mouse is over the rectangle AND the point is not cut off by the panel clip. */
    boolean over(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h && my >= clipTop && my < clipBottom;
    }

    void tooltip(List<Component> lines) {
        tooltip = lines;
    }

    void tooltip(ItemStack stack) {
        tooltipStack = stack;
    }

    /**
     * A flat card button with an accent border and a highlight on hover when
     * enabled. Disabled buttons register no click target. Returns whether the
     * cursor is over it, enabled or not.
     */
    boolean button(
            GuiGraphics g,
            int x,
            int y,
            int w,
            int h,
            Component label,
            int accent,
            boolean enabled,
            int mouseX,
            int mouseY,
            @Nullable Runnable action) {
        // Disabled buttons never highlight. The return value below still reports the cursor
        // position whether the button is enabled or not.
        boolean hover = enabled && over(mouseX, mouseY, x, y, w, h);
        int color = enabled ? accent : 0xFF5A5A70;
        // On hover the fill blends 28% toward the accent and keeps the base's 0xE0 alpha.
        int fill = hover
                ? GalaxyColors.lerpArgb(0xE0141420, color & 0xFFFFFF | 0xE0000000, 0.28F)
                : 0xE0141420;
        GalaxyUi.card(g, x, y, w, h, fill, GalaxyColors.fade(color, hover ? 1.0F : 0.7F));
        if (hover) {
            GalaxyUi.hGradient(
                    g, x + 1, y + 1, x + w - 1, y + 2,
                    GalaxyColors.fade(color, 0.0F), GalaxyColors.fade(color, 0.9F));
        }
        Font font = GalaxyUi.font();
        int textColor = enabled ? (hover ? 0xFFFFFFFF : 0xFFF2F2F7) : 0xFF8A8AA0;
        int tw = font.m_92852_(label);
        // Labels wider than the button minus 2 px of padding on each side are clipped instead of
        // centered.
        if (tw > w - 4) {
            GalaxyUi.clipped(g, label, x + 2, y + (h - 8) / 2, w - 4, textColor);
        } else {
            g.m_280614_(font, label, x + (w - tw) / 2, y + (h - 8) / 2, textColor, true);
        }
        if (enabled && action != null) {
            hit(x, y, w, h, action);
        }
        return over(mouseX, mouseY, x, y, w, h);
    }

    /** A 16×16 item cell that shows the item's tooltip when under the cursor. */
    void item(GuiGraphics g, ItemStack stack, int x, int y, int mouseX, int mouseY) {
        if (stack.m_41619_()) {
            return;
        }
        g.m_280480_(stack, x, y);
        if (over(mouseX, mouseY, x, y, 16, 16)) {
            tooltip(stack);
        }
    }

    /**
     * Vertical scroll state for a panel. The content extent is set by the
     * renderer through {@link #setContent}, and the offset is kept clamped to
     * the resulting scroll range.
     */
    static final class Scroll {
        double offset;
        int content;
        int view;

        /** Called by the renderer once it knows this panel's content height. */
        void setContent(int content, int view) {
            this.content = Math.max(0, content);
            this.view = Math.max(1, view);
            // The offset is clamped again so it stays in range when the content shrinks or the
            // view grows.
            offset = Mth.m_14008_(offset, 0.0, max());
        }

        int max() {
            return Math.max(0, content - view);
        }

        /** Wheel input: one notch moves the offset by {@code rowHeight}. */
        void scroll(double delta, int rowHeight) {
            // A positive delta (wheel up) lowers the offset, moving the view back toward the top.
            offset = Mth.m_14008_(offset - delta * rowHeight, 0.0, max());
        }

        int offset() {
            return (int) Math.round(offset);
        }

        /** A slim gradient thumb on the panel's edge (drawn only when it scrolls). */
        void drawBar(GuiGraphics g, int x, int y, int h) {
            if (content <= view) {
                return;
            }
            g.m_280509_(x, y, x + 2, y + h, 0x40FFFFFF);
            // The thumb is proportional to the visible fraction, with a 10 px minimum; h=100, view
            // 50, content 200 gives 25.
            int thumb = Math.max(10, Math.round(h * (view / (float) content)));
            int thumbY = y + Math.round((h - thumb) * (float) (offset / Math.max(1, max())));
            GalaxyUi.hGradient(g, x, thumbY, x + 2, thumbY + thumb, 0xFFFFB84D, 0xFFFF5A3D);
        }
    }
}
