/*
 * Renders a guild roster screen from a server-sent view and turns clicks into action packets.
 * accept stores each fresh view in data, re-picks the selected worker and turns the server's
 * second counts into wall-clock deadlines. body then draws the payroll strip and the tab row, and
 * dispatches to the roster, hire, kits or gem tab, each reading that shared view. Buttons send
 * GwActionC2S packets through send or act, normally with the view's terminal position. Two-click
 * confirms store a key or worker plus a timestamp and lapse after three seconds, and an embedded
 * rename EditBox has to be re-added each time init runs.
 */
package com.evsatec.client.guildworks;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.guildworks.GuildWorks;
import com.evsatec.guildworks.WorkSkill;
import com.evsatec.guildworks.ZoneType;
import com.evsatec.guildworks.net.GwActionC2S;
import com.evsatec.guildworks.net.GwRosterViewS2C;
import com.evsatec.guildworks.net.GwViews;
import com.evsatec.util.GalaxyColors;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * The guild roster screen. The needs block, revive, skill rows and objectives are drawn by
 * {@link RosterFile}, the gem tab by {@link RosterGemTab}. This class owns the tabs, the payroll
 * strip, the two-pane list/detail layout, hiring, kits and the orders bar.
 */
class RosterScreen extends GwScreen {

    /**
     * Tab indices. body's switch, lastTab and the hint key suffix use these values, and both
     * tabIcons and body's keys array are indexed by them, so their order must stay in step.
     */
    private static final int TAB_ROSTER = 0, TAB_HIRE = 1, TAB_KITS = 2, TAB_GEMS = 3;

    /** Which tab is showing stays put between openings of the screen. */
    private static int lastTab = TAB_ROSTER;

    /** Candidate tier colours: Elite and Legendary. */
    static final int ELITE    = 0xFF7FE0FF;
    /**
     * candidate uses LEGEND for tier 2 and above and ELITE for tier 1, and tier 0 gets no tier
     * colour.
     */
    static final int LEGEND   = 0xFFFFB84D;

    /**
     * Set by the constructor's call to accept and replaced on each update, so it is non-null
     * whenever anything is drawn.
     */
    private GwRosterViewS2C data;
    /**
     * Starts from the static lastTab so a new screen opens on the last chosen tab, though accept
     * may move it to the roster.
     */
    private int tab = lastTab;

    /** The open worker card. Persists across view updates while the worker is still listed. */
    @Nullable private UUID selected;

    /**
     * Each pane keeps its own scroll state, so switching tabs does not carry one pane's offset
     * into another.
     */
    private final GwWidgets.Scroll listScroll   = ui.newScroll();
    /**
     * Reset whenever a different worker is selected, so a new card starts at its top.
     */
    private final GwWidgets.Scroll detailScroll = ui.newScroll();
    private final GwWidgets.Scroll hireScroll   = ui.newScroll();
    private final GwWidgets.Scroll kitScroll    = ui.newScroll();

    private final RosterGemTab gemTab = new RosterGemTab(this);

    // Fire confirm state on the detail card.
    private long     fireArmed;
    /**
     * The fire button's own two-click confirm. The first press stores the worker and time, and a
     * second press on the same worker within 3000 ms sends the fire action.
     */
    @Nullable private UUID fireTarget;

    /**
     * Set together with renaming by openRename and cleared together by closeRename. The box is
     * only positioned and used while renaming matches the card being shown.
     */
    @Nullable private EditBox renameBox;
    /**
     * Id of the worker being renamed; submitRename sends this id with the new name.
     */
    @Nullable private UUID    renaming;

    // Countdown anchors, in wall-clock millis.
    private long paydayAt, candidatesAt, viewAt;

    // Click-twice confirm for the hire tab's dismiss buttons.
    @Nullable private String armedKey;
    /**
     * Time the armedKey was set. Only one key is armed at a time, so arming another dismiss button
     * disarms the previous one.
     */
    private long armedAt;

    /**
     * Header icon. The tabIcons below are indexed by the tab constants.
     */
    private final ItemStack icon = new ItemStack(GuildWorks.PATROL_TERMINAL_ITEM.get());
    private final ItemStack[] tabIcons = {
        new ItemStack(GuildWorks.COMMUNICATOR.get()),
        new ItemStack(Items.f_42616_),
        new ItemStack(GuildWorks.kit(ZoneType.MINE)),
        new ItemStack(Items.f_151049_)
    };

    /**
     * Goes through accept so that the first-open focus rule applies, because data is still null
     * here.
     */
    RosterScreen(GwRosterViewS2C data) {
        super(Component.m_237115_("evsatec.gw.ui.roster.title"));
        accept(data);
    }

    /** Applies a fresh view. A focus request is followed on first open or when the update asks to open. */
    void accept(GwRosterViewS2C fresh) {
        // Only the constructor's call sees data as null, so first is true just once per screen.
        boolean first = data == null;
        data = fresh;
        UUID focus = fresh.focusOrNull();
        // A rename on a different worker is closed before switching, so the box does not linger on
        // a card that is no longer shown.
        if (focus != null && (first || fresh.open)) {
            if (renaming != null && !focus.equals(renaming)) closeRename();
            selected = focus;
            tab = TAB_ROSTER;
        }
        // Covers both no selection and a selected worker who has left the list, for example after
        // being fired. The selection falls back to the first worker, or to null when the list is
        // empty.
        if (selected == null || card(selected) == null) {
            selected = fresh.workers.isEmpty() ? null : fresh.workers.get(0).id();
        }
        // Leaves the gem tab if the server has switched gems off.
        if (tab == TAB_GEMS && !fresh.gemsEnabled) tab = TAB_ROSTER;
        long now = System.currentTimeMillis();
        // Countdowns become absolute deadlines. For example, secondsToPayday 90 arriving at now =
        // 1,000,000 gives paydayAt 1,090,000, and payroll later shows (paydayAt - now) / 1000,
        // floored at 0.
        paydayAt = now + fresh.secondsToPayday * 1000L;
        candidatesAt = now + fresh.secondsToNewCandidates * 1000L;
        // Anchor for left(), which counts the view's other timers from this moment.
        viewAt = now;
        notice(fresh.notice, fresh.noticeColor);
    }

