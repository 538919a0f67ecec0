package com.evsatec.client.multiverse;

import com.evsatec.EvsaTec;
import com.evsatec.client.hud.PanelRenderer;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Draw primitives for the map: lit shaded spheres (a cylindrical mapping of each surface texture,
 * lit by a directional sun, with a rim glow), additive textured sprites (corona, glows, clouds),
 * procedural shapes (rings, ellipse halves, dashed lines, discs, triangles), an hourglass and a
 * lock glyph.
 */
public final class MapDraw {

    public static final ResourceLocation GLOW = EvsaTec.id("textures/space/glow.png");
    public static final ResourceLocation HALO = EvsaTec.id("textures/space/halo.png");
    public static final ResourceLocation CORONA = EvsaTec.id("textures/space/corona.png");
    public static final ResourceLocation STAR = EvsaTec.id("textures/space/star.png");
    public static final ResourceLocation NEBULA = EvsaTec.id("textures/space/nebula.png");
    public static final ResourceLocation ORB = EvsaTec.id("textures/gui/multiverse/orb.png");

    /** Cloud decks by variant index. */
    private static final ResourceLocation[] CLOUDS = {
            EvsaTec.id("textures/space/clouds_0.png"),
            EvsaTec.id("textures/space/clouds_1.png"),
            EvsaTec.id("textures/space/clouds_2.png")
    };

    private MapDraw() {}

    /** The cloud texture for {@code variant}, or null when it is out of range. */
    @Nullable
    public static ResourceLocation clouds(int variant) {
        return variant >= 0 && variant < CLOUDS.length ? CLOUDS[variant] : null;
    }

    // ---------------------------------------------------------------- spheres

    /**
     * Draws a lit sphere: the texture mapped cylindrically, with shading against a fixed
     * screen-space sun direction and a rim glow in the {@code atmosphere} colour.
     *
     * @param sunX horizontal sun position in unit-disc coordinates (negative = left)
     * @param lit  false for self-luminous bodies: flat bright, no terminator
     */
    public static void sphere(GuiGraphics g, float cx, float cy, float r, ResourceLocation texture,
                              float rotation, float sunX, float sunY, boolean lit, int atmosphere,
                              float alpha, float atmosphereStrength) {
        // Sub-pixel or near-invisible spheres return before any render state is touched, so an
        // early exit leaves the caller's state unchanged.
        if (r < 0.5f || alpha <= 0.003f) return;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is turned off so the quad winding never hides part of the sphere. This method
        // does not turn it back on; end() does.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // Directional sun (toward the light, in screen space: +x right, +y down, +z toward viewer).
        float ll = (float) Math.sqrt(sunX * sunX + sunY * sunY + 0.3f);
        // sunY is negated because shading works in a y-up frame (see the vertex y), while sunY
        // follows screen y.
        float lX = sunX / ll, lY = -sunY / ll, lZ = 0.55f / ll;

        // The atmosphere colour scales the whole surface, not only the rim. White leaves the
        // texture as it is, black darkens it fully, and its alpha byte is ignored.
        float tr = ((atmosphere >> 16) & 0xff) / 255f;
        float tg = ((atmosphere >> 8) & 0xff) / 255f;
        float tb = (atmosphere & 0xff) / 255f;
        float a = Mth.m_14036_(alpha, 0f, 1f);

        // Above radius 14 the mesh is 12x32 = 384 quads; smaller spheres use 8x20 = 160.
        int rings = r > 14f ? 12 : 8;
        int sectors = r > 14f ? 32 : 20;
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // The mesh is a flat disc of concentric bands covering only the visible hemisphere. Depth
        // exists only in the shading and texture mapping, never in the vertex positions.
        for (int i = 0; i < rings; i++) {
            float rho0 = Mth.m_14031_(1.5707964f * i / rings);
            float rho1 = Mth.m_14031_(1.5707964f * (i + 1) / rings);
            for (int j = 0; j < sectors; j++) {
                float a0 = 6.2831855f * j / sectors;
                float a1 = 6.2831855f * (j + 1) / sectors;
                vertex(b, m, cx, cy, r, rho0, a0, rotation, lX, lY, lZ, lit, tr, tg, tb, a, atmosphereStrength);
                vertex(b, m, cx, cy, r, rho1, a0, rotation, lX, lY, lZ, lit, tr, tg, tb, a, atmosphereStrength);
                vertex(b, m, cx, cy, r, rho1, a1, rotation, lX, lY, lZ, lit, tr, tg, tb, a, atmosphereStrength);
                vertex(b, m, cx, cy, r, rho0, a1, rotation, lX, lY, lZ, lit, tr, tg, tb, a, atmosphereStrength);
            }
        }
        // Blending stays on with the default function, so later draws are not left additive.
        BufferUploader.m_231202_(b.m_231175_());
    }

