package com.evsatec.client.raid;

import com.evsatec.client.SceneCamera;
import com.evsatec.net.BuuRaidFxS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side cinema director for raid cues. Each shot id sent in a {@link BuuRaidFxS2C}
 * is turned into a subject-framed camera pose derived from the fighters' positions and
 * heading, eased with a damped spring and handed to {@link SceneCamera}.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class RaidDirector {

    public static final String CAM = "buu_raid";

    private static int shot = 0;
    private static int main = -1, second = -1;
    private static long startMs;
    private static long durMs = 1L;
    private static float power = 1.0f;
    private static boolean fight;            // fight cues end right at their duration, others linger
    private static boolean cut;              // next frame snaps instead of easing (beat cuts, new cues)

    /** Subject tracking: last interpolated positions plus a tick-rate velocity estimate
     *  of the main subject. */
    private static Vec3 lastMain, lastSecond;
    private static Vec3 mainVel = Vec3.f_82478_;
    private static float mainHeight = 2.0f, secondHeight = 1.8f, mainYaw;

    /** Converged camera state. Positions and look points are what get eased,
     *  never euler angles, so the gimbal poles are never reached. */
    private static boolean has;
    private static Vec3 pos = Vec3.f_82478_, posV = Vec3.f_82478_;
    private static Vec3 look = Vec3.f_82478_, lookV = Vec3.f_82478_;
    private static float rollNow, fovNow = 1.0f;
    private static long lastNs;

    /** Hit punch: one-shot FOV pulse, armed through {@link #kick(float)}. */
    private static float kick;
    private static int lastBeat = -1;

    private RaidDirector() {}

    public static void cue(BuuRaidFxS2C msg) {
        if (msg.b == 0) { stop(); return; }
        shot = msg.b; main = msg.a;
        int s = -1;
        // An empty or non-numeric text leaves the second subject at -1, meaning none.
        try { if (!msg.text.isEmpty()) s = Integer.parseInt(msg.text.trim()); } catch (NumberFormatException ignored) {}
        second = s;
        startMs = System.currentTimeMillis();
        // One tick is 50 ms, so 40 ticks last 2000 ms. The 150 ms floor keeps a zero-tick cue
        // visible and the progress divisor nonzero.
        durMs = Math.max(150L, (long) msg.ticks * 50L);
        // A power of 0 is read as unset and becomes 1.
        power = (msg.power == 0.0f) ? 1.0f : msg.power;
        fight = msg.color == 1;
        cut = true;
        // Resetting the beat keeps the first beat of a new cue from counting as a cut.
        lastBeat = -1;
        // Tracking is cleared so positions and velocity from the previous cue's subjects do not
        // carry into this one.
        lastMain = null; lastSecond = null; mainVel = Vec3.f_82478_;
    }

    /**
     * A shot is live for its duration; non-fight cues linger a further 1.2 s so the
     * camera does not drop out the instant the cue ends.
     */
    public static boolean active() {
        // For example, a 2000 ms non-fight cue stays active until 3200 ms after it started.
        return shot != 0
                && System.currentTimeMillis() - startMs < durMs + (fight ? 0L : 1200L);
    }

    public static void stop() {
        // Clearing has makes the next start snap instead of easing from a stale pose.
        shot = 0; has = false; kick = 0f;
        if (SceneCamera.active(CAM)) SceneCamera.stop(CAM);
    }

    // ---------------------------------------------------------------- coupling

    /** Arms a short FOV punch scaled by {@code strength}. */
    public static void kick(float strength) {
        if (!active()) return;      // never arm a punch with no shot behind it to modulate
        // The stronger of the pending and new punch wins, capped at 1; strength 1 arms 0.45, and a
        // weaker hit never shortens a stronger punch.
        kick = Math.min(1.0f, Math.max(kick, strength * 0.45f));
    }

    // ------------------------------------------------------------------ driver

    public static void tick(Minecraft mc) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        if (!active()) { stop(); return; }
        // If the scene camera refuses to start, this tick does nothing. A fresh start clears has
        // so the first frame snaps.
        if (!SceneCamera.active(CAM)) { if (!SceneCamera.start(CAM)) return; has = false; }

        // Track the main subject at tick rate: position differences are only meaningful
        // once per gameplay tick.
        Entity m = main >= 0 ? mc.f_91073_.m_6815_(main) : null;
        if (m != null) {
            // The position change since the previous tick times 20 ticks per second gives blocks
            // per second; 0.5 blocks per tick reads as 10 blocks/s.
            Vec3 v = new Vec3(m.m_20185_() - m.f_19854_, m.m_20186_() - m.f_19855_, m.m_20189_() - m.f_19856_).m_82490_(20.0);
            // 2500 is 50 squared, compared against the squared length. Blending half-way with the
            // old estimate smooths tick-to-tick noise.
            mainVel = mainVel.m_165921_(v.m_82556_() > 2500.0 ? mainVel : v, 0.5); // ignore jumps above 50 blocks/s (teleports)
        }
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        if (shot == 0 || !SceneCamera.active(CAM)) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) return;

        frame(mc, event.renderTickTime);
    }

    private static void frame(Minecraft mc, float pt) {
        long ns = System.nanoTime();
        // The first frame after a reset has dt 0. Gaps are clamped to 0.1 s, so a 250 ms hitch is
        // integrated as 0.1 s.
        float dt = lastNs == 0 ? 0f : Mth.m_14036_((ns - lastNs) / 1.0e9f, 0f, 0.1f);
        lastNs = ns;

        Entity me = main >= 0 ? mc.f_91073_.m_6815_(main) : null;
        Entity se = second >= 0 ? mc.f_91073_.m_6815_(second) : null;
        if (me != null) {
            lastMain = me.m_20318_(pt);
            // Height is floored at 1 so framings scaled by h do not collapse onto tiny entities.
            mainHeight = Math.max(1.0f, me.m_20206_());
            // Living subjects are framed by their interpolated body rotation.
            mainYaw = me instanceof LivingEntity le ? Mth.m_14189_(pt, le.f_20884_, le.f_20883_)
                                                    : me.m_5675_(pt);
        }
        if (se != null) { lastSecond = se.m_20318_(pt); secondHeight = Math.max(1.0f, se.m_20206_()); }
        // If the main subject was never seen, the local player frames the shot.
        if (lastMain == null) lastMain = mc.f_91074_.m_20318_(pt);

        double t = (System.currentTimeMillis() - startMs) / 1000.0;
        // k is the shot's progress clamped to 0..1, while t keeps counting in seconds through the
        // linger.
        double k = Mth.m_14008_((System.currentTimeMillis() - startMs) / (double) durMs, 0.0, 1.0);

        // ---- the shot: data describing one subject-framed world position ----
        Pose want = pose(lastMain, lastSecond, t, k);

        // ---- convergence: critically-damped spring ----
        boolean snap = cut || !has;
        // The cut flag is read only after pose() has run, so a beat cut raised inside pose() snaps
        // on the very frame the beat changes; clearing it here makes each cut apply to one frame
        // only.
        cut = false;
        if (snap) {
            // Velocities are zeroed on a snap so the spring carries no momentum from the previous
            // framing into the new one.
            pos = want.pos; look = want.look; posV = Vec3.f_82478_; lookV = Vec3.f_82478_;
            rollNow = want.roll; fovNow = want.fov; has = true;
        } else {
            // Sub-step on big frame gaps so a hitching client can't make the spring diverge.
            int steps = Math.max(1, (int) Math.ceil(dt / 0.008f));
            float h = dt / steps;
            // The look point springs 1.35 times stiffer than the position, so the aim settles
            // ahead of the body of the camera.
            double wp = want.stiff, wl = want.stiff * 1.35;
            for (int i = 0; i < steps; i++) {
                // Critically damped spring: acceleration is w² times the offset to the target
                // minus 2w times the velocity, so it settles without overshoot.
                posV = posV.m_82549_(want.pos.m_82546_(pos).m_82490_(wp * wp).m_82546_(posV.m_82490_(2.0 * wp)).m_82490_(h));
                pos = pos.m_82549_(posV.m_82490_(h));
                lookV = lookV.m_82549_(want.look.m_82546_(look).m_82490_(wl * wl).m_82546_(lookV.m_82490_(2.0 * wl)).m_82490_(h));
                look = look.m_82549_(lookV.m_82490_(h));
            }
            // Frame-rate independent exponential smoothing: at 16 ms, f is about 0.106 of the
            // remaining gap.
            float f = 1f - (float) Math.exp(-dt * 7.0f);
            rollNow += (want.roll - rollNow) * f;
            fovNow += (want.fov - fovNow) * f;
        }

        // ---- handheld: continuous quasi-noise, amplitude from the framing ----
        double hand = want.hand;
        // The x term peaks at 1.5, so with hand 1 the sway reaches about 0.05 blocks.
        Vec3 shake = new Vec3(
                Math.sin(t * 1.31) + 0.5 * Math.sin(t * 2.71 + 1.3),
                0.6 * Math.sin(t * 1.73 + 0.7) + 0.3 * Math.sin(t * 3.1),
                Math.cos(t * 1.13 + 2.1) + 0.5 * Math.sin(t * 2.37)).m_82490_(0.035 * hand);
        float roll = rollNow + (float) (0.6 * hand * Math.sin(t * 0.93 + 0.4));

        // ---- hit punch: the FOV narrows on a kick, then eases back out ----
        kick = Math.max(0f, kick - dt * 2.6f);
        float eased = kick * kick * (3f - 2f * kick);          // smoothstep arrival
        // At full punch the FOV narrows to 0.88 of its value; 0.3 is the floor.
        float fov = Math.max(0.3f, fovNow * (1f - 0.12f * eased));

        SceneCamera.frame(CAM, pos.m_82549_(shake), look, roll, fov);
    }

    // =============================================================== the vocabulary

    /** A target camera pose: position, look point, roll, FOV multiplier, spring stiffness
     *  and handheld amplitude. */
    private record Pose(Vec3 pos, Vec3 look, float roll, float fov, double stiff, double hand) {}

    /** World-space, geometry-anchored: every branch derives from the two fighters' spacing
     *  and the subject's heading — nothing is a stored world position. */
    private static Pose pose(Vec3 m, Vec3 sec, double t, double k) {
        // Without a second subject, a point 4 blocks ahead along the heading gives the duel shots
        // an axis.
        Vec3 s = sec != null ? sec : m.m_82549_(fwd(mainYaw).m_82490_(4));
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 f = fwd(mainYaw);                       // where the subject points
        Vec3 right = new Vec3(-f.f_82481_, 0, f.f_82479_);   // perpendicular to the facing
        float h = mainHeight;
        float roll = 0, fov = 1.0f;
        double stiff = 6.0, hand = 1.0;
        Vec3 want, aim;

        switch (shot) {
            case 1 -> {
                // Pulls in on the subject from the front over the cue.
                double dist = 3.4 - 1.1 * ease(k);
                want = m.m_82549_(f.m_82490_(dist))
                        .m_82549_(right.m_82490_(0.35 + 0.15 * Math.sin(t * 0.6))) // side offset with a slow drift
                        .m_82549_(up.m_82490_(h * 0.82));
                aim = m.m_82549_(up.m_82490_(h * 0.78));                  // upper body
                roll = (float) (2.0 * Math.sin(t * 0.9));
                fov = 0.90f; stiff = 5.0; hand = 0.8;
            }
            case 2 -> {
                // Orbits while rising; power gives the orbit radius, small radii circle faster.
                double r = Math.max(2.5, Math.abs((double) power)), rise = r < 6.0 ? 0.55 : 0.28;
                // Angular speed is rise * (1 - 0.96 * e^(-1.6t)), so the orbit starts at 4% speed
                // and builds toward rise rad/s.
                double ang = Math.toRadians(mainYaw) + 0.6 + rise * (t - 0.6 * (1 - Math.exp(-t * 1.6)));
                want = m.m_82520_(Math.cos(ang) * r, h * 0.55 + r * 0.22, Math.sin(ang) * r);
                aim = m.m_82549_(up.m_82490_(h * 0.55));
                roll = (float) (-3.0 * rise); stiff = 4.0; hand = 0.6;
            }
            case 3 -> {
                // Behind and above the subject, looking out along its heading.
                want = m.m_82546_(f.m_82490_(3.2)).m_82549_(right.m_82490_(1.3 + 0.6 * ease(k))).m_82549_(up.m_82490_(h * 1.08));
                aim = m.m_82549_(f.m_82490_(6)).m_82549_(up.m_82490_(1.1));
                fov = 0.95f; stiff = 4.5;
            }
            case 4 -> {
                Vec3 d = flat(s.m_82546_(m));
                Vec3 side = new Vec3(-d.f_82481_, 0, d.f_82479_);        // perpendicular to the duel axis
                want = m.m_82546_(d.m_82490_(2.8)).m_82549_(side.m_82490_(0.8)).m_82549_(up.m_82490_(1.9));
                aim = s.m_82549_(up.m_82490_(1.3));
            }
            case 5 -> {
                Vec3 d = flat(s.m_82546_(m));
                // The parity of the main id picks the side, so the same subject keeps the same
                // side across cues.
                Vec3 side = new Vec3(-d.f_82481_, 0, d.f_82479_).m_82490_((main & 1) == 0 ? 1 : -1);
                Vec3 mid = m.m_82549_(s).m_82490_(0.5);
                want = mid.m_82549_(side.m_82490_(3.6 - 1.0 * ease(k))).m_82549_(up.m_82490_(1.35)).m_82546_(d.m_82490_(0.5));
                aim = mid.m_82549_(up.m_82490_(1.15));
                roll = (float) ((main & 1) == 0 ? 3.0 : -3.0);
                stiff = 7.0; hand = 1.4;
            }
            case 6 -> {
                // k * 2.2 reaches 1 at about k = 0.45, so the push-in finishes before mid-cue.
                double dist = 5.2 - 3.0 * ease(Math.min(1.0, k * 2.2));   // closes in over the first half of the cue
                Vec3 side = f.m_82549_(right.m_82490_(0.6)).m_82541_();          // off-axis framing
                want = m.m_82549_(side.m_82490_(dist)).m_82549_(up.m_82490_(h * 0.6));
                aim = m.m_82549_(up.m_82490_(h * 0.55));
                fov = (float) (0.78 + 0.22 * k);
                // 25 rad/s is about 4 Hz; the 7 degree amplitude falls linearly to 0 by the end of
                // the cue.
                roll = (float) (7.0 * (1 - k) * Math.sin(t * 25.0));      // the impact's shiver, rapid and dying
                stiff = 10.0; hand = 2.0;
            }
            case 7 -> {
                want = m.m_82549_(f.m_82490_(4.6 + 1.0 * k)).m_82549_(right.m_82490_(0.9)).m_82549_(up.m_82490_(0.25 + h * 1.1 * ease(k)));
                aim = m.m_82549_(up.m_82490_(h * 0.72));
                fov = 0.88f; stiff = 4.0; hand = 0.5;
            }
            case 8 -> {
                want = m.m_82549_(f.m_82490_(6)).m_82549_(up.m_82490_(18));      // high overhead, looking down at the subject
                aim = m; stiff = 3.0;
            }
            case 9 -> {
                double r = Math.max(4.0, Math.abs((double) power)), ang = t * 0.33;
                want = m.m_82520_(Math.cos(ang) * r, 9.0 - 2.0 * k, Math.sin(ang) * r);
                aim = m.m_82549_(up.m_82490_(1.0));
                stiff = 3.5; hand = 0.5;
            }
            case 10 -> {
                Vec3 d = flat(s.m_82546_(m));
                // Beat index on a 1.4 s grid; t = 3.0 s is beat 2.
                int beat = (int) (t / 1.4);
                double sideSign = (beat & 1) == 0 ? 1 : -1;           // side alternates on the 1.4 s beat grid
                Vec3 side = new Vec3(-d.f_82481_, 0, d.f_82479_).m_82490_(sideSign);
                Vec3 mid = m.m_82549_(s).m_82490_(0.5);
                double phase = (t % 1.4) / 1.4;
                want = mid.m_82549_(side.m_82490_(3.1 - 0.5 * phase)).m_82549_(up.m_82490_(1.55))
                        .m_82549_(d.m_82490_(beat % 3 == 0 ? -0.9 : 0.6));        // in/out breaks the metronome
                aim = mid.m_82549_(up.m_82490_(1.15));
                roll = (float) (sideSign * 4.0);
                // lastBeat of -1 marks the first frame, which never raises a cut.
                if (lastBeat >= 0 && beat != lastBeat) cut = true;        // the beat itself is a cut
                lastBeat = beat; stiff = 8.0; hand = 1.3;
            }
            case 11 -> {
                Vec3 d = flat(s.m_82546_(m));
                Vec3 side = new Vec3(-d.f_82481_, 0, d.f_82479_);
                Vec3 mid = m.m_82549_(s).m_82490_(0.5);
                double dist = Math.max(4.0, m.m_82554_(s));
                want = mid.m_82549_(side.m_82490_(dist * 0.55 + 3.0 - 0.8 * ease(k))).m_82549_(up.m_82490_(2.2));
                aim = mid.m_82549_(up.m_82490_(1.2));
                fov = 0.95f; stiff = 4.0; hand = 1.2;
            }
            case 12 -> {
                want = m.m_82549_(f.m_82490_(3.0 - 0.5 * ease(k))).m_82549_(right.m_82490_(0.9)).m_82549_(up.m_82490_(0.35));
                aim = m.m_82549_(up.m_82490_(h * 0.95));
                fov = 0.88f; roll = (float) (2.5 * Math.sin(t * 1.2)); stiff = 5.0;
            }
            case 13 -> {
                // Above 1 block/s the measured motion gives the direction; slower than that, the
                // axis away from the second subject does.
                Vec3 dir = mainVel.m_82556_() > 1.0 ? mainVel.m_82541_() : flat(m.m_82546_(s)); // the dash's own line
                Vec3 dirFlat = flat(dir);
                Vec3 side = new Vec3(-dirFlat.f_82481_, 0, dirFlat.f_82479_);           // side-tail off the stream
                double dist = Math.max(3.0, Math.abs((double) power));    // the tail: trails the dash
                want = m.m_82546_(dirFlat.m_82490_(dist)).m_82549_(side.m_82490_(1.6))
                        .m_82549_(up.m_82490_(1.4 - Math.min(0.8, dir.f_82480_)));       // rising motion lowers the tail
                aim = m.m_82549_(up.m_82490_(h * 0.5)).m_82549_(dir.m_82490_(1.6));       // look ahead along the motion
                // At 20 blocks/s or more the FOV reaches 1.1.
                fov = (float) (1.0 + 0.1 * Math.min(1.0, mainVel.m_82553_() / 20.0)); // velocity-scaled FOV
                roll = 5f; stiff = 7.5; hand = 1.8;
            }
            case 14 -> {
                double e = easeInOut(k);                         // s-curve pull-back
                want = m.m_82549_(f.m_82490_(2.6 + 4.2 * e)).m_82549_(right.m_82490_(0.4)).m_82549_(up.m_82490_(h * 0.72));
                aim = m.m_82549_(up.m_82490_(h * 0.74));
                // The FOV widens from 1.28 to 0.68 as the camera pulls back.
                fov = (float) (1.28 - 0.6 * e);
                stiff = 12.0; hand = 0.4;
            }
            case 15 -> {
                double e = easeInOut(k);
                double ang = Math.toRadians(mainYaw) + 0.9 + 0.7 * e;
                double r = 2.6 + 6.0 * e;
                double top = Math.max(4.0, Math.abs((double) power));
                want = m.m_82520_(Math.cos(ang) * r, 0.4 + top * e, Math.sin(ang) * r);
                aim = m.m_82549_(up.m_82490_(h * 0.5 * (1 - e) + 0.3));   // aim lowers as the camera rises
                fov = (float) (0.9 + 0.12 * e);
                stiff = 4.0; hand = 0.7;
            }
            case 16 -> {
                Vec3 d = flat(s.m_82546_(m));
                // The sign of power picks the side of the duel axis.
                Vec3 side = new Vec3(-d.f_82481_, 0, d.f_82479_).m_82490_(power < 0 ? -1 : 1);
                want = m.m_82546_(d.m_82490_(1.9 - 0.3 * ease(k))).m_82549_(side.m_82490_(0.8)).m_82549_(up.m_82490_(h * 0.92));
                aim = s.m_82549_(up.m_82490_(secondHeight * 0.68));      // on the second body
                fov = 0.9f; roll = power < 0 ? -2.5f : 2.5f; stiff = 9.0;
                hand = 1.6;
            }
            case 17 -> {
                Vec3 mid = m.m_82549_(s).m_82490_(0.5);
                double r = Math.max(2.5, Math.abs((double) power));
                // Angular speed is 3.2 + 4.8t rad/s, so 8 rad/s at t = 1.
                double ang = Math.toRadians(mainYaw) + 3.2 * t + 2.4 * t * t;   // accelerating spiral
                want = mid.m_82520_(Math.cos(ang) * r, 1.5, Math.sin(ang) * r);
                aim = mid.m_82549_(up.m_82490_(1.0));
                // Roll ramps from -4 to the -10 cap at t = 1.
                roll = (float) -Math.min(10.0, 4.0 + 6.0 * t); fov = 1.05f;
                stiff = 16.0;
                hand = 1.0;
            }
            case 18 -> {
                Vec3 d = flat(m.m_82546_(s));
                Vec3 side = new Vec3(-d.f_82481_, 0, d.f_82479_);
                // Without a second subject, s is only the point ahead, so the shot bases on the
                // main subject instead.
                Vec3 base = sec != null ? s : m;                 // from beside the second body when there is one
                want = base.m_82546_(d.m_82490_(1.4)).m_82549_(side.m_82490_(1.8)).m_82549_(up.m_82490_(0.35));
                aim = m.m_82549_(up.m_82490_(0.9));
                fov = 0.95f; roll = -3.0f; stiff = 9.0; hand = 1.4;
            }
            case 19 -> {
                Vec3 d = flat(m.m_82546_(s));
                want = m.m_82549_(up.m_82490_(7.5 - 2.5 * ease(k))).m_82549_(d.m_82490_(1.4))
                        .m_82549_(new Vec3(-d.f_82481_, 0, d.f_82479_).m_82490_(0.6));   // descends from overhead
                aim = m.m_82549_(up.m_82490_(0.2));
                roll = (float) (8.0 * k); fov = 1.0f; stiff = 7.0; hand = 1.2;
            }
            case 20 -> {
                Vec3 d = flat(s.m_82546_(m));
                Vec3 side = new Vec3(-d.f_82481_, 0, d.f_82479_).m_82490_(power < 0 ? -1 : 1);
                Vec3 mid = m.m_82549_(s).m_82490_(0.5);
                double dist = Math.max(3.0, m.m_82554_(s) * 0.9 + 2.4) - 1.0 * ease(k);
                want = mid.m_82549_(side.m_82490_(dist)).m_82549_(up.m_82490_(1.25 + 0.25 * Math.sin(t * 0.8)));
                aim = mid.m_82549_(up.m_82490_(1.15));
                fov = (float) (0.94 - 0.1 * ease(k)); roll = (float) (2.0 * Math.sin(t * 1.7));
                stiff = 8.0; hand = 1.5;
            }
            case 21 -> {
                Vec3 d = flat(s.m_82546_(m));
                Vec3 side = new Vec3(-d.f_82481_, 0, d.f_82479_);
                want = m.m_82546_(d.m_82490_(3.0 + 0.6 * ease(k))).m_82549_(side.m_82490_(1.1)).m_82549_(up.m_82490_(h * 1.05));
                aim = s.m_82549_(up.m_82490_(1.0));
                fov = 0.95f; stiff = 5.0; hand = 0.9;
            }
            case 22 -> {
                Vec3 head = m.m_82549_(up.m_82490_(h * 0.9));
                // ease(k) - 0.5 runs from -0.5 to 0.5, so a power of 60 sweeps from -30 to +30
                // degrees about the heading.
                double arc = Math.toRadians(power) * (ease(k) - 0.5);   // power gives the arc span in degrees
                Vec3 dir = new Vec3(f.f_82479_ * Math.cos(arc) - f.f_82481_ * Math.sin(arc), 0,
                        f.f_82479_ * Math.sin(arc) + f.f_82481_ * Math.cos(arc));
                double dist = 1.55 - 0.3 * ease(k);
                want = head.m_82549_(dir.m_82490_(dist)).m_82549_(up.m_82490_(0.04));           // eased arc close in front of the head
                aim = head.m_82549_(up.m_82490_(0.02));
                fov = 0.72f; stiff = 7.0; hand = 0.25;
            }
            default -> {
                want = m.m_82549_(f.m_82490_(6)).m_82549_(up.m_82490_(3));
                aim = m.m_82549_(up.m_82490_(1.2));
            }
        }
        return new Pose(want, aim, roll, fov, stiff, hand);
    }

    // ======================================================================= helpers

    /** Horizontal forward vector for a yaw in degrees, in the vanilla convention
     *  (x = -sin, z = cos). */
    private static Vec3 fwd(float yawDeg) {
        double r = Math.toRadians(yawDeg);
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /** Horizontal unit direction of {@code v}. Degenerate input defaults to +z. */
    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.f_82479_, 0, v.f_82481_);
        // The squared-length threshold treats near-vertical or zero input as degenerate.
        return f.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : f.m_82541_();
    }

    /** Cubic ease-out: arrives with authority, never whips past. */
    private static double ease(double x) {
        x = Mth.m_14008_(x, 0, 1);
        // For example, x = 0.5 gives 0.875.
        return 1 - (1 - x) * (1 - x) * (1 - x);
    }

    /** Smoothstep in-out. */
    private static double easeInOut(double x) {
        x = Mth.m_14008_(x, 0, 1);
        // For example, x = 0.25 gives 0.15625 and x = 0.5 gives 0.5.
        return x * x * (3 - 2 * x);
    }
}
