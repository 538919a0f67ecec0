package com.evsatec.client.kiweapon;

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
 * Additive arc, beam and burst effects.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SlashRenderer {
    static final int MAX_FX = 96;
    private static final int WHITE = 0xFFFFFF;

    /** How the effect moves and appears. */
    enum Type {
        /** Stays put and opens up. */
        ARC,
        /** An arc that travels forward. */
        MOVING,
        /** A beam that extends from a start point to a tip. */
        THRUST,
        /** A round blast grows around one point. */
        BURST
    }

    /**
     * One active effect.
     */
    static final class Fx {
        final Type   type;
        final int    color;
        final Vec3   origin;
        final Vec3   forward;
        final Vec3   side;
        final float  radius;
        final float  sweep;
        final float  thick;
        final boolean reverse;
        final boolean big;
        final double start;   // "now" when it appears
        final int    life;
        // MOVING only: distance travelled per tick and total range (<= 0 is free).
        float        speed;
        float        range;
        // MOVING only: the ray id and, once the ray stopped, where. Links a wave to a ray.
        int          waveId    = -1;
        /**
         * -1 means not stopped. Once set, this is a distance along forward from origin.
         */
        double       stoppedAt = -1.0;
        double       stoppedTick = -1.0; // tick when the wave stopped
        // THRUST only: where the beam starts (the tip is `origin`).
        Vec3         from;

        Fx(final Type type, final int color, final Vec3 origin, final Vec3 forward, final Vec3 side,
           final float radius, final float sweep, final float thick, final boolean reverse,
           final boolean big, final double start, final int life) {
            this.type   = type;
            // Only the RGB bits are kept. Any alpha byte is dropped.
            this.color  = color & 0xFFFFFF;
            this.origin = origin;
            this.forward = forward;
            this.side   = side;
            this.radius = radius;
            this.sweep  = sweep;
            this.thick  = thick;
            this.reverse = reverse;
            this.big    = big;
            this.start  = start;
            // Every effect lasts at least 2 ticks.
            this.life   = Math.max(2, life);
        }
    }

    private static final List<Fx> FX = new ArrayList<>();
    private static long ticks;

    private static final int STACKS = 8;   // latitude bands of the sphere
    private static final int SLICES = 14;  // segments around the sphere

    private SlashRenderer() {}

    // ---------- spawning ----------

    static long now() {
        return ticks;
    }

    /** Advances the clock by one tick and drops finished effects. */
    static void tick() {
        ticks += 1L;
        if (FX.isEmpty()) {
            return;
        }
        final Iterator<Fx> it = FX.iterator();
        while (it.hasNext()) {
            final Fx fx = it.next();
            final double age = ticks - fx.start;
            // A stopped wave is kept at most 5 ticks past its stop, never past its own life.
            // Example: start 100, life 30, stopped at 110 gives end = min(130, 115) - 100 = 15.
            final double end = fx.stoppedTick >= 0.0
                    ? Math.min(fx.start + fx.life, fx.stoppedTick + 5.0) - fx.start
                    : fx.life;
            // The extra tick covers the partial tick the renderer adds to the clock, so an effect
            // at age end still gets drawn until the next tick.
            if (age > end + 1.0) {
                it.remove();
            }
        }
    }

    static void clear() {
        FX.clear();
    }

    private static void add(final Fx fx) {
        if (FX.size() >= MAX_FX) {
            // When full, the oldest effect is dropped first. Removing from the head of an
            // ArrayList shifts all 95 others.
            FX.remove(0);
        }
        FX.add(fx);
    }

    static Vec3 forward(final float yaw, final float pitch) {
        return Vec3.m_82498_(pitch, yaw);
    }

    static Vec3 right(final float yaw) {
        final double rad = Math.toRadians(yaw);
        // This vector is horizontal and unit length. Yaw 0 gives (-1, 0, 0).
        return new Vec3(-Math.cos(rad), 0.0, -Math.sin(rad));
    }

    /**
     * Side direction of an ARC, rotated by roll around the forward axis.
     */
    static Vec3 side(final float yaw, final float pitch, final float roll) {
        final Vec3 f = forward(yaw, pitch);
        final Vec3 r = right(yaw);
        final Vec3 u = r.m_82537_(f).m_82541_();
        final double a = Math.toRadians(roll);
        // Roll 0 leaves the side equal to r. Roll 90 turns it fully onto u.
        return r.m_82490_(Math.cos(a)).m_82549_(u.m_82490_(Math.sin(a))).m_82541_();
    }

    /**
     * Starts an arc slash that stays in place, optionally after a delay in ticks.
     */
    static void slash(final Vec3 center, final float yaw, final float pitch, final float roll,
                      final float radius, final float sweepDeg, final boolean reverse,
                      final boolean big, final int color, final int delay) {
        final Vec3 f = forward(yaw, pitch);
        final Vec3 s = side(yaw, pitch, roll);
        add(new Fx(Type.ARC, color, center, f, s, radius,
                (float) Math.toRadians(Mth.m_14036_(sweepDeg, 30.0f, 360.0f)),
                big ? 0.34f : 0.26f, reverse, big,
                ticks + Math.max(0, delay), big ? 12 : 9));
    }

    /**
     * Starts a 360 degree arc.
     */
    static void spin(final Vec3 center, final float yaw, final float radius, final int color) {
        final Vec3 f = forward(yaw, 0.0f);
        final Vec3 s = right(yaw);
        // A full 2 pi sweep gets the slower swing and tail lag in drawSlash.
        add(new Fx(Type.ARC, color, center, f, s, radius, (float) (Math.PI * 2.0), 0.22f,
                false, true, ticks, 11));
    }

    /**
     * Starts a traveling arc.
     *
     * @param yaw direction yaw in degrees
     * @param pitch direction pitch in degrees
     * @param speed distance per tick in blocks.
     * @param range total distance in blocks, <= 0 for no limit.
     * @param color RGB colour
     */
    static Fx crescent(final Vec3 from, final float yaw, final float pitch, final float roll,
                       final float radius, final float speed, final float range, final int color) {
        final Vec3 f = forward(yaw, pitch);
        final Vec3 s = side(yaw, pitch, roll);
        final float sp = Math.max(0.05f, speed);
        // speed is at least 0.05, so this division is finite. Example: range 20 at speed 0.5 gives
        // 40 + 5 = 45 ticks, and the cap is 80.
        // With no limit (range <= 0) the life is the cap.
        final int life = range > 0.0f ? (int) Math.ceil(Math.max(1.0f, range) / sp) + 5 : 80;
        final Fx fx = new Fx(Type.MOVING, color, from, f, s, radius,
                (float) Math.toRadians(160.0), 0.42f, false, true, ticks, Math.min(80, life));
        // This stores the floored speed. range is stored unchanged.
        fx.speed = sp;
        fx.range = range;
        add(fx);
        return fx;
    }

    /**
     * Starts a crescent linked to the wave with the given id.
     */
    static void wave(final int id, final Vec3 from, final float yaw, final float pitch,
                         final float roll, final float width, final float speed, final float range,
                         final int color) {
        final Fx fx = crescent(from, yaw, pitch, roll,
                Math.max(0.6f, width * 0.5f + 0.3f), speed, range, color);
        fx.waveId = id;
    }

    /** The ray stopped. Its crescents halt at that point and fade out shortly after. */
    static void stopWave(final int id, final Vec3 at) {
        for (final Fx fx : FX) {
            // Only the first stop counts. Later stops for the same id leave an already stopped
            // crescent alone.
            if (fx.waveId == id && fx.stoppedTick < 0.0) {
                // This is the distance along forward to the stop point. A point behind the origin
                // halts the crescent at the origin.
                fx.stoppedAt = Math.max(0.0, at.m_82546_(fx.origin).m_82526_(fx.forward));
                fx.stoppedTick = ticks;
            }
        }
    }

    /**
     * Thrust: a thin beam that grows from {@code from} to the far point {@code tip}.
     * This extends along the ray rather than travelling as a crescent.
     *
     * @param width tip radius (bigger value is thicker)
     */
    static void thrust(final Vec3 from, final Vec3 tip, final float width, final int color) {
        final Vec3 d = tip.m_82546_(from);
        // Beams shorter than 0.01 blocks are not created.
        if (d.m_82556_() < 1.0E-4) {
            return;
        }
        // A THRUST stores the tip as origin, the unit direction as forward and the length as
        // radius. The big flag tests the width before clamping.
        final Fx fx = new Fx(Type.THRUST, color, tip, d.m_82541_(), Vec3.f_82478_,
                (float) d.m_82553_(), 0.0f, Mth.m_14036_(width, 0.05f, 1.0f), false,
                width >= 0.35f, ticks, 7);
        fx.from = from;
        add(fx);
    }

    /** Burst: a quick puff at a point. */
    static void burst(final Vec3 at, final float radius, final int color) {
        // Bursts are at least 0.5 blocks in radius.
        add(new Fx(Type.BURST, color, at, Vec3.f_82478_, Vec3.f_82478_,
                Math.max(0.5f, radius), 0.0f, 0.0f, false, true, ticks, 12));
    }

    // ---------- rendering (client side) ----------

    @SubscribeEvent
    public static void onRenderLevel(final RenderLevelStageEvent event) {
        // Effects are drawn once per frame, after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || FX.isEmpty()) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        final Vec3 cam = event.getCamera().m_90583_();
        final Matrix4f m = event.getPoseStack().m_85850_().m_252922_();
        // The partial tick makes motion smooth between ticks. The tick clock itself only advances
        // in tick().
        final double now = ticks + event.getPartialTick();

        // Additive pass so effects add light instead of hiding the world.
        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE adds light, so the order of drawing does not matter and effects need
        // no sorting. Depth writes are off so effects never hide one another.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Culling is off because quad winding depends on sweep direction and view side.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        final BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        try {
            // Every effect is drawn into this one QUADS batch, so every helper must emit vertices
            // in groups of exactly four.
            buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            for (final Fx fx : FX) {
                final double age = now - fx.start;
                if (age < 0.0) {
                    continue;
                }
                switch (fx.type) {
                    case ARC -> drawSlash(buf, m, cam, fx, age);
                    case MOVING -> drawMoving(buf, m, cam, fx, age, now);
                    case THRUST -> drawThrust(buf, m, cam, fx, age);
                    case BURST -> drawBurst(buf, m, cam, fx, age);
                    default -> {
                    }
                }
            }
            BufferUploader.m_231202_(buf.m_231175_());
        } finally {
            // An open buffer reaches this point only when drawing threw before the upload. Closing
            // it here means the next frame does not start on a half-filled builder.
            if (buf.m_85732_()) {
                buf.m_231175_().m_231200_();
            }
            // This restores default state even after a failure, so later rendering does not
            // inherit additive blending or disabled depth writes.
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    /**
     * Draw an arc that does not move and grows in one place.
     */
    private static void drawSlash(final BufferBuilder buf, final Matrix4f m, final Vec3 cam,
                                  final Fx fx, final double age) {
        // A sweep of at least 1.9 pi (about 342 degrees) counts as a full circle and gets a slower
        // 5-tick swing.
        final double swing = fx.sweep >= Math.PI * 1.9 ? 5.0 : 3.0;
        // Climbs from the handle to the far point.
        float head = (float) easeOut(Mth.m_14008_(age / swing, 0.0, 1.0));
        // Follows from the handle once the swing is done.
        float tail = (float) Mth.m_14008_((age - swing) / Math.max(1.0, fx.life - swing), 0.0, 1.0);
        // A near-full circle keeps its tail at most 0.55 behind the head.
        if (fx.sweep >= Math.PI * 1.9) {
            // Without this lag, a full ring would stay closed until the swing ends.
            tail = Math.max(tail, head - 0.55f);
        }
        // The slash fades over its last 3 ticks. With life 12 that means ages 9 to 12.
        float fade = (float) (1.0 - Mth.m_14008_((age - (fx.life - 3)) / 3.0, 0.0, 1.0));
        // Nothing is drawn once the tail catches the head.
        if (head <= tail || fade <= 0.0f) {
            return;
        }
        final Vec3 c = fx.origin.m_82546_(cam); // fixed at the cast point
        arc(buf, m, c, fx, fx.radius, tail, head, fade * (fx.big ? 1.0f : 0.85f));
    }

    /**
     * Draw an arc that travels forward and halts where its wave stopped.
     * The arc grows only a little while it travels.
     */
    private static void drawMoving(final BufferBuilder buf, final Matrix4f m, final Vec3 cam,
                                   final Fx fx, final double age, final double now) {
        // Distance travelled, capped by the range.
        double dist = age * fx.speed;
        if (fx.range > 0.0f) {
            dist = Math.min(dist, fx.range);
        }
        // Fades at the end of its life, or shortly after the wave stopped.
        float fade = (float) (1.0 - Mth.m_14008_((age - (fx.life - 4)) / 4.0, 0.0, 1.0));
        if (fx.stoppedTick >= 0.0) {
            dist = Math.min(dist, fx.stoppedAt);
            // The fade after a stop lasts 4 ticks and uses now rather than age, so it begins at
            // the stop itself.
            fade = Math.min(fade,
                    (float) (1.0 - Mth.m_14008_((now - fx.stoppedTick) / 4.0, 0.0, 1.0)));
        }
        if (fade <= 0.0f) {
            return;
        }
        float reveal = (float) easeOut(Mth.m_14008_(age / 2.0, 0.0, 1.0)); // opens from the centre
        // Growth is capped at 25%, which is reached by about age 16.7.
        final float grow = 1.0f + (float) Math.min(0.25, age * 0.015);
        final Vec3 c = fx.origin.m_82549_(
                fx.forward.m_82490_(dist - fx.radius * 0.55)).m_82546_(cam);
        // The arc opens evenly from the centre. At age 1, reveal = 0.75 and half = 0.125, so u
        // runs from 0.125 to 0.875.
        final float half = (1.0f - reveal) * 0.5f;
        arc(buf, m, c, fx, fx.radius * grow, half, 1.0f - half, fade);
    }

    /**
     * Draws the arc between tail and head as layered quads: a coloured band,
     * a white edge and a sheet along the normal.
     */
    private static void arc(final BufferBuilder buf, final Matrix4f m, final Vec3 c,
                            final Fx fx, final float radius, final float tail, final float head,
                            final float alpha) {
        // Example: a sweep of 160 degrees (2.79 rad) at radius 1.3 gives 18 segments. The count is
        // kept between 10 and 48.
        final int segs = Mth.m_14045_((int) (fx.sweep * radius * 5.0f), 10, 48);
        final float r = ((fx.color >> 16) & 0xFF) / 255.0f;
        final float g = ((fx.color >> 8) & 0xFF) / 255.0f;
        final float b = (fx.color & 0xFF) / 255.0f;
        Vec3 n = fx.forward.m_82537_(fx.side); // the rotation axis
        // This fallback axis avoids normalising a zero vector when forward and side are parallel
        // or zero.
        n = n.m_82556_() < 1.0E-6 ? new Vec3(0, 1, 0) : n.m_82541_();

        for (int i = 0; i < segs; i++) {
            final float u0 = tail + (head - tail) * i / segs;
            final float u1 = tail + (head - tail) * (i + 1) / segs;
            final float w0 = shape(u0) * fx.thick;
            final float w1 = shape(u1) * fx.thick;
            // Faint at the tail, brightest at the head.
            final float a0 = alpha * (0.35f + 0.65f * (head - tail < 1.0E-4f
                    ? 1.0f : (u0 - tail) / (head - tail)));
            final float a1 = alpha * (0.35f + 0.65f * (head - tail < 1.0E-4f
                    ? 1.0f : (u1 - tail) / (head - tail)));

            final Vec3 d0 = dir(fx, u0);
            final Vec3 d1 = dir(fx, u1);

            final Vec3 o0 = c.m_82549_(d0.m_82490_(radius));                 // outer edge
            final Vec3 o1 = c.m_82549_(d1.m_82490_(radius));
            // The band's depth is w times the radius. At the centre with thick 0.42, the inner
            // edge is at 0.58 radius.
            final Vec3 i0 = c.m_82549_(d0.m_82490_(radius * (1.0f - w0)));   // inner edge
            final Vec3 i1 = c.m_82549_(d1.m_82490_(radius * (1.0f - w1)));

            // Front: coloured band, then a white edge.
            quad(buf, m, i0, o0, o1, i1, r, g, b,
                    a0 * 0.08f, a0 * 0.60f, a1 * 0.60f, a1 * 0.08f);
            // The white edge covers the outer 30% of the band.
            final Vec3 e0 = c.m_82549_(d0.m_82490_(radius * (1.0f - w0 * 0.30f)));
            final Vec3 e1 = c.m_82549_(d1.m_82490_(radius * (1.0f - w1 * 0.30f)));
            quad(buf, m, e0, o0, o1, e1, 1.0f, 1.0f, 1.0f,
                    a0 * 0.20f, a0 * 0.85f, a1 * 0.85f, a1 * 0.20f);

            // Sheet: a second face along the normal, so the effect has thickness.
            final float h0 = radius * w0 * 0.22f;
            final float h1 = radius * w1 * 0.22f;
            // The sheet is centred 40% into the band and is 22% of the band's width tall on each
            // side.
            final Vec3 m0 = c.m_82549_(d0.m_82490_(radius * (1.0f - w0 * 0.40f)));
            final Vec3 m1 = c.m_82549_(d1.m_82490_(radius * (1.0f - w1 * 0.40f)));
            quad(buf, m, m0.m_82546_(n.m_82490_(h0)), m0.m_82549_(n.m_82490_(h0)),
                    m1.m_82549_(n.m_82490_(h1)), m1.m_82546_(n.m_82490_(h1)),
                    r, g, b, a0 * 0.15f, a0 * 0.15f, a1 * 0.15f, a1 * 0.15f);
        }
    }

    /** Unit direction at position u along the sweep; reverse swaps the end it starts from. */
    private static Vec3 dir(final Fx fx, final float u) {
        final double half = fx.sweep * 0.5;
        // u = 0 is at +half and u = 1 is at -half, unless reversed. u = 0.5 always points along
        // forward.
        final double theta = fx.reverse ? -half + u * fx.sweep : half - u * fx.sweep;
        return fx.forward.m_82490_(Math.cos(theta)).m_82549_(fx.side.m_82490_(Math.sin(theta)));
    }

    /** Band width weight at position u: 0 at the ends, 1 at the centre. */
    private static float shape(final float u) {
        // The exponent 0.7 widens the middle. Example: u = 0.25 gives sin = 0.707, which becomes
        // about 0.785.
        return (float) Math.pow(Math.max(0.0, Math.sin(Math.PI * Mth.m_14036_(u, 0.0f, 1.0f))), 0.7);
    }

    /**
     * Thrust: a thin beam grows from {@code from} towards the tip.
     * It is brightest at the tip, where a small glowing sphere sits.
     */
    private static void drawThrust(final BufferBuilder buf, final Matrix4f m, final Vec3 cam,
                                   final Fx fx, final double age) {
        if (fx.from == null) {
            return;
        }
        // Reach the far point quickly.
        final float ext = (float) easeOut(Mth.m_14008_(age / 2.0, 0.0, 1.0));
        // Fades out after the first two ticks.
        final float fade = (float) (1.0 - Mth.m_14008_((age - 2.0) / (fx.life - 2.0), 0.0, 1.0));
        if (fade <= 0.0f) {
            return;
        }
        final Vec3 a = fx.from.m_82546_(cam);            // the hand (thin end)
        final Vec3 tip = a.m_82549_(fx.forward.m_82490_(fx.radius * ext));

        // Two axes across the beam for the cross shape.
        final Vec3 helper = Math.abs(fx.forward.f_82480_) < 0.95
                ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        final Vec3 u = fx.forward.m_82537_(helper).m_82541_();
        final Vec3 v = fx.forward.m_82537_(u).m_82541_();
        final float r = ((fx.color >> 16) & 0xFF) / 255.0f;
        final float g = ((fx.color >> 8) & 0xFF) / 255.0f;
        final float b = (fx.color & 0xFF) / 255.0f;
        final float w = fx.thick * (fx.big ? 1.3f : 1.0f);

        // Two crossed quads, bright at the tip and invisible by the hand.
        for (final Vec3 axis : new Vec3[]{u, v}) {
            // Both far corners are the tip, so each quad is a triangle that is clear at the hand.
            quad(buf, m, a.m_82546_(axis.m_82490_(w)), a.m_82549_(axis.m_82490_(w)), tip, tip, r, g, b,
                    0.00f, 0.00f, 0.75f * fade, 0.75f * fade);
            quad(buf, m, a.m_82546_(axis.m_82490_(w * 0.35f)), a.m_82549_(axis.m_82490_(w * 0.35f)), tip, tip,
                    1.0f, 1.0f, 1.0f,
                    0.00f, 0.00f, 0.90f * fade, 0.90f * fade);
        }
        // Glow at the tip.
        sphere(buf, m, tip, w * 1.6f * (0.6f + 0.4f * ext), fx.color, 0.25f * fade, 0.6f * fade);
    }

    /**
     * Draws a burst as two spheres. The colour sphere expands with a white core inside it.
     * Both fade out over the effect's life.
     */
    private static void drawBurst(final BufferBuilder buf, final Matrix4f m, final Vec3 cam,
                                  final Fx fx, final double age) {
        float t = (float) Mth.m_14008_(age / fx.life, 0.0, 1.0);
        float e = (float) easeOut(t);
        // The radius grows from 25% to 100% of the effect's radius.
        float rad = fx.radius * (0.25f + 0.75f * e);
        final Vec3 c = fx.origin.m_82546_(cam);
        // The colour sphere fades as it grows.
        sphere(buf, m, c, rad, fx.color, 0.25f * (1.0f - t), 0.70f * (1.0f - t));
        // The white core fades faster.
        sphere(buf, m, c, rad * 0.55f, WHITE, 0.55f * (1.0f - t) * (1.0f - t), 0.20f * (1.0f - t));
    }

    /** Ease-out curve (fast start, smooth end). */
    private static double easeOut(final double t) {
        // The result is in [0, 1] for t in [0, 1], with slope 2 at the start and 0 at the end.
        // Example: 0.5 gives 0.75.
        return 1.0 - (1.0 - t) * (1.0 - t);
    }

    /** Four corners of one quad with one colour and a separate alpha per corner. */
    private static void quad(final BufferBuilder buf, final Matrix4f m, final Vec3 v0, final Vec3 v1,
                             final Vec3 v2, final Vec3 v3, final float r, final float g, final float b,
                             final float alpha0, final float alpha1, final float alpha2, final float alpha3) {
        buf.m_252986_(m, (float) v0.f_82479_, (float) v0.f_82480_, (float) v0.f_82481_).m_85950_(
                r, g, b, Mth.m_14036_(alpha0, 0.0f, 1.0f)).m_5752_();
        buf.m_252986_(m, (float) v1.f_82479_, (float) v1.f_82480_, (float) v1.f_82481_).m_85950_(
                r, g, b, Mth.m_14036_(alpha1, 0.0f, 1.0f)).m_5752_();
        buf.m_252986_(m, (float) v2.f_82479_, (float) v2.f_82480_, (float) v2.f_82481_).m_85950_(
                r, g, b, Mth.m_14036_(alpha2, 0.0f, 1.0f)).m_5752_();
        buf.m_252986_(m, (float) v3.f_82479_, (float) v3.f_82480_, (float) v3.f_82481_).m_85950_(
                r, g, b, Mth.m_14036_(alpha3, 0.0f, 1.0f)).m_5752_();
    }

    /**
     * Each table has one more entry than bands, so index i + 1 is valid for the last band. Slice
     * entry SLICES repeats the angle of entry 0 and closes the seam.
     */
    private static final double[] COS_T = new double[STACKS + 1];
    private static final double[] SIN_T = new double[STACKS + 1];
    private static final double[] COS_P = new double[SLICES + 1];
    private static final double[] SIN_P = new double[SLICES + 1];

    static {
        // Angle tables for sphere vertices.
        for (int i = 0; i <= STACKS; i++) {
            // Latitudes run from -pi/2 to pi/2, pole to pole.
            final double t = Math.PI * i / STACKS - Math.PI / 2.0;
            COS_T[i] = Math.cos(t);
            SIN_T[i] = Math.sin(t);
        }
        for (int j = 0; j <= SLICES; j++) {
            final double p = 2.0 * Math.PI * j / SLICES;
            COS_P[j] = Math.cos(p);
            SIN_P[j] = Math.sin(p);
        }
    }

    /**
     * Draws a sphere with separate opacity values for the centre and for its edge.
     */
    private static void sphere(final BufferBuilder buf, final Matrix4f m, final Vec3 c,
                               final float radius, final int rgb, final float alpha, final float rim) {
        // Tiny or fully transparent spheres add no vertices.
        if (radius <= 0.01f || (alpha <= 0.0f && rim <= 0.0f)) {
            return;
        }
        final float r = ((rgb >> 16) & 0xFF) / 255.0f;
        final float g = ((rgb >> 8) & 0xFF) / 255.0f;
        final float b = (rgb & 0xFF) / 255.0f;
        // That is 8 x 14 = 112 quads, or 448 vertices, per sphere.
        for (int i = 0; i < STACKS; i++) {
            for (int j = 0; j < SLICES; j++) {
                sphereVertex(buf, m, c, radius, i, j, r, g, b, alpha, rim);
                sphereVertex(buf, m, c, radius, i, j + 1, r, g, b, alpha, rim);
                sphereVertex(buf, m, c, radius, i + 1, j + 1, r, g, b, alpha, rim);
                sphereVertex(buf, m, c, radius, i + 1, j, r, g, b, alpha, rim);
            }
        }
    }

    private static void sphereVertex(final BufferBuilder buf, final Matrix4f m, final Vec3 c,
                                     final float radius, final int ti, final int pj,
                                     final float r, final float g, final float b,
                                     final float alpha, final float rim) {
        final double nx = COS_T[ti] * COS_P[pj];
        final double ny = SIN_T[ti];
        final double nz = COS_T[ti] * SIN_P[pj];

        final double x = c.f_82479_ + nx * radius;
        final double y = c.f_82480_ + ny * radius;
        final double z = c.f_82481_ + nz * radius;
        // Angle between the surface normal and the view ray from the camera.
        final double len = Math.sqrt(x * x + y * y + z * z);
        // Because c is camera-relative, (x, y, z) is also the ray from the camera to this vertex,
        // so facing is the absolute cosine between that ray and the surface normal. A camera
        // sitting on the vertex counts as facing it.
        final double facing = len < 1.0E-4 ? 1.0 : Math.abs((nx * x + ny * y + nz * z) / len);
        final double edge = 1.0 - facing; // near the silhouette of the sphere
        // The rim term grows towards the silhouette.
        final float a = (float) Mth.m_14008_(alpha + rim * edge * edge, 0.0, 1.0);

        buf.m_252986_(m, (float) x, (float) y, (float) z).m_85950_(r, g, b, a).m_5752_();
    }
}
