package com.evsatec.client;

import com.evsatec.client.particle.DebrisParticle;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.net.KiStopS2C;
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

// Client-side visuals for a held ki attack: the defender holds an energy ball at a contact point facing the
// attacker while the shared bar shifts; once an outcome arrives the ball is deflected into the sky, sent back
// toward the attacker, absorbed into the defender, or blasts at the contact point.
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class KiStopFx {
    private KiStopFx() {}

    private static final int CORE = 0xFFFFFF;

    // Message types: 0 = start a hold, 1/2 = bar update, 3 = outcome (0 deflect, 1 return, 2 consume,
    // 3 blast; anything else drops the hold). Everything here is purely visual.
    enum Stage { HOLD, DEFLECT, RETURN, CONSUME, BLAST }

    static final class Hold {
        final int session;
        final int defenderId;
        final int attackerId;
        final boolean beam;
        final float size;
        final int color;
        final int color2;
        final Vec3 origin;
        Stage stage = Stage.HOLD;
        long stageMs;
        long durationMs;
        float bar = 0.5f;
        @Nullable Vec3 releaseFrom; // the contact point captured when the outcome arrives
        @Nullable Vec3 target;      // RETURN's destination (the attacker's torso, frozen at release)

        Hold(KiStopS2C msg, long now) {
            this.session = msg.session;
            this.defenderId = msg.defender;
            this.attackerId = msg.attacker;
            this.beam = msg.kind == 1;
            this.size = msg.size;
            // Masking with CORE keeps only the low 24 RGB bits and drops any alpha byte sent in
            // the message.
            this.color = msg.color & CORE;
            this.color2 = msg.color2 & CORE;
            this.origin = new Vec3(msg.x, msg.y, msg.z);
            this.stageMs = now;
            // This is the hold's expiry if no outcome ever arrives. The tick loop drops the hold
            // after 60000 + 400 ms.
            this.durationMs = 60000; // safety timeout while holding; an outcome replaces it
        }

        // The ball's visible radius, clamped to a fixed range.
        float radius() { return Mth.m_14036_(size * 0.5f, 0.45f, 4.5f); }
    }

    /**
     * A concurrent map lets the tick and render loops iterate, and the tick loop remove through
     * its iterator, while handle adds or drops entries, without a ConcurrentModificationException.
     */
    private static final Map<Integer, Hold> HOLDS = new ConcurrentHashMap<>();

    static void handle(KiStopS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        long now = System.currentTimeMillis();
        switch (msg.type) {
            case 0 -> {
                // A repeated start for a live session is ignored, so its bar and stage are not
                // reset.
                if (HOLDS.containsKey(msg.session)) return;
                Hold h = new Hold(msg, now);
                HOLDS.put(msg.session, h);
                Entity d = mc.f_91073_.m_6815_(h.defenderId);
                if (d != null) {
                    Vec3 c = contact(h, d, 1f);
                    float yaw = yawOf(dir(h, d, 1f));
                    UiFxClient.impact(mc.f_91073_, c.f_82479_, c.f_82480_, c.f_82481_, yaw, 2.2f, 2.6 + h.radius(), 18);
                    BlockPos ground = ParticleFx.groundBelow(mc.f_91073_, d.m_20185_(), d.m_20186_() + 0.5, d.m_20189_());
                    if (ground != null) {
                        UiFxClient.dustRing(mc.f_91073_, d.m_20185_(), ParticleFx.surfaceY(mc.f_91073_, ground) + 0.05,
                                d.m_20189_(), 16, 0.4);
                    }
                }
            }
            // Bar updates are stored in any stage, but only HOLD visuals read the bar.
            case 1, 2 -> {
                Hold h = HOLDS.get(msg.session);
                if (h != null) h.bar = msg.bar;
            }
            case 3 -> {
                Hold h = HOLDS.get(msg.session);
                // Only one outcome is accepted per hold. A repeated or late outcome for a hold
                // that has already left HOLD is ignored.
                if (h == null || h.stage != Stage.HOLD) return;
                Entity d = mc.f_91073_.m_6815_(h.defenderId);
                if (d == null) {
                    HOLDS.remove(msg.session);
                    return;
                }
                // The contact point is frozen here so that every later stage animates from a fixed
                // spot even if the defender moves. Stage timing restarts from now.
                h.releaseFrom = contact(h, d, 1f);
                h.stageMs = now;
                Vec3 c = h.releaseFrom;
                switch (msg.outcome) {
                    case 0 -> { // DEFLECT: flung up and away, detonates in the sky
                        h.stage = Stage.DEFLECT;
                        h.durationMs = 1100;
                        float yaw = yawOf(dir(h, d, 1f));
                        UiFxClient.impact(mc.f_91073_, c.f_82479_, c.f_82480_, c.f_82481_, yaw, 2.6f, 3.2, 22);
                    }
                    case 1 -> { // RETURN: hurled back at the attacker's torso, bursting on arrival
                        h.stage = Stage.RETURN;
                        // Ticks are turned into milliseconds at 50 ms each, with at least 300 ms
                        // of flight, plus 600 ms for the burst on arrival. For example, 10 ticks
                        // gives 500 + 600 = 1100 ms. The render code recovers the flight time as
                        // durationMs - 600.
                        h.durationMs = Math.max(300, msg.ticks * 50L) + 600;
                        Entity a = h.attackerId >= 0 ? mc.f_91073_.m_6815_(h.attackerId) : null;
                        // The target is frozen at 55% of the attacker's height. With no attacker,
                        // the ball flies 20 blocks along the facing direction from the contact
                        // point.
                        h.target = a != null ? a.m_20182_().m_82520_(0, a.m_20206_() * 0.55, 0) : c.m_82549_(dir(h, d, 1f).m_82490_(20));
                        float yaw = yawOf(dir(h, d, 1f));
                        UiFxClient.impact(mc.f_91073_, c.f_82479_, c.f_82480_, c.f_82481_, yaw, 2.6f, 3.2, 22);
                    }
                    case 2 -> { // CONSUME: the held energy drains into the defender
                        h.stage = Stage.CONSUME;
                        h.durationMs = 900;
                    }
                    case 3 -> { // BLAST: the charge detonates at the contact point, throwing debris at the feet
                        h.stage = Stage.BLAST;
                        h.durationMs = 800;
                        float yaw = yawOf(dir(h, d, 1f));
                        UiFxClient.impact(mc.f_91073_, c.f_82479_, c.f_82480_, c.f_82481_, yaw, 3.4f, 4.5 + h.radius(), 30);
                        ParticleFx.debrisBurst(mc.f_91073_, d.m_20185_(), d.m_20186_() + 0.2, d.m_20189_(), 12, 0.6);
                    }
                    // An unknown outcome drops the hold outright instead of animating it.
                    default -> HOLDS.remove(msg.session);
                }
            }
            default -> {}
        }
    }

    // Horizontal unit direction from the defender toward the attacker (or the message origin when there is
    // no attacker); falls back to the defender's facing when the two are on top of each other.
    static Vec3 dir(Hold h, Entity defender, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        // A negative attacker id means there is no attacker. In that case the direction is taken
        // from the message origin.
        Entity a = h.attackerId >= 0 && mc.f_91073_ != null ? mc.f_91073_.m_6815_(h.attackerId) : null;
        Vec3 from = a != null ? a.m_20318_(partial) : h.origin;
        Vec3 d = from.m_82546_(defender.m_20318_(partial));
        d = new Vec3(d.f_82479_, 0, d.f_82481_);
        // Below a squared distance of 1e-4 (0.01 blocks), normalizing would be unstable. In that
        // case the defender's yaw at zero pitch is used instead.
        return d.m_82556_() < 1.0e-4 ? Vec3.m_82498_(0f, defender.m_146908_()) : d.m_82541_();
    }

    // The ball's world center: at chest height, pushed out toward the attacker past the ball's radius.
    static Vec3 contact(Hold h, Entity defender, float partial) {
        Vec3 p = defender.m_20318_(partial);
        // The ball's center sits 0.5 + radius out from the body, so its near surface stays 0.5
        // blocks ahead. With a radius of 1, the center is 1.5 blocks out at 64% of the entity's
        // height.
        return p.m_82520_(0, defender.m_20206_() * 0.64, 0).m_82549_(dir(h, defender, partial).m_82490_(0.5 + h.radius()));
    }

    // The beam's source: just in front of the attacker's upper body toward the contact point, or the message
    // origin when the attacker is unknown.
    private static Vec3 beamStart(Hold h, float partial, Vec3 contact) {
        Minecraft mc = Minecraft.m_91087_();
        Entity a = h.attackerId >= 0 && mc.f_91073_ != null ? mc.f_91073_.m_6815_(h.attackerId) : null;
        if (a == null) return h.origin;
        Vec3 p = a.m_20318_(partial).m_82520_(0, a.m_20206_() * 0.62, 0);
        Vec3 to = contact.m_82546_(p);
        // This guard avoids normalizing a zero vector when the attacker stands at the contact
        // point.
        return to.m_82556_() < 1.0e-4 ? p : p.m_82549_(to.m_82541_().m_82490_(0.7));
    }

    private static float yawOf(Vec3 dir) {
        // This converts atan2 from radians to degrees and subtracts 90 to match Minecraft yaw. For
        // example, the direction (0, 0, 1) gives 90 - 90 = 0.
        return (float) (Mth.m_14136_(dir.f_82481_, dir.f_82479_) * 57.29577951308232) - 90f;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Ticks fire in both phases, and this keeps the work to once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Without a level no hold can resolve its entities, so all holds are discarded.
        if (level == null) {
            HOLDS.clear();
            return;
        }
        if (mc.m_91104_() || HOLDS.isEmpty()) return;
        long now = System.currentTimeMillis();
        RandomSource random = level.m_213780_();
        boolean minimal = ParticleFx.minimal();
        boolean reduced = ParticleFx.reduced();

        for (var it = HOLDS.values().iterator(); it.hasNext();) {
            Hold h = it.next();
            Entity d = level.m_6815_(h.defenderId);
            long age = now - h.stageMs;
            // The extra 400 ms lets the last frames of each stage finish. Stage timers use
            // wall-clock time, so they keep running while the game is paused, and anything overdue
            // is removed on the first unpaused tick.
            if (d == null || age > h.durationMs + 400) {
                it.remove();
                continue;
            }
            // Minimal particle mode skips only spawning. Expiry above still runs.
            if (minimal) continue;
            if (h.stage == Stage.HOLD) tickHold(level, h, d, random, reduced);
            else if (h.stage == Stage.CONSUME) tickConsume(level, h, d, random, age);
        }
    }

    // Particles while holding: sparks off the ball, wind drawn past the defender, floating debris and dust at
    // the defender's feet, a rare crack, and bolts that grow more frequent as the bar turns against the defender.
    private static void tickHold(ClientLevel level, Hold h, Entity d, RandomSource random, boolean reduced) {
        Vec3 dir = dir(h, d, 1f);
        Vec3 c = contact(h, d, 1f);
        // This is dir rotated 90 degrees about the vertical axis, so it is a horizontal sideways
        // axis.
        Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        float r = h.radius();
        // Strain is 0 when the bar is at 1 and 1 when it is at 0. The starting bar of 0.5 gives
        // 0.5.
        float strain = Mth.m_14036_(1f - h.bar, 0f, 1f);

        // Sparks scattering sideways off the back of the ball.
        for (int i = 0, n = reduced ? 2 : 5; i < n; i++) {
            double s = random.m_188499_() ? 1 : -1;
            Vec3 v = side.m_82490_(s * (0.25 + random.m_188500_() * 0.35))
                    .m_82549_(dir.m_82490_(-0.15))
                    .m_82520_(0, random.m_188583_() * 0.12, 0);
            Vec3 at = c.m_82546_(dir.m_82490_(r * 0.9))
                    .m_82549_(side.m_82490_(random.m_188583_() * r * 0.4))
                    .m_82520_(0, random.m_188583_() * r * 0.4, 0);
            ParticleFx.spark(level, at.f_82479_, at.f_82480_, at.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_,
                    random.m_188503_(3) == 0 ? CORE : h.color2);
        }

        // Wind streaming past the defender, away from the attacker.
        if (random.m_188501_() < 0.5f) {
            Vec3 at = d.m_20182_().m_82549_(side.m_82490_(random.m_188583_() * 1.4))
                    .m_82520_(0, 0.3 + random.m_188500_() * d.m_20206_(), 0)
                    .m_82549_(dir.m_82490_(0.8));
            ParticleFx.wind(level, at.f_82479_, at.f_82480_, at.f_82481_, dir.m_82490_(-1), 2.2 + random.m_188500_(), 0xE8F4FF);
        }

        // Every third tick: debris and dust kicked up behind the defender's feet, pushed harder under strain.
        if (level.m_46467_() % 3 == 0) {
            BlockPos ground = ParticleFx.groundBelow(level, d.m_20185_(), d.m_20186_() + 0.5, d.m_20189_());
            if (ground != null) {
                double top = ParticleFx.surfaceY(level, ground) + 0.05;
                Vec3 back = d.m_20182_().m_82546_(dir.m_82490_(0.4));
                for (int i = 0; i < 2; i++) {
                    double sx = i == 0 ? 0.18 : -0.18;
                    ParticleFx.debris(level, ground, back.f_82479_ + side.f_82479_ * sx, top, back.f_82481_ + side.f_82481_ * sx,
                            -dir.f_82479_ * (0.05 + strain * 0.1), 0.06 + random.m_188500_() * 0.06, -dir.f_82481_ * (0.05 + strain * 0.1),
                            DebrisParticle.Mode.FLOAT);
                }
                if (random.m_188501_() < 0.25f + strain * 0.4f) {
                    UiFxClient.dustRing(level, back.f_82479_, top, back.f_82481_, 5, 0.12 + strain * 0.1);
                }
                if (random.m_188501_() < 0.06f) {
                    ParticleFx.crack(level, back.f_82479_, top, back.f_82481_, 0.9f, h.color2, 40);
                }
            }
        }

        // Bolts from the ball, more frequent when the bar turns against the defender.
        if (random.m_188501_() < 0.15f + strain * 0.25f) {
            Vec3 v = new Vec3(random.m_188583_(), random.m_188583_(), random.m_188583_());
            ParticleFx.bolt(level, c.f_82479_, c.f_82480_, c.f_82481_, v, 0.8 + random.m_188500_() * r,
                    random.m_188499_() ? h.color2 : CORE);
        }
    }

    // The absorb drain: sparks pulled from the ball into the defender's chest, a dust ring once it sinks in,
    // and flames rising around the defender.
    private static void tickConsume(ClientLevel level, Hold h, Entity d, RandomSource random, long age) {
        Vec3 chest = d.m_20182_().m_82520_(0, d.m_20206_() * 0.6, 0);
        Vec3 from = h.releaseFrom != null ? h.releaseFrom : chest;
        for (int i = 0; i < 6; i++) {
            Vec3 at = from.m_82520_(random.m_188583_() * h.radius() * 0.6, random.m_188583_() * h.radius() * 0.6,
                    random.m_188583_() * h.radius() * 0.6);
            Vec3 v = chest.m_82546_(at).m_82490_(0.18);
            ParticleFx.spark(level, at.f_82479_, at.f_82480_, at.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_,
                    i % 2 == 0 ? h.color : CORE);
        }
        // This is a 100 ms window, about two ticks at 20 per second. It lines up with the ball
        // finishing its pull-in at 540 ms.
        if (age > 500 && age < 600) {
            UiFxClient.dustRing(level, d.m_20185_(), d.m_20186_() + 0.05, d.m_20189_(), 20, 0.5);
        }
        for (int i = 0; i < 2; i++) {
            double a = random.m_188500_() * Math.PI * 2;
            ParticleFx.flame(level, d.m_20185_() + Math.cos(a) * 0.5, d.m_20186_() + random.m_188500_() * 0.4,
                    d.m_20189_() + Math.sin(a) * 0.5, 0, 0.08 + random.m_188500_() * 0.05, 0, h.color);
        }
    }

    // Draws every active hold according to its stage; beam attacks also draw a tube from the attacker.
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (HOLDS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // All positions are drawn relative to the camera, so each point subtracts cam before it is
        // drawn.
        Vec3 cam = event.getCamera().m_90583_();
        Matrix4f m = event.getPoseStack().m_85850_().m_252922_();
        float partial = event.getPartialTick();
        long now = System.currentTimeMillis();
        // Every hold is batched into one buffer between begin and draw/end.
        EnergyDraw.begin();
        BufferBuilder buf = EnergyDraw.quads();
        for (Hold h : HOLDS.values()) {
            Entity d = mc.f_91073_.m_6815_(h.defenderId);
            if (d == null) continue;
            // Every stage sets durationMs to at least 800, so the division is never by zero.
            float t = Mth.m_14036_((float) (now - h.stageMs) / h.durationMs, 0f, 1f);
            // The pulse adds plus or minus 6% to the radius, with a period of about 283 ms.
            float pulse = 1f + 0.06f * (float) Math.sin(now / 45.0);
            float r = h.radius();
            switch (h.stage) {
                case HOLD -> {
                    Vec3 c = contact(h, d, partial);
                    float strain = Mth.m_14036_(1f - h.bar, 0f, 1f);
                    double j = 0.03 + strain * 0.09;
                    // The shake amplitude grows from 0.03 at no strain to 0.12 at full strain.
                    Vec3 jitter = new Vec3(Math.sin(now / 23.0) * j, Math.cos(now / 29.0) * j, Math.sin(now / 31.0) * j);
                    Vec3 head = c.m_82549_(jitter).m_82546_(cam);
                    if (h.beam) {
                        beam(buf, m, beamStart(h, partial, c).m_82546_(cam), head, h, Math.max(0.6f, r * 1.2f), 1f);
                    }
                    ball(buf, m, head, r * pulse * (1f + 0.12f * strain), h, 1f);
                    // A glow at the defender's hands, behind the ball.
                    Vec3 hands = c.m_82546_(dir(h, d, partial).m_82490_(r)).m_82546_(cam);
                    EnergyDraw.sphere(buf, m, hands, 0.35f + 0.1f * h.bar, CORE, 0.25f, 0.5f, 8, 12);
                }
                case DEFLECT -> {
                    Vec3 from = (h.releaseFrom != null ? h.releaseFrom : contact(h, d, partial)).m_82546_(cam);
                    Vec3 sky = from.m_82549_(dir(h, d, partial).m_82490_(8)).m_82520_(0, 34, 0);
                    // Flight takes the first 55% of the 1100 ms (605 ms), and the sky burst takes
                    // the remaining 495 ms.
                    float fly = Mth.m_14036_(t / 0.55f, 0f, 1f);
                    float e = 1f - (1f - fly) * (1f - fly); // ease-out: leaps, then coasts up into the sky
                    if (fly < 1f) {
                        ball(buf, m, from.m_82549_(sky.m_82546_(from).m_82490_(e)), r * (1f - 0.3f * e), h, 1f);
                        // This continue skips only the burst for this hold. The shared buffer is
                        // still drawn after the loop.
                        continue;
                    }
                    float boom = Mth.m_14036_((t - 0.55f) / 0.45f, 0f, 1f);
                    float br = r * (1.5f + 6f * boom);
                    EnergyDraw.sphere(buf, m, sky, br, h.color2, 0.25f * (1f - boom), 0.6f * (1f - boom), 12, 20);
                    EnergyDraw.sphere(buf, m, sky, br * 0.55f, CORE, 0.6f * (1f - boom), 0.2f, 10, 16);
                }
                case RETURN -> {
                    Vec3 from = (h.releaseFrom != null ? h.releaseFrom : contact(h, d, partial)).m_82546_(cam);
                    // With no target, this resolves back to from, so the ball would stay at the
                    // release point.
                    Vec3 to = (h.target != null ? h.target : from.m_82549_(cam)).m_82546_(cam);
                    // This undoes the + 600 added on release. For example, 1100 ms gives 500 ms of
                    // travel.
                    long travel = Math.max(200, h.durationMs - 600);
                    float fly = Mth.m_14036_((float) (now - h.stageMs) / travel, 0f, 1f);
                    float e = fly * fly; // ease-in: speeds up as it flies
                    if (fly < 1f) {
                        Vec3 head = from.m_82549_(to.m_82546_(from).m_82490_(e));
                        if (h.beam) {
                            beam(buf, m, from, head, h, Math.max(0.6f, r * 1.2f), 1f);
                        }
                        ball(buf, m, head, r * pulse, h, 1f);
                        continue;
                    }
                    // On arrival it bursts at the target and fades.
                    float boom = Mth.m_14036_((now - h.stageMs - travel) / 600f, 0f, 1f);
                    float br = r * (1.2f + 4f * boom);
                    EnergyDraw.sphere(buf, m, to, br, h.color2, 0.3f * (1f - boom), 0.7f * (1f - boom), 14, 22);
                    EnergyDraw.sphere(buf, m, to, br * 0.6f, CORE, 0.7f * (1f - boom), 0.2f, 10, 16);
                }
                case CONSUME -> {
                    Vec3 from = (h.releaseFrom != null ? h.releaseFrom : contact(h, d, partial)).m_82546_(cam);
                    Vec3 chest = d.m_20318_(partial).m_82520_(0, d.m_20206_() * 0.6, 0).m_82546_(cam);
                    // The ball is pulled in over the first 60% of the 900 ms (540 ms) and shrinks
                    // to 15% of its radius. The chest glow fades over the rest.
                    float pull = Mth.m_14036_(t / 0.6f, 0f, 1f);
                    float e = pull * pull;
                    if (pull < 1f) {
                        ball(buf, m, from.m_82549_(chest.m_82546_(from).m_82490_(e)), r * (1f - 0.85f * e) * pulse, h, 1f);
                        continue;
                    }
                    // The ball has sunk in: a glow spreads from the chest and fades.
                    float glow = Mth.m_14036_((t - 0.6f) / 0.4f, 0f, 1f);
                    EnergyDraw.sphere(buf, m, chest, 0.9f + 1.6f * glow, h.color, 0.35f * (1f - glow), 0.7f * (1f - glow), 12, 18);
                }
                case BLAST -> {
                    Vec3 at = (h.releaseFrom != null ? h.releaseFrom : contact(h, d, partial)).m_82546_(cam);
                    // An expanding, fading blast at the release point.
                    float br = r * (1.2f + 3.8f * t) + 1.0f * t;
                    EnergyDraw.sphere(buf, m, at, br, h.color2, 0.3f * (1f - t), 0.7f * (1f - t), 14, 22);
                    EnergyDraw.sphere(buf, m, at, br * 0.6f, CORE, 0.7f * (1f - t), 0.2f, 10, 16);
                }
            }
        }
        EnergyDraw.draw(buf);
        EnergyDraw.end();
    }

    // The ball: nested translucent shells around a white core.
    private static void ball(BufferBuilder buf, Matrix4f m, Vec3 c, float r, Hold h, float alpha) {
        EnergyDraw.sphere(buf, m, c, r * 1.4f, h.color2, 0.08f * alpha, 0.35f * alpha, 12, 20); // dome bulge
        EnergyDraw.sphere(buf, m, c, r, h.color2, 0.22f * alpha, 0.65f * alpha, 14, 22);        // barrier
        EnergyDraw.sphere(buf, m, c, r * 0.8f, h.color, 0.4f * alpha, 0.4f * alpha, 12, 18);    // soft core
        EnergyDraw.sphere(buf, m, c, r * 0.45f, CORE, 0.85f * alpha, 0.1f, 10, 14);             // hot white core
    }

    private static void beam(BufferBuilder buf, Matrix4f m, Vec3 from, Vec3 to, Hold h, float size, float alpha) {
        EnergyDraw.tube(buf, m, from, to, size * 0.3f, size * 0.75f, h.color2, 0.12f * alpha, 0.55f * alpha, 18);
        EnergyDraw.tube(buf, m, from, to, size * 0.15f, size * 0.4f, CORE, 0.55f * alpha, 0.15f * alpha, 12);
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        HOLDS.clear();
    }
}
