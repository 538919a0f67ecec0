// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.quest;

import java.util.HashSet;
import java.util.Set;

/** The player's quests: which are accepted, which completed, and the one the HUD tracks. */
public class PlayerQuestData {
    private final Set<String> accepted = new HashSet<>();
    private final Set<String> completed = new HashSet<>();
    private String trackedQuestId;

    public String getTrackedQuestId() { return trackedQuestId; }

    public boolean isQuestAccepted(String id) { return accepted.contains(id); }

    public boolean isQuestCompleted(String id) { return completed.contains(id); }

    public void copyFrom(PlayerQuestData o) {
        accepted.clear();
        accepted.addAll(o.accepted);
        completed.clear();
        completed.addAll(o.completed);
        trackedQuestId = o.trackedQuestId;
    }
}
