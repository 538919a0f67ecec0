package com.evsatec.client.masters.fx3d;

import java.util.Arrays;

/**
 * Procedural ragdoll for knocked-down bodies. Each of the 18 joint angles is pulled toward a
 * per-phase target by a damped spring, so a pose is a target plus a stiffness and the spring
 * carries the body between poses.
 *
 * On top of the spring, aim() turns a wanted limb direction into joint angles, and kick()
 * adds a seeded pseudo-random velocity that the spring then damps out.
 */
public final class RagdollRig {

    public static final int WAIST = 0;
    public static final int HEAD = 1;
    public static final int R_ARM = 2;
    public static final int L_ARM = 3;
    public static final int R_LEG = 4;
    public static final int L_LEG = 5;

    /** Joint 0..5: waist, head, right arm, left arm, right leg, left leg. Three floats each. */
    public static final int JOINTS = 6;

    public static final int FLYING = 0, DOWN = 1, RISING = 2, NONE = -1;

    /** How long the get-up takes, on the body's clock. */
    public static final float RISE_MS = 1000f;

    public static record In(
            int phase,
            long phaseMs,
            long flightMs,
            float strength,
            boolean faceFirst,
            boolean falling,
            float rollSpeed,
            long bounceId,
            int seed,
            float struggle,
            boolean dizzy,
            float tilt,
            float roll) {
        public static In none(boolean dizzy) {
            return new In(NONE, 0, 0, 1f, false, false, 0f, Long.MIN_VALUE, 0, 0f, dizzy, 0f, 0f);
        }
    }

    /** Current angles, degrees, about the neutral pose. */
    public final float[] ang = new float[18];

    public final float[] vel = new float[18];
    /** Blend weight of the rig, eased toward the weight the current phase wants. */
    public float weight;

    public long lastNs;
    private final int id;
    private final float[] target = new float[18];
    private long lastBounce = Long.MIN_VALUE;
    private int lastPhase = NONE;
    private final double[] downBody = new double[3];
    private final double[] downWaist = new double[3];

    public RagdollRig(int id) {
        this.id = id;
    }

    /**
     * Feeds the spring once this frame. Returns false once the weight has eased back to zero.
     */
    public boolean step(In in, float t, float dt) {
        // Shifts each rig's clock by up to 16 × 0.37 ≈ 5.9 so bodies with different ids don't sway
        // in step.
        t += id % 17 * 0.37f;
        // Targets are rebuilt every frame, so any joint a pose leaves unset springs back to
        // neutral; with no phase and no dizziness every joint does.
        Arrays.fill(target, 0f);
        // Must run before the pose methods, which read downBody and downWaist; it uses last
        // frame's waist angle.
        computeDown(in.tilt(), in.roll(), in.faceFirst());
        float stiff, damp, targetWeight;
        if (in.phase() != NONE) {
            float str = clamp(in.strength(), 0.6f, 3f);
            // Kicks fire once per phase change, not every frame; a falling flight starts without
            // one.
            if (in.phase() != lastPhase) {
                if (in.phase() == DOWN) {
                    kick(520f, (long)id * 31 + in.seed());
                }
                if (in.phase() == FLYING && !in.falling()) {
                    kick(260f * str, (long)id * 17 + in.seed());
                }
                lastPhase = in.phase();
            }
            // Long.MIN_VALUE means no bounce; each new bounce id kicks exactly once.
            if (in.phase() == FLYING && in.bounceId() != Long.MIN_VALUE && in.bounceId() != lastBounce) {
                lastBounce = in.bounceId();
                kick(560f, (long)id * 13 + in.bounceId());
            }
            if (in.phase() == FLYING) {
                if (in.falling()) {
                    fallingPose(in, t);
                } else {
                    flyingPose(in, t, str);
                }
                stiff = 38f;
                damp = 7f;
                targetWeight = 1f;
            } else if (in.phase() == DOWN) {
                lyingPose(in, t, in.struggle());
                // For the first 700 ms down the spring is stiffer and less damped, so the body
                // lands with some overshoot.
                boolean settling = in.phaseMs() < 700;
                stiff = settling ? 70f : 55f;
                damp = settling ? 6f : 9f;
                targetWeight = 1f;
            } else {
                float k = clamp(in.phaseMs() / RISE_MS, 0f, 1f);
                risingPose(in, k, t);
                stiff = 80f;
                damp = 11f;
                // Weight stays 1 until k = 0.72, then falls linearly to 0 at k = 1; k = 0.86 gives
                // 0.5.
                targetWeight = 1f - clamp((k - 0.72f) / 0.28f, 0f, 1f);
            }
        } else if (in.dizzy()) {
            dizzyPose(t);
            stiff = 30f;
            damp = 6f;
            targetWeight = 0.8f;
            lastPhase = NONE;
        } else {
            stiff = 60f;
            damp = 10f;
            targetWeight = 0f;
            lastPhase = NONE;
        }
        // Substeps are at most 8 ms so the spring stays stable on long frames; dt = 0.02 gives 3
        // steps of about 6.7 ms.
        int steps = Math.max(1, (int)Math.ceil(dt / 0.008f));
        float h = dt / steps;
        for (int s = 0; s < steps; s++) {
            for (int i = 0; i < 18; i++) {
                float acc = (target[i] - ang[i]) * stiff - vel[i] * damp;
                // Velocity is updated before the angle, so the new velocity moves the angle in the
                // same substep.
                vel[i] += acc * h;
                ang[i] += vel[i] * h;
            }
        }
        // Weight eases in at 8 per unit of dt and out at 4; the factor is capped at 1 so a long
        // frame lands on the target instead of passing it.
        float rate = targetWeight > weight ? 8f : 4f;
        weight += (targetWeight - weight) * Math.min(1f, rate * dt);
        // Snaps to exactly zero so the caller can drop the rig.
        if (targetWeight <= 0f && weight < 0.01f) {
            weight = 0f;
            return false;
        }
        return true;
    }

