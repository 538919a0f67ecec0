package com.evsatec.buildings;

import org.jetbrains.annotations.Nullable;

/**
 * Os 5 aposentos. Cada um tem um bloco núcleo, uma cápsula com cor
 * própria e uma chave de tradução para o nome.
 */
public enum BuildingType {
    /**
     * The id is the base for coreId, capsuleId, nameKey and byId. Renaming it renames the block,
     * the item and the translation key.
     */
    TIME_CHAMBER("time_chamber", 0xFFF2F2F7, "blue"),    // Câmara do Tempo
    BULMA_LAB("bulma_lab", 0xFF4FA3FF, "yellow"),        // Laboratório da Bulma
    KITCHEN("kitchen", 0xFFFF9F43, "orange"),            // Cozinha
    HANGAR("hangar", 0xFF9AA4B8, "green"),               // Hangar
    DRAGON_SHRINE("dragon_shrine", 0xFFFFB84D, "red");   // Templo do Porunga

    private final String id;
    private final int color;       // ARGB
    private final String capsuleColor;

    BuildingType(String id, int color, String capsuleColor) {
        this.id = id;
        this.color = color;
        this.capsuleColor = capsuleColor;
    }

    public String id() { return id; }
    public int color() { return color; }

    /** Id do bloco núcleo, ex. {@code time_chamber_core}. */
    public String coreId() { return id + "_core"; }
    /** Id do item cápsula, ex. {@code capsule_time_chamber}. */
    public String capsuleId() { return "capsule_" + id; }
    public String capsuleColor() { return capsuleColor; }

    /** Chave de tradução do nome. */
    public String nameKey() { return "evsatec.building." + id; }

    @Nullable
    public static BuildingType byId(@Nullable String id) {
        if (id == null) return null;
        for (BuildingType t : values()) if (t.id.equals(id)) return t;
        return null;
    }
}
