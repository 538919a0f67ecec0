package com.evsatec.client.multiverse;

import com.evsatec.multiverse.UniverseFragmentItem;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side fragment inventory scan, cached per game tick. Counts the
 * universe fragments in the player's main and offhand slots.
 */
public final class Fragments {

    /** Fragment counts per universe, indexed 1..12; index 0 unused. */
    private static final int[] COUNTS = new int[13];
    /**
     * Starting at the minimum value makes the first call always scan.
     */
    private static long lastTick = Long.MIN_VALUE;

    /**
     * Bumped every time the counts actually change (the array hash differs
     * from the last rebuild), so callers can cheaply detect a change.
     */
    private static int stamp;

    private Fragments() {}

    public static void refresh() {
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded the tick stays 0, so only one scan happens until a level exists.
        long tick = mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0L;
        // Rescan at most once per game tick.
        if (tick == lastTick) return;
        lastTick = tick;
        int before = Arrays.hashCode(COUNTS);
        Arrays.fill(COUNTS, 0);
        if (mc.f_91074_ != null) {
            Inventory inv = mc.f_91074_.m_150109_();
            add(inv.f_35974_);
            add(inv.f_35976_);
        }
        // Only a changed hash bumps the stamp. Overflow wraps, and the new value still differs
        // from the previous one.
        if (java.util.Arrays.hashCode(COUNTS) != before) stamp++;
    }

    private static void add(Iterable<ItemStack> items) {
        for (ItemStack stack : items) {
            int u = UniverseFragmentItem.universeOf(stack);
            // Stack sizes add up, so stacks of 3 and 5 for universe 4 give 8. Anything outside
            // 1..12 is skipped.
            if (u >= 1 && u <= 12) COUNTS[u] += stack.m_41613_();
        }
    }

    /** Count carried for the universe (1..12, else 0). */
    public static int count(int universe) {
        return universe >= 1 && universe <= 12 ? COUNTS[universe] : 0;
    }

    /** Content stamp of the fragment counts; see {@link #stamp}. */
    public static int stamp() { return stamp; }
}
