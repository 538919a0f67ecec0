package com.evsatec.client.clash;

import com.evsatec.client.SceneCamera;
import com.evsatec.config.GalaxyConfig;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Cinematic camera for a {@link ClashSession}: eases in on the two fighters, drifts around the
 * point where their beams meet, cuts to closer shots on beats or on request, frames the result,
 * and finally eases back to the camera that was in use before it started.
 *
 * <p>Runs on the {@link SceneCamera} channel and gives up as soon as it loses that channel or
 * the camera entity.
 */
public final class ClashCamera {
    private ClashCamera() {}

    static final String CAM = "clash";

    // Shot ids. INTRO eases into MAIN; 2–6 are the squeeze cuts; KO, FOLLOW and WIDE frame the result.
    private static final int INTRO = 0, MAIN = 1, OTS_ME = 2, LOW = 3, CLOSE = 4, OTS_RIVAL = 5, HIGH = 6, KO = 7, FOLLOW = 8, WIDE = 9;
    // Rotation of the squeeze cuts.
    private static final int[] CUTS = {OTS_ME, LOW, CLOSE, OTS_RIVAL, HIGH};
    /** Duration of the ease back to the camera in use before the cinematic. */
    private static final long HOME_MS = 380;

    @Nullable private static ClashSession cur;
    private static boolean running;
    /** Clash whose camera was taken over, so {@link #tryStart} doesn't start it again. */
    private static int lostClashId = -1;
    @Nullable private static CameraType prevType;            // caller's user camera mode at start
    private static int shot = -1;
    private static long shotMs;
    private static long lastCutMs;
    private static long cutHoldMs = 1300;                     // how long the next squeeze cut holds
    private static int cutIndex;                               // round-robin over CUTS
    private static int beatsSinceCut;                         // beats since the last squeeze cut
    private static boolean cutRequested;                     // a cut was asked for before the beat count ran out
    private static float rollSign = 1f;                       // sign of the dutch tilt, flipped on every cut
    @Nullable private static Vec3 pos, look;                 // smoothed eye / look-at
    private static float fov = 1f, roll;

    private static long lastNanos;                            // frame-delta clock for the smoothing

    // Ease back home.
    private static long homeMs = -1;
    @Nullable private static Vec3 homeFromPos, homeFromLook;
    private static float homeFromFov = 1f, homeFromRoll;

    public static boolean running() {
        return running;
    }

    /**
     * Begin the cinematic for {@code session}, unless one is running, the session is finished, its
     * camera was already lost, cinematics are turned off, or the scene channel can't be taken.
     */
    public static void tryStart(ClashSession session) {
        if (running || session.finished || session.clashId == lostClashId) return;
        if (!GalaxyConfig.client().clashCinematic) return;            // player opted out
        Minecraft mc = Minecraft.m_91087_();
        // The mode is read before the channel is taken, but it is stored only once
        // SceneCamera.start succeeds.
        CameraType before = mc.f_91066_.m_92176_();
        if (!SceneCamera.start(CAM)) return;                         // channel not available
        cur = session;
        running = true;
        prevType = before;
        shot = -1;
        pos = null;
        look = null;
        fov = 1f;
        roll = 0f;
        lastNanos = 0L;
        homeMs = -1;
        // The starting index is 0–3, so the first squeeze cut differs between clashes.
        cutIndex = session.clashId & 3;                       // differ per clash, not per frame
        beatsSinceCut = 0;
        cutRequested = false;
        lastCutMs = System.currentTimeMillis();
        // Even clashIds start at +1. The sign flips before every squeeze cut, so the first cut
        // tilts the opposite way.
        rollSign = (session.clashId & 1) == 0 ? 1f : -1f;
    }

    /** End the cinematic and release the scene channel. */
    public static void stop() {
        // stop() can be called repeatedly, since only the first call releases the channel.
        if (running) SceneCamera.stop(CAM);
        running = false;
        cur = null;
        pos = null;
        look = null;
        homeMs = -1;
    }

    /**
     * Ease from the current framing back to the camera used before the cinematic, then stop.
     * Stops at once if no frame has been placed yet.
     */
    public static void goHome() {
        // This arms only once, because homeMs stays at 0 or above until stop(). Further calls
        // during the ease do nothing. With no frame placed yet there is nothing to ease from, so
        // it stops at once.
        if (running && homeMs < 0 && pos != null && look != null) {
            homeMs = System.currentTimeMillis();
            homeFromPos = pos;
            homeFromLook = look;
            homeFromFov = fov;
            homeFromRoll = roll;
            return;
        }
        if (running && pos == null) {
            stop();
        }
    }