    /**
     * Linear scan of the current workers. A null result is how accept and init detect that a
     * worker has left the list.
     */
    private @Nullable GwViews.WorkerCard card(UUID id) {
        for (GwViews.WorkerCard c : data.workers) if (c.id().equals(id)) return c;
        return null;
    }

    // --- Shared helpers for the tab classes ---

    GwRosterViewS2C view() { return data; }

    /** Seconds left on a timer counted from the moment this view arrived. */
    int left(int seconds) {
        // Elapsed whole seconds are subtracted and the result floors at 0. For example, with
        // seconds 30 and a view that arrived 12,500 ms ago, 30 - 12 = 18. After 40 s the result is
        // 0 rather than -10.
        return (int) Math.max(0, seconds - (System.currentTimeMillis() - viewAt) / 1000L);
    }

    /** Arms a confirm button. Returns true on the second click within three seconds. */
    boolean confirm(String key) {
        long now = System.currentTimeMillis();
        // A second click on the same key inside 3000 ms consumes the arm and returns true.
        // Otherwise the key is armed or re-armed with a fresh window, replacing any other armed
        // key.
        if (key.equals(armedKey) && now - armedAt < 3000L) { armedKey = null; return true; }
        armedKey = key;
        armedAt = now;
        return false;
    }

    boolean armed(String key) {
        // Read-only check used for labels; it does not consume or refresh the arm.
        return key.equals(armedKey) && System.currentTimeMillis() - armedAt < 3000L;
    }

    /** Purchase request from the gem tab; the price is clamped to the int range. */
    void buy(String key, @Nullable UUID worker, int skill, long price, int level) {
        // The long price goes into an int slot. Negative values become 0 and values above the int
        // range become Integer.MAX_VALUE, so 5,000,000,000 is sent as 2,147,483,647. A null worker
        // is sent as an empty string.
        send(new GwActionC2S((byte) 22, key,
            worker == null ? "" : worker.toString(), skill,
            (int) Math.min(Integer.MAX_VALUE, Math.max(0, price)), data.terminal, level));
    }

    void deliver(UUID worker, int skill, boolean fromOutpost, int level) {
        // The fromOutpost flag travels as 1 or 0 in the packet's int argument.
        send(new GwActionC2S((byte) 21, worker.toString(), "", skill,
            fromOutpost ? 1 : 0, data.terminal, level));
    }

    void reroll(UUID worker, int skill, int level) {
        // Same packet shape as deliver, with 0 in the int argument.
        send(new GwActionC2S((byte) 23, worker.toString(), "", skill,
            0, data.terminal, level));
    }

    /** Opens a worker's card from outside the tab. */
    void focus(UUID worker) {
        // Also updates lastTab so a reopened screen lands on the roster, resets the detail scroll
        // and drops any open rename.
        selected = worker;
        tab = TAB_ROSTER;
        lastTab = TAB_ROSTER;
        detailScroll.reset();
        closeRename();
    }

    /** Section title helper. Thin wrapper so the tab classes call one name. */
    int sectionTitle(GuiGraphics g, Component label, int x, int y, int w, int color) {
        return section(g, label, x, y, w, color);
    }

    // --- Chrome ---

    @Override protected int maxW() { return 460; }
    @Override protected int maxH() { return 300; }
    @Override protected @Nullable BlockPos anchor() {
        // A terminal equal to BlockPos.f_121853_ gives no anchor.
        return BlockPos.f_121853_.equals(data.terminal) ? null : data.terminal;
    }
    /**
     * Forces the alpha byte to full, so an RGB guild colour such as 0x3366CC becomes the opaque
     * 0xFF3366CC.
     */
    @Override protected int accent() { return 0xFF000000 | data.guildColor; }
    @Override protected ItemStack icon() { return icon; }

    @Override protected Component subtitle() {
        return data.guildName.m_6881_()
            .m_7220_(Component.m_237113_(" · "))
            .m_7220_(Component.m_237110_("evsatec.gw.ui.guild_level", data.guildLevel));
    }

    @Override protected Component hint() {
        // The key ends in the tab number, so for example the kits tab (2) reads the key ending in
        // "hint2".
        return Component.m_237115_("evsatec.gw.ui.roster.hint" + tab);
    }

    /**
     * Refresh request with action 10, no id and argument 0.
     */
    @Override protected void refresh() { send((byte) 10, "", 0, data.terminal); }

    // Shorthand for an action packet.
    private void act(byte action, String id, int arg, BlockPos pos) {
        // Thin forwarder to send, keeping action calls short.
        send(action, id, arg, pos);
    }

    @Override
    protected int headerRight(GuiGraphics g, int right, int y, int mx, int my) {
        // Two right-aligned rows: the player's zeni at y - 4 and the treasury at y + 6. Each
        // amount's width is its number text plus 10, and each label sits 3 px to its left.
        Font f = f_96547_;
        // Guild treasury and you. Both right-aligned, stacked.
        Component t = Component.m_237115_("evsatec.gw.ui.treasury");
        int x = right;
        int zw = f.m_92895_(GwWidgets.num(data.playerZeni)) + 10;
        x -= zw;
        GalaxyUi.zeni(g, data.playerZeni, x, y - 4, 0xFFFFD54A);
        Component you = Component.m_237115_("evsatec.gw.ui.your_zeni");
        g.m_280614_(f, you, x - f.m_92852_(you) - 3, y - 4, 0xFF8A8AA0, true);
        int tw = f.m_92895_(GwWidgets.num(data.treasury)) + 10;
        GalaxyUi.zeni(g, data.treasury, right - tw, y + 6, 0xFFFFD54A);
        g.m_280614_(f, t, right - tw - f.m_92852_(t) - 3, y + 6, 0xFF8A8AA0, true);
        // Returns the wider of the two rows, label included.
        return Math.max(zw + f.m_92852_(you) + 3, tw + f.m_92852_(t) + 3);
    }

