package com.evsatec.client.hub;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.client.vip.VipClient;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;
import com.evsatec.vip.VipStateS2C;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Three feature banners for the hub — VIP, Missions and the Daily quest — drawn
 * as animated cards.
 *
 * <p>This class decides how they look, where they point and when they are worth
 * showing.</p>
 *
 * <h3>Craft</h3>
 * One recipe for all three so they read as a set: a slow time-driven colour
 * cycle, a soft breathing halo, a dark glass centre with a gradient edge, moving
 * particles, a diagonal highlight sweep and, on the VIP card, a spark that runs
 * the frame. The moving parts are clipped to the card so the card can breathe
 * without drawing outside its own pixels.
 */
public final class MenuBanners {

    /** The card widths. */
    public static final int VIP_W = 122;
    public static final int MISSIONS_W = 110;
    public static final int DAILY_W = 104;
    /** Width of the icon-only daily chip, drawn without text. */
    public static final int DAILY_MINI_W = 26;
    public static final int H = 24;

    /* ── Palettes ───────────────────────────────────────────────────────── */

    private static final int[] NEBULA =
            {0xFF1A0838, 0xFF4B1FD8, 0xFFB03CFF, 0xFF0FB8FF, 0xFF2A0F6E, 0xFFFF4FC8};
    private static final int[] BRIGHT =
            {0xFFC68CFF, 0xFF00E5FF, 0xFFFF6AD5, 0xFFFFE27A, 0xFF8A7BFF};
    private static final int[] FIRE =
            {0xFF3A0E00, 0xFFA8320A, 0xFFFF7A1E, 0xFFFFC44D, 0xFF7A1E00};
    private static final int[] GOLD = {0xFFFFD54A, 0xFFFFF4C2, 0xFFFF9F43, 0xFFFFE27A};
    private static final int[] SEA = {0xFF062A2E, 0xFF0E6E78, 0xFF19B5A5, 0xFF0A3F52};
    private static final int[] MINT = {0xFF7CFFD8, 0xFFE8FFF6, 0xFF3DE0C8, 0xFFB8FFEA};

    private static ItemStack clock = ItemStack.f_41583_;

    private MenuBanners() {}

    public static boolean vipAvailable() {
        return VipClient.serverHasVip();
    }

