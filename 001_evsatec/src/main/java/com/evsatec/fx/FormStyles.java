package com.evsatec.fx;

import java.util.Locale;

/**
 * Shared form-transformation visual vocabulary.
 *
 * Maps a race, form group and form onto one of these matched styles so the
 * transformation and aura effects pick the same particle/shader vocabulary.
 */
public final class FormStyles {
    /** Plain form. */
    public static final byte GENERIC = 0;
    /** Super Saiyan / Super Saiyan Mastered. */
    public static final byte SSJ_FLASH = 1;
    /** SSJ2 / Sekhmet and default Jiren forms. */
    public static final byte SSJ2_BURST = 2;
    /** SSJ3 and Jiren's limite form. */
    public static final byte SSJ3_BURST = 3;
    /** Bright neutral-white ignition (Frost Demon final form). */
    public static final byte WHITE_LIGHT = 4;
    /** Divine ignition (SSJ God, Feline God, Namekian Desatada, Supremo). */
    public static final byte GOD = 5;
    /** Blue-spectrum ignition (SSJ Blue, Android Infinito). */
    public static final byte BLUE = 6;
    /** Golden divine ignition (golden forms, Bendición Divina). */
    public static final byte GOLDEN = 7;
    /** Dark divine ignition (golden black, Cell Max, Feline God destructor). */
    public static final byte BLACK = 8;
    /** Orange divine style (Namekian orange, Jiren's pleno form). */
    public static final byte ORANGE = 9;
    /** Serene rose style (Super Saiyan Rose). */
    public static final byte ROSE = 10;

    private FormStyles() {}

    /** Resolve the style for a form key ({@code race} + concrete {@code form}
     *  + optional {@code group}); an empty form is GENERIC. */
    public static byte of(String race, String group, String form) {
        // A null argument becomes "", so none of the checks below can throw. Locale.ROOT keeps
        // lowering independent of the default locale.
        String r = lower(race), g = lower(group), f = lower(form);
        // Checked before the switch, since an empty form is always GENERIC.
        if (f.isEmpty()) return GENERIC;
        // Exact form names win over any race or group. For example, "supersaiyan" is SSJ_FLASH in
        // every group.
        switch (f) {
            case "supersaiyan2":
            case "sekhmet":
                return SSJ2_BURST;
            case "supersaiyan3":
                return SSJ3_BURST;
            case "supersaiyan":
            case "supersaiyanmastered":
                return SSJ_FLASH;
            case "supersaiyangod":
                return GOD;
            case "supersaiyanblue":
            case "supersaiyanblueevo":
            case "androidinfinito":
                return BLUE;
            case "supersaiyanrose":
                return ROSE;
        }
        // Group checks run in this order, so goldenforms takes precedence over the namekian and
        // later group rules.
        if (g.equals("goldenforms")) return f.equals("black") ? BLACK : GOLDEN;
        if (r.equals("namekian") && f.equals("orange")) return ORANGE;
        if (r.equals("namekian") && f.equals("desatada")) return GOD;
        if (g.equals("bendiciondivina")) return GOLDEN;
        if (g.equals("supremo")) return GOD;
        if (g.equals("cellmax")) return BLACK;
        if (g.equals("felinegod")) return f.equals("destructor") ? BLACK : GOD;
        // Inside jirenforms, any form other than pleno or limite falls to SSJ2_BURST.
        if (g.equals("jirenforms"))
            return f.equals("pleno") ? ORANGE : f.equals("limite") ? SSJ3_BURST : SSJ2_BURST;
        if (r.equals("frostdemon") && f.equals("final")) return WHITE_LIGHT;
        return GENERIC;
    }

    /** Styles that carry an ambient motif around the body. */
    public static boolean hasAmbient(byte style) {
        // The SSJ styles, WHITE_LIGHT and GENERIC have no ambient motif.
        return style == GOD || style == ROSE || style == BLUE
                || style == GOLDEN || style == BLACK || style == ORANGE;
    }

    /** Serene divine styles. */
    public static boolean serene(byte style) {
        // Always a subset of hasAmbient.
        return style == GOD || style == ROSE;
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
