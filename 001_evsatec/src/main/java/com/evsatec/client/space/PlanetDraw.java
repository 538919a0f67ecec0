/*
 * Draws the bodies of a space map into a GUI: planets, stars, and flat markers such as rings,
 * half-ellipses, discs, dashed lines and triangles. planet() tries a voxel mesh first when the
 * config enables it. If no mesh is ready it falls back to a textured sphere lit from a
 * screen-space light direction. Each primitive fills one Tesselator buffer with vertices
 * transformed by the current GUI pose and uploads it in a single call. The flat primitives set up
 * state through begin() and never undo it; end() restores culling, the default blend and a white
 * shader colour, and callers invoke it after a batch.
 */
package com.evsatec.client.space;

import com.evsatec.client.space.voxel.VoxelAtlas;
import com.evsatec.client.space.voxel.VoxelMesh;
import com.evsatec.client.space.voxel.VoxelPlanets;
import com.evsatec.space.GalaxyPlanet;
import com.evsatec.space.Universe;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class PlanetDraw {

    /** Наклон камеры к кубической планете (радианы). */
    private static final float CUBIC_VIEW_TILT = 0.38f;

    private PlanetDraw() {
    }

    /**
     * Рисует планету: кубической, если это включено в настройках и сетка готова, иначе сферой.
     *
     * @return true, если планета нарисована кубической
     */
    static boolean planet(GuiGraphics g, GalaxyPlanet p,
                          float cx, float cy, float r,
                          float spin, float lx, float ly,
                          boolean fromStar, float alpha) {
        // Skips bodies under half a pixel or almost fully transparent. It returns false, meaning
        // "not drawn cubic", even though nothing was drawn at all.
        if (r < 0.5f || alpha <= 0.003f) return false;
        // The universe's tone tints both the voxel and the sphere path, so planets of one universe
        // share a colour cast.
        int tone = Universe.of(p.info.universe).tone();
        // The && short-circuits, so cubic() only runs when the setting is on. If it returns false
        // because no mesh exists yet, control falls through to the sphere for this frame.
        if (SpaceClientConfig.get().cubic()
                && cubic(g, p, cx, cy, r, spin, lx, ly, fromStar, alpha, tone)) {
            return true;
        }
        sphere(g, cx, cy, r, SpaceTextures.planet(p.texture), spin, lx, ly, fromStar, alpha, tone);
        return false;
    }

    /**
     * Рисует воксельную планету; false, если сетка ещё не готова.
     */
    private static boolean cubic(GuiGraphics g, GalaxyPlanet p,
                                 float cx, float cy, float r,
                                 float spin, float lx, float ly,
                                 boolean fromStar, float alpha, int tone) {
        Minecraft mc = Minecraft.m_91087_();
        // The mesh is requested for the on-screen radius times a scale factor read from the
        // client. A null result means it is not available yet.
        VoxelMesh mesh = VoxelPlanets.forGui(p, (float) (r * mc.m_91268_().m_85449_()));
        if (mesh == null) return false;

        float outer = mesh.outer();
        float tilt = (float) Math.toRadians(p.tilt);

        // Moves the mesh centre back by its scaled outer radius plus 4, so the whole mesh lies on
        // one side of the GUI plane z=0. For example, r=20 and outer=1.2 give 28, and the mesh
        // spans z 4 to 52.
        float zOff = r * outer + 4.0f;
        // Combines the global model-view with the GUI pose, so the mesh follows any translation or
        // scale the caller pushed onto the pose stack.
        Matrix4f mv = new Matrix4f(RenderSystem.getModelViewMatrix())
                .mul(g.m_280168_().m_85850_().m_252922_());
        mv.translate(cx, cy, zOff);
        // Negates Y because GUI Y grows downward, while the mesh is built with Y up.
        mv.scale(r, -r, r);
        // Because JOML post-multiplies, vertices receive spin first, then axial tilt, then the
        // fixed view tilt toward the viewer.
        mv.rotateX(CUBIC_VIEW_TILT);
        mv.rotateZ(tilt);
        mv.rotateY(spin);
        Matrix4f proj = RenderSystem.getProjectionMatrix();
        // Holds the same three rotations as mv, in the same order, without translation or scale.
        // It goes to drawLit alongside the light vector.
        Quaternionf rot = new Quaternionf().rotateX(CUBIC_VIEW_TILT).rotateZ(tilt).rotateY(spin);

        // Ось Y экрана направлена вниз, поэтому ly берётся с обратным знаком
        Vector3f light = fromStar
                ? new Vector3f(lx, -ly, 0.55f)
                : new Vector3f(-0.35f, 0.6f, 0.72f);
        if (light.lengthSquared() < 1.0e-6f) light.set(0, 0, 1);
        light.normalize();

        float tr = SpaceRenderer.red(tone);
        float tg = SpaceRenderer.green(tone);
        float tb = SpaceRenderer.blue(tone);

        try {
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172820_);
            VoxelAtlas.bind();

            // A nearly opaque planet is drawn without blending. Anything below 0.99 takes the
            // two-pass translucent route.
            boolean translucent = alpha < 0.99f;
            if (translucent) {
                // Сначала только глубина, чтобы полупрозрачная планета не просвечивала сама сквозь себя
                RenderSystem.colorMask(false, false, false, false);
                // This depth-only pass records the nearest surface of each pixel. The LEQUAL
                // colour pass then shades only front faces, and back faces cannot blend through.
                mesh.drawAll(mv, proj);
                RenderSystem.colorMask(true, true, true, true);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
            } else {
                RenderSystem.disableBlend();
            }

            if (fromStar)
                mesh.drawLit(mv, proj, rot, light, tr, tg, tb, alpha, 0.6f, 0.4f, 0.3f);
            else
                mesh.drawLit(mv, proj, rot, light, tr, tg, tb, alpha, 0.8f, 0.2f, 0.6f);
            VertexBuffer.m_85931_();

            // The shadow disc is sized at 1.01 times the outer radius so its soft edge covers the
            // mesh silhouette. shadeDisc switches the shader and disables depth testing, which is
            // why the glow pass below sets them up again.
            if (fromStar) shadeDisc(g, cx, cy, r * outer * 1.01f, light, alpha);

            // Glow is a separate pass with the same depth and blend choice as the lit pass. It
            // only runs when the mesh reports glowing parts.
            if (mesh.hasGlow()) {
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
                RenderSystem.setShader(GameRenderer::m_172820_);
                VoxelAtlas.bind();
                if (translucent) {
                    RenderSystem.enableBlend();
                    RenderSystem.defaultBlendFunc();
                } else {
                    RenderSystem.disableBlend();
                }
                mesh.drawGlow(mv, proj, tr, tg, tb, alpha);
                VertexBuffer.m_85931_();
            }

            // Overwrites depth in a square two pixels wider than the mesh footprint. Flat GUI
            // elements drawn later in that area are then not hidden by the mesh depth.
            resetDepth(g, cx, cy, r * outer + 2.0f);
        } finally {
            VertexBuffer.m_85931_();
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            RenderSystem.disableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
        return true;
    }

    /**
     * Затемняет ночную сторону кубической планеты полупрозрачным диском поверх неё.
     */
    private static void shadeDisc(GuiGraphics g, float cx, float cy, float r, Vector3f l, float alpha) {
        // The disc is flat at z=0 with depth testing off, so it darkens whatever the mesh left in
        // colour. It shades using the same light vector as the mesh.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // Larger bodies get finer tessellation: above radius 14 it is 12×32 = 384 quads, otherwise
        // 8×20 = 160.
        int rings = r > 14f ? 12 : 8;
        int sectors = r > 14f ? 32 : 20;
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < rings; i++) {
            // Rings are spaced by sin(π/2·i/rings), so they crowd toward the rim where the
            // sphere's surface turns away fastest. With 8 rings, i=4 gives rho ≈ 0.707.
            float rho0 = Mth.m_14031_(1.5707964f * i / rings);
            float rho1 = Mth.m_14031_(1.5707964f * (i + 1) / rings);
            for (int j = 0; j < sectors; j++) {
                float a0 = (float) (Math.PI * 2) * j / sectors;
                float a1 = (float) (Math.PI * 2) * (j + 1) / sectors;
                shadeVertex(b, m, cx, cy, r, rho0, a0, l, alpha);
                shadeVertex(b, m, cx, cy, r, rho1, a0, l, alpha);
                shadeVertex(b, m, cx, cy, r, rho1, a1, l, alpha);
                shadeVertex(b, m, cx, cy, r, rho0, a1, l, alpha);
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    private static void shadeVertex(BufferBuilder b, Matrix4f m, float cx, float cy, float r,
                                    float rho, float a, Vector3f l, float alpha) {
        // Lifts the disc point back onto the front hemisphere of a unit sphere: rho 0.6 gives nz
        // 0.8, and the rim (rho 1) gives nz 0.
        float nx = rho * Mth.m_14089_(a), ny = rho * Mth.m_14031_(a);
        float nz = (float) Math.sqrt(Math.max(0f, 1f - rho * rho));
        // ny points down the screen, while the light's Y already points up, so ny is subtracted.
        float d = nx * l.x() - ny * l.y() + nz * l.z();
        float day = SpaceMeshes.smooth(-0.15f, 0.55f, d);
        // Gives the shadow's opacity. Fully lit (day=1) makes it transparent; fully dark (day=0)
        // gives (1−0.06)·0.94 ≈ 0.88 before scaling by alpha.
        float dark = (1f - (0.06f + 0.94f * day)) * 0.94f;
        b.m_252986_(m, cx + nx * r, cy + ny * r, 0f)
                .m_85950_(0.02f, 0.02f, 0.05f, Mth.m_14036_(dark * alpha, 0f, 1f))
                .m_5752_();
    }

    /**
     * Сбрасывает глубину в квадрате вокруг планеты, чтобы не мешать дальнейшему GUI.
     */
    private static void resetDepth(GuiGraphics g, float cx, float cy, float half) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        RenderSystem.enableDepthTest();
        // With ALWAYS as the depth test, depth writes on and colour writes masked, the quad stamps
        // z=0 into every pixel of the square and leaves colour untouched.
        RenderSystem.depthFunc(GL11.GL_ALWAYS);
        RenderSystem.depthMask(true);
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.setShader(GameRenderer::m_172808_);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        b.m_252986_(m, cx - half, cy - half, 0f).m_5752_();
        b.m_252986_(m, cx - half, cy + half, 0f).m_5752_();
        b.m_252986_(m, cx + half, cy + half, 0f).m_5752_();
        b.m_252986_(m, cx + half, cy - half, 0f).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.colorMask(true, true, true, true);
        // Restores the colour mask and LEQUAL but leaves depth testing enabled. The caller's
        // finally block disables it.
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
    }

    /**
     * Текстурированная сфера без оттенка.
     */
    static void sphere(GuiGraphics g, float cx, float cy, float r,
                       ResourceLocation texture, float spin,
                       float lx, float ly, boolean fromStar, float alpha) {
        // Passes white as the tint to the full overload.
        sphere(g, cx, cy, r, texture, spin, lx, ly, fromStar, alpha, 0xFFFFFF);
    }

    /** {@link #sphere} с оттенком RGB {@code tint}. */
    static void sphere(GuiGraphics g, float cx, float cy, float r,
                       ResourceLocation texture, float spin,
                       float lx, float ly, boolean fromStar, float alpha, int tint) {
        // Uses the same half-pixel cutoff as planet(), but ignores alpha here.
        if (r < 0.5f) return;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        float tr = SpaceRenderer.red(tint), tg = SpaceRenderer.green(tint), tb = SpaceRenderer.blue(tint);
        // Направление света; ось Y экрана направлена вниз
        float ll = (float) Math.sqrt(lx * lx + ly * ly + 0.30f);
        float lX = lx / ll, lY = -ly / ll, lZ = 0.55f / ll;

        // Uses the same ring and sector counts and the same sin-spaced rings as shadeDisc, so the
        // shadow and the sphere share one vertex layout.
        int rings = r > 14f ? 12 : 8;
        int sectors = r > 14f ? 32 : 20;
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        for (int i = 0; i < rings; i++) {
            float rho0 = Mth.m_14031_(1.5707964f * i / rings);
            float rho1 = Mth.m_14031_(1.5707964f * (i + 1) / rings);
            for (int j = 0; j < sectors; j++) {
                float a0 = (float) (Math.PI * 2) * j / sectors;
                float a1 = (float) (Math.PI * 2) * (j + 1) / sectors;
                vertex(b, m, cx, cy, r, rho0, a0, spin, lX, lY, lZ, fromStar, alpha, tr, tg, tb);
                vertex(b, m, cx, cy, r, rho1, a0, spin, lX, lY, lZ, fromStar, alpha, tr, tg, tb);
                vertex(b, m, cx, cy, r, rho1, a1, spin, lX, lY, lZ, fromStar, alpha, tr, tg, tb);
                vertex(b, m, cx, cy, r, rho0, a1, spin, lX, lY, lZ, fromStar, alpha, tr, tg, tb);
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * Звезда: свечение, корона, сфера и внутреннее свечение. Белая или домашняя звезда
     * рисуется своей текстурой, остальные окрашиваются в {@code rgb}.
     */
    static void star(GuiGraphics g, float cx, float cy, float r, float spin, int rgb) {
        // A white star, or one with the home universe's colour, uses the colour texture and fixed
        // warm glow colours. Any other colour tints a grey texture.
        boolean home = rgb == 0xFFFFFF || rgb == Universe.HOME.starColor();
        if (home) {
            // Layers go back to front: a wide glow at 4.5r, a corona at 3r rotating at 0.6 of the
            // spin, the sphere, then an inner glow at 1.8r over it.
            glow(g, SpaceTextures.GLOW, cx, cy, r * 4.5f, 0f, 0xFF9A40, 0.45f);
            glow(g, SpaceTextures.CORONA, cx, cy, r * 3.0f, spin * 0.6f, 0xFFC870, 0.70f);
            sphere(g, cx, cy, r, SpaceTextures.STAR, spin, 0f, 0f, false, 1f);
            glow(g, SpaceTextures.GLOW, cx, cy, r * 1.8f, 0f, 0xFFE0A0, 0.55f);
            return;
        }
        // Over-saturates the outer layers (1.8 for the glow, 1.3 for the corona), so a pale star
        // colour still shows a clear halo. The inner glow keeps the raw colour.
        int vivid = SpaceRenderer.saturate(rgb, 1.8f);
        glow(g, SpaceTextures.GLOW, cx, cy, r * 4.5f, 0f, vivid, 0.45f);
        glow(g, SpaceTextures.CORONA, cx, cy, r * 3.0f, spin * 0.6f, SpaceRenderer.saturate(rgb, 1.3f), 0.70f);
        sphere(g, cx, cy, r, SpaceTextures.STAR_GRAY, spin, 0f, 0f, false, 1f, rgb);
        glow(g, SpaceTextures.GLOW, cx, cy, r * 1.8f, 0f, rgb, 0.55f);
    }

    private static void vertex(BufferBuilder b, Matrix4f m, float cx, float cy, float r,
                               float rho, float a, float spin,
                               float lX, float lY, float lZ,
                               boolean fromStar, float alpha, float tr, float tg, float tb) {
        // nyDown is the negated screen-down offset, so vertex positions end up the same as in
        // shadeVertex. Its value feeds the latitude and light dot product.
        float nx = rho * Mth.m_14089_(a), nyDown = -(rho * Mth.m_14031_(a));
        float nz = (float) Math.sqrt(Math.max(0f, 1f - rho * rho));
        float lat = (float) Math.asin(Mth.m_14036_(nyDown, -1f, 1f));
        float lon = (float) Mth.m_14136_(nz, nx);
        // Adding spin scrolls the texture horizontally, which makes the sphere appear to rotate.
        float u = (lon + spin) / (float) (Math.PI * 2);
        // Maps latitude +π/2 to v=0 and −π/2 to v=1. The disc centre (lat 0) samples v=0.5.
        float v = 0.5f - lat / (float) Math.PI;

        float bright = 1f;
        if (fromStar) {
            float d = nx * lX + nyDown * lY + nz * lZ;
            // The 0.08 floor keeps the night side faintly visible. Without fromStar every vertex
            // is fully bright, which is how star() draws its sphere.
            bright = 0.08f + 0.92f * SpaceMeshes.smooth(-0.15f, 0.60f, d);
        }
        b.m_252986_(m, cx + nx * r, cy - nyDown * r, 0f).m_7421_(u, v)
                .m_85950_(bright * tr, bright * tg, bright * tb, alpha).m_5752_();
    }

    /**
     * Аддитивное свечение: повёрнутый на {@code angle} квадрат с текстурой и цветом {@code rgb}.
     */
    static void glow(GuiGraphics g, ResourceLocation texture,
                             float cx, float cy, float half, float angle,
                             int rgb, float alpha) {
        if (alpha <= 0.003f || half < 0.5f) return;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        RenderSystem.enableBlend();
        // SRC_ALPHA, ONE adds the texture onto what lies below, so overlapping glows brighten. The
        // default function is restored at the end.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        float r = ((rgb >> 16) & 0xFF) / 255f, gg = ((rgb >> 8) & 0xFF) / 255f, bl = (rgb & 0xFF) / 255f;
        float cs = Mth.m_14089_(angle), sn = Mth.m_14031_(angle);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // Unit square corners, rotated by angle and scaled by half. Each corner also gives its own
        // UV: (−1,−1) maps to (0,0), (1,1) to (1,1).
        float[][] k = {{-1, -1}, {-1, 1}, {1, 1}, {1, -1}};
        for (float[] c : k) {
            float x = (c[0] * cs - c[1] * sn) * half;
            float y = (c[0] * sn + c[1] * cs) * half;
            b.m_252986_(m, cx + x, cy + y, 0f)
                    .m_7421_((c[0] + 1f) * 0.5f, (c[1] + 1f) * 0.5f)
                    .m_85950_(r, gg, bl, Mth.m_14036_(alpha, 0f, 1f))
                    .m_5752_();
        }
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Кольцо из {@code segments} отрезков; при {@code dash>0} — пунктирное, из {@code dash} штрихов.
     *
     * @param thickness толщина кольца
     */
    static void ring(GuiGraphics g, float cx, float cy, float r, float thickness, int argb,
                             int segments, int dash, float rotation) {
        // Returns early when alpha is zero or the radius is at most half a pixel.
        if (r <= 0.5f || (argb >>> 24) == 0) return;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin();
        float a = ((argb >>> 24) & 0xFF) / 255f;
        float rr = ((argb >> 16) & 0xFF) / 255f, gg = ((argb >> 8) & 0xFF) / 255f, bb = (argb & 0xFF) / 255f;
        // The inner radius is clamped at 0, so a thickness more than twice r gives a filled disc
        // rather than an inverted band.
        float ri = Math.max(0f, r - thickness * 0.5f), ro = r + thickness * 0.5f;

        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < segments; i++) {
            // The integer division gives which half-period segment i falls in, and odd halves are
            // skipped. With segments=64 and dash=8, i*16/64 = i/4, so segments 0–3 are drawn, 4–7
            // skipped, and so on: 8 dashes.
            if (dash > 0 && (i * dash * 2 / segments) % 2 == 1) continue;
            float a0 = rotation + (float) (Math.PI * 2) * i / segments;
            float a1 = rotation + (float) (Math.PI * 2) * (i + 1) / segments;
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
     * Половина эллипса, повёрнутого на {@code tilt}: {@code back=true} — дальняя половина,
     * {@code false} — ближняя.
     */
    static void ellipseHalf(GuiGraphics g, float cx, float cy, float rx, float ry,
                                    float thickness, float tilt, int argb, boolean back) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin();
        float a = ((argb >>> 24) & 0xFF) / 255f;
        float rr = ((argb >> 16) & 0xFF) / 255f, gg = ((argb >> 8) & 0xFF) / 255f, bb = (argb & 0xFF) / 255f;
        float ct = Mth.m_14089_(tilt), st = Mth.m_14031_(tilt);
        int segments = 40;
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Angles π..2π give negative sine, the upper half before tilting, which is treated as the
        // far side. The range 0..π gives the near, lower half.
        float start = back ? (float) Math.PI : 0f;
        for (int i = 0; i < segments; i++) {
            float a0 = start + (float) Math.PI * i / segments;
            float a1 = start + (float) Math.PI * (i + 1) / segments;
            // Thickness widens rx by ±0.5t but ry only by ±0.2t, so the band is thinner at top and
            // bottom. The inner edge's 0.6 alpha then fades it across its width.
            float[] p0i = ell(a0, rx - thickness * 0.5f, ry - thickness * 0.2f, ct, st);
            float[] p0o = ell(a0, rx + thickness * 0.5f, ry + thickness * 0.2f, ct, st);
            float[] p1o = ell(a1, rx + thickness * 0.5f, ry + thickness * 0.2f, ct, st);
            float[] p1i = ell(a1, rx - thickness * 0.5f, ry - thickness * 0.2f, ct, st);
            b.m_252986_(m, cx + p0i[0], cy + p0i[1], 0f).m_85950_(rr, gg, bb, a * 0.6f).m_5752_();
            b.m_252986_(m, cx + p0o[0], cy + p0o[1], 0f).m_85950_(rr, gg, bb, a).m_5752_();
            b.m_252986_(m, cx + p1o[0], cy + p1o[1], 0f).m_85950_(rr, gg, bb, a).m_5752_();
            b.m_252986_(m, cx + p1i[0], cy + p1i[1], 0f).m_85950_(rr, gg, bb, a * 0.6f).m_5752_();
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    private static float[] ell(float angle, float rx, float ry, float ct, float st) {
        float x = Mth.m_14089_(angle) * rx, y = Mth.m_14031_(angle) * ry;
        // Rotates the ellipse point by tilt, using its precomputed cosine and sine.
        return new float[]{x * ct - y * st, x * st + y * ct};
    }

    /**
     * Залитый круг радиуса {@code r} с центром в {@code cx,cy}.
     */
    static void disc(GuiGraphics g, float cx, float cy, float r, int argb) {
        if (r <= 0.3f) return;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin();
        float a = ((argb >>> 24) & 0xFF) / 255f;
        float rr = ((argb >> 16) & 0xFF) / 255f, gg = ((argb >> 8) & 0xFF) / 255f, bb = (argb & 0xFF) / 255f;
        // The segment count follows the size, clamped between 10 and 48: r=3 gives 10, r=12 gives
        // 24, r=40 gives 48.
        int segments = Math.max(10, Math.min(48, (int) (r * 2f)));
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (Math.PI * 2) * i / segments;
            float a1 = (float) (Math.PI * 2) * (i + 1) / segments;
            // Emits one triangle per segment, fanned from the centre.
            b.m_252986_(m, cx, cy, 0f).m_85950_(rr, gg, bb, a).m_5752_();
            b.m_252986_(m, cx + Mth.m_14089_(a1) * r, cy + Mth.m_14031_(a1) * r, 0f).m_85950_(rr, gg, bb, a).m_5752_();
            b.m_252986_(m, cx + Mth.m_14089_(a0) * r, cy + Mth.m_14031_(a0) * r, 0f).m_85950_(rr, gg, bb, a).m_5752_();
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * Толстая линия; при {@code dash>0} — пунктир со сдвигом {@code offset}.
     */
    static void line(GuiGraphics g, float x0, float y0, float x1, float y1,
                             float thickness, int argb, float dash, float offset) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Lines shorter than half a pixel are dropped. The check also keeps the division below
        // from using a zero length.
        if (len < 0.5f) return;
        float ux = dx / len, uy = dy / len;
        // Перпендикуляр на половину толщины
        float px = -uy * thickness * 0.5f, py = ux * thickness * 0.5f;

        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin();
        float a = ((argb >>> 24) & 0xFF) / 255f;
        float rr = ((argb >> 16) & 0xFF) / 255f, gg = ((argb >> 8) & 0xFF) / 255f, bb = (argb & 0xFF) / 255f;
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        if (dash <= 0f) {
            quad(b, m, x0, y0, x1, y1, px, py, rr, gg, bb, a);
        } else {
            float step = dash * 2f;
            // Starting at −(offset mod period) shifts the dash pattern along the line. For
            // example, dash=4 and offset=5 give s=−5: the first dash [−5,−1] clips away, then
            // [3,7], [11,15] and so on are drawn. Changing offset over time makes the dashes
            // crawl.
            float s = -(offset % step);
            while (s < len) {
                float s0 = Math.max(0f, s);
                float s1 = Math.min(len, s + dash);
                // Clips each dash to the segment [0, len]. Fully clipped dashes emit no quad.
                if (s1 > s0) {
                    quad(b, m,
                            x0 + ux * s0, y0 + uy * s0,
                            x0 + ux * s1, y0 + uy * s1,
                            px, py, rr, gg, bb, a);
                }
                s += step;
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * (px, py) is half the thickness, perpendicular to the line. The four corners straddle both
     * endpoints by that amount.
     */
    private static void quad(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
                             float px, float py, float r, float g, float bl, float a) {
        b.m_252986_(m, x0 - px, y0 - py, 0f).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, x0 + px, y0 + py, 0f).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, x1 + px, y1 + py, 0f).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, x1 - px, y1 - py, 0f).m_85950_(r, g, bl, a).m_5752_();
    }

    /** Залитый треугольник из трёх экранных точек. */
    static void triangle(GuiGraphics g, float x0, float y0, float x1, float y1, float x2, float y2, int argb) {
        // Unlike the other primitives, it draws without any size or alpha check.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin();
        float a = ((argb >>> 24) & 0xFF) / 255f;
        float rr = ((argb >> 16) & 0xFF) / 255f, gg = ((argb >> 8) & 0xFF) / 255f, bb = (argb & 0xFF) / 255f;
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        b.m_252986_(m, x0, y0, 0f).m_85950_(rr, gg, bb, a).m_5752_();
        b.m_252986_(m, x1, y1, 0f).m_85950_(rr, gg, bb, a).m_5752_();
        b.m_252986_(m, x2, y2, 0f).m_85950_(rr, gg, bb, a).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * Every flat primitive calls this. It turns on blending, disables culling, selects the
     * untextured shader and resets the shader colour.
     */
    private static void begin() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Undoes begin() by restoring the default blend, culling and a white shader colour. No method
     * here calls it; callers run it after their last primitive.
     */
    static void end() {
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableCull();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }
}
