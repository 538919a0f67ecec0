package com.evsatec.client.shops;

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

/// Small widget toolkit for the shop screens. Every widget records its click target as it draws; the screen
/// forwards mouse clicks to [#click]. Colours are explicit palette arguments, blended through [GalaxyColors].
final class ShopWidgets {

    /**
     * Half-open rectangle: the right and bottom edges belong to the next widget.
     */
    record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private final List<Hit> hits = new ArrayList<>();
    /**
     * Double buffer: clicks test the last finished frame's hits while the current frame records
     * into pending. Only end swaps them.
     */
    private final List<Hit> pending = new ArrayList<>();
    private @Nullable List<Component> tooltip;
    private ItemStack tooltipStack = ItemStack.f_41583_;

    // Scroll-region cull band: only hits registered inside the band set by `clip` take clicks — rows scrolled
    // out of a list viewport still draw but stay inert.
    private int clipTop = Integer.MIN_VALUE;
    private int clipBottom = Integer.MAX_VALUE;

    /// Start recording a frame's widgets. Draw order doubles as z-order: the LAST widget drawn under the
    /// cursor wins.
    void begin() {
        pending.clear();
        tooltip = null;
        // An item tooltip set later in the frame wins over a text tooltip at end.
        tooltipStack = ItemStack.f_41583_;
        unclip();
    }

    /// Finish the frame: swap the hit list in and draw the deferred tooltip on top of everything.
    void end(GuiGraphics g, int mouseX, int mouseY) {
        hits.clear();
        hits.addAll(pending);
        Font font = GalaxyUi.font();
        if (!tooltipStack.m_41619_()) {
            g.m_280153_(font, tooltipStack, mouseX, mouseY);
        } else if (tooltip != null && !tooltip.isEmpty()) {
            g.m_280666_(font, tooltip, mouseX, mouseY);
        }
    }

