package com.evsatec.armor;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Sets de armadura de DragonMineZ con identidad propia (tier y tema).
 *
 * El registro se puebla desde el registro de ítems al primer acceso.
 */
public final class ArmorSets {

    private ArmorSets() {}

    /**
     * @param id       id del set (p.ej. "saiyan")
     * @param nameKey  lang key del nombre legible ({@code evsatec.armor.set.<id>})
     * @param pieces   piezas del set en DragonMineZ
     * @param tier     tier 1..5
     * @param theme    clave del tema
     */
    public record ArmorSet(String id, String nameKey, List<ResourceLocation> pieces, int tier, String theme) {}

    /**
     * Before the item registry freezes, these lookups may return a provisional snapshot, so
     * results can change between calls until then.
     */
    public static List<ArmorSet> all() { return ArmorSetRegistry.all(); }

    /** Set al que pertenece una pieza, o null. */
    public static @Nullable ArmorSet byItem(ResourceLocation item) {
        return ArmorSetRegistry.byItem(item);
    }

    public static @Nullable ArmorSet byId(String id) {
        return ArmorSetRegistry.byId(id);
    }
}
