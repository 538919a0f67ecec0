package com.evsatec.client.clash;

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

import org.joml.Matrix4f;

/**
 * Immediate-mode colored-triangle drawing for the HUD, plus text helpers.
 */
final class HudDraw {

    private static final double TAU = 6.283185307179586;

    /**
     * This is shared static state, so only one batch is open at a time. tri, quad and the shapes
     * built on them only work between begin and end.
     */
    private static BufferBuilder buffer;
    private static Matrix4f pose;
    private static boolean open;

    private HudDraw() {
    }

    /** Start one colored-triangle batch in HUD space (guiGraphics' pose: (0,0)=top-left, gui-px).
     *  A batch that is still open is closed first. */
    static void begin(GuiGraphics g, boolean additive) {
        // The previous batch is flushed first so its vertices draw under its own blend mode.
        if (open) end();
        g.m_280262_();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // Additive blending only brightens what is beneath, which suits glows and flashes.
        if (additive) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        else RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        pose = g.m_280168_().m_85850_().m_252922_();
        buffer = Tesselator.m_85913_().m_85915_();
        // Triangle mode: every shape here emits vertices in groups of three.
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        open = true;
    }

    static void end() {
        // Calling end with no open batch does nothing. Otherwise it resets blend, cull and depth
        // as listed, whatever they were before begin.
        if (!open) return;
        open = false;
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
    }

    private static void v(float x, float y, int argb) {
        // ARGB is unpacked into floats 0..1, and alpha is read with an unsigned shift.
        buffer.m_252986_(pose, x, y, 0).m_85950_((argb >> 16 & 255) / 255f, (argb >> 8 & 255) / 255f,
                (argb & 255) / 255f, (argb >>> 24 & 255) / 255f).m_5752_();
    }

    static void tri(float x1, float y1, int c1, float x2, float y2, int c2, float x3, float y3, int c3) {
        v(x1, y1, c1); v(x2, y2, c2); v(x3, y3, c3);
    }

    /** A quad with per-corner colors (p1,p2 = top, p4,p3 = bottom). */
    static void quad(float x1, float y1, int c1, float x2, float y2, int c2,
                     float x3, float y3, int c3, float x4, float y4, int c4) {
        // Two triangles share the p1 to p3 diagonal, so the corners must be given in order around
        // the quad.
        tri(x1, y1, c1, x2, y2, c2, x3, y3, c3);
        tri(x1, y1, c1, x3, y3, c3, x4, y4, c4);
    }

    static void rect(float x0, float y0, float x1, float y1, int argb) {
        quad(x0, y0, argb, x1, y0, argb, x1, y1, argb, x0, y1, argb);
    }

    /** Left to right gradient fill. */
    static void hgrad(float x0, float y0, float x1, float y1, int c0, int c1) {
        quad(x0, y0, c0, x1, y0, c1, x1, y1, c1, x0, y1, c0);
    }

    /** Top to bottom gradient fill. */
    static void vgrad(float x0, float y0, float x1, float y1, int c0, int c1) {
        quad(x0, y0, c0, x1, y0, c0, x1, y1, c1, x0, y1, c1);
    }

    /** A slanted bar: top edge shifted {@code skew} px right. */
    static void slant(float x0, float y0, float x1, float y1, float skew, int argb) {
        quad(x0 + skew, y0, argb, x1 + skew, y0, argb, x1, y1, argb, x0, y1, argb);
    }

    /** Radial fade from the center color to a transparent edge. */
    static void glow(float cx, float cy, float r, int center, int seg) {
        // The edge keeps the center's RGB at zero alpha, so the fade does not darken toward black.
        int edge = center & 0x00FFFFFF;
        // A seg of 0 or less draws nothing.
        for (int i = 0; i < seg; i++) {
            double a0 = TAU * i / seg, a1 = TAU * (i + 1) / seg;
            tri(cx, cy, center, cx + (float) Math.cos(a0) * r, cy + (float) Math.sin(a0) * r, edge,
                    cx + (float) Math.cos(a1) * r, cy + (float) Math.sin(a1) * r, edge);
        }
    }

    /** A full ring band colored from {@code cIn} at radius {@code in} to {@code cOut} at {@code out}. */
    static void ring(float cx, float cy, float in, float out, int cIn, int cOut, int seg) {
        arc(cx, cy, in, out, 0.0, TAU, cIn, cOut, seg);
    }

    /** An arc band from angle {@code a0} to {@code a1} IN CANVAS COORDINATES (y-down, 0=right, growing clockwise). */
    static void arc(float cx, float cy, float in, float out, double a0, double a1, int cIn, int cOut, int seg) {
        for (int i = 0; i < seg; i++) {
            // The angles are interpolated, so a1 < a0 simply sweeps the other way.
            double aa = a0 + (a1 - a0) * i / seg, ab = a0 + (a1 - a0) * (i + 1) / seg;
            float c1 = (float) Math.cos(aa), s1 = (float) Math.sin(aa);
            float c2 = (float) Math.cos(ab), s2 = (float) Math.sin(ab);
            quad(cx + c1 * in, cy + s1 * in, cIn, cx + c2 * in, cy + s2 * in, cIn,
                    cx + c2 * out, cy + s2 * out, cOut, cx + c1 * out, cy + s1 * out, cOut);
        }
    }

