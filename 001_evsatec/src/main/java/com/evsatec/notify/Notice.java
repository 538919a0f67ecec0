package com.evsatec.notify;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Un aviso/notificacion lista para viajar por red.
 */
public record Notice(
        /** Categoria del aviso (event, shop, warp, mining, zeni, system). */
        String category,
        /** Titulo corto (una linea). */
        Component title,
        /** Cuerpo del aviso. */
        Component body,
        /** id de icono; "" = sin icono. */
        String icon,
        /** Color del icono. */
        int color,
        /** Duracion en segundos; al enviarse se acota a [2,20]. */
        int seconds,
        /** Accion al hacer click; "" = sin accion. */
        String action,
        /** Suena al mostrarse. */
        boolean sound) {

    /** Categorias conocidas. */
    public static final String EVENT = "event";
    public static final String SHOP = "shop";
    public static final String WARP = "warp";
    public static final String MINING = "mining";
    public static final String ZENI = "zeni";
    public static final String SYSTEM = "system";

    /**
     * Defaults are no icon, color 0, 6 seconds, no action, and sound on.
     */
    public static Notice of(String category, Component title, Component body) {
        return new Notice(category, title, body, "", 0, 6, "", true);
    }

    /**
     * A record is immutable, so each with-method returns a new Notice that differs only in that
     * field.
     */
    public Notice withAction(String accion) {
        return new Notice(category, title, body, icon, color, seconds, accion, sound);
    }

    public Notice withIcon(String icon, int color) {
        return new Notice(category, title, body, icon, color, seconds, action, sound);
    }

    public Notice withSeconds(int seconds) {
        return new Notice(category, title, body, icon, color, seconds, action, sound);
    }

    public Notice silent() {
        return new Notice(category, title, body, icon, color, seconds, action, false);
    }

    // ── Wire ──

    public void write(FriendlyByteBuf buf) {
        // Strings are cut to the same limits read passes, so the writer never exceeds them. A null
        // category, icon or action goes out as "".
        buf.m_130072_(cut(category, 32), 32);
        // A null title or body is sent as an empty component.
        buf.m_130083_(title == null ? Component.m_237119_() : title);
        buf.m_130083_(body == null ? Component.m_237119_() : body);
        buf.m_130072_(cut(icon, 128), 128);
        buf.writeInt(color);
        // Clamped to [2,20] before the byte write. For example, 0 goes out as 2 and 45 goes out as
        // 20.
        buf.writeByte(Math.max(2, Math.min(20, seconds)));
        buf.m_130072_(cut(action, 96), 96);
        buf.writeBoolean(sound);
    }

    /**
     * Reads in the same order write uses. Seconds therefore arrives already clamped.
     */
    public static Notice read(FriendlyByteBuf buf) {
        return new Notice(
                buf.m_130136_(32),
                buf.m_130238_(),
                buf.m_130238_(),
                buf.m_130136_(128),
                buf.readInt(),
                buf.readByte(),
                buf.m_130136_(96),
                buf.readBoolean());
    }

    /**
     * Null becomes "". A string longer than max keeps only its first max characters.
     */
    private static String cut(@Nullable String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }
}
