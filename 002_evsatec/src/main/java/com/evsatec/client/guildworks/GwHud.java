/*
 * Keeps client-side HUD state in static fields and draws it through a Forge overlay. setBuffs
 * replaces the buff list from server lines, toast appends to a bounded queue, and clear wipes
 * both. On each frame, render drops buffs whose end time has passed, stacks the rest as chips
 * centered vertically on the right edge, and moves to the next toast once the one on screen is
 * older than its lifetime. All timing uses wall-clock milliseconds, so buffs run out on schedule
 * even when no new data arrives.
 */
package com.evsatec.client.guildworks;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.guildworks.GwCatalog;
import com.evsatec.guildworks.GwItems;
import com.evsatec.guildworks.net.GwViews;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The in-world HUD: a vertical stack of active-buff chips down the right edge of the screen plus a
 * one-at-a-time toast. Buffs are fed by {@link GwViews.BuffLine} lists and expire on their own
 * while rendering; toasts are queued and shown one after another.
 */
public final class GwHud {

    /**
     * endMs is an absolute wall-clock end time. total is the full duration in seconds, kept at
     * least 1 because it divides the time-left fraction.
     */
    private record Buff(GwCatalog.Buff type, float value, long endMs, int total,
                        ItemStack icon, Component valueText) {}

    /**
     * color is stored with its alpha forced opaque. sound is a code that play maps to effects.
     */
    private record Toast(ItemStack icon, Component title, Component text, int color, byte sound) {}

    private static final List<Buff> BUFFS = new ArrayList<>();
    private static final ArrayDeque<Toast> TOASTS = new ArrayDeque<>();
    /**
     * The toast on screen and the time it was pulled from the queue; render recomputes its age
     * from these two.
     */
    private static Toast current;
    private static long currentAt;
    private static final long TOAST_MS = 4000L;
    /**
     * Used for both the slide-in and the slide-out, at each end of the TOAST_MS window.
     */
    private static final long SLIDE_MS = 280L;

    /** Forge overlay hook. */
    public static final IGuiOverlay OVERLAY = GwHud::render;

    private static final int CHIP = 22;

    private GwHud() {}

    /**
     * Replaces the list rather than merging, so an empty list removes every chip. Seconds left
     * become an absolute end, for example 30 s at time T gives T + 30000.
     */
    static void setBuffs(List<GwViews.BuffLine> lines) {
        BUFFS.clear();
        long now = System.currentTimeMillis();
        for (GwViews.BuffLine line : lines) {
            GwCatalog.Buff type = GwCatalog.Buff.byOrdinal(line.buff());
            // Instant buffs are one-shot with no duration to track.
            if (type == null || type.instant() || line.secondsLeft() <= 0) continue;
            // Values are fractions shown as percent, for example 0.15 gives "+" + fmt(15) + "%";
            // DEFENSE takes a minus sign instead.
            String v = (type == GwCatalog.Buff.DEFENSE ? "-" : "+")
                    + GwItems.fmt(line.value() * 100f) + "%";
            BUFFS.add(new Buff(type, line.value(), now + line.secondsLeft() * 1000L,
                    Math.max(1, line.totalSeconds()), line.icon(), Component.m_237113_(v)));
        }
    }

    static void toast(ItemStack icon, Component title, Component text, int color, byte sound) {
        // When more than eight toasts wait, the oldest is dropped before adding, so at most nine
        // ever queue; the toast on screen is held separately.
        if (TOASTS.size() > 8) TOASTS.pollFirst();   // don't let a burst queue an eternity
        TOASTS.add(new Toast(icon, title, text, 0xFF000000 | color, sound));
    }

    /**
     * Resetting current makes the next render pull from the now-empty queue, so nothing stays on
     * screen.
     */
    static void clear() {
        BUFFS.clear();
        TOASTS.clear();
        current = null;
    }

    // ---------- render ----------

    private static void render(ForgeGui gui, GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        // Draws nothing while the GUI is hidden or no local player exists.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
        long now = System.currentTimeMillis();
        if (!BUFFS.isEmpty()) renderBuffs(g, mc.f_91062_, now, sw, sh);
        renderToast(g, mc, now, sw, sh);
    }

