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
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * World-space quad effects: swept-arc slashes, a travelling crescent wave,
 * a thrust lance, a radial energy burst, straight lines, floating swords,
 * a flying blade and tumbling shards. All are drawn as additive quads in
 * {@link #onRenderLevel} after the translucent blocks.
 *
 * Timing runs on the {@link #ticks} clock advanced by {@link #tick()}, with
 * the render partial tick added for smooth motion.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SlashRenderer {

    static final int MAX_FX = 640;

    enum Type { ARC, MOVING, THRUST, BURST, LINE, SWORD, BLADE, SHARD }

    /** One effect. All geometry is fixed at spawn; only reveal/fade
     *  animate. {@code start} may be in the future (delayed spawn). */
    static final class Fx {
        final Type type;
        final int color;                  // rgb 0xRRGGBB
        final Vec3 origin;                // world
        final Vec3 f, s;                  // unit forward, unit sideways
        /**
         * This field is shared: ring radius for arcs and swords, lance length for thrust,
         * half-length for lines, and scale for blades and shards.
         */
        final float radius;               // arc: ring radius
        /**
         * This field is shared: sweep angle for arcs, fly distance for swords, and tumble degrees
         * per tick for shards.
         */
        final float sweep;                // arc: arc angle radians
        final float thick;                // arc: band thickness 0..1
        final boolean reverse;            // arc: reversed start->end sweep
        final boolean big;                // bigger / more glow
        final double start;               // absolute tick
        final int life;
        // crescent wave only:
        float speed, range;
        int waveId = -1;
        double stoppedAt = -1;
        double stoppedTick = -1;
        // sword: ring angle @spawn, spin deg/tick, orbit ticks, fly ticks.
        // blade: to (target), hold ticks, fly ticks, stick ticks.
        // shard: vel, n1/n2 (in-plane frame), tumble axis, floor Y.
        Vec3 from, to, vel, n1, n2, axis;
        float ring, spinPerTick;
        int orbitTicks;
        float flyTicks;
        int stick;
        double floorY;          // shard: ground height
        double landAge = -1;    // shard: age at settle (-1 never)
        /**
         * These initializers copy the static tags at construction, so tags set before a spawn call
         * apply to it and to every later spawn until they are changed back.
         */
        int source = tagSource;           // emitting entity id (-1 = none)
        int follow = tagFollow;           // follow this entity (-1 = fixed)
        @Nullable Vec3 followFrom = tagFollowFrom;
        /**
         * This starts at zero, so an entity that is missing from the first frame leaves the effect
         * at its spawn place.
         */
        Vec3 lastFollow = Vec3.f_82478_;  // last good, held while entity gone

        Fx(Type type, int color, Vec3 origin, Vec3 f, Vec3 s, float radius, float sweep,
           float thick, boolean reverse, boolean big, double start, int life) {
            this.type = type;
            // Only 24 bits are kept, so an alpha byte in the caller's int is dropped, and the >>
            // 16 channel reads stay in 0..255.
            this.color = color & 0xFFFFFF;
            this.origin = origin;
            this.f = f;
            this.s = s;
            this.radius = radius;
            this.sweep = sweep;
            this.thick = thick;
            this.reverse = reverse;
            this.big = big;
            this.start = start;
            // Life is at least 2, so the age/life fractions in the draw methods stay finite.
            this.life = Math.max(2, life);
        }
    }

    private static final List<Fx> FX = new ArrayList<>();

    /** Applied to the next spawns (read by the Fx constructor). */
    static int tagSource = -1;
    static int tagFollow = -1;
    @Nullable static Vec3 tagFollowFrom;  // set = follow-anchored
    private static long ticks;

    private SlashRenderer() {
    }

    static long now() {
        return ticks;
    }

    static void tick() {
        ticks++;
        if (FX.isEmpty()) {
            return;
        }
        Iterator<Fx> it = FX.iterator();
        while (it.hasNext()) {
            Fx fx = it.next();
            double age = ticks - fx.start;
            // stopped effects end at most 5 ticks after being stopped
            double end = fx.stoppedTick >= 0
                    ? Math.min(fx.start + fx.life, fx.stoppedTick + 5) - fx.start
                    : fx.life;
            // Removal trails the visual end by one tick. Example: start 100, life 30, stopped at
            // 110 gives end = min(130, 115) - 100 = 15, so the effect goes once age passes 16, at
            // tick 117. Effects with a future start have negative age and stay.
            if (age > end + 1) {
                it.remove();
            }
        }
    }

    static void clear() {
        FX.clear();
    }

    /** Stop everything still emitted by one entity. */
    public static void stopSource(int entityId) {
        // Removal is immediate, with no fade, and includes delayed effects that have not started
        // yet.
        FX.removeIf(fx -> fx.source == entityId);
    }

    private static void add(Fx fx) {
        if (FX.size() >= MAX_FX) {
            // Index 0 is the oldest spawn, because add() only appends. At the cap even a delayed
            // effect that has not shown yet can be dropped.
            FX.remove(0);
        }
        FX.add(fx);
    }

    /** Look direction from an aim pitch/yaw. */
    static Vec3 forward(float yaw, float pitch) {
        return Vec3.m_82498_(pitch, yaw);
    }

    /** Horizontal "right" for a yaw: the side a slash sweeps across.
     *  Yaw-only so horizontal swings stay level whatever the pitch. */
    static Vec3 right(float yaw) {
        double rad = Math.toRadians(yaw);
        // Example: yaw 0 gives (-1, 0, 0), and yaw 90 gives (0, 0, -1).
        return new Vec3(-Math.cos(rad), 0.0, -Math.sin(rad));
    }

    /** Rotate "right" about forward by {@code roll} degrees: 0 = horizontal
     *  swing, 90 = vertical chop, in between = diagonal. */
    static Vec3 side(float yaw, float pitch, float roll) {
        Vec3 f = forward(yaw, pitch);
        Vec3 r = right(yaw);
        Vec3 u = r.m_82537_(f).m_82541_();            // up for a level forward
        double a = Math.toRadians(roll);
        return r.m_82490_(Math.cos(a)).m_82549_(u.m_82490_(Math.sin(a))).m_82541_();
    }

    // --- primitives ----------------------------------------------------------

    static void slash(Vec3 center, float yaw, float pitch, float roll,
                      float radius, float sweepDeg, boolean reverse, boolean big,
                      int color, int delay) {
        Vec3 f = forward(yaw, pitch);
        Vec3 s = side(yaw, pitch, roll);
        // The sweep is clamped to 30..360 degrees. A sweep of 342 degrees or more (1.9 pi) takes
        // the full-spin timing in drawSlash.
        add(new Fx(Type.ARC, color, center, f, s, radius,
                (float) Math.toRadians(Mth.m_14036_(sweepDeg, 30f, 360f)),
                big ? 0.34f : 0.26f, reverse, big, ticks + Math.max(0, delay), big ? 12 : 9));
    }

    static void spin(Vec3 center, float yaw, float radius, int color) {
        Vec3 f = forward(yaw, 0f);
        Vec3 s = right(yaw);
        // The full 2 pi sweep makes drawSlash use the 5-tick swing and the 0.55 tail lag.
        add(new Fx(Type.ARC, color, center, f, s, radius, (float) (Math.PI * 2),
                0.22f, false, true, ticks, 11));
    }

    /** Travelling crescent. Lives until it has covered {@code range}
     *  (at most 80 ticks). */
    static Fx crescent(Vec3 from, float yaw, float pitch, float roll,
                       float radius, float speed, float range, int color) {
        Vec3 f = forward(yaw, pitch);
        Vec3 s = side(yaw, pitch, roll);
        // The floor of 0.05 keeps the life division finite. Example: range 12 at speed 0.6 gives
        // ceil(20) + 5 = 25 ticks, capped at 80. A range above 0 and up to 1 counts as 1; with no
        // limit (range <= 0) the life is the cap.
        float sp = Math.max(0.05f, speed);
        int life = range > 0 ? (int) Math.ceil(Math.max(1f, range) / sp) + 5 : 80;
        Fx fx = new Fx(Type.MOVING, color, from, f, s, radius,
                (float) Math.toRadians(160), 0.42f, false, true, ticks, Math.min(80, life));
        fx.speed = sp;
        fx.range = range;
        add(fx);
        return fx;
    }

    /** Id-addressable crescent so {@link #stopWave} can cut it short. */
    static void wave(int id, Vec3 from, float yaw, float pitch, float roll,
                     float width, float speed, float range, int color) {
        // Example: width 2 gives radius 1.3. Widths up to 0.6 all get the 0.6 minimum.
        Fx fx = crescent(from, yaw, pitch, roll, Math.max(0.6f, width * 0.5f + 0.3f),
                speed, range, color);
        fx.waveId = id;
    }

    static void stopWave(int id, Vec3 at) {
        for (Fx fx : FX) {
            if (fx.waveId == id && fx.stoppedTick < 0) {
                // progress is measured by distance along travel, so the
                // wave freezes where it was stopped
                fx.stoppedAt = Math.max(0, at.m_82546_(fx.origin).m_82526_(fx.f));
                fx.stoppedTick = ticks;
            }
        }
    }

    /** Energy lance from {@code from} to {@code tip}. */
    static void thrust(Vec3 from, Vec3 tip, float width, int color) {
        Vec3 delta = tip.m_82546_(from);
        if (delta.m_82556_() < 1e-4) {
            return;
        }
        // The origin is set to the tip, but drawing starts from from. Radius holds the lance
        // length. Width is clamped to 0.05..1, and widths of 0.35 or more count as big.
        Fx fx = new Fx(Type.THRUST, color, tip, delta.m_82541_(), Vec3.f_82478_,
                (float) delta.m_82553_(), 0f, Mth.m_14036_(width, 0.05f, 1.0f),
                false, width >= 0.35f, ticks, 7);
        fx.from = from;   // the beam's start
        add(fx);
    }

    /** Radial energy burst. */
    static void burst(Vec3 at, float radius, int color) {
        add(new Fx(Type.BURST, color, at, Vec3.f_82478_, Vec3.f_82478_, Math.max(0.5f, radius),
                0f, 0f, false, true, ticks, 12));
    }

    /** Straight line segment. f is the segment direction, radius the
     *  half-length; drawn as a coloured hull around a white core. */
    static void line(Vec3 mid, Vec3 dir, float half, float width, int color, int delay, int life) {
        if (dir.m_82556_() < 1e-6) {
            return;
        }
        add(new Fx(Type.LINE, color, mid, dir.m_82541_(), Vec3.f_82478_, Math.max(0.1f, half),
                0f, Mth.m_14036_(width, 0.01f, 0.6f), false, false, ticks + Math.max(0, delay),
                Math.max(3, life)));
    }

    /** Floating sword: orbits {@code center} on a ring for {@code orbitTicks},
     *  then flies {@code dist} along f over {@code flyTicks} and fades. */
    static void sword(Vec3 center, Vec3 f, float ringRadius, float ring,
                      float spinPerTick, int orbitTicks, float dist, float flyTicks,
                      int color, int delay) {
        // A zero direction falls back to +Z. Example: orbit 10 and fly 4.5 give life 10 + 5 + 6 =
        // 21, which leaves room for the 5-tick fade after flight.
        Fx fx = new Fx(Type.SWORD, color, center, f.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : f.m_82541_(),
                Vec3.f_82478_, ringRadius, dist, 0f,
                false, true, ticks + Math.max(0, delay), orbitTicks + (int) Math.ceil(flyTicks) + 6);
        fx.ring = ring;
        fx.spinPerTick = spinPerTick;
        fx.orbitTicks = Math.max(0, orbitTicks);
        fx.flyTicks = Math.max(1f, flyTicks);
        add(fx);
    }

    /** Single blade: hovers at {@code from} for {@code hold} ticks, flies to
     *  {@code to} over {@code fly} ticks, then sticks for {@code stick} ticks.
     *  radius = scale. */
    static void blade(Vec3 from, Vec3 to, float scale, int color, int delay,
                      int hold, float fly, int stick) {
        Vec3 d = to.m_82546_(from);
        if (d.m_82556_() < 1e-4) {
            return;
        }
        Fx fx = new Fx(Type.BLADE, color, from, d.m_82541_(), Vec3.f_82478_,
                Mth.m_14036_(scale, 0.3f, 4.0f), 0f, 0f,
                false, true, ticks + Math.max(0, delay),
                Math.max(0, hold) + (int) Math.ceil(Math.max(1f, fly)) + Math.max(1, stick));
        fx.to = to;
        fx.orbitTicks = Math.max(0, hold);
        fx.flyTicks = Math.max(1f, fly);
        fx.stick = Math.max(1, stick);
        add(fx);
    }

    /** One tumbling shard: flies from {@code at} with drag and gravity,
     *  settles on {@code floorY} and fades. The seed fixes its shape and
     *  tumble. */
    static void shard(Vec3 at, Vec3 vel, float size, int color, int delay,
                      int life, long seed, double floorY) {
        // A fixed seed gives the same shape, tumble axis and rates for the same seed wherever it
        // is spawned.
        Random r = new Random(seed);
        Vec3 a = new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian());
        if (a.m_82556_() < 1e-4) {
            a = new Vec3(0, 1, 0);
        }
        a = a.m_82541_();
        // The helper is chosen so it is never nearly parallel to a, which keeps the following
        // product from collapsing to zero length.
        Vec3 h = Math.abs(a.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 n1 = a.m_82537_(h).m_82541_();
        Fx fx = new Fx(Type.SHARD, color, at, Vec3.f_82478_, Vec3.f_82478_,
                Mth.m_14036_(size, 0.05f, 1.5f), (r.nextFloat() * 2f - 1f) * 24f, 0f,
                false, true, ticks + Math.max(0, delay), Math.max(6, life));
        fx.vel = vel;
        fx.n1 = n1;
        fx.n2 = a.m_82537_(n1).m_82541_();
        Vec3 ax = new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian());
        fx.axis = ax.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : ax.m_82541_();
        // per-shard scale of the two back corners of the triangle
        fx.ring = 0.6f + r.nextFloat() * 0.6f;
        // spinPerTick is reused as the second back-corner scale, 0.4..0.9, which drawShard
        // multiplies by 1.4 to give 0.56..1.26. It is not a spin rate here.
        fx.spinPerTick = 0.4f + r.nextFloat() * 0.5f;
        fx.floorY = floorY;
        // find the age at which this piece reaches the floor
        for (int step = 1; step <= fx.life; step++) {
            if (shardPos(fx, step).f_82480_ <= floorY) {
                fx.landAge = step;
                break;
            }
        }
        add(fx);
    }

    // --- rendering -----------------------------------------------------------

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || FX.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        Vec3 cam = event.getCamera().m_90583_();
        Matrix4f m = event.getPoseStack().m_85850_().m_252922_();
        // Drawing adds the partial tick for smooth motion, while tick() works in whole ticks.
        double now = ticks + event.getPartialTick();

        RenderSystem.enableBlend();
        // Additive blending makes draw order irrelevant, so the effects need no depth sorting.
        // With depth writes off, overlapping quads do not cut each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Quads are seen from both sides and their winding is not kept consistent.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        try {
            // All effects go into one buffer and are uploaded once per frame.
            buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            float pt = event.getPartialTick();
            for (Fx fx : FX) {
                double age = now - fx.start;
                // A delayed spawn is skipped until its start tick.
                if (age < 0) {
                    continue;
                }
                // follow: shift the camera by the offset the followed entity
                // has moved since spawn, so the effect moves with it
                Vec3 cc = fx.follow >= 0 ? cam.m_82546_(followOffset(mc, fx, pt)) : cam;
                switch (fx.type) {
                    case ARC -> drawSlash(buf, m, cc, fx, age);
                    case MOVING -> drawMoving(buf, m, cc, fx, age, now);
                    case THRUST -> drawThrust(buf, m, cc, fx, age);
                    case BURST -> drawBurst(buf, m, cc, fx, age);
                    case LINE -> drawLine(buf, m, cc, fx, age);
                    case SWORD -> drawSword(buf, m, cc, fx, age);
                    case BLADE -> drawBlade(buf, m, cc, fx, age);
                    case SHARD -> drawShard(buf, m, cc, fx, age);
                }
            }
            BufferUploader.m_231202_(buf.m_231175_());
        } finally {
            // if drawing threw while still building, end and release the buffer
            if (buf.m_85732_()) {
                buf.m_231175_().m_231200_();
            }
            // State is restored in finally, so an exception cannot leave additive blending or
            // culling changed for later rendering.
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    /** Offset the followed entity has moved since spawn: its interpolated
     *  position minus {@code followFrom}. A missing/removed entity holds
     *  the last offset. */
    private static Vec3 followOffset(Minecraft mc, Fx fx, float pt) {
        // Without followFrom there is no offset, even when follow is set.
        if (fx.followFrom == null || mc.f_91073_ == null) {
            return Vec3.f_82478_;
        }
        Entity e = mc.f_91073_.m_6815_(fx.follow);
        if (e == null || e.m_213877_()) {
            return fx.lastFollow;
        }
        Vec3 at = new Vec3(
                Mth.m_14139_(pt, e.f_19854_, e.m_20185_()),
                Mth.m_14139_(pt, e.f_19855_, e.m_20186_()),
                Mth.m_14139_(pt, e.f_19856_, e.m_20189_()));
        Vec3 off = at.m_82546_(fx.followFrom);
        // a jump of more than 20 blocks (e.g. a teleport) keeps the old offset
        if (off.m_82556_() > 400.0) {
            return fx.lastFollow;
        }
        // lastFollow only takes accepted offsets, so a rejected jump keeps the earlier value for
        // every later frame.
        fx.lastFollow = off;
        return off;
    }

    /** Swept slash: the head end races to full length, the tail chases
     *  behind it, then the whole arc fades. */
    private static void drawSlash(BufferBuilder buf, Matrix4f m, Vec3 cam, Fx fx, double age) {
        // Full rings take 5 ticks to swing and partial arcs take 3.
        double swing = fx.sweep >= Math.PI * 1.9 ? 5.0 : 3.0;
        float head = (float) easeOut(Mth.m_14008_(age / swing, 0, 1));
        // The tail starts when the swing ends and reaches the head at life. Example: life 9 with
        // swing 3 gives tail = (age - 3) / 6.
        float tail = (float) Mth.m_14008_((age - swing) / Math.max(1, fx.life - swing), 0, 1);
        if (fx.sweep >= Math.PI * 1.9) {
            // On a full ring the visible band never exceeds 55% of the circle.
            tail = Math.max(tail, head - 0.55f);
        }
        // The arc fades over the last 3 ticks. With life 9, that is from age 6 to 9.
        float fade = (float) (1 - Mth.m_14008_((age - (fx.life - 3)) / 3.0, 0, 1));
        if (head <= tail || fade <= 0) {
            return;
        }
        Vec3 c = fx.origin.m_82546_(cam);
        arc(buf, m, c, fx, fx.radius, tail, head, fade * (fx.big ? 1.0f : 0.85f));
    }

    /** Travelling crescent: reveals over ~2 ticks, moves forward along f,
     *  then freezes and fades when stopped. */
    private static void drawMoving(BufferBuilder buf, Matrix4f m, Vec3 cam, Fx fx,
                                   double age, double now) {
        double dist = age * fx.speed;
        // A range at or below 0 leaves travel uncapped, so only life ends it.
        if (fx.range > 0) {
            dist = Math.min(dist, fx.range);
        }
        float fade = (float) (1 - Mth.m_14008_((age - (fx.life - 4)) / 4.0, 0, 1));
        if (fx.stoppedTick >= 0) {
            // freeze where the wave was stopped, then fade
            dist = Math.min(dist, fx.stoppedAt);
            // The wave fades over 4 ticks after the stop, and tick() removes it by stoppedTick +
            // 6.
            fade = Math.min(fade, (float) (1 - Mth.m_14008_((now - fx.stoppedTick) / 4.0, 0, 1)));
        }
        if (fade <= 0) {
            return;
        }
        float reveal = (float) easeOut(Mth.m_14008_(age / 2.0, 0, 1));
        float grow = 1.0f + (float) Math.min(0.25, age * 0.015);
        // The arc centre sits 0.55 radius behind the distance travelled along f.
        Vec3 c = fx.origin.m_82549_(fx.f.m_82490_(dist - fx.radius * 0.55)).m_82546_(cam);
        // Example: reveal 0 gives 0.5..0.5, which is empty, and reveal 1 gives 0..1, the full arc.
        float half = (1 - reveal) * 0.5f;     // arc reveals from its middle
        arc(buf, m, c, fx, fx.radius * grow, half, 1 - half, fade);
    }

    /** Shared swept-band geometry between fractions {@code tail} and {@code head}. */
    private static void arc(BufferBuilder buf, Matrix4f m, Vec3 c, Fx fx, float radius,
                            float tail, float head, float alpha) {
        // Example: a sweep of pi with radius 2 gives 31 segments, clamped to 10..48.
        int segs = Mth.m_14045_((int) (fx.sweep * radius * 5), 10, 48);
        float r = ((fx.color >> 16) & 0xFF) / 255f;
        float g = ((fx.color >> 8) & 0xFF) / 255f;
        float b = (fx.color & 0xFF) / 255f;
        // normal of the arc plane, used for the thin crossing band
        Vec3 n = fx.f.m_82537_(fx.s);
        n = n.m_82556_() < 1e-6 ? new Vec3(0, 1, 0) : n.m_82541_();

        for (int i = 0; i < segs; i++) {
            float u0 = tail + (head - tail) * i / segs;
            float u1 = tail + (head - tail) * (i + 1) / segs;
            float w0 = shape(u0) * fx.thick;
            float w1 = shape(u1) * fx.thick;
            // Alpha ramps from 35% at the tail to full at the head. The guard avoids dividing by a
            // zero-length span.
            float a0 = alpha * (0.35f + 0.65f * ((head - tail) < 1e-4f ? 1f : (u0 - tail) / (head - tail)));
            float a1 = alpha * (0.35f + 0.65f * ((head - tail) < 1e-4f ? 1f : (u1 - tail) / (head - tail)));
            Vec3 d0 = dir(fx, u0);
            Vec3 d1 = dir(fx, u1);
            Vec3 o0 = c.m_82549_(d0.m_82490_(radius));
            Vec3 o1 = c.m_82549_(d1.m_82490_(radius));
            Vec3 i0 = c.m_82549_(d0.m_82490_(radius * (1 - w0)));
            Vec3 i1 = c.m_82549_(d1.m_82490_(radius * (1 - w1)));

            // coloured band, white outer edge, thin crossing band
            quad(buf, m, i0, o0, o1, i1, r, g, b, a0 * 0.08f, a0 * 0.6f, a1 * 0.6f, a1 * 0.08f);
            Vec3 e0 = c.m_82549_(d0.m_82490_(radius * (1 - w0 * 0.3f)));
            Vec3 e1 = c.m_82549_(d1.m_82490_(radius * (1 - w1 * 0.3f)));
            quad(buf, m, e0, o0, o1, e1, 1f, 1f, 1f, a0 * 0.2f, a0 * 0.85f, a1 * 0.85f, a1 * 0.2f);
            float h0 = radius * w0 * 0.22f;
            float h1 = radius * w1 * 0.22f;
            Vec3 m0 = c.m_82549_(d0.m_82490_(radius * (1 - w0 * 0.4f)));
            Vec3 m1 = c.m_82549_(d1.m_82490_(radius * (1 - w1 * 0.4f)));
            quad(buf, m, m0.m_82546_(n.m_82490_(h0)), m0.m_82549_(n.m_82490_(h0)),
                    m1.m_82549_(n.m_82490_(h1)), m1.m_82546_(n.m_82490_(h1)), r, g, b, a0 * 0.15f, a0 * 0.15f, a1 * 0.15f, a1 * 0.15f);
        }
    }

    /** Sweep direction at fraction u: rotates from +sweep/2 to -sweep/2 in
     *  the f/s plane; reverse flips the direction. */
    private static Vec3 dir(Fx fx, float u) {
        double half = fx.sweep * 0.5;
        double theta = fx.reverse ? (-half + u * fx.sweep) : (half - u * fx.sweep);
        return fx.f.m_82490_(Math.cos(theta)).m_82549_(fx.s.m_82490_(Math.sin(theta)));
    }

    private static float shape(float u) {
        // widest through the middle, tapering at both ends
        return (float) Math.pow(Math.max(0, Math.sin(Math.PI * Mth.m_14036_(u, 0, 1))), 0.7);
    }

    /** Energy lance: two crossed strips growing from {@code from} along f,
     *  white-hot core + coloured hull + a bright tip sphere. */
    private static void drawThrust(BufferBuilder buf, Matrix4f m, Vec3 cam, Fx fx, double age) {
        if (fx.from == null) {
            return;
        }
        float ext = (float) easeOut(Mth.m_14008_(age / 2.0, 0, 1));
        // The lance holds full strength for 2 ticks, then fades over life - 2 ticks (5 for life
        // 7).
        float fade = (float) (1 - Mth.m_14008_((age - 2) / (fx.life - 2), 0, 1));
        if (fade <= 0) {
            return;
        }
        Vec3 a = fx.from.m_82546_(cam);
        Vec3 tip = a.m_82549_(fx.f.m_82490_(fx.radius * ext));
        // two axes perpendicular to the beam for the crossed strips
        Vec3 helper = Math.abs(fx.f.f_82480_) < 0.95 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = fx.f.m_82537_(helper).m_82541_();
        Vec3 v = fx.f.m_82537_(u).m_82541_();
        float r = ((fx.color >> 16) & 0xFF) / 255f;
        float g = ((fx.color >> 8) & 0xFF) / 255f;
        float b = (fx.color & 0xFF) / 255f;
        float w = fx.thick * (fx.big ? 1.3f : 1.0f);
        // hull: coloured strips; core: thin white strips
        for (Vec3 axis : new Vec3[]{u, v}) {
            // Repeating tip collapses each quad to a triangle that narrows to the tip.
            quad(buf, m, a.m_82546_(axis.m_82490_(w)), a.m_82549_(axis.m_82490_(w)), tip, tip, r, g, b, 0f, 0f, 0.75f * fade, 0.75f * fade);
            quad(buf, m, a.m_82546_(axis.m_82490_(w * 0.35f)), a.m_82549_(axis.m_82490_(w * 0.35f)), tip, tip, 1f, 1f, 1f, 0f, 0f, 0.9f * fade, 0.9f * fade);
        }
        // flaring tip
        sphere(buf, m, tip, w * 1.6f * (0.6f + 0.4f * ext), fx.color, 0.25f * fade, 0.60f * fade);
    }

    /** Expanding coloured sphere with a faster-fading white inner ball. */
    private static void drawBurst(BufferBuilder buf, Matrix4f m, Vec3 cam, Fx fx, double age) {
        float t = (float) Mth.m_14008_(age / fx.life, 0, 1);
        float e = (float) easeOut(t);
        // The burst radius grows from 25% to 100% of radius over life.
        float rad = fx.radius * (0.25f + 0.75f * e);
        Vec3 c = fx.origin.m_82546_(cam);
        sphere(buf, m, c, rad, fx.color, 0.25f * (1 - t), 0.70f * (1 - t));
        // white-hot inner ball, faster fade
        sphere(buf, m, c, rad * 0.55f, 0xFFFFFF, 0.55f * (1 - t) * (1 - t),
                0.20f * (1 - t));
    }

    /** Line segment: a bright white core inside a wider coloured hull,
     *  widened across the view direction. */
    private static void drawLine(BufferBuilder buf, Matrix4f m, Vec3 cam, Fx fx, double age) {
        float k = (float) Mth.m_14008_(age / fx.life, 0, 1);
        float grow = (float) easeOut(Mth.m_14008_(age / 1.0, 0, 1));
        float fade = 1 - k;
        if (fade <= 0) {
            return;
        }
        Vec3 mid = fx.origin.m_82546_(cam);
        Vec3 a = mid.m_82546_(fx.f.m_82490_(fx.radius * grow));
        Vec3 b = mid.m_82549_(fx.f.m_82490_(fx.radius * grow));
        // mid is camera-relative, so the widening runs across the view ray and the line faces the
        // camera. The fallback covers a line pointing straight at the camera.
        Vec3 side = fx.f.m_82537_(mid);
        side = side.m_82556_() < 1e-8 ? new Vec3(0, 1, 0) : side.m_82541_();
        float r = ((fx.color >> 16) & 0xFF) / 255f;
        float g = ((fx.color >> 8) & 0xFF) / 255f;
        float bl = (fx.color & 0xFF) / 255f;
        float w = fx.thick * (1 - 0.7f * k);
        // The corners a, +side, b, -side form a diamond with zero alpha at both ends.
        quad(buf, m, a, mid.m_82549_(side.m_82490_(w * 2.2f)), b, mid.m_82546_(side.m_82490_(w * 2.2f)), r, g, bl, 0f, 0.45f * fade, 0f, 0.45f * fade);
        quad(buf, m, a, mid.m_82549_(side.m_82490_(w)), b, mid.m_82546_(side.m_82490_(w)), 1f, 1f, 1f, 0.2f * fade, fade, 0.2f * fade, fade);
    }

    // =====================================================================
    //  Floating sword.
    //
    //  f = aim direction, radius = ring radius, ring/spinPerTick = ring
    //  angle at spawn / degrees per tick, orbitTicks/flyTicks = orbit/fly
    //  split, sweep = fly distance along f.
    // =====================================================================

    private static void drawSword(BufferBuilder buf, Matrix4f m, Vec3 cam, Fx fx, double age) {
        Vec3 f = fx.f;
        Vec3 right = f.m_82537_(new Vec3(0, 1, 0));
        right = right.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : right.m_82541_();
        // ring position, frozen once the orbit phase ends
        double orbit = Math.min(age, fx.orbitTicks);
        double ang = Math.toRadians(fx.ring + fx.spinPerTick * orbit);
        Vec3 ringPos = fx.origin
                .m_82549_(right.m_82490_(Math.cos(ang) * fx.radius))
                .m_82549_(f.m_82490_(Math.sin(ang) * fx.radius * 0.6))
                .m_82520_(0, Math.sin(ang * 2) * 0.25, 0);

        Vec3 pos;
        Vec3 dir;
        float alpha;
        if (age <= fx.orbitTicks) {
            pos = ringPos;
            // point outward from the centre, tilted forward
            dir = ringPos.m_82546_(fx.origin).m_82549_(f.m_82490_(0.8));
            alpha = (float) Mth.m_14008_(age / 3.0, 0, 1);
        } else {
            double u = Mth.m_14008_((age - fx.orbitTicks) / fx.flyTicks, 0, 1);
            double e = u * u;                      // accelerating flight
            // target lies sweep along f, keeping a quarter of the ring offset
            Vec3 target = fx.origin.m_82549_(f.m_82490_(fx.sweep)).m_82549_(ringPos.m_82546_(fx.origin).m_82490_(0.25));
            pos = ringPos.m_82549_(target.m_82546_(ringPos).m_82490_(e));
            dir = target.m_82546_(ringPos);
            double after = age - fx.orbitTicks - fx.flyTicks;
            // After the flight the sword fades over 5 ticks, inside the +6 slack in its life.
            alpha = after > 0 ? (float) Mth.m_14008_(1 - after / 5.0, 0, 1) : 1f;
        }
        if (alpha <= 0 || dir.m_82556_() < 1e-6) {
            return;
        }
        swordShape(buf, m, pos.m_82546_(cam), dir.m_82541_(), 1.0, fx.color, alpha);
    }

    /** Sword silhouette: two crossed blade strips (coloured fill plus a
     *  white inner strip, brightest at the tip) and a crossguard, all
     *  faded by {@code alpha}. {@code sc} scales the whole shape. */
    private static void swordShape(BufferBuilder buf, Matrix4f m, Vec3 p, Vec3 dir, double sc, int color, float alpha) {
        Vec3 tip = p.m_82549_(dir.m_82490_(0.85 * sc));
        Vec3 base = p.m_82546_(dir.m_82490_(0.55 * sc));
        Vec3 helper = Math.abs(dir.f_82480_) < 0.95 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u1 = dir.m_82537_(helper).m_82541_();
        Vec3 u2 = dir.m_82537_(u1).m_82541_();
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        for (Vec3 ax : new Vec3[]{u1, u2}) {
            Vec3 wide = p.m_82549_(dir.m_82490_(0.05 * sc));
            quad(buf, m, tip, wide.m_82549_(ax.m_82490_(0.12 * sc)), base, wide.m_82546_(ax.m_82490_(0.12 * sc)),
                    r, g, b, 0.9f * alpha, 0.55f * alpha, 0.25f * alpha, 0.55f * alpha);
            quad(buf, m, tip, wide.m_82549_(ax.m_82490_(0.04 * sc)), base, wide.m_82546_(ax.m_82490_(0.04 * sc)),
                    1f, 1f, 1f, 1f * alpha, 0.8f * alpha, 0.3f * alpha, 0.8f * alpha);
            // crossguard near the blade base
            Vec3 gc = p.m_82546_(dir.m_82490_(0.2 * sc));
            Vec3 gs = ax.m_82490_(0.2 * sc), gd = dir.m_82490_(0.03 * sc);
            quad(buf, m, gc.m_82549_(gs).m_82549_(gd), gc.m_82549_(gs).m_82546_(gd), gc.m_82546_(gs).m_82546_(gd),
                    gc.m_82546_(gs).m_82549_(gd), r, g, b, 0.6f * alpha, 0.6f * alpha, 0.6f * alpha, 0.6f * alpha);
        }
    }

    /** Flying blade: bobs at the origin while holding, flies to {@code to}
     *  with a trailing streak, then sinks in slightly with an impact flash
     *  and fades over {@code stick} ticks. radius = scale. */
    private static void drawBlade(BufferBuilder buf, Matrix4f m, Vec3 cam, Fx fx, double age) {
        double hold = fx.orbitTicks;
        Vec3 dir = fx.f;
        Vec3 pos;
        float alpha;
        double flown = -1.0;    // -1 = not flying (no trail)
        if (age <= hold) {
            // The phase uses absolute time, so blades spawned at different ticks bob out of step.
            // The amplitude is 0.04.
            pos = fx.origin.m_82520_(0, Math.sin((age + fx.start) * 0.7) * 0.04, 0);
            alpha = (float) Mth.m_14008_(age / 3.0, 0, 1);
        } else if (age <= hold + fx.flyTicks) {
            double u = (age - hold) / fx.flyTicks;
            flown = u * u;
            pos = fx.origin.m_82549_(fx.to.m_82546_(fx.origin).m_82490_(flown));
            alpha = 1f;
        } else {
            // stuck in the target: push in a little, then fade
            double after = age - hold - fx.flyTicks;
            // The push-in is capped at 0.35 x scale, which is reached after about 3 ticks (0.35 /
            // 0.12).
            pos = fx.to.m_82549_(dir.m_82490_(Math.min(0.35, after * 0.12) * fx.radius));
            alpha = (float) Mth.m_14008_(1.0 - after / fx.stick, 0, 1);
            // impact flash: a quickly expanding cross of flat bars
            if (after < 4.0) {
                float k = (float) (after / 4.0);
                Vec3 c = fx.to.m_82546_(cam);
                Vec3 side = dir.m_82537_(c);
                side = side.m_82556_() < 1e-8 ? new Vec3(0, 1, 0) : side.m_82541_();
                Vec3 up = side.m_82537_(c).m_82541_();
                double sz = (0.25 + 0.5 * k) * fx.radius;
                float a = 0.9f * (1f - k);
                quad(buf, m, c.m_82549_(side.m_82490_(sz)), c.m_82549_(up.m_82490_(sz * 0.3)), c.m_82546_(side.m_82490_(sz)), c.m_82546_(up.m_82490_(sz * 0.3)), 1f, 1f, 1f, 0f, a, 0f, a);
                quad(buf, m, c.m_82549_(up.m_82490_(sz)), c.m_82549_(side.m_82490_(sz * 0.3)), c.m_82546_(up.m_82490_(sz)), c.m_82546_(side.m_82490_(sz * 0.3)), 1f, 1f, 1f, 0f, a, 0f, a);
            }
        }
        if (alpha <= 0) {
            return;
        }
        // shift the shape back so its tip sits at pos
        Vec3 center = pos.m_82546_(dir.m_82490_(0.85 * fx.radius));
        Vec3 p = center.m_82546_(cam);
        swordShape(buf, m, p, dir, fx.radius, fx.color, alpha);
        // flat streak trailing behind the blade while flying
        if (flown > 0) {
            // The trail grows with distance flown, up to 2.5 blocks.
            double len = Math.min(2.5, fx.to.m_82546_(fx.origin).m_82553_() * flown);
            Vec3 a = pos.m_82546_(cam);
            Vec3 b = a.m_82546_(dir.m_82490_(len));
            Vec3 side = dir.m_82537_(a);
            side = side.m_82556_() < 1e-8 ? new Vec3(0, 1, 0) : side.m_82541_();
            double w = 0.07 * fx.radius;
            float r = ((fx.color >> 16) & 0xFF) / 255f, g = ((fx.color >> 8) & 0xFF) / 255f, bl = (fx.color & 0xFF) / 255f;
            quad(buf, m, a.m_82549_(side.m_82490_(w)), a.m_82546_(side.m_82490_(w)), b, b, r, g, bl, 0.7f, 0.7f, 0f, 0f);
        }
    }

    /** Shard position: velocity integrated under linear drag
     *  ((1-e^-kt)/k) plus a 0.009*t^2 drop. Shared by the renderer and the
     *  spawn-time floor scan. */
    private static Vec3 shardPos(Fx fx, double age) {
        final double DRAG = 0.07;
        // Example: at t = 10, fall = (1 - e^-0.7) / 0.07 ≈ 7.19 times vel, and the drop is 0.9.
        // The drift approaches 1 / 0.07 ≈ 14.3 times vel.
        double fall = (1.0 - Math.exp(-DRAG * age)) / DRAG;
        return fx.origin.m_82549_(fx.vel.m_82490_(fall))
                .m_82520_(0, -0.009 * age * age, 0);
    }

    /** Tumbling triangular shard with a white inner core; brightest when
     *  facing the camera. Settles at the floor and fades over 8 ticks. */
    private static void drawShard(BufferBuilder buf, Matrix4f m, Vec3 cam, Fx fx, double age) {
        boolean landed = fx.landAge >= 0 && age >= fx.landAge;
        // Once landed, both position and tumble angle freeze at landAge.
        double moving = landed ? fx.landAge : age;
        Vec3 pos = shardPos(fx, moving);
        if (landed) {
            // The shard is lifted 0.02 so it does not lie exactly in the floor plane.
            pos = new Vec3(pos.f_82479_, fx.floorY + 0.02, pos.f_82481_);
        }
        double ang = Math.toRadians(fx.sweep * moving);
        Vec3 a1 = rotate(fx.n1, fx.axis, ang);
        Vec3 a2 = rotate(fx.n2, fx.axis, ang);
        Vec3 p = pos.m_82546_(cam);
        Vec3 nrm = a1.m_82537_(a2);
        double facing = p.m_82556_() < 1e-6 ? 1
                : Math.abs(nrm.m_82526_(p.m_82541_()));
        float k = (float) Mth.m_14008_(age / fx.life, 0, 1);
        // fade in over 1.5 ticks, out over the last 35% of life
        float alpha = (float) ((0.3 + 0.7 * Math.pow(facing, 6))
                * Mth.m_14008_((1 - k) / 0.35, 0, 1)
                * Mth.m_14008_(age / 1.5, 0, 1));
        if (landed) {
            // settled pieces fade out
            alpha *= (float) Mth.m_14008_(1 - (age - fx.landAge) / 8.0, 0, 1);
        }
        if (alpha <= 0.01f) {
            return;
        }
        double s = fx.radius;
        // These are cos and sin of 120 degrees.
        final double C = -0.5, S = 0.866;
        // triangle corners at 0/120/240 degrees; the two back corners are
        // scaled per shard for an irregular shape
        Vec3 v0 = p.m_82549_(a1.m_82490_(s));
        Vec3 v1 = p.m_82549_(a1.m_82490_(C * s * fx.ring)).m_82549_(a2.m_82490_(S * s * fx.ring));
        Vec3 v2 = p.m_82549_(a1.m_82490_(C * s * fx.spinPerTick * 1.4))
                .m_82546_(a2.m_82490_(S * s * fx.spinPerTick * 1.4));
        float r = ((fx.color >> 16) & 0xFF) / 255f;
        float g = ((fx.color >> 8) & 0xFF) / 255f;
        float b = (fx.color & 0xFF) / 255f;
        // Repeating v2 draws the quad as a triangle.
        quad(buf, m, v0, v1, v2, v2, r, g, b, alpha * 0.55f, alpha * 0.55f, alpha * 0.55f, alpha * 0.55f);
        // white core: the triangle shrunk toward its centroid
        Vec3 cen = v0.m_82549_(v1).m_82549_(v2).m_82490_(1.0 / 3.0);
        quad(buf, m, cen.m_82549_(v0.m_82546_(cen).m_82490_(0.55)),
                cen.m_82549_(v1.m_82546_(cen).m_82490_(0.55)),
                cen.m_82549_(v2.m_82546_(cen).m_82490_(0.55)),
                cen.m_82549_(v2.m_82546_(cen).m_82490_(0.55)),
                1f, 1f, 1f, alpha, alpha, alpha, alpha);
    }

    /**
     * Rodrigues rotation of v about axis. The axis must be unit length.
     */
    private static Vec3 rotate(Vec3 v, Vec3 axis, double ang) {
        double c = Math.cos(ang), sn = Math.sin(ang);
        return v.m_82490_(c).m_82549_(axis.m_82537_(v).m_82490_(sn))
                .m_82549_(axis.m_82490_(axis.m_82526_(v) * (1 - c)));
    }

    private static double easeOut(double t) {
        // Example: t = 0.5 gives 0.75.
        return 1.0 - (1.0 - t) * (1.0 - t);
    }

    private static void quad(BufferBuilder buf, Matrix4f m, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                             float r, float g, float b, float a0, float a1, float a2, float a3) {
        // Alphas are clamped here, so callers may pass values past 0..1.
        buf.m_252986_(m, (float) p0.f_82479_, (float) p0.f_82480_, (float) p0.f_82481_)
                .m_85950_(r, g, b, Mth.m_14036_(a0, 0, 1)).m_5752_();
        buf.m_252986_(m, (float) p1.f_82479_, (float) p1.f_82480_, (float) p1.f_82481_)
                .m_85950_(r, g, b, Mth.m_14036_(a1, 0, 1)).m_5752_();
        buf.m_252986_(m, (float) p2.f_82479_, (float) p2.f_82480_, (float) p2.f_82481_)
                .m_85950_(r, g, b, Mth.m_14036_(a2, 0, 1)).m_5752_();
        buf.m_252986_(m, (float) p3.f_82479_, (float) p3.f_82480_, (float) p3.f_82481_)
                .m_85950_(r, g, b, Mth.m_14036_(a3, 0, 1)).m_5752_();
    }

    // --- shared sphere tables (built once) -----------------------------------

    private static final double[] COS_T = new double[9];
    private static final double[] SIN_T = new double[9];
    private static final double[] COS_P = new double[15];
    private static final double[] SIN_P = new double[15];

    static {
        for (int i = 0; i <= 8; i++) {
            // Nine latitudes run from -pi/2 to pi/2. The longitude table's last entry repeats the
            // first, so the seam closes.
            double t = -Math.PI / 2 + Math.PI * i / 8;
            COS_T[i] = Math.cos(t);
            SIN_T[i] = Math.sin(t);
        }
        for (int j = 0; j <= 14; j++) {
            double p = 2 * Math.PI * j / 14;
            COS_P[j] = Math.cos(p);
            SIN_P[j] = Math.sin(p);
        }
    }

    /** Shaded sphere (8x14 grid of quads).
     *  {@code alpha} = flat core, {@code rim} = edge glow added toward the
     *  limb. Alpha is computed per vertex and interpolated across quads. */
    private static void sphere(BufferBuilder buf, Matrix4f m, Vec3 c, float radius,
                               int rgb, float alpha, float rim) {
        // && binds tighter than ||, so this returns on a tiny radius, or when both alpha and rim
        // are zero.
        if (radius <= 0.01f || alpha <= 0 && rim <= 0) {
            return;
        }
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 14; j++) {
                sphereVertex(buf, m, c, radius, i, j, r, g, b, alpha, rim);
                sphereVertex(buf, m, c, radius, i, j + 1, r, g, b, alpha, rim);
                sphereVertex(buf, m, c, radius, i + 1, j + 1, r, g, b, alpha, rim);
                sphereVertex(buf, m, c, radius, i + 1, j, r, g, b, alpha, rim);
            }
        }
    }

    private static void sphereVertex(BufferBuilder buf, Matrix4f m, Vec3 c, float radius,
                                     int ti, int pj, float r, float g, float b, float alpha, float rim) {
        double nx = COS_T[ti] * COS_P[pj];
        double ny = SIN_T[ti];
        double nz = COS_T[ti] * SIN_P[pj];
        // c is camera-relative, so (x, y, z) is the view ray to the vertex;
        // its angle to the normal gives the limb glow
        double x = c.f_82479_ + nx * radius, y = c.f_82480_ + ny * radius, z = c.f_82481_ + nz * radius;
        double len = Math.sqrt(x * x + y * y + z * z);
        // Taking the absolute value lets back faces glow like front faces, since culling is off.
        double facing = len < 1e-4 ? 1 : Math.abs((nx * x + ny * y + nz * z) / len);
        double edge = 1.0 - facing;   // 1 on the silhouette
        // Squaring edge keeps the glow near the silhouette. Example: edge 0.5 adds rim x 0.25.
        float a = (float) Mth.m_14008_(alpha + rim * edge * edge, 0, 1);
        buf.m_252986_(m, (float) x, (float) y, (float) z).m_85950_(r, g, b, a).m_5752_();
    }
}