    /** Counts a beat toward the next squeeze cut. */
    public static void onBeat() {
        ++beatsSinceCut;
    }

    /** Asks for a squeeze cut at the next shot decision, if the timing allows it. */
    public static void requestCut() {
        cutRequested = true;
    }

    /** Per-render-frame update. */
    public static void frame(float pt) {
        ClashSession s = cur;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer me = mc.f_91074_;
        ClientLevel level = mc.f_91073_;
        if (!running || s == null || me == null || level == null) {
            stop();
            return;
        }
        // Lost the scene channel or the camera entity: give the view back and don't restart for this clash.
        if (!SceneCamera.active(CAM) || !(mc.m_91288_() instanceof Marker)) {
            if (SceneCamera.active(CAM)) {
                SceneCamera.update(CAM, me.m_20182_(), me.m_146892_(), 1.0, 0f, 1f);     // back to the player
            }
            lostClashId = s.clashId;                                          // don't re-prime over it
            running = false;
            cur = null;
            return;
        }

        long nowMs = System.currentTimeMillis();
        long nowNs = System.nanoTime();
        // lastNanos is reset to 0 in tryStart, so the first frame after a start has dt 0 rather
        // than the time since the previous cinematic.
        float dt = lastNanos == 0 ? 0f : Mth.m_14036_((nowNs - lastNanos) / 1e9f, 0f, 0.1f);
        lastNanos = nowNs;
        // While paused the springs freeze, but a shot change still snaps.
        if (mc.m_91104_()) dt = 0f;                         // paused: hold the frame

        // ---- the field: both fighters' positions at this partial tick --------------------------
        Vec3 me0 = me.m_20318_(pt);
        Entity rv = level.m_6815_(s.opponentId);
        Vec3 op0 = rv != null ? rv.m_20318_(pt)
                : (s.rivalPos != null ? s.rivalPos : me0.m_82549_(me.m_20154_().m_82542_(2.0, 0, 2.0)));
        double myH = me.m_20206_();
        // The 1.8 height is used when the rival entity isn't available.
        double opH = rv != null ? rv.m_20206_() : 1.8;
        Vec3 toOp = new Vec3(op0.f_82479_ - me0.f_82479_, 0, op0.f_82481_ - me0.f_82481_);      // you → opponent
        double gap = toOp.m_82553_();
        // When the fighters overlap, the line between them is undefined, so the player's facing is
        // used instead. toOp is normalized before gap is floored below.
        toOp = gap < 1.0e-3 ? horizontal(me.m_20154_()) : toOp.m_82490_(1 / gap);
        // The floor of 1.2 keeps distances built from gap from collapsing when the fighters stand
        // on top of each other.
        gap = Math.max(1.2, gap);
        // This is toOp turned a quarter turn in XZ. For example, toOp (1,0,0) gives side (0,0,1).
        Vec3 side = new Vec3(-toOp.f_82481_, 0, toOp.f_82479_);     // horizontal perpendicular to the fighters' line
        // Chest height is taken as 72% of each fighter's height.
        Vec3 myChest = me0.m_82520_(0, myH * 0.72, 0);
        Vec3 opChest = op0.m_82520_(0, opH * 0.72, 0);

        // ---- session state ------------------------------------------------------------------
        s.smooth();
        float m = s.m();                                        // positive pushes the contact toward the rival
        // The lopsidedness ramps over |m| from 0.35 to 0.95. For example, |m| = 0.35 gives 0, |m|
        // = 0.65 gives 0.5 and |m| = 0.95 gives 1. Everything in between is smoothstepped.
        float adv = smooth((Math.abs(m) - 0.35f) / 0.6f);       // 0..1 — how lopsided
        // The contact slides 22% off the midpoint per unit of m. For m = 1 it sits at 72% of the
        // way from my chest to the rival's; for m = -1 it sits at 28%.
        Vec3 contact = lerp(myChest, opChest, 0.5 + 0.22 * m);  // where the beams meet
        Vec3 midChest = lerp(myChest, opChest, 0.5);

        // ---- shot decision ------------------------------------------------------------------
        double elapsedS = (nowMs - s.startMs) / 1000.0;
        int want = choose(s, elapsedS, nowMs);
        boolean cut = false;
        if (want != shot) {
            // The first frame (shot -1) and every other change snap. Only INTRO to MAIN springs,
            // which is why INTRO's final framing is close to MAIN's.
            cut = !(shot == INTRO && want == MAIN);             // the approach eases through, never snaps
            shot = want;
            shotMs = nowMs;
        }
        double st = (nowMs - shotMs) / 1000.0;                 // seconds into the current shot

        // ---- framing ------------------------------------------------------------------------
        Vec3 desPos, desLook;
        float desFov = 1f, desRoll = 0f, k = 6f;    // k = spring stiffness (lower = floatier)

        // Roll leans with whoever is ahead, more the more lopsided the clash is.
        float tilt = adv * 4f * (m >= 0 ? 1f : -1f);

        switch (want) {
            case INTRO -> {
                // Swing in from a low, wide angle toward the standard framing.
                double ease = easeOut(st / 0.9);
                // Over the 0.9 s that choose keeps INTRO, the distance closes from gap + 4.6 to
                // gap + 3.1. The 3.1 matches MAIN's base distance.
                double distance = gap + Mth.m_14139_(ease, 4.6, 3.1);
                Vec3 dir = rotY(side, Mth.m_14139_(ease, -0.28, -0.1));
                desPos = midChest.m_82549_(dir.m_82490_(distance)).m_82520_(0, -0.55 + 0.15 * ease, 0);
                desLook = contact.m_82520_(0, 0.12, 0);
                desFov = (float) Mth.m_14139_(ease, 1.08, 0.98);
                desRoll = (float) Mth.m_14139_(ease, -4.0, 0.0);
                k = 14f;
            }
            case OTS_ME -> {
                // Over MY shoulder onto the rival.
                desPos = me0.m_82520_(0, myH * 0.95, 0).m_82546_(toOp.m_82490_(1.5 - 0.18 * st))
                        .m_82549_(side.m_82490_(0.8));
                desLook = lerp(opChest, contact, 0.3);
                desFov = 0.9f;
                k = 10f;
            }
            case OTS_RIVAL -> {
                // Mirror of OTS_ME: over THEIR shoulder back at you.
                desPos = op0.m_82520_(0, opH * 0.95, 0).m_82549_(toOp.m_82490_(1.5 - 0.18 * st))
                        .m_82549_(side.m_82490_(0.8));
                desLook = lerp(myChest, contact, 0.3);
                desFov = 0.9f;
                k = 10f;
            }
            case LOW -> {
                // Low from the side, looking up at the contact.
                desPos = contact.m_82549_(side.m_82490_(1.9 + 0.1 * st)).m_82520_(0, -1.15, 0)
                        .m_82549_(toOp.m_82490_(0.25 * Math.sin(st * 0.8)));
                desLook = contact.m_82520_(0, 0.35, 0);
                desFov = 0.92f;
                desRoll = 7f * rollSign;      // tilt flips with each cut
                k = 10f;
            }
            case CLOSE -> {
                // Close-up of the contact point.
                desPos = contact.m_82549_(side.m_82490_(1.35 - 0.08 * st)).m_82520_(0, 0.18, 0)
                        .m_82549_(toOp.m_82490_(0.12 * Math.sin(st * 1.7)));
                desLook = contact;
                desFov = 0.82f;
                desRoll = 5f * rollSign;
                k = 12f;
            }
            case HIGH -> {
                // High angle from the side, sinking slowly.
                desPos = midChest.m_82549_(side.m_82490_(3.0)).m_82546_(toOp.m_82490_(1.0 * rollSign))
                        .m_82520_(0, 2.4 - 0.12 * st, 0);
                desLook = contact;
                desFov = 0.95f;
                desRoll = -3f * rollSign;
                k = 10f;
            }
            case KO -> {
                // Result shot: tight on the contact, closing in over the hold time.
                boolean draw = s.result == 2;
                // Result 1 leans toward the rival and 0 leans back toward me. Any other result
                // uses f_82478_.
                Vec3 dw = s.result == 1 ? toOp
                        : s.result == 0 ? toOp.m_82490_(-1.0) : Vec3.f_82478_;
                // holdTicks converts to seconds at 0.05 s per tick, so 40 ticks is 2 s. The 0.2 s
                // floor keeps a zero hold from dividing by zero.
                double held = Math.min(1.0, st / Math.max(0.2, s.holdTicks * 0.05));
                desPos = contact.m_82549_(side.m_82490_((draw ? 1.6 : 1.45) - 0.22 * held)).m_82520_(0, 0.1 + 0.06 * held, 0)
                        .m_82546_(dw.m_82490_(0.55 + 0.12 * held));
                desLook = contact.m_82549_(dw.m_82490_(0.3));
                desFov = (float) Mth.m_14139_(held, 0.76, 0.68);
                desRoll = (float) (6.0 * rollSign * (1.0 - 0.3 * held));
                k = 14f;                      // stiff
            }
            case FOLLOW -> {
                // After a strike: pull back wide and high on the losing fighter.
                boolean iLost = s.result == 0;
                Vec3 dw = iLost ? toOp.m_82490_(-1.0) : toOp;
                Vec3 fallen = iLost ? me0.m_82520_(0, myH * 0.55, 0) : op0.m_82520_(0, opH * 0.55, 0);
                double held = Math.min(1.0, st / 0.7);
                desPos = fallen.m_82549_(side.m_82490_(4.4 + 1.4 * held)).m_82546_(dw.m_82490_(1.2))
                        .m_82520_(0, 0.9 + 0.5 * held, 0);
                desLook = lerp(contact, fallen, 0.8);
                desFov = 1.06f;
                k = 9f;
            }
            case WIDE -> {
                // Draw after a strike: wide on both fighters.
                double held = Math.min(1.0, st / 0.6);
                desPos = midChest.m_82549_(side.m_82490_(gap + 4.5 + 1.5 * held)).m_82520_(0, 0.8 + 0.4 * held, 0);
                desLook = midChest;
                k = 6f;
            }
            default -> {
                // MAIN: slow drift around the fighters, moving in closer and tighter as the
                // clash gets lopsided.
                double ang = -0.1 + 0.32 * Math.sin(elapsedS * 0.42);
                double height = -0.35 + 0.3 * Math.sin(elapsedS * 0.31 + 1.0) + 0.15 * adv;
                // Lopsidedness pulls the camera in by up to a third. For example, gap 4 gives 7.1
                // at adv 0 and about 4.76 at adv 1.
                double distance = (gap + 3.1) * (1.0 - 0.33 * adv);
                desPos = midChest.m_82549_(rotY(side, ang).m_82490_(distance)).m_82520_(0, height, 0);
                desLook = lerp(midChest, contact, 0.7).m_82520_(0, 0.08, 0);
                desFov = 0.98f - 0.12f * adv;
                desRoll = (float) (1.8 * Math.sin(elapsedS * 0.55)) + tilt;
                k = 3.5f;                                       // floating
            }
        }

        // ---- home coast overrides everything ----------------------------------------------------
        if (homeMs >= 0 && homeFromPos != null && homeFromLook != null) {
            // Over HOME_MS = 380 ms, t runs 0 to 1. The target is rebuilt from the live player
            // every frame, so the ease lands where the player is now, not where they were when
            // goHome was called.
            double t = easeInOut((nowMs - homeMs) / (double) HOME_MS);
            Vec3 eye = me.m_20299_(pt);
            Vec3 fwd = me.m_20252_(pt);
            CameraType type = prevType != null ? prevType : CameraType.FIRST_PERSON;
            Vec3 hp, hl;
            // This is a fixed 4-block offset along the view line, behind the eye for back view and
            // in front of it for front view, aimed at the eye.
            if (type == CameraType.THIRD_PERSON_BACK) {
                hp = eye.m_82546_(fwd.m_82490_(4.0));
                hl = eye;
            } else if (type == CameraType.THIRD_PERSON_FRONT) {
                hp = eye.m_82549_(fwd.m_82490_(4.0));
                hl = eye;
            } else {
                hp = eye;
                hl = eye.m_82549_(fwd);
            }
            pos = lerp(homeFromPos, hp, t);
            look = lerp(homeFromLook, hl, t);
            fov = (float) Mth.m_14139_(t, homeFromFov, 1.0);
            roll = (float) Mth.m_14139_(t, homeFromRoll, 0.0);
            // At t >= 1 no final frame is sent; stop() hands the view back through
            // SceneCamera.stop.
            if (t >= 1.0) {
                stop();
                return;
            }
            SceneCamera.frame(CAM, pos, look, roll, fov);
            return;
        }

        // ---- spring to the desired framing; a cut SNAPS (that is the edit) ----------------------
        if (pos == null || look == null || cut) {
            pos = desPos;
            look = desLook;
            fov = desFov;
            roll = desRoll;
        } else {
            // Framerate-independent spring. With k = 6 at 60 fps, dt ≈ 0.0167 s, so exp(-0.1) ≈
            // 0.905 and sp ≈ 0.095. Two half-length frames give the same total pull as one full
            // frame. With dt = 0 (first frame or paused) sp is 0 and the frame holds still.
            float sp = 1f - (float) Math.exp(-k * dt);        // framerate-independent lerp factor
            float sl = Math.min(1f, sp * 1.5f);               // the look line runs a touch faster
            pos = pos.m_82549_(desPos.m_82546_(pos).m_82490_(sp));
            look = look.m_82549_(desLook.m_82546_(look).m_82490_(sl));
            // FOV and roll always use stiffness 6, independent of the shot's k.
            float sf = 1f - (float) Math.exp(-6 * dt);
            fov += (desFov - fov) * sf;
            roll += (desRoll - roll) * sf;
        }

        SceneCamera.frame(CAM, pos, look, roll, fov);
    }