    // --- Body ---

    @Override
    protected void body(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // Payroll strip.
        int cy = payroll(g, x, y, w, mx, my);

        // Tabs.
        String[] keys = {"evsatec.gw.ui.roster.tab_roster", "evsatec.gw.ui.roster.tab_hire",
            "evsatec.gw.ui.roster.tab_kits", "evsatec.gw.ui.roster.tab_gems"};
        // The gem tab is only offered while gems are enabled, otherwise three tabs share the row.
        int tabs = data.gemsEnabled ? 4 : 3;
        int bookW = 74;  // room reserved on the right for the book button
        // Tab width comes from the space left after the book button and margins, capped at 110.
        // For example, w = 448 with four tabs gives (448 - 74 - 12) / 4 = 90, while three tabs
        // would give 120, which is capped to 110.
        int tw = Math.min(110, (w - bookW - 12) / tabs);
        for (int i = 0; i < tabs; i++) {
            // A copy of the loop index for the click lambda.
            int t = i;
            Component label = Component.m_237115_(keys[i]);
            if (i == TAB_ROSTER) {
                // The roster tab shows headcount against capacity, for example " 3/5".
                label = label.m_6881_().m_130946_(" " + data.workers.size()
                    + "/" + data.maxWorkers);
            }
            // The gem tab carries a small star while a boost is active.
            if (i == TAB_GEMS && gemTab.boosted()) {
                label = label.m_6881_().m_7220_(Component.m_237113_(" ✦").m_130938_(s -> s.m_178520_(0xC68CFF)));
            }
            int color = i == TAB_GEMS ? 0xFFC68CFF : accent();
            // Tabs sit tw + 3 apart. A click also stores lastTab and closes any rename, since the
            // box belongs to the roster card.
            ui.tab(g, x + i * (tw + 3), cy, tw, 18, label, tabIcons[i], color, tab == i, mx, my, () -> {
                tab = t;
                lastTab = t;
                closeRename();
            });
        }
        // Open the Guild Book from here.
        ui.button(g, x + w - bookW, cy + 2, bookW, 14,
            Component.m_237115_("evsatec.gw.ui.open_book"), 0xFFC68CFF, true, mx, my,
            () -> send((byte) 30, "", 0, BlockPos.f_121853_));
        // The 18 px tab row plus a gap puts the content 22 px lower, and bh is whatever height
        // remains.
        cy += 22;
        int bh = y + h - cy;

        switch (tab) {
            case TAB_ROSTER -> roster(g, x, cy, w, bh, mx, my);
            case TAB_HIRE   -> hire(g, x, cy, w, bh, mx, my);
            case TAB_KITS   -> kits(g, x, cy, w, bh, mx, my);
            // Draws the roster instead if gems were switched off.
            case TAB_GEMS   -> { if (data.gemsEnabled) gemTab.draw(g, x, cy, w, bh, mx, my); else roster(g, x, cy, w, bh, mx, my); }
            default -> roster(g, x, cy, w, bh, mx, my);
        }
    }

    // --- Payroll strip ---

    /** Returns the y below the strip. */
    private int payroll(GuiGraphics g, int x, int y, int w, int mx, int my) {
        // The strip is 18 px tall, and the method returns y + 22 to leave a gap below it.
        GalaxyUi.card(g, x, y, w, 18, 0x90000000, 0x25FFFFFF);
        Font f = f_96547_;
        int cx = x + 5;
        Component per = Component.m_237110_("evsatec.gw.ui.roster.payroll",
            GwWidgets.full(data.payrollPerDay));
        g.m_280614_(f, per, cx, y + 5, 0xFFFFD54A, true);
        // cx moves past the payroll text plus a 10 px gap; the owed amount or the status line
        // starts here.
        cx += f.m_92852_(per) + 10;

        // Seconds to payday measured from the deadline set in accept, floored at 0.
        int secs = (int) Math.max(0, (paydayAt - System.currentTimeMillis()) / 1000L);
        Component pay = Component.m_237110_("evsatec.gw.ui.roster.payday",
            GwWidgets.time(secs));

        // While wages are owed, the owed amount and two pay buttons replace the payday countdown.
        // The buttons are laid out leftward from the right edge, each sized to its text plus 10
        // and capped at 92.
        if (data.owedWages > 0) {
            // Unpaid wages, with both ways to pay them.
            Component owed = Component.m_237110_("evsatec.gw.ui.roster.owed",
                GwWidgets.full(data.owedWages));
            g.m_280614_(f, owed, cx, y + 5, 0xFFFF5A5A, true);
            int bx = x + w - 4;
            int b2 = Math.min(92, f.m_92852_(Component.m_237115_("evsatec.gw.ui.roster.pay_mine")) + 10);
            bx -= b2;
            // Paying from the player's own zeni needs enough zeni and sends argument 1.
            ui.button(g, bx, y + 2, b2, 14,
                Component.m_237115_("evsatec.gw.ui.roster.pay_mine"), 0xFFFFD54A,
                data.playerZeni >= data.owedWages, mx, my,
                () -> act((byte) 16, "", 1, data.terminal));
            int b1 = Math.min(92, f.m_92852_(Component.m_237115_("evsatec.gw.ui.roster.pay_treasury")) + 10);
            bx -= b1 + 3;
            // Paying from the treasury needs manage rights and enough treasury, and sends argument
            // 0, which is how the server call tells the two buttons apart.
            ui.button(g, bx, y + 2, b1, 14,
                Component.m_237115_("evsatec.gw.ui.roster.pay_treasury"), 0xFF7CFC72,
                data.canManage && data.treasury >= data.owedWages, mx, my,
                () -> act((byte) 16, "", 0, data.terminal));
        } else {
            // The countdown is right-aligned. The middle slot shows the gem boost line if it fits,
            // otherwise the all-paid text if that fits, and otherwise nothing.
            g.m_280614_(f, pay, x + w - 5 - f.m_92852_(pay), y + 5, 0xFF8A8AA0, true);
            Component ok = Component.m_237115_("evsatec.gw.ui.roster.all_paid");
            Component boost = gemTab.boostLine();
            // Fit test: the text must end more than 10 px left of the countdown's left edge (x + w
            // - 5 - payWidth).
            if (boost != null && cx + f.m_92852_(boost) < x + w - 10 - f.m_92852_(pay)) {
                g.m_280614_(f, boost, cx, y + 5, 0xFFC68CFF, true);
            } else if (cx + f.m_92852_(ok) < x + w - 10 - f.m_92852_(pay)) {
                g.m_280614_(f, ok, cx, y + 5, 0xFF7CFC72, true);
            }
        }
        return y + 22;
    }

