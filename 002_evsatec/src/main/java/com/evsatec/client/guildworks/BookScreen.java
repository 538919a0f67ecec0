/*
 * Shows a server-sent guild book snapshot for one profession at a time, under three sub-tabs:
 * research, discoveries and market orders. accept stores each snapshot, turns the market countdown
 * into an absolute deadline and calls rebuild, which refills the per-profession lists and keeps or
 * replaces the selected discovery. body draws the profession tabs first. Only for guild members it
 * then draws the branch header, the sub-tab strip and the chosen sub-tab. Click callbacks either
 * change prof or sub locally (prof changes re-run rebuild) or send an action with a byte code to
 * the server. Each list keeps its own scroll, and the chosen sub-tab lives in a static shared by
 * later book screens.
 */
package com.evsatec.client.guildworks;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.guildworks.GwCatalog;
import com.evsatec.guildworks.Profession;
import com.evsatec.guildworks.net.GwActionC2S;
import com.evsatec.guildworks.net.GwBookViewS2C;
import com.evsatec.guildworks.net.GwViews;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/** The Guild Book: branch progress, research, the discoveries grid and the market. */
class BookScreen extends GwScreen {
    /**
     * These values are also the sub-tab indices: body matches them against its loop index, and
     * hint appends them to a translation key.
     */
    private static final int SUB_RESEARCH = 0, SUB_DISCOVER = 1, SUB_MARKET = 2;
    /**
     * Static, so a newly opened book starts on the sub-tab last clicked in any earlier book
     * screen; it starts on discoveries.
     */
    private static int lastSub = SUB_DISCOVER; // last chosen sub-tab, reused by the next book screen

    /**
     * The latest full snapshot; accept replaces it wholesale, and every draw reads guild status,
     * treasury and permissions from it.
     */
    private GwBookViewS2C data;
    private Profession prof = Profession.FARMING;
    private int sub = lastSub;
    /**
     * Key in "kind:id" form, built the same way in rebuild, discovery() and the grid; it is null
     * only when the filtered discovery list is empty.
     */
    @Nullable private String selectedDiscovery;
    /**
     * One scroll per list, so switching sub-tabs keeps each offset. A profession change resets the
     * research, discovery and market scrolls, while the detail scroll is reset when another
     * discovery is picked.
     */
    private final GwWidgets.Scroll researchScroll = ui.newScroll();
    private final GwWidgets.Scroll discoverScroll = ui.newScroll();
    private final GwWidgets.Scroll detailScroll = ui.newScroll();
    private final GwWidgets.Scroll marketScroll = ui.newScroll();

    private final ItemStack bookIcon = new ItemStack(Items.f_42614_);
    /**
     * Indexed by Profession ordinal and filled once in the constructor, so body does not rebuild
     * stacks every frame.
     */
    private final ItemStack[] profIcons = new ItemStack[Profession.values().length];
    /**
     * Absolute wall-clock deadline in milliseconds; market derives the remaining seconds from it
     * each frame.
     */
    private long ordersAt;

    // Precomputed views of only the selected profession's data.
    private final List<GwViews.Research> research = new ArrayList<>();
    private final List<GwViews.Discovery> discoveries = new ArrayList<>();
    private final List<GwViews.MarketOrder> orders = new ArrayList<>();
    @Nullable private GwViews.Branch branch;

    BookScreen(GwBookViewS2C data) {
        super(Component.m_237115_("evsatec.gw.ui.book.title"));
        for (Profession p : Profession.values()) profIcons[p.ordinal()] = GwWidgets.stack(p.icon());
        // The profession is set here before accept, because accept only adopts data.tab when the
        // snapshot's open flag is set.
        this.prof = Profession.byOrdinal(data.tab);
        accept(data);
    }

    /** Receives a refreshed view from the server. */
    void accept(GwBookViewS2C d) {
        this.data = d;
        // Refreshes without the open flag keep the profession the player picked locally instead of
        // jumping back to the server's tab.
        if (d.open) prof = Profession.byOrdinal(d.tab);
        // The 1000L literal makes the multiplication long, so large second counts cannot overflow
        // int; for example 90 seconds gives now + 90000 ms.
        this.ordersAt = System.currentTimeMillis() + d.secondsToNewOrders * 1000L;
        // Rebuild runs before the notice, so the filtered lists match the new snapshot from the
        // next frame on.
        rebuild();
        notice(d.notice, d.noticeColor);
    }

