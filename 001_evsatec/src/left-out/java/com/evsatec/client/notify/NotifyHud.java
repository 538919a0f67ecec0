package com.evsatec.client.notify;

import com.evsatec.client.events.EventText;
import com.evsatec.client.events.EventTrackerHud;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.jetbrains.annotations.Nullable;

/**
 * Stacked popups pinned to one corner. Popup text is rendered with
 * {@link EventText#local}.
 */
public final class NotifyHud {
    /**
     * The overlay ignores the gui and partial tick; render keeps its own wall clock for easing and
     * fades.
     */
    public static final IGuiOverlay OVERLAY = (gui, g, partialTick, sw, sh) -> render(g, sw, sh);

    /** Stack-wide width at scale 1.0. */
    static final int W = 172;

    private static final int PAD = 6;
    private static final int ICON_BOX = 22;
    private static final int MAX_LINES = 3;
    private static final int GAP = 4;

    /** Lowest y std-scale pixel the boss bars occupy this frame. */
    private static int bossBottom;
    /** Frame clock for the smoothing, so slide speed is framerate-free. */
    private static long lastFrame;

    private NotifyHud() {
    }

    /** Records the bottom of a boss bar drawn this frame. */
    static void bossBar(int yStd) {
        // Keeps the lowest bar bottom seen, 8 px below the reported y. render reads it once and
        // resets it to 0, so only bars reported since the last render count.
        bossBottom = Math.max(bossBottom, yStd + 8);
    }

    public static int bossBottom() {
        return bossBottom;
    }

    /**
     * HeistClient.isEmpty, looked up once by reflection; a failed lookup is
     * cached as null.
     */
    @Nullable
    private static Method heistEmpty;
    private static boolean heistLooked;

    /**
     * The lookup runs once. An invoke failure also drops the method for good, so later calls
     * return false without retrying.
     */
    private static boolean heistActive() {
        if (!heistLooked) {
            heistLooked = true;
            try {
                heistEmpty = Class.forName("com.evsatec.client.heist.HeistClient")
                        .getDeclaredMethod("isEmpty");
                heistEmpty.setAccessible(true);
            } catch (Throwable ignored) {
                heistEmpty = null;
            }
        }
        if (heistEmpty == null) return false;
        try {
            return !(boolean) heistEmpty.invoke(null);
        } catch (Throwable error) {
            heistEmpty = null;
            return false;
        }
    }

    static void render(GuiGraphics g, int sw, int sh) {
        // Read then clear, so a bar that stops drawing no longer pushes the stack down.
        int boss = bossBottom;
        bossBottom = 0;

        Minecraft mc = Minecraft.m_91087_();
        long now = System.currentTimeMillis();
        // The clock advances even when nothing is shown. The first frame (lastFrame 0) or a long
        // stall clamps to 0.1 s, so cards can't jump across the screen in one step.
        float dt = Mth.m_14036_((now - lastFrame) / 1000F, 0F, 0.1F);
        lastFrame = now;

        var list = NotifyClient.SHOWN;
        if (list.isEmpty()) return;

        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;

        NotifyClientConfig.Data cfg = NotifyClientConfig.get();
        // Shrinks when the screen is narrower than W / 0.42, about 410 px, and never goes below
        // 0.5. Example: sw 300 gives 300 * 0.42 / 172 = 0.73, then times cfg.scale.
        float s = Math.max(0.5F, cfg.scale * Math.min(1F, sw * 0.42F / W));
        // Only "top_left" puts the stack on the left and only "bottom_right" puts it at the
        // bottom. Any other value, null included, means top right.
        boolean right = !"top_left".equals(cfg.corner);
        boolean top = !"bottom_right".equals(cfg.corner);
        int x = right ? Math.round(sw - 4 - W * s) : 4;

        float anchor;
        if (top) {
            anchor = topOffset(mc, boss, x, W * s, sw);
            // Never let the stack open on top of the event tracker's last drawn area.
            int[] tr = EventTrackerHud.lastRect();
            // Applies only when the card column overlaps the tracker rect horizontally (indices 0
            // and 1 are the x edges); the stack then starts 3 px under index 2.
            if (tr != null && x < tr[1] && x + W * s > tr[0]) {
                anchor = Math.max(anchor, tr[2] + 3);
            }
            // While a heist is active, keep the stack below its on-screen strip.
            if (right && heistActive()) {
                anchor = Math.max(anchor, sh / 4 + 50);
            }
        } else {
            // Toasts open bottom-up; clear the hotbar when they reach it.
            boolean overHotbar = x < sw / 2 + 96;
            // A stack that starts left of sw/2 + 96 is lifted 40 px.
            anchor = sh - 4 - (overHotbar ? 40 : 0);
        }

        var font = GalaxyUi.font();

        float cursor = 0F;
        // Iterates a copy, so changes to the shared list during drawing don't disturb the loop.
        for (NotifyClient.Popup p : new ArrayList<>(list)) {
            int h = height(p, font);

            // Eased y-offset below the anchor so the surviving cards glide
            // up as head cards expire.
            float target = cursor;
            // NaN marks a new card: it snaps to its slot instead of gliding in from 0. Otherwise
            // it closes dt * 12 of the gap per frame, about 0.2 at 60 fps.
            if (Float.isNaN(p.y)) p.y = target;
            else p.y += (target - p.y) * Math.min(1F, dt * 12F);
            // The cursor is in unscaled units; it is multiplied by s only when the card is placed.
            cursor += h + GAP;

            float py = top ? anchor + p.y * s : anchor - (p.y + h) * s;
            // Offscreen cards are skipped but still eased, so they don't jump when they come back
            // into view.
            if (top ? py > sh : py + h * s < 0) continue;

            draw(g, font, p, x, py, s, h, right, now, cfg.actionHint);
        }
    }

