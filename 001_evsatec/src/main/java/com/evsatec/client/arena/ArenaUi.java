/*
 * Draws the arena HUD and menu widgets: shield emblems with tier marks, progress bars, player
 * heads, centred scaled text, m:ss clocks and themed buttons. Tier markup is turned into
 * components through Markup and kept in a small bounded cache. Hits separates drawing from
 * clicking. During a frame, begin() resets it, buttons and hit() queue regions, tooltip() sets the
 * lines to show, and end() makes that frame's regions the clickable set. click() later tests only
 * against the regions from the last frame that reached end().
 */
package com.evsatec.client.arena;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Markup;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

import org.jetbrains.annotations.Nullable;

/**
 * Widgets for the arena HUD and menu: team-coloured shield emblems, skin heads,
 * rank tiers, bars and clickable buttons.
 */
final class ArenaUi {

    /**
     * Opaque ARGB colours; teamColor maps team 0 to TEAM_A and any other value to TEAM_B.
     */
    static final int TEAM_A = 0xFF4FA3FF;
    static final int TEAM_B = 0xFFFF5A5A;
    static final int RANKED = 0xFFC77DFF;
    static final int CASUAL = 0xFF7FE0FF;

    /** Rendered tier components, cached per markup string. */
    private static final Map<String, Component> TIERS = new HashMap<>();

    private ArenaUi() {}

    /** Rendered rank {@code markup} (cached). */
    static Component tier(String markup) {
        // On a miss, the markup is parsed and built once and then reused.
        Component c = TIERS.get(markup);
        if (c == null) {
            c = Markup.build(Markup.parse(markup));
            // The whole map is cleared once it holds more than 64 entries, before the new one goes
            // in, so it never holds more than 65.
            if (TIERS.size() > 64) TIERS.clear();   // bound the cache
            TIERS.put(markup, c);
        }
        return c;
    }

    /** Drop the rendered-tier cache. */
    static void clearCache() { TIERS.clear(); }

    static int teamColor(int team) { return team == 0 ? TEAM_A : TEAM_B; }

    /**
     * A shield emblem of {@code rgb}, {@code w} wide and {@code w}*1.2 tall, marked by
     * {@code tierIndex}: none below 1, • from 1, ◆ from 3, ★ from 5.
     */
    static void emblem(GuiGraphics g, int x, int y, int size, int rgb, int tierIndex) {
        // Width is at least 6 and height is 1.2 times the width, rounded; size 10 gives a 10 by 12
        // shield.
        int w = Math.max(6, size);
        int h = Math.round(w * 1.2f);
        // rgb's alpha is forced opaque; the outline is 55% toward black, the highlight 35% toward
        // white and the lower shade 30% toward black.
        int dark = 0xFF000000 | GalaxyColors.lerpArgb(0xFF000000 | rgb, 0xFF000000, 0.55f);
        int light = GalaxyColors.lerpArgb(0xFF000000 | rgb, 0xFFFFFFFF, 0.35f);
        int base = 0xFF000000 | rgb;
        int deep = GalaxyColors.lerpArgb(0xFF000000 | rgb, 0xFF000000, 0.3f);
        float cx = x + w / 2f;
        for (int r = 0; r < h; r++) {
            float t = (float) r / h;
            // constant width for the top portion, then narrowing to a point at the base
            float half = t < 0.55f ? w / 2f : (w / 2f) * (1f - (t - 0.55f) / 0.45f);
            int x0 = Math.round(cx - half);
            int x1 = Math.round(cx + half);
            // Rows whose rounded span is empty are skipped.
            if (x1 <= x0) continue;
            // Every row is first filled with the dark colour, which forms the outline.
            g.m_280509_(x0, y + r, x1, y + r + 1, dark);
            // The first row, the last row and rows 2 px wide or less keep only the outline; other
            // rows get a fill inset by 1 px on each side.
            if (x1 - x0 <= 2 || r <= 0 || r >= h - 1) continue;
            // The fill blends from light to base over the top half and from base to deep over the
            // bottom half.
            int body = t < 0.5f ? GalaxyColors.lerpArgb(light, base, t * 2f)
                    : GalaxyColors.lerpArgb(base, deep, (t - 0.5f) * 2f);
            g.m_280509_(x0 + 1, y + r, x1 - 1, y + r + 1, body);
        }
        g.m_280509_(x + 2, y + 1, x + w - 2, y + 2, 0x60FFFFFF);     // top highlight
        Font font = Minecraft.m_91087_().f_91062_;
        String mark = tierIndex >= 5 ? "★" : tierIndex >= 3 ? "◆" : tierIndex >= 1 ? "•" : "";
        // Marks are drawn only on shields at least 10 wide, at scale 0.75 below width 20.
        if (!mark.isEmpty() && w >= 10) {
            int mw = font.m_92895_(mark);
            g.m_280168_().m_85836_();
            float scale = w >= 20 ? 1f : 0.75f;
            // The glyph is centred on cx and placed at 45% of the height, raised by 4 scaled
            // units.
            g.m_280168_().m_252880_(cx - mw * scale / 2f, y + h * 0.45f - 4f * scale, 0f);
            g.m_280168_().m_85841_(scale, scale, 1f);
            g.m_280056_(font, mark, 0, 0, tierIndex >= 5 ? 0xFFFFF4C2 : 0xFFFFFFFF, true);
            g.m_280168_().m_85849_();
        }
    }

