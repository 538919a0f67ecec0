/*
 * Draws the gem shop tab of the roster screen. It shows a balance header, then a scrolling list
 * with these sections: offers grouped as boost, contract and patrol; worker objectives that can be
 * skipped; downed workers that can be revived; and a training hint. While laying rows out, draw
 * measures the total content height into content, and the next frame hands that height to the
 * scroll widget. Every purchase needs two clicks: a string key is armed with screen.armed and
 * checked with screen.confirm before screen.buy sends it. Remaining times come from screen.left
 * and are formatted by clock.
 */
package com.evsatec.client.guildworks;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.guildworks.WorkSkill;
import com.evsatec.guildworks.net.GwRosterViewS2C;
import com.evsatec.guildworks.net.GwViews;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

final class RosterGemTab {
    /**
     * The index into this array is an offer's group number. Group 0 is the boost group that
     * boosted and boostLine look for, and offers whose group falls outside 0 to 2 are never drawn.
     */
    private static final String[] GROUPS = {"evsatec.gw.ui.gems.group.boost",
            "evsatec.gw.ui.gems.group.contract", "evsatec.gw.ui.gems.group.patrol"};
    /**
     * Height of one offer card; each card and row advances the layout by its height plus a 2 pixel
     * gap.
     */
    private static final int OFFER_H = 34;
    private static final int ROW_H = 24;

    private final RosterScreen screen;
    private final GwWidgets.Scroll scroll;
    /**
     * Content height measured by the previous draw. It starts at 0, so the very first frame has
     * nothing to scroll.
     */
    private int content;

    RosterGemTab(RosterScreen screen) {
        this.screen = screen;
        this.scroll = screen.ui.newScroll();
    }

    /**
     * Negative input is clamped to zero, and hours appear only when nonzero, e.g. 3725 gives h=1,
     * m=2 and "1:02:05", while 125 gives "2:05". Locale.ROOT keeps the digits fixed across
     * locales.
     */
    static String clock(int secs) {
        int s = Math.max(0, secs);
        int h = s / 3600, m = (s % 3600) / 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", m, s % 60);
    }

