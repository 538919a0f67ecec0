// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.gui.character;

import com.dragonminez.common.stats.StatsData;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The host's skills menu: each skill and its level. */
public class SkillsMenuScreen extends DMZInfoScreen {
    public SkillsMenuScreen() {
        super(Component.m_237115_("gui.dragonminez.skills"));
    }

    @Override
    protected List<Component> lines() {
        List<Component> out = new ArrayList<>();
        StatsData d = stats();
        if (d == null) return out;
        for (Map.Entry<String, Integer> e : new TreeMap<>(d.getSkills().getSkillLevels()).entrySet()) {
            out.add(Component.m_237113_(e.getKey() + ": " + e.getValue()));
        }
        return out;
    }
}
