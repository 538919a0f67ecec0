package com.evsatec.guildworks;

import org.jetbrains.annotations.Nullable;

/**
 * Profesión de un trabajador: id, color e icono.
 */
public enum Profession {
    /**
     * Constant order fixes ordinals for byOrdinal. Reordering changes which profession a stored
     * number maps to.
     */
    FARMING("farming", 0xFF7CFC72, "minecraft:wheat"),
    CHEF("chef", 0xFFFF9F43, "minecraft:campfire"),
    FISHING("fishing", 0xFF4FA3FF, "minecraft:fishing_rod");

    private final String id;
    private final int color;
    private final String icon;

    Profession(String id, int color, String icon) {
        this.id = id;
        this.color = color;
        this.icon = icon;
    }

    public String id() { return id; }

    public int color() { return color; }

    public String icon() { return icon; }

    /**
     * For example, CHEF gives "evsatec.gw.prof.chef".
     */
    public String nameKey() { return "evsatec.gw.prof." + id; }

    @Nullable
    public static Profession byId(@Nullable String id) {
        // Both null and an unknown id return null, unlike byOrdinal, which always returns a value.
        if (id == null) return null;
        for (Profession p : values()) if (p.id.equals(id)) return p;
        return null;
    }

    /** Ordinal con clamp defensivo: fuera de rango cae en FARMING. */
    public static Profession byOrdinal(int i) {
        Profession[] v = values();
        return i >= 0 && i < v.length ? v[i] : FARMING;
    }
}
