// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.scores;

public class Score {
    private final Scoreboard scoreboard;
    private final Objective objective;
    private final String owner;
    private int count;

    public Score(Scoreboard scoreboard, Objective objective, String owner) { this.scoreboard = scoreboard; this.objective = objective; this.owner = owner; }

    public int m_83400_() { return count; }

    public String m_83405_() { return owner; }
}