    /** Whether the server exposes a {@code missions} command. */
    public static boolean missionsAvailable() {
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        try {
            // A null connection means not connected. Failures while reading the command tree count
            // as unavailable.
            return conn != null && conn.m_105146_().getRoot().getChild("missions") != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void onMenuOpened() {
        // Until the reply arrives, the card and tooltip use the last known state or the fallback
        // text.
        VipClient.requestState();
    }

    public static void openVip() {
        HubActions.vip();
    }

    public static void openMissions() {
        HubActions.command("missions");
    }

    /** Animation clock in seconds; a fixed frame when animation is off. */
    private static float seconds(boolean anim) {
        // Wrapping at one hour keeps the float small enough to hold millisecond detail; raw epoch
        // seconds near 1e9 would step by about 128 per float value and freeze the animation. The
        // fixed 0.35 makes every beat() here return 0 but leaves a static highlight sweep.
        return anim ? (System.currentTimeMillis() % 3_600_000L) / 1000f : 0.35f;
    }

    /** Colour at position {@code t} along a looping palette. */
    private static int cycle(int[] cols, float t) {
        // Fractional part first, so negative t (the fire and sea palettes scroll backwards) still
        // lands in 0..1. With 6 colours and t = 0.25, f = 1.5, halfway between cols[1] and
        // cols[2].
        float f = (t - Mth.m_14143_(t)) * cols.length;
        int i = Mth.m_14143_(f);
        // The modulo on i also covers rounding that pushes f up to exactly cols.length.
        return GalaxyColors.lerpArgb(cols[i % cols.length], cols[(i + 1) % cols.length], f - i);
    }

    /** A short pulse over the first 18% of each second, zero otherwise. Always in 0..1. */
    private static float beat(float t) {
        float p = t - Mth.m_14143_(t);
        // Sine over half a period rises from 0 to 1 at p = 0.09 and falls back to 0 by p = 0.18.
        return p < 0.18f ? Mth.m_14031_(p / 0.18f * 3.1415927f) : 0f;
    }

    /** Hash to 0..1 without shared RNG so stars never depend on draw order. */
    private static float hash(int n) {
        // Deterministic for a given n. The fractional part keeps the result in 0..1 even when the
        // sine is negative.
        float s = Mth.m_14031_(n * 12.9898f + 78.233f) * 43758.5453f;
        return s - Mth.m_14143_(s);
    }

    /* ── VIP ────────────────────────────────────────────────────────────── */

    /**
     * The VIP card. Shows the gem balance and badges a ready daily credit and
     * the best discount on an offer not yet owned.
     *
     * @return {@code true} when hovered
     */
    public static boolean vip(GuiGraphics g, int x, int y, int w, int h, int mx, int my, boolean anim) {
        Font font = Minecraft.m_91087_().f_91062_;
        float t = seconds(anim);
        // A half-open test on the unscaled bounds, so pixels added by the hover scale do not count
        // as hover.
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        float pulse = beat(t);
        VipStateS2C s = VipClient.state();

        // ── Living backdrop + border in one scaled layer ─────────────────
        g.m_280168_().m_85836_();
        // Translate to the centre, scale, then translate back, so the card grows about its centre;
        // reversing the order would shift it.
        float sc = 1f + 0.025f * pulse + (hover ? 0.030f : 0f);
        g.m_280168_().m_252880_(x + w / 2f, y + h / 2f, 0f);
        g.m_280168_().m_85841_(sc, sc, 1f);
        g.m_280168_().m_252880_(-(x + w / 2f), -(y + h / 2f), 0f);

        // Breathing halo.
        int edge = cycle(BRIGHT, t * 0.22f);
        float glow = 0.35f + 0.45f * pulse + (hover ? 0.25f : 0f);
        // Outer rings are drawn first and fainter, since alpha is glow / (k + 0.5). At glow 0.35
        // the rings go from 0.10 outer to 0.23 inner.
        for (int k = 3; k >= 1; k--) {
            GalaxyUi.card(g, x - k, y - k, w + 2 * k, h + 2 * k, 0, GalaxyColors.fade(edge, glow / (k + 0.5f)));
        }

        // Two-stop colour texture, scrolling.
        int seg = 8;
        for (int i = 0; i < seg; i++) {
            // Integer slicing makes each segment end exactly where the next begins, so there are
            // no gaps. For 120 inner pixels over 8 segments, each slice is 15px.
            int x0 = x + 1 + (w - 2) * i / seg;
            int x1 = x + 1 + (w - 2) * (i + 1) / seg;
            int c0 = cycle(NEBULA, i / (float) seg * 0.55f + t * 0.11f);
            int c1 = cycle(NEBULA, (i + 1) / (float) seg * 0.55f + t * 0.11f);
            GalaxyUi.hGradient(g, x0, y + 1, x1, y + h - 1, c0, c1);
        }
        g.m_280024_(x + 1, y + 1, x + w - 1, y + h - 1, hover ? 0x00000000 : 0x18000000, hover ? 0x50000000 : 0x78000000);

        // Star-field: drifting, flickering, single-pixel. Each star's position
        // is a function of time alone.
        clip(g, x, y, w, h, sc);
        for (int i = 0; i < 18; i++) {
            float bx = hash(i * 3 + 1), by = hash(i * 3 + 2);
            float sp = 0.4f + hash(i * 3 + 3);
            // Java % keeps the sign of the dividend, so the second "+ (w - 2)) % (w - 2)" brings
            // stars that drift left past the edge back in on the right.
            float px = x + 1 + ((bx * (w - 2) - t * 5f * sp) % (w - 2) + (w - 2)) % (w - 2);
            float py = y + 2 + by * (h - 4);
            float tw = Mth.m_14031_(t * 6.2831855f * (0.35f + 0.5f * sp) + i * 1.7f);
            // Alpha stays within 0.2..1, so a star never vanishes completely.
            float a = 0.2f + 0.8f * Math.max(0f, tw) * Math.max(0f, tw);
            int col = i % 4 == 0 ? 0xFF9FF0FF : i % 4 == 1 ? 0xFFFFC8F4 : 0xFFFFFFFF;
            int sx = Math.round(px), sy = Math.round(py);
            g.m_280509_(sx, sy, sx + 1, sy + 1, GalaxyColors.fade(col, a));
            // sp ranges over 0.4..1.4, so only the fastest fifth of the stars can flare.
            if (sp > 1.15f && a > 0.6f) { // fast stars get a cross, like anamorphic flare
                g.m_280509_(sx - 1, sy, sx + 2, sy + 1, GalaxyColors.fade(col, a * 0.5f));
                g.m_280509_(sx, sy - 1, sx + 1, sy + 2, GalaxyColors.fade(col, a * 0.5f));
            }
        }

        // Diagonal highlight sweep.
        shine(g, x, y, w, h, t, 0xFFFFFFFF, 0.55f);
        // The scissor ends before the border because the border sits on the outer pixel that
        // clip() leaves out.
        g.m_280618_();

        // Colour-cycling border.
        int e2 = cycle(BRIGHT, t * 0.22f + 0.5f);
        GalaxyUi.hGradient(g, x + 1, y, x + w - 1, y + 1, edge, e2);
        GalaxyUi.hGradient(g, x + 1, y + h - 1, x + w - 1, y + h, e2, edge);
        g.m_280509_(x, y + 1, x + 1, y + h - 1, edge);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, e2);

        // A brighter spark ploughing the perimeter with a short trail fading
        // into it.
        spark(g, x, y, w, h, t * 0.45f, 0xFFFFFFFF, edge);

        // ── Content ──────────────────────────────────────────────────────
        // Pixel gem with a colour-cycling glow and an occasional sparkle.
        gem(g, x + 7, y + 5, t, pulse);

        // "VIP" with a per-letter hue shift.
        int tx = x + 27;
        MutableComponent title = Component.m_237119_();
        String word = "VIP";
        for (int i = 0; i < word.length(); i++) {
            int cr = cycle(BRIGHT, t * 0.5f + i * 0.18f);
            int ci = GalaxyColors.lerp(cr & 0xFFFFFF, 0xFFFFFF, 0.35f);
            title.m_7220_(Component.m_237113_(String.valueOf(word.charAt(i))).m_130938_(st -> st.m_178520_(ci)));
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(tx, y + 3.5f, 0f);
        g.m_280168_().m_85841_(1.2f, 1.2f, 1f);
        g.m_280614_(font, GalaxyUi.bold(title), 0, 0, 0xFFFFFFFF, true);
        g.m_280168_().m_85849_();
        // The width is measured at the 1.2 scale the title was drawn with, so the ✦ sits just
        // after it.
        int vw = Math.round(font.m_92852_(GalaxyUi.bold(title)) * 1.2f);
        g.m_280614_(font, Component.m_237113_("✦"), tx + vw + 3, y + 4,
                GalaxyColors.fade(0xFFFFFFFF, 0.65f + 0.35f * Mth.m_14031_(t * 4f)), true);

        // s is null until the server's state arrives, so the generic subtitle shows until then.
        Component sub = s == null
                ? Component.m_237115_("evsatec.menu.vip.sub")
                : Component.m_237110_("evsatec.menu.vip.gems", Numbers.full(s.gems));
        small(g, sub, tx, y + 15, 0.7f, 0xFFE8DCFF);

        // ── Badges, right-anchored: the ready daily credit first, then the
        // best discount, each with its own slot so they never overlap.
        if (s != null) {
            int best = 0;
            // Owned offers are ignored, and best stays 0 when nothing qualifies, which hides the
            // discount badge.
            for (VipStateS2C.Offer o : s.offers) if (!o.owned()) best = Math.max(best, o.percent());

            int right = x + w - 3;
            if (s.dailyReady) {
                // Breathing glow behind the badge.
                float bl = 0.6f + 0.4f * Mth.m_14031_(t * 6f);
                RadarArt.glow(g, right - 2, y + 1, 6f, GalaxyColors.fade(0xFFFF3030, 0.7f * bl), 0xFF3030);
                GalaxyUi.card(g, right - 6, y - 3, 9, 9, 0xFFE53935, 0xFF7A0000);
                small(g, Component.m_237113_("!"), right - 3, y - 2, 0.75f, 0xFFFFFFFF);
                // The cursor moves past the 9px badge plus a 1px gap, so the discount badge lands
                // to its left.
                right -= 10;
            }
            if (best > 0) {
                Component pct = Component.m_237113_("-" + best + "%");
                // Text width at scale 0.7 plus 5px of padding, 3 of it on the left.
                int pw = Math.round(font.m_92852_(pct) * 0.7f) + 5;
                int gc = cycle(GOLD, t * 0.8f);
                GalaxyUi.card(g, right - pw, y - 3, pw, 9,
                        GalaxyColors.lerpArgb(0xFFB83A2E, 0xFFE0502E,
                                0.5f + 0.5f * Mth.m_14031_(t * 3f)), gc);
                small(g, pct, right - pw + 3, y - 1, 0.7f, 0xFFFFFFFF);
            }
        }
        // This closes the scale layer opened at the top. Text and badges sit inside it, so they
        // breathe with the card.
        g.m_280168_().m_85849_();
        return hover;
    }

    /** @return tooltip lines for {@link #vip}, built from the last known state. */
    public static List<Component> vipTooltip() {
        List<Component> out = new ArrayList<>();
        out.add(GalaxyUi.bold(Component.m_237115_("evsatec.menu.vip.title"))
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        out.add(Component.m_237115_("evsatec.menu.vip.tip").m_130940_(ChatFormatting.GRAY));
        VipStateS2C s = VipClient.state();
        if (s != null) {
            out.add(Component.m_237110_("evsatec.menu.vip.gems", Numbers.full(s.gems))
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
            if (s.dailyReady) {
                out.add(Component.m_237115_("evsatec.menu.vip.daily")
                        .m_130940_(ChatFormatting.RED));
            }
            if (!s.offers.isEmpty()) {
                out.add(Component.m_237110_("evsatec.menu.vip.offers", s.offers.size())
                        .m_130940_(ChatFormatting.GOLD));
            }
            // Shown only while the event has not ended by server time and its multiplier is above
            // 1. Rounding to one decimal and dropping ".0" turns 2.0 into "2" and keeps 1.5 as
            // "1.5".
            if (s.eventUntil > VipClient.serverNow() && s.eventMult > 1f) {
                out.add(Component.m_237110_("evsatec.menu.vip.event",
                        String.valueOf(Math.round(s.eventMult * 10) / 10f).replace(".0", ""))
                        .m_130940_(ChatFormatting.YELLOW));
            }
        }
        return out;
    }

    /* ── Missions ───────────────────────────────────────────────────────── */

    /**
     * The Missions card: a gold board with rising embers and a turning coin.
     *
     * @return {@code true} when hovered
     */
    public static boolean missions(GuiGraphics g, int x, int y, int w, int h, int mx, int my, boolean anim) {
        Font font = Minecraft.m_91087_().f_91062_;
        float t = seconds(anim);
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        // The pulse is offset by half a second so this card beats out of step with VIP; the daily
        // card uses a quarter second.
        float pulse = beat(t + 0.5f);

        g.m_280168_().m_85836_();
        float sc = 1f + 0.020f * pulse + (hover ? 0.030f : 0f);
        g.m_280168_().m_252880_(x + w / 2f, y + h / 2f, 0f);
        g.m_280168_().m_85841_(sc, sc, 1f);
        g.m_280168_().m_252880_(-(x + w / 2f), -(y + h / 2f), 0f);

        int edge = cycle(GOLD, t * 0.3f);
        float glow = 0.30f + 0.40f * pulse + (hover ? 0.25f : 0f);
        for (int k = 3; k >= 1; k--) {
            GalaxyUi.card(g, x - k, y - k, w + 2 * k, h + 2 * k, 0, GalaxyColors.fade(0xFFFF9F43, glow / (k + 0.5f)));
        }

        int seg = 7;
        for (int i = 0; i < seg; i++) {
            int x0 = x + 1 + (w - 2) * i / seg;
            int x1 = x + 1 + (w - 2) * (i + 1) / seg;
            GalaxyUi.hGradient(g, x0, y + 1, x1, y + h - 1,
                    cycle(FIRE, i / (float) seg * 0.5f - t * 0.13f),
                    cycle(FIRE, (i + 1) / (float) seg * 0.5f - t * 0.13f));
        }
        g.m_280024_(x + 1, y + 1, x + w - 1, y + h - 1, hover ? 0x10000000 : 0x30000000, hover ? 0x60000000 : 0x88000000);

        // Embers rising from the bottom edge.
        clip(g, x, y, w, h, sc);
        for (int i = 0; i < 12; i++) {
            float sp = 0.5f + hash(i * 5 + 7);
            // Each ember loops through life 0..1, rising from the bottom and fading as life grows.
            float life = (t * 0.6f * sp + hash(i * 5 + 3)) % 1f;
            float px = x + 2 + hash(i * 5 + 1) * (w - 4) + Mth.m_14031_(t * 3f + i) * 2f;
            float py = y + h - 2 - life * (h - 3);
            int c = GalaxyColors.fade(i % 3 == 0 ? 0xFFFFF4C2 : 0xFFFFB13D, (1f - life) * 0.9f);
            g.m_280509_(Math.round(px), Math.round(py), Math.round(px) + 1, Math.round(py) + 1, c);
        }
        shine(g, x, y, w, h, t + 0.5f, 0xFFFFF4C2, 0.45f);
        g.m_280618_();

        // The edge goes on after the scissor is released for the same reason.
        GalaxyUi.card(g, x, y, w, h, 0, edge);

        // The coin, turning in place.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 13f, y + h / 2f, 0f);
        // Turns 40 degrees per second and holds at 0 when animation is off.
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(anim ? (t * 40f) % 360f : 0f));
        RadarArt.glow(g, 0f, 0f, 10f + 2f * pulse, 0x70FFB13D, 0xFFB13D);
        RadarMenuScreen.ball(g, 4, -7, -7, 14, 1f);
        g.m_280168_().m_85849_();

        int tx = x + 25;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(tx, y + 4f, 0f);
        g.m_280168_().m_85841_(1.05f, 1.05f, 1f);
        g.m_280614_(font, GalaxyUi.bold(Component.m_237115_("evsatec.menu.missions")), 0, 0,
                cycle(GOLD, t * 0.5f), true);
        g.m_280168_().m_85849_();
        small(g, Component.m_237115_("evsatec.menu.missions.sub"), tx, y + 15, 0.7f, 0xFFFFE6C2);

        g.m_280168_().m_85849_();
        return hover;
    }

    public static List<Component> missionsTooltip() {
        List<Component> out = new ArrayList<>();
        out.add(GalaxyUi.bold(Component.m_237115_("evsatec.menu.missions.title"))
                .m_130940_(ChatFormatting.GOLD));
        out.add(Component.m_237115_("evsatec.menu.missions.tip1").m_130940_(ChatFormatting.GRAY));
        out.add(Component.m_237115_("evsatec.menu.missions.tip2").m_130940_(ChatFormatting.GRAY));
        return out;
    }

    /* ── Daily ──────────────────────────────────────────────────────────── */

    /**
     * The compact daily card: a clock, the status line and a progress strip.
     * When done, the card stops pulsing and turns green; below 60px wide only
     * the clock is drawn.
     *
     * @param status   line shown under the title
     * @param progress 0..1
     * @return {@code true} when hovered
     */
    public static boolean daily(GuiGraphics g, int x, int y, int w, int h, int mx, int my, boolean anim,
                                Component status, float progress, boolean done) {
        Font font = Minecraft.m_91087_().f_91062_;
        float t = seconds(anim);
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        // A finished quest stops pulsing, and with it the halo and scale beat.
        float pulse = done ? 0f : beat(t + 0.25f);

        g.m_280168_().m_85836_();
        float sc = 1f + 0.020f * pulse + (hover ? 0.030f : 0f);
        g.m_280168_().m_252880_(x + w / 2f, y + h / 2f, 0f);
        g.m_280168_().m_85841_(sc, sc, 1f);
        g.m_280168_().m_252880_(-(x + w / 2f), -(y + h / 2f), 0f);

        int edge = done ? 0xFF7CFC72 : cycle(MINT, t * 0.3f);
        float glow = 0.25f + 0.30f * pulse + (hover ? 0.25f : 0f);
        for (int k = 3; k >= 1; k--) {
            GalaxyUi.card(g, x - k, y - k, w + 2 * k, h + 2 * k, 0,
                    GalaxyColors.fade(done ? 0xFF7CFC72 : 0xFF3DE0C8, glow / (k + 0.5f)));
        }
        int seg = 6;
        for (int i = 0; i < seg; i++) {
            int x0 = x + 1 + (w - 2) * i / seg;
            int x1 = x + 1 + (w - 2) * (i + 1) / seg;
            GalaxyUi.hGradient(g, x0, y + 1, x1, y + h - 1,
                    cycle(SEA, i / (float) seg * 0.5f - t * 0.08f),
                    cycle(SEA, (i + 1) / (float) seg * 0.5f - t * 0.08f));
        }
        g.m_280024_(x + 1, y + 1, x + w - 1, y + h - 1, hover ? 0x10000000 : 0x28000000, hover ? 0x50000000 : 0x80000000);
        if (!done) {
            clip(g, x, y, w, h, sc);
            shine(g, x, y, w, h, t + 0.25f, 0xFFE8FFF6, 0.35f);
            g.m_280618_();
        }

        // Completion strip along the bottom edge.
        int bx0 = x + 3, bx1 = x + w - 3, by = y + h - 4;
        g.m_280509_(bx0, by, bx1, by + 2, 0x80000000);
        // Progress is clamped, so out-of-range values cannot overdraw. On a 104-wide card the
        // strip is 98px, so 0.5 fills 49px.
        int fw = Math.round((bx1 - bx0) * Mth.m_14036_(progress, 0f, 1f));
        // Nothing is drawn at zero fill.
        if (fw > 0) {
            GalaxyUi.hGradient(g, bx0, by, bx0 + fw, by + 2, 0xFF19B5A5, done ? 0xFF7CFC72 : 0xFFB8FFEA);
        }

        // Same as above: the edge is drawn after the scissor is released.
        GalaxyUi.card(g, x, y, w, h, 0, edge);

        // The field starts as the empty stack and is replaced once on first draw, then reused.
        if (clock.m_41619_()) clock = new ItemStack(Items.f_42524_);
        // DAILY_MINI_W (26) takes this path, and the 16px icon is centred with a 5px offset.
        boolean mini = w < 60;
        g.m_280480_(clock, mini ? x + (w - 16) / 2 : x + 5, y + 2);
        if (!mini) {
            int tx = x + 25;
            MutableComponent title = GalaxyUi.bold(Component.m_237115_("evsatec.menu.daily"));
            if (done) title.m_7220_(Component.m_237113_(" ✔"));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(tx, y + 3f, 0f);
            g.m_280168_().m_85841_(1.05f, 1.05f, 1f);
            g.m_280614_(font, title, 0, 0, done ? 0xFF7CFC72 : cycle(MINT, t * 0.5f), true);
            g.m_280168_().m_85849_();
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(tx, y + 13f, 0f);
            g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
            // The width limit is in unscaled units, since the text is drawn at 0.7. On a 104-wide
            // card that is 75 / 0.7, about 107.
            GalaxyUi.clipped(g, status, 0, 0, Math.round((w - 29) / 0.7f), 0xFFD8FFF4);
            g.m_280168_().m_85849_();
        }

        g.m_280168_().m_85849_();
        return hover;
    }

    /* ── Primitives ─────────────────────────────────────────────────────── */

    /** Scissors to the card's inner area, grown by the card's current scale around its centre. */
    private static void clip(GuiGraphics g, int x, int y, int w, int h, float sc) {
        float cx = x + w / 2f;
        float cy = y + h / 2f;
        // The scissor takes screen coordinates and ignores the pose scale, so the inner rectangle
        // is scaled here by hand. For VIP (w = 122) at sc = 1.03 the half-width grows from 60 to
        // 61.8.
        g.m_280588_(Math.round(cx - (w / 2f - 1f) * sc), Math.round(cy - (h / 2f - 1f) * sc),
                Math.round(cx + (w / 2f - 1f) * sc), Math.round(cy + (h / 2f - 1f) * sc));
    }

    /** Eased diagonal highlight crossing the card during the first 60% of each second. */
    private static void shine(GuiGraphics g, int x, int y, int w, int h, float t, int color, float strength) {
        float p = t - Mth.m_14143_(t);
        // No sweep for the remaining 40% of each second.
        if (p > 0.6f) {
            return;
        }
        float k = p / 0.6f;
        // Smoothstep easing, so the highlight starts and stops slowly.
        k = k * k * (3f - 2f * k);
        // The highlight starts 16px left of the card and ends 16px right of it, so it enters and
        // leaves fully.
        float cx = x - 16 + k * (w + 32);
        for (int row = 0; row < h; row += 2) {
            // Shifting 0.6px per row slants the band into a diagonal.
            int sx = Math.round(cx + (h / 2f - row) * 0.6f);
            int y0 = y + row;
            int y1 = Math.min(y + h, y0 + 2);
            GalaxyUi.hGradient(g, sx - 8, y0, sx, y1, GalaxyColors.fade(color, 0f),
                    GalaxyColors.fade(color, strength));
            GalaxyUi.hGradient(g, sx, y0, sx + 8, y1, GalaxyColors.fade(color, strength),
                    GalaxyColors.fade(color, 0f));
        }
    }

    /** Sparkle crossing the perimeter with a fading trail. */
    private static void spark(GuiGraphics g, int x, int y, int w, int h, float t, int head, int trail) {
        float per = 2f * (w + h);
        int n = 7;
        // Drawn from the tail to the head so the head paints last and stays on top.
        for (int i = n - 1; i >= 0; i--) {
            // The double modulo keeps d non-negative when t - i * 0.012 dips below a whole lap. On
            // the VIP card per = 292, so the trail dots sit about 3.5px apart.
            float d = ((t - i * 0.012f) % 1f + 1f) % 1f * per;
            float px, py;
            // The perimeter is walked clockwise from the top-left: top, right, bottom, then left.
            if (d < w) { px = x + d; py = y; }
            else if (d < w + h) { px = x + w - 1; py = y + (d - w); }
            else if (d < 2f * w + h) { px = x + w - 1 - (d - w - h); py = y + h - 1; }
            else { px = x; py = y + h - 1 - (d - 2f * w - h); }
            if (i == 0) {
                RadarArt.glow(g, px, py, 5f, GalaxyColors.fade(head, 0.9f), head & 0xFFFFFF);
                g.m_280509_(Math.round(px) - 1, Math.round(py) - 1, Math.round(px) + 1, Math.round(py) + 1, head);
            } else {
                int c = GalaxyColors.fade(trail, 0.8f * (1f - i / (float) n));
                g.m_280509_(Math.round(px), Math.round(py), Math.round(px) + 1, Math.round(py) + 1, c);
            }
        }
    }

    /**
     * The VIP gem: a small pixel-art stone in the palette colour with a soft
     * glow and an occasional four-point sparkle.
     */
    private static void gem(GuiGraphics g, int x, int y, float t, float pulse) {
        // Alpha is stripped so the shades below can be forced opaque.
        int color = cycle(BRIGHT, t * 0.15f) & 0xFFFFFF;
        int bright = 0xFF000000 | GalaxyColors.lerp(color, 0xFFFFFF, 0.6f);
        int mid = 0xFF000000 | color;
        int dark = 0xFF000000 | GalaxyColors.lerp(color, 0x000000, 0.45f);

        // Soft glow behind the stone.
        RadarArt.glow(g, x + 7f, y + 6f, 9f + 3f * pulse, GalaxyColors.argb(112, color), color);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        // The 8×7 pixel grid draws at about 14×12 on screen.
        g.m_280168_().m_85841_(1.75f, 1.75f, 1f);

        // Pixel-art gem in its own pixels: a dark rim, a mid body, a bright
        // facet. It scales cleanly under the pose transform.
        g.m_280509_(1, 1, 7, 3, dark);
        g.m_280509_(0, 2, 8, 4, dark);
        g.m_280509_(1, 4, 7, 5, dark);
        g.m_280509_(2, 5, 6, 6, dark);
        g.m_280509_(3, 6, 5, 7, dark);
        g.m_280509_(2, 2, 6, 3, mid);
        g.m_280509_(1, 3, 7, 4, mid);
        g.m_280509_(3, 4, 5, 6, mid);
        g.m_280509_(2, 1, 4, 2, bright);
        g.m_280509_(2, 2, 3, 3, bright);
        g.m_280168_().m_85849_();

        // Four-point sparkle at the start of each second.
        float p = t - Mth.m_14143_(t);
        if (p < 0.35f) {
            float a = Mth.m_14031_(p / 0.35f * 3.1415927f);
            int sx = x + 4, sy = y + 3;
            // The arm length grows from 2 to 5 as the sparkle peaks.
            int len = Math.round(2f + 3f * a);
            g.m_280509_(sx - len, sy, sx + len + 1, sy + 1, GalaxyColors.fade(0xFFFFFFFF, a));
            g.m_280509_(sx, sy - len, sx + 1, sy + len + 1, GalaxyColors.fade(0xFFFFFFFF, a));
        }
    }

    private static void small(GuiGraphics g, Component text, float x, float y, float scale, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280614_(Minecraft.m_91087_().f_91062_, text, 0, 0, color, true);
        g.m_280168_().m_85849_();
    }
}
