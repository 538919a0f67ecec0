package com.evsatec.client.kick;

import com.evsatec.config.GalaxyConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Floating ability popup: on special kicks and backstabs, a word floats briefly just above
 * the crosshair. Tick-based decay; never steals input.
 */
final class KickHud {

    private KickHud() {}

    /**
     * Holds a single popup; there is no queue.
     */
    private static Component text;
    private static int color;
    private static float scale;
    private static int ticks;
    private static int total;

    /** Shows {@code message}; a newer popup replaces an older one (the timer restarts). */
    static void popup(Component message, int rgb, float size, int duration) {
        if (!GalaxyConfig.client().uiPopups) return;
        text = message;
        // The alpha bits are masked off because render ORs its own alpha into the top byte.
        color = rgb & 0xFFFFFF;
        scale = size;
        // Lasts at least 4 ticks so that the fade phases stay visible.
        total = Math.max(4, duration);
        ticks = total;
    }

    static void tick() {
        if (ticks > 0) ticks--;
        if (ticks <= 0) text = null;
    }

    static void clear() {
        text = null;
        ticks = 0;
    }

    /** HUD overlay entry point. */
    static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) ->
            render(graphics, partialTick, width, height);

    private static void render(GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || text == null || ticks <= 0 || total <= 0) return;
        // life runs from 1 at birth down to 0 at expiry.
        float life = Mth.m_14036_((ticks - partialTick) / total, 0f, 1f);
        // Fade in over the first 20% of the lifetime, hold, fade out over the last 45%.
        float alphaF = (life > 0.80f) ? (1f - life) / 0.20f : Math.min(1f, life / 0.45f);
        int a = (int) (alphaF * 255f);
        // Vanilla Font draws colours with near-zero alpha as opaque, so faint frames are skipped
        // instead of drawn.
        if (a < 8) return;
        int alpha = Mth.m_14045_(a, 0, 255);

        Font font = mc.f_91062_;
        // Rises by up to 8 GUI units before it expires.
        float rise = (1f - life) * 8f;        // drifts upward as it fades
        // Starts at 1.36x scale at birth and settles to 1x by life 0.82.
        float pop = (life > 0.82f) ? 1f + (life - 0.82f) * 2f : 1f; // quick grow when born

        var pose = g.m_280168_();
        pose.m_85836_();
        try {
            pose.m_85837_(width / 2f, height / 2f - 30f - rise, 0f);
            pose.m_85841_(scale * pop, scale * pop, 1f);
            g.m_280653_(font, text, 0, 0, (alpha << 24) | color);
        } finally {
            pose.m_85849_();
        }
    }
}
