package com.evsatec.chests;

import org.jetbrains.annotations.Nullable;

/**
 * Storage tiers, from wood to stellar. Slot counts are defaults that {@link #set} can change
 * at runtime; one browsable grid spans up to {@link #MAX_PAGES} pages (so up to
 * {@link #MAX_SLOTS} slots).
 */
public enum StorageTier {
    /**
     * Constant order is both the upgrade ladder used by next() and the ordinal sent in the rules
     * packet. Reordering changes both.
     */
    WOOD("wood", 27, 1),
    COPPER("copper", 54, 2),
    IRON("iron", 81, 2),
    GOLD("gold", 108, 3),
    DIAMOND("diamond", 162, 4),
    NETHERITE("netherite", 216, 5),
    STELLAR("stellar", 270, 6);

    /** Slots drawn per page — the vanilla 6-row double-chest grid. */
    public static final int VIEW = 54;
    /** Most pages a grid spans. */
    public static final int MAX_PAGES = 9;
    /** Hard ceiling on a tier's slot count (9 pages x 54). */
    public static final int MAX_SLOTS = MAX_PAGES * VIEW;
    /** Hard ceiling on a tier's upgrade slots. */
    public static final int MAX_UPGRADES = 6;

    /**
     * Cached once, so next() and byOrdinal() index it without copying values() on each call.
     */
    private static final StorageTier[] ALL = values();

    private final String id;
    private final int defaultSlots;
    private final int defaultUpgrades;
    private volatile int slots;
    private volatile int upgradeSlots;

    StorageTier(String id, int slots, int upgradeSlots) {
        this.id = id;
        this.defaultSlots = slots;
        this.defaultUpgrades = upgradeSlots;
        this.slots = slots;
        this.upgradeSlots = upgradeSlots;
    }

    public String id() {
        return id;
    }

    public String blockId() {
        return "storage_chest_" + id;
    }

    public String upgradeItemId() {
        return "storage_tier_upgrade_" + id;
    }

    public int defaultSlots() {
        return defaultSlots;
    }

    public int defaultUpgradeSlots() {
        return defaultUpgrades;
    }

    public int slots() {
        return slots;
    }

    public int upgradeSlots() {
        return upgradeSlots;
    }

    /** Set this tier's slot/upgrade counts; slots are clamped and round down to whole rows. */
    public void set(int slots, int upgradeSlots) {
        // Slots clamp to 9..486, then round down to a multiple of 9: 100 gives 99, 5 gives 9, 1000
        // gives 486. Upgrade slots clamp to 0..6.
        int s = Math.max(9, Math.min(MAX_SLOTS, slots));
        this.slots = s - s % 9;
        this.upgradeSlots = Math.max(0, Math.min(MAX_UPGRADES, upgradeSlots));
    }

    /** Restore the default slot/upgrade counts. */
    public void reset() {
        // Defaults bypass set() and are not clamped, but every built-in default is a multiple of 9
        // within the limits.
        slots = defaultSlots;
        upgradeSlots = defaultUpgrades;
    }

    /** The next tier in the upgrade ladder, or null at the top. */
    @Nullable
    public StorageTier next() {
        return ordinal() + 1 < ALL.length ? ALL[ordinal() + 1] : null;
    }

    @Nullable
    public static StorageTier byOrdinal(int i) {
        return i >= 0 && i < ALL.length ? ALL[i] : null;
    }

    /** Pages a grid of {@code unlocked} slots spans. */
    public static int pagesFor(int unlocked) {
        // This is ceiling division: 55 slots give 2 pages, 270 give 5, and 0 still gives 1. The
        // result is never more than 9.
        return Math.max(1, Math.min(MAX_PAGES, (unlocked + VIEW - 1) / VIEW));
    }
}
