package com.evsatec.masters;

import java.util.List;

/**
 * One combo style.
 *
 * Fields:
 * - id         — style id ("" if missing).
 * - name       — display name ("" if missing).
 * - color      — tint.
 * - beats      — beat descriptors, copied into an immutable list.
 * - hitMult    — damage multiplier per beat (non-finite or negative → 1.0).
 * - finaleMult — damage multiplier on the finale (non-finite or negative → 1.0).
 * - windowBonus — bonus to the window for the next beat.
 * - finisher   — finisher key ("none" if missing).
 * - power      — power (non-finite or negative → 1.0).
 * - finale     — finale key ("" if missing).
 */
public record ComboStyle(String id, String name, int color, List<String> beats, double hitMult, double finaleMult, int windowBonus, String finisher, double power, String finale) 
{
    /**
     * Normalises every instance, so callers never see null strings or a null beats list.
     * List.copyOf rejects null elements, so a beats list holding a null fails here.
     */
    public ComboStyle 
    {
        id = id == null ? "" : id;
        name = name == null ? "" : name;
        beats = beats == null ? List.of() : List.copyOf(beats);
        finisher = finisher == null ? "none" : finisher;
        finale = finale == null ? "" : finale;

        // NaN, infinities and negatives become 1.0. For example, -0.5 becomes 1.0, while 0.0 is
        // kept. color and windowBonus are not checked.
        if (!Double.isFinite(hitMult) || hitMult < 0.0D) 
        {
            hitMult = 1.0D;
        }
        if (!Double.isFinite(finaleMult) || finaleMult < 0.0D) 
        {
            finaleMult = 1.0D;
        }
        if (!Double.isFinite(power) || power < 0.0D) 
        {
            power = 1.0D;
        }
    }

    /** The number of beats, kept between 1 and 16. */
    public int steps() 
    {
        // No beats still counts as 1 step, and 20 beats count as 16.
        return Math.max(1, Math.min(16, this.beats.size()));
    }

    /** Nine-arg constructor without a finale. */
    public ComboStyle(String id, String name, int color, List<String> beats,
                      double hitMult, double finaleMult, int windowBonus, String finisher, double power) 
                      {
        this(id, name, color, beats, hitMult, finaleMult, windowBonus, finisher, power, "");
    }
}