    static void bar(GuiGraphics g, int x, int y, int w, int h, float progress, int c1, int c2) {
        g.m_280509_(x, y, x + w, y + h, 0xC0000000);
        // progress is clamped to 0..1 over the inner width w−2; w 52 at 0.5 fills 25 px.
        int fill = Math.round((w - 2) * Math.max(0f, Math.min(1f, progress)));
        // An empty fill draws no gradient, only the background and the top line.
        if (fill > 0) GalaxyUi.hGradient(g, x + 1, y + 1, x + 1 + fill, y + h - 1, c1, c2);
        g.m_280509_(x, y, x + w, y + 1, 0x40FFFFFF);
    }

    static int hpColor(float hp) {
        // Above 0.6 is green and above 0.3 is yellow, otherwise red; exactly 0.6 counts as yellow.
        return hp > 0.6f ? 0xFF6CFF7A : hp > 0.3f ? 0xFFFFD54A : 0xFFFF5A5A;
    }

    /** The player's skin: live when listed on the connection, else derived from the uuid. */
    static ResourceLocation skin(UUID id) {
        Minecraft mc = Minecraft.m_91087_();
        // Null when there is no connection or the uuid isn't listed on it, which selects the
        // default skin.
        PlayerInfo info = mc.m_91403_() == null ? null : mc.m_91403_().m_104949_(id);
        return info != null ? info.m_105337_() : DefaultPlayerSkin.m_118627_(id);
    }

    static void head(GuiGraphics g, UUID id, int x, int y, int size, boolean gray) {
        // The gray tint is reset right after the face is drawn, so later drawing isn't dimmed.
        if (gray) RenderSystem.setShaderColor(0.45f, 0.45f, 0.45f, 1f);
        PlayerFaceRenderer.m_280354_(g, skin(id), x, y, size);
        if (gray) RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** Centered scaled text. */
    static void big(GuiGraphics g, Component text, float cx, float y, float scale, int color) {
        Font font = Minecraft.m_91087_().f_91062_;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y, 0f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        // Starting at minus half the text width centres the text on cx after the translate and
        // scale.
        g.m_280614_(font, text, -font.m_92852_(text) / 2, 0, color, true);
        g.m_280168_().m_85849_();
    }

    /** m:ss for a remaining-seconds value. */
    static String clock(int seconds) {
        // Negative values show as 0:00; 125 seconds gives 2:05.
        int s = Math.max(0, seconds);
        return String.format("%d:%02d", s / 60, s % 60);
    }

    /** A deferred-click registry so buttons drawn in one pass can be hit-tested in another. */
    record Hit(int x, int y, int w, int h, Runnable action) {}

    static final class Hits {
        /**
         * hits holds the clickable regions from the last finished frame, and pending gathers the
         * current frame's regions.
         */
        private final List<Hit> hits = new ArrayList<>();
        private final List<Hit> pending = new ArrayList<>();
        @Nullable private List<Component> tooltip;

        void begin() {
            pending.clear();
            tooltip = null;
        }

        /** Promote this frame's buttons to the clickable set and draw any tooltip. */
        void end(GuiGraphics g, int mouseX, int mouseY) {
            // hits is replaced as a whole, so buttons not drawn in the latest frame stop
            // responding.
            hits.clear();
            hits.addAll(pending);
            if (tooltip != null) {
                g.m_280168_().m_85836_();
                // The tooltip is drawn at z offset 400 so that it sits in front of the frame's
                // earlier drawing.
                g.m_280168_().m_252880_(0, 0, 400);
                g.m_280666_(Minecraft.m_91087_().f_91062_, tooltip, mouseX, mouseY);
                g.m_280168_().m_85849_();
            }
        }

        boolean click(double mx, double my) {
            // Scanning newest first means that where regions overlap, the one registered last, and
            // so drawn on top, takes the click.
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit h = hits.get(i);
                // Bounds are half-open: a click at x+w or y+h misses.
                if (mx >= h.x() && mx < h.x() + h.w() && my >= h.y() && my < h.y() + h.h()) {
                    Minecraft.m_91087_().m_91106_()
                            .m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1f));
                    h.action().run();
                    return true;
                }
            }
            return false;
        }

        void hit(int x, int y, int w, int h, Runnable action) {
            pending.add(new Hit(x, y, w, h, action));
        }

        /**
         * Only the last tooltip set in a frame is drawn.
         */
        void tooltip(List<Component> lines) { tooltip = lines; }

        /** A themed, hover-highlighted button. */
        void button(GuiGraphics g, int x, int y, int w, int h, Component label, int color,
                    boolean enabled, int mouseX, int mouseY, @Nullable Runnable action) {
            // Disabled buttons never show a hover state.
            boolean hover = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
            int c = enabled ? color : 0xFF5A5A70;
            // On hover, 30% of the button colour, at the background's alpha, is mixed into the
            // dark background.
            int bg = hover ? GalaxyColors.lerpArgb(0xE0141420, (c & 0xFFFFFF) | 0xE0000000, 0.3f) : 0xE0141420;
            GalaxyUi.card(g, x, y, w, h, bg, GalaxyColors.fade(c, hover ? 1f : 0.65f));
            if (hover) GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2,
                    GalaxyColors.fade(c, 0f), GalaxyColors.fade(c, 0.9f));
            Font f = Minecraft.m_91087_().f_91062_;
            int tc = enabled ? (hover ? 0xFFFFFFFF : 0xFFF2F2F7) : 0xFF8A8AA0;
            int tw = f.m_92852_(label);
            // Labels wider than w−4 are clipped from the left edge; shorter ones are centred, with
            // the text placed (h−8)/2 from the top.
            if (tw > w - 4) GalaxyUi.clipped(g, label, x + 2, y + (h - 8) / 2, w - 4, tc);
            else g.m_280614_(f, label, x + (w - tw) / 2, y + (h - 8) / 2, tc, true);
            // Disabled buttons or those without an action are drawn but register no click region.
            if (enabled && action != null) hit(x, y, w, h, action);
        }
    }
}
