/*
 * Frame-by-frame helper for the base screen. Between `begin` and `end`, widgets draw themselves,
 * register clickable rectangles into a pending list and may set one tooltip. `end` then swaps that
 * list into the committed hit map that `click` searches, and draws the tooltip on top. `begin`
 * must open every frame and `end` close it; while a clip band is set, hit rectangles are cut to it
 * so scrolled-away parts cannot be clicked. `Scroll` is a separate offset model that also draws
 * its own bar.
 */
package com.evsatec.client.base;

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
 * The client half of the screen's plumbing: clickable rectangles with their own
 * tooltips and clip bounds, one scroll model, and the widgets shared by every
 * tab.
 */
final class BaseUi
{
    /**
     * Hit area with a half-open range on both axes: the right and bottom edges are excluded.
     */
    record Hit(int x, int y, int w, int h, Click action)
    {
        boolean contains(double mx, double my)
        {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    @FunctionalInterface
    interface Click
    {
        void run(boolean shift);
    }

    /**
     * `hits` is the map of the last finished frame and `pending` the one being built, so clicks
     * between frames always see a complete map.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final List<Hit> pending = new ArrayList<>();
    @Nullable
    private List<Component> tooltip;
    /**
     * A stack tooltip takes priority over text lines in `end`; within a frame the last setter of
     * either kind wins.
     */
    private ItemStack tooltipStack = ItemStack.f_41583_;
    /**
     * The full int range means no clipping.
     */
    private int clipTop = Integer.MIN_VALUE, clipBottom = Integer.MAX_VALUE;

    /**
     * Leaves `hits` untouched, so the previous frame stays clickable until `end` commits the new
     * one.
     */
    void begin()
    {
        pending.clear();
        tooltip = null;
        tooltipStack = ItemStack.f_41583_;
        unclip();
    }

    /** Commits this frame's hit map for the next clicks and draws the tooltip on top. */
    void end(GuiGraphics g, int mouseX, int mouseY)
    {
        hits.clear();
        hits.addAll(pending);

        Font font = GalaxyUi.font();

        if (!tooltipStack.m_41619_())
        {
            g.m_280153_(font, tooltipStack, mouseX, mouseY);
        }
        else if (tooltip != null && !tooltip.isEmpty())
        {
            g.m_280666_(font, tooltip, mouseX, mouseY);
        }
    }

    boolean click(double mx, double my, boolean shift)
    {
        // Searches from the last registered area, so the widget drawn latest wins overlaps; only
        // one action runs, after the click sound.
        for (int i = hits.size() - 1; i >= 0; i--)
        {
            Hit h = hits.get(i);

            if (h.contains(mx, my))
            {
                playClick();
                h.action.run(shift);
                return true;
            }
        }

        return false;
    }

    static void playClick()
    {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1F));
    }

    void clip(int top, int bottom)
    {
        clipTop = top;
        clipBottom = bottom;
    }

    void unclip()
    {
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    boolean visible(double my)
    {
        return my >= clipTop && my < clipBottom;
    }

    void hit(int x, int y, int w, int h, Click action)
    {
        // Cuts the area only vertically to the clip band, e.g. y 90 and h 20 with a clip of 0 to
        // 100 give y 90 and h 10; a fully hidden area is not registered.
        int top = Math.max(y, clipTop);
        int bottom = Math.min(y + h, clipBottom);

        if (bottom <= top)
        {
            return;
        }

        pending.add(new Hit(x, top, w, bottom - top, action));
    }

    boolean hover(int mouseX, int mouseY, int x, int y, int w, int h)
    {
        // Also requires the pointer to lie inside the clip band, so parts scrolled out of view do
        // not highlight.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h && visible(mouseY);
    }

    void tooltip(List<Component> lines)
    {
        tooltip = lines;
    }

    void tooltip(Component line)
    {
        tooltip = List.of(line);
    }

    void tooltip(ItemStack stack)
    {
        tooltipStack = stack;
    }

    /** The one button shape of the screen: hover glow and a greyed disabled state. */
    void button(GuiGraphics g, int x, int y, int w, int h, Component label, int color, boolean enabled,
        int mouseX, int mouseY, @Nullable Click action)
    {
        // A disabled button never shows hover, is drawn grey and registers no click area.
        boolean hover = enabled && hover(mouseX, mouseY, x, y, w, h);
        int c = enabled ? color : 0xFF5A5A70;
        // On hover the background is blended 28 percent toward the button colour, keeping alpha
        // 0xE0.
        int bg = hover ? GalaxyColors.lerpArgb(0xE0141420, (c & 0x00FFFFFF) | 0xE0000000, 0.28F) : 0xE0141420;

        GalaxyUi.card(g, x, y, w, h, bg, GalaxyColors.fade(c, hover ? 1.0F : 0.7F));

        if (hover)
        {
            GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2, GalaxyColors.fade(c, 0.0F), GalaxyColors.fade(c, 0.9F));
        }

        Font f = GalaxyUi.font();
        int textColor = enabled ? (hover ? 0xFFFFFFFF : 0xFFF2F2F7) : 0xFF8A8AA0;
        int tw = f.m_92852_(label);

        // Labels wider than the inner width are clipped from the left edge instead of centred.
        if (tw > w - 4)
        {
            GalaxyUi.clipped(g, label, x + 2, y + (h - 8) / 2, w - 4, textColor);
        }
        else
        {
            g.m_280614_(f, label, x + (w - tw) / 2, y + (h - 8) / 2, textColor, true);
        }

        if (enabled && action != null)
        {
            hit(x, y, w, h, action);
        }
    }

