/*
 * Holds the fixed Guild Works data tables that other code looks up by string id or ordinal: the
 * vitamin and buff enums, the crop, fish and dish records with their lists, the fish behavior
 * codes, the item-stack NBT key names, and the color and translation-key helpers for rarity and
 * quality. The records build registry names and translation keys by joining strings onto a short
 * id. The lookup helpers scan the fixed lists in order and return null for a null or unknown id.
 * Every list is built with List.of.
 */
package com.evsatec.guildworks;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
* The shared, read-only vocabulary of Guild Works: crops, fish, dishes,
* vitamins, buffs, quality, and the item-stack NBT keys. Pure data and
* registry-name strings; no registry instances live here.
*/
public final class GwCatalog {

    private GwCatalog() {
    }

    // --- Vitamins -------------------------------------------------------

    public enum Vitamin {
        /**
         * byOrdinal reads declaration order, so HEALTH is 0 and GUARD is 4. Reordering these
         * changes which vitamin each ordinal maps to.
         */
        HEALTH("health", 0xFFFF6A7A),
        KI("ki", 0xFF7FE0FF),
        STAMINA("stamina", 0xFFFFD54A),
        POWER("power", 0xFFFF7A3D),
        GUARD("guard", 0xFFB0B8FF);

        private final String id;
        private final int color;

        Vitamin(String id, int color) {
            this.id = id;
            this.color = color;
        }

        public String id() {
            return id;
        }

        public int color() {
            return color;
        }

        /**
         * For KI this gives "evsatec.gw.vitamin.ki".
         */
        public String nameKey() {
            return "evsatec.gw.vitamin." + id;
        }

        public static Vitamin byOrdinal(int ordinal) {
            Vitamin[] vs = values();
            // An out-of-range ordinal falls back to HEALTH rather than null, so both -1 and 5 give
            // HEALTH.
            return ordinal >= 0 && ordinal < vs.length ? vs[ordinal] : HEALTH;
        }
    }

    // --- Buffs ----------------------------------------------------------

    public enum Buff {
        /**
         * Each buff names the vitamin it belongs to; TP_BONUS and PROF_XP have none. The last flag
         * is true only for the three INSTANT_ entries.
         */
        HEALTH_REGEN("health_regen", Vitamin.HEALTH, 0xFFFF6A7A, false),
        KI_REGEN("ki_regen", Vitamin.KI, 0xFF7FE0FF, false),
        STAMINA_REGEN("stamina_regen", Vitamin.STAMINA, 0xFFFFD54A, false),
        DAMAGE("damage", Vitamin.POWER, 0xFFFF7A3D, false),
        DEFENSE("defense", Vitamin.GUARD, 0xFFB0B8FF, false),
        TP_BONUS("tp_bonus", null, 0xFFC68CFF, false),
        PROF_XP("prof_xp", null, 0xFF7CFC72, false),
        INSTANT_HEAL("instant_heal", Vitamin.HEALTH, 0xFFFF6A7A, true),
        INSTANT_KI("instant_ki", Vitamin.KI, 0xFF7FE0FF, true),
        INSTANT_STAMINA("instant_stamina", Vitamin.STAMINA, 0xFFFFD54A, true);

        private final String id;
        @Nullable
        private final Vitamin vitamin;
        private final int color;
        private final boolean instant;

        Buff(String id, @Nullable Vitamin vitamin, int color, boolean instant) {
            this.id = id;
            this.vitamin = vitamin;
            this.color = color;
            this.instant = instant;
        }

        public String id() {
            return id;
        }

        /**
         * Null for TP_BONUS and PROF_XP, so callers must handle a buff with no vitamin.
         */
        @Nullable
        public Vitamin vitamin() {
            return vitamin;
        }

        public int color() {
            return color;
        }

        public boolean instant() {
            return instant;
        }

        public String nameKey() {
            return "evsatec.gw.buff." + id;
        }

        @Nullable
        public static Buff byId(@Nullable String id) {
            // Matches the short id such as "ki_regen", not the enum constant name. A null id and
            // an unknown id both give null.
            if (id == null) return null;
            for (Buff b : values()) {
                if (b.id.equals(id)) return b;
            }
            return null;
        }

        @Nullable
        public static Buff byOrdinal(int ordinal) {
            Buff[] bs = values();
            // Unlike Vitamin.byOrdinal, an out-of-range ordinal gives null instead of a default: 9
            // gives INSTANT_STAMINA and 10 gives null.
            return ordinal >= 0 && ordinal < bs.length ? bs[ordinal] : null;
        }
    }

    // --- Crops ----------------------------------------------------------

    /** One crop family. {@code id} pairs the seed item ({@code <id>_seeds}) with
     *  the crop block ({@code <id>_crop}); {@code color} is its tint. */
    public record CropDef(String id, int color) {
        /**
         * For "senzu" this gives "senzu_seeds"; blockId gives "senzu_crop" and nameKey gives
         * "item.evsatec.senzu".
         */
        public String seedId() {
            return id + "_seeds";
        }

        public String blockId() {
            return id + "_crop";
        }

        public String nameKey() {
            return "item.evsatec." + id;
        }
    }

    /** Fish behavior codes. */
    public static final int CALM = 0;
    public static final int DART = 1;
    public static final int SINKER = 2;
    public static final int FLOATER = 3;
    public static final int MIXED = 4;

    // --- Fish -----------------------------------------------------------

