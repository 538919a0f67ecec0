package com.evsatec.client.pwarps;

import com.evsatec.client.hud.PanelRenderer;
import com.evsatec.client.translate.PlayerText;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.pwarps.WarpWarmupS2C;
import com.evsatec.util.GalaxyColors;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.jetbrains.annotations.Nullable;

/**
 * Warp overlay card. Four phases share one panel:
 *
 *  • WARMUP    — title + a live countdown with a progress bar;
 *  • LOADING   — title + an indeterminate pulsing bar;
 *  • CANCELLED — a fading warning, optionally with a translatable reason;
 *  • ARRIVED   — a brief fading confirmation.
 *
 * The text lines are rebuilt only when the shown warp name changes, and the
 * countdown number only when its second changes.
 */
public final class WarpHud {

    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) ->
            render(graphics, width, height);

    /**
     * States run 0 to 3 in the order of the class comment; NONE hides the card, and render returns
     * at once for it.
     */
    private static final int NONE = -1;
    private static final long CANCEL_MS = 2_200;
    private static final long DONE_MS = 1_200;
    /** Safety margin so a lost follow-up packet can't pin the overlay forever. */
    private static final long STALE_MS = 5_000;

    private static int state = NONE;
    private static long startedAt;
    private static long durationMs;
    private static long expiresAt;
    private static String warpName = "";
    private static boolean foreign;
    private static String reasonKey = "";

    private static @Nullable String builtName;
    private static @Nullable Component title;
    private static @Nullable Component subtitle;
    private static int lastSecond = -1;
    private static @Nullable Component secondText;

    private WarpHud() {}

    static void onWarmup(WarpWarmupS2C msg) {
        long now = Util.m_137550_();
        warpName = msg.warpName;
        foreign = msg.foreign;
        reasonKey = msg.reasonKey;
        // Clearing builtName forces a rebuild on the next frame even when the warp name is
        // unchanged, because the lines depend on the new state too.
        builtName = null;
        lastSecond = -1;

        switch (msg.state) {
            case 0, 1 -> {
                state = msg.state;
                startedAt = now;
                // Ticks are 50 ms each, so 100 ticks gives 5000 ms and expiry at now + 10000. The
                // 50 ms floor keeps the progress division away from zero.
                durationMs = Math.max(50, msg.ticks * 50L);
                expiresAt = now + durationMs + STALE_MS;
            }
            // These phases leave expiresAt alone; their lifetime comes from CANCEL_MS or DONE_MS
            // in render.
            case 2, 3 -> {
                state = msg.state;
                startedAt = now;
            }
            // Any unknown state hides the card.
            default -> clear();
        }
    }

    /** Rebuild the translated/decorated text lines (only when the warp changes). */
    private static void build(String name) {
        builtName = name;
        Component shown = Component.m_237113_(name)
                .m_130938_(s -> s.m_178520_(0xFFD54A));
        // An empty warp name marks a return trip, which uses the "back" keys with no name.
        boolean back = warpName.isEmpty();
        switch (state) {
            case 0 -> {
                title = Component.m_237110_("evsatec.pwarps.hud.traveling", shown);
                subtitle = Component.m_237115_("evsatec.pwarps.hud.hint");
            }
            case 1 -> {
                title = back
                        ? Component.m_237115_("evsatec.pwarps.hud.loading_back")
                        : Component.m_237110_("evsatec.pwarps.hud.loading", shown);
                subtitle = Component.m_237115_("evsatec.pwarps.hud.loading_hint");
            }
            case 2 -> {
                // A cancelled return has no reason line; otherwise the reason gets the warp name.
                title = Component.m_237115_("evsatec.pwarps.hud.cancelled");
                subtitle = reasonKey.isEmpty() || back
                        ? null : Component.m_237110_(reasonKey, name);
            }
            case 3 -> {
                title = back
                        ? Component.m_237115_("evsatec.pwarps.hud.back")
                        : Component.m_237110_("evsatec.pwarps.hud.arrived", shown);
                subtitle = null;
            }
            default -> {
                title = null;
                subtitle = null;
            }
        }
    }

    static void clear() {
        state = NONE;
        title = null;
        subtitle = null;
        secondText = null;
        builtName = null;
    }

    static boolean active() {
        return state == 0 || state == 1;
    }

    static void render(GuiGraphics g, int width, int height) {
        if (state == NONE) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;

        // The cache is keyed on the shown string, so if PlayerText.of returns a different string
        // on a later frame, the lines are rebuilt.
        String name = foreign ? PlayerText.of(warpName) : warpName;
        if (!name.equals(builtName)) build(name);
        if (title == null) return;

        long now = Util.m_137550_();
        long age = now - startedAt;
        // Never show a forever-stuck warm-up if the confirmation packet was lost.
        if ((state == 0 || state == 1) && now > expiresAt) {
            clear();
            return;
        }

        // Transient phases fade out at the end.
        float alpha = 1f;
        if (state == 2 || state == 3) {
            long life = state == 2 ? CANCEL_MS : DONE_MS;
            if (age > life) { clear(); return; }
            // Linear fade over the last 500 ms. A cancel at age 1950 gives (2200 - 1950) / 500 =
            // 0.5.
            alpha = age > life - 500 ? (life - age) / 500f : 1f;
        }

        Font font = mc.f_91062_;
        int w = Mth.m_14045_(font.m_92852_(title) + 30, 150, Math.min(260, width - 20));
        boolean warm = state == 0;
        boolean loading = state == 1;
        // LOADING always has a subtitle, so it gets the 34-pixel height.
        int h = warm ? 54 : subtitle != null ? 34 : 22;
        int x = (width - w) / 2;
        int y = height / 2 + 12;
        // Move the card above the centre line if it would run into the bottom HUD.
        if (y + h > height - 44) y = Math.max(2, height / 2 - 12 - h);

        int accent = state == 2 ? 0xFFFF5A5A
                : state == 3 ? 0xFF7CFC72 : 0xFFC68CFF;

        // One batched pass: card plate + its top accent stripe.
        final int fx = x, fy = y, fw = w, fh = h;
        float fa = alpha;
        PanelRenderer.batch(g, () -> {
            GalaxyUi.card(g, fx, fy, fw, fh, GalaxyColors.fade(0xE00C0C16, fa),
                    GalaxyColors.fade(accent, fa * 0.9f));
            GalaxyUi.hGradient(g, fx + 1, fy + 1, fx + fw - 1, fy + 2,
                    GalaxyColors.fade(accent, fa), GalaxyColors.fade(0xFFFFB84D, fa * 0.6f));
        });

        // Text alpha never drops below 0.05, even when the card has faded further.
        int color = GalaxyColors.fade(0xFFF2F2F7, Math.max(0.05f, alpha));
        GalaxyUi.clipped(g, title, x + 8, y + 6, w - 16, color);

        if (warm) {
            float progress = Mth.m_14036_(age / (float) durationMs, 0f, 1f);
            // Cache the countdown number; rebuild only when the second ticks.
            int left = (int) Math.ceil((durationMs - age) / 1000.0);
            left = Math.max(0, left);
            if (left != lastSecond || secondText == null) {
                lastSecond = left;
                secondText = GalaxyUi.bold(String.valueOf(left));
            }

            // Big countdown number that pulses each second.
            float beat = 1f - (float) ((durationMs - age) % 1000 / 1000.0);
            float scale = 2f + 0.35f * (float) Math.max(0.0, 1.0 - beat * 4.0);
            // The push and pop sit in try/finally so the pose stack stays balanced if drawing
            // throws.
            g.m_280168_().m_85836_();
            try {
                g.m_280168_().m_252880_(x + w / 2f, y + 25, 0f);
                g.m_280168_().m_85841_(scale, scale, 1f);
                Component secondLabel = secondText;
                g.m_280614_(font, secondLabel, -font.m_92852_(secondLabel) / 2, -4, 0xFFFFE27A, true);
            } finally {
                g.m_280168_().m_85849_();
            }

            int bx = x + 8;
            int by = y + 36;
            GalaxyUi.bar(g, bx, by, w - 16, 5, progress, 0xFFC68CFF, 0xFFFFB84D);
            if (subtitle != null) {
                GalaxyUi.clipped(g, subtitle, x + 8, y + 43, w - 16, 0xFF8A8AA0);
            }
        } else if (loading) {
            // Loading phase: an indeterminate pulsing bar instead of a countdown,
            // plus the hint line.
            int bx = x + 8;
            int bw = w - 16;
            int by = y + 17;
            // The segment is a quarter of the bar, at least 12 px. It slides there and back every
            // 1400 ms, since tri rises 0 to 1 and then falls back.
            int seg = Math.max(12, bw / 4);
            float phase = (age % 1400L) / 1400f;
            float tri = phase < 0.5f ? phase * 2f : 2f - phase * 2f;
            int sx = bx + Math.round((bw - seg) * tri);
            PanelRenderer.batch(g, () -> {
                GalaxyUi.card(g, bx, by, bw, 4, 0xC0000000, 0x40FFFFFF);
                GalaxyUi.hGradient(g, sx, by + 1, sx + seg, by + 3, 0xFFC68CFF, 0xFF7FE0FF);
            });
            if (subtitle != null) {
                GalaxyUi.clipped(g, subtitle, x + 8, y + 23, w - 16, 0xFF8A8AA0);
            }
        } else if (subtitle != null) {
            GalaxyUi.clipped(g, subtitle, x + 8, y + 18, w - 16,
                    GalaxyColors.fade(0xFFFF9A8A, Math.max(0.05f, alpha)));
        }
    }
}