    private static void vertex(BufferBuilder b, Matrix4f m, float cx, float cy, float r, float rho,
                               float ang, float rotation, float lX, float lY, float lZ,
                               boolean lit, float tr, float tg, float tb, float alpha, float rim) {
        float nx = rho * Mth.m_14089_(ang);
        float ny = rho * Mth.m_14031_(ang);
        // y is flipped to point up, so positive latitude lies above the centre, matching the sign
        // of lY.
        float y = -ny;
        // The max guards against rho rounding slightly past 1, which would otherwise take the root
        // of a negative number.
        float z = (float) Math.sqrt(Math.max(0f, 1f - rho * rho));

        // Cylindrical sphere mapping: u by longitude, v by latitude.
        float lat = (float) Math.asin(Mth.m_14036_(y, -1f, 1f));
        float lon = (float) Mth.m_14136_(z, nx);
        // u is not wrapped, so rotations past a full turn push u beyond 1.
        float u = (lon + rotation) / 6.2831855f;
        // Latitude spans -pi/2..pi/2, so v runs from 0 at the top to 1 at the bottom.
        float v = 0.5f - lat / 3.1415927f;

        float bright = 1f;
        if (lit) {
            // The 0.18 floor keeps the night side faintly visible. d >= 0.65 gives full
            // brightness, d <= -0.2 gives 0.18, and d = 0.225 sits midway at 0.59.
            float d = nx * lX + y * lY + z * lZ;
            bright = 0.18f + 0.82f * smooth(-0.2f, 0.65f, d);
        }
        // Rim glow, growing toward the limb.
        float glowEdge = rim > 0f ? rim * (1f - z) * (1f - z) * (1f - z) : 0f;
        float cr = Math.min(1f, tr * bright + tr * glowEdge);
        float cg = Math.min(1f, tg * bright + tg * glowEdge);
        float cb = Math.min(1f, tb * bright + tb * glowEdge);

        // Position uses the screen-down ny, while shading above used the flipped y.
        b.m_252986_(m, cx + nx * r, cy + ny * r, 0f).m_7421_(u, v).m_85950_(cr, cg, cb, alpha).m_5752_();
    }

    // ---------------------------------------------------------------- additive sprites

    /** One textured quad, spun by {@code angle}, drawn additively (corona, glows, clouds). */
    public static void glow(GuiGraphics g, ResourceLocation texture, float cx, float cy, float half,
                            float angle, int rgb, float alpha) {
        if (alpha <= 0.003f || half < 0.5f) return;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        RenderSystem.enableBlend();
        // Additive blending only brightens, so black parts of a texture add nothing and the draw
        // order of overlapping glows does not matter.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        float r = ((rgb >> 16) & 0xff) / 255f, gr = ((rgb >> 8) & 0xff) / 255f, bl = (rgb & 0xff) / 255f;
        float cs = Mth.m_14089_(angle), sn = Mth.m_14031_(angle);
        float a = Mth.m_14036_(alpha, 0f, 1f);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        corner(b, m, cx, cy, -1, -1, cs, sn, half, r, gr, bl, a);
        corner(b, m, cx, cy, -1, 1, cs, sn, half, r, gr, bl, a);
        corner(b, m, cx, cy, 1, 1, cs, sn, half, r, gr, bl, a);
        corner(b, m, cx, cy, 1, -1, cs, sn, half, r, gr, bl, a);
        BufferUploader.m_231202_(b.m_231175_());
        // Only the blend function is restored here; culling stays off until end().
        RenderSystem.defaultBlendFunc();
    }