    /**
     * Adds a pseudo-random velocity to every angle; the same seed gives the same kick.
     * The head gets a stronger kick, the waist a weaker one.
     */
    private void kick(float power, long seed) {
        for (int i = 0; i < 18; i++) {
            long h = seed * -7046029254386353131L + i * -4658895280553007687L;
            h ^= h >>> 31;
            h *= -7723592293110705685L;
            h ^= h >>> 29;
            // The low 16 bits map onto -1..1.
            float r = (h & 0xFFFF) / 65535f * 2 - 1; // -1..1
            // i / 3 is the joint: waist 0.6, head 1.3, limbs 1.
            float scale = i / 3 == 1 ? 1.3f : i / 3 == 0 ? 0.6f : 1f;
            vel[i] += r * power * scale;
        }
    }

    private void set(int joint, float x, float y, float z) {
        target[joint * 3] = x;
        target[joint * 3 + 1] = y;
        target[joint * 3 + 2] = z;
    }

    /**
     * World-down in body space, solved from tilt and roll, and the same direction in waist space.
     */
    private void computeDown(float tiltDeg, float rollDeg, boolean faceFirst) {
        double th = Math.toRadians(faceFirst ? -tiltDeg : tiltDeg), ph = Math.toRadians(rollDeg);
        double dx = 0, dy = -Math.cos(th), dz = -Math.sin(th);
        double ax = 0, ay = Math.sin(th), az = -Math.cos(th);
        // This is a rotation by -roll about axis a; a is perpendicular to d, so dot is always 0
        // and the last term adds nothing. Tilt 0 and roll 0 give (0, -1, 0).
        double c = Math.cos(-ph), s = Math.sin(-ph), dot = dx * ax + dy * ay + dz * az;
        double cx = ay * dz - az * dy, cy = az * dx - ax * dz, cz = ax * dy - ay * dx;
        downBody[0] = dx * c + cx * s + ax * dot * (1 - c);
        downBody[1] = dy * c + cy * s + ay * dot * (1 - c);
        downBody[2] = dz * c + cz * s + az * dot * (1 - c);
        // Rotate into waist space by the waist's current x angle.
        double wx = Math.toRadians(ang[0]), vy = Math.cos(wx), vz = Math.sin(wx);
        double wy = -Math.sin(wx), wz = Math.cos(wx);
        downWaist[0] = downBody[0];
        downWaist[1] = downBody[1] * vy + downBody[2] * vz;
        downWaist[2] = downBody[1] * wy + downBody[2] * wz;
    }

    /** Bone-local angles (deg) so a bone hanging down at rest points along {@code (tx,ty,tz)}. */
    private void aim(int joint, double tx, double ty, double tz, float twist) {
        // A zero-length direction leaves the joint's target untouched.
        double l = Math.sqrt(tx * tx + ty * ty + tz * tz);
        if (l < 1e-6) {
            return;
        }
        tx /= l;
        ty /= l;
        tz /= l;
        // Clamped because rounding can push tz just past ±1, where asin returns NaN.
        double a = -Math.asin(Math.max(-1, Math.min(1, tz)));
        // The rest direction (0, -1, 0) gives 0 for both angles.
        double z = Math.atan2(-tx, -ty);
        set(joint, (float)Math.toDegrees(a), twist, (float)Math.toDegrees(z));
    }

    private void plantArm(int joint, double down, double out, double fwd, double head) {
        // The right side mirrors the outward offset.
        double side = joint == R_ARM ? -1 : 1;
        double[] d = downWaist;
        aim(joint, d[0] * down + side * out, d[1] * down + head, d[2] * down + fwd, 0f);
    }

