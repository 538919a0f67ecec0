/*
 * Draws the server-sent player list as a themed panel in place of the vanilla list overlay.
 * onServer stores the latest message, and onTick steps the `shown` counter toward 4 while the list
 * is wanted and toward 0 otherwise. render, reached through OVERLAY, sizes a grid from cached
 * per-row text and then draws it in passes: panel, header and row backs with ping; then heads and
 * clipped row text; then fx overlays; then the footer. The row cache is rebuilt when the entry
 * list object, the unicode flag or the TabImages version changes, and logging out clears all of
 * this state.
 */
package com.evsatec.client.hud;

import com.evsatec.client.social.BannerRender;
import com.evsatec.client.social.SocialClient;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.TabS2C;
import com.evsatec.util.Markup;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Renders the server-driven player list (tab) as a themed panel.
 * Cancels the vanilla list while active.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class TabClient {

    /**
     * Only the partial tick and screen width reach render; the screen height is ignored, because
     * the panel is anchored near the top and centred horizontally.
     */
    public static final IGuiOverlay OVERLAY = (gui, g, partialTick, sw, sh) -> render(g, partialTick, sw);

    private TabClient() {
    }

    /**
     * Holds the last list the server sent and is never null: it starts as an empty list and
     * onLoggingOut resets it to one. rowOf scans it linearly and skips null entries, so a player
     * who appears twice resolves to the first match.
     */
    private static List<TabS2C.Entry> entries = List.of();
    @Nullable
    private static TabS2C data;          // current state (header/footer/slot config); visible=false hides
    @Nullable
    private static PanelRenderer.Look look;

    /** Raw row text for a player, or null if the player isn't listed. */
    @Nullable
    static String rowOf(UUID id) {
        for (var e : entries) {
            if (e != null && id.equals(e.id())) {
                return e.row();
            }
        }
        return null;
    }
    /** 0 = hidden, 4 = fully shown; eased so the tab fades in/out. */
    private static int shown;
    private static int lastShown;

    /**
     * A message sent while hidden still replaces entries if it carries any, but it nulls data and
     * look. That stops render and lets the vanilla list draw again, while keeping the rows for the
     * next visible message.
     */
    public static void onServer(TabS2C msg) {
        if (msg.entries != null) {
            entries = msg.entries; // a message without entries keeps the last list
        }
        data = msg.visible ? msg : null;
        look = msg.visible ? PanelRenderer.look(msg.style) : null;
    }

    /**
     * Both the vanilla-list cancel and the fade-in target depend on this. Turning the config
     * toggle off therefore hands the list back to vanilla without any server message.
     */
    private static boolean active() {
        return data != null && GalaxyConfig.client().galaxyTab;
    }

    /**
     * Runs at HIGH priority, so the cancel is in place before default-priority listeners see the
     * player-list overlay event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onOverlayPre(RenderGuiOverlayEvent.Pre event) {
        // Only take over the list while there's something to show; otherwise
        // the vanilla list renders.
        if (event.getOverlay().id().equals(VanillaGuiOverlay.PLAYER_LIST.id()) && active()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase advances the fade, so `shown` changes at most once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The value before this tick's step is kept so that render can blend between the two
        // values using the frame's partial tick.
        lastShown = shown;
        boolean want = mc.f_91074_ != null && mc.f_91080_ == null
                && mc.f_91066_.f_92099_.m_90857_() && active();
        // The counter moves one step per tick within the bounds 0 and 4. A full fade-in or
        // fade-out therefore takes four ticks.
        shown = Mth.m_14045_(shown + (want ? 1 : -1), 0, 4);
    }

    /** Per-row cache of the split row text, its fx parts and measured widths;
     *  rebuilt when the entry list changes, re-measured only when the text changes. */
    private static final class Row {
        /**
         * The two sides come from Markup.splitRight. The right side may be null, in which case the
         * row has no right-aligned text.
         */
        final String left, right;
        final boolean leftHasFx, rightHasFx;
        /**
         * These hold the last Component that was measured. HudText.get is compared by reference
         * against them, so a width is recomputed only when a different object comes back.
         */
        @Nullable Component leftText;
        @Nullable Component rightText;
        int leftW, rightW;
        @Nullable List<HudText.Piece> leftPieces;
        @Nullable List<HudText.Piece> rightPieces;
        @Nullable FxRender.Part[] leftParts;
        @Nullable FxRender.Part[] rightParts;

        Row(String[] parts) {
            left = parts[0];
            right = parts[1];
            leftHasFx = HudText.hasFx(left);
            rightHasFx = HudText.hasFx(right);
        }
    }

    /** One prepared tab entry, ready to draw. */
    private record Cell(TabS2C.Entry entry, Component left, @Nullable Component right, int rightW,
                        @Nullable PlayerInfo info,
                        @Nullable FxRender.Part[] leftFx, @Nullable FxRender.Part[] rightFx) {
    }

    /**
     * ROW_H is the vertical pitch of a row. GAP separates grid columns and also separates a cell's
     * left text from its right text.
     */
    private static final int ROW_H = 10, GAP = 8;

    // cross-frame caches — rebuilt only when the server sends a new list, the
    // unicode toggle flips, or a tab image's state changes.
    private static int imagesSeen = Integer.MIN_VALUE;
    @Nullable
    private static List<TabS2C.Entry> rowsFor;
    private static Row[] rowCache = new Row[0];
    private static boolean rowsUnicode;

    private static void render(GuiGraphics g, float partialTick, int screenW) {
        TabS2C tab = data;
        PanelRenderer.Look lk = look;
        Minecraft mc = Minecraft.m_91087_();
        if (tab == null || lk == null || !GalaxyConfig.client().galaxyTab || mc.f_91066_.f_92062_) {
            return;
        }
        // The eased value is divided by 4 to give a fraction from 0 to 1. Values at or below 0.02
        // skip drawing entirely, so nothing renders once the fade has finished.
        float t = Mth.m_14179_(partialTick, lastShown, shown) / 4f;
        if (t <= 0.02f) {
            return;
        }

        Font font = mc.f_91062_;
        ClientPacketListener conn = mc.m_91403_();
        int pad = lk.padding;

        // header/footer are rebuilt every frame; rows are cached below
        List<Component> header = new ArrayList<>();
        for (String h : tab.header) {
            header.add(HudText.get(h));
        }
        List<Component> footer = new ArrayList<>();
        for (String f : tab.footer) {
            footer.add(HudText.get(f));
        }
        List<TabS2C.Entry> rowsData = entries;

        // rebuild the row cache only when the list, the unicode mode or a tab
        // image changes — never per frame
        boolean unicode = mc.f_91066_.m_231819_().m_231551_();
        // A version bump from TabImages means some image became available or stopped being
        // available. Nulling rowsFor forces the rebuild below.
        if (TabImages.version() != imagesSeen) {
            imagesSeen = TabImages.version();
            rowsFor = null;
        }
        // The list is compared by reference, which works because onServer swaps in a new list
        // object. The length check guards against indexing past a cache built for a different
        // size.
        if (rowsData != rowsFor || unicode != rowsUnicode || rowCache.length != rowsData.size()) {
            Row[] rows = new Row[rowsData.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new Row(Markup.splitRight(rowsData.get(i).row()));
            }
            rowCache = rows;
            rowsFor = rowsData;
            rowsUnicode = unicode;
        }
        Row[] rowInfo = rowCache;
        List<Cell> cells = new ArrayList<>(rowsData.size());
        int cellW = 40;
        // Heads take 10 px. Whenever any player has a tab banner, 6 px more are reserved for every
        // row, so all columns stay aligned.
        int avatar = tab.heads ? 10 : 0;
        int headW = avatar + (SocialClient.anyTabBanner() ? 6 : 0);
        // Ping mode 1 reserves 12 px for the bar meter. Mode 2 reserves the width of the widest
        // expected text, "9999ms", plus 4 px. Any other mode reserves nothing.
        int pingW = tab.ping == 1 ? 12 : tab.ping == 2 ? font.m_92895_("9999ms") + 4 : 0;
        boolean anyOverlay = false;
        for (int i = 0; i < rowsData.size(); i++) {
            TabS2C.Entry e = rowsData.get(i);
            Row ri = rowInfo[i];
            // fx columns are drawn part by part; plain columns are measured
            // only when their text changes
            FxRender.Part[] leftFx = null;
            Component left;
            if (ri.leftHasFx) {
                left = Component.m_237119_();
                List<HudText.Piece> pieces = HudText.pieces(ri.left);
                // When the pieces list object is unchanged, the parts and width from the previous
                // frame are reused.
                if (pieces != ri.leftPieces || ri.leftParts == null) {
                    ri.leftPieces = pieces;
                    ri.leftParts = FxRender.parts(font, pieces);
                    ri.leftW = FxRender.width(ri.leftParts);
                }
                leftFx = ri.leftParts;
                // Only left-side fx is checked for overlays, and the overlay pass below draws left
                // parts only.
                anyOverlay |= FxRender.anyOverlay(leftFx);
            } else {
                left = HudText.get(ri.left, false);
                if (left != ri.leftText) {
                    ri.leftText = left;
                    ri.leftW = font.m_92852_(left);
                }
            }
            Component right = null;
            FxRender.Part[] rightFx = null;
            if (ri.right != null && ri.rightHasFx) {
                right = Component.m_237119_();
                List<HudText.Piece> pieces = HudText.pieces(ri.right);
                if (pieces != ri.rightPieces || ri.rightParts == null) {
                    ri.rightPieces = pieces;
                    ri.rightParts = FxRender.parts(font, pieces);
                    ri.rightW = FxRender.width(ri.rightParts);
                }
                rightFx = ri.rightParts;
            } else {
                right = ri.right == null ? null : HudText.get(ri.right, false);
                if (right != ri.rightText) {
                    ri.rightText = right;
                    ri.rightW = right == null ? 0 : font.m_92852_(right);
                }
            }
            // Without a connection, info stays null, so the cell gets no head and its latency
            // reads as -1.
            PlayerInfo info = conn == null ? null : conn.m_104949_(e.id());
            cells.add(new Cell(e, left, right, ri.rightW, info, leftFx, rightFx));
            // Every cell takes the widest row's width. For example, headW 16, left 50, right 20
            // and ping mode 1 give 16+50+8+20+12+4 = 110.
            cellW = Math.max(cellW, headW + ri.leftW + (right != null ? GAP + ri.rightW : 0) + pingW + 4);
        }
        float fxTime = FxRender.time();

        int n = cells.size();
        int maxRows = Math.max(1, tab.rowsPerColumn);
        // Rows are balanced across the columns. For example, 25 entries with rowsPerColumn 10 give
        // cols = 34/10 = 3 and rows = 27/3 = 9, so the columns hold 9, 9 and 7 entries.
        int cols = Math.max(1, (n + maxRows - 1) / maxRows);
        int rows = n == 0 ? 0 : (n + cols - 1) / cols;
        int maxW = screenW - 20;
        int gridW = cols * cellW + (cols - 1) * GAP;
        // With screenW 320, pad 4, three columns and cellW 120, gridW is 376, which overflows the
        // limit of 300. cellW becomes (300-8-16)/3 = 92 and gridW becomes 292, but cellW is never
        // allowed below 40.
        if (gridW + 2 * pad > maxW && cols > 0) { // squeeze the columns to fit the screen
            cellW = Math.max(40, (maxW - 2 * pad - (cols - 1) * GAP) / cols);
            gridW = cols * cellW + (cols - 1) * GAP;
        }
        int w = gridW;
        for (Component c : header) {
            w = Math.max(w, font.m_92852_(c));
        }
        for (Component c : footer) {
            w = Math.max(w, font.m_92852_(c));
        }
        // The header and footer can widen the panel, and lk.minWidth sets its lower bound. The
        // panel never exceeds screenW - 20, so an over-long header line is simply wider than the
        // panel.
        w = Math.min(maxW, Math.max(lk.minWidth, w + 2 * pad));
        int lineH = 9 + lk.lineSpacing;
        int h = pad
                + header.size() * lineH + (header.isEmpty() ? 0 : 4)
                + rows * ROW_H
                + (footer.isEmpty() ? 0 : 4 + footer.size() * lineH)
                + pad;

        int x = (screenW - w) / 2;
        // At t = 0 the panel sits at y 4, at t = 0.5 at y 7, and at t = 1 at y 10.
        int y = 10 - Math.round((1f - t) * 6f); // ease down into place
        // The text alpha never drops below 4 while t > 0.02.
        int a = Mth.m_14045_((int) (t * 255), 4, 255);
        // The grid's top edge sits below the header lines and a 4 px separator gap. The backs, the
        // text and the overlays all use this same origin.
        int cy0 = y + pad + header.size() * lineH + (header.isEmpty() ? 0 : 4);
        int gx = x + (w - gridW) / 2;

        // Effectively final copies are needed because cellW, rows and w are reassigned above, and
        // Java lambdas may only capture effectively final locals.
        int fCellW = cellW, fRows = rows, fW = w;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0f, 0f, 300f);
        PanelRenderer.batch(g, () -> {
            PanelRenderer.draw(g, x, y, fW, h, lk, 0, t);
            int cy = y + pad;
            for (Component c : header) {
                g.m_280614_(font, c, x + (fW - font.m_92852_(c)) / 2, cy, a << 24 | 0xFFFFFF, lk.shadow);
                cy += lineH;
            }
            if (!header.isEmpty()) {
                PanelRenderer.separator(g, x + pad, x + fW - pad, cy + 1, lk, t);
            }
            for (int i = 0; i < n; i++) {
                // Cells fill column-major. With 9 rows, index 10 lands in column 1, row 1.
                int col = i / Math.max(1, fRows);
                int row = i % Math.max(1, fRows);
                drawCellBack(g, font, cells.get(i), gx + col * (fCellW + GAP), cy0 + row * ROW_H, fCellW, tab.ping, lk, t, row);
            }
        });
        // The text pass runs outside the back batch because drawCell opens its own clip region and
        // batch for each cell.
        for (int i = 0; i < n; i++) {
            int col = i / Math.max(1, rows);
            int row = i % Math.max(1, rows);
            drawCell(g, font, cells.get(i), gx + col * (cellW + GAP), cy0 + row * ROW_H, cellW, headW, pingW, lk, t, fxTime);
        }

        // fx overlays are drawn after the cells so they sit above the row
        // backs and heads
        if (anyOverlay) {
            int fRowsO = rows, fCellWO = cellW;
            PanelRenderer.batch(g, () -> {
                for (int i = 0; i < n; i++) {
                    Cell c = cells.get(i);
                    if (FxRender.anyOverlay(c.leftFx())) {
                        int col = i / Math.max(1, fRowsO);
                        int row = i % Math.max(1, fRowsO);
                        // Spectators use the same 55% fade here as in drawCellBack and drawCell,
                        // so their overlays match their text.
                        float fa = c.entry().spectator() ? t * 0.55f : t;
                        FxRender.overlay(g, c.leftFx(), gx + col * (fCellWO + GAP) + headW,
                                cy0 + row * ROW_H, fa, fxTime);
                    }
                }
            });
        }
        // The footer starts directly below the last grid row. It has the same 4 px separator
        // offset as the header.
        int cyFooter = cy0 + rows * ROW_H;
        if (!footer.isEmpty()) {
            PanelRenderer.batch(g, () -> {
                PanelRenderer.separator(g, x + pad, x + fW - pad, cyFooter + 1, lk, t);
                int fy = cyFooter + 4;
                for (Component c : footer) {
                    g.m_280614_(font, c, x + (fW - font.m_92852_(c)) / 2, fy, a << 24 | 0xFFFFFF, lk.shadow);
                    fy += lineH;
                }
            });
        }
        g.m_280168_().m_85849_();
    }

    private static void drawCellBack(GuiGraphics g, Font font, Cell cell, int x, int y, int w,
                                     byte pingMode, PanelRenderer.Look lk, float t, int row) {
        // Spectator rows fade to 55% of the panel's current alpha.
        float a = cell.entry().spectator() ? t * 0.55f : t;
        int ai = Mth.m_14045_((int) (a * 255), 4, 255);
        // zebra tint on even rows
        if (row % 2 == 0) {
            // The tint reaches 18/255 alpha at full fade. Row is the index within its column, so
            // every column starts with a tinted row.
            g.m_280509_(x - 2, y - 1, x + w + 2, y + ROW_H - 1, Math.round(t * 18) << 24 | 0xFFFFFF);
        }
        // A latency of -1 marks an unknown player. In text mode it shows as "?", and the meter
        // lights no bars.
        int latency = cell.info() == null ? -1 : cell.info().m_105330_();
        if (pingMode == 1) {
            bars(g, x + w - 11, y, latency, a);
        } else if (pingMode == 2) {
            String ms = latency < 0 ? "?" : latency + "ms";
            // The bucket boundaries are 150, 300 and 600 ms. For example, 200 ms falls in the
            // second bucket.
            int color = latency < 0 ? 0x8A8AA0 : latency < 150 ? 0x7CFC72 : latency < 300 ? 0xFFD54A
                    : latency < 600 ? 0xFF9A3D : 0xFF5A5A;
            g.m_280056_(font, ms, x + w - font.m_92895_(ms), y, ai << 24 | color, lk.shadow);
        }
    }

    /**
     * One cell: the banner slot and head from x, then the row text clipped to
     * [x+headW, x+w-pingW] so it never covers the ping or spills into the next
     * column. Backs and ping are drawn in drawCellBack.
     */
    private static void drawCell(GuiGraphics g, Font font, Cell cell, int x, int y, int w,
                                 int headW, int pingW, PanelRenderer.Look lk, float t, float fxTime) {
        float a = cell.entry().spectator() ? t * 0.55f : t;
        int ai = Mth.m_14045_((int) (a * 255), 4, 255);
        int tx = x;
        if (headW > 0) {
            // The 6 px slot is skipped whenever any banner exists, even for a player without one,
            // so heads line up across rows.
            boolean bannerSlot = SocialClient.anyTabBanner();
            int faceX = x;
            if (bannerSlot) {
                var banner = SocialClient.tabBanner(cell.entry().id());
                if (banner != null) {
                    BannerRender.gui(g, banner, x, y, 8f);
                }
                faceX += 6;
            }
            // headW minus the banner slot is positive only when heads are enabled.
            if (cell.info() != null && headW - (bannerSlot ? 6 : 0) > 0) {
                // reset the shader colour afterwards so this row's fade doesn't
                // tint later draws
                RenderSystem.enableBlend();
                // The face texture takes the row's fade through the shader colour. The colour is
                // reset right after, so later draws in the frame are not tinted.
                RenderSystem.setShaderColor(1f, 1f, 1f, a);
                PlayerFaceRenderer.m_280354_(g, cell.info().m_105337_(), faceX, y, 8);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            }
            tx += headW;
        }
        int right = x + w - pingW;
        // If the cell is squeezed so far that 2 px or less remain between the head and the ping,
        // no text is drawn.
        if (right - tx > 2) {
            int textX = tx;
            g.m_280588_(tx, y - 2, right, y + ROW_H);
            PanelRenderer.batch(g, () -> {
                if (cell.leftFx() != null) {
                    FxRender.draw(g, font, cell.leftFx(), textX, y, a, lk.shadow, fxTime);
                } else {
                    g.m_280614_(font, cell.left(), textX, y, ai << 24 | 0xFFFFFF, lk.shadow);
                }
                if (cell.rightFx() != null) {
                    // Right text is right-aligned 2 px inside the clip. When the left text is
                    // long, the two can overlap, but they stay inside the cell.
                    FxRender.draw(g, font, cell.rightFx(), right - 2 - cell.rightW(), y, a, lk.shadow, fxTime);
                } else if (cell.right() != null) {
                    g.m_280614_(font, cell.right(), right - 2 - cell.rightW(), y, ai << 24 | 0xFFFFFF, lk.shadow);
                }
            });
            g.m_280618_();
        }
    }

    /** 5-bar ping meter, colored by latency bucket. */
    private static void bars(GuiGraphics g, int x, int y, int latency, float t) {
        // For example, 200 ms lights 4 bars, 1200 ms lights 1 bar and an unknown latency lights
        // none.
        int level = latency < 0 ? 0 : latency < 150 ? 5 : latency < 300 ? 4
                : latency < 600 ? 3 : latency < 1000 ? 2 : 1;
        int color = level >= 5 ? 0x7CFC72 : level == 4 ? 0xC8F05A : level == 3 ? 0xFFD54A
                : level == 2 ? 0xFF9A3D : 0xFF5A5A;
        int on = Mth.m_14045_((int) (t * 255), 4, 255) << 24 | color;
        // Unlit bars show at most 70/255 alpha, so the meter's shape stays visible.
        int off = Mth.m_14045_((int) (t * 70), 4, 255) << 24 | 0xFFFFFF;
        for (int i = 0; i < 5; i++) {
            // Bar i is 2+i px tall and 1 px wide. The bars sit 2 px apart and all end at y+7, so
            // they rise left to right over 9 px.
            int bh = 2 + i;
            int bx = x + i * 2;
            g.m_280509_(bx, y + 7 - bh, bx + 1, y + 7, i < level ? on : off);
        }
    }

    /**
     * Clearing rowsFor and the cache forces a rebuild on the next server, and resetting both fade
     * counters prevents a half-faded panel from reappearing.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        data = null;
        entries = List.of();
        look = null;
        lastShown = 0;
        shown = 0;
        rowsFor = null;
        rowCache = new Row[0];
    }
}
