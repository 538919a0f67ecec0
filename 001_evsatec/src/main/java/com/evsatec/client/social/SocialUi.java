package com.evsatec.client.social;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Shared widget kit for the social screens: clickable buttons with hover, optional clipping
 * of hit areas (for scrollable panels), scrollbars and a tooltip pass drawn after everything
 * else so it floats above the panel contents.
 */
final class SocialUi {

    /** A clickable area registered during a frame, resolved against the mouse on click. */
    record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            // The bounds are half-open, so neighbouring rects that share an edge never both match.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Clicks resolve against the previous frame's frozen list while the current frame fills
     * pending. end swaps them.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final List<Hit> pending = new ArrayList<>();
    @Nullable
    private List<Component> tooltip;
    /**
     * These extreme values mean no clip.
     */
    private int clipTop = Integer.MIN_VALUE;
    private int clipBottom = Integer.MAX_VALUE;

    void begin() {
        pending.clear();
        tooltip = null;
        unclip();
    }

    /** Freezes this frame's hit areas and draws the tooltip above the panel contents. */
    void end(GuiGraphics g, int mouseX, int mouseY) {
        hits.clear();
        hits.addAll(pending);
        if (tooltip != null && !tooltip.isEmpty()) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 400); // above every panel layer
            g.m_280666_(GalaxyUi.font(), tooltip, mouseX, mouseY);
            g.m_280168_().m_85849_();
        }
    }

    /** Fires the top-most (= last registered) hit area and reports consumption. */
    boolean click(double mx, double my) {
        // Walks backwards so the last drawn, top-most area wins, and only one action fires per
        // click.
        for (int i = hits.size() - 1; i >= 0; i--) {
            var h = hits.get(i);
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
                .m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    /** Restricts hit areas and hover checks to [top, bottom) — for lists. */
    void clip(int top, int bottom) {
        clipTop = top;
        clipBottom = bottom;
    }

    void unclip() {
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    /** Registers a clickable rect, intersected with the active clip so hidden rows never click. */
    void hit(int x, int y, int w, int h, Runnable action) {
        // Example: a row at y 90 with h 20, clipped to [100, 200), registers y 100 with h 10. A
        // fully hidden row registers nothing.
        int top = Math.max(y, clipTop);
        int bottom = Math.min(y + h, clipBottom);
        if (bottom <= top) {
            return;
        }
        pending.add(new Hit(x, top, w, bottom - top, action));
    }

    boolean hover(int mouseX, int mouseY, int x, int y, int w, int h) {
        // Only Y is clipped, because the clip is vertical for lists.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h
                && mouseY >= clipTop && mouseY < clipBottom;
    }

    /** Sets the tooltip for this frame; the last call wins. */
    void tooltip(List<Component> lines) {
        tooltip = lines;
    }

    void tooltip(Component line) {
        tooltip = List.of(line);
    }

    /**
     * Draws a button: accent-tinted idle state, lerped fill on hover, centered or clipped
     * label. A disabled button is grey and never hoverable or clickable.
     */
    void button(GuiGraphics g, int x, int y, int w, int h, Component label, int color,
                boolean enabled, int mouseX, int mouseY, @Nullable Runnable action) {
        boolean hover = enabled && hover(mouseX, mouseY, x, y, w, h);
        int col = enabled ? color : 0xFF5A5A70; // grey accent for the disabled look
        // The hover fill mixes 28% of the accent into the dark base and keeps the 0xE0 alpha.
        int bg = hover
                ? GalaxyColors.lerpArgb(0xE0141420, (col & 0x00FFFFFF) | 0xE0000000, 0.28F)
                : 0xE0141420;
        GalaxyUi.card(g, x, y, w, h, bg, GalaxyColors.fade(col, hover ? 1.0F : 0.70F));
        if (hover) {
            // Accent shimmer along the top edge.
            GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2,
                    GalaxyColors.fade(col, 0.0F), GalaxyColors.fade(col, 0.9F));
        }
        var font = GalaxyUi.font();
        int textColor = enabled ? (hover ? 0xFFFFFFFF : 0xFFF2F2F7) : 0xFF8A8AA0;
        int tw = font.m_92852_(label);
        // 2 pixels of padding per side. A longer label is clipped rather than centered.
        if (tw > w - 4) {
            GalaxyUi.clipped(g, label, x + 2, y + (h - 8) / 2, w - 4, textColor);
        } else {
            g.m_280614_(font, label, x + (w - tw) / 2, y + (h - 8) / 2, textColor, true);
        }
        if (enabled && action != null) {
            hit(x, y, w, h, action);
        }
    }

    /** Button width derived from label width, clamped so narrow panels stay usable. */
    static int buttonWidth(Component label, int min, int max) {
        // Math.max keeps the range valid when max is below min, and min then wins. A 30-pixel
        // label gives 42 within the bounds.
        return Mth.m_14045_(GalaxyUi.font().m_92852_(label) + 12, min, Math.max(min, max));
    }

    /** Scrollable content offset with a thin accent bar, math for row lists. */
    static final class Scroll {
        double offset;
        int content;
        int view;

        void setContent(int content, int view) {
            this.content = Math.max(0, content);
            // A view of at least 1 keeps the division in drawBar defined.
            this.view = Math.max(1, view);
            // Re-clamps, so a list that shrinks never leaves the offset past the end.
            offset = Mth.m_14008_(offset, 0.0, max());
        }

        int max() {
            return Math.max(0, content - view);
        }

        void scroll(double delta, int step) {
            // A positive delta lowers the offset, which scrolls toward the top.
            offset = Mth.m_14008_(offset - delta * step, 0.0, max());
        }

        int offset() {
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
            // With h 100, view 50 and content 200, the bar is 25 pixels tall. It is never shorter
            // than 10.
            int barH = Math.max(10, Math.round(h * ((float) view / content)));
            // max() is at least 1 here because content > view, and Math.max also guards the
            // division.
            int barY = y + Math.round((h - barH) * (float) (offset / Math.max(1, max())));
            GalaxyUi.hGradient(g, x, barY, x + 2, barY + barH, 0xFFFFB84D, 0xFFFF5A3D);
        }
    }
}