    private static void renderBuffs(GuiGraphics g, Font font, long now, int sw, int sh) {
        // Expiry happens here, so a chip disappears on the first frame at or past its end time.
        BUFFS.removeIf(b -> b.endMs <= now);
        int n = BUFFS.size();
        if (n == 0) return;
        int x = sw - CHIP - 4;
        int step = CHIP + 4;
        // Centers the stack, for example n=3, step 26, sh=240 gives y0 = 120 - 39 = 81, with chips
        // at 81, 107 and 133.
        int y0 = sh / 2 - n * step / 2;
        for (int i = 0; i < n; i++) {
            Buff b = BUFFS.get(i);
            int y = y0 + i * step;
            // Rounds up, so 1500 ms left shows 2 s; a drawn chip always has more than 0 ms left,
            // so it shows at least 1.
            int secs = (int) ((b.endMs - now + 999) / 1000L);
            // 15 s left of 60 gives 0.25 and a fill of round(20 × 0.25) = 5 px. The clamp caps it
            // when the time left exceeds the total.
            float left = Mth.m_14036_((b.endMs - now) / (b.total * 1000f), 0f, 1f);
            // Blinks during the last ten seconds, switching every 250 ms.
            boolean blink = secs <= 10 && (now / 250) % 2 == 0;
            int accent = b.type.color();
            GalaxyUi.card(g, x, y, CHIP, CHIP, 0xC0101018, GalaxyColors.fade(accent, blink ? 0.3f : 0.85f));
            // Time-left bar along the chip's bottom edge.
            int fill = Math.round((CHIP - 2) * left);
            g.m_280509_(x + 1, y + CHIP - 2, x + 1 + fill, y + CHIP - 1, accent);
            if (!b.icon.m_41619_()) g.m_280480_(b.icon, x + 3, y + 3);
            // Value and countdown stack down the left, both right-aligned off the chip.
            Component time = GwWidgets.time(secs);
            int vw = font.m_92852_(b.valueText);
            int tw = font.m_92852_(time);
            g.m_280614_(font, b.valueText, x - 4 - vw, y + 2, accent, true);
            g.m_280614_(font, time, x - 4 - tw, y + 12, blink ? 0xFFFF5A5A : 0xFF8A8AA0, true);
        }
    }

    private static void renderToast(GuiGraphics g, Minecraft mc, long now, int sw, int sh) {
        // Advances when nothing is shown or the toast has outlived TOAST_MS. Its sound plays once,
        // at the moment it is pulled.
        if (current == null || now - currentAt > TOAST_MS) {
            current = TOASTS.pollFirst();
            currentAt = now;
            if (current != null) play(mc, current.sound);
        }
        Toast t = current;
        if (t == null) return;

        long age = now - currentAt;
        // Slide in on entry, back out on exit — eased, never a hard pop-in.
        float in = Mth.m_14036_(age / (float) SLIDE_MS, 0f, 1f);
        float out = Mth.m_14036_((TOAST_MS - age) / (float) SLIDE_MS, 0f, 1f);
        // Age 140 ms gives in = 0.5, eased to 0.875, and out = 1, so slide is 0.875. Near the end,
        // out takes over and the toast slides back off.
        float slide = Math.min(easeOut(in), easeOut(out));

        Font font = mc.f_91062_;
        // The 34 px covers the icon and margins; the width is kept within 140 to 230.
        int w = Mth.m_14045_(Math.max(font.m_92852_(t.title), font.m_92852_(t.text)) + 34, 140, 230);
        int h = 30;
        // At slide 0 the toast sits fully past the right edge; at slide 1 its right edge is 6 px
        // inside.
        int x = sw - Math.round((w + 6) * slide);
        int y = Math.max(40, sh / 4);

        GalaxyUi.card(g, x, y, w, h, 0xE00C0C16, GalaxyColors.fade(t.color, 0.9f));
        // Accent: a fading gradient along the top edge and a solid strip down the left edge.
        GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2, GalaxyColors.fade(t.color, 0f), t.color);
        g.m_280509_(x + 1, y + 2, x + 3, y + h - 1, t.color);
        if (!t.icon.m_41619_()) g.m_280480_(t.icon, x + 7, y + 7);
        int tx = x + (t.icon.m_41619_() ? 8 : 28);
        GalaxyUi.clipped(g, GalaxyUi.bold(t.title), tx, y + 5, x + w - tx - 4, t.color);
        GalaxyUi.clipped(g, t.text, tx, y + 17, x + w - tx - 4, 0xFFF2F2F7);
    }

    /**
     * Cubic ease-out: 0 maps to 0 and 1 to 1, moving fast at first and settling gently.
     */
    private static float easeOut(float t) {
        float u = 1f - t;
        return 1f - u * u * u;
    }

    /**
     * Code 2 plays two sounds together. Any code other than 1, 2 or 3, including 0, is silent.
     */
    private static void play(Minecraft mc, byte sound) {
        switch (sound) {
            case 1 -> mc.m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(SoundEvents.f_12275_, 1.2f, 0.6f));
            case 2 -> {
                mc.m_91106_().m_120367_(
                        SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.5f, 0.9f));
                mc.m_91106_().m_120367_(
                        SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, 1.1f, 0.5f));
            }
            case 3 -> mc.m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(SoundEvents.f_12209_.m_203334_(), 0.6f, 0.6f));
            default -> {}
        }
    }
}
