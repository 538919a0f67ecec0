package com.evsatec.client.hud;

import com.evsatec.util.Markup;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** The drawing engine for {@link HudText} — gradients, motion, badge chrome, icon
 *  sprites, particles and image (sprite-sheet) fragments. Everything here is
 *  presentation only; {@link HudText} owns the markup/layout model.
 *
 *  <p>Animation clock: {@link #time()} is the millisecond clock converted to seconds,
 *  wrapping each hour so the float value keeps its precision. A shared clock means
 *  everything animates in step across the HUD. */
final class FxRender {

    private FxRender() {}

    /** Animation clock: seconds, wrapping each hour (see class docs). */
    static float time() {
        // This wraps every 3,600,000 ms, so the value stays within 0..3600 s.
        return (Util.m_137550_() % 3_600_000L) / 1000f;
    }

    /** Badge height in GUI px. */
    static final int BADGE_H = 10;
    /** 7x7 icon sprites — 1-px bitmaps, stamped twice (drop shadow, then the fx
     *  colour). Colour comes from the first fx stop. */
    private static final Map<String, int[][]> ICONS = Map.of(
            "star", new int[][]{{3, 0}, {2, 1}, {3, 1}, {4, 1}, {0, 2}, {1, 2}, {2, 2},
                    {3, 2}, {4, 2}, {5, 2}, {6, 2}, {1, 3}, {2, 3}, {3, 3}, {4, 3},
                    {5, 3}, {2, 4}, {3, 4}, {4, 4}, {1, 5}, {2, 5}, {4, 5}, {5, 5},
                    {1, 6}, {5, 6}},
            "spark", new int[][]{{3, 0}, {3, 1}, {2, 2}, {3, 2}, {4, 2}, {0, 3}, {1, 3},
                    {2, 3}, {3, 3}, {4, 3}, {5, 3}, {6, 3}, {2, 4}, {3, 4}, {4, 4},
                    {3, 5}, {3, 6}},
            "bolt", new int[][]{{4, 0}, {5, 0}, {3, 1}, {4, 1}, {2, 2}, {3, 2}, {1, 3},
                    {2, 3}, {3, 3}, {4, 3}, {5, 3}, {6, 3}, {4, 4}, {5, 4}, {3, 5},
                    {4, 5}, {2, 6}, {3, 6}},
            "crown", new int[][]{{0, 1}, {3, 1}, {6, 1}, {0, 2}, {1, 2}, {3, 2}, {5, 2},
                    {6, 2}, {0, 3}, {1, 3}, {2, 3}, {3, 3}, {4, 3}, {5, 3}, {6, 3},
                    {0, 4}, {1, 4}, {2, 4}, {3, 4}, {4, 4}, {5, 4}, {6, 4}, {0, 5},
                    {1, 5}, {2, 5}, {3, 5}, {4, 5}, {5, 5}, {6, 5}},
            "heart", new int[][]{{1, 1}, {2, 1}, {4, 1}, {5, 1}, {0, 2}, {1, 2}, {2, 2},
                    {3, 2}, {4, 2}, {5, 2}, {6, 2}, {0, 3}, {1, 3}, {2, 3}, {3, 3},
                    {4, 3}, {5, 3}, {6, 3}, {1, 4}, {2, 4}, {3, 4}, {4, 4}, {5, 4},
                    {2, 5}, {3, 5}, {4, 5}, {3, 6}},
            "gem", new int[][]{{2, 0}, {3, 0}, {4, 0}, {1, 1}, {2, 1}, {3, 1}, {4, 1},
                    {5, 1}, {0, 2}, {1, 2}, {2, 2}, {3, 2}, {4, 2}, {5, 2}, {6, 2},
                    {1, 3}, {2, 3}, {3, 3}, {4, 3}, {5, 3}, {2, 4}, {3, 4}, {4, 4},
                    {3, 5}});

    /** Pre-parsed formatted text: one {@link Component} and its width per code point,
     *  so per-frame draws cost no string work. */
    static final class Part {
        final HudText.Piece piece;
        final int width;            // piece width, badge chrome included
        final Component[] chars;    // one per code point (text pieces only)
        final int[] charW;
        final int labelW;           // summed char width, badge chrome excluded

        private Part(HudText.Piece piece, int width, Component[] chars, int[] charW, int labelW) {
            this.piece = piece;
            this.width = width;
            this.chars = chars;
            this.charW = charW;
            this.labelW = labelW;
        }

        /** True when this piece paints particles in {@link #overlay}. */
        boolean overlay() {
            Markup.Fx fx = this.piece.fx();
            // Must agree with the bits overlay() paints, or the particle pass is skipped for these
            // parts.
            return fx != null && fx.badge() && (fx.has(4) || fx.has(8));
        }
    }

    /** Pre-parse a line's pieces for drawing (see {@link Part}). */
    static Part[] parts(Font font, List<HudText.Piece> pieces) {
        Part[] out = new Part[pieces.size()];
        for (int i = 0; i < out.length; i++) out[i] = part(font, pieces.get(i));
        return out;
    }

    static Part part(Font font, HudText.Piece p) {
        if (p.fx() == null) {
            // A null text draws nothing and measures as an empty component.
            Component text = p.text() == null ? Component.m_237119_() : p.text();
            return new Part(p, font.m_92852_(text), new Component[0], new int[0], 0);
        }
        if (p.fx().image())
            return new Part(p, imageWidth(p.fx()), new Component[0], new int[0], 0);
        // Badges draw their label bold.
        String text = p.fxText();
        Style style = p.fx().badge() ? p.fxStyle().m_131136_(Boolean.valueOf(true)) : p.fxStyle();
        int n = text.codePointCount(0, text.length());
        Component[] chars = new Component[n];
        int[] widths = new int[n];
        int total = 0, at = 0;
        for (int i = 0; i < n; i++) {
            int cp = text.codePointAt(at);
            // Each code point gets its own component, so surrogate pairs stay together.
            String one = new String(Character.toChars(cp));
            at += Character.charCount(cp);
            chars[i] = Component.m_237113_(one).m_130948_(style);
            widths[i] = font.m_92852_(chars[i]);
            total += widths[i];
        }
        if (!p.fx().badge()) return new Part(p, total, chars, widths, total);
        int icon = ICONS.containsKey(p.fx().icon) ? 9 : 0;
        // Layout must match badge(): 3 px left pad, 9 px for the 7-px icon plus its gap, the
        // label, then 2 + 1 px on the right. A 20-px label with an icon gives 3 + 9 + 20 + 2 + 1 =
        // 35.
        return new Part(p, 3 + icon + total + 2 + 1, chars, widths, total);
    }

    static int width(Part[] parts) {
        int w = 0;
        for (Part p : parts) w += p.width;
        return w;
    }

    /** Draw pre-parsed pieces left to right from {@code x}. */
    static void draw(GuiGraphics g, Font font, Part[] parts, int x, int y,
                     float alpha, boolean shadow, float t) {
        int cx = x;
        // The floor of 4 matters because the vanilla font renderer treats a colour whose alpha is
        // below 4 as fully opaque, so a fully faded piece would flash solid.
        int a = Mth.m_14045_((int) (alpha * 255f), 4, 255);
        for (Part p : parts) {
            Markup.Fx fx = p.piece.fx();
            if (fx == null) {
                if (p.piece.text() != null)
                    g.m_280614_(font, p.piece.text(), cx, y, (a << 24) | 0xFFFFFF, shadow);
            } else if (fx.image()) {
                image(g, fx, cx, y, p.width, alpha, t);
            } else if (fx.badge()) {
                badge(g, font, p, fx, cx, y, alpha, t);
            } else text(g, font, p, fx, cx, y, alpha, shadow, t);
            // The advance uses the part width, which for badges includes the chrome, so the pieces
            // never overlap.
            cx += p.width;
        }
    }

    /** Paint the particle layer (sparkle/ember) of badge pieces in a separate pass.
     *  Only needed when {@link #anyOverlay} is true for these parts. */
    static void overlay(GuiGraphics g, Part[] parts, int x, int y, float alpha, float t) {
        int cx = x;
        for (Part p : parts) {
            Markup.Fx fx = p.piece.fx();
            if (fx != null && fx.badge()) {
                if (fx.has(4)) sparkles(g, fx, cx, y, p.width, alpha, t);
                if (fx.has(8)) embers(g, fx, cx, y, p.width, alpha, t);
            }
            cx += p.width;
        }
    }

    static boolean anyOverlay(@Nullable Part[] parts) {
        if (parts == null) return false;
        for (Part p : parts) if (p.overlay()) return true;
        return false;
    }

    static int imageWidth(Markup.Fx fx) {
        if (fx.imgW > 0) return fx.imgW;
        TabImages.Img img = TabImages.get(fx.image);
        if (img == null) return 0;
        int frameH = Math.max(1, img.h() / Math.max(1, fx.frames));
        // Keeps one frame's aspect ratio at the requested height. A 32x64 sheet with 4 frames has
        // 16-px frames, so imgH 9 gives round(9 * 32 / 16) = 18.
        return Math.max(1, Math.round(fx.imgH * ((float) img.w() / frameH)));
    }

    // Convenience for the chat screen (wall-clock time).
    static void chatImage(GuiGraphics g, Markup.Fx fx, int x, int y, int w, float alpha) {
        image(g, fx, x, y, w, alpha, System.currentTimeMillis() % 3_600_000L / 1000f);
    }

    private static void image(GuiGraphics g, Markup.Fx fx, int x, int y, int w, float alpha, float t) {
        TabImages.Img img = TabImages.get(fx.image);
        if (img == null || w <= 0) return;
        if (fx.smooth) TabImages.smooth(img);   // before the sampled blit below
        // Frame count is capped at the sheet height so frameH can never reach zero.
        int frames = Math.max(1, Math.min(fx.frames, img.h()));
        int frameH = Math.max(1, img.h() / frames);
        // With fps 8 and 4 frames, t = 1.3 gives (int) 10.4 % 4 = frame 2. The hourly clock wrap
        // can make the sequence jump once.
        int frame = frames <= 1 || fx.fps <= 0 ? 0 : ((int) (t * fx.fps)) % frames;
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, Mth.m_14036_(alpha, 0f, 1f));
        g.m_280411_(img.tex(), x, y + fx.imgY, w, fx.imgH,
                0f, frame * frameH, img.w(), frameH, img.w(), img.h());
        // Reset the shader colour so this alpha does not reach later fills.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);   // never leak alpha into later fills
    }

    /** One pill: an optional pulsing glow rim, a tinted swatch, a gradient border traced
     *  across it, an optional 7x7 icon sprite, the label glyphs (static gradient or
     *  flowing) and an optional light sweep. */
    private static void badge(GuiGraphics g, Font font, Part p, Markup.Fx fx,
                              int x, int y, float alpha, float t) {
        int w = p.width;
        // The pill runs from 1 px above y down to y + 9.
        int top = y - 1, bottom = top + BADGE_H;
        if (fx.has(2)) {
            // Beat is a 0..1 sine with a period of fx.speed seconds.
            float beat = (Mth.m_14031_(t / fx.speed * 6.2831855f) + 1f) * 0.5f;
            outline(g, x - 1, top - 1, x + w + 1, bottom + 1,
                    argb(alpha * beat * 0.55f, fx.glow));
            outline(g, x - 2, top - 2, x + w + 2, bottom + 2,
                    argb(alpha * beat * 0.22f, fx.glow));
        }
        g.m_280509_(x + 1, top + 1, x + w - 1, bottom - 1, argb(alpha * 0.92f, fx.background));
        // border[0] and stops[0] are read directly below, so whichever palette is chosen must hold
        // at least one stop.
        int[] border = fx.border.length > 0 ? fx.border : fx.stops;
        for (int i = 0; i < w; i++) {
            int c = argb(alpha, at(border, w <= 1 ? 0f : (float) i / (w - 1)));
            g.m_280509_(x + i, top, x + i + 1, top + 1, c);
            g.m_280509_(x + i, bottom - 1, x + i + 1, bottom, c);
        }
        // The sides take the end colours and are inset one row, so they do not overdraw the traced
        // top and bottom rows.
        g.m_280509_(x, top + 1, x + 1, bottom - 1, argb(alpha, border[0]));
        g.m_280509_(x + w - 1, top + 1, x + w, bottom - 1, argb(alpha, border[border.length - 1]));
        // This 3 px left pad is the same one counted in part().
        int tx = x + 3;
        int[][] icon = ICONS.get(fx.icon);
        if (icon != null) {
            int shade = argb(alpha * 0.6f, 0), color = argb(alpha, fx.stops[0]);
            // The shadow is stamped first, 1 px down-right, so the coloured pass lands on top.
            for (int[] px : icon) g.m_280509_(tx + px[0] + 1, y + px[1] + 1, tx + px[0] + 2, y + px[1] + 2, shade);
            for (int[] px : icon) g.m_280509_(tx + px[0], y + px[1], tx + px[0] + 1, y + px[1] + 1, color);
            // This must stay in step with the 9 px reserved for the icon in part().
            tx += 9;
        }
        chars(g, font, p, tx, y, alpha, true, t, fx.stops, fx.has(16), fx.speed);
        if (fx.has(1))
            shine(g, x + 1, top + 1, x + w - 1, bottom - 1, alpha, t + (fx.stops[0] & 7) * 0.13f);
    }

    /** Per-character colour — flowing along the palette when {@code flow}, else the
     *  static gradient — drawn left to right from {@code x}. */
    private static void chars(GuiGraphics g, Font font, Part p, int x, int y,
                              float alpha, boolean shadow, float t, int[] stops,
                              boolean flow, float speed) {
        int n = p.chars.length, cx = x;
        for (int i = 0; i < n; i++) {
            float u = n <= 1 ? 0f : (float) i / (n - 1);
            // The word spans 60% of the colour wheel. Subtracting t / speed moves the colours
            // rightwards, one full wheel every speed seconds.
            int rgb = flow ? loop(stops, u * 0.6f - t / speed) : at(stops, u);
            g.m_280614_(font, p.chars[i], cx, y, argb(alpha, rgb), shadow);
            cx += p.charW[i];
        }
    }

    /** One soft diagonal white highlight band sweeping the interior, clipped so the
     *  border is never touched. It runs during the first part of each cycle. */
    private static void shine(GuiGraphics g, int x0, int y0, int x1, int y1,
                              float alpha, float t) {
        // The band sweeps for 0.4 * 3.2 = 1.28 s and is parked for the remaining 1.92 s.
        final float period = 3.2f, active = 0.4f;
        float k = (t % period) / period;
        if (k > active) return;            // the band is parked for most of the cycle
        k /= active;
        int w = x1 - x0, h = y1 - y0;
        // The centre runs from 6 px left of the interior to 6 px past it, so the band enters and
        // leaves from outside the interior.
        float center = x0 - 6 + k * (w + 12);
        for (int r = 0; r < h; r++) {
            // Upper rows sit further right, slanting the band.
            int sx = Math.round(center + (h - r) * 0.5f);
            for (int dx = -2; dx <= 2; dx++) {
                int px = sx + dx;
                if (px < x0 || px >= x1) continue;
                // Brightness falls off from the centre column: 0.75, then 0.5 at ±1 and 0.25 at
                // ±2, scaled by alpha.
                float a = (1f - Math.abs(dx) / 3f) * 0.75f * alpha;
                g.m_280509_(px, y0 + r, px + 1, y0 + r + 1, argb(a, 0xFFFFFF));
            }
        }
    }

    /** A 1-px outline slightly larger than the swatch — the glow rim. */
    private static void outline(GuiGraphics g, int x0, int y0, int x1, int y1, int argb) {
        // Rims with alpha below 4 are skipped as invisible.
        if (argb >>> 24 < 4) return;
        // The top and bottom rows span the full width. The sides skip the corners so no pixel is
        // blended twice.
        g.m_280509_(x0, y0, x1, y0 + 1, argb);
        g.m_280509_(x0, y1 - 1, x1, y1, argb);
        g.m_280509_(x0, y0 + 1, x0 + 1, y1 - 1, argb);
        g.m_280509_(x1 - 1, y0 + 1, x1, y1 - 1, argb);
    }

    // Particle clocks (relative to FxRender.time()), staggered so the specks never sync.
    private static void sparkles(GuiGraphics g, Markup.Fx fx, int x, int y, int w,
                                 float alpha, float t) {
        float[][] at = {{-2f, 0f}, {w * 0.45f, -3f}, {w + 0f, 7f}};
        float[] delay = {0f, 0.55f, 1.1f};
        for (int i = 0; i < at.length; i++) {
            // Each speck runs a 1.6 s cycle. The delays offset the three specks.
            float k = (t + delay[i]) % 1.6f / 1.6f;       // 0→1 over 1.6 s
            float v = Mth.m_14031_(k * (float) Math.PI);   // fade in, peak, fade out
            if (v < 0.15f) continue;                       // dark part of the cycle
            // The first speck is white. The others take stops[1] and stops[2], capped at the last
            // stop.
            int rgb = i == 0 ? 0xFFFFFF : fx.stops[Math.min(fx.stops.length - 1, i)];
            int c = argb(alpha * v, rgb);
            int px = x + Math.round(at[i][0]), py = y + Math.round(at[i][1]);
            g.m_280509_(px, py, px + 1, py + 1, c);        // core
            if (v > 0.5f) {
                g.m_280509_(px - 1, py, px, py + 1, c);    // 4-point star
                g.m_280509_(px + 1, py, px + 2, py + 1, c);
                g.m_280509_(px, py - 1, px + 1, py, c);
                g.m_280509_(px, py + 1, px + 1, py + 2, c);
            }
            if (v > 0.85f) {
                int faint = argb(alpha * v * 0.45f, rgb);
                g.m_280509_(px - 2, py, px - 1, py + 1, faint); // faint outer arms
                g.m_280509_(px + 2, py, px + 3, py + 1, faint);
                g.m_280509_(px, py - 2, px + 1, py - 1, faint);
                g.m_280509_(px, py + 2, px + 1, py + 3, faint);
            }
        }
    }

    private static final float[] EMBER_DELAY = {0f, 0.45f, 0.9f, 0.25f, 0.7f};

    private static void embers(GuiGraphics g, Markup.Fx fx, int x, int y, int w,
                               float alpha, float t) {
        int n = EMBER_DELAY.length;
        for (int i = 0; i < n; i++) {
            float k = (t + EMBER_DELAY[i]) % 1.3f / 1.3f;
            // Brightness rises over the first 20% of the 1.3 s cycle (0.26 s) and fades over the
            // remaining 80%.
            float a = k < 0.2f ? k / 0.2f : 1f - (k - 0.2f) / 0.8f;   // bright flash, long fade
            if (a <= 0.05f) continue;
            // Embers are spread evenly from x + 3 to x + w - 3.
            int px = x + 3 + Math.round((w - 6) * ((float) i / (n - 1)));
            // Each ember drifts from y + 7 up to y - 4, past the badge top.
            int py = y + 7 - Math.round(k * 11f);          // drift up past the top edge
            int rgb = i % 2 == 0 ? fx.glow : fx.stops[0];
            g.m_280509_(px, py, px + 1, py + 1, argb(alpha * a, rgb));
        }
    }

    /** Per-character motion dispatch for inline text pieces. Badges use {@link #badge};
     *  image pieces never reach here. */
    private static void text(GuiGraphics g, Font font, Part p, Markup.Fx fx,
                             int x, int y, float alpha, boolean shadow, float t) {
        int n = p.chars.length, cx = x;
        switch (fx.type) {
            case "flow" -> chars(g, font, p, x, y, alpha, shadow, t, fx.stops, true, fx.speed);
            case "wave", "fire" -> {              // cycling palette, characters bob up
                for (int i = 0; i < n; i++) {
                    float k = (t + 0.12f * i) / fx.speed;
                    // Each character lifts 1 px during the middle half of its cycle. The 0.12 s
                    // stagger per index makes the bob ripple along the word.
                    float q = k - (float) Math.floor(k);    // lift while the phase's fraction is mid-cycle
                    int lift = (q > 0.25f && q < 0.75f) ? -1 : 0;
                    g.m_280614_(font, p.chars[i], cx, y + lift,
                            argb(alpha, loop(fx.stops, k)), shadow);
                    cx += p.charW[i];
                }
            }
            case "pulse" -> {                     // brighten toward white with the beat
                float beat = (Mth.m_14031_(t / fx.speed * 6.2831855f) + 1f) * 0.5f;
                for (int i = 0; i < n; i++) {
                    float u = n <= 1 ? 0f : (float) i / (n - 1);
                    int rgb = lerp(at(fx.stops, u), 0xFFFFFF, beat * 0.35f);
                    g.m_280614_(font, p.chars[i], cx, y, argb(alpha, rgb), shadow);
                    cx += p.charW[i];
                }
            }
            case "shine" -> {                     // a highlight sweeps the word
                // The period is at least 1 s, whatever speed holds.
                float period = Math.max(1f, fx.speed);
                float k = (t % period) / period;
                // The spot runs from -2 to n + 2, so the highlight starts and ends off the word.
                // Light reaches zero 1.5 characters from the spot.
                float spot = k * (n + 4) - 2f;
                for (int i = 0; i < n; i++) {
                    float u = n <= 1 ? 0f : (float) i / (n - 1);
                    float light = Math.max(0f, 1f - Math.abs(i - spot) / 1.5f);
                    int rgb = lerp(at(fx.stops, u), 0xFFFFFF, light * 0.7f);
                    g.m_280614_(font, p.chars[i], cx, y, argb(alpha, rgb), shadow);
                    cx += p.charW[i];
                }
            }
            default -> chars(g, font, p, x, y, alpha, shadow, t, fx.stops, false, fx.speed);
        }
    }

    private static int argb(float alpha, int rgb) {
        // The alpha is clamped to 0..255, so out-of-range factors such as beat products cannot
        // overflow into the colour bits.
        int a = Mth.m_14045_((int) (alpha * 255f), 0, 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /** Sample a gradient, clamped to its ends. */
    private static int at(int[] stops, float t) {
        if (stops.length == 0) return 0xFFFFFF;
        if (stops.length == 1) return stops[0];
        // The segment index is capped at length - 2, so t = 1 blends fully into the last stop.
        // With 3 stops, t = 0.75 gives scaled 1.5: halfway between stops[1] and stops[2].
        float scaled = Mth.m_14036_(t, 0f, 1f) * (stops.length - 1);
        int seg = Math.min(stops.length - 2, (int) Math.floor(scaled));
        return lerp(stops[seg], stops[seg + 1], scaled - seg);
    }

    /** Sample the palette along a CYCLING colour wheel (the last stop blends back into
     *  the first), for the flowing and wave motions. */
    private static int loop(int[] stops, float t) {
        if (stops.length == 0) return 0xFFFFFF;
        if (stops.length == 1) return stops[0];
        // Keeps only the fractional part, so negative inputs wrap too: -0.25 becomes 0.75.
        float u = t - (float) Math.floor(t);
        float scaled = u * stops.length;
        int seg = Math.min(stops.length - 1, (int) Math.floor(scaled));
        // n stops give n segments, the last one blending back to stops[0]. With 3 stops, t = 0.9
        // gives scaled 2.7: 70% of the way from stops[2] to stops[0].
        int next = (seg + 1) % stops.length;
        return lerp(stops[seg], stops[next], scaled - seg);
    }

    private static int lerp(int a, int b, float t) {
        int r = (int) Mth.m_14179_(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.m_14179_(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.m_14179_(t, a & 0xFF, b & 0xFF);
        return (r << 16) | (g << 8) | bl;
    }
}
