/*
 * Shows a five-tab diplomacy panel built from the DiplomacyViewS2C snapshot held in data, which
 * onView swaps out when newer data arrives, plus quest data read from GpClient. Each frame
 * m_88315_ draws the header and tab strip, hands the content area to one render method chosen by
 * tab, then draws the welcome banner and a footer line. Buttons are drawn through ui together with
 * the callback to run, and left clicks are offered to ui.click. Player actions go out as byte
 * codes through send: 1 on close, 2 to buy, 3 to give, 4 to claim tribute, 5 to pick a war side
 * and 6 as a periodic refresh. Countdowns count down from the moment the snapshot arrived, kept in
 * receivedAt.
 */
package com.evsatec.client.diplomacy;

import com.evsatec.client.guildplanet.GpClient;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.diplomacy.DiplomacyViewS2C;
import com.evsatec.guildplanet.GpQuestsS2C;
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
import org.lwjgl.glfw.GLFW;

/**
 * The diplomacy window with planet, market, offerings, standings and quests tabs.
 */
public class DiplomacyScreen extends Screen {

    /**
     * Order fixes the tab index used by tab, the number keys, the render switch and the footer key
     * suffix; its length also sets the tab width.
     */
    private static final String[] TAB_KEYS = {
            "evsatec.diplomacy.tab.planet",
            "evsatec.diplomacy.tab.market",
            "evsatec.diplomacy.tab.offerings",
            "evsatec.diplomacy.tab.standings",
            "evsatec.diplomacy.tab.quests"
    };
    /** Index of the quests tab — {@link #openOnQuests} jumps straight to it. */
    private static final int TAB_QUESTS = 4;
    /** One-shot: open on the quests tab instead of the planet tab. */
    private static boolean openQuests;

    /**
     * Eight colors, one per rank 0 to 7; callers always clamp the rank before indexing.
     */
    private static final int[] RANK_ARGB = {
            0xFFB01E1E, 0xFFFF5A5A, 0xFFFF9A3D, 0xFFE8E0A0,
            0xFF7CFC72, 0xFF3CC85A, 0xFF5AD8FF, 0xFFE07CFF
    };
    /**
     * Side A color of a war; the front bar, player count and fight button for side A all use it.
     */
    private static final int COLOR_A = 0xFFFFB84D;
    /**
     * Side B color, mirroring COLOR_A for the other side.
     */
    private static final int COLOR_B = 0xFF5AC8FF;
    /**
     * How long a footer notice stays visible, including its 600 ms fade-out.
     */
    private static final long NOTICE_MS = 4500L;
    /**
     * Total welcome banner lifetime: a 300 ms fade-in, full strength, then a 700 ms fade-out.
     */
    private static final long WELCOME_MS = 4200L;
    /**
     * Interval between the automatic refresh requests sent from m_86600_.
     */
    private static final long REFRESH_MS = 15_000L;
    /**
     * Row pitch of the market and offerings lists; the scroll content height and the wheel step
     * both use it.
     */
    private static final int ROW = 30;

    /**
     * Latest snapshot; every render method reads it, so replacing it in onView updates all tabs on
     * the next frame.
     */
    private DiplomacyViewS2C data;
    /**
     * Client time when data arrived; left() subtracts the time since then from server-sent second
     * counts.
     */
    private long receivedAt;
    /**
     * Selected tab, 0 to 4; anything outside 1 to 4 renders the planet tab.
     */
    private int tab;

    /**
     * Draws buttons, tabs, items and tooltips; begin and end bracket each frame, and clip/unclip
     * must be paired around clipped lists.
     */
    private final DiplomacyWidgets ui = new DiplomacyWidgets();
    /**
     * Each list keeps its own scroll so switching tabs does not reset another list's position.
     */
    private final DiplomacyWidgets.Scroll marketScroll = new DiplomacyWidgets.Scroll();
    private final DiplomacyWidgets.Scroll offerScroll = new DiplomacyWidgets.Scroll();
    private final DiplomacyWidgets.Scroll standScroll = new DiplomacyWidgets.Scroll();
    private final DiplomacyWidgets.Scroll questScroll = new DiplomacyWidgets.Scroll();
    /**
     * Time of the last quests request; starting at 0 makes the first quests frame ask immediately.
     */
    private long questsAskedAt;
    /**
     * Starts at the current serial so a quests notice received before this screen opened is not
     * shown again.
     */
    private int questsNotice = GpClient.questsSerial();

    /**
     * Footer message set by notice() or by a new quests payload; null until the first one.
     */
    @Nullable private Component notice;
    private boolean noticeGood;
    private long noticeAt;
    /**
     * Start time of the welcome banner, or -1 when none has been triggered.
     */
    private long welcomeAt = -1;
    /**
     * Set at construction, so the first refresh request goes out about 15 s after opening.
     */
    private long lastRefresh = System.currentTimeMillis();

    /**
     * Panel rectangle computed in m_7856_ and read by m_88315_.
     */
    private int px, py, pw, ph;

    public DiplomacyScreen(DiplomacyViewS2C data) {
        super(Component.m_237115_("evsatec.diplomacy.ui.title"));
        this.data = data;
        this.receivedAt = System.currentTimeMillis();
        // Only tabs 0 to 3 are accepted from the server; a value of 9 becomes 3, so the quests tab
        // is reached only through openOnQuests, a click or a number key.
        this.tab = Math.max(0, Math.min(3, data.tab));
        // The static flag is consumed here, so only the next screen constructed opens on quests.
        if (openQuests) {
            openQuests = false;
            this.tab = TAB_QUESTS;
        }
        // Flag 2 asks for the welcome banner, which starts fading in from now.
        if (data.has(2)) welcomeAt = System.currentTimeMillis();
    }

    /** Open the next planet screen on the quests tab. */
    public static void openOnQuests() {
        // Static, so it survives until the next DiplomacyScreen constructor reads and clears it.
        openQuests = true;
    }

    /** Fresh data arrived — re-anchor the clocks and show the welcome banner if flagged. */
    void onView(DiplomacyViewS2C msg) {
        // The anchor is reset together with the data so left() always measures from this message's
        // counters.
        this.data = msg;
        this.receivedAt = System.currentTimeMillis();
        // Unlike the constructor, the tab is only moved when flag 1 is set, so routine updates
        // keep the player's current tab.
        if (msg.has(1)) this.tab = Math.max(0, Math.min(3, msg.tab));
        if (msg.has(2)) welcomeAt = System.currentTimeMillis();
    }

    /**
     * The footer shows text for NOTICE_MS from now, green when good is true and red otherwise.
     */
    void notice(Component text, boolean good) {
        this.notice = text;
        this.noticeGood = good;
        this.noticeAt = System.currentTimeMillis();
    }

    // === value helpers ===

    private boolean on(int flag) { return data.has(flag); }

    /** Live countdown: server clock at receipt minus elapsed client time. */
    private int left(int seconds) {
        // Elapsed time is truncated to whole seconds: seconds 120 and 45,500 ms elapsed gives 120
        // - 45 = 75; the result never goes below 0.
        return (int) Math.max(0, seconds - (System.currentTimeMillis() - receivedAt) / 1000L);
    }

    /**
     * Negative input is treated as 0; 3725 gives "1:02:05" and 125 gives "2:05", so hours appear
     * only from 3600 up.
     */
    private static String clock(int seconds) {
        int s = Math.max(0, seconds);
        if (s >= 3600) return (s / 3600) + ":" + "%02d".formatted((s / 60) % 60) + ":" + "%02d"
                .formatted(s % 60);
        return (s / 60) + ":" + "%02d".formatted(s % 60);
    }