    private static void corner(BufferBuilder b, Matrix4f m, float cx, float cy, float kx, float ky,
                               float cs, float sn, float half, float r, float g, float bl, float a) {
        // The corner signs rotate by angle and also pick the UV, so the texture spins with the
        // quad. Corner (-1,-1) maps to UV (0,0).
        float x = (kx * cs - ky * sn) * half;
        float y = (kx * sn + ky * cs) * half;
        b.m_252986_(m, cx + x, cy + y, 0f).m_7421_((kx + 1f) * 0.5f, (ky + 1f) * 0.5f)
                .m_85950_(r, g, bl, a).m_5752_();
    }

    // ---------------------------------------------------------------- procedural shapes

    /**
     * A full ring at radius {@code r}. {@code thickness} is in the same units; {@code dash} of 0
     * means solid, otherwise the ring is split into {@code dash} lit arcs with equal gaps between.
     */
    public static void ring(GuiGraphics g, float cx, float cy, float r, float thickness, int argb,
                            int segments, int dash, float rotation) {
        if (r <= 0.5f || (argb >>> 24) == 0) return;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin();
        float a = (argb >>> 24) / 255f, rr = ((argb >> 16) & 0xff) / 255f,
                gg = ((argb >> 8) & 0xff) / 255f, bb = (argb & 0xff) / 255f;
        // The inner radius is floored at 0, so a band thicker than twice r becomes a filled disc
        // instead of folding inward.
        float ri = Math.max(0f, r - thickness * 0.5f), ro = r + thickness * 0.5f;
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < segments; i++) {
            // This splits the segments into 2*dash equal bands and skips the odd ones. With 64
            // segments and dash 4, segments 8-15, 24-31 and so on are gaps. When segments is not a
            // multiple of 2*dash the arcs come out uneven.
            if (dash > 0 && ((i * dash * 2 / segments) % 2) == 1) continue;
            float a0 = rotation + 6.2831855f * i / segments;
            float a1 = rotation + 6.2831855f * (i + 1) / segments;
            float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0);
            float c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);
            b.m_252986_(m, cx + c0 * ri, cy + s0 * ri, 0f).m_85950_(rr, gg, bb, a).m_5752_();
            b.m_252986_(m, cx + c0 * ro, cy + s0 * ro, 0f).m_85950_(rr, gg, bb, a).m_5752_();
            b.m_252986_(m, cx + c1 * ro, cy + s1 * ro, 0f).m_85950_(rr, gg, bb, a).m_5752_();
            b.m_252986_(m, cx + c1 * ri, cy + s1 * ri, 0f).m_85950_(rr, gg, bb, a).m_5752_();
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * Half of a tilted ellipse orbit line: {@code back} selects the upper (far) half, otherwise the
     * front half, so the orbit path can cross in front of and behind a body.
     */
    public static void ellipseHalf(GuiGraphics g, float cx, float cy, float rx, float ry, float thickness,
                                   float tilt, int argb, boolean back) {
        if ((argb >>> 24) == 0) return;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin();
        float a = (argb >>> 24) / 255f, rr = ((argb >> 16) & 0xff) / 255f,
                gg = ((argb >> 8) & 0xff) / 255f, bb = (argb & 0xff) / 255f;
        float ct = Mth.m_14089_(tilt), st = Mth.m_14031_(tilt);
        int segments = 40;
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Angles pi..2pi give negative y before the tilt, which is the upper half on a y-down
        // screen.
        float start = back ? 3.1415927f : 0f;
        for (int i = 0; i < segments; i++) {
            float a0 = start + 3.1415927f * i / segments;
            float a1 = start + 3.1415927f * (i + 1) / segments;
            // The inner edge is drawn at 60% alpha. The band grows only 0.2 of the thickness
            // vertically against 0.5 horizontally. With thickness 2 that means rx ± 1 but ry ±
            // 0.4.
            ellVertex(b, m, cx, cy, a0, rx - thickness * 0.5f, ry - thickness * 0.2f, ct, st, rr, gg, bb, a * 0.6f);
            ellVertex(b, m, cx, cy, a0, rx + thickness * 0.5f, ry + thickness * 0.2f, ct, st, rr, gg, bb, a);
            ellVertex(b, m, cx, cy, a1, rx + thickness * 0.5f, ry + thickness * 0.2f, ct, st, rr, gg, bb, a);
            ellVertex(b, m, cx, cy, a1, rx - thickness * 0.5f, ry - thickness * 0.2f, ct, st, rr, gg, bb, a * 0.6f);
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    private static void ellVertex(BufferBuilder b, Matrix4f m, float cx, float cy, float angle,
                                  float rx, float ry, float ct, float st,
                                  float r, float g, float bl, float a) {
        float x = Mth.m_14089_(angle) * rx;
        float y = Mth.m_14031_(angle) * ry;
        // The tilt rotation is applied after the axis scaling, so rx and ry stay along the tilted
        // axes.
        b.m_252986_(m, cx + x * ct - y * st, cy + x * st + y * ct, 0f).m_85950_(r, g, bl, a).m_5752_();
    }

    /** A filled disc (fan of triangles), with a segment count scaled by its size. */
    public static void disc(GuiGraphics g, float cx, float cy, float r, int argb) {
        if (r <= 0.3f || (argb >>> 24) == 0) return;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin();
        float a = (argb >>> 24) / 255f, rr = ((argb >> 16) & 0xff) / 255f,
                gg = ((argb >> 8) & 0xff) / 255f, bb = (argb & 0xff) / 255f;
        // Two segments per unit of radius, held between 10 and 48: r=3 gives 10, r=12 gives 24,
        // r=30 gives 48.
        int segments = Math.max(10, Math.min(48, (int) (r * 2f)));
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < segments; i++) {
            float a0 = 6.2831855f * i / segments;
            float a1 = 6.2831855f * (i + 1) / segments;
            b.m_252986_(m, cx, cy, 0f).m_85950_(rr, gg, bb, a).m_5752_();
            // Vertices go centre, a1, a0. With culling disabled by begin(), the winding has no
            // visible effect.
            b.m_252986_(m, cx + Mth.m_14089_(a1) * r, cy + Mth.m_14031_(a1) * r, 0f).m_85950_(rr, gg, bb, a).m_5752_();
            b.m_252986_(m, cx + Mth.m_14089_(a0) * r, cy + Mth.m_14031_(a0) * r, 0f).m_85950_(rr, gg, bb, a).m_5752_();
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * A quad segment from (x0,y0) to (x1,y1) of {@code thickness}; {@code dash} > 0 alternates
     * {@code dash} units on / {@code dash} off, advanced by {@code offset} (marching ants).
     */
    public static void line(GuiGraphics g, float x0, float y0, float x1, float y1, float thickness,
                            int argb, float dash, float offset) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Returning on short lengths also keeps the division by len below away from zero.
        if (len < 0.5f || (argb >>> 24) == 0) return;
        float ux = dx / len, uy = dy / len;          // direction
        float px = -uy * thickness * 0.5f, py = ux * thickness * 0.5f; // perpendicular half-width
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin();
        float a = (argb >>> 24) / 255f, rr = ((argb >> 16) & 0xff) / 255f,
                gg = ((argb >> 8) & 0xff) / 255f, bb = (argb & 0xff) / 255f;
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        if (dash <= 0f) {
            quad(b, m, x0, y0, x1, y1, px, py, rr, gg, bb, a);
        } else {
            float step = dash * 2f;
            // Java's % keeps the sign of offset, so start lies in (-step, step). With dash 3 and
            // offset 7, start = -1 and the dashes span 0..2, 5..8, and so on.
            float start = -(offset % step);
            for (float s = start; s < len; s += step) {
                // Dashes are clipped to the segment, so the first and last ones may be partial.
                float s0 = Math.max(0f, s), s1 = Math.min(len, s + dash);
                if (s1 <= s0) continue;
                quad(b, m, x0 + ux * s0, y0 + uy * s0, x0 + ux * s1, y0 + uy * s1, px, py, rr, gg, bb, a);
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    private static void quad(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
                             float px, float py, float r, float g, float bl, float a) {
        b.m_252986_(m, x0 - px, y0 - py, 0f).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, x0 + px, y0 + py, 0f).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, x1 + px, y1 + py, 0f).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, x1 - px, y1 - py, 0f).m_85950_(r, g, bl, a).m_5752_();
    }

    /** A filled solid-colour triangle. */
    public static void triangle(GuiGraphics g, float x0, float y0, float x1, float y1,
                                float x2, float y2, int argb) {
        if ((argb >>> 24) == 0) return;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin();
        float a = (argb >>> 24) / 255f, rr = ((argb >> 16) & 0xff) / 255f,
                gg = ((argb >> 8) & 0xff) / 255f, bb = (argb & 0xff) / 255f;
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        b.m_252986_(m, x0, y0, 0f).m_85950_(rr, gg, bb, a).m_5752_();
        b.m_252986_(m, x1, y1, 0f).m_85950_(rr, gg, bb, a).m_5752_();
        b.m_252986_(m, x2, y2, 0f).m_85950_(rr, gg, bb, a).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * An hourglass between two points: two filled bulbs converging at a small neck on the midpoint,
     * drawn additively. {@code vertical} spreads the bulbs horizontally around points stacked
     * vertically; {@code argbA} tints the bulb at (x0,y0) and {@code argbB} the one at (x1,y1).
     */
    public static void hourglass(GuiGraphics g, float x0, float y0, float x1, float y1, float half,
                                 int argbA, int argbB, boolean vertical) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin();
        // This overrides the default blend that begin() sets; the default is restored after the
        // upload.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // The neck never narrows below 0.6: half 20 gives 2.4, half 4 gives 0.6.
        float mx = (x0 + x1) * 0.5f, my = (y0 + y1) * 0.5f, waist = Math.max(0.6f, half * 0.12f);
        if (vertical) {
            hgTri(b, m, x0 - half, y0, x0 + half, y0, mx - waist, my, mx + waist, my, argbA);
            hgTri(b, m, x1 - half, y1, x1 + half, y1, mx - waist, my, mx + waist, my, argbB);
        } else {
            hgTri(b, m, x0, y0 - half, x0, y0 + half, mx, my - waist, mx, my + waist, argbA);
            hgTri(b, m, x1, y1 - half, x1, y1 + half, mx, my - waist, mx, my + waist, argbB);
        }
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.defaultBlendFunc();
    }

    /** One bulb: full colour at its wide edge (a, b), fading toward the neck (c, d). */
    private static void hgTri(BufferBuilder b, Matrix4f m, float ax, float ay, float bx, float by,
                              float cx, float cy, float dx, float dy, int argb) {
        // The neck vertices get 12% of the bulb alpha, so each bulb fades toward the midpoint.
        float a = (argb >>> 24) / 255f, rr = ((argb >> 16) & 0xff) / 255f, gg = ((argb >> 8) & 0xff) / 255f, bb = (argb & 0xff) / 255f;
        float w = a * 0.12f;
        // Two triangles, a-b-d and a-d-c, cover the quad a-b-d-c. c sits on a's side.
        b.m_252986_(m, ax, ay, 0f).m_85950_(rr, gg, bb, a).m_5752_();
        b.m_252986_(m, bx, by, 0f).m_85950_(rr, gg, bb, a).m_5752_();
        b.m_252986_(m, dx, dy, 0f).m_85950_(rr, gg, bb, w).m_5752_();
        b.m_252986_(m, ax, ay, 0f).m_85950_(rr, gg, bb, a).m_5752_();
        b.m_252986_(m, dx, dy, 0f).m_85950_(rr, gg, bb, w).m_5752_();
        b.m_252986_(m, cx, cy, 0f).m_85950_(rr, gg, bb, w).m_5752_();
    }

    /**
     * A padlock glyph centred on ({@code cx},{@code cy}): shackle + body with a keyhole, in
     * {@code argb} (its alpha is the glyph's own opacity), with a shadow. {@code open} (0 = shut,
     * 1 = sprung) lifts the shackle.
     */
    public static void lock(GuiGraphics g, float cx, float cy, float scale, int argb, float open) {
        if ((argb >>> 24) == 0 || scale <= 0.05f) return;
        // The shadow is black at three quarters of the glyph alpha; 0xFF gives 0xBF.
        int shadow = (argb >>> 24) * 3 / 4 << 24;
        g.m_280168_().m_85836_();
        // The finally block runs even when drawing throws, keeping the paired calls balanced.
        try {
            g.m_280168_().m_252880_(cx, cy, 0f);
            g.m_280168_().m_85841_(scale, scale, 1f);
            g.m_280168_().m_252880_(-5.5f, -6.5f, 0f);   // centre the ~12x14 glyph on the cursor
            // open is turned into a whole-pixel lift from 0 to 3; open 0.5 rounds to 2.
            int lift = Math.round(Mth.m_14036_(open, 0f, 1f) * 3f); // shackle rises as it springs open
            PanelRenderer.batch(g, () -> {
                // The shadow is drawn first so the lock paints over it.
                drawLock(g, 1, 1, lift, shadow);  // a shadow a pixel down-right
                drawLock(g, 0, 0, lift, argb);    // the lock itself
            });
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /** One pass of the lock: its shackle, body, and keyhole, offset by (ox, oy). */
    private static void drawLock(GuiGraphics g, int ox, int oy, int lift, int c) {
        // shackle: a U straddling the body's top corners; lifts as it opens
        g.m_280509_(ox + 3, oy - lift, ox + 8, oy + 1 - lift, c);   // top bar
        // The left leg's lower end stays at the body while the right leg rises with the shackle.
        // At lift 3 this leaves a 3-pixel gap on the right.
        g.m_280509_(ox + 2, oy + 1 - lift, ox + 3, oy + 5, c);      // left leg
        g.m_280509_(ox + 8, oy + 1 - lift, ox + 9, oy + 5 - lift, c); // right leg
        // body
        g.m_280509_(ox + 0, oy + 5, ox + 11, oy + 13, c);
        // keyhole, in a dark colour with the lock's alpha
        int hole = ((c >>> 24) & 0xff) << 24 | 0x101018;
        g.m_280509_(ox + 5, oy + 7, ox + 6, oy + 11, hole);
        g.m_280509_(ox + 4, oy + 7, ox + 7, oy + 9, hole);
    }

    // ---------------------------------------------------------------- state

    private static void begin() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * This re-enables the culling that sphere, glow and the shape methods leave disabled, so call
     * it after a batch of draws.
     */
    public static void end() {
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableCull();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** Smooth Hermite step: 0 below {@code e0}, 1 above {@code e1}. */
    public static float smooth(float e0, float e1, float x) {
        // With e0 = -0.2, e1 = 0.65 and x = 0.225, t is 0.5 and the result is 0.5.
        float t = Mth.m_14036_((x - e0) / (e1 - e0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    public static float easeOut(float t) {
        float k = 1f - Mth.m_14036_(t, 0f, 1f);
        // Cubic ease-out: t = 0.5 gives 0.875.
        return 1f - k * k * k;
    }

    public static float easeInOut(float t) {
        float k = Mth.m_14036_(t, 0f, 1f);
        // The two halves meet at 0.5 when t = 0.5. t = 0.25 gives 0.0625 and t = 0.75 gives
        // 0.9375.
        return k < 0.5f ? 4f * k * k * k : 1f - (float) Math.pow(-2f * k + 2f, 3) / 2f;
    }
}
