package com.evsatec.client.work;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.work.net.MarketDataS2C;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Sell pane: the sellable inventory with live prices and sell actions.
 *
 * <p>Every row shows the item and how many you hold, what the sellable amount
 * is worth right now, how today's price compares to the base price (with the
 * sell bonus applied), and the daily allowance. Each row has buttons to sell
 * one, a stack, or everything left for today; a sell-all in the header sells
 * every eligible row at once.
 */
final class MarketPane {
    /** Row height, including the gap between rows. */
    private static final int ROW = 24;

    private final WorkScreen screen;
    private final WorkWidgets.Scroll scroll = new WorkWidgets.Scroll();
    private MarketDataS2C data;

    MarketPane(WorkScreen screen) { this.screen = screen; }

    void update(MarketDataS2C data) { this.data = data; }

    /**
     * Always reports the wheel event as handled; one notch moves by one row height.
     */
    boolean scrolled(double delta) {
        scroll.scroll(delta, ROW);
        return true;
    }

    void render(GuiGraphics g, int x, int y, int w, int h, int mx, int my, WorkWidgets ui) {
        Font font = GalaxyUi.font();
        if (data == null) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.work.ui.loading"), x + w / 2, y + h / 2 - 4, 0xFF8A8AA0);
            return;
        }

        // ---- header: sell bonus and the sell-all action ----
        int bx = x;
        // The small threshold keeps a zero or rounding-level bonus from showing a "0%" pill.
        if (data.sellBonus > 0.0001f) {
            bx += GalaxyUi.pill(g, Component.m_237110_("evsatec.work.ui.sell_bonus", WorkText.pct(data.sellBonus)),
                    bx, y + 2, 0xC0102A14, 0xFF7CFC72) + 4;
        }
        // The label is only drawn when the window is wide enough. Its width reserves 92 px on the
        // right for the sell-all button (at most 86) plus a gap.
        if (w > 260) {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.work.ui.prices_today"), bx, y + 4,
                    w - (bx - x) - 92, 0xFF5A5A70);
        }

        // The sell-all button is enabled while there is anything eligible to sell.
        boolean anything = false;
        // A row is eligible only if the player holds some and today's allowance is not used up.
        // This is the same test the row buttons use.
        for (MarketDataS2C.Entry e : data.entries) {
            if (e.have() > 0 && e.remainingToday() > 0) { anything = true; break; }
        }
        int sellAllW = Math.min(86, w / 3);
        ui.button(g, x + w - sellAllW, y, sellAllW, 14,
                Component.m_237115_("evsatec.work.ui.sell_all"),
                0xFFFFB84D, anything, mx, my, () -> screen.action((byte) 2, "", 0));

        int listY = y + 18;
        int listH = h - 18;

        List<MarketDataS2C.Entry> entries = data.entries;
        if (entries.isEmpty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.work.ui.market_empty"), x + w / 2, listY + listH / 2 - 4, 0xFF8A8AA0);
            return;
        }

        // Content height is rows times ROW; for example, 10 entries give 240 px.
        scroll.setContent(entries.size() * ROW, listH);
        int off = scroll.offset();

        // Right-side columns get narrower, never wider, as the window shrinks.
        boolean narrow = w < 290;
        int bOne = 18;
        int bStack = narrow ? 0 : 28;   // on very small windows ONE | ALL only
        int bAll = 32;
        // Button block width includes 3 px gaps. Narrow: 18 + 32 + 3 = 53. Wide: 18 + 28 + 32 + 6
        // = 84.
        int buttonsW = bOne + bAll + (narrow ? 3 : bStack + 6);
        int priceW = narrow ? 50 : 66;
        int rowW = w - 4;               // leave room for the scrollbar

        // Scissor and widget clip are both released in the finally block, so an exception mid-row
        // cannot leave later drawing clipped.
        g.m_280588_(x, listY, x + w, listY + listH);
        ui.clip(listY, listY + listH);
        try {
            for (int i = 0; i < entries.size(); i++) {
                int ry = listY + i * ROW - off;
                // Rows entirely above or below the viewport are skipped; partly visible rows are
                // drawn and cut by the scissor.
                if (ry + ROW < listY || ry > listY + listH) continue;
                MarketDataS2C.Entry e = entries.get(i);
                // The hover area excludes the 2 px gap under the card. ui.visible keeps
                // clipped-off parts of a row from reacting.
                boolean hover = mx >= x && mx < x + rowW && my >= ry && my < ry + ROW - 2 && ui.visible(my);
                boolean has = e.have() > 0;
                GalaxyUi.card(g, x, ry, rowW, ROW - 2,
                        hover ? 0xD0242438 : 0xC0181826,
                        has ? 0x40FFD86B : 0x20FFFFFF);

                // item icon + name + count
                ItemStack stack = WorkText.stack(e.item(), 1);
                ui.item(g, stack, x + 3, ry + 3, mx, my);
                int nameX = x + 23;
                // Name width is what remains after the icon, price column and buttons. For
                // example, w = 300 (wide) gives 296 - 23 - 66 - 84 - 8 = 115.
                int nameW = rowW - 23 - priceW - buttonsW - 8;
                GalaxyUi.clipped(g, WorkText.itemName(e.item()), nameX, ry + 3, nameW,
                        has ? 0xFFF2F2F7 : 0xFF8A8AA0);

                // Second line: have, today's total, daily progress — three
                // numbers that answer "can I still sell, and what will it pay".
                Component line2 = Component.m_237110_("evsatec.work.ui.have", e.have()).m_130940_(
                        has ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.DARK_GRAY);
                if (has && e.remainingToday() > 0) {
                    // Only what can still be sold today is valued. For example, holding 40 with 25
                    // left at 12 each gives 25 × 12 = 300.
                    long total = Math.min(e.have(), e.remainingToday()) * e.unitPrice();
                    line2 = line2.m_6881_()
                            .m_7220_(Component.m_237113_(" · ").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY))
                            .m_7220_(Component.m_237110_("evsatec.work.ui.total", WorkText.zeni(total))
                                    .m_130940_(net.minecraft.ChatFormatting.GOLD));
                }
                // Progress is shown only for positive limits; it turns red once nothing remains
                // today.
                if (e.dailyLimit() > 0) {
                    line2 = line2.m_6881_()
                            .m_7220_(Component.m_237113_(" · ").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY))
                            .m_7220_(Component.m_237110_("evsatec.work.ui.today", e.soldToday(), e.dailyLimit())
                                    .m_130940_(e.remainingToday() > 0
                                            ? net.minecraft.ChatFormatting.GRAY : net.minecraft.ChatFormatting.RED));
                }
                GalaxyUi.clipped(g, line2, nameX, ry + 12, nameW, 0xFF8A8AA0);

                // Price + trend badge. Comparing against the base price (with
                // the sell bonus applied, since that is what you are paid) is
                // what turns a price number into "is today good to sell?".
                int pxp = x + rowW - buttonsW - 6 - priceW;
                GalaxyUi.zeni(g, e.unitPrice(), pxp, ry + 3, 0xFFFFD54A);

                // The baseline includes the sell bonus. For example, base 100 with bonus 0.10
                // expects 110, and a unit price of 121 gives trend +0.10, shown as "▲ 10%".
                double expected = e.basePrice() * (1.0 + data.sellBonus);
                // A zero or negative base gives trend 0 instead of dividing by zero.
                double trend = expected <= 0 ? 0 : (e.unitPrice() / expected) - 1.0;
                Component t;
                // Moves within ±2% count as stable.
                if (trend > 0.02) {
                    t = Component.m_237113_("▲ " + Math.round(trend * 100) + "%")
                            .m_130940_(net.minecraft.ChatFormatting.GREEN);
                } else if (trend < -0.02) {
                    t = Component.m_237113_("▼ " + Math.round(-trend * 100) + "%")
                            .m_130940_(net.minecraft.ChatFormatting.RED);
                } else {
                    t = Component.m_237113_("= ").m_7220_(Component.m_237115_("evsatec.work.ui.stable"))
                            .m_130940_(net.minecraft.ChatFormatting.DARK_GRAY);
                }
                g.m_280614_(font, t, pxp, ry + 12, 0xFFFFFFFF, false);
                // The price tooltip only opens over the lower (trend) line of the price column.
                if (hover && my >= ry + 11 && mx >= pxp && mx < pxp + priceW) {
                    ui.tooltip(List.of(
                            Component.m_237110_("evsatec.work.ui.price_tip",
                                    WorkText.zeni(e.unitPrice()), WorkText.zeni(e.basePrice()),
                                    WorkText.pct(data.sellBonus))));
                }

                // ---- action buttons ----
                boolean can = has && e.remainingToday() > 0;
                int bxp = x + rowW - buttonsW - 2;
                int by = ry + 4;
                String id = e.item().toString();

                ui.button(g, bxp, by, bOne, 14, Component.m_237113_("1"), 0xFFFFB84D, can, mx, my,
                        () -> screen.action((byte) 1, id, 0));
                bxp += bOne + 3;

                if (!narrow) {
                    // Guards against a max stack size of 0. The label shows the smaller of the
                    // stack size and what is held, but at least 1; for example, holding 10 of a
                    // 64-stack shows "x10".
                    int stackSize = Math.max(1, stack.m_41741_());
                    ui.button(g, bxp, by, bStack, 14,
                            Component.m_237113_("x" + Math.min(stackSize, Math.max(1, e.have()))),
                            0xFFFFB84D, can, mx, my, () -> screen.action((byte) 1, id, 1));
                    bxp += bStack + 3;
                }

                boolean allHover = ui.button(g, bxp, by, bAll, 14,
                        Component.m_237115_("evsatec.work.ui.all"), 0xFF7CFC72, can, mx, my,
                        () -> screen.action((byte) 1, id, 2));
                if (allHover && can) {
                    // The same amount the "total" on the second line is based on.
                    int n = Math.min(e.have(), e.remainingToday());
                    ui.tooltip(List.of(Component.m_237110_("evsatec.work.ui.sell_all_tip",
                            n, WorkText.zeni(n * e.unitPrice()))));
                }
            }
        } finally {
            ui.unclip();
            g.m_280618_();
        }

        // Drawn after the scissor is released so the bar is not cut off.
        scroll.drawBar(g, x + w - 2, listY, listH);
    }
}
