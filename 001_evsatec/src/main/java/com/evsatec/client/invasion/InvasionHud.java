/*
 * Draws the invasion and purge overlay each frame from the static state held in InvasionClient. An
 * objective strip and the live panels stack down a right-hand column, followed by a compact list
 * of other fronts, while the prompt, the two result cards and the banner are centred. render is
 * reached through OVERLAY and draws each part inside its own PanelRenderer.batch. Heights come
 * back out of those lambdas through one-element arrays so the column's running y can advance. The
 * fading parts take their alpha from the time since the matching InvasionClient timestamp and skip
 * drawing below 0.06.
 */
package com.evsatec.client.invasion;

import com.evsatec.client.hud.PanelRenderer;
import com.evsatec.client.space.ClientGalaxy;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.invasion.InvasionHudS2C;
import com.evsatec.invasion.InvasionListS2C;
import com.evsatec.invasion.InvasionPromptS2C;
import com.evsatec.invasion.InvasionRewardS2C;
import com.evsatec.invasion.PlanetDims;
import com.evsatec.invasion.PurgeRewardS2C;
import com.evsatec.invasion.PurgeStatusS2C;
import com.evsatec.space.GalaxyPlanet;
import com.evsatec.space.SpaceDims;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The invasion HUD layer. It holds no state of its own; every value it draws
 * comes from {@link InvasionClient}.
 *
 * <p>Each piece has one job:
 * <ul>
 *   <li>{@link #objective} — the purge objective strip;</li>
 *   <li>{@link #panel} — the live metrics of an invasion panel;</li>
 *   <li>{@link #others} — a one-line list of other fronts;</li>
 *   <li>{@link #hint} — the interact prompt near the bottom centre;</li>
 *   <li>{@link #rewardCard} and {@link #purgeCard} — the result cards;</li>
 *   <li>{@link #banner} — the centred title banner.</li>
 * </ul>
 */
public final class InvasionHud {

    /**
     * The gui and partialTick arguments are dropped; only the graphics and the screen size reach
     * render.
     */
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) -> render(graphics, width, height);

    /** Lifetime of the invasion reward card. */
    static final long REWARD_MS = 11000L;

    /** Lifetime of the purge reward card. */
    static final long PURGE_REWARD_MS = 14000L;

    /**
     * Used for the purge panel border, the purge subtitle tint, and the same literal appears as
     * the border of the objective strip and the purge card.
     */
    private static final int PURPLE = 0xFFC68CFF;

    private InvasionHud() {
    }

    /**
     * Drawing order sets stacking: column parts first, then the prompt, the invasion card, the
     * purge card and finally the banner, so later parts paint over earlier ones where they
     * overlap.
     */
    static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns early when the flag is set or either client field is null; topOffset, objective,
        // PlanetDims.isPlanet and SpaceDims.isSpace all read these fields further down.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        // One timestamp for the whole frame, so every fade, blink and countdown below is computed
        // against the same instant as the InvasionClient timestamps it is compared with.
        long now = Util.m_137550_();
        Font font = mc.f_91062_;

        int panelWidth = Mth.m_14045_((int) (width / 3.2f), 140, 180);
        // The column is right-aligned with a 4 px margin; its top starts under the effect icons
        // counted by topOffset.
        int x = width - panelWidth - 4;
        int y = topOffset(mc);

        // Panels stop once the right-hand column passes this line; the rest
        // fall through to the compact list of other fronts.
        int maxY = (int) (height * 0.62f);

        // The objective strip always sits at the top of the column when a purge is active.
        if (InvasionClient.purge != null) {
            final int py = y;
            // A lambda cannot assign the local y, so the height is passed out through this array
            // and read after batch returns.
            final int[] h = new int[1];
            PanelRenderer.batch(g, () -> h[0] = objective(g, font, mc, x, py, panelWidth, now));
            // Even a zero height still adds the 4 px gap; for example, a y of 4 and a 64 px strip
            // move the first panel to 72.
            y += h[0] + 4;
        }
        // Ids of fronts drawn as full panels, handed to others so the same front is not listed
        // twice.
        List<Integer> shown = new ArrayList<>();
        for (InvasionClient.Panel p : InvasionClient.PANELS.values()) {
            // The limit is checked before a panel is drawn, so the last panel may start just above
            // maxY and extend below it; at a height of 480 the limit is 297.
            if (y > maxY) {
                break;
            }
            // A panel that has faded out returns 0 but is still counted as shown and still adds
            // the 4 px gap.
            int h = panelBatched(g, font, p, x, y, panelWidth, now);
            shown.add(p.data.id);
            y += h + 4;
        }
        // The list of other fronts shows on planets, or anywhere while at
        // least one panel is up; fronts already drawn as panels are skipped.
        final int othersY = y;
        // The other-fronts list is drawn right-aligned to the same margin as the panels, starting
        // where the column stopped.
        if (PlanetDims.isPlanet(mc.f_91073_) || !InvasionClient.PANELS.isEmpty()) {
            PanelRenderer.batch(g, () -> others(g, font, width - 4, othersY, panelWidth, shown));
        }
        if (InvasionClient.prompt != null) {
            PanelRenderer.batch(g, () -> hint(g, font, width, height, now));
        }
        // The cards are not batched here; each checks its own InvasionClient field and returns
        // when there is nothing to show.
        rewardCard(g, font, width, height, now);
        purgeCard(g, font, width, height, now);
        // The banner draws last, over everything else.
        if (InvasionClient.banner != null) {
            PanelRenderer.batch(g, () -> banner(g, font, width, height, now));
        }
    }

    /** Draws one panel in its own {@link PanelRenderer} batch and returns its height. */
    private static int panelBatched(GuiGraphics g, Font font, InvasionClient.Panel panel, int x, int y, int w, long now) {
        // Same one-element array trick as the objective strip, so the caller can advance its y.
        final int[] h = new int[1];
        PanelRenderer.batch(g, () -> h[0] = panel(g, font, panel, x, y, w, now));
        return h[0];
    }

    /**
     * Pushes the column below the effect icons drawn in the top-right corner:
     * one row for beneficial effects, one for the rest.
     */
    private static int topOffset(Minecraft mc) {
        // Effects that fail the m_19575_ check are ignored; the rest are split by the m_19486_
        // test on their effect into two rows.
        boolean good = false;
        boolean bad = false;
        for (MobEffectInstance e : mc.f_91074_.m_21220_()) {
            if (!e.m_19575_()) {
                continue;
            }
            if (e.m_19544_().m_19486_()) {
                good = true;
            } else {
                bad = true;
            }
        }
        // For example, both kinds present give 4 + 25 + 26 = 55; no effects give the bare 4 px
        // margin.
        return 4 + (good ? 25 : 0) + (bad ? 26 : 0);
    }

    /** Fades a colour by an alpha clamped to the range {@link GalaxyColors#fade} accepts. */
    private static int fade(int argb, float alpha) {
        return GalaxyColors.fade(argb, Mth.m_14036_(alpha, 0f, 1f));
    }

    // =====================================================================
    // The live invasion panel
    // =====================================================================

    private static int panel(GuiGraphics g, Font font, InvasionClient.Panel panel, int x, int y, int w, long now) {
        // After the end time is set the panel stays opaque for 5800 ms, then fades linearly over
        // the last 1200 ms; at 6400 ms after the end, left is 600 and alpha is 0.5.
        InvasionHudS2C d = panel.data;
        float alpha = 1f;
        if (panel.endedAt >= 0) {
            long left = 7000L - (now - panel.endedAt);
            if (left < 1200) {
                alpha = Math.max(0f, left / 1200f);
            }
        }
        // Returning 0 tells render nothing was drawn, though it still adds its 4 px gap.
        if (alpha < 0.06f) {
            return 0;
        }
        int color = InvasionClient.typeColor(d.typeKey);
        // Phase 3 is won, phase 4 is lost.
        boolean ended = d.phase == 3 || d.phase == 4;
        // The personal line only appears before the end, when this player has fallen (you == 1) or
        // an away countdown is running (non-negative).
        boolean extraLine = !ended && (d.you == 1 || d.awaySeconds >= 0);
        // Height must match what is drawn below: 60 for the fixed rows, 11 for the personal line,
        // 10 per feed entry; with the personal line and three entries that is 60 + 11 + 30 = 101.
        int h = 60 + (extraLine ? 11 : 0) + panel.feed.size() * 10;

        // Won purges and won invasions get different borders, a lost one is red, and a running one
        // is purple for a purge or orange-red otherwise.
        int border = d.phase == 3 ? (d.purge() ? 0xFFFF5A3D : 0xFFFFD34D)
                : d.phase == 4 ? 0xFFFF5A5A
                : (d.purge() ? PURPLE : 0xFFFF5A3D);
        GalaxyUi.panel(g, x, y, w, h, 0, color, border, alpha);
        // A 2 px accent strip in the type colour down the left edge, inset 3 px top and bottom.
        g.m_280509_(x + 1, y + 3, x + 3, y + h - 3, fade(color, alpha));

        int tx = x + 7;
        int right = x + w - 6;

        // Title row: the planet and the tier. The tier is drawn as a pill in
        // its tier colour. The pill owns its slice of the row, taken before the
        // title is clipped, so the two can never meet.
        Component tierText = Component.m_237110_("evsatec.invasion.hud.tier", new Object[]{InvasionClient.roman(d.tier)});
        // The pill is the tier text plus 8 px padding; the title clip width subtracts it along
        // with 18 px of margins.
        int pillW = font.m_92852_(tierText) + 8;
        GalaxyUi.clipped(g, GalaxyUi.bold(InvasionClient.planetName(d.planetName)),
                tx, y + 5, w - 18 - pillW, fade(0xFFFFFFFF, alpha));
        GalaxyUi.pill(g, tierText, right - pillW, y + 4,
                fade(0xC0000000, alpha), fade(tierColor(d.tier), alpha));

        // The clock counts down locally from the last update until the
        // invasion has ended.
        int timeLeft = d.timeLeft;
        if (!ended) {
            // Whole seconds elapsed since the last update are subtracted, never below zero; a
            // timeLeft of 90 with 2500 ms elapsed shows 88. Ended panels keep the last server
            // value.
            timeLeft = Math.max(0, d.timeLeft - (int) ((now - panel.updatedAt) / 1000L));
        }
        String clock = InvasionClient.clock(timeLeft);
        boolean hurry = !ended && timeLeft <= 60;
        // In the final 60 seconds the clock switches between red and yellow every 400 ms.
        int clockColor = hurry ? ((now / 400L % 2L == 0) ? 0xFFFF5A5A : 0xFFFFD34D) : 0xFFF2F2F7;
        int clockW = font.m_92895_(clock);

        // The type and kind line is clipped to leave room for the clock plus a 4 px gap.
        GalaxyUi.clipped(g, InvasionClient.typeName(d.typeKey).m_130946_(" \u00b7 ")
                        .m_7220_(Component.m_237115_(d.purge() ?
                                "evsatec.purge.hud.purge" : "evsatec.invasion.hud.invasion")),
                tx, y + 17, right - tx - clockW - 4, fade(d.purge() ? PURPLE : 0xFF8A8AA0, alpha));
        g.m_280056_(font, clock, right - clockW, y + 17, fade(clockColor, alpha), true);

        // The phase line. Prep (0) and break (2) show their own countdown.
        int phaseLeft = Math.max(0, d.phaseLeft - (int) ((now - panel.updatedAt) / 1000L));
        Component phaseText;
        int phaseColor;
        // Phase 1 has no case of its own and falls to default, where a champion wave takes
        // precedence over a boss wave.
        switch (d.phase) {
            case 0 -> {
                phaseText = Component.m_237110_("evsatec.invasion.hud.prepare",
                        new Object[]{InvasionClient.clock(phaseLeft)});
                phaseColor = 0xFF7FE0FF;
            }
            case 2 -> {
                // The break line names the next wave, hence wave + 1.
                phaseText = Component.m_237110_("evsatec.invasion.hud.break",
                        new Object[]{InvasionClient.clock(phaseLeft), d.wave + 1, d.totalWaves});
                phaseColor = 0xFF7CFC72;
            }
            case 3 -> {
                phaseText = Component.m_237115_(d.purge() ? "evsatec.purge.hud.exposed"
                        : "evsatec.invasion.hud.won");
                phaseColor = d.purge() ? 0xFFFF5A3D : 0xFFFFD34D;
            }
            case 4 -> {
                phaseText = Component.m_237115_("evsatec.invasion.hud.lost");
                phaseColor = 0xFFFF5A5A;
            }
            default -> {
                phaseText = d.championWave
                        ? Component.m_237110_("evsatec.purge.hud.champion_wave", new Object[]{d.wave, d.totalWaves})
                        : d.bossWave
                        ? Component.m_237110_("evsatec.invasion.hud.boss_wave", new Object[]{d.wave, d.totalWaves})
                        : Component.m_237110_("evsatec.invasion.hud.wave", new Object[]{d.wave, d.totalWaves});
                phaseColor = d.championWave ? 0xFFFF2E5A : (d.bossWave ? 0xFFFF6A4D : 0xFFFFFFFF);
            }
        }
        // Phase text on the left; while fighting (phase 1) the enemy count
        // takes its slice on the right first and the phase text is clipped to
        // whatever is left.
        int enemiesW = 0;
        // The enemy count is right-aligned, and its width plus 4 px is reserved before the phase
        // text is clipped.
        if (d.phase == 1) {
            Component enemies = Component.m_237110_("evsatec.invasion.hud.enemies", new Object[]{d.remaining});
            enemiesW = font.m_92852_(enemies) + 4;
            g.m_280614_(font, enemies, right - font.m_92852_(enemies), y + 29, fade(0xFFFFB0A0, alpha), true);
        }
        GalaxyUi.clipped(g, GalaxyUi.bold(phaseText), tx, y + 29, right - tx - enemiesW, fade(phaseColor, alpha));

        // The meter: remaining enemies while fighting, the elapsed countdown
        // during prep and break, full otherwise.
        int barY = y + 40;
        int barW = right - tx;
        if (d.phase == 1) {
            // A non-positive waveTotal gives an empty bar instead of dividing by it; the boss-wave
            // colour only changes the bar's second colour.
            float frac = d.waveTotal <= 0 ? 0f : Mth.m_14036_(panel.shownRemaining / d.waveTotal, 0f, 1f);
            GalaxyUi.bar(g, tx, barY, barW, 5, frac, fade(0xFFFF3B2E, alpha),
                    fade(d.bossWave ? 0xFFFF2EA0 : 0xFFFFB84D, alpha));
        } else if (d.phase == 0 || d.phase == 2) {
            // The divisor is at least 1 and at least phaseLeft, so the ratio stays within 0..1 and
            // never divides by zero; the bar fills as time passes, so a phaseTotal of 30 with 12
            // left fills 0.6.
            float total = Math.max(1, Math.max(panel.phaseTotal, phaseLeft));
            GalaxyUi.bar(g, tx, barY, barW, 5, 1f - Mth.m_14036_(phaseLeft / total, 0f, 1f),
                    fade(0xFF2E9BFF, alpha), fade(0xFF7FE0FF, alpha));
        } else {
            // Won and lost panels show a full bar in the phase colour, blended 40% toward white
            // for the second colour.
            GalaxyUi.bar(g, tx, barY, barW, 5, 1f, fade(phaseColor, alpha),
                    fade(GalaxyColors.lerpArgb(phaseColor, 0xFFFFFFFF, 0.4f), alpha));
        }

        // Scoreboard: allies present and the kill count.
        Component allies = Component.m_237110_("evsatec.invasion.hud.allies", new Object[]{d.present, d.participants});
        Component kills = Component.m_237110_("evsatec.invasion.hud.kills", new Object[]{d.kills});
        g.m_280614_(font, allies, tx, y + 49, fade(0xFF7FE0FF, alpha), true);
        g.m_280614_(font, kills, right - font.m_92852_(kills), y + 49, fade(0xFFFFD54A, alpha), true);

        // The personal line: either fallen, or the away countdown.
        int ly = y + 60;
        if (extraLine) {
            Component warn;
            int c;
            if (d.you == 1) {
                warn = Component.m_237115_("evsatec.invasion.hud.fallen");
                c = 0xFFFF8A7A;
            } else {
                warn = Component.m_237110_("evsatec.invasion.hud.away",
                        new Object[]{Math.max(0, d.awaySeconds - (int) ((now - panel.updatedAt) / 1000L))});
                c = (now / 350L % 2L == 0) ? 0xFFFF5A5A : 0xFFFFD34D;
            }
            GalaxyUi.clipped(g, warn, tx, ly, w - 12, fade(c, alpha));
            // The 11 px step matches the 11 px added to h for this line.
            ly += 11;
        }
        for (InvasionClient.Feed f : panel.feed) {
            // Each entry stays at the panel alpha for 5200 ms, then fades over 800 ms to nothing
            // at 6000 ms; at 5600 ms it is at half the panel alpha.
            float fa = alpha * Mth.m_14036_((6000L - (now - f.at())) / 800f, 0f, 1f);
            if (fa > 0.06f) {
                GalaxyUi.clipped(g, Component.m_237113_("\u25b8 ").m_7220_(f.text()), tx, ly, w - 12, fade(f.color(), fa));
            }
            // Faded entries still take their 10 px row, keeping the layout equal to the
            // precomputed height.
            ly += 10;
        }
        // The precomputed height is returned rather than ly, so render's spacing does not depend
        // on what was skipped.
        return h;
    }

    private static int tierColor(int tier) {
        // Tiers 1 to 4 have their own colours; any other value, including 0 or above 4, gets the
        // last one.
        return switch (tier) {
            case 1 -> 0xFF7CFC72;
            case 2 -> 0xFF7FE0FF;
            case 3 -> 0xFFFFD54A;
            case 4 -> 0xFFFF8A3D;
            default -> 0xFFFF4D6A;
        };
    }

    /** A slim list of up to three other fronts not already shown as panels. */
    private static void others(GuiGraphics g, Font font, int right, int y, int w, List<Integer> shown) {
        // Entries whose id was drawn as a panel this frame are filtered out before the count is
        // taken.
        List<InvasionListS2C.Entry> list = new ArrayList<>();
        for (InvasionListS2C.Entry e : InvasionClient.others) {
            if (!shown.contains(e.id())) {
                list.add(e);
            }
        }
        if (list.isEmpty()) {
            return;
        }
        // At most three rows; the remainder is summarised in the trailing "more" line.
        int max = Math.min(3, list.size());
        for (int i = 0; i < max; i++) {
            InvasionListS2C.Entry e = list.get(i);
            // The icon depends on the purge flag, and a wave of zero or below shows the prepare
            // text instead of a wave count.
            Component line = Component.m_237113_(e.purge() ? "\u2622 " : "\u2694 ")
                    .m_7220_(InvasionClient.planetName(e.planetName()))
                    .m_7220_(Component.m_237113_(" \u00b7 "))
                    .m_7220_(e.wave() <= 0
                            ? Component.m_237115_("evsatec.invasion.list.prepare")
                            : Component.m_237110_("evsatec.invasion.list.wave", new Object[]{e.wave(), e.totalWaves()}))
                    .m_7220_(Component.m_237113_(" \u00b7 "))
                    .m_7220_(Component.m_237110_("evsatec.invasion.list.players", new Object[]{e.players()}));
            // Each row box is the text width plus 8, capped at the panel width, and grows leftward
            // from the right edge; text is clipped to the box minus 7.
            int lw = Math.min(w, font.m_92852_(line) + 8);
            int lx = right - lw;
            g.m_280509_(lx, y, right, y + 11, 0x900C0C16);
            g.m_280509_(lx, y, lx + 2, y + 11, InvasionClient.typeColor(e.typeKey()));
            GalaxyUi.clipped(g, line, lx + 5, y + 2, lw - 7, 0xFFF2F2F7);
            // Boxes are 11 px tall on a 12 px step, leaving a 1 px gap between rows.
            y += 12;
        }
        if (list.size() > max) {
            Component more = Component.m_237110_("evsatec.invasion.list.more", new Object[]{list.size() - max});
            g.m_280614_(font, more, right - font.m_92852_(more), y + 1, 0xFF8A8AA0, true);
        }
    }

    // =====================================================================
    // The interact prompt
    // =====================================================================

    private static void hint(GuiGraphics g, Font font, int width, int height, long now) {
        InvasionPromptS2C p = InvasionClient.prompt;
        if (p == null) {
            return;
        }
        // The prompt fades in over 250 ms after promptAt; it has no fade-out here and is drawn
        // until InvasionClient clears it.
        float a = Mth.m_14036_((now - InvasionClient.promptAt) / 250f, 0f, 1f);
        if (a < 0.06f) {
            return;
        }
        // The prompt is anchored 100 px above the bottom edge, centred horizontally.
        int cy = height - 100;
        int cx = width / 2;

        // State 0 offers the invasion with its key; other states show a status line.
        if (p.state == 0) {
            Component key = InvasionClient.KEY.m_90863_();
            Component text = GalaxyUi.bold(Component.m_237110_("evsatec.invasion.hint.invade",
                    new Object[]{InvasionClient.planetName(p.planetName)}));
            Component sub = InvasionClient.typeName(p.typeKey)
                    .m_130946_(" \u00b7 ").m_7220_(Component.m_237110_("evsatec.invasion.hud.tier", new Object[]{InvasionClient.roman(p.tier)}));
            // The key box is at least 14 px wide, so a short key name still gets a square-ish cap.
            int keyW = Math.max(14, font.m_92852_(key) + 8);
            int tw = Math.max(font.m_92852_(text), font.m_92852_(sub));
            // Total width is the key box, an 8 px gap, the wider of the two text lines and 12 px
            // of padding.
            int w = keyW + 8 + tw + 12;
            int x = cx - w / 2;
            int color = InvasionClient.typeColor(p.typeKey);
            // The pulse runs from 0.1 to 1.0, so the key box border is blended 5% to 50% toward
            // white.
            float pulse = 0.55f + 0.45f * (float) Math.sin(now / 260.0);
            GalaxyUi.panel(g, x, cy, w, 26, 0, color, 0xFFFFB84D, a);
            GalaxyUi.card(g, x + 6, cy + 6, keyW, 14, fade(0xE0141420, a), fade(GalaxyColors.lerpArgb(color, 0xFFFFFFFF, pulse * 0.5f), a));
            g.m_280614_(font, key, x + 6 + (keyW - font.m_92852_(key)) / 2, cy + 9, fade(0xFFFFFFFF, a), true);
            g.m_280614_(font, text, x + keyW + 12, cy + 4, fade(0xFFFFFFFF, a), true);
            g.m_280614_(font, sub, x + keyW + 12, cy + 15, fade(0xFF8A8AA0, a), true);
        } else {
            Component text = InvasionClient.promptText(p, now);
            int w = font.m_92852_(text) + 16;
            int x = cx - w / 2;
            // State 3 gets a fixed orange-red frame and yellow text; other states use the type
            // colour.
            int color = p.state == 3 ? 0xFFFF6A4D : InvasionClient.typeColor(p.typeKey);
            GalaxyUi.panel(g, x, cy + 6, w, 15, 0, color, GalaxyColors.fade(color, 0.4f), a * 0.9f);
            g.m_280614_(font, text, x + 8, cy + 10, fade(p.state == 3 ? 0xFFFFD34D : 0xFFF2F2F7, a), true);
        }
    }

    // =====================================================================
    // The result card
    // =====================================================================

    private static void rewardCard(GuiGraphics g, Font font, int width, int height, long now) {
        InvasionRewardS2C r = InvasionClient.reward;
        if (r == null) {
            return;
        }
        // Alpha is the lower of a 300 ms fade-in and a fade-out over the last 900 ms of REWARD_MS;
        // at an age of 10550 ms the fade-out term is 450 / 900 = 0.5.
        long age = now - InvasionClient.rewardAt;
        final long FADE = 300;
        final long LIFE = REWARD_MS;
        float a = Math.min(Mth.m_14036_(age / (float) FADE, 0f, 1f),
                Mth.m_14036_((LIFE - age) / 900f, 0f, 1f));
        if (a < 0.06f) {
            return;
        }

        int w = Math.min(260, width - 20);
        // Item slots are 20 px inside 8 px side margins; at the full 260 width that is 244 / 20 =
        // 12 per row, and at least one.
        int perRow = Math.max(1, (w - 16) / 20);
        // Rows are rounded up and capped at three; 14 items at 12 per row take 2 rows, and no
        // items take none.
        int rows = r.items.isEmpty() ? 0 : Math.min(3, (r.items.size() + perRow - 1) / perRow);
        boolean daily = r.dailyIndex > 0;
        // The 34 px header and 26 px summary area are fixed; the partial note and the daily line
        // add 10 px each.
        int h = 34 + rows * 20 + 26 + (r.partial ? 10 : 0) + (daily ? 10 : 0);
        int x = (width - w) / 2;
        // The card slides up into place while it fades in.
        int slide = (int) ((1f - Mth.m_14036_(age / (float) FADE, 0f, 1f)) * 16f);
        // The card sits no lower than 70 px above the bottom edge and no lower than 56% of the
        // screen height, whichever is higher.
        int y = Math.min(height - h - 70, (int) (height * 0.56f)) + slide;

        GalaxyUi.panel(g, x, y, w, h, 16, 0xFFFFD34D, 0xFFFF5A3D, a);
        GalaxyUi.centered(g, GalaxyUi.bold(Component.m_237115_("evsatec.invasion.reward.title")),
                x + w / 2, y + 4, fade(0xFFFFE9A8, a));
        GalaxyUi.centered(g, Component.m_237110_("evsatec.invasion.reward.planet",
                        new Object[]{InvasionClient.planetName(r.planetName)}),
                x + w / 2, y + 20, fade(0xFF8A8AA0, a));

        // Loot
        int iy = y + 32;
        // Item icons only appear once the card is more than half opaque, so they do not pop in
        // during the early fade-in or linger during the late fade-out.
        if (a > 0.5f) {
            // Items beyond three full rows are not drawn.
            int shownCount = Math.min(r.items.size(), perRow * 3);
            // Centring uses the first row's width, so a shorter last row starts at the same left
            // edge as the first row.
            int rowW = Math.min(perRow, r.items.size()) * 20;
            int ix0 = x + (w - rowW) / 2;
            for (int i = 0; i < shownCount; i++) {
                ItemStack stack = r.items.get(i);
                int ix = ix0 + (i % perRow) * 20;
                int yy = iy + (i / perRow) * 20;
                GalaxyUi.card(g, ix, yy, 18, 18, 0x90000000, 0x40FFFFFF);
                g.m_280480_(stack, ix + 1, yy + 1);
                g.m_280370_(font, stack, ix + 1, yy + 1);
            }
        }

        // The summary line: zeni, then work XP and TP when they were awarded.
        int by = iy + rows * 20 + 4;
        List<Component> parts = new ArrayList<>();
        if (r.workXp > 0) {
            parts.add(Component.m_237110_("evsatec.invasion.reward.xp", new Object[]{r.workXp}));
        }
        if (r.tp > 0) {
            parts.add(Component.m_237110_("evsatec.invasion.reward.tp", new Object[]{Numbers.compact(r.tp), r.statPoints}));
        }
        Component zeni = Component.m_237113_("+" + Numbers.compact(r.zeni) + " ");
        // The zeni width includes a 10 px slot on its left for the coin icon.
        int zw = 10 + font.m_92852_(zeni);
        // The summed width, with 10 px before each extra part, centres the whole line under the
        // card.
        int total = zw;
        for (Component c : parts) {
            total += 10 + font.m_92852_(c);
        }
        int bx = x + (w - total) / 2;
        if (a > 0.5f) {
            GalaxyUi.coin(g, bx, by + 1);
        }
        g.m_280614_(font, zeni, bx + 10, by + 1, fade(0xFFFFD54A, a), true);
        bx += zw;
        for (Component c : parts) {
            bx += 10;
            // The first part is only coloured as XP when XP was awarded; otherwise the first part
            // is the TP line and gets the TP colour.
            g.m_280614_(font, c, bx, by + 1, fade(c == parts.get(0) && r.workXp > 0 ? 0xFF7CFC72 : 0xFF7FE0FF, a), true);
            bx += font.m_92852_(c);
        }

        if (r.partial) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.invasion.reward.partial"),
                    x + w / 2, by + 13, fade(0xFFFF8A7A, a));
        }
        if (daily) {
            GalaxyUi.centered(g, InvasionClient.dailyLine(false, r.dailyIndex, r.dailyPercent),
                    x + w / 2, by + 13 + (r.partial ? 10 : 0),
                    fade(r.dailyPercent < 100 ? 0xFFFF8A7A : 0xFF8A8AA0, a));
        }
    }

    // =====================================================================
    // The purge objective strip
    // =====================================================================

    /**
     * The purge objective strip: the countdown, the planet, what to do next,
     * the squad and the tier. Returns its height, or 0 when there is nothing
     * to draw.
     *
     * <p>It sits above the live-invasion panels in the same column.
     */
    private static int objective(GuiGraphics g, Font font, Minecraft mc, int x, int y, int w, long now) {
        PurgeStatusS2C p = InvasionClient.purge;
        if (p == null || mc.f_91074_ == null) {
            return 0;
        }

        // The remaining seconds come from InvasionClient, not from the status packet directly.
        int left = InvasionClient.purgeSecondsLeft(now);
        int h = 64;
        // The pulse swings between 0 and 1, blending the strip's red toward orange for the frame,
        // accent strip and title.
        float pulse = 0.5f + 0.5f * (float) Math.sin(now / 220.0);
        int red = GalaxyColors.lerpArgb(0xFFFF3B2E, 0xFFFFB04D, pulse);
        GalaxyUi.panel(g, x, y, w, h, 0, red, 0xFFC68CFF, 1f);
        g.m_280509_(x + 1, y + 3, x + 3, y + h - 3, red);
        int tx = x + 7;
        int right = x + w - 6;

        // Title and countdown; the clock blinks in the last minute.
        String clock = InvasionClient.clock(left);
        // The purge clock blinks faster than the panel clock, switching colour every 300 ms in the
        // last minute.
        boolean hurry = left <= 60;
        int clockColor = hurry ? ((now / 300L % 2L == 0) ? 0xFFFF5A5A : 0xFFFFD34D) : 0xFFFFFFFF;
        int clockW = font.m_92895_(clock);
        GalaxyUi.clipped(g, GalaxyUi.bold(Component.m_237115_("evsatec.purge.hud.exposed_title")),
                tx, y + 5, right - tx - clockW - 4, red);
        g.m_280056_(font, clock, right - clockW, y + 5, clockColor, true);

        GalaxyUi.clipped(g, GalaxyUi.bold(InvasionClient.planetName(p.planetName)),
                tx, y + 17, w - 14, 0xFFFFFFFF);

        // What to do next: reach space first, then strike, with the distance
        // to the planet's surface when the planet is known.
        int todoColor = 0xFFFFD27A;
        boolean inSpace = SpaceDims.isSpace(mc.f_91073_);
        GalaxyPlanet target = ClientGalaxy.planet(p.planetId);
        Component todo;
        // Outside space the hint says to reach space; in space, a known planet gives the strike
        // hint with its distance, and an unknown one gives the plain objective.
        if (!inSpace) {
            todo = Component.m_237115_("evsatec.purge.hud.go_space");
        } else if (target != null) {
            // Distance from the m_20182_ position to the planet's x, y and z, minus its size,
            // never below zero.
            double dist = Math.max(0.0, mc.f_91074_.m_20182_().m_82554_(
                    new Vec3(target.x, target.y, target.z)) - target.size);
            todo = Component.m_237110_("evsatec.purge.hud.strike",
                    new Object[]{InvasionClient.keyName(), ClientGalaxy.formatDistance(dist)});
            todoColor = 0xFFFF8A3D;
        } else {
            todo = Component.m_237110_("evsatec.purge.hud.objective", new Object[]{InvasionClient.keyName()});
        }
        GalaxyUi.clipped(g, todo, tx, y + 29, w - 14, todoColor);

        // The time remaining as a bar.
        float frac = p.totalSeconds <= 0 ? 0f : Mth.m_14036_((float) left / p.totalSeconds, 0f, 1f);
        GalaxyUi.bar(g, tx, y + 41, right - tx, 5, frac, 0xFFFF3B2E, 0xFFFFB04D);

        Component squad = Component.m_237110_("evsatec.purge.hud.squad", new Object[]{p.squad});
        g.m_280614_(font, squad, tx, y + 51, 0xFF7FE0FF, true);

        Component stars = Component.m_237113_(InvasionClient.stars(p.tier));
        g.m_280614_(font, stars, right - font.m_92852_(stars), y + 51, 0xFFFFD54A, true);
        return h;
    }

    // =====================================================================
    // The purge damage card
    // =====================================================================

    /**
     * The purge result card: the outcome title, the credited players, the
     * items, the reward line and the daily or partial note.
     */
    private static void purgeCard(GuiGraphics g, Font font, int width, int height, long now) {
        PurgeRewardS2C r = InvasionClient.purgeReward;
        if (r == null) {
            return;
        }
        long age = now - InvasionClient.purgeRewardAt;
        final long FADE = 300;
        final long LIFE = InvasionHud.PURGE_REWARD_MS;
        float a = Math.min(Mth.m_14036_(age / (float) FADE, 0f, 1f),
                Mth.m_14036_((LIFE - age) / 900f, 0f, 1f));
        if (a < 0.06f) {
            return;
        }

        int w = Math.min(280, width - 20);
        // At most four credit rows are listed.
        int rows = Math.min(4, r.credits.size());
        boolean items = !r.items.isEmpty();
        // Only one extra note is drawn: a daily percentage under 100 wins over the partial flag,
        // as the branch at the bottom shows.
        boolean extra = r.dailyPercent < 100 || r.partial;
        // Header 34, 10 per credit row, a 6 px gap, 20 for the item row, 14 for the reward line,
        // then 11 for the note; two credits with items and no note give 34 + 20 + 6 + 20 + 14 =
        // 94.
        int h = 34 + rows * 10 + 6 + (items ? 20 : 0) + 14 + (extra ? 11 : 0);
        int x = (width - w) / 2;
        int slide = (int) ((1f - Mth.m_14036_(age / (float) FADE, 0f, 1f)) * 16f);
        // Placed like the invasion card but capped at 50% of the screen height, so the two cards
        // are offset when both show.
        int y = Math.min(height - h - 70, (int) (height * 0.50f)) + slide;

        // Kind 0 is destroyed, kind 2 intervened, anything else stabilized.
        boolean destroyed = r.kind == 0;
        String titleKey = destroyed ? "evsatec.purge.reward.title"
                : r.kind == 2
                ? "evsatec.purge.reward.title_intervened" : "evsatec.purge.reward.title_stabilized";

        GalaxyUi.panel(g, x, y, w, h, 16, destroyed ? 0xFFFF5A3D : 0xFFFFB84D, 0xFFC68CFF, a);
        GalaxyUi.centered(g, GalaxyUi.bold(Component.m_237115_(titleKey)),
                x + w / 2, y + 4, fade(0xFFFFE9A8, a));
        // With an empty shooter name, the plain planet line from the invasion card is reused.
        Component sub = !r.shooter.isEmpty()
                ? Component.m_237110_("evsatec.purge.reward.planet_by",
                new Object[]{InvasionClient.planetName(r.planetName), r.shooter})
                : Component.m_237110_("evsatec.invasion.reward.planet",
                new Object[]{InvasionClient.planetName(r.planetName)});
        GalaxyUi.centered(g, sub, x + w / 2, y + 20, fade(0xFF8A8AA0, a));

        int ly = y + 32;
        for (int i = 0; i < rows; i++) {
            PurgeRewardS2C.Credit c = r.credits.get(i);
            // The final blow is marked with a star, and other names get two spaces so they line up
            // with it.
            Component nm = Component.m_237113_((c.finalBlow() ? "\u2605 " : "  ") + c.name());
            g.m_280614_(font, nm, x + 10, ly, fade(c.finalBlow() ? 0xFFFFD27A : 0xFFF2F2F7, a), false);
            Component share = Component.m_237110_("evsatec.purge.cine.share", new Object[]{c.percent(), c.kills()});
            g.m_280614_(font, share, x + w - 10 - font.m_92852_(share), ly, fade(0xFF8A8AA0, a), false);
            ly += 10;
        }
        ly += 4;

        // One row of recovered items.
        if (items) {
            // Unlike the invasion card, only one row of items is shown, so any that do not fit are
            // not drawn.
            int per = Math.max(1, (w - 16) / 20);
            int shown = Math.min(per, r.items.size());
            int ix0 = x + (w - shown * 20) / 2;
            if (a > 0.5f) {
                for (int i = 0; i < shown; i++) {
                    ItemStack stack = r.items.get(i);
                    GalaxyUi.card(g, ix0 + i * 20, ly, 18, 18, 0x90000000, 0x40FFFFFF);
                    g.m_280480_(stack, ix0 + i * 20 + 1, ly + 1);
                    g.m_280370_(font, stack, ix0 + i * 20 + 1, ly + 1);
                }
            }
            // The row's 20 px are taken even while the icons are hidden by low alpha, keeping
            // later lines steady.
            ly += 20;
        }

        // PurgeCinema draws the reward line, given the card alpha so it fades with the card.
        PurgeCinema.rewardLine(g, font, r, x, ly + 2, w, a);
        ly += 14;

        if (r.dailyPercent < 100) {
            GalaxyUi.centered(g, InvasionClient.dailyLine(true, r.dailyIndex, r.dailyPercent),
                    x + w / 2, ly, fade(0xFFFF8A7A, a));
        } else if (r.partial) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.invasion.reward.partial"),
                    x + w / 2, ly, fade(0xFFFF8A7A, a));
        }
    }

    // =====================================================================
    // The title banner
    // =====================================================================

    private static void banner(GuiGraphics g, Font font, int width, int height, long now) {
        InvasionClient.Banner b = InvasionClient.banner;
        if (b == null) {
            return;
        }
        long age = now - InvasionClient.bannerAt;
        // The banner fades in over 220 ms and out over the last 500 ms of its own duration; alpha
        // is the lower of the two.
        float in = Mth.m_14036_(age / 220f, 0f, 1f);
        float out = Mth.m_14036_((b.durationMs() - age) / 500f, 0f, 1f);
        float a = Math.min(in, out);
        if (a < 0.06f) {
            return;
        }

        // The band runs from cy − 14 for 48 px; the title sits near its upper part and the
        // subtitle below.
        int cy = (int) (height * 0.27f);
        int bandH = 48;
        // A dark band that fades out toward both screen edges.
        int dark = fade(0xC0050510, a);
        int clear = fade(0x00050510, a);
        // The outer quarters on each side hold gradients from clear to dark, with a solid dark
        // middle, so the band fades toward the screen edges.
        int side = width / 4;
        GalaxyUi.hGradient(g, 0, cy - 14, side, cy - 14 + bandH, clear, dark);
        g.m_280509_(side, cy - 14, width - side, cy - 14 + bandH, dark);
        GalaxyUi.hGradient(g, width - side, cy - 14, width, cy - 14 + bandH, dark, clear);
        // The coloured rules span from half a side-width in on each side, along the top and bottom
        // edges of the band.
        GalaxyUi.separator(g, side / 2, width - side / 2, cy - 14, fade(b.color(), a));
        GalaxyUi.separator(g, side / 2, width - side / 2, cy - 14 + bandH - 1, fade(b.color(), a));

        // The title starts larger and settles to its size as it fades in.
        float scale = 2.4f + 0.6f * (1f - in);
        Component title = GalaxyUi.bold(b.title());
        int tw = font.m_92852_(title);
        // Shrink the title to fit the screen width.
        float fit = Math.min(scale, (float) (width - 20) / Math.max(1, tw));
        g.m_280168_().m_85836_();
        // The call in finally runs even if drawing throws, pairing with the call just before the
        // try block.
        try {
            g.m_280168_().m_252880_(width / 2f, cy - 6f, 0f);
            g.m_280168_().m_85841_(fit, fit, 1f);
            // Drawn at −tw / 2 after the translate, so the scaled title stays centred on the
            // screen.
            g.m_280614_(font, title, -tw / 2, 0, fade(b.color(), a), true);
        } finally {
            g.m_280168_().m_85849_();
        }

        Component sub = b.subtitle();
        int sw = font.m_92852_(sub);
        // The subtitle is capped at 1.1 and shrinks by the same width rule as the title.
        float sfit = Math.min(1.1f, (float) (width - 20) / Math.max(1, sw));
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(width / 2f, cy + 20f, 0f);
            g.m_280168_().m_85841_(sfit, sfit, 1f);
            g.m_280614_(font, sub, -sw / 2, 0, fade(0xFFF2F2F7, a), true);
        } finally {
            g.m_280168_().m_85849_();
        }
    }
}
