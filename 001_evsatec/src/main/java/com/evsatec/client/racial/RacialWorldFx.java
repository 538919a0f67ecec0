package com.evsatec.client.racial;

import com.evsatec.EvsaTec;
import com.evsatec.client.ZenkaiClient;
import com.evsatec.racial.RacialAbility;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Two world-space effects for the racial kit:
 *  - Majin nap: floating "Z"s and a bubble over the head while napping.
 *  - Shenlong: a dragon spiralling around the striker and then shooting up,
 *    fading out at the end.
 *    Pure geometry along a parametric curve; color+alpha vertices + the dragon
 *    textures, drawn AFTER_PARTICLES so it composites over the model.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class RacialWorldFx {

    private static final ResourceLocation BODY = EvsaTec.id("textures/effect/shenlong_body.png");
    private static final ResourceLocation HEAD = EvsaTec.id("textures/effect/shenlong_head.png");
    private static final ResourceLocation BUBBLE = EvsaTec.id("textures/effect/racial_bubble.png");

    private static final double MAX_DISTANCE = 64.0;

    static final int DRAGON_TICKS = 84;
    static final int SEGMENTS = 34;
    static final double SPACING = 0.05; // curve parameter step between nodes
    // Motion relative to the entity position, in blocks:
    //  - up to RISE: a corkscrew spiralling AROUND the entity
    //  - past RISE: the spiral widens and climbs steeply.
    private static final double RISE = 3.0;        // parameter where the spiral ends
    private static final double TURNS = 2.5;

    private RacialWorldFx() {
    }

    /** Per-entity phase so concurrent strikes don't align. */
    static double phase(final int entityId) {
        // Strikes on entities with neighbouring ids start their spiral 1.7 rad (about 97°) apart.
        return entityId * 1.7;
    }

    /**
     * Centerline point at curve parameter u, as an offset in blocks from the
     * entity position; null for negative u.
     */
    @Nullable
    static Vec3 dragonPoint(final double u, final double phase) {
        // drawDragon relies on this null to stop building its node chain.
        if (u < 0.0) return null;
        // 5π/3 radians per unit of u
        final double theta = phase + u * 5.235987755982989;
        final double radial;
        final double dy;
        if (u <= RISE) {
            // Spiral part: wobbling radius, climbing linearly.
            radial = 1.7 + 0.35 * Math.sin(u * 4.0);
            dy = -0.8 + 4.8 * (u / RISE);
        } else {
            // Past the spiral: widen outward and climb steeply.
            final double k = u - RISE;
            // This uses sin(RISE * 4.0), not sin(u * 4.0), so radius and height carry on from the
            // spiral without a jump. At u = 3 the radius is about 1.51 and dy is 4.0 in both
            // branches.
            radial = 1.7 + 0.35 * Math.sin(RISE * 4.0) + k * 1.6;
            dy = 4.0 + k * 7.0;
        }
        return new Vec3(Math.cos(theta) * radial, dy, Math.sin(theta) * radial);
    }

    @SubscribeEvent
    public static void onRenderLevel(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || RacialClient.FX.isEmpty()) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        final ClientLevel level = mc.f_91073_;
        if (level == null) return;

        final Camera camera = event.getCamera();
        final Vec3 cam = camera.m_90583_();
        final float pt = event.getPartialTick();
        final PoseStack pose = event.getPoseStack();
        final MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        // This is a clock in seconds that keeps running across entities; the nap glyphs and bubble
        // animate from it.
        final double time = (RacialClient.ticks + pt) / 20.0;
        boolean drew = false;

        for (final Map.Entry<Integer, RacialClient.Fx> e : RacialClient.FX.entrySet()) {
            final RacialClient.Fx fx = e.getValue();
            // FX also holds other abilities; only these two are drawn here.
            if (fx.ability != RacialAbility.MAJIN_NAP && fx.ability != RacialAbility.SHENLONG) {
                continue;
            }
            final Entity entity = level.m_6815_(e.getKey());
            if (!(entity instanceof LivingEntity living) || !living.m_6084_()
                    || living.m_20145_()
                    || living.m_20238_(cam) > MAX_DISTANCE * MAX_DISTANCE) {
                continue;
            }
            final double x = Mth.m_14139_(pt, living.f_19854_, living.m_20185_()) - cam.f_82479_;
            final double y = Mth.m_14139_(pt, living.f_19855_, living.m_20186_()) - cam.f_82480_;
            final double z = Mth.m_14139_(pt, living.f_19856_, living.m_20189_()) - cam.f_82481_;

            if (fx.ability == RacialAbility.MAJIN_NAP) {
                if (living == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) {
                    continue;
                }
                if (!event.getFrustum().m_113029_(living.m_20191_().m_82400_(1.5))) {
                    continue;
                }
                final Vec3 head = ZenkaiClient.headOffset(living, pt);
                // When headOffset returns null, x and z stay on the entity position and y falls
                // back to m_20206_().
                final double nx = x + (head != null ? head.f_82479_ : 0.0);
                final double ny = y + (head != null ? head.f_82480_ : living.m_20206_());
                final double nz = z + (head != null ? head.f_82481_ : 0.0);
                drawZzz(pose, camera, buffers, mc.f_91062_, nx, ny + 0.3, nz, time, e.getKey());
                drawBubble(pose, camera, buffers, nx, ny + 0.12, nz, time);
                drew = true;
            } else {
                // Dragon: only for fresh strikes, for DRAGON_TICKS after the start.
                final long age = RacialClient.ticks - fx.startTick;
                // Only fresh entries show the dragon, and only for the first DRAGON_TICKS ticks
                // after startTick.
                if (!fx.fresh || age > DRAGON_TICKS) continue;
                drawDragon(pose, buffers, cam, x, y, z,
                        (age + pt) / 20.0, phase(e.getKey()));
                drew = true;
            }
        }

        // The buffers are flushed only when something was queued this frame.
        if (drew) {
            buffers.m_109911_();
        }
    }

    /** Three "Z"s drifting up and fading — the classic sleep glyphs. */
    private static void drawZzz(final PoseStack pose, final Camera camera,
                                final MultiBufferSource buffers, final Font font,
                                final double x, final double y, final double z,
                                final double time, final int seed) {
        for (int i = 0; i < 3; i++) {
            // The three glyphs are a third of a cycle apart, and one cycle lasts 1 / 0.55 ≈ 1.8 s.
            // The seed offsets each entity so sleepers near each other don't pulse together.
            final double t = (time * 0.55 + i / 3.0 + seed * 0.13) % 1.0;
            // Alpha is 0 at both ends of the cycle and peaks at t = 0.5.
            final float alpha = (float) Math.sin(Math.PI * t);
            final int a = Mth.m_14045_((int) (alpha * 255.0F), 0, 255);
            // Glyphs under 10/255 alpha, near t = 0 or 1, are skipped.
            if (a < 10) continue;
            final double sx = x + Math.sin(t * 5.0 + i) * 0.18 + t * 0.25;
            final double sy = y + t * 0.95;
            final float s = (float) (0.012 + t * 0.016);
            // Alpha goes in the top byte, and the middle glyph gets the lighter tint.
            final int color = (a << 24) | (i == 1 ? 0xFFE0F4 : 0xFF8AD8);

            pose.m_85836_();
            try {
                pose.m_85837_(sx, sy, z);
                pose.m_252781_(camera.m_253121_());
                pose.m_85841_(-s, -s, s);
                final Matrix4f m = pose.m_85850_().m_252922_();
                font.m_271703_("Z", -font.m_92895_("Z") / 2.0F, -4.0F, color, false,
                        m, buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
            } finally {
                pose.m_85849_();
            }
        }
    }

    /** The bubble over the sleeping Majin — the PNG art drawn
     *  billboarded, growing and shrinking in a loop. */
    private static void drawBubble(final PoseStack pose, final Camera camera,
                                   final MultiBufferSource buffers,
                                   final double x, final double y, final double z,
                                   final double time) {
        // The loop lasts 2.4 s. The bubble grows over the first 1.8 s and shrinks over the last
        // 0.6 s.
        final double cycle = (time / 2.4) % 1.0;
        // grows for most of the loop, then shrinks back
        final float grow = cycle < 0.75
                ? (float) (cycle / 0.75)
                : (float) (1.0 - (cycle - 0.75) / 0.25);
        // Squaring the grow value eases the growth. Size runs from 0.12 to 0.50.
        final float size = 0.12F + 0.38F * grow * grow;

        final VertexConsumer vc = buffers.m_6299_(RenderType.m_110497_(BUBBLE));
        pose.m_85836_();
        try {
            // The bubble is raised by half its size, so its lower edge stays at y as it grows.
            pose.m_85837_(x, y + size * 0.5, z);
            pose.m_252781_(camera.m_253121_());
            pose.m_85841_(size * 0.5F, size * 0.5F, size * 0.5F);
            final Matrix4f m = pose.m_85850_().m_252922_();
            final int light = 0xF000F0;
            final float alpha = 0.9F;
            vc.m_252986_(m, -1.0F, -1.0F, 0.0F).m_85950_(1.0F, 1.0F, 1.0F, alpha)
                    .m_7421_(1.0F, 1.0F).m_85969_(light).m_5752_();
            vc.m_252986_(m, -1.0F, 1.0F, 0.0F).m_85950_(1.0F, 1.0F, 1.0F, alpha)
                    .m_7421_(1.0F, 0.0F).m_85969_(light).m_5752_();
            vc.m_252986_(m, 1.0F, 1.0F, 0.0F).m_85950_(1.0F, 1.0F, 1.0F, alpha)
                    .m_7421_(0.0F, 0.0F).m_85969_(light).m_5752_();
            vc.m_252986_(m, 1.0F, -1.0F, 0.0F).m_85950_(1.0F, 1.0F, 1.0F, alpha)
                    .m_7421_(0.0F, 1.0F).m_85969_(light).m_5752_();
        } finally {
            pose.m_85849_();
        }
    }

    private static void drawDragon(final PoseStack pose,
                                   final MultiBufferSource buffers,
                                   final Vec3 cam,
                                   final double ox, final double oy, final double oz,
                                   final double u, final double phase) {
        // Envelope: quick ignition, full life, then the dragon dissolves away.
        final float fadeIn = (float) Mth.m_14008_(u / 0.35, 0.0, 1.0);
        // fadeOut stays clamped at 1 through the spiral and reaches 0 at u = RISE + 1.1 = 4.1,
        // which is about age 82. Past age 81 alpha drops under 0.02 and nothing is drawn, just
        // before the DRAGON_TICKS cutoff of 84.
        final float fadeOut = (float) Mth.m_14008_(1.0 - (u - RISE) / 1.1, 0.0, 1.0);
        final float alpha = Math.min(fadeIn, fadeOut);
        if (alpha <= 0.02F) return;

        // node positions relative to the camera (entity position - camera + curve offset)
        final Vec3[] pts = new Vec3[SEGMENTS + 1];
        int n = 0;
        for (int k = 0; k <= SEGMENTS; k++) {
            // Nodes trail behind the head at steps of SPACING, so the full tail spans 34 * 0.05 =
            // 1.7 units of u. Early in a strike, negative u ends the chain: at u = 0.12 only k =
            // 0..2 exist, so n = 3.
            final Vec3 p = dragonPoint(u - k * SPACING, phase);
            if (p == null) break;
            pts[n++] = new Vec3(ox + p.f_82479_, oy + p.f_82480_, oz + p.f_82481_);
        }
        // A ribbon needs at least two nodes, and the head reads pts[1].
        if (n < 2) return;

        final Matrix4f m = pose.m_85850_().m_252922_();
        final int light = 0xF000F0;

        // body: textured ribbon, shaded darker toward the tail.
        final VertexConsumer body = buffers.m_6299_(RenderType.m_110497_(BODY));
        Vec3 prevL = null;
        Vec3 prevR = null;
        for (int k = 0; k < n; k++) {
            final Vec3 p = pts[k];
            final Vec3 a = pts[Math.max(0, k - 1)];
            final Vec3 b = pts[Math.min(n - 1, k + 1)];
            Vec3 tangent = a.m_82546_(b);
            if (tangent.m_82556_() < 1.0e-8) tangent = new Vec3(0.0, 1.0, 0.0);
            // p is camera-relative, so crossing with it keeps the ribbon edge-on to the heading
            // and facing the viewer. The two fallbacks handle a tangent that is zero or lies along
            // the view line.
            Vec3 side = tangent.m_82537_(p);
            if (side.m_82556_() < 1.0e-8) side = tangent.m_82537_(new Vec3(0.0, 1.0, 0.0));
            if (side.m_82556_() < 1.0e-8) side = new Vec3(1.0, 0.0, 0.0);
            // thick at the head, tapering off at the tail
            final double t = k / (double) SEGMENTS;
            final double width = (0.4 * Math.pow(1.0 - t, 0.7) + 0.06) * (0.4 + 0.6 * fadeIn);
            side = side.m_82541_().m_82490_(width);
            final Vec3 l = p.m_82549_(side);
            final Vec3 r = p.m_82546_(side);

            // Quads start at the second node, so n nodes give n - 1 quads.
            if (prevL != null) {
                final float shade = (float) (1.0 - 0.35 * t);
                quad(body, m, prevL, prevR, r, l, shade, shade, shade * 0.95F, alpha, light);
            }
            prevL = l;
            prevR = r;
        }

        // head: textured quad pointing along the heading, turned toward the viewer.
        final Vec3 p0 = pts[0];
        Vec3 fwd = p0.m_82546_(pts[1]); // toward the newest point = heading
        // A degenerate heading skips only the head; the body has already been queued.
        if (fwd.m_82556_() < 1.0e-8) return;
        fwd = fwd.m_82541_();
        Vec3 side = fwd.m_82537_(p0); // perpendicular to the heading and the view line
        if (side.m_82556_() < 1.0e-8) return;
        side = side.m_82541_().m_82490_(0.55 * (0.4 + 0.6 * fadeIn));
        // The head quad is 1.2 long, reaching 0.85 ahead of the newest node and 0.35 back into the
        // body.
        final Vec3 front = p0.m_82549_(fwd.m_82490_(0.85)); // nose tip
        final Vec3 back = p0.m_82546_(fwd.m_82490_(0.35)); // join body
        final VertexConsumer head = buffers.m_6299_(RenderType.m_110497_(HEAD));
        quadUv(head, m, back.m_82549_(side), back.m_82546_(side), front.m_82546_(side), front.m_82549_(side),
                alpha, light);
    }

    /** Two back-to-back quads so the ribbon shows from both sides. */
    private static void quad(final VertexConsumer vc, final Matrix4f m,
                             final Vec3 aL, final Vec3 aR, final Vec3 bR, final Vec3 bL,
                             final float r, final float g, final float b, final float a,
                             final int light) {
        vertex(vc, m, aL, r, g, b, a, 0.0F, 0.0F, light);
        vertex(vc, m, aR, r, g, b, a, 1.0F, 0.0F, light);
        vertex(vc, m, bR, r, g, b, a, 1.0F, 1.0F, light);
        vertex(vc, m, bL, r, g, b, a, 0.0F, 1.0F, light);

        vertex(vc, m, bL, r, g, b, a, 0.0F, 1.0F, light);
        vertex(vc, m, bR, r, g, b, a, 1.0F, 1.0F, light);
        vertex(vc, m, aR, r, g, b, a, 1.0F, 0.0F, light);
        vertex(vc, m, aL, r, g, b, a, 0.0F, 0.0F, light);
    }

    /** Head quad: full texture, corners given directly with their UVs. */
    private static void quadUv(final VertexConsumer vc, final Matrix4f m,
                               final Vec3 backL, final Vec3 backR,
                               final Vec3 frontR, final Vec3 frontL,
                               final float a, final int light) {
        // white vertex color so the texture shows its true shades on both sides;
        // V = 0 at the front, V = 1 at the back
        vertex(vc, m, backL, 1.0F, 1.0F, 1.0F, a, 0.0F, 1.0F, light);
        vertex(vc, m, backR, 1.0F, 1.0F, 1.0F, a, 1.0F, 1.0F, light);
        vertex(vc, m, frontR, 1.0F, 1.0F, 1.0F, a, 1.0F, 0.0F, light);
        vertex(vc, m, frontL, 1.0F, 1.0F, 1.0F, a, 0.0F, 0.0F, light);

        vertex(vc, m, frontL, 1.0F, 1.0F, 1.0F, a, 0.0F, 0.0F, light);
        vertex(vc, m, frontR, 1.0F, 1.0F, 1.0F, a, 1.0F, 0.0F, light);
        vertex(vc, m, backR, 1.0F, 1.0F, 1.0F, a, 1.0F, 1.0F, light);
        vertex(vc, m, backL, 1.0F, 1.0F, 1.0F, a, 0.0F, 1.0F, light);
    }

    private static void vertex(final VertexConsumer vc, final Matrix4f m, final Vec3 p,
                               final float r, final float g, final float b, final float a,
                               final float u, final float v, final int light) {
        vc.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(r, g, b, a)
                .m_7421_(u, v)
                .m_85969_(light)
                .m_5752_();
    }
}
