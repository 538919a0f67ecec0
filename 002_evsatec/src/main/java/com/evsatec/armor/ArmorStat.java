package com.evsatec.armor;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * The stats an armor roll can carry, each with its default roll ceiling.
 */
public enum ArmorStat {
    STR(0.60), SKP(0.60), DEF(0.60), STM(0.60), VIT(0.60), PWR(0.60), ENE(0.60),
    SPEED(0.25), ATTACK_SPEED(0.30), KNOCKBACK(0.60),
    CRIT(0.25), DODGE(0.15), LIFESTEAL(0.10), BERSERK(0.50),
    HP_REGEN(5.0), KI_REGEN(5.0), STM_REGEN(5.0),
    MINING(1.0), KI_CHARGE(1.0), STUN_RESIST(0.60), ABSORB(0.40);

    /**
     * Cached once. all() hands out clones, so callers cannot alter this array.
     */
    private static final ArmorStat[] VALUES = values();
    /**
     * The lowest total accepted for a stat (a fraction).
     */
    public static final double MIN_TOTAL = -0.5;
    /**
     * Default ceiling for a rolled stat line.
     */
    private final double defaultCap;

    ArmorStat(double defaultCap) {
        this.defaultCap = defaultCap;
    }

    /**
     * The default roll ceiling for the stat.
     */
    public double defaultCap() {
        return this.defaultCap;
    }

    /**
     * True for the seven DMZ stats (STR through ENE).
     */
    public boolean isDmzStat() {
        // Depends on declaration order: STR through ENE must stay the first seven constants. Rolls
        // are stored by name, so reordering does not break saved data, only this check.
        return ordinal() <= ENE.ordinal();
    }

    /**
     * Lowercase key for translations.
     */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * {@code evsatec.armor.stat.<key>}.
     */
    public String langKey() {
        return "evsatec.armor.stat." + key();
    }

    /**
     * The localized stat name.
     */
    public MutableComponent displayName() {
        return Component.m_237115_(langKey());
    }

    /**
     * "+0.6% <name>" — short tooltip form.
     */
    public MutableComponent line(double value) {
        return Component.m_237110_("evsatec.armor.line", new Object[]{percent(value), displayName()});
    }

    /**
     * Parses a stored stat name back to the enum (null on unknown).
     */
    @Nullable
    public static ArmorStat parse(@Nullable String name) {
        if (name == null) return null;
        // Trimmed and case-insensitive, e.g. " stm " parses to STM.
        String key = name.trim().toUpperCase(Locale.ROOT);
        for (ArmorStat s : VALUES) {
            if (s.name().equals(key)) return s;
        }
        return null;
    }

    /**
     * A copy of all stats.
     */
    public static ArmorStat[] all() {
        return VALUES.clone();
    }

    /**
     * Percentage string with at most 1 decimal and explicit sign: +0.6% / -0.9% / +5%.
     */
    public static String percent(double value) {
        // Scales to percent and rounds to one decimal: 0.006 gives 0.6, 0.05 gives 5.0, and
        // -0.0093 gives -0.9.
        double pct = Math.round(value * 1000.0) / 10.0;
        // The tolerance absorbs floating error, so 5.0 prints as "5" and not "5.0".
        boolean whole = Math.abs(pct - Math.rint(pct)) < 1e-9;
        String num = whole
            ? String.valueOf((long) Math.rint(Math.abs(pct)))
            : String.format(Locale.ROOT, "%.1f", Math.abs(pct));
        // The sign comes from the raw value, not the rounded one, so -0.00001 prints as "-0%".
        return (value < 0 ? "-" : "+") + num + "%";
    }
}
