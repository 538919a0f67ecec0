// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.gui.character;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsData;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

/** The host's saga quest tree: the tracked quest and its state. */
public class QuestTreeScreen extends DMZInfoScreen {
    public QuestTreeScreen() {
        super(Component.m_237115_("gui.dragonminez.quests"));
    }

    @Override
    protected List<Component> lines() {
        List<Component> out = new ArrayList<>();
        StatsData d = stats();
        if (d == null) return out;
        PlayerQuestData q = d.getPlayerQuestData();
        String id = q.getTrackedQuestId();
        if (id == null || id.isBlank()) {
            out.add(Component.m_237115_("gui.dragonminez.quests.none"));
        } else {
            String state = q.isQuestCompleted(id) ? "completed" : q.isQuestAccepted(id) ? "accepted" : "available";
            out.add(Component.m_237113_(id + " (" + state + ")"));
        }
        return out;
    }
}
