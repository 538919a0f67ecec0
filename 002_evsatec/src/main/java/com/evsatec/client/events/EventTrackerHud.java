package com.evsatec.client.events;

import com.evsatec.client.notify.NoticeLook;
import com.evsatec.client.notify.NotifyClientConfig;
import com.evsatec.client.notify.NotifyHud;
import com.evsatec.client.space.ClientGalaxy;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.events.EventExtras;
import com.evsatec.events.EventView;
import com.evsatec.events.Waypoint;
import com.evsatec.space.GalaxyPlanet;
import com.evsatec.space.PlanetInfo;
import com.evsatec.util.GalaxyColors;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * The tracked-event card pinned on screen: accent rim, icon, objective,
 * time left, mode extras and a live direction line to the objective's
 * waypoint (or a cue when the waypoint is in another world).
 */
public final class EventTrackerHud {
    public static final IGuiOverlay OVERLAY = (gui, g, partialTick, w, h) -> render(g, w, h);

    /**
     * Card width in unscaled units. Height grows from a two-line base
     * with the mode extras.
     */
    static final int PANEL_W = 164;
    private static final int BASE_H = 25;

    private static final int BG = 0xB0080A12;
    private static final int TEXT = 0xFFE4E7EF;
    private static final int SOFT = 0xFFAEB7CB;
    private static final int QUIET = 0xFF8790A6;
    private static final int OK = 0xFF9EE6B0;
    private static final int HEED = 0xFFE7C27A;

    /** Last frame's left, right and bottom edges, or null when nothing was drawn. */
    @Nullable
    private static int[] lastRect;

    public static @Nullable int[] lastRect() {
        return lastRect;
    }

    private EventTrackerHud() {}

    static void render(GuiGraphics g, int width, int height) {
        // Cleared first so every early return leaves null, meaning nothing was drawn this frame.
        lastRect = null;
        Minecraft mc = Minecraft.m_91087_();
        // Hidden with F1 or without a player and world; only chat may be open over it.
        boolean hidden = mc.f_91066_.f_92062_
                || mc.f_91074_ == null
                || mc.f_91073_ == null;
        if (hidden) return;
        if (mc.f_91080_ != null && !(mc.f_91080_ instanceof ChatScreen)) return;
        if (!NotifyClientConfig.get().tracker) return;                       // opt-out like any notifier

        EventView ev = EventClient.trackedView();
        if (ev == null) return; // not tracking anything = renders nothing
        Placed p = draw(g, ev, width, height, false);
        // Placed width and height are already scaled, so these edges match what is on screen.
        lastRect = new int[]{Math.round(p.x()), Math.round(p.x() + p.w()), Math.round(p.y() + p.h())};
    }

    /** A laid-out position for the card, in screen units, before scaling. */
    public record Placed(float x, float y, float w, float h) {
        public boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Compute the card's on-screen spot. A negative saved fraction means
     * "default" — top-centre, tucked under the boss bars. Otherwise the
     * fraction is where the card sits within the unused screen margin.
     */
    static Placed place(int screenW, int screenH, float w, float h) {
        EventFxConfig.Data cfg = EventFxConfig.get();
        float x;
        float y;
        if (cfg.trackerX < 0 || cfg.trackerY < 0) {
            x = (screenW - w) / 2f;
            int bossBottom = NotifyHud.bossBottom();
            y = bossBottom > 0 ? bossBottom + 3 : 4;
        } else {
            // Fraction of the free margin. Example: screen 400, card 164 wide, fraction 0.5 gives
            // x = 0.5 * 236 = 118.
            x = cfg.trackerX * Math.max(0, screenW - w);
            y = cfg.trackerY * Math.max(0, screenH - h);
        }
        // Keeps a 2-pixel margin. When the card is wider than the screen, min and max are both 2,
        // so it pins to the left edge.
        x = Mth.m_14036_(x, 2, Math.max(2, screenW - w - 2));
        y = Mth.m_14036_(y, 2, Math.max(2, screenH - h - 2));
        return new Placed(x, y, w, h);
    }

