package com.evsatec.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Low-level emissive drawing primitives — translucent UV spheres, tubes and flat rings.
 *
 * <p>Every call appends position-color quads to a caller-owned {@link BufferBuilder}, so several
 * shapes can share one draw. Depth-write-off + additive blend (set up by {@link #begin}) make
 * crossing shapes light each other instead of occluding.
 */
final class EnergyDraw {

    private EnergyDraw() {}

    /** GL state + shader for the additive energy pass. Call once before any geometry. */
    static void begin() {
        RenderSystem.enableBlend();
        // SRC_ALPHA, ONE is additive blending: each shape adds its colour scaled by alpha, so
        // overlaps only brighten.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Culling is off so the inside faces of hollow spheres and tubes draw too, and quad
        // winding order does not matter.
        RenderSystem.disableCull();
        // Depth writes are off so translucent shells never hide each other. end() must turn them
        // back on.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
    }

    /** A new POSITION_COLOR quad batch. Owned by the caller so several shapes append into one
     * buffer → still a single draw. */
    static BufferBuilder quads() {
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        return buf;
    }

    static void draw(BufferBuilder buf) {
        BufferUploader.m_231202_(buf.m_231175_());
    }

    /** Restore the GL state {@link #begin} changed. Call once after the last {@link #draw}. */
    static void end() {
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * A hollow UV sphere around {@code c}. Draws nothing for a tiny radius or when both
     * {@code alpha} and {@code rim} are zero.
     */
    static void sphere(BufferBuilder buf, Matrix4f m, Vec3 c, float radius, int rgb, float alpha, float rim, int stacks, int slices) {
        // A radius of 0.01 or less is skipped as invisible. Negative alpha and rim together also
        // skip.
        if (radius <= 0.01f || (alpha <= 0f && rim <= 0f)) return;
        sphereRaw(buf, m, c, radius, rgb, alpha, rim, stacks, slices);
    }

    /** Per-(stacks,slices) unit-sphere table: {@code x = cosT·cosP, y = sinT, z = cosT·sinP}.
     * Memoized so the per-frame cost is just the world math + the packed emit (no trig). */
    static final class Grid {
        final double[] theta, phi, cosT, sinT, cosP, sinP;
        private Grid(int stacks, int slices) {
            // stacks and slices must be at least 1. With 0, the angle formula divides 0 by 0.
            theta = new double[stacks + 1];
            cosT = new double[stacks + 1]; sinT = new double[stacks + 1];
            for (int i = 0; i <= stacks; i++) {
                // theta runs from -π/2 at i = 0 (sinT = -1, bottom) to +π/2 at i = stacks. E.g.
                // stacks 4 gives -90°, -45°, 0°, 45°, 90°.
                double a = Math.PI * i / stacks - Math.PI / 2.0;
                theta[i] = a; cosT[i] = Math.cos(a); sinT[i] = Math.sin(a);
            }
            phi = new double[slices + 1];
            cosP = new double[slices + 1]; sinP = new double[slices + 1];
            for (int j = 0; j <= slices; j++) {
                // phi spans the full turn, and j = slices repeats j = 0. The last column of quads
                // therefore closes the seam without wrapping indices.
                double a = 2.0 * Math.PI * j / slices;
                phi[j] = a; cosP[j] = Math.cos(a); sinP[j] = Math.sin(a);
            }
        }
    }
    /**
     * Not synchronized, and gains one entry per distinct (stacks, slices) pair. It is never
     * cleared.
     */
    private static final Map<Long, Grid> GRIDS = new HashMap<>();

    static Grid grid(int stacks, int slices) {
        // stacks goes in the high 32 bits and slices in the low 32. The mask stops a negative
        // slices from sign-extending over stacks. E.g. (8, 16) → 0x0000000800000010.
        long key = ((long) stacks << 32) | (slices & 0xffffffffL);
        Grid g = GRIDS.get(key);
        if (g == null) { g = new Grid(stacks, slices); GRIDS.put(key, g); }
        return g;
    }

    /** Always draws, without the degenerate-size checks of {@link #sphere}. */
    static void sphereRaw(BufferBuilder buf, Matrix4f m, Vec3 c, float radius, int rgb, float alpha, float rim, int stacks, int slices) {
        float r = ((rgb >> 16) & 0xff) / 255f;
        float g = ((rgb >> 8) & 0xff) / 255f;
        float b = (rgb & 0xff) / 255f;

        Grid gr = grid(stacks, slices);
        for (int i = 0; i < stacks; i++) {
            for (int j = 0; j < slices; j++) {
                emitSphereVert(buf, m, c, radius, gr, i, j, r, g, b, alpha, rim);
                emitSphereVert(buf, m, c, radius, gr, i, j + 1, r, g, b, alpha, rim);
                // The corners go (i,j), (i,j+1), (i+1,j+1), (i+1,j) around each cell in order, as
                // QUADS needs.
                emitSphereVert(buf, m, c, radius, gr, i + 1, j + 1, r, g, b, alpha, rim);
                emitSphereVert(buf, m, c, radius, gr, i + 1, j, r, g, b, alpha, rim);
            }
        }
    }

    private static void emitSphereVert(BufferBuilder buf, Matrix4f m, Vec3 c, float radius, Grid g, int si, int sj, float r, float gg, float b, float alpha, float rim) {
        double nx = g.cosT[si] * g.cosP[sj];
        double ny = g.sinT[si];
        double nz = g.cosT[si] * g.sinP[sj];
        double x = c.f_82479_ + nx * radius, y = c.f_82480_ + ny * radius, z = c.f_82481_ + nz * radius;
        vertex(buf, m, x, y, z, nx, ny, nz, r, gg, b, alpha, rim);
    }

    /**
     * An additive tube from {@code a} to {@code b} with per-end radius. {@code segments} trades
     * smoothness for vertex count. Draws nothing for a near-zero length or when both {@code alpha}
     * and {@code rim} are zero.
     */
    static void tube(BufferBuilder buf, Matrix4f m, Vec3 a, Vec3 b, float ra, float rb, int rgb, float alpha, float rim, int segments) {
        Vec3 axis = b.m_82546_(a);
        double len = axis.m_82553_();
        if (len < 0.001 || (alpha <= 0f && rim <= 0f)) return;
        Vec3 w = axis.m_82490_(1.0 / len);
        // The helper only has to be non-parallel to the axis. Switching to X once the axis is
        // within about 18° of vertical (|y| ≥ 0.95) avoids a near-zero cross product.
        Vec3 helper = Math.abs(w.f_82480_) < 0.95 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = w.m_82537_(helper).m_82541_();
        // u and v are unit vectors perpendicular to the axis and to each other, so n0 and n1 below
        // are unit radial normals.
        Vec3 v = w.m_82537_(u).m_82541_();

        float r = ((rgb >> 16) & 0xff) / 255f;
        float g = ((rgb >> 8) & 0xff) / 255f;
        float bl = (rgb & 0xff) / 255f;

        for (int i = 0; i < segments; i++) {
            double a0 = 2.0 * Math.PI * i / segments;
            double a1 = 2.0 * Math.PI * (i + 1) / segments;
            Vec3 n0 = u.m_82490_(Math.cos(a0)).m_82549_(v.m_82490_(Math.sin(a0)));
            Vec3 n1 = u.m_82490_(Math.cos(a1)).m_82549_(v.m_82490_(Math.sin(a1)));

            emitTubeVert(buf, m, a, n0, ra, r, g, bl, alpha, rim);
            emitTubeVert(buf, m, a, n1, ra, r, g, bl, alpha, rim);
            emitTubeVert(buf, m, b, n1, rb, r, g, bl, alpha, rim);
            emitTubeVert(buf, m, b, n0, rb, r, g, bl, alpha, rim);
        }
    }

    private static void emitTubeVert(BufferBuilder buf, Matrix4f m, Vec3 at, Vec3 n, float rad, float r, float g, float b, float alpha, float rim) {
        vertex(buf, m, at.f_82479_ + n.f_82479_ * rad, at.f_82480_ + n.f_82480_ * rad, at.f_82481_ + n.f_82481_ * rad,
                n.f_82479_, n.f_82480_, n.f_82481_, r, g, b, alpha, rim);
    }

    /** Single pop shared by both emitters: the base alpha plus {@code rim} weighted towards the
     * silhouette, where the normal turns away from the direction to the origin. */
    private static void vertex(BufferBuilder buf, Matrix4f m, double x, double y, double z, double nx, double ny, double nz, float r, float g, float b, float alpha, float rim) {
        double len = Math.sqrt(x * x + y * y + z * z);
        // face is 1 where the normal points along the line to the origin and 0 where it is
        // side-on. Points closer than 1e-4 to the origin count as face-on to avoid dividing by
        // almost zero.
        double face = len < 1.0e-4 ? 1.0 : Math.abs((nx * x + ny * y + nz * z) / len);
        double vis = 1.0 - face;
        // E.g. alpha 0.2, rim 0.8, vis 0.5 → 0.2 + 0.8·0.25 = 0.4. The result is clamped to 0..1.
        float a = (float) Mth.m_14008_(alpha + rim * vis * vis, 0.0, 1.0);
        buf.m_252986_(m, (float) x, (float) y, (float) z).m_85950_(r, g, b, a).m_5752_();
    }

    /** A flat additive band on the XZ plane between the {@code inner} and {@code outer} radii. The
     * inner edge fades to a fifth of the alpha so the band has a feathered edge. */
    static void ring(BufferBuilder buf, Matrix4f m, Vec3 c, float inner, float outer, int rgb, float alpha, int segments) {
        float r = ((rgb >> 16) & 0xff) / 255f;
        float g = ((rgb >> 8) & 0xff) / 255f;
        float b = (rgb & 0xff) / 255f;
        float y = (float) c.f_82480_;
        for (int i = 0; i < segments; i++) {
            double a0 = 2.0 * Math.PI * i / segments;
            double a1 = 2.0 * Math.PI * (i + 1) / segments;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // E.g. alpha 0.5 gives the inner edge 0.1.
            float fade = alpha * 0.2f;
            buf.m_252986_(m, (float) c.f_82479_ + c0 * inner, y, (float) c.f_82481_ + s0 * inner).m_85950_(r, g, b, fade).m_5752_();
            buf.m_252986_(m, (float) c.f_82479_ + c1 * inner, y, (float) c.f_82481_ + s1 * inner).m_85950_(r, g, b, fade).m_5752_();
            buf.m_252986_(m, (float) c.f_82479_ + c1 * outer, y, (float) c.f_82481_ + s1 * outer).m_85950_(r, g, b, alpha).m_5752_();
            buf.m_252986_(m, (float) c.f_82479_ + c0 * outer, y, (float) c.f_82481_ + s0 * outer).m_85950_(r, g, b, alpha).m_5752_();
        }
    }
}
