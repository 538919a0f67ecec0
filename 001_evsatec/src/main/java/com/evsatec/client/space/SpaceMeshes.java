/*
 * Builds and caches the vertex buffers the sky renderer draws: unit spheres (one textured, one
 * shaded for day and night), a planetary ring, a shockwave ring, a debris cloud, dim and bright
 * background stars, and nebula sprites. Each builder fills the shared tesselator buffer, and
 * upload wraps the result in a static VertexBuffer stored in a static field. ensure must run on
 * the render thread before the accessors are read, because each accessor returns null until its
 * buffer is built. invalidate queues the release of every buffer so the next ensure rebuilds them
 * all. The randomized meshes use fixed seeds, so every rebuild produces the same layout.
 */
package com.evsatec.client.space;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/**
 * 天空渲染共用的几何缓冲（客户端，在渲染线程上按需构建并缓存）。
 */
final class SpaceMeshes {
    private SpaceMeshes() {}

    /** 天穹半径（恒星所在的球面）。 */
    static final float SKY_RADIUS = 80f;

    /**
     * Cached buffers, each owned by this class and replaced only on the render thread; the old
     * buffer is closed before its field is reassigned, so GPU memory is not leaked on a rebuild.
     */
    @Nullable private static VertexBuffer sphere;
    @Nullable private static VertexBuffer shade;
    @Nullable private static VertexBuffer ring;
    @Nullable private static VertexBuffer wave;
    @Nullable private static VertexBuffer debris;
    @Nullable private static VertexBuffer stars;
    @Nullable private static VertexBuffer brightStars;
    @Nullable private static VertexBuffer nebula;
    /** 低细分档的球体（{@link #LOW_SEGMENTS} 段）。 */
    @Nullable private static VertexBuffer sphereLow;
    @Nullable private static VertexBuffer shadeLow;
    /** 低细分档的段数。 */
    private static final int LOW_SEGMENTS = 32;
    /**
     * Set to -1 when nothing is built; no real segment count equals -1, so the next ensure
     * rebuilds the full spheres. useLow also reads this value and compares it with LOW_SEGMENTS.
     */
    private static int builtSegments = -1;
    private static int builtStars = -1;
    private static boolean builtNebula;
    /**
     * The nebula buffer is legitimately null when nebulae are off, so null alone cannot mean "not
     * built"; this flag stops ensure from re-running the nebula branch every frame once it has
     * been handled.
     */
    private static boolean nebulaReady;

    /** 按需构建缓冲；相关配置变化时重建。 */
    static void ensure() {
        // Buffer creation and upload touch GL state, so this must not run from another thread;
        // invalidate uses recordRenderCall for the same reason.
        RenderSystem.assertOnRenderThread();
        SpaceClientConfig cfg = SpaceClientConfig.get();
        // The first call always rebuilds because builtSegments starts at -1. Later calls rebuild
        // only when the sphereSegments setting changes; the textured and shaded spheres are always
        // rebuilt together so they keep the same tessellation.
        if (sphere == null || shade == null || builtSegments != cfg.sphereSegments) {
            close(sphere);
            close(shade);
            sphere = upload(buildSphere(cfg.sphereSegments));
            shade = upload(buildShade(cfg.sphereSegments));
            builtSegments = cfg.sphereSegments;
        }
        // 低细分档：段数固定，只在缺失时构建
        if (sphereLow == null || shadeLow == null) {
            close(sphereLow);
            close(shadeLow);
            sphereLow = upload(buildSphere(LOW_SEGMENTS));
            shadeLow = upload(buildShade(LOW_SEGMENTS));
        }
        if (ring == null) ring = upload(buildRing());
        if (wave == null) wave = upload(buildWave());
        if (debris == null) debris = upload(buildDebris());
        // Dim and bright stars come from the same random sequence and split it between them, so
        // they must be rebuilt as a pair whenever the star count changes.
        if (stars == null || brightStars == null || builtStars != cfg.stars) {
            close(stars);
            close(brightStars);
            stars = upload(buildStars(cfg.stars, false));
            brightStars = upload(buildStars(cfg.stars, true));
            builtStars = cfg.stars;
        }
        if (!nebulaReady || builtNebula != cfg.nebulae) {
            close(nebula);
            // When nebulae are off, the old buffer is closed and the field is left null; the
            // nebula() accessor then returns null.
            nebula = cfg.nebulae ? upload(buildNebula()) : null;
            builtNebula = cfg.nebulae;
            nebulaReady = true;
        }
    }

