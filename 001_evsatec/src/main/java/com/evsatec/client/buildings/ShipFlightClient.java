package com.evsatec.client.buildings;

import com.evsatec.buildings.BuildingNetwork;
import com.evsatec.buildings.ShipFlightInputC2S;
import com.evsatec.buildings.ShipFlightStateS2C;
import com.evsatec.ship.ShipFlightModel;

/**
 * Client movement: predict locally, replay server corrections.
 *
 * <p>The ship is server-authoritative. Rather than only rendering what the server last sent, the
 * client predicts and corrects.</p>
 *
 * <p>Each tick's input is applied to a local copy of the flight model immediately. Each input is
 * also sent to the server with a sequence number, and its result recorded. When an authoritative state
 * arrives for input N, this rebases: compare the predicted state after N with what the server folded
 * in, and if they differ, take the server's, replay N+1 onward on top of it, and absorb the visible
 * discrepancy into a decaying offset so the ship slides to the truth instead of teleporting.</p>
 *
 * <p>A divergence of more than 40 blocks is not smoothed; the ship snaps to the corrected state.</p>
 */
public final class ShipFlightClient {

    private ShipFlightClient() {}

    /** Ring of recent inputs kept for replay. */
    private static final int N = 256;
    /**
     * Records which sequence owns each slot, so a slot reused after wrapping fails the match.
     */
    private static final int[] SEQ = new int[N];
    private static final int[] BTN = new int[N];
    private static final float[] YAW = new float[N];
    private static final float[] PITCH = new float[N];
    /**
     * Predicted state after that slot's input; rebasing overwrites it with the replayed result.
     */
    private static final ShipFlightModel.State[] AFTER = new ShipFlightModel.State[N];

    /** Two most recent predicted states, for interpolation between ticks. */
    private static ShipFlightModel.State cur = new ShipFlightModel.State();
    private static ShipFlightModel.State prev = new ShipFlightModel.State();

    private static int seq;
    private static boolean active;
    /** Engine/boost state as last reported, for the HUD. */
    private static double engine = 1.0;
    private static boolean boostReady = true;
    private static boolean parking;

    /** Residual error being smoothed away (decays to zero). */
    private static double ox, oy, oz;
    private static float oyaw, opitch;

    private static long lastTick;

    public static boolean active() { return active; }

    /** Begin predicting from an authoritative pose (seat or resume). */
    public static void begin(double x, double y, double z, float yaw, float pitch) {
        cur = new ShipFlightModel.State();
        cur.x = x; cur.y = y; cur.z = z;
        cur.yaw = ShipFlightModel.wrap(yaw);
        cur.pitch = ShipFlightModel.clamp(pitch, -75f, 75f);
        prev = cur.copy();
        seq = 0;
        // -1 matches no sequence, so entries left from an earlier session are never rebased
        // against.
        java.util.Arrays.fill(SEQ, -1);
        ox = oy = oz = 0; oyaw = opitch = 0;
        engine = 1; boostReady = true; parking = false;
        active = true;
        lastTick = System.nanoTime();
    }

    public static void end() { active = false; }

    /**
     * Advance one step with the full button mask, so two keys pressed together combine rather than
     * one suppressing the other.
     */
    public static void tick(int buttons, float aimYaw, float aimPitch) {
        if (!active) return;
        prev = cur.copy();
        ShipFlightModel.step(cur, buttons, aimYaw, aimPitch, boostReady, engine);
        // A non-finite step is discarded, but the input is still recorded and sent.
        if (!cur.finite()) cur = prev.copy();

        int i = seq & (N - 1);
        SEQ[i] = seq;
        BTN[i] = buttons;
        YAW[i] = aimYaw;
        PITCH[i] = aimPitch;
        AFTER[i] = cur.copy();

        BuildingNetwork.sendToServer(new ShipFlightInputC2S(seq, buttons, aimYaw, aimPitch));
        seq++;
        // Decay the leftover correction offset over a handful of steps, rather than holding it.
        ox *= 0.78; oy *= 0.78; oz *= 0.78;
        oyaw *= 0.78f; opitch *= 0.78f;
        if (Math.abs(ox) + Math.abs(oy) + Math.abs(oz) < 0.01) { ox = oy = oz = 0; }
        lastTick = System.nanoTime();
    }

