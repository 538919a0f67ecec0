package com.evsatec.mining;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;

/**
 * Every number the mining system runs on, in one record.
 */
public final class MiningSettings {

    public static final int MAX_LEVEL = 10;

    /** Per-level values; index 0 holds level 1. */
    public float[] speed = {8f, 10f, 12f, 14f, 16f, 18f, 20f, 23f, 26f, 30f};
    /**
     * Tables may be shorter than MAX_LEVEL. at() reuses the last entry for higher levels.
     */
    public float[] fortune = {0f, .05f, .1f, .15f, .2f, .28f, .36f, .45f, .55f, .7f};

    /** Level that unlocks auto pickup. */
    public int autoPickupLevel = 3;

    /** Level that unlocks area mining. */
    public int areaLevel = 8;

    /** First diamond-tier level; non-owners mine pickaxe blocks at
     *  ironSpeed / diamondSpeed of the normal speed from this level on. */
    public int diamondTierLevel = 5;
    /**
     * The defaults give 6 / 8 = 0.75 of normal speed for a non-owner at diamond tier.
     */
    public float ironSpeed = 6f;
    public float diamondSpeed = 8f;

    /** Space Rush: speed bonus per amplifier level and duration in seconds. */
    public float rushBonus = 0.30f;
    public int rushSeconds = 600;
    /** Miner Focus: bonus and duration in seconds. */
    public float focusBonus = 0.50f;
    public int focusSeconds = 900;

    /**
     * set swaps in a whole object at once, so a reader never sees a mix of old and new values from
     * one set call.
     */
    private static volatile MiningSettings current = new MiningSettings();

    public static MiningSettings get() { return current; }

    public static void set(MiningSettings next) {
        // A null argument is ignored, and the previous settings stay.
        if (next != null) current = next;
    }

    public float speed(int level) { return at(speed, level, 8f); }
    /**
     * Negative fortune entries read as 0.
     */
    public float fortune(int level) { return Math.max(0f, at(fortune, level, 0f)); }

    private static float at(float[] arr, int level, float fallback) {
        if (arr == null || arr.length == 0) return fallback;
        // Levels are clamped to 1..MAX_LEVEL, so level 0 reads index 0 and level 12 reads index 9.
        int i = Mth.m_14045_(level, 1, MAX_LEVEL) - 1;
        return i < arr.length ? arr[i] : arr[arr.length - 1];
    }

    // --- wire ---

    public void write(FriendlyByteBuf buf) {
        // Always writes exactly MAX_LEVEL floats, padding short tables with their last entry,
        // because read expects that fixed count.
        for (int i = 0; i < MAX_LEVEL; i++) buf.writeFloat(speed(i + 1));
        for (int i = 0; i < MAX_LEVEL; i++) buf.writeFloat(fortune(i + 1));
        // Field order must match read exactly, since the format has no tags or lengths.
        buf.m_130130_(autoPickupLevel);
        buf.m_130130_(areaLevel);
        buf.m_130130_(diamondTierLevel);
        buf.writeFloat(ironSpeed);
        buf.writeFloat(diamondSpeed);
        buf.writeFloat(rushBonus);
        buf.m_130130_(rushSeconds);
        buf.writeFloat(focusBonus);
        buf.m_130130_(focusSeconds);
    }

    public static MiningSettings read(FriendlyByteBuf buf) {
        MiningSettings s = new MiningSettings();
        s.speed = new float[MAX_LEVEL];
        s.fortune = new float[MAX_LEVEL];
        // Incoming speeds are clamped to at least 0.1, so they are never zero when used as
        // divisors.
        for (int i = 0; i < MAX_LEVEL; i++) s.speed[i] = Mth.m_14036_(buf.readFloat(), 0.1f, 1000f);
        for (int i = 0; i < MAX_LEVEL; i++) s.fortune[i] = Mth.m_14036_(buf.readFloat(), 0f, 10f);
        s.autoPickupLevel = buf.m_130242_();
        s.areaLevel = buf.m_130242_();
        s.diamondTierLevel = buf.m_130242_();
        s.ironSpeed = Mth.m_14036_(buf.readFloat(), 0.1f, 1000f);
        s.diamondSpeed = Mth.m_14036_(buf.readFloat(), 0.1f, 1000f);
        s.rushBonus = Mth.m_14036_(buf.readFloat(), 0f, 10f);
        // Durations are clamped to between 1 second and one day (86400 seconds).
        s.rushSeconds = Mth.m_14045_(buf.m_130242_(), 1, 86400);
        s.focusBonus = Mth.m_14036_(buf.readFloat(), 0f, 10f);
        s.focusSeconds = Mth.m_14045_(buf.m_130242_(), 1, 86400);
        return s;
    }
}
