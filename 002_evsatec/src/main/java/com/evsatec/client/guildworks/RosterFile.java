/*
 * Draws the dossier sections of a selected worker card on the roster screen: revive requirements
 * with an optional gem revive, hunger and thirst bars, single skill rows with an optional gem
 * train button, and the skill-up goals with deliver, reroll and skip buttons. Each section method
 * except skillRow takes a start y and returns the y below what it drew. reviveHeight and
 * objectivesHeight predict those sizes from the same data. Every paid action goes through the
 * screen's armed/confirm pair, keyed by a string built from the action, the worker id and, where
 * needed, the skill, before it reaches buy or reroll.
 */
package com.evsatec.client.guildworks;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.guildworks.WorkSkill;
import com.evsatec.guildworks.net.GwRosterViewS2C;
import com.evsatec.guildworks.net.GwViews;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** Dossier sections for a selected worker card: revive, needs, skills and goals. */
final class RosterFile {

    /**
     * NEEDS_H is the height needs reserves for its row. GOAL_H is the height of one goal:
     * objectives advances 10 + 9 + (GOAL_H - 19) per goal, which is exactly 38.
     */
    static final int NEEDS_H = 16;
    static final int GOAL_H = 38;

    /**
     * ARGB colours with full alpha for the hunger and thirst bar fills.
     */
    private static final int HUNGER = 0xFFE0A040;
    private static final int THIRST = 0xFF4FA3FF;

    private RosterFile() {}

    static String gems(long amount) { return "◆ " + GwWidgets.full(amount); }

    /** True when at least one revive option is satisfied. */
    static boolean canRevive(GwRosterViewS2C.WorkerExtra ex) {
        // An empty option list returns false.
        for (GwRosterViewS2C.ReviveOption o : ex.revive()) if (o.ok()) return true;
        return false;
    }

    /** Tooltip lines for the revive hint; adds a warning when no option is met. */
    static List<Component> reviveTip(@Nullable GwRosterViewS2C.WorkerExtra ex) {
        List<Component> out = new ArrayList<>();
        out.add(Component.m_237115_("evsatec.gw.ui.revive_tip"));
        // The warning is added only when options exist and none is met, so a null or empty extra
        // yields the plain hint alone.
        if (ex != null && !ex.revive().isEmpty() && !canRevive(ex))
            out.add(Component.m_237115_("evsatec.gw.ui.revive_missing").m_130940_(ChatFormatting.RED));
        return out;
    }

    static int reviveHeight(GwRosterViewS2C.WorkerExtra ex) {
        // Mirrors revive's steps: a 10 px header, 18 px per option, 18 px for the gem button when
        // a price exists, and 2 px padding. For example, two options with a gem price give 10 + 36
        // + 18 + 2 = 66.
        return 10 + ex.revive().size() * 18 + (ex.reviveGems() > 0 ? 18 : 0) + 2;
    }

