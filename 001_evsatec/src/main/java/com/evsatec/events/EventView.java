/*
 * Immutable snapshot of one event as one player sees it, written to a buffer on the server and
 * rebuilt with read on the client. write and read must walk the fields in the same order. write
 * also normalises values on the way out: null ids and texts become empty, strings are cut to their
 * caps, remainingSeconds is floored at -1 and each line list is cut to MAX_LINES, so the view read
 * back can differ from the one written. The waypoint travels behind a presence boolean, and extras
 * falls back to EventExtras.NONE when null.
 */
package com.evsatec.events;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Fotografía serializada de un evento tal como lo ve un jugador concreto.
 *
 * Viaja de una sola pieza servidor -> cliente. Todos los textos viajan como
 * {@link Component}.
 */
public record EventView(
        String id,
        String type,
        Component title,
        Component subtitle,
        int color,
        String icon,
        byte phase,
        int remainingSeconds,   // nunca menor que -1 al serializar
        List<Component> objective,
        List<Component> hints,
        @Nullable Waypoint waypoint,
        List<Component> rewards,
        List<Component> standings,
        boolean joined,
        EventExtras extras      // NONE si no hay
) {

    /**
     * Phase codes for the phase byte; write and read pass the byte through unchanged, so a value
     * outside 0 to 3 arrives as it was sent.
     */
    public static final byte ANNOUNCED = 0;
    public static final byte ACTIVE = 1;
    public static final byte ENDING = 2;
    public static final byte ENDED = 3;

    /** Límite de líneas por apartado al serializar. */
    public static final int MAX_LINES = 16;
    /**
     * Length cap for id and type, also used by EventTrackS2C for its id.
     */
    public static final int MAX_ID = 64;

    /** Constructor sin extras: usa {@link EventExtras#NONE}. */
    public EventView(String id, String type, Component title, Component subtitle, int color,
                     String icon, byte phase, int remainingSeconds, List<Component> objective,
                     List<Component> hints, @Nullable Waypoint waypoint,
                     List<Component> rewards, List<Component> standings, boolean joined) {
        this(id, type, title, subtitle, color, icon, phase, remainingSeconds, objective, hints,
                waypoint, rewards, standings, joined, EventExtras.NONE);
    }

    public EventView {
        // Runs for every construction path, including read and withExtras, so write can call
        // extras.write without a null check.
        if (extras == null) extras = EventExtras.NONE;
    }

    /** Mismo evento con los extras dados. */
    public EventView withExtras(@Nullable EventExtras extras) {
        return new EventView(id, type, title, subtitle, color, icon, phase, remainingSeconds,
                objective, hints, waypoint, rewards, standings, joined,
                extras == null ? EventExtras.NONE : extras);
    }

    public void write(FriendlyByteBuf buf) {
        buf.m_130072_(clip(id), MAX_ID);
        buf.m_130072_(clip(type), MAX_ID);
        buf.m_130083_(title == null ? Component.m_237119_() : title);
        buf.m_130083_(subtitle == null ? Component.m_237119_() : subtitle);
        buf.writeInt(color);
        buf.m_130072_(icon == null ? "" : (icon.length() > 128 ? icon.substring(0, 128) : icon), 128);
        buf.writeByte(phase);
        // Values below -1 are raised to -1, so -5 is sent as -1, while -1, 0 and larger values go
        // unchanged.
        buf.m_130130_(Math.max(-1, remainingSeconds));
        writeLines(buf, objective);
        writeLines(buf, hints);
        buf.writeBoolean(waypoint != null);
        if (waypoint != null) waypoint.write(buf);
        writeLines(buf, rewards);
        writeLines(buf, standings);
        buf.writeBoolean(joined);
        extras.write(buf);
    }

    public static EventView read(FriendlyByteBuf buf) {
        String id = buf.m_130136_(MAX_ID);
        String type = buf.m_130136_(MAX_ID);
        Component title = buf.m_130238_();
        Component subtitle = buf.m_130238_();
        int color = buf.readInt();
        String icon = buf.m_130136_(128);
        byte phase = buf.readByte();
        int remainingSeconds = buf.m_130242_();
        List<Component> objective = readLines(buf);
        List<Component> hints = readLines(buf);
        Waypoint waypoint = buf.readBoolean() ? Waypoint.read(buf) : null;
        List<Component> rewards = readLines(buf);
        List<Component> standings = readLines(buf);
        boolean joined = buf.readBoolean();
        EventExtras extras = EventExtras.read(buf);
        return new EventView(id, type, title, subtitle, color, icon, phase, remainingSeconds,
                objective, hints, waypoint, rewards, standings, joined, extras);
    }

    private static void writeLines(FriendlyByteBuf buf, @Nullable List<Component> lines) {
        // A null list writes a count of 0. A list of 20 lines writes the count 16 followed by its
        // first 16 entries, and null entries are sent as empty text.
        int n = lines == null ? 0 : Math.min(MAX_LINES, lines.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Component c = lines.get(i);
            buf.m_130083_(c == null ? Component.m_237119_() : c);
        }
    }

    private static List<Component> readLines(FriendlyByteBuf buf) {
        // The count is clamped to 0..16 on read as well, so a negative count yields an empty list
        // and a count above 16 reads only 16 entries.
        int n = Math.min(MAX_LINES, Math.max(0, buf.m_130242_()));
        List<Component> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.m_130238_());
        return out;
    }

    private static String clip(@Nullable String s) {
        if (s == null) return "";
        return s.length() > MAX_ID ? s.substring(0, MAX_ID) : s;
    }

    /** La baliza del objetivo, o null si no tiene posición. */
    public @Nullable Waypoint waypoint() {
        return waypoint;
    }
}