    static MutableComponent rankName(int rank) {
        // Clamped to 0..7, so any out-of-range rank still yields one of the eight rank keys.
        int r = Math.max(0, Math.min(7, rank));
        return Component.m_237115_("evsatec.diplomacy.rank." + r);
    }

    /**
     * Same clamp as rankName, so the color and name of a rank always agree.
     */
    static int rankColor(int rank) { return RANK_ARGB[Math.max(0, Math.min(7, rank))]; }

    /**
     * Null, empty and "default" all map to the home type key; any other key is appended as given.
     */
    private static MutableComponent typeName(String typeKey) {
        return (typeKey == null || typeKey.isEmpty() || typeKey.equals("default"))
                ? Component.m_237115_("evsatec.space.type.home")
                : Component.m_237115_("evsatec.space.type." + typeKey);
    }

    /** Send an action to the server. */
    private void send(byte action, String target, int qty) {
        // Single exit point for server actions from this screen; the byte values are listed in the
        // overview.
        DiplomacyClient.send(action, target, qty);
    }

    // === layout ===

    @Override
    protected void m_7856_() {
        // The panel is at most 470 by 300 and keeps a 6-pixel margin otherwise: with f_96543_ 400
        // and f_96544_ 250 it becomes 388 by 238 at 6, 6.
        pw = Math.min(f_96543_ - 12, 470);
        ph = Math.min(f_96544_ - 12, 300);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
    }

    @Override
    public void m_86600_() {
        // Asks the server for a fresh view (action 6) once more than REFRESH_MS has passed since
        // the last request.
        super.m_86600_();
        long now = System.currentTimeMillis();
        if (now - lastRefresh > REFRESH_MS) {
            lastRefresh = now;
            send((byte) 6, "", 0);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Must be paired with ui.end at the end of this method.
        ui.begin();
        GalaxyUi.dim(g, f_96543_, f_96544_);
        Font font = f_96547_;

        int x = px, y = py, w = pw, h = ph;
        boolean onPlanet = on(4);
        // On a planet the frame takes the player's rank color; otherwise the fixed side-A color.
        int accent = onPlanet ? rankColor(data.rank) : COLOR_A;
        GalaxyUi.panel(g, x, y, w, h, 20, accent, 0xFFFF5A3D, 1f);

        // Title + zeni readout.
        Component zeniText = Component.m_237113_(Numbers.full(data.zeni));
        // The 12 extra pixels leave room for the coin icon drawn 11 pixels left of the number.
        int zw = font.m_92852_(zeniText) + 12;
        int closeX = x + w - 14;
        // The zeni readout is right-aligned 6 pixels left of the close button.
        GalaxyUi.coin(g, closeX - 6 - zw, y + 6);
        g.m_280614_(font, zeniText, closeX - 6 - zw + 11, y + 6, 0xFFFFD54A, true);
        Component title = onPlanet ? GalaxyUi.bold(data.planetName)
                : GalaxyUi.bold(Component.m_237115_("evsatec.diplomacy.ui.title"));
        // Title width is whatever lies between the left padding and the zeni readout.
        int maxTitle = closeX - 12 - zw - (x + 8);
        GalaxyUi.clipped(g, title, x + 8, y + 6, maxTitle, 0xFFF2F2F7);
        int tw = font.m_92852_(title);
        // The type and star subtitle is drawn only when at least 60 pixels remain beside the
        // title.
        if (onPlanet && tw + 60 < maxTitle) {
            MutableComponent sub = typeName(data.typeKey)
                    .m_7220_(Component.m_237113_(" · " + "★".repeat(Math.max(1, Math.min(5, data.tier)))));
            GalaxyUi.clipped(g, sub, x + 14 + tw, y + 6, maxTitle - tw - 6, 0xFF8A8AA0);
        }
        ui.button(g, closeX, y + 4, 11, 11, Component.m_237113_("×"), 0xFF8A8AA0, true,
                mouseX, mouseY, this::m_7379_);

        // Tabs.
        int ty = y + 24;
        // Five tabs share the width minus padding and gaps, held between 48 and 112: a 470-wide
        // panel gives (454 - 12) / 5 = 88.
        int tabW = Math.max(48, Math.min(112, ((w - 16) - 12) / TAB_KEYS.length));
        int tx = x + 8;
        for (int i = 0; i < TAB_KEYS.length; i++) {
            // The lambda needs an effectively final copy of the loop index.
            final int index = i;
            MutableComponent label = Component.m_237115_(TAB_KEYS[i]);
            // The planet tab gets a green dot while flag 16 is set, the same flag that makes
            // tribute claimable.
            if (i == 0 && on(16)) {
                label = label.m_7220_(Component.m_237113_(" •").m_130940_(ChatFormatting.GREEN));
            }
            // The standings tab is marked while a war is present, since that tab draws the war
            // panel.
            if (i == 3 && data.war != null) {
                label = label.m_7220_(Component.m_237113_(" ⚔").m_130940_(ChatFormatting.RED));
            }
            ui.tab(g, tx, ty, tabW, 15, label, i == tab, mouseX, mouseY, () -> tab = index);
            tx += tabW + 3;
        }

        // Content area.
        int cy = ty + 19;
        int footerH = 13;
        int cx = x + 8;
        int cw = w - 16;
        // Content height runs from below the tabs to just above the 13-pixel footer.
        int ch = y + h - footerH - 4 - cy;
        // The default case covers tab 0 and any unexpected value.
        switch (tab) {
            case 1 -> renderMarket(g, cx, cy, cw, ch, mouseX, mouseY);
            case 2 -> renderOfferings(g, cx, cy, cw, ch, mouseX, mouseY);
            case 3 -> renderStandings(g, cx, cy, cw, ch, mouseX, mouseY);
            case TAB_QUESTS -> renderQuests(g, cx, cy, cw, ch, mouseX, mouseY);
            default -> renderPlanet(g, cx, cy, cw, ch, mouseX, mouseY);
        }

        // Welcome banner, fading.
        renderWelcome(g, x, y + 21, w);

        // Footer: feedback or contextual hint.
        int fy = y + h - footerH - 1;
        GalaxyUi.separator(g, x + 8, x + w - 8, fy - 2, 0x40FFFFFF);
        // Precedence: a live notice first, then the disabled warning when flag 32 is clear, then
        // the per-tab hint.
        long since = System.currentTimeMillis() - noticeAt;
        if (notice != null && since < NOTICE_MS) {
            // Full opacity until the last 600 ms: since 4200 gives (4500 - 4200) / 600 = 0.5, and
            // the floor of 0.1 keeps it faintly visible to the end.
            float alpha = since > NOTICE_MS - 600 ? (NOTICE_MS - since) / 600f : 1f;
            int color = GalaxyColors.fade(noticeGood ? 0xFF7CFC72 : 0xFFFF5A5A, Math.max(0.1f, alpha));
            GalaxyUi.clipped(g, notice, x + 8, fy + 1, w - 16, color);
        } else if (!on(32)) {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.diplomacy.disabled"),
                    x + 8, fy + 1, w - 16, 0xFFFFD54A);
        } else {
            // The hint key ends with the tab index, so each of the five tabs needs its own footer
            // key.
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.diplomacy.ui.footer." + tab),
                    x + 8, fy + 1, w - 16, 0xFF5A5A70);
        }