    /// Dispatch a click to the topmost widget under the cursor, with the click sound.
    boolean click(double mx, double my) {
        // Walks backwards so the last-drawn widget wins, and at most one action runs per click.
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
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    // ---------------------------------------------------------------- scroll region

    /// Cull subsequently-registered hits to the vertical band [top, bottom) — wraps the drawing of a
    /// scrolling viewport's content. Pair every clip with [#unclip].
    void clip(int top, int bottom) {
        clipTop = top;
        clipBottom = bottom;
    }

    void unclip() {
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    /// True while the vertical position is inside the active clip band (hover highlights and tooltips for
    /// rows scrolled out of view stay dark).
    boolean visible(double my) {
        return my >= clipTop && my < clipBottom;
    }

    // ---------------------------------------------------------------- tooltips & raw hits

    /// Register a click target without drawing anything, cut to the active clip band.
    void hit(int x, int y, int w, int h, Runnable action) {
        // Only the vertical extent is cut. For example, y=90, h=20 in band [100, 200) registers
        // y=100, h=10.
        int top = Math.max(y, clipTop);
        int bottom = Math.min(y + h, clipBottom);
        if (bottom <= top) {
            return; // scrolled out of the viewport: keep drawing, lose the click
        }
        pending.add(new Hit(x, top, w, bottom - top, action));
    }

    /// Set the frame's tooltip text (drawn last by [#end]).
    void tooltip(List<Component> lines) {
        tooltip = lines;
    }

    void tooltip(ItemStack stack) {
        tooltipStack = stack;
    }

    /// Plain rectangular hover test — the same rectangle `hit` registers for a button, exposed so custom-drawn
    /// widgets can share one hover test.
    static boolean over(int mouseX, int mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /// A standard button: translucent fill, faded frame, and on hover a fill blended toward the accent.
    /// A disabled button draws greyed; a disabled button or a null `action` registers no hit. Returns whether
    /// the mouse is inside, so callers can drive custom tooltips over the same rectangle.
    boolean button(GuiGraphics g, int x, int y, int w, int h, Component label, int color,
                   boolean enabled, int mouseX, int mouseY, @Nullable Runnable action) {
        // The clip band test keeps rows scrolled out of view from highlighting.
        boolean inside = over(mouseX, mouseY, x, y, w, h) && visible(mouseY);
        boolean hover = enabled && inside;
        int c = enabled ? color : 0xFF5A5A70;
        // On hover, the fill moves 28% from the dark base toward the accent, keeping the 0xE0
        // alpha.
        int bg = hover ? GalaxyColors.lerpArgb(0xE0141420, (c & 0x00FFFFFF) | 0xE0000000, 0.28f) : 0xE0141420;
        GalaxyUi.card(g, x, y, w, h, bg, GalaxyColors.fade(c, hover ? 1f : 0.7f));
        if (hover) {
            GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2, GalaxyColors.fade(c, 0f), GalaxyColors.fade(c, 0.9f));
        }
        Font f = GalaxyUi.font();
        int textColor = enabled ? (hover ? 0xFFFFFFFF : 0xFFF2F2F7) : 0xFF8A8AA0;
        // Labels wider than the button are clipped.
        int tw = f.m_92852_(label);
        // Leaves 2 px padding per side. The vertical centring assumes 8 px-tall text.
        if (tw > w - 4) {
            GalaxyUi.clipped(g, label, x + 2, y + (h - 8) / 2, w - 4, textColor);
        } else {
            g.m_280614_(f, label, x + (w - tw) / 2, y + (h - 8) / 2, textColor, true);
        }
        if (enabled && action != null) {
            hit(x, y, w, h, action);
        }
        return inside;
    }

    /// A flat tab button; the selected tab gets a gradient bar along its bottom edge.
    void tab(GuiGraphics g, int x, int y, int w, int h, Component label, boolean selected,
             int mouseX, int mouseY, Runnable select) {
        // Unlike button, the tab hover state ignores the clip band.
        boolean hover = over(mouseX, mouseY, x, y, w, h);
        int bg = selected ? 0xE02A2238 : (hover ? 0xD0202030 : 0xC0141420);
        int border = selected ? 0xFFFFB84D : GalaxyColors.fade(0xFF8A8AA0, hover ? 0.9f : 0.5f);
        GalaxyUi.card(g, x, y, w, h, bg, border);
        if (selected) {
            GalaxyUi.hGradient(g, x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFFFFB84D, 0xFFFF5A3D);
        }
        Font f = GalaxyUi.font();
        int tw = f.m_92852_(label);
        int color = selected ? 0xFFF2F2F7 : (hover ? 0xFFDADAE6 : 0xFF8A8AA0);
        // Labels wider than the tab are clipped.
        if (tw > w - 6) {
            GalaxyUi.clipped(g, label, x + 3, y + (h - 8) / 2, w - 6, color);
        } else {
            g.m_280614_(f, label, x + (w - tw) / 2, y + (h - 8) / 2, color, false);
        }
        // Registered even when already selected or disabled-looking, so reselecting still fires
        // and clicks.
        hit(x, y, w, h, select);
    }

    /// Draw a regular item icon, with its tooltip when hovered inside the clip band.
    void item(GuiGraphics g, ItemStack stack, int x, int y, int mouseX, int mouseY) {
        if (stack.m_41619_()) {
            return;
        }
        g.m_280480_(stack, x, y);
        // A count is drawn only for stacks above 1.
        if (stack.m_41613_() > 1) {
            g.m_280370_(GalaxyUi.font(), stack, x, y);
        }
        if (over(mouseX, mouseY, x, y, 16, 16) && visible(mouseY)) {
            tooltip(stack);
        }
    }

    /// Draw an item icon scaled from its top-left corner, with its tooltip when hovered inside the clip band.
    void bigItem(GuiGraphics g, ItemStack stack, int x, int y, float scale, int mouseX, int mouseY) {
        if (stack.m_41619_()) {
            return;
        }
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(x, y, 0f);
            g.m_280168_().m_85841_(scale, scale, 1f);
            g.m_280480_(stack, 0, 0);
        } finally {
            g.m_280168_().m_85849_();
        }
        // The hover box matches the scaled icon; for example, scale 1.5 gives a 24 px square.
        int size = Math.round(16f * scale);
        if (over(mouseX, mouseY, x, y, size, size) && visible(mouseY)) {
            tooltip(stack);
        }
    }

    /// Minimal scroll state for a viewport: rows draw at y - offset, and the per-frame clip band culls
    /// whatever has scrolled out.
    static final class Scroll {
        double offset;
        int content;
        int view;

        void setContent(int content, int view) {
            // The clamps keep view at least 1 and content non-negative, so drawBar never divides
            // by zero. Re-clamping offset handles content shrinking under it.
            this.content = Math.max(0, content);
            this.view = Math.max(1, view);
            offset = Mth.m_14008_(offset, 0.0, max());
        }

        int max() {
            return Math.max(0, content - view);
        }

        void scroll(double delta, int step) {
            // A positive delta scrolls up, reducing offset by step per unit of delta.
            offset = Mth.m_14008_(offset - delta * step, 0.0, max());
        }

        int offset() {
            // The raw double is kept so fractional wheel deltas accumulate between frames.
            return (int) Math.round(offset);
        }

        void reset() {
            offset = 0;
        }

        void drawBar(GuiGraphics g, int x, int y, int h) {
            if (content <= view) {
                return;
            }
            g.m_280509_(x, y, x + 2, y + h, 0x40FFFFFF);
            // The thumb is sized by the visible fraction, with a minimum of 10. For example,
            // h=100, view 50, content 200 gives 25.
            int barH = Math.max(10, Math.round(h * (view / (float) content)));
            // Thumb travel is (h - barH) × offset / max. For example, offset 75 of max 150 on
            // h=100 puts it 38 px down.
            int barY = y + Math.round((h - barH) * (float) (offset / Math.max(1, max())));
            GalaxyUi.hGradient(g, x, barY, x + 2, barY + barH, 0xFFFFB84D, 0xFFFF5A3D);
        }
    }
}
