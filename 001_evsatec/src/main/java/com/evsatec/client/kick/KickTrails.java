package com.evsatec.client.kick;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Kick projections rendered as glowing blade arcs and impact rings. The arcs are drawn with
 * additive blending and sweep along the swing direction. Client-side only and time-bounded,
 * so it never affects the server or gameplay.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class KickTrails {

    private KickTrails() {}

    private static final class Fx {
        final Vec3 center, f, s;      // arc plane axes: f = arc bisector, s = in-plane perpendicular
        final float radius;           // world units from the center to the blade tip
        final float sweep;            // radians the arc covers (2π = ring)
        final float thick;            // fraction of the radius the blade band spans
        final int color;              // packed RGB
        final double start;            // tick counter value when it starts
        final int life;                // ticks until it has fully faded
        final double swing;            // ticks it takes the head to travel the whole sweep

        Fx(Vec3 center, Vec3 f, Vec3 s, float radius, float sweep, float thick,
           int color, double start, int life, double swing) {
            this.center = center;
            this.f = f;
            this.s = s;
            this.radius = radius;
            this.sweep = sweep;
            this.thick = thick;
            // Only 24 bits of RGB are kept. Any alpha bits passed in are dropped, because
            // transparency comes from the fade alone.
            this.color = color & 0xFFFFFF;
            this.start = start;
            // At least 3 ticks, because the fade-out takes the last 3 ticks of life.
            this.life = Math.max(3, life);
            // At least one tick, since draw() divides the age by swing.
            this.swing = Math.max(1.0, swing);
        }
    }

    // Client-only, time-bounded — safe static global.
    private static final int MAX_FX = 48;
    private static final List<Fx> FX = new ArrayList<>();
    private static long ticks;

    static void tick() {
        ticks++;
        if (FX.isEmpty()) return;
        Iterator<Fx> it = FX.iterator();
        while (it.hasNext()) {
            Fx fx = it.next();
            // Kept one tick past life. At age == life the fade has already reached 0, so the extra
            // tick covers the partial-tick overshoot in rendering.
            if (ticks - fx.start > fx.life + 1) it.remove();
        }
    }

    static void clear() {
        FX.clear();
    }

    private static void add(Fx fx) {
        // At the cap of 48, the oldest effect is evicted before the new one is appended.
        if (FX.size() >= MAX_FX) FX.remove(0);
        FX.add(fx);
    }

    /** Curved blade that sweeps from one release direction to the next. */
    static void arc(Vec3 center, Vec3 from, Vec3 to, float radius, float thick, int color,
                    int life) {
        Vec3 f = from.m_82541_();
        Vec3 s = to.m_82541_();
        Vec3 sum = f.m_82549_(s);
        Vec3 dif = f.m_82546_(s);
        // Opposite directions leave sum near zero and equal directions leave dif near zero; either
        // would make a zero vector that cannot be normalised.
        if (sum.m_82556_() < 1.0e-6 || dif.m_82556_() < 1.0e-6) return; // near-collinear
        // The dot product is clamped because rounding can push it just past ±1, which would make
        // acos return NaN.
        float sweep = (float) Math.acos(Mth.m_14008_(f.m_82526_(s), -1.0, 1.0));
        // The bisector of from/to and the normalised difference span the plane. With t = sweep/2
        // at u=0 the arc starts exactly at from and ends at to.
        add(new Fx(center, sum.m_82541_(), dif.m_82541_(), radius, sweep, thick, color,
                ticks, life, 2.5));
    }

    /** Full-ring burst. */
    static void circle(Vec3 center, Vec3 f, Vec3 s, float radius, float thick, int color,
                       int life) {
        // The axes are only normalised, not made orthogonal. Non-perpendicular f and s would trace
        // an ellipse.
        add(new Fx(center, f.m_82541_(), s.m_82541_(), radius,
                (float) (Math.PI * 2), thick, color, ticks, life, 4.5));
    }

    // ---- Rendering --------------------------------------------------------

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent e) {
        // Draws once per frame, after translucent blocks, so the additive glow lands over water
        // and glass.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (FX.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        Vec3 cam = e.getCamera().m_90583_();
        Matrix4f pose = e.getPoseStack().m_85850_().m_252922_();
        // The partial tick keeps the sweep smooth between client ticks.
        double now = ticks + e.getPartialTick();

        RenderSystem.enableBlend();
        // Light adds onto the scene: bright, luminous, no smoke.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();        // ribbon/disc ring readable from every side
        // No depth writes, so overlapping layers of the same arc all add up instead of hiding each
        // other.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        try {
            buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            for (Fx fx : FX) {
                double age = now - fx.start;
                if (age < 0) continue;
                draw(buf, pose, cam, fx, age);
            }
            BufferUploader.m_231202_(buf.m_231175_());
        } finally {
            if (buf.m_85732_()) buf.m_231175_().m_231200_();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    private static void draw(BufferBuilder buf, Matrix4f pose, Vec3 cam, Fx fx, double age) {
        // Treated as a full ring once the sweep reaches 1.9π.
        boolean ring = fx.sweep >= 5.969026041820607;
        // The head sweeps end-to-end over `swing` ticks; the tail follows until `life`.
        float head = (float) easeOut(Mth.m_14008_(age / fx.swing, 0.0, 1.0));
        // The tail starts chasing at 60% of swing and reaches the end at life. For swing 2.5 and
        // life 10 it moves from age 1.5 to age 10. Max(1) avoids a zero or negative divisor.
        float tail = (float) Mth.m_14008_((age - fx.swing * 0.6) / Math.max(1.0, fx.life - fx.swing * 0.6), 0.0, 1.0);
        // A ring never shows more than half its circumference at once.
        if (ring) tail = Math.max(tail, head - 0.5f);
        // Fully opaque until life-3, then linear to 0. For life 10: 1 at age 7, 0.5 at 8.5, 0 at
        // 10.
        float fade = (float) (1.0 - Mth.m_14008_((age - (fx.life - 3)) / 3.0, 0.0, 1.0));
        if (head <= tail || fade <= 0f) return;

        // Vertices are built relative to the camera position.
        Vec3 c = fx.center.m_82546_(cam);
        // About five segments per world unit of arc length, kept between 8 and 40. For sweep π/2
        // and radius 2 that gives 15; a radius-3 ring hits the cap of 40.
        int segs = Mth.m_14045_((int) (fx.sweep * fx.radius * 5f), 8, 40);
        float r = ((fx.color >> 16) & 0xFF) / 255f;
        float g = ((fx.color >> 8) & 0xFF) / 255f;
        float b = (fx.color & 0xFF) / 255f;
        // Edge the ribbon is lifted along: perpendicular to the arc plane (camera-independent,
        // stable from every angle). Falls back to straight up when f and s are parallel.
        Vec3 n = fx.f.m_82537_(fx.s);
        n = n.m_82556_() < 1.0e-6 ? new Vec3(0, 1, 0) : n.m_82541_();

        for (int i = 0; i < segs; i++) {
            float u0 = tail + (head - tail) * i / segs;
            float u1 = tail + (head - tail) * (i + 1) / segs;
            float w0 = shape(u0) * fx.thick;
            float w1 = shape(u1) * fx.thick;
            // Position inside the visible span. Alpha ramps from 25% at the tail to 100% at the
            // head.
            float k0 = (u0 - tail) / Math.max(1.0e-4f, head - tail);
            float k1 = (u1 - tail) / Math.max(1.0e-4f, head - tail);
            float a0 = fade * (0.25f + 0.75f * k0);
            float a1 = fade * (0.25f + 0.75f * k1);

            Vec3 d0 = dir(fx, u0);
            Vec3 d1 = dir(fx, u1);
            Vec3 o0 = c.m_82549_(d0.m_82490_(fx.radius));
            Vec3 o1 = c.m_82549_(d1.m_82490_(fx.radius));
            Vec3 i0 = c.m_82549_(d0.m_82490_(fx.radius * (1f - w0)));
            Vec3 i1 = c.m_82549_(d1.m_82490_(fx.radius * (1f - w1)));

            // Outer crescent glow (faint on the inner edge, brighter on the outer).
            quad(buf, pose, i0, o0, o1, i1, r, g, b,
                    a0 * 0.06f, a0 * 0.55f, a1 * 0.55f, a1 * 0.06f);
            // Bright inner blade edge.
            Vec3 e0 = c.m_82549_(d0.m_82490_(fx.radius * (1f - w0 * 0.3f)));
            Vec3 e1 = c.m_82549_(d1.m_82490_(fx.radius * (1f - w1 * 0.3f)));
            quad(buf, pose, e0, o0, o1, e1, 1f, 1f, 1f,
                    a0 * 0.2f, a0 * 0.8f, a1 * 0.8f, a1 * 0.2f);
            // Translucent ribbon: fills the arc and gives thickness (double-sided, no cull).
            float h0 = fx.radius * w0 * 0.22f;
            float h1 = fx.radius * w1 * 0.22f;
            Vec3 m0 = c.m_82549_(d0.m_82490_(fx.radius * (1f - w0 * 0.4f)));
            Vec3 m1 = c.m_82549_(d1.m_82490_(fx.radius * (1f - w1 * 0.4f)));
            quad(buf, pose, m0.m_82546_(n.m_82490_(h0)), m0.m_82549_(n.m_82490_(h0)),
                    m1.m_82549_(n.m_82490_(h1)), m1.m_82546_(n.m_82490_(h1)), r, g, b,
                    a0 * 0.15f, a0 * 0.15f, a1 * 0.15f, a1 * 0.15f);
        }
    }

    /** Unit direction at sweep fraction u ∈ [0,1], the arc being centred on f. */
    private static Vec3 dir(Fx fx, float u) {
        double half = fx.sweep * 0.5;
        // t runs from +sweep/2 down to -sweep/2.
        double t = half - u * fx.sweep;
        return fx.f.m_82490_(Math.cos(t)).m_82549_(fx.s.m_82490_(Math.sin(t)));
    }

    /** Slimmer toward the tips, plumpest mid-swing. */
    private static float shape(float u) {
        // u is mapped into 0.1..0.95, so the tips keep some width: about 0.49 at u=0 and 0.33 at
        // u=1. The widest point is near u≈0.47.
        return (float) Math.pow(Math.max(0.0, Math.sin(Math.PI * Mth.m_14036_(0.1f + u * 0.85f, 0f, 1f))), 0.6);
    }

    /**
     * Quadratic ease-out: t=0.5 gives 0.75.
     */
    private static double easeOut(double t) { return 1.0 - (1.0 - t) * (1.0 - t); }

    private static void quad(BufferBuilder buf, Matrix4f pose, Vec3 c00, Vec3 c01, Vec3 c11, Vec3 c10,
                             float r, float g, float b, float a00, float a01, float a11, float a10) {
        // Alpha is clamped per vertex to the 0..1 range.
        buf.m_252986_(pose, (float) c00.f_82479_, (float) c00.f_82480_, (float) c00.f_82481_).m_85950_(r, g, b, Mth.m_14036_(a00, 0f, 1f)).m_5752_();
        buf.m_252986_(pose, (float) c01.f_82479_, (float) c01.f_82480_, (float) c01.f_82481_).m_85950_(r, g, b, Mth.m_14036_(a01, 0f, 1f)).m_5752_();
        buf.m_252986_(pose, (float) c11.f_82479_, (float) c11.f_82480_, (float) c11.f_82481_).m_85950_(r, g, b, Mth.m_14036_(a11, 0f, 1f)).m_5752_();
        buf.m_252986_(pose, (float) c10.f_82479_, (float) c10.f_82480_, (float) c10.f_82481_).m_85950_(r, g, b, Mth.m_14036_(a10, 0f, 1f)).m_5752_();
    }
}
