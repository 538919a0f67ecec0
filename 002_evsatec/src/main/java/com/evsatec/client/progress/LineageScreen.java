/*
 * Draws a three-column reference screen whose every value comes from one CompoundTag, `view`,
 * which accept replaces and which is never null. m_7856_ sets panel and column geometry, and
 * m_88315_ draws a header card and then each column through column. column dispatches to ladder,
 * races or howTo; each returns the y below its last row, so column can store that column's content
 * height. Those heights bound the per-column `scroll` offsets changed in m_6050_, so wheel input
 * can scroll a column only after a frame has measured it. Each frame registers the Close button on
 * `hits` between begin and end, and m_6375_ sends left clicks to it.
 */
package com.evsatec.client.progress;

import com.evsatec.client.hub.RadarHits;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/**
 * The Lineage Codex. A tall three-column reference: rank ladder down the
 * left, your races (with per-race breakdowns) in the middle, and the
 * rules (milestone values, heritage, gated forms) down the right.
 */
public class LineageScreen extends Screen {
    /**
     * Source of every drawn number and label; absent keys read as zero, false or empty lists.
     */
    private CompoundTag view;

    /**
     * Rebuilt each frame: begin clears it, the Close button is added, and end runs after every
     * button is registered.
     */
    private final RadarHits hits = new RadarHits();
    /** Per-column scroll, and each column's content height for clamping. */
    private final double[] scroll = new double[3];
    /**
     * Filled by column while drawing and read by m_6050_ to clamp scroll, so it holds 0 until the
     * first frame.
     */
    private final int[] content = new int[3];
    /**
     * Counts ticks since the screen opened; it drives the 100-tick refresh and the emblem border
     * pulse.
     */
    private int ticks;

    private int px, py, pw, ph;
    /**
     * Shared by column and m_6050_, so the wheel's hit test matches the columns as drawn.
     */
    private int colTop, colH, colW;

    LineageScreen(CompoundTag view) {
        super(tr("title", "Lineage Codex"));
        accept(view);
    }

    /**
     * Keys are prefixed with "evsatec.lineage.screen." and the English text is the fallback; args
     * fill the %s slots in order.
     */
    static MutableComponent tr(String key, String en, Object... args) {
        return Component.m_264642_("evsatec.lineage.screen." + key, en, args);
    }

    /**
     * Scroll offsets are kept when new data arrives; content heights catch up on the next frame.
     */
    void accept(CompoundTag tag) {
        this.view = tag == null ? new CompoundTag() : tag;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        // The panel keeps a 6-pixel margin on each side but never exceeds 520 by 310; with
        // f_96543_ at 400, pw is 388 and px is 6.
        pw = Math.min(f_96543_ - 12, 520);
        ph = Math.min(f_96544_ - 12, 310);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
        // The header card starts 24 below the panel top and is 44 tall, so columns begin 16 below
        // it; each column title sits 14 above colTop, 2 pixels under the card.
        colTop = py + 24 + 44 + 16; // header block then the three columns
        // Leaves 22 pixels under the columns for the separator and footer row at py + ph - 16;
        // with ph 310, colH is 310 - 22 - 84 = 204.
        colH = (py + ph - 22) - colTop;
        // Subtracts 16 for the outer margins and 12 for the two 6-pixel gaps between columns; pw
        // 520 gives colW 164.
        colW = (pw - 16 - 12) / 3;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Refresh quietly every 100 ticks so an open codex keeps current numbers.
        if (++ticks % 100 == 0) ProgressClient.refresh((byte) 0);
    }

    /**
     * Type 10 selects compound elements, so a missing key yields an empty list and the loops that
     * use it draw nothing.
     */
    private static List<CompoundTag> list(CompoundTag t, String key) {
        List<CompoundTag> out = new ArrayList<>();
        ListTag l = t.m_128437_(key, 10);
        for (int i = 0; i < l.size(); i++) out.add(l.m_128728_(i));
        return out;
    }

    // ── Rendering ────────────────────────────────────────────────────────

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        hits.begin();
        // RankColor is stored as RGB only; OR-ing in a full alpha byte makes it opaque for the
        // panel and header.
        int rankColor = 0xFF000000 | view.m_128451_("RankColor");

