package com.evsatec.client.clash;

import com.evsatec.client.masters.fx3d.Draw3D;

/**
 * Client-side view state for ONE clash.
 */
public final class ClashView {

    public final int clashId;

    /** Both participants. */
    public int aId, bId;
    public int colorA = 0x7FD4FF, colorB = 0xFF6A3C;

    /**
     * Meter target, signed: + = A winning, - = B winning.
     * {@link #shown} is the displayed value at the current tick and {@link #shownPrev} the value at
     * the previous tick; {@link #m(double)} lerps the two by the fractional tick.
     */
    public float meter, shown, shownPrev;

    /** Tick the clash started at. */
    public double startTick;

    public int timeLimitTicks = 160;

    /** System time of the last update. */
    public long lastUpdateMs;

    /** Tick of the last beat. */
    public double lastBeatTick = -1000;

    /** Beat count. */
    public int beats;

    // ---- end cinematic ----
    /** Winning side, -2 while still fighting. */
    public byte winner = -2;
    /** gameTime the slow-mo began, or negative. */
    public double holdTick = -1;
    public int holdTicks;
    /** Tick of the finishing strike, or negative. */
    public double strikeTick = -1;

    // participant and death state
    public boolean participant, dead;
    public double deadTick;
    // anchor position and horizontal direction
    public double cx, cy, cz, dx, dz = 1;
    /** Ground height under the clash (NaN = not yet known). */
    public double ground = Double.NaN, groundFeet = Double.NaN;
    int groundCheck = -1;

    // ---- destruction ----
    boolean cracked1, cracked2;
    int debrisTick;

    ClashView(int clashId) {
        this.clashId = clashId;
    }

    /** True while the clash is undecided and not dead. */
    public boolean fighting() {
        return winner == -2 && !dead;
    }

    /** The meter shown at an arbitrary gameTime, lerped between the two tick boundaries. */
    public float m(double gt) {
        // This is the fractional part of the tick. At gt 100.25 the value sits 25% of the way from
        // shownPrev to shown.
        float pt = (float) (gt - Math.floor(gt));
        float v = shownPrev + (shown - shownPrev) * pt;
        return Math.max(-1f, Math.min(1f, v / 100f));
    }

    /**
     * World tick for effect playback: real time until the slow-mo, then runs at 0.3x.
     */
    public double clock(double gt) {
        // Before the slow-mo the clock is gt itself. With holdTick 100, gt 110 plays at 103.
        if (holdTick < 0 || gt <= holdTick) return gt;
        return holdTick + (gt - holdTick) * 0.3;
    }

    /** Escalation: builds over ~70% of the time limit, grows with the meter's lean, and keeps
     *  climbing during the slow-mo. */
    public double intensity(double gt) {
        double t = clock(gt) - startTick;
        // The ramp spans 70% of the limit but never less than 40 ticks. 160 ticks gives 112.
        double t01 = Draw3D.clamp01(t / Math.max(40, timeLimitTicks * 0.7));
        // A smoothstep from 0.45 at the start to 1.0 at the end of the ramp.
        double k = 0.45 + 0.55 * t01 * t01 * (3 - 2 * t01);
        k *= 1 + 0.2 * Math.abs(m(gt));
        // This boost up to 1.45x runs on real ticks, not the slowed clock. The floor of 1 keeps a
        // zero holdTicks from dividing by zero.
        if (holdTick >= 0) k *= 1 + 0.45 * Draw3D.clamp01((gt - holdTick) / Math.max(1.0, holdTicks));
        return k;
    }

    /** Beat flash decay (clock-independent). */
    public float beatPulse(double gt) {
        double age = gt - lastBeatTick;
        // A beat 1.6 ticks old gives e^-1, about 0.37. A beat stamped in the future gives 0.
        return age < 0 ? 0 : (float) Math.exp(-age / 1.6);
    }
}
