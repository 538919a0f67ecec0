/*
 * Renders the job tab of the miner screen as a scrolling column of four cards: rank, stats,
 * navigation and tips. render clips the area and draws each card at a running y, and each card
 * returns its bottom edge. The total height is saved in contentH and only given to the scroll on
 * the next frame, starting from a guess of 200. The navigation card turns the report's offsets
 * into a live direction by using the player position captured when the current report object first
 * appeared.
 */
package com.evsatec.client.mining;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.mining.MiningItems;
import com.evsatec.mining.net.MinerDataS2C;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class MinerJobPane {

    private static final String[] ARROWS = {"\u2191", "\u2197", "\u2192", "\u2198",
            "\u2193", "\u2199", "\u2190", "\u2196"};
    private static final String[] DIRS = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};

    private final MiningWidgets.Scroll scroll = new MiningWidgets.Scroll();
    private int contentH = 200;
    @Nullable
    private ItemStack pickIcon;
    /** Player position when the current report arrived; the nav offsets are relative to it. */
    @Nullable
    private Vec3 origin;
    /** The report {@link #origin} was captured for. */
    @Nullable
    private MinerDataS2C originFor;

    /**
     * Passes 16 as the scroll step and always reports the wheel event as handled.
     */
    boolean scrolled(double delta) {
        scroll.scroll(delta, 16);
        return true;
    }

    void render(GuiGraphics graphics, MinerScreen screen, int x, int y, int w, int h, int mx, int my,
                MiningWidgets ui) {
        MinerDataS2C data = screen.data();
        // The nav offsets are relative to where the player stood when the report arrived,
        // so capture the position once per new report rather than every frame.
        if (originFor != data) {
            originFor = data;
            Minecraft mc = Minecraft.m_91087_();
            origin = mc.f_91074_ == null ? null : mc.f_91074_.m_20182_();
        }
        if (pickIcon == null) pickIcon = new ItemStack(MiningItems.SPACE_PICKAXE.get());
        // contentH still holds the previous frame's measurement here.
        scroll.setContent(contentH, h);
        int off = scroll.offset();
        int cw = w - 4;

        graphics.m_280588_(x, y, x + w, y + h);
        ui.clip(y, y + h);
        // The finally block pops the scissor and the ui clip even if a card throws, so later
        // drawing is not left clipped.
        try {
            int cy = y - off;
            cy = rankCard(graphics, data.job, x, cy, cw, mx, my, ui) + 4;
            cy = statsCard(graphics, data.job, x, cy, cw, mx, my, ui) + 4;
            cy = navCard(graphics, screen, data.job, x, cy, cw) + 4;
            cy = tipsCard(graphics, x, cy, cw);
            // Undoes the scroll offset to get the true content height; for example, y=50, off=30
            // and a final cy of 220 give 200.
            contentH = cy + off - y;
        } finally {
            ui.unclip();
            graphics.m_280618_();
        }
        scroll.drawBar(graphics, x + w - 2, y, h);
    }

    private int rankCard(GuiGraphics graphics, MinerDataS2C.Job job, int x, int y, int w, int mx, int my,
                         MiningWidgets ui) {
        Font font = GalaxyUi.font();
        int h = 48;
        // Forces full alpha onto the rank color, which job.rankColor() may return without one.
        int color = 0xFF000000 | job.rankColor();
        GalaxyUi.card(graphics, x, y, w, h, 0xC0181826, GalaxyColors.fade(color, 0.55f));

        ui.item(graphics, pickIcon, x + 6, y + 7, mx, my);
        Component rank = GalaxyUi.bold(MiningText.rank(job.rankKey()));
        graphics.m_280614_(font, rank, x + 28, y + 5, color, true);
        Component lv = Component.m_237110_("evsatec.mining.ui.level", job.level(), job.maxLevel());
        int lvW = font.m_92852_(lv);
        graphics.m_280614_(font, lv, x + w - 6 - lvW, y + 5, 0xFFF2F2F7, true);

        // At max level the bar is shown full.
        boolean max = job.level() >= job.maxLevel() || job.need() <= 0;
        // Progress is xp over need, capped at 1, with the divisor kept at least 1; for example,
        // 250 of 1000 fills a quarter of the bar.
        float progress = max ? 1f : (float) Math.min(1.0, (double) job.xp() / Math.max(1L, job.need()));
        int barW = w - 34;
        GalaxyUi.bar(graphics, x + 28, y + 17, barW, 7, progress, 0xFF2E9BFF, 0xFF7FE0FF);
        Component xpText = max
                ? Component.m_237115_("evsatec.mining.ui.xp_max")
                : Component.m_237110_("evsatec.mining.ui.xp", Numbers.full(job.xp()),
                Numbers.full(job.need()));
        graphics.m_280614_(font, xpText, x + 28, y + 27, 0xFF8A8AA0, false);

        // An empty next-rank key means the player holds the highest rank.
        if (!job.nextRankKey().isEmpty()) {
            Component next = Component.m_237110_("evsatec.mining.ui.next_rank",
                    MiningText.rank(job.nextRankKey())
                            .m_130938_(s -> s.m_178520_(job.nextRankColor())),
                    job.nextRankLevel());
            GalaxyUi.clipped(graphics, next, x + 28, y + 37, w - 34, 0xFF5A5A70);
        } else {
            GalaxyUi.clipped(graphics, Component.m_237115_("evsatec.mining.ui.top_rank"),
                    x + 28, y + 37, w - 34, 0xFFFFD54A);
        }
        return y + h;
    }

    private int statsCard(GuiGraphics graphics, MinerDataS2C.Job job, int x, int y, int w, int mx, int my,
                          MiningWidgets ui) {
        Font font = GalaxyUi.font();
        // The card grows by 20 px only when there is an ore row to show.
        int h = job.topOres().isEmpty() ? 22 : 42;
        GalaxyUi.card(graphics, x, y, w, h, 0xC0181826, 0x30FFFFFF);

        Component bonus = Component.m_237110_("evsatec.mining.ui.sell_bonus",
                MiningText.pct(job.sellBonus()));
        // The bonus pill is the text width plus 8 px of padding and sits at the right edge, and
        // the stats text is clipped to the space left of it.
        int bw = font.m_92852_(bonus) + 8;
        GalaxyUi.pill(graphics, bonus, x + w - 6 - bw, y + 5, 0xC0102A14, 0xFF7CFC72);
        Component stats = Component.m_237110_("evsatec.mining.ui.stats",
                Numbers.full(job.ores()), job.asteroids());
        GalaxyUi.clipped(graphics, stats, x + 6, y + 7, w - 18 - bw, 0xFFF2F2F7);

        if (!job.topOres().isEmpty()) {
            int ix = x + 6;
            for (MinerDataS2C.Stack stack : job.topOres()) {
                ItemStack icon = MiningText.stack(stack.item(), 1);
                if (icon.m_41619_()) continue;
                // Stops once fewer than 40 px remain, so a partly drawn icon never spills outside
                // the card.
                if (ix + 40 > x + w) break;
                ui.item(graphics, icon, ix, y + 21, mx, my);
                graphics.m_280056_(font, Numbers.compact(stack.count()), ix + 18, y + 26,
                        0xFF8A8AA0, false);
                // Moves past the 18 px icon, the count text and an 8 px gap.
                ix += 18 + font.m_92895_(Numbers.compact(stack.count())) + 8;
            }
        }
        return y + h;
    }

    private int navCard(GuiGraphics graphics, MinerScreen screen, MinerDataS2C.Job job, int x, int y, int w) {
        Font font = GalaxyUi.font();
        int inner = w - 12;
        Component title = GalaxyUi.bold(Component.m_237115_("evsatec.mining.ui.nav_title"));

        Component line;
        Component arrow = null;
        // nav 1 means a target site is known, nav 2 shows the no-site message, and every other
        // value shows the outside-belt message with the belt radii.
        if (job.nav() == 1) {
            Minecraft mc = Minecraft.m_91087_();
            // Re-aim the offset from the report's origin to the player's current position;
            // without an origin the offset is used as is.
            double tx = job.navDx();
            double ty = job.navDy();
            double tz = job.navDz();
            if (mc.f_91074_ != null && origin != null) {
                // The absolute target is origin plus the offset, minus the player's current spot;
                // for example, origin x=100, navDx=50 and a player now at x=130 leave tx=20.
                tx = origin.f_82479_ + job.navDx() - mc.f_91074_.m_20185_();
                ty = origin.f_82480_ + job.navDy() - mc.f_91074_.m_20186_();
                tz = origin.f_82481_ + job.navDz() - mc.f_91074_.m_20189_();
            }
            int dist = (int) Math.sqrt(tx * tx + ty * ty + tz * tz);
            // Compass bearing: 0 = north (-Z), clockwise toward east (+X).
            double deg = Math.toDegrees(Math.atan2(tx, -tz));
            if (deg < 0) {
                deg += 360;
            }
            Component dir = Component.m_237115_("evsatec.mining.dir."
                    + DIRS[(int) Math.round(deg / 45.0) % 8]);
            // The arrow shows horizontal direction only; the height is spelled out in the text.
            int dy = (int) Math.round(ty);
            // Height differences under 4 blocks count as level.
            Component height = Math.abs(dy) < 4
                    ? Component.m_237115_("evsatec.mining.dir.level")
                    : Component.m_237110_(dy > 0 ? "evsatec.mining.dir.up"
                            : "evsatec.mining.dir.down", Math.abs(dy));
            line = Component.m_237110_("evsatec.mining.ui.nav_site", dist, dir, height);
            if (mc.f_91074_ != null) {
                // This heading is in the player's yaw frame, so subtracting the player's yaw gives
                // the direction relative to where they face; the arrow at index 0 points straight
                // ahead, and the indices run clockwise.
                float targetYaw = (float) Math.toDegrees(Math.atan2(-tx, tz));
                float rel = Mth.m_14177_(targetYaw - mc.f_91074_.m_146908_());
                // floorMod maps a negative eighth into 0 to 7; for example, -45 degrees rounds to
                // -1 and becomes 7, the up-left arrow.
                int idx = Math.floorMod(Math.round(rel / 45f), 8);
                arrow = Component.m_237113_(ARROWS[idx]).m_130940_(ChatFormatting.BOLD);
            }
        } else if (job.nav() == 2) {
            line = Component.m_237110_("evsatec.mining.ui.nav_none", Numbers.full(job.beltInner()),
                    Numbers.full(job.beltOuter()));
        } else {
            line = Component.m_237110_("evsatec.mining.ui.nav_outside", Numbers.full(job.beltInner()),
                    Numbers.full(job.beltOuter()));
        }

        long ev = screen.eventSecondsLeft();
        Component evLine = null;
        if (ev > 0) {
            // A negative richDistance means no distance is available, so the plain event line is
            // used.
            evLine = job.richDistance() >= 0
                    ? Component.m_237110_("evsatec.mining.ui.event_rich", MiningText.time(ev),
                    job.richDistance())
                    : Component.m_237110_("evsatec.mining.ui.event", MiningText.time(ev));
        }

        // The text is narrowed by 20 px to leave room for the arrow, which is drawn at double
        // scale near the right edge.
        int textW = inner - (arrow != null ? 20 : 0);
        // The height is measured before drawing, because the card background has to be drawn
        // first: 16 for the title, the wrapped nav line, the event line plus a 2 px gap when
        // present, and 4 px of padding.
        int h = 16 + GalaxyUi.wrappedHeight(line, textW)
                + (evLine != null ? GalaxyUi.wrappedHeight(evLine, inner) + 2 : 0) + 4;
        GalaxyUi.card(graphics, x, y, w, h, 0xC0181826, ev > 0 ? 0x80FF8A3D : 0x405BE6FF);
        graphics.m_280614_(font, title, x + 6, y + 4, 0xFF7FE0FF, true);
        int ly = y + 16;
        ly += GalaxyUi.wrapped(graphics, line, x + 6, ly, textW, 0xFFF2F2F7);
        if (arrow != null) {
            // The pose push and the pop in the finally block keep the 2x scale and the translation
            // from leaking into later drawing.
            graphics.m_280168_().m_85836_();
            try {
                graphics.m_280168_().m_252880_(x + w - 18, y + 14, 0);
                graphics.m_280168_().m_85841_(2f, 2f, 1f);
                graphics.m_280614_(font, arrow, 0, 0, 0xFFFFB84D, true);
            } finally {
                graphics.m_280168_().m_85849_();
            }
        }
        if (evLine != null) {
            GalaxyUi.wrapped(graphics, evLine, x + 6, ly + 2, inner, 0xFFFF8A3D);
        }
        return y + h;
    }

    private int tipsCard(GuiGraphics graphics, int x, int y, int w) {
        Font font = GalaxyUi.font();
        int inner = w - 12;
        Component[] tips = {
                Component.m_237115_("evsatec.mining.ui.tip1"),
                Component.m_237115_("evsatec.mining.ui.tip2"),
                Component.m_237115_("evsatec.mining.ui.tip3"),
                Component.m_237115_("evsatec.mining.ui.tip4"),
        };
        int h = 16;
        // The height is measured at the same width of inner minus 8, which leaves room for the
        // bullet indent, and with the same 2 px gaps as the drawing loop below, so the background
        // matches the drawn text.
        for (Component t : tips) h += GalaxyUi.wrappedHeight(t, inner - 8) + 2;
        GalaxyUi.card(graphics, x, y, w, h, 0xC0181826, 0x30FFFFFF);
        graphics.m_280614_(font, GalaxyUi.bold(Component.m_237115_("evsatec.mining.ui.tips_title")),
                x + 6, y + 4, 0xFFFFB84D, true);
        int ty = y + 16;
        for (Component t : tips) {
            graphics.m_280056_(font, "\u2022", x + 6, ty, 0xFFFFB84D, false);
            ty += GalaxyUi.wrapped(graphics, t, x + 14, ty, inner - 8, 0xFF8A8AA0) + 2;
        }
        return y + h;
    }
}
