package com.evsatec.client.guildworks;

import com.evsatec.EvsaTec;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.guildworks.WorkSkill;
import com.evsatec.guildworks.net.GwViews;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * The GuildWorks immediate-mode toolkit: scroll regions, buttons, tabs,
 * item cells, money chips, skill bars, stars and portrait faces.
 *
 * <p>Every control draws itself and registers its hit area each frame; the
 * registered areas are resolved by {@link #click}.</p>
 */
final class GwWidgets {
    // ── result of a frame ────────────────────────────────────────────────────

    /** A registered clickable rectangle, resolved by {@link #click}. */
    record Hit(int x, int y, int w, int h, int button, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * A scrollable region. Call {@link #area} with this frame's geometry, draw
     * the content, then report {@link #setContent}: the mouse wheel, a
     * draggable scrollbar and the page keys then work on it.
     * {@link #drawBar} lays a scrollbar into whatever margin the caller has.
     */
    static final class Scroll {
        /** Scroll offset in pixels. */
        double offset;
        /** Scrollable content height, from the last frame. */
        int content;
        /** Visible height, from the last frame. */
        int view;
        /** Where this frame sized it, so the wheel can aim at the right one. */
        private int x;
        private int y;
        private int w;
        private int h;
        /** The owning toolkit, which tracks the regions shown this frame. */
        private @Nullable GwWidgets owner;
        /** This frame's bar geometry (x &lt; 0: no bar drawn). */
        private int barX = -1;
        private int barY;
        private int barH;

        /** Records this frame's geometry and marks the region as shown. */
        void area(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            barX = -1;
            // area() may be called more than once a frame, and the check keeps a region from being
            // listed twice in the shown set.
            if (owner != null && !owner.pendingShown.contains(this)) owner.pendingShown.add(this);
        }

        /** This region's area in pixels. */
        int size() { return Math.max(0, w) * Math.max(0, h); }

        /** Whether (x, y) is over the bar {@link #drawBar} laid last frame. */
        boolean overBar(double mx, double my) {
            // The grab zone is 8 pixels wide around the 2-pixel rail, from 3 pixels left of it to
            // 3 right of its right edge, so the thin bar stays easy to hit.
            return barX >= 0 && max() > 0
                    && mx >= barX - 3 && mx < barX + 5
                    && my >= barY && my < barY + barH;
        }

        /** The grip follows the cursor while the mouse button is held. */
        void dragTo(double my) {
            if (barX < 0 || max() <= 0) return;
            int knob = knob(barH);
            // The grip's height comes from view / content, so content is above zero here: max() >
            // 0 means content > view >= 1. Example: a 100-pixel track over view 200 and content
            // 800 gives a 25-pixel grip, and the grip travels over the remaining 75 pixels.
            double free = Math.max(1, barH - knob); // track pixels the grip can travel
            // The cursor holds the grip by its middle.
            offset = Mth.m_14008_((my - barY - knob / 2.0) / free, 0.0, 1.0) * max();
        }

        /** The grip's height over a {@code h}-pixel track. */
        private int knob(int h) {
            // The grip is never shorter than 10 pixels and never taller than the track. Callers
            // reach this only while content > view, so the division never sees a zero content.
            return Math.min(h, Math.max(10, Math.round(h * ((float) view / content))));
        }

        /** Whether (x, y) is over the area {@link #area} reported last frame. */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }

        /** Reports this frame's content and viewport heights, keeping the offset in range. */
        void setContent(int content, int view) {
            this.content = Math.max(0, content);
            // The view is held at 1 or more, so the view / content ratio and max() stay well
            // defined for an empty or zero-height region.
            this.view = Math.max(1, view);
            // The offset is clamped again here because the content may have shrunk since the last
            // frame.
            offset = Mth.m_14008_(offset, 0, max());
        }

        /** Maximum offset, 0 when the content fits. */
        int max() { return Math.max(0, content - view); }

        /** Wheel: negative {@code delta} scrolls down (toward later content). */
        void scroll(double delta, int step) {
            // A negative delta raises the offset. With a step of 18, a delta of -1 moves the
            // content 18 pixels toward its end.
            offset = Mth.m_14008_(offset - delta * step, 0, max());
        }

        /** The current offset, rounded for drawing. */
        int offset() { return (int) Math.round(offset); }

        /** Back to the top. */
        void reset() { offset = 0; }

        /**
         * Draws a scrollbar rail + thumb in a strip at ({@code x}, {@code y},
         * height {@code h}). Draws nothing when the content fits. The strip is
         * the caller's to reserve.
         */
        void drawBar(GuiGraphics g, int x, int y, int h) {
            if (content <= view) return;
            barX = x;
            barY = y;
            barH = h;
            g.m_280509_(x, y, x + 2, y + h, 0x40FFFFFF);
            int knob = knob(h);
            // The grip sits in proportion to offset / max(). Example: h = 100, a 25-pixel grip and
            // half-way scrolled gives ky = y + round(37.5) = y + 38.
            int ky = y + Math.round((float) (h - knob) * (float) (offset / Math.max(1, max())));
            GalaxyUi.hGradient(g, x, ky, x + 2, ky + knob, 0xFFFFB84D, 0xFFFF5A3D);
        }
    }

    // ── icon cache ───────────────────────────────────────────────────────────

    /** Worker skin textures, one per skin slot, built on first use. */
    private static final ResourceLocation[] SKINS = new ResourceLocation[6];
    /** One icon stack per skill, built once. */
    private static final ItemStack[] SKILL_ICONS = new ItemStack[WorkSkill.values().length];

    // ── per-frame state ──────────────────────────────────────────────────────

    private final List<Hit> hits = new ArrayList<>();
    private final List<Hit> pending = new ArrayList<>();
    /** Every region this toolkit handed out. */
    private final List<Scroll> scrolls = new ArrayList<>();
    private final List<Scroll> shown = new ArrayList<>();
    private final List<Scroll> pendingShown = new ArrayList<>();
    /** The scrollbar a mouse drag is currently moving. */
    private @Nullable Scroll dragging;
    private double lastX;
    private double lastY;

    // ── draw context ─────────────────────────────────────────────────────────

    /** Tooltip for the frame; {@code null} = nothing hovered. */
    private @Nullable List<Component> tooltip;

    /**
     * The item whose vanilla tooltip the frame draws, or empty to draw only the
     * {@link #tooltip} lines. When both are set, the lines go under the item's
     * own tooltip.
     */
    private ItemStack tooltipStack = ItemStack.f_41583_;

    /** Clip band, set while drawing a scrolled region. */
    private int clipTop = Integer.MIN_VALUE;
    private int clipBottom = Integer.MAX_VALUE;

    /** Resets per-frame registrations. */
    void begin() {
        pending.clear();
        pendingShown.clear();
        tooltip = null;
        // The tooltip state is cleared each frame, so one is shown only while something armed it
        // during this frame.
        tooltipStack = ItemStack.f_41583_;
        // Lifting the clip here means a band left set by the previous frame cannot cut this
        // frame's first hits.
        unclip();
    }

    /**
     * Resolves the frame: registered hits go live for {@link #click}, and the
     * tooltip is drawn above everything else, including the item-count overlays.
     */
    void end(GuiGraphics g, int mouseX, int mouseY) {
        // Clicks always resolve against the last completed frame's hits. Hits registered during
        // the frame now drawing stay in pending until the next end().
        hits.clear();
        hits.addAll(pending);
        lastX = mouseX;
        lastY = mouseY;

        // Regions drawn this frame take part in the wheel; a region that is
        // not being drawn right now must stop holding a drag.
        shown.clear();
        shown.addAll(pendingShown);
        // A drag on a region that was not drawn this frame is dropped, so a hidden scrollbar
        // cannot keep moving its offset.
        if (dragging != null && !shown.contains(dragging)) dragging = null;

        Font font = GalaxyUi.font();
        g.m_280168_().m_85836_();
        // A depth of 400 lifts the tooltip above the item-count text, which itemCount draws at
        // 200.
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        if (!tooltipStack.m_41619_()) {
            if (tooltip == null || tooltip.isEmpty()) {
                g.m_280153_(font, tooltipStack, mouseX, mouseY);
            } else {
                // The item's own tooltip, with the extra lines under it.
                List<Component> lines = new ArrayList<>(Screen.m_280152_(
                        Minecraft.m_91087_(), tooltipStack));
                lines.addAll(tooltip);
                g.m_280666_(font, lines, mouseX, mouseY);
            }
        } else if (tooltip != null && !tooltip.isEmpty()) {
            g.m_280666_(font, tooltip, mouseX, mouseY);
        }
        g.m_280168_().m_85849_();
    }

    // ── input service (the real click surface) ───────────────────────────────

    /**
     * Resolves a mouse button-down. A left click on a scrollbar grabs it for
     * the drag {@link #drag} carries on; otherwise the topmost registered hit
     * under the cursor runs.
     */
    boolean click(double mx, double my, int button) {
        if (button == 0) {
            // Scrollbars are tested before the registered hits, newest region first, and only for
            // the left button. A bar that overlaps a button therefore takes the click.
            for (int i = shown.size() - 1; i >= 0; i--) {
                Scroll s = shown.get(i);
                if (s.overBar(mx, my)) {
                    dragging = s;
                    s.dragTo(my);
                    return true;
                }
            }
        }
        // Hits are scanned from the last registered back. The control drawn last, which paints on
        // top, wins the click.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.contains(mx, my) && (h.button < 0 || h.button == button)) {
                playClick();
                h.action.run();
                return true;
            }
        }
        return false;
    }

    /** Mouse wheel: scrolls the shown region picked under the cursor. */
    boolean scroll(double mx, double my, double delta) {
        Scroll s = target(mx, my, true);
        if (s == null) return false;
        s.scroll(delta, 18);
        return true;
    }

    /**
     * Which shown region a cursor event goes to, over {@link #shown}.
     * {@code null} when none is picked.
     */
    private @Nullable Scroll target(double mx, double my, boolean wheel) {
        int n = shown.size();
        boolean[] inside = new boolean[n];
        boolean[] movable = new boolean[n];
        int[] size = new int[n];
        for (int i = 0; i < n; i++) {
            Scroll s = shown.get(i);
            inside[i] = s.contains(mx, my);
            movable[i] = s.max() > 0;
            size[i] = s.size();
        }
        int i = ScrollPick.pick(inside, movable, size, wheel);
        return i < 0 ? null : shown.get(i);
    }

    /**
     * Page keys. Aims like the wheel, by the cursor's position from the last
     * frame. Home/End scroll only while no field is editing.
     */
    boolean key(int keyCode, boolean edit) {
        boolean page = keyCode == 267 || keyCode == 266;      // PgDn / PgUp
        boolean ends = !edit && (keyCode == 268 || keyCode == 269); // Home / End
        if (!page && !ends) return false;
        // Only a region under the cursor that can actually move takes the key.
        Scroll s = target(lastX, lastY, false);
        // The key falls through to the screen when no region is picked or the picked one has
        // nothing to scroll.
        if (s == null || s.max() <= 0) return false;
        if (keyCode == 268) s.offset = 0;
        else if (keyCode == 269) s.offset = s.max();
        else s.scroll(keyCode == 267 ? -1 : 1, Math.max(18, s.view - 18));
        return true;
    }

    /** A scrollbar drag's motion: moves the grip being dragged. */
    boolean drag(double my) {
        if (dragging == null) return false;
        dragging.dragTo(my);
        return true;
    }

    /** Button-up: the drag stops mattering. */
    boolean release() {
        boolean was = dragging != null;
        dragging = null;
        return was;
    }

    /** A scroll region a screen keeps as a field and {@link Scroll#area sizes} each frame. */
    Scroll newScroll() {
        Scroll s = new Scroll();
        s.owner = this;
        scrolls.add(s);
        return s;
    }

    /** Plays the UI button click sound. */
    static void playClick() {
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_263171_(
                        SoundEvents.f_12490_, 1.0f));
    }

    // ── clipping ─────────────────────────────────────────────────────────────

    /** Sets the vertical band later draws are cut to (scrolled regions). */
    void clip(int top, int bottom) {
        clipTop = top;
        clipBottom = bottom;
    }

    /** Lifts the clip band. */
    void unclip() {
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    // ── registration + primitives ────────────────────────────────────────────

    /** Registers a clickable area for this frame, cut to the clip band. */
    void hit(int x, int y, int w, int h, Runnable action) {
        hit(x, y, w, h, -1, action);
    }

    /**
     * Registers a button-specific clickable area for this frame, cut to the
     * clip band. A negative {@code button} accepts any mouse button.
     */
    void hit(int x, int y, int w, int h, int button, Runnable action) {
        // The hit area is cut to the clip band so a row half scrolled out can only be clicked on
        // its visible part. Example: y = 90, h = 20 with clipTop = 100 registers y = 100, h = 10.
        int top = Math.max(y, clipTop);
        int bottom = Math.min(y + h, clipBottom);
        // An area wholly outside the band is not registered at all.
        if (bottom <= top) return; // fully scrolled out: not clickable
        pending.add(new Hit(x, top, w, bottom - top, button, action));
    }

    /** Whether (mx, my) is over a rectangle and inside the clip band. */
    boolean over(int mx, int my, int x, int y, int w, int h) {
        // The clip test keeps a control scrolled out of view from counting as hovered.
        return mx >= x && mx < x + w && my >= y && my < y + h
                && my >= clipTop && my < clipBottom;
    }

    /** Arms a plain-text tooltip for the frame. */
    void tooltip(List<Component> lines) {
        tooltip = lines;
    }

    /** Arms the vanilla tooltip of {@code stack} for the frame. */
    void tooltip(ItemStack stack) {
        tooltipStack = stack;
        // Arming an item tooltip drops any plain lines armed earlier in the frame. The later call
        // wins.
        tooltip = null;
    }

    /** Arms the vanilla tooltip of {@code stack}, with {@code extra} lines under it. */
    void tooltip(ItemStack stack, List<Component> extra) {
        tooltipStack = stack;
        tooltip = extra;
    }

    // ── widgets ──────────────────────────────────────────────────────────────

    /**
     * A button. Drawn disabled when {@code enabled} is false, registered for
     * clicks only when enabled AND {@code action} is non-null — so a grayed
     * button can never be clicked. Returns whether it is hovered, too.
     */
    boolean button(GuiGraphics g, int x, int y, int w, int h, Component label,
                   int color, boolean enabled, int mouseX, int mouseY, @Nullable Runnable action) {
        boolean hover = enabled && over(mouseX, mouseY, x, y, w, h);
        int c = enabled ? color : 0xFF5A5A70;
        int bg = hover ? GalaxyColors.lerpArgb(0xE0141420, (c & 0xFFFFFF) | 0xE0000000, 0.28f) : 0xE0141420;
        GalaxyUi.card(g, x, y, w, h, bg, GalaxyColors.fade(c, hover ? 1f : 0.7f));
        if (hover) GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2,
                GalaxyColors.fade(c, 0f), GalaxyColors.fade(c, 0.9f));

        Font f = GalaxyUi.font();
        int textColor = enabled ? (hover ? 0xFFFFFFFF : 0xFFF2F2F7) : 0xFF8A8AA0;
        // A label wider than the button is clipped instead of spilling past `w`.
        int tw = f.m_92852_(label);
        if (tw > w - 4) GalaxyUi.clipped(g, label, x + 2, y + (h - 8) / 2, w - 4, textColor);
        else g.m_280614_(f, label, x + (w - tw) / 2, y + (h - 8) / 2, textColor, true);

        // A null action or a disabled state registers nothing, so the click passes to whatever
        // lies beneath.
        if (enabled && action != null) hit(x, y, w, h, action);
        // The returned hover ignores enabled, so a disabled button still reports it is under the
        // cursor, for example to show a tooltip. The drawn highlight does show only while enabled.
        return over(mouseX, mouseY, x, y, w, h);
    }

    /**
     * A card tab: an item icon + label, drawn selected (filled + underline) or
     * not (card + hover). Click-to-select is registered against {@link #click}
     * while unselected. Returns whether hovered.
     */
    boolean tab(GuiGraphics g, int x, int y, int w, int h, Component label,
                ItemStack icon, int color, boolean selected, int mx, int my, Runnable action) {
        boolean hover = over(mx, my, x, y, w, h);
        int bg = selected ? 0xD02A2A44 : (hover ? 0xD0242438 : 0xC0181826);
        GalaxyUi.card(g, x, y, w, h, bg, selected ? GalaxyColors.fade(color, 0.9f) : 0x30FFFFFF);
        if (selected) GalaxyUi.hGradient(g, x + 2, y + h - 2, x + w - 2, y + h - 1,
                color, GalaxyColors.fade(color, 0.2f));
        int tx = x + 4;
        // A tab shorter than an icon drops the icon instead of painting past its edge.
        if (!icon.m_41619_() && h >= 16) {
            g.m_280480_(icon, x + 3, y + (h - 16) / 2);
            tx = x + 21;
        }
        GalaxyUi.clipped(g, label, tx, y + (h - 8) / 2, x + w - tx - 3,
                selected ? 0xFFFFFFFF : (hover ? 0xFFF2F2F7 : 0xFF8A8AA0));
        // A selected tab registers no hit, so clicking it again does not rerun its action.
        if (!selected) hit(x, y, w, h, action);
        return hover;
    }

    /**
     * A 16×16 item cell, registering its vanilla tooltip when hovered.
     * Empty stack draws nothing.
     */
    void item(GuiGraphics g, ItemStack stack, int x, int y, int mouseX, int mouseY) {
        if (stack.m_41619_()) return;
        g.m_280480_(stack, x, y);
        if (over(mouseX, mouseY, x, y, 16, 16)) tooltip(stack);
    }

    /**
     * A 16×16 item cell WITH its count, in the corner the way an inventory
     * slot does it. Counts of 1 or less are not drawn.
     */
    void itemCount(GuiGraphics g, ItemStack stack, long count, int x, int y, int mouseX, int mouseY) {
        if (stack.m_41619_()) return;
        g.m_280480_(stack, x, y);
        if (count > 1) {
            String s = num(count);
            Font f = GalaxyUi.font();
            // Draw the count above the item so it stays legible.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);
            // The count is right-aligned to a point 17 pixels in from the cell's left edge and
            // drawn at depth 200, so it paints over the item icon.
            g.m_280056_(f, s, x + 17 - f.m_92895_(s), y + 9, 0xFFFFFFFF, true);
            g.m_280168_().m_85849_();
        }
        if (over(mouseX, mouseY, x, y, 16, 16)) tooltip(stack);
    }

    /**
     * An item cell drawn as a "?" silhouette: the icon under a dark veil with
     * a question mark on top, so the item does not show.
     */
    static void silhouette(GuiGraphics g, ItemStack stack, int x, int y) {
        // No tooltip is ever armed for a silhouette, so hovering it does not reveal the item.
        if (stack.m_41619_()) return;
        g.m_280480_(stack, x, y);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);
        // Near-opaque dark fill over the icon.
        g.m_280509_(x, y, x + 16, y + 16, 0xE0101018);
        g.m_280056_(GalaxyUi.font(), "?", x + 5, y + 4, 0xFF8A8AA0, true);
        g.m_280168_().m_85849_();
    }

    // ── lookups ──────────────────────────────────────────────────────────────

    /** A {@code namespace:path} id as a 1-stack, or empty for an unknown/invalid id. */
    static ItemStack stack(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        // An id that does not parse as a resource location gives the empty stack.
        if (rl == null) return ItemStack.f_41583_;
        Item it = BuiltInRegistries.f_257033_.m_7745_(rl);
        // A parsed id with no registered item resolves to air here, and air is turned into the
        // empty stack.
        return it == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(it);
    }

    /** The icon item a skill shows as, built once. */
    static ItemStack skillIcon(WorkSkill s) {
        ItemStack st = SKILL_ICONS[s.ordinal()];
        // An empty stack is cached as well, so an unknown icon id is looked up only once.
        if (st == null) {
            st = stack(s.icon());
            SKILL_ICONS[s.ordinal()] = st;
        }
        return st;
    }

    /**
     * The skin texture a worker's portrait draws. {@code skin} is a slot,
     * wrapped onto the six {@code patrol_<n>} textures.
     */
    static ResourceLocation skin(int skin) {
        // floorMod keeps negative slots in range: -1 maps to 5 and 7 maps to 1.
        int i = Math.floorMod(skin, 6);
        ResourceLocation rl = SKINS[i];
        if (rl == null) {
            rl = EvsaTec.id("textures/entity/patrol/patrol_" + i + ".png");
            SKINS[i] = rl;
        }
        return rl;
    }

    /**
     * A worker's portrait: the head of a 64×64 player-layout skin, drawn
     * twice at {@code size} — the face layer, then the hat/overlay layer.
     * {@code frame} is the card border color.
     */
    static void face(GuiGraphics g, int skin, int x, int y, int size, int frame) {
        GalaxyUi.card(g, x - 1, y - 1, size + 2, size + 2, 0xFF0A0A12, frame);
        ResourceLocation tex = skin(skin);
        // Head face: UV (8,8) 8×8 in a 64×64 sheet; the overlay at (40,8).
        g.m_280411_(tex, x, y, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
        g.m_280411_(tex, x, y, size, size, 40.0F, 8.0F, 8, 8, 64, 64);
    }

    /** The skill a worker has the highest level in; ties go to the lower ordinal. */
    static WorkSkill mainSkill(GwViews.WorkerCard c) {
        int best = 0;
        // The loop is bounded by both the sent level array and the skill count. An empty array
        // therefore leaves the choice at ordinal 0.
        for (int i = 1; i < c.skillLv().length && i < WorkSkill.values().length; i++) {
            if (c.skillLv()[i] > c.skillLv()[best]) best = i;
        }
        return WorkSkill.byOrdinal(best);
    }

    /**
     * One worker as a panel row: portrait, name, level, current job, the main
     * skill's XP bar beside an HP bar. The full sheet goes behind the hover
     * tooltip.
     *
     * <p>{@code reserve} keeps a right rail free for a button; hovering that
     * rail shows no worker tooltip.</p>
     */
    void workerCard(GuiGraphics g, GwViews.WorkerCard c, int x, int y, int w,
                    int reserve, boolean selected, int mx, int my) {
        Font f = GalaxyUi.font();
        boolean hover = over(mx, my, x, y, w, 30);
        int sc = stateColor(c.state());
        GalaxyUi.card(g, x, y, w, 30, selected ? 0xD02A2A44 : (hover ? 0xD0242438 : 0xC0181826),
                selected ? GalaxyColors.fade(sc, 0.9f) : 0x30FFFFFF);
        face(g, c.skin(), x + 4, y + 4, 22, GalaxyColors.fade(sc, 0.9f));
        // State 4 dims the portrait.
        if (c.state() == 4)
            g.m_280509_(x + 4, y + 4, x + 26, y + 26, 0x90400000);

        int tx = x + 31;
        // The level text and the clipped lines all stop before the reserved rail on the right.
        int right = x + w - 4 - reserve;
        // Name + level on one line (the level right-anchored so a long name
        // clips instead of hiding it).
        Component lvl = Component.m_237110_("evsatec.gw.ui.lv", c.level());
        int lw = f.m_92852_(lvl);
        GalaxyUi.clipped(g, Component.m_237113_(c.name()), tx, y + 3,
                Math.max(10, right - tx - lw - 4), 0xFFFFFFFF);
        g.m_280614_(f, lvl, right - lw, y + 3, 0xFFFFB84D, true);
        // Current job, or the state's name without one, in the state color.
        WorkSkill main = mainSkill(c);
        Component job = c.job().getString().isEmpty() ? stateName(c.state()) : c.job();
        GalaxyUi.clipped(g, job, tx, y + 12, right - tx, sc);
        // The main skill's XP bar beside the HP bar, on one line.
        int barW = Math.max(10, right - tx);
        int si = main.ordinal();
        // A skill index the card's percent array does not cover draws as an empty bar.
        float pct = si < c.skillPct().length ? c.skillPct()[si] : 0f;
        skillBar(g, tx, y + 22, barW / 2 - 2, pct, main.color());
        // The HP bar takes the other half of the row and absorbs an odd pixel. Its fill turns red
        // below 35 % HP.
        GalaxyUi.bar(g, tx + barW / 2 + 2, y + 22, barW - barW / 2 - 2, 5,
                c.hp(), 0xFFB03A3A, c.hp() < 0.35f ? 0xFFFF5A5A : 0xFF7CFC72);

        // Hovering the reserved rail shows no worker sheet, so the rail's own button tooltip is
        // not covered.
        if (hover && !over(mx, my, right, y, x + w - right, 30)) tooltip(workerTooltip(c));
    }

    /** The hover detail a {@link #workerCard} defers: the full sheet, named. */
    static List<Component> workerTooltip(GwViews.WorkerCard c) {
        List<Component> out = new ArrayList<>();
        out.add(Component.m_237113_(c.name()).m_130938_(s -> s.m_178520_(0xFFFFFF).m_131136_(true)));
        out.add(c.rank().m_6881_().m_130938_(s -> s.m_178520_(0xFFB84D)));
        for (WorkSkill s : WorkSkill.values()) {
            int i = s.ordinal();
            // A skill the card sends no level for is listed at level 0.
            int lv = i < c.skillLv().length ? c.skillLv()[i] : 0;
            out.add(Component.m_237115_(s.nameKey()).m_7220_(Component.m_237113_(" " + lv))
                    .m_130938_(st -> st.m_178520_(s.color() & 0xFFFFFF)));
        }
        out.addAll(c.traits());
        out.add(Component.m_237110_("evsatec.gw.ui.wage_day", full(c.wage()))
                .m_130938_(st -> st.m_178520_(0xFFD54A)));
        if (!c.paid()) out.add(Component.m_237115_("evsatec.gw.ui.unpaid")
                .m_130938_(st -> st.m_178520_(0xFFD54A)));
        return out;
    }

    /** Color for a worker state, shared by the card frame, portrait frame and job line. */
    static int stateColor(byte state) {
        return switch (state) {
            case 1, 8, 9 -> 0xFF7CFC72;
            case 2, 6 -> 0xFF7FE0FF;
            case 3 -> 0xFFFF7A3D;
            case 4 -> 0xFFFF5A5A;
            case 5 -> 0xFFFFD54A;
            default -> 0xFF8A8AA0;
        };
    }

    /** Display name for a state byte, clamped to the known states. */
    static Component stateName(byte state) {
        return Component.m_237115_("evsatec.gw.ui.state."
                + Mth.m_14045_(state, 0, 9));
    }

    /** A skill XP bar: darkened trough, skill-colored fill. */
    static void skillBar(GuiGraphics g, int x, int y, int w, float pct, int color) {
        GalaxyUi.bar(g, x, y, w, 5, pct, 0xFF000000 | GalaxyColors.shade(color & 0xFFFFFF, 0.75f), color);
    }

    /** Compact number, for tight cells. */
    static String num(long n) {
        return Numbers.compact(n);
    }

    /** Exact number, never abbreviated, grouped with dots. */
    static String full(long n) {
        // Any comma in the grouped number becomes a dot.
        return Numbers.full(n).replace(',', '.');
    }

    /** Seconds as "m:ss", or as hours and minutes from an hour up. */
    static Component time(int secs) {
        int s = Math.max(0, secs);
        if (s >= 3600) {
            // Example: 3725 seconds passes 1 and 2 as the hour and minute arguments.
            return Component.m_237110_("evsatec.gw.ui.time.hm", s / 3600, (s % 3600) / 60);
        }
        // Example: 125 seconds gives "2:05". Negative input shows as "0:00".
        return Component.m_237113_(s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60);
    }

    /** Quality 0..3 → a fixed-width star string: filled + empty, never wrapping. */
    static Component stars(int quality) {
        // The result is always four stars wide. Quality 0 gives one filled and three empty stars,
        // and quality 2 gives "★★★☆".
        int q = Mth.m_14045_(quality, 0, 3);
        return Component.m_237113_("★".repeat(q + 1) + "☆".repeat(3 - q));
    }

    /**
     * Draws a Zeni amount through {@link GalaxyUi#zeni}, gold when {@code ok}
     * and red otherwise, and returns its result.
     */
    static int zeni(GuiGraphics g, long amount, int x, int y, boolean ok) {
        return GalaxyUi.zeni(g, amount, x, y, ok ? 0xFFFFD54A : 0xFFFF5A5A);
    }
}
