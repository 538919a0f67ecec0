/*
 * Draws two animated, framed banners for the pause menu, VIP and Missions, and supplies their
 * tooltips and click actions. `vip` and `missions` each push a pose scaled about the banner
 * centre. They draw a halo and a gradient fill, then clip with `clip` for stars or sparks and the
 * `shine` sweep. After the clip is turned off they draw the border, an icon and the text, and
 * finally pop the pose. All motion comes from one time value from `seconds`, fed through `cycle`,
 * `beat` and `hash`, so a call with `anim` false always draws the same still frame. VIP text and
 * badges read `VipClient.state()`, which stays null until the server has answered `onMenuOpened`.
 */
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

/**
 * Эффектные рамочные баннеры в стиле кнопок главного меню (VIP и Missions) для паузы, с анимацией
 * от системного времени и тултипами. Рисуют градиент вместо кадра, искры, бегущий блик, слово с
 * цветовой волной и маленькую «пиксель-гемму» перед VIP.
 */
public final class MenuBanners {

    public static final int VIP_W = 122;
    public static final int MISSIONS_W = 110;
    public static final int H = 24;

    private MenuBanners() {}

    public static boolean vipAvailable() { return VipClient.serverHasVip(); }

    /**
     * True only when the client's command tree has a root child named "missions". Any runtime
     * exception while reading the tree counts as unavailable.
     */
    public static boolean missionsAvailable() {
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        try {
            return conn != null && conn.m_105146_().getRoot().getChild("missions") != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Запросить у сервера актуальное состояние VIP. */
    public static void onMenuOpened() { VipClient.requestState(); }

    public static void openVip() { HubActions.vip(); }

    public static void openMissions() { HubActions.command("missions"); }

    // --- Палитры ---

    private static final int[] NEBULA = {
            0xFF1A0838, 0xFF4B1FD8, 0xFFB03CFF, 0xFF0FB8FF, 0xFF2A0F6E, 0xFFFF4FC8};
    private static final int[] BRIGHT = {
            0xFFC68CFF, 0xFF00E5FF, 0xFFFF6AD5, 0xFFFFE27A, 0xFF8A7BFF};
    private static final int[] FIRE = {
            0xFF3A0E00, 0xFFA8320A, 0xFFFF7A1E, 0xFFFFC44D, 0xFF7A1E00};
    private static final int[] GOLD = {0xFFFFD54A, 0xFFFFF4C2, 0xFFFF9F43, 0xFFFFE27A};

    /**
     * With `anim`, time in seconds wraps every hour (0 to 3600), which keeps float precision
     * usable. Without it, the fixed 0.35 gives a still frame where `beat` is 0, since 0.35 is past
     * 0.18.
     */
    private static float seconds(boolean anim) {
        return anim ? (System.currentTimeMillis() % 3_600_000L) / 1000f : 0.35f;
    }

    /**
     * Walks a palette as a loop over each unit of t, using only the fractional part. For a
     * 5-colour palette and t = 2.3, f = 1.5 and i = 1, so the result is the halfway blend of
     * cols[1] and cols[2]. The modulo on i + 1 wraps the last colour back to the first.
     */
    private static int cycle(int[] cols, float t) {
        float f = (t - Mth.m_14143_(t)) * cols.length;
        int i = Mth.m_14143_(f);
        return GalaxyColors.lerpArgb(cols[i % cols.length], cols[(i + 1) % cols.length],
                f - i);
    }

    /**
     * A short pulse at the start of every unit of t: a sine hump over the first 0.18 of the
     * fraction, and 0 for the rest. For example, t = 4.09 gives p = 0.09 and sin(π/2) = 1, the
     * peak.
     */
    private static float beat(float t) {
        float p = t - Mth.m_14143_(t);
        return p < 0.18f ? Mth.m_14031_(p / 0.18f * (float) Math.PI) : 0f;
    }

    /**
     * Deterministic pseudo-random value in [0, 1) for an integer seed, taken as the fractional
     * part of a scaled sine. The same seed gives the same star or spark position on every frame.
     */
    private static float hash(int n) {
        float s = Mth.m_14031_(n * 12.9898f + 78.233f) * 43758.5453f;
        return s - Mth.m_14143_(s);
    }

    // --- VIP ---

    /** Рисует VIP-баннер. Возвращает {@code true}, если под курсором. */
    public static boolean vip(GuiGraphics g, int x, int y, int w, int h, int mx, int my,
            boolean anim) {
        Font font = Minecraft.m_91087_().f_91062_;
        float t = seconds(anim);
        // Hover is tested on the unscaled rectangle, so the 3% hover growth does not widen the hit
        // area.
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        float pulse = beat(t);

        VipStateS2C s = VipClient.state();

        g.m_280168_().m_85836_();
        // Scales about the banner centre by translating to it, scaling, then translating back. The
        // pose is popped at the very end, so every later drawing step uses this scale.
        float sc = 1f + 0.025f * pulse + (hover ? 0.03f : 0f);
        g.m_280168_().m_252880_(x + w / 2f, y + h / 2f, 0);
        g.m_280168_().m_85841_(sc, sc, 1f);
        g.m_280168_().m_252880_(-(x + w / 2f), -(y + h / 2f), 0);

        // 1) Пульсирующий ореол вокруг баннера.
        int edge = cycle(BRIGHT, t * 0.22f);
        float glow = 0.35f + 0.45f * pulse + (hover ? 0.25f : 0f);
        // Draws three rings from the outside in. Alpha is glow / (k + 0.5), so the outer ring is
        // faintest: at glow 0.35 the alphas run 0.1, 0.14 and 0.23.
        for (int k = 3; k >= 1; k--) {
            GalaxyUi.card(g, x - k, y - k, w + 2 * k, h + 2 * k, 0,
                    GalaxyColors.fade(edge, glow / (k + 0.5f)));
        }
        // Тусклая градиентная заливка вместо плоского кадра кнопки — сразу читается как «фон».
        int seg = 8;
        for (int i = 0; i < seg; i++) {
            // Integer division spreads the w − 2 inner pixels over 8 strips with no gaps. Each
            // strip's end colour equals the next strip's start colour, so the gradient runs on
            // without seams.
            int x0 = x + 1 + (w - 2) * i / seg;
            int x1 = x + 1 + (w - 2) * (i + 1) / seg;
            int c0 = cycle(NEBULA, i / (float) seg * 0.55f + t * 0.11f);
            int c1 = cycle(NEBULA, (i + 1) / (float) seg * 0.55f + t * 0.11f);
            GalaxyUi.hGradient(g, x0, y + 1, x1, y + h - 1, c0, c1);
        }
        g.m_280024_(x + 1, y + 1, x + w - 1, y + h - 1, hover ? 0x00000000 : 0x18000000,
                hover ? 0x50000000 : 0x78000000);

        // 2) Содержимое — ограничено формой кнопки (под масштаб «прыжка»).
        clip(g, x, y, w, h, sc);

        // 2a) Мерцающие звёзды, дрейфующие влево.
        for (int i = 0; i < 18; i++) {
            float bx = hash(i * 3 + 1), by = hash(i * 3 + 2);
            float sp = 0.4f + hash(i * 3 + 3);
            // Java's % can return a negative result, so the value is wrapped twice. With w − 2 =
            // 120, a raw −30 becomes −30 % 120 = −30, then +120 = 90, then % 120 = 90, so drifting
            // stars re-enter from the right.
            float px = x + 1 + (((bx * (w - 2) - t * 5f * sp) % (w - 2)) + (w - 2)) % (w - 2);
            float py = y + 2 + by * (h - 4);
            float tw = Mth.m_14031_(t * (float) Math.PI * 2f * (0.35f + 0.5f * sp) + i * 1.7f);
            float a = 0.2f + 0.8f * Math.max(0f, tw) * Math.max(0f, tw);
            int col = i % 4 == 0 ? 0xFF9FF0FF : i % 4 == 1 ? 0xFFFFC8F4 : 0xFFFFFFFF;
            int sx = Math.round(px), sy = Math.round(py);
            g.m_280509_(sx, sy, sx + 1, sy + 1, GalaxyColors.fade(col, a));
            // sp is in [0.4, 1.4), so only the faster stars, and only while bright, get the
            // cross-shaped rays.
            if (sp > 1.15f && a > 0.6f) {
                // крупные «звёзды» — со слабым алмазным лучом
                g.m_280509_(sx - 1, sy, sx + 2, sy + 1, GalaxyColors.fade(col, a * 0.5f));
                g.m_280509_(sx, sy - 1, sx + 1, sy + 2, GalaxyColors.fade(col, a * 0.5f));
            }
        }

        // 2b) Бегущий блик (мягкий штрих шириной ~16px).
        shine(g, x, y, w, h, t, 0xFFFFFFFF, 0.55f);
        // Ends the clip begun by `clip`. The border, spark, gem and text below may therefore reach
        // past the inner area.
        g.m_280618_();

        // 3) Анимированная неоновая рамка поверх всего.
        int edge2 = cycle(BRIGHT, t * 0.22f + 0.5f);
        GalaxyUi.hGradient(g, x + 1, y, x + w - 1, y + 1, edge, edge2);
        GalaxyUi.hGradient(g, x + 1, y + h - 1, x + w - 1, y + h, edge2, edge);
        g.m_280509_(x, y + 1, x + 1, y + h - 1, edge);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, edge2);

        // 3a) Бегущая искра по рамке.
        spark(g, x, y, w, h, t * 0.45f, 0xFFFFFFFF, edge);

        // 4) Маленькая пиксель-гемма перед текстом.
        gem(g, x + 7, y + 5, t, pulse);

        // 5) Слово «VIP» с волной по цветам — справа, оставляя место гемме и под маленький «!».
        int tx = x + 27;
        MutableComponent title = Component.m_237119_();
        String word = "VIP";
        for (int i = 0; i < word.length(); i++) {
            // The alpha is stripped before blending 35% toward white, because the style colour
            // takes RGB only. Each letter samples the palette 0.18 further on, so the colours
            // ripple across "VIP".
            int ci = GalaxyColors.lerp(cycle(BRIGHT, t * 0.5f + i * 0.18f) & 0x00FFFFFF,
                    0x00FFFFFF, 0.35f);
            title.m_7220_(Component.m_237113_(String.valueOf(word.charAt(i)))
                    .m_130938_(st -> st.m_178520_(ci)));
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(tx, y + 3.5f, 0);
        g.m_280168_().m_85841_(1.2f, 1.2f, 1f);
        g.m_280614_(font, GalaxyUi.bold(title), 0, 0, 0xFFFFFFFF, true);
        g.m_280168_().m_85849_();
        // The title width is multiplied by the same 1.2 scale used to draw it, so the ✦ lands just
        // after the visible word.
        int vw = Math.round(font.m_92852_(GalaxyUi.bold(title)) * 1.2f);
        g.m_280614_(font, Component.m_237113_("✦"), tx + vw + 3, y + 4,
                GalaxyColors.fade(0xFFFFFFFF, 0.65f + 0.35f * Mth.m_14031_(t * 4f)), true);

        // 6) Подстрока: число гемов или подсказка, пока состояние не получено.
        Component sub = s == null ? Component.m_237115_("evsatec.menu.vip.sub")
                : Component.m_237110_("evsatec.menu.vip.gems", Numbers.full(s.gems));
        small(g, sub, tx, y + 15, 0.7f, 0xFFE8DCFF);

        // 7) Маленькая «!» (с пульсирующим ореолом), если есть дейли-бонус; затем бейдж скидки.
        if (s != null) {
            // Finds the highest discount among offers the player does not own. If there is none,
            // best stays 0 and no badge is drawn.
            int best = 0;
            for (VipStateS2C.Offer o : s.offers) {
                if (!o.owned()) best = Math.max(best, o.percent());
            }
            int right = x + w - 3;
            if (s.dailyReady) {
                float bl = 0.6f + 0.4f * Mth.m_14031_(t * 6f);
                RadarArt.glow(g, right - 2, y + 1, 6f,
                        GalaxyColors.fade(0xFFFF3030, 0.7f * bl), 0x00FF3030);
                GalaxyUi.card(g, right - 6, y - 3, 9, 9, 0xFFE53935, 0xFF7A0000);
                small(g, Component.m_237113_("!"), right - 3, y - 2, 0.75f, 0xFFFFFFFF);
                // When the daily "!" takes the right corner, the discount badge is shifted 10 px
                // left so the two do not overlap.
                right -= 10;
            }
            if (best > 0) {
                Component pct = Component.m_237113_("-" + best + "%");
                int pw = Math.round(font.m_92852_(pct) * 0.7f) + 5;
                int gc = cycle(GOLD, t * 0.8f);
                GalaxyUi.card(g, right - pw, y - 3, pw, 9,
                        GalaxyColors.lerpArgb(0xFFB83A2E, 0xFFE0502E,
                                0.5f + 0.5f * Mth.m_14031_(t * 3f)),
                        gc);
                small(g, pct, right - pw + 3, y - 1, 0.7f, 0xFFFFFFFF);
            }
        }
        g.m_280168_().m_85849_();
        return hover;
    }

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
            // Shown only while the event is still running by server time and its multiplier
            // exceeds 1. The multiplier is rounded to one decimal and a trailing ".0" is dropped,
            // so 1.5 shows as "1.5" and 2.0 as "2".
            if (s.eventUntil > VipClient.serverNow() && s.eventMult > 1f) {
                out.add(Component.m_237110_("evsatec.menu.vip.event",
                        String.valueOf(Math.round(s.eventMult * 10) / 10f).replace(".0", ""))
                        .m_130940_(ChatFormatting.YELLOW));
            }
        }
        return out;
    }

