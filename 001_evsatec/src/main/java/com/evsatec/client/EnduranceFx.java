/*
 * Keeps one Blast record per entity id and turns server messages into a staged animation. handle
 * sets each record's stage, timing and geometry; onClientTick spawns charge and hold particles and
 * drops finished or orphaned records; onRenderLevel draws the beam, head and burst spheres. All
 * three share the BLASTS map and time every stage in wall-clock milliseconds, measured from
 * stageMs against durationMs. A charge message normally comes first, but travel and hold can build
 * a record on their own, while strain, deflect and blast only act on a record that already exists.
 */
package com.evsatec.client;

import com.evsatec.client.particle.DebrisParticle;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.net.EnduranceS2C;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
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
 * Client-side visuals of the Endurance blast: it charges, travels, is held at the contact point,
 * and is then either deflected up into the sky or explodes.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class EnduranceFx {
    /**
     * Colours as 0xRRGGBB, ordered from the white core out to the darkest halo; head draws all
     * four as nested spheres of shrinking radius.
     */
    static final int CORE = 0xFFFFFF;
    static final int MID = 0x9FE8FF;
    static final int EDGE = 0x2E8BFF;
    static final int DEEP = 0x1E4FD8;

    /**
     * Stages change only in handle; CHARGE and HOLD also spawn particles each tick, while TRAVEL,
     * DEFLECT and BLAST are only drawn.
     */
    enum Stage { CHARGE, TRAVEL, HOLD, DEFLECT, BLAST }

    /**
     * Mutable state of one blast, written by handle and read by both the tick and render handlers.
     */
    static final class Blast {
        final int entityId;
        Vec3 origin;                // where the blast is charged and fired from
        Vec3 dir;                   // horizontal unit: entity -> origin
        /**
         * Scales the head, the beam and how far in front of the entity the contact point sits.
         */
        float size;
        Stage stage;
        /**
         * Wall-clock time in milliseconds at which the current stage began; tick age and render
         * progress are measured from it.
         */
        long stageMs;
        /**
         * Length of the current stage; render progress t = age / durationMs is clamped to 0..1, so
         * a stage that outlasts it stays on its final frame.
         */
        long durationMs;
        /**
         * Server-sent value; the visuals use 1 - strain, so the default 0.5 gives a middling
         * strain and lower values shake the head harder.
         */
        float strain = 0.5F;
        @Nullable Vec3 releaseFrom; // contact point at the moment of release (deflect/blast)
        /**
         * Set by the deflect message; it makes the sky burst grow to 8.5 times size instead of
         * 6.5.
         */
        boolean overpowered;

        Blast(int entityId) {
            this.entityId = entityId;
        }
    }

    /**
     * Keyed by entity id, so a new charge for the same entity reuses and resets its record.
     */
    private static final Map<Integer, Blast> BLASTS = new ConcurrentHashMap<>();

    private EnduranceFx() {
    }

    /**
     * Applies one server message by its type code: 0 charge, 1 travel, 2 hold, 3 strain, 6
     * deflect, 7 blast, 8 end; any other code is ignored. Ticks become milliseconds at 50 ms per
     * tick, with a floor per stage: a 10-tick charge lasts 500 ms, but a 2-tick charge is raised
     * to 200 ms.
     */
    static void handle(EnduranceS2C msg) {
        var mc = Minecraft.m_91087_();
        // Without a loaded level there is nowhere to look entities up, so the message is dropped.
        if (mc.f_91073_ == null) return;
        long now = System.currentTimeMillis();
        Entity entity = mc.f_91073_.m_6815_(msg.entityId);
        switch (msg.type) {
            case 0 -> { // charge
                Blast b = BLASTS.computeIfAbsent(msg.entityId, Blast::new);
                b.origin = new Vec3(msg.x, msg.y, msg.z);
                // When the entity is not loaded the blast faces +z, so contact and yaw still have
                // a direction.
                b.dir = entity != null
                        ? horizontal(b.origin.m_82546_(entity.m_20182_()))
                        : new Vec3(0, 0, 1);
                b.size = msg.size;
                b.stage = Stage.CHARGE;
                b.stageMs = now;
                b.durationMs = Math.max(200L, msg.ticks * 50L);
                // Charge clears the strain and release point left over from an earlier blast of
                // the same entity.
                b.strain = 0.5F;
                b.releaseFrom = null;
            }
            // Travel and hold go through set, which builds the record when no charge was received.
            case 1 -> set(msg, Stage.TRAVEL, now, Math.max(100L, msg.ticks * 50L)); // travel
            case 2 -> { // hold
                Blast b = set(msg, Stage.HOLD, now, Math.max(500L, msg.ticks * 50L));
                if (b != null && entity != null) {
                    // The impact and dust ring fire once, at the moment the hold begins; the
                    // continuous hold effects come from tickHold.
                    Vec3 c = contact(b, entity, 1f);
                    var level = mc.f_91073_;
                    UiFxClient.impact(level, c.f_82479_, c.f_82480_, c.f_82481_, yawOf(b.dir), 2.0F, 2.2, 16);
                    // a ring of dust on the ground under the entity
                    BlockPos ground = ParticleFx.groundBelow(level, entity.m_20185_(),
                            entity.m_20186_() + 0.5, entity.m_20189_());
                    if (ground != null) {
                        UiFxClient.dustRing(level, entity.m_20185_(),
                                ParticleFx.surfaceY(level, ground) + 0.05, entity.m_20189_(), 14, 0.35);
                    }
                }
            }
            case 3 -> { // strain
                Blast b = BLASTS.get(msg.entityId);
                // Only an existing record is updated; a strain message for an unknown entity has
                // no effect.
                if (b != null) b.strain = msg.value;
            }
            case 6 -> { // deflect
                Blast b = BLASTS.get(msg.entityId);
                if (b != null && entity != null) {
                    // The contact point is frozen here, so the deflected head and burst start
                    // where the entity stood at release, even if it moves afterwards.
                    b.releaseFrom = contact(b, entity, 1f);
                    // extra works as a float flag: anything above 0.5 counts as overpowered.
                    b.overpowered = msg.extra > 0.5F;
                    b.stage = Stage.DEFLECT;
                    b.stageMs = now;
                    b.durationMs = 900L;
                    Vec3 c = b.releaseFrom;
                    UiFxClient.impact(mc.f_91073_, c.f_82479_, c.f_82480_, c.f_82481_,
                            yawOf(b.dir), 2.4F, 3.0, 20);
                }
            }
            case 7 -> { // blast
                // Same frozen release point as deflect, but with a larger impact and a debris
                // burst at the entity's feet; the sphere then expands over 700 ms.
                Blast b = BLASTS.get(msg.entityId);
                if (b != null && entity != null) {
                    b.releaseFrom = contact(b, entity, 1f);
                    b.stage = Stage.BLAST;
                    b.stageMs = now;
                    b.durationMs = 700L;
                    Vec3 c = b.releaseFrom;
                    var level = mc.f_91073_;
                    UiFxClient.impact(level, c.f_82479_, c.f_82480_, c.f_82481_,
                            yawOf(b.dir), 3.2F, 4.5, 28);
                    ParticleFx.debrisBurst(level, entity.m_20185_(), entity.m_20186_() + 0.2,
                            entity.m_20189_(), 10, 0.5);
                }
            }
            case 8 -> { // end
                Blast b = BLASTS.get(msg.entityId);
                // deflect and blast play out to the end; any other stage is dropped at once
                if (b != null && b.stage != Stage.DEFLECT && b.stage != Stage.BLAST) {
                    // Deflect and blast records are instead removed by onClientTick, 400 ms after
                    // their duration ends.
                    BLASTS.remove(msg.entityId);
                }
            }
            default -> { }
        }
    }

    @Nullable
    private static Blast set(EnduranceS2C msg, Stage stage, long now, long duration) {
        Blast b = BLASTS.get(msg.entityId);
        if (b == null) {
            // no charge was seen: build the blast from this message
            Entity entity = Minecraft.m_91087_().f_91073_ == null ? null
                    : Minecraft.m_91087_().f_91073_.m_6815_(msg.entityId);
            if (entity == null) return null;
            b = new Blast(msg.entityId);
            b.origin = new Vec3(msg.x, msg.y, msg.z);
            b.dir = horizontal(b.origin.m_82546_(entity.m_20182_()));
            b.size = msg.size;
            BLASTS.put(msg.entityId, b);
        }
        b.stage = stage;
        b.stageMs = now;
        b.durationMs = duration;
        return b;
    }

    /**
     * Projects onto the x/z plane and normalises; a vertical or zero vector (squared length under
     * 1e-6) falls back to +z instead of being normalised from almost nothing.
     */
    private static Vec3 horizontal(Vec3 v) {
        Vec3 h = new Vec3(v.f_82479_, 0, v.f_82481_);
        return h.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : h.m_82541_();
    }

    /**
     * Turns a horizontal direction into a yaw in degrees for the impact effect: +z gives atan2(1,
     * 0) = 90, minus 90 = 0, and +x gives 0 - 90 = -90.
     */
    private static float yawOf(Vec3 dir) {
        return (float) (Mth.m_14136_(dir.f_82481_, dir.f_82479_) * (180.0 / Math.PI)) - 90.0F;
    }

    /** The point in front of the entity, at chest height, where the blast meets it. */
    static Vec3 contact(Blast b, Entity entity, float partialTick) {
        // Starts at the entity's interpolated position raised to 64% of its height, then moves
        // along dir toward the origin by 0.55 + 0.85 * size, so for size 1 the point is 1.4 blocks
        // in front. Callers pass 1 for tick-time effects and the frame's partial tick when
        // rendering, so the drawn head follows the entity smoothly.
        Vec3 p = entity.m_20318_(partialTick).m_82520_(0, entity.m_20206_() * 0.64, 0);
        return p.m_82549_(b.dir.m_82490_(0.55 + b.size * 0.85));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the end phase only.
        if (event.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.m_91087_();
        var level = mc.f_91073_;
        if (level == null) {
            // Leaving the world discards every record, since their entity ids belong to the old
            // level.
            BLASTS.clear();
            return;
        }
        // While paused nothing spawns and nothing expires, but age keeps growing because it is
        // measured in wall-clock time.
        if (mc.m_91104_() || BLASTS.isEmpty()) return;
        long now = System.currentTimeMillis();
        var random = level.m_213780_();
        boolean minimal = ParticleFx.minimal();
        boolean reduced = ParticleFx.reduced();
        // An explicit iterator lets records be removed while walking the map.
        var it = BLASTS.values().iterator();
        while (it.hasNext()) {
            Blast b = it.next();
            Entity entity = level.m_6815_(b.entityId);
            long age = now - b.stageMs;
            // A record is dropped when its entity is gone, when it is 20 s past its duration, or,
            // for deflect and blast, 400 ms past it, so a deflect lives 1300 ms and a blast 1100
            // ms.
            if (entity == null
                    || age > b.durationMs + 20000L // safety net if the end message was lost
                    || ((b.stage == Stage.DEFLECT || b.stage == Stage.BLAST)
                            && age > b.durationMs + 400L)) {
                it.remove();
                continue;
            }
            // The minimal particle setting still runs the expiry above but spawns nothing.
            if (minimal) continue;
            switch (b.stage) {
                case CHARGE -> {
                    // p is charge progress from 0 to 1; it raises the bolt chance from 20% to 70%
                    // and lengthens the bolts from 0.8 to 2.0.
                    float p = Mth.m_14036_((float) age / b.durationMs, 0, 1);
                    int n = reduced ? 2 : 4;
                    for (int i = 0; i < n; i++) {
                        // Each spark appears on a shell 2 to 5 blocks from the origin in a random
                        // direction and moves inward at 0.3 along that direction, alternating the
                        // mid and core colours.
                        Vec3 d = new Vec3(random.m_188583_(), random.m_188583_(), random.m_188583_()).m_82541_();
                        double r = 2.0 + random.m_188500_() * 3.0;
                        ParticleFx.spark(level, b.origin.f_82479_ + d.f_82479_ * r,
                                b.origin.f_82480_ + d.f_82480_ * r, b.origin.f_82481_ + d.f_82481_ * r,
                                -d.f_82479_ * 0.3, -d.f_82480_ * 0.3, -d.f_82481_ * 0.3,
                                i % 2 == 0 ? MID : CORE);
                    }
                    if (random.m_188501_() < 0.2F + 0.5F * p) {
                        Vec3 d = new Vec3(random.m_188583_(), random.m_188583_(), random.m_188583_());
                        ParticleFx.bolt(level, b.origin.f_82479_, b.origin.f_82480_, b.origin.f_82481_,
                                d, 0.8 + 1.2 * p, MID);
                    }
                }
                case HOLD -> tickHold(level, b, entity, random, reduced);
                default -> { } // TRAVEL/DEFLECT/BLAST are only drawn in the render pass
            }
        }
    }

    /** Particles around an entity while it holds the blast back. */
    private static void tickHold(ClientLevel level, Blast b,
                                 Entity entity, RandomSource random, boolean reduced) {
        Vec3 c = contact(b, entity, 1f);
        Vec3 side = new Vec3(-b.dir.f_82481_, 0, b.dir.f_82479_); // horizontal perpendicular
        // Visual strain, 1 - b.strain clamped to 0..1; it scales the debris push, the dust chance
        // and size, and the bolt chance.
        float strain = Mth.m_14036_(1f - b.strain, 0, 1);
        // sparks sprayed sideways from the contact point
        int n = reduced ? 2 : 4;
        for (int i = 0; i < n; i++) {
            double s = random.m_188499_() ? 1 : -1;
            double up = random.m_188583_() * 0.3;
            // Sparks start 0.8 * size back from the contact point toward the entity, then fly out
            // to a random side at 0.25 to 0.55 with a slight drift along -dir.
            Vec3 v = side.m_82490_(s * (0.25 + random.m_188500_() * 0.3))
                    .m_82549_(b.dir.m_82490_(-0.12))
                    .m_82520_(0, up * 0.4, 0);
            Vec3 at = c.m_82546_(b.dir.m_82490_(b.size * 0.8))
                    .m_82549_(side.m_82490_(random.m_188583_() * 0.3))
                    .m_82520_(0, random.m_188583_() * 0.3, 0);
            ParticleFx.spark(level, at.f_82479_, at.f_82480_, at.f_82481_,
                    v.f_82479_, v.f_82480_, v.f_82481_,
                    random.m_188503_(3) == 0 ? CORE : MID);
        }
        // wind streaming back past the entity
        if (random.m_188501_() < 0.5F) {
            // Wind starts 0.8 in front of the entity, toward the blast, at a height anywhere from
            // 0.3 above the feet to its top, and streams along -dir past the entity.
            Vec3 at = entity.m_20182_().m_82549_(side.m_82490_(random.m_188583_() * 1.4))
                    .m_82520_(0, 0.3 + random.m_188500_() * entity.m_20206_(), 0)
                    .m_82549_(b.dir.m_82490_(0.8));
            ParticleFx.wind(level, at.f_82479_, at.f_82480_, at.f_82481_,
                    b.dir.m_82490_(-1), 2.2 + random.m_188500_(), 0xD8F2FF);
        }
        // every third tick: debris kicked up behind the feet, with dust and the odd crack
        if (level.m_46467_() % 3 == 0L) {
            BlockPos ground = ParticleFx.groundBelow(level, entity.m_20185_(),
                    entity.m_20186_() + 0.5, entity.m_20189_());
            if (ground != null) {
                double top = ParticleFx.surfaceY(level, ground) + 0.05;
                // back lies 0.4 behind the entity, away from the blast; the feet sit 0.18 to each
                // side, and their debris is pushed away from the blast at 0.05 to 0.15, depending
                // on strain.
                Vec3 back = entity.m_20182_().m_82546_(b.dir.m_82490_(0.4));
                for (int i = 0; i < 2; i++) {
                    double sx = i == 0 ? 0.18 : -0.18; // both feet
                    ParticleFx.debris(level, ground,
                            back.f_82479_ + side.f_82479_ * sx, top,
                            back.f_82481_ + side.f_82481_ * sx,
                            -b.dir.f_82479_ * (0.05 + 0.1 * strain), 0.06 + random.m_188500_() * 0.06,
                            -b.dir.f_82481_ * (0.05 + 0.1 * strain),
                            DebrisParticle.Mode.FLOAT);
                }
                // Dust chance runs from 25% with no strain to 65% at full strain, and the ring
                // radius from 0.12 to 0.22.
                if (random.m_188501_() < 0.25F + strain * 0.4F) {
                    UiFxClient.dustRing(level, back.f_82479_, top, back.f_82481_,
                            5, 0.12 + 0.1 * strain);
                }
                if (random.m_188501_() < 0.06F) {
                    ParticleFx.crack(level, back.f_82479_, top, back.f_82481_,
                            0.9F, MID, 40);
                }
            }
        }
        // A bolt from the contact point on 12% to 32% of ticks, depending on strain, with a length
        // from 0.8 up to 0.8 + size.
        if (random.m_188501_() < 0.12F + strain * 0.2F) {
            Vec3 d = new Vec3(random.m_188583_(), random.m_188583_(), random.m_188583_());
            ParticleFx.bolt(level, c.f_82479_, c.f_82480_, c.f_82481_, d,
                    0.8 + random.m_188500_() * b.size, random.m_188499_() ? MID : CORE);
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages each frame; drawing only at the
        // after-translucent-blocks stage keeps it to once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (BLASTS.isEmpty()) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Vec3 cam = event.getCamera().m_90583_();
        // Every position is made camera-relative by subtracting cam before it is drawn with this
        // pose matrix.
        Matrix4f m = event.getPoseStack().m_85850_().m_252922_();
        float partial = event.getPartialTick();
        long now = System.currentTimeMillis();

        // All spheres and tubes of every blast go into one quad buffer between begin and end and
        // are drawn in a single draw call.
        EnergyDraw.begin();
        var buf = EnergyDraw.quads();
        for (Blast b : BLASTS.values()) {
            Entity entity = mc.f_91073_.m_6815_(b.entityId);
            if (entity == null || b.origin == null) continue;
            // t is stage progress clamped to 0..1; a stage that outlives its duration stays on its
            // last frame.
            float t = Mth.m_14036_((float) (now - b.stageMs) / b.durationMs, 0, 1);
            Vec3 origin = b.origin.m_82546_(cam);
            // A ±6% size pulse, one cycle about every 283 ms.
            float pulse = 1f + 0.06F * (float) Math.sin(now / 45.0);
            switch (b.stage) {
                // The charging head grows from 25% to 70% of size over the charge.
                case CHARGE -> head(buf, m, origin, b.size * (0.25F + 0.45F * t) * pulse, 1f);
                case TRAVEL -> {
                    Vec3 target = contact(b, entity, partial).m_82546_(cam);
                    float e = t * t; // ease-in: the head accelerates toward the contact
                    // At t = 0.5 the head has covered a quarter of the way; the beam always trails
                    // from the origin to the head.
                    Vec3 headPos = origin.m_82549_(target.m_82546_(origin).m_82490_(e));
                    beam(buf, m, origin, headPos, b.size, 1f);
                    head(buf, m, headPos, b.size * pulse, 1f);
                }
                case HOLD -> {
                    Vec3 target = contact(b, entity, partial).m_82546_(cam);
                    float strain = Mth.m_14036_(1f - b.strain, 0, 1);
                    // the head shakes and swells more as the strain rises
                    double j = 0.03 + 0.07 * strain;
                    Vec3 jitter = new Vec3(Math.sin(now / 23.0) * j, Math.cos(now / 29.0) * j,
                            Math.sin(now / 31.0) * j);
                    Vec3 headPos = target.m_82549_(jitter);
                    float grow = 1f + 0.12F * strain;
                    beam(buf, m, origin, headPos, b.size, 1f);
                    head(buf, m, headPos, b.size * pulse * grow, 1f);
                }
                case DEFLECT -> {
                    Vec3 from = (b.releaseFrom != null ? b.releaseFrom : contact(b, entity, partial)).m_82546_(cam);
                    // knocked up and away into the sky
                    Vec3 sky = from.m_82549_(b.dir.m_82490_(8.0)).m_82520_(0, 34.0, 0);
                    // The head flies during the first 60% of the stage with ease-out: at t = 0.3,
                    // fly is 0.5 and e is 0.75; it shrinks to 70% of size on arrival.
                    float fly = Mth.m_14036_(t / 0.6F, 0, 1);
                    float e = 1f - (1f - fly) * (1f - fly);  // ease-out launch
                    Vec3 headPos = from.m_82549_(sky.m_82546_(from).m_82490_(e));
                    // The beam stays full until t = 0.1 and is gone by t = 0.4, half faded at t =
                    // 0.25.
                    float fade = 1f - Mth.m_14036_((t - 0.1F) / 0.3F, 0, 1);
                    if (fade > 0f) beam(buf, m, origin, from, b.size, fade);
                    if (fly < 1f) {
                        head(buf, m, headPos, b.size * (1f - 0.3F * e), 1f);
                    } else {
                        // burst once it reaches the sky point
                        float boom = Mth.m_14036_((t - 0.6F) / 0.4F, 0, 1);
                        // Over the last 40% the burst grows from 1.5 * size to 6.5 * size, or 8.5
                        // * size when overpowered, while the alphas scaled by 1 - boom drop to
                        // zero; at t = 0.8, boom is 0.5 and the radius is 4 * size.
                        float r = b.size * (1.5F + (b.overpowered ? 7.0F : 5.0F) * boom);
                        EnergyDraw.sphere(buf, m, sky, r, MID, 0.25F * (1f - boom), 0.6F * (1f - boom), 12, 20);
                        EnergyDraw.sphere(buf, m, sky, r * 0.55F, CORE, 0.6F * (1f - boom), 0.2F, 10, 16);
                    }
                }
                case BLAST -> {
                    Vec3 at = (b.releaseFrom != null ? b.releaseFrom : contact(b, entity, partial)).m_82546_(cam);
                    // The explosion sphere grows from 1.2 * size to 4.7 * size over the stage,
                    // while the alphas scaled by 1 - t fade out.
                    float r = b.size * (1.2F + 3.5F * t);
                    EnergyDraw.sphere(buf, m, at, r, MID, 0.3F * (1f - t), 0.7F * (1f - t), 14, 22);
                    EnergyDraw.sphere(buf, m, at, r * 0.6F, CORE, 0.7F * (1f - t), 0.2F, 10, 16);
                }
            }
        }
        EnergyDraw.draw(buf);
        EnergyDraw.end();
    }

    /** The blast head: nested glowing spheres from a dark outer halo to a white core. */
    private static void head(BufferBuilder buf, Matrix4f m,
                             Vec3 c, float r, float alpha) {
        // Radii of 1.45, 1, 0.8 and 0.5 times r, drawn outermost first; the core's second alpha
        // stays at 0.1 whatever alpha is passed.
        EnergyDraw.sphere(buf, m, c, r * 1.45F, DEEP, 0.07F * alpha, 0.35F * alpha, 12, 20);
        EnergyDraw.sphere(buf, m, c, r, EDGE, 0.2F * alpha, 0.65F * alpha, 14, 22);
        EnergyDraw.sphere(buf, m, c, r * 0.8F, MID, 0.35F * alpha, 0.4F * alpha, 12, 18);
        EnergyDraw.sphere(buf, m, c, r * 0.5F, CORE, 0.85F * alpha, 0.1F, 10, 14);
    }

    /** The straight beam: blue halo + white core. */
    private static void beam(BufferBuilder buf, Matrix4f m,
                             Vec3 from, Vec3 to, float size, float alpha) {
        // The outer tube is in the edge colour and the inner one in white, both sized from size
        // and faded together by alpha.
        EnergyDraw.tube(buf, m, from, to, size * 0.3F, size * 0.75F, EDGE, 0.12F * alpha, 0.55F * alpha, 18);
        EnergyDraw.tube(buf, m, from, to, size * 0.15F, size * 0.4F, CORE, 0.55F * alpha, 0.15F * alpha, 12);
    }

    /**
     * Empties every record, just as logout and a missing level do.
     */
    static void clear() {
        BLASTS.clear();
    }

    /**
     * Records hold entity ids from the server being left, so all of them are dropped on logout.
     */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        BLASTS.clear();
    }
}
