// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.clash;

import com.dragonminez.common.combat.clash.ClashMeter;

/**
 * The local player's side of a running beam clash, as the server last synced it: who the
 * opponent is, the meter seed, the advantage (0 = losing, 1 = winning), both beam colours and the
 * grade of the last press. Clash time runs in ticks from the clash start.
 */
public final class ClientBeamClashState {
    /** Ticks a grade stays "fresh" for feedbackAge01. */
    private static final float FEEDBACK_TICKS = 20F;

    private static boolean active;
    private static int opponentId = -1;
    private static long meterSeed;
    private static float advantage = 0.5F;
    private static int selfColor = 0xFFFFFF;
    private static int foeColor = 0xFFFFFF;
    private static long startMillis;
    private static ClashMeter.Grade feedbackGrade;
    private static float feedbackTime = Float.NaN;
    private static float lastRenderTime;

    private ClientBeamClashState() {
    }

    /** A clash began (sent by the server). */
    public static void start(int opponent, long seed, int self, int foe) {
        active = true;
        opponentId = opponent;
        meterSeed = seed;
        selfColor = self;
        foeColor = foe;
        advantage = 0.5F;
        startMillis = System.currentTimeMillis();
        feedbackGrade = null;
        feedbackTime = Float.NaN;
        lastRenderTime = 0F;
    }

    public static void stop() {
        active = false;
        opponentId = -1;
    }

    public static boolean isActive() { return active; }
    public static int opponentId() { return opponentId; }
    public static long meterSeed() { return meterSeed; }
    public static float advantage() { return advantage; }
    public static int selfColor() { return selfColor; }
    public static int foeColor() { return foeColor; }

    /** Clash time in ticks: whole ticks since the start, plus the partial tick. */
    public static float simTime(float partialTick) {
        if (!active) return 0F;
        long ticks = (System.currentTimeMillis() - startMillis) / 50L;
        return ticks + partialTick;
    }

    /** The time the last frame was drawn at. */
    public static void noteRenderTime(float time) {
        lastRenderTime = time;
    }

    public static float lastRenderTime() {
        return lastRenderTime;
    }

    /** Age of the last grade, 0 when fresh, 1 when old or absent. */
    public static float feedbackAge01() {
        if (feedbackGrade == null || Float.isNaN(feedbackTime)) return 1F;
        return Math.max(0F, Math.min(1F, (simTime(0F) - feedbackTime) / FEEDBACK_TICKS));
    }

    public static ClashMeter.Grade feedbackGrade() {
        return feedbackGrade;
    }
}
