package com.evsatec.util;

import java.util.Locale;

/**
 * Formatting for player-facing numbers.
 */
public final class Numbers {

    private Numbers() {}

    /** Abbreviate by thousands, millions, billions, trillions or quadrillions; below 10 000 the rounded value. */
    public static String compact(double value) {
        double abs = Math.abs(value);
        if (abs >= 1_000_000_000_000_000.0)
            return String.format(Locale.ROOT, "%.1fQ", value / 1_000_000_000_000_000.0);
        if (abs >= 1_000_000_000_000.0)
            return String.format(Locale.ROOT, "%.1fT", value / 1_000_000_000_000.0);
        if (abs >= 1_000_000_000.0)
            return String.format(Locale.ROOT, "%.1fB", value / 1_000_000_000.0);
        if (abs >= 1_000_000.0)
            return String.format(Locale.ROOT, "%.1fM", value / 1_000_000.0);
        if (abs >= 10_000.0)
            return String.format(Locale.ROOT, "%.1fk", value / 1_000.0);
        return String.valueOf(Math.round(value));
    }

    /** Full rounded value below 9.0E18, else {@link #compact}. */
    public static String full(double value) {
        if (value >= 9.0E18)
            return compact(value);
        return String.format(Locale.ROOT, "%,d", Math.round(value));
    }
}