        GalaxyUi.panel(g, px, py, pw, ph, 18, rankColor, 0xFFFF5A3D, 1F);
        GalaxyUi.centered(g, GalaxyUi.bold(Component.m_237113_("✦ ").m_7220_(f_96539_).m_130946_(" ✦")),
                px + pw / 2, py + 5, 0xFFF2F2F7);

        header(g, rankColor);

        // Column x positions follow x0 + i * (colW + 6); m_6050_ repeats this formula, so both
        // must change together.
        int x0 = px + 8;
        column(g, 0, x0, tr("ladder", "Rank ladder"), rankColor, mouseX, mouseY);
        column(g, 1, x0 + colW + 6, tr("races", "Your races"), 0xFF7FE0FF, mouseX, mouseY);
        column(g, 2, x0 + 2 * (colW + 6), tr("how", "How to rise"), 0xFFFFD54A, mouseX, mouseY);

        int footY = py + ph - 16;
        GalaxyUi.separator(g, px + 8, px + pw - 8, footY - 4, GalaxyColors.fade(rankColor, 0.5F));
        GalaxyUi.clipped(g, tr("foot", "It belongs to your whole account: rebirths never take it away."),
                px + 8, footY, pw - 96, 0xFF5A5A70);
        // Shares the Close action, m_7379_, with the key handler at the end of the class.
        hits.button(g, px + pw - 78, footY - 2, 70, 13, tr("close", "Close"), 0xFF8A8AA0, false, -1,
                true, mouseX, mouseY, this::m_7379_);
        hits.end(g, mouseX, mouseY);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** Current rank in big letters, the bar toward the next rank, and the
     *  rank/points line — the answer to "where am I" in one glance. */
    private void header(GuiGraphics g, int rankColor) {
        int x = px + 8, y = py + 24, w = pw - 16;
        GalaxyUi.card(g, x, y, w, 44, 0xA0101018, GalaxyColors.fade(rankColor, 0.6F));
        GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 43,
                GalaxyColors.fade(rankColor, 0.22F), GalaxyColors.fade(rankColor, 0F));

        // The rank emblem: the rank number over a tinted card.
        int ex = x + 8, ey = y + 4, es = 36;
        // Varies with ticks, so the emblem border brightness animates while the screen is open.
        float pulse = 0.75F + 0.25F * Mth.m_14031_(ticks * 0.12F);
        GalaxyUi.card(g, ex, ey, es, es, 0xE0000000, GalaxyColors.fade(rankColor, pulse));
        GalaxyUi.card(g, ex + 3, ey + 3, es - 6, es - 6, GalaxyColors.fade(rankColor, 0.25F),
                GalaxyColors.fade(rankColor, 0.5F));
        String n = String.valueOf(view.m_128451_("Rank"));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(ex + es / 2F - f_96547_.m_92895_(n), ey + es / 2F - 7F, 0F);
        g.m_280168_().m_85841_(2F, 2F, 1F);
        g.m_280056_(f_96547_, n, 0, 0, rankColor, true);
        g.m_280168_().m_85849_();

        int tx = ex + es + 10, tw = x + w - 8 - tx;
        Component name = ProgressClient.text(view, "RankName");
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(tx, y + 5, 0F);
        g.m_280168_().m_85841_(1.4F, 1.4F, 1F);
        g.m_280614_(f_96547_, GalaxyUi.bold(name), 0, 0, rankColor, true);
        g.m_280168_().m_85849_();
        Component sub = tr("rank_of", "Rank %s of %s · %s points",
                view.m_128451_("Rank"), view.m_128451_("Ranks"), view.m_128451_("Points"));
        int sw = f_96547_.m_92852_(sub);
        g.m_280614_(f_96547_, sub, x + w - 8 - sw, y + 7, 0xFF8A8AA0, false);

