/*
 * Renders the shop tab of the miner screen. The header shows the rotation countdown and the
 * player's gem count from the local inventory, followed by a scrolled list of offer cards. Each
 * card is drawn by row, which uses name for the title and tooltip for the hover details. Colours
 * and the enabled state of the buy button come from the offer's tier, rare and featured flags and
 * from the player's level, zeni and gems. A buy sends action 6 with the offer id, quantity 1 and
 * the expected zeni and gem prices.
 */
package com.evsatec.client.mining;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.mining.net.MinerDataS2C;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The shop tab: the rotating offers as cards (icon, name, tags, stock, zeni + gems price and a
 * buy button). Offers the player cannot afford or is too low-level for are greyed out.
 */
final class MinerShopPane {

    /**
     * Row pitch in pixels; cards are two pixels shorter, which leaves a gap between rows.
     */
    private static final int ROW = 32;

    private final MinerScreen screen;
    private final MiningWidgets.Scroll scroll = new MiningWidgets.Scroll();

    MinerShopPane(MinerScreen screen) {
        this.screen = screen;
    }

    boolean scrolled(double delta) {
        scroll.scroll(delta, ROW);
        return true;
    }

    /**
     * Reads its data from the screen argument, while the buy button and read-only check in row use
     * the screen field.
     */
    void render(GuiGraphics g, MinerScreen screen, int x, int y, int w, int h,
            int mx, int my, MiningWidgets ui) {
        Font font = GalaxyUi.font();
        MinerDataS2C data = screen.data();
        Item gemItem = MiningText.item(data.gemItem);
        // When the gem item resolves to air, there is no icon and the gem count stays 0. In that
        // case the header and price column omit gems, and any gem price can't be met.
        ItemStack gemIcon = gemItem == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(gemItem);
        Minecraft mc = Minecraft.m_91087_();
        int gems = mc.f_91074_ != null && gemItem != Items.f_41852_
                ? mc.f_91074_.m_150109_().m_18947_(gemItem) : 0;

        // Header: rotation countdown + your gem count (right side).
        Component countdown = Component.m_237110_("evsatec.mining.ui.rotation",
                MiningText.time(screen.shopSecondsLeft()));
        int gemsW = 0;
        if (!gemIcon.m_41619_()) {
            String gt = Numbers.compact(gems);
            // Reserves 18 px for the icon plus the count's text width, so the countdown is clipped
            // to the space left of it.
            gemsW = 18 + font.m_92895_(gt);
            ui.item(g, gemIcon, x + w - gemsW - 2, y - 1, mx, my);
            g.m_280056_(font, gt, x + w - font.m_92895_(gt) - 2, y + 4, -3764993, true);
        }
        GalaxyUi.clipped(g, countdown, x, y + 4, w - gemsW - 8, -7697760);

        int listY = y + 17;
        int listH = h - 17;
        List<MinerDataS2C.Offer> offers = data.offers;
        if (offers.isEmpty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.mining.ui.shop_empty"),
                    x + w / 2, listY + listH / 2 - 4, -7697760);
            return;
        }

