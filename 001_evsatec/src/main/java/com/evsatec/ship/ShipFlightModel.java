/*
 * One-tick flight physics for a player ship, driven by a button bitmask, an aim direction, boost
 * permission and an engine factor. step changes a State in place in a fixed order: turn rates,
 * then heading, then throttle, then the thrust direction from the new heading, then velocity
 * limited by acceleration, then position, then roll. The angle helpers wrap and clamp are also
 * used from outside step, such as clampAim for limiting the aim.
 */
package com.evsatec.ship;

public final class ShipFlightModel {
    /**
     * Input bit flags that are ORed into the buttons argument of step.
     */
    public static final int W = 1 << 0;
    public static final int S = 1 << 1;
    public static final int A = 1 << 2;
    public static final int D = 1 << 3;
    public static final int UP = 1 << 4;
    public static final int DOWN = 1 << 5;
    public static final int BOOST = 1 << 6;
    public static final int BRAKE = 1 << 7;

    // blocks/tick at full throttle
    public static final double CRUISE = 2.8D;
    public static final double BOOST_SPEED = 6.6D;
    public static final double REVERSE = 1.2D;
    // sideways authority well below forward thrust
    public static final double STRAFE = 1.6D;
    public static final double LIFT = 1.6D;
    // acceleration responds to momentum instead of snapping to a fixed velocity.
    public static final double ACCEL = 0.11D;
    public static final double BOOST_ACCEL = 0.26D;
    public static final double BRAKE_DECEL = 0.34D;

    public static final double YAW_RATE = 4.4D;
    public static final double PITCH_RATE = 3.4D;
    public static final double GAIN = 0.15D;
    public static final double RESPONSE = 0.35D;
    public static final float MAX_PITCH = 75F;

    public static final double BOOST_COST = 0.12D;

    // half-width in degrees of the aim cone around the heading
    public static final float AIM_LEAD = 68F;

    public static final class State {
        public double x, y, z;
        public double vx, vy, vz;
        public float yaw, pitch, roll;
        // current angular rates
        public float yawRate, pitchRate;
        public float throttle;
        public boolean boosting;

        /**
         * copy and set cover every field, so a copy can be stepped on its own without touching the
         * source.
         */
        public State copy() {
            State s = new State();
            s.set(this);
            return s;
        }

        public void set(State o) {
            x = o.x;
            y = o.y;
            z = o.z;
            vx = o.vx;
            vy = o.vy;
            vz = o.vz;
            yaw = o.yaw;
            pitch = o.pitch;
            roll = o.roll;
            yawRate = o.yawRate;
            pitchRate = o.pitchRate;
            throttle = o.throttle;
            boosting = o.boosting;
        }

        public double speed() {
            return Math.sqrt(vx * vx + vy * vy + vz * vz);
        }

        // true when no field is NaN or infinite
        public boolean finite() {
            // Checks the sums rather than each field, so a sum that overflows to infinity also
            // gives false; boosting is not checked.
            return Double.isFinite(x + y + z + vx + vy + vz)
                    && Float.isFinite(yaw + pitch + roll + yawRate + pitchRate + throttle);
        }
    }

    private ShipFlightModel() {
    }

