/*
 * Draws the tracked event's markers into the world on each level render after particles, then
 * overlays floating name and distance labels. onRenderLevel picks the markers, maps each list
 * index to one of 17 per-slot arrays, and adds every shape to one additive quad buffer: beams,
 * ground circles, vertical gate rings, diamonds, danger disks and dashed guide lanes. While it
 * does this it fills the label arrays, and drawLabels reads them once the buffer is uploaded.
 * Per-slot state survives between frames: smoothed target positions, disarm timers and cached
 * label widths and distance strings. onLoggedOut clears that state.
 */
package com.evsatec.client.events;

import com.evsatec.client.notify.NoticeLook;
import com.evsatec.events.EventExtras;
import com.evsatec.events.EventView;
import com.evsatec.events.Waypoint;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * World-space markers for the tracked event: beams, rings, zones, targets and danger
 * circles, each in its own geometry and color, plus floating labels.
 *
 * An event with no markers still shows the legacy single beam if the config allows it.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class EventWorldFx {

    private EventWorldFx() {
    }

    private static final int SLOTS = 17; // 16 stacked markers + 1 legacy fallback beam
    private static final int LEGACY = SLOTS - 1; // last slot reserves the legacy beam

    private static final float POINT_HEIGHT = 220f; // single markers tower this high so any distance reads
    /**
     * Beam heights by marker kind. Kind 1 uses ZONE_HEIGHT, kind 3 TARGET_HEIGHT, kind 4
     * DEFEND_HEIGHT, and the default case and the legacy beam use POINT_HEIGHT.
     */
    private static final float ZONE_HEIGHT = 80f;
    private static final float TARGET_HEIGHT = 56f;
    private static final float DEFEND_HEIGHT = 150f;
    private static final double LOD_FAR = 220d;    // beyond this, thin the geometry (perf)
    private static final double LABEL_RANGE = 420d; // beyond this, no floating text

    private static final int MAX_CIRCLE = 64;      // larger radii draw no ground circle
    /**
     * Circle resolution. COS and SIN hold SEG + 1 entries, so index SEG repeats angle 0 and the
     * last segment closes the loop without wrapping the index.
     */
    private static final int SEG = 48;
    private static final float[] COS = new float[SEG + 1];
    private static final float[] SIN = new float[SEG + 1];
    static {
        for (int i = 0; i <= SEG; i++) {
            COS[i] = (float) Math.cos(Math.PI * 2 * i / SEG);
            SIN[i] = (float) Math.sin(Math.PI * 2 * i / SEG);
        }
    }

    @Nullable
    private static ResourceKey<Level> dimKey;
    /**
     * Dimension id string compared with each waypoint's dimension. It is rebuilt only when the
     * level key changes.
     */
    private static String dimId = "";

    // moving (target) markers smooth toward their last position
    private static final double[] SX = new double[SLOTS];
    /**
     * Smoothed target position per slot. SV marks whether the slot holds a valid previous position
     * to ease from.
     */
    private static final double[] SY = new double[SLOTS];
    private static final double[] SZ = new double[SLOTS];
    private static final boolean[] SV = new boolean[SLOTS];
    /**
     * System.nanoTime of the previous frame. Zero means no previous frame, which makes the first
     * frame's step 0.05 s.
     */
    private static long lastNanos;

    // staged disarm per slot: key, start time (ms) and duration (s); key detects a new disarm
    private static final byte DANGER = 5;
    /**
     * DKEY hashes the danger waypoint's coordinates. DSTART holds the fill start in milliseconds,
     * and zero means not started. DLEN holds the fill duration in seconds.
     */
    private static final long[] DKEY = new long[SLOTS];
    private static final long[] DSTART = new long[SLOTS];
    private static final float[] DLEN = new float[SLOTS];

    // floating-label scratch, filled during the beam pass, drawn in one go at the end
    private static final boolean[] LABEL = new boolean[SLOTS];
    /**
     * Camera-relative label anchor, distance, color and fade per slot. They are valid only where
     * LABEL is true for this frame.
     */
    private static final double[] LX = new double[SLOTS];
    private static final double[] LY = new double[SLOTS];
    private static final double[] LZ = new double[SLOTS];
    private static final double[] LD = new double[SLOTS];
    private static final int[] LC = new int[SLOTS];
    private static final float[] LA = new float[SLOTS];
    private static final Component[] LTEXT = new Component[SLOTS];
    // per-slot width + distance-text cache, keyed on the source object so a new text invalidates
    private static final Component[] WREF = new Component[SLOTS];
    private static final int[] WVAL = new int[SLOTS];
    private static final int[] DVAL = new int[SLOTS];
    private static final String[] DSTR = new String[SLOTS];

    static {
        for (int i = 0; i < SLOTS; i++) DVAL[i] = Integer.MIN_VALUE;
        for (int i = 0; i < SLOTS; i++) DSTR[i] = "";
    }

    /**
     * Runs each frame, but draws only at the AFTER_PARTICLES stage. It returns early, after
     * resetting every disarm timer, when there is no player, level or tracked view, when nothing
     * would draw, or when there are no markers and no legacy beam.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        EventFxConfig.Data cfg = EventFxConfig.get();
        Minecraft mc = Minecraft.m_91087_();
        EventView view = (mc.f_91073_ != null && mc.f_91074_ != null) ? EventClient.trackedView() : null;
        if (view == null) {
            clearDanger(0);
            return;
        }
        List<EventExtras.Marker> markers = view.extras().markers();
        // danger markers still draw with beams and rings switched off
        if ((!cfg.beams && !cfg.rings) && !hasDanger(markers)) {
            clearDanger(0);
            return;
        }
        // The single legacy beam is used only when the event has no markers, beams are enabled and
        // legacyBeams allows it.
        Waypoint legacy = markers.isEmpty() && cfg.beams && cfg.legacyBeams ? view.waypoint() : null;
        if (markers.isEmpty() && legacy == null) {
            clearDanger(0);
            return;
        }

        ResourceKey<Level> key = mc.f_91073_.m_46472_();
        // On a dimension change, every smoothed position is dropped so targets snap to their new
        // spot instead of sliding across dimensions.
        if (key != dimKey) {
            dimKey = key;
            dimId = key.m_135782_().toString();
            for (int i = 0; i < SLOTS; i++) SV[i] = false;
        }

        Vec3 cam = event.getCamera().m_90583_();
        long nanos = System.nanoTime();
        // Frame time in seconds, clamped to 0..0.1 so a long stall cannot overshoot the smoothing.
        // For example, a 0.5 s hitch counts as 0.1.
        float dt = lastNanos == 0L ? 0.05f : Mth.m_14036_((nanos - lastNanos) / 1_000_000_000f, 0f, 0.1f);
        lastNanos = nanos;
        // Animation clock in seconds that wraps every hour, keeping the float small enough for
        // smooth periodic waves.
        float t = (System.currentTimeMillis() % 3_600_000L) / 1000f;
        double range = cfg.beamRange;
        int fallback = NoticeLook.orElse(view.color(), NoticeLook.typeColor(view.type()));
        Matrix4f matrix = event.getPoseStack().m_85850_().m_252922_();
        boolean anyLabel = false;

        // Render state for all shapes. Culling is off so quads show from both sides. Blending is
        // additive (SRC_ALPHA, ONE), depth is tested but not written, and a position-color shader
        // draws one QUADS batch. The finally block uploads the batch and restores state even if
        // drawing throws.
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        try {
            // Marker index i is also the slot index. At most LEGACY (16) markers draw, so the last
            // slot stays free for the legacy beam.
            int n = Math.min(markers.size(), LEGACY);
            // Index of the last ring in state 1 seen in this frame. The guide lane runs from it to
            // the following marker.
            int nextRing = -1;
            for (int i = 0; i < n; i++) {
                EventExtras.Marker mk = markers.get(i);
                LABEL[i] = false;
                boolean danger = mk.kind() == DANGER;
                // Any slot that is not a danger marker this frame loses its disarm start, so a
                // danger marker that later lands in that slot starts a fresh fill.
                if (!danger) DSTART[i] = 0L;
                Waypoint wp = mk.point();
                if (!dimId.equals(wp.dimension())) { SV[i] = false; continue; }
                boolean ring = mk.kind() == 2;
                // Rings obey the rings toggle and other kinds the beams toggle. Danger markers
                // ignore both.
                if (!danger && !(ring ? cfg.rings : cfg.beams)) continue;

                // Block coordinates shifted by 0.5 on x and z to the block centre.
                double x = wp.x() + 0.5, y = wp.y(), z = wp.z() + 0.5;
                if (mk.kind() == 3) {
                    // smooth the move so a fleeing target slides instead of stepping
                    if (SV[i] && Math.abs(SX[i] - x) < 48 && Math.abs(SZ[i] - z) < 48) {
                        float k = Math.min(1f, dt * 2.5f);
                        SX[i] += (x - SX[i]) * k;
                        SY[i] += (y - SY[i]) * k;
                        SZ[i] += (z - SZ[i]) * k;
                    } else {
                        SX[i] = x; SY[i] = y; SZ[i] = z; SV[i] = true;
                    }
                    x = SX[i]; y = SY[i]; z = SZ[i];
                }
                int col = NoticeLook.orElse(mk.color(), fallback);
                // Camera-relative coordinates. Rings measure full 3D distance and every other kind
                // measures horizontal distance only, and that distance decides the range cut and
                // the fade.
                double rx = x - cam.f_82479_, ry = y - cam.f_82480_, rz = z - cam.f_82481_;
                double flat = Math.sqrt(rx * rx + rz * rz);
                double d = ring ? Math.sqrt(flat * flat + ry * ry) : flat;
                if (d > range) continue;
                float fade = fade(d, range);
                if (fade <= 0.01f) continue;

                // Base opacity by state: 0.62 for state 1, 0.12 for state 2 and 0.36 otherwise.
                // The distance fade then scales it.
                float base = mk.state() == 1 ? 0.62f
                        : mk.state() == 2 ? 0.12f : 0.36f;
                float a = base * fade;

                switch (mk.kind()) {
                    case 1 -> {
                        float near = nearFade(flat);
                        beam(buf, matrix, rx, ry, rz, ZONE_HEIGHT, width(flat), col, a * near, flat);
                        // Ground circles are drawn only for radii from 1 to MAX_CIRCLE. Larger
                        // zones get just the beam.
                        if (wp.radius() > 0 && wp.radius() <= MAX_CIRCLE)
                            circle(buf, matrix, rx, ry + 0.06, rz, wp.radius(), col, a * 1.3f, flat, 0f);
                    }
                    case 2 -> {
                        ring(buf, matrix, rx, ry, rz, wp.radius(), mk.facing(), col, mk.state(), a, t, d);
                        // Remembers this ring as the current one. A later state-1 ring overwrites
                        // it, so the guide starts at the last one.
                        if (mk.state() == 1) nextRing = i;
                    }
                    case 3 -> {
                        float near = nearFade(flat);
                        // Target beam starts 2.2 above the point, below a diamond that bobs about
                        // 3.2 up. The diamond's size grows with distance and is capped at 2.4. For
                        // example, at flat 100 the size is 0.45 + 0.4 = 0.85.
                        beam(buf, matrix, rx, ry + 2.2, rz, TARGET_HEIGHT, width(flat) * 0.8f, col, a * near, flat);
                        double bob = Mth.m_14031_(t * 3.0f);
                        diamond(buf, matrix, rx, ry + 3.2 + 0.15 * bob, rz,
                                (float) Math.min(2.4, 0.45 + flat * 0.004), col, Math.min(1f, a * 1.6f), t);
                    }
                    case 4 -> {
                        float near = nearFade(flat);
                        beam(buf, matrix, rx, ry, rz, DEFEND_HEIGHT, width(flat) * 1.3f, col, a * near, flat);
                        circle(buf, matrix, rx, ry + 0.06, rz, 1.8f, col, Math.min(1f, a * 2f), flat, 0f);
                        if (wp.radius() > 0 && wp.radius() <= MAX_CIRCLE) {
                            circle(buf, matrix, rx, ry + 0.08, rz, wp.radius(), col, a * 0.8f, flat, 0f);
                            // breathing outer ring: the zone you must hold
                            float wave = (t * 0.5f) % 1f;
                            float rr = 1.8f + wave * (wp.radius() - 1.8f);
                            circle(buf, matrix, rx, ry + 0.10, rz, rr, col, a * (1f - wave), flat, 0f);
                        }
                    }
                    case DANGER -> {
                        // hazard circle with a disk filling outward over the disarm time carried in facing
                        float fill = dangerFill(i, wp, mk.facing());
                        float pulse = 0.65f + 0.35f * Mth.m_14031_(t * 12f);
                        // Radius clamped to 1..MAX_CIRCLE. The outline pulses, the disk grows to
                        // r·fill, and a white circle at least 0.3 wide marks the fill edge.
                        float r = Math.min(MAX_CIRCLE, Math.max(1, wp.radius()));
                        circle(buf, matrix, rx, ry + 0.08, rz, r, col, Math.min(1f, a * 2.2f * pulse), flat, 0f);
                        disk(buf, matrix, rx, ry + 0.05, rz, r * fill, col, Math.min(0.45f, a * 0.8f));
                        circle(buf, matrix, rx, ry + 0.10, rz, Math.max(0.3f, r * fill), 0xFFFFFF, Math.min(1f, a * 1.5f), flat, 0f);
                    }
                    default -> beam(buf, matrix, rx, ry, rz, POINT_HEIGHT, width(flat), col, a * nearFade(flat), flat);
                }

                // Labels are skipped for state-2 markers and beyond LABEL_RANGE. Rings get a label
                // only when they are in state 1 or are the first marker, so a route of rings does
                // not flood the screen.
                if (cfg.beamLabels && mk.state() != 2 && d < LABEL_RANGE
                        && (!ring || mk.state() == 1 || i == 0)) {
                    LABEL[i] = true;
                    // Rings put the label just above their top edge (radius + 1.4). Targets put it
                    // at 4.6, above the diamond, and other kinds at 3.4.
                    LX[i] = rx; LY[i] = ring ? ry + wp.radius() + 1.4 : (ry + (mk.kind() == 3 ? 4.6 : 3.4)); LZ[i] = rz;
                    LD[i] = d; LC[i] = col; LA[i] = fade;
                    LTEXT[i] = wp.label();
                    anyLabel = true;
                }
            }
            // The lane is drawn only when the current ring is followed by another ring in the same
            // dimension. The lane's endpoints use the raw waypoint positions, not smoothed ones.
            if (nextRing >= 0 && nextRing + 1 < n) {
                EventExtras.Marker fromMk = markers.get(nextRing), toMk = markers.get(nextRing + 1);
                if (toMk.kind() == 2 && dimId.equals(toMk.point().dimension())) {
                    Waypoint a = fromMk.point(), b = toMk.point();
                    guide(buf, matrix, a.x() + 0.5 - cam.f_82479_, a.y() - cam.f_82480_, a.z() + 0.5 - cam.f_82481_,
                            b.x() + 0.5 - cam.f_82479_, b.y() - cam.f_82480_, b.z() + 0.5 - cam.f_82481_, NoticeLook.orElse(fromMk.color(), fallback), 0.16f, t);
                }
            }
            // Clears labels and disarm timers in slots past the current marker count, so entries
            // left from a longer list neither draw nor resume.
            for (int i = n; i < LEGACY; i++) LABEL[i] = false;
            clearDanger(n);
            LABEL[LEGACY] = false;
            // legacy single beam for this event (zones get a ground circle)
            if (legacy != null && dimId.equals(legacy.dimension())) {
                double rx = legacy.x() + 0.5 - cam.f_82479_, ry = legacy.y() - cam.f_82480_, rz = legacy.z() + 0.5 - cam.f_82481_;
                double flat = Math.sqrt(rx * rx + rz * rz);
                if (flat <= range) {
                    float fade = fade(flat, range);
                    boolean zone = legacy.radius() > 0;
                    // The legacy beam is dimmer for zones (0.26) than for points (0.45), and it
                    // uses the horizontal distance for both fade and range.
                    float a = (zone ? 0.26f : 0.45f) * fade * nearFade(flat);
                    beam(buf, matrix, rx, ry, rz, POINT_HEIGHT, width(flat), fallback, a, flat);
                    if (zone && legacy.radius() <= MAX_CIRCLE)
                        circle(buf, matrix, rx, ry + 0.06, rz, legacy.radius(), fallback, a, flat, 0f);
                    if (cfg.beamLabels && flat < LABEL_RANGE) {
                        LABEL[LEGACY] = true;
                        LX[LEGACY] = rx; LY[LEGACY] = ry + 3.4; LZ[LEGACY] = rz;
                        LD[LEGACY] = flat; LC[LEGACY] = fallback; LA[LEGACY] = fade;
                        LTEXT[LEGACY] = legacy.label();
                        anyLabel = true;
                    }
                }
            }
        } finally {
            BufferUploader.m_231202_(buf.m_231175_());
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
        }
        // Labels are drawn after the quad batch is uploaded, and only if some slot was marked and
        // the client options flag f_92062_ is not set.
        if (anyLabel && !mc.f_91066_.f_92062_) drawLabels(event.getPoseStack(), mc);
    }

    // --- color fade with distance ---
    private static float fade(double d, double range) {
        return (float) Mth.m_14008_((range - d) / (range * 0.2), 0.0, 1.0);
    }

    /**
     * Dims beams the viewer stands on or near. The value is 0.25 within 3.5 blocks, rises
     * linearly, and reaches full at 9.5. For example, flat 5.5 gives (5.5 − 1.5)/8 = 0.5.
     */
    private static float nearFade(double flat) {
        return (float) Mth.m_14008_((flat - 1.5) / 8, 0.25, 1.0);
    }

    /**
     * Beam width grows with distance so far beams stay visible. For example, flat 100 gives 0.55 +
     * 0.6 = 1.15, and it caps at 4 from about 575 blocks.
     */
    private static float width(double flat) {
        return (float) Math.min(4.0, 0.55 + flat * 0.006);
    }

    // --- primitives ---
    private static void vertex(BufferBuilder buf, Matrix4f m, double x, double y, double z, int rgb, float a) {
        buf.m_252986_(m, (float) x, (float) y, (float) z)
                .m_85950_(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f, Mth.m_14036_(a, 0f, 1f))
                .m_5752_();
    }

    // camera-facing vertical strip fading out to its edges and top, with a white core up close
    private static void beam(BufferBuilder buf, Matrix4f m, double x, double y, double z,
                             float height, float width, int rgb, float alpha, double flat) {
        // The strip's horizontal axis (rX, rZ) is perpendicular to the camera-to-beam direction,
        // so the flat strip always faces the viewer. Directly overhead it falls back to the x
        // axis. A wide colored layer always draws, and a narrow white core is added only within
        // LOD_FAR.
        if (alpha <= 0.01f) return;
        double len = Math.sqrt(x * x + z * z);
        double rX = len < 1e-4 ? 1 : -z / len, rZ = len < 1e-4 ? 0 : x / len;
        double mid = y + height * 0.3, top = y + height;
        beamLayer(buf, m, x, y, z, mid, top, rX, rZ, width * 2.6f, rgb, alpha * 0.55f);
        if (flat < LOD_FAR)
            beamLayer(buf, m, x, y, z, mid, top, rX, rZ, width * 0.7f, 0xFFFFFF, alpha * 0.7f);
    }

    /**
     * Emits four quads. The bottom half runs from the base to mid at 30% height, and the top half
     * runs from mid to top. Each half has a left and a right side. Alpha is full on the centre
     * line and zero at the edges and the top, so the beam reads as a soft column that fades
     * upward.
     */
    private static void beamLayer(BufferBuilder buf, Matrix4f m, double x, double y, double z, double mid, double top,
                                  double rX, double rZ, float w, int rgb, float a) {
        double ox = rX * w * 0.5, oz = rZ * w * 0.5;
        float am = a * 0.65f;
        vertex(buf, m, x - ox, y, z - oz, rgb, 0f);
        vertex(buf, m, x, y, z, rgb, a);
        vertex(buf, m, x, mid, z, rgb, am);
        vertex(buf, m, x - ox, mid, z - oz, rgb, 0f);
        vertex(buf, m, x, y, z, rgb, a);
        vertex(buf, m, x + ox, y, z + oz, rgb, 0f);
        vertex(buf, m, x + ox, mid, z + oz, rgb, 0f);
        vertex(buf, m, x, mid, z, rgb, am);
        vertex(buf, m, x - ox, mid, z - oz, rgb, 0f);
        vertex(buf, m, x, mid, z, rgb, am);
        vertex(buf, m, x, top, z, rgb, 0f);
        vertex(buf, m, x - ox, top, z - oz, rgb, 0f);
        vertex(buf, m, x, mid, z, rgb, am);
        vertex(buf, m, x + ox, mid, z + oz, rgb, 0f);
        vertex(buf, m, x + ox, top, z + oz, rgb, 0f);
        vertex(buf, m, x, top, z, rgb, 0f);
    }

    // circle on the ground: bright ring line with soft outer and inner fades
    private static void circle(BufferBuilder buf, Matrix4f m, double x, double y, double z,
                               float radius, int rgb, float a, double flat, float rot) {
        // The band sits around radius: it fades outward over width w to ro and inward over 2w to
        // ri. For example, radius 10 gives w = 0.6, ro = 10.6 and ri = 8.8. Beyond LOD_FAR every
        // other segment is skipped. The rot parameter is not read.
        if (a <= 0.01f || radius <= 0.1f) return;
        int step = flat > LOD_FAR ? 2 : 1; // distant zones need far fewer segments
        float w = Math.max(0.25f, Math.min(1.2f, radius * 0.06f));
        float ri = Math.max(0, radius - w * 2.0f), ro = radius + w;
        for (int i = 0; i < SEG; i += step) {
            int j = Math.min(SEG, i + step);
            double c0 = COS[i], s0 = SIN[i], c1 = COS[j], s1 = SIN[j];
            // outer soft glow
            vertex(buf, m, x + c0 * radius, y, z + s0 * radius, rgb, a);
            vertex(buf, m, x + c0 * ro, y, z + s0 * ro, rgb, 0f);
            vertex(buf, m, x + c1 * ro, y, z + s1 * ro, rgb, 0f);
            vertex(buf, m, x + c1 * radius, y, z + s1 * radius, rgb, a);
            // inner fade
            vertex(buf, m, x + c0 * ri, y, z + s0 * ri, rgb, 0f);
            vertex(buf, m, x + c0 * radius, y, z + s0 * radius, rgb, a);
            vertex(buf, m, x + c1 * radius, y, z + s1 * radius, rgb, a);
            vertex(buf, m, x + c1 * ri, y, z + s1 * ri, rgb, 0f);
        }
    }

    /**
     * Checks the full marker list, including markers past the 16 drawn slots.
     */
    private static boolean hasDanger(List<EventExtras.Marker> markers) {
        for (int i = 0; i < markers.size(); i++) if (markers.get(i).kind() == DANGER) return true;
        return false;
    }

    /**
     * Zeroes disarm start times from slot `from` upward, so any danger marker that shows up there
     * again starts its fill from empty.
     */
    private static void clearDanger(int from) {
        for (int i = from; i < SLOTS; i++) DSTART[i] = 0L;
    }

    // staged disarm: fraction 0..1 of the current disarm since its start
    private static float dangerFill(int slot, Waypoint wp, float seconds) {
        // Coordinate hash that tells when the danger marker in this slot has moved to a new
        // position.
        long key = wp.x() * 73856093L ^ wp.y() * 19349663L ^ wp.z() * 83492791L;
        long now = System.currentTimeMillis();
        // Restarts the fill when the position changes, when no start is recorded, or 30 s after
        // the last start. The duration is clamped to 0.5..15 s. For example, with 3 s, 1.5 s after
        // the start the fill is 0.5, and it stays 1 until a restart.
        if (DKEY[slot] != key || DSTART[slot] == 0L || now - DSTART[slot] > 30_000) {
            DKEY[slot] = key;
            DSTART[slot] = now;
            DLEN[slot] = Math.max(0.5f, Math.min(15f, seconds));
        }
        return Mth.m_14036_((now - DSTART[slot]) / (DLEN[slot] * 1000f), 0f, 1f);
    }

    // translucent horizontal disc (fan) from the center out to radius
    private static void disk(BufferBuilder buf, Matrix4f m, double x, double y, double z,
                             float radius, int rgb, float a) {
        // Each pair of segments becomes one quad whose last corner repeats, so it renders as a
        // triangle from the centre, which is dimmer at 0.6 of a, out to the rim.
        if (a <= 0.01f || radius <= 0.1f) return;
        for (int i = 0; i < SEG; i += 2) {
            int j = Math.min(SEG, i + 2);
            vertex(buf, m, x, y, z, rgb, a * 0.6f);
            vertex(buf, m, x + COS[i] * radius, y, z + SIN[i] * radius, rgb, a);
            vertex(buf, m, x + COS[j] * radius, y, z + SIN[j] * radius, rgb, a);
            vertex(buf, m, x + COS[j] * radius, y, z + SIN[j] * radius, rgb, a);
        }
    }

    // target marker: pulsing double diamond, white core inside the marker color
    private static void diamond(BufferBuilder buf, Matrix4f m, double x, double y, double z,
                                float size, int rgb, float a, float t) {
        double len = Math.sqrt(x * x + z * z);
        double rX = len < 1e-4 ? 1 : -z / len, rZ = len < 1e-4 ? 0 : x / len;
        // Half-width swings between 35% and 100% of size, which gives the diamond a spinning look
        // while its height stays fixed.
        double sw = size * (0.35 + 0.65 * Math.abs(Mth.m_14089_(t * 2.2f))); // half-width pulses over time
        // Layer 0 is a larger (×1.8) tinted halo at 30% alpha. Layer 1 is the white core. The side
        // corners come from the white-only vertex overload: the halo's side corners are
        // transparent and the core's are at 80% of its alpha.
        for (int layer = 0; layer < 2; layer++) {
            double k = layer == 0 ? 1.8 : 1.0;
            float al = layer == 0 ? a * 0.3f : a;
            int c = layer == 0 ? rgb : 0xFFFFFF;
            double hx = rX * sw * k, hz = rZ * sw * k, h = size * k;
            vertex(buf, m, x, y + h, z, c, al);
            vertex(buf, m, x + hx, y, z + hz, layer == 0 ? 0 : al * 0.8f);
            vertex(buf, m, x, y - h, z, c, al);
            vertex(buf, m, x - hx, y, z - hz, layer == 0 ? 0 : al * 0.8f);
        }
    }

    /**
     * Overload for white vertices, used by diamond for its side corners.
     */
    private static void vertex(BufferBuilder buf, Matrix4f m, double x, double y, double z, float a) {
        vertex(buf, m, x, y, z, 0xFFFFFF, a);
    }

    // vertical gate ring turned by facing; the next ring pulses and gets a white core
    private static void ring(BufferBuilder buf, Matrix4f m, double x, double y, double z,
                             int radius, float facing, int rgb, byte state, float a, float t, double d) {
        // The ring stands upright. Its angle table maps to the horizontal axis (ux, uz), set by
        // facing in degrees, and to world up. For example, facing 0 gives a ring plane along z. A
        // radius below 1 is raised to 1.
        float r = Math.max(1f, radius);
        double f = Math.toRadians(facing);
        double ux = -Math.sin(f), uz = Math.cos(f); // horizontal axis of the ring plane
        boolean next = state == 1;
        float pulse = next ? (0.8f + 0.2f * Mth.m_14031_(t * 4.5f)) : 1f;
        // Rings in state 1 pulse both in brightness (0.8..1.0) and in band width (±15%).
        float w = Math.max(0.3f, r * 0.07f) * (next ? (1f + 0.15f * Mth.m_14031_(t * 4.5f)) : 1f);
        // Segment step thins with distance: 1 up to LOD_FAR, 2 up to twice LOD_FAR, and 3 beyond.
        // For example, at d = 500 the ring uses 16 segments.
        int step = d > LOD_FAR * 2 ? 3 : d > LOD_FAR ? 2 : 1;
        float core = Math.min(1f, a * 1.4f * pulse);
        for (int i = 0; i < SEG; i += step) {
            int j = Math.min(SEG, i + step);
            band(buf, m, x, y, z, ux, uz, COS[i], SIN[i], COS[j], SIN[j], r - w, r + w, rgb, core, core);
            // soft glow outside and inside the band
            band(buf, m, x, y, z, ux, uz, COS[i], SIN[i], COS[j], SIN[j], r + w, r + w * 4f, rgb, core * 0.45f, 0f);
            band(buf, m, x, y, z, ux, uz, COS[i], SIN[i], COS[j], SIN[j], r - w * 3f, r - w, rgb, 0f, core * 0.45f);
            if (next && d < LOD_FAR) {
                // white core ring + a faint fill across the opening
                band(buf, m, x, y, z, ux, uz, COS[i], SIN[i], COS[j], SIN[j], r - w * 0.3f, r + w * 0.3f, 0xFFFFFF, core * 0.8f, core * 0.8f);
                // A faint fill spans from the centre to the inner glow edge. Its alpha is 0.10 at
                // the centre and 0.03 at the edge.
                band(buf, m, x, y, z, ux, uz, COS[i], SIN[i], COS[j], SIN[j], 0f, r - w * 3f, rgb, 0.10f * pulse, 0.03f);
            }
        }
    }

    // quad of the ring band between radial angles (u horizontal in the ring plane, world up)
    private static void band(BufferBuilder buf, Matrix4f m, double x, double y, double z,
                             double ux, double uz, float c0, float s0, float c1, float s1,
                             float r0, float r1, int rgb, float a0, float a1) {
        // r0 and r1 are the inner and outer radii of this quad. Alpha a0 applies at r0 and a1 at
        // r1, which gives the radial fades.
        vertex(buf, m, x + ux * c0 * r0, y + s0 * r0, z + uz * c0 * r0, rgb, a0);
        vertex(buf, m, x + ux * c0 * r1, y + s0 * r1, z + uz * c0 * r1, rgb, a1);
        vertex(buf, m, x + ux * c1 * r1, y + s1 * r1, z + uz * c1 * r1, rgb, a1);
        vertex(buf, m, x + ux * c1 * r0, y + s1 * r0, z + uz * c1 * r0, rgb, a0);
    }

    // lane between consecutive route rings: moving faint dashes facing the camera
    private static void guide(BufferBuilder buf, Matrix4f m,
                              double ax, double ay, double az, double bx, double by, double bz, int rgb, float a, float t) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 2) return;
        // Because the coordinates are camera-relative, the negated midpoint points from the lane's
        // middle toward the camera. Crossing it with the lane direction gives a width vector that
        // faces the viewer. The lane is skipped when the camera sits on the line or the rings are
        // under 2 apart.
        double mx = -(ax + dx * 0.5), my = -(ay + dy * 0.5), mz = -(az + dz * 0.5);
        double px = dy * mz - dz * my, py = dz * mx - dx * mz, pz = dx * my - dy * mx;
        double pl = Math.sqrt(px * px + py * py + pz * pz);
        if (pl < 1e-6) return;
        double wid = 0.35;
        px = px / pl * wid; py = py / pl * wid; pz = pz / pl * wid;

        // About one dash per 6 blocks, clamped to 4..60. Each dash covers 45% of its step and all
        // dashes slide forward by 0.8 steps per second. For example, for a 30-block lane with
        // shift 0.5, the last dash spans 0.9 to 0.99 of the way.
        int dashes = Mth.m_14045_((int) (len / 6), 4, 60);
        float shift = (t * 0.8f) % 1f;
        for (int i = 0; i < dashes; i++) {
            double k0 = (i + shift) / dashes;
            double k1 = Math.min(1.0, (i + shift + 0.45) / dashes);
            // Only a dash that would start at or past the end is dropped. A dash that would run
            // past the end is cut at k1 = 1.
            if (k0 >= 1.0) continue;
            double x0 = ax + dx * k0, y0 = ay + dy * k0, z0 = az + dz * k0;
            double x1 = ax + dx * k1, y1 = ay + dy * k1, z1 = az + dz * k1;
            vertex(buf, m, x0 - px, y0 - py, z0 - pz, rgb, a);
            vertex(buf, m, x0 + px, y0 + py, z0 + pz, rgb, a);
            vertex(buf, m, x1 + px, y1 + py, z1 + pz, rgb, a);
            vertex(buf, m, x1 - px, y1 - py, z1 - pz, rgb, a);
        }
    }

    // floating name + distance billboards, drawn see-through
    private static void drawLabels(PoseStack pose, Minecraft mc) {
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Quaternionf camRot = mc.m_91290_().m_253208_();
        Font font = mc.f_91062_;
        boolean drew = false;
        for (int i = 0; i < SLOTS; i++) {
            if (!LABEL[i] || LTEXT[i] == null) continue;
            // width is a pure function of the localized text: measure once per text
            if (WREF[i] != LTEXT[i]) { WREF[i] = LTEXT[i]; WVAL[i] = font.m_92852_(EventText.local(LTEXT[i])); }
            // distance string only changes in whole units: rebuild per change, not per frame
            int dist = (int) Math.round(LD[i]);
            // Distances of 1000 or more are keyed by negative hundreds, so a km value can never
            // share a key with a metre value. For example, 1234 gives key −12 and the string "1.2
            // km", and 999 gives "999 m".
            int keyDist = dist >= 1000 ? -(dist / 100) : dist;
            if (keyDist != DVAL[i]) {
                DVAL[i] = keyDist;
                DSTR[i] = dist >= 1000 ? (dist / 1000) + "." + (dist / 100 % 10) + " km" : dist + " m";
            }
            // scale keeps on-screen size roughly constant with distance
            float s = (float) Math.max(0.028, LD[i] * 0.0024);
            int alpha = Mth.m_14045_((int) (LA[i] * 255), 8, 255);
            pose.m_85836_();
            try {
                pose.m_85837_(LX[i], LY[i], LZ[i]);
                pose.m_252781_(camRot);
                // Negative x and y scales flip the billboard so text reads the right way round
                // after the camera rotation.
                pose.m_85841_(-s, -s, s);
                Matrix4f matrix = pose.m_85850_().m_252922_();
                // The background alpha follows the label fade but is capped at 96. The text alpha
                // has a floor of 8, so a faded label never vanishes entirely while it is marked.
                int bg = (Math.min(alpha, 96) << 24);
                font.m_272077_(EventText.local(LTEXT[i]), -WVAL[i] / 2f, -10f,
                        (alpha << 24) | (LC[i] & 0xFFFFFF), false, matrix, buffers,
                        Font.DisplayMode.SEE_THROUGH, bg, 0xF000F0);
                String d = DSTR[i];
                font.m_271703_(d, -font.m_92895_(d) / 2f, 1f, (alpha << 24) | 0xE8E8F0, false, matrix, buffers,
                        Font.DisplayMode.SEE_THROUGH, bg, 0xF000F0);
                drew = true;
            } finally {
                pose.m_85849_();
            }
        }
        if (drew) buffers.m_109911_();
    }

    /**
     * Leaving a server clears the dimension, the frame clock, smoothing, labels, cached widths and
     * disarm timers, so the next session starts with nothing carried over.
     */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        dimKey = null;
        dimId = "";
        lastNanos = 0;
        for (int i = 0; i < SLOTS; i++) {
            SV[i] = false;
            LABEL[i] = false;
            LTEXT[i] = null;
            WREF[i] = null;
            DKEY[i] = 0L;
            DSTART[i] = 0L;
        }
    }
}
