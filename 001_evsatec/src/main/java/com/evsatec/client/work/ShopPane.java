/*
 * Renders the shop pane: update stores the latest shop data and keeps a valid selected category,
 * and render draws the discount badge, the category tabs and a scrolled, clipped list of the
 * offers in that category. Each row's buy button sends action 3 with the offer id and a quantity
 * of 1, or 5 while shift is held. Until the first update, render only shows the loading text. The
 * player's Zeni from WorkClient.status drives both the price colours and whether buying is
 * enabled, and tooltip builds the hover text for one offer.
 */
package com.evsatec.client.work;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.work.net.ShopDataS2C;
import com.evsatec.work.net.WorkStatusS2C;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Shop pane: every offer of the selected category, its price, and whether
 * (and why not) it can be bought. The price turns red when you cannot afford
 * it, and locked rows are dimmed.
 */
final class ShopPane {
    /**
     * Row height including the 2-pixel gap; each card is drawn ROW - 2 tall, and the same value is
     * the scroll step per wheel notch.
     */
    private static final int ROW = 30;

    private final WorkScreen screen;
    private final WorkWidgets.Scroll scroll = new WorkWidgets.Scroll();
    private ShopDataS2C data;
    /**
     * The empty string stands for no selection until update finds a category that is not in the
     * list and replaces it.
     */
    private String category = "";

    ShopPane(WorkScreen screen) { this.screen = screen; }

    /**
     * Expects non-null data. A category that is still listed is kept along with its scroll
     * position; otherwise the first category is chosen, or "" when there are none, and the scroll
     * is reset.
     */
    void update(ShopDataS2C data) {
        this.data = data;
        if (!data.categories.contains(category)) {
            category = data.categories.isEmpty() ? "" : data.categories.get(0);
            scroll.reset();
        }
    }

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

        // Discount badge, top-right.
        int discountW = 0;
        // Tiny float discounts below this threshold count as no discount, so no badge is drawn and
        // no width is reserved for it.
        if (data.discount > 0.0001f) {
            Component d = Component.m_237110_("evsatec.work.ui.discount", WorkText.pct(data.discount));
            discountW = font.m_92852_(d) + 8;
            GalaxyUi.pill(g, d, x + w - discountW, y + 2, 0xC0102A14, 0xFF7CFC72);
        }

        // ---- category tabs ----
        List<String> cats = data.categories;
        if (!cats.isEmpty()) {
            // Tabs share the width left of the badge with 3-pixel gaps and are clamped to 36–96
            // pixels; e.g. w = 300, no badge, 4 categories: avail = 294, (294 - 9) / 4 = 71. With
            // many categories the 36-pixel minimum can run past the available width.
            int avail = w - discountW - 6;
            int tw = Math.max(36, Math.min(96, (avail - (cats.size() - 1) * 3) / cats.size()));
            int tx = x;
            for (String c : cats) {
                String cat = c;
                ui.tab(g, tx, y, tw, 14, WorkText.category(c), c.equals(category), mx, my, () -> {
                    category = cat;
                    scroll.reset();
                });
                tx += tw + 3;
            }
        }

        // The offers are re-filtered by the selected category on every frame, so a tab click takes
        // effect on the next render.
        List<ShopDataS2C.Offer> offers = new ArrayList<>();
        for (ShopDataS2C.Offer o : data.offers) {
            if (o.category().equals(category)) offers.add(o);
        }

        int listY = y + 18;
        int listH = h - 18;
        if (offers.isEmpty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.work.ui.shop_empty"), x + w / 2, listY + listH / 2 - 4, 0xFF8A8AA0);
            return;
        }

        // Read the player's Zeni once for the colour decisions.
        WorkStatusS2C st = WorkClient.status();
        // With no status received yet, Zeni counts as 0, so every positive price shows red and its
        // buy button is disabled.
        long zeni = st == null ? 0 : st.zeni;

        scroll.setContent(offers.size() * ROW, listH);
        int off = scroll.offset();

        boolean narrow = w < 290;
        int buyW = narrow ? 40 : 52;
        int priceW = narrow ? 52 : 70;   // room for the status line under the price
        int rowW = w - 4;
        // Shift is read once per frame so the button label and the quantity sent agree for every
        // row.
        boolean shift = Screen.m_96638_();

