package com.evsatec.client;

import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.TournamentZoneS2C;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Renders the tournament zone boxes for the local player's role:
 *   in the stands — stands with walls (red) + the ring as a plain frame.
 *   in the ring   — the ring with walls (red).
 *   selection state — ring (red), stands (orange) and selection box (yellow), all with walls.
 * Walls are drawn only near the player's body; every box also gets an edge frame.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class TournamentZonesClient {

    private static final int RED = 0xFF2A2A, RED_GLOW = 0xFF6A5A;
    /** Stands color in the selection state. */
    private static final int ORANGE = 0xFF9A1F;
    /** Selection box color. */
    private static final int YELLOW = 0xFFE14D;
    /**
     * Radius in blocks around the body within which wall tiles are visible.
     */
    private static final double WALL_RANGE = 7;

    private static byte role;
    private static String dim = "";
    @Nullable
    private static int[] ring, stands, selection;
    private static long untilMs, sinceMs;

    private TournamentZonesClient() {
    }

    /** An update from the server (role 0 — clear; selection changes while in the battle update only the selection box). */
    public static void handle(TournamentZoneS2C msg) {
        if (msg.role == 0) {
            clear();
            return;
        }
        // Roles: 0 none, 1 stands, 2 ring, 3 selection. A selection update for a battle member
        // must not demote it to role 3, so only the box is taken.
        if (msg.role == 3 && (role == 1 || role == 2)) {
            // Already in the battle: update only the selection box, leaving role and untilMs untouched.
            selection = msg.selection;
            return;
        }
        long now = System.currentTimeMillis();
        // The fade-in restarts only when the role actually changes; repeated updates with the same
        // role keep the zones fully visible.
        if (msg.role != role) sinceMs = now;
        if (msg.role == 2 && Minecraft.m_91087_().f_91080_ instanceof TournamentBracketScreen s)
            s.m_7379_(); // entering the ring closes the bracket screen
        role = msg.role;
        dim = msg.dim;
        ring = msg.ring;
        stands = msg.stands;
        selection = msg.selection;
        // Ticks are 50 ms each, so 200 ticks give an expiry 10,000 ms from now. Zero or negative
        // ticks mean no expiry.
        untilMs = msg.ticks > 0 ? now + msg.ticks * 50L : 0;
    }

    public static void clear() {
        role = 0;
        dim = "";
        ring = stands = selection = null;
        untilMs = 0;
    }

    /** Watching from the stands. */
    public static boolean inStands() {
        return role == 1;
    }

    /** Member of the battle (in the ring or in the stands). */
    public static boolean member() {
        return role == 1 || role == 2;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || role == 0)
            return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !GalaxyConfig.client().tournamentZones)
            return;
        // Zones belong to one dimension and are hidden in any other.
        if (!mc.f_91073_.m_46472_().m_135782_().toString().equals(dim))
            return; // box coordinates are per-dimension
        long now = System.currentTimeMillis();
        // Expiry applies only to the selection state. Members keep their zones until the server
        // sends role 0.
        if (role == 3 && untilMs > 0 && now > untilMs) {
            clear(); // selection window over
            return;
        }
        Vec3 cam = event.getCamera().m_90583_();
        Matrix4f m = event.getPoseStack().m_85850_().m_252922_();
        // Distance checks use the middle of the player's body, not the camera.
        Vec3 body = mc.f_91074_.m_20318_(event.getPartialTick()).m_82520_(0, mc.f_91074_.m_20206_() * 0.55, 0);
        // Wrapping the clock every hour (3,600,000 ms) keeps t between 0 and 3600 seconds, so the
        // float keeps enough precision for smooth animation; the pulse and stripes jump once when
        // it wraps.
        float t = (now % 3_600_000) / 1000f;
        float appear = Mth.m_14036_((now - sinceMs) / 600f, 0f, 1f); // fade in over 600 ms after a role change
        // Culling is off so walls and ribbons show from inside the box as well as from outside.
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        // Depth testing stays on so terrain hides the zones. Depth writes are off so overlapping
        // translucent quads do not cut each other out.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        try {
            switch (role) {
                case 1 -> {
                    zone(m, cam, body, stands, RED, true, 1f * appear, t); // the stands with walls
                    zone(m, cam, body, ring, RED, false, 0.45f * appear, t); // the ring is just a frame
                }
                case 2 -> zone(m, cam, body, ring, RED, true, 1f * appear, t); // in the ring — playing field only
                case 3 -> {
                    // Selection state: ring red, stands orange, selection box yellow, all with walls.
                    zone(m, cam, body, ring, RED, true, 1f, t);
                    zone(m, cam, body, stands, ORANGE, true, 1f, t);
                    zone(m, cam, body, selection, YELLOW, true, 1f, t);
                }
            }
        } finally {
            // Runs even if drawing throws, so the shared render state is always restored for later
            // passes.
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
        }
    }

    /** Draws the box walls near the body + edge frame. The frame has two passes: a plain base and an additive glow. */
    private static void zone(Matrix4f m, Vec3 cam, Vec3 body, @Nullable int[] box, int rgb, boolean walls, float alpha, float t) {
        // The 0.01 threshold also skips the first few milliseconds of a fade-in.
        if (box == null || alpha <= 0.01f) return;
        double x0 = box[0], y0 = box[1], z0 = box[2];
        // Boxes hold inclusive block coordinates, so the far edge is one past the last block. A
        // box from x=10 to x=12 spans 10..13, three blocks wide.
        double x1 = box[3] + 1, y1 = box[4] + 1, z1 = box[5] + 1;
        // Overall fence pulse
        float pulse = 0.8f + 0.2f * Mth.m_14031_(t * 3.2f);

        // ── 1) Walls (each only when the body is nearby): striped tiles fading out with distance.
        if (walls) {
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            {
                BufferBuilder buf = Tesselator.m_85913_().m_85915_();
                buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                face(buf, m, cam, body, new Vec3(x0, y0, z0), new Vec3(0, 0, 1), new Vec3(0, 1, 0), z1 - z0, y1 - y0, rgb, alpha * pulse, t); // −X
                face(buf, m, cam, body, new Vec3(x1, y0, z0), new Vec3(0, 0, 1), new Vec3(0, 1, 0), z1 - z0, y1 - y0, rgb, alpha * pulse, t); // +X
                face(buf, m, cam, body, new Vec3(x0, y0, z0), new Vec3(1, 0, 0), new Vec3(0, 1, 0), x1 - x0, y1 - y0, rgb, alpha * pulse, t); // −Z
                face(buf, m, cam, body, new Vec3(x0, y0, z1), new Vec3(1, 0, 0), new Vec3(0, 1, 0), x1 - x0, y1 - y0, rgb, alpha * pulse, t); // +Z
                // Ceiling face (there is no floor face).
                face(buf, m, cam, body, new Vec3(x0, y1, z0), new Vec3(1, 0, 0), new Vec3(0, 0, 1), x1 - x0, z1 - z0, rgb, alpha * pulse, t); // +Y
                // Each pass finishes and uploads its buffer before the next one begins on the same
                // shared Tesselator.
                BufferUploader.m_231202_(buf.m_231175_());
            }
        }

        // ── 2) Edge frame: thin ribbons with normal blending + wide additive glow.
        Vec3[] c = {
                new Vec3(x0, y0, z0), new Vec3(x1, y0, z0), new Vec3(x1, y0, z1), new Vec3(x0, y0, z1),
                new Vec3(x0, y1, z0), new Vec3(x1, y1, z0), new Vec3(x1, y1, z1), new Vec3(x0, y1, z1)};
        int[][] edges = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        // Plain alpha blending for the thin core ribbons.
        RenderSystem.defaultBlendFunc();
        {
            BufferBuilder buf = Tesselator.m_85913_().m_85915_();
            buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            for (int[] e : edges)
                ribbon(buf, m, c[e[0]].m_82546_(cam), c[e[1]].m_82546_(cam), 0.07f, rgb, 0.9f * alpha);
            BufferUploader.m_231202_(buf.m_231175_());
        }
        // The destination factor ONE makes this pass add light, so the wider glow brightens what
        // is behind it.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        {
            BufferBuilder buf = Tesselator.m_85913_().m_85915_();
            buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            for (int[] e : edges)
                ribbon(buf, m, c[e[0]].m_82546_(cam), c[e[1]].m_82546_(cam), 0.32f, rgb == RED ? RED_GLOW : rgb, 0.22f * alpha * pulse);
            BufferUploader.m_231202_(buf.m_231175_());
        }
    }

    /** One box face as a grid of block tiles; each tile corner fades by its 3D distance to the body,
     *  and a diagonal stripe pattern moves over the tiles. */
    private static void face(BufferBuilder buf, Matrix4f m, Vec3 cam, Vec3 body, Vec3 o, Vec3 u, Vec3 v,
                             double su, double sv, int rgb, float alpha, float t) {
        // Early out for faces that are out of reach: no tile would be visible anyway.
        Vec3 rel = body.m_82546_(o);
        Vec3 n = u.m_82537_(v); // the face normal (u,v are unit axis directions)
        double d = Math.abs(rel.m_82526_(n));
        // d is the body's distance from the face plane. Every tile corner is at least that far
        // away, so past WALL_RANGE every corner would fade to zero.
        if (d > WALL_RANGE) return;
        // Loop only over the tiles within range of the body, not the whole face.
        double pu = rel.m_82526_(u), pv = rel.m_82526_(v);
        // Tile indices are clamped to the face. With pu=20, su=30 and range 7, tiles 13 to 26 are
        // drawn.
        int u0 = (int) Math.floor(Math.max(0, pu - WALL_RANGE));
        int u1 = (int) Math.ceil(Math.min(su, pu + WALL_RANGE));
        int v0 = (int) Math.floor(Math.max(0, pv - WALL_RANGE));
        int v1 = (int) Math.ceil(Math.min(sv, pv + WALL_RANGE));
        // The range is empty when the body is more than WALL_RANGE beyond the face's side edges.
        if (u0 >= u1 || v0 >= v1) return;
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        for (int i = u0; i < u1; i++)
            for (int j = v0; j < v1; j++) {
                // a and b2 are clamped so a partial last tile ends at the face edge instead of
                // overhanging it.
                double a = Math.min(su, i + 1), b2 = Math.min(sv, j + 1);
                float k00 = near(o, u, v, i, j, body);
                float k10 = near(o, u, v, a, j, body);
                float k11 = near(o, u, v, a, b2, body);
                float k01 = near(o, u, v, i, b2, body);
                if (k00 + k10 + k11 + k01 <= 0) continue; // the whole tile outside the fade zone — nothing to add.
                // Glowing plasma grid: a diagonal stripe pattern moving along the surface.
                float stripe = 0.70f + 0.30f * Mth.m_14031_(((i + j) * 0.9f) - t * 4f);
                float base = 0.42f * alpha * stripe;
                double ins = 0.05; // a hint of gaps between the grid cells
                vertex(buf, m, cam, at(o, u, v, i + ins, j + ins), r, g, b, base * k00);
                vertex(buf, m, cam, at(o, u, v, a - ins, j + ins), r, g, b, base * k10);
                vertex(buf, m, cam, at(o, u, v, a - ins, b2 - ins), r, g, b, base * k11);
                vertex(buf, m, cam, at(o, u, v, i + ins, b2 - ins), r, g, b, base * k01);
            }
    }

    /** How much the tile corner near me fades out: 0 from 7+ blocks → 1 when I'm on the fence, squared for a sharp transition near me. */
    private static float near(Vec3 o, Vec3 u, Vec3 v, double a, double b, Vec3 body) {
        double dist = at(o, u, v, a, b).m_82554_(body);
        // Linear falloff, then squared: at 3.5 blocks k is 0.5 and the corner gets 0.25.
        float k = (float) Mth.m_14008_(1 - dist / WALL_RANGE, 0, 1);
        return k * k;
    }

    private static Vec3 at(Vec3 o, Vec3 u, Vec3 v, double a, double b) {
        return o.m_82549_(u.m_82490_(a)).m_82549_(v.m_82490_(b));
    }

    private static void vertex(BufferBuilder buf, Matrix4f m, Vec3 cam, Vec3 world, float r, float g, float b, float a) {
        // Vertices are sent relative to the camera so float precision holds far from the world
        // origin.
        buf.m_252986_(m, (float) (world.f_82479_ - cam.f_82479_), (float) (world.f_82480_ - cam.f_82480_), (float) (world.f_82481_ - cam.f_82481_))
                .m_85950_(r, g, b, Mth.m_14036_(a, 0, 1)).m_5752_();
    }

    /** Camera-facing flat strip from start to end (camera-relative points), width in blocks. */
    private static void ribbon(BufferBuilder buf, Matrix4f m, Vec3 a, Vec3 b, float width, int rgb, float alpha) {
        Vec3 dir = b.m_82546_(a);
        Vec3 mid = a.m_82549_(b).m_82490_(0.5);
        Vec3 side = dir.m_82537_(mid);
        // A near-zero side vector cannot be normalized, so that edge is skipped rather than drawn
        // with a bad width.
        if (side.m_82556_() < 1e-8) return;
        side = side.m_82541_().m_82490_(width * 0.5);
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b2 = (rgb & 0xFF) / 255f;
        buf.m_252986_(m, (float) (a.f_82479_ - side.f_82479_), (float) (a.f_82480_ - side.f_82480_), (float) (a.f_82481_ - side.f_82481_)).m_85950_(r, g, b2, alpha).m_5752_();
        buf.m_252986_(m, (float) (a.f_82479_ + side.f_82479_), (float) (a.f_82480_ + side.f_82480_), (float) (a.f_82481_ + side.f_82481_)).m_85950_(r, g, b2, alpha).m_5752_();
        buf.m_252986_(m, (float) (b.f_82479_ + side.f_82479_), (float) (b.f_82480_ + side.f_82480_), (float) (b.f_82481_ + side.f_82481_)).m_85950_(r, g, b2, alpha).m_5752_();
        buf.m_252986_(m, (float) (b.f_82479_ - side.f_82479_), (float) (b.f_82480_ - side.f_82480_), (float) (b.f_82481_ - side.f_82481_)).m_85950_(r, g, b2, alpha).m_5752_();
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout keeps zones from carrying over to the next server.
        clear();
    }
}
