/*
 * Describes one guild world event for the guild GUI: its type, translation keys, id, state,
 * remaining seconds, minimum level, enrolment flags, guild count, colour and icon. write and read
 * form a matched pair over a FriendlyByteBuf. writeList and readList frame up to MAX of them
 * behind a count. Strings are cut on write to the same lengths that read passes, so overlong
 * values shrink rather than exceed those limits.
 */
package com.evsatec.guild;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Lightweight view of a guild world event for the guild GUI. At most
 * {@link #MAX} entries are sent in a list.
 */
public record GuildEventInfo(String type, String nameKey, String descKey, String eventId,
                             byte state, int seconds, int minLevel, boolean needsEnroll,
                             boolean enrolled, boolean canEnroll, int guilds, int color,
                             String icon) {
    /**
     * Values for state. The byte is written and read unchanged, with no check against these
     * constants.
     */
    public static final byte IDLE = 0;
    public static final byte SCHEDULED = 1;
    public static final byte ENROLL = 2;
    public static final byte ACTIVE = 3;
    public static final int MAX = 8;

    public void write(FriendlyByteBuf buf) {
        buf.m_130072_(cut(type, 64), 64);
        buf.m_130072_(cut(nameKey, 128), 128);
        buf.m_130072_(cut(descKey, 128), 128);
        buf.m_130072_(cut(eventId, 64), 64);
        buf.writeByte(state);
        // shifted by one so -1 ("no timer") fits in a var-int
        buf.m_130130_(Math.max(-1, seconds) + 1);
        buf.m_130130_(Math.max(0, minLevel));
        // The three booleans pack into bits 1, 2 and 4 of one byte. For example, needsEnroll and
        // canEnroll give 5, which read splits back into true, false, true.
        buf.writeByte((needsEnroll ? 1 : 0) | (enrolled ? 2 : 0) | (canEnroll ? 4 : 0));
        buf.m_130130_(Math.max(0, guilds));
        buf.writeInt(color);
        buf.m_130072_(cut(icon, 96), 96);
    }

    public static GuildEventInfo read(FriendlyByteBuf buf) {
        String type = buf.m_130136_(64), name = buf.m_130136_(128), desc = buf.m_130136_(128), id = buf.m_130136_(64);
        byte state = buf.readByte();
        // Undoes the +1 from write: a sent 0 becomes -1 and a sent 31 becomes 30. Anything below
        // -1 was already clamped to -1 before sending.
        int seconds = buf.m_130242_() - 1;
        int minLevel = buf.m_130242_();
        int flags = buf.readByte();
        int guilds = buf.m_130242_();
        int color = buf.readInt();
        String icon = buf.m_130136_(96);
        return new GuildEventInfo(type, name, desc, id, state, seconds, minLevel,
                (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, guilds, color, icon);
    }

    public static void writeList(FriendlyByteBuf buf, List<GuildEventInfo> list) {
        // A null list writes a count of 0. A list longer than MAX sends only its first MAX
        // entries.
        int n = list == null ? 0 : Math.min(MAX, list.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) list.get(i).write(buf);
    }

    public static List<GuildEventInfo> readList(FriendlyByteBuf buf) {
        // The count is capped at MAX on read as well. If more entries than MAX were written, the
        // extra ones are left unread in the buffer.
        int n = Math.min(MAX, buf.m_130242_());
        List<GuildEventInfo> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(read(buf));
        return out;
    }

    private static String cut(String s, int max) {
        // Null becomes empty, and longer strings keep only their first max characters.
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }
}