    /** Store a dragged top-left back as a screen fraction. */
    static void moveTo(Placed p, double x, double y, int screenW, int screenH) {
        EventFxConfig.Data cfg = EventFxConfig.get();
        // At least 1 so a card as large as the screen does not divide by zero. This is the inverse
        // of the fraction mapping in place.
        float rx = Math.max(1, screenW - p.w());
        float ry = Math.max(1, screenH - p.h());
        // Both results are clamped to 0..1 and are never negative, so once dragged the card no
        // longer uses the default top-centre spot.
        cfg.trackerX = Mth.m_14036_((float) x / rx, 0f, 1f);
        cfg.trackerY = Mth.m_14036_((float) y / ry, 0f, 1f);
    }

    /** Shared scale so placement solves for the same footprint the pose applies. */
    static float scale() {
        return Mth.m_14036_(EventFxConfig.get().trackerScale, 0.5f, 1.5f);
    }

    /**
     * Draw the card at its laid-out position and scale. When
     * {@code editing}, a sample direction line stands in for a missing
     * waypoint.
     */
    static Placed draw(GuiGraphics g, EventView ev, int screenW, int screenH, boolean editing) {
        Minecraft mc = Minecraft.m_91087_();
        Font font = GalaxyUi.font();
        EventFxConfig.Data cfg = EventFxConfig.get();
        float scale = scale();
        // Accent from the event's color or its type, softened for the card.
        int accentRaw = NoticeLook.orElse(ev.color(), NoticeLook.typeColor(ev.type()));
        int accent = soft(accentRaw);

        int pad = 5;
        int textX = 21;                        // past the scaled icon

        // Compact drops the mode extras; otherwise they stack beneath.
        int extraH = cfg.trackerCompact ? 0 : layoutExtras(ev.extras(), (int) (screenH / scale) - BASE_H - 30);
        int panelH = BASE_H + (extraH > 0 ? extraH + 3 : 0);

        Placed at = place(screenW, screenH, PANEL_W * scale, panelH * scale);
        g.m_280168_().m_85836_();
        // The push above is always popped in finally, so the pose stack stays balanced even if a
        // draw throws.
        try {
            g.m_280168_().m_252880_(at.x(), at.y(), 0);
            g.m_280168_().m_85841_(scale, scale, 1f);

            // A dark card with a colored rim and a slim accent bar.
            GalaxyUi.card(g, 0, 0, PANEL_W, panelH, BG, GalaxyColors.fade(accent, 0.32f));
            g.m_280509_(1, 2, 2, panelH - 2, GalaxyColors.fade(accent, 0.85f));

            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(pad, pad, 0);
            // Draws the 16-pixel item at 12 pixels, so text starting at 21 clears pad 5 + 12 with
            // a 4-pixel gap.
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            g.m_280480_(NoticeLook.stack(ev.icon(), NoticeLook.typeIcon(ev.type())), 0, 0);
            g.m_280168_().m_85849_();

            // First objective (or the title), clipped beside the icon, with
            // the time left at its right and room kept for the corner readout.
            int readoutW = 16;
            // 164 - 21 - 16 - 4 = 123 pixels for the objective and its clock.
            int objTextW = PANEL_W - textX - readoutW - 4;
            Component obj = EventText.local(ev.objective().isEmpty() ? ev.title() : ev.objective().get(0));
            int left = EventClient.remaining(ev);
            String who = left >= 0 ? clockText(left) : "";
            int whoW = who.isEmpty() ? 0 : font.m_92895_(who) + 4;
            GalaxyUi.clipped(g, Component.m_237113_(obj.getString()), textX, 4, objTextW - whoW, TEXT);
            if (!who.isEmpty())
                g.m_280056_(font, who, textX + objTextW - whoW + 4, 4, left < 120 ? HEED : QUIET, true);

            // Direction line on its own row: arrow plus distance, or a cue
            // when the waypoint is in another world.
            drawWaypointLine(g, mc, ev, accent, PANEL_W, textX, objTextW, editing);

            if (extraH > 0) {
                drawExtras(g, font, ev, accent, 0, BASE_H, PANEL_W, left);
            }
        } finally {
            g.m_280168_().m_85849_();
        }
        return at;
    }

