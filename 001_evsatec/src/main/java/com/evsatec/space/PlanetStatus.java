package com.evsatec.space;

import java.util.Locale;

/**
 * Life status of a planet (see {@link PlanetInfo}).
 */
public enum PlanetStatus {

    /** The planet exists as usual. */
    ALIVE,
    /** The planet was destroyed. */
    DESTROYED,
    /** The planet was conquered. */
    CONQUERED;

    /** Translation key of the status. */
    public String translationKey() {
        // Derived from the constant name, so CONQUERED gives "evsatec.space.status.conquered".
        return "evsatec.space.status." + name().toLowerCase(Locale.ROOT);
    }
}
