/*
 * Draws two client-side holograms near ship fixtures: a tilted disc of the current universe's star
 * system and a ring of twelve universes. A client tick scans a box around the position c every 20
 * ticks for the nearest Timon console and holo table and stores them in shared static fields. The
 * same tick requests a galaxy sync and plays a sound, each rate-limited. The level render event
 * reads those fields, fades each hologram by camera distance and draws it with the buffer, ring
 * and billboard helpers. The cached ShipHoloS2C from accept is read by every step and cleared on
 * logout.
 */
package com.evsatec.client.space;

import com.evsatec.EvsaTec;
import com.evsatec.buildings.ShipFixtures;
import com.evsatec.buildings.ShipHoloS2C;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.ship.ShipDims;
import com.evsatec.space.GalaxyPlanet;
import com.evsatec.space.SpaceActionC2S;
import com.evsatec.space.SpaceNetwork;
import com.evsatec.space.Universe;
import com.evsatec.space.UniverseInfo;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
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
 * Client-side holograms aboard the ship:
 * - Near the Timon console, the current universe's system is projected as a
 *   tilted disc behind it: the star, every planet's orbit, the target, the
 *   orbited planet and the ship's position and heading.
 * - Near the holo table, the twelve universes are shown in a ring, unlocked
 *   ones lit in their color.
 *
 * Holograms are additive cyan sheets with a scan sweep and a flicker. Being near
 * a fixture requests a galaxy sync when none is cached and plays a soft sound.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ShipHologram {
    /**
     * Static-only holder; every member is driven by the event bus or by accept.
     */
    private ShipHologram() {}

    /**
     * Texture bound for the radar sweep wedges on the system disc.
     */
    private static final ResourceLocation SCAN =
            EvsaTec.id("textures/fx/ship/holo_scan.png");
    /**
     * Texture bound for both projector cones, the fan from a fixture to its hologram.
     */
    private static final ResourceLocation CONE =
            EvsaTec.id("textures/fx/ship/holo_cone.png");
    /**
     * Texture bound for the rotating target and orbit markers drawn flat in the disc plane.
     */
    private static final ResourceLocation MARK =
            EvsaTec.id("textures/fx/ship/marker_ring.png");

    // The ship's hologram cyan
    private static final float CY_R = 0.32f, CY_G = 0.92f, CY_B = 1.00f;

    /**
     * Last hologram packet from accept; holograms draw only while it exists and is younger than
     * 4000 ms, so the sender must refresh it at least that often.
     */
    private static @Nullable ShipHoloS2C data;
    /**
     * Time in ms when data arrived, checked by active() against a 4000 ms window.
     */
    private static long dataAt;
    /**
     * Time in ms of the last galaxy sync request, so tick sends at most one every 10 s.
     */
    private static long syncAt;

    private static @Nullable BlockPos helm;   // the Timon console, if close
    private static @Nullable BlockPos table;  // the multiverse holo-table, if close
    /**
     * Horizontal facing of the chosen console, read in render to place the disc 3.1 blocks behind
     * it.
     */
    private static Direction helmFacing = Direction.NORTH;

    /**
     * Counts client ticks while active; the block scan runs only when it reaches a multiple of 20.
     */
    private static int scanTick;
    /**
     * Time in ms of the last warm-up sound, limiting it to one per 60 s.
     */
    private static long seenAt;

    /**
     * Stores the packet and its arrival time; active() treats it as stale 4000 ms later.
     */
    public static void accept(ShipHoloS2C m) {
        data = m;
        dataAt = System.currentTimeMillis();
    }

    /**
     * All five conditions must hold for tick and render to do anything; m_91087_ is called on each
     * check and not cached.
     */
    private static boolean active() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && mc.f_91074_ != null
                && ShipDims.is(mc.f_91073_) && data != null
                && System.currentTimeMillis() - dataAt < 4000
                && !ShipControls.active();
    }

    /**
     * Runs once per client tick; the phase check below keeps it from running twice per tick.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Leaving the ship or losing fresh data clears both fixtures at once, so render stops
        // drawing without waiting for the next scan.
        if (!active()) { table = null; helm = null; return; }

        // Pre-increment means the first scan runs on the 20th active tick, not the first.
        if (++scanTick % 20 != 0) return;
        // Both fixtures are cleared before the scan so one removed since the last scan is dropped.
        table = null;
        helm = null;
        BlockPos c = mc.f_91074_.m_20183_();
        // One mutable position is reused for every one of the 41 × 9 × 41 = 15129 positions
        // scanned.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        double bestHelm = Double.MAX_VALUE;
        double bestTable = Double.MAX_VALUE;
        for (int y = -4; y <= 4; y++) {
            for (int x = -20; x <= 20; x++) {
                for (int z = -20; z <= 20; z++) {
                    m.m_122178_(c.m_123341_() + x, c.m_123342_() + y, c.m_123343_() + z);
                    BlockState s = mc.f_91073_.m_8055_(m);
                    // Squared offset from c, enough for picking the nearest; for example x = 3, y
                    // = 1, z = 4 gives 26.
                    double d = x * x + y * y + z * z;
                    // A console only counts with role TIMON; the else-if means a block that
                    // matched the console test is never also tested as a table.
                    if (s.m_60713_(ShipFixtures.CONSOLE.get())
                            && s.m_61143_(ShipFixtures.ROLE) == ShipFixtures.Role.TIMON
                            && d < bestHelm) {
                        bestHelm = d;
                        // m itself is moved by the next iteration, so storing m directly would
                        // leave helm at the last scanned position instead of the nearest match.
                        helm = m.m_7949_();
                        helmFacing = s.m_61143_(HorizontalDirectionalBlock.f_54117_);
                    } else if (s.m_60713_(ShipFixtures.HOLO.get()) && d < bestTable) {
                        bestTable = d;
                        table = m.m_7949_();
                    }
                }
            }
        }

        // Near a fixture without galaxy data: request a sync, at most every 10 s
        if ((helm != null || table != null) && !ClientGalaxy.hasData()
                && System.currentTimeMillis() - syncAt > 10_000
                && mc.m_91403_() != null) {
            // The time is stamped before sending, so a lost reply waits another 10 s before a new
            // request.
            syncAt = System.currentTimeMillis();
            SpaceNetwork.sendToServer(new SpaceActionC2S(2, ""));
        }

        // A soft electronic warm-up, at most once a minute while near a fixture
        if ((helm != null || table != null) && System.currentTimeMillis() - seenAt > 60_000) {
            seenAt = System.currentTimeMillis();
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvent.m_262824_(EvsaTec.id("ship.holo")), 1.0f, 0.35f));
        }
    }

    /**
     * Draws both holograms after translucent blocks so they blend over the finished world
     * geometry.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (!active() || (helm == null && table == null)) return;
        // Meshes are made ready before any hologram code asks SpaceMeshes for a sphere.
        SpaceMeshes.ensure();

        Camera cam = e.getCamera();
        Vec3 cp = cam.m_90583_();
        PoseStack ps = e.getPoseStack();
        Matrix4f proj = e.getProjectionMatrix();
        // Two sines multiplied together give a slow irregular flicker; the product stays in −1..1,
        // so the factor stays between 0.84 and 1.0.
        float flicker = 0.92f + 0.08f * (float) Math.sin(System.nanoTime() / 90_000_000.0)
                * (float) Math.sin(System.nanoTime() / 370_000_000.0);

        // The try keeps the state reset in finally running even if a draw call throws partway
        // through.
        try {
            // ───── TIMON: system dome above the deck, range-faded
            if (helm != null) {
                // The vector named back is passed to drawSystem as its forward axis, so the disc
                // is laid out away from the console along that direction.
                Vec3 back = Vec3.m_82528_(helmFacing.m_122424_().m_122436_());
                // Disc center is 3.1 blocks along back and 2.55 up from the console's block
                // corner.
                Vec3 center = Vec3.m_82539_(helm).m_82549_(back.m_82490_(3.1)).m_82520_(0, 2.55, 0);
                double d = center.m_82554_(cp);
                // Beyond 26 blocks nothing is drawn; fade gives 1 up to 20 blocks and drops to 0
                // at 26.
                if (d < 26) {
                    // For example d = 23 gives (26 − 23) / 6 = 0.5, so the whole disc draws at
                    // half strength.
                    float fade = fade(d, 26);
                    drawSystem(e, ps, proj, cam, center, back,
                            Vec3.m_82539_(helm).m_82520_(0, 1.15, 0), flicker * fade);
                }
            }
            // ───── Multiverse map: the 12 worlds around the table crystal
            if (table != null) {
                // Multiverse ring floats 1.75 above the table block and fades out between 16 and
                // 22 blocks.
                Vec3 center = Vec3.m_82539_(table).m_82520_(0, 1.75, 0);
                double d = center.m_82554_(cp);
                if (d < 22) {
                    float fade = fade(d, 22);
                    drawMultiverse(e, ps, proj, cam, center,
                            Vec3.m_82539_(table).m_82520_(0, 0.62, 0), flicker * fade);
                }
            }
        } finally {
            // Every GL state the holo touched goes back to "world rendering".
            RenderSystem.setShaderColor(1, 1, 1, 1);
            // Each projector switches to additive blending, so the default function is restored
            // here for later rendering.
            RenderSystem.defaultBlendFunc();   // projectors swap blend funcs
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    /**
     * Fade over the last 6 blocks before max: the ratio (max − d) / 6 goes through Mth.m_14008_
     * with bounds 0 and 1.
     */
    private static float fade(double d, double max) {
        return (float) Mth.m_14008_((max - d) / 6.0, 0, 1);
    }

    // =======================================================================
    //  DOME: the selected system, mapped to the bridge
    // =======================================================================

    private static void drawSystem(RenderLevelStageEvent e, PoseStack ps, Matrix4f proj,
                                   Camera cam, Vec3 center, Vec3 forward, Vec3 emitter,
                                   float alpha) {
        // Nearly invisible or packetless calls draw nothing, skipping all buffer work.
        if (alpha <= 0.01f || data == null) return;
        // A universe value of 0 or below falls back to universe 7, used for the star color,
        // planets and labels.
        int uni = data.universe() <= 0 ? 7 : data.universe();
        Universe universe = Universe.of(uni);
        UniverseInfo info = ClientGalaxy.universeInfo(uni);
        // Without a galaxy sync the planet list is empty, so only the star, rings and ship are
        // drawn.
        List<GalaxyPlanet> planets = ClientGalaxy.hasData()
                ? ClientGalaxy.planetsOf(uni) : List.of();
        Vec3 cp = cam.m_90583_();

        Vec3 up = new Vec3(0, 1, 0);
        // Cross product of forward and up gives the horizontal axis across the disc.
        Vec3 right = forward.m_82537_(up).m_82541_();
        double tilt = Math.toRadians(28);
        Vec3 axisA = right;                                            // in the plane
        // axisB leans 28° up from forward, so the disc rises away from the console toward the
        // viewer.
        Vec3 axisB = forward.m_82490_(Math.cos(tilt)).m_82549_(up.m_82490_(Math.sin(tilt)));
        double R = 2.15;                                               // dome radius

        double starX = info == null ? 0 : info.starX;
        double starZ = info == null ? 0 : info.starZ;
        // Starting at 1 keeps mo from being zero, which would break the division in map.
        double maxOrbit = 1;
        for (GalaxyPlanet p : planets)
            maxOrbit = Math.max(maxOrbit, Math.hypot(p.x - starX, p.z - starZ));
        // A placed ship farther out than any planet widens the scale by at most 15%, so a distant
        // ship does not shrink every orbit.
        if (data.placed()) maxOrbit = Math.max(maxOrbit,
                Math.min(maxOrbit * 1.15, Math.hypot(data.x() - starX, data.z() - starZ)));
        double mo = maxOrbit;
        // World position → point on the dome; distance maps linearly past an inner offset
        BiFunction<Double, Double, Vec3> map = (wx, wz) -> {
            double dx = wx - starX, dz = wz - starZ;
            double dist = Math.hypot(dx, dz);
            // Anything within 1 block of the star sits at the center; otherwise radius starts at
            // 18% of R and grows with distance, capped at 1.08 of mo. For example dist = mo / 2
            // gives 2.15 × (0.18 + 0.41) ≈ 1.27.
            double r = dist < 1 ? 0 : R * (0.18 + 0.82 * Math.min(1.08, dist / mo));
            double a = Math.atan2(dz, dx);
            // World x follows axisA and world z follows axisB, so the disc keeps the system's
            // compass layout rotated to the console.
            return center.m_82549_(axisA.m_82490_(Math.cos(a) * r)).m_82549_(axisB.m_82490_(Math.sin(a) * r));
        };

        long now = System.currentTimeMillis();

        // ── Projector cone: a fan from the console to the dome rim
        beginAdditive(CONE);
        BufferBuilder b = quads();
        Vec3 eRel = emitter.m_82546_(cp);
        // Sixteen slices, each a quad whose first two corners share the emitter point, so each
        // draws as a triangle fading from alpha 0.20 at the emitter to 0.05 at the rim.
        for (int i = 0; i < 16; i++) {
            double a0 = i * Math.PI * 2 / 16, a1 = (i + 1) * Math.PI * 2 / 16;
            Vec3 t0 = center.m_82549_(axisA.m_82490_(Math.cos(a0) * R * 0.9)).m_82549_(axisB.m_82490_(Math.sin(a0) * R * 0.9)).m_82546_(cp);
            Vec3 t1 = center.m_82549_(axisA.m_82490_(Math.cos(a1) * R * 0.9)).m_82549_(axisB.m_82490_(Math.sin(a1) * R * 0.9)).m_82546_(cp);
            Matrix4f m = ps.m_85850_().m_252922_();
            float u0 = i / 16f, u1 = (i + 1) / 16f;
            b.m_252986_(m, (float) eRel.f_82479_, (float) eRel.f_82480_, (float) eRel.f_82481_).m_7421_(u0, 0).m_85950_(CY_R, CY_G, CY_B, 0.20f * alpha).m_5752_();
            b.m_252986_(m, (float) eRel.f_82479_, (float) eRel.f_82480_, (float) eRel.f_82481_).m_7421_(u1, 0).m_85950_(CY_R, CY_G, CY_B, 0.20f * alpha).m_5752_();
            b.m_252986_(m, (float) t1.f_82479_, (float) t1.f_82480_, (float) t1.f_82481_).m_7421_(u1, 1).m_85950_(CY_R, CY_G, CY_B, 0.05f * alpha).m_5752_();
            b.m_252986_(m, (float) t0.f_82479_, (float) t0.f_82480_, (float) t0.f_82481_).m_7421_(u0, 1).m_85950_(CY_R, CY_G, CY_B, 0.05f * alpha).m_5752_();
        }
        BufferUploader.m_231202_(b.m_231175_());

        // ── Radar sweep: a translucent wedge crossing the dome every 6 s
        RenderSystem.setShaderTexture(0, SCAN);
        b = quads();
        // One full turn every 6000 ms; for example now % 6000 = 1500 puts the leading edge at π/2.
        double sweep = (now % 6000) / 6000.0 * Math.PI * 2;
        // Ten thin wedges of 0.06 rad trail behind the leading edge, alpha falling from 0.30 to
        // 0.03 of the hologram alpha.
        for (int i = 0; i < 10; i++) {
            double a0 = sweep - i * 0.06, a1 = sweep - (i + 1) * 0.06;
            float al = (1f - i / 10f) * 0.30f * alpha;
            Vec3 p0 = center.m_82546_(cp);
            Vec3 p1 = center.m_82549_(axisA.m_82490_(Math.cos(a0) * R)).m_82549_(axisB.m_82490_(Math.sin(a0) * R)).m_82546_(cp);
            Vec3 p2 = center.m_82549_(axisA.m_82490_(Math.cos(a1) * R)).m_82549_(axisB.m_82490_(Math.sin(a1) * R)).m_82546_(cp);
            Matrix4f m = ps.m_85850_().m_252922_();
            b.m_252986_(m, (float) p0.f_82479_, (float) p0.f_82480_, (float) p0.f_82481_).m_7421_(0, 0).m_85950_(CY_R, CY_G, CY_B, al).m_5752_();
            b.m_252986_(m, (float) p1.f_82479_, (float) p1.f_82480_, (float) p1.f_82481_).m_7421_(1, 0).m_85950_(CY_R, CY_G, CY_B, al).m_5752_();
            b.m_252986_(m, (float) p2.f_82479_, (float) p2.f_82480_, (float) p2.f_82481_).m_7421_(1, 1).m_85950_(CY_R, CY_G, CY_B, al).m_5752_();
            // The fourth corner repeats p0, turning each quad into the triangle center, p1, p2.
            b.m_252986_(m, (float) p0.f_82479_, (float) p0.f_82480_, (float) p0.f_82481_).m_7421_(0, 1).m_85950_(CY_R, CY_G, CY_B, al).m_5752_();
        }
        BufferUploader.m_231202_(b.m_231175_());

        // ── Base ring + dashed outer ring + planet orbit rings (solid quads)
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder lines = Tesselator.m_85913_().m_85915_();
        lines.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Solid base ring just outside the disc radius; width is a half-thickness, so this band
        // spans R × 1.03 ± 0.012.
        ringIn(lines, ps.m_85850_().m_252922_(), center.m_82546_(cp), axisA, axisB, R * 1.03, 0.012, CY_R, CY_G, CY_B, 0.55f * alpha, 96, 0);
        // gap 6 skips segments 3, 4 and 5 of every 6, so 48 of the 96 segments draw as dashes.
        ringIn(lines, ps.m_85850_().m_252922_(), center.m_82546_(cp), axisA, axisB, R * 1.07, 0.006, CY_R, CY_G, CY_B, 0.35f * alpha, 96, 6);
        for (GalaxyPlanet p : planets) {
            // Each orbit ring's radius is the mapped planet's distance from the center, so the
            // planet sits on its own ring.
            double rr = center.m_82554_(map.apply(p.x, p.z));
            ringIn(lines, ps.m_85850_().m_252922_(), center.m_82546_(cp), axisA, axisB, rr, 0.006, CY_R, CY_G, CY_B, 0.28f * alpha, 72, 0);
        }
        // Ship → target plotted course: a dashed line
        Vec3 shipAt = data.placed() && data.universe() == uni
                ? map.apply(data.x(), data.z()) : null;
        GalaxyPlanet target = data.target() == null || data.target().isEmpty() ? null
                : ClientGalaxy.planet(data.target());
        if (shipAt != null && target != null && target.info.universe == uni) {
            Vec3 tp = map.apply(target.x, target.z);
            int n = 24;
            // Stepping by 2 over 24 parts draws 12 dashes, each covering 1/24 of the
            // ship-to-target line.
            for (int i = 0; i < n; i += 2) {
                Vec3 a = shipAt.m_165921_(tp, i / (double) n).m_82546_(cp);
                Vec3 c = shipAt.m_165921_(tp, (i + 1) / (double) n).m_82546_(cp);
                // The disc normal, axisB × axisA, is passed so each dash widens within the disc
                // plane.
                segment(lines, ps.m_85850_().m_252922_(), a, c, axisB.m_82537_(axisA).m_82541_(),
                        0.012, 1f, 0.78f, 0.30f, 0.80f * alpha);
            }
        }
        BufferUploader.m_231202_(lines.m_231175_());

        // ── Bodies: the planet spheres, tinted toward the holo cyan
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172820_);
        VertexBuffer sphere = SpaceMeshes.sphere(true);
        // Sizes are scaled against the largest planet, with a floor of 1 keeping the divisor
        // positive.
        float maxSize = 1;
        for (GalaxyPlanet p : planets) maxSize = Math.max(maxSize, p.size);
        List<Object[]> labels = new ArrayList<>();
        if (sphere != null) {
            for (GalaxyPlanet p : planets) {
                Vec3 at = map.apply(p.x, p.z);
                // Radius runs from 0.075 to 0.16; the largest planet gets 0.075 + 0.085 = 0.16.
                float r = (float) (0.075 + 0.085 * p.size / maxSize);  // scaled by planet size
                // A color of 0 means unset and is drawn as 0x88CCFF.
                int col = p.color != 0 ? p.color : 0x88CCFF;
                // Each channel is blended with the cyan by Mth.m_14179_ with factor 0.45, then
                // brightened by 1.15 in the shader color.
                float tr = Mth.m_14179_(0.45f, ((col >> 16) & 0xff) / 255f, CY_R);
                float tg = Mth.m_14179_(0.45f, ((col >> 8) & 0xff) / 255f, CY_G);
                float tb = Mth.m_14179_(0.45f, (col & 0xff) / 255f, CY_B);
                RenderSystem.setShaderTexture(0, SpaceTextures.planet(p.texture));
                RenderSystem.setShaderColor(tr * 1.15f, tg * 1.15f, tb * 1.15f, 0.9f * alpha);
                Vec3 rel = at.m_82546_(cp);
                ps.m_85836_();
                ps.m_85837_(rel.f_82479_, rel.f_82480_, rel.f_82481_);
                ps.m_252781_(Axis.f_252403_.m_252977_(p.tilt));
                // The product is taken modulo 360 as a whole; with spin 0.5 the planet turns once
                // every 40 s.
                ps.m_252781_(Axis.f_252436_.m_252977_((float) ((now / 40_000.0) * 360.0
                        * (0.5 + p.spin) % 360.0)));
                ps.m_85841_(r, r, r);
                sphere.m_85921_();
                sphere.m_253207_(ps.m_85850_().m_252922_(), proj, RenderSystem.getShader());
                ps.m_85849_();
                // Only the target and orbited planets get labels; a planet that is both gets the
                // target color because that test runs first.
                boolean special = p.id().equals(data.target()) || p.id().equals(data.orbit());
                if (special) labels.add(new Object[]{
                        at.m_82520_(0, r + 0.16, 0), p.info.displayName(),
                        p.id().equals(data.target()) ? 0xFFFFC870 : 0xFF8FF7FF});
            }
            // Called once after the loop, after the last sphere draw that used the bound buffer.
            VertexBuffer.m_85931_();
        }
        // Shader color is reset because the last sphere's tint would otherwise tint every glow
        // below.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        beginAdditive(SpaceTextures.GLOW);
        b = quads();
        Vector3fCam vc = new Vector3fCam(cam);
        // Star core + cyan halo
        int sc = universe.starColor();
        // Star core in the universe's star color, turning one radian every 3000 ms; the halo below
        // is larger and turns the other way.
        billboard(b, ps.m_85850_().m_252922_(), center.m_82546_(cp), vc, 0.42f,
                (now % 100_000) / 3000f, ((sc >> 16) & 0xff) / 255f,
                ((sc >> 8) & 0xff) / 255f, (sc & 0xff) / 255f, 0.95f * alpha);
        billboard(b, ps.m_85850_().m_252922_(), center.m_82546_(cp), vc, 0.85f,
                -(now % 100_000) / 5000f, 0.32f, 0.92f, 1.0f, 0.25f * alpha);
        // Atmosphere glow around every planet
        for (GalaxyPlanet p : planets) {
            Vec3 at = map.apply(p.x, p.z).m_82546_(cp);
            float r = (float) (0.075 + 0.085 * p.size / maxSize);
            // Glow color prefers the atmosphere color, then the planet color, then 0x88CCFF.
            int col = p.atmosphere != 0 ? p.atmosphere : (p.color != 0 ? p.color : 0x88CCFF);
            billboard(b, ps.m_85850_().m_252922_(), at, vc, r * 2.4f, 0,
                    ((col >> 16) & 0xff) / 255f, ((col >> 8) & 0xff) / 255f,
                    (col & 0xff) / 255f, 0.35f * alpha);
        }
        // The ship: a pulsing amber core at its position
        if (shipAt != null) {
            // Ship glow pulses between 0.6 and 1.0 of alpha, about once per second (2π × 160 ms).
            float pulse = 0.6f + 0.4f * (float) Math.sin(now / 160.0);
            billboard(b, ps.m_85850_().m_252922_(), shipAt.m_82546_(cp), vc, 0.16f, 0,
                    1f, 0.85f, 0.35f, pulse * alpha);
        }
        BufferUploader.m_231202_(b.m_231175_());

        // ── Target / orbit markers + heading arrow of the ship
        RenderSystem.setShaderTexture(0, MARK);
        b = quads();
        if (target != null && target.info.universe == uni) {
            Vec3 at = map.apply(target.x, target.z);
            // Target ring lies flat in the disc and turns once every 4 s; the orbit ring below
            // turns the other way every 3 s.
            flatQuad(b, ps.m_85850_().m_252922_(), at.m_82546_(cp), axisA, axisB, 0.32,
                    (now % 4000) / 4000.0 * 360, 1f, 0.78f, 0.30f, 0.85f * alpha);
        }
        if (data.orbit() != null && !data.orbit().isEmpty()) {
            GalaxyPlanet op = ClientGalaxy.planet(data.orbit());
            // Orbit marker is skipped when the orbited planet belongs to another universe or is
            // not in the synced galaxy.
            if (op != null && op.info.universe == uni)
                flatQuad(b, ps.m_85850_().m_252922_(), map.apply(op.x, op.z).m_82546_(cp),
                        axisA, axisB, 0.28, -(now % 3000) / 3000.0 * 360,
                        CY_R, CY_G, CY_B, 0.80f * alpha);
        }
        BufferUploader.m_231202_(b.m_231175_());
        if (shipAt != null) {
            RenderSystem.setShader(GameRenderer::m_172811_);
            BufferBuilder tri = Tesselator.m_85913_().m_85915_();
            tri.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            double yaw = Math.toRadians(data.yaw());
            // The yaw is turned into a world heading vector, then into an angle that is mapped
            // through the same axes as map, so the arrow agrees with the plotted positions.
            double hx = -Math.sin(yaw), hz = Math.cos(yaw);
            double a = Math.atan2(hz, hx);
            Vec3 dirM = axisA.m_82490_(Math.cos(a)).m_82549_(axisB.m_82490_(Math.sin(a)));
            // side lies in the disc plane at a right angle to the heading, giving the arrow's
            // width direction.
            Vec3 side = axisB.m_82537_(axisA).m_82541_().m_82537_(dirM).m_82541_();
            Vec3 s0 = shipAt.m_82546_(cp);
            // Arrow tip is 0.13 ahead of the ship point; its base corners are 0.06 behind and 0.07
            // to each side.
            Vec3 tip = s0.m_82549_(dirM.m_82490_(0.13)), l = s0.m_82546_(dirM.m_82490_(0.06)).m_82549_(side.m_82490_(0.07)),
                    r = s0.m_82546_(dirM.m_82490_(0.06)).m_82546_(side.m_82490_(0.07));
            Matrix4f m = ps.m_85850_().m_252922_();
            tri.m_252986_(m, (float) tip.f_82479_, (float) tip.f_82480_, (float) tip.f_82481_).m_85950_(1f, 0.92f, 0.55f, alpha).m_5752_();
            tri.m_252986_(m, (float) l.f_82479_, (float) l.f_82480_, (float) l.f_82481_).m_85950_(1f, 0.7f, 0.25f, alpha).m_5752_();
            tri.m_252986_(m, (float) r.f_82479_, (float) r.f_82480_, (float) r.f_82481_).m_85950_(1f, 0.7f, 0.25f, alpha).m_5752_();
            BufferUploader.m_231202_(tri.m_231175_());
        }
        // Back to normal blending for text + the next fixture.
        endAdditive();

        // ── Labels: universe + holo status
        labels.add(0, new Object[]{center.m_82520_(0, R * Math.sin(tilt) + 0.75, 0),
                universe.displayName().m_6881_().m_7220_(planets.isEmpty() && !ClientGalaxy.hasData()
                        ? Component.m_237113_(" · ").m_7220_(Component.m_237115_("evsatec.ship.holo.syncing")) : Component.m_237119_()),
                0xFF9FF6FF});
        if (data.parked()) labels.add(new Object[]{center.m_82520_(0, R * Math.sin(tilt) + 0.55, 0),
                Component.m_237115_("evsatec.ship.holo.parked"), 0xFFB8C8D8});
        drawLabels(ps, cam, labels, alpha);
    }

    // =======================================================================
    //  HOLO TABLE: the multiverse — twelve worlds around the crystal
    // =======================================================================

    private static void drawMultiverse(RenderLevelStageEvent e, PoseStack ps, Matrix4f proj,
                                       Camera cam, Vec3 center, Vec3 emitter, float alpha) {
        // Same early exit as the system disc.
        if (alpha <= 0.01f || data == null) return;
        Vec3 cp = cam.m_90583_();
        long now = System.currentTimeMillis();
        // The whole ring turns once every 60 s.
        double spin = (now % 60_000) / 60000.0 * Math.PI * 2;
        // Axes are fixed world x and z, so this ring lies flat regardless of table facing.
        Vec3 axisA = new Vec3(1, 0, 0), axisB = new Vec3(0, 0, 1);
        double R = 1.05;

        // Emitter cone (warm — this one is the multiverse projector)
        beginAdditive(CONE);
        BufferBuilder b = quads();
        Vec3 eRel = emitter.m_82546_(cp);
        Matrix4f m = ps.m_85850_().m_252922_();
        for (int i = 0; i < 16; i++) {
            double a0 = i * Math.PI * 2 / 16, a1 = (i + 1) * Math.PI * 2 / 16;
            // Cone rim sits 0.35 below the ring at 1.1 × R, meeting the dashed lower ring drawn
            // below.
            Vec3 t0 = center.m_82520_(Math.cos(a0) * R * 1.1, -0.35, Math.sin(a0) * R * 1.1).m_82546_(cp);
            Vec3 t1 = center.m_82520_(Math.cos(a1) * R * 1.1, -0.35, Math.sin(a1) * R * 1.1).m_82546_(cp);
            b.m_252986_(m, (float) eRel.f_82479_, (float) eRel.f_82480_, (float) eRel.f_82481_).m_7421_(i / 16f, 0).m_85950_(1f, 0.75f, 0.35f, 0.18f * alpha).m_5752_();
            b.m_252986_(m, (float) eRel.f_82479_, (float) eRel.f_82480_, (float) eRel.f_82481_).m_7421_((i + 1) / 16f, 0).m_85950_(1f, 0.75f, 0.35f, 0.18f * alpha).m_5752_();
            b.m_252986_(m, (float) t1.f_82479_, (float) t1.f_82480_, (float) t1.f_82481_).m_7421_((i + 1) / 16f, 1).m_85950_(1f, 0.75f, 0.35f, 0.04f * alpha).m_5752_();
            b.m_252986_(m, (float) t0.f_82479_, (float) t0.f_82480_, (float) t0.f_82481_).m_7421_(i / 16f, 1).m_85950_(1f, 0.75f, 0.35f, 0.04f * alpha).m_5752_();
        }
        BufferUploader.m_231202_(b.m_231175_());

        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder lines = Tesselator.m_85913_().m_85915_();
        lines.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        ringIn(lines, ps.m_85850_().m_252922_(), center.m_82546_(cp), axisA, axisB, R, 0.008, 1f, 0.8f, 0.45f, 0.45f * alpha, 96, 0);
        // gap 4 keeps segments 0 and 1 of every 4, so half of the 96 segments draw.
        ringIn(lines, ps.m_85850_().m_252922_(), center.m_82520_(0, -0.35, 0).m_82546_(cp), axisA, axisB, R * 1.1, 0.012, 1f, 0.75f, 0.35f, 0.55f * alpha, 96, 4);
        // Lane network: links between neighbouring worlds
        Vec3[] pos = new Vec3[13];
        for (int n = 1; n <= 12; n++) {
            double a = spin + (n - 1) * Math.PI * 2 / 12;
            // Each world bobs ±0.04 on its own phase, offset by n.
            pos[n] = center.m_82520_(Math.cos(a) * R, Math.sin(now / 900.0 + n) * 0.04, Math.sin(a) * R);
        }
        int home = data.universe() <= 0 ? 7 : data.universe();
        for (int n = 1; n <= 12; n++) {
            // n % 12 + 1 wraps 12 back to 1, closing the loop with twelve lanes.
            Vec3 a = pos[n].m_82546_(cp), c = pos[n % 12 + 1].m_82546_(cp);
            // A lane is bright only when both ends are unlocked; otherwise it drops to 0.12 alpha.
            boolean lit = ClientGalaxy.unlocked(n) && ClientGalaxy.unlocked(n % 12 + 1);
            segment(lines, ps.m_85850_().m_252922_(), a, c, new Vec3(0, 1, 0), 0.006, 1f, 0.8f, 0.45f, (lit ? 0.45f : 0.12f) * alpha);
            if (n == home) // home gets a beam from the center
                segment(lines, ps.m_85850_().m_252922_(), center.m_82546_(cp), a,
                        new Vec3(0, 1, 0), 0.008, 0.4f, 0.95f, 1f, 0.6f * alpha);
        }
        BufferUploader.m_231202_(lines.m_231175_());

        // Worlds: colored cores; the home world pulses big.
        beginAdditive(SpaceTextures.GLOW);
        b = quads();
        Vector3fCam vc = new Vector3fCam(cam);
        for (int n = 1; n <= 12; n++) {
            Universe u = Universe.of(n);
            int col = u.color();
            boolean open = ClientGalaxy.unlocked(n);
            // Home world pulses between 0.17 and 0.23 half-size; others stay at 0.12.
            float s = n == home ? 0.20f + 0.03f * (float) Math.sin(now / 200.0) : 0.12f;
            billboard(b, ps.m_85850_().m_252922_(), pos[n].m_82546_(cp), vc, s, 0,
                    ((col >> 16) & 0xff) / 255f, ((col >> 8) & 0xff) / 255f,
                    (col & 0xff) / 255f, (open ? 0.95f : 0.30f) * alpha);
        }
        billboard(b, ps.m_85850_().m_252922_(), center.m_82546_(cp), vc, 0.35f, 0,
                1f, 0.85f, 0.55f, 0.40f * alpha);
        BufferUploader.m_231202_(b.m_231175_());
        // Back to normal blending for the labels + the main scene.
        endAdditive();

        List<Object[]> labels = new ArrayList<>();
        // Only two labels are drawn here: the title and the home world's name.
        labels.add(new Object[]{center.m_82520_(0, 0.62, 0),
                Component.m_237115_("evsatec.ship.holo.multiverse"), 0xFFFFD58C});
        labels.add(new Object[]{pos[home].m_82520_(0, 0.20, 0), Universe.of(home).displayName(), 0xFFE9FBFF});
        drawLabels(ps, cam, labels, alpha);
    }

    // =======================================================================
    //  Shared labels + blend helpers
    // =======================================================================

    private static void drawLabels(PoseStack ps, Camera cam, List<Object[]> labels, float alpha) {
        // Draws world-anchored text that faces the camera; each label is an Object[] of position,
        // Component and ARGB color.
        Minecraft mc = Minecraft.m_91087_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Below 8 of 255, about alpha 0.03, labels are skipped entirely.
        int a = Math.round(255 * Mth.m_14036_(alpha, 0, 1));
        if (a < 8) return;
        for (Object[] l : labels) {
            Vec3 at = ((Vec3) l[0]).m_82546_(cam.m_90583_());
            Component text = (Component) l[1];
            int color = (Integer) l[2];
            ps.m_85836_();
            ps.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
            ps.m_252781_(cam.m_253121_());
            // Negative x and y scale flips the text upright after the camera rotation; 0.012 sets
            // the glyph size in world units.
            ps.m_85841_(-0.012f, -0.012f, 0.012f);
            // Shifting by half the measured width centers the text on its anchor.
            float w = mc.f_91062_.m_92852_(text) / 2f;
            // The packet's color keeps its RGB but its alpha byte is replaced by the faded one;
            // the dark background gets 35% of that alpha.
            mc.f_91062_.m_272077_(text, -w, 0, (a << 24) | (color & 0xffffff), false,
                    ps.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL,
                    (Math.round(a * 0.35f) << 24) | 0x06121A, 15728880);
            ps.m_85849_();
        }
        // All labels are batched into one buffer source and drawn by a single call after the loop.
        buffers.m_109911_();
    }

    /**
     * SRC_ALPHA with ONE adds light, so overlapping sheets brighten. Depth test stays on so walls
     * still hide them, but the depth mask is off so sheets never hide each other.
     */
    private static void beginAdditive(ResourceLocation texture) {
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.depthMask(false);
        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /**
     * Restores only blend function and depth mask; the other flags are reset in render's finally.
     */
    private static void endAdditive() {
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
    }

    /**
     * Each vertex written into this buffer in this file carries a position, an m_7421_ pair and a
     * color, matching DefaultVertexFormat.f_85819_.
     */
    private static BufferBuilder quads() {
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        return b;
    }

    /**
     * Holds the camera's two axes, taken from the camera once per hologram, used to build
     * billboards facing it.
     */
    private record Vector3fCam(Vec3 left, Vec3 up) {
        Vector3fCam(Camera c) {
            this(new Vec3(c.m_252775_()), new Vec3(c.m_253028_()));
        }
    }

    /**
     * Draws one square facing the camera, half wide on each side of c and rotated by angle radians
     * within its plane.
     */
    private static void billboard(BufferBuilder b, Matrix4f m, Vec3 c, Vector3fCam v,
                                  float half, float angle, float r, float g, float bl, float a) {
        float cs = Mth.m_14089_(angle), sn = Mth.m_14031_(angle);
        float[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (float[] k : corners) {
            // Standard 2D rotation of the corner; angle 0 leaves the square axis-aligned with the
            // camera.
            float x = k[0] * cs - k[1] * sn, y = k[0] * sn + k[1] * cs;
            Vec3 p = c.m_82549_(v.left.m_82490_(x * half)).m_82549_(v.up.m_82490_(y * half));
            b.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                    .m_7421_((k[0] + 1) * 0.5f, (1 - k[1]) * 0.5f)
                    .m_85950_(r, g, bl, Mth.m_14036_(a, 0, 1)).m_5752_();
        }
    }

    /**
     * Like billboard, but the square lies in the plane of axisA and axisB and the angle is in
     * degrees.
     */
    private static void flatQuad(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 axisA, Vec3 axisB,
                                 double half, double angle, float r, float g, float bl, float a) {
        double rad = Math.toRadians(angle);
        double[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (double[] k : corners) {
            double x = k[0] * Math.cos(rad) - k[1] * Math.sin(rad);
            double y = k[0] * Math.sin(rad) + k[1] * Math.cos(rad);
            Vec3 p = c.m_82549_(axisA.m_82490_(x * half)).m_82549_(axisB.m_82490_(y * half));
            b.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                    .m_7421_((float) (k[0] + 1) * 0.5f, (float) (k[1] + 1) * 0.5f)
                    .m_85950_(r, g, bl, a).m_5752_();
        }
    }

    /**
     * Builds a flat ring from seg quads, each spanning radius − width to radius + width.
     */
    private static void ringIn(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 axisA, Vec3 axisB,
                               double radius, double width, float r, float g, float bl, float a,
                               int seg, int gap) {
        for (int i = 0; i < seg; i++) {
            // With gap > 0, the first half of every gap segments is drawn and the rest skipped;
            // gap 0 draws all.
            if (gap > 0 && (i % gap) >= gap / 2) continue;
            double a0 = i * Math.PI * 2 / seg, a1 = (i + 1) * Math.PI * 2 / seg;
            Vec3 o0 = axisA.m_82490_(Math.cos(a0)).m_82549_(axisB.m_82490_(Math.sin(a0)));
            Vec3 o1 = axisA.m_82490_(Math.cos(a1)).m_82549_(axisB.m_82490_(Math.sin(a1)));
            Vec3 p0 = c.m_82549_(o0.m_82490_(radius - width)), p1 = c.m_82549_(o1.m_82490_(radius - width));
            Vec3 p2 = c.m_82549_(o1.m_82490_(radius + width)), p3 = c.m_82549_(o0.m_82490_(radius + width));
            b.m_252986_(m, (float) p0.f_82479_, (float) p0.f_82480_, (float) p0.f_82481_).m_85950_(r, g, bl, a).m_5752_();
            b.m_252986_(m, (float) p1.f_82479_, (float) p1.f_82480_, (float) p1.f_82481_).m_85950_(r, g, bl, a).m_5752_();
            b.m_252986_(m, (float) p2.f_82479_, (float) p2.f_82480_, (float) p2.f_82481_).m_85950_(r, g, bl, a).m_5752_();
            b.m_252986_(m, (float) p3.f_82479_, (float) p3.f_82480_, (float) p3.f_82481_).m_85950_(r, g, bl, a).m_5752_();
        }
    }

    /**
     * Draws a flat strip of half-width width from a to c, widened along d × normal.
     */
    private static void segment(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 c, Vec3 normal,
                                double width, float r, float g, float bl, float al) {
        Vec3 d = c.m_82546_(a);
        // A zero-length segment has no direction, so it is skipped.
        if (d.m_82556_() < 1e-8) return;
        Vec3 s = d.m_82537_(normal);
        // If the segment runs along normal the cross product vanishes, so a slightly tilted up
        // vector gives a usable side.
        if (s.m_82556_() < 1e-8) s = d.m_82537_(new Vec3(0, 1, 0.01));
        s = s.m_82541_().m_82490_(width);
        Vec3 p0 = a.m_82549_(s), p1 = c.m_82549_(s), p2 = c.m_82546_(s), p3 = a.m_82546_(s);
        b.m_252986_(m, (float) p0.f_82479_, (float) p0.f_82480_, (float) p0.f_82481_).m_85950_(r, g, bl, al).m_5752_();
        b.m_252986_(m, (float) p1.f_82479_, (float) p1.f_82480_, (float) p1.f_82481_).m_85950_(r, g, bl, al).m_5752_();
        b.m_252986_(m, (float) p2.f_82479_, (float) p2.f_82480_, (float) p2.f_82481_).m_85950_(r, g, bl, al).m_5752_();
        b.m_252986_(m, (float) p3.f_82479_, (float) p3.f_82480_, (float) p3.f_82481_).m_85950_(r, g, bl, al).m_5752_();
    }

    /**
     * Logging out drops the packet and both fixtures; the timestamps stay but are only compared
     * against later times.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        data = null;
        table = null;
        helm = null;
    }
}
