package com.evsatec.events;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * One finished event for the history page: its type, title, result line, how it ended and when.
 */
public record EventHistoryEntry(
        String type,
        Component title,
        Component summary,
        /** {@code WON} / {@code TIMEOUT} / {@code CANCELLED} / {@code SERVER_STOP}. */
        byte reason,
        /** When the event ended. */
        long endedAt,
        int color,
        /** Icon id, or {@code ""}. */
        String icon
) {

    public static final byte WON = 0;
    public static final byte TIMEOUT = 1;
    public static final byte CANCELLED = 2;
    public static final byte SERVER_STOP = 3;

    public void write(FriendlyByteBuf buf) {
        // The record does not normalise its fields, so type and icon are cut and null-checked here
        // before the 64 and 128-character writes.
        buf.m_130072_(cut(type, 64), 64);
        // A null title or summary is written as an empty component.
        buf.m_130083_(title == null ? Component.m_237119_() : title);
        buf.m_130083_(summary == null ? Component.m_237119_() : summary);
        buf.writeByte(reason);
        buf.writeLong(endedAt);
        buf.writeInt(color);
        buf.m_130072_(cut(icon, 128), 128);
    }

    public static EventHistoryEntry read(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so this order must match write: type, title,
        // summary, reason, endedAt, color, icon.
        return new EventHistoryEntry(buf.m_130136_(64),
                buf.m_130238_(), buf.m_130238_(),
                buf.readByte(), buf.readLong(), buf.readInt(), buf.m_130136_(128));
    }

    private static String cut(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }
}
