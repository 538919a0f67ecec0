package com.evsatec.client.work;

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
 * Small immediate-mode widget helper. Widgets register click regions while they are drawn;
 * {@link #end} publishes those regions for clicks and renders the tooltip that widgets
 * requested during the frame.
 */
final class WorkWidgets {

    record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            // The edges are half-open, so boxes that share an edge never both claim one pixel.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private final List<Hit> hits = new ArrayList<>();
    private final List<Hit> pending = new ArrayList<>();
    private @Nullable List<Component> tooltip;
    private ItemStack tooltipStack = ItemStack.f_41583_;

    /** Vertical band that hit boxes and hovers are restricted to. */
    private int clipTop = Integer.MIN_VALUE;
    private int clipBottom = Integer.MAX_VALUE;

    void begin() {
        pending.clear();
        tooltip = null;
        tooltipStack = ItemStack.f_41583_;
        // The clip is reset each frame, so a missing unclip cannot leak into the next frame.
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    /**
     * Clicks only see regions from the last finished frame. A click that arrives between begin and
     * end still uses the previous frame's boxes.
     */
    void end(GuiGraphics g, int mouseX, int mouseY) {
        hits.clear();
        hits.addAll(pending);

        Font font = GalaxyUi.font();
        // An item tooltip set this frame wins over a text tooltip. Both are never drawn together.
        if (!tooltipStack.m_41619_()) {
            g.m_280153_(font, tooltipStack, mouseX, mouseY);
        } else if (tooltip != null && !tooltip.isEmpty()) {
            g.m_280666_(font, tooltip, mouseX, mouseY);
        }
    }

    /** True when the click was consumed by a widget. */
    boolean click(double mx, double my) {
        // Topmost drawn widget wins; that is the last one registered.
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
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_263171_(
                        SoundEvents.f_12490_, 1.0f));
    }

    /** Restricts hit boxes and vertical hover to a band. */
    void clip(int top, int bottom) {
        clipTop = top;
        clipBottom = bottom;
    }

    void unclip() {
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    /** A bare click region, for example one overlaying a control already drawn. Clipped to the band. */
    void hit(int x, int y, int w, int h, Runnable action) {
        int top = Math.max(y, clipTop);
        int bottom = Math.min(y + h, clipBottom);
        // A box lying wholly outside the band is dropped, so hidden rows of a scrolled list cannot
        // be clicked.
        if (bottom <= top) {
            return;
        }
        // The box is trimmed to the band. For example, y=10 and h=20 with band 15..25 store y=15
        // and h=10.
        pending.add(new Hit(x, top, w, bottom - top, action));
    }

    /** Whether a scrolled element at this y is actually visible in the band. */
    boolean visible(double my) {
        return my >= clipTop && my < clipBottom;
    }

    void tooltip(List<Component> lines) {
        this.tooltip = lines;
    }

    void tooltip(Component line) {
        this.tooltip = List.of(line);
    }

    void tooltip(ItemStack stack) {
        this.tooltipStack = stack;
    }

    /**
     * @return true when the mouse is over the visible part of the button, whether or not it is
     *         enabled.
     */
    boolean button(GuiGraphics g, int x, int y, int w, int h, Component label, int color,
            boolean enabled, int mouseX, int mouseY, @Nullable Runnable action) {
        // Hover styling needs the button to be enabled, but the return value below does not.
        boolean hover = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h
                && visible(mouseY);
        int c = enabled ? color : 0xFF5A5A70;
        int bg = hover ? GalaxyColors.lerpArgb(0xE0141420, c & 0x00FFFFFF | 0xE0000000, 0.28f)
                : 0xE0141420;
        GalaxyUi.card(g, x, y, w, h, bg, GalaxyColors.fade(c, hover ? 1.0f : 0.7f));
        if (hover) {
            // Top glow line.
            GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2,
                    GalaxyColors.fade(c, 0.0f), GalaxyColors.fade(c, 0.9f));
        }
        Font f = GalaxyUi.font();
        int textColor = enabled ? (hover ? 0xFFFFFFFF : 0xFFF2F2F7) : 0xFF8A8AA0;
        int tw = f.m_92852_(label);
        if (tw > w - 4) {
            // A label wider than the inner width is clipped instead of overflowing. The (h - 8) /
            // 2 term centres an 8-pixel line.
            GalaxyUi.clipped(g, label, x + 2, y + (h - 8) / 2, w - 4, textColor);
        } else {
            g.m_280614_(f, label, x + (w - tw) / 2, y + (h - 8) / 2, textColor, true);
        }

        if (enabled && action != null) {
            hit(x, y, w, h, action);
        }
        // Report containment regardless of the enabled state.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h && visible(mouseY);
    }

    /** A selectable tab. Not clickable while selected. */
    void tab(GuiGraphics g, int x, int y, int w, int h, Component label, boolean selected,
            int mouseX, int mouseY, Runnable action) {
        // Tab hover ignores the band, but the click box below is still clipped.
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = selected ? 0xE02A2238 : hover ? 0xD0202030 : 0xC0141420;
        int border = selected ? 0xFFFFB84D : GalaxyColors.fade(0xFF8A8AA0, hover ? 0.9f : 0.5f);
        GalaxyUi.card(g, x, y, w, h, bg, border);
        if (selected) {
            GalaxyUi.hGradient(g, x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFFFFB84D, 0xFFFF5A3D);
        }
        GalaxyUi.clipped(g, label, x + 4, y + (h - 8) / 2, w - 8,
                selected ? 0xFFF2F2F7 : hover ? 0xFFDADAE6 : 0xFF8A8AA0);
        if (!selected) {
            hit(x, y, w, h, action);
        }
    }

    /**
     * Vertical scrolling for a body that can be taller than the band it is drawn in.
     */
    static final class Scroll {
        double offset;
        int content;
        int view;

        void setContent(int content, int view) {
            this.content = Math.max(0, content);
            // The view is at least 1, which keeps the view/content ratio in drawBar finite.
            this.view = Math.max(1, view);
            // The offset is clamped again here so shrinking content cannot leave it past the end.
            this.offset = Mth.m_14008_(offset, 0, max());
        }

        int max() {
            return Math.max(0, content - view);
        }

        void scroll(double delta, int step) {
            // A positive delta lowers the offset, moving back toward the top.
            this.offset = Mth.m_14008_(offset - delta * step, 0, max());
        }

        int offset() {
            // The offset is rounded here because it is kept fractional for smooth wheel steps.
            return (int) Math.round(offset);
        }

        void reset() {
            this.offset = 0;
        }

        /** Thin proportional scroll bar; nothing is drawn when the content fits. */
        void drawBar(GuiGraphics g, int x, int y, int h) {
            if (content <= view) {
                return;
            }
            g.m_280509_(x, y, x + 2, y + h, 0x40FFFFFF);
            // For example, h=100, view=100 and content=400 give barH=25. The bar is never shorter
            // than 10 pixels.
            int barH = Math.max(10, Math.round(h * ((float) view / (float) content)));
            // For example, offset 150 of max 300 with barH 25 places the bar 38 pixels down.
            int barY = y + Math.round((h - barH) * (float) (offset / (double) Math.max(1, max())));
            GalaxyUi.hGradient(g, x, barY, x + 2, barY + barH, 0xFFFFB84D, 0xFFFF5A3D);
        }
    }

    /** Item with its stack size, and an item tooltip when hovered. */
    void item(GuiGraphics g, ItemStack stack, int x, int y, int mouseX, int mouseY) {
        if (stack.m_41619_()) {
            return;
        }
        g.m_280480_(stack, x, y);
        // The count is drawn only for stacks larger than one.
        if (stack.m_41613_() > 1) {
            g.m_280370_(GalaxyUi.font(), stack, x, y);
        }
        if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16 && visible(mouseY)) {
            tooltip(stack);
        }
    }

    /**
     * Small "TP" badge with an optional point count, shown as "99+" from 100 on.
     */
    static void tpBadge(GuiGraphics g, int x, int y, int points) {
        GalaxyUi.card(g, x, y, 16, 16, 0xFF3A2410, 0xFFFFD54A);
        GalaxyUi.hGradient(g, x + 1, y + 1, x + 15, y + 8, 0xFFFFE27A, 0xFFFFA43D);
        g.m_280509_(x + 1, y + 8, x + 15, y + 15, 0xFFB86A1E);
        Font f = GalaxyUi.font();
        g.m_280056_(f, "TP", x + 8 - f.m_92895_("TP") / 2, y + 4, 0xFF2A1404, false);
        if (points > 0) {
            String n = points >= 100 ? "99+" : String.valueOf(points);
            g.m_280168_().m_85836_();
            try {
                // The count is lifted to z 200 so it draws over the badge.
                g.m_280168_().m_252880_(x + 16, y + 11, 200);
                g.m_280168_().m_85841_(0.5f, 0.5f, 1f);
                // The x of -width right-aligns the half-size text at x + 16.
                g.m_280056_(f, n, -f.m_92895_(n), 0, 0xFFFFFFFF, true);
            } finally {
                g.m_280168_().m_85849_();
            }
        }
    }
}
