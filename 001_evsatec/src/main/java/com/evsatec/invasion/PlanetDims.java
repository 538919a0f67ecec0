package com.evsatec.invasion;

import java.util.Locale;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Helpers for the planet dimensions, named {@code evsatec:planet_<type>}.
 */
public final class PlanetDims {

    public static final String PREFIX = "planet_";

    /** Planet type suffixes of the dimension names. */
    public static final String[] TYPES = {"desert", "ice", "jungle", "volcanic", "ocean", "toxic"};

    private PlanetDims() {}

    /** True for dimensions in the {@code evsatec} namespace whose path starts with {@link #PREFIX}. */
    public static boolean isPlanet(ResourceKey<Level> dimension) {
        // Both the namespace and the path prefix must match: evsatec:planet_ice is a planet,
        // minecraft:planet_ice is not.
        ResourceLocation id = dimension.m_135782_();
        return "evsatec".equals(id.m_135827_())
                && id.m_135815_().startsWith(PREFIX);
    }

    public static boolean isPlanet(Level level) {
        // A null level counts as not a planet.
        return level != null && isPlanet(level.m_46472_());
    }

    /** The planet type of {@code dimension} ("desert", "ice", …; "" for anything else). */
    public static String typeOf(ResourceKey<Level> dimension) {
        // Returns everything after the prefix, even types not listed in TYPES:
        // evsatec:planet_sadala gives "sadala". Locale.ROOT keeps the lower-casing independent of
        // the default locale.
        return isPlanet(dimension)
                ? dimension.m_135782_().m_135815_().substring(PREFIX.length()).toLowerCase(Locale.ROOT)
                : "";
    }

    /**
     * Display color for a planet type key. Unknown types get a neutral default color.
     */
    public static int color(String typeKey) {
        // A null key gets the default color. Values are 0xRRGGBB with the top byte zero.
        return switch (typeKey == null ? "" : typeKey) {
            case "desert"   -> 0xFFB054;
            case "ice"      -> 0x8FE6FF;
            case "jungle"   -> 0xC77DFF;
            case "volcanic" -> 0xFF5A3D;
            case "ocean"    -> 0x3FA9FF;
            case "toxic"    -> 0xA6FF3D;
            case "sadala"   -> 0xFF7A4A;
            case "machine"  -> 0x9FC8E0;
            case "crystal"  -> 0xFF9AF0;
            case "ruins"    -> 0xB08AD0;
            case "divine"   -> 0xFFF2A0;
            case "tech"     -> 0x7FE8FF;
            default         -> 0xFFD34D;
        };
    }
}