    /** 在渲染线程上释放全部缓冲，下次 {@link #ensure()} 时重建。 */
    static void invalidate() {
        // Runs later on the render thread, so the fields stay valid for any frame currently in
        // progress. Resetting builtSegments and builtStars to -1 and nebulaReady to false makes
        // the next ensure take every rebuild branch.
        RenderSystem.recordRenderCall(() -> {
            close(sphere);
            close(shade);
            close(ring);
            close(wave);
            close(debris);
            close(stars);
            close(brightStars);
            close(nebula);
            close(sphereLow);
            close(shadeLow);
            shadeLow = null; sphereLow = null; nebula = null; brightStars = null; stars = null;
            debris = null; wave = null; ring = null; shade = null; sphere = null;
            builtSegments = -1; builtStars = -1; nebulaReady = false;
        });
    }

    /** 单位半径 UV 球（白色顶点色，带纹理坐标）。 */
    @Nullable static VertexBuffer sphere() { return sphere; }
    /**
     * 单位半径球；顶点色为按 x 方向计算的夜面压暗与晨昏线色调。
     */
    @Nullable static VertexBuffer shade() { return shade; }

    /** 按 {@code low} 选择低细分档或满档的球体。 */
    @Nullable static VertexBuffer sphere(boolean low) {
        // Falls back to the full-detail mesh whenever the low-detail mesh would not be coarser, or
        // has not been built yet.
        return useLow(low) ? sphereLow : sphere;
    }

    /**
     * Uses the same rule as sphere(low), so a caller that requests both for the same body gets
     * matching tessellations.
     */
    @Nullable static VertexBuffer shade(boolean low) {
        return useLow(low) ? shadeLow : shade;
    }

    /** 要求低档、低档已建好，且满档段数高于低档时才用低档。 */
    private static boolean useLow(boolean low) {
        // For example, if sphereSegments is 32 or less, builtSegments is not greater than 32 and
        // the full mesh is returned. Before the first ensure, builtSegments is -1, so the result
        // is false and the null full-detail field is returned.
        return low && sphereLow != null && shadeLow != null && builtSegments > LOW_SEGMENTS;
    }

    /** 行星环：96 段平面环带，内径 1.45、外径 2.4，UV.x 沿环宽 0→1。 */
    @Nullable static VertexBuffer ring() { return ring; }
    /** 冲击波：两段同心环带，alpha 由内到外 0→1→0。 */
    @Nullable static VertexBuffer wave() { return wave; }
    /** 残骸岩屑：平面着色的八面体碎块，分内核与外环两群。 */
    @Nullable static VertexBuffer debris() { return debris; }
    /** 背景暗星（无纹理）。 */
    @Nullable static VertexBuffer stars() { return stars; }
    /** 背景亮星（带纹理坐标的四边形）。 */
    @Nullable static VertexBuffer brightStars() { return brightStars; }
    /** 背景星云（从 2×2 纹理图集中选格）。 */
    @Nullable static VertexBuffer nebula() { return nebula; }

    private static void close(@Nullable VertexBuffer buffer) {
        if (buffer != null) buffer.close();
    }

    /**
     * Creates a new static buffer on every call; the caller owns it and must release it through
     * close before dropping the reference.
     */
    private static VertexBuffer upload(BufferBuilder.RenderedBuffer data) {
        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.m_85921_();
        vb.m_231221_(data);
        VertexBuffer.m_85931_();
        return vb;
    }

