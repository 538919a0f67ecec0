// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.stats.character;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Mastery gained in each form, keyed by group and form. */
public class FormMasteries {
    private final Map<String, Double> mastery = new HashMap<>();

    private static String key(String group, String form) {
        return (group == null ? "" : group.toLowerCase(Locale.ROOT)) + "." + (form == null ? "" : form.toLowerCase(Locale.ROOT));
    }

    public double getMastery(String group, String form) {
        return mastery.getOrDefault(key(group, form), 0.0);
    }

    void copyFrom(FormMasteries o) {
        mastery.clear();
        mastery.putAll(o.mastery);
    }
}
