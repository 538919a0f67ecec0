/*
 * Shows a cooking station to the player from the latest server snapshot: a recipe list on the
 * left, and on the right the selected recipe's details above a kitchen strip with the cook, the
 * order queue and finished output. accept swaps in each new snapshot but leaves the selected
 * recipe id, order count and scroll offsets alone, so the view stays put between updates. Each
 * button sends an action code to the server with the recipe id, a count or fish flag and the
 * station position. The fish toggle is static, so every station screen shares it.
 */
package com.evsatec.client.guildworks;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.guildworks.GuildWorks;
import com.evsatec.guildworks.Profession;
import com.evsatec.guildworks.net.GwActionC2S;
import com.evsatec.guildworks.net.GwStationViewS2C;
import com.evsatec.guildworks.net.GwViews;
import com.evsatec.util.GalaxyColors;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Station interface: recipe-driven cooking, the cook's status card, and a cook order queue. */
class StationScreen extends GwScreen {

    /**
     * Latest snapshot, replaced whole by accept; all drawing reads from it.
     */
    private GwStationViewS2C data;
    /** Selected recipe id — a string, so selection survives the server re-sending the whole recipe list. */
    @Nullable private String selected;
    /**
     * Order quantity, kept within 1..16 by the minus and plus buttons and reset to 1 whenever
     * another recipe row is clicked.
     */
    private int count = 1;
    /**
     * Rebuilt on every snapshot, because the station tier picks between the oven and campfire
     * item.
     */
    private ItemStack icon = ItemStack.f_41583_;

    /**
     * Both scroll states are fields, so their offsets outlive snapshot swaps.
     */
    private final GwWidgets.Scroll listScroll = ui.newScroll();
    private final GwWidgets.Scroll detailScroll = ui.newScroll();

    /**
     * selected is still null here, so accept always picks a default recipe for the first snapshot.
     */
    StationScreen(GwStationViewS2C data) {
        super(Component.m_237115_("evsatec.gw.ui.station.title"));
        accept(data);
    }

    BlockPos pos() { return data.pos; }

    /** Apply a server snapshot in place — the user keeps their scroll position and selection. */
    void accept(GwStationViewS2C data) {
        this.data = data;
        this.icon = new ItemStack(data.tier > 0 ? GuildWorks.GALACTIC_OVEN_ITEM.get() : GuildWorks.GUILD_CAMPFIRE_ITEM.get());
        // The selection only changes when its id is no longer in the list. For example, if the
        // selected recipe is dropped and the list holds states [1, 3, 3], the first state-3 recipe
        // is chosen. If the list is empty, selected stays null.
        if (selected == null || recipe(selected) == null) {
            // Default to something cookable: the first recipe in state 3, else simply the first recipe.
            selected = null;
            for (var r : data.recipes) if (r.state() == 3) { selected = r.id(); break; }
            if (selected == null && !data.recipes.isEmpty()) selected = data.recipes.get(0).id();
        }
        // Every snapshot passes its notice text and colour on, including ones that only refresh
        // the view.
        notice(data.notice, data.noticeColor);
    }

    @Nullable
    private GwViews.RecipeLine recipe(String id) {
        // Linear scan that returns the first matching id, or null.
        for (var r : data.recipes) if (r.id().equals(id)) return r;
        return null;
    }

    /**
     * Same tier test as the icon, so the title and icon always match.
     */
    @Override public Component m_96636_() {
        return Component.m_237115_(data.tier > 0 ? "block.evsatec.galactic_oven" : "block.evsatec.guild_campfire");
    }

    @Override protected int maxW() { return 440; }
    @Override protected int maxH() { return 290; }
    @Override protected BlockPos anchor() { return data.pos; }
    @Override protected int accent() { return Profession.CHEF.color(); }
    @Override protected ItemStack icon() { return icon; }

    @Override protected Component subtitle() {
        return Component.m_237110_("evsatec.gw.ui.station.sub", data.chefLevel);
    }