    /**
     * Anchor y in standard-scale pixels: clears the vanilla effect
     * indicator rows and the boss bars.
     */
    private static float topOffset(Minecraft mc, int boss, int x, float w, int sw) {
        boolean good = false;
        boolean bad = false;
        if (mc.f_91074_ != null) {
            for (MobEffectInstance e : mc.f_91074_.m_21220_()) {
                if (!e.m_19575_()) continue;
                if (e.m_19544_().m_19486_()) good = true;
                else bad = true;
            }
        }
        // Adds 25 px if any shown effect is beneficial and 26 px if any is not. Example: both
        // kinds give 4 + 25 + 26 = 55.
        float y = 4 + (good ? 25 : 0) + (bad ? 26 : 0);
        // The boss band is taken as 93 px either side of centre.
        boolean overBoss = x < sw / 2 + 93 && x + w > sw / 2 - 93;
        if (boss > 0 && overBoss) y = Math.max(y, boss + 2);
        return y;
    }

    /** Text column width inside the card, for line wrapping. */
    private static int bodyWidth() {
        // 172 - 6 - 22 - 6 - 6 = 132 px.
        return W - 6 - ICON_BOX - 6 - PAD;
    }

    private static List<FormattedCharSequence> lines(NotifyClient.Popup p, Font font) {
        int bw = bodyWidth();
        // Wrapped lines are cached and only rebuilt when the body or width changes.
        Component body = EventText.local(p.notice.body());
        if (p.lines == null || p.linesWidth != bw || !body.equals(p.linesSource)) {
            var all = font.m_92923_(body, bw);
            // Size the card to what actually gets drawn (at most MAX_LINES).
            p.lines = all.size() > MAX_LINES ? new ArrayList<>(all.subList(0, MAX_LINES)) : all;
            p.linesWidth = bw;
            p.linesSource = body;
        }
        return p.lines;
    }

    private static int height(NotifyClient.Popup p, Font font) {
        int body = lines(p, font).size() * 10;
        int content = 6 + 7 + body + (p.hint != null ? 11 : 0);
        // Example: 2 lines plus a hint gives 6 + 7 + 20 + 11 = 44, plus padding 56, so 58. With no
        // body lines the card still gets the 34 minimum plus 2, so 36.
        return Math.max(34, content + 2 * PAD) + 2;
    }

