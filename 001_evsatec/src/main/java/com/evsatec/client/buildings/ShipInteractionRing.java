/*
 * Draws a glowing ground marker at a world point, in four additive layers: a spinning floor plate,
 * two counter-rotating rings with an optional expanding pulse, a cylindrical beam curtain and, if
 * asked, a floating arrow that turns toward the camera. Each public draw call places geometry
 * relative to the camera, reads the wall clock to animate, and tints every layer with one RGB
 * colour scaled by a fade factor. In space dimensions it swaps in the event's projection and an
 * identity model-view for the duration of the call and restores the saved matrices in a finally
 * block. The render types and blend state are built once and shared by every marker.
 */
package com.evsatec.client.buildings;

import com.evsatec.EvsaTec;
import com.evsatec.space.SpaceDims;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Shared ship interaction marker visual. The same textures are used for every
 * marker; only the hue changes.
 */
public final class ShipInteractionRing {
    private static final ResourceLocation RING = EvsaTec.id("textures/fx/ship/marker_ring.png");
    private static final ResourceLocation FILL = EvsaTec.id("textures/fx/ship/marker_fill.png");
    private static final ResourceLocation BEAM = EvsaTec.id("textures/fx/ship/marker_beam.png");
    private static final ResourceLocation ARROW = EvsaTec.id("textures/fx/ship/marker_arrow.png");