    private void rebuild() {
        // The ordinal is narrowed to byte to compare with the prof() field of each view record.
        byte p = (byte) prof.ordinal();
        branch = null;
        // There is no break, so if several branches share a profession the last one wins; with
        // none, branch stays null and the header falls back to level 1 with an empty bar.
        for (GwViews.Branch b : data.branches) if (b.prof() == p) branch = b;
        research.clear();
        for (GwViews.Research r : data.research) if (r.prof() == p) research.add(r);
        discoveries.clear();
        for (GwViews.Discovery d : data.discoveries) if (d.prof() == p) discoveries.add(d);
        orders.clear();
        for (GwViews.MarketOrder o : data.orders) if (o.prof() == p) orders.add(o);
        // The selection survives only if its key still exists in the freshly filtered list;
        // otherwise the first discovery is chosen. A profession switch sets it to null first, so
        // the new profession's first entry is picked.
        if (selectedDiscovery == null || discovery(selectedDiscovery) == null)
            selectedDiscovery = discoveries.isEmpty() ? null
                    : discoveries.get(0).kind() + ":" + discoveries.get(0).id();
    }

    /**
     * Linear search that rebuilds each entry's key and compares it; it searches only the current
     * profession's list and returns null when nothing matches.
     */
    @Nullable private GwViews.Discovery discovery(String key) {
        for (GwViews.Discovery d : discoveries) if (key.equals(d.kind() + ":" + d.id())) return d;
        return null;
    }

    @Override protected int maxW() { return 450; }
    @Override protected int maxH() { return 300; }
    /**
     * The accent follows the selected profession, so it changes as soon as a profession tab is
     * clicked.
     */
    @Override protected int accent() { return prof.color(); }
    @Override protected ItemStack icon() { return bookIcon; }
    @Override protected Component subtitle() {
        if (!data.hasGuild) return Component.m_237115_("evsatec.gw.ui.book.no_guild_short");
        return data.guildName.m_6881_().m_7220_(Component.m_237113_(" · "))
                .m_7220_(Component.m_237110_("evsatec.gw.ui.guild_level", data.guildLevel));
    }
    @Override protected Component hint() {
        // The key is suffixed with the sub index 0 to 2, so one hint key must exist per sub-tab.
        return Component.m_237115_("evsatec.gw.ui.book.hint" + sub);
    }

    /** Draws the guild treasury. */
    @Override protected int headerRight(GuiGraphics g, int right, int y, int mx, int my) {
        // Guildless players have no treasury, so nothing is drawn and zero width is reported.
        if (!data.hasGuild) return 0;
        Component t = Component.m_237115_("evsatec.gw.ui.treasury");
        // Width of the formatted amount plus 10 pixels; the amount is drawn right-aligned within
        // that span.
        int tw = f_96547_.m_92895_(GwWidgets.num(data.treasury)) + 10;
        GalaxyUi.zeni(g, data.treasury, right - tw, y + 1, 0xFFFFD54A);
        // The label sits left of the amount with a 3-pixel gap, measured from the same right edge.
        g.m_280614_(f_96547_, t, right - tw - f_96547_.m_92852_(t) - 3, y + 1, 0xFF8A8AA0, true);
        // Returns the total width drawn, label plus gap plus amount, so the caller can place other
        // header content.
        return tw + f_96547_.m_92852_(t) + 3;
    }

    @Override protected void refresh() {
        // Polls only while the market sub-tab is showing. The request uses action code 30 with an
        // empty id, zero amount and the origin position.
        if (sub == SUB_MARKET && ticks % 200 == 0) // re-request the market orders every 200 ticks
            send((byte) 30, "", 0, BlockPos.f_121853_);
    }

