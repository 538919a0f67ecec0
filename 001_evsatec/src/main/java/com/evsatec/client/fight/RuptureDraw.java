/*
 * Renders GUI shapes by turning each shape into position-color vertices and drawing them at once.
 * Every standalone shape method opens a buffer through begin, which sets blending, disables
 * culling and picks the shader. It then writes its vertices through v and calls end to upload the
 * buffer and restore default blending and culling. Batch keeps one open buffer across many tri and
 * line calls until its own end is called. Text goes through the font drawing calls of GuiGraphics,
 * and the color and easing helpers are plain arithmetic on packed ARGB ints and floats.
 */
package com.evsatec.client.fight;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * GUI drawing helpers built from position-color geometry: bands and rings as quad strips, discs as
 * center fans, thick lines as quads, plus outlined text and color/easing utilities. Each call may
 * blend normally or additively.
 */
final class RuptureDraw {

    private RuptureDraw() {
    }

    /** Color at fraction u in [0,1] along an arc. */
    interface ColorAt {
        int at(float u);
    }

    // --- Primitive assembly -------------------------------------------------------------------

    private static BufferBuilder begin(GuiGraphics g, VertexFormat.Mode mode, boolean additive) {
        // Additive mode uses SRC_ALPHA with ONE, so each source pixel adds its color, scaled by
        // its alpha, onto what is already drawn, and overlapping shapes brighten. Normal mode uses
        // the default blend. The shader color is set to white so the vertex colors are used as
        // written.
        g.m_280262_();
        RenderSystem.enableBlend();
        if (additive) {
            RenderSystem.blendFunc(
                    GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(mode, DefaultVertexFormat.f_85815_);
        return b;
    }

    /**
     * Uploads and draws the vertices collected since begin, then puts culling and the blend
     * function back to their defaults; each begin must be paired with exactly one end.
     */
    private static void end(BufferBuilder b) {
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Unpacks a packed ARGB int into its channels. Alpha uses an unsigned shift, so colors with
     * alpha 128 or more, which are negative ints, still give 0..255. For 0x80FF0000 this writes
     * red 255, green 0, blue 0 and alpha 128. Z is always 0.
     */
    private static void v(BufferBuilder b, Matrix4f m, float x, float y, int argb) {
        b.m_252986_(m, x, y, 0f)
                .m_6122_((argb >> 16) & 255, (argb >> 8) & 255, argb & 255, (argb >>> 24) & 255)
                .m_5752_();
    }

    /** Segment count for an arc: proportional to its screen length, clamped to 3..96. */
    private static int segments(float r, float sweep) {
        // For r 20 and a sweep of 3.1416, 3.1416 × 20 × 0.45 is about 28.3, giving 28 segments.
        // Radii under 4 count as 4, and a short sweep that truncates to 0 still gets 3.
        return Mth.m_14045_((int) (Math.abs(sweep) * Math.max(r, 4f) * 0.45f), 3, 96);
    }

    // --- Ring bands ---------------------------------------------------------------------------

    /** Band between radii ri..ro from angle a0 to a1, colored cIn at the inner edge and cOut at the outer edge. */
    static void arc(GuiGraphics g, float cx, float cy, float ri, float ro, float a0, float a1,
            int cIn, int cOut, boolean additive) {
        // Skips reversed or empty sweeps, a non-positive outer radius, and the case where both
        // colors have zero alpha. OR-ing the two colors leaves the top byte zero only when both
        // alpha bytes are zero.
        if (a1 <= a0 || ro <= 0f || ((cIn | cOut) >>> 24) == 0) {
            return;
        }
        int n = segments(ro, a1 - a0);
        BufferBuilder b = begin(g, VertexFormat.Mode.QUADS, additive);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        for (int i = 0; i < n; i++) {
            // Each quad covers one equal slice of the sweep. Its inner vertices are colored cIn
            // and its outer ones cOut, so the gradient runs across the band rather than along it.
            float s0 = a0 + (a1 - a0) * i / n;
            float s1 = a0 + (a1 - a0) * (i + 1) / n;
            float c0 = Mth.m_14089_(s0), n0 = Mth.m_14031_(s0);
            float c1 = Mth.m_14089_(s1), n1 = Mth.m_14031_(s1);
            // Culling is disabled in begin(), so the winding does not matter.
            v(b, m, cx + c0 * ri, cy + n0 * ri, cIn);
            v(b, m, cx + c0 * ro, cy + n0 * ro, cOut);
            v(b, m, cx + c1 * ro, cy + n1 * ro, cOut);
            v(b, m, cx + c1 * ri, cy + n1 * ri, cIn);
        }
        end(b);
    }

    /** Band whose color varies along the arc, taken from color at each segment boundary. */
    static void arcAlong(GuiGraphics g, float cx, float cy, float ri, float ro, float a0, float a1,
            ColorAt color, boolean additive) {
        // Unlike arc, there is no alpha check here, because the colors are only known once color
        // is sampled.
        if (a1 <= a0 || ro <= 0f) {
            return;
        }
        int n = segments(ro, a1 - a0);
        BufferBuilder b = begin(g, VertexFormat.Mode.QUADS, additive);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        for (int i = 0; i < n; i++) {
            // Color is sampled at the fraction t rather than at the angle. A shared boundary is
            // sampled once as t1 and again as the next slice's t0, so neighboring quads meet on
            // the same color whenever color.at gives the same result for the same input.
            float t0 = (float) i / n, t1 = (float) (i + 1) / n;
            float s0 = a0 + (a1 - a0) * t0, s1 = a0 + (a1 - a0) * t1;
            int k0 = color.at(t0), k1 = color.at(t1);
            float c0 = Mth.m_14089_(s0), n0 = Mth.m_14031_(s0);
            float c1 = Mth.m_14089_(s1), n1 = Mth.m_14031_(s1);
            v(b, m, cx + c0 * ri, cy + n0 * ri, k0);
            v(b, m, cx + c0 * ro, cy + n0 * ro, k0);
            v(b, m, cx + c1 * ro, cy + n1 * ro, k1);
            v(b, m, cx + c1 * ri, cy + n1 * ri, k1);
        }
        end(b);
    }

    /** Full ring of thickness th centered on radius r. */
    static void ring(GuiGraphics g, float cx, float cy, float r, float th, int argb, boolean additive) {
        // The band spans th/2 on each side of r. If th exceeds 2r, the inner radius is held at 0,
        // which turns the ring into a filled disc of radius r + th/2. The sweep is one full turn.
        arc(g, cx, cy, Math.max(0f, r - th * 0.5f), r + th * 0.5f, 0f, 6.2831855f, argb, argb, additive);
    }

    /** Filled disc, color inner at the center fading to color outer at the rim. */
    static void disc(GuiGraphics g, float cx, float cy, float r, int inner, int outer, boolean additive) {
        if (r <= 0.5f) {
            return;
        }
        // The slice count grows with the radius and stays within 16..72; r 30 gives 36 slices.
        // Radii of 0.5 or less were skipped above.
        int n = Mth.m_14045_((int) (r * 1.2f), 16, 72);
        BufferBuilder b = begin(g, VertexFormat.Mode.TRIANGLES, additive);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // Each slice is a separate triangle that repeats the center vertex. It is colored inner at
        // the center and outer at both rim points, so the fade runs outward from the center.
        for (int i = 0; i < n; i++) {
            float a0 = 6.2831855f * i / n, a1 = 6.2831855f * (i + 1) / n;
            v(b, m, cx, cy, inner);
            v(b, m, cx + Mth.m_14089_(a1) * r, cy + Mth.m_14031_(a1) * r, outer);
            v(b, m, cx + Mth.m_14089_(a0) * r, cy + Mth.m_14031_(a0) * r, outer);
        }
        end(b);
    }

    // --- Thick segments -----------------------------------------------------------------------

    /** Thick line segment with color interpolated from c0 to c1. */
    static void line(GuiGraphics g, float x0, float y0, float x1, float y1, float th, int c0, int c1,
            boolean additive) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = Mth.m_14116_(dx * dx + dy * dy);
        if (len < 0.1f) {
            return;
        }
        // (px, py) is the segment's unit normal scaled to half the thickness. For (0,0) to (10,0)
        // with th 2, px is 0 and py is 1, giving corners (0,1), (0,-1), (10,-1) and (10,1).
        // Lengths under 0.1 were skipped above, which avoids dividing by a near-zero length.
        float px = -dy / len * th * 0.5f, py = dx / len * th * 0.5f;
        BufferBuilder b = begin(g, VertexFormat.Mode.QUADS, additive);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        v(b, m, x0 + px, y0 + py, c0);
        v(b, m, x0 - px, y0 - py, c0);
        v(b, m, x1 - px, y1 - py, c1);
        v(b, m, x1 + px, y1 + py, c1);
        end(b);
    }

    /** Segment along angle a from radius r0 to r1 around (cx,cy). */
    static void radial(GuiGraphics g, float cx, float cy, float a, float r0, float r1, float th,
            int c0, int c1, boolean additive) {
        // Both endpoints lie on the same ray from the center, at distances r0 and r1, and the
        // drawing is handed to line.
        float c = Mth.m_14089_(a), s = Mth.m_14031_(a);
        line(g, cx + c * r0, cy + s * r0, cx + c * r1, cy + s * r1, th, c0, c1, additive);
    }

    // --- Convex polygons ----------------------------------------------------------------------

    /** Single filled triangle. */
    static void tri(GuiGraphics g, float x0, float y0, float x1, float y1, float x2, float y2,
            int argb, boolean additive) {
        BufferBuilder b = begin(g, VertexFormat.Mode.TRIANGLES, additive);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        v(b, m, x0, y0, argb);
        v(b, m, x1, y1, argb);
        v(b, m, x2, y2, argb);
        end(b);
    }

    /** General quad with per-corner color. */
    static void quad(GuiGraphics g, float x0, float y0, float x1, float y1, float x2, float y2,
            float x3, float y3, int c0, int c1, int c2, int c3, boolean additive) {
        BufferBuilder b = begin(g, VertexFormat.Mode.QUADS, additive);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        v(b, m, x0, y0, c0);
        v(b, m, x1, y1, c1);
        v(b, m, x2, y2, c2);
        v(b, m, x3, y3, c3);
        end(b);
    }

    /** Filled diamond centered (cx,cy), radius r along the axes. */
    static void diamond(GuiGraphics g, float cx, float cy, float r, int argb, boolean additive) {
        // The corners go top, right, bottom, left, so the quad's vertices run in order around its
        // outline.
        quad(g, cx, cy - r, cx + r, cy, cx, cy + r, cx - r, cy, argb, argb, argb, argb, additive);
    }

    // --- Batched geometry ---------------------------------------------------------------------

    /** Collects lines and triangles into a single begin/end draw. */
    static final class Batch {
        /**
         * Opened in TRIANGLES mode by the constructor and kept open until end is called.
         */
        private final BufferBuilder buf;
        private final Matrix4f m;

        Batch(GuiGraphics g, boolean additive) {
            this.buf = begin(g, VertexFormat.Mode.TRIANGLES, additive);
            this.m = g.m_280168_().m_85850_().m_252922_();
        }

        void tri(float x0, float y0, float x1, float y1, float x2, float y2, int argb) {
            v(buf, m, x0, y0, argb);
            v(buf, m, x1, y1, argb);
            v(buf, m, x2, y2, argb);
        }

        /**
         * Because the batch draws triangles, each thick line is written as two triangles that
         * share the diagonal from the first corner to the third. That is six vertices covering the
         * same area the standalone line draws as one quad.
         */
        void line(float x0, float y0, float x1, float y1, float th, int c0, int c1) {
            float dx = x1 - x0, dy = y1 - y0;
            float len = Mth.m_14116_(dx * dx + dy * dy);
            if (len < 0.1f) {
                return;
            }
            float px = -dy / len * th * 0.5f, py = dx / len * th * 0.5f;
            v(buf, m, x0 + px, y0 + py, c0);
            v(buf, m, x0 - px, y0 - py, c0);
            v(buf, m, x1 - px, y1 - py, c1);
            v(buf, m, x0 + px, y0 + py, c0);
            v(buf, m, x1 - px, y1 - py, c1);
            v(buf, m, x1 + px, y1 + py, c1);
        }

        /**
         * Must be called exactly once, to upload the batch and restore the blend and cull state.
         */
        void end() {
            RuptureDraw.end(buf);
        }
    }

    /** Evenly-spaced spokes at radial distances r0..r1 from (cx,cy), starting a0 and stepping. */
    static void spokes(GuiGraphics g, float cx, float cy, float r0, float r1, float th, float a0,
            float step, int count, int argb, boolean additive) {
        // All spokes share one batch, so any number of spokes costs a single upload. Spoke i sits
        // at angle a0 + step × i, so a step of 2π / count spreads them evenly around a full turn.
        if (count <= 0 || ((argb >>> 24) == 0)) {
            return;
        }
        Batch b = new Batch(g, additive);
        for (int i = 0; i < count; i++) {
            float a = a0 + step * i;
            float c = Mth.m_14089_(a), s = Mth.m_14031_(a);
            b.line(cx + c * r0, cy + s * r0, cx + c * r1, cy + s * r1, th, argb, argb);
        }
        b.end();
    }

    // --- Text ---------------------------------------------------------------------------------

    /** Scaled text at (x,y) with a one-pixel halo in the halo color drawn around it. */
    static void text(GuiGraphics g, Font font, Component text, float x, float y, float scale,
            int color, int halo, boolean centered) {
        // Text whose alpha is under 8 is not drawn at all.
        int a = (color >>> 24) & 255;
        if (a < 8) {
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        int w = font.m_92852_(text);
        // When centered, the text is shifted left by half the width the font measures. In every
        // case it is placed 4 scaled units above y.
        int x0 = centered ? -w / 2 : 0;
        // Halo alpha follows the text alpha but never exceeds the halo's own alpha and never drops
        // below 8. Text alpha 200 with halo alpha 255 gives 200, while a halo alpha of 0 still
        // gives 8.
        int ha = Math.max(8, Math.min(a, (halo >>> 24) & 255));
        int hc = (ha << 24) | (halo & 0x00FFFFFF);
        // The halo is the text drawn at the eight one-unit offsets around the main position. It is
        // drawn before the main text, so the main text lands on top.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) {
                    g.m_280614_(font, text, x0 + dx, -4 + dy, hc, false);
                }
            }
        }
        g.m_280614_(font, text, x0, -4, color, false);
        g.m_280168_().m_85849_();
    }

