/*
 * Shows and drives one zone's management screen from a server-sent zone snapshot. accept stores
 * the snapshot and derives the type, icon, subtitle and a local countdown deadline, and body lays
 * out a left column (storage bar, bulk buttons, item grid, yields) and a right column (scrolling
 * worker lists, optional crop picker, footer buttons) again on every frame. Every click goes
 * through act, which sends an action byte, a string id and an index together with the zone's core
 * position; refresh sends action 0. The sell and dismantle buttons need two clicks, and each keeps
 * its arming time in a field that outlives a single frame.
 */
package com.evsatec.client.guildworks;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.guildworks.GuildWorks;
import com.evsatec.guildworks.ZoneType;
import com.evsatec.guildworks.net.GwViews;
import com.evsatec.guildworks.net.GwZoneViewS2C;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** A zone's management screen: storage and yields on the left, the assigned/available worker lists in a scrolling right pane. */
class ZoneScreen extends GwScreen {

    /**
     * Pitch of one storage slot: an 18-pixel cell plus a 1-pixel gap, also used as the smallest
     * height the storage grid may shrink to.
     */
    private static final int CELL = 19;

    private GwZoneViewS2C data;
    /**
     * Starts as MINE and is only replaced when the incoming ordinal maps to a type, so an unmapped
     * ordinal keeps whatever type was shown before.
     */
    private ZoneType type = ZoneType.MINE;
    private ItemStack icon = ItemStack.f_41583_;
    private Component sub = Component.m_237119_();

    private final GwWidgets.Scroll storageScroll = ui.newScroll();
    private final GwWidgets.Scroll rightScroll = ui.newScroll();

    /**
     * Wall-clock millis of the first click on the dismantle or sell button; a second click within
     * 3000 ms confirms, and 0 means disarmed.
     */
    private long dismantleArmed;
    private long sellArmed;
    /**
     * Absolute deadline of the next cycle, fixed when a snapshot arrives so the header countdown
     * keeps falling between packets.
     */
    private long cycleAt;

    /**
     * Calling accept here sets every derived field before the first render, since the render paths
     * read data, type and icon without null checks.
     */
    ZoneScreen(GwZoneViewS2C data) {
        super(Component.m_237115_("evsatec.gw.ui.zone.title"));
        accept(data);
    }

    String zoneId() { return data.zoneId; }

    /**
     * Replaces the whole snapshot and can be called again for updates; for example
     * nextCycleSeconds 90 sets cycleAt to now plus 90000 ms.
     */
    void accept(GwZoneViewS2C d) {
        this.data = d;
        ZoneType t = ZoneType.byOrdinal(d.type);
        if (t != null) this.type = t;
        // The icon is rebuilt from the current type even when the ordinal did not map, so it
        // always matches the kept type.
        this.icon = new ItemStack(GuildWorks.kit(type));
        this.sub = Component.m_237110_("evsatec.gw.ui.zone.sub", d.level, d.maxLevel);
        this.cycleAt = System.currentTimeMillis() + d.nextCycleSeconds * 1000L;
        notice(d.notice, d.noticeColor);
    }

    @Override public Component m_96636_() { return Component.m_237115_(type.nameKey()); }

    @Override protected int maxW() { return 440; }

    @Override protected int maxH() { return 290; }

    @Override protected BlockPos anchor() { return data.core; }

    @Override protected int accent() { return type.color(); }

    @Override protected ItemStack icon() { return icon; }

    @Override protected Component subtitle() { return sub; }

    @Override protected Component hint() {
        return Component.m_237115_(type.produces() ? "evsatec.gw.ui.zone.hint" : "evsatec.gw.ui.zone.hint_guard");
    }

    /**
     * Requests a fresh view with action 0, an empty id and index 0.
     */
    @Override protected void refresh() { send((byte) 0, "", 0, data.core); }

    private void act(byte action, String id, int idx) { send(action, id, idx, data.core); }

