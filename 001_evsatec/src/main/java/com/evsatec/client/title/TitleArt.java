package com.evsatec.client.title;

import com.evsatec.EvsaTec;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Kit de dibujo 2D (vía {@link GuiGraphics}, pose de GUI) para la pantalla de título: sprites con brillo aditivo,
 * paneles con recorte diagonal, anillos de gradiente y texto escalado.
 *
 * Convenciones: sprites centrados en (cx, cy) con tamaño en píxeles de pantalla; el blend aditivo es
 * (SRC_ALPHA, ONE); CULL está desactivado en todo lo vectorial para que las caras sean independientes
 * del winding.
 */
public final class TitleArt {

    private TitleArt() {}

    // ===================== texturas =====================
    public static final ResourceLocation NEBULA = tex("nebula");
    public static final ResourceLocation GALAXY = tex("galaxy");
    public static final ResourceLocation GLOW = tex("glow");
    public static final ResourceLocation FLARE = tex("flare");
    public static final ResourceLocation LOGO = tex("logo");
    public static final ResourceLocation LOGO_SMALL = tex("logo_small");
    // Iconografía de botones: se tiñen con un color al dibujar.
    public static final ResourceLocation ICON_PLAY = tex("icon_play");
    public static final ResourceLocation ICON_LOCK = tex("icon_lock");
    public static final ResourceLocation ICON_GEAR = tex("icon_gear");
    public static final ResourceLocation ICON_GRAPHICS = tex("icon_graphics");
    public static final ResourceLocation ICON_MODS = tex("icon_mods");
    public static final ResourceLocation ICON_POWER = tex("icon_power");
    public static final ResourceLocation ICON_GLOBE = tex("icon_globe");
    public static final ResourceLocation ICON_ACCESS = tex("icon_access");
    public static final ResourceLocation ICON_TRANSLATE = tex("icon_translate");

    private static ResourceLocation tex(String name) {
        return EvsaTec.id("textures/gui/title/" + name + ".png");
    }

    // ===================== paleta (ARGB) =====================
    public static final int NEBULA_W = 1280, NEBULA_H = 720; // resolución de la textura nebula
    public static final int GOLD = 0xFFFFC547;   // acento principal
    public static final int CYAN = 0xFF6FE3FF;
    public static final int PURPLE = 0xFFB27CFF;
    public static final int TEXT = 0xFFF2F4FA;
    public static final int MUTED = 0xFF9AA3BF;  // secundario
    public static final int PANEL = 0xC00B1020;  // fondo de panel translúcido
    public static final int PANEL_HI = 0xD8172038;
    public static final int ONLINE = 0xFF5CF08A; // dot de conectado
    public static final int OFFLINE = 0xFFFF6A4D;

    // ===================== sprites =====================

    /**
     * Sprite centrado en (cx,cy). {@code w/h} en píxeles de pantalla; {@code rot} en radianes.
     * {@code texW/texH} = dimensiones reales del recurso. Aditivo o alfa según el tipo de arte.
     */
    public static void sprite(GuiGraphics g, ResourceLocation tex, float cx, float cy, float w, float h, float rot,
                              float r, float gr, float b, float a, boolean additive, int texW, int texH) {
        // Alpha at or below 0.004 is under one 8-bit step (1/255 ≈ 0.0039), so the sprite would
        // not show. Returning here, before the push, keeps the pose stack balanced.
        if (a <= 0.004f || w <= 0 || h <= 0) return;
        g.m_280262_();
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        ps.m_252880_(cx, cy, 0);
        if (rot != 0f) ps.m_252781_(Axis.f_252403_.m_252977_(rot));
        // Worked example: w=96, h=48 gives scale 1.5 × 0.75, so the quad spans -48..48 by -24..24
        // around (cx, cy).
        ps.m_85841_(w / 64f, h / 64f, 1f); // el blit base cubre 64x64 alrededor del origen (-32..32)
        RenderSystem.enableBlend();
        // Additive blending lets black texels add nothing, so glow art needs no alpha cutout, and
        // overlapping glows brighten each other.
        if (additive) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        else RenderSystem.defaultBlendFunc();
        // Shader alpha is clamped to 0..1, so callers can pass eased values that overshoot.
        RenderSystem.setShaderColor(r, gr, b, Mth.m_14036_(a, 0f, 1f));
        // The source region is the whole texture, so texW/texH must match the file's real size.
        g.m_280411_(tex, -32, -32, 64, 64, 0, 0, texW, texH, texW, texH);
        // Reset tint and blend before the pop so later GUI draws are neither tinted nor additive.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
        ps.m_85849_();
    }

