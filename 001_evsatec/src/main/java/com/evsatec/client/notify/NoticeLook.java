package com.evsatec.client.notify;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/** Colores e iconos por categoría de aviso y por tipo de evento. Los ítems parseados se cachean. */
public final class NoticeLook {

    /**
     * Keyed by the id actually looked up, so a valid id and its fallback get separate entries. Ids
     * that fail are never stored, so each call looks them up again before reaching the cached
     * fallback.
     */
    private static final Map<String, ItemStack> STACKS = new HashMap<>();

    private NoticeLook() {
    }

    /** Stack de un ítem por id; cae a {@code fallback} y después a papel; nunca devuelve aire. */
    public static ItemStack stack(String id, String fallback) {
        // A null or empty id goes straight to the fallback key.
        String key = id == null || id.isEmpty() ? fallback : id;
        ItemStack s = STACKS.get(key);
        if (s != null) {
            return s;
        }
        Item item = null;
        ResourceLocation rl = ResourceLocation.m_135820_(key);
        if (rl != null) {
            item = ForgeRegistries.ITEMS.getValue(rl);
        }
        // An unknown id, or one resolving to Items.f_41852_, is retried with the fallback and then
        // with "minecraft:paper". Once the key already equals the fallback, Items.f_42516_ is
        // used. This recurses at most three levels.
        if (item == null || item == Items.f_41852_) {
            if (!key.equals(fallback)) {
                return stack(fallback, "minecraft:paper");
            }
            item = Items.f_42516_;
        }
        s = new ItemStack(item);
        // Checked before the put, so the map peaks at 257 entries and then restarts from one.
        if (STACKS.size() > 256) {
            STACKS.clear(); // que no crezca sin tope
        }
        STACKS.put(key, s);
        return s;
    }

    // --- Categorías de aviso ---

    public static int categoryColor(String c) {
        // Matching is case-insensitive. Null, empty and unknown categories all take the default
        // color.
        return switch (c == null ? "" : c.toLowerCase(Locale.ROOT)) {
            case "event" -> 0xFFFFB84D;   // naranja
            case "shop" -> 0xFF7CFC72;    // verde
            case "warp" -> 0xFF7FE0FF;    // celeste
            case "mining" -> 0xFFC68CFF;  // violeta
            case "zeni" -> 0xFFFFD54A;    // dorado
            default -> 0xFF9AA4C0;        // sistema / otros
        };
    }

    public static String categoryIcon(String c) {
        return switch (c == null ? "" : c.toLowerCase(Locale.ROOT)) {
            case "event" -> "minecraft:nether_star";
            case "shop" -> "minecraft:chest";
            case "warp" -> "minecraft:ender_pearl";
            case "mining" -> "minecraft:iron_pickaxe";
            case "zeni" -> "minecraft:gold_nugget";
            default -> "minecraft:bell";
        };
    }

    // --- Tipos de evento ---

    public static int typeColor(String type) {
        // Event types are matched case-sensitively, unlike categories.
        return switch (type == null ? "" : type) {
            case "world_boss" -> 0xFFE0303A;     // rojo
            case "meteors" -> 0xFFC68CFF;        // violeta
            case "defense" -> 0xFF4DA6FF;        // azul
            case "escort" -> 0xFFFFA64D;         // naranja
            case "capture" -> 0xFF45D483;        // verde
            case "space_race" -> 0xFF7FE0FF;     // celeste
            case "rift" -> 0xFFB45CFF;           // púrpura
            case "golden_hour" -> 0xFFFFD54A;    // dorado
            case "fugitive" -> 0xFFFF6A4D;       // rojizo
            case "heist" -> 0xFFFF5A3D;          // rojo anaranjado
            case "relics" -> 0xFFFFC94D;         // amarillo anaranjado
            default -> 0xFFFFB84D;               // naranja: el resto de eventos
        };
    }

    public static String typeIcon(String type) {
        return switch (type == null ? "" : type) {
            case "world_boss" -> "minecraft:dragon_head";
            case "meteors" -> "minecraft:fire_charge";
            case "defense" -> "evsatec:capsule_battery";
            case "escort" -> "minecraft:emerald";
            case "capture" -> "minecraft:white_banner";
            case "space_race" -> "evsatec:ship_fuel";
            case "rift" -> "minecraft:end_crystal";
            case "golden_hour" -> "evsatec:conquest_medal";
            case "fugitive" -> "evsatec:scouter_lens";
            case "heist" -> "evsatec:planet_core";
            case "relics" -> "evsatec:lost_relic";
            default -> "minecraft:nether_star";
        };
    }

    /** 0 usa el fallback; si el color vino sin alfa (RGB pelado) se la pone opaca. */
    public static int orElse(int argb, int fallback) {
        // Zero can't carry a color, so plain black 0x000000 also yields the fallback.
        if (argb == 0) {
            return fallback;
        }
        // Alpha 0 is forced opaque, e.g. 0x3366FF becomes 0xFF3366FF. Any nonzero alpha is kept as
        // sent.
        return (argb & 0xFF000000) == 0 ? argb | 0xFF000000 : argb;
    }
}