    static int revive(RosterScreen s, GuiGraphics g, GwViews.WorkerCard c,
                      GwRosterViewS2C.WorkerExtra ex, int x, int y, int w, int mx, int my) {
        Font f = GalaxyUi.font();
        g.m_280614_(f, Component.m_237115_("evsatec.gw.ui.revive_needs"), x, y, 0xFFFF5A5A, true);
        y += 10;
        // Options after the first get an "or" label first, shifting that row's start right by the
        // label width plus 4.
        for (int i = 0; i < ex.revive().size(); i++) {
            GwRosterViewS2C.ReviveOption o = ex.revive().get(i);
            int cx = x;
            if (i > 0) {
                Component or = Component.m_237115_("evsatec.gw.ui.or");
                g.m_280614_(f, or, cx, y + 4, 0xFF5A5A70, true);
                cx += f.m_92852_(or) + 4;
            }
            for (GwViews.Need n : o.items()) {
                // 40 px is held back so the icon and its count text stay inside the row width.
                if (cx + 40 > x + w) break;   // items that don't fit the row are not drawn
                s.ui.item(g, n.stack(), cx, y, mx, my);
                String t = n.have() + "/" + n.need();
                // The count turns green once the held amount reaches the need.
                g.m_280056_(f, t, cx + 17, y + 4, n.have() >= n.need() ? 0xFF7CFC72 : 0xFFFF5A5A, true);
                // Moves past the 17 px icon slot, the count text and a 6 px gap.
                cx += 17 + f.m_92895_(t) + 6;
            }
            // The check mark is drawn only when at least 8 px remain in the row.
            if (o.ok() && cx + 8 < x + w) g.m_280056_(f, "✔", cx, y + 4, 0xFF7CFC72, true);
            y += 18;
        }
        if (ex.reviveGems() > 0) {
            // The key includes the card id, so arming one worker's revive does not arm another's.
            String key = "revive:" + c.id();
            boolean armed = s.armed(key); long price = ex.reviveGems();
            Component label = armed ? Component.m_237115_("evsatec.gw.ui.gems.confirm")
                : Component.m_237110_("evsatec.gw.ui.gems.revive_now", gems(price));
            // The button is enabled only when the player's gems cover the price. A click calls buy
            // only when confirm(key) returns true, and while the key is armed the label shows the
            // confirm text in gold.
            if (s.ui.button(g, x, y, w, 14, label, armed ? 0xFFFFD54A : 0xFFC68CFF, s.view().gems >= price, mx, my, () -> {
                if (s.confirm(key)) s.buy("revive", c.id(), 0, price, 0);
            })) s.ui.tooltip(List.of(Component.m_237110_(s.view().gems >= price
                ? "evsatec.gw.ui.gems.two_clicks" : "evsatec.gw.ui.gems.short", gems(price))));
            y += 18;
        }
        return y + 2;
    }

    /** Hunger and thirst bars side by side; hovering either shows its explanation. */
    static int needs(RosterScreen s, GuiGraphics g, GwRosterViewS2C.WorkerExtra ex, int x, int y, int w, int mx, int my) {
        // The 6 px gap is removed before halving, and the right bar takes the rest. For example, w
        // = 101 gives left 47 and right 48.
        int half = (w - 6) / 2;
        need(s, g, x, y, half, "evsatec.gw.ui.hunger", ex.hunger(), HUNGER, mx, my);
        need(s, g, x + half + 6, y, w - half - 6, "evsatec.gw.ui.thirst", ex.thirst(), THIRST, mx, my);
        return y + NEEDS_H;
    }

    private static void need(RosterScreen s, GuiGraphics g, int x, int y, int w, String key, int value, int color, int mx, int my) {
        // The value is clamped to 0..100 before display. Below 25 it counts as low and both text
        // and fill turn red.
        int v = Mth.m_14045_(value, 0, 100);
        boolean low = v < 25;
        GalaxyUi.clipped(g, Component.m_237110_(key, v), x, y, w, low ? 0xFFFF5A5A : 0xFF8A8AA0);
        // The track is the bar colour shaded by 0.45 with alpha forced opaque.
        GalaxyUi.bar(g, x, y + 9, w, 4, v / 100f, GalaxyColors.shade(color & 0xFFFFFF, 0.45f) | 0xFF000000,
            low ? 0xFFFF5A5A : color);
        // The 14 px hover box covers both the label and the bar beneath it.
        if (s.ui.over(mx, my, x, y, w, 14)) s.ui.tooltip(List.of(Component.m_237115_(key + ".tip")));
    }

    // --- Skills --------------------------------------------------------------------------------

