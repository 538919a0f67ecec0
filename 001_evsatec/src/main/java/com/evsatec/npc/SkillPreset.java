package com.evsatec.npc;

/**
 * A reusable custom ki skill. A preset captures a basic ki skill plus its
 * size, cooldown and colors so several profiles can share it by id.
 */
public class SkillPreset {

    public String id = "";
    /** A DB Sagas ki skill type name: KI_SMALL, KI_VOLLEY, GALICK_GUN... */
    public String base = "KI_SMALL";
    public int cooldown = 100;
    public float size = 1.0f;
    /** Core color as #RRGGBB. */
    public String color = "#FFFFFF";
    /** Border color as #RRGGBB. */
    public String borderColor = "#66CCFF";
    /** Optional outline color as #RRGGBB; blank for none. */
    public String outlineColor = "";

    /**
     * Only null colors are reset. Blank base and blank outline stay as they are. id is left alone
     * because the registry assigns it from the file name.
     */
    public SkillPreset normalize() {
        // A blank base also falls back to KI_SMALL.
        if (base == null || base.isBlank()) base = "KI_SMALL";
        if (color == null) color = "#FFFFFF";
        if (borderColor == null) borderColor = "#66CCFF";
        if (outlineColor == null) outlineColor = "";
        return this;
    }
}
