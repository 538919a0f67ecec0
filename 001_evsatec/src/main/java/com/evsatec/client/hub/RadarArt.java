/*
 * Draws the radar's vector shapes as position-color triangles and quads in the current pose matrix
 * of a GuiGraphics, plus colour and easing helpers. Each shape method follows the same order:
 * begin() flushes queued GUI drawing and sets blend, no culling and the colour shader. It then
 * fills a buffer through v() with one ARGB colour per vertex, uploads the buffer, and end()
 * restores culling and the blend function. Because colours are interpolated between vertices,
 * halos, the sweep and lines get smooth gradients. fade, mix, ease and pop are pure arithmetic
 * used to derive colours and animation progress.
 */
package com.evsatec.client.hub;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Geometria del Radar sobre PoseStack con GuiGraphics: halos, degradados reales, sweep, anillos,
 * arcos y conectores por-vertice.
 */
public final class RadarArt {
    private RadarArt() {}

    private static void begin(GuiGraphics g) {
        g.m_280262_(); // flush del lote pendiente antes de dibujar vertices directos
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off because the shapes wind their vertices in different orders. With culling
        // on, some triangles or quads would be skipped.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    private static void end() {
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
    }

    private static void v(BufferBuilder b, Matrix4f m, float x, float y, int argb) {
        // Unpacks ARGB into channels: 0x80FF0000 gives r=255, g=0, b=0, a=128. The unsigned shift
        // keeps alpha positive. Z is always 0.
        b.m_252986_(m, x, y, 0).m_6122_(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24 & 255).m_5752_();
    }

    /** Halo radial: color inner en el centro, color outer en el borde. */
    public static void glow(GuiGraphics g, float cx, float cy, float r, int inner, int outer) {
        // Returns before touching render state when the halo would be too small to see.
        if (r <= 0.5f) return;
        begin(g);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // Segmentos por tamaño: suficientes para verse redondo sin desperdiciar vertices cuando es chico.
        int segs = Mth.m_14045_((int) (r * 1.5f), 12, 64);
        Tesselator t = Tesselator.m_85913_();
        BufferBuilder b = t.m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // Each slice is one triangle: the centre vertex uses the inner colour and two rim points
        // use the outer colour. Neighbouring slices share rim points, so there are no gaps.
        for (int i = 0; i < segs; i++) {
            float a0 = 6.2831855f * i / segs;
            float a1 = 6.2831855f * (i + 1) / segs;
            v(b, m, cx, cy, inner);
            v(b, m, cx + Mth.m_14089_(a1) * r, cy + Mth.m_14031_(a1) * r, outer);
            v(b, m, cx + Mth.m_14089_(a0) * r, cy + Mth.m_14031_(a0) * r, outer);
        }
        BufferUploader.m_231202_(b.m_231175_());
        end();
    }