    @Override
    protected int headerRight(GuiGraphics g, int right, int y, int mx, int my) {
        Font f = f_96547_;
        // Adding 999 before dividing rounds up, so 1001 ms left shows 2 s and 0 appears only once
        // the deadline passes; the max clamps the negative values that follow.
        int secs = (int) Math.max(0, (cycleAt - System.currentTimeMillis() + 999) / 1000);
        Component cyc = Component.m_237110_("evsatec.gw.ui.zone.next", GwWidgets.time(secs));
        int cw = f.m_92852_(cyc);
        // Both lines are right-aligned at the given edge, and the wider width is returned so the
        // caller can reserve that much header space.
        g.m_280614_(f, cyc, right - cw, y - 3, 0xFF7FE0FF, true);
        Component prod = Component.m_237110_("evsatec.gw.ui.zone.prod", String.format(Locale.ROOT, "%.2f", data.productivity));
        int pw = f.m_92852_(prod);
        // Locale.ROOT keeps the decimal point a dot whatever the client locale; a value of 1.0 or
        // more is green, anything below is amber.
        g.m_280614_(f, prod, right - pw, y + 6, data.productivity >= 1.0f ? 0xFF7CFC72 : 0xFFFFD54A, true);
        return Math.max(cw, pw);
    }

    @Override
    protected void body(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // status pills
        int sx = x;
        // Each pill returns its drawn width, and 4 px is added as a gap; the cycle pill is drawn
        // last and only when cycleSeconds is positive, so its width is not kept.
        sx += GalaxyUi.pill(g, data.status, sx, y, 0xC0101018, 0xFF000000 | data.statusColor) + 4;
        sx += GalaxyUi.pill(g, Component.m_237110_("evsatec.gw.ui.zone.workers", data.assigned.size(), data.maxAssigned), sx, y, 0xC0101018, 0xFF7FE0FF) + 4;
        if (data.cycleSeconds > 0) {
            GalaxyUi.pill(g, Component.m_237110_("evsatec.gw.ui.zone.cycle", data.cycleSeconds), sx, y, 0xC0101018, 0xFF8A8AA0);
        }
        int top = y + 15;
        int bh = y + h - top;

        // Wide areas get side-by-side columns with the left at 52% clamped to 170..240, so w=400
        // gives 208 left and 184 right after the 8-px gap; narrower areas stack the columns, the
        // left taking 45% of the height.
        if (w >= 330) {
            int lw = Mth.m_14045_(w * 52 / 100, 170, 240);
            left(g, x, top, lw, bh, mx, my);
            right(g, x + lw + 8, top, w - lw - 8, bh, mx, my);
        } else {
            int lh = bh * 45 / 100;
            left(g, x, top, w, lh, mx, my);
            right(g, x, top + lh + 4, w, bh - lh - 4, mx, my);
        }
    }

    // ── left column: storage + yields ──

