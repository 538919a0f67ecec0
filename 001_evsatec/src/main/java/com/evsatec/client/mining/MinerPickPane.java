/*
 * Draws the pick tab from a MinerDataS2C.Pick snapshot and turns its buttons into
 * MinerScreen.action requests. render shows the buy card when state is 0. Otherwise it lays out
 * the held-pick card and the upgrade card, side by side on wide areas or stacked on narrow ones,
 * inside a clipped and scrolled region. Each frame measures the cards' bottom edges into contentH,
 * which the next frame hands to the scroller, so scroll limits follow layout one frame late. The
 * display stack, which also supplies the tier, is cached per level.
 */
package com.evsatec.client.mining;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.mining.MiningItems;
import com.evsatec.mining.SpacePickaxeItem;
import com.evsatec.mining.net.MinerDataS2C;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Pick tab: current pick card plus an upgrade card (or the "buy one" card without a pick). */
final class MinerPickPane {
    /**
     * Owner screen; it is asked for readOnly and used to send actions.
     */
    private final MinerScreen screen;
    private final MiningWidgets.Scroll scroll = new MiningWidgets.Scroll();
    /**
     * Height of the last drawn content; it starts at 160 until the first frame measures it.
     */
    private int contentH = 160;
    private ItemStack shown = ItemStack.f_41583_;
    /**
     * Level the cached stack was built for. The initial -1 forces a build on the first frame.
     */
    private int shownLevel = -1;

    MinerPickPane(MinerScreen screen) {
        this.screen = screen;
    }

    /**
     * Always consumes the wheel event and passes 16 with the delta.
     */
    boolean scrolled(double delta) {
        scroll.scroll(delta, 16);
        return true;
    }

    void render(GuiGraphics g, MinerDataS2C data, int x, int y, int w, int h,
                int mx, int my, MiningWidgets ui) {
        MinerDataS2C.Pick p = data.pick;
        // State 0 means no pick. The buy card is drawn unscrolled, so the scroll state is left as
        // it was.
        if (p.state() == 0) {
            renderNone(g, data, x, y, w, h, mx, my, ui);
            return;
        }
        // The displayed tool stack is rebuilt only when the level changes.
        if (shownLevel != p.level()) {
            shownLevel = p.level();
            shown = new ItemStack(MiningItems.SPACE_PICKAXE.get());
            // The level is raised to at least 1, so a level-0 snapshot still shows a level-1 pick.
            SpacePickaxeItem.setLevel(shown, Math.max(1, p.level()));
        }
        // Uses the content height measured in the previous frame.
        scroll.setContent(contentH, h);
        int off = scroll.offset();
        boolean wide = w >= 300;
        int cw = w - 4;
        // The wide layout gives the left card two fifths of the width, at least 120 px. For w 440:
        // cw 436, leftW 174, rightX x + 180, rightW 256. The narrow layout stacks both cards at
        // full width.
        int leftW = wide ? Math.max(120, cw * 2 / 5) : cw;
        int rightX = wide ? x + leftW + 6 : x;
        int rightW = wide ? cw - leftW - 6 : cw;
        // The scissor and ui.clip cover the same band, and the finally block pops both even if
        // drawing throws.
        g.m_280588_(x, y, x + w, y + h);
        ui.clip(y, y + h);
        try {
            int top = y - off;
            int leftEnd = leftCard(g, p, x, top, leftW, mx, my, ui);
            // In the stacked layout the right card starts 4 px below the left card's bottom edge.
            int rightEnd = rightCard(g, data, p, rightX, wide ? top : leftEnd + 4,
                    rightW, mx, my, ui);
            // Adding off back converts screen coordinates into content height: with off 20 and a
            // bottom edge at y + 230, contentH is 250.
            contentH = Math.max(leftEnd, rightEnd) + off - y;
        } finally {
            ui.unclip();
            g.m_280618_();
        }
        scroll.drawBar(g, x + w - 2, y, h);
    }