        // The superclass draws first and ui.end runs last, so tooltips from ui end up on top of
        // everything.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        ui.end(g, mouseX, mouseY);
    }

    private void renderWelcome(GuiGraphics g, int x, int y, int w) {
        // No banner until the constructor or onView has seen flag 2.
        if (welcomeAt < 0) return;
        long since = System.currentTimeMillis() - welcomeAt;
        if (since > WELCOME_MS) return;
        // Fades in over 300 ms and out over the last 700: since 150 gives 0.5, since 3850 gives
        // (4200 - 3850) / 700 = 0.5.
        float alpha = since < 300 ? since / 300f : since > WELCOME_MS - 700 ? (WELCOME_MS - since) / 700f : 1f;
        int c = rankColor(data.rank);
        int bandH = 18;
        // Gradient band fading at both ends.
        GalaxyUi.hGradient(g, x + 2, y, x + w / 2, y + bandH, GalaxyColors.fade(0xFF000000, 0f), GalaxyColors.fade(0xE0101018, alpha));
        GalaxyUi.hGradient(g, x + w / 2, y, x + w - 2, y + bandH, GalaxyColors.fade(0xE0101018, alpha), GalaxyColors.fade(0xFF000000, 0f));
        // Rank-colored top and bottom rules, inset by a sixth of the width on each side.
        g.m_280509_(x + w / 6, y, x + w - w / 6, y + 1, GalaxyColors.fade(c, alpha));
        g.m_280509_(x + w / 6, y + bandH - 1, x + w - w / 6, y + bandH, GalaxyColors.fade(c, alpha));
        Component text = GalaxyUi.bold(Component.m_237110_("evsatec.diplomacy.ui.welcome",
                new Object[]{data.planetName, rankName(data.rank)}));
        GalaxyUi.centered(g, text, x + w / 2, y + 5, GalaxyColors.fade(0xFFFFFFFF, Math.max(0.1f, alpha)));
    }

    // === planet tab ===

    private void renderPlanet(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        if (!on(4)) {
            emptyState(g, x, y, w, h,
                    Component.m_237115_("evsatec.diplomacy.ui.not_on_planet"),
                    Component.m_237115_("evsatec.diplomacy.ui.not_on_planet_hint"));
            return;
        }
        Font font = GalaxyUi.font();
        // The left column takes 56% of the width: w 454 gives 254, leaving 194 on the right after
        // the 6-pixel gap.
        int lw = (int) (w * 0.56f);
        int rx = x + lw + 6;
        int rw = w - lw - 6;
        DiplomacyViewS2C d = data;
        int rank = d.rank;
        int rc = rankColor(rank);

        // Reputation card.
        int cardH = 66;
        GalaxyUi.card(g, x, y, lw, cardH, 0xC0181826, GalaxyColors.fade(rc, 0.7f));
        g.m_280614_(font, Component.m_237115_("evsatec.diplomacy.ui.your_rep"),
                x + 6, y + 5, 0xFF8A8AA0, true);
        Component value = Component.m_237113_(Numbers.full(d.rep));
        g.m_280614_(font, value, x + lw - 6 - font.m_92852_(value), y + 5, rc, true);
        // The change made to m_280168_ for the 1.4 scale is undone in finally, so a failure while
        // drawing the rank name cannot carry the scale into later drawing.
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(x + 6, y + 16, 0);
            g.m_280168_().m_85841_(1.4f, 1.4f, 1);
            g.m_280614_(font, GalaxyUi.bold(rankName(rank)), 0, 0, rc, true);
        } finally {
            g.m_280168_().m_85849_();
        }
        // Progress inside the current rank: thresholds of 500 and 1500 with rep 1000 give 0.5;
        // rank 7 measures against maxRep, and hi <= lo shows a full bar.
        int lo = d.thresholds[Math.max(0, Math.min(7, rank))];
        int hi = rank >= 7 ? d.maxRep : d.thresholds[rank + 1];
        float p = hi <= lo ? 1f : (float) (d.rep - lo) / (hi - lo);
        GalaxyUi.bar(g, x + 6, y + 32, lw - 12, 7, p, GalaxyColors.fade(rc, 0.75f), rc);
        // At rank 7 there is no next rank; otherwise the reputation still needed is hi minus rep.
        Component next = rank >= 7
                ? Component.m_237115_("evsatec.diplomacy.ui.max_rank")
                : Component.m_237110_("evsatec.diplomacy.ui.next_rank",
                new Object[]{Numbers.full(hi - d.rep), rankName(rank + 1)});
        GalaxyUi.clipped(g, next, x + 6, y + 42, lw - 12, 0xFF8A8AA0);

        // Rank strip (hover any segment for its threshold).
        int segW = (lw - 12 - 7 * 2) / 8;
        for (int i = 0; i < 8; i++) {
            int sx = x + 6 + i * (segW + 2);
            int color = rankColor(i);
            boolean cur = i == rank;
            // The current rank is drawn 6 pixels tall instead of 4; ranks already passed are at
            // 0.6 alpha and later ones at 0.22.
            g.m_280509_(sx, y + 55, sx + segW, y + (cur ? 61 : 59),
                    GalaxyColors.fade(color, cur ? 1f : i < rank ? 0.6f : 0.22f));
            // The hover box is 2 pixels taller on each side than the thickest segment, so thin
            // segments are easier to hit.
            if (ui.over(mx, my, sx, y + 53, segW, 10)) {
                ui.tooltip(List.of(
                        rankName(i).m_130938_(s -> s.m_178520_(color & 0xFFFFFF)),
                        Component.m_237110_("evsatec.diplomacy.ui.rank_from",
                                new Object[]{Numbers.full(d.thresholds[i])}).m_130940_(ChatFormatting.GRAY)));
            }
        }

        // Perks card.
        int by = y + cardH + 4;
        int bh = h - cardH - 4;
        GalaxyUi.card(g, x, by, lw, bh, 0xC0181826, 0x30FFFFFF);
        int ly = by + 5;
        List<Component> lines = new ArrayList<>();
        // Flag 128 puts a red hostile line first in the perks list.
        if (on(128)) {
            lines.add(Component.m_237115_("evsatec.diplomacy.ui.hostile").m_130940_(ChatFormatting.RED));
        }
        if (on(8)) {
            // buyMult 0.85 gives a 15% discount line, 1.1 gives -10 shown as a 10% markup, and
            // exactly 1 gives the list-price line.
            int discount = Math.round((1f - d.buyMult) * 100);
            lines.add(discount > 0
                    ? Component.m_237110_("evsatec.diplomacy.ui.perk_discount", new Object[]{discount}).m_130940_(ChatFormatting.GREEN)
                    : discount < 0
                    ? Component.m_237110_("evsatec.diplomacy.ui.perk_markup", new Object[]{-discount}).m_130940_(ChatFormatting.GOLD)
                    : Component.m_237115_("evsatec.diplomacy.ui.perk_list_price").m_130940_(ChatFormatting.GRAY));
            // sellMult 1.2 gives "+20"; below 1 the number already carries its minus sign, so no
            // prefix is added.
            int bonus = Math.round((d.sellMult - 1f) * 100);
            lines.add(Component.m_237110_("evsatec.diplomacy.ui.perk_offering",
                    new Object[]{(bonus >= 0 ? "+" : "") + bonus, d.offeringRepLeft}).m_130940_(ChatFormatting.GRAY));
        } else {
            // With the market closed, flag 64 selects the occupied message; otherwise the message
            // names the rank needed to open it.
            lines.add(on(64)
                    ? Component.m_237115_("evsatec.diplomacy.ui.market_occupied").m_130940_(ChatFormatting.RED)
                    : Component.m_237110_("evsatec.diplomacy.ui.market_closed",
                    new Object[]{rankName(d.marketMinRank)}).m_130940_(ChatFormatting.RED));
        }
        lines.add(d.tributeRolls > 0
                ? Component.m_237110_("evsatec.diplomacy.ui.perk_tribute", new Object[]{d.tributeRolls}).m_130940_(ChatFormatting.AQUA)
                : Component.m_237115_("evsatec.diplomacy.ui.perk_no_tribute").m_130940_(ChatFormatting.DARK_GRAY));
        if (d.wins > 0 || d.losses > 0) {
            lines.add(Component.m_237110_("evsatec.diplomacy.ui.wars", new Object[]{d.wins, d.losses})
                    .m_130940_(ChatFormatting.GRAY));
        }
        // Server-supplied notes go between the computed perks and the closing warning line.
        lines.addAll(d.notes);
        lines.add(Component.m_237115_("evsatec.diplomacy.ui.lost_warning").m_130940_(ChatFormatting.DARK_GRAY));
        for (Component line : lines) {
            // Lines that would not fit in the card are dropped, starting with the first that would
            // overflow, so the closing warning is the first to go.
            if (ly + 9 > by + bh - 2) break;
            ly += GalaxyUi.wrapped(g, line, x + 6, ly, lw - 12, 0xFFF2F2F7) + 2;
        }

        // Tribute card (right).
        int tribH = Math.min(92, h);
        renderTribute(g, rx, y, rw, tribH, mx, my);

        // War panel (right, below tribute) when this planet is at war.
        DiplomacyViewS2C.War war = d.war;
        // The war panel is drawn only when more than 60 pixels remain below the tribute card.
        if (war != null && h - tribH - 4 > 60) {
            renderWar(g, war, rx, y + tribH + 4, rw, h - tribH - 4, mx, my);
        }
    }

    private void renderTribute(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        DiplomacyViewS2C d = data;
        // Flag 16 means tribute is ready: green border, top glow, and the only state in which the
        // claim button is enabled.
        boolean ready = on(16);
        GalaxyUi.card(g, x, y, w, h, 0xC0181826, ready ? 0xFF7CFC72 : 0x40FFFFFF);
        if (ready) GalaxyUi.hGradient(g, x + 1, y + 1, x + w / 2, y + 2, 0xFF7CFC72, GalaxyColors.fade(0xFF7CFC72, 0));
        Font font = GalaxyUi.font();
        g.m_280614_(font, GalaxyUi.bold(Component.m_237115_("evsatec.diplomacy.ui.tribute")),
                x + 6, y + 5, 0xFFF2F2F7, true);
        GalaxyUi.clipped(g, Component.m_237115_("evsatec.diplomacy.ui.tribute_sub"),
                x + 6, y + 16, w - 12, 0xFF8A8AA0);

        // Item preview row.
        int ix = x + 6;
        int iy = y + 30;
        for (DiplomacyViewS2C.Tribute t : d.tribute) {
            // Icons are placed every 20 pixels and the row stops at the first one whose 18-pixel
            // card would cross the right edge.
            if (ix + 18 > x + w - 4) break;
            ItemStack icon = DiplomacyClient.stack(t.item());
            // Items above the player's rank get a red frame and a dark overlay, and their tooltip
            // line turns red.
            boolean locked = t.minRank() > d.rank;
            GalaxyUi.card(g, ix - 1, iy - 1, 18, 18, locked ? 0x80200A0A : 0x80101820,
                    locked ? 0x60FF5A5A : 0x407CFC72);
            g.m_280480_(icon, ix, iy);
            if (locked) g.m_280509_(ix, iy, ix + 16, iy + 16, 0x90000000);
            if (ui.over(mx, my, ix, iy, 16, 16)) {
                List<Component> tip = new ArrayList<>();
                tip.add(icon.m_41786_().m_6881_().m_130940_(ChatFormatting.GOLD));
                tip.add(Component.m_237110_("evsatec.diplomacy.ui.tribute_amount", new Object[]{t.min(), t.max()})
                        .m_130940_(ChatFormatting.GRAY));
                tip.add(Component.m_237110_("evsatec.diplomacy.ui.from_rank", new Object[]{rankName(t.minRank())})
                        .m_130940_(locked ? ChatFormatting.RED : ChatFormatting.GREEN));
                ui.tooltip(tip);
            }
            ix += 20;
        }

        // Claim button (or the cooldown readout).
        Component label;
        // Label precedence: ready claim, no rolls at all, live cooldown countdown, and finally a
        // generic unavailable message.
        if (ready) label = Component.m_237110_("evsatec.diplomacy.ui.claim", new Object[]{d.tributeRolls});
        else if (d.tributeRolls <= 0) label = Component.m_237115_("evsatec.diplomacy.ui.tribute_locked");
        else if (d.tributeSeconds > 0)
            label = Component.m_237110_("evsatec.diplomacy.ui.tribute_wait", new Object[]{clock(left(d.tributeSeconds))});
        else label = Component.m_237115_("evsatec.diplomacy.ui.tribute_unavailable");
        // Enabled only when ready; a click sends action 4 with no target.
        ui.button(g, x + 6, y + h - 22, w - 12, 16, label, 0xFF7CFC72, ready, mx, my,
                () -> send((byte) 4, "", 0));
    }

    private void renderWar(GuiGraphics g, DiplomacyViewS2C.War war, int x, int y, int w, int h,
                           int mx, int my) {
        Font font = GalaxyUi.font();
        GalaxyUi.card(g, x, y, w, h, 0xC0201014, 0xA0FF5A3D);
        // The top strip blends from the side-A color to the side-B color.
        GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2, COLOR_A, COLOR_B);

        MutableComponent title = Component.m_237113_("⚔ ")
                .m_7220_(war.aName().m_6881_().m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(" vs ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(war.bName().m_6881_().m_130940_(ChatFormatting.AQUA));
        GalaxyUi.clipped(g, GalaxyUi.bold(title), x + 6, y + 5, w - 12, 0xFFF2F2F7);
        Component phase = Component.m_237115_("evsatec.diplomacy.war.phase." + war.phase())
                .m_7220_(Component.m_237113_(" · " + clock(left(war.seconds()))));
        GalaxyUi.clipped(g, phase, x + 6, y + 16, w - 12, 0xFFFFD54A);

        int ly = y + 27;
        // mySide 0 means the player has not joined a side, which shows the two pick buttons
        // instead of a side label.
        boolean pick = war.mySide() == 0;
        // Reserve the buttons at the bottom; the scoreboard takes what's left.
        int bottom = pick ? y + h - 24 : y + h - 14;
        int siegeH = war.siege() >= 0 ? 19 : 0;
        Component reason = war.reason().m_6881_().m_130940_(ChatFormatting.ITALIC);
        int reasonH = GalaxyUi.wrappedHeight(reason, w - 12) + 2;
        // The reason is skipped unless it fits together with the front bar and player counts (23
        // pixels) and the siege block.
        if (ly + reasonH + 23 + siegeH <= bottom) {   // the reason still fits above the scoreboard
            ly += GalaxyUi.wrapped(g, reason, x + 6, ly, w - 12, 0xFF8A8AA0) + 2;
        }

        // Front marker: the fraction of the way to the other side's cap.
        float share = 0.5f + war.front() / (2f * Math.max(1, war.scoreToWin()));
        share = Math.max(0, Math.min(1, share));
        int bx = x + 6, bw = w - 12;
        int split = bx + Math.round(bw * share);
        GalaxyUi.card(g, bx, ly, bw, 9, 0xC0000000, 0x40FFFFFF);
        // Each gradient is drawn only when its side has room, so a front pinned to one end draws
        // no zero-width strip.
        if (split > bx + 1) GalaxyUi.hGradient(g, bx + 1, ly + 1, split, ly + 8, GalaxyColors.fade(COLOR_A, 0.55f), COLOR_A);
        if (split < bx + bw - 1) GalaxyUi.hGradient(g, split, ly + 1, bx + bw - 1, ly + 8, COLOR_B, GalaxyColors.fade(COLOR_B, 0.55f));
        g.m_280509_(split - 1, ly - 1, split + 1, ly + 10, 0xFFFFFFFF);   // the front line
        g.m_280509_(bx + bw / 2, ly + 9, bx + bw / 2 + 1, ly + 11, 0x80FFFFFF);   // center
        ly += 12;

        Component left = Component.m_237110_("evsatec.diplomacy.war.players", new Object[]{war.aPlayers()});
        Component right = Component.m_237110_("evsatec.diplomacy.war.players", new Object[]{war.bPlayers()});
        g.m_280614_(font, left, bx, ly, COLOR_A, true);
        g.m_280614_(font, right, bx + bw - font.m_92852_(right), ly, COLOR_B, true);
        ly += 11;

        // A negative siege value hides the block; 45 gives a ratio of 0.45 and the yellow color,
        // above 60 is green and 30 or below is red.
        if (war.siege() >= 0 && ly + siegeH <= bottom) {
            float ratio = war.siege() / 100f;
            int c = ratio > 0.6f ? 0xFF7CFC72 : ratio > 0.3f ? 0xFFFFD54A : 0xFFFF5A5A;
            GalaxyUi.clipped(g, Component.m_237110_("evsatec.diplomacy.war.core",
                    new Object[]{war.siegeName(), war.siege()}), bx, ly, bw, c);
            ly += 10;
            GalaxyUi.bar(g, bx, ly, bw, 6, ratio, GalaxyColors.fade(c, 0.6f), c);
            ly += 9;
        }

        // Action row: the two fight buttons when non-participating.
        int btnY = y + h - 21;
        if (pick) {
            int half = (bw - 4) / 2;
            // Phase 4 disables both fight buttons even when canA or canB is still set.
            boolean ended = war.phase() == 4;
            ui.button(g, bx, btnY, half, 16,
                    Component.m_237110_("evsatec.diplomacy.war.fight_for", new Object[]{war.aName()}),
                    COLOR_A, war.canA() && !ended, mx, my,
                    () -> send((byte) 5, war.aId(), 0));
            // Each button sends action 5 with its side's id as the target.
            ui.button(g, bx + half + 4, btnY, half, 16,
                    Component.m_237110_("evsatec.diplomacy.war.fight_for", new Object[]{war.bName()}),
                    COLOR_B, war.canB() && !ended, mx, my,
                    () -> send((byte) 5, war.bId(), 0));
        } else if (y + h - 13 >= ly) {
            // Any side other than 1 is shown as side B.
            Component mine = war.mySide() == 1 ? war.aName() : war.bName();
            int c = war.mySide() == 1 ? COLOR_A : COLOR_B;
            GalaxyUi.clipped(g, Component.m_237110_("evsatec.diplomacy.war.your_side", new Object[]{mine}),
                    bx, y + h - 13, bw, c);
        }
    }

    // === market tab ===

    private void renderMarket(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        if (!on(4)) {
            emptyState(g, x, y, w, h,
                    Component.m_237115_("evsatec.diplomacy.ui.not_on_planet"),
                    Component.m_237115_("evsatec.diplomacy.ui.land_to_trade"));
            return;
        }
        DiplomacyViewS2C d = data;
        boolean open = on(8);
        // Same rounding as on the planet tab: buyMult 0.85 puts 15 in the header.
        int discount = Math.round((1f - d.buyMult) * 100);
        Component head = !open
                ? (on(64)
                ? Component.m_237115_("evsatec.diplomacy.ui.market_occupied")
                : Component.m_237110_("evsatec.diplomacy.ui.market_closed",
                new Object[]{rankName(d.marketMinRank)}))
                : discount > 0
                ? Component.m_237110_("evsatec.diplomacy.ui.market_head_discount",
                new Object[]{rankName(d.rank), discount})
                : Component.m_237110_("evsatec.diplomacy.ui.market_head", new Object[]{rankName(d.rank)});
        GalaxyUi.clipped(g, head, x, y + 3, w, open ? 0xFF8A8AA0 : 0xFFFF5A5A);

        int listY = y + 15;
        int listH = h - 15;
        List<DiplomacyViewS2C.Offer> offers = d.offers;
        // With no offers the method returns before touching marketScroll, so its last content size
        // stays as it was.
        if (offers.isEmpty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.diplomacy.ui.market_empty"),
                    x + w / 2, listY + listH / 2 - 4, 0xFF8A8AA0);
            return;
        }
        // Total content is one ROW per offer: 10 offers give 300 pixels scrolled within listH.
        marketScroll.setContent(offers.size() * ROW, listH);
        int off = marketScroll.offset();
        // The list is clipped both on g and on ui so hovering and clicking outside the list area
        // do nothing; finally releases both in reverse order.
        g.m_280588_(x, listY, x + w, listY + listH);
        ui.clip(listY, listY + listH);
        try {
            for (int i = 0; i < offers.size(); i++) {
                int ry = listY + i * ROW - off;
                // Rows entirely above or below the visible band are skipped.
                if (ry + ROW < listY || ry > listY + listH) continue;
                // Rows are 4 pixels narrower than the list to leave room for the scrollbar at x +
                // w - 2.
                offerRow(g, offers.get(i), x, ry, w - 4, open, mx, my);
            }
        } finally {
            ui.unclip();
            g.m_280618_();
        }
        marketScroll.drawBar(g, x + w - 2, listY, listH);
    }

    private void offerRow(GuiGraphics g, DiplomacyViewS2C.Offer o, int x, int ry, int rowW,
                          boolean open, int mx, int my) {
        Font font = GalaxyUi.font();
        DiplomacyViewS2C d = data;
        // Locked when the player's rank is below the offer's minimum rank.
        boolean locked = d.rank < o.minRank();
        boolean hover = ui.over(mx, my, x, ry, rowW, ROW - 2);
        int rc = rankColor(o.minRank());
        GalaxyUi.card(g, x, ry, rowW, ROW - 2, hover ? 0xD0242438 : 0xC0181826,
                GalaxyColors.fade(locked ? 0xFFFF5A5A : rc, locked ? 0.35f : 0.45f));

        ItemStack icon = DiplomacyClient.stack(o.item()).m_41777_();
        // The displayed count is clamped to 1..64 while the name still uses the full o.count().
        icon.m_41764_(Math.max(1, Math.min(64, o.count())));
        ui.item(g, icon, x + 5, ry + 6, mx, my);
        if (locked) g.m_280509_(x + 5, ry + 6, x + 21, ry + 22, 0x80000000);

        int buyW = 54;
        int priceW = 70;
        int nameX = x + 26;
        // The price column sits 70 pixels wide just left of the 54-pixel buy button.
        int rightX = x + rowW - buyW - 6 - priceW;
        Component name = o.count() > 1
                ? Component.m_237110_("evsatec.diplomacy.ui.item_count", new Object[]{o.count(), icon.m_41786_()})
                : icon.m_41786_();
        GalaxyUi.clipped(g, name, nameX, ry + 4, rightX - nameX - 4, locked ? 0xFF8A8AA0 : 0xFFF2F2F7);
        int tx = nameX;
        int ty = ry + 15;
        // pill returns its width, so the stock text starts 3 pixels after the rank pill.
        tx += GalaxyUi.pill(g, rankName(o.minRank()), tx, ty, 0xC0101018, locked ? 0xFFFF5A5A : rc) + 3;
        Component stock = o.left() <= 0
                ? Component.m_237115_("evsatec.diplomacy.ui.sold_out").m_130940_(ChatFormatting.RED)
                : Component.m_237110_("evsatec.diplomacy.ui.stock", new Object[]{o.left(), o.stock()});
        // The stock text is dropped when less than 10 pixels remain before the price column.
        if (tx < rightX - 10) GalaxyUi.clipped(g, stock, tx, ty + 2, rightX - tx - 4, 0xFF8A8AA0);

        // Price column: struck-through original when discounted.
        boolean zeniOk = d.zeni >= o.price();
        // The base price is struck through whenever it differs from the current price, whether the
        // current one is lower or higher.
        if (o.basePrice() != o.price()) {
            Component base = Component.m_237113_(Numbers.compact(o.basePrice()))
                    .m_130940_(ChatFormatting.STRIKETHROUGH);
            g.m_280614_(font, base, rightX + 10, ry + 3, 0xFF5A5A70, true);
        }
        GalaxyUi.zeni(g, o.price(), rightX, ry + 14, zeniOk ? 0xFFFFD54A : 0xFFFF5A5A);

        // Buy button.
        boolean can = open && !locked && o.left() > 0 && zeniOk;
        Component label = locked ? Component.m_237115_("evsatec.diplomacy.ui.locked")
                : Component.m_237115_("evsatec.diplomacy.ui.buy");
        boolean btnHover = ui.button(g, x + rowW - buyW - 3, ry + 6, buyW, 16, label,
                0xFF7CFC72, can, mx, my,
                () -> send((byte) 2, o.id(), m_96638_() ? 4 : 1));

        // Rich tooltip for the row (whole row hover shows the why).
        if (btnHover || (hover && !ui.over(mx, my, x + 5, ry + 6, 16, 16))) {
            List<Component> tip = new ArrayList<>();
            tip.add(name.m_6881_().m_130940_(ChatFormatting.GOLD));
            if (locked) tip.add(Component.m_237110_("evsatec.diplomacy.ui.need_rank",
                    new Object[]{rankName(o.minRank())}).m_130940_(ChatFormatting.RED));
            if (!zeniOk) tip.add(Component.m_237110_("evsatec.diplomacy.ui.missing_zeni",
                    new Object[]{Numbers.full(o.price() - d.zeni)}).m_130940_(ChatFormatting.RED));
            tip.add(Component.m_237115_("evsatec.diplomacy.ui.buy_tip").m_130940_(ChatFormatting.DARK_GRAY));
            ui.tooltip(tip);
        }
    }

    // === offering tab ===

    private void renderOfferings(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        if (!on(4)) {
            emptyState(g, x, y, w, h,
                    Component.m_237115_("evsatec.diplomacy.ui.not_on_planet"),
                    Component.m_237115_("evsatec.diplomacy.ui.land_to_trade"));
            return;
        }
        DiplomacyViewS2C d = data;
        boolean open = on(8);
        Component head = open
                ? Component.m_237110_("evsatec.diplomacy.ui.offer_head", new Object[]{d.offeringRepLeft})
                : Component.m_237110_("evsatec.diplomacy.ui.market_closed",
                new Object[]{rankName(d.marketMinRank)});
        GalaxyUi.clipped(g, head, x, y + 3, w,
                open ? (d.offeringRepLeft > 0 ? 0xFF8A8AA0 : 0xFFFFD54A) : 0xFFFF5A5A);

        int listY = y + 15;
        int listH = h - 15;
        List<DiplomacyViewS2C.Demand> demands = d.demands;
        if (demands.isEmpty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.diplomacy.ui.offer_empty"),
                    x + w / 2, listY + listH / 2 - 4, 0xFF8A8AA0);
            return;
        }
        offerScroll.setContent(demands.size() * ROW, listH);
        int off = offerScroll.offset();
        g.m_280588_(x, listY, x + w, listY + listH);
        ui.clip(listY, listY + listH);
        try {
            for (int i = 0; i < demands.size(); i++) {
                int ry = listY + i * ROW - off;
                if (ry + ROW < listY || ry > listY + listH) continue;
                demandRow(g, demands.get(i), x, ry, w - 4, open, mx, my);
            }
        } finally {
            ui.unclip();
            g.m_280618_();
        }
        offerScroll.drawBar(g, x + w - 2, listY, listH);
    }

    private void demandRow(GuiGraphics g, DiplomacyViewS2C.Demand dm, int x, int ry, int rowW,
                           boolean open, int mx, int my) {
        Font font = GalaxyUi.font();
        boolean hover = ui.over(mx, my, x, ry, rowW, ROW - 2);
        GalaxyUi.card(g, x, ry, rowW, ROW - 2, hover ? 0xD0242438 : 0xC0181826, 0x407FE0FF);
        ItemStack icon = DiplomacyClient.stack(dm.item());
        ui.item(g, icon, x + 5, ry + 6, mx, my);

        Minecraft mc = Minecraft.m_91087_();
        Item item = DiplomacyClient.item(dm.item());
        // Counts matching items through mc.f_91074_; it stays 0 when that is null or the item
        // resolves to Items.f_41852_.
        int have = mc.f_91074_ != null && item != Items.f_41852_ ? mc.f_91074_.m_150109_().m_18947_(item) : 0;

        int btnW = 50;
        int nameX = x + 26;
        // Space on the right is kept for two 50-pixel buttons, their gaps and an 80-pixel price
        // column.
        int rightX = x + rowW - btnW * 2 - 10 - 80;
        GalaxyUi.clipped(g, icon.m_41786_(), nameX, ry + 4, rightX - nameX - 4, 0xFFF2F2F7);
        Component info = Component.m_237110_("evsatec.diplomacy.ui.offer_info",
                new Object[]{have, dm.left(), dm.limit()});
        GalaxyUi.clipped(g, info, nameX, ry + 16, rightX - nameX - 4,
                have > 0 ? 0xFF8A8AA0 : 0xFF5A5A70);
        GalaxyUi.zeni(g, dm.price(), rightX, ry + 4, 0xFFFFD54A);
        if (dm.rep() > 0) {
            g.m_280614_(font, Component.m_237110_("evsatec.diplomacy.ui.offer_rep", new Object[]{dm.rep()}),
                    rightX, ry + 16, 0xFF7CFC72, true);
        }
        // Both give buttons need an open market, at least one item in hand and demand left.
        boolean can = open && have > 0 && dm.left() > 0;
        int bx = x + rowW - btnW * 2 - 7;
        ui.button(g, bx, ry + 6, btnW, 16,
                Component.m_237115_("evsatec.diplomacy.ui.give_one"), 0xFF7FE0FF, can, mx, my,
                () -> send((byte) 3, dm.id(), 1));
        ui.button(g, bx + btnW + 4, ry + 6, btnW, 16,
                Component.m_237115_("evsatec.diplomacy.ui.give_all"), 0xFF7CFC72, can, mx, my,
                () -> send((byte) 3, dm.id(), 0));
    }

    // === quests tab ===

    private void renderQuests(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // Keep the board fresh: poll on entry and every 5 s while the tab is open.
        long nowMs = System.currentTimeMillis();
        // Asks for quests when the tab is first shown and then at most every 5 s while it stays
        // open.
        if (nowMs - questsAskedAt > 5000L) {
            questsAskedAt = nowMs;
            GpClient.requestQuests();
        }
        GpQuestsS2C q = GpClient.quests();
        int serial = GpClient.questsSerial();
        // A changed serial marks a new quests payload; its notice replaces the footer message
        // once, and only when non-empty.
        if (serial != questsNotice) {
            questsNotice = serial;
            if (q != null && !q.notice.getString().isEmpty()) {
                notice = q.notice;
                noticeGood = q.good;
                noticeAt = nowMs;
            }
        }
        // Checked in order: quests service, loading, feature flag 1, then flag 2 or an empty list,
        // each with its own empty state.
        if (!GpClient.available()) {
            emptyState(g, x, y, w, h,
                    Component.m_237115_("evsatec.quest.ui.unavailable"), Component.m_237119_());
            return;
        }
        if (q == null) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.quest.ui.loading"),
                    x + w / 2, y + h / 2 - 4, 0xFF8A8AA0);
            return;
        }
        if (!q.has(1)) {
            emptyState(g, x, y, w, h,
                    Component.m_237115_("evsatec.quest.ui.disabled"), Component.m_237119_());
            return;
        }
        if (!q.has(2) || q.quests.isEmpty()) {
            emptyState(g, x, y, w, h,
                    Component.m_237115_("evsatec.diplomacy.ui.not_on_planet"),
                    Component.m_237115_("evsatec.quest.ui.land"));
            return;
        }

        // questsLeft returns milliseconds, divided here to whole seconds for clock.
        long left = GpClient.questsLeft(q.resetMs);
        GalaxyUi.clipped(g,
                Component.m_237110_("evsatec.quest.ui.head", new Object[]{q.planetName, clock((int) (left / 1000))}),
                x, y + 3, w, 0xFF8A8AA0);

        int listY = y + 15;
        int footH = 24;
        // The list leaves 24 pixels at the bottom for the bonus and explanation lines.
        int listH = h - 15 - footH;
        questScroll.setContent(q.quests.size() * QUEST_ROW, listH);
        int off = questScroll.offset();
        g.m_280588_(x, listY, x + w, listY + listH);
        ui.clip(listY, listY + listH);
        try {
            for (int i = 0; i < q.quests.size(); i++) {
                int ry = listY + i * QUEST_ROW - off;
                if (ry + QUEST_ROW < listY || ry > listY + listH) continue;
                questRow(g, q.quests.get(i), x, ry, w - 4, mx, my);
            }
        } finally {
            ui.unclip();
            g.m_280618_();
        }
        questScroll.drawBar(g, x + w - 2, listY, listH);

        // Footer: bonus reputation and an explanation line.
        int fy = y + h - footH + 2;
        // The bonus line is drawn only when bonusRep is positive; the explanation line is always
        // drawn.
        if (q.bonusRep > 0) {
            GalaxyUi.clipped(g,
                    Component.m_237110_("evsatec.quest.ui.bonus", new Object[]{q.bonusRep}),
                    x, fy, w, 0xFF7CFC72);
        }
        GalaxyUi.clipped(g, Component.m_237115_("evsatec.quest.ui.why"),
                x, fy + 11, w, 0xFF5A5A70);
    }

    /**
     * Quest rows are taller than ROW to fit the reward line; the render loop, culling and the
     * wheel step all use this value.
     */
    private static final int QUEST_ROW = 34;

    private void questRow(GuiGraphics g, GpQuestsS2C.Quest q,
                          int x, int ry, int rowW, int mx, int my) {
        Font font = GalaxyUi.font();
        // Type 0 is a delivery; type 1 uses the hunt title; any other type uses the trade title
        // with the amount formatted in full.
        boolean deliver = q.type() == 0;
        boolean hover = ui.over(mx, my, x, ry, rowW, QUEST_ROW - 2);
        GalaxyUi.card(g, x, ry, rowW, QUEST_ROW - 2, hover ? 0xD0242438 : 0xC0181826,
                q.complete() ? 0x607CFC72 : 0x407FE0FF);

        ItemStack icon = deliver ? DiplomacyClient.stack(q.item())
                : new ItemStack(q.type() == 1
                ? Items.f_42383_ : Items.f_42616_);
        ui.item(g, icon, x + 5, ry + 8, mx, my);

        int btnW = 62;
        int nameX = x + 26;
        int rightX = x + rowW - btnW - 6;
        Component title = deliver
                ? Component.m_237110_("evsatec.quest.type.deliver", new Object[]{q.amount(), icon.m_41786_()})
                : q.type() == 1
                ? Component.m_237110_("evsatec.quest.type.hunt", new Object[]{q.amount()})
                : Component.m_237110_("evsatec.quest.type.trade", new Object[]{Numbers.full(q.amount())});
        GalaxyUi.clipped(g, title, nameX, ry + 3, rightX - nameX - 4,
                q.complete() ? 0xFF7CFC72 : 0xFFF2F2F7);

        // Progress bar.
        float p = q.amount() <= 0 ? 1f : Math.min(1f, (float) q.done() / q.amount());
        // The bar takes the space left after 70 pixels for the count text, held between 30 and
        // 120.
        int barW = Math.max(30, Math.min(120, rightX - nameX - 70));
        GalaxyUi.bar(g, nameX, ry + 15, barW, 5, p, 0xFF7FE0FF, 0xFF7CFC72);
        // The count text caps done at amount, so 12 of 10 reads "10 / 10".
        g.m_280056_(font, Numbers.full(Math.min(q.done(), q.amount())) + " / " + Numbers.full(q.amount()),
                nameX + barW + 5, ry + 13, 0xFF8A8AA0, false);
        GalaxyUi.clipped(g,
                Component.m_237110_("evsatec.quest.ui.reward", new Object[]{q.rep(), Numbers.full(q.zeni())}),
                nameX, ry + 22, rightX - nameX - 4, 0xFFFFD54A);

        // Deliver button (bring-it-in quests) / Done marker.
        int bx = x + rowW - btnW - 3;
        // Completed quests show a done marker; only unfinished deliveries get a button, and the
        // other types have none.
        if (q.complete()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.quest.ui.done"),
                    bx + btnW / 2, ry + 12, 0xFF7CFC72);
        } else if (deliver) {
            Minecraft mc = Minecraft.m_91087_();
            Item item = DiplomacyClient.item(q.item());
            int have = mc.f_91074_ != null && item != Items.f_41852_ ? mc.f_91074_.m_150109_().m_18947_(item) : 0;
            ui.button(g, bx, ry + 8, btnW, 16,
                    Component.m_237110_("evsatec.quest.ui.deliver", new Object[]{have}),
                    0xFF7CFC72, have > 0, mx, my, () -> {
                        // Resetting questsAskedAt here means the next poll comes a full 5 s after
                        // the delivery.
                        GpClient.send((byte) 6, q.id(), "");
                        questsAskedAt = System.currentTimeMillis();
                    });
        }
    }

    // === standings tab ===

    private void renderStandings(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        DiplomacyViewS2C d = data;
        int listY = y;
        // War panel on top when at war.
        DiplomacyViewS2C.War war = d.war;
        if (war != null) {
            // The war panel takes half the height plus 10, capped at 104: h 150 gives 85 and h 200
            // gives 104.
            int wh = Math.min(104, h / 2 + 10);
            renderWar(g, war, x, y, w, wh, mx, my);
            listY = y + wh + 4;
        }
        int listH = y + h - listY;
        List<DiplomacyViewS2C.Row> rows = d.standings;
        if (rows.isEmpty()) {
            emptyState(g, x, listY, w, listH,
                    Component.m_237115_("evsatec.diplomacy.ui.no_standings"),
                    Component.m_237115_("evsatec.diplomacy.ui.no_standings_hint"));
            return;
        }
        // Must stay equal to the 24 used for this tab in m_6050_ so one wheel step moves one row.
        int row = 24;
        standScroll.setContent(rows.size() * row, listH);
        int off = standScroll.offset();
        g.m_280588_(x, listY, x + w, listY + listH);
        ui.clip(listY, listY + listH);
        try {
            for (int i = 0; i < rows.size(); i++) {
                int ry = listY + i * row - off;
                if (ry + row < listY || ry > listY + listH) continue;
                standingRow(g, rows.get(i), x, ry, w - 4, row, mx, my);
            }
        } finally {
            ui.unclip();
            g.m_280618_();
        }
        standScroll.drawBar(g, x + w - 2, listY, listH);
    }

    private void standingRow(GuiGraphics g, DiplomacyViewS2C.Row r, int x, int ry, int rowW, int rowH,
                             int mx, int my) {
        Font font = GalaxyUi.font();
        DiplomacyViewS2C d = data;
        int rc = rankColor(r.rank());
        boolean hover = ui.over(mx, my, x, ry, rowW, rowH - 2);
        // The planet the player is on gets a brighter background and a stronger border than
        // hovered rows.
        GalaxyUi.card(g, x, ry, rowW, rowH - 2,
                r.here() ? 0xD02A2A44 : (hover ? 0xD0242438 : 0xC0181826),
                GalaxyColors.fade(rc, r.here() ? 0.9f : 0.4f));
        g.m_280509_(x + 1, ry + 1, x + 3, ry + rowH - 3, rc);

        // The name and type column takes 38% of the row width.
        int nameW = (int) (rowW * 0.38f);
        MutableComponent name = r.name().m_6881_();
        if (r.here()) name = name.m_7220_(Component.m_237113_(" ◆").m_130940_(ChatFormatting.GREEN));
        GalaxyUi.clipped(g, name, x + 7, ry + 3, nameW, 0xFFF2F2F7);
        MutableComponent sub = typeName(r.typeKey())
                .m_7220_(Component.m_237113_(" · " + "★".repeat(Math.max(1, Math.min(5, r.tier())))));
        GalaxyUi.clipped(g, sub, x + 7, ry + 12, nameW, 0xFF5A5A70);

        int rx = x + 10 + nameW;
        int pillW = GalaxyUi.pill(g, rankName(r.rank()), rx, ry + 5, 0xC0101018, rc);
        // The bar starts after the rank pill, leaving at least 70 pixels for it so bars line up
        // across rows.
        int bx = rx + Math.max(pillW, 70) + 6;
        int stateW = 70;
        // The bar keeps at least 20 pixels even when the row is too narrow for everything.
        int bw = Math.max(20, x + rowW - stateW - 6 - bx);
        int lo = d.thresholds[Math.max(0, Math.min(7, r.rank()))];
        int hi = r.rank() >= 7 ? d.maxRep : d.thresholds[r.rank() + 1];
        float p = hi <= lo ? 1f : (float) (r.rep() - lo) / (hi - lo);
        GalaxyUi.bar(g, bx, ry + 4, bw, 6, p, GalaxyColors.fade(rc, 0.7f), rc);
        // Below rank 7 the text shows the next threshold, as in "1,000 / 1,500"; at rank 7 only
        // the reputation.
        Component val = Component.m_237113_(Numbers.full(r.rep()) + (r.rank() < 7 ? " / " + Numbers.full(hi) : ""));
        g.m_280614_(font, val, bx, ry + 12, 0xFF8A8AA0, true);

        // Being at war takes precedence over state 1 or 2; any other state leaves the column
        // empty.
        Component state = r.atWar()
                ? Component.m_237115_("evsatec.diplomacy.ui.state_war").m_130940_(ChatFormatting.RED)
                : r.state() == 1
                ? Component.m_237115_("evsatec.diplomacy.ui.state_occupied").m_130940_(ChatFormatting.GOLD)
                : r.state() == 2
                ? Component.m_237115_("evsatec.diplomacy.ui.state_gone").m_130940_(ChatFormatting.DARK_RED)
                : Component.m_237119_();
        GalaxyUi.clipped(g, state, x + rowW - stateW, ry + 7, stateW - 4, 0xFFF2F2F7);
    }

    private void emptyState(GuiGraphics g, int x, int y, int w, int h, Component title, Component hint) {
        GalaxyUi.card(g, x, y, w, h, 0x80101018, 0x30FFFFFF);
        // The title sits 12 pixels above the middle and the hint is wrapped into at most 320
        // pixels beneath it.
        int cy = y + h / 2 - 12;
        GalaxyUi.centered(g, GalaxyUi.bold(title), x + w / 2, cy, 0xFFF2F2F7);
        int hw = Math.min(w - 20, 320);
        GalaxyUi.wrapped(g, hint, x + (w - hw) / 2, cy + 14, hw, 0xFF8A8AA0);
    }

    // === input ===

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button goes to ui.click; a click it handles is not passed on.
        if (button == 0 && ui.click(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The wheel scrolls only the list of the current tab, stepping one row; the planet tab
        // does not consume it.
        return switch (tab) {
            case 1 -> { marketScroll.scroll(delta, ROW); yield true; }
            case 2 -> { offerScroll.scroll(delta, ROW); yield true; }
            case 3 -> { standScroll.scroll(delta, 24); yield true; }
            case TAB_QUESTS -> { questScroll.scroll(delta, QUEST_ROW); yield true; }
            default -> false;
        };
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Keys 1 to 5 select tabs 0 to 4 directly, including quests.
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode < GLFW.GLFW_KEY_1 + TAB_KEYS.length) {
            tab = keyCode - GLFW.GLFW_KEY_1;
            DiplomacyWidgets.playClick();
            return true;
        }
        // Either of the two key bindings closes the screen through m_7379_, so action 1 is still
        // sent.
        if (f_96541_ != null && (f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)
                || DiplomacyClient.KEY.m_90832_(keyCode, scanCode))) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // The server is told about the close before f_96541_ is handed null.
        send((byte) 1, "", 0);
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    @Override
    public boolean m_7043_() { return false; }
}