    /** Apply an authoritative state and rebase. */
    public static void accept(ShipFlightStateS2C m) {
        // HUD values are taken even while inactive.
        engine = m.engine();
        boostReady = m.boostReady();
        parking = m.parking();
        if (!active) return;
        ShipFlightModel.State server = m.state();
        if (!server.finite()) return;

        int s = m.seq();
        if (s < 0) {
            // No input sequence: adopt only if nothing has been predicted yet.
            if (seq == 0) { cur = server; prev = server.copy(); }
            return;
        }
        // Sequences at or past the next one to be sent were never sent in this session.
        if (s >= seq) return; // not an input sent in this session

        int i = s & (N - 1);
        // Once 256 newer inputs have been recorded, the slot holds another sequence.
        if (SEQ[i] != s || AFTER[i] == null) {
            // Too old to rebase (fell out of the ring): hard snap.
            snap(server);
            return;
        }
        ShipFlightModel.State predicted = AFTER[i];
        if (close(predicted, server)) return; // confirmed, nothing to do

        // Rebase: settle the offset between where we were drawing and where the server says we are.
        ShipFlightModel.State before = cur.copy();
        ShipFlightModel.State re = server.copy();
        AFTER[i] = server.copy();
        for (int q = s + 1; q < seq; q++) {
            int j = q & (N - 1);
            // Replay stops here; later slots keep their earlier predictions.
            if (SEQ[j] != q) break; // a gap too large to replay
            // Replay uses the current boostReady and engine, not the values each input first ran
            // with.
            ShipFlightModel.step(re, BTN[j], YAW[j], PITCH[j], boostReady, engine);
            AFTER[j] = re.copy();
        }
        double dx = before.x - re.x, dy = before.y - re.y, dz = before.z - re.z;
        // Squared distance against 40², which is 1600.
        if (dx * dx + dy * dy + dz * dz > 40 * 40) {
            // Too far apart to smooth: snap to the corrected state.
            snap(re);
            return;
        }
        // Fold the correction into the visible offset, which decays. Rebase the `prev` frame by the
        // same amount so the interpolation between them is unaffected by the correction.
        ox += dx; oy += dy; oz += dz;
        oyaw += ShipFlightModel.wrap(before.yaw - re.yaw);
        opitch += before.pitch - re.pitch;
        // With before.x 10 and re.x 9, ox gains 1 and prev.x drops by 1, so the drawn position is
        // unchanged this frame.
        prev.x -= dx; prev.y -= dy; prev.z -= dz;
        prev.yaw = ShipFlightModel.wrap(prev.yaw - (before.yaw - re.yaw));
        prev.pitch -= (before.pitch - re.pitch);
        cur = re;
    }

    private static void snap(ShipFlightModel.State s) {
        cur = s.copy();
        prev = s.copy();
        ox = oy = oz = 0; oyaw = opitch = 0;
    }

    private static boolean close(ShipFlightModel.State a, ShipFlightModel.State b) {
        return Math.abs(a.x - b.x) + Math.abs(a.y - b.y) + Math.abs(a.z - b.z) < 0.02
                && Math.abs(a.vx - b.vx) + Math.abs(a.vy - b.vy) + Math.abs(a.vz - b.vz) < 0.01
                && Math.abs(ShipFlightModel.wrap(a.yaw - b.yaw)) < 0.05f
                && Math.abs(a.pitch - b.pitch) < 0.05f
                && Math.abs(a.throttle - b.throttle) < 0.01f
                && a.boosting == b.boosting;
    }

    /**
     * The pose to render at {@code partial}, interpolated between the last two predicted states plus
     * the decaying correction offset.
     */
    public record Pose(double x, double y, double z, float yaw, float pitch, float roll,
                       float throttle, boolean boost, double speed) {}

    public static Pose pose(float partial) {
        float t = Math.max(0, Math.min(1, partial));
        ShipFlightModel.State a = prev, b = cur;
        double x = a.x + (b.x - a.x) * t + ox;
        double y = a.y + (b.y - a.y) * t + oy;
        double z = a.z + (b.z - a.z) * t + oz;
        // The wrapped difference turns 179 to -179 by 2 degrees, not 358.
        float yaw = a.yaw + ShipFlightModel.wrap(b.yaw - a.yaw) * t + oyaw;
        float pitch = a.pitch + (b.pitch - a.pitch) * t + opitch;
        float roll = a.roll + (b.roll - a.roll) * t;
        float thr = a.throttle + (b.throttle - a.throttle) * t;
        // Boost and speed come from the latest state without interpolation.
        return new Pose(x, y, z, ShipFlightModel.wrap(yaw), pitch, roll, thr, b.boosting,
                b.speed());
    }

    public static double[] velocity() {
        // Only velocity checks active; the other getters return the last state regardless.
        if (!active) return new double[]{0, 0, 0};
        return new double[]{cur.vx, cur.vy, cur.vz};
    }

    public static float yaw() { return cur.yaw; }
    public static float pitch() { return cur.pitch; }
    public static double speed() { return cur.speed(); }
    public static boolean boosting() { return cur.boosting; }
    public static boolean boostReady() { return boostReady; }
    public static boolean parking() { return parking; }
}