    private void left(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // Types that do not produce show a description instead of storage and return before any
        // storage or yield layout.
        if (!type.produces()) {
            // Guard posts have nothing to stock — say what they do instead of an empty grid.
            int cy = y + section(g, Component.m_237115_("evsatec.gw.ui.zone.guard_title"), x, y, w, type.color());
            GalaxyUi.wrapped(g, Component.m_237115_("evsatec.gw.ui.zone.guard_desc"), x, cy, w, 0xFF8A8AA0);
            return;
        }
        int cy = y + section(g, Component.m_237115_("evsatec.gw.ui.zone.storage"), x, y, w, type.color());

        // A capacity of zero or less gives a fill of 0, which avoids dividing by zero; a fill
        // above 0.9 turns the bar's second colour and the count text red.
        float fill = data.capacity <= 0 ? 0 : (float) data.stored / data.capacity;
        GalaxyUi.bar(g, x, cy, w, 7, fill, GalaxyColors.fade(type.color(), 1f), fill > 0.9f ? 0xFFFF5A5A : 0xFFFFB84D);
        Component cap = Component.m_237113_(GwWidgets.num(data.stored) + " / " + GwWidgets.num(data.capacity));
        g.m_280614_(f_96547_, cap, x + w - f_96547_.m_92852_(cap), cy + 9, fill > 0.9f ? 0xFFFF5A5A : 0xFF8A8AA0, true);
        cy += 20;

        // ── bulk actions: collect everything, send it to the guild, or sell it ──
        int bw = (w - 4) / 3;
        // Collect (index 1 unused, index 0) and send-to-guild (index 1) are enabled only when
        // storage has items; both use action 3 with an empty id, and selling uses index 2.
        boolean any = !data.storage.isEmpty();
        ui.button(g, x, cy, bw, 14, Component.m_237115_("evsatec.gw.ui.zone.collect_all"),
                0xFF7CFC72, any, mx, my, () -> act((byte) 3, "", 0));
        ui.button(g, x + bw + 2, cy, bw, 14, Component.m_237115_("evsatec.gw.ui.zone.to_guild"),
                0xFF7FE0FF, any, mx, my, () -> act((byte) 3, "", 1));
        // The lambda checks the time again at click time instead of using this captured flag,
        // because the 3-second window may have ended between drawing and clicking.
        boolean armed = System.currentTimeMillis() - sellArmed < 3_000;
        boolean canSell = data.canManage && data.exportValue > 0;
        Component sell = armed ? Component.m_237115_("evsatec.gw.ui.confirm")
                : Component.m_237110_("evsatec.gw.ui.zone.sell", GwWidgets.num(data.exportValue));
        if (ui.button(g, x + 2 * (bw + 2), cy, w - 2 * (bw + 2), 14, sell,
                armed ? 0xFFFF5A5A : 0xFFFFD54A, canSell, mx, my, () -> {
                    if (System.currentTimeMillis() - sellArmed < 3_000) {
                        sellArmed = 0;
                        act((byte) 3, "", 2);
                    } else {
                        sellArmed = System.currentTimeMillis();
                    }
                })) {
            // The full export value is shown when the button call returns true.
            ui.tooltip(List.of(Component.m_237110_("evsatec.gw.ui.zone.sell_tip", GwWidgets.full(data.exportValue))));
        }
        cy += 18;

        // Yields sit two per row and at most three rows; 5 yields give 3 rows and a 68-px block,
        // and the grid gets the rest minus 2 px but never less than one CELL.
        int yieldRows = Math.min(3, (data.yields.size() + 1) / 2);
        int yieldH = data.yields.isEmpty() ? 0 : 14 + yieldRows * 18;
        int gridH = y + h - cy - yieldH - 2;
        storageGrid(g, x, cy, w, Math.max(CELL, gridH), mx, my);

        if (yieldH > 0) yields(g, x, y + h - yieldH, w, yieldH, mx, my);
    }

    private void storageGrid(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        GalaxyUi.card(g, x, y, w, h, Integer.MIN_VALUE, 0x20FFFFFF);
        List<GwViews.StackLine> items = data.storage;
        if (items.isEmpty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.gw.ui.zone.empty"), x + w / 2, y + h / 2 - 4, 0xFF5A5A70);
            return;
        }
        // At least one column, rows by ceiling division; 25 items at w=208 give 10 columns, 3 rows
        // and 57 px of scroll content.
        int cols = Math.max(1, (w - 8) / CELL);
        int rows = (items.size() + cols - 1) / cols;
        storageScroll.area(x, y, w, h);
        storageScroll.setContent(rows * CELL, h - 4);
        int off = storageScroll.offset();
        // Drawing is bounded to 1 px inside the card, and the two bounding calls are undone after
        // the loop in reverse order.
        g.m_280588_(x + 1, y + 1, x + w - 1, y + h - 1);
        ui.clip(y + 1, y + h - 1);

        boolean shift = Screen.m_96638_();
        for (int i = 0; i < items.size(); i++) {
            int cx = x + 3 + (i % cols) * CELL;
            int cy = y + 3 + (i / cols) * CELL - off;
            // Cells wholly above or below the visible area are skipped but still keep their index
            // position.
            if (cy + 19 < y || cy > y + h) continue;
            GwViews.StackLine s = items.get(i);
            boolean hover = ui.over(mx, my, cx, cy, 18, 18);
            g.m_280509_(cx, cy, cx + 18, cy + 18, hover ? 0x60FFFFFF : 0x30FFFFFF);
            ui.itemCount(g, s.stack(), s.count(), cx + 1, cy + 1, mx, my);

            // The item's registry id as text is the id sent with every action on this cell.
            String id = BuiltInRegistries.f_257033_.m_7981_(s.stack().m_41720_()).toString();
            if (hover) {
                List<Component> extra = new ArrayList<>();
                extra.add(Component.m_237110_("evsatec.gw.ui.zone.count", GwWidgets.full(s.count())).m_130940_(ChatFormatting.GOLD));
                extra.add(Component.m_237115_("evsatec.gw.ui.zone.item_tip").m_130940_(ChatFormatting.GRAY));
                if (data.canManage)
                    extra.add(Component.m_237115_("evsatec.gw.ui.zone.item_sell_tip").m_130940_(ChatFormatting.DARK_GRAY));
                ui.tooltip(s.stack(), extra);
            }
            // A left click collects the item, or sells it with index 2 when shift was held and the
            // player can manage; a right click sends index 1; shift is read at render time.
            ui.hit(cx, cy, 18, 18, 0, () -> act((byte) 3, id, shift && data.canManage ? 2 : 0));
            ui.hit(cx, cy, 18, 18, 1, () -> act((byte) 3, id, 1));
        }
        ui.unclip();
        g.m_280618_();
        storageScroll.drawBar(g, x + w - 3, y + 2, h - 4);
    }

