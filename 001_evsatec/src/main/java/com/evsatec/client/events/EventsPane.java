/*
 * Draws and drives the events tab. The left side is a scrollable list of running events with
 * pinned History and Notices rows, and the right side is a scrollable pane showing the selected
 * event, the history, the notice log or an overview. layout must run before render so both panes
 * have bounds. Each render rebuilds the list of clickable bands, and mouseClicked hit-tests the
 * bands from the last frame, trying the way-point toggle first. Input handlers change the mode,
 * the selected id and the two scroll offsets, tick repairs a vanished selection, and the next
 * render clamps each offset against the content height it measured before.
 */
package com.evsatec.client.events;

import com.evsatec.client.notify.NoticeLook;
import com.evsatec.client.notify.NotifyClient;
import com.evsatec.client.ui.GalaxyButton;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.events.EventExtras;
import com.evsatec.events.EventHistoryEntry;
import com.evsatec.events.EventView;
import com.evsatec.events.Waypoint;
import com.evsatec.notify.Notice;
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
import org.lwjgl.glfw.GLFW;

/**
 * Body of the events tab: a list of the running events on the left — followed, under a divider,
 * by the pinned History and Notices rows — and the selected view on the right: a hero, phase
 * progress, objective, hints, a way-point (with a compass-track toggle), rewards, standings,
 * and scrollbars.
 * <p>
 * Layout is computed once in {@link #layout}; clicks, scrolling and keys are handled here, and
 * rendering collects the clickable rows it drew this frame and hit-tests them on the next click.
 */
public final class EventsPane {

    /** Height of one running-event row in the list. */
    private static final int ROW_H = 30;
    /** Height of one pinned History / Notices row under the list. */
    private static final int NAV_H = 16;
    /** Height of a pane's title strip. */
    private static final int TITLE_H = 18;

    /** What the right-hand pane shows. */
    private enum Mode { EVENT, HISTORY, NOTICES }

    /** One clickable band drawn this frame: row bounds + what a click does. */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        /**
         * Half-open test, so a band h pixels high covers exactly h pixel rows and a point at y + h
         * is outside it.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Left list bounds, set by layout and read by every draw and input method.
     */
    private int lx, ly, lw, lh;
    /**
     * Right pane bounds; rx starts 6 pixels right of the list.
     */
    private int rx, ry, rw, rh;

    /**
     * Picks which drawer fills the right pane; select and setMode rewind the scroll when it
     * changes.
     */
    private Mode mode = Mode.EVENT;
    /** Id of the selected event. */
    @Nullable
    private String selected;
    /**
     * List scroll offset and the unscrolled content height measured on the last render; the offset
     * is bounded by that height at the start of the next drawList.
     */
    private int listScroll, listContentH;
    /**
     * The same pair for the right pane, moved by the wheel and the page keys and bounded in
     * drawContent.
     */
    private int scroll, contentH;
    /**
     * Guards open and close so EventClient.openTab and closeTab are each called once per
     * activation.
     */
    private boolean open;

    /** Clickable bands from the last frame — hit-tested on click. */
    private final List<Hit> hits = new ArrayList<>();
    /** The way-point "track on your compass" toggle. */
    private final GalaxyButton trackBtn = new GalaxyButton(0, 0, 90, 14,
        Component.m_237115_("evsatec.events.ui.track"), 0xFF7FE0FF, b -> toggleTrack());
    /** Whether the toggle is on screen this frame — it must not swallow clicks where it is not. */
    private boolean trackVisible;

    /**
     * The list takes 34% of w passed through Mth with bounds 92 and 160, and the pane takes the
     * rest after a 6-pixel gutter, never less than 60. For w = 400 the list is 136 wide, so rx = x
     * + 142 and rw = 258. Both panes get the full height.
     */
    public void layout(int x, int y, int w, int h) {
        lw = Mth.m_14045_((int) (w * 0.34f), 92, 160);
        lx = x;
        ly = y;
        lh = h;
        rx = x + lw + 6;
        ry = y;
        rw = Math.max(60, w - lw - 6);
        rh = h;
    }

    /** Activate the tab, optionally focusing one event. */
    public void open(@Nullable String select) {
        // Only the first open after a close notifies EventClient; later calls just change the
        // selection.
        if (!open) {
            open = true;
            EventClient.openTab();
        }
        // A null or empty id leaves selection and mode alone; a real id forces the event view and
        // rewinds its scroll.
        if (select != null && !select.isEmpty()) {
            selected = select;
            mode = Mode.EVENT;
            scroll = 0;
        }
    }

    public void close() {
        // Closing an inactive tab does nothing, keeping openTab and closeTab paired.
        if (!open) return;
        open = false;
        EventClient.closeTab();
    }

    /** Per-tick upkeep — select the first event when the selection is gone. */
    public void tick() {
        // Only the event view needs a live selection; History and Notices are left untouched.
        if (mode != Mode.EVENT) return;
        List<EventView> views = EventClient.views();
        // The selection still names a running event, so there is nothing to repair.
        if (selected != null && EventClient.view(selected) != null) return;
        if (selected != null && !EventClient.hasData()) return; // no data yet: keep the selection
        String before = selected;
        // Falls back to the first running event, or to null when none run, which shows the
        // overview.
        selected = views.isEmpty() ? null : views.get(0).id();
        // Rewinds the scroll when the id changes, and also whenever nothing was selected before.
        if (before == null || !before.equals(selected)) scroll = 0;
    }

    // ---------------------------------------------------------------- selection