    /**
     * True only when gems are enabled and some group 0 offer still has time left according to
     * screen.left.
     */
    boolean boosted() {
        GwRosterViewS2C view = screen.view();
        if (!view.gemsEnabled) {
            return false;
        }
        for (GwRosterViewS2C.GemOffer gem : view.offers) {
            if (gem.group() == 0 && screen.left(gem.secondsLeft()) > 0) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    Component boostLine() {
        GwRosterViewS2C view = screen.view();
        if (!view.gemsEnabled) {
            return null;
        }
        for (GwRosterViewS2C.GemOffer gem : view.offers) {
            if (gem.group() == 0) {
                int left = screen.left(gem.secondsLeft());
                if (left > 0) {
                    return gem.name().m_6881_().m_7220_(Component.m_237113_(" · " + clock(left)));
                }
            }
        }
        return null;
    }

    /**
     * The scroll area and content are set before offset is read, and the clip opened here is
     * closed near the end, so rows drawn in between are confined to the list band.
     */
    void draw(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        GwRosterViewS2C view = screen.view();
        Font font = GalaxyUi.font();

        MutableComponent bal = Component.m_237110_("evsatec.gw.ui.gems.balance",
                Component.m_237113_(RosterFile.gems(view.gems))
                        .m_130938_(style -> style.m_178520_(0xC68CFF)), view.currency);
        g.m_280614_(font, bal, x, y + 3, 0xFFF2F2F7, true);
        // Any offer priced below its base price marks a discount, which shows the VIP label
        // right-aligned on the header line.
        boolean vip = false;
        for (GwRosterViewS2C.GemOffer offer : view.offers) {
            if (offer.price() < offer.basePrice()) {
                vip = true;
            }
        }
        if (vip) {
            Component vipText = Component.m_237115_("evsatec.gw.ui.gems.vip");
            g.m_280614_(font, vipText, x + w - font.m_92852_(vipText), y + 3, 0xFF7CFC72, true);
        }

        // The list starts 16 pixels below y, leaving room for the balance line.
        int top = y + 16, bh = h - 16;
        scroll.area(x, top, w, bh);
        // The height passed here is the one measured by the previous frame, because this frame's
        // height is only known after the loop below.
        scroll.setContent(content, bh);
        int off = scroll.offset();
        g.m_280588_(x, top, x + w, top + bh);
        // Limits the ui helper to the same vertical band that the graphics scissor uses.
        screen.ui.clip(top, top + bh);
        // cy is a screen position: content position minus the scroll offset.
        int cy = top - off;
        // Five pixels are kept free on the right for the scrollbar drawn at x + w - 2.
        int cw = w - 5;

        // A group without offers is skipped whole, including its title.
        for (int grp = 0; grp < GROUPS.length; grp++) {
            boolean any = false;
            for (GwRosterViewS2C.GemOffer offer : view.offers) {
                if (offer.group() == grp) {
                    any = true;
                }
            }
            if (!any) {
                continue;
            }
            cy += screen.sectionTitle(g, Component.m_237115_(GROUPS[grp]), x, cy, cw, 0xFFC68CFF);
            for (GwRosterViewS2C.GemOffer offer : view.offers) {
                if (offer.group() != grp) {
                    continue;
                }
                // Only rows overlapping the visible band are drawn, but cy advances for every row
                // so the measured height covers all of them. E.g. with top=100, a card at cy=70
                // ends at 104 and is still drawn, partly clipped.
                if (cy + OFFER_H >= top && cy <= top + bh) {
                    offer(g, offer, x, cy, cw, mx, my);
                }
                cy += OFFER_H + 2;
            }
            cy += 2;
        }

        boolean goals = false;
        for (GwRosterViewS2C.WorkerExtra extra : view.extras) {
            if (!extra.objectives().isEmpty()) {
                goals = true;
            }
        }
        if (goals) {
            cy += screen.sectionTitle(g, Component.m_237115_("evsatec.gw.ui.gems.group.goals"), x, cy, cw, 0xFFFFD54A);
            // Objective rows follow the order of view.workers, and a worker with no extra entry
            // gets no row.
            for (GwViews.WorkerCard card : view.workers) {
                GwRosterViewS2C.WorkerExtra extra = view.extra(card.id());
                if (extra == null) {
                    continue;
                }
                for (GwRosterViewS2C.ObjectiveLine line : extra.objectives()) {
                    if (cy + ROW_H >= top && cy <= top + bh) {
                        goalRow(g, card, line, x, cy, cw, mx, my);
                    }
                    cy += ROW_H + 2;
                }
            }
            cy += 2;
        }

        boolean downed = false;
        for (GwViews.WorkerCard card : view.workers) {
            GwRosterViewS2C.WorkerExtra extra = view.extra(card.id());
            // A worker counts here only in state 4 with extra data and a positive revive price,
            // and the listing below repeats the same test.
            if (card.state() == 4 && extra != null && extra.reviveGems() > 0) {
                downed = true;
            }
        }
        if (downed) {
            cy += screen.sectionTitle(g, Component.m_237115_("evsatec.gw.ui.gems.group.downed"), x, cy, cw, 0xFFFF5A5A);
            for (GwViews.WorkerCard card : view.workers) {
                GwRosterViewS2C.WorkerExtra extra = view.extra(card.id());
                if (card.state() != 4 || extra == null || extra.reviveGems() <= 0) {
                    continue;
                }
                if (cy + ROW_H >= top && cy <= top + bh) {
                    downedRow(g, card, extra, x, cy, cw, mx, my);
                }
                cy += ROW_H + 2;
            }
            cy += 2;
        }

        // The training group is only a hint, shown when some skill has a gem price.
        boolean train = false;
        for (GwRosterViewS2C.WorkerExtra extra : view.extras) {
            for (long price : extra.trainGems()) {
                if (price > 0) {
                    train = true;
                }
            }
        }
        // This section is text only and has no buttons.
        if (train) {
            cy += screen.sectionTitle(g, Component.m_237115_("evsatec.gw.ui.gems.group.train"), x, cy, cw, 0xFFC68CFF);
            Component line = Component.m_237115_("evsatec.gw.ui.gems.train_hint");
            cy += GalaxyUi.wrapped(g, line, x, cy, cw, 0xFF8A8AA0) + 4;
        }

        // The empty message shows only when all four sections are absent.
        if (view.offers.isEmpty() && !goals && !downed && !train) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.gw.ui.gems.none"), x + w / 2, top + bh / 2 - 4, 0xFF5A5A70);
        }
        screen.ui.unclip();
        g.m_280618_();
        // Turns the final screen position back into content height, e.g. top=100, off=30 and final
        // cy=350 give content=280.
        content = cy + off - top;
        scroll.drawBar(g, x + w - 2, top, bh);
    }

    @Nullable
    private Component status(GwRosterViewS2C.GemOffer offer) {
        // A running timer wins over a waiting timer, which wins over the server's status text.
        // Empty server text yields null, so no third line is drawn.
        int run = screen.left(offer.secondsLeft());
        if (run > 0) {
            return Component.m_237110_("evsatec.gw.ui.gems.active", clock(run)).m_130940_(ChatFormatting.GREEN);
        }
        int wait = screen.left(offer.waitSeconds());
        if (wait > 0) {
            return Component.m_237110_("evsatec.gw.ui.gems.waiting", clock(wait))
                    .m_130940_(ChatFormatting.GRAY);
        }
        return offer.status().getString().isEmpty() ? null : offer.status();
    }

    private void offer(GuiGraphics g, GwRosterViewS2C.GemOffer offer, int x, int y, int w, int mx, int my) {
        Font font = GalaxyUi.font();
        GwRosterViewS2C view = screen.view();
        // The server's can flag disables the buy button and dims the border from 0.60 to 0.25.
        boolean can = offer.can();
        int run = screen.left(offer.secondsLeft());
        // The border turns green while the offer is running, and a thin gradient along the top
        // edge marks it further.
        GalaxyUi.card(g, x, y, w, OFFER_H, 0xC0181826, GalaxyColors.fade(run > 0 ? 0xFF7CFC72 : 0xFFC68CFF, can ? 0.60f : 0.25f));
        if (run > 0) {
            GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2, GalaxyColors.fade(0xFF7CFC72, 0.10f), 0xFF7CFC72);
        }
        screen.ui.item(g, offer.icon(), x + 6, y + 9, mx, my);

        // From the right edge: a 58 pixel button, then a 64 pixel price column. The text starts
        // after the icon at x + 28.
        int tx = x + 28, btnW = 58, priceW = 64;
        // E.g. w=300 gives 300-28-58-64-10 = 140. The width is never below 20, even when the card
        // is narrow.
        int textW = Math.max(20, w - (tx - x) - btnW - priceW - 10);
        GalaxyUi.clipped(g, GalaxyUi.bold(offer.name()), tx, y + 3, textW, 0xFFFFFFFF);
        GalaxyUi.clipped(g, offer.desc(), tx, y + 13, textW, 0xFF8A8AA0);
        Component status = status(offer);
        if (status != null) {
            GalaxyUi.clipped(g, status, tx, y + 23, textW, 0xFFF2F2F7);
        }
        if (screen.ui.over(mx, my, tx, y, textW, OFFER_H)) {
            List<Component> tip = new ArrayList<>();
            tip.add(offer.name());
            tip.add(offer.desc().m_6881_().m_130940_(ChatFormatting.GRAY));
            if (status != null) {
                tip.add(status);
            }
            screen.ui.tooltip(tip);
        }

        // The price is right-aligned just left of the button and turns red when the balance is
        // short.
        int px = x + w - btnW - 10;
        String price = RosterFile.gems(offer.price());
        g.m_280056_(font, price, px - font.m_92895_(price), y + 13,
                view.gems >= offer.price() ? 0xFFC68CFF : 0xFFFF5A5A, true);
        // When discounted, the base price is drawn struck through above the current price.
        if (offer.price() < offer.basePrice()) {
            Component base = Component.m_237113_(RosterFile.gems(offer.basePrice()))
                    .m_130940_(ChatFormatting.STRIKETHROUGH);
            g.m_280614_(font, base, px - font.m_92852_(base), y + 3, 0xFF5A5A70, true);
        }
        // The first click arms this key, which switches the label and color. The purchase fires
        // only when screen.confirm(key) returns true.
        String key = "offer:" + offer.key();
        boolean armed = screen.armed(key);
        Component label = Component.m_237115_(armed ? "evsatec.gw.ui.gems.confirm" : "evsatec.gw.ui.gems.buy");
        // When the button call returns true, a tooltip is shown: the server's reason if the offer
        // is blocked and a reason is given, otherwise the click hint with the price.
        if (screen.ui.button(g, x + w - btnW - 4, y + 10, btnW, 14, label,
                armed ? 0xFFFFD54A : 0xFFC68CFF, can, mx, my, () -> {
                    if (screen.confirm(key)) {
                        // Offer purchases carry no worker, with skill and level passed as 0.
                        screen.buy(offer.key(), null, 0, offer.price(), 0);
                    }
                })) {
            List<Component> tip = new ArrayList<>();
            if (!can && !offer.why().getString().isEmpty()) {
                tip.add(offer.why().m_6881_().m_130940_(ChatFormatting.RED));
            } else {
                tip.add(Component.m_237110_(armed ? "evsatec.gw.ui.gems.click_confirm" : "evsatec.gw.ui.gems.two_clicks",
                        RosterFile.gems(offer.price())));
            }
            screen.ui.tooltip(tip);
        }
    }

