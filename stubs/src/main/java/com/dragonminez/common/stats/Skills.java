// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.stats;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Skill levels by name (form groups count as skills: "superforms", "ultrainstinct", ...). */
public class Skills {
    private final Map<String, Integer> levels = new HashMap<>();

    public int getSkillLevel(String skill) {
        return skill == null ? 0 : levels.getOrDefault(skill.toLowerCase(Locale.ROOT), 0);
    }

    /** Every skill with its level. */
    public Map<String, Integer> getSkillLevels() {
        return Map.copyOf(levels);
    }

    void copyFrom(Skills o) {
        levels.clear();
        levels.putAll(o.levels);
    }
}
