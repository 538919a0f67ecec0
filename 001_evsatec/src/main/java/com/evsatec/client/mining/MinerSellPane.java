/*
 * Renders the sell tab of the miner screen from the latest MinerDataS2C: a header with an optional
 * bonus pill, a hint and a sell-all button, then a scrolled list of fixed-height rows. Each row
 * shows the item, how many the player holds, today's sold amount against the limit, and unit and
 * row prices, plus buttons for one, a stack or everything. Every button calls screen.action:
 * sell-all sends code 5, and the per-item buttons send code 4 with the item id and mode 0, 1 or 2.
 * All buttons are disabled when the screen is read-only.
 */
package com.evsatec.client.mining;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.mining.net.MinerDataS2C;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The sell tab: what the player holds of each sellable item, today's sold amount against the
 * daily limit, per-item buttons (sell one, a stack, everything) and a sell-all button.
 */
final class MinerSellPane {

    /**
     * Row pitch in pixels; cards are drawn two pixels shorter, which leaves a gap between rows.
     */
    private static final int ROW = 24;

    private final MinerScreen screen;
    private final MiningWidgets.Scroll scroll = new MiningWidgets.Scroll();

    MinerSellPane(MinerScreen screen) {
        this.screen = screen;
    }

    /**
     * Always reports the wheel event as consumed, even when the list is empty or too short to
     * scroll.
     */
    boolean scrolled(double delta) {
        scroll.scroll(delta, ROW);
        return true;
    }

    void render(GuiGraphics g, MinerDataS2C data, int x, int y, int w, int h,
            int mx, int my, MiningWidgets ui) {
        // Header: the sell bonus, a hint, and the sell-all button on the right.
        int bx = x;
        // The same bonus value is shown again in each row's price tooltip.
        float bonus = data.job.sellBonus();
        // A small threshold rather than a zero test, so a zero or negligible float bonus shows no
        // pill.
        if (bonus > 0.0001F) {
            bx += GalaxyUi.pill(g,
                    Component.m_237110_("evsatec.mining.ui.sell_bonus", MiningText.pct(bonus)),
                    bx, y + 2, -1072682476, -8586126) + 4;
        }
        // Sell-all is capped at 86 px and at a third of the pane; with w = 180 it is 60 px wide.
        int sellAllW = Math.min(86, w / 3);
        // The hint is drawn only on wide panes and is clipped to the space between the bonus pill
        // and the sell-all button.
        if (w > 240) {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.mining.ui.sell_hint"),
                    bx, y + 4, w - (bx - x) - sellAllW - 6, -10855824);
        }
        // Sell-all is enabled only if at least one entry has items in hand and quota left today.
        boolean anything = false;
        for (MinerDataS2C.Sell e : data.sell) {
            if (e.have() > 0 && e.remainingToday() > 0) {
                anything = true;
                break;
            }
        }
        if (screen.readOnly()) {
            anything = false;
        }
        ui.button(g, x + w - sellAllW, y, sellAllW, 14,
                Component.m_237115_("evsatec.mining.ui.sell_all"), -18355, anything, mx, my,
                () -> screen.action((byte) 5, "", 0, 0L, 0));

