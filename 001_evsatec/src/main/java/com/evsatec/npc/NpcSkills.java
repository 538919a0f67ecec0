package com.evsatec.npc;

import com.evsatec.util.GalaxyColors;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves what a profile's skill entry means: a preset from the skill registry,
 * or a raw DB Sagas skill type name used directly.
 */
public final class NpcSkills {

    private NpcSkills() {
    }

    /** Everything needed to use one skill. */
    public record Resolved(DBSagasEntity.KiSkillType type, int cooldown, float size,
                           int color, int border, int outline) {
    }

    @Nullable
    public static DBSagasEntity.KiSkillType baseType(@Nullable String name) {
        if (name == null) return null;
        try {
            return DBSagasEntity.KiSkillType.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    @Nullable
    public static DBSagasEntity.ComboType combo(@Nullable String name) {
        if (name == null) return null;
        try {
            return DBSagasEntity.ComboType.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Names of every basic ki skill form. */
    public static List<String> baseNames() {
        List<String> out = new ArrayList<>();
        for (DBSagasEntity.KiSkillType t : DBSagasEntity.KiSkillType.values()) out.add(t.name());
        return out;
    }

    /** Names of every melee combo. */
    public static List<String> comboNames() {
        List<String> out = new ArrayList<>();
        for (DBSagasEntity.ComboType t : DBSagasEntity.ComboType.values()) out.add(t.name());
        return out;
    }

    /** True if the name resolves to either a preset or a basic ki skill. */
    public static boolean exists(@Nullable String skill) {
        return NpcRegistry.getSkill(skill) != null || baseType(skill) != null;
    }

    /**
     * Resolves a profile entry: preset defaults first, then the entry's own
     * overrides. Returns null when the name matches nothing.
     */
    @Nullable
    public static Resolved resolve(@Nullable NpcProfile.SkillEntry entry, int fallbackBorder) {
        if (entry == null || entry.skill == null) return null;
        // Presets are checked first. A preset named like a base type, such as ki_small.json,
        // shadows the built-in "KI_SMALL".
        SkillPreset preset = NpcRegistry.getSkill(entry.skill);
        DBSagasEntity.KiSkillType type;
        int cooldown = 100;
        float size = 1.0f;
        String color = "#FFFFFF";
        String border = GalaxyColors.toHex(fallbackBorder);
        String outline = "";
        if (preset != null) {
            // The preset's own base decides the type. A preset with an invalid base resolves to
            // null even though it exists.
            type = baseType(preset.base);
            cooldown = preset.cooldown;
            size = preset.size;
            color = preset.color;
            border = preset.borderColor;
            outline = preset.outlineColor;
        } else {
            type = baseType(entry.skill);
        }
        if (type == null) return null;

        // A null override inherits the default or preset value. Blank color strings are ignored as
        // well.
        if (entry.cooldown != null) cooldown = entry.cooldown;
        if (entry.size != null) size = entry.size;
        if (entry.color != null && !entry.color.isBlank()) color = entry.color;
        if (entry.borderColor != null && !entry.borderColor.isBlank()) border = entry.borderColor;
        if (entry.outlineColor != null && !entry.outlineColor.isBlank()) outline = entry.outlineColor;

        int c = GalaxyColors.parse(color, 0xFFFFFF);
        int b = GalaxyColors.parse(border, fallbackBorder);
        // -1 means no outline. It is used both for a blank outline and when the outline fails to
        // parse.
        int o = outline == null || outline.isBlank() ? -1 : GalaxyColors.parse(outline, -1);
        // Clamps the cooldown to at least 1 and the size to at least 0.1, so 0 and negative values
        // are never passed on.
        return new Resolved(type, Math.max(1, cooldown), Math.max(0.1f, size), c, b, o);
    }
}
