package com.evsatec.client;

import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.FlightFxS2C;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

// Client side of the flight fx (FlightFxS2C) and knockdowns: turns those
// events into an eased tilt, roll and yaw fix that the model rendering reads.
// Timing is local wall-clock time, and every phase eases toward a neutral
// pose instead of snapping.
//
// State machine, per entity, keyed by id:
//   FLYING  tilted along the travel direction, optional barrel roll
//   DOWN    lying down; ends after a timed pin or when the stun ends
//   RISING  getting back up; the state is dropped afterwards
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class FlightPose {

    private enum Phase {FLYING, DOWN, RISING}

    private static final class State {
        Phase phase = Phase.FLYING;
        Vec3 dir;            // flat flight direction (unit, xz)
        final float strength;
        final boolean epic;
        long startMs;
        long phaseMs;
        long bounceMs = -100_000;
        float roll;          // barrel roll angle (degrees), flying only
        float rollSpeed;     // degrees per second while flying
        long lastMs;
        float tiltFrom;      // tilt to ease from at the next phase change
        float rollFrom;      // roll to ease from at the next phase change
        float tiltStart;     // tilt to ease from on entering FLYING
        float liftStart;     // vertical pop to settle from on entering FLYING
        float lastLift;      // last lift, chained into the next FLYING pop
        long downUntilMs;    // DOWN with known duration ends then, else stun
        boolean faceFirst;   // the whole body points along the flight direction
        boolean falling;     // ambient fall tumble: self ends on landing or timeout
        boolean self;        // it is the local player: struggle follows our own bar
        float restRoll;      // eventual ragdoll spill direction (degrees)
        final int seed;      // stable per fx instance (spill side, tremor phase)
        // eased spin of the fly fix (see shownYaw), so a direction change
        // turns instead of snapping
        float yawFrom = Float.NaN;
        long yawMs;
        float lastYaw = Float.NaN; // last shown fix, eased onward when re-aimed

        State(Vec3 dir, float strength, boolean epic, long now) {
            this.dir = dir;
            this.strength = strength;
            this.epic = epic;
            this.startMs = now;
            this.phaseMs = now;
            this.lastMs = now;
            this.yawMs = now;
            // only strong flights barrel roll; epic ones roll slower
            this.rollSpeed = strength >= 1.4f ? epic ? 300f : 420f : 0f;
            this.seed = (int) ((now ^ (now >>> 17)) & 0x7FFFFFFF);
            this.restRoll = (((seed & 1) == 0) ? 1f : -1f) * (7f + (seed >>> 3) % 9);
        }
    }

    /** Debug snapshot of an entity's pose state. */
    record Info(int phase, long phaseMs, long flightMs, float strength,
                boolean epic, boolean faceFirst, boolean falling, float rollSpeed,
                long bounceMs, long downLeftMs, long downTotalMs,
                int seed, float tilt, float roll) {
    }

    /** Model transform: rotation about a pivot height, plus a vertical lift. */
    record Transform(Quaternionf rot, float pivotY, float lift) {
    }

    private static final Map<Integer, State> STATES = new HashMap<>();

    private static final long DOWN_MAX_MS = 2500;      // hard cap for a stun-driven DOWN
    private static final long RISE_MS = 1000;
    private static final long LAND_MS = 230;           // tumble-to-down fall time
    private static final long SETTLE_MS = 650;         // impact to spill
    private static final int FALL_TICKS = 3;           // sustained, not a bump
    private static final float FALL_TILT = 48f;        // tilt of an ambient fall
    private static final Map<Integer, Integer> FALL_COUNT = new HashMap<>();
    private static final long YAW_EASE_MS = 180;       // re-aim turn time

    private FlightPose() {
    }

    /** Applies a flight fx event from the server. */
    static void onFlightFx(FlightFxS2C msg) {
        // With the flight pose disabled, no new state is created, but poses already tracked keep
        // running until they end.
        if (!GalaxyConfig.client().flightPose) return;
        // All timing here is wall-clock milliseconds, so poses keep animating independently of the
        // tick rate.
        long now = System.currentTimeMillis();
        State s = STATES.get(msg.entityId);
        switch (msg.type) {
            // A new flight always replaces any existing state, even mid-DOWN or mid-RISING. Type 5
            // never gets the face-first launch below.
            case 0, 5 -> { // start flying; type 5 is the epic variant
                Vec3 dir = flat(msg.nx, msg.nz);
                State fresh = new State(dir, msg.strength, msg.type == 5, now);
                // a steep upward launch flies head first with a fast roll
                if (msg.type == 0 && msg.ny > 0.5f) {
                    fresh.faceFirst = true;
                    fresh.rollSpeed = Math.max(fresh.rollSpeed, 480f);
                }
                if (s != null) {
                    // Take off out of whatever pose we were in instead of
                    // snapping upright.
                    fresh.tiltStart = currentTilt(s, now);
                    // The remainder keeps the roll within (-360, 360), so a long flight does not
                    // carry thousands of degrees into the next ease.
                    fresh.roll = shownRoll(s, now) % 360f;
                    fresh.liftStart = s.lastLift;
                    // This may be NaN if the old state never showed a yaw fix (players); shownYaw
                    // then starts from the body yaw.
                    fresh.yawFrom = s.lastYaw;
                }
                STATES.put(msg.entityId, fresh);
            }
            case 1, 3 -> { // stop flying and get up
                if (s != null && s.phase == Phase.FLYING) toPhase(s, Phase.RISING, now);
            }
            case 2 -> { // stop flying and go down
                if (s != null && s.phase == Phase.FLYING) toPhase(s, Phase.DOWN, now);
            }
            case 6 -> { // recoil jolt
                // Only the shove-back in currentTilt is restarted; the direction is unchanged.
                if (s != null && s.phase == Phase.FLYING) s.bounceMs = now;
            }
            case 7 -> { // bounce off into a new direction
                if (s != null && s.phase == Phase.FLYING) {
                    s.dir = flat(msg.nx, msg.nz);
                    s.bounceMs = now;
                    // the fix eases around to the new direction
                    s.yawFrom = s.lastYaw;
                    s.yawMs = now;
                }
            }
            default -> {}
        }
    }

    private static Vec3 flat(float x, float z) {
        Vec3 v = new Vec3(x, 0, z);
        // A zero-length input would have no direction, so it falls back to +z instead.
        return v.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : v.m_82541_();
    }

    /** Freeze the current roll + tilt as the ease start of the next phase. */
    private static void toPhase(State s, Phase phase, long now) {
        // Read the roll and tilt before the phase changes: both depend on the phase, so switching
        // first would make the ease start from the wrong pose.
        float shown = shownRoll(s, now);
        s.tiltFrom = currentTilt(s, now);
        // keep only the remainder of full turns so the roll eases back to level
        s.rollFrom = shown % 360f;
        s.roll = s.rollFrom;
        s.phase = phase;
        s.phaseMs = now;
    }

    /** Display roll at a given time: flown out while flying, eased over the
     *  entry window after a phase change, so nothing ever pops. */
    private static float shownRoll(State s, long now) {
        if (s.phase == Phase.FLYING) return s.roll;
        // eases to the nearest level angle; a DOWN eases toward its ragdoll
        // spill (restRoll) instead
        float t = Mth.m_14036_((now - s.phaseMs) / (float) (s.phase == Phase.DOWN ? SETTLE_MS : LAND_MS), 0f, 1f);
        // The ease goes to whichever full turn is nearer. For example, rollFrom 200 eases to 360,
        // -200 eases to -360, and 100 eases to 0.
        float target = Math.abs(s.rollFrom) > 180f ? Math.signum(s.rollFrom) * 360f : 0f;
        if (s.phase == Phase.DOWN) target += s.restRoll;
        // After a DOWN, the result settles at the full turn plus restRoll, for example 0 + 8 = 8
        // degrees.
        return Mth.m_14179_(ease(t), s.rollFrom, target);
    }

    private static float ease(float t) {
        // This eases out: ease(0.5) = 0.75, and it lands at exactly 1 when t = 1.
        return 1f - (1f - t) * (1f - t);
    }

    private static float backOut(float t) {
        float c1 = 1.4f, c3 = c1 + 1f;
        float u = t - 1f;
        // This gives 0 at t = 0 and 1 at t = 1, overshooting in between. For example, t = 0.7
        // gives about 1.06, which produces the slight swing past level.
        return 1f + c3 * u * u * u + c1 * u * u;
    }

    private static float currentTilt(State s, long now) {
        return switch (s.phase) {
            case FLYING -> {
                if (s.falling) {
                    // ambient fall: ease into the fall tilt with a slight wobble
                    float in = Mth.m_14036_((now - s.startMs) / (float) SETTLE_MS, 0f, 1f);
                    yield Mth.m_14179_(ease(in), s.tiltStart, FALL_TILT)
                            + 4f * Mth.m_14031_((now - s.startMs) / 160f);
                }
                // lean is capped low for weak flights so they stay upright
                float max = s.strength >= 1.4f ? (s.epic ? 80f : 70f) : 45f;
                float in = Mth.m_14036_((now - s.startMs) / 220f, 0f, 1f);
                float tilt = Mth.m_14179_(ease(in), s.tiltStart, max);
                // a bounce shoves the body back briefly, then it settles
                long b = now - s.bounceMs;
                // The initial bounceMs of -100000 puts b far past 350, so there is no shove until
                // a real bounce. The shove peaks at -35 degrees after 175 ms.
                if (b >= 0 && b < 350) {
                    tilt -= 35f * (float) Math.sin(Math.PI * b / 350.0);
                }
                yield tilt;
            }
            case DOWN -> {
                // fall to ~90 degrees over LAND_MS, accelerating
                long age = now - s.phaseMs;
                float fall = Mth.m_14036_(age / (float) LAND_MS, 0f, 1f);
                float tilt = Mth.m_14179_(fall * fall, s.tiltFrom, 90f);
                // after landing, a damped bounce
                if (age > LAND_MS) {
                    float k = (age - LAND_MS) / 1000f;
                    // The envelope decays by e^-5.5 per second, so by about 0.5 s after landing
                    // the bounce is under 1 degree.
                    tilt -= 9f * (float) (Math.exp(-k * 5.5) * Math.abs(Math.sin(k * 15.0)));
                }
                // getup struggle bucks the body
                tilt -= 10f * struggle(s, now);
                yield tilt;
            }
            case RISING -> {
                // A shallow start uses t * 1.6, so it finishes after 625 ms rather than the full
                // RISE_MS.
                float t = Mth.m_14036_((now - s.phaseMs) / (float) RISE_MS, 0f, 1f);
                float from = s.tiltFrom;
                // a shallow tilt springs straight back to level (1.6x speed);
                // from lying down it sits up to 40, then overshoots to a
                // slight backward lean and springs back to level. Back-outs
                // make the peaks read as momentum.
                yield from < 60f
                        ? from * (1f - backOut(Math.min(1f, t * 1.6f)))
                        : t < 0.30f ? Mth.m_14179_(ease(t / 0.30f), from, 40f)
                        : t < 0.72f ? Mth.m_14179_(ease((t - 0.30f) / 0.42f), 40f, -8f)
                        : -8f * (1f - backOut((t - 0.72f) / 0.28f));
            }
        };
    }

    /**
     * Getup-struggle intensity: 0 for timed pins until ~0.9s in, then
     * growing as the pin runs out or, for the local player, as the bar
     * fills. Bumps repeat faster as the urge grows.
     */
    static float struggle(State s, long now) {
        // Stun-driven DOWNs, with downUntilMs at 0, never struggle.
        if (s.downUntilMs <= 0) return 0f;
        long age = now - s.phaseMs;
        if (age < 900) return 0f;
        // Clamped to at least 1 ms, so a pin that ends at its own start cannot divide by zero.
        long total = Math.max(1L, s.downUntilMs - s.phaseMs);
        float late = Mth.m_14036_(age / (float) total, 0f, 1f);
        float bar = s.self ? KnockdownClient.bar() : 0f;
        // The time component grows quadratically: the 0.15 threshold below is reached at about 39%
        // of the pin.
        float urge = Math.max(late * late, bar);
        if (urge < 0.15f) return 0f;
        // For example, an urge of 0.5 gives a 1.55 s period, and a full urge gives 0.9 s.
        float period = Mth.m_14179_(urge, 2.2f, 0.9f); // seconds
        // The seed offset desynchronises the bucks of entities downed at the same moment.
        float ph = (age / 1000f / period + (s.seed & 7) * 0.13f) % 1f;
        // sharp bucks (fast up, held, slow droop)
        float up = ph < 0.25f ? ease(ph / 0.25f)
                : ph < 0.45f ? 1f
                : Math.max(0f, 1f - (ph - 0.45f) / 0.20f);
        // The amplitude reaches its full value once the urge is 0.83 or more.
        return up * Mth.m_14036_(urge * 1.2f, 0f, 1f);
    }

    /**
     * Yaw the model is turned to in flight: along the travel direction when
     * flying face first, otherwise facing against it. During RISING it eases
     * back to the body's facing on the same clock as the tilt.
     */
    private static float shownYaw(State s, float bodyYaw, long now) {
        double ax = s.faceFirst ? s.dir.f_82479_ : -s.dir.f_82479_;
        double az = s.faceFirst ? s.dir.f_82481_ : -s.dir.f_82481_;
        // The multiplication converts radians to degrees; the 90-degree shift lines the angle up
        // with the model's yaw.
        float target = (float) (Mth.m_14136_(az, ax) * (180f / Math.PI)) - 90f;
        float from = Float.isNaN(s.yawFrom) ? bodyYaw : s.yawFrom;
        // ease every re-aim instead of snapping to the new direction
        float in = ease(Mth.m_14036_((now - s.yawMs) / (float) YAW_EASE_MS, 0f, 1f));
        float locked = from + Mth.m_14177_(target - from) * in;
        if (s.phase != Phase.RISING) return locked;
        float t = Mth.m_14036_((now - s.phaseMs) / (float) RISE_MS, 0f, 1f);
        float out = s.tiltFrom < 60f ? ease(Math.min(1f, t * 1.6f)) : ease(t);
        // On a shallow rise this uses the same 1.6x clock as currentTilt, so the turn and the tilt
        // finish together.
        return locked + Mth.m_14177_(bodyYaw - locked) * out;
    }

    /** What to do to the model this frame, or null. */
    @Nullable
    static Transform transform(LivingEntity entity, float partialTick) {
        // This is a cheap exit for the common case where nothing is posed.
        if (STATES.isEmpty()) return null;
        State s = STATES.get(entity.m_19879_());
        if (s == null) return null;
        // no pose for the camera entity in first person
        Minecraft mc = Minecraft.m_91087_();
        if (entity == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) return null;
        long now = System.currentTimeMillis();
        float tilt = currentTilt(s, now);
        float roll = shownRoll(s, now);

        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        // the body tilts about the direction of travel
        Vector3f d;
        float yawFix = 0f; // turns the model from its body yaw to the shown yaw
        if (s.dir == null) { // no direction: tilt relative to the body facing
            // 0.017453292 is pi / 180, converting degrees to radians; it is used the same way
            // below.
            float yaw = bodyYaw * 0.017453292f;
            d = new Vector3f(Mth.m_14031_(yaw), 0f, -Mth.m_14089_(yaw));
        } else if (entity instanceof Player) {
            // players use the stored direction as is
            d = new Vector3f((float) s.dir.f_82479_, 0f, (float) s.dir.f_82481_);
        } else {
            // other entities get an eased yaw fix toward the flight direction
            float shown = shownYaw(s, bodyYaw, now);
            // Saved so that a bounce, a knockdown or a new flight can ease onward from this angle.
            s.lastYaw = shown;
            yawFix = Mth.m_14177_(bodyYaw - shown);
            float r = shown * 0.017453292f;
            d = s.faceFirst
                    ? new Vector3f(-Mth.m_14031_(r), 0f, Mth.m_14089_(r))
                    : new Vector3f(Mth.m_14031_(r), 0f, -Mth.m_14089_(r));
        }

        // skip the work when nothing is displaced
        if (Math.abs(tilt) < 0.01f && Math.abs(roll % 360f) < 0.01f && Math.abs(yawFix) < 0.01f) return null;
        // If d is a unit vector, this is a horizontal unit vector perpendicular to d.
        Vector3f side = new Vector3f(0f, 1f, 0f).cross(d); // vertical x d = pitch axis

        // barrel roll about the travel direction combined with the tilt about
        // the side axis; the yaw fix is composed in last
        Quaternionf rot = new Quaternionf()
                .rotateAxis(roll * 0.017453292f, d.x, d.y, d.z)
                .mul(new Quaternionf().rotateAxis(tilt * 0.017453292f, side.x, side.y, side.z));
        // rotateY multiplies on the right, so the yaw fix turns the model first, before the tilt
        // and the roll act on it.
        if (yawFix != 0f) rot.rotateY(yawFix * 0.017453292f);

        // rotate about the body's vertical midline
        float h = entity.m_20206_();
        float pivot = h * 0.5f;

        // Lying down, the rotation about the midline leaves the body hanging
        // above the floor; slide it down so it rests on the ground, girth
        // included so it never sinks through. Ramped with tilt.
        float lift;
        if (s.phase == Phase.FLYING) {
            // no instant pop: the settle eases from where the body hangs now
            lift = s.liftStart * (1f - ease(Mth.m_14036_((now - s.startMs) / 220f, 0f, 1f)));
        } else {
            float lying = Mth.m_14036_(tilt / 90f, 0f, 1f);
            // For example, height 1.8 and width 0.6 give a pivot of 0.9 and a rest of 0.27, so a
            // body at full tilt drops by 0.63.
            lift = -(pivot - Math.min(pivot, entity.m_20205_() * 0.45f)) * lying;
            // getting up from lying down: sink into a kneel, then stand up
            if (s.phase == Phase.RISING && s.tiltFrom >= 60f) {
                float t = Mth.m_14036_((now - s.phaseMs) / (float) RISE_MS, 0f, 1f);
                float kneel = t < 0.22f ? 0f : t < 0.42f ? ease((t - 0.22f) / 0.20f)
                        : t < 0.72f ? 1f : 1f - ease((t - 0.72f) / 0.28f);
                // At height 1.8 the full kneel sinks the body by a further 0.43.
                lift -= h * 0.24f * kneel;
            }
            // landing bounce, then breathing while down
            if (s.phase == Phase.DOWN) {
                long age = now - s.phaseMs;
                if (age > LAND_MS) {
                    float k = (age - LAND_MS) / 1000f;
                    lift += h * 0.09f * (float) (Math.exp(-k * 6.0) * Math.abs(Math.sin(k * 13.0)));
                }
                if (age > SETTLE_MS) {
                    // The breathing amplitude is only 0.6% of the height, about 0.01 at height
                    // 1.8.
                    lift += h * 0.006f * Mth.m_14031_(age / 420f); // downed breathing
                }
            }
        }
        // Stored so that a flight starting from this pose settles from here instead of popping.
        s.lastLift = lift;
        return new Transform(rot, pivot, lift);
    }

    /** Debug snapshot of an entity's pose state, or null if untracked. */
    @Nullable
    static Info info(LivingEntity entity) {
        if (STATES.isEmpty()) return null;
        State s = STATES.get(entity.m_19879_());
        if (s == null) return null;
        long now = System.currentTimeMillis();
        int phase = s.phase == Phase.FLYING ? 0 : s.phase == Phase.DOWN ? 1 : 2;
        long left = s.downUntilMs > 0 ? Math.max(0, s.downUntilMs - now) : 0;
        long total = s.downUntilMs > 0 ? Math.max(1L, s.downUntilMs - s.phaseMs) : 0;
        return new Info(phase, now - s.phaseMs, now - s.startMs, s.strength, s.epic,
                s.faceFirst, s.falling, s.rollSpeed, now - s.bounceMs,
                left, total, s.seed, currentTilt(s, now), shownRoll(s, now));
    }

    /** Current getup-struggle intensity for an entity (0 if not in DOWN). */
    static float struggleNow(LivingEntity entity) {
        State s = STATES.isEmpty() ? null : STATES.get(entity.m_19879_());
        return s != null && s.phase == Phase.DOWN ? struggle(s, System.currentTimeMillis()) : 0f;
    }

    /**
     * Offset from the entity's feet to the top of its head under the current
     * transform, or null if not posed.
     */
    @Nullable
    static Vec3 headOffset(LivingEntity entity, float partialTick) {
        Transform t = transform(entity, partialTick);
        if (t == null) return null;
        // The vector runs from the pivot to the top of the head; it is rotated and then shifted
        // back by the pivot and the lift.
        Vector3f head = new Vector3f(0f, entity.m_20206_() - t.pivotY(), 0f);
        t.rot().transform(head);
        return new Vec3(head.x, head.y + t.pivotY() + t.lift(), head.z);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            // With no world, all state is dropped, so nothing survives into the next world.
            STATES.clear();
            FALL_COUNT.clear();
            return;
        }
        long now = System.currentTimeMillis();

        // fall detection only runs while the game is not paused
        if (!mc.m_91104_()) detectFalls(mc, now);
        if (STATES.isEmpty()) return;
        STATES.entrySet().removeIf(e -> {
            State s = e.getValue();
            Entity entity = mc.f_91073_.m_6815_(e.getKey());
            // A state whose entity is gone or dead is discarded here.
            if (!(entity instanceof LivingEntity living) || !living.m_6084_()) return true;
            // Capped at 0.2 s so that a hitch or a pause cannot jump the roll by a large angle.
            float dt = Math.min(0.2f, (now - s.lastMs) / 1000f);
            s.lastMs = now;
            switch (s.phase) {
                case FLYING -> {
                    // barrel roll wound out while in flight
                    s.roll += s.rollSpeed * dt;
                    if (now - s.startMs > 15_000) return true; // stuck-fx safety
                    // falls end on the ground, in water or after 6s
                    if (s.falling && (living.m_20096_() || living.m_20069_()
                            || now - s.startMs > 6_000)) {
                        toPhase(s, Phase.RISING, now);
                    }
                }
                case DOWN -> {
                    if (s.downUntilMs > 0) {
                        // timed knockdown with buffer: getup animation plus margin
                        if (now > s.downUntilMs + 1500) toPhase(s, Phase.RISING, now);
                        return false;
                    }
                    // otherwise the stun decides, after a short minimum and
                    // up to a hard cap
                    boolean stunned = StunClient.isStunned(living) || StunClient.isDizzy(living);
                    // A stun-driven DOWN lasts at least 300 ms and at most DOWN_MAX_MS, whatever
                    // the stun does.
                    if (now - s.phaseMs > 300 && (!stunned || now - s.phaseMs > DOWN_MAX_MS)) {
                        toPhase(s, Phase.RISING, now);
                    }
                }
                case RISING -> {
                    if (now - s.phaseMs > RISE_MS) return true;
                }
            }
            return false;
        });
    }

    /**
     * Starts a fall tumble for stunned or dizzy living entities near the
     * camera that keep dropping for FALL_TICKS ticks while airborne, out of
     * water, not gliding, not riding and not in creative-style flight.
     */
    private static void detectFalls(Minecraft mc, long now) {
        if (!GalaxyConfig.client().flightPose || mc.f_91074_ == null) return;
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (!(e instanceof LivingEntity living) || !living.m_6084_() || living.m_20159_()) continue;
            int id = living.m_19879_();
            boolean candidate = !living.m_20096_() && !living.m_20069_()
                    && !living.m_21255_() // an elytra glider controls its own arc
                    && living.m_20238_(cam) < 48.0 * 48.0 // only within 48 blocks of the camera
                    && living.m_20186_() - living.f_19855_ < -0.12 // dropping right now
                    && (StunClient.isStunned(living) || StunClient.isDizzy(living))
                    && !(living instanceof Player p && p.m_150110_().f_35935_); // not while flying by ability
            if (candidate && !STATES.containsKey(id)) {
                // sustained, not a bump
                int n = FALL_COUNT.merge(id, 1, Integer::sum);
                // The counter only grows on consecutive candidate ticks; any other tick removes
                // it.
                if (n < FALL_TICKS) continue;
                FALL_COUNT.remove(id);
                Vec3 v = new Vec3(living.m_20185_() - living.f_19854_, 0,
                        living.m_20189_() - living.f_19856_);
                // face the horizontal motion, or away from the body facing
                // when there is none
                Vec3 dir = v.m_82556_() > 1.0E-4 ? v.m_82541_()
                        : Vec3.m_82498_(0f, living.f_20883_).m_82490_(-1.0);
                // Strength 1 with a roll speed of 0 means no barrel roll; the falling flag
                // switches currentTilt to the fall tilt.
                State s = new State(dir, 1f, false, now);
                s.falling = true;
                s.rollSpeed = 0f;
                s.self = living == mc.f_91074_;
                STATES.put(id, s);
            } else {
                FALL_COUNT.remove(id);
            }
        }
        // Without this, ids of entities that left mid-count would pile up for the whole session.
        if (FALL_COUNT.size() > 256) FALL_COUNT.clear(); // entries of vanished entities never expire
    }

    /** Send someone down for a fixed window.
     *  Re-hits keep the existing pose instead of restarting the animation. */
    static void knockdown(int entityId, long durationMs, float dirX, float dirZ) {
        if (!GalaxyConfig.client().flightPose) return;
        long now = System.currentTimeMillis();
        State s = STATES.get(entityId);
        // A re-hit while FLYING or DOWN keeps the state; a DOWN only gets its timer extended
        // below.
        if (s != null && s.phase != Phase.RISING) {
            if (s.phase == Phase.FLYING) toPhase(s, Phase.DOWN, now);
        } else {
            // Starting fresh also drops any roll, since rollFrom stays 0.
            State fresh = new State(flat(dirX, dirZ), 1f, false, now);
            // continue from the pose of a rise in progress
            if (s != null) {
                fresh.tiltFrom = currentTilt(s, now);
                fresh.yawFrom = s.lastYaw;
            }
            fresh.phase = Phase.DOWN;
            fresh.phaseMs = now;
            fresh.rollSpeed = 0f;
            STATES.put(entityId, fresh);
            s = fresh;
        }
        // Every knockdown holds for at least 300 ms.
        s.downUntilMs = now + Math.max(300, durationMs);
        Minecraft mc = Minecraft.m_91087_();
        // Recomputed on every hit, so the local player's struggle follows their own bar.
        s.self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == entityId;
    }

    /**
     * Clears the timed pin and, if down, starts getting up from the current
     * angle.
     */
    static void getUp(int entityId) {
        State s = STATES.get(entityId);
        if (s == null) return;
        // Clearing the pin also turns a later DOWN back into a stun-driven one.
        s.downUntilMs = 0;
        if (s.phase == Phase.DOWN) toPhase(s, Phase.RISING, System.currentTimeMillis());
    }

    static boolean isPosed(Entity entity) {
        return !STATES.isEmpty() && STATES.containsKey(entity.m_19879_());
    }

    /** Drops all pose state on logout. */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
        FALL_COUNT.clear();
    }
}