    private void yields(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        int cy = y + section(g, Component.m_237115_("evsatec.gw.ui.zone.yields"), x, y, w, 0xFF8A8AA0);
        int colW = (w - 4) / 2;
        // Rows that fit below the 12-px header times two, capped by the list; h=68 gives 3 rows
        // and up to 6 yields.
        int max = Math.min(data.yields.size(), (h - 12) / 18 * 2);
        for (int i = 0; i < max; i++) {
            GwViews.YieldLine yl = data.yields.get(i);
            int cx = x + (i % 2) * (colW + 4);
            int ry = cy + (i / 2) * 18;
            ui.item(g, yl.stack(), cx, ry, mx, my);
            // Locked yields show the level they need; rates of 10 or more are rounded to whole
            // numbers (12.6 shows 13) and lower rates get one decimal (4.5 stays 4.5).
            Component txt = yl.locked()
                    ? Component.m_237110_("evsatec.gw.ui.zone.needs_lv", yl.minLevel())
                    : Component.m_237110_("evsatec.gw.ui.zone.per_hour",
                    yl.perHour() >= 10 ? String.valueOf(Math.round(yl.perHour())) : String.format(Locale.ROOT, "%.1f", yl.perHour()));
            GalaxyUi.clipped(g, txt, cx + 18, ry + 4, colW - 18, yl.locked() ? 0xFF5A5A70 : 0xFFF2F2F7);
            // Locked yields also get a dark overlay on the icon.
            if (yl.locked()) g.m_280509_(cx, ry, cx + 16, ry + 16, 0x90101018);
        }
    }

    // ── right column: workers (scrolls as one list) + farm crops + footer ──

    private void right(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // 18 px are reserved for the footer, and the crop strip appears only for a farm that has
        // crop choices.
        int footer = 18;
        boolean farm = type == ZoneType.FARM && !data.crops.isEmpty();
        int cropH = farm ? 34 : 0;
        int listH = h - footer - cropH - 4;
        workers(g, x, y, w, listH, mx, my);

        if (farm) crops(g, x, y + listH + 2, w, cropH, mx, my);
        footer(g, x, y + h - 16, w, mx, my);
    }

    private void workers(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        rightScroll.area(x, y, w, h);
        int assigned = data.assigned.size();
        int avail = data.available.size();
        // measure content height: section headers + cards + a hint line per empty group
        int content = 12 + Math.max(1, assigned) * 32 + 16 + Math.max(1, avail) * 32;
        rightScroll.setContent(content, h);
        int off = rightScroll.offset();
        g.m_280588_(x, y, x + w, y + h);
        ui.clip(y, y + h);
        // Starting at y minus the scroll offset shifts every row of both groups together.
        int cy = y - off;

        cy += section(g, Component.m_237110_("evsatec.gw.ui.zone.assigned", assigned, data.maxAssigned), x, cy, w - 4, type.color());
        if (assigned == 0) {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.gw.ui.zone.no_workers"), x + 4, cy + 10, w - 8, 0xFF5A5A70);
            // The empty hint advances by one card step to match the row counted for it in the
            // content height.
            cy += 32;
        }
        for (GwViews.WorkerCard c : data.assigned) {
            ui.workerCard(g, c, x, cy, w - 5, 46, false, mx, my);
            String id = c.id().toString();
            ui.button(g, x + w - 5 - 48, cy + 8, 44, 14, Component.m_237115_("evsatec.gw.ui.zone.unassign"),
                    0xFFFF5A5A, data.canManage, mx, my, () -> act((byte) 2, id, 0));
            cy += 32;
        }

        cy += 4;
        cy += section(g, Component.m_237115_("evsatec.gw.ui.zone.available"), x, cy, w - 4, 0xFF8A8AA0);
        if (avail == 0) {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.gw.ui.zone.none_free"), x + 4, cy + 10, w - 8, 0xFF5A5A70);
        }
        // Assigning is disabled once the assigned count reaches the maximum, when the player
        // cannot manage, or for a worker whose state is 4.
        boolean full = assigned >= data.maxAssigned;
        for (GwViews.WorkerCard c : data.available) {
            ui.workerCard(g, c, x, cy, w - 5, 46, false, mx, my);
            String id = c.id().toString();
            boolean can = data.canManage && !full && c.state() != 4;
            ui.button(g, x + w - 5 - 48, cy + 8, 44, 14, Component.m_237115_("evsatec.gw.ui.zone.assign"),
                    0xFF7CFC72, can, mx, my, () -> act((byte) 1, id, 0));
            cy += 32;
        }
        ui.unclip();
        g.m_280618_();
        rightScroll.drawBar(g, x + w - 2, y, h);
    }