    private void plantLeg(int joint, double down, double out, double fwd) {
        double side = joint == R_LEG ? -1 : 1;
        double[] d = downBody;
        // Legs use body-space down plus a fixed -1 on y, so they keep pointing mostly down the
        // body.
        aim(joint, d[0] * down + side * out, d[1] * down - 1, d[2] * down + fwd, 0f);
    }

    /** Aims an arm from its shoulder at a point given in body coordinates. */
    private void reach(int joint, double px, double py, double pz) {
        // The shoulder sits at x = ±5, y = 10 in body coordinates.
        double sx = joint == R_ARM ? -5 : 5;
        aim(joint, px - sx, py - 10, pz, 0f);
    }

    // ---------------------------------------------------------------- flying / falling

    private void flyingPose(In in, float t, float str) {
        // With strength clamped to 0.6..3, f runs from 0.72 up to 1 at strength 2 and above.
        float f = 0.6f + 0.4f * Math.min(1f, str / 2f);
        // Only the sign of rollSpeed matters.
        float spin = in.rollSpeed() > 0 ? 1f : 0f;
        float sR = sin(t * 7.3f), sL = sin(t * 6.1f + 1.9f);
        float kR = sin(t * 5.2f + 0.7f), kL = sin(t * 5.9f + 2.6f);
        if (in.faceFirst()) {
            // belly-first
            set(WAIST, -18f, 0f, 0f);
            set(HEAD, -32f, 0f, 6f * sR);
            set(R_ARM, 38f + 18f * sR * f, 20f * sL, 30f + 30f * spin);
            set(L_ARM, 38f + 18f * sL * f, -20f * sR, -30f - 30f * spin);
            set(R_LEG, 28f + 16f * kR * f, 0f, 10f + 12f * spin);
            set(L_LEG, 22f + 16f * kL * f, 0f, -10f - 12f * spin);
        } else {
            // back-first: limbs flail
            set(WAIST, 22f + 6f * sin(t * 3.1f), 6f * sin(t * 2.1f), 4f * sin(t * 2.3f));
            set(HEAD, 26f + 10f * sin(t * 4.7f) * f, 8f * sin(t * 2.9f), 10f * sin(t * 3.7f));
            set(R_ARM, -78f + 26f * sR * f, -10f + 25f * sL, 34f + 40f * spin + 10f * sL);
            set(L_ARM, -70f + 26f * sL * f, 10f - 25f * sR, -34f - 40f * spin - 10f * sR);
            set(R_LEG, -52f + 22f * kR * f, 8f * kL, 12f + 18f * spin);
            set(L_LEG, -38f + 22f * kL * f, -8f * kR, -12f - 18f * spin);
        }
    }

    /**
     * Falling: the arms flail overhead at first, then plant toward the ground as the brace
     * ramps up between 450 and 850 ms.
     */
    private void fallingPose(In in, float t) {
        float sR = sin(t * 8.1f), sL = sin(t * 7.4f + 2.2f);
        // Brace is 0 up to 450 ms and 1 from 850 ms; 650 ms gives 0.5.
        float brace = clamp((in.phaseMs() - 450f) / 400f, 0f, 1f);
        set(WAIST, -10f + 22f * brace, 0f, 5f * sin(t * 2.7f));
        set(HEAD, -24f + 8f * sin(t * 5.3f) + 40f * brace, 0f, 8f * sin(t * 3.3f) * (1f - brace));
        // The arms switch poses abruptly at brace 0.5; the spring smooths the jump.
        if (brace < 0.5f) {
            set(R_ARM, -150f + 28f * sR, 0f, 30f + 14f * sL);
            set(L_ARM, -140f + 28f * sL, 0f, -30f - 14f * sR);
        } else {
            plantArm(R_ARM, 1.0, 0.45, -0.15, 0f);
            plantArm(L_ARM, 1.0, 0.45, -0.15, 0f);
            // small sway on top of the planted arms
            target[R_ARM * 3] += 8f * sR;
            target[L_ARM * 3] += 8f * sL;
        }
        set(R_LEG, -28f + 30f * sin(t * 6.6f) * (1f - brace) - 20f * brace, 0f, 8f);
        set(L_LEG, -10f + 30f * sin(t * 6.6f + 3.1415927f) * (1f - brace) - 5f * brace, 0f, -8f);
    }

    // ---------------------------------------------------------------- lying / rising

