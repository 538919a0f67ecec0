// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private Component displayName;

    public Objective(Scoreboard scoreboard, String name, Component displayName) { this.scoreboard = scoreboard; this.name = name; this.displayName = displayName; }

    public Scoreboard m_83313_() { return scoreboard; }

    public Component m_83322_() { return displayName; }
}