    /** Pull a bright notice color down to the card's whisper-soft tone. */
    static int soft(int argb) {
        int r = (argb >> 16) & 0xFF, gg = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // Luminance with the 30/59/11 weights. The color moves 38% toward that grey, then 12%
        // toward white. Pure red comes out near (195, 56, 56).
        int lum = (30 * r + 59 * gg + 11 * b) / 100;
        int mono = 0xFF000000 | (lum << 16) | (lum << 8) | lum;
        // Alpha is forced opaque before mixing; callers fade it afterwards.
        int pull = GalaxyColors.lerpArgb(0xFF000000 | (argb & 0xFFFFFF), mono, 0.38f);
        return GalaxyColors.lerpArgb(pull, 0xFFFFFFFF, 0.12f); // fogged a touch brighter
    }

    /**
     * The card's live waypoint readout: an arrow beside the distance, a
     * go-to cue when the waypoint is in another world, or a no-waypoint
     * hint (a sample readout while editing).
     */
    private static void drawWaypointLine(GuiGraphics g, Minecraft mc, EventView ev, int accent,
            int pw, int tx, int tw, boolean editing) {
        Font font = GalaxyUi.font();
        Waypoint wp = ev.waypoint();
        int arrowX = pw - 10;
        int arrowY = 12;
        int wy = 14;

        // No waypoint to track: a sample readout and arrow while editing.
        if (wp == null || mc.f_91074_ == null) {
            if (editing) {
                GalaxyUi.clipped(g, Component.m_237110_("evsatec.events.hud.exact_y", 76, -27),
                        tx, wy, tw, SOFT);
                // The sample direction (0.6, -0.8) is unit length, pointing up and to the right.
                arrow(g, arrowX, arrowY, 0.6f, -0.8f, 6, accent);
            } else {
                GalaxyUi.clipped(g, Component.m_237115_("evsatec.events.hud.no_wp"),
                        tx, wy, tw, QUIET);
                g.m_280056_(font, "?", arrowX - font.m_92895_("?") / 2, arrowY - 4, QUIET, true);
            }
            return;
        }

        if (!sameWorld(wp)) {
            GalaxyUi.clipped(g, Component.m_237110_("evsatec.events.hud.go_to",
                    EventText.local(wp.label())), tx, wy, tw, HEED);
            // Different world: a swap arrow (⇄) in the corner.
            g.m_280056_(font, "⇄", arrowX - font.m_92895_("⇄") / 2, arrowY - 4, HEED, true);
            return;
        }

        // The 0.5 aims at the block's centre rather than its corner. Distance is horizontal only;
        // height is reported separately.
        double dx = wp.x() + 0.5 - mc.f_91074_.m_20185_();
        double dz = wp.z() + 0.5 - mc.f_91074_.m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz);
        boolean inside = wp.radius() > 0 && dist <= wp.radius();

        Component l;
        if (inside) l = Component.m_237110_("evsatec.events.hud.inside", wp.radius());
        else if (wp.radius() > 0) l = Component.m_237110_("evsatec.events.hud.zone",
                EventText.blocks(dist - wp.radius()), wp.radius());
        else {
            int dy = (int) Math.round(wp.y() - mc.f_91074_.m_20186_());
            // Height difference is shown only once it reaches 6 blocks either way.
            l = Component.m_237110_(Math.abs(dy) >= 6
                    ? "evsatec.events.hud.exact_y" : "evsatec.events.hud.exact",
                    EventText.blocks(dist), dy);
        }
        GalaxyUi.clipped(g, l, tx, wy, tw, inside ? OK : SOFT);