        g.m_280588_(x, listY, x + w, listY + listH);
        ui.clip(listY, listY + listH);
        try {
            for (int i = 0; i < offers.size(); i++) {
                int ry = listY + i * ROW - off;
                // Rows lying wholly above or below the visible list are skipped; e.g. with listY =
                // 50 and off = 90, row 0 sits at ry = -40 and -40 + 30 < 50 skips it.
                if (ry + ROW < listY || ry > listY + listH) continue;
                ShopDataS2C.Offer o = offers.get(i);
                // The 2-pixel gap below the card does not count as hover, and ui.visible keeps
                // hover off rows scrolled out of the clip area.
                boolean hover = mx >= x && mx < x + rowW && my >= ry && my < ry + ROW - 2 && ui.visible(my);
                boolean locked = !o.canBuy();
                GalaxyUi.card(g, x, ry, rowW, ROW - 2,
                        hover ? 0xD0242438 : 0xC0181826,
                        locked ? 0x20FFFFFF : 0x40FFD86B);

                // A points bundle shows the TP badge; other offers show their
                // icon, with an arrow overlaid for boosts.
                int ix = x + 5;
                int iy = ry + 6;
                if ("tp".equals(o.type())) {
                    WorkWidgets.tpBadge(g, ix, iy, o.statPoints());
                } else {
                    ItemStack stack = WorkText.stack(o.icon(), "item".equals(o.type()) ? o.count() : 1);
                    // An offer whose icon resolves to an empty stack falls back to a placeholder
                    // item so the slot is never blank.
                    if (stack.m_41619_()) stack = new ItemStack(Items.f_42516_);
                    ui.item(g, stack, ix, iy, mx, my);
                    if ("boost".equals(o.type())) {
                        g.m_280168_().m_85836_();
                        try {
                            // Pushing the arrow forward in depth draws it over the item icon; the
                            // push/pop pair in try/finally keeps the pose stack balanced even if
                            // drawing throws.
                            g.m_280168_().m_252880_(0.0F, 0.0F, 250.0F);
                            g.m_280056_(font, "▲", ix + 10, iy + 9,
                                    ZeniHud.boostColor(o.boostType()), true);
                        } finally {
                            g.m_280168_().m_85849_();
                        }
                    }
                }

                int nameX = x + 26;
                int nameW = rowW - 26 - priceW - buyW - 10;
                GalaxyUi.clipped(g, WorkText.offerName(o), nameX, ry + 4, nameW,
                        locked ? 0xFF8A8AA0 : 0xFFF2F2F7);
                GalaxyUi.clipped(g, WorkText.offerDesc(o), nameX, ry + 15, nameW, 0xFF5A5A70);

                // Price column: current price, with the struck-through base
                // price above it when discounted.
                int pxp = x + rowW - buyW - 6 - priceW;
                // When discounted, the struck-through base price takes the top line and the
                // current price moves down from ry + 6 to ry + 11 to make room.
                boolean discounted = o.price() < o.basePrice();
                if (discounted) {
                    Component base = Component.m_237113_(WorkText.zeni(o.basePrice()))
                            .m_130940_(net.minecraft.ChatFormatting.STRIKETHROUGH);
                    g.m_280614_(font, base, pxp + 10, ry + 2, 0xFF5A5A70, false);
                }
                int priceY = discounted ? ry + 11 : ry + 6;
                GalaxyUi.zeni(g, o.price(), pxp, priceY, zeni >= o.price() ? 0xFFFFD54A : 0xFFFF5A5A);

                // Gate/limit status, drawn small under the price. The level
                // gate is recognised by the server's block key.
                Component state = null;
                int stateColor = 0xFF8A8AA0;
                // The level gate takes precedence over the daily limit, so a level-locked offer
                // never shows its purchase count here.
                if (ShopStates.LEVEL.equals(o.blockedKey())) {
                    state = Component.m_237110_("evsatec.work.ui.need_level", o.minLevel());
                    stateColor = 0xFFFF5A5A;
                } else if (o.dailyLimit() > 0) {
                    state = Component.m_237110_("evsatec.work.ui.today", o.bought(), o.dailyLimit());
                    stateColor = o.remainingToday() > 0 ? 0xFF8A8AA0 : 0xFFFF5A5A;
                }
                if (state != null) {
                    g.m_280168_().m_85836_();
                    try {
                        // Translating to the target spot first and then scaling by 0.75 lets the
                        // text be drawn at 0,0 and still land under the price, at three-quarter
                        // size.
                        g.m_280168_().m_252880_(pxp, priceY + 10, 0);
                        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
                        g.m_280614_(font, state, 0, 0, stateColor, false);
                    } finally {
                        g.m_280168_().m_85849_();
                    }
                }

                // Buy button. Holding shift buys five; the label reflects it.
                int qty = shift ? 5 : 1;
                // Buying needs an unlocked offer and enough Zeni for one unit, even when shift
                // asks for five.
                boolean can = !locked && zeni >= o.price();
                Component label = Component.m_237115_(shift ? "evsatec.work.ui.buy5" : "evsatec.work.ui.buy");
                boolean buyHover = ui.button(g, x + rowW - buyW - 3, ry + 7, buyW, 14, label,
                        0xFFFFB84D, can, mx, my,
                        () -> screen.action((byte) 3, o.id(), qty));

                // The tooltip shows over the icon, name and price area or over the buy button
                // itself, but not in the strip between them.
                if (hover && (buyHover || mx < x + rowW - buyW - 6)) {
                    ui.tooltip(tooltip(o, zeni));
                }
            }
        } finally {
            ui.unclip();
            g.m_280618_();
        }