    // --- Roster tab: list on the left, detail card on the right ---

    private void roster(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // With no workers the tab shows an empty state whose button switches to hiring.
        if (data.workers.isEmpty()) {
            // Empty state with an obvious next step.
            int cy = y + h / 2 - 16;
            GalaxyUi.centered(g,
                GalaxyUi.bold(Component.m_237115_("evsatec.gw.ui.roster.empty")),
                x + w / 2, cy, 0xFFF2F2F7);
            GalaxyUi.centered(g,
                Component.m_237115_("evsatec.gw.ui.roster.empty_hint"), x + w / 2, cy + 14, 0xFF8A8AA0);
            ui.button(g, x + w / 2 - 50, cy + 30, 100, 15,
                Component.m_237115_("evsatec.gw.ui.roster.tab_hire"), 0xFF7CFC72, true, mx, my,
                () -> { tab = TAB_HIRE; lastTab = TAB_HIRE; });
            return;
        }

        // Below 360 px the list takes the full width and no card is drawn. Otherwise the list gets
        // w * 42 / 100 passed through Mth.m_14045_ with 150 and 200; for w = 448 the share is 188.
        int lw = w >= 360 ? Mth.m_14045_(w * 42 / 100, 150, 200) : w;  // list column
        listScroll.area(x, y, lw, h);
        // Each row is 32 px, a 30 px card plus a 2 px gap.
        listScroll.setContent(data.workers.size() * 32, h);
        int off = listScroll.offset();

        // The region opened here and by ui.clip is closed by the matching calls after the loop,
        // and both pairs must stay balanced.
        g.m_280588_(x, y, x + lw, y + h);
        ui.clip(y, y + h);
        for (int i = 0; i < data.workers.size(); i++) {
            int cy = y + i * 32 - off;
            // Skips rows wholly outside the visible band; a row at cy spans cy to cy + 30.
            if (cy + 30 < y || cy > y + h) continue;
            GwViews.WorkerCard c = data.workers.get(i);
            boolean sel = c.id().equals(selected);
            ui.workerCard(g, c, x, cy, lw - 5, 0, sel, mx, my);
            // An active goal gets a small flag so the list scans without opening cards.
            GwRosterViewS2C.WorkerExtra ex = data.extra(c.id());
            // The flag is drawn at x + 20, cy + 18 inside its own push and pop of the pose, so it
            // overlays the card without affecting later rows.
            if (ex != null && !ex.objectives().isEmpty()) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);
                g.m_280056_(f_96547_, "⚑", x + 20, cy + 18, 0xFFFFD54A, true);
                g.m_280168_().m_85849_();
            }
            // Only unselected rows get a hit area. Selecting one resets the detail scroll and
            // drops any rename in progress.
            if (!sel) {
                UUID id = c.id();
                ui.hit(x, cy, lw - 5, 30, 0, () -> {
                    selected = id;
                    detailScroll.reset();
                    closeRename();
                });
            }
        }
        ui.unclip();
        g.m_280618_();
        listScroll.drawBar(g, x + lw - 3, y, h);

        if (w < 360) return;  // too narrow for the card; the list still works
        // The selection is null only when the list is empty; card returns null if the id is gone.
        GwViews.WorkerCard c = selected == null ? null : card(selected);
        if (c != null) detail(g, c, x + lw + 6, y, w - lw - 6, h, mx, my);
    }

    // --- Detail card: status, vitals, needs, skills, the order bar ---

    private void detail(GuiGraphics g, GwViews.WorkerCard c, int x, int y, int w, int h, int mx, int my) {
        Font f = f_96547_;
        // ex may be null. Every section that needs it is skipped, and its share of the scroll
        // height is left out.
        GwRosterViewS2C.WorkerExtra ex = data.extra(c.id());
        GalaxyUi.card(g, x, y, w, h, 0x90000000, GalaxyColors.fade(GwWidgets.stateColor(c.state()), 0.5f));
        final int ix = x + 6, iw = w - 12;

        // Face, name, rank.
        GwWidgets.face(g, c.skin(), ix, y + 6, 32, GwWidgets.stateColor(c.state()));
        int tx = ix + 38;
        // The box is repositioned every frame to follow the layout. Its width is at least 40 px
        // and leaves room for the OK button.
        if (renaming != null && renaming.equals(c.id()) && renameBox != null) {
            renameBox.m_252865_(tx);
            renameBox.m_253211_(y + 5);
            renameBox.m_93674_(Math.max(40, iw - 38 - 34));
            ui.button(g, ix + iw - 30, y + 5, 30, 12, Component.m_237113_("OK"), 0xFF7CFC72, true, mx, my,
                this::submitRename);
        } else {
            GalaxyUi.clipped(g, GalaxyUi.bold(Component.m_237113_(c.name())), tx, y + 6, iw - 38, 0xFFFFFFFF);
        }
        GalaxyUi.clipped(g, c.rank().m_6881_().m_7220_(Component.m_237113_(" · "))
            .m_7220_(Component.m_237110_("evsatec.gw.ui.lv", c.level())), tx, y + 18, iw - 38, 0xFFFFB84D);

        // Status pills.
        int px = tx + GalaxyUi.pill(g, GwWidgets.stateName(c.state()), tx, y + 28,
            0xC0101018, GwWidgets.stateColor(c.state())) + 3;
        if (!c.paid()) {
            px += GalaxyUi.pill(g, Component.m_237115_("evsatec.gw.ui.unpaid_short"),
                px, y + 28, 0xC0302008, 0xFFFFD54A) + 3;
        }
        Component goalPill = Component.m_237115_("evsatec.gw.ui.goal_pill");
        // The goal pill is drawn only when it fits inside the inner width after the earlier pills.
        if (ex != null && !ex.objectives().isEmpty() && px + f.m_92852_(goalPill) + 8 <= ix + iw) {
            GalaxyUi.pill(g, goalPill, px, y + 28, 0xC0302008, 0xFFFFD54A);
        }

        // Scrollable body: job, revive, vitals, needs, skills, objectives, traits.
        boolean ko = c.state() == 4;
        int top = y + 44;
        // The orders bar keeps a fixed 52 px at the bottom, and the scroll region is what lies
        // between the 44 px header and that bar.
        int ordersH = 52;
        int ch = h - (top - y) - ordersH;
        detailScroll.area(x, top, w, ch);
        // This estimate must match the heights the sections below actually advance, or the scroll
        // range will be off. With no extra data, not knocked out and two traits, it is 12 + 22 +
        // 12 per skill + 6 + 20 + 14.
        int content = 12
            + (ko && ex != null ? RosterFile.reviveHeight(ex) : 0)
            + 22
            + (ex != null ? 16 : 0)
            + WorkSkill.values().length * 12 + 6
            + (ex != null ? RosterFile.objectivesHeight(ex) : 0)
            + c.traits().size() * 10 + 14;
        detailScroll.setContent(content, ch);
        int off = detailScroll.offset();
        g.m_280588_(x + 1, top, x + w - 1, top + ch);
        ui.clip(top, top + ch);
        // Drawing starts above the region by the scroll offset; the clip hides what falls outside.
        int cy = top - off;

        GalaxyUi.clipped(g, c.job(), ix, cy, iw, GwWidgets.stateColor(c.state()));
        cy += 12;

        // The revive block is drawn only for the knocked-out state (4) with extra data, matching
        // the height added above.
        if (ko && ex != null) cy = RosterFile.revive(this, g, c, ex, ix, cy, iw, mx, my);

        // Vitals.
        GalaxyUi.bar(g, ix, cy, iw / 2 - 2, 6, c.hp(), 0xFFB03A3A, c.hp() < 0.35f ? 0xFFFF5A5A : 0xFF7CFC72);
        Component hp = Component.m_237110_("evsatec.gw.ui.hp",
            GwWidgets.num(Math.round((double) c.maxHp() * c.hp())), GwWidgets.num(c.maxHp()));
        Component dmg = Component.m_237110_("evsatec.gw.ui.damage", GwWidgets.num(c.damage()));
        g.m_280614_(f, hp, ix, cy + 8, 0xFF8A8AA0, true);
        g.m_280614_(f, dmg, ix + iw / 2 + 2, cy + 8, 0xFFFF7A3D, true);
        Component wage = Component.m_237110_("evsatec.gw.ui.wage_day", GwWidgets.full(c.wage()));
        // The wage is right-aligned on the bar's row, 1 px above it.
        g.m_280614_(f, wage, ix + iw - f.m_92852_(wage), cy - 1, 0xFFFFD54A, true);
        cy += 22;

        if (ex != null) cy = RosterFile.needs(this, g, ex, ix, cy, iw, mx, my);

        // Skills.
        for (WorkSkill s : WorkSkill.values()) {
            int i = s.ordinal();
            // Arrays shorter than the skill list read as level 0 and progress 0 rather than
            // failing.
            int lv = i < c.skillLv().length ? c.skillLv()[i] : 0;
            float pct = i < c.skillPct().length ? c.skillPct()[i] : 0f;
            RosterFile.skillRow(this, g, c, ex, s, lv, pct, ix, cy, iw, mx, my);
            cy += 12;
        }
        cy += 4;

        if (ex != null) cy = RosterFile.objectives(this, g, c, ex, ix, cy, iw, mx, my);

        for (Component t : c.traits()) {
            GalaxyUi.clipped(g, t, ix, cy, iw, 0xFFF2F2F7);
            cy += 10;
        }
        ui.unclip();
        g.m_280618_();
        detailScroll.drawBar(g, x + w - 3, top, ch);

        // Orders bar. Fixed, outside the scroll.
        int oy = y + h - ordersH + 2;
        GalaxyUi.separator(g, ix, ix + iw, oy - 2, 0x30FFFFFF);
        boolean can = data.canManage;
        String id = c.id().toString();
        // Four buttons with three 3 px gaps share the inner width.
        int bw = (iw - 9) / 4;
        // Order codes and label keys are parallel arrays and must stay aligned.
        byte[] orders = {0, 1, 2, 4};
        String[] okeys = {"rest", "follow", "guard", "ship"};
        for (int i = 0; i < 4; i++) {
            byte o = orders[i];
            boolean current = c.order() == o;
            int bx = ix + i * (bw + 3);
            boolean hov = ui.button(g, bx, oy, bw, 14,
                Component.m_237115_("evsatec.gw.ui.order." + okeys[i]),
                current ? 0xFFFFB84D : 0xFF7FE0FF,
                !ko && (can || o == 1), mx, my, () -> {
                    Minecraft mc = Minecraft.m_91087_();
                    // Code 2 sends the player's position, falling back to BlockPos.f_121853_ with
                    // no player; every other order sends the terminal.
                    BlockPos at = mc.f_91074_ == null ? BlockPos.f_121853_ : mc.f_91074_.m_20183_();
                    act((byte) 14, id, o, o == 2 ? at : data.terminal);
                });
            if (current) {
                GalaxyUi.hGradient(g, bx + 2, oy + 12, bx + bw - 2, oy + 13,
                    0xFFFFB84D, 0xFFFF5A3D);
            }
            if (hov) {
                ui.tooltip(List.of(Component.m_237115_("evsatec.gw.ui.order." + okeys[i] + ".tip")));
            }
        }

        // Second row: the five management buttons.
        oy += 17;
        // Five buttons with four 3 px gaps. The last button takes iw - 4 * (b5 + 3), so it absorbs
        // the rounding remainder.
        int b5 = (iw - 12) / 5;
        Component raid = Component.m_237115_(c.raidDefense()
            ? "evsatec.gw.ui.raid_on" : "evsatec.gw.ui.raid_off");
        if (ui.button(g, ix, oy, b5, 14, raid,
                c.raidDefense() ? 0xFF7CFC72 : 0xFF8A8AA0, can, mx, my,
                () -> act((byte) 15, id, 0, data.terminal))) {
            ui.tooltip(List.of(Component.m_237115_("evsatec.gw.ui.raid_tip")));
        }

        boolean canRevive = ko && ex != null && RosterFile.canRevive(ex);
        // Enabled when knocked out and either there is no extra data or RosterFile.canRevive
        // allows it.
        if (ui.button(g, ix + (b5 + 3), oy, b5, 14,
                Component.m_237115_("evsatec.gw.ui.revive"), 0xFF7CFC72,
                ko && (ex == null || canRevive), mx, my,
                () -> act((byte) 17, id, 0, data.terminal))) {
            ui.tooltip(RosterFile.reviveTip(ex));
        }

        if (ui.button(g, ix + 2 * (b5 + 3), oy, b5, 14,
                Component.m_237115_("evsatec.gw.ui.recall"), 0xFF7FE0FF, !ko,
                mx, my, () -> act((byte) 20, id, 0, data.terminal))) {
            ui.tooltip(List.of(Component.m_237115_("evsatec.gw.ui.recall_tip")));
        }

        ui.button(g, ix + 3 * (b5 + 3), oy, b5, 14,
            Component.m_237115_("evsatec.gw.ui.rename"), 0xFF8A8AA0, can, mx, my,
            () -> openRename(c));

        // Controls the label only. The click lambda re-checks the same window at click time.
        boolean armed = c.id().equals(fireTarget) && System.currentTimeMillis() - fireArmed < 3000L;
        if (ui.button(g, ix + 4 * (b5 + 3), oy, iw - 4 * (b5 + 3), 14,
                Component.m_237115_(armed ? "evsatec.gw.ui.confirm" : "evsatec.gw.ui.fire"),
                0xFFFF5A5A, can, mx, my, () -> {
                    if (c.id().equals(fireTarget) && System.currentTimeMillis() - fireArmed < 3000L) {
                        fireTarget = null;
                        act((byte) 13, id, 0, data.terminal);
                    } else { fireTarget = c.id(); fireArmed = System.currentTimeMillis(); }
                })) {
            ui.tooltip(List.of(Component.m_237115_("evsatec.gw.ui.fire_tip")));
        }
    }

    // --- Rename: an embedded EditBox, never a second screen ---

    private void openRename(GwViews.WorkerCard c) {
        // Any previous box is removed first. The 0, 0 position is temporary, because detail places
        // the box each frame.
        closeRename();
        renaming = c.id();
        EditBox box = new EditBox(f_96547_, 0, 0, 80, 12, Component.m_237115_("evsatec.gw.ui.rename"));
        box.m_94199_(24);
        box.m_94144_(c.name());
        renameBox = box;
        m_142416_(box);
        m_7522_(box);
    }

    private void submitRename() {
        // Does nothing without an open rename. A blank or whitespace-only name sends nothing but
        // still closes the box.
        if (renameBox == null || renaming == null) return;
        String name = renameBox.m_94155_().trim();
        if (!name.isEmpty()) {
            // Action 18 carries the worker id and the trimmed name.
            send(new GwActionC2S((byte) 18, renaming.toString(), name, 0, 0, data.terminal));
        }
        closeRename();
    }

    private void closeRename() {
        // Can be called with no box open; it clears both rename fields and the focus.
        if (renameBox != null) m_169411_(renameBox);
        renameBox = null;
        renaming = null;
        m_7522_(null);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Keys are intercepted only while a rename box exists and passes its m_93696_ check. Codes
        // 257 and 335 submit and 256 cancels; everything else goes to the parent handler.
        if (renameBox != null && renameBox.m_93696_()) {
            if (keyCode == 257 || keyCode == 335) { submitRename(); return true; }
            if (keyCode == 256) { closeRename(); return true; }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (renameBox != null) {
            // init() runs on resize too and clears the widget list, so the box is added again.
            GwViews.WorkerCard c = renaming == null ? null : card(renaming);
            // Nulled before openRename so that its closeRename does not try to remove a box that
            // is no longer registered. If the worker has gone, the rename is dropped.
            renameBox = null;  // the old box is no longer a widget
            if (c != null) openRename(c);
            else renaming = null;
        }
    }

    // --- Hire tab ---

    private void hire(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        Font f = f_96547_;
        // Refresh countdown and reroll.
        int secs = (int) Math.max(0, (candidatesAt - System.currentTimeMillis()) / 1000L);
        Component next = Component.m_237110_("evsatec.gw.ui.hire.next", GwWidgets.time(secs));
        g.m_280614_(f, next, x, y + 3, 0xFF8A8AA0, true);

        Component reroll = Component.m_237110_("evsatec.gw.ui.hire.reroll",
            GwWidgets.num(data.rerollCost));
        // Width is the text plus 12, capped at 140. The button needs manage rights and enough zeni
        // for the reroll cost.
        int rw = Math.min(140, f.m_92852_(reroll) + 12);
        ui.button(g, x + w - rw, y, rw, 14, reroll, 0xFFFFD54A,
            data.canManage && data.playerZeni >= data.rerollCost, mx, my,
            () -> act((byte) 12, "", 0, data.terminal));

        if (data.gemsEnabled) {
            Component contracts = Component.m_237115_("evsatec.gw.ui.hire.contracts");
            int cw = Math.min(110, f.m_92852_(contracts) + 12);
            // The contracts shortcut is drawn only when the countdown text ends at least 8 px
            // before it.
            if (x + f.m_92852_(next) + 8 < x + w - rw - cw - 4) {
                ui.button(g, x + w - rw - cw - 4, y, cw, 14, contracts, 0xFFC68CFF, true, mx, my,
                    () -> { tab = TAB_GEMS; lastTab = TAB_GEMS; });
            }
        }

        int top = y + 18;
        int bh = h - 18;
        if (data.candidates.isEmpty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.gw.ui.hire.none"),
                x + w / 2, top + bh / 2 - 4, 0xFF5A5A70);
            return;
        }
        // A full roster disables every hire button and turns on the full tooltip.
        boolean full = data.workers.size() >= data.maxWorkers;
        int cols = w >= 360 ? 2 : 1;
        // Card width with 5 px gaps; for w = 448 with two columns it is (448 - 5 - 5) / 2 = 219.
        int cw = (w - 5 - (cols - 1) * 5) / cols;
        int cardH = 74;
        // Ceiling division, so 5 candidates in 2 columns need 3 rows.
        int rows = (data.candidates.size() + cols - 1) / cols;
        hireScroll.area(x, top, w, bh);
        hireScroll.setContent(rows * (cardH + 4), bh);
        int off = hireScroll.offset();
        g.m_280588_(x, top, x + w, top + bh);
        ui.clip(top, top + bh);
        for (int i = 0; i < data.candidates.size(); i++) {
            // Index to grid cell; with two columns, i = 3 is column 1, row 1.
            int cx = x + (i % cols) * (cw + 5);
            int cy = top + (i / cols) * (cardH + 4) - off;
            if (cy + cardH < top || cy > top + bh) continue;
            candidate(g, data.candidates.get(i), cx, cy, cw, cardH, full, mx, my);
        }
        ui.unclip();
        g.m_280618_();
        hireScroll.drawBar(g, x + w - 2, top, bh);
    }

    private void candidate(GuiGraphics g, GwViews.Candidate c, int x, int y, int w, int h, boolean full,
                            int mx, int my) {
        Font f = f_96547_;
        byte tier = data.candidateTier(c.id());
        // Tier 2 and up is legendary and tier 1 elite. Tier 0 gets no colour, a plain border and
        // no badge.
        int tierColor = tier >= 2 ? LEGEND : tier == 1 ? ELITE : 0;
        GalaxyUi.card(g, x, y, w, h, 0xC0181826,
            tier > 0 ? GalaxyColors.fade(tierColor, 0.85f) : 0x40FFFFFF);
        if (tier > 0) GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2,
            GalaxyColors.fade(tierColor, 0.10f), tierColor);

        GwWidgets.face(g, c.skin(), x + 5, y + 5, 28, tier > 0 ? tierColor : 0xFFFFB84D);
        int tx = x + 39;
        // Tiered candidates get a tier badge, and managers a dismiss button beside it.
        int pillW = 0;
        // dx reserves 13 px so the badge sits left of the 11 px dismiss button.
        if (tier > 0) {
            int dx = 0;
            if (data.canManage) {
                // The key includes the candidate id, so each dismiss arms separately, though only
                // one can be armed at a time.
                String key = "dismiss:" + c.id();
                boolean armed = armed(key);
                dx = 13;
                String cid = c.id();
                if (ui.button(g, x + w - 15, y + 4, 11, 11,
                        Component.m_237113_(armed ? "✔" : "×"),
                        armed ? 0xFFFFD54A : 0xFF8A8AA0, true, mx, my, () -> {
                            // The first click only arms; a confirmed second click sends action 24
                            // with the candidate id.
                            if (confirm(key)) {
                                send((byte) 24, cid, 0, data.terminal);
                            }
                        })) {
                    ui.tooltip(List.of(
                        Component.m_237115_("evsatec.gw.ui.hire.dismiss"),
                        Component.m_237115_(armed ? "evsatec.gw.ui.hire.dismiss_confirm"
                                : "evsatec.gw.ui.hire.dismiss_tip")
                            .m_130940_(ChatFormatting.GRAY)));
                }
            }
            Component badge = Component.m_237115_(
                tier >= 2 ? "evsatec.gw.ui.hire.legendary" : "evsatec.gw.ui.hire.elite");
            // Badge width plus 8 px padding plus the dismiss space, also subtracted from the
            // name's clip width so the name cannot run under the badge.
            pillW = f.m_92852_(badge) + 8 + dx;
            GalaxyUi.pill(g, badge, x + w - pillW - 4, y + 4, 0xC0101018, tierColor);
        }
        GalaxyUi.clipped(g, GalaxyUi.bold(Component.m_237113_(c.name())), tx, y + 4, w - 44 - pillW, 0xFFFFFFFF);
        GalaxyUi.clipped(g, c.rank(), tx, y + 15, w - 44, 0xFFFFB84D);

        // Per-skill levels.
        int sx = tx;
        for (WorkSkill s : WorkSkill.values()) {
            // A missing entry reads as level 0.
            int lv = s.ordinal() < c.skillLv().length ? c.skillLv()[s.ordinal()] : 0;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(sx, y + 25, 0.0F);
            g.m_280168_().m_85841_(0.5f, 0.5f, 1f);
            g.m_280480_(GwWidgets.skillIcon(s), 0, 0);
            g.m_280168_().m_85849_();
            // Levels above 1 use the skill's colour, and the rest are drawn grey.
            g.m_280056_(f, String.valueOf(lv), sx + 9, y + 26,
                lv > 1 ? s.color() : 0xFF5A5A70, true);
            // Tooltip on hover: name plus cap.
            if (ui.over(mx, my, sx, y + 25, 20, 9)) {
                ui.tooltip(List.of(Component.m_237115_(s.nameKey())
                    .m_130946_(" " + lv + "/" + data.skillMax(s.ordinal()))));
            }
            // Advances by the 9 px icon, the digit width and a 4 px gap.
            sx += 9 + f.m_92895_(String.valueOf(lv)) + 4;
        }

        int ty = y + 37;
        // At most two traits fit on the card, and hovering the trait area lists all of them when
        // there are more.
        for (int i = 0; i < c.traits().size() && i < 2; i++) {
            GalaxyUi.clipped(g, c.traits().get(i), x + 5, ty, w - 10, 0xFFF2F2F7);
            ty += 10;
        }
        if (c.traits().size() > 2 && ui.over(mx, my, x, y + 37, w, 20)) {
            ui.tooltip(c.traits());
        }

        // Hire cost and daily wage.
        int by = y + h - 16;
        int zx = x + 5;
        // The zeni helper returns its drawn width, and its last argument reflects whether the
        // player can afford the cost.
        zx += GwWidgets.zeni(g, c.hireCost(), zx, by + 3, data.playerZeni >= c.hireCost()) + 6;
        Component wage = Component.m_237110_("evsatec.gw.ui.wage_day", GwWidgets.num(c.wage()));
        GalaxyUi.clipped(g, wage, zx, by + 3, x + w - 70 - zx, 0xFF8A8AA0);

        String id = c.id();
        // Hiring needs manage rights, a free slot and enough zeni.
        boolean can = data.canManage && !full && data.playerZeni >= c.hireCost();
        if (ui.button(g, x + w - 64, by, 59, 14,
                Component.m_237115_("evsatec.gw.ui.hire.btn"), 0xFF7CFC72, can, mx, my,
                () -> act((byte) 11, id, 0, data.terminal)) && full) {
            ui.tooltip(List.of(Component.m_237110_("evsatec.gw.ui.hire.full", data.maxWorkers)
                .m_130940_(ChatFormatting.RED)));
        }
    }

    // --- Kits tab ---

    private void kits(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        if (data.kits.isEmpty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.gw.ui.kits.none"),
                x + w / 2, y + h / 2 - 4, 0xFF5A5A70);
            return;
        }
        int rowH = 40;
        kitScroll.area(x, y, w, h);
        // Rows are 40 px plus a 3 px gap.
        kitScroll.setContent(data.kits.size() * (rowH + 3), h);
        int off = kitScroll.offset();
        g.m_280588_(x, y, x + w, y + h);
        ui.clip(y, y + h);
        for (int i = 0; i < data.kits.size(); i++) {
            int cy = y + i * (rowH + 3) - off;
            if (cy + rowH < y || cy > y + h) continue;
            kit(g, data.kits.get(i), x, cy, w - 5, rowH, mx, my);
        }
        ui.unclip();
        g.m_280618_();
        kitScroll.drawBar(g, x + w - 2, y, h);
    }

    private void kit(GuiGraphics g, GwViews.KitOffer k, int x, int y, int w, int h, int mx, int my) {
        ZoneType t = ZoneType.byOrdinal(k.type());
        // A kit whose type has no ZoneType draws nothing, though its row space stays.
        if (t == null) return;
        Font f = f_96547_;
        // Locked kits get a dimmer border and a grey stripe, and their button shows the required
        // guild level.
        boolean locked = data.guildLevel < k.minGuildLevel();
        GalaxyUi.card(g, x, y, w, h, 0xC0181826, GalaxyColors.fade(t.color(), locked ? 0.25f : 0.6f));
        g.m_280509_(x + 1, y + 1, x + 3, y + h - 1, locked ? 0xFF5A5A70 : t.color());

        ItemStack kit = new ItemStack(GuildWorks.kit(t));
        ui.item(g, kit, x + 7, y + 4, mx, my);
        int tx = x + 28;
        int btnW = 62;
        GalaxyUi.clipped(g, GalaxyUi.bold(Component.m_237115_(t.nameKey())), tx, y + 4,
            w - tx + x - btnW - 50, locked ? 0xFF8A8AA0 : 0xFFFFFFFF);
        Component own = Component.m_237110_("evsatec.gw.ui.kits.owned", k.owned(), k.limit());
        // Owned over limit turns red once the limit is reached.
        g.m_280614_(f, own, x + w - btnW - 8 - f.m_92852_(own), y + 4,
            k.owned() >= k.limit() ? 0xFFFF5A5A : 0xFF8A8AA0, true);

        GalaxyUi.clipped(g, Component.m_237115_("evsatec.gw.kit." + t.id() + ".desc"),
            tx, y + 14, w - tx + x - btnW - 8, 0xFF8A8AA0);

        // Zeni price plus the item cost of the kit.
        int cx = tx;
        int cy = y + 24;
        cx += GwWidgets.zeni(g, k.zeni(), cx, cy + 4, data.playerZeni >= k.zeni()) + 6;
        for (GwViews.StackLine s : k.items()) {
            // Items stop being listed once the next one would come within 30 px of the button
            // area, so surplus items are not shown.
            if (cx + 30 > x + w - btnW - 8) break;
            ui.item(g, s.stack(), cx, cy, mx, my);
            String n = "×" + GwWidgets.num(s.count());
            g.m_280056_(f, n, cx + 17, cy + 4, 0xFFF2F2F7, true);
            cx += 17 + f.m_92895_(n) + 5;
        }

        Component btn = locked
            ? Component.m_237110_("evsatec.gw.ui.kits.needs", k.minGuildLevel())
            : Component.m_237115_("evsatec.gw.ui.kits.buy");
        // The kit's type ordinal is sent as the argument of action 19.
        int kind = k.type();
        // The buy button needs both the server's canBuy flag and a guild level that meets the
        // minimum.
        ui.button(g, x + w - btnW - 4, y + (h - 15) / 2, btnW, 15, btn, 0xFF7CFC72,
            k.canBuy() && !locked, mx, my,
            () -> act((byte) 19, "", kind, data.terminal));
    }
}