    private static void draw(GuiGraphics g, Font font, NotifyClient.Popup p,
                             int x, float y, float s, int h, boolean right, long now,
                             boolean showHint) {
        // Fade-in takes 340 ms and fade-out 320 ms. in * 1.8 reaches full alpha at about 190 ms.
        float in = Mth.m_14036_((now - p.start) / 340F, 0F, 1F);
        float out = p.leaving ? Mth.m_14036_((now - p.leaveAt) / 320F, 0F, 1F) : 0F;
        float alpha = Math.min(Mth.m_14036_(in * 1.8F, 0F, 1F), 1F - out);
        if (alpha <= 0.02F) return;

        // Slide in with a spring overshoot, out accelerating to the wall.
        float slide = (1F - easeOutBack(in)) * (W + 12) + out * out * (W + 12);
        float dx = right ? slide : -slide;

        // Push and pop sit in try/finally, so the pose stack stays balanced if any draw throws.
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(x + dx * s, y, 300);
            g.m_280168_().m_85841_(s, s, 1f);

            int c = p.color;
            int bg = GalaxyColors.fade(0xEE0E0E1A, alpha);
            g.m_280509_(2, 2, W + 2, h + 2, GalaxyColors.fade(0x50000000, alpha));
            GalaxyUi.card(g, 0, 0, W, h, bg, GalaxyColors.fade(c, 0.55f * alpha));
            // Accent rail on the left edge + a soft inner top glow.
            g.m_280509_(1, 1, 4, h - 1, GalaxyColors.fade(c, alpha));
            GalaxyUi.hGradient(g, 4, 1, W - 1, 2, GalaxyColors.fade(c, 0.45f * alpha), GalaxyColors.fade(c, 0f));

            // Icon tile (slightly brighter than the surface so that the 16px icon stands out).
            int ix = 8;
            int iy = 6;
            GalaxyUi.card(g, ix, iy, ICON_BOX, ICON_BOX,
                    GalaxyColors.fade(GalaxyColors.lerpArgb(0xFF101018, c, 0.18f), alpha),
                    GalaxyColors.fade(c, 0.7f * alpha));
            // The icon draw takes no alpha, so the icon is held back until the card is over 0.45
            // opaque.
            if (alpha > 0.45f) g.m_280480_(p.icon, ix + 3, iy + 3);

            // Text layer above the icon so the item icon doesn't overdraw it.
            g.m_280168_().m_252880_(0f, 0f, 200f);
            int tx = ix + ICON_BOX + 6;
            int tw = W - tx - PAD;
            // The floor of 5 keeps the alpha byte away from the near-zero values that the font
            // renders fully opaque.
            int ta = Math.max(5, Math.round(alpha * 255));
            GalaxyUi.clipped(g, GalaxyUi.bold(EventText.local(p.notice.title())), tx, 6, tw, (ta << 24) | 0xFFFFFF);
            int ly = 19;
            List<FormattedCharSequence> lines = lines(p, font);
            for (FormattedCharSequence line : lines) {
                g.m_280649_(font, line, tx, ly, (ta << 24) | 0xC8CCDA, false);
                ly += 10;
            }
            if (p.hint != null && showHint) {
                int hw = font.m_92852_(p.hint);
                int hx = W - PAD - hw;
                g.m_280614_(font, p.hint, hx, h - PAD - 9, (Math.max(5, Math.round(alpha * 230)) << 24) | 0xFFB84D, false);
            }

            // Decaying time bar; empty once the entry is leaving.
            float left = p.leaving ? 0f : 1f - Mth.m_14036_((float) (now - p.start - 340) / p.duration, 0f, 1f);
            // Full width is 164 px; half the time left gives 82 px.
            int bw = Math.round((W - 8) * left);
            g.m_280509_(4, h - 3, W - 4, h - 1, GalaxyColors.fade(0x40FFFFFF, alpha));
            if (bw > 0) g.m_280509_(4, h - 3, 4 + bw, h - 1, GalaxyColors.fade(c, alpha));
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Returns 0 at t = 0 and 1 at t = 1, rising above 1 in between.
     */
    private static float easeOutBack(float t) {
        float c1 = 1.70158f;
        float c3 = c1 + 1f;
        float u = t - 1f;
        return 1f + c3 * u * u * u + c1 * u * u;
    }
}
