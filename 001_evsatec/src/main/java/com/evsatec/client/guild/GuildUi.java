package com.evsatec.client.guild;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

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
 * Shared drawing/interaction helpers for the guild ops UI — a per-frame
 * hit-test list (with optional scroll clipping), tooltips, buttons, scroll
 * state and status medals, all in the palette of {@link GalaxyUi}.
 */
final class GuildUi {

    /** A registered click target for this frame, tested last-to-first. */
    record Hit(int x, int y, int w, int h, Click action) {
        boolean contains(double mx, double my) {
            // Half-open on both axes: a 10-wide hit at x=0 covers 0 through 9.99.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /** Click handler; receives whether shift was held. */
    @FunctionalInterface
    interface Click {
        void run(boolean shift);
    }

    private final List<Hit> hits = new ArrayList<>();
    /**
     * Double buffer. Clicks test last frame's committed hits while this frame fills pending.
     */
    private final List<Hit> pending = new ArrayList<>();
    @Nullable
    private List<Component> tooltip;
    private ItemStack tooltipStack = ItemStack.f_41583_;

    // Clip band in absolute pixels; hits/hover outside it are rejected.
    private int clipTop = Integer.MIN_VALUE;
    private int clipBottom = Integer.MAX_VALUE;

    /**
     * Call once per frame before drawing. It also drops any clip left from the previous frame.
     */
    void begin() {
        pending.clear();
        tooltip = null;
        tooltipStack = ItemStack.f_41583_;
        unclip();
    }

    /** Commits this frame's hits, then draws the deferred tooltip above all other content. */
    void end(GuiGraphics g, int mouseX, int mouseY) {
        // Until this swap, clicks still see the previous frame's targets.
        hits.clear();
        hits.addAll(pending);
        Font font = GalaxyUi.font();
        // An item tooltip wins over a text tooltip set in the same frame.
        if (!tooltipStack.m_41619_()) {
            g.m_280153_(font, tooltipStack, mouseX, mouseY);
        } else if (tooltip != null && !tooltip.isEmpty()) {
            g.m_280666_(font, tooltip, mouseX, mouseY);
        }
    }

    boolean click(double mx, double my, boolean shift) {
        // Later-registered targets are drawn on top, so they take the click first. At most one
        // action runs per click.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.contains(mx, my)) {
                playClick();
                h.action().run(shift);
                return true;
            }
        }
        return false;
    }