    // --- Missions ---

    /** Рисует баннер миссий. Возвращает {@code true}, если под курсором. */
    public static boolean missions(GuiGraphics g, int x, int y, int w, int h, int mx, int my,
            boolean anim) {
        Font font = Minecraft.m_91087_().f_91062_;
        float t = seconds(anim);
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        // The half-unit offset puts the Missions pulse midway between VIP pulses, so the two
        // banners never peak together.
        float pulse = beat(t + 0.5f); // пульс со сдвигом от VIP-баннера

        g.m_280168_().m_85836_();
        float sc = 1f + 0.02f * pulse + (hover ? 0.03f : 0f);
        g.m_280168_().m_252880_(x + w / 2f, y + h / 2f, 0);
        g.m_280168_().m_85841_(sc, sc, 1f);
        g.m_280168_().m_252880_(-(x + w / 2f), -(y + h / 2f), 0);

        int edge = cycle(GOLD, t * 0.3f);
        float glow = 0.3f + 0.4f * pulse + (hover ? 0.25f : 0f);
        for (int k = 3; k >= 1; k--) {
            GalaxyUi.card(g, x - k, y - k, w + 2 * k, h + 2 * k, 0,
                    GalaxyColors.fade(0xFFFF9F43, glow / (k + 0.5f)));
        }
        // Тёплая градиентная заливка «фона» (вместо плоского кадра 3D-кнопки).
        int seg = 7;
        for (int i = 0; i < seg; i++) {
            int x0 = x + 1 + (w - 2) * i / seg;
            int x1 = x + 1 + (w - 2) * (i + 1) / seg;
            GalaxyUi.hGradient(g, x0, y + 1, x1, y + h - 1,
                    cycle(FIRE, i / (float) seg * 0.5f - t * 0.13f),
                    cycle(FIRE, (i + 1) / (float) seg * 0.5f - t * 0.13f));
        }
        g.m_280024_(x + 1, y + 1, x + w - 1, y + h - 1, hover ? 0x10000000 : 0x30000000,
                hover ? 0x60000000 : 0x88000000);

        // Содержимое — в границах формы кнопки (под масштаб).
        clip(g, x, y, w, h, sc);

        // Восходящие жаркие искры с опадающей яркостью.
        for (int i = 0; i < 12; i++) {
            float sp = 0.5f + hash(i * 5 + 7);
            // t ≥ 0 and hash ≥ 0, so life stays in [0, 1). Each spark rises from near the bottom
            // (life 0) to the top, fading as (1 − life) · 0.9, then restarts with its own speed
            // and phase.
            float life = (t * 0.6f * sp + hash(i * 5 + 3)) % 1f;
            float px = x + 2 + hash(i * 5 + 1) * (w - 4)
                    + Mth.m_14031_(t * 3f + i) * 2f;
            float py = y + h - 2 - life * (h - 3);
            int c = GalaxyColors.fade(
                    i % 3 == 0 ? 0xFFFFF4C2 : 0xFFFFB13D,
                    (1f - life) * 0.9f);
            g.m_280509_(Math.round(px), Math.round(py),
                    Math.round(px) + 1, Math.round(py) + 1, c);
        }

        // Бегущий тёплый блик.
        shine(g, x, y, w, h, t + 0.5f, 0xFFFFF4C2, 0.45f);
        g.m_280618_();

        // Внешняя рамка — идёт за скейлом.
        GalaxyUi.card(g, x, y, w, h, 0, edge);

        // Вращающийся шар с ореолом + плоский текст.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 13, y + h / 2f, 0);
        // Rotates about the ball centre, which sits 13 px in and at mid-height. With animation off
        // the angle is 0.
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(anim ? (t * 40f) % 360f : 0f));
        RadarArt.glow(g, 0, 0, 10f + 2f * pulse, 0x70FFB13D, 0x00FFB13D);
        RadarMenuScreen.ball(g, 4, -7, -7, 14, 1f);
        g.m_280168_().m_85849_();