    /** Choose the shot for this instant (may return the current shot — the hold is the default). */
    private static int choose(ClashSession s, double elapsedS, long nowMs) {
        if (s.finished) {
            // After a strike: follow the loser, or go wide on a draw; otherwise the result shot.
            boolean keep = s.strikeMs >= 0;
            // With a strike recorded, result 2 goes WIDE and any result other than 1 goes FOLLOW.
            // Result 1, or no strike, stays on KO.
            if (keep && s.result != 1) return s.result == 2 ? WIDE : FOLLOW;
            return KO;
        }
        if (elapsedS < 0.9) return INTRO;
        // A squeeze cut HOLDS until its time is spent.
        if (shot >= OTS_ME && shot <= HIGH) {
            if (nowMs - shotMs < cutHoldMs) return shot;
            // Beats and requests that arrived during a squeeze cut are discarded, so MAIN always
            // gets its own full beat count.
            beatsSinceCut = 0;
            cutRequested = false;
            return MAIN;
        }
        // Cut every 6 beats (7 while mashing) or on request, but only from MAIN, with enough
        // spacing since the last cut and enough time left.
        int every = s.mash ? 7 : 6;
        boolean clockSlack = s.timeEndMs - nowMs > 1200;       // never cut into the last seconds
        // Every gate must pass to cut: enough beats or a request, more than 1300 ms since the last
        // cut, more than 1200 ms left on the clock, the shot is MAIN, and MAIN has held more than
        // 900 ms.
        if ((!cutRequested && beatsSinceCut < every) || nowMs - lastCutMs <= 1300 ||
                !clockSlack || shot != MAIN || nowMs - shotMs <= 900) {
            // Not time to cut: a pending request is dropped.
            cutRequested = false;
            return MAIN;
        }
        cutRequested = false;
        beatsSinceCut = 0;
        lastCutMs = nowMs;
        rollSign = -rollSign;                                 // the next squeeze dutches the other way
        // cutIndex is read here before the shot pick below advances it. For example, clashId 3 and
        // cutIndex 1 give (21 + 13) & 7 = 2, so the cut holds 1100 + 140 = 1240 ms.
        cutHoldMs = 1100 + (((long) s.clashId * 7 + cutIndex * 13) & 7) * 70;   // 1.1–1.6 s, vary it
        // When lopsided, the rotation is replaced by alternating CLOSE and LOW on cutIndex parity,
        // and the rotation still advances.
        if (Math.abs(s.m()) > 0.7f) return (cutIndex++ & 1) == 0 ? CLOSE : LOW;  // lopsided: hit hard close-in
        return CUTS[cutIndex++ % CUTS.length];
    }