    private static BufferBuilder.RenderedBuffer buildSphere(int segments) {
        int slices = segments;
        // The number of latitude bands is half the longitude slices, with a minimum of 8. For
        // example, 64 segments gives 32 stacks and 64 × 32 = 2048 quads (8192 vertices), while 10
        // segments gives max(8, 5) = 8 stacks.
        int stacks = Math.max(8, segments / 2);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        for (int i = 0; i < stacks; i++) {
            // Theta runs from -π/2 at the south pole (y = -1) to +π/2 at the north pole, so quads
            // touching a pole collapse to triangles.
            double t0 = -Math.PI / 2 + Math.PI * i / stacks;
            double t1 = -Math.PI / 2 + Math.PI * (i + 1) / stacks;
            // V is 1 at the south pole and falls to 0 at the north pole. U runs from 0 to 1 around
            // the sphere, so the seam at phi = 0 has duplicate positions carrying u = 0 and u = 1.
            float v0 = 1f - (float) i / stacks;
            float v1 = 1f - (float) (i + 1) / stacks;
            for (int j = 0; j < slices; j++) {
                double p0 = 2 * Math.PI * j / slices;
                double p1 = 2 * Math.PI * (j + 1) / slices;
                float u0 = (float) j / slices;
                float u1 = (float) (j + 1) / slices;
                // buildShade emits corners in this same order, so the shaded sphere lies exactly
                // over the textured one.
                sphereVertex(b, t0, p0, u0, v0);
                sphereVertex(b, t1, p0, u0, v1);
                sphereVertex(b, t1, p1, u1, v1);
                sphereVertex(b, t0, p1, u1, v0);
            }
        }
        return b.m_231175_();
    }

    private static void sphereVertex(BufferBuilder b, double theta, double phi, float u, float v) {
        float x = (float) (Math.cos(theta) * Math.cos(phi));
        float y = (float) Math.sin(theta);
        float z = (float) (Math.cos(theta) * Math.sin(phi));
        b.m_5483_(x, y, z).m_7421_(u, v).m_6122_(255, 255, 255, 255).m_5752_();
    }

    /**
     * 阴影球顶点：alpha 按 x 方向压暗夜面，晨昏线附近叠一圈暗紫色调。
     */
    private static void shadeVertex(BufferBuilder b, double theta, double phi) {
        float x = (float) (Math.cos(theta) * Math.cos(phi));
        float y = (float) Math.sin(theta);
        float z = (float) (Math.cos(theta) * Math.sin(phi));
        // The lit side faces +x. At x = 1, smooth returns 1 and day = 1 × 1.0 = 1, so dark = 0. At
        // x = -1, day = 0, so dark = 0.95. At x = 0.125, smooth returns 0.5 and day = 0.5 × 0.825
        // ≈ 0.41.
        float day = smooth(-0.2f, 0.45f, x) * (0.8f + 0.2f * Math.max(0f, x));
        float dark = 1f - (0.05f + 0.95f * day); // 夜面 alpha（满日照为 0，纯夜面为 0.95）
        // Edge is 1 at x = -0.05 and drops linearly to 0 once x is 0.25 or more away from that
        // point. At the peak, the tint is (0.13, 0.045, 0.04).
        float edge = 1f - Math.min(1f, Math.abs(x + 0.05f) / 0.25f);
        b.m_5483_(x, y, z)
                .m_85950_(0.03f + 0.1f * edge, 0.015f + 0.03f * edge, 0.04f, Mth.m_14036_(dark, 0f, 0.96f))
                .m_5752_();
    }