        int tx = x + 25;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(tx, y + 4f, 0);
        g.m_280168_().m_85841_(1.05f, 1.05f, 1f);
        g.m_280614_(font,
                GalaxyUi.bold(Component.m_237115_("evsatec.menu.missions")), 0, 0,
                cycle(GOLD, t * 0.5f), true);
        g.m_280168_().m_85849_();
        small(g, Component.m_237115_("evsatec.menu.missions.sub"), tx, y + 15, 0.7f,
                0xFFFFE6C2);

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

    // --- Helpers ---

    /**
     * Ограничивает рисование прямоугольником кнопки в новом пространстве трансформаций.
     * Использовать только если {@code g.pose()} уже содержит scale about (cx, cy).
     */
    private static void clip(GuiGraphics g, int x, int y, int w, int h, float sc) {
        float cx = x + w / 2f, cy = y + h / 2f;
        g.m_280588_(
                Math.round(cx - (w / 2f - 1) * sc),
                Math.round(cy - (h / 2f - 1) * sc),
                Math.round(cx + (w / 2f - 1) * sc),
                Math.round(cy + (h / 2f - 1) * sc));
    }

    /** Бегущий мягкий триангулярный блик по плоскости прямоугольника. */
    private static void shine(GuiGraphics g, int x, int y, int w, int h, float t, int color,
            float strength) {
        // Active only for the first 60% of each unit of t. The smoothstep eases the sweep centre
        // from 16 px left of the banner to 16 px past its right edge.
        float p = t - Mth.m_14143_(t);
        if (p > 0.6f) return; // короткая активная фаза — они «вспыхивают» редко
        // smoothstep от x-16 до x+w+16
        float k = p / 0.6f;
        k = k * k * (3 - 2 * k);
        float cx = x - 16 + k * (w + 32);
        int bw = 16;
        // Draws 2-px rows, each a 16-px band that fades in to the centre and out again. The centre
        // shifts 0.6 px per row around mid-height, which slants the band.
        for (int row = 0; row < h; row += 2) {
            int sx = Math.round(cx + (h / 2f - row) * 0.6f); // лёгкий наклон
            int y0 = y + row, y1 = Math.min(y + h, y0 + 2);
            GalaxyUi.hGradient(g, sx - bw / 2, y0, sx, y1, GalaxyColors.fade(color, 0f),
                    GalaxyColors.fade(color, strength));
            GalaxyUi.hGradient(g, sx, y0, sx + bw / 2, y1, GalaxyColors.fade(color, strength),
                    GalaxyColors.fade(color, 0f));
        }
    }

