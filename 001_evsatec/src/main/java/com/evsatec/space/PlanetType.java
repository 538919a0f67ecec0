package com.evsatec.space;

import com.evsatec.EvsaTec;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Planet biome type. Each type maps to its own dimension ({@code planet_<key>}).
 */
public enum PlanetType {

    /**
     * Arguments are the key, surface tint, halo tint and cloud tint. PlanetInfo sends ordinals, so
     * add new types at the end and never reorder.
     */
    DESERT ("desert",  0xE0954A, 0xFFB679, 0xE8C9A0),
    ICE    ("ice",     0xBFE6FF, 0xB8ECFF, 0xFFFFFF),
    JUNGLE ("jungle",  0x2F9A3F, 0x8FE6A0, 0xF2FFF4),
    VOLCANIC("volcanic",0xB0401C,0xFF7A3A, 0x6E5E58),
    OCEAN  ("ocean",   0x2E73E0, 0x7FC8FF, 0xFFFFFF),
    TOXIC  ("toxic",   0x9BD43A, 0xC9FF6A, 0xE4FFB0),
    SADALA ("sadala",  0xC4572E, 0xFF9A6A, 0xF2D2C0),
    MACHINE("machine", 0x8A9AA8, 0xA8E4FF, 0xD6E2EA),
    CRYSTAL("crystal", 0xD86AE0, 0xFFB0F4, 0xFFE8FA),
    RUINS  ("ruins",   0x5A4E5E, 0x9A7AB0, 0xB8AEB8),
    DIVINE ("divine",  0x9AE07A, 0xFFF2B0, 0xFFFFF4),
    TECH   ("tech",    0xD8E4F0, 0x7FE8FF, 0xF4FAFF);

    /** The classic planet types. */
    public static final PlanetType[] CLASSIC = {
            DESERT, ICE, JUNGLE, VOLCANIC, OCEAN, TOXIC,
    };

    private final String key;
    private final int color;
    private final int atmosphere;
    private final int cloudColor;
    private final ResourceLocation dimension;

    PlanetType(String key, int color, int atmosphere, int cloudColor) {
        this.key = key;
        this.color = color;
        this.atmosphere = atmosphere;
        this.cloudColor = cloudColor;
        // Derived from the key, so "desert" gives planet_desert; byDimension depends on each key
        // giving its own dimension.
        this.dimension = EvsaTec.id("planet_" + key);
    }

    /** Destination dimension (e.g., {@code planet_desert}). */
    public ResourceLocation dimension() {
        return dimension;
    }

    public String key() {
        return key;
    }

    /** Surface tint (packed RGB24). */
    public int color() {
        return color;
    }

    /** Halo tint of the planet (packed RGB24). */
    public int atmosphere() {
        return atmosphere;
    }

    /** Tint of the planet's cloud layer (packed RGB24). */
    public int cloudColor() {
        return cloudColor;
    }

    /** Translation key of the type name. */
    public String translationKey() {
        return "evsatec.space.type." + key;
    }

    /** Lookup by {@link #key()} ({@code null} if unknown). */
    @Nullable
    public static PlanetType byKey(@Nullable String key) {
        if (key == null) return null;
        // Input is trimmed and lowercased, so " Desert " matches DESERT. Keys must stay lowercase
        // to be found.
        String k = key.trim().toLowerCase(Locale.ROOT);
        for (PlanetType t : values()) {
            if (t.key.equals(k)) return t;
        }
        return null;
    }

    /** Reverse lookup planet dimension to type ({@code null} if it isn't a planet). */
    @Nullable
    public static PlanetType byDimension(@Nullable ResourceLocation dimension) {
        if (dimension == null) return null;
        // Linear scan that returns null for any dimension not built from a type key.
        for (PlanetType t : values()) {
            if (t.dimension.equals(dimension)) return t;
        }
        return null;
    }
}