    /** One skill as a row: icon, name, level or max — and, here, the gem buttons that buy levels. Held skills show in gold, capped ones green. */
    static void skillRow(RosterScreen s, GuiGraphics g, GwViews.WorkerCard c,
                         @Nullable GwRosterViewS2C.WorkerExtra ex, WorkSkill sk, int lv, float pct,
                         int x, int y, int w, int mx, int my) {
        Font f = GalaxyUi.font();
        // The ordinal indexes skillMax, held, trainGems and rawLv alike.
        int i = sk.ordinal();
        int max = s.view().skillMax(i);
        boolean held = ex != null && ex.held(i);
        // A price of 0, given when there is no extra data or gems are disabled, hides the train
        // button and frees its 14 px.
        long train = ex != null && s.view().gemsEnabled ? ex.trainGems(i) : 0L;

        // The icon is drawn under a pushed pose at 0.625 scale, so a 16 px icon fills 10 px. The
        // pop restores the pose for later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y - 1, 0);
        g.m_280168_().m_85841_(0.625f, 0.625f, 1f);
        g.m_280480_(GwWidgets.skillIcon(sk), 0, 0);
        g.m_280168_().m_85849_();

        String lvs = String.valueOf(lv), maxs = "/" + max;
        int right = x + 100;  // a fixed lane for the level, so bars line up across every row
        int mw = f.m_92895_(maxs);
        // The name is clipped to the space left of the level text, but never narrower than 20 px.
        GalaxyUi.clipped(g, Component.m_237115_(sk.nameKey()), x + 13, y,
            Math.max(20, right - mw - f.m_92895_(lvs) - 3 - (x + 13)), sk.color());
        g.m_280056_(f, maxs, right - mw, y, 0xFF5A5A70, true);
        g.m_280056_(f, lvs, right - mw - f.m_92895_(lvs), y,
            held ? 0xFFFFD54A : lv >= max ? 0xFF7CFC72 : 0xFFFFFFFF, true);

        int bx = right + 4;
        // The bar fills from the level lane to the row end, minus 14 px when a train button is
        // shown. For example, x = 0 and w = 200 give bx = 104 and bw = 82.
        int bw = Math.max(10, x + w - bx - (train > 0 ? 14 : 0));
        GwWidgets.skillBar(g, bx, y + 2, bw, held ? 1f : pct, held ? 0xFFFFD54A : sk.color());

        if (s.ui.over(mx, my, x, y - 1, bx + bw - x, 10)) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.m_237115_(sk.nameKey()).m_130946_(" " + lv + "/" + max)
                .m_130938_(st -> st.m_178520_(sk.color() & 0xFFFFFF)));
            if (held) {
                // When rawLv is shorter than the skill index, the shown level stands in for the
                // raw level.
                int raw = i < ex.rawLv().length ? ex.rawLv()[i] : lv;
                tip.add(Component.m_237110_("evsatec.gw.ui.skill.held", lv, raw).m_130940_(ChatFormatting.GOLD));
            } else if (lv < max) {
                tip.add(Component.m_237110_("evsatec.gw.ui.skill.progress", Math.round(pct * 100)).m_130940_(ChatFormatting.GRAY));
            } else tip.add(Component.m_237115_("evsatec.gw.ui.skill.max").m_130940_(ChatFormatting.GREEN));
            s.ui.tooltip(tip);
        }

        if (train > 0) {
            // The key includes worker and skill, so each skill's train button is armed separately.
            String key = "train:" + c.id() + ":" + i;
            boolean armed = s.armed(key);
            if (s.ui.button(g, x + w - 12, y - 1, 12, 10, Component.m_237113_(armed ? "✔" : "+"),
                armed ? 0xFFFFD54A : 0xFFC68CFF, s.view().gems >= train, mx, my, () -> {
                // The current level is passed along with the price in the buy call.
                if (s.confirm(key)) s.buy("train", c.id(), i, train, lv);
            })) s.ui.tooltip(List.of(
                Component.m_237110_("evsatec.gw.ui.gems.train", Component.m_237115_(sk.nameKey()),
                    lv + 1, gems(train)),
                Component.m_237110_(s.view().gems >= train
                    ? (armed ? "evsatec.gw.ui.gems.click_confirm" : "evsatec.gw.ui.gems.two_clicks")
                    : "evsatec.gw.ui.gems.short", gems(train)).m_130940_(ChatFormatting.GRAY)));
        }
    }

    // --- Goals (objectives) --------------------------------------------------------------------

    static int objectivesHeight(GwRosterViewS2C.WorkerExtra ex) {
        // Returns 0 for no goals, matching objectives, which then leaves y unchanged and draws no
        // title.
        return ex.objectives().isEmpty() ? 0 : 12 + ex.objectives().size() * GOAL_H;
    }

    /** The worker's skill-up goals: item goals can be delivered from the inventory or the outpost, other goals progress on their own.
     *  Each goal may also offer a zeni reroll and a gem skip. */
    static int objectives(RosterScreen s, GuiGraphics g, GwViews.WorkerCard c,
                          GwRosterViewS2C.WorkerExtra ex, int x, int y, int w, int mx, int my) {
        if (ex.objectives().isEmpty()) return y;
        Font f = GalaxyUi.font();
        y += s.sectionTitle(g, Component.m_237115_("evsatec.gw.ui.goals"), x, y, w, 0xFFFFD54A);

        for (GwRosterViewS2C.ObjectiveLine o : ex.objectives()) {
            // The goal's skill ordinal is turned back into a WorkSkill for its name and colour.
            WorkSkill sk = WorkSkill.byOrdinal(o.skill());
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x, y - 1, 0);
            g.m_280168_().m_85841_(0.625f, 0.625f, 1f);
            g.m_280480_(o.icon(), 0, 0);
            g.m_280168_().m_85849_();
            MutableComponent head = Component.m_237115_(sk.nameKey()).m_130946_(" " + o.level())
                .m_130938_(st -> st.m_178520_(sk.color() & 0xFFFFFF));
            int hw = f.m_92852_(head);
            g.m_280614_(f, head, x + 12, y, sk.color(), true);
            // The goal text starts after the heading and is clipped to the remaining width.
            GalaxyUi.clipped(g, o.text(), x + 12 + hw + 4, y, w - 16 - hw, 0xFFF2F2F7);
            if (s.ui.over(mx, my, x, y - 1, w, 10))
                s.ui.tooltip(List.of(head.m_6881_(), o.text(),
                    Component.m_237110_("evsatec.gw.ui.goal.tip", o.level()).m_130940_(ChatFormatting.GRAY)));
            y += 10;

            // Progress bar with the have/need count.
            float pct = o.need() <= 0 ? 1f : Math.min(1f, (float) o.have() / o.need());
            String prog = GwWidgets.full(o.have()) + "/" + GwWidgets.full(o.need());
            int pw = f.m_92895_(prog);
            GalaxyUi.bar(g, x, y + 1, Math.max(10, w - pw - 6), 5, pct, 0xFF5A4A1A, 0xFFFFD54A);
            g.m_280056_(f, prog, x + w - pw, y, 0xFF8A8AA0, true);
            y += 9;

            // Never negative, so over-delivered goals offer 0.
            long left = Math.max(0, o.need() - o.have());
            int bx = x;
            // Types 0 and 5 are item goals, and type 5 is the feeding variant.
            boolean items = o.type() == 0 || o.type() == 5;
            // The skip button is its label width plus 40, clamped to 60..86 px, or 0 when no skip
            // is offered.
            int g1w = o.skipGems() > 0 ? Math.min(86, Math.max(60, f.m_92895_(gems(o.skipGems())) + 40)) : 0;
            int zw = o.rerollZeni() > 0 ? 14 : 0;
            // The room left for deliver buttons or the hint, after the skip and reroll buttons and
            // their 3 px gaps. For example, w = 200, g1w = 70 and zw = 14 give free = 110.
            int free = w - g1w - (g1w > 0 ? 3 : 0) - zw - (zw > 0 ? 3 : 0);
            int skill = o.skill(), level = o.level();
            if (items) {
                boolean eat = o.type() == 5;
                // The inventory amount offered is capped at what the goal still lacks.
                long give = Math.min(left, o.inventory());
                int b1 = eat ? free : (free - 3) / 2;   // feeding goals have no outpost button, so one button takes the row
                Component l1 = Component.m_237110_(eat ? "evsatec.gw.ui.goal.feed" : "evsatec.gw.ui.goal.deliver",
                    GwWidgets.full(give));
                if (s.ui.button(g, bx, y, b1, 13, l1, 0xFF7CFC72, give > 0, mx, my,
                    () -> s.deliver(c.id(), skill, false, level)))
                    s.ui.tooltip(List.of(Component.m_237110_(
                        eat ? "evsatec.gw.ui.goal.feed_tip" : "evsatec.gw.ui.goal.deliver_tip",
                        GwWidgets.full(o.inventory()))));
                bx += b1 + 3;
                if (!eat) {
                    long fromZone = Math.min(left, o.outpost());
                    // The outpost button takes what the first button left. With free = 110, b1 =
                    // 53 and b2 = 54.
                    int b2 = free - b1 - 3;
                    Component l2 = Component.m_237110_("evsatec.gw.ui.goal.from_outpost", GwWidgets.full(fromZone));
                    if (s.ui.button(g, bx, y, b2, 13, l2, 0xFF7FE0FF, o.canOutpost() && fromZone > 0, mx, my,
                        () -> s.deliver(c.id(), skill, true, level)))
                        s.ui.tooltip(List.of(Component.m_237110_(
                            o.outpost() > 0 && !o.canOutpost() ? "evsatec.gw.ui.goal.outpost_rank" : "evsatec.gw.ui.goal.outpost_tip",
                            GwWidgets.full(o.outpost()))));
                }
            } else {
                // Other goal types progress on their own; show a hint instead of buttons.
                Component hint = Component.m_237115_("evsatec.gw.ui.goal.auto." + Mth.m_14045_(o.type(), 0, 5));
                GalaxyUi.clipped(g, hint, x, y + 3, free, 0xFF5A5A70);
            }

            // Reroll the goal for zeni, confirmed with a second click.
            if (o.rerollZeni() > 0) {
                String key = "reroll:" + c.id() + ":" + skill;
                boolean armed = s.armed(key); long zeni = o.rerollZeni();
                // The reroll button sits just left of the skip button, or at the row end when
                // there is no skip.
                int rx = x + w - g1w - (g1w > 0 ? 3 : 0) - zw;
                // Enabled only when the player's zeni covers the reroll cost. The reroll call runs
                // only when confirm(key) returns true.
                if (s.ui.button(g, rx, y, zw, 13, Component.m_237113_(armed ? "✔" : "↻"), armed ? 0xFFFFD54A : 0xFFFFD54A,
                    s.view().playerZeni >= zeni, mx, my, () -> { if (s.confirm(key)) s.reroll(c.id(), skill, level); })) {
                    s.ui.tooltip(List.of(
                        Component.m_237110_("evsatec.gw.ui.goal.reroll", GwWidgets.full(zeni)),
                        Component.m_237115_(armed ? "evsatec.gw.ui.goal.reroll_confirm"
                            : "evsatec.gw.ui.goal.reroll_tip").m_130940_(ChatFormatting.GRAY)));
                }
            }

            if (o.skipGems() > 0) {
                String key = "skip:" + c.id() + ":" + skill;
                boolean armed = s.armed(key); long price = o.skipGems();
                Component l3 = armed ? Component.m_237115_("evsatec.gw.ui.gems.confirm")
                    : Component.m_237110_("evsatec.gw.ui.goal.skip", gems(price));
                if (s.ui.button(g, x + w - g1w, y, g1w, 13, l3,
                    armed ? 0xFFFFD54A : 0xFFC68CFF, s.view().gems >= price, mx, my, () -> {
                    if (s.confirm(key)) s.buy("skip", c.id(), skill, price, level);
                })) s.ui.tooltip(List.of(
                    Component.m_237110_("evsatec.gw.ui.goal.skip_tip", o.level()),
                    Component.m_237110_(s.view().gems >= price
                        ? (armed ? "evsatec.gw.ui.gems.click_confirm" : "evsatec.gw.ui.gems.two_clicks")
                        : "evsatec.gw.ui.gems.short", gems(price)).m_130940_(ChatFormatting.GRAY)));
            }
            // 19 px were already added for the heading and progress lines, so this completes the
            // goal's GOAL_H.
            y += GOAL_H - 19;
        }
        return y;
    }
}