    /** The held pick: icon, tier, level and the level track; returns the card's bottom edge. */
    private int leftCard(GuiGraphics g, MinerDataS2C.Pick p, int x, int y, int w,
                         int mx, int my, MiningWidgets ui) {
        GalaxyUi.font();
        // The tier comes from the cached stack and is clamped to 0..3 to choose the accent colour;
        // 0 gets grey.
        int tier = Math.min(3, Math.max(0, SpacePickaxeItem.tier(shown)));
        int tierColor = switch (tier) {
            case 1 -> 0xFF5BB8FF;
            case 2 -> 0xFFC68CFF;
            case 3 -> 0xFFFFC94A;
            default -> 0xFFB0B0C0;
        };
        int h = 92;
        GalaxyUi.card(g, x, y, w, h, 0xC0181826, GalaxyColors.fade(tierColor, 0.6f));

        // Big frame + the real item (its enchantment glint included).
        int ix = x + w / 2 - 16;
        int iy = y + 6;
        GalaxyUi.card(g, ix - 3, iy - 3, 38, 38, 0xC0101018, GalaxyColors.fade(tierColor, 0.5f));
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(ix, iy, 0);
            g.m_280168_().m_85841_(2f, 2f, 1f);
            g.m_280480_(shown, 0, 0);
        } finally {
            g.m_280168_().m_85849_();
        }
        if (ui.over(mx, my, ix, iy, 32, 32)) ui.tooltip(shown);

        GalaxyUi.centered(g, GalaxyUi.bold(Component.m_237110_("evsatec.mining.ui.pick_level",
                p.level(), p.maxLevel())), x + w / 2, y + 46, tierColor);

        // One pip per level, the reached ones lit.
        int dots = Math.max(1, p.maxLevel());
        int dw = Math.max(3, Math.min(8, (w - 16) / dots - 2));
        int tw = dots * (dw + 2) - 2;
        int dx = x + (w - tw) / 2;
        for (int i = 0; i < dots; i++) {
            int c = i < p.level() ? tierColor : 0x40FFFFFF;
            g.m_280509_(dx + i * (dw + 2), y + 58, dx + i * (dw + 2) + dw, y + 61, c);
        }

