package com.evsatec.armor;

import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Textos comunes del add-on para ítems y pantallas.
 */
public final class ArmorText {

    /** Gris / verde / azul / morado / oro, por tier. */
    private static final int[] TIER_COLORS = { 0xC8C8D2, 0x6EE07A, 0x5EC8FF, 0xC77DFF, 0xFFC93C };

    private ArmorText() {}

    /** Nombre legible del set, con el id embellecido como respaldo. */
    public static MutableComponent setName(ArmorSets.ArmorSet set) {
        // The embellished id is shown when the lang key has no translation.
        return Component.m_264568_(set.nameKey(), pretty(set.id()));
    }

    /** Nombre legible de un tema, con el id embellecido como respaldo. */
    public static MutableComponent themeName(String theme) {
        return Component.m_264568_(
                "evsatec.armor.theme." + theme, pretty(theme));
    }

    /** Nombre traducible del tier. */
    public static MutableComponent tierName(int tier) {
        return Component.m_237115_("evsatec.armor.tier." + ArmorCatalog.clampTier(tier));
    }

    /** Estrellas del tier: llenas hasta el tier, vacías hasta 5. */
    public static String stars(int tier) {
        int t = ArmorCatalog.clampTier(tier);
        // The clamped tier is assumed to be at most 5, so that 5 - t is never negative.
        return "★".repeat(t) + "☆".repeat(5 - t);
    }

    public static int tierColor(int tier) {
        // The clamped tier is used as a 1-based index into the five colours, so tier 1 gives grey.
        return TIER_COLORS[ArmorCatalog.clampTier(tier) - 1];
    }

    /** "+12% Velocidad, +10% Minería" — la descripción de un mapa de bonos. */
    public static MutableComponent bonusList(Map<ArmorStat, Double> bonus) {
        if (bonus.isEmpty()) return Component.m_237115_("evsatec.armor.none");
        MutableComponent out = Component.m_237119_();
        boolean first = true;
        // Entries appear in the map's own iteration order, so only an ordered map gives a stable
        // text.
        for (var e : bonus.entrySet()) {
            if (!first) out.m_130946_(", ");
            out.m_7220_(e.getKey().line(e.getValue()));
            first = false;
        }
        return out;
    }

    /** "tournament_judge" → "Tournament Judge". */
    public static String pretty(String id) {
        StringBuilder sb = new StringBuilder();
        for (String part : id.split("_")) {
            // Empty parts from leading, trailing or doubled underscores are skipped: "_a__b" gives
            // "A B".
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
        }
        return sb.toString();
    }
}
