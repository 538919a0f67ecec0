/*
 * Holds a fixed table of armor sets, each naming a default tier and a theme, and turns them into
 * ArmorBonus values. Themes map stats to weights for three bonus levels. compute multiplies each
 * weight by one of the tier's three default fractions, rounds to four decimals and drops zeros.
 * defaultBonus ties these together: it resolves a set's theme with a fallback, reads its clamped
 * tier row and caches the result under a key built from the set's fields. The tables are built
 * once by static initializers in declaration order and are read-only afterwards; only the
 * concurrent cache grows.
 */
package com.evsatec.armor;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Catalog of armor sets with their seed theme ({@link Theme}) and default
 * tier. Themes carry stat weights (1.0 = full tier value) that are scaled by
 * the per-tier default values ({@link #compute}).
 */
public final class ArmorCatalog {

    /**
     * id is the lookup key in BY_ID. tier is clamped to 1..5 only when default fractions are read.
     * theme is resolved through theme(String), so an unknown theme id quietly uses the fallback.
     */
    public record Entry(String id, int tier, String theme) {}

    /**
     * scale turns each weight map into a bonus map by multiplication. A weight of 1.0 yields the
     * tier fraction itself and 0.5 yields half of it. Negative weights give negative bonuses, as
     * with piccolo's SPEED.
     */
    public record Theme(String id, int color,
                        Map<ArmorStat, Double> piece,
                        @Nullable Map<ArmorStat, Double> two,
                        Map<ArmorStat, Double> full) {
        /** 2pc weights; falls back to the piece weights when absent. */
        public Map<ArmorStat, Double> twoOrPiece() { return two != null ? two : piece; }

        /**
         * Returns the raw component, which is null for every theme built in buildThemes; callers
         * that need a map should use twoOrPiece.
         */
        @Nullable
        public Map<ArmorStat, Double> two() { return two; }
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private ArmorCatalog() {}

    /** Theme used for unknown or missing theme ids. */
    public static final String FALLBACK_THEME = "martial_artist";
    /** Default set-bonus tier. */
    public static final int DEFAULT_TIER = 2;

    /** Per-tier default set-bonus fractions: {piece, 2pc, full}. */
    private static final double[][] TIER_DEFAULTS = {
            {0.02, 0.03, 0.08},
            {0.025, 0.04, 0.10},
            {0.03, 0.05, 0.13},
            {0.035, 0.06, 0.16},
            {0.04, 0.07, 0.20}
    };

    /** All runtime sets: id, default tier, seed theme. */
    private static final List<Entry> SETS = List.of(
            new Entry("a13", 3, "android"),
            new Entry("a14", 3, "android"),
            new Entry("a16", 3, "android"),
            new Entry("a17", 3, "android"),
            new Entry("a17_super", 4, "android"),
            new Entry("a18", 3, "android"),
            new Entry("a18_cell", 3, "android"),
            new Entry("a18_kame", 2, "android"),
            new Entry("a18_tournament", 2, "android"),
            new Entry("a20", 3, "gero"),
            new Entry("age1000", 2, "capsule_corp"),
            new Entry("bardock_dbz", 3, "saiyan_warrior"),
            new Entry("bardock_super", 3, "saiyan_warrior"),
            new Entry("beerus", 5, "destroyer"),
            new Entry("blackgoku", 4, "goku_black"),
            new Entry("broly_super", 4, "legendary_saiyan"),
            new Entry("broly_z", 4, "legendary_saiyan"),
            new Entry("capsule_corp", 1, "capsule_corp"),
            new Entry("caulifla", 3, "u6_saiyan"),
            new Entry("chaoz", 2, "crane"),
            new Entry("cooler_soldier", 2, "frieza_force"),
            new Entry("demon_gi_blue", 3, "gohan"),
            new Entry("dragon_clan", 2, "namekian_healer"),
            new Entry("evil_buu", 3, "majin"),
            new Entry("fighter", 2, "martial_artist"),
            new Entry("fusion_zamasu", 5, "zamasu"),
            new Entry("future_gohan", 3, "gohan"),
            new Entry("gamma1", 3, "gamma"),
            new Entry("gamma2", 3, "gamma"),
            new Entry("gas", 4, "heeter"),
            new Entry("gero", 3, "gero"),
            new Entry("gine", 2, "saiyan_warrior"),
            new Entry("gogeta", 4, "fusion"),
            new Entry("gohan_super", 3, "gohan"),
            new Entry("goku", 3, "goku"),
            new Entry("goku_gt", 3, "goku"),
            new Entry("goku_kid", 2, "saiyan_kid"),
            new Entry("goku_super", 3, "goku"),
            new Entry("goku_whis", 4, "goku"),
            new Entry("goten", 2, "saiyan_kid"),
            new Entry("goten_super", 1, "civilian"),
            new Entry("granola", 4, "cerealian"),
            new Entry("great_saiyaman_2", 2, "hero"),
            new Entry("great_saiyaman", 2, "hero"),
            new Entry("hit", 4, "hit"),
            new Entry("invencible", 3, "crossover"),
            new Entry("invencible_blue", 3, "crossover"),
            new Entry("kale", 3, "legendary_saiyan"),
            new Entry("kefla", 4, "fusion"),
            new Entry("kibito", 3, "kaioshin"),
            new Entry("king_vegeta", 3, "saiyan_royal"),
            new Entry("majin21", 4, "majin_evil"),
            new Entry("majin_buu", 3, "majin"),
            new Entry("mighty_majin", 2, "majin"),
            new Entry("mystic", 2, "mystic"),
            new Entry("naruke", 2, "crossover"),
            new Entry("orange_high", 1, "civilian"),
            new Entry("piccolo", 3, "piccolo"),
            new Entry("pride_troops", 3, "pride_troopers"),
            new Entry("raditz", 3, "saiyan_warrior"),
            new Entry("shin", 5, "kaioshin"),
            new Entry("slug", 3, "namekian_warrior"),
            new Entry("strongest", 3, "crossover"),
            new Entry("subaru_natsuki_arc6", 2, "crossover"),
            new Entry("subaru_natsuki", 2, "crossover"),
            new Entry("super_buu", 4, "majin_evil"),
            new Entry("thragg", 3, "crossover"),
            new Entry("gilgamesh", 3, "crossover"),
            new Entry("tien", 2, "crane"),
            new Entry("trunks_kid", 2, "saiyan_kid"),
            new Entry("trunks_super", 3, "trunks"),
            new Entry("trunks_z", 3, "trunks"),
            new Entry("turles", 3, "saiyan_warrior"),
            new Entry("vegeta_buu", 3, "vegeta"),
            new Entry("vegeta_gt", 3, "vegeta"),
            new Entry("vegeta_namek", 3, "vegeta"),
            new Entry("vegeta_saiyan", 3, "vegeta"),
            new Entry("vegeta_super", 3, "vegeta"),
            new Entry("vegeta_whis", 4, "vegeta"),
            new Entry("vegeta_z", 3, "vegeta"),
            new Entry("vegetto", 4, "fusion"),
            new Entry("vergil", 3, "crossover"),
            new Entry("videl", 2, "martial_artist"),
            new Entry("warrior_clan", 2, "namekian_warrior"),
            new Entry("whis", 5, "angel"),
            new Entry("wonder_majin", 2, "mystic"),
            new Entry("xeno_goku", 4, "time_patrol"),
            new Entry("xeno_goku_patreon", 4, "time_patrol"),
            new Entry("yardrat", 3, "yardrat"),
            new Entry("zamasu", 5, "zamasu")
    );

    /**
     * Built once when the class loads. The insertion order from buildThemes is kept, so themes()
     * iterates in that order.
     */
    private static final Map<String, Theme> THEMES = buildThemes();
    /**
     * SETS is assigned above this line, so buildIndex can read it here. If BY_ID were declared
     * before SETS, buildIndex would iterate a null list and class initialization would fail.
     */
    private static final Map<String, Entry> BY_ID = buildIndex();
    /** Memoized default bonuses keyed by set id, piece count, tier and theme. */
    private static final Map<String, ArmorBonus> DEFAULTS = new ConcurrentHashMap<>();

    /**
     * Each theme(...) call here passes null for the 2pc map, so every theme takes its 2pc bonus
     * from its piece weights. Registering the same id twice would replace the earlier theme.
     */
    private static Map<String, Theme> buildThemes() {
        Map<String, Theme> m = new LinkedHashMap<>();
        // With tier 3 defaults {0.03, 0.05, 0.13}, goku's piece STR weight 0.5 scales to 0.015 and
        // its full STM weight 1.0 scales to 0.13.
        theme(m, "goku", 0xFF8C1A, w(ArmorStat.STR, .5, ArmorStat.STM, .5),
                null, w(ArmorStat.STR, .6, ArmorStat.DEF, .4,
                        ArmorStat.STM, 1.0, ArmorStat.PWR, .6, ArmorStat.STM_REGEN, .8));
        theme(m, "vegeta", 0x3A6DFF, w(ArmorStat.STR, 1.0), null,
                w(ArmorStat.STR, 1.0, ArmorStat.PWR, .6));
        theme(m, "gohan", 0x8E5CFF, w(ArmorStat.PWR, 1.0), null,
                w(ArmorStat.SKP, .3, ArmorStat.PWR, 1.0, ArmorStat.ENE, .6));
        // The negative SPEED weights survive scaling: at tier 3 the piece value is -0.1 × 0.03 =
        // -0.003 and the full value is -0.2 × 0.13 = -0.026.
        theme(m, "piccolo", 0x46C35A, w(ArmorStat.DEF, 1.0, ArmorStat.SPEED, -.1), null,
                w(ArmorStat.DEF, 1.0, ArmorStat.VIT, .5,
                        ArmorStat.SPEED, -.2, ArmorStat.HP_REGEN, 1.5));
        theme(m, "trunks", 0xB388FF, w(ArmorStat.STR, .4, ArmorStat.ATTACK_SPEED, .6), null,
                w(ArmorStat.STR, .6, ArmorStat.SKP, .4,
                        ArmorStat.SPEED, .5, ArmorStat.ATTACK_SPEED, .8));
        theme(m, "saiyan_kid", 0xFFD23F, w(ArmorStat.STM, .6, ArmorStat.SPEED, .3), null,
                w(ArmorStat.STR, .4, ArmorStat.STM, .8,
                        ArmorStat.SPEED, .5, ArmorStat.STM_REGEN, .8));
        theme(m, "saiyan_warrior", 0xD84343, w(ArmorStat.STR, .6, ArmorStat.VIT, .6), null,
                w(ArmorStat.STR, 1.0, ArmorStat.VIT, .8));
        theme(m, "saiyan_royal", 0x2E86DE, w(ArmorStat.STR, .6, ArmorStat.DEF, .5), null,
                w(ArmorStat.STR, .8, ArmorStat.DEF, .8, ArmorStat.VIT, .8));
        theme(m, "legendary_saiyan", 0x2ECC71, w(ArmorStat.STR, .6, ArmorStat.VIT, .6), null,
                w(ArmorStat.STR, 1.0, ArmorStat.VIT, .8, ArmorStat.BERSERK, 1.5));
        theme(m, "u6_saiyan", 0xFF4FA3, w(ArmorStat.SKP, .6, ArmorStat.SPEED, .3), null,
                w(ArmorStat.SKP, 1.0, ArmorStat.SPEED, .5, ArmorStat.ATTACK_SPEED, .6));
        theme(m, "fusion", 0x00E5FF, w(ArmorStat.STR, .4, ArmorStat.DEF, .3, ArmorStat.PWR, .4), null,
                w(ArmorStat.STR, .7, ArmorStat.SKP, .5, ArmorStat.DEF, .5,
                        ArmorStat.VIT, .5, ArmorStat.PWR, .7));
        theme(m, "frieza_force", 0xB06CFF, w(ArmorStat.PWR, .8, ArmorStat.ENE, .4), null,
                w(ArmorStat.PWR, 1.0, ArmorStat.ENE, .6, ArmorStat.KI_REGEN, .8));
        theme(m, "android", 0x4FC3F7, w(ArmorStat.STM, .5, ArmorStat.ENE, .5), null,
                w(ArmorStat.STM, .6, ArmorStat.ENE, .6,
                        ArmorStat.KI_REGEN, 1.5, ArmorStat.STM_REGEN, 1.5));
        theme(m, "gero", 0xFF8A3D, w(ArmorStat.PWR, .4, ArmorStat.ENE, .6), null,
                w(ArmorStat.ENE, .8, ArmorStat.LIFESTEAL, .3, ArmorStat.KI_REGEN, 1.0));
        theme(m, "gamma", 0xFF5252, w(ArmorStat.DEF, .5, ArmorStat.PWR, .5), null,
                w(ArmorStat.DEF, .6, ArmorStat.STM, .6, ArmorStat.PWR, .8, ArmorStat.CRIT, .3));
        theme(m, "majin", 0xFF7FC8, w(ArmorStat.VIT, .6, ArmorStat.HP_REGEN, 1.0), null,
                w(ArmorStat.DEF, .3, ArmorStat.VIT, 1.0, ArmorStat.HP_REGEN, 2.0));
        theme(m, "majin_evil", 0xE0407A, w(ArmorStat.PWR, .6, ArmorStat.HP_REGEN, .8), null,
                w(ArmorStat.PWR, .8, ArmorStat.LIFESTEAL, .3, ArmorStat.HP_REGEN, 1.5));
        theme(m, "hit", 0x9C4DCC, w(ArmorStat.SPEED, .2, ArmorStat.CRIT, .25), null,
                w(ArmorStat.SKP, .6, ArmorStat.CRIT, .4, ArmorStat.DODGE, .5));
        theme(m, "pride_troopers", 0xE53935, w(ArmorStat.DEF, 1.0), null,
                w(ArmorStat.DEF, 1.0, ArmorStat.STM, 1.0, ArmorStat.VIT, .5));
        theme(m, "destroyer", 0xA040C0, w(ArmorStat.STR, .6, ArmorStat.PWR, .6), null,
                w(ArmorStat.STR, .8, ArmorStat.DEF, .5,
                        ArmorStat.PWR, .8, ArmorStat.CRIT, .25));
        theme(m, "angel", 0xB3E5FC,
                w(ArmorStat.DEF, .6, ArmorStat.ENE, .4, ArmorStat.SPEED, .2), null,
                w(ArmorStat.DEF, .6, ArmorStat.ENE, .6, ArmorStat.SPEED, .4,
                        ArmorStat.DODGE, .4, ArmorStat.KI_REGEN, 1.0));
        theme(m, "kaioshin", 0xF06292, w(ArmorStat.ENE, .6, ArmorStat.KI_REGEN, .6), null,
                w(ArmorStat.PWR, .5, ArmorStat.ENE, .8,
                        ArmorStat.HP_REGEN, 1.0, ArmorStat.KI_REGEN, 1.2));
        theme(m, "zamasu", 0x81C784, w(ArmorStat.PWR, .6, ArmorStat.HP_REGEN, .6), null,
                w(ArmorStat.VIT, .6, ArmorStat.PWR, .8, ArmorStat.HP_REGEN, 1.5));
        theme(m, "goku_black", 0xFF4081, w(ArmorStat.STR, .5, ArmorStat.PWR, .5), null,
                w(ArmorStat.STR, .7, ArmorStat.PWR, .9, ArmorStat.CRIT, .3));
        theme(m, "crane", 0x66BB6A, w(ArmorStat.SKP, .6, ArmorStat.PWR, .4), null,
                w(ArmorStat.SKP, .8, ArmorStat.PWR, .6, ArmorStat.CRIT, .3));
        theme(m, "hero", 0xFFA000, w(ArmorStat.PWR, .4, ArmorStat.SPEED, .3), null,
                w(ArmorStat.DEF, .3, ArmorStat.STM, .6,
                        ArmorStat.PWR, .6, ArmorStat.SPEED, .5));
        // Weights above 1.0 push a bonus past the tier fraction: capsule_corp at tier 1 gets full
        // MINING 2.0 × 0.08 = 0.16.
        theme(m, "capsule_corp", 0x42A5F5, w(ArmorStat.MINING, 1.5), null,
                w(ArmorStat.STM, .5, ArmorStat.SPEED, .3, ArmorStat.MINING, 2.0));
        theme(m, "civilian", 0xBDBDBD, w(ArmorStat.STM, .5, ArmorStat.SPEED, .2), null,
                w(ArmorStat.STM, .6, ArmorStat.SPEED, .4, ArmorStat.STM_REGEN, .8));
        theme(m, "martial_artist", 0xFF7043, w(ArmorStat.STR, .4, ArmorStat.STM, .4), null,
                w(ArmorStat.STR, .6, ArmorStat.SKP, .4, ArmorStat.STM, .6));
        theme(m, "namekian_warrior", 0x388E3C, w(ArmorStat.STR, .5, ArmorStat.HP_REGEN, .5), null,
                w(ArmorStat.STR, .8, ArmorStat.VIT, .6, ArmorStat.HP_REGEN, 1.2));
        theme(m, "namekian_healer", 0x9CCC65, w(ArmorStat.ENE, .5, ArmorStat.HP_REGEN, .6), null,
                w(ArmorStat.ENE, .6, ArmorStat.HP_REGEN, 1.5, ArmorStat.KI_REGEN, 1.0));
        theme(m, "mystic", 0x7E57C2, w(ArmorStat.PWR, .6, ArmorStat.ENE, .4), null,
                w(ArmorStat.PWR, .8, ArmorStat.ENE, .6, ArmorStat.KI_REGEN, .8));
        theme(m, "yardrat", 0xFFCA28, w(ArmorStat.ENE, .4, ArmorStat.SPEED, .4), null,
                w(ArmorStat.SPEED, .6, ArmorStat.DODGE, .3, ArmorStat.KI_REGEN, .8));
        theme(m, "time_patrol", 0xFF6F00,
                w(ArmorStat.STR, .4, ArmorStat.PWR, .4, ArmorStat.SPEED, .2), null,
                w(ArmorStat.STR, .6, ArmorStat.STM, .6, ArmorStat.PWR, .6, ArmorStat.SPEED, .4));
        theme(m, "cerealian", 0xAB47BC, w(ArmorStat.PWR, .5, ArmorStat.CRIT, .3), null,
                w(ArmorStat.PWR, .8, ArmorStat.ENE, .4, ArmorStat.CRIT, .5));
        theme(m, "heeter", 0x7C4DFF, w(ArmorStat.STR, .6, ArmorStat.DEF, .4), null,
                w(ArmorStat.STR, .8, ArmorStat.SKP, .6, ArmorStat.DEF, .6));
        theme(m, "crossover", 0xE0E0E0, w(ArmorStat.STR, .3, ArmorStat.STM, .4), null,
                w(ArmorStat.STR, .4, ArmorStat.STM, .5, ArmorStat.PWR, .4, ArmorStat.SPEED, .2));
        // Wrapping the filled map makes later puts throw, so the theme table stays fixed after
        // class initialization.
        return Collections.unmodifiableMap(m);
    }

    private static void theme(Map<String, Theme> m, String id, int color, Map<ArmorStat, Double> piece,
                              @Nullable Map<ArmorStat, Double> two, Map<ArmorStat, Double> full) {
        // Stores the theme under its own id, so the map key and Theme.id always agree.
        m.put(id, new Theme(id, color, piece, two, full));
    }

    /**
     * Reads alternating stat and number arguments. Any Number is accepted, so an int such as 1
     * becomes 1.0.
     */
    private static Map<ArmorStat, Double> w(Object... kv) {
        // EnumMap keeps entries in ArmorStat declaration order, so the argument order has no
        // effect on iteration order here or in scale.
        EnumMap<ArmorStat, Double> m = new EnumMap<>(ArmorStat.class);
        // The i + 1 bound ignores a trailing unpaired argument instead of reading past the array.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            // A key that is not an ArmorStat, or a value that is not a Number, throws
            // ClassCastException during class initialization. A repeated stat keeps its last
            // value.
            m.put((ArmorStat) kv[i], ((Number) kv[i + 1]).doubleValue());
        }
        return Collections.unmodifiableMap(m);
    }

    private static Map<String, Entry> buildIndex() {
        Map<String, Entry> m = new LinkedHashMap<>();
        for (Entry e : SETS) {
            // If two entries share an id, the later one replaces the earlier value, while the key
            // keeps its first position.
            m.put(e.id(), e);
        }
        return Collections.unmodifiableMap(m);
    }

    /**
     * Returns the List.of list itself, which rejects modification.
     */
    public static List<Entry> entries() { return SETS; }

    /**
     * Returns null when no set has this id; unlike theme(String), there is no fallback.
     */
    @Nullable
    public static Entry entry(String id) { return BY_ID.get(id); }

    /**
     * Returns the unmodifiable map itself, keyed by theme id.
     */
    public static Map<String, Theme> themes() { return THEMES; }

    /** Theme by id; unknown → {@link #FALLBACK_THEME}. */
    public static Theme theme(@Nullable String id) {
        // The null check avoids looking up a null key.
        Theme t = id == null ? null : THEMES.get(id);
        // FALLBACK_THEME is registered in buildThemes, so this returns a theme for any input,
        // including null.
        return t != null ? t : THEMES.get(FALLBACK_THEME);
    }

    /**
     * Inherits theme's fallback, so an unknown or null id yields martial_artist's color.
     */
    public static int color(@Nullable String themeId) { return theme(themeId).color(); }

    public static int clampTier(int tier) {
        // Keeps the result a valid row of TIER_DEFAULTS: 0 and negative tiers become 1, and 7
        // becomes 5.
        return Math.max(1, Math.min(5, tier));
    }

    /** Default {piece, 2pc, full} triple for a tier (clamped). */
    public static double[] tierDefaults(int tier) {
        // Subtracting one maps tiers 1..5 to rows 0..4. The clone stops callers from altering the
        // shared row. Example: tier 3 gives {0.03, 0.05, 0.13}.
        return TIER_DEFAULTS[clampTier(tier) - 1].clone();
    }

    /** Rounds to 4 decimals. */
    public static double round(double v) {
        // Math.round rounds half up and returns a long, which the division turns back into a
        // double. For example, 0.123456 becomes 1234.56, then 1235, then 0.1235.
        return Math.round(v * 10000d) / 10000d;
    }

    /** theme × tier value, zeros dropped. */
    public static Map<ArmorStat, Double> scale(Map<ArmorStat, Double> weights, double value) {
        // The result is a plain EnumMap that the caller may modify, unlike the theme weight maps.
        EnumMap<ArmorStat, Double> out = new EnumMap<>(ArmorStat.class);
        for (Map.Entry<ArmorStat, Double> e : weights.entrySet()) {
            double v = round(e.getValue() * value);
            // Rounding works in steps of 0.0001, so this threshold drops only products that round
            // to zero: zero weights, a zero value, or products smaller than about 0.00005.
            // Negative results are kept.
            if (Math.abs(v) >= 1e-6) out.put(e.getKey(), v);
        }
        return out;
    }

    /** Computes a bonus from a tier triple and a theme. */
    public static ArmorBonus compute(boolean enabled, int pieces, double[] tierValues, Theme theme) {
        // tierValues must hold at least three elements, read as {piece, 2pc, full}; a shorter
        // array throws ArrayIndexOutOfBoundsException.
        Map<ArmorStat, Double> piece = scale(theme.piece(), tierValues[0]);
        // The 2pc map is filled only for sets of four or more pieces; smaller sets get an empty
        // immutable map. Example: goku at tier 3 with four pieces gets STR 0.5 × 0.05 = 0.025 and
        // STM 0.025.
        Map<ArmorStat, Double> two = pieces >= 4 ? scale(theme.twoOrPiece(), tierValues[1]) : Map.of();
        // The piece and full maps are computed for every piece count, including zero. Goku's full
        // weights at tier 3 give STM 0.13, STR and PWR 0.078, DEF 0.052 and STM_REGEN 0.104.
        Map<ArmorStat, Double> full = scale(theme.full(), tierValues[2]);
        // enabled is passed through unchanged; defaultBonus always sets it to true.
        return new ArmorBonus(enabled, piece, two, full);
    }

    /** Default bonus for a set from its tier and theme, memoized. */
    public static ArmorBonus defaultBonus(ArmorSets.ArmorSet set) {
        // The key includes every set field that compute reads. A set whose piece count, tier or
        // theme changes therefore gets a new cache entry rather than a stale one. A null theme
        // prints as null in the key and resolves to the fallback theme.
        String key = set.id() + "/" + set.pieces().size() + "/" + set.tier() + "/" + set.theme();
        // ConcurrentHashMap.computeIfAbsent runs compute at most once per key, even under
        // concurrent calls. Every caller with the same key gets the same ArmorBonus instance, and
        // entries are never removed.
        return DEFAULTS.computeIfAbsent(key, k -> compute(true,
                set.pieces().size(), tierDefaults(set.tier()), theme(set.theme())));
    }
}
