package com.evsatec.pwarps;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Un warp tal como lo ve el jugador (server -> cliente). Las coordenadas solo viajan en los warps
 * propios ({@code mine}).
 */
public record WarpView(
        int id,
        UUID owner,
        String ownerName,
        String name,
        String desc,
        WarpCategory category,
        String icon,            // item id; vacio = icono por defecto de la categoria
        String dimension,
        String planet,
        long visits,
        long price,
        long created,
        boolean isPublic,
        boolean favorite,
        boolean mine,
        byte state,
        int x, int y, int z) {  // solo reales si mine==true; 0 si no

    // Estados (teleport bloqueado y por que).
    public static final byte OK = 0;
    /**
     * State is sent as one byte. Any value other than OK makes available() return false.
     */
    public static final byte PLANET_GONE = 1;
    public static final byte NO_DIMENSION = 2;
    public static final byte DIMENSION_BLOCKED = 3;

    // Longitud maxima de cada campo (nombre/desc/id).
    public static final int MAX_NAME = 32;
    /**
     * These limits are used across the package both to clip on write and to bound reads. Changing
     * one changes the wire limit on both sides.
     */
    public static final int MAX_DESC = 128;
    public static final int MAX_ID = 128;

    // Bits del byte de flags.
    private static final int F_PUBLIC = 1;
    private static final int F_FAVORITE = 2;
    private static final int F_MINE = 4;

    /** Icono a pintar: explicito del warp o el por-defecto de su categoria. */
    public String iconOrDefault() {
        // A null icon and an empty icon both fall back to the category default.
        return icon == null || icon.isEmpty() ? category.defaultIcon() : icon;
    }

    /** true si el teleport no esta bloqueado. */
    public boolean available() {
        return state == OK;
    }

    /** Copia con la bandera de favorito fijada a {@code fav}. */
    public WarpView withFavorite(boolean fav) {
        // Records are immutable, so toggling favorite builds a new view with every other field
        // unchanged.
        return new WarpView(id, owner, ownerName, name, desc, category, icon, dimension, planet,
                visits, price, created, isPublic, fav, mine, state, x, y, z);
    }

    /* --------- wire --------- */

    public void write(FriendlyByteBuf buf) {
        // This field order is the wire layout and must mirror read.
        buf.m_130130_(id);
        buf.m_130077_(owner);
        buf.m_130072_(clip(ownerName, MAX_NAME), MAX_NAME);
        buf.m_130072_(clip(name, MAX_NAME), MAX_NAME);
        buf.m_130072_(clip(desc, MAX_DESC), MAX_DESC);
        buf.writeByte(category.ordinal());
        buf.m_130072_(clip(icon, MAX_ID), MAX_ID);
        buf.m_130072_(clip(dimension, MAX_ID), MAX_ID);
        buf.m_130072_(clip(planet, 64), 64);
        buf.m_130103_(Math.max(0L, visits));
        buf.m_130103_(Math.max(0L, price));
        buf.writeLong(created);
        // Three booleans are packed into one byte. For example, a public warp that is also mine
        // gives 1 | 4 = 5.
        int flags = (isPublic ? F_PUBLIC : 0) | (favorite ? F_FAVORITE : 0) | (mine ? F_MINE : 0);
        buf.writeByte(flags);
        buf.writeByte(state);
        if (mine) { // las coordenadas solo viajan en los warps propios
            buf.m_130130_(x);
            buf.m_130130_(y);
            buf.m_130130_(z);
        }
    }

    public static WarpView read(FriendlyByteBuf buf) {
        int id = buf.m_130242_();
        UUID owner = buf.m_130259_();
        String ownerName = buf.m_130136_(MAX_NAME);
        String name = buf.m_130136_(MAX_NAME);
        String desc = buf.m_130136_(MAX_DESC);
        WarpCategory cat = WarpCategory.byId(buf.readByte());
        String icon = buf.m_130136_(MAX_ID);
        String dim = buf.m_130136_(MAX_ID);
        String planet = buf.m_130136_(64);
        long visits = buf.m_130258_();
        long price = buf.m_130258_();
        long created = buf.readLong();
        // readByte is signed, but only bits 1, 2 and 4 are used, so the sign never matters.
        int flags = buf.readByte();
        byte state = buf.readByte();
        // mine has to be decoded first because it decides whether coordinates follow.
        boolean mine = (flags & F_MINE) != 0;
        int x = 0, y = 0, z = 0;
        if (mine) {
            x = buf.m_130242_();
            y = buf.m_130242_();
            z = buf.m_130242_();
        }
        return new WarpView(id, owner, ownerName, name, desc, cat, icon, dim, planet, visits, price,
                created, (flags & F_PUBLIC) != 0, (flags & F_FAVORITE) != 0, mine, state, x, y, z);
    }

    /** Recorta a {@code max} chars; {@code null} pasa a cadena vacia. */
    public static String clip(String s, int max) {
        if (s == null) {
            return "";
        }
        // Clipping counts chars. A 40-char name with max 32 keeps its first 32 chars.
        return s.length() > max ? s.substring(0, max) : s;
    }
}