    public static void step(State s, int buttons, float aimYaw, float aimPitch, boolean boostOk, double engine) {
        boolean brake = (buttons & BRAKE) != 0;
        boolean forward = (buttons & W) != 0;
        boolean back = (buttons & S) != 0;
        // Boost needs forward held, brake not held, the BOOST bit and boostOk all together.
        boolean boost = !brake && forward && (buttons & BOOST) != 0 && boostOk;
        // The engine factor is held between 0.15 and 1, so even engine 0 gives 15% thrust.
        double power = clamp(engine, 0.15D, 1D);

        float lead = wrap(aimYaw - s.yaw);
        lead = clamp(lead, -AIM_LEAD, AIM_LEAD);
        // Yaw error is limited to the aim cone, and pitch error is measured to the aim clamped to
        // ±75.
        float pitchErr = clamp(aimPitch, -MAX_PITCH, MAX_PITCH) - s.pitch;

        double turnMul = boost ? 0.72D : 1D;
        // Desired rate is 15% of the error, capped at 4.4 deg/tick for yaw and 3.4 for pitch, or
        // 72% of those caps while boosting. The actual rate eases 35% toward it: an aim 90° off is
        // clamped to 68, giving 10.2, capped to 4.4, and the first tick's yawRate is 1.54.
        double wantYaw = clamp(lead * GAIN, -YAW_RATE * turnMul, YAW_RATE * turnMul);
        double wantPitch = clamp(pitchErr * GAIN, -PITCH_RATE * turnMul, PITCH_RATE * turnMul);
        s.yawRate += (float) ((wantYaw - s.yawRate) * RESPONSE);
        s.pitchRate += (float) ((wantPitch - s.pitchRate) * RESPONSE);
        s.yaw = wrap(s.yaw + s.yawRate);
        s.pitch = clamp(s.pitch + s.pitchRate, -MAX_PITCH, MAX_PITCH);

        if (brake) {
            s.throttle = 0F;
        } else if (forward) {
            // Throttle rises 0.07 per tick, so full forward takes 15 ticks from zero; with no key
            // it decays by 6% per tick and snaps to 0 below 0.002.
            s.throttle = Math.min(1F, s.throttle + 0.07F);
        } else if (back) {
            s.throttle = Math.max(-1F, s.throttle - 0.07F);
        } else {
            s.throttle *= 0.94F;
        }
        if (Math.abs(s.throttle) < 0.002F) {
            s.throttle = 0F;
        }
        s.boosting = boost;

        double yr = Math.toRadians(s.yaw);
        double pr = Math.toRadians(s.pitch);
        // Unit forward vector from yaw and pitch; yaw 0 and pitch 0 give (0,0,1). The horizontal
        // right vector at yaw 0 is (-1,0,0).
        double fx = -StrictMath.sin(yr) * StrictMath.cos(pr);
        double fy = -StrictMath.sin(pr);
        double fz = StrictMath.cos(yr) * StrictMath.cos(pr);
        double rx = -StrictMath.cos(yr);
        double rz = -StrictMath.sin(yr);

        // D minus A and UP minus DOWN give -1, 0 or 1, so opposite keys cancel.
        int side = ((buttons & D) != 0 ? 1 : 0) - ((buttons & A) != 0 ? 1 : 0);
        int lift = ((buttons & UP) != 0 ? 1 : 0) - ((buttons & DOWN) != 0 ? 1 : 0);
        if (brake) {
            side = 0;
            lift = 0;
        }

        // Forward throttle scales to CRUISE or BOOST_SPEED, and reverse throttle to REVERSE.
        double ahead = s.throttle >= 0F ? s.throttle * (boost ? BOOST_SPEED : CRUISE) : s.throttle * REVERSE;
        double tx = (fx * ahead + rx * side * STRAFE) * power;
        double ty = (fy * ahead + lift * LIFT) * power;
        double tz = (fz * ahead + rz * side * STRAFE) * power;

        double accel = brake ? BRAKE_DECEL : boost ? BOOST_ACCEL : ACCEL;
        // Above 2.94 (1.05 × CRUISE) without boost or brake, acceleration falls to 0.075.
        if (!brake && !boost && s.speed() > 2.94D) {
            accel = 0.075D;
        }
        double dx = tx - s.vx;
        double dy = ty - s.vy;
        double dz = tz - s.vz;
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The velocity change is capped in length at accel, so from rest the ship gains 0.11 per
        // tick toward 2.8 and takes about 26 ticks to reach it.
        if (dl > accel) {
            double k = accel / dl;
            dx *= k;
            dy *= k;
            dz *= k;
        }
        s.vx += dx;
        s.vy += dy;
        s.vz += dz;
        // Drift below 0.004 with no thrust is zeroed so the ship comes fully to rest.
        if (s.speed() < 0.004D && tx == 0D && ty == 0D && tz == 0D) {
            s.vx = 0D;
            s.vy = 0D;
            s.vz = 0D;
        }
        s.x += s.vx;
        s.y += s.vy;
        s.z += s.vz;

        // bank into the turn and into strafing
        float bank = clamp(s.yawRate * 8.5F + side * 13F, -42F, 42F);
        // Roll eases 16% of the way toward the bank target each tick.
        s.roll += (bank - s.roll) * 0.16F;
    }

    // limits the aim yaw to the cone around the ship's heading
    public static float clampAim(float aimYaw, float shipYaw) {
        // With the ship at 0 and the aim at 100, the result is 68.
        return wrap(shipYaw + clamp(wrap(aimYaw - shipYaw), -AIM_LEAD, AIM_LEAD));
    }

    public static float wrap(float a) {
        // Maps an angle into [-180, 180): 190 becomes -170 and 540 becomes -180.
        a %= 360F;
        if (a >= 180F) a -= 360F;
        if (a < -180F) a += 360F;
        return a;
    }

    public static float clamp(float v, float lo, float hi) {
        // A NaN value falls through to Math.min and comes back as NaN.
        return v < lo ? lo : Math.min(v, hi);
    }

    public static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : Math.min(v, hi);
    }
}