    /** Искра с шлейфом бежит по периметру рамки. */
    private static void spark(GuiGraphics g, int x, int y, int w, int h, float t, int color,
            int trail) {
        // One trip around the border is one unit of t. The distance d is mapped onto the top edge
        // going right, the right edge going down, the bottom going left, then the left going up.
        // For w = 122 and h = 24, d = 130 lands on the right edge 8 px down.
        float per = 2f * (w + h); // периметр точек
        // The trail runs from the oldest point (i = 6) to the head (i = 0), so the head is drawn
        // last, on top. Trail alpha falls to 0.8 · (1 − 6/7) ≈ 0.11 at the tail.
        for (int i = 6; i >= 0; i--) {
            float d = (((t - i * 0.012f) % 1f) + 1f) % 1f * per;
            float px, py;
            if (d < w) {
                px = x + d;
                py = y;
            } else if (d < w + h) {
                px = x + w - 1;
                py = y + (d - w);
            } else if (d < 2 * w + h) {
                px = x + w - 1 - (d - w - h);
                py = y + h - 1;
            } else {
                px = x;
                py = y + h - 1 - (d - 2 * w - h);
            }
            if (i == 0) {
                // ярчайшая голова — с ореолом
                RadarArt.glow(g, px, py, 5f, GalaxyColors.fade(color, 0.9f), color & 0x00FFFFFF);
                g.m_280509_(Math.round(px) - 1, Math.round(py) - 1, Math.round(px) + 1,
                        Math.round(py) + 1, color);
            } else {
                int c = GalaxyColors.fade(trail, 0.8f * (1f - i / 7f));
                g.m_280509_(Math.round(px), Math.round(py), Math.round(px) + 1,
                        Math.round(py) + 1, c);
            }
        }
    }

