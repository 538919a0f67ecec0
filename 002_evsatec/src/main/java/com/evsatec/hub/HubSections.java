package com.evsatec.hub;

import java.util.List;

/**
 * The hub's section ids. The main sections form a straight chain in unlock order:
 * Profile → Base → Guild → Universe → Missions → Arena → Dungeons.
 */
public final class HubSections {

    public static final String PROFILE = "profile";
    public static final String BASE = "base";
    public static final String GUILD = "guild";
    public static final String UNIVERSE = "universe";
    public static final String MISSIONS = "missions";
    public static final String ARENA = "arena";
    public static final String DUNGEONS = "dungeons";

    /** In unlock order, which for a straight chain is also display order. */
    public static final List<String> ALL = List.of(
            PROFILE, BASE, GUILD, UNIVERSE, MISSIONS, ARENA, DUNGEONS);

    /** Extra sections outside the unlock chain. */
    public static final String REWARDS = "rewards";
    public static final String TRADE = "trade";
    public static final String GEAR = "gear";
    public static final String SOCIAL = "social";

    public static final List<String> EXTRAS = List.of(REWARDS, TRADE, GEAR, SOCIAL);

    private HubSections() {
    }

    /** The Star that opens {@code id} — 1 for Profile through 7 for Dungeons, 0 for any other id. */
    public static int star(String id) {
        // indexOf gives -1 for an id outside ALL, so REWARDS, TRADE, GEAR, SOCIAL and unknown ids
        // map to 0. The Star is position plus one: ARENA at index 5 gives Star 6. Reordering ALL
        // renumbers every Star.
        return ALL.indexOf(id) + 1;
    }
}