    @Override
    protected void body(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // Profession tabs.
        int tw = (w - 6) / 3;
        // The tab width (w - 6) / 3 with 3-pixel gaps fits three columns; for w = 450 each tab is
        // 148 wide, starting at offsets 0, 151 and 302.
        for (Profession p : Profession.values()) {
            Component label = Component.m_237115_(p.nameKey());
            // A branch entry for the profession appends its level in gray to the tab label.
            for (GwViews.Branch b : data.branches)
                if (b.prof() == p.ordinal()) label = label.m_6881_()
                        .m_7220_(Component.m_237113_(" " + b.level()).m_130940_(ChatFormatting.GRAY));
            ui.tab(g, x + p.ordinal() * (tw + 3), y, tw, 20, label, profIcons[p.ordinal()], p.color(),
                    prof == p, mx, my, () -> {
                        // Switching profession clears the selection and resets the three list
                        // scrolls before rebuild, so rebuild selects the new profession's first
                        // discovery.
                        prof = p;
                        selectedDiscovery = null;
                        researchScroll.reset();
                        discoverScroll.reset();
                        marketScroll.reset();
                        rebuild();
                    });
        }
        int cy = y + 24;
        // Without a guild, only the profession tabs and a notice card are shown; the branch header
        // and sub-tabs are skipped.
        if (!data.hasGuild) {
            noGuild(g, x, cy, w, y + h - cy);
            return;
        }
        cy = branchHeader(g, x, cy, w, mx, my);

        String[] keys = { "evsatec.gw.ui.book.sub_research", "evsatec.gw.ui.book.sub_discover",
                "evsatec.gw.ui.book.sub_market" };
        // Sub-tabs share the width like the profession tabs but are capped at 120 pixels each.
        int sw = Math.min(120, (w - 6) / 3);
        for (int i = 0; i < 3; i++) {
            // A copy of the loop index, because the click lambda needs an effectively final value.
            int s = i;
            Component label = Component.m_237115_(keys[i]);
            if (i == SUB_MARKET) { // open-order badge
                int open = 0;
                // The badge counts only unfinished orders of the current profession; with zero
                // open orders the label stays plain.
                for (GwViews.MarketOrder o : orders) if (!o.done()) open++;
                if (open > 0) label = label.m_6881_().m_7220_(Component.m_237113_(" (" + open + ")")
                        .m_130940_(ChatFormatting.GOLD));
            }
            ui.tab(g, x + i * (sw + 3), cy, sw, 14, label, ItemStack.f_41583_, prof.color(),
                    sub == i, mx, my, () -> {
                        sub = s;
                        // Also written to the static, so the next book screen opens on this
                        // sub-tab.
                        lastSub = s;
                    });
        }
        cy += 18;
        int bh = y + h - cy;
        // The default branch covers SUB_DISCOVER and any unexpected value.
        switch (sub) {
            case SUB_RESEARCH -> researchList(g, x, cy, w, bh, mx, my);
            case SUB_MARKET -> market(g, x, cy, w, bh, mx, my);
            default -> discoveries(g, x, cy, w, bh, mx, my);
        }
    }

    // ── No guild ──────────────────────────────────────────────────────────

    private void noGuild(GuiGraphics g, int x, int y, int w, int h) {
        // The card is capped at 300 wide and centred. Its height is the wrapped body plus 34 for
        // the title and padding, and the vertical offset is clamped at 0 so a short area starts at
        // the top instead of going above it.
        int cw = Math.min(w, 300);
        int cx = x + (w - cw) / 2;
        Component body = Component.m_237115_("evsatec.gw.ui.book.no_guild");
        int bh = GalaxyUi.wrappedHeight(body, cw - 20);
        int ch = bh + 34;
        int cy = y + Math.max(0, (h - ch) / 2);
        GalaxyUi.card(g, cx, cy, cw, ch, 0xC0181826, GalaxyColors.fade(0xFFFFD54A, .5f));
        GalaxyUi.centered(g, GalaxyUi.bold(Component.m_237115_("evsatec.gw.ui.book.no_guild_title")),
                x + w / 2, cy + 8, 0xFFFFD54A);
        GalaxyUi.wrapped(g, body, cx + 10, cy + 24, cw - 20, 0xFF8A8AA0);
    }

