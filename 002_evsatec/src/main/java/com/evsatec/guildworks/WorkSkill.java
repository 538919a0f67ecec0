package com.evsatec.guildworks;

/**
 * Las SEIS habilidades de un residente trabajador: id, color e icono.
 */
public enum WorkSkill {
    /**
     * Constant order fixes ordinals for byOrdinal. Inserting or reordering constants shifts which
     * skill a stored number means.
     */
    MINING("mining", 0xFFB98BFF, "minecraft:iron_pickaxe"),
    EXTRACTION("extraction", 0xFF4FD8A8, "minecraft:iron_axe"),
    FARMING("farming", 0xFF7CFC72, "minecraft:iron_hoe"),
    FISHING("fishing", 0xFF4FA3FF, "minecraft:fishing_rod"),
    COOKING("cooking", 0xFFFF9F43, "minecraft:campfire"),
    COMBAT("combat", 0xFFFF6A5A, "minecraft:iron_sword");

    private final String id;
    private final int color;
    private final String icon;

    WorkSkill(String id, int color, String icon) {
        this.id = id;
        this.color = color;
        this.icon = icon;
    }

    public String id() { return id; }

    public int color() { return color; }

    public String icon() { return icon; }

    public String nameKey() { return "evsatec.gw.skill." + id; }

    /** Ordinal con clamp: fuera de rango cae en MINING. */
    public static WorkSkill byOrdinal(int i) {
        WorkSkill[] v = values();
        // Negative or too-large ordinals fall back to MINING rather than throwing.
        return i >= 0 && i < v.length ? v[i] : MINING;
    }

    /** Habilidad por id; null si no existe. */
    public static WorkSkill byId(String id) {
        // A null id matches nothing and yields null, because the comparison is made on each
        // constant's own id.
        for (WorkSkill s : values()) if (s.id.equals(id)) return s;
        return null;
    }
}
