package com.evsatec.guildworks;

import org.jetbrains.annotations.Nullable;

/**
 * El tipo de un Puesto de Trabajo: id, oficio y color.
 */
public enum ZoneType {

    /**
     * Colors are 0xAARRGGBB with alpha 0xFF. Cores read only the RGB bytes. HALF = 5 / 2 = 2, so
     * -HALF..HALF spans SIZE cells only while SIZE is odd.
     */
    MINE("mine", WorkSkill.MINING, 0xFFB98BFF),
    EXTRACTION("extraction", WorkSkill.EXTRACTION, 0xFF4FD8A8),
    FARM("farm", WorkSkill.FARMING, 0xFF7CFC72),
    FISHERY("fishery", WorkSkill.FISHING, 0xFF4FA3FF),
    GUARD("guard", WorkSkill.COMBAT, 0xFFFF6A5A);

    /** El puesto ocupa 5×5 celdas. */
    public static final int SIZE = 5;
    /** Radio del puesto: celdas -2..2. */
    public static final int HALF = SIZE / 2;

    private final String id;
    private final WorkSkill skill;
    /** Color del puesto (0xAARRGGBB). */
    private final int color;

    ZoneType(String id, WorkSkill skill, int color) {
        this.id = id;
        this.skill = skill;
        this.color = color;
    }

    /**
     * The id feeds nameKey, coreId and kitId, so for "mine" those are "evsatec.gw.zone.mine",
     * "outpost_mine" and "outpost_kit_mine".
     */
    public String id() { return id; }

    /** El oficio de este puesto. */
    public WorkSkill skill() { return skill; }

    public int color() { return color; }

    /** Clave del nombre legible del puesto. */
    public String nameKey() { return "evsatec.gw.zone." + id; }

    /** Id del núcleo registrado para este tipo. */
    public String coreId() { return "outpost_" + id; }

    /** Id del kit de este tipo. */
    public String kitId() { return "outpost_kit_" + id; }

    /** ¿Produce? (la guardia no). */
    public boolean produces() { return this != GUARD; }

    /** Tipo por id ("mine") o null si no hay ninguno. */
    @Nullable
    public static ZoneType byId(@Nullable String id) {
        if (id == null) return null;
        // An exact, case-sensitive match by linear scan. An unknown id returns null.
        for (ZoneType t : values()) if (t.id.equals(id)) return t;
        return null;
    }

    @Nullable
    public static ZoneType byOrdinal(int i) {
        // Returns null for anything outside 0..4. The result depends on declaration order, so
        // reordering the constants changes which type each ordinal maps to.
        ZoneType[] v = values();
        return i >= 0 && i < v.length ? v[i] : null;
    }
}
