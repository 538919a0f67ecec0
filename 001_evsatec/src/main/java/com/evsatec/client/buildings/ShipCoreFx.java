package com.evsatec.client.buildings;

import com.evsatec.EvsaTec;
import com.evsatec.buildings.ShipFixtures;
import com.evsatec.ship.ShipDims;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client-side effects around the enemy ship's reactor core:
 *  - the core glows and hums (distance-scaled looping sound);
 *  - a crossed-plane energy beam rises through the column;
 *  - two counter-rotating containment rings circle it;
 *  - electric arcs leap from the column to the nearby casing pillars;
 *  - arcs come faster and the colours shift toward red as the
 *    ship's reactor takes damage; hits make the core flare.
 *
 * The core position and column height are found by scanning the blocks
 * around the player for reactor blocks, once a second, and only while
 * the player is in an encounter dimension.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ShipCoreFx {

    private static final ResourceLocation BEAM = EvsaTec.id("textures/fx/ship/beam.png");
    private static final ResourceLocation RING = EvsaTec.id("textures/fx/ship/ring.png");
    private static final ResourceLocation BOLT = EvsaTec.id("textures/fx/ship/bolt.png");
    private static final ResourceLocation GLOW = EvsaTec.id("textures/fx/ship/glow.png");
    private static final RandomSource RNG = RandomSource.m_216327_();

    /** The core's world position; null when no reactor was found nearby. */
    @Nullable private static Vec3 core;
    private static double coreHalf = 1.5;
    /** Casing pillar positions (world) near the core. */
    private static final List<Vec3> PILLARS = new ArrayList<>();

    private record Arc(Vec3 a, Vec3 b, long born, long life, long seed) {}
    private static final List<Arc> ARCS = new ArrayList<>();

    private static long hitAt;     // last hit near the core (drives the flare)
    private static long nextArc;
    private static int scanTick;
    @Nullable private static Hum hum;

    private ShipCoreFx() {
    }

    /** A hit landed near the core — flare the core and discharge arcs. */
    static void hit(Vec3 at, byte target, boolean killed) {
        // Hits farther than 10 blocks from the core (100 is 10 squared) are ignored, and so is
        // every hit while no core has been found.
        if (core == null || at.m_82557_(core) > 100) return;
        hitAt = System.currentTimeMillis();
        // A kill discharges 10 arcs and a plain hit 3; the 24-arc cap in arc() still applies.
        for (int i = 0; i < (killed ? 10 : 3); i++) arc(at);
    }

    /** 1 = healthy, 0 = breached/dead — driven by the boss's reactor bar. */
    private static float health() {
        ShipBossHud.Assault a = ShipBossHud.assault();
        // Outside a fight the reactor counts as fully healthy, so arcs stay slow and colours stay
        // amber.
        return a != null && a.fight() ? Mth.m_14036_(a.reactor(), 0f, 1f) : 1f;
    }

    // --------------------------------------------------------------
    // Client tick: locate the core, run arcs, keep the hum playing.
    // --------------------------------------------------------------

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Only the END phase runs, so all of this happens once per client tick.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Clearing core also stops rendering and makes the hum stop itself on its next tick.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !ShipDims.encounter(mc.f_91073_)) {
            core = null;
            return;
        }
        // Every 20th tick, about once a second; after entering a dimension the core can take up to
        // 20 ticks to appear.
        if (++scanTick % 20 == 0) scan();
        if (core == null) return;

        long now = System.currentTimeMillis();
        float h = health(); // 1 healthy -> 0 breached: arcs come faster

        // Timed arcs to the pillars, faster as the ship weakens.
        if (now > nextArc && !PILLARS.isEmpty()) {
            arc(null);
            // The next arc waits 120 + 650*h + 0..199 ms: 770 to 969 ms when healthy, 120 to 319
            // ms when breached.
            nextArc = now + (long) (120 + 650 * h + RNG.m_188503_(200));
        }
        ARCS.removeIf(a -> now - a.born > a.life);

        // The hum: a looping sound attached to the core.
        if (hum == null || hum.m_7801_()) {
            hum = new Hum();
            mc.m_91106_().m_120367_(hum);
        }
    }

    /** Flash an arc to a random casing pillar, starting at a random point on
     *  the column (from==null) or at the given point (hit feedback). */
    private static void arc(@Nullable Vec3 from) {
        if (core == null || PILLARS.isEmpty()) return;
        // A random start point within ±0.3 blocks horizontally and ±0.8*coreHalf vertically, which
        // keeps it inside the column.
        Vec3 a = from != null ? from
                : core.m_82520_((RNG.m_188500_() - .5) * .6,
                           (RNG.m_188500_() - .5) * coreHalf * 1.6,
                           (RNG.m_188500_() - .5) * .6);
        Vec3 p = PILLARS.get(RNG.m_188503_(PILLARS.size()));
        Vec3 b = p.m_82520_(0, (RNG.m_188500_() - .5) * 2.0, 0);
        // Each arc lives 90 to 229 ms; its seed fixes its jitter pattern.
        ARCS.add(new Arc(a, b, System.currentTimeMillis(), 90 + RNG.m_188503_(140), RNG.m_188505_()));
        // At most 24 arcs, and the oldest goes first because arcs are appended in time order.
        if (ARCS.size() > 24) ARCS.remove(0);
    }

    /** Find the reactor core + its column + the casing pillars near the
     *  player. Bounded scan; runs once a second. */
    private static void scan() {
        Minecraft mc = Minecraft.m_91087_();
        BlockPos c = mc.f_91074_.m_20183_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        double sx = 0, sy = 0, sz = 0;
        int n = 0, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        List<BlockPos> casing = new ArrayList<>();
        // The box is 25 high and 49 by 49 wide, which makes 60,025 block lookups per scan.
        for (int y = -12; y <= 12; y++) {
            for (int x = -24; x <= 24; x++) {
                for (int z = -24; z <= 24; z++) {
                    m.m_122178_(c.m_123341_() + x, c.m_123342_() + y, c.m_123343_() + z);
                    BlockState s = mc.f_91073_.m_8055_(m);
                    if (s.m_60713_(ShipFixtures.REACTOR.get())) {
                        // Block centres are summed, so core is the centroid of all reactor blocks
                        // in range.
                        sx += m.m_123341_() + .5; sy += m.m_123342_() + .5; sz += m.m_123343_() + .5;
                        n++;
                        minY = Math.min(minY, m.m_123342_());
                        maxY = Math.max(maxY, m.m_123342_());
                    } else if (s.m_60713_(ShipFixtures.REACTOR_CASING.get())) {
                        casing.add(m.m_7949_());
                    }
                }
            }
        }
        if (n == 0) {
            core = null;
            PILLARS.clear();
            return;
        }
        core = new Vec3(sx / n, sy / n, sz / n);
        // Half of the column's vertical span, at least 1. Reactor blocks from y=60 to y=64 span 5
        // blocks, giving 2.5.
        coreHalf = Math.max(1.0, (maxY - minY + 1) / 2.0);
        PILLARS.clear();
        for (BlockPos p : casing) {
            Vec3 v = Vec3.m_82512_(p);
            // Casing anywhere in the box is kept as a pillar only if it lies within 6 blocks (36 =
            // 6 squared) of the core.
            if (v.m_82557_(core) < 36) PILLARS.add(v);
        }
    }

    // --------------------------------------------------------------
    // Rendering.
    // --------------------------------------------------------------

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || core == null) return;
        Camera cam = e.getCamera();
        Vec3 cp = cam.m_90583_();
        // Nothing is drawn beyond 64 blocks from the camera.
        if (core.m_82557_(cp) > 64 * 64) return;

        PoseStack ps = e.getPoseStack();
        Matrix4f m = ps.m_85850_().m_252922_();
        long now = System.currentTimeMillis();
        float h = health(); // 1 -> 0 as the ship is breached: red shift

        // Core colour: warm amber healthy, angry red when breaching.
        float r = 1f;
        float g = Mth.m_14179_(h, 0.25f, 0.68f);
        float bl = Mth.m_14179_(h, 0.15f, 0.25f);
        // The flare runs from 1 at the moment of a hit down to 0 after 350 ms.
        float hitK = Math.max(0f, 1f - (now - hitAt) / 350f);
        // The pulse ranges from 0.5 to 1. Its period is about 1.38 s, or about 0.57 s once health
        // drops below 0.3.
        float pulse = 0.75f + 0.25f * (float) Math.sin(now / (h < 0.3f ? 90.0 : 220.0));

        // All vertices are built relative to the camera position.
        Vec3 c = core.m_82546_(cp);

        try {
            RenderSystem.enableBlend();
            // Additive blending only brightens, so the draw order of the four layers does not
            // matter.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
            // Depth writes are off so the layers do not hide each other, while the depth test
            // stays on so blocks still hide them.
            RenderSystem.depthMask(false);
            RenderSystem.enableDepthTest();
            // Culling is off so every quad shows from both sides.
            RenderSystem.disableCull();

            // 1) Energy beam rising well above the column: two crossed
            //    vertical planes — visible from any angle.
            RenderSystem.setShader(GameRenderer::m_172817_);
            RenderSystem.setShaderTexture(0, BEAM);
            {
                BufferBuilder q = begin();
                double top = coreHalf + 7.0;
                double bottom = -(coreHalf + 3.0);
                // Scrolls through one texture length every 2 s; the beam's v spans two lengths,
                // from scroll+2 at the bottom to scroll at the top.
                float scroll = (float) ((now % 2000L) / 2000.0);
                // This plane faces the camera horizontally. When the camera is straight above or
                // below the core the vector vanishes, so a fixed X axis is used.
                Vec3 side = new Vec3(c.f_82481_, 0, -c.f_82479_); // horizontal perpendicular
                if (side.m_82556_() < 1.0E-6) side = new Vec3(1, 0, 0);
                else side = side.m_82541_();
                for (int k = 0; k < 2; k++) {
                    // The second plane is the first rotated 90 degrees, forming the cross.
                    Vec3 s = (k == 0 ? side : new Vec3(-side.f_82481_, 0, side.f_82479_))
                            .m_82490_(0.55 + 0.1 * pulse);
                    float al = (0.55f + 0.35f * hitK) * pulse;
                    // bottom bright, top faded
                    vtx(q, m, c.m_82549_(s).m_82520_(0, bottom, 0), 0, scroll + 2f, r, g, bl, al);
                    vtx(q, m, c.m_82546_(s).m_82520_(0, bottom, 0), 1, scroll + 2f, r, g, bl, al);
                    // The top edge keeps 15% of the bottom's alpha.
                    vtx(q, m, c.m_82546_(s).m_82520_(0, top, 0), 1, scroll, r, g, bl, al * 0.15f);
                    vtx(q, m, c.m_82549_(s).m_82520_(0, top, 0), 0, scroll, r, g, bl, al * 0.15f);
                }
                BufferUploader.m_231202_(q.m_231175_());
            }

            // 2) Containment rings: one above the core, one below,
            //    counter-rotating. A hit adds an expanding ring.
            RenderSystem.setShaderTexture(0, RING);
            {
                BufferBuilder q = begin();
                // Time in seconds, wrapping every 360 s so every ring angle wraps by whole turns;
                // the rings spin 2.2 times faster below 0.3 health.
                double spin = (now % 360000L) / 1000.0 * (h < 0.3f ? 2.2 : 1.0);
                flatRing(q, m, c.m_82520_(0, coreHalf * 0.55, 0), 2.7 + 0.3 * hitK,
                        spin * 40, r, g, bl, 0.6f * pulse);
                flatRing(q, m, c.m_82520_(0, -coreHalf * 0.55, 0), 2.4,
                        -spin * 55, r, g, bl, 0.5f * pulse);
                // The hit ring grows from radius 2 to 6 while it fades.
                if (hitK > 0) flatRing(q, m, c, 2.0 + 4.0 * (1 - hitK), spin * 20,
                        1f, 0.9f, 0.7f, 0.9f * hitK);
                BufferUploader.m_231202_(q.m_231175_());
            }

            // 3) Core bloom: glow halo + a tight hot centre.
            RenderSystem.setShaderTexture(0, GLOW);
            {
                BufferBuilder q = begin();
                billboard(q, m, cam, c, (float) (2.4 + 0.4 * pulse + 1.5 * hitK), r, g, bl, 0.7f);
                billboard(q, m, cam, c, (float) (1.2 + 0.2 * pulse), 1f, 0.95f, 0.8f, 0.8f);
                BufferUploader.m_231202_(q.m_231175_());
            }

            // 4) Electric arcs: jittered ribbon polylines between points.
            RenderSystem.setShaderTexture(0, BOLT);
            {
                BufferBuilder q = begin();
                for (Arc a : ARCS) {
                    // Arcs are pruned only on ticks, so t can pass 1 between ticks; the negative
                    // alpha is clamped to 0 in vtx.
                    float t = (float) (now - a.born) / a.life;
                    // The seed changes every 40 ms, so the bolt re-jitters about 25 times a second
                    // but holds its shape between changes.
                    bolt(q, m, cam, a.a.m_82546_(cp), a.b.m_82546_(cp), a.seed + now / 40L,
                            0.16f, 1f, Mth.m_14179_(h, 0.6f, 0.9f), Mth.m_14179_(h, 0.5f, 1f), 1f - t);
                }
                BufferUploader.m_231202_(q.m_231175_());
            }
        } finally {
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    private static BufferBuilder begin() {
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        // Every layer shares the one Tesselator builder, so each must end and draw before the next
        // begin.
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        return b;
    }

    private static void vtx(BufferBuilder b, Matrix4f m, Vec3 p, float u, float v,
                            float r, float g, float bl, float a) {
        b.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_7421_(u, v).m_85950_(r, g, bl, Mth.m_14036_(a, 0f, 1f)).m_5752_();
    }

    /** A horizontal (XZ-plane) ring quad spinning at angleDeg. */
    private static void flatRing(BufferBuilder b, Matrix4f m, Vec3 c, double half,
                                  double angleDeg, float r, float g, float bl, float a) {
        double ang = Math.toRadians(angleDeg);
        double cs = Math.cos(ang) * half;
        double sn = Math.sin(ang) * half;
        // The square's corners lie half*sqrt(2) from the centre, rotated by the given angle in the
        // XZ plane.
        vtx(b, m, c.m_82520_(-cs + sn, 0, -sn - cs), 0, 0, r, g, bl, a);
        vtx(b, m, c.m_82520_(cs + sn, 0, sn - cs), 1, 0, r, g, bl, a);
        vtx(b, m, c.m_82520_(cs - sn, 0, sn + cs), 1, 1, r, g, bl, a);
        vtx(b, m, c.m_82520_(-cs - sn, 0, -sn + cs), 0, 1, r, g, bl, a);
    }

    private static void billboard(BufferBuilder b, Matrix4f m, Camera cam, Vec3 c,
                                  float half, float r, float g, float bl, float a) {
        // The camera's left and up vectors keep the quad facing the viewer.
        Vec3 left = new Vec3(cam.m_252775_()).m_82490_(half);
        Vec3 up = new Vec3(cam.m_253028_()).m_82490_(half);
        vtx(b, m, c.m_82546_(left).m_82546_(up), 0, 1, r, g, bl, a);
        vtx(b, m, c.m_82549_(left).m_82546_(up), 1, 1, r, g, bl, a);
        vtx(b, m, c.m_82549_(left).m_82549_(up), 1, 0, r, g, bl, a);
        vtx(b, m, c.m_82546_(left).m_82549_(up), 0, 0, r, g, bl, a);
    }

    /** Jittered ribbon between two camera-relative points. */
    private static void bolt(BufferBuilder b, Matrix4f m, Camera cam, Vec3 a, Vec3 to,
                             long seed, float width, float r, float g, float bl, float alpha) {
        RandomSource rs = RandomSource.m_216335_(seed);
        // Seven segments; only the inner points are jittered, by up to ±0.35 per axis, so both
        // ends stay exact.
        final int n = 7;
        Vec3 prev = a;
        Vec3 view = new Vec3(cam.m_253058_());
        for (int i = 1; i <= n; i++) {
            double t = i / (double) n;
            Vec3 next = a.m_165921_(to, t);
            if (i < n) {
                next = next.m_82520_((rs.m_188500_() - .5) * 0.7,
                                (rs.m_188500_() - .5) * 0.7,
                                (rs.m_188500_() - .5) * 0.7);
            }
            Vec3 d = next.m_82546_(prev);
            // The width runs across both the segment and the view direction, so the ribbon faces
            // the camera. A segment parallel to the view falls back to vertical.
            Vec3 s = d.m_82537_(view);
            if (s.m_82556_() < 1.0E-8) s = new Vec3(0, 1, 0);
            s = s.m_82541_().m_82490_(width);
            vtx(b, m, prev.m_82549_(s), (i - 1) / (float) n, 0f, r, g, bl, alpha);
            vtx(b, m, next.m_82549_(s), i / (float) n, 0f, r, g, bl, alpha);
            vtx(b, m, next.m_82546_(s), i / (float) n, 1f, r, g, bl, alpha);
            vtx(b, m, prev.m_82546_(s), (i - 1) / (float) n, 1f, r, g, bl, alpha);
            prev = next;
        }
    }

    // --------------------------------------------------------------
    // The looping reactor hum — anchored to the core, distance-scaled.
    // --------------------------------------------------------------

    private static final class Hum extends AbstractTickableSoundInstance {
        Hum() {
            super(SoundEvent.m_262824_(EvsaTec.id("ship.reactor_hum")),
                    SoundSource.AMBIENT, RandomSource.m_216327_());
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 0.01f;
            // Not relative, so the sound sits at x/y/z in the world and follows the core's
            // position.
            this.f_119582_ = false;
        }

        @Override
        public void m_7788_() {
            Minecraft mc = Minecraft.m_91087_();
            if (core == null || mc.f_91074_ == null) {
                m_119609_();
                return;
            }
            this.f_119575_ = core.f_82479_;
            this.f_119576_ = core.f_82480_;
            this.f_119577_ = core.f_82481_;
            double d = Math.sqrt(mc.f_91074_.m_20238_(core));
            float h = health();
            // Fades out over 40 blocks from the core.
            this.f_119573_ = (float) Mth.m_14008_(1.0 - d / 40.0, 0.0, 1.0) * 0.9f;
            // Pitch runs from 0.85 when healthy up to 1.2 when breached.
            this.f_119574_ = 0.85f + 0.35f * (1f - h); // rises toward breach
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        core = null;
        ARCS.clear();
        // The dropped hum is not stopped here; with core null it stops itself on its next tick.
        hum = null;
    }
}
