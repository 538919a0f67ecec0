package com.evsatec.client.space;

import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.space.voxel.VoxelAtlas;
import com.evsatec.client.space.voxel.VoxelMesh;
import com.evsatec.client.space.voxel.VoxelPlanets;
import com.evsatec.space.GalaxyPlanet;
import com.evsatec.space.PlanetStatus;
import com.evsatec.space.SpaceSettings;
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

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Draws space: the current universe's star and planets, the stars of
 * the other universes, and the charge and shot energy balls.
 *
 * Bodies beyond the clamp distance are pulled in to it and scaled down,
 * each in its own depth-range slice; nearer bodies draw at real size.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SpaceRenderer {

    private SpaceRenderer() {}

    /** A body staged for drawing this frame. */
    private record Body(
            // Null when the draw call represents the star itself.
            @Nullable GalaxyPlanet planet, Vec3 pos, float size, double dist) {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Space drawing needs a level and runs only in space or while piloting.
        if (mc.f_91073_ == null || !(ClientGalaxy.inSpace() || ShipControls.piloting())) return;

        // Star and planets after the sky.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            if (ClientGalaxy.hasData()) renderBodies(event, mc);
        // Charge and shot balls after the translucent blocks.
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                && (!SpaceFx.CHARGES.isEmpty() || !SpaceFx.SHOTS.isEmpty())) {
            renderEnergy(event, mc);
        }
    }

    /**
     * Pushes the fog far past the view distance (at least 256 blocks
     * out) so space has no fog.
     */
    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (!ClientGalaxy.inSpace() && !ShipControls.piloting()) return;
        // The fog distance is never under 256. With 256 the fog starts at 1024 and is full at
        // 1025, past anything drawn.
        float far = Math.max(256F, event.getFarPlaneDistance());
        event.setNearPlaneDistance(far * 4F);
        event.setFarPlaneDistance(far * 4F + 1F);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (!ClientGalaxy.inSpace() && !ShipControls.piloting()) return;
        event.setRed(0F);
        event.setGreen(0F);
        event.setBlue(0F);
    }

    private static void renderBodies(RenderLevelStageEvent event, Minecraft mc) {
        SpaceMeshes.ensure();

        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        PoseStack ps = event.getPoseStack();
        Matrix4f proj = event.getProjectionMatrix();

        // Bodies further than this are pulled in to it and scaled down.
        double clampDist = Math.max(40D, mc.f_91063_.m_172790_() * 0.72D);

        long now = System.currentTimeMillis();
        SpaceSettings s = ClientGalaxy.settings();

        int uni = universeAt(cam.f_82479_, cam.f_82480_, cam.f_82481_);
        // Universe 0 means none was found; drawStar treats null as home.
        Universe universe = uni == 0 ? null : Universe.of(uni);

        // The current universe's star is staged like a planet; the
        // other universes' stars are drawn separately below.
        List<Body> bodies = new ArrayList<>();
        Vec3 star = starPos(s, uni);
        // The star's dist is measured like a planet's, so it sorts and clamps together with them.
        bodies.add(new Body(null, star, starSize(s, uni), star.m_82554_(cam)));

        for (GalaxyPlanet p : ClientGalaxy.planets()) {
            // Only planets of the universe you are in.
            if (uni != 0 && p.info.universe != uni) continue;
            Vec3 pos = new Vec3(p.x, p.y, p.z);
            bodies.add(new Body(p, pos, p.size, pos.m_82554_(cam)));
        }
        // Furthest first.
        bodies.sort((a, b) -> Double.compare(b.dist, a.dist));

        // Screen-aligned axes for the billboards.
        Vector3f left = new Vector3f(camera.m_252775_());
        Vector3f up = new Vector3f(camera.m_253028_());

        // Focal length in pixels, for the on-screen size of bodies.
        double fov = Math.toRadians(
                Mth.m_14045_((Integer) mc.f_91066_.m_231837_().m_231551_(), 30, 110));
        // This is pixels per radian at the screen centre: 1080 and a 70° field give 1080 / (2·tan
        // 35°), about 771. The field is clamped to 30..110 degrees first.
        pxPerRad = mc.m_91268_().m_85442_() / (2D * Math.tan(fov / 2D));

        // Each body beyond the clamp distance gets its own depth-range
        // slice, furthest at the back, so clamped bodies still sort by
        // their real distance.
        int far = 0;
        // This must use the same test as the slice loop below, or the slices would no longer fill
        // exactly 0..1.
        for (Body b : bodies) if (b.dist > clampDist) far++;

        try {
            // Other universes' stars, behind everything else.
            if (uni != 0) drawOtherStars(s, uni, cam, clampDist, ps, left, up, now);

            int i = 0;
            for (Body b : bodies) {
                if (b.dist <= clampDist) continue;
                // Slice i of far covers 1-(i+1)/far to 1-i/far. With far = 4 the furthest body
                // gets 0.75..1, the next 0.5..0.75, and so on, so each nearer clamped body always
                // wins the depth test against the ones before it. The division cannot fail:
                // reaching this line means this body is beyond the clamp, so far is at least 1.
                double hi = 1D - (double) i / far;
                double lo = 1D - (double) (i + 1) / far;
                GL11.glDepthRange(lo, hi);

                // Position and size shrink by the same factor, so the angular size is kept. With
                // clampDist 100, a body of size 8 at 400 gives k = 0.25 and draws with size 2 at
                // distance 100. The pixel size is still taken from the real size and distance, so
                // the detail level does not change.
                double k = clampDist / b.dist;
                Vec3 rel = b.pos.m_82546_(cam).m_82490_(k);
                draw(b, rel, (float) (b.size * k), pixels(b.size, b.dist),
                        ps, proj, left, up, star, now, universe);
                i++;
            }

            // Clear depth so everything nearer draws in front of the
            // clamped bodies.
            if (far > 0) {
                // The slices store depth on a different scale than the full range, so those values
                // cannot be compared with what comes next. Clearing lets every in-range body draw
                // over the clamped ones. Depth writes must be on, or the clear leaves the depth
                // buffer untouched.
                GL11.glDepthRange(0D, 1D);
                RenderSystem.depthMask(true);
                RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
            }

            // In-range bodies last, at real size, on the full depth range.
            for (Body b : bodies) {
                if (b.dist > clampDist) continue;
                draw(b, b.pos.m_82546_(cam), b.size, pixels(b.size, b.dist),
                        ps, proj, left, up, star, now, universe);
            }
        } finally {
            // This runs even if a draw throws, so a slice's depth range never leaks into the rest
            // of the frame.
            GL11.glDepthRange(0D, 1D);
            VertexBuffer.m_85931_();
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            // Put back the render state the world expects.
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
        }
    }

    /**
     * The universe whose star is nearest to the given point, among the
     * enabled universes and home; 0 if there is none.
     */
    public static int universeAt(double x, double y, double z) {
        SpaceSettings s = ClientGalaxy.settings();
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (UniverseInfo u : s.universes) {
            // Home always takes part, even when it is not enabled, so there is a nearest universe
            // whenever home is listed.
            if (!u.enabled && u.number != Universe.HOME.number()) continue;
            double dx = u.starX - x, dy = u.starY - y, dz = u.starZ - z;
            // Squared distances order the same as real ones, so no square root is needed. On a tie
            // the earlier universe keeps the spot.
            double d = dx * dx + dy * dy + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = u.number;
            }
        }
        // This stays 0 when the list has no usable entry.
        return best;
    }

    private static Vec3 starPos(SpaceSettings s, int universe) {
        UniverseInfo u = universe == 0 ? null : s.universe(universe);
        // A missing or zero universe falls back to the settings' own star.
        return u == null
                ? new Vec3(s.starX, s.starY, s.starZ)
                : new Vec3(u.starX, u.starY, u.starZ);
    }

    private static float starSize(SpaceSettings s, int universe) {
        UniverseInfo u = universe == 0 ? null : s.universe(universe);
        return u == null ? s.starSize : u.starSize;
    }

    /** The running, time-smoothed sky tint (see {@link #skyTint}). */
    private static final float[] SKY_TINT = {1F, 1F, 1F};
    private static long skyTintAt;

    /**
     * The tint for the sky in space: white at home, a toned-down
     * universe colour elsewhere, eased towards over time.
     */
    static float[] skyTint(Vec3 cam) {
        int uni = universeAt(cam.f_82479_, cam.f_82480_, cam.f_82481_);
        float tr = 1F, tg = 1F, tb = 1F;
        if (uni != 0 && uni != Universe.HOME.number()) {
            int c = Universe.of(uni).color();
            // Each channel keeps at least 40% brightness: pure red gives 1, 0.4, 0.4.
            tr = 0.4F + 0.6F * red(c);
            tg = 0.4F + 0.6F * green(c);
            tb = 0.4F + 0.6F * blue(c);
        }
        // Ease toward the target so a universe change fades in.
        long now = System.currentTimeMillis();
        // On the first call dt is 10 s, so the tint starts at its target instead of fading in from
        // white. Gaps are capped at 10 s.
        float dt = skyTintAt == 0L
                ? 10F : Mth.m_14036_((now - skyTintAt) / 1000F, 0F, 10F);
        skyTintAt = now;
        // Frame-rate independent exponential fade.
        float k = 1F - (float) Math.exp(-dt * 2.5F);
        SKY_TINT[0] += (tr - SKY_TINT[0]) * k;
        SKY_TINT[1] += (tg - SKY_TINT[1]) * k;
        SKY_TINT[2] += (tb - SKY_TINT[2]) * k;
        // This returns the shared static array, which changes on the next call. Callers read it,
        // and don't keep or modify it.
        return SKY_TINT;
    }

    /**
     * Every enabled universe but the one you are in shows as a glowing
     * point in the direction of its star, placed just inside the clamp
     * distance, with a minimum angular size.
     */
    private static void drawOtherStars(SpaceSettings s, int current, Vec3 cam,
                                       double clampDist, PoseStack ps,
                                       Vector3f left, Vector3f up, long now) {
        List<UniverseInfo> others = new ArrayList<>();
        for (UniverseInfo u : s.universes) {
            if (u.enabled && u.number != current) others.add(u);
        }
        if (others.isEmpty()) return;

        Matrix4f m = ps.m_85850_().m_252922_();
        // Just inside the clamp distance.
        double place = clampDist * 0.96;

        // Three additive layers: a faint wide bloom, the core, and a
        // bright pale centre.
        beginAdditive(SpaceTextures.GLOW);
        try {
            BufferBuilder b = quads();
            for (UniverseInfo u : others) {
                Vec3 d = new Vec3(u.starX - cam.f_82479_, u.starY - cam.f_82480_,
                        u.starZ - cam.f_82481_);
                double dist = d.m_82553_();
                // This avoids dividing by a near-zero distance when the camera is at the star.
                if (dist < 1.0D) continue;

                // The star's angular size, but never smaller than a
                // minimum, at the placed distance.
                Vec3 rel = d.m_82490_(place / dist);
                // The angle is in radians and never below 0.0035. A star of size 50 at 100000
                // gives 0.0011, so 0.0035 is used. With place 177 that gives a half-size of about
                // 0.62.
                float ang = (float) Math.max(u.starSize * 2.2D / dist, 0.0035D);
                float half = (float) (place * ang);

                int c = Universe.of(u.number).starColor();
                int vivid = saturate(c, 1.7F);
                // A slow, slight shimmer, phased per universe.
                float tw = 0.85F + 0.15F * (float) Math.sin(
                        now / 650.0 + u.number * 1.7F);
                billboard(b, m, rel, left, up, half * 5.0F, 0F,
                        red(vivid), green(vivid), blue(vivid), 0.28F * tw);
                billboard(b, m, rel, left, up, half * 2.0F, 0F,
                        red(vivid), green(vivid), blue(vivid), 0.55F * tw);
                // Centre in its own colour, paled.
                billboard(b, m, rel, left, up, half, 0F,
                        0.5F + 0.5F * red(c), 0.5F + 0.5F * green(c),
                        0.5F + 0.5F * blue(c), 0.95F);
            }
            BufferUploader.m_231202_(b.m_231175_());
        } finally {
            endAdditive();
        }
    }

    /** Scales the colour's distance from its gray by {@code k}. */
    static int saturate(int rgb, float k) {
        float r = red(rgb), g = green(rgb), b = blue(rgb);
        // The gray stays put and the channels move away from it by k, clamped to 0..1. 0x8040C0 at
        // k = 2 comes out at about 0x8000FF.
        float gray = (r + g + b) / 3F;
        r = Mth.m_14036_(gray + (r - gray) * k, 0F, 1F);
        g = Mth.m_14036_(gray + (g - gray) * k, 0F, 1F);
        b = Mth.m_14036_(gray + (b - gray) * k, 0F, 1F);
        // Each channel is truncated, not rounded.
        return (int) (r * 255) << 16 | (int) (g * 255) << 8 | (int) (b * 255);
    }

    /** Focal length in pixels; set each frame in renderBodies. */
    private static double pxPerRad = 600D;

    /**
     * The on-screen size, in pixels, of a body of world-size
     * {@code size} at {@code dist}.
     */
    private static float pixels(float size, double dist) {
        // At or under 0.001 the division is skipped and the body counts as huge, so a body at the
        // camera always gets full detail.
        return dist <= 1e-3 ? 1e6F : (float) (size / dist * pxPerRad);
    }

    private static void draw(Body b, Vec3 rel, float size, float px, PoseStack ps,
                             Matrix4f proj, Vector3f left, Vector3f up, Vec3 star,
                             long now, @Nullable Universe universe) {
        if (b.planet == null) {
            drawStar(rel, size, ps, proj, left, up, now, universe);
            return;
        }
        GalaxyPlanet p = b.planet;
        SpaceFx.Blast blast = SpaceFx.blast(p.id());
        // Negative -> not exploding.
        float boom = blast != null ? blast.exploded(now) : -1F;

        Vec3 lightDir = star.m_82546_(b.pos);
        if (boom >= 0F) {
            drawExplosion(p, blast, boom, rel, size, ps, proj, left, up, lightDir, now);
            return;
        }
        // A destroyed planet whose blast never had an impact time shows only as debris. One with
        // an impact time goes on to drawPlanet.
        if (p.info.status == PlanetStatus.DESTROYED
                && (blast == null || blast.impactMs < 0)) {
            // A destroyed planet shows as debris.
            drawDebris(rel, size, 1F, ps, proj, left, up,
                    lightDir, now, false);
            return;
        }
        // The pulse runs from 0.1 to 1.0, so it never reaches 0. The later checks for unstable > 0
        // therefore test the state, not the brightness.
        float unstable = p.info.isUnstable(ClientGalaxy.serverNow())
                ? 0.55F + 0.45F * (float) Math.sin(now / 320.0) : 0F;
        float crack = blast != null ? blast.crack(now) : 0F;
        drawPlanet(p, crack, unstable, rel, size, px, ps, proj, left, up,
                lightDir, now);
    }

    /**
     * A normal or cracking planet: the voxel surface or the texture,
     * then clouds, night side, glows, cracks, ring and halos.
     */
    private static void drawPlanet(GalaxyPlanet p, float crack, float unstable,
                                   Vec3 rel, float size, float px, PoseStack ps,
                                   Matrix4f proj, Vector3f left, Vector3f up,
                                   Vec3 lightDir, long now) {
        SpaceClientConfig cfg = SpaceClientConfig.get();
        // Small on-screen bodies use the low-detail meshes; tiny ones
        // also skip the extra layers. A cracking planet always gets
        // full detail.
        boolean low = px < 40F && crack <= 0F;
        boolean tiny = px < 5F && crack <= 0F;
        VertexBuffer sphere = SpaceMeshes.sphere(low);
        VertexBuffer shade = SpaceMeshes.shade(low);
        // If either mesh is missing, nothing is drawn for this planet this frame.
        if (sphere == null || shade == null) return;
        VoxelMesh cubic = cfg.cubic() ? VoxelPlanets.forWorld(p, px) : null;
        // Outer radius of the voxel mesh; the shells above the surface
        // scale with it.
        float shell = cubic != null ? cubic.outer() : 1F;

        // A cracking planet swells and shakes.
        float swell = 1F + 0.12F * crack * crack;
        float r = size * swell;
        Vec3 at = rel;
        if (crack > 0F) {
            // The shake amplitude is 0.6% of the size times crack. The unstable shiver below is a
            // fixed 0.15%.
            double j = size * 0.006D * crack;
            at = rel.m_82520_(Math.sin(now * 0.091D) * j,
                    Math.sin(now * 0.117D + 1D) * j,
                    Math.cos(now * 0.083D) * j);
        } else if (unstable > 0F) {
            // A critical body shivers before it breaks.
            double j = size * 0.0015D;
            at = rel.m_82520_(Math.sin(now * 0.071D) * j,
                    Math.sin(now * 0.097D + 2D) * j,
                    Math.cos(now * 0.063D) * j);
        }
        // Spin in degrees; p.spin is turns per minute.
        float spin = (float) (now / 60000D * p.spin * 360D % 360D);

        // Each universe tints its planets.
        int tone = Universe.of(p.info.universe).tone();
        float tr = red(tone), tg = green(tone), tb = blue(tone);

        ps.m_85836_();
        try {
            ps.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();

            // Surface: the voxel mesh when cubic planets are on,
            // otherwise the textured sphere.
            Matrix4f surface = null;
            if (cubic != null) {
                surface = drawCubicSurface(cubic, ps, proj, p.tilt, spin, r,
                        lightDir, tr, tg, tb);
            } else {
                RenderSystem.disableCull();
                RenderSystem.setShader(GameRenderer::m_172820_);
                RenderSystem.setShaderTexture(0, SpaceTextures.planet(p.texture));
                RenderSystem.setShaderColor(tr, tg, tb, 1F);
                drawSpun(sphere, ps, proj, p.tilt, spin, r);
                RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            }

            // Clouds: a translucent shell spinning faster than the
            // surface.
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172820_);
            RenderSystem.enableBlend();
            // From here on the shells are translucent. They test depth against the surface but
            // write none, so they don't cut each other.
            RenderSystem.depthMask(false);
            ResourceLocation clouds = SpaceTextures.clouds(p.clouds);
            if (clouds != null && cfg.clouds && !tiny) {
                int cc = p.info.type != null
                        ? p.info.type.cloudColor() : 0xFFFFFF;
                RenderSystem.defaultBlendFunc();
                RenderSystem.setShaderTexture(0, clouds);
                RenderSystem.setShaderColor(red(cc), green(cc), blue(cc), 0.92F);
                drawSpun(sphere, ps, proj, p.tilt, spin * 2.3F + 40F,
                        r * (cubic != null ? 1.06F : 1.012F));
            }

            // Night side: the shade shell turned towards the star.
            ps.m_85836_();
            try {
                // This sits just outside the surface; a cubic planet already scales by shell, so
                // it needs less margin.
                float night = r * shell * (cubic != null ? 1.012F : 1.02F);
                ps.m_252781_(towards(lightDir));
                ps.m_85841_(night, night, night);
                RenderSystem.defaultBlendFunc();
                RenderSystem.setShader(GameRenderer::m_172811_);
                RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
                shade.m_85921_();
                shade.m_253207_(ps.m_85850_().m_252922_(), proj, RenderSystem.getShader());
            } finally {
                ps.m_85849_();
            }

            RenderSystem.setShader(GameRenderer::m_172820_);

            if (cubic != null) {
                // The voxel glow draws opaque and depth-tested, with
                // the surface's matrix.
                if (cubic.hasGlow() && surface != null && !tiny) {
                    // The voxel glow needs depth writes and no blending. The state is put back
                    // afterwards for the translucent layers that follow.
                    RenderSystem.disableBlend();
                    RenderSystem.depthMask(true);
                    RenderSystem.enableCull();
                    VoxelAtlas.bind();
                    cubic.drawGlow(surface, proj,
                            tr, tg, tb, 1F);
                    VertexBuffer.m_85931_();
                    RenderSystem.disableCull();
                    RenderSystem.enableBlend();
                    RenderSystem.depthMask(false);
                }
            } else {
                // Lava: an additive glow layer over the surface.
                ResourceLocation lava = SpaceTextures.lava(p.texture);
                if (lava != null && cfg.lavaGlow && !tiny) {
                    RenderSystem.blendFunc(
                            GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE);
                    RenderSystem.setShaderTexture(0, lava);
                    RenderSystem.setShaderColor(1F, 1F, 1F, 0.9F);
                    drawSpun(sphere, ps, proj, p.tilt, spin,
                            r * 1.006F);
                }
            }

            // Radius of the crack layer, just above the surface.
            float cracks = r * shell * (cubic != null ? 1.01F : 1.008F);

            // Critical instability: glowing cracks.
            if (unstable > 0F && crack <= 0F && !tiny) {
                RenderSystem.blendFunc(
                        GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE);
                RenderSystem.setShaderTexture(0, SpaceTextures.CRACKS);
                RenderSystem.setShaderColor(1F, 0.3F, 0.12F,
                        0.4F + 0.4F * unstable);
                drawSpun(sphere, ps, proj, p.tilt, spin, cracks);
            }

            // Cracking: cracks growing brighter and hotter.
            if (crack > 0F) {
                RenderSystem.blendFunc(
                        GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE);
                RenderSystem.setShaderTexture(0, SpaceTextures.CRACKS);
                RenderSystem.setShaderColor(1F, 0.72F + 0.25F * crack,
                        0.35F + 0.5F * crack,
                        Math.min(1F, crack * 1.6F));
                drawSpun(sphere, ps, proj, p.tilt, spin, cracks);
            }

            // Ring, tilted with the planet.
            VertexBuffer ring = SpaceMeshes.ring();
            if (p.ring && cfg.rings && ring != null && !tiny) {
                RenderSystem.defaultBlendFunc();
                RenderSystem.setShaderTexture(0, SpaceTextures.RING);
                int rc = lighten(p.color, 0.55F);
                RenderSystem.setShaderColor(red(rc), green(rc), blue(rc), 0.85F);

                ps.m_85836_();
                try {
                    ps.m_252781_(Axis.f_252403_.m_252977_(p.tilt));
                    ps.m_252781_(Axis.f_252529_.m_252977_(14F));
                    ps.m_85841_(r, r, r);
                    ring.m_85921_();
                    ring.m_253207_(ps.m_85850_().m_252922_(), proj, RenderSystem.getShader());
                } finally {
                    ps.m_85849_();
                }
            }
        } finally {
            // This pop closes the planet's push. Halos and glows after it use the unmoved matrix
            // and place themselves at at.
            ps.m_85849_();
        }

        VertexBuffer.m_85931_();
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        Matrix4f m = ps.m_85850_().m_252922_();
        // The halos go around the outer shell, not the base radius, so they clear a cubic surface.
        float rr = r * shell;
        // Atmosphere halo, lit from the star.
        if (cfg.atmosphere && !tiny) {
            halo(m, at, rr, p.atmosphere, lightDir, left, up, 1F);
        }

        // Invasion: a pulsing red halo.
        if (p.info.invading) {
            float pulse = 0.5F + 0.5F * (float) Math.sin(now / 260.0);
            int col = 0xFF3A3A;
            halo(m, at, rr * 1.03F, col, null, left, up, 0.35F + 0.4F * pulse);
        }

        if (unstable > 0F && crack <= 0F) {
            // Unstable: a burning rim and an orange glow.
            halo(m, at, rr * 1.05F, 0xFF3410, null, left, up, 0.35F + 0.5F * unstable);
            beginAdditive(SpaceTextures.GLOW);
            BufferBuilder b = quads();
            billboard(b, m, at, left, up, rr * 1.7F, 0F, 1F, 0.3F, 0.1F,
                    0.12F + 0.18F * unstable);
            BufferUploader.m_231202_(b.m_231175_());
            endAdditive();
        }

        // Crack glow around the body.
        if (crack > 0F) {
            beginAdditive(SpaceTextures.GLOW);
            BufferBuilder b = quads();
            billboard(b, m, at, left, up, rr * (1.3F + 1.6F * crack), 0F,
                    1F, 0.6F + 0.3F * crack, 0.3F + 0.5F * crack, 0.75F * crack);
            BufferUploader.m_231202_(b.m_231175_());
            endAdditive();
        }
    }

    /**
     * Draws the voxel surface, tilted, spun and lit from the star, and
     * returns the model matrix it used.
     */
    private static Matrix4f drawCubicSurface(VoxelMesh mesh, PoseStack ps,
                                             Matrix4f proj, float tilt,
                                             float spin, float r, Vec3 lightDir,
                                             float tr, float tg, float tb) {
        Matrix4f m;
        ps.m_85836_();
        try {
            ps.m_252781_(Axis.f_252403_.m_252977_(tilt));
            ps.m_252781_(Axis.f_252436_.m_252977_(spin));
            ps.m_85841_(r, r, r);
            // This is a copy, because the pose entry is popped before the matrix is used and
            // returned. The glow pass reuses it so it lines up with the surface.
            m = new Matrix4f(ps.m_85850_().m_252922_());
        } finally {
            ps.m_85849_();
        }
        // The same tilt and spin as the matrix but without the scale, so the lighting turns with
        // the mesh.
        Quaternionf rot = Axis.f_252403_.m_252977_(tilt)
                .mul(Axis.f_252436_.m_252977_(spin));
        Vector3f light = new Vector3f((float) lightDir.f_82479_, (float) lightDir.f_82480_,
                (float) lightDir.f_82481_);
        // Falls back to +X when there is no light direction.
        if (light.lengthSquared() > 1e-6F) light.normalize();
        else light.set(1F, 0F, 0F);
        RenderSystem.enableCull();
        RenderSystem.setShader(GameRenderer::m_172820_);
        VoxelAtlas.bind();
        mesh.drawLit(m, proj, rot, light, tr, tg, tb, 1F, 0.62F, 0.38F, 0.32F);
        VertexBuffer.m_85931_();
        return m;
    }

    /** Draws a unit mesh tilted, spun and scaled. */
    private static void drawSpun(VertexBuffer vb, PoseStack ps, Matrix4f proj,
                                 float tilt, float spin, float scale) {
        ps.m_85836_();
        try {
            ps.m_252781_(Axis.f_252403_.m_252977_(tilt));
            ps.m_252781_(Axis.f_252436_.m_252977_(spin));
            ps.m_85841_(scale, scale, scale);
            vb.m_85921_();
            vb.m_253207_(ps.m_85850_().m_252922_(), proj, RenderSystem.getShader());
        } finally {
            ps.m_85849_();
        }
    }

    /** The rotation taking +X onto the given direction. */
    private static Quaternionf towards(Vec3 dir) {
        Vector3f d = new Vector3f((float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_);
        // A near-zero direction gives no rotation, not NaN.
        if (d.lengthSquared() < 1e-6F) return new Quaternionf();
        d.normalize();
        return new Quaternionf().rotationTo(1F, 0F, 0F, d.x(), d.y(), d.z());
    }

    /**
     * The star: a slowly spinning textured sphere with glow and
     * rotating corona billboards. Foreign suns take their universe's
     * star colour.
     */
    private static void drawStar(Vec3 rel, float size, PoseStack ps, Matrix4f proj,
                                 Vector3f left, Vector3f up, long now,
                                 @Nullable Universe universe) {
        VertexBuffer sphere = SpaceMeshes.sphere();
        if (sphere == null) return;

        // Untinted for home; a foreign sun takes its own star colour.
        boolean home = universe == null || universe.isHome();
        int sc = home ? 0xFFFFFF : universe.starColor();

        ps.m_85836_();
        try {
            ps.m_85837_(rel.f_82479_, rel.f_82480_, rel.f_82481_);
            RenderSystem.disableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();

            RenderSystem.setShader(GameRenderer::m_172820_);
            RenderSystem.setShaderTexture(0,
                    home ? SpaceTextures.STAR : SpaceTextures.STAR_GRAY);
            RenderSystem.setShaderColor(red(sc), green(sc), blue(sc), 1F);
            // The star sits at a fixed tilt of 7° and spins 0.6° per second.
            drawSpun(sphere, ps, proj, 7F, (float) ((now / 1000D) * 0.6D % 360D), size);
        } finally {
            ps.m_85849_();
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        }
        VertexBuffer.m_85931_();

        Matrix4f m = ps.m_85850_().m_252922_();
        // Slow corona rotation, in radians.
        float rot = (float) ((now / 1000D) * 0.05D % (Math.PI * 2));
        beginAdditive(SpaceTextures.GLOW);
        try {
            BufferBuilder b = quads();
            if (home) {
                billboard(b, m, rel, left, up, size * 2.3F, 0F, 1F, 0.88F, 0.6F, 0.95F);
                billboard(b, m, rel, left, up, size * 5.0F, 0F, 1F, 0.62F, 0.3F, 0.35F);
            } else {
                // Foreign star: a pale core in its own hue and a wide
                // saturated bloom.
                int vivid = saturate(sc, 1.8F);
                billboard(b, m, rel, left, up, size * 2.3F, 0F,
                        0.25F + 0.75F * red(sc), 0.25F + 0.75F * green(sc),
                        0.25F + 0.75F * blue(sc), 0.95F);
                billboard(b, m, rel, left, up, size * 5.0F, 0F,
                        red(vivid), green(vivid), blue(vivid), 0.35F);
            }
            BufferUploader.m_231202_(b.m_231175_());

            // Two corona layers turning in opposite directions at
            // different speeds.
            RenderSystem.setShaderTexture(0, SpaceTextures.CORONA);
            b = quads();
            if (home) {
                billboard(b, m, rel, left, up, size * 3.4F, rot, 1F, 0.82F, 0.5F, 0.6F);
                billboard(b, m, rel, left, up, size * 2.8F, -rot * 1.7F, 1F, 0.95F, 0.75F, 0.35F);
            } else {
                int vivid = saturate(sc, 1.4F);
                billboard(b, m, rel, left, up, size * 3.4F, rot,
                        red(vivid), green(vivid), blue(vivid), 0.6F);
                billboard(b, m, rel, left, up, size * 2.8F, -rot * 1.7F,
                        0.5F + 0.5F * red(sc), 0.5F + 0.5F * green(sc),
                        0.5F + 0.5F * blue(sc), 0.35F);
            }
            BufferUploader.m_231202_(b.m_231175_());
        } finally {
            endAdditive();
        }
    }

    /**
     * The debris of a destroyed planet, turned towards the star and
     * slowly tumbling, with a faint orange glow unless it is still
     * exploding.
     */
    private static void drawDebris(Vec3 rel, float size, float scale, PoseStack ps,
                                   Matrix4f proj, Vector3f left, Vector3f up,
                                   Vec3 lightDir, long now, boolean exploding) {
        VertexBuffer debris = SpaceMeshes.debris();
        if (debris == null) return;
        ps.m_85836_();
        try {
            ps.m_85837_(rel.f_82479_, rel.f_82480_, rel.f_82481_);
            ps.m_252781_(towards(lightDir));
            // The debris tumbles 1.5° per second.
            ps.m_252781_(Axis.f_252529_.m_252977_((float) ((now / 1000D) * 1.5D % 360D)));
            float s = size * scale;
            ps.m_85841_(s, s, s);

            RenderSystem.disableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();

            RenderSystem.setShader(GameRenderer::m_172811_);
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            debris.m_85921_();
            debris.m_253207_(ps.m_85850_().m_252922_(), proj, RenderSystem.getShader());
        } finally {
            ps.m_85849_();
        }
        VertexBuffer.m_85931_();
        // Slow pulsing orange glow.
        if (!exploding) {
            Matrix4f m = ps.m_85850_().m_252922_();
            float pulse = 0.85F + 0.15F * (float) Math.sin(now / 900.0);
            beginAdditive(SpaceTextures.GLOW);
            BufferBuilder b = quads();
            billboard(b, m, rel, left, up, size * 1.5F, 0F, 1F, 0.42F, 0.15F, 0.16F * pulse);
            billboard(b, m, rel, left, up, size * 0.45F, 0F, 1F, 0.7F, 0.35F, 0.22F * pulse);
            BufferUploader.m_231202_(b.m_231175_());
            endAdditive();
        }
    }

    /**
     * An exploding planet at progress {@code t}: growing debris,
     * expanding shock rings, a flash and a fading fireball.
     */
    private static void drawExplosion(GalaxyPlanet p, SpaceFx.Blast blast, float t,
                                      Vec3 rel, float size, PoseStack ps,
                                      Matrix4f proj, Vector3f left, Vector3f up,
                                      Vec3 lightDir, long now) {
        // The debris grows from a quarter to full size, easing out.
        float eased = 1F - (1F - t) * (1F - t) * (1F - t);
        drawDebris(rel, size, 0.25F + 0.75F * eased, ps, proj, left, up,
                lightDir, now, true);

        // Three staggered shock rings, each expanding and fading.
        VertexBuffer wave = SpaceMeshes.wave();
        if (wave != null) {
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);
            // Per ring: angle, start delay, strength.
            float[][] rings = {{0F, 0F, 1F}, {28F, 0.06F, 0.8F}, {-52F, 0.14F, 0.6F}};
            for (float[] ring : rings) {
                // Each ring's own progress starts after its delay and still ends at t = 1. Ring
                // two at t = 0.53 has tt = 0.5, radius size·12.35 and alpha about 0.27.
                float tt = Mth.m_14036_((t - ring[1]) / (1F - ring[1]), 0F, 1F);
                // Rings not yet started or already finished are skipped.
                if (tt <= 0F || tt >= 1F) continue;
                float e = 1F - (1F - tt) * (1F - tt);
                float radius = size * (1.1F + 15F * e);
                float alpha = (float) Math.pow(1F - tt, 1.4D) * 0.9F * ring[2];
                ps.m_85836_();
                try {
                    ps.m_85837_(rel.f_82479_, rel.f_82480_, rel.f_82481_);
                    ps.m_252781_(Axis.f_252529_.m_252977_(ring[0]));
                    ps.m_85841_(radius, radius, radius);
                    RenderSystem.setShaderColor(1F, 0.78F, 0.5F, alpha);
                    wave.m_85921_();
                    wave.m_253207_(ps.m_85850_().m_252922_(), proj,
                            RenderSystem.getShader());
                } finally {
                    ps.m_85849_();
                }
            }
            VertexBuffer.m_85931_();
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
        }

        Matrix4f m = ps.m_85850_().m_252922_();
        beginAdditive(SpaceTextures.GLOW);
        BufferBuilder b = quads();
        // White-hot flash in the opening frames.
        float flash = Mth.m_14036_(1F - t * 4F, 0F, 1F);
        if (flash > 0F) {
            billboard(b, m, rel, left, up, size * (3F + 9F * t), 0F,
                    1F, 1F, 1F, flash);
        }
        // Fireball: billows fast, then cools through orange to red
        // and burns out.
        float fire = (float) Math.pow(1F - t, 1.5D);
        billboard(b, m, rel, left, up, size * (1.4F + 2.6F * (float) Math.sqrt(t)), 0F,
                1F, 0.55F + 0.3F * fire, 0.2F + 0.3F * fire, fire * 0.9F);
        billboard(b, m, rel, left, up, size * (0.8F + 1.2F * t), 0F,
                1F, 0.9F, 0.7F, fire * 0.8F);
        BufferUploader.m_231202_(b.m_231175_());
        endAdditive();
    }

    /**
     * An additive halo around a body of radius {@code r} at {@code c}.
     * With {@code lightDir} a second, lit layer is rotated towards the
     * light. Skipped when the camera is inside the halo.
     */
    private static void halo(Matrix4f m, Vec3 c, float r, int rgb,
                             @Nullable Vec3 lightDir, Vector3f left, Vector3f up,
                             float strength) {
        double dist = c.m_82553_();
        // Inside 1.05·r the camera is within the halo, and the billboard would fill the view.
        if (dist < r * 1.05D) return;

        // Pull the billboard towards the camera and size it to the
        // body's silhouette at that depth.
        Vec3 view = c.m_82490_(1D / dist);
        double into = r * 0.9D;
        Vec3 centre = c.m_82546_(view.m_82490_(into));
        // The billboard is moved 0.9·r towards the camera and shrunk by the same ratio, so it
        // keeps the silhouette's angular size. r = 10 at 100 gives a centre at 91 and a half-size
        // of 11.1.
        float half = (float) (r * 1.22D * (dist - into) / dist);

        float crescent = 0F;
        float halfTint = 0.9F;
        float litAngle = 0F;
        if (lightDir != null) {
            Vec3 l = lightDir.m_82541_();
            // Light direction projected onto the screen axes.
            double sx = l.f_82479_ * left.x() + l.f_82480_ * left.y() + l.f_82481_ * left.z();
            double sy = l.f_82479_ * up.x() + l.f_82480_ * up.y() + l.f_82481_ * up.z();
            double dawn = Math.sqrt(sx * sx + sy * sy);

            // The lit layer is strongest when the light comes from the
            // side; the uniform layer grows when the light is behind
            // the body.
            double mu = Math.max(0D, l.m_82526_(view));
            // The crescent fades to 0 as the light lines up with the view axis and is strongest
            // when the light comes from the side.
            crescent = (float) (0.85D * dawn);
            halfTint = (float) (0.2D + 0.6D * mu);
            litAngle = (float) Math.atan2(sy, sx);
        }
        float cr = red(rgb), cg = green(rgb), cb = blue(rgb);
        beginAdditive(SpaceTextures.HALO);
        BufferBuilder b = quads();
        billboard(b, m, centre, left, up, half, 0F,
                cr, cg, cb, Math.min(1F, halfTint * strength));
        BufferUploader.m_231202_(b.m_231175_());

        // The lit side, rotated towards the light.
        if (crescent > 0.01F) {
            RenderSystem.setShaderTexture(0, SpaceTextures.HALO_LIT);
            b = quads();
            // The lit texture is turned so its bright side faces the star on screen.
            billboard(b, m, centre, left, up, half, litAngle,
                    cr, cg, cb, Math.min(1F, crescent * strength));
            BufferUploader.m_231202_(b.m_231175_());
        }
        endAdditive();
    }

    // -------- energy: charges and shots ------------------------------

    private static void renderEnergy(RenderLevelStageEvent event, Minecraft mc) {
        SpaceMeshes.ensure();
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        PoseStack ps = event.getPoseStack();
        Matrix4f proj = event.getProjectionMatrix();
        Vector3f left = new Vector3f(camera.m_252775_());
        Vector3f up = new Vector3f(camera.m_253028_());
        // The same clamp distance the bodies use.
        double clampDist = Math.max(40D, mc.f_91063_.m_172790_() * 0.72D);
        long now = System.currentTimeMillis();
        float pt = event.getPartialTick();
        // This is the world radius of a full ball before clamping.
        float r0 = 4.6F;

        try {
            // Charging balls.
            for (SpaceFx.ChargeVis c : SpaceFx.CHARGES.values()) {
                Vec3 pos = SpaceFx.spherePos(mc, c, pt);
                float r = SpaceFx.sphereRadius(c, now);
                energyBall(pos.m_82546_(cam), r, ps, proj, left, up, now,
                        clampDist, c.ready ? 1F : SpaceFx.chargeProgress(c, now));
            }
            // Shots: the main ball with a few shrinking trail balls
            // behind it.
            for (SpaceFx.ShotVis s : SpaceFx.SHOTS) {
                float t = Mth.m_14036_((float) (now - s.startMs) / s.flightMs, 0F, 1F);
                // The balls go oldest first, so the main ball draws last and on top.
                for (int i = 3; i >= 0; i--) {
                    // Each trail ball lags 0.025 of the flight behind the next and is held at the
                    // start.
                    float tt = Math.max(0F, t - i * 0.025F);
                    Vec3 pos = SpaceFx.shotPos(s, tt);
                    // The trail radii are 0.58, 0.46 and 0.34 of r0.
                    float r = r0 * (i == 0 ? 1F : 0.7F - i * 0.12F);
                    energyBall(pos.m_82546_(cam), r, ps, proj, left, up, now,
                            clampDist, i == 0 ? 1F : 0.35F / i);
                }
            }
        } finally {
            VertexBuffer.m_85931_();
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
        }
    }

    /**
     * One energy ball: a spinning core sphere above half power, glow
     * billboards and a rotating corona, all scaled by {@code power}.
     * Beyond {@code clampDist} it is pulled in and scaled down.
     */
    private static void energyBall(Vec3 rel, float r, PoseStack ps, Matrix4f proj,
                                   Vector3f left, Vector3f up, long now,
                                   double clampDist, float power) {
        double d = rel.m_82553_();
        if (d > clampDist) {
            // This is the same pull-in as clamped bodies: position and radius shrink together.
            double k = clampDist / d;
            rel = rel.m_82490_(k);
            r = (float) (r * k);
        }

        VertexBuffer sphere = SpaceMeshes.sphere();
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();

        // The core sphere only above half power.
        if (sphere != null && power > 0.5F) {
            RenderSystem.setShader(GameRenderer::m_172820_);
            RenderSystem.setShaderTexture(0, SpaceTextures.STAR);
            RenderSystem.setShaderColor(1F, 0.55F, 0.22F, 0.75F * power);
            ps.m_85836_();
            try {
                ps.m_85837_(rel.f_82479_, rel.f_82480_, rel.f_82481_);
                drawSpun(sphere, ps, proj, 20F,
                        (float) ((now / 1000D) * 90D % 360D), r * 0.92F);
            } finally {
                ps.m_85849_();
            }
            VertexBuffer.m_85931_();
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        }

        Matrix4f m = ps.m_85850_().m_252922_();
        // Quick wavering of the outer glow.
        float pulse = 1F + 0.06F * (float) Math.sin(now / 55.0);
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, SpaceTextures.GLOW);
        BufferBuilder b = quads();
        billboard(b, m, rel, left, up, r * 2.9F * pulse, 0F, 1F, 0.42F, 0.12F, 0.55F * power);
        billboard(b, m, rel, left, up, r * 1.75F * pulse, 0F, 1F, 0.72F, 0.32F, 0.85F * power);
        billboard(b, m, rel, left, up, r * 0.95F, 0F, 1F, 0.97F, 0.85F, 1F * power);
        BufferUploader.m_231202_(b.m_231175_());

        RenderSystem.setShaderTexture(0, SpaceTextures.CORONA);
        b = quads();
        billboard(b, m, rel, left, up, r * 2.2F, (float) ((now / 1000D) * 1.3D % (Math.PI * 2)),
                1F, 0.8F, 0.4F, 0.5F * power);
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.defaultBlendFunc();
    }

    // -------- shared GL/quad helpers ---------------------------------

    private static void beginAdditive(ResourceLocation texture) {
        // Additive blending with no depth writes: the glows hide behind opaque geometry but never
        // behind each other.
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        RenderSystem.depthMask(false);
        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
    }

    /**
     * Blending stays on after this; code that draws opaque afterwards disables it itself.
     */
    private static void endAdditive() {
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
    }

    private static BufferBuilder quads() {
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        return b;
    }

    /**
     * A camera-facing quad of half-size {@code half} centred at
     * {@code c}, rolled by {@code angle} radians, with the given tint.
     */
    static void billboard(BufferBuilder b, Matrix4f m, Vec3 c, Vector3f left,
                                  Vector3f up, float half, float angle,
                                  float r, float g, float blue, float alpha) {
        float cs = Mth.m_14089_(angle);
        float sn = Mth.m_14031_(angle);
        float[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (float[] cn : corners) {
            // The corner is rolled in screen space before it is spread along the left and up axes.
            float x = cn[0] * cs - cn[1] * sn;
            float y = cn[0] * sn + cn[1] * cs;
            float px = (float) c.f_82479_ + (left.x() * x + up.x() * y) * half;
            float py = (float) c.f_82480_ + (left.y() * x + up.y() * y) * half;
            float pz = (float) c.f_82481_ + (left.z() * x + up.z() * y) * half;
            b.m_252986_(m, px, py, pz)
                    .m_7421_((cn[0] + 1) * 0.5F, (1 - cn[1]) * 0.5F)
                    .m_85950_(r, g, blue, Mth.m_14036_(alpha, 0F, 1F))
                    .m_5752_();
        }
    }

    static float red(int rgb) {
        // The bits above the low 24 are ignored.
        return ((rgb >> 16) & 0xFF) / 255F;
    }

    static float green(int rgb) {
        return ((rgb >> 8) & 0xFF) / 255F;
    }

    static float blue(int rgb) {
        return (rgb & 0xFF) / 255F;
    }

    static int lighten(int rgb, float k) {
        // Each channel moves towards 255 by k and is truncated. 0x204060 at 0.5 gives 0x8F9FAF.
        int r = (int) (((rgb >> 16) & 0xFF) + (255 - ((rgb >> 16) & 0xFF)) * k);
        int g = (int) (((rgb >> 8) & 0xFF) + (255 - ((rgb >> 8) & 0xFF)) * k);
        int b = (int) ((rgb & 0xFF) + (255 - (rgb & 0xFF)) * k);
        return (r << 16) | (g << 8) | b;
    }
}
