package com.evsatec.pwarps;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Categorias de warp. Cada una trae color + icono por defecto; el warp puede sobrescribir el
 * icono. {@link #ordinal()} es el id que viaja por red, asi que NO reordenar.
 */
public enum WarpCategory {
    SHOP("shop", 0xFFFFD54A, "minecraft:emerald"),
    BASE("base", 0xFF7FE0FF, "minecraft:red_bed"),
    FARM("farm", 0xFF7CFC72, "minecraft:wheat"),
    ARENA("arena", 0xFFFF5A5A, "minecraft:iron_sword"),
    BUILD("build", 0xFFC68CFF, "minecraft:bricks"),
    OTHER("other", 0xFFB0B0C8, "minecraft:compass");

    /**
     * Cached once, because values() returns a new array on every call. The array index is the
     * network id.
     */
    private static final WarpCategory[] VALUES = values();

    private final String key;
    private final int color;        // ARGB
    private final String defaultIcon;

    WarpCategory(String key, int color, String defaultIcon) {
        this.key = key;
        this.color = color;
        this.defaultIcon = defaultIcon;
    }

    public String key() {
        return key;
    }

    public int color() {
        return color;
    }

    public String defaultIcon() {
        return defaultIcon;
    }

    /** Translation key for the category name. */
    public String translationKey() {
        return "evsatec.pwarps.cat." + key;
    }

    /** Categoria por id de red; id invalido cae a {@link #OTHER}. */
    public static WarpCategory byId(int id) {
        // Out-of-range ids such as 6 or -1 fall back to OTHER instead of throwing.
        return id >= 0 && id < VALUES.length ? VALUES[id] : OTHER;
    }

    /** Categoria por su {@linkplain #key() key legible}; {@code null} si no existe. */
    @Nullable
    public static WarpCategory byKey(@Nullable String key) {
        if (key == null) return null;
        // Matching ignores case and surrounding spaces, so " Shop " finds SHOP. Locale.ROOT keeps
        // lowercasing independent of the system locale.
        String k = key.trim().toLowerCase(Locale.ROOT);
        for (WarpCategory c : VALUES) {
            if (c.key.equals(k)) return c;
        }
        return null;
    }

    public static int count() {
        return VALUES.length;
    }
}
