// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.util;

import java.util.Locale;
import java.util.Set;

/** Where race skins come from: the host's own races ship their textures, added races bring theirs. */
public final class SkinGathererProvider {
    private static final Set<String> BUILT_IN = Set.of("human", "saiyan", "namekian", "frostdemon", "bioandroid", "majin");

    private SkinGathererProvider() {
    }

    public static boolean isBuiltInRace(String race) {
        return race != null && BUILT_IN.contains(race.toLowerCase(Locale.ROOT));
    }
}