    private void crops(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        int cy = y + section(g, Component.m_237115_("evsatec.gw.ui.zone.crop"), x, y, w, ZoneType.FARM.color());
        int cx = x;
        for (GwViews.CropChoice c : data.crops) {
            // Tiles are 20 px with a 3-px gap and no scrolling, so crops stop at the first one
            // that would overflow the width.
            if (cx + 20 > x + w) break;
            boolean hover = ui.over(mx, my, cx, cy, 20, 20);
            int border = c.selected() ? 0xFF7CFC72 : hover ? 0x80FFFFFF : 0x30FFFFFF;
            GalaxyUi.card(g, cx, cy, 20, 20, c.selected() ? 0xC0204020 : 0xC0181826, border);
            if (c.unlocked()) g.m_280480_(c.icon(), cx + 2, cy + 2);
            else GwWidgets.silhouette(g, c.icon(), cx + 2, cy + 2);
            if (hover) ui.tooltip(List.of(
                    c.icon().m_41786_(),
                    Component.m_237115_(c.unlocked()
                            ? (c.selected() ? "evsatec.gw.ui.zone.crop_selected" : "evsatec.gw.ui.zone.crop_pick")
                            : "evsatec.gw.ui.zone.crop_locked")
                            .m_130940_(c.unlocked() ? ChatFormatting.GRAY : ChatFormatting.RED)));
            String id = c.id();
            // A click handler exists only for unlocked, unselected crops when the player can
            // manage, sending action 4 with the crop id.
            if (c.unlocked() && !c.selected() && data.canManage) {
                ui.hit(cx, cy, 20, 20, 0, () -> act((byte) 4, id, 0));
            }
            cx += 23;
        }
    }

    private void footer(GuiGraphics g, int x, int y, int w, int mx, int my) {
        int bw = (w - 4) / 2;
        // Upgrade (action 5) needs a level below the maximum, manage rights and canUpgrade; the
        // cost tooltip appears only when the button call returns true and the zone is not maxed.
        boolean maxed = data.level >= data.maxLevel;
        Component up = maxed ? Component.m_237115_("evsatec.gw.ui.zone.maxed")
                : Component.m_237115_("evsatec.gw.ui.zone.upgrade");
        if (ui.button(g, x, y, bw, 15, up, 0xFFFFB84D, !maxed && data.canManage && data.canUpgrade, mx, my,
                () -> act((byte) 5, "", 0)) && !maxed) {
            ui.tooltip(List.of(Component.m_237115_("evsatec.gw.ui.zone.upgrade_cost"), data.upgradeCost));
        }
        // Dismantle (action 6) uses the same 3-second two-click confirmation as selling and is
        // enabled by manage rights alone.
        boolean armed = System.currentTimeMillis() - dismantleArmed < 3_000;
        if (ui.button(g, x + bw + 4, y, w - bw - 4, 15, Component.m_237115_(armed ? "evsatec.gw.ui.confirm" : "evsatec.gw.ui.zone.dismantle"),
                0xFFFF5A5A, data.canManage, mx, my, () -> {
                    if (System.currentTimeMillis() - dismantleArmed < 3_000) {
                        dismantleArmed = 0;
                        act((byte) 6, "", 0);
                    } else {
                        dismantleArmed = System.currentTimeMillis();
                    }
                })) {
            ui.tooltip(List.of(Component.m_237115_("evsatec.gw.ui.zone.dismantle_tip")));
        }
    }
}
