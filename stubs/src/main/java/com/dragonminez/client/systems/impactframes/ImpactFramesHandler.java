// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.systems.impactframes;

import java.util.ArrayDeque;
import java.util.Deque;

/** The host's impact frames (the flash of a strong hit): the one showing and those waiting. */
public final class ImpactFramesHandler {
    /** One impact frame: how long it shows, in ticks. */
    public record ImpactFrame(int ticks) {
    }

    private static ImpactFrame currentFrame;
    private static final Deque<ImpactFrame> IMPACT_FRAMES = new ArrayDeque<>();

    private ImpactFramesHandler() {
    }

    public static void queue(ImpactFrame frame) {
        IMPACT_FRAMES.add(frame);
    }

    /** Moves to the next waiting frame when none shows. */
    public static ImpactFrame current() {
        if (currentFrame == null) currentFrame = IMPACT_FRAMES.poll();
        return currentFrame;
    }
}
