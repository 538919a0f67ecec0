package com.evsatec.hub;

import java.util.List;

/** The hub's fixed section ids; star numbers follow their order in {@link #ALL}. */
public final class HubSections {

    public static final String PROFILE = "profile";
    public static final String BASE = "base";
    public static final String GUILD = "guild";
    public static final String UNIVERSE = "universe";
    public static final String MISSIONS = "missions";
    public static final String ARENA = "arena";
    public static final String DUNGEONS = "dungeons";

    /** All sections in display order. */
    public static final List<String> ALL =
            List.of(PROFILE, BASE, GUILD, UNIVERSE, MISSIONS, ARENA, DUNGEONS);

    private HubSections() {}

    /** One-based star number for a section, matching {@link #ALL}'s order; 0 if unknown. */
    public static int star(String id) {
        // indexOf gives -1 for an unknown id, hence 0; e.g. "guild" gives 3. Inserting into ALL
        // renumbers every later section.
        return ALL.indexOf(id) + 1;
    }
}
