package com.evsatec.armor;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Los stats a los que puede aportar una armadura.
 *
 * Son fraccionales (0.25 = +25%).
 */
public enum ArmorStat {

    // Stats de DragonMineZ.
    STR(0.60),   SKP(0.60),   DEF(0.60),
    STM(0.60),   VIT(0.60),   PWR(0.60),
    ENE(0.60),

    /** Velocidad andando. */
    SPEED(0.25),
    /** Velocidad de ataque. */
    ATTACK_SPEED(0.30),
    /** Resistencia a knockback. */
    KNOCKBACK(0.60),
    /** % de golpe crítico. */
    CRIT(0.25),
    /** % de esquivar. */
    DODGE(0.15),
    /** Robo de vida. */
    LIFESTEAL(0.10),
    /** Daño adicional contra rivales con poca vida. */
    BERSERK(0.50),
    /** Regeneración de salud. */
    HP_REGEN(1.00),
    /** Regeneración de ki. */
    KI_REGEN(1.00),
    /** Regeneración de stamina. */
    STM_REGEN(1.00),
    /** Minería. */
    MINING(1.00),
    /** Carga de ki. */
    KI_CHARGE(1.00),
    /** Resistencia al aturdimiento. */
    STUN_RESIST(0.60),
    /** Disminución de daño. */
    ABSORB(0.40);

    /**
     * Cached once. all() hands out clones so that callers can't reorder or overwrite this array.
     */
    private static final ArmorStat[] VALUES = values();

    /** Suelo de la suma de bonos. */
    public static final double MIN_TOTAL = -0.50;

    private final double defaultCap;

    ArmorStat(double defaultCap) {
        this.defaultCap = defaultCap;
    }

    /** El bono máximo por defecto. */
    public double defaultCap() {
        return defaultCap;
    }

    /** Es un stat de DMZ (STR..ENE). */
    public boolean isDmzStat() {
        // This relies on declaration order: STR through ENE must stay first. A constant declared
        // before ENE would count as a DMZ stat.
        return ordinal() <= ENE.ordinal();
    }

    /** Clave del stat; de ella derivan las claves de traducción. */
    public String key() {
        // Derived from the constant name, so renaming a constant changes its lang keys and the
        // text parse() accepts.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Clave de traducción del nombre del stat. */
    public String langKey() {
        return "evsatec.armor.stat." + key();
    }

    /** Nombre legible del stat. */
    public MutableComponent displayName() {
        return Component.m_237115_(langKey());
    }

    /** Porcentaje con signo seguido del nombre del stat. */
    public MutableComponent line(double value) {
        return Component.m_237110_("evsatec.armor.line", new Object[]{percent(value), displayName()});
    }

    /** Parsea `"crit"` / `"speed"` / etc. → {@link ArmorStat} o null. Sin distinguir mayúsculas. */
    public static @Nullable ArmorStat parse(@Nullable String text) {
        if (text == null) return null;
        String t = text.trim().toUpperCase(Locale.ROOT);
        // Input is trimmed and upper-cased before matching, so " crit " gives CRIT. Unknown text
        // gives null.
        for (ArmorStat s : VALUES) if (s.name().equals(t)) return s;
        return null;
    }

    /** Copia del array de valores. */
    public static ArmorStat[] all() {
        return VALUES.clone();
    }

    /** 0.25 → "+25%", -0.2 → "-20%". */
    public static String percent(double value) {
        // Rounds to one decimal place: 0.1234 becomes 123.4 and then 12.3, while 0.25 becomes 25.0
        // and prints as "25".
        double p = Math.round(value * 1000.0) / 10.0; // un decimal
        String num;
        if (Math.abs(p - Math.rint(p)) < 1.0e-9) {
            num = String.valueOf((long) Math.rint(Math.abs(p)));
        } else {
            num = String.format(Locale.ROOT, "%.1f", Math.abs(p));
        }
        // The sign comes from the unrounded value, so 0 prints as "+0%".
        return (value < 0 ? "-" : "+") + num + "%";
    }
}