    /** Horizontal unit vector of {@code v}; falls back to +Z when {@code v} has no horizontal part. */
    private static Vec3 horizontal(Vec3 v) {
        Vec3 h = new Vec3(v.f_82479_, 0, v.f_82481_);
        return h.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : h.m_82541_();
    }

    /** Rotate about the Y axis (XZ plane). */
    private static Vec3 rotY(Vec3 v, double a) {
        double c = Math.cos(a), sn = Math.sin(a);
        return new Vec3(v.f_82479_ * c - v.f_82481_ * sn, v.f_82480_, v.f_82479_ * sn + v.f_82481_ * c);
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        return new Vec3(a.f_82479_ + (b.f_82479_ - a.f_82479_) * t, a.f_82480_ + (b.f_82480_ - a.f_82480_) * t,
                a.f_82481_ + (b.f_82481_ - a.f_82481_) * t);
    }

    private static double easeOut(double x) {
        x = Mth.m_14008_(x, 0, 1);
        return 1 - (1 - x) * (1 - x) * (1 - x);
    }

    private static double easeInOut(double x) {
        x = Mth.m_14008_(x, 0, 1);
        // Both halves meet at 0.5 when x = 0.5.
        return x < 0.5 ? 4 * x * x * x : 1 - Math.pow(-2 * x + 2, 3) / 2;
    }

    private static float smooth(float t) {
        t = Mth.m_14036_(t, 0, 1);
        // This maps 0 to 0 and 1 to 1, with zero slope at both ends.
        return t * t * (3 - 2 * t);
    }
}