    private void goalRow(GuiGraphics g, GwViews.WorkerCard card, GwRosterViewS2C.ObjectiveLine line,
                         int x, int y, int w, int mx, int my) {
        GwRosterViewS2C view = screen.view();
        WorkSkill skill = WorkSkill.byOrdinal(line.skill());
        int btnW = 84;
        // The hover and click area stops short of the button column, so a click on the skip button
        // does not also focus the worker.
        boolean hover = screen.ui.over(mx, my, x, y, w - btnW - 6, ROW_H);
        GalaxyUi.card(g, x, y, w, ROW_H, hover ? 0xD0242438 : 0xC0181826, GalaxyColors.fade(0xFFFFD54A, 0.35f));

        GwWidgets.face(g, card.skin(), x + 4, y + 4, 16, 0xFFFFD54A);

        int tx = x + 25, tw = w - (tx - x) - btnW - 8;
        MutableComponent head = Component.m_237113_(card.name() + " · ")
                .m_7220_(Component.m_237115_(skill.nameKey())
                        .m_130946_(" " + line.level())
                        .m_130938_(style -> style.m_178520_(skill.color() & 0xFFFFFF)));
        GalaxyUi.clipped(g, head, tx, y + 3, tw, 0xFFFFFFFF);
        MutableComponent body = line.text().m_6881_()
                .m_7220_(Component.m_237113_("  " + GwWidgets.full(line.have()) + "/" + GwWidgets.full(line.need())));
        GalaxyUi.clipped(g, body, tx, y + 13, tw, 0xFF8A8AA0);
        if (hover) {
            screen.ui.tooltip(List.of(head.m_6881_(), line.text(),
                    Component.m_237115_("evsatec.gw.ui.gems.open_file").m_130940_(ChatFormatting.GRAY)));
        }
        // Clicking the row body opens that worker's file through screen.focus.
        screen.ui.hit(x, y, w - btnW - 6, ROW_H, 0, () -> screen.focus(card.id()));

        // No skip button unless the server quotes a gem price for it.
        if (line.skipGems() <= 0) {
            return;
        }
        // The key holds both worker and skill, so skip buttons on different rows arm separately.
        String key = "skip:" + card.id() + ":" + line.skill();
        boolean armed = screen.armed(key);
        // Price, skill and level are copied into locals captured by the click action, so the
        // request sends this frame's values.
        long price = line.skipGems();
        int skill0 = line.skill();
        int level0 = line.level();
        Component label = armed
                ? Component.m_237115_("evsatec.gw.ui.gems.confirm")
                : Component.m_237110_("evsatec.gw.ui.goal.skip", RosterFile.gems(price));
        if (screen.ui.button(g, x + w - btnW - 4, y + 5, btnW, 14, label,
                armed ? 0xFFFFD54A : 0xFFC68CFF, view.gems >= price, mx, my, () -> {
                    if (screen.confirm(key)) {
                        screen.buy("skip", card.id(), skill0, price, level0);
                    }
                })) {
            screen.ui.tooltip(List.of(
                    Component.m_237110_("evsatec.gw.ui.goal.skip_tip", line.level()),
                    Component.m_237110_(view.gems >= price
                            ? (armed ? "evsatec.gw.ui.gems.click_confirm" : "evsatec.gw.ui.gems.two_clicks")
                            : "evsatec.gw.ui.gems.short", RosterFile.gems(price))
                            .m_130940_(ChatFormatting.GRAY)));
        }
    }

