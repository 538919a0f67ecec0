package com.evsatec.limbs;

import java.util.Locale;

/**
 * Estado de una extremidad, con su color.
 */
public enum LimbStatus {
    HEALTHY(0xF2F2F2),
    HURT(0xF2C94C),
    CRITICAL(0xF2994A),
    BROKEN(0xEB5757),
    SEVERED(0x3A3A44);

    /** Debajo de esto el estado se muestra como herido. */
    public static final float HURT_BELOW = 70f;
    /** Debajo de esto, como crítico. */
    public static final float CRITICAL_BELOW = 35f;

    /**
     * Cached once, since values() builds a new array on each call. This order is the index used by
     * byIndex, legJump and noSprintFrom, so reordering the constants changes what those indices
     * mean.
     */
    public static final LimbStatus[] ALL = values();

    public final int color;

    LimbStatus(int color) {
        this.color = color;
    }

    /** Prioridad: amputado, roto, crítico, herido, sano. */
    public static LimbStatus of(float hp, boolean broken, boolean severed) {
        if (severed) return SEVERED;
        if (broken) return BROKEN;
        // Thresholds are strict: hp 35 is HURT and hp 70 is HEALTHY.
        if (hp < CRITICAL_BELOW) return CRITICAL;
        if (hp < HURT_BELOW) return HURT;
        return HEALTHY;
    }

    /** Roto o amputado: el miembro no sirve. */
    public boolean disabled() {
        return this == BROKEN || this == SEVERED;
    }

    /** Clave de traducción de este estado. */
    public String nameKey() {
        return "evsatec.limbs.status." + name().toLowerCase(Locale.ROOT);
    }

    /** Por ordinal; fuera de rango, {@code HEALTHY}. */
    public static LimbStatus byIndex(int i) {
        // A negative or too-large index falls back to HEALTHY, never an exception.
        return i >= 0 && i < ALL.length ? ALL[i] : HEALTHY;
    }
}
