// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.hair;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The host's catalogue of preset hairstyles: each preset id has a style per slot (some slots may be missing). */
public final class HairPresets {
    private static final Map<Integer, Map<HairStyleSlot, CustomHair>> PRESETS = new TreeMap<>();
    private static final CustomHair DEFAULT_SSJ3 = new CustomHair(0, HairStyleSlot.SSJ3, "default_ssj3", 14);

    static {
        add(1, "spiky", true);
        add(2, "short", false);
        add(3, "long", false);
        add(4, "mohawk", false);
    }

    private HairPresets() {
    }

    /** A preset with a base style; {@code superSlots} also gives it the SSJ and SSJ2 styles. */
    private static void add(int id, String name, boolean superSlots) {
        Map<HairStyleSlot, CustomHair> slots = new EnumMap<>(HairStyleSlot.class);
        slots.put(HairStyleSlot.BASE, new CustomHair(id, HairStyleSlot.BASE, name, 8));
        if (superSlots) {
            slots.put(HairStyleSlot.SSJ, new CustomHair(id, HairStyleSlot.SSJ, name + "_ssj", 10));
            slots.put(HairStyleSlot.SSJ2, new CustomHair(id, HairStyleSlot.SSJ2, name + "_ssj2", 11));
        }
        PRESETS.put(id, slots);
    }

    /** The preset's style for the slot, or null. */
    public static CustomHair get(int id, HairStyleSlot slot) {
        Map<HairStyleSlot, CustomHair> slots = PRESETS.get(id);
        return slots == null ? null : slots.get(slot);
    }

    public static CustomHair getDefaultSsj3() {
        return DEFAULT_SSJ3;
    }

    /** Every preset id, in order. */
    public static List<Integer> ids() {
        return new ArrayList<>(PRESETS.keySet());
    }
}
