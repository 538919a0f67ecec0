package com.evsatec.client.combos;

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
 * Immediate-mode widget helpers for the combos screen.
 *
 * <p>Controls are drawn every frame and register their click regions while
 * drawing; the regions become clickable at {@link #end} and are hit-tested
 * newest first. Hover highlighting uses the same geometry as the click test.
 */
final class ComboWidgets {

    /** A pending interactive region: bounds in screen space plus its intent. */
    record Hit(int x, int y, int w, int h, Runnable action) {
        /**
         * Bounds are half-open. A 10 px region at x=0 covers 0 up to but not including 10, so a
         * neighbour starting at x=10 never matches the same point.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Clicks test the regions of the last completed frame. The frame being drawn fills "pending"
     * instead, so a click never sees a half-built list.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final List<Hit> pending = new ArrayList<>();
    /** Tooltip lines to draw at {@link #end}; the last one set wins. */
    @Nullable
    private List<Component> tooltip;

    /**
     * Current clip band (inclusive top, exclusive bottom). Regions are trimmed
     * to it at {@link #hit} time, and ones wholly outside it are dropped.
     */
    private int clipTop = Integer.MIN_VALUE;
    private int clipBottom = Integer.MAX_VALUE;

    /** Open a frame: clears pending regions, the tooltip and the clip. */
    void begin() {
        pending.clear();
        tooltip = null;
        unclip();
    }

    /** Close the frame: the regions become clickable and the hover tip is drawn. */
    void end(GuiGraphics g, int mouseX, int mouseY) {
        // The whole list is replaced, so a control that was not drawn this frame stops taking
        // clicks.
        hits.clear();
        hits.addAll(pending);
        if (tooltip != null && !tooltip.isEmpty()) {
            Font f = GalaxyUi.font();
            // Wrap to about half the screen width, kept between 110 and 240 px.
            int maxW = Math.max(110, Math.min(240, g.m_280182_() / 2 - 12));
            List<FormattedCharSequence> lines = new ArrayList<>();
            for (Component c : tooltip) lines.addAll(f.m_92923_(c, maxW));
            g.m_280245_(f, lines, mouseX, mouseY);
        }
    }

    /** Dispatch a click. Later regions win, so whatever was drawn on top takes it. */
    boolean click(double mx, double my) {
        // Only the first matching region runs. The sound plays before its action.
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

    /** The click every control answers with. */
	static void playClick() {
		Minecraft.m_91087_().m_91106_().m_120367_(
				SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
	}

	/** Clip subsequent regions and hover tests to [top, bottom) in screen space. */
    void clip(int top, int bottom) {
        // Nothing checks that top < bottom. If top >= bottom, every later region is dropped until
        // unclip.
        clipTop = top;
        clipBottom = bottom;
    }

    void unclip() {
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    /** Is a y inside the current clip band? */
    boolean visible(double my) {
        return my >= clipTop && my < clipBottom;
    }

    /**
     * Register an arbitrary clickable region. Clamped to the clip band;
     * fully clipped regions are dropped.
     */
    void hit(int x, int y, int w, int h, Runnable action) {
        // Only y is trimmed. With the clip at [50,150), a region at y=40 with h=20 becomes y=50,
        // h=10. x and w are never clipped.
        int top = Math.max(y, clipTop);
        int bottom = Math.min(y + h, clipBottom);
        if (bottom <= top) return;
        pending.add(new Hit(x, top, w, bottom - top, action));
    }

    /** Queue a tooltip for the draw call. Last one queued is the one shown. */
    void tooltip(List<Component> lines) {
        tooltip = lines;
    }

    /** Hover test used for drawing highlights - same geometry as click. */
    static boolean over(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /** Hover that also honours clipping, so clipped rows never light up. */
    boolean hover(int mouseX, int mouseY, int x, int y, int w, int h) {
        // Only the mouse y is tested against the clip band, matching the vertical-only trimming in
        // hit.
        return over(mouseX, mouseY, x, y, w, h) && visible(mouseY);
    }

    /**
     * Draw a labelled button. Disabled buttons are greyed out and take no
     * clicks; a label too wide for the button is clipped.
     */
    void button(GuiGraphics g, int x, int y, int w, int h, Component label,
                int color, boolean enabled, int mouseX, int mouseY, @Nullable Runnable action) {
        // A disabled button never highlights.
        boolean hover = enabled && hover(mouseX, mouseY, x, y, w, h);
        int c = enabled ? color : 0xFF5A5A70;
        // OR-ing 0xE0000000 keeps the background alpha while the colour's RGB is mixed in at 28%.
        int bg = hover ? GalaxyColors.lerpArgb(0xE0141420, 0xE0000000 | (c & 0x00FFFFFF), 0.28f) : 0xE0141420;
        GalaxyUi.card(g, x, y, w, h, bg, GalaxyColors.fade(c, hover ? 1f : 0.70f));
        if (hover) {
            GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2,
                    GalaxyColors.fade(c, 0f), GalaxyColors.fade(c, 0.9f));
        }
        Font f = GalaxyUi.font();
        int textColor = enabled ? (hover ? 0xFFFFFFFF : 0xFFF2F2F7) : 0xFF8A8AA0;
        int tw = f.m_92852_(label);
        // This leaves 2 px of padding on each side.
        if (tw > w - 4) {
            GalaxyUi.clipped(g, label, x + 2, y + (h - 8) / 2, w - 4, textColor);
        } else {
            g.m_280614_(f, label, x + (w - tw) / 2, y + (h - 8) / 2, textColor, true);
        }
        // With no region registered, a click falls through to whatever was registered beneath.
        if (enabled && action != null) hit(x, y, w, h, action);
    }

    /** A side-rail tab with an accent bar, dimmed unless selected or hovered, and an optional badge. */
    void sideTab(GuiGraphics g, int x, int y, int w, int h, Component label,
                 @Nullable Component badge, boolean selected, int accent,
                 int mouseX, int mouseY, Runnable action) {
        boolean hover = hover(mouseX, mouseY, x, y, w, h);
        int bg = selected ? 0xE02A2238 : (hover ? 0xD0202030 : 0xA0141420);
        int border = selected ? GalaxyColors.fade(accent, 0.9f)
                : GalaxyColors.fade(0xFF8A8AA0, hover ? 0.60f : 0.25f);
        GalaxyUi.card(g, x, y, w, h, bg, border);
        g.m_280509_(x + 1, y + 2, x + 3, y + h - 2,
                (selected || hover) ? accent : GalaxyColors.fade(accent, 0.55f));
        if (selected) {
            GalaxyUi.hGradient(g, x + 3, y + 1, x + w - 1, y + 2,
                    GalaxyColors.fade(accent, 0.8f), GalaxyColors.fade(accent, 0f));
        }
        Font f = GalaxyUi.font();
        int badgeW = 0;
        if (badge != null) {
            // The 4 px keeps the badge off the right edge. The label loses the same width.
            badgeW = f.m_92852_(badge) + 4;
            g.m_280614_(f, badge, x + w - badgeW, y + (h - 8) / 2,
                    selected ? GalaxyColors.fade(accent, 0.9f) : 0xFF5A5A70, false);
        }
        int color = selected ? 0xFFFFFFFF : (hover ? 0xFFDADAE6 : 0xFF8A8AA0);
        GalaxyUi.clipped(g, label, x + 7, y + (h - 8) / 2,
                Math.max(8, w - 10 - badgeW), color);
        hit(x, y, w, h, action);
    }

    /** A two-state switch showing {@code onText} or {@code offText}, with the knob on the lit side. */
    void toggle(GuiGraphics g, int x, int y, boolean on, Component onText, Component offText,
                int mouseX, int mouseY, Runnable action) {
        int w = toggleWidth(onText, offText);
        int h = 12;
        boolean hover = hover(mouseX, mouseY, x, y, w, h);
        int accent = on ? 0xFF7CFC72 : 0xFF8A8AA0;
        int bg = on ? GalaxyColors.lerpArgb(0xE0141420, 0xE0204A26, hover ? 1f : 0.75f)
                : (hover ? 0xE0242432 : 0xE0141420);
        GalaxyUi.card(g, x, y, w, h, bg, GalaxyColors.fade(accent, hover ? 1f : 0.75f));
        // The knob sits right when on, left when off; the label fills the rest.
        int knob = 8;
        // The 2 px inset matches the card's top and bottom margins around the 8 px knob.
        int kx = on ? x + w - knob - 2 : x + 2;
        g.m_280509_(kx, y + 2, kx + knob, y + h - 2, on ? 0xFF7CFC72 : 0xFF6A6A80);
        Font f = GalaxyUi.font();
        Component text = on ? onText : offText;
        int tx = on ? x + 4 : x + knob + 5;
        g.m_280614_(f, text, tx, y + 2, on ? 0xFFFFFFFF : 0xFF8A8AA0, false);
        hit(x, y, w, h, action);
    }

    /** Width for {@link #toggle}: the wider label plus room for the knob. */
    static int toggleWidth(Component onText, Component offText) {
        Font f = GalaxyUi.font();
        // The 8 is the knob and the 10 is padding. Labels 20 and 14 px wide give 20 + 18 = 38.
        return Math.max(f.m_92852_(onText), f.m_92852_(offText)) + 8 + 10;
    }

    /**
     * A key-binding cap with an underline. While {@code listening} it turns
     * amber and pulses.
     */
    void keyCap(GuiGraphics g, int x, int y, int w, int h, Component label,
                int color, boolean listening, int mouseX, int mouseY, Runnable action) {
        boolean hover = hover(mouseX, mouseY, x, y, w, h);
        int c = listening ? 0xFFFFB84D : color;
        float pulse = listening
                ? 0.55f + 0.45f * Mth.m_14031_((System.currentTimeMillis() % 100000L) / 140f)
                : 0f;
        int bg = listening
                ? GalaxyColors.lerpArgb(0xE0141420, 0xE04A3A14, pulse)
                : (hover ? 0xE0242436 : 0xE0101018);
        GalaxyUi.card(g, x, y, w, h, bg, GalaxyColors.fade(c, hover || listening ? 1f : 0.6f));
        // underline
        g.m_280509_(x + 1, y + h - 2, x + w - 1, y + h - 1, GalaxyColors.fade(c, 0.45f));
        Font f = GalaxyUi.font();
        int tw = f.m_92852_(label);
        int textColor = listening ? 0xFFFFFFFF : (hover ? 0xFFFFFFFF : c);
        if (tw > w - 6) {
            GalaxyUi.clipped(g, label, x + 3, y + (h - 9) / 2, w - 6, textColor);
        } else {
            g.m_280614_(f, label, x + (w - tw) / 2, y + (h - 9) / 2, textColor, true);
        }
        hit(x, y, w, h, action);
    }

    /**
     * Clamped scroll state for a clipped list. {@code set} serves scrollbar
     * drags, so the bar and the wheel share one offset.
     */
    static final class Scroll {
        private double offset;
        private int content;
        private int view = 1;

        /**
         * With view kept at 1 or more, the ratio in drawBar never divides by zero. The offset is
         * clamped again so shrinking content cannot leave it past the end.
         */
        void setContent(int content, int view) {
            this.content = Math.max(0, content);
            this.view = Math.max(1, view);
            offset = Mth.m_14008_(offset, 0.0, max());
        }

        int max() {
            // For example, content 300 with view 100 gives a maximum offset of 200. Content that
            // fits gives 0.
            return Math.max(0, content - view);
        }

        void scroll(double delta, int step) {
            // A positive delta lowers the offset, which scrolls toward the top.
            offset = Mth.m_14008_(offset - delta * step, 0.0, max());
        }

        void page(int dir) {
            // A page moves 85% of the view, so a view of 100 moves 85 and 15 rows stay visible
            // across the jump.
            offset = Mth.m_14008_(offset + dir * view * 0.85, 0.0, max());
        }

        int offset() {
            return (int) Math.round(offset);
        }

        void reset() {
            offset = 0;
        }

        /** Drag support: jump to an absolute offset (the drawn scrollbar). */
        void set(double value) {
            offset = Mth.m_14008_(value, 0.0, max());
        }

        /** The drawn scrollbar for a clipped list; call after its content draw. */
        void drawBar(GuiGraphics g, int x, int y, int h) {
            if (content <= view) return; // no overflow = no bar
            g.m_280509_(x, y, x + 2, y + h, 0x40FFFFFF); // faint white track
            // For example, h=100, view 100 and content 400 give a bar 25 px tall. Very long
            // content still gets at least 10 px.
            int barH = Math.max(10, Math.round(h * ((float) view / content)));
            // Continuing the example, offset 150 of max 300 places the bar at (100-25) * 0.5 =
            // 37.5, rounded to 38 below y.
            int barY = y + Math.round((h - barH) * (float) (offset / Math.max(1, max())));
            GalaxyUi.hGradient(g, x, barY, x + 2, barY + barH, 0xFFFFB84D, 0xFFFF5A3D);
        }
    }
}
