/*
 * Shows mining XP feedback on the HUD: short popups near the crosshair, a progress bar under it
 * and a larger level-up message above it, all kept in static fields. onXp writes these fields from
 * each MiningXpS2C message, and render (run through OVERLAY) reads them each frame. Every element
 * stores the wall-clock time it started, and render compares that with the current time to decide
 * whether to draw it, how far it has faded and where it sits. reset empties the popup list and
 * zeroes both timers, which hides the bar and the level-up message until the next message arrives.
 */
package com.evsatec.client.mining;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.mining.net.MiningXpS2C;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Mining HUD feedback: XP popups with an item icon, a level bar and a level-up splash.
 * Fed by {@link com.evsatec.mining.net.MiningXpS2C}; drawn through {@link #OVERLAY}.
 */
final class MiningHud {

    /**
     * Lifetimes in milliseconds, measured against System.currentTimeMillis. A popup fades out over
     * its last 500 ms and the bar over its last 600 ms; the level-up message fades in over its
     * first 200 ms and out over its last 600 ms.
     */
    private static final long POPUP_MS = 1500L;
    private static final long BAR_MS = 3500L;
    private static final long LEVEL_MS = 2600L;
    private static final int MAX_POPUPS = 4;

    /**
     * start is the wall-clock time at which onXp added the popup; render derives the popup's age
     * from it to set both its fade and its upward drift.
     */
    private record Popup(Component text, ItemStack icon, long start) {}

    private static final List<Popup> POPUPS = new ArrayList<>();
    /**
     * A start time of 0 makes now - start far larger than BAR_MS or LEVEL_MS, so that element is
     * not drawn until onXp sets a real time.
     */
    private static long barStart;
    private static float barProgress;
    private static Component barText = Component.m_237119_();
    /**
     * The bar text and the level-up message both use this colour; onXp replaces it on every
     * message.
     */
    private static int rankColor = 0xFF7FE0FF;
    private static long levelStart;
    private static Component levelText = Component.m_237119_();

    /**
     * The overlay ignores gui and partialTick, because all animation is driven by the wall clock.
     */
    static final IGuiOverlay OVERLAY = (gui, g, partialTick, width, height) -> render(g, width, height);

    private MiningHud() {}

    /**
     * Only the timers and popups are cleared; barText, levelText, barProgress and rankColor keep
     * their old values until the next onXp.
     */
    static void reset() {
        POPUPS.clear();
        barStart = 0;
        levelStart = 0;
    }

    static void onXp(MiningXpS2C msg) {
        long now = System.currentTimeMillis();
        if (msg.gained > 0) {
            ItemStack icon = MiningText.stack(msg.icon, 1);
            // A popup is added only when gained is positive. Once there are more than MAX_POPUPS,
            // the oldest entries at index 0 are removed, so the list holds the four most recent.
            POPUPS.add(new Popup(Component.m_237110_("evsatec.mining.hud.xp", msg.gained), icon, now));
            while (POPUPS.size() > MAX_POPUPS) POPUPS.remove(0);
        }
        // ORing with 0xFF000000 makes the colour fully opaque, whatever high byte the message
        // carries.
        rankColor = 0xFF000000 | msg.rankColor;
        // A need of zero or less is treated as the maximum level: the bar is full and the
        // level_max text is used.
        boolean max = msg.need <= 0;
        // For example, xp 150 with need 400 gives 0.375, which render turns into a fill of 24 of
        // 64 pixels. Math.max guards the division, and Math.min caps the progress at 1 when xp
        // exceeds need.
        barProgress = max ? 1f : (float) Math.min(1d, (double) msg.xp / Math.max(1L, msg.need));
        barText = max ? Component.m_237110_("evsatec.mining.hud.level_max", msg.level)
                : Component.m_237110_("evsatec.mining.hud.level", msg.level);
        barStart = now;
        // The bar restarts on every message, but the level-up message restarts only when levelUp
        // is set.
        if (msg.levelUp) {
            levelStart = now;
            levelText = GalaxyUi.bold(Component.m_237110_("evsatec.mining.hud.level_up", msg.level));
        }
    }

    private static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
        long now = System.currentTimeMillis();
        boolean bar = now - barStart < BAR_MS;
        boolean level = now - levelStart < LEVEL_MS;
        // Returning early skips all drawing work on frames where nothing is visible.
        if (POPUPS.isEmpty() && !bar && !level) return;
        Font font = mc.f_91062_;
        int cx = width / 2;
        int cy = height / 2;

        // XP popups near the crosshair, floating up as they fade.
        Iterator<Popup> it = POPUPS.iterator();
        int index = 0;
        while (it.hasNext()) {
            Popup p = it.next();
            long age = now - p.start;
            // Expired popups are removed only here, while rendering, or by the cap in onXp or by
            // reset.
            if (age >= POPUP_MS) {
                it.remove();
                continue;
            }
            // For example, at age 1200 the alpha is (1500-1200)/500 = 0.6; any age up to 1000
            // keeps full opacity.
            float alpha = age > POPUP_MS - 500 ? (POPUP_MS - age) / 500f : 1f;
            // A nearly invisible popup is skipped without being removed and without advancing
            // index, so the popups after it keep their offsets.
            if (alpha < 0.06f) continue;
            int x = cx + 12;
            // Each popup rises 0.012 px per ms, which is about 18 px over its 1500 ms life, and
            // later popups sit 2 px higher per index.
            int y = cy - 4 - (int) (age * 0.012f) - index * 2;
            g.m_280168_().m_85836_();
            try {
                g.m_280168_().m_252880_(x, y, 0);
                // The item icon is drawn at half scale, so the 16 px icon covers 8 px, and the
                // text starts at x + 10, just past it.
                g.m_280168_().m_85841_(0.5f, 0.5f, 1f);
                if (!p.icon.m_41619_()) g.m_280480_(p.icon, 0, 0);
            } finally {
                g.m_280168_().m_85849_();
            }
            g.m_280614_(font, p.text, x + 10, y, GalaxyColors.fade(0xFF7FE0FF, alpha), true);
            index++;
        }

        // Level bar under the crosshair.
        if (bar) {
            long age = now - barStart;
            // For example, at age 3200 the alpha is (3500-3200)/600 = 0.5.
            float alpha = age > BAR_MS - 600 ? (BAR_MS - age) / 600f : 1f;
            if (alpha >= 0.06f) {
                int w = 64;
                int x = cx - w / 2;
                int y = cy + 14;
                g.m_280509_(x - 1, y - 1, x + w + 1, y + 4, GalaxyColors.fade(0xC0000000, alpha));
                // With barProgress 0.375 the fill is round(24.0) = 24 pixels; a fill of 0 skips
                // the gradient entirely.
                int fill = Math.round(w * barProgress);
                if (fill > 0) {
                    GalaxyUi.hGradient(g, x, y, x + fill, y + 3, GalaxyColors.fade(0xFF2E9BFF, alpha), GalaxyColors.fade(0xFF7FE0FF, alpha));
                }
                int tw = font.m_92852_(barText);
                g.m_280614_(font, barText, cx - tw / 2, y + 6, GalaxyColors.fade(rankColor, alpha), true);
            }
        }

        // Big level-up splash with a quick scale-down pop.
        if (level) {
            long age = now - levelStart;
            // The level-up message fades in and then out: age 100 gives 0.5, ages 200 to 2000 give
            // 1, and age 2300 gives 0.5.
            float alpha = age < 200 ? age / 200f : age > LEVEL_MS - 600 ? (LEVEL_MS - age) / 600f : 1f;
            if (alpha >= 0.06f) {
                // The scale starts at 2.0 at age 0 and shrinks linearly to 1.5 by 200 ms, then
                // stays at 1.5.
                float scale = 1.5f + (age < 200 ? (200 - age) / 400f : 0f);
                g.m_280168_().m_85836_();
                try {
                    g.m_280168_().m_252880_(cx, cy - 34, 0);
                    g.m_280168_().m_85841_(scale, scale, 1f);
                    int tw = font.m_92852_(levelText);
                    // After the translate to (cx, cy - 34), x = -tw/2 centres the text in scaled
                    // space, so it stays centred at any scale.
                    g.m_280614_(font, levelText, -tw / 2, 0, GalaxyColors.fade(rankColor, alpha), true);
                } finally {
                    g.m_280168_().m_85849_();
                }
            }
        }
    }
}
