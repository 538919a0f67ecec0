/*
 * Draws heist markers into the world at the after-translucent-blocks render stage: a pulsing zone
 * ring with a light column, a beam and a billboarded icon with labels over the carrier, and a
 * floating item with its own beam and icon over a dropped artifact. onRenderLevel walks each
 * client heist state from HeistClient and filters it by phase, role, dimension and squared camera
 * distance. It then hands camera-relative positions to the draw helpers. All helpers share the
 * event's PoseStack and one buffer source. Each one translates by target minus camera inside a
 * push/pop pair guarded by finally. Every animation phase derives from the single `now` value read
 * once per frame, so all elements in a frame stay in step.
 */
package com.evsatec.client.heist;

import com.evsatec.EvsaTec;
import com.evsatec.heist.HeistStateS2C;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Everything the player can see in the world during a heist.
 *
 * <ul>
 *   <li><b>Carrier mark</b> — an icon hovering above the carrier, with their
 *   name and the distance to them. Visible while the artifact leg is live.</li>
 *   <li><b>Loot-drop mark</b> — during the secure window, a spinning mark over the
 *   dropped artifact (and the artifact itself, floating and slowly rotating).</li>
 *   <li><b>Safe zone</b> — a translucent ring marking the Heist Zone, with a column
 *   of light at its centre.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class HeistRenderer {

    /**
     * Texture for the icon quad drawn by drawMark.
     */
    private static final ResourceLocation MARK = EvsaTec.id("textures/misc/heist_mark.png");

    /** How high above the carrier's feet the mark floats. */
    private static final double MARK_Y = 2.75;

    /** Distance past which the safe zone is not drawn. */
    private static final double ZONE_VIEW = 512.0;
    /**
     * Range for the floating artifact item; like the other ranges it is compared squared, so 96
     * becomes 9216.
     */
    private static final double ITEM_VIEW = 96.0;

    /**
     * Segments in the zone ring; with the (i / 3) % 2 pattern in drawZone, 48 segments give 16
     * runs of three, 8 bright and 8 dim.
     */
    private static final int RING_SEGMENTS = 48;

    private HeistRenderer() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The handler fires for every stage, so drawing at only this one stage keeps markers from
        // being emitted several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (HeistClient.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        // Bails out without a level or player, or when the f_92062_ option flag is set.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        if (mc.f_91066_.f_92062_) return;

        String dim = HeistClient.currentDim();
        // Every helper subtracts this camera position from its target, because the pose stack here
        // is camera-relative.
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        float partial = event.getPartialTick();

        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Quaternionf camRot = mc.m_91290_().m_253208_();
        // One timestamp per frame keeps the beam flash, icon spin and zone pulse in phase with
        // each other.
        long now = Util.m_137550_();
        // Set when anything was queued, so the buffers are flushed only when needed.
        boolean drew = false;

        for (HeistClient.State st : HeistClient.states()) {
            HeistStateS2C s = st.s;
            if (s == null) continue;

            // ---- safe zone ------------------------------------------------------
            if (s.zoneKnown && s.zoneDim.equals(dim)) {
                // Adding 0.5 to X and Z centres the ring on the zone block; Y stays at the block's
                // bottom face.
                Vec3 z = new Vec3(s.zoneX + 0.5, s.zoneY, s.zoneZ + 0.5);
                // Squared compare avoids a square root: 512 * 512 = 262144.
                if (z.m_82557_(cam) < ZONE_VIEW * ZONE_VIEW) {
                    // A radius of zero or below is drawn as radius 1.
                    drawZone(pose, buffers, cam, z, Math.max(1, s.zoneRadius), now);
                    drew = true;
                }
            }

            // ---- carrier icon (live leg) ---------------------------------------
            if (s.phase == 1 && s.role != 2) {
                // The carrier is shown in phase 1 to every role except 2; carrierPos can return
                // null, and then nothing is drawn for this state.
                Vec3 p = HeistClient.carrierPos(st, partial);
                // The cast makes the multiply happen in double, so a large markerDistance cannot
                // overflow int.
                if (p != null && p.m_82557_(cam) <= (double) s.markerDistance * s.markerDistance) {
                    drawBeam(pose, buffers, cam, p, now, s.beamEvery, 1f, 0.18f, 0.15f);
                    // The icon floats MARK_Y above the carrier's position, but the distance label
                    // uses the unraised position p.
                    drawMark(pose, buffers, camRot, cam, p.m_82520_(0, MARK_Y, 0), now,
                            0xFFFF3A2E, HeistHud.markTitle(st), HeistHud.markName(st),
                            HeistHud.meters(st, Math.sqrt(p.m_82557_(cam))), mc.f_91062_);
                    drew = true;
                }
                continue;
            }

            // ---- loot drop (secure window) ----------------------------------------
            if (s.phase == 2 && s.dropKnown && s.dropDim.equals(dim)) {
                // Drop coordinates are used as sent, without the +0.5 centring applied to the
                // zone.
                Vec3 p = new Vec3(s.dropX, s.dropY, s.dropZ);
                double d2 = p.m_82557_(cam);

                // The floating item has its own shorter range, ITEM_VIEW, independent of
                // markerDistance.
                if (d2 <= ITEM_VIEW * ITEM_VIEW && !st.stack.m_41619_()) {
                    drawItem(pose, buffers, cam, p, now, st.stack, mc);
                    drew = true;
                }
                // Multiplying the squared range by 4 doubles the linear range: markerDistance 64
                // shows the drop mark out to 128.
                if (d2 <= (double) s.markerDistance * s.markerDistance * 4) {
                    // The drop beam flashes twice as often, with a floor of 2: beamEvery 10 gives
                    // 5, and beamEvery 3 gives 1, raised to 2.
                    drawBeam(pose, buffers, cam, p, now, Math.max(2, s.beamEvery / 2), 1f, 0.78f, 0.2f);
                    drawMark(pose, buffers, camRot, cam, p.m_82520_(0, 1.6, 0), now,
                            0xFFFFC23D, HeistHud.dropTitle(st), st.artifactName,
                            HeistHud.meters(st, Math.sqrt(p.m_82557_(cam))), mc.f_91062_);
                    drew = true;
                }
            }
        }

        // One flush after the loop submits everything queued by all states together.
        if (drew) buffers.m_109911_();
    }

    // ---- the floating artifact -------------------------------------------------------

    private static void drawItem(PoseStack pose, MultiBufferSource buffers, Vec3 cam, Vec3 at, long now,
                                 ItemStack stack, Minecraft mc) {
        // Bobs and rotates.
        float t = (now % 72000L) / 50.0f;
        // t runs 0..1440 as now wraps every 72000; the bob swings between -0.08 and +0.08.
        double bob = Mth.m_14031_(t / 10.0f) * 0.08;

        pose.m_85836_();
        try {
            // The item sits 0.35 above the drop point, plus the bob.
            pose.m_85837_(at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_ + 0.35 + bob, at.f_82481_ - cam.f_82481_);
            // At the wrap t goes from 1440 to 0, and 1440 * 3 = 4320 is a multiple of 360, so the
            // spin angle has no jump.
            pose.m_252781_(Axis.f_252436_.m_252977_(t * 3.0f % 360.0f));
            pose.m_85841_(1.2f, 1.2f, 1.2f);

            // 0xF000F0 is full-bright packed light, so the item ignores the light level at its
            // position.
            mc.m_91291_().m_269128_(stack, ItemDisplayContext.GROUND, 0xF000F0,
                    OverlayTexture.f_118083_, pose, buffers, mc.f_91073_, 0);
        } finally {
            pose.m_85849_();
        }
    }

    // ---- the icon ---------------------------------------------------------------------

    private static void drawMark(PoseStack pose, MultiBufferSource buffers, Quaternionf camRot,
                                 Vec3 cam, Vec3 at, long now, int tint,
                                 Component title, Component name, Component meters, Font font) {
        // The offset from the camera serves both as the translation and as the distance used for
        // scaling.
        double dx = at.f_82479_ - cam.f_82479_;
        double dy = at.f_82480_ - cam.f_82480_;
        double dz = at.f_82481_ - cam.f_82481_;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Grow with distance so the mark stays readable far away.
        float scale = (float) Mth.m_14008_(dist * 0.05, 0.55, 14.0);
        // scale is dist * 0.05 clamped to 0.55..14: 20 blocks gives 1.0, 5 blocks stays at the
        // 0.55 floor, and 280 or more sits at 14. pulse stays between 0.7 and 1.0.
        float pulse = 0.85f + 0.15f * (float) Math.sin(now / 160.0);

        // Unpacks RGB from the ARGB tint; the tint's alpha byte is ignored and the quad uses 0.95.
        float cr = ((tint >> 16) & 0xFF) / 255f;
        float cg = ((tint >> 8) & 0xFF) / 255f;
        float cb = (tint & 0xFF) / 255f;

        pose.m_85836_();
        try {
            pose.m_85837_(dx, dy, dz);
            // camRot turns the local axes to face the camera, so the quad and text below read
            // face-on.
            pose.m_252781_(camRot);                  // billboard toward the camera

            // -- the mark itself ------------------------------------------------------
            pose.m_85836_();
            try {
                // (now % 3600) / 10 gives 0..360 degrees, one full turn per 3600 of now with no
                // jump at the wrap.
                pose.m_252781_(Axis.f_252403_.m_252977_((now % 3600L) / 10f)); // slow spin in screen space
                float s = scale * 0.5f * pulse;
                // s is half of scale, so at scale 1.0 and full pulse the 1-unit quad is 0.5 wide;
                // the negative X and Y flip it the same way as the label.
                pose.m_85841_(-s, -s, s);

                Matrix4f m = pose.m_85850_().m_252922_();
                VertexConsumer vc = buffers.m_6299_(RenderType.m_110500_(MARK));
                quad(vc, m, cr, cg, cb, 0.95f);
            } finally {
                pose.m_85849_();
            }

            // -- label ---------------------------------------------------------------
            pose.m_85836_();
            try {
                // The label's anchor rises with scale, keeping the text in the same place relative
                // to the growing icon.
                pose.m_85837_(0, scale * 0.42, 0);
                // With Y flipped by the negative scale, font Y -30 (title) and -20 (name) land
                // above the anchor, and 22 (meters) lands below it.
                float ts = 0.025f * scale * 0.5f;
                pose.m_85841_(-ts, -ts, ts);

                Matrix4f m = pose.m_85850_().m_252922_();
                // Translucent black background drawn behind each text line.
                int bg = 0x66000000;

                // Subtracting half the text width centres each line horizontally on the mark.
                font.m_272077_(title, -font.m_92852_(title) / 2f, -30, tint,
                        false, m, buffers, Font.DisplayMode.SEE_THROUGH, bg, 0xF000F0);
                font.m_272077_(name, -font.m_92852_(name) / 2f, -20, 0xFFFFFFFF,
                        false, m, buffers, Font.DisplayMode.SEE_THROUGH, bg, 0xF000F0);
                font.m_272077_(meters, -font.m_92852_(meters) / 2f, 22, 0xFFE0E0E0,
                        false, m, buffers, Font.DisplayMode.SEE_THROUGH, bg, 0xF000F0);
            } finally {
                pose.m_85849_();
            }
        } finally {
            pose.m_85849_();
        }
    }

    /** A unit quad in the XY plane facing +Z. */
    private static void quad(VertexConsumer vc, Matrix4f m, float r, float g, float b, float a) {
        int light = 0xF000F0; // full bright
        // Corners with UVs 0..1 map the whole texture once; the second group repeats the corners
        // in reverse winding, so the quad shows from behind when culling is on.
        vc.m_252986_(m, -0.5f, -0.5f, 0).m_85950_(r, g, b, a).m_7421_(0, 0).m_85969_(light).m_5752_();
        vc.m_252986_(m, -0.5f,  0.5f, 0).m_85950_(r, g, b, a).m_7421_(0, 1).m_85969_(light).m_5752_();
        vc.m_252986_(m,  0.5f,  0.5f, 0).m_85950_(r, g, b, a).m_7421_(1, 1).m_85969_(light).m_5752_();
        vc.m_252986_(m,  0.5f, -0.5f, 0).m_85950_(r, g, b, a).m_7421_(1, 0).m_85969_(light).m_5752_();

        // back face, so it reads from either side
        vc.m_252986_(m,  0.5f, -0.5f, 0).m_85950_(r, g, b, a).m_7421_(1, 0).m_85969_(light).m_5752_();
        vc.m_252986_(m,  0.5f,  0.5f, 0).m_85950_(r, g, b, a).m_7421_(1, 1).m_85969_(light).m_5752_();
        vc.m_252986_(m, -0.5f,  0.5f, 0).m_85950_(r, g, b, a).m_7421_(0, 1).m_85969_(light).m_5752_();
        vc.m_252986_(m, -0.5f, -0.5f, 0).m_85950_(r, g, b, a).m_7421_(0, 0).m_85969_(light).m_5752_();
    }

    // ---- beams --------------------------------------------------------------------------

    /**
     * A bright, briefly flashing vertical shaft marking the carrier or the dropped artifact.
     */
    private static void drawBeam(PoseStack pose, MultiBufferSource buffers, Vec3 cam, Vec3 at,
                                 long now, int everySeconds, float r, float g, float b) {
        // One flash every `everySeconds` (at least once a second).
        long period = Math.max(1000L, everySeconds * 1000L);
        // period is at least 1000; the shaft draws only in the first 1200 of each period. For
        // example, beamEvery 5 gives 5000, visible for t 0..1200. With a period of 1000, t stays
        // below 1200, so this return never fires.
        long t = now % period;
        if (t > 1200) return;

        float k = t / 1200f;              // 0..1 across the flash
        // alpha follows sin(k*pi) * 0.75, peaking at 0.75 at t = 600 and near 0 at both ends;
        // frames under 0.02 are skipped.
        float alpha = Mth.m_14031_(k * (float) Math.PI) * 0.75f;
        if (alpha <= 0.02f) return;

        // The half-width swells from 0.18 to 0.68 at the flash peak.
        float width = 0.18f + 0.50f * Mth.m_14031_(k * (float) Math.PI);
        float top = 220f;

        pose.m_85836_();
        try {
            pose.m_85837_(at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_, at.f_82481_ - cam.f_82481_);
            Matrix4f m = pose.m_85850_().m_252922_();

            // A coloured shaft with a thinner white core inside it.
            VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
            // Both shafts fade from their base alpha to 0 at the top, which is 220 blocks up; the
            // white core is 35% as wide.
            column(vc, m, width, 0, top, r, g, b, alpha, 0);
            column(vc, m, width * 0.35f, 0, top, 1f, 1f, 1f, alpha * 0.8f, 0);
        } finally {
            pose.m_85849_();
        }
    }

    /** A vertical shaft: two crossed quads, alpha a0 at the base and a1 at the top. */
    private static void column(VertexConsumer vc, Matrix4f m, float w, float y0, float y1,
                               float r, float g, float b, float a0, float a1) {
        // Two planes crossing on the X and Z axes, each 2w wide, make the shaft visible from any
        // horizontal angle.
        plane(vc, m, -w, 0, w, 0, y0, y1, r, g, b, a0, a1);
        plane(vc, m, 0, -w, 0, w, y0, y1, r, g, b, a0, a1);
    }

    /** A vertical double-sided quad from (x0, z0) to (x1, z1), spanning y0..y1. */
    private static void plane(VertexConsumer vc, Matrix4f m, float x0, float z0, float x1, float z1,
                              float y0, float y1, float r, float g, float b, float a0, float a1) {
        // The first four vertices form the front face; the last four repeat them in reverse order
        // for the back face.
        vc.m_252986_(m, x0, y0, z0).m_85950_(r, g, b, a0).m_5752_();
        vc.m_252986_(m, x1, y0, z1).m_85950_(r, g, b, a0).m_5752_();
        vc.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, a1).m_5752_();
        vc.m_252986_(m, x0, y1, z0).m_85950_(r, g, b, a1).m_5752_();
        vc.m_252986_(m, x0, y1, z0).m_85950_(r, g, b, a1).m_5752_();
        vc.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, a1).m_5752_();
        vc.m_252986_(m, x1, y0, z1).m_85950_(r, g, b, a0).m_5752_();
        vc.m_252986_(m, x0, y0, z0).m_85950_(r, g, b, a0).m_5752_();
    }

    // ---- safe zone ----------------------------------------------------------------------

    /**
     * A securing ring: a translucent wall marking the zone radius, plus a tall column
     * of light at its centre.
     */
    private static void drawZone(PoseStack pose, MultiBufferSource buffers, Vec3 cam, Vec3 at,
                                 int radius, long now) {
        // The zone pulse swings between 0.2 and 1.0, more strongly than the icon pulse.
        float pulse = 0.6f + 0.4f * (float) Math.sin(now / 400.0);

        pose.m_85836_();
        try {
            pose.m_85837_(at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_, at.f_82481_ - cam.f_82481_);
            Matrix4f m = pose.m_85850_().m_252922_();

            // The beacon column at the zone centre.
            VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
            // A 180-block column of light with a paler inner core marks the zone centre at any
            // range up to ZONE_VIEW.
            column(vc, m, 0.35f, 0, 180, 1f, 0.78f, 0.25f, 0.45f * pulse, 0);
            column(vc, m, 0.12f, 0, 180, 1f, 1f, 0.85f, 0.5f * pulse, 0);

            // The ring: a thin vertical wall around the radius, fading to nothing at the top.
            double near = at.m_82557_(cam);
            // The ring is added only within 160 blocks (25600 squared); beyond that only the
            // column is drawn.
            if (near < 160.0 * 160.0) {
                float rr = radius;
                // spin is in radians, one full turn per 20000 of now, so the bright and dim runs
                // drift around the circle.
                float spin = (now % 20000L) / 20000f * 6.2831855f;

                for (int i = 0; i < RING_SEGMENTS; i++) {
                    // Each segment spans 2*pi/48, which is 7.5 degrees; a1 of one segment equals
                    // a0 of the next, so the wall closes with no gaps.
                    float a0 = spin + i * 6.2831855f / RING_SEGMENTS;
                    float a1 = spin + (i + 1) * 6.2831855f / RING_SEGMENTS;
                    float x0 = Mth.m_14089_(a0) * rr, z0 = Mth.m_14031_(a0) * rr;
                    float x1 = Mth.m_14089_(a1) * rr, z1 = Mth.m_14031_(a1) * rr;

                    // Alternating segments give a dotted boundary look.
                    boolean bright = (i / 3) % 2 == 0;
                    float wallA = (bright ? 0.42f : 0.22f) * pulse;

                    // A wall from 0.05 to 1.6 high along the chord of this segment, fading to
                    // transparent at the top.
                    plane(vc, m, x0, z0, x1, z1, 0.05f, 1.6f, 1f, 0.82f, 0.30f, wallA, 0f);

                    // A brighter band at the base marking the floor boundary.
                    float ix0 = Mth.m_14089_(a0) * (rr - 0.18f), iz0 = Mth.m_14031_(a0) * (rr - 0.18f);
                    // The floor band lies between the radius and 0.18 inside it, so a radius-1
                    // zone gets a band from 0.82 to 1.
                    float ix1 = Mth.m_14089_(a1) * (rr - 0.18f), iz1 = Mth.m_14031_(a1) * (rr - 0.18f);
                    float ra = 0.70f * pulse;
                    // The band quad sits at 0.06, just above the wall's base, and is written in
                    // both windings like plane.
                    vc.m_252986_(m, ix0, 0.06f, iz0).m_85950_(1f, 0.85f, 0.35f, ra).m_5752_();
                    vc.m_252986_(m, x0, 0.06f, z0).m_85950_(1f, 0.85f, 0.35f, ra).m_5752_();
                    vc.m_252986_(m, x1, 0.06f, z1).m_85950_(1f, 0.85f, 0.35f, ra).m_5752_();
                    vc.m_252986_(m, ix1, 0.06f, iz1).m_85950_(1f, 0.85f, 0.35f, ra).m_5752_();
                    vc.m_252986_(m, ix1, 0.06f, iz1).m_85950_(1f, 0.85f, 0.35f, ra).m_5752_();
                    vc.m_252986_(m, x1, 0.06f, z1).m_85950_(1f, 0.85f, 0.35f, ra).m_5752_();
                    vc.m_252986_(m, x0, 0.06f, z0).m_85950_(1f, 0.85f, 0.35f, ra).m_5752_();
                    vc.m_252986_(m, ix0, 0.06f, iz0).m_85950_(1f, 0.85f, 0.35f, ra).m_5752_();
                }
            }
        } finally {
            pose.m_85849_();
        }
    }
}
