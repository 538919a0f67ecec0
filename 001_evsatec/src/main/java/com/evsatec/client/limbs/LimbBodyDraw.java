/*
 * Draws a six-box body silhouette on a 32x64 canvas, each box filled or marked according to the
 * limb's status. `draw` translates and scales once, then paints in layers: shadows, parts, the
 * pulsing mark outline and the blinking selection outline, each over the previous one. Severed
 * parts get a dashed border, an optional green regrowth fill and a red cross instead of a solid
 * fill. `box` is the one layout table, used both for drawing and for the hit test in `partAt`.
 */
package com.evsatec.client.limbs;

import com.evsatec.limbs.LimbPart;
import com.evsatec.limbs.LimbStatus;
import com.evsatec.util.GalaxyColors;

import net.minecraft.client.gui.GuiGraphics;

import org.jetbrains.annotations.Nullable;

/**
 * The small body map: six boxes on a 32x64 canvas, each one drawn and
 * coloured from the limb's status.
 */
final class LimbBodyDraw {

    /**
     * Canvas size before scaling; `LimbAimClient` multiplies these by its scale to size the panel.
     */
    static final int W = 32;
    static final int H = 64;
    private static final int OUTLINE = 0x0E0E14;

    /** Pixel box {x0, y0, x1, y1} on the body canvas. */
    static int[] box(LimbPart p) {
        // Boxes tile the canvas without overlap: a 16x16 head, a 16x24 torso, 8-wide arms beside
        // the torso and two 8x24 legs below it.
        return switch (p) {
            case HEAD -> new int[] {8, 0, 24, 16};
            case TORSO -> new int[] {8, 16, 24, 40};
            case RIGHT_ARM -> new int[] {0, 16, 8, 40};
            case LEFT_ARM -> new int[] {24, 16, 32, 40};
            case RIGHT_LEG -> new int[] {8, 40, 16, 64};
            case LEFT_LEG -> new int[] {16, 40, 24, 64};
        };
    }

    /** Hit-test on the canvas; returns the part whose box contains the point. */
    @Nullable
    static LimbPart partAt(double hx, double hy) {
        // Bounds are half-open, so shared edges belong to one part: point (8, 16) is TORSO, not
        // HEAD.
        for (LimbPart p : LimbPart.ALL) {
            int[] b = box(p);
            if (hx >= b[0] && hx < b[2] && hy >= b[1] && hy < b[3]) return p;
        }
        return null;
    }