    static int buttonWidth(Component label, int min, int max)
    {
        // Label width plus 12 of padding, held between min and max, e.g. 40 with min 60 gives 60.
        return Mth.m_14045_(GalaxyUi.font().m_92852_(label) + 12, min, max);
    }

    /** A tab: the selected one glows gold, the rest keep a grey border. */
    void tab(GuiGraphics g, int x, int y, int w, int h, Component label, boolean selected,
        int mouseX, int mouseY, Runnable action)
    {
        // Unlike `hover`, this test ignores the clip band.
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = selected ? 0xE02A2238 : (hover ? 0xD0202030 : 0xC0141420);
        int border = selected ? 0xFFFFB84D : GalaxyColors.fade(0xFF8A8AA0, hover ? 0.9F : 0.5F);

        GalaxyUi.card(g, x, y, w, h, bg, border);

        if (selected)
        {
            GalaxyUi.hGradient(g, x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFFFFB84D, 0xFFFF5A3D);
        }

        Font f = GalaxyUi.font();
        int tw = f.m_92852_(label);
        int color = selected ? 0xFFF2F2F7 : (hover ? 0xFFDADAE6 : 0xFF8A8AA0);

        if (tw <= w - 6)
        {
            g.m_280614_(f, label, x + (w - tw) / 2, y + (h - 8) / 2, color, true);
        }
        else
        {
            GalaxyUi.clipped(g, label, x + 3, y + (h - 8) / 2, w - 6, color);
        }

        // Only unselected tabs are clickable, and the shift flag is dropped.
        if (!selected)
        {
            hit(x, y, w, h, shift -> action.run());
        }
    }

    /** An 18x18 slot cell with the given border colour, count and tooltip. */
    void cell(GuiGraphics g, int x, int y, ItemStack stack, long count, int border,
        int mouseX, int mouseY, @Nullable Click action)
    {
        boolean hover = hover(mouseX, mouseY, x, y, 18, 18);

        GalaxyUi.card(g, x, y, 18, 18, hover ? 0xD0242438 : 0xC0101018, hover ? 0xFFFFB84D : border);

        // An empty cell still draws its frame but gets no tooltip and no click area.
        if (stack.m_41619_())
        {
            return;
        }

        g.m_280480_(stack, x + 1, y + 1);

        // Counts of 1 or less show no number.
        if (count > 1L)
        {
            g.m_280302_(GalaxyUi.font(), stack, x + 1, y + 1, Numbers.compact(count));
        }

        if (hover)
        {
            tooltip(stack);
        }

        if (action != null)
        {
            hit(x, y, 18, 18, action);
        }
    }

    /** An item icon with a hover tooltip and no click action. */
    void item(GuiGraphics g, ItemStack stack, int x, int y, int mouseX, int mouseY)
    {
        if (stack.m_41619_())
        {
            return;
        }

        g.m_280480_(stack, x, y);

        if (hover(mouseX, mouseY, x, y, 16, 16))
        {
            tooltip(stack);
        }
    }

    /** A vertical scroll model: offset clamped to the content past the view. */
    static final class Scroll
    {
        /**
         * Kept as a double so scroll steps can add up in fractions; `offset()` rounds it for
         * drawing.
         */
        double offset;
        int content;
        int view;

        /**
         * Must be called whenever the content or view size changes; it clamps the offset again so
         * shrinking content cannot leave it past the end, and keeps `view` at least 1 for the
         * bar's division.
         */
        void setContent(int content, int view)
        {
            this.content = Math.max(0, content);
            this.view = Math.max(1, view);
            offset = Mth.m_14008_(offset, 0.0, max());
        }

        int max()
        {
            return Math.max(0, content - view);
        }

        void scroll(double delta, int step)
        {
            // A positive delta moves toward the top, e.g. offset 50 with delta 1 and step 20
            // becomes 30.
            offset = Mth.m_14008_(offset - delta * step, 0.0, max());
        }

        int offset()
        {
            return (int) Math.round(offset);
        }

        void reset()
        {
            offset = 0;
        }

        /** A gold thumb on a faint track; draws nothing when there is nothing to scroll. */
        void drawBar(GuiGraphics g, int x, int y, int h)
        {
            if (content <= view)
            {
                return;
            }

            g.m_280509_(x, y, x + 2, y + h, 0x40FFFFFF);

            // Thumb height follows the visible share with a minimum of 10, e.g. h 100, view 50 and
            // content 200 give 25. With offset 75 of a maximum 150 the thumb starts 38 pixels
            // down.
            int barH = Math.max(10, Math.round(h * (view / (float) content)));
            int barY = y + Math.round((h - barH) * (float) (offset / (double) Math.max(1, max())));

            GalaxyUi.hGradient(g, x, barY, x + 2, barY + barH, 0xFFFFB84D, 0xFFFF5A3D);
        }
    }
}