    private void downedRow(GuiGraphics g, GwViews.WorkerCard card, GwRosterViewS2C.WorkerExtra extra,
                           int x, int y, int w, int mx, int my) {
        GwRosterViewS2C view = screen.view();
        int btnW = 84;
        boolean hover = screen.ui.over(mx, my, x, y, w - btnW - 6, ROW_H);
        GalaxyUi.card(g, x, y, w, ROW_H, hover ? 0xD0242438 : 0xC0181826, GalaxyColors.fade(0xFFFF5A5A, 0.40f));
        GwWidgets.face(g, card.skin(), x + 4, y + 4, 16, 0xFFFF5A5A);
        // A translucent dark red overlay over the face marks the worker as downed.
        g.m_280509_(x + 4, y + 4, x + 20, y + 20, 0x90400000);

        int tx = x + 25, tw = w - (tx - x) - btnW - 8;
        GalaxyUi.clipped(g, Component.m_237113_(card.name()).m_7220_(Component.m_237113_(" · ")).m_7220_(card.rank()),
                tx, y + 3, tw, 0xFFFFFFFF);
        MutableComponent need = Component.m_237115_("evsatec.gw.ui.gems.revive_items");
        boolean first = true;
        // Options are joined by the localized "or" and items within one option by " + ". E.g.
        // options [2 A, 1 B] and [5 C] render as "2 × A + 1 × B or 5 × C" after the label.
        for (GwRosterViewS2C.ReviveOption option : extra.revive()) {
            if (!first) {
                need.m_7220_(Component.m_237113_(" ")).m_7220_(Component.m_237115_("evsatec.gw.ui.or"))
                        .m_7220_(Component.m_237113_(" "));
            }
            first = false;
            boolean firstItem = true;
            for (GwViews.Need item : option.items()) {
                if (!firstItem) {
                    need.m_7220_(Component.m_237113_(" + "));
                }
                firstItem = false;
                need.m_7220_(Component.m_237113_(item.need() + " × ")).m_7220_(item.stack().m_41786_());
            }
        }
        GalaxyUi.clipped(g, need, tx, y + 13, tw, 0xFF8A8AA0);
        if (hover) {
            screen.ui.tooltip(List.of(need.m_6881_(),
                    Component.m_237115_("evsatec.gw.ui.gems.open_file").m_130940_(ChatFormatting.GRAY)));
        }
        screen.ui.hit(x, y, w - btnW - 6, ROW_H, 0, () -> screen.focus(card.id()));

        // One revive key per worker, so arming one row does not arm another.
        String key = "revive:" + card.id();
        boolean armed = screen.armed(key);
        long price = extra.reviveGems();
        Component label = armed
                ? Component.m_237115_("evsatec.gw.ui.gems.confirm")
                : Component.m_237110_("evsatec.gw.ui.gems.revive_short", RosterFile.gems(price));
        if (screen.ui.button(g, x + w - btnW - 4, y + 5, btnW, 14, label,
                armed ? 0xFFFFD54A : 0xFFC68CFF, view.gems >= price, mx, my, () -> {
                    if (screen.confirm(key)) {
                        // Revive requests pass the worker id and price, with skill and level as 0.
                        screen.buy("revive", card.id(), 0, price, 0);
                    }
                })) {
            screen.ui.tooltip(List.of(Component.m_237110_(view.gems >= price
                    ? (armed ? "evsatec.gw.ui.gems.click_confirm" : "evsatec.gw.ui.gems.two_clicks")
                    : "evsatec.gw.ui.gems.short", RosterFile.gems(price))));
        }
    }
}