        // Progress to the next rank.
        int from = view.m_128451_("From"), to = view.m_128451_("To"), points = view.m_128451_("Points");
        // The top rank counts as reached when Rank is at or above Ranks, which also shows the
        // final message below.
        boolean max = view.m_128451_("Rank") >= view.m_128451_("Ranks");
        // Guards against a zero or negative span; with From 100, To 300 and 160 points, p is 60 /
        // 200 = 0.3.
        float p = max || to <= from ? 1F : (float) (points - from) / (to - from);
        GalaxyUi.bar(g, tx, y + 22, tw, 8, p, GalaxyColors.fade(rankColor, 0.55F), rankColor);
        Component next = max ? tr("max", "You reached the highest rank.")
                : tr("to_next", "%s points to %s", view.m_128451_("ToNext"), ProgressClient.text(view, "NextName"));
        GalaxyUi.clipped(g, next, tx, y + 33, tw, max ? 0xFF7CFC72 : 0xFFF2F2F7);
    }

    private void column(GuiGraphics g, int index, int x, Component title, int color, int mouseX, int mouseY) {
        // Column titles sit 14 above the card, just under the header card.
        int top = colTop - 14;
        g.m_280614_(f_96547_, GalaxyUi.bold(title), x + 2, top, color, true);
        GalaxyUi.card(g, x, colTop, colW, colH, 0x80101018, GalaxyColors.fade(color, 0.35F));
        g.m_280588_(x + 1, colTop + 1, x + colW - 1, colTop + colH - 1);
        // Rows start 4 pixels inside the card, shifted up by this column's scroll; start is taken
        // after the shift so the measured height does not depend on scroll.
        int y = colTop + 4 - (int) scroll[index];
        int start = y;
        switch (index) {
            case 0 -> y = ladder(g, x + 4, y, colW - 10, mouseX, mouseY);
            case 1 -> y = races(g, x + 4, y, colW - 10, mouseX, mouseY);
            default -> y = howTo(g, x + 4, y, colW - 10);
        }
        g.m_280618_();
        // Adds 4 pixels of bottom padding; ten ladder rows of 22 give 220 + 4 = 224, above colH
        // 204, so a scroll bar appears.
        content[index] = y - start + 4;
        if (content[index] > colH) {
            // Thumb length is the visible share of the content, at least 12; colH 204 with content
            // 408 gives 102.
            int barH = Math.max(12, colH * colH / content[index]);
            // Maps scroll from 0 to content - colH onto the track; Math.max(1, ...) keeps the
            // divisor above zero.
            int barY = colTop + (int) ((colH - barH) * (scroll[index] / Math.max(1, content[index] - colH)));
            g.m_280509_(x + colW - 3, barY, x + colW - 1, barY + barH, GalaxyColors.fade(color, 0.8F));
        }
    }

    /**
     * Walks the list from its last entry to its first, so the last entry is drawn on top; each row
     * is 20 tall with a 2-pixel gap.
     */
    private int ladder(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
        int rank = view.m_128451_("Rank");
        List<CompoundTag> ladder = list(view, "Ladder");
        for (int i = ladder.size() - 1; i >= 0; i--) {
            CompoundTag t = ladder.get(i);
            int c = 0xFF000000 | t.m_128451_("Color");
            boolean reached = t.m_128471_("Reached");
            // The current row is the entry whose N equals the player's Rank, and it gets the bold
            // label and the full-colour border.
            boolean current = t.m_128451_("N") == rank;
            int h = 20;
            GalaxyUi.card(g, x, y, w, h,
                    current ? GalaxyColors.lerpArgb(0xC0101418, c & 0x00FFFFFF | 0xC0000000, 0.3F)
                            : 0x70101018,
                    current ? c : (reached ? GalaxyColors.fade(c, 0.45F) : 0x30FFFFFF));
            // A 2-pixel strip on the left edge shows reached ranks in their colour and others in
            // grey.
            g.m_280509_(x + 1, y + 1, x + 3, y + h - 1, reached ? c : 0xFF3A3A48);
            Component lbl = Component.m_237113_(t.m_128451_("N") + ". ").m_7220_(ProgressClient.text(t, "Name"));
            GalaxyUi.clipped(g, current ? GalaxyUi.bold(lbl) : lbl, x + 6, y + 2, w - 12,
                    reached ? c : 0xFF5A5A70);
            Component pts = reached
                    ? Component.m_237113_("✔ ").m_7220_(tr("pts", "%s pts", t.m_128451_("Points")))
                    : tr("pts", "%s pts", t.m_128451_("Points"));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + 6, y + 12, 0F);
            g.m_280168_().m_85841_(0.7F, 0.7F, 1F);
            g.m_280614_(f_96547_, pts, 0, 0, reached ? 0xFF7CFC72 : 0xFF8A8AA0, false);
            g.m_280168_().m_85849_();
            y += h + 2;
        }
        return y;
    }

    private int races(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
        for (CompoundTag r : list(view, "Races")) {
            List<CompoundTag> lines = list(r, "Lines");
            // Card height grows 9 pixels per breakdown line under a 22-pixel title area; two lines
            // give 40.
            int h = 22 + lines.size() * 9;
            boolean active = r.m_128471_("Active");
            GalaxyUi.card(g, x, y, w, h, active ? 0xB0142028 : 0x70101018,
                    active ? 0xFF7CFC72 : 0x40FFFFFF);
            MutableComponent name = Component.m_237119_().m_7220_(ProgressClient.text(r, "Name"));
            if (active) name.m_7220_(Component.m_237113_(" ●").m_130940_(ChatFormatting.GREEN));
            GalaxyUi.clipped(g, GalaxyUi.bold(name), x + 5, y + 3, w - 50, active ? 0xFF7CFC72 : 0xFF7FE0FF);
            Component total = tr("race_total", "+%s", r.m_128451_("Total"));
            g.m_280614_(f_96547_, total, x + w - 5 - f_96547_.m_92852_(total), y + 3, 0xFFFFD54A, false);
            int reb = r.m_128451_("Rebirths");
            // The rebirth count is drawn only when it is positive, in the gap between the title
            // and the first line.
            if (reb > 0) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x + 5, y + 12, 0F);
                g.m_280168_().m_85841_(0.7F, 0.7F, 1F);
                g.m_280614_(f_96547_, tr("race_rebirths", "%s rebirth(s)", reb), 0, 0, 0xFFC68CFF, false);
                g.m_280168_().m_85849_();
            }
            int ly = y + 21;
            for (CompoundTag l : lines) {
                int count = l.m_128451_("Count");
                Component left = Component.m_237113_("• ").m_7220_(ProgressClient.text(l, "Name"))
                        .m_130946_(": " + count);
                Component right = Component.m_237113_("+" + l.m_128451_("Points"));
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x + 5, ly, 0F);
                g.m_280168_().m_85841_(0.75F, 0.75F, 1F);
                // The clip width is divided by the 0.75 scale so it spans w - 40 on screen; w 154
                // gives 114 / 0.75 = 152.
                GalaxyUi.clipped(g, left, 0, 0, Math.round((w - 40) / 0.75F),
                        count > 0 ? 0xFFF2F2F7 : 0xFF5A5A70);
                g.m_280168_().m_85849_();
                g.m_280168_().m_85836_();
                // The unscaled width of the right text is multiplied by 0.75 so its drawn right
                // edge lands 5 pixels inside the card.
                g.m_280168_().m_252880_(x + w - 5 - f_96547_.m_92852_(right) * 0.75F, ly, 0F);
                g.m_280168_().m_85841_(0.75F, 0.75F, 1F);
                g.m_280614_(f_96547_, right, 0, 0, count > 0 ? 0xFFFFD54A : 0xFF5A5A70, false);
                g.m_280168_().m_85849_();
                ly += 9;
            }
            y += h + 3;
        }
        return y;
    }

    /**
     * Lists milestone values in 10-pixel rows, then the once-per-race note, then the heritage
     * rules when HeritageOn is set, then gated forms when any exist.
     */
    private int howTo(GuiGraphics g, int x, int y, int w) {
        for (CompoundTag v : list(view, "Values")) {
            Component left = ProgressClient.text(v, "Name");
            Component right = Component.m_237113_("+" + v.m_128451_("Points"));
            GalaxyUi.clipped(g, left, x + 2, y, w - 30, 0xFFF2F2F7);
            g.m_280614_(f_96547_, right, x + w - 2 - f_96547_.m_92852_(right), y, 0xFFFFD54A, false);
            y += 10;
        }
        y += 2;
        // Moves y down by the height GalaxyUi.wrapped reports plus 4, so later sections follow the
        // wrapped text.
        y += GalaxyUi.wrapped(g, tr("once", "Each milestone counts once per race."),
                x + 2, y, w - 4, 0xFF5A5A70) + 4;

        if (view.m_128471_("HeritageOn")) {
            GalaxyUi.separator(g, x, x + w, y, 0x60C68CFF);
            y += 4;
            g.m_280614_(f_96547_, GalaxyUi.bold(tr("heritage", "Heritage bonus")), x + 2, y, 0xFFC68CFF, true);
            y += 11;
            float now = view.m_128457_("HeritageNow");
            // The doubled percent sign prints one literal percent after the formatted value.
            Component nowText = tr("heritage_now", "Now: +%s%% TP", ProgressClient.pct(now));
            g.m_280614_(f_96547_, nowText, x + 2, y, now > 0 ? 0xFF7CFC72 : 0xFF8A8AA0, false);
            y += 10;
            y += GalaxyUi.wrapped(g,
                    tr("heritage_rule", "Each OTHER race of yours with %s rebirth(s): +%s%% TP (up to +%s%%).",
                            view.m_128451_("HeritageMin"), ProgressClient.pct(view.m_128457_("HeritagePer")),
                            ProgressClient.pct(view.m_128457_("HeritageCap"))),
                    x + 2, y, w - 4, 0xFF9AA4B8) + 4;
        }

        List<CompoundTag> gates = list(view, "Gates");
        if (!gates.isEmpty()) {
            GalaxyUi.separator(g, x, x + w, y, 0x60FFD54A);
            y += 4;
            g.m_280614_(f_96547_, GalaxyUi.bold(tr("gates", "Forms your Lineage opens")), x + 2, y, 0xFFFFD54A, true);
            y += 11;
            for (CompoundTag t : gates) {
                boolean open = t.m_128471_("Open");
                boolean mine = t.m_128471_("Mine");
                MutableComponent left = Component.m_237113_(open ? "✔ " : "✗ ")
                        .m_7220_(ProgressClient.text(t, "Name"));
                Component raceName = ProgressClient.text(t, "RaceName");
                // The race name is added in parentheses only when it has text.
                if (!raceName.getString().isEmpty()) {
                    left.m_7220_(Component.m_237113_(" (").m_7220_(raceName).m_130946_(")")
                            .m_130940_(ChatFormatting.DARK_GRAY));
                }
                Component right = tr("gate_rank", "Rank %s", t.m_128451_("Rank"));
                int rw = f_96547_.m_92852_(right);
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x + 2, y, 0F);
                g.m_280168_().m_85841_(0.8F, 0.8F, 1F);
                // Leaves room for the rank label plus 8 pixels, converted to units at the 0.8
                // scale.
                GalaxyUi.clipped(g, left, 0, 0, Math.round((w - rw - 8) / 0.8F),
                        open ? 0xFF7CFC72 : (mine ? 0xFFF2F2F7 : 0xFF5A5A70));
                g.m_280168_().m_85849_();
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x + w - 2 - rw * 0.8F, y, 0F);
                g.m_280168_().m_85841_(0.8F, 0.8F, 1F);
                g.m_280614_(f_96547_, right, 0, 0, open ? 0xFF7CFC72 : 0xFF8A8AA0, false);
                g.m_280168_().m_85849_();
                y += 9;
            }
        }
        return y;
    }

    // ── Input ────────────────────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 goes to hits; other buttons and misses go to the base screen.
        if (button == 0 && hits.click(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Scrolls the column under the pointer, 16 pixels per unit of delta, and consumes the
        // event.
        for (int i = 0; i < 3; i++) {
            int x = px + 8 + i * (colW + 6);
            if (GalaxyUi.inside(mx, my, x, colTop, colW, colH)) {
                // The limit is content minus colH, floored at 0; with content 300 and colH 204,
                // scroll 90 and delta -1 give 106, clamped to 96.
                scroll[i] = Mth.m_14008_(scroll[i] - delta * 16, 0, Math.max(0, content[i] - colH));
                return true;
            }
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        Minecraft mc = Minecraft.m_91087_();
        // A key matching that option binding closes the codex through m_7379_, like the Close
        // button.
        if (mc.f_91066_.f_92092_.m_90832_(key, scan)) { m_7379_(); return true; }
        return super.m_7933_(key, scan, modifiers);
    }
}
