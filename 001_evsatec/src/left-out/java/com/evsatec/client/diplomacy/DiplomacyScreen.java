/*
 * Client-side screen that draws one four-tab diplomacy panel from a single server-sent view and
 * turns clicks, keys and wheel input into small action packets sent through DiplomacyClient. The
 * constructor and onView store the view together with the time it arrived. Each frame, render
 * draws the header and tab strip, hands the body to exactly one tab renderer chosen by `tab`, then
 * draws the welcome band and the footer. Countdowns shipped in seconds are reduced locally from
 * that arrival time, and the tick handler asks for a fresh view about every 15 seconds. Widgets
 * are drawn through `ui` between ui.begin() and ui.end(), and left clicks are offered to `ui`
 * before the superclass handles them.
 */
package com.evsatec.client.diplomacy;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.diplomacy.DiplomacyViewS2C;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * The diplomacy screen: planet, market, offerings and standings tabs.
 * All data arrives in one {@link DiplomacyViewS2C}; every action is
 * an {@link DiplomacyClient#send(byte, String, int) act} packet back.
 */
public class DiplomacyScreen extends Screen {

    /**
     * Translation keys indexed by tab number 0..3. The render loop, the footer key and the 1-4 key
     * handler all assume exactly four tabs.
     */
    private static final String[] TAB_KEYS = {
            "evsatec.diplomacy.tab.planet", "evsatec.diplomacy.tab.market",
            "evsatec.diplomacy.tab.offerings", "evsatec.diplomacy.tab.standings"
    };

    /**
     * One ARGB colour per rank 0..7. rankColor clamps its index, so a rank below 0 or above 7
     * reuses the first or last colour.
     */
    private static final int[] RANK_ARGB = {
            0xFFB01E1E, 0xFFFF5A5A, 0xFFFF9A3D, 0xFFE8E0A0,
            0xFF7CFC72, 0xFF3CC85A, 0xFF5AD8FF, 0xFFE07CFF
    };

    /**
     * Side A colour in the war panel and its front bar. It is also the outer panel accent when
     * flag 4 is absent.
     */
    private static final int COLOR_A = 0xFFFFB84D;
    /**
     * Side B colour, used opposite COLOR_A in the war panel.
     */
    private static final int COLOR_B = 0xFF5AC8FF;

    /**
     * Milliseconds a notice stays in the footer; it fades out during the last 600 ms.
     */
    private static final long NOTICE_MS = 4500;
    /**
     * Total lifetime of the welcome band in milliseconds, including a 300 ms fade-in and a 700 ms
     * fade-out.
     */
    private static final long WELCOME_MS = 4200;
    /**
     * Minimum gap in milliseconds between the automatic refresh requests sent from the tick
     * handler.
     */
    private static final long REFRESH_MS = 15_000;

    /**
     * Row pitch for the market and offerings lists. The same value is used as the wheel step for
     * those tabs, so one notch moves one row.
     */
    private static final int ROW = 30;

    /**
     * The whole view is replaced by onView; no field of an older view is merged into the new one.
     */
    private DiplomacyViewS2C data;
    /**
     * Time the current view arrived. left() measures elapsed time from it, so countdowns restart
     * whenever a new view comes in.
     */
    private long receivedAt;
    /**
     * Active tab, kept within 0..3 by every assignment except the switch default, which would also
     * catch any other value.
     */
    private int tab;

    /**
     * Widget helper that collects buttons and tooltips during render and receives clicks in the
     * mouse handler.
     */
    private final DiplomacyWidgets ui = new DiplomacyWidgets();
    /**
     * Each list tab has its own scroll state held in a field, so switching tabs keeps each list's
     * position.
     */
    private final DiplomacyWidgets.Scroll marketScroll = new DiplomacyWidgets.Scroll();
    private final DiplomacyWidgets.Scroll offerScroll = new DiplomacyWidgets.Scroll();
    private final DiplomacyWidgets.Scroll standScroll = new DiplomacyWidgets.Scroll();

    /**
     * Footer message set by notice(). While it is younger than NOTICE_MS it replaces both the
     * disabled text and the tab hint.
     */
    private @Nullable Component notice;
    private boolean noticeGood;
    private long noticeAt;
    /**
     * -1 means no welcome band. Otherwise it holds the time the band started.
     */
    private long welcomeAt = -1;
    /**
     * Starts at construction time, so the first refresh request goes out about 15 seconds after
     * the screen opens.
     */
    private long lastRefresh = System.currentTimeMillis();

    // ─── layout (panel rect, rebuilt on init) ───────────
    private int px, py, pw, ph;

    /**
     * The initial tab comes from the view and is clamped: a tab of 9 opens tab 3, and -1 opens tab
     * 0. The welcome band starts only when flag 2 is set.
     */
    public DiplomacyScreen(DiplomacyViewS2C data) {
        super(Component.m_237115_("evsatec.diplomacy.ui.title"));
        this.data = data;
        this.receivedAt = System.currentTimeMillis();
        this.tab = Math.max(0, Math.min(3, data.tab));
        if (data.has(2)) welcomeAt = System.currentTimeMillis();
    }

    /** Replaces the view and restarts the countdown clocks. */
    void onView(DiplomacyViewS2C msg) {
        // Later views change the tab only when they carry flag 1. A plain refresh therefore leaves
        // the player on the tab they picked.
        this.data = msg;
        this.receivedAt = System.currentTimeMillis();
        if (msg.has(1)) tab = Math.max(0, Math.min(3, msg.tab));
        if (msg.has(2)) welcomeAt = System.currentTimeMillis();
    }

    /**
     * Records a footer message with its colour choice: green when good is true, red when false.
     * Setting noticeAt restarts the 4.5 s display.
     */
    void notice(Component message, boolean good) {
        this.notice = message;
        this.noticeGood = good;
        this.noticeAt = System.currentTimeMillis();
    }

    /**
     * Shorthand for a flag test on the current view. The numbers 2, 4, 8, 16, 32, 64 and 128 are
     * each checked in the render code.
     */
    private boolean on(int flag) { return data.has(flag); }

    /** Seconds remaining on a countdown shipped as seconds, that ticks down
     *  locally between refreshes. */
    private int left(int seconds) {
        // Elapsed milliseconds are integer-divided into whole seconds and subtracted, floored at
        // 0. For example, 120 seconds received 45.5 s ago gives 120 - 45 = 75.
        return (int) Math.max(0, seconds - (System.currentTimeMillis() - receivedAt) / 1000);
    }

    /**
     * Formats seconds as m:ss, or h:mm:ss from one hour up. 125 gives "2:05", 3725 gives
     * "1:02:05", and negative input gives "0:00".
     */
    private static String clock(int seconds) {
        int s = Math.max(0, seconds);
        if (s >= 3600) return (s / 3600) + ":" + String.format("%02d", (s / 60) % 60) + ":" + String.format("%02d", s % 60);
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    /** Localised rank name. */
    static MutableComponent rankName(int rank) {
        // Clamps the rank to 0..7 before building the key, so any int maps to one of eight
        // translation keys.
        int r = Math.max(0, Math.min(7, rank));
        return Component.m_237115_("evsatec.diplomacy.rank." + r);
    }

    /**
     * Shared by every panel that tints by rank; the clamp makes it safe for any int.
     */
    static int rankColor(int rank) { return RANK_ARGB[Math.max(0, Math.min(7, rank))]; }

    private static MutableComponent typeName(String typeKey) {
        // Null, empty and "default" type keys all fall back to the home type name. Any other value
        // is appended to the type key prefix as is.
        if (typeKey == null || typeKey.isEmpty() || typeKey.equals("default"))
            return Component.m_237115_("evsatec.space.type.home");
        return Component.m_237115_("evsatec.space.type." + typeKey);
    }

    /**
     * Single path for every action packet: 1 close, 2 buy, 3 give, 4 claim tribute, 5 pick a war
     * side, 6 refresh.
     */
    private void send(byte action, String target, int amount) {
        DiplomacyClient.send(action, target, amount);
    }

    // ─── init ───────────────────────────────────────────

    @Override
    protected void m_7856_() {
        // Centres a panel of at most 470 by 300 with at least a 6 px margin on each side. For
        // example, a 400-wide screen gives pw 388 and px 6, while an 800-wide screen gives pw 470
        // and px 165.
        pw = Math.min(f_96543_ - 12, 470);
        ph = Math.min(f_96544_ - 12, 300);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
    }

    @Override
    public void m_86600_() {
        // Runs every client tick but sends at most one refresh per interval. lastRefresh is
        // updated before sending, so the next request waits another full 15 s.
        super.m_86600_();
        long now = System.currentTimeMillis();
        if (now - lastRefresh > REFRESH_MS) { // periodic refresh request
            lastRefresh = now;
            send((byte) 6, "", 0);
        }
    }

    // ─── render ─────────────────────────────────────────

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Opens the widget frame before anything is drawn; the matching ui.end is the last call in
        // this method, after the superclass render.
        ui.begin();
        GalaxyUi.dim(g, f_96543_, f_96544_);

        Font f = f_96547_;
        int x = px, y = py, w = pw, h = ph;
        // Flag 4 decides between the planet header (name, type, stars, rank accent) and the
        // generic title.
        boolean home = on(4);

        // ─── outer panel + header ───
        int accent = home ? rankColor(data.rank) : COLOR_A;
        GalaxyUi.panel(g, x, y, w, h, 20, accent, 0xFFFF5A3D, 1f);

        // The balance sits right-aligned just left of the close button at xb. zw is the text width
        // plus 12 px, which leaves room for the coin icon drawn 11 px before the text.
        Component zeni = Component.m_237113_(Numbers.full(data.zeni));
        int zw = f.m_92852_(zeni) + 12;
        int xb = x + w - 14;
        GalaxyUi.coin(g, xb - 6 - zw, y + 6);
        g.m_280614_(f, zeni, xb - 6 - zw + 11, y + 6, 0xFFFFD54A, true);

        Component title = home ? GalaxyUi.bold(data.planetName)
                : GalaxyUi.bold(Component.m_237115_("evsatec.diplomacy.ui.title"));
        // The title is clipped at leftLimit so a long planet name can never run under the balance.
        int leftLimit = xb - 12 - zw;
        GalaxyUi.clipped(g, title, x + 8, y + 6, leftLimit - (x + 8), 0xFFF2F2F7);
        int tw = f.m_92852_(title);
        // The type-and-stars subtitle is drawn only on a planet and only when at least 60 px
        // remain after the full title width.
        if (home && tw + 60 < leftLimit - (x + 8)) {
            MutableComponent sub = typeName(data.typeKey)
                    .m_7220_(Component.m_237113_(" · " + "★".repeat(Math.max(1, Math.min(5, data.tier)))));
            GalaxyUi.clipped(g, sub, x + 14 + tw, y + 6, leftLimit - (x + 8) - tw - 6, 0xFF8A8AA0);
        }
        // The close button calls the same close method as the keyboard, so the server is told the
        // screen closed either way.
        ui.button(g, xb, y + 4, 11, 11, Component.m_237113_("×"), 0xFF8A8AA0, true,
                mouseX, mouseY, this::m_7379_);

        // ─── tabs ───
        int ty = y + 24;
        // Tab width is (w - 25) / 4, clamped to 56..112. A 470-wide panel gives 445 / 4 = 111; a
        // 200-wide panel gives 43, which is raised to 56.
        int tabw = Math.max(56, Math.min(112, (w - 16 - 9) / 4));
        int tx = x + 8;
        for (int i = 0; i < 4; i++) {
            final int t = i;
            MutableComponent lbl = Component.m_237115_(TAB_KEYS[i]);
            // The planet tab shows a dot when flag 16 is set, the same flag that enables the
            // tribute claim button.
            if (i == 0 && on(16)) lbl = lbl.m_7220_(Component.m_237113_(" •").m_130940_(ChatFormatting.GREEN));
            if (i == 3 && data.war != null) lbl = lbl.m_7220_(Component.m_237113_(" ⚔").m_130940_(ChatFormatting.RED));
            // t is a per-iteration copy, because the lambda cannot capture the changing loop
            // variable i.
            ui.tab(g, tx, ty, tabw, 15, lbl, t == tab, mouseX, mouseY, () -> tab = t);
            tx += tabw + 3;
        }

        // ─── tab body ───
        int cy = ty + 19;
        int bottom = y + h - 13 - 4;
        int cx = x + 8, cw = w - 16, ch = bottom - cy;
        // The default branch covers tab 0 and any other value, so the planet tab is the fallback.
        switch (tab) {
            case 1 -> renderMarket(g, cx, cy, cw, ch, mouseX, mouseY);
            case 2 -> renderOfferings(g, cx, cy, cw, ch, mouseX, mouseY);
            case 3 -> renderStandings(g, cx, cy, cw, ch, mouseX, mouseY);
            default -> renderPlanet(g, cx, cy, cw, ch, mouseX, mouseY);
        }

        // ─── welcome strap ───
        renderWelcome(g, x, y + 21, w);

        // ─── footer: notice beats the hint ───
        int fy = y + h - 13 - 1;
        GalaxyUi.separator(g, x + 8, x + w - 8, fy - 2, 0x40FFFFFF);
        // age is measured from noticeAt, which is 0 until notice() is called. notice also stays
        // null until then, so the first branch cannot fire early.
        long age = System.currentTimeMillis() - noticeAt;
        if (notice != null && age < NOTICE_MS) {
            // Alpha is 1 until the last 600 ms, then falls linearly. At age 4200 it is 300 / 600 =
            // 0.5, and it is floored at 0.1 in the next line.
            float a = age > NOTICE_MS - 600 ? (NOTICE_MS - age) / 600f : 1f;
            int nc = GalaxyColors.fade(noticeGood ? 0xFF7CFC72 : 0xFFFF5A5A, Math.max(0.1f, a));
            GalaxyUi.clipped(g, notice, x + 8, fy + 1, w - 16, nc);
        } else if (!on(32)) {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.diplomacy.disabled"), x + 8, fy + 1, w - 16, 0xFFFFD54A);
        } else {
            // Each tab has its own footer hint key, chosen by appending the tab number.
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.diplomacy.ui.footer." + tab),
                    x + 8, fy + 1, w - 16, 0xFF5A5A70);
        }

        // The superclass render runs after all custom drawing and before ui.end.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        ui.end(g, mouseX, mouseY);
    }

    /** Welcome band after arriving on a planet; fades in and out. */
    private void renderWelcome(GuiGraphics g, int x, int y, int w) {
        // Returns early both before any welcome was started and once WELCOME_MS has passed, so an
        // expired band costs nothing.
        if (welcomeAt < 0) return;
        long age = System.currentTimeMillis() - welcomeAt;
        if (age > WELCOME_MS) return;
        // Fades in over 300 ms and out over the last 700 ms. At age 150 alpha is 0.5, and at age
        // 3850 it is (4200 - 3850) / 700 = 0.5.
        float a = age < 300 ? age / 300f : (age > WELCOME_MS - 700 ? (WELCOME_MS - age) / 700f : 1f);
        int col = rankColor(data.rank);
        int h = 18;
        // Two mirrored gradients meet at the centre, dark in the middle and transparent toward
        // both edges.
        GalaxyUi.hGradient(g, x + 2, y, x + w / 2, y + h,
                GalaxyColors.fade(0xFF000000, 0f), GalaxyColors.fade(0xE0101018, a));
        GalaxyUi.hGradient(g, x + w / 2, y, x + w - 2, y + h,
                GalaxyColors.fade(0xE0101018, a), GalaxyColors.fade(0xFF000000, 0f));
        // The top and bottom rules in the rank colour are inset by a sixth of the width on each
        // side.
        g.m_280509_(x + w / 6, y, x + w - w / 6, y + 1, GalaxyColors.fade(col, a));
        g.m_280509_(x + w / 6, y + h - 1, x + w - w / 6, y + h, GalaxyColors.fade(col, a));
        Component s = GalaxyUi.bold(Component.m_237110_("evsatec.diplomacy.ui.welcome",
                data.planetName, rankName(data.rank)));
        GalaxyUi.centered(g, s, x + w / 2, y + 5, GalaxyColors.fade(0xFFFFFFFF, Math.max(0.1f, a)));
    }

    // ─── Planet tab ─────────────────────────────────────

    private void renderPlanet(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // Without flag 4 the whole tab is replaced by the not-on-planet empty state.
        if (!on(4)) {
            emptyState(g, x, y, w, h, Component.m_237115_("evsatec.diplomacy.ui.not_on_planet"),
                    Component.m_237115_("evsatec.diplomacy.ui.not_on_planet_hint"));
            return;
        }
        Font f = GalaxyUi.font();
        DiplomacyViewS2C d = data;
        // The left column takes 56% of the width and the right column the rest after a 6 px gap. A
        // 454-wide body gives 254 on the left and 194 on the right.
        int lw = (int) (w * 0.56f), gap = 6;
        int rx = x + lw + gap, rw = w - lw - gap;

        // ─── left column: rep card ───
        int rank = d.rank;
        int rankCol = rankColor(rank);
        int cardH = 66;
        GalaxyUi.card(g, x, y, lw, cardH, 0xC0181826, GalaxyColors.fade(rankCol, 0.7f));
        g.m_280614_(f, Component.m_237115_("evsatec.diplomacy.ui.your_rep"), x + 6, y + 5, 0xFF8A8AA0, true);
        Component repVal = Component.m_237113_(Numbers.full(d.rep));
        // The reputation value is right-aligned inside the card by subtracting its text width from
        // the right edge.
        g.m_280614_(f, repVal, x + lw - 6 - f.m_92852_(repVal), y + 5, rankCol, true);
        // The pose is pushed, translated and scaled by 1.4 to enlarge the rank name. The pop in
        // finally keeps the pose stack balanced even if drawing throws.
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(x + 6, y + 16, 0);
            g.m_280168_().m_85841_(1.4f, 1.4f, 1f);
            g.m_280614_(f, GalaxyUi.bold(rankName(rank)), 0, 0, rankCol, true);
        } finally {
            g.m_280168_().m_85849_();
        }

        // progress to the next rank
        int lo = d.thresholds[Math.max(0, Math.min(7, rank))];
        int hi = rank >= 7 ? d.maxRep : d.thresholds[rank + 1];
        float prog = hi <= lo ? 1f : (float) (d.rep - lo) / (hi - lo);
        GalaxyUi.bar(g, x + 6, y + 32, lw - 12, 7, prog, GalaxyColors.fade(rankCol, 0.75f), rankCol);
        // Below rank 7 the text shows hi - rep still needed and the next rank's name. For example,
        // rep 2000 with hi 3000 shows 3,000 - 2,000 = 1000 needed.
        Component needed = rank >= 7
                ? Component.m_237115_("evsatec.diplomacy.ui.max_rank")
                : Component.m_237110_("evsatec.diplomacy.ui.next_rank",
                Numbers.full(hi - d.rep), rankName(rank + 1));
        GalaxyUi.clipped(g, needed, x + 6, y + 42, lw - 12, 0xFF8A8AA0);

        // eight rank pips
        int pipW = (lw - 12 - 14) / 8;
        for (int i = 0; i < 8; i++) {
            int px2 = x + 6 + i * (pipW + 2);
            int c = rankColor(i);
            boolean cur = i == rank;
            // The current rank's pip is 6 px tall and opaque; lower ranks are 4 px at 0.6 alpha
            // and higher ranks at 0.22.
            g.m_280509_(px2, y + 55, px2 + pipW, y + (cur ? 61 : 59),
                    GalaxyColors.fade(c, cur ? 1f : (i < rank ? 0.6f : 0.22f)));
            // The hover box starts 2 px above the pips and is 10 px tall, slightly larger than the
            // drawn bar for easier hovering.
            if (ui.over(mx, my, px2, y + 53, pipW, 10))
                ui.tooltip(List.of(rankName(i).m_130938_(s -> s.m_178520_(c & 0xFFFFFF)),
                        Component.m_237110_("evsatec.diplomacy.ui.rank_from",
                                Numbers.full(d.thresholds[i])).m_130940_(ChatFormatting.GRAY)));
        }

        // rights & perks
        int ky = y + cardH + 4;
        // The perks card fills the left column below the reputation card and a 4 px gap.
        int kh = h - cardH - 4;
        GalaxyUi.card(g, x, ky, lw, kh, 0xC0181826, 0x30FFFFFF);
        int yy = ky + 5;
        List<Component> perks = new ArrayList<>();
        // The hostile warning is added first, so it is the line least likely to be cut off by the
        // height check below.
        if (on(128))
            perks.add(Component.m_237115_("evsatec.diplomacy.ui.hostile").m_130940_(ChatFormatting.RED));
        if (on(8)) {
            // Discount percent is (1 - buyMult) * 100, rounded. buyMult 0.85 gives 15 (discount),
            // 1.1 gives -10 (shown as a 10% markup), and 1.0 gives the list-price line.
            int disc = Math.round((1f - d.buyMult) * 100);
            perks.add(disc > 0
                    ? Component.m_237110_("evsatec.diplomacy.ui.perk_discount", disc).m_130940_(ChatFormatting.GREEN)
                    : disc < 0
                    ? Component.m_237110_("evsatec.diplomacy.ui.perk_markup", -disc).m_130940_(ChatFormatting.GOLD)
                    : Component.m_237115_("evsatec.diplomacy.ui.perk_list_price").m_130940_(ChatFormatting.GRAY));
            // Offering bonus is (sellMult - 1) * 100, rounded, with a "+" added only for values of
            // 0 or more. 1.25 shows "+25" and 0.9 shows "-10" from the number's own sign.
            int sell = Math.round((d.sellMult - 1f) * 100);
            perks.add(Component.m_237110_("evsatec.diplomacy.ui.perk_offering",
                    (sell >= 0 ? "+" : "") + sell, d.offeringRepLeft).m_130940_(ChatFormatting.GRAY));
        } else if (on(64)) {
            perks.add(Component.m_237115_("evsatec.diplomacy.ui.market_occupied").m_130940_(ChatFormatting.RED));
        } else {
            perks.add(Component.m_237110_("evsatec.diplomacy.ui.market_closed", rankName(d.marketMinRank))
                    .m_130940_(ChatFormatting.RED));
        }
        perks.add(d.tributeRolls > 0
                ? Component.m_237110_("evsatec.diplomacy.ui.perk_tribute", d.tributeRolls).m_130940_(ChatFormatting.AQUA)
                : Component.m_237115_("evsatec.diplomacy.ui.perk_no_tribute").m_130940_(ChatFormatting.DARK_GRAY));
        if (d.wins > 0 || d.losses > 0)
            perks.add(Component.m_237110_("evsatec.diplomacy.ui.wars", d.wins, d.losses)
                    .m_130940_(ChatFormatting.GRAY));
        // Server-supplied notes go after the built-in lines and before the closing warning.
        perks.addAll(d.notes);
        perks.add(Component.m_237115_("evsatec.diplomacy.ui.lost_warning").m_130940_(ChatFormatting.DARK_GRAY));
        // Lines are wrapped to the column and stop once the next one's first 9 px would cross 2 px
        // above the card bottom. wrapped returns the height it used, plus a 2 px gap.
        for (Component line : perks) {
            if (yy + 9 > ky + kh - 2) break;
            yy += GalaxyUi.wrapped(g, line, x + 6, yy, lw - 12, 0xFFF2F2F7) + 2;
        }

        // ─── right column: tribute + war ───
        int tribH = Math.min(92, h);
        renderTribute(g, rx, y, rw, tribH, mx, my);
        DiplomacyViewS2C.War war = d.war;
        if (war != null && h - tribH - 4 > 60)
            renderWar(g, war, rx, y + tribH + 4, rw, h - tribH - 4, mx, my);
    }

    /** Tribute: reward icons plus a claim button that ticks down. */
    private void renderTribute(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        DiplomacyViewS2C d = data;
        // Flag 16 both highlights the card and is the only condition that enables the claim
        // button.
        boolean ready = on(16);
        GalaxyUi.card(g, x, y, w, h, 0xC0181826, ready ? 0xFF7CFC72 : 0x40FFFFFF);
        if (ready) GalaxyUi.hGradient(g, x + 1, y + 1, x + w / 2, y + 2, 0xFF7CFC72, GalaxyColors.fade(0xFF7CFC72, 0f));
        g.m_280614_(GalaxyUi.font(), GalaxyUi.bold(Component.m_237115_("evsatec.diplomacy.ui.tribute")),
                x + 6, y + 5, 0xFFF2F2F7, true);
        GalaxyUi.clipped(g, Component.m_237115_("evsatec.diplomacy.ui.tribute_sub"),
                x + 6, y + 16, w - 12, 0xFF8A8AA0);

        int ix = x + 6, iy = y + 30;
        // Icons sit 20 px apart. The loop stops at the first icon whose 18 px frame would pass 4
        // px inside the right edge, so excess rewards are not drawn.
        for (DiplomacyViewS2C.Tribute t : d.tribute) {
            if (ix + 18 > x + w - 4) break;
            ItemStack st = DiplomacyClient.stack(t.item());
            // A reward is locked when its minimum rank is above the player's rank; it gets a red
            // frame and a dark overlay.
            boolean locked = t.minRank() > d.rank;
            GalaxyUi.card(g, ix - 1, iy - 1, 18, 18, locked ? 0x80200A0A : 0x80101820,
                    locked ? 0x60FF5A5A : 0x407CFC72);
            g.m_280480_(st, ix, iy);
            if (locked) g.m_280509_(ix, iy, ix + 16, iy + 16, 0x90000000);
            if (ui.over(mx, my, ix, iy, 16, 16)) {
                List<Component> tip = new ArrayList<>();
                tip.add(st.m_41786_().m_6881_().m_130940_(ChatFormatting.GOLD));
                tip.add(Component.m_237110_("evsatec.diplomacy.ui.tribute_amount", t.min(), t.max())
                        .m_130940_(ChatFormatting.GRAY));
                tip.add(Component.m_237110_("evsatec.diplomacy.ui.from_rank", rankName(t.minRank()))
                        .m_130940_(locked ? ChatFormatting.RED : ChatFormatting.GREEN));
                ui.tooltip(tip);
            }
            ix += 20;
        }

        Component label;
        // Label priority: ready shows the claim with its roll count, no rolls shows locked, a
        // positive wait shows the locally ticking clock, and anything else shows unavailable. Only
        // the ready case enables the button.
        if (ready) label = Component.m_237110_("evsatec.diplomacy.ui.claim", d.tributeRolls);
        else if (d.tributeRolls <= 0) label = Component.m_237115_("evsatec.diplomacy.ui.tribute_locked");
        else if (d.tributeSeconds > 0)
            label = Component.m_237110_("evsatec.diplomacy.ui.tribute_wait", clock(left(d.tributeSeconds)));
        else label = Component.m_237115_("evsatec.diplomacy.ui.tribute_unavailable");
        ui.button(g, x + 6, y + h - 22, w - 12, 16, label, 0xFF7CFC72, ready, mx, my,
                () -> send((byte) 4, "", 0));
    }

    /** War panel: sides, phase timer, front bar, player counts, siege and
     *  the side picker. */
    private void renderWar(GuiGraphics g, DiplomacyViewS2C.War w2, int x, int y, int w, int h, int mx, int my) {
        Font f = GalaxyUi.font();
        GalaxyUi.card(g, x, y, w, h, 0xC0201014, 0xA0FF5A3D);
        // A 1 px strip fades from side A's colour to side B's across the top edge.
        GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2, COLOR_A, COLOR_B);

        MutableComponent names = Component.m_237113_("⚔ ")
                .m_7220_(w2.aName().m_6881_().m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(" vs ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(w2.bName().m_6881_().m_130940_(ChatFormatting.AQUA));
        GalaxyUi.clipped(g, GalaxyUi.bold(names), x + 6, y + 5, w - 12, 0xFFF2F2F7);

        Component phase = Component.m_237115_("evsatec.diplomacy.war.phase." + w2.phase())
                .m_7220_(Component.m_237113_(" · " + clock(left(w2.seconds()))));
        GalaxyUi.clipped(g, phase, x + 6, y + 16, w - 12, 0xFFFFD54A);

        int yy = y + 27;
        // mySide 0 means the player has not picked a side, which shows the two pick buttons. 1 is
        // treated as side A and any other value as side B.
        boolean showPick = w2.mySide() == 0;
        // Bottom space reserved for the picker (24 px) or the own-side line (14 px); everything
        // above must fit over `bottom`.
        int reasonReserve = showPick ? 24 : 14;
        int bottom = y + h - reasonReserve;
        // A negative siege value means there is no siege block to reserve space for.
        int siegeH = w2.siege() >= 0 ? 19 : 0;
        Component reason = w2.reason().m_6881_().m_130940_(ChatFormatting.ITALIC);
        int rh = GalaxyUi.wrappedHeight(reason, w - 12) + 2;
        // The reason text is drawn only if it, plus 23 px for the front bar and player counts,
        // plus the siege block all fit above bottom.
        if (yy + rh + 23 + siegeH <= bottom)
            yy += GalaxyUi.wrapped(g, reason, x + 6, yy, w - 12, 0xFF8A8AA0) + 2;

        // ─── front bar: side A's share ───
        float pct = 0.5f + w2.front() / (2f * Math.max(1, w2.scoreToWin()));
        pct = Math.max(0f, Math.min(1f, pct));
        int bx = x + 6, bw = w - 12, split = bx + Math.round(bw * pct);
        GalaxyUi.card(g, bx, yy, bw, 9, 0xC0000000, 0x40FFFFFF);
        // Each half is filled only when it is more than 1 px wide, so a 0 or 1 share leaves the
        // other colour full.
        if (split > bx + 1)
            GalaxyUi.hGradient(g, bx + 1, yy + 1, split, yy + 8, GalaxyColors.fade(COLOR_A, 0.55f), COLOR_A);
        if (split < bx + bw - 1)
            GalaxyUi.hGradient(g, split, yy + 1, bx + bw - 1, yy + 8, COLOR_B, GalaxyColors.fade(COLOR_B, 0.55f));
        // White marker at the split point; the short tick under the bar marks the middle for
        // reference.
        g.m_280509_(split - 1, yy - 1, split + 1, yy + 10, 0xFFFFFFFF);
        g.m_280509_(bx + bw / 2, yy + 9, bx + bw / 2 + 1, yy + 11, 0x80FFFFFF); // 50/50 tick
        yy += 12;

        // ─── player counts ───
        Component supA = Component.m_237110_("evsatec.diplomacy.war.players", w2.aPlayers());
        Component supB = Component.m_237110_("evsatec.diplomacy.war.players", w2.bPlayers());
        g.m_280614_(f, supA, bx, yy, COLOR_A, true);
        g.m_280614_(f, supB, bx + bw - f.m_92852_(supB), yy, COLOR_B, true);
        yy += 11;

        // ─── siege integrity, only if it fits ───
        if (w2.siege() >= 0 && yy + siegeH <= bottom) {
            float s = w2.siege() / 100f;
            int c = s > 0.6f ? 0xFF7CFC72 : s > 0.3f ? 0xFFFFD54A : 0xFFFF5A5A;
            GalaxyUi.clipped(g, Component.m_237110_("evsatec.diplomacy.war.core", w2.siegeName(), w2.siege()),
                    bx, yy, bw, c);
            yy += 10;
            GalaxyUi.bar(g, bx, yy, bw, 6, s, GalaxyColors.fade(c, 0.6f), c);
            yy += 9;
        }

        // ─── side picker or own side, anchored to the bottom ───
        int byy = y + h - 21;
        if (showPick) {
            int hw = (bw - 4) / 2;
            // When phase equals 4, both side buttons are drawn but disabled. Each button also
            // requires its own canA or canB flag.
            boolean landed = w2.phase() == 4;
            ui.button(g, bx, byy, hw, 16,
                    Component.m_237110_("evsatec.diplomacy.war.fight_for", w2.aName()),
                    COLOR_A, w2.canA() && !landed, mx, my,
                    () -> send((byte) 5, w2.aId(), 0));
            ui.button(g, bx + hw + 4, byy, hw, 16,
                    Component.m_237110_("evsatec.diplomacy.war.fight_for", w2.bName()),
                    COLOR_B, w2.canB() && !landed, mx, my,
                    () -> send((byte) 5, w2.bId(), 0));
        } else if (y + h - 13 >= yy) {
            Component my_side = w2.mySide() == 1 ? w2.aName() : w2.bName();
            int c = w2.mySide() == 1 ? COLOR_A : COLOR_B;
            GalaxyUi.clipped(g, Component.m_237110_("evsatec.diplomacy.war.your_side", my_side),
                    bx, y + h - 13, bw, c);
        }
    }

    // ─── Market tab ─────────────────────────────────────

    private void renderMarket(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        if (!on(4)) {
            emptyState(g, x, y, w, h, Component.m_237115_("evsatec.diplomacy.ui.not_on_planet"),
                    Component.m_237115_("evsatec.diplomacy.ui.land_to_trade"));
            return;
        }
        DiplomacyViewS2C d = data;
        boolean ok = on(8);
        // Same discount rounding as on the planet tab; here it only switches the header to the
        // discount variant when positive.
        int disc = Math.round((1f - d.buyMult) * 100);
        Component head = !ok
                ? (on(64)
                ? Component.m_237115_("evsatec.diplomacy.ui.market_occupied")
                : Component.m_237110_("evsatec.diplomacy.ui.market_closed", rankName(d.marketMinRank)))
                : disc > 0
                ? Component.m_237110_("evsatec.diplomacy.ui.market_head_discount", rankName(d.rank), disc)
                : Component.m_237110_("evsatec.diplomacy.ui.market_head", rankName(d.rank));
        GalaxyUi.clipped(g, head, x, y + 3, w, ok ? 0xFF8A8AA0 : 0xFFFF5A5A);

        int ly = y + 15, lh = h - 15;
        List<DiplomacyViewS2C.Offer> offers = d.offers;
        if (offers.isEmpty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.diplomacy.ui.market_empty"),
                    x + w / 2, ly + lh / 2 - 4, 0xFF8A8AA0);
            return;
        }
        // Content height is the row count times ROW. Rows are offset by the scroll amount and
        // clipped twice: GPU scissor for pixels, ui.clip for hit-testing. The finally block undoes
        // both, so later drawing and clicks are not clipped.
        marketScroll.setContent(offers.size() * ROW, lh);
        int off = marketScroll.offset();
        g.m_280588_(x, ly, x + w, ly + lh);
        ui.clip(ly, ly + lh);
        try {
            for (int i = 0; i < offers.size(); i++) {
                int ry = ly + i * ROW - off;
                // Rows entirely above or below the visible band are skipped, both for speed and so
                // no hidden buttons are drawn.
                if (ry + ROW < ly || ry > ly + lh) continue;
                // Rows are 4 px narrower than the list, leaving space for the scrollbar drawn 2 px
                // from the right edge.
                offerRow(g, offers.get(i), x, ry, w - 4, ok, mx, my);
            }
        } finally {
            ui.unclip();
            g.m_280618_();
        }
        marketScroll.drawBar(g, x + w - 2, ly, lh);
    }

    private void offerRow(GuiGraphics g, DiplomacyViewS2C.Offer o, int x, int ry, int w,
                          boolean marketOk, int mx, int my) {
        Font f = GalaxyUi.font();
        DiplomacyViewS2C d = data;
        // An offer is locked when the player's rank is below its minimum; this overrides the card
        // tint, the icon overlay and the button label.
        boolean locked = d.rank < o.minRank();
        boolean hover = ui.over(mx, my, x, ry, w, ROW - 2);
        int rankCol = rankColor(o.minRank());

        GalaxyUi.card(g, x, ry, w, ROW - 2, hover ? 0xD0242438 : 0xC0181826,
                GalaxyColors.fade(locked ? 0xFFFF5A5A : rankCol, locked ? 0.35f : 0.45f));

        ItemStack icon = DiplomacyClient.stack(o.item()).m_41777_();
        // The icon count is clamped to 1..64, so a count of 100 shows 64 and 0 shows 1. The name
        // line below still uses the real count.
        icon.m_41764_(Math.max(1, Math.min(64, o.count())));
        ui.item(g, icon, x + 5, ry + 6, mx, my);
        if (locked) g.m_280509_(x + 5, ry + 6, x + 21, ry + 22, 0x80000000);

        // Right-to-left layout: the 54 px buy button, a 6 px gap, then a 70 px price column. Name
        // and stock text must end before midRight.
        int buyW = 54, priceW = 70;
        int mid = x + 26;
        int midRight = x + w - buyW - 6 - priceW;
        Component name = o.count() > 1
                ? Component.m_237110_("evsatec.diplomacy.ui.item_count", o.count(), icon.m_41786_())
                : icon.m_41786_();
        GalaxyUi.clipped(g, name, mid, ry + 4, midRight - mid - 4, locked ? 0xFF8A8AA0 : 0xFFF2F2F7);

        // rank badge + stock line under the name
        int sx = mid;
        int pw = GalaxyUi.pill(g, rankName(o.minRank()), sx, ry + 15, 0xC0101018, locked ? 0xFFFF5A5A : rankCol);
        sx += pw + 3;
        Component stock = o.left() <= 0
                ? Component.m_237115_("evsatec.diplomacy.ui.sold_out").m_130940_(ChatFormatting.RED)
                : Component.m_237110_("evsatec.diplomacy.ui.stock", o.left(), o.stock());
        // The stock line is drawn only if at least 10 px remain after the rank pill.
        if (sx < midRight - 10) GalaxyUi.clipped(g, stock, sx, ry + 17, midRight - sx - 4, 0xFF8A8AA0);

        // price column: struck base price when it differs from the price
        int pxCol = midRight + 10, py = ry + 3;
        boolean afford = d.zeni >= o.price();
        // When the base price differs from the actual price, the base is shown struck through
        // above it.
        if (o.basePrice() != o.price()) {
            Component base = Component.m_237113_(Numbers.compact(o.basePrice())).m_130940_(ChatFormatting.STRIKETHROUGH);
            g.m_280614_(f, base, pxCol, py, 0xFF5A5A70, true);
        }
        GalaxyUi.zeni(g, o.price(), midRight, py + 11, afford ? 0xFFFFD54A : 0xFFFF5A5A);

        // Buying needs an open market, the rank, remaining stock and enough balance; any one
        // missing disables the button.
        boolean can = marketOk && !locked && o.left() > 0 && afford;
        Component label = locked ? Component.m_237115_("evsatec.diplomacy.ui.locked")
                : Component.m_237115_("evsatec.diplomacy.ui.buy");
        // The buy packet sends quantity 4 when m_96638_() is true and 1 otherwise.
        boolean btnHover = ui.button(g, x + w - buyW - 3, ry + 6, buyW, 16, label, 0xFF7CFC72, can,
                mx, my, () -> send((byte) 2,
                        o.id(), m_96638_() ? 4 : 1));
        // The row tooltip shows over the button or anywhere on the row except the icon, which
        // ui.item handles separately.
        if (btnHover || (hover && !ui.over(mx, my, x + 5, ry + 6, 16, 16))) {
            List<Component> tip = new ArrayList<>();
            tip.add(name.m_6881_().m_130940_(ChatFormatting.GOLD));
            if (locked) tip.add(Component.m_237110_("evsatec.diplomacy.ui.need_rank", rankName(o.minRank()))
                    .m_130940_(ChatFormatting.RED));
            // The shortfall shown is price minus current balance, e.g. price 500 with 320 held
            // shows 180.
            if (!afford) tip.add(Component.m_237110_("evsatec.diplomacy.ui.missing_zeni",
                    Numbers.full(o.price() - d.zeni)).m_130940_(ChatFormatting.RED));
            tip.add(Component.m_237115_("evsatec.diplomacy.ui.buy_tip").m_130940_(ChatFormatting.DARK_GRAY));
            ui.tooltip(tip);
        }
    }

    // ─── Offerings tab ──────────────────────────────────

    private void renderOfferings(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        if (!on(4)) {
            emptyState(g, x, y, w, h, Component.m_237115_("evsatec.diplomacy.ui.not_on_planet"),
                    Component.m_237115_("evsatec.diplomacy.ui.land_to_trade"));
            return;
        }
        DiplomacyViewS2C d = data;
        boolean ok = on(8);
        Component head = ok
                ? Component.m_237110_("evsatec.diplomacy.ui.offer_head", d.offeringRepLeft)
                : Component.m_237110_("evsatec.diplomacy.ui.market_closed", rankName(d.marketMinRank));
        GalaxyUi.clipped(g, head, x, y + 3, w, ok ? (d.offeringRepLeft > 0 ? 0xFF8A8AA0 : 0xFFFFD54A) : 0xFFFF5A5A);

        int ly = y + 15, lh = h - 15;
        List<DiplomacyViewS2C.Demand> demands = d.demands;
        if (demands.isEmpty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.diplomacy.ui.offer_empty"),
                    x + w / 2, ly + lh / 2 - 4, 0xFF8A8AA0);
            return;
        }
        offerScroll.setContent(demands.size() * ROW, lh);
        int off = offerScroll.offset();
        g.m_280588_(x, ly, x + w, ly + lh);
        ui.clip(ly, ly + lh);
        try {
            for (int i = 0; i < demands.size(); i++) {
                int ry = ly + i * ROW - off;
                if (ry + ROW < ly || ry > ly + lh) continue;
                demandRow(g, demands.get(i), x, ry, w - 4, ok, mx, my);
            }
        } finally {
            ui.unclip();
            g.m_280618_();
        }
        offerScroll.drawBar(g, x + w - 2, ly, lh);
    }

    private void demandRow(GuiGraphics g, DiplomacyViewS2C.Demand o, int x, int ry, int w,
                           boolean marketOk, int mx, int my) {
        Font f = GalaxyUi.font();
        boolean hover = ui.over(mx, my, x, ry, w, ROW - 2);
        GalaxyUi.card(g, x, ry, w, ROW - 2, hover ? 0xD0242438 : 0xC0181826, 0x407FE0FF);

        ItemStack icon = DiplomacyClient.stack(o.item());
        ui.item(g, icon, x + 5, ry + 6, mx, my);

        Minecraft mc = Minecraft.m_91087_();
        Item it = DiplomacyClient.item(o.item());
        // Counts the item in the local player's inventory. It is 0 when there is no player or the
        // item resolves to Items.f_41852_.
        int has = mc.f_91074_ != null && it != Items.f_41852_
                ? mc.f_91074_.m_150109_().m_18947_(it) : 0;

        int giveW = 50, sellW = 80;
        int mid = x + 26;
        // two give buttons in the right block
        int sellX = x + w - giveW * 2 - 10 - sellW;
        GalaxyUi.clipped(g, icon.m_41786_(), mid, ry + 4, sellX - mid - 4, 0xFFF2F2F7);
        Component info = Component.m_237110_("evsatec.diplomacy.ui.offer_info", has, o.left(), o.limit());
        GalaxyUi.clipped(g, info, mid, ry + 16, sellX - mid - 4, has > 0 ? 0xFF8A8AA0 : 0xFF5A5A70);

        GalaxyUi.zeni(g, o.price(), sellX, ry + 4, 0xFFFFD54A);
        if (o.rep() > 0)
            g.m_280614_(f, Component.m_237110_("evsatec.diplomacy.ui.offer_rep", o.rep()), sellX, ry + 16, 0xFF7CFC72, true);

        // Giving needs an open market, at least one item held and remaining demand. Both buttons
        // share this condition.
        boolean can = marketOk && has > 0 && o.left() > 0;
        int btnX = x + w - giveW * 2 - 7;
        ui.button(g, btnX, ry + 6, giveW, 16, Component.m_237115_("evsatec.diplomacy.ui.give_one"),
                0xFF7FE0FF, can, mx, my, () -> send((byte) 3,
                        o.id(), 1));
        ui.button(g, btnX + giveW + 4, ry + 6, giveW, 16, Component.m_237115_("evsatec.diplomacy.ui.give_all"),
                0xFF7CFC72, can, mx, my, () -> send((byte) 3,
                        o.id(), 0));
    }

    // ─── Standings tab ──────────────────────────────────

    private void renderStandings(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        DiplomacyViewS2C d = data;
        int ly = y;
        // An active war is drawn on top at min(104, h/2 + 10) px tall, and the standings list uses
        // the remaining height below a 4 px gap.
        if (d.war != null) {
            int warH = Math.min(104, h / 2 + 10);
            renderWar(g, d.war, x, y, w, warH, mx, my);
            ly = y + warH + 4;
        }
        int lh = y + h - ly;
        List<DiplomacyViewS2C.Row> rows = d.standings;
        if (rows.isEmpty()) {
            emptyState(g, x, ly, w, lh, Component.m_237115_("evsatec.diplomacy.ui.no_standings"),
                    Component.m_237115_("evsatec.diplomacy.ui.no_standings_hint"));
            return;
        }
        // Standing rows are 24 px, matching the wheel step used for this tab in the scroll
        // handler.
        int rh = 24;
        standScroll.setContent(rows.size() * rh, lh);
        int off = standScroll.offset();
        g.m_280588_(x, ly, x + w, ly + lh);
        ui.clip(ly, ly + lh);
        try {
            for (int i = 0; i < rows.size(); i++) {
                int ry = ly + i * rh - off;
                if (ry + rh < ly || ry > ly + lh) continue;
                standingRow(g, rows.get(i), x, ry, w - 4, rh, mx, my);
            }
        } finally {
            ui.unclip();
            g.m_280618_();
        }
        standScroll.drawBar(g, x + w - 2, ly, lh);
    }

    private void standingRow(GuiGraphics g, DiplomacyViewS2C.Row s, int x, int ry, int w, int rh, int mx, int my) {
        Font f = GalaxyUi.font();
        DiplomacyViewS2C d = data;
        int rankCol = rankColor(s.rank());
        boolean hover = ui.over(mx, my, x, ry, w, rh - 2);
        // The current planet's row gets its own background and a stronger rank-coloured border;
        // otherwise the background changes only on hover.
        GalaxyUi.card(g, x, ry, w, rh - 2, s.here() ? 0xD02A2A44 : hover ? 0xD0242438 : 0xC0181826,
                GalaxyColors.fade(rankCol, s.here() ? 0.9f : 0.4f));
        g.m_280509_(x + 1, ry + 1, x + 3, ry + rh - 3, rankCol);

        // The name and type column takes 38% of the row width.
        int nw = (int) (w * 0.38f);
        MutableComponent name = s.name().m_6881_();
        if (s.here()) name = name.m_7220_(Component.m_237113_(" ◆").m_130940_(ChatFormatting.GREEN));
        GalaxyUi.clipped(g, name, x + 7, ry + 3, nw, 0xFFF2F2F7);
        MutableComponent sub = typeName(s.typeKey())
                .m_7220_(Component.m_237113_(" · " + "★".repeat(Math.max(1, Math.min(5, s.tier())))));
        GalaxyUi.clipped(g, sub, x + 7, ry + 12, nw, 0xFF5A5A70);

        int bx = x + 10 + nw;
        int pw = GalaxyUi.pill(g, rankName(s.rank()), bx, ry + 5, 0xC0101018, rankCol);
        // The bar starts after the rank pill, reserving at least 70 px for it. Its width keeps 76
        // px free on the right for the state text, but never drops below 20 px.
        int barX = bx + Math.max(pw, 70) + 6;
        int barW = Math.max(20, x + w - 70 - 6 - barX);
        // Same progress rule as the planet card, using this row's rank and reputation with the
        // shared thresholds.
        int lo = d.thresholds[Math.max(0, Math.min(7, s.rank()))];
        int hi = s.rank() >= 7 ? d.maxRep : d.thresholds[s.rank() + 1];
        float prog = hi <= lo ? 1f : (float) (s.rep() - lo) / (hi - lo);
        GalaxyUi.bar(g, barX, ry + 4, barW, 6, prog, GalaxyColors.fade(rankCol, 0.7f), rankCol);
        // Below rank 7 the text reads "rep / next threshold"; at rank 7 only the reputation is
        // shown.
        Component val = Component.m_237113_(Numbers.full(s.rep()) + (s.rank() < 7 ? " / " + Numbers.full(hi) : ""));
        g.m_280614_(f, val, barX, ry + 12, 0xFF8A8AA0, true);

        int stX = x + w - 70;
        // War status wins over state 1 and state 2. Any other state shows an empty component.
        Component stState = s.atWar()
                ? Component.m_237115_("evsatec.diplomacy.ui.state_war").m_130940_(ChatFormatting.RED)
                : s.state() == 1
                ? Component.m_237115_("evsatec.diplomacy.ui.state_occupied").m_130940_(ChatFormatting.GOLD)
                : s.state() == 2
                ? Component.m_237115_("evsatec.diplomacy.ui.state_gone").m_130940_(ChatFormatting.DARK_RED)
                : Component.m_237119_();
        GalaxyUi.clipped(g, stState, stX, ry + 7, 66, 0xFFF2F2F7);
    }

    // ─── shared bits ────────────────────────────────────

    private void emptyState(GuiGraphics g, int x, int y, int w, int h, Component t, Component sub) {
        GalaxyUi.card(g, x, y, w, h, 0x80101018, 0x30FFFFFF);
        // The title sits 12 px above the vertical centre, and the hint wraps below it at no more
        // than 320 px wide.
        int cy = y + h / 2 - 12;
        GalaxyUi.centered(g, GalaxyUi.bold(t), x + w / 2, cy, 0xFFF2F2F7);
        int hw = Math.min(w - 20, 320);
        GalaxyUi.wrapped(g, sub, x + (w - hw) / 2, cy + 14, hw, 0xFF8A8AA0);
    }

    // ─── input ──────────────────────────────────────────

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button is offered to the widget helper; other buttons and unhandled clicks
        // fall through to the superclass.
        if (button == 0 && ui.click(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        // On the list tabs the wheel is always consumed, even when there is nothing to scroll. The
        // planet tab returns false.
        return switch (tab) {
            case 1 -> { marketScroll.scroll(scrollY, ROW); yield true; }
            case 2 -> { offerScroll.scroll(scrollY, ROW); yield true; }
            case 3 -> { standScroll.scroll(scrollY, 24); yield true; }
            default -> false;
        };
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key codes 49..52 map to tabs 0..3, e.g. 51 opens tab 2, with a click sound.
        if (keyCode >= 49 && keyCode <= 52) { // 1-4 → tabs
            tab = keyCode - 49;
            DiplomacyWidgets.playClick();
            return true;
        }
        // Either the key mapping f_92092_ from the game options or DiplomacyClient.KEY closes the
        // screen, going through the same close path as the button.
        if (f_96541_ != null && (f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)
                || DiplomacyClient.KEY.m_90832_(keyCode, scanCode))) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // The close action is sent before the screen is cleared, so the server hears about every
        // close that passes through this method.
        send((byte) 1, "", 0); // tell the server the screen closed
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    @Override
    public boolean m_7043_() { return false; } // does not pause the game
}