    /**
     * Colour blends as source times its alpha plus the existing colour, so overlapping layers only
     * brighten; the alpha channel takes the source alpha unchanged, and the teardown restores the
     * default blend function.
     */
    private static final RenderStateShard.TransparencyStateShard ADDITIVE =
            new RenderStateShard.TransparencyStateShard("evsatec_marker_additive", () -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFuncSeparate(
                        GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE,
                        GlStateManager.SourceFactor.ONE,
                        GlStateManager.DestFactor.ZERO);
            }, () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });

    private static final RenderType RING_T = type("ring", RING);
    private static final RenderType FILL_T = type("fill", FILL);
    private static final RenderType BEAM_T = type("beam", BEAM);
    private static final RenderType ARROW_T = type("arrow", ARROW);

    public static final int RED = 0xFF2A1E;
    public static final int AMBER = 0xFFB030;
    public static final int CYAN = 0x3AE6F0;

    private ShipInteractionRing() {
    }

    /**
     * Builds a quad render type over the given texture with face culling off and depth writes
     * disabled, so the flat layers seen from below still show and the translucent layers don't
     * hide one another.
     */
    private static RenderType type(String name, ResourceLocation texture) {
        return RenderType.m_173215_("evsatec_marker_" + name, DefaultVertexFormat.f_85819_,
                VertexFormat.Mode.QUADS, 2048, false, true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172820_))
                        .m_173290_(new RenderStateShard.TextureStateShard(texture, true, false))
                        .m_110685_(ADDITIVE)
                        .m_110661_(new RenderStateShard.CullStateShard(false))
                        .m_110663_(new RenderStateShard.DepthTestStateShard("lequal", 515))
                        .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                        .m_110691_(false));
    }

    /**
     * Shorthand for a full-strength red marker with the arrow shown.
     */
    static void draw(RenderLevelStageEvent e, Vec3 at, float radius, boolean active) {
        draw(e, at, radius, active, RED, 1f, true);
    }

    /**
     * The fade is the caller's overall opacity in 0..1; at 0.01 or below nothing is drawn.
     */
    public static void draw(RenderLevelStageEvent e, Vec3 at, float radius, boolean active,
                            int rgb, float fade, boolean arrow) {
        Vec3 d = at.m_82546_(e.getCamera().m_90583_());
        // The limit is 96 squared, so the test compares squared length without a square root.
        if (d.m_82556_() > 96.0 * 96.0 || fade <= 0.01f) return;

        PoseStack ps = e.getPoseStack();
        ps.m_85836_();
        ps.m_85837_(d.f_82479_, d.f_82480_, d.f_82481_);

        // In space dimensions, draw with an identity model-view and the event's
        // projection; the previous matrices are restored afterwards.
        PoseStack mv = RenderSystem.getModelViewStack();
        // The projection is copied, not referenced, so restoring it later is not affected by the
        // change below.
        Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        boolean space = SpaceDims.isSpace(Minecraft.m_91087_().f_91073_);
        // Pushed in every dimension so the unconditional pop in the finally block stays balanced.
        mv.m_85836_();
        if (space) {
            mv.m_166856_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(new Matrix4f(e.getProjectionMatrix()),
                    VertexSorting.f_276450_);
        }
        try {
            MultiBufferSource.BufferSource bs = Minecraft.m_91087_().m_91269_().m_110104_();
            Matrix4f m = ps.m_85850_().m_252922_();
            double t = System.nanoTime() / 1_000_000_000.0;
            // Splits 0xRRGGBB into 0..1 channels; for RED 0xFF2A1E this gives r 1.0, g 42/255 ≈
            // 0.165, b 30/255 ≈ 0.118.
            float r = ((rgb >> 16) & 0xff) / 255f;
            float g = ((rgb >> 8) & 0xff) / 255f;
            float b = (rgb & 0xff) / 255f;
            // Pulse swings between 0 and 1, about 1.1 cycles a second when active (7 rad/s) and
            // 0.5 when idle.
            float pulse = (float) (0.5 + 0.5 * Math.sin(t * (active ? 7 : 3.2)));
            float k = fade * (active ? 1.0f : 0.80f);

            // 1) Floor plate, just above the deck.
            quadFlat(bs.m_6299_(FILL_T), m, radius * 1.02f, 0.012f,
                    (float) (t * 12), r, g, b, k * (0.32f + 0.12f * pulse));
            // Each layer is finished on its own render type before the next starts, fixing the
            // draw order floor, rings, beam, arrow.
            bs.m_109912_(FILL_T);

            // 2) Two counter-rotating circuit rings plus a heartbeat expansion.
            float spin = (float) (t * (active ? 140 : 55));
            float scale = 1f + 0.035f * pulse;
            VertexConsumer ring = bs.m_6299_(RING_T);
            quadFlat(ring, m, radius * scale, 0.020f, spin, r, g, b, k * (0.85f + 0.15f * pulse));
            quadFlat(ring, m, radius * 0.62f, 0.025f, -spin * 1.6f, r, g, b, k * 0.55f);
            if (active) {
                // The expanding ring fades out as it grows, because its alpha uses 1 minus pulse.
                quadFlat(ring, m, radius * (1f + 0.25f * pulse), 0.018f, spin * 0.5f,
                        r, g, b, k * 0.35f * (1f - pulse));
            }
            bs.m_109912_(RING_T);

            // 3) Vertical beam curtain around the ring with scrolling texture.
            float h = active ? 1.35f : 1.0f;
            VertexConsumer beam = bs.m_6299_(BEAM_T);
            int seg = 28;
            float br = radius * 0.86f;
            float ba = k * (active ? 0.75f : 0.45f) * (0.85f + 0.15f * pulse);
            // The texture wraps four times around the curtain, and scroll cycles every 4 seconds.
            float scroll = (float) ((t * 0.25) % 1.0);
            for (int i = 0; i < seg; i++) {
                // Each of the 28 segments is one vertical quad between neighbouring points on a
                // circle of 0.86 times the radius, from just above the floor up to height h.
                double a0 = i * Math.PI * 2.0 / seg;
                double a1 = (i + 1) * Math.PI * 2.0 / seg;
                float x0 = (float) Math.cos(a0) * br, z0 = (float) Math.sin(a0) * br;
                float x1 = (float) Math.cos(a1) * br, z1 = (float) Math.sin(a1) * br;
                float u0 = (float) i / seg * 4f + scroll;
                float u1 = (float) (i + 1) / seg * 4f + scroll;
                beam.m_252986_(m, x0, 0.02f, z0).m_7421_(u0, 0f).m_85950_(r, g, b, ba).m_5752_();
                beam.m_252986_(m, x1, 0.02f, z1).m_7421_(u1, 0f).m_85950_(r, g, b, ba).m_5752_();
                beam.m_252986_(m, x1, h, z1).m_7421_(u1, 1f).m_85950_(r, g, b, ba).m_5752_();
                beam.m_252986_(m, x0, h, z0).m_7421_(u0, 1f).m_85950_(r, g, b, ba).m_5752_();
            }
            bs.m_109912_(BEAM_T);

            // 4) Bobbing arrow above the marker, facing the camera, only while not active.
            if (arrow && !active) {
                float bob = (float) Math.sin(t * 2.6) * 0.12f;
                float ay = 1.55f + radius * 0.25f + bob;
                float s = 0.32f + radius * 0.08f;
                Vec3 to = e.getCamera().m_90583_().m_82546_(at);
                // (cos yaw, -sin yaw) is perpendicular to the horizontal direction toward the
                // camera, so the quad's width faces the viewer; a camera due +z gives yaw 0 and a
                // quad spanning x.
                double yaw = Math.atan2(to.f_82479_, to.f_82481_);
                float cx = (float) Math.cos(yaw) * s, cz = (float) -Math.sin(yaw) * s;
                VertexConsumer ar = bs.m_6299_(ARROW_T);
                float aa = k * 0.95f;
                ar.m_252986_(m, -cx, ay + s, -cz).m_7421_(0, 0).m_85950_(r, g, b, aa).m_5752_();
                ar.m_252986_(m, cx, ay + s, cz).m_7421_(1, 0).m_85950_(r, g, b, aa).m_5752_();
                ar.m_252986_(m, cx, ay - s, cz).m_7421_(1, 1).m_85950_(r, g, b, aa).m_5752_();
                ar.m_252986_(m, -cx, ay - s, -cz).m_7421_(0, 1).m_85950_(r, g, b, aa).m_5752_();
                bs.m_109912_(ARROW_T);
            }
        } finally {
            // Runs even if drawing throws, so later rendering never inherits the marker's
            // matrices.
            ps.m_85849_();
            mv.m_85849_();
            if (space) {
                RenderSystem.applyModelViewMatrix();
                RenderSystem.setProjectionMatrix(proj, sorting);
            }
        }
    }

    /**
     * Emits one horizontal square of side 2·half at height y, rotated by angleDeg about the
     * vertical axis; at 0 degrees the corners are (±half, ±half) with UVs from 0 to 1.
     */
    private static void quadFlat(VertexConsumer v, Matrix4f m, float half, float y, float angleDeg,
                                 float r, float g, float b, float a) {
        double ang = Math.toRadians(angleDeg);
        float c = (float) Math.cos(ang) * half, s = (float) Math.sin(ang) * half;
        v.m_252986_(m, -c + s, y, -s - c).m_7421_(0, 0).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, c + s, y, s - c).m_7421_(1, 0).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, c - s, y, s + c).m_7421_(1, 1).m_85950_(r, g, b, a).m_5752_();
        v.m_252986_(m, -c - s, y, -s + c).m_7421_(0, 1).m_85950_(r, g, b, a).m_5752_();
    }

}
