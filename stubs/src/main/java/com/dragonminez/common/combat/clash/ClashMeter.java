// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.combat.clash;

import java.util.Random;

/**
 * The timing meter of a beam clash. Time (in ticks) is cut into cycles; each cycle has a target
 * zone on a 0..1 track, drawn from the clash seed so both sides see the same cycles. A press is
 * graded by how close the cycle's progress is to the zone's centre.
 */
public final class ClashMeter {
    /** Shortest and longest cycle, in ticks. */
    private static final float MIN_DURATION = 18F;
    private static final float MAX_DURATION = 30F;

    private ClashMeter() {
    }

    public enum Grade {
        PERFECT, GOOD, MISS
    }

    /** One cycle: its index, start tick and length, and its target zone (centre +- halfWidth, maybe run backwards). */
    public record Cycle(int index, float startTick, float duration, float center, float halfWidth, boolean reversed) {
    }

    /** Where the meter is at a time: the cycle and the progress (0..1) through it. */
    public record Sample(Cycle cycle, float progress) {
    }

    private static Cycle cycle(long seed, int index, float start) {
        Random r = new Random(seed * 31L + index);
        float duration = MIN_DURATION + r.nextFloat() * (MAX_DURATION - MIN_DURATION);
        float halfWidth = 0.06F + r.nextFloat() * 0.06F;
        float center = 0.35F + r.nextFloat() * 0.5F;
        return new Cycle(index, start, duration, center, halfWidth, r.nextBoolean());
    }

    /** The cycle running at {@code time} (ticks since the clash began). */
    public static Cycle cycleAt(long seed, float time) {
        float t = Math.max(0F, time);
        float start = 0F;
        int index = 0;
        Cycle c = cycle(seed, index, start);
        while (t >= c.startTick() + c.duration()) {
            start += c.duration();
            c = cycle(seed, ++index, start);
        }
        return c;
    }

    public static Sample sample(long seed, float time) {
        Cycle c = cycleAt(seed, time);
        float p = (Math.max(0F, time) - c.startTick()) / c.duration();
        return new Sample(c, Math.max(0F, Math.min(1F, p)));
    }

    /** The grade of a press at {@code time}. */
    public static Grade grade(long seed, float time) {
        Sample s = sample(seed, time);
        Cycle c = s.cycle();
        float center = c.reversed() ? 1F - c.center() : c.center();
        float off = Math.abs(s.progress() - center);
        if (off <= c.halfWidth() * 0.5F) return Grade.PERFECT;
        if (off <= c.halfWidth()) return Grade.GOOD;
        return Grade.MISS;
    }
}