        scroll.drawBar(g, x + w - 2, listY, listH);
    }

    /**
     * Builds the lines from name and description through type-specific details, price, level and
     * daily limit, ending with one status line.
     */
    private static List<Component> tooltip(ShopDataS2C.Offer o, long zeni) {
        List<Component> lines = new ArrayList<>();
        lines.add(GalaxyUi.bold(WorkText.offerName(o)).m_130940_(net.minecraft.ChatFormatting.GOLD));
        lines.add(WorkText.offerDesc(o).m_130940_(net.minecraft.ChatFormatting.GRAY));
        if ("tp".equals(o.type()) && o.tp() > 0) {
            lines.add(Component.m_237110_("evsatec.work.ui.tp_gives",
                    WorkText.zeni(o.tp()), o.statPoints())
                    .m_130940_(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        }
        if ("boost".equals(o.type())) {
            lines.add(Component.m_237115_("evsatec.work.ui.boost_rules")
                    .m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
        }
        lines.add(Component.m_237110_("evsatec.work.ui.price_line", WorkText.zeni(o.price()))
                .m_130940_(zeni >= o.price() ? net.minecraft.ChatFormatting.YELLOW : net.minecraft.ChatFormatting.RED));
        if (o.minLevel() > 1) {
            lines.add(Component.m_237110_("evsatec.work.ui.min_level", o.minLevel()).m_130940_(net.minecraft.ChatFormatting.GRAY));
        }
        if (o.dailyLimit() > 0) {
            lines.add(Component.m_237110_("evsatec.work.ui.daily_limit", o.bought(), o.dailyLimit())
                    .m_130940_(net.minecraft.ChatFormatting.GRAY));
        }
        // Exactly one status line is added: the server's block reason, passed the minimum level as
        // its argument, else a lack of Zeni, else the shift hint.
        if (!o.canBuy()) {
            // The blocked key is the translation key of the reason the server sent.
            lines.add(Component.m_237110_(o.blockedKey(), o.minLevel()).m_130940_(net.minecraft.ChatFormatting.RED));
        } else if (zeni < o.price()) {
            lines.add(Component.m_237115_("evsatec.work.notice.no_zeni").m_130940_(net.minecraft.ChatFormatting.RED));
        } else {
            lines.add(Component.m_237115_("evsatec.work.ui.shift_hint").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    /** Server block keys the shop uses for "browse but cannot buy". */
    static final class ShopStates {
        static final String LEVEL = "evsatec.work.shop.blocked.level";
        private ShopStates() {}
    }
}
