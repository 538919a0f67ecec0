package com.evsatec.client.crates;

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
 * Primitivas del dibujo de la ceremonia: rectángulos de colores,
 * rectángulos con degradé, bordes y haces de luz.
 *
 * Todo se dibuja en espacio de pantalla con el shader de posición+color.
 */
final class CrateArt {

    private CrateArt() {}

    // ---- estado GL ------------------------------------------------------------

    private static void begin(GuiGraphics g) {
        g.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Sin cull: sin importar el sentido en que el pose stack voltee la
        // tira, las caras quedan visibles.
        RenderSystem.disableCull();
        // The position+color shader matches the vertex format used by quad and rays.
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    private static void end() {
        // Turns culling back on after begin disabled it.
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
    }

    /** Un vértice: posición 2D en píxeles de GUI + color ARGB (alpha de verdad). */
    private static void v(BufferBuilder b, Matrix4f m, float x, float y, int argb) {
        // Unpacks ARGB, and >>> keeps alpha unsigned: 0x80FF0000 gives r 255, g 0, b 0, a 128.
        b.m_252986_(m, x, y, 0f).m_6122_((argb >> 16) & 255, (argb >> 8) & 255,
                argb & 255, (argb >>> 24) & 255).m_5752_();
    }

    /**
     * El núcleo: un cuadrilátero con cada esquina de su color, que el shader
     * interpola. Los vértices van en el orden tl, bl, br, tr.
     *        tl ─── tr
     *        │       │
     *        bl ─── br
     */
    static void quad(GuiGraphics g, float x0, float y0, float x1, float y1,
                     int tl, int tr, int br, int bl) {
        // This also rejects zero width, such as the frame sides when 2t reaches the height.
        if (x1 <= x0 || y1 <= y0) return; // aplanado del todo no se dibuja
        begin(g);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Corners are emitted in the order tl, bl, br, tr, matching the parameters.
        v(b, m, x0, y0, tl); v(b, m, x0, y1, bl);
        v(b, m, x1, y1, br); v(b, m, x1, y0, tr);
        BufferUploader.m_231202_(b.m_231175_());
        end();
    }

    // ---- formas: todas delegan en quad() ------------------------------------

    /** Rectángulo liso; el alpha en cero es gratis (ni llega a GL). */
    static void rect(GuiGraphics g, float x0, float y0, float x1, float y1, int argb) {
        // Only rect skips zero alpha; hGrad and vGrad always submit the quad.
        if (((argb >>> 24) & 255) == 0) return;
        quad(g, x0, y0, x1, y1, argb, argb, argb, argb);
    }

    /** Degradé horizontal: left a la izquierda, right a la derecha. */
    static void hGrad(GuiGraphics g, float x0, float y0, float x1, float y1,
                      int left, int right) {
        quad(g, x0, y0, x1, y1, left, right, right, left);
    }

    static void vGrad(GuiGraphics g, float x0, float y0, float x1, float y1,
                      int top, int bottom) {
        // Vertical gradient with top above and bottom below.
        quad(g, x0, y0, x1, y1, top, top, bottom, bottom);
    }

    /** Borde de t píxeles: cuatro tiras lisas. */
    static void frame(GuiGraphics g, float x0, float y0, float x1, float y1, float t, int argb) {
        rect(g, x0, y0, x1, y0 + t, argb);            // arriba
        rect(g, x0, y1 - t, x1, y1, argb);            // abajo
        // The side strips are inset by t so the corners are not painted twice, which would double
        // their alpha.
        rect(g, x0, y0 + t, x0 + t, y1 - t, argb);    // izquierda
        rect(g, x1 - t, y0 + t, x1, y1 - t, argb);    // derecha
    }

    /**
     * Haces de luz alrededor de (cx, cy). Cada rayo es un triángulo con la
     * punta desvanecida; los rayos alternos terminan antes, y todo rota con
     * {@code rotation}.
     *
     * @param width0 mitad del ancho del rayo en radianes
     */
    static void rays(GuiGraphics g, float cx, float cy, float r0, float r1,
                     int count, float rotation, float width0, int argb) {
        if (count <= 0 || r1 <= r0 || ((argb >>> 24) & 255) == 0) return;
        begin(g);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        int clear = argb & 0xFFFFFF; // la misma tinta, alpha cero en la punta
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < count; i++) {
            // 6.2831855 is 2π, so the rays are evenly spaced from rotation.
            float a = rotation + 6.2831855f * i / count;
            // Odd rays reach 72% of the band: r0 = 10 and r1 = 60 give 46.
            float far = (i % 2 == 0) ? r1 : r0 + (r1 - r0) * 0.72f;
            // Each ray starts from one point on r0 and widens by ±width0 toward far.
            v(b, m, cx + Mth.m_14089_(a) * r0, cy + Mth.m_14031_(a) * r0, argb);
            v(b, m, cx + Mth.m_14089_(a + width0) * far, cy + Mth.m_14031_(a + width0) * far, clear);
            v(b, m, cx + Mth.m_14089_(a - width0) * far, cy + Mth.m_14031_(a - width0) * far, clear);
        }
        BufferUploader.m_231202_(b.m_231175_());
        end();
    }

    // ---- alpha ---------------------------------------------------------------

    /** Baja la cobertura de un color ARGB por {@code alpha} (0..1). */
    static int fade(int argb, float alpha) {
        // Alpha above 1 saturates at 255: 0x80 with alpha 3 gives 0xFF.
        int a = Mth.m_14045_(Math.round(((argb >>> 24) & 255) * alpha), 0, 255);
        return (a << 24) | (argb & 0xFFFFFF);
    }

    /** Limita a 0..1. */
    static float clamp01(float v) { return v < 0f ? 0f : Math.min(1f, v); }

    /** 0→1 con acelerón y asentamiento suaves (smoothstep). */
    static float smooth(float p) {
        float k = clamp01(p);
        // For example, smooth(0.25) = 0.15625.
        return k * k * (3f - 2f * k);
    }

    /** Desacelera hacia el final. */
    static float easeOut(float p) {
        float k = 1f - clamp01(p);
        // For example, easeOut(0.5) = 0.875.
        return 1f - k * k * k;
    }
}