    /** Compact branch band: level, XP bar and the current perks. */
    private int branchHeader(GuiGraphics g, int x, int y, int w, int mx, int my) {
        // A local copy is read for the whole header.
        GwViews.Branch b = branch;
        Font f = f_96547_;
        int h = 26;
        GalaxyUi.card(g, x, y, w, h, 0x90000000, GalaxyColors.fade(prof.color(), .45f));
        // With no branch data, level 1 is shown.
        int level = b == null ? 1 : b.level();
        Component lv = GalaxyUi.medium(Component.m_237113_(String.valueOf(level)));
        // Push, translate and scale by 1.6 so the level number is drawn enlarged at the local
        // origin; the pop restores the transform for everything after it.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 8, y + 5, 0);
        g.m_280168_().m_85841_(1.6f, 1.6f, 1f);
        g.m_280614_(f, lv, 0, 0, prof.color(), true);
        g.m_280168_().m_85849_();

        // Text starts after the scaled number: its width times 1.6, rounded, plus 14. A 6-pixel
        // number becomes 10, giving tx = x + 24.
        int tx = x + 14 + Math.round(f.m_92852_(lv) * 1.6f);
        // At or above maxLevel, the bar is full and the max label replaces the XP numbers.
        boolean max = b != null && b.level() >= b.maxLevel();
        Component xp = max ? Component.m_237115_("evsatec.gw.ui.book.max_level")
                : Component.m_237110_("evsatec.gw.ui.book.xp",
                        GwWidgets.full(b == null ? 0L : b.xp()), GwWidgets.full(b == null ? 0L : b.need()));
        int barW = Math.min(150, w / 3);
        g.m_280614_(f, Component.m_237115_(prof.nameKey()), tx, y + 4, 0xFFFFFFFF, true);
        // The fill is xp / need. A null branch or a need of zero or less gives 0, which avoids
        // dividing by zero; for example 250 / 1000 gives 0.25.
        GalaxyUi.bar(g, tx, y + 15, barW, 6, max ? 1f : b == null || b.need() <= 0 ? 0f : (float) b.xp() / b.need(),
                0xFF000000 | GalaxyColors.shade(prof.color(), .7f), prof.color());
        // The XP text is clipped to end 40 pixels right of centre, with a minimum width of 10.
        GalaxyUi.clipped(g, xp, tx + barW + 4, y + 14, Math.max(10, x + w / 2 + 40 - (tx + barW + 4)), 0xFF8A8AA0);

        // Perks column on the right, hover for the full list.
        int px = x + w / 2 + 46, pw = x + w - 6 - px;
        if (b != null && pw > 30) {
            for (int i = 0; i < b.perks().size() && i < 2; i++)
                GalaxyUi.clipped(g, b.perks().get(i), px, y + 4 + i * 10, pw, 0xFF7CFC72);
            if (ui.over(mx, my, x, y, w, h) && !b.perks().isEmpty()) {
                List<Component> tip = new ArrayList<>();
                tip.add(Component.m_237115_("evsatec.gw.ui.book.perks").m_130940_(ChatFormatting.GOLD));
                tip.addAll(b.perks());
                ui.tooltip(tip);
            }
        }
        return y + h + 4;
    }

    // ── Research tab ──────────────────────────────────────────────────────

    private static final int RESEARCH_H = 44, R_GAP = 3;

