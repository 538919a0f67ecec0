/*
 * Draws a scrollable summary of the current WorkSummaryS2C snapshot and rebuilds it from scratch
 * on every frame. The init method sizes and centres the panel. The render method lays the body out
 * top to bottom by advancing a running y cursor, clipped to the viewport between header and footer
 * and shifted by the scroll offset. It then passes the measured content height back to the scroll
 * helper for the next frame. Buttons and tabs are handed to WorkWidgets with their click callbacks
 * during each render, between ui.begin and ui.end, and left clicks are resolved through ui.click.
 * The update and showNotice methods swap the data or start a fading toast without reopening the
 * screen.
 */
package com.evsatec.client.work;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;
import com.evsatec.work.net.BoostView;
import com.evsatec.work.net.WorkSummaryS2C;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/** Full-detail panel: rank, level progress, zeni, perks, contracts completed,
 *  titles wallet, all active boosts, every unlock. */
public class WorkSummaryScreen extends Screen {

    /**
     * Toast lifetime, of which the last 500 ms is a linear fade, so the notice stays fully opaque
     * until 3000 ms.
     */
    private static final long NOTICE_MS = 3500L;
    private static final int HOW_LINES = 6; // evsatec.work.ui.how1..how6

    /**
     * Not final so update can swap in a new snapshot; render reads it into a local once, so one
     * frame draws from a single snapshot.
     */
    private WorkSummaryS2C data;
    private final WorkWidgets ui = new WorkWidgets();
    private final WorkWidgets.Scroll scroll = new WorkWidgets.Scroll();

    /**
     * Toast state set by showNotice; a null notice means nothing is shown.
     */
    private Component notice;
    private boolean noticeGood;
    private long noticeAt;

    /**
     * Panel rectangle computed in init from the screen size and read by render and its helpers.
     */
    private int px, py, pw, ph;

    public WorkSummaryScreen(WorkSummaryS2C data) {
        super(Component.m_237115_("evsatec.work.ui.summary_title"));
        this.data = data;
    }

    /**
     * The next frame draws the new snapshot; the scroll offset is kept.
     */
    void update(WorkSummaryS2C d) { this.data = d; }