    static void playClick() {
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    void clip(int top, int bottom) {
        clipTop = top;
        clipBottom = bottom;
    }

    void unclip() {
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    boolean visible(double my) {
        // Half-open band: my == clipBottom is already outside.
        return my >= clipTop && my < clipBottom;
    }

    void hit(int x, int y, int w, int h, Click action) {
        // Clip the *rect*, not just hover, so a partly hidden target only
        // takes clicks in its visible part.
        int top = Math.max(y, clipTop);
        int bottom = Math.min(y + h, clipBottom);
        if (bottom <= top) {
            return;
        }
        // Example: y=90, h=20, clip 100..200 gives a hit at y=100 with height 10.
        pending.add(new Hit(x, top, w, bottom - top, action));
    }

    boolean hover(int mouseX, int mouseY, int x, int y, int w, int h) {
        // Also rejects points outside the clip band, so scrolled-out rows never hover.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h && visible(mouseY);
    }

    // ----- tooltips -----

    void tooltip(List<Component> lines) {
        tooltip = lines;
    }

    void tooltip(Component line) {
        tooltip = List.of(line);
    }

    void tooltip(ItemStack stack) {
        tooltipStack = stack;
    }

    // ----- widgets -----

    /**
     * Card button with an accent-tinted hover wash and top rule, and centered
     * text clipped when too wide. Disabled buttons render greyed and register
     * no hit.
     */
    void button(GuiGraphics g, int x, int y, int w, int h, Component label, int color, boolean enabled,
            int mouseX, int mouseY, @Nullable Click action) {
        // Disabled buttons never hover.
        boolean hover = enabled && hover(mouseX, mouseY, x, y, w, h);
        int c = enabled ? color : 0xFF5A5A70;
        // Hover mixes 28% of the accent into the base, with the accent's alpha forced to 0xE0.
        int bg = hover ? GalaxyColors.lerpArgb(0xE0141420, c & 0x00FFFFFF | 0xE0000000, 0.28F) : 0xE0141420;
        GalaxyUi.card(g, x, y, w, h, bg, GalaxyColors.fade(c, hover ? 1.0F : 0.7F));
        if (hover) {
            // Accent top rule on hover.
            GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2, GalaxyColors.fade(c, 0), GalaxyColors.fade(c, 0.9F));
        }
        Font f = GalaxyUi.font();
        int textColor = enabled ? (hover ? 0xFFFFFFFF : 0xFFF2F2F7) : 0xFF8A8AA0;
        int tw = f.m_92852_(label);
        // Leaves 2px of padding per side; wider labels are clipped and left-aligned instead of
        // centered.
        if (tw > w - 4) {
            GalaxyUi.clipped(g, label, x + 2, y + (h - 8) / 2, w - 4, textColor);
        } else {
            g.m_280614_(f, label, x + (w - tw) / 2, y + (h - 8) / 2, textColor, true);
        }
        if (enabled && action != null) {
            hit(x, y, w, h, action);
        }
    }

    /** Natural button width for a label, clamped to [min, max]. */
    static int buttonWidth(Component label, int min, int max) {
        // max(min, max) keeps the range valid when max < min. Example: text 40, min 50, max 100
        // gives 52.
        return Mth.m_14045_(GalaxyUi.font().m_92852_(label) + 12, min, Math.max(min, max));
    }

    /** Tab button; {@code selected} draws the active style (no hit). */
    void tab(GuiGraphics g, int x, int y, int w, int h, Component label, boolean selected, int mouseX, int mouseY, Runnable action) {
        tab(g, x, y, w, h, label, 0, selected, mouseX, mouseY, action);
    }

    /** Tab button with an optional red count badge on its right edge (badge &lt;= 0 hides it). */
    void tab(GuiGraphics g, int x, int y, int w, int h, Component label, int badge,
            boolean selected, int mouseX, int mouseY, Runnable action) {
        // Unlike hover(), tab hover ignores the clip band.
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = selected ? 0xE02A2238 : hover ? 0xD0202030 : 0xC0141420;
        int border = selected ? 0xFFFFB84D : GalaxyColors.fade(0xFF8A8AA0, hover ? 0.9F : 0.5F);
        GalaxyUi.card(g, x, y, w, h, bg, border);
        if (selected) {
            // Accent bar on the bottom edge marks the open tab.
            GalaxyUi.hGradient(g, x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFFFFB84D, 0xFFFF5A3D);
        }
        Font f = GalaxyUi.font();
        int bw = 0;
        if (badge > 0) {
            // Counts above 99 show "99+".
            String n = badge > 99 ? "99+" : Integer.toString(badge);
            bw = f.m_92895_(n) + 5;
            int bx = x + w - bw - 2;
            int by = y + (h - 9) / 2;
            GalaxyUi.card(g, bx, by, bw, 9, 0xFFC62828, 0xFFFF8A80);
            g.m_280056_(f, n, bx + 3, by + 1, 0xFFFFFFFF, false);
            // The extra 3px gap is also taken from the label's room.
            bw += 3;
        }
        int tw = f.m_92852_(label);
        // Label room after 3px side padding and any badge. Example: w=60, badge "5" 5px wide gives
        // bw 13 and room 41.
        int room = w - 6 - bw;
        int color = selected ? 0xFFF2F2F7 : hover ? 0xFFDADAE6 : 0xFF8A8AA0;
        if (tw <= room) {
            g.m_280614_(f, label, x + 3 + (room - tw) / 2, y + (h - 8) / 2, color, true);
        } else {
            GalaxyUi.clipped(g, label, x + 3, y + (h - 8) / 2, room, color);
        }
        // The open tab takes no clicks. Shift is ignored for tabs.
        if (!selected) {
            hit(x, y, w, h, shift -> action.run());
        }
    }

    /**
     * Item slot icon at (x, y) with a compact count overlay and hover
     * tooltip. The count uses {@link Numbers#compact}; a count of 1 stays
     * unlabelled.
     */
    void item(GuiGraphics g, ItemStack stack, int x, int y, long count, int mouseX, int mouseY) {
        if (stack.m_41619_()) {
            return;
        }
        g.m_280480_(stack, x, y);
        // Counts of 1 or less draw no number.
        if (count > 1) {
            g.m_280302_(GalaxyUi.font(), stack, x, y, Numbers.compact(count));
        }
        if (hover(mouseX, mouseY, x, y, 16, 16)) {
            tooltip(stack);
        }
    }

    static void icon(GuiGraphics g, ItemStack stack, int x, int y) {
        if (!stack.m_41619_()) {
            g.m_280480_(stack, x, y);
        }
    }

    /**
     * A small ribbon-and-gold-disc medal glyph, hand-pixeled — the guild
     * points mark.
     */
    static void medal(GuiGraphics g, int x, int y) {
        g.m_280509_(x + 2, y, x + 4, y + 3, 0xFFE53935); // left ribbon tail
        g.m_280509_(x + 5, y, x + 7, y + 3, 0xFF2E9BFF); // right ribbon tail
        g.m_280509_(x + 2, y + 3, x + 7, y + 10, 0xFFB8860B); // rim
        g.m_280509_(x + 1, y + 4, x + 8, y + 9, 0xFFB8860B);
        g.m_280509_(x + 2, y + 4, x + 7, y + 9, 0xFFFFD54A); // disc
        g.m_280509_(x + 3, y + 5, x + 6, y + 8, 0xFFFFE89A);
        g.m_280509_(x + 4, y + 5, x + 5, y + 8, 0xFFB8860B); // cross accents
        g.m_280509_(x + 3, y + 6, x + 6, y + 7, 0xFFB8860B);
    }

    /**
     * Draws {@code amount} points next to a medal starting at (x, y),
     * vertically centered on the glyph; returns the width consumed.
     */
    static int medals(GuiGraphics g, long amount, int x, int y, int color) {
        // Raised 1px so the glyph sits centered on the text line.
        medal(g, x, y - 1);
        Component text = Component.m_237113_(Numbers.compact(amount));
        g.m_280614_(GalaxyUi.font(), text, x + 11, y, color, true);
        // 11 covers the glyph plus its gap before the text.
        return 11 + GalaxyUi.font().m_92852_(text);
    }

    // ----- scroll -----

    /** Vertical scroll state with a thin custom bar. */
    static final class Scroll {
        double offset;
        int content;
        int view;

        void setContent(int content, int view) {
            // Content is never negative and view is at least 1. The offset is re-clamped when
            // content shrinks.
            this.content = Math.max(0, content);
            this.view = Math.max(1, view);
            offset = Mth.m_14008_(offset, 0.0, max());
        }

        int max() {
            return Math.max(0, content - view);
        }

        void scroll(double delta, int step) {
            // Positive delta scrolls toward the top. Example: delta 1, step 20 moves the offset up
            // by 20.
            offset = Mth.m_14008_(offset - delta * step, 0.0, max());
        }

        int offset() {
            return (int) Math.round(offset);
        }

        void reset() {
            offset = 0;
        }

        /** Thin orange thumb on a 2px track at (x, y) with height {@code h}. */
        void drawBar(GuiGraphics g, int x, int y, int h) {
            if (content <= view) {
                return;
            }
            g.m_280509_(x, y, x + 2, y + h, 0x40FFFFFF);
            // Thumb scales with the visible fraction, with a 10px minimum. Example: h=100, view
            // 50, content 200 gives 25.
            int barH = Math.max(10, Math.round(h * (view / (float) content)));
            // The max(1, …) guard keeps the division defined.
            int barY = y + Math.round((h - barH) * (float) (offset / Math.max(1, max())));
            GalaxyUi.hGradient(g, x, barY, x + 2, barY + barH, 0xFFFFB84D, 0xFFFF5A3D);
        }
    }
}
