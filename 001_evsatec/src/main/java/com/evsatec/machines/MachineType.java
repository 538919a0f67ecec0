/*
 * Six machine kinds, each with a registry id, a ticks flag and an ARGB color from MachineColors.
 * Declaration order fixes the ordinals that MachineHooks and byOrdinal use as array indexes.
 */
package com.evsatec.machines;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** The six placeable machines. */
public enum MachineType {
    ROBOT_PAD("robot_pad", true, MachineColors.BLUE),
    GRAVITY_CHAMBER("gravity_chamber", true, MachineColors.PURPLE),
    EXTRACTOR("extractor", false, MachineColors.ACCENT),
    COMBAT_SPAWNER("combat_spawner", true, MachineColors.BAD),
    WORKSHOP("workshop", false, MachineColors.GOOD),
    KI_TURRET("ki_turret", true, MachineColors.WARN);

    /**
     * Cached once, so lookups don't copy the array that values() returns on every call.
     */
    private static final MachineType[] VALUES = values();

    private final String id;
    private final boolean ticks;
    private final int color;

    MachineType(String id, boolean ticks, int color) {
        this.id = id;
        this.ticks = ticks;
        this.color = color;
    }

    public String id() { return id; }
    public boolean ticks() { return ticks; }

    public int color() { return color; }

    /**
     * For example, KI_TURRET gives "block.evsatec.ki_turret".
     */
    public String nameKey() { return "block.evsatec." + id; }

    @Nullable
    public static MachineType byId(@Nullable String id) {
        if (id == null) {
            return null;
        }
        // The id is trimmed and lower-cased with the root locale, so " KI_Turret " yields
        // KI_TURRET. An unknown id gives null.
        String clean = id.trim().toLowerCase(Locale.ROOT);
        for (MachineType t : VALUES) {
            if (t.id.equals(clean)) {
                return t;
            }
        }
        return null;
    }

    @Nullable
    public static MachineType byOrdinal(int ordinal) {
        // Out-of-range input such as -1 or 6 returns null instead of throwing.
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : null;
    }
}