        int listY = y + 18;
        int listH = h - 18;
        List<MinerDataS2C.Sell> entries = data.sell;
        if (entries.isEmpty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.mining.ui.sell_empty"),
                    x + w / 2, listY + listH / 2 - 4, -7697760);
            return;
        }

        // Total content height is the row count times ROW; a scroll offset in pixels is read back
        // from it.
        scroll.setContent(entries.size() * ROW, listH);
        int off = scroll.offset();
        // Three small buttons per row (1, stack, all); on narrow panes the stack button is dropped.
        boolean narrow = w < 290;
        // Wide layout: 18 + 3 + 28 + 3 + 32 = 84 px of buttons. Narrow layout drops the stack
        // button: 18 + 3 + 32 = 53 px, which is the 3 added here.
        int bOne = 18, bStack = narrow ? 0 : 28, bAll = 32, gap = 3;
        int buttonsW = bOne + bAll + (narrow ? 3 : bStack + 2 * gap);
        int priceW = narrow ? 44 : 58;
        int rowW = w - 4;
        // The drawing clip and the widget clip are both bounded to the list area, and the finally
        // block below undoes both even if a row throws.
        g.m_280588_(x, listY, x + w, listY + listH);
        ui.clip(listY, listY + listH);
        try {
            for (int i = 0; i < entries.size(); i++) {
                int ry = listY + i * ROW - off;
                // Skips rows that lie fully outside the list. With listY = 50 and off = 100, row 3
                // at ry = 22 is skipped (22 + 24 < 50), while row 4 at ry = 46 is drawn and
                // clipped.
                if (ry + ROW < listY || ry > listY + listH) {
                    continue;
                }
                MinerDataS2C.Sell e = entries.get(i);
                boolean hover = ui.over(mx, my, x, ry, rowW, ROW - 2);
                boolean has = e.have() > 0;
                GalaxyUi.card(g, x, ry, rowW, ROW - 2, hover ? -802937800 : -1072162778,
                        has ? 1079764735 : 553648127);

                ItemStack stack = MiningText.stack(e.item(), 1);
                ui.item(g, stack, x + 3, ry + 3, mx, my);
                int nameX = x + 23;
                // The name gets whatever width is left of the price and button columns; at w = 300
                // that is 296 - 23 - 58 - 84 - 8 = 123 px.
                int nameW = rowW - 23 - priceW - buttonsW - 8;
                GalaxyUi.clipped(g, MiningText.itemName(e.item()), nameX, ry + 3, nameW,
                        has ? -855305 : -7697760);
                Component line2 = Component.m_237110_("evsatec.mining.ui.have", e.have())
                        .m_130940_(has ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY);
                // The "today" part is appended only for items that have a daily limit. It turns
                // red once nothing remains.
                if (e.dailyLimit() > 0) {
                    line2 = line2.m_6881_()
                            .m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.DARK_GRAY))
                            .m_7220_(Component.m_237110_("evsatec.mining.ui.today",
                                    e.soldToday(), e.dailyLimit())
                                    .m_130940_(e.remainingToday() > 0
                                            ? ChatFormatting.GRAY : ChatFormatting.RED));
                }
                GalaxyUi.clipped(g, line2, nameX, ry + 12, nameW, -7697760);

                // Price column: unit price + this row's total.
                int pxp = x + rowW - buttonsW - 6 - priceW;
                GalaxyUi.zeni(g, e.unitPrice(), pxp, ry + 3, -10934);
                if (has && e.remainingToday() > 0) {
                    // The row total counts only what can actually be sold today: holding 50 with
                    // 20 left at price 15 gives 300.
                    long total = Math.min(e.have(), e.remainingToday()) * e.unitPrice();
                    GalaxyUi.clipped(g, Component.m_237113_("= " + MiningText.zeni(total)),
                            pxp, ry + 12, priceW, -10855824);
                }
                if (hover && ui.over(mx, my, pxp, ry, priceW, ROW - 2)) {
                    ui.tooltip(List.of(Component.m_237110_("evsatec.mining.ui.price_tip",
                            MiningText.zeni(e.unitPrice()), MiningText.zeni(e.basePrice()),
                            MiningText.pct(bonus))));
                }

                // Buttons: 1 / stack / all.
                boolean can = has && e.remainingToday() > 0 && !screen.readOnly();
                int bxp = x + rowW - buttonsW - 2;
                int by = ry + 4;
                String id = e.item().toString();
                ui.button(g, bxp, by, bOne, 14, Component.m_237113_("1"), -18355, can, mx, my,
                        () -> screen.action((byte) 4, id, 0, 0L, 0));
                bxp += bOne + gap;
                if (!narrow) {
                    // Guards against a zero max stack size. The label never exceeds what is held
                    // and is at least 1: holding 10 of a 64-stack item shows "x10", and holding 0
                    // shows "x1".
                    int stackSize = Math.max(1, stack.m_41741_());
                    ui.button(g, bxp, by, bStack, 14,
                            Component.m_237113_("x" + Math.min(stackSize, Math.max(1, e.have()))),
                            -18355, can, mx, my,
                            () -> screen.action((byte) 4, id, 1, 0L, 0));
                    bxp += bStack + gap;
                }
                boolean allHover = ui.button(g, bxp, by, bAll, 14,
                        Component.m_237115_("evsatec.mining.ui.all"), -8586126, can, mx, my,
                        () -> screen.action((byte) 4, id, 2, 0L, 0));
                // Uses the hover state returned by the button to explain how many would be sold
                // and for how much, with the same min(have, remaining) rule as the row total.
                if (allHover && can) {
                    int n = Math.min(e.have(), e.remainingToday());
                    ui.tooltip(List.of(Component.m_237110_("evsatec.mining.ui.sell_all_tip",
                            n, MiningText.zeni(n * e.unitPrice()))));
                }
            }
        } finally {
            ui.unclip();
            g.m_280618_();
        }
        scroll.drawBar(g, x + w - 2, listY, listH);
    }
}
