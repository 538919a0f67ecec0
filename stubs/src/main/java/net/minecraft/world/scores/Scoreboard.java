// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;

/** Objectives, scores by owner and teams, kept in maps. */
public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Map<Objective, Score>> playerScores = new LinkedHashMap<>();
    private final Objective[] displayObjectives = new Objective[19];
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    /**
     * Never filled in this stub, so this gives an empty list; the game also breaks score ties by
     * owner name.
     */
    public Collection<Score> m_83498_(Objective objective) {
        List<Score> out = new ArrayList<>();
        for (Map<Objective, Score> m : playerScores.values()) {
            Score s = m.get(objective);
            if (s != null) out.add(s);
        }
        out.sort((a, b) -> Integer.compare(a.m_83400_(), b.m_83400_()));
        return out;
    }

    @Nullable public Objective m_83416_(int slot) { return slot >= 0 && slot < displayObjectives.length ? displayObjectives[slot] : null; }

    @Nullable public PlayerTeam m_83500_(String player) { return teamsByPlayer.get(player); }
}
