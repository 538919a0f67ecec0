/*
 * Draws a replacement player list panel from server-sent tab data and hides the vanilla player
 * list while that panel is active. onServer stores the latest packet, its entries and the resolved
 * panel look. onTick steps a 0..4 fade counter up or down each client tick. The OVERLAY lambda
 * calls render, which measures the rows, lays them out column-major in a grid and draws the panel,
 * header, rows and footer at the interpolated fade alpha. onLoggingOut resets all of this shared
 * static state.
 */
package com.evsatec.client.hud;

import com.evsatec.client.social.BannerRender;
import com.evsatec.client.social.SocialClient;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.TabS2C;
import com.evsatec.util.Markup;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.datafixers.util.Pair;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BannerPattern;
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
 * The TAB list: the vanilla player list is hidden and replaced by the Galaxy panel while the server
 * sends a visible list and the client config enables it.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class TabClient {

    /**
     * Passes on only the graphics, partial tick and screen width; the panel is anchored to the top
     * of the screen, so the height is not needed.
     */
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) ->
            render(graphics, partialTick, width);

    private static final int ROW_H = 10;
    private static final int GAP = 8;

    private static @Nullable TabS2C data;
    private static @Nullable PanelRenderer.Look look;
    /**
     * render interpolates between lastShown (the previous tick's value) and shown, then divides by
     * 4 to get an alpha from 0 to 1.
     */
    private static int shown;               // 0..4 fade state
    private static int lastShown;

    private TabClient() {}

    /**
     * Held apart from data so that a packet without entries keeps the previous list, and so that
     * hiding the panel does not drop the rows.
     */
    private static List<TabS2C.Entry> entries = List.of();
    /**
     * The exact list instance that rowCache was built from; render compares it by reference.
     */
    private static @Nullable List<TabS2C.Entry> rowsFor;

    /**
     * A packet with visible false clears data and look, so active() turns false, but entries keep
     * their last value.
     */
    public static void onServer(TabS2C msg) {
        // Entries are only replaced when the packet carries them.
        if (msg.entries != null) {
            entries = msg.entries;
        }
        data = msg.visible ? msg : null;
        look = msg.visible ? PanelRenderer.look(msg.style) : null;
    }

    private static boolean active() {
        // Both the server data and the client config switch must allow the panel; otherwise the
        // vanilla list is left alone.
        return data != null && GalaxyConfig.client().galaxyTab;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onOverlayPre(RenderGuiOverlayEvent.Pre event) {
        // Cancels only the vanilla player-list overlay, and only while the replacement panel is
        // active.
        if (event.getOverlay().id().equals(VanillaGuiOverlay.PLAYER_LIST.id()) && active()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Filtering to the END phase makes the counter move once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The old value is saved before the update so that render can blend the two by
        // partialTick.
        lastShown = shown;
        boolean held = mc.f_91074_ != null && mc.f_91080_ == null && mc.f_91066_.f_92099_.m_90857_() && active();
        // Holding the condition for four ticks takes shown from 0 to 4; releasing it drops one
        // step per tick, so a full fade in or out takes four ticks.
        shown = Mth.m_14045_(shown + (held ? 1 : -1), 0, 4);
    }

    // ---- render ----------------------------------------------------------------------------------

    private record Cell(TabS2C.Entry entry, Component left, @Nullable Component right, int rightW,
                        @Nullable PlayerInfo info) { }

    /** Cached draw record per line: the split text and its measured widths. */
    private static final class Row {
        final String left, right;
        @Nullable Component leftText, rightText;
        /**
         * The widths belong to leftText and rightText and are measured again only when HudText
         * returns a different Component instance.
         */
        int leftW, rightW;

        Row(String[] parts) {
            this.left = parts[0];
            this.right = parts[1];
        }
    }

    private static Row[] rowCache = new Row[0];
    private static boolean rowsUnicode;

    private static void render(GuiGraphics g, float partialTick, int screenW) {
        TabS2C tab = data;
        PanelRenderer.Look panel = look;
        Minecraft mc = Minecraft.m_91087_();
        // Reads the statics into locals first, so a packet that arrives during the frame cannot
        // change the data halfway through drawing.
        if (tab == null || panel == null || !GalaxyConfig.client().galaxyTab || mc.f_91066_.f_92062_) {
            return;
        }

        // Example: lastShown 2, shown 3 and partialTick 0.5 give 2.5 / 4 = 0.625.
        float alpha = Mth.m_14179_(partialTick, lastShown, shown) / 4F;
        if (alpha <= 0.02F) {
            return;
        }

        Font font = mc.f_91062_;
        ClientPacketListener conn = mc.m_91403_();
        int pad = panel.padding;
        List<Component> header = new java.util.ArrayList<>();
        for (String h : tab.header) {
            header.add(HudText.get(h));
        }
        List<Component> footer = new java.util.ArrayList<>();
        for (String f : tab.footer) {
            footer.add(HudText.get(f));
        }

        // Split rows are cached and rebuilt when the entry list, its size or the unicode font option changes.
        List<TabS2C.Entry> rowsData = entries;
        boolean unicode = mc.f_91066_.m_231819_().m_231551_();
        // The list is compared by reference. A new packet list, a change in size or a switched
        // unicode option forces Markup.splitRight to run again for every row.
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
        List<Cell> cells = new java.util.ArrayList<>(rowsData.size());
        int cellW = 40;
        // Reserves 10 px for the face when heads are on, plus 6 px for a banner slot when any row
        // has a banner.
        int headW = (tab.heads ? 10 : 0) + (SocialClient.anyTabBanner() ? 6 : 0);
        // Ping mode 1 reserves 12 px for the bars, mode 2 reserves the width of "9999ms" plus 4,
        // and any other mode reserves nothing.
        int pingW = tab.ping == 1 ? 12 : tab.ping == 2 ? font.m_92895_("9999ms") + 4 : 0;
        for (int i = 0; i < rowsData.size(); i++) {
            TabS2C.Entry e = rowsData.get(i);
            Row row = rowInfo[i];
            Component left = HudText.get(row.left, false);
            // Compared by identity, so the font measures a row only when its resolved text object
            // changes.
            if (left != row.leftText) {
                row.leftText = left;
                row.leftW = font.m_92852_(left);
            }
            Component right = row.right == null ? null : HudText.get(row.right, false);
            if (right != row.rightText) {
                row.rightText = right;
                row.rightW = right == null ? 0 : font.m_92852_(right);
            }

            PlayerInfo info = conn == null ? null : conn.m_104949_(e.id());
            cells.add(new Cell(e, left, right, row.rightW, info));
            // Example: headW 10, leftW 60, right text 20 wide and pingW 12 give 10 + 60 + 8 + 20 +
            // 12 + 4 = 114. The widest row sets cellW, with a floor of 40.
            int rowNeed = headW + row.leftW + (right != null ? GAP + row.rightW : 0) + pingW + 4;
            cellW = Math.max(cellW, rowNeed);
        }
        int n = cells.size();
        int maxRows = Math.max(1, tab.rowsPerColumn);
        // Rows are spread evenly across the columns instead of filling each column to maxRows.
        // Example: 25 entries with rowsPerColumn 10 give 3 columns of 9 rows.
        int cols = Math.max(1, (n + maxRows - 1) / maxRows);
        int rows = n == 0 ? 0 : (n + cols - 1) / cols;

        int maxW = screenW - 20;
        int gridW = cols * cellW + (cols - 1) * GAP;
        // Shrinks cellW so the grid fits inside the screen width minus 20. cellW never goes below
        // 40, so a grid with many columns can still be wider than maxW.
        if (gridW + 2 * pad > maxW && cols > 0) {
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
        // The minimum width is applied first and maxW after it, so maxW wins whenever the two
        // conflict.
        w = Math.min(maxW, Math.max(panel.minWidth, w + 2 * pad));

        int lineH = 9 + panel.lineSpacing;
        int h = pad + header.size() * lineH + (header.isEmpty() ? 0 : 4)
                + rows * ROW_H + (footer.isEmpty() ? 0 : 4 + footer.size() * lineH) + pad;
        int x = (screenW - w) / 2;
        // The panel slides down as it fades in, from y 4 at alpha 0 to y 10 at full alpha.
        int y = 10 - Math.round((1F - alpha) * 6F);
        // Clamped to at least 4 so the text alpha byte never reaches zero while the panel is
        // drawn.
        int a = Mth.m_14045_((int) (alpha * 255F), 4, 255);
        int headY = y + pad;
        int rowsY = headY + header.size() * lineH + (header.isEmpty() ? 0 : 4);
        int gridX = x + (w - gridW) / 2;
        // final copies for the lambdas below
        int cellWidth = cellW;
        int width = w;

        g.m_280168_().m_85836_();
        // Raises z by 300 for everything up to the matching pop, so the panel draws above other
        // HUD layers.
        g.m_280168_().m_252880_(0F, 0F, 300F);
        // Panel, header, separator and row backgrounds are drawn in one batch.
        PanelRenderer.batch(g, () -> {
            PanelRenderer.draw(g, x, y, width, h, panel, 0, alpha);
            int cy = headY;
            for (Component line : header) {
                g.m_280614_(font, line, x + (width - font.m_92852_(line)) / 2, cy, (a << 24) | 0xFFFFFF, panel.shadow);
                cy += lineH;
            }
            if (!header.isEmpty()) {
                PanelRenderer.separator(g, x + pad, x + width - pad, cy + 1, panel, alpha);
            }
            // column-major fill; stripes and latency go beneath the row text
            for (int k = 0; k < n; k++) {
                // Column-major order: with 9 rows, entry k = 10 goes to column 1, row 1.
                int col = k / Math.max(1, rows);
                int row = k % Math.max(1, rows);
                drawCellBack(g, font, cells.get(k), gridX + col * (cellWidth + GAP), rowsY + row * ROW_H, cellWidth,
                        tab.ping, panel, alpha, row);
            }
        });
        // The row text is drawn after the background batch, so stripes and latency sit beneath it.
        // cellW has the same value as cellWidth here.
        for (int k = 0; k < n; k++) {
            int col = k / Math.max(1, rows);
            int row = k % Math.max(1, rows);
            drawCell(g, font, cells.get(k), gridX + col * (cellW + GAP), rowsY + row * ROW_H, cellW,
                    headW, pingW, panel, alpha);
        }
        int footerY = rowsY + rows * ROW_H;
        if (!footer.isEmpty()) {
            PanelRenderer.batch(g, () -> {
                PanelRenderer.separator(g, x + pad, x + width - pad, footerY + 1, panel, alpha);
                int cy = footerY + 4;
                for (Component line : footer) {
                    g.m_280614_(font, line, x + (width - font.m_92852_(line)) / 2, cy, (a << 24) | 0xFFFFFF, panel.shadow);
                    cy += lineH;
                }
            });
        }
        g.m_280168_().m_85849_();
    }

    /** The non-text half of a tab row: the zebra stripe and the latency bars or ms number.
     *  Spectators are drawn dimmed. */
    private static void drawCellBack(GuiGraphics g, Font font, Cell cell, int x, int y, int w,
                                     byte pingMode, PanelRenderer.Look panel, float alpha, int row) {
        // Spectator rows are drawn at 55% of the panel alpha.
        float entryAlpha = cell.entry().spectator() ? alpha * 0.55F : alpha;
        int a = Mth.m_14045_((int) (entryAlpha * 255F), 4, 255);
        // Only even rows get a stripe; at full fade its alpha is round(18) = 18 out of 255.
        if (row % 2 == 0) {
            // stripe alpha follows the panel fade
            g.m_280509_(x - 2, y - 1, x + w + 2, y + ROW_H - 1,
                    (Math.round(alpha * 18F) << 24) | 0xFFFFFF);
        }
        // -1 marks a row with no PlayerInfo, which shows as a grey "?" in mode 2 and as no lit
        // bars in mode 1.
        int latency = cell.info() == null ? -1 : cell.info().m_105330_();
        if (pingMode == 1) {
            bars(g, x + w - 11, y, latency, entryAlpha);
        } else if (pingMode == 2) {
            String ms = latency < 0 ? "?" : latency + "ms";
            // Colours step at 150, 300 and 600 ms; for example, 200 ms is drawn in the third
            // colour.
            int color = latency < 0 ? 0x8A8AA0
                    : latency < 150 ? 0x7CFC72
                    : latency < 300 ? 0xFFD54A
                    : latency < 600 ? 0xFF9A3D : 0xFF5A5A;
            g.m_280056_(font, ms, x + w - font.m_92895_(ms), y, (a << 24) | color, panel.shadow);
        }
    }

    private static void drawCell(GuiGraphics g, Font font, Cell cell, int x, int y, int w,
                                 int headW, int pingW, PanelRenderer.Look panel, float alpha) {
        float entryAlpha = cell.entry().spectator() ? alpha * 0.55F : alpha;
        int a = Mth.m_14045_((int) (entryAlpha * 255F), 4, 255);
        int textStartX = x;

        if (headW > 0) {
            // When any row has a tab banner, every row reserves a banner slot before the face.
            boolean bannerSlot = SocialClient.anyTabBanner();
            int faceX = x;
            if (bannerSlot) {
                List<Pair<Holder<BannerPattern>, DyeColor>> banner = SocialClient.tabBanner(cell.entry().id());
                if (banner != null) {
                    BannerRender.gui(g, banner, x, y, 8F);
                }
                faceX += 6;
            }
            // The face needs a PlayerInfo and room left after the banner slot, which only heads
            // mode provides. The shader colour is set back to opaque afterwards so later draws are
            // not tinted.
            if (cell.info() != null && headW - (bannerSlot ? 6 : 0) > 0) {
                RenderSystem.enableBlend();
                RenderSystem.setShaderColor(1F, 1F, 1F, entryAlpha);
                PlayerFaceRenderer.m_280354_(g, cell.info().m_105337_(), faceX, y, 8);
                RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            }
            textStartX += headW;
        }

        // right is the left edge of the latency column; the right-hand text ends 2 px before it.
        int right = x + w - pingW;
        // At 2 px or less there is no room for text, so the whole text block is skipped.
        if (right - textStartX > 2) {
            // Skip the text when the latency column leaves no room for it.
            int textX = textStartX;
            g.m_280588_(textStartX, y - 1, right, y + ROW_H);
            PanelRenderer.batch(g, () -> {
                g.m_280614_(font, cell.left(), textX, y, (a << 24) | 0xFFFFFF, panel.shadow);
                if (cell.right() != null) {
                    g.m_280614_(font, cell.right(), right - 2 - cell.rightW(), y,
                            (a << 24) | 0xFFFFFF, panel.shadow);
                }
            });
            g.m_280618_();
        }
    }

    private static void bars(GuiGraphics g, int x, int y, int latency, float alpha) {
        // Example: 200 ms gives level 4, so four of the five bars are lit; an unknown latency
        // gives level 0, with every bar dim.
        int level = latency < 0 ? 0
                : latency < 150 ? 5 : latency < 300 ? 4 : latency < 600 ? 3 : latency < 1000 ? 2 : 1;
        int color = level >= 5 ? 0x7CFC72
                : level == 4 ? 0xC8F05A : level == 3 ? 0xFFD54A
                : level == 2 ? 0xFF9A3D : 0xFF5A5A;
        int on = (Mth.m_14045_((int) (alpha * 255F), 4, 255) << 24) | color;
        // Unlit bars are faint white at about 70/255 of the fade alpha.
        int off = (Mth.m_14045_((int) (alpha * 70F), 4, 255) << 24) | 0xFFFFFF;
        for (int i = 0; i < 5; i++) {
            int h = 2 + i; // 2..6 ascending
            int bx = x + i * 2;
            g.m_280509_(bx, y + 7 - h, bx + 1, y + 7, i < level ? on : off);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears every static field, including the row cache and the fade, so nothing from the
        // previous server survives into the next connection.
        data = null;
        entries = List.of();
        look = null;
        lastShown = shown = 0;
        rowsFor = null;
        rowCache = new Row[0];
    }
}