        // Content height is offers × 32; the scroll then clamps its offset to the visible height.
        scroll.setContent(offers.size() * ROW, listH);
        int off = scroll.offset();
        int rowW = w - 4;
        int buyW = 50;
        int priceW = 62;
        g.m_280588_(x, listY, x + w, listY + listH);
        ui.clip(listY, listY + listH);
        try {
            for (int i = 0; i < offers.size(); i++) {
                int ry = listY + i * ROW - off;
                // Rows fully above or below the list area are skipped; partly visible ones are
                // drawn and clipped.
                if (ry + ROW < listY || ry > listY + listH) {
                    continue;
                }
                MinerDataS2C.Offer o = offers.get(i);
                row(g, data, o, gemIcon, gems, x, ry, rowW, buyW, priceW, mx, my, ui);
            }
        } finally {
            // Undoes both clip steps even if a row throws, so later drawing is not clipped.
            ui.unclip();
            g.m_280618_();
        }
        scroll.drawBar(g, x + w - 2, listY, listH);
    }

    private void row(GuiGraphics g, MinerDataS2C data, MinerDataS2C.Offer o, ItemStack gemIcon,
            int gems, int x, int ry, int rowW, int buyW, int priceW, int mx, int my,
            MiningWidgets ui) {
        Font font = GalaxyUi.font();
        boolean hover = ui.over(mx, my, x, ry, rowW, ROW - 2);
        // Colour priority is tier first, then rare, then a default. The border uses gold for
        // featured offers; otherwise it uses the accent faded to 0.55 for tier or rare offers and
        // 0.35 for the rest.
        int accent = o.tier() > 0 ? MiningText.tierColor(o.tier())
                : o.rare() ? -3764993 : 1627389951;
        int border = o.featured() ? -18355 : GalaxyColors.fade(accent, o.tier() > 0 || o.rare() ? 0.55F : 0.35F);
        GalaxyUi.card(g, x, ry, rowW, ROW - 2, hover ? -802937800 : -1072162778, border);
        if (o.featured()) {
            // Glow along the top edge that fades out.
            GalaxyUi.hGradient(g, x + 1, ry + 1, x + rowW / 2, ry + 2, -18355,
                    GalaxyColors.fade(-18355, 0F));
        }

        ItemStack icon = MiningText.stack(o.icon(), 1);
        // Only single-item offers show a count; bundles show one icon. A single stack of 128 shows
        // 64 on the icon, but the name says 128.
        int count = o.contents().size() == 1 ? o.contents().get(0).count() : 1;
        if (count > 1 && !icon.m_41619_()) {
            icon.m_41764_(Math.min(64, count));
        }
        ui.item(g, icon, x + 5, ry + 7, mx, my);

        int nameX = x + 26;
        // The price column starts left of the buy button. At w = 300, rightX = x + 296 - 50 - 6 -
        // 62 = x + 178, which leaves the name 178 - 26 - 4 = 148 px.
        int rightX = x + rowW - buyW - 6 - priceW;
        int nameW = rightX - nameX - 4;
        Component name = o.featured() ? GalaxyUi.bold(name(o)) : name(o);
        GalaxyUi.clipped(g, name, nameX, ry + 4, nameW, -855305);

        // Tag row: featured/rare/tier pills, stock, and why a buy is locked.
        int tx = nameX;
        int ty = ry + 16;
        if (o.featured()) {
            tx += GalaxyUi.pill(g, Component.m_237115_("evsatec.mining.ui.featured"),
                    tx, ty, -1069929976, -18355) + 3;
        }
        // Tier and rare pills are mutually exclusive because rare requires tier 0. Each pill is
        // added only if at least 40 px remain before the price column.
        if (o.tier() > 0 && tx + 40 < rightX) {
            tx += GalaxyUi.pill(g, Component.m_237110_("evsatec.mining.ui.tier", MiningText.roman(o.tier())),
                    tx, ty, -1072689128, MiningText.tierColor(o.tier())) + 3;
        }
        if (o.rare() && o.tier() == 0 && tx + 40 < rightX) {
            tx += GalaxyUi.pill(g, Component.m_237115_("evsatec.mining.ui.rare"),
                    tx, ty, -1071640528, -3764993) + 3;
        }
        int left = o.left();
        boolean levelOk = data.job.level() >= o.minLevel();
        // The stock line shows the most blocking reason: a missing level first, then sold out,
        // then the remaining count out of the total stock.
        Component stock = !levelOk
                ? Component.m_237110_("evsatec.mining.ui.need_level_short", o.minLevel())
                        .m_130940_(ChatFormatting.RED)
                : left <= 0
                        ? Component.m_237115_("evsatec.mining.ui.sold_out").m_130940_(ChatFormatting.RED)
                        : Component.m_237110_("evsatec.mining.ui.stock", left, o.stock())
                                .m_130940_(ChatFormatting.GRAY);
        if (tx < rightX - 10) {
            GalaxyUi.clipped(g, stock, tx, ty + 2, rightX - tx - 4, -7697760);
        }

        // Price column: zeni on top (gold), gems below (violet) when the offer asks for them.
        boolean zeniOk = data.zeni >= o.zeni();
        // An offer with no gem price always passes the gem check.
        boolean gemsOk = o.gems() <= 0 || gems >= o.gems();
        // Without a gem price, the zeni price moves down to sit in the middle of the row.
        GalaxyUi.zeni(g, o.zeni(), rightX, ry + (o.gems() > 0 ? 4 : 10), zeniOk ? -10934 : -42406);
        if (o.gems() > 0 && !gemIcon.m_41619_()) {
            // The pose is pushed and then popped in finally, so the half-size gem icon's translate
            // and scale don't leak into later drawing.
            g.m_280168_().m_85836_();
            try {
                g.m_280168_().m_252880_(rightX, ry + 15, 0.0F);
                g.m_280168_().m_85841_(0.5F, 0.5F, 1F);
                g.m_280480_(gemIcon, 0, 0);
            } finally {
                g.m_280168_().m_85849_();
            }
            g.m_280056_(font, "x" + o.gems(), rightX + 10, ry + 16,
                    gemsOk ? -3764993 : -42406, true);
        }

        // Buying requires stock left, enough level, zeni and gems, and a screen that is not
        // read-only.
        boolean can = left > 0 && levelOk && zeniOk && gemsOk && !screen.readOnly();
        boolean buyHover = ui.button(g, x + rowW - buyW - 3, ry + 7, buyW, 16,
                Component.m_237115_("evsatec.mining.ui.buy"), -8586126, can, mx, my,
                () -> screen.action((byte) 6, o.id(), 1, o.zeni(), o.gems()));
        // Shows the details when over the buy button, or anywhere on the card except the item
        // icon's 16-pixel square.
        if (buyHover || hover && !ui.over(mx, my, x + 5, ry + 7, 16, 16)) {
            ui.tooltip(tooltip(o, levelOk, zeniOk, gemsOk, data));
        }
    }

    private MutableComponent name(MinerDataS2C.Offer o) {
        // A set with a name key is titled by that key; otherwise the icon item's name is used,
        // with a count prefix when a single content stack holds more than one.
        if ("set".equals(o.kind()) && !o.nameKey().isEmpty()) {
            return Component.m_237110_("evsatec.mining.ui.set_name", MiningText.of(o.nameKey()));
        }
        Component item = MiningText.itemName(o.icon());
        int count = o.contents().size() == 1 ? o.contents().get(0).count() : 1;
        return count > 1 ? Component.m_237110_("evsatec.mining.ui.item_count", count, item) : item.m_6881_();
    }

    private List<Component> tooltip(MinerDataS2C.Offer o, boolean levelOk, boolean zeniOk, boolean gemsOk,
            MinerDataS2C data) {
        List<Component> lines = new ArrayList<>();
        lines.add(name(o).m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237115_("evsatec.mining.ui.kind." + o.kind())
                .m_130940_(ChatFormatting.DARK_AQUA));
        // Lists the contents for bundles and for every set, even a set with a single item.
        if (o.contents().size() > 1 || "set".equals(o.kind())) {
            lines.add(Component.m_237115_("evsatec.mining.ui.contents").m_130940_(ChatFormatting.GRAY));
            for (MinerDataS2C.Stack s : o.contents()) {
                lines.add(Component.m_237113_(" • ").m_7220_(MiningText.itemName(s.item()))
                        .m_130940_(ChatFormatting.WHITE));
            }
        }
        if (!levelOk) {
            lines.add(Component.m_237110_("evsatec.mining.ui.need_level_short", o.minLevel())
                    .m_130940_(ChatFormatting.RED));
        }
        if (!zeniOk) {
            // Shows the shortfall, never below zero: an offer costing 1500 with 1200 held reports
            // 300 missing.
            lines.add(Component.m_237110_("evsatec.mining.ui.missing_zeni",
                    Numbers.full(Math.max(0L, o.zeni() - data.zeni))).m_130940_(ChatFormatting.RED));
        }
        if (!gemsOk) {
            lines.add(Component.m_237110_("evsatec.mining.ui.missing_gems", o.gems(),
                    MiningText.itemName(data.gemItem)).m_130940_(ChatFormatting.RED));
        }
        lines.add(Component.m_237110_("evsatec.mining.ui.stock_tip", o.left(), o.stock())
                .m_130940_(ChatFormatting.DARK_GRAY));
        return lines;
    }
}