    /** A triangular streak, {@code width} wide at (x0,y0) and pointed at (x1,y1). */
    static void ray(float x0, float y0, float x1, float y1, float width, int cPoint, int cTail) {
        float dx = x1 - x0, dy = y1 - y0, len = (float) Math.sqrt(dx * dx + dy * dy);
        // A near-zero length would divide by zero below, so the ray is skipped.
        if (len < 0.001f) return;
        // This is the perpendicular to the streak, at half the width on each side of the base.
        float nx = -dy / len * width * 0.5f, ny = dx / len * width * 0.5f;
        tri(x0 + nx, y0 + ny, cPoint, x0 - nx, y0 - ny, cPoint, x1, y1, cTail);
    }

    /**
     * A filled arrow pointing in {@code dir} (0 up, 1 right, 2 down, 3 left), the prompt glyph. Coordinates
     * are authored pointing up (tip at -y) and rotated in canvas y-down space:
     * right = (-y, x), down = (-x, -y), left = (y, -x). Shape authored at unit size, scaled by
     * {@code size} px and centered at (cx, cy).
     */
    static void arrow(float cx, float cy, float size, int dir, int argb) {
        // wide head + stem, apex toward -y
        float[] h = {
                0f, -0.50f,    // tip
                0.42f, -0.04f, // head shoulder R
                -0.42f, -0.04f,// head shoulder L
                -0.17f, -0.06f,// neck L
                0.17f, -0.06f, // neck R
                0.17f, 0.48f,  // stem bottom R
                -0.17f, 0.48f  // stem bottom L
        };
        float[] p = new float[h.length];
        for (int i = 0; i < h.length; i += 2) {
            float x = h[i] * size, y = h[i + 1] * size, rx, ry;
            switch (dir) {
                // Turning up into right maps the tip (0, -0.5) to (0.5, 0).
                case 1 -> { rx = -y; ry = x; }
                case 2 -> { rx = -x; ry = -y; }
                case 3 -> { rx = y; ry = -x; }
                // Any unknown dir draws an up arrow.
                default -> { rx = x; ry = y; }
            }
            p[i] = cx + rx;
            p[i + 1] = cy + ry;
        }
        // head as one triangle, stem as a quad
        tri(p[0], p[1], argb, p[2], p[3], argb, p[4], p[5], argb);
        // The stem quad runs neck L, neck R, bottom R, bottom L, which is in order around the
        // shape.
        quad(p[6], p[7], argb, p[8], p[9], argb, p[10], p[11], argb, p[12], p[13], argb);
    }

    /** Centered, scaled label with a cheap outline. No-op when fully transparent. */
    static void text(GuiGraphics g, Font font, Component text, float cx, float cy,
                     float scale, int argb, int shadow) {
        int a = argb >>> 24 & 255;
        // Labels with alpha under 6 are skipped outright.
        if (a < 6) return;
        int tw = font.m_92852_(text);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        // Text is placed around (cx, cy): half its width to the left and 4 px up.
        int x = -tw / 2, y = -4;
        if (shadow != 0) {
            // The outline alpha is capped at the text alpha, so fading text fades its outline too.
            int dim = shadow & 0x00FFFFFF | (Math.min(a, shadow >>> 24 & 255)) << 24;
            if ((dim >>> 24 & 255) >= 6) {
                g.m_280614_(font, text, x - 1, y, dim, false);
                g.m_280614_(font, text, x + 1, y, dim, false);
                g.m_280614_(font, text, x, y - 1, dim, false);
                g.m_280614_(font, text, x, y + 1, dim, false);
                g.m_280614_(font, text, x + 1, y + 1, dim, false);
            }
        }
        g.m_280614_(font, text, x, y, argb, false);
        g.m_280168_().m_85849_();
    }

    /** Left/center/right anchored label at (x, y). */
    static void label(GuiGraphics g, Font font, Component text, int x, int y, int align, int argb) {
        if ((argb >>> 24 & 255) < 6) return;
        int tw = font.m_92852_(text);
        // Negative align anchors left, positive anchors right, and 0 centers.
        int px = align < 0 ? x : align > 0 ? x - tw : x - tw / 2;
        g.m_280614_(font, text, px, y, argb, true);
    }

    static int argb(float a, int rgb) {
        // Alpha is clamped to 0..1 first. 0.5 rounds to 128.
        int al = Math.round(Math.max(0, Math.min(1, a)) * 255);
        return al << 24 | (rgb & 0xFFFFFF);
    }
}