    /**
     * Cuña de barrido: del color pleno en el borde delantero al transparente arrastrado detras.
     * Se arma con segmentos pintados de tope a tope.
     */
    public static void sweep(GuiGraphics g, float cx, float cy, float r, float head, float trail, int color) {
        begin(g);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // The step count is fixed regardless of radius.
        int steps = 28;
        // Same RGB with alpha 0, so the fade-out never shifts hue.
        int clear = color & 0xFFFFFF;
        Tesselator t = Tesselator.m_85913_();
        BufferBuilder b = t.m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < steps; i++) {
            float t0 = (float) i / steps;
            float t1 = (float) (i + 1) / steps;
            // Step i covers the fraction t0..t1 of the trail behind head. With head=1 and
            // trail=0.5, step 0 spans angles 1 to about 0.982.
            float a0 = head - trail * t0, a1 = head - trail * t1;
            // Quadratic falloff: halfway along the trail (t=0.5) alpha is a quarter of the
            // colour's alpha.
            int c0 = fade(color, (1 - t0) * (1 - t0));
            int c1 = fade(color, (1 - t1) * (1 - t1));
            v(b, m, cx, cy, fade(color, 0.35f * (1 - t0))); // centro (vertice compartido, sin costura)
            v(b, m, cx + Mth.m_14089_(a0) * r, cy + Mth.m_14031_(a0) * r, c0);
            v(b, m, cx + Mth.m_14089_(a1) * r, cy + Mth.m_14031_(a1) * r, i == steps - 1 ? clear : c1);
        }
        BufferUploader.m_231202_(b.m_231175_());
        end();
    }

    /** Anillo con grosor, con soporte de segmentos alternos (dash) y rotacion. */
    public static void ring(GuiGraphics g, float cx, float cy, float r, float thickness, int argb, int dash, float rotation) {
        // Nothing is drawn for a tiny radius or a fully transparent colour.
        if (r <= 0.5f || (argb >>> 24) == 0) return;
        begin(g);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // For example, r=50 gives 60 segments, clamped to the range 24..96.
        int segs = Mth.m_14045_((int) (r * 1.2f), 24, 96);
        // Inner radius is floored at 0, so a ring thicker than twice its radius becomes a filled
        // disc instead of inverting.
        float ri = Math.max(0, r - thickness * 0.5f), ro = r + thickness * 0.5f;
        Tesselator t = Tesselator.m_85913_();
        BufferBuilder b = t.m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < segs; i++) {
            // Integer division groups segments into runs. With segs=60 and dash=3, i*6/60 is 0 for
            // i 0-9 (drawn) and 1 for i 10-19 (skipped), giving 3 dashes and 3 gaps.
            if (dash > 0 && ((i * dash * 2 / segs) % 2 == 1)) continue; // dibuja la mitad, salta la otra
            // Rotation shifts every segment, which turns the dash pattern.
            float a0 = rotation + 6.2831855f * i / segs;
            float a1 = rotation + 6.2831855f * (i + 1) / segs;
            // The four corners go in perimeter order (inner a0, outer a0, outer a1, inner a1), as
            // QUADS mode needs.
            v(b, m, cx + Mth.m_14089_(a0) * ri, cy + Mth.m_14031_(a0) * ri, argb);
            v(b, m, cx + Mth.m_14089_(a0) * ro, cy + Mth.m_14031_(a0) * ro, argb);
            v(b, m, cx + Mth.m_14089_(a1) * ro, cy + Mth.m_14031_(a1) * ro, argb);
            v(b, m, cx + Mth.m_14089_(a1) * ri, cy + Mth.m_14031_(a1) * ri, argb);
        }
        BufferUploader.m_231202_(b.m_231175_());
        end();
    }

    /** Arco grueso de a0 a a1 (sentido trigonometrico). */
    public static void arc(GuiGraphics g, float cx, float cy, float r, float thickness, float a0, float a1, int argb) {
        // An empty or reversed range draws nothing, so callers must pass a0 < a1 in radians.
        if (r <= 0.5f || a1 <= a0) return;
        begin(g);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // Segment count follows arc length. A half circle (about 3.14 rad) at r=40 gives 50
        // segments, clamped to 4..64.
        int segs = Mth.m_14045_((int) ((a1 - a0) * r * 0.4f), 4, 64);
        float ri = Math.max(0, r - thickness * 0.5f), ro = r + thickness * 0.5f;
        Tesselator t = Tesselator.m_85913_();
        BufferBuilder b = t.m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < segs; i++) {
            float s0 = a0 + (a1 - a0) * i / segs, s1 = a0 + (a1 - a0) * (i + 1) / segs;
            v(b, m, cx + Mth.m_14089_(s0) * ri, cy + Mth.m_14031_(s0) * ri, argb);
            v(b, m, cx + Mth.m_14089_(s0) * ro, cy + Mth.m_14031_(s0) * ro, argb);
            v(b, m, cx + Mth.m_14089_(s1) * ro, cy + Mth.m_14031_(s1) * ro, argb);
            v(b, m, cx + Mth.m_14089_(s1) * ri, cy + Mth.m_14031_(s1) * ri, argb);
        }
        BufferUploader.m_231202_(b.m_231175_());
        end();
    }

    /** Linea de ancho fijo con color por extremo (degradado). */
    public static void line(GuiGraphics g, float x0, float y0, float x1, float y1, float thickness, int c0, int c1) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = Mth.m_14116_(dx * dx + dy * dy);
        // Below half a pixel the direction is unreliable, and this also prevents the division by
        // len on the next line.
        if (len < 0.5f) return;
        // Perpendicular to the line, scaled to half the thickness. For a horizontal line with
        // thickness 2, px=0 and py=1, so the quad spans y0-1 to y0+1.
        float px = -dy / len * thickness * 0.5f, py = dx / len * thickness * 0.5f;
        begin(g);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        Tesselator t = Tesselator.m_85913_();
        BufferBuilder b = t.m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        v(b, m, x0 + px, y0 + py, c0); v(b, m, x0 - px, y0 - py, c0);
        v(b, m, x1 - px, y1 - py, c1); v(b, m, x1 + px, y1 + py, c1);
        BufferUploader.m_231202_(b.m_231175_());
        end();
    }

    /** Esquinas "marco HUD": cuatro L cortas en las esquinas de un panel. */
    public static void brackets(GuiGraphics g, int x, int y, int w, int h, int len, int color) {
        // Arms are capped at half the shorter side so opposite corners never cross. With w=10, h=6
        // and len=8, l is 3.
        int l = Math.min(len, Math.min(w, h) / 2);
        // arriba-izq, arriba-der
        g.m_280509_(x, y, x + l, y + 1, color);
        g.m_280509_(x, y, x + 1, y + l, color);
        g.m_280509_(x + w - l, y, x + w, y + 1, color);
        g.m_280509_(x + w - 1, y, x + w, y + l, color);
        // abajo-izq, abajo-der
        g.m_280509_(x, y + h - 1, x + l, y + h, color);
        g.m_280509_(x, y + h - l, x + 1, y + h, color);
        g.m_280509_(x + w - l, y + h - 1, x + w, y + h, color);
        g.m_280509_(x + w - 1, y + h - l, x + w, y + h, color);
    }

    public static int fade(int argb, float alpha) {
        // Scales only alpha and keeps RGB. Alpha 0x80 with 0.5 gives 0x40, and factors above 1
        // saturate at 255.
        int a = Mth.m_14045_(Math.round((argb >>> 24) * alpha), 0, 255);
        return (a << 24) | (argb & 0xFFFFFF);
    }

    /** Mezcla de dos colores ARGB lineal. t=0 -> a, t=1 -> b. */
    public static int mix(int a, int b, float t) {
        // t is clamped, so values outside 0..1 return a or b exactly.
        float k = Mth.m_14036_(t, 0f, 1f);
        int aa = a >>> 24 & 255, ar = a >> 16 & 255, ag = a >> 8 & 255, ab = a & 255;
        int ba = b >>> 24 & 255, br = b >> 16 & 255, bg = b >> 8 & 255, bb = b & 255;
        // Channels are truncated, not rounded: mixing black and white opaque at 0.5 gives 127 per
        // channel.
        return ((int) (aa + (ba - aa) * k) << 24)
             | ((int) (ar + (br - ar) * k) << 16)
             | ((int) (ag + (bg - ag) * k) << 8)
             | (int) (ab + (bb - ab) * k);
    }

    /** Curva de apertura: arranca rapido y se asienta suave (out-cubic). */
    public static float ease(float t) {
        float k = Mth.m_14036_(t, 0f, 1f);
        // For example, ease(0.5) = 1 - 0.125 = 0.875.
        return 1f - (1f - k) * (1f - k) * (1f - k);
    }

    /** Apertura con sobreimpulso chico (back-out). */
    public static float pop(float t) {
        float k = Mth.m_14036_(t, 0f, 1f);
        // The curve returns 0 at t=0 and 1 at t=1. It peaks at about 1.10 near t=0.58, so anything
        // scaled by it briefly overshoots its final size.
        float c1 = 1.70158f, c3 = c1 + 1f;
        return 1f + c3 * (float) Math.pow(k - 1f, 3) + c1 * (float) Math.pow(k - 1f, 2);
    }
}