    /** One fish: rarity band 0..4, its vitamin family and its behavior code. */
    public record FishDef(String id, int rarity, Vitamin vitamin, int behavior) {
        /**
         * For "ki_minnow" this gives "fish_ki_minnow", and nameKey gives
         * "item.evsatec.fish_ki_minnow".
         */
        public String itemId() {
            return "fish_" + id;
        }

        public String nameKey() {
            return "item.evsatec.fish_" + id;
        }
    }

    // --- Dishes ---------------------------------------------------------

    /** One dish and its tier (0 or 1). */
    public record DishDef(String id, int tier) {
        /**
         * For "herb_tea" this gives "dish_herb_tea", and nameKey gives
         * "item.evsatec.dish_herb_tea".
         */
        public String itemId() {
            return "dish_" + id;
        }

        public String nameKey() {
            return "item.evsatec.dish_" + id;
        }
    }

    /** The six crops: id + tint. */
    public static final List<CropDef> CROPS = List.of(
            new CropDef("healing_herb", 0xFF6BE07A),
            new CropDef("ki_fruit", 0xFF7FE0FF),
            new CropDef("vigor_root", 0xFFFFC14D),
            new CropDef("saiyan_pepper", 0xFFFF4A3D),
            new CropDef("namek_gourd", 0xFF9BEA5A),
            new CropDef("senzu", 0xFF58C76B));

    /** The 8 fish, from rarity band 0 up to 4. */
    public static final List<FishDef> FISH = List.of(
            new FishDef("ki_minnow", 0, Vitamin.KI, CALM),
            new FishDef("namek_trout", 0, Vitamin.HEALTH, CALM),
            new FishDef("saiyan_carp", 1, Vitamin.POWER, DART),
            new FishDef("plasma_eel", 1, Vitamin.STAMINA, SINKER),
            new FishDef("glacier_cod", 2, Vitamin.GUARD, FLOATER),
            new FishDef("dragon_koi", 2, Vitamin.HEALTH, MIXED),
            new FishDef("abyss_angler", 3, Vitamin.POWER, SINKER),
            new FishDef("star_leviathan", 4, Vitamin.KI, MIXED));

    /** The 12 dishes: five tier-0 dishes then seven tier-1 dishes. */
    public static final List<DishDef> DISHES = List.of(
            new DishDef("grilled_fish", 0), new DishDef("herb_tea", 0),
            new DishDef("ki_skewer", 0), new DishDef("vigor_stew", 0),
            new DishDef("revive_tonic", 0), new DishDef("saiyan_curry", 1),
            new DishDef("namek_soup", 1), new DishDef("plasma_ramen", 1),
            new DishDef("dragon_sushi", 1), new DishDef("warrior_feast", 1),
            new DishDef("senzu_pudding", 1), new DishDef("lucky_cookie", 1));

    // --- Item-stack NBT keys -------------------------------------------

    public static final String NBT_QUALITY = "gw_quality";
    /**
     * Like NBT_QUALITY above, these strings are the keys that item-stack data is stored under.
     * Renaming one leaves data already saved under the old key unread.
     */
    public static final String NBT_POTENCY = "gw_potency";
    public static final String NBT_VITAMINS = "gw_vitamins";
    public static final String NBT_SIZE = "gw_size";
    public static final String NBT_EFFECTS = "gw_effects";
    public static final String NBT_MAKER = "gw_maker";

    // --- Lookup helpers -------------------------------------------------

    @Nullable
    public static CropDef crop(@Nullable String id) {
        // Compares against the short crop id, so "senzu" matches while "senzu_seeds" and
        // "senzu_crop" give null. The scan runs in list order over the six entries.
        if (id == null) return null;
        for (CropDef c : CROPS) {
            if (c.id.equals(id)) return c;
        }
        return null;
    }

    @Nullable
    public static FishDef fish(@Nullable String id) {
        // The same scan in list order over the eight FISH entries; the first id that matches wins.
        if (id == null) return null;
        for (FishDef f : FISH) {
            if (f.id.equals(id)) return f;
        }
        return null;
    }

    @Nullable
    public static DishDef dish(@Nullable String id) {
        // Scans the twelve DISHES entries. The id is given without the "dish_" prefix, so
        // "herb_tea" matches but "dish_herb_tea" does not.
        if (id == null) return null;
        for (DishDef d : DISHES) {
            if (d.id.equals(id)) return d;
        }
        return null;
    }

    /** Rarity band color. */
    public static int rarityColor(int rarity) {
        // Rarity 0 and any value outside 1 to 4 share the default tint.
        return switch (rarity) {
            case 1 -> 0xFF7CFC72;
            case 2 -> 0xFF4FA3FF;
            case 3 -> 0xFFC68CFF;
            case 4 -> 0xFFFFB84D;
            default -> 0xFFD8D8E0;
        };
    }

    /** Quality rank tint. */
    public static int qualityColor(int quality) {
        // Quality 0 and any value outside 1 to 3 take the default tint.
        return switch (quality) {
            case 1 -> 0xFF7CFC72;
            case 2 -> 0xFF4FA3FF;
            case 3 -> 0xFFFFB84D;
            default -> 0xFFB8B8C8;
        };
    }

    /** Translation key of a quality rank, clamped to 0..3. */
    public static String qualityKey(int quality) {
        // With the clamp, -2 gives "evsatec.gw.quality.0" and 7 gives "evsatec.gw.quality.3".
        return "evsatec.gw.quality." + Math.max(0, Math.min(3, quality));
    }
}
