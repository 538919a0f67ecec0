/*
 * Defines the storage upgrades. Each has a string id used for lookup and for its item name, a
 * default extra-slot count and a current slot count. Capacity upgrades are the ones with a
 * positive default. Only they accept a new slot count, and reset() puts the default back.
 */
package com.evsatec.chests;

import org.jetbrains.annotations.Nullable;

public enum UpgradeType {
    CAPACITY_1("capacity_1", 27),
    CAPACITY_2("capacity_2", 54),
    CAPACITY_3("capacity_3", 108),
    MAGNET("magnet", 0),
    VOID("void", 0),
    COMPACT("compact", 0);

    /**
     * values() builds a new array on each call, so one copy is cached for byId and byOrdinal.
     */
    private static final UpgradeType[] ALL = values();

    private final String id;
    private final int defaultExtra;
    /**
     * Each constant holds this as one global value; it is volatile so that a count set on one
     * thread is seen on others.
     */
    private volatile int extraSlots;

    UpgradeType(String id, int extraSlots) {
        this.id = id;
        this.defaultExtra = extraSlots;
        this.extraSlots = extraSlots;
    }

    public String id() {
        return id;
    }

    public String itemId() {
        return "storage_upgrade_" + id;
    }

    public boolean capacity() {
        return defaultExtra > 0;
    }

    public int defaultExtraSlots() {
        return defaultExtra;
    }

    public int extraSlots() {
        return extraSlots;
    }

    public void setExtraSlots(int slots) {
        if (!capacity()) {
            return;
        }
        // Clamps to 9..486, then rounds down to a multiple of 9, so 100 becomes 99, 5 becomes 9
        // and 1000 becomes 486.
        int s = Math.max(9, Math.min(486, slots));
        extraSlots = s - s % 9;
    }

    public void reset() {
        extraSlots = defaultExtra;
    }

    @Nullable
    public static UpgradeType byId(String id) {
        for (UpgradeType t : ALL) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    @Nullable
    public static UpgradeType byOrdinal(int i) {
        // Any index outside 0..5 gives null instead of an exception.
        return i >= 0 && i < ALL.length ? ALL[i] : null;
    }
}