    /**
     * Cards are laid out with a stride of RESEARCH_H + R_GAP, which is 47 pixels, shifted up by
     * the scroll offset.
     */
    private void researchList(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        if (research.isEmpty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.gw.ui.book.no_research"),
                    x + w / 2, y + h / 2 - 4, 0xFF5A5A70);
            return;
        }
        researchScroll.area(x, y, w, h);
        // The content height is the stride times the count, so the scroll range ends just past the
        // last card's gap.
        researchScroll.setContent(research.size() * (RESEARCH_H + R_GAP), h);
        int off = researchScroll.offset();
        // The scissor and ui.clip are both set around the cards and undone in reverse order after
        // the loop.
        g.m_280588_(x, y, x + w, y + h);
        ui.clip(y, y + h);
        for (int i = 0; i < research.size(); i++) {
            int cy = y + i * (RESEARCH_H + R_GAP) - off;
            // Cards lying wholly outside the visible band are skipped, so long lists only draw
            // what shows.
            if (cy + RESEARCH_H < y || cy > y + h) continue;
            // The card is 5 pixels narrower so the scrollbar drawn at x + w - 2 does not overlap
            // it.
            researchCard(g, research.get(i), x, cy, w - 5, RESEARCH_H, mx, my);
        }
        ui.unclip();
        g.m_280618_();
        researchScroll.drawBar(g, x + w - 2, y, h);
    }

    private void researchCard(GuiGraphics g, GwViews.Research r, int x, int y, int w, int h,
                              int mx, int my) {
        Font f = f_96547_;
        // State 2 means done and 1 means available; any other value is drawn as locked.
        boolean done = r.state() == 2;
        boolean avail = r.state() == 1;
        int accent = done ? 0xFF7CFC72 : avail ? prof.color() : 0xFF5A5A70;
        GalaxyUi.card(g, x, y, w, h, done ? 0xC0102010 : 0xC0181826, GalaxyColors.fade(accent, .6f));
        g.m_280509_(x + 1, y + 1, x + 3, y + h - 1, accent);

        // Icon, dimmed while locked.
        ui.item(g, r.icon(), x + 7, y + 5, mx, my);
        // A translucent overlay over the 16-pixel icon dims locked entries.
        if (!done && !avail) g.m_280509_(x + 7, y + 5, x + 23, y + 21, 0x90101018);

        // A 70-wide button area sits 4 pixels from the right edge, and text stops 6 pixels before
        // it.
        int bx = x + w - 70 - 4;
        int tx = x + 28, textW = bx - tx - 6;
        GalaxyUi.clipped(g, GalaxyUi.bold(r.name()), tx, y + 3, textW, done ? 0xFF7CFC72 : 0xFFFFFFFF);
        GalaxyUi.clipped(g, r.desc(), tx, y + 13, textW, 0xFF8A8AA0);
        // The full description is shown as a tooltip only when it is truncated and hovered.
        if (f.m_92852_(r.desc()) > textW && ui.over(mx, my, tx, y + 13, textW, 9))
            ui.tooltip(List.of(r.desc()));

        // Cost line: guild level, zeni and item ingredients.
        int cy = y + 25, cx = tx;
        if (!done) {
            Component lvl = Component.m_237110_("evsatec.gw.ui.book.guild_lv", r.guildLevel());
            // The level requirement turns red when the guild level is below it.
            g.m_280614_(f, lvl, cx, cy + 4, data.guildLevel >= r.guildLevel() ? 0xFF8A8AA0 : 0xFFFF5A5A, true);
            cx += f.m_92852_(lvl) + 6;
            // The zeni cost is drawn only when positive, coloured by whether the treasury covers
            // it; the returned width advances cx.
            if (r.zeni() > 0) cx += GwWidgets.zeni(g, r.zeni(), cx, cy + 4, data.treasury >= r.zeni()) + 6;
            for (GwViews.StackLine s : r.items()) {
                // Ingredients stop once the next one, estimated at 30 pixels, would reach the
                // button area, so extra ingredients are not shown.
                if (cx + 30 > bx - 4) break;
                ui.item(g, s.stack(), cx, cy, mx, my);
                String n = "×" + GwWidgets.num(s.count());
                g.m_280056_(f, n, cx + 17, cy + 4, 0xFFF2F2F7, true);
                cx += 17 + f.m_92895_(n) + 5;
            }
        }
        // The requirement tooltip appears only for unfinished research with non-empty requirement
        // text, while the left part of the card is hovered.
        if (!r.requires().getString().isEmpty() && !done) {
            Component req = Component.m_237110_("evsatec.gw.ui.book.requires", r.requires());
            if (ui.over(mx, my, x, y, bx - x - 2, h))
                ui.tooltip(List.of(req.m_6881_().m_130940_(ChatFormatting.YELLOW)));
        }

        int by = y + (h - 15) / 2;
        if (done) {
            GalaxyUi.pill(g, Component.m_237115_("evsatec.gw.ui.book.done"), bx, by + 2,
                    0xC0102010, 0xFF7CFC72);
        } else {
            String id = r.id();
            // The button is enabled only when the research is available and the snapshot allows
            // this player to research.
            boolean can = avail && data.canResearch;
            // The officers-only tooltip is added only when ui.button returns true and the player
            // lacks research permission; clicking sends action 31 with the research id.
            if (ui.button(g, bx, by, 70, 15, Component.m_237115_("evsatec.gw.ui.book.research_btn"),
                    prof.color(), can, mx, my, () -> send((byte) 31, id, 0, BlockPos.f_121853_))
                    && !data.canResearch)
                ui.tooltip(List.of(Component.m_237115_("evsatec.gw.ui.book.officers_only")
                        .m_130940_(ChatFormatting.RED)));
        }
    }

    // ── Discovery tab ─────────────────────────────────────────────────────

    private void discoveries(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // The empty check comes before any layout, so the grid arithmetic always has at least one
        // entry.
        if (discoveries.isEmpty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.gw.ui.book.no_discoveries"),
                    x + w / 2, y + h / 2 - 4, 0xFF5A5A70);
            return;
        }
        // Narrow panels show only the grid; wide ones add a detail panel.
        boolean wide = w >= 300;
        // Wide panels give the grid 48% of the width, clamped to 130 to 220 pixels; w = 400 gives
        // 192, and w = 500 gives 240, clamped to 220.
        int gw = wide ? Mth.m_14045_(w * 48 / 100, 130, 220) : w;
        int cell = 24;
        // Columns of 24-pixel cells, at least one. Rows use ceiling division, so 10 entries in 8
        // columns give 2 rows.
        int cols = Math.max(1, (gw - 6) / cell);
        int rows = (discoveries.size() + cols - 1) / cols;
        GalaxyUi.card(g, x, y, gw, h, 0x80000000, 0x20FFFFFF);

        discoverScroll.area(x, y, gw, h);
        // Four pixels of padding are added for the 3-pixel top inset and the bottom edge.
        discoverScroll.setContent(rows * cell + 4, h);
        int off = discoverScroll.offset();
        g.m_280588_(x + 1, y + 1, x + gw - 1, y + h - 1);
        ui.clip(y + 1, y + h - 1);
        // Known entries are counted before the visibility skip, so the total covers the whole
        // list, not just the visible cells.
        int known = 0;
        for (int i = 0; i < discoveries.size(); i++) {
            GwViews.Discovery d = discoveries.get(i);
            if (d.state() == 2) known++;
            int cx = x + 3 + (i % cols) * cell, cy = y + 3 + (i / cols) * cell - off;
            if (cy + cell < y || cy > y + h) continue;
            String key = d.kind() + ":" + d.id();
            boolean sel = key.equals(selectedDiscovery);
            boolean hov = ui.over(mx, my, cx, cy, 22, 22);
            GalaxyUi.card(g, cx, cy, 22, 22, sel ? 0xD02A2A44 : hov ? 0xD0242438 : 0xC0181826,
                    sel ? prof.color() : d.state() == 2 ? 0x50FFFFFF : 0x20FFFFFF);
            if (d.state() == 2) {
                g.m_280480_(d.icon(), cx + 3, cy + 3);
            } else {
                GwWidgets.silhouette(g, d.icon(), cx + 3, cy + 3);
            }
            if (hov) ui.tooltip(discoveryTip(d));
            // A click target is registered only on unselected cells. Picking one also resets the
            // detail scroll so the new text starts at the top.
            if (!sel) ui.hit(cx, cy, 22, 22, 0, () -> {
                selectedDiscovery = key;
                detailScroll.reset();
            });
        }
        ui.unclip();
        g.m_280618_();
        discoverScroll.drawBar(g, x + gw - 3, y + 2, h - 4);

        // Narrow panels end after the grid.
        if (!wide) return;
        // Detail panel.
        int dx = x + gw + 6, dw = w - gw - 6;
        // The "known of total" count is right-aligned above the detail panel.
        Component count = Component.m_237110_("evsatec.gw.ui.book.known", known, discoveries.size());
        g.m_280614_(f_96547_, count, dx + dw - f_96547_.m_92852_(count), y, 0xFF8A8AA0, true);
        // The lookup can return null, in which case no detail card is drawn.
        GwViews.Discovery d = selectedDiscovery == null ? null : discovery(selectedDiscovery);
        if (d != null) discoveryDetail(g, d, dx, y + 12, dw, h - 12, mx, my);
    }

    private List<Component> discoveryTip(GwViews.Discovery d) {
        List<Component> tip = new ArrayList<>();
        // Known entries show their name and info lines; unknown ones show a placeholder title and
        // the reason they are locked.
        if (d.state() == 2) {
            tip.add(d.icon().m_41786_().m_6881_().m_130940_(ChatFormatting.WHITE));
            tip.addAll(d.lines());
        } else {
            tip.add(Component.m_237115_("evsatec.gw.ui.book.unknown").m_130940_(ChatFormatting.GRAY));
            tip.add(reason(d).m_6881_().m_130940_(ChatFormatting.RED));
        }
        return tip;
    }

    private Component reason(GwViews.Discovery d) {
        // State 0 gives the guild reason. Every other state gives the level reason with the
        // entry's minimum level.
        return d.state() == 0 ? Component.m_237115_("evsatec.gw.ui.book.reason_guild")
                : Component.m_237110_("evsatec.gw.ui.book.reason_level", d.minLevel());
    }

    private void discoveryDetail(GuiGraphics g, GwViews.Discovery d, int x, int y, int w, int h,
                                 int mx, int my) {
        boolean known = d.state() == 2;
        GalaxyUi.card(g, x, y, w, h, 0x90000000, GalaxyColors.fade(known ? prof.color() : 0xFF5A5A70, .5f));
        int ix = x + 6, iw = w - 12;
        // Header: icon (silhouette when locked), name, kind + level.
        g.m_280168_().m_85836_();
        // The icon is drawn at 1.5 times scale at the local origin, so a 16-pixel icon covers 24
        // pixels before the text at ix + 30.
        g.m_280168_().m_252880_(ix, y + 5, 0);
        g.m_280168_().m_85841_(1.5f, 1.5f, 1);
        if (known) g.m_280480_(d.icon(), 0, 0);
        else GwWidgets.silhouette(g, d.icon(), 0, 0);
        g.m_280168_().m_85849_();

        Component name = known ? d.icon().m_41786_() : Component.m_237115_("evsatec.gw.ui.book.unknown");
        GalaxyUi.clipped(g, GalaxyUi.bold(name), ix + 30, y + 6, iw - 30, known ? 0xFFFFFFFF : 0xFF8A8AA0);
        Component kind = Component.m_237115_("evsatec.gw.ui.book.kind." + d.kind())
                .m_7220_(Component.m_237113_(" · ")).m_7220_(Component.m_237110_("evsatec.gw.ui.lv", d.minLevel()));
        GalaxyUi.clipped(g, kind, ix + 30, y + 17, iw - 30, prof.color());

        // The body starts below the 32-pixel header and keeps a 4-pixel bottom margin.
        int top = y + 32, ch = y + h - top - 4;
        // Locked entries show only the wrapped reason, with no scroll area.
        if (!known) {
            GalaxyUi.wrapped(g, reason(d), ix, top, iw, 0xFFFF5A5A);
            return;
        }
        // Line heights are summed at the same width (iw - 4) used for drawing, so the scroll range
        // matches the text drawn.
        int content = 0;
        for (Component c : d.lines()) content += GalaxyUi.wrappedHeight(c, iw - 4);
        detailScroll.area(x, top, w, ch);
        detailScroll.setContent(content, ch);
        int off = detailScroll.offset();
        g.m_280588_(x + 1, top, x + w - 1, top + ch);
        int cy = top - off;
        // The return value of wrapped advances cy line by line, starting above the top by the
        // scroll offset.
        for (Component c : d.lines()) cy += GalaxyUi.wrapped(g, c, ix, cy, iw - 4, 0xFFF2F2F7);
        g.m_280618_();
        detailScroll.drawBar(g, x + w - 3, top, ch);
    }

    // ── Market tab ────────────────────────────────────────────────────────

    private static final int ORDER_H = 30, O_GAP = 3;

    private void market(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        Font f = f_96547_;
        // Remaining seconds are clamped at 0 once the deadline passes; 65000 ms left gives 65.
        int secs = (int) Math.max(0, (ordersAt - System.currentTimeMillis()) / 1000);
        Component next = Component.m_237110_("evsatec.gw.ui.market.next", GwWidgets.time(secs));
        g.m_280614_(f, Component.m_237115_("evsatec.gw.ui.market.desc"), x, y, 0xFF8A8AA0, true);
        g.m_280614_(f, next, x + w - f.m_92852_(next), y, 0xFF7FE0FF, true);
        // The description line takes 12 pixels off the top of the list area.
        y += 12;
        h -= 12;
        if (orders.isEmpty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.gw.ui.market.none"),
                    x + w / 2, y + h / 2 - 4, 0xFF5A5A70);
            return;
        }
        marketScroll.area(x, y, w, h);
        marketScroll.setContent(orders.size() * (ORDER_H + O_GAP), h);
        int off = marketScroll.offset();
        g.m_280588_(x, y, x + w, y + h);
        ui.clip(y, y + h);
        for (int i = 0; i < orders.size(); i++) {
            int cy = y + i * (ORDER_H + O_GAP) - off;
            if (cy + ORDER_H < y || cy > y + h) continue;
            order(g, orders.get(i), x, cy, w - 5, ORDER_H, mx, my);
        }
        ui.unclip();
        g.m_280618_();
        marketScroll.drawBar(g, x + w - 2, y, h);
    }

    private void order(GuiGraphics g, GwViews.MarketOrder o, int x, int y, int w, int h,
                       int mx, int my) {
        Font f = f_96547_;
        // need is at least 1, so a stack count of 0 still needs one item and an empty delivery is
        // never ready.
        int need = Math.max(1, o.stack().m_41613_());
        // An order is ready when enough items are held and it is not already done.
        boolean ready = o.have() >= need && !o.done();
        GalaxyUi.card(g, x, y, w, h, o.done() ? 0x90101010 : 0xC0181826,
                o.done() ? 0x20FFFFFF : GalaxyColors.fade(ready ? 0xFF7CFC72 : prof.color(), .5f));
        ui.itemCount(g, o.stack(), need, x + 6, y + 7, mx, my);
        int tx = x + 28, bx = x + w - 62 - 4;
        GalaxyUi.clipped(g, o.stack().m_41786_(), tx, y + 4, bx - tx - 6, o.done() ? 0xFF5A5A70 : 0xFFFFFFFF);
        Component have = Component.m_237113_(GwWidgets.num(o.have()) + "/" + need);
        // The count is gray when done, green when the held amount covers need, and red otherwise.
        g.m_280614_(f, have, tx, y + 16, o.done() ? 0xFF5A5A70 : o.have() >= need ? 0xFF7CFC72 : 0xFFFF5A5A, true);
        int cx = tx + f.m_92852_(have) + 6;
        // Quality stars appear only for a positive minimum quality, with a tooltip naming that
        // quality.
        if (o.minQuality() > 0) {
            Component q = GwWidgets.stars(o.minQuality());
            g.m_280614_(f, q, cx, y + 16, GwCatalog.qualityColor(o.minQuality()), true);
            if (ui.over(mx, my, cx, y + 15, f.m_92852_(q), 10))
                ui.tooltip(List.of(Component.m_237110_("evsatec.gw.ui.market.min_quality",
                        Component.m_237115_(GwCatalog.qualityKey(o.minQuality())))));
            cx += f.m_92852_(q) + 6;
        }
        // The player's zeni reward is always drawn with the true flag; its returned width advances
        // cx.
        cx += GwWidgets.zeni(g, o.zeni(), cx, y + 16, true) + 4;
        Component tre = Component.m_237110_("evsatec.gw.ui.market.treasury_cut",
                GwWidgets.num(o.treasury()));
        Component xp = Component.m_237110_("evsatec.gw.ui.market.xp", GwWidgets.num(o.xp()));
        // The treasury cut and then the XP are drawn only while each fits before the button. The
        // hover tooltip lists all rewards, including any hidden ones.
        if (cx + f.m_92852_(tre) < bx - 4) {
            g.m_280614_(f, tre, cx, y + 16, 0xFF8A8AA0, true);
            cx += f.m_92852_(tre) + 4;
        }
        if (cx + f.m_92852_(xp) < bx - 4) g.m_280614_(f, xp, cx, y + 16, prof.color(), true);
        if (ui.over(mx, my, tx, y, bx - 4 - tx, h))
            ui.tooltip(List.of(Component.m_237115_("evsatec.gw.ui.market.rewards"),
                    Component.m_237110_("evsatec.gw.ui.market.your", GwWidgets.full(o.zeni())),
                    tre, xp));

        if (o.done()) {
            GalaxyUi.pill(g, Component.m_237115_("evsatec.gw.ui.market.done"), bx, y + 9,
                    0xC0102010, 0xFF7CFC72);
        } else {
            String id = o.id();
            // Deliver is enabled only when ready; clicking sends action 32 with the order id,
            // empty text, zero amounts and the origin position.
            ui.button(g, bx, y + (h - 15) / 2, 62, 15,
                    Component.m_237115_("evsatec.gw.ui.market.deliver"), 0xFF7CFC72, ready,
                    mx, my, () -> send(new GwActionC2S((byte) 32, id, "", 0, 0, BlockPos.f_121853_)));
        }
    }
}