    private void toggleTrack() {
        // With no view, because nothing is selected or the event ended, the toggle does nothing.
        // If this event is the tracked one it is untracked; otherwise tracking moves to it.
        EventView v = EventClient.view(selected);
        if (v == null) return;
        if (v.id().equals(EventClient.tracked())) EventClient.untrack();
        else EventClient.track(v.id());
    }

    /**
     * Also leaves History or Notices; only a change of id rewinds the scroll.
     */
    private void select(String id) {
        mode = Mode.EVENT;
        if (!id.equals(selected)) scroll = 0; // the content is a different shape: rewind its scroll
        selected = id;
        click();
    }

    private void setMode(Mode m) {
        // Clicking the current mode again keeps its scroll. Opening Notices marks everything read,
        // so the unread badge is gone by the next frame.
        if (mode != m) scroll = 0;
        mode = m;
        if (m == Mode.NOTICES) NotifyClient.markRead();
        click();
    }

    // ---------------------------------------------------------------- render

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Bands and the toggle's visibility are rebuilt every frame, so a click can only hit what
        // was last drawn.
        hits.clear();
        trackVisible = false;
        // The list is drawn first, so its bands come before notice cards in hits.
        drawList(g, mouseX, mouseY);
        drawContent(g, mouseX, mouseY, partialTick);
    }

    // ---------------------------------------------------------------- events list

    private void drawList(GuiGraphics g, int mouseX, int mouseY) {
        Font font = GalaxyUi.font();
        List<EventView> views = EventClient.views();
        GalaxyUi.panel(g, lx, ly, lw, lh, TITLE_H);
        Component title = GalaxyUi.bold(Component.m_237115_("evsatec.events.ui.title"));
        g.m_280614_(font, title, lx + 7, ly + 5, 0xFFF2F2F7, true);
        if (!views.isEmpty()) {
            Component n = Component.m_237113_(String.valueOf(views.size()));
            int pw = font.m_92852_(n) + 8;
            // The count pill appears only if it fits after the title with 4 pixels to spare.
            if (lx + 7 + font.m_92852_(title) + 4 + pw < lx + lw - 4) {
                GalaxyUi.pill(g, n, lx + lw - pw - 6, ly + 4, 0xC0101018, 0xFFFFB84D);
            }
        }

        int top = ly + TITLE_H + 3;
        int bottom = ly + lh - 3;
        int visible = bottom - top;
        // The upper bound is the last frame's content height minus the visible height. With
        // content 300 and visible 200 the offset stays within 0..100, and content shorter than the
        // view forces 0.
        listScroll = Mth.m_14045_(listScroll, 0, Math.max(0, listContentH - visible));
        int x = lx + 5;
        int w = lw - 10;
        // Rows use absolute coordinates shifted up by the scroll offset.
        int y = top - listScroll;
        g.m_280588_(lx + 1, top, lx + lw - 1, bottom);
        // The call before the try is always matched by the one in finally, even if a row drawer
        // throws.
        try {
            if (views.isEmpty()) {
                // No event is running — say when the next one is scheduled, so the pane is
                // never a dead end; the row doubles as a jump to Overview.
                Component none = Component.m_237115_("evsatec.events.ui.none");
                Component next = EventText.next();
                // The card height is a 16-pixel header line, the wrapped next-event text, and 4
                // pixels of padding.
                int hh = 16 + GalaxyUi.wrappedHeight(next, w - 10) + 4;
                // Shown as selected whenever the pane is in event mode, because the overview is
                // then on the right.
                boolean sel = mode == Mode.EVENT;
                // Hover also needs the mouse inside the visible strip, so a row scrolled under the
                // title does not light up.
                boolean hover = GalaxyUi.inside(mouseX, mouseY, x, y, w, hh) && mouseY >= top && mouseY < bottom;
                GalaxyUi.card(g, x, y, w, hh,
                    sel ? 0xD02A2A44 : hover ? 0xD0242438 : 0xC0181826,
                    GalaxyColors.fade(0xFFFFB84D, 0.35f));
                GalaxyUi.clipped(g, none, x + 5, y + 4, w - 10, 0xFF8A8AA0);
                GalaxyUi.wrapped(g, next, x + 5, y + 16, w - 10, 0xFFB8C4D8);
                // A click returns to event mode, which shows the overview while nothing runs.
                hit(x, y, w, hh, top, bottom, () -> setMode(Mode.EVENT));
                y += hh + 3;
            }
            for (EventView v : views) {
                eventRow(g, font, v, x, y, w, mouseX, mouseY, top, bottom);
                // Rows are ROW_H tall with a 3-pixel gap.
                y += ROW_H + 3;
            }
            y += 2;
            GalaxyUi.separator(g, x + 4, x + w - 4, y, 0x50FFB84D);
            y += 4;

            List<EventHistoryEntry> history = EventClient.history();
            // The history badge is the entry count; an empty string hides it.
            navRow(g, font, x, y, w, mouseX, mouseY, top, bottom, Mode.HISTORY,
                Component.m_237115_("evsatec.events.ui.history"),
                history.isEmpty() ? "" : String.valueOf(history.size()), false);
            y += NAV_H + 2;
            // A zero unread count hides the Notices badge.
            int unread = NotifyClient.unread();
            navRow(g, font, x, y, w, mouseX, mouseY, top, bottom, Mode.NOTICES,
                Component.m_237115_("evsatec.events.ui.notices"),
                unread > 0 ? String.valueOf(unread) : "", true);
            y += NAV_H + 2;
        } finally {
            g.m_280618_();
        }
        // Adding the offset back gives the unscrolled height of everything drawn, which feeds the
        // next frame's bound and the scrollbar.
        listContentH = y + listScroll - top;
        // The scrollbar sits in the list's right 4 pixels and appears only on overflow.
        if (listContentH > visible) scrollbar(g, lx + lw - 4, top, visible, listScroll, listContentH);
    }

    /** One running-event row: colour band, icon, title with phase dot + countdown. */
    private void eventRow(GuiGraphics g, Font font, EventView v, int x, int y, int w,
                          int mouseX, int mouseY, int top, int bottom) {
        // The event's own colour, else its type's colour.
        int color = NoticeLook.orElse(v.color(), NoticeLook.typeColor(v.type()));
        // Selected only in event mode, so no row is highlighted while History or Notices is open.
        boolean sel = mode == Mode.EVENT && v.id().equals(selected);
        boolean hover = GalaxyUi.inside(mouseX, mouseY, x, y, w, ROW_H) && mouseY >= top && mouseY < bottom;
        GalaxyUi.card(g, x, y, w, ROW_H,
            sel ? 0xD02A2A44 : hover ? 0xD0242438 : 0xC0181826,
            GalaxyColors.fade(color, sel ? 0.9f : 0.35f));
        g.m_280509_(x + 1, y + 1, x + 3, y + ROW_H - 1, color);
        g.m_280480_(NoticeLook.stack(v.icon(), NoticeLook.typeIcon(v.type())), x + 6, y + 7);

        int tx = x + 26;
        int tw = w - 30;
        // Badges first, so the title clips around them instead of hiding behind them: the
        // joined check and the way-point marker, drawn right to left from the right edge.
        boolean tracked = v.id().equals(EventClient.tracked());
        // Each badge reserves 9 pixels of title width, so joined and tracked together take 18.
        int badges = (v.joined() ? 9 : 0) + (tracked ? 9 : 0);
        GalaxyUi.clipped(g, EventText.local(v.title()), tx, y + 5, tw - badges,
            sel ? 0xFFFFFFFF : 0xFFF2F2F7);
        // Badges go right to left: the check 8 pixels in from the right margin, and the marker 9
        // further left.
        int bx = x + w - 4;
        if (v.joined()) {
            bx -= 8;
            g.m_280056_(font, "✔", bx, y + 5, 0xFF7CFC72, false);
        }
        if (tracked) {
            bx -= 9;
            g.m_280056_(font, "◎", bx, y + 5, 0xFF7FE0FF, false);
        }
        // Phase as a labelled, coloured dot; the countdown sits at the right edge.
        int left = EventClient.remaining(v);
        Component phase = EventText.phase(v.phase());
        int pc = EventText.phaseColor(v.phase());
        // A negative remaining time means no countdown; the clock stays empty and takes no width.
        String clock = left >= 0 ? EventText.clock(left) : "";
        int cw = clock.isEmpty() ? 0 : font.m_92895_(clock);
        int dotX = tx;
        g.m_280509_(dotX, y + 19, dotX + 3, y + 22, pc);
        // The phase label clips to leave room for the clock plus 10 pixels.
        GalaxyUi.clipped(g, phase, dotX + 6, y + 17, tw - cw - 10, GalaxyColors.lerpArgb(pc, 0xFFFFFFFF, 0.25f));
        if (!clock.isEmpty()) {
            // Below 120 the countdown turns yellow.
            g.m_280056_(font, clock, x + w - 4 - cw, y + 17,
                left < 120 ? 0xFFFFD54A : 0xFF8A8AA0, false);
        }

        String id = v.id();
        // The row's whole band selects this event.
        hit(x, y, w, ROW_H, top, bottom, () -> select(id));
    }

    /** A pinned History / Notices pseudo-row: mode glyph, label and an optional badge. */
    private void navRow(GuiGraphics g, Font font, int x, int y, int w, int mouseX, int mouseY,
                        int top, int bottom, Mode m, Component label, String badge, boolean bell) {
        boolean sel = mode == m;
        boolean hover = GalaxyUi.inside(mouseX, mouseY, x, y, w, NAV_H) && mouseY >= top && mouseY < bottom;
        // Unselected nav rows use a more transparent fill and no border colour.
        GalaxyUi.card(g, x, y, w, NAV_H, sel ? 0xD02A2A44 : hover ? 0xD0242438 : 0x80181826,
            sel ? GalaxyColors.fade(0xFFFFB84D, 0.8f) : 0);
        int ix = x + 5;
        if (bell) bell(g, ix, y + 4, sel || hover ? 0xFFFFB84D : 0xFFB8C4D8);
        else g.m_280056_(font, "☰", ix, y + 4, sel || hover ? 0xFFFFB84D : 0xFFB8C4D8, false);
        // The badge reserves its text width plus 6 pixels from the label's clip width.
        int bw = badge.isEmpty() ? 0 : font.m_92895_(badge) + 6;
        GalaxyUi.clipped(g, label, x + 16, y + 4, w - 20 - bw, sel ? 0xFFFFFFFF : 0xFFF2F2F7);
        if (!badge.isEmpty()) {
            int bx = x + w - bw - 3;
            // The Notices badge is red and the history count is neutral.
            int bc = bell ? 0xFFFF5A5A : 0xFF3A3A50;
            GalaxyUi.card(g, bx, y + 3, bw, 10, bc, 0);
            g.m_280056_(font, badge, bx + 3, y + 4, 0xFFFFFFFF, false);
        }
        hit(x, y, w, NAV_H, top, bottom, () -> setMode(m));
    }

    /** A tiny bell glyph for the notice log, drawn from quads. */
    private static void bell(GuiGraphics g, int x, int y, int c) {
        // The glyph fills a 7x8 cell from (x, y); the empty row at y + 6 separates the clapper
        // from the rim.
        g.m_280509_(x + 3, y, x + 4, y + 1, c);          // knob
        g.m_280509_(x + 2, y + 1, x + 5, y + 2, c);
        g.m_280509_(x + 1, y + 2, x + 6, y + 5, c);      // bowl
        g.m_280509_(x, y + 5, x + 7, y + 6, c);          // rim
        g.m_280509_(x + 3, y + 7, x + 4, y + 8, c);      // clapper
    }

    private void hit(int x, int y, int w, int h, int top, int bottom, Runnable action) {
        // Clips the band to the visible strip, so a partly scrolled row only answers in its shown
        // part. With y = 90, h = 30, top = 100, the band runs from 100 to 120; a row fully outside
        // is not added.
        int y0 = Math.max(y, top);
        int y1 = Math.min(y + h, bottom);
        if (y1 > y0) hits.add(new Hit(x, y0, w, y1 - y0, action));
    }

    // ---------------------------------------------------------------- scrollbar

    /** A scrollbar with a grabber — drawn only when the content overflows. */
    private static void scrollbar(GuiGraphics g, int x, int top, int visible, int scroll, int content) {
        // Grabber height follows visible/content but is at least 10: visible 100 with content 400
        // gives 25.
        int barH = Math.max(10, visible * visible / Math.max(1, content));
        // Maps the offset over its range. With scroll 150 of a 300 range and barH 25, barY = top +
        // 75 * 150 / 300 = top + 37; Math.max keeps the divisor at least 1.
        int barY = top + (visible - barH) * scroll / Math.max(1, content - visible);
        g.m_280509_(x, top, x + 2, top + visible, 0x30FFFFFF);
        g.m_280509_(x, barY, x + 2, barY + barH, 0xA0FFB84D);
    }

    // ---------------------------------------------------------------- detail pane

    /** Section heading plus a faint rule to the pane edge, so a block ends. */
    private static int section(GuiGraphics g, Font font, Component text, int x, int y, int w, int color) {
        Component t = GalaxyUi.medium(text);
        g.m_280614_(font, t, x, y, color, false);
        int tw = font.m_92852_(t);
        // The rule is drawn only when the heading leaves more than 8 pixels.
        if (tw + 8 < w) {
            GalaxyUi.separator(g, x + tw + 4, x + w, y + 4, GalaxyColors.fade(color, 0.5f));
        }
        // Callers continue 12 pixels below the heading.
        return y + 12;
    }

    private void drawContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Font font = GalaxyUi.font();
        // A view is looked up only in event mode; v is null for History, Notices or a gone
        // selection, which gives the overview.
        EventView v = mode == Mode.EVENT ? EventClient.view(selected) : null;
        Component title = switch (mode) {
            case HISTORY -> Component.m_237115_("evsatec.events.ui.history_title");
            case NOTICES -> Component.m_237115_("evsatec.events.ui.notices_title");
            default -> v != null ? EventText.local(v.title())
                : Component.m_237115_("evsatec.events.ui.overview");
        };
        // The frame takes the selected event's colour; gold when no event is shown.
        int accent = v != null ? NoticeLook.orElse(v.color(), NoticeLook.typeColor(v.type())) : 0xFFFFB84D;
        GalaxyUi.panel(g, rx, ry, rw, rh, TITLE_H, accent, 0xFFFF5A3D, 1f);
        GalaxyUi.clipped(g, GalaxyUi.bold(title), rx + 8, ry + 5, rw - 16, 0xFFF2F2F7);

        int top = ry + TITLE_H + 3;
        int bottom = ry + rh - 3;
        int visible = bottom - top;
        // Bounded by last frame's content height, as in the list.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, contentH - visible));
        int x = rx + 8;
        int w = rw - 18;
        // 2 pixels of top padding, shifted by the scroll.
        int y = top + 2 - scroll;
        g.m_280588_(rx + 1, top, rx + rw - 1, bottom);
        // The call before the try is always matched by the one in finally.
        try {
            // Each view returns the y below its last line, which sizes the scrollable content.
            y = switch (mode) {
                case HISTORY -> drawHistory(g, font, x, y, w, top, bottom);
                case NOTICES -> drawNotices(g, font, x, y, w, mouseX, mouseY, top, bottom);
                default -> v != null ? drawEvent(g, font, v, x, y, w, mouseX, mouseY, partialTick, top, bottom)
                    : drawOverview(g, font, x, y, w);
            };
        } finally {
            g.m_280618_();
        }
        // Unscrolled content height plus 4 pixels of bottom padding.
        contentH = y + scroll - top + 4;
        if (contentH > visible) scrollbar(g, rx + rw - 5, top, visible, scroll, contentH);
    }

    private int drawEvent(GuiGraphics g, Font font, EventView v, int x, int y, int w,
                          int mouseX, int mouseY, float partialTick, int top, int bottom) {
        int color = NoticeLook.orElse(v.color(), NoticeLook.typeColor(v.type()));
        // Hero: icon, status pills and subtitle.
        GalaxyUi.card(g, x, y, 24, 24, GalaxyColors.lerpArgb(0xFF101018, color, 0.2f), GalaxyColors.fade(color, 0.8f));
        g.m_280480_(NoticeLook.stack(v.icon(), NoticeLook.typeIcon(v.type())), x + 4, y + 4);
        int hx = x + 30;
        int px = hx;
        int pc = EventText.phaseColor(v.phase());
        // pill returns its width, so pills advance left to right with 3-pixel gaps.
        px += GalaxyUi.pill(g, EventText.phase(v.phase()), px, y, 0xC0101018, pc) + 3;
        int left = EventClient.remaining(v);
        if (left >= 0) {
            Component t = Component.m_237110_("evsatec.events.ui.time_left", EventText.clock(left));
            // A later pill is dropped when it would not fit with 8 pixels spare, so time and
            // joined status can vanish on a narrow pane.
            if (px + font.m_92852_(t) + 8 < x + w) {
                px += GalaxyUi.pill(g, t, px, y, 0xC0101018, left < 120 ? 0xFFFFD54A : 0xFFF2F2F7) + 3;
            }
        }
        if (v.joined()) {
            Component j = Component.m_237115_("evsatec.events.ui.joined");
            if (px + font.m_92852_(j) + 8 < x + w) {
                GalaxyUi.pill(g, j, px, y, 0xC0101018, 0xFF7CFC72);
            }
        }
        int sh = GalaxyUi.wrapped(g, EventText.local(v.subtitle()), hx, y + 14, x + w - hx, 0xFFB8C4D8);
        // The hero is at least 26 tall for the 24-pixel icon card, else 14 plus the subtitle: a
        // 20-pixel subtitle gives 34, then 6 more spacing.
        y += Math.max(26, 14 + sh) + 6;

        EventExtras ex = v.extras();
        // The progress block appears only if the event reports a phase, bars, a positive rank or a
        // stopwatch.
        if (ex.hasPhase() || !ex.bars().isEmpty() || ex.rank() > 0 || ex.stopwatchMs() >= 0) {
            y = drawProgress(g, font, v, ex, x, y, w, color);
        }

        if (!v.objective().isEmpty()) {
            y = section(g, font, Component.m_237115_("evsatec.events.ui.objective"), x, y, w, color);
            for (Component line : v.objective()) {
                g.m_280056_(font, "•", x + 2, y, color, false);
                y += GalaxyUi.wrapped(g, EventText.local(line), x + 10, y, w - 10, 0xFFF2F2F7) + 1;
            }
            y += 5;
        }

        if (!v.hints().isEmpty()) {
            y = section(g, font, Component.m_237115_("evsatec.events.ui.hints"), x, y, w, color);
            int lineX = x + 3;
            int startY = y;
            int lastDot = y;
            for (int i = 0; i < v.hints().size(); i++) {
                Component hint = EventText.local(v.hints().get(i));
                // The last hint in the list is treated as the newest.
                boolean newest = i == v.hints().size() - 1;
                lastDot = y + 3;
                g.m_280509_(lineX - 1, y + 2, lineX + 2, y + 5, // the newest hint burns brighter
                    newest ? color : GalaxyColors.lerpArgb(color, 0xFF5A5A70, 0.4f));
                y += GalaxyUi.wrapped(g, hint, x + 10, y, w - 10, newest ? 0xFFFFFFFF : 0xFFC8CCDA) + 3;
            }
            if (lastDot > startY + 3) { // a rail tying the log together — skipped for a single hint
                g.m_280509_(lineX, startY + 5, lineX + 1, lastDot - 1, GalaxyColors.fade(color, 0.35f));
            }
            y += 3;
        }

        Waypoint wp = v.waypoint();
        if (wp != null) {
            // 6 pixels of spacing follow the way-point card.
            y = drawWaypoint(g, font, v, wp, x, y, w, color, mouseX, mouseY, partialTick, top, bottom) + 6;
        }

        if (!v.rewards().isEmpty()) {
            y = section(g, font, Component.m_237115_("evsatec.events.ui.rewards"), x, y, w, 0xFFFFD54A);
            for (Component line : v.rewards()) {
                g.m_280056_(font, "◆", x + 1, y, 0xFFFFD54A, false);
                y += GalaxyUi.wrapped(g, EventText.local(line), x + 10, y, w - 10, 0xFFF2F2F7) + 1;
            }
            y += 5;
        }

        if (!v.standings().isEmpty()) {
            y = section(g, font, Component.m_237115_("evsatec.events.ui.standings"), x, y, w, 0xFF7FE0FF);
            for (int i = 0; i < v.standings().size(); i++) {
                Component line = EventText.local(v.standings().get(i));
                // The first standing row gets a warmer tint.
                int c = i == 0 ? 0xFFFFE6B0 : 0xFFF2F2F7;
                y += GalaxyUi.wrapped(g, line, x + 2, y, w - 2, c) + 1;
            }
            y += 5;
        }

        // Admins also see the raw event id.
        if (EventClient.admin()) {
            g.m_280614_(font, Component.m_237110_("evsatec.events.ui.admin_id", v.id()), x, y, 0xFF5A5A70, false);
            y += 11;
        }
        return y;
    }

    // ---------------------------------------------------------------- progress

    /** Phase track, stopwatch, team bars and your own rank — whatever this event reports. */
    private int drawProgress(GuiGraphics g, Font font, EventView v, EventExtras ex, int x, int y, int w, int color) {
        y = section(g, font, Component.m_237115_("evsatec.events.ui.progress"), x, y, w, color);
        if (ex.hasPhase() || ex.stopwatchMs() >= 0) {
            int dx = x + 2;
            // At most 8 stubs, each 5 wide on a 7-pixel step: 5 phases advance 35 pixels, then 3
            // more before the name.
            int count = Math.min(8, ex.phaseCount());
            for (int i = 1; i <= count; i++) { // a rail of stubs, with the reached phases lit
                // Phases before the current index are faded, the current one is full colour, and
                // later ones are dark.
                int c = i < ex.phaseIndex() ? GalaxyColors.fade(color, 0.6f)
                    : i == ex.phaseIndex() ? color : 0xFF3A3A50;
                g.m_280509_(dx, y + 2, dx + 5, y + 7, c);
                dx += 7;
            }
            if (count > 0) dx += 3;
            // The clock is measured first, so the phase name clips around it.
            Component right = Component.m_237119_();
            int rc = 0xFF8A8AA0;
            // A stopwatch wins over the phase countdown; a negative value from either means none.
            long sw = EventClient.stopwatch(v);
            if (sw >= 0) {
                // Whole seconds go through EventText.clock, followed by the tenths digit: 83456 ms
                // gives clock(83) then ".4".
                right = Component.m_237113_("⏱ " + EventText.clock((int) (sw / 1000)) + "." + ((sw / 100) % 10));
                rc = 0xFF7FE0FF;
            } else {
                int p = EventClient.phaseRemaining(v);
                if (p >= 0) {
                    right = Component.m_237113_(EventText.clock(p));
                    // Below 30 the phase countdown turns yellow.
                    rc = p < 30 ? 0xFFFFD54A : 0xFF8A8AA0;
                }
            }
            // An empty component has zero width, so the phase name gets the full row when no clock
            // is shown.
            int rw = font.m_92852_(right);
            GalaxyUi.clipped(g, EventText.local(ex.phaseName()), dx, y, x + w - dx - rw - 6,
                GalaxyColors.lerpArgb(color, 0xFFFFFFFF, 0.35f));
            if (rw > 0) g.m_280614_(font, right, x + w - rw, y, rc, false);
            y += 12;
        }
        for (EventExtras.Bar b : ex.bars()) {
            // The label column is 36% of the width.
            int lw = (int) (w * 0.36f);
            GalaxyUi.clipped(g, EventText.local(b.label()), x + 2, y + 1, lw - 4, 0xFFC8CCDA);
            // The value reserves only its measured width (capped at 70); the meter takes the rest.
            int vw = EventExtras.blank(b.text()) ? 0 : Math.min(70, font.m_92852_(b.text())) + 6;
            int bx = x + lw;
            // The meter stays at least 12 wide even when the label and value crowd it.
            int bw = Math.max(12, w - lw - vw);
            int bc = NoticeLook.orElse(b.color(), color);
            GalaxyUi.bar(g, bx, y + 2, bw, 7, b.value(),
                GalaxyColors.lerpArgb(bc, 0xFF000000, 0.35f), bc);
            if (vw > 0) {
                GalaxyUi.clipped(g, b.text(), bx + bw + 5, y + 1, vw - 5, 0xFFF2F2F7);
            }
            y += 13;
        }
        if (ex.rank() > 0) {
            // A blank score picks the shorter rank-only line.
            Component you = EventExtras.blank(ex.score())
                ? Component.m_237110_("evsatec.events.hud.you_rank", ex.rank(), ex.ranked())
                : Component.m_237110_("evsatec.events.hud.you_rank_score", ex.rank(), ex.ranked(), EventText.local(ex.score()));
            y += GalaxyUi.wrapped(g, you, x + 2, y + 1, w - 4, 0xFFFFD54A) + 3;
        }
        return y + 4;
    }

    // ---------------------------------------------------------------- waypoint

    /** The way-point's position, the live distance, and the compass-track toggle. */
    private int drawWaypoint(GuiGraphics g, Font font, EventView v, Waypoint wp, int x, int y, int w, int color,
                             int mouseX, int mouseY, float partialTick, int top, int bottom) {
        // A positive radius shows a zone around x and z; otherwise the exact x, y and z are shown.
        Component coords = wp.radius() > 0
            ? Component.m_237110_("evsatec.events.ui.wp_zone", wp.x(), wp.z(), wp.radius())
            : Component.m_237110_("evsatec.events.ui.wp_exact", wp.x(), wp.y(), wp.z());
        // A negative distance means none is known.
        double dist = EventTrackerHud.distance(wp);
        Component label = EventText.local(wp.label());
        Component where = dist >= 0
            ? Component.m_237110_("evsatec.events.ui.wp_distance", EventText.blocks(dist))
            // No known distance: name the place instead.
            : Component.m_237110_("evsatec.events.hud.go_to", label);

        int h1 = GalaxyUi.wrappedHeight(label, w - 12);
        int h2 = GalaxyUi.wrappedHeight(coords, w - 12);
        int h3 = GalaxyUi.wrappedHeight(where, w - 12);
        // Heights are measured before drawing so the card can be sized behind the text: 6 of
        // padding, the three text blocks, and 24 for the gap, button row and bottom padding.
        int ch = 6 + h1 + h2 + h3 + 4 + 16 + 4;
        GalaxyUi.card(g, x, y, w, ch, 0xC0141424, GalaxyColors.fade(0xFF7FE0FF, 0.6f));
        g.m_280509_(x + 1, y + 1, x + 3, y + ch - 1, 0xFF7FE0FF);
        int cy = y + 5;
        cy += GalaxyUi.wrapped(g, label, x + 8, cy, w - 12, 0xFFFFFFFF);
        cy += GalaxyUi.wrapped(g, coords, x + 8, cy, w - 12, 0xFF7FE0FF);
        cy += GalaxyUi.wrapped(g, where, x + 8, cy, w - 12, dist >= 0 ? 0xFF8A8AA0 : 0xFFFFD54A);
        cy += 3;

        boolean tracked = v.id().equals(EventClient.tracked());
        // Reconfigured every frame, because label, colour and position follow the tracking state
        // and the scroll.
        trackBtn.m_93666_(Component.m_237115_(tracked ? "evsatec.events.ui.untrack" : "evsatec.events.ui.track"));
        trackBtn.setColor(tracked ? 0xFF8A8AA0 : 0xFF7FE0FF);
        // The width is the text plus 14, at least 80 and at most w - 12: a 50-pixel label gives
        // 80.
        int bw = Math.min(w - 12, Math.max(80, font.m_92852_(trackBtn.m_6035_()) + 14));
        trackBtn.m_93674_(bw);
        trackBtn.m_252865_(x + 8);
        trackBtn.m_253211_(cy);
        // Only a fully visible 14-pixel button counts; a clipped one is neither drawn nor
        // clickable, and trackVisible tells mouseClicked so.
        boolean inView = cy >= top && cy + 14 <= bottom;
        trackVisible = inView;
        trackBtn.f_93624_ = inView;
        if (inView) trackBtn.m_88315_(g, mouseX, mouseY, partialTick);
        // The tracking note is drawn only when the button leaves room beside it.
        if (tracked && x + 8 + bw + 6 < x + w - 4) {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.events.ui.tracking"),
                x + 14 + bw, cy + 3, w - bw - 22, 0xFF7FE0FF);
        }
        return y + ch;
    }

    // ---------------------------------------------------------------- overview / history / notices

    /** No event selected: when the next event lands, what the tab is, and recent history. */
    private int drawOverview(GuiGraphics g, Font font, int x, int y, int w) {
        Component next = EventText.next();
        // Measured in bold, as drawn, so the vertical centring is right.
        int nh = GalaxyUi.wrappedHeight(GalaxyUi.bold(next), w - 34);
        // The card is at least 30 tall, and the icon and text are centred in it.
        int ch = Math.max(30, nh + 12);
        GalaxyUi.card(g, x, y, w, ch, 0xC0141424, GalaxyColors.fade(0xFFFFB84D, 0.6f));
        g.m_280480_(NoticeLook.stack("minecraft:clock", "minecraft:clock"), x + 7, y + (ch - 16) / 2);
        GalaxyUi.wrapped(g, GalaxyUi.bold(next), x + 28, y + (ch - nh) / 2, w - 34, 0xFFFFE6B0);
        y += ch + 6;
        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.events.ui.explain"), x, y,
            w, 0xFFB8C4D8) + 6;

        List<EventHistoryEntry> history = EventClient.history();
        if (!history.isEmpty()) {
            y = section(g, font, Component.m_237115_("evsatec.events.ui.recent"), x, y, w, 0xFFFFB84D);
            // The overview shows at most the first three history entries, in list order.
            for (int i = 0; i < history.size() && i < 3; i++) {
                y = historyCard(g, font, history.get(i), x, y, w) + 3;
            }
        }
        return y;
    }

    private int drawHistory(GuiGraphics g, Font font, int x, int y, int w, int top, int bottom) {
        List<EventHistoryEntry> history = EventClient.history();
        if (history.isEmpty()) {
            // An empty history returns just below its placeholder line.
            return y + GalaxyUi.wrapped(g, Component.m_237115_("evsatec.events.ui.history_empty"),
                x, y, w, 0xFF8A8AA0);
        }
        for (EventHistoryEntry e : history) y = historyCard(g, font, e, x, y, w) + 3;
        return y;
    }

    /** One ended event: title, how and when it ended, and a recap. */
    private int historyCard(GuiGraphics g, Font font, EventHistoryEntry e, int x, int y, int w) {
        int color = NoticeLook.orElse(e.color(), NoticeLook.typeColor(e.type()));
        int inner = w - 30;
        Component summary = EventText.local(e.summary());
        int sh = GalaxyUi.wrappedHeight(summary, inner);
        // At least 26 tall; otherwise 16 for the title line, the summary height and 4 of padding.
        int ch = Math.max(26, 16 + sh + 4);
        GalaxyUi.card(g, x, y, w, ch, 0xC0181826, GalaxyColors.fade(color, 0.35f));
        g.m_280509_(x + 1, y + 1, x + 3, y + ch - 1, color);
        g.m_280480_(NoticeLook.stack(e.icon(), NoticeLook.typeIcon(e.type())), x + 6, y + 5);
        // The pill and the age measure first, then the title clips into whatever room is left.
        Component ago = EventText.ago(EventClient.serverNow() - e.endedAt());
        Component reason = EventText.reason(e.reason());
        int rw = font.m_92852_(reason) + 8;
        int aw = font.m_92852_(ago);
        // The title gets what remains after the reason pill, the age and 8 pixels.
        GalaxyUi.clipped(g, EventText.local(e.title()), x + 26, y + 4, inner - rw - aw - 8, 0xFFF2F2F7);
        GalaxyUi.pill(g, reason, x + w - rw - aw - 8, y + 3,
            0xC0101018, EventText.reasonColor(e.reason()));
        g.m_280614_(font, ago, x + w - aw - 4, y + 4, 0xFF8A8AA0, false);
        GalaxyUi.wrapped(g, summary, x + 26, y + 16, inner, 0xFFB8C4D8);
        return y + ch;
    }

    private int drawNotices(GuiGraphics g, Font font, int x, int y, int w,
                            int mouseX, int mouseY, int top, int bottom) {
        List<NotifyClient.Entry> list = NotifyClient.history();
        if (list.isEmpty()) {
            return y + GalaxyUi.wrapped(g, Component.m_237115_("evsatec.events.ui.notices_empty"),
                x, y, w, 0xFF8A8AA0);
        }
        long now = EventClient.serverNow();
        for (NotifyClient.Entry e : list) {
            Notice n = e.notice();
            int color = NoticeLook.orElse(n.color(), NoticeLook.categoryColor(n.category()));
            int inner = w - 30;
            Component body = EventText.local(n.body());
            // Wraps to at least 10 pixels so a very narrow pane still yields lines.
            List<FormattedCharSequence> lines = font.m_92923_(body, Math.max(10, inner));
            int shown = Math.min(3, lines.size());
            // A null or empty action makes a plain card with no hover, arrow or band.
            boolean action = n.action() != null && !n.action().isEmpty();
            // Height follows the shown lines: three lines give 16 + 30 + 4 = 50, and one line
            // gives 30.
            int ch = Math.max(26, 16 + shown * 10 + 4);
            boolean hover = action && GalaxyUi.inside(mouseX, mouseY, x, y, w, ch)
                && mouseY >= top && mouseY < bottom;
            GalaxyUi.card(g, x, y, w, ch, hover ? 0xD0242438 : 0xC0181826,
                GalaxyColors.fade(color, hover ? 0.8f : 0.35f));
            g.m_280509_(x + 1, y + 1, x + 3, y + ch - 1, color);
            g.m_280480_(NoticeLook.stack(n.icon(), NoticeLook.categoryIcon(n.category())), x + 6, y + 5);
            Component ago = EventText.ago(now - e.at());
            int aw = font.m_92852_(ago);
            GalaxyUi.clipped(g, GalaxyUi.bold(EventText.local(n.title())), x + 26, y + 4, inner - aw - 6,
                0xFFF2F2F7);
            g.m_280614_(font, ago, x + w - aw - 4, y + 4, 0xFF8A8AA0, false);
            for (int i = 0; i < shown; i++) { // at most three wrapped body lines
                g.m_280649_(font, lines.get(i), x + 26, y + 16 + i * 10, 0xFFB8C4D8, false);
            }
            if (action) {
                g.m_280056_(font, "›", x + w - 8, y + ch - 12,
                    hover ? 0xFFFFB84D : 0xFF5A5A70, false);
                String a = n.action();
                // Only actionable cards register a band, carrying their own action string.
                hit(x, y, w, ch, top, bottom, () -> runAction(a));
            }
            y += ch + 3;
        }
        return y;
    }

    /** Run a notice action. Known event ids select in place; everything else goes to NotifyClient. */
    private void runAction(String action) {
        // "events:<id>" selects that event when it is running; a bare or unknown id falls back
        // to the event view.
        if (action.startsWith("events")) {
            // "events:abc" yields abc. A bare "events", "events:" or any other text starting with
            // "events" yields an empty id and falls back to event mode.
            String id = action.startsWith("events:") ? action.substring(7) : "";
            if (!id.isEmpty() && EventClient.view(id) != null) {
                select(id);
            } else {
                setMode(Mode.EVENT);
            }
            return;
        }
        // Any other action plays the click and is handed to NotifyClient.
        click();
        NotifyClient.runAction(action);
    }

    // ---------------------------------------------------------------- input

    public boolean mouseClicked(double mx, double my, int button) {
        // Only button 0 is handled; other buttons fall through to the caller.
        if (button != 0) return false;
        // The way-point toggle is tried first, and only while it is drawn on screen.
        if (trackVisible && trackBtn.f_93624_ && trackBtn.m_6375_(mx, my, button)) return true;
        for (Hit h : new ArrayList<>(hits)) { // the first row that contains the click wins
            if (h.contains(mx, my)) {
                // The action may change mode or selection; the bands are rebuilt on the next
                // render.
                h.action().run();
                return true;
            }
        }
        // The pane owns its whole body: a click anywhere inside it — even on a gap between rows —
        // is consumed here.
        return GalaxyUi.inside(mx, my, lx, ly, lw, lh) || GalaxyUi.inside(mx, my, rx, ry, rw, rh);
    }

    /**
     * Each wheel step moves by sign only, 14 pixels in the list or 16 in the pane. Only the lower
     * bound is kept here; the upper one is applied at the next render.
     */
    public boolean mouseScrolled(double mx, double my, double delta) {
        if (GalaxyUi.inside(mx, my, lx, ly, lw, lh)) {
            listScroll -= (int) Math.signum(delta) * 14;
            if (listScroll < 0) listScroll = 0;
            return true;
        }
        if (GalaxyUi.inside(mx, my, rx, ry, rw, rh)) {
            scroll -= (int) Math.signum(delta) * 16;
            if (scroll < 0) scroll = 0;
            return true;
        }
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        List<EventView> views = EventClient.views();
        if ((keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP) && !views.isEmpty()) {
            int idx = -1;
            // Finds the selected event's index, or -1 when it is not running.
            for (int i = 0; i < views.size(); i++) if (views.get(i).id().equals(selected)) idx = i;
            // No match starts at the first event; otherwise the move wraps both ways, so Up from
            // index 0 of 3 gives floorMod(-1, 3) = 2.
            idx = idx < 0 ? 0 : Math.floorMod(idx + (keyCode == GLFW.GLFW_KEY_UP ? -1 : 1), views.size());
            // select also forces event mode and plays the click.
            select(views.get(idx).id());
            return true;
        }
        // Page through the long content.
        if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
            // A page is the pane height minus 40, at least 20: rh 200 gives 160. Downward
            // overshoot is bounded at the next render.
            scroll += Math.max(20, rh - 40);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_PAGE_UP) {
            scroll = Math.max(0, scroll - Math.max(20, rh - 40));
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_T && mode == Mode.EVENT) { // compass shortcut
            EventView v = EventClient.view(selected);
            // Only an event with a way-point answers T; otherwise the key falls through unhandled.
            if (v != null && v.waypoint() != null) {
                toggleTrack();
                click();
                return true;
            }
        }
        return false;
    }

    private static void click() {
        // The one feedback sound shared by selection, mode changes, the T shortcut and notice
        // actions, played at pitch 1.3.
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.3f));
    }
}