    /** Atajo para sprites cuadrados con color RGB empaquetado. */
    public static void sprite(GuiGraphics g, ResourceLocation tex, float cx, float cy, float size, float rot,
                              int rgb, float a, boolean additive, int texSize) {
        // The top byte of rgb is ignored; alpha comes from a. Example: 0xFFC547 gives r=1.0,
        // g≈0.773, b≈0.278.
        sprite(g, tex, cx, cy, size, size, rot, ((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f, a, additive, texSize, texSize);
    }

    public static void glow(GuiGraphics g, float cx, float cy, float size, int rgb, float a) {
        // GLOW and FLARE are taken as 128×128 textures.
        sprite(g, GLOW, cx, cy, size, 0, rgb, a, true, 128);
    }

    public static void flare(GuiGraphics g, float cx, float cy, float size, float rot, int rgb, float a) {
        sprite(g, FLARE, cx, cy, size, rot, rgb, a, true, 128);
    }

    /**
     * Icono teñido con el color ARGB dado (la alfa del argb cuenta), con la esquina superior izquierda en
     * (x, y). {@code size} en px.
     */
    public static void icon(GuiGraphics g, ResourceLocation tex, float x, float y, float size, int argb) {
        // Example: 0x80FFFFFF gives a = 128/255 ≈ 0.502.
        float a = ((argb >>> 24) & 255) / 255f;
        // Converts the top-left corner to the centre that sprite() expects. Icons always use alpha
        // blending and are assumed 64×64.
        sprite(g, tex, x + size / 2f, y + size / 2f, size, size, 0, ((argb >> 16) & 255) / 255f,
                ((argb >> 8) & 255) / 255f, (argb & 255) / 255f, a, false, 64, 64);
    }

    // ===================== geometría =====================

    /** Modo 2D: pose ya aplicada afuera. Abre el buffer en {@code mode}. */
    public static BufferBuilder begin(GuiGraphics g, VertexFormat.Mode mode, boolean additive) {
        g.m_280262_();
        RenderSystem.enableBlend();
        if (additive) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        else RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(mode, DefaultVertexFormat.f_85815_);
        return buffer;
    }

    /**
     * Restores cull and the default blend func. Blend itself stays enabled.
     */
    public static void end(BufferBuilder buffer) {
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Alpha is clamped: a=0.5 gives 127, a=1.2 gives 255. The top byte of rgb is ignored.
     */
    public static void v(BufferBuilder buffer, Matrix4f pose, float x, float y, int rgb, float a) {
        int ai = Mth.m_14045_((int) (a * 255), 0, 255);
        buffer.m_252986_(pose, x, y, 0).m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, ai).m_5752_();
    }

    /** Rectángulo sólido. */
    public static void rect(GuiGraphics g, float x0, float y0, float x1, float y1, int argb) {
        float a = ((argb >>> 24) & 255) / 255f;
        // A fully transparent colour draws nothing, so the buffer is never opened.
        if (a <= 0f) return;
        BufferBuilder b = begin(g, VertexFormat.Mode.QUADS, false);
        Matrix4f p = g.m_280168_().m_85850_().m_252922_();
        int rgb = argb & 0xFFFFFF;
        v(b, p, x0, y0, rgb, a); v(b, p, x0, y1, rgb, a); v(b, p, x1, y1, rgb, a); v(b, p, x1, y0, rgb, a);
        end(b);
    }

    /** Rectángulo con gradiente horizontal entre dos colores (alfa por lado). */
    public static void hgrad(GuiGraphics g, float x0, float y0, float x1, float y1, int c0, float a0, int c1, float a1, boolean additive) {
        BufferBuilder b = begin(g, VertexFormat.Mode.QUADS, additive);
        Matrix4f p = g.m_280168_().m_85850_().m_252922_();
        // The left edge takes c0/a0 and the right edge c1/a1. The GPU interpolates between them.
        v(b, p, x0, y0, c0, a0); v(b, p, x0, y1, c0, a0); v(b, p, x1, y1, c1, a1); v(b, p, x1, y0, c1, a1);
        end(b);
    }

    /**
     * Panel con la esquina inferior derecha recortada. Fill + borde luminoso de 1px arriba.
     */
    public static void panel(GuiGraphics g, float x, float y, float w, float h, int bg, float fillAlpha, int edge, float edgeAlpha) {
        // The cut is the smaller of 7 px and 45% of the height: h=10 gives 4.5, h=40 gives 7.
        float cut = Math.min(h * 0.45f, 7f);
        BufferBuilder b = begin(g, VertexFormat.Mode.TRIANGLES, false);
        Matrix4f p = g.m_280168_().m_85850_().m_252922_();
        int rgb = bg & 0xFFFFFF;
        // Fill alpha is the bg alpha times fillAlpha. For example, PANEL's 0xC0 (≈0.753) × 0.5 ≈
        // 0.376.
        float fa = ((bg >>> 24) & 255) / 255f * fillAlpha;
        // 3 triángulos en abanico desde la esquina superior izquierda.
        v(b, p, x, y, rgb, fa); v(b, p, x, y + h, rgb, fa); v(b, p, x + w - cut, y + h, rgb, fa);
        v(b, p, x, y, rgb, fa); v(b, p, x + w - cut, y + h, rgb, fa); v(b, p, x + w, y + h - cut, rgb, fa);
        v(b, p, x, y, rgb, fa); v(b, p, x + w, y + h - cut, rgb, fa); v(b, p, x + w, y, rgb, fa);
        end(b);
        if (edgeAlpha > 0f) { // luminosidad tenue: 1px arriba + 1px abajo hasta el recorte
            // The top line fades from edgeAlpha on the left to 0 on the right. It is additive so
            // it reads as light.
            hgrad(g, x, y, x + w, y + 1, edge, edgeAlpha, edge, 0f, true);
            // The bottom line runs at a quarter of that strength and stops where the diagonal cut
            // begins.
            hgrad(g, x, y + h - 1, x + w - cut, y + h, edge, edgeAlpha * 0.25f, edge, 0f, true);
        }
    }

    /**
     * Anillo (donut) de gradiente radial: el borde interno a {@code r0} y el externo a {@code r1}.
     */
    public static void ring(GuiGraphics g, float cx, float cy, float r0, float r1,
                            int c0, float a0, int c1, float a1, boolean additive) {
        if (r1 <= 0f) return;
        // Segment count scales with the outer radius, clamped to 24..128. r1=20 gives 24, r1=100
        // gives 60, r1=300 gives 128.
        int segs = Mth.m_14045_((int) (r1 * 0.6f), 24, 128);
        BufferBuilder b = begin(g, VertexFormat.Mode.QUADS, additive);
        Matrix4f p = g.m_280168_().m_85850_().m_252922_();
        for (int i = 0; i < segs; i++) {
            // 6.2831855 is 2π as a float, so segment segs-1 closes exactly at the start angle.
            float t0 = 6.2831855f * i / segs;
            float t1 = 6.2831855f * (i + 1) / segs;
            float c0x = Mth.m_14089_(t0), s0x = Mth.m_14031_(t0);
            float c1x = Mth.m_14089_(t1), s1x = Mth.m_14031_(t1);
            // The inner vertices carry c0/a0 and the outer vertices c1/a1. With r0=0 the ring
            // becomes a filled disc.
            v(b, p, cx + c0x * r0, cy + s0x * r0, c0, a0);
            v(b, p, cx + c0x * r1, cy + s0x * r1, c1, a1);
            v(b, p, cx + c1x * r1, cy + s1x * r1, c1, a1);
            v(b, p, cx + c1x * r0, cy + s1x * r0, c0, a0);
        }
        end(b);
    }

    // ===================== texto =====================

    /** Texto escalado. {@code x,y} en píxeles de pantalla. {@code argb} con alfa. Sombra opcional. */
    public static void text(GuiGraphics g, Font font, Component c, float x, float y, float scale, int argb, boolean shadow) {
        int a = (argb >>> 24) & 255;
        // Alpha below 5 (of 255) is treated as invisible and skipped.
        if (a < 5) return;
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        // Translate before scale so x, y stay in unscaled screen pixels and the text grows from
        // its top-left corner.
        ps.m_252880_(x, y, 0);
        ps.m_85841_(scale, scale, 1f);
        g.m_280614_(font, c, 0, 0, argb, shadow);
        ps.m_85849_();
    }

    /** Texto centrado en {@code cx} a la altura {@code y}. */
    public static void textCentered(GuiGraphics g, Font font, Component c, float cx, float y, float scale, int argb, boolean shadow) {
        // The width is measured unscaled, then multiplied by the same scale text() applies.
        float w = font.m_92852_(c) * scale;
        text(g, font, c, cx - w / 2f, y, scale, argb, shadow);
    }

    // ===================== utilidades =====================

    public static int alpha(int rgb, float a) { return (Mth.m_14045_((int) (a * 255), 0, 255) << 24) | (rgb & 0xFFFFFF); }

    /**
     * Used by span() and the easing functions so inputs outside 0..1 never extrapolate.
     */
    public static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }

    /** Mapea {@code t} de [a,b] a [0,1], con clamp. */
    public static float span(float t, float a, float b) { return clamp01((t - a) / (b - a)); }

    /**
     * Example: t=0.5 gives 1 − 0.125 = 0.875.
     */
    public static float easeOut(float t) { t = clamp01(t); float u = 1f - t; return 1f - u * u * u; }

    public static float easeInOut(float t) {
        t = clamp01(t);
        // Two cubic halves that meet at t=0.5 with value 0.5. Example: t=0.25 gives 0.0625.
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    }

    /** Ease-in cúbico (acelera). */
    public static float easeIn(float t) { t = clamp01(t); return t * t * t; }

    /** Ease-out con rebote (back). */
    public static float easeOutBack(float t) {
        t = clamp01(t);
        float c1 = 1.70158f, c3 = c1 + 1f;
        // Starts at 0 and ends at 1, but peaks at about 1.1 near t≈0.58. Sizes driven by it
        // overshoot, while alpha is clamped later.
        return 1f + c3 * (float) Math.pow(t - 1f, 3) + c1 * (float) Math.pow(t - 1f, 2);
    }
}