    /**
     * @param body     whose body it is ({@code null} = treat all healthy)
     * @param selected the limb the viewer has under the cursor / locked
     * @param marked   a body-part mark to pulse ({@code null} = none)
     * @param alpha    whole-map fade (the aim HUD fades it out)
     */
    static void draw(GuiGraphics g, float x, float y, float scale,
                     @Nullable LimbClient.Body body, @Nullable LimbPart selected,
                     @Nullable LimbPart marked, float alpha, long now) {
        if (alpha <= 0.02f) return;
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_85837_(x, y, 0);
            g.m_280168_().m_85841_(scale, scale, 1f);

            // Value between 0 and 1 that completes a cycle about every 880 ms, shared by every
            // pulsing element.
            float pulse = (float) (Math.sin(now / 140.0) * 0.5 + 0.5);

            // Shadow pass, offset by 1px.
            for (LimbPart p : LimbPart.ALL) {
                int[] b = box(p);
                g.m_280509_(b[0] + 1, b[1] + 1, b[2] + 1, b[3] + 1,
                        GalaxyColors.argb(Math.round(alpha * 70), 0x000000));
            }

            for (LimbPart p : LimbPart.ALL) {
                LimbStatus st = body == null ? LimbStatus.HEALTHY : body.status(p);
                drawPart(g, p, st, body, alpha, pulse);
            }

            if (marked != null) {
                // Mark alpha swings between 150 and 255 with the pulse, scaled by the map's fade.
                outline(g, box(marked), 2,
                        GalaxyColors.argb(Math.round(alpha * (150 + 105 * pulse)), 0xFFE066));
            }
            if (selected != null) {
                // The selection toggles between white and light blue every 120 ms.
                boolean blink = (now / 120) % 2 == 0;
                outline(g, box(selected), 2,
                        GalaxyColors.argb(Math.round(alpha * 255),
                                blink ? 0xFFFFFF : 0x7FD7FF));
            }
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    private static void drawPart(GuiGraphics g, LimbPart p, LimbStatus st,
                                 @Nullable LimbClient.Body body, float alpha, float pulse) {
        int[] b = box(p);
        int alphaByte = Math.round(alpha * 255f);

        // Severed parts return early, with no solid fill or highlight.
        if (st == LimbStatus.SEVERED) {
            dashed(g, b, GalaxyColors.argb(Math.round(alpha * 170), 0x9A9AA8));
            float regrow = body == null ? 0f : body.regrow(p);
            if (regrow > 0f) { // partial regrowth fills from the top
                // Fill height is the inner height times the regrowth fraction, at least 1 px: a
                // 24-tall leg has 22 inner rows, so 0.5 fills 11 from the top.
                int h = Math.max(1, Math.round((b[3] - b[1] - 2) * regrow));
                int col = body != null && body.regenerating()
                        ? GalaxyColors.lerp(0x3CE06A, 0xB8FFC8, pulse) : 0x3CE06A;
                g.m_280509_(b[0] + 1, b[1] + 1, b[2] - 1, b[1] + 1 + h,
                        GalaxyColors.argb(Math.round(alpha * 200), col));
            }
            // The cross is drawn after the regrowth fill so it stays visible on top.
            cross(g, b, GalaxyColors.argb(Math.round(alpha * 220), 0xE03A3A));
            return;
        }

        // `default` covers BROKEN and any status not listed.
        int fill = switch (st) {
            case HEALTHY -> 0xE8E8EC;
            case HURT -> LimbStatus.HURT.color;
            case CRITICAL -> LimbStatus.CRITICAL.color;
            // a broken limb pulses
            default -> GalaxyColors.lerp(LimbStatus.BROKEN.color, 0xFF9C9C, pulse);
        };
        // dark outline first, inner fill 1px in
        g.m_280509_(b[0], b[1], b[2], b[3], GalaxyColors.argb(alphaByte, OUTLINE));
        g.m_280509_(b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1, GalaxyColors.argb(alphaByte, fill));
        // subtle top highlight
        g.m_280509_(b[0] + 1, b[1] + 1, b[2] - 1, b[1] + 2,
                GalaxyColors.argb(Math.round(alpha * 90), 0xFFFFFF));
        // The crack is drawn after the fill and highlight so it sits on top.
        if (st == LimbStatus.BROKEN) { // visible fracture
            crack(g, b, GalaxyColors.argb(alphaByte, 0x5A0A0A));
        }
        // Only non-healthy limbs get the pulsing green border while regenerating.
        if (body != null && body.regenerating() && st != LimbStatus.HEALTHY) {
            // a regenerating limb pulses green
            outline(g, b, 1, GalaxyColors.argb(Math.round(alpha * (120 + 120 * pulse)), 0x3CE06A));
        }
    }

    /**
     * The border lies outside the box by `t` pixels; the top and bottom strips include the
     * corners.
     */
    private static void outline(GuiGraphics g, int[] b, int t, int argb) {
        g.m_280509_(b[0] - t, b[1] - t, b[2] + t, b[1], argb);
        g.m_280509_(b[0] - t, b[3], b[2] + t, b[3] + t, argb);
        g.m_280509_(b[0] - t, b[1], b[0], b[3], argb);
        g.m_280509_(b[2], b[1], b[2] + t, b[3], argb);
    }

    private static void dashed(GuiGraphics g, int[] b, int argb) {
        // Every other pixel along each edge gives the dashed look.
        for (int px = b[0]; px < b[2]; px += 2) {
            g.m_280509_(px, b[1], px + 1, b[1] + 1, argb);
            g.m_280509_(px, b[3] - 1, px + 1, b[3], argb);
        }
        for (int py = b[1]; py < b[3]; py += 2) {
            g.m_280509_(b[0], py, b[0] + 1, py + 1, argb);
            g.m_280509_(b[2] - 1, py, b[2], py + 1, argb);
        }
    }

    private static void cross(GuiGraphics g, int[] b, int argb) {
        int w = b[2] - b[0];
        int h = b[3] - b[1];
        // Steps along the longer side and draws both diagonals: a 16x24 torso takes 24 steps, with
        // x advancing 15/23 px per step.
        for (int i = 0; i < Math.max(w, h); i++) {
            int px = b[0] + Math.round((float) (i * (w - 1)) / Math.max(1, Math.max(w, h) - 1));
            int py = b[1] + Math.round((float) (i * (h - 1)) / Math.max(1, Math.max(w, h) - 1));
            int px2 = b[2] - 1 - Math.round((float) (i * (w - 1)) / Math.max(1, Math.max(w, h) - 1));
            g.m_280509_(px, py, px + 1, py + 1, argb);
            g.m_280509_(px2, py, px2 + 1, py + 1, argb);
        }
    }

    private static void crack(GuiGraphics g, int[] b, int argb) {
        int cx = (b[0] + b[2]) / 2;
        int x = cx;
        for (int py = b[1] + 2; py < b[3] - 2; py++) {
            // The x offset repeats 0, +1, 0, -1, each held for two rows, from 2 px below the top
            // to 3 px above the bottom.
            x = cx + (((py / 2) % 4 == 0) ? 0 : ((py / 2) % 4 == 1) ? 1 : ((py / 2) % 4 == 2) ? 0 : -1);
            g.m_280509_(x, py, x + 1, py + 1, argb);
        }
    }

    private LimbBodyDraw() {}
}