    @Override protected Component hint() {
        return Component.m_237115_(data.cook == null ? "evsatec.gw.ui.station.hint_nocook" : "evsatec.gw.ui.station.hint");
    }

    /** Only asks the server for a fresh view while orders are queued. */
    @Override protected void refresh() {
        // With an empty queue, no request is sent and the view only changes when the server pushes
        // one.
        if (!data.orders.isEmpty()) send((byte) 40, "", 0, data.pos);
    }

    @Override
    protected int headerRight(GuiGraphics g, int right, int y, int mx, int my) {
        // The bar takes a quarter of the panel width, capped at 120; a 400-wide panel gives 100.
        int bw = Math.min(120, pw / 4);
        // A need of zero or less counts as max level, which draws a full bar and skips the
        // division.
        boolean max = data.chefNeed <= 0;
        // Fill is xp over need, so 30 of 120 XP fills 0.25 of the bar.
        GalaxyUi.bar(g, right - bw, y + 4, bw, 5, max ? 1f : (float) data.chefXp / data.chefNeed,
                0xFFB86A20, Profession.CHEF.color());
        Component xp = max ? Component.m_237115_("evsatec.gw.ui.book.max_level")
                : Component.m_237113_(GwWidgets.num(data.chefXp) + " / " + GwWidgets.num(data.chefNeed) + " XP");
        // The XP text is right-aligned to the bar's right edge by subtracting its pixel width.
        g.m_280614_(f_96547_, xp, right - f_96547_.m_92852_(xp), y - 5, 0xFF8A8AA0, true);
        // Returns the width used, so the header knows how much room the bar takes.
        return bw;
    }

