package com.evsatec.fx;

/**
 * Pure timing model of the Epic Transformation cinematic. Every phase is a
 * plain tick offset derived from the burst tick. Ages are integers.
 *
 *   crack        lift begins
 *   openEnd      end of the opening phase
 *   drop         drop phase
 *   hit          hit phase
 *   whiteFull    white flash at near-full lift
 *   eyes         eyes phase
 *   glint        first glint, at least 4 ticks after eyes
 *   charge       charge phase, at least 6 ticks after glint
 *   burst        lift completes
 *   whiteOut     end white flash starts
 *   hero         hero camera starts
 *   duration     total lifetime (at least burst + 40)
 */
public final class EpicTimeline {
    public final int duration;
    public final int burst;
    public final int crack, openEnd, drop, hit, whiteFull, eyes, glint, charge, whiteOut, hero;

    /**
     * Worked example with burst=100, duration=0. duration=140, crack=12, openEnd=36, drop=40,
     * hit=50, whiteFull=56, eyes=72, glint=80, charge=86 (the +6 floor beats 84), whiteOut=122,
     * hero=120.
     */
    public EpicTimeline(int burst, int duration) {
        // Lifetime is never shorter than burst + 40, whatever duration is passed.
        this.duration = Math.max(burst + 40, duration);
        this.burst = burst;
        this.crack = Math.round(burst * 0.12f);
        this.openEnd = Math.round(burst * 0.36f);
        this.drop = Math.round(burst * 0.40f);
        this.hit = Math.round(burst * 0.50f);
        this.whiteFull = Math.round(burst * 0.56f);
        this.eyes = Math.round(burst * 0.72f);
        this.glint = Math.max(eyes + 4, Math.round(burst * 0.80f));
        this.charge = Math.max(glint + 6, Math.round(burst * 0.84f));
        this.whiteOut = burst + 22;
        // Hero starts at least 20 ticks before the end.
        this.hero = Math.min(this.duration - 20, burst + 34);
    }

    /** 0..1 lift progress, smoothstep-eased: rises from crack to burst, holds,
     *  then falls back to near 0 at the end of the lifetime. */
    public double lift(int age) {
        if (age < crack) return 0.0;
        // Reaches 0.85 at whiteFull, where the next branch starts, so the curve has no jump.
        // Math.max(1, ...) avoids dividing by zero when phases round to the same tick.
        if (age < whiteFull) return 0.85 * smooth((double) (age - crack) / Math.max(1, whiteFull - crack));
        if (age < burst) return 0.85 + 0.15 * smooth((double) (age - whiteFull) / Math.max(1, burst - whiteFull));
        // With burst=100 and duration=140, dropEnd=140=duration, so lift holds 1.0 to the end.
        // With duration=200, hero=134 and dropEnd=160, and lift falls to exactly 0 by age 194.
        int dropEnd = Math.max(hero + 20, duration - 40);
        if (age < dropEnd) return 1.0;
        return 1.0 - smooth((double) (age - dropEnd) / Math.max(1, duration - 6 - dropEnd));
    }

    private static double smooth(double t) {
        // Clamps t to 0..1, so ages past duration - 6 give 0.
        t = t < 0 ? 0 : Math.min(1, t);
        return t * t * (3.0 - 2.0 * t);
    }
}