    /**
     * Пиксельный кристалл 8×8, увеличенный в 1.75 раза, с ореолом и периодической крест-искрой.
     * Цвет берётся из анимированного цикла палитры.
     */
    private static void gem(GuiGraphics g, int x, int y, float t, float pulse) {
        // One colour makes three shades: `dark` is 45% toward black, `light` is 60% toward white,
        // and `c` is the opaque base. At 1.75 scale the 8-unit shape covers about 14 px, and the
        // glow at (x + 7, y + 6) sits near its centre.
        int color = cycle(BRIGHT, t * 0.15f) & 0x00FFFFFF;
        int dark = 0xFF000000 | GalaxyColors.lerp(color, 0x000000, 0.45f);
        int light = 0xFF000000 | GalaxyColors.lerp(color, 0xFFFFFF, 0.6f);
        int c = 0xFF000000 | color;
        // мягкое свечение вокруг
        RadarArt.glow(g, x + 7, y + 6, 9f + 3f * pulse,
                GalaxyColors.argb(0x70, color), color);
        // кристалл
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(1.75f, 1.75f, 1f); // 8×8 игровых пикселей
        g.m_280509_(1, 1, 7, 3, dark);   // темный верх
        g.m_280509_(0, 2, 8, 4, dark);   // широкая лев/прав
        g.m_280509_(1, 4, 7, 5, dark);
        g.m_280509_(2, 5, 6, 6, dark);
        g.m_280509_(3, 6, 5, 7, dark);   // узкий низ
        g.m_280509_(2, 2, 6, 3, c);
        g.m_280509_(1, 3, 7, 4, c);
        g.m_280509_(3, 4, 5, 6, c);
        g.m_280509_(2, 1, 4, 2, light);  // блик
        g.m_280509_(2, 2, 3, 3, light);
        g.m_280168_().m_85849_();
        // короткая крест-искра раз в цикл
        float p = t - Mth.m_14143_(t);
        // For the first 35% of each unit of t, a white cross flashes over the gem. Its half-length
        // grows from 2 to 5 px and back, following a sine of the phase.
        if (p < 0.35f) {
            float a = Mth.m_14031_(p / 0.35f * (float) Math.PI);
            int sx = x + 4, sy = y + 3;
            int len = Math.round(2 + 3 * a);
            g.m_280509_(sx - len, sy, sx + len + 1, sy + 1, GalaxyColors.fade(0xFFFFFFFF, a));
            g.m_280509_(sx, sy - len, sx + 1, sy + len + 1, GalaxyColors.fade(0xFFFFFFFF, a));
        }
    }

    /**
     * Draws text at a given scale and position inside its own push and pop, so it leaves the
     * caller's pose unchanged.
     */
    private static void small(GuiGraphics g, Component text, float x, float y, float scale,
            int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280614_(Minecraft.m_91087_().f_91062_, text, 0, 0, color, true);
        g.m_280168_().m_85849_();
    }
}