    private void lyingPose(In in, float t, float struggle) {
        int s = in.seed();
        // Seed bits choose the pose: bit 1 the head side, bit 2 the raised leg, bit 3 the palm,
        // bits 0..3 the twitch phase.
        float side = (s & 2) == 0 ? 1 : -1;
        float breath = sin(t * 2.4f);
        float twitch = 0;
        // a short twitch once per cycle, after 900 ms down
        if (in.phaseMs() > 900) {
            // The cycle repeats about every 2.2 time units; the twitch is a half sine over its
            // first 6%.
            float ph = (t * 0.45f + (s & 0xF) * 0.07f) % 1f;
            if (ph < 0.06f) {
                twitch = sin(ph / 0.06f * 3.1415927f);
            }
        }
        float st = struggle;
        // struggle lifts the waist and head
        set(WAIST, 2f * breath + 42f * st, 0f, 0f);
        set(HEAD, -8f + 2f * breath + 34f * st, 34f * side * (1f - st), 8f * side * (1f - st));
        boolean palmUp = (s & 8) == 0;
        double down = 0.38 + 1.1 * st;
        plantArm(R_ARM, down, 1.0 - 0.6 * st, -0.1 * st, palmUp ? -0.1 : -0.25);
        plantArm(L_ARM, down, 0.85 - 0.5 * st, -0.1 * st, palmUp ? 0.9 * (1f - st) : -0.3);
        target[R_ARM * 3] += 3f * breath + 12f * twitch;
        target[L_ARM * 3] += 3f * breath;
        // the seed picks which leg is raised
        boolean straightIsLeft = (s & 4) == 0;
        plantLeg(R_LEG, 0.18, 0.20, 0.0);
        plantLeg(L_LEG, 0.18, 0.24, 0.0);
        target[R_LEG * 3] += -14f * (straightIsLeft ? 1f : 0f) - 48f * st;
        target[L_LEG * 3] += -14f * (straightIsLeft ? 0f : 1f) - 6f * st + 10f * twitch;
    }

    private void risingPose(In in, float k, float t) {
        // Three stages over k: 0-0.30, 0.30-0.72 and 0.72-1; the last matches the weight fade in
        // step.
        if (k < 0.30f) {
            // to the knees: folded legs, weight over the hands
            float u = k / 0.30f;
            set(WAIST, 30f * u, 0f, 0f);
            set(HEAD, 20f * u, 0f, 0f);
            plantArm(R_ARM, 1.0, 0.35, -0.55, 0f);
            plantArm(L_ARM, 1.0, 0.35, -0.55, 0f);
            // leg angle follows the body's tilt from vertical
            float legX = -Math.max(0, 90f - in.tilt()) + 6f;
            set(R_LEG, legX, 0f, 7f);
            set(L_LEG, legX + 4f, 0f, -7f);
        } else if (k < 0.72f) {
            // one knee up with the right hand on it, left hand on the ground
            float u = (k - 0.30f) / 0.42f;
            set(WAIST, 26f - 10f * u, 0f, 0f);
            set(HEAD, 12f - 8f * u, 0f, 0f);
            set(R_LEG, -64f, 0f, 8f);
            set(L_LEG, 52f, 0f, -6f);
            // The point is derived from the right leg's 64° target, so the right hand rests on the
            // raised knee.
            double legA = Math.toRadians(64), kx = -1.9;
            double ky = -12 - 12 * Math.cos(legA) + 1, kz = 12 * Math.sin(legA);
            reach(R_ARM, kx, ky + 2 * u, kz - 1);
            plantArm(L_ARM, 1.0, 0.4, 0.15, 0f);
            // Set after reach, because aim writes a twist of zero.
            target[R_ARM * 3 + 1] = -12f;
        } else {
            // settle back toward the neutral stance
            float u = (k - 0.72f) / 0.28f;
            set(WAIST, 16f * (1f - u), 0f, 0f);
            set(HEAD, 4f * (1f - u), 0f, 0f);
            set(R_LEG, -64f * (1f - u), 0f, 8f * (1f - u));
            set(L_LEG, 52f * (1f - u), 0f, -6f * (1f - u));
            set(R_ARM, -30f * (1f - u), 0f, 18f);
            set(L_ARM, 10f * (1f - u), 0f, -22f);
        }
    }

    // ---------------------------------------------------------------- dizzy

    private void dizzyPose(float t) {
        float s1 = sin(t * 2.2f), s2 = (float)Math.cos(t * 1.7f);
        set(WAIST, 12f + 4f * s2, 6f * s1, 6f * s1);
        set(HEAD, 24f + 8f * s2, 10f * s1, 16f * s1);
        reach(R_ARM, 0.5, 19 + 1.5 * s2, 6.5);
        // Set after reach, because aim writes a twist of zero.
        target[R_ARM * 3 + 1] = -20f;
        set(L_ARM, 10f - 16f * s1, 0f, -8f - 4f * s2);
        set(R_LEG, -8f + 4f * s2, 0f, 3f);
        set(L_LEG, 5f - 4f * s2, 0f, -3f);
    }

    private static float sin(float x) {
        return (float)Math.sin(x);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : Math.min(hi, v);
    }
}