    private static BufferBuilder.RenderedBuffer buildShade(int segments) {
        int slices = segments;
        int stacks = Math.max(8, segments / 2);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        // This uses the same vertex format as the shockwave, debris and dim-star meshes: no
        // texture coordinates, only a colour per vertex.
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < stacks; i++) {
            double t0 = -Math.PI / 2 + Math.PI * i / stacks;
            double t1 = -Math.PI / 2 + Math.PI * (i + 1) / stacks;
            for (int j = 0; j < slices; j++) {
                double p0 = 2 * Math.PI * j / slices;
                double p1 = 2 * Math.PI * (j + 1) / slices;
                shadeVertex(b, t0, p0);
                shadeVertex(b, t1, p0);
                shadeVertex(b, t1, p1);
                shadeVertex(b, t0, p1);
            }
        }
        return b.m_231175_();
    }

    static float smooth(float e0, float e1, float t) {
        // Clamped Hermite smoothstep, with the result always in the range 0 to 1. For example,
        // with e0 = -0.2 and e1 = 0.45, t = 0.125 gives k = 0.325 / 0.65 = 0.5, and the result is
        // 0.25 × 2 = 0.5. Equal edges would divide by zero.
        float k = Mth.m_14036_((t - e0) / (e1 - e0), 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    private static BufferBuilder.RenderedBuffer buildRing() {
        int segments = 96;
        float inner = 1.45f;
        float outer = 2.4f;
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        for (int i = 0; i < segments; i++) {
            double a0 = 2 * Math.PI * i / segments;
            double a1 = 2 * Math.PI * (i + 1) / segments;
            float c0 = (float) Math.cos(a0);
            float s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1);
            float s1 = (float) Math.sin(a1);
            // Each of the 96 quads spans the ring's width in the y = 0 plane. U is 0 at the inner
            // radius and 1 at the outer radius, while v is fixed at 0.5, so a texture is sampled
            // as a one-dimensional strip across the ring.
            b.m_5483_(c0 * inner, 0, s0 * inner).m_7421_(0f, 0.5f).m_6122_(255, 255, 255, 255).m_5752_();
            b.m_5483_(c0 * outer, 0, s0 * outer).m_7421_(1f, 0.5f).m_6122_(255, 255, 255, 255).m_5752_();
            b.m_5483_(c1 * outer, 0, s1 * outer).m_7421_(1f, 0.5f).m_6122_(255, 255, 255, 255).m_5752_();
            b.m_5483_(c1 * inner, 0, s1 * inner).m_7421_(0f, 0.5f).m_6122_(255, 255, 255, 255).m_5752_();
        }
        return b.m_231175_();
    }

    private static BufferBuilder.RenderedBuffer buildWave() {
        int segments = 128;
        // 两段同心环带：内圈与外圈 alpha 为 0，中圈为 1
        float[] radii = {0.78f, 0.93f, 1.0f};
        float[] alpha = {0f, 1f, 0f};
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Two bands share the middle radius. Alpha rises from 0 at 0.78 to 1 at 0.93, then falls
        // back to 0 at 1.0, so the outer fade (width 0.07) is about twice as sharp as the inner
        // one (width 0.15). In total there are 2 × 128 = 256 quads.
        for (int band = 0; band < 2; band++) {
            float ri = radii[band];
            float ro = radii[band + 1];
            float ai = alpha[band];
            float ao = alpha[band + 1];
            for (int i = 0; i < segments; i++) {
                double a0 = 2 * Math.PI * i / segments;
                double a1 = 2 * Math.PI * (i + 1) / segments;
                float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
                float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
                b.m_5483_(c0 * ri, 0, s0 * ri).m_85950_(1f, 1f, 1f, ai).m_5752_();
                b.m_5483_(c0 * ro, 0, s0 * ro).m_85950_(1f, 1f, 1f, ao).m_5752_();
                b.m_5483_(c1 * ro, 0, s1 * ro).m_85950_(1f, 1f, 1f, ao).m_5752_();
                b.m_5483_(c1 * ri, 0, s1 * ri).m_85950_(1f, 1f, 1f, ai).m_5752_();
            }
        }
        return b.m_231175_();
    }

    private static BufferBuilder.RenderedBuffer buildDebris() {
        // A fixed seed gives the same debris field every time it is rebuilt.
        RandomSource rnd = RandomSource.m_216335_(0xDEB415L);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        int count = 320;
        for (int i = 0; i < count; i++) {
            // The first quarter of the 320 pieces (80) form the core.
            boolean core = i < count / 4;
            // Core radii fall between 0.15 and 0.85. The outer pieces fall between 0.5 and 1.9,
            // and the 0.8 exponent biases them slightly outward.
            double r = core ? 0.15 + rnd.m_188500_() * 0.7 : 0.5 + Math.pow(rnd.m_188500_(), 0.8) * 1.4;
            double a = rnd.m_188500_() * Math.PI * 2;
            // 竖直方向高斯分布：内核较厚，外环厚度随 r 增大
            double y = rnd.m_188583_() * (core ? 0.3 : 0.08 + 0.04 * r);
            float cx = (float) (Math.cos(a) * r);
            float cz = (float) (Math.sin(a) * r);
            float cy = (float) y;
            // The power 2.2 pushes most pieces toward the minimum size. The largest reach 0.012 +
            // 0.09 = 0.102 in the core and 0.072 in the outer ring.
            float size = (float) (0.012 + Math.pow(rnd.m_188500_(), 2.2) * (core ? 0.09 : 0.06));
            // 颜色：两档岩灰，或不受明暗影响的橙色余烬
            boolean ember = rnd.m_188501_() < 0.14f;
            float[] base = ember
                    ? new float[]{1f, 0.45f + rnd.m_188501_() * 0.3f, 0.12f}
                    : rnd.m_188501_() < 0.5f ? new float[]{0.36f, 0.3f, 0.27f} : new float[]{0.45f, 0.42f, 0.4f};
            // The shared random source is passed down, so the rock's per-vertex stretch draws stay
            // in the same sequence and the layout is reproducible.
            rock(b, rnd, cx, cy, cz, size, base, ember);
        }
        return b.m_231175_();
    }

    /** 随机拉伸的八面体岩块，每面按面法线平面着色。 */
    private static void rock(BufferBuilder b, RandomSource rnd, float cx, float cy, float cz,
                             float size, float[] base, boolean ember) {
        org.joml.Vector3f[] v = new org.joml.Vector3f[]{
                new org.joml.Vector3f(1, 0, 0), new org.joml.Vector3f(-1, 0, 0),
                new org.joml.Vector3f(0, 1, 0), new org.joml.Vector3f(0, -1, 0),
                new org.joml.Vector3f(0, 0, 1), new org.joml.Vector3f(0, 0, -1)};
        // Each of the six octahedron tips is scaled by its own random factor between 0.6 and 1.4
        // of size before it is moved to the centre. This gives irregular rocks instead of regular
        // octahedra.
        for (org.joml.Vector3f p : v) p.mul(size * (0.6f + rnd.m_188501_() * 0.8f)).add(cx, cy, cz);
        int[][] faces = {{0, 2, 4}, {4, 2, 1}, {1, 2, 5}, {5, 2, 0}, {4, 3, 0}, {1, 3, 4}, {5, 3, 1}, {0, 3, 5}};
        for (int[] f : faces) {
            org.joml.Vector3f a = v[f[0]], c = v[f[1]], d = v[f[2]];
            // The face normal comes from the cross product of two edges, so it depends on the
            // winding order in faces. The length check avoids normalizing a degenerate zero
            // vector.
            org.joml.Vector3f n = new org.joml.Vector3f(c).sub(a).cross(new org.joml.Vector3f(d).sub(a));
            if (n.lengthSquared() > 1e-12f) n.normalize();
            // 按法线 x 分量明暗，留 0.1 的底光；余烬恒为全亮
            float light = ember ? 1f : 0.1f + 0.9f * Math.max(0f, n.x());
            float r = base[0] * light, g = base[1] * light, bl = base[2] * light;
            b.m_5483_(a.x(), a.y(), a.z()).m_85950_(r, g, bl, 1f).m_5752_();
            b.m_5483_(c.x(), c.y(), c.z()).m_85950_(r, g, bl, 1f).m_5752_();
            b.m_5483_(d.x(), d.y(), d.z()).m_85950_(r, g, bl, 1f).m_5752_();
        }
    }

    /**
     * 星空撒点：约 32% 沿倾斜的银带分布，其余各向均匀。{@code bright} 决定只输出亮星（带纹理）还是暗星；
     * 两次调用用同一随机序列，各取其中一部分。
     */
    private static BufferBuilder.RenderedBuffer buildStars(int count, boolean bright) {
        // Both calls, for dim and for bright stars, start from this same seed and advance the
        // sequence identically, so each star index produces the same direction and size draws in
        // both passes.
        RandomSource rnd = RandomSource.m_216335_(0x57A125L);
        // 银带平面的两条轴及其法向
        org.joml.Vector3f bandU = new org.joml.Vector3f(1f, 0.25f, 0.20f).normalize();
        org.joml.Vector3f bandV = new org.joml.Vector3f(-0.15f, 0.35f, 1f).normalize();
        org.joml.Vector3f bandW = new org.joml.Vector3f(bandU).cross(bandV).normalize();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        if (bright) {
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        } else {
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        }
        for (int i = 0; i < count; i++) {
            org.joml.Vector3f dir;
            // About 32% of the draws land on the band; the rest use three Gaussian components,
            // which gives a direction spread evenly over the sphere once normalized.
            if (rnd.m_188501_() < 0.32f) {
                // 银带：在大圆上取角度，再沿法向做高斯偏移
                double phi = rnd.m_188500_() * Math.PI * 2;
                float spread = (float) (rnd.m_188583_() * 0.12);
                // A point on the great circle spanned by bandU and bandV, pushed off the band
                // plane along bandW by a Gaussian amount with a spread of 0.12.
                dir = new org.joml.Vector3f(bandU).mul((float) Math.cos(phi))
                        .add(new org.joml.Vector3f(bandV).mul((float) Math.sin(phi)))
                        .add(new org.joml.Vector3f(bandW).mul(spread));
            } else {
                dir = new org.joml.Vector3f((float) rnd.m_188583_(), (float) rnd.m_188583_(), (float) rnd.m_188583_());
            }
            // A near-zero vector cannot be normalized. It is skipped before the five per-star
            // draws below, and it happens identically in both passes, so they stay in step.
            if (dir.lengthSquared() < 1e-6f) continue;
            dir.normalize();
            // All five values are drawn before the brightness filter. Moving any draw after the
            // continue on isBright would make the two passes consume different amounts and scatter
            // the stars differently.
            float roll = rnd.m_188501_();
            float sizeRoll = rnd.m_188501_();
            float pickColor = rnd.m_188501_();
            float bright0 = rnd.m_188501_();
            float rot = rnd.m_188501_() * (float) Math.PI * 2;
            // 约 3.5% 为亮星；亮星较大，暗星多为细小点
            boolean isBright = sizeRoll > 0.965f;
            if (isBright != bright) continue;
            float size = isBright
                    ? 0.45f + roll * 0.9f
                    : 0.06f + (float) Math.pow(roll, 5.0) * 0.16f;
            float[] c = starColor(pickColor);
            // The square root lifts dim alphas. For example, bright0 = 0.25 gives 0.25 + 0.75 ×
            // 0.5 = 0.625.
            float alpha = isBright ? 0.75f + 0.25f * bright0 : 0.25f + 0.75f * (float) Math.sqrt(bright0);
            // This radius equals SKY_RADIUS.
            org.joml.Vector3f center = new org.joml.Vector3f(dir).mul(80f);
            // 在切平面上随机旋转的四边形
            org.joml.Vector3f helper = Math.abs(dir.y()) < 0.9f ? new org.joml.Vector3f(0, 1, 0) : new org.joml.Vector3f(1, 0, 0);
            org.joml.Vector3f u = new org.joml.Vector3f(dir).cross(helper).normalize();
            org.joml.Vector3f v = new org.joml.Vector3f(dir).cross(u).normalize();
            float cs = (float) Math.cos(rot);
            float sn = (float) Math.sin(rot);
            // These are u and v rotated by rot within the tangent plane, then scaled to half-axes.
            // Each quad therefore has side length 2 × size.
            org.joml.Vector3f du = new org.joml.Vector3f(u).mul(cs).add(new org.joml.Vector3f(v).mul(sn)).mul(size);
            org.joml.Vector3f dv = new org.joml.Vector3f(v).mul(cs).sub(new org.joml.Vector3f(u).mul(sn)).mul(size);
            quad(b, center, du, dv, c, alpha, bright);
        }
        return b.m_231175_();
    }

    /** 按随机数选恒星颜色：蓝白、白、黄白、橙、红橙。 */
    private static float[] starColor(float pick) {
        // These are cumulative thresholds: 12% blue-white, 50% white, 24% yellow-white, 11% orange
        // and the remaining 3% red-orange.
        if (pick < 0.12f) return new float[]{0.66f, 0.76f, 1f};
        if (pick < 0.62f) return new float[]{1f, 1f, 1f};
        if (pick < 0.86f) return new float[]{1f, 0.94f, 0.8f};
        if (pick < 0.97f) return new float[]{1f, 0.8f, 0.56f};
        return new float[]{1f, 0.62f, 0.52f};
    }

    /** 以 {@code c} 为中心、{@code du}/{@code dv} 为半轴的四边形；{@code textured} 时附带 0–1 的 UV。 */
    private static void quad(BufferBuilder b, org.joml.Vector3f c, org.joml.Vector3f du, org.joml.Vector3f dv,
                             float[] col, float alpha, boolean textured) {
        // The corner order goes around the quad, matching the QUADS mode set by the caller.
        float[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (float[] k : corners) {
            float x = c.x() + du.x() * k[0] + dv.x() * k[1];
            float y = c.y() + du.y() * k[0] + dv.y() * k[1];
            float z = c.z() + du.z() * k[0] + dv.z() * k[1];
            if (textured) {
                b.m_5483_(x, y, z).m_7421_((k[0] + 1f) * 0.5f, (k[1] + 1f) * 0.5f)
                        .m_85950_(col[0], col[1], col[2], alpha).m_5752_();
            } else {
                b.m_5483_(x, y, z).m_85950_(col[0], col[1], col[2], alpha).m_5752_();
            }
        }
    }

    /**
     * 星云：30 片沿银带排布的淡蓝条带 + 16 片随机方向的彩色云斑；每片从 2×2 图集中随机选一格。
     */
    private static BufferBuilder.RenderedBuffer buildNebula() {
        RandomSource rnd = RandomSource.m_216335_(0x4EB01AL);
        float[][] palette = {
                {0.55f, 0.30f, 0.95f}, {0.25f, 0.45f, 1f}, {0.20f, 0.80f, 0.85f},
                {0.95f, 0.32f, 0.70f}, {1f, 0.55f, 0.30f}};
        org.joml.Vector3f bandU = new org.joml.Vector3f(1f, 0.25f, 0.20f).normalize();
        org.joml.Vector3f bandV = new org.joml.Vector3f(-0.15f, 0.35f, 1f).normalize();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);

        // The nebula layer sits at radius 76, just inside the star shell at 80.
        float r = 76f;
        // 银带：沿大圆均匀排布，带少量角度抖动
        for (int i = 0; i < 30; i++) {
            // The 30 strips are spaced 12° apart, each shifted forward by up to 0.15 rad.
            double phi = Math.PI * 2 * i / 30.0 + rnd.m_188500_() * 0.15;
            org.joml.Vector3f dir = new org.joml.Vector3f(bandU).mul((float) Math.cos(phi))
                    .add(new org.joml.Vector3f(bandV).mul((float) Math.sin(phi))).normalize();
            // Along is the derivative of dir with respect to phi, so the strip's long axis follows
            // the band. Its length is 16–26 and its width 5–9.
            org.joml.Vector3f along = new org.joml.Vector3f(bandV).mul((float) Math.cos(phi))
                    .sub(new org.joml.Vector3f(bandU).mul((float) Math.sin(phi))).normalize();
            org.joml.Vector3f across = new org.joml.Vector3f(dir).cross(along).normalize();
            float len = 16f + rnd.m_188501_() * 10f;
            float wid = 5f + rnd.m_188501_() * 4f;
            float[] col = {0.75f, 0.82f, 1f};
            nebulaQuad(b, new org.joml.Vector3f(dir).mul(r), new org.joml.Vector3f(along).mul(len), new org.joml.Vector3f(across).mul(wid),
                    rnd.m_188503_(4), col, 0.07f + rnd.m_188501_() * 0.05f);
        }
        // 随机彩色云斑
        for (int i = 0; i < 16; i++) {
            org.joml.Vector3f dir;
            if (rnd.m_188501_() < 0.6f) {
                // 60% 靠近银带
                double phi = rnd.m_188500_() * Math.PI * 2;
                dir = new org.joml.Vector3f(bandU).mul((float) Math.cos(phi))
                        .add(new org.joml.Vector3f(bandV).mul((float) Math.sin(phi)))
                        .add((float) rnd.m_188583_() * 0.3f, (float) rnd.m_188583_() * 0.3f, (float) rnd.m_188583_() * 0.3f);
            } else {
                dir = new org.joml.Vector3f((float) rnd.m_188583_(), (float) rnd.m_188583_(), (float) rnd.m_188583_());
            }
            // A skipped blob draws no quad, so fewer than 16 blobs can appear.
            if (dir.lengthSquared() < 1e-6f) continue;
            dir.normalize();
            org.joml.Vector3f helper = Math.abs(dir.y()) < 0.9f ? new org.joml.Vector3f(0, 1, 0) : new org.joml.Vector3f(1, 0, 0);
            org.joml.Vector3f u = new org.joml.Vector3f(dir).cross(helper).normalize();
            org.joml.Vector3f v = new org.joml.Vector3f(dir).cross(u).normalize();
            float rot = rnd.m_188501_() * (float) Math.PI * 2;
            float size = 14f + rnd.m_188501_() * 22f;
            // 第二轴随机拉伸
            org.joml.Vector3f du = new org.joml.Vector3f(u).mul((float) Math.cos(rot)).add(new org.joml.Vector3f(v).mul((float) Math.sin(rot))).mul(size);
            // The second half-axis is 0.6–1.1 times the first, so blobs range from flattened to
            // slightly elongated ovals, with base sizes from 14 to 36.
            org.joml.Vector3f dv = new org.joml.Vector3f(v).mul((float) Math.cos(rot)).sub(new org.joml.Vector3f(u).mul((float) Math.sin(rot))).mul(size * (0.6f + rnd.m_188501_() * 0.5f));
            float[] col = palette[rnd.m_188503_(palette.length)];
            // Blob alpha ranges from 0.14 to 0.30, stronger than the band strips.
            nebulaQuad(b, new org.joml.Vector3f(dir).mul(r), du, dv, rnd.m_188503_(4), col, 0.14f + rnd.m_188501_() * 0.16f);
        }
        return b.m_231175_();
    }

    private static void nebulaQuad(BufferBuilder b, org.joml.Vector3f c, org.joml.Vector3f du, org.joml.Vector3f dv,
                                   int cell, float[] col, float alpha) {
        // The cell index selects a quarter of the atlas. For example, cell 1 gives u0 = 0.5 and v0
        // = 0, and cell 3 gives 0.5 and 0.5.
        float u0 = (cell % 2) * 0.5f;
        float v0 = (cell / 2) * 0.5f;
        float[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (float[] k : corners) {
            float x = c.x() + du.x() * k[0] + dv.x() * k[1];
            float y = c.y() + du.y() * k[0] + dv.y() * k[1];
            float z = c.z() + du.z() * k[0] + dv.z() * k[1];
            // Corners map onto a 0.5-wide span of the atlas, from u0 to u0 + 0.5, so a quad never
            // samples a neighbouring cell.
            b.m_5483_(x, y, z).m_7421_(u0 + (k[0] + 1f) * 0.25f, v0 + (k[1] + 1f) * 0.25f)
                    .m_85950_(col[0], col[1], col[2], alpha).m_5752_();
        }
    }
}