    void showNotice(Component text, boolean good) {
        this.notice = text;
        this.noticeGood = good;
        // Each call restarts the full 3500 ms timer.
        this.noticeAt = System.currentTimeMillis();
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 340x290 and keeps a 6 px margin per side on smaller screens; for
        // example, a screen width of 300 gives pw 288 and px 6.
        pw = Math.min(f_96543_ - 12, 340);
        ph = Math.min(f_96544_ - 12, 290);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        ui.begin();
        GalaxyUi.dim(g, f_96543_, f_96544_);
        Font font = f_96547_;
        WorkSummaryS2C d = data;

        int x = px, y = py, w = pw, h = ph;
        GalaxyUi.titledPanel(g, x, y, w, h, f_96539_);
        ui.button(g, x + w - 14, y + 4, 11, 11, Component.m_237113_("×"), 0xFF8A8AA0, true,
                mouseX, mouseY, this::m_7379_);

        // Scrollable body viewport.
        int headerH = 22, footerH = 22;
        int scrollTop = y + headerH;
        int scrollBot = y + h - footerH;
        int cx = x + 10, cw = w - 20;
        int off = scroll.offset();
        // Content starts 2 px below the viewport top and moves up by the offset, so offset 30 puts
        // the first row 28 px above scrollTop, where the scissor hides it.
        int cyStart = scrollTop + 2 - off;
        g.m_280588_(x + 1, scrollTop, x + w - 1, scrollBot);
        // The widget helper gets the same vertical bounds as the scissor.
        ui.clip(scrollTop, scrollBot);
        int cy = cyStart;
        // The finally block releases the scissor and widget clip even if drawing throws; otherwise
        // the footer would be drawn clipped.
        try {
            // Forces full alpha onto the sent RGB value, so a colour with a zero alpha byte still
            // shows.
            int rankColor = 0xFF000000 | (d.rankColor & 0xFFFFFF);

            // Rank + level
            MutableComponent rank = GalaxyUi.bold(WorkText.rank(d.rankKey));
            // The rank is drawn at 1.4x by translating, then scaling the pose; popping in finally
            // restores the matrix for all later drawing.
            g.m_280168_().m_85836_();
            try {
                g.m_280168_().m_252880_(cx, cy, 0);
                g.m_280168_().m_85841_(1.4F, 1.4F, 1.0F);
                g.m_280614_(font, rank, 0, 0, rankColor, true);
            } finally {
                g.m_280168_().m_85849_();
            }
            Component lv = Component.m_237110_("evsatec.work.ui.level_of", d.level, d.maxLevel);
            g.m_280614_(font, lv, cx + cw - font.m_92852_(lv), cy + 2,
                    0xFF8A8AA0, false);
            cy += 16;

            // The fraction is clamped to 1. An xpNeed of zero or less means max level, shows a
            // full bar and avoids dividing by zero; for example, xp 150 of 600 gives 0.25.
            float p = d.xpNeed <= 0 ? 1f : Math.min(1f, (float) d.xp / d.xpNeed);
            GalaxyUi.bar(g, cx, cy, cw, 7, p, rankColor, 0xFFFFFFFF);
            cy += 9;
            Component xpLine = d.xpNeed <= 0
                    ? Component.m_237115_("evsatec.work.ui.max_level")
                    : Component.m_237110_("evsatec.work.ui.xp_line",
                            WorkText.zeni(d.xp), WorkText.zeni(d.xpNeed));
            g.m_280614_(font, xpLine, cx, cy, 0xFF8A8AA0, false);
            cy += 12;

            // Zeni hero card
            GalaxyUi.card(g, cx, cy, cw, 24, 0xC0181826, 0x60FFD54A);
            GalaxyUi.coin(g, cx + 6, cy + 8);
            Component zeni = GalaxyUi.bold(Component.m_237113_(WorkText.zeni(d.zeni) + " Zeni"));
            g.m_280168_().m_85836_();
            try {
                g.m_280168_().m_252880_(cx + 18, cy + 7, 0);
                g.m_280168_().m_85841_(1.25F, 1.25F, 1.0F);
                g.m_280614_(font, zeni, 0, 0, 0xFFFFD54A, true);
            } finally {
                g.m_280168_().m_85849_();
            }
            Component earned = Component.m_237110_("evsatec.work.ui.earned", WorkText.zeni(d.earned));
            int ew = font.m_92852_(earned);
            // The earned line is drawn only when it is narrower than half the card, so it cannot
            // run into the enlarged zeni amount.
            if (ew < cw / 2) {
                g.m_280614_(font, earned, cx + cw - ew - 6, cy + 8, 0xFF5A5A70, false);
            }
            cy += 28;

            // Perks
            cy = section(g, Component.m_237115_("evsatec.work.ui.perks"), cx, cy, cw);
            // GalaxyUi.wrapped returns the height it used, so cy moves past the wrapped text plus
            // a 1 px gap.
            cy += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.work.ui.perks_now",
                            WorkText.pct(d.discount), WorkText.pct(d.sellBonus)),
                    cx, cy, cw, 0xFFF2F2F7) + 1;
            // A next level of zero or less means there is nothing further, so the line is skipped.
            if (d.nextPerkLevel > 0) {
                cy += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.work.ui.perks_next",
                                d.nextPerkLevel, WorkText.pct(d.nextDiscount),
                                WorkText.pct(d.nextSellBonus)),
                        cx, cy, cw, 0xFF8A8AA0) + 1;
            }
            if (d.nextRankLevel > 0) {
                // The next rank name keeps its own colour through its style; the line colour
                // applies only to the surrounding text.
                MutableComponent next = Component.m_237110_("evsatec.work.ui.next_rank",
                        WorkText.rank(d.nextRankKey).m_130938_(
                                s -> s.m_178520_(d.nextRankColor & 0xFFFFFF)),
                        d.nextRankLevel);
                cy += GalaxyUi.wrapped(g, next, cx, cy, cw, 0xFF8A8AA0) + 1;
            }
            cy += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.work.ui.contracts_done", d.contractsDone),
                    cx, cy, cw, 0xFF8A8AA0) + 3;

            // Active boosts (all of them).
            if (!d.boosts.isEmpty()) {
                cy = section(g, Component.m_237115_("evsatec.work.ui.active_boosts"), cx, cy, cw);
                for (BoostView bv : d.boosts) {
                    int left = WorkClient.boostSecondsLeft(bv.secondsLeft());
                    Component line = Component.m_237110_("evsatec.work.ui.boost_line",
                            WorkText.boostName(bv.type()), WorkText.pct(bv.bonus()),
                            WorkText.time(left));
                    g.m_280614_(font, line, cx, cy, ZeniHud.boostColor(bv.type()), false);
                    cy += 10;
                }
                cy += 3;
            }

            // Unlocks
            if (!d.unlocks.isEmpty()) {
                cy = section(g, Component.m_237115_("evsatec.work.ui.unlocks"), cx, cy, cw);
                for (WorkSummaryS2C.Unlock u : d.unlocks) {
                    ItemStack icon = WorkText.stack(u.icon(), 1);
                    // An unknown icon id yields an empty stack and no icon, but the name still
                    // starts 20 px in.
                    if (!icon.m_41619_()) ui.item(g, icon, cx, cy - 1, mouseX, mouseY);
                    Component lvl = Component.m_237110_("evsatec.work.ui.need_level", u.level());
                    int lw = font.m_92852_(lvl);
                    // A shop name starting with $ is resolved as an offer id with no offer list,
                    // so it falls back to the offer lang key or the raw id. Contracts pass an
                    // empty id and rely on the name.
                    Component name = "shop".equals(u.kind())
                            ? Component.m_237110_("evsatec.work.ui.unlock_shop",
                                    u.name().startsWith("$")
                                            ? WorkText.noticeArg(u.name(), null)
                                            : WorkText.of(u.name()))
                            : Component.m_237110_("evsatec.work.ui.unlock_contract",
                                    WorkText.contractName("", u.name()));
                    // The name width leaves room for the 20 px icon column, the right-aligned
                    // level text and a 4 px gap.
                    GalaxyUi.clipped(g, name, cx + 20, cy + 3, cw - 24 - lw, 0xFFF2F2F7);
                    g.m_280614_(font, lvl, cx + cw - lw, cy + 3, 0xFFFFD54A, false);
                    cy += 18;
                }
                cy += 2;
            }

            // Titles wallet — click to equip.
            cy = section(g, Component.m_237115_("evsatec.work.ui.titles"), cx, cy, cw);
            if (d.titles.isEmpty()) {
                cy += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.work.ui.no_titles"),
                        cx, cy, cw, 0xFF5A5A70) + 3;
            } else {
                int tx = cx;
                for (String t : d.titles) {
                    boolean active = t.equals(d.activeTitle);
                    Component label = WorkText.title(t);
                    // The tab width is the text width plus 10 px padding, capped at the body
                    // width.
                    int tw = Math.min(cw, font.m_92852_(label) + 10);
                    // Wraps to a new 16 px row when the tab would pass the right edge, but never
                    // for the first tab of a row. For example, with cw 320 and two 150 px tabs,
                    // the second ends at cx+303 and fits, while a third would wrap.
                    if (tx + tw > cx + cw && tx > cx) {
                        tx = cx;
                        cy += 16;
                    }
                    ui.tab(g, tx, cy, tw, 14, label, active, mouseX, mouseY,
                            () -> WorkClient.send((byte) 6, -1, "", t, 0));
                    tx += tw + 3;
                }
                // Moves past the last 14 px row of tabs plus a gap.
                cy += 18;
                cy += GalaxyUi.wrapped(g,
                        Component.m_237115_("evsatec.work.ui.titles_hint"),
                        cx, cy, cw, 0xFF5A5A70) + 3;
            }

            // How it works
            cy = section(g, Component.m_237115_("evsatec.work.ui.how"), cx, cy, cw);
            for (int i = 1; i <= HOW_LINES; i++) {
                Component line = Component.m_237113_("• ").m_130940_(ChatFormatting.GOLD)
                        .m_7220_(Component.m_237115_("evsatec.work.ui.how" + i)
                                .m_130940_(ChatFormatting.GRAY));
                cy += GalaxyUi.wrapped(g, line, cx, cy, cw, 0xFFF2F2F7) + 1;
            }
        } finally {
            ui.unclip();
            g.m_280618_();
        }
        // Bottom padding, counted in the content height so the last line can scroll fully into
        // view.
        cy += 4;

        // Undoing the offset gives the unscrolled content height, which is paired with the
        // viewport height for the next frame's scroll range.
        scroll.setContent(cy + off - scrollTop, scrollBot - scrollTop);
        scroll.drawBar(g, x + w - 4, scrollTop, scrollBot - scrollTop);

        // Footer: open contracts, move HUD, toggle HUD, close.
        int by = y + h - footerH + 4;
        // The four buttons share the inner width minus three 3 px gaps, clamped to 50..90; a 340
        // px panel gives (340-29)/4 = 77.
        int bw = Math.max(50, Math.min(90, (w - 20 - 9) / 4));
        int bx = x + 10;
        // Fetched once per frame; the toggle flips and saves it, and the label reads the new state
        // on the next frame.
        WorkClientConfig.Data cfg = WorkClientConfig.get();
        ui.button(g, bx, by, bw, 15, Component.m_237115_("evsatec.work.ui.view_contracts"),
                0xFFFFB84D, true, mouseX, mouseY,
                () -> WorkClient.send((byte) 5, -1, "", "contracts", 0));
        bx += bw + 3;
        ui.button(g, bx, by, bw, 15, Component.m_237115_("evsatec.work.ui.hud_move"),
                0xFF8A8AA0, true, mouseX, mouseY,
                () -> {
                    // Passes this screen to the HUD editor.
                    if (f_96541_ != null) f_96541_.m_91152_(new HudEditScreen(this));
                });
        bx += bw + 3;
        ui.button(g, bx, by, bw, 15,
                Component.m_237115_(cfg.hud ? "evsatec.work.ui.hud_hide" : "evsatec.work.ui.hud_show"),
                0xFF8A8AA0, true, mouseX, mouseY, () -> {
                    cfg.hud = !cfg.hud;
                    WorkClientConfig.save();
                });
        bx += bw + 3;
        // The last button takes whatever width remains up to the right margin.
        ui.button(g, bx, by, x + w - 10 - bx, 15, Component.m_237115_("evsatec.work.ui.close"),
                0xFF8A8AA0, true, mouseX, mouseY, this::m_7379_);

        // Notice toast above the footer, fading out.
        long since = System.currentTimeMillis() - noticeAt;
        if (notice != null && since < NOTICE_MS) {
            // The alpha factor falls from 1 to 0 over the final 500 ms; at since 3250 it is
            // (3500-3250)/500 = 0.5.
            int color = GalaxyColors.fade(noticeGood ? 0xFF7CFC72 : 0xFFFF5A5A,
                    since > NOTICE_MS - 500 ? (NOTICE_MS - since) / 500f : 1f);
            GalaxyUi.centered(g, notice, x + w / 2, by - 11, color);
        }

        // ui.end runs after everything else is drawn, closing the ui.begin at the top of the
        // frame.
        super.m_88315_(g, mouseX, mouseY, partial);
        ui.end(g, mouseX, mouseY);
    }

    /** Draws a section header with a trailing rule. Returns the y below it. */
    private int section(GuiGraphics g, Component title, int x, int y, int w) {
        // The rule starts 6 px after the title; the fixed 12 px step assumes the title fits on one
        // line.
        Component t = GalaxyUi.medium(title);
        g.m_280614_(f_96547_, t, x, y, 0xFFFFB84D, true);
        int tw = f_96547_.m_92852_(t);
        GalaxyUi.separator(g, x + tw + 6, x + w, y + 4, 0x50FFD86B);
        return y + 12;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Only left clicks reach the custom widgets, and a hit consumes the event.
        if (button == 0 && ui.click(mx, my)) return true;
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Every wheel event goes to the scroll helper with a step of 18 and is consumed, wherever
        // the cursor is.
        scroll.scroll(delta, 18);
        return true;
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the panel is open.
        return false;
    }
}
