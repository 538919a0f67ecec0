/*
 * Lists the racial abilities, each with an id, two colors and a toggle flag. The declaration order
 * doubles as the network and save index, so inserting or reordering constants changes what stored
 * or sent bytes mean. index and byIndex convert to and from that position, and byId resolves typed
 * text. The key methods build translation keys from the id, e.g. ZENKAI gives
 * "evsatec.racial.zenkai.name".
 */
package com.evsatec.racial;

import java.util.Locale;

/**
 * Registrierte Rasseneigenschaften. Reihenfolge = Netz-/Save-Index.
 */
public enum RacialAbility {
    NONE         ("none",             0x9A9A9A, 0x5A5A5A, false),
    ZENKAI       ("zenkai",           0xFF3A1E, 0xFFC040, false),
    BIO_ZENKAI   ("bio_zenkai",       0x3CFF6E, 0xC8FF4A, false),
    MAJIN_NAP    ("majin_nap",        0xFF8AD8, 0xFFE0F4, false),
    SHENLONG     ("shenlong_blessing",0xFFD040, 0xFFF6B0, false),
    FULL_POWER   ("full_power",       0xFF2030, 0x8A0A2A, true),
    HUMAN_SPIRIT ("human_spirit",     0xFFF2D0, 0xFFC24A, false);

    /**
     * Cached once so byIndex and byId do not copy a fresh array from values() on each call.
     */
    private static final RacialAbility[] VALUES = values();

    public final String id;
    /** Hauptfarbton. */
    public final int color;
    /** Zweiter Farbton. */
    public final int color2;
    /** true = Zustand kann ein- und ausgeschaltet werden. */
    public final boolean toggle;

    RacialAbility(String id, int color, int color2, boolean toggle) {
        this.id = id;
        this.color = color;
        this.color2 = color2;
        this.toggle = toggle;
    }

    public String nameKey() { return "evsatec.racial." + id + ".name"; }
    public String descKey() { return "evsatec.racial." + id + ".desc"; }
    public String titleKey() { return "evsatec.racial." + id + ".title"; }
    public String subtitleKey() { return "evsatec.racial." + id + ".subtitle"; }

    /** Zenkai-Varianten. */
    public boolean isZenkai() {
        return this == ZENKAI || this == BIO_ZENKAI;
    }

    /** Icon-Atlas-Index; NONE hat kein Icon (-1). */
    public int iconIndex() {
        // Shifts by one because NONE has ordinal 0: ZENKAI gets 0, HUMAN_SPIRIT gets 5 and NONE
        // gets -1.
        return ordinal() - 1;
    }

    public byte index() {
        // Ordinals run 0 to 6, so the byte cast never overflows.
        return (byte) ordinal();
    }

    public static RacialAbility byIndex(int i) {
        // Out-of-range values, such as a negative byte or 7, fall back to NONE instead of
        // throwing.
        return i >= 0 && i < VALUES.length ? VALUES[i] : NONE;
    }

    /** Nachschlagen per Id oder Kurzform; unbekannt = NONE. */
    public static RacialAbility byId(String name) {
        if (name == null) return NONE;
        // Trimmed and lowercased with the root locale, so "  Zenkai " matches "zenkai" whatever
        // the system locale is.
        String key = name.trim().toLowerCase(Locale.ROOT);
        for (RacialAbility a : VALUES) {
            if (a.id.equals(key)) return a;
        }
        // Aliases are tried only after no exact id matched; e.g. "full" gives FULL_POWER and
        // "shenlong" gives SHENLONG, whose id is "shenlong_blessing". ZENKAI has no alias.
        return switch (key) {
            case "nap", "siesta" -> MAJIN_NAP;
            case "shenlong", "blessing" -> SHENLONG;
            case "100", "fullpower", "full" -> FULL_POWER;
            case "human", "spirit" -> HUMAN_SPIRIT;
            case "bio", "cells" -> BIO_ZENKAI;
            default -> NONE;
        };
    }
}