    @Override
    protected void body(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // With no recipes there is nothing to select, so only a message and a book button are
        // drawn. That button sends code 30 with value 1 and the origin position instead of the
        // station's.
        if (data.recipes.isEmpty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.gw.ui.station.no_recipes"), x + w / 2, y + h / 2 - 10,
                    0xFF8A8AA0);
            ui.button(g, x + w / 2 - 55, y + h / 2 + 4, 110, 15,
                    Component.m_237115_("evsatec.gw.ui.open_book"), 0xFFC68CFF, true, mx, my,
                    () -> send((byte) 30, "", 1, BlockPos.f_121853_));
            return;
        }
        // Wide bodies give the list 40% clamped to 130..180: w = 400 gives 160, w = 500 gives 180.
        // Below 330 the list takes half.
        int lw = w >= 330 ? Mth.m_14045_(w * 40 / 100, 130, 180) : w / 2;
        list(g, x, y, lw, h, mx, my);
        // The right pane gets the rest, after a 6-pixel gap.
        right(g, x + lw + 6, y, w - lw - 6, h, mx, my);
    }

    /**
     * Only states 2, 3 and 4 get their own colours; any other state is grey.
     */
    private int stateColor(byte state) {
        return switch (state) {
            case 2 -> 0xFFFFD54A;
            case 3 -> 0xFF7CFC72;
            case 4 -> 0xFFC68CFF;
            default -> 0xFF5A5A70;
        };
    }

    private void list(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        int rowH = 22;
        listScroll.area(x, y, w, h);
        // Each row takes 24 pixels including its gap, so ten recipes make 240 pixels of content.
        listScroll.setContent(data.recipes.size() * (rowH + 2), h);
        int off = listScroll.offset();
        // Drawing and hit testing are both limited to the list rectangle, and both limits are
        // undone after the loop in reverse order.
        g.m_280588_(x, y, x + w, y + h);
        ui.clip(y, y + h);
        for (int i = 0; i < data.recipes.size(); i++) {
            var r = data.recipes.get(i);
            int cy = y + i * (rowH + 2) - off;
            // Rows wholly above or below the visible band are skipped.
            if (cy + rowH < y || cy > y + h) continue;
            boolean sel = r.id().equals(selected);
            boolean hover = ui.over(mx, my, x, cy, w - 4, rowH);
            int sc = stateColor(r.state());
            GalaxyUi.card(g, x, cy, w - 4, rowH, sel ? 0xD02A2A44 : hover ? 0xD0242438 : 0xC0181826,
                    sel ? GalaxyColors.fade(sc, 0.9f) : 0x25FFFFFF);
            // States 0 and 1 hide the recipe's result.
            boolean known = r.state() != 0 && r.state() != 1;
            if (known) g.m_280480_(r.result(), x + 3, cy + 3);
            else GwWidgets.silhouette(g, r.result(), x + 3, cy + 3);
            Component name = known ? r.result().m_41786_() : Component.m_237115_("evsatec.gw.ui.book.unknown");
            GalaxyUi.clipped(g, name, x + 22, cy + 3, w - 30, known ? 0xFFF2F2F7 : 0xFF8A8AA0);
            GalaxyUi.clipped(g, Component.m_237110_("evsatec.gw.ui.station.state." + r.state(), r.minLevel()),
                    x + 22, cy + 12, w - 30, sc);
            String id = r.id();
            // Only unselected rows get a click area. The id is copied into a local so each lambda
            // selects its own row, and the count and detail scroll reset for the new recipe.
            if (!sel) ui.hit(x, cy, w - 4, rowH, 0, () -> { selected = id; count = 1; detailScroll.reset(); });
        }
        ui.unclip();
        g.m_280618_();
        listScroll.drawBar(g, x + w - 2, y, h);
    }

    private void right(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        int bottomH = 64;
        // With no matching recipe only the kitchen strip is drawn; it always keeps the bottom 64
        // pixels.
        var r = selected == null ? null : recipe(selected);
        if (r != null) detail(g, r, x, y, w, h - bottomH - 4, mx, my);
        kitchen(g, x, y + h - bottomH, w, bottomH, mx, my);
    }

    private void detail(GuiGraphics g, GwViews.RecipeLine r, int x, int y, int w, int h, int mx, int my) {
        Font f = f_96547_;
        boolean known = r.state() != 0 && r.state() != 1;
        GalaxyUi.card(g, x, y, w, h, 0x90000000, GalaxyColors.fade(stateColor(r.state()), 0.5f));
        int ix = x + 6, iw = w - 12;
        // The pose is pushed, moved and scaled 1.5 times so the result icon draws larger, then
        // popped so later drawing is unscaled.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(ix, y + 5, 0);
        g.m_280168_().m_85841_(1.5f, 1.5f, 1f);
        if (known) g.m_280480_(r.result(), 0, 0);
        else GwWidgets.silhouette(g, r.result(), 0, 0);
        g.m_280168_().m_85849_();
        GalaxyUi.clipped(g, GalaxyUi.bold(known ? r.result().m_41786_() : Component.m_237115_("evsatec.gw.ui.book.unknown")),
                ix + 30, y + 5, iw - 30, 0xFFFFFFFF);
        Component meta = Component.m_237110_("evsatec.gw.ui.station.meta", GwWidgets.time(r.cookSeconds()),
                GwWidgets.num(r.xp()), r.minLevel());
        GalaxyUi.clipped(g, meta, ix + 30, y + 16, iw - 30, 0xFF8A8AA0);

        int by = y + h - 18;
        // Only state 3 enables cooking and ordering.
        boolean ready = r.state() == 3;
        int half = (iw - 4) / 2;
        String id = r.id();
        // The flag is 1 only when the recipe has a fish slot and the shared toggle is on.
        int fish = (r.fishSlot() && useFish) ? 1 : 0;
        if (ui.button(g, ix, by, half, 15, Component.m_237115_("evsatec.gw.ui.station.cook"), 0xFFFFB84D, ready, mx, my,
                () -> send(new GwActionC2S((byte) 41, id, "", fish, 0, data.pos)))) {
            ui.tooltip(List.of(Component.m_237115_("evsatec.gw.ui.station.cook_tip")));
        }
        int ox = ix + half + 4, ow = iw - half - 4;
        // Ordering also needs the server's canOrder flag, which picks the tooltip explaining a
        // missing cook.
        boolean canOrder = ready && data.canOrder;
        ui.button(g, ox, by, 12, 15, Component.m_237113_("-"), 0xFF8A8AA0, canOrder && count > 1, mx, my,
                () -> count = Math.max(1, count - 1));
        String n = "×" + count;
        g.m_280056_(f, n, ox + 14 + (16 - f.m_92895_(n)) / 2, by + 4, canOrder ? 0xFFF2F2F7 : 0xFF5A5A70, true);
        ui.button(g, ox + 32, by, 12, 15, Component.m_237113_("+"), 0xFF8A8AA0, canOrder && count < 16, mx, my,
                () -> count = Math.min(16, count + 1));
        // Copied so the order request carries the count shown in this frame.
        int c = count;
        if (ui.button(g, ox + 46, by, ow - 46, 15, Component.m_237115_("evsatec.gw.ui.station.order"), 0xFF7FE0FF,
                canOrder, mx, my, () -> send(new GwActionC2S((byte) 42, id, "", c, fish, data.pos)))) {
            ui.tooltip(List.of(Component.m_237115_(data.canOrder
                    ? "evsatec.gw.ui.station.order_tip" : "evsatec.gw.ui.station.order_no_cook")));
        }

        // Scrollable area: effects, then ingredients, then (for fish recipes) the fish row.
        // The content height counts only fixed row heights.
        int top = y + 30;
        // The scroll area runs from below the header to 4 pixels above the buttons.
        int ch = by - 4 - top;
        // For example, 2 effects, 3 ingredients and a fish slot give 20 + 14 + 54 + 20 = 108
        // pixels. An unknown recipe draws one 10-pixel state line, but the height still counts its
        // effect lines.
        int content = r.effects().size() * 10 + 14 + r.needs().size() * 18 + (r.fishSlot() ? 20 : 0);
        detailScroll.area(x, top, w, ch);
        detailScroll.setContent(content, ch);
        int off = detailScroll.offset();
        g.m_280588_(x + 1, top, x + w - 1, top + ch);
        ui.clip(top, top + ch);
        int cy = top - off;
        if (known) {
            for (Component e : r.effects()) { GalaxyUi.clipped(g, e, ix, cy, iw, 0xFFF2F2F7); cy += 10; }
        } else {
            GalaxyUi.clipped(g, Component.m_237110_("evsatec.gw.ui.station.state." + r.state(), r.minLevel()),
                    ix, cy, iw, 0xFFFF5A5A); cy += 10;
        }
        cy += 4;
        g.m_280614_(f, Component.m_237115_("evsatec.gw.ui.station.ingredients"), ix, cy, 0xFF8A8AA0, true); cy += 10;
        for (GwViews.Need nd : r.needs()) {
            ui.item(g, nd.stack(), ix, cy, mx, my);
            Component line = nd.stack().m_41786_();
            String have = nd.have() + "/" + nd.need();
            int hw = f.m_92895_(have);
            GalaxyUi.clipped(g, line, ix + 18, cy + 4, iw - 22 - hw, 0xFFF2F2F7);
            // The have/need text turns green once have reaches need, otherwise red.
            g.m_280056_(f, have, ix + iw - hw, cy + 4, nd.have() >= nd.need() ? 0xFF7CFC72 : 0xFFFF5A5A, true);
            cy += 18;
        }
        if (r.fishSlot()) {
            boolean on = useFish;
            boolean hov = ui.over(mx, my, ix, cy + 1, iw, 16);
            GalaxyUi.card(g, ix, cy + 1, iw, 16, hov ? 0x80183058 : 0x60102040, GalaxyColors.fade(on ? 0xFF7FE0FF : 0xFF5A5A70, 0.7f));
            GalaxyUi.card(g, ix + 3, cy + 4, 10, 10, 0xFF0A0A12, on ? 0xFF7FE0FF : 0xFF8A8AA0);
            if (on) g.m_280509_(ix + 5, cy + 6, ix + 11, cy + 12, 0xFF7FE0FF);
            Component have = Component.m_237110_("evsatec.gw.ui.station.fish_have", r.fishHave());
            int hw = f.m_92852_(have);
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.gw.ui.station.fish_toggle"), ix + 17, cy + 5, iw - 22 - hw,
                    on ? 0xFFF2F2F7 : 0xFF8A8AA0);
            g.m_280614_(f, have, ix + iw - 3 - hw, cy + 5, r.fishHave() > 0 ? 0xFF7FE0FF : 0xFFFF5A5A, true);
            if (hov) ui.tooltip(List.of(Component.m_237115_("evsatec.gw.ui.station.fish_tip"),
                    Component.m_237115_(r.fishHave() > 0 ? "evsatec.gw.ui.station.fish_auto"
                            : "evsatec.gw.ui.station.fish_none").m_130940_(ChatFormatting.GRAY)));
            // The click flips the static flag, so the choice carries over to other stations and
            // later cook or order requests.
            ui.hit(ix, cy + 1, iw, 16, 0, () -> useFish = !useFish);
        }
        ui.unclip();
        g.m_280618_();
        detailScroll.drawBar(g, x + w - 3, top, ch);
    }

    /** Fish toggle shared by all station screens; sent with cook and order requests, kept only in memory. */
    private static boolean useFish = true;

    private void kitchen(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // With no cook, a fixed 30-high card takes the cook card's place.
        if (data.cook != null) ui.workerCard(g, data.cook, x, y, w, 0, false, mx, my);
        else {
            GalaxyUi.card(g, x, y, w, 30, 0xC0181826, 0x25FFFFFF);
            GalaxyUi.wrapped(g, Component.m_237115_("evsatec.gw.ui.station.no_cook"), x + 5, y + 5, w - 10, 0xFF8A8AA0);
        }

        // Orders + a one-click collect on the right.
        int cy = y + 33, ox = x;
        for (GwViews.CookOrder o : data.orders) {
            // Order icons sit 19 pixels apart and stop before passing the middle of the strip.
            if (ox + 18 > x + w / 2) break;
            ui.itemCount(g, o.icon(), o.remaining(), ox, cy, mx, my);
            GalaxyUi.bar(g, ox, cy + 17, 16, 3, o.progress(), 0xFFB86A20, Profession.CHEF.color());
            ox += 19;
        }
        boolean orders = !data.orders.isEmpty();
        if (!orders) GalaxyUi.clipped(g, Component.m_237115_("evsatec.gw.ui.station.no_orders"),
                x, cy + 4, w / 2 - 4, 0xFF5A5A70);

        // The right half holds finished output and the collect button.
        int rx = x + w / 2 + 2, rw = w - w / 2 - 2;
        int sx = rx;
        for (GwViews.StackLine s : data.output) { // finished food waiting to be collected
            // Output stacks stop early to leave 54 pixels for the collect button.
            if (sx + 18 > rx + rw - 54) break;
            ui.itemCount(g, s.stack(), s.count(), sx, cy, mx, my);
            sx += 18;
        }
        boolean any = !data.output.isEmpty();
        // Collect (code 43) is enabled only while there is output.
        ui.button(g, rx + rw - 52, cy + 1, 52, 14, Component.m_237115_("evsatec.gw.ui.station.collect"),
                0xFF7CFC72, any, mx, my, () -> send((byte) 43, "", 0, data.pos));

        // Cancel (code 44) is only drawn while orders are queued.
        if (orders && ui.button(g, x, y + h - 12, w / 2 - 4, 12,
                Component.m_237115_("evsatec.gw.ui.station.cancel"), 0xFFFF5A5A, true, mx, my,
                () -> send((byte) 44, "", 0, data.pos))) {
            ui.tooltip(List.of(Component.m_237115_("evsatec.gw.ui.station.cancel_tip").m_130940_(ChatFormatting.GRAY)));
        }
        if (!any) GalaxyUi.clipped(g, Component.m_237115_("evsatec.gw.ui.station.no_output"),
                rx, cy + 4, rw - 56, 0xFF5A5A70);
    }
}