        Component status;
        int statusColor;
        // Priority order is state 3, then state 2, then worn, then a non-empty owner name, then
        // the hand note; only the first match is shown.
        if (p.state() == 3) {
            status = Component.m_237115_("evsatec.mining.ui.pick_obsolete");
            statusColor = 0xFFFF5A5A;
        } else if (p.state() == 2) {
            status = Component.m_237115_("evsatec.mining.ui.pick_not_owner");
            statusColor = 0xFFFF5A5A;
        } else if (p.worn()) {
            status = Component.m_237115_("evsatec.mining.ui.pick_worn");
            statusColor = 0xFFFFD54A;
        } else if (!p.ownerName().isEmpty()) {
            status = Component.m_237110_("evsatec.mining.ui.pick_owner", p.ownerName());
            statusColor = 0xFF8A8AA0;
        } else {
            status = Component.m_237115_("evsatec.mining.ui.pick_hand");
            statusColor = 0xFF8A8AA0;
        }
        int sh = GalaxyUi.wrapped(g, status, x + 6, y + 66, w - 12, statusColor);
        // The card grows past its fixed 92 px when the wrapped status needs more room.
        return y + Math.max(h, 66 + sh + 4);
    }

    /** Upgrade preview (or maxed note) plus the cost list and the upgrade button; returns the bottom edge. */
    private int rightCard(GuiGraphics g, MinerDataS2C data, MinerDataS2C.Pick p,
                          int x, int y, int w, int mx, int my, MiningWidgets ui) {
        Font f = GalaxyUi.font();
        boolean maxed = p.maxed();
        // When maxed, next equals the current level, so the flag and outside rows show no change.
        int next = maxed ? p.level() : p.level() + 1;

        // Each cost line takes 18 px, and 40 more covers the mining-level and Zeni rows; for
        // example, 3 costs give 94 px and a 194 px card.
        int costRows = maxed ? 0 : (40 + 18 * p.cost().size());
        int h = 100 + costRows;
        GalaxyUi.card(g, x, y, w, h, 0xC0181826,
                maxed ? 0x60FFC94A : 0x40FFB84D);

        Component title = maxed
                ? Component.m_237115_("evsatec.mining.ui.pick_title_max")
                : Component.m_237110_("evsatec.mining.ui.pick_title_next", next);
        g.m_280614_(f, GalaxyUi.bold(title), x + 6, y + 4, 0xFFFFB84D, true);

        int ry = y + 17;
        int rx = x + w - 6;
        // stat rows: label, current value, arrow to the next level when not maxed
        ry = statRow(g, f, Component.m_237115_("evsatec.mining.ui.stat_speed"),
                MiningText.num(p.speedNow()), maxed ? null : MiningText.num(p.speedNext()), x + 6, rx, ry);
        ry = statRow(g, f, Component.m_237115_("evsatec.mining.ui.stat_fortune"),
                "+" + MiningText.pct(p.fortuneNow()),
                maxed ? null : "+" + MiningText.pct(p.fortuneNext()), x + 6, rx, ry);
        ry = flagRow(g, f, Component.m_237115_("evsatec.mining.ui.stat_auto"), p.level(), next, p.autoLevel(), x + 6, rx, ry);
        ry = flagRow(g, f, Component.m_237115_("evsatec.mining.ui.stat_area"), p.level(), next, p.areaLevel(), x + 6, rx, ry);

        // Outside tier is its own row: it switches from iron to diamond at the diamond level.
        Component outside = Component.m_237115_(p.level() >= p.diamondLevel()
                ? "evsatec.mining.ui.outside_diamond" : "evsatec.mining.ui.outside_iron");
        Component outsideNext = Component.m_237115_(next >= p.diamondLevel()
                ? "evsatec.mining.ui.outside_diamond" : "evsatec.mining.ui.outside_iron");
        g.m_280614_(f, Component.m_237115_("evsatec.mining.ui.stat_outside"),
                x + 6, ry, 0xFF8A8AA0, false);
        // The arrow appears, in green, only when this upgrade crosses diamondLevel; otherwise only
        // the current tier shows.
        Component ov = (!maxed && p.level() < p.diamondLevel() && next >= p.diamondLevel())
                ? Component.m_237119_().m_7220_(outside).m_130946_(" → ").m_7220_(outsideNext)
                : outside;
        int ow = f.m_92852_(ov);
        g.m_280614_(f, ov, rx - ow, ry,
                next >= p.diamondLevel() && p.level() < p.diamondLevel() ? 0xFF7CFC72 : 0xFFF2F2F7, false);
        // 11 px for the row, then 4 px of spacing before the separator or button.
        ry += 11;
        ry += 4;

        if (!maxed) {
            GalaxyUi.separator(g, x + 6, x + w - 6, ry, 0x40FFFFFF);
            ry += 4;
            // mining level the next pick demands
            boolean okLevel = data.job.level() >= p.needMiningLevel();
            g.m_280614_(f, Component.m_237110_("evsatec.mining.ui.need_mining_level",
                    p.needMiningLevel()), x + 6, ry + 4, okLevel ? 0xFF7CFC72 : 0xFFFF5A5A, false);
            ry += 18;
            // Zeni
            boolean okZeni = data.zeni >= p.costZeni();
            GalaxyUi.coin(g, x + 10, ry + 4);
            g.m_280614_(f, Component.m_237115_("evsatec.mining.ui.zeni"), x + 26, ry + 4,
                    0xFFF2F2F7, false);
            Component zt = Component.m_237113_(Numbers.compact(data.zeni) + " / "
                    + Numbers.compact(p.costZeni()));
            g.m_280614_(f, zt, rx - f.m_92852_(zt), ry + 4, okZeni ? 0xFF7CFC72 : 0xFFFF5A5A, false);
            ry += 18;
            // Each item name is clipped to leave room for the right-aligned count. The colour
            // follows the packet's enough flag, not a comparison of have and need.
            for (MinerDataS2C.Cost c : p.cost()) {
                ItemStack icon = MiningText.stack(c.item(), 1);
                ui.item(g, icon, x + 6, ry, mx, my);
                Component ct = Component.m_237113_(Numbers.compact(c.have()) + " / "
                        + Numbers.compact(c.need()));
                int cw2 = f.m_92852_(ct);
                GalaxyUi.clipped(g, MiningText.itemName(c.item()), x + 26, ry + 4,
                        w - 36 - cw2, 0xFFF2F2F7);
                g.m_280614_(f, ct, rx - cw2, ry + 4,
                        c.enough() ? 0xFF7CFC72 : 0xFFFF5A5A, false);
                ry += 18;
            }
        }

        // The upgrade button, greyed out when maxed, blocked or read-only.
        boolean can = !maxed && p.blockKey().isEmpty() && !screen.readOnly();
        int bw = Math.min(110, w - 12);
        Component label = maxed ? Component.m_237115_("evsatec.mining.ui.pick_maxed_button")
                : Component.m_237115_("evsatec.mining.ui.upgrade");
        // The upgrade request carries the current level, the Zeni cost and MinerDataS2C.costHash
        // of the cost list, i.e. the figures the player saw.
        boolean hover = ui.button(g, x + w - 6 - bw, ry + 2, bw, 16, label,
                0xFFFFB84D, can, mx, my, () -> screen.action((byte) 1,
                        "", p.level(), p.costZeni(), MinerDataS2C.costHash(p.cost())));
        // Shown whenever blockKey is non-empty, clipped beside the button, with the full text as a
        // tooltip while hovering the button.
        if (!can && !p.blockKey().isEmpty()) {
            GalaxyUi.clipped(g, Component.m_237115_(p.blockKey()), x + 6, ry + 6,
                    w - bw - 18, 0xFFFF5A5A);
            if (hover) ui.tooltip(List.of(Component.m_237115_(p.blockKey())));
        }
        ry += 22;
        // Returns the larger of the fixed card height and the drawn rows, so a taller list still
        // extends contentH.
        return Math.max(y + h, ry);
    }

    private int statRow(GuiGraphics g, Font f, Component label, String now, String next,
                        int x, int right, int y) {
        g.m_280614_(f, label, x, y, 0xFF8A8AA0, false);
        // When next is null (maxed) or equals now, only the current value shows, in white; a
        // differing next shows "now → next" in green.
        Component v = (next == null || next.equals(now))
                ? Component.m_237113_(now)
                : Component.m_237113_(now + " → " + next);
        g.m_280614_(f, v, right - f.m_92852_(v), y,
                next == null || next.equals(now) ? 0xFFF2F2F7 : 0xFF7CFC72, false);
        return y + 11;
    }

    /** Whether a per-level flag is on, unlocks with the next level, or from which level it arrives. */
    private int flagRow(GuiGraphics g, Font f, Component label, int level, int next, int need,
                        int x, int right, int y) {
        g.m_280614_(f, label, x, y, 0xFF8A8AA0, false);
        Component v;
        int color;
        // With level 4 and next 5: need 3 shows yes, need 5 shows unlocks, and need 8 shows the
        // from-level text with 8.
        if (level >= need) {
            v = Component.m_237115_("evsatec.mining.ui.yes");
            color = 0xFFF2F2F7;
        } else if (next >= need) {
            v = Component.m_237115_("evsatec.mining.ui.unlocks");
            color = 0xFF7CFC72;
        } else {
            v = Component.m_237110_("evsatec.mining.ui.from_level", need);
            color = 0xFF5A5A70;
        }
        g.m_280614_(f, v, right - f.m_92852_(v), y, color, false);
        return y + 11;
    }

    /** No pick yet: the buy card, plus the reclaim button when the best level reached is at least 2. */
    private void renderNone(GuiGraphics g, MinerDataS2C data, int x, int y, int w, int h,
                            int mx, int my, MiningWidgets ui) {
        MinerDataS2C.Pick p = data.pick;
        // Reclaim is offered only when bestLevel is 2 or more, and the card grows from 74 to 104
        // px for its button and note.
        boolean reclaim = p.bestLevel() >= 2;
        int ch = reclaim ? 104 : 74;
        // Centred vertically, and pinned to the top when the area is shorter than the card.
        int cy = y + Math.max(0, (h - ch) / 2);
        GalaxyUi.card(g, x, cy, w, ch, 0xC0181826, 0x40FFB84D);
        GalaxyUi.centered(g, GalaxyUi.bold(Component.m_237115_("evsatec.mining.ui.no_pick_title")),
                x + w / 2, cy + 6, 0xFFFFB84D);
        int sh = GalaxyUi.wrapped(g, Component.m_237115_("evsatec.mining.ui.no_pick_text"),
                x + 8, cy + 20, w - 16, 0xFF8A8AA0);
        // The buy button follows the wrapped text, and the text height counted here is capped at
        // 30 px.
        int by = cy + 22 + Math.min(30, sh);
        int bw = Math.min(200, w - 16);
        // Enabled only when the balance covers buyPrice and an NPC is bound; the price travels
        // with action 2.
        boolean canBuy = data.zeni >= p.buyPrice() && !screen.readOnly();
        ui.button(g, x + (w - bw) / 2, by, bw, 16,
                Component.m_237110_("evsatec.mining.ui.buy_pick", Numbers.full(p.buyPrice())),
                0xFFFFB84D, canBuy, mx, my,
                () -> screen.action((byte) 2, "", 0, p.buyPrice(), 0));
        if (!reclaim) return;
        by += 22;
        // Same rule with reclaimPrice, sent as action 3.
        boolean canReclaim = data.zeni >= p.reclaimPrice() && !screen.readOnly();
        boolean hover = ui.button(g, x + (w - bw) / 2, by, bw, 16,
                Component.m_237110_("evsatec.mining.ui.reclaim", p.bestLevel(),
                        Numbers.full(p.reclaimPrice())),
                0xFF7FE0FF, canReclaim, mx, my,
                () -> screen.action((byte) 3, "", 0, p.reclaimPrice(), 0));
        if (hover) ui.tooltip(List.of(
                Component.m_237115_("evsatec.mining.ui.reclaim_tip")));
        GalaxyUi.centered(g, Component.m_237115_("evsatec.mining.ui.reclaim_note"),
                x + w / 2, by + 20, 0xFF5A5A70);
    }
}