    // --- Color + easing -----------------------------------------------------------------------

    /** Multiplies a color's alpha, keeping its rgb. */
    static int fade(int argb, float alpha) {
        // Alpha 204 faded by 0.5 becomes 102. Results are held within 0..255, so factors above 1
        // saturate instead of spilling into the rgb bits.
        int a = Mth.m_14045_(Math.round(((argb >>> 24) & 255) * alpha), 0, 255);
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Interpolates each of the four channels separately and truncates toward zero; mixing alpha 0
     * with alpha 255 at a k of 0.5 gives 127.
     */
    static int mix(int a, int b, float t) {
        float k = Mth.m_14036_(t, 0f, 1f);
        int aa = (a >>> 24) & 255, ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
        int ba = (b >>> 24) & 255, br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255;
        return ((int) (aa + (ba - aa) * k) << 24)
                | ((int) (ar + (br - ar) * k) << 16)
                | ((int) (ag + (bg - ag) * k) << 8)
                | (int) (ab + (bb - ab) * k);
    }

    /**
     * Cubic ease-out that starts fast and finishes slowly; 0.5 maps to 0.875.
     */
    static float easeOut(float t) {
        float k = Mth.m_14036_(t, 0f, 1f);
        return 1f - (1f - k) * (1f - k) * (1f - k);
    }

    /** Overshoot ease-out ("back"). */
    static float backOut(float t) {
        // k runs from -1 at t 0 to 0 at t 1, giving 0 and 1 at the ends. In between, the curve
        // rises above 1 before settling back; for example, t 0.5 gives about 1.088.
        float k = Mth.m_14036_(t, 0f, 1f) - 1f;
        float c1 = 1.70158f;
        return 1f + (c1 + 1f) * k * k * k + c1 * k * k;
    }
}