        // No arrow inside a zone, or within 3 blocks of a point waypoint. A pulsing cross shows
        // instead.
        if (!inside && !(wp.radius() == 0 && dist < 3)) {
            // Bearing in the player's yaw convention, so subtracting the yaw leaves 0 for straight
            // ahead. The arrow then gets (sin 0, -cos 0) = (0, -1), which points up the screen.
            double brgDeg = Math.toDegrees(Math.atan2(-dx, dz));
            float rel = (float) Math.toRadians(Mth.m_14175_(
                    brgDeg - mc.f_91074_.m_146908_()));
            arrow(g, arrowX, arrowY, Mth.m_14031_(rel), -Mth.m_14089_(rel), 6, accent);
        } else {
            // Arrived: a pulsing marker where the arrow was.
            float pulse = 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 180.0);
            int r = 2 + Math.round(pulse * 3f);
            g.m_280509_(arrowX - r, arrowY - 1, arrowX + r + 1, arrowY + 1, GalaxyColors.fade(OK, 0.9f));
            g.m_280509_(arrowX - 1, arrowY - r, arrowX + 1, arrowY + r + 1, GalaxyColors.fade(OK, 0.9f));
        }
    }

    private static final String[] POS = {"1.", "2.", "3.", "4.", "5.", "6.", "7.", "8.", "9.", "10.", "11.", "12."};

    /** Rows the mode extras grew this frame — what the card is actually showing. */
    private static boolean rowPhase;
    private static int rowBars;
    private static int rowRanks;
    private static boolean rowYou;
    private static final int PHASE_H = 10;
    private static final int BAR_H = 10;
    private static final int RANK_H = 10;

    /**
     * How many extra rows fit in {@code room} pixels: the full set first,
     * then trimming the longest lists and dropping rows rather than
     * overflowing the screen. Rows turned off in the config are skipped.
     */
    private static int layoutExtras(EventExtras extras, int room) {
        // These row fields are reset here and read by drawExtras, so layoutExtras must run first
        // in the same frame.
        rowPhase = false;
        rowBars = 0;
        rowRanks = 0;
        rowYou = false;
        if (extras.isEmpty()) return 0;
        EventFxConfig.Data cfg = EventFxConfig.get();
        rowPhase = extras.hasPhase() || extras.stopwatchMs() >= 0;
        rowBars = cfg.trackerBars ? Math.min(3, extras.bars().size()) : 0;
        rowRanks = cfg.trackerRanking ? Math.min(3, extras.ranking().size()) : 0;
        boolean placedShown = false;
        for (int i = 0; i < rowRanks; i++) placedShown |= extras.ranking().get(i).self();
        // Own-rank line only when the viewer's entry is not already among the shown ranks.
        rowYou = extras.rank() > 0 && !placedShown && cfg.trackerRanking;

        // Room is capped at 110 pixels. The full set (phase, 3 bars, 3 ranks, own rank) is 10 + 30
        // + 32 + 10 + 2 = 84, so trimming only starts on short or heavily scaled screens.
        int budget = Math.max(0, Math.min(room, 110)); // never more than 110 pixels
        // Trim order: ranks down to 2, then the own-rank line, bars down to 2, the remaining
        // ranks, bars down to 1, then the phase strip (only while a bar remains).
        while (height() > budget) {
            if (rowRanks > 2) { rowRanks--; if (extras.ranking().get(rowRanks).self()) rowYou = extras.rank() > 0; }
            else if (rowYou) rowYou = false;
            else if (rowBars > 2) rowBars--;
            else if (rowRanks > 0) rowRanks--;
            else if (rowBars > 1) rowBars--;
            else if (rowPhase && rowBars > 0) rowPhase = false;
            else break;
        }
        // If even the trimmed set overflows, the card drops all extras rather than spill off
        // screen.
        return height() > budget ? 0 : height();
    }

    private static int height() {
        int h = (rowPhase ? PHASE_H : 0)
                + rowBars * BAR_H
                + (rowRanks > 0 ? rowRanks * RANK_H + 2 : 0)
                + (rowYou ? RANK_H : 0);
        // Ranks carry 2 extra for the 1-pixel gaps above and below them. The final 2 is only added
        // when some row exists, so no rows means zero height.
        return h <= 0 ? 0 : h + 2;
    }

    /**
     * Draw the mode extras: a phase strip (segments, stage name, live
     * clock), thin bars, the ranking and the viewer's own rank.
     * {@code overall} is the event clock, so a phase clock matching it is
     * not repeated.
     */
    private static void drawExtras(GuiGraphics g, Font font, EventView ev, int accent,
                                   int x, int y, int pw, int overall) {
        EventExtras ex = ev.extras();
        int ix = x + 6, iw = pw - 11;
        GalaxyUi.separator(g, ix, x + pw - 5, y, GalaxyColors.fade(accent, 0.30f));
        int cy = y + 3;

        if (rowPhase) {
            int dx = ix;
            // At most 6 segments, 3 pixels wide with 2-pixel gaps. Past phases are faded, the
            // current one is full accent and later ones are dark.
            int total = Math.min(6, ex.phaseCount());
            for (int p = 1; p <= total; p++) {
                int c = p < ex.phaseIndex() ? GalaxyColors.fade(accent, 0.5f)
                        : p == ex.phaseIndex() ? accent : 0xFF2E3140;
                g.m_280509_(dx, cy + 3, dx + 3, cy + 6, c);
                dx += 5;
            }
            if (total > 0) dx += 2;
            // A running stopwatch wins over the phase countdown.
            String clock = "";
            int clockColor = QUIET;
            long sw = EventClient.stopwatch(ev);
            if (sw >= 0) {
                clock = stopwatchText(sw);
                clockColor = 0xFF9FD4E8;
            } else {
                int pr = EventClient.phaseRemaining(ev);
                // A phase clock within 2 seconds of the overall event clock would repeat it, so it
                // is left out.
                if (pr >= 0 && Math.abs(pr - overall) > 2) {
                    clock = phaseClock(pr);
                    clockColor = pr < 30 ? HEED : QUIET;
                }
            }
            int cw = clock.isEmpty() ? 0 : font.m_92895_(clock) + 4;
            GalaxyUi.clipped(g, Component.m_237113_(EventText.local(ex.phaseName()).getString()),
                    dx, cy, ix + iw - dx - cw, SOFT);
            if (!clock.isEmpty()) g.m_280056_(font, clock, ix + iw - cw + 4, cy, clockColor, true);
            cy += PHASE_H;
        }

        for (int i = 0; i < rowBars; i++) {
            EventExtras.Bar b = ex.bars().get(i);
            // Label takes 36% of the inner width. Value text is capped at 40 pixels, and the rail
            // keeps at least 10.
            int lw = (int) (iw * 0.36f);
            GalaxyUi.clipped(g, Component.m_237113_(EventText.local(b.label()).getString()),
                    ix, cy + 1, lw - 3, QUIET);
            int vw = EventExtras.blank(b.text()) ? 0 : Math.min(40, font.m_92852_(b.text())) + 4;
            int bx = ix + lw, bw = Math.max(10, iw - lw - vw);
            int bc = soft(NoticeLook.orElse(b.color(), accent));
            thinBar(g, bx, cy + 3, bw, b.value(), bc);
            if (vw > 0) GalaxyUi.clipped(g,
                    Component.m_237113_(b.text().getString()), bx + bw + 4, cy + 1, vw - 4, SOFT);
            cy += BAR_H;
        }

        if (rowRanks > 0) {
            cy += 1;
            for (int i = 0; i < rowRanks; i++) {
                drawRank(g, font, ex.ranking().get(i), ix, cy, iw);
                cy += RANK_H;
            }
            cy += 1;
        }

        if (rowYou) {
            GalaxyUi.clipped(g, Component.m_237113_(youText(ex).getString()), ix, cy, iw, 0xFFE8D7A8);
        }
    }

    /** A thin three-pixel progress rail. */
    private static void thinBar(GuiGraphics g, int x, int y, int w, float frac, int color) {
        frac = Mth.m_14036_(frac, 0f, 1f);
        g.m_280509_(x, y, x + w, y + 3, 0x70000000);
        int fill = Math.round(w * frac);
        if (fill <= 0) return;
        g.m_280509_(x, y, x + fill, y + 3, GalaxyColors.fade(color, 0.85f));
        g.m_280509_(x, y, x + fill, y + 1, GalaxyColors.fade(0xFFFFFFFF, 0.18f));
    }

    /** A ranking row — the viewer's own row is marked by a soft wash. */
    private static void drawRank(GuiGraphics g, Font font, EventExtras.Rank r, int x, int y, int w) {
        if (r.self()) {
            g.m_280509_(x - 2, y - 1, x + w + 1, y + RANK_H - 1, 0x16FFFFFF);
        }
        // Positions 1 to 12 use the table; any other value, including zero or negative, is
        // formatted directly.
        String pos = r.position() >= 1 && r.position() <= POS.length
                ? POS[r.position() - 1] : r.position() + ".";
        int pc = r.color() != 0 ? soft(NoticeLook.orElse(r.color(), QUIET)) : QUIET;
        g.m_280056_(font, pos, x, y, pc, true);
        int nx = x + 14;
        int vw = Math.min(48, font.m_92852_(r.value()));
        int nw = w - 14 - vw - 4;
        String name = r.name();
        // Names wider than their slot are cut to leave room for the trailing "..".
        if (font.m_92895_(name) > nw) name = font.m_92834_(name, Math.max(0, nw - font.m_92895_("..")))
                + "..";
        g.m_280056_(font, name, nx, y, r.self() ? 0xFFF0DEB4 : 0xFFCDD2DE, true);
        GalaxyUi.clipped(g, Component.m_237113_(r.value().getString()), x + w - vw, y,
                vw, r.self() ? 0xFFF0DEB4 : 0xFF9EA8BC);
    }

    /*
     * Cached live strings, rebuilt only when the shown value changes
     * rather than every render frame.
     */
    private static int clockValue = Integer.MIN_VALUE;
    private static String clockString = "";
    private static int phaseValue = Integer.MIN_VALUE;
    private static String phaseString = "";
    private static long watchValue = Long.MIN_VALUE;
    private static String watchString = "";
    private static @Nullable EventExtras youFor;
    private static Component youComponent = Component.m_237119_();

    private static String clockText(int seconds) {
        if (seconds != clockValue) {
            clockValue = seconds;
            clockString = EventText.clock(seconds);
        }
        return clockString;
    }

    private static String phaseClock(int seconds) {
        if (seconds != phaseValue) {
            phaseValue = seconds;
            phaseString = EventText.clock(seconds);
        }
        return phaseString;
    }

    private static String stopwatchText(long ms) {
        // Rebuilt only when the tenths digit changes. Example: 754321 ms gives tenths 7543, 12
        // minutes, 34 seconds, shown as 12:34.3.
        long tenths = ms / 100;
        if (tenths != watchValue) {
            watchValue = tenths;
            long minutes = tenths / 600;
            long sec = (tenths / 10) % 60;
            watchString = "⏱ " + minutes + ":" + (sec < 10 ? "0" : "") + sec + "." + (tenths % 10);
        }
        return watchString;
    }

    /** The "your rank" line, rebuilt only when the extras object changes. */
    private static Component youText(EventExtras ex) {
        // Compared by identity, so changes made inside the same extras instance do not refresh the
        // line.
        if (youFor != ex) {
            youFor = ex;
            youComponent = EventExtras.blank(ex.score())
                    ? Component.m_237110_("evsatec.events.hud.you_rank", ex.rank(), ex.ranked())
                    : Component.m_237110_("evsatec.events.hud.you_rank_score",
                    ex.rank(), ex.ranked(), EventText.local(ex.score()));
        }
        return youComponent;
    }

    /** True if the player stands in the same world that holds this waypoint. */
    public static boolean sameWorld(Waypoint wp) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return false;
        // Planets share a dimension, so a matching dimension alone is not enough. The player must
        // also be inside the disc of the planet that holds the waypoint.
        if (!mc.f_91073_.m_46472_().m_135782_().toString().equals(wp.dimension())) return false;

        PlanetInfo here = planetAt(wp.dimension(), wp.x(), wp.z());
        if (here == null) return true; // waypoint not on a planet
        double ddx = mc.f_91074_.m_20185_() - here.centerX;
        double ddz = mc.f_91074_.m_20189_() - here.centerZ;
        return ddx * ddx + ddz * ddz <= (double) here.radius * here.radius;
    }

    public static @Nullable PlanetInfo planetAt(String dimension, int bx, int bz) {
        for (GalaxyPlanet planet : ClientGalaxy.planets()) {
            PlanetInfo info = planet.info;
            // Fixed planets never count. The first disc containing the point wins.
            if (info.fixed || !info.dimension.toString().equals(dimension)) continue;
            double ddx = bx - info.centerX;
            double ddz = bz - info.centerZ;
            if (ddx * ddx + ddz * ddz <= (double) info.radius * info.radius) return info;
        }
        return null;
    }

    /** Horizontal distance to the waypoint, or {@code -1} from another world. */
    public static double distance(Waypoint wp) {
        Minecraft mc = Minecraft.m_91087_();
        // -1 means another world or no player; callers must check before using it as a distance.
        if (mc.f_91074_ == null || !sameWorld(wp)) return -1;
        double dx = wp.x() + 0.5 - mc.f_91074_.m_20185_();
        double dz = wp.z() + 0.5 - mc.f_91074_.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** A small filled direction pointer. */
    private static void arrow(GuiGraphics g, float cx, float cy, float dx, float dy, float len, int color) {
        // Flushes pending batched GUI draws first so the raw triangle buffer below lands in the
        // right order against text and fills. Culling is off because the triangles' winding flips
        // as the arrow rotates.
        g.m_280262_();
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        // (px, py) is the direction turned a quarter turn, used to spread the wings sideways.
        float px = -dy, py = dx;
        float r = ((color >> 16) & 0xFF) / 255f;
        float gg = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;

        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        com.mojang.blaze3d.systems.RenderSystem.setShader(GameRenderer::m_172811_);

        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

        float tipX = cx + dx * len;
        float tipY = cy + dy * len;
        float baseX = cx - dx * len * 0.35f;
        float baseY = cy - dy * len * 0.35f;
        float leftX = cx - dx * len * 0.7f - px * len * 0.7f;
        float leftY = cy - dy * len * 0.7f - py * len * 0.7f;
        float rightX = cx - dx * len * 0.7f + px * len * 0.7f;
        float rightY = cy - dy * len * 0.7f + py * len * 0.7f;

        // Two triangles, tip-left-notch and tip-notch-right, form an arrowhead with a notched
        // back. Wing vertices are darker for a shaded look.
        buf.m_252986_(pose, tipX, tipY, 0.0f).m_85950_(r, gg, b, 1.0f).m_5752_();
        buf.m_252986_(pose, leftX, leftY, 0.0f).m_85950_(r * 0.8f, gg * 0.8f, b * 0.8f, 0.95f).m_5752_();
        buf.m_252986_(pose, baseX, baseY, 0.0f).m_85950_(r * 0.9f, gg * 0.9f, b * 0.9f, 1.0f).m_5752_();
        buf.m_252986_(pose, tipX, tipY, 0.0f).m_85950_(r, gg, b, 1.0f).m_5752_();
        buf.m_252986_(pose, baseX, baseY, 0.0f).m_85950_(r * 0.9f, gg * 0.9f, b * 0.9f, 1.0f).m_5752_();
        buf.m_252986_(pose, rightX, rightY, 0.0f).m_85950_(r * 0.8f, gg * 0.8f, b * 0.8f, 0.95f).m_5752_();

        BufferUploader.m_231202_(buf.m_231175_());
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
    }
}
